package com.cylavan.diff;

import com.cylavan.util.Assert;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.StringTokenizer;

/**
 * Writes a side-by-side diff as HTML table rows. Subclasses supply the row templates, which carry
 * {n} placeholders that messageFormat fills. The argument arrays below name each index, with 4 and
 * 8 holding the line numbers.
 */
public abstract class HTMLTableDiffWriter extends HTMLDiffWriter 
{
	/**
	 * Maps every placeholder to itself except {4} and {8}, which become empty. Formatting a
	 * template with this array drops only the line numbers and leaves the rest for the row pass;
	 * "{4}&nbsp;{5}" becomes "&nbsp;{5}".
	 */
	String[] m_noLineNumberArguments = 
	{ 
		"{0}", "{1}", "{2}", "{3}", "", "{5}", 
		"{6}", "{7}", "", "{9}", "{10}", "{11}", "{12}", "{13}" 	
	};

	// Define row formatting constants
	//
	protected static final String CLASSNAME_HEADING                  = "HD";    // HD    -- heading
	protected static final String CLASSNAME_CELL_HEADING             = "CHD";  // CHD   -- cell (in) heading
	protected static final String CLASSNAME_CELL_HEADING2            = "CH2";  // CH2   -- cell (in) heading
	protected static final String CLASSNAME_CELL_FILE_NAME           = "CFN";  // CFN   -- cell (in) file name
	protected static final String CLASSNAME_CELL_FILE_NAME2          = "CF2";  // CF2   -- cell (in) file name
	protected static final String CLASSNAME_CELL_NAV                 = "CNV";  // CNV
	protected static final String CLASSNAME_CELL_NAVHD               = "CNVD"; // CNVD
	protected static final String CLASSNAME_CELL_CHGTYPHD            = "CCHD"; // CCHD
	protected static final String CLASSNAME_CELL_CHGTYP_UNCHANGED    = "CTU";  // CTU
	protected static final String CLASSNAME_CELL_CHGTYP_ADDED        = "CTA";  // CTA
	protected static final String CLASSNAME_CELL_CHGTYP_DELETED      = "CTD";  // CTD
	protected static final String CLASSNAME_CELL_CHGTYP_REPLACED     = "CTR";  // CTR
	protected static final String CLASSNAME_CELL_LINE_NUMBERS        = "CLN";  // CLN
	protected static final String CLASSNAME_CELL_LINE_NUMBERSD       = "CLND"; // CLND
	protected static final String CLASSNAME_CELL_LINE_NUMBERS2       = "CL2";  // CL2
	protected static final String CLASSNAME_CELL_LINE_NUMBERS2D      = "CL2D"; // CL2D
	protected static final String CLASSNAME_CELL_UNCHANGED           = "CSM";  // CSM
	protected static final String CLASSNAME_CELL_ADDED               = "CAD";  // CAD
	protected static final String CLASSNAME_CELL_DELETED             = "CDL";  // CDL
	protected static final String CLASSNAME_CELL_REPLACED            = "CRL";  // CRL
	protected static final String CLASSNAME_CELL_PHANTOM             = "CPH";  // CPH   -- phantom cell (placeholder)
	protected static final String CLASSNAME_CELL_BOR                 = "CBR";  // CBR   -- cell that separates the column
	protected static final String CSS_SOURCE_TABLE                   = "class=\"difftabl\"";  // CSS definition for "difftabl" class
	protected static final String CSS_LINE_ADD                       = "class=\"add\"";
	protected static final String CSS_LINE_DEL                       = "class=\"del\"";
	protected static final String CSS_LINE_REPL                      = "class=\"rep\"";
	protected static final String CSS_HEADING                        = "class=\"HD\"";  // HD    -- heading
	protected static final String CSS_CELL_HEADING                   = "class=\"CHD\"";  // CHD   -- cell (in) heading
	protected static final String CSS_CELL_HEADING2                  = "class=\"CH2\"";  // CH2   -- cell (in) heading
	protected static final String CSS_CELL_FILE_NAME                 = "class=\"CFN\"";  // CFN   -- cell (in) file name
	protected static final String CSS_CELL_FILE_NAME2                = "class=\"CF2\"";  // CF2   -- cell (in) file name
	protected static final String CSS_CELL_NAV                       = "class=\"CNV\"";  // CNV
	protected static final String CSS_CELL_NAVHD                     = "class=\"CNVD\"";  // CNVD
	protected static final String CSS_CELL_CHGTYPHD                  = "class=\"CCHD\"";  // CCHD
	protected static final String CSS_CELL_CHGTYP_UNCHANGED          = "class=\"CTU\"";  // CTU
	protected static final String CSS_CELL_CHGTYP_ADDED              = "class=\"CTA\"";  // CTA
	protected static final String CSS_CELL_CHGTYP_DELETED            = "class=\"CTD\"";  // CTD
	protected static final String CSS_CELL_CHGTYP_REPLACED           = "class=\"CTR\"";  // CTR
	protected static final String CSS_CELL_LINE_NUMBERS              = "class=\"CLN\"";  // CLN
	protected static final String CSS_CELL_LINE_NUMBERSD             = "class=\"CLND\"";  // CLND
	protected static final String CSS_CELL_LINE_NUMBERS2             = "class=\"CL2\"";  // CL2
	protected static final String CSS_CELL_LINE_NUMBERS2D            = "class=\"CL2D\"";  // CL2D
	protected static final String CSS_CELL_UNCHANGED                 = "class=\"CSM\"";  // CSM
	protected static final String CSS_CELL_ADDED                     = "class=\"CAD\"";  // CAD
	protected static final String CSS_CELL_DELETED                   = "class=\"CDL\"";  // CDL
	protected static final String CSS_CELL_REPLACED                  = "class=\"CRL\"";  // CRL
	protected static final String CSS_CELL_PHANTOM                   = "class=\"CPH\"";  // CPH   -- phantom cell (placeholder)
	protected static final String CSS_CELL_BOR                       = "class=\"CBR\"";  // CBR   -- cell that separates the column

	/* ---------------------------------------------------------------------
	 * Constructs a new HTML table diff writer
	 * ---------------------------------------------------------------------*/
	protected HTMLTableDiffWriter(ParsedCharSequence src, ParsedCharSequence tmp, File file) 
	throws IOException 
	{ 
		super(src, tmp, file); 
		init();
	}
	
	/* ---------------------------------------------------------------------
	 * Constructs a new HTML table diff writer
	 * ---------------------------------------------------------------------*/
	protected HTMLTableDiffWriter(ParsedCharSequence src, ParsedCharSequence tmp, Writer o)
	{
        super(src, tmp, o);
		init();
    }

	private void init()
	{
		// This runs after the superclass constructor returns, so only code run after construction
		// sees this value.
		HTML_SP = "&nbsp;";
	}
			
	/* ---------------------------------------------------------------------
	 * returns the first row in the HTML table as a string
	 * ---------------------------------------------------------------------*/
	protected abstract String getRowHeaderHTML(); 


	/* ---------------------------------------------------------------------
	 * returns the last row in the HTML table as a string
	 * ---------------------------------------------------------------------*/
	protected abstract String getRowFooterHTML(); 

	/* ---------------------------------------------------------------------
	 * returns the border row in the HTML table as a string
	 * ---------------------------------------------------------------------*/
	protected abstract String getRowBorderHTML();

	/*
	 * Returns the HTML code formatting for an unchanged line
	 */
	protected abstract String getHTMLRowLineSame();

	/*
	 * Returns the HTML code formatting for an added line
	 */
	protected abstract String getHTMLRowLineAdded();
	
	/*
	 * Returns the HTML code formatting for a deleted line
	 */
	protected abstract String getHTMLRowLineDeleted();

	/*
	 * Returns the HTML code formatting for a replaced line
	 */
	protected abstract String getHTMLRowLineReplaced();
	
	/*
	 * Returns the HTML code formatting for a eliding lines
	 */
	protected abstract String getHTMLRowEllipsis();

	/* ---------------------------------------------------------------------
	 * writes the HTML file header: opens the diff table
	 * and writes the file name row.
	 * ---------------------------------------------------------------------*/
	protected void writeClassHeader() throws IOException 
	{
		// The table opened here is closed only in writeClassFooter, so every row method must be
		// called between the two.
		writeln("<TABLE cellspacing=0 cellpadding=0 "
				+"border=0 width=\"100%\" class=\"difftabl\">");
		writeFileNameRow(false);	
	}
	
	protected void writeFileNameRow(boolean footer) throws IOException
	{
		String srcFileDisplayName = getSourceFileHTML();
		String tarFileDisplayName = getTargetFileHTML();

		// Slot 0 is never filled here. In the header, {1} links to the bottom of the file and {2}
		// to the first change. In the footer, {1} links to the last change and {2} to the top. {3}
		// and {4} link the source and target files, and fall back to resource labels when there is
		// no display name.
		String[] args = { 
			null,
			makeUrl(
				footer 
					? ( "#" + getLastAnchorName() )
					: ( "#" + getBottomAnchorName() ), 
				footer 
					? getGotoLastDiffHTML() 
					: getGotoBottomHTML(), 
				footer 
					? Res.getString("LAST_DIFF") 
					: Res.getString("END_OF_FILE")
			),
			makeUrl(
				footer 
					? ( "#" + getTopAnchorName() )
					: ( "#" + getFirstAnchorName() ), 
				footer 
					? getGotoTopHTML() 
					: getGotoFirstDiffHTML(), 
				footer 
					? Res.getString("TOP_OF_FILE") 
					: Res.getString("FIRST_DIFF")
			),
			makeUrl(
				getSourceFileURL(), 
				( null != srcFileDisplayName 
					? srcFileDisplayName 
					: Res.getString("SOURCE_FILE")), 
				null
			),
			makeUrl(
				getTargetFileURL(), 
				( null != tarFileDisplayName 
					? tarFileDisplayName 
					: Res.getString("TARGET_FILE")), 
				null
			)
		}; 
		
		// The border row always sits between the file-name row and the line rows: after the header
		// row, and before the footer row.
		if(footer)
			write(getRowBorderHTML());
					write(messageFormat(
				(footer?getRowFooterHTML():getRowHeaderHTML()),
						args));
		if(!footer)
			write(getRowBorderHTML());
	}

	/**
	 * These selectors must match the CLASSNAME_ and CSS_ constants above; renaming one side only
	 * leaves those cells unstyled.
	 */
	protected void writeClassStyles() throws IOException
	{
		writeln(".HD { COLOR: white; FONT-WEIGHT: bold; TEXT-ALIGN: center }");
		writeln(".HD A:link { COLOR: white; FONT-WEIGHT: bold }");
		writeln(".HD A:active { COLOR: white; FONT-WEIGHT: bold }");
		writeln(".HD A:visited { COLOR: white; FONT-WEIGHT: bold }");
		writeln(".CHD { BACKGROUND-COLOR: maroon; PADDING-BOTTOM: 4pt; PADDING-LEFT: 4pt; PADDING-RIGHT: 4pt; PADDING-TOP: 4pt; TEXT-ALIGN: center }");
		writeln(".CH2 { BACKGROUND-COLOR: navy; TEXT-ALIGN: center }");
		writeln(".CFN { BACKGROUND-COLOR: maroon; COLOR: white; FONT-WEIGHT: bold; PADDING-BOTTOM: 4pt; PADDING-LEFT: 4pt; PADDING-RIGHT: 4pt; PADDING-TOP: 4pt }");
		writeln(".CF2 { BACKGROUND-COLOR: navy; COLOR: white; FONT-WEIGHT: bold; PADDING-BOTTOM: 4pt; PADDING-LEFT: 4pt; PADDING-RIGHT: 4pt; PADDING-TOP: 4pt }");
		writeln(".CNV { }");
		writeln(".CNVD { FONT-FAMILY: 'Courier New', Courier, Fixed }");
		writeln(".CCHD { FONT-FAMILY: 'Courier New', Courier, Fixed; PADDING-LEFT: 4pt; PADDING-RIGHT: 4pt }");
		writeln(".CTU { FONT-FAMILY: 'Courier New', Courier, Fixed; PADDING-LEFT: 4pt; PADDING-RIGHT: 4pt }");
		writeln(".CTA { COLOR: green; FONT-FAMILY: 'Courier New', Courier, Fixed; PADDING-LEFT: 4pt; PADDING-RIGHT: 4pt }");
		writeln(".CTD { COLOR: red; FONT-FAMILY: 'Courier New', Courier, Fixed; PADDING-LEFT: 4pt; PADDING-RIGHT: 4pt }");
		writeln(".CTR { COLOR: blue; FONT-FAMILY: 'Courier New', Courier, Fixed; PADDING-LEFT: 4pt; PADDING-RIGHT: 4pt }");
		writeln(".CLN { BACKGROUND-COLOR: maroon; COLOR: white; PADDING-LEFT: 4pt; PADDING-RIGHT: 4pt; TEXT-ALIGN: right }");
		writeln(".CLND { BACKGROUND-COLOR: maroon; COLOR: white; PADDING-LEFT: 4pt; PADDING-RIGHT: 4pt; TEXT-ALIGN: right }");
		writeln(".CL2 { BACKGROUND-COLOR: navy; COLOR: white; PADDING-LEFT: 4pt; PADDING-RIGHT: 4pt; TEXT-ALIGN: right }");
		writeln(".CL2D { BACKGROUND-COLOR: navy; COLOR: white; PADDING-LEFT: 4pt; PADDING-RIGHT: 4pt; TEXT-ALIGN: right }");
		writeln(".CSM { }");
		writeln(".CAD { }");
		writeln(".CDL { }");
		writeln(".CRL { }");
		writeln(".CPH { BACKGROUND-COLOR: silver }");
		writeln(".CBR { BACKGROUND-COLOR: silver }");
	}
	
	/* ---------------------------------------------------------------------
	 * writes the HTML file footer.
	 * ---------------------------------------------------------------------*/
	protected void writeClassFooter() throws IOException 
	{
		// Mirrors writeClassHeader: the name row comes first, then the table opened there is
		// closed.
		writeFileNameRow(true); 
		writeln("</TABLE>"); 
	}
	
	/* ---------------------------------------------------------------------
	 * writes out the line to be displayed for unchanged lines.
	 * ---------------------------------------------------------------------*/
	public void unchangedLines(int start1, int start2, int count) 
	throws IOException 
	{
		if(0 == count)
			return;
		
		if(!getShowUnchangedLines())
			return;
		
		// start1 and start2 are one-based. A block that touches the start or the end of both files
		// needs context on one side only, because no change lies beyond it.
		boolean firstLine = (1 == start1 && 1 == start2);
		boolean lastLine = ((start1 + count - 1) == m_sourceLength
							&& (start2 + count - 1) == m_targetLength);
		
		boolean overflow = firstLine || lastLine;

		int context = getNumContextLines();		

		// A negative context shows every unchanged line. Lines are elided only when that hides at
		// least one: more than context lines at a file edge, or more than twice context elsewhere.
		// With context 3, a middle block of 10 prints 3 lines, an ellipsis and 3 lines; a block of
		// 6 prints all 6.
		if(0 <= context 
			&& ( ( overflow && context < count ) 
					|| ( ! overflow && 2 * context < count )))
		{
			// Leading context follows the previous change, so a block starting at line 1 gets
			// none.
			if (!firstLine)
			{
				for (int i = 0; i < context; i++)
					doUnchangedLine(start1 + i, start2 + i);
			}
			// No ellipsis is written at a file edge. If one block covers both whole files and
			// exceeds context, nothing is written.
			if(!overflow)
				writeEllipsis();
			if (!lastLine)
			{
				// Trailing context is the last context lines of the block, just before the next
				// change.
				for (int i = count - context; i < count; i++)
					doUnchangedLine(start1 + i, start2 + i);
			}
		}
		else
		{
			for (int i = 0; i < count; i++)
				doUnchangedLine(start1 + i, start2 + i);
		}
	}

	/* ---------------------------------------------------------------------
	 * write out the HTML for one unchanged line
	 * ---------------------------------------------------------------------*/
	protected void doUnchangedLine(int line1, int line2) throws IOException 
	{
		// Unchanged rows get no navigation, and slots 11 and 13 stay empty.
		String[] arguments = 
		{ 
			"",                  // 0:  navigation columns
			null,                // 1:  change type symbol
			"",                  // 2:  source cell class
			"",                  // 3:  source line class
			null,                // 4:  source line number
			null,                // 5:  source text
			"",                  // 6:  target cell class
			"",                  // 7:  target line class
			null,                // 8:  target line number
			null,                // 9:  target text
			CSS_CELL_LINE_NUMBERS,   // 10: source line number cell class
			"",                      // 11
			CSS_CELL_LINE_NUMBERS,   // 12: target line number cell class
			""                   // 13
		};

		arguments[1] = getFormattedUnchangedSymbol();
		arguments[4] = makeLineNumber(line1); 
		// Line numbers are one-based while getLine takes a zero-based index, hence the minus one.
		arguments[5] = makeSourceLine(m_source.getLine(line1-1)); 
		arguments[8] = makeLineNumber(line2); 
		arguments[9] = makeSourceLine(m_target.getLine(line2-1)); 

		write(messageFormat( getHTMLRowLineSame(), arguments ));
	}

	/* ---------------------------------------------------------------------
	 * writes out an unchanged line when "lines elided" stuff
	 * to be displayed.
	 * ---------------------------------------------------------------------*/
	protected void writeEllipsis() throws IOException 
	{
		write(getHTMLRowEllipsis());
	}

	/* ---------------------------------------------------------------------
	 * inserted lines. lines are from based *target* 
	 * ------------------------------------------------------------------- */
	public void insertLines(int sline, int tline, int length) 
	throws IOException 
    {
		String[] arguments = 
		{ 
			null,                   // 0:  navigation columns
			null,                   // 1:  change type symbol
			CSS_CELL_PHANTOM,       // 2:  source cell class
			"",                     // 3:  source line class
			"&nbsp;",    // 4:  source line number
			"&nbsp;",    // 5:  source text
			CSS_CELL_ADDED,       // 6:  target cell class
			CSS_LINE_ADD,         // 7:  target line class
			null,                   // 8:  target line number
			null,                   // 9:  target text
			CSS_CELL_PHANTOM,           // 10: source line number cell class
			"",                         // 11
			CSS_CELL_LINE_NUMBERS,           // 12: target line number cell class
			""                          // 13
		};
		// sline is not used here; the source side of every added row is a phantom placeholder.
		boolean showNav = true;
		// Each block takes one anchor number. The first row always gets navigation; later rows get
		// it only when getNavigateOnEveryChangedLine is true.
		m_anchornum++;
		for (int i = 0; i < length; i++) { 
			arguments[0] = makeNav(showNav); 
			arguments[1] = getFormattedAddedSymbol(); 
			arguments[8] = makeLineNumber(tline + i); 
			// tline is one-based, so target line tline+i is at index tline+i-1.
			arguments[9] = makeSourceLine(m_target.getLine(tline + i-1)); 
			write(messageFormat( getHTMLRowLineAdded(), arguments )); 
			showNav = getNavigateOnEveryChangedLine();
		}
    }

	/* ---------------------------------------------------------------------
	 * deleted lines. Lines are from based *source* 
	 * ---------------------------------------------------------------------*/
	public void deleteLines(int sline, int tline, int length) 
	throws IOException 
	{
		String[] arguments = 
		{ 
			null,                    // 0:  navigation columns
			null,                    // 1:  change type symbol
			CSS_CELL_DELETED,       // 2:  source cell class
			CSS_LINE_DEL,         // 3:  source line class
			null,                   // 4:  source line number
			null,                   // 5:  source text
			CSS_CELL_PHANTOM,           // 6:  target cell class
			"",                         // 7:  target line class
			"&nbsp;",    				// 8:  target line number
			"&nbsp;",    				// 9:  target text
			CSS_CELL_LINE_NUMBERS,       // 10: source line number cell class
			"",                         // 11
			CSS_CELL_PHANTOM,      	   // 12: target line number cell class
			CSS_CELL_PHANTOM        	   // 13
		};
		// This follows the same anchor and navigation rule as insertLines. tline is not used, and
		// the target side is a phantom.
		boolean showNav = true;
		m_anchornum++;
		for (int i = 0; i < length; i++)
		{ 
			arguments[0] = makeNav(showNav); 
			arguments[1] = getFormattedDeletedSymbol();  
			arguments[4] = makeLineNumber(sline + i); 
			arguments[5] = makeSourceLine(m_source.getLine(sline + i-1)); 
			String tagtext =  getHTMLRowLineDeleted();
			write(messageFormat( tagtext, arguments )); 
			showNav = getNavigateOnEveryChangedLine();
		}
	}

	/* ---------------------------------------------------------------------
	 * This routine replaces one set of lines with another. 
	 * When inline diffs are shown and both blocks have the same
	 * length, each pair of lines is written with its intraline
	 * differences; otherwise the change is written as an insert
	 * followed by a delete.
	 * ---------------------------------------------------------------------*/
	public void replaceLines(int start1, int len1, int start2, int len2) 
	throws IOException 
	{
		// Each of the two calls increments m_anchornum, so this path uses two anchor numbers and
		// writes the added rows above the deleted ones.
		if(!getShowInlineDiffs() || (len1 != len2))
		{
			insertLines(start1, start2, len2);
			deleteLines(start1, start2, len1);
			return;
		}
			
		String[] arguments = 
		{ 
			null,                    // 0:  navigation columns
			null,                    // 1:  change type symbol
			CSS_CELL_REPLACED,       // 2:  source cell class
			CSS_LINE_REPL,           // 3:  source line class
			null,                   // 4:  source line number
			null,                   // 5:  source text
			CSS_CELL_REPLACED,       // 6:  target cell class
			CSS_LINE_REPL,           // 7:  target line class
			null,                    // 8:  target line number
			null,                    // 9:  target text
			CSS_CELL_LINE_NUMBERS,           // 10: source line number cell class
			"",                              // 11
			CSS_CELL_LINE_NUMBERS,           // 12: target line number cell class
			""                               // 13
		};
		boolean showNav = true;
		m_anchornum++;
		// len1 equals len2 here, so the lines pair one to one: start1+i is matched with start2+i.
		for (int i = 0; i < len1; i++) 
		{
			int sl = start1 + i;
			int tl = start2 + i;
			CharSequence sl_text = m_source.getLine(sl-1);
			CharSequence tl_text = m_target.getLine(tl-1);
			
			// If the intraline diff for a pair throws DiffException, that pair is written as
			// plain source and target text without intraline markup.
			String a;
			String b;
			try {
				IntralineDiff id = new IntralineDiff(this, sl_text, tl_text);
				a = getLeftReplaceText(id);
				b = getRightReplaceText(id);
			} catch (DiffException e) {
				a = makeSourceLine(sl_text);
				b = makeSourceLine(tl_text);
			}
				arguments[0]  = makeNav(showNav); 
				arguments[1]  = getFormattedReplacedSymbol(); 
				arguments[4]  = makeLineNumber(sl);
				arguments[5]  = a;
				arguments[8]  = makeLineNumber(tl); 
				arguments[9]  = b; 
				write(messageFormat( getHTMLRowLineReplaced(), arguments ));
				showNav = getNavigateOnEveryChangedLine();
		}
	} 
	
	protected abstract String getLeftReplaceText(IntralineDiff id) throws IOException;
	protected abstract String getRightReplaceText(IntralineDiff id) throws IOException;
	
   /**
	* Simple replacement for MessageFormat.  
	* It takes a text, and replaces {n} tokens with
	* the correspondingly numbered element of the array.
	*/
    static private String messageFormat(String text, String[] args) 
	{
		// The tokenizer also returns the delimiters, so "<td {2}>{5}" yields "<td ", "{", "2",
		// "}", ">", "{", "5", "}". Text outside braces, including a lone "}", is copied as is. A
		// "{" must be followed by a decimal index and then "}". A non-number throws
		// NumberFormatException, an index past args throws ArrayIndexOutOfBoundsException, and a
		// "{" at the end throws NoSuchElementException. A null argument is appended as "null".
		StringBuffer result = new StringBuffer();
		StringTokenizer st  = new StringTokenizer(text, "{}", true);
		String token;
		while(st.hasMoreTokens()) 
		{
			token = st.nextToken();
			if(token.equals("{")) {
				int index = Integer.parseInt(st.nextToken());
				result.append(args[index]);
				token = st.nextToken();
				if(!token.equals("}")) 
				{
					Assert.internalError("HTMLTableDiffWriter.messageFormat()");
				}
			} else {
				result.append(token);
			}
			token=null;
		}
		return result.toString();
    }

    // **************************************************
    // If we're not supposed to show line numbers, we 
    // map the line number tags (4 and 8) to empty.
    // **************************************************
    protected String getHTMLRowLine_LineNumbers(String html)
    {
        // The result still holds the other placeholders, so it must be formatted again with a
        // row's arguments.
        if(getShowLineNumbers())
            return html;
        else
            return messageFormat(html, m_noLineNumberArguments);
    }

	/*-------------------------------------------------------*
	 * Convert "line_number" (one-based) to its text;        *
     * a value below 1 means "no line number for this        *
     * entry"                                                *
	 *-------------------------------------------------------*/
    protected String makeLineNumber(int line_number) 
    { 
        return (line_number > 0) 
            ? String.valueOf(line_number) 
            : "";  
    }

    // **************************************************
    // Allow derived classes to get the same formattings
    // Replace &nbsp; with an empty string
    // **************************************************
    protected String getFormattedUnchangedSymbol()
    {
		// ensure that a " " never shows up at the 
		// left of a line and gets erased by the
		// browser
		//
		String s = getUnchangedSymbolHTML();
		// Only an exact "&nbsp;" is cleared; any other symbol is returned unchanged.
		if(s.equals("&nbsp;"))
			s = "";
		return s;
    }

    // **************************************************
    // Allow derived classes to get the same formattings
    // Leave &nbsp; alone for this one
    // **************************************************
    protected String getFormattedAddedSymbol()
    {
	    return getAddedSymbolHTML();
    }

    // **************************************************
    // Allow derived classes to get the same formattings
    // Leave &nbsp; alone for this one
    // **************************************************
    protected String getFormattedDeletedSymbol()
    {
	    return getDeletedSymbolHTML();
    }

    // **************************************************
    // Allow derived classes to get the same formattings
    // Leave &nbsp; alone for this one
    // **************************************************
    protected String getFormattedReplacedSymbol()
    {
	    return getReplacedSymbolHTML();
    }
}

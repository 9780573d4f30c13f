package com.cylavan.diff;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;

/**
 * <P> This implementation of a CylaVan diff writer produces an HTML file that
 * represents the differences between two character sequences which are assumed to
 * be lines (Strings) of text. At the line level, the differences are categorized
 * into inserts, changes, deletions and unchanged sections. At the character level,
 * individual differences are highlighted within the lines that were changed. These
 * line-level and character-level modifications are display in a side-by-side view
 * of the original file and the new file. <p>
 *
 *	<TABLE>
 *	<TR>
 *	<TH BORDER=1>Original File
 *	<TH BORDER=1>New File
 *	</TR>
 *	<TR>
 *	<TD VALIGN="top">
 *		<TABLE CELLSPACING=0 CELLPADDING=0 WIDTH="fixed-px">
 *			<TR><TD> 975 OUT&nbsp;</TD><TD>&nbsp;972 <SPAN class="add">DEF&nbsp;</SPAN></TD></TR>
 *			<TR><TD> 976</TD><TD> 973</TD></TR>
 *			<TR><TD> 977</TD><TD> 974</TD></TR>
 *			<TR><TD>&nbsp;979</TD><TD><SPAN class="add"1>+&nbsp;</SPAN>975</TD></TR>
 *			<TR><TD> 978</TD><TD>&nbsp;976</TD></TR>
 *		</TABLE>
 *    </TD>
 * 	  <TD>
 *		<TABLE CELLPADDING=0 CELLPADDING=0 NOWRAP>
 *			<TR><TD><SPAN class="del">-&nbsp;</SPAN> 975</TD><TD>&nbsp;974</TD>
 *			<TR><TD>&nbsp;976</TD><TD>&nbsp;977</TD></TR>
 *			<TR><TD>&nbsp;<SPAN class="rep"> &nbsp;987</SPAN></TD><TD>&nbsp;</TD></TR>
 *			<TR><TD>&nbsp;979</TD><TD>&nbsp;978</TD></TR>
 *			<TR><TD> 980#980</TD><TD> 979#979</TD></TR>
 *		</TABLE>
 *	  </TD>
 *	</TR>
 * <TABLE>
 *
 */
public class HTMLStereoDiffWriter extends HTMLTableDiffWriter {

	/**
	 * 25 is the default threshold handed to BasicCompare.
	 */
	public static void diff (File sourceFile, File targetFile, File output) throws FileNotFoundException, IOException, DiffException {
		diff(sourceFile, targetFile, 25, output);
	}

	public static void diff (File sourceFile, File targetFile, int threshold, File output) throws FileNotFoundException, IOException, DiffException {
		diff(sourceFile, targetFile, new BasicCompare(threshold, null), output);
	}

	public static void diff (File sourceFile, File targetFile, DiffCompare comparison, File output) throws FileNotFoundException, IOException, DiffException {

		// Parse each input file...
		ParsedCharSequence src = new ParsedCharSequence(sourceFile);
		ParsedCharSequence tgt = new ParsedCharSequence(targetFile);

		// Compute the difference...
		CylaVanDiff diff = new CylaVanDiff();
		EditCollection results = diff.diff(src, tgt, comparison);

		// Compose the results...
		HTMLStereoDiffWriter writer = new HTMLStereoDiffWriter(src, tgt, output);
		writer.write(results, src.getSize(), tgt.getSize());

		return ;
	}

	public HTMLStereoDiffWriter(ParsedCharSequence sourceLines, ParsedCharSequence targetLines, File output) throws IOException {
		super(sourceLines, targetLines, output);
		return ;
	}

	public HTMLStereoDiffWriter(ParsedCharSequence sourceLines, ParsedCharSequence targetLines, Writer output) {
		super(sourceLines, targetLines, output);
		return ;
	}

	/**
	 * Every stereo template is thirteen columns wide: column 1 numbering, column 2 spacer, 3 to 6
	 * the source group, 7 to 9 the middle marker with its spacers, and 10 to 13 the target group.
	 * The header, border, line rows and ellipsis must all keep this count and column order, or the
	 * table misaligns.
	 */
	private static final String HTML_ROW_HEADER =
		"<TR>"+
			"<TD nowrap class=\"CNVD\">&nbsp;{1}&nbsp;{2}&nbsp;</TD>"+
			"<TD nowrap>&nbsp;&nbsp;&nbsp;</TD>"+
				"<TD nowrap class=\"CHD\" colSpan=\"4\"><SPAN class=\"HD\">{3}</SPAN></TD>"+
			"<TD nowrap>&nbsp;&nbsp;&nbsp;</TD>"+
			"<TD nowrap class=\"CCHD\">&nbsp;</TD>"+
			"<TD nowrap>&nbsp;&nbsp;&nbsp;</TD>"+
				"<TD nowrap class=\"CH2\" colSpan=\"4\"><SPAN class=\"HD\"> {4} </SPAN></TD>"+
		"</TR>"+ HTMLDiffWriter.HTML_EOL;

	protected String getRowHeaderHTML() {
		return HTML_ROW_HEADER;
	}

	/**
	 * The footer reuses the header row unchanged.
	 */
	protected String getRowFooterHTML() {
		return HTML_ROW_HEADER;
	}

	/**
	 * The CBR cells fall in columns 3 to 6 and 10 to 13, directly under the two colspan=4 header
	 * cells, with the CCHD cell in the middle column.
	 */
	private static final String HTML_ROW_BORDER =
			"<TR>"+
			"<TD nowrap class=\"CNV\">&nbsp;</TD>"+
			"<TD nowrap>&nbsp;&nbsp;</TD>"+
			"<TD nowrap class=\"CBR\">&nbsp;&nbsp;&nbsp;</TD>"+
			"<TD nowrap class=\"CBR\">&nbsp;</TD>"+
			"<TD nowrap class=\"CBR\">&nbsp;</TD>"+
			"<TD nowrap class=\"CBR\">&nbsp;&nbsp;&nbsp;</TD>"+
			"<TD nowrap>&nbsp;&nbsp;</TD>"+
			"<TD nowrap class=\"CCHD\">&nbsp;</TD>"+
			"<TD nowrap>&nbsp;&nbsp;</TD>"+
			"<TD nowrap class=\"CBR\">&nbsp;&nbsp;&nbsp;</TD>"+
			"<TD nowrap class=\"CBR\">&nbsp;</TD>"+
			"<TD nowrap class=\"CBR\">&nbsp;</TD>"+
			"<TD nowrap class=\"CBR\">&nbsp;&nbsp;&nbsp;</TD>"+
			"</TR>"+ HTMLDiffWriter.HTML_EOL;

	protected String getRowBorderHTML() {
		return HTML_ROW_BORDER;
	}

	/**
	 * The left group holds {4} and {5}, and the right group holds {8} and {9}. The middle marker
	 * {1} sits between them.
	 */
	private static final String HTML_ROW_LINE_SAME =
			"<TR>"+
			"<TD class=\"CNV\">{0}</TD>" +
			"<TD></TD>"+ // spacer
			"<TD class=\"CBR\"></TD>"+

			// left hand side...
			"<TD {10}>{4}</TD>"+
			"<TD nowrap>&nbsp;{5}&nbsp;</TD>"+
			"<TD class=\"CBR\"></TD>"+

			// middle
			"<TD></TD>"+
			"<TD class=\"CTU\">{1}</TD>"+
			"<TD></TD>"+
			"<TD class=\"CBR\"></TD>"+

			// right hand side...
			"<TD class=\"CL2\">{8}</TD>"+
			"<TD nowrap>&nbsp;{9}&nbsp;</TD>"+
			"<TD class=\"CBR\"></TD>"+
			"</TR>"+ HTMLDiffWriter.HTML_EOL;

	protected String getHTMLRowLineSame() { return getHTMLRowLine_LineNumbers(HTML_ROW_LINE_SAME); }

	/**
	 * Added rows keep the same cell layout as unchanged rows. They add the {2}, {6} and {7}
	 * attributes, wrap only the right text in a span, and mark the middle with CTA.
	 */
	private static final String HTML_ROW_LINE_ADDED =
			"<TR>"+
			"<TD class=\"CNV\">{0}</TD>" +
			"<TD></TD>"+ // spacer
			"<TD class=\"CBR\"></TD>"+

			// left hand side...
			"<TD {10}>{4}</TD>"+
			"<TD nowrap {2}>&nbsp;{5}&nbsp;</TD>"+
			"<TD class=\"CBR\"></TD>"+

			// middle
			"<TD></TD>"+
			"<TD class=\"CTA\">{1}</TD>"+
			"<TD></TD>"+
			"<TD class=\"CBR\"></TD>"+

			// right hand side...
			"<TD class=\"CL2\">{8}</TD>"+
			"<TD nowrap {6}>&nbsp;<SPAN {7}>{9}</SPAN>&nbsp;</TD>"+
			"<TD class=\"CBR\"></TD>"+
			"</TR>"+ HTMLDiffWriter.HTML_EOL;

	protected String getHTMLRowLineAdded() {
		return getHTMLRowLine_LineNumbers(HTML_ROW_LINE_ADDED);
	}

	/**
	 * Deleted rows use the {12} attributes on the right numbering cell instead of class CL2, and
	 * wrap only the left text in a span.
	 */
	private static final String HTML_ROW_LINE_DELETED =
		"<TR>"+
			"<TD class=\"CNV\">{0}</TD>" +
			"<TD></TD>"+ // spacer
			"<TD class=\"CBR\"></TD>"+

			// left hand side...
			"<TD {10}>{4}</TD>"+
			"<TD nowrap {2}>&nbsp;<SPAN {3}>{5}</SPAN>&nbsp;</TD>"+
			"<TD class=\"CBR\"></TD>"+

			// middle
			"<TD></TD>"+
			"<TD class=\"CTD\">{1}</TD>"+
			"<TD></TD>"+
			"<TD class=\"CBR\"></TD>"+

			// right hand side...
			"<TD {12}>{8}</TD>"+
			"<TD nowrap {6}>&nbsp;{9}&nbsp;</TD>"+
			"<TD class=\"CBR\"></TD>"+
			"</TR>"+ HTMLDiffWriter.HTML_EOL;

	@Override
	protected String getHTMLRowLineDeleted() {
		return getHTMLRowLine_LineNumbers(HTML_ROW_LINE_DELETED);
	}

	/**
	 * Replaced rows wrap both texts in spans, the left with {3} and the right with {7}, so each
	 * side can highlight its own changes.
	 */
	private static final String HTML_ROW_LINE_REPLACED =
		"<TR>"+
			"<TD class=\"CNV\">{0}</TD>" +
			"<TD></TD>"+ // spacer
			"<TD class=\"CBR\"></TD>"+

			// left hand side...
			"<TD {10}>{4}</TD>"+
			"<TD nowrap {2}>&nbsp;<SPAN {3}>{5}</SPAN>&nbsp;</TD>"+
			"<TD class=\"CBR\"></TD>"+

			// middle
			"<TD></TD>"+
			"<TD class=\"CTR\">{1}</TD>"+
			"<TD></TD>"+
			"<TD class=\"CBR\"></TD>"+

			// right hand side...
			"<TD class=\"CL2\">{8}</TD>"+
			"<TD nowrap {6}>&nbsp;<SPAN {7}>{9}</SPAN>&nbsp;</TD>"+
			"<TD class=\"CBR\"></TD>"+
		"</TR>"+ HTMLDiffWriter.HTML_EOL;

	/**
	 * @return a wrapper around a row that is formatted as a replacement
	 */
	@Override
	protected String getHTMLRowLineReplaced() {
		return getHTMLRowLine_LineNumbers(HTML_ROW_LINE_REPLACED);
	}

	/**
	 * @param difference intraline difference
	 * @return markup for the source side of the intraline difference item
	 */
	@Override
	protected String getLeftReplaceText(HTMLDiffWriter.IntralineDiff difference) throws IOException {
		// Each side gets its own markup, whereas the interleaved writer puts the combined markup
		// on one side.
		return difference.getSourceMarkupText();
	}

	/**
	 * @param difference intraline difference
	 * @return markup for the target side of the intraline difference item
	 */
	@Override
	protected String getRightReplaceText(HTMLDiffWriter.IntralineDiff difference) throws IOException {
		return difference.getTargetMarkupText();
	}

	/**
	 * The cells group as 2, 4, 3 and 4, so the two rules sit under the two text groups and the
	 * middle stays empty, keeping thirteen columns.
	 */
	private static final String HTML_ROW_LINE_ELLIPSIS =
			"<TR>"+
			"<TD></TD>"+
			"<TD></TD>"+
			"<TD colspan=4><HR></TD>"+
			"<TD></TD>"+
			"<TD></TD>"+
			"<TD></TD>"+
			"<TD colspan=4><HR></TD>"+
			"</TR>"+ HTMLDiffWriter.HTML_EOL;

	protected String getHTMLRowEllipsis() {
		return HTML_ROW_LINE_ELLIPSIS;
	}
}

package com.cylavan.diff;

import com.cylavan.util.Encoding;
import com.cylavan.util.Platform;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes diff output as an HTML page.
 */
public class HTMLDiffWriter extends EditListWriter
{
  protected static final String EMPTY   = "";
  /**
   * Output lines end in CRLF whatever the platform's line separator is.
   */
  protected static final String HTML_EOL = Platform.EOL.CRLF.getEOL(); // HTML pages always use CRLF
  protected static final String HTML_AMP = "&amp;";
  protected static final String HTML_LT  = "&lt;";
  protected static final String HTML_GT  = "&gt;";
  protected static final String HTML_NBSP    = "&nbsp;";
  /**
   * This is not final. It starts as "&nbsp;" and commonInit changes it for the whole class.
   */
  static          String HTML_SP     = HTML_NBSP;
  protected static final String HTML_CR      = "[CR]";
  protected static final String HTML_LF      = "[LF]";

  /** 
   * Sets the title for the diff page, written in the &lt;TITLE&gt; element.
   */
  public void setPageTitle(String strTitle)
  {
    m_strTitle = strTitle;
  }

  /** 
   * Gets the title for the diff page, written in the &lt;TITLE&gt; element.
   */
  public String getPageTitle()
  {
    return m_strTitle;
  }
  private String m_strTitle = null;


  /** 
   * Sets the "base" HTML URL, written as &lt;BASE HREF&gt; in the page header.
   * If null, no &lt;BASE&gt; element is written.
   */
   public void setPageBaseURL(String strBaseURL)
   {
     m_strBaseURL = strBaseURL;
   }

  /** 
   * Gets the "base" HTML URL.
   * @see #setPageBaseURL
   */
  public String getPageBaseURL()
  {
    return m_strBaseURL;
  }
  private String m_strBaseURL = null;


  /** 
   * Sets the source filename (or other descriptive string) printed in the header of the diff page.
   * This string can contain HTML tags; it is written without modification.
   * If a URL is set with {@link #setSourceFileURL}, a link to this URL will be anchored to this text.
   * Set to NULL or an empty string to suppress the source file line.
   * Default value is NULL.
   * @see #getSourceFileHTML
   * @see #setTargetFileHTML
   * @see #getTargetFileHTML
   * @see #setSourceFileURL
   * @see #getSourceFileURL
   * @see #setTargetFileURL
   * @see #getTargetFileURL
   */
  public void setSourceFileHTML(String strSourceFileHTML)
  {
    m_strSourceFileHTML = strSourceFileHTML;
  }

  /** 
   * Gets the source filename (or other descriptive string) printed in the header of the diff page.
   * @see #setSourceFileHTML
   * @see #setTargetFileHTML
   * @see #getTargetFileHTML
   * @see #setSourceFileURL
   * @see #getSourceFileURL
   * @see #setTargetFileURL
   * @see #getTargetFileURL
   */
  public String getSourceFileHTML()
  {
    return m_strSourceFileHTML;
  }
  private String m_strSourceFileHTML = null;


  /** 
   * Sets the target filename (or other descriptive string) printed in the header of the diff page.
   * This string can contain HTML tags; it is written without modification.
   * If a URL is set with {@link #setTargetFileURL}, a link to this URL will be anchored to this text.
   * Set to NULL or an empty string to suppress the target file line.
   * Default value is NULL.
   * @see #getSourceFileHTML
   * @see #setTargetFileHTML
   * @see #getTargetFileHTML
   * @see #setSourceFileURL
   * @see #getSourceFileURL
   * @see #setTargetFileURL
   * @see #getTargetFileURL
   */
   public void setTargetFileHTML(String strTargetFileHTML)
   {
     m_strTargetFileHTML = strTargetFileHTML;
   }

  /** 
   * Gets the target filename (or other descriptive string) printed in the header of the diff page.
   * @see #setSourceFileHTML
   * @see #getSourceFileHTML
   * @see #setTargetFileHTML
   * @see #setSourceFileURL
   * @see #getSourceFileURL
   * @see #setTargetFileURL
   * @see #getTargetFileURL
   */
  public String getTargetFileHTML()
  {
    return m_strTargetFileHTML;
  }
  private String m_strTargetFileHTML = null;


  /** 
   * Sets the URL used for the HTML HREF for a link from the source file name (set with {@link #setSourceFileHTML}).
   * Set to NULL or an empty string for no link.
   */
  public void setSourceFileURL(String strSourceFileURL)
  {
    m_strSourceFileURL = strSourceFileURL;
  }

  /** 
   * Gets the URL used for the link from the source file name.
   * @see #setSourceFileHTML
   * @see #getSourceFileHTML
   * @see #setTargetFileHTML
   * @see #getTargetFileHTML
   * @see #setTargetFileURL
   * @see #getTargetFileURL
   */
  public String getSourceFileURL()
  {
    return m_strSourceFileURL;
  }
  private String m_strSourceFileURL = null;


  /** 
   * Sets the URL used for the HTML HREF for a link from the target file name (set with {@link #setTargetFileHTML}).
   * Set to NULL or an empty string for no link.
   * @see #getSourceFileHTML
   * @see #setTargetFileHTML
   * @see #getTargetFileHTML
   * @see #setSourceFileURL
   * @see #getSourceFileURL
   * @see #getTargetFileURL
   */
   public void setTargetFileURL(String strTargetFileURL)
   {
     m_strTargetFileURL = strTargetFileURL;
   }

  /** 
   * Gets the URL used for the link from the target file name.
   * @see #setSourceFileHTML
   * @see #getSourceFileHTML
   * @see #setTargetFileHTML
   * @see #setSourceFileURL
   * @see #getSourceFileURL
   * @see #setTargetFileURL
   */
  public String getTargetFileURL()
  {
    return m_strTargetFileURL;
  }
  private String m_strTargetFileURL = null;


  /** 
   * Set user provided text to insert just below the &lt;BODY&gt; tag (before the file names and navigation links).  
   * Text containing HTML will be written without modification.  
   * If null, nothing will be written.
   * Default value is NULL.
   */
  public void setApplicationHeaderHTML(String strAppHeaderHTML)
  {
    m_strAppHeaderHTML = strAppHeaderHTML;
  }

  /** 
   * Gets any user provided application header text
   * @see #setApplicationHeaderHTML
   */
  public String getApplicationHeaderHTML()
  {
    return m_strAppHeaderHTML;
  }
  private String m_strAppHeaderHTML = null;

  /** 
   * Set user provided text to insert just before the &lt;/BODY&gt; tag (after the final navigation links).  
   * Text containing HTML will be written without modification.  
   * If null, nothing will be written.
   * Default value is NULL.
   * @see #getApplicationFooterHTML
   */
  public void setApplicationFooterHTML(String strAppFooterHTML)
  {
    m_strAppFooterHTML = strAppFooterHTML;
  }

  /** 
   * Gets any user provided application footer text
   */
  public String getApplicationFooterHTML()
  {
    return m_strAppFooterHTML;
  }
  private String m_strAppFooterHTML = null;


  /** 
   * Sets the option to embed CSS class declarations or to link an external CSS file.
   * Set to 'true' to embed the CSS class declarations.  Set to 'false' to link an external CSS file.
   * The CSS file to link can be set with {@link #setStyleSheetURL}
   * Default value is 'true' (embed the CSS class declarations).
   * @see setStyleSheetURL
   * @see getStyleSheetURL
   */
  public void setEmbedDefaultStyles(boolean bEmbedStyles)
  {
    m_bEmbedStyles = bEmbedStyles;
  }

  /** 
   * Gets the option to use embedded CSS class declarations or to link an external CSS file.
   * @see setEmbedDefaultStyles
   * @see setStyleSheetURL
   * @see getStyleSheetURL
   */
  public boolean getEmbedDefaultStyles()
  {
    return m_bEmbedStyles;
  }
  private boolean m_bEmbedStyles = true;


  /** 
   * Sets the URL of the external CSS file.  
   * Only used when {@link setEmbedDefaultStyles} is 'false'
   */
  public void setStyleSheetURL(String strStyleSheet)
  {
    this.m_strStyleSheet = strStyleSheet;
  }

  /** 
   * Gets the URL of the external CSS file.
   * @see setStyleSheetURL
   */
   public String getStyleSheetURL()
   {
     return m_strStyleSheet;
   }
  private String m_strStyleSheet = "diff.css";


  /** 
   * Sets the option to show inline (intraline) diffs for "replace-lines" blocks or not.
   * Inline diffs are only shown when the source and target blocks have the same number of lines.
   * Otherwise, or if false, all lines from the source for the "replaced" block are shown as deletions,
   * and all lines from target for the "replaced" block are shown as insertions.
   * Default value is 'true'.
   */
  public void setShowInlineDiffs(boolean bShowInlineDiffs)
  {
    m_bShowInlineDiffs = bShowInlineDiffs;
  }

  /** 
   * Gets the option to show inline (intraline) diffs for all "replace-lines" blocks or not.
   * @see setShowInlineDiffs
   */
   public boolean getShowInlineDiffs()
   {
     return m_bShowInlineDiffs;
   }
  private boolean m_bShowInlineDiffs = true;


  /** 
   * Sets the number of spaces per tab used to align output text.  <br>
   * A value of zero or less specifies that tabs should not be expanded.  <br>
   * Default value is '4' spaces.
   */
  public void setSpacesPerTab(int tabs)
  {
    m_tabs = tabs;
  }

  /** 
   * Gets the number of spaces used to replace tab characters.
   * @see setSpacesPerTab
   */
  public int getSpacesPerTab()
  {
    return m_tabs;
  }
  public static final int DEFAULT_SPACES_PER_TAB = 4;
  private int m_tabs = DEFAULT_SPACES_PER_TAB;


  // Default navigation and separator texts
  private static final String SPACE = " ";
  private static final String VERT_BAR = "|";
  private static final String NAV_TOP = "[[";
  private static final String NAV_BOT = "]]";
  private static final String NAV_FIRST = "[" + HTML_GT;
  private static final String NAV_LAST = HTML_LT + "]";
  private static final String NAV_NEXT = HTML_GT + HTML_GT;
  private static final String NAV_PREV = HTML_LT + HTML_LT;
  private static final String NAV_NONE = "  ";

  /** 
   * Sets the user provided HTML text used to link to the top of the file. (The "Top of file" link in the page footer).
   * Text containing HTML will be written without modification.
   * If null, {@link #getGotoBlankHTML} will be written.
   * Default value is '[['.
   * @see #getGotoTopHTML
   */
  public void setGotoTopHTML(String strGotoTopHTML)
  {
    m_strGotoTopHTML = strGotoTopHTML;
  }

  /** 
   * Gets the user provided HTML text used to create a link to the top of the file ({@link #getGotoTopHTML}).
   * If no text is provided, {@link #getGotoBlankHTML} is returned
   * @see setGotoTopHTML
   */
  public String getGotoTopHTML()
  {
    // The null fallbacks chain: a null link text falls back to the blank text, and a null blank
    // text falls back to two spaces. The getters therefore never return null.
    return m_strGotoTopHTML != null ? m_strGotoTopHTML : getGotoBlankHTML();
  }
  private String m_strGotoTopHTML = NAV_TOP;

  /** 
   * Sets the user provided HTML text used to link to the bottom of the file. (The "Bottom of file" link in the page header)
   * Text containing HTML will be written without modification.
   * If null, {@link #getGotoBlankHTML} will be written.
   * Default value is ']]'.
   * @see #getGotoBottomHTML
   */
  public void setGotoBottomHTML(String strGotoBottomHTML)
  {
    m_strGotoBottomHTML = strGotoBottomHTML;
  }

  /** 
   * Gets the user provided HTML text used to create a link to the bottom of the file ({@link #getGotoBottomHTML}).
   * If no text is provided, {@link #getGotoBlankHTML} is returned
   * @see setGotoBottomHTML
   */
  public String getGotoBottomHTML()
  {
    return m_strGotoBottomHTML != null ? m_strGotoBottomHTML : getGotoBlankHTML();
  }
  private String m_strGotoBottomHTML = NAV_BOT;

  /** 
   * Sets the user provided HTML text used to link to the first diff in the file (in the page header).
   * Text containing HTML will be written without modification.
   * If null, {@link #getGotoBlankHTML} will be written.
   * Default value is '[&gt;'.
   * @see #getGotoFirstDiffHTML
   */
  public void setGotoFirstDiffHTML(String strGotoFirstDiffHTML)
  {
    m_strGotoFirstDiffHTML = strGotoFirstDiffHTML;
  }

  /** 
   * Gets the user provided HTML text used to create a link to the first change block ({@link #getGotoFirstDiffHTML}).
   * If no text is provided, {@link #getGotoBlankHTML} is returned
   * @see setGotoFirstDiffHTML
   */
  public String getGotoFirstDiffHTML()
  {
    return m_strGotoFirstDiffHTML != null ? m_strGotoFirstDiffHTML : getGotoBlankHTML();
  }
  private String m_strGotoFirstDiffHTML = NAV_FIRST;

  /** 
   * Sets the user provided HTML text used to link to the last diff in the file (in the page footer).
   * Text containing HTML will be written without modification.
   * If null, {@link #getGotoBlankHTML} will be written.
   * Default value is '&lt;]'.
   * @see #getGotoLastDiffHTML
   */
  public void setGotoLastDiffHTML(String strGotoLastDiffHTML)
  {
    m_strGotoLastDiffHTML = strGotoLastDiffHTML;
  }

  /** 
   * Gets the user provided HTML text used to create a link to the last change block ({@link #getGotoLastDiffHTML}).
   * If no text is provided, {@link #getGotoBlankHTML} is returned
   * @see setGotoLastDiffHTML
   */
  public String getGotoLastDiffHTML()
  {
    return m_strGotoLastDiffHTML != null ? m_strGotoLastDiffHTML : getGotoBlankHTML();
  }
  private String m_strGotoLastDiffHTML = NAV_LAST;

  /** 
   * Sets the user provided HTML text used to link to the prev diff. (The "Prev diff" link).
   * Text containing HTML will be written without modification.
   * If null, {@link #getGotoBlankHTML} will be written.
   * Default value is '&lt;&lt;'.
   * @see #getGotoPrevDiffHTML
   * @see #setNavigateOnEveryChangedLine
   */
  public void setGotoPrevDiffHTML(String strGotoPrevDiffHTML)
  {
    m_strGotoPrevDiffHTML = strGotoPrevDiffHTML;
  }

  /** 
   * Gets the user provided HTML text used to create a link to the prev diff ({@link #getGotoPrevDiffHTML}).
   * If no text is provided, {@link #getGotoBlankHTML} is returned
   * @see setGotoPrevDiffHTML
   */
  public String getGotoPrevDiffHTML()
  {
    return m_strGotoPrevDiffHTML != null ? m_strGotoPrevDiffHTML : getGotoBlankHTML();
  }
  private String m_strGotoPrevDiffHTML = NAV_PREV;

  /** 
   * Sets the user provided HTML text used to link to the next diff in the file. (The "Next diff" link).
   * Text containing HTML will be written without modification.
   * If null, {@link #getGotoBlankHTML} will be written.
   * Default value is '&gt;&gt;'.
   * @see #getGotoNextDiffHTML
   * @see #setNavigateOnEveryChangedLine
   */
  public void setGotoNextDiffHTML(String strGotoNextDiffHTML)
  {
    m_strGotoNextDiffHTML = strGotoNextDiffHTML;
  }

  /** 
   * Gets the user provided HTML text used to create a link to the next diff ({@link #getGotoNextDiffHTML}).
   * If no text is provided, {@link #getGotoBlankHTML} is returned
   * @see setGotoNextDiffHTML
   */
  public String getGotoNextDiffHTML()
  {
    return m_strGotoNextDiffHTML != null ? m_strGotoNextDiffHTML : getGotoBlankHTML();
  }
  private String m_strGotoNextDiffHTML = NAV_NEXT;


  /** 
   * Sets the HTML used in place of the prev/next links on lines without navigation links,
   * and in place of any other navigation link text that is null.
   * Text containing HTML will be written without modification.
   * If null, two (2) space characters ("  ") (to keep alignment) will be written.
   * Default value is two spaces.
   * @see #getGotoNextDiffHTML
   * @see #getGotoBlankHTML
   * @see #setNavigateOnEveryChangedLine
   */
  public void setGotoBlankHTML(String strGotoBlankHTML)
  {
    m_strGotoBlankHTML = strGotoBlankHTML;
  }

  /** 
   * Gets the user provided HTML text used in place of the next diff/previous diff/top/bottom links
   * If no text is provided, two (2) space characters ("  ") are returned.
   * @see setGotoBlankHTML
   */
  public String getGotoBlankHTML()
  {
    return m_strGotoBlankHTML != null ? m_strGotoBlankHTML : NAV_NONE;
  }
  private String m_strGotoBlankHTML = NAV_NONE;



  /** 
   * Sets the option to show navigation links on each changed line.  Turning this on means links 
   * to the previous and next change blocks will be written on every line that is
   * affected by (inserted/replaced/deleted) by a patch/delta.  
   * If false, then a single set of navigation links will be written in each change block.
   * Default value is 'false'.
   */
  public void setNavigateOnEveryChangedLine(boolean bNavigateOnEveryLine)
  {
    m_bNavigateOnEveryLine = bNavigateOnEveryLine;
  }

  /** 
   * Gets the option to show navigation links on each changed line.
   * @see setNavigateOnEveryChangedLine
   */
  public boolean getNavigateOnEveryChangedLine()
  {
    return m_bNavigateOnEveryLine;
  }
  private boolean m_bNavigateOnEveryLine = false;

  private static final String ADDED_SYMBOL = "+";
  private static final String DELETED_SYMBOL = "-";
  private static final String REPLACED_SYMBOL = "*";
  private static final String UNCHANGED_SYMBOL = " ";

  /** 
   * Sets the option to show line numbers on each line.
   * If false, line number fields are not written.
   * Default value is 'true'.
   */
  public void setShowLineNumbers(boolean bShowLineNumbers)
  {
    m_bShowLineNumbers = bShowLineNumbers;
  }

  /** 
   * Gets the option to show line numbers on each line.
   * @see #setShowLineNumbers
   */
  public boolean getShowLineNumbers()
  {
    return m_bShowLineNumbers;
  }
  private boolean m_bShowLineNumbers = true;


  /** 
   * Sets the option to print unchanged lines in the output file.  <BR>If set to 'false',
   * unchanged lines are not included (Only 'annotated' lines (lines beginning with +,
   * -, or *) are shown when 'false' is used).  <BR>If set to 'true'. then all lines are printed.
   * Default value is 'true' (all lines are shown).
   * @see #setNumContextLines
   * @see #getNumContextLines
   */
  public void setShowUnchangedLines(boolean bShowUnchangedLines)
  {
    m_bShowUnchangedLines = bShowUnchangedLines;
  }

  /** 
   * Gets the option to print unchanged lines in the output file.
   * @see #setShowUnchangedLines
   */
  public boolean getShowUnchangedLines()
  {
    return m_bShowUnchangedLines;
  }
  private boolean m_bShowUnchangedLines = true;


  /** 
   * Sets the number of unchanged lines shown before and after each change block in the
   * output file.  <BR>This value is ignored if {@link #setShowUnchangedLines} is 'false'-- unchanged
   * lines are not included in this case.<BR>
   * A negative value specifies that all unchanged lines should be written.  <BR>This is the default 
   * format for the diff writer.
   * Default value is '-1' (all unchanged lines are shown).
   * @see #setShowUnchangedLines
   * @see #getShowUnchangedLines
   * @see #getNumContextLines
   */
  public void setNumContextLines(int nContextLines)
  {
    m_nContextLines = nContextLines;
  }

  /** 
   * Gets the number of unchanged lines shown before and after each change block in the
   * output file.
   * @see #setNumContextLines
   */
  public int getNumContextLines()
  {
    return m_nContextLines;
  }
  private int m_nContextLines = -1;

  protected int m_sourceLength = 0;
  protected int m_targetLength = 0;

  /** 
   * Sets the option to show the newlines or not at the end of each line
   * Default value is 'true'.
   * @see #setCRHTML
   * @see #setLFHTML
   */
  public void setShowEOLs(boolean bShowEOLs)
  {
    m_bShowEOLs = bShowEOLs;
  }

  /** 
   * Gets the option to show newlines at the end of each line
   * Default value is 'true'.
   * @see #setShowEOLs
   * @see #setCRHTML
   * @see #setLFHTML
   */
  public boolean getShowEOLs()
  {
    return m_bShowEOLs;
  }
  private boolean m_bShowEOLs = true;

  /** 
   * Sets the string used to substitute for CR in a line in the output file.
   * Default value is '[CR]'.
   */
  public void setCRHTML(String strCRHTML)
  {
    m_strCRHTML = strCRHTML;
  }

  /** 
   * Gets the string used to substitute for CR in a line in the output file.
   * @see #setCRHTML
   */
  public String getCRHTML()
  {
    return m_strCRHTML;
  }
  private String m_strCRHTML = HTML_CR;

  /** 
   * Sets the string used to substitute for LF in a line in the output file.
   * Default value is '[LF]'.
   */
  public void setLFHTML(String strLFHTML)
  {
    m_strLFHTML = strLFHTML;
  }

  /** 
   * Gets the string used to substitute for LF in a line in the output file.
   * @see #setLFHTML
   */
  public String getLFHTML()
  {
    return m_strLFHTML;
  }
  private String m_strLFHTML = HTML_LF;


  /** 
   * Sets a string to indicate added lines in the output file.  <BR>This string
   * can be any length.  <BR>Text provided is not altered before being written.
   * If the provided value is null, HTML_SP is substituted to maintain alignment.
   * Default value is '+'.
   */
  public void setAddedSymbolHTML(String strAddedSymbolHTML)
  {
    m_strAddedSymbolHTML = strAddedSymbolHTML;
  }

  /** 
   * Gets a string to indicate added lines in the output file.
   * @see #setAddedSymbolHTML
   */
  public String getAddedSymbolHTML()
  {
    // The fallback is HTML_SP, which is a plain space once any writer has been constructed.
    return m_strAddedSymbolHTML != null ? m_strAddedSymbolHTML : HTML_SP;
  }
  private String m_strAddedSymbolHTML = ADDED_SYMBOL;


  /** 
   * Sets a string to indicate deleted lines in the output file.  <BR>This string
   * can be any length.  <BR>Text provided is not altered before being written.
   * If the provided value is null, HTML_SP is substituted to maintain alignment.
   * Default value is '-'.
   */
  public void setDeletedSymbolHTML(String strDeletedSymbolHTML)
  {
    m_strDeletedSymbolHTML = strDeletedSymbolHTML;
  }

  /** 
   * Gets a string to indicate deleted lines in the output file.
   * @see #setDeletedSymbolHTML
   */
  public String getDeletedSymbolHTML()
  {
    return m_strDeletedSymbolHTML != null ? m_strDeletedSymbolHTML : HTML_SP;
  }
  private String m_strDeletedSymbolHTML = DELETED_SYMBOL;


  /** 
   * Sets a string to indicate replaced lines in the output file.  <BR>This string
   * can be any length.  <BR>Text provided is not altered before being written.
   * If the provided value is null, HTML_SP is substituted to maintain alignment.
   * Default value is '*'.
   */
  public void setReplacedSymbolHTML(String strReplacedSymbolHTML)
  {
    m_strReplacedSymbolHTML = strReplacedSymbolHTML;
  }

  /** 
   * Gets a string to indicate replaced lines in the output file.
   * @see #setReplacedSymbolHTML
   */
  public String getReplacedSymbolHTML()
  {
    return m_strReplacedSymbolHTML != null ? m_strReplacedSymbolHTML : HTML_SP;
  }
  private String m_strReplacedSymbolHTML = REPLACED_SYMBOL;


  /** 
   * Sets a string to indicate unchanged lines in the output file.  <BR>This string
   * can be any length.  <BR>Text provided is not altered before being written.
   * If the provided value is null, HTML_SP is substituted to maintain alignment.
   * Default value is ' '.
   */
  public void setUnchangedSymbolHTML(String strUnchangedSymbolHTML)
  {
    m_strUnchangedSymbolHTML = strUnchangedSymbolHTML;
  }

  /** 
   * Gets a string to indicate unchanged lines in the output file.
   * @see #setUnchangedSymbolHTML
   */
  public String getUnchangedSymbolHTML()
  {
    return m_strUnchangedSymbolHTML != null ? m_strUnchangedSymbolHTML : HTML_SP;
  }
  private String m_strUnchangedSymbolHTML = UNCHANGED_SYMBOL;


  /** 
   * Sets a string to mark inserted text in an inline diff that shows only the source text.  <BR>This string
   * should be a small value, since it is inserted at every point of an inline replaced line
   * where text was inserted in the target.  <BR>Text provided is not altered before being written.
   * If the provided value is null, an empty string is used.  
   * Default value is an empty string.
   */
  public void setInlineInsertMarkHTML(String strInlineInsertMarkHTML)
  {
    m_strInlineInsertMarkHTML = strInlineInsertMarkHTML;
  }

  /** 
   * Gets the string used to mark inserted text in an inline diff.
   * @see #setInlineInsertMarkHTML
   */
  public String getInlineInsertMarkHTML()
  {
    return m_strInlineInsertMarkHTML != null ? m_strInlineInsertMarkHTML : EMPTY;
  }
  private String m_strInlineInsertMarkHTML = EMPTY;


  /** 
   * Sets a string to mark deleted text in an inline diff that shows only the target text.  <BR>This string
   * should be a small value, since it is inserted at every point of an inline replaced line
   * where text was deleted from the source.  <BR>Text provided is not altered before being written.
   * If the provided value is null, an empty string is used.  
   * Default value is an empty string.
   */
  public void setInlineDeleteMarkHTML(String strInlineDeleteMarkHTML)
  {
    m_strInlineDeleteMarkHTML = strInlineDeleteMarkHTML;
  }

  /** 
   * Gets the string used to mark deleted text in an inline diff.
   * @see #setInlineDeleteMarkHTML
   */
  public String getInlineDeleteMarkHTML()
  {
    return m_strInlineDeleteMarkHTML != null ? m_strInlineDeleteMarkHTML : EMPTY;
  }
  private String m_strInlineDeleteMarkHTML = EMPTY;


  private Writer m_out = null;
  protected ParsedCharSequence m_source = null;
  protected ParsedCharSequence m_target = null;

  protected static final String CLASSNAME_DIFFTABLE = "difftabl";
  protected static final String CLASSNAME_ADDED = "add";
  protected static final String CLASSNAME_DELETED = "del";
  protected static final String CLASSNAME_REPLACED = "rep";
  protected static final String CLASSNAME_ADDEDSYMBOL = "sadd";
  protected static final String CLASSNAME_DELETEDSYMBOL = "sdel";
  protected static final String CLASSNAME_REPLACEDSYMBOL = "srep";
  protected static final String CLASSNAME_INLINE_ADD = "ila";
  protected static final String CLASSNAME_INLINE_DEL = "ild";
  protected static final String CLASSNAME_FILENAME = "filename";
  protected static final String CLASSNAME_EOL = "eol";

  private static final int MAX_NUMBER_COLS = 5;
  protected int m_anchornum = 0;

  private Encoding m_encoding = Encoding.UTF_8;

  static public void simpleDiff(File sourceFile, File targetFile, File outputFile)
    throws java.io.FileNotFoundException, java.io.IOException, DiffException
  {
    diff(sourceFile, targetFile, outputFile);
  }
  
  
  /** Utility method to perform a basic diff, 
    * with a typical default setup of a BasicCompare and HTMLDiffWriter.
    * Sets a compare algorithm using a 'fuzz factor' of 25
    */
  static void diff(File sourceFile, File targetFile, File outputFile)
   throws java.io.FileNotFoundException, java.io.IOException, DiffException
  {
    // 25 is the default fuzz factor passed on to BasicCompare.
    int fuzzFactor = 25;
    diff(sourceFile, targetFile, fuzzFactor, outputFile);
  }
  
  /** Utility method to perform a basic diff, 
    * with a typical default setup of a BasicCompare and HTMLDiffWriter.
    * Uses the given 'fuzz factor'.
    */
  static void diff(File sourceFile, File targetFile, int fuzzFactor, File outputFile)
   throws java.io.FileNotFoundException, java.io.IOException, DiffException
  {
    DiffCompare compare = new BasicCompare(fuzzFactor, null);
    diff(sourceFile, targetFile, compare, outputFile);
  }
  
  /** Utility method to perform a diff, 
    * with a default setup of HTMLDiffWriter.  
    */
  static void diff(File sourceFile, File targetFile, DiffCompare compare, File outputFile)
    throws java.io.FileNotFoundException, java.io.IOException, DiffException
  {
    ParsedCharSequence source = new ParsedCharSequence(sourceFile);
    ParsedCharSequence target = new ParsedCharSequence(targetFile);
    CylaVanDiff differ = new CylaVanDiff();
    EditCollection edits = differ.diff(source, target, compare);
    // The File constructor makes this writer own the output stream, so write() finishing the page
    // also closes the file.
    HTMLDiffWriter writer = new HTMLDiffWriter(source, target, outputFile);
    // The sizes are given in lines. unchangedLines() uses the lengths stored at construction to
    // detect the end of the file.
    writer.write(edits, source.getSize(), target.getSize());
  }
  

  private boolean m_bAutoCloseOutput = false;
  

  public HTMLDiffWriter(ParsedCharSequence source, ParsedCharSequence target, File outputFile)
    throws java.io.IOException
  {
    OutputStreamWriter streamWriter = null;
    try {
      // If UTF-8 is not supported the platform default encoding is used instead. m_encoding is
      // then read back from the writer, so the META charset names the bytes actually written.
      streamWriter = new OutputStreamWriter(new FileOutputStream(outputFile), Encoding.UTF_8.getPlatformName());
    }
    catch (java.io.UnsupportedEncodingException e) {
      streamWriter = new OutputStreamWriter(new FileOutputStream(outputFile));
    }
    m_encoding = Encoding.forName(streamWriter.getEncoding());
    // commonInit clears m_bAutoCloseOutput, so setting it to true has to come after that call.
    // This writer owns the stream it opened, and finish() closes it.
    commonInit(source, target, new BufferedWriter(streamWriter));
    m_bAutoCloseOutput = true;
  }

  
  public HTMLDiffWriter(ParsedCharSequence source, ParsedCharSequence target, Writer writer)
  {
    commonInit(source, target, writer);
    // The encoding is only known for an OutputStreamWriter. For any other Writer the page declares
    // UTF-8 whatever the writer does. The caller keeps ownership, and finish() flushes but never
    // closes it.
    if ( writer instanceof OutputStreamWriter) {
      m_encoding = Encoding.forName(((OutputStreamWriter)writer).getEncoding());
    }
  }

  private void commonInit(ParsedCharSequence source, ParsedCharSequence target, Writer writer)
  {
    m_source = source;
    m_target = target;
    // These lengths must be the same line counts the edit list refers to, or end-of-file detection
    // in unchangedLines() fails.
    m_sourceLength = source.getSize();
    m_targetLength = target.getSize();
    m_out = writer;
    m_bAutoCloseOutput = false;
    // HTML_SP is static, so building any writer switches the spacing string from "&nbsp;" to a
    // plain space for every instance, the symbol fallbacks and IntralineDiff. Inside the PRE block
    // a plain space already keeps columns aligned.
    HTML_SP = " ";
  }
  
  protected void finalize() throws Throwable
  {
    // This only closes an owned stream that finish() never closed. That page has no footer.
    if (m_bAutoCloseOutput) {
      if (m_out != null)
        m_out.close();
      m_bAutoCloseOutput = false;
    }
  }

  public void start() throws java.io.IOException
  {
    // startAnchor() pre-increments, so resetting to 0 makes the first change block anchor 1. That
    // matches getFirstAnchorName().
    m_anchornum = 0;
    writeHeader();
  }

  public void finish() throws java.io.IOException
  {
    writeFooter();
    m_out.flush();
    // The flag is cleared after closing so finalize() cannot close the stream a second time.
    if (m_bAutoCloseOutput) {
      m_out.close();
      m_bAutoCloseOutput = false;
    }
  }

  public void unchangedLines(int sourceStart, int targetStart, int count) throws java.io.IOException
  {
    // do nothing
    if (count == 0)
      return;
    
    if (getShowUnchangedLines() == false)
      return;

    // Line numbers are 1-based, so a run that starts at line 1 on both sides begins the file.
    final boolean bIsBeginningOfFile = (sourceStart == 1 && targetStart == 1);
    // The run ends the file when its last line, start + count - 1, is the last line of both sides.
    // For example, with start 8, count 3 and length 10, the last line is 10.
    final boolean bIsEndOfFile = (
                                  sourceStart + count -1 == m_sourceLength
                                  &&
                                  targetStart + count -1 == m_targetLength
                                 );
    final boolean bIsBeginningOrEndOfFile = bIsBeginningOfFile || bIsEndOfFile;

    int nContextLines = getNumContextLines();
    // Example with 3 context lines. A middle run of 10 lines shows lines 0-2, a rule, then lines
    // 7-9. A run of 6 or fewer is shown whole, since 2*3 is not less than 6. At the start or end
    // of the file only one side is trimmed, and no rule is drawn.
    if (
        nContextLines >= 0                                                              // context lines only applies if it is non-negative
        &&                                                                              
        (
         (bIsBeginningOrEndOfFile && nContextLines < count)                             // normal gap, at beginning or end file
         ||                                                                             // mutually exclusive cases
         (!bIsBeginningOrEndOfFile && 2 * nContextLines < count)                        // normal gap, in middle of file
        )
       )
    {
      // context lines after the previous change block
      if (!bIsBeginningOfFile) {
        for (int sline = 0; sline < nContextLines; sline++) {
          doUnchangedLine(sourceStart + sline, targetStart + sline);
        }
      }

      // add HRULE for the skipped lines
      if (!bIsBeginningOrEndOfFile) 
        addHRULE();

      // context lines before the next change block
      if (!bIsEndOfFile) {
        // This keeps the last nContextLines lines of the run. With count 10 and 3 context lines it
        // writes offsets 7, 8 and 9.
        int nEndLines = count - nContextLines;
        for (int sline = nEndLines; sline < count; sline++) {
          doUnchangedLine(sourceStart + sline, targetStart + sline);
        }
      }
    }
    else {
      for (int sline = 0; sline < count; sline++) {
        doUnchangedLine(sourceStart + sline, targetStart + sline);
      }
    }
  }
  
  private void doUnchangedLine(int sline, int tline)
    throws java.io.IOException
  {
    // The nav field is written with blanks so unchanged lines line up with changed ones.
    writeNav(false);
    String strUnchangedSymbol = getFormattedUnchangedSymbol();
    write(strUnchangedSymbol);
    writeLineNumbers(sline, tline);
    write(HTML_SP);
    write(VERT_BAR);
    // Unchanged lines are taken from the source only. Both sides are identical here, and only the
    // line numbers differ.
    CharSequence slineText = m_source.getLine(sline-1);
    outputLine(slineText, null);
  }
  
  public void insertLines(int sourceStart, int targetStart, int count)
    throws java.io.IOException
  {
    startAnchor();
    boolean bWriteNav = true;
    for (int tline=0; tline < count; tline++) {
      writeNav(bWriteNav);
      String strAddedSymbol = getFormattedAddedSymbol();
      write(strAddedSymbol);
      writeLineNumbers(0, targetStart+tline);
      write(HTML_SP);
      write(VERT_BAR);
      CharSequence targetLine = m_target.getLine(targetStart+tline-1);
      outputLine(targetLine, CLASSNAME_ADDED);
      // Only the first line of a block carries links unless NavigateOnEveryChangedLine is set.
      // Later lines get blank placeholders of the same layout.
      bWriteNav = getNavigateOnEveryChangedLine();
    }
    endAnchor();
  }

  public void deleteLines(int sourceStart, int targetStart, int count)
    throws java.io.IOException
  {
    startAnchor();
    boolean bWriteNav = true;
    for (int sline=0; sline < count; sline++) {
      writeNav(bWriteNav);
      String strDeletedSymbol = getFormattedDeletedSymbol();
      write(strDeletedSymbol);
      writeLineNumbers(sourceStart+sline, 0);
      write(HTML_SP);
      write(VERT_BAR);
      CharSequence sourceLine = m_source.getLine(sourceStart+sline-1);
      outputLine(sourceLine, CLASSNAME_DELETED);
      bWriteNav = getNavigateOnEveryChangedLine();
    }
    endAnchor();
  }

  public void replaceLines(int sourceStart, int sourceLen, int targetStart, int targetLen)
    throws java.io.IOException
  {
    // gen inline diffs
    if (getShowInlineDiffs() && (sourceLen == targetLen)) {
      // for each line pair
      startAnchor();
      boolean bWriteNav = true;
      for (int i = 0; i < sourceLen; i++) {
        int slineNum = sourceStart + i;
        int tlineNum = targetStart + i;
        CharSequence sline = m_source.getLine(slineNum-1);
        CharSequence tline = m_target.getLine(tlineNum-1);
        String strCombined;
        try {
          IntralineDiff diff = new IntralineDiff(this, sline, tline);
          strCombined = diff.getCombinedMarkupText();
        } catch (DiffException e) {
          // Without an intraline diff the whole source line shows as deleted and the target as added.
          strCombined = makeStartSpan(CLASSNAME_INLINE_DEL) + makeSourceLine(sline) + makeEndSpan()
            + makeStartSpan(CLASSNAME_INLINE_ADD) + makeSourceLine(tline) + makeEndSpan();
        }
          writeNav(bWriteNav);
          String strReplacedSymbol = getFormattedReplacedSymbol();
          write(strReplacedSymbol);
          writeLineNumbers(slineNum, tlineNum);
          write(HTML_SP);
          
          write(VERT_BAR);
          startSpan(CLASSNAME_REPLACED);
          // The combined markup already holds escaped text and its own spans. writeln adds only
          // the CRLF.
          writeln(strCombined);
          endSpan();
          bWriteNav = getNavigateOnEveryChangedLine();
      }
      endAnchor();
    }
    // show the whole block as inserted and deleted lines
    else {
      // The fallback writes the inserted target lines before the deleted source lines. Each call
      // opens its own anchor, so one replaced block uses two anchor numbers.
      insertLines(sourceStart, targetStart, targetLen);
      deleteLines(sourceStart, targetStart, sourceLen);
    }
  }


  /**
   * Writes inline diff output.
   * Diffs a source line against a target line character by character and
   * builds the HTML markup for the differences.
   */
  static final class IntralineDiff extends EditListWriter
  {
    private final HTMLDiffWriter m_writer;
    Sequence m_sourceChars = null;
    Sequence m_targetChars = null;
    EditCollection m_edits = null;
    StringBuffer m_output = null;
    int m_outputColumn = 0;

    IntralineDiff(HTMLDiffWriter writer, CharSequence sline, CharSequence tline)
      throws DiffException
    {
      // The line is split into an IntralineSequence so the same diff engine compares characters
      // instead of lines.
      m_sourceChars = new IntralineSequence(sline);
      m_targetChars = new IntralineSequence(tline);

      CylaVanDiff diff = new CylaVanDiff();
      m_edits = diff.diff(m_sourceChars, m_targetChars, IntralineSequence.getDiffCompare());
      m_writer = writer;
    }

    private static final int COMBINED = 0;
    private static final int SOURCE   = 1;
    private static final int TARGET   = 2;
    private int m_mode = COMBINED;

    String getCombinedMarkupText()
      throws java.io.IOException
    {
      return diff(COMBINED);
    }
    
    String getSourceMarkupText()
      throws java.io.IOException
    {
      return diff(SOURCE);
    }
    
    String getTargetMarkupText()
      throws java.io.IOException
    {
      return diff(TARGET);
    }
    
    private String diff(int mode)
      throws java.io.IOException
    {
      // The edit list is computed once in the constructor, and each mode replays it into a fresh
      // buffer. The state is reset afterwards so another mode can be requested from the same
      // object.
      m_output = new StringBuffer();
      m_outputColumn = 0;
      m_mode = mode;
      
      write(m_edits, m_sourceChars.getSize(), m_targetChars.getSize());
      
      String result = m_output.toString();
      m_output = null;
      m_outputColumn = 0;
      m_mode = COMBINED;
      return result;
    }

    public void start() throws java.io.IOException
    {
    }

    /**
     * Copy text to the buffer, escaping any characters that need escaping and surround it by the style.
     * @param startPos position within line to start copying to
     * @param chars sequence holding the text
     * @param startLine first (1-based) element of the sequence to copy
     * @param lines number of elements to copy
     * @param output buffer to write to
     * @param cssClass null for none.
     * @return new output position
     */
    private int copyToBuffer(int startPos, Sequence chars, int startLine, int lines, StringBuffer output, String cssClass)
    {
      int pos = startPos;

      if (cssClass != null) {
        output.append("<SPAN CLASS=\"" + cssClass + "\">");
      }
      // For each line
      for (int i = 0; i < lines; i++) {
        // Edit positions are 1-based while the sequence is indexed from 0, hence the -1. Elements
        // are read as Strings.
        String line = (String) chars.get((startLine + i)-1);
        
        // for each char in line
        for (int lvl = 0; lvl < line.length(); lvl++) {
          char c = line.charAt(lvl);
          
          if (m_writer.m_tabs > 0 && c == '\t') {
            // Tabs fill up to the next multiple of m_tabs. At column 6 with 4 spaces per tab, the
            // remainder is 2, so 2 spaces are written and the text reaches column 8. At column 8 a
            // tab writes 4 spaces.
            int remainder = pos % m_writer.m_tabs;
            int fill = m_writer.m_tabs - remainder;
            for (int s = 0; s < fill; s++) {
              output.append(HTML_SP);
              pos++;
            }
          }
          else if (c == ' ') {
            output.append(HTML_SP);
            pos++;
          }
          else {
            String s = m_writer.makeHTMLChar(c);
            output.append(s);
            pos++;
          }
        }
      }
      if (cssClass != null) {
        output.append("</SPAN>");
      }
      return pos;
    }

    private String sequenceToString(Sequence chars, int startLine, int lines)
    {
      StringBuffer output = new StringBuffer();
      // For each line
      for (int i = 0; i < lines; i++) {
        String line = (String) chars.get((startLine + i)-1);
        // For each char in line
        for (int lvl = 0; lvl < line.length(); lvl++) {
          char c = line.charAt(lvl);
          output.append(c);
        }
      }
      return output.toString();
    }

    /**
     * Copy text to the buffer, escaping any characters that need escaping and surround it by the style.
     * @param startPos position within line to start copying to
     * @param strText text to write
     * @param output buffer to write to
     * @param cssClass null for none.
     * @return new output position
     */
    private int copyToBuffer(int startPos, String strText, StringBuffer output, String cssClass)
    {
      int pos = startPos;

      if (cssClass != null) {
        output.append("<SPAN CLASS=\"" + cssClass + "\">");
      }
      for (int lvl = 0; lvl < strText.length(); lvl++) {
        char c = strText.charAt(lvl);
        
        if (m_writer.m_tabs > 0 && c == '\t') {
          int remainder = pos % m_writer.m_tabs;
          int fill = m_writer.m_tabs - remainder;
          for (int s = 0; s < fill; s++) {
            output.append(HTML_SP);
            pos++;
          }
        }
        else if (c == ' ') {
          output.append(HTML_SP);
          pos++;
        }
        else {
          String s = m_writer.makeHTMLChar(c);
          output.append(s);
          pos++;
        }
      }
      if (cssClass != null) {
        output.append("</SPAN>");
      }
      return pos;
    }

    public void unchangedLines(int sourceStart, int targetStart, int len)
      throws java.io.IOException
    {
      m_outputColumn = copyToBuffer(m_outputColumn, m_sourceChars, sourceStart, len, m_output, null);
    }

    public void insertLines(int sourceStart, int targetStart, int len)
      throws java.io.IOException
    {
      // In SOURCE mode only the insert mark is written and the column does not move, since no
      // target text is shown.
      if (m_mode == SOURCE) {
        m_output.append(m_writer.getInlineInsertMarkHTML());
      }
      else {
        m_outputColumn = copyToBuffer(m_outputColumn, m_targetChars, targetStart, len, m_output, CLASSNAME_INLINE_ADD);
      }
    }

    public void deleteLines(int sourceStart, int targetStart, int len)
      throws java.io.IOException
    {
      // In TARGET mode only the delete mark is written and the column does not move, since no
      // source text is shown.
      if (m_mode == TARGET) {
        m_output.append(m_writer.getInlineDeleteMarkHTML());
      }
      else {
        m_outputColumn = copyToBuffer(m_outputColumn, m_sourceChars, sourceStart, len, m_output, CLASSNAME_INLINE_DEL);
      }
    }

    /*
     * Scan matching characters from the beginning and end, so that only the differing middle part is marked.
     */
    public void replaceLines(int sourceStart, int sourceLen, int targetStart, int targetLen)
      throws java.io.IOException
    {
      // The raw characters are joined unescaped so the prefix and suffix comparison works on real
      // text. Escaping and tab expansion happen later, in copyToBuffer.
      String srcStr = sequenceToString(m_sourceChars, sourceStart, sourceLen);
      String tgtStr = sequenceToString(m_targetChars, targetStart, targetLen);

      int slen = srcStr.length();
      int tlen = tgtStr.length();

      String prefix = "";
      String suffix = "";
      
      // find common prefix
      int nPrefixChars = 0;
      while (nPrefixChars < slen && nPrefixChars < tlen && srcStr.charAt(nPrefixChars) == tgtStr.charAt(nPrefixChars)) {
        nPrefixChars++;
      }
      
      if (nPrefixChars > 0) {
        prefix = srcStr.substring(0, nPrefixChars);
        srcStr = srcStr.substring(nPrefixChars, slen);
        tgtStr = tgtStr.substring(nPrefixChars, tlen);
        slen -= prefix.length();
        tlen -= prefix.length();
      }

      // find common suffix
      int nSuffixChars = 0;
      // This runs on the strings left after the prefix is removed, so the suffix can never overlap
      // the prefix. Example: "foobar" vs "fooBAr" gives prefix "foo" and suffix "r", leaving "ba"
      // marked deleted and "BA" marked inserted.
      while ( ((slen - nSuffixChars - 1) >= 0) && ((tlen - nSuffixChars - 1) >= 0) && srcStr.charAt(slen - nSuffixChars - 1) == tgtStr.charAt(tlen - nSuffixChars - 1)) {
        nSuffixChars++;
      }
      if (nSuffixChars > 0) {
        suffix = srcStr.substring(slen-nSuffixChars, slen);
        srcStr = srcStr.substring(0, slen-nSuffixChars);
        tgtStr = tgtStr.substring(0, tlen-nSuffixChars);
      }
      
      m_outputColumn = copyToBuffer(m_outputColumn, prefix, m_output, null);
      
      if (m_mode != TARGET) {
      	// The deleted text is shown, so its columns are counted for later tab stops. In COMBINED
      	// mode the column follows the prefix, the deleted text and the target text.
      	m_outputColumn = copyToBuffer(m_outputColumn, srcStr, m_output, CLASSNAME_INLINE_DEL);
      }
      if (m_mode != SOURCE) {
        m_outputColumn = copyToBuffer(m_outputColumn, tgtStr, m_output, CLASSNAME_INLINE_ADD);
      }

      m_outputColumn = copyToBuffer(m_outputColumn, suffix, m_output, null);
    }

    public void finish() throws java.io.IOException
    {
      // nothing
    }
  }



  //
  // Line output routines
  //

  private void outputLine(CharSequence slineText, String strClass)
    throws java.io.IOException
  {
    if (strClass != null)
      startSpan(strClass);

    outputSourceText(slineText);

    if (strClass != null)
      endSpan();

    write(HTML_EOL);
  }

  private void outputSourceText(CharSequence text)
    throws java.io.IOException
  {
    String strText = makeSourceLine(text);

    write(strText);
  }

  protected String makeSourceLine(CharSequence text)
  {
    // Trailing EOL characters are cut off here, so EOL markers from makeHTMLChar only show for CR
    // or LF inside the line.
    return makeSourceText(0, text, lengthNoEOL(text));
  }

  protected String makeSourceText(int cursorPos, CharSequence text, int length)
  {
    StringBuffer output = new StringBuffer();
    int pos = cursorPos;
    boolean lastCharWasChar = false;
    // for each char in line
    for (int lvl = 0; lvl < length; lvl++) {
      char c = text.charAt(lvl);
      // Tab stops count from cursorPos, so a caller that starts mid-line must pass the current
      // column. A value of 0 or less for m_tabs leaves the tab to makeHTMLChar, which writes it
      // unchanged.
      if (m_tabs > 0 && c == '\t') {
        int remainder = pos % m_tabs;
        int fill = m_tabs - remainder;
        for (int s = 0; s < fill; s++) {
          output.append(HTML_SP);
          pos++;
        }
        lastCharWasChar = false;
      }
      else if (c == ' ') {
        // A single space between non-blank characters is written as a plain space. Leading spaces,
        // runs of blanks and a final trailing space are written as HTML_SP. For example, "a b"
        // keeps ' ', while both blanks of "a  b" become HTML_SP.
        if (lastCharWasChar && lvl+1 < length) {
          char nextChar = text.charAt(lvl+1);
          if (nextChar == ' ' || nextChar == '\t') {
            // if the next char, too, is whitespace, output HTML_SP
            output.append(HTML_SP);
          }
          else {
            output.append(' ');
          }
        }
        else {
          output.append(HTML_SP);
        }
        lastCharWasChar = false;
        pos++;
      }
      else {
        String s = makeHTMLChar(c);
        output.append(s);
        lastCharWasChar = true;
        pos++;
      }
    }

    return output.toString();
  }


  protected int lengthNoEOL(CharSequence text)
  {
    // Any mix of trailing CR and LF is dropped. "abc\r\n" gives 3, "x\n\r\n" gives 1, and an empty
    // line or one of only EOL characters gives 0. CR or LF inside the line is kept.
    int lvl = text.getLength() - 1;
    while (lvl >= 0) {
      char c = text.charAt(lvl);
      switch (c) {
        case '\r':
        case '\n':
          lvl--;
          break;
        default:
          return lvl+1;
      }
    }
    return 0;
  }


  //
  // Notification routines, formatting diff, and navigation
  //   

  private void writeLineNumbers(int sline, int tline)
    throws java.io.IOException
  {
    if (getShowLineNumbers() == false)
      return;
      
    outputLineNumber(sline);
    write(HTML_SP);
    outputLineNumber(tline);
  }

  private void outputLineNumber(int number)
    throws java.io.IOException
  {
    // 0 marks a side with no line, as in inserts (source) and deletes (target). Blank padding of
    // the same width keeps the text column aligned.
    if (number > 0) {
      String sline = makeLineNumber(number);
      write(sline);
    }
    else {
      String strNoNumber = makeNoLineNumber();
      write(strNoNumber);
    }
  }

  protected String makeLineNumber(int number)
  {
    String strLineNumber;
    if (number > 0) {
      strLineNumber = String.valueOf(number);
    }
    else {
      strLineNumber = "*";
    }
    // Numbers are right-aligned in MAX_NUMBER_COLS columns. For 42 that is 3 spaces and "42". At 6
    // or more digits ncols goes negative, no padding is added, and the column widens.
    int ncols = MAX_NUMBER_COLS - strLineNumber.length();
    StringBuffer spaces = new StringBuffer();
    for (int lvl = 0; lvl < ncols; lvl++) {
      spaces.append(HTML_SP);
    }
    spaces.append(strLineNumber);
    return spaces.toString();
  }

  protected String makeNoLineNumber()
  {
    String text = "";
    // Five spaces match the width of a padded line number.
    for (int lvl=0; lvl<MAX_NUMBER_COLS; lvl++) {
      text += HTML_SP;
    }
    return text;
  }

  private void writeNav(boolean bWriteNav)
    throws java.io.IOException
  {
    String strNavigation = makeNav(bWriteNav, false);
    write(strNavigation);
  }

  protected String makeNav(boolean bWriteNav)
  {
    // Table rows get no startAnchor(), so their navigation cell carries the block's anchor.
    return makeNav(bWriteNav, true);
  }

  private String makeNav(boolean bWriteNav, boolean bAnchor)
  {
    StringBuffer strNavigation = new StringBuffer();
    strNavigation.append(HTML_SP);
    if (bWriteNav) {
      // m_anchornum is the number of the block just opened by startAnchor(). "Prev" points to n-1
      // and "next" to n+1. For the first block, n-1 is anchor 0 from the header. For the last
      // block, n+1 is the extra anchor the footer writes.
      int nChange = m_anchornum;
      if (bAnchor)
        strNavigation.append("<A NAME=\"" + getAnchorName(nChange) + "\">");
      strNavigation.append(makeLink(getGotoPrevDiffHTML(), nChange -1, Res.getString("PREV_DIFF")));
    }
    else {
      // Lines without links get the blank text in place of each link. The default of two spaces
      // matches the width of the default "<<" and ">>" as displayed.
      strNavigation.append(getGotoBlankHTML());
    }
    strNavigation.append(HTML_SP);

    if (bWriteNav) {
      strNavigation.append(makeLink(getGotoNextDiffHTML(), m_anchornum + 1, Res.getString("NEXT_DIFF")));
    }
    else {
      strNavigation.append(getGotoBlankHTML());
    }
    strNavigation.append(HTML_SP);

    return strNavigation.toString();
  }

  protected String getFormattedEOL(String eolString)
  {
    return getFormattedSymbol(eolString, CLASSNAME_EOL);
  }

  protected String getFormattedUnchangedSymbol()
  {
    return getFormattedSymbol(getUnchangedSymbolHTML(), null);
  }

  protected String getFormattedAddedSymbol()
  {
    return getFormattedSymbol(getAddedSymbolHTML(), CLASSNAME_ADDEDSYMBOL);
  }

  protected String getFormattedDeletedSymbol()
  {
    return getFormattedSymbol(getDeletedSymbolHTML(), CLASSNAME_DELETEDSYMBOL);
  }

  protected String getFormattedReplacedSymbol()
  {
    return getFormattedSymbol(getReplacedSymbolHTML(), CLASSNAME_REPLACEDSYMBOL);
  }

  protected String getFormattedSymbol(String pattern, String styleName)
  {
    // Without a style name the symbol is written bare. Unchanged lines use this so they take no
    // extra colour.
    if (styleName != null)
      return "<SPAN class=\"" + styleName + "\">" + pattern + "</SPAN>";
    else
      return pattern;
  }

  protected String makeLink(String pattern, int nAnchor, String strTitle)
  {
    StringBuffer link = new StringBuffer();
    
    // The anchor target and the title are written as given, without escaping.
    link.append("<A href=");
    link.append("\"#");
    link.append(getAnchorName(nAnchor));
    link.append("\"");
    if (strTitle != null) {
      link.append(" title=");
      link.append("\"");
      link.append(strTitle);
      link.append("\"");
    }
    link.append(">");
    link.append(pattern);
    link.append("</A>");
    return link.toString();
  }

  protected String makeUrl(String strUrl, String strText, String strTitle)
  {
    // A null URL returns the text alone, without a link.
    if (strUrl != null) {
      StringBuffer link = new StringBuffer();

      link.append("<A href=");
      link.append("\"");
      link.append(strUrl);
      link.append("\"");
      if (strTitle != null) {
        link.append(" title=");
        link.append("\"");
        link.append(strTitle);
        link.append("\"");
      }
      link.append(">");
      link.append(strText);
      link.append("</A>");
      return link.toString();
    }
    else {
      return strText;
    }
  }

  protected void writeHeader()
    throws java.io.IOException
  {
    // The header is written once, from start(), before any diff line.
    writeln("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.0//EN\"><HTML>");
    writeln("<HEAD>");
    // The charset written here is the one detected for m_out, so the page and its bytes agree.
    writeln("<META http-equiv=\"content-type\" content=\"text/html; charset=" + m_encoding.getRegisteredName() + "\">");

    String strBaseURL = getPageBaseURL();
    if (strBaseURL != null)
      writeln("<BASE HREF=\"" + strBaseURL + "\">");
    writeHeaderStyles();
    writeHeaderTitle();
    writeln("</HEAD>");

    writeln("<BODY>");
    // Anchor for top
    startAnchor(getTopAnchorName());
    endAnchor();
    // Anchor for first (index 0)
    startAnchor(0);
    endAnchor();

    String strHeaderText = getApplicationHeaderHTML();
    if (strHeaderText != null) {
      write(strHeaderText);
    }

    writeClassHeader();
    
  }

  protected void writeHeaderStyles()
   throws java.io.IOException
  {
    if (getEmbedDefaultStyles()) {
      writeEmbeddedStyleSheet();
    }
    else {
      writeln("<LINK REL=StyleSheet HREF=\"" + getStyleSheetURL() + "\" TYPE=\"text/css\">");
    }
  }
  
  protected void writeEmbeddedStyleSheet()
   throws java.io.IOException
  {
    writeln("<STYLE TYPE=\"text/css\"><!--");
    writeln("." + CLASSNAME_DIFFTABLE + " { BACKGROUND-COLOR: white; FONT-FAMILY: Verdana, Helvetica; FONT-SIZE: 10pt; FONT-WEIGHT: normal; COLOR: black; TEXT-ALIGN: left; VERTICAL-ALIGN: top }");
    writeln("." + CLASSNAME_ADDED + " { COLOR: green }");
    writeln("." + CLASSNAME_DELETED + " { COLOR: red; TEXT-DECORATION: line-through }");
    writeln("." + CLASSNAME_REPLACED + " { COLOR: blue; }");
    writeln("." + CLASSNAME_ADDEDSYMBOL + " { COLOR: green; FONT-FAMILY: 'Courier New', Courier, Fixed }");
    writeln("." + CLASSNAME_DELETEDSYMBOL + " { COLOR: red; FONT-FAMILY: 'Courier New', Courier, Fixed }");
    writeln("." + CLASSNAME_REPLACEDSYMBOL + " { COLOR: blue; FONT-FAMILY: 'Courier New', Courier, Fixed }");
    writeln("." + CLASSNAME_INLINE_ADD + " { BACKGROUND-COLOR: green; COLOR: white; FONT-WEIGHT: bold }");
    writeln("." + CLASSNAME_INLINE_DEL + " { BACKGROUND-COLOR: red; COLOR: white; FONT-WEIGHT: bold; TEXT-DECORATION: line-through }");
    writeln("." + CLASSNAME_EOL + " { FONT-FAMILY: 'Courier New', Courier, Fixed; FONT-SIZE: 6pt }");
    
    writeClassStyles();
    writeln("--></STYLE>");
  }
  
  protected void writeClassStyles()
    throws java.io.IOException
  {
    writeln("." + CLASSNAME_FILENAME + " { FONT-SIZE: larger; FONT-WEIGHT: bold }");
    
  }

  protected void writeHeaderTitle()
    throws java.io.IOException
  {
    String strTitleText = getPageTitle();
    if (strTitleText != null) {
      writeln("<TITLE>" + strTitleText + "</TITLE>");
    }
  }

  protected void writeClassHeader()
    throws java.io.IOException
  {
    // The difftabl span and the PRE opened below are both closed in writeClassFooter(). The two
    // methods must stay paired.
    startSpan(CLASSNAME_DIFFTABLE);

    boolean bFileRef1 = writeFileReference(Res.getString("SOURCE_FILE"), getSourceFileHTML(), getSourceFileURL());
    boolean bFileRef2 = writeFileReference(Res.getString("TARGET_FILE"), getTargetFileHTML(), getTargetFileURL());
    // The rule is drawn only if at least one file line was written. With no file names the
    // navigation comes first.
    if (bFileRef1 || bFileRef2) {
      writeln("<HR>");
    }

    String strFirstText = Res.getString("FIRST_DIFF");
    String strFirst = "<A HREF=\"#" + getFirstAnchorName() + "\" title=\"" + strFirstText + "\">";
    write(strFirst + getGotoFirstDiffHTML() + "</A>");
    // The link symbol and its text are written as two separate links to the same anchor.
    writeln(HTML_SP);
    writeln(strFirst + strFirstText + "</A><BR>");

    String strEOFText = Res.getString("END_OF_FILE");
    String strEOF = "<A HREF=\"#" + getBottomAnchorName() + "\" title=\"" + strEOFText + "\">";
    write(strEOF + getGotoBottomHTML() + "</A>");
    writeln(HTML_SP);
    writeln(strEOF + strEOFText + "</A>");

    writeln("<HR><PRE>");
  }

  private boolean writeFileReference(String strTitle, String strText, String strURL)
    throws java.io.IOException
  {
    boolean bWritten = false;
    // A null or empty text suppresses the line even when a URL is set. A URL only adds a link
    // around text that is present.
    if (strText != null && strText.length() > 0) {
      startSpan(CLASSNAME_FILENAME);
      write(strTitle + ": ");
      boolean bLinked = false;
      if (strURL != null && strURL.length() > 0) {
        write("<A href=\"" + strURL + "\">");
        bLinked = true;
      }
      write(strText);
      if (bLinked) {
        write("</A>");
      }
      endSpan();
      writeln("<BR>");
      bWritten = true;
    }
    return bWritten;
  }


  protected void writeFooter()
    throws java.io.IOException
  {
    writeClassFooter();

    String strFooterText = getApplicationFooterHTML();
    if (strFooterText != null) {
      write(strFooterText);
    }

    // write some anchors at bottom, too
    startAnchor(m_anchornum + 1);
    endAnchor();

    startAnchor(getBottomAnchorName());
    endAnchor();

    writeln("</BODY></HTML>");
  }

  protected void writeClassFooter()
    throws java.io.IOException
  {
    writeln("</PRE><HR>");

    String strLastText = Res.getString("LAST_DIFF");
    String strLast = "<A HREF=\"#" + getLastAnchorName() + "\" title=\"" + strLastText + "\">";
    write(strLast + getGotoLastDiffHTML() + "</A>");
    writeln(HTML_SP);
    writeln(strLast + strLastText + "</A><BR>");

    String strTopText = Res.getString("TOP_OF_FILE");
    String strTop = "<A HREF=\"#" + getTopAnchorName() + "\" title=\"" + strTopText + "\">";
    write(strTop + getGotoTopHTML() + "</A>");
    writeln(HTML_SP);
    writeln(strTop + strTopText + "</A>");

    endSpan();  // Close the difftabl span.
  }


  //
  //  High level write methods
  //

  protected void startAnchor()
    throws java.io.IOException
  {
    // The counter is incremented before use, so blocks are numbered 1, 2, 3 and so on in output
    // order.
    startAnchor(++m_anchornum);
  }

  protected void startAnchor(int index)
    throws java.io.IOException
  {
    startAnchor(getAnchorName(index));
  }

  protected void startAnchor(String strAnchorName)
    throws java.io.IOException
  {
    write("<A NAME=\"" + strAnchorName + "\">");
  }

  private void endAnchor()
    throws java.io.IOException
  {
    write("</A>");
  }

  private void addHRULE()
    throws java.io.IOException
  {
    write("<HR>");
  }

  protected String makeHTMLChar(char c)
  {
    if (c == '&')
      return HTML_AMP;
    else if (c == '<')
      return HTML_LT;
    else if (c == '>')
      return HTML_GT;
    else if (c == '\r') {
      // With ShowEOLs off, CR and LF produce no text at all. Only &, < and > are escaped.
      // Everything else is written as the character itself.
      return getShowEOLs() ? getFormattedEOL(getCRHTML()) : EMPTY;
    }
    else if (c == '\n') {
      return getShowEOLs() ? getFormattedEOL(getLFHTML()) : EMPTY;
    }
    else
      return String.valueOf(c);
  }

  //
  // File/stream helper functions
  //

  protected void write(String text)
    throws java.io.IOException
  {
    m_out.write(text);
  }

  protected void writeln(String text)
    throws java.io.IOException
  {
    m_out.write(text);
    m_out.write(HTML_EOL);
  }


  //
  //  CSS class routines
  //

  protected void startSpan(String strClass)
    throws java.io.IOException
  {
    write(makeStartSpan(strClass));
  }

  protected String makeStartSpan(String strClass)
  {
    return "<SPAN CLASS=\"" + strClass + "\">";
  }

  protected void endSpan()
    throws java.io.IOException
  {
    write(makeEndSpan());
  }

  protected String makeEndSpan()
  {
    return "</SPAN>";
  }

  //
  // Anchor routines
  //

  protected String getAnchorName(int anchorNum)
  {
    return getAnchorName(Integer.toString(anchorNum));
  }

  protected String getAnchorName(String strAnchorSuffix)
  {
    return "_DIFF_" + strAnchorSuffix;
  }

  protected String getTopAnchorName()
  {
    return getAnchorName("top");
  }

  protected String getBottomAnchorName()
  {
    return getAnchorName("bottom");
  }

  protected String getFirstAnchorName()
  {
    return getAnchorName(1);
  }

  protected String getLastAnchorName()
  {
    // This is only the last block's number after every change has been written, which is why the
    // footer calls it and the header does not.
    return getAnchorName(m_anchornum);
  }
}

/*
 * Produces an HTML diff report in which source and target lines share one text column, each row
 * marked as same, added, deleted or replaced, instead of the two side-by-side panes of the stereo
 * writer. The static diff methods parse both files, compute an EditCollection with CylaVanDiff,
 * and pass it to the inherited write, which calls start, the per-edit callbacks and finish in
 * order. The row templates below use numbered placeholders such as {4} for the source line number
 * and {8} for the target line number.
 */
package com.cylavan.diff;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;

public class HTMLInterleavedDiffWriter extends HTMLTableDiffWriter {

	/**
	 * Uses a threshold of 25, which is handed on unchanged to BasicCompare.
	 */
	public static void diff (File sourceFile, File targetFile, File output) throws FileNotFoundException, IOException, DiffException {
		diff(sourceFile, targetFile, 25, output);
	}

	public static void diff (File sourceFile, File targetFile, int threshold, File output) throws FileNotFoundException, IOException, DiffException {
		diff(sourceFile, targetFile, new BasicCompare(threshold, null), output);
	}

	/**
	 * Order matters: both files are parsed before diffing, and the parsed sequences are reused by
	 * the writer for line text.
	 */
	public static void diff (File sourceFile, File targetFile, DiffCompare comparison, File output) throws FileNotFoundException, IOException, DiffException {

		// Parse each input file...
		ParsedCharSequence src = new ParsedCharSequence(sourceFile);
		ParsedCharSequence tgt = new ParsedCharSequence(targetFile);

		// Compute the difference...
		CylaVanDiff diff = new CylaVanDiff();
		EditCollection results = diff.diff(src, tgt, comparison);

		// Compose the results...
		HTMLInterleavedDiffWriter writer = new HTMLInterleavedDiffWriter(src, tgt, output);
		writer.write(results, src.getSize(), tgt.getSize());

		return ;
	}

	public HTMLInterleavedDiffWriter(ParsedCharSequence sourceLines, ParsedCharSequence targetLines, File output) throws IOException {
		super(sourceLines, targetLines, output);
		return ;
	}

	public HTMLInterleavedDiffWriter(ParsedCharSequence sourceLines, ParsedCharSequence targetLines, Writer output) {
		super(sourceLines, targetLines, output);
		return ;
	}

	/**
	 * Two-row header: the CNVD cell spans both rows with {1} and {2}, the first row carries {3}
	 * across three columns and the second row carries {4}.
	 */
	private static final String HTML_ROW_HEADER =
		"<TR>"+
		"<TD rowSpan=2 nowrap class=\"CNVD\">&nbsp;{1}&nbsp;{2}&nbsp;</TD>"+
		"<TD nowrap class=\"CCHD\">&nbsp;</TD>"+
		"<TD colspan=3 nowrap width=\"90%\" class=\"CFN\"><SPAN class=\"HD\">&nbsp;{3}</SPAN></TD>"+
		"</TR>"+ HTMLDiffWriter.HTML_EOL +

		"<TR>"+
			"<TD nowrap "+ "class=\"CCHD\"" +">"+ "&nbsp;" +"</TD>"+
			"<TD nowrap "+ "class=\"CLN\"" +">"+ "&nbsp;" +"</TD>"+
			"<TD colspan=2 nowrap "+ "class=\"CF2\"" +">"+ "<SPAN "+ "class=\"HD\"" +">"+ "&nbsp;" + "{4}" +"</SPAN>"+ "</TD>"+
		"</TR>"+ HTMLDiffWriter.HTML_EOL;

	protected String getRowHeaderHTML() {
		return HTML_ROW_HEADER;
	}

	/**
	 * Same cells as the header, but with the {4} row placed before the {3} row.
	 */
	private static final String HTML_ROW_FOOTER =
		"<TR>"+
		"<TD rowSpan=2 nowrap class=\"CNVD\">&nbsp;{1}&nbsp;{2}&nbsp;</TD>"+
		"<TD nowrap class=\"CCHD\">&nbsp;</TD>"+
		"<TD nowrap class=\"CLN\">&nbsp;</TD>"+
		"<TD colspan=2 nowrap class=\"CF2\"><SPAN class=\"HD\">&nbsp;{4}</SPAN></TD>"+
		"</TR>"+ HTMLDiffWriter.HTML_EOL

			+ "<TR>"
			+ "<TD nowrap " + "class=\"CCHD\"" + ">" + "&nbsp;" + "</TD>"
			+ "<TD colspan=3 nowrap " + "class=\"CFN\"" + ">" + "<SPAN "
				+ "class=\"HD\"" + ">" + "&nbsp;" + "{3}" + "</SPAN>"
			+ "</TD>"
			+ "</TR>"
			+ HTMLDiffWriter.HTML_EOL;

	protected String getRowFooterHTML() {
		return HTML_ROW_FOOTER;
	}

	/**
	 * Returns an empty string, so no separator row is written, unlike the stereo layout.
	 */
	protected String getRowBorderHTML() { return ""; }

	/**
	 * Unchanged rows show both line numbers ({4} and {8}) but the text {5} only once.
	 */
	private static final String HTML_ROW_LINE_SAME =
		"<TR>"+
		"<TD class=\"CNV\">{0}</TD>" +
		"<TD class=\"CTU\">{1}</TD>"+
		"<TD {10}>{4}</TD>"+
		"<TD class=\"CL2\">{8}</TD>"+
		"<TD nowrap>&nbsp;{5}&nbsp;</TD>"+
		"</TR>"+ HTMLDiffWriter.HTML_EOL;

	protected String getHTMLRowLineSame() { return getHTMLRowLine_LineNumbers(HTML_ROW_LINE_SAME); }

	/**
	 * Added rows leave the source-number cell empty and show only the target text {9}.
	 */
	private static final String HTML_ROW_LINE_ADDED =
		"<TR>"+
		"<TD class=\"CNV\">{0}</TD>" +
		"<TD class=\"CTA\">{1}</TD>"+
		"<TD class=\"CLND\"></TD>"+
		"<TD class=\"CL2\">{8}</TD>"+
		"<TD nowrap class=\"CAD\">&nbsp;<SPAN class=\"add\">{9}</SPAN>&nbsp;</TD>"+
		"</TR>"+ HTMLDiffWriter.HTML_EOL;

	protected String getHTMLRowLineAdded() {
		return getHTMLRowLine_LineNumbers(HTML_ROW_LINE_ADDED);
	}

	/**
	 * Deleted rows show the source number and text and leave the target-number cell blank.
	 */
	private static final String HTML_ROW_LINE_DELETED =
		"<TR>"+
		"<TD class=\"CNV\">{0}</TD>"+
		"<TD class=\"CTD\">{1}</TD>"+
		"<TD class=\"CLN\">{4}</TD>"+
		"<TD class=\"CL2D\">&nbsp;</TD>"+
		"<TD nowrap class=\"CDL\">&nbsp;<SPAN class=\"del\">{5}</SPAN>&nbsp;</TD>"+
		"</TR>"+ HTMLDiffWriter.HTML_EOL;

	@Override
	protected String getHTMLRowLineDeleted() {
		return getHTMLRowLine_LineNumbers(HTML_ROW_LINE_DELETED);
	}

	/**
	 * Replaced rows show both numbers, but only the {5} text cell, with attributes from {3} on its
	 * span.
	 */
	private static final String HTML_ROW_LINE_REPLACED =
		"<TR>"+
		"<TD class=\"CNV\">{0}</TD>"+
		"<TD class=\"CTR\">{1}</TD>"+
		"<TD class=\"CLN\">{4}</TD>"+
		"<TD class=\"CL2\">{8}</TD>"+
		"<TD nowrap class=\"CRL\">&nbsp;<SPAN {3}>{5}</SPAN>&nbsp;</TD>"+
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
	 * @return markup for the whole of the intraline difference item
	 */
	@Override
	protected String getLeftReplaceText(HTMLDiffWriter.IntralineDiff difference) throws IOException {
		// The single text column gets the combined source-and-target markup, which is why the
		// right-side text below is empty.
		return difference.getCombinedMarkupText();
	}

	/**
	 * @param difference intraline difference
	 * @return always empty; the combined markup is shown on the left
	 */
	@Override
	protected String getRightReplaceText(HTMLDiffWriter.IntralineDiff difference) throws IOException {
		return "";
	}

	/**
	 * The horizontal rule spans three columns, matching the three-column header cell.
	 */
	private static final String HTML_ROW_LINE_ELLIPSIS =
			"<TR>"+
			"<TD></TD>"+
			"<TD></TD>"+
			"<TD colspan=3><HR></TD>"+
			"</TR>"+ HTMLDiffWriter.HTML_EOL;

	protected String getHTMLRowEllipsis() {
		return HTML_ROW_LINE_ELLIPSIS;
	}
}

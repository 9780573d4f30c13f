package com.cylavan.diff;

import com.cylavan.util.Platform;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes diff output as plain text, laid out like HTMLDiffWriter's page: each line gets a change
 * symbol ("+" added, "-" deleted, " " unchanged), optionally the source and target line numbers,
 * a bar and the text with tabs expanded. Runs of unchanged lines are cut down to the context
 * lines, with a rule where lines are left out.
 */
public class ConsoleWriter extends EditListWriter
{
	private static final String ADDED_SYMBOL = "+";
	private static final String DELETED_SYMBOL = "-";
	private static final String UNCHANGED_SYMBOL = " ";
	private static final String VERT_BAR = "|";
	private static final String RULE = "----";
	private static final int MAX_NUMBER_COLS = 5;

	private final Writer m_out;
	private final boolean m_bShowLineNumbers;
	private final int m_tabs;
	private final int m_nContextLines;
	private final ParsedCharSequence m_source;
	private final ParsedCharSequence m_target;

	/**
	 * @param out receives the text; it is flushed by finish() but never closed.
	 * @param showLineNumbers whether each line shows its source and target line numbers.
	 * @param tabStops spaces per tab stop; 0 or less writes tabs unchanged.
	 * @param contextLines unchanged lines kept next to each change; negative keeps all.
	 * @param source the source lines the edits refer to.
	 * @param target the target lines the edits refer to.
	 */
	public ConsoleWriter(Writer out, boolean showLineNumbers, int tabStops, int contextLines,
			ParsedCharSequence source, ParsedCharSequence target)
	{
		m_out = out;
		m_bShowLineNumbers = showLineNumbers;
		m_tabs = tabStops;
		m_nContextLines = contextLines;
		m_source = source;
		m_target = target;
	}

	public void start() throws IOException
	{
	}

	public void finish() throws IOException
	{
		m_out.flush();
	}

	public void unchangedLines(int sourceStart, int targetStart, int count) throws IOException
	{
		if (count == 0)
			return;

		// As in HTMLDiffWriter: at the start or end of the file only one side of the run is
		// trimmed and no rule is written; in the middle both sides are and the rule marks the gap.
		final boolean bIsBeginningOfFile = (sourceStart == 1 && targetStart == 1);
		final boolean bIsEndOfFile = (sourceStart + count - 1 == m_source.getSize()
				&& targetStart + count - 1 == m_target.getSize());
		final boolean bIsBeginningOrEndOfFile = bIsBeginningOfFile || bIsEndOfFile;

		if (m_nContextLines >= 0
				&& ((bIsBeginningOrEndOfFile && m_nContextLines < count)
					|| (!bIsBeginningOrEndOfFile && 2 * m_nContextLines < count)))
		{
			if (!bIsBeginningOfFile)
			{
				for (int line = 0; line < m_nContextLines; line++)
					writeUnchangedLine(sourceStart + line, targetStart + line);
			}
			if (!bIsBeginningOrEndOfFile)
				writeln(RULE);
			if (!bIsEndOfFile)
			{
				for (int line = count - m_nContextLines; line < count; line++)
					writeUnchangedLine(sourceStart + line, targetStart + line);
			}
		}
		else
		{
			for (int line = 0; line < count; line++)
				writeUnchangedLine(sourceStart + line, targetStart + line);
		}
	}

	public void insertLines(int sourceStart, int targetStart, int count) throws IOException
	{
		for (int line = 0; line < count; line++)
			writeLine(ADDED_SYMBOL, 0, targetStart + line, m_target.getLine(targetStart + line - 1));
	}

	public void deleteLines(int sourceStart, int targetStart, int count) throws IOException
	{
		for (int line = 0; line < count; line++)
			writeLine(DELETED_SYMBOL, sourceStart + line, 0, m_source.getLine(sourceStart + line - 1));
	}

	/**
	 * Plain text cannot mark changes inside a line, so a replaced block is written as its deleted
	 * source lines followed by its added target lines.
	 */
	public void replaceLines(int sourceStart, int sourceLen, int targetStart, int targetLen) throws IOException
	{
		deleteLines(sourceStart, targetStart, sourceLen);
		insertLines(sourceStart, targetStart, targetLen);
	}

	private void writeUnchangedLine(int sline, int tline) throws IOException
	{
		// Both sides are the same here; the text is taken from the source.
		writeLine(UNCHANGED_SYMBOL, sline, tline, m_source.getLine(sline - 1));
	}

	/**
	 * Writes one row. A line number of 0 marks a side without the line and is written as blanks.
	 */
	private void writeLine(String symbol, int sline, int tline, CharSequence text) throws IOException
	{
		StringBuffer row = new StringBuffer(symbol);
		if (m_bShowLineNumbers)
		{
			appendLineNumber(row, sline);
			row.append(' ');
			appendLineNumber(row, tline);
		}
		row.append(' ').append(VERT_BAR);
		appendText(row, text);
		writeln(row.toString());
	}

	/**
	 * Right-aligns the number in MAX_NUMBER_COLS columns; longer numbers widen the column.
	 */
	private void appendLineNumber(StringBuffer row, int number)
	{
		String strNumber = (number > 0) ? String.valueOf(number) : "";
		for (int i = strNumber.length(); i < MAX_NUMBER_COLS; i++)
			row.append(' ');
		row.append(strNumber);
	}

	/**
	 * Appends the text without its trailing line end, expanding each tab to the next multiple of
	 * m_tabs counted from the start of the text.
	 */
	private void appendText(StringBuffer row, CharSequence text)
	{
		int length = text.getLength();
		while (length > 0 && (text.charAt(length - 1) == '\r' || text.charAt(length - 1) == '\n'))
			length--;
		int pos = 0;
		for (int i = 0; i < length; i++)
		{
			char c = text.charAt(i);
			if (m_tabs > 0 && c == '\t')
			{
				int fill = m_tabs - (pos % m_tabs);
				for (int s = 0; s < fill; s++)
					row.append(' ');
				pos += fill;
			}
			else
			{
				row.append(c);
				pos++;
			}
		}
	}

	private void writeln(String text) throws IOException
	{
		m_out.write(text);
		m_out.write(Platform.getEOL());
	}
}

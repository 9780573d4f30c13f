package com.cylavan.diff;

/**
 * A range of columns, 1-based and inclusive, that a line comparison skips. A numeric mask skips
 * its columns only when every character in them on that line is a digit or whitespace, so a
 * column of sequence numbers is ignored but other text there is still compared.
 */
public final class ColumnMask
{
	private final int m_start;
	private final int m_end;
	private final boolean m_numeric;

	public ColumnMask(int start, int end, boolean numeric)
	{
		m_start = start;
		m_end = end;
		m_numeric = numeric;
	}

	/**
	 * Returns how many characters to skip at the 1-based column col of line: from col to the end
	 * of the mask when col lies inside it, else 0. The count may run past the end of the line.
	 */
	int skipBy(int col, CharSequence line)
	{
		if (col < m_start || col > m_end)
			return 0;
		if (m_numeric)
		{
			// The whole masked field decides, wherever in it col lies.
			int last = Math.min(m_end, line.getLength());
			for (int i = m_start - 1; i < last; i++)
			{
				char c = line.charAt(i);
				if (!Character.isDigit(c) && !Character.isWhitespace(c))
					return 0;
			}
		}
		return m_end - col + 1;
	}
}

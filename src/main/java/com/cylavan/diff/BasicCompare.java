package com.cylavan.diff;

/**
 * Compares lines character by character as a LineIterator yields them, so the flags and column
 * masks decide which whitespace, case and columns count. The flag bits are those of
 * LineIterator: 0x01/0x02 leading, 0x04/0x08 interior and 0x10/0x20 trailing whitespace (skip /
 * collapse to one space), 0x80 line ends, 0x100 fold case.
 */
public final class BasicCompare extends DiffCompare
{
	private final int m_flags;
	private final ColumnMask[] m_masks;

	/**
	 * @param flags LineIterator flag bits.
	 * @param masks columns to skip, or null for none.
	 */
	public BasicCompare(int flags, ColumnMask[] masks)
	{
		m_flags = flags;
		m_masks = masks;
	}

	int hashObject(Object a)
	{
		LineIterator it = new LineIterator((CharSequence)a, m_flags, m_masks);
		int hash = 0;
		while (it.hasNext())
			hash = 31 * hash + it.nextChar();
		return hash;
	}

	boolean equalObjects(Object a, Object b)
	{
		LineIterator ia = new LineIterator((CharSequence)a, m_flags, m_masks);
		LineIterator ib = new LineIterator((CharSequence)b, m_flags, m_masks);
		while (ia.hasNext() && ib.hasNext())
		{
			if (ia.nextChar() != ib.nextChar())
				return false;
		}
		// Equal only when both lines ran out together.
		return !ia.hasNext() && !ib.hasNext();
	}
}

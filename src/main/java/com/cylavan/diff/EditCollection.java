package com.cylavan.diff;

import java.util.Vector;

/**
 * The edits CylaVanDiff found between two sequences, in ascending order. An empty collection
 * means the sequences are the same.
 */
public final class EditCollection
{
	private final Vector m_edits = new Vector();

	public void add(Edit edit)
	{
		m_edits.addElement(edit);
	}

	public int size()
	{
		return m_edits.size();
	}

	public Object[] toArray()
	{
		return m_edits.toArray();
	}
}

/*
 * Wraps a String as the CharSequence of one line, and every accessor reads straight from the held
 * text.
 */
package com.cylavan.diff;

/**
 * A line held in its own String.
 */
public final class StringCharSequence implements CharSequence
{
	private final String m_text;

	public StringCharSequence(String text)
	{
		// A null text is stored as given, so charAt and getLength then throw NullPointerException.
		m_text = text;
	}

	public char charAt(int idx)
	{
		return m_text.charAt(idx);
	}

	public int getLength()
	{
		return m_text.length();
	}

	public String toString()
	{
		return m_text;
	}
}

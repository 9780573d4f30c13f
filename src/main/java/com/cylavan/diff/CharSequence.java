package com.cylavan.diff;

/**
 * A line of text as the diff classes read it. Inside this package the name stands for this
 * interface, not for java.lang.CharSequence; a String is wrapped in a StringCharSequence.
 */
public interface CharSequence
{
	/**
	 * Valid indexes run from 0 to getLength() - 1.
	 */
	char charAt(int idx);

	int getLength();
}

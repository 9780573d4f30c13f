package com.cylavan.diff;

import java.util.Vector;

/**
 * Holds a line as a list of String fragments for intraline comparison; getDiffCompare compares the
 * fragments by content.
 */
public final class IntralineSequence implements Sequence 
{
	/* ---------------------------------------------------------------------
	* Splits the sequence into word-like fragments
	* ---------------------------------------------------------------------*/
	public IntralineSequence(CharSequence cs) 
	{
		this(cs, false);
	}

	/* ---------------------------------------------------------------------
	* Splits the sequence into single characters or word-like fragments
	* ---------------------------------------------------------------------*/
	public IntralineSequence(CharSequence cs, boolean granularity_is_one_char) 
	{
		if (granularity_is_one_char) {
			for(int i=0; i<cs.getLength(); i++) {
				m_fragments.addElement(String.valueOf(cs.charAt(i)));
			}
		} else {
			// An empty line gives no fragments, and it must not reach charAt(0) below.
			if (cs.getLength() == 0)
				return;

			// segment string into runs of characters of the same type
			int old_type = getCharType(cs.charAt(0));
			int last = 0;
			// Each symbol becomes its own fragment, so "ab+c" gives "ab", "+", "c".
			for(int i=1; i<cs.getLength(); i++) {
				int new_type = getCharType(cs.charAt(i));
				// a fragment ends where the type changes and after a
				// symbol; the last fragment is added after the loop
				if(   (old_type != new_type)
					|| (old_type == SYMBOLS) ) {
						addFragment(cs, last, i);
						last = i;
						old_type = new_type;
				}
			}
			if(last<cs.getLength())
				addFragment(cs, last, cs.getLength());
		}
	}

	/**
	 * This is initialized before the constructor body runs, even though it is declared after it.
	 */
	Vector m_fragments = new Vector();

	/* -------------------------*
	 * character types          *
	 * -------------------------*/
	private final static int SYMBOLS = 1;
	private final static int LETTERS = 3;
	private final static int WHITE = 4;
	private final static int DIGITS = 5;

	/*-------------------------------------------------------*
	 * returns one of the types defined above                *
	 *-------------------------------------------------------*/
	private static int getCharType(char c) 
	{
		if (Character.isLowerCase(c))
			return LETTERS;
		else if(Character.isLetter(c))
			return LETTERS;
		else if(Character.isDigit(c))
			return DIGITS;
		else if(Character.isWhitespace(c)) 
			return WHITE;
		else
			return SYMBOLS;
	}


	private void addFragment(CharSequence cs, int start, int end) 
	{
		StringBuffer sb = new StringBuffer(end-start);
		for(int i=start; i<end; i++)
			sb.append(cs.charAt(i));
		m_fragments.addElement(sb.toString());
	}


	/**
	* Appends a fragment; always returns true.
	*/
	public boolean add(Object o) 
	{
		m_fragments.addElement(o);
		return true;
	}

	public Object get(int key) 
	{
		return m_fragments.elementAt(key);
	}


	/**
	* @return The number of fragments.
	*/
	public int getSize() 
	{
		return m_fragments.size();
	}

	/**
	 * The comparer is created on the first call and shared by all sequences after that.
	 */
	public static DiffCompare getDiffCompare()
	{
		if(null == m_diffCompareSingleton)
			m_diffCompareSingleton = new IntralineDiffCompare();
		return m_diffCompareSingleton;	
	}
	
	private static DiffCompare m_diffCompareSingleton = null;

	/**
	 * Fragments must be Strings. add() accepts any object, but comparing one that is not a String
	 * throws ClassCastException.
	 */
	private static class IntralineDiffCompare extends DiffCompare
	{
		int hashObject (Object a) 
		{
			String s = (String)a;
			return s.hashCode();
		}

		boolean equalObjects(Object a, Object b) 
		{
			String s = (String)a;
			return s.equals((String)b);
		}
	}

}

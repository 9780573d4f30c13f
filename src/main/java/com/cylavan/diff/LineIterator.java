package com.cylavan.diff;

public final class LineIterator
{
	/* ---------------------------------------------------------------------
	 * Iterates over the characters of a line for comparison, skipping
	 * masked columns and, depending on the flags, leading, interior or
	 * trailing whitespace (optionally collapsed to a single space) and
	 * folding case.
	 * ---------------------------------------------------------------------*/

	private static final int WHITE_SPACE = 0xff; // any whitespace option bit
	/**
	 * Flag bits come in pairs per region: leading 0x01/0x02, interior 0x04/0x08, trailing
	 * 0x10/0x20. Either bit skips whitespace in that region; the higher bit also returns the
	 * skipped run as one space. 0x80 compares line ends and 0x100 folds case. Because 0x80 lies
	 * inside WHITE_SPACE, it alone also enables the whitespace scan.
	 */
	private static final int TRAILING_WS = 0x30; // trailing whitespace bits
	private static final int LEADING_WS  = 0x03; // leading whitespace bits
	private static final int INTERIOR_WS = 0x0C; // interior whitespace bits

	private int m_current;
	private CharSequence m_sequence;

	private char m_nextChar = 0;
	private int m_nextCharPos = -1;

	private int m_firstInterior = 0; // index of line's first nonblank char
	private int m_lastInterior = 0;  // index of line's last nonblank char
	private int m_lastSkip = 0;
	private int m_flags;
	private ColumnMask[] m_mask = null;

	private boolean m_ignore_any_white = false; // True if any
	// whitespace option bit is set
	private boolean m_bCompareEOLs = false;

	public LineIterator(CharSequence sequence, int flags, ColumnMask[] mask)
	{
		m_current = -1;
		m_flags = flags;
		m_sequence = sequence;
		m_ignore_any_white = ( WHITE_SPACE & m_flags ) != 0;
		m_bCompareEOLs = ( 0x80 & m_flags ) != 0;
		m_mask = mask;
		// findEnds must run first, because advance classifies whitespace by these bounds.
		// m_current starts at -1 so the first step lands on index 0.
		findEnds();
		advance();
	}

	private boolean isEOL( char c )
	{
		return '\r' == c || '\n' == c;
	}
	
	private void findEnds()
	{
		m_firstInterior = -1;
		m_lastInterior = -1;
		if ( m_ignore_any_white )
		{
			for ( int i = 0, len = m_sequence.getLength(); i < len; ++i )
			{
				char c = m_sequence.charAt( i );
				if ( Character.isWhitespace( c ) )
				{
					// With 0x80 set, a line break moves the last interior index, so whitespace
					// before the break counts as interior, not trailing.
					if ( m_bCompareEOLs && isEOL( c ) )
						m_lastInterior = i ;
				}
				else
				{
					if ( -1 == m_firstInterior )
						m_firstInterior = i;
					m_lastInterior = i;
				}
			}
		}
	}

	public boolean hasNext()
	{
		return m_current < m_sequence.getLength();
	}

	public char nextChar() 
	{
		char c = m_nextChar;
		advance();
		return c;
	}

	public int getIndex() {
		return m_nextCharPos;
	}
	
	private void setNextChar(char next, int pos)
	{
		m_nextCharPos = pos;
		// fold case when the 0x100 flag is set
		if ((m_flags & 0x100) != 0) {
			m_nextChar = Character.toLowerCase(next);
		} else {
			m_nextChar = next;
		}
	}

	private void inc() 
	{
		m_current++;
		int skip = skipMaskedAmount();
		m_current += skip;
		// This records the whole step, masked columns included, so backup() undoes exactly one
		// inc().
		m_lastSkip = skip+1;
	}

	private void backup()
	{
		m_current -= m_lastSkip;
	}

	private int currentColumn() 
	{
		return 1+m_current;
	}

	private int skipMaskedAmount()
	{
		int col = currentColumn();
		int skip = 0;
		if ( null != m_mask )
		{
			for ( int i = 0; i < m_mask.length; ++i )
			{
				// Masks may overlap; the widest skip wins rather than the sum.
				int n = m_mask[ i ].skipBy( col, m_sequence );
				if ( n > skip )
					skip = n;
			}
		}
		return skip;
	}


	private void advance() 
	{
		inc();
		if ( !hasNext() )
			return;
		setNextChar( m_sequence.charAt( m_current ), m_current );
		// The region is decided at the first whitespace character of the run, and the whole run
		// follows that choice. A collapsing run that reaches the end still yields one space.
		if (m_ignore_any_white && Character.isWhitespace(m_nextChar) && skipHere()) 
		{
			// Determine if whitespace is equivalent
			boolean equivwhite = equivHere();
			// jump over whitespace
			while (Character.isWhitespace(m_nextChar) && hasNext()) 
			{
				inc();
				if (hasNext())
					setNextChar( m_sequence.charAt( m_current ), m_current );
			}
			// return a space if whitespace is equivalent
			if(equivwhite) 
			{
				setNextChar( ' ', m_current );
				backup(); // step back so the next advance returns the non-whitespace char
			}
		}
	}

	private boolean equivHere() 
	{
		if (m_lastInterior <= m_current) 
			return (0 != (m_flags & 0x20));
		else if (m_firstInterior <= m_current) 
			return (0 !=( m_flags & 0x08));
		else 
			return (0 !=( m_flags & 0x02));
	}

	private boolean skipHere() 
	{
		if (m_lastInterior <= m_current) 
			return (0 != (m_flags & TRAILING_WS));
		else if (m_firstInterior <= m_current) 
			return (0 != (m_flags & INTERIOR_WS));
		else 
			return (0 != (m_flags & LEADING_WS));
	}

}

/*
 * Exposes a window of another sequence without copying characters: charAt shifts each index by the
 * start offset and reads the underlying data.
 */
package com.cylavan.diff;

/**
 * Used to represent substrings
 */
public final class SharedCharSequence implements CharSequence {
    private CharSequence m_data = null;
    private int m_length = 0;
    private int m_start = 0;

    public SharedCharSequence(CharSequence data, int start, int length) {
        m_data = data;
        m_start = start;
        m_length = length;
    }

    @Override
	public char charAt(int idx) {
        // Callers keep idx below getLength().
        return m_data.charAt(m_start + idx);
    }

    public int getLength() {
        return m_length;
    }
}

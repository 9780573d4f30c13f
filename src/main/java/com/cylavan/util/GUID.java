package com.cylavan.util;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * A 128-bit globally unique identifier. The 16 bytes are kept in the memory order of a Windows
 * GUID: the first group of 4 bytes and the next two groups of 2 bytes little-endian, the last 8
 * bytes as written. The canonical form is the usual 8-4-4-4-12 hex digits, for example
 * "8202F936-D901-11D0-95F8-0060976EA26D", which holds the bytes 36 F9 02 82 01 D9 D0 11 95 F8
 * 00 60 97 6E A2 6D. The byte string is the 32 hex digits of the bytes in memory order.
 */
public final class GUID
{
    private static final SecureRandom s_random = new SecureRandom();
    private static final char[] HEX = "0123456789ABCDEF".toCharArray(); //$NON-NLS-1$

    /**
     * Byte index of each pair of hex digits of the canonical form, dashes left out.
     */
    private static final int[] CANONICAL_ORDER = { 3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15 };

    private final byte[] m_data = new byte[16];

    /**
     * Creates a new random GUID.
     */
    public GUID()
    {
        create();
    }

    /**
     * @param data the 16 bytes in memory order; they are copied.
     */
    public GUID(byte[] data)
    {
        if (data.length != 16)
            throw new IllegalArgumentException(Res.formatKey("GUID_SIZE_MUST_BE_16_FMT", new Object[] { new Integer(data.length) })); //$NON-NLS-1$
        System.arraycopy(data, 0, m_data, 0, 16);
    }

    /**
     * Parses the canonical form or the byte string, in any case, optionally inside braces and
     * surrounding whitespace.
     * @throws IllegalArgumentException if the text is neither form.
     */
    public GUID(String text)
    {
        String s = text.trim();
        if (s.length() > 1 && s.charAt(0) == '{' && s.charAt(s.length() - 1) == '}')
            s = s.substring(1, s.length() - 1);
        final boolean bCanonical = s.length() == 36;
        if (bCanonical)
        {
            if (s.charAt(8) != '-' || s.charAt(13) != '-' || s.charAt(18) != '-' || s.charAt(23) != '-')
                throw invalid(text);
            s = s.substring(0, 8) + s.substring(9, 13) + s.substring(14, 18) + s.substring(19, 23) + s.substring(24);
        }
        else if (s.length() != 32)
            throw invalid(text);
        for (int i = 0; i < 16; i++)
        {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw invalid(text);
            m_data[bCanonical ? CANONICAL_ORDER[i] : i] = (byte)((hi << 4) | lo);
        }
    }

    private static IllegalArgumentException invalid(String text)
    {
        return new IllegalArgumentException(Res.formatKey("INVALID_GUID_FMT", new Object[] { text })); //$NON-NLS-1$
    }

    /**
     * Replaces the value with a new random (version 4) GUID.
     */
    public void create()
    {
        s_random.nextBytes(m_data);
        m_data[7] = (byte)((m_data[7] & 0x0f) | 0x40); // version, the high nibble of the third group
        m_data[8] = (byte)((m_data[8] & 0x3f) | 0x80); // variant
    }

    /**
     * Returns a copy of the 16 bytes in memory order.
     */
    public byte[] getData()
    {
        return m_data.clone();
    }

    /**
     * Returns the canonical form in upper case, for example "8202F936-D901-11D0-95F8-0060976EA26D".
     */
    public String getCanonicalFormat()
    {
        StringBuffer buf = new StringBuffer(36);
        for (int i = 0; i < 16; i++)
        {
            if (i == 4 || i == 6 || i == 8 || i == 10)
                buf.append('-');
            appendHex(buf, m_data[CANONICAL_ORDER[i]]);
        }
        return buf.toString();
    }

    /**
     * Returns the 32 upper case hex digits of the bytes in memory order.
     */
    public String getByteString()
    {
        StringBuffer buf = new StringBuffer(32);
        for (int i = 0; i < 16; i++)
            appendHex(buf, m_data[i]);
        return buf.toString();
    }

    private static void appendHex(StringBuffer buf, byte b)
    {
        buf.append(HEX[(b >> 4) & 0x0f]);
        buf.append(HEX[b & 0x0f]);
    }

    public String toString()
    {
        return getCanonicalFormat();
    }

    public boolean equals(Object other)
    {
        return (other instanceof GUID) && Arrays.equals(m_data, ((GUID)other).m_data);
    }

    public int hashCode()
    {
        return Arrays.hashCode(m_data);
    }
}

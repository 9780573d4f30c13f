package com.cylavan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A 16-byte MD5 digest. It is empty (getData() returns null) until it is computed or set. The
 * string form is the 32 lower case hex digits of the bytes.
 */
public final class MD5
{
    private byte[] m_data = null;

    public MD5()
    {
    }

    /**
     * @param data the 16 digest bytes; they are copied.
     */
    public MD5(byte[] data)
    {
        setData(data);
    }

    /**
     * Parses the 32 hex digits written by toHexString, in either case.
     */
    public MD5(String hex)
    {
        if (hex == null || hex.length() != 32)
            throw new IllegalArgumentException(Res.getString("MD5_HAS_32_CHARS")); //$NON-NLS-1$
        byte[] data = new byte[16];
        for (int i = 0; i < 16; i++)
        {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new IllegalArgumentException(Res.getString("MD5_HAS_32_CHARS")); //$NON-NLS-1$
            data[i] = (byte)((hi << 4) | lo);
        }
        m_data = data;
    }

    /**
     * Returns the digest bytes, or null when no digest has been computed or set.
     */
    public byte[] getData()
    {
        return m_data;
    }

    public void setData(byte[] data)
    {
        if (data == null || data.length != 16)
            throw new IllegalArgumentException(Res.getString("INVALID_BYTE_ARRAY")); //$NON-NLS-1$
        m_data = data.clone();
    }

    public void computeBufferMD5(byte[] buffer)
    {
        MD5Impl impl = new MD5Impl();
        impl.update(buffer, 0, buffer.length);
        m_data = impl.digest();
    }

    /**
     * Reads the stream to its end, without closing it, and stores the digest of its bytes.
     * @return the number of bytes read.
     */
    public long computeStreamMD5(InputStream in) throws IOException
    {
        return StreamUtils.eatStream(in, 64 * 1024, this);
    }

    public void computeFileMD5(File file) throws IOException
    {
        // computeStreamMD5 buffers the stream itself.
        InputStream in = new FileInputStream(file);
        try
        {
            computeStreamMD5(in);
        }
        finally
        {
            in.close();
        }
    }

    public String toHexString()
    {
        if (m_data == null)
            return null;
        StringBuffer buf = new StringBuffer(32);
        for (int i = 0; i < m_data.length; i++)
        {
            buf.append(Character.forDigit((m_data[i] >> 4) & 0x0f, 16));
            buf.append(Character.forDigit(m_data[i] & 0x0f, 16));
        }
        return buf.toString();
    }

    public String toString()
    {
        return toHexString();
    }

    public boolean equals(Object other)
    {
        return (other instanceof MD5) && Arrays.equals(m_data, ((MD5)other).m_data);
    }

    public int hashCode()
    {
        return Arrays.hashCode(m_data);
    }

    /**
     * The running digest computation behind MD5, fed in pieces.
     */
    public static final class MD5Impl
    {
        private final MessageDigest m_digest;

        public MD5Impl()
        {
            try
            {
                m_digest = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
            }
            catch (NoSuchAlgorithmException e)
            {
                // Every Java platform must provide MD5.
                throw new IllegalStateException(e);
            }
        }

        public void reset()
        {
            m_digest.reset();
        }

        public void update(byte[] buffer, int offset, int length)
        {
            m_digest.update(buffer, offset, length);
        }

        /**
         * Returns the digest of the bytes given since the last reset and starts over.
         */
        public byte[] digest()
        {
            return m_digest.digest();
        }
    }
}

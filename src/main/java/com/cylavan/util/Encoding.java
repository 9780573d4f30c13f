package com.cylavan.util;

import java.nio.charset.Charset;

/**
 * A character encoding supported by this Java platform. Two instances are equal when they name
 * the same charset, so Encoding.forName("UTF8").equals(Encoding.UTF_8) is true.
 */
public final class Encoding
{
    public static final Encoding UTF_8    = new Encoding(Charset.forName("UTF-8"));
    public static final Encoding UTF_16LE = new Encoding(Charset.forName("UTF-16LE"));
    public static final Encoding UTF_16BE = new Encoding(Charset.forName("UTF-16BE"));
    public static final Encoding UTF_32LE = new Encoding(Charset.forName("UTF-32LE"));
    public static final Encoding UTF_32BE = new Encoding(Charset.forName("UTF-32BE"));
    public static final Encoding US_ASCII = new Encoding(Charset.forName("US-ASCII"));

    /**
     * System property that names the encoding check-ins use when the client options name none.
     */
    public static final String DEFAULT_ENCODING_PROP = "cylavan.file.encoding"; //$NON-NLS-1$

    private final Charset m_charset;

    private Encoding(Charset charset)
    {
        m_charset = charset;
    }

    /**
     * Looks up an encoding by any of its Java or IANA names or aliases, such as "UTF8", "UTF-8",
     * "Cp1252" or "ISO-8859-1". Returns null for a null, unknown or unsupported name.
     */
    public static Encoding forName(String name)
    {
        if (name == null)
            return null;
        try
        {
            return new Encoding(Charset.forName(name));
        }
        catch (IllegalArgumentException e)
        {
            // IllegalCharsetNameException and UnsupportedCharsetException both land here.
            return null;
        }
    }

    /**
     * The encoding named by the system property DEFAULT_ENCODING_PROP, or null when the property
     * is unset or names no supported encoding.
     */
    public static Encoding getDefaultCylaVanEncoding()
    {
        return forName(System.getProperty(DEFAULT_ENCODING_PROP));
    }

    /**
     * The canonical name of the charset, for example "UTF-8".
     */
    public String getName()
    {
        return m_charset.name();
    }

    /**
     * The name registered with IANA, as declared in an HTML or XML charset.
     */
    public String getRegisteredName()
    {
        return m_charset.name();
    }

    /**
     * The name java.io readers and writers and String take for this encoding.
     */
    public String getPlatformName()
    {
        return m_charset.name();
    }

    public String getPlatformNameForReading()
    {
        return getPlatformName();
    }

    public String getPlatformNameForWriting()
    {
        return getPlatformName();
    }

    public boolean equals(Object other)
    {
        return (other instanceof Encoding) && m_charset.equals(((Encoding)other).m_charset);
    }

    public int hashCode()
    {
        return m_charset.hashCode();
    }

    public String toString()
    {
        return getName();
    }
}

package com.cylavan.util;

import java.io.IOException;
import java.io.Writer;

/**
 * Escapes text for XML. &amp;, &lt;, &gt;, &quot; and &apos; are replaced by entities, so the result
 * is safe both as element content and inside a quoted attribute. A null text writes nothing.
 */
public final class XMLUtils
{
    private XMLUtils() { super(); }

    public static String escape(String text)
    {
        StringBuffer buffer = new StringBuffer();
        writeEscaped(text, buffer);
        return buffer.toString();
    }

    public static void writeEscaped(String text, StringBuffer buffer)
    {
        if (text == null)
            return;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            String entity = getEntity(c);
            if (entity != null)
                buffer.append(entity);
            else
                buffer.append(c);
        }
    }

    /**
     * As writeEscaped, and tab, line feed and carriage return are written as character
     * references, so a parser's attribute value normalization does not turn them into spaces.
     */
    public static void writeEscapedAttributeValue(String text, Writer writer) throws IOException
    {
        if (text == null)
            return;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            String entity = getEntity(c);
            if (entity != null)
                writer.write(entity);
            else if (c == '\t' || c == '\n' || c == '\r')
                writer.write("&#" + (int)c + ";"); //$NON-NLS-1$ //$NON-NLS-2$
            else
                writer.write(c);
        }
    }

    private static String getEntity(char c)
    {
        switch (c)
        {
            case '&':  return "&amp;"; //$NON-NLS-1$
            case '<':  return "&lt;"; //$NON-NLS-1$
            case '>':  return "&gt;"; //$NON-NLS-1$
            case '"':  return "&quot;"; //$NON-NLS-1$
            case '\'': return "&apos;"; //$NON-NLS-1$
            default:   return null;
        }
    }
}

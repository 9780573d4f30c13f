package com.cylavan.util;

import java.io.IOException;
import java.io.Reader;

/**
 * A Reader that passes its source line by line through processLine and reads out the text each
 * call returns, then the text endofInput returns. Subclasses such as EOLReader transform lines.
 */
public abstract class LineProcessor extends Reader
{
    /** The lines being processed. */
    protected LineReader m_source;

    /** Text of the current line not yet read out, or null. */
    private Reader m_pending = null;
    private boolean m_bEndOfInput = false;

    protected LineProcessor(LineReader source)
    {
        super(source);
        m_source = source;
    }

    /**
     * Returns the text to produce for one line, or null for none.
     *
     * @param line the line without its line end.
     * @param lineType the line end that followed it, as LineReader.getLastEOL() reports it; 3
     *        means the input ended without one.
     */
    public abstract Reader processLine(String line, int lineType) throws IOException;

    /**
     * Returns text to produce after the last line, or null for none.
     */
    public abstract Reader endofInput() throws IOException;

    /**
     * Returns lineSep in the form to use for the given encoding.
     */
    protected static String convertUnicodeEol(String lineSep, Encoding encoding)
    {
        return FileUtils.convertUnicodeEol(lineSep, encoding);
    }

    public int read(char[] cbuf, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        synchronized (lock)
        {
            while (true)
            {
                if (m_pending != null)
                {
                    int n = m_pending.read(cbuf, off, len);
                    if (n > 0)
                        return n;
                    m_pending = null;
                }
                // endofInput is asked once; after its text the stream stays at its end.
                if (m_bEndOfInput)
                    return -1;
                String line = m_source.readLine();
                if (line == null)
                {
                    m_bEndOfInput = true;
                    m_pending = endofInput();
                }
                else
                    m_pending = processLine(line, m_source.getLastEOL());
            }
        }
    }

    public void close() throws IOException
    {
        m_source.close();
    }
}

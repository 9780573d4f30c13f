/*
 * Buffers chars from a wrapped Reader, with mark and reset, and adds a readLine that accepts CR,
 * LF or CRLF terminators, records which kind ended the last line and counts each kind for
 * getEOLFormat. Every read path refills through fill, which first moves the marked tail to the
 * buffer front while a mark is active. On the first readLine, EncodingInfo is built from the first
 * four buffer chars taken as bytes. When it reports a Unicode form, lines are split by matching
 * multi-char terminator sequences instead of single chars. State is guarded by the Reader lock,
 * and close drops the buffer so later calls fail in ensureOpen.
 */
package com.cylavan.util;

import com.cylavan.File;

import java.io.IOException;
import java.io.Reader;

// -----------------------------------------------------------------------------
public class LineReader extends Reader
{
    /**
     * Terminator kinds stored in m_lastEOL and counted by tally; EOL_EOF stands for a line ended
     * by end of input, which tally ignores.
     */
    private static final int EOL_CR = 0;
    private static final int EOL_LF = 1;
    private static final int EOL_CRLF = 2;
    protected static final int EOL_EOF = 3;

    /**
     * Negative states of m_markedChar, which reset reports with different messages.
     */
    protected static final int INVALIDATED = -2;
    protected static final int UNMARKED    = -1;

    protected static final int m_defaultCharBufferSize     = 65536;
    protected static final int m_defaultExpectedLineLength = 80;

    /**
     * Until the first readLine this holds the platform's unknown id rather than one of the EOL_
     * constants.
     */
    protected int m_lastEOL = Platform.EOL.UNKNOWN.getID();
    protected Reader m_in;
    protected char[] m_cb;
    protected int m_nChars;
    protected int m_nextChar;
    /**
     * As an int field this starts at 0, and because m_readAheadLimit is 0 the first fill turns it
     * into INVALIDATED.
     */
    protected int m_markedChar;
    protected int m_readAheadLimit = 0;
    protected EncodingInfo m_encodingInfo = null;

    /**
     * Set once the wrapped reader reports end of input and never cleared.
     */
    private boolean m_bHitEof = false;

    // -------------------------------------------------------------------------
    public LineReader(Reader in, int inSize)
    {
        super(in);
        // EncodingInfo reads the first four buffer entries, so smaller buffers are refused.
        if (inSize < 4)
            throw new IllegalArgumentException(Res.getString("BUFFER_SIZE_LT_4"));
        m_in = in;
        m_cb = new char[inSize];
        m_nChars = 0;
        m_nextChar = 0;
    }

    // -------------------------------------------------------------------------
    public LineReader(Reader in)
    {
        this(in, m_defaultCharBufferSize);
    }

    protected void ensureOpen() throws IOException
    {
        if (m_in == null)
            throw new IOException(Res.getString("STREAM_CLOSED"));
    }

    // -------------------------------------------------------------------------
    protected void fill() throws IOException
    {
        int dst;
        // While a mark is active, the chars from the mark to m_nextChar must survive. Example:
        // mark 10, m_nextChar 50, limit 100 and a 65536-char buffer give 40, below the limit, so
        // cb[10..50) moves to cb[0..40), the mark becomes 0 and new input lands from index 40.
        if (m_markedChar > UNMARKED)
        {
            dst = m_nextChar - m_markedChar;
            if (dst >= m_readAheadLimit)
            {
                m_markedChar = INVALIDATED;
                m_readAheadLimit = 0;
                dst = 0;
            }
            else
            {
                if (m_readAheadLimit <= m_cb.length)
                {
                    System.arraycopy(m_cb, m_markedChar, m_cb, 0, dst);
                }
                else
                {
                    // A limit larger than the buffer grows it to exactly the limit, so m_cb can be
                    // replaced here.
                    char[] ncb = new char[m_readAheadLimit];
                    System.arraycopy(m_cb, m_markedChar, ncb, 0, dst);
                    m_cb = ncb;
                }
                m_markedChar = 0;
            }
        }
        else
        {
            dst = 0;
        }
        int n;
        // A zero-length read is retried, so fill returns only on data or end of input.
        do
        {
            n = m_in.read(m_cb, dst, m_cb.length - dst);
        }
        while (n == 0);
        // At end of input m_nChars and m_nextChar keep their old values, and callers detect it by
        // m_nextChar still being at or past m_nChars.
        if (n > 0)
        {
            m_nChars = dst + n;
            m_nextChar = dst;
        }
        if (n < 0)
            m_bHitEof = true;
    }

    // -------------------------------------------------------------------------
    protected EncodingInfo getEncodingInfo()
    {
        // The encoding reflects only what the buffer holds at the first call.
        if (null == m_encodingInfo)
            m_encodingInfo = new EncodingInfo(m_cb);
        return m_encodingInfo;
    }

    // -------------------------------------------------------------------------
    public int read() throws IOException
    {
        synchronized(lock)
        {
            ensureOpen();
            if (m_nextChar >= m_nChars)
            {
                fill();
                if (m_nextChar >= m_nChars)
                    return -1;
            }
            return m_cb[m_nextChar++];
        }
    }

    // -------------------------------------------------------------------------
    public int read(char cbuf[], int off, int len) throws IOException
    {
        synchronized(lock)
        {
            ensureOpen();
            if (m_nextChar >= m_nChars)
            {
                // With the buffer empty, no active mark and a request at least as large as the
                // buffer, chars go straight into cbuf.
                if ((len >= m_cb.length) && (m_markedChar <= UNMARKED))
                    return m_in.read(cbuf, off, len);
                fill();
            }
            if (m_nextChar >= m_nChars)
                return -1;
            // At most one buffer load is returned, so fewer than len chars may come back before
            // end of input.
            int num = Math.min(len, m_nChars - m_nextChar);
            System.arraycopy(m_cb, m_nextChar, cbuf, off, num);
            m_nextChar += num;
            return num;
        }
    }

    // -------------------------------------------------------------------------
    public int getLastEOL()
    {
        return m_lastEOL;
    }

    // -------------------------------------------------------------------------
    public String readLine() throws IOException
    {
        // A final line without a terminator returns from inside the loop, so it keeps EOL_EOF and
        // is not tallied; with nothing collected the result is null.
        m_lastEOL = EOL_EOF;
        StringBuffer line = new StringBuffer(m_defaultExpectedLineLength);

        EncodingInfo info = null;

        synchronized(lock)
        {
            ensureOpen();
            while (true)
            {
                if (m_nextChar >= m_nChars)
                    fill();
                if (m_nextChar >= m_nChars)
                    return (line.length() > 0) ? line.toString() : null;
                if (info == null)
                    info = getEncodingInfo();

                // False from a helper means the line continues into the next buffer load.
                boolean bFoundEol =
                    info.isUnicode() ?
                    readLineUnicode(line, info) :
                    readLineASCII(line, info);

                if (bFoundEol)
                    break;
            }
        }

        tally(m_lastEOL);

        return line.toString();
    }

    /**
     * Appends the chars before the first CR or LF and consumes the terminator, or appends the
     * whole rest and returns false. Example: a buffer ending in ab and CR, then a load starting
     * with LF, yields ab with kind CRLF.
     */
    private boolean readLineASCII(StringBuffer line, EncodingInfo info)
        throws IOException
    {
        boolean eol = false;
        char c = 0;
        int i;

    /* Scan until end of "line" or end of buffer */
      ASCIILineScan:
        for (i = m_nextChar; i < m_nChars; i++)
        {
            c = m_cb[i];
            if ((c == '\n') || (c == '\r'))
            {
                eol = true;
                m_lastEOL = (c == '\n') ? EOL_LF : EOL_CR;
                break ASCIILineScan;
            }
        }

        line.append(m_cb, m_nextChar, i - m_nextChar);
        m_nextChar = i;

        if (eol)
        {
            m_nextChar++;
            if (c == '\r')
            {
                if (m_nextChar >= m_nChars)
                    fill();
                if ((m_nextChar < m_nChars) && (m_cb[m_nextChar] == '\n'))
                {
                    m_nextChar++;
                    m_lastEOL = EOL_CRLF;
                }
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Tries the encoded CR sequence at each position and then the LF sequence right after it, so
     * CR then LF counts as one CRLF. A match appends the preceding text and moves m_nextChar past
     * it; false means the rest of the buffer was appended.
     */
    private boolean readLineUnicode(StringBuffer line, EncodingInfo info)
        throws IOException
    {
        boolean bFoundCR = false;
        boolean bFoundLF = false;
        int i;

        final char[] eolCR = info.getEolCR().toCharArray();
        final char[] eolLF = info.getEolLF().toCharArray();
        // Positions closer than this to the buffer end could hold a cut-off terminator.
        final int    eolLen = eolCR.length + eolLF.length;

    /* Scan until end of "line" or end of buffer */
        for (i = m_nextChar; i < m_nChars; i++)
        {
            // Too close to the end of the buffer to match an EOL: keep the
            // unread part and refill behind it
            if ((!m_bHitEof) && (i + eolLen >= m_nChars))
            {
                line.append(m_cb, m_nextChar, i - m_nextChar);
                m_nextChar = i;

                // This mark replaces any caller mark and makes fill move the unscanned tail to the
                // front. Example: a 16-char full buffer, i 13 and eolLen 4 move 3 chars to the
                // front and read up to 13 behind them.
                this.mark(m_cb.length);

                // This makes fill measure the tail from the mark to the buffer end.
                m_nextChar = m_nChars;
                fill();

                // At end of input fill leaves m_nChars at its old value, so subtracting i leaves
                // the tail length, 3 in the example above.
                if (m_bHitEof)
                    m_nChars -= i;

                m_nextChar = 0;
                i = 0;
            }

            final int eolStart = i;

            i = findUnicodeEolChar(line, '\r', eolStart, info.getEolOffset(), eolCR);
            if (i != eolStart)
                bFoundCR = true;

            final int eolCRpos = i;

            // Starts where a CR match ended, or at the same index when none matched.
            i = findUnicodeEolChar(line, '\n', eolCRpos, info.getEolOffset(), eolLF);
            if (i != eolCRpos)
                bFoundLF = true;

            if (bFoundCR || bFoundLF)
            {
                if (bFoundCR && bFoundLF)
                    m_lastEOL = EOL_CRLF;
                else if (bFoundCR)
                    m_lastEOL = EOL_CR;
                else
                    m_lastEOL = EOL_LF;

                return true;
            }
        }

        line.append(m_cb, m_nextChar, i - m_nextChar);
        m_nextChar = i;

        return false;
    }

    /**
     * Checks that index i plus null_offset holds c and that every entry of bytes matches from i
     * within the buffer. On a match it appends the text from m_nextChar to i and returns the index
     * past the sequence, also stored in m_nextChar. Otherwise it returns i unchanged, which
     * callers compare to detect no match.
     */
    private int findUnicodeEolChar(StringBuffer line, char c, int i, int null_offset, char[] bytes)
        throws IOException
    {
        if (i+null_offset >= m_nChars)
            return i;

        boolean bCharFound = false;

        if (m_cb[i+null_offset] == c)
        {
            bCharFound = true;
            for (int j = 0; j < bytes.length; j++)
            {
                if (  ((i+j) >= m_nChars) ||
                      (m_cb[i+j] != bytes[j]) )
                {
                    bCharFound = false;
                    break;
                }
            }
        }

        if (bCharFound)
        {
            line.append(m_cb, m_nextChar, i - m_nextChar);
            i = i + bytes.length;
            m_nextChar = i;
        }

        return i;
    }

    // -------------------------------------------------------------------------
    public long skip(long n) throws IOException
    {
        synchronized (lock)
        {
            ensureOpen();
            // Zero or negative n returns 0. Example: n 10 with 4 chars buffered takes those 4,
            // refills and takes 6 more; end of input stops early and the count actually skipped is
            // returned.
            long r = n;
            while (r > 0)
            {
                if (m_nextChar >= m_nChars)
                    fill();
                if (m_nextChar >= m_nChars)
                    break;
                long d = m_nChars - m_nextChar;
                if (r <= d)
                {
                    m_nextChar += r;
                    r = 0;
                    break;
                }
                else
                {
                    r -= d;
                    m_nextChar = m_nChars;
                }
            }
            return n - r;
        }
    }

    // -------------------------------------------------------------------------
    public boolean ready() throws IOException
    {
        synchronized (lock)
        {
            ensureOpen();
            return m_nextChar < m_nChars || m_in.ready();
        }
    }

    // -------------------------------------------------------------------------
    public boolean markSupported()
    {
        return true;
    }

    // -------------------------------------------------------------------------
    public void mark(int readAheadLimit) throws IOException
    {
        if (readAheadLimit < 0)
            throw new IllegalArgumentException(Res.getString("READ_AHEAD_LIMIT_LT_0"));
        synchronized (lock)
        {
            ensureOpen();
            // A limit above the buffer length is accepted; fill grows the buffer to fit it.
            m_readAheadLimit = readAheadLimit;
            m_markedChar = m_nextChar;
        }
    }

    // -------------------------------------------------------------------------
    public void reset() throws IOException
    {
        synchronized (lock)
        {
            ensureOpen();
            // A mark is restored even when reading has passed the limit, until a fill drops it.
            if (m_markedChar < 0)
                throw new IOException((m_markedChar == INVALIDATED)
                    ? Res.getString("STREAM_MARK_IS_INVALID")
                    : Res.getString("STREAM_IS_NOT_MARKED"));
            m_nextChar = m_markedChar;
        }
    }

    // -------------------------------------------------------------------------
    public void close() throws IOException
    {
        synchronized (lock)
        {
            // A second close returns at once; a null m_in makes every later ensureOpen throw.
            if (m_in == null)
                return;
            m_in.close();
            m_in = null;
            m_cb = null;
        }
    }


    /**
     * EOL_EOF and any other value leave the counts unchanged.
     */
    private void tally(final int eol)
    {
        switch (eol)
        {
            case EOL_CR:
                m_nCR++;
                break;

            case EOL_LF:
                m_nLF++;
                break;

            case EOL_CRLF:
                m_nCRLF++;
                break;
        }
    }
    private int m_nCR = 0, m_nLF = 0, m_nCRLF = 0;

    /**
     * Strict comparisons in the order CRLF, LF, CR let ties go to the earlier kind, and with no
     * counted lines PLATFORM stays. Example: CRLF 3, LF 3, CR 1 gives FIXED_CRLF.
     */
    public File.EOLFormat getEOLFormat()
    {
        File.EOLFormat format = File.EOLFormat.PLATFORM;

        int max = 0;

        if (m_nCRLF > max)
        {
            format = File.EOLFormat.FIXED_CRLF;
            max = m_nCRLF;
        }

        if (m_nLF > max)
        {
            format = File.EOLFormat.FIXED_LF;
            max = m_nLF;
        }

        if (m_nCR > max)
        {
            format = File.EOLFormat.FIXED_CR;
            max = m_nCR;
        }

        return format.toPropertyValue();
    }

    // -------------------------------------------------------------------------
    // Detects the encoding from the first four chars of the buffer.
    static final class EncodingInfo
    {
        private Encoding m_encoding;
        private int m_charLen;
        private int m_eolOffset;
        private boolean m_bIsUnicode;

        private String m_eolCRLF;
        private String m_eolCR;
        private String m_eolLF;

        /**
         * Each char is narrowed to a byte, keeping its low eight bits.
         */
        EncodingInfo(final char[] chars)
        {
            final byte[] bytes = new byte[4];
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = (byte)chars[i];

            m_encoding = FileUtils.getEncoding(bytes, bytes.length);

            // The offset is the position within a code unit that findUnicodeEolChar checks: the
            // last for big-endian forms, the first for little-endian ones.
            m_charLen = 1;
            m_eolOffset = 0;

            if (m_encoding.equals(Encoding.UTF_16BE))
            {
                m_charLen = 2;
                m_eolOffset = 1;
            }
            else if (m_encoding.equals(Encoding.UTF_16LE))
            {
                m_charLen = 2;
                m_eolOffset = 0;
            }
            else if (m_encoding.equals(Encoding.UTF_32BE))
            {
                m_charLen = 4;
                m_eolOffset = 3;
            }
            else if (m_encoding.equals(Encoding.UTF_32LE))
            {
                m_charLen = 4;
                m_eolOffset = 0;
            }

            // The Unicode path in readLine depends on this separate check, not on the branches
            // above.
            m_bIsUnicode   = FileUtils.isUnicode(bytes, bytes.length);

            m_eolCRLF = FileUtils.convertUnicodeEol("\r\n", m_encoding);
            m_eolCR   = FileUtils.convertUnicodeEol("\r", m_encoding);
            m_eolLF   = FileUtils.convertUnicodeEol("\n", m_encoding);
        }

        public Encoding getEncoding() { return m_encoding; }
        public int getEolLen()        { return m_charLen; }
        public int getEolOffset()     { return m_eolOffset; }
        public boolean isUnicode()    { return m_bIsUnicode; }

        public String getEolCRLF()    { return m_eolCRLF; }
        public String getEolCR()      { return m_eolCR; }
        public String getEolLF()      { return m_eolLF; }
    }
}

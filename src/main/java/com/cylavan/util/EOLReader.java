package com.cylavan.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * EOL reader can convert original text stream to use the given end of line style.
 */

public final class EOLReader extends LineProcessor {

    /** End of line string. */
    private String m_EOL;

    /**
     * Is conversion of the end of line string to the source encoding done.
     */
    private boolean bConverted;

    /**
     * Provide null override.
     */
    public Reader endofInput() {
        // Nothing extra is produced at the end of input.
        return null;
    }

    /**
     * Creates new EOLReader.
     * <p>
     * EOLReader appends the end of line string given as the parameter to each line read.
     *
     * @param rdr
     *        Source line reader.
     * @param straEOL
     *        <code>String</code> with the end of line string
     */

    public EOLReader(LineReader rdr, String straEOL)
            throws IOException {
        super(rdr);
        m_EOL = straEOL;
        bConverted = false;

    }

    /**
     * Process EOL depending on the type read from text file. Returns reader of ready text.
     *
     * @param striLine
     *        Line in String format received from main reader.
     * @param iLinessType
     *        Reader-specific state that characterizes the line read into striLine
     * @return Reader of processed text
     */
    public Reader processLine(String striLine, int iLinessType)
            throws IOException {

        // Converted once, on the first line, using the encoding reported by m_source; later lines
        // reuse the result.
        if (!bConverted) {
            m_EOL = convertUnicodeEol(m_EOL, m_source.getEncodingInfo()
                    .getEncoding());
            bConverted = true;
        }

        // Line type 3 gets no end of line appended.
        if (iLinessType != 3) {
            // Each line gets its own reader holding the line followed by the end of line string.
            return new StringReader(striLine + m_EOL);
        } else {
            return new StringReader(striLine);
        }
    }
}

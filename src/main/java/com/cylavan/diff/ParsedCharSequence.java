/*
 * Splits text into a list of line sequences, either by scanning an in-memory sequence at a
 * delimiter character or by reading lines from a reader or file. File constructors open the
 * stream, optionally decoding with a named encoding, and close it in a finally block. The two
 * reading paths differ: the LineReader path appends each line's ending characters, while the
 * BufferedReader path stores bare lines and records whether the last one was terminated. Lines are
 * kept in order and served by index through the Sequence methods.
 */
package com.cylavan.diff;

import com.cylavan.util.Encoding;
import com.cylavan.util.LineReader;
import com.cylavan.util.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

/**
 * An object which contains segmented lines used for computing the differences between text files.
 */
public final class ParsedCharSequence implements Sequence {
    /**
     * One entry per line in input order; starts with room for 5000 elements and grows by 5000 at a
     * time.
     */
    private Vector m_Lines = new Vector(5000, 5000);
    private CharSequence m_source = null;
    /**
     * Character that parseLines splits on; stays 0 unless the two-argument constructor sets it,
     * and both reader paths reset it to 0.
     */
    private char m_delimiter = 0;
    /**
     * Set only on the BufferedReader path, overwritten for each line so it reflects the last one;
     * stays false for empty input and on the LineReader path.
     */
    private boolean m_endsWithEOL = false;

    public ParsedCharSequence(CharSequence source, char delimiter) throws IOException {
        m_source = source;
        // Must be assigned before parseLines runs, because the scan compares every character
        // against it.
        m_delimiter = delimiter;
        parseLines();
    }

    public ParsedCharSequence(CharSequence source) throws IOException {
        m_source = source;
        parseLines();
    }

    public ParsedCharSequence(Reader reader) throws IOException {
        // An existing BufferedReader is used as is; any other reader is wrapped, and that wrapper
        // is closed here even if reading fails.
        if (reader instanceof BufferedReader) {
            initFromReader((BufferedReader) reader);
        } else {
            BufferedReader bufferedReader = new BufferedReader(reader);
            try {
                initFromReader(bufferedReader);
            } finally {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            }
        }
    }

    public ParsedCharSequence(LineReader reader) throws IOException {
        initFromReader(reader);
    }

    public ParsedCharSequence(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        try {
            initFromReader(reader);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    public ParsedCharSequence(File file, Encoding encoding) throws IOException {
        // Prefers the encoding's platform name for reading and falls back to its general name when
        // that is null.
        String name = encoding.getPlatformNameForReading();
        if (name == null) {
            name = encoding.getName();
        }
        BufferedReader reader = new BufferedReader(openReader(file, name));
        try {
            initFromReader(reader);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    public ParsedCharSequence(File file, boolean slowReader) throws IOException {
        // True reads through BufferedReader, storing lines without endings and tracking
        // endsWithEOL; false reads through LineReader, keeping each line's ending characters.
        if (slowReader) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            try {
                initFromReader(reader);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } else {
            LineReader reader = new LineReader(new BufferedReader(new InputStreamReader(new FileInputStream(file))));
            try {
                initFromReader(reader);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
    }

    public ParsedCharSequence(File file, Encoding encoding, boolean slowReader) throws IOException {
        String name = encoding.getPlatformNameForReading();
        if (name == null) {
            name = encoding.getName();
        }
        if (slowReader) {
            BufferedReader reader = new BufferedReader(openReader(file, name));
            try {
                initFromReader(reader);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } else {
            LineReader reader = new LineReader(new BufferedReader(openReader(file, name)));
            try {
                initFromReader(reader);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }
    }

    /**
     * Closes the file stream if building the decoder fails, for example on an unsupported encoding
     * name, so the open handle is released before the exception propagates.
     */
    private static InputStreamReader openReader(File file, String name) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            return new InputStreamReader(in, name);
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    private String getEOLCharacters(int eolID) {
        return Platform.EOL.fromID(eolID).getEOL();
    }

    private void initFromReader(LineReader reader) throws IOException {
        try {
            m_delimiter = 0;
            String line = reader.readLine();
            while (line != null) {
                // Re-attaches the ending the reader reported for this line, so each stored line
                // carries its own terminator.
                String str = line.concat(getEOLCharacters(reader.getLastEOL()));
                addLine(new StringCharSequence(str));
                line = reader.readLine();
            }
        } finally {
            reader.close();
        }
    }

    private void initFromReader(BufferedReader reader) throws IOException {
        LineReader lineReader = new LineReader(reader);
        try {
            m_delimiter = 0;
            String line = lineReader.readLine();
            while (line != null) {
                // EOL id 3 means the line was not terminated
                m_endsWithEOL = (lineReader.getLastEOL() != 3);
                addLine(new StringCharSequence(line));
                line = lineReader.readLine();
            }
        } finally {
            lineReader.close();
        }
    }

    public void addLine(CharSequence seq) {
        m_Lines.addElement(seq);
    }

	public CharSequence getLine(int idx) {
        return ((CharSequence) m_Lines.elementAt(idx));
    }

    @Override
	public int getSize() {
        return m_Lines.size();
    }

    @Override
	public boolean add(Object char_seq) {
        addLine((CharSequence) char_seq);
        return true;
    }

    @Override
	public Object get(int idx) {
        return getLine(idx);
    }

    public boolean endsWithEOL() {
        return m_endsWithEOL;
    }

    /**
     * Cuts the source into views sharing its characters, each ending with the delimiter, plus a
     * last piece for trailing text without one. For "ab\ncd" with '\n' (length 5), the scan stops
     * at i=2 giving length 3 ("ab\n"), then restarts at 3 and reaches the end giving length 2
     * ("cd"). A source ending in the delimiter adds no empty piece; an empty source adds none.
     */
    private final void parseLines() {
        int i = 0;
        int start = 0;
        int len = m_source.getLength();
        for (int count = 0; i < len; i++, start = i) {
            while ((i < len) && (m_delimiter != m_source.charAt(i))) {
                i++;
            }
            int line_len = 0;
            if (i >= len) {
                line_len = (len - start);
            } else {
                // Adding 1 keeps the delimiter inside this piece.
                line_len = ((i - start) + 1);
            }
            addLine(new SharedCharSequence(m_source, start, line_len));
        }
    }
}

package com.cylavan.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * The TextInputStream class is a subclass of InputStream that converts Unicode
 * characters in the Reader's buffer into a buffer that has at most
 * 1 byte significant data. If the Unicode string contains characters outside
 * the range of 0x0000 thru 0x00FF, an IllegalArgumentException is thrown
 * from the read() method.
 * <p>
 * See the BufferedInputStream for a description on the methods supported by this
 * class.
 */
public final class TextInputStream extends InputStream
{
	/**
	 * Null here marks the stream as closed. A null reader given to the constructor makes every
	 * call that checks ensureOpen fail as closed.
	 */
	private Reader m_source;
	private byte[] single = new byte[1];
	/**
	 * Chars from the reader not yet returned lie in buf[pos..count). Each char becomes one byte,
	 * so counts in chars and bytes agree. A markpos of -1 means no mark.
	 */
	private char[] buf;
	private int count = 0;
	private int pos = 0;
	private int markpos = -1;
	private int marklimit = 0;
	private static int BUF_SIZE = 64 * 1024;

	/**
	 * Constructor
	 *
	 * @param source A java.io.Reader
	 */
	public TextInputStream(Reader source)
	{
		m_source = source;
		buf = new char[BUF_SIZE];
	}

	private void ensureOpen() throws IOException
	{
		if (m_source == null)
			throw new IOException("Stream closed");

	}

	/**
	 * Called only when pos has caught up with count. Keeps the marked region in the buffer while
	 * the mark is valid; otherwise refilling starts over at index 0.
	 */
	private void fill() throws IOException
	{
		if (markpos < 0)
			pos = 0;            /* no mark: throw away the buffer */
		else if (pos >= buf.length)     /* no room left in buffer */
		{
			if (markpos > 0)
			{        /* can throw away early part of the buffer */
				// Example: length 65536, markpos 60000 and pos 65536 move 5536 chars to the front,
				// so pos becomes 5536 and markpos 0.
				int sz = pos - markpos;
				System.arraycopy(buf, markpos, buf, 0, sz);
				pos = sz;
				markpos = 0;
			}
			else if (buf.length >= marklimit)
			{
				markpos = -1;   /* buffer got too big, invalidate mark */
				pos = 0;    /* drop buffer contents */
			}
			else                    /* grow buffer */
			{
				// Doubles up to marklimit: with pos 65536 and marklimit 100000 the new length is
				// 100000, not 131072.
				int nsz = pos * 2;
				if (nsz > marklimit)
					nsz = marklimit;
				char nbuf[] = new char[nsz];
				System.arraycopy(buf, 0, nbuf, 0, pos);
				buf = nbuf;
			}
		}
		// Setting count to pos first leaves nothing available when the reader returns -1 or 0.
		count = pos;
		int n = m_source.read(buf, pos, buf.length - pos);
		if (n > 0)
			count = n + pos;
	}

	/**
	 * Gets the next byte in the stream and advances the position.
	 *
	 * @return the next byte of data in the stream, or -1 if no more data is
	 *         available.
	 * @exception java.io.IOException if the stream is closed or the
	 *                                Reader.read method throws a java.io.IOException.
	 * @exception IllegalArgumentException if the reader text contains characters
	 *                                other than those found in 0x0000-0x00FF.
	 */
	public synchronized int read() throws IOException
	{
		int n = read(single);
		if (n <= 0)
			return n;
		// Masking maps bytes 0x80-0xFF to 128-255, so -1 is returned only at end of stream.
		return (single[0] & 0xFF);
	}

	/**
	 * Gets some bytes from the stream and places them in an array, returning
	 * the number of bytes read. The method extracts at most bytes.length
	 * bytes from the stream.
	 * <p>
	 *  The <code>read</code> method with zero (0) bytes will return zero (0).
	 *
	 * @param bytes the buffer into which data is read.
	 * @return the number of bytes read, or -1 if the end of the
	 *         stream has been reached.
	 * @exception java.io.IOException if the stream is closed or the
	 *                                Reader.read method throws a java.io.IOException.
	 * @exception IllegalArgumentException if the reader text contains characters
	 *                                other than those found in 0x0000-0x00FF.
	 */
	public int read(byte[] bytes) throws IOException
	{
		return read(bytes, 0, bytes.length);
	}

	private int readImpl(byte[] bytes, int offset, int length)
			throws IOException
	{
		int available = count - pos;
		if (available <= 0)
		{
			fill();
			available = count - pos;
			if (available <= 0)
				return -1;
		}
		// Chars before an offending one are already copied into bytes, but pos is not advanced. A
		// retry therefore throws at the same char again.
		int copy = (available < length) ? available : length;
		for (int i = 0; i < copy; i++)
		{
			char c = buf[pos + i];
			if (c < 0x00 || c > 0xFF)
				throw new IllegalArgumentException("non text chars");
			bytes[offset + i] = (byte) c;
		}
		pos += copy;
		return copy;
	}

	/**
	 * Gets some bytes from the stream and places them in an array, allowing the
	 * specification of the starting offset and the number of bytes to read.
	 *
	 * @param bytes  the buffer into which data is read.
	 * @param offset the position to start writing the data into the buffer.
	 * @param length the maximum number of bytes to read.
	 * @return the number of bytes read, or -1 if the end of the
	 *         stream has been reached.
	 * @exception java.io.IOException if the stream is closed or the
	 *                                Reader.read method throws a java.io.IOException.
	 * @exception IllegalArgumentException if the reader text contains characters
	 *                                other than those found in 0x0000-0x00FF.
	 */
	public synchronized int read(byte[] bytes, int offset, int length)
			throws IOException
	{
		ensureOpen();
		// The OR is negative if any term is, and an overflowing offset + length also goes
		// negative. Example: offset 2, length 5 and bytes.length 6 give 6 - 7 = -1, which throws.
		if ((offset | length | (offset + length) | (bytes.length - (offset + length))) < 0)
			throw new IndexOutOfBoundsException();
		else if (length == 0)
			return 0;

		int n = readImpl(bytes, offset, length);
		if (n <= 0)
			return n;
		// try to read more
		while (n < length)
		{
			int amt = readImpl(bytes, offset + n, length - n);
			if (amt <= 0)
				break;
			n += amt;
		}
		return n;
	}

	/**
	 * Skips over a number of bytes from the stream. The next read starts right
	 * after the skipped bytes.
	 *
	 * @param num the number of bytes to skip.
	 * @return the number of bytes actually skipped. This may be less than the
	 *         number requested if the end of the stream was reached.
	 * @exception java.io.IOException if the stream is closed or the
	 *                                Reader.read or Reader.skip method throws a java.io.IOException.
	 */
	public synchronized long skip(long num) throws IOException
	{
		ensureOpen();
		if (num <= 0)
			return 0;

		// With no mark and nothing buffered, skipping goes straight to the reader, which counts
		// chars. Those skipped chars are never checked against the 0x00FF range. At end of stream
		// 0 is returned, not -1.
		long avail = count - pos;
		if (avail <= 0)
		{
			// If no mark position set then don't keep in buffer
			if (markpos < 0)
				return m_source.skip(num);

			// Fill in buffer to save bytes for reset
			fill();
			avail = count - pos;
			if (avail <= 0)
				return 0;
		}
		long skipped = (avail < num) ? avail : num;
		pos += skipped;
		return skipped;
	}

	/**
	 * Returns the number of bytes available on this stream.
	 *
	 * @return the number of available bytes.
	 * @exception java.io.IOException if an I/O error has occurred.
	 */
	public synchronized int available() throws IOException
	{
		ensureOpen();
		// Counts only buffered bytes; 0 does not mean end of stream.
		return count - pos;
	}

	/**
	 * Sets the current stream position in order to
	 * implement the {@link #reset() reset} method.
	 * <p>
	 * The <code>mark</code> method remembers the current position in the
	 * stream.
	 *
	 * @param readlimit the maximum limit of bytes that can be read before the
	 *                  mark position becomes invalid.
	 */
	public synchronized void mark(int readlimit)
	{
		// readlimit is in chars, which equal bytes here, and is not checked. fill drops the mark
		// once a full buffer already holds marklimit chars.
		marklimit = readlimit;
		markpos = pos;
	}

	/**
	 * Return to the most recent marked position in the stream.
	 *
	 * @exception java.io.IOException if the stream has not been marked or
	 *                                if the mark has been invalidated.
	 */
	public synchronized void reset() throws IOException
	{
		ensureOpen();
		if (markpos < 0)
			throw new IOException("Resetting to invalid mark");
		// The mark is kept, so repeated resets return to the same position.
		pos = markpos;
	}

	/**
	 * Returns <code>true</code> if this stream type supports the
	 * <code>mark</code> and <code>reset</code> methods.
	 *
	 * @return <code>true</code>.
	 */
	public boolean markSupported()
	{
		return true;
	}

	/**
	 * Closes the stream and releases any associated system resources.
	 *
	 * @exception java.io.IOException if the Reader.close method throws
	 *                                a java.io.IOException
	 */
	public void close() throws IOException
	{
		if (m_source == null)
			return;
		m_source.close();
		m_source = null;
		// Reads stay off buf after this because every read path calls ensureOpen first. A second
		// close returns early.
		buf = null;
	}
}

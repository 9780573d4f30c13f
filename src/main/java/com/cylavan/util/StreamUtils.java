package com.cylavan.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A utility class containing some useful methods for dealing with input and output streams.
 */
public final class StreamUtils
{
	/**
	 * The interface for listening to I/O transfer events.
	 */
	public interface Listener
	{
		/**
		 * Called when bytes have been transferred.
		 *
		 * @param transferCount The number of bytes transferred.
		 * @return a continuation flag; bufferedTransfer does not check it.
		 */
		boolean bytesTransferred(int transferCount);
	}

	/**
	 * The class cannot be instantiated.
	 */
	private StreamUtils()
	{
	}

	/**
	 * Copies a file to a directory, using the original's file name for the destination file.
	 *
	 * @param src     The source file.
	 * @param destDir The destination directory.
	 * @return The created file.
	 * @exception IOException If an I/O error occurs.
	 */
	public static File copy(File src, String destDir) throws IOException
	{
		// The new file takes the source's bare name, without its path.
		return copy(src, destDir, src.getName());
	}

	/**
	 * Copies a file to a directory, specifying the name of the new file.
	 *
	 * @param src      The source file.
	 * @param destDir  The destination directory.
	 * @param destName The name of the destination file.
	 * @return The created file.
	 * @exception IOException If an I/O error occurs.
	 */
	public static File copy(File src, String destDir, String destName)
			throws IOException
	{
		// destFile stays null only if opening the source throws, and then the exception
		// propagates, so the method never returns null.
		File destFile = null;
		InputStream in = null;
		OutputStream out = null;
		try
		{
			in = new FileInputStream(src);
			destFile = new File(destDir, destName);
			out = new FileOutputStream(destFile);
			// 64 * 1024 = 65536 bytes per chunk.
			bufferedTransfer(in, out, 64 * 1024);
		}
		finally
		{
			// Both streams are opened in this method, so both are closed here; bufferedTransfer
			// closes neither.
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}

		return destFile;
	}

	/**
	 * Buffered transfer of bytes from the input stream to the output stream.
	 * The stream data is read and written in chunks of the specified size.
	 *
	 * @param source     The source input stream.
	 * @param target     The target output stream.
	 * @param bufferSize The buffer size.
	 * @return The total number of bytes transferred.
	 * @exception IOException If an I/O error occurs
	 */
	public static long bufferedTransfer(InputStream source, OutputStream target,
										int bufferSize)
			throws IOException
	{
		return bufferedTransfer(source, target, bufferSize, null);
	}

	/**
	 * Reads the input stream and discards the bytes.
	 *
	 * @param source     The source input stream.
	 * @param bufferSize The buffer size.
	 * @return The total number of bytes transferred.
	 * @exception IOException If an I/O error occurs
	 */
	public static long eatStream(InputStream source, int bufferSize)
			throws IOException
	{
		// A null target means bytes are only counted and then discarded.
		return bufferedTransfer(source, null, bufferSize, null);
	}

	/**
	 * Reads the input stream and discards the bytes. The MD5 digest is also
	 * computed.
	 *
	 * @param source     The source input stream.
	 * @param bufferSize The buffer size.
	 * @param md5        The MD5 object for calculating the digest.
	 * @return The total number of bytes transferred.
	 * @exception IOException If an I/O error occurs
	 */
	public static long eatStream(InputStream source, int bufferSize, MD5 md5)
			throws IOException
	{
		return bufferedTransfer(source, null, bufferSize, md5);
	}

	/**
	 * Buffered transfer of bytes from the input stream to the output stream.
	 * The stream data is read and written in chunks of the specified size. An
	 * MD5 digest is also computed.
	 *
	 * @param source     The source input stream.
	 * @param target     The target output stream.
	 * @param bufferSize The buffer size.
	 * @param md5        The MD5 object for calculating the digest (may be null).
	 * @return The total number of bytes transferred.
	 * @exception IOException If an I/O error occurs
	 */
	public static long bufferedTransfer(InputStream source, OutputStream target,
										int bufferSize, MD5 md5) throws IOException
	{
		return bufferedTransfer(source, target, bufferSize, md5, null);
	}

	/**
	 * Buffered transfer of bytes from the input stream to the output stream.
	 * The stream data is read and written in chunks of the specified size. An
	 * MD5 digest is also computed.
	 *
	 * @param source     The source input stream.
	 * @param target     The target output stream.
	 * @param bufferSize The buffer size.
	 * @param md5        The MD5 object for calculating the digest (may be null).
	 * @param listener   A listener to be notified when bytes have been transferred.
	 * @return The total number of bytes transferred.
	 * @exception IOException If an I/O error occurs
	 */
	public static long bufferedTransfer(InputStream source, OutputStream target,
										int bufferSize, MD5 md5, Listener listener) throws IOException
	{
		// md5Impl is non-null exactly when md5 is, so the setData call below always has a digest
		// to read.
		MD5.MD5Impl md5Impl = null;
		if (md5 != null)
			md5Impl = new MD5.MD5Impl();

		long totalTransferred = 0;

		// Zero or negative sizes fall back to 65536 bytes.
		if (bufferSize <= 0)
			bufferSize = 64 * 1024;

		// Neither wrapper is closed, so source and target stay open and remain owned by the
		// caller.
		InputStream in = new BufferedInputStream(source, bufferSize);
		OutputStream out = null;

		if (target != null)
			out = new BufferedOutputStream(target, bufferSize);

		byte[] buffer = new byte[bufferSize];
		int transferred = 0;

		if (md5Impl != null)
			md5Impl.reset();

		// Only end of stream (-1) stops the loop. The listener's return value is ignored, so a
		// listener cannot cancel the transfer.
		while (transferred != -1)
		{
			transferred = in.read(buffer, 0, bufferSize);
			if (transferred != -1)
			{
				totalTransferred += transferred;
				if (out != null)
					out.write(buffer, 0, transferred);
				if (md5Impl != null)
					md5Impl.update(buffer, 0, transferred);

				// Notify the listener, if present.
				if (listener != null)
					listener.bytesTransferred(transferred);
			}
		}

		// Without this flush, the final partial chunk held by the BufferedOutputStream would never
		// reach target, since the wrapper is not closed.
		if (out != null)
			out.flush();
		// An empty source still stores a digest, the one for zero bytes, and the method returns 0.
		if (md5 != null)
			md5.setData(md5Impl.digest());

		return totalTransferred;
	}
}

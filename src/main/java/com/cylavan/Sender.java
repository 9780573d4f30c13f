/*
 * Supplies the content of an upload from either a file or a caller's InputStream. getStream builds
 * the stream to send once, through streamToSend, and caches it in m_stream. Binary content passes
 * through unchanged. Text is read byte-per-char by IdentityReader, its line endings are rewritten
 * to the requested EOL, it is optionally keyword-expanded, and it is turned back into bytes by
 * TextInputStream. FileSender can reopen its file after prepareForRetry clears the cache;
 * StreamSender allows a retry only until its source has first been taken.
 */
package com.cylavan;

import com.cylavan.util.EOLReader;
import com.cylavan.util.LineProcessor;
import com.cylavan.util.LineReader;
import com.cylavan.util.TextInputStream;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

abstract class Sender
{
	private final boolean m_bIsBinary;
	private final boolean m_bUsesKeywords;
	
	/**
	 * Stays null until the first getStream call. FileSender.close resets it, so the next getStream
	 * rebuilds from a fresh source.
	 */
	protected InputStream m_stream; 
	
	private static final class StreamSender extends Sender
	{
		private final InputStream mySource;
		
		/**
		 * Set when the source is first handed out; from then on a retry is refused because the
		 * stream cannot be rewound.
		 */
		private boolean m_bStarted = false;
		
		private StreamSender(boolean a_bIsBinary, boolean a_bUsesKeywords, InputStream a_source)
		{
			super(a_bIsBinary, a_bUsesKeywords);
			
			mySource = a_source;
		}
		
		public boolean isRetrySupported()
		{
			return !m_bStarted;
		}
		
		public void prepareForRetry()
		{
			// do nothing...
			// cannot rewind an InputStream
		}
		
		protected InputStream getSource() throws IOException
		{
			m_bStarted = true;
			
			return mySource;
		}
		
		public void close()
		{
			// do nothing...
			// caller is responsible for the cleanup
		}
	}

	private static final class FileSender extends Sender
	{
		private final java.io.File myFile;
		private final InputStream myFIS;
	
		private FileSender(boolean a_bIsBinary, boolean a_bUsesKeywords, java.io.File a_file, InputStream a_fis)
		{
			super(a_bIsBinary, a_bUsesKeywords);
			
			myFile = a_file;
			myFIS = a_fis;
		}
		
		public boolean isRetrySupported()
		{
			return true;
		}
		
		public void prepareForRetry()
		{
			// close the m_stream, getSource will 
			// reopen myFile
			
			close();
		}
		
		public long getEstimatedSize()
		{
			// This is the byte length on disk; it can differ from what is sent once line endings
			// are converted or keywords expanded.
			return myFile.length();
		}
		
		protected InputStream getSource() throws IOException
		{
			// Wraps a freshly opened stream on myFile in a 64 KB buffer.
			return new BufferedInputStream(new FileInputStream(myFile), 65536);
		}
		
		public void close()
		{
			if (m_stream != null)
			{
				try
				{
					m_stream.close();
				}
				catch (IOException e)
				{
					// ignore
				}
				
				// Clearing the cache makes the next getStream reopen the file through getSource.
				m_stream = null;
			}
			
			if (myFIS != null)
			{
				try
				{
					myFIS.close();	
				}
				catch (IOException e)
				{
					// ignore
				}
			}
		}
	}
	
	public Sender(boolean a_bIsBinary, boolean a_bUsesKeywords)
	{
		m_bIsBinary = a_bIsBinary;
		m_bUsesKeywords = a_bUsesKeywords;
	}

	public InputStream getStream(String a_sEOL) throws IOException
	{
		// The stream is built only once; while a cached stream exists, the a_sEOL passed on later
		// calls is ignored.
		if (m_stream == null)
		{
			m_stream = streamToSend(getSource(), m_bIsBinary, m_bUsesKeywords, a_sEOL);
		}
		
		return m_stream;
	}
	
	public long getEstimatedSize()
	{
		// only meaninful for FileSenders
		return -1;
	}
	
	public abstract boolean isRetrySupported();
	
	public abstract void prepareForRetry();
	
	protected abstract InputStream getSource() throws IOException;
	
	protected static FileInputStream getFIS(java.io.File a_file)
	{
		try
		{
			return new FileInputStream(a_file);
		}
		catch (IOException e)
		{
			// ignore
		}
		return null;
	}
	
	public abstract void close();
	
	public static InputStream streamToSend(InputStream a_fis, boolean a_bIsBinary, boolean a_bUsesKeywords, String a_sEOL) throws IOException
	{
		if(a_bIsBinary)
		{
			// The same stream is returned, with no buffering or conversion added.
			return a_fis;
		}
		else
		{
			// Each byte becomes one char, line endings are rewritten to a_sEOL, and keyword
			// expansion, if any, runs on the converted lines.
			LineProcessor eolr = new EOLReader(new LineReader(new IdentityReader(a_fis)), a_sEOL);
			if(a_bUsesKeywords)
			{
				eolr = new File.KeywordReader(new LineReader(eolr), new Keywords().getKeywords(), false, null);
			}
			
			return new TextInputStream(eolr);								
		}
	}
	
	public static InputStream streamForCompareMD5(java.io.File a_local, boolean a_bIsBinary, boolean a_bUsesKeywords) throws IOException
	{
		InputStream stream = null;
		InputStream result = null;
		
		try
		{
			stream = new FileInputStream(a_local);
			// Fixed CRLF endings make the result independent of the line endings in the local
			// file.
			result = streamToSend(stream, a_bIsBinary, a_bUsesKeywords, File.EOLFormat.FIXED_CRLF.getEOL());
		}
		catch (IOException e)
		{
			// clean up the stream...
			if (stream != null)
			{
				stream.close();
			}
			throw e;
		}
		
		return result; 
	}

	final static class IdentityReader extends Reader
	{
		public IdentityReader(InputStream a_input)
		{
			m_input = a_input;
			tmp = new byte[65536];
		}

		public void close()
		throws IOException
		{
			m_input.close();
		}

		/**
		 * Keeps reading in chunks of at most 64 KB until len chars are filled or input ends, so a
		 * short read from the underlying stream does not end the call. It returns -1 only when end
		 * of input comes before any char is read.
		 */
		public int read(char cbuf[], int off, int len)
		throws IOException
		{
			int result = 0;

			int toReade = len;

			while (toReade > 0)
			{
				int instep = tmp.length;

				if(toReade < instep)
				{
					instep = toReade;
				}

				int instepRead = m_input.read(tmp, 0, instep);

				if(instepRead == -1)
				{
					if(result == 0)
					{
						result = -1;
					}

					break;
				}

				// we want no sign extension.
				for(int i = 0; i < instepRead; i++)
				{
					// Byte -23 (0xE9) masked with 0xff gives 233, so the char is 233 rather than
					// the sign-extended 0xFFE9.
					cbuf[off + result++] = (char) (((int) tmp[i]) & 0xff);
				}

				toReade -= instepRead;
			}

			return result;
		}

		private InputStream m_input;
		private final byte tmp[];
	}

	public static Sender getSender(java.io.File a_file, boolean a_bIsBinary, boolean a_bUsesKeywords)
	{
		final java.io.File sourceFile = a_file;
		// getFIS returns null when the file cannot be opened; close skips a null stream.
		final FileInputStream fis = getFIS(a_file);
		
		return new FileSender(a_bIsBinary, a_bUsesKeywords, sourceFile, fis);
	}
	
	public static Sender getSender(InputStream a_stream, boolean a_bIsBinary, boolean a_bUsesKeywords)
	{
		// close does nothing for this sender, so the caller keeps ownership of a_stream.
		return new StreamSender(a_bIsBinary, a_bUsesKeywords, a_stream);
	}
	
}

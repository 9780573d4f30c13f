/*
 * Keeps a list of host:port to repository GUID entries that mirrors a text file of "key=value"
 * lines. Each public method holds a FileLock on the store file and calls reloadIfNeeded first, so
 * the in-memory Vector is refreshed whenever the file's modification time differs from the last
 * one seen. After that the method reads the list or edits it. save rewrites the whole file only
 * when updateEntry reports a change. The methods are synchronized, so threads in one process take
 * turns with m_entries and m_lastMod.
 */
package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.Encoding;
import com.cylavan.util.GUID;
import com.cylavan.util.ISO8601;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Utility class for maintaining a mapping between repositories (identified by hostname and port) and last known
 * repository IDs that were used on those repositories.
 */
public final class CylaVanRepositoryIDs
{
	//////////////////////////////////////////////////////////////////////////////////
	// REPOSITORY_ID MAPPING
	//////////////////////////////////////////////////////////////////////////////////

	private static final String FILE_NAME = "cylavan-repository-ids.txt"; //$NON-NLS-1$
	private final java.io.File m_propFile;

	private static final class Entry
	{
		public String hostport;
		public GUID guid;

		public Entry(String hostport, GUID guid)
		{
			this.guid = guid;
			this.hostport = hostport;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (obj instanceof Entry)
			{
				final Entry other = (Entry) obj;
				return other.guid.equals(this.guid) && other.hostport.equals(this.hostport);
			}
			return false;
		}

		@Override
		public int hashCode()
		{
			// Combines both fields, matching equals, which compares both the GUID and the
			// hostport.
			return guid.hashCode() + (47 * hostport.hashCode());
		}
	}

	private Vector m_entries = new Vector();
	/**
	 * -1 never equals a real modification time, so the first reloadIfNeeded on an existing file
	 * always reads it.
	 */
	private long m_lastMod = -1;

	public CylaVanRepositoryIDs() throws IOException
	{
		this(CylaVanRepositoryIDs.getDefaultFile());
	}

	/** Uses the given file as the store. */
	public CylaVanRepositoryIDs(java.io.File storeFile) throws IOException
	{
		if (storeFile == null)
			Assert.nullArgument("java.io.File"); //$NON-NLS-1$

		m_entries = new Vector();
		m_lastMod = -1;
		m_propFile = storeFile;
	}

	public static java.io.File getDefaultFile() throws IOException
	{
		// The store sits in the same directory as the ServerInfoCollection default file.
		return new java.io.File(ServerInfoCollection.getDefaultFile().getParent(), CylaVanRepositoryIDs.FILE_NAME);
	}

	/**
	 * Find all hostname:port combos that match the unique repository ID.
	 */
	public synchronized String[] find(GUID guid) throws IOException
	{
		if (guid == null)
			Assert.nullArgument("GUID"); //$NON-NLS-1$

		Vector hits = new Vector();
		FileLock lock = new FileLock(m_propFile);
		try
		{
			reloadIfNeeded();
			for (int i = 0, c = m_entries.size(); i < c; i++)
			{
				Entry ent = (Entry) m_entries.get(i);
				if (guid.equals(ent.guid))
					hits.addElement(ent.hostport);
			}
		}
		finally
		{
			lock.release();
		}
		// Hits come out in list order, and save always puts its entry at the front, so the most
		// recently saved host:port comes first.
		return (String[]) hits.toArray(new String[hits.size()]);
	}

	/**
	 * Associate GUID with hostname/port
	 */
	public synchronized void save(String hostname, int port, GUID guid) throws IOException
	{
		if (hostname == null)
			Assert.nullArgument("String", "host"); //$NON-NLS-1$ //$NON-NLS-2$
		if (guid == null)
			Assert.nullArgument("GUID"); //$NON-NLS-1$

		FileLock lock = new FileLock(m_propFile);
		try
		{
			reloadIfNeeded();
			// The key joins host and port with a colon, so a host of "host" and port 1234 give
			// "host:1234".
			if (updateEntry(hostname + ":" + port, guid)) //$NON-NLS-1$
				saveFile();
		}
		finally
		{
			lock.release();
		}
	}

	/**
	 * Return an array with all known GUIDs
	 */
	public synchronized GUID[] getAllKnownIDs() throws IOException
	{
		Hashtable ht = new Hashtable();
		FileLock lock = new FileLock(m_propFile);
		try
		{
			reloadIfNeeded();
			for (int i = 0, c = m_entries.size(); i < c; i++)
			{
				Entry ent = (Entry) m_entries.get(i);
				// The Hashtable works as a set, so a GUID mapped from several host:port keys is
				// returned once, in no defined order.
				ht.put(ent.guid, Boolean.TRUE);
			}
		}
		finally
		{
			lock.release();
		}
		return (GUID[]) ht.keySet().toArray(new GUID[0]);
	}

	/**
	 * Reloads the one-to-many file into memory if it has changed.
	 */
	private void reloadIfNeeded() throws IOException
	{
		// A missing file leaves the current in-memory entries untouched.
		if (!m_propFile.exists())
			return;

		long mod = m_propFile.lastModified();
		if (mod != m_lastMod)
		{
			final int NUM_TRIES = 3;
			IOException ioe = null;
			// Tries up to three reads. Each read fills a fresh Vector and replaces m_entries only
			// after a full load, so a failed read never leaves a half-filled list. The last
			// IOException is rethrown only if every attempt fails.
			for (int i = 0; i < NUM_TRIES; i++)
			{
				Vector entries = new Vector();
				InputStream propFile = null;
				try
				{
					propFile = new BufferedInputStream(new FileInputStream(m_propFile));
					loadFrom(propFile, entries);
					m_entries = entries;
					m_lastMod = m_propFile.lastModified();
					// Succeed, no IOE.
					ioe = null;
					break;
				}
				catch (IOException e)
				{
					ioe = e;
				}
				finally
				{
					if (propFile != null)
						propFile.close();
				}
			}
			if (ioe != null)
				throw ioe;
		}
	}

	/**
	 * Loads the lines of key=value from the file into memory.
	 */
	private void loadFrom(InputStream in, Vector entries) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, Encoding.UTF_8.getPlatformNameForReading()));

		String line = reader.readLine();
		while (line != null)
		{
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#")) //$NON-NLS-1$
			{
				try
				{
					// Splits on the last '=', so "a=b=X" gives key "a=b". equals > 0 skips lines
					// with no '=' or an empty key. A value the GUID constructor rejects with a
					// RuntimeException drops only that line.
					int equals = line.lastIndexOf('=');
					if (equals > 0)
					{
						String key = line.substring(0, equals);
						String value = line.substring(equals + 1);

						GUID id = new GUID(value);
						entries.addElement(new Entry(key, id));
					}
				}
				catch (RuntimeException re)
				{
					// skip malformed line
				}
			}
			line = reader.readLine();
		}
	}

	/**
	 * Updates the internal table, making the specified mapping first in the list. Returns true if the file needs to be
	 * rewritten.
	 */
	private boolean updateEntry(String hostport, GUID guid)
	{
		Entry entry;
		int index = -1;
		boolean changed = false;
		// Stops at the first entry with the same hostport and marks a change if its GUID differs.
		// An earlier entry holding the same GUID under another hostport also counts as a change.
		// Example: the list is [A:1=g1, B:2=g2] and B:2 is saved with g1. The entry at 0 shares g1
		// and the entry at 1 has a different GUID, so B:2 moves to the front: [B:2=g1, A:1=g1].
		for (int i = 0, c = m_entries.size(); i < c; i++)
		{
			entry = (Entry) m_entries.get(i);
			if (hostport.equals(entry.hostport))
			{
				index = i;
				if (!guid.equals(entry.guid))
					changed = true;
				break;
			}
			else if (guid.equals(entry.guid))
			{
				changed = true;
			}
		}

		// Returns false only when the hostport already maps to this GUID and no earlier entry
		// shares it. A new hostport is always inserted.
		if (!changed && index != -1)
		{
			return false;
		}
		else
		{
			// Remove old
			if (index != -1)
				m_entries.remove(index);

			// Insert at top
			entry = new Entry(hostport, guid);
			m_entries.insertElementAt(entry, 0);
			return true;
		}
	}

	/**
	 * Saves the lines of key=value to disk.
	 */
	private void saveFile() throws IOException
	{
		OutputStream propFile = null;
		try
		{
			// FileOutputStream truncates the file, and the whole list is then written out again.
			propFile = new BufferedOutputStream(new FileOutputStream(m_propFile));
			saveTo(propFile, m_entries);
		}
		finally
		{
			if (propFile != null)
				propFile.close();
		}
		// Recording the new time stops the next reloadIfNeeded from rereading this process's own
		// write.
		m_lastMod = m_propFile.lastModified();
	}

	/**
	 * Saves the lines of key=value to a file.
	 */
	private void saveTo(OutputStream out, Vector entries) throws IOException
	{
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, Encoding.UTF_8.getPlatformNameForWriting()));

		// Header lines start with '#', and the blank line is empty, so loadFrom skips all three.
		writer.write("# Maps host:port -> Last Known Repository ID");
		writer.newLine();
		writer.write("# Last updated: " + ISO8601.toGMTString(System.currentTimeMillis())); //$NON-NLS-1$
		writer.newLine();
		writer.newLine();

		for (int i = 0, c = m_entries.size(); i < c; i++)
		{
			Entry entry = (Entry) m_entries.get(i);
			// Each entry is written as hostport=canonical GUID in list order, the same form
			// loadFrom parses.
			writer.write(entry.hostport);
			writer.write("=");
			writer.write(entry.guid.getCanonicalFormat());
			writer.newLine();
		}
		// The flush is needed because saveFile closes only the underlying stream, which does not
		// empty this writer's buffer.
		writer.flush();
	}

}

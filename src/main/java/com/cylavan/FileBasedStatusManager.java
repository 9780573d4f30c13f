/*
 * Keeps per-file workspace sync records (repository id, object ids, revisions, dot notation, size,
 * time and MD5) in small binary database files, one per work folder. Each database lives either in
 * a ".sbas" subfolder of that folder or in a hashed subfolder of a central directory.
 * FileBasedStatusManager maps a file's canonical parent folder to a SyncDB and keeps recently used
 * SyncDBs in a circular LRU list, evicting from the tail once the total record count exceeds
 * maxRecords. Each SyncDB caches its file in hashtables and reloads it when the file's time or
 * size changes. For each change it takes a lock by deleting a lock file and releases it by
 * recreating it; writes first try to append or overwrite one record in place and otherwise rewrite
 * the whole file, rolling the in-memory maps back on failure.
 */
package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.DotNotation;
import com.cylavan.util.FileAccess;
import com.cylavan.util.FileUtils;
import com.cylavan.util.GUID;
import com.cylavan.util.MD5;
import com.cylavan.util.Platform;
import com.cylavan.util.UTF8;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Locale;

final public class FileBasedStatusManager {
  /**
   * m_serverIDs holds repository id strings already seen, so equal ids read from different files
   * share one String; dbs maps a folder path to its Link in the LRU list.
   */
  private Hashtable m_serverIDs = new Hashtable(100),
			               dbs = new Hashtable();
	/**
	 * Head of the circular doubly linked LRU list; the head is the most recently used database and
	 * head.prev the least.
	 */
	private Link syncList;
	/**
	 * Sum of the record counts of all cached SyncDBs, kept up to date through notifyDBChange
	 * deltas.
	 */
	private int currentRecords = 0;
	/**
	 * Null means each folder has its own ".sbas" database; otherwise all databases live under this
	 * directory.
	 */
	private java.io.File m_centralDir = null;

	/**
	 * Forgets every cached database without touching files, so SyncDBs pointing at the old
	 * directory are not reused.
	 */
	private void clearAll() {
		syncList = null;
		dbs = new Hashtable();
		currentRecords = 0;
	}

	private static final class Link {
		public Link next, prev;
		public SyncDB data;
	}

	/**
	 * Evicts least recently used databases from the tail until the total record count is back at
	 * or below maxRecords. Example: with maxRecords 50 and a total of 58 after a 10-record
	 * database was added, tail databases are dropped until the total is 50 or less. getDB calls
	 * this before the new link joins the list, so the new database itself is not evicted.
	 */
	private void makeRoom() {
		if (currentRecords < maxRecords) return;
		while (currentRecords > maxRecords) {
			Link link = getLastLink();
			if (link == null) break;
			dropLink(link);
		}
	}

	/**
	 * Callers pass a database's size before and after an operation and only the difference is
	 * added, e.g. 12 to 13 adds 1.
	 */
	protected void notifyDBChange(int oldSize, int newSize) {
		synchronized (dbs) {
			currentRecords += (newSize - oldSize);
		}
	}

	/**
	 * Unlinks the link from its current place if it has neighbours (a new link has none) and
	 * splices it in between the old tail and old head, making it the new head.
	 */
	private void moveToFront(Link link) {
		if (syncList == null) {
			syncList = link;
			link.next = link;
			link.prev = link;
		} else if (link != syncList) {
			Link prev = link.prev, next = link.next;
			if (prev != null) {
				prev.next = next;
				next.prev = prev;
			}
			Link head = syncList, tail = syncList.prev;
			syncList = link;
			link.next = head;
			head.prev = link;
			link.prev = tail;
			tail.next = link;
		}
	}

	/**
	 * Removes the link's database from dbs and subtracts its records from the total. When the link
	 * is the head, it is removed only if it is the sole element.
	 */
	private void dropLink(Link link) {
		if (syncList == link) {
			if (link.next == link) {
				syncList = null;
				dbs.remove(link.data.getOriginalPath());
				notifyDBChange(link.data.size(), 0);
				link.data = null;
				link.prev = link.next = null;
			}
		} else {
			dbs.remove(link.data.getOriginalPath());
			notifyDBChange(link.data.size(), 0);
			Link prev = link.prev, next = link.next;
			link.data = null;
			link.prev = link.next = null;
			prev.next = next;
			next.prev = prev;
		}
	}

	/**
	 * Tail of the circular list, i.e. the least recently used database, or null for an empty list.
	 */
	private Link getLastLink() {
		return syncList != null ? syncList.prev : null;
	}

	private int maxRecords = 50;

  /**
   * Central-directory mode: databases are stored under centralDir instead of inside each folder.
   */
  FileBasedStatusManager(int maxRecords, java.io.File centralDir) { this(maxRecords); this.m_centralDir = centralDir; }

  /**
   * Per-folder mode; maxRecords caps the total records held in memory across cached databases.
   */
  FileBasedStatusManager(int maxRecords) {
		dbs = new Hashtable();
		currentRecords = 0;
		this.maxRecords = maxRecords;
	}

  ////////////////////////////////////////////////////////////////////////////////
  /**
   * Does the manager have a central directory where the database lives?
   * @return true, if there is a central directory, false if each work-folder has its own.
   */
  public boolean isCentral() { return !isPerFolder(); }

  ////////////////////////////////////////////////////////////////////////////////
  /**
   * Does each work-folder have its own database?
   * @return true, if each work-folder has its own, false if there is a central directory.
   */
  public boolean isPerFolder() { return (m_centralDir == null); }

  ////////////////////////////////////////////////////////////////////////////////
  /**
   * Set the location of the File-Based database.
   *
   * @param centralDir the file where the central directory lives.
   * @throws IOException if a canonical path cannot be resolved.
   */
  void setLocation(java.io.File centralDir) throws IOException {
    // Only a manager created with a central directory may be relocated.
    if (m_centralDir == null) throw new ProtocolException.CommandExceptionEx().nwSDKRE("CAN_NOT_CHANGE_STATUS_MANAGER_LOCATION", Res.getString("CAN_NOT_CHANGE_STATUS_MANAGER_LOCATION"));
    if (centralDir == null) Assert.nullArgument("File");
    // Compares canonical paths, so a different spelling of the same directory keeps the cache; a
    // real change clears it because cached SyncDBs point at files in the old directory.
    if (!centralDir.getCanonicalPath().equals(m_centralDir.getCanonicalPath())) { m_centralDir = centralDir; clearAll(); }
  }

  /**
   * Reloads the database of the file's parent folder if its file changed on disk, then corrects
   * the record total. Does nothing if the canonical path fails or no database exists.
   */
  void refresh(java.io.File file, boolean caseSensitiveFS) throws IOException {
		java.io.File f1 = null, f = file;
		try { f1 = new java.io.File(f.getCanonicalPath()); }
		catch (IOException e) { return; }
		SyncDB db = getDB(f1.getParent(), false, caseSensitiveFS);
		if (db == null) return;
		int size = db.size();
		db.refresh();
		notifyDBChange(size, db.size());
	}

	/**
	 * Looks up the stored record for a file; returns null when there is none or its folder has no
	 * database.
	 */
	public File.WorkspaceSync getStatusInformation(java.io.File file, boolean caseSensitiveFS) throws IOException {
		if (file == null) Assert.nullArgument("java.io.File");
		return getFileSyncInfo(new FileWrapper(file.getPath()), caseSensitiveFS);
	}

	 /**
	  * The record is keyed by the file name within its canonical parent folder; getRefreshSyncInfo
	  * may reload the database, so the size change is reported.
	  */
	 File.WorkspaceSync getFileSyncInfo(FileWrapper file, boolean caseSensitiveFS) throws IOException {
		FileWrapper f1 = null;
		try { f1 = new FileWrapper(file.getCanonicalPath()); }
		catch (IOException e) { return null; }

		String dir = f1.getParent();
		String file_part = f1.getName();

		SyncDB db = getDB(dir, false, caseSensitiveFS);
		if (db == null) return null;

		int size = db.size();

		File.WorkspaceSync result = db.getRefreshSyncInfo(file_part);

		notifyDBChange(size, db.size());
		return result;
	}

	/**
	 * Stores a record for the file, creating the folder's database (and its directory) if needed.
	 * Unlike the readers, a failed canonical path here throws.
	 */
	public void setStatusInformation(File.WorkspaceSync sync, java.io.File file, boolean caseSensitiveFS) throws IOException {
		if (file == null) Assert.nullArgument("java.io.File");
		if (sync == null) Assert.nullArgument("FileSyncInfo");

		java.io.File f = new java.io.File(file.getCanonicalPath());

		String dir = f.getParent();
		String file_part = f.getName();

		SyncDB db = getDB(dir, true, caseSensitiveFS);
		int size = db.size();
		db.setSyncInfo(file_part, sync);
		notifyDBChange(size, db.size());

	}

	/**
	 * Returns the canonical path of the database file for the file's folder, creating the database
	 * if needed. Returns null when paths cannot be resolved or the file does not exist.
	 */
	protected String getSyncfilePath(java.io.File file, boolean caseSensitiveFS)
	{
		try
		{
			String dir = new java.io.File(file.getCanonicalPath()).getParent();
			SyncDB db = getDB(dir, true, caseSensitiveFS);
			return db.getSyncfilePath();
		}
		catch (IOException ioe)
		{
			return null;
		}
	}

	/**
	 * Removes the file's record; silently does nothing if the path cannot be resolved or no
	 * database exists.
	 */
	public void deleteStatusInformation(java.io.File file, boolean caseSensitiveFS) throws IOException {
		if (file == null) Assert.nullArgument("java.io.File");
		java.io.File f1 = null, f = file;
		try { f1 = new java.io.File(f.getCanonicalPath()); }
		catch (IOException e) { return; }
		String dir = f1.getParent(); String file_part = f1.getName();
		SyncDB db = getDB(dir, false, caseSensitiveFS);
		if (db == null) return;
		int size = db.size();
		db.removeSyncInfo(file_part);
		notifyDBChange(size, db.size());
	}

	/**
	 * Copies the record to the target and then deletes it from the source, so a failure while
	 * storing leaves the source record in place. Both files must exist on disk; if the source has
	 * no record, nothing is moved and true is returned.
	 */
	public boolean moveStatusInformation(java.io.File from, java.io.File to, boolean caseSensitiveFS) throws IOException {
		if (from == null || to == null) Assert.nullArgument("java.io.File");
		try {
			// Only checks that both canonical paths resolve; the objects are discarded.
			new java.io.File(from.getCanonicalPath());
			new java.io.File(to.getCanonicalPath());
		}
		catch (IOException ex) { return false; }
		if (!from.exists() || !to.exists()) return false;
		File.WorkspaceSync info = getStatusInformation(from, caseSensitiveFS);
		if (info == null) return true;
		setStatusInformation(info, to, caseSensitiveFS);
		deleteStatusInformation(from, caseSensitiveFS);
		return true;
	}

	/**
	 * With autoCreate false, returns null when the work folder (per-folder mode) or the central
	 * directory is missing or not a directory. Lookups and deletes therefore never create database
	 * directories.
	 */
	private SyncDB getDB(String dir, boolean autoCreate, boolean caseSensitiveFS) throws IOException {
		if (!autoCreate) {
			try {
				java.io.File centralDirOrFolder = null;
        if (m_centralDir == null) centralDirOrFolder = new java.io.File(dir);
        else centralDirOrFolder = m_centralDir;
				if (!centralDirOrFolder.exists() || !centralDirOrFolder.isDirectory()) return null;
			}
			catch (Exception ex) { return null; }
		}

		return getDB(dir, caseSensitiveFS);
	}

	/**
	 * Cache lookup by folder path under the dbs lock. A miss constructs and loads a SyncDB, adds
	 * its records to the total and evicts old databases; every hit or miss then moves the link to
	 * the front of the LRU list.
	 */
	protected SyncDB getDB(String path, boolean caseSensitiveFS) throws IOException {
		SyncDB result = null;
		synchronized (dbs) {
			Link link = (Link) dbs.get (path);
			if (link == null) {
        SyncDB db = null;
        if (m_centralDir == null) db = new SyncDB(path, this, caseSensitiveFS);
        else db = new SyncDB(path, this, m_centralDir, caseSensitiveFS);
				link = new Link();
				link.data = db;
				dbs.put (path, link);
				notifyDBChange(0, db.size());
				makeRoom();
			}
			moveToFront(link);
			result = link.data;
		}
		return result;
	}

	/**
	 * Returns the first String instance seen for an id, so equal repository ids read from many
	 * records share one object.
	 */
	protected String getRepositoryID (String id) {
		String uuid = (String)m_serverIDs.get(id);
		if (uuid != null) return uuid;
		uuid = id;
		m_serverIDs.put(id, uuid);
		return uuid;
	}

	/**
	 * One database file for one folder. records maps a file name (lower-cased when the file system
	 * is case-insensitive) to its WorkspaceSync, and nameMap keeps the names in their stored
	 * spelling for writing. File layout, all integers little-endian: magic int, version int, for
	 * version 2 two strings (build string and folder path), record count, then per record the name
	 * string followed by the fields written by writeRecord.
	 */
	static final class SyncDB {
		private static final String EMPTY = "";
		private static final int MAGIC_COOKIE = 1224337155;
		private static final String DIR_NAME = ".sbas";
		private static final String DB_NAME = "Sync", LOCK_NAME = "SyncLock";
		/**
		 * Last seen time and size of the database file; -1 forces a load on the first refresh.
		 */
		private long localtime = -1, localsize = -1;
		private String originalPath = null, path = null;
		private Hashtable records = null,
			                nameMap = null;
		private java.io.File syncfile, lockfile;
		private FileBasedStatusManager statusmanager;
		private Lock currentLock = null;
		/**
		 * m_recordIndices maps a key to the byte offset of its record's name, used for in-place
		 * updates. m_guidCache maps a repository id to its index in the file's repository table,
		 * used for appends.
		 */
		private Hashtable m_recordIndices = new Hashtable(),
		                  m_guidCache = new Hashtable();
		/**
		 * Byte offset just past the last record, offset of the record count, and the count itself;
		 * all -1 after wipeClean.
		 */
		private int m_endPosition = -1, m_counterIndex = -1, m_counter = -1;
    private boolean isCaseInsensitive = false;

		/**
		 * Adapts a RandomAccessFile to InputStream so the same read helpers work at a sought
		 * position.
		 */
		private static final class RAInputStream extends InputStream {
			private RandomAccessFile m_ra;

			public RAInputStream(RandomAccessFile ra) {
				m_ra = ra;
			}

			public int read(byte[] buffer, int offset, int len) throws IOException {
				return m_ra.read(buffer, offset, len);
			}

			public int read(byte[] buffer) throws IOException {
				return m_ra.read(buffer);
			}

			public int read() throws IOException {
				return m_ra.read();
			}

			public void seek(int pos) throws IOException {
				m_ra.seek(pos);
			}
		}

		/**
		 * Adapts a RandomAccessFile to OutputStream for in-place writes; close and flush do
		 * nothing, so the owner closes the file itself.
		 */
		private static final class RAOutputStream extends OutputStream {
			private RandomAccessFile m_ra;

			public RAOutputStream(RandomAccessFile ra) {
				m_ra = ra;
			}

			public void close() throws IOException {

			}

			public void flush() throws IOException {

			}

			public void seek(long pos) throws IOException {
				m_ra.seek(pos);
			}

			public void write(byte[] buffer, int offset, int len) throws IOException {
				m_ra.write(buffer, offset, len);
			}

			public void write(byte[] buffer) throws IOException {
				m_ra.write(buffer);
			}

			public void write(int data) throws IOException {
				m_ra.write(data);
			}
		}

		private static interface Lock {
			void dispose();
		}

		/**
		 * Releases the lock by recreating the empty lock file that obtainLock deleted, and clears
		 * the database's current lock.
		 */
		private static final class LockImpl implements Lock {
			SyncDB m_sync;

			private LockImpl(SyncDB sync) {
				m_sync = sync;
			}

			public void dispose() {
				synchronized (m_sync) {
					m_sync.currentLock = null;
					try { new FileOutputStream(m_sync.lockfile).close(); }
					catch (IOException e) {}
				}
			}
		}

    /**
     * Central-directory database: the canonical folder path is hashed with MD5 over its UTF-8
     * bytes, and a three-hex-digit subfolder is chosen from the hash. The files are named by the
     * full hash in hex with ".sdb" and ".lck", so equal canonical paths map to the same files.
     */
    public SyncDB(String filePath, FileBasedStatusManager manager, java.io.File centralDir, boolean caseSensitiveFS) throws IOException {
      this();
      isCaseInsensitive = !caseSensitiveFS;

      statusmanager = manager;
      String fullPath = null;
      fullPath = FileUtils.getAbsolutePath(filePath);
      fullPath = FileUtils.getCanonicalPathName(fullPath, caseSensitiveFS);
      MD5 md5 = new MD5();
      md5.computeBufferMD5(UTF8.StringToUtf8(fullPath));
      byte[] hash = md5.getData();
      java.io.File centralDirFolder = new java.io.File(centralDir, makeSubDirName(hash));
      path = fullPath;
      originalPath = filePath;
		  if (!centralDirFolder.exists() && !centralDirFolder.mkdirs()) throw new IOException(Res.formatKey("UNABLE_TO_CREATE_DIR_FMT", new Object[] { centralDirFolder.getPath() }));
      String hash2 = byteString(hash);
			syncfile = new java.io.File(centralDirFolder, hash2 + ".sdb");
      lockfile = new java.io.File(centralDirFolder, hash2 + ".lck");
			records = new Hashtable();
			nameMap = new Hashtable();
			// The initial refresh loads the existing file, since the -1 stamps never match real
			// attributes.
			refresh();
		}

    /**
     * Static method for creating a sub-directory name from a hash.
     * The first byte and the two high bits of the second byte are used to build a name of
     * three hex digits.
     *
     * @param hash the hash that we will construct the sub-directory name from.
     * @return the three-character sub-directory name.
     */
    public static String makeSubDirName(byte[] hash) {
      // Example: hash[0] 0x05 and hash[1] 0xC3 give 0x50 + 0x0C = 0x5C, printed as "05c". Because
      // (hash[1] & 0xc0)/16 is 0, 4, 8 or 12, the last digit is 0, 4, 8 or c, and the largest
      // value 0xFFC still fits in three digits.
      final int hashChar1 = ((hash[0] & 0xff) * 16),
                hashChar2 = ((hash[1] & 0xc0) / 16),
                retVal = hashChar1+hashChar2;
      if (retVal==0x0) return "000";
      final StringBuffer buf = new StringBuffer(3);

      // Left-pads to three digits: values under 256 get one zero, values under 16 a second.
      if (retVal<256) { buf.append("0"); }
      if (retVal<16) { buf.append("0"); }
      buf.append(Integer.toHexString(retVal));
      return buf.toString();
    }

    private SyncDB() {}

    /**
     * Reads only the header of a database file and returns the folder path stored by version 2
     * files. Returns null for a wrong magic number, version 1 or an unknown version.
     */
    public static String readSourceDirectory(java.io.File filename) throws IOException {
			SyncDB db = new SyncDB();
			db.syncfile = filename;
			InputStream in = null;
      FileInputStream inputStream = new FileInputStream(filename);
			int[] index = new int[1];
			try {
        in = new BufferedInputStream(inputStream, 65536);
				int sign = db.readInt(in, index);
				if (sign != MAGIC_COOKIE) return null;
				int version = db.readInt(in, index);
				if (version < 1) return null;
				if (version > 2) return null;
				if (version > 1) {
					// Skips the build string; the second string is the path.
					db.readString(in, index);
					return db.readString(in, index);
				}
				return null;
			}
			finally { if (in != null) in.close(); }
		}

    /**
     * Two lower-case hex digits per byte, e.g. {0x0a, 0xff} gives "0aff".
     */
    public static String byteString(byte[] data) {
      final StringBuffer buf = new StringBuffer();
      final int dataLen = data.length;
      for (int i=0; i<dataLen; i++) {
        int val = data[i] & 0xff;
        String st = Integer.toHexString(val);
        if (val < 16) buf.append("0");
        buf.append(st);
      }
      return buf.toString();
    }

    /**
     * Per-folder database stored as ".sbas/Sync", with ".sbas/SyncLock" as lock file inside the
     * folder; creates ".sbas" if missing.
     */
    public SyncDB(String dir, FileBasedStatusManager manager, boolean caseSensitiveFS) throws IOException {
			this();
      isCaseInsensitive = !caseSensitiveFS;
			statusmanager = manager;
			java.io.File sbasDir = new java.io.File(dir, DIR_NAME);
			path = dir;
			originalPath = dir;
			if (!sbasDir.exists()) {
				if (!sbasDir.mkdir()) throw new IOException(Res.formatKey("UNABLE_TO_CREATE_DIR_FMT", new Object[] { sbasDir.getPath() }));
			}
			syncfile = new java.io.File(sbasDir, DB_NAME);
			lockfile = new java.io.File(sbasDir, LOCK_NAME);
			records = new Hashtable();
			nameMap = new Hashtable();
			refresh();
		}

		public String getPath() { return path; }

		public String getOriginalPath() { return originalPath; }

		/**
		 * Reloads only when the file's time or size differs from what was last loaded or written.
		 */
		public void refresh() throws IOException {
			if (isSyncModified()) load();
		}

		private boolean isSyncModified() {
			FileAccess.Attributes[] atts = new FileAccess.Attributes[1];
			atts[0] = new FileAccess.Attributes();
			atts[0].fileName = syncfile.getPath();
			Platform.loadFileAttributes(atts);
			long time = atts[0].lastModifiedTime, size = atts[0].size;
			return ((localtime!=time) || (localsize!=size));
		}

		public int size() { return records.size(); }

		/**
		 * Re-entrant for this database: an existing lock is returned as is, and a new lock is
		 * taken by deleting the lock file. If that fails and the database file is missing, an
		 * empty database is created (null if its folder is gone). If the file exists, the delete
		 * is retried for up to 2000 ms and the cached stamps are zeroed, forcing a reload unless
		 * the file reports zero time and size.
		 */
		public Lock obtainLock() throws IOException {
			synchronized (this) {
				if (currentLock != null) return currentLock;
				else {
					if (!lockfile.delete()) {
						if (!syncfile.exists()) {
							if (!createEmptySyncFile()) return null;
						}
						else {
							final long timeout = 2000;
							long t_start = System.currentTimeMillis();
							while (true) {
								if (System.currentTimeMillis() - t_start > timeout) break;
								if (lockfile.delete()) break;
							}
							localsize = localtime = 0;
						}
					}
					return (currentLock = new LockImpl(this));
				}
			}
		}

		public File.WorkspaceSync getSyncInfo(String file_part) throws IOException {
			synchronized (this) {
        // Keys are lower-cased with the default locale when the file system is case-insensitive,
        // matching how records are stored.
        final String keyname = (isCaseInsensitive ? file_part.toLowerCase(Locale.getDefault()) : file_part);
        return (File.WorkspaceSync)records.get(keyname);
			}
		}

		public File.WorkspaceSync getRefreshSyncInfo(String file_part) throws IOException {
			refresh();
			return getSyncInfo(file_part);
		}

		/**
		 * Takes the lock unless this database already holds one, reloads if the file changed,
		 * updates the maps, then persists. An unseen key is appended, an existing key is
		 * overwritten in place when possible, and otherwise the whole file is rewritten. On
		 * failure the maps are rolled back and checked exceptions are rethrown as the exception
		 * built by ProtocolException.CommandExceptionEx.
		 */
		public void setSyncInfo(String file_part, File.WorkspaceSync sync) throws IOException {
			Lock lock = null;
			try {
				synchronized (this) {
					if (currentLock == null) {
						lock = obtainLock();
						// A null lock means the database file could not be created; when the file
						// is indeed missing, the store is skipped without error.
						if (lock == null) {
							if (!syncfile.exists())
								return;
							else
								throw new IOException(Res.getString("UNABLE_TO_OBTAIN_SYNCDB_LOCK"));
						}
					}

					if (isSyncModified()) loadSyncFile();
          final String keyname = (isCaseInsensitive ? file_part.toLowerCase(Locale.getDefault()) : file_part);
	        Object old = records.put(keyname, sync);
					// For a case-insensitive key, other spellings are dropped from nameMap before
					// the current one is added, so only one spelling is written.
					if (old != null && isCaseInsensitive) removeOtherSpellings(keyname);
					nameMap.put(file_part, EMPTY);
					boolean replaced = false;
					try {
						try {
							if (old == null) appendSyncRecord(file_part, sync);
							else {
	              Integer irecno = (Integer)m_recordIndices.get(keyname);
								// No known offset for the key, so the file is rewritten.
								if (irecno == null) saveSyncFile();
								else {
					        if (!updateSyncRecord(irecno.intValue(), file_part, sync)) saveSyncFile();
								}
							}
						}
						catch (RuntimeException e) { rollback(file_part, old); replaced = true; throw e; }
						catch (IOException e) { rollback(file_part, old); replaced = true; throw e; }
					}
					catch (Exception e) {
						if (!replaced) rollback(file_part, old);
						if (e instanceof RuntimeException) throw (RuntimeException)e;
						throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.getMessage());
					}
				}
			}
			finally { if (lock != null) lock.dispose(); }
		}

		/**
		 * Appends in place only when the repository already has an index in the file's table, so
		 * the record can reference it by index; otherwise saveSyncFile rewrites everything. After
		 * writing the record at m_endPosition, it rewrites the count at m_counterIndex, e.g. 7
		 * becomes 8. The file's new time and size are cached afterwards so this process's own
		 * write is not taken for an outside change.
		 */
		private void appendSyncRecord(String file_part, File.WorkspaceSync sync) throws IOException {
			String repositoryID = sync.getRevisionIdentifier().getRepositoryID().getCanonicalFormat();
			Integer index = (Integer)m_guidCache.get(repositoryID);
			if (index != null) {
				RandomAccessFile ra = null;
				try {
					try {
						ra = new RandomAccessFile(syncfile, "rw");
					}
					catch (FileNotFoundException e) {
						wipeClean();
						return;
					}

					RAOutputStream out = new RAOutputStream(ra);
					out.seek(m_endPosition);
          final String keyname = (isCaseInsensitive ? file_part.toLowerCase(Locale.getDefault()) : file_part);
          m_recordIndices.put(keyname, new Integer(m_endPosition));
					int pos[] = new int[] { m_endPosition };
					writeString(out, file_part, pos);
					write(sync, out, m_guidCache, null, pos);
					m_endPosition = pos[0];

					out.seek(m_counterIndex);
					m_counter++;
					writeInt(out, m_counter, pos);
				}
				finally {
					if (ra != null) {
						ra.close();
						FileAccess.Attributes[] atts = new FileAccess.Attributes[1];
						atts[0] = new FileAccess.Attributes();
						atts[0].fileName = syncfile.getPath();
						Platform.loadFileAttributes(atts);
						localtime = atts[0].lastModifiedTime;
						localsize = atts[0].size;
					}
				}
			}
			else saveSyncFile();
		}

		/**
		 * Overwrites one record in place only if the new bytes have the same length. The stored
		 * name must match byte for byte, the repository reference must be the same (same inline id
		 * or same table index), and the dot notation must have the same length; every other field
		 * is fixed width. Any mismatch or error returns false, which makes the caller rewrite the
		 * whole file.
		 */
		private boolean updateSyncRecord (int offset, String file_part, File.WorkspaceSync sync) throws IOException {
			try {
				byte[] utf8 = UTF8.StringToUtf8(file_part);
				RandomAccessFile ra = null;
				try {
					try {
						ra = new RandomAccessFile(syncfile, "rw");
					}
					catch (FileNotFoundException e) {
						wipeClean();
						return false;
					}

					RAInputStream in = new RAInputStream(ra);
					int pos[] = new int[] { offset };

					in.seek(offset);
					int len = readInt(in, pos);
					if (len != utf8.length) return false;
					for (int i = 0 ; i < len ; i++) {
						if (in.read() != utf8[i]) return false;
					}
					// Set when the stored record carries its repository id inline (the -1 marker),
					// which must be kept.
					char newRecord = 0;
					int index = readInt(in, pos);
					int value = -1;

          final String repositoryID = sync.getRevisionIdentifier().getRepositoryID().getCanonicalFormat();
					if (index == -1) {
						String repositoryID2 = readString(in, pos);
						if (!repositoryID2.equals(repositoryID)) return false;
						newRecord = 1;
					}
					else {
						Integer guidIndex = (Integer)m_guidCache.get(repositoryID);
						if (guidIndex == null) return false;
						value = guidIndex.intValue();
						if (value == -1) return false;
						if (value != index) return false;
					}

					// Read only to move past these fields to the dot notation.
					int rootObjectID = readInt(in, pos),
						objectID = readInt(in, pos),
						revision = readInt(in, pos),
						content = readInt(in, pos);
					String dot = readString(in, pos), newDot = sync.getRevisionIdentifier().getDotNotation().toString();
					if (dot.length() != newDot.length()) return false;

					RAOutputStream out = new RAOutputStream(ra);
					out.seek(offset);
					writeString(out, file_part, pos);
					writeRecord(sync, out, newRecord == 1, value, pos);
					return true;
				}
				finally {
					if (ra != null) {
						ra.close();
						localtime = syncfile.lastModified();
						localsize = syncfile.length();
					}
				}
			}
      catch (RuntimeException e) { return false; }
			catch (Exception e) { return false; }
		}

		/**
		 * Same lock, reload and rollback scheme as setSyncInfo, except that the file is always
		 * fully rewritten and a missing lock is an error.
		 */
		public void removeSyncInfo(String file_part) throws IOException {
			Lock lock = null;
			try {
				synchronized (this) {
					if (currentLock == null) {
						lock = obtainLock();
						if (lock == null) throw new IOException(Res.getString("UNABLE_TO_OBTAIN_SYNCDB_LOCK"));
					}

					if (isSyncModified()) loadSyncFile();
          final String keyname = (isCaseInsensitive ? file_part.toLowerCase(Locale.getDefault()) : file_part);
          Object old = records.remove(keyname);
					nameMap.remove(file_part);
					if (old != null && isCaseInsensitive) removeOtherSpellings(keyname);
					boolean replaced = false;
					try {
						try {
							saveSyncFile();
						}
						catch (RuntimeException e) { rollback(file_part, old); replaced = true; throw e; }
						catch (IOException e) { rollback(file_part, old); replaced = true; throw e; }
					}
					catch (Exception e) {
						if (!replaced) rollback(file_part, old);
						if (e instanceof RuntimeException) throw (RuntimeException)e;
						throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.getMessage());
					}
				}
			}
			finally { if (lock != null) lock.dispose(); }
		}

		/**
		 * Restores the in-memory state to the old record, or removes the key when there was none;
		 * the file is not touched.
		 */
		private void rollback(String file_part, Object sync) {
      final String keyname = (isCaseInsensitive ? file_part.toLowerCase(Locale.getDefault()) : file_part);
			if (sync != null) {
				records.put(keyname, sync);
				nameMap.put(file_part, EMPTY);
			}
			else {
				records.remove(keyname);
				nameMap.remove(file_part);
			}
		}

		/**
		 * Removes from nameMap every spelling whose lower-case form equals keyname.
		 */
		private void removeOtherSpellings(String keyname) {
			Object[] names = nameMap.keySet().toArray();
			for (int i = 0 ; i < names.length ; i++) {
				if (((String)names[i]).toLowerCase(Locale.getDefault()).equals(keyname)) nameMap.remove(names[i]);
			}
		}

		/**
		 * Reloads under the lock; if no lock can be had because the folder is gone, the cache is
		 * left as is.
		 */
		private void load() throws IOException {
			Lock lock = null;
			try {
				synchronized (this) {
					if (currentLock == null) {
						lock = obtainLock();
						if (lock == null) return;
					}

					loadSyncFile();
				}
			}
			finally { if (lock != null) lock.dispose(); }
		}

		public String getSyncfilePath()
		{
			try
			{
				return ((syncfile != null) && syncfile.exists()) ? syncfile.getCanonicalPath() : null;
			}
			catch (IOException ioe)
			{
				return null;
			}
		}

		/**
		 * Parses the whole file into fresh maps and rebuilds offsets, the repository table and the
		 * counter. A missing file, bad magic number, unknown version, truncation or trailing bytes
		 * all end in wipeClean, giving an empty database rather than an exception.
		 */
		private void loadSyncFile() {
			InputStream in = null;
			FileInputStream inputStream = null;
			try {
				try {
					inputStream = new FileInputStream(syncfile);
				}
				catch (FileNotFoundException ex) {
					wipeClean();
					return;
				}

        in = new BufferedInputStream(inputStream, 65536);
				final int[] index = new int[1];

				int sign = readInt(in, index);
				if (sign != MAGIC_COOKIE) corruptFileError("SyncDB.loadSyncFile(), cookie=" + sign);

				int version = readInt(in, index);
				if ((version < 1) || (version > 2))
					throw new IOException(Res.formatKey("UNKNOWN_SYNC_FILE_VERSION_FMT", new Object[] { new Integer(version) }));

				if (version > 1) {
					readString(in, index);
					readString(in, index);
				}

				// Offset of the record count, remembered so appends can rewrite it in place.
				m_counterIndex = index[0];

				int recordCount = readInt(in, index);
				if (recordCount < 0) corruptFileError("SyncDB.loadSyncFile(), nRecords=" + recordCount);

				m_counter = recordCount;

				int allocSize = recordCount*2;
				if (allocSize < 10) allocSize = 10;
				records = new Hashtable(allocSize);
				nameMap = new Hashtable(allocSize);
				// At most one new repository can appear per record, so recordCount entries
				// suffice.
				String[] servers = new String[recordCount];
				int[] index2 = new int[1];
				m_guidCache.clear();
				m_recordIndices.clear();

				// Each record's start offset is taken before its name is read, matching the offset
				// updateSyncRecord seeks to.
				for (int i = 0 ; i < recordCount ; i++) {
					int myindex = index[0];
					String key = readString(in, index);
          final String keyname = (isCaseInsensitive ? key.toLowerCase(Locale.getDefault()) : key);
					m_recordIndices.put(keyname, new Integer(myindex));
					File.WorkspaceSync sync = read(in, servers, index2, index);
					nameMap.put(key, EMPTY);
					records.put(keyname, sync);
				}

				m_endPosition = index[0];

				if ((in.read()) != -1) corruptFileError("SyncDB.loadSyncFile(), !eof");

				in.close();

				FileAccess.Attributes[] atts = new FileAccess.Attributes[1];
				atts[0] = new FileAccess.Attributes();
				atts[0].fileName = syncfile.getPath();
				Platform.loadFileAttributes(atts);
				localtime = atts[0].lastModifiedTime;
				localsize = atts[0].size;
			}

			catch (IOException e) { wipeClean(); }
			catch (RuntimeException e) { wipeClean(); }
			catch (Exception e) { wipeClean(); }
			finally {
				if (inputStream != null) {
					try { inputStream.close(); }
					catch (IOException e) {}
				}
			}
		}

		/**
		 * Resets to an empty database. The -1 stamps force the next refresh to reload, and the
		 * cleared repository table makes the next append rewrite the whole file.
		 */
		private void wipeClean() {
			records.clear();
			nameMap.clear();
			localtime = localsize = -1;
			m_recordIndices.clear();
			m_guidCache.clear();
			m_endPosition = m_counterIndex = m_counter = -1;
		}

		/**
		 * Truncates and rewrites the file as version 2 with every name in nameMap. Repository
		 * indexes are reassigned from 0 in write order, and m_guidCache and m_recordIndices are
		 * rebuilt to match. If the file cannot be opened, the cache is wiped and no error is
		 * raised.
		 */
		private void saveSyncFile() throws IOException {
      OutputStream out = null;
      FileOutputStream fos = null;

			try {
				fos = new FileOutputStream(syncfile);
			}
			catch (FileNotFoundException ex) {
				wipeClean();
				return;
			}
			try {
		  out = new BufferedOutputStream(fos, 65536);
			int[] index = new int[1];
			m_counter = 0;
			m_guidCache.clear();
			m_recordIndices.clear();
			m_endPosition = m_counterIndex = -1;

			writeInt(out, MAGIC_COOKIE, index);
			writeInt(out, 2, index);
			writeString(out, BuildNumber.getDisplayString(), index);
			writeString(out, path, index);
			m_counterIndex = index[0];
			m_counter = records.size();
			writeInt(out, records.size(), index);
			Hashtable guids = new Hashtable();
			int[] guidCounter = new int[1];
			Object[] names = nameMap.keySet().toArray();
			for (int esi = 0, esiEnd = names.length ; esi < esiEnd ; esi++) {
				String key = (String)names[esi];
        final String keyname = (isCaseInsensitive ? key.toLowerCase(Locale.getDefault()) : key);
				m_recordIndices.put(keyname, new Integer(index[0]));
        File.WorkspaceSync val = (File.WorkspaceSync)records.get(keyname);
				writeString(out, key, index);
				write(val, out, guids, guidCounter, index);
			}

			m_endPosition = index[0];

			out.close();
			}
			finally { fos.close(); }

			// Cached so this process's own write does not trigger a reload.
			localtime = syncfile.lastModified();
			localsize = syncfile.length();
		}

		/**
		 * Creates the database directory only when its parent folder exists; returns false
		 * otherwise so callers know no file could be made.
		 */
		private boolean createEmptySyncFile() throws IOException {
			java.io.File sbasDir = new java.io.File(syncfile.getParent());
			if (!sbasDir.exists()) {
				java.io.File workfolderDir = new java.io.File(sbasDir.getParent());
				if (!workfolderDir.exists())  {
					wipeClean();
					return false;
				}
				sbasDir.mkdir();
			}
			wipeClean();
			saveSyncFile();
			return true;
		}

		/**
		 * A flag of -1 introduces a new repository id, stored at the next table index (index2);
		 * any other flag must be an index already filled in servers. Four ints, the dot notation,
		 * a long size, a double time and a 16-byte MD5 follow.
		 */
		private File.WorkspaceSync read(InputStream in, String[] servers, int[] index2, int[] index) throws IOException {
			String serverID;
			int flag = readInt(in, index);
			if (flag == -1) {
				serverID = statusmanager.getRepositoryID(readString(in, index));
				m_guidCache.put(serverID, new Integer(index2[0]));
				servers[index2[0]] = serverID;
				index2[0]++;
			}
			else {
				if ((flag < 0) || (flag >= servers.length)) corruptFileError("SyncDB.read(), flag=" + flag + ", len=" + servers.length);
				serverID = servers[flag];
				if (serverID == null) corruptFileError("SyncDB.read(), flag=" + flag + ", serverID=null");
			}

			int rootObjectID = readInt(in, index),
			    objectID = readInt(in, index),
			    revision = readInt(in, index),
			    contentRevision = readInt(in, index);

			String dotNotationString = readString(in, index);
			long fileSize = readLong(in, index);
			double fileTime = readDouble(in, index);
			byte[] md5 = new byte[16];
			for (int i = 0 ; i < 16 ; i++) md5[i] = (byte)(readOrDie(in) & 0xff);
			index[0] += 16;
	    return new File.WebCacheWorkSpaceSync(new GUID(serverID), rootObjectID, objectID, revision, contentRevision, new DotNotation(dotNotationString), fileSize, fileTime, md5);

		}

		/**
		 * Writes the record's repository either inline with a new table index or as the index it
		 * already has in guids; counter holds the next free index.
		 */
		private void write(File.WorkspaceSync sync, OutputStream out, Hashtable guids, int[] counter, int[] index) throws IOException {
			if (sync == null) return;
			String repositoryID = sync.getRevisionIdentifier().getRepositoryID().getCanonicalFormat();
			Object index2 = guids.get(repositoryID);
			boolean newRepository = false;
			int value = -1;

			if (index2 == null) {
				newRepository = true;
				guids.put(repositoryID, new Integer(counter[0]));
				m_guidCache.put(repositoryID, new Integer(counter[0]));
				counter[0]++;
			}
			else value = ((Integer)index2).intValue();

			writeRecord(sync, out, newRepository, value, index);
		}

		/**
		 * Field order must match read: repository marker with id or index, four ints, dot
		 * notation, size, time from toOATime, then the MD5 bytes. index is advanced by every byte
		 * written so callers know offsets.
		 */
		public void writeRecord(File.WorkspaceSync sync, OutputStream out, boolean newRepository, int value, int[] index) throws IOException {
			String repository = sync.getRevisionIdentifier().getRepositoryID().getCanonicalFormat();
			if (newRepository) {
				writeInt(out, -1, index);
				writeString(out, repository, index);
			}
			else {
				if (value < 0) corruptFileError("SyncDB.writeRecord(), index=" + value);
				writeInt(out, value, index);
			}
			writeInt(out, sync.getRevisionIdentifier().getRootObjectID(), index);
			writeInt(out, sync.getRevisionIdentifier().getObjectID(), index);
			writeInt(out, sync.getRevisionIdentifier().getRevisionNumber(), index);
			writeInt(out, sync.getRevisionIdentifier().getContentRevision(), index);
			writeString(out, sync.getRevisionIdentifier().getDotNotation().toString(), index);
			writeLong(out, sync.getFileDigest().getFileSize(), index);
			writeDouble(out, sync.getFileDigest().getFileTime().toOATime(), index);
			byte[] md5 = sync.getFileDigest().getFileMD5().getData();
			out.write(md5);
			index[0] += md5.length;
		}

		/**
		 * Little-endian: bytes 03 02 01 00 give 0x00010203. Every helper adds the bytes it
		 * consumes or writes to index[0], so offsets stay known.
		 */
		private final int readInt(InputStream in, int[] index) throws IOException {
			int byte0 = (readOrDie(in) & 0xff);
			int byte1 = (readOrDie(in) & 0xff);
			int byte2 = (readOrDie(in) & 0xff);
			int byte3 = (readOrDie(in) & 0xff);
			index[0] += 4;
			return ((byte0 << 0) + (byte1 << 8) + (byte2 << 16) + (byte3 << 24));
		}

		private static final void writeInt(OutputStream out, int data, int[] index) throws IOException {
			out.write((data >>> 0) & 0xff);
			out.write((data >>> 8) & 0xff);
			out.write((data >>> 16) & 0xff);
			out.write((data >>> 24) & 0xff);
			index[0] += 4;
		}

		private final long readLong(InputStream in, int[] index) throws IOException {
			long byte0 = (readOrDie(in) & 0xff);
			long byte1 = (readOrDie(in) & 0xff);
			long byte2 = (readOrDie(in) & 0xff);
			long byte3 = (readOrDie(in) & 0xff);
			long byte4 = (readOrDie(in) & 0xff);
			long byte5 = (readOrDie(in) & 0xff);
			long byte6 = (readOrDie(in) & 0xff);
			long byte7 = (readOrDie(in) & 0xff);
			index[0] += 8;
			return ((byte0 << 0) + (byte1 << 8) + (byte2 << 16) + (byte3 << 24) + (byte4 << 32) + (byte5 << 40) + (byte6 << 48) + (byte7 << 56));
		}

		private static final void writeLong(OutputStream out, long data, int[] index) throws IOException {
			out.write((int)(data >>> 0) & 0xff);
			out.write((int)(data >>> 8) & 0xff);
			out.write((int)(data >>> 16) & 0xff);
			out.write((int)(data >>> 24) & 0xff);
			out.write((int)(data >>> 32) & 0xff);
			out.write((int)(data >>> 40) & 0xff);
			out.write((int)(data >>> 48) & 0xff);
			out.write((int)(data >>> 56) & 0xff);
			index[0] += 8;
		}

		/**
		 * Length-prefixed UTF-8; lengths below 0 or above 5000 bytes are treated as corruption.
		 */
		private String readString(InputStream in, int[] index) throws IOException {
			int len = readInt(in, index);
			if (len < 0) corruptFileError("SyncDB.readString(), len=" + len);
			if (len > 5000) corruptFileError("SyncDB.readString(), len2=" + len);
			byte[] buffer = new byte[len];
			try {
				for (int i = 0 ; i < len ; i++) buffer[i] = (byte)(readOrDie(in) & 0xff);
				index[0] += len;
			}
			catch (IOException e) { throw e; }

			return UTF8.Utf8ToString(buffer);
		}

		private static final void writeString(OutputStream out, String data, int[] index) throws IOException {
			byte[] utf8 = UTF8.StringToUtf8(data);
			writeInt(out, utf8.length, index);
			out.write(utf8);
			index[0] += utf8.length;
		}

		private final double readDouble(InputStream in, int[] index) throws IOException {
			return Double.longBitsToDouble(readLong(in, index));
		}

		private static final void writeDouble(OutputStream out, double data, int[] index) throws IOException {
			writeLong(out, Double.doubleToLongBits(data), index);
		}

		/**
		 * End of file in the middle of a value is corruption, not a short read.
		 */
		private int readOrDie(InputStream in) throws IOException {
			int c = in.read();
			if (c == -1) corruptFileError("SyncDB.readOrDie()");
			return c;
		}

		/**
		 * Raises an IOException naming the message and the database file's path, canonical when it
		 * can be resolved.
		 */
		private void corruptFileError(String msg) throws IOException {
			if (syncfile != null) {
				String path = syncfile.getPath();
				// Falls back to the plain path when the canonical one cannot be resolved.
				try { path = syncfile.getCanonicalPath(); }
				catch (RuntimeException e) {}
				catch (Exception e) {}
				throw new IOException(Res.formatKey("SYNCDB_CORRUPT_FMT", new Object[] { msg, path }));
			}
			else Assert.internalError(msg + ", syncfile=null");
		}
	}
}

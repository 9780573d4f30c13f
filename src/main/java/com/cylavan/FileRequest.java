package com.cylavan;

import com.cylavan.util.FileUtils;
import com.cylavan.util.Platform;

import java.io.IOException;

/**
 * A "record" of a command Request from the 
 * moment it's requested to the moment it's
 * complete.
 */
class FileRequest
{
	public Item m_item;
	public java.io.File m_defaultFile;
	
	/**
	 * Working File used as File I/O stream
	 */
	private java.io.File m_workingFile;

	/**
	 * How many bytes we finished writting.
	 */
    private long m_bytesWritten;	// file request progress
    
	/**
	 * Lifetime: As long as this file is being manipulated.
	 */
    private RecoverableFile m_recoverableFile;

    /**
     * When false, the backup is finalized (restored or discarded) every time
     * the status is set. When true, the caller has to call
     * finalizeFileRestoration() itself.
     */
    private boolean m_bDelayFileRestoration;

    /**
     * bitfield encoding the (a) request status, (b) any known error condition
     * and (c) the backup needs.
     */
    private PersistentStatus m_status;
    
	/**
	 * Bit layout: status in bits 0-3, failure reason in bits 4-7, backup flags in bits 8-9. E.g.
	 * FAILED with IO_ERROR is 0x02|0x40 = 0x42, so getStatus gives 0x02 and getFailReason gives
	 * 0x40.
	 */
	private static final class PersistentStatus
	{
		// mask to interrogate request status
		
		private static final int REQUEST_STATUS_MASK = 0x0F;
				
		// the principal request *status*:
		public static final int REQUEST_STATUS_NEW = 0x00;
		public static final int REQUEST_STATUS_COMPLETE = 0x01;
		public static final int REQUEST_STATUS_FAILED = 0x02;
		public static final int REQUEST_STATUS_CANCELED = 0x04;
		public static final int REQUEST_STATUS_ONGOING = 0x08;
				
		// mask to interrogate failure reason
		
		private static final int FAILURE_MASK = 0xF0;
		
		// any known error conditions:
		public static final int FAILURE_NONE = 0x10;			/* disambiguate request_status_new from fine status */
		public static final int FAILURE_NO_SUCH_MD5 = 0x20;
		public static final int FAILURE_IO_ERROR = 0x40;
		public static final int FAILURE_OTHER = 0x80;
		
		// mask to interrogate backup conditions

		private static final int REQUEST_BACKUP_MASK = 0x0F00;

		// booleans
		public static final int REQUEST_BACKUP_REQUIRED = 0x100;
		public static final int REQUEST_BACKUP_DUPLICATE = 0x200;

		// the status field is a bitfield encoding the above statii
		
		private int m_flags;

		public int getStatus()
		{
			return m_flags & REQUEST_STATUS_MASK;
		}

		public int getFailReason()
		{
			return m_flags & FAILURE_MASK;
		}

		/**
		 * Returns the previous status so callers can tell which state they left.
		 */
		int setStatus(int newstatus, int reason)
		{
			int oldstatus = getStatus();
			m_flags = (m_flags & REQUEST_BACKUP_MASK) | newstatus | reason;
			return oldstatus;
		}

		/**
		 * Single-bit tests, so > 0 means the bit is set.
		 */
		public boolean isBackupRequired()
		{
			return (m_flags & REQUEST_BACKUP_REQUIRED) > 0;
		}

		public void setBackupRequired()
		{
			m_flags |= REQUEST_BACKUP_REQUIRED;
		}

		public boolean isBackupADuplicate()
		{
			return (m_flags & REQUEST_BACKUP_DUPLICATE) > 0;
		}

		public void setBackupADuplicate()
		{
			m_flags |= REQUEST_BACKUP_DUPLICATE;
		}
	}


	/**
	 * The status object and the recoverable file are shared with other, not copied. A status
	 * change through either request is seen by both.
	 */
	FileRequest(FileRequest other)
	{
		this(other.getRequestedFile(), other.getWorkingFile(), false, false, other.m_bDelayFileRestoration);
		this.m_workingFile = other.m_workingFile;
		this.m_recoverableFile = other.m_recoverableFile;
		this.m_status = other.m_status;
	}
	
	FileRequest(Item item, java.io.File workingFile, boolean bBackupNeeded, boolean bBackupDuplicate, boolean bDelayFileRestoration)
	{
		// the item we requested
		this.m_item = item;
		// Always requested/restored to its actual name
		m_defaultFile = null;
		// optional working file/path
		this.m_workingFile = workingFile;

		m_status = new PersistentStatus();
		if (bBackupNeeded)
		    m_status.setBackupRequired();
		if (bBackupDuplicate)
		    m_status.setBackupADuplicate();
		
		// no bytes have been written yet
		m_bytesWritten = 0;

		// behavior of the backup/restore mechanism
		this.m_bDelayFileRestoration = bDelayFileRestoration;
				
		// set the request as "new"
		setStatus(PersistentStatus.REQUEST_STATUS_NEW, PersistentStatus.FAILURE_NONE);
	}

	public java.io.File getResolvedFile()
	{
		// resolve the working file path if it exists or use the official path
		return useWorkingFile() ? getWorkingFile() : getDefaultFile();
	}

	/**
	 * Get the effective default filename.
	 */
	java.io.File getDefaultFile()
	{
		// Built once from the item's full name and then cached. It is null when there is no item,
		// and the item must be a File.
		if( m_defaultFile == null )
		{
			// Use the default filename if we weren't given an override
			if( m_item == null )
				return null;
			m_defaultFile = new java.io.File( ((File)m_item).getFullName() );
		}
		return m_defaultFile;
	}

	public java.io.File getWorkingFile()
	{
		return m_workingFile;
	}

	public void setWorkingFile( java.io.File v )
	{
		m_workingFile = v;
	}

	public boolean useWorkingFile()
	{
		return m_workingFile != null;
	}

	/**
	 * Returns true if we will be writting to a filename other than the requested
	 * file name. Therefore returns false if after canonicalization, the destination
	 * filename equals the source filename.
	 */
	public boolean isAlternatePath()
	{
		// Without a working file the requested path is used, so nothing can differ.
		if( m_workingFile == null )
			return false;
		
		// Canonicalize both paths before comparing them
		boolean isCaseSensitiveFileSystem = m_item.getServer().getClientContext().getCaseSensitiveFileNames();
		String workingFile = FileUtils.getCanonicalPathName(m_workingFile.getPath(),isCaseSensitiveFileSystem);
		String requestedFile = FileUtils.getCanonicalPathName(((File) m_item).getFullName(),isCaseSensitiveFileSystem);

		return !( workingFile.equals(requestedFile)); 			
	}
	
	protected File getRequestedFile()
	{
		return (File)m_item;
	}

    /**
     * get the amount of data that should be written by this request.
     * in the case of a file, this is the file size in bytes.
     */
    public long getExpectedSize()
    {
		// Zero when no item is attached.
		return getRequestedFile() == null ? 0 : getRequestedFile().getSize();
    }

    public int getStatus()
    {
    	return m_status.getStatus();
    }

    public String getStatusString()
    {
		switch (m_status.getStatus())
		{
		case PersistentStatus.REQUEST_STATUS_NEW:
			return "REQUEST_STATUS_NEW";
		case PersistentStatus.REQUEST_STATUS_COMPLETE:
			return "REQUEST_STATUS_COMPLETE";
		case PersistentStatus.REQUEST_STATUS_FAILED:
			return "REQUEST_STATUS_FAILED";
		case PersistentStatus.REQUEST_STATUS_CANCELED:
			return "REQUEST_STATUS_CANCELED";
		case PersistentStatus.REQUEST_STATUS_ONGOING:
			return "REQUEST_STATUS_ONGOING";
		default:
			return "UNKNOWN";
		}
    }

    public int getFailReason()
    {
    	return m_status.getFailReason();
    }

    public long getBytesWritten()
    {
    	return m_bytesWritten;
    }
    
    public void setBytesWritten( long v )
    {
    	m_bytesWritten = v;
    }

    /**
     * Unless restoration is delayed, every status change finalizes the backup at once.
     */
    int setStatus(int newstatus, int reason)
    {
    	int ostatus = m_status.setStatus(newstatus, reason);
        if( !m_bDelayFileRestoration )
        	finalizeFileRestoration();
    	return ostatus;
    }

    /**
     * Here we finalize file restoration (via backup or discarding respectively),
     * according to this request's state.
     */
    public void finalizeFileRestoration()
    {
    	// NEW and ONGOING leave the backup untouched. CANCELED restores but keeps the backup file,
    	// FAILED restores and then deletes it, and COMPLETE only deletes it. The RecoverableFile
    	// itself stays referenced.
    	int currentstatus = getStatus();
    	// Finalize any new backup duties
    	if (m_recoverableFile != null)
    	{
    		switch (currentstatus)
    		{
    		case PersistentStatus.REQUEST_STATUS_CANCELED:
    			m_recoverableFile.restore(); 		
    			break;
    		case PersistentStatus.REQUEST_STATUS_FAILED:
    			m_recoverableFile.restore();
    			m_recoverableFile.discardBackup();
    			break;
    		case PersistentStatus.REQUEST_STATUS_COMPLETE:
    			m_recoverableFile.discardBackup();
    			break;
    		}
    	}
    }
    
    /**
     * Created at most once, and only when a backup was requested. It captures the resolved file at
     * that moment, so the working file must be set before the first backup or getBackupFile call.
     */
    private void ensureBackupInitialization()
    {
        if (m_status.isBackupRequired() && m_recoverableFile == null)
        	m_recoverableFile = new RecoverableFile(getResolvedFile(), m_status.isBackupADuplicate());    	
    }
        
    /**
     * Backup the resolved file, if this request requires a backup.
    */
    public void backup()
    {
    	ensureBackupInitialization();
		// Null when no backup was requested.
		if (m_recoverableFile != null)
			m_recoverableFile.backup();
    }

    /**
     * Unlike finalizeFileRestoration, this also drops the RecoverableFile, so a later backup call
     * starts a new one.
     */
    public void restore()
    {
    	if (m_recoverableFile != null)
    	{
    		m_recoverableFile.restore();
    		discardBackup();
    	}
    }

    /**
     * No backup required anymore and any backup file will be destroyed.
     */
    public void discardBackup()
    {
    	if (m_recoverableFile != null)
    	{
    		m_recoverableFile.discardBackup();
    		m_recoverableFile = null;
    	}
    }

    /**
     * Sometimes, a client would like to know about the backup file at some point
     * in the request life within the service. 
     */
    java.io.File getBackupFile()
    {
    	// May create the RecoverableFile but never copies the file. The result stays null until
    	// backup has succeeded.
    	ensureBackupInitialization();
    	return m_recoverableFile != null ? m_recoverableFile.getBackupFile() : null;
    }

    /**
     * Encapsulate the backup mechanism.
     * A backup is only made once per instance.
     */
    private static final class RecoverableFile
    {
    	private java.io.File m_backup = null;

    	private java.io.File m_original;
    	
    	private boolean m_bDuplicateBackup;

    	private boolean m_bRestoreFailed = false;

    	RecoverableFile(java.io.File finalFile, boolean bDuplicateBackup)
    	{
    		this.m_original = finalFile;
    		this.m_bDuplicateBackup = bDuplicateBackup;
    	}
    	    	
    	java.io.File getBackupFile()
    	{
    		return m_backup;    		
    	}
    	
    	/**
    	 * Should be the temporary path where we will keep the backup while we
    	 * try to get something written into that referenced file.
    	 */
    	private java.io.File createBackupFile(java.io.File referenceFile)
    	{
    		// Nothing to back up when the file is missing or is not a regular file.
    		if (referenceFile == null || !referenceFile.isFile() || !referenceFile.exists())
    			return null;

    		// With "report.txt~0~" already taken, "report.txt~1~" is used. The loop stops at the
    		// first free name.
    		for ( int i = 0; true; i++)
    		{
     			String targetfolder = Platform.getTempDirectoryPath();
     			// first unused name of the form <name>~<i>~ in the temp folder
    			java.io.File backup = new java.io.File(targetfolder, referenceFile.getName() + "~" + i + "~" );
    			if (!backup.exists())
    				return backup;
    		}
    	}

    	void backup() {
    		// A backup already held is never redone. After a failed attempt m_backup is null, so a
    		// later call tries again.
    		if (m_backup == null) {
        		m_backup = createBackupFile(m_original);
        		boolean bSuccess = false;

        		if (m_backup != null) {
    				try {
    					bSuccess = CacheAgentClient.renameOrCopyFile(m_original, m_backup, m_bDuplicateBackup);
    				} catch (IOException e) {
    				}
    				if (!bSuccess)
    					// If unsuccessful, treat as nothing to even consider backing up
    					m_backup = null;
        		}
    		}    		
    	}
    	
    	boolean isRecoverable()
    	{
    		return m_backup != null;
    	}
    	
    	/**
    	 * Restore original file from backup.
    	 */
    	void restore()
    	{
    		if ( this.isRecoverable() )
    		{
				m_bRestoreFailed = false;
				try {
					// On a restore failure the backup file and reference are kept.
					CacheAgentClient.renameOrCopyFile(m_backup, m_original, false);
				} catch (IOException e) {
					m_bRestoreFailed = true;
				}
    		}
    	}
    	
    	/**
    	 * Get rid of the backup, if you have to.
    	 */
    	void discardBackup()
    	{
    		// m_backup is cleared only when the backup file still exists and no restore failed.
    		if ( this.isRecoverable() && m_backup.exists() && !m_bRestoreFailed)
    		{
    			m_backup.delete();
    			m_backup = null;
    		}
    	} 
    }
    
    // Flags the request completion state (success/failure).
    // Also provides a failure reason.
    // And encode any backup needs in the same bitfield.
    public static final int REQUEST_STATUS_NEW = PersistentStatus.REQUEST_STATUS_NEW;
    public static final int REQUEST_STATUS_COMPLETE = PersistentStatus.REQUEST_STATUS_COMPLETE;
    public static final int REQUEST_STATUS_FAILED = PersistentStatus.REQUEST_STATUS_FAILED;
    public static final int REQUEST_STATUS_CANCELED = PersistentStatus.REQUEST_STATUS_CANCELED;
    public static final int REQUEST_STATUS_ONGOING = PersistentStatus.REQUEST_STATUS_ONGOING;
    
    public static final int FAILURE_NONE = PersistentStatus.FAILURE_NONE;
    public static final int FAILURE_NO_SUCH_MD5 = PersistentStatus.FAILURE_NO_SUCH_MD5;
    public static final int FAILURE_IO_ERROR = PersistentStatus.FAILURE_IO_ERROR;
    public static final int FAILURE_OTHER = PersistentStatus.FAILURE_OTHER;
        
    public static final int REQUEST_BACKUP_MASK = PersistentStatus.REQUEST_BACKUP_MASK;
    public static final int REQUEST_BACKUP_REQUIRED  = PersistentStatus.REQUEST_BACKUP_REQUIRED;
    public static final int REQUEST_BACKUP_DUPLICATE = PersistentStatus.REQUEST_BACKUP_DUPLICATE;    
}

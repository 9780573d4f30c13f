package com.cylavan;

import com.cylavan.events.CheckoutEvent;
import com.cylavan.events.CheckoutListener;
import com.cylavan.exceptions.ConnectionException;
import com.cylavan.exceptions.ItemRevisionNotFoundException;
import com.cylavan.exceptions.MPXException;
import com.cylavan.exceptions.SDKRuntimeException;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.Platform;
import com.cylavan.util.StreamUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class CheckoutManager implements StreamUtils.Listener {

	private File.Type m_fileType = null;

	public CheckoutOptions getOptions() {
		return m_checkoutOptions;
	}

	public void setOptions(CheckoutOptions options) {
		m_checkoutOptions = options;
	}

    /**
     * Collects files that are to be checked out through a web cache and hands them
     * to the underlying CheckoutManager on commit.
     */
	public static final class WebCacheCheckoutManager
	{
		private ArtifactCacheManager.Context m_context;
		private CheckoutManager m_manager;
		private Hashtable m_files;

		WebCacheCheckoutManager(ArtifactCacheManager.Context context, CheckoutManager manager)
		{
			m_context = context;
			m_manager = manager;
			m_files = new Hashtable();
		}
		
		public CheckoutOptions getOptions()
		{
			return m_manager.getOptions();
		}
		
		/**
		 * Get the view (web cache view) that owns this web file.
		 * @return
		 * 		the view, or null if the manager has no view
		 */
		public View.WebCacheView getView()
		{
			View original = m_manager.getView();
			if (original == null)
			{
				return null;
			}
			// The manager's view is returned as its proxy for this cache context.
			return (View.WebCacheView)original.getProxy(m_context);
		}

		/**
		 * Add a file to be checked out to this web cache, operates in a batch mode.
		 * @param rev
		 *      Version of a file to be checked out
		 * @param workingFile
		 *      Local destination of the checked out file
		 */
		public void checkoutTo(File.WebCacheFile rev, java.io.File workingFile)
		{
			m_files.put(rev, workingFile);
		}

		/**
		 * Check whether the underlying manager can commit.
		 * @return <b>true</b> if the pending files can be checked out, <b>false</b> otherwise
		 */
		public boolean canCommit()
		{
			return m_manager.canCommit();
		}
		
		/**
		 * Check out all pending files and store them in the destinations provided by the user in
		 * checkoutTo().
		 * @return
		 * 		The versions of files that were queued for checkout.
		 */
		public File.WebCacheFile[] commit()
		{
			// The keys are taken from a Hashtable, so the queue order is not defined. The same
			// file queued twice keeps only its last destination.
			File.WebCacheFile[] rev = (File.WebCacheFile[]) m_files.keySet().toArray( new File.WebCacheFile[0] );
			
			for(int i=0; i<rev.length; i++)
			{
				try 
				{
					// Each web file is queued on the underlying manager through its live object.
					// I/O errors are rethrown as runtime exceptions.
					m_manager.checkoutTo((File)rev[i].m_liveObject, (java.io.File) m_files.get(rev[i]) );
				}
				catch(IOException ie)
				{
					throw new ProtocolException.CommandExceptionEx().nwSDKRE(ie);
				}
			}
			// The actual checkout runs here, after every file is queued.
			JobRunner.checkout(m_context.getUserEx(), m_context.getArtifactCacheManager(), m_manager);

			java.io.File[] files = (java.io.File[]) m_files.values().toArray( new java.io.File[0] );
			boolean bCaseSensitiveFileNames = Platform.getCaseSensitiveFileNames();
			for(int i=0; i<files.length; i++)
			{
				// Delete the status updates
				try
				{
					// Status cleanup is done for every destination whatever the outcome. Failures
					// are ignored.
					StatusMethod.getDefaultStatusManager().deleteStatusInformation(files[i], bCaseSensitiveFileNames);
				}
				catch ( IOException e )
				{
					// ignored
				}
			}
			// Returns every queued file, not just those that succeeded.
			return rev;
		}
	}

	/**
	 * This class is used to keep track of the progress of a checkout operation.
	 * There are values that map to the various checkout phases in CheckoutProgress.Phase.
	 * These indicate what phase of checkout is being performed, how much work as been
	 * performed so far, and an estimate of completion time.  There are also various
	 * statistics and a description as well.
	 */
	public final static class Progress
	{
		/**
		 * This class represents the various phases a checkout operation undergoes.
		 */
		public static final class Phase
		{
			private int m_nID;
			private String m_sName;

			/**
			 * This value specifies the pre processing phase which is the first phase.
			 * In this phase, tests are done to determine which files require checkout.
			 */
			public static final Phase PRE_PROCESSING = new Phase(0,"CHECKOUT_PHASE_PRE_PROCESSING");

			/**
			 * This value specifies the checking out phase which is the second phase.
			 * In this phase, the actual data transfer is done.
			 */
			public static final Phase CHECKING_OUT = new Phase(1,"CHECKOUT_PHASE_CHECKING_OUT");

			/**
			 * This value specifies the post processing phase which is the last phase.
			 * In this phase, the read only flag may be set based on lock status, the
			 * status is updated, and the modification time of the working file is set to the
			 * modification time of the checked out revision.
			 */
			public static final Phase POST_PROCESSING = new Phase(2,"CHECKOUT_PHASE_POST_PROCESSING");

			/**
			 * This value specifies that the CheckoutManager was canceled.
			 */
			public static final Phase CANCELED = new Phase(3,"CHECKOUT_PHASE_CANCELED");

			private Phase( int nID, String sName )
			{
				m_nID = nID;
				m_sName = Res.getString(sName);
			}

			/**
			 * Get the localized name of the CheckoutManager.Progress.Phase value.
			 * @return
			 * 		The name of the phase as a String.
			 */
			public String getName()
			{
				return m_sName;
			}

			public String toString()
			{
				StringBuffer sb = new StringBuffer();
				sb.append("\tCheckoutPhase:");
				sb.append( "\n\t\tName: " + getName() );
				sb.append( "\n\t\tID:   " + getID() );
				return sb.toString();
			}

			public boolean equals( Object obj )
			{
				if (this == obj) return true;
				// Phases are equal when their IDs match, and the hash is that ID, so equality
				// never depends on the localized name.
				return obj != null && obj instanceof Phase ? getID() == (((Phase)obj).getID()) : false;
			}

			public int hashCode()
			{
				return getID();
			}

			int getID(){ return m_nID; }
		}

		/**
		 * If MPX is being used, the statistics from each MPX cache agent thread is
		 * tracked separately.  The statistics of all of the CylaVan SDK server
		 * threads is tracked in a single object.
		 */
		public static final class Statistics
		{
			private boolean m_bUsed = false;

			/**
			 * The total number of files that had checkout attempted on them.
			 */
			private long m_nTotalFilesForCheckout = 0;

			/**
			 * The total number of bytes that were checked out.
			 */
			private long m_nTotalBytesCheckedOut = 0;

			/**
			 * The total number of files that were not processed.
			 */
			private long m_nTotalFilesSkipped = 0;

			/**
			 * The total number of files that were not checked out because of an error.
			 */
			private long m_nTotalFilesFailed = 0;

			/**
			 * The total number of files yet to be processed.
			 */
			private long m_nTotalFilesRemaining = 0;

			/**
			 * The total number of files checked out.
			 */
			private long m_nTotalFilesCheckedOut = 0;

			/**
			 * The number of bytes being checked out for the current file.
			 */
			private long m_nCurrentFileBytesExpected = 0;
			
			/**
			 * The number of bytes checked out for the current file, if any.
			 */
			private long m_nCurrentFileBytesCheckedOut = 0;

			/**
			 * The file that being checked out by the corresponding thread.
			 */
			private File m_currentFile = null;

			/**
			 * TRUE if clock is stopped, FALSE otherwise
			 */
			private boolean m_clockStopped = false;

			/**
			 * The time of the last clock reading.
			 */
			private Date m_clock = null;

			/**
			 * If NULL, checkout has not started.  This value is set
			 * when the checking out phase starts.
			 */
			private Date m_startedAt = null;

			/**
			 * The total time spent so far by this thread in checkout.
			 */
			private transient long m_nTotalTimeSpent = 0;

			Statistics()
			{
				m_clock = new Date();
			}

			protected void stopClock()
			{
				// Repeated calls keep the first stopping time.
				if (m_clockStopped) return;
				m_clock = new Date();
				m_clockStopped = true;
			}
			
			public File getCurrentFile()
			{
				return m_currentFile;
			}

			protected void setCurrentFile( File file )
			{
				m_currentFile = file;
				if (file != null)
				{
					// The expected bytes come from the file's working file size, and the per-file
					// byte count starts at 0.
					m_nCurrentFileBytesExpected = file.getWorkingFileSize();
				}
				else
				{
					m_nCurrentFileBytesExpected = 0;
				}					
				m_nCurrentFileBytesCheckedOut = 0;
			}

			public long getTotalBytesCheckedOut()
			{
				return m_nTotalBytesCheckedOut;
			}

			long getCurrentFileBytesExpected()
			{
				return m_nCurrentFileBytesExpected;
			}

			long getCurrentFileBytesCheckedOut()
			{
				return m_nCurrentFileBytesCheckedOut;
			}
			
			public long getTotalFilesCheckedOut()
			{
				return m_nTotalFilesCheckedOut;
			}

			public long getTotalFilesSkipped()
			{
				return m_nTotalFilesSkipped;
			}

			public long getTotalFilesFailed()
			{
				return m_nTotalFilesFailed;
			}

			public long getTotalFilesRemaining()
			{
				return m_nTotalFilesRemaining;
			}

			public long getTotalFilesProcessed()
			{
				return m_nTotalFilesCheckedOut + m_nTotalFilesFailed + m_nTotalFilesSkipped;
			}

			/** Calculate and return time spent so far by this
		      *  statistics object.
		      */
			public long getTotalTimeSpent()
			{
				// Before the checking out phase starts, this returns the accumulated value
				// unchanged. After a stopClock() call, the frozen clock is used instead of the
				// current time. Each call also stores the result in m_nTotalTimeSpent.
				if (m_startedAt == null) return m_nTotalTimeSpent;
				if (!m_clockStopped) m_clock = new Date();
				m_nTotalTimeSpent = m_clock.getTime() - m_startedAt.getTime();
				return m_nTotalTimeSpent;
			}

			/**
			 * The copy carries the counters and the time base only. Current file, per-file byte
			 * counts, the stopped flag and the used flag start at their defaults. Because
			 * m_clockStopped is not copied, the copy's time is measured up to the moment it is
			 * read.
			 */
			Statistics duplicate()
			{
				synchronized (this)
				{
					Statistics statistics = new Statistics();
					statistics.m_nTotalFilesCheckedOut = m_nTotalFilesCheckedOut;
					statistics.m_nTotalBytesCheckedOut = m_nTotalBytesCheckedOut;
					statistics.m_nTotalFilesFailed = m_nTotalFilesFailed;
					statistics.m_nTotalFilesRemaining = m_nTotalFilesRemaining;
					statistics.m_nTotalFilesSkipped = m_nTotalFilesSkipped;
					statistics.m_nTotalFilesForCheckout = m_nTotalFilesForCheckout;
					statistics.m_startedAt = m_startedAt;
					statistics.m_clock = m_clock;
					return statistics;
				}
			}

			/**
			 * Once any file or byte has been counted (m_bUsed), a new phase adds its file count to
			 * the totals instead of resetting them. Example: 10 files counted earlier, then this
			 * is called with 3; for-checkout grows by 3 and the earlier checked out count stays.
			 */
			protected void setCheckoutPhase( Phase phase, int nTotalFilesForCheckout )
			{
				// Only the checking out phase restarts the elapsed-time base. Other phases keep
				// the earlier start time.
				if (phase.equals(Phase.CHECKING_OUT)) m_startedAt = new Date();
				if (m_bUsed)
				{
					// This is for situations where first we do MPX checkout, then
					// we do CylaVan SDK server thread checkout and add these numbers
					// to the current.
					m_nTotalFilesForCheckout += nTotalFilesForCheckout;
					m_nTotalFilesRemaining += nTotalFilesForCheckout;
				}
				else
				{
					m_nTotalFilesCheckedOut = 0;
					m_nTotalFilesForCheckout = nTotalFilesForCheckout;
					m_nTotalBytesCheckedOut = 0;
					m_nTotalFilesFailed = 0;
					m_nTotalFilesRemaining = nTotalFilesForCheckout;
					m_nTotalFilesSkipped = 0;
				}
				setCurrentFile(null);				
			}

			protected void incrementTotalFilesCheckedOut()
			{
				m_bUsed = true;
				m_nTotalFilesCheckedOut++;
				m_nTotalFilesRemaining--;
			}

			protected void incrementTotalFilesFailed()
			{
				m_bUsed = true;
				m_nTotalFilesFailed++;
				m_nTotalFilesRemaining--;
			}

			protected void incrementTotalFilesSkipped()
			{
				m_bUsed = true;
				m_nTotalFilesSkipped++;
				m_nTotalFilesRemaining--;
			}

            /**
             * Called when a request that failed through the MPX Cache Agent is
             * retried through the CylaVan SDK server.  The failed count is
             * moved over to the skipped count; the Remaining count is not
             * decremented again.
             */
            protected void retry()
            {
                // Worked example: if the cache agent fails 3 of 10 files, this thread shows failed
                // 3, skipped 0, remaining 7. Three retries leave failed 0, skipped 3, remaining 7,
                // because remaining was already decremented when each failure was counted.
                m_bUsed = true;
                m_nTotalFilesSkipped++;
                m_nTotalFilesFailed--;
            }
            
            protected void incrementTotalBytesCheckedOut( long nBytes )
			{
				m_bUsed = true;
				m_nTotalBytesCheckedOut += nBytes;
				m_nCurrentFileBytesCheckedOut += nBytes;
			}

			/**
			 * Clearing m_startedAt makes later getTotalTimeSpent() calls return the summed
			 * m_nTotalTimeSpent instead of recomputing it. Times of parallel threads add up.
			 * Example: two threads at 5000 ms each report 10000 ms, not wall-clock time. The
			 * for-checkout count is not summed.
			 */
			void add( Statistics statistics )
			{
				m_nTotalBytesCheckedOut += statistics.m_nTotalBytesCheckedOut;
				m_nTotalFilesSkipped += statistics.m_nTotalFilesSkipped;
				m_nTotalFilesFailed += statistics.m_nTotalFilesFailed;
				m_nTotalFilesRemaining += statistics.m_nTotalFilesRemaining;
				m_nTotalFilesCheckedOut += statistics.m_nTotalFilesCheckedOut;
				m_startedAt = null; // (can't add dates together and get meaningful result)
				m_nTotalTimeSpent += statistics.getTotalTimeSpent();
			}

			public String toString()
			{
				StringBuffer sb = new StringBuffer();
				sb.append("\tCheckoutProgress.Statistic:");
				sb.append( "\n\t\tm_nTotalBytesCheckedOut: " + m_nTotalBytesCheckedOut );
				sb.append( "\n\t\tm_nTotalFilesSkipped: " + m_nTotalFilesSkipped );
				sb.append( "\n\t\tm_nTotalFilesFailed: " + m_nTotalFilesFailed );
				sb.append( "\n\t\tm_nTotalFilesRemaining: " + m_nTotalFilesRemaining );
				sb.append( "\n\t\tm_nTotalFilesCheckedOut: " + m_nTotalFilesCheckedOut );
				sb.append( "\n\t\tm_nTotalTimeSpent: " + getTotalTimeSpent() );
				return sb.toString();
			}
		}

		/**
		 * Statistics for each MPX cache agent thread.
		 */
		private Statistics[] m_statistics = new Statistics[0];

		/**
		 * This is a special Statistics object that corresponds to all of
		 * the threads in the CheckoutManager's thread pool that are using
		 * the CylaVan SDK server.
		 */
		private Statistics m_serverStatistics;

		/**
		 * The count of MPX checkout threads (doesn't include the CylaVan SDK server thread).
		 */
		private int m_nCacheAgentThreadCount =0;

		/**
		 * When the clone operation is called to create a snapshot of this object,
		 * this value is set automatically to the current time.  It represents
		 * the point in time this object was copied.
		 */
		private long m_snapshotTime = 0;

		/**
		 * The time the current phase started at.
		 */
		private long m_currentPhaseStartedAt = 0;

		/**
		 * The number of units of work processed so far in the current phase.
		 */
		private long m_nCurrentPhaseUnitsOfWorkProcessed = 0;

		/**
		 * The number of units of work remaining for the current phase.
		 */
		private long m_nCurrentPhaseUnitsOfWorkRemaining = 0;

		/**
		 * The number of units of work to be processed in the current phase.
		 */
		private long m_nCurrentPhaseUnitsOfWork = 0;

		/**
		 * The current phase of the checkout.
		 */
		private Phase m_checkoutPhase = null;

		/**
		 * The number of files that will have checkout attempted on them.
		 */
		private long m_nTotalFilesForCheckout = 0;

		/**
		 * The time this object was created or copied.
		 */
		private Date m_clock = new Date();

		/**
		 * The working file for the last file checked out.
		 */
		private java.io.File m_workingFile = null;

		/**
		 * The last error that has occured, if any.
		 */
		private Throwable m_lastError = null;
	
		/**
		 * True if the thread represented by this object is checking out using the
		 * MPX Cache Agent, false otherwise.
		 */
		protected boolean isMPXCacheAgentThread( int nThreadIndex )
		{
			// Indices 0 to m_nCacheAgentThreadCount - 1 are cache agent threads. Index
			// m_nCacheAgentThreadCount is the one server entry, and getServerThreadID() returns
			// that index.
			return nThreadIndex < m_nCacheAgentThreadCount;
		}
		
		protected void initializeStatistics( int threadCount )
		{
			// The number of MPX cache agent threads being used.
			m_nCacheAgentThreadCount = threadCount;
			// Replaces any earlier per-thread statistics with new ones.
			m_statistics = new Statistics[m_nCacheAgentThreadCount];
			for (int i=0; i<m_nCacheAgentThreadCount; i++)
			{
				m_statistics[i] = new Statistics();
			}
		}

		Progress()
		{
			m_serverStatistics = new Statistics();
		}

		void init( int nTotalFilesForCheckout, Phase phase )
		{
			// Resets the phase and the server totals for a new phase, and clears every thread's
			// current file, the last error and the snapshot time.
			m_nTotalFilesForCheckout = nTotalFilesForCheckout;
			setCheckoutPhase( phase, nTotalFilesForCheckout );
			m_serverStatistics.setCurrentFile(null);
			if (m_statistics != null)
			{
				for (int i=0; i<m_statistics.length; i++)
				{
					m_statistics[i].setCurrentFile(null);
				}
			}			
			m_lastError = null;
			m_snapshotTime = 0;
		}

		/**
		 * Get the total number of files that will have checkout attempted on them.
		 * @return
		 *		The total number of files to copy.
		 */
		public long getTotalFilesForCheckout()
		{
			return m_nTotalFilesForCheckout;
		}

		/**
		 * Calculate and return time spent so far in checkout by all
		 * threads.
		 */
		public long getTotalTimeSpent()
		{
			long nTotalTimeSpent = 0;
			for (int i=0; i<m_nCacheAgentThreadCount; i++)
			{
				nTotalTimeSpent += m_statistics[i].getTotalTimeSpent();
			}
			nTotalTimeSpent += m_serverStatistics.getTotalTimeSpent();
			return nTotalTimeSpent;
		}

		/**
		 * The number of units of work that need to be processed in this phase.
		 * Compare with getCurrentPhaseUnitsOfWorkProcessed() to determine the percentage
		 * done with this phase.
		 */
		public long getCurrentPhaseUnitsOfWork()
		{
			return m_nCurrentPhaseUnitsOfWork;
		}

		/**
		 * The number of units of work remaining to process in this phase.
		 */
		public long getCurrentPhaseUnitsOfWorkRemaining()
		{
			return m_nCurrentPhaseUnitsOfWorkRemaining;
		}

		/**
		 * The number of bytes expected for the file currently being checked out
		 * by the given thread.  This value can be used in conjunction with
		 * getCurrentPhaseBytesSoFar() to determine the progress on a file by file basis.
		 * @return
		 *		The total number of bytes expected for the current file.
		 */
		protected long getCurrentPhaseBytesExpected( int nThreadIndex )
		{
			if (nThreadIndex > m_nCacheAgentThreadCount) Assert.internalError( "Progress.getCurrentPhaseBytesExpected(), threadIndex > " + m_nCacheAgentThreadCount );
			if (isMPXCacheAgentThread(nThreadIndex))
			{
				return m_statistics[nThreadIndex].getCurrentFileBytesExpected();
			}
			else
			{
				return m_serverStatistics.getCurrentFileBytesExpected();
			}
		}

		protected File getCurrentPhaseFileBeingProcessed( int nThreadIndex )
		{
			if (nThreadIndex > m_nCacheAgentThreadCount) Assert.internalError( "Progress.getCurrentPhaseFileBeingProcessed(), threadIndex > " + m_nCacheAgentThreadCount );
			if (isMPXCacheAgentThread(nThreadIndex))
			{
				return m_statistics[nThreadIndex].m_currentFile;
			}
			else
			{
				return m_serverStatistics.m_currentFile;
			}
		}

		protected long getCurrentPhaseBytesSoFar( int nThreadIndex )
		{
			if (nThreadIndex > m_nCacheAgentThreadCount) Assert.internalError( "Progress.getCurrentPhaseBytesSoFar(), threadIndex > " + m_nCacheAgentThreadCount );
			if (isMPXCacheAgentThread(nThreadIndex))
			{
			    return m_statistics[nThreadIndex].getCurrentFileBytesCheckedOut();
			}
			else
			{
				return m_serverStatistics.getCurrentFileBytesCheckedOut();
			}
		}

		/**
		 * If any of the phases returned an error, it will be non null and will contain
		 * a Throwable object that contains details of the specific error.  This
		 * value is cleared when a phase is initialized.
		 * @return
		 * 		A Throwable object with details about the checkout operation or null
		 */
		public Throwable getLastError()
		{
			return m_lastError;
		}

		void setLastError( Throwable lastError )
		{
			m_lastError = lastError;
		}

		/**
		 * Get the current phase of the checkout operation.
		 * @return
		 * 		This value will be one of the values from the
		 * 		Phase enumeration.
		 */
		public Phase getCurrentPhase()
		{
			// Reports pre processing until a phase has been set.
			return m_checkoutPhase == null ? Phase.PRE_PROCESSING : m_checkoutPhase;
		}

		/**
		 * If the same phase is set twice, the work sizes are added together and the phase clock
		 * keeps running. Example: CHECKING_OUT with 10, then again with 4, gives 14 units of work
		 * and 14 more remaining. A different phase resets all three counters and the working file,
		 * and restarts the clock.
		 */
		private void setCheckoutPhase( Phase phase, int commitSize )
		{
			if (m_checkoutPhase!=null && m_checkoutPhase.equals(phase))
			{
			    // This is for situations where first we do MPX checkout, then
			    // we do CylaVan SDK server thread checkout and add these numbers
			    // to the current.
				m_nCurrentPhaseUnitsOfWork += commitSize;
				m_nCurrentPhaseUnitsOfWorkRemaining += commitSize;
			}
			else
			{
				m_checkoutPhase = phase;
				m_nCurrentPhaseUnitsOfWorkProcessed = 0;
				m_nCurrentPhaseUnitsOfWork = commitSize;
				m_nCurrentPhaseUnitsOfWorkRemaining = commitSize;
				m_workingFile = null;

				// Start the clock for how long this phase takes.
				m_currentPhaseStartedAt = new Date().getTime();
			}
		}
		
		/**
		 * Moves commitSize units from processed back to remaining and shrinks the phase total by
		 * the same amount. Example: processed 10, total 10, remaining 0, reset 3 gives processed
		 * 7, total 7, remaining 3. Nothing changes if fewer than commitSize units have been
		 * processed.
		 */
		void resetWork( long commitSize )
		{
			if (m_nCurrentPhaseUnitsOfWorkProcessed >= commitSize)
			{
				m_nCurrentPhaseUnitsOfWorkProcessed -= commitSize;
				m_nCurrentPhaseUnitsOfWork -= commitSize;
				m_nCurrentPhaseUnitsOfWorkRemaining += commitSize;
			}
		}

		/**
		 * The number of units of work that have been processed so far in this phase.
		 * Divide by getCurrentPhaseUnitsOfWork() to determine the percentage
		 * done with this phase.
		 */
		public long getCurrentPhaseUnitsOfWorkProcessed()
		{
			return m_nCurrentPhaseUnitsOfWorkProcessed;
		}

		/**
		 * Estimates the time remaining for the current phase from the time elapsed
		 * since the phase started and the units of work processed and remaining.
		 * @return
		 *	The estimated number of milliseconds remaining for this phase.
		 */
		public long getCurrentPhaseEstimatedTimeRemaining()
		{
			// Estimate = remaining × elapsed / processed. Example: 30000 ms elapsed, 10 processed,
			// 20 remaining gives 20 × 30000 / 10 = 60000 ms. With nothing processed the divisor is
			// 1, so the result is remaining × elapsed.
			long nTimeElapsed = new Date().getTime() - m_currentPhaseStartedAt;
			long nDivisor = m_nCurrentPhaseUnitsOfWorkProcessed > (long)0 ? m_nCurrentPhaseUnitsOfWorkProcessed : (long)1;
			return (long)(((double)(m_nCurrentPhaseUnitsOfWorkRemaining * nTimeElapsed)) / nDivisor);
		}

		/**
		 * A description of what is happening to the file being checked out now.  This is
		 * a localized string in the language in effect.  The value is dependent
		 * on the phase of the process and will be updated as progress is made.
		 * @return
		 *	 A localized string describing what is happening or is about to happen.
		 */
		public String getDescription()
		{
			File fileInProgress = null;
			// Checks every cache agent thread and then the server entry. The first thread with a
			// current file names the file. If none has one, the file part of the message is blank.
			for (int i=0, n=m_nCacheAgentThreadCount+1; i<n; i++)
			{
				fileInProgress = getCurrentFile(i);
				if (fileInProgress != null) break;
			}
			if (fileInProgress == null)
			{
				return Res.formatKey( "CHECKOUT_PROGRESS_DESCRIPTION_FMT", new Object[] { "", getCurrentPhase().getName() });
			}
			else
			{
				return Res.formatKey( "CHECKOUT_PROGRESS_DESCRIPTION_FMT", new Object[] { fileInProgress.getDisplayName(), getCurrentPhase().getName() });
			}
		}

		public java.io.File getCurrentWorkingFile()
		{
			return m_workingFile;
		}

		void setCurrentWorkingFile( java.io.File workingFile )
		{
			m_workingFile = workingFile;
		}

		/**
		 * Get the file being checked out on the specified thread
		 * @param threadIndex
		 * @see #getCheckoutThreadIndices()
		 * @see #getServerThreadID()
		 */
		public File getCurrentFile( int threadIndex )
		{
			if (threadIndex > m_nCacheAgentThreadCount) Assert.internalError( "Progress.getCurrentFile(), threadIndex > " + m_nCacheAgentThreadCount );
			if (isMPXCacheAgentThread(threadIndex))
			{
				return m_statistics[threadIndex].getCurrentFile();
			}
			else
			{
				return m_serverStatistics.getCurrentFile();
			}
		}

		/**
		 * Get the Statistics object for the thread with the index specified.
		 * @param threadIndex
		 * @see #getCheckoutThreadIndices()
		 * @see #getServerThreadID()
		 * @return statistics object for the thread
		 */
		public Statistics getStatisticsByThread( int threadIndex )
		{
			if (threadIndex > m_nCacheAgentThreadCount) Assert.internalError( "Progress.getStatisticsByThread(), threadIndex > " + m_nCacheAgentThreadCount );
			if (isMPXCacheAgentThread(threadIndex))
			{
				return m_statistics[threadIndex];
			}
			else
			{
				return m_serverStatistics;
			}
		}

		/**
		 * Get the summarized Statistics of all MPX Cache Agent threads.
		 */
		public Statistics getStatisticsForCacheAgentCheckout()
		{
			Statistics summarizedCacheAgentCheckoutStatistics = new Statistics();
			for (int i=0; i<m_nCacheAgentThreadCount; i++)
			{
				summarizedCacheAgentCheckoutStatistics.add(m_statistics[i]);
			}
			return summarizedCacheAgentCheckoutStatistics;
		}

		/**
		 * Get the Statistics object for normal SDK server checkout.
		 */
		public Statistics getStatisticsForCylaVanServerCheckout()
		{
			return m_serverStatistics;
		}

		/**
		 * Get the summary statistics for all of the checkout threads.
		 */
		public Statistics getSummaryStatistics()
		{
			Statistics summaryStatistics = getStatisticsForCacheAgentCheckout();
			summaryStatistics.add(m_serverStatistics);
			return summaryStatistics;
		}
		
		/**
		 * Get the thread IDs for checkout pool corresponding to possible thread ID values for getCurrentFile(tid)
		 * and getStatisticsByThread(tid).
		 * 
		 * @see #getCurrentFile(int)
		 * @see #getStatisticsByThread(int)
		 * @see #getServerThreadID()
		 * 
		 * @return An array of thread IDs.
		 */
		public int[] getCheckoutThreadIndices()
		{
			// Example: with 2 cache agent threads this returns {0, 1, 2}, where 2 is the server
			// thread.
			int[] threadIDs = new int[m_nCacheAgentThreadCount+1];
			for (int i=0, n=threadIDs.length; i<n; i++)
			{
				threadIDs[i] = i;
			}
			return threadIDs;			
		}

		/**
		 * The snapshot is taken under this object's lock, the same lock incrementProgress holds,
		 * so counters are not read mid-update. The phase start time, working file and per-file
		 * data keep their defaults in the copy.
		 */
		public Object clone()
		{
			synchronized (this)
			{
				Progress copy = new Progress();
				copy.m_nCurrentPhaseUnitsOfWork = m_nCurrentPhaseUnitsOfWork;
				copy.m_nCurrentPhaseUnitsOfWorkProcessed = m_nCurrentPhaseUnitsOfWorkProcessed;
				copy.m_nCurrentPhaseUnitsOfWorkRemaining = m_nCurrentPhaseUnitsOfWorkRemaining;
				copy.m_checkoutPhase = m_checkoutPhase;
				copy.m_lastError = m_lastError;
				copy.m_nTotalFilesForCheckout = m_nTotalFilesForCheckout;
				copy.m_snapshotTime = m_snapshotTime;
				
				// Duplicate statistics for real time display
				copy.m_nCacheAgentThreadCount = m_nCacheAgentThreadCount;
				copy.m_statistics = new Statistics[m_nCacheAgentThreadCount];
				for (int i=0; i<m_nCacheAgentThreadCount; i++)
				{
					copy.m_statistics[i] = m_statistics[i].duplicate();
				}
				copy.m_serverStatistics = m_serverStatistics.duplicate();

				copy.m_clock = new Date();
				// The snapshot time is stored on the original, so getSnapshotTime() on the source
				// reports when the last copy was taken.
				m_snapshotTime = copy.m_clock.getTime();
				return copy;
			}
		}

		/**
		 * This method returns the time of the last snapshot taken with clone().
		 * @return
		 *		A DateTime.
		 */
		public DateTime getSnapshotTime()
		{
			return DateTime.fromJavaMsec(m_snapshotTime);
		}

		/**
		 * Every call moves the phase counters first and then at most one per-thread file total.
		 * Code 1 counts a checked out file, 2 a failed one and 4 a skipped one.
		 */
		protected void incrementProgress( CheckoutRequest request, int failReason )
		{
			synchronized (this)
			{
				Statistics statistics = getStatisticsByThread(request.getThreadID());

				// Failed (2) and skipped (4) requests don't count as processed work,
				// unless the checkout was canceled.
				if (getCurrentPhase() == Progress.Phase.CANCELED || failReason != 4 && failReason != 2)
				{
					m_nCurrentPhaseUnitsOfWorkProcessed++;
					m_nCurrentPhaseUnitsOfWorkRemaining--;
				}
				// Codes 0 and 8 match no case. Pre processing passes 0 and a server transfer
				// passes 8 when it starts, so both count as processed phase work without touching
				// any per-thread file total.
				switch (failReason)
				{
					case 1:
						statistics.incrementTotalFilesCheckedOut();
						break;

					case 2:
						statistics.incrementTotalFilesFailed();
						break;

					case 4:
						statistics.incrementTotalFilesSkipped();
						break;
				}
			}
		}

		private String getStatisticString( String sName, Statistics statistics )
		{
			StringBuffer sb = new StringBuffer();
			sb.append( "\n\t\tStatistics " + sName + ": ");
			sb.append( "\n\t\t\tTotalBytesCheckedOut: " + statistics.getTotalBytesCheckedOut() );
			sb.append( "\n\t\t\tTotalTimeSpent: " + statistics.getTotalTimeSpent() );
			sb.append( "\n\t\t\tTotalFilesProcessed: " + statistics.getTotalFilesProcessed() );
			sb.append( "\n\t\t\tTotalFilesFailed: " + statistics.getTotalFilesFailed() );
			sb.append( "\n\t\t\tTotalFilesCheckedOut: " + statistics.getTotalFilesCheckedOut() );
			sb.append( "\n\t\t\tTotalFilesRemaining: " + statistics.getTotalFilesRemaining() );
			sb.append( "\n\t\t\tTotalFilesSkipped: " + statistics.getTotalFilesSkipped() );
			return sb.toString();
		}

		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("\tCheckoutProgress:");
			sb.append( "\n\t\tCheckoutPhase:        " + getCurrentPhase().getName() );
			sb.append( "\n\t\t\tUnitsofWork: " + getCurrentPhaseUnitsOfWork() );
			sb.append( "\n\t\t\tEstimatedTimeRemaining: " + getCurrentPhaseEstimatedTimeRemaining() );
			sb.append( "\n\t\t\tUnitsOfWorkProcessed:   " + getCurrentPhaseUnitsOfWorkProcessed() );
			sb.append( "\n\t\t\tUnitsOfWorkRemaining:   " + getCurrentPhaseUnitsOfWorkRemaining() );
			sb.append( "\n\t\tDescription: " + getDescription() );
			sb.append( "\n\t\tSnapshotTime: " + getSnapshotTime() );
			sb.append( getStatisticString("CacheAgentCheckout", getStatisticsForCacheAgentCheckout()) );
			sb.append( getStatisticString("CylaVanServerCheckout", getStatisticsForCylaVanServerCheckout()) );
			sb.append( "\n\t\tTotalFilesForCheckout: " + getTotalFilesForCheckout() );
			sb.append( "\n\t\tTotalTimeSpent: " + getTotalTimeSpent() );
			if (getTotalFilesForCheckout() > 0)
			{
				Statistics summaryStatistics = getSummaryStatistics();
				// Bytes × 1000 / milliseconds gives bytes per second. Example: 2,000,000 bytes in
				// 4000 ms prints 500000.0. The division is in double, so a zero time gives
				// Infinity or NaN rather than an exception.
				sb.append( "\n\t\tSpeed:                    " +
					(summaryStatistics.getTotalBytesCheckedOut()*1000.0 / summaryStatistics.getTotalTimeSpent()) + " bytes/sec.\n" );
			}
			return sb.toString();
		}

		protected int getServerThreadID()
		{
			return m_nCacheAgentThreadCount;
		}

	}

	/**
	 * Cached ID of the label of the promotion state used for checkout, or -1
	 * if not yet determined.
	 */
	private int m_nPromotionStateLabelID = -1;

	/**
	 * Canceled flag, true if user canceled
	 */
	private boolean m_bCanceled = false;

	/**
	 * Is checkout running right now?
	 */
	private boolean m_bRunning = false;

	/**
	 *	For setting the number of threads to use in the server's ThreadPool that
	 *  will process issue requests to the server.
	 */
	int m_threads;

	/**
	 * The last error that was returned
	 */
	private Throwable m_lastError = null;

	/**
	 * An instance of the object used to store the methodology used for
	 * checking out a set of files.
	 */
	private CheckoutOptions m_checkoutOptions = null;

	/**
	 * Encapsulate various values that can be used to determine what percent
	 * of the checkout operation has been completed.
	 */
	private Progress m_progress = null;
	
	protected CheckoutManager( View view )
	{
		this(view, new CheckoutOptions(view));
	}

	/**
	 * Creates a new CheckoutManager for the specified View. This method is
	 * not typically called by an application developer but rather indirectly by
	 * calling a Folder or File's checkout() method.
	 * @param view
	 *			The root object that other objects exist under.
	 */
	protected CheckoutManager( View view, CheckoutOptions options )
	{
		initialize( view );
		// Null options are replaced by defaults for the view.
		if (options == null)
		{
			m_checkoutOptions = new CheckoutOptions(view);
		}
		else 
		{
			m_checkoutOptions = options;				
		}
		m_threads = 0; // Default
	}
    
	public Object clone()
	{
		// The clone shares this manager's CheckoutOptions instance and not its queues.
		return new CheckoutManager( getView(), getOptions() );
	}

	private void initialize( View view )
	{
		m_view = view;
		m_fileType = m_view.getProject().getServer().getTypes().FILE;
	}

	/**
	 * This method is used to find the promotion state label for optimization
	 * purposes.  If CheckoutManager was created with CheckoutOptions that specify
	 * use of a promotion state, then this value will match the ID property
	 * of the label used in the specified promotion state.
	 * @return
	 *		The integer ID value of the label that this CheckoutManager is tracking.
	 */
	protected int getPromotionStateLabelID()
	{
		// The ID is cached after the first lookup. If there is no promotion state, no match or no
		// label, it stays -1 and the lookup runs again on every call.
		if (m_nPromotionStateLabelID == -1)
		{
			int promotionStateID = -1;
			if (getOptions().getCheckoutByPromotionState() != null)
				promotionStateID = getOptions().getCheckoutByPromotionState().getID();
			PromotionState[] promotionStates = m_view.getPromotionModel().getPromotionStates();
			for (int i = 0; i < promotionStates.length; i++)
			{
				if (promotionStates[i].getID() == promotionStateID)
				{
					Label label = promotionStates[i].getLabel();
					m_nPromotionStateLabelID = label == null ? -1 : label.getID();
					break;
				}				
			}
		}
		return m_nPromotionStateLabelID;
	}

	public void setCanceled()
	{
		m_bCanceled = true;
	}

	public boolean isCanceled()
	{
		return m_bCanceled;
	}
	
	/**
     * Moves the requests that need checkout from the pre processing list into a new list.
     */
	private CheckoutRequestList getCheckoutRequestList( boolean fMPXCache )
	{
        // Only requests that still need checkout are copied. With no cache agent the list is a
        // ServerCheckoutRequestList, so every element is a ServerCheckoutRequest tagged with the
        // server thread ID. checkoutFilesViaSDK() depends on that cast.
        CheckoutRequestList checkoutRequestList = getNewCheckoutRequestList(fMPXCache, getOptions().getRestoreFileOnError(), getProgress().getServerThreadID());
        CheckoutRequest[] checkoutRequests = m_checkoutRequestList.getRequestArray();
		for (int i=0; i<checkoutRequests.length; i++)
		{
			if (needsCheckout(checkoutRequests[i]))
			{
				checkoutRequestList.addRequest( checkoutRequests[i] );
			}
		}
		m_checkoutRequestList.empty();
        return checkoutRequestList;
	}


	/**
	 * Fetches the requests through the MPX Cache Agent and returns the requests
	 * that still have to be checked out from the server.
	 */
	private CheckoutRequest[] checkoutFilesViaMPXCacheAgent( CheckoutRequestList checkoutRequestList, CacheAgentClient cacheAgentClient  )
		throws IOException
	{
        cacheAgentClient.fetchRequestList( checkoutRequestList, true );
		
		CheckoutRequest checkoutRequests[] = checkoutRequestList.getRequestArray();

		// Parse the request list and retry unsuccessful requests in
		// CylaVan SDK server thread.
		Vector serverRequestList = new Vector();
		for (int i=0; i<checkoutRequests.length; i++)
		{
			CheckoutRequest request = checkoutRequests[i];
			if (needsCheckout(request))
			{
				// Requests with status 0 or 2 go to the server, and only those. Requests with any
				// other status are treated as done by the cache agent.
				switch (request.getStatus())
				{
				case 0:
					serverRequestList.add( new CheckoutFromServer.ServerCheckoutRequest(request) );
					break;

				case 2:
					// A status 2 failure was already counted on its thread. retry() turns it into
					// a skip so it is not reported as failed if the server then succeeds.
					getProgress().getStatisticsByThread(request.getThreadID()).retry();
					serverRequestList.add( new CheckoutFromServer.ServerCheckoutRequest(request) );
					break;
				}
			}
		}

		CheckoutFromServer.ServerCheckoutRequest[] serverCheckoutRequests = new CheckoutFromServer.ServerCheckoutRequest[serverRequestList.size()];
		for (int i=0; i<serverCheckoutRequests.length; i++)
		{
			serverCheckoutRequests[i] = (CheckoutFromServer.ServerCheckoutRequest)serverRequestList.get(i);
		}
		return serverCheckoutRequests;
	}


	/**
	 * Checks out a single request from the server.
	 * @return FALSE if the user canceled or paused, TRUE otherwise.
	 */
	private boolean checkoutFromServer( CheckoutFromServer.ServerCheckoutRequest request )
		throws IOException
	{
		boolean bOverrideStatusFile = false;
		
        // Each request gets its own one-element list on the server thread ID. Status changes and
        // cancel checks are made against that list.
        CheckoutRequestList checkoutRequestList = getNewCheckoutRequestList(false, getOptions().getRestoreFileOnError(), getProgress().getServerThreadID());
		CheckoutFromServer.ServerCheckoutRequest serverCheckoutRequest = (CheckoutFromServer.ServerCheckoutRequest)checkoutRequestList.addRequest(request);

		getProgress().getStatisticsForCylaVanServerCheckout().setCurrentFile(serverCheckoutRequest.getCheckoutRevision());
		serverCheckoutRequest.setContentFilter(getOptions().getContentFilter());

		try
		{
			CheckoutFromServer checkoutFromServer = new CheckoutFromServer( serverCheckoutRequest, this );

			// Get the Options Object
			CheckoutOptions checkoutOptions = serverCheckoutRequest.getOptions();
			boolean fSkipped = checkoutOptions.isFileSkipped();

			// A skipped file is marked status 4 and reported as success (true), so the loop goes
			// on to the next file.
			if(fSkipped || !needsCheckout(serverCheckoutRequest)) {
				checkoutRequestList.setRequestStatus( serverCheckoutRequest, 4, 16, null );
				return true;
			} 
			if ( serverCheckoutRequest.getCheckoutRevision()==null ) {
				new ProtocolException.CommandExceptionEx().thrwIRNFE(serverCheckoutRequest.getOriginalRevision());
			}
			// Counted as processed before the transfer begins. A later failure does not take the
			// unit back.
			getProgress().incrementProgress(request, 8);

			// A false result means cancel or pause. Returning false makes checkoutFilesViaSDK stop
			// the loop.
			if (!checkoutRequestList.setRequestStatus( serverCheckoutRequest, 8, 16, null ))
			{
			    return false; // means cancel or pause was invoked by user
			}

			// bytesTransferred() reads this field to build progress events, so it must be set
			// before any transfer starts.
			m_currentRequest = serverCheckoutRequest;

			// The lock type ID is the base value. 0x10 is ORed in only when breaking a lock is
			// requested.
			int fCopyFlags = checkoutOptions.getLockType().getID();
			if(checkoutOptions.getBreakLock()) {
				fCopyFlags |= 0x10;
			}

            if (serverCheckoutRequest.useCheckoutToStream()) {
				checkoutFromServer.checkoutToStream(serverCheckoutRequest.getCheckoutToStream(),
					fCopyFlags);
			}
			else if(serverCheckoutRequest.useWorkingFile()) {
				checkoutFromServer.checkoutTo(serverCheckoutRequest.getWorkingFile(),
					fCopyFlags, checkoutOptions.getTimeStampNow(),
					checkoutOptions.getUpdateStatus(), bOverrideStatusFile,
					checkoutOptions.getMarkUnlockedFilesReadOnly() );
			} else
			{
				// Neither a stream nor a working file was given, so a null target is passed to
				// CheckoutFromServer.
				checkoutFromServer.checkoutTo( null,
					fCopyFlags, checkoutOptions.getTimeStampNow(), checkoutOptions.getUpdateStatus(),
					bOverrideStatusFile, checkoutOptions.getMarkUnlockedFilesReadOnly() );
			}
		} catch ( ConnectionException cse )
		{
			// Connection errors are recorded and swallowed. The method returns true, so the next
			// file is still tried.
			getProgress().setLastError( cse );
			if (!checkoutRequestList.setRequestStatus( serverCheckoutRequest, 2, 128, cse ))
			{
				return false; // means cancel or pause was invoked by user
			}
		} catch(ItemRevisionNotFoundException irnfe)
		{
			getProgress().setLastError( irnfe );
			if (!checkoutRequestList.setRequestStatus( serverCheckoutRequest, 2, 128, irnfe ))
			{
				return false; // means cancel or pause was invoked by user
			}
			// Revision-not-found and I/O errors stop the whole checkout unless the file's options
			// mark it skipped. They are recorded as status 2 first either way.
			if ( !serverCheckoutRequest.getOptions().isFileSkipped() )
			{
				throw irnfe;
			}
		} catch( IOException ie )
		{
			getProgress().setLastError( ie );
			if (!checkoutRequestList.setRequestStatus( serverCheckoutRequest, 2, 64, ie ))
			{
				return false; // means cancel or pause was invoked by user
			}
			if ( !serverCheckoutRequest.getOptions().isFileSkipped() )
			{
				throw ie;
			}
		}
		return true;
	}

	/**
	 * Checks out the given requests from the server one by one until all are
	 * done or the user cancels.
	 */
	private void checkoutFilesViaSDK( CheckoutRequest[] checkoutRequests )
		throws IOException
	{
		int nRequestCount = checkoutRequests.length;
		// An empty array returns before the server statistics enter the checking out phase.
		if (nRequestCount == 0)
		{
			return;
		}
		getProgress().getStatisticsForCylaVanServerCheckout().setCheckoutPhase( Progress.Phase.CHECKING_OUT, nRequestCount );
		for(int i = 0; i < nRequestCount; ++i)
		{
			// A false result (cancel or pause) ends the loop. Files not yet tried keep their
			// remaining count.
			if (!checkoutFromServer( (CheckoutFromServer.ServerCheckoutRequest)checkoutRequests[i] ))
			{
				break;
			}
		}
	}

	/**
	 * Adds the specified <code>File</code> to the list of files to be checked
	 * out to the given local file on commit.
	 * @param rev
	 *      Revision of a file to be checked out
	 * @param workingFile
	 *      Local destination of the checked out file
	 */
	public void checkoutTo( File rev, java.io.File workingFile ) throws IOException
	{
		Assert.argNotNull(rev, "CheckoutManager::checkoutFrom");
		Assert.argNotNull(workingFile, "CheckoutManager::checkoutFrom");
		// A manager whose view ID is 0 or less takes files from any view. Otherwise each file must
		// belong to this view.
		if (m_view.getID() > 0 && !rev.getView().equals(m_view))
		{
			throw new IllegalArgumentException( "CHECKOUT_MANAGER_MULTIPLE_VIEWS_NOT_ALLOWED" );
		}
		else
		{
			// The options are copied from the manager defaults now, so a later setOptions() does
			// not change files already queued. Queuing the same file again replaces its options
			// and destination.
			CheckoutOptions options = new CheckoutOptions(getOptions());
			options.setWorkingFile(workingFile);
			m_filesToCheckout.put(rev, options );
		}
	}

	public void checkout( File rev )
	{
		Assert.argNotNull(rev, "CheckoutManager::checkout");
		if (m_view.getID() > 0 && !rev.getView().equals(m_view))
		{
			throw new IllegalArgumentException( "CHECKOUT_MANAGER_MULTIPLE_VIEWS_NOT_ALLOWED" );
		}
		else
		{
			m_filesToCheckout.put(rev, new CheckoutOptions(getOptions()));
		}
	}

	// To enable clients to treat certain files different
	public void checkout( File rev, CheckoutOptions options )
	{
		Assert.argNotNull(rev, "CheckoutManager::checkout");
		Assert.argNotNull(options, "CheckoutManager::checkout");
		if (m_view.getID() > 0 && !rev.getView().equals(m_view))
		{
			throw new IllegalArgumentException( "CHECKOUT_MANAGER_MULTIPLE_VIEWS_NOT_ALLOWED" );
		}
		else
		{
			// A replacement keeps the earlier working file and stream by writing them into the
			// caller's options object.
			CheckoutOptions old = (CheckoutOptions)m_filesToCheckout.get(rev);
			m_filesToCheckout.put(rev, options);
			if ( old!=null )
			{
				options.setWorkingFile(old.getWorkingFile());
				options.setWorkingStream(old.getWorkingStream());
			}
		}
	}

	/**
	 * Adds the specified <code>File</code> to the list of files to be checked
	 * out to an output stream on commit.
	 * @param rev
	 *      Revision of a file to be checked out
	 * @param out
	 *      OutputStream where the checked out file contents is sent.
	 */
	public void checkoutTo( File rev, java.io.OutputStream out )
	{
		Assert.argNotNull(rev, "CheckoutManager::checkoutFrom");
		Assert.argNotNull(out, "CheckoutManager::checkoutFrom");
		if (m_view.getID() > 0 && !rev.getView().equals(m_view))
		{
			throw new IllegalArgumentException( "CHECKOUT_MANAGER_MULTIPLE_VIEWS_NOT_ALLOWED" );
		}
		else
		{
			CheckoutOptions options = new CheckoutOptions(getOptions());
			options.setWorkingStream(out);
			m_filesToCheckout.put(rev, options );
		}
	}

	/**
	 * Returns true if this CheckoutManager has validated its list of files to check out.
	 * If size() is equal to 0, canCommit will always return false.
	 */
	public boolean canCommit()
	{
		// An empty queue, folders included, is never committable.
		if (size() == 0) return false;
		Object[] allFile = m_filesToCheckout.keySet().toArray();
		ViewMemberCollection allSmartFile = new ViewMemberCollection();
		allSmartFile.addAll(allFile, false);
		// Checkout properties are fetched for all queued files at once, before the per-file status
		// reads.
		allSmartFile.getCache().populate( new PropertyCollection(getFilePropertiesForCheckout()) );
		boolean retVal = true;
		for (int i=0; i<allFile.length; i++)
		{
			CheckoutOptions options = (CheckoutOptions)m_filesToCheckout.get(allFile[i]);
			if (options != null && !options.getForceCheckout())
			{
				try
				{
					// Status IDs 0, 1, 3, 4 and 6 block the commit unless that file's options
					// force checkout. The loop does not stop early, so every file is still read.
					switch (((File)allFile[i]).getSmartStatus().getID())
					{
						case 0:
						case 1:
						case 3:
						case 4:
						case 6:
						{
							retVal = false;
						}
					}
				}
				catch (IOException e)
				{
					// Don't do anything, assume safe to check out
				}
			}
		}
		return retVal;
	}


	/**
	 * The number of files and folders included in this Commit.
	 * @return the count of files and folders
	 */
	public long size()
	{
		// Folders queued with depth -2 count toward the size.
		return m_filesToCheckout.size() + m_foldersToCheckout.size();
	}

	/**
	 * All files in the Commit list will be checked out to the working file/stream
	 * specified, and the folders in the list are created locally.
	 * @return A list of checked out files
	 */
	public File[] commit()
	{
		m_view.populate();
		Object[] allFile = m_filesToCheckout.keySet().toArray();
		// Order matters. Pre processing builds m_checkoutRequestList, and both later phases read
		// it. Locks are acquired inside the checking out phase, after the content transfer.
		File[] responseList = doPreProcessingPhase(allFile);
		SDKRuntimeException lockException = doCheckingOutPhase(allFile);
		doPostProcessingPhase();
		Object[] allFolder = m_foldersToCheckout.keySet().toArray();
		for (int i=0; i<allFolder.length; i++)
		{
			Folder folder = (Folder)allFolder[i];
			// The folder's path is used directly as a local directory. The result of mkdirs() is
			// not checked.
			java.io.File ioFolder = new java.io.File(folder.getPath());
			ioFolder.mkdirs();
		}
		// The queues are cleared before a lock failure is thrown, so a second commit() needs the
		// files added again. An exception escaping a phase leaves the queues as they were.
		m_filesToCheckout = new Hashtable();
		m_foldersToCheckout = new Hashtable();
		// The lock failure is held back until post processing and folder creation have run, so the
		// files already transferred still get their timestamps and flags.
		if (lockException!=null)
		{
			throw lockException;
		}
		return responseList;
	}

	public void ignore( Item viewMember )
	{
		if( viewMember instanceof Folder ) {
			// Build a list of all items under that folder
			Vector files = build((Folder)viewMember, new Vector());
			for (int i=0; i<files.size(); i++)
			{
				m_filesToCheckout.remove(files.get(i));
			}
		} else {
			m_filesToCheckout.remove(viewMember);
		}
	}

	/**
	 * Collects items of every item type under parent, recursively, with each folder added after
	 * its children. This is used to drop a whole subtree from the file queue.
	 */
	private Vector build( Folder parent, Vector results )
	{
		Server server = parent.getServer();
		TypeCollection typesList = server.getTypes();
		for (int i=0; i<typesList.size(); i++)
		{
			Type type = (Type)typesList.get(i);
			if (type instanceof Item.Type)
			{
				ViewMemberCollection children = parent.getItems((Item.Type)type);
				for (int j=0; j<children.size(); j++)
				{
					Item file = (Item)children.get(j);
					if( file instanceof Folder ) {
						build( (Folder)file, results); //Recursive function
					}
					else {
						results.add( children.get(j) );
					}
				}
			}
		}
		results.add( parent ); // Adds in the folder itself
		return results;
	}

	private SDKRuntimeException doCheckingOutPhase( Object[] allFile )
	{
		// After a cancel, no content or locks are fetched. The pre processing phase has still run.
		if (m_bCanceled) return null;
		CacheAgentClient checkoutCacheAgentClient = null;
		try
		{
			// determine if this or the server should get file contents
			if ( getView().getProject().getServer().getServerInfo().getEnableCacheAgentForFileContent() )
			{
				checkoutCacheAgentClient = m_view.getServer().getLiveCacheClient( false, null, null );
			}
			// The cache agent is used only if the server enables it for file content and the
			// client reports having it. An MPXException while looking it up is swallowed, and
			// checkout goes ahead.
			if (checkoutCacheAgentClient == null || checkoutCacheAgentClient.hasFileContent() == false)
			{
				checkoutCacheAgentClient = null; // disable cache agent client
			}
		}
		catch (MPXException se)
		{
			// That's ok.
		}

		// Sets the phase to checking out with the full queued count. checkoutFiles() later moves
		// the files left for the server back to remaining.
		getProgress().init( allFile.length, Progress.Phase.CHECKING_OUT );

		boolean fHaveCacheAgentClient = checkoutCacheAgentClient != null;
        try 
		{
            checkoutFiles( getCheckoutRequestList(fHaveCacheAgentClient), checkoutCacheAgentClient );
        } 
		catch (IOException e)
		{
			throw new ProtocolException.CommandExceptionEx().nwSDKRE(e);
		}
		catch (ItemRevisionNotFoundException irnfe)
		{
			throw irnfe;
		}

		// The request list still holds every request here. Its empty() clears only the aggregated
		// files and folders, not the requests.
		CheckoutRequest[] checkoutRequests = m_checkoutRequestList.getRequestArray();
		ViewMemberCollection smartFiles = new ViewMemberCollection();
		// On a read-only view no files are added, so acquireLocks gets an empty collection.
		if (!m_view.isReadOnly())
		{
			for(int i = 0; i < checkoutRequests.length; ++i)
			{
				smartFiles.add( checkoutRequests[i].getOriginalRevision(), false );
			}
		}
		
		SDKRuntimeException lockException = null;
		try
		{
			smartFiles.acquireLocks( m_checkoutOptions.getLockType(), m_checkoutOptions.getBreakLock(), false );
		}
		catch (SDKRuntimeException se)
		{
			// A lock failure is returned, not thrown, so commit() can finish post processing
			// first.
			lockException = se;
		}
		return lockException;
	}

	/**
	 * Adds a collection of files to this Commit list.
	 * @param rev
	 *		A <code>File</code>Array.
	 */
	public void checkout( File[] rev )
	{
		// A null array and null elements are ignored. A foreign-view element throws after the
		// earlier elements are already queued.
		if (rev != null)
		{
			for (int i = 0; i < rev.length; i++)
			{
				if (rev[i] != null)
				{
					if (m_view.getID() > 0 && !rev[i].getView().equals(m_view))
					{
						throw new IllegalArgumentException( "CHECKOUT_MANAGER_MULTIPLE_VIEWS_NOT_ALLOWED" );
					}
					else
					{
						m_filesToCheckout.put(rev[i], new CheckoutOptions(getOptions()));
					}	
				}
			}
		}
	}

	public void checkout( Folder rev )
	{
		checkout( rev, 0 );
	}

	public void checkout( Folder rev, int depth )
	{
		Assert.argNotNull(rev, "CheckoutManager::checkout");
		if (m_view.getID() > 0 && !rev.getView().equals(m_view))
		{
			throw new IllegalArgumentException( "CHECKOUT_MANAGER_MULTIPLE_VIEWS_NOT_ALLOWED" );
		}
		else
		{
			// Depth -2 only queues the folder for local creation. Depth 0 takes this folder's
			// files, and depth n also takes n levels of subfolders. Any other negative value
			// recurses without limit.
			if( depth == -2 ) { // Check out folders only.
				m_foldersToCheckout.put( rev, rev );
			} else {
				Vector results = new Vector();
				build(results, rev, depth);
				File[] files = new File[results.size()];
				files = (File[])results.toArray(files);
				checkout(files);
			}
		}
	}

	private void build(Vector results, Folder rev, int depth)
	{
		if (rev == null) return;
		ViewMemberCollection children = rev.getItems(rev.getServer().getTypes().FILE);
		for (int i=0; i<children.size(); i++)
		{
			results.add(children.get(i));
		}
		// Example: depth 1 takes this folder's files plus those of its direct subfolders, whose
		// depth is then 0.
		if (depth != 0)
		{
			if (depth > 0)
			{
				depth--;
			}
			Folder[] folders = rev.getSubFolders();
			for (int i=0; i<folders.length; i++)
			{
				build(results, folders[i], depth);
			}
		}
	}

	/**
	 * The request list built during pre processing.
	 */
	private SimpleCheckoutRequestList m_checkoutRequestList = null;

	/**
	 * A simple implementation of CheckoutRequestList used during pre processing.
	 *
	 * Besides holding the requests, it aggregates the files and their parent
	 * folders so that properties can be populated for all of them at once.
	 */
	private static final class SimpleCheckoutRequestList extends CheckoutRequestList
	{
		private Vector m_itemList = new Vector();
		private Hashtable m_folders = new Hashtable();

		public SimpleCheckoutRequestList( CheckoutManager COManager, boolean needsBackup )
		{
			super( COManager, needsBackup );
		}

		public CheckoutRequest addRequest( File originalRevision, File copyRevision, CheckoutOptions options )
		{
			java.io.File workingFile = null;
			OutputStream workingStream = null;
			if (options != null)
			{
				workingFile = options.getWorkingFile();
				workingStream = options.getWorkingStream();
			}
			CheckoutRequest request = null;
			// When a working stream is set, it wins over a working file. Null options give a
			// request with a null working file.
			if (workingStream == null)
			{
				request = new CheckoutRequest( m_COManager, originalRevision, copyRevision, workingFile, m_bNeedsBackup );
			}
			else
			{
				request = new CheckoutRequest( m_COManager, originalRevision, copyRevision, workingStream, m_bNeedsBackup );
			}
			request.setOptions(options);
			m_requestVector.addElement( request );
			m_itemList.add(originalRevision);
            // A parent folder is recorded once, and only for files that are not disembodied.
            if(!originalRevision.isDisembodied()) {
				Folder parent = originalRevision.getParentFolder();
				if(parent != null) {
					m_folders.put( parent, parent );
				}
			}
			return request;
		}

		public CheckoutRequest addRequest( CheckoutRequest request )
		{
            // Requests in this list are only built from revisions and options.
            Assert.internalError( "SimpleCheckoutRequestList.addRequest()" );
			return null;
		}

		public ViewMemberCollection getFiles()
		{
			ViewMemberCollection result = new ViewMemberCollection();
			result.addAll(m_itemList.toArray(), false);
			return result;
		}

		public ViewMemberCollection getParentFolders()
		{
			ViewMemberCollection result = new ViewMemberCollection();
			result.addAll(m_folders.keySet().toArray(), false);
			return result;
		}

		/**
		 * This override does not touch m_requestVector. The requests stay for lock acquisition and
		 * post processing, and only the file and folder collections used for property population
		 * are dropped.
		 */
		public void empty()
		{
			m_itemList = new Vector();
			m_folders = new Hashtable();
		}
	}


	/**
	 * Do the pre processing work for a single CheckoutRequest.
	 *
	 * This is executed in a thread pool.
	 */
	private boolean doPreProcessingPhaseCore( CheckoutRequest request )
	{
		// Code 0 counts this request as processed pre processing work, before any test on it.
		getProgress().incrementProgress( request, 0 ); // Increment File Count

		if (!m_checkoutRequestList.setRequestStatus( request, 0, 16, null ))
		{
		    return false; // means cancel or pause was invoked by user
		}

		if (!needsCheckout(request))
		{
			// Indicate that the file will not be checked out.
			m_checkoutRequestList.setRequestStatus( request, 4, 16, null );
			return true;
		}

		// Keyword expansion is turned off for binary and Unicode revisions.
		if (request.getOriginalRevision().isBinary() || request.getOriginalRevision().isUnicode()) {
		    request.getOptions().setKeywordExpansionEnabled(false);
		}
		
		// Ensure that target directory exists
		if (!request.useCheckoutToStream())
		{
			java.io.File parentDirectory;

			java.io.File targetFile = request.getResolvedFile();
			parentDirectory = new java.io.File(targetFile.getParent());

            if (!parentDirectory.exists())
            	parentDirectory.mkdirs();

			/**
			 * This clears the read-only attribute so that the target file can be overwritten.
			 */
			try
            {
				// The read-only attribute is cleared so the target file can be overwritten.
				if (targetFile.exists() && !Platform.getFileWritable(targetFile))
				{
					Platform.setFileWritable(targetFile, true);
				}
			}
			catch (IOException ie)
			{
				// The request is marked failed, but the method still returns true, so the rest of
				// pre processing for this file goes on.
				m_checkoutRequestList.setRequestStatus( request, 2, 64, ie );
			}
        }

		if (request.m_item != null)
		{
			Property p = request.m_item.getType().getProperties().find("ExclusiveLocker");
			Integer iUserLockID = (Integer)request.m_item.getDefaultValue(p);
			// The lookup runs only for a locker ID that is non-null and not -1.
			if (iUserLockID != null && iUserLockID.intValue() != -1)
			{
				request.m_item.getMyUserName(iUserLockID);
			}
		}
		return true;
    }

	/**
	 * Do the pre processing work for the files to check out: resolve the
	 * revisions to check out, build the request list and run the pre processing
	 * of each request.
	 *
	 * @return the resolved revisions
	 */
	private File[] doPreProcessingPhase( Object[] allFile )
	{
		ViewMemberCollection files = new ViewMemberCollection();
		files.addAll(allFile, false);
		// IDs are populated first, because the loop below finds each historical revision by ID.
		files.getCache().populate(new PropertyCollection(getView().getProject().getServer().getTypes().FILE.getProperties().find("ID")));

        m_checkoutRequestList = new SimpleCheckoutRequestList( this, true );
		int commitSize = allFile.length;

		getProgress().init( commitSize, Progress.Phase.PRE_PROCESSING );

		// Support the historical modes
		CheckoutOptions options = getOptions();
		ViewMemberCollection files2 = files;
		// Checkout type 0 uses the current revisions, 1 selects by date, 2 by label and 3 by
		// promotion state. Any other value selects by view version.
		if(options.getCheckoutType() != 0) 
		{
			if(options.getCheckoutType() == 1) 
			{
				files2 = files.getFromHistory(getOptions().getCheckoutByDate());
			} 
			else if(options.getCheckoutType() == 2) 
			{
				files2 = files.getFromHistory(getOptions().getCheckoutByLabel());
			} 
			else if(options.getCheckoutType() == 3) 
			{
				files2 = files.getFromHistory(getOptions().getCheckoutByPromotionState());
			} 
			else 
			{
				ViewMemberCollection.HistoryContainer hist = files.getHistory();
				files2 = new ViewMemberCollection();
				for (int i = 0; i < allFile.length; i++) 
				{
					files2.add((File)getFromHistory(hist.getHistory((ViewMember)allFile[i]), options.getCheckoutByViewVersion()), false);
				}
			}
		}

		Vector oldFiles = new Vector();

		// resolve which revision of each file should be checked out.
		for (int i = 0; i < commitSize; i++)
		{
			File newFile = (File)allFile[i];
			File oldFile = (File)files2.find(newFile.getID());
			oldFile = resolveHistoricalRevision(newFile, oldFile);
			// Each request pairs the current file with its resolved revision (null when current is
			// used) and with that file's own options.
			m_checkoutRequestList.addRequest( newFile, oldFile, (CheckoutOptions)m_filesToCheckout.get(newFile) );
			if (oldFile != null) 
				oldFiles.add(oldFile);
		}
		populateFileAndFolderProperties();

		CheckoutRequest[] checkoutRequests = m_checkoutRequestList.getRequestArray();

		PreProcessor[] preProcessors = new PreProcessor[checkoutRequests.length];
		for (int i = 0; i < preProcessors.length; i++)
		{
			preProcessors[i] = new PreProcessor(this, checkoutRequests[i]);
		}
		
		// Runs doPreProcessingPhaseCore for every request on a pool of m_threads threads.
		Server.ThreadPool threadPool = new Server.ThreadPool( m_threads );
		threadPool.run(preProcessors);
		// Only non-null resolved revisions are returned. The array can be shorter than the number
		// of queued files.
		return ((File[]) oldFiles.toArray(new File[oldFiles.size()]));
	}

    private final static class PreProcessor implements Runnable
    {
        CheckoutManager m_mgr;
        CheckoutRequest m_request;
        private PreProcessor(CheckoutManager mgr, CheckoutRequest request)
        {
            m_mgr = mgr;
            m_request = request;
        }
        
		public void run()
        {
        	m_mgr.doPreProcessingPhaseCore(m_request);
        }
    }
    
	private ViewMember getFromHistory(ViewMemberCollection vc, int viewVersion)
	{
		ViewMember member = null;
		Object[] members = vc.toArray();
		for (int i = 0; i < members.length; i++)
		{
			ViewMember test = (ViewMember)members[i];
			if (test.getViewVersion() == viewVersion)
			{
				member = test;
				break;
			}
		}
		return member;
	}

	/**
	 * Decide whether the current or the historical revision is checked out.
	 */
	private File resolveHistoricalRevision( File newFile, File oldFile )
	{
		// if not checking out a historical revision, just use current
		if (oldFile == null) return null;

		// Cached values are saved here and restored in post processing (restoreCachedValues). Only
		// pairs with a historical revision are saved.
		newFile.backupCachedValues();
		oldFile.backupCachedValues();

		// if the current revision is newer than the historical one, use the historical one, otherwise the current one
		int newFileID = newFile.getObjectID();
		int fileRev = newFile.getRevisionNumber();
		int oldFileID = oldFile.getObjectID();
		int oldFileRev = oldFile.getRevisionNumber();
		// The older of the two is chosen. Example: current object 500 rev 7 and historical 500 rev
		// 4 gives rev 4. A historical rev 9 gives the current file. A checkout never yields a
		// revision newer than the current one.
		boolean fIsNewer = (newFileID > oldFileID) || (newFileID == oldFileID && fileRev > oldFileRev);
		return (fIsNewer ? oldFile : newFile);
	}

	private void restoreCachedValues( CheckoutRequest request, boolean restore )
	{
		request.getOriginalRevision().restoreCachedValues(restore);
		if (request.getCheckoutRevision() != null)
		{
			request.getCheckoutRevision().restoreCachedValues(restore);
		}
	}

	/**
	 * Do the post processing work for a single file: set the modification time,
	 * update the status, and set the writable and executable flags.
	 *
	 * This is executed in a thread pool.
	 */
	private void doPostProcessingPhaseCore( CheckoutRequest request )
	{
		CheckoutOptions options = request.getOptions();
		File itemToProcess = request.getOriginalRevision();

		// Restoration is finalized before any timestamp or flag is set on the file.
		request.finalizeFileRestoration();

		// Timestamp and status are handled only for requests that need checkout and have fail
		// reason 16.
		if( (needsCheckout( request ) && request.getFailReason() == 16) ) {
			java.io.File store = request.getResolvedFile();
			// The file exists
			if( store != null && store.exists() ) {
				// The modified time is set before the status update, so the status records the
				// file's new time and actual length.
				if( !options.getTimeStampNow() ) {
					File.Type.ContentModifiedTimeProperty WHEN = request.getCheckoutRevision().getProperties().CONTENT_MODIFIFIED_TIME;
					try {
						Platform.setFileLastModified(store,
						      ((DateTime)request.getCheckoutRevision().getDefaultValue( WHEN )).toOATime());
					} catch(IOException ie)	{
						// ignored
					} catch(Exception e) {
						// ignored
					}
					if( options.getUpdateStatus() && !request.isAlternatePath() ) {
						getView().updateStatus( request.getCheckoutRevision(), store.length(),
							new DateTime(store.lastModified()), request.getCheckoutRevision().getMD5() );
					}
				}
			}
		}
		// Check to make sure the writable and executable flags are set correctly.
		java.io.File finalFile = request.getResolvedFile();
		if (finalFile != null)
		{
			try
			{
				// set readonly based on lock type
				if (options.getMarkUnlockedFilesReadOnly())
				{
					// An exclusive lock makes the file writable and an unlocked file becomes
					// read-only. Any other lock type leaves the attribute as it is.
					if (itemToProcess.getMyLockType().getID() == ViewMember.LockType.EXCLUSIVE.getID())
					{
						Platform.setFileWritable(finalFile, true);
					}
					else if (itemToProcess.getMyLockType().getID() == ViewMember.LockType.UNLOCKED.getID())
					{
						Platform.setFileWritable(finalFile, false);
					}
				}
				
				// The executable flag is set only when the Executable property equals 1. Failures
				// here are ignored.
				Platform.setFileExecutable(finalFile, itemToProcess.getIntegerValue(m_fileType.getProperties().find("Executable")) == 1);
			}
			catch (Exception e)
			{
				// ignore read-only failures
			}
		}
		itemToProcess.clearFileProperties(); // get rid of that data
		// Status 8 becomes 1 here. Requests in any other status keep it.
		if(request.getStatus() == 8) {
			m_checkoutRequestList.setRequestStatus( request, 1, 16, null );
		}
		
		// Undoes the backupCachedValues() done in resolveHistoricalRevision.
		restoreCachedValues(request, true);
	}

	/**
	 * Do the post processing work for the whole request list.
	 */
	private void doPostProcessingPhase()
	{
		if (m_bCanceled) return;
		getProgress().init( m_checkoutRequestList.getRequestCount(), Progress.Phase.POST_PROCESSING );
		CheckoutRequest[] checkoutRequests = m_checkoutRequestList.getRequestArray();
		
		{
			PostProcessor[] postProcessors = new PostProcessor[checkoutRequests.length];
			for (int i = 0; i < postProcessors.length; i++)
			{
				postProcessors[i] = new PostProcessor(this, checkoutRequests[i]);
			}
			
			Server.ThreadPool threadPool = new Server.ThreadPool( m_threads );
			threadPool.run(postProcessors);
		}
	}

    private final static class PostProcessor implements Runnable
    {
        CheckoutManager m_mgr;
        CheckoutRequest m_request;
        private PostProcessor(CheckoutManager mgr, CheckoutRequest request)
        {
            m_mgr = mgr;
            m_request = request;
        }
        
		public void run()
        {
			m_mgr.doPostProcessingPhaseCore(m_request);
        }
	}

	private void populateFileAndFolderProperties()
	{
		if (m_bCanceled || m_checkoutRequestList == null) return;
		m_checkoutRequestList.getFiles().getCache().populate(new PropertyCollection(getFilePropertiesForCheckout()) );
		Folder.Type ft = getView().getProject().getServer().getTypes().FOLDER;
		Folder.Type.PropertyCollection fp = (Folder.Type.PropertyCollection)ft.getProperties();
		m_checkoutRequestList.getParentFolders().getCache().populate(new PropertyCollection( new Property[]{ fp.WORKING_FOLDER, fp.NAME }) );
	}

	private transient CheckoutRequest m_currentRequest = null;

    /**
     * The underlying view
     */
    View m_view;

    /**
     * Files to check out, mapped to their checkout options.
     */
    private Hashtable m_filesToCheckout = new Hashtable();

    /**
     * Folders to create locally.
     */
    private Hashtable m_foldersToCheckout = new Hashtable();

	/**
	 * Vector of CheckoutListener
	 */
	private Vector m_listeners = new Vector();
    
	private static Boolean isTrue = Variant.toBoolean(true);

	private void checkoutFiles( CheckoutRequestList checkoutRequestList, CacheAgentClient operation )
		throws IOException
	{
		m_bRunning = true;
		try
		{
		// Clears any earlier cancel, so this run starts uncanceled.
		m_bCanceled = false;
		m_view.getServer().getAdministration().treatMixedEOLFileContentAsBinary();

		CheckoutRequest[] checkoutRequests = checkoutRequestList.getRequestArray();
		// Checkout the file(s) through the cache agent first, if one is available.
		if (operation != null)
		{
			// After the cache agent pass, only the requests it did not deliver are left for the
			// server.
			checkoutRequests = checkoutFilesViaMPXCacheAgent( checkoutRequestList, operation );
        }
        if (checkoutRequests.length > 0)
		{
			// Moves the server-bound count from processed back to remaining in the phase progress
			// (see resetWork).
			getProgress().resetWork( checkoutRequests.length );
			if (operation != null)
			{
				// Each file falling back to the server is reported as a cache miss, but only when
				// a cache agent was used.
				for (int n = 0, j = checkoutRequests.length; n < j; n++)
				{
					NetMonitor.onItemMissed( false, checkoutRequests[n].m_item );
				}
			}

			// The remaining requests are checked out from the server.
			checkoutFilesViaSDK(checkoutRequests);
        }
		}
		finally
		{
        m_bRunning = false;
		}
	}

	public boolean isRunning()
	{
		return m_bRunning;
	}

	/**
	 * Will return the last error
	 */
	protected Throwable getLastError()
	{
		return m_lastError;
	}

    /**
     * Adds <code>listener</code> to the checkout events list.
     *
     * @param listener the listener to add to the checkout events list.
     */
	public void addCheckoutListener( CheckoutListener listener )
	{
		if (listener != null) m_listeners.addElement( listener );
	}

    /**
     * Removes <code>listener</code> from the checkout events list.
     *
     * @param listener the listener to removed from the checkout events list.
     */
	public void removeCheckoutListener( CheckoutListener listener )
	{
		if (listener != null) m_listeners.removeElement( listener );
	}

	/**
	 * Whether this CheckoutManager has checkout listeners.
	 * @return TRUE if they have 1 or more listeners.
	 */
	public boolean hasCheckoutListeners()
	{
		return !m_listeners.isEmpty();
	}

	/**
	 * Notifies all registered listeners that a file is about to be checked out.
	 * @return
	 * 		FALSE if checkout was canceled, TRUE otherwise.
	 */
	protected boolean onCheckoutStart( CheckoutEvent event )
	{
		// Listeners are copied first, so a listener may add or remove listeners during dispatch.
		// Its return value lets a listener stop checkout by calling setCanceled().
		Object[] listeners = m_listeners.toArray();
		for (int i = 0; i < listeners.length; i++)
		{
			CheckoutListener listener = (CheckoutListener) listeners[i];
			try
			{
				try
				{
					onStartFile( listener, event );
				}
				catch (Throwable ex)
				{
					onUncaughtEventHandlerException(ex);
				}
			}
			catch( Exception ex )
			{
				// This outer catch only sees exceptions thrown by the handler call inside the
				// inner catch. It uses the Exception overload, which does not set m_lastError.
				onUncaughtEventHandlerException( ex );
			}
		}
		return !isCanceled();
	}

	/**
	 * Notifies the given listener that a file transfer is about to begin.
	 */
	protected void onStartFile( CheckoutListener listener, CheckoutEvent event )
	{
		listener.startFile(event);
	}

	/**
	 * Notifies the given listener of the progress of file transfer operations.
	 */
	protected void onNotifyProgress( CheckoutListener listener, CheckoutEvent event )
	{
		listener.notifyProgress(event);
	}

	/**
	 * All registered listeners are notified that checkout progress is being made.
	 * @return
	 * 		FALSE if checkout was canceled, TRUE otherwise.
	 */
	protected boolean onNotifyProgress( CheckoutEvent event )
	{
		Object[] listeners = m_listeners.toArray();
		for (int i = 0; i < listeners.length; i++)
		{
			CheckoutListener listener = (CheckoutListener) listeners[i];
			try
			{
				try
				{
					onNotifyProgress( listener, event );
				}
				catch (Throwable ex)
				{
					onUncaughtEventHandlerException(ex);
				}
			}
			catch( Exception ex )
			{
				onUncaughtEventHandlerException( ex );
			}
		}
		return !isCanceled();
	}

	/**
	 * Records the error of the event and notifies the listeners.
	 * @return FALSE if checkout was canceled, TRUE otherwise.
	 */
	protected boolean onCheckoutError( CheckoutEvent event )
	{
		m_lastError = event.getError();
		return onNotifyProgress( event );
	}

	/**
	 * Called when an exception was thrown by a user event handler.
	 */
	private void onUncaughtEventHandlerException( Throwable t )
	{
		System.out.println( Res.getString("UNCAUGHT_EXCEPTION_IN_EVENT_HANDLER") );
		System.out.println( t.getMessage() );
		t.printStackTrace();
		m_lastError = t;
	}
	private void onUncaughtEventHandlerException( Exception ex )
	{
		System.out.println( Res.getString("UNCAUGHT_EXCEPTION_IN_EVENT_HANDLER") );
		System.out.println( ex.getMessage() );
		Exception e = ex;
		System.out.println( e.getStackTrace() );
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\tCheckoutManager:");
		
		CheckoutManager.Progress.Statistics cp = getProgress().getSummaryStatistics();
		sb.append("\n\t\tBytes Checked Out:        " + cp.getTotalBytesCheckedOut() );
		sb.append("\n\t\tTime (millisec.):         " + cp.getTotalTimeSpent() );
		sb.append("\n\t\tFiles Checked Out:        " + cp.getTotalFilesCheckedOut() );
		sb.append("\n\t\tFiles Failed:             " + cp.getTotalFilesFailed() );
		sb.append("\n\t\tFiles Remaining:          " + cp.getTotalFilesRemaining() );
		sb.append("\n\t\tFiles Skipped:            " + cp.getTotalFilesSkipped() );
		
		CheckoutManager.Progress.Statistics cpMPX = getProgress().getStatisticsForCacheAgentCheckout();
		sb.append("\n\t\tBytes Checked Out (MPX):  " + cpMPX.getTotalBytesCheckedOut() );
		sb.append("\n\t\tCommand Time (millisec.): " + cpMPX.getTotalTimeSpent() );
		sb.append("\n\t\tFiles Checked Out (MPX):  " + cpMPX.getTotalFilesCheckedOut() );
		sb.append("\n\t\tFiles Skipped (MPX):      " + cpMPX.getTotalFilesSkipped() );
		
		if (cp.getTotalFilesCheckedOut() > 0)
		{
			// Same bytes-per-second formula as Progress.toString(). It is printed only once at
			// least one file was checked out.
			sb.append("\n\t\tSpeed:                    " +
				(cp.getTotalBytesCheckedOut()*1000.0 / cp.getTotalTimeSpent()) +
				" bytes/sec.\n" );
		}
		return sb.toString();
	}
	
	public Progress getProgress()
	{
		if (m_progress == null) m_progress = new Progress();
		return m_progress;
	}

	/**
	 * Populates the working folder, name and ID properties of all parent
	 * folders of the given items.
	 */
	protected static void populateWorkingFolderProperty( Object[] items )
	{
		Folder.Type folderType = null;
		Hashtable folders = new Hashtable();
		for (int i = 0; i < items.length; i++)
		{
			// The folder type comes from the last item's view. With no items it stays null, and
			// populate receives null properties.
			folderType = (Folder.Type)((Item)items[i]).getView().getRootFolder().getType();
			Folder parent = ((Item)items[i]).getParentFolder();
			if (parent != null)
			{
				folders.put(parent, isTrue);
				// Every ancestor up to the root is collected, and the Hashtable removes
				// duplicates.
				for (; parent.getParentFolder() != null; parent = parent.getParentFolder())
				{
					folders.put(parent.getParentFolder(), isTrue);
				}
			}
		}
		ViewMemberCollection folderCollection = new ViewMemberCollection();
		folderCollection.addAll(folders.keySet().toArray(), false);
		PropertyCollection properties = null;
		if (folderType != null)
		{
			Folder.Type.PropertyCollection fp = (Folder.Type.PropertyCollection)folderType.getProperties();
			properties = new PropertyCollection();
			properties.add(fp.WORKING_FOLDER, false);
			properties.add(fp.NAME, false);
			properties.add(fp.ID, false);
		}
		folderCollection.getCache().populate(properties);
	}

	protected boolean needsCheckout( Object request )
	{
		return ((CheckoutRequest)request).needsCheckout();
	}

	public View getView()
	{
		return m_view;
	}

	protected Property[] getFilePropertiesForCheckout()
	{
		Vector properties = new Vector();
		properties.add(m_fileType.getProperties().find("MD5"));
		properties.add(m_fileType.getProperties().find("Name"));
		properties.add(m_fileType.getProperties().find("Type"));
		properties.add(m_fileType.getProperties().find("ContentVersion"));
		properties.add(m_fileType.getProperties().find("RootObjectID"));
		properties.add(m_fileType.getProperties().find("ID"));
		properties.add(m_fileType.getProperties().find("DotNotation"));
		properties.add(m_fileType.getProperties().find("Charset"));
		properties.add(m_fileType.getProperties().find("EOL"));
		properties.add(m_fileType.getProperties().find("ExclusiveLocker"));
		properties.add(m_fileType.getProperties().find("Executable"));
		properties.add(m_fileType.getProperties().find("NonExclusiveLockers"));
		// Modified is fetched only when post processing will copy it onto the working file.
		if (!m_checkoutOptions.getTimeStampNow())
		{
			properties.add(m_fileType.getProperties().find("Modified"));
		}
		return (Property[])properties.toArray(new Property[properties.size()]);
	}
	
	public boolean bytesTransferred( int bytesSent )
	{
		// Transferred bytes are always counted on the server statistics.
		getProgress().getStatisticsForCylaVanServerCheckout().incrementTotalBytesCheckedOut(bytesSent);
		CheckoutEvent event = null;
		// An event is built only when listeners exist. With none, the notify loop below does
		// nothing with the null event.
		if (hasCheckoutListeners())
		{
			event = new NetMonitor.CommandProcessorPasswordEventEx()
			        .nwChktE(this, m_currentRequest.getThreadID(), getProgress().isMPXCacheAgentThread(m_currentRequest.getThreadID()),
			                              m_currentRequest.getOriginalRevision(), m_currentRequest.getCheckoutRevision(),
			                              m_currentRequest.useCheckoutToStream() ? null : m_currentRequest.getResolvedFile(),
			                              getProgress().getCurrentPhaseBytesExpected(m_currentRequest.getThreadID()),
			                              getProgress().getCurrentPhaseBytesSoFar(m_currentRequest.getThreadID()),
			                              false,
			                              false,
			                              isCanceled(),
			                              null,
			                              null);
		}
		onNotifyProgress( event );
		// Returning false on cancel lets the stream copy stop.
		return !isCanceled();
	}

	protected CheckoutRequestList getNewCheckoutRequestList( boolean fMPXCache, boolean restoreFileOnError, int serverThreadID )
	{
		CheckoutRequestList checkoutRequestList;
		if (fMPXCache)
		{
			checkoutRequestList = new CacheAgentCheckoutRequestList(this, restoreFileOnError);
		}
		else
		{
			checkoutRequestList = new ServerCheckoutRequestList(this, restoreFileOnError, serverThreadID);
		}
		return checkoutRequestList;
	}

	private static final class ServerCheckoutRequestList extends CheckoutRequestList
	{
		private int m_nServerThreadID;

		public ServerCheckoutRequestList( CheckoutManager COManager, boolean needsBackup, int serverThreadID )
		{
			super( COManager, needsBackup );
			m_nServerThreadID = serverThreadID;
		}

		public CheckoutRequest addRequest( CheckoutRequest request )
		{
			CheckoutFromServer.ServerCheckoutRequest serverRequest = new CheckoutFromServer.ServerCheckoutRequest(request);
			serverRequest.setThreadID(m_nServerThreadID);
			m_requestVector.addElement( serverRequest );
			return serverRequest;
		}
	}

	File[] getFilesForCheckout()
	{
		return (File[])m_filesToCheckout.keySet().toArray(new File[0]);
	}

	CheckoutOptions getOptionsFor( File file )
	{
		return (CheckoutOptions)m_filesToCheckout.get(file);
	}

}

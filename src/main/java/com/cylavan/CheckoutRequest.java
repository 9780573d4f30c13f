package com.cylavan;

import com.cylavan.events.CheckoutEvent;
import com.cylavan.util.Platform;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A file request whose revision is checked out either to a file or to an OutputStream. Per-request
 * state lives in PersistentStates so that copies of a request share it.
 */
class CheckoutRequest extends FileRequest {
	/**
	 * OutputStream to send checkout output to
	 */
	private OutputStream		m_checkoutToStream;

	/**
	 * Revision to checkout
	 */
	private File				m_originalRevision;

	/**
	 * Checkout Manager
	 */
	private CheckoutManager		m_checkoutManager;

	/**
	 * Checkout options for this file
	 */
	private CheckoutOptions 	m_checkoutOptions;

	/**
	 * CheckoutEvent this Checkout Request is for
	 */
	private CheckoutEvent		m_checkoutEvent;

	/**
	 * Event life cycle as driven by sendCheckoutEvent: NONE, then STARTED on the first event,
	 * ONGOING on later ones, and FINISHED once a finished event is handled.
	 */
	public static final int EVENTSTATE_NONE		= 0;
	public static final int EVENTSTATE_STARTED	= 1;
	public static final int EVENTSTATE_ONGOING	= 2;
	public static final int EVENTSTATE_FINISHED	= 3;

	/**
	 * m_checkoutManager stays null here, so options must be set before getOptions is called, since
	 * the lazy default reads the manager's options.
	 */
	CheckoutRequest(Item item) {
		super(item, null, false, false, false);
		m_states = new PersistentStates(this);
	}
	
	public CheckoutManager getCheckoutManager() {
		return m_checkoutManager;
	}
	
	/**
	 * Container class for states persisted between CheckoutRequests.
	 */
	static private final class PersistentStates {
		CheckoutRequest m_request = null;
		
		/**
		 * State of CheckoutEvent
		 */
		private int					m_eventState		= EVENTSTATE_NONE;

		/**
		 * Does this CheckoutRequest need the file checked out
		 */
		private boolean 			m_bNeedsCheckout	 = false;
		private boolean				m_bNeedsCheckoutEvaluated = false;

		/**
		 * Saved ThreadID for this request
		 */
		private int					m_nThreadID	= 0;

		/**
		 * Checkout options for this file
		 */
		private CheckoutOptions 	m_checkoutOptions	= null;
		
		PersistentStates(CheckoutRequest request) {
			m_request = request;
		}

		/**
		 * Return where in the checkout life cycle this CheckoutRequest is
		 * @return EVENTSTATE_NONE before CheckoutEvent is sent, EVENTSTATE_STARTED or EVENTSTATE_ONGOING if CheckoutEvent is sent . .
		 * Returns EVENTSTATE_FINISHED after CheckoutEvent is sent.
		 */
		public int getEventState() {
			return m_eventState;
		}
		
		public void setEventState(int state) {
			m_eventState = state;
		}
		
		/**
		 * Does checkout manager need to check out this file
		 * @return
		 */
		public boolean needsCheckout() {
			// The result is cached after the first evaluation; setOptions clears the cache so new
			// options are taken into account.
			if (!m_bNeedsCheckoutEvaluated) {
				// Without a checkout revision there is nothing to fetch.
				if(m_request.getCheckoutRevision() == null) {
					return setNeedsCheckout(false);
				}
				
				// check if forceCheckout is true or the checkout goes to a stream
				if (getOptions().getForceCheckout() || m_request.useCheckoutToStream()) {
					return setNeedsCheckout(true);
				}

				// A disembodied revision is always checked out without looking at its status.
				if(m_request.getCheckoutRevision().isDisembodied())
					return setNeedsCheckout(true);
		
				try {
					int status;
					// Status is taken against an explicitly set working file when there is one,
					// otherwise against the default location.
					if(m_request.useWorkingFile()) {
						status = m_request.getCheckoutRevision().getStatus(m_request.getWorkingFile()).getID();
					}
					else {
						status = m_request.getCheckoutRevision().getStatus().getID();
					}
		
					// Only status IDs 2 and 5 require a checkout; every other ID, including
					// unknown ones, is treated as not needing it.
					switch (status) {
						case 0:
						case 1:
						case 3:
						case 4:
						case 6:
							return setNeedsCheckout(false);
						case 2:
						case 5:
							return setNeedsCheckout(true);
						default:
							return setNeedsCheckout(false);
					}
				}
				catch (IOException e) {
					// A status that cannot be read counts as no checkout, and that answer is
					// cached like any other.
					return setNeedsCheckout(false);
				}
			}
			
			return m_bNeedsCheckout;
		}

		/**
		 * Marks the value as evaluated so needsCheckout returns it without recomputing. It returns
		 * the value so callers can return it directly.
		 */
		public boolean setNeedsCheckout(boolean bNeedsCheckout) {
			m_bNeedsCheckout			= bNeedsCheckout;
			m_bNeedsCheckoutEvaluated	= true;
			return m_bNeedsCheckout;
		}
		
		/**
		 * Save thread id for this Checkout Request.
		 * @param nID
		 */
		public void setThreadID(int nID) {
			m_nThreadID = nID;
		}
		/**
		 * Access saved thread id for this Checkout Request.
		 * @return Answer the thread id for this item.
		 */
		public int getThreadID() {
			return m_nThreadID;
		}
		public CheckoutOptions getOptions() {
			if(m_checkoutOptions == null) {
				// Built on first use from the manager's options; this requires m_checkoutManager
				// to be set.
				m_checkoutOptions = new CheckoutOptions(m_request.m_checkoutManager.getOptions());
			}
			
			return m_checkoutOptions;
		}
		
		public void setOptions(CheckoutOptions options) {
			m_checkoutOptions = options;
			m_bNeedsCheckoutEvaluated = false;          // must force evaluation of needsCheckout the next time it is fetched
		}
		
		public boolean hasOptions() {
			return m_checkoutOptions != null;
		}

	}
	private PersistentStates	m_states;    // all the states to remember between CheckoutRequests.

	
	/**
	 * Create a checkout request
	 * @param checkoutManager	CheckoutManager which manages this checkout.
	 * @param originalRevision	Original source revision
	 * @param checkoutRevision	Revision to use for actual checkout
	 * @param checkoutToFile	File being checked out to
	 * @param asChildRequest	unused
	 */
	public CheckoutRequest(CheckoutManager checkoutManager, File originalRevision, File checkoutRevision, java.io.File checkoutToFile, boolean asChildRequest) {
		this(checkoutManager, originalRevision, checkoutRevision, checkoutToFile, null, asChildRequest);
	}

	/**
	 * Create a checkout request
	 * @param checkoutManager	CheckoutManager which manages this checkout.
	 * @param originalRevision	Original source revision
	 * @param checkoutRevision	Revision to use for actual checkout
	 * @param checkoutToStream	OutputStream checkout is sent to
	 * @param asChildRequest	unused
	 */
	public CheckoutRequest(CheckoutManager checkoutManager, File originalRevision, File checkoutRevision, OutputStream checkoutToStream, boolean asChildRequest) {
		this(checkoutManager, originalRevision, checkoutRevision, null, checkoutToStream, asChildRequest);
	}
	
	/**
	 * Create a copy of this request.
	 *	Copies all attributes; the persistent states (ThreadID, eventState,
	 *	bNeedsCheckout and options) are shared with the original request.
	 * @param origRequest
	 */
	public CheckoutRequest(CheckoutRequest origRequest) {
		// m_checkoutOptions is copied too, but getOptions and setOptions go through the shared
		// m_states, not that field.
		super(origRequest);
		m_checkoutEvent		= origRequest.m_checkoutEvent;
		m_checkoutManager	= origRequest.m_checkoutManager;
		m_checkoutOptions	= origRequest.m_checkoutOptions;
		m_checkoutToStream	= origRequest.m_checkoutToStream;
		m_originalRevision  = origRequest.m_originalRevision;
		m_states            = origRequest.m_states;
	}
	
	/**
	 * asChildRequest is ignored. A backup is requested only when the manager's restore-on-error
	 * option is set and the output goes to a file, not a stream.
	 */
	private CheckoutRequest(CheckoutManager checkoutManager, File originalRevision, File checkoutRevision, java.io.File checkoutToFile, OutputStream checkoutToStream, boolean asChildRequest) {
		super(
				checkoutRevision, 																			// source revision to checkout
				checkoutToFile, 																			// this checkoutToFile
				checkoutManager.getOptions().getRestoreFileOnError() && (checkoutToStream == null), 		// backup file
				false,
				true);
		m_states = new PersistentStates(this);
		
		m_checkoutManager	= checkoutManager;
		m_originalRevision  = originalRevision;
		m_checkoutToStream	= checkoutToStream;
	}
	
	/**
	 * Access default file to checkout to
	 */
	public java.io.File getDefaultCheckoutToFile() {
		// Computed once; later changes to m_item do not update the cached default.
		if (null == m_defaultFile) {
			if (null == m_item)							// if no current file, default to original revision
				m_defaultFile= new java.io.File(m_originalRevision.getFullName());
			else
				m_defaultFile = new java.io.File(((File)m_item).getFullName());
		}
		return m_defaultFile;
	}
	
	/**
	 * set the working file for this request.  the checkout will be made to this file, but
	 * resolveFolderProperties will not be called
	 * @param workingFile working file for this request
	 */
	public void setWorkingFile(java.io.File workingFile) {
		super.setWorkingFile(workingFile);

		// nullify checkoutToStream
		if (useCheckoutToStream()) {
			// Once a working file is set, output goes to that file. useCheckoutToStream becomes
			// false and getResolvedFile returns a file again.
			m_checkoutToStream= null;
		}
	}

	/**
	 * Access the resolved file for this request.
	 * @return the resolved file, or null if the checkout goes to a stream
	 */
	public java.io.File getResolvedFile() {
		if (useCheckoutToStream())
			return null;
		return super.getResolvedFile();
	}
	
	/**
	 * Access checkout to object
	 * @return
	 */
	public OutputStream getCheckoutToStream() {
		return m_checkoutToStream;
	}

	/**
	 * Should this checkout go to a stream
	 * @return
	 */
	public boolean useCheckoutToStream() {
		return (m_checkoutToStream != null);
	}

	/**
	 * Access the original revision requested to be checked out
	 * @return
	 */
	public File getOriginalRevision() {
		return m_originalRevision;
	}

	/**
	 * Access the revision about to be checked out - revision may be substituted for original revision
	 * @return Checkout Revision
	 */
	public File getCheckoutRevision() {
		return getRequestedFile();
	}

	
	/**
	 * Save thread id for this Checkout Request.
	 * @param nID
	 */
	public void setThreadID(int nID) {
		m_states.setThreadID(nID);
	}
	/**
	 * Access saved thread id for this Checkout Request.
	 * @return Answer the thread id for this item.
	 */
	public int getThreadID() {
		return m_states.getThreadID();
	}

	/**
	 * Does checkout manager need to check out this file
	 * @return
	 */
	public boolean needsCheckout() {
		return m_states.needsCheckout();
	}
	protected boolean setNeedsCheckout(boolean bNeedsCheckout) {	
		return m_states.setNeedsCheckout(bNeedsCheckout);
	}

	/**
	 * Return where in the checkout life cycle this CheckoutRequest is
	 * @return EVENTSTATE_NONE before CheckoutEvent is sent, EVENTSTATE_STARTED or EVENTSTATE_ONGOING if CheckoutEvent is sent . .
	 * Returns EVENTSTATE_FINISHED after CheckoutEvent is sent.
	 */
	public int getEventState() {
		return m_states.getEventState();
	}

	/**
	 * Send the checkoutEvent
	 * @param event CheckoutEvent to send
	 * @return true, on success, false to request early termination
	 */
	public boolean sendCheckoutEvent(CheckoutEvent event) {
		// After a finished event has been recorded, no later event reaches a listener; the result
		// then only reflects whether the manager was canceled.
		if ((m_checkoutEvent == null) || !m_checkoutEvent.isFinished()) {
			if (event.isFinished()) {
				// A finished event is stored even when it is ignored below, which also blocks
				// further dispatch for this request.
				m_checkoutEvent= event;

				if (event.isSuccessful()) {
					m_states.setEventState(EVENTSTATE_FINISHED);
					// Just notify progress rather than error
					boolean retVal = m_checkoutEvent.getCheckoutManager().onNotifyProgress(m_checkoutEvent);
					return retVal;
				}
				else if (event.isMPXCacheAgentThread()) {
					
						/*
						 * ignore the failed event if the current command was issued by the MPX agent
						 */

						return true;
					
				}
					// Failures from an MPX cache agent thread return before this line. That leaves
					// the event state unchanged and the error handler uncalled.
					m_states.setEventState(EVENTSTATE_FINISHED);
					return m_checkoutEvent.getCheckoutManager().onCheckoutError(m_checkoutEvent);
			}
			// The first unfinished event is sent as a start and later ones as progress. In the
			// FINISHED state nothing is sent and true is returned.
			m_checkoutEvent= event;

			switch (m_states.getEventState()) {
				case EVENTSTATE_NONE:
					m_states.setEventState(EVENTSTATE_STARTED);
					return m_checkoutEvent.getCheckoutManager().onCheckoutStart(m_checkoutEvent);
				case EVENTSTATE_STARTED:
				case EVENTSTATE_ONGOING:
					m_states.setEventState(EVENTSTATE_ONGOING);
					return m_checkoutEvent.getCheckoutManager().onNotifyProgress(m_checkoutEvent);
				default:
					return true;
			}
		}

		return !m_checkoutEvent.getCheckoutManager().isCanceled();
	}
	
	/**
	 * determine whether the request has been assigned options
	 * @return whether the request has been assigned options
	 */
	public boolean hasOptions() {
		return m_states.hasOptions();
	}
	
	/**
	 * Access checkout options for this request
	 * @return
	 */
	public CheckoutOptions getOptions() {
		return m_states.getOptions();
	}
	
	/**
	 * Set the options for this request
	 * @param options
	 */
	public void setOptions(CheckoutOptions options) {
		m_states.setOptions(options);
	}

	/**
	 * lock file
	 */
	public void lockFile() {

		// lock type
		ViewMember.LockType lockType= getOptions().getLockType();
		// UNCHANGED means no lock call at all. The lock goes on the original revision, not on a
		// substituted checkout revision.
		if (!ViewMember.LockType.UNCHANGED.equals(lockType))
			getOriginalRevision().putLock(lockType, getOptions().getBreakLock());
	}
	
	/**
	 * Create a temp file to use for the checkout in the same directory as
	 * the checkout file.  if it can't be created, return null.
	 * @param checkoutToFile destination of checkout - used to determine destination of temp file
	 * @return a temp file, or null
	 */
	java.io.File createTempFile(java.io.File checkoutToFile) {
		int i;

		try {
			// checkoutToFile must have a parent directory. A bare name gives a null path, which
			// the File constructor rejects with NullPointerException, and that is not caught here.
			String path= checkoutToFile.getParent();		// get the directory of the destination

			java.io.File tempDir= new java.io.File(path);

			// try to make sure the directory exists
			for (i= 0; i < 10; i++) {						// only loop a few times if the directory cannot be created to prevent infinite loop
				// mkdirs can return false when the directory appears concurrently, so exists() is
				// checked again on each pass.
				if (tempDir.exists() || tempDir.mkdirs())
					break;
			}

			if (!tempDir.exists())
				return null;

			// Created in the destination directory, so the finished file can be moved into place
			// without crossing file systems.
			return java.io.File.createTempFile("~stmpxco", ".tmp", tempDir);
		}

		catch (IOException e) { /* do nothing */
		}

		return null;
	}
	
	/**
	 * Order of precedence: binary files get null. When the server treats mixed EOL content as
	 * binary, a fixed user format comes first. Then the file's fixed format, then any user format.
	 * Last comes the platform EOL if the file has a format, otherwise null.
	 */
	public String getEOLString() {
		File file= getRequestedFile();
		if(file.isBinary()) {
			return null;
		}
		
		File.EOLFormat fmt = file.getEOLFormat();
		
		// Boolean.TRUE.equals treats a null answer as false.
		boolean bCheckForMixedEOLAsBinary = Boolean.TRUE.equals(file.getServer().getAdministration().treatMixedEOLFileContentAsBinary());
		
		if(bCheckForMixedEOLAsBinary)
		{
			File.EOLFormat userFmt = getOptions().getEOLFormat();
			if(userFmt != null && userFmt.isFixed()) {
				return userFmt.getEOL();
			}
		}
		
		if (fmt != null && fmt.isFixed()) {
			return fmt.getEOL();
		}
		
		File.EOLFormat userFmt = getOptions().getEOLFormat();
		if(userFmt != null) {
			return userFmt.getEOL();
		}
		
		return fmt == null ? null : Platform.getEOL();
	}
	
}

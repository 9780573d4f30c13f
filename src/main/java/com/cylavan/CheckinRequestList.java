package com.cylavan;

import com.cylavan.events.CheckinEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// Responsibility:
// - Keeps track of the requests being processed by a thread.
abstract class CheckinRequestList
{
	public static final int INITIAL_CAPACITY = 100;	 // initial capacity of the request vector.
	public Vector         m_requestVector;            // checkin requests managed by this list.
	public CheckinManager m_manager;                  // manager under which the requests are managed.


	/** Constructs a CheckinRequestList.
	 * @param manager
	 */
	public CheckinRequestList(CheckinManager manager)
	{
		m_manager = manager;
		m_requestVector = new Vector(INITIAL_CAPACITY);
	}

	/** Constructs a CheckinRequestList from a list of CheckinRequests.
	 * @param manager
	 * @param requests
	 */
	public CheckinRequestList(CheckinManager manager, CheckinRequest[] requests)
	{
		this(manager);
		for (int i = 0; i < requests.length; i++)
		{
			CheckinRequest stRequest = requests[i];
			// Each request is rebuilt through addRequest, so a subclass makes its own request
			// objects. Only the file, working file, stream and options are carried over.
			addRequest(stRequest.getFile(), stRequest.getWorkingFile(), stRequest.getCheckinFromStream(), stRequest.getOptions());
		}
	}

	/** Abstract method for adding a request to the list.
	 * @param file
	 * @param fileFile
	 * @param inputStream
	 * @param options
	 * @return the added CheckinRequest
	 */
	public abstract CheckinRequest addRequest(File file, java.io.File fileFile, InputStream inputStream, CheckinOptions options);

	/** Returns an array of checkin requests.
	 * @return an array of checkin requests.
	 */
	public CheckinRequest[] getRequestArray()
	{
		return (CheckinRequest[])m_requestVector.toArray(new CheckinRequest[m_requestVector.size()]);
	}

	/** Returns an array of File objects for the requests.
	 * @return an array of File objects for the requests
	 */
	public File[] getFilesForCheckin()
	{
		// The array order matches the vector order.
		File[] files = new File[m_requestVector.size()];
		for (int i = 0; i < m_requestVector.size(); i++)
			files[i] = ((CheckinRequest)m_requestVector.get(i)).getFile();
		return files;
	}

	/** Copies the files being modified by each request to "backup objects" inside
	 * the request itself.  These backup objects are used in the case of cancellation
	 * and error during checkin.  Later they may be copied back over the files being
	 * modified in order to return them to the "original" state.
	 */
	public void backupRequests()
	{
		for (int i = 0; i < m_requestVector.size(); i++)
			((CheckinRequest)m_requestVector.get(i)).backupFile();
	}

	/**
	 * Returns size of the request vector
	 * @return size of the request vector
	 */
	public int getRequestCount()
	{
		return m_requestVector.size();
	}

	/** Sets the status of the given request and sends the matching event. If the
	 * status is not handled or the event says not to continue, the request is canceled.
	 * @param request
	 * @param status
	 * @param statusDetail
	 * @param cause
	 * @return true if processing of the request should continue.
	 */
	public boolean setRequestStatus(CheckinRequest request, int status, int statusDetail, Exception cause)
	{
		// The previous status is captured before any event is sent, and it is passed on only for
		// status 2.
		int previousStatus = request.setStatus(status, statusDetail);
		switch (status)
		{
			case 0:
				if (sendStartCheckinEvent(request))
					return true;
				break;
			case 8:
				if (sendOnGoingCheckinEvent(request))
					return true;
				break;
			case 2:
				// cause is an Exception, so this resolves to the Throwable overload, not the
				// String one. cause may be null.
				if (sendFailedCheckinEvent(request, cause, previousStatus))
					return true;
				break;
			case 1:
				if (sendSuccessCheckinEvent(request))
					return true;
				break;
			case 4:
				// Status 4 always returns false, whatever the listener answers. This is what ends
				// the recursion below.
				sendCanceledCheckinEvent(request);
				return false;
			default:
				//Should not get here, so cancel this request and return false
				return setRequestStatus(request, 4, 16, null);

		}

		// Any event that says stop lands here. The recursion goes one level deep because status 4
		// always returns false.
		return setRequestStatus(request, 4, 16, null);

	}

	/** Sends a starting event for the given checkin request, using all configuration
	 * information of the manager.
	 * @param request
	 * @return true if the checkin should continue.
	 */
	public boolean sendStartCheckinEvent(CheckinRequest request)
	{
		// Without listeners no event is built, and the answer depends only on the manager's cancel
		// state. Since every status then returns false once the manager is canceled, the request
		// is then reset to status 4.
		if (!m_manager.hasCheckinListeners())
			return !m_manager.isCanceled();
		CheckinEvent event = (new NetMonitor.CommandProcessorPasswordEventEx()).nwChknE(m_manager,
				request.getOptions(),
				request.useCheckinFromStream() ? null : request.getResolvedFile(),
						request.getFile(),
						false, false, m_manager.isCanceled(),
						null, null); 
		boolean ret = request.sendCheckinEvent(event);
		request.setOptions(event.getOptions());

		java.io.File newWorkingFile = event.getCurrentWorkingFile();

		// The working file is replaced only when the event supplies one and the request has no
		// content.
		if (newWorkingFile != null && request.getOptions() != null && request.getContent() == null)
			request.setWorkingFile(newWorkingFile);

		return ret;
	}

	/** Sends an on going event for the given checkin request, using all configuration
	 * information of the manager.
	 * @param request
	 * @return true if the checkin should continue.
	 */
	public boolean sendOnGoingCheckinEvent(CheckinRequest request)
	{
		if (!m_manager.hasCheckinListeners())
			return !m_manager.isCanceled();
		CheckinEvent event = (new NetMonitor.CommandProcessorPasswordEventEx()).nwChknE(m_manager,
				request.getOptions(),
				request.useCheckinFromStream() ? null : request.getResolvedFile(),
						request.getFile(),
						false, false, m_manager.isCanceled(),
						null, null);
		return request.sendOngoingCheckinEvent(event);
	}

	/** Sends a failed checkin event for the given checkin request, using all configuration
	 * information of the manager and including the specified exception message.
	 * @param request
	 * @param message
	 * @param previousStatus
	 * @return true if the checkin should continue.
	 */
	public boolean sendFailedCheckinEvent(CheckinRequest request, String message, int previousStatus)
	{
		if (!m_manager.hasCheckinListeners())
			return !m_manager.isCanceled();
		// The message is wrapped in an IOException. The Throwable overload repeats the listener
		// check.
		return sendFailedCheckinEvent(request, new IOException(message), previousStatus);
	}

	/** Sends a failed checkin event for the given checkin request, using all configuration
	 * information of the manager and including the specified exception cause.
	 * @param request
	 * @param cause
	 * @param previousStatus
	 * @return true if the checkin should continue.
	 */
	public boolean sendFailedCheckinEvent(CheckinRequest request, Throwable cause, int previousStatus)
	{
		if (!m_manager.hasCheckinListeners())
			return !m_manager.isCanceled();
		CheckinEvent event = (new NetMonitor.CommandProcessorPasswordEventEx()).nwChknE(m_manager,
				request.getOptions(),
				request.useCheckinFromStream() ? null : request.getResolvedFile(),
						request.getFile(),
						previousStatus != 0,
						false, m_manager.isCanceled(),
						null, cause);
		return request.sendCheckinEvent(event);
	}

	/** Sends a successful checkin event for the given checkin request, using all configuration
	 * information of the manager.
	 * @param request
	 * @return true if the checkin should continue.
	 */
	public boolean sendSuccessCheckinEvent(CheckinRequest request)
	{
		if (!m_manager.hasCheckinListeners())
			return !m_manager.isCanceled();
		CheckinEvent event = (new NetMonitor.CommandProcessorPasswordEventEx()).nwChknE(m_manager,
				request.getOptions(),
				request.useCheckinFromStream() ? null : request.getResolvedFile(),
						request.getFile(),
						true, true, m_manager.isCanceled(),
						request.getCheckinResult(), null);
		return request.sendCheckinEvent(event);
	}

	/** Sends a canceled checkin event for the given checkin request, using all configuration
	 * information of the manager.
	 * @param request
	 * @return true if the checkin should continue.
	 */
	public boolean sendCanceledCheckinEvent(CheckinRequest request)
	{
		if (!m_manager.hasCheckinListeners())
			return !m_manager.isCanceled();
		CheckinEvent event = (new NetMonitor.CommandProcessorPasswordEventEx()).nwChknE(m_manager,
				request.getOptions(),
				request.useCheckinFromStream() ? null : request.getResolvedFile(),
						request.getFile(),
						true, false, m_manager.isCanceled(),
						null, null);
		// This return value is ignored by setRequestStatus, which always stops after a cancel.
		return request.sendCheckinEvent(event);
	}
}

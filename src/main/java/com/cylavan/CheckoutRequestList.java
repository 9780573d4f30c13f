package com.cylavan;

import com.cylavan.events.CheckoutEvent;
import com.cylavan.exceptions.ItemRevisionNotFoundException;

import java.io.IOException;
import java.util.Vector;

/**
 * Container class for a bunch of checkout manager events.  It is very similar to
 *  a FileRequestList, but contains different information.
 * 
 */
abstract class CheckoutRequestList {

	public static final int INITIAL_CAPACITY = 100;

	/**
	 * Vector methods lock individually; a sequence of calls such as size followed by toArray is
	 * not atomic.
	 */
	public Vector m_requestVector;
	
	/**
	 * Only increments are synchronized; reads are not.
	 */
	public int m_reqsCompleted;	// need to be synchronized
	public boolean m_bNeedsBackup;
	
	public CheckoutManager m_COManager;
	public boolean	m_bForceCheckout	= false;

	public CheckoutRequestList(CheckoutManager checkoutManager, boolean bNeedsBackup) {
		m_COManager = checkoutManager;
		m_requestVector = new Vector(INITIAL_CAPACITY);
		m_reqsCompleted = 0;
		m_bNeedsBackup = bNeedsBackup;
		
		// With a null manager, force checkout stays false, but most other methods here dereference
		// m_COManager.
		if (checkoutManager != null)
			m_bForceCheckout = checkoutManager.getOptions().getForceCheckout();
	}

	public CheckoutRequestList(CheckoutManager checkoutManager, CheckoutRequest[] requests, boolean bNeedsBackup) {
		this(checkoutManager, bNeedsBackup);

		// addRequest is abstract and runs during this constructor, before any subclass field
		// initializers have executed.
		for (int i = 0; i < requests.length; i++)
			addRequest(requests[i]);
	}
	

	public abstract CheckoutRequest addRequest(CheckoutRequest request) ;
	
	/**
	 * access number of requests completed since beginning of checkout
	 * @return number of requests completed
	 */
	public int getRequestsComplete() {
		return m_reqsCompleted;
	}

	/**
	 * NOT SYNCHRONIZED.  Access array of requests.
	 * @return array of requests
	 */
	public CheckoutRequest[] getRequestArray() {
		return (CheckoutRequest[])m_requestVector.toArray(new CheckoutRequest[m_requestVector.size()]);
	}

	public boolean getForceCheckout () {
		return m_bForceCheckout;
	}
	
	public int getPercentComplete() {
		if (m_requestVector.size() == 0)
			return 0;

		// Truncates toward zero. For example, 3 of 8 completed gives 0.375 * 100 = 37.5, reported
		// as 37.
		return (int) (((float) m_reqsCompleted / (float) m_requestVector.size()) * 100f);
	}

	/**
	 * Access number of requests that have been added
	 * @return 
	 */
	public int getRequestCount() {
		return m_requestVector.size();
	}

	/**
	 * Set status for a request and fire off a progress event.
	 * 
	 * Note, this method is for use only by CheckoutManager
	 * 		Only the completed-request counter is updated under synchronization
	 * 
	 * @param request Request to set status of
	 * @param status status to set
	 * @param workingStatus working status to set
	 * @param exception Exception that triggered error state
	 * @return true if processing is to continue, false if it is to halt
	 */
	public boolean setRequestStatus(CheckoutRequest request, int status, int workingStatus, Exception exception) {
		boolean bContinuing	= true;
		boolean bCancel		= false;

		// set status
		request.setStatus(status, workingStatus);

		// How are we doing?
		switch (status) {
			// The backup is made after the start event, so a skip flag or options set by a
			// listener are already applied.
			case 0:	// checkout has just started - send START CHECKOUT event

				// does status manager want us to continue?
				bContinuing		= sendStartCheckoutEvent(request);
				bCancel			= !bContinuing;

				// if the checkout target already exists, make a backup
				if (needsCheckout(request) && !request.getOptions().isFileSkipped())
					request.backup();

				break;
			case 1:		// item checkout completed.  send appropriate event

				// add the amount checked out.
				m_COManager.getProgress().incrementProgress(request, status);
				
				// send SUCCESSFUL CHECKOUT event
				bContinuing = sendSuccessCheckoutEvent(request);

				synchronized (this) {
					// Each terminal status (1, 2, 4) counts the request once.
					m_reqsCompleted++;
				}

				break;
			case 2:		// item checkout failed.  send appropriate event

				// this request is failed - end Progress
				m_COManager.getProgress().incrementProgress(request, status);
				
				// send FAILED CHECKOUT event
				bContinuing = sendFailedCheckoutEvent(request, exception);
				
				synchronized (this) {
					m_reqsCompleted++;
				}

				break;
			case 8:		// ongoing checkout of item - send appropriate event

				// send ONGOING CHECKOUT event
				bContinuing = sendOnGoingCheckoutEvent(request);

				bCancel		= !bContinuing;

				break;
			case 4:		// checkout canceled

				// this request is canceled - end Progress
				m_COManager.getProgress().incrementProgress(request, status);
				
				// The counter is raised before the canceled event goes out, so listeners see the
				// updated percentage.
				synchronized (this) {
					m_reqsCompleted++;
				}
				
				// send CANCELED CHECKOUT event
				sendCanceledCheckoutEvent(request);

				break;
			default:
		}

		// if the listener asked to stop, mark the request canceled and send canceled event
		if (bCancel)
		{
			// A stop request from a start or ongoing event counts the request as complete and
			// marks it with status 4, 16. The canceled event's return value is ignored.
			synchronized (this) {
				m_reqsCompleted++;
			}
			request.setStatus(4, 16);
			sendCanceledCheckoutEvent(request);
		}

		// return checkout status
		return bContinuing;
	}

	/**
	 * Convenience method to let CheckoutRequestList know if this request needs to be checked out.
	 * Calls CheckoutManager.needsCheckout(request)
	 * 
	 * @param request Checkout Request to evaluate
	 * @return
	 */
	public boolean needsCheckout(CheckoutRequest request) {
		return m_COManager.needsCheckout(request);
	}
		
	/**
	 * send start checkout event
	 */
	public boolean sendStartCheckoutEvent(CheckoutRequest request) {
		// With no listeners no event is built; only the manager's cancel flag decides whether to
		// continue.
		if (!m_COManager.hasCheckoutListeners())	{
			return !m_COManager.isCanceled();
		}

		CheckoutEvent ce;
		// With no checkout revision, the call below is expected to throw
		// ItemRevisionNotFoundException; it is caught and attached to the start event. If nothing
		// is thrown, the attached exception is null.
		if(request.getCheckoutRevision() == null) {
			ItemRevisionNotFoundException irnfe = null;
			try {
				new ProtocolException.CommandExceptionEx().thrwIRNFE(request.getOriginalRevision());
			}
			catch(ItemRevisionNotFoundException ex) {
				irnfe = ex;
			}
						
			ce = new NetMonitor.CommandProcessorPasswordEventEx().nwChktE(
					m_COManager,
					request.getThreadID(),
					m_COManager.getProgress().isMPXCacheAgentThread(request.getThreadID()),
					request.getOriginalRevision(),
					request.getCheckoutRevision(),
					request.useCheckoutToStream()? null : request.getResolvedFile(),
					m_COManager.getProgress().getCurrentPhaseBytesExpected(request.getThreadID()),
					m_COManager.getProgress().getCurrentPhaseBytesSoFar(request.getThreadID()),
					false,
					false,
					m_COManager.isCanceled(),
					null,
					irnfe
					);
		}
		else {
			ce = new NetMonitor.CommandProcessorPasswordEventEx().nwChktE(
					m_COManager,
					request.getThreadID(),
					m_COManager.getProgress().isMPXCacheAgentThread(request.getThreadID()),
					request.getOriginalRevision(),
					request.getCheckoutRevision(),
					request.useCheckoutToStream()? null : request.getResolvedFile(),
					m_COManager.getProgress().getCurrentPhaseBytesExpected(request.getThreadID()),
					m_COManager.getProgress().getCurrentPhaseBytesSoFar(request.getThreadID()),
					false,
					false,
					m_COManager.isCanceled(),
					null,
					null
					);
		}
		
		// Existing options are passed to the event. Otherwise the event's options become the
		// request's, which also resets the cached needsCheckout answer.
		if (request.hasOptions())
			request.getOptions().setOptions(ce);
		else
			request.setOptions(ce.getOptions());
		
		boolean bContinuing = request.sendCheckoutEvent(ce);
		
		// Read after dispatch, so the working file reflects the event's state once listeners have
		// run.
		request.setWorkingFile(ce.getCurrentWorkingFile());

		return bContinuing;
	}

	/**
	 * send ongoing checkout event
	 */
	public boolean sendOnGoingCheckoutEvent(CheckoutRequest request) {
		if (!m_COManager.hasCheckoutListeners())
			return !m_COManager.isCanceled();

		CheckoutEvent ce = new NetMonitor.CommandProcessorPasswordEventEx().nwChktE(
				m_COManager,
				request.getThreadID(),
				m_COManager.getProgress().isMPXCacheAgentThread(request.getThreadID()),
				request.getOriginalRevision(),
				request.getCheckoutRevision(),
				request.useCheckoutToStream()? null : request.getResolvedFile(),
				m_COManager.getProgress().getCurrentPhaseBytesExpected(request.getThreadID()),
				m_COManager.getProgress().getCurrentPhaseBytesSoFar(request.getThreadID()),
				false,
				false,
				m_COManager.isCanceled(),
				null,
				null
				);

		return request.sendCheckoutEvent(ce);
	}

	/**
	 * send failed checkout event
	 */
	public boolean sendFailedCheckoutEvent(CheckoutRequest request, String sMsg) {
		if (!m_COManager.hasCheckoutListeners())
			return !m_COManager.isCanceled();

		// The message is wrapped in an IOException so it travels through the Throwable overload.
		return sendFailedCheckoutEvent(request, new IOException(sMsg));
	}
	
	/**
	 * send failed checkout event
	 */
	public boolean sendFailedCheckoutEvent(CheckoutRequest request, Throwable resultException) {
		if (!m_COManager.hasCheckoutListeners())
			return !m_COManager.isCanceled();

		CheckoutEvent ce = new NetMonitor.CommandProcessorPasswordEventEx().nwChktE(
				m_COManager,
				request.getThreadID(),
				m_COManager.getProgress().isMPXCacheAgentThread(request.getThreadID()),
				request.getOriginalRevision(),
				request.getCheckoutRevision(),
				request.useCheckoutToStream()? null : request.getResolvedFile(),
				m_COManager.getProgress().getCurrentPhaseBytesExpected(request.getThreadID()),
				m_COManager.getProgress().getCurrentPhaseBytesSoFar(request.getThreadID()),
				true,
				false,
				m_COManager.isCanceled(),
				null,
				resultException
				);

		boolean bContinue = request.sendCheckoutEvent(ce);
		
		// When the failed file is marked skipped, the event's options replace the request's so
		// later isFileSkipped checks see it.
		if (ce.getOptions().isFileSkipped())
			request.setOptions(ce.getOptions());
		
		return bContinue;
	}

	/**
	 * send successful checkout event
	 */
	public boolean sendSuccessCheckoutEvent(CheckoutRequest request) {
		if (!m_COManager.hasCheckoutListeners())
			return !m_COManager.isCanceled();

		CheckoutEvent ce = new NetMonitor.CommandProcessorPasswordEventEx().nwChktE(
				m_COManager,
				request.getThreadID(),
				m_COManager.getProgress().isMPXCacheAgentThread(request.getThreadID()),
				request.getOriginalRevision(),
				request.getCheckoutRevision(),
				request.useCheckoutToStream()? null : request.getResolvedFile(),
				m_COManager.getProgress().getCurrentPhaseBytesExpected(request.getThreadID()),
				m_COManager.getProgress().getCurrentPhaseBytesSoFar(request.getThreadID()),
				true,
				true,
				m_COManager.isCanceled(),
				null,
				null
				);

		return request.sendCheckoutEvent(ce);
	}

	
	/**
	 * send checkout canceled event
	 */
	public boolean sendCanceledCheckoutEvent(CheckoutRequest request) {
		if (!m_COManager.hasCheckoutListeners())
			return !m_COManager.isCanceled();

		CheckoutEvent ce = new NetMonitor.CommandProcessorPasswordEventEx().nwChktE(
				m_COManager,
				request.getThreadID(),
				m_COManager.getProgress().isMPXCacheAgentThread(request.getThreadID()),
				request.getOriginalRevision(),
				request.getCheckoutRevision(),
				request.useCheckoutToStream()? null : request.getResolvedFile(),
				m_COManager.getProgress().getCurrentPhaseBytesExpected(request.getThreadID()),
				m_COManager.getProgress().getCurrentPhaseBytesSoFar(request.getThreadID()),
				true,
				false,
				m_COManager.isCanceled(),
				null,
				null
				);

		return request.sendCheckoutEvent(ce);
	}

}

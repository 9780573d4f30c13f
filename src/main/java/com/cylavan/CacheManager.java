package com.cylavan;

import com.cylavan.exceptions.MPXException;
import com.cylavan.util.Assert;

/**
 * Abstract class for managing a connection to a server.
 * This class maintains a reference count, so it will know when the last client
 * has released it.
 */
abstract class CacheManager
{
    ////////////////////////////////////////////////////////////////////////////
    public CacheManager(Server server)
    {
        // The constructor only stores the server; no MPX client exists until enableMPX runs.
        m_server = server;
        // A private lock object keeps getTimestamp from contending with the monitor on this that
        // enableMPX takes.
        m_timestampSync = new Object();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Debug output switch.
    ////////////////////////////////////////////////////////////////////////////
    private static boolean DEBUG = false;

    ////////////////////////////////////////////////////////////////////////////
    // This property maintains a count of references.
    ////////////////////////////////////////////////////////////////////////////
    private int m_referenceCount = 0;

    ////////////////////////////////////////////////////////////////////////////
    // This property holds the time when this connection was last known to
    // have been referenced.
    ////////////////////////////////////////////////////////////////////////////
    private long m_lastReferenced = 0;

    ////////////////////////////////////////////////////////////////////////////
    // This property holds a timestamp, which is used to synchronize the the cache
    // objects with other events that can change the models.
    ////////////////////////////////////////////////////////////////////////////
    private long m_timestamp = 0;
    private Object m_timestampSync;

    ////////////////////////////////////////////////////////////////////////////
    // This property maintains a collection of views, by view id, for which 
    // view-specific asynchronous events are currently enabled.
    ////////////////////////////////////////////////////////////////////////////
    private Variant.TSHashMap m_viewsMPXSubjectsEnabled = new Variant.TSHashMap();

    ////////////////////////////////////////////////////////////////////////////
    // Property for storing a reference to the asynchronous event client.
    ////////////////////////////////////////////////////////////////////////////
    public volatile MPXClient m_MPXClient = null;

    ////////////////////////////////////////////////////////////////////////////
    // This property holds a reference to the server object for this connection.
    ////////////////////////////////////////////////////////////////////////////
    private Server m_server;

    ////////////////////////////////////////////////////////////////////////////
    // Abstract methods for derived classes.
    ////////////////////////////////////////////////////////////////////////////
    protected abstract void killEventQueue();
    public abstract MPXClient newMPXClient(Server server, EventHandlerProfile profile) throws MPXException;
    public abstract void setAllDirty();

    ////////////////////////////////////////////////////////////////////////////
    // This method determines whether we should use MPX to refresh the 
    // specified cache.
    ////////////////////////////////////////////////////////////////////////////
    public boolean useMPX(Cache cache)
    {
        //
        // Just use MPX if it's running at all on this connection for all caches.
        //
	    return isMPXRunning();
    }

    ////////////////////////////////////////////////////////////////////////////
    // This method determines whether we should use MPX to refresh the 
    // specified cache.
    ////////////////////////////////////////////////////////////////////////////
    public boolean useMPX(long timestamp)
    {
	// The result depends only on whether MPX is running, never on the timestamp passed in.
	return isMPXRunning();
    }

    ///////////////////////////////////////////////////////////////////////////
    // This method generates a timestamp value.
    ///////////////////////////////////////////////////////////////////////////
    public long getTimestamp()
    {
        // Two callers racing here must never receive the same value.
        synchronized (m_timestampSync)
        {
            // Pre-increment makes the first value 1, so 0 is never returned and values rise by one
            // per call.
            return ++m_timestamp;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // This method increments our reference count and returns it.
    ////////////////////////////////////////////////////////////////////////////
    public int addRef()
    {
        if (DEBUG)
            System.out.println("addref: " + m_referenceCount);

        // Returns the count after the increment, so the first client sees 1.
        return ++m_referenceCount;
    }// end of addRef

    ////////////////////////////////////////////////////////////////////////////
    // This method decrements the reference count. The count should never go
    // below zero. If it does, that's an error.
    ////////////////////////////////////////////////////////////////////////////
    public int release()
    {
        // The decrement comes before the check, so a surplus release is reported with the negative
        // count already stored.
        m_referenceCount--;

        if (DEBUG)
            System.out.println("release: " + m_referenceCount);

        // A negative count means release was called more times than addRef.
        if (m_referenceCount < 0)
            Assert.internalError("CacheManager.release()");
	
        return m_referenceCount;
    }// end of release

    ////////////////////////////////////////////////////////////////////////////
    // This method returns the refcount.
    ////////////////////////////////////////////////////////////////////////////
    public int getReferenceCount()
    {
        return m_referenceCount;

    }// end of getReferenceCount

    ////////////////////////////////////////////////////////////////////////////
    // This method sets the time when we're last known to have a zero refcount.
    ////////////////////////////////////////////////////////////////////////////
    public void setLastReferenced(long lastReferenced)
    {
        // The caller supplies the time; nothing here checks that the count is actually zero.
        m_lastReferenced = lastReferenced;
    }// end of setLastReferenced

    ////////////////////////////////////////////////////////////////////////////
    // This method gets the time when we're last known to have a zero refcount.
    ////////////////////////////////////////////////////////////////////////////
    public long getLastReferenced()
    {
        return m_lastReferenced;
    }// end of getLastReferenced

    ////////////////////////////////////////////////////////////////////////////
    // This method destroys the asynchronous notification client interface.
    ////////////////////////////////////////////////////////////////////////////
    public void discard()
    {
        // disableMPX nulls the client first, so isMPXEnabled turns false and the view-subject
        // methods skip the map that is nulled next.
        disableMPX();

        m_viewsMPXSubjectsEnabled = null;
    }// end of discard

    ////////////////////////////////////////////////////////////////////////////
    // This method turns on asynchronous notifications.
    ////////////////////////////////////////////////////////////////////////////
    public void enableMPX(Server server, EventHandlerProfile profile) throws MPXException
    {
        // A client that exists but is not started is reused and restarted rather than rebuilt.
        if (!isMPXEnabled())
        {
            // Make sure we've got the MPX client object.
            MPXClient MPXClient = m_MPXClient;
            if (MPXClient == null)
                synchronized (this)
                {
                    // The second null test under the lock keeps two racing threads from each
                    // building a client. The field is volatile, so the unlocked first read sees a
                    // fully published reference.
                    MPXClient = m_MPXClient;
                    if (MPXClient == null)
                        m_MPXClient = MPXClient = newMPXClient(server, profile);
                }

            // Try to start MPX.
            MPXClient.start();

            // Just reset the situation.
            // That is, since any async event might have killed MPX, 
            // mark everything that's receiving notification as dirty
            // so it will be refreshed.
            setAllDirty();

        }// end of if !isMPXEnabled()

    }// end of enableMPX

    ////////////////////////////////////////////////////////////////////////////
    // This method enables view-level MPX subjects.
    ////////////////////////////////////////////////////////////////////////////
    public void enableViewSpecificMPXSubjects(int viewID) throws MPXException
    {
        // View subjects are only tracked while the client is started; otherwise the call does
        // nothing and records nothing.
        final MPXClient MPXClient = m_MPXClient;
        if (MPXClient != null && MPXClient.isStarted())
        {
            // Do this event if we haven't already done so.
            Integer viewIDObject = Variant.toInteger(viewID);
            // The map works as a set, with key and value the same Integer, so a repeated view ID
            // makes no second enable call.
            if (!m_viewsMPXSubjectsEnabled.containsKey(viewIDObject))
            {
                // The client is asked first, so if it throws, the view is not recorded and a later
                // call retries.
                MPXClient.enableViewSpecificSubjects(viewID);
                m_viewsMPXSubjectsEnabled.put(viewIDObject, viewIDObject);
            }

        }// end of if isMPXEnabled()

    }// end of enableViewSpecificMPXSubjects

    ////////////////////////////////////////////////////////////////////////////
    // This method disables view-level MPX subjects.
    ////////////////////////////////////////////////////////////////////////////
    public void disableViewSpecificMPXSubjects(int viewID) throws MPXException
    {
        final MPXClient MPXClient = m_MPXClient;
        if (MPXClient != null && MPXClient.isStarted())
        {
            // Disabling is sent even for a view that was never recorded; removing an absent key
            // leaves the map unchanged.
            Integer viewIDObject = new Integer(viewID);
            MPXClient.disableViewSpecificSubjects(viewID);
            // Removal follows the client call, so if that call throws, the view stays recorded.
            m_viewsMPXSubjectsEnabled.remove(viewIDObject);

        }// end of if isMPXEnabled()

    }// end of disableViewSpecificMPXSubjects

    ////////////////////////////////////////////////////////////////////////////
    // This method gets whether we should be getting events over MPX.
    ////////////////////////////////////////////////////////////////////////////
    public boolean isMPXEnabled()
    {
        // The volatile field is read once, so a concurrent disableMPX that nulls it cannot strike
        // between the null test and the call.
        final MPXClient MPXClient = m_MPXClient;

        // Enabled means started, which is judged apart from running; see isMPXRunning.
        return (MPXClient != null) ? MPXClient.isStarted() : false;
    }

    ////////////////////////////////////////////////////////////////////////////
    // This method gets whether we a really connected to MPX.
    ////////////////////////////////////////////////////////////////////////////
    public boolean isMPXRunning()
    {
        final MPXClient MPXClient = m_MPXClient;
        // Same single read of the field as in isMPXEnabled.
        final boolean running = (MPXClient != null) ? MPXClient.isRunning() : false;
        return running;
    }

	////////////////////////////////////////////////////////////////////////////
	// This method gets the profile of the MPX client, if any.
	////////////////////////////////////////////////////////////////////////////
	public EventHandlerProfile getMPXProfile()
	{
		final MPXClient MPXClient = m_MPXClient;
		return (MPXClient != null) ? MPXClient.getProfile() : null;

	}// end of getMPXProfile

	////////////////////////////////////////////////////////////////////////////
	// This method pings the MPX server, or fails if not connected.
	////////////////////////////////////////////////////////////////////////////
	public void pingMPXServer() throws MPXException
	{
		final MPXClient MPXClient = m_MPXClient;
		// Only a missing client is reported as not connected; a client that exists but is stopped
		// is still asked to ping.
		if (MPXClient != null)
			MPXClient.ping();

		else
			MPXEvent.throwNotConnectedException();

	}// end of pingMPXServer

    ////////////////////////////////////////////////////////////////////////////
    // This method destroys the asynchronous MPXClient object.
    ////////////////////////////////////////////////////////////////////////////
    public void disableMPX()
    {
        // The field is cleared before stopping, so other threads see no client while stop runs and
        // enableMPX can build a fresh one.
        MPXClient MPXClient = m_MPXClient;
        m_MPXClient = null;

        if (MPXClient != null)
            try
            {
                // A failed stop is ignored so the event queue is still killed below.
                MPXClient.stop();

            }
            catch (MPXException e)
            {
            }

        // The queue is killed even when there was no client to stop.
        killEventQueue();

    }// end of disableMPX

    ////////////////////////////////////////////////////////////////////////////
    // This method gets a ref to our server object.
    //////////////////////////////////////////////////////////////////////////// 
    public Server getServer()
    {
        Server serverResult = null;
        MPXClient MPXClient = m_MPXClient;

        if (MPXClient != null)
            serverResult = MPXClient.getStServer();

        // The client's server is preferred only while it reports connected; otherwise the one from
        // the constructor or setServer is used.
        return (serverResult != null && serverResult.isConnected()) ? serverResult : m_server;
    }// end of getServer

    ////////////////////////////////////////////////////////////////////////////
    // This method sets our server object.
    ////////////////////////////////////////////////////////////////////////////
    public void setServer(Server server)
    {
        m_server = server;
    }// end of setServer

}// end of CacheManager.java

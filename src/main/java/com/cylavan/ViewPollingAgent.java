package com.cylavan;

import com.cylavan.events.FolderUpdateListener;
import com.cylavan.events.ItemUpdateListener;
import com.cylavan.events.ViewMemberUpdateListener;
import com.cylavan.util.DateTime;

/**
 * Monitors a view for changes.  Supports listeners for folder and file events.
 * With each call to <code>refresh()</code>, the server is queried for any
 * changes made since the previous refresh time.  These changes are passed to all
 * listeners on the current thread.  If there are no listeners of event type of
 * change, that step is simply skipped.
 */
public final class ViewPollingAgent
{
    /**
     * Creates a view polling agent which is a duplicate of the given view, and sets the
     * time from which this agent is permanently updated.
     *
     * @param view The view to be polled for changes.
     * @param dateTime The time from which this agent should monitor changes.
     */
    public ViewPollingAgent(View view, DateTime dateTime)
    {
        // The copy is first pinned to the configuration at dateTime. initialize moves it to the
        // tip after the baseline load.
        m_view = new View(view, ViewConfiguration.createFrom(dateTime));
        m_impl = new RefreshEventSource(m_view);
        // Listeners stay off until initialize has loaded the baseline, so that load fires no
        // events.
        m_impl.setListenersEnabled(false);
        // Changes stamped before dateTime are filtered out.
        m_impl.setEventFilterMinTime(dateTime.toJavaMsec());
    }

    /**
     * Register the supplied delegate to receive notification of folder events.
     * @param listener An object implementing the FolderUpdateListener interface.
     */
    public synchronized void addFolderUpdateListener(FolderUpdateListener listener)
    {
        m_impl.addFolderUpdateListener(listener);
    }

    /**
     * Unregister the supplied delegate.
     * @param listener An object implementing the FolderUpdateListener interface.
     */
    public synchronized void removeFolderUpdateListener(FolderUpdateListener listener)
    {
        m_impl.removeFolderUpdateListener(listener);
    }

    /**
     * Register the supplied delegate to receive notification of file or change request events of the specified type.
     * @param listener An object implementing the ItemUpdateListener interface.
     */
    public synchronized void addItemUpdateListener(ItemUpdateListener listener, Item.Type itemType)
    {
        // Item listeners must be added before the first refresh; once initialized this throws
        // IllegalStateException. The other listener kinds have no such guard.
        if (m_bInitialized)
        {
            String msg = Res.getString("VIEWPOLLINGAGENT_ALREADY_INITIALIZED"); // NON-NLS
            throw new IllegalStateException(msg);
        }

        m_impl.addItemUpdateListener(listener, itemType);
    }

    /**
     * Unregister the supplied delegate.
     * @param listener An object implementing the ItemUpdateListener interface.
     */
    public synchronized void removeItemUpdateListener(ItemUpdateListener listener, Item.Type itemType)
    {
        m_impl.removeItemUpdateListener(listener, itemType);
    }

    /**
     * Register the supplied delegate to receive notification of update of view
     * members of the specified type.
     * @param listener An object implementing the ViewMemberUpdateListener interface.
     */
    public synchronized void addViewMemberUpdateListener(ViewMemberUpdateListener listener, ViewMember.Type memberType)
    {
        m_impl.addViewMemberUpdateListener(listener, memberType);
    }

    /**
     * Unregister the supplied delegate.
     * @param listener An object implementing the ViewMemberUpdateListener interface.
     */
    public synchronized void removeViewMemberUpdateListener(ViewMemberUpdateListener listener, ViewMember.Type memberType)
    {
        m_impl.removeViewMemberUpdateListener(listener, memberType);
    }

    /**
     * Adds the named property to the set of properties that will be refreshed on
     * the given item type.
     */
    public void addRequiredProperty(ViewMember.Type itemType, Property requiredProperty)
    {
        m_impl.addRequiredPropertyName(itemType, requiredProperty.getName());
    }

    /**
     * Adds the named properties to the set of properties that will be refreshed on
     * the given item type.
     */
    public void addRequiredProperties(ViewMember.Type itemType, PropertyCollection requiredProperties)
    {
        Object[] array = requiredProperties.toArray();
        String[] names = new String[array.length];

        for (int i = 0; i < array.length; i++)
        {
            names[i] = ((Property)array[i]).getName();
        }

        m_impl.addRequiredPropertyNames(itemType, names);
    }

    /**
     * Specifies that all properties of the given item type must be refreshed.
     */
    public void setAllPropertiesRequired(ViewMember.Type itemType)
    {
        m_impl.setAllPropertyNamesRequired(itemType);
    }

    /**
     * Initiates one pass of polling.  This meethod could be used in a timer loop.
     */
    public synchronized DateTime refresh()
    {
        initialize();
        waitForMPX();
        // Server time is read after the refresh and returned to the caller, so consecutive calls
        // give the boundaries of each pass.
        m_impl.refresh();
        m_lastKnownLatest = m_view.getServer().getCurrentTime().toJavaMsec();
        // A time of 0 or less leaves the upper filter as it was.
        if (m_lastKnownLatest > 0)
        {
            m_impl.setEventFilterMaxTime(m_lastKnownLatest);
        }
        m_impl.fireEvents();
        return new DateTime(m_lastKnownLatest);
    }

    // private
    private void initialize()
    {
        if (!m_bInitialized)
        {
            // The first pass loads the baseline at the configured time with listeners off, then
            // switches to the tip. Later refreshes then report the differences as events.
            m_impl.setListenersEnabled(false);
            m_impl.refresh();
            m_view.setConfiguration(ViewConfiguration.createTip());
            m_impl.setListenersEnabled(true);
            m_bInitialized = true;
        }
    }

    /**
     * Wait up to two seconds for the MPX message count to stabilize before
     * servicing update requests.
     */
    private void waitForMPX()
    {
        Server server = m_view.getServer();
        if (!server.isMPXEnabled()) return;

        int lastCount, count;

        lastCount = server.getMPXMessageCount();

        // At most 20 × 100 ms = 2 s. Returns as soon as the count is unchanged across one 100 ms
        // interval. An interrupt restores the interrupt status and ends the wait.
        for (int i=0; i<20; i++)
        {
            try { Thread.sleep(100); } catch (InterruptedException ignore) { Thread.currentThread().interrupt(); return; }

            count = server.getMPXMessageCount();

            if (count == lastCount) return;

            lastCount = count;
        }
    }

    /**
     * Disposes of the View copy that captures snapshot of the view at
     * the time of construction and rolls forward.
     */
    public void close()
    {
        // Closes only the view copy; the event source is left as is.
        m_view.close();
    }

    // private data members
    private View m_view;
    private RefreshEventSource m_impl;
    private boolean m_bInitialized = false;
    private long m_lastKnownLatest = 0;
}

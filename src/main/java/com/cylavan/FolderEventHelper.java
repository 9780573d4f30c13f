package com.cylavan;

import com.cylavan.events.FolderUpdateEvent;
import com.cylavan.events.FolderUpdateListener;
import com.cylavan.exceptions.ServerException;

import java.util.Vector;

/**
 * This class is a helper object that maintains a list of folder update
 * listeners, and also implements the FolderUpdateListener interface.
 * This way, an instance of this can be added as a listener to our
 * own notifier for it to transmit events on behalf of the registered
 * update listeners.
 */
class FolderEventHelper implements FolderUpdateListener
{
    /**
     * The list of registered listeners.
     */
    private Vector m_listeners = new Vector();

    /**
     * Allows scopes of listening for events.  The scope limits event
     * notification to the folders it accepts.
     */
    interface FolderEventScope
    {
        /**
         * FolderEventScope.isMyEvent
         *
         * @param folder
         */
        public boolean isMyEvent(Folder folder);

        /**
         * removeListener() matches scopes through this method. addListener()'s duplicate check
         * compares scope references instead.
         */
        public boolean isEqualTo(FolderEventScope other);
    }

    /**
     * FolderEventHelper.<init>
     */
    public FolderEventHelper()
    {
        super();
    }

    /**
     * FolderEventHelper.addListener
     *
     * @param listener
     * @param scope
     */
    synchronized boolean addListener(FolderUpdateListener listener, FolderEventScope scope) {
        // Registers an external listener, which is placed after all internal ones.
        return addListener(listener, scope, false);
    }

    /**
     * FolderEventHelper.addListener
     *
     * @param listener
     * @param scope
     * @param bInternal
     */
    synchronized boolean addListener(FolderUpdateListener listener, FolderEventScope scope, boolean bInternal)
    {
        // Search all listeners.  If the listener is already added to the list,
        // we are done: just pretend the operation was successful.
        MyListener[] arrListeners = (MyListener[]) m_listeners.toArray(new MyListener[0]);
        // An entry counts as a duplicate only when listener, scope and internal flag are all the
        // same references. The same listener with another scope gets a second entry.
        for (int i = 0; i < arrListeners.length; i++) {
            if (arrListeners[i].m_listener == listener &&
                arrListeners[i].m_scope == scope &&
                arrListeners[i].m_bInternal == bInternal)
            {
                // A duplicate returns true even when other listeners exist, so true does not
                // always mean this was the first registration.
                return true;
            }
        }
        MyListener l = new MyListener(listener, scope, bInternal);

        // If this is external, then add it at the tail.
        if (!bInternal) {
            // External listeners run in registration order, after every internal listener.
            m_listeners.addElement(l);
        }
        // Otherwise, add it at the head, but after internal events, if any.
        else {
            // Internal listeners go after the existing internal ones and before the first external
            // one. For example, [I1, E1, E2] plus I2 gives [I1, I2, E1, E2].
            int nInsertIndex = 0;
            arrListeners = (MyListener[]) m_listeners.toArray(new MyListener[0]);
            for (int i = 0, n = arrListeners.length; i < n; i++, nInsertIndex++) {
                if (!arrListeners[i].isInternal()) {
                    break;
                }
            }
            m_listeners.insertElementAt(l, nInsertIndex);
        }

        // If we were just added first in the list, return true.  This
        // guides the other methods.
        return (m_listeners.size() == 1);
    }

    /**
     * FolderEventHelper.removeListener
     *
     * @param listenerToRemove
     * @param scope
     */
    public synchronized boolean removeListener(FolderUpdateListener listenerToRemove, FolderEventScope scope)
    {
        // If there are no listeners, then return false.
        if (m_listeners.size() == 0) {
            // An empty list gives false. Later, true is returned only when this call removed the
            // last remaining listener.
            return false;
        }

        // Search all listeners.  If the listener is found, then remove it
        // and break out - only here we assume that each listener is registered
        // only once.
        Object[] arrListeners = m_listeners.toArray();
        for (int i = 0; i < arrListeners.length; i++) {
            MyListener l = (MyListener) arrListeners[i];
            // A null scope matches only a null scope, and a non-null one matches through
            // isEqualTo(). The internal flag is not compared, and only the first match is removed.
            if (l.m_listener == listenerToRemove &&
                (scope == null) == (l.m_scope == null) &&
                (scope == null || scope.isEqualTo(l.m_scope)))
            {
                // MyListener keeps Object's equals(), so this removes exactly the entry found
                // above.
                m_listeners.removeElement(l);
                break;
            }
        }

        // If there are no more listeners remaining, return true.
        return (m_listeners.size() == 0);
    }

    /**
     * FolderEventHelper.removeAll, Removes all registered listeners from
     * this helper.  Returns true if the helper had listeners before.
     */
    public synchronized boolean removeAll()
    {
        if (m_listeners.size() > 0) {
            // Setting the size to 0 drops every entry, internal ones included.
            m_listeners.setSize(0);
            return true;
        }
        return false;
    }

    /**
     * FolderEventHelper.MyListener, the helper class that keeps track of
     * listener and scope information.
     */
    private final static class MyListener
    {
        /**
         * One registration record. The same listener object may appear in several records with
         * different scopes.
         */
        MyListener(FolderUpdateListener listener, FolderEventScope scope, boolean bInternal)
        {
            m_listener = listener;
            m_scope = scope;
            m_bInternal = bInternal;
        }

        public FolderUpdateListener m_listener = null;
        public FolderEventScope m_scope = null;
        public boolean m_bInternal = false;

        /**
         * MyListener.isListener
         *
         * @param event
         */
        public boolean isListener(FolderUpdateEvent event)
        {
            // A null scope receives every event, whatever folders it carries.
            if (m_scope == null) {
                return true;
            }

            // The event is delivered if either the new or the old folder is in scope. A move into
            // or out of a scoped folder therefore reaches the listener, and a removal (new folder
            // null) is judged by the old folder alone.
            if (event.getNewFolder() != null) {
                if (m_scope.isMyEvent(event.getNewFolder())) {
                    return true;
                }
            }
            if (event.getOldFolder() != null) {
                if (m_scope.isMyEvent(event.getOldFolder())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * MyListener.isInternal, Returns true if this is an internal listener.
         */
        public boolean isInternal()
        {
            return m_bInternal;
        }
    }

    /**
     * This method fires a folder-added event to all listeners.  The newly added
     * folder could have history, in which case all versions are retrieved from
     * the server, and permutated into add/changed events, so that the full listener
     * chain sees the complete history, incrementally.
     */
    public void onFolderAdded(Folder newFolder)
    {
        // The folder is a new folder.  Check if it has any history.  If so,
        // turn all these into add/change events, so we can track the
        // history incrementally.
        if (newFolder.getViewVersion() > 1)
        {
            // A server failure leaves history null, and the method falls back to a single added
            // event for the given folder.
            Object[] history = null;
            try {
                history = newFolder.getHistory().toArray();
            }
            catch (ServerException ex) {}
            if (history != null) {
                // History is walked from its last element to its first. The last element is fired
                // as added and each earlier one as a change from the one before it. For example,
                // [v3, v2, v1] fires added(v1), changed(v1→v2), changed(v2→v3).
                int i = history.length - 1;

                //
                // Fire a folderAdded() event for the first in the history.
                // This version of the folder will be accessible via the
                // getNewFolder() method of the update event.
                //

                Folder fhCur = (Folder) history[i];
                fireFolderAdded(new FolderUpdateEvent(null, fhCur));

                //
                // Then fire a folderChanged() event for each folder in the
                // history, "incrementally" changed.
                //

                for (--i; i >= 0; i--) {
                    Folder fhNew = (Folder) history[i];
                    fireFolderChanged(new FolderUpdateEvent(fhCur, fhNew));
                    fhCur = fhNew;
                }

                // We are done
                return;
            }
        }

        // By default, just fire an add event.
        fireFolderAdded(new FolderUpdateEvent(null, newFolder));
    }

    /**
     * We are also an update listener - this one enables us to retranslate
     * updates from the internal notifier to our own set of listeners.
     */
    public void folderAdded(FolderUpdateEvent evt)
    {
        // This relays events from the notifier to the registered listeners unchanged. No history
        // expansion happens on this path.
        fireFolderAdded(evt);
    }

    /**
     * FolderEventHelper.fireFolderAdded
     *
     * @param evt The event to fire.
     */
    private void fireFolderAdded(FolderUpdateEvent evt)
    {
        // Dispatch runs over a copy of the list without holding the lock. A listener added or
        // removed during dispatch takes effect from the next event.
        Object[] arr = m_listeners.toArray();
        for (int i = 0; i < arr.length; i++) {
            MyListener l = (MyListener) arr[i];
            if (l.isListener(evt)) {
                l.m_listener.folderAdded(evt);
            }
        }
    }

    /**
     * This method fires a folder-changed event to all listeners.
     */
    public void onFolderChanged(Folder oldFolder, Folder newFolder)
    {
        int nOldViewVersion = oldFolder.getViewVersion();
        int nNewViewVersion = newFolder.getViewVersion();

        // Equal view versions fire nothing at all.
        if (nNewViewVersion != nOldViewVersion)
        {
            // If the new view version is more than a single increment,
            // then we need to handle the refresh history.
            if (nNewViewVersion > nOldViewVersion + 1) {
                // A gap of more than one view version is replaced by one change event per
                // intermediate version.
                Item[] history = null;
                try {
                    history = (Item[]) newFolder.getHistory().toArray(new Item[0]);
                }
                catch (ServerException ex) {}
                if (history != null) {
                    int i = history.length - 1;
                    Folder fhOld = (Folder) history[i];
                    // This walks from the last history element toward the first, fires only for
                    // versions above the old one, and stops at the first version that reaches the
                    // new one. For example, old 2, new 5 and history [v5..v1] fire v2→v3, v3→v4
                    // and v4→v5.
                    for (int j = i; j >= 0; j--) {
                        Folder fhNew = (Folder) history[j];
                        int nViewVersion = fhNew.getViewVersion();
                        if (nViewVersion > nOldViewVersion) {
                            fireFolderChanged(new FolderUpdateEvent(fhOld, fhNew));
                        }
                        if (nViewVersion >= nNewViewVersion) {
                            break;
                        }
                        fhOld = fhNew;
                    }

                    // We are done
                    return;
                }
            }

            // By default, just fire the generic event.
            fireFolderChanged(new FolderUpdateEvent(oldFolder, newFolder));
        }
    }

    /**
     * We are also an update listener - this one enables us to retranslate
     * updates from the internal notifier to our own set of listeners.
     */
    public void folderChanged(FolderUpdateEvent evt)
    {
        // This relays a change event unchanged, with no history expansion.
        fireFolderChanged(evt);
    }

    /**
     * FolderEventHelper.fireFolderChanged
     *
     * @param evt The event to fire.
     */
    private void fireFolderChanged(FolderUpdateEvent evt)
    {
        Object[] arr = m_listeners.toArray();
        for (int i = 0; i < arr.length; i++) {
            MyListener l = (MyListener) arr[i];
            if (l.isListener(evt)) {
                l.m_listener.folderChanged(evt);
            }
        }
    }

    /**
     * Dispatches a folder move: change events first, then the move event.
     */
    public void onFolderMoved(Folder oldFolder, Folder newFolder)
    {
        // Change events come before the move event. When the view versions are equal, only the
        // move is fired.
        onFolderChanged(oldFolder, newFolder);
        // Fire the move event.
        fireFolderMoved(new FolderUpdateEvent(oldFolder, newFolder));
    }

    /**
     * We are also an update listener - this one enables us to retranslate
     * updates from the internal notifier to our own set of listeners.
     */
    public void folderMoved(FolderUpdateEvent evt)
    {
        // This relays a move event unchanged. Unlike onFolderMoved(), no change events come first.
        fireFolderMoved(evt);
    }
    /**
     * FolderEventHelper.fireFolderMoved
     *
     * @param evt The event to fire.
     */
    private void fireFolderMoved(FolderUpdateEvent evt)
    {
        Object[] arr = m_listeners.toArray();
        for (int i = 0; i < arr.length; i++) {
            MyListener l = (MyListener) arr[i];
            if (l.isListener(evt)) {
                l.m_listener.folderMoved(evt);
            }
        }
    }

    /**
     * Dispatches a folder removal, for all sub-folders first and then the folder.
     */
    public void onFolderRemoved(Folder oldFolder)
    {
        // Fire remove for all sub-folders
        Folder[] arrSubFolders = oldFolder.getSubFolders();
        // Depth-first removal means the deepest sub-folders are reported first and the given
        // folder last.
        for (int i = 0; i < arrSubFolders.length; i++) {
            onFolderRemoved(arrSubFolders[i]);
        }

        // Fire remove for the given folder
        FolderUpdateEvent evt = new FolderUpdateEvent(oldFolder, null);
        fireFolderRemoved(evt);
    }

    /**
     * We are also an update listener - this one enables us to retranslate
     * updates from the internal notifier to our own set of listeners.
     */
    public void folderRemoved(FolderUpdateEvent evt)
    {
        // This relays a single removal. Sub-folders are not walked here, unlike onFolderRemoved().
        fireFolderRemoved(evt);
    }

    /**
     * FolderEventHelper.fireFolderRemoved
     *
     * @param evt The event to fire.
     */
    private void fireFolderRemoved(FolderUpdateEvent evt)
    {
        Object[] arr = m_listeners.toArray();
        for (int i = 0; i < arr.length; i++) {
            MyListener l = (MyListener) arr[i];
            if (l.isListener(evt)) {
                l.m_listener.folderRemoved(evt);
            }
        }
    }
}

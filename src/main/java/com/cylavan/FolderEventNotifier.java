package com.cylavan;

import com.cylavan.events.FolderUpdateEvent;
import com.cylavan.events.FolderUpdateListener;
import com.cylavan.exceptions.ServerException;
import com.cylavan.util.Assert;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The folder event notifier is a helper object that transmits notification of
 * folder changes to all registered folder update listeners that register on
 * the respective folder.
 */
final class FolderEventNotifier extends FolderEventHelper
{
    /**
     * FolderTreeDiffer, provides a mechanism for detecting add/update/remove/move
     * differences among two trees of folders, and fires events for each difference
     * found.
     */
    private static final class FolderTreeDiffer
    {
        /**
         * The list of external listeners that will be notified for any diff'ed change.
         */
        private Vector m_listeners = new Vector();

        /**
         * If this flag is true, change events are not fired by the folder differ.
         * This is useful when the caller is interested in add/move/remove
         * only.
         */
        private boolean m_bIgnoreChangeEvents = false;

        /**
         * If this flag is set, then as folders are discovered that have a
         * view-version that is more than 1, their history is processed and
         * events are generated over the entire history.
         */
        private boolean m_bSearchHistory = true;

        /**
         * A snapshot with no tree. diffFolderTree() treats it as an absent side, so everything on
         * the other side is reported as added or removed.
         */
        private final static class SnapshotEx03 implements Snapshot
        {
            public Folder getRootFolder() {
                return null;
            }
            public Folder findFolder(int nItemID) {
                return null;
            }
        }
        /**
         * Backed by the live view. findFolder() answers from the view's current state, not from
         * any earlier copy.
         */
        private final static class SbapshotEx02 implements Snapshot
        {
            private final View m_view;
            private final Folder m_root;
            private SbapshotEx02(View view, Folder root) {
                m_view = view;
                m_root = root;
            }
            public Folder getRootFolder() {
                return m_root;
            }
            public Folder findFolder(int nItemID) {
                return m_view.findFolder(nItemID);
            }
        }
        /**
         * Backed by a table of a copied tree keyed by item ID. Lookups reflect the tree as it was
         * when the snapshot was taken.
         */
        private final static class SnapshotEx implements Snapshot
        {
            private final Hashtable m_folders;
            private final Folder m_root;
            private SnapshotEx(Hashtable folders, Folder root) {
                m_folders = folders;
                m_root = root;
            }
            public Folder getRootFolder() {
                return m_root;
            }
            public Folder findFolder(int nItemID) {
                return (Folder) m_folders.get(new Integer(nItemID));
            }
        }

        /**
         * FolderTreeDiffer.<init>, initializes this instance.
         */
        public FolderTreeDiffer()
        {
            super();
        }

        /**
         * FolderTreeDiffer.getIgnoreChangeEvents, Returns the flag that indicates
         * whether the diff operation will notify folder changed events or not.
         */
        public boolean getIgnoreChangeEvents()
        {
            return m_bIgnoreChangeEvents;
        }

        /**
         * FolderTreeDiffer.getSearchHistory, Returns whether history is
         * searched for additional update events.
         */
        public boolean getSearchHistory()
        {
            return m_bSearchHistory;
        }

        /**
         * FolderTreeDiffer.addListener
         *
         * @param l
         */
        public synchronized boolean addListener(FolderUpdateListener l)
        {
            // There is no duplicate check, so adding the same listener twice makes it receive each
            // event twice.
            m_listeners.addElement(l);
            return (m_listeners.size() == 1);
        }

        /**
         * FolderTreeDiffer.populate, Populates the given folder recursively, with
         * the properties that are interesting for this differ.  The given root
         * is an existing layout and when this method is complete, all folders in
         * it will have at least all the interesting folders populated.  The
         * interesting folders are found by examining the result from
         * getRequiredProperties().
         *
         * @param rootFolder
         */
        protected void populate(Folder rootFolder)
        {
            Vector arrProperties = getRequiredProperties(rootFolder.getProject().getServer());
            if (arrProperties != null) {

                // Now get all folders and populate them with the required properties
                String[] names = (String[]) arrProperties.toArray(new String[arrProperties.size()]);
                try {
                    // Step 1: Populate all members
                    View v = rootFolder.getView();
                    // The view must be filled before flattening, because flattening below walks
                    // whatever sub-folders are already loaded.
                    v.findFolder(-1);

                    Vector allFolders = new Vector();
                    Folder.FolderTreeEvent_Marshaler.flattenFolderTree(rootFolder, allFolders, -1);

                    // Step 2: Now populate values, if there is anything to populate
                    new PopulateViewMembers(rootFolder.getProject().getServer()).populateValues(allFolders, names, false);
                }
                catch (ServerException ex) {}
            }
        }

        /**
         * FolderTreeDiffer.populate
         */
        protected void populate(Object[] arr)
        {
            // An empty array does nothing. The server and type come from the first element, so all
            // elements are taken to share that type.
            if (arr.length > 0) {
                // Now get all folders and populate them with the required properties
                Vector arrProperties = getRequiredProperties(((Item) arr[0]).getServer());
                if (arrProperties != null) {
                    String[] names = (String[]) arrProperties.toArray(new String[arrProperties.size()]);
                    ViewMemberCollection coll = new ViewMemberCollection();
                    coll.addAll(arr, false);

                    // Get the type, so we can ask our own properties
                    Type theType = ((Item) arr[0]).getType();
                    // The type's own property objects are used for the names, so each name in the
                    // list must exist on that type.
                    coll.getCache().populate(new PropertyCollection(theType.propertiesForNames(names)));
                }
            }
        }

        /**
         * FolderTreeDiffer.getRequiredProperties, Returns all views properties
         * that populate() requires should be populated on folders, for this differ
         * to work accurately.
         */
        protected Vector getRequiredProperties(Server server)
        {
            // Prepare the properties we need to read.  In case we
            // ignore change events and do not search history, then
            // we read only the name.
            Vector arrProperties = new Vector();
            arrProperties.addElement("Name");
            // Name is always read. The other properties are read when change events are on or
            // history search is on. With the defaults (false, true), the full list is read.
            if (!getIgnoreChangeEvents() || getSearchHistory()) {
                arrProperties.addElement("PathRevision");
                arrProperties.addElement("RevisionNumber");
                arrProperties.addElement("CreatedTime");
                arrProperties.addElement("ModifiedTime");
                arrProperties.addElement("ExcludeFlags");
                arrProperties.addElement("ExcludeSpec");
                arrProperties.addElement("WorkingFolder");
            }
            return arrProperties;
        }

        /**
         * FolderTreeDiffer.onBeginDiff, called at the beginning of a diff operation.
         */
        protected void onBeginDiff(Snapshot before, Snapshot after)
        {
        }

        /**
         * FolderTreeDiffer.onEndDiff, called at the end of a diff operation.
         */
        protected void onEndDiff(Snapshot before, Snapshot after)
        {
        }

        /**
         * FolderTreeDiffer.getSnapshot, returns an internal state snapshot
         * of the tree, that can be subsequently passed to diffFolderTree to
         * detect differences between some point in time tree and a later on.
         */
        public Snapshot getSnapshot(Folder rootFolder)
        {
            if (rootFolder == null) {
                return getEmptySnapshot();
            }
            else {
                // Step 1: Make a copy of the given folder tree, and populate
                //         it with the properties that are interesting to us too.
                Folder copy = rootFolder.copyFolderTree();
                populate(copy);

                // Step 2: Now store the copy in the "Before" state.
                Hashtable folders = new Hashtable();
                saveFolders(copy, folders);

                // The before state is ready
                return new SnapshotEx(folders, copy);
            }
        }

        /**
         * FolderTreeDiffer.saveFolders, stores all folders in the given folder's
         * subtree to the given table, keyed by item ID.
         *
         * @param folder The folder whose subtree, including itself, need to be
         *               stored in the given table.
         * @param sink The repository for all discovered child folders +the given
         *             folder.
         */
        private static void saveFolders(Folder folder, Hashtable sink)
        {
            // The key must be an Integer to match findFolder()'s lookup. A repeated item ID keeps
            // only the folder stored last.
            sink.put(new Integer(folder.getItemID()), folder);
            Folder[] arr = folder.getSubFolders();
            for (int i = 0; i < arr.length; i++) {
                saveFolders(arr[i], sink);
            }
        }

        /**
         * FolderTreeDiffer.getTipSnapshot, returns a snapshot of the current
         * state, that is used for finding the current tip folder for an
         * arbitrary folder that is part of the pre-snapshotted tree.
         *
         * @param rootFolder
         */
        public Snapshot getTipSnapshot(Folder rootFolder)
        {
            if (rootFolder == null) {
                return getEmptySnapshot();
            }
            else {
                View view = rootFolder.getView();
                // No copy is made here. This snapshot reads the live tree and view, so it must be
                // taken after the refresh has finished.
                Folder tip = rootFolder;
                populate(tip);
                return new SbapshotEx02(view, tip);
            }
        }

        /**
         * FolderTreeDiffer.getEmptySnapshot
         */
        public static Snapshot getEmptySnapshot()
        {
            return new SnapshotEx03();
        }

        /**
         * FolderTreeDiffer.diffFolderTree, searches for differences between
         * all the folders in the given before and after states.  This
         * call may take some time to complete, as it involves a whole tree
         * scanning both the previously saved state and the
         * current one.  Internally, the calls findRemovedFolders and
         * findAddedFolders recursively scan for
         * removed/added folders.
         *
         * @param s1 The state before the reorganizations.
         * @param s2 The state after the reorganizations.
         */
        public void diffFolderTree(Snapshot s1, Snapshot s2)
        {
            // Null snapshots are rejected, but snapshots with a null root are accepted and handled
            // below.
            if (s1 == null) Assert.nullArgument("Snapshot", "before");
            if (s2 == null) Assert.nullArgument("Snapshot", "after");
            Folder before = s1.getRootFolder();
            Folder after = s2.getRootFolder();

            onBeginDiff(s1, s2);
            // With both roots null, nothing is fired between onBeginDiff() and onEndDiff().
            if (before == null || after == null) {
                if (before == null && after != null) {
                    // A new root is reported before its subtree. A removed root is reported after
                    // its whole subtree.
                    onFolderAdded(after);
                    findAddedFolders(after, s1, s2);
                }
                else if (after == null && before != null) {
                    // The removed root is looked up by ID in the before snapshot, so its children
                    // come from the copied tree.
                    findRemovedFolders(before.getItemID(), s1, s2);
                    onFolderRemoved(before);
                }
            }
            else {
                // When both roots exist, the root itself is only checked for changes. It is never
                // reported as added, removed or moved.
                compareFolderVersions(before, after);
                diffFolderTreeImpl(after, s1, s2);
            }
            onEndDiff(s1, s2);
        }

        /**
         * FolderTreeDiffer.diffFolderTreeImpl, scans the given folder's children
         * to detect differences between the given internal state and the current one.
         *
         * @param folder The folder whose children will be scanned.
         */
        private void diffFolderTreeImpl(Folder folder, Snapshot s1, Snapshot s2)
        {
            int nOldFolderID = folder.getItemID();

            // Within one diff, removals are reported before additions, moves and changes below the
            // root.
            findRemovedFolders(nOldFolderID, s1, s2);
            findAddedFolders(folder, s1, s2);
        }

        /**
         * FolderTreeDiffer.findRemovedFolders, scans the children of the given
         * folder in the earlier state and looks each one up in the later state.
         * If it is not found, then the folder is reported as removed.
         *
         * @param nItemID The ID of the parent folder, as it was determined from the
         *                earlier state.
         */
        private void findRemovedFolders(int nItemID, Snapshot s1, Snapshot s2)
        {
            // If this folder is removed too, we will not find it in the tree,
            // so in that case just abort.
            Folder folder = s1.findFolder(nItemID);
            // An ID missing from the before state reports nothing. Children are handled after
            // their own subtrees, so deeper removed folders are reported before their parents.
            if (folder != null) {
                // Search all children of the folder and look each one up in the
                // current tree.  If not found, then the folder has been removed.
                Folder[] arr = folder.getSubFolders();
                for (int i = 0, n = arr.length; i < n; i++) {
                    Folder child = arr[i];

                    // Step 1: Get the ID that will be used for search.
                    int nChildID = child.getItemID();

                    // Step 2: Recursively find removed folders in every child, if any.
                    findRemovedFolders(nChildID, s1, s2);

                    // Step 3: Search the current tree for the same child folder.  If
                    //         not found then this is a hard-removed folder, for
                    //         which we fire an event.
                    Folder c2 = s2.findFolder(nChildID);
                    if (c2 == null) {
                        // Presence is judged by item ID anywhere in the after state. A folder
                        // moved elsewhere is therefore not reported as removed here, but as moved
                        // by findAddedFolders().
                        onFolderRemoved(child);
                    }
                }
            }
        }

        /**
         * FolderTreeDiffer.findAddedFolders
         *
         * @param folder
         * @param s1, the earlier set of folders
         * @param s2, the newest set of folders
         */
        private void findAddedFolders(Folder folder, Snapshot s1, Snapshot s2)
        {
            int nParentID = folder.getItemID();

            Folder[] childFolders = folder.getSubFolders();
            for (int i = 0, n = childFolders.length; i < n; i++)
            {
                Folder child = childFolders[i];

                // Step 1: Find the child in the earlier tree.  If we find it,
                //         then check it for moves and changes.
                //         If we do not find it, then we have a new folder,
                //         for which we fire an event.
                Folder s1child = s1.findFolder(child.getItemID());
                // Matching is by item ID, so a renamed folder is not reported as added.
                if (s1child != null) {
                    // If the parent is not the same, then we consider
                    // this a moved folder.
                    Folder s1parent = s1child.getParentFolder();
                    // Only a different parent ID counts as a move. A folder that had no parent in
                    // the before state is also treated as moved.
                    boolean bMoved = (s1parent == null || s1parent.getItemID() != nParentID);
                    if (bMoved) {
                        onFolderMoved(s1child, child);
                    }

                    // Compare versions to detect changes, unless the move already reported a rising version.
                    if (!bMoved || child.getViewVersion() <= s1child.getViewVersion()) {
                        compareFolderVersions(s1child, child);
                    }
                }
                else {
                    // Every descendant of a new folder is also reported as added by the recursion
                    // below, unless it existed before and moved in.
                    onFolderAdded(child);
                }

                // After firing any events for the new folder, go ahead
                // and do the same recursively.  The folders added to the
                // folder are processed after generating the parent folder
                // events
                findAddedFolders(child, s1, s2);
            }
        }

        /**
         * FolderTreeDiffer.compareFolderVersions
         *
         * @param child1
         * @param child2
         */
        private void compareFolderVersions(Folder child1, Folder child2)
        {
            // If change events are not ignored, compare folder view versions to
            // detect folder changes.
            if (!getIgnoreChangeEvents() && child1.getItemID() == child2.getItemID() && child1.getViewVersion() != child2.getViewVersion()) {
                // Only the same ID with a different view version counts. A lower version is
                // reported as a change too.
                onFolderChanged(child1, child2);
            }
        }

        /**
         * FolderTreeDiffer.onFolderAdded, dispatch the detection of a new folder
         * to the listeners.
         *
         * @param folder The folder that is recognized to be new.
         */
        private void onFolderAdded(Folder folder)
        {
            // The folder is a new folder.  Check if it has any history.  If so,
            // turn all these into add/change events, so we can track the
            // history incrementally.
            if (getSearchHistory() && folder.getViewVersion() > 1)
            {
                // A server failure leaves history null and falls back to a single added event.
                Object[] history = null;
                try {
                    history = folder.getHistory().toArray();
                }
                catch (ServerException ex) {}
                if (history != null) {
                    // History entries are populated with the same properties as the tree, so
                    // listeners see comparable folders.
                    populate(history);
                    int i = history.length - 1;

                    //
                    // Fire a folderAdded() event for the first in the history.
                    // This version of the folder will be accessible via the
                    // getNewFolder() method of the update event.
                    //

                    Folder fhCur = (Folder) history[i];
                    // The last history element is the earliest version, and it is reported as the
                    // add.
                    fireFolderAdded(fhCur);

                    //
                    // Then fire a folderChanged() event for each folder in the
                    // history, "incrementally" changed.
                    //

                    for (--i; i >= 0; i--) {
                        Folder fhNew = (Folder) history[i];
                        fireFolderChanged(fhCur, fhNew);
                        fhCur = fhNew;
                    }

                    // We are done
                    return;
                }
            }

            // By default, just fire an add event.
            fireFolderAdded(folder);
        }

        /**
         * FolderTreeDiffer.fireFolderAdded
         *
         * @param folder The folder that was added.
         */
        private void fireFolderAdded(Folder folder)
        {
            // One event object is shared by every listener of this dispatch.
            FolderUpdateEvent evt = new FolderUpdateEvent(null, folder);
            // The notifier registers itself as the only listener, so these events reach
            // FolderEventHelper's relays and then its registered listeners.
            Object[] arr = m_listeners.toArray();
            for (int i = 0; i < arr.length; i++) {
                FolderUpdateListener l = (FolderUpdateListener) arr[i];
                l.folderAdded(evt);
            }
        }

        /**
         * FolderTreeDiffer.onFolderMoved, dispatch the detection of a moved-folder
         * to event listeners.
         *
         * @param oldFolder
         * @param newFolder
         */
        private void onFolderMoved(Folder oldFolder, Folder newFolder)
        {
            // If change events are not ignored and the folder has moved to a new view version,
            // then we consider this a change and notify the client.
            if (!getIgnoreChangeEvents() && newFolder.getViewVersion() > oldFolder.getViewVersion()) {
                // Only a rising view version counts as a change for a moved folder.
                onFolderChanged(oldFolder, newFolder);
            }

            // Fire the move event.
            fireFolderMoved(oldFolder, newFolder);
        }

        /**
         * FolderTreeDiffer.fireFolderMoved, fires move-folder events.
         *
         * @param oldFolder The folder as it was in the old state.
         * @param newFolder The new folder that was moved from its original position.
         */
        private void fireFolderMoved(Folder oldFolder, Folder newFolder)
        {
            FolderUpdateEvent evt = new FolderUpdateEvent(oldFolder, newFolder);
            Object[] arr = m_listeners.toArray();
            for (int i = 0; i < arr.length; i++) {
                FolderUpdateListener l = (FolderUpdateListener) arr[i];
                l.folderMoved(evt);
            }
        }

        /**
         * FolderTreeDiffer.onFolderChanged, dispatch the detection of a changed-folder
         * to event listeners.
         *
         * @param oldFolder
         * @param newFolder
         */
        private void onFolderChanged(Folder oldFolder, Folder newFolder)
        {
            // If the new view version is more than a single increment,
            // then we need to handle the refresh history.
            if (getSearchHistory()) {
                int nOldViewVersion = oldFolder.getViewVersion();
                int nNewViewVersion = newFolder.getViewVersion();
                // With history search off, or a gap of one version, a single change event is
                // fired.
                if (nNewViewVersion > nOldViewVersion + 1) {
                    Item[] history = null;
                    try {
                        history = (Item[]) newFolder.getHistory().toArray(new Item[0]);
                    }
                    catch (ServerException ex) {}
                    if (history != null) {
                        populate(history);
                        int i = history.length - 1;
                        // Same walk as in FolderEventHelper. For example, old 2, new 5 and history
                        // [v5..v1] fire v2→v3, v3→v4 and v4→v5.
                        Folder fhOld = (Folder) history[i];
                        for (int j = i; j >= 0; j--) {
                            Folder fhNew = (Folder) history[j];
                            int nViewVersion = fhNew.getViewVersion();
                            if (nViewVersion > nOldViewVersion) {
                                fireFolderChanged(fhOld, fhNew);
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
            }

            // By default, just fire the generic event.
            fireFolderChanged(oldFolder, newFolder);
        }

        /**
         * FolderTreeDiffer.fireFolderChanged, dispatch the detection of a changed-folder
         * to event listeners.
         *
         * @param oldFolder
         * @param newFolder
         */
        private void fireFolderChanged(Folder oldFolder, Folder newFolder)
        {
            FolderUpdateEvent evt = new FolderUpdateEvent(oldFolder, newFolder);
            Object[] arr = m_listeners.toArray();
            for (int i = 0; i < arr.length; i++) {
                FolderUpdateListener l = (FolderUpdateListener) arr[i];
                l.folderChanged(evt);
            }
        }

        /**
         * FolderTreeDiffer.onFolderRemoved, dispatches the detection of a removed
         * folder to the listeners.
         *
         * @param folder
         */
        private void onFolderRemoved(Folder folder)
        {
            if (getSearchHistory()) {
            }

            fireFolderRemoved(folder);
        }

        /**
         * FolderTreeDiffer.fireFolderRemoved, dispatches a folder removed event.
         *
         * @param folder The folder that was removed.
         */
        private void fireFolderRemoved(Folder folder)
        {
            // A removal event has a null new folder, which scope checks rely on.
            FolderUpdateEvent evt = new FolderUpdateEvent(folder, null);
            Object[] arr = m_listeners.toArray();
            for (int i = 0; i < arr.length; i++) {
                FolderUpdateListener l = (FolderUpdateListener) arr[i];
                l.folderRemoved(evt);
            }
        }
    }

    /**
     * The state of the folder tree at the time of differencing.  This object
     * can be used by diffFolderTree() to find the events and fire notifications.
     */
    interface Snapshot
    {
        /**
         * Snapshot.getRootFolder
         */
        public Folder getRootFolder();

        /**
         * Snapshot.findFolder
         *
         * @param nItemID
         */
        public Folder findFolder(int nItemID);
    }

    /**
     * The tree differ object.
     */
    private final FolderTreeDiffer m_differ = new FolderTreeDiffer();

    /**
     * FolderEventNotifier.<init>, initializes this instance.
     *
     * @param root The tree to which this folder event notifier is attached.
     */
    FolderEventNotifier(Folder root)
    {
        // First populate the root folder so that the differ can work on it
        if (root != null) {
            // The root is populated once here so that the first diff compares folders carrying the
            // required properties. A null root skips this.
            m_differ.populate(root);
        }

        // Then register a listener that this class handles.
        m_differ.addListener(this);
    }

    /**
     * FolderEventNotifier.onBeginRefreshFolders
     *
     * @param root
     */
    Snapshot onBeginRefreshFolders(Folder root)
    {
        // Retrieve a snapshot of the given folder tree, to be compared
        // with the tip state later on.
        return m_differ.getSnapshot(root);
    }

    /**
     * FolderEventNotifier.onEndRefreshFolders
     *
     * @param root
     * @param before
     */
    void onEndRefreshFolders(Folder root, Snapshot before)
    {
        // Paranoid
        if (root == null) Assert.internalError("FolderEventNotifier.onEndRefreshFolders(), root=null");
        // Both arguments are required. The root is the live tree, read again after the refresh,
        // while before holds the copy taken at the start.
        if (before == null) Assert.internalError("FolderEventNotifier.onEndRefreshFolders(), before=null");

        // Now get a snapshot of the current state
        Snapshot after = m_differ.getTipSnapshot(root);

        // And now compute differences and send notifications
        m_differ.diffFolderTree(before, after);
    }
}

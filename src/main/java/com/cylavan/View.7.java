package com.cylavan;

import com.cylavan.events.FolderEvent;
import com.cylavan.events.FolderListener;
import com.cylavan.events.FolderTreeEvent;
import com.cylavan.events.FolderTreeListener;
import com.cylavan.events.ViewEvent;
import com.cylavan.events.ViewListener;
import com.cylavan.exceptions.ServerException;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.MD5;
import java.io.IOException;
import java.util.BitSet;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a view.
 */
public class View extends LiveObject implements ISecurable, ISecurableContainer
{
    private boolean             m_isDeleted;
    protected int                 m_nViewID;

    private Vector              m_derivedViews;
    private String              m_fullName;
    private String              m_sRootDir;
    private boolean             m_bPopulated;
    private boolean             m_bDiscarded;
    private boolean             m_bRootNeedsRefresh;
    private Variant.TSHashMap   m_ItemIDsByType;
    private Hashtable           m_viewMemberNotifiers;
    private Hashtable           m_itemListEventMarshalers;
    private Hashtable           m_notificationEventMarshalers;

    protected Hashtable          m_vmCollections;

    private Hashtable           m_viewMemberEventMarshalers;

    private Hashtable           m_itemNotifiers;

    private Hashtable           m_itemIDEventMarshalers;
    private Hashtable           m_itemEventMarshalers;

    private boolean             m_bIsVariantView;
    private boolean             m_bIsROView;

    private String              m_defaultWorkingFolder;

    private StatusMethod        m_viewStatusMethod;

    int[]                       m_typesSharedOnCreate;

    private Hashtable           m_unsavedNewProperties;

    private boolean             m_bRetrievingProperties;

    /**
     * The protected methods below each forward to the item's own "My" method, so a subclass can
     * change how a view serves item data by overriding them.
     */
    protected ViewMemberCollection getHistory(ViewMember itemData)
    {
        return itemData.getMyViewMemberHistory();
    }

    protected Label[] getLabels(ViewMember itemData, boolean bForceRefresh)
    {
        return itemData.getMyLabels(bForceRefresh);
    }

    protected Object getValue(ViewMember itemData, Property prop)
    {
        return itemData.getMyValue(prop);
    }

    protected Object getCachedValue(ViewMember itemData, Property prop)
    {
        return itemData.getMyCachedValue(prop);
    }

    protected Object setCachedValue(ViewMember itemData, Property prop, Object value)
    {
        return itemData.setMyCachedValue(prop, value);
    }

    protected boolean isRefreshPropertiesRequired(ViewMember itemData, Property[] props)
    {
        return itemData.isRefreshMyPropertiesRequired(props);
    }

    protected void refresh(ViewMember itemData, Property[] props)
    {
        itemData.refreshMyself(props);
    }

    protected void populate(ViewMember itemData, Property[] props)
    {
        itemData.populateMyself(props);
    }

    protected String getViewKey()
    {
        // The key is the view ID in decimal, for example ID 42 gives "42".
        return Integer.toString(getID());
    }

    protected int getStatus(File itemData, String sLocalPath) throws IOException
    {
        return itemData.getMyStatus(new FileWrapper(sLocalPath));
    }

    protected int getSyncViewVersion(File itemData)
    {
        return itemData.getMySyncViewVersion();
    }

    protected int getStatus(File itemData, MD5 md5)
    {
        return itemData.getMyStatus(md5);
    }

    protected int getStatus(File itemData, long nLastModifiedTime, DateTime lastModifiedDateTime)
    {
        return itemData.getMyStatus(nLastModifiedTime, lastModifiedDateTime);
    }

    protected File.Status updateStatus(File itemData) throws IOException
    {
        return itemData.updateMyStatus();
    }

    protected void updateStatus(File itemData, long nLocalFileSize, DateTime lastModifiedDateTime, MD5 md5)
    {
        itemData.updateMyStatus(nLocalFileSize, lastModifiedDateTime, md5);
    }

    protected void discard(ViewMember itemData)
    {
        itemData.discardMyself();
    }

    /**
     * Here the server view's peer is the item itself.
     */
    protected ViewMember getPeerViewMemberForServerView(ViewMember itemData)
    {
        return itemData;
    }

    protected void resyncStatus(File itemData, MD5 newServerArchiveMD5, long newServerArchiveFileSize, MD5 newFileMD5, long newFileSize, DateTime newFileTime)
    {
        itemData.resyncMyStatus(newServerArchiveMD5, newServerArchiveFileSize, newFileMD5, newFileSize, newFileTime);
    }

    protected boolean isReadOnly(ViewMember itemData)
    {
        return itemData.amIReadOnly();
    }

    protected void refreshCache(Object configInfo, Vector itemRecords, String[] propNames, EventListener listener)
    {
        ((ViewMember.ViewMember_Cache)configInfo).refresh(this, itemRecords, propNames, listener);
    }

    protected void modifyReadStatusForUser(ViewMember itemData, boolean newStatus)
    {
        itemData.modifyMyReadStatusForUser(newStatus);
    }

    protected void modifyFlagForUser(ViewMember itemData, boolean newStatus)
    {
        itemData.modifyMyFlagForUser(newStatus);
    }

    protected void updateRevisionComment(ViewMember itemData, String str)
    {
        itemData.updateMyRevisionComment(str);
    }

    /** Refreshes the work records of the given tasks. **/
    void populateWorkRecords(Task[] tasks)
    {
        // An empty array, or no cache manager for the task type, returns before any task is
        // touched or marked dirty.
        if (tasks.length == 0)
            return;

        ViewConfiguration_CacheManager viewConfigCacheMgr = this.getViewConfigCacheManager();
        ViewMember_CacheManager viewMemberCacheMgr = viewConfigCacheMgr.getViewMemberCacheManager(getProject().getServer().getTypes().TASK.getTypeID());
        if (viewMemberCacheMgr == null)
            return;

        for (int i = 0; i < tasks.length; i++)
        {
            Task task = tasks[i];
            // New tasks are skipped here but are still passed to the refresh below.
            if (!task.isNew())
            {
                // Load the task's key property values before the refresh
                task.getDefaultValue(task.getProperties().ID);
                task.getDefaultValue(task.getProperties().MODIFIED_TIME);
                task.getDefaultValue(task.getProperties().WORK_RECORD_COUNT);

                // set work records as dirty, causing them to always be reloaded
                task.setWorkRecordsDirty();
            }
        }

        // Marking happens before this refresh, so every existing task reaches it with its work
        // records dirty.
        Item.Task_Cache task_Cache = (Item.Task_Cache)viewMemberCacheMgr.getCache();
        task_Cache.getWorkRecCacheRefCollection(tasks).refresh(tasks);
    }

    /** Refreshes the dependencies of the given tasks. **/
    void populateTaskDependencies(Task[] tasks)
    {
        if (tasks.length == 0)
            return;

        Server server = getProject().getServer();

        ViewConfiguration_CacheManager viewConfigCacheMgr = this.getViewConfigCacheManager();
        ViewMember_CacheManager viewMemberCacheMgr = viewConfigCacheMgr.getViewMemberCacheManager(server.getTypes().TASK.getTypeID());
        if (viewMemberCacheMgr == null)
            return;

        Item.Task_Cache task_Cache = (Item.Task_Cache)viewMemberCacheMgr.getCache();

        for (int i = 0; i < tasks.length; i++)
        {
            Task task = tasks[i];
            if (!task.isNew())
            {
                // Load the task's key property values before the refresh
                task.getDefaultValue(task.getProperties().ID);
                task.getDefaultValue(task.getProperties().MODIFIED_TIME);

                // Unlike the work records path, WORK_RECORD_COUNT is not loaded here.
                task.setTaskDependenciesDirty();
            }
        }

        task_Cache.getTaskDepCacheRefCollection(tasks).refresh(tasks);
    }

    abstract static class TaskAttributes_Cache extends SimpleSecureResourceCache
    {
        protected Server        m_server;
        protected ViewMember_CacheManager m_mgr;

        public TaskAttributes_Cache(ViewMember_CacheManager mgr, int typeID)
        {
            super(mgr.getServerCacheManager(), typeID);
            m_mgr = mgr;
            m_server = getParent().getServer();
        }

        public abstract Cacheable[] fetchAll(Object context);

        public int[] fetchAllIDs(Object context)
        {
            // Fetching IDs is not supported for these caches: it reports an internal error and
            // returns an empty array.
            Assert.internalError("ViewMember_Cache.fetchAllIDs()");
            return new int[0];
        }

        /** Creates a new reference object for the given data. **/
        public abstract CacheRef newCacheRef(Object context, Cacheable data);

        /** return true if entire cache requires refresh. **/
        public synchronized boolean isRefreshAllRequired(java.util.Vector references, long lRefreshTimeNanoSec)
        {
            // A nonpositive time means the cache was never filled, so a full refresh is needed.
            // Without MPX a full refresh is always required.
            if( lRefreshTimeNanoSec <= 0)
                // Was not populated yet
                return true;

            if( !isMPXAvailable())
                return true;

            // Refresh everything if any one of the references is not marked dirty
            for(int i=0; i<references.size(); i++)
            {
                if (references.get(i) instanceof WorkRecord)
                {
                    WorkRecord wi = (WorkRecord)references.get(i);
                    if (!wi.isDirty())
                        return true;
                }
                else if (references.get(i) instanceof TaskDependency)
                {
                    TaskDependency wi = (TaskDependency)references.get(i);
                    if (!wi.isDirty())
                        return true;
                }
            }
            return false;
        }

        public Server_CacheManager getServerCacheManager() { return m_mgr.getServerCacheManager(); }
        public ViewConfiguration_CacheManager getViewConfigCacheManager() { return m_mgr.getViewConfigCacheManager(); }
    }

    static class WorkRecord_Cache extends TaskAttributes_Cache
    {
        public WorkRecord_Cache(ViewMember_CacheManager mgr, int typeID)
        {
            super(mgr, typeID);
        }

        /** Fetch all work records of the given tasks. **/
        public synchronized Cacheable[] fetchAll(Object context)
        {
            Task[] tasks = (Task[])context;
            Cacheable[] items = ((Item.Task_Cache)m_mgr.getCache()).getWorkRecords(tasks);
            return items;
        }

        /** Creates a new work record for the given data. **/
        public CacheRef newCacheRef(Object context, Cacheable data)
        {
            TypedResource.TypedResource_Data typedData = (TypedResource.TypedResource_Data)data;
            Task[] tasks = (Task[])context;
            java.lang.Integer nTaskID = (Integer)typedData.getByName("StWorkTaskID");
            Task task = null;
            // Find task for workrecord
            for (int i = 0; i < tasks.length; i++)
            {
                if (tasks[i].getObjectID() == nTaskID.intValue())
                {
                    task = tasks[i];
                }
            }
            return new WorkRecord(task, (TypedResource.TypedResource_Data)data);
        }
    }

    static class TaskDependency_Cache extends TaskAttributes_Cache
    {
        TaskDependency_Cache(ViewMember_CacheManager mgr, int typeID)
        {
            super(mgr, typeID);
        }

        /** Fetch all task dependencies of all given tasks. **/
        public synchronized Cacheable[] fetchAll(Object context)
        {
            Task[] tasks = (Task[])context;
            Cacheable[] items = ((Item.Task_Cache)m_mgr.getCache()).getTaskDependencies(tasks);
            return items;
        }

        /** Creates a new task dependency for the given data. **/
        public CacheRef newCacheRef(Object context, Cacheable data)
        {
            TypedResource.TypedResource_Data typedData = (TypedResource.TypedResource_Data)data;
            // Dependencies are built from the data alone. The task array in context is not used
            // here.
            return new TaskDependency(typedData, getServerCacheManager().getServer().getTypes().TASK_DEPENDENCY);
        }
    }

    /**
     * Get the work records of the given task.
     */
    protected WorkRecord[] getWorkRecords(Task task)
    {
        return task.getMyWorkRecords();
    }

    protected void fetchTaskDependencies(Task task)
    {
        task.fetchMyDependencies();
    }

    protected ViewMemberBehavior getBehavior(ViewMember itemData)
    {
        return itemData.getMyViewMemberBehavior();
    }

    protected void setBehavior(ViewMember itemData, ViewMemberBehavior newBehavior)
    {
        itemData.setMyBehavior(newBehavior);
    }

    protected boolean hasPermission(ViewMember itemData, int nPermissions)
    {
        return itemData.hasMyPermission(nPermissions);
    }

    protected ACE[] getACL(ViewMember itemData)
    {
        return itemData.getMyACL();
    }

    protected void setACL(ViewMember itemData, ACE[] acl)
    {
        itemData.setMyACL(acl);
    }

    protected void convertToNativeIIArchive(File itemData, boolean bVerify)
    {
        itemData.convertMeToNativeIIArchive(bVerify);
    }

    protected void sendMailWithAttachments(View view, User[] newsgroups, User[] users, User[] sysusers, String sSubject, String sBody, Server.EmailAttachment[] attachments)
    {
        getServer().sendMyMailWithAttachments(view, newsgroups, users, sysusers, sSubject, sBody, attachments);
    }

    protected void setPopulated(boolean b)
    {
        m_bPopulated = b;
    }

    protected boolean hasValues(ViewMember itemData, Property[] props)
    {
        return itemData.hasMyValues(props);
    }

    private void intiialize()
    {
        m_isDeleted = false;
        // The view ID starts at -1, and the root starts marked as needing a refresh.
        m_nViewID = -1;

        m_derivedViews = new Vector();
        m_fullName = "";
        m_sRootDir = "";
        m_bPopulated = false;
        m_bDiscarded = false;
        m_bRootNeedsRefresh = true;

        m_ItemIDsByType = new Variant.TSHashMap();
        m_viewMemberNotifiers = new Hashtable();
        m_itemListEventMarshalers = new Hashtable();
        m_notificationEventMarshalers = new Hashtable();
        m_vmCollections = new Hashtable();
        m_viewMemberEventMarshalers = new Hashtable();

        m_itemNotifiers = new Hashtable();
        m_itemIDEventMarshalers = new Hashtable();
        m_itemEventMarshalers = new Hashtable();

        // true if this view is a variant view.
        m_bIsVariantView = false;
        m_bIsROView = false;

        m_defaultWorkingFolder = "";

        m_viewStatusMethod = StatusMethod.DEFAULT;
        // Starts empty, so no types are listed as shared on create.
        m_typesSharedOnCreate = new int[0];
        m_unsavedNewProperties = new Hashtable();
        m_bRetrievingProperties = false;
    }

    /** Event marshaler for folder events. **/
    private static final class FolderEvent_Marshaler extends MPXEventMarshalerImpl
        implements FolderTreeListener, Folder.FolderTreeEvent_Marshaler.FolderTreeListenerEx, MPXViewMemberEvent_Marshaler
    {
        // View that our managed folderCofig belongs to.
        private View                            m_view;

        // Cache used to access current folders
        private Folder.Folder_Cache m_items;
        private BitSet                          m_bits;

        Folder                                  m_root;
        Hashtable                               m_folders;

        public FolderEvent_Marshaler(View view)
        {
            super(view.getServer());

            m_folders = new Hashtable();

            m_view = view;
            ViewConfiguration_CacheManager mgr = m_view.getViewConfigCacheManager();
            m_items = (Folder.Folder_Cache)mgr.getFolderCacheManager().getItemCache();

            Server svr = m_view.getServer();
            String[] propNames = { "ID" };
            Folder.Type folderType = svr.getTypes().FOLDER;
            // The property bits cover only "ID", so refreshProperties loads only that property for
            // saved folders.
            m_bits = m_items.getBitsForPropertyNames(folderType, propNames);

            // Registers for view events so all folder listeners are dropped when the view is
            // deleted.
            m_view.addViewListener(new ViewAdapterEx01(this));
        }

        public synchronized boolean hasListener(EventListener listener)
        {
            // Compares by listener identity only; scope is ignored.
            Object[] keys = m_listeners.keySet().toArray();
            for (int i = 0; i < keys.length; i++)
            {
                MyListener item = (MyListener)keys[i];
                if (item.m_listener == listener)
                    return true;
            }
            return false;
        }

        synchronized void addListener(FolderListener listener, FolderEventHelper.FolderEventScope scope)
        {
            // MyListener has no equals or hashCode of its own, so each add makes a separate entry,
            // even for the same listener and scope. It is then removed once per matching remove
            // call.
            MyListener item = new MyListener(listener, scope);
            m_listeners.put(item, item);

            // Did we just register first listener?
            if (m_listeners.size() == 1)
            {
                if (getServer() != null) // Check if we did not set to NULL meanwhile
                {
                    m_view.getFolderTreeEventMarshaler().addListener(this, null);
                    m_items.addMPXViewMemberEventMarshaler(this);
                    // Get initial list of folders
                    initFolders();
                    getEventQueue().start();
                }
            }
        }

        synchronized void removeListener(FolderListener listener, FolderEventHelper.FolderEventScope scope)
        {
            if (m_listeners.size() == 0)
                return;

            Object[] keys = m_listeners.keySet().toArray();
            for (int i = 0; i < keys.length; i++)
            {
                MyListener item = (MyListener)keys[i];
                // A listener matches by identity, and its scope matches when both scopes are null
                // or isEqualTo agrees. Only the first match is removed.
                if (item.m_listener == listener && (scope == null) == (item.m_scope == null) &&
                    (scope == null || scope.isEqualTo(item.m_scope)))
                {
                    m_listeners.remove(item);
                    break;
                }
            }

            // Did we just deregister last listener?
            if (m_listeners.size() == 0)
            {
                if (getServer() != null) // Check if we did not set to NULL meanwhile
                {
                    // When the last listener goes, the queue is stopped before unhooking from the
                    // folder tree and the cache, which reverses the order used in addListener.
                    getEventQueue().stop();
                    m_view.getFolderTreeEventMarshaler().removeListener(this, null);
                    m_items.removeMPXViewMemberEventMarshaler(this);
                }
            }
        }

        private synchronized void removeAll()
        {
            m_listeners.clear();
            removeListener(null, null);
        }

        public synchronized void rootFolderCreated(FolderTreeEvent event)
        {
            // Clear the saved folder tree
            initFolders(null);
            onFolderAdded(event.getFolder());
            folderTreeChanged(event);
        }

        public synchronized void rootFolderDeleted(FolderTreeEvent event)
        {
            // Works on the saved tree, depth first, so children are reported removed before their
            // parent. The saved tree itself is left in place.
            onRemoveAllFolders(m_root);
        }

        private void onRemoveAllFolders(Folder folder)
        {
            if (null != folder)
            {
                Folder[] folders = folder.getSubFolders();
                for (int i = 0; i < folders.length; i++)
                    onRemoveAllFolders(folders[i]);

                onFolderRemoved(folder);
            }
        }

        public synchronized void folderTreeChanged(FolderTreeEvent event)
        {
            Folder newRoot = event.getFolder();

            // Check if we have new folders or deleted ones based on
            // difference between old and new folder trees.
            diffFolderTree(newRoot);

            // Refresh list of folders
            saveFolderTree(newRoot);
        }

        private void diffFolderTree(Folder sv)
        {
            // Removals are looked for before additions, and both run before saveFolderTree,
            // because both compare against the saved tree that saveFolderTree then updates.
            findRemovedFolders(sv.getItemID());
            findAddedFolders(sv);
        }

        private void findRemovedFolders(int parentID)
        {
            // Walks the saved tree under parentID and checks each saved folder against the folder
            // tree marshaler's current tree. Children are checked before their parent. If parentID
            // is not in the saved tree, no removal is reported.
            Folder fold = findFolder(parentID);
            if (fold != null)
            {
                Folder[] subs = fold.getSubFolders();
                for (int i = 0; i < subs.length; i++)
                {
                    Folder sub = subs[i];
                    int subID = sub.getItemID();

                    findRemovedFolders(subID);

                    Folder updatedSub = m_view.getFolderTreeEventMarshaler().findFolder(subID);
                    if (null == updatedSub)
                        onFolderRemoved(sub);
                }
            }
        }

        private void onFolderRemoved(Folder removedFolder)
        {
            // A removal event carries only the removed folder, with null in the other slot. An
            // added event mirrors this below.
            FolderEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwFldrE(removedFolder, null);
            Object[] keys = m_listeners.keySet().toArray();
            for (int i = 0; i < keys.length; i++)
            {
                MyListener item = (MyListener)keys[i];
                if (item.isListener(event))
                    item.m_listener.folderRemoved(event);
            }
        }

        private void findAddedFolders(Folder newFolder)
        {
            int oldParentID = newFolder.getItemID();
            Folder[] subs2 = newFolder.getSubFolders();
            for (int i = 0; i < subs2.length; i++)
            {
                // subs2 come from the incoming tree and findFolder looks in the saved copy, so
                // oldSub is the incoming folder and newSub the saved one. A folder missing from
                // the saved copy is reported as added; one whose saved parent is absent or has a
                // different ID is reported as moved.
                Folder oldSub = subs2[i];
                int oldSubID = oldSub.getItemID();

                Folder newSub = findFolder(oldSubID);
                if (null == newSub)
                {
                    onFolderAdded(oldSub);
                }
                else if (newSub.getParentFolder() == null ||
                         newSub.getParentFolder().getItemID() != oldParentID)
                {
                    // We have a folder that has relocated in the folder tree
                    onFolderMoved(newSub, oldSub);
                }

                // Recursion continues into every incoming subfolder, whether it was added, moved
                // or unchanged, so an added subtree reports each of its descendants.
                findAddedFolders(oldSub);
            }
        }

        private void onFolderAdded(Folder addedFolder)
        {
            FolderEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwFldrE(null, addedFolder);
            Object[] keys = m_listeners.keySet().toArray();
            for (int i = 0; i < keys.length; i++)
            {
                MyListener item = (MyListener)keys[i];
                if (item.isListener(event))
                    item.m_listener.folderAdded(event);
            }
        }

        /**
         * Called as onFolderMoved(saved folder, incoming folder) from findAddedFolders.
         */
        private void onFolderMoved(Folder oldFolder, Folder newFolder)
        {
            FolderEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwFldrE(oldFolder, newFolder);
            Object[] keys = m_listeners.keySet().toArray();
            for (int i = 0; i < keys.length; i++)
            {
                MyListener item = (MyListener)keys[i];
                if (item.isListener(event))
                    item.m_listener.folderMoved(event);
            }
        }

        // Stores folder event listener with its scope
        private final static class MyListener
        {
            public FolderListener                   m_listener;
            public FolderEventHelper.FolderEventScope               m_scope;

            MyListener(FolderListener listener, FolderEventHelper.FolderEventScope scope)
            {
                m_listener = listener;
                m_scope = scope;
            }

            public boolean isListener(FolderEvent event)
            {
                // A null scope accepts every event. Otherwise the event is accepted when either
                // its new or its old folder falls in the scope.
                if (m_scope == null)
                    return true;
                if (event.getNewFolder() != null &&
                    m_scope.isMyEvent(event.getNewFolder()))
                    return true;
                if (event.getOldFolder() != null &&
                    m_scope.isMyEvent(event.getOldFolder()))
                    return true;
                return false;
            }
        }

        // Receives notification when underlying folder is changed with item ID
        public void handleMPXViewMemberEvent(int nItemID, ViewMember.ViewMember_Data data)
        {
            if (getServer() != null && m_view != null &&
                m_view.getServer().isConnected())
            {
                // Only folders present in the saved tree produce a change event. Others are
                // ignored.
                Folder folder = findFolder(nItemID);
                if (folder != null)
                {
                    // Save old folder info
                    Folder oldFolder = (Folder)folder.copyItem(1);
                    // newFolder is the same object as folder, so it carries the update applied
                    // below, while oldFolder keeps the earlier state.
                    Folder newFolder = folder;
                    // Apply new updated data to folder
                    if (data != null)
                    {
                        folder.setCachedObject(data);
                    }
                    else
                    {
                        // With no data supplied, the folder reloads from the server. A
                        // ServerException is ignored, and folderChanged still fires with whatever
                        // the folder holds.
                        try { folder.getCache().refresh(); }
                        catch (ServerException e) { }
                    }
                    // Fire event
                    FolderEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwFldrE(oldFolder, newFolder);
                    // Listeners are copied to an array before firing, so a listener may add or
                    // remove listeners without disturbing this loop. The same pattern appears in
                    // the other on-methods.
                    Object[] keys = m_listeners.keySet().toArray();
                    for (int i = 0; i < keys.length; i++)
                    {
                        MyListener item = (MyListener)keys[i];
                        if (item.isListener(event))
                            item.m_listener.folderChanged(event);
                    }
                }
            }
        }

        private void initFolders()
        {
            Folder folderTreeRootFolder = m_view.getFolderTreeEventMarshaler().getRootFolder();
            // Populating with -1 before saving makes the saved copy start from a freshly loaded
            // tree.
            folderTreeRootFolder.populate((Item.Type)folderTreeRootFolder.getType(), -1);	// Refresh all children folders

            initFolders(folderTreeRootFolder);
        }

        private void initFolders(Folder root)
        {
            // Delete old saved folder tree
            m_folders.clear();
            m_root = null;

            if (root != null)
            {
                // Build new folder tree
                saveFolderTree(root);
            }
        }

        private void saveFolderTree(Folder root)
        {
            Vector folders = new Vector();
            saveFolderTree(root, folders);
            refreshProperties(folders);
        }

        private Folder saveFolderTree(Folder folder, Vector folders)
        {
            // Has it be saved already?
            Folder f = findFolder(folder.getItemID());
            if (f == null)
            {
                // Clone it
                f = (Folder)folder.copyItem(1);
                // The clone is stored before recursing, so children can find it as their parent
                // when they call findFolder.
                m_folders.put(new Integer(folder.getItemID()), f);
                folders.addElement(f);
            }
            // Clone subfolders too
            Folder[] subs = folder.getSubFolders();
            int count = subs.length;
            Folder[] newChildren = new Folder[count];
            for (int i = 0; i < count; i++)
            {
                newChildren[i] = saveFolderTree(subs[i], folders);
            }
            // Modify it's children
            f.setChildren(newChildren);
            // Modify it's parent
            if (folder.getParentFolder() != null)
            {
                f.setParentFolder(findFolder(folder.getParentFolder().getItemID()));
            }
            else
            {
                // A folder with no parent becomes the saved root, replacing any earlier one.
                m_root = f;
            }
            return f;
        }

        public Folder getRootFolder() { return m_root; }

        /**
         * Looks only in the saved tree, not in the folder tree marshaler's current tree.
         */
        public Folder findFolder(int nFolderID)
        {
            return (Folder)m_folders.get(new Integer(nFolderID));
        }

        void refreshProperties(Vector modified)
        {
            // Two modified items with the same ID cannot appear,
            // so we safely save items to Vector, not to Hashtable
            m_items.refreshProperties(m_view, modified, m_bits);
        }

        /** View listener with empty default handlers. **/
        private abstract static class ViewAdapter implements ViewListener
        {
            public void viewAdded(ViewEvent event) { }
            public void viewChanged(ViewEvent event) { }
        }

        /** Removes all listeners of the marshaler when the view is deleted. **/
        private static final class ViewAdapterEx01 extends ViewAdapter
        {
            private final FolderEvent_Marshaler m_marshaler;

            ViewAdapterEx01(FolderEvent_Marshaler marshaler) { m_marshaler = marshaler; }

            public void viewDeleted(ViewEvent event)
            {
                m_marshaler.removeAll();
            }
        }
    }

}

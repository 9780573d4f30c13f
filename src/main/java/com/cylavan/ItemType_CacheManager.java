/*
 * Manages the cache for one item type within a view configuration and picks the concrete cache
 * class for folder, task or ordinary items. It records, per folder, the time its item list became
 * dirty, and combines that with the base class's MPX freshness check to decide whether an item
 * list must be refreshed. MPX folder events mark the folder dirty and are posted to every server
 * event queue as Runnables. Each Runnable calls only the marshalers bound to its queue, and only
 * if the folder is cached. Item events go straight to the item cache.
 */
package com.cylavan;

import com.cylavan.util.Assert;

import java.util.Hashtable;

final class ItemType_CacheManager extends ViewMember_CacheManager
{
    public ItemType_CacheManager(ViewConfiguration_CacheManager parent, Type.MetaData data) 
    {
        super(parent, data);
        // Fixed at construction by comparing the type name with the canonical Folder name; it
        // selects both the cache class and how folder content events are handled.
        m_bFolderType = data.getName().equals(Type.MetaData.getCanonicalName("Folder"));
    }
    
    
    public void setAllDirty() 
    {
        super.setAllDirty();
        // Existing dirty times are discarded by swapping in an empty map; a null map stays null,
        // since no folder has been marked.
        if (m_dirtyTimes != null)
            m_dirtyTimes = new Variant.TSHashMap();
    }
    public void discardAll() 
    {
        super.discardAll();
        // Unlike setAllDirty, drops the map entirely; the next setItemListDirty creates it again.
        m_dirtyTimes = null;
    }

    
    /**
        True if an Item refresh is warranted...
        if the MPX cache manager's lastMPXEventTime < cut-off OR if the list has not been refreshed (cached time <cut-off)
    */
    public boolean isRefreshItemListRequired(Folder parentFolder, long cutoff)
    {
        // A stale MPX state forces a refresh, whatever the folder's own dirty time.
        if (!super.isMPXFreshAsOf(cutoff))
            return true;
        // Example: a folder marked dirty at 500 with cutoff 400 needs a refresh; a folder never
        // marked reads as 0, so for any cutoff of 0 or more this test does not ask for one.
        if (cutoff < getItemListDirtyTime(parentFolder))
            return true;
        return false;
    }
    
    /**
     * Clears the folder's recorded dirty time rather than setting one, so afterwards only the MPX
     * freshness test can demand a refresh for it.
     */
    void setRefreshItemListRequired(Folder parentFolder){resetItemListDirtyTime(parentFolder);} 
    
    //
    //	Cache Creation
    //			
    public Item.Item_Cache getItemCache(){
        ViewMember.ViewMember_Cache cache = super.getCache();
        // Task caches pass this check as well as item caches; anything else is reported as an
        // internal error before the cast.
        if (!(cache instanceof Item.Item_Cache) && !(cache instanceof Item.Task_Cache))
            Assert.internalError("ItemType_CacheManager.getItemCache()");
        return (Item.Item_Cache)cache;
    }
    
    ViewMember.ViewMember_Cache createCache()  
    {  
        // The folder type is tested first, then the canonical Task name; every other type gets a
        // plain item cache.
        if (isFolderType())
            return new Folder.Folder_Cache(this, getTypeData());
        else if (getTypeData().getName().equals(Type.MetaData.getCanonicalName("Task")))
            return new Item.Task_Cache(this, getTypeData());
        return new Item.Item_Cache(this, getTypeData());
    }			
    
    //
    //  Folder state tracking
    //
    public boolean isFolderType() { return m_bFolderType; }
    private final boolean m_bFolderType;
    private long getItemListDirtyTime(Folder folder) {return getItemListDirtyTime(folder.getItemID());}
    private long getItemListDirtyTime(int itemID) 
    {
        // A missing map and a missing entry both yield 0.
        if (m_dirtyTimes != null) 
        {
            Long lObj = (Long)m_dirtyTimes.get(new Integer(itemID));
            if (lObj != null)
                return lObj.longValue();
        }
        return 0;
    }
    /**
     * Stores the server cache manager's current timestamp, keeping the later time if one is
     * already stored: with 100 stored, 90 leaves 100, while 120 replaces it.
     */
    public void setItemListDirty(int itemID) 
    {
        final long time = getServerCacheManager().getTimestamp();
        if (m_dirtyTimes == null) 
            m_dirtyTimes = new Variant.TSHashMap();
        long last = 0;
        final Integer key = new Integer(itemID);
        if (m_dirtyTimes.containsKey(key)) 
        {
            Long lObj = (Long)m_dirtyTimes.get(key);
            if (lObj != null)
                last = lObj.longValue();
        }
        if (time > last)
            m_dirtyTimes.put(key, new Long(time));
    }
    private void resetItemListDirtyTime(Folder folder) {resetItemListDirtyTime(folder.getItemID());}
    private void resetItemListDirtyTime(int itemID) 
    { 
        if (m_dirtyTimes != null) 
            m_dirtyTimes.remove(new Integer(itemID)); 
    }
    // for the life-time of this object:
    // the dirtyTime for the folder who's contents has changed
    private Variant.TSHashMap m_dirtyTimes;

    //
    // 	MPXFolderHierarchyEvents
    //		
    synchronized void handleMPXFolderHierarchyEvent(MPXEvent.MPXFolderHierarchyEvent folderEvent)
    {
        int folderID = folderEvent.getFolderID();
        // The folder is marked dirty at once, before any queued marshaler runs.
        setItemListDirty(folderID);
        // invoke all marshalers
        for (MPXEventQueue queue : getEventQueues()) 
        {
            // One Runnable per queue, so each queue's marshalers are called on that queue.
            queue.postEvent(new RunnableEx01(this, queue, folderEvent));
        }
    }
    
    /**
     * Carries the manager, the target queue and the event, so the dispatch can run later on that
     * queue.
     */
    private static final class RunnableEx01 implements Runnable
    {
        private RunnableEx01(ItemType_CacheManager itcm, MPXEventQueue queue, MPXEvent.MPXFolderHierarchyEvent event)
        {
            m_queue = queue;
            m_event = event;
            m_itcm = itcm;
        }
            
        public void run() {m_itcm.invokeMPXFolderHierarchyEventMarshalers(m_queue, m_event);}

        private final MPXEventQueue m_queue;
        private final MPXEvent.MPXFolderHierarchyEvent m_event;
        private final ItemType_CacheManager m_itcm;
    }
    
    private MPXEventQueue[] getEventQueues()
    {
        return getViewConfigCacheManager().getServerCacheManager().getEventQueues();
    }
    
    private void invokeMPXFolderHierarchyEventMarshalers(MPXEventQueue queue, MPXEvent.MPXFolderHierarchyEvent ex)
    {
        int folderID = ex.getFolderID();
        // Events for folders not in the item cache are dropped here.
        if (getItemCache().getCached(folderID) != null) 
        {
            // Only marshalers belonging to this queue are called; the others are reached by the
            // Runnable posted to their own queue.
            Object[] observers = m_MPXFolderHierarchyEventMarshalers.keys();
            for (int i = 0; i < observers.length; i++) 
            {
                Folder.FolderTreeEvent_Marshaler fte_m = ((Folder.FolderTreeEvent_Marshaler)observers[i]);
                if (
                    (fte_m != null) && (fte_m.getEventQueue() == queue)
                   )
                    fte_m.handleMPXFolderHierarchyEvent(ex);
            }
        }
    }

    private Variant.TSHashMap m_MPXFolderHierarchyEventMarshalers = new Variant.TSHashMap();
    /**
     * The marshaler is both key and value, so registering it twice keeps one entry.
     */
    public void addMPXFolderHierarchyEventMarshaler(Folder.FolderTreeEvent_Marshaler observer) { m_MPXFolderHierarchyEventMarshalers.put(observer, observer); }
    public void removeMPXFolderHierarchyEventMarshaler(Folder.FolderTreeEvent_Marshaler observer) { m_MPXFolderHierarchyEventMarshalers.remove(observer); }
    

    //
    //	MPXFolderContentEvent
    //
    synchronized void handleMPXFolderContentEvent(MPXEvent.MPXFolderContentEvent folderEvent)
    {
        // Non-folder types mark the folder's item list dirty and pass the event on to their view
        // member marshalers. The folder type does not mark it and instead forwards the event to
        // item-list marshalers.
        if (!isFolderType())
        {
            // The folder is marked before the base class is given the event.
            setItemListDirty(folderEvent.getFolderID());
            super.handleMPXFolderContentEvent(folderEvent);
        }
        else 
        {
            // invoke all marshalers
            for (MPXEventQueue queue: getEventQueues()) 
            {
                queue.postEvent(new RunnableEx02(this, queue, folderEvent));
            }
        }
    }

    private static final class RunnableEx02 implements Runnable
    {
        private RunnableEx02(ItemType_CacheManager itcm, MPXEventQueue queue, MPXEvent.MPXFolderContentEvent event)
        {
            m_queue = queue;
            m_event = event;
            m_itcm = itcm;
        }
            
        public void run() {m_itcm.invokeMPXFolderContentEventMarshalers(m_queue, m_event);}

        private final MPXEventQueue m_queue;
        private final MPXEvent.MPXFolderContentEvent m_event;
        private final ItemType_CacheManager m_itcm;
    }

    private void invokeMPXFolderContentEventMarshalers(MPXEventQueue queue, MPXEvent.MPXFolderContentEvent ex)
    {
        int folderID = ex.getFolderID();
        if (getItemCache().getCached(folderID) != null) 
        {
            // Dispatch runs over an array copy of the keys, so registrations added or removed
            // meanwhile do not disturb this loop.
            Object[] observers = m_MPXFolderContentEventMarshalers.keySet().toArray();
            for (int i = 0; i < observers.length; i++) 
            {
                View.ItemListEvent_Marshaler fte_m = ((View.ItemListEvent_Marshaler)observers[i]);
                if (
                    (fte_m != null) && (fte_m.getEventQueue() == queue)
                   )
                fte_m.handleMPXFolderContentEvent(ex);
            }
        }
    }
    
    /**
     * Keyed by the marshaler itself; these receive events only when this manager handles the
     * folder type.
     */
    Hashtable m_MPXFolderContentEventMarshalers = new Hashtable();
    public void addMPXFolderContentEventMarshaler(View.ItemListEvent_Marshaler observer) { m_MPXFolderContentEventMarshalers.put(observer, observer); }
    public void removeMPXFolderContentEventMarshaler(View.ItemListEvent_Marshaler observer) { m_MPXFolderContentEventMarshalers.remove(observer); }


    //
    // 	MPXItemEvents
    //		
    
    void handleMPXItemEvent(MPXEvent.MPXItemEvent itemEvent)
    {
        // Item events skip the queues and are handed to the item cache on the calling thread.
        Item.Item_Cache cache = getItemCache();
        cache.handleMPXItemEvent(itemEvent);
    }
}

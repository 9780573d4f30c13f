/*
 * Tracks, for one member type in a view configuration, whether lists populated at a given server
 * timestamp are still current, and lazily builds that type's caches. Two timestamps decide
 * freshness: the start time, moved to the current server timestamp whenever everything is marked
 * dirty, and the list-dirty time, raised to the server timestamp when the list is invalidated.
 * isRefreshListRequired compares a caller's population timestamp against both. MPX class events
 * mark everything dirty, and object events go to the member cache. Folder-content events dirty the
 * list and are reposted to every server event queue, so each registered marshaler runs only on its
 * own queue.
 */
package com.cylavan;

import java.util.Hashtable;

/**
* This class encapsulates the logic needed to keep a view member's cache in
* a consistent state with their containing server/view/viewConfig.
* <p>
*
*/
class ViewMember_CacheManager
{
    /**
     * Both timestamps start at zero. The parent is the only link used to reach the view and server
     * managers.
     */
    ViewMember_CacheManager(ViewConfiguration_CacheManager parent,
                            Type.MetaData typeData)
    {
        setStartTime(0);
        resetListDirtyTime();

        m_parent   = parent;
        m_typeData = typeData;
    }

    // package methods ===========================================================

    // Invalidation methods

    public void setAllDirty()
    {
        // The start time moves to the current server timestamp, so a collection populated earlier
        // fails isMPXFreshAsOf; e.g. a start time of 500 rejects a timestamp of 400. The dirty
        // time is cleared because the new start time already rejects older timestamps.
        setStartTime(getServerCacheManager().getTimestamp());
        resetListDirtyTime();
        if (m_cache != null) m_cache.setAllDirty();
    }

    public void discardAll()
    {
        // setAllDirty runs first so the existing cache is marked dirty before it is discarded;
        // dropping the reference makes the next getCache build a new one.
        setAllDirty();
        if (m_cache != null) m_cache.discardAll();
        m_cache = null;
    }

    /**
     * Either condition forces a list refresh; e.g. with a dirty time of 700, a list populated at
     * 650 is reloaded even if it is MPX-fresh.
     */
    public boolean isRefreshListRequired(long timestamp)
    {
        if (!isMPXFreshAsOf(timestamp)) return true;
        if (timestamp  < getListDirtyTime()) return true;

        return false;
    }

    protected boolean isMPXFreshAsOf(long timestamp)
    {
        // A zero timestamp means never populated and is never fresh. A timestamp from before the
        // last setAllDirty also fails, and even a fresh one counts only if MPX may be used from
        // this start time.
        long startTime = getStartTime();
        if (timestamp != 0 && timestamp >= startTime)
        {
            if (!useMPX(startTime)) return false;

            return true;
        }
        else
            return false;
    }

    private boolean useMPX(long startTime)
    {
        // Members of the Audits type never count as MPX-fresh, so their lists are always reported
        // as needing a refresh.
        if (getTypeData().getName().equals(Type.MetaData.getCanonicalName("Audits")))
            return false;
        else
            return getServerCacheManager().useMPX(startTime);
    }

    void setRefreshListRequired()
    {
        setListDirty();
    }

    // Access methods

    Server_CacheManager getServerCacheManager()
    {
        return getViewCacheManager().getServerCacheManager();
    }

    View_CacheManager getViewCacheManager()
    {
        return getViewConfigCacheManager().getViewCacheManager();
    }

    ViewConfiguration_CacheManager getViewConfigCacheManager()
    {
        return m_parent;
    }

    Type.MetaData getTypeData()
    {
        return m_typeData;
    }

    ViewMember.ViewMember_Cache getCache()
    {
        // Double-checked lazy creation on a volatile field: the unlocked read avoids locking once
        // the cache exists, and the re-read under the lock stops two racing threads from each
        // creating a cache.
        ViewMember.ViewMember_Cache cache = m_cache;
        if (cache == null)
        {
            synchronized (this)
            {
                cache = m_cache;
                if (cache == null) m_cache = cache = createCache();
            }
        }

        return cache;
    }

    View.WorkRecord_Cache getWorkRecordCache()
    {
        if (m_workRecordCache == null)
        {
            synchronized (this)
            {
                // Same double-checked pattern as getCache, but the field is read again for the
                // return value.
                if (m_workRecordCache == null) m_workRecordCache = createWorkRecordCache();
            }
        }

        return m_workRecordCache;
    }

    View.TaskDependency_Cache getTaskDependencyCache()
    {
        if (m_taskDepCache == null)
        {
            synchronized (this)
            {
                if (m_taskDepCache == null) m_taskDepCache = createTaskDependencyCache();
            }
        }

        return m_taskDepCache;
    }

    boolean hasCache()
    {
        return m_cache != null;
    }


    // cache factory methods =====================================================

    ViewMember.ViewMember_Cache createCache()
    {
        return new ViewMember.ViewMember_Cache(this, getTypeData());
    }

    View.WorkRecord_Cache createWorkRecordCache()
    {
        return new View.WorkRecord_Cache(this, 10);
    }

    View.TaskDependency_Cache createTaskDependencyCache()
    {
        return new View.TaskDependency_Cache(this, 10);
    }

    // private methods ===========================================================

    private synchronized void setStartTime(long timestamp)
    {
        // These accessors are synchronized because reads and writes of a non-volatile long are not
        // guaranteed atomic in Java.
        m_startTime = timestamp;
    }

    private synchronized long getStartTime()
    {
        return m_startTime;
    }

    private synchronized long getListDirtyTime()
    {
        return m_dirtyTime;
    }

    private synchronized void resetListDirtyTime()
    {
        m_dirtyTime = 0;
    }

    private synchronized void setListDirty()
    {
        // The dirty time only moves forward; e.g. a dirty time of 900 stays 900 if the server
        // reports 850.
        long timestamp = getServerCacheManager().getTimestamp();
        if (timestamp > m_dirtyTime) m_dirtyTime = timestamp;
    }

    // MPX handlers ==============================================================

    synchronized void handleMPXClassEvent(MPXEvent.MPXClassEvent event)
    {
        // A class-level event invalidates every list and cached object of this type.
        setAllDirty();
    }

    void handleMPXObjectEvent(MPXEvent.MPXObjectEvent  event)
    {
        // getCache creates the member cache if it is absent, so the object event is always
        // delivered.
        getCache().handleMPXObjectEvent(event);
    }

    synchronized void handleMPXFolderContentEvent(MPXEvent.MPXFolderContentEvent event)
    {
        // The list is marked dirty before any repost, so a marshaler that checks freshness on its
        // queue already sees the new dirty time.
        setRefreshListRequired();

        // Repost the event on each queue so marshalers are invoked on their own queue.
        MPXEventQueue[] queues = getEventQueues();
        for (int i=0; i<queues.length; i++)
        {
            MPXEventQueue queue = queues[i];

            // One runnable per queue; each one runs only the marshalers bound to that queue.
            queue.postEvent(new RunnableEx(this, queue, event));
        }
    }

    private MPXEventQueue[] getEventQueues()
    {
        Server_CacheManager serverMgr = getViewConfigCacheManager().getServerCacheManager();
        return serverMgr.getEventQueues();
    }

    private void invokeMPXFolderContentEventMarshalers(MPXEventQueue queue, MPXEvent.MPXFolderContentEvent event)
    {
        // The keys are copied into an array, so marshalers added or removed while this loop runs
        // do not affect this pass.
        Object[] marshalers = m_MPXFolderContentEventMarshalers.keySet().toArray();

        for (int i=0; i<marshalers.length; i++)
        {
            View.ViewMemberEvent_Marshaler marshaler = (View.ViewMemberEvent_Marshaler)marshalers[i];

            if (marshaler == null) continue;

            // Reference comparison: a marshaler is invoked only from the queue it reports.
            if (marshaler.getEventQueue() != queue) continue;

            marshaler.handleMPXFolderContentEvent(event);
        }
    }

    /**
     * Used as a set, with each marshaler mapped to itself; adding the same marshaler twice keeps
     * one entry.
     */
    Hashtable m_MPXFolderContentEventMarshalers = new Hashtable ();

    void addMPXFolderContentEventMarshaler(View.ViewMemberEvent_Marshaler marshaler)
    {
        m_MPXFolderContentEventMarshalers.put(marshaler, marshaler);
    }

    void removeMPXFolderContentEventMarshaler(View.ViewMemberEvent_Marshaler marshaler)
    {
        m_MPXFolderContentEventMarshalers.remove(marshaler);
    }

    // private data members ======================================================

    private ViewConfiguration_CacheManager m_parent;

    private Type.MetaData m_typeData;
    private long          m_startTime;
    private long          m_dirtyTime;

    /**
     * volatile so the unlocked first check in the lazy getters sees a fully published cache.
     */
    private volatile ViewMember.ViewMember_Cache m_cache;
    private volatile View.WorkRecord_Cache m_workRecordCache;
    private volatile View.TaskDependency_Cache m_taskDepCache;

    // private inner classes =====================================

    private static final class RunnableEx implements Runnable
    {
        private final MPXEventQueue m_queue;
        private final MPXEvent.MPXFolderContentEvent m_event;
        private final ViewMember_CacheManager m_manager;

        private RunnableEx(ViewMember_CacheManager manager, MPXEventQueue queue, MPXEvent.MPXFolderContentEvent event)
        {
            super();
            m_queue   = queue;
            m_event   = event;
            m_manager = manager;
        }

        public void run()
        {
            // Runs on the queue thread it was posted to.
            m_manager.invokeMPXFolderContentEventMarshalers(m_queue, m_event);
        }
    }
}

/*
 * Holds the view members of one type in a view and decides, from per-collection timestamps,
 * whether their ID list or their properties must be re-read from the server. The ID timestamp
 * records the last list refresh and is checked against the ViewMember_CacheManager for the type.
 * The properties timestamp and m_prevBits record when properties were last refreshed and which
 * ones, and are checked against the member cache's last-modified time. The public populate and
 * refresh methods wrap this collection in a Vector and pass it to static batch methods, which
 * refresh lists before properties. m_refs is replaced wholesale by every add or remove, never
 * changed in place.
 */
package com.cylavan;

import com.cylavan.events.ViewMemberUpdateListener;

import java.util.BitSet;
import java.util.Vector;

/**
 * View member reference collection.
 */
final class ViewMember_CacheRefCollection
{
    //----------------------------------------------------------------------------
    //  Public interface
    //----------------------------------------------------------------------------

    public ViewMember_CacheRefCollection(View view,
                                         Type type)
    {
        // With both timestamps zero the collection counts as unpopulated until its list is loaded.
        resetTimestamps();
        m_bRepopulateIDs = false;
        m_view = view;
        m_type = type;
        m_mgr = m_view.getViewConfigCacheManager().getViewMemberCacheManager(type);
    }

    void setRefreshListRequired() // package only
    {
        if (m_mgr != null) m_mgr.setRefreshListRequired();
    }

    public boolean isPopulated()
    {
        // Populated means the IDs were loaded at least once (nonzero timestamp) and no
        // repopulation is pending.
        return !m_bRepopulateIDs && (getTimestampIDs() != 0);
    }

    public void populate(String[] propNames, ViewMemberUpdateListener listener)
    {
        Vector refsToPopulate = new Vector();
        refsToPopulate.addElement(this);
        populate(refsToPopulate, propNames, listener);
    }

    public boolean isPopulated(Property[] props)
    {
        if (!isPopulated()) return false;

        // A local copy keeps the loop on one array even if an add or remove replaces m_refs
        // meanwhile.
        Object[] refs = m_refs;

		for (int i=0; i<refs.length; i++)
		{
 			ViewMember ref = (ViewMember)refs[i];
            // A single member lacking any requested property makes the whole collection report
            // unpopulated.
            if (!ref.getCache().isPopulated(new PropertyCollection(props))) return false;
		}

		return true;
    }

    public boolean isRefreshRequired(String[] propertyNames)
    {
        // The list check runs first and short-circuits the more costly property check.
        return isRefreshListRequired() || isRefreshPropertiesRequired(propertyNames);
    }

    public void refresh(String[] propertyNames,
                        ViewMemberUpdateListener listener,
                        boolean includeEditedItem)
    {
        Vector refs = new Vector();
        refs.addElement(this);

        // With includeEditedItem false only the ID list is refreshed; properties are skipped.
        refresh(refs, propertyNames, listener, includeEditedItem);
    }

    private void clear()
    {
        // Reset to an empty array rather than null, so isEmpty and the add/remove loops keep
        // working.
        m_refs = new Object[0];
        resetTimestamps();
        m_bRepopulateIDs = false;
        m_prevBits = null;
    }

    public boolean isEmpty()
    {
        return m_refs.length == 0;
    }

    public void discard()
    {
        // The list is invalidated for the type's manager, then each member's cached object is
        // discarded by ID from the member cache, and finally the local state is cleared.
        m_mgr.setRefreshListRequired(); // Invalidate the list cache.
        ViewMember.ViewMember_Cache vmCache = m_mgr.getCache();
        Object[] refs = getRefs();

		for (int i=0; i<refs.length; i++)
		{
 			CacheRef ref = (CacheRef)refs[i];
			if (ref != null) vmCache.discard(ref.getCachedObject().getID());
		}

        clear();
    }

    // Gets
    public Type getType()
    {
        return m_type;
    }

    public View getView()
    {
        return m_view;
    }

    public Object[] getRefs()
    {
        return m_refs;
    }

    // One-off methods to add/remove items
    public void addViewMember(ViewMember vm)
    {
        // The set is rebuilt in a map keyed by member; removing vm before putting it makes the
        // given instance replace any equal entry already present.
        Variant.TSHashMap refs = new Variant.TSHashMap();

		for (int i=0; i<m_refs.length; i++)
		{
 			refs.put(m_refs[i],m_refs[i]);
		}

        refs.remove(vm);
        refs.put(vm, vm);
        m_refs = refs.keys();
    }

    public void addViewMembers(Object[] vms)
    {
        Variant.TSHashMap refs = new Variant.TSHashMap();

		for (int i=0; i<m_refs.length; i++)
		{
 			refs.put(m_refs[i],m_refs[i]);
		}

		for (int i=0; i<vms.length; i++)
		{
			// Members already present or repeated within vms collapse to one entry.
			refs.put(vms[i],vms[i]);
		}

        m_refs = refs.keys();
    }

    public void removeViewMember(ViewMember vm)
    {
        Variant.TSHashMap refs = new Variant.TSHashMap();

		for (int i=0; i<m_refs.length; i++)
		{
 			refs.put(m_refs[i],m_refs[i]);
		}

        // Removing a member that is not present leaves the set unchanged.
        refs.remove(vm);
        m_refs = refs.keys();
    }

    public void removeViewMembers(Object[] vms)
    {
        Variant.TSHashMap refs = new Variant.TSHashMap();

		for (int i=0; i<m_refs.length; i++)
		{
 			refs.put(m_refs[i],m_refs[i]);
		}

		for (int i=0; i<vms.length; i++)
		{
			refs.remove(vms[i]);
		}

        m_refs = refs.keys();
    }

    //----------------------------------------------------------------------------
    //  package interface
    //----------------------------------------------------------------------------

    boolean isRefreshListRequired()
    {
        // An unpopulated collection always needs its list; otherwise the manager compares the ID
        // timestamp with its start and dirty times.
        if (!isPopulated()) return true;

        if (m_mgr.isRefreshListRequired(getTimestampIDs())) return true;

        return false;
    }

    com.cylavan.ViewMember_CacheManager getManager()
    {
        return m_mgr;
    }

    //----------------------------------------------------------------------------
    //  Static methods
    //----------------------------------------------------------------------------

    private static void populate(Vector refsToPopulate,
                                 String[] propertyNames,
                                 ViewMemberUpdateListener listener)
    {
        // A null or empty vector does nothing. Lists are loaded before properties so property
        // population covers the loaded members.
        if (refsToPopulate != null && refsToPopulate.size() > 0)
        {
            populateList(refsToPopulate, listener);
            populateProperties(refsToPopulate, propertyNames, listener);
        }
    }

    private static void populateList(Vector refsToPopulate,
                                     ViewMemberUpdateListener listener)
    {
        Vector dirtyLists = new Vector();
        Object[] lists = refsToPopulate.toArray();

        for (int i=0; i<lists.length; i++)
        {
            com.cylavan.ViewMember_CacheRefCollection list = (com.cylavan.ViewMember_CacheRefCollection)lists[i];

            // A list is reloaded if it was never loaded, or if repopulation was requested and the
            // manager reports it stale; the repopulate flag is then cleared.
            if (list != null && (list.getTimestampIDs() == 0 || (list.m_bRepopulateIDs && list.isRefreshListRequired()))) dirtyLists.addElement(lists[i]);
            list.m_bRepopulateIDs = false;
        }

        refreshDirtyList(dirtyLists, listener);
    }

    private static void refresh(Vector lists,
                                String[] propertyNames,
                                ViewMemberUpdateListener listener,
                                boolean includeEditedItem)
    {
        if (lists != null && lists.size() > 0)
        {
            refreshList(lists, listener);
            if (includeEditedItem)
                refreshProperties(lists, propertyNames, listener);
        }
    }

    private static void refreshList(Vector refsToRefresh,
                                    ViewMemberUpdateListener listener)
    {
        Vector dirtyLists = new Vector();
        Object[] lists = refsToRefresh.toArray();

        for (int i=0; i<lists.length; i++)
        {
            com.cylavan.ViewMember_CacheRefCollection list = (com.cylavan.ViewMember_CacheRefCollection)lists[i];

            // The repopulate flag is cleared whether or not the list was dirty.
            if (list.isRefreshListRequired()) dirtyLists.addElement(list);
            list.m_bRepopulateIDs = false;
        }

        refreshDirtyList(dirtyLists, listener);
    }

    private static void refreshDirtyList(Vector dirtyList,
                                         ViewMemberUpdateListener listener)
    {
        Object[] lists = dirtyList.toArray();
        if (lists.length > 0)
        {
            com.cylavan.ViewMember_CacheRefCollection typical = null;
            for (int i=0; i<lists.length; i++)
            {
                // The first element supplies the view, type and manager used for the whole batch.
                typical = (com.cylavan.ViewMember_CacheRefCollection)lists[0];
                if (typical != null) break;
            }
            if (typical == null || typical.m_mgr == null) return;

            // refresh the list
            typical.getView().refeshViewMemberLists(typical.getType(), dirtyList, listener);

            // The server timestamp is read after the lists are refreshed. setTimestampIDs also
            // zeroes each list's properties timestamp; e.g. at 1200 the ID timestamp becomes 1200
            // (if larger) and the properties timestamp 0.
            long currentTime = typical.m_mgr.getServerCacheManager().getTimestamp();

            // adjust the timestamps
            for (int i=0; i<lists.length; i++)
            {
                com.cylavan.ViewMember_CacheRefCollection list = (com.cylavan.ViewMember_CacheRefCollection)lists[i];
                if (list != null) list.setTimestampIDs(currentTime);
            }
        }
    }

    private static void populateProperties(Vector refsToPopulate,
                                           String[] propertyNames,
                                           ViewMemberUpdateListener listener)
    {
        Object[] lists = refsToPopulate.toArray();
        if (lists.length > 0)
        {
            com.cylavan.ViewMember_CacheRefCollection typical = null;
            for (int i=0; i<lists.length; i++)
            {
                typical = (com.cylavan.ViewMember_CacheRefCollection)lists[0];
                if (typical != null) break;
            }
            if (typical == null || typical.m_mgr == null) return;

            // populate the list properties
            View view = typical.getView();
            // The member cache of the first list's manager serves every list in the batch.
            ViewMember.ViewMember_Cache cache = typical.m_mgr.getCache();
            Vector dirtyRefs = new Vector();
            for (int i=0; i<lists.length; i++)
            {
                com.cylavan.ViewMember_CacheRefCollection list = (com.cylavan.ViewMember_CacheRefCollection)lists[i];
                if (list == null) continue;
                // The refs of all lists go into one vector; members shared by several lists appear
                // once per list.
                copyInto(list.getRefs(), dirtyRefs);
            }
            // Property names are turned into a bit set for the type before the cache populates the
            // combined refs.
            cache.populate(view, dirtyRefs, cache.getBitsForPropertyNames(typical.getType(), propertyNames), listener);
        }
    }
    private boolean isRefreshPropertiesRequired(String[] propertyNames)
    {
        Vector refs = new Vector();
        refs.addElement(this);
        return isRefreshPropertiesRequired(refs, propertyNames);
    }

    private static boolean isRefreshPropertiesRequired(Vector lists,
                                                       String[] propertyNames)
    {
        Object[] lo = lists.toArray();
        if (lo.length > 0)
        {
            com.cylavan.ViewMember_CacheRefCollection typical = null;
            for (int i=0; i<lo.length; i++)
            {
                typical = (com.cylavan.ViewMember_CacheRefCollection)lo[0];
                if (typical != null) break;
            }
            if (typical == null) return false;

            ViewMember.ViewMember_Cache cache = typical.m_mgr.getCache();
            synchronized (cache)
            {
                //
                // If MPX is not available use the old timestamp based caching protocol...
                //
                if (!cache.isMPXAvailable()) return true;

                BitSet bits = cache.getBitsForPropertyNames(typical.getType(), propertyNames);
                long cacheModified = cache.getLastModified();

                for (int i=0; i<lo.length; i++)
                {
                    com.cylavan.ViewMember_CacheRefCollection list = (com.cylavan.ViewMember_CacheRefCollection)lo[i];

                    if (list == null) continue;
                    // A list is checked only if its properties were stamped no later than the
                    // cache's last change, or if the requested bits are not all known current;
                    // e.g. a properties timestamp of 1000, cache modified at 900 and bits already
                    // covered skips the list.
                    if (list.getTimestampProperties() <= cacheModified || !cache.isSubsetOf(bits, list.m_prevBits))
                    {
                        // The first list whose refs the cache reports stale answers true.
                        if (cache.isRefreshRequired(list.getRefs(), bits)) return true;
                    }
                }

                return false;
            }
        }

        return false;
    }

    /**
     * Single-collection check with a ready bit set; unlike the batch check it does not test
     * whether MPX is available.
     */
    boolean isRefreshPropertiesRequired(BitSet bits)
    {
        ViewMember.ViewMember_Cache c = m_mgr.getCache();

        synchronized (c)
        {
            long cacheModified = c.getLastModified();

            if ((getTimestampProperties() > cacheModified) && c.isSubsetOf(bits, m_prevBits)) return false;

            if (c.isRefreshRequired(getRefs(), bits)) return true;

            return false;
        }
    }

    private static void refreshProperties(Vector lists,
                                          String[] propertyNames,
                                          ViewMemberUpdateListener listener)
    {
        Object[] lo = lists.toArray();
        if (lo.length > 0)
        {
            com.cylavan.ViewMember_CacheRefCollection typical = null;
            for (int i=0; i<lo.length; i++)
            {
                typical = (com.cylavan.ViewMember_CacheRefCollection)lo[0];
                if (typical != null) break;
            }
            if (typical == null) return;

            ViewMember.ViewMember_Cache cache = typical.m_mgr.getCache();
            synchronized (cache)
            {
                //
                //  If MPX is not available use the old timestamp based caching protocol...
                //
                boolean useMPX = cache.isMPXAvailable();

                // Collect the refs of the dirty lists
                Vector refs = new Vector();
                BitSet bits = cache.getBitsForPropertyNames(typical.getType(), propertyNames);
                long cacheModified = cache.getLastModified();

                for (int i=0; i<lo.length; i++)
                {
                    com.cylavan.ViewMember_CacheRefCollection list = (com.cylavan.ViewMember_CacheRefCollection)lo[i];
                    if (list == null) continue;
                    // Without MPX every list's refs are collected; with MPX only the lists that
                    // fail the same timestamp and bit tests used by isRefreshPropertiesRequired.
                    if (!useMPX || list.getTimestampProperties() <= cacheModified || !cache.isSubsetOf(bits, list.m_prevBits)) copyInto(list.getRefs(), refs);
                }

                // If no list is stale, no server call is made and no timestamps change.
                if (!(refs.size() > 0)) return;

                // Update the cache
                cache.refresh(typical.getView(), refs, bits, listener);

                // Timestamps and bits are recorded only with MPX, and for every list in the batch,
                // including lists skipped above as current.
                if (useMPX)
                {
                    Server_CacheManager serverMgr = typical.m_mgr.getServerCacheManager();
                    long timestamp = serverMgr.getTimestamp();

                    for (int i=0; i<lo.length; i++)
                    {
                        com.cylavan.ViewMember_CacheRefCollection list = (com.cylavan.ViewMember_CacheRefCollection)lo[i];

                        if (list == null) continue;

                        if (list.m_prevBits == null)
                        {
                            // Known-current bits accumulate across refreshes; e.g. {1,2} combined
                            // with {3} gives {1,2,3}.
                            list.m_prevBits = bits;
                        }
                        else
                            list.m_prevBits.or(bits);

                        list.setTimestampProperties(timestamp);
                    }

                    // Lists and cache now share the same timestamp T, so a later check sees T <= T
                    // and still defers to cache.isRefreshRequired for these lists.
                    cache.setModified(timestamp);
                }
            }
        }
    }

    //----------------------------------------------------------------------------
    //  Private Methods
    //----------------------------------------------------------------------------

    ViewMember newViewMember(int vmid)
    {
        View view = getView();
        // m_type must be a ViewMember.Type; any other type raises ClassCastException.
        ViewMember vm = ((ViewMember.Type)m_type).newViewMember(view);
        vm.setVMID(vmid);

        return vm;
    }

    //----------------------------------------------------------------------------
    //  Static helper methods
    //----------------------------------------------------------------------------

    static void copyInto(Object[] array,
                         Vector vec)
    {
        // Appends every element in order, including nulls and duplicates.
        for (int i=0; i<array.length; i++) vec.add(array[i]);
    }

    //----------------------------------------------------------------------------
    //  Private data members
    //----------------------------------------------------------------------------

    private View m_view;
    private com.cylavan.ViewMember_CacheManager m_mgr;
    private Type m_type;
    /**
     * Never null; add and remove replace the array instead of changing it.
     */
    private Object[] m_refs = new Object[0];

    /**
     * Zero means the ID list has never been loaded.
     */
    private long m_timestampIDs;
    /**
     * When true, isPopulated reports false and populateList reloads the list only if the manager
     * reports it stale.
     */
    private boolean m_bRepopulateIDs;

    /**
     * Zero makes the next property check examine the cache for this collection.
     */
    private long m_timestampProperties;
    private BitSet m_prevBits; // The bits of properties known to be current.

    //----------------------------------------------------------------------------
    //  Private synchronized blocks
    //----------------------------------------------------------------------------

    private synchronized long getTimestampIDs()
    {
        return m_timestampIDs;
    }

    private synchronized void resetTimestamps()
    {
        m_timestampIDs = 0;
        m_timestampProperties = 0;
    }

    private synchronized void setTimestampIDs(long ms)
    {
        // The ID timestamp only moves forward, and each list refresh zeroes the properties
        // timestamp so properties are rechecked against the new member list.
        if (ms > m_timestampIDs) m_timestampIDs = ms;
        m_timestampProperties = 0;
    }

    private synchronized void setTimestampProperties(long ms)
    {
        // Only moves forward; an older timestamp leaves it unchanged.
        if (ms > m_timestampProperties) m_timestampProperties = ms;
    }

    private synchronized long getTimestampProperties()
    {
        return m_timestampProperties;
    }
}

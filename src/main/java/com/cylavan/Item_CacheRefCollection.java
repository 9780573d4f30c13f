/*
 * Tracks, for one folder and one item type, the set of item references loaded into a view, and
 * decides when those references or their property values must be fetched again. The static methods
 * take a Vector of these collections and treat its first non-null entry as the source of the view,
 * the type, the manager and the cache for all of them, so every collection in one call is expected
 * to share a view and type. Item IDs are refreshed first and property values second, because
 * setting a new ID timestamp zeroes the property timestamp. Timestamps are read and written
 * through synchronized accessors, while property checks lock the shared item cache.
 */
package com.cylavan;

import com.cylavan.events.ItemUpdateListener;

import java.util.BitSet;
import java.util.Hashtable;
import java.util.Vector;

final class Item_CacheRefCollection
{
    private Folder m_folder;
    private Type m_type;
    
    private ItemType_CacheManager m_mgr;
    /**
     * Starts empty and is never changed in place: every add or remove builds a new array and
     * replaces this reference.
     */
    private Object[] m_refs = new Object[0];
    
    /**
     * Zero means the ID list has never been loaded or was cleared.
     */
    private long m_timestampIDs;
    private boolean m_bRepopulateIDs;
    private long m_timestampProperties;
    private boolean m_bRepopulateProperties;
    /**
     * Union of the property bits already fetched for this collection, or null when none have been,
     * compared against newly requested bits to detect properties not yet loaded.
     */
    private BitSet m_prevBits;
    
    public Item_CacheRefCollection(Folder folder, Type type)
    {
        // Both timestamps start at zero, so the collection reports itself as unpopulated until the
        // first refresh.
        resetTimesatmps();
        m_bRepopulateIDs = false;
        m_bRepopulateProperties = false;
        m_prevBits = null;
        m_folder = folder;
        m_type = type;
        
        View v = folder.getView();
        m_mgr = v.getViewConfigCacheManager().getItemTypeCacheManager(type);
    }
    
    public boolean isPopulated()
    {
        // Both conditions are needed: a nonzero timestamp shows a load happened, and the flag
        // shows it has since been invalidated.
        return (!m_bRepopulateIDs && getTimestampIDs() != 0);
    }
    
    public void populateItems()
    {
        // The && binds tighter than ||, so this reads as "never loaded, or flagged and stale".
        // When the flag is set, isPopulated returns false, so isRefreshItemsRequired returns true
        // and the flagged case always refreshes.
        if(getTimestampIDs() == 0 || m_bRepopulateIDs && isRefreshItemsRequired())
        {
            Vector vItemTypes = new Vector();
            vItemTypes.addElement(this);
            refreshDirtyItems(vItemTypes, null);
        }
        // The flag is cleared whether or not a refresh ran, so a later call will not repopulate
        // again unless setRepopulateRequired is called.
        m_bRepopulateIDs = false;
    }
    
    public static void populateItems(Vector vItemTypes, ItemUpdateListener l)
    {
        Vector vIDs = new Vector();
        Object[] arrItemTypes = vItemTypes.toArray();
        for(int i = 0; i < arrItemTypes.length; i++)
        {
            Item_CacheRefCollection col = (Item_CacheRefCollection)arrItemTypes[i];
            if(col != null)
            {
                // Same test as the instance populateItems, applied per collection. Only qualifying
                // collections are batched, but the flag is cleared on all non-null ones.
                if(col.getTimestampIDs() == 0 || col.m_bRepopulateIDs && col.isRefreshItemsRequired())
                {
                    vIDs.addElement(arrItemTypes[i]);
                }
                col.m_bRepopulateIDs = false;
            }
        }
        // Runs even when vIDs is empty. refreshDirtyItems then does nothing.
        refreshDirtyItems(vIDs, l);
    }
    
    public static void populate(Vector vItemTypes, String[] props, ItemUpdateListener itemListener)
    {
        if(vItemTypes != null && vItemTypes.size() > 0)
        {
            // IDs are loaded before properties, since a new ID timestamp resets the property
            // timestamp that the property step checks.
            populateItems(vItemTypes, itemListener);
            populateProperties(vItemTypes, props, itemListener);
        }
    }
    
    public boolean isRefreshRequired(String[] props)
    {
        return isRefreshItemsRequired() || isRefreshPropertiesRequired(props);
    }
    
    public static boolean isRefreshRequired(Vector cols, String[] props)
    {
        if(cols != null && cols.size() > 0)
        {
            // Short-circuits, so the property check, which locks the item cache, runs only when no
            // item list needs reloading.
            return
                isRefreshItemsRequired(cols) ||
                isRefreshPropertiesRequired(cols, props);
        }
        return false;
    }
    
    public static void refresh(Vector vItemTypes, String[] props, ItemUpdateListener itemListener, boolean bIncludeProperties)
    {
        if(vItemTypes != null && vItemTypes.size() > 0)
        {
            refreshItems(vItemTypes, itemListener);
            
            //fall back to a property refresh when MPX population did not apply
            if(bIncludeProperties && !populateProperties(vItemTypes, props, itemListener != null))
            {
                refreshProperties(vItemTypes, props, itemListener);
            }
        }
    }
    
    /**
     * Returns true only after handing items to PopulateViewMembers. The server it uses is the one
     * from the last item visited.
     */
    private static boolean populateProperties(Vector cols, String[] propertyNames, boolean bMPXCallbackNeeded)
    {
        Server server = null;
        Vector vItems = new Vector();
        Object[] arrFolders = cols.toArray();
        Hashtable htName2Props = new Hashtable();
        for (int i = 0; i < arrFolders.length; i++)
        {
            Item_CacheRefCollection col = (Item_CacheRefCollection) arrFolders[i];
            Object[] ol = col.getRefs();
            for (int j = 0; j < ol.length; j++)
            {
                Item file = (Item) ol[j];
                server = file.getServer();
                
                // One non-MPX server aborts the whole batch before anything is populated, leaving
                // the caller to do a full refresh.
                if(!server.isMPXEnabled())
                {
                    return false;
                }
                    
                // Property lookups are cached per type name so propertiesForNames runs once per
                // distinct type. For example, ten items of one type call it once.
                if (!htName2Props.containsKey(file.getType().getName()))
                {
                    htName2Props.put(file.getType().getName(), file
                            .getType().propertiesForNames(propertyNames));
                }
    
                Property[] props = (Property[]) htName2Props.get(file.getType()
                        .getName());
                // Only items with nothing cached for the requested properties are populated. Items
                // that already hold some values are left as they are.
                if (file.hasEmptyCacheFor(props))
                {
                    vItems.add(file);
                }
            }
        }
    
        if (vItems.size() != 0)
        {
            PopulateViewMembers pvm = new PopulateViewMembers(server, true);
            pvm.populateValues(vItems, propertyNames, bMPXCallbackNeeded);
            return true;
        }
        return false;
    }
    
    /**
     * Returns the collection to its just-constructed state, apart from the folder, type and
     * manager.
     */
    private void clear()
    {
        m_refs = new Object[0];
        resetTimesatmps();
        m_bRepopulateIDs = false;
        m_bRepopulateProperties = false;
        m_prevBits = null;
    }
    
    public void discard()
    {
        // The manager is told the folder's item list must be reloaded before the references are
        // dropped.
        m_mgr.setRefreshItemListRequired(getFolder());
        // Eviction from the cache is skipped when the manager has no cache yet, but the local
        // state is still cleared.
        Item.Item_Cache cache = m_mgr.hasCache() ? m_mgr.getItemCache() : null;
        if(cache != null)
        {
            Object[] refs = getRefs();
            for(int i = 0; i < refs.length; i++)
            {
                if(refs[i] != null)
                {
                    // Each reference is cast to CacheRef, so every non-null entry in m_refs must
                    // implement it.
                    cache.discard(((CacheRef)refs[i]).getCachedObject().getID());
                }
            }
        }
        clear();
    }
    
    public void setRepopulateRequired()
    {
        // Both flags are raised together. The ID flag is consumed by the populate and refresh
        // paths, and the property flag by populateProperties and refreshProperties.
        m_bRepopulateIDs = true;
        m_bRepopulateProperties = true;
    }
    
    public boolean isRepopulateRequired()
    {
        return (m_bRepopulateIDs || m_bRepopulateProperties);
    }
    
    public Type getType()
    {
        return m_type;
    }
    
    public Folder getFolder()
    {
        return m_folder;
    }
    
    public Object[] getRefs()
    {
        return m_refs;
    }

    
    public void addElement(Item item)
    {
        // Items that are still new are ignored, so only items that already exist enter the
        // collection.
        if(item.isNew())
            return;
        
        // Copying into a map removes duplicates. The resulting order comes from map.keys(), not
        // from insertion order.
        Variant.TSHashMap map = new Variant.TSHashMap();
        for(int i = 0; i < m_refs.length; i++)
        {
            map.put(m_refs[i], m_refs[i]);
        }
        // Removing before putting makes the passed instance the stored entry instead of an earlier
        // equal one.
        map.remove(item);
        map.put(item, item);

        m_refs = map.keys();
    }
    
    public void removeElement(Item item)
    {
        Variant.TSHashMap map = new Variant.TSHashMap();
        for(int i = 0; i < m_refs.length; i++)
        {
            map.put(m_refs[i], m_refs[i]);
        }
        map.remove(item);

        m_refs = map.keys();
    }
    
    /**
     * Entries absent from the collection are ignored, so removing unknown items leaves it
     * unchanged.
     */
    public void removeElements(Object[] items)
    {
        Variant.TSHashMap map = new Variant.TSHashMap();
        for(int i = 0; i < m_refs.length; i++)
        {
            map.put(m_refs[i], m_refs[i]);
        }
        for(int i = 0; i < items.length; i++)
        {
            map.remove(items[i]);
        }

        m_refs = map.keys();
    }
    
    public void addItems(Object[] items)
    {
        Variant.TSHashMap map = new Variant.TSHashMap();
        for(int i = 0; i < m_refs.length; i++)
        {
            map.put(m_refs[i], m_refs[i]);
        }
        for(int i = 0; i < items.length; i++)
        {
            map.put(items[i], items[i]);
        }

        m_refs = map.keys();
    }

    /**
     * Builds a new item for the given ID through newItem and adds it even if an equal entry
     * already exists, with the map deduplicating by equality.
     */
    public Item addItem(int id)
    {
        Variant.TSHashMap map = new Variant.TSHashMap();
        for(int i = 0; i < m_refs.length; i++)
        {
            map.put(m_refs[i], m_refs[i]);
        }
        Item item = newItem(id);
        map.put(item, item);

        m_refs = map.keys();
        return item;
    }

    public ItemType_CacheManager getManager()
    {
        return m_mgr;
    }
    
    /**
     * Checks go from cheapest to broadest: local population state first, then the manager's
     * per-folder invalidation, then a view-wide invalidation, each compared against the ID
     * timestamp.
     */
    boolean isRefreshItemsRequired()
    {
        if(!isPopulated())
            return true;
        
        ItemType_CacheManager mgr = m_mgr;
        if(mgr.isRefreshItemListRequired(m_folder, getTimestampIDs()))
            return true;
        
        View view = m_folder.getView();
        if(view.isRefreshItemsRequired(getTimestampIDs()))
            return true;
        
        return false;
    }
    
    private static boolean isRefreshItemsRequired(Vector vItemTypes)
    {
        Object[] arrItemTypes = vItemTypes.toArray();
        for(int i = 0; i < arrItemTypes.length; i++)
        {
            Item_CacheRefCollection col = (Item_CacheRefCollection)arrItemTypes[i];
            if(col.isRefreshItemsRequired())
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Unlike the static populateItems, this reloads any collection whose list is stale, even when
     * its repopulate flag is not set.
     */
    private static void refreshItems(Vector vItemTypes, ItemUpdateListener itemListener)
    {
        Vector vItems = new Vector();
        Object[] arrItemTypes = vItemTypes.toArray();
        for(int i = 0; i < arrItemTypes.length; i++)
        {
            Item_CacheRefCollection col = (Item_CacheRefCollection)arrItemTypes[i];
            if(col.isRefreshItemsRequired())
            {
                vItems.addElement(col);
            }
            col.m_bRepopulateIDs = false;
        }
        refreshDirtyItems(vItems, itemListener);
    }
    
    private static void refreshDirtyItems(Vector itemTypes, ItemUpdateListener listener)
    {
        Object[] arrFolder = itemTypes.toArray();
        // An empty batch returns at once without touching the view or timestamps.
        if(arrFolder.length > 0)
        {
            Item_CacheRefCollection colAny = null;
            for(int i = 0; i < arrFolder.length; i++)
            {
                colAny = (Item_CacheRefCollection)arrFolder[i];
                if(colAny != null)
                    break;
            }
            if(colAny != null && colAny.m_mgr != null)
            {
                View view = colAny.getFolder().getView();
                String typeName = colAny.getType().getName();
                // One call reloads the lists of all collections in the batch, using the type name
                // of the first non-null collection for all of them.
                view.refeshItemLists(typeName, itemTypes, listener);
                // Every collection in the batch gets the same server timestamp, and
                // setTimestampIDs also zeroes each one's property timestamp so properties are
                // checked again.
                long timestamp = colAny.m_mgr.getServerCacheManager().getTimestamp();
                for(int i = 0; i < arrFolder.length; i++)
                {
                    Item_CacheRefCollection col = (Item_CacheRefCollection)arrFolder[i];
                    if(col != null)
                    {
                        col.setTimestampIDs(timestamp);
                    }
                }
                // Runs after the timestamps are set, once per batch.
                view.clearItemsForType(typeName);
            }
        }
    }
    
    /**
     * The item gets its ID through setVMID and this folder as parent, but is not added to m_refs
     * here.
     */
    Item newItem(int id)
    {
        Server server = m_folder.getProject().getServer();
        Item item = server.newItem(m_type, m_folder.getView());
        item.setVMID(id);
        item.setParentFolder(m_folder);
        return item;
    }
    
    private static void populateProperties(Vector itemTypes, String[] propertyNames, ItemUpdateListener listener)
    {
        Object[] arrItemTypes = itemTypes.toArray();
        if(arrItemTypes.length > 0)
        {
            Item_CacheRefCollection colAny = null;
            for(int i = 0; i < arrItemTypes.length; i++)
            {
                colAny = (Item_CacheRefCollection)arrItemTypes[i];
                if(colAny != null)
                    break;
            }
            if(colAny == null)
                return;
            View view = colAny.getFolder().getView();
            Item.Item_Cache cache = colAny.m_mgr.getItemCache();
            Vector vItems = new Vector();
            Vector vDirtyMPX = new Vector();
            for(int i = 0; i < arrItemTypes.length; i++)
            {
                Item_CacheRefCollection col = (Item_CacheRefCollection)arrItemTypes[i];
                if(col != null)
                {
                    // Collections flagged for repopulation skip the populate step and get a full
                    // property refresh below. The rest only populate what is missing from the
                    // cache.
                    if(!col.m_bRepopulateProperties)
                        copyInto(col.getRefs(), vItems);
                    else
                        vDirtyMPX.addElement(col);
                    col.m_bRepopulateProperties = false;
                }
            }
            // The property bits are computed from the first collection's type and applied to every
            // item in the batch.
            cache.populate(view, vItems, cache.getBitsForPropertyNames(colAny.getType(), propertyNames), listener);
            
            refreshProperties(vDirtyMPX, propertyNames, listener);
        }
    }
    
    static Vector toVector(Object[] objArr)
    {
        Vector v = new Vector();
        for(int i = 0; i < objArr.length; i++)
        {
            v.add(objArr[i]);
        }
        return v;
    }
    
    /**
     * Wraps this collection in a one-element Vector so it can reuse the batch check.
     */
    private boolean isRefreshPropertiesRequired(String[] props)
    {
        Vector v = new Vector();
        v.addElement(this);
        return isRefreshPropertiesRequired(v, props);
    }
    
    boolean isRefreshPropertiesRequired(BitSet bits)
    {
        Item.Item_Cache cache = m_mgr.getItemCache();
        synchronized(cache)
        {
            long lastUpdate = cache.getLastModified();
            // A refresh is considered only when the cache changed since the last property load, or
            // when the requested bits include some not fetched before. Even then the cache decides
            // whether these references actually need it.
            if(getTimestampProperties() <= lastUpdate || !cache.isSubsetOf(bits, m_prevBits))
            {
                if(cache.isRefreshRequired(getRefs(), bits))
                    return true;
            }
            return false;
        }
    }
    
    private static boolean isRefreshPropertiesRequired(Vector itemTypes, String[] propertyNames)
    {
        Object[] arrItemTypes = itemTypes.toArray();
        if(arrItemTypes.length > 0)
        {
            Item_CacheRefCollection colAny = null;
            for(int i = 0; i < arrItemTypes.length; i++)
            {
                colAny = (Item_CacheRefCollection)arrItemTypes[i];
                if(colAny != null)
                    break;
            }
            if(colAny == null)
                return false;
            Item.Item_Cache cache = colAny.m_mgr.getItemCache();
            synchronized(cache)
            {
                // Without MPX there is no change tracking, so a refresh is always reported as
                // required.
                if(!cache.isMPXAvailable())
                    return true;
                BitSet bits = cache.getBitsForPropertyNames(colAny.getType(), propertyNames);
                long lastUpdate = cache.getLastModified();
                for(int i = 0; i < arrItemTypes.length; i++)
                {
                    Item_CacheRefCollection col = (Item_CacheRefCollection)arrItemTypes[i];
                    if(col != null)
                    {
                        // A zero property timestamp, which setTimestampIDs leaves after an ID
                        // reload, passes the "<= lastUpdate" test whenever lastUpdate is not
                        // negative.
                        if(col.getTimestampProperties() <= lastUpdate || !cache.isSubsetOf(bits, col.m_prevBits))
                        {
                            if(cache.isRefreshRequired(col.getRefs(), bits))
                                return true;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }
    
    private static void refreshProperties(Vector itemTypes, String[] propertyNames, ItemUpdateListener listener)
    {
        Object[] arrItemTypes = itemTypes.toArray();
        if(arrItemTypes.length > 0)
        {
            Item_CacheRefCollection colAny = null;
            for(int i = 0; i < arrItemTypes.length; i++)
            {
                colAny = (Item_CacheRefCollection)arrItemTypes[i];
                if(colAny != null)
                    break;
            }
            if(colAny == null || colAny.m_mgr == null)
                return;
            Item.Item_Cache cache = colAny.m_mgr.getItemCache();
            synchronized(cache)
            {
                // Without MPX every collection is refreshed, and timestamps and bit sets are left
                // unchanged, so the next check finds them stale again.
                boolean bMPX = cache.isMPXAvailable();
                Vector vRefs = new Vector();
                BitSet bits = cache.getBitsForPropertyNames(colAny.getType(), propertyNames);
                long lastUpdate = cache.getLastModified();
                for(int i = 0; i < arrItemTypes.length; i++)
                {
                    Item_CacheRefCollection col = (Item_CacheRefCollection)arrItemTypes[i];
                    if(col != null)
                    {
                        // The property flag is cleared on every non-null collection, including
                        // those whose references end up not being refreshed.
                        col.m_bRepopulateProperties = false;
                        if(!bMPX || col.getTimestampProperties() <= lastUpdate || !cache.isSubsetOf(bits, col.m_prevBits))
                            copyInto(col.getRefs(), vRefs);
                    }
                }
                if(vRefs.size() > 0)
                {
                    
                    // References from all qualifying collections go to the cache in one call,
                    // within the same lock that computed them.
                    cache.refresh(colAny.getFolder().getView(), vRefs, bits, listener);
                    if(bMPX) //if MPX is not available, don't do the updates
                    {
                        long timestamp = colAny.m_mgr.getServerCacheManager().getTimestamp();
                        //update the timestamp and bitset
                        for(int i = 0; i < arrItemTypes.length; i++)
                        {
                            Item_CacheRefCollection col = (Item_CacheRefCollection)arrItemTypes[i];
                            if(col != null)
                            {
                                // Remembers which properties have been fetched so later requests
                                // for the same or fewer properties pass the isSubsetOf test. For
                                // example, after bits {1,2} and then {3}, the stored set is
                                // {1,2,3}.
                                if(col.m_prevBits == null)
                                    col.m_prevBits = bits;
                                else
                                {
                                    col.m_prevBits.or(bits);
                                }
                                col.setTimestampProperties(timestamp);
                            }
                            // Marks the cache as modified at the server timestamp. It sits inside
                            // the loop, so it runs for each slot of the array.
                            cache.setModified(timestamp);
                        }
                    }
                }
            }
        }
    }

    private synchronized long getTimestampIDs()
    {
        return m_timestampIDs;
    }
    
    private synchronized void resetTimesatmps()
    {
        m_timestampIDs = 0;
        m_timestampProperties = 0;
    }

    private synchronized void setTimestampIDs(long timestamp)
    {
        // The timestamp only moves forward. For example, a stored 500 stays 500 when 400 is
        // offered.
        if(timestamp > m_timestampIDs)
            m_timestampIDs = timestamp;
        //refreshed item IDs invalidate the properties timestamp
        m_timestampProperties = 0;
    }

    private synchronized void setTimestampProperties(long timestamp)
    {
        if(timestamp > m_timestampProperties)
            m_timestampProperties = timestamp;
    }
    
    private synchronized long getTimestampProperties()
    {
        return m_timestampProperties;
    }

    /**
     * Appends in array order and keeps nulls and duplicates as they are.
     */
    private static void copyInto(Object[] objs, Vector vItems)
    {
        for(int i = 0; i < objs.length; i++)
        {
            vItems.add(objs[i]);
        }
    }
}

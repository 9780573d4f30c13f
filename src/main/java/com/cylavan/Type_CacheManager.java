/*
 * Holds one class ID's caches for properties, filters, queries and descriptors, plus an optional
 * map from PID to Property. Each getter builds its cache on the first call and returns that same
 * instance afterwards. setAllDirty and the MPX event handlers only reach caches that already
 * exist, so they never build one. The property, filter and query caches are built from the shared
 * server cache manager. The descriptor cache is built from the Type given to the first
 * getDescriptorCache call and from this manager's class ID.
 */
package com.cylavan;

import java.util.Hashtable;

final class Type_CacheManager 
{
    //****************************************
    // Local Fields
    //****************************************

    private Server_CacheManager m_serverCacheManager;
    private int m_classID;
    private Property_Cache m_propertyCache;
    private Filter.Filter_Cache m_filterCache;
    private Query.Query_Cache m_queryInfoCache;
    private Catalog.DescriptorCache m_descriptorCache;
    private Hashtable m_pidToPropertyMap;
    //****************************************
    // CONSTRUCTORS
    //****************************************

    /**
     Not for use outside the CylaVan package.
    */

    public Type_CacheManager(Server_CacheManager serverCacheManager, int classID)
    {
        super();
        m_serverCacheManager = serverCacheManager;
        m_classID        = classID;
    }
    
    //****************************************
    // PUBLIC METHODS
    //****************************************

    /**
    Not for use outside the CylaVan package.
    */
    public void setAllDirty()
    {
        // Each null check skips a cache that has never been requested; going through the getters
        // here would build empty caches only to mark them dirty.
        if (m_propertyCache != null)
            m_propertyCache.setAllDirty();
        if (m_filterCache != null)
            m_filterCache.setAllDirty();
        if (m_queryInfoCache != null)
            m_queryInfoCache.setAllDirty();
        if (m_descriptorCache != null)
            m_descriptorCache.setAllDirty();
    }
    
    Server_CacheManager getServerCacheManager()
    {
        return m_serverCacheManager;
    }

    public int getClassID()
    {
        return m_classID;
    }

    Property_Cache getPropertyCache()
    {
        // Built with the argument 75 on first use; every later caller shares this instance and its
        // entries.
        if (m_propertyCache == null)
            m_propertyCache = new Property_Cache(m_serverCacheManager, 75);
        return m_propertyCache;
    }

    Filter.Filter_Cache getFilterCache()
    {
        if (m_filterCache == null)
            m_filterCache = new Filter.Filter_Cache( m_serverCacheManager, 12 );
        return m_filterCache;
    }

    Query.Query_Cache getQueryCache()
    {
        if (m_queryInfoCache == null)
            m_queryInfoCache = new Query.Query_Cache( m_serverCacheManager, 10 );
        
        return m_queryInfoCache;
    }
    
    /**
     * The type argument is used only on the call that builds the cache; later calls ignore it and
     * return the cache built for the earlier type.
     */
    Catalog.DescriptorCache getDescriptorCache(Type type)
    {
        if (m_descriptorCache == null)
            m_descriptorCache = new Catalog.DescriptorCache(type, 100, m_classID);
        
        return m_descriptorCache;
    }
    
    public void setPropertyMap(Hashtable map)
    {
        // The map is stored by reference, and null is accepted; with no map set, propertyForPID
        // returns null for every PID.
        m_pidToPropertyMap = map;
    }
    
    /**
     @return the property mapped to the given PID, or null if no map is set.
    */
    public Property propertyForPID(Object pid)
    {
        // When a map is set, Hashtable.get throws NullPointerException for a null pid instead of
        // returning null.
        if (m_pidToPropertyMap != null)
            return (Property)m_pidToPropertyMap.get(pid);
        else
            return null;
    }
    
    void handleMPXObjectEvent(MPXEvent.MPXObjectEvent e)
    {
        // An event that arrives before the descriptor cache exists is dropped, because there are
        // no cached descriptors for it to update.
        if( m_descriptorCache != null )
            m_descriptorCache.handleMPXObjectEvent(e);
    }

    void handleMPXFilterEvent( MPXEvent.MPXFilterEvent e )
    {
        if( m_filterCache != null )
            m_filterCache.handleMPXFilterEvent(e);
    }

    void handleMPXQueryEvent( MPXEvent.MPXQueryEvent e )
    {
        if( m_queryInfoCache != null )
            m_queryInfoCache.handleMPXQueryEvent(e);
    }

}

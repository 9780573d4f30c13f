package com.cylavan;

import java.util.Vector;

/**
    A SecureResourceCache whose property values must also come from the same Type object.
*/

abstract class TypedResource_Cache extends SecureResourceCache
{

    /**
     * Fixed at construction; getClassID always answers from this MetaData, not from a Type looked
     * up later.
     */
    private Type.MetaData m_typeData;
    
    
    public TypedResource_Cache(Server_CacheManager cacheManager, Type type, int varKey)
    {
        super(cacheManager, varKey);
        m_typeData = type.getTypeData();
    }

    /**
     @pre type != null && type.isValid()
    */
    public TypedResource_Cache(Server_CacheManager cacheManager, Type type)
    {
        super(cacheManager);
        m_typeData = type.getTypeData();
    }

    /**
     @pre typeData != null
    */
    public TypedResource_Cache(Server_CacheManager cacheManager, Type.MetaData typeData)
    {
        super(cacheManager);
        m_typeData = typeData;
    }

    //========================================
    // Overridden Methods
    //========================================

    public void refreshAllImpl(Object key, Vector newInfos, long secTime)
    {
        // Refresh every ID in the current context
        final int[] IDs = fetchAllIDs(key);
        // The same ID array feeds both reference resolution and the fetch, so both see one
        // snapshot of the context.
        resolveReferencesToIDs(newInfos, IDs);
                
        // The purpose of this method is to refresh all the infos in the cache
        // without losing old infos.  Any info returned by get() will be a new,
        // different object which cannot be used to replace old infos which
        // may currently have dependents.
        updateInPlace(key, newInfos, get(key, IDs));
    }

    //========================================
    // Template Methods
    //========================================

    /**
     @param key The context used by this Cache.
     @return an array containing all the IDs of Resources in this cache.
    */
    public abstract int[] fetchAllIDs( Object key );

    /**
     * Subclasses supply the reference object used to key entries for a resource.
     */
    public abstract CacheRef newCacheRef(Object key, Cacheable inKey);
    
    //========================================
    // PUBLIC METHODS
    //========================================

    public Type.MetaData getTypeData()
    {
        return m_typeData;
    }

    /**
     @return The class ID of the Type object associated with this Cache.
    */
    public int getClassID()
    {
        // Requires non-null type data, which each constructor's precondition demands.
        return m_typeData.getID();
    }
}

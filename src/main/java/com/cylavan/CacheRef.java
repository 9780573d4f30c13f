package com.cylavan;

/**
 * This  class generates references to <code>Cacheable</code> objects.
 * The CacheRef object is associated with every Cacheable object, providing a level of indirection.
 * This allows the cached object to be replaced in the cache without invalidating all the handles into the cache.
 */
public abstract class CacheRef implements Cloneable
{
    ////////////////////////////////////////////////////////////////////////////
    // This property holds the next ID in the sequence.
    ////////////////////////////////////////////////////////////////////////////
    private static int m_nextID = -1;

    ////////////////////////////////////////////////////////////////////////////
    // This method generates the next ID in the sequence.
    ////////////////////////////////////////////////////////////////////////////
    static synchronized int getNextID()
    {
        // Wrap.
        if (m_nextID == Integer.MIN_VALUE)
            m_nextID = -1;

        // IDs count down as -1, -2, ... to Integer.MIN_VALUE. The call after MIN_VALUE resets to
        // -1, so IDs are never zero or positive and repeat after 2^31 calls.
        return m_nextID--;

    }// end of getNextID

    ////////////////////////////////////////////////////////////////////////////
    // This property stored the cached object.
    ////////////////////////////////////////////////////////////////////////////
    private Cacheable m_cacheable;

    ////////////////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////////////////
    CacheRef(Cacheable obj)
    {
        m_cacheable = obj;
    }// end of CacheRef

    ///////////////////////////////////////////////////////////////////////////
    // This method duplicates this object.
    ///////////////////////////////////////////////////////////////////////////
    public Object clone() throws CloneNotSupportedException
    {
        CacheRef cacheRefResult = (CacheRef)super.clone();
        // The clone points at the same Cacheable as this ref, so clones share the cached object
        // rather than copy it.
        cacheRefResult.m_cacheable = m_cacheable;

        return cacheRefResult;

    }// end of clone

    ///////////////////////////////////////////////////////////////////////////
    // This method returns the underlying cached object.
    ///////////////////////////////////////////////////////////////////////////
    Cacheable getCachedObject()
    {
        return m_cacheable;

    }// end of getCachedObject

    ///////////////////////////////////////////////////////////////////////////
    // This method sets the underlying cached object.
    ///////////////////////////////////////////////////////////////////////////
    void setCachedObject(Cacheable obj)
    {
        // Every holder of this ref sees the replacement, which is the point of the indirection.
        m_cacheable = obj;

    }// end of setCachedObject


}// end of CacheRef.java

package com.cylavan;

import com.cylavan.util.Assert;

import java.util.Vector;

/**
 * This class represents a collection of <code>CacheRef</code> objects.
 * The collection can be populated/refreshed from the ReferenceFactoryCache.
 */
class CacheRefCollection
{
    public ReferenceFactoryCache m_cache;
    public Object m_repository;
    public Vector m_refs;
    public long m_timestamp;
    public Variant.TSHashMap m_idHashedRefs;
    public long m_idHashtableTimestamp;

    ////////////////////////////////////////////////////////////////////////////
    // Constructor.
    ////////////////////////////////////////////////////////////////////////////
    public CacheRefCollection(ReferenceFactoryCache cache, Object repository)
    {
        // initialize runs first; the arguments then overwrite the nulls it leaves in the cache and
        // repository.
        initialize();

        m_cache = cache;
        m_repository = repository;

    }// end of CacheRefCollection.

    ////////////////////////////////////////////////////////////////////////////
    // This constructor performs a shallow copy of the specified collection.
    ////////////////////////////////////////////////////////////////////////////
    CacheRefCollection(CacheRefCollection refs)
    {
        initialize();
        m_cache = refs.m_cache;
        m_repository = refs.m_repository;

        // Shallow copy the cache refs.
        final CacheRef[] srcRefs = (CacheRef[])refs.m_refs.toArray(new CacheRef[0]);
        final int srcRefsLength = srcRefs.length;
        // Presized to the source count, since exactly that many refs are added.
        m_refs = new Vector(srcRefsLength);
        for (int i = 0; i < srcRefsLength; i++)
            try
            {
                // Each ref is cloned so this copy can swap cached objects on its own, while the
                // Cacheables themselves stay shared.
                m_refs.addElement(srcRefs[i].clone());

            } catch (CloneNotSupportedException e)
            {
                Assert.internalError("CacheRefCollection.CacheRefCollection(other)", e);

            }
        m_timestamp = refs.m_timestamp;
        // The actual objects can be shared here.
        // Never uses its m_idHashedRefs, need force later call to getByID to rebuild this clone's mapping
        m_idHashedRefs = new Variant.TSHashMap();
        // One below the copied timestamp, so the first getByID sees the table as stale and
        // rebuilds it; 7 gives 6, 0 gives -1.
        m_idHashtableTimestamp = m_timestamp - 1;
    }//CacheRefCollection.CacheRefCollection(other)

    ////////////////////////////////////////////////////////////////////////////
    // This method gets whether we've been populated.
    ////////////////////////////////////////////////////////////////////////////
    public boolean isPopulated()
    {
        // 0 means never refreshed; clear also resets it to 0.
        return m_timestamp != 0;

    }// end of isPopulated

    ////////////////////////////////////////////////////////////////////////////
    // This method populates our collection if it hasn't already.
    ////////////////////////////////////////////////////////////////////////////
    public void populate()
    {
        // Only a collection that was never refreshed is refreshed here; a stale one is left as is.
        if (m_timestamp == 0)
            refresh();

    }// end of populate

    ////////////////////////////////////////////////////////////////////////////
    // This method gets whether a refresh is required.
    ////////////////////////////////////////////////////////////////////////////
    public boolean isRefreshRequired()
    {
        return m_cache.isRefreshAllRequired(m_refs, m_timestamp);

    }// end of isRefreshRequired

    ////////////////////////////////////////////////////////////////////////////
    // This method repopulates itself.
    ////////////////////////////////////////////////////////////////////////////
    public synchronized void refresh()
    {
        // The previous timestamp is handed to the cache and the returned one replaces it;
        // synchronized so two refreshes cannot interleave.
        m_timestamp = m_cache.refreshAll(m_repository, m_refs, m_timestamp);

    }

    ////////////////////////////////////////////////////////////////////////////
    // This method  empties the target collection, so it needs to be
    // refreshed (and probably is being refreshed now).
    ////////////////////////////////////////////////////////////////////////////
    public void clear()
    {
        // Null out the references.
        m_refs.removeAllElements();

        // Mark as dirty but not noexistent.
        // The latter will cause it to perform a refresh (but it'll end up
        // with an empty collection).
        m_timestamp = 0;
        // Resetting both timestamps to 0 makes the next populate refresh and the next getByID
        // rebuild.
        m_idHashedRefs.clear();
        m_idHashtableTimestamp = 0;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // This method tells our cache that it needs to be discarded completely.
    ///////////////////////////////////////////////////////////////////////////////
    public void discard()
    {
        // Clears local state before asking the cache to discard everything.
        clear();
        m_cache.discardAll();

    }// end of discard

    ///////////////////////////////////////////////////////////////////////////////
    // This method adds a cache ref.
    ///////////////////////////////////////////////////////////////////////////////
    public void add(CacheRef newRef)
    {
        // Marked dirty before it is listed.
        newRef.getCachedObject().setDirty(true);
        m_refs.addElement(newRef);

        // The map is keyed by object ID; a second ref with the same ID replaces the first here,
        // though both stay in the vector.
        m_idHashedRefs.put(new Integer(newRef.getCachedObject().getID()), newRef);
    }// end of CacheRefCollection.add

    ///////////////////////////////////////////////////////////////////////////////
    // This method finds a cache ref based on the object ID its cache.
    ///////////////////////////////////////////////////////////////////////////////
    public CacheRef getByID(int objectID)
    {
        // This lazily populates.
        populate();

        // Do we need to rebuild the hashtable first?
        if (m_idHashtableTimestamp < m_timestamp)
        {
            // Initialize
            int size = m_refs.size();
            // With no refs, an empty map is swapped in.
            if (size > 0)
            {
                // A new map is filled aside and swapped in whole, so readers never see a
                // half-built one.
                final Variant.TSHashMap idHashedRefs = new Variant.TSHashMap(size);

                // Populate
                Object[] objects = m_refs.toArray();
                // Iterates a snapshot array, so concurrent adds to the vector do not disturb the
                // loop.
                for (int i = 0; i < objects.length; i++)
                {
                    CacheRef ref = (CacheRef)objects[i];
                    // For duplicate IDs the later ref wins.
                    idHashedRefs.put(new Integer(ref.getCachedObject().getID()), ref);
                }

                // Done. (Assign as an atomic op to avoid "sync" below.)
                m_idHashedRefs = idHashedRefs;
                // The map is not rebuilt again until a refresh or setTimestamp raises m_timestamp
                // above this.
                m_idHashtableTimestamp = m_timestamp;

            }// end of if size > 0
            else
            {
                m_idHashedRefs = new Variant.TSHashMap();
                m_idHashtableTimestamp = m_timestamp;
            }

        }// end of if hashtable timestamp updated

        // Consult the hashtable.
        // ..Don't synchronize, it's atomic.
        return (CacheRef)m_idHashedRefs.get(new Integer(objectID));

    }// end of getByID

    ////////////////////////////////////////////////////////////////////////////
    // This method gets whether the specified object ID is contained by this
    // collection.
    ////////////////////////////////////////////////////////////////////////////
    public boolean contains(int objectID)
    {
        // Neither populates nor rebuilds; it answers from the map as it stands, so an unpopulated
        // collection reports false.
        return (m_idHashedRefs == null) ?
                false : m_idHashedRefs.containsKey(new Integer(objectID));

    }// end of contains

    ////////////////////////////////////////////////////////////////////////////
    // This method initializes our properties.
    ////////////////////////////////////////////////////////////////////////////
    private void initialize()
    {
        m_cache = null;
        m_repository = null;
        // All collections start empty with timestamp 0, meaning not populated.
        m_refs = new Vector();
        m_timestamp = 0;
        m_idHashedRefs = new Variant.TSHashMap();
        m_idHashtableTimestamp = 0;

    }// end of initialize

    ///////////////////////////////////////////////////////////////////////////////
    // This method gets the cache refs.
    ///////////////////////////////////////////////////////////////////////////////
    public Vector getRefs()
    {
        // Returns the live vector, not a copy; changes made through it bypass the ID map.
        return m_refs;
    }// end of CacheRefCollection.getRefs

    ///////////////////////////////////////////////////////////////////////////////
    // This method gets the timestamp.
    ///////////////////////////////////////////////////////////////////////////////
    public long getTimestamp()
    {
        return m_timestamp;
    }// end of CacheRefCollection.getTimestamp

    ///////////////////////////////////////////////////////////////////////////////
    // This method sets the timestamp.
    ///////////////////////////////////////////////////////////////////////////////
    public void setTimestamp(long timestamp)
    {
        // Setting 0 makes the next populate refresh; a value above the table timestamp forces the
        // next getByID to rebuild.
        m_timestamp = timestamp;
    }// end of CacheRefCollection.setTimestamp

}// end of CacheRefCollection.java

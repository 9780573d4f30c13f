package com.cylavan;

import java.util.Vector;

/**
 * Adds a name-to-ref table, which is rebuilt lazily whenever the collection's timestamp moves past
 * the one recorded at the last build.
 */
class NamedCacheRefCollection extends CacheRefCollection {
    /**
     * Construct a new empty NamedCacheRefCollection
     * @param f The cache owning the collection
     * @param root The root object of the collection
     */
    public NamedCacheRefCollection(ReferenceFactoryCache f, Object root) {
        super(f, root);
        m_nameHashedRefs = new Variant.TSHashMap();
        m_nameHashtableTimestamp = 0;
    }

    NamedCacheRefCollection(NamedCacheRefCollection parent) {
        super(parent);
        m_nameHashedRefs = null;
        // The table is left null and the timestamp is set one below the parent's (for example 4
        // against 5). This forces the first getByName to rebuild before the table is read.
        m_nameHashtableTimestamp = getTimestamp() - 1;
    }

    /**
     * Reset this collection and its name lookup table.
     */
    @Override
    public void clear() {
        super.clear();
        // Resetting to 0 with an empty table means a rebuild happens once the timestamp exceeds 0.
        m_nameHashtableTimestamp = 0;
        m_nameHashedRefs = new Variant.TSHashMap();
    }

    /**
     * Return the NamedCacheRef instance having the specified name.
     * @param refName The name of the referenced item.
     * @return NamedCacheRef The matching instance, or null if none exists.
     */
    public NamedCacheRef getByName(String refName) {
        populate();

        if (m_nameHashtableTimestamp < getTimestamp()) {
            // the set of refs have changed, recreate the name hashtable
            //
            Vector refs = getRefs();
            int count = refs.size();
            Variant.TSHashMap hashtable = new Variant.TSHashMap(count);
            // Iterates a snapshot array rather than the vector itself.
            Object[] itemArray = refs.toArray();
            for (int i=0; i<itemArray.length; i++) {
                NamedCacheRef ref = (NamedCacheRef)itemArray[i];
                // If two refs share a name, the later one replaces the earlier in the table.
                hashtable.put(ref.getRefName(), ref);
            }
            m_nameHashedRefs = hashtable;
            m_nameHashtableTimestamp = getTimestamp();
        }

        return (NamedCacheRef)m_nameHashedRefs.get(refName);
    }

    /**
     * Return the NamedCacheRef instance having the specified name, ignoring case.
     * Note: getByName() is much faster than this method, and should be used whenever possible.
     * @param refName The name of the referenced item.
     * @return NamedCacheRef An instance of NamedCacheRef
     */
    public NamedCacheRef getByNameIgnoreCase(String refName) {
        // A null or empty name returns null without populating the collection.
        if (refName == null || refName.equals("")) {
            return null;
        }

        NamedCacheRef result = null;

        // try to match first using the hashtable.  if this succeeds, then there is no
        // casing issue.  if this fails, then test the strings for case-insensitive equality
        //
        result = getByName(refName);
        if (result != null) {
            return result;
        }

        // we dont have an exact name match -- so now do an O(n) search using ignoreCase compares.
        //
        Object[] keys = m_nameHashedRefs.keys();
        // Relies on getByName having just refreshed the table. If several names match ignoring
        // case, the first one in keys() order is returned.
        for (int i = 0; i < keys.length; i++) {
            String key = (String) keys[i];
            if (key.equalsIgnoreCase(refName)) {
                result = (NamedCacheRef)m_nameHashedRefs.get(key);
                break;
            }
        }
        return result;
    }

    //
    // Data members
    //
    // The hashtable of refs maintained for name based cached lookups
    private Variant.TSHashMap m_nameHashedRefs;
    // Timestamp of the collection when the name hashtable was last built
    private volatile long m_nameHashtableTimestamp;
}

/*
 * Loads every resource through one subclass-supplied fetchAll call rather than by ID. A refresh
 * stores each fetched object in the cache, matches the caller's references to those objects' IDs,
 * then updates the references in place. Per-ID fetch is reported as an internal error.
 */
package com.cylavan;

import com.cylavan.util.Assert;

import java.util.Vector;

abstract class SimpleSecureResourceCache extends SecureResourceCache
{
    public SimpleSecureResourceCache(final CacheManager cman, final int caps)
    {
        super(cman, caps);
    }

    protected Cacheable[] fetch(final Object recipe, final int[] ids)
    {
        Assert.internalError("SimpleSecureResourceCache.fetch()"); //NLS
        return new Cacheable[0];
    }

    public abstract Cacheable[] fetchAll(final Object recipe);

    public void refreshAllImpl(final Object recipe, final Vector references, final long timeout)
    {
        final Cacheable[] fetched = fetchAll(recipe);
        for (int i = 0, e = fetched.length; i < e; i++)
            set(fetched[i]);
        final int[] ids = new int[fetched.length];
        for (int i = 0, e = ids.length; i < e; i++)
            ids[i] = fetched[i].getID();
        // When resolveReferencesToIDs returns true, each entry is swapped for the instance now
        // cached under its ID, so updateInPlace receives cached objects.
        if (resolveReferencesToIDs(references, ids))
        {
            for (int i = 0, e = ids.length; i < e; i++)
                fetched[i] = getCached(ids[i]);
        }
        updateInPlace(recipe, references, fetched);
    }

    public void refresh(final Object recipe, final Vector references)
    {
        refreshAllImpl(recipe, references, 0);
    }
}

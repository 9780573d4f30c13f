package com.cylavan;

import java.util.Vector;

/**
 * The global cache starts dirty, so the first refreshAll always does a full refresh.
 */
abstract class GlobalCache extends ReferenceFactoryCache
{
    /*
     *  The dirty state of the global cache is kept separately from the
     *  local cache state of a CacheBase object.
     */
	private boolean m_bCacheDirty = true;

	/**
	 * @param  cacheBaseParent  Parent of the object containing the cache.
	 * @param  nCacheID         ID of the global cache.
	 */
	public GlobalCache(CacheManager cacheBaseParent, int nCacheID)
	{
		super(cacheBaseParent, nCacheID);
	}

	public GlobalCache(CacheManager cacheBaseParent)
	{
		super(cacheBaseParent);
	}

	/**
	 * Set the dirty state of the global cache, ie it is out-of-date and needs 
	 * refreshing.
	 * @param	bDirty			
	 */
	public void setCacheDirty(boolean bDirty)
	{
		m_bCacheDirty = bDirty;
	}
	
	/**
	 * Return the dirty state of the global cache, ie its items are out-of-date 
	 * and need refreshing.
	 * @return	bDirty			
	 */
	public boolean getCacheDirty()
	{
		return m_bCacheDirty;
	}

    /* override */
	public synchronized void setObjectDirty(int nID)
	{
		super.setObjectDirty(nID);
		// A single dirty object marks the whole global cache dirty, so the next refreshAll does a
		// full refresh rather than an in-place update.
		setCacheDirty(true);
	}
	
    public synchronized void setAllDirty()
    {
        super.setAllDirty();
        setCacheDirty(true);
    }

    /* override */
	public synchronized boolean isRefreshAllRequired(Vector refs, long lTimestamp)
	{
		// if the cache is dirty refresh everything, ignoring the list of references
		if (getCacheDirty())
			return true;
			
		return super.isRefreshAllRequired(refs, lTimestamp);
	}
	
	public long refreshAll(Object parent, Vector refs, long lTimestamp)
	{
		if (isRefreshAllRequired(refs, lTimestamp))
		{
			// an in-place update is only used when the global cache is clean
			if (!getCacheDirty() && isMPXAvailable())
			{
				// the global cache is clean and mpx is available so do an in-place update
				int[] ids=getCachedIDs();
				resolveReferencesToIDs(refs, ids);
				updateInPlace(parent, refs, getCached(ids));
			}
			else
			{
				// either the cache is dirty or mpx is not available: do a full refresh
				// The flag is cleared before refreshAllImpl runs, so an object marked dirty meanwhile
				// keeps the cache dirty; if refreshAllImpl throws, the cache is marked dirty again
				// and the next call tries a full refresh again.
				synchronized (this)
				{
					setCacheDirty(false);
				}
				boolean bRefreshed = false;
				try
				{
					refreshAllImpl(parent, refs, lTimestamp);
					bRefreshed = true;
				}
				finally
				{
					if (!bRefreshed)
						setCacheDirty(true);
				}
			}
		}
		
		// pass back the parent's timestamp
		long lNewTimestamp = getParent().getTimestamp();
		// The parent's timestamp is returned whether or not anything was refreshed.
		return lNewTimestamp;
	}
 
	abstract void refreshAllImpl(Object parent, Vector refs, long lTimestamp);
}

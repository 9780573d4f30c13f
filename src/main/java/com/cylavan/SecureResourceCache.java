package com.cylavan;

import java.util.Vector;

/**
 * This Resource Cache controls access to all resources that are exposed in the context of a secure project.
 * 
 *
 */
abstract class SecureResourceCache extends ReferenceFactoryCache
{

	/**
	 * Construct a resource cache with a specified (variable) resource type.
	 * 
	 * @param a_parent The parent cache manager
	 * @param a_nResourceType The resource type
	 */
	public SecureResourceCache(CacheManager a_parent, int a_nResourceType)
	{
		super(a_parent, a_nResourceType);
	}

	/**
	 * Construct a resource cache.
	 * 
	 * @param a_parent The parent cache manager
	 */
	public SecureResourceCache(CacheManager a_parent)
	{
		super(a_parent);
	}
	
	/**
	 * Time Stamp of the Resource Cache Entries (set to 0 on construction)
	 */
	private long m_timestampIDs = 0;
	
	
	/**
	 * Returns the time stamp of the last ID modification.
	 */
	public synchronized long getIDsLastModified()
	{	
		return m_timestampIDs;
	}
	
	public synchronized long setIDsModified()
	{	
		// The parent's clock is used so that this value can be compared with the timestamps
		// callers pass to refreshAll.
		m_timestampIDs = getParent().getTimestamp();
		
		return m_timestampIDs;
	}
	
	public void setAllDirty()
	{
		super.setAllDirty();
		
		// A later timestamp is recorded here, so any caller timestamp older than this forces a
		// full refresh.
		setIDsModified();
	}
	
	public boolean isRefreshAllRequired(Vector a_ids, long a_timestamp)
	{
		// For example, a caller last synced at 100 after IDs changed at 150 gets a refresh,
		// because 100 < 150.
		return super.isRefreshAllRequired(a_ids, a_timestamp) || (a_timestamp < getIDsLastModified());
	}

	public long refreshAll (Object a_context, Vector a_ids, long a_timestamp)
	{
		if(isRefreshAllRequired(a_ids, a_timestamp))
		{
			// a full refresh is needed without a timestamp, after an ID change or without MPX
			if(a_timestamp == 0 || a_timestamp < getIDsLastModified() || !isMPXAvailable())
			{
				refreshAllImpl(a_context, a_ids, a_timestamp);
			}
			else
			{
				// otherwise, the cache has been synchronized with the server before
				refresh(a_context, a_ids);
			}
		}
		
		// Callers pass this value back as a_timestamp on their next call.
		return getParent().getTimestamp();
	}

	/**
	 * Performs the full refresh; must be implemented by the concrete cache.
	 * 
	 */
	public abstract void refreshAllImpl(Object a_context, Vector a_ids, long a_timestamp);

}

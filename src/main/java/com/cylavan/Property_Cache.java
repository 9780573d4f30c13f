package com.cylavan;

import com.cylavan.util.Assert;

/**
 * Property cache.
 */
final class Property_Cache extends Cache {
	public Property_Cache(Server_CacheManager manager) 
	{
		super(manager);
	}
	/**
	 * Stores the given property meta data in the cache and returns the cached entry.
	 */
	public Property.MetaData setPropertyData(Property.MetaData metaData) 
	{
		return (Property.MetaData) super.set(metaData);
	}

    public Property_Cache(Server_CacheManager manager, int nInitialCapacity) 
	{
		super(manager, nInitialCapacity);
	}

	/**
	 * This cache has no loader. Entries must be stored with setPropertyData(), and any cache miss
	 * that reaches here is an internal error.
	 */
	protected Cacheable[] fetch(Object key, int[] refObj) 
	{
		Assert.internalError("Property_Cache.fetch()");
		return new Cacheable[0];
	}
}

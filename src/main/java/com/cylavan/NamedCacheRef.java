package com.cylavan;

/**
 * A CacheRef whose object is also found by name. NamedCacheRefCollection keys its refs by
 * getRefName().
 */
public abstract class NamedCacheRef extends CacheRef
{
	NamedCacheRef(NamedCacheable obj)
	{
		super(obj);
	}

	/**
	 * The name under which this ref is found.
	 */
	abstract String getRefName();
}

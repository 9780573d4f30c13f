package com.cylavan;

/**
 * A Cacheable that carries a name, the object held by a NamedCacheRef.
 */
abstract class NamedCacheable extends Cacheable
{
	abstract String getName();
}

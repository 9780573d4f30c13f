/*
 * Abstract cache reference to a tenant-scoped item; its tenant is -1 unless a subclass overrides
 * getTenant.
 */
package com.cylavan;

abstract class TenantCacheRef extends CacheRef {
	int getTenant() {
		return -1;
	}

	TenantCacheRef(TenantCacheable item) {
		super(item);
	}

	protected TenantCacheRef(Server server, TenantCacheable item) {
		super(item);
	}
}

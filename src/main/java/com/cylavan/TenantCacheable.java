/*
 * Cacheable item that must report the tenant it belongs to.
 */
package com.cylavan;

abstract class TenantCacheable extends Cacheable {
	abstract int getTenant();
}

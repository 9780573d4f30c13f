package com.cylavan;

import java.util.Vector;

/**
 * A reference collection that additionally indexes its references by tenant.  The tenant index is rebuilt
 * lazily, only when the collection has changed since it was last built.
 */
class TenantCacheRefCollection extends CacheRefCollection {
	/** Tenant ID to vector of references. */
	private Variant.TSHashMap m_tenantHashedRefs = new Variant.TSHashMap();

	/**
	 * Collection timestamp at the last tenant index build. A value older than getTimestamp means
	 * the index is stale.
	 */
	private long m_tenantHashtableTimestamp;

	TenantCacheRefCollection(ReferenceFactoryCache cache, Object owner) {
		super(cache, owner);
		this.m_tenantHashtableTimestamp = 0L;
	}

	/**
	 * The copy starts with a stamp one below the timestamp, so the first getByTenant call rebuilds
	 * the index.
	 */
	TenantCacheRefCollection(TenantCacheRefCollection other) {
		super(other);

		/* Force a rebuild on the first getByTenant() call, but build it only
		 when asked.
		 */

		this.m_tenantHashtableTimestamp = this.getTimestamp() - 1L;
	}

	public void clear() {
		super.clear();

		m_tenantHashtableTimestamp = 0L;
		m_tenantHashedRefs = new Variant.TSHashMap();
	}

	public void populate(Integer tenant) {
		// Reloads everything when the timestamp is 0 or the tenant is not yet indexed, marking the
		// whole cache dirty.
		if (m_timestamp == 0L || !m_tenantHashedRefs.containsKey(tenant)) {
			m_timestamp = 0L;
			m_cache.setAllDirty();
			this.refresh();
		}
	}

	public Vector getByTenant(Integer tenant) {
		// populate or regenerate hashtables without disturbing super class fields:

		this.populate(tenant);

		// A rebuild also replaces the ID index, so both maps come from the same snapshot.
		if (m_tenantHashtableTimestamp < this.getTimestamp() || !m_tenantHashedRefs.containsKey(tenant)) {
			int size = m_refs.size();

			// With no references, both maps are replaced by empty ones.
			if (size > 0) {
				Variant.TSHashMap tenantHashedRefs = new Variant.TSHashMap();

				Object[] refs = m_refs.toArray();
				Variant.TSHashMap idHashedRefs = new Variant.TSHashMap(size);

				for (int i = 0; i < refs.length; ++i) {
					TenantCacheRef one = (TenantCacheRef) (refs[i]);
					Vector tenantRefs = null;
					Integer oneTenant = Variant.toInteger(one.getTenant());

					if (!tenantHashedRefs.containsKey(oneTenant)) {
						tenantRefs = new Vector();
						tenantRefs.add(one);
						tenantHashedRefs.put(oneTenant, tenantRefs);
					} else {
						tenantRefs = (Vector) tenantHashedRefs.get(oneTenant);
						tenantRefs.add(one);
					}

					idHashedRefs.put(new Integer(one.getCachedObject().getID()), one);
				}

				this.m_tenantHashtableTimestamp = this.getTimestamp();
				m_idHashedRefs = idHashedRefs;
				m_tenantHashedRefs = tenantHashedRefs;
			} else {
				this.m_tenantHashtableTimestamp = this.getTimestamp();
				m_idHashedRefs = new Variant.TSHashMap();
				m_tenantHashedRefs = new Variant.TSHashMap();
			}
		}
		// Null when the tenant has no references.
		return (Vector) m_tenantHashedRefs.get(tenant);
	}

	/**
	 * Get a reference by ID, only if it belongs to the given tenant.
	 */
	public CacheRef getByID(int ID, int tenantID) {
		TenantCacheRef maybe = (TenantCacheRef) super.getByID(ID);

		if (maybe != null && maybe.getTenant() == tenantID)
			return maybe;
		else
			return null;
	}
}

package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.QuickSort;

import java.util.Vector;

//@:ignore(*)
//@:publish(nativecode)
/**
* Cache base class.
*/
abstract class Cache
{
	/**
	 * Entries are keyed by Integer ID and hold at most one instance per ID; set() decides which
	 * instance stays.
	 */
	private CacheManager m_parent;
	protected Variant.TSHashMap m_contents;
	private long m_lastModified = 0;
	/**
	 * Guards only m_lastModified.
	 */
	private Object m_sync = new Object();

	/**
	* Cache constructor.
	* @param parent Cache's parent.
	* @param size Initial size.
	*/
	public Cache(CacheManager parent, int size)
	{
		m_parent = parent;
		m_contents = new Variant.TSHashMap(size);
	}

	/**
	* Cache constructor.
	* @param parent Cache's parent.
	*/
	public Cache(CacheManager parent)
	{
		m_parent = parent;
		m_contents = new Variant.TSHashMap();
	}

	/**
	* Fetch a single item.
	* @param fetcher The object that's fetching the item; used by classes
	* that implement {@link #isFetchRequired} to determine if an object
	* needs to be fetched.
	* @param id ID of item to fetch.
	* @return Object fetched or cached.
	*/
	public Cacheable get(Object fetcher, int id)
	{
		// Returns null when the item is neither cached nor fetched.
		int[] batch = new int[]{ id };
		Cacheable[] result = get(fetcher, batch);
		if (result != null && result.length == 1)
			return result[0];
		return null;
	}

	/**
	* Get a batch of objects.
	* @param fetcher The object that's fetching the item; used by classes
	* that implement {@link #isFetchRequired} to determine if an object
	* needs to be fetched.
	* @param q Array of item IDs to fetch.
	* @return An array of items, in the order listed in q. Items whose fetch
	* failed are contained in the array as null elements.
	*/
	public Cacheable[] get(Object fetcher, int[] q)
	{
		// r lines up with q by position; entries that are not refetched keep their cached value.
		Cacheable[] r = getCached(q);
		int newLength = q.length;
		int[] newQ = q;

		// without MPX, every requested object is fetched.
		if (isMPXAvailable())
		{
			// determine which objects are uncached or need refreshing. we will
			// fetch them individually, or in a single batch fetch.
			newLength = 0;
			// IDs are collected in q order, so newQ is an ordered subsequence of q, which the
			// merge below relies on.
			int[] tmpQ = new int[q.length];
			Cacheable c;

			for (int i = 0; i < q.length; i++)
			{
				c = r[i];

				if (c == null || isFetchRequired(c, fetcher))
					tmpQ[newLength++] = q[i];
			}

			// if only some of the objects need fetching, build a smaller ID list.
			if (newLength > 0 && newLength < q.length)
			{
				// When every ID needs fetching, q itself goes to fetch without a copy.
				newQ = new int[newLength];

				for (int i = 0; i < newLength; i++)
					newQ[i] = tmpQ[i];
			}
		}

		// This also covers an empty q, which returns an empty array without a fetch.
		if (newLength == 0)
			return r;

		// fetch the objects that are required.
		Cacheable[] s = fetch(fetcher, newQ);

		// fetch must return one element per requested ID, in request order; a null element stands
		// for a failed fetch.
		if (s.length != newLength)
			Assert.internalError("Cache.get(), fetch() returned "+s.length+
				" objects; should have returned "+newLength+".");

		int i = 0;
		int j = 0;

		// j walks q and i walks newQ, and each fetched object lands at the next position of q with
		// its ID. Example: q={4,9,7} and newQ={9,7} put s[0] in r[1] and s[1] in r[2].
		while (i < newLength)
		{
			if (q[j] == newQ[i])
				r[j] = set(s[i++]);

			j++;
		}

		return r;
	}

	/**
	* Return a single cached object, or null if not cached.
	* @return Object that has been fetched, might be cached already. Note
	* that a non-null object does not guarantee, necessarily, that the
	* cache's contents are up to date, just that the object has been
	* fetched. This is changeable by implementing the {@link #isFetchRequired}
	* method.
	*/
	public Cacheable getCached(int id)
	{
		return (Cacheable)m_contents.get(new Integer(id));
	}

	/**
	* Return all cacheable objects that are cached, or null if not cached.
	* @return An array of {@link Cacheable} objects that correspond to item IDs in
	* q. If an object was not cached, it is set to null.
	*/
	public Cacheable[] getCached(int[] q)
	{
		int count = q.length;
		Cacheable[] r = new Cacheable[count];

		for (int i = 0; i < count; i++)
			r[i] = getCached(q[i]);

		return r;
	}

	/**
	* Determine if a fetch is required. By default, this method
	* returns item.{@link Cacheable#isDirty isDirty()}.
	*/
	public boolean isFetchRequired(Cacheable item, Object fetcher)
	{
		return item.isDirty();
	}

	/**
	* Set an object in the cache. If the cache already contained an equal value, the
	* previous value is returned. If the cache did not contain it, then newValue
	* is returned. Dirty flags on cacheable items are updated accordingly.
	*/
	public Cacheable set(Cacheable newValue)
	{
		// Null input returns null and leaves the cache unchanged.
		Cacheable ret = null;

		if (newValue != null)
		{
			Integer id = Variant.toInteger(newValue.getID());
			ret = (Cacheable)m_contents.get(id);

			// if objects differ, update.
			if (ret == null || !newValue.isEqualTo(ret))
			{
				// The stored entry is marked current, and the entry it replaces is dirtied so
				// holders of the old instance can see it is stale.
				newValue.setDirty(false);
				m_contents.put(id, newValue);
				setModified();

				// dirty the replaced entry.
				if (ret != null)
					ret.setDirty(true);
				ret = newValue;
			}
			else
			{
				// an equal entry is already cached; keep it and mark it current.
				ret.setDirty(false);
			}
		}

		return ret;
	}

	/**
	* Mark a cached object as dirty.
	*/
	public void setObjectDirty(int id)
	{
		// An uncached ID is a no-op, and the modified time is not touched.
		Cacheable object = getCached(id);

		if (object != null)
		{
			object.setDirty(true);
			setModified();
		}
	}

	/**
	* Mark all cached objects as dirty.
	*/
	public void setAllDirty()
	{
		Object[] vCacheChanged = m_contents.values();

		for (int i = 0; i < vCacheChanged.length; i++)
			((Cacheable)vCacheChanged[i]).setDirty(true);

		// The modified time is bumped even when the cache is empty.
		setModified();
	}

	/**
	* Discard an item from the cache.
	* @param id Item to discard.
	*/
	public void discard(int id)
	{
		Integer intID = new Integer(id);
		// The removed entry is dirtied because refs may still hold it; the modified time is not
		// updated.
		Cacheable ret = (Cacheable)m_contents.remove(intID);

		if (ret != null)
			ret.setDirty(true);
	}

	/**
	* Discard all entries from the cache.
	*/
	public void discardAll()
	{
		// Replaces the map rather than clearing it; dropped entries are not dirtied and the
		// modified time stays the same.
		m_contents = new Variant.TSHashMap();
	}

	/**
	* Refresh items in the cache.
	* @param fetcher The fetcher for the operation.
	* @param v Vector of {@link CacheRef} objects that need to be refreshed.
	*/
	public void refresh(Object fetcher, Vector v)
	{
		// With no refs, or with MPX and nothing dirty, nothing is fetched.
		if (isRefreshRequired(v))
			internalRefresh(fetcher, v);
	}

	public void internalRefresh(Object fetcher, Vector v)
	{
		Vector vv = new Vector();
		Vector vInt = new Vector();
		Object[] vHandleArray = v.toArray();
		CacheRef ref;
		Cacheable obj;

		for (int i = 0; i < vHandleArray.length; i++)
		{
			ref = (CacheRef)vHandleArray[i];
			obj = ref.getCachedObject();

			// Refs with no cached object or a negative ID are skipped. vv and vInt grow together,
			// so fetched element i belongs to ref i in vv.
			if (obj != null && obj.getID() > -1)
			{
				vv.add(ref);
				vInt.add(new Integer(obj.getID()));
			}
		}

		updateInPlace(fetcher, vv, get(fetcher, toInteger(vInt)));
	}

	private static int[] toInteger(Vector v)
	{
		int[] ret = new int[v.size()];

		for (int i = 0; i < v.size(); i++)
			ret[i] = ((Integer)v.get(i)).intValue();

		return ret;
	}

	/**
	* Point each ref in v at the corresponding fetched object, if it differs.
	* If objects and v differ in length, no refs are updated.
	* @param fetcher The operation's fetcher, passed along to
	* {@link #updateCachedObject}.
	* @param v Each element in v must be the {@link CacheRef}
	* to correspond to objects[i].
	* @param objects The objects to replace; assume that objects correspond to
	* the refs in v.
	*/
	public void updateInPlace(Object fetcher, Vector v, Cacheable[] objects)
	{
		Object[] vHandleArray = v.toArray();
		CacheRef ref;
		Cacheable old;
		Cacheable f;

		for (int i = 0; i < vHandleArray.length; i++)
		{
			ref = (CacheRef)vHandleArray[i];
			old = ref.getCachedObject();

			f = (objects.length == vHandleArray.length ? objects[i] : null);

			// The same instance needs no update, and a null element (a failed fetch) leaves the
			// ref as it was.
			if (f != null && old != f)
				updateCachedObject(fetcher, ref, f);
		}
	}

	/**
	* Update a ref to point to a cached item.
	* @param fetcher The fetcher for the operation.
	* @param ref Reference to update.
	* @param newest Newest data to update ref with.
	*/
	public void updateCachedObject(Object fetcher, CacheRef ref, Cacheable newest)
	{
		ref.setCachedObject(newest);
	}

	/**
	* Return true if MPX is in use for this cache.
	*/
	public boolean isMPXAvailable()
	{
		return getParent().useMPX(this);
	}

	/**
	* Return true if refresh will need to do some work, false if all
	* elements are up to date and no refresh is required.
	* @param v Vector of {@link CacheRef} objects whose caches may need to be
	* refreshed.
	*/

	public boolean isRefreshRequired(Vector v)
	{
		return isRefreshRequired(v.toArray());
	}

	/**
	* Return true if refresh will need to do some work, false if all
	* elements are up to date and no refresh is required.
	* @param v Array of {@link CacheRef} objects whose caches may need to be
	* refreshed.
	*/
	public boolean isRefreshRequired(Object[] v)
	{
		if (v.length == 0)
			return false;

		// Without MPX any non-empty list needs a refresh; with MPX only a list holding a dirty
		// object does. Every ref must have a cached object here.
		boolean ret = true;

		if (isMPXAvailable())
		{
			ret = false;

			for (int i = 0; i < v.length; i++)
				if (((CacheRef)v[i]).getCachedObject().isDirty())
				{
					ret = true;
					break;
				}
		}

		return ret;
	}

	/**
	* Return true if a refresh of a single item is required.
	* @param source A CacheRef.
	*/
	public boolean isRefreshRequired(CacheRef source)
	{
		// without MPX, always refresh.
		if (!isMPXAvailable())
			return true;

		return source.getCachedObject().isDirty();
	}

	/**
	* Fetch a batch of items.
	* @param fetcher The original fetcher (or null, if fetch was called directly).
	* @param ids Items to fetch.
	* @return Fetched items, translated into Cacheable objects.
	*/
	protected abstract Cacheable[] fetch(Object fetcher, int[] ids);

	/**
	* Return an array of cached object IDs.
	* @return An array of cached ID numbers.
	*/
	public int[] getCachedIDs()
	{
		Object[] objects = m_contents.keys();
		int count = objects.length;
		int[] ret = new int[count];
		Integer value;

		for (int i = 0; i < objects.length; i++)
		{
			value = (Integer)objects[i];
			// Filled from the end, so IDs come out in reverse keys() order.
			ret[--count] = value.intValue();
		}

		return ret;
	}

	/**
	* Return this cache's parent.
	*/
	public CacheManager getParent()
	{
		return m_parent;
	}

	/**
	* Get the timestamp at which the cache contents were last modified, or 0
	* if the cache has not been modified.
	*/
	public long getLastModified()
	{
		long ret;
		synchronized (m_sync)
		{
			ret = m_lastModified;
		}
		return ret;
	}

	/**
	* Set the last modified time for this cache to the parent's current timestamp.
	*/
	public void setModified()
	{
		setModified(getParent().getTimestamp());
	}

	public void setModified(long ifSet)
	{
		synchronized (m_sync)
		{
			// The timestamp only moves forward: a stored 100 with ifSet 90 stays 100. A value of 0
			// means never modified.
			if (ifSet > m_lastModified)
				m_lastModified = ifSet;
		}
	}

	/**
	* Dump cache to stdout.
	*/
	public void dump()
	{
		// create array of IDs sorted, so that we can consistently compare dumps.
		Object[] temp = m_contents.keys();
		int[] ids = new int[temp.length];
		int i = 0;
		Integer id;

		for (int j = 0; j < temp.length; j++)
		{
			id = (Integer)temp[j];

			ids[i++] = id.intValue();
		}

		QuickSort.sortInts(ids);

		// print the IDs out in numerical order.
		for (int j = 0; j < ids.length; j++)
		{
			id = ids[j];
			Cacheable c = (Cacheable)m_contents.get(new Integer(id.intValue()));
			System.out.println("    ["+id+"]: "+debugInfo(c));
		}
	}

	public static String debugInfo(Cacheable cacheable)
	{
		if (cacheable != null)
		{
			// The identity hash tells instances apart, and " (*)" marks a dirty entry.
			return "#"+
				Integer.toHexString(
				System.identityHashCode(cacheable))+
				(cacheable.isDirty() ? " (*)" : "");
		}

		return "null";
	}
}

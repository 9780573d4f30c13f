package com.cylavan;

import java.util.Vector;

/**
* This class provides common services for caches of objects which internally organize references
* to managed objects that are referred to by multiple parents (e.g. the Requests returned by a selection,
* the Items returned by a folder, etc.)  This class allows the Cache class to deal with
* the pivot points while allowing subclasses to deal with the lists that both parents and children
* have to deal with.
*/
abstract class ReferenceFactoryCache extends Cache
{
	public ReferenceFactoryCache(CacheManager mgr, int commandTimeout)
	{
		super(mgr, commandTimeout);
	}

	public ReferenceFactoryCache(CacheManager mgr)
	{
		super(mgr);
	}

	/**
	* Called to refresh the cache and all of its entries.
	* @param cached the Cache Reference which is refreshing the objects being cached.
	* @param entries the current entries.
	* @param timeOfLastRefresh the timestamp of the most recent refresh.
	* @return the timestamp of the data returned from the most recent command used.
	*/
	abstract long refreshAll(Object cached, Vector entries, long timeOfLastRefresh);

	/**
	* Determines whether a refresh of the entire cache is necessary.
	* @param entries the current entries.
	* @param timeOfLastRefresh the timestamp, in server time, of the most recent refresh.
	* @return true if a refresh is required; otherwise, false
	*/
	public boolean isRefreshAllRequired(Vector entries, long timeOfLastRefresh)
	{
		// A refresh is needed if nothing was ever fully retrieved, if MPX is unavailable, or if
		// the cache is newer. For example, a refresh at 100 with the cache modified at 120 needs a
		// refresh.
		if(timeOfLastRefresh <= 0) return true;	//never ever retrieved the entire set of list items
		if(!isMPXAvailable()) return true;		//we don't hold onto wrappers - so we must refresh
		long tsCache = getLastModified();		//get most recently received information
		if ( timeOfLastRefresh < tsCache)
			return true;
		return false;
	}

	/**
	* Puts the entries into the indicated sequence.
	* @param entries the vector of entries (Object[] possible) to rearrange.
	* @param ordered an array of IDs corresponding to the artifacts represented by the entries list in the order desired.
	* @return true if any change occurred to the list; otherwise, false
	*/
	public boolean resolveReferencesToIDs(Vector entries, int[] ordered)
	{
		Vector gone;
		boolean result;

		gone = new Vector();
		result = resolveReferencesToIDs(entries, ordered, gone);
		// Entries missing from the ordered IDs are discarded from the cache by ID.
		if (gone != null && gone.size() > 0)
		{
			//Since an explicit request for refresh was not made, we'll treat missing entries as stale.
			Object[] objects = gone.toArray();
			for (int i = 0; i < objects.length; i++)
				discard(((CacheRef)objects[i]).getCachedObject().getID());
		}
		return result;
	}

	/**
	* Puts the entries into the indicated sequence and reports on those that were deleted.
	* @param entries the vector of entries (Object[] possible) to rearrange.
	* @param ordered an array of IDs corresponding to the artifacts represented by the entries list in the order desired.
	* @param removedRefs receives the entries that are no longer present; may be null.
	* @return true if any change occurred to the list; otherwise, false
	*/
	public static boolean resolveReferencesToIDs(Vector entries, int[] ordered, Vector removedRefs)
	{
		Object[] a;
		int i, j;

		if (entries.size() == 0)
			return true;	//No input, no output
		//Extract contents into array [a]
		a = entries.toArray();
		//Use a simple optimized test to check if they already match
		if (a.length <= ordered.length)
		{
			boolean gotMismatch = false;

			for (i = 0, j = 0; i < a.length; i++)
			{
				CacheRef ref = (CacheRef)a[i];
				if (ref == null)
				{
					gotMismatch = true;
					break;
				}
				// j walks ordered in step with the entries.
				if (ref.getCachedObject().getID() != ordered[j++])
				{
					gotMismatch = true;
					break;
				}
			}
			if (!gotMismatch)
				return a.length != ordered.length;	//If array filled the entire ordered array, then there
			//was a leading match (possibly not a complete match) and nothing changed; otherwise,
			//there are new items that we need to add.
		}
		//Use a map of unique IDs
		Integer n;
		Variant.TSHashMap map;
		int cOrdered;

		map = new Variant.TSHashMap();
		for (i = 0, cOrdered = ordered.length; i < cOrdered; i++)
		{
			int iID = ordered[i];
			n = new Integer(iID);
			map.put(n, n);
		}
		// This walks backwards so removals do not shift the indexes still to be visited. With
		// duplicate IDs in entries, only the last one is kept.
		for (i = a.length - 1; i >= 0; i--)
		{
			//Remove each ID we've seen
			CacheRef ref = (CacheRef)a[i];
			if (ref == null)
			{
				if (entries.size() > i)
					entries.removeElementAt(i);
				continue;
			}
			int id = ref.getCachedObject().getID();
			n = new Integer(id);
			if (map.containsKey(n))
				map.remove(n);
			else
			{
				//Deletion table: this one is no longer in the collection
				if (entries.size() > i)
					entries.removeElementAt(i);	//It may have been set as an independent array.  Vector should be lenient with us.
				if (removedRefs != null)
					removedRefs.addElement(ref);
			}
		}
		//Every element left in the map table is a new entry, so put it back
		int iOut;
		//Output will come from the new table
		a = entries.toArray();
		// ordered is rewritten with surviving entries first and new IDs filled in from the end.
		// For example, entries [5,7,8] and ordered [7,9,5] become entries [5,7] and ordered
		// [5,7,9].
		for (i = 0, iOut = 0; i < a.length; i++)
		{
			int id = ((CacheRef)a[i]).getCachedObject().getID();
			ordered[iOut++] = id;
		}
		//Members not found in the original  go to the back in arbitrary order (hashed as
		//as by the Hashtable)
		a = map.keys();
		for (i = 0; i < a.length; i++)
		{
			int iNew = ((Integer)map.get(a[i])).intValue();
			ordered[--cOrdered] = iNew;
		}
		map.clear();
		return true;
	}

	/**
	* Adds new entries for the wrappers beyond the current end of the entries list and makes sure
	* existing entries have updated info.
	*/
	public void updateInPlace(Object cachedObject, Vector entries, Cacheable[] argWrappers)
	{
		// Entries only grow here, and null wrappers past the current end get no entry.
		super.updateInPlace(cachedObject, entries, argWrappers);
		//entries list grows to be as long as the wrappers received
		int cEntries = entries.size(), c = argWrappers.length;
		for(int i = cEntries; i < c; ++i)
		{
			if(argWrappers[i] != null)
			{
				entries.addElement(newCacheRef(cachedObject, argWrappers[i]));
			}
		}
	}

	abstract CacheRef newCacheRef(Object cached, Cacheable item);
}

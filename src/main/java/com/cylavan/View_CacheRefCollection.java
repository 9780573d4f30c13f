/*
 * Holds the View objects of one project, backed by the server's shared View_Cache. Views with ID
 * -1 are hidden and indexed by full name, and all others are indexed by getKey.
 * Project_Cmd_GetViews reloads the list: it reads the server's pre-order hierarchy, builds
 * slash-joined full names, reuses existing View objects whose key matches, marks views that are
 * gone as deleted, links parents to children, and swaps the result in through copy. Two timestamps
 * track freshness, and 0 means never loaded. Setting the ID timestamp resets the properties
 * timestamp so that properties are fetched again. Without MPX, both refresh checks report that a
 * refresh is needed.
 */
package com.cylavan;

import com.cylavan.util.Assert;

import java.io.IOException;
import java.util.Vector;

/**
 * This class represents a collection of references to Views in the cache.
 */
final class View_CacheRefCollection
{
	private Project m_project;
	private Type m_type;
	private View.View_Cache m_cache;

	/**
	 * m_refs and m_refsEx hold the same views; m_refsEx is the form handed to the cache's
	 * isRefreshRequired. clear and copy replace both together.
	 */
	private Vector m_refs = new Vector ();
	private Variant.TSArray m_refsEx;

	private Variant.TSHashMap m_visibleViewsByKey;
	private Variant.TSHashMap m_hiddenViews;

	private long m_timestampIDs;
	private long m_timestampProperties;

	public View_CacheRefCollection (Project project)
	{
		m_refsEx = new Variant.TSArray ();
		m_visibleViewsByKey = new Variant.TSHashMap ();
		m_hiddenViews = new Variant.TSHashMap ();
		resetTimestamps ();

		m_project = project;
		Server server = m_project.getServer ();
		m_type = server.getTypes ().VIEW;
		m_cache = server.getServerCacheManager ().getViewCache (server);
	}

	/**
	 * Shares rather than clones the other collection's containers, so afterwards both objects
	 * refer to the same Vector and maps. apply uses this to swap freshly built state in under one
	 * lock.
	 */
	void copy (View_CacheRefCollection other)
	{
		m_project = other.m_project;
		m_type = other.m_type;
		m_cache = other.m_cache;

		m_refs = other.m_refs;
		m_refsEx = other.m_refsEx;

		m_visibleViewsByKey = other.m_visibleViewsByKey;
		m_hiddenViews = other.m_hiddenViews;

		m_timestampIDs = other.m_timestampIDs;
		m_timestampProperties = other.m_timestampProperties;
	}

	public void populateViews ()
	{
		if (getTimestampIDs () == 0)
			refreshDirtyViews ();
	}

	public boolean isPopulated ()
	{
		return getTimestampIDs () != 0;
	}

	public void populate ()
	{
		// On servers without ReleaseTwelveFive features this runs every time. populateViews still
		// reloads IDs only while the ID timestamp is 0, but populateProperties refreshes the whole
		// set.
		if (getTimestampIDs () == 0 || !getServer ().getSupportedFeatures ().supportsReleaseTwelveFiveFeatures ())
		{
			populateViews ();
			populateProperties ();
		}
	}

	public boolean isRefreshRequired ()
	{
		return isRefreshViewsRequired () || isRefreshPropertiesRequired ();
	}

	public void refresh ()
	{
		refreshViews ();
		refreshProperties (getServer ().getSupportedFeatures ().supportsReleaseTwelveFiveFeatures ());
	}

	public void clear ()
	{
		m_refs = new Vector ();
		m_refsEx = new Variant.TSArray ();
		m_visibleViewsByKey.clear ();
		m_hiddenViews.clear ();
		resetTimestamps ();
	}

	public static Object getKey (int id, String name)
	{
		// Visible views are keyed by their Integer ID alone and hidden ones by name. For example,
		// getKey(5, "A/B") gives Integer 5, while getKey(-1, "A/B") gives "A/B".
		return id == -1 ? name : new Integer (id);
	}

	public void discard ()
	{
		// Each view's entry is dropped from the shared cache. clear then resets the lists and
		// timestamps, so the next populate reloads from the server.
		View.View_Cache cache = getCache ();
		Object[] views = getRefs ().toArray ();
		for (int i = 0; i < views.length; i++)
		{
			View view = (View) views[i];
			int viewID = view.getCachedObject ().getID ();
			cache.discard (viewID);
		}
		// Discard the local copy of the views.
		clear ();
	}

	public Server getServer ()
	{
		return m_type.getServer ();
	}

	public Project getProject ()
	{
		return m_project;
	}

	public View.View_Cache getCache ()
	{
		return m_cache;
	}

	public Vector getRefs ()
	{
		return m_refs;
	}

	Object[] getRefsEx ()
	{
		return m_refsEx.toArray ();
	}

	public boolean isRefreshViewsRequired ()
	{
		// True when MPX is unavailable, when IDs were never loaded, or when the cache reports that
		// IDs changed after the stored timestamp.
		return !m_cache.isMPXAvailable () || getTimestampIDs () == 0 || m_cache.isRefreshIDsRequired (getTimestampIDs ());
	}

	public void refreshViews ()
	{
		if (isRefreshViewsRequired ())
		{
			refreshDirtyViews ();
		}
	}

	/**
	 * <p>
	 * Returns a list of views in a project to the client.
	 * </p>
	 * <p>
	 * SRVR_CMD_GET_PROJECT_VIEWS<br>
	 * Sends the project ID; receives the view IDs, names, descriptions
	 * and child counts, in hierarchy order.
	 * </p>
	 */
	static final class Project_Cmd_GetViews extends CommandMacro
	{
		private static final String DELIMITER = "/";

		private static final class HierarchyNode
		{
			int m_nID;
			String m_sName;
			String m_sDescription;
			int m_nChildCount;
			String m_sFullName;
			View m_view;

			HierarchyNode(int nID, String sName,
			              String sDescription, int nChildCount, String sFullName)
			{
				m_nID = nID;
				m_sName = sName;
				m_sDescription = sDescription;
				m_nChildCount = nChildCount;
				m_sFullName = sFullName;
			}

			Object getKey()
			{
				return View_CacheRefCollection.getKey(m_nID, m_sFullName);
			}
		}

		/**
		 * Runs the command on the server's session connection, then rebuilds refs from the reply.
		 */
		public static void execute(Server server, Project project, View_CacheRefCollection refs)
		{
			Project_Cmd_GetViews getViews = new Project_Cmd_GetViews(project);
			getViews.execute(server.useConnection(), server.getSession().getID(), 0, 0);
			getViews.apply(refs);
		}

		/**
		 * Constructor.
		 * @param project
		 */
		public Project_Cmd_GetViews(Project project)
		{
			m_descriptions = null;
			m_fullnames = null;
			m_hierarchyNodes = null;
			m_ids = null;
			m_names = null;
			m_projectID = project.getID();
			return;
		}

		/**
		 * Returns the command route.
		 */
		CommandRoute getCommandRoute()
		{
			return m_route;
		}

		/**
		 * Returns a value to indicate whether this operation
		 * is safe to retry in the event of network errors, etc.
		 * if TRUE, the command will be retried on failure,
		 * if it is FALSE, the command will not be retried.
		 * Not all commands are safe to retry.
		 * @return TRUE if the operation is retryable.
		 */
		public boolean isRetrySupported()
		{
			return true;
		}

		/**
		 * Push data into the write stream of an already established TCP/IP connection.
		 * @param out An already established TCP/IP connection.
		 * @throws IOException if there is a networking problem.
		 */
		public void push(Command out) throws IOException
		{
			out.writeInt(m_projectID);
			return;
		}

		/**
		 * Pop data from the read stream of an already established TCP/IP connection.
		 * @param in An already established TCP/IP connection.
		 * @throws IOException of there is a networking problem.
		 */
		public void pop(Command in) throws IOException
		{
			// Four parallel arrays, one entry per view in pre-order: each node is followed by the
			// subtrees of its children, as buildFullNames and buildViewHierarchy assume.
			m_ids = in.readIntArray();
			m_names = in.readStringArray();
			m_descriptions = in.readStringArray();
			m_childCounts = in.readIntArray();
			return;
		}

		void apply(View_CacheRefCollection refs)
		{
			// Element 0 is treated as the root, so an empty reply is reported as an internal
			// error.
			if (m_names.length <= 0)
				Assert.internalError ("Project_Cmd_GetViews.pop(), m_names.length=" + m_names.length);

			// Example: names [A,B,C,D] with childCounts [2,1,0,0] give the full names A, A/B,
			// A/B/C and A/D, since each recursive call consumes its whole subtree before the next
			// sibling.
			m_fullnames = new String[m_names.length];
			m_fullnames[0] = m_names[0];
			m_index = 1;
			buildFullNames (m_fullnames[0], m_childCounts[0]);

			final int count = m_ids.length;
			m_hierarchyNodes = new HierarchyNode[count];
			for (int i = 0; i < count; i++)
			{
				m_hierarchyNodes[i] = new HierarchyNode (m_ids[i], m_names[i], m_descriptions[i], m_childCounts[i], m_fullnames[i]);
			}

			// existingIDs serves as a set of the IDs the server returned. Any current view whose
			// ID is absent is marked deleted, and a hidden view with ID -1 is marked deleted too
			// unless -1 was returned.
			Vector existingViews = refs.getRefs ();
			Variant.TSHashMap existingIDs = new Variant.TSHashMap ();
			for (int i = 0; i < m_ids.length; i++)
			{
				Integer key = new Integer (m_ids[i]);
				existingIDs.put (key, key);
			}
			Variant.TSHashMap existingViewsByKey = new Variant.TSHashMap ();
			for (int i = 0; i < existingViews.size (); i++)
			{
				View view = (View) existingViews.get (i);
				existingViewsByKey.put (View_CacheRefCollection.getKey (view.getID (), view.getFullName ()), view);
				if (!existingIDs.containsKey (new Integer (view.getID ())))
				{
					/* View is not in the list -- mark it as deleted. */
					view.markDeleted ();
				}
			}

			// The new state is built apart from refs and gets the same cache object as refs.
			View_CacheRefCollection newRefs = new View_CacheRefCollection (refs.getProject ());
			newRefs.m_cache = refs.m_cache;

			for (int i = 0; i < count; i++)
			{
				HierarchyNode node = m_hierarchyNodes[i];
				Object key = node.getKey ();
				// A matching existing View object is reused, with its name and description updated
				// through updateView. For a visible node its full name and cached object are also
				// refreshed. A node with no match gets a new View, which is added to the cache if
				// no entry exists for its ID.
				View view = (View) existingViewsByKey.get (key);
				if (view != null)
				{
					newRefs.addView (view);
					newRefs.updateView (view, node.m_sName, node.m_sDescription);

					if (node.m_nID != -1)
					{
						view.setFullName (node.m_sFullName);
						view.setCachedObject (newRefs.m_cache.getCached (node.m_nID));
					}
				}
				else
				{
					view = newRefs.addView (node.m_nID, node.m_sName, node.m_sDescription, node.m_sFullName, true);
				}
				node.m_view = view;
			}

			// Links the whole tree starting from the root at index 0.
			buildViewHierarchy (0);

			synchronized (refs)
			{
				refs.copy (newRefs);
			}
		}

		private void buildFullNames (String baseName, int childCount)
		{
			// Stops once every name has a full name, so child counts that run past the arrays end
			// the recursion.
			if (m_index >= m_names.length)
			{
				return;
			}

			for (int i = 0; i < childCount; ++i)
			{
				m_fullnames[m_index] = baseName + DELIMITER + m_names[m_index];
				String baseName2 = m_fullnames[m_index];
				int childCount2 = m_childCounts[m_index];
				++m_index;

				buildFullNames (baseName2, childCount2);
			}

			return;
		}

		/**
		 * Returns the index just past this node's subtree. With the example above, a call for
		 * index 0 links B, whose call returns 3, then links D, whose call returns 4; A's derived
		 * views become [B, D].
		 */
		private int buildViewHierarchy (int index)
		{
			HierarchyNode node = m_hierarchyNodes[index];
			View view = node.m_view;
			if (view == null)
			{
				return index;
			}

			int childCount = node.m_nChildCount;
			View[] childViews = new View[childCount];

			int nextIndex = index + 1;
			for (int i = 0; i < childCount; ++i)
			{
				HierarchyNode node2 = m_hierarchyNodes[nextIndex];
				View child = node2.m_view;

				child.setParentView (view);

				childViews[i] = child;

				nextIndex = buildViewHierarchy (nextIndex);
			}

			view.setDerivedViews (childViews);

			return nextIndex;
		}

		/**
		 * The Command Route.
		 */
		private static final CommandRoute m_route = new CommandRoute(1073741824, 0, 1002, "SRVR_CMD_GET_PROJECT_VIEWS");

		private int m_projectID;
		private HierarchyNode[] m_hierarchyNodes;
		private int[] m_ids;
		private String[] m_names;
		private String[] m_descriptions;
		private int m_childCounts[] = null;
		private String[] m_fullnames;
		private int m_index;
	}

	private void refreshDirtyViews ()
	{
		/*
		 * Be sure the type has the properties it needs.
		 */
		m_type.ensureProperties ();

		Project_Cmd_GetViews.execute (m_project.getServer (), m_project, this);

		// Records the cache parent's timestamp. setTimestampIDs also zeroes the properties
		// timestamp, so properties count as stale after the list reloads.
		setTimestampIDs (m_cache.getParent ().getTimestamp ());
	}

	public void updateView (View view, String name, String description)
	{
		TypedResource.TypedResource_Data data = (TypedResource.TypedResource_Data) m_cache.getCached (view.getID ());
		if (data == null)
			Assert.internalError ("View_CacheRefCollection.updateView(); data=null");

		int nameIndex = data.indexForName ("Name");
		int descriptionIndex = data.indexForName ("Description");

		// Returns early only when MPX is available, the cached data is clean, and the name and
		// description equal the cached values. Otherwise fresh data built on the same type data
		// replaces the old entry in the cache. The old data is marked dirty, and the view is
		// marked unpopulated.
		if (m_cache.isMPXAvailable () && !data.isDirty ())
		{
			Object existingName = data.get (nameIndex);
			Object existingDescription = data.get (descriptionIndex);

			// If data is not dirty and nothing has changed, just return
			if (name.equals (existingName) && description.equals (existingDescription))
				return;
		}

		TypedResource.TypedResource_Data newData = new TypedResource.TypedResource_Data (data.m_typeData);
		newData.setID (view.getID ());

		newData.put (nameIndex, name);
		newData.put (descriptionIndex, description);

		// Mark the old cached data dirty
		data.setDirty (true);

		newData.setDirty (false);
		view.setCachedObject (m_cache.set (newData));
		view.setPopulated (false);
	}

	/**
	 * Registers the new view in both lists and in the map that matches its ID. With
	 * addCachedObject true, its typed data is stored only if nothing is cached for that ID yet.
	 */
	public View addView (int id, String name, String description, String fullName, boolean addCachedObject)
	{
		View view = newView (id, name, description, fullName);
		m_refs.addElement (view);
		m_refsEx.put (view);
		if (id == -1)
			m_hiddenViews.put (fullName, view);
		else
			m_visibleViewsByKey.put (getKey(id, fullName), view);
		if (addCachedObject && m_cache.getCached (id) == null)
		{
			TypedResource.TypedResource_Data typedResourceData = view.getTypedResourceData ();
			m_cache.set (typedResourceData);
		}
		return view;
	}

	public void addView (View view)
	{
		m_refs.addElement (view);
		m_refsEx.put (view);
		if (view.getID() == -1)
			m_hiddenViews.put (view.getFullName(), view);
		else
			m_visibleViewsByKey.put (getKey(view.getID(), view.getFullName()), view);
	}

	public void removeView (View view)
	{
		m_refs.removeElement (view);
		m_refsEx.remove (view);
		if (view.getID() == -1)
		{
			m_hiddenViews.remove (view.getFullName());
		}
		else
		{
			m_visibleViewsByKey.remove (getKey(view.getID(), view.getFullName()));
		}

		// Unlike clearHiddenViews, this also drops the view's entry from the shared cache.
		m_cache.discard (view.getID ());
	}

	public void clearHiddenViews ()
	{
		Object[] keys = m_hiddenViews.keys ();
		for (int i = 0; i < keys.length; ++i)
		{
			Object key = keys[i];
			View view = (View) m_hiddenViews.get (key);
			m_refs.removeElement (view);
			m_refsEx.remove (view);
		}
		m_hiddenViews.clear ();
	}

	/**
	 * For a visible ID the key is the ID alone, so name is ignored.
	 */
	public View getRecordedView (int id, String name)
	{
		if (id == -1)
			return (View) m_hiddenViews.get (name);
		else
			return (View) m_visibleViewsByKey.get (getKey (id, name));
	}

	public View newView (int id, String name, String description, String fullName)
	{
		View view = new View (m_project.getServer (), m_project, id, name, description);
		view.setFullName (fullName);
		return view;
	}

	/**
	 * Gets the properties for all views in the project.
	 */
	public void populateProperties ()
	{
		refreshProperties (true);
		return;
	}

	/**
	 * Perform a "dirty" check on this type of object.
	 * @return Returns true if a refresh is required.
	 */
	public boolean isRefreshPropertiesRequired ()
	{
		View.View_Cache cache = getCache ();
		synchronized (cache)
		{
			if (!cache.isMPXAvailable ())
			{
				return true;
			}

			long lastModified = cache.getLastModified ();
			// Properties loaded after the cache's last modification need no refresh.
			if (getTimestampProperties () > lastModified)
			{
				return false;
			}

			return cache.isRefreshRequired (getRefsEx ());
		}
	}

	/**
	 * Refresh the local cache with the latest information from the
	 * Server.
	 */
	public void refreshProperties (boolean wholeSet)
	{
		View.View_Cache cache = m_cache;
		synchronized (cache)
		{
			boolean isMPXAvailable = cache.isMPXAvailable ();
			if (isMPXAvailable)
			{
				long lastModified = cache.getLastModified ();
				if (getTimestampProperties () > lastModified)
				{
					return;
				}
			}

			// Without MPX only a whole-set refresh goes ahead.
			if (!isMPXAvailable && !wholeSet)
			{
				return;
			}

			Vector requestList = new Vector ();
			// checkRefresh fills requestList; a false result means there is nothing to fetch.
			if (!cache.checkRefresh (getRefs (), wholeSet, requestList))
			{
				return;
			}

			View.View_Cache.Repository repository = new View.View_Cache.Repository (requestList, wholeSet);
			cache.refresh (repository, requestList);

			// The timestamp is recorded only with MPX, so without it every call fetches again.
			if (isMPXAvailable)
			{
				long timestamp = cache.getParent ().getTimestamp ();
				setTimestampProperties (timestamp);
			}

			return;
		}
	}

	private synchronized long getTimestampIDs ()
	{
		return m_timestampIDs;
	}

	private synchronized void resetTimestamps ()
	{
		m_timestampIDs = 0;
		m_timestampProperties = 0;
	}

	private synchronized void setTimestampIDs (long timestamp)
	{
		// Timestamps only move forward. The properties timestamp is reset whenever IDs are set,
		// which forces a properties reload.
		if (timestamp > m_timestampIDs)
		{
			m_timestampIDs = timestamp;
		}
		m_timestampProperties = 0;
	}

	private synchronized void setTimestampProperties (long timestamp)
	{
		if (timestamp > m_timestampProperties)
		{
			m_timestampProperties = timestamp;
		}
	}

	private synchronized long getTimestampProperties ()
	{
		return m_timestampProperties;
	}
}

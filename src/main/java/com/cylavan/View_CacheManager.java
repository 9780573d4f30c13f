/*
 * Keeps the cache state for one view under a Server_CacheManager: a label cache created on first
 * demand, and one ViewConfiguration_CacheManager per configuration, keyed by the configuration's
 * toString. MPX events arrive through the synchronized handle methods. View events with the verbs
 * "New" and "Delete", or an unknown verb, mark every cache dirty, and "Modify" does nothing. Label
 * events reach the label cache only when their ViewID matches this view. Class, folder, object and
 * item events are passed to every cached configuration manager. Managers are created through
 * getViewConfigCacheManager and dropped through discardViewConfigCacheManager.
 */
package com.cylavan;

/**
 * The cache manager for a view
 * 
 * @see com.cylavan.Server_CacheManager
 */
final class View_CacheManager
{
	private Server_CacheManager m_parent;
	private int m_viewID;
	private int m_projectID;
	private boolean m_bIsReadOnly;
	private Label.Label_Cache m_labelCache;
	/**
	 * Keyed by ViewConfiguration.toString(), so configurations whose string forms are equal share
	 * one manager.
	 */
	private Variant.TSHashMap m_viewConfigCacheManagers;

	View_CacheManager (Server_CacheManager server_CacheManager, int viewID, boolean bIsReadOnly, int projectID)
	{
		m_parent = server_CacheManager;
		m_viewID = viewID;
		m_projectID = projectID;
		m_bIsReadOnly = bIsReadOnly;
		m_viewConfigCacheManagers = new Variant.TSHashMap ();
	}

	public void setAllDirty ()
	{
		if (m_labelCache != null)
			m_labelCache.setAllDirty ();
		// Each key from keys() is looked up again, and a key whose entry comes back null is
		// skipped.
		Object[] configs = m_viewConfigCacheManagers.keys ();
		for (int i = 0; i < configs.length; i++)
		{
			ViewConfiguration_CacheManager manager = (ViewConfiguration_CacheManager) m_viewConfigCacheManagers.get (configs[i]);
			if (manager != null)
				manager.setAllDirty ();
		}
	}

	/**
	 * Returns null when no manager is stored and autoCreate is false. With autoCreate true, a new
	 * manager for this config is stored under its string key and returned.
	 */
	ViewConfiguration_CacheManager getViewConfigCacheManager (ViewConfiguration config, boolean autoCreate)
	{
		String key = config.toString ();
		ViewConfiguration_CacheManager cache = (ViewConfiguration_CacheManager) m_viewConfigCacheManagers.get (key);
		if (cache == null && autoCreate)
		{
			cache = new ViewConfiguration_CacheManager (this, config);
			m_viewConfigCacheManagers.put (key, cache);
		}
		return cache;
	}

	/**
	 * A null config is ignored. A matching manager discards all its contents and is removed.
	 * setAllDirty then runs even when nothing matched, dirtying the label cache and every
	 * remaining manager.
	 */
	void discardViewConfigCacheManager (ViewConfiguration config)
	{
		if (config == null)
			return;
		String key = config.toString ();
		ViewConfiguration_CacheManager cache = (ViewConfiguration_CacheManager) m_viewConfigCacheManagers.get (key);
		if (cache != null)
		{
			cache.discardAll ();
			m_viewConfigCacheManagers.remove (key);
		}
		setAllDirty ();
	}

	Server_CacheManager getServerCacheManager ()
	{
		return m_parent;
	}

	public int getViewID ()
	{
		return m_viewID;
	}

	public boolean isReadOnly ()
	{
		return m_bIsReadOnly;
	}

	/**
	 * Created on first call, and only when the parent exists and its server is connected and has a
	 * LABEL type. Otherwise this returns null, and a later call tries again.
	 */
	Label.Label_Cache getLabelCache ()
	{
		if (m_labelCache == null)
		{
			Server server = m_parent == null ? null : m_parent.getServer ();
			if (server != null && server.isConnected ())
			{
				Label.Type type = server.getTypes ().LABEL;
				if (type != null)
					m_labelCache = new Label.Label_Cache (m_parent, type);
			}
		}
		return m_labelCache;
	}

	/**
	 * Unlike getLabelCache, this never creates the cache.
	 */
	public boolean hasLabelCache ()
	{
		return m_labelCache != null;
	}

	synchronized void handleMPXViewEvent (MPXEvent.MPXObjectEvent e)
	{
		String eventVerb = e.getEventVerb ();
		if (eventVerb.equals ("New"))
		{
			OnViewAdded (e);
		}
		else if (eventVerb.equals ("Modify"))
		{
			OnViewChanged (e);
		}
		else if (eventVerb.equals ("Delete"))
		{
			OnViewDeleted (e);
		}
		else
		{
			setAllDirty ();
		}
	}

	private void OnViewAdded (MPXEvent.MPXObjectEvent e)
	{
		setAllDirty ();
	}

	private void OnViewChanged (MPXEvent.MPXObjectEvent e)
	{
	}

	private void OnViewDeleted (MPXEvent.MPXObjectEvent e)
	{
		setAllDirty ();
	}

	synchronized void handleMPXViewConfigEvent (MPXEvent.MPXViewConfigEvent e)
	{
		ViewConfiguration viewConfig = e.getViewConfiguration ();
		// The project ID is set on the event's configuration before its string key is taken for
		// the lookup. Passing false means an event never creates a manager, so events for
		// configurations that are not cached are dropped.
		viewConfig.setProjectID (m_projectID);
		ViewConfiguration_CacheManager cm = getViewConfigCacheManager (viewConfig, false);
		if (cm != null)
		{
			cm.handleMPXViewConfigEvent (e);
		}
	}

	synchronized void handleMPXLabelEvent (MPXEvent.MPXObjectEvent e)
	{
		// Forwarded only when ViewID is an Integer equal to this view's ID and the label cache
		// already exists; an event never creates the label cache.
		Object viewID = e.getValue ("ViewID");
		if (viewID != null)
		{
			if (viewID instanceof Integer && ((Integer) viewID).intValue () == getViewID ())
			{
				if (m_labelCache != null)
					m_labelCache.handleMPXLabelEvent (e);
			}
		}
	}

	synchronized void handleMPXClassEvent (MPXEvent.MPXClassEvent e)
	{
		Object[] keys = m_viewConfigCacheManagers.keys ();
		for (int i = 0; i < keys.length; i++)
		{
			ViewConfiguration_CacheManager viewConfigCacheManager = (ViewConfiguration_CacheManager) m_viewConfigCacheManagers.get (keys[i]);
			if (viewConfigCacheManager != null)
				viewConfigCacheManager.handleMPXClassEvent (e);
		}
	}

	synchronized void handleMPXFolderHierarchyEvent (MPXEvent.MPXFolderHierarchyEvent e)
	{
		Object[] keys = m_viewConfigCacheManagers.keys ();
		for (int i = 0; i < keys.length; i++)
		{
			ViewConfiguration_CacheManager viewConfigCacheManager = (ViewConfiguration_CacheManager) m_viewConfigCacheManagers.get (keys[i]);
			if (viewConfigCacheManager != null)
				viewConfigCacheManager.handleMPXFolderHierarchyEvent (e);
		}
	}

	synchronized void handleMPXFolderContentEvent (MPXEvent.MPXFolderContentEvent e)
	{
		Object[] keys = m_viewConfigCacheManagers.keys ();
		for (int i = 0; i < keys.length; i++)
		{
			ViewConfiguration_CacheManager viewConfigCacheManager = (ViewConfiguration_CacheManager) m_viewConfigCacheManagers.get (keys[i]);
			if (viewConfigCacheManager != null)
				viewConfigCacheManager.handleMPXFolderContentEvent (e);
		}
	}

	synchronized void handleMPXObjectEvent (MPXEvent.MPXObjectEvent e)
	{
		Object[] keys = m_viewConfigCacheManagers.keys ();
		for (int i = 0; i < keys.length; i++)
		{
			ViewConfiguration_CacheManager viewConfigCacheManager = (ViewConfiguration_CacheManager) m_viewConfigCacheManagers.get (keys[i]);
			if (viewConfigCacheManager != null)
				viewConfigCacheManager.handleMPXObjectEvent (e);
		}
	}

	synchronized boolean hasViewConfigCached ()
	{
		// True once at least one configuration manager is held.
		return m_viewConfigCacheManagers == null ? false : m_viewConfigCacheManagers.size () > 0;
	}

	/**
	 * handle MPXItemEvent
	 * 
	 * @param event
	 */
	synchronized void handleMPXItemEvent (MPXEvent.MPXItemEvent event)
	{
		Object[] keys = m_viewConfigCacheManagers.keys ();
		for (int i = 0; i < keys.length; i++)
		{
			ViewConfiguration_CacheManager viewConfigCacheManager = (ViewConfiguration_CacheManager) m_viewConfigCacheManagers.get (keys[i]);
			if (viewConfigCacheManager != null)
				viewConfigCacheManager.handleMPXItemEvent (event);
		}
	}
}

package com.cylavan;

import com.cylavan.util.Assert;

/**
 * Manages the per type cache managers
 * within a specified view configuration (e.g. tip or label etc.)
 */

final class ViewConfiguration_CacheManager
{
	// =====================================================================
	// Member variables
	// =====================================================================

	/**
	 * Parent View for this View/Type cache manager
	 * @see #getViewCacheManager
	 */
	private View_CacheManager m_parent;

	/**
	 * ViewConfiguration governs the behaviour of the backing Viewconfiguration
	 * within this cache manager
	 * @see #getViewConfiguration
	 */
	private ViewConfiguration m_config;

	private Variant.TSHashMap m_cacheManagersByClassID;

	// =====================================================================
	// Constructor
	// =====================================================================

	/**
	 * Creates a cache manager for the given view cache manager and configuration.
	 */
	public ViewConfiguration_CacheManager(View_CacheManager parent, ViewConfiguration config) {
		m_parent = parent;
		m_config = config;
	}

	// =====================================================================
	// Public API
	// =====================================================================

	public synchronized void setAllDirty() {
		Object[] om;
		if (m_cacheManagersByClassID != null){
			om = m_cacheManagersByClassID.keys();
			for (int i = 0; i < om.length; i++)
				((ViewMember_CacheManager)m_cacheManagersByClassID.get( om[i])).setAllDirty();
		}
	}

	public synchronized void discardAll() {
		Object[] om;
		if (m_cacheManagersByClassID != null){
			om = m_cacheManagersByClassID.keys();
			for (int i = 0; i < om.length; i++)
				((ViewMember_CacheManager)m_cacheManagersByClassID.get(om[i])).discardAll();
			m_cacheManagersByClassID = null; // Free memory
		}
	}

	// =====================================================================
	// Cache manager accessors
	// =====================================================================

	public ViewMember_CacheManager getViewMemberCacheManager(Type cd) {
		return getViewMemberCacheManager(cd, true /* bCreate */);
	}

	public ViewMember_CacheManager getViewMemberCacheManager(Type cd, boolean bCreate) {
		return getViewMemberCacheManager(cd.getTypeID(), bCreate);
	}

	public ViewMember_CacheManager getViewMemberCacheManager(Integer key) {
		return getViewMemberCacheManager(key, false /* bCreate */);
	}

	/**
	 * Gets the cache manager for the given type ID.  A missing cache manager
	 * is created when bCreate is true or when event queues are present.
	 *
	 * @param key the type ID
	 * @param bCreate whether to create a missing cache manager
	 * @return the cache manager, or null if there is none and none could be created
	 */
	public synchronized ViewMember_CacheManager getViewMemberCacheManager(Integer key, boolean bCreate) {

		// with event queues present, cache managers are always created
		if( getEventQueues().length > 0)
			bCreate = true;

		ViewMember_CacheManager cm = null;
		if (m_cacheManagersByClassID != null)
			cm = (ViewMember_CacheManager)m_cacheManagersByClassID.get(key);
		if( cm == null && bCreate){
			cm = createCacheManager(
				(Type.MetaData)getServerCacheManager().getTypeCache().getCached(key.intValue()));
			if (cm != null){
				if (m_cacheManagersByClassID == null)
					m_cacheManagersByClassID = new Variant.TSHashMap();
				m_cacheManagersByClassID.put(key, cm);
			}
		}
		return cm;
	}

	protected ViewMember_CacheManager createCacheManager(Type.MetaData md) {
		Server server = getServerCacheManager().getServer();
		if (server == null || md == null ||!server.isConnected() || !server.isLoggedOn() || !server.hasTypes())
			return null;

		Type type = server.getTypes().find(md.getName());

		// unknown types and item types get an item type cache manager
		if( type == null || type instanceof Item.Type){
			return new ItemType_CacheManager(this, md);
		}else{
			return new ViewMember_CacheManager(this, md);
		}
	}

	public ItemType_CacheManager getItemTypeCacheManager(Type t) {
		return getItemTypeCacheManager(t, true);
	}

	public ItemType_CacheManager getItemTypeCacheManager(Type t, boolean bCreate) {
		return getItemTypeCacheManager(t.getTypeID(), bCreate /* bCreate */);
	}

	public ItemType_CacheManager getItemTypeCacheManager(Integer id) {
		return getItemTypeCacheManager(id, false);
	}

	public ItemType_CacheManager getItemTypeCacheManager(Integer id, boolean bCreate) {
		ViewMember_CacheManager cm = getViewMemberCacheManager(id, bCreate);
		if( cm != null && ! ( cm instanceof ItemType_CacheManager)){
			if( bCreate)
				Assert.internalError("ItemType_CacheManager.getItemTypeCacheManager("+id+")");
			else
				cm = null;
		}
		return (ItemType_CacheManager)cm;
	}

	public ItemType_CacheManager getFolderCacheManager() {
		return getItemTypeCacheManager(getServerCacheManager().toTypeID(Type.MetaData.getCanonicalName("Folder")), true);
	}

	// =====================================================================
	// Property accessors
	// =====================================================================

	public Server_CacheManager getServerCacheManager() {
		return getViewCacheManager().getServerCacheManager();
}

	public View_CacheManager getViewCacheManager() {
		return m_parent;
	}

	public int getViewID() {
		return getViewCacheManager().getViewID();
	}

	public ViewConfiguration getViewConfiguration() {
		return m_config;
	}

	public boolean isReadOnly() {
		return getViewCacheManager().isReadOnly() || !getViewConfiguration().isTip();
	}

	// =====================================================================
	// Package access event handlers
	// =====================================================================

	synchronized void handleMPXViewConfigEvent(MPXEvent.MPXViewConfigEvent ev) {
		if(!ev.getEventVerb().equals("Modify"))
			setAllDirty();
		else
			OnViewConfigChanged(ev);
	}

	private void OnViewConfigChanged(MPXEvent.MPXViewConfigEvent ev) {
		setAllDirty();
	}

	void handleMPXClassEvent(MPXEvent.MPXClassEvent ev) {
		int classID = ev.getClassID();
		ViewMember_CacheManager cm = getViewMemberCacheManager(new Integer(classID));
		if( cm != null)
			cm.handleMPXClassEvent(ev);
	}

	void handleMPXFolderHierarchyEvent(MPXEvent.MPXFolderHierarchyEvent ev) {
		ItemType_CacheManager cm = getFolderCacheManager();
		if( cm != null)
			cm.handleMPXFolderHierarchyEvent(ev);
	}

	private MPXEventQueue[] getEventQueues() {
		return m_parent.getServerCacheManager().getEventQueues();
	}

	void handleMPXFolderContentEvent(MPXEvent.MPXFolderContentEvent ev) {
		int classID = ev.getClassID();
		ViewMember_CacheManager cm = getViewMemberCacheManager(new Integer(classID));
		if( cm != null)
			cm.handleMPXFolderContentEvent(ev);
		ItemType_CacheManager folderCm = getFolderCacheManager();
		if( folderCm != null)
			folderCm.handleMPXFolderContentEvent(ev);
	}

	void handleMPXObjectEvent(MPXEvent.MPXObjectEvent ev) {
		ViewMember_CacheManager cm;
		int classID = ev.getClassID();
		Server server = getServerCacheManager().getServer();
		TypeCollection typeCollection = null;
		if ( server != null && server.hasTypes())
			typeCollection = server.getTypes();

		// work records and task dependencies are cached with their tasks
		if( typeCollection != null && ( ( typeCollection.WORK_RECORD.getClassID() == classID) || ( typeCollection.TASK_DEPENDENCY.getClassID() == classID)))
			cm = getViewMemberCacheManager( typeCollection.TASK.getTypeID());
		else
			cm = getViewMemberCacheManager( new Integer(classID));
		if( cm != null)
			cm.handleMPXObjectEvent(ev);
	}

	void handleMPXItemEvent(MPXEvent.MPXItemEvent ev) {
		int classID = ev.getClassID();
		ItemType_CacheManager cm = getItemTypeCacheManager(new Integer(classID));
		if( cm != null)
			cm.handleMPXItemEvent(ev);
	}
}

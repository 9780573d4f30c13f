package com.cylavan;

import com.cylavan.util.Assert;

import java.io.IOException;
import java.util.Vector;

final class Project_CacheRefCollection
{
	/// <summary>
	/// Helper class encapsulating the "SRVR_CMD_GET_PROJECT_LIST" command macro.
	/// </summary>
	private static final class Server_Cmd_GetProjects extends CommandMacro
	{
		/// <summary>
		/// Executes the command.
		/// </summary>
		/// <param name="server">The server.</param>
		/// <param name="projects">The collection of Project references.</param>
		public static void execute(Server server, Project_CacheRefCollection projects)
		{
			Server_Cmd_GetProjects cmd = new Server_Cmd_GetProjects(projects);
			cmd.execute(server.useConnection(), server.getSession().getID(), 0, 0);
			cmd.apply();
		}

		/// <summary>
		/// Intializes a new instance of the Server_Cmd_GetProjects class.
		/// </summary>
		/// <param name="m_projects">The collection of Project references.</param>
		public Server_Cmd_GetProjects(Project_CacheRefCollection m_projects)
		{
			super();
			this.m_projects = m_projects;
		}

		/// <summary>
		/// Gets a value indicating whether retries of this command are supported.
		/// </summary>
		public boolean isRetrySupported()
		{
			// The command sends no arguments and only reads the list, so it can be resent.
			return true;
		}

		/// <summary>
		/// Pushes the arguments for the command.
		/// </summary>
		/// <param name="cmd">The command to receive the arguments.</param>
		public void push(Command cmd)
		{
			// NOP --- This command expects no arguments.
		}

		/// <summary>
		/// Pops the responce data from the command.
		/// </summary>
		/// <param name="cmd">The command to receive the arguments.</param>
		public void pop(Command cmd) throws IOException
		{
			String[] names = cmd.readStringArray();
			int[] ids = cmd.readIntArray();
			// Names and ids arrive as two parallel arrays that apply pairs by position, so
			// differing lengths are an internal error.
			if (ids.length != names.length)
				Assert.internalError("Server_Cmd_GetProjects");
			m_names = names;
			m_ids = ids;
		}

		/// <summary>
		/// Updates the collection from new data.
		/// </summary>
		public void apply()
		{
			int[] ids = m_ids;
			String[] names = m_names;
			// Maps each server id to its name; if an id repeats, the last name wins.
			Variant.TSHashMap projectMap = new Variant.TSHashMap();
			for (int i = 0; i < ids.length; i++) {
				projectMap.put(new Integer(ids[i]), names[i]);
			}

			// This snapshot is taken before any removal, so its size still counts the projects
			// discarded below. That size splits ids into the update range and the add range.
			Vector existingRefs = m_projects.toRefs();

			Vector existingRefObjects = new Vector();
			// Fills existingRefObjects from the current references and the server's ids. Every
			// object placed there is removed from the collection, dropped from the cache and
			// marked deleted below.
			ReferenceFactoryCache.resolveReferencesToIDs(existingRefs, ids, existingRefObjects);

			Project[] refsToReuse = (Project[]) existingRefObjects.toArray(new Project[existingRefObjects.size()]);

			//  Discard all projects that need to be discarded if any.
			//  
			for (int i = 0; i < refsToReuse.length; i++) {
				m_projects.removeProject(refsToReuse[i]);
				refsToReuse[i].markDeleted();
			}

			//  Now update all remaining projects with the new data.
			//  

			for (int i = 0; i < existingRefs.size(); i++) {
				// The first existingRefs.size() ids go to updateProject, which finds the project
				// by id; the index only has to be below the current number of references.
				int id = ids[i];
				String name = (String) projectMap.get(new Integer(id));
				m_projects.updateProject(i, id, name);
			}

			//  Add any projects not already in collection.
			//  

			for (int i = existingRefs.size(); i < ids.length; i++) {
				int id = ids[i];
				String name = (String) projectMap.get(new Integer(id));
				m_projects.addProject(id, name);
			}
		}

		private static final CommandRoute m_route = new CommandRoute(1073741824, 0, 1001, "SRVR_CMD_GET_PROJECT_LIST");
		CommandRoute getCommandRoute()
		{
			return m_route;
		}

		// Collection of Project references.
		private Project_CacheRefCollection m_projects = null;

		// A String[] of project names.
		private String[] m_names;

		// An int[] of project IDs.
		private int[] m_ids;
	}

	// The data type associated with Project objects.
	private Type m_type;

	// The cache associated with Project objects.
	private Project.Project_Cache m_cache;

	// The collection of Project references.
	private Variant.TSArray m_refs = new Variant.TSArray();

	// The timestamp of the last sync version of projects list.
	private long m_timestampIDs;

	// The timestamp of the last sync version of properties.
	private long m_timestampProperties;

	/// <summary>
	/// Initializes a new instance of the Project_CacheRefCollection class.
	/// </summary>
	/// <param name="server">The server.</param>
	public Project_CacheRefCollection(Server server)
	{
		resetTimestamps();
		m_type = server.getTypes().PROJECT;
		m_cache = server.getServerCacheManager().getProjectCache(server);
	}

	/// <summary>
	/// Refreshes the list of projects.
	/// </summary>
	public void populateProjects()
	{
		// A timestamp of 0 means the list has not been fetched since construction or the last
		// clear.
		if (getTimestampIDs() == 0) {
			refreshDirtyProjects();
		}
	}

	/// <summary>
	/// Refreshes the the references and the properties.
	/// </summary>
	public void populate()
	{
		// On servers without the release-twelve-five features, properties are refreshed on every
		// call. The project list itself is fetched only while the IDs timestamp is 0.
		if ((getTimestampIDs() == 0) || (!this.getServer().getSupportedFeatures().supportsReleaseTwelveFiveFeatures())) {
			populateProjects();
			populateProperties();
		}
	}

	/// <summary>
	/// Returns true if either the list of projects or the their properties need to be refreshed from server.
	/// </summary>
	public boolean isRefreshRequired()
	{
		return (this.isRefreshProjectsRequired() || this.isRefreshPropertiesRequired());
	}

	/// <summary>
	/// Refreshes the the references and the properties from server, if needed.
	/// Check whether a refresh is required by calling <see cref="isRefreshRequired"/>.
	/// </summary>
	public void refresh()
	{
		this.refreshProjects();
		this.refreshProperties(this.getServer().getSupportedFeatures().supportsReleaseTwelveFiveFeatures());
	}

	/// <summary>
	/// Clears the collection.
	/// </summary>
	public void clear()
	{
		m_refs = new Variant.TSArray();
		resetTimestamps();
	}

	/// <summary>
	/// Discards all objects associated with this collection from the cache.
	/// </summary>
	public void discard()
	{
		// Drops every referenced project from the cache by id. clear then resets the timestamps so
		// the next populate fetches again.
		Project.Project_Cache cache = getCache();
		Object[] refs = getRefs();
		for (int i = 0; i < refs.length; i++) {
			int id = ((Project) refs[i]).getCachedObject().getID();
			cache.discard(id);
		}
		clear();
	}

	/// <summary>
	/// Gets the Server associated with this collection.
	/// </summary>
	public Server getServer()
	{
		return m_type.getServer();
	}

	/// <summary>
	/// Gets the cache associated with this collection.
	/// </summary>
	public Project.Project_Cache getCache()
	{
		return m_cache;
	}

	/// <summary>
	/// Gets an array containing the Project references in this collection.
	/// </summary>
	public Object[] getRefs()
	{
		return m_refs.toArray();
	}

	/// <summary>
	/// Gets a value indicating whether the list of projects needs to be refreshed from server.
	/// </summary>
	public boolean isRefreshProjectsRequired()
	{
		// Without MPX the list is always fetched again. With it, the list is fetched only when
		// never fetched or when the cache reports ID changes since the last fetch.
		return (!m_cache.isMPXAvailable())
			|| getTimestampIDs() == 0
			|| m_cache.isRefreshIDsRequired(getTimestampIDs());
	}

	/// <summary>
	/// Refreshes the references.
	/// </summary>
	public void refreshProjects()
	{
		if (this.isRefreshProjectsRequired()) {
			refreshDirtyProjects();
		}
	}

	private void refreshDirtyProjects()
	{
		// ensureProperties runs before the command. The IDs timestamp is taken from the parent
		// cache only after apply has run.
		m_type.ensureProperties();
		Server_Cmd_GetProjects.execute(getServer(), this);
		setTimestampIDs(m_cache.getParent().getTimestamp());
	}

	/// <summary>
	/// Updates the object associated with the specified project.
	/// </summary>
	/// <param name="i">The index of the project.</param>
	/// <param name="id">The id of the project.</param>
	/// <param name="name">The name of the project.</param>
	public void updateProject(int i, int id, String name)
	{
		if (i >= m_refs.length()) {
			Assert.internalError("Project_CacheRefCollection.updateProject(); i=" + i + "; ;n=" + m_refs.length());
		}
		Object[] projects = m_refs.toArray();
		Variant.TSHashMap projectMap = new Variant.TSHashMap();
		for (int j = 0; j < projects.length; j++) {
			Project p = (Project) projects[j];
			projectMap.put(new Integer(p.getID()), p);
		}

		// The lookup is by id, not by position i, and the map is rebuilt from all references on
		// every call.
		Project p = (Project) projectMap.get(new Integer(id));
		p.m_bDiscarded = false;

		if (p.getID() != id) {
			Assert.internalError("Project_CacheRefCollection.updateProject(); id1=" + id + "; id2=" + p.getID());
		}
		TypedResource.TypedResource_Data data = (TypedResource.TypedResource_Data) m_cache.getCached(id);
		if (data == null) {
			Assert.internalError("Project_CacheRefCollection.updateProject(); data=null");
		}
		int index = data.indexForName("Name");
		// New cache data is built when MPX is unavailable, the cached entry is dirty, or the
		// server's name differs. The replacement carries only the id and name and is stored clean.
		// The old entry is marked dirty, and the project is marked not populated.
		if (!m_cache.isMPXAvailable() || data.isDirty() || !name.equals(data.get(index))) {
			TypedResource.TypedResource_Data newData = new TypedResource.TypedResource_Data(data.m_typeData);
			newData.setID(id);
			newData.put(index, name);
			data.setDirty(true);
			newData.setDirty(false);

			p.setCachedObject(m_cache.set(newData));
			p.setPopulated(false);
		}
	}

	/// <summary>
	/// Adds a project to the collection.
	/// </summary>
	/// <param name="id">The id of the project.</param>
	/// <param name="name">The name of the project.</param>
	public void addProject(int id, String name)
	{
		Project project = newProject(id, name);
		m_refs.put(project);

		// Existing cache data for the id is kept; the new project's data is stored only when the
		// cache has none.
		if (m_cache.getCached(id) == null) {
			TypedResource.TypedResource_Data newData = project.getTypedResourceData();
			m_cache.set(newData);
		}
	}

	/// <summary>
	/// Adds a project to the collection.
	/// </summary>
	public void addProject(Project project, int score)
	{
		m_refs.put(project);

		if (m_cache.getCached(project.getID()) == null) {
			TypedResource.TypedResource_Data newData = project.getTypedResourceData();
			m_cache.set(newData);
		}
	}

	/// <summary>
	/// Removes a project from the collection.
	/// </summary>
	/// <param name="project">The project to remove.</param>
	public void removeProject(Project project)
	{
		m_refs.remove(project);
		m_cache.discard(project.getID());
	}

	/// <summary>
	/// Creates a new Project object.
	/// </summary>
	/// <param name="id">The id of the project.</param>
	/// <param name="name">The name of the project.</param>
	public Project newProject(int id, String name)
	{
		return new Project(getServer(), name, id);
	}

	/// <summary>
	/// Refreshes all projects properties from the database.
	/// </summary>
	public void populateProperties()
	{
		refreshProperties(true);
	}

	/// <summary>
	/// Gets a value indicating whether all projects need to be refreshed from server.
	/// </summary>
	public boolean isRefreshPropertiesRequired()
	{
		Project.Project_Cache cache = this.getCache();
		// Holds the cache lock, as refreshProperties does, so this check does not interleave with
		// a refresh.
		synchronized (cache) {
			if (!cache.isMPXAvailable()) {
				return true;
			}
			long lastRefresh = cache.getLastModified();
			if (getTimestampProperties() > lastRefresh) {
				return false;
			}
			return cache.isRefreshRequired(getRefs());
		}
	}

	Vector toRefs()
	{
		Vector refs = new Vector();
		Object[] objects = getRefs();
		for (int i = 0; i < objects.length; i++) {
			refs.add(objects[i]);
		}
		return refs;
	}

	/// <summary>
	/// Refreshes all projects properties from the database, if needed.
	/// Check whether you need to refresh all projects by calling <see cref="isRefreshPropertiesRequired"/>.
	/// </summary>
	public void refreshProperties(boolean bCheckIfNeeded)
	{
		synchronized (m_cache) {
			boolean mpxAvailable = m_cache.isMPXAvailable();

			// With MPX, properties fetched after the cache's last modification are current, so
			// nothing is sent.
			if (mpxAvailable && getTimestampProperties() > m_cache.getLastModified()) {
				return;
			}

			// Without MPX, a call with bCheckIfNeeded false does nothing. populateProperties
			// always passes true.
			if (!mpxAvailable && !bCheckIfNeeded) {
				return;
			}

			Vector projectsToRefresh = new Vector();
			// checkRefresh collects the projects that need fetching; false means there are none.
			if (!m_cache.checkRefresh(toRefs(), bCheckIfNeeded, projectsToRefresh)) {
				return;
			}
			Project.Project_Cache.Repository repository = new Project.Project_Cache.Repository(projectsToRefresh, bCheckIfNeeded);

			m_cache.refresh(repository, projectsToRefresh);
			// The timestamp is recorded only with MPX, so without it every call checks again.
			if (mpxAvailable) {
				this.setTimestampProperties(m_cache.getParent().getTimestamp());
			}

		}
	}

	/**
	 * The timestamp accessors lock on the collection itself, separately from the cache lock.
	 */
	private synchronized long getTimestampIDs()
	{
		return m_timestampIDs;
	}

	private synchronized void resetTimestamps()
	{
		m_timestampIDs = 0;
		m_timestampProperties = 0;
	}

	private synchronized void setTimestampIDs(long newTimestamp)
	{
		// Timestamps only move forward; an older value is ignored.
		if (newTimestamp > m_timestampIDs) {
			m_timestampIDs = newTimestamp;
		}
		// A new project list resets the properties timestamp to 0. Unless the cache's
		// last-modified value is negative, the timestamp then no longer cuts the properties checks
		// short.
		m_timestampProperties = 0;
	}

	private synchronized void setTimestampProperties(long newTimestamp)
	{
		if (newTimestamp > m_timestampProperties) {
			m_timestampProperties = newTimestamp;
		}
	}

	private synchronized long getTimestampProperties()
	{
		return m_timestampProperties;
	}
}

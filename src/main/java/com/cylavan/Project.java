/*
 * Represents one server project as a live object. Its properties are read lazily through the
 * per-server Project_Cache. It is written through command macros that create the project, set its
 * properties or delete it. A new project is built locally, configured with setters and sent by
 * update(); values the create command cannot carry are queued and replayed right after creation.
 * Per-project settings (process items, allowed states, task/story status maps, editor paths) live
 * as Settings records in the cache, are marked dirty by setters and are written on the next
 * update(). Server MPX events flow from Project_Cache to ProjectEvent_Marshaler, which calls the
 * registered ProjectListeners; WebCacheProject exposes the same project through an artifact cache
 * context.
 */
package com.cylavan;

import com.cylavan.events.ProjectEvent;
import com.cylavan.events.ProjectListener;
import com.cylavan.events.TypeEvent;
import com.cylavan.events.TypeListener;
import com.cylavan.events.ViewListener;
import com.cylavan.events.WebCacheViewListener;
import com.cylavan.exceptions.NoSuchPropertyException;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.GUID;

import java.io.IOException;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A Project on a server; it contains the views of its repository content.
 */
public final class Project
    extends LiveObject
    implements ISecurable, ISecurableContainer
{
    // ======================================================================================================================
    // global identifiers
    // ======================================================================================================================
    private static final String EMPTY_STRING = "";
    /**
     * Bit flags that copy(int) combines with OR. Only the SCOPE_ALLPROPERTIES bit is tested, so
     * SCOPE_DEFAULT (1 | 2 = 3) populates every property before copying, while SCOPE_SELF alone
     * copies whatever is already loaded.
     */
    static final int SCOPE_SELF = 1;
    static final int SCOPE_ALLPROPERTIES = 2;
    static final int SCOPE_DEFAULT = SCOPE_SELF | SCOPE_ALLPROPERTIES;

	// ======================================================================================================================
	// fields
	// ======================================================================================================================
	
	private static final char SLASH_DELIM = '/';
	/**
	 * Path delimiters for findView(String). Slash is tested before colon, so a path holding both,
	 * such as "A/B:C", is split on slashes only and "B:C" becomes one view name.
	 */
	private static final char COLON_DELIM = ':';
    /**
     * Per-server project cache taken from the server cache manager in every constructor.
     * getCache() returns it, and all property fetching, settings records, workflow overrides and
     * discards go through it.
     */
    private Project_Cache m_cache;
    /**
     * Local folder hierarchy whose names and child counts go into the create command; after
     * creation it takes the server's item IDs in fixupFoldersAndView. update() and remove() set it
     * to null.
     */
    private Folder m_folderTree;
    /**
     * Lazily created by getViewCollection. copyInto hands the same collection to a copy by
     * reference, which is why close() skips copies.
     */
    View_CacheRefCollection m_views;
    /**
     * Set true by refreshCache and false by discard. populate() fetches only while it is false,
     * and isRefreshRequired reports true for any saved project that was never populated.
     */
    private boolean m_bPopulated;
    /**
     * Set by discard so that getDefaultValue refetches even when a stale value is still present.
     * retrieveProperties clears it after a successful refresh.
     */
    boolean m_bDiscarded;
    /**
     * True only on objects made through copyInto. close() returns at once for copies because a
     * copy shares m_views with its source.
     */
    private boolean m_isCopy;
    private String m_description;
    private boolean m_bUseMail;
    private boolean m_isDeleted;
    /**
     * These four values are written into the create command by createProject. initialize sets them
     * to 0 or "", the public constructor replaces m_rootDirectory, and copyInto carries them to
     * copies.
     */
    private int m_nCompaction;
    private int m_nEncryption;
    private String m_rootDirectory;
    private int m_nProjectType;
    /**
     * Maps a property name to the value set while the project was new, for names that
     * isSetOnProjectCreate rejects. update() replays these through setValue once the server has
     * assigned an ID, then clears the table.
     */
    private Hashtable m_unsavedNewProjectProperties;
    /**
     * Reentrancy guard for retrieveProperties. A nested call made while a refresh is running
     * returns at once instead of starting a second fetch.
     */
    private boolean m_bRetrievingProperties;
    /**
     * Cache of views opened at an earlier configuration, keyed by configuration text plus view ID;
     * see cacheRolledBackView. close() closes each entry.
     */
    Hashtable m_rolledBackViews;
    /**
     * Values are RecycleBin objects; close() closes each one and ignores any failure.
     */
    Hashtable m_recycleBins;
    /**
     * Set by setSettingsDirty when a settings record changes. update() writes the settings through
     * the cache and then clears the flag.
     */
    private boolean m_settingsDirty;

	// ======================================================================================================================
	// overridden operations
	// ======================================================================================================================

	// ----------------------------------------------------------------------------------------------------------------------
	// com.cylavan.LiveObject
	// ----------------------------------------------------------------------------------------------------------------------

	LiveObject.WebCacheLiveObject getProxy(ArtifactCacheManager.Context context) {
		// Wraps this project in a WebCacheProject bound to the given cache context. The proxy
		// keeps a reference to this object and reads through it rather than holding its own copy
		// of the values.
		return new WebCacheProject(context, this);
	}

	/**
	 * Proxy implementation for the live object for the com.cylavan client SDK.
	 */
	public static class WebCacheProject extends LiveObject.WebCacheLiveObject implements ArtifactCacheManager.Securable, ArtifactCacheManager.SecurableContainer {
		/**
		 * Stores the context and the wrapped project in the base proxy. getProject() casts the
		 * base field back to Project, so every proxy method works on that same live object.
		 */
		WebCacheProject(ArtifactCacheManager.Context context, final Project obj) {
			super(context, obj);
		}

		/**
		 * Creates a project.
		 *
		 * @param context       the local cache operation context.
		 * @param projectName   the name of the project to create.
		 * @param rootDirectory the name of the root directory where the contents of the project will be saved.
		 */
		public static WebCacheProject create(ArtifactCacheManager.Context context, String projectName, String rootDirectory) {
            // Turns a relative root directory into an absolute path against the process working
            // directory. A null root stays null, and the Project constructor then replaces it with
            // "\\".
            String directory = null;
            if (rootDirectory != null) {
                directory = new java.io.File(rootDirectory).getAbsolutePath();
            }
			// Builds an unsaved Project on the server of the context's cache. Nothing reaches the
			// server until update() is called on that project.
			Project project = new Project(context.getArtifactCacheManager().getCache(context).getServer(), projectName, directory, null);
			WebCacheProject proxy = new WebCacheProject(context, project);
			// Only proxies made by create set this flag directly. The settings setters below call
			// makeWritable instead before changing the project.
			proxy.m_isWritable = true;
			return proxy;
		}

		public boolean getExpandKeywords() {
			return ((Project) m_liveObject).getExpandKeywords();
		}

		Project getProject() {
			return (Project) m_liveObject;
		}

		/**
		 * Rights are handled by JobRunner with the context's user and cache manager. The typed
		 * overloads pass the unwrapped Type held in m_type of the proxy type.
		 */
		public void setRights(ACE.WebCacheACE[] rights) {
			JobRunner.assign(m_context.getUserEx(), m_context.getArtifactCacheManager(), getProject(), rights);
		}

		public ACE.WebCacheACE[] getRights() {
			return JobRunner.queryRights(m_context.getUserEx(), m_context.getArtifactCacheManager(), getProject());
		}

		public void setRights(com.cylavan.Type.WebCacheType type, ACE.WebCacheACE[] rights) {
			JobRunner.assign(m_context.getUserEx(), m_context.getArtifactCacheManager(), getProject(), rights, type.m_type);
		}

		public ACE.WebCacheACE[] getRights(com.cylavan.Type.WebCacheType type) {
			return JobRunner.queryRights(m_context.getUserEx(), m_context.getArtifactCacheManager(), getProject(), type.m_type);
		}

		/**
		 * Returns the default view.
		 *
		 * @return the default view.
		 */
		public View.WebCacheView getDefaultView() {
			// Takes the ID of the live project's default view, which is its first view, and looks
			// it up among getViews(). The result is null if that ID is not among the merged views.
			return findView(getProject().getDefaultView().getID());
		}

		/**
		 * Returns a list of the views contained within the project.
		 *
		 * @return the views contained within the project.
		 */
		public View.WebCacheView[] getViews() {
			// Merges locally cached views with the manager's view list, keyed by view ID, so each
			// view appears once and the cached proxy wins. Example: cached {5} and manager {5, 7}
			// give the cached proxy for 5 plus a new proxy for 7. The result follows Hashtable
			// iteration order, not server order.
			View.WebCacheView[] cachedViews = getCachedViews();
			Hashtable cachedViewsSetId = new Hashtable();
			for (int v = 0; v < cachedViews.length; v++) {
				cachedViewsSetId.put(new Integer(cachedViews[v].getID()), cachedViews[v]);
			}
			ArtifactCacheManager manager = m_context.getArtifactCacheManager();
			// With no manager the method returns an empty array, and the cached views gathered
			// above are not returned.
			if (manager == null) {
				return new View.WebCacheView[0];
			}
			com.cylavan.View[] views = manager.getViews(m_context.getUserEx(), (Project) m_liveObject);
			for (int v = 0; v < views.length; v++) {
				if (cachedViewsSetId.containsKey(new Integer(views[v].getID()))) {
					continue;
				}
				// Each new proxy gets its own copy of the context with viewID set to that view, so
				// operations through it are scoped to that view and do not change this proxy's
				// context.
				ArtifactCacheManager.Context context = m_context.copy();
				context.viewID = views[v].getID();
				cachedViewsSetId.put(new Integer(views[v].getID()), views[v].getProxy(context));
			}
			return (View.WebCacheView[]) cachedViewsSetId.values().toArray(new View.WebCacheView[cachedViewsSetId.size()]);
		}

		View.WebCacheView[] getCachedViews() {
			// With no artifact cache the result is empty. Otherwise the project is handed to
			// cacheProject first, and only then is the cache asked for its views of it.
			ArtifactCache cache = m_context.getArtifactCache();
			if (cache == null) {
				return new View.WebCacheView[0];
			}
			cache.cacheProject(getProject());
			com.cylavan.View[] views = cache.getViews(m_context.getUserEx(), getProject());
			View.WebCacheView[] cachedViews = new View.WebCacheView[views.length];
			for (int i = 0; i < cachedViews.length; i++) {
				ArtifactCacheManager.Context context = m_context.copy();
				context.viewID = views[i].getID();
				// Cached views are wrapped with the View.WebCacheView constructor directly. Each
				// wrapper again receives its own context copy carrying the view's ID.
				cachedViews[i] = new View.WebCacheView(context, views[i]);
			}
			return cachedViews;
		}

		/**
		 * Returns the name of the project.
		 *
		 * @return name of the project.
		 */
		public String getName() {
			return getProject().getName();
		}

		/**
		 * Sets the name of the project.
		 *
		 * @param name name of the project.
		 */
		public void setName(final String name) {
			// Name and description are set by property name through the base proxy. Status and
			// methodology below pass the property objects taken from the project's property
			// collection instead.
			super.setValue("Name", name);
		}

		/**
		 * Returns a description of the project.
		 *
		 * @return a description of the project.
		 */
		public String getDescription() {
			return getProject().getDescription();
		}

		/**
		 * Returns the value of the "Deleted" flag.
		 *
		 * @return the value of the "Deleted" flag.
		 */
		public boolean isDeleted() {
			return getProject().isDeleted();
		}

		/**
		 * Sets a description of the project.
		 *
		 * @param description a description of the project.
		 */
		public void setDescription(final String description) {
			super.setValue("Description", description);
		}

		/**
		 * Returns the status of the project.
		 *
		 * @return the status of the project.
		 */
		public Project.Status getStatus() {
			return getProject().getStatus();
		}

		/**
		 * Returns the list of WebCacheTraces that are owned by this project.
		 *
		 * @return the list of WebCacheTraces that are owned by this project.
		 */
		public Trace.WebCacheTrace[] getTraces() {
			// Returns an empty array when either the manager or its cache for this context is
			// missing. Otherwise each Trace is wrapped by its own getProxy with this proxy's
			// context, which is shared rather than copied.
			ArtifactCacheManager manager = m_context.getArtifactCacheManager();
			if (manager == null) {
				return new Trace.WebCacheTrace[0];
			}
			ArtifactCache cache = manager.getCache(m_context);
			if (cache == null) {
				return new Trace.WebCacheTrace[0];
			}
			Trace[] traces = cache.getTraces(m_context.getUserEx(), getProject());
			Trace.WebCacheTrace[] proxies = new Trace.WebCacheTrace[traces.length];
			for (int i = 0; i < traces.length; i++) {
				proxies[i] = (Trace.WebCacheTrace) traces[i].getProxy(m_context);
			}
			return proxies;
		}

		/**
		 * Sets the status of the project.
		 *
		 * @param status the status of the project.
		 */
		public void setStatus(final Project.Status status) {
			super.setValue(getProject().getProperties().STATUS, status);
		}

        /**
         * Gets the project's
         * {@link com.cylavan.Project.Methodology methodology}.
         * 
         * @return the project's methodology.
         */
        public Methodology getMethodology() {
        	return getProject().getMethodology();
        }

        /**
         * Sets the methodology for the project.
         * 
         * @param methodology
         *            the methodology.
         */
        public void setMethodology(final Methodology methodology) {
        	super.setValue(getProject().getProperties().METHODOLOGY, methodology);
        }

		public EnumeratedValue[] getAllowedStates(final EnumeratedProperty.WebCacheEnumeratedProperty m_myPropertyContainer) {
        	// A null container gives an empty array. Otherwise each allowed value returned by the
        	// project is pointed back at the given proxy property through m_myPropertyContainer
        	// before the array is returned.
        	if (m_myPropertyContainer == null) {
        		return new EnumeratedValue[0];
        	}
			EnumeratedValue[] ev = getProject().getAllowedStates((EnumeratedProperty) m_myPropertyContainer.m_property);
			for (int i = 0; i < ev.length; i++) {
				ev[i].m_myPropertyContainer = m_myPropertyContainer;
			}
			return ev;
        }

		public void setAllowedState(EnumeratedValue value, boolean enable) {
			// makeWritable runs before the settings record is changed. The change stays local
			// until update() writes the project settings.
			makeWritable();
			getProject().setAllowedState(value, enable);
        }

		public Task.Status[] getStatus(Story.Status status) {
        	return getProject().getStatus(status);
        }

		public boolean hasSavedStatus(Story.Status status) {
        	return getProject().hasSavedStatus(status);
        }

		public void setStatus(Story.Status status, Task.Status[] taskStatus) {
			makeWritable();
			getProject().setStatus(status, taskStatus);
        }

		/**
		 * Find a view in a project with a specified ID.
		 *
		 * @param ID the unique view ID.
		 * @return the view or <code>null</code> if the specified view ID is invalid.
		 */
		public View.WebCacheView findView(final int ID) {
			// Linear search over getViews(), which rebuilds the merged list on every call. The
			// result is null when no view has the ID.
			View.WebCacheView[] views = getViews();
			for (int i = 0; i < views.length; i++) {
				if (views[i].getID() == ID) {
					return views[i];
				}
			}
			return null;
		}

		/**
		 * Find a view in a project with a specified name.
		 *
		 * @param name the name of the view to find.
		 * @return the view or <code>null</code> if the specified view name is invalid.
		 */
		public View.WebCacheView findView(final String name) {
			View.WebCacheView[] views = getViews();
			for (int v = 0; v < views.length; v++) {
				// The search calls name.equals, so a null name throws NullPointerException before
				// any view is compared.
				if (name.equals(views[v].getName())) {
					return views[v];
				}
			}
			return null;
		}

		/**
		 * Determines whether or not a view is cached in the LAN area.
		 *
		 * @param ID view ID for which to check for existence in the cache.
		 * @return a boolean value indicating whether or not the specified view is cached in the local area network.
		 */
		public boolean isCached(final int ID) {
			return findCachedView(ID) != null;
		}

		/**
		 * Looks only at the local cache list, never at the manager's full list. It returns null
		 * when there is no manager or no cached view has the ID, which is what isCached tests.
		 */
		View.WebCacheView findCachedView(final int ID) {
			if (m_context.getArtifactCacheManager() == null) {
				return null;
			}
			View.WebCacheView[] views = getCachedViews();
			View.WebCacheView view = null;
			for (int v = 0; v < views.length; v++) {
				if (views[v].getID() == ID) {
					view = views[v];
					break;
				}
			}
			if (view == null) {
				return null;
			}
			return view;
		}

		/**
		 * Returns the groups that have a specified permission.
		 *
		 * @param permissions the permissions that the groups must have.
		 * @return groups that have a specific permission
		 */
		public Group.WebCacheGroup[] getGroups(PermissionCollection permissions) {
			// Goes through every group known to the server and keeps those for which the manager
			// reports the given permissions on this proxy. The result is empty without a manager.
			ArtifactCacheManager manager = m_context.getArtifactCacheManager();
			if (manager == null) {
				return new Group.WebCacheGroup[0];
			}
			Group.WebCacheGroup[] groups = m_context.getServer().getGroups();
			Vector validGroups = new Vector();
			for (int i = 0; i < groups.length; i++) {
				if (manager.hasRights(groups[i], this, permissions)) {
					validGroups.add(groups[i]);
				}
			}
			return (Group.WebCacheGroup[]) validGroups.toArray(new Group.WebCacheGroup[validGroups.size()]);
		}

		/**
		 * Add a view listener.
		 *
		 * @param listener a view listener.
		 */
		public void addViewListener(WebCacheViewListener listener) {
			// A null listener or a missing manager is ignored silently. Otherwise the listener is
			// registered with the context's cache for this project.
			if (listener == null) {
				return;
			}
			ArtifactCacheManager manager = m_context.getArtifactCacheManager();
			if (manager == null) {
				return;
			}
			manager.getCache(m_context).addViewListener(getProject(), listener);
		}
	}


	// -------------------------------------------------------------------------------------------------------------------
	// status
	// -------------------------------------------------------------------------------------------------------------------

	/**
	 * Enumerated values used to indicate the status that the project is in.
	 */
	public final static class Status
		extends EnumeratedValue
	{
                private static final long serialVersionUID = -9002218511208119716L;

		/**
		 * The status code. equals and hashCode use only this field, so a Status built in fromValue
		 * equals the shared constant with the same ID.
		 */
		private final int m_id;

		private Status(int id)
		{
			m_id = id;
		}

		public int getID()
		{
			return m_id;
		}

		public int getCode()
		{
			return getID();
		}

		/**
		 * Indicates that the project will allow active changes.
		 */
		public static final Status ACTIVE = new Status(0);

		/**
		 * Indicates that the project will not allow change actions to be performed.
		 */
		public static final Status PARKED = new Status(1);

		public static final Status[] ALL = new Status[]{ACTIVE, PARKED};

		/**
		 * Returns the status that is represented by the given enumerated value.
		 *
		 * @param enumeratedValue the enumerated value that is defined from a valid status property instance.
		 * @return the project status that is represented by the given enumerated value or <code>null</code> if no status is
		 * represented by the enumerated value.
		 */
		public static Status fromValue(EnumeratedValue enumeratedValue)
		{
			// Two passes. The first looks for a shared constant with the value's code on the same
			// server; if found it copies the value's data into that constant and returns it. The
			// second builds a fresh Status with the code. Example: code 1 from another server
			// yields new Status(1), which equals PARKED. Values whose parent property is not a
			// StatusProperty give null.
			if (enumeratedValue != null)
			{
				if (enumeratedValue.getParentProperty() instanceof com.cylavan.Project.Type.StatusProperty)
				{
					for (int i = 0; i < ALL.length; i++)
					{
						if (ALL[i].getID() == enumeratedValue.getCode() && EnumeratedValue.sameServer(ALL[i], enumeratedValue))
						{
							enumeratedValue.copyInto(ALL[i]);
							return ALL[i];
						}
					}
				}
			}
			if (enumeratedValue != null)
			{
				if (enumeratedValue.getParentProperty() instanceof com.cylavan.Project.Type.StatusProperty)
				{
					Status status = new Status(enumeratedValue.getCode());
					enumeratedValue.copyInto(status);
					return status;
				}
			}
			return null;
		}

		/**
		 * Matches only the shared constants, so an unknown ID such as 5 gives null.
		 * StatusProperty.createInstance relies on this to turn raw codes into values.
		 */
		public static Status fromID(int id)
		{
			for (int i = 0; i < ALL.length; i++)
			{
				if (ALL[i].getID() == id)
				{
					return ALL[i];
				}
			}
			return null;
		}

		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj instanceof Status)
			{
				return m_id == ((Status) obj).m_id;
			}
			return false;
		}

		public int hashCode()
		{
			return m_id;
		}
	}

    /**
     * 
     * Enumerated values used to indicate the methodology that the project is
     * set to use.
     */
    public final static class Methodology
        extends EnumeratedValue
    {
                private static final long serialVersionUID = 6399045949074825319L;

        /**
         * The methodology code. equals and hashCode use only this field, so a built instance
         * equals the constant with the same code.
         */
        private final int m_id;

        private Methodology(int id)
        {
            m_id = id;
        }

        public int getID()
        {
            return m_id;
        }

        public int getCode()
        {
            return getID();
        }

        /**
         * A project using the AGILE methodology.
         */
        public static final Methodology AGILE = new Methodology(0);

        /**
         * A project using the KANBAN methodology.
         */
        public static final Methodology KANBAN = new Methodology(1);

        /**
         * A project using the Waterfall methodology.
         */
        public static final Methodology WATERFALL = new Methodology(2);

        /**
         * A project using the MIGRATION methodology.
         */
        public static final Methodology MIGRATION = new Methodology(3);

        /**
         * Listed so that each constant's position equals its ID (0 to 3). fromID and fromValue
         * scan this array in order.
         */
        public static final Methodology[] ALL =
        {AGILE, KANBAN, WATERFALL, MIGRATION};

        /**
         * Returns the methodology that is represented by the given enumerated
         * value.
         * 
         * @param enumeratedValue
         *            the enumerated value that is defined from a valid
         *            methodology property instance.
         * 
         * @return the methodology that is represented by the given enumerated
         *         value, or <code>null</code> if no methodology is
         *         represented by the enumerated value.
         */
        public static Methodology fromValue(EnumeratedValue enumeratedValue)
        {
            // Same two-pass lookup as Status.fromValue. The first pass prefers a shared constant
            // from the same server and copies the value's data into it; otherwise the second
            // builds a new Methodology with the code. Values from other property kinds give null.
            if (enumeratedValue != null)
            {
                if (enumeratedValue.getParentProperty() instanceof com.cylavan.Project.Type.MethodologyProperty)
                {
                    for (int i = 0; i < ALL.length; i++)
                    {
                        if (ALL[i].getID() == enumeratedValue.getCode()
                            && EnumeratedValue.sameServer(ALL[i], enumeratedValue))
                        {
                            enumeratedValue.copyInto(ALL[i]);
                            return ALL[i];
                        }
                    }
                }
            }
            if (enumeratedValue != null)
            {
                if (enumeratedValue.getParentProperty() instanceof com.cylavan.Project.Type.MethodologyProperty)
                {
                    Methodology methodology =
                        new Methodology(enumeratedValue.getCode());
                    enumeratedValue.copyInto(methodology);
                    return methodology;
                }
            }
            return null;
        }

        /**
         * Gets the methodology indicated by the specified ID. If the ID is
         * invalid, return null.
         * 
         * @param id
         *            the unique ID.
         * 
         * @return the methodology indicated by the specified ID, or
         *         <code>null</code> if there is no methodology with the
         *         specified ID.
         */
        public static Methodology fromID(int id)
        {
            // Returns the constant whose ID matches, or null for codes outside 0 to 3.
            for (int i = 0; i < ALL.length; i++)
            {
                if (ALL[i].getID() == id)
                {
                    return ALL[i];
                }
            }
            return null;
        }

        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj instanceof Methodology)
            {
                return m_id == ((Methodology) obj).m_id;
            }
            return false;
        }

        public int hashCode()
        {
            return m_id;
        }
    }

    // -------------------------------------------------------------------------------------------------------------------
	// type
	// -------------------------------------------------------------------------------------------------------------------

	/**
	 * The project LiveObject extension of {@link com.cylavan.Type Type}
	 */
	public final static class Type
		extends LiveObject.Type
	{
		/**
		 * Type name for projects. Each nested property class below carries the internal metadata
		 * name that getProperty matches to pick it.
		 */
		public final static String NAME = "Project";

        /**
         * Property used to determine whether this project requires process
         * tracking, or whether it allows both process tracked and
         * non-process-tracked work.
         */
		public final static class IsProcessItemRequiredProperty
			extends BooleanProperty
		{
			public final static String NAME = "ProcessRequired";

			IsProcessItemRequiredProperty(Project.Type type, Property.MetaData metaData)
			{
				// Boolean properties pass their metadata through BooleanProperty.fixup before
				// construction. The getters in Project still read several of them as integers
				// compared with 1.
				super(type, BooleanProperty.fixup(metaData));
			}
		}

		/**
		 * Stored as an integer with three meanings: getCreateCheckinChangePackage reads -1 as
		 * undefined, 0 as false and any other value as true.
		 */
		public static final class CanCreateCheckinChangePackageProperty extends IntegerProperty
		{
			public static final String NAME = "UseCheckinCP";

			CanCreateCheckinChangePackageProperty(Project.Type type, com.cylavan.Property.MetaData metaData)
			{
				super(type, metaData);
			}
		}

		public final static class GUIDProperty
			extends TextProperty
		{
			public final static String NAME = "GUID";

			GUIDProperty(Project.Type type, Property.MetaData metaData)
			{
				super(type, metaData);
			}
		}

		public final static class KeywordFileExtensionsProperty
			extends TextProperty
		{
			public final static String NAME = "KWFileExt";

			KeywordFileExtensionsProperty(Project.Type type, Property.MetaData metaData)
			{
				super(type, metaData);
			}
		}

		public final static class CompactionProperty
			extends IntegerProperty
		{
			public final static String NAME = "Compaction";

			CompactionProperty(Project.Type type, Property.MetaData metaData)
			{
				super(type, metaData);
			}
		}

		/**
		* Property that indicates whether the project is active (changes allowed) or inactive (changes not allowed).
		*/
		public final static class StatusProperty
			extends EnumeratedProperty
		{
			public final static String NAME = "State";

			StatusProperty(Project.Type type, Property.MetaData metaData)
			{
				super(type, metaData);
			}

			/**
			 * Turns a raw stored code into the matching shared Status constant. Codes without a
			 * constant give null.
			 */
			protected EnumeratedValue createInstance(int value)
			{
				return Project.Status.fromID(value);
			}

			/**
			 * Converts a Status into this property's own enumerated value by ID. A null status
			 * gives null.
			 */
			public EnumeratedValue fromValue(Status status)
			{
				return status == null ? null : findValue(status.getID());
			}

			protected EnumeratedValue[] toEnumeratedValues(Object object)
			{
				// Lets setValue(STATUS, status) accept a Status object. The Status is first mapped
				// to this property's value and then handed to the generic conversion.
				if (object instanceof Status)
				{
					object = fromValue((Status) object);
				}
				return super.toEnumeratedValues(object);
			}
		}

        /**
         * Property that indicates the methodology used by the project.
         */
        public final static class MethodologyProperty
            extends EnumeratedProperty
        {
            public final static String NAME = "Methodology";

            MethodologyProperty(Project.Type type, Property.MetaData metaData)
            {
                super(type, metaData);
            }

            protected EnumeratedValue createInstance(int value)
            {
                // Maps a raw code to a Methodology constant; codes outside 0 to 3 give null.
                return Project.Methodology.fromID(value);
            }

            public EnumeratedValue fromValue(Methodology methodology)
            {
                return methodology == null ? null : findValue(methodology.getID());
            }

            /**
             * Accepts Methodology objects by mapping them to this property's own value first, the
             * same pattern as StatusProperty.
             */
            protected EnumeratedValue[] toEnumeratedValues(Object object)
            {
                if (object instanceof Methodology)
                {
                    object = fromValue((Methodology) object);
                }
                return super.toEnumeratedValues(object);
            }
        }

		/**
		 * Property that indicates the algorithm used to encrypt all types of data including repository data.
		 */
		public final static class EncryptionAlgorithmProperty
			extends EnumeratedProperty
		{
			public final static String NAME = "Encryption";

			EncryptionAlgorithmProperty(Project.Type type, Property.MetaData metaData)
			{
				// Its metadata is passed through Property.makeServerCalculated, and its codes map
				// to Server.EncryptionAlgorithm constants.
				super(type, Property.makeServerCalculated(metaData));
			}

			protected EnumeratedValue createInstance(int value)
			{
				return Server.EncryptionAlgorithm.fromID(value);
			}

			public EnumeratedValue fromValue(Server.EncryptionAlgorithm status)
			{
				return status == null ? null : findValue(status.getID());
			}

			protected EnumeratedValue[] toEnumeratedValues(Object object)
			{
				if (object instanceof Server.EncryptionAlgorithm)
				{
					object = fromValue((Server.EncryptionAlgorithm) object);
				}
				return super.toEnumeratedValues(object);
			}
		}

		/**
		 * An object property that stores an array of OIDs.  Those OIDs are type-ids -- one for each artifact type that
		 * the project supports
		 */
		public final static class DefaultTypesProperty
			extends ObjectArrayProperty
		{
			/**
			 * Holds the class IDs of the item types the project uses. getDefaultItemTypes reads an
			 * empty array, or one starting with -1, as meaning every item type.
			 */
			public final static String NAME = "DefaultTypes";

			DefaultTypesProperty(Project.Type type, Property.MetaData metaData)
			{
				super(type, metaData);
			}
		}

		/**
		 * If a working copy of an item is not exclusively locked, then mark it "read-only" in the workspace.
		 */
		public final static class MarkUnlockedFilesReadOnlyProperty
			extends BooleanProperty
		{
			public final static String NAME = "MarkUnlockedFilesReadOnly";

			MarkUnlockedFilesReadOnlyProperty(Project.Type type, Property.MetaData metaData)
			{
				super(type, BooleanProperty.fixup(metaData));
			}
		}

		/**
		* Property that forces a reason to be given for a checkin operation.
		*/
		public final static class ForceCheckinReasonProperty
			extends BooleanProperty
		{
			public final static String NAME = "ForceCheckinReason";

			ForceCheckinReasonProperty(Project.Type type, Property.MetaData metaData)
			{
				super(type, BooleanProperty.fixup(metaData));
			}
		}

        /**
         * Property that if true indicates an item must always be locked in
         * order to check it in.
         */
		public final static class RequireLockForCheckinProperty
			extends BooleanProperty
		{
			public final static String NAME = "RequireLockForCheckin";

			RequireLockForCheckinProperty(Project.Type type, Property.MetaData metaData)
			{
				super(type, BooleanProperty.fixup(metaData));
			}
		}

        /**
         * Property that if true enables keywords expansion.
         */
		public final static class UseKeywordsProperty
			extends BooleanProperty
		{
			public final static String NAME = "UseKeywords";

			UseKeywordsProperty(Project.Type type, Property.MetaData metaData)
			{
				super(type, BooleanProperty.fixup(metaData));
			}
		}

        /**
         * Property for the ID of the default view associated with this project.
         */
		public final static class DefaultViewProperty
			extends ObjectProperty
		{
			/**
			 * Holds the default view's ID. getProperty builds it with ObjectProperty.fixup against
			 * the VIEW type, so getValue can turn the stored ID into a View through transformTRV.
			 */
			public final static String NAME = "DefaultViewID";

			DefaultViewProperty(Project.Type type, Property.MetaData metaData)
			{
				super(type, metaData);
			}
		}

        /**
         * Property used to indicate whether this project requires email
         * notification.
         */
		public final static class MailProperty
			extends IntegerProperty
		{
			public final static String NAME = "Mail";

			MailProperty(Project.Type type, Property.MetaData metaData)
			{
				super(type, metaData);
			}
		}

		protected Type(Server server, com.cylavan.Type.MetaData typeMetaData)
		{
			super(server, typeMetaData);
		}

		protected com.cylavan.Property getProperty(Property.MetaData metaData)
		{
			// Chooses the property class from the metadata's internal name with case-sensitive
			// equals. Names not matched here fall through to the base type's getProperty, so a
			// misspelt name silently yields the base property class.
			String name = metaData.getInternalName();
			if (name.equals("CreatedUserID"))
			{
				return new CreatedByProperty(this, metaData);
			}
			if (name.equals("CreatedTime"))
			{
				return new CreatedTimeProperty(this, metaData);
			}
			if (name.equals("DeletedUserID"))
			{
				return new DeletedByProperty(this, metaData);
			}
			if (name.equals("DeletedTime"))
			{
				return new DeletedTimeProperty(this, metaData);
			}
			if (name.equals("Name"))
			{
				return new NameProperty(this, metaData);
			}
			if (name.equals("Description"))
			{
				return new DescriptionProperty(this, metaData);
			}
			if (name.equals("ID"))
			{
				return new IDProperty(this, metaData);
			}
			if (name.equals(GUIDProperty.NAME))
			{
				return new GUIDProperty(this, metaData);
			}
			if (name.equals(MailProperty.NAME))
			{
				return new MailProperty(this, metaData);
			}
			if (name.equals(CompactionProperty.NAME))
			{
				return new CompactionProperty(this, metaData);
			}
            if (name.equals(IsProcessItemRequiredProperty.NAME))
            {
                return new IsProcessItemRequiredProperty(this, metaData);
            }
            if (name.equals(ForceCheckinReasonProperty.NAME))
			{
				return new ForceCheckinReasonProperty(this, metaData);
			}
			if (name.equals(UseKeywordsProperty.NAME))
			{
				return new UseKeywordsProperty(this, metaData);
			}
			if (name.equals(KeywordFileExtensionsProperty.NAME))
			{
				return new KeywordFileExtensionsProperty(this, metaData);
			}
			if (name.equals(RequireLockForCheckinProperty.NAME))
			{
				return new RequireLockForCheckinProperty(this, metaData);
			}
			if (name.equals(DefaultTypesProperty.NAME))
			{
				return new DefaultTypesProperty(this, metaData);
			}
			if (name.equals(EncryptionAlgorithmProperty.NAME))
			{
				return new EncryptionAlgorithmProperty(this, metaData);
			}
			if (name.equals(MarkUnlockedFilesReadOnlyProperty.NAME))
			{
				return new MarkUnlockedFilesReadOnlyProperty(this, metaData);
			}
			if (name.equals(DefaultViewProperty.NAME))
			{
				// The only property whose metadata is adjusted here: it is bound to the server's
				// VIEW type before the property is built.
				return new DefaultViewProperty(this, ObjectProperty.fixup(metaData, getServer().getTypes().VIEW));
			}
			if (name.equals(StatusProperty.NAME))
			{
				return new StatusProperty(this, metaData);
			}
			if (name.equals(CanCreateCheckinChangePackageProperty.NAME))
			{
				return new CanCreateCheckinChangePackageProperty(this, metaData);
			}
            if (name.equals(MethodologyProperty.NAME))
            {
                return new MethodologyProperty(this, metaData);
            }
			return super.getProperty(metaData);
		}

		protected com.cylavan.PropertyCollection newPropertyCollection(com.cylavan.Property[] properties)
		{
			// Returns the project-specific collection so getProperties() can cast it and expose
			// the typed fields below.
			return new PropertyCollection(this, properties);
		}

		public final static class PropertyCollection
			extends com.cylavan.PropertyCollection
		{
			/**
			 * Each field is resolved once, when the collection is built, with find by name. A
			 * property the server does not define leaves its field null, which
			 * getCreateCheckinChangePackage checks for.
			 */
			public final LiveObject.Type.CreatedByProperty CREATED_BY = (LiveObject.Type.CreatedByProperty) find("CreatedUserID");
			public final LiveObject.Type.CreatedTimeProperty CREATED_TIME = (LiveObject.Type.CreatedTimeProperty) find("CreatedTime");
			public final LiveObject.Type.DeletedByProperty DELETED_BY = (LiveObject.Type.DeletedByProperty) find("DeletedUserID");
			public final LiveObject.Type.DeletedTimeProperty DELETED_TIME = (LiveObject.Type.DeletedTimeProperty) find("DeletedTime");
			public final LiveObject.Type.NameProperty NAME = (LiveObject.Type.NameProperty) find("Name");
			public final LiveObject.Type.DescriptionProperty DESCRIPTION = (LiveObject.Type.DescriptionProperty) find("Description");
			public final TypedResource.Type.IDProperty ID = (TypedResource.Type.IDProperty) find("ID");
			public final MailProperty MAIL = (MailProperty) find(MailProperty.NAME);
			public final MarkUnlockedFilesReadOnlyProperty MARK_UNLOCKED_FILES_READ_ONLY = (MarkUnlockedFilesReadOnlyProperty) find(MarkUnlockedFilesReadOnlyProperty.NAME);
			public final DefaultViewProperty DEFAULT_VIEW = (DefaultViewProperty) find(DefaultViewProperty.NAME);
			public final UseKeywordsProperty USE_KEYWORDS = (UseKeywordsProperty) find(UseKeywordsProperty.NAME);
			public final RequireLockForCheckinProperty REQUIRE_LOCK_FOR_CHECKIN = (RequireLockForCheckinProperty) find(RequireLockForCheckinProperty.NAME);
			public final ForceCheckinReasonProperty FORCE_CHECKIN_REASON = (ForceCheckinReasonProperty) find(ForceCheckinReasonProperty.NAME);
			public final KeywordFileExtensionsProperty KEYWORD_FILE_EXTENSIONS = (KeywordFileExtensionsProperty) find(KeywordFileExtensionsProperty.NAME);
			public final CompactionProperty COMPACTION = (CompactionProperty) find(CompactionProperty.NAME);
			public final EncryptionAlgorithmProperty ENCRYPTION_ALGORITHM = (EncryptionAlgorithmProperty) find(EncryptionAlgorithmProperty.NAME);
            public final IsProcessItemRequiredProperty IS_PROCESS_ITEM_REQUIRED = (IsProcessItemRequiredProperty) find(IsProcessItemRequiredProperty.NAME);
            public final DefaultTypesProperty DEFAULT_TYPES = (DefaultTypesProperty) find(DefaultTypesProperty.NAME);
			public final GUIDProperty GUID = (GUIDProperty) find(GUIDProperty.NAME);
			public final StatusProperty STATUS = (StatusProperty) find(StatusProperty.NAME);
            public final MethodologyProperty METHODOLOGY = (MethodologyProperty) find(MethodologyProperty.NAME);
			public final CanCreateCheckinChangePackageProperty CAN_CREATE_CHECKIN_CHANGE_PACKAGE = (CanCreateCheckinChangePackageProperty) find(CanCreateCheckinChangePackageProperty.NAME);

			protected PropertyCollection(Project.Type type, Property[] properties)
			{
				super(type, properties);
			}
		}
	}


	/**
	 * Returns the collection of properties for this type.
	 *
	 * @return the collection of properties for this type.
	 */
	public Project.Type.PropertyCollection getProperties()
	{
		// The cast holds because Type.newPropertyCollection always builds a
		// Project.Type.PropertyCollection.
		return (Project.Type.PropertyCollection) getType().getProperties();
	}

	// -------------------------------------------------------------------------------------------------------------------
	// construction
	// -------------------------------------------------------------------------------------------------------------------
	/**
	 * Create a new project.
	 * <p/>
	 * After the instance is created it needs to be populated by calling <CODE>update()</CODE>.
	 *
	 * @param server        the server that will contain this project.
	 * @param name          name for the project.
	 * @param rootDirectory root directory into which the contents of the project will be saved.
	 * @param rootFolder    root folder of the visible hierarchy of view items.
	 * @see Project#update()
	 */
	public Project(Server server, String name, String rootDirectory, Folder rootFolder)
	{
		// initialize must run before anything else because setValue and the other setters use the
		// tables it creates. During the setters below m_bIsNew is still false, so none of those
		// values enter the replay table. They are stored only as cached values and reach the
		// server through the create command.
		super(getType(server), newData(server));
		initialize();
		// Throws IllegalArgumentException if the supplied folder or any of its subfolders is not
		// new. This keeps a folder tree from another project from being reused.
		verifyIsNew(rootFolder);
		m_cache = server.getServerCacheManager().getProjectCache(server);
		setName(name);
		setDescription("");
		setExpandKeywords(false);
		setKeywordExpansionFileExtensions("");
		setMailUsed(false);
        // A null or empty root directory becomes "\\"; any other value is kept as given.
        m_rootDirectory =
            rootDirectory == null || rootDirectory.length() == 0 ? "\\"
                : rootDirectory;
		// Without a supplied tree, the root folder is a new Folder named after the project. Its
		// name is later matched against the server's root folder in copyVMIDs.
		if (rootFolder == null)
		{
			m_folderTree = new Folder(server);
			m_folderTree.setName(name);
		}
		else
		{
			m_folderTree = rootFolder;
		}
		// Set last, so that only setValue calls made after construction go into the replay table.
		m_bIsNew = true;
	}

	View cacheRolledBackView(View view, ViewConfiguration configuration, boolean copy)
	{
			// The key joins the configuration text and the view ID, so configuration "C" with view
			// 12 gives "C12". The check and the insert share one lock on the table, so the first
			// caller's view is kept and later callers receive it instead of their own argument.
			// With copy true a new View for the configuration is stored.
			final String key = configuration.toString() + view.getID();
			synchronized (m_rolledBackViews)
			{
				if (!m_rolledBackViews.containsKey(key))
				{
					View cachedView = copy ? new View(view, configuration) : view;
					m_rolledBackViews.put(key, cachedView);
				}
				return (View) m_rolledBackViews.get(key);
			}
	}

    /**
     * Copies return at once. The source closes rolled-back views, then recycle bins, then its live
     * views. Each close is wrapped in its own try so a failure in one does not stop the rest. Key
     * arrays are snapshots, so the tables are not iterated while they change.
     */
    void close()
    {
        if (m_isCopy)
        {
            return;
        }

        // Close rolledBackViews.
        Object[] views = m_rolledBackViews.keySet().toArray();
        for (int i = 0; i < views.length; i++)
        {
            try
            {
                ((View) m_rolledBackViews.get(views[i])).close();
            }
            catch (Throwable t)
            {
            }
        }

        // Close recycleBins
        Object[] bins = m_recycleBins.keySet().toArray();
        for (int i = 0; i < bins.length; i++)
        {
            try
            {
                ((RecycleBin) m_recycleBins.get(bins[i])).close();
            }
            catch (Throwable t)
            {
            }
        }

        // Close views.
        if (m_views != null)
        {
            Vector vv = m_views.getRefs();
            for (int i = 0; i < vv.size(); i++)
            {
                try
                {
                    ((View) vv.get(i)).close();
                }
                catch (Throwable t)
                {
                }
            }
        }
    }

    private void verifyIsNew(Folder folder)
	{
		if (folder == null)
		{
			return;
		}
		// Recurses depth-first over the whole tree and throws on the first folder that is not new.
		if (!folder.isNew())
		{
			String s = Res.getString("FOLDER_BELONGS_TO_ANOTHER_PROJECT");
			throw new IllegalArgumentException(s);
		}
        Folder[] kids = folder.getSubFolders();
		for (int i = 0; i < kids.length; i++)
		{
			verifyIsNew(kids[i]);
		}
	}

	/**
	 * Populate all properties in the this instance from server data.
	 */
	public void populate()
	{
		// Fetches from the server only when the project was never populated or was discarded.
		// Repeated calls after that cost nothing.
		if (!m_bPopulated)
		{
			retrieveProperties();
		}
	}

	protected void setPopulated(boolean bPopulated)
	{
		m_bPopulated = bPopulated;
	}

	/**
	 * Is refresh required to get most current values across network from server
	 *
	 * @return true if values (lazy evaluated properties) should be retrieved across network from server
	 */
	public boolean isRefreshRequired()
	{
		// New projects never need a refresh and unpopulated ones always do. Otherwise the project
		// cache decides, for example after an MPX event marked the data dirty.
		if (isNew())
		{
			return false;
		}
		if (!m_bPopulated)
		{
			return true;
		}
		return getCache().isRefreshRequired(this);
	}

	/**
	 * Refresh values (lazy evaluated properties) of this instance across network from server
	 */
	public void refresh()
	{
		if (isRefreshRequired())
		{
			refreshCache();
		}
	}

	/**
	 * Create an independent copy of this instance (to the point of being populated if necessary) that can be updated on
	 * server.
	 *
	 * @return independent copy of this instance.
	 * @see Project#update()
	 */
	public Project copy()
	{
		return copy(SCOPE_DEFAULT);
	}

	Project copy(final int scope)
	{
		// Only the SCOPE_ALLPROPERTIES bit triggers populate. Without it the copy holds only the
		// values already loaded.
		if ((scope & SCOPE_ALLPROPERTIES) != 0)
		{
			populate();
		}
		Project newPrj = new Project(getServer(), null);
		copyInto(newPrj);
		return newPrj;
	}

	void copyInto(TypedResource into)
	{
		// Scalar state is copied field by field. m_folderTree and m_views are shared by reference.
		// The replay table is rebuilt as a new Hashtable with the same keys and values, so later
		// queued values do not leak between source and copy. Marking the result as a copy is what
		// makes close() skip it.
		Project newPrj = (Project) into;
		super.copyInto(newPrj);
		newPrj.m_bPopulated = m_bPopulated;
		newPrj.m_bDiscarded = m_bDiscarded;
		newPrj.m_description = m_description;
		newPrj.m_bUseMail = m_bUseMail;
		newPrj.m_bIsNew = m_bIsNew;
		newPrj.m_nCompaction = m_nCompaction;
		newPrj.m_nEncryption = m_nEncryption;
		newPrj.m_rootDirectory = m_rootDirectory;
		newPrj.m_nProjectType = m_nProjectType;
		newPrj.m_folderTree = m_folderTree;
		newPrj.m_views = m_views;
		newPrj.m_settingsDirty = m_settingsDirty;
		if (m_unsavedNewProjectProperties != null)
		{
			newPrj.m_unsavedNewProjectProperties = new Hashtable();
			Object[] keys = m_unsavedNewProjectProperties.keySet().toArray();
			for (int i = 0; i < keys.length; i++)
			{
				Object key = keys[i];
				Object value = m_unsavedNewProjectProperties.get(key);
				newPrj.m_unsavedNewProjectProperties.put(key, value);
			}
		}
		newPrj.m_isCopy = true;
	}

	/**
	 * Is this instance equal to the passed instance
	 *
	 * @param project the project to compare with.
	 * @return true if both projects have equal property data.
	 */
	public boolean isEqualTo(Project project)
	{
		// Both projects are populated first, so the comparison covers every property and not just
		// whatever each had loaded.
		if (this == project)
		{
			return true;
		}
		if (project == null)
		{
			return false;
		}
		populate();
		project.populate();
		return getTypedResourceData().isEqualTo(project.getTypedResourceData());
	}

	// -------------------------------------------------------------------------------------------------------------------
	// properties
	// -------------------------------------------------------------------------------------------------------------------
	public Object getValue(Property property) throws NoSuchPropertyException
	{
		// A null property gives null. Object properties stored as an Integer ID are turned into
		// the referenced object, and object arrays stored as int[] into an object array. All other
		// values are returned as getDefaultValue produced them.
		if (property == null)
		{
			return null;
		}
		Object value = getDefaultValue(property);
		if (property instanceof ObjectProperty)
		{
			value = transformTRV((ObjectProperty) property, getServer(), (Integer) value);
		}
		else if (property instanceof ObjectArrayProperty)
		{
			value = transform((ObjectArrayProperty) property, getServer(), (int[]) value);
		}
		return value;
	}

	/**
	 * Looks in a fixed order: a pending value in m_newData, then the property's generic default
	 * for a new project, then the cached data. The cache is refreshed first when the name has no
	 * value or the project was discarded. Example: after discard() the name is still present but
	 * m_bDiscarded is true, so the properties are fetched again.
	 */
	Object getDefaultValue(Property property)
	{
		if (property == null)
		{
			return null;
		}
		int pid = property.getID();
		Object value = null;
		TypedResource_Data data = m_newData;
		if (data != null && data.hasValueForPid(pid))
		{
			value = property.toValue(data.get(data.indexForPid(pid)));
			return value;
		}
		boolean bPopulate = true;
		if (isNew())
		{
			value = property.toValue(property.getGenericDefaultValue());
			return value;
		}
		if (hasValue(property.getName()) && !m_bDiscarded)
		{
			bPopulate = false;
		}
		if (bPopulate)
		{
			retrieveProperties();
		}
		value = property.toValue(getCacheData().getByPid(pid));
		return value;
	}

	/**
	 * A null property throws IllegalArgumentException. While the project is new, names the create
	 * command does not carry are also queued for replay after creation. Every value is stored
	 * through setCachedValue while holding the cached object's lock.
	 */
	public Object setValue(final Property property, final Object newValue) throws NoSuchPropertyException, ClassCastException
	{
		if (property == null)
		{
			throw new IllegalArgumentException();
		}
		final String name = property.getName();
		if (m_bIsNew && !isSetOnProjectCreate(name))
		{
			// Since this project does not yet officially exist, and even if it did the property setting is only possible through
			// creation, save the value in a table to be set on the project after actual creation.
			m_unsavedNewProjectProperties.put(name, newValue);
		}

		// This change requires the a correctly populated base object, therefore we need to synchronize to ensure nobody "slips in
		// the door" while the object has been de-cached.
		synchronized (getCachedObject()) {
			return super.setCachedValue(property, newValue);
		}
	}

    // internal access
    Object setByPropertyID(int pid, Object value)
        throws NoSuchPropertyException, ClassCastException
    {
        // Finds the property by numeric ID. An unknown ID is reported through thrwNSPE with the
        // type name and the ID before setValue is reached.
        Property prop = getType().getProperties().find(pid);
        if (prop == null)
        {
            new ProtocolException.CommandExceptionEx()
                .thrwNSPE(getType().getName(), pid);
        }
        return setValue(prop, value);
    }

	// -------------------------------------------------------------------------------------------------------------------
	// security
	// -------------------------------------------------------------------------------------------------------------------
	public boolean hasPermissions(final PermissionCollection permissions)
	{
		// A null collection means no access. Otherwise the check runs against the project's class
		// ID and own ID in the context of an accessible view.
		if (permissions == null)
		{
			return false;
		}
		return SecurityAccess.objectAccessTest(getServer(), getAccessibleView(), getType().getClassID(), getID(),
				permissions.getPermissions());
	}

	public boolean hasPermissions(final PermissionCollection permissions, final com.cylavan.Type type)
	{
		if (permissions == null)
		{
			return false;
		}
		// The container variant checks what the permissions allow for items of the given type. It
		// uses the same container arguments as getRights(Type) and setRights(Type, ACE[]).
		return SecurityAccess.containerAccessTest(getServer(), getAccessibleView(), 2, -1, type, permissions.getPermissions());
	}

	public ACE[] getRights(final com.cylavan.Type type)
	{
		if (type == null)
		{
			return null;
		}
		// A null type gives null. The true flag asks for current data; getCachedRights passes
		// false and returns the shared empty array when no details come back.
		SecurityAccess.GetACLDetails details = SecurityAccess.getContainerLevelACL(getServer(), getAccessibleView(), 2, new int[]{-1}, new ISecurableContainer[]{this}, type, true);
		return SecurityAccess.ACEManager.fromRaw(details.exists(-1), details.getAceManagers(-1), this);
	}

	ACE[] getCachedRights(final com.cylavan.Type type)
	{
		SecurityAccess.GetACLDetails details = SecurityAccess.getContainerLevelACL(getServer(), getAccessibleView(), 2, new int[]{-1}, new ISecurableContainer[]{this}, type, false);
		if (details == null)
		{
			return SecurityAccess.ZERO_ACES;
		}
		return SecurityAccess.ACEManager.fromRaw(details.exists(-1), details.getAceManagers(-1), this);
	}

	public void setRights(final com.cylavan.Type type, final ACE[] rights)
	{
		if (type == null)
		{
			return;
		}
		// A null type is ignored. Otherwise the container-level list for that type is replaced on
		// the server through an accessible view.
		SecurityAccess.setContainerLevelACL(getServer(), getAccessibleView(), 2, -1, this, type, rights);
	}

	// -------------------------------------------------------------------------------------------------------------------
	// object
	// -------------------------------------------------------------------------------------------------------------------

	/**
	 * Is the passed object a project and is its id same as this project's id.
	 *
	 * @param o other project
	 * @return true the passed object is a project and is its id same as this project's id.
	 */
	public boolean equals(Object o)
	{
		// overridden to determine equality from permanent fields
		if (this == o)
		{
			return true;
		}
		boolean isEquals = false;
		if (o instanceof Project)
		{
			Project other = (Project) o;
			// Two projects are equal when their IDs match and they are on the same server or on
			// servers with the same repository ID.
			isEquals = (getServer().equals(other.getServer()) || getServer().getRepositoryID().equals(other.getServer() .getRepositoryID())) &&
					getID() == other.getID();
		}
		return isEquals;
	}

	/**
	 * Compute its hash code from the hash code of the server and the ID.
	 *
	 * @return hash code of server * 37 + ID.
	 */
	public int hashCode()
	{
		// Example: a server hash of 10 and project ID 4 give 10 * 37 + 4 = 374.
		int hashCode = getServer().hashCode();
		hashCode = hashCode * 37 + getID();
		return hashCode;
	}

	public void discard()
	{
		// ID and name are read first because the cached object is dropped below. They are then
		// written back, so the object can still be identified and named without another fetch. The
		// cache entry and cached settings are dropped too, and so are pending new data and queued
		// values.
		int ID = getID();
		String name = getName();
		m_bPopulated = false;
		m_bDiscarded = true;
		synchronized (getCachedObject())
		{
			getCache().discard(ID);
			getCache().discardSettings(ID);
			setCachedObject(null);
			setID(ID);
			setNameNoPopulate(name);
			m_newData = null;
			m_unsavedNewProjectProperties.clear();
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// storage
	// -------------------------------------------------------------------------------------------------------------------
	public void update()
	{
		// The new path loads the server's project list and then creates the project, wrapping any
		// IOException in an SDK runtime exception. It replays queued values and sends them with a
		// set-properties command. A saved project writes dirty settings first and then its
		// properties. Both paths finish by caching the typed data and clearing new data, the
		// folder tree and the new flag.
		ensureUpdateableForWorkflow();
		if (isNew())
		{
			getServer().getProjects();
			try
			{
				createProject();
			}
			catch (IOException e)
			{
				ProtocolException.CommandExceptionEx ce = new ProtocolException.CommandExceptionEx();
				throw ce.nwSDKRE(e.getMessage(), e.getMessage());
			}
			// createProject has already cleared m_bIsNew, so these replayed setValue calls store
			// values without queueing them again. A single updateProject then sends them all.
			if (!m_unsavedNewProjectProperties.isEmpty())
			{
				Object[] keys = m_unsavedNewProjectProperties.keySet().toArray();
				for (int i = 0; i < keys.length; i++)
				{
					String propertyName = (String) keys[i];
					Property property = getType().getProperties().find(propertyName);
					Object value = m_unsavedNewProjectProperties.get(propertyName);
					setValue(property, value);
				}
				updateProject();
				m_unsavedNewProjectProperties.clear();
			}
			// Marks the cache's ID list as modified so project lists reload and include the new
			// project.
			getCache().setIDsModified();
		}
		else
		{
			// Settings are written before the property update, and the dirty flag is cleared
			// whether or not anything was written.
			if (m_settingsDirty)
			{
				getCache().writeSettings(this);
			}
			m_settingsDirty = false;
			updateProject();
		}
		setCachedObject(getTypedResourceData());
		m_newData = null;
		m_folderTree = null;
		m_bIsNew = false;
		unbindWorkflow();
	}

	public void remove()
	{
		// Sends the delete command with the view session of an accessible view. The project is
		// then marked deleted locally, dropped from the server's project cache, detached from its
		// folder tree, and the ID list is marked modified so lists reload.
		Project_Cmd_Delete cmd = new Project_Cmd_Delete();
		Server server = getServer();
		cmd.execute(server.useConnection(), server.getSession().getID(), server.getViewSession(getAccessibleView()).getID(), 0);
		markDeleted();
		server.removeCachedProject(this);
		m_folderTree = null;
		getCache().setIDsModified();
	}

	private final static class Project_Cmd_Delete
		extends CommandMacro
	{
		/**
		 * The delete command carries no payload and reads no reply; the project is identified by
		 * the session arguments passed to execute.
		 */
		public Project_Cmd_Delete()
		{
		}

		public boolean isRetrySupported()
		{
			return isRetrySupportedForEditCommand();
		}

		public void push(Command cmd) throws IOException
		{
		}

		public void pop(Command cmd) throws IOException
		{
		}

		private final static CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 0, 10083, "PROJ_CMD_DELETE_PROJECT");

		CommandRoute getCommandRoute()
		{
			return m_route;
		}
	}

	protected void markDeleted()
	{
		m_isDeleted = true;
	}

	/* package */
	void markDeleted(final boolean isDeleted, final boolean notify)
	{
		m_isDeleted = isDeleted;
	}

	public boolean isDeleted()
	{
		return m_isDeleted;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// other
	// -------------------------------------------------------------------------------------------------------------------
	public String toString()
	{
		return getName();
	}

	public View getDefaultView()
	{
		// The default view is the first entry of getViews(). An empty list is reported as an
		// internal error before the index is read.
		View[] views = getViews();
		if (views.length <= 0)
		{
			Assert.internalError("Project.getDefaultView(), views.length=" + views.length);
		}
		return views[0];
	}

	public void setDefaultItemTypes(final TypeCollection types)
	{
		// A null collection stores an empty array. Otherwise each type's class ID is stored in
		// collection order.
		int[] oids = new int[0];
		if (types != null)
		{
			oids = new int[types.size()];
			for (int i = 0; i < oids.length; i++)
			{
				com.cylavan.Type type = (com.cylavan.Type) types.get(i);
				oids[i] = type.getClassID();
			}
		}
		setValue(getProperties().DEFAULT_TYPES, oids);
	}

	public TypeCollection getDefaultItemTypes()
	{
		int[] oids = (int[]) getDefaultValue(getProperties().DEFAULT_TYPES);
		com.cylavan.Type[] types = null;
		// An empty array, or one starting with -1, means every server type that is an Item type
		// but not an Audit type. Otherwise each stored class ID is looked up, and an ID the server
		// no longer knows leaves a null entry.
		if (oids == null || oids.length <= 0 || oids[0] == -1)
		{
			Vector v = new Vector();
			Object[] obj = getServer().getTypes().toArray();
			for (int i = 0; i < obj.length; i++)
			{
				com.cylavan.Type o = (com.cylavan.Type) obj[i];
				if (!(o instanceof com.cylavan.Item.Type) || (o instanceof com.cylavan.Audit.Type))
					continue;
				v.addElement(o);
			}
			types = (com.cylavan.Type[]) v.toArray(new com.cylavan.Type[0]);
		}
		else
		{
			types = new com.cylavan.Type[oids.length];
			for (int i = 0; i < types.length; i++)
			{
                com.cylavan.Type t =
                    getServer().getTypes().find(oids[i]);
                types[i] = t;
			}
		}
		return new TypeCollection(types);
	}

	public int getID()
	{
		// The ID property is stored as an Integer. A new project yields the property's generic
		// default through getDefaultValue.
		return ((Integer) getValue(getProperties().ID)).intValue();
	}

	public String getDescription()
	{
		return getStringValue(getProperties().DESCRIPTION);
	}

    public Status getStatus()
    {
        EnumeratedValue[] vv = getEnumeratedValues(getProperties().STATUS);
        // An empty value array is passed as null, so a project without a status gives null.
        return Status.fromValue(vv.length == 0 ? null : vv[0]);
    }

    public void setDescription(final String description)
	{
		setValue(getProperties().DESCRIPTION, description);
	}

	public void setStatus(final Status status)
	{
		setValue(getProperties().STATUS, status);
	}

	public boolean getExpandKeywords()
	{
		// Stored as 1 for true and 0 for false. Any other stored number reads as false.
		return getIntegerValue(getProperties().USE_KEYWORDS) == 1;
	}

	public void setExpandKeywords(final boolean expand)
	{
		setValue(getProperties().USE_KEYWORDS, new Integer(expand ? 1 : 0));
	}

	public boolean isRequireLockForCheckin()
	{
		return getIntegerValue(getProperties().REQUIRE_LOCK_FOR_CHECKIN) == 1;
	}

	public void setRequireLockForCheckin(final boolean required)
	{
		setValue(getProperties().REQUIRE_LOCK_FOR_CHECKIN, new Integer(required ? 1 : 0));
	}

	public boolean isForceCheckinReasonRequired()
	{
		return getIntegerValue(getProperties().FORCE_CHECKIN_REASON) == 1;
	}

	public void setForceCheckinReasonRequired(final boolean required)
	{
		setValue(getProperties().FORCE_CHECKIN_REASON, new Integer(required ? 1 : 0));
	}

	/**
	 * Determine if triggers will be used to create change packages for file checkins.
	 * 
	 * @return True if triggers should be invoked, False if triggers should NOT be invoked, null if this feature
	 * is undefined on the project.
	 */
	public Boolean getCreateCheckinChangePackage()
	{
		// Returns null when the server does not define the property. Stored values map as -1 to
		// null, 0 to FALSE and any other number, for example 5, to TRUE.
		Integer value = null;
		Type.CanCreateCheckinChangePackageProperty property = getProperties().CAN_CREATE_CHECKIN_CHANGE_PACKAGE;
		if (property != null)
		{
			value = (Integer) getValue(property);
			if (value.intValue() == -1)
			{
				return null;
			}
			if (value.intValue() == 0)
			{
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		}
		return null;
	}

	public void setCreateCheckinChangePackage(final Boolean create)
	{
		Integer value = null;
		if (create == null)
		{
			// The reverse mapping: null stores -1, FALSE stores 0 and TRUE stores 1.
			value = Variant.toInteger(-1);
		}
		else
		{
			if (create.equals(Boolean.FALSE))
			{
				value = Variant.toInteger(0);
			}
			else
			{
				value = Variant.toInteger(1);
			}
		}
		setValue(getProperties().CAN_CREATE_CHECKIN_CHANGE_PACKAGE, value);
	}

    /**
     * Gets this project's methodology.
     * 
     * @return the project's methodology, or <code>null</code> if none is set.
     */
    public Methodology getMethodology()
    {
        // Reads the first enumerated value of the methodology property; none at all gives null
        // through fromValue(null).
        EnumeratedValue[] vv =
        	getEnumeratedValues(getProperties().METHODOLOGY);
        Methodology findValue =
        	Methodology.fromValue(vv.length == 0 ? null : vv[0]);
        return findValue;
    }

    /**
     * Sets this project's methodology.
     * 
     * @param m
     *            The methodology to set for this project.
     */
    public void setMethodology(final Methodology m)
    {
    	// The server feature check runs before the value is stored, so an unsupported server fails
    	// without any change.
    	getServer().getSupportedFeatures().verifyIsRelease125Server();
    	setValue(getProperties().METHODOLOGY, m);
    }

	public DateTime getCreatedTime()
	{
		return getDateTimeValue(getProperties().CREATED_TIME);
	}

	public User getCreatedBy()
	{
		return (User) getValue(getProperties().CREATED_BY);
	}

	public Server getServer()
	{
		// The server is taken from the project type, which is why every constructor resolves the
		// type from a server first.
		return m_type.getServer();
	}

	public String getKeywordExpansionFileExtensions()
	{
		return getStringValue(getProperties().KEYWORD_FILE_EXTENSIONS);
	}

	public void setKeywordExpansionFileExtensions(final String keywordExpanseionFileExtensions)
	{
		setValue(getProperties().KEYWORD_FILE_EXTENSIONS, keywordExpanseionFileExtensions);
	}

	public boolean isMailUsed()
	{
		// Stored as 1 or 0 by setMailUsed, which only the constructor calls in this class.
		return getIntegerValue(getProperties().MAIL) == 1;
	}

	public String getName()
	{
		return getStringValue(getProperties().NAME);
	}

	public void setName(final String name)
	{
		setValue(getProperties().NAME, name);
	}

	private String getAlternateChangeRequestEditorPath()
	{
		// The alternate-editor accessors below read and write legacy per-type properties by
		// internal name. getAlternateEditorPath and setAlternateEditorPath use them only when the
		// server lacks the release twelve-zero feature set.
		return getStringValue(getProperties().find(PropertyName.ALT_CR_EDITOR_PATH));
	}

	private void setAlternateChangeRequestEditorPath(String path)
	{
		setStringValue(getProperties().find(PropertyName.ALT_CR_EDITOR_PATH), path);
	}

	private String getAlternateFileEditorPath()
	{
		return getStringValue(getProperties().find(PropertyName.ALT_FILE_EDITOR_PATH));
	}

	private void setAlternateFileEditorPath(final String path)
	{
		setStringValue(getProperties().find(PropertyName.ALT_FILE_EDITOR_PATH), path);
	}

	private String getAlternateRequirementEditorPath()
	{
		return getStringValue(getProperties().find(PropertyName.ALT_REQ_EDITOR_PATH));
	}

	private void setAlternateRequirementEditorPath(final String path)
	{
		setStringValue(getProperties().find(PropertyName.ALT_REQ_EDITOR_PATH), path);
	}

	private String getAlternateTaskEditorPath()
	{
		return getStringValue(getProperties().find(PropertyName.ALT_TASK_EDITOR_PATH));
	}

	private void setAlternateTaskEditorPath(final String path)
	{
		setStringValue(getProperties().find(PropertyName.ALT_TASK_EDITOR_PATH), path);
	}

	private String getAlternateTopicEditorPath()
	{
		return getStringValue(getProperties().find(PropertyName.ALT_TOPIC_EDITOR_PATH));
	}

	private void setAlternateTopicEditorPath(final String path)
	{
		setStringValue(getProperties().find(PropertyName.ALT_TOPIC_EDITOR_PATH), path);
	}

	private boolean isAlternateRequirementEditorDisplayed()
	{
		return getBooleanValue(getProperties().find(PropertyName.DISPLAY_ALT_REQ_EDITOR));
	}

	private void setAlternateRequirementEditorDisplayed(final boolean value)
	{
		setBooleanValue(getProperties().find(PropertyName.DISPLAY_ALT_REQ_EDITOR), value);
	}

	private boolean isAlternateChangeRequestEditorDisplayed()
	{
		return getBooleanValue(getProperties().find(PropertyName.DISPLAY_ALT_CR_EDITOR));
	}

	private void setAlternateChangeRequestEditorDisplayed(final boolean value)
	{
		setBooleanValue(getProperties().find(PropertyName.DISPLAY_ALT_CR_EDITOR), value);
	}

	private boolean isAlternateFileEditorDisplayed()
	{
		return getBooleanValue(getProperties().find(PropertyName.DISPLAY_ALT_FILE_EDITOR));
	}

	private void setAlternateFileEditorDisplayed(final boolean value)
	{
		setBooleanValue(getProperties().find(PropertyName.DISPLAY_ALT_FILE_EDITOR), value);
	}

	private boolean isAlternateTaskEditorDisplayed()
	{
		return getBooleanValue(getProperties().find(PropertyName.DISPLAY_ALT_TASK_EDITOR));
	}

	private void setAlternateTaskEditorDisplayed(final boolean value)
	{
		setBooleanValue(getProperties().find(PropertyName.DISPLAY_ALT_TASK_EDITOR), value);
	}

	private boolean isAlternateTopicEditorDisplayed()
	{
		return getBooleanValue(getProperties().find(PropertyName.DISPLAY_ALT_TOPIC_EDITOR));
	}

	private void setAlternateTopicEditorDisplayed(final boolean value)
	{
		setBooleanValue(getProperties().find(PropertyName.DISPLAY_ALT_TOPIC_EDITOR), value);
	}

	public Server.EncryptionAlgorithm getEncryptionAlgorithm()
	{
		// Takes the code of the first value of the encryption property and maps it to a
		// Server.EncryptionAlgorithm constant.
		return Server.EncryptionAlgorithm.fromID(getEnumeratedValues(getProperties().ENCRYPTION_ALGORITHM)[0].getCode());
	}

	public void setEncryptionAlgorithm(Server.EncryptionAlgorithm encryptionAlgorithm)
	{
		// Stores the algorithm's numeric ID as an Integer rather than the enumerated value.
		setValue(getProperties().ENCRYPTION_ALGORITHM, new Integer(encryptionAlgorithm.getID()));
	}

	public String getGUID()
	{
		return getStringValue(getProperties().GUID);
	}

	public void setGUID(String guid)
	{
		setStringValue(getProperties().GUID, guid);
	}

	private boolean isChangeRequestInProgressALegalProcessState()
	{
		// The legacy process flags below record which item types and which states count for
		// process tracking. getProcessItemTypes, getActiveProcessItemStates and
		// setActiveProcessItemStateEnabled use them only on servers without the twelve-zero
		// feature set.
		return getBooleanValue(getProperties().find(PropertyName.PROCESS_IS_CHANGED_REQ_INPROGRESS));
	}

	private void setChangeRequestInProgressAsLegalProcessState(final boolean bLegal)
	{
		setBooleanValue(getProperties().find(PropertyName.PROCESS_IS_CHANGED_REQ_INPROGRESS), bLegal);
	}

	private boolean isChangeRequestALegalProcessItem()
	{
		return getBooleanValue(getProperties().find(PropertyName.PROCESS_IS_CHANGED_REQUEST));
	}

	private void setChangeRequestAsLegalProcessItem(final boolean bLegal)
	{
		setBooleanValue(getProperties().find(PropertyName.PROCESS_IS_CHANGED_REQUEST), bLegal);
	}

	private boolean isRequirementALegalProcessItem()
	{
		return getBooleanValue(getProperties().find(PropertyName.PROCESS_IS_REQ));
	}

	private void setTaskAsLegalProcessItem(final boolean bLegal)
	{
		setBooleanValue(getProperties().find(PropertyName.PROCESS_IS_TASK), bLegal);
	}

	private boolean isTaskALegalProcessItem()
	{
		return getBooleanValue(getProperties().find(PropertyName.PROCESS_IS_TASK));
	}

	private void setRequirementAsLegalProcessItem(final boolean bLegal)
	{
		setBooleanValue(getProperties().find(PropertyName.PROCESS_IS_REQ), bLegal);
	}

	private boolean isChangeRequestOpenALegalProcessState()
	{
		return getBooleanValue(getProperties().find(PropertyName.PROCESS_IS_CHANGED_REQ_OPEN));
	}

	private void setChangeRequestOpenAsLegalProcessState(final boolean bLegal)
	{
		setBooleanValue(getProperties().find(PropertyName.PROCESS_IS_CHANGED_REQ_OPEN), bLegal);
	}

	private boolean isRequirementApprovedALegalProcessState()
	{
		return getBooleanValue(getProperties().find(PropertyName.PROCESS_IS_REQ_APPROVED));
	}

	private void setRequirementApprovedAsLegalProcessState(final boolean bLegal)
	{
		setBooleanValue(getProperties().find(PropertyName.PROCESS_IS_REQ_APPROVED), bLegal);
	}

	private boolean isTaskInProgressALegalProcessState()
	{
		return getBooleanValue(getProperties().find(PropertyName.PROCESS_IS_TASK_INPROGRESS));
	}

	private void setTaskInProgressAsLegalProcessState(final boolean bLegal)
	{
		setBooleanValue(getProperties().find(PropertyName.PROCESS_IS_TASK_INPROGRESS), bLegal);
	}

	private boolean isTaskReadyALegalProcessState()
	{
		return getBooleanValue(getProperties().find(PropertyName.PROCESS_IS_TASK_READY));
	}

	private void setTaskReadyAsLegalProcessState(final boolean bLegal)
	{
		setBooleanValue(getProperties().find(PropertyName.PROCESS_IS_TASK_READY), bLegal);
	}

	public View[] getViews()
	{
		// View type properties must be loaded before views are read. Servers with the twelve-five
		// feature set use populate() and others populateViews(). The result is an array snapshot
		// of the collection's references.
		getServer().getTypes().VIEW.ensureProperties();
		View_CacheRefCollection views = getViewCollection();
		if (getServer().getSupportedFeatures().supportsReleaseTwelveFiveFeatures())   {
			views.populate();
		} else {
			views.populateViews();
		}
		Vector refs = views.getRefs();
		return (View[])refs.toArray(new View[refs.size()]);
	}

	Object[] getViewsEx()
	{
		// Same loading as getViews, but it returns the collection's getRefsEx array instead of
		// View objects.
		getServer().getTypes().VIEW.ensureProperties();
		View_CacheRefCollection views = getViewCollection();
		if (getServer().getSupportedFeatures().supportsReleaseTwelveFiveFeatures())   {
			views.populate();
		} else {
			views.populateViews();
		}
		return views.getRefsEx();
	}

	public boolean isRefreshViewsRequired()
	{
		getServer().getTypes().VIEW.ensureProperties();
		return getViewCollection().isRefreshRequired();
	}

	public View[] getAccessibleViews()
	{
		// Keeps only views whose access-check ID is not -1, in the order getViews returned them.
		View[] views = getViews();
		Vector result = new Vector();
		for (int i = 0; i < views.length; i++)
		{
			View view = views[i];
			if (view.getIdForAccessCheck() != -1)
			{
				result.addElement(view);
			}
		}
		return (View[]) result.toArray(new View[result.size()]);
	}

	public void refreshViews()
	{
		getServer().getTypes().VIEW.ensureProperties();
		getViewCollection().refresh();
	}

	public void discardViews()
	{
		// Does nothing when the view collection was never created, so it does not build one just
		// to discard it.
		if (m_views == null)
		{
			return;
		}
		getServer().getTypes().VIEW.ensureProperties();
		getViewCollection().discard();
	}

	void cacheNewView(View view)
	{
		// Adds to or removes from the lazily created collection, so the next getViews reflects the
		// change without a refresh.
		getViewCollection().addView(view);
	}

	void removeCachedView(View view)
	{
		getViewCollection().removeView(view);
	}

	protected View[] refreshAndCopyViews()
	{
		// Refreshes the collection first. The returned array then holds the result of View.copy
		// for each view rather than the cached references.
		refreshViews();
		View[] views = getViews();
		for (int i = 0; i < views.length; i++)
		{
			views[i] = views[i].copy(1);
		}
		return views;
	}

	public View findView(int viewID)
	{
		// Linear search over getViews(); null when no view has the ID.
		View[] views = getViews();
		for (int i = 0; i < views.length; i++)
		{
			View v = views[i];
			if (viewID == v.getID())
			{
				return v;
			}
		}
		return null;
	}

	public View findView(final String hierarchy)
	{
		// A null path is reported through Assert.nullArgument. A path with a slash or a colon is
		// walked as a hierarchy, for example "Main/Dev" means root view "Main", then its derived
		// view "Dev". A path with neither is matched against every view's name.
		if (hierarchy == null)
		{
			Assert.nullArgument("String");
		}
		if (hierarchy.indexOf(SLASH_DELIM) != -1)
		{
			return findViewFromHierarchy(this, hierarchy, SLASH_DELIM);
		}
		else if (hierarchy.indexOf(COLON_DELIM) != -1)
		{
			return findViewFromHierarchy(this, hierarchy, COLON_DELIM);
		}
		else
		{
			View[] views = getViews();
			for (int i = 0; i < views.length; i++)
			{
				View v = views[i];
				if (hierarchy.equals(v.getName()))
				{
					return v;
				}
			}
			return null;
		}
	}

	private View findViewFromHierarchy(final Project project, final String viewNamePath, final char category)
	{
		View view = null;
		// An empty split, for example from the path "/", gives null. The first name must match a
		// root view; each later name must match a view derived from the one found before it.
		String[] names = splitHierarchy(viewNamePath, category);
		if (names.length == 0)
		{
			return null;
		}
		View[] views = project.getViews();
		for (int i = 0; i < views.length; i++)
		{
			if (names[0].equals(views[i].getName()) && views[i].isRoot())
			{
				view = views[i];
				break;
			}
		}
		if (view == null)
		{
			return null;
		}
		// Walks from the second name on. Each step replaces the current view with its derived view
		// of that name and fails with null as soon as a name is missing.
		for (int i = 1;; i++)
		{
			if (i >= names.length)
			{
				break;
			}
			views = view.getDerivedViews();
			boolean found = false;
			for (int x = 0; x < views.length; x++)
			{
				if (views[x].getName().equals(names[i]))
				{
					view = views[x];
					found = true;
					break;
				}
			}
			if (!found)
			{
				return null;
			}
		}
		return view;
	}

	private String[] splitHierarchy(final String viewNamePath, final char category)
	{
		return splitImpl(viewNamePath, category, true);
	}

	private String[] splitImpl(final String viewNamePath, final char category, final boolean skipEmpty)
	{
		// With skipEmpty, one leading and one trailing delimiter add no empty name, but doubled
		// delimiters still do: "/A//B/" gives ["A", "", "B"]. Without skipEmpty every delimiter
		// ends a name, so "/A" gives ["", "A"] and "A/" gives ["A", ""].
		Vector v = new Vector();
		int nLength = viewNamePath.length();
		StringBuffer buffer = skipEmpty ? null : new StringBuffer();
		for (int i = 0; i < nLength; i++)
		{
			char c = viewNamePath.charAt(i);
			if (c == category)
			{
				if (buffer != null)
				{
					String currString = buffer.toString();
					v.addElement(currString);
				}
				// In skip mode the buffer is left null after a final delimiter, so the tail adds
				// nothing. Elsewhere a fresh empty buffer starts the next name.
				buffer = skipEmpty ? (i == nLength - 1 ? null : new StringBuffer()) : new StringBuffer();
			}
			else
			{
				if (buffer == null)
				{
					buffer = new StringBuffer();
				}
				buffer.append(c);
			}
		}
		if (buffer != null)
		{
			String currString = buffer.toString();
			v.addElement(currString);
		}
		return (String[]) v.toArray(new String[v.size()]);
	}

	public ACE[] getRights()
	{
		// The true flag asks for current access data; getCachedRights passes false and falls back
		// to the shared empty array when no details exist.
		SecurityAccess.GetACLDetails details = SecurityAccess.getContainerACL(getServer(), getAccessibleView(), 2,
				new int[]{-1}, true);
		return SecurityAccess.ACEManager.fromRaw(details.exists(-1), details.getAceManagers(-1), this);
	}

	ACE[] getCachedRights()
	{
		SecurityAccess.GetACLDetails details = SecurityAccess.getContainerACL(getServer(), getAccessibleView(), 2,
				new int[]{-1}, false);
		if (details == null)
		{
			return SecurityAccess.ZERO_ACES;
		}
		return SecurityAccess.ACEManager.fromRaw(details.exists(-1), details.getAceManagers(-1), this);
	}

	public void setRights(final ACE[] rights)
	{
		SecurityAccess.setContainerACL(getServer(), getAccessibleView(), 2, -1, rights);
	}

	public void addProjectListener(ProjectListener listener)
	{
		if (listener == null)
		{
			return;
		}
		// Project listeners go to the server-wide marshaler together with this project. They are
		// called only for events about this project's ID.
		getProjectEventMarshaler().addListener(listener, this);
	}

	public void removeProjectListener(ProjectListener listener)
	{
		if (listener == null)
		{
			return;
		}
		getProjectEventMarshaler().removeListener(listener, this);
	}

	Project.ProjectEvent_Marshaler getProjectEventMarshaler()
	{
		return getServer().getProjectEventMarshaler();
	}

	public void addViewListener(ViewListener listener)
	{
		if (listener == null)
		{
			return;
		}
		// View listeners are registered with a null target on this project's own view marshaler.
		getViewEventMarshaler().addListener(listener, null);
	}

	public void removeViewListener(ViewListener listener)
	{
		if (listener == null)
		{
			return;
		}
		getViewEventMarshaler().removeListener(listener, null);
	}

	View.ViewEvent_Marshaler getViewEventMarshaler()
	{
		// The marshaler is created lazily with double-checked locking on this object. The field is
		// volatile so other callers see a fully built marshaler.
		if (m_viewEventMarshaler == null)
		{
			synchronized(this)
			{
				if (m_viewEventMarshaler == null)
				{
					m_viewEventMarshaler = new View.ViewEvent_Marshaler(this);
				}
			}
		}
		return m_viewEventMarshaler;
	}

	private volatile View.ViewEvent_Marshaler m_viewEventMarshaler;

	// ======================================================================================================================
	// implementation
	// ======================================================================================================================
	// -------------------------------------------------------------------------------------------------------------------
	// implementation - class project
	// -------------------------------------------------------------------------------------------------------------------
	Project(final Server server, TypedResource_Data data)
	{
		// Used when a project is built from existing typed data: by the cache's newCacheRef, by
		// the event marshaler for event objects and by copy.
		super(getType(server), data);
		initialize();
		m_cache = server.getServerCacheManager().getProjectCache(server);
	}

	Project(final Server server, String name, int projectID)
	{
		super(getType(server), newData(server));
		initialize();
		// setID with a real ID clears the new flag. The name is written straight into the cached
		// data so building this object triggers no fetch.
		setID(projectID);
		setNameNoPopulate(name);
		m_cache = server.getServerCacheManager().getProjectCache(server);
	}

	// -------------------------------------------------------------------------------------------------------------------
	// implementation - utility
	// -------------------------------------------------------------------------------------------------------------------
	private View getAccessibleView()
	{
		// Prefers the default view when it passes the access check. Otherwise it asks the server
		// for a fresh view list, because the cached default view cannot be used for access.
		if (getDefaultView().getIdForAccessCheck() != -1)
		{
			return getDefaultView();
		}
		return findAccessibleView();
	}

	protected int getViewSessionID()
	{
		Server server = getServer();
		// First tries cached views that pass the access check and already have a server view
		// session. Otherwise it takes an accessible view from a fresh server list and refreshes it
		// first when no session exists. The result is 0 when the server lists no views.
		Object[] views = getViewCollection().getRefs().toArray();
		for (int i = 0; i < views.length; i++)
		{
			View view = (View)views[i];
			if (view.getIdForAccessCheck() != -1)
			{
				if (server.hasViewSession(view, view.getID()))
				{
					return server.getViewSession(view, false).getID();
				}
			}
		}
		View view = findAccessibleView();
		if (view != null)
		{
			if (!server.hasViewSession(view, view.getID()))
			{
				view.refresh();
			}
			return server.getViewSession(view, false).getID();
		}
		return 0;
	}

	private View_CacheRefCollection getViewCollection()
	{
		// Loads view type properties before the collection is created, since the collection reads
		// view data.
		if (m_views == null)
		{
			getServer().getTypes().VIEW.ensureProperties();
			m_views = new View_CacheRefCollection(this);
		}
		return m_views;
	}

	boolean isViewCollectionPopulated()
	{
		if(m_views != null)
		{
			return m_views.isPopulated();
		}
		return false;
	}
	
	private View findAccessibleView()
	{
		getServer().getTypes().VIEW.ensureProperties();
		View view = null;
		// Uses a separate collection filled by a direct get-views command, leaving m_views
		// untouched. The loop stops at the first view whose access-check ID is not -1.
		View_CacheRefCollection viewRefs = new View_CacheRefCollection(this);
		View_CacheRefCollection.Project_Cmd_GetViews.execute(getServer(), this, viewRefs);
		Object[] views = viewRefs.getRefs().toArray();
		for (int i = 0; i < views.length; i++)
		{
			view = (View)views[i];
			if (view.getIdForAccessCheck() != -1)
			{
				break;
			}
		}
		return view;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// implementation - update
	// -------------------------------------------------------------------------------------------------------------------
	private boolean isSetOnProjectCreate(String name)
	{
		// Case-insensitive list of the properties carried by the create command itself. setValue
		// queues every other name while the project is new.
		return
			name.equalsIgnoreCase("Name") ||
			name.equalsIgnoreCase("Description") ||
			name.equalsIgnoreCase("Compaction") ||
			name.equalsIgnoreCase("Encryption") ||
			name.equalsIgnoreCase("Mail") ||
			name.equalsIgnoreCase("ProjectType");
	}

	private void updateProject()
	{
		// Marks the cached data dirty, sends the set-properties command through an accessible
		// view, then completeUpdate moves the pending data into the cache.
		getCacheData().setDirty(true);
		Project_Cmd_SetProperties.execute(getServer(), this, getAccessibleView());
		completeUpdate();
	}

	private final static class Project_Cmd_SetProperties
		extends CmdMacroProjectSpecificCommand
	{
		public static void execute(Server server, Project project, View accessibleView)
		{
			new Project.Project_Cmd_SetProperties(server, project, accessibleView).execute();
		}

		public Project_Cmd_SetProperties(Server server, Project project, View accessibleView)
		{
			super(server, accessibleView);
			m_project = project;
			// Captures every property of the type when the command is built; push then sends only
			// those the project currently has a value for.
			m_typeProps = (Property[]) m_project.getType().getProperties().toArray(new Property[0]);
		}

		public boolean isRetrySupported()
		{
			return true;
		}

		public void push(Command cmd) throws IOException
		{
			// Properties without a value are left out, so a partially loaded project does not
			// overwrite server values it never read.
			Vector setProps = new Vector();
			for (int i = 0; i < m_typeProps.length; i++)
			{
				if (m_project.hasValue(m_typeProps[i].getName()))
				{
					setProps.addElement(m_typeProps[i]);
				}
			}
			Property[] set = (Property[]) setProps.toArray(new Property[setProps.size()]);
			new TypedResource_Marshaler().writeItem(cmd, m_project, set);
		}

		public void pop(Command cmd) throws IOException
		{
		}

		CommandRoute getCommandRoute()
		{
			return m_route;
		}

		private final static CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 0, 10086, "PROJ_CMD_SET_PROJECT_PROPERTIES");
		private Project m_project;
		private Property[] m_typeProps;
	}

	private void createProject() throws IOException
	{
		// The create command carries the session, name, -1 as view ID, a tip configuration, the
		// description, compaction, encryption, mail flag, root directory, project type and folder
		// tree. The ID read from the reply goes into the new data before completeUpdate caches it.
		// The new flag is cleared before getViews and fixupFoldersAndView, which need the saved
		// project.
		Project_Cmd_Create cmd = new Project_Cmd_Create(getServer().getSession().getID(), getName(), -1,
				ViewConfiguration.createTip(), getDescription(), m_nCompaction, m_nEncryption, isMailUsed(),
				m_rootDirectory, m_nProjectType, m_folderTree);
		cmd.execute(getServer().useConnection(), getServer().getSession().getID(), -1, 0);
		int nProjectID = cmd.getProjectID();
		TypedResource_Data newData = getNewData();
		newData.putByName("ID", new Integer(nProjectID));
		completeUpdate();
		getServer().cacheNewProject(this, nProjectID);
		m_bIsNew = false;
		getViews();
		fixupFoldersAndView();
	}

	private final static class Project_Cmd_Create
		extends CommandMacro
	{
		GUID m_ClientID;
		String m_ProjectName;
		int m_nViewID;
		ViewConfiguration m_Config;
		String m_Description;
		int m_nCompaction = 0;
		int m_nEncryption = 0;
		boolean m_bUseMail;
		String m_RootDirectory;
		int m_nProjectType = 0;
		Folder m_FolderTree;
		Vector m_folderNames;
		Vector m_childCounts;
		int m_ID;

		public int getProjectID()
		{
			return m_ID;
		}

		public Project_Cmd_Create(GUID ClientID, String ProjectName, int nViewID, ViewConfiguration Config, String Description,
				int nCompaction, int nEncryption, boolean bUseMail, String RootDirectory, int nProjectType,
				Folder FolderTree) throws IOException
		{
			m_ClientID = ClientID;
			m_ProjectName = ProjectName;
			m_nViewID = nViewID;
			m_Config = Config;
			m_Description = Description;
			m_nCompaction = nCompaction;
			m_nEncryption = nEncryption;
			m_bUseMail = bUseMail;
			m_RootDirectory = RootDirectory;
			m_nProjectType = nProjectType;
			m_FolderTree = FolderTree;
			m_folderNames = new Vector();
			m_childCounts = new Vector();
			// Folder names and child counts are collected in the same depth-first order. Example:
			// root R with children A (child A1) and B gives names [R, A, A1, B] and counts [2, 1,
			// 0, 0], from which the tree can be rebuilt. The size check is an internal consistency
			// test.
			getNamesAndCounts(m_FolderTree, m_folderNames, m_childCounts);
			if (m_folderNames.size() != m_childCounts.size())
			{
				Assert.internalError("Project_Cmd_Create.push(), folderNames.size()=" + m_folderNames.size()
						+ ", childCounts.size()=" + m_childCounts.size());
			}
		}

		public boolean isRetrySupported()
		{
			return isRetrySupportedForEditCommand();
		}

		public void push(Command pCommand) throws IOException
		{
			// The write order is the command's wire layout and must not change. It includes a
			// fixed true flag and two empty strings between the project type and the folder lists.
			pCommand.writeGUID(m_ClientID);
			pCommand.writeString(m_ProjectName);
			pCommand.writeInt(m_nViewID);
			m_Config.writeGuts(pCommand);
			pCommand.writeBoolean(true);
			pCommand.writeString(m_Description);
			pCommand.writeInt(m_nCompaction);
			pCommand.writeInt(m_nEncryption);
			pCommand.writeBoolean(m_bUseMail);
			pCommand.writeString(m_RootDirectory);
			pCommand.writeInt(m_nProjectType);
			pCommand.writeString("");
			pCommand.writeString("");
			String[] strs = (String[]) m_folderNames.toArray(new String[0]);
			pCommand.writeInt(strs.length);
			for (int i = 0; i < strs.length; i++)
			{
				pCommand.writeString(strs[i]);
			}
			Integer[] counts = (Integer[]) m_childCounts.toArray(new Integer[0]);
			pCommand.writeInt(counts.length);
			for (int i = 0; i < counts.length; i++)
			{
				pCommand.writeInt(counts[i].intValue());
			}
		}

		public void pop(Command pCommand) throws IOException
		{
			// Reads the reply in its fixed layout: it skips a leading integer and a GUID array,
			// keeps the new project ID, then skips a trailing integer.
			pCommand.readInt();
			pCommand.readGUIDArray();
			m_ID = pCommand.readInt();
			pCommand.readInt();
		}

		private void getNamesAndCounts(Folder pFolder, Vector pFolderNames, Vector pChildCounts) throws IOException
		{
			pFolderNames.addElement(pFolder.getName());
			pChildCounts.addElement(new Integer(pFolder.getSubFolderCount()));
			Folder[] pChildren = pFolder.getSubFolders();
			for (int i = 0; i < pChildren.length; i++)
			{
				getNamesAndCounts(pChildren[i], pFolderNames, pChildCounts);
			}
		}

		private final static CommandRoute m_route = new CommandRoute(1073741824, 0, 1011, "SRVR_CMD_PROJECT_LOGIN");

		CommandRoute getCommandRoute()
		{
			return m_route;
		}
	}

	private void completeUpdate()
	{
		// m_newData is cleared before the data is marked clean and installed, so later reads fall
		// through to the cached data instead of the pending copy.
		TypedResource_Data newData = getNewData();
		m_newData =  null;
		newData.setDirty(false);
		setCachedObject(newData);
		getCache().set(newData);
	}

	private void fixupFoldersAndView()
	{
		// Give the local folder tree the item IDs of the server-created root folder and make it the default view's root.
		View pView = getDefaultView();
		// Nothing is linked when the server's default view has no root folder.
		Folder rootFolder = pView.getRootFolder();
		if (rootFolder == null)
		{
			return;
		}
		copyVMIDs(rootFolder, m_folderTree);
		pView.setRootFolder(m_folderTree);
		setViewInFolders(pView, m_folderTree);
		// populate the new root folder and set its default working path
		pView.getRootFolder().populate();
		pView.getRootFolder().setDefaultPathFragment(m_rootDirectory);
	}

	private void setViewInFolders(View pView, Folder pFolder)
	{
		pFolder.setView(pView);
		Folder[] pChildren = pFolder.getSubFolders();
		for (int i = 0; i < pChildren.length; i++)
		{
			setViewInFolders(pView, pChildren[i]);
		}
	}

	private void copyVMIDs(Folder from, Folder to)
	{
		// Copies the server item ID onto the local folder, then pairs children by name and
		// recurses. A server folder with no local folder of the same name, or local children under
		// a childless server folder, is reported as an internal error.
		to.setVMID(from.getItemID());
		Folder[] fromKids = from.getSubFolders();
		Folder[] toKids = to.getSubFolders();
		if (fromKids.length == 0)
		{
			if (toKids.length != 0)
			{
				Assert.internalError("Project.copyVMIDs(), toKids.length=" + toKids.length);
			}
			return;
		}
		Hashtable toKidsTable = new Hashtable(100, 0.1F);
		Folder fromChild = null;
		for (int i = 0; i < toKids.length; i++)
		{
			Folder toChild = toKids[i];
			toKidsTable.put(toChild.getName(), toChild);
		}
		for (int i = 0; i < fromKids.length; i++)
		{
			fromChild = fromKids[i];
			Folder toChild = (Folder) toKidsTable.get(fromChild.getName());
			if (toChild == null)
			{
				Assert.internalError("Project.copyVMIDs(), toChild=null");
			}
			copyVMIDs(fromChild, toChild);
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// implementation - retrieval
	// -------------------------------------------------------------------------------------------------------------------
	private void refreshCache()
	{
		// Builds a one-project repository that asks for all properties, has the cache refresh it,
		// then marks this project populated.
		Vector projects = new Vector();
		projects.addElement(this);
		Project_Cache.Repository repository = new Project_Cache.Repository(projects, true);
		getCache().refresh(repository, projects);
		m_bPopulated = true;
	}

	private synchronized void retrieveProperties()
	{
		// Synchronized, and guarded by a flag, so a nested call made during the refresh returns at
		// once. Unsaved projects (ID -1 or still new) are skipped. The discarded flag is cleared
		// only after a refresh succeeds, and the finally block always resets the guard.
		if (m_bRetrievingProperties)
		{
			return;
		}
		try
		{
			m_bRetrievingProperties = true;
			if (getID() == -1 || m_bIsNew)
				return;
			refreshCache();
			m_bDiscarded = false;
		}
		finally
		{
			m_bRetrievingProperties = false;
		}
	}

	// -------------------------------------------------------------------------------------------------------------------
	// implementation - property helpers
	// -------------------------------------------------------------------------------------------------------------------
	protected void setID(int newID)
	{
		// Writes the ID straight into the cached data. Any ID other than -1 clears the new flag,
		// so update() takes the existing-project path.
		TypedResource_Data data = getCacheData();
		data.putByName("ID", new Integer(newID));
		if (newID != -1)
		{
			m_bIsNew = false;
		}
	}

	private void setNameNoPopulate(String name)
	{
		TypedResource_Data data = getCacheData();
		data.putByName("Name", name);
	}

	private void setMailUsed(boolean bUseMail)
	{
		setValue(getProperties().MAIL, new Integer(bUseMail ? 1 : 0));
	}

	private Project_Cache getCache()
	{
		return m_cache;
	}

	// -------------------------------------------------------------------------------------------------------------------
	// implementation - caching
	// -------------------------------------------------------------------------------------------------------------------
	final static class Project_Cache
		extends com.cylavan.TypedResource_Cache
	{
		Project_Cache(Server_CacheManager parent, Project.Type type)
		{
			super(parent, type);
		}

		// - workflow related ----------------------------------------------------------------------------------------------------
		Workflow getWorkflow(Project project, ViewMember.Type t)
		{
			// m_workflow maps a project ID to one record table. Workflows are stored under Integer
			// type IDs and displayable property sets under String type names, so the two kinds
			// share a record without key clashes.
			if (project == null) return null;
			Hashtable rec = (Hashtable) m_workflow.get(new Integer(project.getID()));
			if (rec == null) return null;
			return (Workflow) rec.get(new Integer(t.getID()));
		}

		void setWorkflow(Project project, ViewMember.Type t, Workflow lightWF)
		{
			if (project == null || t == null) return;
			Hashtable rec = (Hashtable) m_workflow.get(new Integer(project.getID()));
			if (rec == null) {
				rec = new Hashtable();
				m_workflow.put(Variant.toInteger(project.getID()), rec);
			}
			rec.put(Variant.toInteger(t.getID()), lightWF);
		}

		void setDisplayableProperties(Project project, com.cylavan.Type t, com.cylavan.PropertyCollection props)
		{
			if (project == null || t == null) return;
			Hashtable rec = (Hashtable) m_workflow.get(new Integer(project.getID()));
			if (rec == null) {
				rec = new Hashtable();
				m_workflow.put(Variant.toInteger(project.getID()), rec);
			}
			rec.put(Variant.toString(t.getName()), props);
		}

		com.cylavan.PropertyCollection getDisplayableProperties(Project project, com.cylavan.Type t)
		{
			if (project == null) return null;
			Hashtable rec = (Hashtable) m_workflow.get(new Integer(project.getID()));
			if (rec == null) return null;
			return (com.cylavan.PropertyCollection) rec.get(t.getName());
		}

		// - project settings ----------------------------------------------------------------------------------------------------
		Vector getSettings(final Server server, final int projectID)
		{
			// Settings are read from the server on first use and then cached by project ID. The
			// returned Vector is the cached one, so the adds done by Project's setters change the
			// cache directly.
			Vector vect = (Vector) m_projectSettings.get(new Integer(projectID));
			if (vect == null)
			{
				vect = readSettings(server, projectID);
				m_projectSettings.put(new Integer(projectID), vect);
			}
			return vect;
		}

		void discardSettings(final int projectID)
		{
			m_projectSettings.remove(new Integer(projectID));
		}

		/**
		 * Reads the settings of all projects in one command and caches them by project ID.
		 *
		 * @param server         the server.
		 */
		void readAllProjectSettings(final Server server)
		{
			// Does nothing on servers without the thirteen-zero feature set. Otherwise one command
			// with project -1 returns every project's settings. They are grouped by project ID and
			// replace the cached entries for those IDs, while projects with no settings in the
			// reply keep their entries.
			if (!server.getSupportedFeatures().supportsReleaseThirteenZeroFeatures())
			{
				return;
			}
			Project_Cmd_Get_Project_Settings get = new Project_Cmd_Get_Project_Settings();
			get.execute(server.useConnection(), server.getSession().getID(), 0, server.getComponentID(ServerComponentInfo.PROJECT));

			Variant.TSHashMap allProjectsSettings = new Variant.TSHashMap();

			Settings[] settings =  get.m_settings;
			for (int i=0; i<settings.length; i++) {
				Settings setting = settings[i];
				Integer key = new Integer(setting.m_projectID);
				if (! allProjectsSettings.containsKey(key))
					allProjectsSettings.put(key, new Vector());
				((Vector) allProjectsSettings.get(key)).add(setting);
			}

			Object[] keys = allProjectsSettings.keys();
			for (int i=0; i< keys.length; i++)
				m_projectSettings.put(keys[i], allProjectsSettings.get(keys[i]));

		}

		// - settings commands ---------------------------------------------------------------------------------------------------
		private Vector readSettings(final Server server, final int projectID)
		{
			// Returns null on servers without the twelve-zero feature set. Otherwise it fetches
			// settings for the one project and keeps only the records carrying its ID.
			if (!server.getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
			{
				return null;
			}
			Project_Cmd_Get_Project_Settings get = new Project_Cmd_Get_Project_Settings(projectID);
			get.execute(server.useConnection(), server.getSession().getID(), 0, server.getComponentID(ServerComponentInfo.PROJECT));
			return get.loadPayload(server);
		}

		private void writeSettings(final Project project)
		{
			if (!project.getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
			{
				return;
			}
			// Writes nothing when no settings were ever cached for the project. Otherwise every
			// cached record is sent in one command.
			Vector vect = (Vector) m_projectSettings.get(new Integer(project.getID()));
			if (vect == null)
			{
				return;
			}
			Settings[] settings = (Settings[]) vect.toArray(new Settings[vect.size()]);
			new Project_Cmd_Set_Project_Settings(project, settings).execute();
		}

		private static final class Project_Cmd_Get_Project_Settings
			extends CommandMacro
		{
			int m_projectid;
			int m_typeid;
			Settings[] m_settings;

			private Vector loadPayload(Server server)
			{
				// Keeps only the records whose project ID matches the one requested; the bulk form
				// reads m_settings directly instead.
				Vector vect = new Vector();
				for (int i=0; i<m_settings.length; i++)
				{
					Settings setting = m_settings[i];
					if (setting.m_projectID == m_projectid)
					{
						vect.add(setting);
					}
				}
				return vect;
			}
			private Project_Cmd_Get_Project_Settings(final int projectID)
			{
				m_projectid = projectID;
				m_typeid = -1;
			}

			private Project_Cmd_Get_Project_Settings()
			{
				m_projectid = -1;
				m_typeid = -1;
			}

			protected boolean isRetrySupported()
			{
				return true;
			}

			protected void push(Command cmd) throws IOException
			{
				cmd.writeInt(m_projectid);
				cmd.writeInt(m_typeid);
			}

			protected void pop(Command cmd) throws IOException
			{
				// Each record is read as project ID, type ID, code array and editor string. When
				// the server has the twelve-five feature set, a property ID and a settings code
				// follow. The read order must match the server's layout.
				int count = cmd.readInt();
				m_settings = new Settings[count];
				boolean hasProjectSpecificItem =
					cmd.getServer().getSupportedFeatures().supportsReleaseTwelveFiveFeatures();
				for (int i = 0; i < count; i++)
				{
					Settings settings = new Settings();
					settings.m_projectID = cmd.readInt();
					settings.m_typeID = cmd.readInt();
					settings.m_codes = cmd.readIntArray();
					settings.m_editor = cmd.readString();
					if (hasProjectSpecificItem)
					{
						settings.m_propertyID = cmd.readInt();
						settings.m_settingsCode = cmd.readInt();
					}
					m_settings[i] = settings;
				}
			}

			private final static CommandRoute m_route = new CommandRoute(16777216, 0, 10087, "PROJ_CMD_GET_PROJECT_SETTINGS");

			CommandRoute getCommandRoute()
			{
				return m_route;
			}
		}

		private static final class Project_Cmd_Set_Project_Settings
			extends CmdMacroProjectSpecificCommand
		{
			int m_projectid;
			Settings[] m_settings;

			protected Project_Cmd_Set_Project_Settings(final Project project, final Settings[] settings)
			{
				// Keeps only the records belonging to the given project, so records for other
				// projects in the array are not sent.
				super(project.getServer(), project.getAccessibleView());
				m_projectid = project.getID();
				Vector vect = new Vector();
				for (int i=0; i<settings.length; i++)
				{
					if (m_projectid == settings[i].m_projectID)
					{
						vect.add(settings[i]);
					}
				}
				m_settings = (Settings[]) vect.toArray(new Settings[vect.size()]);
			}

			protected boolean isRetrySupported()
			{
				return true;
			}

			public void push(Command cmd) throws IOException
			{
				// Mirrors the read layout, except that the project ID is written once up front
				// instead of with each record. The extra two integers are added only for servers
				// with the twelve-five feature set.
				boolean hasProjectSpecificItems = 
					cmd.getServer().getSupportedFeatures().supportsReleaseTwelveFiveFeatures();
				cmd.writeInt(m_projectid);
				cmd.writeInt(m_settings.length);
				for (int i=0; i<m_settings.length; i++)
				{
					Settings settings = m_settings[i];
					cmd.writeInt(settings.m_typeID);
					cmd.writeIntArray(settings.m_codes);
					cmd.writeString(settings.m_editor);
					if (hasProjectSpecificItems)
					{
						cmd.writeInt(settings.m_propertyID);
						cmd.writeInt(settings.m_settingsCode);
					}
				}
			}

			public void pop(Command cmd) throws IOException
			{
			}

			private final static CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 0, 10088, "PROJ_CMD_SET_PROJECT_SETTINGS");

			CommandRoute getCommandRoute()
			{
				return m_route;
			}
		}

		// -------------------------------------------------------------------------------------------------------------------
		// project event support
		// -------------------------------------------------------------------------------------------------------------------
		synchronized public void discard(int oid)
		{
			// Only an existing entry is replaced, with empty data that carries just the ID.
			// isFetchRequired reports such data as not fully populated, so the next read fetches
			// it again.
			TypedResource_Data data = (TypedResource_Data)getCached(oid);
			if (data != null)
			{
				data = new TypedResource_Data(getTypeData());
				data.setID(oid);
				set(data);
			}
		}

		private final static class RunnableEx
			implements Runnable
		{
			private final Project_Cache m_cache;
			private final MPXEvent.MPXObjectEvent m_event;
			private final TypedResource_Data m_data;
			private final MPXEventQueue m_queue;

			private RunnableEx(Project_Cache cache, MPXEvent.MPXObjectEvent event, TypedResource_Data data, MPXEventQueue queue)
			{
				m_event = event;
				m_data = data;
				m_queue = queue;
				m_cache = cache;
			}

			public void run()
			{
				m_cache.invokeMPXProjectEventMarshalers(m_queue, m_event, m_data);
			}
		}

		// -------------------------------------------------------------------------------------------------------------------
		// internal types - repository
		// -------------------------------------------------------------------------------------------------------------------
		static final class Repository
		{
			private final Hashtable m_projects;
			private final boolean m_bAllProperties;

			public Repository(Vector projects, boolean bAllProperties)
			{
				// Maps each requested project by ID so fetch can find the Project for every ID the
				// cache asks about. getProject reports an unknown ID as an internal error.
				Hashtable requested = new Hashtable();
				Object[] projectVec = projects.toArray();
				for (int i = 0; i < projectVec.length; i++)
				{
					Project project = (Project) projectVec[i];
					requested.put(new Integer(project.getID()), project);
				}
				m_projects = requested;
				m_bAllProperties = bAllProperties;
			}

			public Project getProject(int projectID)
			{
				Project project = (Project) m_projects.get(new Integer(projectID));
				if (project == null)
				{
					Assert.internalError("Project_Cache.Repository.getProject(" + projectID + ")");
				}
				return project;
			}

			public boolean isAllProperties()
			{
				return m_bAllProperties;
			}
		}

		// -------------------------------------------------------------------------------------------------------------------
		// internal commands - fetching
		// -------------------------------------------------------------------------------------------------------------------
		protected Cacheable[] fetch(Object pRepository, int[] projectIDs)
		{
			// Each data object is the entry already in the cache and is filled in place by the
			// command's reply. Servers without the twelve-five feature set get one command per
			// project inside the loop. Newer servers get a single bulk command after the loop.
			Repository repo = (Repository) pRepository;
			TypedResource_Data[] datas = new TypedResource_Data[projectIDs.length];
			Project[] projects = new Project[projectIDs.length];

			if (projectIDs.length == 0)
				return new Cacheable[0];

			Server server = repo.getProject(projectIDs[0]).getServer();
			boolean supports125Features = 
				server.getSupportedFeatures().supportsReleaseTwelveFiveFeatures();
			for (int i = 0; i < datas.length; i++)
			{
				int projectID = projectIDs[i];
				Project project = repo.getProject(projectID);
				projects[i] = project;
				TypedResource_Data data =
					(TypedResource_Data) getCached(projectID);
				if (data == null)
				{
					Assert.internalError("Project_Cache.fetch(" + projectID + ")");
				}
				datas[i] = data;
				if (!supports125Features) {
					Project_Cmd_GetProperties.execute(server, new Project[]{project}, new TypedResource.TypedResource_Data[]{data});
				}
			}
			
			if (supports125Features && projectIDs.length > 0) {
				Project_Cmd_GetProperties.execute(server, projects, datas);
			}
			
			return datas;
		}

		private final static class Project_Cmd_GetProperties
			extends CommandMacro
		{
			public static void execute(Server server, Project[] projects, TypedResource_Data[] datas)
			{
				// Runs the command on the connection, session and project component captured in
				// the constructor. The view session is always 0.
				Project_Cmd_GetProperties c = new Project_Cmd_GetProperties(server, projects, datas);
				c.execute(c.m_connection, c.m_sessionID, c.m_viewSessionID, c.m_projectComponentID);
			}

			private Project_Cmd_GetProperties(Server server, Project[] projects, TypedResource_Data[] datas)
			{
				m_server = server;
				m_projects = projects;
				m_dataArray = datas;
				m_connection = server.useConnection();
				m_sessionID = server.getSession().getID();
				m_projectComponentID = server.getComponentID(ServerComponentInfo.PROJECT);
				m_viewSessionID = 0;
			}

			protected boolean isBulkCommand()
			{
				return m_server.getSupportedFeatures().supportsReleaseTwelveFiveFeatures();
			}

			public boolean isRetrySupported()
			{
				return true;
			}

			public void push(Command cmd) throws IOException
			{
				// The bulk form prefixes the project IDs with their count; the single form writes
				// only the ID.
				if (isBulkCommand())
					cmd.writeInt(m_projects.length);
				for (int i = 0; i < m_projects.length; i++)
				{
					cmd.writeInt(m_projects[i].getID());
				}
			}

			public void pop(Command cmd) throws IOException
			{
				// Maps each target data object by ID so the matrix reader fills the right one. The
				// type is taken from the first project.
				Hashtable temps = new Hashtable();
				for (int i = 0; i < m_dataArray.length; i++)
				{
					TypedResource_Data newData = m_dataArray[i];
					temps.put(new Integer(newData.getID()), newData);
				}
				Project.Type type = (Project.Type)m_projects[0].getType();
				TypedResource_VariantMatrix_Marshaler marshaler = new TypedResource_VariantMatrix_Marshaler(type, temps);
				VariantMatrix_Reader.read(cmd, marshaler);
			}

			CommandRoute getCommandRoute()
			{
				return m_route;
			}

			private final static CommandRoute m_route = new CommandRoute(16777216, 0, 10085, "PROJ_CMD_GET_PROJECT_PROPERTIES");
			private final Server m_server;
			private final Project[] m_projects;
			private final TypedResource_Data[] m_dataArray;
			private final Connection m_connection;
			private final GUID m_sessionID;
			private final int m_projectComponentID;
			private final int m_viewSessionID;
		}

		// -------------------------------------------------------------------------------------------------------------------
		// implementation - object caching
		// -------------------------------------------------------------------------------------------------------------------
		public CacheRef newCacheRef(Object userData, Cacheable pResource)
		{
			// The cache's user data is the Server, and each cached entry becomes a Project built
			// from its typed data.
			Server server = (Server) userData;
			TypedResource_Data data = (TypedResource_Data) pResource;
			return new Project(server, data);
		}

		/**
		 * The project list is read by Project_CacheRefCollection, not through this cache.
		 */
		public int[] fetchAllIDs(Object userData)
		{
			Assert.internalError("Project_Cache.fetchAllIDs()");
			return new int[0];
		}

		// -------------------------------------------------------------------------------------------------------------------
		// implementation - relationship
		// -------------------------------------------------------------------------------------------------------------------
		synchronized void handleMPXProjectEvent(final MPXEvent.MPXObjectEvent mpxE)
		{
			// handle event according to flags
			String eventVerb = mpxE.getEventVerb();
			// Builds typed data from the event's values and ignores the event when the type has no
			// properties. New, Modify and Delete update the cache; any other verb marks every
			// entry dirty. The event is then posted to every event queue.
			TypedResource_Data data = getData(mpxE);
			if (data != null)
			{
				if (eventVerb.equals("New"))
				{
					OnProjectAdded(mpxE, data);
				}
				else if (eventVerb.equals("Modify"))
				{
					OnProjectChanged(mpxE, data);
				}
				else if (eventVerb.equals("Delete"))
				{
					OnProjectDeleted(mpxE, data);
				}
				else
				{
					setAllDirty();
				}
				MPXEventQueue[] queues = getEventQueues();
				for (int i = 0; i < queues.length; i++)
				{
					MPXEventQueue queue = queues[i];
					queue.postEvent(new RunnableEx(this, mpxE, data, queue));
				}
			}
		}

		public synchronized void refresh(Object matrix, Vector old)
		{
			Repository repository = (Repository) matrix;
			Vector vRefresh = null;
			// Without MPX every given project is refreshed. With MPX only dirty or partly
			// populated ones are, and nothing happens when none qualify.
			if (!isMPXAvailable())
			{
				vRefresh = old;
			}
			else
			{
				vRefresh = new Vector();
				if (!checkRefresh(old, repository.isAllProperties(), vRefresh))
				{
					return;
				}
			}
			internalRefresh(matrix, vRefresh);
		}

		public boolean isRefreshIDsRequired(long timeStamp)
		{
			long idsDirty = getIDsLastModified();
			return timeStamp < idsDirty;	
		}

		public boolean checkRefresh(Vector projects, boolean bAllProperties, Vector vRefresh)
		{
			// A project needs a refresh when its data is dirty, or when all properties are wanted
			// and some are missing. With a null vector the method returns true at the first such
			// project; otherwise it collects them and returns whether any were found.
			Object[] projectVec = projects.toArray();
			for (int i = 0; i < projectVec.length; i++)
			{
				Project project = (Project) projectVec[i];
				TypedResource_Data data = (TypedResource_Data) project.getCachedObject();
				// is data dirty?
				if (data.isDirty() || (bAllProperties && !isFullyPopulated(data)))
				{
					if (vRefresh == null)
					{
						return true;
					}
					vRefresh.addElement(project);
				}
			}
			return vRefresh != null && vRefresh.size() > 0;
		}

		public boolean isFetchRequired(Cacheable pResource, Object pRepository)
		{
			// Fetch also when the base cache would not fetch but the data lacks a cacheable
			// property value.
			if (super.isFetchRequired(pResource, pRepository))
			{
				return true;
			}
			TypedResource_Data data = (TypedResource_Data) pResource;
			if (!isFullyPopulated(data))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		public boolean isFullyPopulated(TypedResource_Data data)
		{
			// Checks value presence for cacheable property indices 0 up to the count; the first
			// missing one makes the data partial.
			int cnt = getTypeData().getCacheablePropertyCount();
			for (int j=0; j< cnt; j++) {
				if (! data.hasValue(j))
					return false;
			}
			return true;
		}

		private void OnProjectAdded(final MPXEvent.MPXObjectEvent mpxE, TypedResource_Data data)
		{
			set(data);
			setIDsModified();
		}

		private void OnProjectChanged(final MPXEvent.MPXObjectEvent mpxE, TypedResource_Data data)
		{
			set(data);
			// Also drops the cached settings for that project, so the next getSettings reads them
			// from the server again.
			m_projectSettings.remove(new Integer(data.getID()));
		}

		private void OnProjectDeleted(final MPXEvent.MPXObjectEvent mpxE, TypedResource_Data data)
		{
			// Resets the entry to empty data and marks the ID list modified so lists drop the
			// project.
			discard(data.getID());
			setIDsModified();
		}

		private MPXEventQueue[] getEventQueues()
		{
			return ((Server_CacheManager) getParent()).getEventQueues();
		}

		private void invokeMPXProjectEventMarshalers(MPXEventQueue queue, final MPXEvent.MPXObjectEvent mpxE, TypedResource_Data data)
		{
			// Calls only the marshalers whose event queue is the one running this task. Each
			// marshaler therefore handles an event once, on its own queue, even though the task is
			// posted to every queue.
			Object[] vecMarshalers = m_MPXProjectEventMarshalers.keySet().toArray();
			for (int i = 0; i < vecMarshalers.length; i++)
			{
				Project.ProjectEvent_Marshaler currMarshaler = (Project.ProjectEvent_Marshaler) vecMarshalers[i];
				if (currMarshaler == null)
				{
					continue;
				}
				if (currMarshaler.getEventQueue() == queue)
				{
					currMarshaler.handleMPXProjectEvent(mpxE, data);
				}
			}
		}

		public void addMPXProjectEventMarshaler(Project.ProjectEvent_Marshaler marshaler)
		{
			m_MPXProjectEventMarshalers.put(marshaler, marshaler);
		}

		public void removeMPXProjectEventMarshaler(Project.ProjectEvent_Marshaler marshaler)
		{
			m_MPXProjectEventMarshalers.remove(marshaler);
		}

		private TypedResource_Data getData(MPXEvent.MPXObjectEvent mpxE)
		{
			// Returns null when the type has no properties. A property whose value cannot be read
			// or stored is skipped, so the data holds whatever values could be taken.
			com.cylavan.Type.MetaData md = getTypeData();
			if (!md.hasProperties()) return null;
			TypedResource.TypedResource_Data data = new TypedResource.TypedResource_Data(md);
			String[] propertyNames = mpxE.getPropertyNames();
			for (int i = 0; i < propertyNames.length; i++)
			{
				String name = propertyNames[i];
				try
				{
					try
					{
						Object obj = mpxE.getValue(name);
						data.putByName(name, obj);
					}
					catch (RuntimeException e)
					{
					}
				}
				catch (Exception ee)
				{
				}
			}
			return data;
		}

		/**
		 * Used as a set: each marshaler is stored as its own key and value.
		 */
		final Hashtable m_MPXProjectEventMarshalers = new Hashtable();
		final Variant.TSHashMap m_projectSettings = new Variant.TSHashMap();
		private Hashtable m_workflow = new Hashtable();
	}
	
	final static class ProjectEvent_Marshaler
		extends MPXEventMarshalerImpl
		implements TypeListener
	{
	        private Project_CacheRefCollection m_projects;
	
		public ProjectEvent_Marshaler(Server server)
		{
			super(server);
		        // Keeps its own project collection for this server, refreshed when the first
		        // listener arrives and on each handled event.
		        m_projects = new Project_CacheRefCollection(server);
		}
	
		public synchronized boolean hasListener(EventListener listener)
		{
			// Compares listener identity with ==, so a different listener instance with equal
			// contents does not count.
			Object[] vv = m_listeners.keySet().toArray();
			for (int i = 0; i < vv.length; i++)
			{
				if (((MyListener) vv[i]).m_listener == listener)
				{
					return true;
				}
			}
			return false;
		}
	
		public synchronized void addListener(ProjectListener listener, Project project)
		{
			// Each call adds a new wrapper even for a listener already present, since the wrapper
			// keeps the Object identity. The first listener registers the marshaler with the
			// project cache, starts its event queue and loads the project list.
			MyListener newListener = new MyListener(listener, project);
			m_listeners.put(newListener, newListener);
			Server server = getServer();
			if (m_listeners.size() == 1 && server!= null)
			{
				m_cacheManager.getProjectCache(server).addMPXProjectEventMarshaler(this);
				getEventQueue().start();
		                m_projects.refreshProjects();
			}
		}
	
		public synchronized void removeListener(ProjectListener listener, Project project)
		{
			// Removes the first wrapper whose listener and project ID both match, with -1 standing
			// for a null project. Removing the last wrapper stops the queue and unregisters from
			// the cache.
			if (m_listeners.size() == 0) return;
			int projectID = project != null ? project.getID() : -1;
			Object[] vv = m_listeners.keySet().toArray();
			for (int i = 0; i < vv.length; i++)
			{
				MyListener currListener = (MyListener) vv[i];
				if (currListener.m_listener == listener && currListener.m_ID == projectID)
				{
					m_listeners.remove(currListener);
					break;
				}
			}
			Server server = getServer();
			if (m_listeners.size() == 0 && server != null)
			{
				getEventQueue().stop();
				m_cacheManager.getProjectCache(server).removeMPXProjectEventMarshaler(this);
			}
		}
	
		public void typeChanged(TypeEvent event)
		{
		}
	
		public void typeAdded(TypeEvent event)
		{
		}
	
		synchronized void handleMPXProjectEvent(final MPXEvent.MPXObjectEvent mpxE, TypedResource_Data data)
		{
			// Returns early without listeners, without a server or when disconnected, and also
			// when no wrapper listens to this project's ID. For Delete the project is looked up
			// before the list is refreshed and that lookup is used when the refreshed list no
			// longer has it. The event carries a new Project built from the event data.
			if (m_listeners.size() <= 0 || getServer() == null) return;
			if (m_projects == null || !m_projects.getServer().isConnected())
			{
				return;
			}
			int projectID = mpxE.getObjectID();
			boolean bHasProject = false;
			Object[] vv = m_listeners.keySet().toArray();
			for (int i = 0; i < vv.length; i++)
			{
				if (((MyListener) vv[i]).isListener(projectID))
				{
					bHasProject = true;
					break;
				}
			}
			if (!bHasProject)
			{
				return;
			}
			Project project = null;
			String eventVerb = mpxE.getEventVerb();
			if (eventVerb.equals("Delete"))
			{
				Project temp = findProject(m_projects, projectID);
				m_projects.refreshProjects();
				project = findProject(m_projects, projectID);
				if (project == null)
				{
					project = temp;
				}
			}
			else
			{
				m_projects.refreshProjects();
				project = findProject(m_projects, projectID);
			}
			if (project != null)
			{
				Project mpxProject =
					new Project(m_projects.getServer(), data);
				if (eventVerb.equals("Delete"))
				{
					mpxProject.markDeleted(true, false);
				}
				ProjectEvent evt =
					new NetMonitor.CommandProcessorPasswordEventEx().nwPrjctE(mpxProject);
				// The wrapper array is read again here, since it may differ from the earlier
				// snapshot. Each wrapper for this project ID gets the callback that matches the
				// verb.
				vv = m_listeners.keySet().toArray();
				for (int i = 0; i < vv.length; i++)
				{
					MyListener currListener = (MyListener) vv[i];
					if (currListener.isListener(projectID))
					{
						ProjectListener listener = currListener.m_listener;
						if (eventVerb.equals("New"))
						{
							listener.projectAdded(evt);
						}
						else if (eventVerb.equals("Modify"))
						{
							listener.projectChanged(evt);
						}
						else if (eventVerb.equals("Delete"))
						{
							listener.projectDeleted(evt);
						}
					}
				}
			}
		}
	
		private static final class MyListener
		{
			public ProjectListener m_listener;
			/**
			 * -1 means the listener wants events for every project; a listener registered with a
			 * project stores that project's ID.
			 */
			public int m_ID = -1;
	
			MyListener(ProjectListener projectListener, Project project)
			{
				m_listener = projectListener;
				if (project != null)
				{
					m_ID = project.getID();
				}
			}
	
			public boolean isListener(int projectID)
			{
				return m_ID == -1 || m_ID == projectID;
			}
		}
	
		/**
		 * Linear search of the collection's current references by ID; null when the project is no
		 * longer listed.
		 */
		private Project findProject(Project_CacheRefCollection projects, int id)
		{
			Object[] vvProjects = projects.getRefs();
			for (int i = 0; i < vvProjects.length; i++)
			{
				Project currProject = (Project)vvProjects[i];
				if (currProject.getID() == id)
				{
					return currProject;
				}
			}
			return null;
		}
	}

	final static class View_Cmd_GetProperties
		extends CommandMacro
	{
		public static void execute(Server server, View[] views, TypedResource_Data[] datas)
		{
			// The multi-view form collects the view IDs in array order. The single form passes no
			// View objects, so it never uses a view session.
			int[] viewIDs = new int[views.length];
			for (int i = 0; i < views.length; i++)
			{
				viewIDs[i] = views[i].getID();
			}
			new Project.View_Cmd_GetProperties(server, views, viewIDs, datas).execute();
		}

		public static void execute(Server server, int viewID, TypedResource_Data data)
		{
			new Project.View_Cmd_GetProperties(server, null, new int[]{viewID}, new TypedResource.TypedResource_Data[]{data}).execute();
		}

		private void execute()
		{
			execute(m_connection, m_sessionID, m_viewSessionID, m_projectComponentID);
		}

		private View_Cmd_GetProperties(Server server, View[] views, int[] viewIDs, TypedResource_Data[] dataArray)
		{
			m_server = server;
			m_type = server.getTypes().VIEW;
			m_viewIDs = viewIDs;
			m_data = dataArray;
			m_connection = server.useConnection();
			m_sessionID = server.getSession().getID();
			m_projectComponentID = server.getComponentID(ServerComponentInfo.PROJECT);
			// A view session is used only when exactly one non-null view is given and the server
			// already has a session for it.
			ViewSession viewSession = views != null && views.length == 1 && views[0] != null ? server.getViewSession(views[0], false) : null;
			if (viewSession != null)
			{
				m_viewSessionID = viewSession.getID();
				m_bViewSessionProvided = true;
			}
			else
			{
				m_viewSessionID = 0;
				m_bViewSessionProvided = false;
			}
		}

		public boolean isRetrySupported()
		{
			return true;
		}

		protected boolean isBulkCommand()
		{
			return m_server.getSupportedFeatures().supportsReleaseTwelveFiveFeatures();
		}

		public void push(Command cmd) throws IOException
		{
			// The bulk form prefixes the count. With a view session the command writes -1 in place
			// of the IDs and uses the older route; otherwise every view ID is written.
			if (isBulkCommand())
			{
				cmd.writeInt(m_viewIDs.length);
			}
			if (m_bViewSessionProvided)
			{
				cmd.writeInt(-1);
			}
			else
			{
				for (int i = 0; i < m_viewIDs.length; i++)
				{
					cmd.writeInt(m_viewIDs[i]);
				}
			}
		}

		public void pop(Command cmd) throws IOException
		{
			// Maps each target data object by ID so the reader fills the objects passed in, in
			// place.
			Hashtable temps = new Hashtable();
			for (int i = 0; i < m_viewIDs.length; i++)
			{
				TypedResource_Data newData = m_data[i];
				temps.put(new Integer(newData.getID()), newData);
			}
			TypedResource_VariantMatrix_Marshaler marshaler = new TypedResource_VariantMatrix_Marshaler(m_type, temps);
			VariantMatrix_Reader.read(cmd, marshaler);
		}

		CommandRoute getCommandRoute()
		{
			return m_bViewSessionProvided ? m_oldRoute : m_newRoute;
		}

		private final static CommandRoute m_oldRoute = new CommandRoute(Integer.MIN_VALUE, 0, 10093, "PROJ_CMD_GET_VIEW_PROPERTIES");
		private final static CommandRoute m_newRoute = new CommandRoute(16777216, 0, 10093, "PROJ_CMD_GET_VIEW_PROPERTIES");
		private final Server m_server;
		private final View.Type m_type;
		private final int[] m_viewIDs;
		private final TypedResource_Data[] m_data;
		private final Connection m_connection;
		private final GUID m_sessionID;
		private final int m_projectComponentID;
		private final boolean m_bViewSessionProvided;
		private final int m_viewSessionID;
	}

	/**
	 * Returns the collection of project specific settings, read from the project cache.
	 */
	private Vector getSettings()
	{
		// A new project gets a fresh, uncached empty Vector. Records added to it are not kept, and
		// setSettingsDirty then throws for the new project.
		if (isNew())
		{
			return new Vector();
		}
		else
		{
			return getCache().getSettings(getServer(), getID());
		}
	}

	private Settings getProcessSupportSettings(final Item.Type type)
	{
		// Returns the first record for the item type's ID with the process-support code, or null
		// when none exists.
		Settings[] settings = (Settings[]) getSettings().toArray(new Settings[0]);
		for (int i=0; i<settings.length; i++)
		{
			if (settings[i].m_typeID == type.getID())
			{
				if (settings[i].m_settingsCode == SETTINGS_PROCESSSUPPORT)
				{
					return settings[i];
				}
			}
		}
		return null;
	}

	private Settings getPropertySpecificSettings(final com.cylavan.Property property)
	{
		// Matches on type ID, property ID and the component-specific code together, so a property
		// has at most one record that is used.
		Settings[] settings = (Settings[]) getSettings().toArray(new Settings[0]);
		for (int i=0; i<settings.length; i++)
		{
			if (settings[i].m_typeID == property.getType().getID())
			{
				if (settings[i].m_propertyID == property.getID())
				{
					if (settings[i].m_settingsCode == SETTINGS_COMPONENT_SPECIFIC)
					{
						return settings[i];
					}
				}
			}
		}
		return null;
	}

	private Settings getTaskStoryStatusMapSettings()
	{
		// Matches on the settings code alone; the first task/story status map record is used
		// regardless of type.
		Settings[] settings = (Settings[]) getSettings().toArray(new Settings[0]);
		for (int i=0; i<settings.length; i++)
		{
			if (settings[i].m_settingsCode == SETTINGS_TASKSTORYSTATUSMAP)
			{
				return settings[i];
			}
		}
		return null;
	}

	/**
	 * Returns the ISecurableContainer of which this ISecurable is
	 * a member.
	 *
	 * @return This method always returns <code>null</code>.
	 */
	public ISecurableContainer getParentContainer()
	{
		// Projects sit at the top of the securable hierarchy here, so no parent container is
		// returned.
		return null;
	}

	private static com.cylavan.Type getType(final Server server)
	{
		return server.getTypes().PROJECT;
	}

	private static TypedResource_Data newData(final Server server)
	{
		// Type properties are loaded before the empty data is built, so the data is sized for
		// every property.
		com.cylavan.Type type = getType(server);
		type.ensureProperties();
		return new TypedResource_Data(type.getTypeData());
	}

	private void initialize()
	{
		// Resets all local state and creates the tables. Every constructor calls it before any
		// setter or cache use.
		m_isCopy = false;
		m_bPopulated = false;
		m_bDiscarded = false;
		m_settingsDirty = false;
		m_description = "";
		m_bUseMail = false;
		m_bIsNew = false;
		m_isDeleted = false;
		m_nCompaction = 0;
		m_nEncryption = 0;
		m_rootDirectory = "";
		m_nProjectType = 0;
		m_unsavedNewProjectProperties = new Hashtable();
		m_bRetrievingProperties = false;
		m_rolledBackViews = new Hashtable();
		m_recycleBins = new Hashtable();
	}

	/* package */
	void setWorkflow(com.cylavan.Type type, Workflow newWorkflow)
	{
		// The cast assumes the given type is a ViewMember.Type, so other types throw
		// ClassCastException.
		getCache().setWorkflow(this, (ViewMember.Type)type, newWorkflow);
	}

	/* package */
	Workflow getWorkflow(ViewMember.Type type)
	{
		// A project-specific workflow from the cache wins; without one the type's own workflow is
		// returned.
		Workflow w = getCache().getWorkflow(this, type);
		return w == null ? type.getWorkflow() : w;
	}

	/* package */
	com.cylavan.PropertyCollection getDisplayableProperties(com.cylavan.Type type)
	{
		// The same fallback for displayable properties: a project override, else the type's
		// defaults.
		com.cylavan.PropertyCollection props = getCache().getDisplayableProperties(this, type);
		return (props == null) ? type.getDisplayableProperties() : props;
	}

	void setDisplayableProperties(com.cylavan.Type type, com.cylavan.PropertyCollection props)
	{
		getCache().setDisplayableProperties(this, type, props);
	}

    /**
     * Gets an indication whether this project only allows work that is process
     * tracked, or whether it allows both process tracked and non-process
     * tracked work.
     * 
     * @return
     *         <code>true</code> to indicate process tracked only, or
     *         <code>false</code> to allow both.
     */
    public boolean isProcessItemRequired()
    {
        // Read and written as a boolean, unlike the check-in flags above, which are stored as 1 or
        // 0.
        return getBooleanValue(getProperties().IS_PROCESS_ITEM_REQUIRED);
    }

    /**
     * Sets an indication whether this project only allows work that is process
     * tracked, or whether it allows both process tracked and non-process
     * tracked work.
     * 
     * @param b
     *            <code>true</code> to indicate process tracked only, or
     *            <code>false</code> to allow both.
     */
    public void setProcessItemRequired(final boolean b)
    {
        setBooleanValue(getProperties().IS_PROCESS_ITEM_REQUIRED, b);
    }

	/**
	 * Settings codes for the three record kinds kept in one list: process support per item type,
	 * allowed states per property, and the task/story status map.
	 */
	private final static int SETTINGS_PROCESSSUPPORT = 0;
	private final static int SETTINGS_COMPONENT_SPECIFIC = 1;
	private final static int SETTINGS_TASKSTORYSTATUSMAP = 2;

	private final static class Settings
	{
		/**
		 * m_codes depends on the record kind: enabled state codes for process support, allowed
		 * codes for a property, or [not started, completed, in progress...] for the status map,
		 * where -1 means unset.
		 */
		int m_projectID;
		int m_typeID;
		int m_propertyID;
		int m_settingsCode;
		int[] m_codes = new int[0];
		String m_editor = "";
	}

	public EnumeratedValue[] getAllowedStates(final EnumeratedProperty property)
	{
		// Returns an empty array for a null property, for servers without the twelve-five feature
		// set, or when no record exists. Otherwise each stored code is mapped through the
		// property, and a code the property no longer knows gives a null entry.
		if (property == null)
		{
			return new EnumeratedValue[0];
		}
		// check for process support, otherwise return default
		if (!getServer().getSupportedFeatures().supportsReleaseTwelveFiveFeatures())
		{
			return new EnumeratedValue[0];
		}
		Settings settings = getPropertySpecificSettings(property);
		if (settings == null)
		{
			return new EnumeratedValue[0];
		}
		int[] codes = settings.m_codes;
		EnumeratedValue[] values = new EnumeratedValue[codes.length];
		for (int i=0; i<values.length; i++)
		{
			values[i] = property.findValue(codes[i]);
		}
		return values;
	}

	public void setAllowedState(final EnumeratedValue value, final boolean enabled)
	{
		// The server check runs first and throws on an unsupported server, even for a null value.
		// A missing record is created and added to the cached list.
		getServer().getSupportedFeatures().verifyIsRelease125Server();
		if (value == null)
		{
			return;
		}
		Settings settings = getPropertySpecificSettings(value.getParentProperty());
		if (settings == null)
		{
			settings = new Settings();
			settings.m_projectID = getID();
			settings.m_propertyID = value.getParentProperty().getID();
			settings.m_typeID = value.getParentProperty().getType().getID();
			settings.m_settingsCode = SETTINGS_COMPONENT_SPECIFIC;
			getSettings().add(settings);
		}
		// The codes are rebuilt through a Hashtable, so duplicates collapse and the order follows
		// hash iteration. Example: codes [3, 5] with 7 enabled give {3, 5, 7}; disabling 5 instead
		// gives {3}.
		Hashtable t = new Hashtable();
		for (int i=0; i<settings.m_codes.length; i++)
		{
			t.put(new Integer(settings.m_codes[i]), Boolean.TRUE);
		}
		if (enabled)
		{
			t.put(new Integer(value.getCode()), Boolean.TRUE);
		}
		else
		{
			t.remove(new Integer(value.getCode()));
		}
		settings.m_codes = new int[t.size()];
		Object[] keys = t.keySet().toArray(new Integer[t.size()]);
		for (int i=0; i<keys.length; i++)
		{
			settings.m_codes[i] = ((Integer) keys[i]).intValue();
		}
		setSettingsDirty();
	}

	public boolean hasSavedStatus(Story.Status status)
	{
		// The status map is read as [not started, completed, in progress...], with -1 meaning
		// unset. In progress counts as saved when there are more than two codes. Example: [-1, 4]
		// gives false, true and false. Servers without the thirteen-zero feature set always give
		// false.
		if (status != null && getServer().getSupportedFeatures().supportsReleaseThirteenZeroFeatures())
		{
			Settings settings = getTaskStoryStatusMapSettings();
			if (settings == null || settings.m_codes.length == 0)
			{
				return false;
			}
			if (Story.Status.NOT_STARTED.equals(status))
			{
				return settings.m_codes[0] != -1;
			}
			else if (Story.Status.COMPLETED.equals(status))
			{
				return settings.m_codes[1] != -1;
			}
			else
			{
				return settings.m_codes.length > 2;
			}
		}
		return false;
	}

	public Task.Status[] getStatus(Story.Status status)
	{
		// check for the process support, otherwise return default
		if (status != null && getServer().getSupportedFeatures().supportsReleaseThirteenZeroFeatures())
		{
			Settings settings = getTaskStoryStatusMapSettings();
			// With no map, or fewer than two codes, the defaults are PENDING, FINISHED and
			// IN_PROGRESS.
			if (settings == null || settings.m_codes.length < 2)
			{
				if (Story.Status.NOT_STARTED.equals(status))
				{
					return new Task.Status[]{Task.Status.PENDING};
				}
				else if (Story.Status.COMPLETED.equals(status))
				{
					return new Task.Status[]{Task.Status.FINISHED};
				}
				else
				{
					return new Task.Status[]{Task.Status.IN_PROGRESS};
				}
			}
			// Example codes [-1, 4, 6, 7]: not started gives PENDING, completed gives the task
			// status with code 4, and in progress gives the statuses for 6 and 7. Codes that map
			// to no status are dropped.
			int[] codes = settings.m_codes;
			Vector v = new Vector();
			Task.Type.PropertyCollection props = (Task.Type.PropertyCollection) getServer().getTypes().TASK.getProperties();
			Task.Status temp = null;
			if (Story.Status.NOT_STARTED.equals(status))
			{
				temp = codes[0] == -1 ? Task.Status.PENDING : Task.Status.fromValue(props.STATUS.findValue(codes[0]));
				if (temp != null)
				{
					v.add(temp);
				}
			}
			else if (Story.Status.COMPLETED.equals(status))
			{
				temp = codes[1] == -1 ? Task.Status.FINISHED : Task.Status.fromValue(props.STATUS.findValue(codes[1]));
				if (temp != null)
				{
					v.add(temp);
				}
			}
			else
			{
				if (codes.length < 3)
				{
					v.add(Task.Status.IN_PROGRESS);
				}
				else
				{
					for (int i=2; i<codes.length; i++)
					{
						temp = Task.Status.fromValue(props.STATUS.findValue(codes[i]));
						if (temp != null)
						{
							v.add(temp);
						}
					}
				}
			}
			return (Task.Status[]) v.toArray(new Task.Status[0]);
		}
		// Servers without the thirteen-zero feature set, or a null status, give an empty array.
		return new Task.Status[0];
	}

	public void setStatus(final Story.Status status, final Task.Status[] taskStatus)
	{
		// The server check throws first. A null story status or an empty or null task status array
		// is then ignored. A new map starts as [-1, -1] and is added to the cached list.
		getServer().getSupportedFeatures().verifyIsRelease130Server();
		if (status == null || taskStatus == null || taskStatus.length == 0)
		{
			return;
		}
		Task.Type.PropertyCollection props = (Task.Type.PropertyCollection) getServer().getTypes().TASK.getProperties();
		Settings settings = getTaskStoryStatusMapSettings();
		if (settings == null)
		{
			settings = new Settings();
			settings.m_projectID = getID();
			settings.m_propertyID = props.STATUS.getID();
			settings.m_typeID = props.getType().getID();
			settings.m_settingsCode = SETTINGS_TASKSTORYSTATUSMAP;
			settings.m_codes = new int[2];
			settings.m_codes[0] = settings.m_codes[1] = -1;
			getSettings().add(settings);
		}
		// Marked dirty before the codes change. For a new project this throws after the record was
		// added to the temporary list, so nothing persists.
		setSettingsDirty();
		if (Story.Status.NOT_STARTED.equals(status))
		{
			// Not started and completed keep only the first given task status. Any other story
			// status replaces the in-progress tail with every given code. Example: [2, 4, 6] with
			// [8, 9] becomes [2, 4, 8, 9].
			settings.m_codes[0] = taskStatus[0].getCode();
		}
		else if (Story.Status.COMPLETED.equals(status))
		{
			settings.m_codes[1] = taskStatus[0].getCode();
		}
		else
		{
			Vector v = new Vector();
			v.add(new Integer(settings.m_codes[0]));
			v.add(new Integer(settings.m_codes[1]));
			for (int i=0; i<taskStatus.length; i++)
			{
				v.add(new Integer(taskStatus[i].getCode()));
			}
			settings.m_codes = new int[v.size()];
			for (int i=0; i<settings.m_codes.length; i++)
			{
				settings.m_codes[i] = ((Integer) v.get(i)).intValue();
			}
		}
	}

	public String getAlternateEditorPath(final Item.Type type)
	{
		// A null type gives "". Servers with the twelve-zero feature set read the process-support
		// record's editor. Older servers use the legacy pair for the first matching type, and only
		// when its display flag is set.
		if (type == null)
		{
			return "";
		}
		if (getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
		{
			Settings settings = getProcessSupportSettings(type);
			return settings == null ? "" : settings.m_editor;
		}
		if (type instanceof File.Type && isAlternateFileEditorDisplayed())
		{
			return getAlternateFileEditorPath();
		}
		if (type instanceof ChangeRequest.Type && isAlternateChangeRequestEditorDisplayed())
		{
			return getAlternateChangeRequestEditorPath();
		}
		if (type instanceof Requirement.Type && isAlternateRequirementEditorDisplayed())
		{
			return getAlternateRequirementEditorPath();
		}
		if (type instanceof Task.Type && isAlternateTaskEditorDisplayed())
		{
			return getAlternateTaskEditorPath();
		}
		if (type instanceof Topic.Type && isAlternateTopicEditorDisplayed())
		{
			return getAlternateTopicEditorPath();
		}
		return "";
	}

	public void setAlternateEditorPath(final Item.Type type, final String editor)
	{
		// Returns when the type is null or the path is unchanged. Newer servers store the editor
		// in a process-support record with property ID -1, with null stored as "".
		if (type == null || getAlternateEditorPath(type).equals(editor))
		{
			return;
		}
		if (getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
		{
			Settings settings = getProcessSupportSettings(type);
			if (settings == null)
			{
				settings = new Settings();
				settings.m_projectID = getID();
				settings.m_typeID = type.getID();
				settings.m_propertyID = -1;
				settings.m_settingsCode = SETTINGS_PROCESSSUPPORT;
				getSettings().add(settings);
			}
			settings.m_editor = editor == null ? "" : editor;
			setSettingsDirty();
			return;
		}

		// On older servers a non-empty path also turns the display flag on, and an empty or null
		// one turns it off. Each matching type branch runs, not just the first.
		boolean displayed = editor != null && editor.length() > 0;
		if (type instanceof File.Type)
		{
			setAlternateFileEditorPath(editor);
			setAlternateFileEditorDisplayed(displayed);
		}
		if (type instanceof ChangeRequest.Type)
		{
			setAlternateChangeRequestEditorPath(editor);
			setAlternateChangeRequestEditorDisplayed(displayed);
		}
		if (type instanceof Requirement.Type)
		{
			setAlternateRequirementEditorPath(editor);
			setAlternateRequirementEditorDisplayed(displayed);
		}
		if (type instanceof Task.Type)
		{
			setAlternateTaskEditorPath(editor);
			setAlternateTaskEditorDisplayed(displayed);
		}
		if (type instanceof Topic.Type)
		{
			setAlternateTopicEditorPath(editor);
			setAlternateTopicEditorDisplayed(displayed);
		}
	}

	public Item.Type[] getProcessItemTypes()
	{
		// On newer servers a type counts when its process-support record holds at least one
		// enabled code. Older servers consider only change requests, requirements and tasks
		// through the legacy flags, skipping types the server lacks.
		if (getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
		{
			Settings[] settings = (Settings[]) getSettings().toArray(new Settings[0]);
			Vector v = new Vector();
			for (int i=0; i<settings.length; i++)
			{
				if (settings[i].m_settingsCode == SETTINGS_PROCESSSUPPORT)
				{
					if (settings[i].m_codes.length > 0)
					{
						v.add((Item.Type) getServer().getTypes().find(settings[i].m_typeID));
					}
				}
			}
			return (Item.Type[]) v.toArray(new Item.Type[0]);
		}
		Vector v = new Vector();
		com.cylavan.TypeCollection types = getServer().getTypes();
		if (types.CHANGE_REQUEST != null && isChangeRequestALegalProcessItem())
		{
			v.add(types.CHANGE_REQUEST);
		}
		if (types.REQUIREMENT != null && isRequirementALegalProcessItem())
		{
			v.add(types.REQUIREMENT);
		}
		if (types.TASK != null && isTaskALegalProcessItem())
		{
			v.add(types.TASK);
		}
		return (Item.Type[]) v.toArray(new Item.Type[v.size()]);
	}

	public EnumeratedValue[] getActiveProcessItemStates(final Item.Type type)
	{
		if (type == null)
		{
			return new EnumeratedValue[0];
		}
		Vector v = new Vector();
		// Newer servers map each stored code through the type's status property and drop unknown
		// codes. Older servers add the specifically flagged states; when the type is flagged but
		// no state is, every status value of the type is returned.
		if (getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
		{
			Settings settings = getProcessSupportSettings(type);
			if (settings == null || settings.m_codes.length == 0)
			{
				return new EnumeratedValue[0];
			}
			EnumeratedProperty property = type.getStatusProperty();
			for (int i=0; i<settings.m_codes.length; i++)
			{
				EnumeratedValue ev = property.findValue(settings.m_codes[i]);
				if (ev != null)
				{
				   v.add(ev);
				}
			}
		}
		else
		{
			if ((type instanceof ChangeRequest.Type))
			{
				if (isChangeRequestInProgressALegalProcessState())
				{
					int code = ChangeRequest.Status.IN_PROGRESS.getCode();
					v.add(((ChangeRequest.Type.PropertyCollection) type.getProperties()).STATUS.findValue(code));
				}
				if (isChangeRequestOpenALegalProcessState())
				{
					int code = ChangeRequest.Status.OPEN.getCode();
					v.add(((ChangeRequest.Type.PropertyCollection) type.getProperties()).STATUS.findValue(code));
				}
				if (isChangeRequestALegalProcessItem() && v.size() == 0)
				{
					EnumeratedValue[] temp = ((ChangeRequest.Type.PropertyCollection)type.getProperties()).STATUS.getValues();
					for (int i = 0; i < temp.length; i++)
					{
						v.add(temp[i]);
					}
				}
			}
			else if ((type instanceof Requirement.Type))
			{
				if (isRequirementApprovedALegalProcessState())
				{
					int code = Requirement.Status.APPROVED.getCode();
					v.add(((Requirement.Type.PropertyCollection) type.getProperties()).STATUS.findValue(code));
				}
				if (isRequirementALegalProcessItem() && v.size() == 0)
				{
					EnumeratedValue[] temp = ((Requirement.Type.PropertyCollection)type.getProperties()).STATUS.getValues();
					for (int i = 0; i < temp.length; i++)
					{
						v.add(temp[i]);
					}
				}
			}
			else if ((type instanceof Task.Type))
			{
				if (isTaskInProgressALegalProcessState())
				{
					int code = Task.Status.IN_PROGRESS.getCode();
					v.add(((Task.Type.PropertyCollection)type.getProperties()).STATUS.findValue(code));
				}
				if (isTaskReadyALegalProcessState())
				{
					int code = Task.Status.READY_TO_START.getCode();
					v.add(((Task.Type.PropertyCollection)type.getProperties()).STATUS.findValue(code));
				}
				if (isTaskALegalProcessItem() && v.size() == 0)
				{
					EnumeratedValue[] temp = ((Task.Type.PropertyCollection)type.getProperties()).STATUS.getValues();
					for (int i = 0; i < temp.length; i++)
					{
						v.add(temp[i]);
					}
				}
			}
		}
		return (EnumeratedValue[]) v.toArray(new EnumeratedValue[v.size()]);
	}

    /*
     * Flags that the project-specific settings have been changed and must be written on the next update.
     */
	private void setSettingsDirty()
	{
		// Settings can change only on a saved project, because the record is keyed by the
		// project's ID.
		if (isNew()) {
			// The project has to be saved first, before its project-specific settings can be changed.
			throw new IllegalStateException();
		}
		m_settingsDirty = true;
	}

	public void setActiveProcessItemStateEnabled(final EnumeratedValue value, final boolean enabled)
	{
		// A null value or a value without a parent property throws an SDK exception. Values whose
		// type is not an Item type are ignored.
		if (value == null || value.getParentProperty() == null)
		{
			throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_PROJECT_PROCESS_ITEM_ACTIVE_STATE", Res.getString("ILLEGAL_PROJECT_PROCESS_ITEM_ACTIVE_STATE"));
		}
		com.cylavan.Type type = value.getParentProperty().getType();
		if (type == null || !(type instanceof Item.Type))
		{
			return;
		}
		if (getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
		{
			// On newer servers the value must belong to the type's status property, or an
			// exception is thrown. Disabling with no record does nothing. Otherwise the code set
			// is rebuilt as in setAllowedState.
			EnumeratedProperty property = ((Item.Type) type).getStatusProperty();
			if (!value.getParentProperty().equals(property))
			{
				throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_PROJECT_PROCESS_ITEM_OPEN_STATES_FMT", Res.formatKey("ILLEGAL_PROJECT_PROCESS_ITEM_OPEN_STATES_FMT", new Object[]{value.getDisplayName()}));
			}
			Settings settings = getProcessSupportSettings((Item.Type) type);
			if (!enabled && settings == null) return;
			if (settings == null)
			{
				settings = new Settings();
				settings.m_projectID = getID();
				settings.m_typeID = type.getID();
				settings.m_propertyID = property.getID();
				settings.m_settingsCode = SETTINGS_PROCESSSUPPORT;
				getSettings().add(settings);
			}
			setSettingsDirty();
			Hashtable t = new Hashtable();
			for (int i=0; i<settings.m_codes.length; i++)
			{
				t.put(new Integer(settings.m_codes[i]), Boolean.TRUE);
			}
			if (enabled)
			{
				t.put(new Integer(value.getCode()), Boolean.TRUE);
			}
			else
			{
				t.remove(new Integer(value.getCode()));
			}
			settings.m_codes = new int[t.size()];
			Object[] keys = t.keySet().toArray(new Integer[t.size()]);
			for (int i=0; i<keys.length; i++)
			{
				settings.m_codes[i] = ((Integer) keys[i]).intValue();
			}
		}
		else
		{
			// On older servers the flag for the specific state is set, and the type's item flag is
			// also set to enabled. Disabling any state of the type therefore also clears the item
			// flag.
			if ((type instanceof ChangeRequest.Type))
			{
				if (value.getCode() == ChangeRequest.Status.IN_PROGRESS.getCode())
				{
					setChangeRequestInProgressAsLegalProcessState(enabled);
				}
				else if (value.getCode() == ChangeRequest.Status.OPEN.getCode())
				{
					setChangeRequestOpenAsLegalProcessState(enabled);
				}
				setChangeRequestAsLegalProcessItem(enabled);
			}
			if ((type instanceof Task.Type))
			{
				if (value.getCode() == Task.Status.IN_PROGRESS.getCode())
				{
					setTaskInProgressAsLegalProcessState(enabled);
				}
				else if (value.getCode() == Task.Status.READY_TO_START.getCode())
				{
					setTaskReadyAsLegalProcessState(enabled);
				}
				setTaskAsLegalProcessItem(enabled);
			}
			if ((type instanceof Requirement.Type))
			{
				if (value.getCode() == Requirement.Status.APPROVED.getCode())
				{
					setRequirementApprovedAsLegalProcessState(enabled);
				}
				setRequirementAsLegalProcessItem(enabled);
			}
		}
	}

	public boolean isProcessItemTypeEnabled(final Item.Type type)
	{
		// Compares by type ID against getProcessItemTypes, so a null type, or one absent from the
		// list, gives false.
		if (type != null)
		{
			Item.Type[] types = getProcessItemTypes();
			for (int i=0; i<types.length; i++)
			{
				if (types[i].getID() == type.getID())
				{
					return true;
				}
			}
		}
		return false;
	}

	public boolean isActiveProcessItemStateEnabled(final EnumeratedValue value)
	{
		// False for null values, values without a parent property, or non-Item types. Otherwise
		// the value is matched with equals against the type's active process states.
		if (value == null || value.getParentProperty() == null || !(value.getParentProperty().getType() instanceof Item.Type))
		{
			return false;
		}
		EnumeratedValue[] enabledValues = 
			getActiveProcessItemStates((Item.Type)value.getParentProperty().getType());
		for (int i=0; i<enabledValues.length; i++)
		{
			if (enabledValues[i].equals(value))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Determines whether unlocked working files will be marked read-only in the workspace.
	 *
	 */
	public boolean getMarkUnlockedWorkingFilesReadOnly()
	{
		// Stored as a boolean property and read without any server feature check.
		return getBooleanValue(getProperties().MARK_UNLOCKED_FILES_READ_ONLY);
	}

	/**
	 * Changes whether unlocked working files will be marked read-only in the workspace.
	 *
	 * @param markReadOnly true when unlocked working files should be marked read-only; otherwise, false.
	 */
	public void setMarkUnlockedWorkingFilesReadOnly(boolean markReadOnly)
	{
		setBooleanValue(getProperties().MARK_UNLOCKED_FILES_READ_ONLY, markReadOnly);
	}

	/**
	 * Internal names of the legacy per-project properties. Each accessor looks its property up by
	 * one of these names on every call.
	 */
	private static class PropertyName
	{
		private static final String ALT_TASK_EDITOR_PATH = "AltTaskEditorPath";

		private static final String ALT_TOPIC_EDITOR_PATH = "AltTopicEditorPath";

		private static final String ALT_REQ_EDITOR_PATH = "AltReqEditorPath";

		private static final String ALT_CR_EDITOR_PATH = "AltCREditorPath";

		private static final String ALT_FILE_EDITOR_PATH = "AltFileEditorPath";

		private static final String DISPLAY_ALT_TASK_EDITOR = "DisplayAltTaskEditor";

		private static final String DISPLAY_ALT_TOPIC_EDITOR = "DisplayAltTopicEditor";

		private static final String DISPLAY_ALT_CR_EDITOR = "DisplayAltCREditor";

		private static final String DISPLAY_ALT_FILE_EDITOR = "DisplayAltFileEditor";

		private static final String DISPLAY_ALT_REQ_EDITOR = "DisplayAltReqEditor";

		private static final String PROCESS_IS_CHANGED_REQUEST = "ProcessSelectCR";

		private static final String PROCESS_IS_REQ = "ProcessSelectRequirement";

		private static final String PROCESS_IS_TASK = "ProcessSelectTask";

		private static final String PROCESS_IS_REQ_APPROVED = "ProcessShowReqApproved";

		private static final String PROCESS_IS_TASK_READY = "ProcessShowTaskReady";

		private static final String PROCESS_IS_TASK_INPROGRESS = "ProcessShowTaskInProgress";

		private static final String PROCESS_IS_CHANGED_REQ_OPEN = "ProcessShowCROpen";

		private static final String PROCESS_IS_CHANGED_REQ_INPROGRESS = "ProcessShowCRInProgress";
	}


}

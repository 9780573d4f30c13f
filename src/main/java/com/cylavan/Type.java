package com.cylavan;

import com.cylavan.events.FilterEvent;
import com.cylavan.events.FilterListener;
import com.cylavan.events.IFilterQueryListener;
import com.cylavan.events.QueryEvent;
import com.cylavan.events.QueryListener;
import com.cylavan.events.TypeEvent;
import com.cylavan.events.TypeListener;
import com.cylavan.exceptions.TypeNotFoundException;
import com.cylavan.util.Assert;
import com.cylavan.util.GUID;

import java.io.IOException;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * The type (class) of the server's objects: its name, its flags and its properties. The class
 * definitions are read from the server (CmdGetClassInfo) into the server's type cache
 * (Type_Cache); a Type refers to the cached MetaData of its class. Properties are read on first
 * use (ensureProperties) and become the type's PropertyCollection; the subclasses create the
 * Property objects of their own properties (getProperty) and their own collection
 * (newPropertyCollection).
 */
public abstract class Type extends NamedCacheRef implements ISecurableContainer
{
	private Server m_server;

	/**
	 * Pending changes to the type data; a copy of the cached data made by getNewData.
	 */
	MetaData m_newData;

	private com.cylavan.PropertyCollection m_properties;	// built from m_propertiesData
	private MetaData m_propertiesData;
	private long m_propertiesStamp;
	private com.cylavan.PropertyCollection m_building;		// while the properties are made
	private boolean m_isCopy;

	private ServerComponentInfo m_componentInfo;
	private Workflow m_workflow;
	private com.cylavan.PropertyCollection m_displayableProperties;
	private Catalog m_catalog;
	private NamedCacheRefCollection m_filters;
	private NamedCacheRefCollection m_queries;
	private FilterEvent_Marshaler m_filterMarshaler;
	private QueryEvent_Marshaler m_queryMarshaler;

	protected Type(Server server, MetaData metaData)
	{
		super(metaData);
		m_server = server;
	}

	// ---- Identity ----

	/**
	 * The type's name; built-in types have their canonical name (see MetaData.getCanonicalName).
	 */
	public String getName()				{ return getTypeData().getName(); }
	String getRefName()					{ return getName(); }

	/**
	 * The name as the server stores it.
	 */
	public String getDBTableName()		{ return getTypeData().getDBTableName(); }

	/**
	 * The display name, with pending changes.
	 */
	public String getDisplayName()		{ return (m_newData != null ? m_newData : getTypeData()).getDisplayName(); }

	public int getClassID()				{ return getTypeData().getID(); }
	public int getID()					{ return getClassID(); }
	Integer getTypeID()					{ return Variant.toInteger(getClassID()); }

	public Server getServer()			{ return m_server; }
	Server_CacheManager getCache()		{ return m_server.getServerCacheManager(); }

	public boolean isBranchable()			{ return getTypeData().m_branchable; }
	public boolean isAttachmentContainer()	{ return getTypeData().m_attachmentContainer; }
	public boolean isMPXSupported()			{ return getTypeData().m_mpxSupported; }

	/**
	 * True for the primary type of a server component.
	 */
	public boolean isComponentType()		{ return m_componentInfo != null; }

	/**
	 * The GUID of the component whose primary type this is, or null.
	 */
	GUID getComponentGUID()		{ return m_componentInfo == null ? null : m_componentInfo.getID(); }

	void setComponentInfo(ServerComponentInfo info)	{ m_componentInfo = info; }

	int getFilterClassID()				{ return getTypeData().m_filterClassID; }
	int getQueryClassID()				{ return getTypeData().m_queryClassID; }

	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof Type))
			return false;
		Type rhs = (Type)obj;
		return m_server == rhs.m_server && getClassID() == rhs.getClassID()
			&& (getClassID() != -1 || getName().equals(rhs.getName()));
	}

	public int hashCode()				{ return getClassID(); }
	public String toString()			{ return getName(); }

	// ---- Type data ----

	MetaData getTypeData()				{ return (MetaData)getCachedObject(); }

	MetaData getNewData()
	{
		if (m_newData == null)
			m_newData = (MetaData)getTypeData().copy();
		return m_newData;
	}

	/**
	 * A copy that can be changed without changing this type: its own data and properties.
	 */
	public Type copy()
	{
		Type t;
		try
		{
			t = (Type)clone();
		}
		catch (CloneNotSupportedException e)
		{
			Assert.internalError("Type.copy()", e);
			return null;
		}
		t.setCachedObject((MetaData)getTypeData().copy());
		t.m_newData = m_newData == null ? null : (MetaData)m_newData.copy();
		t.m_properties = null;
		t.m_propertiesData = null;
		t.m_building = null;
		t.m_isCopy = true;
		t.m_displayableProperties = null;
		t.m_catalog = null;
		t.m_filters = null;
		t.m_queries = null;
		t.m_filterMarshaler = null;
		t.m_queryMarshaler = null;
		return t;
	}

	/**
	 * Marks the cached type data stale, so refresh reads it again.
	 */
	void setDirty()
	{
		getCache().getTypeCache().setObjectDirty(getClassID());
	}

	/**
	 * Reads the type data again, with its properties, and rebuilds the properties if it changed.
	 */
	public void refresh()
	{
		Vector refs = new Vector();
		refs.addElement(this);
		getTypeData().setDirty(true);
		getCache().getTypeCache().internalRefresh(m_server, refs);
		ensureProperties();
	}

	/**
	 * Forgets the type's property definitions; the next use reads them from the server again.
	 */
	public void discard()
	{
		getTypeData().discardProperties();
		m_catalog = null;
		setDirty();
	}

	// ---- Properties ----

	/**
	 * Reads the properties if they were not read yet, and (re)builds the property collection
	 * when the type data or its property list changed.
	 */
	public void ensureProperties()
	{
		if (m_building != null)
			return;
		MetaData data = getTypeData();
		data.ensureProperties(m_server, null);
		if (m_properties == null || m_propertiesData != data || m_propertiesStamp != data.m_timestamp)
			refreshPropertyMaps(m_propertiesData, data);
	}

	public com.cylavan.PropertyCollection getProperties()
	{
		if (m_building != null)
			return m_building;
		ensureProperties();
		return m_properties;
	}

	/**
	 * Builds the properties of metaData. A property the previous collection (read from ptm)
	 * already held under the same ID and name keeps its identity and takes the new data. The
	 * type's cache manager learns the new property IDs.
	 */
	MetaData refreshPropertyMaps(MetaData ptm, MetaData metaData)
	{
		Vector list = metaData.getPropertyData();
		Property[] props = new Property[list.size()];
		try
		{
			// Properties that look up others of the type while they are made see those made so
			// far, and the collection's constructor sees them all.
			m_building = new com.cylavan.PropertyCollection();
			for (int i = 0; i < props.length; i++)
			{
				Property fresh = getProperty((Property.MetaData)list.elementAt(i));
				Property existing = (m_properties == null || ptm == null) ? null : m_properties.find(fresh.getID());
				if (existing != null && existing.getClass() == fresh.getClass() && existing.getName().equals(fresh.getName()))
				{
					existing.refreshFrom(fresh);
					props[i] = existing;
				}
				else
					props[i] = fresh;
				m_building.add(props[i], false);
			}
			m_building = new com.cylavan.PropertyCollection(this, props);
			m_properties = newPropertyCollection(props);
		}
		finally
		{
			m_building = null;
		}
		m_propertiesData = metaData;
		m_propertiesStamp = metaData.m_timestamp;

		if (!m_isCopy && getClassID() != -1)
		{
			Hashtable map = new Hashtable();
			Object[] all = m_properties.toArray();
			for (int i = 0; i < all.length; i++)
				if (!((Property)all[i]).isNew())
					map.put(Variant.toInteger(((Property)all[i]).getID()), all[i]);
			getCache().getTypeCacheManager(getClassID()).setPropertyMap(map);
		}
		return metaData;
	}

	/**
	 * Creates the collection of the type's properties; subclasses return their own collection
	 * class with their named properties.
	 */
	protected com.cylavan.PropertyCollection newPropertyCollection(Property[] properties)
	{
		return new com.cylavan.PropertyCollection(this, properties);
	}

	/**
	 * Creates the Property for one property definition. Subclasses create the classes of their
	 * own properties and leave the rest to this method, which chooses by the protocol type.
	 */
	protected Property getProperty(Property.MetaData metaData)
	{
		switch (metaData.getType())
		{
		case 1:		return new IntegerProperty(this, metaData);
		case 2:		return new EnumeratedProperty(this, metaData);
		case 4:		return new ObjectProperty(this, metaData);
		case 6:		return new DoubleProperty(this, metaData);
		case 7:		return metaData.isTimeTruncated() ? (Property)new DateProperty(this, metaData) : new DateTimeProperty(this, metaData);
		case 8:		return new TextProperty(this, metaData);
		case 10:	return new BinaryProperty(this, metaData);
		case 11:	return new ObjectArrayProperty(this, metaData);
		case 12:	return new BooleanProperty(this, metaData);
		case 13:	return new TimeSpanProperty(this, metaData);
		case 14:	return new LongIntegerProperty(this, metaData);
		case 15:	return new ContentProperty(this, metaData);
		case 16:	return new LinkProperty(this, metaData);
		case 17:	return new MapProperty(this, metaData);
		default:
			throw new ProtocolException.CommandExceptionEx().nwSDKRE("UNKNOWN_PROPERTY_TYPE_FMT",
				Res.formatKey("UNKNOWN_PROPERTY_TYPE_FMT", new Object[] {metaData.getInternalName(), getName(), new Integer(metaData.getType())}));
		}
	}

	/**
	 * The number of properties whose values are cached, each at its cache index.
	 */
	int getCacheablePropertyCount()
	{
		ensureProperties();
		return getTypeData().getCacheablePropertyCount();
	}

	/**
	 * The cache index of the named property, or -1.
	 */
	int indexForName(String name)
	{
		ensureProperties();
		return getTypeData().indexForName(name);
	}

	int indexForPid(int pid)
	{
		ensureProperties();
		return getTypeData().indexForPid(pid);
	}

	int pidForIndex(int index)
	{
		ensureProperties();
		return ((Property.MetaData)getTypeData().getPropertyData().elementAt(index)).getID();
	}

	/**
	 * The named properties, in the order given; all properties when names is null. An unknown
	 * name throws NoSuchPropertyException.
	 */
	Property[] propertiesForNames(String[] names)
	{
		com.cylavan.PropertyCollection pc = getProperties();
		if (names == null)
			return (Property[])pc.toArray(new Property[0]);
		Property[] props = new Property[names.length];
		for (int i = 0; i < names.length; i++)
		{
			props[i] = pc.find(names[i]);
			if (props[i] == null)
				new ProtocolException.CommandExceptionEx().thrwNSPE(getName(), names[i]);
		}
		return props;
	}

	/**
	 * Records a property added to the type, in the type data's property list.
	 */
	void addProperty(Property p)
	{
		getTypeData().addProperty(p.getPropertyData());
	}

	/**
	 * Records the changed data (such as a new ID) of a property of the type.
	 */
	void updateProperty(Property p)
	{
		getTypeData().updateProperty(p.getPropertyData());
	}

	void removeProperty(Property p)
	{
		getTypeData().removeProperty(p.getPropertyData());
	}

	public Property getPrimaryDescriptor()
	{
		Object[] all = getProperties().toArray();
		for (int i = 0; i < all.length; i++)
			if (((Property)all[i]).isPrimaryDescriptor())
				return (Property)all[i];
		return null;
	}

	/**
	 * The first descriptor that is not the primary one, or null.
	 */
	public Property getSecondaryDescriptor()
	{
		Object[] all = getProperties().toArray();
		for (int i = 0; i < all.length; i++)
			if (((Property)all[i]).isDescriptor() && !((Property)all[i]).isPrimaryDescriptor())
				return (Property)all[i];
		return null;
	}

	/**
	 * The primary descriptor first, then the other descriptors.
	 */
	public Property[] getDescriptors()
	{
		Vector result = new Vector();
		Property primary = getPrimaryDescriptor();
		if (primary != null)
			result.addElement(primary);
		Object[] all = getProperties().toArray();
		for (int i = 0; i < all.length; i++)
			if (((Property)all[i]).isDescriptor() && all[i] != primary)
				result.addElement(all[i]);
		return (Property[])result.toArray(new Property[result.size()]);
	}

	public ContentProperty[] getContentProperties()
	{
		Vector result = new Vector();
		Object[] all = getProperties().toArray();
		for (int i = 0; i < all.length; i++)
			if (all[i] instanceof ContentProperty)
				result.addElement(all[i]);
		return (ContentProperty[])result.toArray(new ContentProperty[result.size()]);
	}

	public Catalog getCatalog()
	{
		if (m_catalog == null)
			m_catalog = new Catalog(this);
		return m_catalog;
	}

	// ---- New properties, added to the server by Property.update ----

	public BooleanProperty newBooleanProperty(String name)		{ return BooleanProperty.newTrueFalseProperty(this, name); }
	public ContentProperty newContentProperty(String name)		{ return new ContentProperty(this, name); }
	public DateProperty newDateProperty(String name)			{ return new DateProperty(this, name); }
	public DateTimeProperty newDateTimeProperty(String name)	{ return new DateTimeProperty(this, name); }
	public DoubleProperty newDoubleProperty(String name)		{ return new DoubleProperty(this, name); }
	public IntegerProperty newIntegerProperty(String name)		{ return new IntegerProperty(this, name); }
	public LongIntegerProperty newLongIntegerProperty(String name)	{ return new LongIntegerProperty(this, name); }
	public MapProperty newMapProperty(String name)				{ return new MapProperty(this, name); }
	public TextProperty newTextProperty(String name)			{ return new TextProperty(this, name); }
	public TimeSpanProperty newTimeSpanProperty(String name)	{ return new TimeSpanProperty(this, name); }

	public EnumeratedProperty newEnumeratedProperty(String name, EnumeratedValue[] values, boolean multiSelectable)
	{
		return new EnumeratedProperty(this, name, values, multiSelectable);
	}

	public ObjectProperty newObjectProperty(String name, Type typeOfValue)
	{
		return new ObjectProperty(this, name, typeOfValue);
	}

	public ObjectArrayProperty newObjectArrayProperty(String name, Type typeOfMembers)
	{
		return new ObjectArrayProperty(this, name, typeOfMembers);
	}

	// ---- Translations ----

	boolean hasCachedTranslations()
	{
		return getTypeData().getTranslations() != null;
	}

	/**
	 * Reads the type data again with the translations of every locale, for the type's and its
	 * properties' display names.
	 */
	void cacheTranslations()
	{
		MetaData[] read = CmdGetClassInfo.fetch(m_server, new int[] {getClassID()}, true, TranslationCache.TRANSLATIONS_ALL);
		if (read.length == 1 && read[0] != null)
		{
			setCachedObject(getCache().getTypeCache().set(read[0]));
			ensureProperties();
		}
	}

	void cacheTranslationsIfNeeded(Property p)
	{
		if (!p.hasCachedTranslations())
			cacheTranslations();
	}

	/**
	 * A copy of the display name's translations, with pending changes.
	 */
	public Translations getDisplayNameTranslations()
	{
		if (getClassID() != -1 && !hasCachedTranslations())
			cacheTranslations();
		Translations t = (m_newData != null ? m_newData : getTypeData()).getTranslations();
		return t == null ? null : t.copy();
	}

	// ---- Per-type settings kept by the client ----

	Workflow getWorkflow()					{ return m_workflow; }
	void setWorkflow(Workflow workflow)		{ m_workflow = workflow; }

	com.cylavan.PropertyCollection getDisplayableProperties()			{ return m_displayableProperties; }
	void setDisplayableProperties(com.cylavan.PropertyCollection props)	{ m_displayableProperties = props; }

	/**
	 * All properties; subclasses choose theirs from these.
	 */
	com.cylavan.PropertyCollection getDefaultDisplayableProperties()	{ return getProperties(); }

	/**
	 * Drops the type's lists of filters and queries and its catalog; they are read again on
	 * next use.
	 */
	void clearMembers()
	{
		clearFiltersAndQueres();
		m_catalog = null;
	}

	// ---- Filters and queries ----

	Filter.Filter_Cache getFilterCache()	{ return getCache().getTypeCacheManager(getClassID()).getFilterCache(); }
	Query.Query_Cache getQueryCache()		{ return getCache().getTypeCacheManager(getClassID()).getQueryCache(); }

	private synchronized NamedCacheRefCollection getFilterRefs()
	{
		if (m_filters == null)
			m_filters = new NamedCacheRefCollection(getFilterCache(), this);
		return m_filters;
	}

	private synchronized NamedCacheRefCollection getQueryRefs()
	{
		if (m_queries == null)
			m_queries = new NamedCacheRefCollection(getQueryCache(), this);
		return m_queries;
	}

	/**
	 * All filters of this type, read from the server on first use.
	 */
	public Filter[] getFilters()
	{
		NamedCacheRefCollection refs = getFilterRefs();
		refs.populate();
		return (Filter[])refs.getRefs().toArray(new Filter[0]);
	}

	public Query[] getQueries()
	{
		NamedCacheRefCollection refs = getQueryRefs();
		refs.populate();
		return (Query[])refs.getRefs().toArray(new Query[0]);
	}

	public Filter getFilter(int id)			{ return (Filter)getFilterRefs().getByID(id); }
	public Filter getFilter(String name)	{ return (Filter)getFilterRefs().getByName(name); }
	public Query getQuery(int id)			{ return (Query)getQueryRefs().getByID(id); }
	public Query getQuery(String name)		{ return (Query)getQueryRefs().getByName(name); }

	public boolean hasFilter(int id)		{ return getFilter(id) != null; }
	public boolean hasFilter(String name)	{ return getFilter(name) != null; }
	public boolean hasQuery(int id)			{ return getQuery(id) != null; }

	/**
	 * The filters and queries as last read, without reading them from the server.
	 */
	Filter[] _getFilters()
	{
		NamedCacheRefCollection refs = m_filters;
		return refs == null ? new Filter[0] : (Filter[])refs.getRefs().toArray(new Filter[0]);
	}

	Query[] _getQueries()
	{
		NamedCacheRefCollection refs = m_queries;
		return refs == null ? new Query[0] : (Query[])refs.getRefs().toArray(new Query[0]);
	}

	Query _getQuery(int id)
	{
		Query[] queries = _getQueries();
		for (int i = 0; i < queries.length; i++)
			if (queries[i].getID() == id)
				return queries[i];
		return null;
	}

	Query _getQuery(String name)
	{
		Query[] queries = _getQueries();
		for (int i = 0; i < queries.length; i++)
			if (queries[i].getName().equals(name))
				return queries[i];
		return null;
	}

	boolean isRefreshFiltersAndQueriesRequired()
	{
		return getFilterRefs().isRefreshRequired() || getQueryRefs().isRefreshRequired();
	}

	public void refreshFiltersAndQueries()
	{
		getFilterRefs().refresh();
		getQueryRefs().refresh();
	}

	/**
	 * The next use reads the filters and queries from the server again.
	 */
	synchronized void clearFiltersAndQueres()
	{
		m_filters = null;
		m_queries = null;
	}

	/**
	 * Registers a FilterListener and/or QueryListener for the changes of this type's filters and
	 * queries.
	 */
	synchronized void addFilterQueryListener(IFilterQueryListener listener)
	{
		if (listener instanceof FilterListener)
		{
			if (m_filterMarshaler == null)
				m_filterMarshaler = new FilterEvent_Marshaler(this);
			m_filterMarshaler.addListener((FilterListener)listener);
		}
		if (listener instanceof QueryListener)
		{
			if (m_queryMarshaler == null)
				m_queryMarshaler = new QueryEvent_Marshaler(this);
			m_queryMarshaler.addListener((QueryListener)listener);
		}
	}

	// ---- Access rights: a type is the container of its component's objects ----

	public ISecurableContainer getParentContainer()	{ return null; }
	public boolean isDeleted()						{ return false; }

	public ACE[] getRights(Type type)
	{
		return SecurityAccess.getComponentLevelACL(this, type.getClassID(), this, true);
	}

	ACE[] getCachedRights(Type type)
	{
		return SecurityAccess.getComponentLevelACL(this, type.getClassID(), this, false);
	}

	public void setRights(Type type, ACE[] aces)
	{
		SecurityAccess.setComponentLevelACL(this, type.getClassID(), true, aces);
	}

	public boolean hasPermissions(PermissionCollection permissions, Type type)
	{
		return hasPermissions(permissions);
	}

	/**
	 * Asks the server whether the logged-on user holds the permissions on this type's component.
	 */
	public boolean hasPermissions(PermissionCollection permissions)
	{
		if (permissions == null)
			return false;
		return SecurityAccess.componentLevelAccessTest(this, permissions.getPermissions());
	}

	// ---- Web cache ----

	WebCacheType getProxy(ArtifactCacheManager.Context context)
	{
		return new WebCacheType(context, this);
	}

	/**
	 * Web cache proxy of a type.
	 */
	public static class WebCacheType implements ArtifactCacheManager.SecurableContainer
	{
		ArtifactCacheManager.Context m_context;
		Type m_type;

		WebCacheType(ArtifactCacheManager.Context context, Type type)
		{
			if (context == null || type == null)
				Assert.nullArgument("context == null || type == null");
			m_context = context;
			m_type = type;
		}

		public String getName()			{ return m_type.getName(); }
		public String getDisplayName()	{ return m_type.getDisplayName(); }

		public Property.WebCacheProperty getPrimaryDescriptor()
		{
			Property p = m_type.getPrimaryDescriptor();
			return p == null ? null : p.getProxy(m_context);
		}

		public boolean equals(Object x)
		{
			if (this == x) return true;
			return (x instanceof WebCacheType) && ((WebCacheType)x).m_type.equals(m_type);
		}

		public int hashCode()			{ return m_type.hashCode(); }
	}

	// ---- Type data ----

	/**
	 * The definition of a class as the server sends it: ID, name, display name, flags and, once
	 * read, the definitions of its properties. The index of a property definition in the
	 * property list is its cache index.
	 */
	public static final class MetaData extends NamedCacheable
	{
		/**
		 * The server's table names of the built-in types and the type names the client knows
		 * them by. A name not listed is its own canonical name.
		 */
		static final Hashtable m_map = new Hashtable();
		static
		{
			String[] names = new String[] {
				"Project", "Project", "View", "View", "UserObject", "User", "GroupObject", "Group",
				"Trace", "Trace", "ChangePackage", "ChangePackage", "ChangePackageChange", "Change",
				"ConfigLabel", "Label", "Audits", "Audit", "Folder", "Folder", "Change", "ChangeRequest",
				"File", "File", "Topic", "Topic", "Requirement", "Requirement", "Task", "Task",
				"Dependencies", "Dependencies", "WorkRecord", "WorkRecord", "ItemReference", "ItemReference",
				"ItemRevision", "ViewMemberRevision", "PromotionModel", "PromotionModel",
				"PromotionState", "PromotionState" };
			for (int i = 0; i < names.length; i += 2)
				m_map.put(names[i], names[i + 1]);
		}

		private static long s_nextStamp = 1;

		private int m_ID;
		private String m_dbTableName;
		private TranslationCache m_tcache;
		boolean m_branchable;
		private boolean m_enabled = true;
		boolean m_attachmentContainer;
		boolean m_mpxSupported;
		int m_filterClassID = -1;
		int m_queryClassID = -1;
		private String m_metaProperties = "";

		private Vector m_properties;		// Property.MetaData; null until read
		private Hashtable m_indexByName;
		private Hashtable m_indexByPid;
		long m_timestamp;					// changes whenever the property list does

		/**
		 * The properties of a new type, not yet on the server.
		 */
		Property[] m_newProperties = new Property[0];

		private MetaData()	{}

		/**
		 * A new type's data, with no properties.
		 */
		MetaData(int id, String name, String displayName)
		{
			m_ID = id;
			m_dbTableName = name;
			m_tcache = new TranslationCache(displayName);
			setProperties(new Vector());
		}

		/**
		 * The name the client knows a server table name by.
		 */
		public static String getCanonicalName(String dbTableName)
		{
			String name = (String)m_map.get(dbTableName);
			return name != null ? name : dbTableName;
		}

		int getID()					{ return m_ID; }
		String getName()			{ return getCanonicalName(m_dbTableName); }
		String getDBTableName()		{ return m_dbTableName; }
		String getDisplayName()		{ return m_tcache.getDisplayName(); }
		TranslationCache getTranslationCache()		{ return m_tcache; }
		void setTranslationCache(TranslationCache tc)	{ m_tcache = tc; }
		Translations getTranslations()	{ return m_tcache.getTranslations(); }
		boolean getEnabled()			{ return m_enabled; }
		void setEnabled(boolean enabled)	{ m_enabled = enabled; }
		String getMetaProperties()		{ return m_metaProperties; }
		void setMetaProperties(String structured)	{ m_metaProperties = structured; }

		// ---- Properties ----

		/**
		 * True once the property definitions are read and there is at least one.
		 */
		boolean hasProperties()			{ return m_properties != null && m_properties.size() > 0; }

		/**
		 * The property definitions, Property.MetaData in cache index order; empty until read.
		 */
		Vector getPropertyData()		{ return m_properties != null ? m_properties : new Vector(); }

		int getCacheablePropertyCount()	{ return m_properties != null ? m_properties.size() : 0; }

		int indexForName(String name)
		{
			Integer i = m_indexByName == null ? null : (Integer)m_indexByName.get(name);
			return i != null ? i.intValue() : -1;
		}

		int indexForPid(int pid)
		{
			Integer i = m_indexByPid == null ? null : (Integer)m_indexByPid.get(Variant.toInteger(pid));
			return i != null ? i.intValue() : -1;
		}

		/**
		 * True when both are data of the same class with the same property list.
		 */
		boolean sameTimestamp(MetaData other)
		{
			return other != null && other.m_ID == m_ID && other.m_timestamp == m_timestamp;
		}

		/**
		 * Reads the property definitions from the server if they were not read yet. Display
		 * names come in the given locale, or the default one when it is null. A new type (ID
		 * -1) has none to read.
		 */
		void ensureProperties(Server server, Locale locale)
		{
			if (m_properties != null)
				return;
			if (m_ID == -1)
			{
				setProperties(new Vector());
				return;
			}
			MetaData[] read = CmdGetClassInfo.fetch(server, new int[] {m_ID}, true,
				TranslationCache.TRANSLATIONS_FALLBACK_AND_CLIENT, locale);
			if (read.length != 1 || read[0] == null || read[0].m_properties == null)
				new ProtocolException.CommandExceptionEx().thrwTNFE(m_ID, server);
			setProperties(read[0].m_properties);
		}

		synchronized void discardProperties()
		{
			m_properties = null;
			m_indexByName = null;
			m_indexByPid = null;
		}

		private synchronized void setProperties(Vector properties)
		{
			m_properties = properties;
			reindex();
		}

		/**
		 * Rebuilds the name and ID maps and gives each property its cache index.
		 */
		private void reindex()
		{
			Hashtable byName = new Hashtable(), byPid = new Hashtable();
			for (int i = 0; i < m_properties.size(); i++)
			{
				Property.MetaData pmd = (Property.MetaData)m_properties.elementAt(i);
				pmd.setCacheIndex(i);
				byName.put(pmd.getInternalName(), Variant.toInteger(i));
				if (pmd.getID() != -1)
					byPid.put(Variant.toInteger(pmd.getID()), Variant.toInteger(i));
			}
			m_indexByName = byName;
			m_indexByPid = byPid;
			synchronized (MetaData.class)
			{
				m_timestamp = s_nextStamp++;
			}
		}

		synchronized void addProperty(Property.MetaData pmd)
		{
			Vector v = new Vector(getPropertyData());
			v.addElement(pmd);
			setProperties(v);
		}

		/**
		 * Replaces the definition with the same name (or, failing that, the same ID).
		 */
		synchronized void updateProperty(Property.MetaData pmd)
		{
			Vector v = new Vector(getPropertyData());
			int i = indexForName(pmd.getInternalName());
			if (i == -1)
				i = indexForPid(pmd.getID());
			if (i == -1)
				v.addElement(pmd);
			else
				v.setElementAt(pmd, i);
			setProperties(v);
		}

		synchronized void removeProperty(Property.MetaData pmd)
		{
			int i = pmd.getID() != -1 ? indexForPid(pmd.getID()) : indexForName(pmd.getInternalName());
			if (i == -1)
				return;
			Vector v = new Vector(getPropertyData());
			v.removeElementAt(i);
			setProperties(v);
		}

		// ---- Cacheable ----

		/**
		 * The property list and the translations are copied; so are a new type's properties.
		 */
		Object copy()
		{
			MetaData md = (MetaData)super.copy();
			if (m_tcache != null)
				md.m_tcache = m_tcache.copy();
			if (m_properties != null)
			{
				Vector v = new Vector(m_properties.size());
				for (int i = 0; i < m_properties.size(); i++)
					v.addElement(((Property.MetaData)m_properties.elementAt(i)).copy());
				md.m_properties = v;
				md.m_indexByName = (Hashtable)m_indexByName.clone();
				md.m_indexByPid = (Hashtable)m_indexByPid.clone();
			}
			md.m_newProperties = m_newProperties.clone();
			return md;
		}

		/**
		 * Property lists are compared only when both are read, so data read without them equals
		 * the same data read with them.
		 */
		boolean isEqualTo(Cacheable x)
		{
			if (this == x)
				return true;
			if (!(x instanceof MetaData))
				return false;
			MetaData rhs = (MetaData)x;
			if (m_ID != rhs.m_ID || m_branchable != rhs.m_branchable || m_enabled != rhs.m_enabled
				|| m_attachmentContainer != rhs.m_attachmentContainer || m_mpxSupported != rhs.m_mpxSupported
				|| m_filterClassID != rhs.m_filterClassID || m_queryClassID != rhs.m_queryClassID
				|| !String.valueOf(m_dbTableName).equals(String.valueOf(rhs.m_dbTableName))
				|| !String.valueOf(m_metaProperties).equals(String.valueOf(rhs.m_metaProperties))
				|| !TranslationCache.areEqual(m_tcache, rhs.m_tcache))
				return false;
			if (m_properties == null || rhs.m_properties == null)
				return true;
			if (m_properties.size() != rhs.m_properties.size())
				return false;
			for (int i = 0; i < m_properties.size(); i++)
				if (!((Property.MetaData)m_properties.elementAt(i)).isEqualTo((Property.MetaData)rhs.m_properties.elementAt(i)))
					return false;
			return true;
		}

		public String toString()	{ return getName(); }

		// ---- I/O ----

		/**
		 * Layout, read by readGuts: int class ID, string table name, the display name as
		 * TranslationCache.read reads it in the requested mode, boolean branchable, boolean
		 * enabled, boolean attachment container, boolean MPX events supported, int class ID of
		 * the type's filters, int class ID of its queries, string meta properties
		 * (MapProperty.toStructuredString), boolean properties follow; if so the property list
		 * as Property.MetaData.readPropertyList reads it (int count, then each property).
		 */
		static MetaData read(Command cmd, int translations) throws IOException
		{
			MetaData md = new MetaData();
			md.readGuts(cmd, translations);
			return md;
		}

		private void readGuts(Command cmd, int translations) throws IOException
		{
			m_ID = cmd.readInt();
			m_dbTableName = cmd.readString();
			m_tcache = TranslationCache.read(cmd, translations);
			m_branchable = cmd.readBoolean();
			m_enabled = cmd.readBoolean();
			m_attachmentContainer = cmd.readBoolean();
			m_mpxSupported = cmd.readBoolean();
			m_filterClassID = cmd.readInt();
			m_queryClassID = cmd.readInt();
			m_metaProperties = cmd.readString();
			if (cmd.readBoolean())
			{
				Property.MetaData[] list = Property.MetaData.readPropertyList(cmd, translations);
				Vector v = new Vector(list.length);
				for (int i = 0; i < list.length; i++)
					v.addElement(list[i]);
				setProperties(v);
			}
		}

		/**
		 * The changed type data, for PROJ_CMD_MODIFY_CLASS_INFO: int class ID, string table
		 * name, the display name as TranslationCache.write writes it against orig's, boolean
		 * branchable, boolean enabled, string meta properties.
		 */
		void writeGuts(Command cmd, MetaData orig) throws IOException
		{
			cmd.writeInt(m_ID);
			cmd.writeString(m_dbTableName);
			m_tcache.write(cmd, orig != null ? orig.m_tcache : null);
			cmd.writeBoolean(m_branchable);
			cmd.writeBoolean(m_enabled);
			cmd.writeString(m_metaProperties);
		}
	}

	/**
	 * Reads class definitions from the server.
	 * <P>
	 * Request: int array of class IDs (int count, then the IDs; none asks for every class),
	 * boolean whether the property definitions are wanted, int translation mode
	 * (TranslationCache.TRANSLATIONS_*) of the display names, the client's locale.
	 * Reply: int count, then that many class definitions as MetaData.read reads them; a
	 * requested class the server does not have is left out.
	 */
	private static final class CmdGetClassInfo extends CmdMacroGlobalServiceCommand
	{
		private final int[] m_classIDs;
		private final boolean m_withProperties;
		private final int m_translations;
		private final Locale m_locale;
		private MetaData[] m_result;

		private CmdGetClassInfo(Server server, int[] classIDs, boolean withProperties, int translations, Locale locale)
		{
			super(server, 0);
			m_classIDs = classIDs;
			m_withProperties = withProperties;
			m_translations = translations;
			m_locale = locale != null ? locale : Locale.getDefault();
		}

		static MetaData[] fetch(Server server, int[] classIDs, boolean withProperties, int translations)
		{
			return fetch(server, classIDs, withProperties, translations, null);
		}

		/**
		 * For class IDs given, the result lines up with them, with null for a class not found.
		 */
		static MetaData[] fetch(Server server, int[] classIDs, boolean withProperties, int translations, Locale locale)
		{
			CmdGetClassInfo cmd = new CmdGetClassInfo(server, classIDs, withProperties, translations, locale);
			cmd.execute();
			if (classIDs.length == 0)
				return cmd.m_result;
			MetaData[] aligned = new MetaData[classIDs.length];
			for (int i = 0; i < classIDs.length; i++)
				for (int j = 0; j < cmd.m_result.length; j++)
					if (cmd.m_result[j].getID() == classIDs[i])
						aligned[i] = cmd.m_result[j];
			return aligned;
		}

		public boolean isRetrySupported()	{ return true; }

		public void push(Command cmd) throws IOException
		{
			cmd.writeIntArray(m_classIDs);
			cmd.writeBoolean(m_withProperties);
			cmd.writeInt(m_translations);
			cmd.writeLocale(m_locale);
		}

		public void pop(Command cmd) throws IOException
		{
			int n = cmd.readInt();
			m_result = new MetaData[n];
			for (int i = 0; i < n; i++)
				m_result[i] = MetaData.read(cmd, m_translations);
		}

		private static final CommandRoute m_route = new CommandRoute(
			0x01000000,
			0x50000,
			1161,
			"PROJ_CMD_GET_CLASS_INFO");

		CommandRoute getCommandRoute()	{ return m_route; }
	}

	/**
	 * The server's cache of class definitions, keyed by class ID. Reading all classes reads
	 * them without their properties; reading some by ID reads them with their properties.
	 */
	static final class Type_Cache extends GlobalCache
	{
		/**
		 * Key and value are the same TypeEvent_Marshaler.
		 */
		private final Hashtable m_marshalers = new Hashtable();

		Type_Cache(Server_CacheManager manager, int size)
		{
			super(manager, size);
		}

		private Server getServer()
		{
			return getParent().getServer();
		}

		void refreshAllImpl(Object server, Vector refs, long timestamp)
		{
			Cacheable[] items = CmdGetClassInfo.fetch(getServer(), new int[0], false,
				TranslationCache.TRANSLATIONS_FALLBACK_AND_CLIENT);
			int[] ids = new int[items.length];
			for (int i = 0; i < items.length; i++)
			{
				items[i] = set(items[i]);
				ids[i] = items[i].getID();
			}
			if (resolveReferencesToIDs(refs, ids))
				items = getCached(ids);
			updateInPlace(server, refs, items);
		}

		protected Cacheable[] fetch(Object fetcher, int[] ids)
		{
			return CmdGetClassInfo.fetch(getServer(), ids, true, TranslationCache.TRANSLATIONS_FALLBACK_AND_CLIENT);
		}

		CacheRef newCacheRef(Object server, Cacheable item)
		{
			return ((Server)server).newCacheRef((MetaData)item);
		}

		/**
		 * The set of classes may have changed: the next refresh reads them all.
		 */
		void setIDsDirty()
		{
			setCacheDirty(true);
			setModified();
		}

		void addMPXTypeEventMarshaler(TypeEvent_Marshaler marshaler)	{ m_marshalers.put(marshaler, marshaler); }
		void removeMPXTypeEventMarshaler(TypeEvent_Marshaler marshaler)	{ m_marshalers.remove(marshaler); }

		/**
		 * A new class makes the class list stale, a modified one its own data; any other verb
		 * makes everything stale. The event then goes to the marshalers of every event queue.
		 */
		synchronized void handleMPXClassEvent(MPXEvent.MPXClassEvent event)
		{
			String verb = event.getEventVerb();
			if (verb.equals("New"))
				setIDsDirty();
			else if (verb.equals("Modify"))
				setObjectDirty(event.getClassID());
			else
				setAllDirty();

			MPXEventQueue[] queues = ((Server_CacheManager)getParent()).getEventQueues();
			for (int i = 0; i < queues.length; i++)
				queues[i].postEvent(new TypeEventRunnable(this, queues[i], event));
		}

		private void invokeMPXTypeEventMarshalers(MPXEventQueue queue, MPXEvent.MPXClassEvent event)
		{
			Object[] marshalers = m_marshalers.keySet().toArray();
			for (int i = 0; i < marshalers.length; i++)
			{
				TypeEvent_Marshaler marshaler = (TypeEvent_Marshaler)marshalers[i];
				if (marshaler.getEventQueue() == queue)
					marshaler.handleMPXClassEvent(event);
			}
		}

		private static final class TypeEventRunnable implements Runnable
		{
			private final Type_Cache m_cache;
			private final MPXEventQueue m_queue;
			private final MPXEvent.MPXClassEvent m_event;

			private TypeEventRunnable(Type_Cache cache, MPXEventQueue queue, MPXEvent.MPXClassEvent event)
			{
				m_cache = cache;
				m_queue = queue;
				m_event = event;
			}

			public void run()	{ m_cache.invokeMPXTypeEventMarshalers(m_queue, m_event); }
		}
	}

	// ---- Event marshalers ----

	/**
	 * Passes class events to the server's TypeListeners.
	 */
	static final class TypeEvent_Marshaler extends MPXEventMarshalerImpl
	{
		TypeEvent_Marshaler(Server server)
		{
			super(server);
		}

		public synchronized boolean hasListener(EventListener listener)
		{
			return m_listeners.containsKey(listener);
		}

		/**
		 * The listener hears of the given type only, or of every type when it is null.
		 */
		synchronized void addListener(TypeListener listener, Type type)
		{
			m_listeners.put(listener, type != null ? (Object)type : listener);
			if ((m_listeners.size() == 1) && (getServer() != null))
			{
				m_cacheManager.getTypeCache().addMPXTypeEventMarshaler(this);
				getEventQueue().start();
			}
		}

		synchronized void removeListener(TypeListener listener, Type type)
		{
			if (m_listeners.size() == 0)
				return;
			m_listeners.remove(listener);
			if ((m_listeners.size() == 0) && (getServer() != null))
			{
				getEventQueue().stop();
				m_cacheManager.getTypeCache().removeMPXTypeEventMarshaler(this);
			}
		}

		synchronized void handleMPXClassEvent(MPXEvent.MPXClassEvent event)
		{
			Server server = getServer();
			if ((m_listeners.size() == 0) || (server == null))
				return;
			TypeCollection types = server.getTypes();
			String verb = event.getEventVerb();
			if (types.isRefreshRequired())
				types.refresh();
			Type type;
			try
			{
				type = types.find(event.getClassID());
			}
			catch (TypeNotFoundException e)
			{
				return;		// a class this client does not know
			}
			if (type == null)
				return;
			TypeEvent wrappedEvent = new NetMonitor.CommandProcessorPasswordEventEx().nwTypE(type);
			Object[] listeners = m_listeners.keySet().toArray();
			for (int i = 0; i < listeners.length; i++)
			{
				Object only = m_listeners.get(listeners[i]);
				if (only instanceof Type && !only.equals(type))
					continue;
				if (verb.equals("New"))
					((TypeListener)listeners[i]).typeAdded(wrappedEvent);
				else if (verb.equals("Modify"))
					((TypeListener)listeners[i]).typeChanged(wrappedEvent);
			}
		}
	}

	/**
	 * Passes the filter events of one type to its FilterListeners.
	 */
	static final class FilterEvent_Marshaler extends MPXEventMarshalerImpl
	{
		private final Type m_type;

		FilterEvent_Marshaler(Type type)
		{
			super(type.getServer());
			m_type = type;
		}

		synchronized void addListener(FilterListener listener)
		{
			m_listeners.put(listener, listener);
			if (m_listeners.size() == 1)
			{
				m_type.getFilterCache().addMPXFilterEventMarshaler(this);
				getEventQueue().start();
			}
		}

		/**
		 * A deleted filter is reported as it was before the filters are read again; a new or
		 * changed one as it is after.
		 */
		synchronized void handleMPXFilterEvent(MPXEvent.MPXFilterEvent event)
		{
			if (m_listeners.size() == 0)
				return;
			String verb = event.getEventVerb();
			Filter filter = verb.equals("Delete") ? m_type.getFilter(event.getObjectID()) : null;
			m_type.getFilterRefs().refresh();
			if (filter == null)
				filter = m_type.getFilter(event.getObjectID());
			if (filter == null)
				return;
			FilterEvent wrappedEvent = new NetMonitor.CommandProcessorPasswordEventEx().nwFltrE(filter);
			Object[] listeners = m_listeners.keySet().toArray();
			for (int i = 0; i < listeners.length; i++)
			{
				FilterListener listener = (FilterListener)listeners[i];
				if (verb.equals("New"))
					listener.filterAdded(wrappedEvent);
				else if (verb.equals("Modify"))
					listener.filterChanged(wrappedEvent);
				else if (verb.equals("Delete"))
					listener.filterDeleted(wrappedEvent);
			}
		}
	}

	/**
	 * Passes the query events of one type to its QueryListeners.
	 */
	static final class QueryEvent_Marshaler extends MPXEventMarshalerImpl
	{
		private final Type m_type;

		QueryEvent_Marshaler(Type type)
		{
			super(type.getServer());
			m_type = type;
		}

		synchronized void addListener(QueryListener listener)
		{
			m_listeners.put(listener, listener);
			if (m_listeners.size() == 1)
			{
				m_type.getQueryCache().addMPXQueryEventMarshaler(this);
				getEventQueue().start();
			}
		}

		/**
		 * As FilterEvent_Marshaler.handleMPXFilterEvent, for queries.
		 */
		synchronized void handleMPXQueryEvent(MPXEvent.MPXQueryEvent event)
		{
			if (m_listeners.size() == 0)
				return;
			String verb = event.getEventVerb();
			Query query = verb.equals("Delete") ? m_type.getQuery(event.getObjectID()) : null;
			m_type.getQueryRefs().refresh();
			if (query == null)
				query = m_type.getQuery(event.getObjectID());
			if (query == null)
				return;
			QueryEvent wrappedEvent = new NetMonitor.CommandProcessorPasswordEventEx().nwQryE(query);
			Object[] listeners = m_listeners.keySet().toArray();
			for (int i = 0; i < listeners.length; i++)
			{
				QueryListener listener = (QueryListener)listeners[i];
				if (verb.equals("New"))
					listener.queryAdded(wrappedEvent);
				else if (verb.equals("Modify"))
					listener.queryChanged(wrappedEvent);
				else if (verb.equals("Delete"))
					listener.queryDeleted(wrappedEvent);
			}
		}
	}
}

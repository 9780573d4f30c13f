package com.cylavan;

import com.cylavan.util.Assert;

import java.io.IOException;
import java.util.Vector;

/**
 * The {@link Catalog Catalog} class represents the catalogs maintained by the CylaVan server.
 * Catalogs are in memory tables associated with a specific type, they represent all the
 * objects of the given type that are defined on the server. For each object of the given type,
 * a catalog maintains the values of one or more properties.
 *
 * @see Property
 */
public final class Catalog
{
    /**
     * Returns the PropertyCollection of currently-loaded property definitions which define the
     * catalog columns.
     *
     * @see Catalog#populate
     * @see Catalog#get
     *
     * @return A collection representing the catalog's properties.
     */
    public PropertyCollection getProperties()
    {
        // Column order follows the property IDs held by the descriptor cache, the same order used
        // to index each row's values.
        int[] propIDs = m_descriptorRefs.getPropertyIDs();
        PropertyCollection result = new PropertyCollection();
        for (int i = 0; i < propIDs.length; i++)
        {
            int propID = propIDs[i];
            result.add(m_type.getProperties().find(propID), false);
        }
        return result;
    }



    /**
     * For the row in the catalog that is represented by the given object ID
     * (as specified by {@link com.cylavan.Item#getID Item.getID}),
     * return the value held in the column specified by the given property.
     *<br><br>
     * If the row is not cached yet, it is refreshed first.
     *
     * @param id The object ID of the catalog row.
     * @param property The property that defines a column in this catalog.
     *
     * @return the value from the catalog cell, or <code>null</code> if the row is not found.
     *
     * @see #getProperties()
     * @see Property
     */
    public Object get(int id, Property property)
    {
        ObjectDescriptors objDesc = (ObjectDescriptors)
            m_descriptorRefs.getByID(id);

        // An uncached row triggers a refresh of just this one ID. If the server has no such
        // object, the second lookup is still null and null is returned.
        if (objDesc == null)
        {
            refreshIDs(new int[] { id });
            objDesc = (ObjectDescriptors)
                m_descriptorRefs.getByID(id);
        }

        if (objDesc != null)
        {
            // The column index comes from the cache's property ID list. A property that is not a
            // column of this catalog ends in an internal error.
            Object result = objDesc.getDescriptor(getPropertyIndex
                (property.getID()));
            return result;
        }

        return null;
    }

    /**
     * For the row in the catalog that is represented by the given object ID
     * (as specified by {@link com.cylavan.Item#getID Item.getID}),
     * return the value held in the column that has the "primary descriptor"
     * property (see the {@link com.cylavan.Property#isPrimaryDescriptor}
     * method).
     *
     * @param id The object ID of the catalog row.
     *
     * @return the value from the catalog cell, or <code>null</code> if the row is not found.
     *
     * @see #get(int, Property)
     * @see Property
     */
    public Object getPrimaryDescriptor(int id)
    {
        return get(id, m_type.getProperties().find(getPrimaryDescriptorPropertyID()));
    }

    /**
     * For the row in the catalog that is represented by the given object ID
     * (as specified by {@link com.cylavan.Item#getID Item.getID}),
     * returns <code>true</code> if the object is currently cached in the catalog.
     *
     * @param id The object ID of the catalog row.
     *
     * @return <code>true</code> if the given object is cached, otherwise <code>false</code>.
     *
     * @see #refresh()
     */
    public boolean hasID(int id)
    {
        return m_descriptorRefs.getByID(id) != null;
    }


    /**
     * Return the type object (representing the node in the type hierarchy)
     * to which the current catalog is bound.
     *
     * @return The type that defines the catalog's items.
     */
    public Type getType()
    {
        return m_type;
    }


    /**
     * Return an array of object IDs that represent the items that are
     * currently cached in this catalog. The
     * {@link #refresh refresh} method or the {@link #populate} method should be
     * called before using this method.
     *
     * @return Array of object IDs.
     *
     * @see #refresh
     * @see #hasID
     */
    public int[] getAllIDs()
    {
        Variant.TSHashMap contents = getContents();
        // IDs come back in the hash map's key order, which is unspecified.
        int[] result = new int[contents.size()];
        Object[] keys = contents.keys();
        int j = 0;
        for (int i = 0; i < keys.length; i++)
        {
            Integer key = (Integer) keys[i];
            result[j++] = key.intValue();
        }
        return result;
    }

    /**
     * Refresh the values in the catalog for all row elements which have
     * IDs in the given array. Rows that are not cached yet are loaded.
     *
     * @param IDs An array of object IDs of object data to refresh.
     *
     * @see #refresh
     * @see #populate
     */
    public void refreshIDs(int[] IDs)
    {
        m_descriptorRefs.refreshIDs(IDs);
    }


    /**
     * Loads all rows of the catalog if the catalog has not been populated yet.
     *
     * @see #refresh
     * @see #refreshIDs
     */
    public void populate()
    {
        m_descriptorRefs.populate();
    }

    /**
     * Discards all cached values in the catalog.
     * See {@link CacheService#discard} for further information.
     *
     * @see #refresh()
     * @see #refreshIDs(int[])
     */
    public void discard()
    {
        m_descriptorRefs.discard();
    }


    /*
     *  Reloads all rows of the catalog.
     *
     * @see #refreshIDs(int[])
     */
    public void refresh()
    {
        /*
         * Before loading the cache, we need to populate the type info (which is lazily loaded).
         */
        m_type.ensureProperties();
        m_descriptorRefs.refreshAll();
    }

    Catalog(Type type)
    {
        m_type = type;

        // m_type must be assigned first, because the primary descriptor scan reads it.
        cachePrimaryDescriptorID();

        DescriptorCache cache =
            m_type.getCache().getTypeCacheManager(m_type.getClassID()).getDescriptorCache(m_type);

        m_descriptorRefs = new DescriptorCacheRefCollection(cache, m_type.getCache());
    }



    /*
     *  Points the descriptor cache of this catalog at the catalog's type.
     */
    void resetType()
    {
        ((DescriptorCache) m_descriptorRefs.m_cache).m_type = m_type;
    }

    /**
     * Row references for one catalog, with an ID-keyed index over m_refs that is rebuilt lazily
     * when the cache changes.
     */
    private static final class DescriptorCacheRefCollection extends CacheRefCollection
    {
        private boolean m_bPopulated = false;

        public DescriptorCacheRefCollection(DescriptorCache cache, Server_CacheManager repository)
        {
            super(cache, repository);
        }

        public void populate()
        {
            // Loads everything at most once. After refreshAll has run, later calls do nothing,
            // whether or not the data has changed since.
            if (!m_bPopulated)
                refreshAll();
        }

        public void refreshIDs(int[] IDs)
        {
            // Returns early only when every requested ID is already cached and the cache reports
            // those rows as current.
            if (!isRefreshIDsRequired(IDs))
                return;

            int IDsToLoad = 0;
            Vector refs = new Vector();
            Vector missingIDs = new Vector();
            for (int i = 0; i < IDs.length; i++)
            {
                int id = IDs[i];
                CacheRef ref = getByID(id);
                if (ref == null)
                {
                    missingIDs.addElement(new Integer(id));
                    IDsToLoad++;
                }
                else
                    refs.addElement(ref);
            }

            // Rows already held are refreshed in place. Missing IDs are fetched separately below
            // and appended as new references.
            m_cache.refresh(m_repository, refs);

            Integer[] toLoad = (Integer[]) missingIDs.toArray(new Integer[0]);
            int[] ids = new int[toLoad.length];
            for (int i = 0; i < ids.length; i++)
                ids[i] = toLoad[i].intValue();

            Cacheable[] results = m_cache.get(m_repository, ids);
            // IDs the server did not return come back as null and are skipped, so get() will
            // return null for them.
            for (int i = 0; i < results.length; i++)
                if (results[i] != null)
                    m_refs.addElement(m_cache.newCacheRef(m_repository, results[i]));

            // Stamps the collection with the parent cache's timestamp, which feeds the index
            // staleness check in getLastModified.
            m_timestamp = m_cache.getParent().getTimestamp();
        }

        public synchronized void refreshAll()
        {
            m_timestamp = m_cache.refreshAll(m_repository, m_refs, m_timestamp);
            m_bPopulated = true;
        }

        public boolean isRefreshAllRequired()
        {
            return m_cache.isRefreshAllRequired(m_refs, m_timestamp);
        }

        public CacheRef getByID(int ID)
        {
            refreshHashtable();
            // Rebuilds the ID index first if it is stale, so references added by refreshIDs or
            // refreshAll are found.
            return (ObjectDescriptors) m_idHashedRefs.get(new Integer(ID));
        }

        public void refresh()
        {
            Assert.internalError("DescriptorCacheRefCollection.refresh()");
        }

        public boolean isRefreshRequired()
        {
            Assert.internalError("DescriptorCacheRefCollection.isRefreshRequired()");
            return false;
        }

        public boolean isRefreshIDsRequired(int[] IDs)
        {
            Vector refs = new Vector();
            for (int i = 0; i < IDs.length; i++)
            {
                // Any uncached ID forces a refresh without asking the cache.
                CacheRef ref = getByID(IDs[i]);
                if (ref == null)
                    return true;
                refs.addElement(ref);
            }
            return m_cache.isRefreshRequired(refs);
        }

        public Variant.TSHashMap getCachedIDs()
        {
            refreshHashtable();
            return m_idHashedRefs;
        }

        public int[] getPropertyIDs()
        {
            return ((DescriptorCache) m_cache).getPropertyIDs(m_repository);
        }

        private long getLastModified()
        {
            // Taking the later of the two timestamps means a change on either side makes the ID
            // index stale.
            return Math.max(m_timestamp, m_cache.getLastModified());
        }

        private void refreshHashtable()
        {
            // The index is rebuilt only when there are references and something changed after the
            // last build. With no references, the previous index is kept.
            if (m_refs.size() > 0 && m_idHashtableTimestamp < getLastModified())
            {
                Variant.TSHashMap h = new Variant.TSHashMap(m_refs.size());
                // Iterates over a snapshot array rather than the live Vector.
                Object[] acopyOfRefs = m_refs.toArray();
                for (int i = 0; i < acopyOfRefs.length; i++)
                {
                    CacheRef ref = (CacheRef) acopyOfRefs[i];
                    Cacheable item = ref.getCachedObject();
                    int id = item.getID();
                    h.put(Variant.toInteger(id), ref);
                }
                m_idHashedRefs = h;
                m_idHashtableTimestamp = getLastModified();
            }
        }
    }

    /**
     * Gives the web cache access to a Catalog within the context of an
     * artifact cache.
     *
     * Note that this class is implemented as a final static nested member
     * class such that the references are purely one-way. Being nested, it
     * can use the private methods of Catalog.
     */
    public static final class WebCacheCatalog
    {
        ArtifactCacheManager.Context m_context;
        Catalog                      m_catalog;


        WebCacheCatalog(ArtifactCacheManager.Context context, Catalog catalog)
        {
            m_context    = context;
            m_catalog = catalog;
        }

        /**
         * The surrogate method for
         * {@link Catalog#getPrimaryDescriptor(int)
         * Catalog.getPrimaryDescriptor()} which looks the value up through
         * the web cache proxy of the primary descriptor property.
         *
         * @see Catalog#getPrimaryDescriptor(int)
         */
        public Object getPrimaryDescriptor(int oid)
        {
            int pid = m_catalog.getPrimaryDescriptorPropertyID();
            // Fails through getPrimaryDescriptorPropertyID when the type has no primary descriptor
            // property.
            Property.WebCacheProperty p = m_catalog.getType().getProperties().find(pid).getProxy(m_context);

            return get(oid, p);
        }

        /**
         * The surrogate method for
         * {@link Catalog#get(int, Property) Catalog.get()} which uses a property
         * argument expressed as a reference value instead of the
         * default domain-object property reference type {@link Property}.
         * The catalog is refreshed for the context's user first.
         *
         * @see Catalog#get(int, Property)
         */
        public Object get(int oid, Property.WebCacheProperty p)
        {
            // A missing property yields null without refreshing the catalog.
            if (p == null)
                return null;

            ArtifactCacheManager cacheMgr = m_context.getArtifactCacheManager();
            // Refreshes the catalog on behalf of the context's user before the value is read.
            JobRunner.refreshCatalog(m_context.getUserEx(), cacheMgr, m_catalog);

            Property targetProp = p.m_property;
            return m_catalog.get(oid, targetProp);
        }

        /**
         * The surrogate method for
         * {@link Catalog#getType() Catalog.getType()} which returns the type
         * as a web cache proxy instead of the default domain-object type.
         *
         * @see Catalog#getType()
         */
        public Type.WebCacheType getType()
        {
            Type type = m_catalog.getType();
            Type.WebCacheType t = type.getProxy(m_context);

            return t;
        }

        /**
         * The surrogate method for
         * {@link Catalog#getProperties() Catalog.getProperties()} which returns
         * an array of <i>webcache</i> reference values instead of
         * a collection of default domain-object property reference type {@link Property}.
         *
         * @see Catalog#getProperties()
         */
        public Property.WebCacheProperty[] getProperties()
        {
            PropertyCollection props = m_catalog.getProperties();

            Property.WebCacheProperty[] webProps = new Property.WebCacheProperty[props.size()];
            // webProps and standardProps have the same length, and entries correspond by position.
            Property[]         standardProps     = (Property[]) props.toArray(new Property[0]);

            for (int i=0; i<standardProps.length; i++)
                 webProps[i] = standardProps[i].getProxy(m_context);

            return webProps;
        }
    }

    /**
     * Cache reference to the descriptor row of one object.
     */
    static final class ObjectDescriptors extends CacheRef
    {
        public ObjectDescriptors(DescriptorData data)
        {
            super(data);
        }

        public DescriptorData getData()
        {
            return (DescriptorData) getCachedObject();
        }

        public Object getDescriptor(int i)
        {
            return getData().getDescriptor(i);
        }

        public Object[] getDescriptors()
        {
            return getData().getDescriptors();
        }
    }

    /**
     * Server-backed cache of catalog rows for one class ID. It also acts as the matrix marshaler,
     * so rows arrive through startItem and setProperty while a command is read.
     */
    static final class DescriptorCache extends GlobalCache
        implements VariantMatrix_Marshaler
    {
        private int   m_classID;
        private int[] m_propertyIDs = null;
        private Type  m_type;

        private Variant.TSHashMap m_descriptors = null;

        public void refreshAllImpl(Object repository, Vector refs, long timestamp)
        {
            Cacheable[] newItems = fetchAll(repository);
            final int count = newItems.length;
            for (int i = 0; i < count; i++)
                set(newItems[i]);
            int[] itemIDs = new int[count];
            for (int i = 0; i < count; i++)
                itemIDs[i] = newItems[i].getID();
            // When resolveReferencesToIDs returns true, the fetched items are replaced by the
            // instances now held in the cache under the same IDs.
            if(resolveReferencesToIDs(refs, itemIDs))
                for (int i = 0; i < count; i++)
                    newItems[i] = getCached(itemIDs[i]);

            updateInPlace(repository, refs, newItems);
        }

        DescriptorCache(Type type, int viewID, int classID)
        {
            super(type.getCache(), viewID);
            m_classID = classID;
            m_type = type;
        }

        public DescriptorData setDescriptorData(DescriptorData item)
        {
            return (DescriptorData) set(item);
        }

        /**
         * New rows cannot be placed without a fetch, so they dirty the whole cache. A delete
         * dirties only that object, and any verb not listed dirties everything.
         */
        synchronized void handleMPXObjectEvent(MPXEvent.MPXObjectEvent event)
        {
            String id = event.getEventVerb();
            if (id.equals("New"))
            {
                OnObjectAdded(event);
            }
            else if (id.equals("Modify"))
            {
                OnObjectChanged(event);
            }
            else if (id.equals("ModifyRevision"))
            {
                // ignore it
            }
            else if (id.equals("Delete"))
            {
                OnObjectDeleted(event);
            }
            else
            {
                setAllDirty();
            }
        }

        public synchronized Cacheable[] fetchAll(Object repository)
        {
            // m_descriptors is reset before each command. The reader fills it through startItem,
            // and the result is then collected from it.
            m_descriptors = new Variant.TSHashMap();
            m_type.ensureProperties();
            Server server = m_type.getServer();
            CmdGetCatalog cmd = new CmdGetCatalog(m_classID, -1, this);
            // CmdGetCatalog writes the class ID and then the view ID. pop() feeds the reply matrix
            // back into this cache.
            cmd.execute(server.useConnection(), server.getSession().getID(), 0, 0xFFFF);

            Cacheable[] result = new Cacheable[m_descriptors.size()];
            int i = 0;
            Object[] keys = m_descriptors.keys();
            for (int j = 0; j < keys.length; j++)
            {
                Object key = keys[j];
                result[i++] = (Cacheable) m_descriptors.get(key);
            }
            return result;
        }

        private static final class CmdGetCatalog extends CommandMacro
        {
            private int m_classID, m_viewID;
            private VariantMatrix_Marshaler m_matrix;

            public CmdGetCatalog(int classID, int viewID, VariantMatrix_Marshaler marshaler)
            {
                m_classID = classID;
                m_viewID = viewID;
                m_matrix = marshaler;
            }

            public boolean isRetrySupported()
            {
                return true;
            }

            public void push(Command cmd) throws IOException
            {
                cmd.writeInt(m_classID);
                cmd.writeInt(m_viewID);
            }

            public void pop(Command cmd) throws IOException
            {
                VariantMatrix_Reader.read(cmd, m_matrix);
            }

            private static final CommandRoute m_route =
                    new CommandRoute(0x01000000, 0x00060000, 0x0000047F, "PROJ_CMD_CATALOG_LOADALL");

            CommandRoute getCommandRoute()
            {
                return m_route;
            }
        }

        protected synchronized Cacheable[] fetch(Object repository, int[] IDs)
        {
            int count = IDs.length;
            m_descriptors = new Variant.TSHashMap();
            m_type.ensureProperties();
            Server server = m_type.getServer();
            CmdGetCatalogSet cmd = new CmdGetCatalogSet(m_classID, IDs, this);
            cmd.execute(server.useConnection(), server.getSession().getID(), 0, 0xFFFF);

            // The result is aligned with IDs. An ID the server did not return leaves a null entry
            // at its position.
            Cacheable[] result = new Cacheable[count];
            for (int i = 0; i < count; i++)
            {
                Object item = m_descriptors.get(new Integer(IDs[i]));
                result[i] = (Cacheable) item;
            }
            return result;
        }

        private static final class CmdGetCatalogSet extends CommandMacro
        {
            private int m_classID;
            private int[] m_ids;
            private VariantMatrix_Marshaler m_matrix;

            public CmdGetCatalogSet(int classID, int[] ids, VariantMatrix_Marshaler marshaler)
            {
                m_classID = classID;
                m_ids = ids;
                m_matrix = marshaler;
            }

            public boolean isRetrySupported()
            {
                return true;
            }

            public void push(Command cmd) throws IOException
            {
                cmd.writeInt(m_classID);
                cmd.writeIntArray(m_ids);
            }

            public void pop(Command cmd) throws IOException
            {
                VariantMatrix_Reader.read(cmd, m_matrix);
            }

            private static final CommandRoute m_route =
                    new CommandRoute(0x01000000, 0x00060000, 0x00000480, "PROJ_CMD_CATALOG_LOADSET");

            CommandRoute getCommandRoute()
            {
                return m_route;
            }
        }

        public CacheRef newCacheRef(Object repository, Cacheable newitem)
        {
            return new ObjectDescriptors((DescriptorData) newitem);
        }

        public void startItems(int count)
        {
        }

        public void endItem(Object rowObject)
        {}

        public void endItems()
        {
        }

        public void setPropertyCount(int count)
        {
            m_propertyIDs = new int[count];
        }

        /**
         * index must be below the count given to setPropertyCount. The returned property is null
         * when no type is bound.
         */
        public Property setPropertyIdAt(int index, int id)
        {
            m_propertyIDs[index] = id;
            if (m_type != null)
                return m_type.getProperties().find(id);
            return null;
        }

        public Object startItem(int id)
        {
            // Requires setPropertyCount to have been called first, because the row array is sized
            // to the column count.
            DescriptorData data = new DescriptorData(id, new Object[m_propertyIDs.length]);
            m_descriptors.put(Variant.toInteger(id), data);
            return data;
        }

        public void setProperty(Object rowObject, int index, Object value)
        {
            DescriptorData d = (DescriptorData) rowObject;
            d.setDescriptor(index, value);
        }

        public int[] getPropertyIDs(Object repository)
        {
            if (m_propertyIDs == null)
            {
                // Any fetch sets the property IDs as a side effect.
                fetch(repository, new int[] {0});
            }
            return m_propertyIDs;
        }

        private void OnObjectAdded(MPXEvent.MPXObjectEvent event)
        {
            setCacheDirty(true);
        }

        /**
         * Only rows already cached are updated, and only for events of this catalog's class.
         * Properties missing from the event keep their previous value, copied through Variant.
         */
        private void OnObjectChanged(MPXEvent.MPXObjectEvent event)
        {
            if (event.getClassID() == this.m_classID)
            {
                int id = event.getObjectID();
                DescriptorData item = (DescriptorData) getCached(id);
                if (item != null)
                {
                    // A cached row implies a fetch has already set m_propertyIDs.
                    int length = m_propertyIDs.length;
                    Object[] descriptors = new Object[length];
                    for (int i = 0; i < length; i++)
                    {
                        Object descriptor = event.getValue(m_propertyIDs[i]);
                        if (descriptor == null)
                            descriptors[i] = Variant.createVariant(item.getDescriptor(i)).getData();
                        else
                            descriptors[i] = descriptor;
                    }
                    // A new row object is stored instead of the cached one being mutated.
                    item = new DescriptorData(id, descriptors);
                    set(item);
                }
            }
        }

        private void OnObjectDeleted(MPXEvent.MPXObjectEvent event)
        {
            if (event.getClassID() == this.m_classID)
                setObjectDirty(event.getObjectID());
        }
    }

    private static final class DescriptorData extends Cacheable
    {
        private int m_objectID;
        private Object[] m_descriptors;

        DescriptorData(int id, Object[] descriptors)
        {
            m_objectID = id;
            m_descriptors = descriptors;
        }

        @Override
        Object copy()
        {
            // Each value is copied through Variant, so the copy does not share the descriptor
            // array.
            DescriptorData newData = (DescriptorData) super.copy();
            newData.m_objectID = m_objectID;
            int l = m_descriptors.length;
            newData.m_descriptors = new Object[l];
            for (int i = 0; i < l; i++)
            {
                Variant v = Variant.createVariant(m_descriptors[i]);
                newData.m_descriptors[i] = new Variant(v).getData();
            }
            return newData;
        }

        @Override
        int getID()
        {
            return m_objectID;
        }

        @Override
        boolean isEqualTo(Cacheable other)
        {
            if (this == other)
                return true;
            if (other != null && other instanceof DescriptorData)
            {
                DescriptorData that = (DescriptorData) other;
                if (this.m_objectID != that.m_objectID)
                    return false;
                // Walks this row's length, so both rows are expected to have the same column
                // count. Values are compared by Variant equality.
                for (int i = 0; i < this.m_descriptors.length; i++)
                    if (!Variant.createVariant(this.m_descriptors[i]).equals(
                        Variant.createVariant(that.m_descriptors[i])))
                    {
                        return false;
                    }
                return true;
            }
            return false;
        }

        Object getDescriptor(int index)
        {
            // Only the upper bound is checked here. A negative index still fails on the array
            // access.
            if (index < m_descriptors.length)
                return m_descriptors[index];
            else
                throw new ArrayIndexOutOfBoundsException();
        }

        void setDescriptor(int index, Object value)
        {
            if (index < m_descriptors.length)
                m_descriptors[index] = value;
            else
                throw new ArrayIndexOutOfBoundsException();
        }

        Object[] getDescriptors()
        {
            // Returns the internal array itself, so writes to it change the row.
            return m_descriptors;
        }
    }

    /**
     * -1 means the type has no primary descriptor property.
     */
    private int m_primaryDescriptorID = -1;
    private DescriptorCacheRefCollection m_descriptorRefs;
    private Type m_type;

    /*
     * Retrieves the currently cached rows of the catalog, keyed by object ID.
     */
    private Variant.TSHashMap getContents()
    {
        return m_descriptorRefs.getCachedIDs();
    }


    /**
     * @return The ID of the primary descriptor property of the catalog's type.
     */
    private int getPrimaryDescriptorPropertyID()
    {
        int result;
        result = m_primaryDescriptorID;
        // Types without a primary descriptor property raise a protocol exception instead of
        // returning -1.
        if (result == -1)
            throw new ProtocolException.CommandExceptionEx().nwSDKRE(
                "TYPE_HAS_NO_PRIMARY_DESCRIPTOR_FMT",
                    Res.formatKey( "TYPE_HAS_NO_PRIMARY_DESCRIPTOR_FMT",
                    new Object[] { m_type.getName() }));
        return result;
    }



    private int getPropertyIndex(int propertyID)
    {
        int[] propIDs = m_descriptorRefs.getPropertyIDs();
        for (int i = 0; i < propIDs.length; i++)
            if (propIDs[i] == propertyID)
                return i;
        Assert.internalError("Catalog.getPropertyIndex(), pid=" + propertyID + ".");
        return -1;
    }



    private void cachePrimaryDescriptorID()
    {
        // Runs once from the constructor. The first primary descriptor found wins, and if there is
        // none the ID stays -1.
        Property[] props = m_type.propertiesForNames(null);
        for (int i = 0; i < props.length; i++)
        {
            Property prop = props[i];
            if (prop.isPrimaryDescriptor())
            {
                m_primaryDescriptorID = prop.getID();
                break;
            }
        }
    }
}

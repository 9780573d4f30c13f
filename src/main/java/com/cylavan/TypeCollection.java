/*
 * Holds the set of item types a server knows about and resolves them by name, by class ID and by
 * server component GUID. The server-backed constructor fills the server type cache and asks the
 * server for its component list through CmdGetComponentList, which builds a
 * GUID-to-ServerComponentInfo map. It then copies the cached types into the collection and locks
 * it read-only; the other constructors build a standalone collection with no cache or component
 * info. Lookups populate the cache on first use and reseed the collection. add, removeElementAt
 * and clear keep a name/ID index and a cached ViewMember type array in step with the members.
 * newCacheRef turns each server type's metadata into a Java type object, falling back to a
 * registered custom class or a generic item type.
 */
package com.cylavan;

import com.cylavan.exceptions.TypeNotFoundException;
import com.cylavan.util.Assert;
import com.cylavan.util.GUID;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Vector;

/**
 * A collection of CylaVan data types.
 * 
 */
public final class TypeCollection extends CylaVanCollection {

    /** 
     * Used to obtain components by GUID.
     */
    private Variant.TSHashMap m_componentInfo = new Variant.TSHashMap();

    /**
     * The server's types, backed by the server type cache.
     */
    private NamedCacheRefCollection m_types = null;

    /**
     * Used to implement a faster type find(String) or find(int) and to support contains("foo");
     */
    private Variant.TSHashMap m_typesByKey = new Variant.TSHashMap();

    /**
     * Used to implement getViewMemberTypes().
     */
    private ViewMember.Type m_vmTypes[];

    /**
     * Each constant is assigned once in every constructor by a canonical-name lookup and is null
     * when the collection lacks that type. The server names do not always match the field names:
     * USER comes from "UserObject", CHANGE from "ChangePackageChange" and CHANGE_REQUEST from
     * "Change".
     */
    public final Project.Type PROJECT;
    public final View.Type VIEW;
    public final User.Type USER;
    public final Group.Type GROUP;
    public final Trace.Type TRACE;
    public final ChangePackage.Type CHANGE_PACKAGE;
    public final Change.Type CHANGE;
    public final Label.Type LABEL;
    public final Audit.Type AUDIT;
    public final Folder.Type FOLDER;
    public final ChangeRequest.Type CHANGE_REQUEST;
    public final File.Type FILE;
    public final Topic.Type TOPIC;
    public final Requirement.Type REQUIREMENT;
    public final Task.Type TASK;
    public final TaskDependency.Type TASK_DEPENDENCY;
    public final WorkRecord.Type WORK_RECORD;
    public final Share.Type SHARE;
    public final ViewMemberRevision.Type VIEW_MEMBER_REVISION;
    public final PromotionModel.Type PROMOTION_MODEL;
    public final PromotionState.Type PROMOTION_STATE;
    public final Sprint.Type SPRINT;
    public final Story.Type STORY;
    public final Test.Type TEST;
    public final TestRun.Type TEST_RUN;
    public final Plan.Type PLAN;

    /**
     * The order matters here: the cache must be populated and the component info built before
     * addAll copies the types in. The collection is made read-only only after that, and the
     * constants are looked up last. Because m_types is already populated at that point, each find
     * call below skips its lazy reseed.
     */
    TypeCollection(Server server) {
        // typeClass is static, so it can be read and lazily filled before this instance exists,
        // which the argument to super requires.
        super(typeClass != null ? typeClass : (typeClass = loadClass("com.cylavan.Type")));
        m_types = new NamedCacheRefCollection(server.getServerCacheManager().getTypeCache(), server);
        m_types.populate();
        initComponentInfo();
        addAll(getInternalTypes(), false);
        setReadOnly(true);
        PROJECT = (Project.Type) find(Type.MetaData.getCanonicalName("Project"));
        VIEW = (View.Type) find(Type.MetaData.getCanonicalName("View"));
        USER = (User.Type) find(Type.MetaData.getCanonicalName("UserObject"));
        GROUP = (Group.Type) find(Type.MetaData.getCanonicalName("GroupObject"));
        TRACE = (Trace.Type) find(Type.MetaData.getCanonicalName("Trace"));
        CHANGE_PACKAGE = (ChangePackage.Type) find(Type.MetaData.getCanonicalName("ChangePackage"));
        CHANGE = (Change.Type) find(Type.MetaData.getCanonicalName("ChangePackageChange"));
        LABEL = (Label.Type) find(Type.MetaData.getCanonicalName("ConfigLabel"));
        AUDIT = (Audit.Type) find(Type.MetaData.getCanonicalName("Audits"));
        FOLDER = (Folder.Type) find(Type.MetaData.getCanonicalName("Folder"));
        CHANGE_REQUEST = (ChangeRequest.Type) find(Type.MetaData.getCanonicalName("Change"));
        FILE = (File.Type) find(Type.MetaData.getCanonicalName("File"));
        TOPIC = (Topic.Type) find(Type.MetaData.getCanonicalName("Topic"));
        REQUIREMENT = (Requirement.Type) find(Type.MetaData.getCanonicalName("Requirement"));
        TASK = (Task.Type) find(Type.MetaData.getCanonicalName("Task"));
        TASK_DEPENDENCY = (TaskDependency.Type) find(Type.MetaData.getCanonicalName("Dependencies"));
        WORK_RECORD = (WorkRecord.Type) find(Type.MetaData.getCanonicalName("WorkRecord"));
        SHARE = (Share.Type) find(Type.MetaData.getCanonicalName("ItemReference"));
        VIEW_MEMBER_REVISION = (ViewMemberRevision.Type) find(Type.MetaData.getCanonicalName("ItemRevision"));
        PROMOTION_MODEL = (PromotionModel.Type) find(Type.MetaData.getCanonicalName("PromotionModel"));
        PROMOTION_STATE = (PromotionState.Type) find(Type.MetaData.getCanonicalName("PromotionState"));
        SPRINT = (Sprint.Type) find(Type.MetaData.getCanonicalName("Sprint"));
        STORY = (Story.Type) find(Type.MetaData.getCanonicalName("Story"));
        TEST = (Test.Type) find(Type.MetaData.getCanonicalName("Test"));
        TEST_RUN = (TestRun.Type) find(Type.MetaData.getCanonicalName("TestRun"));
        PLAN = (Plan.Type) find(Type.MetaData.getCanonicalName("Plan"));
    }

    /**
     * Get all ViewMember types in this collection.
     */
    ViewMember.Type[] getViewMemberTypes() {
        // The array is computed once and reused until add, removeElementAt, clear or refresh sets
        // m_vmTypes back to null.
        if (m_vmTypes == null) {
            Type[] types;
            // The types are used as both key and value, so a type met twice appears once in the
            // result.
            Variant.TSHashMap m = new Variant.TSHashMap();
            types = (Type[]) toArray(new Type[0]);
            for (int i = 0; i < types.length; ++i)
                if (types[i] instanceof ViewMember.Type)
                    m.put(types[i], types[i]);
            m_vmTypes = (ViewMember.Type[]) m.keys(new ViewMember.Type[0]);
        }
        return m_vmTypes;
    }

    /**
     * Allocates a typed array of cnt empty slots whose element class matches the kind of type
     * wrapped by vmtType. The instanceof tests run top to bottom and the first match wins, so a
     * type that passes several tests gets the array of the earliest branch. Any type not matched
     * falls back to a plain WebCacheViewMember array.
     */
    static ViewMember.WebCacheViewMember[] toArray(ViewMember.Type.WebCacheViewMemberType vmtType, int cnt) {
        ViewMember.WebCacheViewMember[] xr = null;
        if (vmtType.m_type instanceof Trace.Type) {
            xr = new Trace.WebCacheTrace[cnt];
        } else if (vmtType.m_type instanceof ChangePackage.Type) {
            xr = new ChangePackage.WebCacheChangePackage[cnt];
        } else if (vmtType.m_type instanceof File.Type) {
            xr = new File.WebCacheFile[cnt];
        } else if (vmtType.m_type instanceof Folder.Type) {
            xr = new Folder.WebCacheFolder[cnt];
        } else if (vmtType.m_type instanceof ChangeRequest.Type) {
            xr = new ChangeRequest.WebCacheChangeRequest[cnt];
        } else if (vmtType.m_type instanceof Requirement.Type) {
            xr = new Requirement.WebCacheRequirement[cnt];
        } else if (vmtType.m_type instanceof Task.Type) {
            xr = new Task.WebCacheTask[cnt];
        } else if (vmtType.m_type instanceof Topic.Type) {
            xr = new Topic.WebCacheTopic[cnt];
        } else if (vmtType.m_type instanceof Sprint.Type) {
            xr = new Sprint.WebCacheSprint[cnt];
        } else if (vmtType.m_type instanceof Story.Type) {
            xr = new Story.WebCacheStory[cnt];
        } else if (vmtType.m_type instanceof TreeItem.Type) {
            xr = new TreeItem.WebCacheTreeItem[cnt];
        } else if (vmtType.m_type instanceof Item.Type) {
            xr = new Item.WebCacheItem[cnt];
        } else {
            xr = new ViewMember.WebCacheViewMember[cnt];
        }
        return xr;
    }

    /**
     * Builds a standalone collection with no server cache, so m_types stays null. The constants
     * are then resolved only from the types passed in, through m_typesByKey, and a null array
     * gives an empty collection.
     */
    public TypeCollection(Type[] aTypes) {
        super(typeClass != null ? typeClass : (typeClass = loadClass("com.cylavan.Type")));
        if (aTypes != null) {
            addAll(aTypes);
        }
        PROJECT = (Project.Type) find(Type.MetaData.getCanonicalName("Project"));
        VIEW = (View.Type) find(Type.MetaData.getCanonicalName("View"));
        USER = (User.Type) find(Type.MetaData.getCanonicalName("UserObject"));
        GROUP = (Group.Type) find(Type.MetaData.getCanonicalName("GroupObject"));
        TRACE = (Trace.Type) find(Type.MetaData.getCanonicalName("Trace"));
        CHANGE_PACKAGE = (ChangePackage.Type) find(Type.MetaData.getCanonicalName("ChangePackage"));
        CHANGE = (Change.Type) find(Type.MetaData.getCanonicalName("ChangePackageChange"));
        LABEL = (Label.Type) find(Type.MetaData.getCanonicalName("ConfigLabel"));
        AUDIT = (Audit.Type) find(Type.MetaData.getCanonicalName("Audits"));
        FOLDER = (Folder.Type) find(Type.MetaData.getCanonicalName("Folder"));
        CHANGE_REQUEST = (ChangeRequest.Type) find(Type.MetaData.getCanonicalName("Change"));
        FILE = (File.Type) find(Type.MetaData.getCanonicalName("File"));
        TOPIC = (Topic.Type) find(Type.MetaData.getCanonicalName("Topic"));
        REQUIREMENT = (Requirement.Type) find(Type.MetaData.getCanonicalName("Requirement"));
        TASK = (Task.Type) find(Type.MetaData.getCanonicalName("Task"));
        TASK_DEPENDENCY = (TaskDependency.Type) find(Type.MetaData.getCanonicalName("Dependencies"));
        WORK_RECORD = (WorkRecord.Type) find(Type.MetaData.getCanonicalName("WorkRecord"));
        SHARE = (Share.Type) find(Type.MetaData.getCanonicalName("ItemReference"));
        VIEW_MEMBER_REVISION = (ViewMemberRevision.Type) find(Type.MetaData.getCanonicalName("ItemRevision"));
        PROMOTION_MODEL = (PromotionModel.Type) find(Type.MetaData.getCanonicalName("PromotionModel"));
        PROMOTION_STATE = (PromotionState.Type) find(Type.MetaData.getCanonicalName("PromotionState"));
        SPRINT = (Sprint.Type) find(Type.MetaData.getCanonicalName("Sprint"));
        STORY = (Story.Type) find(Type.MetaData.getCanonicalName("Story"));
        TEST = (Test.Type) find(Type.MetaData.getCanonicalName("Test"));
        TEST_RUN = (TestRun.Type) find(Type.MetaData.getCanonicalName("TestRun"));
        PLAN = (Plan.Type) find(Type.MetaData.getCanonicalName("Plan"));
    }

    public TypeCollection() {
        // The cast selects the single-Type constructor, because a bare null would match both the
        // Type and the Type[] overloads.
        this((Type) null);
    }

    /**
     * Like the array constructor, this leaves m_types null. Every constant is null unless aType is
     * the matching type.
     */
    public TypeCollection(Type aType) {
        super(typeClass != null ? typeClass : (typeClass = loadClass("com.cylavan.Type")));
        if (aType != null) {
            add(aType, false);
        }
        PROJECT = (Project.Type) find(Type.MetaData.getCanonicalName("Project"));
        VIEW = (View.Type) find(Type.MetaData.getCanonicalName("View"));
        USER = (User.Type) find(Type.MetaData.getCanonicalName("UserObject"));
        GROUP = (Group.Type) find(Type.MetaData.getCanonicalName("GroupObject"));
        TRACE = (Trace.Type) find(Type.MetaData.getCanonicalName("Trace"));
        CHANGE_PACKAGE = (ChangePackage.Type) find(Type.MetaData.getCanonicalName("ChangePackage"));
        CHANGE = (Change.Type) find(Type.MetaData.getCanonicalName("ChangePackageChange"));
        LABEL = (Label.Type) find(Type.MetaData.getCanonicalName("ConfigLabel"));
        AUDIT = (Audit.Type) find(Type.MetaData.getCanonicalName("Audits"));
        FOLDER = (Folder.Type) find(Type.MetaData.getCanonicalName("Folder"));
        CHANGE_REQUEST = (ChangeRequest.Type) find(Type.MetaData.getCanonicalName("Change"));
        FILE = (File.Type) find(Type.MetaData.getCanonicalName("File"));
        TOPIC = (Topic.Type) find(Type.MetaData.getCanonicalName("Topic"));
        REQUIREMENT = (Requirement.Type) find(Type.MetaData.getCanonicalName("Requirement"));
        TASK = (Task.Type) find(Type.MetaData.getCanonicalName("Task"));
        TASK_DEPENDENCY = (TaskDependency.Type) find(Type.MetaData.getCanonicalName("Dependencies"));
        WORK_RECORD = (WorkRecord.Type) find(Type.MetaData.getCanonicalName("WorkRecord"));
        SHARE = (Share.Type) find(Type.MetaData.getCanonicalName("ItemReference"));
        VIEW_MEMBER_REVISION = (ViewMemberRevision.Type) find(Type.MetaData.getCanonicalName("ItemRevision"));
        PROMOTION_MODEL = (PromotionModel.Type) find(Type.MetaData.getCanonicalName("PromotionModel"));
        PROMOTION_STATE = (PromotionState.Type) find(Type.MetaData.getCanonicalName("PromotionState"));
        SPRINT = (Sprint.Type) find(Type.MetaData.getCanonicalName("Sprint"));
        STORY = (Story.Type) find(Type.MetaData.getCanonicalName("Story"));
        TEST = (Test.Type) find(Type.MetaData.getCanonicalName("Test"));
        TEST_RUN = (TestRun.Type) find(Type.MetaData.getCanonicalName("TestRun"));
        PLAN = (Plan.Type) find(Type.MetaData.getCanonicalName("Plan"));
    }

    /**
     * A collection built without a server never needs a refresh.
     */
    public boolean isRefreshRequired()
    {
        if (m_types == null) {
            return false;
        }
        return m_types.isRefreshRequired();
    }

    void resetTimestamp() {
        if (m_types != null) {
            // Zeroes the type cache's timestamp. A collection with no server is left unchanged.
            m_types.setTimestamp(0);
        }
    }

    public void refresh()
    {
        // The whole body runs only when the server-backed cache reports that it is stale.
        if (isRefreshRequired())
        {
            // clear the members collection instances for each type.
            Object[] keys = m_types.getRefs().toArray();
            // The members are cleared on every cached type before the refresh, using a snapshot of
            // the refs taken before the cache changes.
            for (int i = 0; i < keys.length; i++) {
                ((Type) keys[i]).clearMembers();
            }
            // call the cache ref refresh() method
            int n = m_types.getRefs().size();
            // n holds the ref count from before the refresh, so the test below can tell whether
            // the server added types.
            m_types.refresh();
            // check the collection size. if larger, reload the component
            //  info and reseed the collection.
            if (m_types.getRefs().size() > n)
            {
                // Only growth triggers a reseed. For example, going from 20 refs to 22 rebuilds
                // the component info and re-adds the types, but a refresh that keeps 20 refs or
                // drops to 18 does not. Read-only is lifted only for the duration of the addAll.
                initComponentInfo();
                setReadOnly(false);
                addAll(getInternalTypes(), false);
                setReadOnly(true);
            }
            // clear the cached vm type array.
            m_vmTypes = null;
        }
    }

    /**
     * clear() already empties m_types. The cache is then discarded and its IDs are marked dirty,
     * but only when a server backs the collection.
     */
    public void discard() 
    {
        clear();
        if (m_types != null) {
            m_types.discard();
            ((Type.Type_Cache)m_types.m_cache).setIDsDirty();
        }
    }

    /**
     * m_types is populated first, so the find calls below see a populated cache and do not
     * re-enter initComponentInfo through the lazy reseed in find. The server command takes the
     * session ID followed by two zero arguments.
     */
    private void initComponentInfo() {
        m_types.populate();
        CmdGetComponentList cmd = new CmdGetComponentList();
        Server svr = m_types.m_cache.getParent().getServer();
        cmd.execute(svr.useConnection(), svr.getSession()
                .getID(), 0, 0);

        GUID[] guids = cmd.getComponentGuids();
        int[] classIDs = cmd.getPrimaryClassIDs();
        // The project component gets routing ordinal 0; each listed
        // component gets its index + 1, keyed by the type of its primary class ID.
        Vector vec = new Vector();
        // The Project entry is keyed by ServerComponentInfo.PROJECT rather than by a server GUID,
        // and it is added only if the Project type exists.
        Type type = find(Type.MetaData.getCanonicalName("Project"));
        if (type != null) {
            ServerComponentInfo sci = new ServerComponentInfo(
                    ServerComponentInfo.PROJECT, 0, type);
            vec.addElement(sci);
        }
        // guids and classIDs are read pairwise by index. The ordinal follows the server's list
        // position, not the Vector position. For example, with three components whose first class
        // ID is unknown, that entry is skipped, and the others get ordinals 2 and 3.
        for (int i = 0; i < guids.length; i++) {
            Type t = null;
            try {
                // An unknown class ID makes find(int) throw TypeNotFoundException, which is caught
                // here so the loop continues with the next component.
                t = find(classIDs[i]);
            } catch (TypeNotFoundException e) {
                // ignore type not found here.
            }
            if (t != null) {
                ServerComponentInfo info = new ServerComponentInfo(guids[i],
                        i + 1, t);
                vec.addElement(info);
            }
        }
        // Only replace the component info if any was found
        if (vec.size() > 0) {
            // An empty result leaves any earlier component info in place.
            setComponentInfo(vec);
        }
    }

    /**
     * Entries are merged into m_componentInfo by ID. An existing entry with the same ID is
     * replaced, and entries not in vec are kept, because the map is not cleared here.
     */
    private void setComponentInfo(Vector vec) {
        ServerComponentInfo[] s = (ServerComponentInfo[]) vec
                .toArray(new ServerComponentInfo[0]);
        for (int i = 0; i < s.length; i++) {
            ServerComponentInfo info = s[i];
            m_componentInfo.put(info.getID(), info);
        }
    }

    /**
     * A null GUID, or a GUID with no entry, is reported through Assert.internalError.
     */
    ServerComponentInfo componentForID(GUID guid) {
        if (guid == null)
            Assert.internalError("Server.componentForID(), guid=null");
        // An empty component map triggers a full rebuild. clear() empties the collection and the
        // cache, initComponentInfo repopulates the cache and refills the map, and the internal
        // types are then re-added with read-only lifted around the addAll.
        if (m_componentInfo.size() == 0) {
            clear();
            initComponentInfo();
            setReadOnly(false);
            addAll(getInternalTypes(), false);
            setReadOnly(true);
        }
        ServerComponentInfo i = (ServerComponentInfo) m_componentInfo.get(guid);
        if (i == null)
            Assert.internalError("Server.componentForID(), info=null, guid="
                    + guid);
        return i;
    }

    /**
     * Populates the cache if needed and returns a snapshot array of all cached type refs.
     */
    private Type[] getInternalTypes() {
        m_types.populate();
        return (Type[]) m_types.getRefs().toArray(new Type[0]);
    }

    protected int getComponentID(GUID guid) {
        // Returns the routing ordinal that initComponentInfo assigned, which is 0 for the project
        // component and list position plus 1 for the others.
        return componentForID(guid).getRoutingOrdinal();
    }

    /**
     * Scans every component entry linearly for one whose primary type has the same class ID as the
     * given type. If several entries match, the first one in key order is returned, and null is
     * returned when none match.
     */
    protected GUID getComponentGUID(Type type) {
        Object[] keys = m_componentInfo.keys();
        for (int i = 0; i < keys.length; i++) {
            ServerComponentInfo info = (ServerComponentInfo) m_componentInfo
                    .get(keys[i]);
            if (info.getPrimaryType().getClassID() == type.getClassID())
                return info.getID();
        }
        return null;
    }

    /**
     * Maps a server type name to its Java Type class. Sprint, Story, Test, TestRun and Plan are
     * matched by their raw names, the others by canonical name.
     */
    protected static CacheRef newCacheRef(Server server, Type.MetaData md) {
        // Each branch compares the metadata name with a canonical name, or for Sprint, Story,
        // Test, TestRun and Plan with the literal name. Note that "Change" yields
        // ChangeRequest.Type, while "ChangePackageChange" yields Change.Type.
        String tn = md.getName();
        if (tn.equals(Type.MetaData.getCanonicalName("Change"))) {
            return new ChangeRequest.Type(server, md);
        } else if (tn.equals(Type.MetaData.getCanonicalName("Requirement"))) {
            return new Requirement.Type(server, md);
        } else if (tn.equals(Type.MetaData.getCanonicalName("Task"))) {
            return new Task.Type(server, md);
        } else if (tn.equals(Type.MetaData.getCanonicalName("Topic"))) {
            return new Topic.Type(server, md);
        } else if (tn.equals("Sprint")) {
            return new Sprint.Type(server, md);
        } else if (tn.equals("Story")) {
            return new Story.Type(server, md);
        } else if (tn.equals("Test")) {
            return new Test.Type(server, md);
        } else if (tn.equals("TestRun")) {
            return new TestRun.Type(server, md);
        } else if (tn.equals("Plan")) {
            return new Plan.Type(server, md);
        } else if (tn.equals(Type.MetaData.getCanonicalName("File"))) {
            return new File.Type(server, md);
        } else if (tn.equals(Type.MetaData.getCanonicalName("Folder"))) {
            return new Folder.Type(server, md);
        } else if (tn.equals(Type.MetaData.getCanonicalName("ChangePackage"))) {
            return new ChangePackage.Type(server, md);
        } else if (tn.equals(Type.MetaData.getCanonicalName("ChangePackageChange"))) {
            return new Change.Type(server, md);
        } else if (tn.equals(Type.MetaData.getCanonicalName("Trace"))) {
            return new Trace.Type(server, md);
        } else if (tn.equals(Type.MetaData.getCanonicalName("Audits"))) {
            return new Audit.Type(server, md);
        } else if (tn.equals(Type.MetaData.getCanonicalName("GroupObject"))) {
            return new Group.Type(server, md);
        } else if (tn.equals(Type.MetaData.getCanonicalName("ItemReference"))) {
            return new Share.Type(server, md);
        } else if (tn.equals(Type.MetaData.getCanonicalName("ItemRevision"))) {
            return new ViewMemberRevision.Type(server, md);
        } else if (tn.equals(Type.MetaData.getCanonicalName("ConfigLabel"))) {
            return new Label.Type(server, md);
        } else if (tn.equals(Type.MetaData.getCanonicalName("Project"))) {
            return new Project.Type(server, md);
        } else if (tn.equals(Type.MetaData.getCanonicalName("PromotionModel"))) {
            return new PromotionModel.Type(server, md);
        } else if (tn.equals(Type.MetaData.getCanonicalName("PromotionState"))) {
            return new PromotionState.Type(server, md);
        } else if (tn.equals(Type.MetaData.getCanonicalName("Dependencies"))) {
            return new TaskDependency.Type(server, md);
        } else if (tn.equals(Type.MetaData.getCanonicalName("WorkRecord"))) {
            return new WorkRecord.Type(server, md);
        } else if (tn.equals(Type.MetaData.getCanonicalName("UserObject"))) {
            return new User.Type(server, md);
        } else if (tn.equals(Type.MetaData.getCanonicalName("View"))) {
            return new View.Type(server, md);
        } else {
            // A name that is a value in Type.MetaData.m_map but matched no branch above is
            // reported as type-not-found instead of being built as a custom type. The return of
            // null is reached only if thrwTNFE returns normally.
            if (Type.MetaData.m_map.containsValue(tn)) {
                new ProtocolException.CommandExceptionEx().thrwTNFE(tn, server);
                return null;
            }
            // The properties are loaded before indexForName is called. A type that has a
            // "ParentID" property is treated as a container.
            md.ensureProperties(server, null);
            return createCustomType(tn, server, md,
                    md.indexForName("ParentID") != -1);
        }
    }

    /**
     * Looks for a public nested class named <component class>$Type on the registered component
     * class and builds it through its (Server, Type.MetaData) constructor. If no component is
     * registered, or no such class or constructor exists, the method falls back to TreeItem.Type
     * for containers and Item.Type otherwise.
     */
    private static CacheRef createCustomType(String typeName,
            Server server, Type.MetaData md, boolean isContainer) {
        Class cls = Server.lookUpRegisteredComponent(typeName);
        Class inner[];
        Constructor typeCtor;
        if (cls != null) {
            inner = cls.getClasses();
            typeCtor = null;
            for (int i = 0; i < inner.length; i++) {
                String ctorName = cls.getName() + "$Type";
                if (inner[i].getName().equals(ctorName)) {
                    // serverClass and metaDataClass are loaded once and cached statically. The
                    // parameter types must match the nested constructor exactly for getConstructor
                    // to find it.
                    Class ctorParms[] = { serverClass != null ? serverClass 
                            : (serverClass = loadClass("com.cylavan.Server"))
                            , metaDataClass != null ? metaDataClass 
                            : (metaDataClass = loadClass("com.cylavan.Type$MetaData")) };
                    // Reflection failures here are swallowed, so typeCtor stays null for this
                    // class.
                    try {
                        typeCtor = inner[i].getConstructor(ctorParms);
                    } catch (SecurityException e) {
                        // no usable constructor; fall back to the generic type
                    } catch (NoSuchMethodException e) {
                        // no usable constructor; fall back to the generic type
                    }
                }
                if (typeCtor != null) {
                    try {
                        // The method returns as soon as a constructor succeeds. A failure during
                        // construction is passed to Assert.internalError instead.
                        return (CacheRef) typeCtor.newInstance(new Object[]{server, md});
                    } catch (Throwable e) {
                        Assert.internalError(e.getMessage());
                    }
                }
            }
        }
        return isContainer ? new TreeItem.Type(server, md) : new Item.Type(server, md);
    }

    /**
     * Find the type with the specified id number.
     *  
     * @param id is type id of the requested type.
     * @return Returns the requested type or throws TypeNotFoundException. If the type cannot be found, 
     * an exception is thrown.
     * @throws com.cylavan.exceptions.TypeNotFoundException if the requested type cannot be found.
     */
    public Type find(int id) throws TypeNotFoundException {
        // Resolution takes three steps: the server cache by ID, then the m_typesByKey index keyed
        // by Integer, then a type-not-found error. That error is raised only for server-backed
        // collections, and a standalone collection returns null instead.
        Type t = null;
        if (m_types != null) {
            // findAll is captured before populate, so the reseed runs only on the call that
            // actually fills the cache.
            boolean findAll = !m_types.isPopulated();
            m_types.populate();
            if (findAll) {
                initComponentInfo();
                setReadOnly(false);
                addAll(getInternalTypes(), false);
                setReadOnly(true);
            }
            t = (Type) m_types.getByID(id);
        }
        if (t == null) {
            t = (Type) m_typesByKey.get(new Integer(id));
        }
        if (t == null && m_types != null) {
            new ProtocolException.CommandExceptionEx().thrwTNFE(id, m_types.m_cache
                    .getParent().getServer());
        }
        return t;
    }

    /**
     * Both the type's name and its boxed class ID are indexed, so find(String) and find(int) can
     * fall back to m_typesByKey. An element that the superclass refuses to add is not indexed.
     */
    protected boolean add(Object object, boolean supressChangeEvent) {
        boolean isAdded = super.add(object, supressChangeEvent);
        if (isAdded) {
            Type t = (Type) object;
            m_typesByKey.put(t.getName(), t);
            m_typesByKey.put(new Integer(t.getClassID()), t);
            // Any change to the members invalidates the cached ViewMember array.
            m_vmTypes = null;
        }
        return isAdded;
    }

    /**
     * Undoes both index entries that add created for the removed type.
     */
    protected Object removeElementAt(int index) {
        Object o = super.removeElementAt(index);
        if (o != null) {
            Type t = (Type) o;
            m_typesByKey.remove(t.getName());
            m_typesByKey.remove(new Integer(t.getClassID()));
            m_vmTypes = null;
        }
        return o;
    }

    /**
     * @param typeName
     * @return Type having typeName
     */
    Type typeForName(String typeName) {
        // Unlike find(String), this turns a missing type into a type-not-found error. The error
        // path reads m_types, so it needs a server-backed collection.
        Type t = find(typeName);
        if (t == null) {
            new ProtocolException.CommandExceptionEx().thrwTNFE(typeName, 
                    m_types.m_cache.getParent().getServer());
        }
        return t;
    }

    /**
     * Find the type with the specified name, ignoring case.
     *  
     * @param typeName is type name of the requested type.
     * @return Returns the requested type. If the type cannot be found, null is returned.
     * @throws IllegalArgumentException if the specified name is null.
     */
    public Type find(String typeName) throws IllegalArgumentException {
        // A null name is reported through Assert.nullArgument before any lookup happens.
        if (typeName == null) {
            Assert.nullArgument("String", "typeName");
        }
        Type t = null;
        if (m_types != null) {
            // As in find(int), the first lookup against an unpopulated cache rebuilds the
            // component info and reseeds the collection.
            boolean findAll = !m_types.isPopulated();
            m_types.populate();
            if (findAll) {
                initComponentInfo();
                setReadOnly(false);
                addAll(getInternalTypes(), false);
                setReadOnly(true);
            }
            // The cache is searched ignoring case. Only if that misses is the m_typesByKey index,
            // filled by add, consulted.
            t = (Type) m_types.getByNameIgnoreCase(typeName);
        }
        if (t == null) {
            t = (Type) m_typesByKey.get(typeName);
        }
        return t;
    }

    /**
     * Checks only the server cache's ID map, so a standalone collection returns false for every
     * ID, even for types added to it directly.
     */
    boolean supports(int typeID) {
        if (m_types == null) {
            return false;
        }
        return m_types.m_idHashedRefs.containsKey(new Integer(typeID));
    }

    public void clear() {
        // The current read-only flag is saved and lifted so the superclass clear can run, then
        // restored afterwards. The type cache, the key index and the ViewMember array are emptied
        // along with the members.
        boolean readOnly = isReadOnly();
        setReadOnly(false);
        super.clear();
        if (m_types != null) {
            m_types.clear();
        }
        m_typesByKey.clear();
        m_vmTypes = null;
        setReadOnly(readOnly);
    }

    /**
     * A String is checked through find, which may trigger the lazy cache population, and an
     * Integer is checked through supports. Any other object falls back to membership in the
     * superclass.
     */
    public boolean contains(Object object) {
        if (object instanceof String) {
            return find((String) object) != null;
        } else if (object instanceof Integer) {
            return supports(((Integer)object).intValue());
        } else {
            return super.contains(object);
        }
    }
    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError that keeps the cause.
     * This lets the method be used inside super(...) arguments and static caches without handling
     * checked exceptions.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Server command that returns the registered components as two parallel lists, one of
     * component GUIDs and one of primary class IDs.
     */
    private static final class CmdGetComponentList extends CommandMacro {
        GUID[] m_ComponentGuids;

        int[] m_ClassIDs;

        public GUID[] getComponentGuids() {
            return m_ComponentGuids;
        }

        public int[] getPrimaryClassIDs() {
            return m_ClassIDs;
        }

        public CmdGetComponentList() {
            super();
        }

        /**
         * The command tells the caller that a retry is allowed.
         */
        public boolean isRetrySupported() {
            return true;
        }

        /**
         * The request carries no payload beyond the route.
         */
        public void push(Command command) throws IOException {
        }

        public void pop(Command command) throws IOException {
            // Both arrays are sized from the first count, which gives the number of GUIDs. A
            // second count then precedes the class IDs, and initComponentInfo pairs the two lists
            // by index.
            int cnt = command.readInt();
            m_ComponentGuids = new GUID[cnt];
            m_ClassIDs = new int[cnt];
            for (int i = 0; i < cnt; i++)
                m_ComponentGuids[i] = command.readGUID();
            cnt = command.readInt();
            for (int i = 0; i < cnt; i++)
                m_ClassIDs[i] = command.readInt();
        }

        /**
         * SRVR_CMD_GET_COMPONENT_LIST = 2050, asks the server to
         * send the list of registered components
         */

        private static final CommandRoute m_route = new CommandRoute(1073741824,
                0, 2050, "SRVR_CMD_GET_COMPONENT_LIST");

        /**
         * Every instance returns the same static route object.
         */
        CommandRoute getCommandRoute() {
            return m_route;
        }

    }
    /**
     * These Class objects are lazily cached by the constructors and by createCustomType through
     * loadClass, and they are shared by all instances.
     */
    private static Class typeClass;
    private static Class serverClass;
    private static Class metaDataClass;
}

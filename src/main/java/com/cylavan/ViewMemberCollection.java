/*
 * Holds ViewMember objects and keeps two lookup indexes, one by ID and one by display name, in
 * step through the add, removeElementAt and clear overrides. A collection built from a view and
 * type is backed by a ViewMember_CacheRefCollection, and getCache then hands out a service that
 * delegates to it; any other collection gets a service that populates, refreshes and discards
 * member by member. Bulk operations on the members (locks, history, behaviors, snapshot lookups,
 * read and bookmark flags) first map each member to its server-view peer, group the peers by
 * server, view and type, and send one command per group. Nested command macros write those
 * requests and read their replies, and a nested web-cache class queues proxies and then locks,
 * saves and unlocks them in that order.
 */
package com.cylavan;

import com.cylavan.exceptions.ServerException;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.SortCompare;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents a collection of live or dead artifact members; e.g. items, trees,
 * changelists, etc.  The collection itself can be either live, meaning that its members are
 * automatically updated based on changes that occur on the server, or not live, meaning that its
 * members will only be updated when a refresh is explicitly requested.
 *
 * <p>
 * To enumerate the elements of a collection, either the <i>for</i> statement,
 * an enumerator, or an array of elements can be used. The example below uses
 * the <i>for</i> statement to enumerate the elements of a collection.
 * </p>
 *
 * <blockquote><pre><tt>
 *<i>for</i> (int i = 0; i &lt; collection.size(); ++i) {
 *    System.out.println("Element " + i + ": " + collection.getAt(i).getDisplayName());
 *}
 * </tt></pre></blockquote>
 *
 * <p>
 * The same collection can be enumerated by using an enumerator, as shown in the
 * example below.
 * </p>
 *
 * <blockquote><pre><tt>
 *Enumeration e = collection.elements();
 *while (e.hasMoreElements()) {
 *    System.out.println((e.nextElement()).getDisplayName());
 *}
 * </tt></pre></blockquote>
 *
 */
public class ViewMemberCollection extends CylaVanCollection implements Lockable {

    /**
     * Set only by the view-and-type constructor; when non-null, getCache returns CacheServiceEx01,
     * which routes every cache call to it, and addViewMember and removeViewMember also forward
     * their changes to it.
     */
    private ViewMember_CacheRefCollection m_liveImpl;
    /**
     * Maps display names to members; each member is stored under its display name as returned and
     * under its lowercase form, so a case-insensitive lookup only has to lowercase its key. Filled
     * by add when names are already available and rebuilt by find on a miss; when two members
     * share a name, the later put wins.
     */
    private Variant.TSHashMap m_vmsByName = new Variant.TSHashMap();
    /**
     * Maps Integer getID values to members for find(int); add and removeElementAt keep it in step
     * and clear empties it. Members with equal IDs share one key, so the last one added is the one
     * found.
     */
    private Variant.TSHashMap m_vmsByID = new Variant.TSHashMap();

    /*
     * Create a new ViewMemberCollection from the specified object type and values.
     */
    ViewMemberCollection(View view, Type type, Class clsItem) {
        // Every constructor ends in the protected component-type constructor through a chain of
        // this(...) calls; this one then attaches the live backing for the given view and type.
        this(clsItem);

        // Make sure the properties of the type are loaded.
        type.ensureProperties();

        // Set up the proxy...
        m_liveImpl = new ViewMember_CacheRefCollection(view, type);
        // m_liveImpl is already assigned here, so getCache yields CacheServiceEx01 and this
        // populate fills the live collection with every property of the type before its refs are
        // copied in.
        getCache().populate(type.getProperties());
        // The refs are copied without firing events and before read-only is set; the methods in
        // this class that later change a live collection (addViewMember, removeViewMember and the
        // live refresh) lift the flag and set it back to true.
        addAll(m_liveImpl.getRefs(), false);

        // Make the collection read-only.
        setReadOnly(true);
    }

    ViewMemberCollection(View view, Type type) {
        // Loads the ViewMember class once and keeps it in the static viewMemberClass, so later
        // constructions reuse the cached Class rather than calling classForName again.
        this(view, type, viewMemberClass == null ? viewMemberClass = classForName("com.cylavan.ViewMember") : viewMemberClass);
    }

    /**
     * Create an empty collection of view members.
     */
    public ViewMemberCollection() {
        // Same lazily cached element class; a collection built this way has no live backing, so
        // getCache returns CacheServiceEx02 for it.
        this(viewMemberClass == null ? viewMemberClass = classForName("com.cylavan.ViewMember") : viewMemberClass);
    }

    /**
     * Create a collection of view members and fill it with a single element.
     */
    public ViewMemberCollection(ViewMember vm) {
        this();
        // The element goes in through the add override without firing an event, so it is indexed
        // by ID at once.
        add(vm, false);
    }

    /**
     * Create a collection of view members and fill it with values specified in
     * an array of view members.
     */
    public ViewMemberCollection(ViewMember[] vm) {
        // The public array form always yields a writable collection.
        this(vm, false);
    }

    protected ViewMemberCollection(ViewMember[] vm, boolean readOnly) {
        this();
        addAll(vm, false);
        // Applied only after every element is in, so a read-only result still receives its initial
        // members.
        setReadOnly(readOnly);
    }

    /**
     * Create a collection of view members and fill it with values specified in
     * another collection of view members.
     */
    public ViewMemberCollection(ViewMemberCollection c) {
        this();
        addAll(c, false);
    }

    protected ViewMemberCollection(Class componentType) {
        // The other constructors all reach this one; the component type is handed on to the base
        // collection.
        super(componentType);
    }

    /**
     * Retrieve the ViewMember at a specified location within the collection, where
     * the array index starts with zero.
     */
    public ViewMember getAt(int index) {
        // Casts the base collection's element; what happens for an index outside 0 to size() - 1
        // is decided by the base get.
        return (ViewMember) get(index);
    }

    // Adds the specified object to the collection cache.
    void addViewMember(ViewMember doomedVm) {
        // Read-only is lifted for the add and set back in finally, so the collection ends
        // read-only even if the add or the forwarding throws, and even if it was writable before
        // the call.
        setReadOnly(false);
        try {
            add(doomedVm, false);
            if (m_liveImpl != null) {
                // For a live collection, the live side is marked as needing its list refreshed and
                // is handed the member too, so both sides hold it.
                m_liveImpl.setRefreshListRequired();
                m_liveImpl.addViewMember(doomedVm);
            }
        } finally {
            setReadOnly(true);
        }
    }

    // Removes the specified object from the collection cache.
    void removeViewMember(ViewMember doomedVm) {
        // Mirrors addViewMember: the element leaves through the base remove, the live side is
        // marked and told, and read-only is restored in finally.
        setReadOnly(false);
        try {
            remove(doomedVm);
            if (m_liveImpl != null) {
                m_liveImpl.setRefreshListRequired();
                m_liveImpl.removeViewMember(doomedVm);
            }
        } finally {
            setReadOnly(true);
        }
    }

    /**
     * Retrieve the CacheService interface used to handle cache operations
     * on the collection.
     */
    public CacheService getCache() {
        // A new service object is built on every call; each holds only a reference to this
        // collection, so the choice between live and per-member behavior follows m_liveImpl at the
        // moment of the call.
        return (m_liveImpl != null
                ? (CacheService)new CacheServiceEx01(this)
                : (CacheService)new CacheServiceEx02(this));
    }

    private ViewMember.ViewMember_Cache getViewMemberCache(ViewMember vm) {
        // Walks from the member's view through its configuration cache manager to the cache for
        // the member's type; CacheServiceEx02 calls this with the first member of each group and
        // applies the result to the whole group.
        return vm.getView().getViewConfigCacheManager().getViewMemberCacheManager(vm.getType()).getCache();
    }

    /*
     * Group all the elements of this collection together by unique view member
     * caches. This method groups all the elements of this collection based on
     * a common ViewMember_Cache.
     */
    private Vector [] getViewMembersByViewMemberCache() {
        // Groups the peers of the members, not the members themselves, under the key from
        // getKeyForItem; members with no peer are dropped. For example, three members in one view
        // and type plus one of another type give two Vectors of three and one peers. Group order
        // follows Hashtable key order, and an empty collection yields a zero-length array.
        Hashtable htList = new Hashtable();
        Object [] vm_objs = toArray();
        for(int i=0;i<vm_objs.length;i++) {
            ViewMember vm = (ViewMember)vm_objs[i];
            ViewMember fvm = vm.getView().getPeerViewMemberForServerView(vm);
            if(fvm != null) {
                Object key = getKeyForItem(fvm);
                Vector vList = (Vector)htList.get(key);
                if(vList == null) {
                    vList = new Vector();
                    htList.put(key, vList);
                }
                vList.addElement(fvm);
            }
        }
        // Every value is copied across, so the array length equals the number of distinct keys and
        // no slot stays null.
        Vector []vLists =  new Vector[htList.size()];
        Object [] keys = htList.keySet().toArray();
        int enlocation =0;
        for(int i=0;i<keys.length;i++) {
            Object hashtable_obj = htList.get(keys[i]);
            Vector vGroup = (Vector)hashtable_obj;
            vLists[enlocation++] = vGroup;
        }
        return vLists;
    }

    /*
     * Construct a unique key for this ViewMember element.
     */
    private Object getKeyForItem(ViewMember fvm) {
        // Joins project ID, view ID, the view configuration's string form and the type name, each
        // behind a bar; for project 5, view 12 and type "Item" the key reads "|Project5|View12|"
        // then the configuration, then "|Item|". Two peers share a group only when all four parts
        // match.
        View v = fvm.getView();
        StringBuffer sb = new StringBuffer();
        sb.append("|").append("Project").append(v.getProject().getID());
        sb.append("|").append("View").append(v.getID());
        sb.append("|").append(v.getConfiguration());
        sb.append("|").append(fvm.getType().getName());
        sb.append("|");
        return sb.toString();
    }

    /*
     * Convert the property collection to an array of property names.
     */
    private static String [] toPropertyNames(PropertyCollection props) {
        // Null in gives null out, which the populate and refresh paths pass on unchanged;
        // otherwise one name per property comes back, in the collection's array order.
        final Object [] properties = props == null ? null : props.toArray();
        if ( properties != null ) {
            final int nLength = properties.length;
            String [] ret = new String[nLength];
            for ( int i = 0 ; i < nLength ; ++i ) {
                ret[i] = ((Property)properties[i]).getName();
            }
            return ret;
        }
        return null;
    }

    /**
     *  Gain exclusive access to the value for items, or for content of text and
     *  image files, in this collection on this view.  If exclusive access is
     *  already held by another user, then an exception will be generated.
     *
     */
    public void lockExclusive() {
        // Delegates with force false, so a lock held exclusively by another user makes
        // acquireLocks throw before any lock command is sent.
        lockExclusive(false);
    }
    /**
     *
     * @param force If <tt>true</tt>, then any current locks will be overridden and this lock request will
     *              succeed.  If <tt>false</tt>, then this operation will not override another
     *              user's lock.
     */
    public void lockExclusive(boolean force) {
        // Never high priority; force travels as overrideLock, which both skips the
        // exclusive-holder check and is passed on to the lock command.
        acquireLocks(ViewMember.LockType.EXCLUSIVE, force, false);
    }

    /**
     * Allow other users to gain exclusive access to the value for items, or for
     * content of text and image files, in this collection on this view. Other users
     * will be able to lock the items exclusively.
     *
     */
    public void lockNonExclusive() {
        // Non-exclusive requests skip the exclusive-holder check in acquireLocks entirely, since
        // that check runs only for EXCLUSIVE.
        acquireLocks(ViewMember.LockType.NON_EXCLUSIVE, false, false);
    }

    /**
     * Allow other users to gain exclusive access to the value for items, or for
     * content of text and image files, in this collection on this view. Other users
     * will be able to lock the items exclusively.
     */
    public void unlock() {
        // Unlocking also skips the exclusive-holder check and goes straight to one lock command
        // per server.
        acquireLocks(ViewMember.LockType.UNLOCKED, false, false);
    }

    /**
     * Works in three passes: group the members by server and refresh their lock properties, check
     * that no other user already holds an exclusive lock, then send one lock command per server.
     * Because the check finishes before any command goes out, a conflict found there means no lock
     * command has been sent for any member. UNCHANGED returns at once without contacting a server.
     */
    void acquireLocks(ViewMember.LockType lockType,
                      boolean overrideLock,
                      boolean highPriority) {
        if (ViewMember.LockType.UNCHANGED.equals(lockType)) {
            return;
        }

        // Group the items to be locked by the server to which the lock command will be sent.
        final Hashtable mapOfServers = new Hashtable();
        // Stays null until a member with both lock properties is found; if none is found, the
        // temporary collection stays empty as well and its populate visits no server.
        PropertyCollection myLockProps = null;
        // A plain collection, so its getCache is CacheServiceEx02 and the populate below refreshes
        // only these members, grouped by server.
        ViewMemberCollection vmc = new ViewMemberCollection();

        Object [] vmobjs = toArray();
        for ( int i = 0, nLength = vmobjs.length ; i < nLength ; ++i ) {
            ViewMember vm = (ViewMember)vmobjs[i];
            Server s = vm.getServer();
            // Each server gets a table even when none of its members carries the lock properties,
            // so it still appears in both later loops.
            if ( ! mapOfServers.containsKey(s) ) {
                mapOfServers.put(s, new Hashtable());
            }
            Hashtable vmsForServer = (Hashtable)mapOfServers.get(s);
            // Only members whose type defines both ExclusiveLocker and NonExclusiveLockers go into
            // the server's table and the temporary collection; the others are left out of the lock
            // command.
            if ( vm.getType().getProperties().find("ExclusiveLocker") != null
                 && vm.getType().getProperties().find("NonExclusiveLockers") != null ) {
                // Store the svrview and corresponding vmobject
                vmsForServer.put(vm, vm);

                // Refresh the cache for only exclusiveLockers and nonexclusivelockers properties.
                vmc.add(vm, false);
                // Built from the first qualifying member's type and reused for the populate of the
                // whole temporary collection.
                if (myLockProps == null) {
                    myLockProps = new PropertyCollection( vm.getType().propertiesForNames(
                                new String[] { "ExclusiveLocker", "NonExclusiveLockers" } ));
                }
            }
        }
        // Runs before the check below so that ExclusiveLocker holds a freshly fetched value rather
        // than an older cached one.
        vmc.getCache().populate(myLockProps);

        // Check to see if any of the items is already locked exclusively by another user
        // before any lock command is sent.
        final Object [] servers = mapOfServers.keySet().toArray();
        for ( int i = 0, nLength = servers.length ; i < nLength ; ++i ) {
            Server svr = (Server)servers[i];
            // Only an exclusive request without override is checked; forcing, non-exclusive and
            // unlock requests go straight to the command loop.
            if ( ViewMember.LockType.EXCLUSIVE.equals(lockType) && ! overrideLock ) {
                int userID = svr.getSession().getUserID();
                Object [] vmos = ((Hashtable)mapOfServers.get(svr)).keySet().toArray();
                for ( int q = 0, qLength = vmos.length ; q < qLength ; ++q ) {
                    ViewMember vm = (ViewMember)vmos[q];
                    // A missing value becomes -1, meaning no exclusive holder. With session user
                    // 7, a holder of -1 or 7 passes, while a holder of 9 throws
                    // FAILED_TO_LOCK_ITEM naming the member's display name.
                    Integer nExcLockerID = (Integer)vm.getDefaultValue( vm.getType().getProperties().find("ExclusiveLocker") );
                    int nExclusiveLocker = nExcLockerID != null ? nExcLockerID.intValue() : -1;
                    if ( nExclusiveLocker != -1 && nExclusiveLocker != userID ) {
                        throw new ProtocolException.CommandExceptionEx()
                                .nwSDKRE( "FAILED_TO_LOCK_ITEM",
                                          Res.formatKey("FAILED_TO_LOCK_ITEM", new String[] { vm.getDisplayName() } ) );
                    }
                }
            }
        }

        // Loop through and set the locks...
        final Object [] aServers = mapOfServers.keySet().toArray();
        for ( int i = 0, nLength = aServers.length ; i < nLength ; ++i ) {
            Server s = (Server)aServers[i];
            // One call per server with the table of that server's members; overrideLock and
            // highPriority pass through unchanged.
            CmdLockViewMember.setViewMemberLocks(s, (Hashtable)mapOfServers.get(s), lockType, overrideLock, highPriority);
        }
    }

    // Returns the live cache-ref collection backing this collection.
    ViewMember_CacheRefCollection getCollection() {
        return m_liveImpl;
    }

    /**
     * Acts only when the context member is an Item whose type has a property registered with
     * Server under its type name: that property is populated on every member, the members go as an
     * Item array to the type's swapInPlace, and the collection is cleared and refilled with the
     * returned items. The collection passed in is the one changed and returned; a null or non-Item
     * context, or no such property, leaves it untouched. Every element must be an Item, or the
     * typed toArray throws ArrayStoreException.
     */
    private static ViewMemberCollection swapInPlace(ViewMemberCollection vms, ViewMember vmContext) {
        if (vmContext instanceof Item) {
            String name = Server.lookUpRegisteredProperty(vmContext.getType().getName());
            final Property ppty = name == null? null: vmContext.getType().getProperties().find(name);
            if(ppty != null) {
                vms.getCache().populate(new PropertyCollection(ppty));
                Item[] items = (Item[])vms.toArray(new Item[vms.size()]);
                Item[] swapIts = ((ViewMember.Type)vmContext.getType()).swapInPlace(null, items);
                // Clearing also empties the ID and name indexes, and the refill through the add
                // override rebuilds them for the returned items.
                vms.clear();
                for(int i = 0; i < swapIts.length; i++) {
                    vms.add(swapIts[i], false);
                }
            }
        }
        return vms;
    }

    /**
     * Maps each member to its server-view peer, skipping a missing or new peer, and groups the
     * peers by server, view and type. Servers that pass the revision check get one history command
     * per type group; others get one command per peer. The container's keys are the peers, and
     * each value is a fresh collection of version members built from the reply.
     */
    public HistoryContainer getHistory() {
        Hashtable svrViews = new Hashtable();

        for (int i = 0; i < size(); i++) {
            ViewMember vmReplica = (ViewMember)get(i);
            ViewMember vmPeer = vmReplica.getView().getPeerViewMemberForServerView(vmReplica);
            if (vmPeer == null || vmPeer.isNew()) {
                continue;
            }
            if (!svrViews.containsKey(vmPeer.getServer())) {
                svrViews.put(vmPeer.getServer(), new Hashtable());
            }
            Hashtable views = (Hashtable)svrViews.get(vmPeer.getServer());
            if (!views.containsKey(vmPeer.getView())) {
                views.put(vmPeer.getView(), new Hashtable());
            }
            Hashtable types = (Hashtable)views.get(vmPeer.getView());
            if (!types.containsKey(vmPeer.getType())) {
                types.put(vmPeer.getType(), new Vector());
            }
            Vector vms = (Vector)types.get(vmPeer.getType());
            vms.add(vmPeer);
        }

        HistoryContainer retVal = new HistoryContainer();

        Object [] servers = svrViews.keySet().toArray();
        for (int i = 0; i < servers.length; i++) {
            Server svr = (Server) servers[i];

            // determine the connection version...
            boolean is193OrGreater = SystemRevisionNumbers.equalOrGreater(
                    svr.getRevisionLevel(), svr.getCommandAPIRevisionLevel(), (short) 100, "1.93");

            Hashtable views = (Hashtable)svrViews.get(svr);
            Object [] vs = views.keySet().toArray();
            for (int j = 0; j < vs.length; j++) {
                View view = (View)vs[j];
                Hashtable types = (Hashtable)views.get(view);
                Object [] ts = types.keySet().toArray();
                for(int k = 0; k < ts.length; k++) {
                    Type t = (Type)ts[k];
                    Vector vms = (Vector)types.get(t);
                    Object [] vmsarr = vms.toArray();
                    if (vmsarr.length == 0)  {
                        continue;
                    }
                    if (is193OrGreater) {
                        // Requests the whole group in one command; time 0 is sent as given and the
                        // view configuration decides whether deleted items may be reported.
                        CmdGetHistory cmd = new CmdGetHistory(svr, vmsarr, 0, view.getConfiguration().supportsDeletedItems());
                        cmd.execute(
                                svr.useConnection(),
                                svr.getSession().getID(),
                                svr.getViewSession(view).getID(),
                                t.getClassID());
                        // Versions for each peer are pulled from the single reply by that peer's
                        // ID.
                        for(int m=0; m<vmsarr.length; m++) {
                            ViewMember vm = (ViewMember)vmsarr[m];
                            // Pass the parent folder of an embodied item on to its versions.
                            Folder parent = null;
                            // Only embodied items pass a parent folder on to their versions;
                            // disembodied ones get none.
                            if (vm instanceof Item && !vm.isDisembodied()) {
                                parent = ((Item)vm).getParentFolder();
                            }
                            // On this path versions are built with the disembodied flag false and
                            // cached data set, then wrapped in a new writable collection stored
                            // under the peer.
                            Vector versions = cmd.getVersions(svr, vm.getID(), vm.getType(), parent, vm.getView(), false, true);
                            ViewMemberCollection histCol = new ViewMemberCollection();
                            histCol.addAll(versions, false);
                            retVal.m_histories.put(vm, histCol);
                        }
                    } else {
                        // Servers that fail the revision check get one command per peer, sent with
                        // its command ID; versions here carry the peer's disembodied flag.
                        for(int m=0; m<vmsarr.length; m++) {
                            ViewMember vm = (ViewMember)vmsarr[m];
                            CmdGetHistory cmd = new CmdGetHistory(
                                    vm.getCommandVMID(),
                                    0,
                                    vm.getView().getConfiguration().supportsDeletedItems()
                                    );
                            cmd.execute(
                                    svr.useConnection(),
                                    svr.getSession().getID(),
                                    svr.getViewSession(view).getID(),
                                    t.getClassID());
                            Folder parent = null;
                            if (vm instanceof Item && !vm.isDisembodied()) {
                                parent = ((Item)vm).getParentFolder();
                            }
                            Vector versions = cmd.getVersions(svr, vm.getID(), vm.getType(), parent, vm.getView(), vm.isDisembodied(), true);
                            // The array constructor leaves the collection writable;
                            // HistoryContainer.getHistory makes it read-only when it is handed
                            // out.
                            ViewMemberCollection histCol = new ViewMemberCollection((ViewMember[])versions.toArray(new ViewMember[0]));
                            retVal.m_histories.put(vm, histCol);
                        }
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Maps members to their version collections; the package-private constructor means callers
     * outside the package obtain one only from getHistory.
     */
    public static final class HistoryContainer {
        private Hashtable m_histories = new Hashtable();

        HistoryContainer() {
        }
        void setHistory(ViewMember key, ViewMemberCollection histDetails) {
            m_histories.put(key, histDetails);
        }

        /**
         * A null or unknown key yields a new empty collection. Otherwise the stored collection
         * itself is returned, not a copy: for a disembodied key each version in it is marked
         * disembodied, swapInPlace may replace its items, and it is left read-only, so a later
         * call sees those changes.
         */
        public ViewMemberCollection getHistory(ViewMember key) {
            ViewMemberCollection retVal = new ViewMemberCollection();
            if (key != null && m_histories.containsKey(key)) {
                retVal = (ViewMemberCollection)m_histories.get(key);
            }
            if (key != null && key.isDisembodied()) {
                ViewMember[] histArray = (ViewMember[])retVal.toArray(new ViewMember[0]);
                for(int i=0;i<histArray.length;i++) {
                    histArray[i].setDisembodied(true);
                }
            }
            retVal = swapInPlace(retVal, key);
            retVal.setReadOnly(true);
            return retVal;
        }
    }

    /**
     * Uses the same peer grouping as getHistory. Each type group is sent in one
     * CmdGetViewMemberBehavior, using the view session of the group's first peer and the server's
     * PROJECT component ID, and every reply table is merged into one container keyed by peer.
     */
    public BehaviorContainer getViewMemberBehavior() {
        Hashtable svrViews = new Hashtable();

        for (int i = 0; i < size(); i++) {
            ViewMember vmReplica = (ViewMember)get(i);
            ViewMember vmPeer = vmReplica.getView().getPeerViewMemberForServerView(vmReplica);
            if (vmPeer == null || vmPeer.isNew()) {
                continue;
            }
            if (!svrViews.containsKey(vmPeer.getServer())) {
                svrViews.put(vmPeer.getServer(), new Hashtable());
            }
            Hashtable views = (Hashtable)svrViews.get(vmPeer.getServer());
            if (!views.containsKey(vmPeer.getView())) {
                views.put(vmPeer.getView(), new Hashtable());
            }
            Hashtable types = (Hashtable)views.get(vmPeer.getView());
            if (!types.containsKey(vmPeer.getType())) {
                types.put(vmPeer.getType(), new Vector());
            }
            Vector vms = (Vector)types.get(vmPeer.getType());
            vms.add(vmPeer);
        }

        BehaviorContainer retVal = new BehaviorContainer();

        Object [] servers = svrViews.keySet().toArray();
        for (int i = 0; i < servers.length; i++) {
            Server svr = (Server) servers[i];

            Hashtable views = (Hashtable) svrViews.get(svr);
            Object [] vs = views.keySet().toArray();
            for (int j = 0; j < vs.length; j++) {
                Hashtable types = (Hashtable)views.get(vs[j]);
                Object [] ts = types.keySet().toArray();
                for(int k = 0; k < ts.length; k++) {
                    Type t  = (Type)ts[k];
                    Vector vms = (Vector)types.get(t);
                    if (vms.size() == 0) {
                        continue;
                    }
                    CmdGetViewMemberBehavior getVMBehavior = new CmdGetViewMemberBehavior(svr, vms);
                    getVMBehavior.execute(svr.useConnection(), svr.getSession().getID(), svr.getViewSession(((ViewMember)vms.get(0)).getView()).getID(), svr.getComponentID(ServerComponentInfo.PROJECT));
                    retVal.m_behaviors.putAll(getVMBehavior.getAllBehaviors());
                }
            }
        }
        return retVal;
    }
    /**
     * Null until the first (View, Type) or no-argument construction fills it through classForName.
     */
    static Class viewMemberClass;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError whose cause is the
     * original, so the constructors need no throws clause.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * A map of member to behavior; getBehavior returns null for a null or unknown key, and
     * setBehavior ignores a null key or behavior, which Hashtable could not store anyway.
     */
    public static final class BehaviorContainer {
        private Hashtable m_behaviors = new Hashtable();
        public ViewMemberBehavior getBehavior(ViewMember addItemInto) {
            ViewMemberBehavior tnb = null;
            if (addItemInto != null && m_behaviors.containsKey(addItemInto)) {
                tnb = (ViewMemberBehavior)m_behaviors.get(addItemInto);
            }
            return tnb;
        }
        public void setBehavior(ViewMember addItemInto, ViewMemberBehavior preview) {
            if (addItemInto != null && preview != null) {
                m_behaviors.put(addItemInto, preview);
            }
        }
    }

    /**
     * Each key is mapped to its peer, and the behavior stored under that key is sent for the peer.
     */
    public static void setViewMemberBehavior(BehaviorContainer bcTree) {
        // Keys whose peer is missing or new are dropped; the rest are grouped by server, view and
        // type of the peer, and one set command goes out per group in the session of that group's
        // view.
        Hashtable svrViews = new Hashtable();
        Hashtable fsStorage = bcTree.m_behaviors;
        Object [] viewMembers = fsStorage.keySet().toArray();
        for (int i = 0; i < viewMembers.length; i++) {
            ViewMember vmReplica = (ViewMember)viewMembers[i];
            ViewMember vmPeer = vmReplica.getView().getPeerViewMemberForServerView(vmReplica);
            if (vmPeer == null || vmPeer.isNew()) {
                continue;
            }
            if (!svrViews.containsKey(vmPeer.getServer())) {
                svrViews.put(vmPeer.getServer(), new Hashtable());
            }
            Hashtable views = (Hashtable)svrViews.get(vmPeer.getServer());
            if (!views.containsKey(vmPeer.getView())) {
                views.put(vmPeer.getView(), new Hashtable());
            }
            Hashtable types = (Hashtable)views.get(vmPeer.getView());
            if (!types.containsKey(vmPeer.getType())) {
                types.put(vmPeer.getType(), new Hashtable());
            }
            Hashtable vms = (Hashtable)types.get(vmPeer.getType());
            // If two keys share a peer, the later key's behavior replaces the earlier one in this
            // group.
            vms.put(vmPeer, fsStorage.get(vmReplica));
        }
        Object [] servers = svrViews.keySet().toArray();
        for (int i = 0; i < servers.length; i++) {
            Server svr = (Server) servers[i];

            Hashtable views = (Hashtable) svrViews.get(svr);
            Object [] vs = views.keySet().toArray();
            for (int j = 0; j < vs.length; j++) {
                View view = (View)  vs[j];
                Hashtable types = (Hashtable)views.get(vs[j]);
                Object [] ts = types.keySet().toArray();
                for(int k = 0; k < ts.length; k++) {
                    Type t  = (Type)ts[k];
                    Hashtable vms = (Hashtable)types.get(t);
                    if (vms.size() == 0) {
                        continue;
                    }
                    CmdSetViewMemberBehavior getTypeBehavior = new CmdSetViewMemberBehavior(svr, vms);
                    getTypeBehavior.execute(svr.useConnection(), svr.getSession().getID(), svr.getViewSession(view).getID(), svr.getComponentID(ServerComponentInfo.PROJECT));
                }
            }
        }
    }

    /**
     * Requests behaviors for a list of members and reads one ViewMemberBehavior per member. push
     * and pop both walk m_vms in the same Vector order, so the n-th reply is stored under the n-th
     * member; the reply must follow the request order for behaviors to land on the right members.
     */
    private static final class CmdGetViewMemberBehavior extends CommandMacro {
        private boolean m_cmdHasBulkSupport = true;
        private Hashtable m_vmBehaviors = new Hashtable();
        private Vector m_vms = new Vector();
        /**
         * The server argument is not stored; bulk support starts true, so isBulkCommand depends
         * only on the member count.
         */
        public CmdGetViewMemberBehavior(Server svr) {
        }

        public CmdGetViewMemberBehavior(Server svr, Vector vmCollection) {
            this(svr);
            m_vms = vmCollection;
        }

        public boolean isRetrySupported() {
            return true;
        }

        /**
         * With one member no count is written and only its ID goes out; with three, the count 3
         * precedes the three IDs.
         */
        public boolean isBulkCommand() {
            return m_cmdHasBulkSupport && m_vms.size() > 1;
        }


        public void push(final Command cmd) throws IOException {
            if (isBulkCommand()) {
                cmd.writeInt(m_vms.size());
            }
            Object [] vms = m_vms.toArray();
            for(int i=0; i<vms.length; i++) {
                ViewMember vmBehave = (ViewMember)vms[i];
                // Members are identified on the wire by command ID, not by getID.
                cmd.writeInt(vmBehave.getCommandVMID());
            }
        }

        public void pop(final Command cmd) throws IOException {
            Object [] vms = m_vms.toArray();
            for(int i=0; i<vms.length; i++) {
                ViewMember vmBehave = (ViewMember)vms[i];
                ViewMemberBehavior vmb = new ViewMemberBehavior();
                vmb.readGuts(cmd);
                m_vmBehaviors.put(vmBehave, vmb);
            }
        }

        /**
         * @return Returns the m_vmBehaviors.
         */
        public Hashtable getAllBehaviors() {
            // Returns the command's own table, not a copy; getViewMemberBehavior merges it into
            // its container.
            return this.m_vmBehaviors;
        }
        private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 0, 10060, "PROJ_CMD_GET_ITEM_PROPERTIES");

        CommandRoute getCommandRoute() {
            return m_route;
        }
    }

    /**
     * Sends each peer's command ID followed by its behavior, in the Hashtable's key order; the
     * count is prefixed only when more than one peer is sent, matching isBulkCommand, and pop
     * reads nothing back.
     */
    private static final class CmdSetViewMemberBehavior extends CommandMacro {
        private boolean m_cmdHasBulkSupport;
        private Hashtable m_vms = new Hashtable();
        /**
         * The server argument is not stored; bulk support is always set true here.
         */
        public CmdSetViewMemberBehavior(Server svr) {
            m_cmdHasBulkSupport = true;
        }

        public CmdSetViewMemberBehavior(Server svr, Hashtable vmColl) {
            this(svr);
            m_vms = vmColl;
        }

        public boolean isRetrySupported() {
            return true;
        }

        public void push(final Command cmd) throws IOException {
            if (isBulkCommand()) {
                cmd.writeInt(m_vms.size());
            }
            Object [] vms = m_vms.keySet().toArray();
            for(int i=0; i<vms.length; i++) {
                ViewMember vmBehave = (ViewMember)vms[i];
                cmd.writeInt(vmBehave.getCommandVMID());
                ViewMemberBehavior tnb = (ViewMemberBehavior)m_vms.get(vmBehave);
                tnb.writeGuts(cmd);
            }
        }

        public void pop(final Command cmd) throws IOException {
        }

        public boolean isBulkCommand() {
            return m_cmdHasBulkSupport && m_vms.size() > 1;
        }

        private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 0, 10061, "PROJ_CMD_SET_ITEM_PROPERTIES");

        CommandRoute getCommandRoute() {
            return m_route;
        }
    }


    /**
     * A null or unsaved label returns an empty writable collection without contacting any server;
     * otherwise the label ID becomes the snapshot configuration.
     */
    public ViewMemberCollection getFromHistory(Label label) {
        if (label == null || label.isNew()) {
            return (new ViewMemberCollection());
        }

        ViewMemberConfig vmc = new ViewMemberConfig();
        vmc.setLabel(label.getID());

        return getFromHistory(vmc);
    }

    /**
     * The time stamp is stored in the configuration in its OA time form.
     */
    public ViewMemberCollection getFromHistory(DateTime timeStamp) {
        if (timeStamp == null) {
            return (new ViewMemberCollection());
        }

        ViewMemberConfig vmc = new ViewMemberConfig();
        vmc.setTime(timeStamp.toOATime());

        return getFromHistory(vmc);
    }

    /**
     * A null state returns an empty writable collection; otherwise the state's ID selects the
     * snapshot.
     */
    public ViewMemberCollection getFromHistory(PromotionState pState) {
        if (pState == null) {
            return (new ViewMemberCollection());
        }

        ViewMemberConfig vmc = new ViewMemberConfig();
        vmc.setPromotion(pState.getID());

        return getFromHistory(vmc);
    }

    /**
     * Looks up each member's peer as it stood under the given configuration. Peers are grouped by
     * server, view and type; a group goes out in one bulk command when the server passes the
     * revision check and holds more than one peer, otherwise each peer is sent alone. The results
     * are new member objects built by the command, gathered into one collection returned
     * read-only.
     */
    ViewMemberCollection getFromHistory(ViewMemberConfig vmc) {
        Hashtable svrViews = new Hashtable();

        for (int i = 0; i < size(); i++) {
            ViewMember vmReplica = (ViewMember)get(i);
            ViewMember vmPeer = vmReplica.getView().getPeerViewMemberForServerView(vmReplica);
            if (vmPeer == null || vmPeer.isNew()) {
                continue;
            }
            if (!svrViews.containsKey(vmPeer.getServer())) {
                svrViews.put(vmPeer.getServer(), new Hashtable());
            }
            Hashtable views = (Hashtable)svrViews.get(vmPeer.getServer());
            if (!views.containsKey(vmPeer.getView())) {
                views.put(vmPeer.getView(), new Hashtable());
            }
            Hashtable types = (Hashtable)views.get(vmPeer.getView());
            if (!types.containsKey(vmPeer.getType())) {
                types.put(vmPeer.getType(), new Vector());
            }
            Vector vms = (Vector)types.get(vmPeer.getType());
            vms.add(vmPeer);
        }

        //return values...
        ViewMemberCollection retVal = new ViewMemberCollection();

        Object [] servers = svrViews.keySet().toArray();
        for (int i = 0; i < servers.length; i++) {
            Server svr = (Server) servers[i];

            // determine the connection version...
            boolean is193OrGreater = SystemRevisionNumbers.equalOrGreater(
                    svr.getRevisionLevel(), svr.getCommandAPIRevisionLevel(), (short) 100, "1.93");


            Hashtable views = (Hashtable)svrViews.get(svr);
            Object [] vs = views.keySet().toArray();
            for (int j = 0; j < vs.length; j++) {
                View view = (View)vs[j];
                Hashtable types = (Hashtable)views.get(vs[j]);
                Object [] ts = types.keySet().toArray();
                for(int k = 0; k < ts.length; k++) {
                    Type t  = (Type)ts[k];
                    // Reaches the same Vector as types.get(t).
                    Vector vms = (Vector)((Hashtable)((Hashtable)svrViews.get(svr)).get(vs[j])).get(t);
                    if (vms.size() == 0) {
                        continue;
                    }
                    // A one-peer group takes the per-peer path even on a server that passes the
                    // check, so whenever the bulk constructor is used here the command's
                    // isBulkCommand is true.
                    if (is193OrGreater && vms.size() != 1) {
                        CmdGetViewMemberFromHistory cmd = new CmdGetViewMemberFromHistory(vms, vmc);
                        cmd.execute(svr.useConnection(),
                                    svr.getSession().getID(),
                                    svr.getViewSession(view).getID(),
                                    t.getClassID());
                        ViewMemberCollection results = cmd.getResults();
                        retVal.addAll(results, false);
                    } else {
                        for(int m=0; m<vms.size(); m++) {
                            ViewMember vm = (ViewMember)vms.get(m);
                            CmdGetViewMemberFromHistory cmd = new CmdGetViewMemberFromHistory(vm, vmc);
                            try {
                                cmd.execute(svr.useConnection(),
                                            svr.getSession().getID(),
                                            svr.getViewSession(view).getID(),
                                            t.getClassID());
                            } catch(ServerException e) {
                                // Only a security failure stops the whole call; any other server
                                // error for one peer is swallowed and the loop goes on after
                                // adding whatever results that command holds.
                                if (e.getClassName().equals("CStSecurityException")) {
                                    throw e;
                                }
                            }
                            ViewMemberCollection results = cmd.getResults();
                            retVal.addAll(results, false);
                        }
                    }
                }
            }
        }

        // make this collection read-only!
        retVal.setReadOnly(true);
        return retVal;
    }

    public ViewMemberCollection reverse() {
        // Hands the base reverse an empty collection of this class to fill, so the result is again
        // a ViewMemberCollection.
        return (ViewMemberCollection)super.reverse(new ViewMemberCollection());
    }

    private ViewMember [] sort(SortCompare comparer) {
        // The base sort fills a fresh ViewMemberCollection; its elements are copied into a typed
        // array so callers get ViewMember[] directly.
        Object [] obj_items = sort(comparer, new ViewMemberCollection());
        ViewMember [] items_no_type = new ViewMember[obj_items.length];
        for ( int i = 0 ; i < obj_items.length ; ++i ) {
            items_no_type[i] = (ViewMember)obj_items[i];
        }
        return items_no_type;
    }


    /**
     * Retrieves a ViewMember whose display name matches the given string,
     * ignoring case.
     *
     * This call may have the side effect of populating the first descriptor
     * property of the members of this collection.
     *
     */
    public ViewMember getViewMember( final String logicalArtifactID ) {
        return find( logicalArtifactID, true );
    }

    /**
     * Retrieves a ViewMember associated with a specified artifact identifier
     * from the collection.
     *
     */
    public ViewMember getViewMember( final int artifactID ) {
        // Reads only the ID index; no populate or server call happens.
        return find( artifactID );
    }


    /**
     * Looks the name up in the name index first. On a miss it gathers the first descriptor of each
     * member's type, once per property ID, populates them for the whole collection, re-indexes
     * every member under its display name and lowercase form, and looks again; a name still
     * missing returns null, and each such miss repeats the populate. A member named "Readme.TXT"
     * is indexed as "Readme.TXT" and "readme.txt", so find("README.txt", true) finds it but
     * find("README.txt", false) does not.
     */
    public ViewMember find(String logicalID, boolean ignoreCase) {
        if(logicalID == null) {
            // A null name throws IllegalArgumentException before either index is touched.
            throw new IllegalArgumentException();
        }
        String displayName = ignoreCase ? logicalID.toLowerCase() : logicalID;
        ViewMember obj = (ViewMember) m_vmsByName.get(displayName);
        if (obj != null) {
            return obj;
        }
        // Populate the first descriptor of each type, then index the members by display name.
        PropertyCollection nameProps = new PropertyCollection();
        Object [] vm_objs = toArray();
        for(int i=0;i<vm_objs.length;i++) {
            ViewMember vm = (ViewMember)vm_objs[i];
            Property [] desc = vm.getType().getDescriptors();
            if (desc != null && desc.length > 0) {
                if (!nameProps.contains(new Integer(desc[0].getID()))) {
                    nameProps.add(desc[0], false);
                }
            }
        }
        // The service from getCache decides how: a live collection populates through its backing
        // refs, a plain one per server.
        getCache().populate(nameProps);
        Object [] vms_arry = toArray();

        for(int j=0;j<vms_arry.length;j++) {
            ViewMember c = (ViewMember)vms_arry[j];
            m_vmsByName.put(c.getDisplayName(false), c);
            m_vmsByName.put(c.getDisplayName(false).toLowerCase(), c);
        }
        return (ViewMember) m_vmsByName.get(displayName);
    }

    /**
     * A String is taken as a display name and matched ignoring case, which may trigger find's
     * populate; an Integer is matched by member ID; anything else goes to the base contains. So
     * contains(Integer.valueOf(42)) is true when a member with ID 42 is held, though the Integer
     * itself is not an element.
     */
    public boolean contains(Object oID) {
        if (oID instanceof String) {
            return find((String) oID, true) != null;
        }
        else if (oID instanceof Integer) {
            return find(((Integer)oID).intValue()) != null;
        }
        else {
            return super.contains(oID);
        }
    }

    /**
     * Indexes the member by ID whenever the base add accepts it. The name is indexed only when the
     * member's data is fully cached or its type's descriptors are populated; otherwise, or when
     * getDisplayName throws a RuntimeException, the member is reachable by ID only until find
     * re-indexes names on a miss.
     */
    protected boolean add(Object o, boolean fireEvent) {
        boolean retVal = super.add(o, fireEvent);
        if (retVal) {
            ViewMember vm = (ViewMember)o;
            m_vmsByID.put(new Integer(vm.getID()), o);
            boolean populated = false;
            ViewMember.ViewMember_Data vmData = (ViewMember.ViewMember_Data)vm.getCachedObject();
            if (vmData != null && vmData.isFull()) {
                populated = true;
            }
            else {
                Property [] desc = vm.getType().getDescriptors();
                populated = vm.isPopulated(desc);
            }
            if (populated) {
                try {
                    String displayName = vm.getDisplayName(false);
                    m_vmsByName.put(displayName, vm);
                    m_vmsByName.put(displayName.toLowerCase(), vm);
                }
                catch (RuntimeException e) {
                    //eat it...
                }
            }
        }
        return retVal;
    }

    /**
     * Undoes what add recorded: the ID key goes whenever the base returns an element, and the name
     * keys go when the descriptors are populated; a RuntimeException from getDisplayName leaves
     * the name keys in place.
     */
    protected Object removeElementAt(int index) {
        Object retVal = super.removeElementAt(index);
        if (retVal != null) {
            ViewMember vm = (ViewMember)retVal;
            m_vmsByID.remove(new Integer(vm.getID()));
            boolean populated = vm.isPopulated(vm.getType().getDescriptors());
            if (populated) {
                try {
                    m_vmsByName.remove(vm.getDisplayName(false));
                    m_vmsByName.remove(vm.getDisplayName(false).toLowerCase());
                }
                catch (RuntimeException e) {
                    //eat it...
                }
            }
        }
        return retVal;
    }


    /**
     * Never populates or contacts a server; returns null when no member has that ID.
     */
    public ViewMember find(int viewMemberID) {
        return (ViewMember)m_vmsByID.get(new Integer(viewMemberID));
    }

    /**
     * Returns an array of view members in the collection sorted
     * based on their display names.
     *
     * @param ignoreCase a boolean flag indicating whether the
     * display names are compared ignoring case.
     *
     * @return sorted array of view members.
     */
    public ViewMember [] sort(boolean ignoreCase) {
        return sort(new SortCompareEx(ignoreCase));
    }

    /**
     * Returns an array of view members in the collection sorted
     * based on their IDs.
     *
     * @return sorted array of view members.
     */
    public ViewMember [] sort() {
        return sort(new SortCompareExID());
    }

    /**
     * Sends one CmdListSetRead per server, view and type group of peers, carrying the command IDs
     * of every peer in the group and the isRead flag. Peers that are missing, new, deleted or of a
     * File type are skipped, so a collection holding only files sends nothing.
     */
    public void modifyReadStatus(boolean isRead) {
        Hashtable svrViews = new Hashtable();
        for (int i = 0; i < size(); i++) {
            ViewMember vmReplica = (ViewMember)get(i);
            ViewMember vmPeer = vmReplica.getView().getPeerViewMemberForServerView(vmReplica);
            if (vmPeer == null || vmPeer.isNew() || vmPeer.isDeleted() || vmPeer.getType() instanceof File.Type) {
                continue;
            }
            if (!svrViews.containsKey(vmPeer.getServer())) {
                svrViews.put(vmPeer.getServer(), new Hashtable());
            }
            Hashtable views = (Hashtable)svrViews.get(vmPeer.getServer());
            if (!views.containsKey(vmPeer.getView())) {
                views.put(vmPeer.getView(), new Hashtable());
            }
            Hashtable types = (Hashtable)views.get(vmPeer.getView());
            if (!types.containsKey(vmPeer.getType())) {
                types.put(vmPeer.getType(), new Vector());
            }
            Vector vms = (Vector)types.get(vmPeer.getType());
            vms.add(vmPeer);
        }

        Object [] servers = svrViews.keySet().toArray();
        for (int i = 0; i < servers.length; i++) {
            Server svr = (Server) servers[i];
            Hashtable views = (Hashtable)svrViews.get(svr);
            Object [] vs = views.keySet().toArray();
            for (int j = 0; j < vs.length; j++) {
                View view = (View)vs[j];
                Hashtable types = (Hashtable)views.get(vs[j]);
                Object [] ts = types.keySet().toArray();
                for(int k = 0; k < ts.length; k++) {
                    Type t = (Type)ts[k];
                    Vector vms = (Vector)types.get(t);
                    // Command IDs are collected in the group's Vector order.
                    int [] cmdVMIDs = new int [vms.size()];
                    for (int idx = 0; idx < vms.size(); idx++) {
                        cmdVMIDs[idx] = ((ViewMember)vms.get(idx)).getCommandVMID();
                    }
                    ViewMember.CmdListSetRead cmdSetRead = new ViewMember.CmdListSetRead(cmdVMIDs, isRead);
                    cmdSetRead.execute(svr.useConnection(), svr.getSession().getID(), svr.getViewSession(view).getID(), t.getClassID());
                }
            }
        }
    }

    /**
     * Same grouping and one command per group as modifyReadStatus, but File types are included and
     * each group goes out as a CmdSetBookmark; the isRead argument is sent as the bookmark flag.
     */
    public void modifyBookmark(boolean isRead) {
        Hashtable svrViews = new Hashtable();
        for (int i = 0; i < size(); i++) {
            ViewMember vmReplica = (ViewMember)get(i);
            ViewMember vmPeer = vmReplica.getView().getPeerViewMemberForServerView(vmReplica);
            if (vmPeer == null || vmPeer.isNew() || vmPeer.isDeleted()) {
                continue;
            }
            if (!svrViews.containsKey(vmPeer.getServer())) {
                svrViews.put(vmPeer.getServer(), new Hashtable());
            }
            Hashtable views = (Hashtable)svrViews.get(vmPeer.getServer());
            if (!views.containsKey(vmPeer.getView())) {
                views.put(vmPeer.getView(), new Hashtable());
            }
            Hashtable types = (Hashtable)views.get(vmPeer.getView());
            if (!types.containsKey(vmPeer.getType())) {
                types.put(vmPeer.getType(), new Vector());
            }
            Vector vms = (Vector)types.get(vmPeer.getType());
            vms.add(vmPeer);
        }

        Object [] servers = svrViews.keySet().toArray();
        for (int i = 0; i < servers.length; i++) {
            Server svr = (Server) servers[i];
            Hashtable views = (Hashtable)svrViews.get(svr);
            Object [] vs = views.keySet().toArray();
            for (int j = 0; j < vs.length; j++) {
                View view = (View)vs[j];
                Hashtable types = (Hashtable)views.get(vs[j]);
                Object [] ts = types.keySet().toArray();
                for(int k = 0; k < ts.length; k++) {
                    Type t = (Type)ts[k];
                    Vector vms = (Vector)types.get(t);
                    int [] cmdVMIDs = new int [vms.size()];
                    for (int idx = 0; idx < vms.size(); idx++) {
                        cmdVMIDs[idx] = ((ViewMember)vms.get(idx)).getCommandVMID();
                    }
                    ViewMember.CmdSetBookmark cmdSetBmark = new ViewMember.CmdSetBookmark(cmdVMIDs, isRead);
                    cmdSetBmark.execute(svr.useConnection(), svr.getSession().getID(), svr.getViewSession(view).getID(), t.getClassID());
                }
            }
        }
    }

    /**
     * Both indexes are emptied after the base clear, so find and find(int) cannot return members
     * that are no longer held.
     */
    public void clear() {
        super.clear();
        m_vmsByName.clear();
        m_vmsByID.clear();
    }

    /**
     * Orders by getDisplayName(), with compareToIgnoreCase or compareTo chosen at construction.
     * Ignoring case, "apple" sorts before "Banana"; with case, "Banana" sorts first because
     * uppercase letters have lower char values.
     */
    private static final class SortCompareEx implements SortCompare {
        private final boolean ignoreCase;

        private SortCompareEx(boolean ignoreCase) {
            this.ignoreCase = ignoreCase;
        }

        public int compare(Object aObject1, Object aObject2) {
            int result;
            if (ignoreCase) {
                result = ((ViewMember)aObject1).getDisplayName().compareToIgnoreCase(
                        ((ViewMember)aObject2).getDisplayName());
            }
            else {
                result = ((ViewMember)aObject1).getDisplayName().compareTo(
                        ((ViewMember)aObject2).getDisplayName());
            }
            return result;
        }
    }

    /**
     * Orders by ascending getVMID using the sign of the difference: VMIDs 3 and 8 give -5, so 3
     * comes first.
     */
    private static final class SortCompareExID implements SortCompare {
        public int compare(Object aObject1, Object aObject2) {
            return ((ViewMember)aObject1).getVMID() - ((ViewMember)aObject2).getVMID();
        }
    }


    /**
     * Routes every call to the collection's m_liveImpl, turning property collections into name
     * arrays and, where a notifier is needed, fetching the view's notifier for the live type;
     * getCache creates it only when m_liveImpl is set.
     */
    static final class CacheServiceEx01 implements CacheService {
        private final ViewMemberCollection m_vmc;
        CacheServiceEx01( ViewMemberCollection vmc ) {
            m_vmc = vmc;
        }

        /**
         * Populates the specified property values for this ViewMember collection.
         *
         */
        public void populate(PropertyCollection propNames_t) {
            ViewMemberEventNotifier observer = m_vmc.m_liveImpl.getView().getViewMemberNotifier(m_vmc.m_liveImpl.getType(), false);
            m_vmc.m_liveImpl.populate(m_vmc.toPropertyNames(propNames_t), observer);
        }

        /**
         * Check if the elements of this ViewMember collection are populated.
         * @return true if populated, false otherwise
         */
        public boolean areElementsPopulated() {
            return m_vmc.m_liveImpl.isPopulated();
        }

        /**
         * Check if this ViewMember collection is populated with the specified properties.
         *
         * @param propNames_t property values required in the populated result
         * @return true if populated, false otherwise
         */
        public boolean isPopulated(PropertyCollection propNames_t) {
            // Unlike the other calls, this one passes the Property objects themselves rather than
            // their names.
            return m_vmc.m_liveImpl.isPopulated( (Property[])propNames_t.toArray(new Property[0]) );
        }

        /**
         * Check if the specific properties of this ViewMember collection are in
         * need of refresh.
         *
         * @param propNames_t property values required in the refresh result
         * @return true if needs refresh, false otherwise
         */
        public boolean isRefreshRequired (PropertyCollection propNames_t) {
            return m_vmc.m_liveImpl.isRefreshRequired(m_vmc.toPropertyNames(propNames_t));
        }

        /**
         * Refreshes the cache for this ViewMember collection and the elements.
         *
         * @param propNames_t property values required in the refresh result
         *
         */
        public void refresh(PropertyCollection propNames_t) {
            // The public form always lets the live refresh generate events.
            refresh(propNames_t, true);
        }

        /**
         * After the live refresh, this collection is brought into line with the refs: the refs are
         * added, then everything not among them is dropped. Holding A and B with refs B and C,
         * adding brings in C and retaining drops A, leaving B and C. Read-only is lifted for this
         * and set to true at the end; generateEvent reaches only the live refresh.
         */
        void refresh(PropertyCollection propNames_t, boolean generateEvent) {
            ViewMemberEventNotifier observer = m_vmc.m_liveImpl.getView().getViewMemberNotifier(m_vmc.m_liveImpl.getType(), false);
            m_vmc.m_liveImpl.refresh(m_vmc.toPropertyNames(propNames_t), observer, generateEvent);
            m_vmc.setReadOnly(false);
            // Add all of the data elements: after the refresh has run, the refs collection
            // will have all of the new elements.  Just add them.
            Object [] dataObjs = m_vmc.m_liveImpl.getRefs();
            m_vmc.addAll(dataObjs, false);
            // Remove any items from this collection that are not in getRefs
            Vector copy = new Vector();
            // The refs array is copied into a Vector because retainAll takes a collection.
            ViewMember_CacheRefCollection.copyInto(dataObjs, copy);
            m_vmc.retainAll(copy);
            m_vmc.setReadOnly(true);
        }

        /**
         * Check whether the cache of this ViewMember collection has been discarded.
         *
         */
        public boolean isDiscarded() {
            // Reports discarded whenever the live collection is empty, so a live collection with
            // no members also counts as discarded.
            return m_vmc.m_liveImpl.isEmpty();
        }

        /**
         * Clears the cache for this ViewMember collection.
         */
        public void discard() {
            // The live cache is discarded for every collection, but only TraceCollection and
            // ChangePackageCollection instances also empty their own elements, with read-only
            // lifted and restored around the clear.
            m_vmc.m_liveImpl.discard();
            if (m_vmc instanceof TraceCollection || m_vmc instanceof ChangePackageCollection) {
                m_vmc.setReadOnly(false);
                m_vmc.clear();
                m_vmc.setReadOnly(true);
            }
        }

        /**
         * Check if this ViewMember collection is populated with the default properties.
         * @return true if populated, false otherwise
         */
        public boolean isPopulated() {
            // The no-argument forms here and below pass an empty PropertyCollection to their
            // property-taking counterparts.
            return isPopulated(new PropertyCollection());
        }

        /**
         * Check if this ViewMember collection is in need of refresh.
         */
        public boolean isRefreshRequired () {
            return isRefreshRequired(new PropertyCollection());
        }

        /**
         * Populates the default property values for this ViewMember collection.
         */
        public void populate() {
            populate(new PropertyCollection());
        }

        /**
         * Refreshes the cache for this ViewMember collection and the elements.
         */
        public void refresh() {
            refresh(new PropertyCollection());
        }
    }

    /**
     * Serves collections with no live backing by acting on the members themselves: populate groups
     * them by the server of each member's project, refresh and isRefreshRequired group their peers
     * by view-member cache, and the state checks ask each member.
     */
    private static final class CacheServiceEx02 implements CacheService {
        private final ViewMemberCollection m_vmc;
        CacheServiceEx02(ViewMemberCollection vmc) {
            m_vmc = vmc;
        }

        /**
         * Populates the specified property values for this ViewMember collection,
         * grouping the members by server.
         */
        public void populate(PropertyCollection propNames_t) {
            //group by server...
            Hashtable svrLists = new Hashtable();
            Object [] vms = m_vmc.toArray();
            for (int i = 0; i < vms.length; i++) {
                ViewMember vmRef = (com.cylavan.ViewMember)vms[i];
                // Grouped by the server of the member's project rather than by getServer.
                Server svr = vmRef.getProject().getServer();
                if (!svrLists.containsKey(svr)) {
                    svrLists.put(svr, new Vector());
                }
                Vector vmList = (Vector) svrLists.get(svr);
                vmList.addElement(vmRef);
            }
            // The names are computed once and shared by every server's request.
            String [] requestedProperties = m_vmc.toPropertyNames(propNames_t);
            Object [] svrObjects = svrLists.keySet().toArray();
            for (int i = 0; i < svrObjects.length; i++) {
                Server svr = (Server) svrObjects[i];
                Vector vmColln = (Vector) svrLists.get(svr);
                PopulateViewMembers pop_vm = new PopulateViewMembers(svr);
                // One PopulateViewMembers per server, each given only that server's members.
                pop_vm.populateValues(vmColln, requestedProperties, true);
            }
        }

        /**
         * Check if the elements of this ViewMember collection are populated.
         * @return true if populated, false otherwise
         */
        public boolean areElementsPopulated() {
            // Reports true for any non-empty collection without checking what the members hold; an
            // empty one gives false.
            return m_vmc.size() > 0;
        }

        /**
         * Check if this ViewMember collection is populated with the specified properties.
         *
         * @param propNames_t property values required in the populated result
         * @return true if populated, false otherwise
         */
        public boolean isPopulated(PropertyCollection propNames_t) {
            // Every member must hold all the properties; the first one that does not ends the
            // loop, and an empty collection returns true.
            Object [] vms = m_vmc.toArray();
            for (int i = 0; i < vms.length; i++) {
                ViewMember viewMember = (ViewMember)vms[i];
                if (!viewMember.isPopulated( (Property[])propNames_t.toArray(new Property[0]) )) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Check if the specific properties of this ViewMember collection are in
         * need of refresh.
         *
         * @param propNames_t property values required in the refresh result
         * @return true if needs refresh, false otherwise
         */
        public boolean isRefreshRequired (PropertyCollection propNames_t) {
            // Asks the cache of each group's first peer about the whole group and stops at the
            // first group needing a refresh; members with no peer take no part, so a collection
            // without peers returns false.
            String [] requestedProperties = m_vmc.toPropertyNames(propNames_t);
            Vector [] groupedVMs = m_vmc.getViewMembersByViewMemberCache();
            for (int i = 0; i < groupedVMs.length; i++) {
                Vector vms = groupedVMs[i];
                if (vms.size() > 0) {
                    ViewMember firstViewMember = (ViewMember)vms.elementAt(0);
                    ViewMember.ViewMember_Cache vmCache = m_vmc.getViewMemberCache(firstViewMember);
                    if (vmCache.isRefreshRequired(vms.toArray(), requestedProperties)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Refreshes the cache for this ViewMember collection and the elements.
         *
         * @param propNames_t property values required in the refresh result
         *
         */
        public void refresh(PropertyCollection propNames_t) {
            //group by cache...
            Vector [] groupedVMs = m_vmc.getViewMembersByViewMemberCache();
            String [] requestedProperties = m_vmc.toPropertyNames(propNames_t);
            for (int i = 0; i < groupedVMs.length; i++) {
                Vector vms = groupedVMs[i];
                if (vms.size() > 0) {
                    // Each peer's cached data object is captured before the refresh so the changed
                    // events fired afterwards can hand listeners the old data.
                    Hashtable oldObjects = new Hashtable();
                    for(int j=0;j<vms.size();j++) {
                        oldObjects.put(vms.get(j), ((ViewMember)vms.get(j)).getCachedObject());
                    }
                    ViewMember firstViewMember = (ViewMember)vms.elementAt(0);
                    ViewMember.ViewMember_Cache vmCache = m_vmc.getViewMemberCache(firstViewMember);
                    // One refreshCache call per group, with the cache taken from the group's first
                    // peer; the last argument is passed as null.
                    firstViewMember.getView().refreshCache(vmCache, vms, requestedProperties, null);
                    //Fire changed events...
                    Object [] oldPairs = oldObjects.keySet().toArray();
                    for(int k=0;k<oldPairs.length;k++) {
                        ViewMember old = (ViewMember)oldPairs[k];
                        // Events go to the peers, in Hashtable key order, only after their group's
                        // refresh has run.
                        old.fireChangedEvent((ViewMember.ViewMember_Data)oldObjects.get(old));
                    }
                }
            }
        }

        /**
         * Check whether the caches of all elements of this ViewMember
         * collection have been discarded.
         *
         */
        public boolean isDiscarded() {
            // Every member must report discarded; an empty collection counts as discarded.
            Object [] vmobjs = m_vmc.toArray();
            for(int i=0;i<vmobjs.length;i++) {
                ViewMember vm = (ViewMember)vmobjs[i];
                if (!vm.isDiscarded()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Clears the cache for this ViewMember collection.
         */
        public void discard() {
            // Each member discards its own cached data; the collection's elements stay in place.
            Object [] vmobjs = m_vmc.toArray();
            for(int i=0;i<vmobjs.length;i++) {
                ((ViewMember)vmobjs[i]).discard();
            }
        }

        /**
         * Check if this ViewMember collection is populated with the default properties.
         * @return true if populated, false otherwise
         */
        public boolean isPopulated() {
            return isPopulated(new PropertyCollection());
        }

        /**
         * Check if this ViewMember collection is in need of refresh.
         */
        public boolean isRefreshRequired () {
            return isRefreshRequired(new PropertyCollection());
        }

        /**
         * Populates the default property values for this ViewMember collection.
         */
        public void populate() {
            populate(new PropertyCollection());
        }

        /**
         * Refreshes the cache for this ViewMember collection and the elements.
         */
        public void refresh() {
            refresh(new PropertyCollection());
        }
    }


    /**
     * Fetches members as they stood under a ViewMemberConfig. For each input it first creates a
     * blank member with the same VMID, view, type and, for embodied members, parent folder; push
     * sends those VMIDs with the configuration, and pop reads the returned properties and snapshot
     * time into the blanks and collects them in m_results. m_originals keeps the inputs under the
     * same VMID keys.
     */
    private static final class CmdGetViewMemberFromHistory extends CommandMacro {
        private TypedResource_Marshaler m_marshaler;
        private boolean m_cmdHasBulkSupport;
        ViewMemberConfig m_config;
        private Hashtable m_originals;
        private Hashtable m_viewMembers;
        private int m_popped;
        private ViewMemberCollection m_results;
        private Hashtable m_properties;

        private void initialize() {
            // Bulk starts off; only the Vector constructor can turn it on.
            m_cmdHasBulkSupport = false;
            m_originals = new Hashtable();
            m_viewMembers = new Hashtable();
            m_popped = 0;
            m_results = new ViewMemberCollection();
            m_properties = new Hashtable();
        }

        public CmdGetViewMemberFromHistory(ViewMember vm, ViewMemberConfig config) {
            initialize();
            m_marshaler = new TypedResource_Marshaler();
            m_cmdHasBulkSupport = false;
            // The blank is built by the member's server with the member's disembodied flag; the
            // final true is passed as given.
            ViewMember vmResult = vm.getServer().newViewMember(vm.getType(), vm.getView(), vm.isDisembodied(), true);
            // The property set to read is stored per type so pop can look it up by the blank's
            // type.
            m_properties.put(vm.getType(), vm.getType().getProperties());
            vmResult.setVMID(vm.getVMID());
            if (!vm.isDisembodied()) {
                vmResult.setParentFolder(vm.getParentFolder());
            }
            m_originals.put(new Integer(vm.getVMID()), vm);
            m_viewMembers.put(new Integer(vmResult.getVMID()), vmResult);
            m_config = config;
        }

        public ViewMemberCollection getResults() {
            return m_results;
        }

        /**
         * The group must be non-empty, since the server for the revision check comes from its
         * first member. Members with the same VMID collapse into one entry of each map, so a
         * single result comes back for them.
         */
        public CmdGetViewMemberFromHistory(Vector vms, ViewMemberConfig config) {
            initialize();
            m_marshaler = new TypedResource_Marshaler();
            Server svr = ((ViewMember)vms.get(0)).getServer();
            // getFromHistory uses this constructor only after the same revision check passed and
            // with more than one peer, so isBulkCommand is true on that path.
            m_cmdHasBulkSupport = SystemRevisionNumbers.equalOrGreater(
                    svr.getRevisionLevel(), svr.getCommandAPIRevisionLevel(), (short) 100, "1.93");
            for (int i = 0; i < vms.size(); i++) {
                ViewMember vm = (ViewMember)vms.get(i);
                ViewMember vmResult = vm.getServer().newViewMember(vm.getType(), vm.getView(), vm.isDisembodied(), true);
                vmResult.setVMID(vm.getVMID());
                if (!vm.isDisembodied()) {
                    vmResult.setParentFolder(vm.getParentFolder());
                }
                m_properties.put(vm.getType(), vm.getType().getProperties());
                m_originals.put(new Integer(vm.getVMID()), vm);
                m_viewMembers.put(new Integer(vmResult.getVMID()), vmResult);
            }
            m_config = config;
        }

        /**
         * Two or more blanks with bulk support give a bulk request; a single blank never does.
         */
        public boolean isBulkCommand() {
            return m_cmdHasBulkSupport && m_viewMembers.size() > 1;
        }

        public boolean isRetrySupported() {
            return true;
        }

        /**
         * A bulk request starts with the count, then the VMIDs in the key order of m_viewMembers,
         * then the configuration and its deleted-items flag; for two members that is 2, both
         * VMIDs, the configuration, the flag.
         */
        public void push(Command cmd) throws IOException {
            if (isBulkCommand()) {
                cmd.writeInt(m_viewMembers.size());
            }
            Object [] ids = m_viewMembers.keySet().toArray();
            for (int i = 0; i < ids.length; i++) {
                cmd.writeInt(((Integer)ids[i]).intValue());
            }
            m_config.writeGuts(cmd);
            cmd.writeBoolean(m_config.supportsDeletedItems());
        }

        public void pop(Command cmd) throws IOException {
            if (isBulkCommand()) {
                // The reply states its own count, which may be smaller than the number sent; each
                // entry names the VMID of the blank it fills.
                m_popped = cmd.readInt();
                for (int i = 0; i < m_popped; i++) {
                    int vmID = cmd.readInt();
                    ViewMember vm = (ViewMember)m_viewMembers.get(new Integer(vmID));
                    m_marshaler.readItem(vm, cmd, (PropertyCollection)m_properties.get(vm.getType()));
                    vm.setSnapshotTime(new DateTime(cmd.readTime()));
                    m_results.add(vm, false);
                }
            } else {
                // The non-bulk path holds exactly one blank, which elements() yields first.
                ViewMember vm = (ViewMember)m_viewMembers.elements().nextElement();
                m_marshaler.readItem(vm, cmd, (PropertyCollection)m_properties.get(vm.getType()));
                vm.setSnapshotTime(new DateTime(cmd.readTime()));
                m_results.add(vm, false);
            }
        }

        private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 524288, 2003, "PROJ_CMD_GET_ITEM");

        CommandRoute getCommandRoute() {
            return m_route;
        }
    }

    /**
     * Requests revision lists for one or more command IDs and turns them into version members. In
     * the bulk constructor m_vms starts as ID to member; pop then replaces each entry with the
     * revisions read for that ID, which getVersions reads back.
     */
    private static final class CmdGetHistory extends CommandMacro {
        private boolean m_cmdHasBulkSupport = false;
        private int [] m_vmIDs;
        private double m_time = 0.0;
        private Hashtable m_vms = new Hashtable();
        private boolean m_hasComment = true;
        private boolean m_bDeletedItemsOK = false;
        /**
         * Builds one new member per revision stored under revId, in reply order, each with revId
         * as its VMID and the parent folder when one is given. Replica values come from the
         * revision record, with Comment only when m_hasComment, PathRevision only for branchable
         * types and ViewID only when the type has that property; each version's snapshot time is
         * its revision time.
         */
        public Vector getVersions(Server svr, int revId, Type t, Folder parent, View view, boolean isDisembodied, boolean setCachedData) {
            Vector retVal = new Vector();
            ItemRevisionEX [] itRevs = (ItemRevisionEX [])m_vms.get(new Integer(revId));
            for (int i = 0; i < itRevs.length; i++) {
                ItemRevisionEX ir = itRevs[i];
                ViewMember vm = svr.newViewMember(t, view, isDisembodied, setCachedData);
                vm.setVMID(revId);
                if (parent != null) {
                    vm.setParentFolder(parent);
                }

                vm.initializeReplicaValue("RevisionNumber", new Integer(ir.m_revisionID.getRevisionNumber()));
                vm.initializeReplicaValue("ID", new Integer(ir.m_revisionID.getObjectID()));
                DateTime dt = new DateTime(ir.m_time);
                vm.initializeReplicaValue("ModifiedTime", dt);
                vm.initializeReplicaValue("DotNotation", ir.m_dotNotation);
                if (m_hasComment) {
                    vm.initializeReplicaValue("Comment", ir.m_comment);
                }
                vm.initializeReplicaValue("ModifiedUserID", new Integer(ir.m_userID));
                if (vm.getType().isBranchable()) {
                    // A path revision of 10 with revision number 3 gives 10 - 3 - 1 = 6.
                    int pathRev = ir.m_pathRevision - ir.m_revisionID.getRevisionNumber() - 1;
                    vm.initializeReplicaValue("PathRevision", new Integer(pathRev));
                }
                if (t.getProperties().find("ViewID") != null) {
                    vm.initializeReplicaValue("ViewID", new Integer(ir.m_viewID));
                }
                vm.setSnapshotTime(dt);
                retVal.addElement(vm);
            }
            return retVal;
        }

        /**
         * Resets the command state to its defaults.
         */
        private void initialize() {
            // Both constructors call this first and then override what they need.
            m_cmdHasBulkSupport = false;
            m_vms = new Hashtable();
            m_time = 0;
            m_bDeletedItemsOK = false;
            m_hasComment = true;
        }

        /**
         * ctor for CmdGetHistory command for a single view member
         * @param VMID --> command view member ID
         * @param time --> time sent with the request
         * @param deleted --> whether deleted items are supported
         */
        public CmdGetHistory(int VMID, double time, boolean deleted) {
            // Single-ID form: bulk is off, so no count is written, and comments are read into the
            // versions.
            initialize();
            m_vmIDs = new int[1];
            m_vmIDs[0] = VMID;
            m_time = time;
            m_bDeletedItemsOK = deleted;
            m_cmdHasBulkSupport = false;
            m_hasComment = true;
        }

        /**
         * Two IDs with bulk support send the count 2 before the IDs; a single ID never does.
         */
        public boolean isBulkCommand() {
            return m_cmdHasBulkSupport && m_vmIDs.length > 1;
        }

        /**
         * ctor for CmdGetHistory command
         * @param svr --> Server for command
         * @param viewMembers --> view members of the server provided
         * @param deleted --> whether deleted items are supported
         */
        public CmdGetHistory(Server svr, Object [] viewMembers, double time, boolean deleted) {
            // Bulk support follows the revision check; m_hasComment is false here, so versions
            // built from this reply carry no Comment.
            initialize();
            boolean cmdHasBulkSupport =  SystemRevisionNumbers.equalOrGreater(
                    svr.getRevisionLevel(), svr.getCommandAPIRevisionLevel(), (short) 100, "1.93");
            m_cmdHasBulkSupport = cmdHasBulkSupport;
            m_vmIDs = new int[viewMembers.length];
            for (int i = 0; i < viewMembers.length; i++) {
                m_vmIDs[i] = ((ViewMember)viewMembers[i]).getCommandVMID();
                m_vms.put(new Integer(m_vmIDs[i]), viewMembers[i]);
            }
            m_hasComment = false;
            m_bDeletedItemsOK = deleted;
        }

        public boolean isRetrySupported() {
            return true;
        }

        /**
         * The count goes first only in bulk mode; then each ID, the time and the deleted-items
         * flag.
         */
        public void push(Command cmd) throws IOException {
            if (isBulkCommand()) {
                cmd.writeInt(m_vmIDs.length);
            }
            for (int i = 0; i < m_vmIDs.length; i++) {
                cmd.writeInt(m_vmIDs[i]);
            }
            cmd.writeTime(m_time);
            cmd.writeBoolean(m_bDeletedItemsOK);
        }

        /**
         * For each ID sent, in the same order, reads a revision count and that many records; no
         * leading block count is read even in bulk mode, since the number of blocks equals the
         * number of IDs sent.
         */
        public void pop(Command cmd) throws IOException {
            for (int i = 0; i < m_vmIDs.length; i++) {
                int sz = cmd.readInt();
                ItemRevisionEX [] rets = new ItemRevisionEX[sz];
                for(int j=0;j<sz;j++) {
                    rets[j] = ItemRevisionEX.read(cmd);
                }
                Integer reqId = new Integer(m_vmIDs[i]);
                m_vms.put(reqId, rets);
            }
        }

        /**
         * Returns the route of this command.
         */
        CommandRoute getCommandRoute() {
            return m_route;
        }
        private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 524288, 2010, "PROJ_CMD_GET_ITEM_HISTORY");
    }


    /**
     * Queues web-cache proxies into three lists, for saving, locking and unlocking, through
     * chained calls that each return this collection; save then runs the three jobs. Its static
     * getHistory builds a WebCacheHistoryContainer for a set of proxies.
     */
    public static class WebCacheViewMemberCollection {
        /**
         * Keyed by the live objects behind the proxies; its constructor is private, and in this
         * class only getHistory creates one.
         */
        public static final class WebCacheHistoryContainer {
            private Hashtable m_histories = new Hashtable();
            private WebCacheHistoryContainer() {
            }
            /**
             * A null key gives an empty array and an unknown key an empty history. The history
             * goes through swapInPlace for the key's live object, then each member becomes a proxy
             * in the key's context, in an array typed by the key's type and sized to the history.
             */
            public ViewMember.WebCacheViewMember [] getHistory(ViewMember.WebCacheViewMember key) {
                if (key == null) {
                    return new ViewMember.WebCacheViewMember[0];
                }
                ViewMemberCollection retVal = new ViewMemberCollection();
                ViewMember vm = (ViewMember)key.m_liveObject;
                if (m_histories.containsKey(vm)) {
                    retVal = (ViewMemberCollection)m_histories.get(vm);
                }
                // swapInPlace changes the stored collection itself, so later calls see the swapped
                // order.
                ViewMember [] vms2 = (ViewMember[])swapInPlace(retVal, (ViewMember)key.m_liveObject).toArray(new ViewMember[0]);
                ViewMember.WebCacheViewMember [] retVal2 = TypeCollection.toArray((ViewMember.Type.WebCacheViewMemberType)key.getType(), vms2.length);
                for(int i=0;i<retVal2.length; i++) {
                    retVal2[i] = (ViewMember.WebCacheViewMember)vms2[i].getProxy(key.getContext());
                }
                return retVal2;
            }

        }
        /**
         * Null or empty input returns an empty container. All proxies must share one view and one
         * type; otherwise argIsTrue is called with false and the two counts, such as "2 1" for two
         * views and one type. Each proxy's live object is then stored with its history from the
         * job's container.
         */
        public static WebCacheHistoryContainer getHistory(ArtifactCacheManager.Context context, ViewMember.WebCacheViewMember [] obs) {
            WebCacheHistoryContainer retVal = new WebCacheHistoryContainer();
            if (obs == null || obs.length == 0) {
                return retVal;
            }
            ViewMemberCollection vmc = new com.cylavan.ViewMemberCollection();
            Hashtable views = new Hashtable();
            Hashtable types = new Hashtable();
            for(int i=0; i<obs.length; i++) {
                vmc.add(obs[i].m_liveObject);
                views.put(obs[i].getView(), Boolean.TRUE);
                types.put(obs[i].getType(), Boolean.TRUE);
            }
            if(views.size() > 1 || types.size() > 1) {
                Assert.argIsTrue(false, String.valueOf(views.size()) + " " + String.valueOf(types.size()));
            }
            HistoryContainer histColln = JobRunner.queryHistory(context.getUserEx(), context.getArtifactCacheManager(), vmc);
            for (int j = 0; j < obs.length; j++) {
                ViewMemberCollection details = histColln.getHistory((ViewMember)obs[j].m_liveObject);
                retVal.m_histories.put(obs[j].m_liveObject, details);
            }
            return retVal;
        }
        private ArtifactCacheManager.Context m_context;
        private Vector m_crudMembers;
        private Vector m_lockMembers;
        private Vector m_unlockMembers;

        /**
         * getter for property 'Size'.
         */
        public int size() {
            // A proxy queued in more than one list is counted once per list.
            return m_crudMembers.size() + m_lockMembers.size() + m_unlockMembers.size();
        }

        /**
         * Searches the save list, then the lock list, then the unlock list, returning the first
         * proxy with that ID, or null.
         */
        public ViewMember.WebCacheViewMember find(int onID) {
            Object [] vms = m_crudMembers.toArray();
            for(int i=0; i<vms.length; i++) {
                ViewMember.WebCacheViewMember vm = (ViewMember.WebCacheViewMember)vms[i];
                if (vm.getID() == onID) {
                    return vm;
                }
            }
            vms = m_lockMembers.toArray();
            for(int i=0; i<vms.length; i++) {
                ViewMember.WebCacheViewMember vm = (ViewMember.WebCacheViewMember)vms[i];
                if (vm.getID() == onID) {
                    return vm;
                }
            }
            vms = m_unlockMembers.toArray();
            for(int i=0; i<vms.length; i++) {
                ViewMember.WebCacheViewMember vm = (ViewMember.WebCacheViewMember)vms[i];
                if (vm.getID() == onID) {
                    return vm;
                }
            }
            return null;
        }

        public WebCacheViewMemberCollection(ArtifactCacheManager.Context context) {
            m_context = context;
            m_crudMembers = new Vector();
            m_lockMembers = new Vector();
            m_unlockMembers = new Vector();
        }

        /** add method for collection 'CRUDMembers'. */
        public WebCacheViewMemberCollection remove(ViewMember.WebCacheViewMember vm) {
            ((com.cylavan.ViewMember)vm.m_liveObject).markForTransactionalDeletion(true);
            // The live object is marked for deletion first and then queued with the other saves;
            // save sends it to the save job but gives it no place among the proxies paired with
            // the results.
            m_crudMembers.add(vm);
            return this;
        }

        public WebCacheViewMemberCollection move(Item.WebCacheItem it, View.WebCacheView toView) {
            // Moving to a view means moving into that view's root folder.
            Folder fd = ((com.cylavan.View)toView.m_liveObject).getRootFolder();
            ((com.cylavan.Item)it.m_liveObject).setFolderForTransactionalMove(fd);
            m_crudMembers.add(it);
            return this;
        }

        public WebCacheViewMemberCollection move(Item.WebCacheItem it, Folder.WebCacheFolder toFolder) {
            ((com.cylavan.Item)it.m_liveObject).setFolderForTransactionalMove(((com.cylavan.Folder)toFolder.m_liveObject));
            m_crudMembers.add(it);
            return this;
        }

        public WebCacheViewMemberCollection move(TreeItem.WebCacheTreeItem it, TreeItem.WebCacheTreeItem toTreeParent) {
            ((com.cylavan.TreeItem)it.m_liveObject).setTreeParentForTransactionalMove(((com.cylavan.TreeItem)toTreeParent.m_liveObject));
            m_crudMembers.add(it);
            return this;
        }

        /**
         * Meant for existing members: a new live object triggers argIsTrue(false, ...) before
         * queueing.
         */
        public WebCacheViewMemberCollection update(ViewMember.WebCacheViewMember vm) {
            if (vm.m_liveObject.isNew()) {
                Assert.argIsTrue(false, "vm.isNew()");
            }
            m_crudMembers.add(vm);
            return this;
        }

        public WebCacheViewMemberCollection create(ViewMember.WebCacheViewMember vm) {
            // Meant for new members: a live object that is not new triggers argIsTrue(false, ...)
            // before queueing.
            if (!vm.m_liveObject.isNew()) {
                Assert.argIsTrue(false, "!vm.isNew()");
            }
            m_crudMembers.add(vm);
            return this;
        }



        /** add method for collection 'LOCKMembers'. */
        public WebCacheViewMemberCollection lock(ViewMember.WebCacheViewMember vm) {
            // Only queues; nothing is locked until save runs.
            m_lockMembers.add(vm);
            return this;
        }



        /** add method for collection 'UNLOCKMembers'. */
        public WebCacheViewMemberCollection unlock(ViewMember.WebCacheViewMember vm) {
            // Only queues; nothing is unlocked until save runs.
            m_unlockMembers.add(vm);
            return this;
        }



        /**
         * Locks, saves and unlocks the collected members and returns
         * the updated proxies.
         *
         */
        public ViewMember.WebCacheViewMember [] save() {
            // Runs three jobs in order: exclusive lock of the lock list, save of the save list,
            // unlock of the unlock list. Each job's returned collection is paired with the queued
            // proxies by position, so the j-th returned member replaces the live object of the
            // j-th proxy, and each job must return members in the order given. The array lists
            // locked, then saved, then unlocked proxies.
            Vector retVal = new Vector();
            ViewMemberCollection vmc = new ViewMemberCollection();
            Object [] vms = m_lockMembers.toArray();
            for(int i=0; i<vms.length; i++) {
                vmc.add(((ViewMember.WebCacheViewMember) vms[i]).m_liveObject, false);
            }
            vmc = JobRunner.lock(m_context.getUserEx(), m_context.getArtifactCacheManager(), vmc, ViewMember.LockType.EXCLUSIVE, true);
            for(int j=0; j<vmc.size(); j++) {
                ViewMember vm = vmc.getAt(j);
                // Positional pairing: returned member j belongs to queued lock proxy j.
                ViewMember.WebCacheViewMember proxy = (ViewMember.WebCacheViewMember)vms[j];
                proxy.m_liveObject = vm;
                retVal.add(proxy);
            }
            vmc = new com.cylavan.ViewMemberCollection();
            vms = m_crudMembers.toArray();
            Vector savePhase = new Vector();
            for(int i=0; i<vms.length; i++) {
                ViewMember.WebCacheViewMember vm2 = (ViewMember.WebCacheViewMember)vms[i];
                ViewMember vm = (ViewMember)vm2.m_liveObject;
                vmc.add(vm, false);
                // Members marked for delete still reach the save job but get no entry in
                // savePhase, so the job's result must hold only the surviving members, in queue
                // order.
                if (!vm.isMarkedForDelete()) {
                    savePhase.add(vm2);
                }
            }
            vmc = JobRunner.save(m_context.getUserEx(), m_context.getArtifactCacheManager(), vmc);
            vms = savePhase.toArray();
            for(int j=0; j<vmc.size(); j++) {
                ViewMember vm = vmc.getAt(j);
                ViewMember.WebCacheViewMember vm2 = (ViewMember.WebCacheViewMember)vms[j];
                vm2.m_liveObject = vm;
                // Saved proxies are marked not writable once they take the returned member.
                vm2.m_isWritable = false;
                retVal.add(vm2);
            }

            vmc = new com.cylavan.ViewMemberCollection();
            vms = m_unlockMembers.toArray();
            for(int i=0; i<vms.length; i++) {
                vmc.add(((ViewMember.WebCacheViewMember) vms[i]).m_liveObject, false);
            }
            // The unlock job receives false where the lock job received true; each returned member
            // is paired with its queued proxy by position.
            vmc = JobRunner.lock(m_context.getUserEx(), m_context.getArtifactCacheManager(), vmc, ViewMember.LockType.UNLOCKED, false);
            for(int j=0; j<vmc.size(); j++) {
                ViewMember vm = vmc.getAt(j);
                ViewMember.WebCacheViewMember proxy = (ViewMember.WebCacheViewMember)vms[j];
                proxy.m_liveObject = vm;
                retVal.add(proxy);
            }
            return (ViewMember.WebCacheViewMember[])retVal.toArray(new ViewMember.WebCacheViewMember[retVal.size()]);
        }
    }

}

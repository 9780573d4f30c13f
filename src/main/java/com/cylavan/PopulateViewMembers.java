/*
 * Fills requested property values into view members, grouping them first by type and then by the
 * view of each member's server-side peer. populateValues splits the input by type. populateByType
 * copies values already cached on peers and collects the rest per view. It hands each group to
 * fetchFromCache and falls back to execute when the cache agent path declines. execute routes
 * members to the view configuration's cache managers, to a CmdGetVersionData server command, or to
 * a history lookup. Fetched peer values are then copied back to their members, and the server-wide
 * m_cacheMissedProperties map grows as the cache agent misses properties.
 */
package com.cylavan;

import com.cylavan.events.ItemUpdateListener;
import com.cylavan.exceptions.MPXException;
import com.cylavan.util.Assert;
import com.cylavan.util.MD5;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

final class PopulateViewMembers 
{
	/**
	 * Source of the connection, session IDs, server info and the shared m_cacheMissedProperties
	 * map.
	 */
	private Server m_server;
	/**
	 * When true, execute calls refresh instead of populate, every member counts as
	 * deleted-or-refreshed so it skips the historical route, and fetchUncachedProperties stops
	 * dropping already populated members.
	 */
	private boolean m_isForRefresh;
	/**
	 * Reused scratch buffer for computeVMMD5: 16 bytes of repository ID, three 4-byte ints and an
	 * 8-byte double, 36 bytes in all; every call overwrites it.
	 */
	private byte[] m_vmMD5Buffer;

	/**
	 * Cache agent client, created on first use in fetchFromCache; it stays null, and is requested
	 * again on the next call, if creation throws MPXException.
	 */
	private CacheAgentClient m_client;

	/**
	 * Defaults to populate mode, not refresh.
	 */
	public PopulateViewMembers(Server server) {
        this(server, false);
    }
	
	public PopulateViewMembers(Server server, boolean bIsForRefresh) {
		m_server = server;
		m_isForRefresh = bIsForRefresh;
		m_vmMD5Buffer = new byte[36];
	}
	
    /**
	 * Groups the members by type and populates the named properties of each group.
	 */
	public void populateValues(Vector members, String[] propertyNames, boolean bSyncFire) 
	{
		// Keyed by Type, so members of one type share a Vector in input order; types are then
		// processed in Hashtable key order, which is unspecified.
		Hashtable v = new Hashtable();
		Object[] objVM = members.toArray();
		for (int i = 0; i < objVM.length; i++) {
			ViewMember vm = (ViewMember) objVM[i];
			Type type = vm.getType();
			if (!v.containsKey(type)) {
				v.put(type, new Vector());
			}
			Vector actualVM = (Vector) v.get(type);
			actualVM.addElement(vm);
		}
		Object[] o = v.keySet().toArray();
		for (int i = 0; i < o.length; i++) {
			Type type = (Type) o[i];
			populateByType(type, (Vector) v.get(type), propertyNames, bSyncFire);
		}
	}
	
	/**
	 * Shared Boolean marker used as the value in name sets and hashtables, and compared with a
	 * member's isDeleted() result.
	 */
	private static Boolean isTrue = Variant.toBoolean(true);

	private void populateByType(Type t, Vector members, String[] propertyNames, boolean bSyncFire) {
		// previousMembers maps a peer to the member that still needs values from it;
		// handledMembers records whether that peer held any cached properties before this call,
		// which decides at the end whether its cache is discarded.
		Hashtable previousMembers = new Hashtable();
		Hashtable handledMembers = new Hashtable();

		// Computed from the argument before a null argument is replaced; whatWeWant[ip] and
		// propertyNames[ip] are used together below, so both must list the same properties in the
		// same order.
		Property[] whatWeWant = t.propertiesForNames(propertyNames);
		if (propertyNames == null)
			propertyNames = t.getProperties().getPropertyNames();

		Object objVM = null;
		Object objHM = null;
        // Keyed by IdentityKey of the peer's view, so peers are grouped by view object identity
        // and each group gets its own fetch.
        Hashtable majorVersions = new Hashtable();

		for (int i = 0; i < members.size(); i++) 
		{
			boolean willUpdate = false;
			ViewMember actualVM = (ViewMember) members.get (i);
			// The peer is the matching member in the server view; members without one are skipped
			// and receive no values.
			ViewMember historicalVM = actualVM.getView().getPeerViewMemberForServerView(actualVM);
			if (null == historicalVM)
				continue;

			// A member that is its own peer is fetched directly; otherwise only properties missing
			// on the member are considered.
			if (actualVM != historicalVM) 
			{
				ViewMember.ViewMember_Data cachedObject = (ViewMember.ViewMember_Data) actualVM.getCachedObject();
				for (int ip = 0; ip < whatWeWant.length; ip++) 
				{
					Property p = whatWeWant[ip];
					
					if (!actualVM.isCachedProperty(p)) 
					{
						if (historicalVM.isCachedProperty(p)) 
						{
							// The peer already holds the value, so it is copied without any fetch.
							cachedObject.putByName(propertyNames[ip], historicalVM.getCachedValue(p));
						} 
						else 
						{
							// One missing property is enough to queue the peer; later missing
							// properties just overwrite the same map entries.
							previousMembers.put(historicalVM, actualVM);
							handledMembers.put(historicalVM, Variant.toBoolean(historicalVM.hasCachedProperties()));
							willUpdate = true;
						}
					}
				}
			} 
			else 
			{
				willUpdate = true;
			}
			// A view entry is created even when nothing is queued; the resulting empty vector
			// makes fetchFromCache return false and execute return early.
			IdentityKey vk = new IdentityKey(historicalVM.getView());
			if (!majorVersions.containsKey(vk))
				majorVersions.put(vk, new Vector());
			Vector majorVersion = (Vector) majorVersions.get(vk); 
			if (willUpdate)
				majorVersion.add(historicalVM);
		}

		Object[] vkarray = majorVersions.keySet().toArray();
		for (int i = 0; i < vkarray.length; i++) 
		{
			Vector v = (Vector) majorVersions.get(vkarray[i]);
			// skip new and already populated members
			Vector vTrimmed = new Vector();
			Object[] vArray = v.toArray();
			for (int vi =0 ; vi < vArray.length; vi++) 
			{
				ViewMember vm = (ViewMember)vArray[vi];
				// New members and members whose cache already covers every wanted property are
				// dropped, so a peer already filled through another member is not fetched twice.
				if (!vm.isNew() && !vm.getCache().isPopulated(new PropertyCollection(whatWeWant)))
					vTrimmed.add(vm);
			}

			// fetchFromCache returns true only when it handled the whole vector itself; otherwise
			// execute fetches everything the normal way.
			if (!fetchFromCache(vTrimmed, propertyNames, bSyncFire)) 
				execute(vTrimmed, propertyNames, bSyncFire);
		}

		// Runs after all fetches, so the peers now hold the values that were missing earlier.
		Object[] objHMArray = previousMembers.keySet().toArray();
		for (int i = 0; i < objHMArray.length; i++) 
		{
			ViewMember historicalMember = (ViewMember) objHMArray[i];
			ViewMember actualVM = (ViewMember) previousMembers.get(historicalMember);

			ViewMember.ViewMember_Data cachedObject = (ViewMember.ViewMember_Data) actualVM.getCachedObject();
			for (int ip = 0; ip < whatWeWant.length; ip++) 
			{
				Property p = whatWeWant[ip];
				// Client-calculated properties are not copied from the peer.
				if (!actualVM.isCachedProperty(p) && !p.isClientCalculated()) 
				{
					cachedObject.putByName(propertyNames[ip], historicalMember.getCachedValue(p));
				}
			}
		    // A peer that had no cached properties before this call has its cache discarded,
		    // leaving it as empty as it was; a peer that already held data keeps the new values as
		    // well.
		    if (!Boolean.TRUE.equals(handledMembers.get(historicalMember))) 
			{
				historicalMember.getCache().discard();
			}
		}
	}

	/**
	 * Splits members by how their data must be fetched and issues one request per route, taking
	 * view and type from the first member. Example: for a versioned type, outside refresh, with ID
	 * and RevisionNumber populated and a time-based configuration, a member neither disembodied
	 * nor from history goes to vFetchValues, while the same member from history goes to
	 * vFetchHistoricalValues.
	 */
	private void execute(Vector vIn, String[] propertyNames, boolean bSyncFire) 
	{
        // Empty input issues no request, so callers may pass trimmed vectors without checking.
        if (vIn.size() <= 0) {
            return;
        }

        Vector vFetchValues = new Vector();
        Vector vFetchHistoricalValues = new Vector();
        // Keyed by command VMID so members returned by the history lookup can be matched back to
        // the requesting member.
        Hashtable vFetchLiveVersions = new Hashtable();
        ViewMember firstVM = (ViewMember) vIn.elementAt(0);
        View view = firstVM.getView();
        Type type = firstVM.getType();
        boolean bUseDeletedItems = view.getConfiguration().supportsDeletedItems();

        String[] names = new String[] { "ID", "RevisionNumber" };
        // only versioned types have a "RevisionNumber" property.
        boolean isVersionedType = (type.getProperties().find("RevisionNumber") != null);

        ViewMember[] views = (ViewMember[])vIn.toArray(new ViewMember[]{});
        for (ViewMember vm : views)
        {
            // True in refresh mode, or when the configuration does not support deleted items and
            // the member's cached data marks it deleted; either way the member bypasses the
            // historical route.
            boolean isDeletedAlso =  (m_isForRefresh || (!bUseDeletedItems && isTrue.equals ( ((ViewMember.ViewMember_Data)vm.getCachedObject()).isDeleted() ) ) );

            // Built anew for each member, so it holds only the ID and RevisionNumber collection
            // for this member's type.
            Hashtable nameList = new Hashtable();
            if (!nameList.containsKey(vm.getType().getName()))
                nameList.put(vm.getType().getName(), new PropertyCollection(vm.getType().propertiesForNames(names)));
            // The historical route needs ID and RevisionNumber already cached, because
            // CmdGetVersionData reads both from each member.
            if (isVersionedType && !isDeletedAlso && vm.getCache().isPopulated((PropertyCollection)nameList.get(vm.getType().getName()))) {
                if ((view.getConfiguration().isTimeBased()) && !vm.isDisembodied() && !vm.isFromHistory())
                    vFetchValues.addElement(vm); // update Live objects
                else
                    vFetchHistoricalValues.addElement(vm);
            } else if (vm.isDisembodied())
                vFetchLiveVersions.put(new Integer(vm.getCommandVMID()), vm);
            else
                vFetchValues.addElement(vm);
        }
        if (vFetchValues.size() != 0) {
            ViewConfiguration_CacheManager viewManager = view.getViewConfigCacheManager();
            // The first member decides between the item cache and the generic view-member cache
            // for the whole batch.
            if (vFetchValues.get(0) instanceof Item) {
                Item.Item_Cache cacheManager = viewManager.getItemTypeCacheManager(type).getItemCache();
                ItemUpdateListener listeners = ((Item.Type)type).getNotifier(view);
                // Listeners are passed only when synchronous firing is requested.
                if (!bSyncFire) {
                    listeners = null;
                }
                if (m_isForRefresh)
                    cacheManager.refresh(view, vFetchValues, propertyNames, listeners);
                else
                    cacheManager.populate(view, vFetchValues, propertyNames, listeners);
            } else {
                ViewMember.ViewMember_Cache viewCache = viewManager.getViewMemberCacheManager(type).getCache();
                if (m_isForRefresh)
                    viewCache.refresh(view, vFetchValues, propertyNames, null);
                else
                    viewCache.populate(view, vFetchValues, propertyNames, null);
            }
        }
        // Property IDs include dependencies of the requested properties and exclude
        // client-calculated ones; the command runs on the server connection with the session ID,
        // the view's session ID and the class ID of the first member's type.
        if (vFetchHistoricalValues.size() != 0) {
            // fetch the version data from the server.
            Hashtable datas = getPIDsToProperties(type, propertyNames);
            (new CmdGetVersionData(vFetchHistoricalValues, datas, new TypedResource_Marshaler(), bUseDeletedItems))
                .execute(m_server.useConnection(),
                m_server.getSession().getID(), m_server.getViewSession(view).getID(), firstVM.getType().getClassID()
            );
        }
        // Disembodied members lacking populated ID and RevisionNumber are looked up through
        // history; each returned member's cached object is attached to the requesting member with
        // the same command VMID.
        if (vFetchLiveVersions.size() != 0) {
            Object[] oichanged = vFetchLiveVersions.values().toArray();
            ViewMemberCollection vmc = new ViewMemberCollection();
            vmc.addAll(oichanged);
            Object[] ocHistory = vmc.getFromHistory(new ViewMemberConfig()).toArray();
            for (int io = 0; io < ocHistory.length; io++) {
                ((ViewMember) vFetchLiveVersions.get(new Integer(((ViewMember) ocHistory[io]).getCommandVMID())))
                        .setCachedObject(((ViewMember) ocHistory[io]).getCachedObject());
            }
        }
	}

	/**
	 * Server command fetching property values for specific object revisions. The constructor
	 * snapshots each member's command VMID, object ID and revision number. push sends these with
	 * the wanted property IDs and registers members by that triple. pop reads the returned
	 * property list and one row per member, marshalling values into the member taken first from
	 * the matching list.
	 */
	private final static class CmdGetVersionData extends CommandMacro {

        private ViewMember[] m_viewMembers;
        private boolean m_bDeletedViewMembersOK;
        private Hashtable m_PIDsToProperties;
        /**
         * Maps a MultiKey triple to the members sent with it, in push order; a Vector lets one
         * triple appear more than once, and pop hands entries out first in, first out.
         */
        private Hashtable m_IDsToViewMembers = new Hashtable();
        private TypedResource_Marshaler m_marshaler;
        private int[] m_commandVMIDs;
        private int[] m_objectIDs;
        private int[] m_revisionIDs;

        /**
         * Value key over command VMID, object ID and revision number, used to match response rows
         * back to members.
         */
        private final static class MultiKey {

            private int m_vmid;
            private int m_objid;
            private int m_rev;

            public MultiKey(int vmid, int oid, int vRevision) {
                m_vmid = vmid;
                m_objid = oid;
                m_rev = vRevision;
            }

            /**
             * Folds the three ints with multiplier 37; for vmid 1, objid 2, rev 3: 1, then
             * 1*37+2=39, then 39*37+3=1446. Equal keys hash alike because equals compares the same
             * three fields.
             */
            public int hashCode() {
                int hash_run = 0;
                hash_run = hash_run * 37 + m_vmid;
                hash_run = hash_run * 37 + m_objid;
                hash_run = hash_run * 37 + m_rev;
                return hash_run;
            }

            public boolean equals(Object obj) {
                if (this == obj)
                    return true;
                if (obj == null || !(obj instanceof MultiKey)) {
                    return false;
                } else {
                    MultiKey two = (MultiKey) obj;
                    return m_vmid == two.m_vmid && m_objid == two.m_objid && m_rev == two.m_rev;
                }
            }
        }

        public CmdGetVersionData(
            Vector viewMembers,
            Hashtable pidsToProperties,
            TypedResource_Marshaler m,
            boolean bUseDeletedItems) {
            m_viewMembers = (ViewMember[]) viewMembers.toArray(new ViewMember[] {});
            m_PIDsToProperties = pidsToProperties;
            m_marshaler = m;
            m_bDeletedViewMembersOK = bUseDeletedItems;
            m_commandVMIDs = new int[m_viewMembers.length];
            m_objectIDs = new int[m_viewMembers.length];
            m_revisionIDs = new int[m_viewMembers.length];
            for (int i = 0; i < m_viewMembers.length; i++) {
                ViewMember vm = m_viewMembers[i];
                m_commandVMIDs[i] = vm.getCommandVMID();
                // ID and RevisionNumber are read as default values and cast to Integer, so the
                // type must have both; execute sends only versioned types here.
                m_objectIDs[i] = ((Integer) vm.getDefaultValue(vm.getType().getProperties().find("ID"))).intValue();
                m_revisionIDs[i] = ((Integer) vm.getDefaultValue(vm.getType().getProperties().find("RevisionNumber")))
                        .intValue();
            }
        }

        public boolean isRetrySupported() {
            return true;
        }

        /**
         * Request layout: member count, each command VMID, member count again, each object ID and
         * revision pair, the number of property IDs and each ID in Hashtable key order, then the
         * deleted-items flag.
         */
        public void push(Command c) throws java.io.IOException {
            int vmCount = m_viewMembers.length;
            int[] objIDs = new int[vmCount];
            int[] revIDs = new int[vmCount];

            c.writeInt(vmCount);
            for (int i = 0; i < vmCount; i++) {
                ViewMember vm = m_viewMembers[i];
                c.writeInt(m_commandVMIDs[i]);
                objIDs[i] = m_objectIDs[i];
                revIDs[i] = m_revisionIDs[i];

                // Registered while writing, so pop can find each member by the triple the server
                // echoes back.
                MultiKey k = new MultiKey(vm.getCommandVMID(), objIDs[i], revIDs[i]);
                if (!m_IDsToViewMembers.containsKey(k)) {
                    m_IDsToViewMembers.put(k, new Vector());
                }
                ((Vector) m_IDsToViewMembers.get(k)).add(vm);
            }
            c.writeInt(vmCount);
            for (int i = 0; i < vmCount; i++) {
                c.writeInt(objIDs[i]);
                c.writeInt(revIDs[i]);
            }
            c.writeInt(m_PIDsToProperties.size());
            Object[] o = m_PIDsToProperties.keySet().toArray();
            for (int i = 0; i < o.length; i++)
                c.writeInt(((Integer) o[i]).intValue());

            c.writeBoolean(m_bDeletedViewMembersOK);
        }

        /**
         * Response layout: property count and IDs, giving the column order for every row, then a
         * row count and, per row, command VMID, object ID and revision number followed by that
         * row's values.
         */
        public void pop(Command c) throws java.io.IOException {
            int pcount = c.readInt();
            Property[] props = new Property[pcount];
            for (int i = 0; i < pcount; i++) {

                int pid = c.readInt();
                Integer iPid = new Integer(pid);
                // Maps the returned ID back to the Property sent in push; props follows the
                // response order, not the request order.
                Property p = (Property) m_PIDsToProperties.get (iPid);

                props[i] = p;
            }

            int vmCount = c.readInt();
            for (int i = 0; i < vmCount; i++) {
                int vmID = c.readInt();
                int objID = c.readInt();
                int revID = c.readInt();

                Vector assoc = (Vector) m_IDsToViewMembers.get(new MultiKey(vmID, objID, revID));
                // Each row must match a member registered in push; an exhausted list is reported
                // as an internal error.
                if (assoc.isEmpty())
                    Assert.internalError("CmdGetVersionData.pop(), item = null");

                // Removing the member means a second row with the same triple fills the next
                // member registered under it.
                ViewMember vm = (ViewMember) assoc.remove(0);
                if (null == vm)
                    Assert.internalError("CmdGetVersionData.pop(), item = null");
                m_marshaler.readTypedResourceProperties(vm, c, props);
            }
        }

        private static final CommandRoute m_route =
            new CommandRoute(Integer.MIN_VALUE, 524288, 5001, "PROJ_CMD_GET_ITEMS_VERSIONS");

        CommandRoute getCommandRoute() {
            return m_route;
        }
    }

    /**
     * Builds the property-ID-to-Property map sent with CmdGetVersionData. With names given, the
     * requested properties plus all they depend on are included; with null or empty names, every
     * property of the type is. Client-calculated properties are left out in both cases.
     */
    private static Hashtable getPIDsToProperties(Type t, String[] propertyNames) {
		Hashtable pidsToProperties = new Hashtable(t.getProperties().size() + 1);
		// Ensure that the dependent properties are always loaded.
		if (propertyNames != null && propertyNames.length > 0)
		{
			Property[] props = t.propertiesForNames(propertyNames);
			PropertyCollection pc = new PropertyCollection();
			pc.addAll (props, false);
			Object[] p = Property.resolveAllDependencies(pc).toArray();
			for (int ip = 0; ip < p.length; ip++) 
			{
				if (!((Property) p[ip]).isClientCalculated())
					pidsToProperties.put(new Integer(((Property) p[ip]).getID()), p[ip]);
			}
		} 
		else 
		{
			Property[] props =
				(Property[]) t.getProperties().toArray(new Property[] {
			});
			for (int ip = 0; ip < props.length; ip++) 
			{
				Property p = props[ip];
				if (!p.isClientCalculated())
					pidsToProperties.put(new Integer(p.getID()), p);
			}
		}
		return pidsToProperties;
	}

    /** 
     * bSyncFire - when set, change notifications are fired for the members fetched through the cache agent.
     * Returning false will allow the remaining fields to be fetched the normal way.
     */
	private boolean fetchFromCache(Vector nonHistoricalMembers, String[] origPropertyNames, boolean bSyncFire) 
	{
		// Returns false without fetching when the server disables the cache agent for object
		// properties, the vector is empty, no versioned non-disembodied member exists, no
		// requested property qualifies, or no client can be obtained; true means every member was
		// handled here.
		if (!m_server.getServerInfo().getEnableCacheAgentForObjectProperties())
			return false;

		if (nonHistoricalMembers.size() == 0)
			return false;

		ViewMember firstMember =
			(ViewMember)	nonHistoricalMembers.get (0);
		Type t = firstMember.getType();

        Vector filteredVM = new Vector();
        Vector accumulatedVM = new Vector();

        // only versioned types have a "RevisionNumber" property.
        boolean isVersionedType = (t.getProperties().find("RevisionNumber") != null);
        // For a non-versioned type every member lands in accumulatedVM, leaving filteredVM empty
        // and returning false, so past that check accumulatedVM holds only disembodied members.
        ViewMember[] views = (ViewMember[])nonHistoricalMembers.toArray(new ViewMember[]{});
        for (int i = 0; i < views.length; i++)
        {
            ViewMember vm = views[i];
            if (vm.isDisembodied())
                accumulatedVM.addElement(vm);
            else if (isVersionedType)
                filteredVM.addElement(vm);
            else
                accumulatedVM.addElement(vm);
        }

        if (filteredVM.size() == 0)
			return false; // shortcut.

        Property[] properties = t.propertiesForNames(origPropertyNames);
        boolean hasCACachedProperty = false;
        for (int i = 0; i < properties.length; i++)
        {
            if (PopulateViewMembers.isCACachedProperty(properties[i]))
            {
                hasCACachedProperty = true;
                break;
            }
        }

        if (!hasCACachedProperty)
            return false;

		// An MPXException is swallowed and leaves m_client null, so the method returns false and
		// the next call tries again.
		if (m_client == null) 
		{
			try	{
				m_client = m_server.getLiveCacheClient(true, t, firstMember.getView().getProject());
			}
			catch (MPXException e) {}
		}
		
		if (m_client == null)
			return false;

        // Fetched with bSyncFire true, so these members use the normal notification path.
        if (accumulatedVM.size() != 0)
			execute(accumulatedVM, origPropertyNames, true);

        Hashtable oldMembers = new Hashtable();
        // Snapshots are taken before any value changes and serve as the old state in the change
        // events at the end.
        if (bSyncFire) {
			for (int i = 0; i < filteredVM.size(); i++) {
				ViewMember vm = (ViewMember) filteredVM.get(i);
				oldMembers.put(vm, vm.copyViewMember(1));
			}
        }

		// Add ID and ModifiedTime to names.
		Vector caNames = new Vector(); // properties served by the cache agent
		// Key set of names fetched from the server first; ID, RevisionNumber and ModifiedTime are
		// needed because computeVMMD5 hashes object ID, revision number and modified time.
		// Properties the cache agent cannot serve are fetched the same way, the rest go to
		// caNames.
		Hashtable names = new Hashtable();
		names.put("ID", isTrue);
		names.put("ModifiedTime", isTrue);
		if (t.getProperties().find("RevisionNumber") != null)
			names.put("RevisionNumber", isTrue);
		for (int i = 0; i < properties.length; i++)
        {
            Property p = properties[i];
            if (!isCACachedProperty(p))
				names.put(p.getName(), isTrue);
			else caNames.add(p);
		}
		fetchUncachedProperties(filteredVM, (String[]) names.keySet().toArray(new String[names.size()]));

        Hashtable duplicateMembers = new Hashtable();
        Hashtable duplicateActuals = new Hashtable();

		for (int i = 0; i < filteredVM.size(); i++) 
		{
			ViewMember vmTemp = (ViewMember) filteredVM.get(i);
			// Members with equal repository, class, object, revision and modified time produce
			// equal digests; the first one is kept in duplicateActuals and sent to the cache
			// agent, and later ones are mapped to it.
			MD5 md5Digest = computeVMMD5(vmTemp);
			// duplicate detection
			if (!duplicateActuals.containsKey(md5Digest)) 
			{
				duplicateActuals.put(md5Digest, vmTemp);
			}
			else
			{
				duplicateMembers.put(vmTemp, duplicateActuals.get(md5Digest));
			}
		}

        Property[] filteredProperties = new Property[caNames.size()];
        for (int i = 0; i < filteredProperties.length; i++)
            filteredProperties[i] = (Property) caNames.get(i);

        // Requests only the cache-agent-served properties, for the distinct members.
        CacheAgentCheckoutRequestList list = new CacheAgentCheckoutRequestList(duplicateActuals, filteredProperties);
        m_client.fetchRequestList(list, false);
        list.notifyMissed(true);
		// copy values into the duplicates
		for (int i = 0; i < filteredVM.size(); i++) 
		{
			ViewMember vmTemp = (ViewMember) filteredVM.get(i);
			// Duplicates receive their representative's values after the fetch, so they never go
			// to the cache agent themselves.
			if (duplicateMembers.containsKey(vmTemp)) 
			{
				((ViewMember) duplicateMembers.get(vmTemp)).copyInto(vmTemp, 1);
			}
		}
        // fetch from server all the missed rows...
        Vector missedVM = new Vector();
        // Any requested non-client-calculated property still uncached marks the member as missed;
        // its name is recorded per type name in the server-wide map, so isCACachedProperty rejects
        // it on later calls and it is fetched from the server thereafter.
        for (int i = 0; i < filteredVM.size(); i++) {
            ViewMember vm = (ViewMember) filteredVM.get(i);
            boolean bIsMissed = false;
            for (int ip = 0; ip < properties.length; ip++) {
                Property p = properties[ip];
                if (!vm.isCachedProperty(p) && !p.isClientCalculated()) {
                    if (!bIsMissed) {
                        bIsMissed = true;
                        missedVM.add(vm);
                    }
                    if (!m_server.m_cacheMissedProperties.containsKey(vm.getType().getName()))
                        m_server.m_cacheMissedProperties.put(vm.getType().getName(), new Hashtable());
                    Hashtable ht = (Hashtable) m_server.m_cacheMissedProperties.get(vm.getType().getName());
                    ht.put(p.getName(), isTrue);
                }
            }
        }
        // With null names, getPIDsToProperties takes every non-client-calculated property for the
        // historical route; an empty missedVM returns at once.
        execute(missedVM, null, false);

        // The notifier is chosen from the first member: folder notifier for a Folder, else item
        // notifier for an Item, else the generic view-member notifier; each snapshot is then
        // reported as changed from the copy to the live member.
        if (bSyncFire) {
            Object iNot = null;
            ViewMember vm = (ViewMember) nonHistoricalMembers.get(0);
            if (vm instanceof Folder)
                iNot = vm.getView().getFolderNotifier(false);
            if (iNot == null && vm instanceof Item)
                iNot = vm.getView().getItemNotifier(t, false);
            if (iNot == null)
                iNot = vm.getView().getViewMemberNotifier(t, false);

            if (iNot != null) {
                Object[] oDataItem = oldMembers.keySet().toArray();
                for (int i = 0; i < oDataItem.length; i++) {
                    ViewMember vmReal = (ViewMember) oDataItem[i];
                    ViewMember vmx = (ViewMember) oldMembers.get(vmReal);
                    if (iNot instanceof FolderEventNotifier)
                        ((FolderEventNotifier) iNot).onFolderChanged((Folder) vmx, (Folder) vmReal);
                    else if (iNot instanceof ItemEventNotifier)
                        ((ItemEventNotifier) iNot).onItemChanged((Item) vmx, (Item) vmReal);
                    else
                        ((ViewMemberEventNotifier) iNot).onViewMemberChanged(vmx, vmReal);
                }
            }
        }

		return true;
	}

	/**
	 * Fetches the named properties through execute without notifications. Outside refresh mode,
	 * members already populated for all names are skipped; in refresh mode every member is sent
	 * again.
	 */
	private void fetchUncachedProperties(Vector v, String[] names) 
	{
		if (v.size() > 0) 
		{
			if (!m_isForRefresh) 
			{
				PropertyCollection p =
					new PropertyCollection(
						((ViewMember) v.get(0)).getType().propertiesForNames(
							names));
				Vector vMissing = new Vector();
				Object[] oItems = v.toArray();
				for (int i = 0; i < oItems.length; i++) 
				{
					ViewMember vm = (ViewMember) oItems[i];
					if (!vm.getCache().isPopulated(p))
						vMissing.add(vm);
				}
				v = vMissing;
			}
			execute(v, names, false);
		}
	}

    // Marks those values that are suitable for loading from the Live Cache...
    static boolean isCACachedProperty(Property p) {
        // Rejects identity, timing, comment and revision names, view-specific,
        // revision-independent, calculated and item properties, and any name recorded as missed
        // for its type; everything else may be served by the cache agent.
        if (p.getName().equals("ID"))
            return false;
        if (p.getName().equals("ModifiedTime"))
            return false;
        if (p.getName().equals("EndModifiedTime"))
            return false;
        if (p.getName().equals("Comment"))
            return false;
        if (p.getName().equals("ShortComment"))
            return false;
        if (p.getName().equals("CommentID"))
            return false;
        if (p.getName().equals("RevisionNumber"))
            return false;
        if (p.isViewSpecific())
            return false;
        if (p.isRevisionIndependent())
			return false;
		if (p.isClientCalculated())
			return false;
		if (p.isServerCalculated())
			return false;
		if (p.isItemProperty())
			return false;
        if (p.getServer().m_cacheMissedProperties.containsKey(p.getType().getName())) {
            Hashtable ht = (Hashtable) p.getServer().m_cacheMissedProperties.get(p.getType().getName());
            if (ht.containsKey(p.getName()))
                return false;
        }
		return true;
	}

	/**
	 * Fills the shared buffer and digests all 36 bytes; ints are written least significant byte
	 * first, so class ID 0x00000102 becomes 02 01 00 00 at offsets 16 to 19, and the repository ID
	 * bytes start at offset 0.
	 */
	private MD5 computeVMMD5(ViewMember vm) 
	{
		// Key built from repository ID, class ID, object ID, revision number and modified time.
		copyBytes (m_vmMD5Buffer, 0, vm.getServer().getRepositoryID().getData());
		writeInt (m_vmMD5Buffer, 16, vm.getType().getClassID());
		writeInt (m_vmMD5Buffer, 20, vm.getObjectID());
		writeInt (m_vmMD5Buffer, 24, vm.getRevisionNumber());
        // The modified time is stored as the raw IEEE 754 bits of its OA date value, so two times
        // match only when their doubles are bit-for-bit equal.
        writeDouble(m_vmMD5Buffer, 28, vm.getModifiedTime().toOATime());
        MD5 md5Digest = new MD5();
        md5Digest.computeBufferMD5(m_vmMD5Buffer);
		return md5Digest;
	}
	

	/**
	 * Copies data into b from byteOffset onward; data longer than the remaining space throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void copyBytes(byte[] b, int byteOffset, byte[] data) 
	{
		for (int i = 0; i < data.length; i++)
			b[byteOffset++] = data[i];
	}
	
    private void writeDouble(byte[] buffer, int pos, double s) {
        long longValue = Double.doubleToLongBits(s);
        writeLong(buffer, pos, longValue);
    }

    /**
     * Writes v least significant byte first over eight bytes from pos; 1L becomes 01 followed by
     * seven zero bytes.
     */
    private void writeLong(byte[] buffer, int pos, long v) {
        buffer[pos++] = (byte) (255 & (v >>> 0));
        buffer[pos++] = (byte) (255 & (v >>> 8));
        buffer[pos++] = (byte) (255 & (v >>> 16));
        buffer[pos++] = (byte) (255 & (v >>> 24));
        buffer[pos++] = (byte) (255 & (v >>> 32));
        buffer[pos++] = (byte) (255 & (v >>> 40));
        buffer[pos++] = (byte) (255 & (v >>> 48));
        buffer[pos++] = (byte) (255 & (v >>> 56));
    }

    /**
     * Four-byte form of writeLong: 0x01020304 becomes 04 03 02 01.
     */
    private void writeInt(byte[] buffer, int pos, int v) {
        buffer[pos++] = (byte) (255 & (v >>> 0));
        buffer[pos++] = (byte) (255 & (v >>> 8));
        buffer[pos++] = (byte) (255 & (v >>> 16));
        buffer[pos++] = (byte) (255 & (v >>> 24));
    }

}

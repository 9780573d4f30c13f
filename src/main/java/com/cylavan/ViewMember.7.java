package com.cylavan;
import com.cylavan.util.DateTime;

import java.util.BitSet;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Vector;

public abstract class ViewMember
    extends VersionedObject
    implements LockableObject, com.cylavan.ISecurable {

  protected View m_view;
  private int m_VMID;

  /**
   * Sets or clears the flag for the current user on this object
   *
   * @param set true if the flag is to be set; false if the flag is to be cleared
   */
  void modifyMyFlagForUser(boolean set) {
    // Flags are not kept on folders, so they are rejected before any server call.
    if ("Folder".equals(getType().getName())) {
      throw new IllegalStateException("Folder");
    }

    // Get the view-member ID
    int vmID = getVMID();
    // Create the particular command
    CmdSetBookmark cmd = new CmdSetBookmark(vmID, set);
    // Get the server
    Server server = getServer();
    // Execute the command
    cmd.execute(server.useConnection(), server.getSession().getID(),
                server.getViewSession(getView()).getID(), getType().getClassID());

    // Flag user list could have been updated. So discard the cache
    int flagList_Index = getType().getProperties().find("FlagUserList").getCacheIndex();
    discardCachedValue(flagList_Index);
  }

  /**
   * Command that sets or clears the flag on one or more view members.
   */
  static final class CmdSetBookmark
      extends CommandMacro {

    public CmdSetBookmark(final int viewMemberID, final boolean set) {
      m_itemIDs = new int[] {viewMemberID};
      m_flagged = set;
    }

    /**
     * The array is kept, not copied, so changes made to it before execution change what is sent.
     */
    public CmdSetBookmark(final int[] viewMemberIDs, final boolean toSet) {
      m_itemIDs = viewMemberIDs;
      m_flagged = toSet;
    }

    public boolean isRetrySupported() {
      return true;
    }

    /**
     * Sends the ID count, the IDs, then the flag. The server returns no data, so pop reads
     * nothing.
     */
    public void push(Command cmd) throws java.io.IOException {
      int howMany = m_itemIDs.length;
      cmd.writeInt(howMany);
      for (int vmid = 0; vmid < howMany; vmid++) {
        cmd.writeInt(m_itemIDs[vmid]);
      }
      cmd.writeBoolean(m_flagged);
    }

    public void pop(Command cmd) throws java.io.IOException {
    }

    private int[] m_itemIDs;
    private boolean m_flagged;

    private static final CommandRoute m_route =
        new CommandRoute(Integer.MIN_VALUE,
                         1048576,
                         1001,
                         "PROJ_CMD_SET_BOOKMARK");

    CommandRoute getCommandRoute() {
      return m_route;
    }
  }

  /**
   * Get the list of VMR that matches the ViewMember's vmid
   */
  public ViewMemberRevision[] getViewMemberRevisions() {
    // The revision type's properties are loaded first because pop sets values by property ID.
    getServer().getTypes().VIEW_MEMBER_REVISION.ensureProperties();
    return CmdGetViewMemberRevisions.getViewMemberRevisions(this);
  }

  private static final class CmdGetViewMemberRevisions
      extends CmdMacroProjectSpecificCommand {

    public static ViewMemberRevision[] getViewMemberRevisions(final ViewMember vm) {
      ViewMemberRevision.Type type =
          vm.getServer().getTypes().VIEW_MEMBER_REVISION;
      final CmdGetViewMemberRevisions c =
          new CmdGetViewMemberRevisions(vm.getServer(), vm.getView(), type,
                                        vm.getCommandVMID());
      c.execute();
      return c.getViewMemberRevisions();
    }

    public CmdGetViewMemberRevisions(com.cylavan.Server server, final com.cylavan.View view,
                                     final com.cylavan.Type type, int vmid) {
      super(server, view);
      m_itemID = vmid;
      m_config = view.getConfiguration();
      m_type = type;
    }

    public ViewMemberRevision[] getViewMemberRevisions() {
      return m_ViewMemberRevisions;
    }

    public boolean isRetrySupported() {
      return true;
    }

    public void push(Command cmd) throws java.io.IOException {
      cmd.writeInt(m_itemID);
      m_config.writeGuts(cmd);
    }

    /**
     * Each revision arrives as a count of pairs of property ID and value. Pairs are applied in the
     * order read.
     */
    public void pop(Command cmd) throws java.io.IOException {
      final Vector v = new Vector();
      int numViewMemberRevisions = cmd.readInt();
      for (int i = 0; i < numViewMemberRevisions; i++) {
        final ViewMemberRevision rev = new ViewMemberRevision(m_type);
        int pairCount = cmd.readInt();
        for (int iPair = 0; iPair < pairCount; iPair++) {
          final int pid = cmd.readInt();
          final Variant var = Variant.read(cmd);
          rev.setByPropertyID(pid, var.getData());
        }
        v.addElement(rev);
      }
      m_ViewMemberRevisions = (ViewMemberRevision[])v.toArray(new ViewMemberRevision[v.size()]);
    }

    private ViewMemberRevision[] m_ViewMemberRevisions;
    private int m_itemID;
    private ViewConfiguration m_config;
    private com.cylavan.Type m_type;

    private static final CommandRoute m_route =
        new CommandRoute(Integer.MIN_VALUE,
                         0,
                         10065,
                         "PROJ_CMD_GET_ITEM_REVISIONS");

    CommandRoute getCommandRoute() {
      return m_route;
    }
  }

  Workflow getWorkflow() {
    // Null when the member has no view.
    return m_view == null ? null : m_view.getWorkflow((ViewMember.Type) getType());
  }

  /**
   * Per-member cached values keyed by view member ID. isDeleted stays null until a fetch sets it,
   * and the snapshot time stays at time zero until an item is stamped.
   */
  static class ViewMember_Data
      extends TypedResource.TypedResource_Data {
    ViewMember_Data(final int vmID, final com.cylavan.Type.MetaData typeData) {
      super(typeData);
      m_VMID = vmID;
    }

    Object copy() {
      final ViewMember_Data copy = new ViewMember_Data(m_VMID, m_typeData);
      copyInto(copy);
      return copy;
    }

    /**
     * The VMID travels through the constructor. Here the deleted flag and snapshot time are copied
     * along with the property values.
     */
    void copyInto(final ViewMember_Data copy) {
      copyMembersTo(copy);
      copy.m_bIsDeleted = m_bIsDeleted;
      copy.m_snapshotTime = m_snapshotTime;
    }

    int getID() {
      return m_VMID;
    }

    void setVMID(int vmID) {
      m_VMID = vmID;
    }

    DateTime getSnapshotTime() {
      return m_snapshotTime;
    }

    void setSnapshotTime(DateTime t) {
      m_snapshotTime = t;
    }

    void setDeleted(boolean b) {
      // Boolean.TRUE and Boolean.FALSE are singletons
      m_bIsDeleted = b ? isTrue : isFalse;
    }

    Boolean isDeleted() {
      return m_bIsDeleted;
    }

    private int m_VMID;
    private DateTime m_snapshotTime = ZERO_DATE;
    protected Boolean m_bIsDeleted;
    private static Boolean isTrue = Boolean.TRUE;
    private static Boolean isFalse = Boolean.FALSE;
    private final static DateTime ZERO_DATE = new DateTime(0d);
  }

  /**
   * Cache of view member data.
   */
  static class ViewMember_Cache
      extends TypedResource_Cache {

    ViewMember_Cache(final ViewMember_CacheManager mgr,
                     final com.cylavan.Type.MetaData typeData) {
      super(mgr.getServerCacheManager(), typeData);
      m_mgr = mgr;
    }

    public void populate(View p_view, Vector p_newElements, BitSet p_properties, EventListener p_listener) {
      Vector tviews = new Vector();
      Object tvarray[] = p_newElements.toArray();
      // Newly created view members are skipped.
      for (int i=0; i<tvarray.length; i++) {
        ViewMember tview = (ViewMember)tvarray[i];
        if (!tview.isNew()) {
          final ViewMember_Data data = (ViewMember_Data)tview.getCachedObject();
          if (!data.hasValues(p_properties)) {
            tviews.addElement(tview);
          }
        }
      }

      if (tviews.size() > 0) {
        // refresh is false, so every collected item is fetched.
        Repository rep = new Repository(p_view, p_properties, false/*refresh*/, p_listener);
        internalRefresh(rep, tviews);
      }
    }

    public void populate(com.cylavan.View view, Vector p_newViewMembers,
                         String[] p_propertyNames, EventListener p_listener) {
      if (p_newViewMembers.size() > 0) {
        // Property names are resolved against the first element's type, so all elements are taken
        // to share it. An empty vector does nothing.
        final ViewMember vm = (ViewMember)p_newViewMembers.elementAt(0);
        BitSet bs = getBitsForPropertyNames(vm.getType(), p_propertyNames);
        populate(view, p_newViewMembers, bs, p_listener);
      }
    }

    /**
     * This method determines if a <code>refresh</code> of the specified cached objects
     * is required, to ensure that
     *
     * <ol>
     *   <li>The property values of the objects have the 'freshest' possible values.</li>
     *   <li>Those specific property values of the object are loaded into memory.</li>
     * </ol>
     *
     * @param cacheables The <code>Cacheables</code> to examine.
     * @param reqBits    The <code>BitSet</code> of properties whose values should be fresh.
     * @return true if one or more of the cacheables require a refresh.
     * @see #refresh(View, Vector, BitSet, EventListener)
     */
    public boolean isRefreshRequired(Object[] cacheables, BitSet reqBits) {
      // Without MPX cached values cannot be known to be current, so a refresh is always reported.
      if (!isMPXAvailable()) {
        return true;
      }
      return (checkRefresh(cacheables, reqBits, (Vector)null));
    }

    public boolean isRefreshRequired(Object[] cacheables,
                                     String[] propertyNames) {
      BitSet reqBits;
      // An empty array never needs a refresh. Names are resolved against the first element's type.
      if (cacheables.length > 0) {
        reqBits = getBitsForPropertyNames(( (ViewMember)cacheables[0]).getType(),
                                          propertyNames);
        return (isRefreshRequired(cacheables, reqBits));
      }
      return false;
    }

    public void refresh(View view, Vector itemsToRefresh,
                        BitSet dataRequested, EventListener listener) {
      Object identity = null;
      Vector itemsToFetch = null;
      // First pass, determine if refresh is necessary and can be done with new protocol...
      if (isMPXAvailable()) {
        // Optimized behavior...
        itemsToFetch = new Vector();
        // With MPX only stale items are fetched, and nothing is sent when none are stale.
        if (!checkRefresh(itemsToRefresh.toArray(),
                          dataRequested, itemsToFetch)) {
          return;
        }
      }
      else {
        /*
         * Backwards compatible behavior - refresh all the given items.
         */
        itemsToFetch = itemsToRefresh;
      }

      // refresh is true here, so isFetchRequired lets the base cache skip entries that are fresh
      // and complete.
      Repository rep = new Repository(view, dataRequested, true, listener);

      internalRefresh(rep, itemsToFetch);
    }

    public void refresh(com.cylavan.View view, Vector itemsToRefresh,
                        String[] properties, EventListener listener) {
      if (itemsToRefresh.size() > 0) {
        final ViewMember vm = (ViewMember)itemsToRefresh.elementAt(0);
        BitSet bitset = getBitsForPropertyNames(vm.getType(), properties);
        refresh(view, itemsToRefresh, bitset, listener);
      }
    }

    public Server_CacheManager getServerCacheManager() {
      return m_mgr.getServerCacheManager();
    }

    public ViewConfiguration_CacheManager getViewConfigCacheManager() {
      return m_mgr.getViewConfigCacheManager();
    }

    /**
     * An item is stale when dirty or missing any requested value. With a null list it returns true
     * at the first stale item. Otherwise it collects every stale item and returns whether any were
     * found.
     */
    public boolean checkRefresh(Object[] p_viewMemberObjects, BitSet p_propBits, Vector updateList) {
      for (int e = 0; e < p_viewMemberObjects.length; e++) {
        // Get the View Member object
        ViewMember vm = (ViewMember)p_viewMemberObjects[e];
        // Get the cached object
        final ViewMember_Data tdata = (ViewMember_Data)vm.getCachedObject();

        if (tdata.isDirty() || !tdata.hasValues(p_propBits)) {
          if (updateList == null) {
            // No way to 'update' just a few items...
            return true;
          }
          else {
            updateList.addElement(vm);
          }
        }
      }

      return updateList != null && updateList.size() > 0;
    }

    @Override
    public boolean isFetchRequired(Cacheable cacheable, Object param) {
      Repository rep = (Repository)param;
      // For populate requests every listed entry is fetched. populate has already dropped complete
      // items.
      if (rep.isRefresh()) {
        return super.isFetchRequired(cacheable, rep) || !((ViewMember_Data)cacheable).hasValues(rep.getBits());
      }
      return true;
    }

    @Override
    public Cacheable set(Cacheable newIncoming) {
      ViewMember_Data incoming = (ViewMember_Data) newIncoming;
      ViewMember_Data existing = null;
      if (incoming != null) {
        Integer key = Variant.toInteger(incoming.getID());
        existing = (ViewMember_Data) m_contents.get(key);
        boolean modified = false;
        boolean reindex  = false;
        if (existing != null) {
          int numProperties = incoming.size();
          final boolean mpxAvailable = isMPXAvailable();
          final boolean incomingHasRevisionNumber = incoming.hasIndexForName("RevisionNumber");
          final boolean incomingHasID             = incoming.hasIndexForName("ID");
          final Integer reqRevNum = incomingHasRevisionNumber ? (Integer) incoming.getByName("RevisionNumber") : null;
          final Integer curRevNum = incomingHasRevisionNumber ? (Integer) existing.getByName("RevisionNumber") : null;
          // A missing revision number on either side counts as newer, so only two known numbers
          // where the incoming one is not greater block the carry-over below. curRevNum is read
          // only when the incoming data has a revision number.
          final boolean knownToBeNewerRev = reqRevNum == null || curRevNum == null ? true : reqRevNum.intValue() >  curRevNum.intValue();
          final Integer reqID = incomingHasID ? (Integer) incoming.getByName("ID") : null;
          final Integer curID = incomingHasID ? (Integer) existing.getByName("ID") : null;
          // The same rule applies to ID: if either value is missing, the incoming data counts as
          // newer and as having the same ID.
          final boolean knownToBeNewerID  = reqID == null || curID == null ? true : reqID.intValue() >  curID.intValue();
          final boolean sameID            = reqID == null || curID == null ? true : reqID.intValue() == curID.intValue();
          for (int i = 0; i < numProperties; i++) {
            if (incoming.hasValue(i)) {
              if (!existing.hasValue(i)) {
                modified = true;
                // Without MPX, a value that only the incoming data has also forces a reindex. With
                // MPX it is just a modification.
                if (!mpxAvailable) reindex = true;
              } else if (!Property.areValuesEqual(incoming.get(i), existing.get(i))) {
                modified = reindex = true;
              }
            } else {
              // Incoming does not have a value
              if (existing.hasValue(i)) {
                if (mpxAvailable) {
                  // With MPX, a value the incoming data lacks is copied over from the cached entry
                  // when the incoming data is known to be newer. That is either a greater ID, or
                  // the same ID with a greater revision. Such a copy alone does not count as a
                  // modification.
                  if (knownToBeNewerID || (sameID && knownToBeNewerRev)) {
                    // Keep the existing value in the newer incoming data
                    incoming.put(i, existing.get(i));
                  }
                } else {
                  // Without MPX, losing a value makes the incoming data replace the cached entry
                  // and forces a reindex.
                  modified = reindex = true;
                }
              }
            } // end if (incoming has value...
          } // end for i < numProperties...
        } else {
          modified = true;
        }
        // reindex is only ever set when a cached entry exists. That entry is marked dirty and its
        // object-ID mapping is removed before the incoming data is mapped.
        if (reindex) {
          existing.setDirty(true);
          removeViewMemberIDForObjectID(existing);
        }
        if (modified) {
          // With reindex the old entry was already marked dirty above.
          if (existing != null && !reindex) {
            existing.setDirty(true);
          }
          // The stored entry is always clean. The returned value is the incoming data when it
          // replaced the cache, otherwise the unchanged cached entry. It is null only for null
          // input.
          incoming.setDirty(false);
          m_contents.put(key, incoming);
          setModified();
          addViewMemberIDForObjectID(incoming);
          existing = incoming;
        } else if (existing != null) {
          existing.setDirty(false);
        }
      }
      return existing;
    }

    @Override
    protected Cacheable[] fetch(Object p_param, int[] p_IDs) {
      final Repository rep = (Repository)p_param;
      final View view = rep.getView();
      return ViewMember_Cmd_GetData.fetch(view, (ViewMember.Type)view.getServer().getTypes().find(getClassID()),
                                          p_IDs, rep.getBits());
    }

    /**
     * Runs the MPX view member event marshalers for one view member.
     */
    private static final class RunnableEx
        implements Runnable {
      private final MPXEventQueue q;
      private final int vmID;
      private final ViewMember_Data data;
      private final ViewMember_Cache m_cache;

      private RunnableEx(ViewMember_Cache cache, MPXEventQueue queue,
                         final int viewMemberID, ViewMember_Data vmData) {
        q = queue;
        vmID = viewMemberID;
        data = vmData;
        m_cache = cache;
      }

      public void run() {
        m_cache.invokeMPXViewMemberEventMarshalers(q, vmID, data);
      }
    }

    /**
     * Parameters of a populate or refresh request.
     */
    static final class Repository {
      Repository(View view, BitSet bits, boolean refresh, EventListener listener) {
        m_view = view;
        m_bits = bits;
        m_bRefresh = refresh;
        m_listener = listener;
      }

      public View getView() {
        return m_view;
      }

      public BitSet getBits() {
        return m_bits;
      }

      public boolean isRefresh() {
        return m_bRefresh;
      }

      public EventListener getListener() {
        return m_listener;
      }

      private View m_view;
      private BitSet m_bits;
      private boolean m_bRefresh;
      private EventListener m_listener;
    }

    /**
     * Command that fetches the data of view members from the server.
     */
    private static final class ViewMember_Cmd_GetData
        extends CmdMacroComponentServiceCommand {
      private static final int OLD_ITEM_CHUNK_SIZE = 500;

      /**
       * This helper method fetches the data of the given view members, chunking
       * the requests to get data from the server.
       *
       * @param view         The view the items belong to.
       * @param itemType     The type of the items to fetch.
       * @param p_IDs        The ids of the items to fetch.
       * @param p_properties The bitset of properties to fetch for each item.
       * @return An array of fetched item data.
       */
      static ViewMember_Data[] fetch(final View view,
                                            final ViewMember.Type itemType,
                                            final int[] p_IDs,
                                            final BitSet p_properties) {
        final int chunkSize = getChunkSize(view.getServer(), p_IDs.length);
        final Vector items = new Vector(p_IDs.length);
        final int[][] chunks = chunk(p_IDs, chunkSize);
        // Progress is sized to the total ID count. Each chunk's pop adds its own count. The
        // finally block resets progress to 0 even when a chunk fails.
        itemType.getServer().initCommandProgress(p_IDs.length);
        try {
          for (int chunk = 0; chunk < chunks.length; chunk++) {
            final ViewMember_Data[] chunkItems =
                fetchChunk(view, itemType, chunks[chunk], p_properties);
            for (int j = 0; j < chunkItems.length; j++) {
              items.addElement(chunkItems[j]);
            }
          }
        }
        finally {
          itemType.getServer().initCommandProgress(0);
        }
        return (ViewMember_Data[])items.toArray(new ViewMember_Data[items.size()]);
      }

      /**
       * This function actually makes the command calls and processes results needed
       * by {@link #fetch(View,ViewMember.Type,int[],BitSet)}
       *
       * @param view     - The view the items belong to
       * @param itemType - The type of the items
       * @param p_IDs    - The IDs of the items, i.e. the ViewMemberIDs
       * @param reqBits  - Specifies which properties should be populated
       */
      private static ViewMember_Data[] fetchChunk(final View view,
                                            final ViewMember.Type itemType,
                                            final int[] p_IDs,
                                            final BitSet reqBits) {
        final Server server = view.getServer();
        final ViewMember_Cmd_GetData cmd = new ViewMember_Cmd_GetData(server, view, itemType, p_IDs, reqBits);
        cmd.execute();
        return cmd.m_result;
      }

      /**
       * This method breaks up the items with missing properties to fetch into small
       * chunk sizes.
       *
       * @param p_IDs The IDs array to break into chunks.
       * @param par   The maximum size of a chunk.
       * @return An array of int arrays of IDs - one int array per chunk.
       */
      private static int[][] chunk(final int[] p_IDs, final int par) {
        // par must be positive. 1250 IDs with par 500 give 3 chunks of 500, 500 and 250, in the
        // original order.
        final boolean evenlyDivisible = p_IDs.length % par == 0;
        final int chunkCount = p_IDs.length / par + (evenlyDivisible ? 0 : 1);
        final int[][] IDchunks = new int[chunkCount][];
        int numItemsRemaining = p_IDs.length;
        int startIndex = 0;

        for (int i = 0; i < chunkCount; i++) {
          final int currChunkSize =
              numItemsRemaining < par ? numItemsRemaining : par;
          final int[] currChunk = new int[currChunkSize];
          System.arraycopy(p_IDs, startIndex, currChunk, 0, currChunkSize);
          startIndex += currChunkSize;
          IDchunks[i] = currChunk;
          numItemsRemaining -= currChunkSize;
        }

        return IDchunks;
      }

      private ViewMember_Cmd_GetData(final Server server, final View view,
                          final ViewMember.Type itemTyp, final int[] p_vmIDs,
                          final BitSet p_bits) {
        super(server, view, itemTyp);
        itemTyp.ensureProperties();
        m_typ = itemTyp;
        m_vmIDs = p_vmIDs;
        m_bits = p_bits;
      }

      public boolean isRetrySupported() {
        return true;
      }

      /**
       * Wire order: count of requested properties, their property IDs, 1, a zero time, the ID
       * count, the IDs, the tip configuration, and a zero time. Only bits below the cacheable
       * property count are sent, and the count must match the IDs written.
       */
      public void push(Command cmd) throws java.io.IOException {
        final int numProps = m_typ.getCacheablePropertyCount();
        int numBitsSet = 0;
        for (int iBit = 0; iBit < numProps; iBit++) {
          if (m_bits.get(iBit)) {
            numBitsSet++;
          }
        }
        cmd.writeInt(numBitsSet);

        for (int iBit = 0; iBit < numProps; iBit++) {
          if (m_bits.get(iBit)) {
            // Convert the bit position to the Property ID ...
            int pid = m_typ.pidForIndex(iBit);
            cmd.writeInt(pid);
          }
        }

        cmd.writeInt(1);
        cmd.writeTime(0d);
        int cVMs = m_vmIDs.length;
        // Result instances are built here rather than in the constructor, so a retried command
        // starts from fresh instances. fetchChunk reads m_result after execute.
        m_result = new ViewMember_Data[cVMs];
        Hashtable instances = new Hashtable();
        cmd.writeInt(cVMs);
        for (int iInstance = 0; iInstance < cVMs; iInstance++) {
          final int vmid = m_vmIDs[iInstance];
          cmd.writeInt(vmid);
          ViewMember_Data instance = new ViewMember_Data(vmid, m_typ.getTypeData());
          m_result[iInstance] = instance;
          Integer id = new Integer(vmid);
          // Duplicate IDs each get their own data instance, grouped under one key, so the
          // marshaler can fill every copy.
          if (!instances.containsKey(id)) {
            instances.put(id, new Vector());
          }
          ((Vector)instances.get(id)).add(instance);
        }
        m_IDsToData = instances;
        ViewConfiguration cfg = ViewConfiguration.createTip();
        cfg.writeGuts(cmd);
        cmd.writeTime(0d);
      }

      public void pop(Command cmd) throws java.io.IOException {
        // The server timestamp is read before both matrices and stamped on every item as its
        // snapshot time.
        DateTime tStamp = new DateTime(cmd.readTime());
        // The first matrix holds live items and the second deleted ones. The deleted flag is set
        // from which matrix an item came in.
        Vector vusers = VariantMatrix_Reader.read(cmd, new Item_VariantMatrix_Marshaler(m_typ, m_IDsToData, tStamp));
        for (int i = 0; i < vusers.size(); i++)
          ((ViewMember_Data)vusers.get(i)).setDeleted(false);
        Vector dUsers = VariantMatrix_Reader.read(cmd, new Item_VariantMatrix_Marshaler(m_typ, m_IDsToData, tStamp));
        for (int i = 0; i < dUsers.size(); i++)
          ((ViewMember_Data)dUsers.get(i)).setDeleted(true);
        cmd.getServer().incrementCommandProgress(m_vmIDs.length);
      }

      private ViewMember.Type m_typ;
      private int[] m_vmIDs;
      private BitSet m_bits;
      private ViewMember_Data[] m_result;
      private Hashtable m_IDsToData;

      private static int getChunkSize(Server server, int itemCnt) {
        int crevel = server.getRevisionLevel();
        int cmdrev = server.getCommandAPIRevisionLevel();
        final boolean isNewEnough = SystemRevisionNumbers.equalOrGreater(crevel, cmdrev, (short) 100, "1.93");
        // Servers below the revision checked here always get fixed chunks of 500.
        if (!isNewEnough) return OLD_ITEM_CHUNK_SIZE;
        // Figure out the number of chunks needed to do all the items in
        // no more than NEW_ITEM_MAX_CHUNKS chunks
        int numberOfChunksNeeded = (itemCnt + NEW_ITEM_CHUNK_SIZE - 1) / NEW_ITEM_CHUNK_SIZE;
        int numberToChunk = NEW_ITEM_MAX_CHUNKS > 0 && numberOfChunksNeeded > NEW_ITEM_MAX_CHUNKS ? NEW_ITEM_MAX_CHUNKS : numberOfChunksNeeded;
        return (itemCnt + numberToChunk - 1) / numberToChunk;
      }

      private static int NEW_ITEM_CHUNK_SIZE = 1000;
      private static int NEW_ITEM_MAX_CHUNKS = 4;

      private static final CommandRoute m_route =
          new CommandRoute(Integer.MIN_VALUE,
                           524288,
                           2002,
                           "PROJ_CMD_REFRESH_ITEMS");

      CommandRoute getCommandRoute() {
        return m_route;
      }
    }

    /**
     * Marshaler that stamps each read item with the snapshot time.
     */
    private static final class Item_VariantMatrix_Marshaler
        extends TypedResource_VariantMatrix_Marshaler {
      Item_VariantMatrix_Marshaler(ViewMember.Type type,
                                   Hashtable keyedObjs, DateTime tStamp) {
        super(type, keyedObjs);
        m_updateTime = tStamp;
      }

      public void endItem(Object item) {
        // Null items are not stamped.
        if (item != null) {
          ((ViewMember_Data) item).setSnapshotTime(m_updateTime);
        }
      }

      private DateTime m_updateTime;
    }

    int m_nCacheableProperties = -1;
    int OBJECT_ID_INDEX = -1;
    int REVISION_NUMBER_INDEX = -1;
    String REVISION_NUMBER = null;
    int CONFIGURATION_TIME_INDEX = -1;
    Hashtable m_ObjectIDsToViewMemberIDs = new Hashtable();
    Hashtable m_PropertyNamesToBitSets = new Hashtable();
    Hashtable m_PidToIsRevisionIndependent = new Hashtable();
    ViewMember_CacheManager m_mgr;
    private boolean m_supportsLockItemsAtViewTipConfiguration = true;

    protected Hashtable m_MPXViewMemberEventMarshalers = new Hashtable();

    public static final int COPY_NO_POPULATE = 1;
  }
}

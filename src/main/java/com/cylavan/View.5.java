package com.cylavan;
import com.cylavan.events.FolderListener;
import com.cylavan.events.FolderTreeListener;
import com.cylavan.events.FolderUpdateListener;
import com.cylavan.events.IFolderListener;
import com.cylavan.events.IItemListener;
import com.cylavan.events.ItemIDListener;
import com.cylavan.events.ItemListListener;
import com.cylavan.events.ItemListener;
import com.cylavan.events.ItemUpdateEvent;
import com.cylavan.events.ItemUpdateListener;
import com.cylavan.events.LabelListener;
import com.cylavan.events.NotificationListener;
import com.cylavan.events.ViewListener;
import com.cylavan.events.ViewMemberListener;
import com.cylavan.events.ViewMemberUpdateListener;
import com.cylavan.util.Assert;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A view lazily creates one event marshaler or notifier per listener kind. Per-type marshalers are
 * keyed by the type's class ID. The public add methods drop null arguments and check access rights
 * before registering.
 */
public class View
    extends LiveObject
    implements ISecurable, ISecurableContainer
{

    // ----------------------------------------------------------------------
    // View events
    // ----------------------------------------------------------------------
    /**
     * Adds a ViewListener to this View.
     */
    public void addViewListener(ViewListener l)
    {
        // A null listener is ignored silently, and this happens before the access check, so
        // passing null never raises an access error.
        if (l == null)
        {
            return;
        }
        verifyAccessRights();

        // View listeners are held by the project's marshaler, and this view is passed so that it
        // can keep them apart from listeners of other views.
        getViewEventMarshaler().addListener(l, this);
    }

    public void removeViewListener(ViewListener l)
    {
        getViewEventMarshaler().removeListener(l, this);
    }

    ViewEvent_Marshaler getViewEventMarshaler()
    {
        return getProject().getViewEventMarshaler();
    }

    // ----------------------------------------------------------------------
    // Label events
    // ----------------------------------------------------------------------
    public void addLabelListener(LabelListener l)
    {
        if (l == null)
        {
            return;
        }
        verifyAccessRights();

        getLabelEventMarshaler().addListener(l);
    }

    public void removeLabelListener(LabelListener l)
    {
        getLabelEventMarshaler().removeListener(l);
    }

    LabelEvent_Marshaler getLabelEventMarshaler()
    {
        // This is double-checked creation. It relies on the field being volatile so another thread
        // never sees a partly built marshaler.
        if (m_labelEventMarshaler== null)
        {
            synchronized (this)
            {
                if (m_labelEventMarshaler == null)
                    m_labelEventMarshaler = new LabelEvent_Marshaler(this);
            }
        }
        return m_labelEventMarshaler;
    }

    // ----------------------------------------------------------------------
    // Folder events
    // ----------------------------------------------------------------------
    public void addFolderListener(IFolderListener l)
    {
        if (l == null)
        {
            return;
        }
        verifyAccessRights();
        
        addFolderListener(l, null);
    }

    void addFolderListener(IFolderListener l, FolderEventHelper.FolderEventScope scope)
    {
        boolean bWasValid = false;

        // A listener may implement both interfaces, and is then registered with both marshalers.
        // It is an error only if it matches neither.
        if (l instanceof FolderTreeListener)
        {
            getFolderTreeEventMarshaler().addListener((FolderTreeListener) l, scope);
            bWasValid = true;
        }

        if (l instanceof FolderListener)
        {
            getFolderEventMarshaler().addListener((FolderListener) l, scope);
            bWasValid = true;
        }

        if (!bWasValid)
        {
            final String sExpected = Res.formatKey("LIST_FMT", new Object[] { FolderListener.class.getSimpleName(), FolderTreeListener.class.getSimpleName() });
            throw new IllegalArgumentException(Res.formatKey("UNRECOGNIZED_LISTENER_FMT", new Object[] { sExpected }));
        }
    }

    public void removeFolderListener(IFolderListener l)
    {
        removeFolderListener(l, null);
    }

    void removeFolderListener(IFolderListener l, FolderEventHelper.FolderEventScope scope)
    {
        // Unlike add, removal of an unrecognized listener type is silently ignored.
        if (l instanceof FolderTreeListener)
            getFolderTreeEventMarshaler().removeListener((FolderTreeListener) l, scope);
        if (l instanceof FolderListener)
            getFolderEventMarshaler().removeListener((FolderListener) l, scope);
    }

    protected Folder.FolderTreeEvent_Marshaler getFolderTreeEventMarshaler()
    {
        if (m_folderTreeEventMarshaler == null)
        {
            synchronized (this)
            {
                if (m_folderTreeEventMarshaler == null)
                    m_folderTreeEventMarshaler = new Folder.FolderTreeEvent_Marshaler(this);
            }
        }
        return m_folderTreeEventMarshaler;
    }

    protected FolderEvent_Marshaler getFolderEventMarshaler()
    {
        if (m_folderEventMarshaler == null)
        {
            synchronized (this)
            {
                if (m_folderEventMarshaler == null)
                    m_folderEventMarshaler = new FolderEvent_Marshaler(this);
            }
        }
        return m_folderEventMarshaler;
    }

    public void addFolderUpdateListener(FolderUpdateListener l)
    {
        if (l == null)
        {
            return;
        }
        verifyAccessRights();
        
        addFolderUpdateListener(l, null, false);
    }

    void addFolderUpdateListener(FolderUpdateListener l, FolderEventHelper.FolderEventScope scope)
    {
        addFolderUpdateListener(l, scope, false);
    }

    void addFolderUpdateListener(FolderUpdateListener l, FolderEventHelper.FolderEventScope scope, boolean bUnPopulated)
    {
        getFolderNotifier(true).addListener(l, scope, bUnPopulated);
    }

    public void removeFolderUpdateListener(FolderUpdateListener l)
    {
        removeFolderUpdateListener(l, null);
    }

    void removeFolderUpdateListener(FolderUpdateListener l, FolderEventHelper.FolderEventScope scope)
    {
        // This lock is taken on the view, the same lock getFolderNotifier uses to create the
        // notifier. A removal therefore cannot null the field while a creation is in progress.
        synchronized (this)
        {
            if (m_folderNotifier == null)
                return;

            // A true result drops the notifier, so the next add builds a new one.
            if (m_folderNotifier.removeListener(l, scope))
            {
                m_folderNotifier = null;
            }
        }
    }

    // Returns the folder notifier, creating it on demand when bCreate is set.
    protected FolderEventNotifier getFolderNotifier(boolean bCreate)
    {
        // With bCreate false this may return null, and callers must check for it.
        if (bCreate && m_folderNotifier == null)
        {
            synchronized (this)
            {
                // The notifier is bound to the root folder held at creation time.
                if (m_folderNotifier == null)
                    m_folderNotifier = new FolderEventNotifier(m_rootFolder);
            }
        }
        return m_folderNotifier;
    }

    // ----------------------------------------------------------------------
    // ViewMember events
    // ----------------------------------------------------------------------
    public void addViewMemberListener(ViewMemberListener l, ViewMember.Type memberType)
    {
        if (l == null || memberType == null)
        {
            return;
        }
        verifyAccessRights();

        // Compute the property name list.
        String[] userPropertyNameList = null;
        Property[] descriptors = memberType.getDescriptors();
        // If the type has no descriptors, null is passed rather than an empty array.
        if (descriptors.length > 0)
        {
            userPropertyNameList = new String[descriptors.length];
            for (int i = 0; i < descriptors.length; i++)
            {
                userPropertyNameList[i] = descriptors[i].getName();
            }
        }
        addViewMemberListenerImpl(l, memberType, userPropertyNameList, null);
    }

    public void addViewMemberListener(ViewMemberListener l, ViewMember.Type memberType, com.cylavan.PropertyCollection userPropertyNameList)
    {
        if (l == null || memberType == null || userPropertyNameList == null)
        {
            return;
        }
        verifyAccessRights();

        // The full property name list of the member type is used.
        String[] allMemberTypePropertyNames = memberType.getProperties().getPropertyNames();
        addViewMemberListenerImpl(l, memberType, allMemberTypePropertyNames, null);
    }

    void addViewMemberListenerImpl(ViewMemberListener l, com.cylavan.Type memberType, String[] userPropertyNameList, ViewMemberListManager.ViewMemberEventScope scope)
    {
        getViewMemberEventMarshaler(memberType).addListener(l, userPropertyNameList, scope);
    }

    public void removeViewMemberListener(ViewMemberListener l, ViewMember.Type memberType)
    {
        removeViewMemberListenerImpl(l, memberType, null);
    }

    void removeViewMemberListenerImpl(ViewMemberListener l, ViewMember.Type memberType, ViewMemberListManager.ViewMemberEventScope scope)
    {
        // Fetching the marshaler creates and caches one when the type has none yet.
        ViewMemberEvent_Marshaler m = getViewMemberEventMarshaler(memberType);

        // Boxed class IDs compare by value in the Hashtable, so a fresh Integer finds the stored
        // entry.
        Integer typeID = new Integer(memberType.getClassID());

        // This check must run before removeListener below, while l is still registered on the
        // marshaler.
        if (m.hasListener(l))
        {
            m_viewMemberEventMarshalers.remove(typeID);
        }

        m.removeListener(l, scope);
    }

    ViewMemberEvent_Marshaler getViewMemberEventMarshaler(com.cylavan.Type memberType)
    {
        Integer typeID = new Integer(memberType.getClassID());
        ViewMemberEvent_Marshaler m;

        // Lookup and insert happen under one lock on the table, so concurrent callers for the same
        // type share one marshaler.
        synchronized (m_viewMemberEventMarshalers)
        {
            m = (ViewMemberEvent_Marshaler) m_viewMemberEventMarshalers.get(typeID);
            if (m == null)
            {
                m = new ViewMemberEvent_Marshaler(this, memberType);
                m_viewMemberEventMarshalers.put(typeID, m);
            }
        }

        return m;
    }

    // ----------------------------------------------------------------------
    // Item events
    // ----------------------------------------------------------------------
    public void addItemListener(IItemListener l, Item.Type t)
    {
        if (l == null || t == null)
        {
            return;
        }
        verifyAccessRights();
        
        addItemListener(l, t, (ItemEventNotifier.ItemEventScope) null);
    }

    public void addItemListener(IItemListener l, Item.Type type, com.cylavan.PropertyCollection userPropertyNameList)
    {
        if (l == null || type == null || userPropertyNameList == null)
        {
            return;
        }
        verifyAccessRights();
        
        // Compute the full property name list.
        String[] fullPropertyNameList = type.getProperties().getPropertyNames();

        addItemListener(l, type, fullPropertyNameList, (ItemEventNotifier.ItemEventScope) null);
    }

    void addItemListener(IItemListener l, com.cylavan.Type t, ItemEventNotifier.ItemEventScope scope)
    {
        // Compute the property name list.
        String[] fullPropertyNameList;
        // Only ItemListener registrations carry property names. Every other listener kind gets
        // null.
        if (l instanceof ItemListener)
        {
            Property[] descriptors = t.getDescriptors();
            if (descriptors.length > 0)
            {
                fullPropertyNameList = new String[descriptors.length];
                for (int i = 0; i < descriptors.length; i++)
                {
                    fullPropertyNameList[i] = descriptors[i].getName();
                }
            }
            else
                fullPropertyNameList = null;
        }
        else
        {
            fullPropertyNameList = null;
        }

        addItemListener(l, t, fullPropertyNameList, scope);
    }

    void addItemListener(IItemListener l, com.cylavan.Type t, String[] fullPropertyNameList, ItemEventNotifier.ItemEventScope scope)
    {
        boolean bWasValid = false;

        // The checks are independent. A listener implementing several interfaces is registered
        // with each matching marshaler.
        if (l instanceof ItemListListener)
        {
            getItemListEventMarshaler(t).addListener((ItemListListener) l, scope);
            bWasValid = true;
        }

        if (l instanceof ItemIDListener)
        {
            getItemIDEventMarshaler(t).addListener((ItemIDListener) l, scope);
            bWasValid = true;
        }

        if (l instanceof ItemListener)
        {
            getItemEventMarshaler(t).addListener((ItemListener) l, fullPropertyNameList, scope);
            bWasValid = true;
        }

        if (l instanceof NotificationListener)
        {
            // A NotificationListener still counts as valid when the type lacks notification
            // support. In that case it is simply not registered.
            if (supportsNotifications(t))
            {
                getNotificationEventMarshaler(t).addListener((NotificationListener)l, scope);
            }
            bWasValid = true;
        }

        if (!bWasValid)
        {
            // LIST_FMT is applied repeatedly to build a list of four names, one name at a time.
            String sExpected = Res.formatKey("LIST_FMT", new Object[] { ItemListener.class.getSimpleName(), ItemIDListener.class.getSimpleName() });
            sExpected = Res.formatKey("LIST_FMT", new Object[] { sExpected, ItemListListener.class.getSimpleName() });
            sExpected = Res.formatKey("LIST_FMT", new Object[] { sExpected, NotificationListener.class.getSimpleName() });
            throw new IllegalArgumentException(Res.formatKey("UNRECOGNIZED_LISTENER_FMT", new Object[] { sExpected }));
        }
    }

    public void removeItemListener(IItemListener l, Item.Type t)
    {
        removeItemListener(l, t, null);
    }

    void removeItemListener(final IItemListener l, final com.cylavan.Type t, ItemEventNotifier.ItemEventScope scope)
    {
        // All four marshalers are fetched, and created if absent, whatever kinds of listener l
        // implements.
        ItemListEvent_Marshaler m1 = getItemListEventMarshaler(t);
        ItemIDEvent_Marshaler m2 = getItemIDEventMarshaler(t);
        ItemEvent_Marshaler m3 = getItemEventMarshaler(t);
        NotificationEvent_Marshaler m4 = getNotificationEventMarshaler(t);

        Integer typeID = new Integer(t.getClassID());

        // Table entries are dropped first, while the marshalers still report l as registered. The
        // listeners themselves are removed afterwards.
        if (m1.hasListener(l))
        {
            m_itemListEventMarshalers.remove(typeID);
        }

        if (m2.hasListener(l))
        {
            // If the ID marshaler is itself registered on the list marshaler, the list marshaler's
            // entry is dropped as well.
            if (m1.hasListener(m2))
            {
                m_itemListEventMarshalers.remove(typeID);
            }
            m_itemIDEventMarshalers.remove(typeID);
        }

        if (m3.hasListener(l))
        {
            // This follows the same rule for the item marshaler chained onto the list marshaler.
            if (m1.hasListener(m3))
            {
                m_itemListEventMarshalers.remove(typeID);
            }
            m_itemEventMarshalers.remove(typeID);
        }

        if (m4.hasListener(l))
        {
            m_notificationEventMarshalers.remove(typeID);
        }

        if (l instanceof ItemListListener)
            m1.removeListener((ItemListListener) l, scope);

        if (l instanceof ItemIDListener)
            m2.removeListener((ItemIDListener) l, scope);

        if (l instanceof ItemListener)
            m3.removeListener((ItemListener) l, scope);

        if (l instanceof NotificationListener)
            m4.removeListener((NotificationListener) l, scope);
    }

    protected ItemListEvent_Marshaler getItemListEventMarshaler(com.cylavan.Type t)
    {
        Integer typeID = new Integer(t.getClassID());
        ItemListEvent_Marshaler m;

        synchronized (m_itemListEventMarshalers)
        {
            m = (ItemListEvent_Marshaler) m_itemListEventMarshalers.get(typeID);
            if (m == null)
            {
                m = new ItemListEvent_Marshaler(this, t);
                m_itemListEventMarshalers.put(typeID, m);
            }
        }

        return m;
    }

    ItemIDEvent_Marshaler getItemIDEventMarshaler(com.cylavan.Type t)
    {
        Integer typeID = new Integer(t.getClassID());
        ItemIDEvent_Marshaler m;

        synchronized (m_itemIDEventMarshalers)
        {
            m = (ItemIDEvent_Marshaler) m_itemIDEventMarshalers.get(typeID);
            if (m == null)
            {
                m = new ItemIDEvent_Marshaler(this, t);
                m_itemIDEventMarshalers.put(typeID, m);
            }
        }

        return m;
    }

    ItemEvent_Marshaler getItemEventMarshaler(com.cylavan.Type t)
    {
        Integer typeID = new Integer(t.getClassID());
        ItemEvent_Marshaler m;

        synchronized (m_itemEventMarshalers)
        {
            m = (ItemEvent_Marshaler) m_itemEventMarshalers.get(typeID);
            if (m == null)
            {
                m = new ItemEvent_Marshaler(this, t);
                m_itemEventMarshalers.put(typeID, m);
            }
        }

        return m;
    }

    NotificationEvent_Marshaler getNotificationEventMarshaler(com.cylavan.Type t)
    {
        Integer typeID = new Integer(t.getClassID());
        NotificationEvent_Marshaler m;

        synchronized (m_notificationEventMarshalers)
        {
            m = (NotificationEvent_Marshaler) m_notificationEventMarshalers.get(typeID);
            if (m == null)
            {
                m = new NotificationEvent_Marshaler(this, t);
                m_notificationEventMarshalers.put(typeID, m);
            }
        }

        return m;
    }

    // ----------------------------------------------------------------------
    // Update listeners
    // ----------------------------------------------------------------------
    public void addItemUpdateListener(ItemUpdateListener l, Item.Type t)
    {
        if (l == null || t == null)
        {
            return;
        }
        verifyAccessRights();

        addItemUpdateListener(l, t, (ItemEventNotifier.ItemEventScope) null);
    }

    /**
     * Null arguments return before any access check. The check itself is done in the Impl method.
     */
    public void addViewMemberUpdateListener(ViewMemberUpdateListener l, ViewMember.Type memberType)
    {
        if (l == null || memberType == null)
        {
            return;
        }
        addViewMemberUpdateListenerImpl(l, memberType, null);
    }

    void addViewMemberUpdateListenerImpl(ViewMemberUpdateListener l, ViewMember.Type memberType, ViewMemberListManager.ViewMemberEventScope scope)
    {
        // The check is made here rather than in the public method, so internal callers passing a
        // scope are checked too.
        verifyAccessRights();
        // Creation and registration happen under the same lock that removal takes. This keeps
        // removal from discarding the notifier between the two steps.
        synchronized (m_viewMemberNotifiers)
        {
            getViewMemberNotifier(memberType, true).addListener(l, scope);
        }
    }

    public void removeViewMemberUpdateListener(ViewMemberUpdateListener l, ViewMember.Type memberType)
    {
        removeViewMemberUpdateListenerImpl(l, memberType, null);
    }

    void removeViewMemberUpdateListenerImpl(ViewMemberUpdateListener l, ViewMember.Type memberType, ViewMemberListManager.ViewMemberEventScope scope)
    {
        synchronized (m_viewMemberNotifiers)
        {
            ViewMemberEventNotifier notifier = getViewMemberNotifier(memberType, false);
            if (notifier != null && notifier.removeListener(l, scope))
            {
                // Notifiers are keyed by type name, not by class ID as the marshalers are.
                m_viewMemberNotifiers.remove(memberType.getName());
            }
        }
    }

    private static final class Label_CacheRefCollection
            extends NamedCacheRefCollection
    {
        public Label_CacheRefCollection(Label.Label_Cache cache, Label.Label_Repository repository)
        {
            super(cache, repository);
        }

        Label_CacheRefCollection(Label_CacheRefCollection toClone)
        {
            super(toClone);
        }

        // Particular cache ref collection overrides
        public void add(CacheRef cr)
        {
            ((Label.Label_Cache) m_cache).set(cr.getCachedObject());
            // The cache is always updated, but the collection gains an entry only when no label
            // with that ID is already present. This keeps IDs unique.
            if (getByID(((Label) cr).getID()) == null)
                super.add(cr);
        }
    }

    /**
     * Command that refreshes item collections by the command VMIDs of their folders.
     */
    static class Item_Cmd_GetVMIDs
        extends CmdMacroComponentServiceCommand
    {
        /**
         * @param server    cylavan server
         * @param parent    parent View
         * @param type      item type
         * @param cachecoll the Item_CacheRefCollections to refresh
         * @param listener  optional listener to report the new/removed items to
         */
        protected Item_Cmd_GetVMIDs(Server server, View parent, com.cylavan.Type type, Vector cachecoll, ItemUpdateListener listener)
        {
            super(server, parent, type);
            // An empty collection list is an internal error, because the command needs at least
            // one folder to ask about.
            if (cachecoll.size() <= 0)
                Assert.internalError("Item_Cmd_GetVMIDs.Item_Cmd_GetVMIDs()");
            m_collections = cachecoll;
            m_listener = listener;
            // Map each collection by the command VMID of its folder.
            Item_CacheRefCollection[] colls = (Item_CacheRefCollection[]) m_collections.toArray(new Item_CacheRefCollection[0]);
            // Collections are keyed by their folder's command VMID. Two collections on the same
            // VMID keep only the last one.
            for (int i = 0; i < colls.length; ++i)
            {
                Item_CacheRefCollection ccache = colls[i];
                int vmid = ccache.getFolder().getCommandVMID();
                m_VMIDsToCollection.put(new Integer(vmid), ccache);
            }
        }

        /**
         * Executes the command and updates the collections with the results.
         */
        public static void execute(Server server, View parent, com.cylavan.Type type, Vector cachecoll, ItemUpdateListener listener)
        {
            Item_Cmd_GetVMIDs me = new Item_Cmd_GetVMIDs(server, parent, type, cachecoll, listener);
            // pop only records the server's reply. The collections are changed afterwards, once
            // execute has returned.
            me.execute();
            // now update the collections
            me.updateItems();
        }

        public boolean isRetrySupported() { return true; }
        /**
         * Write the ids for folders to refresh
         */
        public void push(Command cmd) throws IOException
        {
            // The keys come out in Hashtable order. The reply is matched back by VMID, not by
            // position.
            Integer[] ihash = (Integer[]) m_VMIDsToCollection.keySet().toArray(new Integer[0]);
            int len = ihash.length;
            // The request holds the folder count followed by one VMID per folder.
            cmd.writeInt(len);
            for (int i = 0; i < len; ++i)
                cmd.writeInt(ihash[i].intValue());
        }

        /**
         *  Read all the item arrays indexed by the folders(commandvmid). items that are not in the array will be
         *  removed. items that don't exist will be added, if so they will be notified on the listener.
         */
        public void pop(Command cmd) throws IOException
        {
            // The reply holds a folder count. For each folder it then gives the command VMID, an
            // item count, and that many item IDs.
            int numfolders = cmd.readInt();
            for (int iftr = 0; iftr < numfolders; ++iftr)
            {
                int commandvmid = cmd.readInt();
                int numitemids = cmd.readInt();
                // A negative count from the stream throws NegativeArraySizeException.
                int[] ids = new int[numitemids];
                for (int iid = 0; iid < numitemids; ++iid)
                    ids[iid] = cmd.readInt();
                updateItems(commandvmid, ids);
            }
        }

        /**
         * Corresponding to the folder's vmid and the item ids do the refreshing
         */
        protected void updateItems()
        {
            Integer[] folderdelimhash = (Integer[]) m_results.keySet().toArray(new Integer[0]);
            for (int i = 0; i < folderdelimhash.length; ++i)
            {
                int commandvmid = folderdelimhash[i].intValue();
                int[] ids = (int[]) m_results.get(folderdelimhash[i]);

                // Every VMID in the reply must be one that push sent, so that a collection is
                // found for it.
                Item_CacheRefCollection ccache = (Item_CacheRefCollection) m_VMIDsToCollection.get(new Integer(commandvmid));
                ccache.getType().ensureProperties();

                // Perform update on this collection ...
                Vector crvect = Item_CacheRefCollection.toVector(ccache.getRefs());
                Vector invect = new Vector();
                // The loop below treats ids from index crvect.size() onward as new, so this call
                // must leave crvect sized to the number of IDs already held. invect receives the
                // entries to remove. For example, if crvect ends with 4 entries and ids has 6,
                // then ids[4] and ids[5] are created.
                ReferenceFactoryCache.resolveReferencesToIDs(crvect, ids, invect);
                ccache.removeElements(invect.toArray());
                // Add the items that don't exist
                Vector outvect = new Vector();
                for (int inx = crvect.size(); inx < ids.length; ++inx)
                {
                    Item item = ccache.newItem(ids[inx]);
                    outvect.add(item);
                    markDeleted(item);
                    // itemAdded fires before addItems puts the new items into the collection.
                    if (m_listener != null)
                        m_listener.itemAdded(new ItemUpdateEvent(null, item));
                }
                ccache.addItems(outvect.toArray());
                // Removal events fire only after removeElements has already taken the items out.
                if (m_listener != null)
                {
                    Object[] oinvect = invect.toArray();
                    for (int j = 0; j < oinvect.length; ++j)
                    {
                        Item removedItem = (Item) oinvect[j];
                        ItemUpdateEvent ioue = new ItemUpdateEvent(removedItem, null);
                        m_listener.itemRemoved(ioue);
                    }
                }
            }
        }

        /**
         *  Marks a newly added item as not deleted.
         */
        protected void markDeleted(Item item)
        {
            item.markDeleted(false, false);
        }

        /**
         * Stores the item ids read for the folder with the given command VMID.
         */
        protected void updateItems(int vmid, int[] ids)
        {
            // A VMID repeated in the reply overwrites the IDs stored for it earlier.
            m_results.put(Variant.toInteger(vmid), ids);
        }

        private Hashtable m_results = new Hashtable();
        private Hashtable m_VMIDsToCollection = new Hashtable();
        private ItemUpdateListener m_listener;
        private Vector m_collections;
        private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 524288, 2001,
                "PROJ_CMD_GET_FOLDER_ITEMS");
        CommandRoute getCommandRoute() { return m_route; }
    }

    /**
     * Returns whether the items of this view must be refreshed since the given server timestamp.
     * A plain view never requires it; subclasses may override.
     */
    protected boolean isRefreshItemsRequired(long timestamp) {return false;}
    
    /**
     * volatile is needed for the double-checked creation in getFolderNotifier.
     */
    private volatile FolderEventNotifier m_folderNotifier = null;

    private Hashtable m_viewMemberEventMarshalers;
    private Hashtable m_itemListEventMarshalers;
    private Hashtable m_itemIDEventMarshalers;
    private Hashtable m_itemEventMarshalers;
    private Hashtable m_notificationEventMarshalers;
    /**
     * These fields are volatile for the same double-checked creation in their getters.
     */
    private volatile Folder.FolderTreeEvent_Marshaler m_folderTreeEventMarshaler;
    private volatile FolderEvent_Marshaler m_folderEventMarshaler;
    private volatile LabelEvent_Marshaler m_labelEventMarshaler;

    protected Hashtable m_vmCollections;

    private FolderUpdateListener m_folderRemovedListener;
    private Hashtable m_itemNotifiers;
    private boolean m_isDeleted;
    protected int m_nViewID;
    private String m_fullName;
    private String m_sRootDir;
    private String m_sOverrideRootDir;
    private Folder m_rootFolder;
    private boolean m_bPopulated;
    private boolean m_bDiscarded;
    private boolean m_bRootNeedsRefresh;
    protected ViewConfiguration m_config;
    private View m_parentView;
    private PromotionModel m_promotionModel;
    private ViewConfiguration m_configForCreate;
    private Variant.TSHashMap m_ItemIDsByType;
    private boolean m_bIsVariantView;
    private boolean m_bIsROView;
    private int m_nRootFolderID;
    private Vector m_derivedViews;
    private String m_defaultWorkingFolder;
    private Hashtable m_viewMemberNotifiers;
    private boolean m_bIsBranched;
    protected View_CacheManager m_viewCacheManager;
    private ViewConfiguration_CacheManager m_viewConfigCacheManager;
    private StatusMethod m_viewStatusMethod;
    int[] m_typesSharedOnCreate;
    private Hashtable m_unsavedNewProperties;
    private Label_CacheRefCollection m_labels;
    private Label_CacheRefCollection m_activeLabels;
    private boolean m_bRetrievingProperties;
    private Project   m_project;
    private View_Cache m_cache;
}

package com.cylavan;
import com.cylavan.events.ItemUpdateListener;
import com.cylavan.events.ViewMemberUpdateEvent;
import com.cylavan.events.ViewMemberUpdateListener;
import com.cylavan.exceptions.ServerException;
import com.cylavan.util.Assert;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class View
    extends LiveObject
    implements ISecurable, ISecurableContainer
{
    
    protected int m_nViewID;
    private View_Cache m_cache;
    private Folder m_rootFolder;
    private boolean m_bRootNeedsRefresh;
    protected ViewConfiguration m_config;
    private PromotionModel m_promotionModel;
    private Variant.TSHashMap m_ItemIDsByType;
    protected View_CacheManager m_viewCacheManager;
    private Label_CacheRefCollection m_labels;
    private Label_CacheRefCollection m_activeLabels;
    protected Hashtable m_vmCollections;
    
    boolean isRefreshRequired( ViewMember.Type vmType )
    {
        if ( vmType == null ) return false;
        
        // No MPX: all folders require a refresh
        if ( !getServer().isMPXAvailable() ) return true;
        // discardFolders sets this flag, so folder types report a refresh until the root folder is
        // loaded again.
        if ( m_bRootNeedsRefresh && vmType instanceof Folder.Type ) return true;
        
        if ( vmType instanceof Item.Type )
        {
            // Item types are checked over the whole folder tree, starting at the root.
            return isRefreshRequired( getRootFolder(), (Item.Type)vmType );
        }
        else
        {
            ViewMember_CacheRefCollection vmCollection = getViewMembers( vmType ).getCollection();
            if ( vmCollection.isRefreshListRequired() ) return true;
            // Only the properties named by these bits decide whether a property refresh is needed.
            int nBits = vmCollection.getType().getBitsForNames( vmCollection.getManager().getCache() );
            if ( vmCollection.isRefreshPropertiesRequired( nBits ) ) return true;
        }
        
        return false;
    }
    
    private boolean isRefreshRequired( Folder folder, Item.Type itemType )
    {
        if ( itemType instanceof Folder.Type )
        {
            Folder.Folder_Cache fc = getFolderCache();
            if ( fc.isRefreshFoldersRequired( folder ) ) return true;
        }
        else
        {
            // An item type with no collection in this folder adds nothing here, but its subfolders
            // are still checked.
            Item_CacheRefCollection itemCollection = Folder.gatherItemCollections( folder, itemType.getName(), 0, false, null );
            if ( itemCollection != null )
            {
                if ( itemCollection.isRefreshItemsRequired() ) return true;
                int nBits = itemCollection.getType().getBitsForNames( itemCollection.getManager().getItemCache() );
                if ( itemCollection.isRefreshPropertiesRequired( nBits ) ) return true;
            }
        }
        
        // Depth-first over the subtree; stops at the first folder that needs a refresh.
        Folder[] subFolders = folder.getSubFolders();
        for ( int i = 0; i < subFolders.length; ++i )
            if ( isRefreshRequired( subFolders[i], itemType ) ) return true;
        
        return false;
    }
    
    private boolean isRefreshFoldersRequired( Vector folders )
    {
        Folder.Folder_Cache fc = getFolderCache();
        // The root flag short-circuits, so the folder cache is not consulted while the root is
        // discarded.
        return m_bRootNeedsRefresh || fc.isRefreshFoldersRequired( folders );
    }
    
    public void discardFolders() {
        verifyAccessRights();
        if ( m_rootFolder != null ) {
            m_rootFolder.getType().discard( m_rootFolder, -1 );
            // Nulling the root after discarding makes getRootFolder build a new one on next use.
            m_bRootNeedsRefresh = true;
            m_rootFolder = null;
        }
    }
    
    public Item resolveLinkEndpoint( Link.Endpoint endpoint ) {
        // If Assert.nullArgument returns, the method returns null.
        if ( endpoint == null ) {
            Assert.nullArgument( "LinkEndpoint" );
            return null;
        } else {
            verifyAccessRights();
            Item.Type type = (Item.Type)endpoint.getType();
            // An endpoint whose item is not found in this view resolves to null.
            Item item = findItem( type, endpoint.getVMID() );
            if ( item != null )
                return resolveLinkEndpointToItem( endpoint, item );
            return null;
        }
    }
    
    public ViewMember getDisembodiedViewMember(  ViewMember.Type vmType, int vmid ) {
        if ( vmType == null )
            return null;
        if ( vmType instanceof Item.Type )
            return getDisembodiedItem( (Item.Type)vmType, vmid );
        else
            return getDisembodiedViewMemberEx( vmType, vmid );
    }
    
    ViewMember getDisembodiedViewMemberEx( ViewMember.Type vmType, int vmid ) {
        if ( vmType instanceof Item.Type )
            return getDisembodiedItemEx( (Item.Type)vmType, vmid );
        else {
            Server server = getServer();
            // The type is looked up by name in the server's type list, so the new member uses the
            // server's own type object.
            ViewMember.Type pvtype = (ViewMember.Type)server.getTypes().find( vmType.getName() );
            ViewMember vm = server.newViewMember( pvtype, this, true, false );
            vm.setVMID( vmid );
            return vm;
        }
    }
    
    public Item getDisembodiedItem( Item.Type type, int itemID ) {
        if ( type == null )
            return null;
        return getDisembodiedItemEx( type, itemID );
    }
    
    Item getDisembodiedItemEx( Item.Type type, int itemID ) {
        Server server = getServer();
        Item.Type pvtype = (Item.Type)server.getTypes().find( type.getName() );
        Item item = server.newItem( pvtype, this, true, false );
        item.setVMID( itemID );
        return item;
    }
    
    protected ChangePackage newChangePackage() {
        return new ChangePackage( this );
    }
    
    protected Trace newTrace() {
        return new Trace( this );
    }
    
    public ChangePackageCollection getChangePackages() {
        return (ChangePackageCollection)getViewMembers( getServer().getTypes().CHANGE_PACKAGE );
    }
    
    public TraceCollection getTraces() {
        return (TraceCollection)getViewMembers( getServer().getTypes().TRACE );
    }
    
    /**
     * A null type yields a new empty collection. Item types get a new read-only snapshot per call;
     * other types get the shared cached collection for the type.
     */
    public ViewMemberCollection getViewMembers( ViewMember.Type vmType ) {
        if ( vmType == null )
            return new ViewMemberCollection();
        
        if ( vmType instanceof Item.Type ) {
            
            if ( !(vmType instanceof Folder.Type) )
                // Force loading of the Folder items.
            {
                Folder.Type FOLDER = (Folder.Type)vmType.getServer().getTypes().FOLDER;
                findItem( FOLDER, -1 );
            }
            
            // Force loading of items of the given type.
            Item.Type itemType = (Item.Type)vmType;
            findItem( itemType, -1 );
            
            // Build the ViewMemberCollection from all of the items in the hash table.
            Hashtable vmHash = (Hashtable)m_ItemIDsByType.get( vmType.getName() );
            ViewMemberCollection returnCollection = new ViewMemberCollection();
            
            // When a property is registered under this type name, each item is replaced by its
            // swapInPlace result before being added.
            String swap = Server.lookUpRegisteredProperty( vmType.getName() );
            
            Object[] values = vmHash.values().toArray();
            for ( int i = 0; i < values.length; ++i ) {
                Item it = (Item)values[i];
                returnCollection.add( swap == null ? it : ((ViewMember.Type)vmType).swapInPlace( it.m_parentFolder, it ), false );
            }
            
            // The snapshot is read-only, so changes must go through the view, not this collection.
            returnCollection.setReadOnly( true );
            return returnCollection;
            
        } else
            return getViewMemberCollection( vmType );
    }
    
    /**
     * No null check here: vmType must be non-null, and findItem must have filled the hash for the
     * type.
     */
    Object[] getViewMembersEx( ViewMember.Type vmType ) {
        if ( vmType instanceof Item.Type ) {
            
            if ( !(vmType instanceof Folder.Type) )
                // Force loading of the Folder items.
            {
                Folder.Type FOLDER = (Folder.Type)vmType.getServer().getTypes().FOLDER;
                findItem( FOLDER, -1 );
            }
            
            // Force loading of items of the given type.
            Item.Type itemType = (Item.Type)vmType;
            findItem( itemType, -1 );
            
            // Return all of the items in the hash table.
            Hashtable vmHash = (Hashtable)m_ItemIDsByType.get( vmType.getName() );
            return vmHash.values().toArray();
            
        } else
            return getViewMemberCollection( vmType ).toArray();
    }
    
    /**
     * Assigns a particular workflow for a type of view member within this view.
     *
     * @param   type
     *          the type of view member for which the workflow is to apply
     * @param   workflow
     *          the workflow to use
     */
    void setWorkflow( com.cylavan.Type type, Workflow workflow ) {
        getCache().setWorkflow( this, (ViewMember.Type)type, workflow );
    }
    
    /**
     * Gets the workflow for a particular view member type in this view.
     * The type may not have an explicit workflow assignment for this view.
     * In that case, we recursively check parent views and ultimately the project
     * to see if they have workflow assignments.
     *
     * @param   type
     *          the type of view member
     * @return
     *          the workflow, or null if not found
     */
    public Workflow getWorkflow( ViewMember.Type type ) {
        Workflow workflow = getCache().getWorkflow( this, type );
        if ( workflow == null ) {
            if ( getParentView() == null )
                return getProject().getWorkflow( type );
            else
                return getParentView().getWorkflow( type );
        } else
            return workflow;
    }
    
    /**
     * Sets the properties displayed in the viewer.
     *
     * @param   type
     *          the type of view member that these properties apply to
     * @param   properties
     *          the displayable properties for the type
     */
    void setDisplayableProperties( com.cylavan.Type type, com.cylavan.PropertyCollection properties ) {
        getCache().setDisplayableProperties( this, type, properties );
    }
    
    /**
     * Gets the properties displayed in the viewer of a particular type in this view.
     * The type may not have explicit props assignment for this view.
     * In that case, we recursively check parent views and ultimately the project
     * to see if they have props assignments.
     *
     * @param   type
     *          the type of view member
     * @return
     *          the props for the type
     */
    com.cylavan.PropertyCollection getDisplayableProperties( com.cylavan.Type type ) {
        com.cylavan.PropertyCollection props = getCache().getDisplayableProperties( this, type );
        if ( props == null ) {
            if ( getParentView() == null )
                return getProject().getDisplayableProperties( type );
            else
                return getParentView().getDisplayableProperties( type );
        } else
            return props;
    }
    
    protected void addViewMember( ViewMember vm ) {
        // A collection is created on demand, so adding or removing always reaches a collection for
        // the member's type.
        ViewMemberCollection membersByType = getViewMemberCollection( vm.getType() );
        if ( membersByType != null )
            membersByType.addViewMember( vm );
    }
    
    protected void removeViewMember( ViewMember vm ) {
        ViewMemberCollection membersByType = getViewMemberCollection( vm.getType() );
        if ( membersByType != null )
            membersByType.removeViewMember( vm );
    }
    
    private ViewMemberCollection getViewMemberCollection( com.cylavan.Type type ) {
        ViewMemberCollection c = null;
        synchronized ( m_vmCollections ) {
            c = (ViewMemberCollection)m_vmCollections.get( type.getName() );
            if ( c == null ) {
                // One collection per type name, created lazily on first request.
                c = type.newViewMemberCollection( this );
                m_vmCollections.put( type.getName(), c );
            }
        }
        return c;
    }
    
    void discardViewMemberCollection( com.cylavan.Type type ) {
        if ( type == null )
            return;
        synchronized ( m_vmCollections ) {
            m_vmCollections.remove( type.getName() );
        }
    }
    
    private void discardViewMemberCollections() {
        synchronized ( m_vmCollections ) {
            // Keys are copied first so the map is not walked while caches are discarded. Each
            // collection's cache is discarded before the map is replaced.
            Object[] key = m_vmCollections.keySet().toArray();
            for ( int i = 0; i < key.length; ++i ) {
                ViewMemberCollection c = (ViewMemberCollection)m_vmCollections.get( key[i] );
                c.getCache().discard();
            }
            m_vmCollections = new Hashtable();
        }
    }
    
    public boolean equals( Object o )
    {
        if ( this == o ) return true;
        // Views are equal when they share project and ID, even as distinct objects.
        if ( o instanceof View )
        {
            View other = (View)o;
            if ( getProject().equals( other.getProject() ) && (getID() == other.getID()) )
                return true;
        }
        return false;
    }
    
    public int hashCode()
    {
        // Built from the same fields as equals. For example, a project hash of 5 and ID 12 give 5
        // * 37 + 12 = 197.
        return getProject().hashCode() * 37 + getID();
    }
    
    /**
     * Returns true if any new notification items are available.
     *
     * @param   itemType
     *          the type of item to check on
     * @return
     *          true if there are new notifications, false otherwise
     */
    public boolean hasNewNotificationItems( Item.Type itemType ) {
        // Unsupported types answer false without a server round trip.
        if ( supportsNotifications( itemType ) )
            return new NotifyMethods( this ).listAnyNewItems( itemType );
        else
            return false;
    }
    
    private static final class NotificationItem {
        private int m_itemID;
        private int m_parentFolderID;
        private Item.Type m_type;
        NotificationItem( View view, com.cylavan.Type type, int itemID, int parentFolderID, int who ) {
            m_itemID = itemID;
            m_parentFolderID = parentFolderID;
            m_type = (Item.Type)type;
        }
    }
    
    /**
     * Gets any new notification items that are available.
     *
     * @param   itemType
     *          the type of item to check on
     * @return
     *          the newly added items, may be a zero length collection
     */
    public ViewMemberCollection getNewNotificationItems( Item.Type itemType ) {
        ViewMemberCollection col = new ViewMemberCollection();
        // Unsupported types give an empty, read-only collection.
        if ( supportsNotifications( itemType ) ) {
            NotifyMethods m = new NotifyMethods( this );
            NotificationItem[] data = m.listGetNewItems( itemType );
            for ( int i = 0; i < data.length; ++i ) {
                col.add( getNotificationItem( data[i] ), false );
            }
        }
        col.setReadOnly( true );
        return col;
    }
    
    private Item getNotificationItem( NotificationItem ni ) {
        Item had = null;
        try {
            had = getDisembodiedItem( ni.m_type, ni.m_itemID );
            if ( had != null ) {
                // The folder is looked up in the marshaler's folders first, and only on a miss
                // through findFolder.
                Folder parentFolder = getFolderTreeEventMarshaler().findFolder( ni.m_parentFolderID );
                if ( parentFolder == null )
                    parentFolder = findFolder( ni.m_parentFolderID );
                had.makeEmbodied( parentFolder );
            }
        } catch ( ServerException ex ) { }
        return had;
    }
    
    private static final class NotifyMethods {
        private View m_view;
        public NotifyMethods( View view ) {
            m_view = view;
        }
        
        /**
         * Results come back through the caller's one-element array, because pop runs inside the
         * command.
         */
        private final class NotifyCommandEx extends NotifyCommand {
            private final boolean[] result;
            private NotifyCommandEx( NotifyMethods methods, com.cylavan.Type type, boolean[] result ) {
                super( methods, type );
                this.result = result;
            }
            public boolean isRetrySupported() {
                return true;
            }
            public void push( Command cmd ) throws IOException {
            }
            public void pop( Command cmd ) throws IOException {
                result[0] = cmd.readBoolean();
            }
            public int getCommandID() {
                return 1020;
            }
            public String getCommandName() {
                return "PROJ_CMD_LIST_ANY_NEWITEMS";
            }
        }
        
        private static final class NotifyCommandExEx extends NotifyCommand {
            private final NotificationItem[][] result;
            private NotifyCommandExEx( NotifyMethods methods, com.cylavan.Type type, NotificationItem[][] result ) {
                super( methods, type );
                this.result = result;
            }
            /**
             * Retry follows the edit-command rule, unlike the list-any command, which always
             * allows retry.
             */
            public boolean isRetrySupported() {
                return isRetrySupportedForEditCommand();
            }
            public void push( Command cmd ) throws IOException {
            }
            /**
             * Three parallel arrays are read; their length is taken from ids, so parents and who
             * must be at least as long.
             */
            public void pop( Command cmd ) throws IOException {
                int[] ids = cmd.readIntArray();
                int[] parents = cmd.readIntArray();
                int[] who = cmd.readIntArray();
                NotificationItem[] items = new NotificationItem[ids.length];
                for ( int i = 0; i < items.length; ++i ) {
                    items[i] = new NotificationItem( m_methods.m_view, getType(), ids[i], parents[i], who[i] );
                }
                result[0] = items;
            }
            public int getCommandID() {
                return 1021;
            }
            public String getCommandName() {
                return "PROJ_CMD_LIST_GET_NEWITEMS";
            }
        }
        
        private abstract static class NotifyCommand extends CommandMacro {
            private final com.cylavan.Type m_type;
            protected final NotifyMethods m_methods;
            public NotifyCommand( NotifyMethods methods, com.cylavan.Type type ) {
                m_type = type;
                m_methods = methods;
            }
            public com.cylavan.Type getType() {
                return m_type;
            }
            /**
             * Runs on the server's connection with the session id, this view's session id and the
             * type's class id.
             */
            public void invokeCommand() {
                execute( m_methods.m_view.getServer().useConnection(),
                    m_methods.m_view.getServer().getSession().getID(),
                    m_methods.m_view.getServer().getViewSession( m_methods.m_view ).getID(),
                    m_type.getClassID() );
            }
            public void push( Command cmd ) throws IOException {
            }
            public void pop( Command cmd ) throws IOException {
            }
            public abstract int getCommandID();
            public abstract String getCommandName();
            CommandRoute getCommandRoute() {
                return new CommandRoute( 0x80000000, 0x10000, getCommandID(), getCommandName() );
            }
        }
        
        public boolean listAnyNewItems( com.cylavan.Type type ) {
            // result[0] stays false if pop does not run.
            boolean[] result = new boolean[1];
            new NotifyCommandEx( this, type, result ).invokeCommand();
            return result[0];
        }
        
        public NotificationItem[] listGetNewItems( com.cylavan.Type type ) {
            // result[0] stays null if pop does not run.
            NotificationItem[][] result = new NotificationItem[1][];
            new NotifyCommandExEx( this, type, result ).invokeCommand();
            return result[0];
        }
    }
    
    /**
     * Notifications apply only to types with a component GUID, and never to project, file or audit
     * types.
     */
    private static boolean supportsNotifications( com.cylavan.Type itemType ) {
        if ( itemType == null ) {
            return false;
        } else if ( itemType.getComponentGUID() == null ) {
            return false;
        } else if ( itemType instanceof Project.Type ) {
            return false;
        } else if ( itemType instanceof File.Type ) {
            return false;
        } else if ( itemType instanceof Audit.Type ) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Returns a string representation of this object.
     */
    public String toString()
    {
        return getName();
    }
    
    public void close()
    {
        // discard cached folder data if it is not yet discarded
        if ( m_rootFolder != null )
        {
            // Item and folder data are discarded only while logged on. Any failure there is
            // ignored so the rest of close still runs.
            if ( getServer().isLoggedOn() )
            {
                try
                {
                    Object[] types = getServer().getTypes().toArray();
                    for ( int i = 0; i < types.length; ++i )
                    {
                        com.cylavan.Type t = (com.cylavan.Type)types[i];
                        
                        if ( t instanceof Item.Type )
                        {
                            // Items of every item type are discarded before the folders that hold
                            // them.
                            m_rootFolder.discardItems( (Item.Type)t, -1 );
                        }
                    }
                    
                    discardFolders();
                }
                catch ( Throwable t )
                {
                }
            }
        }
        
        // Every step below runs inside one catch, so a failure skips the steps after it without
        // reporting it.
        try
        {
            // Discard all cached ViewMember data so it is not around after the view was closed.
            discardViewMemberCollections();
            
            m_promotionModel = null;
            
            // Discard all the cached info for this view.
            m_ItemIDsByType.clear();
            m_labels = null;
            m_activeLabels = null;
            if ( m_viewCacheManager != null ) {
                m_viewCacheManager.discardViewConfigCacheManager( m_config );
            }
            
            // discard itself
            discard();
            
            // free underlying ViewSession and close View
            getServer().closeViewSession( this, m_nViewID );
            
            // Clean CacheManager of this instance of the view.
            int key = m_nViewID;
            View parent = this.getParentView();
            // A reference view with a parent and a Flags value is a cached configuration, so its
            // cache manager is filed under the parent view's id.
            if ( parent != null && this.hasValue( "Flags" ) && this.isReference() ) {
                // This View is a Cached Configuration.
                key = parent.m_nViewID;
            }
            
            // Entries are removed under key, the parent's id for a cached configuration, but the
            // check uses this view's own id. If m_cache has no parent, the removal is skipped.
            Server_CacheManager svrCacheMgr = (Server_CacheManager)m_cache.getParent();
            if ( svrCacheMgr != null && !svrCacheMgr.hasViewConfigCached( m_nViewID ) )
                svrCacheMgr.removeViewCacheManager( key );
            m_viewCacheManager = null;
        }
        catch ( Throwable t )
        {
            // Do nothing
        }
    }
    
    public RecycleBin getRecycleBin()
    {
        View view = this;
        
        // For a read-only reference view based on a 'tip' configuration, use a new
        // view attached to this view's parent with this view's base configuration.
        // Otherwise the recycle bin belongs to this view itself.
        if ( isReadOnly() && getParentView() != null && this.isReference() && this.getConfiguration().isTip() )
        {
            view = new View( this.getParentView(), this.getBaseConfiguration() );
        }
        
        return new RecycleBin( view );
    }
    
    RecycleBin getRecycleBin( ChangeSession session ) {
        View view = this;
        // Same rule as the public getRecycleBin; the bin is bound to the given change session.
        if ( isReadOnly() && getParentView() != null && this.isReference() && this.getConfiguration().isTip() ) {
            view = new View( this.getParentView(), this.getBaseConfiguration() );
        }
        return new ChangeSession.VCMRecycleBin( session, view );
    }
    
    
    private static final class ViewMember_Cmd_GetVMIDs extends CmdMacroComponentServiceCommand
    {
        private Vector/*<ViewMember_CacheRefCollection>*/ m_collections;
        private ViewMemberUpdateListener m_listener;
        private Vector/*ViewMember*/ m_added;
        private Vector/*ViewMember*/ m_removed;
        private Hashtable/*<Integer,int[]>*/ m_results;
        private Hashtable/*<Integer,ViewMember_CachedRefCollection>*/ m_VMIDsToCollection;
        
        
        public static void execute( Server server, View rootComponent, com.cylavan.Type type,
            Vector/*<ViewMember_CacheRefCollection>*/ collections, ViewMemberUpdateListener listener )
        {
            ViewMember_Cmd_GetVMIDs command = new ViewMember_Cmd_GetVMIDs( server, rootComponent, type,
                collections, listener );
            // Order matters: execute fills m_results through pop, updateItems applies them to the
            // collections, and events fire only after the collections are updated.
            command.execute();
            command.updateItems();
            command.fireEvents();
        }
        
        public boolean isRetrySupported()
        {
            return true;
        }
        
        protected ViewMember_Cmd_GetVMIDs( Server server, View rootComponent,
            com.cylavan.Type type, Vector/*<ViewMember_CacheRefCollection>*/ collections,
            ViewMemberUpdateListener listener )
        {
            super( server, rootComponent, type );
            
            if ( collections == null )
                Assert.internalError( "ViewMember_Cmd_GetVMIDs.ViewMember_Cmd_GetVMIDs()" );
            
            m_added = new Vector();
            m_removed = new Vector();
            Hashtable VMIDsToCollection = new Hashtable();
            m_collections = collections;
            m_listener = listener;
            ViewMember_CacheRefCollection[] collectionArray =
                (ViewMember_CacheRefCollection[])m_collections.toArray( new ViewMember_CacheRefCollection[0] );
            for ( int i = 0; i < collectionArray.length; i++ )
            {
                ViewMember_CacheRefCollection col = collectionArray[i];
                Folder folder = col.getView().getRootFolder();
                int rootFolderID = folder.getCommandVMID();
                // Collections are keyed by their view's root folder VMID. Two collections with the
                // same root folder id keep only the last one.
                VMIDsToCollection.put( new Integer( rootFolderID ), col );
            }
            m_VMIDsToCollection = VMIDsToCollection;
            
            m_results = new Hashtable();
        }
        
        public void push( Command cmd ) throws IOException
        {
            Integer[] keys =
                (Integer[])m_VMIDsToCollection.keySet().toArray( new Integer[0] );
            int count = keys.length;
            
            // The request is the count followed by that many folder ids. The reply read in pop
            // repeats, per entry, a folder id, a length and that many member ids.
            cmd.writeInt( count );
            for ( int i = 0; i < count; i++ )
            {
                int vmid = keys[i].intValue();
                cmd.writeInt( vmid );
            }
        }
        
        public void pop( Command cmd ) throws IOException
        {
            int count = cmd.readInt();
            for ( int i = 0; i < count; i++ )
            {
                int vmid = cmd.readInt();
                int len = cmd.readInt();
                int[] items = new int[len];
                for ( int j = 0; j < len; j++ )
                {
                    items[j] = cmd.readInt();
                }
                // Each returned folder id must be one that push sent, because updateItems looks up
                // its collection by this key.
                m_results.put( new Integer( vmid ), items );
            }
        }
        
        private void updateItems()
        {
            Integer[] keys =
                (Integer[])m_results.keySet().toArray( new Integer[0] );
            for ( int i = 0; i < keys.length; i++ )
            {
                int key = keys[i].intValue();
                int[] vmids = (int[])m_results.get( keys[i] );
                ViewMember_CacheRefCollection collection = (ViewMember_CacheRefCollection)m_VMIDsToCollection.get( new Integer( key ) );
                // Type properties are ensured before new members are created from the returned
                // ids.
                collection.getType().ensureProperties();
                Vector refs = new Vector();
                ViewMember_CacheRefCollection.copyInto( collection.getRefs(), refs );
                ReferenceFactoryCache.resolveReferencesToIDs( refs, vmids, m_removed );
                Vector added = new Vector();
                // Ids from position refs.size() onward are treated as new members. This assumes
                // resolveReferencesToIDs leaves refs holding only the still-present references and
                // puts their ids first in vmids.
                for ( int j = refs.size(); j < vmids.length; j++ )
                {
                    ViewMember vm = (ViewMember)collection.newViewMember( vmids[j] );
                    // Members created from server ids start out marked as not deleted.
                    markNotDeleted( vm );
                    m_added.add( vm );
                    added.add( vm );
                }
                collection.addViewMembers( added.toArray() );
                // m_removed gathers removals across every collection in this loop, and it is also
                // the list later fired as removed events.
                collection.removeViewMembers( m_removed.toArray() );
            }
        }
        
        private void fireEvents()
        {
            // With no listener, no events fire; all added events fire before any removed events.
            if ( m_listener != null )
            {
                Object[] added = m_added.toArray();
                for ( int i = 0; i < added.length; i++ )
                {
                    ViewMember vm = (ViewMember)added[i];
                    ViewMemberUpdateEvent event =
                        new ViewMemberUpdateEvent( null, vm );
                    m_listener.added( event );
                }
            }
            
            if ( m_listener != null )
            {
                Object[] removed = m_removed.toArray();
                for ( int i = 0; i < removed.length; i++ )
                {
                    ViewMember vm = (ViewMember)removed[i];
                    ViewMemberUpdateEvent event =
                        new ViewMemberUpdateEvent( vm, null );
                    m_listener.removed( event );
                }
            }
        }
        
        protected void markNotDeleted( ViewMember vm )
        {
            vm.markDeleted( false, false );
        }
        
        private final static CommandRoute m_route = new CommandRoute(
            0x80000000, 0x80000, 2001, "PROJ_CMD_GET_FOLDER_ITEMS" );
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
        
    } // ViewMember_Cmd_GetVMIDs
    
    protected void refeshViewMemberLists( com.cylavan.Type type,
        Vector/*<ViewMember_CacheRefCollection>*/ collections, ViewMemberUpdateListener listener )
    {
        Server server = getServer();
        
        type.ensureProperties();
        ViewMember_Cmd_GetVMIDs.execute( server, this, type, collections, listener );
    }
    
    protected void refeshItemLists( String internalName, Vector/*<Item_CacheRefCollection>*/ collections,
        ItemUpdateListener listener )
    {
        Server server = getServer();
        com.cylavan.Type type = (com.cylavan.Type)server.getTypes().find( internalName );
        type.ensureProperties();
        // Forces the root folder to exist before the command maps collections to root folder ids.
        getRootFolder();  // Items need a root folder, so force creation of this folder object.
        Item_Cmd_GetVMIDs.execute( server, this, type, collections, listener );
    }
    
}

package com.cylavan;
import com.cylavan.events.FolderUpdateEvent;
import com.cylavan.events.FolderUpdateListener;
import com.cylavan.events.ItemUpdateListener;
import com.cylavan.util.Platform;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

public class View extends LiveObject implements ISecurable, ISecurableContainer
{
    protected int m_nViewID;

    private Vector m_derivedViews;
    private Project m_project;
    private View_Cache m_cache;

    private String m_fullName;
    private Folder m_rootFolder; // root folder of the view
    private boolean m_bPopulated;
    private boolean m_bDiscarded;

    protected ViewConfiguration m_config; //view's configuration

    private Variant.TSHashMap m_ItemIDsByType;

    /**
     * Reference to the cache to use for item and property obtained from this
     * view.
     */
    protected View_CacheManager m_viewCacheManager;

    /**
     * Reference to the corresponding ViewConfiguration cache manager.
     */
    private ViewConfiguration_CacheManager m_viewConfigCacheManager;

    /** Shareable collection of labels */
    private Label_CacheRefCollection m_labels;

    /**
     * Cached collection of active labels.
     */
    private Label_CacheRefCollection m_activeLabels;
    private Hashtable m_viewMemberNotifiers;
    private Hashtable m_itemNotifiers;
    private FolderUpdateListener m_folderRemovedListener;
    private View m_parentView;
    private ViewConfiguration m_configForCreate;
    private boolean m_bIsVariantView;
    private boolean m_bIsROView;
    private int m_nRootFolderID;
    private String m_defaultWorkingFolder;
    private boolean m_bIsBranched;
    int[] m_typesSharedOnCreate;
    private boolean m_bRetrievingProperties;

    /**
     * Shareable collection of labels.
     */
    private static final class Label_CacheRefCollection extends NamedCacheRefCollection
    {
        /**
         * Constructor
         */
        public Label_CacheRefCollection(Label.Label_Cache cache, Label.Label_Repository repository)
        {
            super(cache, repository);
        }

        /**
         * A "copy" constructor.
         * 
         * @param c Collection to clone
         */
        Label_CacheRefCollection(Label_CacheRefCollection c)
        {
            super(c);
        }

        /**
         * @see com.cylavan.CacheRefCollection#add(com.cylavan.CacheRef)
         */
        public void add(CacheRef object)
        {
            // Every label passed in is written to the label cache, but it joins this collection
            // only when no label with the same ID is already present. Adding one label twice
            // therefore refreshes the cached data and leaves one entry. The object must be a
            // Label, or the cast below throws.
            Label.Label_Cache c = (Label.Label_Cache)m_cache;

            // Insert the object into the cache...
            c.set(object.getCachedObject());

            if (getByID(((Label)object).getID()) == null)
            {
                super.add(object);
            }
        }
    }

    /**
     * Function to get a member's notifier based on the item's <code>Type</code>
     */
    protected ViewMemberEventNotifier getViewMemberNotifier(com.cylavan.Type type, boolean bCreate)
    {
        ViewMemberEventNotifier vmen;

        // The lookup and the insert share one lock, so concurrent callers asking with bCreate set
        // always get the same notifier for a given type. With bCreate false, a missing type yields
        // null.
        synchronized(m_viewMemberNotifiers)
        {
            // Retrieve the viewMember type event notifier
            vmen = (ViewMemberEventNotifier)m_viewMemberNotifiers.get(type);

            // Create one, if the viewMember type event notifier does not exist
            if(bCreate && vmen == null)
            {
                vmen = new ViewMemberEventNotifier();
                m_viewMemberNotifiers.put(type, vmen);
            }
        }

        return vmen;
    }

    private static abstract class FolderUpdateAdapter implements FolderUpdateListener
    {
        public void folderAdded(FolderUpdateEvent e)
        {
        }

        public void folderMoved(FolderUpdateEvent e)
        {
        }

        public void folderChanged(FolderUpdateEvent e)
        {
        }
    }

    /**
     * Function to add a type specific item listener
     */
    void addItemUpdateListener(ItemUpdateListener l, com.cylavan.Type type, ItemEventNotifier.ItemEventScope scope)
    {
        // Holding the notifier lock covers both the notifier creation and the one-time folder
        // listener registration. Two threads adding listeners together cannot register two folder
        // listeners. getItemNotifier takes this same lock again, which is allowed because Java
        // locks are reentrant.
        synchronized(m_itemNotifiers)
        {
            getItemNotifier(type, true).addListener(l, scope);

            // Add a folderRemoved listener to remove the folder from the
            // m_itemNotifiers hash
            if(m_folderRemovedListener == null)
            {
                // The folder listener is created only for the first item listener and is reused
                // afterwards. It is cleared again once the notifier table empties.
                m_folderRemovedListener = new FolderUpdateAdapterEx(this);
                addFolderUpdateListener(m_folderRemovedListener, null, true);
            }
        }
    }

    /**
     * Function to remove a type specific item listener
     */
    public void removeItemUpdateListener(ItemUpdateListener l, Item.Type type)
    {
        // Call internal method, which is the same, but with a 'scope' parameter
        removeItemUpdateListener(l, type, null);
    }

    /**
     * Function to remove a type specific item listener (internal version)
     */
    void removeItemUpdateListener(ItemUpdateListener l, com.cylavan.Type type,
        ItemEventNotifier.ItemEventScope scope)
    {
        synchronized(m_itemNotifiers)
        {
            // Get and remove a listener from the type's item notifier if
            // possible
            ItemEventNotifier notifer = getItemNotifier(type, false);

            // The table entry is keyed by type name, so removal uses type.getName() rather than
            // the Type object.
            if(notifer != null &&
                notifer.removeListener(l, scope))
            {
                m_itemNotifiers.remove(type.getName());

                // If there aren't any listeners, remove the folder remove
                // listener
                if(m_itemNotifiers.size() == 0)
                {
                    removeFolderUpdateListener(m_folderRemovedListener);
                    m_folderRemovedListener = null;
                }
            }
        }
    }

    /**
     * Fetch the <code>Item</code> event notifier for the specified type
     * 
     * @param type The <code>Type</code> to look for
     * @param bCreateIfMissing Whether to create one if missing
     * 
     * @return The event notifier for the given type
     */
    protected ItemEventNotifier getItemNotifier(com.cylavan.Type type, boolean bCreateIfMissing)
    {
        return getItemNotifier(type.getName(), bCreateIfMissing);
    }

    /**
     * Fetch the <code>Item</code> event notifier for the specified type name
     * 
     * @param typeName The name of the type to look for
     * @param bCreateIfMissing Whether to create one if missing
     * 
     * @return The event notifier for the given type
     */
    protected ItemEventNotifier getItemNotifier(String typeName, boolean bCreateIfMissing)
    {
        ItemEventNotifier notifier;

        // Notifiers are keyed by type name, so Type objects with equal names share one notifier.
        synchronized(m_itemNotifiers)
        {
            // Retrieve the item type event notifier
            notifier = (ItemEventNotifier)m_itemNotifiers.get(typeName);

            // Create one, if the item type event notifier does not exist and
            // should be created.
            if(bCreateIfMissing && notifier == null)
            {
                // The notifier is bound to whatever root folder this view holds at creation time.
                // A root folder set later does not reach notifiers that already exist.
                notifier = new ItemEventNotifier(m_rootFolder);
                m_itemNotifiers.put(typeName, notifier);
            }
        }

        return notifier;
    }

    /**
     * Internal method to get the view's view configuration cache manager.
     * 
     * @return ViewConfiguration cache manager.
     */
    protected ViewConfiguration_CacheManager getViewConfigCacheManager()
    {
        if(m_viewConfigCacheManager == null)
        {
            // Synchronize because of contentions while creating the manager
            synchronized(this)
            {
                // Get it from the view manager
                m_viewConfigCacheManager = getViewCacheManager().getViewConfigCacheManager(getConfiguration(), true);
            }
        }

        return m_viewConfigCacheManager;
    }

    /**
     * Internal method to set the view's root folder.
     * 
     * @param folder The new root folder.
     */
    void setRootFolder(Folder folder)
    {
        m_rootFolder = folder;
    }

    /**
     * Internal method to set the view's full (hierachical) name.
     * 
     * @param sFullName The new full name.
     */
    protected void setFullName(String sFullName)
    {
        m_fullName = sFullName;
    }

    /**
     * Internal method to set the view's parent view.
     * 
     * @param view The new parent view.
     */
    protected void setParentView(View view)
    {
        m_parentView = view;
    }

    /**
     * Internal method to set the view's derived views.
     * 
     * @param views An array of derived views to add to the list.
     */
    protected void setDerivedViews(View[] views)
    {
        // This always starts from a new list, so earlier derived views are discarded. A null array
        // leaves the list empty.
        m_derivedViews = new Vector();

        if(views != null)
        {
            for(int i = 0; i < views.length; i++)
                addDerivedView(views[i]);
        }
    }

    /**
     * Internal method to add a derived views to the view's list.
     * 
     * @param view The derived view to add.
     */
    void addDerivedView(View view)
    {
        // Add the view if it is non-null and not already in the list.
        if(view != null)
        {
            // If we have yet to get a view ID, then we'll have to add it
            if(view.getID() == -1)
                m_derivedViews.add(view);
            else
            {
                // check if the view is already there, if not, then add it
                for(int i = 0; i < m_derivedViews.size(); i++)
                {
                    // Saved views are matched by ID, not by reference. A second View object with
                    // an ID already in the list is ignored.
                    if(view.getID() == ((View)m_derivedViews.get(i)).getID())
                        return;
                }

                m_derivedViews.add(view);
            }
        }
    }

    /**
     * Internal method to remove a derived view from the view's list.
     * 
     * @param view The derived view to remove.
     */
    void removeDerivedView(View view)
    {
        if(m_derivedViews != null)
            m_derivedViews.removeElement(view);
    }

    protected void mapItem(Item item)
    {
        // Items with ID -1 have no entry to map. They are skipped silently.
        if(item.getID() == -1)
        {
            // this is an item not cached
            return;
        }
        String typeName = item.getType().getName();

        Hashtable typeData = (Hashtable)m_ItemIDsByType.get(typeName);

        // Items are recorded only for types whose table was created by addTypeToItemIDMap or
        // initializeItemsForType. Items of any other type are ignored, including types cleared by
        // clearItemsForType.
        if(typeData != null)
            typeData.put(Variant.toInteger(item.getItemID()), item);
    }

    protected void unmapItem(Item item)
    {
        String typeName = item.getType().getName();

        Hashtable typeData = (Hashtable)m_ItemIDsByType.get(typeName);

        if(typeData != null)
            typeData.remove(new Integer(item.getItemID()));
    }

    protected void addTypeToItemIDMap(com.cylavan.Type type)
    {
        String typeName = type.getName();

        // An existing table for the type is kept. Calling this again never discards items already
        // mapped.
        if(m_ItemIDsByType.get(typeName) == null)
            m_ItemIDsByType.put(type.getName(), new Hashtable());
    }

    protected void clearItemsForType(String typeName)
    {
        m_ItemIDsByType.remove(typeName);
    }

    void registerLabel(Label label)
    {
        Label.Label_Cache c = null;
        View_CacheManager vcm = getViewCacheManager();

        if(vcm != null)
            c = vcm.getLabelCache();
        // The label's cached data is set before any collection adds it.
        // Label_CacheRefCollection.add stores getCachedObject() into the label cache.
        label.setCachedObject();

        // This collection uses a repository built with false, which is the same form as the
        // active-label collection. Its only job here is to push the label into the label cache.
        Label_CacheRefCollection cefc = new Label_CacheRefCollection(c, new Label.Label_Repository(this, false));

        // Associates the label with its 'full' owner view
        cefc.add(label);

        // If we have a label collection of this view, add it there as well
        if(m_labels != null)
        {
            getLabelCacheRefCollection().add(label);
            // Reset the timestamp
            getLabelCacheRefCollection().setTimestamp(0);
        }

        // Ditto for active labels
        if(m_activeLabels != null)
        {
            getActiveLabelCacheRefCollection().add(label);
            // Reset the timestamp
            getActiveLabelCacheRefCollection().setTimestamp(0);
        }

        // Mark the label cache as changed
        if(c != null)
            c.setCacheDirty(true);
    }

    /**
     * Fetch the ID of this view
     */
    int getIdForAccessCheck()
    {
        return m_nViewID;
    }

    /**
     * Fetch the folder cache for this view, used to manage folder items of
     * this view.
     * 
     * @return A cache for folder items
     */
    protected Folder.Folder_Cache getFolderCache()
    {
        // Returns null when no item type cache manager exists for the folder type.
        Server server = getProject().getServer();
        Folder.Type tFolder = server.getTypes().FOLDER;
        // Get the item type cache manager which will provide the cache
        ItemType_CacheManager itCache = getViewConfigCacheManager().getItemTypeCacheManager(tFolder, true);

        return itCache == null ? null : (Folder.Folder_Cache)itCache.getItemCache();
    }

    /**
     * Internal method to create a new label.
     * 
     * @param nIndex The ID of the label.
     * @return a newly-created label.
     */
    protected Label newLabel(int nIndex)
    {
        Label label = new Label(this);

        label.setID(nIndex);
        return label;
    }

    /**
     * Construct a linear list of all folders in this
     * view, from the root on down.
     */
    private Vector getFolderList()
    {
        Vector result = new Vector();

        // Without a root folder the result is an empty list rather than null.
        if(m_rootFolder != null)
            Folder.FolderTreeEvent_Marshaler.flattenFolderTree(m_rootFolder, result, -1);
        return result;
    }

    /**
     * Internal method to convert a link endpoint to an item. This method can
     * return <code>null</code> if the endpoint is pinned and no revision of
     * the given item matches it.
     * 
     * @param endpoint The endpoint to resolve into an item.
     * @param item An item from which to resolve the endpoint.
     * @return the item that represents the target of the endpoint in this view.
     */
    private Item resolveLinkEndpointToItem(Link.Endpoint endpoint, Item item)
    {
        Item ret = null;

        // An unpinned endpoint follows the tip, so the given item is returned as is.
        if(endpoint.isPinned())
        {
            // If the tip item matches the endpoint, use it; otherwise try to
            // find the matching revision in the item's history.
            int objectID = endpoint.getObjectID();
            int revision = endpoint.getRevisionNumber();
            // The tip is checked first so that the history is loaded only when the pinned revision
            // differs from the tip. If no history entry matches both object ID and revision
            // number, the result is null.
            if(objectID == item.getObjectID() && revision == item.getRevisionNumber())
            {
                ret = item;
            }
            else
            {
                Object[] revisions = item.getHistory().toArray();
                for(int i = 0; i < revisions.length; i++)
                {
                    Item nextRevision = (Item)revisions[i];
                    if(objectID == nextRevision.getObjectID() &&
                        revision == nextRevision.getRevisionNumber())
                    {
                        ret = nextRevision;
                        break;
                    }
                }
            }
        }
        else
        {
            ret = item;
        }

        return ret;
    }

    /**
     * Set the view's parent project
     * 
     * @param project Set this view's parent project
     */
    void setProject(Project project)
    {
        m_project = project;
    }

    /**
     * Get the <code>View_CacheManager</code> designed to cache resources
     * associated (e.g. labels, etc) with this view.
     * 
     * @return The cache manager created for this object, or null if not
     *         available.
     */
    protected View_CacheManager getViewCacheManager()
    {
        // The result is cached after the first success. setViewID, setConfiguration and setServer
        // clear it so that the next call rebuilds it.
        if(m_viewCacheManager == null)
        {
            // The access check runs before the saved-state check. An inaccessible view therefore
            // reports missing rights even when it is also unsaved.
            verifyAccessRights();

            if(m_bIsNew)
                throw new IllegalStateException(Res.getString("VIEW_NOT_SAVED_YET"));

            // Until setServer has attached a view cache with a parent, there is no cache manager.
            // The method returns null without caching anything, so a later call tries again.
            if(m_cache == null || m_cache.getParent() == null)
                return null;

            // Get the server cache manager from this cache's parent
            Server_CacheManager manager = (Server_CacheManager)m_cache.getParent();

            // Create and associate a View_CacheManager with *this* view...
            m_viewCacheManager = manager.getViewCacheManager(this);
        }

        return m_viewCacheManager;
    }

    /**
     * Sets the name property of the view.
     * 
     * @param sName The new name to set the view to.
     */
    private void setInitialName(String sName)
    {
        getCacheData().putByName("Name", sName);
    }

    /**
     * Sets the description property of the view.
     * 
     * @param sDescription The new description for the view.
     */
    private void setInitialDescription(String sDescription)
    {
        getCacheData().putByName("Description", sDescription);
    }

    /**
     * Internal method to set the view's ID.
     * 
     * @param viewID The view's new ID.
     */
    protected void setViewID(int viewID)
    {
        m_nViewID = viewID;
        getCacheData().putByName("ID", new Integer(viewID));

        // Setting -1 leaves the view new, and any other ID marks it as saved. Both cache managers
        // depend on the view's identity, so they are dropped in every case.
        if(viewID != -1)
            m_bIsNew = false;

        // Reset cache-related data, which are now obsolete...
        m_viewCacheManager = null;
        m_viewConfigCacheManager = null;
    }

    /**
     * Fetch the label collection associated with this view, creating it on
     * first use.
     * 
     * @return The <code>Label_CacheRefCollection</code> object associated with
     *         this object, or null if no label cache is available
     */
    private Label_CacheRefCollection getLabelCacheRefCollection()
    {
        // Only create it if required.
        if(m_labels == null)
        {
            // When no label cache is available, nothing is stored and null is returned. A later
            // call retries.
            View_CacheManager cm = getViewCacheManager();

            // No label cache available
            if(cm == null || cm.getLabelCache() == null)
                return null;

            // The repository flag true separates this full label collection from the active-label
            // collection, which passes false.
            m_labels = new Label_CacheRefCollection(cm.getLabelCache(), new Label.Label_Repository(this, true));
        }

        return m_labels;
    }

    /*
     * Same as getLabelCacheRefCollection, for the active labels.
     */
    private Label_CacheRefCollection getActiveLabelCacheRefCollection()
    {
        // Only create it if required.
        if(m_activeLabels == null)
        {
            View_CacheManager cm = getViewCacheManager();

            // No label cache available
            if(cm == null || cm.getLabelCache() == null)
                return null;

            m_activeLabels = new Label_CacheRefCollection(cm.getLabelCache(), new Label.Label_Repository(this, false));
        }
        return m_activeLabels;
    }

    /**
     * Internal method to set the view's configuration.
     * 
     * @param config The new configuration.
     */
    void setConfiguration(ViewConfiguration config)
    {
        m_config = config;
        //Need to reset all top level view manager related things
        m_viewCacheManager = null;
        // getViewConfigCacheManager returns the existing manager here because the field is
        // non-null. Its caches are marked dirty before it is dropped, so nothing built for the old
        // configuration is reused.
        if(m_viewConfigCacheManager != null)
        {
            getViewConfigCacheManager().setAllDirty();
            m_viewConfigCacheManager = null;
        }
    }

    /**
     * Internal method to set the parent server.
     * 
     * @param s The new parent server.
     */
    private void setServer(Server s)
    {
        // Must be called before getViewCacheManager()!
        m_cache = s.getServerCacheManager().getViewCache(s);

        //Cleanup so it is re-acquired as it is now valid...
        m_viewCacheManager = null;
        m_viewConfigCacheManager = null;
    }

    /**
     * Builds the item identification number mapping dedicated to a given
     * <code>Type</code> in this view.
     * 
     * @param typeName The name of this <code>Type</code> to prepare the
     *                mapping cache for
     */
    protected void initializeItemsForType(String typeName)
    {
        // The new table replaces any existing table for the type. If two items share an item ID,
        // the later one wins.
        Hashtable ID2RevIDMapping = new Hashtable();
        Vector folders = new Vector();
        // The root folder field is used when set; otherwise getRootFolder() supplies it.
        Folder rootFolder = m_rootFolder == null ? getRootFolder() : m_rootFolder;

        if(typeName.equals(com.cylavan.Type.MetaData.getCanonicalName("Folder")))
        {
            // Ok we don't like to use a vector in the mapping. We have to get
            // the
            // folders in the view reference list, so we can push them into a
            // hashtable
            Folder.FolderTreeEvent_Marshaler.flattenFolderTree(rootFolder, folders, -1);
            Object[] folderArray = folders.toArray();
            for(int k = 0; k < folderArray.length; k++)
            {
                Folder current = (Folder)folderArray[k];
                ID2RevIDMapping.put(new Integer(current.getItemID()), current);
            }
        }
        else
        {
            // Get the item collections available for that type in this
            // folder hierachy
            Vector result = rootFolder.getItemCollections(typeName, -1);
            ItemEventNotifier notifier;
            ItemEventNotifier.Snapshot previousState = null;

            // Retrieve the notifier for this type, and make it capture the
            // current state before we load items.
            notifier = getItemNotifier(typeName, false);
            // Without registered listeners, no snapshot is taken and no refresh events are raised.
            if(notifier != null)
            {
                // The snapshot must be taken before populateItems loads the items.
                // onEndRefreshItems then compares against it to report what changed during the
                // refresh.
                previousState = notifier.onBeginRefreshItems();
            }

            // Force the population of all item served by this collections and
            // fetch their caches one by one.
            Item_CacheRefCollection.populateItems(result, previousState);

            if(previousState != null)
            {
                // Notify listeners for all events that happened during the
                // refresh
                notifier.onEndRefreshItems(previousState);
            }

            // iterate over all of the collections and add their items to a
            // hashtable
            Object[] arr = result.toArray();
            for(int i = 0; i < arr.length; i++)
            {
                // For each collection, get the items it contains
                Item_CacheRefCollection thisGroup = (Item_CacheRefCollection)arr[i];
                Object[] arr2 = thisGroup.getRefs();
                for(int k = 0; k < arr2.length; k++)
                {
                    Item thisItem = (Item)arr2[k];
                    ID2RevIDMapping.put(new Integer(thisItem.getItemID()), thisItem);
                }
            }
        }

        // Store the mapping for this type
        m_ItemIDsByType.put(typeName, ID2RevIDMapping);
    }

    /**
     * Method tell us whether the given property name is all set on view
     * creation
     * or not.
     * 
     * @param name The property name to verify
     * 
     * @return Whether the property is set on view creation
     */
    private boolean isSetOnViewCreate(String name)
    {

        // The match ignores case, so "name" and "NAME" also count.
        return name.equalsIgnoreCase("Name") ||
            name.equalsIgnoreCase("Description") ||
            name.equalsIgnoreCase("Flags");

    }

    /**
     * Method used to verify that this view is accessible to the current
     * user; throws a command exception if it is not.
     */
    private void verifyAccessRights()
    {
        if(!isAccessible())
        {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("NO_ACCESS_RIGHTS", Res.getString("NO_ACCESS_RIGHTS"));
        }
    }

    private View_Cache getCache()
    {
        return m_cache;
    }

    private void refreshCache()
    {
        Vector vAll = new Vector();
        vAll.addElement(this);
        View_Cache.Repository vr = new View_Cache.Repository(vAll, true);
        View_Cache vc = getCache();
        vc.refresh(vr, vAll);

        m_bPopulated = true;
    }

    private void retrieveProperties()
    {
        // Access is verified before the reentrancy guard, so every call checks rights, even nested
        // ones.
        verifyAccessRights();

        // A nested call made while a refresh is running returns at once. This prevents
        // refreshCache from recursing into itself.
        if(m_bRetrievingProperties)
        {
            return;
        }

        try
        {
            m_bRetrievingProperties = true;

            // don't refresh if the object isn't saved
            if(!m_bIsNew)
            {
                refreshCache();

                m_bDiscarded = false;
            }
        }
        finally
        {
            m_bRetrievingProperties = false;
        }
    }

    private void updateView()
    {
        // The data is marked dirty before the command runs. completeUpdate later takes the new
        // data and marks it clean.
        getCacheData().setDirty(true);

        new View_Cmd_SetProperties(getServer(), m_project, this).execute();

        completeUpdate(m_nViewID);
    }

    /**
     * Internal class for updating the properties of a view.
     */
    private static final class View_Cmd_SetProperties extends CmdMacroProjectSpecificCommand
    {
        /**
         * The route constants identify the server command. They must match what the server expects
         * for setting view properties.
         */
        private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE,
                0,
                10094,
                "PROJ_CMD_SET_VIEW_PROPERTIES");

        CommandRoute getCommandRoute()
        {
            return m_route;
        }

        private View m_view;
        Property[] typeProps;

        public static void execute(Server s, Project prj, View view)
        {
            new View_Cmd_SetProperties(s, prj, view).execute();
        }

        public View_Cmd_SetProperties(Server s, Project prj, View view)
        {
            super(s, view);
            m_view = view;
            typeProps = (Property[])m_view.getType().getProperties().toArray(new Property[0]);
        }

        public boolean isRetrySupported()
        {
            return true;
        }

        public void push(Command cmd) throws IOException
        {
            // Filter out "properties with no changes"
            Vector nonNull = new Vector();
            for(int i = 0; i < typeProps.length; i++)
            {
                // Only properties for which the view holds a value are sent. With none, an empty
                // property array is marshaled.
                if(m_view.hasValue(typeProps[i].getName()))
                {
                    nonNull.addElement(typeProps[i]);
                }
            }
            Property[] propertiesWithNewValues = (Property[])nonNull.toArray(new Property[nonNull.size()]);
            // Now marshal the values
            new TypedResource_Marshaler().writeItem(cmd, m_view, propertiesWithNewValues);
        }

        public void pop(Command cmd) throws IOException
        {
        }
    }

    private void createView()
    {
        // A configuration that is not the tip is sent as fixed, so the server copies the full
        // configuration.
        boolean copyFullConfig = !m_configForCreate.isTip();
        Server server = getServer();

        View_Cmd_Create cmd = new View_Cmd_Create(server,
            m_bIsVariantView,
            m_bIsROView,
            getName(),
            getDescription(),
            m_nRootFolderID,
            m_defaultWorkingFolder,
            m_configForCreate,
            copyFullConfig,
            m_bIsBranched,
            m_typesSharedOnCreate,
            server.getSupportedFeatures().supportsReleaseTwelveZeroFeatures() ? getViewType() : null);

        cmd.execute(server.useConnection(),
            server.getSession().getID(),
            server.getViewSession(m_parentView).getID(),
            server.getComponentID(ServerComponentInfo.PROJECT));

        // It's now been totally reloaded...
        getCache().setIDsModified();

        int nViewID = cmd.getID();
        // setViewID must come before completeUpdate. It clears the new flag and drops the cache
        // managers before the data is stored under the new ID.
        setViewID(nViewID);

        completeUpdate(nViewID);
    }

    /**
     * Internal class for creating a view.
     */
    private static final class View_Cmd_Create extends CommandMacro
    {
        private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE,
                0,
                10091,
                "PROJ_CMD_ADD_VIEW");

        CommandRoute getCommandRoute()
        {
            return m_route;
        }

        boolean m_bIsVariantView;
        boolean m_bIsROView;
        String m_name;
        String m_description;
        int m_nRootFolderID;
        String m_defaultWorkingFolder;
        ViewConfiguration m_baseConfig;
        boolean m_bIsFixed;
        boolean m_bIsBranched;
        boolean m_bUnused = false;
        int[] m_sharedTypeIDs;

        int m_viewType;

        // The new ID
        int m_nID = -1;

        public int getID()
        {
            return m_nID;
        }

        public View_Cmd_Create(Server s,
            boolean bIsVariantView,
            boolean bIsROView,
            String name,
            String description,
            int rootFolderID,
            String defaultWorkingFolder,
            ViewConfiguration baseConfig,
            boolean bIsFixed,
            boolean bIsBranched,
            int[] sharedTypeIDs,
            ViewType viewType)
        {
            m_bIsVariantView = bIsVariantView;
            m_bIsROView = bIsROView;
            m_name = name;
            m_description = description;
            m_nRootFolderID = rootFolderID;
            m_defaultWorkingFolder = defaultWorkingFolder;
            m_baseConfig = baseConfig;
            m_bIsFixed = bIsFixed;
            m_bIsBranched = bIsBranched;
            m_sharedTypeIDs = sharedTypeIDs;
            // A null view type is sent as the ID of ViewType.UNKNOWN.
            m_viewType = viewType == null ? ViewType.UNKNOWN.getID() : viewType.getID();
        }

        public boolean isRetrySupported()
        {
            return isRetrySupportedForEditCommand();
        }

        public void push(Command cmd) throws IOException
        {
            // The write order is part of the wire format and must match the server exactly.
            cmd.writeBoolean(m_bIsVariantView);
            cmd.writeBoolean(m_bIsROView);
            cmd.writeString(m_name);
            cmd.writeString(m_description);
            cmd.writeInt(m_nRootFolderID);
            cmd.writeString(m_defaultWorkingFolder);
            m_baseConfig.writeGuts(cmd);
            cmd.writeBoolean(m_bIsFixed);
            cmd.writeBoolean(m_bIsBranched);
            // This placeholder boolean is always false. It is still written to keep the following
            // fields in their places.
            cmd.writeBoolean(m_bUnused);
            cmd.writeIntArray(m_sharedTypeIDs);

            // The view type is written only to servers that support release twelve zero features.
            // This is the same check createView uses when choosing the view type.
            if(cmd.getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
            {
                cmd.writeInt(m_viewType);
            }
        }

        public void pop(Command cmd) throws IOException
        {
            // m_nID stays -1 until the reply is read.
            m_nID = cmd.readInt();
        }
    }

    private void completeUpdate(int nID)
    {
        TypedResource.TypedResource_Data newData = getNewData();
        // The pending new data is detached first, and from here on it serves as the cached data.
        m_newData = null;

        // Add ID and load.
        newData.putByName("ID", new Integer(nID)); // Update the newly
        // allocated ID

        // The new data is no longer dirty...
        newData.setDirty(false);

        // The data is installed on this object and also stored in the view cache, so both refer to
        // the same updated record.
        setCachedObject(newData);
        getCache().set(newData); // Update the cache
    }

    //
    // ISecurableContainer implementation
    //
    public ISecurableContainer getParentContainer()
    {
        return getProject();
    }

    protected ViewMember.ViewMember_Data getCachedObject(ViewMember vm)
    {
        return (ViewMember.ViewMember_Data)vm.getCachedObject();
    }

    protected void setCachedObject(Item vm, ViewMember.ViewMember_Data d)
    {
        vm.setCachedObject(d);
    }

    protected void update(ViewMember vm, boolean bForce, boolean bRecursive)
    {
        vm.updateMyself(bForce, bRecursive);
    }

    protected void putLock(ViewMember vm, ViewMember.LockType lockType, boolean status)
    {
        vm.putMyLock(lockType, status);
    }

    protected String getDebugString(Item item)
    {
        StringBuffer buffer = new StringBuffer(200);
        String eol = Platform.getEOL();
        buffer.append(item.getType());
        buffer.append(" item" + eol);

        getDebugProperties(item, buffer);
        buffer.append("MPX information:" + eol);
        buffer.append("Is MPX Enabled?" + getServer().isMPXEnabled());
        buffer.append(eol);
        if(getServer().isMPXEnabled())
        {
            buffer.append(getServer().getCurrentMPXProfile());
            buffer.append(eol);
        }
        buffer.append("Is Refresh required for item properties?" + item.isRefreshRequired());
        buffer.append(eol);
        buffer.append("View configuration: " + getConfiguration());
        return buffer.toString();
    }

    private void getDebugProperties(Item item, StringBuffer buffer)
    {
        String eol = Platform.getEOL();
        Object[] props = item.getType().getProperties().toArray();
        // put the item property values in the buffer
        for(int k = 0; k < props.length; k++)
        {
            String propertyName = ((Property)props[k]).getName();
            buffer.append(propertyName);
            buffer.append(": ");
            if(item.hasValue(item.indexForName(propertyName)))
            {
                buffer.append((item.hasNewValue(item.indexForName(propertyName)) ? " [New Value]: " : "") +
                    item.getDefaultValue((Property)props[k]));
            }
            else
            {
                buffer.append("[not cached]");
            }
            buffer.append(eol);
        }

        // put the item history collection in the buffer
        ViewMemberCollection history = getHistory(item);

        // The first item of the history
        Item curr = (Item)history.get(0);

        // Now that we have the item revision let's compare its property
        // values to the tip items.
        buffer.append("Property values different in Item History Revision Number[" + curr.getRevisionNumber() + "] compared to tip:");
        buffer.append(eol);
        boolean propertyDifferes = false;

        // Load the historical item to see its actual property values
        curr.populate();
        buffer.append(eol);

        props = curr.getType().getProperties().toArray();

        // Compare the historical property values with the tip item's
        for(int i = 0; i < props.length; i++)
        {
            Property elem = (Property)props[i];
            String propertyName = elem.getName();

            // A property cached on the tip but not on the revision is also reported as a
            // difference, with the text "[not cached]".
            if(curr.hasValue(curr.indexForName(propertyName)))
            {
                Object propValue = curr.getValue(elem);
                if(!Property.areValuesEqual(propValue, item.getValue(elem)))
                {
                    buffer.append(propertyName);
                    buffer.append(": ");
                    buffer.append(propValue);
                    buffer.append(eol);
                    propertyDifferes = true;
                }
            }
            else if(item.hasValue(item.indexForName(propertyName)))
            {
                buffer.append(propertyName);
                buffer.append(": ");
                buffer.append("[not cached]");
                buffer.append(eol);
                propertyDifferes = true;
            }
        }

        if(!propertyDifferes)
        {
            buffer.append(" No changes");
            buffer.append(eol);
        }

        // Capture the view member cache dump by redirecting System.out
        ViewMember.ViewMember_Cache vmc = item.getView().getViewConfigCacheManager().getViewMemberCacheManager(
            item.getType()).getCache();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // vmc.dump() writes only to System.out. The standard stream is swapped out to capture the
        // output and then put back.
        PrintStream ps = System.out;
        System.setOut(new PrintStream(baos));
        vmc.dump();
        buffer.append(baos.toString());
        System.setOut(ps);

    }
}

package com.cylavan;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class View extends LiveObject implements ISecurable, ISecurableContainer {

/**
 *  Objects of type Label_CacheRefCollection are used internally to implement
 *  a cache of labels that belong to a View. View class uses this ref collection to refresh
 *  the labels of the view as necessary.
 */
    private static final class Label_CacheRefCollection extends NamedCacheRefCollection {

        /** Constructor, calls base class's constructor */
        public Label_CacheRefCollection(Label.Label_Cache labelCache, Label.Label_Repository repository) {
            super(labelCache, repository);
        }

        /** Copy constructor, calls base class's constructor */
        Label_CacheRefCollection(Label_CacheRefCollection source) {
            super(source);
        }

        /** register this Label with the Label cache */
        public void add(CacheRef ref) {
            // The ref is stored in the label cache before the duplicate check, so the cache gets
            // the newest object even when this collection already holds that ID. Every ref added
            // here must be a Label.
            Label.Label_Cache labelCache = (Label.Label_Cache) m_cache;
            labelCache.set(ref.getCachedObject());
            // If the current collection already contains an entry for this ref's id, don't add it.
            if (getByID(((Label) ref).getID()) != null) {
                return;
            }
            super.add(ref);
        }

    }

    private boolean m_isDeleted;

    private Vector m_derivedViews;

    private Project m_project;

    private View_Cache m_cache;

    private String m_fullName;

    private Folder m_rootFolder;

    private boolean m_bPopulated;

    private boolean m_bDiscarded;

    /**
     * When set, the next getRootFolder call rebuilds the folder tree and clears the label and
     * promotion caches.
     */
    private boolean m_bRootNeedsRefresh;

    // view-specific configuration...

    protected ViewConfiguration m_config;

    // the promotion model (cached from the server)...

    private PromotionModel m_promotionModel;

    // For each item type name, a table of its items keyed by ID...

    private Variant.TSHashMap m_ItemIDsByType;

    // Master collection of all labels...
    private Label_CacheRefCollection m_labels;

    // Collection of all active labels...
    private Label_CacheRefCollection m_activeLabels;

    protected View_CacheManager m_viewCacheManager;

    private Hashtable m_viewMemberNotifiers;

    private Hashtable m_itemNotifiers;

    private View m_parentView;

    private StatusMethod m_viewStatusMethod;

    /**
     * Holds property values set on a new view until update() can write them after creation.
     */
    private Hashtable m_unsavedNewProperties;

    public Label findLabel(String labelName) {
        if (labelName == null || labelName.length() == 0) {
            return null;
        }
        // Search the active labels first.
        Label label = null;
        // Called only for its side effect: it makes sure the active label collection exists before
        // it is read. The return value is not used.
        getActiveLabels();
        Object[] rgActiveLabels = getActiveLabelCacheRefCollection().getRefs().toArray();
        for (int i = 0; i < rgActiveLabels.length; i++) {
            label = (Label) rgActiveLabels[i];
            // Names are matched exactly and case-sensitively. The first active label with that
            // name wins over any label that is not active.
            if (label.getName().equals(labelName)) {
                return label;
            }
        }
        // The label was not found in the active label collection;
        // search all labels of the view.
        Label[] rgLabels = getLabels();
        for (int i = 0; i < rgLabels.length; i++) {
            if (rgLabels[i].getName().equals(labelName)) {
                return rgLabels[i];
            }
        }
        return null;
    }

    public Label findLabel(int labelID) {
        if (labelID == -1) {
            return null;
        }
        if (labelID == -2) {
            return Label.NEXT_BUILD;
        }
        // the above 2 checks are for the special cases of no label and the dummy NextBuild label

        // First search in the active label collection.
        Label label = null;
        getActiveLabels();
        Object[] rgActiveLabels = getActiveLabelCacheRefCollection().getRefs().toArray();
        for (int i = 0; i < rgActiveLabels.length; i++) {
            label = (Label) rgActiveLabels[i];
            if (label.getID() == labelID) {
                return label;
            }
        }

        // If we are here, the object was not found in the active label collection.
        // Search all labels of the view.
        Label[] rgLabels = getLabels();
        for (int i = 0; i < rgLabels.length; i++) {
            if (rgLabels[i].getID() == labelID) {
                return rgLabels[i];
            }
        }
        return null;
    }

    public void discardActiveLabels() {
        // If there is a cache, set it to be dirty so that it refreshes when next demanded
        if (m_viewCacheManager != null && m_viewCacheManager.hasLabelCache()) {
            m_viewCacheManager.getLabelCache().setCacheDirty(true);
        }
        // Setting the collection to null makes it load again on next demand.
        m_activeLabels = null;
    }

    public boolean isRefreshActiveLabelsRequired() {
        // A discarded collection is rebuilt whenever it is next read, so no refresh is reported.
        if (m_activeLabels == null) {
            return false;
        }
        return getActiveLabelCacheRefCollection().isRefreshRequired();
    }

    public void refreshActiveLabels() {
        verifyAccessRights();
        Label_CacheRefCollection labels = getActiveLabelCacheRefCollection();
        if (labels != null) {
            labels.refresh();
        }
    }

    public Label[] fetchAllLabels() {
        // refresh a separate collection so that the view's own label collection is not touched
        Label_CacheRefCollection dummyCacheRef = new Label_CacheRefCollection(getViewCacheManager().getLabelCache(),
                new Label.Label_Repository(this, false));
        dummyCacheRef.refresh();
        return (Label[]) dummyCacheRef.getRefs().toArray(new Label[0]);
    }

    /**
     *  Retrieve the set of labels applicable to a view (the argument) from the
     *  reference of the current view
     *  
     * @param view Label collection is required from the perspective of this view 
     * @return Label[] 
     *
     */
    public Label[] fetchAllLabels(View view) {
        // A view counts as this view only when both the view ID and the project ID match.
        if (view.getID() == getID() && view.getProject().getID() == getProject().getID()) {
            return fetchAllLabels();
        }
        // must use the target view when fetching other labels
        Label.LabelMethods labelMethods = new Label.LabelMethods(this, view);
        return labelMethods.getLabels(view.getProject().getID(), view.getID(), -1, true, true, false);
    }

    /**
     *  Creates a view label with the given name, description and time.
     *  
     * @param pszLabel Name of the label.
     * @param pszDescription Description for the label.
     * @param oleDateTimeLabelTime Date for the label.
     * @param bAutoUpdate Flag passed to the server as the label's auto-update setting.
     * @param nStatusToken Flag passed to the server when the label is created.
     * @return The created label.
     */
    public Label createViewLabel(String pszLabel, String pszDescription, DateTime oleDateTimeLabelTime, boolean bAutoUpdate, boolean nStatusToken) {
        Label.LabelMethods labelMethods = new Label.LabelMethods(this);
        double oleDateTimeLabel = oleDateTimeLabelTime.toOATime();

        // -1 takes the place of a source label ID; the clone methods pass the label being cloned
        // there instead.
        int nLabelID = labelMethods.createLabel(-1, pszLabel, pszDescription, bAutoUpdate,
        oleDateTimeLabel, false, // m_bIsRevisionLabel
                nStatusToken);

        // The server creates the label. The local Label is then filled from the server by its ID
        // before being registered, so it carries the server's values.
        Label label = new Label(this);
        label.setID(nLabelID);
        labelMethods.getLabelInfo(label);

        registerLabel(label);

        return label;
    }

    /**
     * Creates a revision label for the view.
     * 
     * @param pszLabel Name of the label.
     * @param pszDescription Description for the label.
     * @param nStatusToken Flag passed to the server when the label is created.
     * @return The created label.
     */
    public Label createRevisionLabel(String pszLabel, String pszDescription, boolean nStatusToken) {
        Label.LabelMethods labelMethods = new Label.LabelMethods(this);
        // Revision labels are created with auto-update off, a time of 0.0 and the revision flag
        // set.
        int nLabelID = labelMethods.createLabel(-1, pszLabel, pszDescription, false, 0.0, true, nStatusToken);

        Label label = new Label(this);
        label.setID(nLabelID);
        labelMethods.getLabelInfo(label);

        registerLabel(label);

        return label;
    }

    /**
     * Creates a view label for the view, based on an existing label.
     * 
     * @param labelToClone The label to base the new one on.
     * @param pszLabel Name of the label.
     * @param pszDescription Description for the label.
     * @param bAutoUpdate Flag passed to the server as the label's auto-update setting.
     * @param nStatusToken Flag passed to the server when the label is created.
     * @return The newly created label.
     */
    public Label cloneViewLabel(Label labelToClone, String pszLabel, String pszDescription, boolean bAutoUpdate, boolean nStatusToken) {
        Label.LabelMethods labelMethods = new Label.LabelMethods(this);
        int nLabelID = labelMethods.createLabel(labelToClone.getID(), pszLabel, pszDescription, bAutoUpdate, 0.0, false, nStatusToken);
        Label label = new Label(this);
        label.setID(nLabelID);
        labelMethods.getLabelInfo(label);

        registerLabel(label);

        return label;
    }

    /**
     * Creates a revision label for the view, based on an existing label.
     * 
     * @param labelToClone The label to base the new one on.
     * @param pszLabel Name of the label.
     * @param pszDescription Description for the label.
     * @param nStatusToken Flag passed to the server when the label is created.
     * @return The created label.
     */
    public Label cloneRevisionLabel(Label labelToClone, String pszLabel, String pszDescription, boolean nStatusToken) {
        Label.LabelMethods labelMethods = new Label.LabelMethods(this);
        int nLabelID = labelMethods.createLabel(labelToClone.getID(), pszLabel, pszDescription, false, 0.0, true, nStatusToken);
        Label label = new Label(this);
        label.setID(nLabelID);
        labelMethods.getLabelInfo(label);

        registerLabel(label);

        return label;
    }

    public PromotionModel getPromotionModel() {
        verifyAccessRights();
        // The promotion type properties are ensured on every call, even when the model is already
        // cached.
        getServer().getTypes().PROMOTION_MODEL.ensureProperties();
        getServer().getTypes().PROMOTION_STATE.ensureProperties();
        // The model is cached until refreshPromotionModel or a root folder refresh sets it back to
        // null.
        if (m_promotionModel == null) {
            m_promotionModel = getPromotionModel(getServer(), this);
        }
        return m_promotionModel;
    }

    // fetches the promotion model of the view from the server
    private static final PromotionModel getPromotionModel(Server server, View view) {
        PromotionModel model = new PromotionModel(view);
        new PromotionModel.CmdRefreshPromotionModel(model)
                .execute(server.useConnection(), server.getSession().getID(), server.getViewSession(view).getID(),
                server.getComponentID(ServerComponentInfo.PROJECT));
        return model;
    }

    public String getDefaultPath() {
        return (String) getValue(getProperties().WORKING_FOLDER);
    }

    public void setDefaultPath(String path) {
        getRootFolder().setDefaultPathFragment(path);
    }

    public String getAlternatePath() {
        return getRootFolder().getAlternatePathFragment();
    }

    public void setAlternatePath(String path) {
        getRootFolder().setAlternatePathFragment(path);
    }

    public void setStatusMethodOverride(StatusMethod statusMethod) {
        if (statusMethod == null) {
            Assert.nullArgument("StatusMethod");
        }
        this.m_viewStatusMethod = statusMethod;
    }

    public StatusMethod getStatusMethodOverride() {
        return m_viewStatusMethod;
    }

    public FileBasedStatusManager getFileStatusManager() {
        return StatusMethod.getStatusManager(this);
    }

    public String getPath() {
        // The alternate path, when present, overrides the default path.
        return getAlternatePath() != null ? getAlternatePath() : getDefaultPath();
    }

    Folder getRootFolderObject() {
        return m_rootFolder;
    }

    public Folder getRootFolder() {
        verifyAccessRights();
        getProject().getServer().getTypes().FOLDER.ensureProperties();
        // A root refresh also drops the labels, active labels and promotion model. Each of them is
        // rebuilt on its next access.
        if (m_bRootNeedsRefresh) {
            m_labels = null;
            m_activeLabels = null;
            m_promotionModel = null;
            FolderEventNotifier folderNotifier = getFolderNotifier(false);
            FolderEventNotifier.Snapshot snapshot = null;
            if (folderNotifier != null) {
                // The snapshot taken here is handed to onEndRefreshFolders, so begin and end
                // always bracket the same refresh.
                snapshot = folderNotifier.onBeginRefreshFolders(m_rootFolder);
            }
            Folder folder = refreshRootFolder();
            if (folder == null) {
                // On a null result the refresh flag stays set, so the next call tries again. The
                // label and promotion caches are already cleared at this point.
                return null;
            }
            m_rootFolder = folder;
            m_bRootNeedsRefresh = false;
            // The Folder item table is rebuilt only after m_rootFolder points at the new tree.
            initializeItemsForType(com.cylavan.Type.MetaData.getCanonicalName("Folder"));
            if (folderNotifier != null) {
                folderNotifier.onEndRefreshFolders(m_rootFolder, snapshot);
            }
        }
        return m_rootFolder;
    }

    protected Folder refreshRootFolder() {
        Folder.Folder_Cache folderCache = getFolderCache();
        if (folderCache == null) {
            return null;
        }
        Vector folderList = getFolderList();
        folderCache.refreshItems(this, folderList);
        // the first folder in the list is the root
        return folderList.size() > 0 ? (Folder) folderList.elementAt(0) : m_rootFolder;
    }

    public ViewConfiguration getConfiguration() {
        verifyAccessRights();
        if (m_config == null) {
            m_config = new ViewConfiguration(0, 0.0, this);
        }
        return m_config;
    }

    DateTime getConfigurationTime() {
        // A tip configuration has no fixed time, so null is returned.
        if (getConfiguration().isTip()) {
            return null;
        }
        DateTime time = null;
        ViewConfiguration configuration = getConfiguration();
        if (configuration.isTimeBased()) {
            time = configuration.getTime();
        }
        // -1 means "no label". A promotion state with no label, or a label-based configuration
        // with no label, keeps it at -1.
        int labelID = -1;
        if (configuration.isPromotionStateBased()) {
            int stateID = configuration.getPromotionState().getID();
            PromotionState[] promotionStates = getPromotionModel().getPromotionStates();
            for (int i = 0; i < promotionStates.length; i++) {
                PromotionState state = promotionStates[i];
                if (state.getID() == stateID) {
                    Label label = state.getLabel();
                    if (label != null) {
                        labelID = label.getID();
                    }
                    break;
                }
            }
        } else if (configuration.isLabelBased()) {
            labelID = configuration.getLabel() == null ? -1 : configuration.getLabel().getID();
        }
        // The label's time takes precedence over a configured time. If the label ID is not among
        // the view's labels, the configured time is returned; that is null unless the
        // configuration is time-based.
        if (labelID != -1) {
            Label[] labels = getLabels();
            for (int i = 0; i < labels.length; i++) {
                if (labels[i].getID() == labelID) {
                    return labels[i].getTime();
                }
            }
            return time;
        }
        return time;
    }

    public ViewConfiguration getBaseConfiguration() {
        // A view that is not yet saved has no stored base configuration, so the parent's current
        // configuration is used. This needs a parent view.
        if (isNew()) {
            return getParentView().getConfiguration();
        }

        verifyAccessRights();

        int nType = getIntegerValue(getProperties().BASE_CONFIGURATION_TYPE);
        // For types 1 and 3 the date-time property holds a label ID or promotion state ID. The
        // (int) casts below recover that ID from the stored double.
        double oleDateTimeData = getDateTimeValue(getProperties().BASE_CONFIGURATION_DATA).toOATime();

        switch (nType) {
        case 1:
            return ViewConfiguration.createFrom(getParentView().findLabel((int) oleDateTimeData));

        case 2:
            return ViewConfiguration.createFrom(new DateTime(oleDateTimeData));

        case 0:
            // A view with no parent uses itself as the configuration's view.
            return new ViewConfiguration(0, 0.0, getParentView() != null ? getParentView() : this);

        case 3:
            return ViewConfiguration.createFrom(getParentView().getPromotionModel().findPromotionState((int) oleDateTimeData));

        default:
            Assert.internalError("View.getBaseConfiguration(), nType=" + nType);
        }

        // Reached only if Assert.internalError returns.
        return null;
    }

    public DateTime getCreatedTime() {
        verifyAccessRights();
        return getDateTimeValue(getProperties().CREATED_TIME);
    }

    public String getDescription() {
        verifyAccessRights();
        return getStringValue(getProperties().DESCRIPTION);
    }

    public void setDescription(String description) {
        verifyAccessRights();
        setValue(getProperties().DESCRIPTION, description);
    }

    public void setViewType(ViewType newValue) {
        Server server = getProject().getServer();
        SupportedFeatures supportedFeatures = server.getSupportedFeatures();
        // The server release is checked before access rights, so an unsupported server fails
        // first.
        supportedFeatures.verifyIsRelease120Server();
        verifyAccessRights();
        setValue(getProperties().TYPE, newValue);
    }

    public ViewType getViewType() {
        Server server = getProject().getServer();
        SupportedFeatures supportedFeatures = server.getSupportedFeatures();
        supportedFeatures.verifyIsRelease120Server();
        return ViewType.fromID(getIntegerValue(getProperties().TYPE));
    }

    public void setStartDate(DateTime startDate) {
        verifyAccessRights();
        setValue(getProperties().START_DATE, startDate);
    }

    public DateTime getStartDate() {
        Server server = getServer();
        SupportedFeatures supportedFeatures = server.getSupportedFeatures();
        supportedFeatures.verifyIsRelease125Server();

        verifyAccessRights();
        return getDateTimeValue(getProperties().START_DATE);
    }

    public void setEndDate(DateTime endDate) {
        Server server = getServer();
        SupportedFeatures supportedFeatures = server.getSupportedFeatures();
        supportedFeatures.verifyIsRelease125Server();

        verifyAccessRights();
        setValue(getProperties().END_DATE, endDate);
    }

    public DateTime getEndDate() {
        Server server = getServer();
        SupportedFeatures supportedFeatures = server.getSupportedFeatures();
        supportedFeatures.verifyIsRelease125Server();

        verifyAccessRights();
        return getDateTimeValue(getProperties().END_DATE);
    }

    public String getFullName() {
        return m_fullName;
    }

    public Server getServer() {
        return getType().getServer();
    }

    public String getName() {
        return getStringValue(getProperties().NAME);
    }

    public void setName(String newName) {
        setValue(getProperties().NAME, newName);
    }

    public Project getProject() {
        return m_project;
    }

    public View getParentView() {
        return m_parentView;
    }

    public View[] getDerivedViews() {
        // A copy is returned, so callers can iterate while the derived view list changes.
        return (View[]) m_derivedViews.toArray(new View[0]);
    }

    public View findDerivedView(String viewName) {
        View[] views = getDerivedViews();
        for (int i = 0; i < views.length; i++) {
            View derivedView = views[i];
            // Returns the first derived view whose name matches exactly. A null viewName matches
            // none.
            if (derivedView.getName().equals(viewName)) {
                return derivedView;
            }
        }
        return null;
    }

    public CheckinManager createCheckinManager() {
        return new CheckinManager(this);
    }

    public CheckinManager createCheckinManager(CheckinOptions checkinOptions) {
        return new CheckinManager(this, checkinOptions);
    }

    public CheckoutManager createCheckoutManager() {
        return new CheckoutManager(this);
    }

    public CheckoutManager createCheckoutManager(CheckoutOptions checkoutOptions) {
        return new CheckoutManager(this, checkoutOptions);
    }

    public boolean hasPermissions(PermissionCollection permissions) {

        // A null collection answers false rather than throwing.
        if (permissions == null) {
            return false;
        }

        return SecurityAccess.objectAccessTest(getServer(), this, getType().getClassID(), getID(), permissions.getPermissions());
    }

    public boolean hasPermissions(PermissionCollection permissions, com.cylavan.Type type) {

        if (permissions == null || type == null) {
            return false;
        }

        return SecurityAccess.containerAccessTest(getServer(), this, 1, -1, type, permissions.getPermissions());
    }

    public ACE[] getRights() {
        verifyAccessRights();
        SecurityAccess.GetACLDetails aclManager = SecurityAccess.getContainerACL(this.getServer(), this, 1, new int[] {
            -1
        }, true);
        return SecurityAccess.ACEManager.fromRaw(aclManager.exists(-1), aclManager.getAceManagers(-1), this);
    }

    /*package*/
    ACE[] getCachedRights() {
        verifyAccessRights();
        SecurityAccess.GetACLDetails aclManager = SecurityAccess.getContainerACL(this.getServer(), this, 1, new int[] {
            -1
        }, false);
        // The cached lookup may return no ACL details. In that case an empty ACE array is
        // returned.
        if (aclManager == null) {
            return SecurityAccess.ZERO_ACES;
        }
        return SecurityAccess.ACEManager.fromRaw(aclManager.exists(-1), aclManager.getAceManagers(-1), this);
    }

    public void setRights(ACE[] rights) {
        verifyAccessRights();
        SecurityAccess.setContainerACL(this.getServer(), this, 1, -1, rights);
    }

    public ACE[] getRights(com.cylavan.Type type) {
        // A null type gives null with no access check.
        if (type == null) return null;
        verifyAccessRights();
        SecurityAccess.GetACLDetails aclManager = SecurityAccess.getContainerLevelACL(this.getServer(), this, 1, new int[] {
            -1
        }, new ISecurableContainer[] {
            this
        }, type, true);
        return SecurityAccess.ACEManager.fromRaw(aclManager.exists(-1), aclManager.getAceManagers(-1), this);
    }

    /*package*/
    ACE[] getCachedRights(com.cylavan.Type type) {
        verifyAccessRights();
        SecurityAccess.GetACLDetails aclManager = SecurityAccess.getContainerLevelACL(this.getServer(), this, 1, new int[] {
            -1
        }, new ISecurableContainer[] {
            this
        }, type, false);
        if (aclManager == null) {
            return SecurityAccess.ZERO_ACES;
        }
        return SecurityAccess.ACEManager.fromRaw(aclManager.exists(-1), aclManager.getAceManagers(-1), this);
    }

    public void setRights(com.cylavan.Type type, ACE[] rules) {
        // A null type is ignored with no access check.
        if (type == null) return;
        verifyAccessRights();
        SecurityAccess.setContainerLevelACL(this.getServer(), this, 1, -1, this, type, rules);
    }

    public Folder findFolder(int nItemID) {
        return (Folder) findItem(getProject().getServer().getTypes().FOLDER, nItemID);
    }

    public Item findItem(Item.Type type, int nItemID) {
        if (type == null) {
            return null;
        }
        verifyAccessRights();
        String pszTypeKey = type.getName();
        Hashtable idCache = (Hashtable) m_ItemIDsByType.get(pszTypeKey);
        if (idCache == null) {
            // The type is not loaded yet; populate its items.

            // keep the item notifier out of the table while loading
            ItemEventNotifier noteListener = null;
            try {
                if (nItemID == -1) {
                    noteListener = (ItemEventNotifier) m_itemNotifiers.remove(pszTypeKey);
                }
                initializeItemsForType(pszTypeKey);
            } finally {
                if (noteListener != null) {
                    m_itemNotifiers.put(pszTypeKey, noteListener);
                }
            }

            idCache = (Hashtable) m_ItemIDsByType.get(pszTypeKey);
        }
        // A null result from the lookup means no item with that ID exists in this view.
        Integer key = new Integer(nItemID);

        Item item = null;
        item = (Item) idCache.get(key);
        if (item == null) {
            return null; // no such object...
        }

        Item[] cachedItems = new Item[] {
            item
        };
        Folder parentFolder = item.getParentFolder();
        // The caller gets what swapInPlace returns for the item's parent folder, not the raw
        // cached entry.
        Item[] rgRetrievedItems = type.swapInPlace(parentFolder, cachedItems);

        return rgRetrievedItems[0];
    }

    public ViewMember findViewMember(ViewMember.Type type, int nItemID) {
        if (type == null) {
            return null;
        }
        // Item types are looked up through findItem. Other view member types use getViewMembers,
        // and their notifiers are keyed by the type object, not by its name.
        if (!(type instanceof Item.Type)) {
            ViewMemberEventNotifier noteListener = null;
            try {
                if (nItemID == -1) {
                    noteListener = (ViewMemberEventNotifier) m_viewMemberNotifiers.remove(type);
                }
                ViewMemberCollection colection = getViewMembers(type);
                ViewMember viewMember = colection.find(nItemID);
                return viewMember;
            } finally {
                if (noteListener != null) {
                    m_viewMemberNotifiers.put(type, noteListener);
                }
            }
        } else {
            Item viewMember = findItem((Item.Type) type, nItemID);
            return viewMember;
        }
    }

    Hashtable getItemsForType(com.cylavan.Type type) {
        String key = type.getName();
        Hashtable obj = (Hashtable) m_ItemIDsByType.get(key);
        if (obj != null) {
            return obj;
        }

        // no items loaded for this type; return an empty table
        return new Hashtable();
    }

    // this method deletes this view from the db
    public void remove() {
        // The server delete runs first. If it throws, none of the local state below changes.
        View_Cmd_Delete.execute(getServer(), this);
        // The view is marked deleted before it is unlinked from its parent and the project cache.
        markDeleted();
        // remove this object from the parent view as well...
        if (m_parentView != null) {
            m_parentView.removeDerivedView(this);
        }
        // remove this from the map of views in the cache as well
        getProject().removeCachedView(this);
        m_derivedViews.clear();
        m_ItemIDsByType.clear();
        m_cache.setIDsModified();
        close();
    }

    private static final class View_Cmd_Delete extends CmdMacroProjectSpecificCommand {

        public static void execute(Server server, View view) {
            new View_Cmd_Delete(server, view).execute();
        }

        public View_Cmd_Delete(Server server, View view) {
            super(server, view);
        }

        public boolean isRetrySupported() {
            return isRetrySupportedForEditCommand();
        }

        /**
         * No extra data is sent with or read back from this command.
         */
        public void push(Command command) throws IOException {
        }

        public void pop(Command command) throws IOException {
        }

        CommandRoute getCommandRoute() {
            return m_route;
        }

        private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 0, 10095,
                "PROJ_CMD_DELETE_VIEW");
    }

    protected void markDeleted() {
        m_isDeleted = true;
    }

    void markDeleted(boolean isDeleted, boolean bNotify) {
        m_isDeleted = isDeleted;
    }

    public boolean isDeleted() {
        return m_isDeleted;
    }

    public void discard() {

        // Discarding happens at most once per object. Later calls do nothing.
        if (!m_bDiscarded) {
            // The ID and name are captured before setCachedObject(null) clears the view's data.
            // They are written back afterwards so the view can still be identified and reloaded.
            boolean bLiveObjectIDAlreadyAvailable = hasValue("ID");
            int nServerViewID = bLiveObjectIDAlreadyAvailable ? getViewID() : -1;
            boolean bObjectNameAlreadyInitialized = getProperties().NAME != null;
            String initialName = bObjectNameAlreadyInitialized ? getName() : null;

            m_bPopulated = false;
            m_bDiscarded = true;

            // The lock is taken on the cached object before it is replaced with null. Code that
            // reads under the same lock never sees a half-cleared state.
            synchronized (getCachedObject()) {
                Server_CacheManager cacheManager = (Server_CacheManager) m_cache.getParent();
                cacheManager.getViewCache(getServer()).discard(nServerViewID);

                setCachedObject(null);

                // restore the ID and name so the view can be reloaded
                if (bLiveObjectIDAlreadyAvailable) {
                    setViewID(nServerViewID);
                }
                if (bObjectNameAlreadyInitialized) {
                    setInitialName(initialName);
                }
                m_newData = null;
                m_unsavedNewProperties.clear();
            }

        }
    }

    public void update() {
        ensureUpdateableForWorkflow();

        if (isNew()) {
            // Properties set before the view existed are held in m_unsavedNewProperties. They can
            // only be written after createView, and then need a second updateView to reach the
            // server.
            createView();

            if (!(m_unsavedNewProperties.isEmpty())) {
                Object[] keys = m_unsavedNewProperties.keySet().toArray();
                for (int i = 0; i < keys.length; i++) {
                    String key = (String) keys[i];
                    Property property = getType().getProperties().find(key);
                    setValue(property, m_unsavedNewProperties.get(key));
                }
                // now commit the remaining unsaved properties of the view
                updateView();
                m_unsavedNewProperties.clear();
            }
            // Add this object to the list of currently derived views from the parent
            if (m_parentView != null) {
                m_parentView.addDerivedView(this);
            }
            // The full name must be built after addDerivedView and updateView, because it reads
            // the names of this view and its ancestors.
            m_fullName = buildFullName(this, "");
            getProject().cacheNewView(this);
        } else {
            updateView();
            m_fullName = buildFullName(this, "");
        }
        setCachedObject(getTypedResourceData());

        m_newData = null;

        // isNew() stays true until m_bIsNew is cleared below, so this branch runs only for views
        // created by this call.
        if (isNew()) {
            getProject().cacheNewView(this);
            m_bIsNew = false;
        }

        unbindWorkflow();
    }

    // recursively build up the view name
    private static String buildFullName(View view, String str) {
        // For a root "Main" with child "Dev" and grandchild "Fix", calling this on "Fix" gives
        // "/Fix", then "/Dev/Fix", and finally "Main/Dev/Fix". The root gets no leading slash.
        if (view == null) {
            return str;
        }
        String name = view.getName() + str;
        if (view.getParentView() != null) {
            name = "/" + name;
        }
        return buildFullName(view.getParentView(), name);
    }

    public void discardLabels() {
        // If there is a cache, set it to be dirty so that it refreshes when next demanded
        if (m_viewCacheManager != null && m_viewCacheManager.hasLabelCache()) {
            m_viewCacheManager.getLabelCache().setCacheDirty(true);
        }
        m_labels = null;
    }

    public boolean isRefreshLabelsRequired() {
        // A discarded collection is rebuilt whenever it is next read, so no refresh is reported.
        if (m_labels == null) {
            return false;
        }
        return getLabelCacheRefCollection().isRefreshRequired();
    }

    public void refreshLabels() {
        verifyAccessRights();
        Label_CacheRefCollection labels = getLabelCacheRefCollection();
        if (labels != null) {
            labels.refresh();
        }
    }

    public void refreshPromotionModel() {
        verifyAccessRights();
        // The cached model is cleared and fetched again right away, not on next access.
        m_promotionModel = null;
        getPromotionModel();
    }

    public void refreshFolders() {
        verifyAccessRights();
        Vector folderList = getFolderList();
        Object[] folders = folderList.toArray();
        // Item collections are reset for every folder on each call. The root is rebuilt only when
        // the folder list shows it is needed.
        for (int i = 0; i < folders.length; i++) {
            ((Folder) folders[i]).resetItemCollections();
        }
        if (isRefreshFoldersRequired(folderList)) {
            m_bRootNeedsRefresh = true;
            getRootFolder();
        }
    }

    public boolean isRefreshFoldersRequired() {
        verifyAccessRights();
        return isRefreshFoldersRequired(getFolderList());
    }

}

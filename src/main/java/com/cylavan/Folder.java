/*
 * Models one folder of a view and keeps its place in the folder tree. It holds the subfolder list,
 * the path fragments, the exclude settings and, for a folder not yet posted, the property values
 * it must send once the folder exists on the server. It reaches the server through nested command
 * macros that add, update, move, share, delete and list folders. Local paths are built by walking
 * parent links upward, joining fragments until the root or an absolute fragment. Type describes
 * the folder's properties, Folder_Cache refetches the server's whole tree and reconciles it with
 * cached Folder objects, and FolderTreeEvent_Marshaler keeps its own tree copy to send hierarchy
 * events to listeners, each limited to a scope. WebCacheFolder is a thin artifact-cache wrapper
 * that delegates to the folder or to the cache.
 */
package com.cylavan;

import com.cylavan.events.FolderTreeEvent;
import com.cylavan.events.FolderTreeListener;
import com.cylavan.events.FolderUpdateEvent;
import com.cylavan.events.FolderUpdateListener;
import com.cylavan.events.IFolderListener;
import com.cylavan.events.IItemListener;
import com.cylavan.events.ItemUpdateEvent;
import com.cylavan.events.ItemUpdateListener;
import com.cylavan.events.ViewEvent;
import com.cylavan.events.ViewListener;
import com.cylavan.exceptions.NoSuchPropertyException;
import com.cylavan.exceptions.ServerException;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.FileUtils;
import com.cylavan.util.Platform;

import java.io.IOException;
import java.util.BitSet;
import java.util.Date;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>Represents a Folder in a view.</p>
 * <p>
 * Provides the ability to get and set a working directory for files in the view,
 * query and manipulate objects in the folder, and create child folders.
 * </p>
 */
public class Folder extends Item implements ISecurableContainer {
    /**
     * Returned by getEffectiveExcludeList when no exclusion applies, and used as the joiner when
     * either side of an inherited list is empty.
     */
    private static final String STR_EMPTY = "";//$NON-NLS-1$

    /**
     * Used as both name and path fragment by the unnamed-child constructor, and as the default
     * value of the LocalPath property.
     */
    private static final String EMPTY = "";//$NON-NLS-1$

    /**
     * Every call builds a fresh WebCacheFolder around this folder, so two proxies of the same
     * folder are distinct objects.
     */
    LiveObject.WebCacheLiveObject getProxy(final ArtifactCacheManager.Context context) {
        return new WebCacheFolder(context, this);
    }

    /**
     * Web cache proxy for a <code>Folder</code>.
     */
    public static class WebCacheFolder extends Item.WebCacheItem implements ArtifactCacheManager.SecurableContainer {
        /**
         * The wrapped folder becomes m_liveObject, which every delegating method below casts back
         * to Folder.
         */
        WebCacheFolder(final ArtifactCacheManager.Context context, final Folder folder) {
            super(context, folder);
        }

        /**
         * Creates a proxy for a new folder under parent through the generic item factory, using
         * the "Folder" type looked up on the context's server; the cast relies on that factory
         * returning a WebCacheFolder for this type.
         */
        public static WebCacheFolder create(final ArtifactCacheManager.Context context, final WebCacheFolder parent) {
            return (WebCacheFolder) Item.WebCacheItem.create(context, parent,
                    (Item.Type.WebCacheItemType) context.getServer().findType("Folder"));//$NON-NLS-1$
        }

        /**
         * Unwraps the type proxy and hands the ACEs, the context's user and the cache manager to
         * JobRunner, which performs the assignment.
         */
        public void setRights(final com.cylavan.Type.WebCacheType type, final ACE.WebCacheACE[] aces) {
            JobRunner.assign(m_context.getUserEx(), m_context.getArtifactCacheManager(), (Folder) m_liveObject, aces, type.m_type);
        }

        /**
         * Reads the rights through the same JobRunner route as setRights, so both sides use the
         * same user and cache manager from the context.
         */
        public ACE.WebCacheACE[] getRights(final com.cylavan.Type.WebCacheType type) {
            return JobRunner.queryRights(m_context.getUserEx(), m_context.getArtifactCacheManager(), (Folder) m_liveObject, type.m_type);
        }

        public String getFolderHierarchy() {
            return ((Folder) m_liveObject).getFolderHierarchy();
        }

        /**
         * Name and Description go through the proxy's generic value store under their property
         * names, not through the live folder's getters.
         */
        public String getName() {
            return (String) super.getValue("Name");//$NON-NLS-1$
        }

        public String getEffectiveExcludeList() {
            return ((Folder) m_liveObject).getEffectiveExcludeList();
        }

        public void setName(final String name) {
            super.setValue("Name", name);//$NON-NLS-1$
        }

        public String getDescription() {
            return (String) super.getValue("Description");//$NON-NLS-1$
        }

        public void setDescription(final String description) {
            super.setValue("Description", description);//$NON-NLS-1$
        }

        /**
         * Package-level variant for internal callers: it takes a raw Filter and returns the live
         * Folder objects, not proxies.
         */
        Folder[] getSubFolders(final Filter filter) {
            return m_context.getArtifactCache().getChildren(m_context.getUserEx(), (Folder) m_liveObject, filter);
        }

        /**
         * A null proxy filter is passed on as null. Each child returned by the artifact cache is
         * wrapped in a new proxy, so the result has exactly as many entries as the cache returned;
         * no children gives an empty array.
         */
        public WebCacheFolder[] getSubFolders(final Filter.WebCacheFilter filter) {
            final Folder[] children = m_context.getArtifactCache().getChildren(m_context.getUserEx(), (Folder) m_liveObject,
                    filter == null ? null : filter.m_filter);
            final WebCacheFolder[] result = new WebCacheFolder[children.length];
            for (int i = 0; i < children.length; i++) {
                result[i] = new WebCacheFolder(m_context, children[i]);
            }
            return result;
        }

        /**
         * Unlike getSubFolders this goes through the live folder's findSubFolder, which first
         * populates the subfolders and then matches the exact name; no match gives null.
         */
        public WebCacheFolder findSubFolder(final String name) {
            final Folder folder = ((Folder) m_liveObject).findSubFolder(name);
            return folder == null ? null : (WebCacheFolder) folder.getProxy(m_context);
        }

        public ExcludeFlags getExcludeFlags() {
            return ((Folder) m_liveObject).getExcludeFlags();
        }

        public void setExcludeFlags(final ExcludeFlags flags) {
            // makeWritable is called before every setter that changes the live folder; the getters
            // skip it.
            makeWritable();
            ((Folder) m_liveObject).setExcludeFlags(flags);
        }

        public String getExcludeList() {
            return ((Folder) m_liveObject).getExcludeList();
        }

        public void setExcludeList(final String excludeList) {
            makeWritable();
            ((Folder) m_liveObject).setExcludeList(excludeList);
        }

        /**
         * The parent comes from the artifact cache for the context's user, not from the folder's
         * own parent link; a root folder gives null.
         */
        public WebCacheFolder getParentFolder() {
            final Folder parent = m_context.getArtifactCache().getParent(m_context.getUserEx(), (Folder) m_liveObject);
            if (parent == null) {
                return null;
            }
            return new WebCacheFolder(m_context, parent);
        }

        /**
         * A null type fires Assert.argIsTrue(false, ...) before the cache is consulted; a null
         * filter is passed through.
         */
        TreeItem[] getRootTreeItems(final TreeItem.Type type, final Filter filter) {
            if (type == null) {
                Assert.argIsTrue(false, "typ == null");//$NON-NLS-1$
            }
            return m_context.getArtifactCache().getRootTreeItems(m_context.getUserEx(), (Folder) m_liveObject, type, filter);
        }

        /**
         * Same check as the package variant, but the type and filter proxies are unwrapped first,
         * and each TreeItem is turned into its own proxy through getProxy.
         */
        public TreeItem.WebCacheTreeItem[] getRootTreeItems(final TreeItem.Type.WebCacheTreeItemType type, final Filter.WebCacheFilter filter) {
            if (type == null) {
                Assert.argIsTrue(false, "typ == null");//$NON-NLS-1$
            }
            final TreeItem[] roots = m_context.getArtifactCache().getRootTreeItems(m_context.getUserEx(), (Folder) m_liveObject,
                    (TreeItem.Type) type.m_type, filter == null ? null : filter.m_filter);
            final TreeItem.WebCacheTreeItem[] result = new TreeItem.WebCacheTreeItem[roots.length];
            for (int i = 0; i < roots.length; i++) {
                result[i] = (TreeItem.WebCacheTreeItem) roots[i].getProxy(m_context);
            }
            return result;
        }

        /**
         * With no filter, a default Filter of this type is built from the current date's string
         * form with Filter.Context.BOTH. An explicit filter must have the same type ID as type, or
         * the assertion fires: a filter of type ID 5 passed with a type of ID 7 would fail.
         */
        ViewMember[] getViewMembers(final ViewMember.Type type, final Filter filter, final boolean flag) {
            if (type == null) {
                Assert.argIsTrue(false, "typ == null");//$NON-NLS-1$
            }
            final Filter effectiveFilter;
            if (filter == null) {
                effectiveFilter = new Filter(type, new Date().toString(), Filter.Context.BOTH, true);
            } else {
                effectiveFilter = filter;
            }
            if (effectiveFilter.getType().getID() != type.getID()) {
                Assert.argIsTrue(false, "!fltr.getType().equals(typ)");//$NON-NLS-1$
            }
            return m_context.getArtifactCache().getViewMembers(m_context.getUserEx(), effectiveFilter, (Folder) m_liveObject, flag);
        }

        /**
         * Same defaulting as the package variant, but the type-ID check only applies to a filter
         * the caller supplied, since the default one is built from type itself.
         */
        public Item.WebCacheItem[] getItems(final Item.Type.WebCacheItemType type, final Filter.WebCacheFilter filter, final boolean flag) {
            if (type == null) {
                Assert.argIsTrue(false, "typ == null");//$NON-NLS-1$
            }
            final Filter effectiveFilter;
            if (filter == null) {
                effectiveFilter = new Filter((ViewMember.Type) type.m_type, new Date().toString(), Filter.Context.BOTH, true);
            } else {
                effectiveFilter = filter.m_filter;
                if (effectiveFilter.getType().getID() != type.getID()) {
                    Assert.argIsTrue(false, "!fltr.getType().equals(typ)");//$NON-NLS-1$
                }
            }
            final ViewMember[] members = m_context.getArtifactCache().getViewMembers(m_context.getUserEx(), effectiveFilter, (Folder) m_liveObject, flag);
            // TypeCollection.toArray sizes the result for type, so the array's runtime element
            // class suits the proxies; members map one-to-one to proxies in the cache's order.
            final Item.WebCacheItem[] result = (Item.WebCacheItem[]) TypeCollection.toArray(type, members.length);
            for (int i = 0; i < members.length; i++) {
                result[i] = (Item.WebCacheItem) members[i].getProxy(m_context);
            }
            return result;
        }
    }

    /**
     * Metadata for the <code>Folder</code> object, used by the framework
     */
    public static final class Type extends Item.Type {
        /**
         * A constant defined to use with <code>getTypes().find</code>
         * for retrieving <code>Folder</code> type information from the server.
         */
        public static final String NAME = "Folder";//$NON-NLS-1$

        /**
         * Built by the framework from server metadata; the properties are then created through
         * getProperty and newPropertyCollection below.
         */
        protected Type(final Server server, final com.cylavan.Type.MetaData metaData) {
            super(server, metaData);
        }

        /**
         * Folders have no assignable property, so null is returned.
         */
        public Property getAssignableProperty() {
            return null;
        }

        /**
         * For the Folder type, a folder's items are its subfolders; Folder.getItems and
         * gatherContainedItems both reach the subfolder array through this.
         */
        Item[] getItems(final Folder folder) {
            return folder.getSubFolders();
        }

        /**
         * getFolders flattens the folder and its subtree (depth plus one level for the folder
         * itself), and all those folders are populated with the requested properties in one
         * collection call, not folder by folder.
         */
        void populate(final Folder folder, final String[] propertyNames, final int depth) {
            final Vector folders = getFolders(folder, depth);
            final Item[] items = new Item[folders.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = (Item) folders.get(i);
            }
            new ViewMemberCollection(items).getCache().populate(new com.cylavan.PropertyCollection(folder.getType().propertiesForNames(propertyNames)));
        }

        /**
         * Returns null when the view reports no folder notifier, so callers must cope with a null
         * listener. Otherwise, item-change events for folders are passed on as folder changes.
         */
        ItemUpdateListener getNotifier(final View view) {
            ItemUpdateAdapterEx result = null;
            final FolderEventNotifier notifier = view.getFolderNotifier(false);
            if (notifier != null) {
                result = new ItemUpdateAdapterEx(notifier);
            }
            return result;
        }

        /**
         * A refresh is needed when the folder list is stale or when any flattened folder has dirty
         * data or lacks one of the named properties. The list check runs first and short-circuits
         * the property check.
         */
        boolean isRefreshRequired(final Folder folder, final String[] propertyNames, final int depth) {
            final Vector folders = getFolders(folder, depth);
            final Folder_Cache cache = getCache(folder);
            return cache.isRefreshFoldersRequired(folders) || cache.isRefreshRequired(folders.toArray(), propertyNames);
        }

        /**
         * The subtree refresh only runs when isRefreshRequired says it must, so a fully current
         * cache costs no server call.
         */
        void refresh(final Folder folder, final String[] propertyNames, final int depth, final boolean resetCache) {
            if (isRefreshRequired(folder, propertyNames, depth)) {
                getCache(folder).refreshSubtree(folder, propertyNames, depth);
            }
        }

        /**
         * Depth -1 stays unlimited; otherwise one level is added, as in getFolders. Each flattened
         * folder discards its own cache, and then the view drops every item of this type. Depth 0
         * discards only this folder and its direct children.
         */
        void discard(final Folder folder, int depth) {
            // The folder itself counts as one level
            if (depth != -1) {
                depth++;
            }
            final Vector v = new Vector();
            FolderTreeEvent_Marshaler.flattenFolderTree(folder, v, depth);
            final Folder[] folders = (Folder[]) v.toArray(new Folder[0]);
            for (int i = 0; i < folders.length; i++) {
                folders[i].getCache().discard();
            }
            folder.getView().clearItemsForType(getName());
        }

        /**
         * Reaches the item cache through the folder's view configuration cache manager; the cast
         * relies on that cache being a Folder_Cache.
         */
        private Folder_Cache getCache(final Folder folder) {
            return (Folder_Cache) folder.getView().getViewConfigCacheManager().getItemTypeCacheManager(this).getItemCache();
        }

        /**
         * flattenFolderTree treats depth 0 as the folder alone, so adding one makes the caller's
         * depth count levels below the folder. Depth 0 becomes 1, giving the folder and its direct
         * children. Depth 1 becomes 2 and adds the grandchildren. Depth -1 stays -1 for the whole
         * tree.
         */
        private Vector getFolders(final Folder folder, int depth) {
            // The folder itself counts as one level
            if (depth != -1) {
                depth++;
            }
            final Vector v = new Vector();
            FolderTreeEvent_Marshaler.flattenFolderTree(folder, v, depth);
            return v;
        }

        /**
         * Typed handles for the folder's properties. The field initializers run after the
         * superclass constructor has stored the server-supplied array, so find() can resolve each
         * internal name there. The computed properties are built in the constructor and added
         * while the collection is briefly writable.
         */
        public static final class PropertyCollection extends Item.Type.PropertyCollection {
            public final ViewMember.Type.CommentProperty COMMENT = (ViewMember.Type.CommentProperty) find("Comment");//$NON-NLS-1$
            public final VersionedObject.Type.CommentIDProperty COMMENT_ID = (VersionedObject.Type.CommentIDProperty) find("CommentID");//$NON-NLS-1$
            /**
             * Internal name "CreateProjectID" maps to ProjectProperty, matching the branch in
             * getProperty, so this cast holds.
             */
            public final Folder.Type.ProjectProperty PROJECT = (Folder.Type.ProjectProperty) find("CreateProjectID");//$NON-NLS-1$
            public final LiveObject.Type.CreatedTimeProperty CREATED_TIME = (LiveObject.Type.CreatedTimeProperty) find("CreatedTime");//$NON-NLS-1$
            public final LiveObject.Type.CreatedByProperty CREATED_BY = (LiveObject.Type.CreatedByProperty) find("CreatedUserID");//$NON-NLS-1$
            public final LiveObject.Type.DeletedTimeProperty DELETED_TIME = (LiveObject.Type.DeletedTimeProperty) find("DeletedTime");//$NON-NLS-1$
            public final LiveObject.Type.DeletedByProperty DELETED_BY = (LiveObject.Type.DeletedByProperty) find("DeletedUserID");//$NON-NLS-1$
            public final LiveObject.Type.DescriptionProperty DESCRIPTION = (LiveObject.Type.DescriptionProperty) find("Description");//$NON-NLS-1$
            public final ViewMember.Type.DotNotationProperty DOT_NOTATION = (ViewMember.Type.DotNotationProperty) find("DotNotation");//$NON-NLS-1$
            public final TrackedObject.Type.EndModifiedTimeProperty END_MODIFIED_TIME = (TrackedObject.Type.EndModifiedTimeProperty) find("EndModifiedTime");//$NON-NLS-1$
            public final ExcludeFlagsProperty EXCLUDE_FLAGS = (ExcludeFlagsProperty) find("ExcludeFlags");//$NON-NLS-1$
            public final ExcludeSpecProperty EXCLUDE_SPEC = (ExcludeSpecProperty) find("ExcludeSpec");//$NON-NLS-1$
            // Note: FOLDER_PATH is a computed property.
            public final TrackedObject.Type.FolderPathProperty FOLDER_PATH;
            public final TypedResource.Type.IDProperty ID = (TypedResource.Type.IDProperty) find("ID");//$NON-NLS-1$
            /**
             * Assigned in the constructor together with the other computed properties.
             */
            public final WorkingFolderPathProperty WORKING_FOLDER_PATH;
            public final TrackedObject.Type.ModifiedTimeProperty MODIFIED_TIME = (TrackedObject.Type.ModifiedTimeProperty) find("ModifiedTime");//$NON-NLS-1$
            public final TrackedObject.Type.ModifiedByProperty MODIFIED_BY = (TrackedObject.Type.ModifiedByProperty) find("ModifiedUserID");//$NON-NLS-1$
            public final LiveObject.Type.NameProperty NAME = (LiveObject.Type.NameProperty) find("Name");//$NON-NLS-1$
            public final Item.Type.NewRevisionCommentProperty NEW_REVISION_COMMENT;
            public final ViewMember.Type.ParentObjectIDProperty PARENT_OBJECT_ID = (ViewMember.Type.ParentObjectIDProperty) find("ParentObjectID");//$NON-NLS-1$
            public final ViewMember.Type.ParentBranchRevisionProperty PARENT_BRANCH_REVISION = (ViewMember.Type.ParentBranchRevisionProperty) find("ParentRevision");//$NON-NLS-1$
            /**
             * Looked up under "PathRevision", the same name getProperty maps to
             * ParentBranchLengthProperty.
             */
            public final ViewMember.Type.ParentBranchLengthProperty PARENT_BRANCH_LENGTH = (ViewMember.Type.ParentBranchLengthProperty) find("PathRevision");//$NON-NLS-1$
            public final VersionedObject.Type.RevisionFlagsProperty REVISION_FLAGS = (VersionedObject.Type.RevisionFlagsProperty) find("RevisionFlags");//$NON-NLS-1$
            public final VersionedObject.Type.RevisionNumberProperty REVISION_NUMBER = (VersionedObject.Type.RevisionNumberProperty) find("RevisionNumber");//$NON-NLS-1$
            public final ViewMember.Type.RootObjectIDProperty ROOT_OBJECT_ID = (ViewMember.Type.RootObjectIDProperty) find("RootObjectID");//$NON-NLS-1$
            public final VersionedObject.Type.ShortCommentProperty SHORT_COMMENT = (VersionedObject.Type.ShortCommentProperty) find("ShortComment");//$NON-NLS-1$
            /**
             * Computed from getStatus; built in the constructor with its three enumerated values.
             */
            public final StatusProperty STATUS;
            public final TypedResource.Type.ViewProperty VIEW = (TypedResource.Type.ViewProperty) find("ViewID");//$NON-NLS-1$
            public final LiveObject.Type.WorkingFolderProperty WORKING_FOLDER = (LiveObject.Type.WorkingFolderProperty) find("WorkingFolder");//$NON-NLS-1$

            public final ViewMember.Type.ExclusiveLockerProperty EXCLUSIVE_LOCKER = (ViewMember.Type.ExclusiveLockerProperty) find("ExclusiveLocker");//$NON-NLS-1$
            public final ViewMember.Type.NonExclusiveLockersProperty NON_EXCLUSIVE_LOCKERS = (ViewMember.Type.NonExclusiveLockersProperty) find("NonExclusiveLockers");//$NON-NLS-1$

            // Branching Properties
            public final ViewMember.Type.IsBranchOnChangeProperty IS_BRANCH_ON_CHANGE = (ViewMember.Type.IsBranchOnChangeProperty) find("BranchOnChange");//$NON-NLS-1$
            public final TypedResource.Type.BranchStateProperty BRANCH_STATE = (TypedResource.Type.BranchStateProperty) find("BranchState");//$NON-NLS-1$

            public final ViewMember.Type.IsReadOnlyProperty IS_READ_ONLY = (ViewMember.Type.IsReadOnlyProperty) find("ReadOnly");//$NON-NLS-1$

            // Share State Property properties
            public final ViewMember.Type.ShareStateProperty SHARE_STATE = (ViewMember.Type.ShareStateProperty) find("ShareState");//$NON-NLS-1$

            public final ViewMember.Type.ConfigurationTimeProperty CONFIGURATION_TIME = (ViewMember.Type.ConfigurationTimeProperty) find("ConfigurationTime");//$NON-NLS-1$
            /**
             * Resolved in the constructor body rather than in an initializer, but still through
             * find() on the server-supplied properties.
             */
            public final ViewMember.Type.ItemDeletedTimeProperty ITEM_DELETED_TIME;
            public final ViewMember.Type.ItemDeletedByProperty ITEM_DELETED_BY;

            protected PropertyCollection(final Folder.Type type, final Property[] aProperty) {
                super(type, aProperty);

                ITEM_DELETED_TIME = (ViewMember.Type.ItemDeletedTimeProperty) find("ItemDeletedTime");//$NON-NLS-1$
                ITEM_DELETED_BY = (ViewMember.Type.ItemDeletedByProperty) find("ItemDeletedUserID");//$NON-NLS-1$

                // The collection is writable only while the computed properties are added; the
                // finally block restores read-only even if one of the constructors throws.
                setReadOnly(false);

                try {
                    NEW_REVISION_COMMENT = new Item.Type.NewRevisionCommentProperty(type);
                    add(NEW_REVISION_COMMENT, false);
                    // This is a computed property
                    WORKING_FOLDER_PATH = new WorkingFolderPathProperty(type);
                    add(WORKING_FOLDER_PATH, false);

                    // This is a computed property
                    final EnumeratedValue[] values;
                    // One enumerated value per Status constant, each labelled with a translated
                    // string. The IDs are read from the constants, so the property and
                    // Status.fromID always agree on them.
                    values = new EnumeratedValue[] {new EnumeratedValue(Status.CURRENT.getID(), NameUtils.getTranslations("FILE_STATUS_CURRENT")), //$NON-NLS-1$
                                                    new EnumeratedValue(Status.NEW.getID(), NameUtils.getTranslations("FILE_STATUS_NOT_IN_VIEW")), //$NON-NLS-1$
                                                    new EnumeratedValue(Status.MISSING.getID(), NameUtils.getTranslations("FILE_STATUS_MISSING")) //$NON-NLS-1$
                                                    };
                    // Given STATUS_Method as its getter so Folder.invoke can compute the value,
                    // and WorkingFolder as its dependent property, since getStatus checks the
                    // directory that the working folder leads to.
                    STATUS = new StatusProperty(type, 3145730, values);
                    STATUS.setMethod(StatusProperty.STATUS_Method);
                    STATUS.setDependentProperties(new Property[] {type.getProperties().find("WorkingFolder")});//$NON-NLS-1$
                    add(STATUS, false);

                    // Note: FOLDER_PATH is a computed property.
                    FOLDER_PATH = new TrackedObject.Type.FolderPathProperty(type);
                    add(FOLDER_PATH, false);
                } finally {
                    // Runs whether or not the additions succeeded, so the collection never stays
                    // writable.
                    setReadOnly(true);
                }
            }
        }

        /**
         * Enumerated property whose values are Folder.Status objects. The value is not stored on
         * the server but computed by calling getStatus through invoke.
         */
        public static final class StatusProperty extends EnumeratedProperty {
            /**
             * Read both when the property is registered and when Folder.invoke dispatches, so the
             * two always use the same method name.
             */
            private static String STATUS_Method = "getStatus";//$NON-NLS-1$
            /**
             * The name of the StatusProperty (This is an Enumerated property).
             */
            public static final String NAME = "Status";//$NON-NLS-1$

            protected StatusProperty(final Folder.Type type, final int id, final EnumeratedValue[] enumeratedValues) {
                super(type, id, 0, NAME, NameUtils.getTranslations("FILE_STATUS"), 2, -1, new Variant(0), enumeratedValues); //$NON-NLS-1$
            }

            /**
             * Maps an ID back to the shared Status constant; an ID outside ALL gives null.
             */
            protected EnumeratedValue createInstance(final int id) {
                return Status.fromID(id);
            }

            /**
             * Finds this property's enumerated value with the same ID as the status; null maps to
             * null.
             */
            public EnumeratedValue fromValue(final Status status) {
                if (status == null) {
                    return null;
                }
                return findValue(status.getID());
            }

            /**
             * Lets callers pass a Status wherever enumerated values are expected by converting it
             * first; any other argument goes to the superclass unchanged.
             */
            protected EnumeratedValue[] toEnumeratedValues(final Object arg) {
                if (arg instanceof Status) {
                    return super.toEnumeratedValues(fromValue((Status) arg));
                }
                return super.toEnumeratedValues(arg);
            }

            protected StatusProperty(final Folder.Type type, final Property.MetaData metaData) {
                super(type, metaData);
            }
        }

        /**
         * Empty handlers for added, moved and removed events, so the subclass only has to supply
         * itemChanged.
         */
        private abstract static class ItemUpdateAdapter implements ItemUpdateListener {
            public void itemAdded(final ItemUpdateEvent e) {
            }

            public void itemMoved(final ItemUpdateEvent e) {
            }

            public void itemRemoved(final ItemUpdateEvent e) {
            }
        }

        /**
         * A non-static inner class of Type that turns item-change events into folder-change
         * notifications on the view's notifier.
         */
        private final class ItemUpdateAdapterEx extends ItemUpdateAdapter {
            private final FolderEventNotifier notifier;

            private ItemUpdateAdapterEx(final FolderEventNotifier notifier) {
                this.notifier = notifier;
            }

            /**
             * The casts assume both event items are folders; the old item is passed first and the
             * new item second, and the notifier fans the call out to its listeners.
             */
            public void itemChanged(final ItemUpdateEvent e) {
                final Folder oldItem = (Folder) e.getOldItem();
                final Folder newItem = (Folder) e.getNewItem();
                notifier.onFolderChanged(oldItem, newItem); // sends to all listeners
            }
        }

        /**
         * Inner class that represents the local path property of a folder.
         */
        public static final class WorkingFolderPathProperty extends TextProperty {
            /**
             * Getter name called to compute LocalPath; it matches the "getPath" literal that
             * Folder.invoke checks.
             */
            private static final String FOLDER_LOCAL_PATH_method = "getPath";//$NON-NLS-1$
            private static final int FOLDER_LOCAL_PATH_ID = 3145729;
            /**
             * The name of the property (Local Path).
             */
            public static final String NAME = "LocalPath";//$NON-NLS-1$

            /**
             * The default value is EMPTY, and WorkingFolder is declared as the dependent property
             * because the local path is built from the working folder fragments.
             */
            protected WorkingFolderPathProperty(final Folder.Type type) {
                super(type,
                      FOLDER_LOCAL_PATH_ID,
                      0,
                      NAME,
                      NameUtils.getTranslations("FILE_LOCAL_PATH"),//$NON-NLS-1$
                      8,
                      -1,
                      new Variant(EMPTY)
                );

                // Method
                setMethod(FOLDER_LOCAL_PATH_method);

                setDependentProperties(new Property[] {type.getProperties().find("WorkingFolder")});//$NON-NLS-1$
            }
        }

        /**
         * Enumerated property holding a folder's ExcludeFlags, built from server metadata by
         * getProperty.
         */
        public static final class ExcludeFlagsProperty extends EnumeratedProperty {

            public static final String NAME = "ExcludeFlags";//$NON-NLS-1$

            ExcludeFlagsProperty(final Folder.Type type, final Property.MetaData metaData) {
                super(type, metaData);
            }

            /**
             * Unlike StatusProperty.createInstance, this builds a new ExcludeFlags for any ID
             * rather than looking up a constant, so an ID outside ALL still gets a value.
             */
            protected EnumeratedValue createInstance(final int n) {
                return new ExcludeFlags(n);
            }

            /**
             * Finds this property's enumerated value with the flags' ID; null maps to null.
             */
            public EnumeratedValue fromValue(final ExcludeFlags excludeFlags) {
                if (excludeFlags == null) {
                    return null;
                }
                return findValue(excludeFlags.getID());
            }

            /**
             * Converts an ExcludeFlags argument to this property's own value first; any other
             * argument goes to the superclass unchanged.
             */
            protected EnumeratedValue[] toEnumeratedValues(final Object o) {
                if (o instanceof ExcludeFlags) {
                    return super.toEnumeratedValues(
                    fromValue((ExcludeFlags) o));
                }
                return super.toEnumeratedValues(o);
            }
        }

        public static final class ExcludeSpecProperty extends TextProperty {

            public static final String NAME = "ExcludeSpec";//$NON-NLS-1$

            ExcludeSpecProperty(final Folder.Type type, final Property.MetaData metaData) {
                super(type, metaData);
            }
        }

        public static final class ProjectProperty extends ObjectProperty {

            public static final String NAME = "CreateProjectID";//$NON-NLS-1$

            ProjectProperty(final Folder.Type type, final Property.MetaData metaData) {
                super(type, metaData);
            }
        }

        /**
         * Turns each server property into its typed class by internal name, testing the names one
         * by one; any other name falls back to the superclass. Each name must build the class that
         * PropertyCollection casts its find() result to, or that cast fails.
         */
        protected Property getProperty(final Property.MetaData metaData) {
            final String name = metaData.getInternalName();
            if (name.equals("Comment")) {//$NON-NLS-1$
                return new ViewMember.Type.CommentProperty(this, metaData);
            }
            if (name.equals("CommentID")) {//$NON-NLS-1$
                return new VersionedObject.Type.CommentIDProperty(this, metaData);
            }
            if (name.equals("CreateProjectID")) {//$NON-NLS-1$
                return new ProjectProperty(this, metaData);
            }
            if (name.equals("CreatedTime")) {//$NON-NLS-1$
                return new LiveObject.Type.CreatedTimeProperty(this, metaData);
            }
            if (name.equals("CreatedUserID")) {//$NON-NLS-1$
                return new LiveObject.Type.CreatedByProperty(this, metaData);
            }
            if (name.equals("DeletedTime")) {//$NON-NLS-1$
                return new LiveObject.Type.DeletedTimeProperty(this, metaData);
            }
            if (name.equals("DeletedUserID")) {//$NON-NLS-1$
                return new LiveObject.Type.DeletedByProperty(this, metaData);
            }
            if (name.equals("Description")) {//$NON-NLS-1$
                return new LiveObject.Type.DescriptionProperty(this, metaData);
            }
            if (name.equals("DotNotation")) {//$NON-NLS-1$
                return new ViewMember.Type.DotNotationProperty(this, metaData);
            }
            if (name.equals("EndModifiedTime")) {//$NON-NLS-1$
                return new TrackedObject.Type.EndModifiedTimeProperty(this, metaData);
            }
            if (name.equals("ExcludeFlags")) {//$NON-NLS-1$
                return new ExcludeFlagsProperty(this, metaData);
            }
            if (name.equals("ExcludeSpec")) {//$NON-NLS-1$
                return new ExcludeSpecProperty(this, metaData);
            }
            if (name.equals("ID")) {//$NON-NLS-1$
                return new TypedResource.Type.IDProperty(this, metaData);
            }
            if (name.equals("ModifiedTime")) {//$NON-NLS-1$
                return new TrackedObject.Type.ModifiedTimeProperty(this, metaData);
            }
            if (name.equals("ModifiedUserID")) {//$NON-NLS-1$
                return new TrackedObject.Type.ModifiedByProperty(this, metaData);
            }
            if (name.equals("Name")) {//$NON-NLS-1$
                return new LiveObject.Type.NameProperty(this, metaData);
            }
            if (name.equals("ParentObjectID")) {//$NON-NLS-1$
                return new ViewMember.Type.ParentObjectIDProperty(this, metaData);
            }
            if (name.equals("ParentRevision")) {//$NON-NLS-1$
                return new ViewMember.Type.ParentBranchRevisionProperty(this, metaData);
            }
            if (name.equals("PathRevision")) {//$NON-NLS-1$
                return new ViewMember.Type.ParentBranchLengthProperty(this, metaData);
            }
            if (name.equals("RevisionFlags")) {//$NON-NLS-1$
                return new VersionedObject.Type.RevisionFlagsProperty(this, metaData);
            }
            if (name.equals("RevisionNumber")) {//$NON-NLS-1$
                return new VersionedObject.Type.RevisionNumberProperty(this, metaData);
            }
            if (name.equals("RootObjectID")) {//$NON-NLS-1$
                return new ViewMember.Type.RootObjectIDProperty(this, metaData);
            }
            if (name.equals("ShortComment")) {//$NON-NLS-1$
                return new VersionedObject.Type.ShortCommentProperty(this, metaData);
            }
            if (name.equals("ViewID")) {//$NON-NLS-1$
                return new TypedResource.Type.ViewProperty(this, metaData);
            }
            if (name.equals("WorkingFolder")) {//$NON-NLS-1$
                return new LiveObject.Type.WorkingFolderProperty(this, metaData);
            }
            if (name.equals("ExclusiveLocker")) {//$NON-NLS-1$
                return new ViewMember.Type.ExclusiveLockerProperty(this, metaData);
            }
            if (name.equals("NonExclusiveLockers")) {//$NON-NLS-1$
                return new ViewMember.Type.NonExclusiveLockersProperty(this, metaData);
            }
            if (name.equals("ConfigurationTime")) {//$NON-NLS-1$
                return new ViewMember.Type.ConfigurationTimeProperty(this, metaData);
            }
            if (name.equals("ItemDeletedTime")) {//$NON-NLS-1$
                return new ViewMember.Type.ItemDeletedTimeProperty(this, metaData);
            }
            if (name.equals("ItemDeletedUserID")) {//$NON-NLS-1$
                return new ViewMember.Type.ItemDeletedByProperty(this, metaData);
            }
            if (name.equals("BranchOnChange")) {//$NON-NLS-1$
                return new ViewMember.Type.IsBranchOnChangeProperty(this, metaData);
            }
            if (name.equals("BranchState")) {//$NON-NLS-1$
                return new TypedResource.Type.BranchStateProperty(this, metaData);
            }
            if (name.equals("ReadOnly")) {//$NON-NLS-1$
                return new ViewMember.Type.IsReadOnlyProperty(this, metaData);
            }
            if (name.equals("ShareState")) {//$NON-NLS-1$
                return new ViewMember.Type.ShareStateProperty(this, metaData);
            }
            return super.getProperty(metaData);
        }

        /**
         * Makes the type's properties a Folder.Type.PropertyCollection, which getProperties in
         * Folder relies on when it casts.
         */
        protected com.cylavan.PropertyCollection newPropertyCollection(final Property[] properties) {
            return new Folder.Type.PropertyCollection(this, properties);
        }
    }

    /**
     * Gets the property collection for this type of folder.
     * @return the property collection for this type of folder.
     */
    public Folder.Type.PropertyCollection getProperties() {
        // The cast holds because the Folder type builds its properties through
        // newPropertyCollection.
        return (Folder.Type.PropertyCollection) getType().getProperties();
    }

    /**
     * Enumerated value class describing status of a folder on this computer.
     */
    public static final class Status extends EnumeratedValue {
        private static final long serialVersionUID = 1101067554773067911L;

        private final int m_id;
        private final String m_name;

        private Status(final int id, final String name) {
            m_id = id;
            m_name = name;
        }

        /**
         * The name comes from the resource string given to the constructor; getDisplayName and
         * toString return the same value.
         */
        public String getName() {
            return m_name;
        }

        public String getDisplayName() {
            return m_name;
        }

        public int getID() {
            return m_id;
        }

        /**
         * Code and ID are the same number; fromValue compares getID of each constant with getCode
         * of the incoming value.
         */
        public int getCode() {
            return getID();
        }

        /**
         * Enumerated value indicating that the Folder is known to the server and its
         * working directory exists on this computer.
         */
        public static final Status CURRENT = new Status(0, Res.getString("STATUS_CURRENT")); // $NON-NLS-1$

        /**
         * Enumerated value indicating that the Folder is known to the server, but its
         * working directory does not exist on this computer.
         */
        public static final Status MISSING = new Status(2, Res.getString("STATUS_MISSING")); // $NON-NLS-1$

        /**
         * Enumerated value indicating that the Folder is new and not yet in the view.
         */
        public static final Status NEW = new Status(4, Res.getString("STATUS_NOT_IN_VIEW")); // $NON-NLS-1$

        /**
         * The search order of fromValue and fromID; the IDs are 0 for CURRENT, 2 for MISSING and 4
         * for NEW.
         */
        public static final Status[] ALL = new Status[] {CURRENT, MISSING, NEW};

        /**
         * Makes two passes, and both require a value belonging to a Folder StatusProperty. The
         * first returns the shared constant with the same code from the same server, after copying
         * the incoming data into it. The second returns a new Status with that code and the
         * constant's name. For example, code 2 from another server fails the first pass and yields
         * a new Status named like MISSING. Null, another property's value or an unknown code gives
         * null.
         */
        public static Status fromValue(final EnumeratedValue enumeratedValue) {
            // Prefer the shared instance from the same server
            if (enumeratedValue != null && enumeratedValue.getParentProperty() instanceof Folder.Type.StatusProperty) {
                for (int n = 0; n < ALL.length; n++) {
                    if (ALL[n].getID() == enumeratedValue.getCode() && EnumeratedValue.sameServer(ALL[n], enumeratedValue)) {
                        // The incoming value's data is copied into the shared constant, which is
                        // then returned, so the constant carries data from the last value matched.
                        enumeratedValue.copyInto(ALL[n]);
                        return ALL[n];
                    }
                }
            }
            // Otherwise return a new copy of the matching status
            if (enumeratedValue != null && enumeratedValue.getParentProperty() instanceof Folder.Type.StatusProperty) {
                for (int n = 0; n < ALL.length; n++) {
                    if (ALL[n].getID() == enumeratedValue.getCode()) {
                        // The copy takes the constant's name but otherwise holds the incoming
                        // value's data; equals treats it as equal to the constant because the IDs
                        // match.
                        final Status copy = new Status(enumeratedValue.getCode(), ALL[n].m_name);
                        enumeratedValue.copyInto(copy);
                        return copy;
                    }
                }
            }
            return null;
        }

        /**
         * Linear search over ALL; IDs such as 1 or 3 match no constant and give null.
         */
        public static Status fromID(final int id) {
            for (int n = 0; n < ALL.length; n++) {
                if (ALL[n].getID() == id) {
                    return ALL[n];
                }
            }
            return null;
        }

        /**
         * Equality and hashCode use only the ID, so a copy made by fromValue equals the shared
         * constant with the same ID.
         */
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other instanceof Status) {
                return m_id == ((Status) other).m_id;
            }
            return false;
        }

        public int hashCode() {
            return m_id;
        }

        public String toString() {
            return getName();
        }
    }

    /**
     * Enumerated value class defined to support the flags which designate specific exclude information for a folder.
     */
    public static final class ExcludeFlags extends EnumeratedValue {
        private static final long serialVersionUID = 4738528153957917151L;

        private final int m_id;

        private ExcludeFlags(final int id) {
            m_id = id;
        }

        /**
         * ID and code are the same number; fromValue compares the incoming getCode with each
         * constant's getID.
         */
        public int getID() {
            return m_id;
        }

        public int getCode() {
            return getID();
        }

        /**
         * Indicates that all files are to be included.
         */
        public static final ExcludeFlags NONE = new ExcludeFlags(0);

        /**
         * Indicates that locally defined exclude information is used.
         */
        public static final ExcludeFlags LOCAL = new ExcludeFlags(1);

        /**
         * Indicates that local and inherited exclude information is used;
         * the list will be the concatenation of both lists.
         */
        public static final ExcludeFlags INHERIT = new ExcludeFlags(2);

        /**
         * A list of all available exclude flag values.
         */
        public static final ExcludeFlags[] ALL = new ExcludeFlags[] {NONE, LOCAL, INHERIT};

        /**
         * The first pass prefers a same-server constant and copies the incoming data into it.
         * Unlike Status.fromValue, the fallback builds an ExcludeFlags with whatever code arrived,
         * even one not in ALL. Null or another property's value gives null.
         */
        public static ExcludeFlags fromValue(final EnumeratedValue enumeratedValue) {
            if (enumeratedValue != null && enumeratedValue.getParentProperty() instanceof Folder.Type.ExcludeFlagsProperty) {
                for (int n = 0; n < ALL.length; n++) {
                    if (ALL[n].getID() == enumeratedValue.getCode() && EnumeratedValue.sameServer(ALL[n], enumeratedValue)) {
                        enumeratedValue.copyInto(ALL[n]);
                        return ALL[n];
                    }
                }
            }
            if (enumeratedValue != null && enumeratedValue.getParentProperty() instanceof Folder.Type.ExcludeFlagsProperty) {
                final ExcludeFlags copy = new ExcludeFlags(enumeratedValue.getCode());
                enumeratedValue.copyInto(copy);
                return copy;

            }
            return null;
        }

        /**
         * Linear search over ALL; an ID other than 0, 1 or 2 gives null.
         */
        public static ExcludeFlags fromID(final int id) {
            for (int n = 0; n < ALL.length; n++) {
                if (ALL[n].getID() == id) {
                    return ALL[n];
                }
            }
            return null;
        }

        /**
         * Equality and hashCode use only the ID, so a fallback copy equals the constant with the
         * same ID.
         */
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other instanceof ExcludeFlags) {
                return m_id == ((ExcludeFlags) other).m_id;
            }
            return false;
        }

        public int hashCode() {
            return m_id;
        }
    }

    /**
     * Called by every constructor after super. It starts with no subfolders and with the parent
     * marked as not yet known, so a posted folder's getParentFolder will ask the server. The
     * folder is visible, timestamps are reset, and the per-folder tables are fresh.
     */
    private void initialize() {
        m_subFolders = new Folder[0];
        m_parentFolderCached = false;
        m_userVisible = true;

        m_unsavedNewProperties = new Hashtable();
        resetTimestamps();
        m_itemCollections = new Hashtable();
        m_NIVfiles = new Hashtable();
    }

    /**
     * Only files that are still new are recorded, keyed by name, so a later new file of the same
     * name replaces the earlier one. addItem removes the entry once a named file is added to the
     * folder.
     */
    void addNewFile(final File file) {
        if (file.isNew()) {
            m_NIVfiles.put(file.getName(), file);
        }
    }

    /**
     * Returns the recorded files in the order of the table's key set, which Hashtable does not tie
     * to insertion order.
     */
    private File[] getNIVFileCache() {
        final Object[] keys = m_NIVfiles.keySet().toArray();
        final Vector v = new Vector();
        for (int i = 0; i < keys.length; i++) {
            v.add(m_NIVfiles.get(keys[i]));
        }
        return (File[]) v.toArray(new File[v.size()]);
    }

    /**
     * Constructs an initially unposted <code>Folder</code> in <code>server</code>.
     * @param server the <code>Server</code>.
     */
    public Folder(final Server server) {
        // Builds an unposted folder with no view and no parent.
        super(com.cylavan.Type.MetaData.getCanonicalName("Folder"), server, null);//$NON-NLS-1$
        initialize();
    }

    /**
     * Constructs an initially unposted unnamed <code>Folder</code> as a child of <code>parentFolder</code>.
     * @param parentFolder the parent <code>Folder</code>.
     */
    public Folder(final Folder parentFolder) {
        // Delegates with EMPTY as both name and path fragment.
        this(parentFolder, EMPTY, EMPTY);
    }

    /**
     * Constructs an initially unposted named <code>Folder</code> as a child of <code>parentFolder</code>.
     * <p>
     * A working path relative to the <code>parentFolder's </code> working path may be specified.
     * This path is specified by <code> defaultPathFragment</code>.
     * </p>
     * @param parentFolder the parent <code>Folder</code>.
     * @param name the name of the new folder.
     * @param defaultPathFragment the working path relative to <code>parentFolder</code>.
     */
    public Folder(final Folder parentFolder, final String name, final String defaultPathFragment) {
        // Name and WorkingFolder are set-on-create names, so these setters only change cached
        // values and record nothing in the unsaved table. The last step links the folder into the
        // parent's subfolder list, which also sets its parent and maps it into the parent's view
        // when there is one.
        super(com.cylavan.Type.MetaData.getCanonicalName("Folder"), parentFolder);//$NON-NLS-1$
        initialize();
        setName(name);
        setDefaultPathFragment(defaultPathFragment);
        parentFolder.addSubFolder(this);
    }

    /** Internal use only. Constructs an uninitialized <code>Folder</code> in <code>server</code> and <code>view</code>. */
    Folder(final Server server, final View view) {
        // Used when folders are read from the server; the caller then sets the VMID and reads the
        // properties.
        super(com.cylavan.Type.MetaData.getCanonicalName("Folder"), server, view);//$NON-NLS-1$
        initialize();
    }

    /**
     * Computes the two computed properties by getter name: "getPath" for LocalPath and
     * STATUS_Method for Status. Any other name goes to the superclass.
     */
    protected Object invoke(final String methodName) throws IOException {
        if ("getPath".equals(methodName)) { // $NON-NLS-1$
            return getPath();
        }
        if (Folder.Type.StatusProperty.STATUS_Method.equals(methodName)) {
            return getStatus();
        }
        return super.invoke(methodName);
    }

    /**
     * When the copy's subfolder count differs from this folder's, the copy is given this folder's
     * subfolder objects themselves, not copies, with duplicates removed; Hashtable key order does
     * not keep the original order.
     */
    public ViewMember copy() {
        final Folder result = (Folder) super.copy();
        if (result.getSubFolderCount() != getSubFolderCount()) {
            final Hashtable folderMap = new Hashtable();
            final Folder[] folders = getSubFolders();
            for (int i = 0; i < folders.length; i++) {
                folderMap.put(folders[i], folders[i]);
            }
            result.m_subFolders = (Folder[]) folderMap.keySet().toArray(new Folder[0]);
        }
        return result;
    }

    /**
     * Zero marks the folder as never refreshed. Only initialize calls this; the setters below
     * never move a timestamp backward.
     */
    private synchronized void resetTimestamps() {
        m_timestampIDs = 0;
        m_timestampProperties = 0;
    }

    /**
     * A timestamp only moves forward: with 50 stored, setting 40 keeps 50. An older refresh
     * finishing late therefore cannot make the folder look fresher than it was.
     */
    private synchronized void setTimestampIDs(final long timestamp) {
        if (timestamp > m_timestampIDs) {
            m_timestampIDs = timestamp;
        }
    }

    /**
     * Same forward-only rule, applied to the time the properties were last refreshed.
     */
    private synchronized void setTimestampProperties(final long timestamp) {
        if (timestamp > m_timestampProperties) {
            m_timestampProperties = timestamp;
        }
    }

    private synchronized long getTimestampIDs() {
        return m_timestampIDs;
    }

    private synchronized long getTimestampProperties() {
        return m_timestampProperties;
    }

    /**
     * Sets the named attribute value for the <code>TypedResource</code>.
     */
    public Object setValue(final Property property, final Object value) throws NoSuchPropertyException, ClassCastException {
        // A null property is rejected before getName would dereference it.
        if (property == null) {
            throw new IllegalArgumentException();
        }
        final String name = property.getName();
        // For a folder not yet posted, every property except Name, Description and WorkingFolder
        // is recorded with the value the property converts it to. updateMyself sends these after
        // the folder has been created.
        if (isNew()) {
            if (!isSetOnCreate(name)) {
                setUnsavedValue(name, property.toValue(value));
            }
        }
        return super.setValue(property, value);
    }

    /**
     * Hashtable rejects null values, so this sentinel stands for a null value in the unsaved
     * table, and getUnsavedValue maps it back to null.
     */
    private static final Object NULL_VALUE = new Object();

    private void setUnsavedValue(final String name, Object value) {
        if (value == null) {
            value = NULL_VALUE;
        }
        m_unsavedNewProperties.put(name, value);
    }

    private Object getUnsavedValue(final String name) {
        Object result = m_unsavedNewProperties.get(name);
        if (result == NULL_VALUE) {
            result = null;
        }
        return result;
    }

    /**
     * Looks the property up by numeric ID; an unknown ID goes to the exception helper with the
     * type name and the ID.
     */
    Object setByPropertyID(final int id, final Object value) throws NoSuchPropertyException, ClassCastException {
        final Property property = getType().getProperties().find(id);
        if (property == null) {
            new ProtocolException.CommandExceptionEx().thrwNSPE(getType().getName(), id);
        }
        return setValue(property, value);
    }

    /**
     * Like setValue, but the value is recorded as given, without the property's conversion, and
     * written straight into the cached data.
     */
    public Object setCachedValue(final String name, final Object value) {
        if (isNew()) {
            if (!isSetOnCreate(name)) {
                setUnsavedValue(name, value);
            }
        }
        return super.setCachedValue(name, value);
    }

    /**
     * Returns the sub-folder of this folder with the specified name.
     * <p>
     * This method only looks in the current folder. Sub-folders
     * are not searched.
     * </p> 
     * @param name the name of the folder to find.
     * @return the <code>Folder</code>, if found; otherwise <code>null</code>.
     */
    public Folder findSubFolder(final String name) {
        // Depth 0 becomes one level in Type.getFolders, so this folder and its direct children
        // have their properties populated before the names are compared. Only direct children are
        // searched, and names must match exactly, case included.
        populate((Folder.Type) getType(), 0);
        final Folder[] children = getSubFolders();
        for (int i = 0; i < children.length; i++) {
            if (children[i].getName().equals(name)) {
                return children[i];
            }
        }
        return null;
    }

    /**
     * Returns the subfolders of this <code>Folder</code>.
     * @return the folder subfolders.
     */
    public Folder[] getSubFolders() {
        // Callers get the live array. Every mutation in this class assigns a new array rather than
        // editing the old one, so an array already handed out never changes afterwards.
        verifyNotDisembodied();
        return m_subFolders != null ? m_subFolders : new Folder[0];
    }

    /**
     * Returns the number of subfolders of this <code>Folder</code>.
     * @return the number of subfolders of this <code>Folder</code>.
     */
    int getSubFolderCount() {
        verifyNotDisembodied();
        return m_subFolders == null ? 0 : m_subFolders.length;
    }

    /**
     * Returns the description of the <code>Folder</code>.
     * @return the description of the <code>Folder</code>.
     */
    public String getDescription() {
        // Reads the cached Description value; no server call is made here.
        return (String) getCachedValue("Description");//$NON-NLS-1$
    }

    /**
     * Sets the description of the <code>Folder</code>.
     * <p>
     * To update changes to the folder, call
     * the <code>update()</code> method.
     * </p>
     * @param value the new description of the <code>Folder</code>.
     * @see com.cylavan.Folder#update()
     */
    public void setDescription(final String value) {
        setCachedValue("Description", value);//$NON-NLS-1$
    }

    /**
     * Gets the default path fragment for this folder.
     * This path fragment does not include any parent working folders or alternate paths.
     * A trailing path delimiter is removed.
     * @return the default path portion associated with this <code>Folder</code>, or <code>null</code> if not set.
     */
    public String getDefaultPathFragment() {
        // The original fragment is used only for a root folder that has one; any other folder
        // reads the cached WorkingFolder. getParentFolder may query the server for a posted folder
        // whose parent is not cached yet.
        String rootFolderName = getOriginalPathFragment();
        if (getParentFolder() != null || rootFolderName == null) {
            rootFolderName = (String) getCachedValue("WorkingFolder");//$NON-NLS-1$
        }

        if (rootFolderName == null) {
            return null;
        }
        final int rootFolderLength = rootFolderName.length();
        final String fileSeparator = getServer().getClientContext().getFilePathDelimiter();
        // Removes one trailing delimiter unless it is the whole string: with "\" as delimiter,
        // "Docs\" becomes "Docs" while "\" stays "\".
        if (rootFolderLength > 1 && rootFolderName.substring(rootFolderLength - 1, rootFolderLength).equals(fileSeparator)) {
            rootFolderName = rootFolderName.substring(0, rootFolderLength - 1);
        }
        return rootFolderName;
    }

    /**
     * Sets both the original fragment and the cached WorkingFolder, so getDefaultPathFragment
     * gives the new value whether or not the folder is a root.
     */
    public void setDefaultPathFragment(final String pathFragment) {
        setOriginalPathFragment(pathFragment);
        setCachedValue("WorkingFolder", pathFragment);//$NON-NLS-1$

        // If this is the root folder; then we have to update the Working Folder
        // in the View object.
        final View view = getView();
        // When this folder is the view's root folder object, the view's WORKING_FOLDER is set to
        // the same value, so the view and its root report the same working folder.
        if (view != null && view.getRootFolderObject() == this) {
            view.setValue(view.getProperties().WORKING_FOLDER, pathFragment);
        }
    }

    /**
     * Gets the alternate path fragment for this folder, if any.
     * This is set from the directory overrides.
     * @return the alternate path fragment, or <code>null</code> if none.
     */
    public String getAlternatePathFragment() {
        return m_alternatePathFragment;
    }

    /**
     * Sets the alternate path fragment for this folder.
     * @param alternateFragment the path fragment.
     */
    public void setAlternatePathFragment(final String alternateFragment) {
        // Depth 0 in resetFileProperties clears only the cached properties of files in this
        // folder's own File collection, not those in subfolders.
        m_alternatePathFragment = alternateFragment;
        /*
         * Reset the cached file properties of the files in this folder
         */
        resetFileProperties(0);
    }

    /**
     * Returns the path fragment which defines a working path, relative to the parent <code>Folder</code>'s working directory.
     * If an alternate path fragment is set, it takes precedence over the default path fragment.
     * @return the path fragment associated with this folder.
     */
    public String getPathFragment() {
        // The alternate fragment from the directory overrides wins whenever it is non-null.
        return (getAlternatePathFragment() != null) ? getAlternatePathFragment() : getDefaultPathFragment();
    }

    /**
     * The fragment last read from the server by readGuts or set through setDefaultPathFragment.
     * Only getDefaultPathFragment reads it, and only for a root folder; getHistory copies it to
     * history entries.
     */
    private String m_originalPathFragment;

    void setOriginalPathFragment(final String fragment) {
        m_originalPathFragment = fragment;
    }

    private String getOriginalPathFragment() {
        return m_originalPathFragment;
    }

    /**
     * Gets the folder status. Used to determine whether this folder's
     * working directory exists on this computer.
     * @return <code>NEW</code> for a new folder, otherwise <code>CURRENT</code> or <code>MISSING</code>.
     */
    public Status getStatus() {
        // A new folder reports NEW without touching the disk. A posted folder is CURRENT only if
        // getPath names an existing directory; a missing path, or one that is a plain file, gives
        // MISSING.
        if (isNew()) {
            return Status.NEW;
        } else {
            final String path = getPath();
            final java.io.File file = new java.io.File(path);
            return file.exists() && file.isDirectory() ? Status.CURRENT : Status.MISSING;
        }
    }

    /**
     * Gets the local path for the <code>Folder</code> on this computer.
     * <p>
     * For example, if this folder's default working
     * path is set to &quot;Documentation&quot;, and its parent folder has a
     * working path of &quot;C:\Program Files\SampleProject&quot;, then this method would return
     * &quot;C:\Program Files\SampleProject\Documentation&quot;.
     * </p>
     * @return the path associated with the Folder on this computer.
     */
    public String getPath() {
        // Uses the file path delimiter of the project's server client context.
        return getPath(getProject().getServer().getClientContext().getFilePathDelimiter());
    }

    /*
     * Builds the local path from the path fragments up to the root folder or an absolute fragment.
     */
    private String getPath(final String fileSeparator) {
        // Walks from this folder up to the root, prepending each non-empty fragment with a
        // separator before it. At the root, the view's path, if set, is prepended instead of the
        // root's own fragment. With view path "C:\Proj", child "Docs" and grandchild "Api", the
        // grandchild yields "C:\Proj\Docs\Api". An empty fragment adds nothing, so such a folder
        // shares its parent's directory.
        verifyNotDisembodied();
        Folder folder = this;
        final StringBuffer path = new StringBuffer(256);
        while (folder != null) {
            // getParentFolder may ask the server for the ancestor chain the first time a posted
            // folder is walked.
            if (folder.getParentFolder() == null) // Root
            {
                if (folder.getView() != null && folder.getView().getPath() != null) {
                    path.insert(0, folder.getView().getPath());
                } else {
                    final String fragment = folder.getPathFragment();
                    if (fragment != null) {
                        path.insert(0, fragment);
                    }
                }
                break;
            } else if (folder.getParentFolder() != null) {
                final String parentFolderPath = folder.getPathFragment();
                if (parentFolderPath != null && parentFolderPath.length() > 0) {
                    path.insert(0, parentFolderPath);
                    // The absolute fragment is inserted before this check and no separator goes in
                    // front of it, so a child fragment "D:\Other" under "Api" gives "D:\Other\Api"
                    // and the walk stops there.
                    if (FileUtils.isAbsolute(parentFolderPath)) {
                        // If this segment of the path is an absolute path.
                        // don't augment it with the parent's path fragment.
                        // It already contains the entire path.
                        break;
                    }
                    path.insert(0, fileSeparator);
                }
            }
            folder = folder.getParentFolder();
        }
        // The joined string is passed through FileUtils.fullyResolvedPath before it is returned.
        return FileUtils.fullyResolvedPath(path.toString(), fileSeparator);
    }

    /**
     * Gets the label that indicates how to use <code>excludeList</code>.
     * @return the enumerated value that indicates how to use <code>excludeList</code>.
     */
    public ExcludeFlags getExcludeFlags() {
        // A folder with no ExcludeFlags value reports NONE; otherwise the first value is converted
        // through ExcludeFlags.fromValue.
        final EnumeratedValue[] values = getEnumeratedValues(getType().getProperties().find("ExcludeFlags"));//$NON-NLS-1$
        return values.length == 0 ? ExcludeFlags.NONE : ExcludeFlags.fromValue(values[0]);
    }

    /**
     * Sets the label that indicates how to use <code>excludeList</code>.
     * @param flags the label used for the <code>excludeList</code>.
     */
    public void setExcludeFlags(final ExcludeFlags flags) {
        // Stores the flag's integer ID; a null argument fails at getID().
        setIntegerValue(getType().getProperties().find("ExcludeFlags"), flags.getID());//$NON-NLS-1$
    }

    /**
     * Gets the list of file name patterns used to exclude files from this folder.
     *
     * @return the file names used for the <code>excludeList</code>.
     */
    public String getExcludeList() {
        // Reads the cached ExcludeSpec, the pattern list that isExcluded matches against through
        // getEffectiveExcludeList.
        return (String) getCachedValue("ExcludeSpec");//$NON-NLS-1$
    }

    /**
     * Sets the list of file name patterns used to exclude files from this folder.
     *
     * @param excludeList the new file names used to filter <code>excludeList</code>.
     */
    public void setExcludeList(final String excludeList) {
        setCachedValue("ExcludeSpec", excludeList);//$NON-NLS-1$
    }

    /**
     * Gets the local path on this computer for the specified file name, based on the folder's local path.
     * @param name the name of the entity whose local path is to be returned.
     * @return the local path.
     */
    public String getFilePath(final String name) {
        // Adds a separator only when the folder path lacks a trailing one: "C:\a\" and "C:\a" both
        // give "C:\a\x.txt" for "x.txt".
        final String separator = getProject().getServer().getClientContext().getFilePathDelimiter();
        final String fsPath = getPath();
        if (fsPath.endsWith(separator)) {
            return new StringBuffer().append(fsPath).append(name).toString();
        }
        return new StringBuffer().append(fsPath).append(separator).append(name).toString();
    }

    /**
     * Returns the names of this folder and its ancestors, from the root down,
     * each followed by the file path delimiter.
     */
    public String getFolderHierarchy() {
        // Each name is followed by the separator, the last one included: root "Proj" and child
        // "Docs" with "/" give "Proj/Docs/". The first step gives "Docs/", and the second prepends
        // "/" and then "Proj".
        verifyNotDisembodied();
        Folder folder = this;
        final StringBuffer result = new StringBuffer();
        final String fileSeparator = getProject().getServer().getClientContext().getFilePathDelimiter();
        while (folder != null) {
            result.insert(0, fileSeparator);
            result.insert(0, folder.getName());
            folder = folder.getParentFolder();
        }
        return result.toString();
    }

    /**
     * Returns the names of this folder and its ancestors, from the root down,
     * joined by backslashes.
     */
    public String getQualifiedName() {
        // The joiner goes only between names and is always a backslash whatever the platform: root
        // "Proj" and child "Docs" give "Proj\Docs".
        verifyNotDisembodied();
        Folder folder = this;
        final StringBuffer result = new StringBuffer();
        final String joiner = "\\"; //$NON-NLS-1$
        while (folder != null) {
            if (result.length() > 0) {
                result.insert(0, joiner);
            }
            result.insert(0, folder.getName());
            folder = folder.getParentFolder();
        }
        return result.toString();
    }

    /**
     * Only the last component of path is matched, against the effective exclude list, using the
     * client context's case setting rather than this folder's getCaseSensitiveFileNames.
     */
    public boolean isExcluded(final String path) {
        final String exclusions = getEffectiveExcludeList();
        final String item = (new java.io.File(path)).getName();
        final boolean caseSensitive = getServer().getClientContext().getCaseSensitiveFileNames();
        return FileUtils.matchPatternList(item, exclusions, caseSensitive);
    }

    /**
     * Gets the <code>excludeList</code> which applies to this <code>Folder</code>.
     * @return the <code>excludeList</code> which applies to this <code>Folder</code>.
     */
    public String getEffectiveExcludeList() {
        // ID 0 applies no exclusion, ID 1 applies the local list, and ID 2 appends the parent's
        // effective list, itself worked out the same way on up the tree. The ";" joiner is used
        // only when both lists are non-empty: local "*.obj" and parent "*.tmp" give "*.obj;*.tmp".
        // A root folder with ID 2 uses its local list alone.
        verifyNotDisembodied();
        final int flags = getExcludeFlags().getID();
        switch (flags) {
            case 0:
                return STR_EMPTY;
            case 1:
                return getExcludeList();
            case 2:
                if (getParentFolder() != null) {
                    final String parentList = getParentFolder().getEffectiveExcludeList();
                    final String localList = getExcludeList();
                    return localList + (parentList.length() == 0 || localList.length() == 0 ? STR_EMPTY : ";") + parentList;//$NON-NLS-1$
                } else {
                    return getExcludeList();
                }
            default:
                // Any other ID reaches internalError; if that returns, the empty string below is
                // used.
                Assert.internalError("Folder.getEffectiveExcludeList(), getExcludeFlags()=" + getExcludeFlags());//$NON-NLS-1$
        }
        return STR_EMPTY;
    }

    /**
     * Gets the name of the folder.
     * @return the name of the folder.
     */
    public String getName() {
        // Reads the cached Name; toString and the name-based searches above all use this value.
        return (String) getCachedValue("Name");//$NON-NLS-1$
    }

    /**
     * Sets the name of the folder.
     * <p>
     * To update changes to the folder, call the <code>update()</code> method.
     * </p>
     * @param value the new name of the <code>Folder</code>.
     * @see com.cylavan.Folder#update()
     */
    public void setName(final String value) {
        setCachedValue("Name", value);//$NON-NLS-1$
    }

    /**
     * Returns the parent folder of this <code>Folder</code>. If this folder is at the root level,
     * <code>null</code> is returned.
     * <p>
     * For a posted folder whose parent is not cached yet, the parent folders are retrieved from the server.
     * </p>
     * @return the parent <code>Folder</code>.
     */
    public Folder getParentFolder() {
        // For a posted folder whose parent is not cached, one server command returns the whole
        // ancestor chain, built as new Folder objects. setParentFolder then marks the parent as
        // known, so later calls make no server call. A new folder never queries the server.
        verifyNotDisembodied();
        if (!isNew() && !m_parentFolderCached) {
            final CmdGetParentFolders cmd = new CmdGetParentFolders(this);
            final Server server = getServer();
            cmd.execute(server.useConnection(), server.getSession().getID(), server.getViewSession(getView()).getID(), server.getComponentID(ServerComponentInfo.PROJECT));
            setParentFolder(cmd.getFolder());
        }
        return getParentFolderWithoutRetrieval();
    }

    /**
     * Server command that returns a folder's ancestor IDs; pop builds a chain of Folder objects
     * holding only VMIDs.
     */
    static final class CmdGetParentFolders extends CommandMacro {
        private ViewMember m_item;
        private Folder m_parentFolder;

        public CmdGetParentFolders(final ViewMember item) {
            m_item = item;
        }

        public Folder getFolder() {
            return m_parentFolder;
        }

        /**
         * The command only reads data, so a retry is always allowed.
         */
        public boolean isRetrySupported() {
            return true;
        }

        public void push(final Command commandClient) throws IOException {
            // The request carries only the item's VMID.
            commandClient.writeInt(m_item.getCommandVMID());
        }

        /**
         * Reads a count and that many IDs, storing them back to front, then links folders from
         * ids[0] downward, each the parent of the next. Reading a, b, c gives ids [c, b, a]: c
         * becomes the root, then b, then a, which is returned as the direct parent. So the first
         * ID read is the direct parent and the last is the root. A count of 0 gives a null parent,
         * meaning the item is at the root.
         */
        public void pop(final Command commandClient) throws IOException {
            Folder parent = null;
            Folder current = null;
            final int count = commandClient.readInt();
            final int ids[] = new int[count];
            for (int i = count - 1; i >= 0; i--) {
                ids[i] = commandClient.readInt();
            }
            for (int i = 0; i < count; i++) {
                final int id = ids[i];
                parent = new Folder(m_item.getServer(), m_item.getView());
                parent.setVMID(id);
                parent.setParentFolder(current);
                current = parent;
            }
            // The last folder built in the hierarchy is the
            // parent directly above the item in question.
            m_parentFolder = parent;
        }

        private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 0, 10100, "PROJ_CMD_GET_FOLDER_PATH");//$NON-NLS-1$

        CommandRoute getCommandRoute() {
            return m_route;
        }
    }

    /**
     * Returns true if this <code>Folder</code> has a parent folder; false otherwise.
     * <p>
     * In other words, this method returns true if <code>getParentFolder()</code>
     * is non-null.
     * </p>
     * @return <code>true</code> if this <code>Folder</code> has a parent folder.
     */
    public boolean getHasParentFolder() {
        // Goes through getParentFolder, so the first call for a posted folder may query the
        // server.
        verifyNotDisembodied();
        return getParentFolder() != null;
    }

    /**
     * Replaced as a whole by every mutator rather than edited in place; getSubFolders hands out
     * this array directly.
     */
    private Folder m_subFolders[];
    /**
     * True once a parent, null included, has been set; while false, getParentFolder fetches the
     * ancestors of a posted folder.
     */
    private boolean m_parentFolderCached;
    private String m_alternatePathFragment;
    /**
     * Set from the directory overrides; getEffectiveUserVisible combines it with the ancestors'
     * values.
     */
    private boolean m_userVisible;
    /**
     * Null means inherit from the parent folder, and at the root from the platform.
     */
    protected Boolean m_caseSensitive;
    /**
     * Null means inherit from the parent folder, and at the root from the platform.
     */
    protected String m_eol;
    /**
     * Item collections keyed by type name, created lazily by getItemCollection and guarded by
     * synchronizing on this table. copyInto gives copies a new table holding the same collection
     * objects.
     */
    protected Hashtable m_itemCollections;
    /**
     * Keyed by file name. addNewFile fills it and addItem prunes it; while it is non-empty,
     * getNotInViewFiles returns its contents without scanning the disk.
     */
    private Hashtable m_NIVfiles; // Not In View files
    /**
     * Keyed by property name, with NULL_VALUE standing for null; updateMyself empties it after the
     * first update of a new folder.
     */
    private Hashtable m_unsavedNewProperties;
    /**
     * Server-cache timestamps of the last ID refresh and the last property refresh, read by
     * Folder_Cache to decide whether the folder list is stale.
     */
    long m_timestampIDs;
    long m_timestampProperties;

    /**
     * Any explicit parent, null included, counts as known, so getParentFolder will not query the
     * server afterwards.
     */
    protected void setParentFolder(final Folder parentFolder) {
        super.setParentFolder(parentFolder);
        m_parentFolderCached = true;
    }

    /**
     * Adopts each child as this folder's subfolder, then keeps one entry per folder as decided by
     * the folders' own equals and hashCode. The resulting order follows the Hashtable, not the
     * input array.
     */
    protected void setChildren(final Folder[] folders) {
        if (folders == null) {
            Assert.internalError("Folder.setChildren(), folders=null");//$NON-NLS-1$
        }
        final Hashtable folderMap = new Hashtable();
        for (int i = 0; i < folders.length; i++) {
            folders[i].setParentFolder(this);
            folderMap.put(folders[i], folders[i]);
        }
        m_subFolders = (Folder[]) folderMap.keySet().toArray(new Folder[0]);
    }

    /**
     * Returns the file EOL for this folder.
     * @return the file EOL for this folder.
     */
    public String getFileEOL() {
        // Uses this folder's override, then the nearest ancestor's, then the platform value; each
        // step up may need getParentFolder to reach the server.
        verifyNotDisembodied();
        if (m_eol != null) {
            return m_eol;
        }
        final Folder parent = getParentFolder();
        if (parent != null) {
            return parent.getFileEOL();
        } else {
            return Platform.getEOL();
        }
    }

    void setFileEOL(final String eol) {
        m_eol = eol;
    }

    /**
     * Returns whether file names in this folder are case sensitive.
     * Inherited from the parent folder, or the platform, unless set for this folder.
     */
    public boolean getCaseSensitiveFileNames() {
        // Same lookup order as getFileEOL: own override, then ancestors, then the platform.
        verifyNotDisembodied();
        if (m_caseSensitive != null) {
            return m_caseSensitive.booleanValue();
        }
        final Folder parent = getParentFolder();
        if (parent != null) {
            return parent.getCaseSensitiveFileNames();
        } else {
            return Platform.getCaseSensitiveFileNames();
        }
    }

    void setCaseSensitiveFileNames(final Boolean caseSensitive) {
        m_caseSensitive = caseSensitive;
    }

    /**
     * Returns a copy of the folder tree starting at this folder.
     * @param context which folders to include (server, local or both).
     * @param depth the depth of folders to include.
     * @return the copied folder tree.
     * @throws IOException if a canonical path cannot be resolved.
     */
    public Folder getFolderTree(final Filter.Context context, final int depth) throws IOException
    {
        // The view's alternate path is saved before refreshFolders and set again afterwards, so it
        // is the same after the refresh as before it.
        Filter.verifyContext(context == null ? -1 : context.getID());
        Hashtable inViewFolders = null;

        final String path = getView().getAlternatePath();
        getView().refreshFolders();
        getView().setAlternatePath(path);

        // For any context other than SERVER, the canonical local path of every posted folder in
        // the view is mapped to its folder, so the disk scan can tell known directories from
        // not-in-view ones.
        if (context != Filter.Context.SERVER) {
            // Map the canonical local paths of the folders in the view.
            final Vector v = new Vector();
            final Folder root = getView().getRootFolder();
            if (getView().getRootFolder() != null) {
                getView().findFolder(-1);
                FolderTreeEvent_Marshaler.flattenFolderTree(root, v, -1);
            }
            final Folder[] folders = (Folder[]) v.toArray(new Folder[0]);
            final int len = folders.length;
            inViewFolders = new Hashtable(len);
            for (int i = 0; i < len; i++) {
                final Folder folder = folders[i];
                if (!folder.isNew()) {
                    inViewFolders.put(new java.io.File(folder.getPath()).getCanonicalPath(), folder);
                }
            }
        }
        // The context's ID is passed on as the status that selects which subfolders the copy
        // keeps.
        return getFolderTreeImpl(context.getID(), depth, inViewFolders);
    }

    /**
     * Builds the copy level by level. Depth 0 gives a copy with no subfolders. Otherwise,
     * non-SERVER statuses first add not-in-view directories found on disk, and then each posted
     * child, taken from the view's own instance of this folder when it has one, is copied
     * recursively.
     */
    private Folder getFolderTreeImpl(final int status, final int depth, final Hashtable inViewFolders) throws IOException
    {
        final Folder result = (Folder) copyItem(1);
        if (depth == 0) {
            result.setChildren(new Folder[0]);
        } else {
            if (status != Filter.Context.SERVER.getID()) {
                result.addNotInViewFolders(inViewFolders);
            }

            final Folder folder = getView().findFolder(getItemID());
            Folder[] children = getSubFolders();
            if (folder != null) {
                children = folder.getSubFolders();
            }

            // -1 stays unlimited; a positive depth loses one level for each level of children.
            final int newDepth = (depth == -1 ? -1 : depth - 1);
            for (int i = 0; i < children.length; i++) {
                // New children are skipped here, so a folder created locally but not posted
                // appears only when the disk scan finds its directory.
                if (children[i].isNew()) {
                    continue;
                }
                final Folder child = children[i].getFolderTreeImpl(status, newDepth, inViewFolders);
                child.setParentFolder(result);
                result.addSubFolder(child);
            }
            final Folder[] subFolders = result.getSubFolders();
            final Hashtable folderMap = new Hashtable();
            // Status 1 keeps posted subfolders, status 2 keeps only new ones such as those made by
            // addNotInViewFolders, status 3 keeps all, and any other status leaves the copy with
            // none.
            switch (status) {
                case 1:
                    for (int i = 0; i < subFolders.length; i++) {
                        if (!subFolders[i].isNew()) {
                            folderMap.put(subFolders[i], subFolders[i]);
                        }
                    }
                    break;
                case 2:
                    for (int i = 0; i < subFolders.length; i++) {
                        if (subFolders[i].isNew()) {
                            folderMap.put(subFolders[i], subFolders[i]);
                        }
                    }
                    break;
                case 3: {
                    for (int i = 0; i < subFolders.length; i++) {
                        folderMap.put(subFolders[i], subFolders[i]);
                    }
                    break;
                }
                default:
                    break;
            }
            result.m_subFolders = (Folder[]) folderMap.keySet().toArray(new Folder[0]);
        }
        return result;
    }

    /**
     * Updates this folder before its subfolders. Depth 0 updates only this folder, depth -1 the
     * whole subtree, and a positive depth that many levels.
     */
    public void updateFolderTree(final int depth) {
        update();

        if (depth != 0) {
            final Folder[] children = getSubFolders();
            final int newDepth = (depth == -1 ? -1 : depth - 1);
            for (int i = 0; i < children.length; i++) {
                children[i].updateFolderTree(newDepth);
            }
        }
    }

    /**
     * A new folder uses its default fragment as the directory to scan, and a posted folder its
     * full local path. Nothing is scanned unless that path is an existing directory.
     */
    private void addNotInViewFolders(final Hashtable inViewFolders) throws IOException {
        final Vector v = new Vector();

        String folderPath;
        if (isNew()) {
            folderPath = getDefaultPathFragment(); // Use this value for a pending create folder
        } else {
            folderPath = getPath();
        }
        if (folderPath != null) {
            final java.io.File dir = new java.io.File(folderPath);
            if (dir.exists() && dir.isDirectory()) {
                collectNivFolders(dir, v, inViewFolders);
            }
        }
    }

    /**
     * Builds an unposted folder named after the directory, with the same name as its fragment, in
     * this view but with no parent; the caller sets the parent.
     */
    private Folder createNotInViewFolder(final String folderName) {
        final Folder folder = new Folder(getServer());
        folder.setName(folderName);
        folder.setDefaultPathFragment(folderName);
        folder.setView(getView());
        return folder;
    }

    /**
     * Starts from the current subfolders and adds a new folder for each subdirectory whose
     * canonical path is not yet known, then scans it the same way. Each new path is registered in
     * inViewFolders before the recursion, so a directory reached twice under one canonical path is
     * added only once.
     */
    private void collectNivFolders(final java.io.File dir, final Vector v, final Hashtable inViewFolders) throws IOException {
        final Hashtable folderMap = new Hashtable();
        for (int i = 0; i < m_subFolders.length; i++) {
            folderMap.put(m_subFolders[i], m_subFolders[i]);
        }
        final String[] nodes = dir.list();
        for (int i = 0; i < nodes.length; i++) {
            final String folderName = nodes[i];
            final java.io.File subdir = new java.io.File(dir, folderName);
            final String key = subdir.getCanonicalPath();
            if (subdir.isDirectory() && !inViewFolders.containsKey(key)) {
                Folder folder = createNotInViewFolder(folderName);
                folderMap.put(folder, folder);
                folder.setParentFolder(this);
                inViewFolders.put(key, folder);
                folder.collectNivFolders(subdir, v, inViewFolders);
            }
        }
        m_subFolders = (Folder[]) folderMap.keySet().toArray(new Folder[0]);
    }

    /**
     * Returns the not-in-view files found on this computer in the folder's location.
     */
    public File[] getNotInViewFiles() throws IOException {
        // While not-in-view files recorded through addNewFile exist, they are returned and the
        // disk is not read.
        if (m_NIVfiles.size() > 0) {
            return getNIVFileCache();
        }
        final Vector v = new Vector();
        final java.io.File dir = new java.io.File(getPath());
        if (dir.isDirectory()) {
            final Hashtable sevfiles = new Hashtable();
            // Server files are gathered first so the directory listing can leave out names the
            // view already holds.
            collectCanonicalFileNames(dir, sevfiles);
            collectNivFiles(dir, sevfiles, v);
        }
        return (File[]) v.toArray(new File[v.size()]);
    }

    /**
     * A new folder has no server files, so nothing is gathered. Otherwise the Name property of all
     * files is populated in one call before the names are read one by one.
     */
    private void collectCanonicalFileNames(final java.io.File dir, final Hashtable sevfiles) throws IOException {
        if (isNew()) {
            return;
        }
        final File[] files = (File[]) getItems(getServer().getTypes().FILE).toArray(new File[0]);
        final Property nameProp = getType().getProperties().find("Name");//$NON-NLS-1$
        new ViewMemberCollection(files).getCache().populate(new com.cylavan.PropertyCollection(new Property[] {nameProp}));

        for (int i = 0; i < files.length; i++) {
            final String fileName = files[i].getStringValue(nameProp);
            final java.io.File svfile = new java.io.File(dir, fileName);
            // Only files whose working file is available are keyed, by canonical name, lower-cased
            // when the platform ignores case. A server file missing from disk therefore adds no
            // key.
            if (files[i].isWorkingFileAvailable()) {
                // Default canonical name
                String key = new java.io.File(svfile.getCanonicalPath()).getName();
                if (!Platform.getCaseSensitiveFileNames()) {
                    key = key.toLowerCase();
                }
                sevfiles.put(key, key);
            }
        }
    }

    /**
     * Lists the directory and keeps entries that are not excluded, not already held by a server
     * file and not directories. Each kept name becomes a new File in this folder, with the name's
     * original case.
     */
    private void collectNivFiles(final java.io.File dir, final Hashtable sevfiles, final Vector v) throws IOException {
        // Find new files in this folder
        final String[] nodes = dir.list();
        final Vector filteredItems = new Vector(); // Local filtered files
        for (int i = 0; i < nodes.length; i++) {
            final String fileName = nodes[i];
            final java.io.File svfile = new java.io.File(dir, fileName);

            // Default canonical name
            String key = fileName;
            if (!Platform.getCaseSensitiveFileNames()) {
                key = fileName.toLowerCase();
            }
            // On a case-insensitive platform the lower-cased key is also what isExcluded matches,
            // so "README.TXT" is tested as "readme.txt".
            if (!isExcluded(key) && !sevfiles.containsKey(key) && !svfile.isDirectory()) {
                filteredItems.addElement(nodes[i]);
            }
        }

        final Object[] newFiles = filteredItems.toArray();

        for (int i = 0; i < newFiles.length; i++) {
            String fileName = (String) newFiles[i];
            File sf = new File(this);
            sf.setName(fileName);
            v.addElement(sf);
        }
    }

    /**
     * Returns the history of this <code>Folder</code>.
     * @return the history of this <code>Folder</code>.
     */
    public ViewMemberCollection getHistory() {
        // Every historical folder gets the current original fragment, so a historical root reports
        // the same default path fragment as the current folder.
        final ViewMemberCollection result = super.getHistory();
        if (result != null) {
            final String originalPath = getOriginalPathFragment();
            for (int i = 0; i < result.size(); i++) {
                ((Folder) result.get(i)).setOriginalPathFragment(originalPath);
            }
        }
        return result;
    }

    /**
     * Deletes this folder from the server and marks it and its subfolders as deleted.
     */
    public void remove() {
        // Removes the folder on the server and fires the removal event.
        removeImpl(true);
    }

    /**
     * The server delete comes first and does nothing for a new folder. Unless the folder is
     * disembodied, it is then unlinked from its parent and marked deleted together with its
     * subtree, and the removal event is sent only when flag is true and the view has a notifier.
     */
    void removeImpl(final boolean flag) {
        removeMyself();
        if (!isDisembodied()) {
            getParentFolder().deleteSubFolder(this);
            markFolderDeleted();
            if (flag) {
                final FolderEventNotifier notifier = getView().getFolderNotifier(false);
                if (notifier != null) {
                    notifier.onFolderRemoved(this); // No Abort available
                }
            }
        }
    }

    /**
     * Nothing is sent for a new folder. The parent ID comes from the parent field when it is set,
     * and from getParentFolder otherwise, which may query the server.
     */
    void removeMyself() {
        if (isNew()) {
            return;
        }
        final int id = getItemID();
        Folder pf = m_parentFolder;
        if (pf == null) {
            pf = getParentFolder();
        }
        final int parentfid = pf.getItemID();
        final CmdDeleteFolder cmd = new CmdDeleteFolder(id, parentfid);
        final Server server = getServer();
        cmd.execute(server.useConnection(),
                    server.getSession().getID(),
                    server.getViewSession(getView()).getID(),
                    server.getComponentID(ServerComponentInfo.PROJECT));
    }

    /**
     * Server command that deletes a folder given its own ID and its parent's; the reply carries no
     * data.
     */
    private final static class CmdDeleteFolder extends CommandMacro {
        private int m_folderid;
        private int m_parentid;

        public CmdDeleteFolder(final int folderid, final int parentid) {
            m_folderid = folderid;
            m_parentid = parentid;
        }

        public boolean isRetrySupported() {
            return isRetrySupportedForEditCommand();
        }

        /**
         * Writes the parent ID, then the folder ID, then a false flag, in the order the server
         * reads them.
         */
        public void push(final Command commandClient) throws IOException {
            commandClient.writeInt(m_parentid);
            commandClient.writeInt(m_folderid);
            boolean b = false;
            commandClient.writeBoolean(b);
        }

        public void pop(final Command commandClient) throws IOException {
        }

        private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 0, 10024, "PROJ_CMD_DELETE_FOLDER");//$NON-NLS-1$

        CommandRoute getCommandRoute() {
            return m_route;
        }
    }

    /**
     * Children are marked before their parent, so the whole subtree is unmapped from the view and
     * marked deleted.
     */
    private void markFolderDeleted() {
        final Folder[] folders = getSubFolders();
        for (int i = 0; i < folders.length; i++) {
            folders[i].markFolderDeleted();
        }
        getView().unmapItem(this); // No reverse lookup for deleted resources
        markDeleted(true, true);
    }

    /**
     * Depth-first, pre-order search by item ID; null when no folder in the subtree has the ID.
     */
    private Folder findFolderWithID(final Folder parent, final int id) {
        if (parent.getItemID() == id) {
            return parent;
        }
        final Folder[] folders = parent.getSubFolders();
        for (int i = 0; i < folders.length; i++) {
            final Folder result = findFolderWithID(folders[i], id);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Fetches the view's whole folder tree as new objects, since no existing folders are passed
     * for reuse, then finds the shared folder by ID and moves it to the given server and view. If
     * the ID is absent, a FOLDER_MISSING exception is built through nwSDKRE.
     */
    private Folder retrieveFolderTreeByID(final Server server, final View view, final int id) {
        final Folder root = View_Cmd_GetFolders.execute(server, view, null);
        final Folder result = findFolderWithID(root, id);
        if (result == null) {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("FOLDER_MISSING", Res.getString("FOLDER_MISSING"));//$NON-NLS-1$
        }
        result.relocate(server, view);
        return result;
    }

    /**
     * Looks only at Item and TreeItem types whose collection already exists on this folder, since
     * create is false, and moves every cached item to the new server and view.
     */
    private void relocateItems(final Server server, final View view) {
        final Object[] types = server.getTypes().toArray();
        for (int i = 0; i < types.length; i++) {
            final com.cylavan.Type type = (com.cylavan.Type) types[i];
            final String typeName = type.getName();
            if (type instanceof Item.Type || type instanceof TreeItem.Type) {
                final Item_CacheRefCollection coll = getItemCollection(typeName, false);
                if (coll != null) {
                    final Object[] items = coll.getRefs();
                    for (int j = 0; j < items.length; j++) {
                        ((Item) items[j]).relocate(server, view);
                    }
                }
            }
        }
    }

    /**
     * Moves this folder, then its subtree, then this folder's own cached items.
     */
    private void moveCachedInfoAndSubFolders(final Server server, final View view) {
        relocate(server, view);
        final Folder[] list = getSubFolders();
        for (int i = 0; i < list.length; i++) {
            list[i].moveCachedInfoAndSubFolders(server, view);
        }
        relocateItems(server, view);
    }

    /**
     * Shares this folder to the recipient folder, without creating a new branch.
     * @param recipient the folder to share to.
     * @return the shared folder.
     */
    public Item shareTo(final Folder recipient) {
        // A null recipient goes to Assert.nullArgument; otherwise the folder is shared without a
        // new branch.
        if (recipient == null) {
            Assert.nullArgument("Folder"); //$NON-NLS-1$
        }
        return shareTo(recipient, false);
    }

    /**
     * newName is passed on as the newBranch flag and events are always fired;
     * reverseShareContainedItems becomes the validateReverseShares flag.
     */
    ViewMember shareImpl(
    final Folder recipient,
    final boolean newName,
    final boolean IgnoreContainedItems,
    final boolean branchOnShare,
    final boolean nativeReverseShare,
    final boolean reverseShareContainedItems) {
        return shareToImpl(recipient, newName, true, IgnoreContainedItems, branchOnShare, nativeReverseShare, reverseShareContainedItems);
    }

    /**
     * Shares this folder subtree to the recipient folder.
     * @param recipient the folder to share to.
     * @param newBranch share the folder as of its modified time rather than the view's configuration
     * @return the shared folder
     * @throws IllegalArgumentException if source and recipient folders are from
     *                                   different servers.
     */
    public Folder shareTo(final Folder recipient, final boolean newBranch) {
        // Both folders must come from the same server, and the recipient must not be disembodied,
        // before anything is sent. The share ignores no contained items, does not branch on share
        // and is not a native reverse share.
        if (recipient == null) {
            Assert.nullArgument("Folder"); //$NON-NLS-1$
        }
        if (!Item.fromSameServer(this, recipient)) {
            throw new IllegalArgumentException(Res.getString("SHARE_ITEMS_WITHIN_SAME_SERVER")); //$NON-NLS-1$
        }
        recipient.verifyNotDisembodied();
        return shareToImpl(recipient, newBranch, true /* fireEvents */, false /* IgnoreContainedItems */,
                        false /* branchOnShare */, false /* nativeReverseShare*/, true /* validateReverseShares */);
    }

    /**
     * With newBranch the share is made as of this folder's modified time; otherwise the view's
     * current configuration is used. The result for a new branch is a stub holding only the
     * returned VMID. Otherwise the whole tree is fetched again so the shared folder arrives with
     * its subfolders.
     */
    private Folder shareToImpl(final Folder recipient, final boolean newBranch, final boolean fireEvents, final boolean IgnoreContainedItems, final boolean branchOnShare,
    final boolean nativeReverseShare, final boolean validateReverseShares) {
        ViewConfiguration config = ViewConfiguration.createFrom(this.getModifiedTime());
        if (!newBranch) {
            config = getView().getConfiguration();
        }

        final CmdShareFolder cmd = new CmdShareFolder(this, recipient, IgnoreContainedItems, newBranch, config, branchOnShare, nativeReverseShare, validateReverseShares);
        cmd.execute();
        Folder result = null;
        if (newBranch) {
            result = new Folder(recipient.getServer(), recipient.getView());
            result.setVMID(cmd.getSharedID());
        } else {
            result = retrieveFolderTreeByID(recipient.getServer(), recipient.getView(), cmd.getSharedID());
        }
        copySharedProperties(result);

        // The shared folder is linked into the recipient both as a subfolder and as an item of its
        // type.
        recipient.addSubFolder(result);
        recipient.addItem(result);

        // Discard cached ShareState values when sharing this folder on an MPX enabled server.
        if (getServer().isMPXEnabled()) {
            // Discarding the cached ShareState makes the next read fetch the value from the server
            // again.
            if (this.getProperties().SHARE_STATE != null) {
                //now retrieve it on demand
                this.discardCachedValue(this.getType().indexForName("ShareState"));//$NON-NLS-1$
            }
            if (!newBranch) {
                // Only a share without a new branch also discards ShareState across this folder's
                // subfolders and items.
                discardShareState(this); //discard sub-folders and items
            }
        }

        // Notification
        if (fireEvents) {
            // The notifier comes from the recipient's view, since that is where the new folder
            // appears; replicated data is loaded before the event is sent.
            final FolderEventNotifier notifier = recipient.getView().getFolderNotifier(false);
            if (notifier != null) {
                result.retrieveReplicatedData();
                notifier.onFolderAdded(result); // No Abort available
            }
        }
        return result;
    }

    /**
     * Server command that shares a folder under a new parent and returns the shared folder's ID.
     */
    private final static class CmdShareFolder extends CmdMacroProjectSpecificCommand {
        private Folder m_folder;
        private Folder m_newParentFolder;

        private View m_view;
        private ViewConfiguration m_config;

        private boolean m_bIgnoreContainedItems;
        private int m_sharedID;
        private boolean m_nativeReverseShare;
        private boolean m_branchOnShare;
        private ViewConfiguration m_shareConfig;

        public CmdShareFolder(
        final Folder folder,
        final Folder newParentFolder,
        final boolean bIgnoreContainedItems,
        final boolean flag,
        final ViewConfiguration shareConfig,
        final boolean branchOnShare,
        final boolean nativeReverseShare,
        final boolean validateReverseShares) {
            // The command is routed through the recipient's server and view, while the data pushed
            // describes the source folder's view.
            super(newParentFolder.getServer(), newParentFolder.getView());
            m_folder = folder;
            m_newParentFolder = newParentFolder;
            m_bIgnoreContainedItems = bIgnoreContainedItems;

            m_view = m_folder.getView();

            // The source view's configuration is used, except for a deleted folder, which is
            // addressed as of its modified time.
            m_config = m_view.getConfiguration();
            if (m_folder.isDeleted()) {
                m_config = ViewConfiguration.createFrom(m_folder.getModifiedTime());
            }

            m_shareConfig = shareConfig;
            m_branchOnShare = branchOnShare;
            m_nativeReverseShare = nativeReverseShare;
            // For a native reverse share with validation, the share configuration becomes the
            // current server time, replacing the one passed in.
            if (m_nativeReverseShare && validateReverseShares) {
                m_shareConfig = ViewConfiguration.createFrom(DateTime.CURRENT_SERVER_TIME);
            }
        }

        CommandRoute getCommandRoute() {
            return m_route;
        }

        public boolean isRetrySupported() {
            return isRetrySupportedForEditCommand();
        }

        /**
         * Writes, in order: repository GUID, source view ID, source configuration, folder VMID,
         * new parent VMID, the ignore-contained and native-reverse flags, the share configuration,
         * the branch flag, and the folder's object ID when branching, otherwise -1.
         */
        public void push(final Command commandClient) throws IOException {
            commandClient.writeGUID(m_newParentFolder.getServer().getRepositoryID());
            commandClient.writeInt(m_view.getViewID());

            m_config.writeGuts(commandClient);
            commandClient.writeInt(m_folder.getCommandVMID());
            commandClient.writeInt(m_newParentFolder.getCommandVMID());
            commandClient.writeBoolean(m_bIgnoreContainedItems);
            commandClient.writeBoolean(m_nativeReverseShare);
            // branch-on-share properties
            m_shareConfig.writeGuts(commandClient);
            commandClient.writeBoolean(m_branchOnShare);
            commandClient.writeInt(m_branchOnShare ? m_folder.getObjectID() : -1);
        }

        public int getSharedID() {
            return m_sharedID;
        }

        /**
         * The only reply value is the shared folder's new ID.
         */
        public void pop(final Command commandClient) throws IOException {
            m_sharedID = commandClient.readInt();
        }

        public final static CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE,
                                                                    0,
                                                                    10026,
                                                                    "PROJ_CMD_SHARE_FOLDER");//$NON-NLS-1$
    }

    /*
     * Discard cached ShareState property values for this Folder's subtree
     * apply to <Folder,Child Folders,Child Items>
     */
    private void discardShareState(final Folder folder) {
        // The SHARE_STATE handle is checked on this folder's properties, then the value on folder.
        // Items of every Item type that supports MPX have their ShareState discarded too, and the
        // recursion covers the whole subtree.
        if ((this.getProperties().SHARE_STATE != null) && folder.hasValue("ShareState")) {//$NON-NLS-1$
            //now retrieve on demand
            folder.discardCachedValue(folder.getType().indexForName("ShareState"));//$NON-NLS-1$
        }

        //discard shared state values for all child items
        final Object[] itemTypes = getServer().getTypes().toArray();
        for (int i = 0; i < itemTypes.length; i++) {
            final com.cylavan.Type nextItemType = (com.cylavan.Type) itemTypes[i];
            if ((nextItemType instanceof Item.Type) && nextItemType.isMPXSupported()) {
                // getItems may load the items of each type from the server if they are not cached
                // yet.
                final Object[] items = folder.getItems((Item.Type) itemTypes[i]).toArray();
                for (int j = 0; j < items.length; j++) {
                    if (((Item) items[j]).hasValue("ShareState")) {//$NON-NLS-1$
                        //now retrieve on demand
                        ((Item) items[j]).discardCachedValue(nextItemType.indexForName("ShareState"));//$NON-NLS-1$
                    }
                }
            }
        }

        //discard shared state values for all child folders
        final Folder[] children = folder.getSubFolders();
        for (int i = 0; i < children.length; i++) {
            discardShareState(children[i]);
        }
    }

    /**
     * Nothing is sent when the snapshot is the current cache object itself. Otherwise a copy
     * carrying the snapshot is built and passed first, with this folder second.
     */
    void fireChangedEvent(final Cacheable snapshot) {
        if (snapshot == getCachedObject()) {
            return;
        }
        final FolderEventNotifier notifier = getView().getFolderNotifier(false);
        if (notifier != null) {
            Folder before = this;
            // Make a copy holding the snapshot data.
            Folder after = (Folder) before.copyItem(1);
            after.setCachedObject(snapshot);
            notifier.onFolderChanged(after, before); // No Abort available
        }
    }

    /**
     * Reverse shares this folder to the recipient folder.
     * @param recipient the recipient folder.
     * @param newBranch create a new branch if true, or attach to the existing one.
     * @return the reverse shared folder.
     */
    public Folder reverseShareTo(final Folder recipient, final boolean newBranch) {
        // Returns whichever key the returned table yields first; the behaviour and share settings
        // are taken from this folder.
        final Hashtable folderMap = reverseShareToImpl(recipient, null, newBranch, null, false, false, this.getBehavior(), this.getShare());
        return (Folder) folderMap.keys().nextElement();
    }

    /**
     * Without a new branch, and also with a new branch when the folder contains nothing, the
     * superclass handles it. Otherwise the folder is shared with contained items ignored,
     * branch-on-share and native reverse share set, and nativeReverse used as the validation flag.
     */
    ViewMember reverseShareImpl(
    final Folder recipient,
    final boolean newBranch,
    final boolean nativeReverse) {
        if (!newBranch) {
            return super.reverseShareImpl(recipient, false, nativeReverse);
        }
        final Vector containedItems = gatherContainedItems();
        if (containedItems.size() == 0) {
            return super.reverseShareImpl(recipient, true, nativeReverse);
        }
        return shareToImpl(recipient, true, true, true, true, true, nativeReverse);
    }

    /**
     * Collects the items of every contained type, subfolders included because Folder types count
     * as contained; a new folder contributes nothing since getItems is empty for it.
     */
    private Vector gatherContainedItems()
    {
        final Vector results = new Vector();
        final Object[] itemTypes = getServer().getTypes().toArray();
        for (int i = 0; i < itemTypes.length; i++) {
            final com.cylavan.Type nextItemType = (com.cylavan.Type) itemTypes[i];
            if (isContainedType(nextItemType)) {
                final Object[] items = getItems((Item.Type) nextItemType).toArray();
                for (int j = 0; j < items.length; j++) {
                    results.addElement(items[j]);
                }
            }
        }
        return results;
    }

    /**
     * Audit and Trace types are tested before the general Item.Type check, so they are left out
     * even where they are Item types.
     */
    private static boolean isContainedType(final com.cylavan.Type type) {
        if (type instanceof Folder.Type) {
            return true;
        }
        if (type instanceof Audit.Type) {
            return false;
        }
        if (type instanceof Trace.Type) {
            return false;
        }
        if (type instanceof Item.Type) {
            return true;
        }
        // All else are not items.
        return false;
    }

    /**
     * Checks the recipient, then copies the subtree only when a source or destination notifier
     * exists, to serve as the before state. A posted folder is moved on the server, detached from
     * its old parent and given the VMID the command reports. The folder and its cached data are
     * then attached under the recipient.
     */
    void moveImpl(final Folder recipient, final boolean fireEvents) {
        if (recipient == null) {
            Assert.nullArgument("Folder"); //$NON-NLS-1$
        }
        if (!Item.fromSameServer(this, recipient)) {
            throw new IllegalArgumentException(Res.getString("MOVE_ITEMS_WITHIN_SAME_SERVER")); //$NON-NLS-1$
        }
        verifyNotDisembodied();

        Folder before = null;
        final FolderEventNotifier srcNotifier = fireEvents ? getView().getFolderNotifier(false) : null;
        final FolderEventNotifier destNotifier = fireEvents ? recipient.getView().getFolderNotifier(false) : null;
        if (srcNotifier != null || destNotifier != null) {
            before = copyFolderTree();
        }

        if (!isNew()) {
            final CmdMoveFolder cmd = new CmdMoveFolder(this, recipient);
            cmd.execute();
            // getParentFolder is read after the command runs, since CmdMoveFolder.push needs the
            // old parent still in place.
            final Folder currentParentFolder = getParentFolder();
            if (currentParentFolder != null) {
                currentParentFolder.deleteSubFolder(this);
                currentParentFolder.removeItem(this);
            }
            // Clearing the parent first means the old link is gone before the recipient is set
            // below.
            setParentFolder(null);
            setVMID(cmd.getItemID());
        }

        setParentFolder(recipient);
        moveCachedInfoAndSubFolders(recipient.getServer(), recipient.getView());
        recipient.addSubFolder(this);
        recipient.addItem(this);
        if (srcNotifier != null) {
            srcNotifier.onFolderMoved(before, this); // No Abort available
        }
        // When both views share one notifier, the move event is sent only once.
        if (destNotifier != null && destNotifier != srcNotifier) {
            destNotifier.onFolderMoved(before, this);
        }
    }

    /**
     * Server command that moves a folder to a new parent; on servers at or above the revision
     * checked in the constructor, the reply carries the folder's ID afterwards.
     */
    private final static class CmdMoveFolder extends CmdMacroProjectSpecificCommand {
        private Folder m_folder;
        private Folder m_newParentFolder;
        private boolean m_popsIDs;
        private int m_id;

        public CmdMoveFolder(final Folder folder, final Folder newParentFolder) {
            super(newParentFolder.getServer(), newParentFolder.getView());
            m_folder = folder;
            m_newParentFolder = newParentFolder;
            final Server server = m_newParentFolder.getServer();
            // Newer servers return the new folder id
            m_popsIDs = SystemRevisionNumbers.equalOrGreater(server.getRevisionLevel(),
                                                             server.getCommandAPIRevisionLevel(),
                                                             (short) 100,
                                                             "1.93");//$NON-NLS-1$
            // Starts as the current VMID, so getItemID is still correct when the server sends no
            // new ID.
            m_id = m_folder.getCommandVMID();
        }

        public int getItemID() {
            return m_id;
        }

        CommandRoute getCommandRoute() {
            return m_route;
        }

        public boolean isRetrySupported() {
            return isRetrySupportedForEditCommand();
        }

        /**
         * Writes the repository, the view and its configuration, then the current parent, the
         * folder and the new parent as VMIDs, and a false flag. The current parent is read here,
         * before moveImpl detaches the folder.
         */
        public void push(final Command commandClient) throws IOException {
            final View view = m_folder.getView();
            commandClient.writeGUID(m_folder.getServer().getRepositoryID());
            commandClient.writeInt(view.getViewID());
            view.getConfiguration().writeGuts(commandClient);

            commandClient.writeInt(m_folder.getParentFolder().getCommandVMID());
            commandClient.writeInt(m_folder.getCommandVMID());
            commandClient.writeInt(m_newParentFolder.getCommandVMID());
            commandClient.writeBoolean(false);
        }

        /**
         * Reads the new ID only when the server revision check passed; otherwise the original VMID
         * stays.
         */
        public void pop(final Command commandClient) throws IOException {
            if (m_popsIDs) {
                m_id = commandClient.readInt();
            }
        }

        public final static CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 0, 10025, "PROJ_CMD_MOVE_FOLDER");//$NON-NLS-1$
    }

    /** Internal use only. Add an <code>item</code> to this <code>Folder</code>. */
    protected void addItem(final Item item) {
        // Creates the type's collection if needed, which throws for types without item
        // collections. The item is added only when the collection has a manager, and that
        // manager's item list for this folder is then marked dirty.
        final Item_CacheRefCollection coll = getItemCollection(item.getType().getName());
        if (coll != null && coll.getManager() != null) {
            coll.addElement(item);
            coll.getManager().setItemListDirty(getID());
        }
        item.getView().mapItem(item);
        // It is possible to add a new file to a folder
        // and then rename that file. We need to reset the
        // cache m_NIVfiles removing the name of added file.
        if (item instanceof File) {
            if (item.hasValue(item.getType().getProperties().find("Name").getName())) {//$NON-NLS-1$
                m_NIVfiles.remove(((File) item).getName());
            }
        }
    }

    /** Internal use only. Remove an <code>item</code> from this <code>Folder</code>. */
    protected void removeItem(final Item item) {
        // Removes the item from its type's collection, when one exists, marks the list dirty and
        // unmaps the item from the view.
        final Item_CacheRefCollection coll = getItemCollection(item.getType().getName());
        if (coll != null) {
            coll.removeElement(item);
            coll.getManager().setItemListDirty(getID());
        }
        item.getView().unmapItem(item);
    }

    /** Internal use only. Locate an <code>item</code> in this <code>Folder</code>. */
    protected boolean findItem(final Item item) {
        // Compares with equals against the cached references; a missing collection is created
        // first and then simply holds no match.
        final Item_CacheRefCollection coll = getItemCollection(item.getType().getName());
        if (coll != null) {
            final Object[] a = coll.getRefs();
            for (int i = 0; i < a.length; i++) {
                if (a[i].equals(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets a read-only <code>ViewMemberCollection</code> of the items of the given type in this folder.
     * @param type the type of items to retrieve.
     * @return a <code>ViewMemberCollection</code> containing <code>type</code> items.
     * @see com.cylavan.Folder#populate(Item.Type, int)
     */
    public ViewMemberCollection getItems(final Item.Type type) {
        // Loads the type's properties before reading items. A new folder gets an empty read-only
        // collection; a posted one gets whatever the type reports for this folder.
        final ViewMemberCollection result = new ViewMemberCollection();

        verifyNotDisembodied();

        // Make sure the type's properties are loaded
        type.ensureProperties();

        // Populate with data
        if (!isNew()) {
            result.addAll(getItems(type, true), false);
        }
        result.setReadOnly(true);
        return result;
    }

    /**
     * The type decides how its items are found; for Folder.Type they are the subfolder array.
     */
    protected Item[] getItems(final Item.Type type, final boolean flag) {
        return type.getItems(this);
    }

    /**
     * Returns true if the items of the given type in this folder have been populated.
     *
     * @param type the item type to check
     * @return true, if the items have been populated; false, otherwise or if <code>type</code> is null.
     */
    public boolean isPopulated(final Item.Type type) {
        // Looks only at an existing collection and never creates one, so an unseen type reports
        // false.
        if (type == null) {
            return false;
        }
        verifyNotDisembodied();
        // Check the cache then.
        final Item_CacheRefCollection collection = getItemCollection(type.getName(), false);
        return collection != null && collection.isPopulated();
    }

    /**
     * Populates the items of the given type with a set of specified properties from the server.
     * If no properties are given, all properties of the type are used.
     * @param type the item type.
     * @param propertyCollection the properties to populate.
     * @param depth the depth of folders to populate.
     */
    public void populate(final Item.Type type, final com.cylavan.PropertyCollection propertyCollection, final int depth) {
        // A null or empty collection means every property name of the type; the type then
        // populates this folder's subtree to depth.
        if (type == null) {
            return;
        }
        verifyNotDisembodied();
        String[] propertyNames = null;
        if (propertyCollection == null || propertyCollection.size() == 0) {
            propertyNames = type.getProperties().getPropertyNames();
        } else {
            propertyNames = propertyCollection.getPropertyNames();
        }
        type.populate(this, propertyNames, depth);
    }

    /**
     * Populates the items of the given type without specifying properties.
     *
     * @param type folder's items type
     * @param depth depth of folder search
     */
    public void populate(final Item.Type type, final int depth) {
        // Passes null property names, leaving the choice of properties to the type.
        if (type == null) {
            return;
        }
        verifyNotDisembodied();
        type.populate(this, null, depth);
    }

    /**
     * Gets the number of items of given type in this folder's sub-tree.
     * @param type a child item type.
     * @param depth the depth of folders to count.
     * @return the number of items of the given type; 0 if <code>type</code> is null.
     */
    public long countItems(final Item.Type type, final int depth) {
        // Loads every item of the type in the view first, so getCount can work from the view's
        // full item table.
        if (type == null) {
            return 0;
        }
        verifyNotDisembodied();
        // Retrieve all items for this view and count them
        getView().findItem(type, -1);
        return getCount(type, depth);
    }

    /**
     * Gets the number of items of given type in this folder's sub-tree.
     * @param type a child item type.
     * @param depth the depth of folders to count.
     * @return the number of items of the given type.
     */
    protected long getCount(final com.cylavan.Type type, final int depth) {
        // Counts items whose parent folder is in the descendant set. With depth 1 that is items in
        // this folder and in its direct children; items with no parent folder are skipped.
        final Hashtable descendentFolders = getDescendentFolders(this, new Hashtable(), depth);
        long count = 0;
        final Hashtable table = getView().getItemsForType(type);
        Object[] keys = table.keySet().toArray();
        for (int i = 0; i < keys.length; i++) {
            final Item item = (Item) table.get(keys[i]);
            if (item.getParentFolder() != null && descendentFolders.containsKey(item.getParentFolder())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Marker value for the descendant table, where only the keys matter.
     */
    private static Boolean isTrue = Variant.toBoolean(true);
    /**
     * Copy flag read by copyItem and copyInto: when set, subfolders are copied recursively.
     */
    static final int COPY_SUBFOLDERS = 256;
    static final int COPY_NO_CACHED_ITEMS = 512;

    /**
     * Depth 0 adds only this folder. A positive depth adds that many levels below, and a negative
     * depth stays negative, so the whole subtree is added.
     */
    private Hashtable getDescendentFolders(final Folder folder, final Hashtable folders, final int depth) {
        folders.put(folder, isTrue);
        if (depth != 0) {
            final int newDepth = depth > 0 ? depth - 1 : depth;
            final Folder[] subFolders = folder.getSubFolders();
            for (int i = 0; i < subFolders.length; i++) {
                getDescendentFolders(subFolders[i], folders, newDepth);
            }
        }
        return folders;
    }

    /**
     * Tests whether the items of the given type need to be refreshed,
     * given the specified propertyCollection and depth.
     * @param type the item type.
     * @param propertyCollection the properties to check.
     * @param depth the depth of folders to check.
     * @return True if the items should be refreshed.
     * @see com.cylavan.Folder#refreshItems(Item.Type, com.cylavan.PropertyCollection, int)
     */
    public boolean isRefreshItemsRequired(final Item.Type type, final com.cylavan.PropertyCollection propertyCollection, final int depth) {
        // A null or empty collection means every property of the type; the answer comes from the
        // type's refresh check for this folder's subtree.
        if (type == null) {
            return false;
        }
        verifyNotDisembodied();
        String[] propertyNames = null;
        if (propertyCollection == null || propertyCollection.size() == 0) {
            propertyNames = type.getProperties().getPropertyNames();
        } else {
            propertyNames = propertyCollection.getPropertyNames();
        }
        return type.isRefreshRequired(this, propertyNames, depth);
    }

    /**
     * Asks the Folder type whether the folder list or any folder property of the whole subtree is
     * stale.
     */
    boolean isRefreshFoldersRequired() {
        return isRefreshItemsRequired((Item.Type) getType(), null, -1);
    }

    /**
     * Refreshes the items of the specified type from the server, given the specified propertyCollection and depth.
     * @param type the item type.
     * @param propertyCollection the properties to refresh.
     * @param depth the depth of folders to refresh.
     * @see com.cylavan.Folder#isRefreshItemsRequired(Item.Type, com.cylavan.PropertyCollection, int)
     */
    public void refreshItems(final Item.Type type, final com.cylavan.PropertyCollection propertyCollection, final int depth) {
        if (type == null) {
            return;
        }
        refreshItems(type, propertyCollection, depth, true);
    }

    /**
     * After the type's refresh, cached file properties are reset to the same depth so they are
     * worked out again from the refreshed data.
     */
    void refreshItems(final Item.Type type, final com.cylavan.PropertyCollection propertyCollection, final int depth, final boolean resetCache) {
        verifyNotDisembodied();
        String[] propertyNames = null;
        if (propertyCollection == null || propertyCollection.size() == 0) {
            propertyNames = type.getProperties().getPropertyNames();
        } else {
            propertyNames = propertyCollection.getPropertyNames();
        }
        type.refresh(this, propertyNames, depth, resetCache);
        resetFileProperties(depth);
    }

    /**
     * Discards the cached items of the given type.
     * @param type the type of items to discard.
     * @param depth the depth of folders to discard.
     */
    public void discardItems(final Item.Type type, final int depth) {
        if (type == null) {
            return;
        }
        verifyNotDisembodied();
        // The type decides how to discard; for folders this clears the subtree caches and the
        // view's folder items.
        type.discard(this, depth);
    }

    /** Internal use only. Discards the cached list of items. */
    protected void discardItems(final String type) {
        // The collection is detached under the table lock before it is discarded, so no other call
        // can still get it from the table.
        final Item_CacheRefCollection coll = disconnectItemCollection(type);
        if (coll != null) {
            coll.discard();
        }
    }

    /**
     * Marks every existing collection as needing a repopulate without discarding it.
     */
    void resetItemCollections() {
        final Object[] types = m_itemCollections.keySet().toArray();
        for (int i = 0; i < types.length; i++) {
            ((Item_CacheRefCollection) m_itemCollections.get(types[i])).setRepopulateRequired();
        }
    }

    /**
     * Unlike the private overload, this one always creates a missing collection.
     */
    Item_CacheRefCollection getItemCollection(final String type) {
        verifyNotDisembodied();
        return getItemCollection(type, true);
    }

    /**
     * Lookup and creation happen under one lock, so two threads cannot both create a collection
     * for the same type. Only Item, TreeItem and Audit types get one; any other name throws
     * IllegalArgumentException. With create false nothing is created.
     */
    private Item_CacheRefCollection getItemCollection(final String type, final boolean create) {
        Item_CacheRefCollection result = null;
        synchronized (m_itemCollections) {
            result = (Item_CacheRefCollection) m_itemCollections.get(type);
            if (result == null && create) {
                final com.cylavan.Type t = getServer().getTypes().find(type);
                if (t instanceof Item.Type || t instanceof TreeItem.Type || t instanceof Audit.Type) {
                    result = new Item_CacheRefCollection(this, t);
                    m_itemCollections.put(type, result);
                } else {
                    throw new IllegalArgumentException(Res.formatKey("UNSUPPORTED_TYPE_FMT", new Object[] {type}));//$NON-NLS-1$
                }
            }
        }
        return result;
    }

    /**
     * Removes the collection from the table under the lock and returns it; null when none exists.
     */
    Item_CacheRefCollection disconnectItemCollection(final String type) {
        Item_CacheRefCollection result = null;
        synchronized (m_itemCollections) {
            result = (Item_CacheRefCollection) m_itemCollections.get(type);
            if (result != null) {
                m_itemCollections.remove(type);
            }
        }
        return result;
    }

    /**
     * Checks without creating a collection.
     */
    boolean hasItemCollection(final String type) {
        return getItemCollection(type, false) != null;
    }

    Vector getItemCollections(final String type, final int depth) {
        final Vector result = new Vector();
        gatherItemCollections(this, type, depth, false, result);
        return result;
    }

    Vector getPopulatedItemCollections(final String type, final int depth) {
        final Vector result = new Vector();
        gatherItemCollections(this, type, depth, true, result);
        return result;
    }

    /**
     * A new folder, or a deleted one outside a RecycleBin view, is skipped along with its subtree.
     * With a null result vector only this folder's collection is returned and nothing recurses;
     * otherwise collections are appended down to depth and null is returned. withPopulatedOnly
     * never creates a collection and leaves out unpopulated ones.
     */
    static Item_CacheRefCollection gatherItemCollections(final Folder folder, final String type, final int depth, final boolean withPopulatedOnly, final Vector result) {
        // New folders, and deleted folders outside the recycle bin, are skipped with their subtrees
        if (folder.isNew() || (!(folder.getView() instanceof RecycleBin) && folder.isDeleted())) {
            return null;
        }
        Item_CacheRefCollection collection = folder.getItemCollection(type, !withPopulatedOnly);
        if (withPopulatedOnly && collection != null && !collection.isPopulated()) {
            collection = null;
        }
        if (result == null) {
            return collection;
        }
        if (collection != null) {
            result.addElement(collection);
        }
        if (depth != 0) {
            final int newDepth = depth > 0 ? depth - 1 : depth;
            final Folder[] subFolders = folder.getSubFolders();
            for (int i = 0; i < subFolders.length; i++) {
                gatherItemCollections(subFolders[i], type, newDepth, withPopulatedOnly, result);
            }
        }
        return null;
    }

    protected void addSubFolder(final Folder folder) {
        // Make certain that the folder occurs only once in the list
        final Hashtable folderMap = new Hashtable();
        if (m_subFolders != null) {
            for (int i = 0; i < m_subFolders.length; i++) {
                folderMap.put(m_subFolders[i], m_subFolders[i]);
            }
        }
        folder.setParentFolder(this);
        // Hashtable.put keeps the existing key when an equal one is present, so removing first
        // makes the new object the stored key even when an equal but different folder was there.
        folderMap.remove(folder);//Now it can be the different object
        folderMap.put(folder, folder);
        m_subFolders = (Folder[]) folderMap.keySet().toArray(new Folder[0]);
        // A folder with a view is mapped into it so the view can find it by ID.
        if (folder.getView() != null) {
            folder.getView().mapItem(folder);
        }
    }

    /**
     * Swaps in the refreshed object only when an equal original is present; the remove then put
     * again makes the new object the key.
     */
    protected void replace(final Folder original, final Folder copied) {
        // Replace the object which has been refreshed
        final Hashtable folderMap = new Hashtable();
        if (m_subFolders != null) {
            for (int i = 0; i < m_subFolders.length; i++) {
                folderMap.put(m_subFolders[i], m_subFolders[i]);
            }
        }
        if (folderMap.containsKey(original)) {
            folderMap.remove(original);
            folderMap.put(copied, copied);
        }
        m_subFolders = (Folder[]) folderMap.keySet().toArray(new Folder[0]);
    }

    /**
     * Removes whichever stored folder equals the argument; a folder that is not a child leaves the
     * list as it was.
     */
    protected void deleteSubFolder(final Folder folder) {
        final Hashtable folderMap = new Hashtable();
        if (m_subFolders != null) {
            for (int i = 0; i < m_subFolders.length; i++) {
                folderMap.put(m_subFolders[i], m_subFolders[i]);
            }
        }
        folderMap.remove(folder);
        m_subFolders = (Folder[]) folderMap.keySet().toArray(new Folder[0]);
    }

    /**
     * Null permissions or a null type give false without asking the server.
     */
    public boolean hasPermissions(final PermissionCollection permissions, final com.cylavan.Type itemType) {
        if (permissions == null || itemType == null) {
            return false;
        }
        return SecurityAccess.containerAccessTest(getServer(), getView(), 0, getCommandVMID(), itemType, permissions.getPermissions());
    }

    /**
     * Reads this folder's ACL for all item types. The cached variant below passes false instead of
     * true and copes with a null details result.
     */
    ACE[] getMyACL() {
        verifyNotDisembodied();

        final SecurityAccess.GetACLDetails details = SecurityAccess.getContainerACL(getServer(), getView(), 0, new int[] {getCommandVMID()}, true);
        return SecurityAccess.ACEManager.fromRaw(details.exists(getCommandVMID()), details.getAceManagers(getCommandVMID()), this);
    }

    /*
     * Get this Folder's cached ACL for all item-types
     */
    ACE[] getCachedRights() {
        // A null details result is treated as an empty ACL.
        verifyNotDisembodied();
        final SecurityAccess.GetACLDetails details = SecurityAccess.getContainerACL(getServer(), getView(), 0, new int[] {getCommandVMID()}, false);
        if (details == null) {
            return SecurityAccess.ZERO_ACES;
        }
        return SecurityAccess.ACEManager.fromRaw(details.exists(getCommandVMID()), details.getAceManagers(getCommandVMID()), this);
    }

    void setMyACL(final ACE[] aces) {
        verifyNotDisembodied();
        SecurityAccess.setContainerACL(getServer(), getView(), 0, getCommandVMID(), aces);
    }

    /**
     * Returns the ACEs explicitly assigned to this folder for the given item type.
     *
     * @param itemType the item type
     * @return the ACEs, or <code>null</code> if <code>itemType</code> is null
     */
    public ACE[] getRights(final com.cylavan.Type itemType) {
        // The request uses the command VMID, but the reply is indexed by the item ID.
        if (itemType == null) {
            return null;
        }
        verifyNotDisembodied();
        final SecurityAccess.GetACLDetails details = SecurityAccess.getContainerLevelACL(getServer(), getView(), 0, new int[] {getCommandVMID()}, new ISecurableContainer[] {this}, itemType, true);
        return SecurityAccess.ACEManager.fromRaw(details.exists(getItemID()), details.getAceManagers(getItemID()), this);
    }

    /*
     * Get this Folder's cached ACL for a specific item-type
     */
    ACE[] getCachedRights(final com.cylavan.Type itemType) {
        verifyNotDisembodied();
        final SecurityAccess.GetACLDetails details = SecurityAccess.getContainerLevelACL(getServer(), getView(), 0, new int[] {getCommandVMID()}, new ISecurableContainer[] {this}, itemType, false);
        // A null details result is treated as an empty ACL.
        if (details == null) {
            return SecurityAccess.ZERO_ACES;
        }
        return SecurityAccess.ACEManager.fromRaw(details.exists(getItemID()), details.getAceManagers(getItemID()), this);
    }

    /**
     * Sets the access rights of this folder for the given item type.
     *
     * @param itemType the item type
     * @param aces the access control entries
     */
    public void setRights(final com.cylavan.Type itemType, final ACE[] aces) {
        // A null type is ignored without a server call.
        if (itemType == null) {
            return;
        }
        verifyNotDisembodied();
        SecurityAccess.setContainerLevelACL(getServer(), getView(), 0, getCommandVMID(), this, itemType, aces);
    }

    /**
     * Updates all changes made to the <code>Folder</code> to the server.
     * @see com.cylavan.Folder#forceUpdate()
     */
    public void update() {
        // The workflow check comes before the update and the unbinding after it, so the update
        // runs with the workflow bound.
        ensureUpdateableForWorkflow();
        update(true);
        unbindWorkflow();
    }

    /**
     * Updates all changes made to the <code>Folder</code> to the server through its view.
     * @param notifyServer passed on to the view's update.
     * @throws IllegalStateException if the folder has no view.
     */
    public void update(final boolean notifyServer) {
        // Updates always go through the view, so a folder with no view cannot be saved.
        if (getView() == null) {
            throw new IllegalStateException(Res.getString("CANNOT_UPDATE_FOLDER"));//$NON-NLS-1$
        }
        getView().update(this, notifyServer, true);
    }

    /**
     * History folders cannot be saved. On servers below the revision checked here, the dirty
     * comment is taken out before the update and applied afterwards with updateRevisionComment. A
     * new folder must not be disembodied.
     */
    void updateMyself(final boolean sendContent, final boolean fireEvents) {
        if (isFromHistory()) {
            throw new IllegalStateException();
        }
        final boolean after8x = SystemRevisionNumbers.equalOrGreater(getServer().getRevisionLevel(), getServer().getCommandAPIRevisionLevel(), (short) 100, "1.93");//$NON-NLS-1$
        final boolean bNew = isNew();
        if (bNew) {
            verifyNotDisembodied();
        }

        String comment = null;
        final boolean dirty = isDirty("Comment");//$NON-NLS-1$
        if (!after8x) {
            if (dirty) {
                comment = unsetDirtyComment();
            }
        }
        // before and diff are the same object: it is marked dirty and the folder gets a copy, so
        // the original stays as the pre-update snapshot for the change event.
        final Cacheable before = getCachedObject();
        final Cacheable diff = before;
        diff.setDirty(true);
        setCachedObject((ViewMember.ViewMember_Data) diff.copy());
        if (isDirty()) {
            try {
                updateImpl(sendContent);
            } catch (ServerException e) {
                // If the server refuses to create a new folder, it is taken out of its parent's
                // subfolder list again before the exception goes on.
                if (bNew) { // Remove the folder from the list of subfolders
                    getParentFolder().deleteSubFolder(this);
                }
                throw e;
            }
        }

        // Values set before the folder existed are sent now. A recorded value that equals the
        // property's default is skipped, the others are set, and one more update sends them; the
        // table is then cleared either way.
        if (!m_unsavedNewProperties.isEmpty()) {
            // Send the unsaved properties which have non-default values
            boolean wasModified = false;
            final Object[] unsavedNames = m_unsavedNewProperties.keySet().toArray();
            for (int i = 0; i < unsavedNames.length; i++) {
                String unsavedName = (String) unsavedNames[i];
                Property unsavedProperty = getType().getProperties().find(unsavedName);
                Object def = unsavedProperty.getGenericDefaultValue();
                Object cur = unsavedProperty.toValue(getUnsavedValue(unsavedName));
                if (!Property.areValuesEqual(def, cur)) {
                    // This property has non-default value, update the object
                    setValue(unsavedProperty, cur);
                    wasModified = true;
                }
            }
            if (wasModified) {
                updateImpl(sendContent);
            }
            m_unsavedNewProperties.clear();
        }

        // Only after a successful create does the parent list the folder as an item.
        if (bNew) {
            getParentFolder().addItem(this);
        }
        // Servers below the checked revision return no data with the update, so the cache is
        // discarded and the data fetched again.
        if (!after8x) {
            discard();
            retrieveReplicatedData();
        }
        if (!after8x) {
            if (dirty) {
                updateRevisionComment(comment);
            }
        }

        markClean();
        if (fireEvents) {
            final FolderEventNotifier notifier = getView().getFolderNotifier(false);
            if (notifier != null) {
                // A new folder fires an added event. A changed folder fires with a copy holding
                // the pre-update data first and this folder second.
                if (bNew) {
                    notifier.onFolderAdded(this);
                } else {
                    Folder m_after = (Folder) copyItem(1);
                    // Set the pre-saved cached data
                    m_after.setCachedObject(before);
                    notifier.onFolderChanged(m_after, this); // No Abort available
                }
            }
        }
    }

    /**
     * The dirty comment is taken out and the dirty properties are saved locally first. A new
     * folder is then created on the server, and a posted folder has its dirty properties written
     * together with the comment.
     */
    private void updateImpl(final boolean sendContent) {
        final Server server = getServer();
        final String comment = unsetDirtyComment();
        saveContent(getDirtyProperties());
        if (isNew()) {
            // Set a default path for a new folder
            final String path = getDefaultPathFragment();
            if (path == null || path.length() == 0) {
                // A folder named "Docs" with no fragment gets the fragment "Docs", so its
                // directory is a child of the parent's with the same name.
                setDefaultPathFragment(getName());
            }
            // The folder is out of its parent's subfolder list while the add command runs, and the
            // finally block puts it back whether or not the command succeeds.
            getParentFolder().deleteSubFolder(this);
            try {
                final CmdAddFolders cmd = new CmdAddFolders(this, sendContent);
                cmd.execute(server.useConnection(),
                            server.getSession().getID(),
                            server.getViewSession(getView()).getID(),
                            server.getComponentID(ServerComponentInfo.PROJECT));
            } finally {
                getParentFolder().addSubFolder(this);
            }
        } else {
            final CmdPutFolderData putFolderCmd = new CmdPutFolderData(this, getDirtyProperties(), comment, new TypedResource_Marshaler());
            putFolderCmd.execute(server.useConnection(),
                                 server.getSession().getID(),
                                 server.getViewSession(getView()).getID(),
                                 server.getComponentID(ServerComponentInfo.PROJECT));
        }
    }

    /**
     * Server command that writes a folder's dirty properties. On servers at or above the checked
     * revision it also sends the comment and reads back the server time and the item's values.
     */
    private final static class CmdPutFolderData extends CommandMacro {
        private Item m_item;
        private Property[] m_unsavedProperties;
        private TypedResource_Marshaler m_marshaler;
        private String m_comment;
        private boolean m_cmdAllPropsIncluded;
        private com.cylavan.PropertyCollection m_properties;

        public CmdPutFolderData(final Item item, final Property[] properties, final String comment, final TypedResource_Marshaler marshaler) {
            m_marshaler = marshaler;
            m_item = item;
            m_unsavedProperties = properties;
            m_comment = comment;
            m_cmdAllPropsIncluded = SystemRevisionNumbers.equalOrGreater(m_item.getServer().getRevisionLevel(),
                                                                         m_item.getServer().getCommandAPIRevisionLevel(),
                                                                         (short) 100,
                                                                         "1.93");//$NON-NLS-1$
            m_properties = m_item.getType().getProperties();
        }

        public boolean isRetrySupported() {
            return isRetrySupportedForEditCommand();
        }

        /**
         * Writes the VMID, the view ID and the properties, and then the comment only when the
         * server revision check passed.
         */
        public void push(final Command commandClient) throws IOException {
            commandClient.writeInt(m_item.getCommandVMID());
            commandClient.writeInt(m_item.getView().getViewID());
            m_marshaler.writeItem(commandClient, m_item, m_unsavedProperties);
            if (m_cmdAllPropsIncluded) {
                commandClient.writeString(m_comment);
            }
        }

        /**
         * On newer servers the reply refreshes the item's values and sets its snapshot time to the
         * server's clock.
         */
        public void pop(final Command commandClient) throws IOException {
            if (m_cmdAllPropsIncluded) {
                final double serverTime = commandClient.readTime();
                m_marshaler.readItem(m_item, commandClient, m_properties);
                m_item.setSnapshotTime(new DateTime(serverTime));
            }
        }

        private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 0, 10054, "PROJ_CMD_SET_FOLDER_PROPERTIES");//$NON-NLS-1$

        CommandRoute getCommandRoute() {
            return m_route;
        }
    }

    /**
     * Server command that creates a folder and, when recursive, its whole subtree in one request.
     * The list and the parent are fixed when the command is built.
     */
    private final static class CmdAddFolders extends CommandMacro {
        private Folder m_folder;
        private Folder m_parent;
        private Vector m_flattenedFolders;
        private boolean m_bRecursive;
        private boolean m_cmdAllPropsIncluded;
        private TypedResource_Marshaler m_marshaler;
        private com.cylavan.PropertyCollection m_properties;

        public CmdAddFolders(final Folder folder, final boolean bRecursive) {
            m_folder = folder;
            m_parent = m_folder.getParentFolder();
            m_flattenedFolders = new Vector();

            m_bRecursive = bRecursive;
            m_cmdAllPropsIncluded = SystemRevisionNumbers.equalOrGreater(folder.getServer().getRevisionLevel(),
                                                                         folder.getServer().getCommandAPIRevisionLevel(),
                                                                         (short) 100,
                                                                         "1.93");//$NON-NLS-1$
            if (m_cmdAllPropsIncluded) {
                m_marshaler = new TypedResource_Marshaler();
            }
            flattenFolders(m_folder);
            m_properties = m_folder.getType().getProperties();
        }

        public boolean isRetrySupported() {
            return isRetrySupportedForEditCommand();
        }

        private final static CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 0, 10023, "PROJ_CMD_ADD_FOLDERS");//$NON-NLS-1$

        CommandRoute getCommandRoute() {
            return m_route;
        }

        /**
         * Writes the parent VMID, then the folders: on newer servers each with its dirty
         * properties and comment, on older ones as the root's name, fragment and description
         * followed by every folder's name. A subfolder count per folder then lets the server
         * rebuild the tree from the pre-order list: A with children B and C, where B has D, is
         * sent as A, B, D, C with counts 2, 1, 0, 0.
         */
        public void push(final Command commandClient) throws IOException {
            commandClient.writeInt(m_parent.getCommandVMID());

            final Folder[] folders = (Folder[]) m_flattenedFolders.toArray(new Folder[0]);
            if (m_cmdAllPropsIncluded) {
                commandClient.writeInt(folders.length);
                for (int i = 0; i < folders.length; i++) {
                    Folder folder = folders[i];
                    m_marshaler.writeItemProperties(folder, folder.getDirtyProperties(), commandClient);
                    commandClient.writeString(folder.getComment());
                }
            } else {
                commandClient.writeString(m_folder.getName());
                commandClient.writeString(m_folder.getDefaultPathFragment());
                commandClient.writeString(m_folder.getDescription() == null ? "" : m_folder.getDescription()); //$NON-NLS-1$
                commandClient.writeInt(folders.length);
                for (int i = 0; i < folders.length; i++) {
                    commandClient.writeString(folders[i].getName());
                }
            }
            // Subfolder counts of the flattened folders
            commandClient.writeInt(folders.length);
            for (int i = 0; i < folders.length; i++) {
                if (m_bRecursive) {
                    // When not recursive only the folder itself is listed, and its count is sent
                    // as 0 so the server expects no children.
                    commandClient.writeInt(folders[i].getSubFolderCount());
                } else {
                    commandClient.writeInt(0);
                }
            }

        }

        /**
         * The server returns one ID per folder in the order sent; a different count is reported
         * through internalError. IDs are assigned by position in the pre-order list.
         */
        public void pop(final Command commandClient) throws IOException {
            final int count = commandClient.readInt();
            final Folder[] folders = (Folder[]) m_flattenedFolders.toArray(new Folder[0]);
            if (count != folders.length) {
                Assert.internalError("CmdAddFolders.pop(), count=" + count + ", m_flattenedFolders.size()=" + folders.length + ".");//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
            }
            for (int i = 0; i < count; i++) {
                final int id = commandClient.readInt();
                final Folder folder = folders[i];
                folder.setVMID(id);
                if (m_cmdAllPropsIncluded) {
                    final double serverTime = commandClient.readTime();
                    m_marshaler.readItem(folder, commandClient, m_properties);
                    folder.setSnapshotTime(new DateTime(serverTime));
                }
            }
        }

        /**
         * Pre-order: a folder, then each child's subtree in array order, matching the counts
         * written by push.
         */
        private void flattenFolders(final Folder folder) {
            m_flattenedFolders.addElement(folder);
            if (m_bRecursive) {
                final Folder[] children = folder.getSubFolders();
                for (int i = 0; i < children.length; i++) {
                    flattenFolders(children[i]);
                }
            }
        }
    }

    /**
     * Forces an update of the <code>Folder</code> on the server. If nothing but the comment
     * is dirty, the description is touched so that there is a change to send.
     * @see com.cylavan.Folder#update()
     */
    void forceUpdate() {
        // An update is already forced when the folder is new, or when any cacheable property other
        // than Comment is dirty. Otherwise the description gains or loses one trailing blank so
        // there is a change to send: "Docs" becomes "Docs ", "Docs " becomes "Docs", and a null
        // description becomes " ".
        boolean forceComment = isNew();
        if (!forceComment) {
            final com.cylavan.Type type = getType();
            final Property commentProp = type.getProperties().find("Comment");//$NON-NLS-1$
            final int coded = type.getCacheablePropertyCount();
            for (int i = 0; i < coded; i++) {
                if (i == commentProp.getCacheIndex()) {
                    continue;
                }
                if (isDirtyProperty(i)) {
                    forceComment = true;
                    break;
                }
            }
        }
        if (!forceComment) {
            // Toggle a trailing blank in the description
            String desc = getDescription();
            if (desc == null) {
                desc = "";//$NON-NLS-1$
            }
            if (!desc.endsWith(" ")) //$NON-NLS-1$
            {
                setDescription(desc + " "); //$NON-NLS-1$
            } else {
                setDescription(desc.substring(0, desc.length() - 1));
            }
        }
        update();
    }

    protected void setView(final View view) {
        super.setView(view);
    }

    public void setVMID(final int vmid) {
        super.setVMID(vmid);
    }

    protected void verifyNotDisembodied() {
        super.verifyNotDisembodied();
    }

    /**
     * An unsaved Comment is dropped as well, so updateMyself does not send the comment a second
     * time from the unsaved table.
     */
    String unsetDirtyComment() {
        String name = "Comment";//$NON-NLS-1$
        if (m_unsavedNewProperties.containsKey(name)) {
            m_unsavedNewProperties.remove(name);
        }
        return super.unsetDirtyComment();
    }

    /**
     * Case-insensitive. These three names go into the creating command itself, so setValue and
     * setCachedValue never record them as unsaved.
     */
    private boolean isSetOnCreate(final String name) {
        return name.equalsIgnoreCase("Name")//$NON-NLS-1$
        || name.equalsIgnoreCase("Description")//$NON-NLS-1$
        || name.equalsIgnoreCase("WorkingFolder");//$NON-NLS-1$
    }

    /**
     * Reads, in the server's order, the name, the working folder (also kept as the original
     * fragment), the exclude flags as an int, and the exclude spec. The four reads must stay in
     * this order to match the stream.
     */
    void readGuts(final Command commandClient, final Folder.Type foldertype) throws IOException {
        Folder.Type.PropertyCollection propCollection = (Folder.Type.PropertyCollection) foldertype.getProperties();
        String name = commandClient.readString();
        initializeReplicaValue(propCollection.NAME, name);

        String path = commandClient.readString();
        initializeReplicaValue(propCollection.WORKING_FOLDER, path);
        setOriginalPathFragment(path);

        int flags = commandClient.readInt();
        initializeReplicaValue(propCollection.EXCLUDE_FLAGS, new Integer(flags));

        String excludeSpec = commandClient.readString();
        initializeReplicaValue(propCollection.EXCLUDE_SPEC, excludeSpec);
    }

    public String toString() {
        return getName();
    }

    /** Internal use only. Gets whether the folder is user visible. */
    public boolean getUserVisible() {
        return m_userVisible;
    }

    /** Internal use only. Sets whether the folder is user visible. */
    public void setUserVisible(boolean visible) {
        m_userVisible = visible;
    }

    /** Internal use only. Gets whether the <code>Folder</code> and all its parent folders are user visible. */
    public boolean getEffectiveUserVisible() {
        // Walks up through the ancestors and returns false at the first hidden folder; each step
        // may query the server for a parent that is not cached.
        Folder folder = this;
        while (folder != null) {
            if (!folder.getUserVisible()) {
                return false;
            }
            folder = folder.getParentFolder();
        }
        return true;
    }

    /**
     * When subfolders are to be copied without bit 1, bit 1 is set and the whole tree is populated
     * first. A ServerException from that step is swallowed unless the server is in a transaction.
     * With flags 256 the mask becomes 257, while copyFolderTree already passes 1 | 256 and skips
     * the populate.
     */
    public Item copyItem(final int flags) {
        int mask = flags;
        // When copying subfolders without bit 1, populate the whole folder tree first
        if ((mask & 1) == 0 && (mask & COPY_SUBFOLDERS) != 0) {
            try {
                mask |= 1;
                populate((Item.Type) getType(), -1);
            } catch (ServerException e) {
                if (getServer().isInTransaction()) {
                    throw e;
                }
            }
        }

        final Folder copy = new Folder(getProject().getServer(), getView());
        copyInto(copy, mask);
        return copy;
    }

    /**
     * After copyInto, this folder takes a copy of from's cached data rather than sharing it.
     */
    protected void copyFrom(final Folder from, final int flags) {
        from.copyInto(this, flags);
        setCachedObject((Cacheable) from.getCachedObject().copy());
    }

    /**
     * The copy shares this folder's parent object. Subfolders are copied recursively with the same
     * mask only when COPY_SUBFOLDERS is set, and since bit 1 is then set the populate is not
     * repeated. The unsaved table gets a new table with the same values, and the item collection
     * table a new table holding the same collection objects.
     */
    void copyInto(final Folder out, final int mask) {
        super.copyInto(out, mask);

        out.setParentFolder(getParentFolder());

        // Hashtable used to make sure the list has no duplicate folders.
        final Hashtable folderMap = new Hashtable();
        // Note: If not copying subfolders; then the m_subFolders array
        // of the copy is empty.
        if ((mask & COPY_SUBFOLDERS) != 0) {
            Folder[] subFolders = getSubFolders();
            for (int i = 0; i < subFolders.length; i++) {
                final Folder subFolderCopy = (Folder) subFolders[i].copyItem(mask);
                folderMap.put(subFolderCopy, subFolderCopy);
            }
        }
        out.m_subFolders = (Folder[]) folderMap.keySet().toArray(new Folder[0]);

        out.m_alternatePathFragment = m_alternatePathFragment;
        out.m_caseSensitive = m_caseSensitive;
        out.m_eol = m_eol;
        out.m_originalPathFragment = m_originalPathFragment;

        // The forward-only setters copy the timestamps because the new copy starts at zero.
        out.setTimestampIDs(getTimestampIDs());
        out.setTimestampProperties(getTimestampProperties());

        out.m_userVisible = m_userVisible;
        // Copy unsaved properties
        if (m_unsavedNewProperties != null) {
            out.m_unsavedNewProperties = new Hashtable();
            final Object[] keys = m_unsavedNewProperties.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                final Object key = keys[i];
                final Object value = m_unsavedNewProperties.get(key);
                out.m_unsavedNewProperties.put(key, value);
            }
        }
        // Copy item collections
        if (m_itemCollections != null) {
            out.m_itemCollections = new Hashtable();
            final Object[] keys = m_itemCollections.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                final Object key = keys[i];
                final Object value = m_itemCollections.get(key);
                out.m_itemCollections.put(key, value);
            }
        }
    }

    /**
     * Returns an equal and distinct copy of this folder hierarchy.
     * @return a distinct, but equal folder hierarchy.
     */
    public Folder copyFolderTree() {
        // Copies the whole subtree; bit 1 is included, so the copy is made without populating
        // first.
        return (Folder) copyItem(1 | COPY_SUBFOLDERS);
    }

    /**
     * Adds a listener to this folder and a depth of subfolders.
     * @param listener the new listener.
     * @param depth the depth of folders to listen to.
     * @see com.cylavan.Folder#removeFolderListener(IFolderListener,int)
     */
    public void addFolderListener(final IFolderListener listener, final int depth) {
        // The scope is this folder object plus the depth; removing a listener needs a scope for
        // the same folder object and depth, because isEqualTo compares folders by identity.
        verifyNotDisembodied();
        final MyFolderScope scope = new MyFolderScope(this, depth);
        getView().addFolderListener(listener, scope);
    }

    public void removeFolderListener(final IFolderListener listener, final int depth) {
        final MyFolderScope scope = new MyFolderScope(this, depth);
        getView().removeFolderListener(listener, scope);
    }

    /**
     * Decides whether a folder event falls within a folder and a depth below it.
     */
    private final static class MyFolderScope implements FolderEventHelper.FolderEventScope {
        private Folder m_parent;
        private int m_depth;

        MyFolderScope(final Folder parent, final int depth) {
            m_depth = depth;
            m_parent = parent;
        }

        public boolean isMyEvent(final Folder item) {
            return isMyEvent(item, m_depth);
        }

        /**
         * Walks up from the event's folder comparing item IDs, spending one depth level per step.
         * With depth 1, an event on a direct child matches at the second step, while a grandchild
         * runs out of depth first. A negative depth never runs out.
         */
        private boolean isMyEvent(final Folder folder, final int depth) {
            if (folder == null) {
                return false;
            }
            if (folder.getItemID() == m_parent.getItemID()) {
                return true;
            }
            if (depth == 0) {
                return false;
            }
            int newDepth = depth > 0 ? depth - 1 : depth;
            return isMyEvent(folder.getParentFolder(), newDepth);
        }

        /**
         * The anchor folders are compared by identity, not by item ID, and the depths must be
         * equal.
         */
        public boolean isEqualTo(final FolderEventHelper.FolderEventScope scope) {
            if (this == scope) {
                return true;
            }
            if (scope == null || !(scope instanceof MyFolderScope)) {
                return false;
            }
            MyFolderScope myscope = (MyFolderScope) scope;
            return m_parent == myscope.m_parent && m_depth == myscope.m_depth;
        }
    }

    public void addFolderUpdateListener(final FolderUpdateListener listener, final int depth) {
        final MyFolderScope scope = new MyFolderScope(this, depth);
        getView().addFolderUpdateListener(listener, scope);
    }

    public void removeFolderUpdateListener(final FolderUpdateListener listener, final int depth) {
        final MyFolderScope scope = new MyFolderScope(this, depth);
        getView().removeFolderUpdateListener(listener, scope);
    }

    public void addItemListener(final IItemListener listener, final Item.Type type, final int depth) {
        verifyNotDisembodied();
        final MyItemScope scope = new MyItemScope(this, depth);
        getView().addItemListener(listener, type, scope);
    }

    /**
     * A null or empty collection means every property of the type; the listener is told which
     * property names it follows.
     */
    public void addItemListener(final IItemListener listener, final Item.Type type, final com.cylavan.PropertyCollection propertyCollection, final int depth) {
        verifyNotDisembodied();
        String[] propertyNames = null;
        if (propertyCollection == null || propertyCollection.size() == 0) {
            propertyNames = type.getProperties().getPropertyNames();
        } else {
            propertyNames = propertyCollection.getPropertyNames();
        }
        final MyItemScope scope = new MyItemScope(this, depth);
        getView().addItemListener(listener, type, propertyNames, scope);
    }

    public void removeItemListener(final IItemListener listener, final Item.Type type, int depth) {
        final MyItemScope scope = new MyItemScope(this, depth);
        getView().removeItemListener(listener, type, scope);
    }

    /**
     * Item events match when the item's folder falls within the folder scope; the item itself is
     * not examined.
     */
    private final static class MyItemScope implements ItemEventNotifier.ItemEventScope {
        private FolderEventHelper.FolderEventScope m_scope;

        MyItemScope(final Folder parent, final int depth) {
            m_scope = new MyFolderScope(parent, depth);
        }

        public boolean isMyEvent(final Folder folder, final Item item) {
            return folder != null && m_scope.isMyEvent(folder);
        }

        public boolean isEqualTo(final ItemEventNotifier.ItemEventScope scope) {
            if (this == scope) {
                return true;
            }
            if (scope == null || !(scope instanceof MyItemScope)) {
                return false;
            }
            MyItemScope myscope = (MyItemScope) scope;
            return m_scope.isEqualTo(myscope.m_scope);
        }
    }

    public void addItemUpdateListener(final ItemUpdateListener listener, final Item.Type type, final int depth) {
        verifyNotDisembodied();
        final MyItemScope scope = new MyItemScope(this, depth);
        getView().addItemUpdateListener(listener, type, scope);
    }

    public void removeItemUpdateListener(final ItemUpdateListener listener, final Item.Type type, final int depth) {
        final MyItemScope scope = new MyItemScope(this, depth);
        getView().removeItemUpdateListener(listener, type, scope);
    }

    String getDisembodiedMessage() {
        return Res.getString("DISEMBODIED_FOLDER_OPERATION"); //$NON-NLS-1$
    }

    /**
     * A root folder's parent container is the view itself.
     */
    public ISecurableContainer getParentContainer() {
        return getHasParentFolder() ? (ISecurableContainer) getParentFolder() : getView();
    }

    /**
     * Only an existing File collection is touched, so files never loaded are not fetched. Depth 0
     * stays in this folder, a positive depth recurses that many levels, and a negative one the
     * whole subtree.
     */
    private void resetFileProperties(final int depth) {
        if (hasItemCollection("File")) {//$NON-NLS-1$
            final Object[] nodes = getItemCollection("File").getRefs();//$NON-NLS-1$
            for (int i = 0; i < nodes.length; i++) {
                ((File) nodes[i]).clearFileProperties();
            }
        }

        if (depth != 0) {
            final int newDepth = depth > 0 ? depth - 1 : depth;
            final Folder[] subfolders = getSubFolders();
            for (int i = 0; i < subfolders.length; i++) {
                subfolders[i].resetFileProperties(newDepth);
            }
        }
    }

    /**
     * Makes the item a posted child of this folder in this view, with its own copy of the cached
     * data, the given VMID and the history flag cleared.
     */
    protected Item makeMyChild(final Item item, final int vmid) {
        item.setParentFolder(this);
        item.setView(getView());
        item.setCachedObject((Cacheable) item.getCachedObject().copy());
        item.setVMID(vmid);
        item.setFromHistory(false);
        return item;
    }

    /**
     * Copies the given item's cached data into this folder's cache, not into the item.
     */
    protected void resetMyCache(final Item item) {
        setCachedObject((Cacheable) item.getCachedObject().copy());
    }

    /**
     * The key is the decimal string of the item ID.
     */
    protected String getFolderKey() {
        return "" + getItemID(); //$NON-NLS-1$
    }

    /**
     * Nothing is sent when the snapshot is the current cache object; otherwise the copy holding
     * the snapshot is passed first and this folder second.
     */
    void fireUpdateEvent(final Cacheable snapshot) {
        if (snapshot == getCachedObject()) {
            return;
        }
        Folder before = null;
        Folder after = null;
        final FolderEventNotifier notifier = getView().getFolderNotifier(false);
        if (notifier != null) {
            before = this;
            // Make a copy holding the snapshot data.
            after = (Folder) before.copyItem(1);
            after.setCachedObject(snapshot);
            notifier.onFolderChanged(after, before); // No Abort available
        }
    }

    /**
     * Server command that returns a view's whole folder tree; the request carries no data.
     */
    private final static class View_Cmd_GetFolders extends CmdMacroProjectSpecificCommand {

        public static Folder execute(final Server server, final View view, final Hashtable inViewFolders) {
            // Folder properties must be loaded before readGuts can resolve the property handles.
            server.getTypes().FOLDER.ensureProperties();

            final View_Cmd_GetFolders cmd = new View_Cmd_GetFolders(server, view, new FolderTreeReaderImpl(server, view, inViewFolders, server.getTypes().FOLDER));
            cmd.execute();
            return cmd.getRootFolder();
        }

        public View_Cmd_GetFolders(final Server server, final View view, final FolderTreeReaderImpl reader) {
            super(server, view);
            m_reader = reader;
        }

        public Folder getRootFolder() {
            return m_rootFolder;
        }

        public boolean isRetrySupported() {
            return true;
        }

        public void push(final Command commandClient) throws IOException {
        }

        /**
         * The first int of the reply is read and discarded. The root is reset before the tree is
         * read, and the view-level overrides are applied after it.
         */
        public void pop(final Command commandClient) throws IOException {
            commandClient.readInt();
            m_reader.start();
            m_rootFolder = readFolderTree(commandClient, m_reader);
            m_reader.end();
        }

        CommandRoute getCommandRoute() {
            return m_route;
        }

        /**
         * The stream is pre-order: a folder, its child count, then each child's subtree. Every
         * folder read is marked not deleted, so a reused object that had been marked deleted comes
         * back to life.
         */
        private Folder readFolderTree(final Command commandClient, final FolderTreeReaderImpl reader) throws IOException {
            final Folder folder = reader.readFolder(commandClient);
            folder.markDeleted(false, false);
            final int childCount = commandClient.readInt();
            final Folder[] subFolders = new Folder[childCount];
            for (int i = 0; i < childCount; i++) {
                subFolders[i] = readFolderTree(commandClient, reader);
            }
            reader.setChildren(folder, subFolders);
            return folder;
        }

        private final static CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 0, 10021, "PROJ_CMD_GET_FOLDERS");//$NON-NLS-1$
        private Folder m_rootFolder;
        private FolderTreeReaderImpl m_reader;

        /**
         * Reads folders from the reply and applies the directory overrides and client options.
         * Both are reloaded in the constructor, and a failure to load either becomes a command
         * exception.
         */
        private final static class FolderTreeReaderImpl {
            private ClientContext.DirectoryOverrides m_dirmap = null;
            private CylaVanClientOptions m_opts = null;
            private View m_view;
            private Folder m_rootFolder;
            private Hashtable m_folders;
            private Folder.Type m_type;

            FolderTreeReaderImpl(final Server server, final View view, final Hashtable inViewFolders, final Folder.Type type) {
                m_type = type;
                m_view = view;
                m_folders = inViewFolders;
                m_dirmap = server.getClientContext().getDirectoryOverrides();
                try {
                    m_dirmap.reloadIfNeeded();
                } catch (IOException e) {
                    // The message names the overrides file; a missing file object is reported
                    // through internalError first.
                    final java.io.File overrides = m_dirmap.getSourceFile();
                    if (overrides == null) {
                        Assert.internalError("FolderTreeReaderImpl(), IOException, overrides=null");//$NON-NLS-1$
                    }
                    throw new ProtocolException.CommandExceptionEx().nwSDKRE("FAILED_TO_RELOAD_DIRECTORY_OVERRIDES_FMT", Res.formatKey("FAILED_TO_RELOAD_DIRECTORY_OVERRIDES_FMT", new Object[] {overrides.getPath()}), e);//$NON-NLS-1$
                }
                try {
                    m_opts = CylaVanClientOptions.getDefault();
                    m_opts.reloadIfNeeded();
                } catch (IOException e) {
                    throw new ProtocolException.CommandExceptionEx().nwSDKRE("FAILED_TO_LOAD_CYLAVAN_INI", Res.getString("FAILED_TO_LOAD_CYLAVAN_INI"), e); //$NON-NLS-1$
                }
            }

            public void start() throws IOException {
                m_rootFolder = null;
            }

            /**
             * The first folder read is the root and gets a null parent, which also marks its
             * parent as known. Per-folder overrides are applied to every folder as it is read.
             */
            public Folder readFolder(final Command commandClient) throws IOException {
                final Folder folder = readFolder(commandClient, m_view.getServer(), m_view, m_folders);
                if (m_rootFolder == null) {
                    m_rootFolder = folder;
                    m_rootFolder.setParentFolder(null);
                }
                doFolderOverride(folder);
                return folder;
            }

            public void setChildren(final Folder folder, final Folder[] subFolders) throws IOException {
                folder.setChildren(subFolders);
            }

            public void end() throws IOException {
                doViewOverride();
            }

            /**
             * The root's alternate path is set to the view override or null, clearing any earlier
             * value. The view's status method override defaults to DEFAULT. The global default
             * status method falls back to CENTRAL, and the central directory is only changed when
             * one is configured.
             */
            private void doViewOverride() throws IOException {
                String altpath = null;
                if (m_dirmap != null) {
                    ClientContext.OverrideProperties props = m_dirmap.getViewOverrideProperties(m_view);
                    if (props != null) {
                        altpath = props.getPathOverride();
                    }
                }
                m_rootFolder.setAlternatePathFragment(altpath);

                StatusMethod statusMethodOverride = m_opts.getViewStatusMethodOverride(m_view);
                if (statusMethodOverride != null) {
                    m_view.setStatusMethodOverride(statusMethodOverride);
                } else {
                    m_view.setStatusMethodOverride(StatusMethod.DEFAULT);
                }

                StatusMethod defaultStatusMethod = m_opts.getDefaultStatusMethod();
                if (defaultStatusMethod == null) {
                    defaultStatusMethod = StatusMethod.CENTRAL;
                }
                StatusMethod.setDefaultStatusMethod(defaultStatusMethod);

                String centralPath = m_opts.getCentralStatusDirectory();
                if (centralPath != null) {
                    StatusMethod.setCentralStatusDirectory(centralPath);
                }
            }

            /**
             * Without overrides for the folder nothing changes; otherwise its alternate path, EOL,
             * case sensitivity and visibility are all set from them.
             */
            public void doFolderOverride(final Folder folder) {
                if (m_dirmap == null) {
                    return;
                }
                ClientContext.OverrideProperties props = m_dirmap.getFolderOverrideProperties(folder);
                if (props == null) {
                    return;
                }
                folder.setAlternatePathFragment(props.getPathOverride());
                folder.setFileEOL(props.getEOLOverride());
                folder.setCaseSensitiveFileNames(Variant.toBoolean(props.getCaseSensitivityOverride()));
                folder.setUserVisible(props.getVisibleOverride());
            }

            /**
             * With a table of known folders keyed by Integer VMID, a known folder object is
             * reused: its old data is marked dirty and it gets fresh empty cache data, so
             * references held elsewhere see the new values. Unknown IDs, or no table, produce new
             * folders.
             */
            private Folder readFolder(final Command commandClient, final Server server, final View view, final Hashtable inViewFolders) throws IOException {
                Folder folder = null;
                final int vmid = commandClient.readInt();
                if (inViewFolders == null) {
                    folder = new Folder(server, view);
                } else {
                    folder = (Folder) inViewFolders.get(new Integer(vmid));
                    if (folder != null) {
                        // Reuse the known folder with fresh cache data
                        folder.getCachedObject().setDirty(true);
                        folder.setCachedObject(new ViewMember.ViewMember_Data(folder.getItemID(), folder.getType().getTypeData()));
                    } else {
                        folder = new Folder(server, view);
                    }
                }

                folder.setVMID(vmid);
                folder.readGuts(commandClient, m_type);
                return folder;
            }
        }
    }

    /**
     * Caches folder data for a view. m_foldersByID holds the folders from the latest fetch by ID
     * so newCacheRef and refreshItems can resolve IDs to objects; cleanupTempFolders empties it.
     */
    final static class Folder_Cache extends Item.Item_Cache {
        private transient Variant.TSHashMap m_foldersByID;

        public Folder_Cache(final ItemType_CacheManager mgr, final com.cylavan.Type.MetaData metaData) {
            super(mgr, metaData);
        }

        /**
         * Without MPX, a refresh is always required. With it, any posted folder whose item list
         * changed after its ID timestamp, or whose data is dirty, makes one required; new folders
         * are ignored.
         */
        public boolean isRefreshFoldersRequired(final Vector items) {
            if (!isMPXAvailable()) {
                return true;
            }
            final Folder[] tempFolders = (Folder[]) items.toArray(new Folder[0]);
            for (int i = 0; i < tempFolders.length; i++) {
                final Folder item = tempFolders[i];
                if (!item.isNew()) {
                    if (((ItemType_CacheManager) m_mgr).isRefreshItemListRequired(item, item.getTimestampIDs())) {
                        return true;
                    }
                    if (item.getCachedObject().isDirty()) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Same test for one folder, with no MPX check.
         */
        boolean isRefreshFoldersRequired(final Folder folder) {
            if (((ItemType_CacheManager) m_mgr).isRefreshItemListRequired(folder, folder.getTimestampIDs())) {
                return true;
            }
            if (folder.getCachedObject().isDirty()) {
                return true;
            }
            return false;
        }

        public boolean isRefreshPropertiesRequired(final Object[] a, final BitSet props) {
            if (!isMPXAvailable()) {
                return true;
            }
            return checkRefresh(a, props, null);
        }

        /**
         * The first folder's type stands for all of them when choosing the property bits; an empty
         * array needs no refresh.
         */
        public boolean isRefreshRequired(final Object[] a, final String[] propNames) {
            // Use the first element as a template
            if (a.length > 0) {
                return isRefreshPropertiesRequired(a, getBitsForPropertyNames(((Folder) a[0]).getType(), propNames));
            }
            return false;
        }

        /**
         * Adds one level as Type.getFolders does, so the folder itself is counted, and then
         * refreshes the folder list and the named properties.
         */
        public void refreshSubtree(final Folder folder, final String[] propNames, final int depth) {
            final View view = folder.getView();
            final int newDepth = (depth == -1 ? -1 : depth + 1);
            final Vector refresh = new Vector();
            FolderTreeEvent_Marshaler.flattenFolderTree(folder, refresh, newDepth);
            refresh(view, refresh, propNames);
        }

        /**
         * Only when some folder is stale are its values fetched by item ID and written into the
         * existing objects. Each folder is then marked clean and stamped with the server cache
         * timestamp.
         */
        public void refreshProperties(final View view, final Vector refreshes, final BitSet props) {
            final ViewMember.ViewMember_Cache.Repository repos = getRepository(view);
            if (isRefreshPropertiesRequired(refreshes.toArray(), props)) {
                final Folder[] folders = (Folder[]) refreshes.toArray(new Folder[0]);
                final int[] ids = new int[folders.length];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = folders[i].getItemID();
                }
                updateInPlace(repos, refreshes, get(repos, ids));

                // Reset the dirty markers and record the timestamp
                final long timeStamp = m_mgr.getServerCacheManager().getTimestamp();
                final Folder[] refreshed = (Folder[]) refreshes.toArray(new Folder[0]);
                for (int i = 0; i < refreshed.length; i++) {
                    final Folder folder = refreshed[i];
                    folder.getCachedObject().setDirty(false);
                    folder.setTimestampProperties(timeStamp);
                }
            }
        }

        public void refreshProperties(final View view, final Vector refreshes, final String[] propNames) {
            if (refreshes.size() > 0) {
                refreshProperties(view, refreshes, getBitsForPropertyNames(((Folder) refreshes.elementAt(0)).getType(), propNames));
            }
        }

        /**
         * Refetches the folder tree if required, marks folders no longer on the server as deleted
         * and replaces the contents of <code>refreshes</code> with the current folders.
         * @param view the view of the folders
         * @param refreshes the folders to refresh
         * @return the time the IDs were last modified
         */
        public long refreshItems(final View view, final Vector refreshes) {
            // Runs when refreshes is empty or stale. The requested folders are passed to the fetch
            // keyed by ID so their objects are reused. Requested folders the server no longer
            // returns are marked deleted and unmapped, and refreshes becomes every fetched folder
            // in server order. Requests 1, 2, 3 against a reply of 1, 3, 4 mark 2 deleted and
            // leave 1, 3, 4, with the objects for 1 and 3 reused.
            if (refreshes.size() == 0 || isRefreshFoldersRequired(refreshes)) {
                final Hashtable statuses = new Hashtable(); // IDs key
                final Hashtable deleteds = new Hashtable();
                int i;
                final Folder[] fids = (Folder[]) refreshes.toArray(new Folder[0]);
                for (i = 0; i < fids.length; i++) {
                    Folder fid = fids[i];
                    final Integer iid = new Integer(fid.getItemID());
                    statuses.put(iid, fid);
                    deleteds.put(iid, fid);
                }

                int[] folderIDs = fetchAllIDs(view, statuses);
                // Reconciles the requested references with the fetched IDs before deleted folders
                // are worked out.
                resolveReferencesToIDs(refreshes, folderIDs);

                // Whatever is left was not found on the server
                for (i = 0; i < folderIDs.length; i++) {
                    deleteds.remove(new Integer(folderIDs[i]));
                }
                final Object[] deletedKeys = deleteds.keySet().toArray();
                for (i = 0; i < deletedKeys.length; i++) {
                    Folder folder = (Folder) deleteds.get(deletedKeys[i]);
                    folder.markDeleted(true, false);
                    view.unmapItem(folder);
                }

                final long timeStamp = m_mgr.getServerCacheManager().getTimestamp();

                refreshes.removeAllElements();
                for (i = 0; i < folderIDs.length; i++) {
                    // Add items in the same ID order
                    Folder temp = (Folder) m_foldersByID.get(new Integer(folderIDs[i]));
                    if (temp != null) {
                        // The folder's data goes through the cache and the folder takes back the
                        // cached object, before both timestamps are stamped and the folder is
                        // mapped into the view.
                        temp.setCachedObject(set(temp.getCacheData()));
                        refreshes.addElement(temp);
                        temp.setTimestampIDs(timeStamp);
                        temp.setTimestampProperties(timeStamp);
                        view.mapItem(temp);
                    }
                }
            }

            // Cleanup the temporary table
            cleanupTempFolders();

            // Returns when the IDs were last changed, as setIDsModified recorded during the fetch.
            return getIDsLastModified();
        }

        /**
         * The folder list is brought up to date first, then missing properties are filled in bulk,
         * then stale properties are refreshed.
         */
        public void refresh(final View view, final Vector refreshes, final String[] propNames) {
            refreshItems(view, refreshes);
            // Populate the requested properties
            populateProperties(refreshes, propNames);
            if (refreshes.size() > 0) {
                refreshProperties(view, refreshes, getBitsForPropertyNames(((Folder) refreshes.elementAt(0)).getType(), propNames));
            }
        }

        /**
         * Each type's property list is worked out once. Items lacking any of the properties are
         * populated in one batch, but only when the current cache agent caches object content,
         * this project and this type; the last item supplies the server, project and type.
         */
        private void populateProperties(Vector items, final String[] propNames) {
            Server server = null;
            Project project = null;
            Item.Type type = null;
            // collect items, which do not have required properties populated
            Vector toPopulate = new Vector();
            Object[] nodes = items.toArray();
            Hashtable types = new Hashtable();
            for (int i = 0; i < nodes.length; i++) {
                Item item = (Item) nodes[i];
                server = item.getServer();
                project = item.getView().getProject();
                type = (Item.Type) item.getType();

                if (!types.containsKey(item.getType().getName())) {
                    types.put(item.getType().getName(), item.getType().propertiesForNames(propNames));
                }
                if (item.hasEmptyCacheFor((Property[]) types.get(item.getType().getName()))) {
                    toPopulate.add(item);
                }
            }

            // If some items need to be populated, now populate them in one go
            if (toPopulate.size() != 0) {
                CacheAgent ca = server.getCurrentCacheAgent();
                if (ca != null && ca.cachesObjectPropertyContent() && ca.cachesProject(project) && ca.cachesType(type)) {
                    new PopulateViewMembers(server).populateValues(toPopulate, propNames, false);
                }
            }
        }

        /**
         * With no vector to collect into, the first posted item with dirty data or missing
         * property values returns true. Otherwise all such items are collected and the result says
         * whether any were found.
         */
        public boolean checkRefresh(final Object[] a, final BitSet props, final Vector localRefreshes) {
            for (int i = 0; i < a.length; i++) {
                final Item item = (Item) a[i];
                if (!item.isNew()) { // Exclude local items
                    final ViewMember.ViewMember_Data data = (ViewMember.ViewMember_Data) item.getCachedObject();
                    if (data.isDirty() || !data.hasValues(props)) {
                        if (localRefreshes == null) {
                            return true;
                        }
                        localRefreshes.addElement(item);
                    }
                }
            }
            return localRefreshes != null && localRefreshes.size() > 0;
        }

        /**
         * Besides the superclass handling, a FolderUpdateListener gets a FolderUpdateEvent when
         * both the updated and the external object are folders.
         */
        protected void onChanged(final ViewMember updated, final ViewMember external, final EventListener listener) {
            super.onChanged(updated, external, listener);

            if (listener instanceof FolderUpdateListener && updated instanceof Folder && external instanceof Folder) {
                final FolderUpdateEvent event = new FolderUpdateEvent((Folder) updated, (Folder) external);
                ((FolderUpdateListener) listener).folderChanged(event);
            }
        }

        public int[] fetchAllIDs(final Object arg) {
            return fetchAllIDs(arg, null);
        }

        // Resolve the reference from the fetched pool of folders
        public CacheRef newCacheRef(final Object arg, final Cacheable data) {
            final ViewMember.ViewMember_Data ids = (ViewMember.ViewMember_Data) data;
            final Folder item = (Folder) m_foldersByID.get(new Integer(ids.getID()));
            item.setCachedObject(ids);
            return item;
        }

        /**
         * Fetches the whole tree, reusing the given folders, and flattens it in pre-order. The ID
         * map is rebuilt from the result and the IDs are marked modified; the returned array lists
         * the IDs in the same pre-order.
         */
        private int[] fetchAllIDs(final Object arg, final Hashtable inViewFolders) {
            final ViewMember.ViewMember_Cache.Repository repos = getRepository(arg);
            final View view = repos.getView();
            final Server server = view.getServer();
            server.getTypes().FOLDER.ensureProperties();
            final Folder result = View_Cmd_GetFolders.execute(server, view, inViewFolders);
            final Vector v = new Vector();
            FolderTreeEvent_Marshaler.flattenFolderTree(result, v, -1);

            // Cleanup the existing table data
            cleanupTempFolders();

            Variant.TSHashMap folderMap = new Variant.TSHashMap();
            final Folder[] folders = (Folder[]) v.toArray(new Folder[0]);
            final int[] elements = new int[folders.length];
            for (int i = 0; i < folders.length; i++) {
                final Folder next = folders[i];
                final int id = next.getItemID();
                elements[i] = id;
                folderMap.put(new Integer(id), next);
            }
            m_foldersByID = folderMap;
            setIDsModified();
            return elements;
        }

        /**
         * A Repository is used as given; a View gets a new repository covering every folder
         * property; anything else is reported through internalError.
         */
        private ViewMember.ViewMember_Cache.Repository getRepository(final Object arg) {
            if (arg instanceof ViewMember.ViewMember_Cache.Repository) {
                return (ViewMember.ViewMember_Cache.Repository) arg;
            }
            if (arg instanceof View) {
                View view = (View) arg;
                Folder.Type type = view.getProject().getServer().getTypes().FOLDER;
                return new ViewMember.ViewMember_Cache.Repository(view, getBitsForPropertyNames(type, null), true, null);
            }
            Assert.internalError("Folder_Cache.getRepository()");//$NON-NLS-1$
            return (ViewMember.ViewMember_Cache.Repository) arg;
        }

        /**
         * Replaces an existing map with an empty one; before the first fetch the field stays null.
         */
        private void cleanupTempFolders() {
            if (m_foldersByID != null) {
                m_foldersByID = new Variant.TSHashMap();
            }
        }
    }

    /**
     * Helper class to marshal folder tree events in a MPX environment.
     */
    final static class FolderTreeEvent_Marshaler extends MPXEventMarshalerImpl {
        private View m_view;
        private Folder m_root;
        private Hashtable m_folders;

        private static abstract class ViewAdapter implements ViewListener {
            public void viewAdded(ViewEvent e) {
            }

            public void viewChanged(ViewEvent e) {
            }
        }

        private static final class ViewAdapterEx extends ViewAdapter {
            private final FolderTreeEvent_Marshaler m_marshaler;

            ViewAdapterEx(final FolderTreeEvent_Marshaler marshaler) {
                m_marshaler = marshaler;
            }

            /**
             * Deleting the view removes every listener, which also stops the queue and unregisters
             * the marshaler.
             */
            public void viewDeleted(final ViewEvent e) {
                m_marshaler.removeAll();
            }
        }

        public FolderTreeEvent_Marshaler(final View view) {
            super(view.getServer());
            m_folders = new Hashtable();
            m_view = view;

            m_view.addViewListener(new ViewAdapterEx(this));
        }

        /**
         * Compares wrapped listeners by identity.
         */
        public synchronized boolean hasListener(final EventListener listener) {
            Object[] keys = m_listeners.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                if (((MyListener) keys[i]).m_listener == listener) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Each call adds a new wrapper, so the same listener can be added more than once. The
         * first listener registers the marshaler, starts the event queue and loads the tree.
         */
        synchronized void addListener(final FolderTreeListener listener, final FolderEventHelper.FolderEventScope scope) {
            MyListener l = new MyListener(listener, scope);
            m_listeners.put(l, l);

            if (m_listeners.size() == 1 && getServer() != null) {
                m_view.getViewConfigCacheManager().getFolderCacheManager().addMPXFolderHierarchyEventMarshaler(this);
                getEventQueue().start();

                refreshFolders();
            }
        }

        /**
         * Removes only the first entry with the same listener and a scope that is equal or also
         * null. Removing the last listener stops the queue and unregisters the marshaler.
         */
        synchronized void removeListener(final FolderTreeListener listener, final FolderEventHelper.FolderEventScope scope) {
            if (m_listeners.size() == 0) {
                return;
            }
            Object[] keys = m_listeners.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                MyListener l = (MyListener) keys[i];
                if (l.m_listener != listener) {
                    continue;
                }
                // A null scope only matches a null scope, and a non-null one only a non-null one.
                if ((scope == null ? true : false) != (l.m_scope == null ? true : false)) {
                    continue;
                }
                if (scope == null || scope.isEqualTo(l.m_scope)) {
                    // Only one instance of this listener may be active
                    m_listeners.remove(l);
                    break;
                }
            }

            if (m_listeners.size() == 0 && getServer() != null) {
                getEventQueue().stop();
                m_view.getViewConfigCacheManager().getFolderCacheManager().removeMPXFolderHierarchyEventMarshaler(this);
            }
        }

        private synchronized void removeAll() {
            if (m_listeners.size() == 0) {
                return;
            }
            m_listeners.clear();
            if (getServer() != null) {
                getEventQueue().stop();
                m_view.getViewConfigCacheManager().getFolderCacheManager().removeMPXFolderHierarchyEventMarshaler(this);
            }
        }

        /**
         * Acts only with listeners, a server and a connected view. The tree is reloaded unless the
         * view was deleted, and a ServerException during the reload is ignored, so listeners are
         * still told using the tree already held.
         */
        synchronized void handleMPXFolderHierarchyEvent(final MPXEvent.MPXFolderHierarchyEvent delivery) {
            if (m_listeners.size() > 0 && getServer() != null && m_view != null && m_view.getServer().isConnected()) {
                try {
                    if (!delivery.isDeleteViewEvent()) {
                        refreshFolders();
                    }
                } catch (ServerException ignore) {
                    // ignored
                }
                final Folder temp = findFolder(delivery.getFolderID());
                if (temp != null) {
                    // The event is built only for a folder found in the current tree; an unknown
                    // folder ID sends nothing.
                    FolderTreeEvent update = new NetMonitor.CommandProcessorPasswordEventEx().nwFldrTrE(temp);

                    // Notify the listeners about the event
                    Object[] keys = m_listeners.keySet().toArray();
                    for (int i = 0; i < keys.length; i++) {
                        MyListener l = (MyListener) keys[i];
                        if (l.isListener(update)) {
                            // Extended listeners get root-created or root-deleted callbacks for
                            // view creation and deletion, and the normal change callback
                            // otherwise.
                            if (l.m_listener instanceof FolderTreeListenerEx) {
                                FolderTreeListenerEx ex = (FolderTreeListenerEx) l.m_listener;
                                if (delivery.isCreateViewEvent()) {
                                    ex.rootFolderCreated(update);
                                } else if (delivery.isDeleteViewEvent()) {
                                    ex.rootFolderDeleted(update);
                                } else {
                                    l.m_listener.folderTreeChanged(update);
                                }
                            } else {
                                l.m_listener.folderTreeChanged(update);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Pairs a listener with its optional scope; a null scope accepts every event.
         */
        private final static class MyListener {
            public FolderTreeListener m_listener;
            public FolderEventHelper.FolderEventScope m_scope;

            MyListener(final FolderTreeListener listener, final FolderEventHelper.FolderEventScope scope) {
                m_listener = listener;
                m_scope = scope;
            }

            public boolean isListener(final FolderTreeEvent e) {
                return m_scope == null || m_scope.isMyEvent(e.getFolder());
            }
        }

        /**
         * Flattens the current copy, or passes an empty vector to fetch everything, and the cache
         * refresh then replaces the vector with the server's folders in pre-order, so the first
         * element is the root. The ID map is rebuilt from that root.
         */
        void refreshFolders() {
            final Folder_Cache cache = m_view.getFolderCache();
            final Vector v = new Vector();
            if (m_root != null) {
                flattenFolderTree(m_root, v, -1);
            }
            cache.refreshItems(m_view, v);
            // Assume a minimum single folder root.
            m_root = (Folder) v.elementAt(0);
            m_folders.clear();
            rehashFolders(m_root);
        }

        /**
         * Pre-order walk that records every folder of the tree under its item ID.
         */
        private void rehashFolders(final Folder folder) {
            final Integer fid = new Integer(folder.getItemID());
            m_folders.put(fid, folder);
            final Folder[] list = folder.getSubFolders();
            for (int i = 0; i < list.length; i++) {
                rehashFolders(list[i]);
            }
        }

        Folder getRootFolder() {
            return m_root;
        }

        public Folder findFolder(final int folderID) {
            return (Folder) m_folders.get(new Integer(folderID));
        }

        /**
         * Pre-order. Depth 0 adds only the folder, a positive depth adds that many levels below
         * it, and a negative depth adds the whole subtree. Each folder's lock is held while it and
         * its subtree are added, so locks nest down the current path.
         */
        public static void flattenFolderTree(final Folder folder, final Vector out, final int depth) {
            if (folder != null) {
                synchronized (folder) {
                    out.addElement(folder);
                    if (depth != 0) {
                        final int newDepth = (depth > 0 ? depth - 1 : depth);
                        final Folder[] subFolders = folder.getSubFolders();
                        for (int i = 0; i < subFolders.length; i++) {
                            flattenFolderTree(subFolders[i], out, newDepth);
                        }
                    }
                }
            }
        }

        /**
         * Adds callbacks for a view's root folder being created or deleted.
         */
        interface FolderTreeListenerEx extends FolderTreeListener {
            public void rootFolderCreated(FolderTreeEvent e);

            public void rootFolderDeleted(FolderTreeEvent e);
        }
    }
}

package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.DotNotation;

/**
 * Represents a live item reference.
 */
public final class Share extends TrackedObject
{
    /**
     * Independent bits tested with & against getFlags(). For example, flags 0x0011 read as deleted
     * from the view and related to a revision, but not deleted entirely.
     */
    static final int VIEW_DELETED  = 0x0001;
    static final int ITEM_DELETED  = 0x0002;
    static final int HAS_REVISION  = 0x0010;

    /**
     * Returns null for a share with no parent. Throws IllegalStateException only when the children
     * array has been set to null, so that null marks an unusable tree, not a missing parent.
     */
    public Share getParentShare()
    {
        if (m_children == null)
            throw new IllegalStateException(Res.getString("INVALID_ITEM_REFERENCE_TREE"));  //NLS
        return m_parent;
    }
    /* package */ void setParent(final Share p) { m_parent = p; }
    private Share m_parent;

    public Share[] getChildShares()
    {
        if (m_children == null)
            throw new IllegalStateException(Res.getString("INVALID_ITEM_REFERENCE_TREE"));  //NLS
        return m_children;
    }
    /* package */ void setChildren(final Share[] children) { m_children = children; }
    /**
     * Starts as an empty array, so a share never placed in a tree still passes both tree checks
     * and reports no parent and no children.
     */
    private Share[] m_children = new Share[0];

    /**
     * A share with no parent counts as first of its branch. Otherwise the result is whether this
     * share's dot notation is off the branch of its common ancestor with the parent's. An unusable
     * tree gives false instead of an exception.
     */
    public boolean isFirstOfItsBranch()
    {
        try
        {
            final Share parent = getParentShare();
            if (parent == null)
                return true;
            final DotNotation self = getDotNotation();
            return !self.isOnSameBranchAs(self.getCommonAncestor(parent.getDotNotation()));
        }
        catch (final IllegalStateException e)   // getParentShare()
        {
            return false;
        }
    }

    static public final class Type extends TrackedObject.Type
    {
        public static final class PropertyCollection extends com.cylavan.PropertyCollection
        {
            public final ObjectIDProperty                               OBJECT_ID;
            public final LiveObject.Type.CreatedTimeProperty            CREATED_TIME;
            public final TrackedObject.Type.ModifiedTimeProperty        MODIFIED_TIME;
            public final LiveObject.Type.DeletedTimeProperty            DELETED_TIME;
            public final TrackedObject.Type.EndModifiedTimeProperty     END_MODIFIED_TIME;
            public final LiveObject.Type.CreatedByProperty              CREATED_BY;
            public final TrackedObject.Type.ModifiedByProperty          MODIFIED_BY;
            public final LiveObject.Type.DeletedByProperty              DELETED_BY;
            public final ItemIDProperty                                 ITEM_ID;
            public final FolderIDProperty                               FOLDER_ID;
            public final ViewPathProperty                               VIEW_PATH;
            public final TrackedObject.Type.FolderPathProperty          FOLDER_PATH;
            public final LiveObject.Type.FlagsProperty                  FLAGS;
            public final ProjectNameProperty                            PROJECT_NAME;
            public final Share.Type.ProjectProperty                     PROJECT;
            public final Share.Type.ViewProperty                        VIEW;
            public final NumberOfDerivedSharesProperty                  NUMBER_OF_DERIVED_SHARES;
            public final ItemRevisionProperty                           ITEM_REVISION;

            /**
             * Each cast assumes getProperty built that exact subclass for the same internal name.
             * The names looked up here and the names matched in getProperty must change together,
             * or construction fails with ClassCastException.
             */
            protected PropertyCollection(final Share.Type type, final Property[] values)
            {
                super(type, values);
                this.FLAGS                      = (LiveObject.Type.FlagsProperty) find("Flags");
                this.MODIFIED_BY                = (TrackedObject.Type.ModifiedByProperty) find("ModifiedUserID");
                this.END_MODIFIED_TIME          = (TrackedObject.Type.EndModifiedTimeProperty) find("EndModifiedTime");
                this.MODIFIED_TIME              = (TrackedObject.Type.ModifiedTimeProperty) find("ModifiedTime");
                this.CREATED_BY                 = (LiveObject.Type.CreatedByProperty) find("CreatedUserID");
                this.DELETED_BY                 = (LiveObject.Type.DeletedByProperty) find("DeletedUserID");
                this.CREATED_TIME               = (LiveObject.Type.CreatedTimeProperty) find("CreatedTime");
                this.DELETED_TIME               = (LiveObject.Type.DeletedTimeProperty) find("DeletedTime");
                this.VIEW                       = (Share.Type.ViewProperty) find("View ID");
                this.PROJECT                    = (Share.Type.ProjectProperty) find("Project ID");
                this.OBJECT_ID                  = (     ObjectIDProperty) find("Item Object ID");
                this.PROJECT_NAME               = (  ProjectNameProperty) find("Project Name");
                this.VIEW_PATH                  = (    ViewPathProperty) find("View Path");
                this.ITEM_ID                    = (      ItemIDProperty) find("Item ID");
                this.FOLDER_ID                  = (    FolderIDProperty) find("Folder Item ID");
                this.FOLDER_PATH                = (TrackedObject.Type.FolderPathProperty) find("Folder Path");
                this.ITEM_REVISION              = ( ItemRevisionProperty) find("Item Revision");
                this.NUMBER_OF_DERIVED_SHARES   = ( NumberOfDerivedSharesProperty) find("Derived Count");
            }
        }

        public static final String NAME = "ItemReference"; //NLS

        protected Type(final Server server, final com.cylavan.Type.MetaData mdata)
        {
            super(server, mdata);
        }
        protected com.cylavan.PropertyCollection newPropertyCollection(final Property[] props) { return new Share.Type.PropertyCollection(this, props); }

        /**
         * Maps internal property names to typed property classes. The three user ID properties are
         * fixed up against the USER type so their values can be cast to User by the getters. Names
         * not listed fall through to the superclass. The names are all distinct, so the test order
         * does not matter.
         */
        protected Property getProperty(final Property.MetaData mdata)
        {
            final String name = mdata.getInternalName();
            if (name.equals("CreatedUserID"))
                return new LiveObject.Type.CreatedByProperty(this, ObjectProperty.fixup(mdata, getServer().getTypes().USER));
            if (name.equals("DeletedUserID"))
                return new LiveObject.Type.DeletedByProperty(this, ObjectProperty.fixup(mdata, getServer().getTypes().USER));
            if (name.equals("ModifiedUserID"))
                return new TrackedObject.Type.ModifiedByProperty(this, ObjectProperty.fixup(mdata, getServer().getTypes().USER));
            if (name.equals("CreatedTime"))
                return new LiveObject.Type.CreatedTimeProperty(this, mdata);
            if (name.equals("DeletedTime"))
                return new LiveObject.Type.DeletedTimeProperty(this, mdata);
            if (name.equals("EndModifiedTime"))
                return new TrackedObject.Type.EndModifiedTimeProperty(this, mdata);
            if (name.equals("ModifiedTime"))
                return new TrackedObject.Type.ModifiedTimeProperty(this, mdata);
            if (name.equals(ProjectNameProperty.NAME))
                return new ProjectNameProperty(this, mdata);
            if (name.equals(ObjectIDProperty.NAME))
                return new ObjectIDProperty(this, mdata);
            if (name.equals(ProjectProperty.NAME))
                return new ProjectProperty(this, mdata);
            if (name.equals(ViewProperty.NAME))
                return new ViewProperty(this, mdata);
            if (name.equals("Folder Path"))
                return new TrackedObject.Type.FolderPathProperty(this, mdata);
            if (name.equals(FolderIDProperty.NAME))
                return new FolderIDProperty(this, mdata);
            if (name.equals(ItemIDProperty.NAME))
                return new ItemIDProperty(this, mdata);
            if (name.equals(ViewPathProperty.NAME))
                return new ViewPathProperty(this, mdata);
            if (name.equals(ItemRevisionProperty.NAME))
                return new ItemRevisionProperty(this, mdata);
            if (name.equals("Flags"))
                return new LiveObject.Type.FlagsProperty(this, mdata);
            if (name.equals(NumberOfDerivedSharesProperty.NAME))
                return new NumberOfDerivedSharesProperty(this, mdata);
            return super.getProperty(mdata);
        }

        /**
         * Each NAME is the internal property name used both in getProperty and in the
         * PropertyCollection lookups.
         */
        public static final class ViewProperty extends ObjectProperty
        {
            public static final String NAME = "View ID"; //NLS
            /* package */ ViewProperty(final Share.Type type, final Property.MetaData mdata) { super(type, mdata); }
        }

        public static final class ProjectProperty extends ObjectProperty
        {
            public static final String NAME = "Project ID"; //NLS
            /* package */ ProjectProperty(final Share.Type type, final Property.MetaData mdata) { super(type, mdata); }
        }

        public static final class ItemIDProperty extends IntegerProperty
        {
            public static final String NAME = "Item ID"; //NLS
            /* package */ ItemIDProperty(final Share.Type type, final Property.MetaData mdata) { super(type, mdata); }
        }

        public static final class FolderIDProperty extends IntegerProperty
        {
            public static final String NAME = "Folder Item ID"; //NLS
            /* package */ FolderIDProperty(final Share.Type type, final Property.MetaData mdata) { super(type, mdata); }
        }

        public static final class NumberOfDerivedSharesProperty extends IntegerProperty
        {
            public static final String NAME = "Derived Count"; //NLS
            /* package */ NumberOfDerivedSharesProperty(final Share.Type type, final Property.MetaData mdata) { super(type, mdata); }
        }

        public static final class ItemRevisionProperty extends TextProperty
        {
            public static final String NAME = "Item Revision"; //NLS
            /* package */ ItemRevisionProperty(final Share.Type type, final Property.MetaData mdata) { super(type, mdata); }
        }

        public static final class ViewPathProperty extends TextProperty
        {
            public static final String NAME = "View Path"; //NLS
            /* package */ ViewPathProperty(final Share.Type type, final Property.MetaData mdata) { super(type, mdata); }
        }

        public static final class ObjectIDProperty extends IntegerProperty
        {
            public static final String NAME = "Item Object ID"; //NLS
            /* package */ ObjectIDProperty(final Share.Type type, final Property.MetaData mdata) { super(type, mdata); }
        }

        public static final class ProjectNameProperty extends TextProperty
        {
            public static final String NAME = "Project Name"; //NLS
            /* package */ ProjectNameProperty(final Share.Type type, final Property.MetaData mdata) { super(type, mdata); }
        }
    }

    protected Share(final com.cylavan.Type type)
    {
        super(type);
    }

    /**
     * Both methods report an internal error. The returned null and -1 are reached only if
     * Assert.internalError returns.
     */
    String getRefName() { Assert.internalError("Share.getRefName()"); return null; }
    int getRefID() { Assert.internalError("Share.getRefID()"); return -1; }

    /**
     * Always throws. A share is identified through getObjectID, which toString also uses, or
     * through getVMID.
     */
    public int getID()
    {
        throw new UnsupportedOperationException();
    }


    /**
     * Return the ID of the folder for which this reference is a member.
     *
     * @return the ID of the folder for which this reference is a member.
     * @see #getProject()
     * @see #getFolderPath()
     */
    public int getFolderItemID()
    {
        // The stored value is unboxed from Integer. An absent value throws NullPointerException
        // here, and the same applies to getDerivedCount, getObjectID and getVMID.
        return ((Integer) getValue(getProperties().FOLDER_ID)).intValue();
    }

    /**
     * Return the full view path for the folder for which
     * this reference is a member.
     *
     * @return the full view path for the folder for which
     *         this reference is a member.
     * @see #getProject()
     * @see #getFolderItemID()
     */
    public String getFolderPath()
    {
        return (String) getValue(getProperties().FOLDER_PATH);
    }

    /**
     * Test if this item was deleted from its view.
     *
     * @return {@code true} if this is deleted from its view; or {@code false} otherwise.
     * @see #isDeleted()
     * @see #isRelated()
     */
    public boolean isViewDeleted()
    {
        // Checks only VIEW_DELETED. ITEM_DELETED is a separate bit tested by isDeleted, so either,
        // both or neither may be set.
        return (getFlags() & Share.VIEW_DELETED) != 0;
    }

    /**
     * Test if this item was deleted entirely.
     *
     * @return {@code true} if this was deleted entirely; or {@code false} otherwise.
     * @see #isViewDeleted()
     * @see #isRelated()
     */
    public boolean isDeleted()
    {
        if ((getFlags() & Share.ITEM_DELETED) != 0)
            return (true);
        return (false);
    }

    /**
     * Test if this reference is related to an individual item revision.
     *
     * @return {@code true} if this is related to an individual item revision; or
     *         {@code false} if it is related to an entire item.
     * @see #getDotNotation()
     */
    public boolean isRelated()
    {
        return (getFlags() & Share.HAS_REVISION) != 0;
    }

    /**
     * Return the full path of the item on its home view.
     *
     * @return the full path of the item on its home view.
     * @see #getFolderPath()
     * @see #getProjectName()
     */
    public String getViewPath()
    {
        return (String) getValue(getProperties().VIEW_PATH);
    }

    /**
     * Return the home project of the item for which this reference
     * was created.
     *
     * @return the home project of the item for which this reference
     *         was created.
     */
    public Project getProject()
    {
        return (Project) getValue(getProperties().PROJECT);
    }

    /**
     * Return the number of other references to the
     * same item created by share-ing the initial one.
     *
     * @return the number of other references to the
     *         same item created by share-ing the initial one.
     * @see #getObjectID()
     */
    public int getDerivedCount()
    {
        return ((Integer) getValue(getProperties().NUMBER_OF_DERIVED_SHARES)).intValue();
    }

    /**
     * Return the globally unique ID of the item for which
     * this reference was created.
     *
     * @return the globally unique ID of the item for which
     *         this reference was created.
     * @see #getDerivedCount()
     */
    public int getObjectID()
    {
        return ((Integer) getValue(getProperties().OBJECT_ID)).intValue();
    }

    /**
     * Return the name of the home project of the item for
     * which this reference was created.
     *
     * @return the name of the home project of the item for
     *         which this reference was created.
     * @see #getViewPath()
     */
    public String getProjectName()
    {
        return (String) getValue(getProperties().PROJECT_NAME);
    }

    /**
     * Return the dot-notation relation of this reference to the
     * item for which it was created.
     *
     * @return the dot-notation relation of this reference to the
     *         item for which it was created.
     * @see #isRelated()
     */
    public DotNotation getDotNotation()
    {
        // Builds a new DotNotation from the Item Revision text on every call. Callers comparing
        // revisions, such as isFirstOfItsBranch, get separate instances.
        return new DotNotation(getStringValue(getProperties().ITEM_REVISION));
    }

    /**
     * Return the ID of the item in the home view for which
     * this was created.
     *
     * @return the ID of the item in the home view for which
     *         this was created.
     */
    public int getVMID()
    {
        return ((Integer) getValue(getProperties().ITEM_ID)).intValue();
    }

    /**
     * Return the view in which this reference is contained.
     *
     * @return the view in which this reference is contained.
     */
    public View getView()
    {
        return (View) getValue(getProperties().VIEW);
    }

    /**
     * Return a string representation of this object.
     *
     * @return A string representation of this object.
     */
    public String toString()
    {
        return Integer.toString(getObjectID());
    }

    public DateTime getCreatedTime()
    {
        return getDateTimeValue(getProperties().CREATED_TIME);
    }

    public User getCreatedBy()
    {
        return (User) getValue(getProperties().CREATED_BY);
    }

    public DateTime getModifiedTime()
    {
        return getDateTimeValue(getProperties().MODIFIED_TIME);
    }

    public DateTime getEndModifiedTime()
    {
        return getDateTimeValue(getProperties().END_MODIFIED_TIME);
    }

    public User getModifiedBy()
    {
        return (User) getValue(getProperties().MODIFIED_BY);
    }

    public DateTime getDeletedTime()
    {
        return getDateTimeValue(getProperties().DELETED_TIME);
    }

    public User getDeletedBy()
    {
        return (User) getValue(getProperties().DELETED_BY);
    }

    // Property convenience methods

    public Share.Type.PropertyCollection getProperties()
    {
        // The cast holds because this type's collection is created by
        // Share.Type.newPropertyCollection.
        return (Share.Type.PropertyCollection) getType().getProperties();
    }

    int getFlags()
    {
        // Reads through getDefaultValue, unlike the other getters, which use getValue.
        return ((Integer) getDefaultValue(getProperties().FLAGS)).intValue();
    }

    /**
     * Wraps a Share for a cache context. Plain values pass straight through. Project, View and
     * User results are swapped for their proxies in the same context, and a null result stays
     * null.
     */
    public static final class WebCacheShare
    {
        ArtifactCacheManager.Context m_context;
        Share m_share;

        /* package */ WebCacheShare(final ArtifactCacheManager.Context context, final Share shr)
        {
            // Both arguments are needed because every accessor delegates to the share and the
            // proxy lookups use the context.
            if (context == null || shr == null)
            {
                Assert.nullArgument("context == null || shr == null"); //NLS
            }
            m_context = context;
            m_share = shr;
        }

        public int getFolderItemID() { return m_share.getFolderItemID(); }
        public String getFolderPath() { return m_share.getFolderPath(); }
        public boolean isViewDeleted() { return m_share.isViewDeleted(); }
        public boolean isDeleted() { return m_share.isDeleted(); }
        public boolean isRelated() { return m_share.isRelated(); }
        public String getViewPath() { return m_share.getViewPath(); }
        public Project.WebCacheProject getProject()
        {
            final Project project = m_share.getProject();
            return project == null ? null : (Project.WebCacheProject) project.getProxy(m_context);
        }
        public int getDerivedCount() { return m_share.getDerivedCount(); }
        public int getObjectID() { return m_share.getObjectID(); }
        public String getProjectName() { return m_share.getProjectName(); }
        public DotNotation getDotNotation() { return m_share.getDotNotation(); }
        public int getVMID() { return m_share.getVMID(); }
        public View.WebCacheView getView()
        {
            final View view = m_share.getView();
            return view == null ? null : (View.WebCacheView) view.getProxy(m_context);
        }
        public String toString() { return Integer.toString(getObjectID()); }
        public DateTime getCreatedTime() { return m_share.getCreatedTime(); }
        public User.WebCacheUser getCreatedBy()
        {
            final User user = m_share.getCreatedBy();
            return user == null ? null : (User.WebCacheUser) user.getProxy(m_context);
        }
        public DateTime getModifiedTime() { return m_share.getModifiedTime(); }
        public DateTime getEndModifiedTime() { return m_share.getEndModifiedTime(); }
        public User.WebCacheUser getModifiedBy()
        {
            final User user = m_share.getModifiedBy();
            return user == null ? null : (User.WebCacheUser) user.getProxy(m_context);
        }
        public DateTime getDeletedTime() { return m_share.getDeletedTime(); }
        public User.WebCacheUser getDeletedBy()
        {
            final User user = m_share.getDeletedBy();
            return user == null ? null : (User.WebCacheUser) user.getProxy(m_context);
        }
        public WebCacheShare getParentShare()
        {
            // Passes on the IllegalStateException from an unusable tree. Each call makes a new
            // wrapper, so two calls never return the same instance.
            final Share shr = m_share.getParentShare();
            return shr == null ? null : new WebCacheShare(m_context, shr);
        }
        public WebCacheShare[] getChildShares()
        {
            // An empty child array gives an empty result. Each child is wrapped afresh with the
            // same context.
            final Share[] childShares = m_share.getChildShares();
            final WebCacheShare[] webCacheShares = new WebCacheShare[childShares.length];
            for (int i = 0; i < childShares.length; i++)
                webCacheShares[i] = new WebCacheShare(m_context, childShares[i]);
            return webCacheShares;
        }
        public boolean isFirstOfItsBranch() { return m_share.isFirstOfItsBranch(); }
    }
}

/*
 * Defines the test item: a tree item whose typed accessors read and write Path, Name, TestID and
 * Description through a property collection specific to this type. Type turns each property
 * metadata record into a concrete property object, keyed on its internal name, in getProperty.
 * Test's own PropertyCollection then fetches those objects by name into final fields, so a getter
 * such as getPath goes from getProperties() to the PATH field and then to getStringValue.
 * WebCacheTest wraps a live Test for an artifact cache context. Its getters read from the wrapped
 * item, its setters call setValue with a property name string, and getProxy is where a live Test
 * builds that wrapper.
 */
package com.cylavan;

/**
 * Represents a test domain object.
 */

public class Test extends TreeItem
{
    /**
     * Cache-side view of a Test; it has getters for TestID, Path, Description and Name, and
     * setters for Path, Description and Name only.
     */
    public static class WebCacheTest extends WebCacheTreeItem
    {
        /**
         * Getters below cast m_liveObject to Test, so this wrapper depends on being built around a
         * Test, as getProxy does.
         */
        WebCacheTest(ArtifactCacheManager.Context context, Test lo)
        {
            super(context, lo);
        }

        /**
         * Looks up the type registered under "Test" on the context's server and casts it to
         * WebCacheItemType. The cast throws ClassCastException if that type is not one, before any
         * item is created under the folder.
         */
        public static WebCacheTest create(ArtifactCacheManager.Context context, Folder.WebCacheFolder parent)
        {
            Item.Type.WebCacheItemType type = (Item.Type.WebCacheItemType)context.getServer().findType("Test");
            return (WebCacheTest)WebCacheItem.create(context, parent, type);
        }

        /**
         * Creates a child beneath another cached test; the result is cast back to WebCacheTest, so
         * WebCacheTreeItem.create must return one for this parent.
         */
        public static WebCacheTest create(ArtifactCacheManager.Context context, WebCacheTest parent)
        {
            return (WebCacheTest)WebCacheTreeItem.create(context, parent);
        }

        /**
         * Read-only here: the wrapper has no TestID setter, so the value can only come from the
         * live item.
         */
        public int getTestID()  { return ((Test)m_liveObject).getTestID(); }

        public String getPath()  { return ((Test)m_liveObject).getPath(); }
        /**
         * Passes the property by its name string rather than by property object; "Path" must match
         * Type.PathProperty.NAME for the write to reach the same property the getter reads.
         */
        public void setPath(String v)   { setValue("Path", v); }

        public Content.WebCacheContent getDescription() {
            Content v = ((Test)m_liveObject).getDescription();
            // Null stays null. Otherwise a new WebCacheContent is built on every call, so two
            // calls give two distinct wrappers around the same Content.
            return v != null ? new Content.WebCacheContent(getContext(), v) : null;
        }

        public void setDescription(Content.WebCacheContent v)   { setValue("Description", v); }

        public String getName()    { return ((Test)m_liveObject).getName(); }
        public void setName(String v)     { setValue("Name", v); }
    }

    //// Property Definitions ////

    public static final class Type extends TreeItem.Type
    {
        /**
         * The same string is passed to the item's superclass constructor and to findType in
         * WebCacheTest.create, so renaming it in one place alone breaks the lookup.
         */
        public static final String NAME = "Test";

        /**
         * The property class for Path, a TextProperty; getProperty builds it for internal name
         * "Path", and PropertyCollection.PATH casts to it.
         */
        public static final class PathProperty extends TextProperty
        {
            public static final String NAME = "Path";

            PathProperty (Type tp, Property.MetaData md)
            {
                super(tp, md);
            }
        }

        public static final class TestIDProperty extends IntegerProperty
        {
            public static final String NAME = "TestID";

            TestIDProperty (Type tp, Property.MetaData md)
            {
                super(tp, md);
            }
        }

        public static final class DescriptionProperty extends ContentProperty
        {
            public static final String NAME = "Description";

            DescriptionProperty (Type tp, Property.MetaData md)
            {
                super(tp, md);
            }
        }

        /**
         * Protected: type objects are built from server metadata rather than by callers.
         */
        protected Type(Server server, com.cylavan.Type.MetaData metaData)
        {
            super(server, metaData);
        }

        @Override
        protected Property getProperty(Property.MetaData md)
        {
            // The branches are tested top to bottom and the first match wins; any name not listed
            // falls through to TreeItem.Type. For example, "TestID" yields a TestIDProperty,
            // "Description" matches the second branch and yields a DescriptionProperty, and "Foo"
            // goes to super.getProperty.
            String propName = md.getInternalName();

            if (propName.equals("Name"))                                  return new NameProperty(this, md);
            else if (propName.equals("Description"))                      return new DescriptionProperty(this, md);
            else if (propName.equals("CreatedTime"))                      return new CreatedTimeProperty(this, md);
            else if (propName.equals("CreatedUserID"))                    return new CreatedByProperty(this, md);
            else if (propName.equals("DeletedTime"))                      return new DeletedTimeProperty(this, md);
            else if (propName.equals("DeletedUserID"))                    return new DeletedByProperty(this, md);
            else if (propName.equals("EndModifiedTime"))                  return new EndModifiedTimeProperty(this, md);
            else if (propName.equals("RevisionNumber"))                   return new RevisionNumberProperty(this, md);
            else if (propName.equals("RevisionFlags"))                    return new RevisionFlagsProperty(this, md);
            else if (propName.equals("ShortComment"))                     return new ShortCommentProperty(this, md);
            else if (propName.equals("CommentID"))                        return new CommentIDProperty(this, md);
            else if (propName.equals("AttachmentCount"))                  return new AttachmentCountProperty(this, md);
            else if (propName.equals("AttachmentIDs"))                    return new AttachmentIDsProperty(this, md);
            else if (propName.equals("AttachmentNames"))                  return new AttachmentNamesProperty(this, md);
            else if (propName.equals("DotNotation"))                      return new DotNotationProperty(this, md);
            else if (propName.equals("Comment"))                          return new CommentProperty(this, md);
            else if (propName.equals("ConfigurationTime"))                return new ConfigurationTimeProperty(this, md);
            else if (propName.equals("ReadOnly"))                         return new IsReadOnlyProperty(this, md);
            else if (propName.equals("ExclusiveLocker"))                  return new ExclusiveLockerProperty(this, md);
            else if (propName.equals("NonExclusiveLockers"))              return new NonExclusiveLockersProperty(this, md);
            else if (propName.equals("ShareState"))                       return new ShareStateProperty(this, md);
            else if (propName.equals("ItemDeletedTime"))                  return new ItemDeletedTimeProperty(this, md);
            else if (propName.equals("ItemDeletedUserID"))                return new ItemDeletedByProperty(this, md);
            else if (propName.equals("FlagUserList"))                     return new FlaggedByUsersProperty(this, md);
            else if (propName.equals("ReadStatusUserList"))               return new UnreadByUsersProperty(this, md);
            else if (propName.equals("Name"))                             return new NameProperty(this, md);
            else if (propName.equals("ID"))                               return new IDProperty(this, md);
            else if (propName.equals("ModifiedTime"))                     return new ModifiedTimeProperty(this, md);
            else if (propName.equals("ModifiedUserID"))                   return new ModifiedByProperty(this, md);
            else if (propName.equals("ExternalReference"))                return new ExternalReferenceProperty(this, md);
            else if (propName.equals("NotificationCount"))                return new NotificationCountProperty(this, md);
            else if (propName.equals("NotificationIDs"))                  return new NotificationIDsProperty(this, md);
            else if (propName.equals("GlobalID"))                         return new GlobalIDProperty(this, md);
            else if (propName.equals("Path"))                             return new PathProperty(this, md);
            else if (propName.equals("TestID"))                           return new TestIDProperty(this, md);
            else if (propName.equals("Description"))                      return new ContentProperty(this, md);
            else if (propName.equals("ExternalID"))                       return new ExternalIDProperty(this, md);
            else if (propName.equals("ExternalURL"))                      return new ExternalURLProperty(this, md);
            else if (propName.equals("ParentID"))                         return new ParentIDProperty(this, md);
            else                                                          return super.getProperty(md);
        }


        //// Inner Type Classes ////

        @Override
        protected com.cylavan.PropertyCollection newPropertyCollection(Property[] pa) { return new PropertyCollection(this, pa); }

        /**
         * Field initializers run after super(tp, pa) returns, so every find call below runs
         * against a superclass that has already received the property array. Each cast must match
         * the class getProperty built for that name, or construction throws ClassCastException.
         */
        public static class PropertyCollection extends Item.Type.PropertyCollection
        {
            /**
             * Fields keep the internal names used by the server, so a field name can differ from
             * its key: FLAGGED_BY_USERS reads "FlagUserList" and CREATED_BY reads "CreatedUserID".
             */
            public final NameProperty NAME = (NameProperty)find("Name");

            public final IDProperty ID =
                (IDProperty)find("ID");

            /**
             * Backs Test.getTestID; getProperty must have built this name as a TestIDProperty for
             * the cast to hold.
             */
            public final TestIDProperty TEST_ID = (TestIDProperty)find("TestID");

            public final NotificationCountProperty NOTIFICATION_COUNT =
                (NotificationCountProperty) find("NotificationCount");

            public final NotificationIDsProperty NOTIFICATION_IDS =
                (NotificationIDsProperty) find("NotificationIDs");

            public final AttachmentCountProperty ATTACHMENT_COUNT = (AttachmentCountProperty) find("AttachmentCount");

            public final AttachmentIDsProperty ATTACHMENT_IDS = (AttachmentIDsProperty) find("AttachmentIDs");

            public final AttachmentNamesProperty ATTACHMENT_NAMES = (AttachmentNamesProperty) find("AttachmentNames");

            public final FlaggedByUsersProperty FLAGGED_BY_USERS =
                (FlaggedByUsersProperty) find("FlagUserList");

            public final CreatedTimeProperty CREATED_TIME =
                (CreatedTimeProperty) find("CreatedTime");

            public final CreatedByProperty CREATED_BY =
                (CreatedByProperty) find("CreatedUserID");

            public final DeletedTimeProperty DELETED_TIME =
                (DeletedTimeProperty) find("DeletedTime");

            public final DeletedByProperty DELETED_BY =
                (DeletedByProperty) find("DeletedUserID");

            public final ModifiedTimeProperty MODIFIED_TIME =
                (ModifiedTimeProperty) find("ModifiedTime");

            public final ModifiedByProperty MODIFIED_BY =
                (ModifiedByProperty) find("ModifiedUserID");

            public final EndModifiedTimeProperty END_MODIFIED_TIME =
                (EndModifiedTimeProperty) find("EndModifiedTime");

            public final RevisionNumberProperty REVISION_NUMBER =
                (RevisionNumberProperty) find("RevisionNumber");

            public final RevisionFlagsProperty REVISION_FLAGS =
                (RevisionFlagsProperty) find("RevisionFlags");

            public final ShortCommentProperty SHORT_COMMENT =
                    (ShortCommentProperty) find("ShortComment");

            public final CommentIDProperty COMMENT_ID =
                    (CommentIDProperty) find("CommentID");

            public final DotNotationProperty DOT_NOTATION =
                    (DotNotationProperty) find("DotNotation");

            public final CommentProperty COMMENT =
                    (CommentProperty) find("Comment");

            public final ConfigurationTimeProperty CONFIGURATION_TIME =
                    (ConfigurationTimeProperty) find("ConfigurationTime");

            public final IsReadOnlyProperty IS_READ_ONLY =
                    (IsReadOnlyProperty) find("ReadOnly");

            public final ExclusiveLockerProperty EXCLUSIVE_LOCKER =
                    (ExclusiveLockerProperty) find("ExclusiveLocker");

            public final NonExclusiveLockersProperty NON_EXCLUSIVE_LOCKERS =
                    (NonExclusiveLockersProperty) find("NonExclusiveLockers");

            public final ShareStateProperty SHARE_STATE =
                    (ShareStateProperty) find("ShareState");

            public final ItemDeletedTimeProperty ITEM_DELETED_TIME =
                    (ItemDeletedTimeProperty) find("ItemDeletedTime");

            public final ItemDeletedByProperty ITEM_DELETED_BY =
                    (ItemDeletedByProperty) find("ItemDeletedUserID");

            public final UnreadByUsersProperty UNREAD_BY_USERS =
                    (UnreadByUsersProperty) find("ReadStatusUserList");

            public final GlobalIDProperty GLOBAL_ID =
                (GlobalIDProperty) find("GlobalID");

            /**
             * Read by getPath and written by setPath on the live item.
             */
            public final PathProperty PATH = (PathProperty)find("Path");

            /**
             * Typed as ContentProperty, which the DescriptionProperty built by getProperty
             * satisfies because it extends ContentProperty.
             */
            public final ContentProperty DESCRIPTION = (ContentProperty)find("Description");

            public final ExternalIDProperty EXTERNAL_ID = (ExternalIDProperty)find("ExternalID");

            public final ExternalURLProperty EXTERNAL_URL = (ExternalURLProperty)find("ExternalURL");

            public final ParentIDProperty PARENT_ID = (ParentIDProperty)find("ParentID");

            protected PropertyCollection(Type tp, Property[] pa)
            {
                super(tp, pa);
            }
        }

        /**
         * Returns null, so this type offers no assignable property to callers that ask for one.
         */
        @Override
        public Property getAssignableProperty()
        {
            return null;
        }
    }
    //// Property Definitions End ////

    public static Test create(Folder folder)
    {
        // Gets the TEST entry from the server's type registry for the folder and asks it to create
        // the item there; the cast assumes that type's createItem returns a Test.
        return (Test)folder.getServer().getTypes().TEST.createItem(folder);
    }

    /**
     * The cast holds because Test.Type overrides newPropertyCollection to build
     * Test.Type.PropertyCollection; it fails if getType() returns a type other than Test.Type.
     */
    public Test.Type.PropertyCollection getProperties()  { return (Test.Type.PropertyCollection)getType().getProperties(); }

    public Test(Test toCopy)
    {
        super(toCopy);
        setLast();
    }

    /**
     * Package-private; the "Test" string ties the item to the type named by Type.NAME.
     */
    Test(Server s, View v)
    {
        super("Test", s, v);
    }

    /**
     * Every accessor resolves its property through getProperties() on each call rather than
     * caching it on the item.
     */
    public String getPath()                           { return getStringValue(getProperties().PATH); }
    public void setPath(String v)                     { setValue(getProperties().PATH, v); }

    public String getName()                           { return getStringValue(getProperties().NAME); }
    /**
     * Returns the value as an int through getIntegerValue; like the cache wrapper, the item has no
     * setter for TestID.
     */
    public int    getTestID()                         { return getIntegerValue(getProperties().TEST_ID); }
    public void setName(String v)                     { setValue(getProperties().NAME, v); }

    /**
     * getValue returns a general value, cast here to Content, so the stored Description value must
     * be Content or null.
     */
    public Content getDescription()                   { return (Content)getValue(getProperties().DESCRIPTION); }
    public void setDescription(Content v)             { setValue(getProperties().DESCRIPTION, v); }

    @Override
    WebCacheLiveObject getProxy(ArtifactCacheManager.Context context) {
        return new WebCacheTest(context, this);
    }
}

package com.cylavan;

import com.cylavan.util.DateTime;
import com.cylavan.util.TimeSpan;

/**  An artifact representing a test execution run.  The <code>TestRun</code>
  * artifact stores the results of an execution of tests: its name and
  * description, the product, version and build under test, and the
  * execution details and status. */
public class TestRun extends Item {
  /**
   * Describes the TestRun item type: which property class is built for each server property name,
   * and which collection class holds the resulting properties.
   */
  public static final class Type extends Item.Type {
    //------------------------------------------------------------------------
    //--- Constructors and Properties ----------------------------------------
    //------------------------------------------------------------------------

    protected Type(Server server, com.cylavan.Type.MetaData metaData) {
    super(server, metaData);
    }

    /**
     * Maps a property's internal name to the property class built for it. Names are tested top to
     * bottom and the first match returns, so if a name is tested twice, only the earlier branch
     * can return. Any name not listed falls through to Item.Type.getProperty. Removing a branch
     * therefore changes which class is built for that name; it does not drop the property.
     */
    protected Property getProperty(Property.MetaData metaData) {
    String internalName = metaData.getInternalName();
    // The class returned for each name must be castable to the type the matching
    // PropertyCollection field casts to, or building the collection fails. For example,
    // "Description" yields DescriptionProperty, which extends ContentProperty, so the DESCRIPTION
    // field's cast to ContentProperty holds.
    if (internalName.equals("Name"))
        return new LiveObject.Type.NameProperty(this, metaData);
    else if (internalName.equals("Description"))
        return new TestRun.Type.DescriptionProperty(this, metaData);
    else if (internalName.equals("CreatedTime"))
        return new LiveObject.Type.CreatedTimeProperty(this, metaData);
    else if (internalName.equals("CreatedUserID"))
        return new LiveObject.Type.CreatedByProperty(this, metaData);
    else if (internalName.equals("DeletedTime"))
        return new LiveObject.Type.DeletedTimeProperty(this, metaData);
    else if (internalName.equals("DeletedUserID"))
        return new LiveObject.Type.DeletedByProperty(this, metaData);
    else if (internalName.equals("EndModifiedTime"))
        return new TrackedObject.Type.EndModifiedTimeProperty(this, metaData);
    else if (internalName.equals("RevisionNumber"))
        return new VersionedObject.Type.RevisionNumberProperty(this, metaData);
    else if (internalName.equals("RevisionFlags"))
        return new VersionedObject.Type.RevisionFlagsProperty(this, metaData);
    else if (internalName.equals("ShortComment"))
        return new VersionedObject.Type.ShortCommentProperty(this, metaData);
    else if (internalName.equals("CommentID"))
        return new VersionedObject.Type.CommentIDProperty(this, metaData);
    else if (internalName.equals("AttachmentCount"))
        return new ViewMember.Type.AttachmentCountProperty(this, metaData);
    else if (internalName.equals("AttachmentIDs"))
        return new ViewMember.Type.AttachmentIDsProperty(this, metaData);
    else if (internalName.equals("AttachmentNames"))
        return new ViewMember.Type.AttachmentNamesProperty(this, metaData);
    else if (internalName.equals("DotNotation"))
        return new ViewMember.Type.DotNotationProperty(this, metaData);
    else if (internalName.equals("Comment"))
        return new ViewMember.Type.CommentProperty(this, metaData);
    else if (internalName.equals("ConfigurationTime"))
        return new ViewMember.Type.ConfigurationTimeProperty(this, metaData);
    else if (internalName.equals("ReadOnly"))
        return new ViewMember.Type.IsReadOnlyProperty(this, metaData);
    else if (internalName.equals("ExclusiveLocker"))
        return new ViewMember.Type.ExclusiveLockerProperty(this, metaData);
    else if (internalName.equals("NonExclusiveLockers"))
        return new ViewMember.Type.NonExclusiveLockersProperty(this, metaData);
    else if (internalName.equals("BranchOnChange"))
        return new ViewMember.Type.IsBranchOnChangeProperty(this, metaData);
    else if (internalName.equals("BranchState"))
        return new TypedResource.Type.BranchStateProperty(this, metaData);
    else if (internalName.equals("ShareState"))
        return new ViewMember.Type.ShareStateProperty(this, metaData);
    else if (internalName.equals("ItemDeletedTime"))
        return new ViewMember.Type.ItemDeletedTimeProperty(this, metaData);
    else if (internalName.equals("ItemDeletedUserID"))
        return new ViewMember.Type.ItemDeletedByProperty(this, metaData);
    else if (internalName.equals("FlagUserList"))
        return new ViewMember.Type.FlaggedByUsersProperty(this, metaData);
    else if (internalName.equals("ReadStatusUserList"))
        return new ViewMember.Type.UnreadByUsersProperty(this, metaData);
    else if (internalName.equals("Name"))
        return new LiveObject.Type.NameProperty(this, metaData);
    else if (internalName.equals("ID"))
        return new TypedResource.Type.IDProperty(this, metaData);
    else if (internalName.equals("ModifiedTime"))
        return new TrackedObject.Type.ModifiedTimeProperty(this, metaData);
    else if (internalName.equals("ModifiedUserID"))
        return new TrackedObject.Type.ModifiedByProperty(this, metaData);
    else if (internalName.equals("ExternalReference"))
        return new Item.Type.ExternalReferenceProperty(this, metaData);
    else if (internalName.equals("NotificationCount"))
        return new Item.Type.NotificationCountProperty(this, metaData);
    else if (internalName.equals("NotificationIDs"))
        return new Item.Type.NotificationIDsProperty(this, metaData);
    else if (internalName.equals("RootObjectID"))
        return new ViewMember.Type.RootObjectIDProperty(this, metaData);
    else if (internalName.equals("ParentObjectID"))
        return new ViewMember.Type.ParentObjectIDProperty(this, metaData);
    else if (internalName.equals("ParentRevision"))
        return new ViewMember.Type.ParentBranchRevisionProperty(this, metaData);
    else if (internalName.equals("PathRevision"))
        return new ViewMember.Type.ParentBranchLengthProperty(this, metaData);
    else if (internalName.equals("ViewID"))
        return new TypedResource.Type.ViewProperty(this, metaData);
    else if (internalName.equals("GlobalID"))
        return new LiveObject.Type.GlobalIDProperty(this, metaData);
    else if (internalName.equals(TestNameProperty.NAME))
        return new TestNameProperty(this, metaData);
    else if (internalName.equals("Description"))
        return new ContentProperty(this, metaData);
    else if (internalName.equals("ExternalID"))
        return new ViewMember.Type.ExternalIDProperty(this, metaData);
    else if (internalName.equals("ExternalURL"))
        return new ViewMember.Type.ExternalURLProperty(this, metaData);
    else if (internalName.equals(StatusProperty.NAME))
        return new StatusProperty(this, metaData);
    else if (internalName.equals(StatusReasonProperty.NAME))
        return new StatusReasonProperty(this, metaData);
    else if (internalName.equals(ProductProperty.NAME))
        return new ProductProperty(this, metaData);
    else if (internalName.equals(ExecutedByProperty.NAME))
        return new ExecutedByProperty(this, metaData);
    else if (internalName.equals(TestVersionProperty.NAME))
        return new TestVersionProperty(this, metaData);
    else if (internalName.equals(BuildProperty.NAME))
        return new BuildProperty(this, metaData);
    else if (internalName.equals(IsBlockedProperty.NAME))
        return new IsBlockedProperty(this, metaData);
    else if (internalName.equals(ExecutedAtProperty.NAME))
        return new ExecutedAtProperty(this, metaData);
    else if (internalName.equals(DurationProperty.NAME))
        return new DurationProperty(this, metaData);
    else if (internalName.equals(TestRunIDProperty.NAME))
        return new TestRunIDProperty(this, metaData);
    else
        return super.getProperty(metaData);
    }

    /**
     * Overridden so the collection built for this type is a TestRun.Type.PropertyCollection. The
     * cast in TestRun.getProperties depends on this.
     */
    protected com.cylavan.PropertyCollection newPropertyCollection(Property[] properties)
    {
    return new TestRun.Type.PropertyCollection(this, properties);
    }

    /**  The name of this type. */
    public static final String NAME = "TestRun";

    //------------------------------------------------------------------------
    //--- Property Collection ------------------------------------------------
    //------------------------------------------------------------------------

    public static class PropertyCollection extends Item.Type.PropertyCollection {
    /**
     * Java runs the field initializers below only after this super call returns, so each find sees
     * the properties passed in here. If find returns null for a name, that field is simply null,
     * since casting null never fails in Java.
     */
    protected PropertyCollection(Type type, Property[] properties) {
        super(type, properties);
    }

    /**  The name of this <code>TestRun</code>. */
    public final LiveObject.Type.NameProperty NAME =
        (LiveObject.Type.NameProperty) find("Name");

    /**  The name of the test involved in this <code>TestRun</code>. */
    public final TestNameProperty TEST_NAME =
        (TestNameProperty) find(TestNameProperty.NAME);

    /**  The product associated with this <code>TestRun</code>. */
    public final ProductProperty PRODUCT =
        (ProductProperty) find(ProductProperty.NAME);

    /**  The version associated with this <code>TestRun</code>. */
    public final TestVersionProperty TEST_VERSION =
        (TestVersionProperty) find(TestVersionProperty.NAME);

    /**  The build label associated with this <code>TestRun</code>. */
    public final BuildProperty BUILD =
        (BuildProperty) find(BuildProperty.NAME);

    /**  The name of the person who executed this <code>TestRun</code>. */
    public final ExecutedByProperty EXECUTED_BY =
        (ExecutedByProperty) find(ExecutedByProperty.NAME);

    /**  The date/time this <code>TestRun</code> was executed. */
    public final ExecutedAtProperty EXECUTED_AT =
        (ExecutedAtProperty) find(ExecutedAtProperty.NAME);

    /**  The reason for the status of this <code>TestRun</code>. */
    public final StatusReasonProperty STATUS_REASON =
        (StatusReasonProperty) find(StatusReasonProperty.NAME);

    /**  The status associated with this <code>TestRun</code>. */
    public final StatusProperty STATUS =
        (StatusProperty) find(StatusProperty.NAME);

    /**  The description of this <code>TestRun</code>, stored as a
      * <code>Content</code>. */
    public final ContentProperty DESCRIPTION =
        (ContentProperty) find("Description");

    /**  Flag indicating if this <code>TestRun</code> is blocked. */
    public final IsBlockedProperty IS_BLOCKED =
        (IsBlockedProperty) find(IsBlockedProperty.NAME);

    /**  The time it took to execute this <code>TestRun</code>. */
    public final DurationProperty DURATION =
        (DurationProperty) find(DurationProperty.NAME);

    /**  The ID associated with this test run. */
    public final TestRunIDProperty TEST_RUN_ID =
        (TestRunIDProperty) find(TestRunIDProperty.NAME);

    /**  The ID of this <code>TestRun</code>. */
    public final TypedResource.Type.IDProperty ID =
        (TypedResource.Type.IDProperty) find("ID");

    /**  The number of notifications for this <code>TestRun</code>. */
    public final Item.Type.NotificationCountProperty NOTIFICATION_COUNT =
        (Item.Type.NotificationCountProperty) find("NotificationCount");

    /**  The IDs of the notifications on this <code>TestRun</code>. */
    public final Item.Type.NotificationIDsProperty NOTIFICATION_IDS =
        (Item.Type.NotificationIDsProperty) find("NotificationIDs");

    /**  The number of attachments to this item. */
    public final ViewMember.Type.AttachmentCountProperty ATTACHMENT_COUNT =
        (ViewMember.Type.AttachmentCountProperty) find("AttachmentCount");

    /**  The IDs of the attachments to this item. */
    public final ViewMember.Type.AttachmentIDsProperty ATTACHMENT_IDS =
        (ViewMember.Type.AttachmentIDsProperty) find("AttachmentIDs");

    /**  The names of the attachments to this item. */
    public final ViewMember.Type.AttachmentNamesProperty ATTACHMENT_NAMES =
        (ViewMember.Type.AttachmentNamesProperty) find("AttachmentNames");

    /**  The users who have flagged this item. */
    public final ViewMember.Type.FlaggedByUsersProperty FLAGGED_BY_USERS =
        (ViewMember.Type.FlaggedByUsersProperty) find("FlagUserList");

    /**  The time this item was created. */
    public final LiveObject.Type.CreatedTimeProperty CREATED_TIME =
        (LiveObject.Type.CreatedTimeProperty) find("CreatedTime");

    /**  The user who created this item. */
    public final LiveObject.Type.CreatedByProperty CREATED_BY =
        (LiveObject.Type.CreatedByProperty) find("CreatedUserID");

    /**  The time this item was deleted. */
    public final LiveObject.Type.DeletedTimeProperty DELETED_TIME =
        (LiveObject.Type.DeletedTimeProperty) find("DeletedTime");

    /**  The user who deleted this item. */
    public final LiveObject.Type.DeletedByProperty DELETED_BY =
        (LiveObject.Type.DeletedByProperty) find("DeletedUserID");

    /**  The time this item was modified. */
    public final TrackedObject.Type.ModifiedTimeProperty MODIFIED_TIME =
        (TrackedObject.Type.ModifiedTimeProperty) find("ModifiedTime");

    /**  The user who last modified this item. */
    public final TrackedObject.Type.ModifiedByProperty MODIFIED_BY =
        (TrackedObject.Type.ModifiedByProperty) find("ModifiedUserID");

    /**  The end modified time of this item. */
    public final TrackedObject.Type.EndModifiedTimeProperty END_MODIFIED_TIME =
        (TrackedObject.Type.EndModifiedTimeProperty) find("EndModifiedTime");

    /**  The revision number of the item. */
    public final VersionedObject.Type.RevisionNumberProperty REVISION_NUMBER =
        (VersionedObject.Type.RevisionNumberProperty) find("RevisionNumber");

    /**  The revision flags of the item. */
    public final VersionedObject.Type.RevisionFlagsProperty REVISION_FLAGS =
        (VersionedObject.Type.RevisionFlagsProperty) find("RevisionFlags");

    /**  The short comment of the item. */
    public final VersionedObject.Type.ShortCommentProperty SHORT_COMMENT =
        (VersionedObject.Type.ShortCommentProperty) find("ShortComment");

    /**  The ID of the long comment of the item. */
    public final VersionedObject.Type.CommentIDProperty COMMENT_ID =
        (VersionedObject.Type.CommentIDProperty) find("CommentID");

    /**  The dot notation of this item. */
    public final ViewMember.Type.DotNotationProperty DOT_NOTATION =
        (ViewMember.Type.DotNotationProperty) find("DotNotation");

    /**  The comment for this item. */
    public final ViewMember.Type.CommentProperty COMMENT =
        (ViewMember.Type.CommentProperty) find("Comment");

    /**  The configuration time of this item. */
    public final ViewMember.Type.ConfigurationTimeProperty CONFIGURATION_TIME =
        (ViewMember.Type.ConfigurationTimeProperty) find("ConfigurationTime");

    /**  The flag indicating that the item is read-only. */
    public final ViewMember.Type.IsReadOnlyProperty IS_READ_ONLY =
        (ViewMember.Type.IsReadOnlyProperty) find("ReadOnly");

    /**  The user who exclusively locked this item. */
    public final ViewMember.Type.ExclusiveLockerProperty EXCLUSIVE_LOCKER =
        (ViewMember.Type.ExclusiveLockerProperty) find("ExclusiveLocker");

    /**  The users who have non-exclusively locked this item. */
    public final ViewMember.Type.NonExclusiveLockersProperty NON_EXCLUSIVE_LOCKERS =
        (ViewMember.Type.NonExclusiveLockersProperty) find("NonExclusiveLockers");

    /**  The branch on change flag for this item. */
    public final ViewMember.Type.IsBranchOnChangeProperty IS_BRANCH_ON_CHANGE =
        (ViewMember.Type.IsBranchOnChangeProperty) find("BranchOnChange");

    /**  The branch state of this item. */
    public final TypedResource.Type.BranchStateProperty BRANCH_STATE =
        (TypedResource.Type.BranchStateProperty) find("BranchState");

    /**  The share state of this item. */
    public final ViewMember.Type.ShareStateProperty SHARE_STATE =
        (ViewMember.Type.ShareStateProperty) find("ShareState");

    /**  The time this item was deleted in the view. */
    public final ViewMember.Type.ItemDeletedTimeProperty ITEM_DELETED_TIME =
        (ViewMember.Type.ItemDeletedTimeProperty) find("ItemDeletedTime");

    /**  The user who deleted this item in the view. */
    public final ViewMember.Type.ItemDeletedByProperty ITEM_DELETED_BY =
        (ViewMember.Type.ItemDeletedByProperty) find("ItemDeletedUserID");

    /**  The users who have not read this item. */
    public final ViewMember.Type.UnreadByUsersProperty UNREAD_BY_USERS =
        (ViewMember.Type.UnreadByUsersProperty) find("ReadStatusUserList");

    /**  The ID of the root object of this item. */
    public final ViewMember.Type.RootObjectIDProperty ROOT_OBJECT_ID =
        (ViewMember.Type.RootObjectIDProperty) find("RootObjectID");

    /**  The ID of the object from which this item branched. */
    public final ViewMember.Type.ParentObjectIDProperty PARENT_OBJECT_ID =
        (ViewMember.Type.ParentObjectIDProperty) find("ParentObjectID");

    /**  The revision from which this item branched. */
    public final ViewMember.Type.ParentBranchRevisionProperty PARENT_BRANCH_REVISION =
        (ViewMember.Type.ParentBranchRevisionProperty) find("ParentRevision");

    /**  The length of the branch path of this item. */
    public final ViewMember.Type.ParentBranchLengthProperty PARENT_BRANCH_LENGTH =
        (ViewMember.Type.ParentBranchLengthProperty) find("PathRevision");

    /**  The view of this item. */
    public final TypedResource.Type.ViewProperty VIEW =
        (TypedResource.Type.ViewProperty) find("ViewID");

    /**  The Global ID of this <code>TestRun</code>. */
    public final LiveObject.Type.GlobalIDProperty GLOBAL_ID =
        (LiveObject.Type.GlobalIDProperty) find("GlobalID");

    /**  The external ID of this <code>TestRun</code>. */
    public final ViewMember.Type.ExternalIDProperty EXTERNAL_ID =
        (ViewMember.Type.ExternalIDProperty) find("ExternalID");

    /**  The external URL of this <code>TestRun</code>. */
    public final ViewMember.Type.ExternalURLProperty EXTERNAL_URL =
        (ViewMember.Type.ExternalURLProperty) find("ExternalURL");

    } // end PropertyCollection

    //------------------------------------------------------------------------
    //--- Checked Property Types ---------------------------------------------
    //------------------------------------------------------------------------

    /**  The test name property of a <code>TestRun</code>. */
    public static final class TestNameProperty extends TextProperty {
    /**
     * Must equal the internal name tested in Type.getProperty and the name the web cache setters
     * pass to setValue, because all of them identify the property by this string. The same holds
     * for every NAME constant below.
     */
    public static final String NAME = "TestName";

    /**
     * Package-private, so only code in com.cylavan can build one. Type.getProperty is where these
     * are built for this type.
     */
    TestNameProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
    }
    }

    /**  The status property of a <code>TestRun</code>. */
    public static final class StatusProperty extends TextProperty {
    public static final String NAME = "Status";

    StatusProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
    }
    }

    /**  The status reason property of a <code>TestRun</code>. */
    public static final class StatusReasonProperty extends TextProperty {
    public static final String NAME = "StatusReason";

    StatusReasonProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
    }
    }

    /**  The product property of a <code>TestRun</code>. */
    public static final class ProductProperty extends TextProperty {
    public static final String NAME = "Product";

    ProductProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
    }
    }

    /**  The executed by property of a <code>TestRun</code>. */
    public static final class ExecutedByProperty extends TextProperty {
    public static final String NAME = "ExecutedBy";

    ExecutedByProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
    }
    }

    /**  The version string property of a <code>TestRun</code>. */
    public static final class TestVersionProperty extends TextProperty {
    public static final String NAME = "TestVersion";

    TestVersionProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
    }
    }

    /**  The build string property of a <code>TestRun</code>. */
    public static final class BuildProperty extends TextProperty {
    public static final String NAME = "Build";

    BuildProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
    }
    }

    /**  The execution date/time property of a <code>TestRun</code>. */
    public static final class ExecutedAtProperty
        extends DateTimeProperty {
    public static final String NAME = "ExecutedAt";

    ExecutedAtProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
    }
    }

    /**  The blocked property of a <code>TestRun</code>. */
    public static final class IsBlockedProperty
        extends BooleanProperty {
    public static final String NAME = "IsBlocked";

    IsBlockedProperty(Type type, Property.MetaData metaData) {
        // Unlike the other property classes here, this one hands the superclass the result of
        // BooleanProperty.fixup rather than the metadata it received.
        super(type, BooleanProperty.fixup(metaData));
    }
    }

    /**  The test duration property of a <code>TestRun</code>. */
    public static final class DurationProperty
        extends TimeSpanProperty {
    public static final String NAME = "Duration";

    DurationProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
    }
    }

    /**  The description property of a <code>TestRun</code>, stored as a
      * <code>Content</code>. */
    public static final class DescriptionProperty
        extends ContentProperty {
    /**
     * The same "Description" string is written as a literal in Type.getProperty, in the
     * DESCRIPTION field's find, and here. Changing one without the others breaks the lookup.
     */
    public static final String NAME = "Description";

    DescriptionProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
    }
    }

    /**  The test run ID property of a <code>TestRun</code>. */
    public static final class TestRunIDProperty
        extends IntegerProperty {
    /**
     * Kept read-only on the item: TestRun and its web cache wrapper expose a getter for this value
     * but no setter.
     */
    public static final String NAME = "TestRunID";

    TestRunIDProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
    }
    }

    /**
     * Returns null, so no property of this type is reported as the assignable one.
     */
    public Property getAssignableProperty() {
    return null;
    }
  }

    //------------------------------------------------------------------------

    public TestRun.Type.PropertyCollection getProperties() {
    // The cast holds because Type.newPropertyCollection always builds a
    // TestRun.Type.PropertyCollection for this type.
    return (TestRun.Type.PropertyCollection) getType().getProperties();
    }

    /**  Return the Name of this <code>TestRun</code>.
      * @return the Name of this <code>TestRun</code>. */
    public String getName() {
    return getStringValue(getProperties().NAME);
    }
    /**  Set the Name of this <code>TestRun</code>.
      * @param value   the new Name of this <code>TestRun</code>. */
    public void setName(String value) {
    setValue(getProperties().NAME, value);
    }

    /**  Return the TestName of this <code>TestRun</code>.
      * @return the TestName of this <code>TestRun</code>. */
    public String getTestName() {
    return getStringValue(getProperties().TEST_NAME);
    }
    /**  Set the TestName of this <code>TestRun</code>.
      * @param value   the new TestName of this <code>TestRun</code>. */
    public void setTestName(String value) {
    setValue(getProperties().TEST_NAME, value);
    }

    /**  Return the TestRunID of this <code>TestRun</code>.
      * @return the TestRunID of this <code>TestRun</code>. */
    public int getTestRunID() {
    // There is no setTestRunID on TestRun or on WebCacheTestRun, so this value is only read
    // through this class.
    return getIntegerValue(getProperties().TEST_RUN_ID);
    }

    /**  Return the Product of this <code>TestRun</code>.
      * @return the Product of this <code>TestRun</code>. */
    public String getProduct() {
    return getStringValue(getProperties().PRODUCT);
    }
    /**  Set the Product of this <code>TestRun</code>.
      * @param value   the new Product of this <code>TestRun</code>. */
    public void setProduct(String value) {
    setValue(getProperties().PRODUCT, value);
    }

    /**  Return the TestVersion of this <code>TestRun</code>.
      * @return the TestVersion of this <code>TestRun</code>. */
    public String getTestVersion() {
    return getStringValue(getProperties().TEST_VERSION);
    }
    /**  Set the TestVersion of this <code>TestRun</code>.
      * @param value   the new TestVersion of this <code>TestRun</code>. */
    public void setTestVersion(String value) {
    setValue(getProperties().TEST_VERSION, value);
    }

    /**  Return the Build of this <code>TestRun</code>.
      * @return the Build of this <code>TestRun</code>. */
    public String getBuild() {
    return getStringValue(getProperties().BUILD);
    }   
    /**  Set the Build of this <code>TestRun</code>.
      * @param value   the new Build of this <code>TestRun</code>. */
    public void setBuild(String value) {
    setValue(getProperties().BUILD, value);
    }   

    /**  Return the ExecutedBy of this <code>TestRun</code>.
      * @return the ExecutedBy of this <code>TestRun</code>. */
    public String getExecutedBy() {
    return getStringValue(getProperties().EXECUTED_BY);
    }
    /**  Set the ExecutedBy of this <code>TestRun</code>.
      * @param value   the new ExecutedBy of this <code>TestRun</code>. */
    public void setExecutedBy(String value) {
    setValue(getProperties().EXECUTED_BY, value);
    }

    /**  Return the ExecutedAt of this <code>TestRun</code>.
      * @return the ExecutedAt of this <code>TestRun</code>. */
    public DateTime getExecutedAt() {
    return getDateTimeValue(getProperties().EXECUTED_AT);
    }
    /**  Set the ExecutedAt of this <code>TestRun</code>.
      * @param value   the new ExecutedAt of this <code>TestRun</code>. */
    public void setExecutedAt(DateTime value) {
    setValue(getProperties().EXECUTED_AT, value);
    }

    /**  Return the Status of this <code>TestRun</code>.
      * @return the Status of this <code>TestRun</code>. */
    public String getStatus() {
    return getStringValue(getProperties().STATUS);
    }
    /**  Set the Status of this <code>TestRun</code>.
      * @param value   the new Status of this <code>TestRun</code>. */
    public void setStatus(String value) {
    setValue(getProperties().STATUS, value);
    }

    /**  Return the StatusReason of this <code>TestRun</code>.
      * @return the StatusReason of this <code>TestRun</code>. */
    public String getStatusReason() {
    return getStringValue(getProperties().STATUS_REASON);
    }
    /**  Set the StatusReason of this <code>TestRun</code>.
      * @param value   the new StatusReason of this <code>TestRun</code>. */
    public void setStatusReason(String value) {
    setValue(getProperties().STATUS_REASON, value);
    }

    /**  Return the Description of this <code>TestRun</code>.
      * @return the Description of this <code>TestRun</code>. */
    public Content getDescription() {
    // getValue returns an untyped object. The cast matches the ContentProperty type of the
    // DESCRIPTION field.
    return (Content) getValue(getProperties().DESCRIPTION);
    }
    /**  Set the Description of this <code>TestRun</code>.
      * @param value   the new Description of this <code>TestRun</code>. */
    public void setDescription(Content value) {
    setValue(getProperties().DESCRIPTION, value);
    }

    /**  Return whether this <code>TestRun</code> is blocked.
      * @return the Blocked flag of this <code>TestRun</code>. */
    public boolean isBlocked() {
    return getBooleanValue(getProperties().IS_BLOCKED);
    }
    /**  Set whether this <code>TestRun</code> is blocked.
      * @param value   the new Blocked flag of this <code>TestRun</code>. */
    public void setBlocked(boolean value) {
    // Booleans and time spans go through the typed setters setBooleanValue and setTimeSpanValue.
    // Text, date and content values use the generic setValue.
    setBooleanValue(getProperties().IS_BLOCKED, value);
    }

    /**  Return the Duration of this <code>TestRun</code>.
      * @return the Duration of this <code>TestRun</code>. */
    public TimeSpan getDuration() {
    return getTimeSpanValue(getProperties().DURATION);
    }
    /**  Set the Duration of this <code>TestRun</code>.
      * @param value   the new Duration of this <code>TestRun</code>. */
    public void setDuration(TimeSpan value) {
    setTimeSpanValue(getProperties().DURATION, value);
    }

    /** Create a new <code>TestRun</code>.
      * @param folder   the folder in which the <code>TestRun</code> will be located
      * @return  the new <code>TestRun</code> object */
    public static TestRun create(Folder folder) {
    // Creation goes through the server's registered TEST_RUN type, not the package-private
    // constructor below. The cast relies on that type's createItem building a TestRun.
    return (TestRun)(folder.getServer().getTypes().TEST_RUN.createItem(folder));
    }

    /**  Create a new <code>TestRun</code> in a specified view.
      * @param server          the server
      * @param view            the view in which the <code>TestRun</code> will be located */
    TestRun(Server server, View view) {
    // Passes the type name so the new item is bound to the server's TestRun type.
    super(TestRun.Type.NAME, server, view);
    }
    
    //------------------------------------------------------------------------
    
    public static class WebCacheTestRun extends WebCacheItem {
    
    /**
     * Looks up the type by TestRun.Type.NAME and casts it to WebCacheItemType. The result of
     * WebCacheItem.create is then cast to WebCacheTestRun, so the item that type produces must be
     * this wrapper class.
     */
    public static WebCacheTestRun create(
        ArtifactCacheManager.Context context,
        Folder.WebCacheFolder folder)
    {
        return (WebCacheTestRun) WebCacheItem.create(
        context, folder,
        (Item.Type.WebCacheItemType) context.getServer().findType(TestRun.Type.NAME));
    }

    /**
     * Wraps an existing TestRun. The getters below read from it through m_liveObject.
     */
    WebCacheTestRun(ArtifactCacheManager.Context context, TestRun testRun) {
        super(context, testRun);
    }

    //--------------------------------------------------------------------

    public int getTestRunID() { return ((TestRun) m_liveObject).getTestRunID(); }

    /**
     * Getters in this wrapper read through the wrapped TestRun. Setters instead pass a property
     * name string to setValue, and each string must match the internal name mapped in
     * Type.getProperty.
     */
    public String getTestName() { return ((TestRun) m_liveObject).getTestName(); }
    public void setTestName(String value) {
        setValue(TestRun.Type.TestNameProperty.NAME, value);
    }

    /**
     * A null description is returned as null, not wrapped. Any other value is wrapped in a new
     * WebCacheContent on every call, so two calls never return the same wrapper object.
     */
    public Content.WebCacheContent getDescription() {
        Content content = ((TestRun) m_liveObject).getDescription();
        return content != null ? new Content.WebCacheContent(getContext(), content) : null;
    }
    public void setDescription(Content.WebCacheContent value) {
        setValue(TestRun.Type.DescriptionProperty.NAME, value);
    }

    public String getName() { return ((TestRun) m_liveObject).getName(); }
    public void setName(String value) {
        // Written as a literal rather than a constant. It must stay equal to the "Name" tested in
        // Type.getProperty and found by the NAME field.
        setValue("Name", value);
    }

    public String getProduct() { return ((TestRun) m_liveObject).getProduct(); }
    public void setProduct(String value) {
        setValue(TestRun.Type.ProductProperty.NAME, value);
    }

    public String getBuild() { return ((TestRun) m_liveObject).getBuild(); }
    public void setBuild(String value) {
        setValue(TestRun.Type.BuildProperty.NAME, value);
    }

    public String getExecutedBy() { return ((TestRun) m_liveObject).getExecutedBy(); }
    public void setExecutedBy(String value) {
        setValue(TestRun.Type.ExecutedByProperty.NAME, value);
    }
    
    public com.cylavan.util.DateTime getExecutedAt() {
        return ((TestRun) m_liveObject).getExecutedAt();
    }
    public void setExecutedAt(com.cylavan.util.DateTime value) {
        setValue(TestRun.Type.ExecutedAtProperty.NAME, value);
    }
    
    public com.cylavan.util.TimeSpan getDuration() {
        return ((TestRun) m_liveObject).getDuration();
    }
    public void setDuration(com.cylavan.util.TimeSpan value) {
        setValue(TestRun.Type.DurationProperty.NAME, value);
    }

    public String getTestVersion() { return ((TestRun) m_liveObject).getTestVersion(); }
    public void setTestVersion(String value) {
        setValue(TestRun.Type.TestVersionProperty.NAME, value);
    }

    public String getStatus() { return ((TestRun) m_liveObject).getStatus(); }
    public void setStatus(String value) {
        setValue(TestRun.Type.StatusProperty.NAME, value);
    }

    public String getStatusReason() { return ((TestRun) m_liveObject).getStatusReason(); }
    public void setStatusReason(String value) {
        setValue(TestRun.Type.StatusReasonProperty.NAME, value);
    }

    public boolean isBlocked() { return ((TestRun) m_liveObject).isBlocked(); }
    public void setBlocked(boolean value) {
        // The flag is passed to setValue as a Boolean object. TestRun.setBlocked writes the same
        // property through setBooleanValue instead.
        setValue(TestRun.Type.IsBlockedProperty.NAME, new Boolean(value));
    }
    }

    /**
     * Each call returns a new wrapper around this TestRun; nothing is cached here.
     */
    LiveObject.WebCacheLiveObject getProxy(ArtifactCacheManager.Context context) {
    return new WebCacheTestRun(context, this);
    }

}

/*
 * Models a plan item that carries an integer plan ID, a plan kind, start and end dates and a
 * weekly capacity on top of the inherited item properties. The nested Type turns each internal
 * property name from server metadata into a property object in getProperty. Its PropertyCollection
 * then looks those objects up by name once, so Plan's accessors can reach them as fields through
 * getProperties(). getRequirements walks the view's traces to gather linked requirements.
 * WebCachePlan wraps a Plan for the artifact cache, and PlanType is the two-value enumeration
 * stored in the PlanType property.
 */
package com.cylavan;

import com.cylavan.util.DateTime;

import java.util.Vector;

public class Plan extends Item
{
    /**
     * Server-side type descriptor for plans, built from the server and type metadata, that creates
     * the Plan-specific property objects and the property collection that holds them.
     */
    public static final class Type extends Item.Type
    {
        public static final String NAME = "Plan";

        public static final class PlanIDProperty extends IntegerProperty
        {
            public static final String NAME = "PlanID";

            PlanIDProperty(Type parent, Property.MetaData md)
            {
                super(parent, md);
            }
        }

        /**
         * Enumerated property holding the plan kind; it converts between stored integer codes, its
         * own EnumeratedValue entries and the PlanType constants.
         */
        public static final class PlanTypeProperty extends EnumeratedProperty
        {
            public static final String NAME = "PlanType";

            PlanTypeProperty(Type parent, Property.MetaData md)
            {
                super(parent, md);
            }

            /**
             * Maps a stored integer code to the shared PlanType constant; a code other than 0 or 1
             * yields null because fromID finds no match.
             */
            protected EnumeratedValue createInstance(int value)
            {
                return PlanType.fromID(value);
            }

            /**
             * Turns a PlanType into the EnumeratedValue this property itself holds by looking it
             * up by ID with findValue; a null argument returns null without a lookup.
             */
            public EnumeratedValue fromValue(PlanType pv)
            {
                if( pv == null )
                    return null;
                return findValue(pv.getID());
            }

            /**
             * Lets callers pass a PlanType by first swapping it for this property's matching value
             * and then using the base conversion; any other object goes to the base method
             * unchanged.
             */
            protected EnumeratedValue[] toEnumeratedValues(Object value)
            {
                if (value instanceof PlanType)
                    value = fromValue((PlanType)value);
                return super.toEnumeratedValues(value);
            }
        }

        public static final class StartDateProperty extends DateTimeProperty
        {
            public static final String NAME = "StartDate";

            StartDateProperty(Type parent, Property.MetaData md)
            {
                super(parent, md);
            }
        }

        public static final class EndDateProperty extends DateTimeProperty
        {
            public static final String NAME = "EndDate";

            EndDateProperty(Type parent, Property.MetaData md)
            {
                super(parent, md);
            }
        }

        /**
         * Double-valued; Plan reads and writes it with getDoubleValue and setDoubleValue rather
         * than the generic getValue.
         */
        public static final class WeeklyCapacityProperty extends DoubleProperty
        {
            public static final String NAME = "WeeklyCapacity";

            WeeklyCapacityProperty(Type parent, Property.MetaData md)
            {
                super(parent, md);
            }
        }

        protected Type(Server s, com.cylavan.Type.MetaData md)
        {
            super(s, md);
        }

        /**
         * Builds the property object for one metadata entry by comparing its internal name, case
         * included, against a fixed chain of checks, so the first equal name decides the class.
         * For example, an entry named StartDate becomes a StartDateProperty bound to this type.
         * Names not in the chain are handed to Item.Type's getProperty.
         */
        protected Property getProperty(Property.MetaData md)
        {
            final String pn = md.getInternalName();
            if (pn.equals("Name"))
                return new LiveObject.Type.NameProperty(this, md);
            if (pn.equals("Description"))
                return new LiveObject.Type.DescriptionProperty(this, md);
            if (pn.equals("CreatedTime"))
                return new LiveObject.Type.CreatedTimeProperty(this, md);
            if (pn.equals("CreatedUserID"))
                return new LiveObject.Type.CreatedByProperty(this, md);
            if (pn.equals("DeletedTime"))
                return new LiveObject.Type.DeletedTimeProperty(this, md);
            if (pn.equals("DeletedUserID"))
                return new LiveObject.Type.DeletedByProperty(this, md);
            if (pn.equals("EndModifiedTime"))
                return new TrackedObject.Type.EndModifiedTimeProperty(this, md);
            if (pn.equals("RevisionNumber"))
                return new VersionedObject.Type.RevisionNumberProperty(this, md);
            if (pn.equals("RevisionFlags"))
                return new VersionedObject.Type.RevisionFlagsProperty(this, md);
            if (pn.equals("ShortComment"))
                return new VersionedObject.Type.ShortCommentProperty(this, md);
            if (pn.equals("CommentID"))
                return new VersionedObject.Type.CommentIDProperty(this, md);
            if (pn.equals("AttachmentCount"))
                return new ViewMember.Type.AttachmentCountProperty(this, md);
            if (pn.equals("AttachmentIDs"))
                return new ViewMember.Type.AttachmentIDsProperty(this, md);
            if (pn.equals("AttachmentNames"))
                return new ViewMember.Type.AttachmentNamesProperty(this, md);
            if (pn.equals("DotNotation"))
                return new ViewMember.Type.DotNotationProperty(this, md);
            if (pn.equals("Comment"))
                return new ViewMember.Type.CommentProperty(this, md);
            if (pn.equals("ConfigurationTime"))
                return new ViewMember.Type.ConfigurationTimeProperty(this, md);
            if (pn.equals("ReadOnly"))
                return new ViewMember.Type.IsReadOnlyProperty(this, md);
            if (pn.equals("ExclusiveLocker"))
                return new ViewMember.Type.ExclusiveLockerProperty(this, md);
            if (pn.equals("NonExclusiveLockers"))
                return new ViewMember.Type.NonExclusiveLockersProperty(this, md);
            if (pn.equals("BranchOnChange"))
                return new ViewMember.Type.IsBranchOnChangeProperty(this, md);
            if (pn.equals("BranchState"))
                return new TypedResource.Type.BranchStateProperty(this, md);
            if (pn.equals("ShareState"))
                return new ViewMember.Type.ShareStateProperty(this, md);
            if (pn.equals("ItemDeletedTime"))
                return new ViewMember.Type.ItemDeletedTimeProperty(this, md);
            if (pn.equals("ItemDeletedUserID"))
                return new ViewMember.Type.ItemDeletedByProperty(this, md);
            if (pn.equals("FlagUserList"))
                return new ViewMember.Type.FlaggedByUsersProperty(this, md);
            if (pn.equals("ReadStatusUserList"))
                return new ViewMember.Type.UnreadByUsersProperty(this, md);
            if (pn.equals("Name"))
                return new LiveObject.Type.NameProperty(this, md);
            if (pn.equals("ID"))
                return new TypedResource.Type.IDProperty(this, md);
            if (pn.equals("ModifiedTime"))
                return new TrackedObject.Type.ModifiedTimeProperty(this, md);
            if (pn.equals("ModifiedUserID"))
                return new TrackedObject.Type.ModifiedByProperty(this, md);
            if (pn.equals("Description"))
                return new LiveObject.Type.DescriptionProperty(this, md);
            if (pn.equals("ExternalReference"))
                return new Item.Type.ExternalReferenceProperty(this, md);
            if (pn.equals("NotificationCount"))
                return new Item.Type.NotificationCountProperty(this, md);
            if (pn.equals("NotificationIDs"))
                return new Item.Type.NotificationIDsProperty(this, md);
            if (pn.equals("RootObjectID"))
                return new ViewMember.Type.RootObjectIDProperty(this, md);
            if (pn.equals("ParentObjectID"))
                return new ViewMember.Type.ParentObjectIDProperty(this, md);
            if (pn.equals("ParentRevision"))
                return new ViewMember.Type.ParentBranchRevisionProperty(this, md);
            if (pn.equals("PathRevision"))
                return new ViewMember.Type.ParentBranchLengthProperty(this, md);
            if (pn.equals("ViewID"))
                return new TypedResource.Type.ViewProperty(this, md);
            if (pn.equals("GlobalID"))
                return new LiveObject.Type.GlobalIDProperty(this, md);
            if (pn.equals(Type.PlanIDProperty.NAME))
                return new Type.PlanIDProperty(this, md);
            if (pn.equals("ExternalID"))
                return new ViewMember.Type.ExternalIDProperty(this, md);
            if (pn.equals("ExternalURL"))
                return new ViewMember.Type.ExternalURLProperty(this, md);
            if (pn.equals(Type.StartDateProperty.NAME))
                return new Type.StartDateProperty(this, md);
            if (pn.equals(Type.EndDateProperty.NAME))
                return new Type.EndDateProperty(this, md);
            if (pn.equals(Type.WeeklyCapacityProperty.NAME))
                return new Type.WeeklyCapacityProperty(this, md);
            if (pn.equals(Type.PlanIDProperty.NAME))
                return new Type.PlanIDProperty(this, md);
            if (pn.equals(Type.PlanTypeProperty.NAME))
                return new Type.PlanTypeProperty(this, md);
            return super.getProperty(md);
        }

        /**
         * Typed view of this type's property list, where each public field holds the property
         * found by its internal name, so accessors such as getPlanID need no string lookup per
         * call. Some fields are set in their declarations and the rest in the constructor; both
         * run after super(parent, list) returns, so find already sees the list. A name that
         * resolves to a property of another class makes that cast throw ClassCastException.
         */
        public static class PropertyCollection extends Item.Type.PropertyCollection
        {
            public final LiveObject.Type.NameProperty NAME = (LiveObject.Type.NameProperty)find("Name");
            public final TypedResource.Type.IDProperty ID;
            public final Item.Type.NotificationCountProperty NOTIFICATION_COUNT;
            public final Item.Type.NotificationIDsProperty NOTIFICATION_IDS;
            public final ViewMember.Type.AttachmentCountProperty ATTACHMENT_COUNT = (ViewMember.Type.AttachmentCountProperty)find("AttachmentCount");
            public final ViewMember.Type.AttachmentIDsProperty ATTACHMENT_IDS = (ViewMember.Type.AttachmentIDsProperty)find("AttachmentIDs");
            public final ViewMember.Type.AttachmentNamesProperty ATTACHMENT_NAMES = (ViewMember.Type.AttachmentNamesProperty)find("AttachmentNames");
            public final ViewMember.Type.FlaggedByUsersProperty FLAGGED_BY_USERS;
            public final LiveObject.Type.CreatedTimeProperty CREATED_TIME = (LiveObject.Type.CreatedTimeProperty)find("CreatedTime");
            public final LiveObject.Type.CreatedByProperty CREATED_BY = (LiveObject.Type.CreatedByProperty)find("CreatedUserID");
            public final LiveObject.Type.DeletedTimeProperty DELETED_TIME = (LiveObject.Type.DeletedTimeProperty)find("DeletedTime");
            public final LiveObject.Type.DeletedByProperty DELETED_BY = (LiveObject.Type.DeletedByProperty)find("DeletedUserID");
            public final TrackedObject.Type.ModifiedTimeProperty MODIFIED_TIME;
            public final TrackedObject.Type.ModifiedByProperty MODIFIED_BY;
            public final TrackedObject.Type.EndModifiedTimeProperty END_MODIFIED_TIME = (TrackedObject.Type.EndModifiedTimeProperty)
                    find("EndModifiedTime");
            public final VersionedObject.Type.RevisionNumberProperty REVISION_NUMBER;
            public final VersionedObject.Type.RevisionFlagsProperty REVISION_FLAGS = (VersionedObject.Type.RevisionFlagsProperty)
                    find("RevisionFlags");
            public final VersionedObject.Type.ShortCommentProperty SHORT_COMMENT;
            public final VersionedObject.Type.CommentIDProperty COMMENT_ID;
            public final ViewMember.Type.DotNotationProperty DOT_NOTATION;
            public final ViewMember.Type.CommentProperty COMMENT;
            public final ViewMember.Type.ConfigurationTimeProperty CONFIGURATION_TIME;
            public final ViewMember.Type.IsReadOnlyProperty IS_READ_ONLY;
            public final ViewMember.Type.ExclusiveLockerProperty EXCLUSIVE_LOCKER;
            public final ViewMember.Type.NonExclusiveLockersProperty NON_EXCLUSIVE_LOCKERS;
            public final ViewMember.Type.IsBranchOnChangeProperty IS_BRANCH_ON_CHANGE;
            public final TypedResource.Type.BranchStateProperty BRANCH_STATE;
            public final ViewMember.Type.ShareStateProperty SHARE_STATE;
            public final ViewMember.Type.ItemDeletedTimeProperty ITEM_DELETED_TIME;
            public final ViewMember.Type.ItemDeletedByProperty ITEM_DELETED_BY;
            public final ViewMember.Type.UnreadByUsersProperty UNREAD_BY_USERS;
            public final ViewMember.Type.RootObjectIDProperty ROOT_OBJECT_ID;
            public final ViewMember.Type.ParentObjectIDProperty PARENT_OBJECT_ID;
            public final ViewMember.Type.ParentBranchRevisionProperty PARENT_BRANCH_REVISION;
            public final ViewMember.Type.ParentBranchLengthProperty PARENT_BRANCH_LENGTH;
            public final TypedResource.Type.ViewProperty VIEW;
            public final LiveObject.Type.GlobalIDProperty GLOBAL_ID;
            public final Type.PlanIDProperty PLAN_ID;
            public final Type.PlanTypeProperty PLAN_TYPE;
            public final ViewMember.Type.ExternalIDProperty EXTERNAL_ID;
            public final ViewMember.Type.ExternalURLProperty EXTERNAL_URL;
            public final Type.StartDateProperty START_DATE;
            public final Type.EndDateProperty END_DATE;
            public final Type.WeeklyCapacityProperty WEEKLY_CAPACITY;

            /**
             * The strings passed to find must match the ones tested in getProperty. For example,
             * PathRevision backs PARENT_BRANCH_LENGTH and ParentRevision backs
             * PARENT_BRANCH_REVISION; if they differ, the cast class no longer matches the object
             * that was built.
             */
            protected PropertyCollection(Type parent, Property[] list)
            {
                super(parent, list);
                REVISION_NUMBER = (VersionedObject.Type.RevisionNumberProperty)find("RevisionNumber");
                SHORT_COMMENT = (VersionedObject.Type.ShortCommentProperty)find("ShortComment");
                COMMENT_ID = (VersionedObject.Type.CommentIDProperty)find("CommentID");
                DOT_NOTATION = (ViewMember.Type.DotNotationProperty)find("DotNotation");
                COMMENT = (ViewMember.Type.CommentProperty)find("Comment");
                CONFIGURATION_TIME = (ViewMember.Type.ConfigurationTimeProperty)find("ConfigurationTime");
                IS_READ_ONLY = (ViewMember.Type.IsReadOnlyProperty)find("ReadOnly");
                EXCLUSIVE_LOCKER = (ViewMember.Type.ExclusiveLockerProperty)find("ExclusiveLocker");
                NON_EXCLUSIVE_LOCKERS = (ViewMember.Type.NonExclusiveLockersProperty)find("NonExclusiveLockers");
                IS_BRANCH_ON_CHANGE = (ViewMember.Type.IsBranchOnChangeProperty)find("BranchOnChange");
                BRANCH_STATE = (TypedResource.Type.BranchStateProperty)find("BranchState");
                SHARE_STATE = (ViewMember.Type.ShareStateProperty)find("ShareState");
                ITEM_DELETED_TIME = (ViewMember.Type.ItemDeletedTimeProperty)find("ItemDeletedTime");
                ITEM_DELETED_BY = (ViewMember.Type.ItemDeletedByProperty)find("ItemDeletedUserID");
                FLAGGED_BY_USERS = (ViewMember.Type.FlaggedByUsersProperty)find("FlagUserList");
                ID = (TypedResource.Type.IDProperty)find("ID");
                MODIFIED_TIME = (TrackedObject.Type.ModifiedTimeProperty)find("ModifiedTime");
                MODIFIED_BY = (TrackedObject.Type.ModifiedByProperty)find("ModifiedUserID");
                UNREAD_BY_USERS = (ViewMember.Type.UnreadByUsersProperty)find("ReadStatusUserList");
                NOTIFICATION_COUNT = (Item.Type.NotificationCountProperty)find("NotificationCount");
                NOTIFICATION_IDS = (Item.Type.NotificationIDsProperty)find("NotificationIDs");
                ROOT_OBJECT_ID = (ViewMember.Type.RootObjectIDProperty)find("RootObjectID");
                PARENT_OBJECT_ID = (ViewMember.Type.ParentObjectIDProperty)find("ParentObjectID");
                PARENT_BRANCH_REVISION = (ViewMember.Type.ParentBranchRevisionProperty)find("ParentRevision");
                PARENT_BRANCH_LENGTH = (ViewMember.Type.ParentBranchLengthProperty)find("PathRevision");
                VIEW = (TypedResource.Type.ViewProperty)find("ViewID");
                GLOBAL_ID = (LiveObject.Type.GlobalIDProperty)find("GlobalID");
                // The Plan-specific fields use the NAME constants on their property classes, the
                // same constants getProperty tests, so the two lookups share one spelling.
                PLAN_ID = (Type.PlanIDProperty)find(Type.PlanIDProperty.NAME);
                PLAN_TYPE = (Type.PlanTypeProperty)find(Type.PlanTypeProperty.NAME);
                EXTERNAL_ID = (ViewMember.Type.ExternalIDProperty)find("ExternalID");
                EXTERNAL_URL = (ViewMember.Type.ExternalURLProperty)find("ExternalURL");
                START_DATE = (Type.StartDateProperty)find(Type.StartDateProperty.NAME);
                END_DATE = (Type.EndDateProperty)find(Type.EndDateProperty.NAME);
                WEEKLY_CAPACITY = (Type.WeeklyCapacityProperty)find(Type.WeeklyCapacityProperty.NAME);
            }
        }

        /**
         * Supplies the Plan-specific collection for the built property list; Plan.getProperties
         * casts the type's collection to this class.
         */
        protected com.cylavan.PropertyCollection newPropertyCollection(Property[] list)
        {
            return new PropertyCollection(this, list);
        }

        /**
         * Returns null, so plans offer no assignable property.
         */
        public Property getAssignableProperty()
        {
            return null;
        }
    }

    /**
     * Casts the type's collection to the Plan-specific one; every accessor below goes through this
     * to reach its property field.
     */
    public Type.PropertyCollection getProperties()
    {
        return (Type.PropertyCollection)getType().getProperties();
    }

    public int getPlanID()
    {
        return getIntegerValue(getProperties().PLAN_ID);
    }

    /**
     * Reads the enumerated values of the PlanType property and maps the first one's code back to a
     * constant. An empty array returns null, and so does a code other than 0 or 1.
     */
    public PlanType getPlanType()
    {
        EnumeratedValue[] pt = getEnumeratedValues(getProperties().PLAN_TYPE);
        if (pt.length == 0)
            return null;
        return PlanType.fromID(pt[0].getCode());
    }

    /**
     * The PlanType is handed to setValue as is; PlanTypeProperty.toEnumeratedValues accepts a
     * PlanType and converts it to the property's own value.
     */
    public void setPlanType(PlanType value)
    {
        setValue(getProperties().PLAN_TYPE, value);
    }

    public String getName()
    {
        return getStringValue(getProperties().NAME);
    }

    public void setName(String value)
    {
        setValue(getProperties().NAME, value);
    }

    public DateTime getStartDate()
    {
        // The stored value is cast to DateTime; a null value stays null through the cast.
        return (DateTime)getValue(getProperties().START_DATE);
    }

    public void setStartDate(DateTime value)
    {
        setValue(getProperties().START_DATE, value);
    }

    public DateTime getEndDate()
    {
        return (DateTime)getValue(getProperties().END_DATE);
    }

    public void setEndDate(DateTime value)
    {
        setValue(getProperties().END_DATE, value);
    }

    public double getWeeklyCapacity()
    {
        return getDoubleValue(getProperties().WEEKLY_CAPACITY);
    }

    public void setWeeklyCapacity(double value)
    {
        setDoubleValue(getProperties().WEEKLY_CAPACITY, value);
    }

    /**
     * Collects the requirements linked to this plan by a trace in either direction. It first asks
     * the trace cache to fetch the source and target of the traces in one populate call, adding
     * the deletion fields when the view is a RecycleBin, and then scans the traces in memory.
     * Matching is by VMID: a trace whose source is this plan yields its target, and otherwise a
     * trace whose target is this plan yields its source.
     */
    public Requirement[] getRequirements()
    {
        // Results are gathered in a Vector because their count is unknown, then copied into a
        // typed array at the end.
        Vector v = new Vector();
        Trace.Type.PropertyCollection tpc = (Trace.Type.PropertyCollection)getServer().getTypes().TRACE.getProperties();
        // Traces come from the plan's own view, so only links held in that view are scanned.
        TraceCollection tc = getView().getTraces();
        com.cylavan.PropertyCollection tpc2Obtain = new com.cylavan.PropertyCollection();
        tpc2Obtain.add(tpc.SOURCE);
        tpc2Obtain.add(tpc.TARGET);
        if (getView() instanceof RecycleBin)
        {
            tpc2Obtain.add(tpc.DELETED_BY);
            tpc2Obtain.add(tpc.DELETED_TIME);
            tpc2Obtain.add(tpc.ITEM_DELETED_BY);
            tpc2Obtain.add(tpc.ITEM_DELETED_TIME);
        }
        // The listed properties are populated before toArray and the loop, which read the source
        // and target of each trace.
        tc.getCache().populate(tpc2Obtain);
        Trace[] ts = (Trace[])tc.toArray(new Trace[0]);
        for( Trace trace : ts )
        {
            Requirement lo = null;
            // The source test comes first, so a trace whose source and target both carry this
            // plan's VMID is handled only here, and its target is added.
            if (trace.getSource() != null && trace.getSource().getVMID() == getVMID())
            {
                // Only internal links have a type to test; an external or null target gives null,
                // which fails instanceof, so the trace is skipped.
                Object lt = (trace.getTarget() != null && trace.getTarget().isInternalLink()) ?
                        trace.getTarget().getType() : null;
                if (lt instanceof Requirement.Type)
                {
                    lo = (Requirement)trace.getTarget().toCylaVanItem();
                    // When the view is a RecycleBin and the requirement belongs to that same view,
                    // the requirement is looked up again through the view by its VMID, replacing
                    // the object from toCylaVanItem with the view's own member.
                    if (getView() instanceof RecycleBin && getView().getID() == lo.getView().getID())
                        lo = (Requirement)getView().findViewMember(getServer().getTypes().REQUIREMENT, lo.getVMID());
                    v.add(lo);
                }
            }
            else if (trace.getTarget() != null && trace.getTarget().getVMID() == getVMID())
            {
                // Mirror of the branch above for traces pointing at this plan: the source end must
                // be an internal link whose type is a Requirement.Type.
                Object lt = (trace.getSource() != null && trace.getSource().isInternalLink()) ?
                        trace.getSource().getType() : null;
                if (lt instanceof Requirement.Type)
                {
                    lo = (Requirement)trace.getSource().toCylaVanItem();
                    if (getView() instanceof RecycleBin && getView().getID() == lo.getView().getID())
                        lo = (Requirement)getView().findViewMember(getServer().getTypes().REQUIREMENT, lo.getVMID());
                    v.add(lo);
                }
            }
        }
        // Returns an empty array, not null, when no trace matches.
        return (Requirement[])v.toArray(new Requirement[v.size()]);
    }

    /**
     * Package-private, so code outside the package creates plans through create, which goes via
     * the server's PLAN type.
     */
    Plan(Server server, View view)
    {
        super(Type.NAME, server, view);
    }

    /**
     * Creates the plan inside the given folder through the server's registered PLAN type; the
     * result is cast, so that type must produce Plan objects.
     */
    static public Plan create(Folder folder)
    {
        return (Plan)folder.getServer().getTypes().PLAN.createItem(folder);
    }

    /**
     * Supplies the cache wrapper for this plan when the artifact cache asks for a proxy with a
     * context.
     */
    LiveObject.WebCacheLiveObject getProxy(ArtifactCacheManager.Context context) {
        return new WebCachePlan(context, this);
    }

    /**
     * Cache-side wrapper around a Plan. Reads of plan ID, name, plan type and weekly capacity go
     * to the wrapped live object, while the date reads and most writes go through the wrapper's
     * name-keyed getValue and setValue. The capacity write calls makeWritable and then sets the
     * value on the live object.
     */
    public static class WebCachePlan extends WebCacheItem {

        WebCachePlan( ArtifactCacheManager.Context context, Plan item ) {
            super( context, item );
        }

        /**
         * Creates a new cached plan under the parent folder by resolving the plan type by name on
         * the server; the cast requires that type to be an Item.Type.WebCacheItemType.
         */
        public static WebCachePlan create(ArtifactCacheManager.Context context, Folder.WebCacheFolder parent ) {
            return (WebCachePlan)WebCacheItem.create( context, parent, (Item.Type.WebCacheItemType)context.getServer().findType(Plan.Type.NAME) );
        }

        public int getPlanID() { return ((Plan)m_liveObject).getPlanID(); }

        public String getName() { return ((Plan)m_liveObject).getName(); }
        public void setName( String name ) { super.setValue( "Name", name ); }
        public PlanType getPlanType() { return ((Plan)m_liveObject).getPlanType(); }
        public void setPlanType( PlanType planType ) { setValue(Plan.Type.PlanTypeProperty.NAME, planType ); }
        public DateTime getStartDate() { return (DateTime)getValue(Plan.Type.StartDateProperty.NAME); }
        public void setStartDate( DateTime dt ) { setValue( Plan.Type.StartDateProperty.NAME, dt ); }
        public DateTime getEndDate() { return (DateTime)getValue(Plan.Type.EndDateProperty.NAME); }
        public void setEndDate( DateTime dt ) { setValue( Plan.Type.EndDateProperty.NAME, dt ); }
        public double getWeeklyCapacity() { return ((Plan)m_liveObject).getWeeklyCapacity(); }
        /**
         * Unlike the other setters here, this one writes through the live object directly, so
         * makeWritable is called first.
         */
        public void setWeeklyCapacity( double value ) { makeWritable(); ((Plan)m_liveObject).setWeeklyCapacity(value); }

        /**
         * Resolves the Requirement type by name and passes it with the filter to
         * getTracedResources, with null as the second argument; the returned array is cast to the
         * requirement wrapper type.
         */
        public Requirement.WebCacheRequirement[] getRequirements( Filter.WebCacheFilter filter ) {
            Item.Type.WebCacheItemType rtype = (Item.Type.WebCacheItemType)m_context.getServer().findType("Requirement");
            return (Requirement.WebCacheRequirement[])getTracedResources( rtype, null, filter );
        }

    }

    /**
     * Enumeration of plan kinds as shared constants keyed by an integer ID. Its code equals its
     * ID, so it can be used wherever an EnumeratedValue is expected.
     */
    static public final class PlanType extends EnumeratedValue
    {
        /**
         * Fixed so that serialized PlanType data stays readable when the class is recompiled.
         */
        private static final long serialVersionUID = -7765012645013043081L;

        private final int m_id;
        public int getID() { return m_id; }

        /**
         * The enumeration code is the ID, so PLAN has code 0 and RELEASE code 1, the numbers
         * PlanTypeProperty stores.
         */
        @Override
		public int getCode() { return getID(); }

        private PlanType(int id)
        {
            m_id = id;
        }

        public static final PlanType PLAN = new PlanType( 0 );
        public static final PlanType RELEASE = new PlanType( 1 );
        /**
         * ALL lists every constant for lookups by ID; a new kind must be added here as well as
         * declared, or fromID and fromValue will not find it.
         */
        public static final PlanType ALL[] = new PlanType[] {
            PLAN,
            RELEASE,
        };

        /**
         * Linear search of ALL: fromID(1) returns RELEASE, and fromID(5) returns null.
         */
        public static PlanType fromID(int id)
        {
            for (int i=0; i<ALL.length; i++)
            {
                if (ALL[i].getID() == id)
                    return ALL[i];
            }
            return null;
        }

        /**
         * Converts a value read from a PlanTypeProperty to a PlanType. With a known code, it calls
         * copyInto on the value with the shared constant as argument and returns that constant,
         * but only when sameServer accepts the pair. Otherwise, including an unknown code such as
         * 7, it builds a fresh PlanType with that code and copies into it instead. A null value,
         * or one from another property, returns null.
         */
        public static PlanType fromValue(EnumeratedValue ev)
        {
            if ((ev != null) && (ev.getParentProperty() instanceof Plan.Type.PlanTypeProperty))
            {
                for (int i=0; i<ALL.length; i++)
                {
                    if (ALL[i].getID() == ev.getCode())
                    {
                        if( sameServer( ALL[i], ev ) )
                        {
                            ev.copyInto( ALL[i] );
                            return ALL[i];
                        }
                    }
                }
            }
            if ((ev != null) && (ev.getParentProperty() instanceof Plan.Type.PlanTypeProperty))
            {
                PlanType ppt = new PlanType( ev.getCode() );
                ev.copyInto( ppt );
                return ppt;
            }
            else
                return null;
        }

        /**
         * Equality is by ID alone, so a fresh PlanType built by fromValue with code 1 equals
         * RELEASE. hashCode returns the same ID, which keeps hashed collections consistent with
         * equals.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (obj instanceof PlanType)
                return m_id == ((PlanType)obj).m_id;
            else
                return false;
        }

        @Override
		public int hashCode()
        {
            return m_id;
        }
    }

}

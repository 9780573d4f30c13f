/*
 * Represents a read-only audit record whose stored fields are up to three class/object ID pairs,
 * three info texts, three revision times, an event code, and user, view, folder and transaction
 * references. The nested Type turns each server property metadata name into a typed property
 * object. Its PropertyCollection caches those properties in public final fields and then appends
 * six computed text properties. Each computed property names an Audit method that invoke
 * dispatches to, and that method resolves a class display name or an object's primary descriptor
 * through the server's type registry. EventID wraps the numeric event code and reuses shared
 * constants when the code and server match.
 */
package com.cylavan;

import com.cylavan.util.Assert;

import java.io.IOException;

/**
 * Every audit instance reports itself read-only, and its displayed text comes from the first class
 * name rather than from stored text.
 */
public final class Audit extends Item
{
    /**
     * The type is located through the canonical name that Type.MetaData gives for "Audits", so
     * every audit built here is bound to that server-side type.
     */
    protected Audit(Server server, View view)
    {
        super(com.cylavan.Type.MetaData.getCanonicalName("Audits"), server, view);
    }

    // Resolves the computed descriptor and class name properties by their method names.
    protected Object invoke(String sOperation) throws IOException
    {
        // These strings must stay identical to the *_method constants that PropertyCollection
        // passes to setMethod on the computed properties, or the computed columns fall through to
        // the superclass.
        if("getItemClass1Name".equals(sOperation))
            return getItemClass1Name();
        if("getItemClass2Name".equals(sOperation))
            return getItemClass2Name();
        if("getItemClass3Name".equals(sOperation))
            return getItemClass3Name();
        if("getItemDescriptor1".equals(sOperation))
            return getItemDescriptor1();
        if("getItemDescriptor2".equals(sOperation))
            return getItemDescriptor2();
        if("getItemDescriptor3".equals(sOperation))
            return getItemDescriptor3();

        // Any operation that is not one of the six computed names, including stored property
        // getters, is left to Item.invoke.
        return super.invoke(sOperation);
    }

    /**
     * Reads the stored "ClassID" and "ObjectID" pair, which are the unsuffixed names of the first
     * slot.
     */
    public String getItemDescriptor1()
    {
        return getItemDescriptor("ClassID", "ObjectID");
    }

    /**
     * Depends only on "ClassID", so it can be non-empty even when ObjectID is negative and
     * getItemDescriptor1 returns "".
     */
    public String getItemClass1Name()
    {
        return getItemClassName("ClassID");
    }

    /**
     * Same lookup as slot 1 but over the "ClassID2"/"ObjectID2" pair.
     */
    public String getItemDescriptor2()
    {
        return getItemDescriptor("ClassID2", "ObjectID2");
    }

    public String getItemClass2Name()
    {
        return getItemClassName("ClassID2");
    }

    /**
     * Same lookup as slot 1 but over the "ClassID3"/"ObjectID3" pair.
     */
    public String getItemDescriptor3()
    {
        return getItemDescriptor("ClassID3", "ObjectID3");
    }

    public String getItemClass3Name()
    {
        return getItemClassName("ClassID3");
    }

    /**
     * Finds both properties by name on this item's type, reads their integer values, and asks the
     * catalog of the type whose ID equals the class ID for the primary descriptor of the object
     * ID. For example, ClassID 5 and ObjectID 42 yield the toString of type 5's descriptor for
     * object 42, while ClassID -1 yields "".
     */
    private String getItemDescriptor(String sClassIDName, String sObjectIDName)
    {
        // Stays "" whenever either ID is negative, so callers get an empty string rather than null
        // for an unused slot.
        String sDescriptor = "";
        
        com.cylavan.PropertyCollection properties = getType().getProperties();
        int nClassID = getIntegerValue(properties.find(sClassIDName));
        int nObjectID = getIntegerValue(properties.find(sObjectIDName));

        // Zero counts as a valid ID here; only values below zero mark the slot as empty.
        if(nClassID > -1 && nObjectID > -1) {
            Object descriptor = getServer().getTypes().find(nClassID).getCatalog().getPrimaryDescriptor(nObjectID);
            // A missing descriptor also maps to "", so every path returns a non-null string.
            sDescriptor = descriptor != null ? descriptor.toString() : STR_EMPTY;
        }

        return sDescriptor;
    }

    /**
     * Returns the display name of the server type whose ID is stored in the named class-ID
     * property, or "" when that ID is negative.
     */
    private String getItemClassName(String sClassIDName)
    {
        com.cylavan.PropertyCollection properties = getType().getProperties();
        int nClassID = getIntegerValue(properties.find(sClassIDName));
        return nClassID > -1 ? getServer().getTypes().find(nClassID).getDisplayName() : STR_EMPTY;
    }

    /**
     * Always true, independent of property values or user.
     */
    public boolean isReadOnly()
    {
        return true;
    }

    /**
     * The cast relies on Type.newPropertyCollection having built the audit-specific collection,
     * which exposes the named property fields.
     */
    public Audit.Type.PropertyCollection getProperties()
    {
        return (Audit.Type.PropertyCollection)getType().getProperties();
    }

    /**
     * A record whose first class ID is negative therefore prints as an empty string.
     */
    public String toString()
    {
        return getItemClass1Name();
    }

    /**
     * Supplies the property objects and collection for audit items; getAssignableProperty returns
     * null here.
     */
    public static final class Type extends Item.Type
    {
        protected Type(Server server, com.cylavan.Type.MetaData metaData)
        {
            super(server, metaData);
        }

        /**
         * Matches the metadata's internal name with case-sensitive equals, one branch at a time.
         * Names shared with other item kinds reuse the LiveObject, TrackedObject and TypedResource
         * property classes, and audit-specific names get the nested classes below. Note that the
         * internal names of slot 1 carry no suffix ("ClassID", "ObjectID", "Info",
         * "RevisionTime"), while slots 2 and 3 end in 2 and 3.
         */
        protected Property getProperty(Property.MetaData metaData)
        {
            String sName = metaData.getInternalName();
            if(sName.equals("CreatedTime"))
                return new LiveObject.Type.CreatedTimeProperty(this, metaData);
            if(sName.equals("CreatedUserID"))
                return new LiveObject.Type.CreatedByProperty(this, metaData);
            if(sName.equals("DeletedTime"))
                return new LiveObject.Type.DeletedTimeProperty(this, metaData);
            if(sName.equals("DeletedUserID"))
                return new LiveObject.Type.DeletedByProperty(this, metaData);
            if(sName.equals("ID"))
                return new TypedResource.Type.IDProperty(this, metaData);
            if(sName.equals("ModifiedTime"))
                return new TrackedObject.Type.ModifiedTimeProperty(this, metaData);
            if(sName.equals("ModifiedUserID"))
                return new TrackedObject.Type.ModifiedByProperty(this, metaData);
            // The NAME constants decide matching, so renaming one of them changes which metadata
            // entry becomes that class.
            if(sName.equals(Info1Property.NAME))
                return new Info1Property(this, metaData);
            if(sName.equals(Info2Property.NAME))
                return new Info2Property(this, metaData);
            if(sName.equals(Info3Property.NAME))
                return new Info3Property(this, metaData);
            if(sName.equals(ClassID1Property.NAME))
                return new ClassID1Property(this, metaData);
            if(sName.equals(ClassID2Property.NAME))
                return new ClassID2Property(this, metaData);
            if(sName.equals(ClassID3Property.NAME))
                return new ClassID3Property(this, metaData);
            if(sName.equals(ObjectID1Property.NAME))
                return new ObjectID1Property(this, metaData);
            if(sName.equals(ObjectID2Property.NAME))
                return new ObjectID2Property(this, metaData);
            if(sName.equals(ObjectID3Property.NAME))
                return new ObjectID3Property(this, metaData);
            if(sName.equals(RevisionTime1Property.NAME))
                return new RevisionTime1Property(this, metaData);
            if(sName.equals(RevisionTime2Property.NAME))
                return new RevisionTime2Property(this, metaData);
            if(sName.equals(RevisionTime3Property.NAME))
                return new RevisionTime3Property(this, metaData);
            if(sName.equals("ProjectID"))
                return new TypedResource.Type.ProjectProperty(this, metaData);
            if(sName.equals("ViewID"))
                return new TypedResource.Type.ViewProperty(this, metaData);
            if(sName.equals(UserProperty.NAME))
                return new UserProperty(this, metaData);
            if(sName.equals(FolderIDProperty.NAME))
                return new FolderIDProperty(this, metaData);
            if(sName.equals("TransactionID"))
                return new TrackedObject.Type.TransactionIDProperty(this, metaData);
            // Only names not matched above, and not constructed by PropertyCollection, reach
            // Item.Type.getProperty.
            if(sName.equals(EventIDProperty.NAME))
                return new EventIDProperty(this, metaData);
            else
                return super.getProperty(metaData);
        }

        /**
         * Hook through which the base type builds its collection; returning the nested subclass is
         * what makes Audit.getProperties' cast hold.
         */
        protected com.cylavan.PropertyCollection newPropertyCollection(Property list[])
        {
            return new Audit.Type.PropertyCollection(this, list);
        }

        /**
         * Returns null, so this type reports no assignable property.
         */
        public Property getAssignableProperty()
        {
            return null;
        }

        /**
         * Exposes each audit property as a public final field and extends the base list with
         * computed properties that are not built by getProperty.
         */
        public static final class PropertyCollection extends com.cylavan.PropertyCollection
        {
            /**
             * Java runs the field initializers (PROJECT, CREATED_TIME, ID, FOLDER_ID and others)
             * after super(type, list) returns and before this body, so their find calls already
             * see the server-supplied list. Each cast assumes Type.getProperty produced the
             * matching class for that name.
             */
            protected PropertyCollection(Type type, Property list[])
            {
                super(type, list);
                EVENT_ID = (EventIDProperty)find(EventIDProperty.NAME);
                MODIFIED_TIME = (TrackedObject.Type.ModifiedTimeProperty)find("ModifiedTime");
                MODIFIED_BY = (TrackedObject.Type.ModifiedByProperty)find("ModifiedUserID");
                VIEW = (TypedResource.Type.ViewProperty)find("ViewID");
                USER = (UserProperty)find(UserProperty.NAME);
                INFO_1 = (Info1Property)find(Info1Property.NAME);
                INFO_2 = (Info2Property)find(Info2Property.NAME);
                INFO_3 = (Info3Property)find(Info3Property.NAME);
                // CLASS_ID_* and OBJECT_ID_* must be assigned here, before the try block, because
                // the computed properties below name them as dependencies.
                CLASS_ID_1 = (ClassID1Property)find(ClassID1Property.NAME);
                CLASS_ID_2 = (ClassID2Property)find(ClassID2Property.NAME);
                CLASS_ID_3 = (ClassID3Property)find(ClassID3Property.NAME);
                OBJECT_ID_1 = (ObjectID1Property)find(ObjectID1Property.NAME);
                OBJECT_ID_2 = (ObjectID2Property)find(ObjectID2Property.NAME);
                OBJECT_ID_3 = (ObjectID3Property)find(ObjectID3Property.NAME);
                REVISION_TIME_1 = (RevisionTime1Property)find(RevisionTime1Property.NAME);
                REVISION_TIME_2 = (RevisionTime2Property)find(RevisionTime2Property.NAME);
                REVISION_TIME_3 = (RevisionTime3Property)find(RevisionTime3Property.NAME);

                // Computed properties are added while the collection is temporarily writable.
                setReadOnly(false);
                // The finally block restores read-only even if a property constructor or add
                // throws partway, so the collection never stays writable.
                try {
                    Descriptor1Property descriptor1;
                    ClassName1Property className1;
                    Descriptor2Property descriptor2;
                    ClassName2Property className2;
                    Descriptor3Property descriptor3;
                    ClassName3Property className3;
                    
                    // Folder path and parent folder name are built from the type rather than taken
                    // from metadata, so they are assigned directly instead of found.
                    FOLDER_PATH = new TrackedObject.Type.FolderPathProperty(type);
                    add(FOLDER_PATH, false);
                    // The ID passed here sits between AUDIT_CLASS_NAME_ID and
                    // AUDIT_DESCRIPTOR2_ID, so the seven added properties use the consecutive IDs
                    // 3145728 through 3145734.
                    PARENT_FOLDER_NAME = new TrackedObject.Type.ParentFolderNameProperty(type, 3145730, "AUDIT_FOLDER");
                    add(PARENT_FOLDER_NAME, false);
                    // All six computed properties share this argument pattern: a numeric ID, key
                    // 0, the NAME constant, translations looked up by resource key, 8, -1 and an
                    // empty-string Variant default. setMethod names the Audit method that invoke
                    // dispatches to for the value.
                    descriptor1 = new Descriptor1Property(type, AUDIT_DESCRIPTOR_ID, 0, AUDIT_DESCRIPTOR_name, NameUtils.getTranslations("AUDIT_ITEM_1"), 8, -1, new Variant(""));
                    descriptor1.setMethod(AUDIT_DESCRIPTOR_method);
                    // Lists the stored fields getItemDescriptor1 reads, so the descriptor is tied
                    // to both the class and the object ID.
                    descriptor1.setDependentProperties(new Property[] { CLASS_ID_1, OBJECT_ID_1 });
                    add(descriptor1, false);
                    className1 = new ClassName1Property(type, AUDIT_CLASS_NAME_ID, 0, AUDIT_CLASS_NAME_name, NameUtils.getTranslations("AUDIT_CLASS_NAME_1"), 8, -1, new Variant(""));
                    className1.setMethod(AUDIT_CLASS_NAME_method);
                    // Class name depends only on the class ID, matching getItemClassName reading a
                    // single property.
                    className1.setDependentProperties(new Property[] { CLASS_ID_1 });
                    add(className1, false);
                    descriptor2 = new Descriptor2Property(type, AUDIT_DESCRIPTOR2_ID, 0, AUDIT_DESCRIPTOR2_name, NameUtils.getTranslations("AUDIT_ITEM_2"), 8, -1, new Variant(""));
                    descriptor2.setMethod(AUDIT_DESCRIPTOR2_method);
                    descriptor2.setDependentProperties(new Property[] { CLASS_ID_2, OBJECT_ID_2 });
                    add(descriptor2, false);
                    className2 = new ClassName2Property(type, AUDIT_CLASS2_NAME_ID, 0, AUDIT_CLASS2_NAME_name, NameUtils.getTranslations("AUDIT_CLASS_NAME_2"), 8, -1, new Variant(""));
                    className2.setMethod(AUDIT_CLASS2_NAME_method);
                    className2.setDependentProperties(new Property[] { CLASS_ID_2 });
                    add(className2, false);
                    descriptor3 = new Descriptor3Property(type, AUDIT_DESCRIPTOR3_ID, 0, AUDIT_DESCRIPTOR3_name, NameUtils.getTranslations("AUDIT_ITEM_3"), 8, -1, new Variant(""));
                    descriptor3.setMethod(AUDIT_DESCRIPTOR3_method);
                    descriptor3.setDependentProperties(new Property[] { CLASS_ID_3, OBJECT_ID_3 });
                    add(descriptor3, false);
                    className3 = new ClassName3Property(type, AUDIT_CLASS3_NAME_ID, 0, AUDIT_CLASS3_NAME_name, NameUtils.getTranslations("AUDIT_CLASS_NAME_3"), 8, -1, new Variant(""));
                    className3.setMethod(AUDIT_CLASS3_NAME_method);
                    className3.setDependentProperties(new Property[] { CLASS_ID_3 });
                    add(className3, false);
                } finally {
                    setReadOnly(true);
                }

                // Looks the added properties up again by NAME to fill the final fields. The *_name
                // constants passed to the constructors are these same NAME strings, so find
                // locates exactly what was just added.
                DESCRIPTOR_1 = (Descriptor1Property)find(Descriptor1Property.NAME);
                DESCRIPTOR_2 = (Descriptor2Property)find(Descriptor2Property.NAME);
                DESCRIPTOR_3 = (Descriptor3Property)find(Descriptor3Property.NAME);
                CLASS_NAME_1 = (ClassName1Property)find(ClassName1Property.NAME);
                CLASS_NAME_2 = (ClassName2Property)find(ClassName2Property.NAME);
                CLASS_NAME_3 = (ClassName3Property)find(ClassName3Property.NAME);                
            }

            /**
             * Each slot has three constants: an ID unique among the added properties, the NAME it
             * is registered under, and the Audit method that computes its value.
             */
            private static final int AUDIT_DESCRIPTOR_ID = 3145728;
            private static final String AUDIT_DESCRIPTOR_name = Descriptor1Property.NAME;
            private static final String AUDIT_DESCRIPTOR_method = "getItemDescriptor1";

            private static final int AUDIT_CLASS_NAME_ID = 3145729;
            private static final String AUDIT_CLASS_NAME_name = ClassName1Property.NAME;
            private static final String AUDIT_CLASS_NAME_method = "getItemClass1Name";

            private static final int AUDIT_DESCRIPTOR2_ID = 3145731;
            private static final String AUDIT_DESCRIPTOR2_name = Descriptor2Property.NAME;
            private static final String AUDIT_DESCRIPTOR2_method = "getItemDescriptor2";

            private static final int AUDIT_CLASS2_NAME_ID = 3145732;
            private static final String AUDIT_CLASS2_NAME_name = ClassName2Property.NAME;
            private static final String AUDIT_CLASS2_NAME_method = "getItemClass2Name";

            private static final int AUDIT_DESCRIPTOR3_ID = 3145733;
            private static final String AUDIT_DESCRIPTOR3_name = Descriptor3Property.NAME;
            private static final String AUDIT_DESCRIPTOR3_method = "getItemDescriptor3";

            private static final int AUDIT_CLASS3_NAME_ID = 3145734;
            private static final String AUDIT_CLASS3_NAME_name = ClassName3Property.NAME;
            private static final String AUDIT_CLASS3_NAME_method = "getItemClass3Name";

            /**
             * Initialized by find during field initialization rather than in the constructor body;
             * see the constructor for the order.
             */
            public final TypedResource.Type.ProjectProperty PROJECT = (TypedResource.Type.ProjectProperty)find("ProjectID");
            public final LiveObject.Type.CreatedTimeProperty CREATED_TIME = (LiveObject.Type.CreatedTimeProperty)find("CreatedTime");
            public final LiveObject.Type.CreatedByProperty CREATED_BY = (LiveObject.Type.CreatedByProperty)find("CreatedUserID");
            public final LiveObject.Type.DeletedTimeProperty DELETED_TIME = (LiveObject.Type.DeletedTimeProperty)find("DeletedTime");
            public final LiveObject.Type.DeletedByProperty DELETED_BY = (LiveObject.Type.DeletedByProperty)find("DeletedUserID");
            /**
             * Assigned inside the constructor's try block because this property is created there
             * rather than found.
             */
            public final TrackedObject.Type.FolderPathProperty FOLDER_PATH;
            public final TrackedObject.Type.ParentFolderNameProperty PARENT_FOLDER_NAME;
            public final TypedResource.Type.IDProperty ID = (TypedResource.Type.IDProperty)find("ID");
            public final EventIDProperty EVENT_ID;
            public final TrackedObject.Type.TransactionIDProperty TRANSACTION_ID = (TrackedObject.Type.TransactionIDProperty)find("TransactionID");
            public final FolderIDProperty FOLDER_ID = (FolderIDProperty)find(FolderIDProperty.NAME);
            public final TrackedObject.Type.ModifiedTimeProperty MODIFIED_TIME;
            public final TrackedObject.Type.ModifiedByProperty MODIFIED_BY;
            public final TypedResource.Type.ViewProperty VIEW;
            public final UserProperty USER;
            public final ObjectID1Property OBJECT_ID_1;
            public final ObjectID2Property OBJECT_ID_2;
            public final ObjectID3Property OBJECT_ID_3;
            public final ClassID1Property CLASS_ID_1;
            public final ClassID2Property CLASS_ID_2;
            public final ClassID3Property CLASS_ID_3;
            public final Info1Property INFO_1;
            public final Info2Property INFO_2;
            public final Info3Property INFO_3;
            public final RevisionTime1Property REVISION_TIME_1;
            public final RevisionTime2Property REVISION_TIME_2;
            public final RevisionTime3Property REVISION_TIME_3;
            public final Descriptor1Property DESCRIPTOR_1;
            public final Descriptor2Property DESCRIPTOR_2;
            public final Descriptor3Property DESCRIPTOR_3;
            public final ClassName1Property CLASS_NAME_1;
            public final ClassName2Property CLASS_NAME_2;
            public final ClassName3Property CLASS_NAME_3;
        }

        /**
         * Holds the audit event code. Instances it creates are EventID objects, so enumerated
         * values of this property can be compared against the EventID constants.
         */
        public static final class EventIDProperty extends EnumeratedProperty
        {
            EventIDProperty(Type type, Property.MetaData metaData)
            {
                super(type, metaData);
            }

            protected EnumeratedValue createInstance(int i)
            {
                return new EventID(i);
            }

            /**
             * Returns null for null input; otherwise it looks the value up by the event's numeric
             * ID rather than by object identity.
             */
            public EnumeratedValue fromValue(EventID eventId)
            {
                if(eventId == null)
                    return null;
                else
                    return findValue(eventId.getID());
            }

            /**
             * A single EventID is wrapped as a one-element array of its matching value, and any
             * other object type is handled by the base conversion.
             */
            protected EnumeratedValue[] toEnumeratedValues(Object obj)
            {
                if(obj instanceof EventID)
                    return new EnumeratedValue[] {
                        fromValue((EventID)obj)
                    };
                else
                    return super.toEnumeratedValues(obj);
            }

            public static final String NAME = "EventID";
        }

        public static final class ClassID1Property extends IntegerProperty
        {
            ClassID1Property(Type type, Property.MetaData metaData)
            {
                super(type, metaData);
            }

            /**
             * Slot 1 uses the plain name "ClassID", which is also what getItemClass1Name and
             * getItemDescriptor1 look up.
             */
            public static final String NAME = "ClassID";
        }

        public static final class ClassID2Property extends IntegerProperty
        {
            ClassID2Property(Type type, Property.MetaData metaData)
            {
                super(type, metaData);
            }

            public static final String NAME = "ClassID2";
        }

        public static final class ClassID3Property extends IntegerProperty
        {
            ClassID3Property(Type type, Property.MetaData metaData)
            {
                super(type, metaData);
            }

            public static final String NAME = "ClassID3";
        }

        public static final class ObjectID1Property extends IntegerProperty
        {
            ObjectID1Property(Type type, Property.MetaData metaData)
            {
                super(type, metaData);
            }

            /**
             * Slot 1 uses the plain name "ObjectID", which is read together with "ClassID".
             */
            public static final String NAME = "ObjectID";
        }

        public static final class ObjectID2Property extends IntegerProperty
        {
            ObjectID2Property(Type type, Property.MetaData metaData)
            {
                super(type, metaData);
            }

            public static final String NAME = "ObjectID2";
        }

        public static final class ObjectID3Property extends IntegerProperty
        {
            ObjectID3Property(Type type, Property.MetaData metaData)
            {
                super(type, metaData);
            }

            public static final String NAME = "ObjectID3";
        }

        public static final class FolderIDProperty extends IntegerProperty
        {
            FolderIDProperty(Type type, Property.MetaData metaData)
            {
                super(type, metaData);
            }

            /**
             * The metadata name is "FolderVMID", which differs from the class name, so matching
             * relies on this constant.
             */
            public static final String NAME = "FolderVMID";
        }

        public static final class Info1Property extends TextProperty
        {
            Info1Property(Type type, Property.MetaData metaData)
            {
                super(type, metaData);
            }

            /**
             * Slot 1 text info is stored under "Info", with no numeric suffix.
             */
            public static final String NAME = "Info";
        }

        public static final class Info2Property extends TextProperty
        {
            Info2Property(Type type, Property.MetaData metaData)
            {
                super(type, metaData);
            }

            public static final String NAME = "Info2";
        }

        public static final class Info3Property extends TextProperty
        {
            Info3Property(Type type, Property.MetaData metaData)
            {
                super(type, metaData);
            }

            public static final String NAME = "Info3";
        }

        public static final class RevisionTime1Property extends DateTimeProperty
        {
            RevisionTime1Property(Type type, Property.MetaData metaData)
            {
                super(type, metaData);
            }

            /**
             * Slot 1 revision time is stored under "RevisionTime", with no numeric suffix.
             */
            public static final String NAME = "RevisionTime";
        }

        public static final class RevisionTime2Property extends DateTimeProperty
        {
            RevisionTime2Property(Type type, Property.MetaData metaData)
            {
                super(type, metaData);
            }

            public static final String NAME = "RevisionTime2";
        }

        public static final class RevisionTime3Property extends DateTimeProperty
        {
            RevisionTime3Property(Type type, Property.MetaData metaData)
            {
                super(type, metaData);
            }

            public static final String NAME = "RevisionTime3";
        }

        public static final class UserProperty extends ObjectProperty
        {
            UserProperty(Type type, Property.MetaData metaData)
            {
                super(type, metaData);
            }

            /**
             * The user reference is matched under "UserID".
             */
            public static final String NAME = "UserID";
        }

        /**
         * Unlike the stored properties, this one has no metadata constructor; it is created only
         * by PropertyCollection with explicit ID, name and default.
         */
        public static final class Descriptor1Property extends TextProperty
        {
            protected Descriptor1Property(Type type, int id, int key, String sName, Translations translations, int len, int index, Variant variant)
            {
                super(type, id, key, sName, translations, len, index, variant);
            }

            /**
             * "Item" is both the lookup key used by find and the name passed at construction.
             */
            public static final String NAME = "Item";
        }

        public static final class Descriptor2Property extends TextProperty
        {
            protected Descriptor2Property(Type type, int id, int key, String sName, Translations translations, int len, int index, Variant variant)
            {
                super(type, id, key, sName, translations, len, index, variant);
            }

            /**
             * Contains a space, so lookups must use this constant rather than a hand-typed
             * identifier.
             */
            public static final String NAME = "Item 2";
        }

        public static final class Descriptor3Property extends TextProperty
        {
            protected Descriptor3Property(Type type, int id, int key, String sName, Translations translations, int len, int index, Variant variant)
            {
                super(type, id, key, sName, translations, len, index, variant);
            }

            public static final String NAME = "Item 3";
        }

        public static final class ClassName1Property extends TextProperty
        {
            protected ClassName1Property(Type type, int id, int key, String sName, Translations translations, int len, int index, Variant variant)
            {
                super(type, id, key, sName, translations, len, index, variant);
            }

            /**
             * The three class-name properties are registered as "Class Name", "Class Name 2" and
             * "Class Name 3".
             */
            public static final String NAME = "Class Name";
        }

        public static final class ClassName2Property extends TextProperty
        {
            protected ClassName2Property(Type type, int id, int key, String sName, Translations translations, int len, int index, Variant variant)
            {
                super(type, id, key, sName, translations, len, index, variant);
            }

            public static final String NAME = "Class Name 2";
        }

        public static final class ClassName3Property extends TextProperty
        {
            protected ClassName3Property(Type type, int id, int key, String sName, Translations translations, int len, int index, Variant variant)
            {
                super(type, id, key, sName, translations, len, index, variant);
            }
            
            public static final String NAME = "Class Name 3";
        }

        /**
         * This string differs from the "Audits" name used by the Audit constructor to find the
         * type's metadata.
         */
        public static final String NAME = "Audit";
    }


    /**
     * Wraps an integer event code. getCode and getID both return it, and equality and hashing use
     * only that code, so a new EventID(2) equals MODIFIED.
     */
    public static final class EventID extends EnumeratedValue
    {
        private EventID(int i)
        {
            m_id = i;
        }

        public int getCode()
        {
            return getID();
        }

        public int getID()
        {
            return m_id;
        }

        /**
         * Maps a code to its shared constant. The codes jump from 9 to 16, so 10 through 15, 0,
         * negatives and anything above 22 reach the default, which calls Assert.internalError and
         * then returns null if that call returns.
         */
        static EventID get(EnumeratedValue val)
        {
            switch(val.getCode()) {
            case 1:
                return CREATED;

            case 2:
                return MODIFIED;

            case 3:
                return BRANCHED;

            case 4:
                return DELETED;

            case 5:
                return MOVED_FROM;

            case 6:
                return MOVED_TO;

            case 7:
                return SHARED;

            case 8:
                return ADDED;

            case 9:
                return CHECKED_IN;

            case 16:
                return CHECKED_OUT;

            case 17:
                return LOCKED;

            case 18:
                return UNLOCKED;

            case 19:
                return LOCK_BROKEN;

            case 20:
                return VAULT_CONVERTED;

            case 21:
                return ITEM_OVERWRITTEN;

            case 22:
                return COMMENT_EDITED;

            default:
                Assert.internalError("EventID::get");
                return null;
            }
        }

        /**
         * Only values whose parent property is an EventIDProperty are converted. First it scans
         * ALL for a constant with the same code where sameServer holds; it calls val.copyInto on
         * that constant and returns the constant itself. For example, code 17 from a matching
         * server returns LOCKED.
         */
        public static EventID fromValue(EnumeratedValue val)
        {
            if(val != null && val.getParentProperty() instanceof Type.EventIDProperty) {
                for(int i = 0; i < ALL.length; i++)
                    if(ALL[i].getID() == val.getCode() && sameServer(ALL[i], val)) {
                        val.copyInto(ALL[i]);
                        return ALL[i];
                    }

            }
            // Reached when no constant matched, such as code 12 or a different server; a new
            // EventID with that code is created and given val's copyInto treatment. Null or a
            // value of another property yields null.
            if(val != null && val.getParentProperty() instanceof Type.EventIDProperty) {
                EventID eventID = new EventID(val.getCode());
                val.copyInto(eventID);
                return eventID;
            } else {
                return null;
            }
        }

        /**
         * Ignores everything but m_id, so two EventIDs from different servers with the same code
         * are equal.
         */
        public boolean equals(Object obj)
        {
            if(this == obj)
                return true;
            if(obj instanceof EventID)
                return m_id == ((EventID)obj).m_id;
            else
                return false;
        }

        /**
         * Uses the code itself, keeping hashCode consistent with equals.
         */
        public int hashCode()
        {
            return m_id;
        }

        /**
         * Fixed at construction; the private constructor means new codes come only from the
         * constants or from fromValue and createInstance.
         */
        private final int m_id;
        public static final EventID CREATED = new EventID(1);
        public static final EventID MODIFIED = new EventID(2);
        public static final EventID BRANCHED = new EventID(3);
        public static final EventID DELETED = new EventID(4);
        public static final EventID MOVED_FROM = new EventID(5);
        public static final EventID MOVED_TO = new EventID(6);
        public static final EventID SHARED = new EventID(7);
        public static final EventID ADDED = new EventID(8);
        public static final EventID CHECKED_IN = new EventID(9);
        public static final EventID CHECKED_OUT = new EventID(16);
        public static final EventID LOCKED = new EventID(17);
        public static final EventID UNLOCKED = new EventID(18);
        public static final EventID LOCK_BROKEN = new EventID(19);
        public static final EventID VAULT_CONVERTED = new EventID(20);
        public static final EventID ITEM_OVERWRITTEN = new EventID(21);
        public static final EventID COMMENT_EDITED = new EventID(22);
        /**
         * Holds the sixteen constants in ascending code order; fromValue scans this array, so a
         * constant missing here is never reused.
         */
        public static final EventID ALL[] = {
            CREATED, MODIFIED, BRANCHED, DELETED, MOVED_FROM, MOVED_TO, SHARED, ADDED, CHECKED_IN, CHECKED_OUT, 
            LOCKED, UNLOCKED, LOCK_BROKEN, VAULT_CONVERTED, ITEM_OVERWRITTEN, COMMENT_EDITED
        };


        private static final long serialVersionUID = 5078593223106550634L;
    }

    /**
     * Returned for a negative class ID or a missing descriptor, so the computed properties yield
     * "" rather than null.
     */
    private static final String STR_EMPTY = "";

}

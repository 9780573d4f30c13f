/*
 * Represents one stored revision of a view member as a TypedResource whose values are read through
 * typed properties. The nested Type's getProperty builds a property object for each piece of
 * server metadata by matching its internal name. Its PropertyCollection looks the same names up
 * once, so the getters can reach each property through a field. Each getter fetches its property
 * from the collection and converts the raw value to an int, boolean, DateTime or object type.
 * Asking the revision for its ID or reference name fails.
 */
package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;

public final class ViewMemberRevision extends TypedResource
{
    public static final class Type extends TypedResource.Type
    {
        public static final String NAME = "ViewMemberRevision";

        // PROPERTY NAMES -- if you add a property, add the name here, and then add it to
        // getProperty().
        public static final class BranchFlagProperty extends BooleanProperty
        {
            /* package protected */ BranchFlagProperty(Type type, final Property.MetaData metaData)
            {
                // Unlike the other properties, the boolean's metadata passes through
                // BooleanProperty.fixup before it reaches the superclass.
                super(type, BooleanProperty.fixup(metaData));
            }

            public static final String NAME = "BranchFlag";
        }

        public static final class ParentFolderProperty extends IntegerProperty
        {
            /* package protected */ ParentFolderProperty(Type type, final Property.MetaData metaData)
            {
                super(type, metaData);
            }

            /**
             * The constant names and the server names differ here: PARENT_FOLDER is found under
             * LocationItemID, and PARENT_SHARE under ParentItemID.
             */
            public static final String NAME = "LocationItemID";
        }

        public static final class ObjectIDProperty extends IntegerProperty
        {
            /* package protected */ ObjectIDProperty(Type type, final Property.MetaData metaData)
            {
                super(type, metaData);
            }

            public static final String NAME = "ObjectID";
        }

        public static final class ParentShareProperty extends IntegerProperty
        {
            /* package protected */ ParentShareProperty(Type type, final Property.MetaData metaData)
            {
                super(type, metaData);
            }

            public static final String NAME = "ParentItemID";
        }

        public static final class CreatedByProperty extends ObjectProperty
        {
            /* package protected */ CreatedByProperty(Type type, final Property.MetaData metaData)
            {
                super(type, metaData);
            }

            public static final String NAME = "UserID";
        }

        public static final class CreatedTimeProperty extends DateTimeProperty
        {
            /* package protected */ CreatedTimeProperty(Type type, final Property.MetaData metaData)
            {
                super(type, metaData);
            }

            public static final String NAME = "Time";
        }

        public static final class ObjectTimeProperty extends DateTimeProperty
        {
            /* package protected */ ObjectTimeProperty(Type type, final Property.MetaData metaData)
            {
                super(type, metaData);
            }

            public static final String NAME = "ObjectTime";
        }

        public static final class PropertyCollection extends com.cylavan.PropertyCollection
        {
            protected PropertyCollection(Type type, final Property[] aProps)
            {
                super(type, aProps);
            }

            /**
             * These initializers run after super(type, aProps), so find searches the properties
             * just passed in. A name whose property was built as a different class fails its cast
             * when the collection is created.
             */
            public final BranchFlagProperty BRANCH_FLAG = (BranchFlagProperty)find(BranchFlagProperty.NAME);
            /**
             * BranchState, ProjectID and ViewID use property classes shared through
             * TypedResource.Type, so their names are written as literals.
             */
            public final TypedResource.Type.BranchStateProperty BRANCH_STATE = (TypedResource.Type.BranchStateProperty)find("BranchState");
            public final ParentFolderProperty PARENT_FOLDER = (ParentFolderProperty)find(ParentFolderProperty.NAME);
            public final ObjectIDProperty OBJECT_ID = (ObjectIDProperty)find(ObjectIDProperty.NAME);
            public final ParentShareProperty PARENT_SHARE = (ParentShareProperty)find(ParentShareProperty.NAME);
            public final TypedResource.Type.ProjectProperty PROJECT = (TypedResource.Type.ProjectProperty)find("ProjectID");
            public final CreatedByProperty CREATED_BY = (CreatedByProperty)find(CreatedByProperty.NAME);
            public final TypedResource.Type.ViewProperty VIEW = (TypedResource.Type.ViewProperty)find("ViewID");
            public final CreatedTimeProperty CREATED_TIME = (CreatedTimeProperty)find(CreatedTimeProperty.NAME);
            public final ObjectTimeProperty OBJECT_TIME = (ObjectTimeProperty)find(ObjectTimeProperty.NAME);
        }

        protected Type(Server server, final com.cylavan.Type.MetaData metaData)
        {
            super(server, metaData);
        }

        protected com.cylavan.PropertyCollection newPropertyCollection(Property[] props)
        {
            // Returns this type's own collection class so that getProperties below can cast to it.
            return new PropertyCollection(this, props);
        }

        protected Property getProperty(Property.MetaData metaData)
        {
            // Each internal name recognised here gets its dedicated class, matching the names that
            // PropertyCollection passes to find. Any other name falls through to the superclass.
            String stInternalName = metaData.getInternalName();

            if(stInternalName.equals(BranchFlagProperty.NAME))
                return new BranchFlagProperty(this, metaData);
            else if(stInternalName.equals("BranchState"))
                return new TypedResource.Type.BranchStateProperty(this, metaData);
            else if(stInternalName.equals(ParentFolderProperty.NAME))
                return new ParentFolderProperty(this, metaData);
            else if(stInternalName.equals(ObjectIDProperty.NAME))
                return new ObjectIDProperty(this, metaData);
            else if(stInternalName.equals(ParentShareProperty.NAME))
                return new ParentShareProperty(this, metaData);
            else if(stInternalName.equals("ProjectID"))
                return new TypedResource.Type.ProjectProperty(this, metaData);
            else if(stInternalName.equals(CreatedByProperty.NAME))
                return new CreatedByProperty(this, metaData);
            else if(stInternalName.equals("ViewID"))
                return new TypedResource.Type.ViewProperty(this, metaData);
            else if(stInternalName.equals(CreatedTimeProperty.NAME))
                return new CreatedTimeProperty(this, metaData);
            else if(stInternalName.equals(ObjectTimeProperty.NAME))
                return new ObjectTimeProperty(this, metaData);

            return super.getProperty(metaData);
        }
    }

    public Type.PropertyCollection getProperties()
    {
        // The cast holds as long as the resource was created with the nested Type, whose
        // newPropertyCollection builds this collection class.
        return (Type.PropertyCollection)getType().getProperties();
    }

    /* package */ ViewMemberRevision(com.cylavan.Type type)
    {
        super(type);
    }

    /* package */ String getRefName()
    {
        // Reports an internal error through Assert; null is returned only if that call returns.
        Assert.internalError("ViewMemberRevision.getRefName()");
        return null;
    }

    /* package */ int getRefID()
    {
        Assert.internalError("ViewMemberRevision.getRefID()");
        return -1;
    }

    public int getID()
    {
        // A revision exposes no ID of its own; getObjectID reads the ObjectID property instead.
        throw new UnsupportedOperationException();
    }

    public int getParentItemID()
    {
        // The cast and intValue() expect an Integer value, as do getObjectID and
        // getParentFolderItemID.
        return ((Integer)getValue(getProperties().PARENT_SHARE)).intValue();
    }

    public Project getProject()
    {
        return (Project)getValue(getProperties().PROJECT);
    }

    public int getObjectID()
    {
        return ((Integer)getValue(getProperties().OBJECT_ID)).intValue();
    }

    public User getCreatedBy()
    {
        return (User)getValue(getProperties().CREATED_BY);
    }

    public View getView()
    {
        return (View)getValue(getProperties().VIEW);
    }

    public DateTime getObjectTime()
    {
        return getDateTimeValue(getProperties().OBJECT_TIME);
    }

    public DateTime getTime()
    {
        return getDateTimeValue(getProperties().CREATED_TIME);
    }

    public int getParentFolderItemID()
    {
        return ((Integer)getValue(getProperties().PARENT_FOLDER)).intValue();
    }

    public boolean isBranched()
    {
        // Reads the boolean BranchFlag, which is separate from the integer branch state that
        // getBranchState converts.
        return getBooleanValue(getProperties().BRANCH_FLAG);
    }

    public TypedResource.BranchState getBranchState()
    {
        // fromID turns the stored integer into a BranchState.
        return TypedResource.BranchState.fromID(getIntegerValue(getProperties().BRANCH_STATE));
    }

    public String toString()
    {
        String stReturn = "ITEM REVISION Properties:";
        // Lists every property of the type on its own tab-indented line, with its value formatted
        // through getDefaultValue rather than the typed getters.
        for (Object object : getType().getProperties().toArray())
        {
            Property property = (Property)object;
            stReturn += "\n\t" + property.getName() + ": " + getDefaultValue(property);
        }
        return stReturn;
    }
}

/*
 * A PromotionState wraps one state of a promotion model as a live server object. Its values are
 * read and written through a fixed set of typed properties. The nested Type maps each server
 * property's internal name to a typed property class. Its PropertyCollection resolves those
 * properties by name into final fields, which the getters and setters use. The constructor links
 * the new state to its PromotionModel, and the rights and permission calls reach the server and
 * view through that model. Equality and hashing depend on the ID property alone.
 */
package com.cylavan;

import com.cylavan.util.DateTime;

/**
 * A PromotionState is a state of a PromotionModel and may be associated with a
 * Label.
 */

public final class PromotionState extends LiveObject implements ISecurable {
    /**
     * Type is the server-side description of PromotionState; it decides which Property subclass
     * backs each property and which collection holds them.
     */
    public static final class Type extends LiveObject.Type {

        public static final String NAME = "PromotionState";

        /**
         * Object-valued property stored under LabelID; getLabel casts its value to Label, while
         * setLabel caches a plain label ID.
         */
        public static final class LabelProperty extends ObjectProperty {
            public static final String NAME = "LabelID";

            LabelProperty(PromotionState.Type type, Property.MetaData metadata) {
                super(type, metadata);
            }
        }

        protected Type(Server server, com.cylavan.Type.MetaData metadata) {
            super(server, metadata);
        }

        /**
         * Chooses the Property subclass by exact, case-sensitive match on the internal name, and
         * any other name falls through to the LiveObject.Type mapping. A property added here also
         * needs a field in PropertyCollection below to be reachable by the accessors.
         */
        protected com.cylavan.Property getProperty(Property.MetaData metadata) {
            String name = metadata.getInternalName();
            if (name.equals("CreatedUserID"))
                return new CreatedByProperty(this, metadata);
            if (name.equals("CreatedTime"))
                return new CreatedTimeProperty(this, metadata);
            if (name.equals("DeletedUserID"))
                return new DeletedByProperty(this, metadata);
            if (name.equals("DeletedTime"))
                return new DeletedTimeProperty(this, metadata);
            if (name.equals("Name"))
                return new NameProperty(this, metadata);
            if (name.equals("Description"))
                return new DescriptionProperty(this, metadata);
            if (name.equals("ID"))
                return new TypedResource.Type.IDProperty(this, metadata);
            if (name.equals("LabelID"))
                return new LabelProperty(this, metadata);
            return super.getProperty(metadata);
        }

        /**
         * Overriding the factory is what lets getProperties cast the type's collection to the
         * nested PropertyCollection.
         */
        protected com.cylavan.PropertyCollection newPropertyCollection(Property[] p) {
            return new PropertyCollection(this, p);
        }

        /**
         * Each field initialiser runs after the superclass constructor has added every property,
         * so find can resolve it. A name the server did not supply leaves that field null, and a
         * property of another class under that name fails the cast.
         */
        public static final class PropertyCollection extends com.cylavan.PropertyCollection {
            public final CreatedByProperty CREATED_BY = (CreatedByProperty) find("CreatedUserID");
            public final CreatedTimeProperty CREATED_TIME = (CreatedTimeProperty) find("CreatedTime");
            public final DescriptionProperty DESCRIPTION = (DescriptionProperty) find("Description");
            public final DeletedByProperty DELETED_BY = (DeletedByProperty) find("DeletedUserID");
            public final DeletedTimeProperty DELETED_TIME = (DeletedTimeProperty) find("DeletedTime");
            public final NameProperty NAME = (NameProperty) find("Name");
            public final TypedResource.Type.IDProperty ID = (TypedResource.Type.IDProperty) find("ID");
            public final LabelProperty LABEL = (LabelProperty) find("LabelID");

            protected PropertyCollection(PromotionState.Type type, Property[] p) {
                super(type, p);
            }
        }
    }

    public Type.PropertyCollection getProperties() {
        return (Type.PropertyCollection) getType().getProperties();
    }

    /**
     * The type is taken from the server's type registry, reached through the model, view, project
     * and server, so that whole chain must be non-null.
     */
    public PromotionState(PromotionModel promotionModel) {
        super(promotionModel.getView().getProject().getServer().getTypes().PROMOTION_STATE);
        initNew();
        // set this as the parent PromotionModel and add this
        // PromotionState to the model
        m_model = promotionModel;
        // The model link is set before registration, so the model receives a state whose
        // getPromotionModel already answers.
        m_model.addPromotionState(this);
    }

    public PromotionModel getPromotionModel() {
        return m_model;
    }

    /**
     * getID, equals and hashCode all depend on this integer read of the ID property.
     */
    public int getObjectID() {
        return getIntegerValue(getProperties().ID);
    }

    public int getID() {
        return getObjectID();
    }

    /**
     * Two separate instances with the same ID are equal whatever their name, label or model.
     */
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other instanceof PromotionState) {
            PromotionState l = (PromotionState) other;
            return getID() == l.getID();
        }
        return false;
    }

    /**
     * Uses the ID alone, matching equals().
     */
    public int hashCode() {
        return getID();
    }

    public String getName() {
        return getStringValue(getProperties().NAME);
    }

    public void setName(String name) {
        setValue(getProperties().NAME, name);
    }

    public String getDescription() {
        return getStringValue(getProperties().DESCRIPTION);
    }

    public void setDescription(String descr) {
        setValue(getProperties().DESCRIPTION, descr);
    }

    public Label getLabel() {
        return (Label) getValue(getProperties().LABEL);
    }

    public void setLabel(Label label) {
        // A null label is stored as -1, and a label with ID 12 is stored as Integer 12. This goes
        // through setCachedValue, unlike setName and setDescription, which use setValue.
        setCachedValue(getProperties().LABEL, new Integer(label == null ? -1 : label.getID()));
    }

    public DateTime getCreatedOn() {
        return getDateTimeValue(getProperties().CREATED_TIME);
    }

    public User getCreatedBy() {
        return (User) getValue(getProperties().CREATED_BY);
    }

    public DateTime getDeletedOn() {
        return getDateTimeValue(getProperties().DELETED_TIME);
    }

    public User getDeletedBy() {
        return (User) getValue(getProperties().DELETED_BY);
    }

    public boolean isDeleted() {
        // Deletion is inferred from a non-null deleting user; the deleted time is not consulted.
        return getDeletedBy() != null;
    }

    /**
     * Returns an array of ACEs that describe the current rights (permissions)
     * of users/groups for this object.
     */
    public ACE[] getRights() {
        // Without a model there is no view to query, so an empty array is returned. This call
        // passes true to getObjectACL, where getCachedRights passes false.
        if (m_model != null) {
            View view = m_model.getView();
            SecurityAccess.GetACLDetails acls = SecurityAccess.getObjectACL(view.getServer(), view, new int[]{this.getObjectID()}, this.getType().getClassID(), true);
            return SecurityAccess.ACEManager.fromRaw(acls.exists(this.getObjectID()), acls.getAceManagers(this.getObjectID()), this);
        }
        return new ACE[0];
    }

    /**
     * Returns locally cached rights for this object.
     */
    ACE[] getCachedRights() {
        if (m_model != null) {
            View view = m_model.getView();
            SecurityAccess.GetACLDetails acls = SecurityAccess.getObjectACL(view.getServer(), view, new int[]{this.getObjectID()}, this.getType().getClassID(), false);
            // A null ACL answer yields SecurityAccess.ZERO_ACES instead of passing null into
            // fromRaw.
            if (acls == null) {
                return SecurityAccess.ZERO_ACES;
            }
            return SecurityAccess.ACEManager.fromRaw(acls.exists(this.getObjectID()), acls.getAceManagers(this.getObjectID()), this);
        }
        return new ACE[0];
    }

    public void setRights(ACE[] rights) {
        // With no model set, nothing is sent to the server.
        if (m_model != null) {
            View view = m_model.getView();
            SecurityAccess.setObjectACL(view.getServer(), view, this.getObjectID(), this.getType().getClassID(), rights);
        }
    }

    public ISecurableContainer getParentContainer() {
        return m_model.getView();
    }

    public boolean hasPermissions(PermissionCollection permissions) {
        if (permissions == null) {
            return false;
        }
        // Null permissions are refused outright; otherwise the server tests access for this
        // object's class ID and object ID within the model's view.
        return SecurityAccess.objectAccessTest(getType().getServer(), m_model.getView(), getType().getClassID(), getObjectID(), permissions.getPermissions());
    }

    void resetCache() {
        // Installs the pending data as the real cache, clears m_newData, then marks the cache as
        // current; getNewData must be read before the field is nulled.
        setCachedObject(getNewData()); // copy contents of m_newData to
        m_newData = null; // our real cache
        getCachedObject().setDirty(false); // mark the cache as current.
    }

    public String toString() {
        return getName();
    }

    /**
     * Owning model, set once in the constructor; it supplies the view for the rights, container
     * and permission calls.
     */
    private PromotionModel m_model;
}

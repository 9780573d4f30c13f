package com.cylavan;

import com.cylavan.events.TypedResourceEvent;
import com.cylavan.events.TypedResourceListener;
import com.cylavan.exceptions.NoSuchPropertyException;
import com.cylavan.exceptions.SDKRuntimeException;
import com.cylavan.exceptions.ServerException;
import com.cylavan.util.Assert;
import com.cylavan.util.Date;
import com.cylavan.util.DateTime;
import com.cylavan.util.TimeSpan;

import java.io.IOException;
import java.util.BitSet;
import java.util.EventListener;
import java.util.Map;
import java.util.Vector;

/**
* Represents the property data of a typed server object. The object's
* Type determines the schema for this data.
*/
public abstract class TypedResource extends CacheRef
{
    protected com.cylavan.Type m_type;
    protected TypedResource_Data m_newData;
    protected boolean m_bIsNew = true;
    protected BitSet m_dirtyProperties;

    /**
    * Represents the branch state of a view member.
    * @see Enumerable
    */
    public static final class BranchState extends EnumeratedValue
    {
        private static final long serialVersionUID = -3973958538604632835L;
        /**
        * The branch state ID.
        */
        private final int m_id;

        /**
        * Constructs a BranchState instance defined by its branch state ID.
        * @param id The branch state ID.
        */
        private BranchState(int id)
        {
            m_id = id;
        }

        /**
         * Returns the branch state ID (code).
         * <B>Remarks</B>
         * The branch state can be one of NOT_BRANCHED, BRANCHED, ROOT, or
         * NOT_SUPPORTED, each of which corresponds to a unique ID.
         * @return The branch state ID.
         */
        public int getID()
        {
            return m_id;
        }

        public int getCode()
        {
            return getID();
        }

        /**
         * Specifies that an object is not branched.
         */
        public static final BranchState NOT_BRANCHED  = new BranchState(0);
        /**
         * Specifies that an object is branched.
         */
        public static final BranchState BRANCHED      = new BranchState(1);
        /**
         * Specifies that an object is at the root of a branch line.
         */
        public static final BranchState ROOT          = new BranchState(2);
        /**
         * Specifies that the branch state is not supported for the object.
         */
        public static final BranchState NOT_SUPPORTED = new BranchState(3);

        /**
        * Array of the valid branch states.
        */
        public static final BranchState[] ALL = // must be declared after NOT_BRANCHED, BRANCHED
            new BranchState[] { NOT_BRANCHED, BRANCHED, ROOT, NOT_SUPPORTED };

        /**
        * Converts from a generic EnumeratedValue
        * @param value The EnumeratedValue
        * @return An equivalent branch state value or null if no equivalent exists
        */
        public static BranchState fromValue(EnumeratedValue value)
        {
            if (value != null && value.getParentProperty() instanceof Type.BranchStateProperty) {
                for (int i = 0; i < ALL.length; i++) {
                    // A known code from the same server returns the shared constant after copying
                    // the value's data into it. Every holder of that constant sees that data.
                    if (ALL[i].getID() == value.getCode() && sameServer(ALL[i], value)) {
                        value.copyInto(ALL[i]);
                        return ALL[i];
                    }
                }
            }
            // create a new value to represent the one from the cache
            if (value != null && value.getParentProperty() instanceof Type.BranchStateProperty) {
                // Codes without a matching constant get a private BranchState carrying the value's
                // data.
                BranchState result = new BranchState(value.getCode());
                value.copyInto(result);
                return result;
            }
            return null;
        }

        /**
        * Gets the appropriate BranchState object for the branch
        * state ID passed into the function.
        * <B>Remarks</B>
        * If the ID specified does not correspond to one of NOT_BRANCHED,
        * BRANCHED, ROOT and NOT_SUPPORTED, null is returned.
        * @param id  The branch state ID.
        * @return The branch state or null.
        **/
        public static BranchState fromID(int id)
        {
            for (int i = 0; i < ALL.length; i++) {
                if (ALL[i].getID() == id)
                    return ALL[i];
            }
            return null;
        }

        /**
        * Determines whether two BranchState instances represent the same value.
        * @param value The object to test against this instance.
        */
        public boolean equals(Object value)
        {
            if (this == value)
                return true;
            // Equality and hash use only the ID; the server is not compared.
            if (value instanceof BranchState)
                return m_id == ((BranchState)value).m_id;
            return false;
        }

        public int hashCode()
        {
            return m_id;
        }
    } // BranchState


    /**
    * Encapsulates the type of a TypedResource.
    */
    public static abstract class Type extends com.cylavan.Type
    {
        /**
         * The type name of this server object type
         */
        public static final String NAME = "TypedResource";


        /**
        * Property of an object's branch state
        * (NOT_BRANCHED, BRANCHED, or ROOT).
        */
        public static final class BranchStateProperty extends EnumeratedProperty
        {
            public static final String NAME = "BranchState";

            protected BranchStateProperty(Type parent, Property.MetaData data)
            {
                super(parent, fixup(data));
            }

            /**
            * Turns property data that is not of the enumerated type (2)
            * into an enumeration of the branch states.
            */
            private static Property.MetaData fixup(Property.MetaData data)
            {
                // Only non-enumerated metadata is rewritten, and in place. The generated
                // enumeration lists NOT_BRANCHED, BRANCHED and ROOT but not NOT_SUPPORTED.
                if (data.getType() != 2) {
                    data.setType(2);
                    EnumeratedValue notbranched = new EnumeratedValue(BranchState.NOT_BRANCHED.getID(), NameUtils.getTranslations("BRANCH_STATE_NOT_BRANCHED"));
                    EnumeratedValue branched    = new EnumeratedValue(BranchState.BRANCHED.getID(), NameUtils.getTranslations("BRANCH_STATE_BRANCHED"));
                    EnumeratedValue root        = new EnumeratedValue(BranchState.ROOT.getID(), NameUtils.getTranslations("BRANCH_STATE_ROOT"));
                    data.setEnums(new EnumeratedValue[]{ notbranched, branched, root }, null);
                }
                return data;
            }

            /**
            * Returns the well-known branch state for the given ID.
            */
            protected EnumeratedValue createInstance(int id)
            {
                // Returns the shared constants. An unknown ID yields null.
                return BranchState.fromID(id);
            }

            /**
            * Converts an BranchState value to a generic EnumeratedValue
            * of this property.
            * @param value The branch state value
            * @return An EnumeratedValue of this property.
            */
            public EnumeratedValue fromValue(BranchState value)
            {
              if (value == null)
                  return null;
              return findValue(value.getID());
            }

            /**
             * Overriden to accept a BranchState value
             */
            protected EnumeratedValue[] toEnumeratedValues(Object value)
            {
                // A BranchState is first turned into this property's own value, and null stays
                // null.
                if (value instanceof BranchState)
                    value = fromValue((BranchState)value);
                return super.toEnumeratedValues(value);
            }
        } // BranchStateProperty

        /**
        * Property of an object's ID.
        */
        public static final class IDProperty extends IntegerProperty
        {
            public static final String NAME = "ID";
            IDProperty(Type parent, Property.MetaData data)
            {
                super(parent, data);
            }
        }


        /**
        * Property of an object's project.
        * @see Property
        * @see Project
        */
        public static final class ProjectProperty extends ObjectProperty
        {
            public static final String NAME = "ProjectID";
            ProjectProperty(Type parent, Property.MetaData data)
            {
                super(parent, data);
            }
        }


        /**
        * Property of an object's view.
        */
        public static final class ViewProperty extends ObjectProperty
        {
            public static final String NAME = "ViewID";
            ViewProperty(Type parent, Property.MetaData data)
            {
                super(parent, data);
            }
        }


        /**
        * @param metaData Collection of metadata info that specifies
        *                 properties of this Type.
        */
        protected Type(Server server, com.cylavan.Type.MetaData metaData)
        {
            super(server, metaData);
        }
    } // Type


    /**
    * Gets the ID of this object.
    * @return The ID number of the corresponding server object.
    * @see Type.IDProperty
    */
    public int getID()
    {
        return getObjectID();
    }

    /**
     * Gets the value of the ID property of this resource
     */
    public int getObjectID()
    {
        return getIntegerValue(getType().getProperties().find(Type.IDProperty.NAME));
    }

    /**
    * Test whether this object is in the 'new' state, and hence
    * does not yet exist on the server.
    */
    public boolean isNew()
    {
        return m_bIsNew;
    }

    void setNew(boolean value) {
        m_bIsNew = value;
    }

    /**
     * Returns the set of properties whose values are cached.
     * <B> Note: </B>The returned collection does not guarantee that Property objects will be returned in any particular order.
     *
     * @return PropertyCollection containing the cached properties described above. This collection will not contain
     * any duplicates.
     */
    public PropertyCollection getCachedProperties()
    {
        Vector tmp = new Vector();
        Property[] ps = (Property[]) m_type.getProperties().toArray(new Property[0]);

        for (int i = 0; i < ps.length; i++) {
            if( hasValue(ps[i].getCacheIndex()) )
                tmp.add(ps[i]);
        }
        Property[] ps2 = new Property[ tmp.size() ];
        for (int i = 0; i < ps2.length; i++)
            ps2[i] = (Property)tmp.get(i);

        return new PropertyCollection(ps2);
    }

    /**
     * An object is dirty if it is new or if any of its properties has been marked dirty.
     * @return whether or not this object is marked dirty.
     */
    public boolean isDirty()
    {
        // A new object is always dirty. Otherwise only bits below the type's cacheable property
        // count are checked.
        if (isNew()) {
            return true;
        } else {
            int propertyCount = getType().getCacheablePropertyCount();
            for (int i = 0; i < propertyCount; i++)
                if( isDirtyProperty(i) ) {
                    return true;
                }

            return false;
        }
    }

    /**
     * Determines if the value for the given Property has been cached.
     *
     * @param p Property
     * @return <code>true</code> if a value for this Property has been cached, <code>false</code> otherwise.
     */
    public boolean isCachedProperty(Property p)
    {
        return hasValue(p.getCacheIndex());
    }

    /**
    * Tests for the presence of cached properties.
    * @return True if any properties are cached; false otherwise.
    * @see Property
    */
    public boolean hasCachedProperties()
    {
        TypedResource_Data cacheData = (TypedResource_Data) super.getCachedObject();
        if (cacheData != null && !cacheData.isEmpty())
            return true;
        if (m_newData != null)
            return true;
        if (m_dirtyProperties == null)
            return false;
        // Dirty bits alone are not enough; the replica must also hold at least one value.
        // getReplica creates an empty replica if none exists.
        return (m_dirtyProperties.length() != 0 && !getReplica().isEmpty());
    }


    /**
    * Tests if a value is present for the given cache index, in the new data
    * or, for objects that are not new, in the replicated data.
    */
    boolean hasValue(int index)
    {
        boolean bHasValue;
        if( index < 0 )
            bHasValue = false;
        else {
            // A new object has no server copy, so only its new data counts. A negative cache index
            // means the property is not cached and never has a value.
            if (isNew())
                bHasValue = hasNewValue(index);
            else
                bHasValue = (hasReplicatedValue(index) || hasNewValue(index));
        }
        return bHasValue;
    }

    /**
     * Returns the value of the given property, from the new data if it has one,
     * otherwise from the replicated data.
     */
    Object getCachedValue(Property prop)
    {
        int index = prop.getCacheIndex();
        // A value in new data shadows the replicated one, so uncommitted edits are what readers
        // see.
        if (hasNewValue(index)) {
            return getNewData().get(index);
        }
        return getReplicaValue(prop);
    }


    /**
     * Returns the value of the given property from the replicated data.
     * A new object without a value gets the property's default value.
     */
    Object getReplicaValue(Property prop)
    {
          int index = prop.getCacheIndex();
          // A new object lazily seeds the replica with the property's default value. For existing
          // objects a missing value is read as whatever the slot holds.
          if (!getReplica().hasValue(index) && isNew())
              getReplica().put(index, prop.getGenericDefaultValue());
          return getReplica().get(index);
    }

    /**
    * Tests if the replicated (cached) property value is available.
    */
    boolean hasReplicatedValue(int index)
    {
        TypedResource_Data replica = (TypedResource_Data) super.getCachedObject();
        if (replica == null)
            return false;
        return getReplica().hasValue(index);
    }

    /**
    * Gets the replicated data.
    */
    TypedResource_Data getReplica()
    {
        /*
        * Since this is the central chokepoint for all access to replica data,
        * we can make a decision here to update its type data if necessary:
        */
        com.cylavan.Type.MetaData timeless_type = getType().getTypeData();
        TypedResource_Data replica = getCacheData();
        if (!replica.m_typeData.sameTimestamp(timeless_type))
            replica.replaceTypeData(timeless_type);
        if (m_newData != null) {
            TypedResource_Data directData = getNewData();
            if (!directData.m_typeData.sameTimestamp(timeless_type))
               directData.replaceTypeData(timeless_type);
        }
        return replica;
    }

    boolean hasNewValue(int index)
    {
        if (m_newData == null)
            return false;
        return getNewData().hasValue(index);
    }

    /**
     * Queries dirty state of property by name.
     */
    boolean isDirty(String propName)
    {
        return isDirtyProperty(indexForName(propName));
    }

    /**
     * Queries dirty state of property by cache index.
     */
    boolean isDirtyProperty(int index)
    {
        // A negative cache index marks a non-cacheable property, which is never dirty.
        return index >= 0 && m_dirtyProperties.get(index);
    }

    /**
     * Modifies the dirty state of a property by name.
     */
    void setDirty(String prop, boolean tag)
    {
        setDirty(indexForName(prop), tag);
    }

    /**
    * Modifies the dirty state of a property by cache index.
    */
    void setDirty(int index, boolean tag)
    {
        // The index must be non-negative; BitSet.set and BitSet.clear throw
        // IndexOutOfBoundsException for a negative index.
        if( tag )
            m_dirtyProperties.set(index);
        else
            m_dirtyProperties.clear(index);
    }

    /**
     * Returns the cache index for the specified property.
     */
    int indexForName(String name) throws NoSuchPropertyException
    {
        return getType().getProperties().find(name).getCacheIndex();
    }

    /**
     * Validates that the property and value types are correct before calling setValue
     */
    void validateForPut(String name, Property property, Object value)
    throws ClassCastException, NoSuchPropertyException
    {
        // Client-calculated properties are always rejected through thrwPNWE.
        if( property.isClientCalculated() )
           new ProtocolException.CommandExceptionEx().thrwPNWE(property,
               Res.formatKey( "CANNOT_MODIFY_CLIENT_CALCULATED_PROPERTY_FMT", new Object[] {
                   name,
                   property.getDisplayName() }));
        // Server-calculated properties are rejected too, except Comment, matched
        // case-insensitively.
        if( property.isServerCalculated() && !name.equalsIgnoreCase("Comment") )
            new ProtocolException.CommandExceptionEx().thrwPNWE(property,
                Res.formatKey( "CANNOT_MODIFY_SERVER_CALCULATED_PROPERTY_FMT", new Object[] {
                    name,
                    property.getDisplayName() }));

        // A single-select enumerated property accepts an array of at most one value. An array of
        // two or more is refused; a one-element array passes.
        if( property instanceof EnumeratedProperty && !((EnumeratedProperty)property).isMultiSelectable()
            && value instanceof EnumeratedValue[] && ((EnumeratedValue[])value).length > 1 )
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("ERROR_SELECTING_MULTIPLE_VALUES_FMT", Res.formatKey("ERROR_SELECTING_MULTIPLE_VALUES_FMT", new Object[] { name }));

        // Map values are accepted only by MapProperty.
        if( value instanceof Map && !( property instanceof MapProperty ) )
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("ERROR_SETTING_MAP_FMT", Res.formatKey("ERROR_SETTING_MAP_FMT", new Object[] { name }));
   }

    /**
     * Checks the change against the workflow, then updates the cached value of a property.
     * Returns the value previously in the new data.
     */
    Object setCachedValue(Property prop, Object value)
    {
        // Workflow authorization runs before anything is stored, so the value is written only
        // after those checks have run.
        authorizeForWorkflow(prop, value);
        return setValueEx(prop, value, false);
    }

    /**
     * Puts the value into the new data and marks the property dirty.
     * A null value is replaced by the property's null value.
     * Returns the value previously in the new data.
     */
    Object setValueEx(Property prop, Object value, boolean skipWorkflow)
    {
        Object prevValue = null;

        Object valueCopy;
        if( value != null )
            valueCopy = prop.toValue(value);
        else
            valueCopy = getNullValue(prop);

        int index = prop.getCacheIndex();
        boolean dirty = true;
        prevValue = getNewData().put(index, valueCopy);
        // The property is marked dirty even when the new value equals the old one.
        setDirty(index, dirty);
        if( !skipWorkflow )
            initializeFromWorkflow(prop);
        return prevValue;
    }

    /**
     * The first matching instanceof check wins, so a property class must be tested before any
     * class it extends. Object references use -1 for "no object", which transformTRV maps back to
     * null.
     */
    Object getNullValue(Property prop) {
        if (prop instanceof ObjectProperty)            return new Integer(-1);
        if (prop instanceof ObjectArrayProperty)    return new int[0];
        if (prop instanceof TextProperty)            return new String();
        if (prop instanceof BooleanProperty)        return Boolean.FALSE;
        if (prop instanceof EnumeratedProperty)        return new EnumeratedValue[0];
        if (prop instanceof DoubleProperty)            return new Double(0);
        if (prop instanceof LongIntegerProperty)    return new Long(0);
        if (prop instanceof IntegerProperty)        return new Integer(0);
        if (prop instanceof DateProperty)            return new com.cylavan.util.Date();
        if (prop instanceof DateTimeProperty)       return new com.cylavan.util.DateTime();
        if (prop instanceof TimeSpanProperty)        return com.cylavan.util.TimeSpan.ZERO;
        return null;
    }


    /**
    * Constructs a TypedResource without a type.
    */
    TypedResource()
    {
        super(null);
        m_dirtyProperties = null;
    }

    protected TypedResource(com.cylavan.Type type, TypedResource_Data cachedObject)
    {
        super(cachedObject);
        m_type = type;
        // One dirty bit per cacheable property. Without a type there is no dirty set.
        m_dirtyProperties = type == null ? null : new BitSet( getType().getCacheablePropertyCount() );
    }

    protected Object invoke(String name) throws IOException
    {
        // The base implementation only reports an internal error with the class and requested
        // name, then returns null.
        Assert.internalError(getClass().getName() + " " + name);
        return null;
    }

    /**
    * Constructs a TypedResource of the given type without cached data.
    */
    protected TypedResource(com.cylavan.Type type)
    {
        super(null);
        m_type = type;
        m_dirtyProperties = type == null ? null : new BitSet( getType().getCacheablePropertyCount() );
    }

    public Server getServer()
    {
        return m_type.getServer();
    }

    /**
    * Gets the reference ID of this object.
    * @return The ID of the server object.
    */
    int getRefID()
    {
      return getID();
    }

    /**
    * Gets the value of a property. Object and object array properties
    * are resolved to the objects they refer to.
    * @param p The Property whose value is being returned.
    * @return null or an object representing the property value.
    * @see Property
    */
    public Object getValue(Property p)
    {
        TypedResource obj = this;
        // Object properties must hold an Integer ID and object array properties an int[], because
        // they are cast before being resolved.
        Object value = obj.getDefaultValue(p);
        if( p instanceof ObjectProperty )
            value = transformTRV((ObjectProperty)p, getServer(), (Integer)value);
        else if( p instanceof ObjectArrayProperty )
            value = transform((ObjectArrayProperty)p, getServer(), (int[])value);
        return value;
    }

    /**
    * Gets the property value associated with the data object.
    * @param p The property.
    */
    Object getDefaultValue(Property p)
    {
        if (p == null)
            return null;
        // A client-calculated property is computed on every read and never taken from the cache.
        return p.isClientCalculated() ? p.calculate(this) : p.toValue(this.getCachedValue(p));
    }

    /**
    * Transforms an array of IDs into an array of the objects they refer to.
    * If the type of the members is unknown, the IDs are returned unchanged.
    */
    Object transform(ObjectArrayProperty p, Server server, int[] value)
    {
        if( p == null )
            return null;
        // DefaultTypes holds type IDs. IDs the server does not know are dropped, so the result may
        // be shorter than the input.
        if( p.getName().equals("DefaultTypes") ) {
            Vector vec = new Vector();
            for (int i = 0; i < value.length; i++) {
                com.cylavan.Type memberType = server.getTypes().find(value[i]);
                if(memberType != null) vec.add(memberType);
            }
            return (com.cylavan.Type[])vec.toArray(new com.cylavan.Type[0]);
        }
        else {
            com.cylavan.Type type = p.getTypeOfMembers(server);
            // With an unknown member type the raw IDs are returned unchanged.
            if (type == null)
                return value;
            if (type instanceof User.Type) {
                Vector vec = new Vector();
                for (int i = 0; i < value.length; i++) {
                    User item = server.findCachedUser(value[i]);
                    if(item != null) vec.add(item);
                }
                return (User[])vec.toArray(new User[0]);
            }
            else if (type instanceof Group.Type) {
                Vector vec = new Vector();
                for (int i = 0; i < value.length; i++) {
                    Group item = server.findCachedGroup(value[i]);
                    if(item != null) vec.add(item);
                }
                return (Group[])vec.toArray(new Group[0]);
            }
            else if (type instanceof PromotionState.Type) {
                Vector vec = new Vector();
                for (int i = 0; i < value.length; i++) {
                    int pid = value[i];
                    // This branch treats this object as a PromotionModel; for any other class the
                    // cast fails.
                    PromotionState item = ((PromotionModel)this).findPromotionState(pid);
                    if(item != null) vec.add(item);
                }
                return (PromotionState[])vec.toArray(new PromotionState[0]);
            }
            else if (type instanceof View.Type) {
                Vector vec = new Vector();
                for (int i = 0; i < value.length; i++) {
                    int vid = value[i];
                    // This branch treats this object as a Story. The project's views are searched
                    // first, then the whole server, and IDs found in neither are dropped.
                    View view = ((Story)this).getProject().findView(vid);
                    if (view != null)
                        vec.add(view);
                    else {
                        View view2 = server.findView(vid);
                        if (view2 != null)
                            vec.add(view2);
                    }
                }
                return (View[])vec.toArray(new View[0]);
            }
            else {
                // An unsupported member type is reported and yields an empty array.
                Assert.internalError( "ViewMember::transform " + type.getName() );
                return new Object[0];
            }
        }
    }

    /**
     * Transforms an ObjectProperty reference ID into its object representation and returns the object itself
     */
    Object transformTRV(ObjectProperty p, Server server, Integer value)
    {
        if( p == null || value == null )
            return null;
        // -1 is the "no object" value and resolves to null without any lookup.
        if( -1 == value.intValue() )
            return null;
        com.cylavan.Type t = p.getTypeOfValue();
        if (t instanceof User.Type) {
            int userId = value.intValue();
            return server.findCachedUser(userId);
        }
        else if (t instanceof Group.Type) {
            int groupId = value.intValue();
            return server.findCachedGroup(groupId);
        }
        else if (t instanceof Project.Type) {
            int projectId = value.intValue();
            return server.getApplication().resolveProject(server, projectId);
        }
        else if (t instanceof View.Type) {
            int viewId = value.intValue();
            // A project resolves view IDs only among its own views, with no server-wide fallback.
            if (this instanceof Project) {
                return ((Project)this).findView(viewId);
            }
            View view = server.findView(viewId);
            if (view != null)
                return view;
        }
        else if (t instanceof Label.Type) {
            int labId = value.intValue();

            if( this instanceof View ) {
                View view = (View) this;
                return view.findLabel(labId);
            }
            else if( this instanceof PromotionState ) {
                PromotionState pstate = (PromotionState)this;
                PromotionModel pmod = pstate.getPromotionModel();
                View view = pmod.getView();
                return view.findLabel(labId);
            }
            else {
                // Outside a view or promotion state, every accessible view of every project is
                // scanned, and the first label with the ID wins.
                Project projectz[] = server.getProjects();
                for (int i = 0; i < projectz.length; i++) {
                    View viewz[] = projectz[i].getAccessibleViews();
                    for (int j = 0; j < viewz.length; j++) {
                        Label label = viewz[j].findLabel(labId);
                        if( label != null )
                            return label;
                    }
                }
            }
        }
        else if( t instanceof PromotionState.Type ) {
            int psId = value.intValue();
            if( this instanceof View ) {
                View view = (View) this;
                PromotionModel pmod = view.getPromotionModel();
                return pmod.findPromotionState(psId);
            }
            else {
                // Promotion states are found the same way: the first accessible view whose
                // promotion model knows the ID wins.
                Project projectz[] = server.getProjects();
                for (int i = 0; i < projectz.length; i++) {
                    View viewz[] = projectz[i].getAccessibleViews();
                    for (int j = 0; j < viewz.length; j++) {
                        PromotionModel pmod = viewz[j].getPromotionModel();
                        if( pmod.findPromotionState(psId) != null )
                            return pmod.findPromotionState(psId);
                     }
                }
            }
        }
        else if( t instanceof ChangePackage.Type ) {
            // This branch treats this object as a Change and ignores the ID value.
            return ((Change) this).getChangePackage();
        }
        else if( t != null ) {
            Assert.internalError("ViewMember::transform " + t.getName());
        }

        return null;
    }

    /**
    * Sets the value of a property.
    * <B>Remarks</B>
    * The property must belong to this object's type, must not be calculated
    * and the value must be consistent with the property.
    * @param p A Property of this instance.
    * @param v An object representing the property value.
    * @return Returns the previous value of the data, if any.
    * @see LinkValue
    */
    public Object setValue(Property p, Object v) throws ClassCastException, NoSuchPropertyException
    {
        Object result;
        // A null property is refused before any lookup. The order that follows is name check, then
        // value validation, then the workflow-checked store.
        if (p == null)
            throw new IllegalArgumentException();
        String name = p.getName();

        /* Do a sanity check that this is the right Property object. */
        ensureProperty(name);

        /* Validate that the value is settable, and consistent for this property. */
        validateForPut(name, p, v);

        /* All is well, update the new data for this data object. */
        result = setCachedValue(p, v);

        return result;
    }

    void initializeFromWorkflow(Property p) {
        Workflow wf = getWorkflow();
        if( wf != null )
            wf.initialize(this, p);
    }

    void authorizeForWorkflow(Property p, Object proposedValue) {
        Workflow wf = getWorkflow();
        if( wf != null ) {
            /*
             * It only makes sense to call setCachedValue with a proposedValue
             * that is different from the existing value.  If the proposedValue
             * is equivalent to the existing value then treat this as a no-op.
             */
            if( !(this instanceof ViewMember) )
                ;
            else {
                // Only view members go through workflow checks. If the replica already holds a
                // value equal to the proposed one, the call returns without authorization. If the
                // replica holds no value, the checks always run.
                boolean editingStatus = getReplica().hasValueForName( p.getName() );
                if( !editingStatus ) {
                    ;
                } else {
                    Object canonicalProposedValue = p. toValue(proposedValue);
                    Object existingValue = getReplicaValue(p);
                    if( !Property.areValuesEqual( canonicalProposedValue, existingValue )) {
                        ;
                    } else {
                        // no op; supposedly some kind of change is being proposed,
                        // but in reality it just matches the existing value.
                        return;
                    }
                }
                // Both checks receive the raw proposed value, not the canonical form used for the
                // equality test above.
                wf.verifyIsAuthorized((ViewMember)this, p, proposedValue);
                wf.verifyCanSetPropertyValue((ViewMember)this, p, proposedValue);
            }
        }
    }

    void ensureUpdateableForWorkflow() {
        Workflow wf = getWorkflow();
        if( wf != null ) {
            if( !(this instanceof ViewMember) ) return;
            EnumeratedProperty statusProp = wf.getWorkflowProperty();
            // The workflow status property must hold at least one selected value; only the first
            // is checked.
            EnumeratedValue[] values = (EnumeratedValue[])getValue(statusProp);
            EnumeratedValue statusValue = values[0];
            wf.verifyIsAuthorized((ViewMember)this, statusProp, statusValue);
            // Items also need the workflow's canUpdate approval, and a refusal throws
            // CANNOT_UPDATE_ITEM.
            if( this instanceof Item ) {
                if( !wf.canUpdate((Item)this)) {
                   throw (new ProtocolException.CommandExceptionEx()).
                       nwSDKRE("CANNOT_UPDATE_ITEM", Res.getString("CANNOT_UPDATE_ITEM"));
                }
            }
        }
    }

    void unbindWorkflow() {
        Workflow wf = getWorkflow();
        if( wf != null )
            wf.unbind(this);
    }

    Object setByPropertyID(int propertyID, Object value)
    throws NoSuchPropertyException, ClassCastException
    {
        Property p = m_type.getProperties().find(propertyID);
        if (p == null)
             new ProtocolException.CommandExceptionEx().thrwNSPE( m_type.getName(), propertyID );

        Object valueCopy = p.toValue(value);
        // Unlike setValue, this writes straight into new data. It does no validation, workflow
        // check or dirty marking.
        return getNewData().putByPid(propertyID, valueCopy);
    }

    /**
    * Gets the type of this object, which describes its properties.
    * @return The type of this object.
    */
    public com.cylavan.Type getType()
    {
        return m_type;
    }

    /**
    * Sets the type.
    * @param type The type to update.
    */
    void setTypeFromArtifactCacheServer(Type type)
    {
        m_type = type;
    }

    void updateType(com.cylavan.Type type)
    {
        if( type != null ) {
            // The type is swapped only when the DB table name and class ID both match. Otherwise,
            // or for null, an internal error is reported and m_type is kept.
            if( !type.getDBTableName().equals(m_type.getDBTableName()) || type.getClassID() != m_type.getClassID() ) {
                Assert.internalError(
                    "SimpleTypedResource.updateType(), name1=" + m_type.getDBTableName() +
                    ", name2=" + type.getDBTableName() + ", id1=" + m_type.getClassID() + ", id2=" + type.getClassID() );
            }
            else
                m_type = type;
        }
        else {
            Assert.internalError( "SimpleTypedResource.updateType(), type=null" );
        }
    }

    /**
     * Ensures that the property specified is in the type's property list.
     *
     * @param name The name of the property to check
     * @return The property found
     * @exception NoSuchPropertyException Thrown if the property is not found.
     */
    Property ensureProperty(String name) throws NoSuchPropertyException
    {
        Property prop = m_type.getProperties().find(name);
        if( prop == null )
            new ProtocolException.CommandExceptionEx().thrwNSPE(name);
        return prop;
    }

    boolean hasValue(String name)
    {
        return getTypedResourceData().hasValueForName(name);
    }

    /**
     * Fills the cached data with the default value of every property; the ID is set to -1.
     */
    void initNew()
    {
        com.cylavan.Type type = getType();
        Object[] properties = type.getProperties().toArray();
        TypedResource_Data newData = new TypedResource_Data(type.getTypeData());
        for (int i = 0; i < properties.length; i++) {
          Property prop = (Property) properties[i];
          Object value = prop.getGenericDefaultValue();
          // The ID starts at -1, the same "no object" value that transformTRV and getNullValue
          // use.
          if( prop.getName().equals(Type.IDProperty.NAME))
              value = new Integer(-1);
          newData.putByPid( prop.getID(), prop.toValue(value));
        }
        // Defaults go into the cached object, not new data, so initNew marks no property dirty.
        setCachedObject(newData);
    }

    TypedResource_Data getTypedResourceData()
    {
        // Pending new data, once created, takes precedence over the replica for whole-object
        // reads.
        return m_newData == null ? getCacheData() : m_newData;
    }

    TypedResource_Data getCacheData()
    {
        if( getCachedObject() == null )
            setCachedObject(new TypedResource_Data(getType().getTypeData()));
        return (TypedResource_Data) getCachedObject();
    }

    TypedResource_Data getNewData()
    {
        if( m_newData == null ) {
            TypedResource_Data cached = getCacheData();
            // The first write copies the whole replica, so new data starts out with every
            // replicated value and later edits do not touch the replica.
            m_newData = (TypedResource_Data) cached.copy();
        }
        return m_newData;
    }

    /**
    * Gets a Property's value as an integer.
    * @param p The Property whose Value is being retrieved.
    * @return An integer representing the value of the property.
    * @see IntegerProperty
    */
    public int getIntegerValue(Property p)
    {
        Object value = getDefaultValue(p);
        return p.toInteger(value);
    }


    /**
    * Sets a Property's value as an integer.
    * @param p The Property whose Value is being set.
    * @param v The integer value.
    */
    public void setIntegerValue(Property p, int v)
    {
        setValue(p, new Integer(v));
    }

    /**
    * Gets a Property's value as a String.
    */
    public String getStringValue(Property p)
    {
        Object value = getDefaultValue(p);
        return (p == null ? null : p.toString(value));
    }

    /**
    * Sets a Property's value as a string.
    */
    public void setStringValue(Property p, String v)
    {
        setValue(p, v);
    }

    /**
    * Gets a Property's value as a DateTime.
    */
    public DateTime getDateTimeValue(Property p)
    {
        Object value = getDefaultValue(p);
        return Property.toDateTime(value);
    }

    /**
    * Sets a Property's value as a DateTime.
    */
    public void setDateTimeValue(Property p, DateTime v)
    {
        setValue(p, v);
    }

    /**
    * Gets a Property's value as a Date.
    */
    public Date getDateValue(Property p)
    {
        Object value = getDefaultValue(p);
        return Property.toDate(value);
    }

    /**
    * Sets a Property's value as a Date.
    */
    public void setDateValue(Property p, Date v)
    {
        setValue(p, v);
    }

    /**
    * Gets a Property's value as a TimeSpan.
    */
    public TimeSpan getTimeSpanValue(Property p)
    {
        Object value = getDefaultValue(p);
        return p.toTimeSpan(value);
    }

    /**
    * Sets a Property's value as a TimeSpan.
    */
    public void setTimeSpanValue(Property p, TimeSpan v)
    {
        setValue(p, v);
    }

    /**
    * Gets a Property's value as a double.
    */
    public double getDoubleValue(Property p)
    {
        Object value = getDefaultValue(p);
        return p.toDouble(value);
    }

    /**
    * Sets a Property's value as a double.
    */
    public void setDoubleValue(Property p, double v)
    {
        setValue(p, new Double(v));
    }

    /**
    * Gets a Property's value as a boolean.
    */
    public boolean getBooleanValue(Property p)
    {
        Object value = getDefaultValue(p);
        return p.toBoolean(value);
    }

    /**
    * Sets a Property's value as a boolean.
    */
    public void setBooleanValue(Property p, boolean v)
    {
        setValue(p, Variant.toBoolean(v));
    }


    /**
    * Gets a Property's value as a long.
    */
    public long getLongValue(Property p)
    {
        Object value = getDefaultValue(p);
        return Property.toLong(value);
    }

    /**
    * Sets a Property's value as a long.
    */
    public void setLongValue(Property p, long v)
    {
        setValue(p, new Long(v));
    }

    /**
    * Gets a property's value as a byte array.
    */
    public byte[] getByteArrayValue(Property p)
    {
        Object value = getDefaultValue(p);
        return Property.toByteArray(value);
    }

    /**
    * Sets a property's value as a byte array.
    */
    public void setByteArrayValue(Property p, byte[] v)
    {
        setValue(p, v);
    }


    /**
    * Gets a Property's value as an int[].
    */
    public int[] getIntegerArrayValue(Property p)
    {
        Object value = getDefaultValue(p);
        return Property.toObjectIDArray(value);
    }

    /**
    * Sets a Property's value as an int[].
    */
    public void setIntegerArrayValue(Property p, int[] v)
    {
        setValue(p, v);
    }

    /**
    * Gets a Property's value as Content.
    */
    public Content getContentValue(Property p)
    {
        Object value = getDefaultValue(p);
        return p.toContent(value);
    }

    /**
    * Sets a Property's value as Content.
    */
    public void setContentValue(Property p, Content v)
    {
        setValue(p, v);
    }

     /**
     * Get the value of a Link type property
     *
     * @param p The Property object
     * @return LinkValue object containing information about the link
     */
    public LinkValue getLinkValue(Property p)
    {
        Object value = getDefaultValue(p);
        return p.toLinkValue(value);
    }

    /**
     * Sets the value of a link property to a link value.
     *
     * @param p Instance of Property indicating a link property.
     * @param v Instance of LinkValue specifying the link information.
     */
    public void setLinkValue(Property p, LinkValue v)
    {
        setValue(p, v);
    }

    /**
    * Get the value of a Enumeration type property
    *
    * @param p The Property object
    * @return The selected values; an empty array if the property is null.
    */
    public EnumeratedValue[] getEnumeratedValues(Property p)
    {
        if (p == null)
            return new EnumeratedValue[0];
        return p.toEnumeratedValues(getDefaultValue(p));
    }

    /**
     * Sets the value of an enumerated property
     *
     * @param p Instance of Property indicating an enumerated property.
     * @param v The value to select.
     */
    public void setEnumeratedValue(Property p, EnumeratedValue v)
    {
        setValue(p, v);
    }

     /**
     * Sets the values of an enumerated property
     *
     * @param p Instance of Property indicating an enumerated property.
     * @param v The values to select.
     */
    public void setEnumeratedValues(Property p, EnumeratedValue[] v)
    {
        setValue(p, v);
    }

     public EnumeratedValue[] getPossibleValues(Property p)
     {
         return ((EnumeratedProperty)p).getAllValues();
     }

     public String getEnumDisplayName(Property p,int value)
     {
         return ((EnumeratedProperty)p).getEnumDisplayName(value);
     }


     /**
      * This function adds an element to an array with standard count property semantics.
      * Please note that this function will not prevent you from adding an element that
      * is already in the array, so be careful when using this function.
      */
     public void addToIntegerArray(Property countProp,
                                   Property arrayProp, int obj_id)
     {
         // Array and count are written through setCachedValue, the array first. Adding 9 to [4,7]
         // gives [4,7,9] with count 3. An ID already present is added again.
         int[] objIDs = getIntegerArrayValue(countProp, arrayProp);
         int size = objIDs.length;
         int[] newIDs = new int[ size+1 ];
         for (int i = 0; i < size; i++)
             newIDs[i] = objIDs[i];
         newIDs[size] = obj_id;
         setCachedValue(arrayProp, newIDs);
         setCachedValue(countProp, new Integer(size+1));
     }

     /**
      * This function removes an element from an array with standard count property semantics.
      * If the element is not found, this method is a no-op.
      * Only the first instance of the item will be removed.
      */
     public void removeFromIntegerArray(Property countProp,
                                        Property arrayProp, int obj_id)
     {
         // Only the first occurrence is removed. Removing 4 from [4,7,4] gives [7,4] with count 2.
         int[] objIDs = getIntegerArrayValue(countProp, arrayProp);
         int size = objIDs.length, found = -1;
         for (int i = 0; i < size; i++) {
             if (objIDs[i] == obj_id) {
                 found = i;
                 break;
             }
         }

         if( found < 0 ) {
             return; // Nothing to do here, move along.
         } else {
             int[] newIDs = new int[ size-1 ];
             for (int i = 0, j = 0; i < size; i++) {
                 if( i != found ) {
                     newIDs[j++] = objIDs[i];
                 }
             }
             setCachedValue(arrayProp, newIDs);
             setCachedValue(countProp, new Integer(size-1));
         }
     }

    /**
     * Puts a value directly into the cached data, without marking the property dirty
     */
    void initializeCachedProperty(Property prop, Object value)
    {
        // This writes the replica directly without a dirty flag. The cached object must already
        // exist, and a value pending in new data still shadows it.
        int index = prop.getCacheIndex();
        ((TypedResource_Data)getCachedObject()).put(index, value);
    }

    /**
     * A common function for getting String property arrays.
     */
    String[] getStringArray(String propName, String sep, boolean trim)
    {
        String propValue;
        com.cylavan.Type type = getType();
        Property p = type.getProperties().find(propName);
        Object valObj = getCachedValue(p);
        // A missing value is read as an empty string. A stored value must be a String.
        propValue = (valObj != null) ? (String)valObj : "";
        String[] valArray = MPXClient.split(propValue, sep);
        int len = valArray.length;
        String[] sarray = new String[len];
        for (int i = 0; i < len; i++) {
            sarray[i] = valArray[ i ];
            if( trim )
                sarray[i] = sarray[i].trim();
        }
        return sarray;
    }

    protected int[] getIntegerArrayValue(Property countProp, Property arrayProp)
    {
        int[] values = getIntegerArrayValue(arrayProp);
        int count = getIntegerValue(countProp);
        // The count property bounds the array. For [1,2,3] with count 2 the result is [1,2]. An
        // array shorter than the count is reported and an empty array is returned.
        if( values.length == count )
            return values;
        else if( values.length > count ) {
            int[] outValues = new int [ count ];
            for (int i = 0; i < count; i++)
                outValues[i] = values[i];
            return outValues;
        }
        else {
            Assert.internalError(
                "TypedResource.getIntArray(), p=" + arrayProp + ", len=" + values.length + ", count=" + count );
            return new int[0];
        }
    }

    /**
     * Copies data from this instance into the instance passed.
     */
    void copyInto(TypedResource dest)
    {
        dest.m_type = m_type;
        // The destination shares this object's cached data instance, while new data is copied.
        // Dirty bits are not transferred.
        dest.setCachedObject(getCacheData());
        if( m_newData != null )
            dest.m_newData = (TypedResource_Data) m_newData.copy();
        else
            dest.m_newData = null;
        copyNVM(dest);
    }

    void copyNVM(TypedResource dest)
    {
    }

    /**
     * Test whether the current instance is equal to the passsed item
     */
    boolean isEqualTo(TypedResource other)
    {
        if (this == other)
            return true;
        if (other == null)
            return false;

        if( getType().getClassID() != other.getType().getClassID() )
            return false;

        // Every property of the type is compared, including client-calculated ones, which are
        // recomputed for both objects.
        Property[] checkProperties = (Property[]) getType().getProperties().toArray(new Property[0]);
        for (int i = 0; i < checkProperties.length; i++) {
            Object v1 = getDefaultValue(checkProperties[i]);
            Object v2 = other.getDefaultValue(checkProperties[i]);
            if (!Property.areValuesEqual(v1, v2))
                return false;
        }
        return true;
    }

    /**
     * Returns the ID of this object as a string
     */
    public String toString()
    {
        return Integer.toString(getID());
    }

    /**
     * Returns the name of this object and the Descriptor value, as localized.
     */
    public String getDisplayName()
    {
        return getDisplayName(true);
    }

    /**
     * Returns the name of this object and the Descriptor value, as localized.
     */
    String getDisplayName(boolean includeTypeName)
    {
        com.cylavan.Type type = getType();
        String typeName = type.getDisplayName();
        Property descriptorProp = null;
        Object value = null;

        // Normal Case.
        Property[] descriptors = type.getDescriptors();
        // Only the first descriptor property names the object.
        if( descriptors != null && descriptors.length > 0 ) {
            // The first Descriptor property is used.
            descriptorProp = descriptors[0];
            try {
                value = getDefaultValue(descriptorProp);
            }
            catch (ServerException ex) {
                // Only rethrown inside a transaction.
                if( type.getServer().isInTransaction() )
                    throw ex;
            }
            catch (SDKRuntimeException ex) {
                // Don't fail for this kind of exception
            }
            // Without a descriptor value, the catalog is asked for one by ID. A missing ID
            // property or a server error leaves the generic name.
            if( value == null ) {
                try {
                    Property idProp = type.getProperties().find("ID");
                    int id = getIntegerValue(idProp);
                    Catalog catalog = type.getCatalog();
                    if( catalog != null )
                        value = catalog.get(id, descriptorProp);
                }
                catch (NoSuchPropertyException ex) {
                    // Don't retry without the ID property
                }
                catch (ServerException ex) {
                    // Fall back to the generic name.
                }
            }
        }

        String toStr;
        if( value == null ) {
            if( includeTypeName )
                toStr = Res.formatKey("GENERIC_INSTANCE_OF_TYPE_FMT", new Object[] { typeName });
            else
                toStr = "";
        }
        else if( value instanceof Integer ) {
            Object[] args = new Object[] { typeName , value };
            if( includeTypeName )
                toStr = Res.formatKey("INSTANCE_OF_TYPE_WITH_NUMERIC_NAME_FMT", args);
            else
                toStr = value.toString();
        }
        else {
            String valueStr = descriptorProp.getDisplayValue(value);
            if( includeTypeName )
                toStr = Res.formatKey("INSTANCE_OF_TYPE_WITH_STRING_NAME_FMT", new Object[] { typeName, valueStr });
            else
                toStr = valueStr;
        }
        return toStr;
    }

    com.cylavan.Type.MetaData getTypeData()
    {
        return getTypedResourceData().m_typeData;
    }

    Workflow getWorkflow() {
        return (m_type == null) ? null : m_type.getWorkflow();
    }

    /**
     * Dispatches server events to registered TypedResourceListeners. A listener is matched by its
     * container type, container ID and the set of object types it asked for.
     */
    static final class TypedResourceEvent_Marshaller extends MPXEventMarshalerImpl
    {
        private Server m_server;

        public TypedResourceEvent_Marshaller(Server_CacheManager cacheMgr)
        {
            super(cacheMgr.getServer());
            m_server = cacheMgr.getServer();
        }

        /**
         * Determines whether the specified listener is registered for events
         * @param listener The listener
         * @return True if the listener is registered
         */
        public synchronized boolean hasListener(EventListener listener)
        {
            // Listeners are matched by identity, not equals.
            Object[] listeners = m_listeners.keySet().toArray();
            for (int i = 0; i < listeners.length; i++) {
                MyListener item = (MyListener) listeners[i];
                if (item.m_listener == listener)
                    return true;
            }
            return false;
        }

        /**
        * Registers a TypedResourceListener. The event queue is started
        * when the first listener is added.
        * @param listener The listener.
        * @param type The container type, or null.
        * @param id The ID of the container, or -1 for any.
        * @param eventTypes The types of objects to report events for.
        */
        public synchronized void addListener(TypedResourceListener listener, com.cylavan.Type type, int id, TypeCollection eventTypes)
        {
            MyListener item = new MyListener(listener, type, id, eventTypes);
            m_listeners.put(item, item);
            // The event queue starts only when the first listener is added.
            if (m_listeners.size() == 1 && getServer() != null)
                getEventQueue().start();
        }

        /**
         * Removes a listener. The event queue is stopped when the last listener is removed.
         */
        public synchronized void removeListener(TypedResourceListener listener, int id)
        {
            if( m_listeners.size() == 0 )
                return;

            int ID_ = id;
            Object[] listeners = m_listeners.keySet().toArray();
            for (int i = 0; i < listeners.length; i++) {
                MyListener item = (MyListener) listeners[i];
                // Only the first entry matching both listener and ID is removed; other
                // registrations of the same listener remain.
                if (item.m_listener == listener && item.m_ID == ID_) {
                    m_listeners.remove(item);
                    break;
                }
            }
            // The queue stops when the last listener is gone.
            if (m_listeners.size() == 0 && getServer() != null)
                getEventQueue().stop();
        }

        void handleMPXTypeResourceEvent(MPXEvent.MPXFolderHierarchyEvent event)
        {
            if (m_listeners.size() <= 0 || getServer() == null)
                return;
            String type = event.getEventVerb();
            com.cylavan.Type folderType = m_server.getTypes().FOLDER;
            TypedResourceEvent resourceEvent = new NetMonitor.CommandProcessorPasswordEventEx().nwTypdResE(folderType);
            Object[] listeners = m_listeners.keySet().toArray();
            for (int i = 0; i < listeners.length; i++) {
                MyListener item = (MyListener) listeners[i];
                TypedResourceListener p = item.m_listener;
                // Folder hierarchy events reach only Folder-container listeners whose ID matches,
                // or is -1, and whose event types include the folder type. Other verbs are
                // ignored.
                if (item.getContainerType() != null && item.getContainerType().getName().equals("Folder") &&
                    item.isListener(event.getFolderID())) {
                    if (type.equals("New") && (item.getEventTypes().find(folderType.getClassID()) != null))
                        p.resourceAdded(resourceEvent);
                    else if (type.equals("Modify") && (item.getEventTypes().find(folderType.getClassID()) != null))
                        p.resourceChanged(resourceEvent);
                    else if (type.equals("Delete") && (item.getEventTypes().find(folderType.getClassID()) != null))
                        p.resourceRemoved(resourceEvent);
                }
            }
        }

        void handleMPXTypeResourceEvent(MPXEvent.MPXFolderContentEvent event)
        {
            if (m_listeners.size() <= 0 || getServer() == null)
                return;
            String eventType = event.getEventVerb();
            Folder.Type folderType = m_server.getTypes().FOLDER;
            TypedResource_Data properties = getData(event, folderType);
            VersionedObject resource = new VersionedObject(folderType, properties);

            TypedResourceEvent resourceEvent = new NetMonitor.CommandProcessorPasswordEventEx().nwTypdResE(resource);
            Object[] listeners = m_listeners.keySet().toArray();
            for (int i = 0; i < listeners.length; i++) {
                MyListener item = (MyListener) listeners[i];
                // Listeners without a container get containerChanged for every verb, provided they
                // asked for folder events.
                if (item.getContainerType() == null) {
                    TypedResourceListener p = item.m_listener;
                    if (eventType.equals("New") && (item.getEventTypes().find(folderType.getClassID()) != null))
                        p.containerChanged(resourceEvent);
                    else if (eventType.equals("Modify") && (item.getEventTypes().find(folderType.getClassID()) != null))
                        p.containerChanged(resourceEvent);
                    else if (eventType.equals("Delete") && (item.getEventTypes().find(folderType.getClassID()) != null))
                        p.containerChanged(resourceEvent);
                }
                else {
                    if (item.getContainerType() != null && item.getContainerType().getName().equals("Folder") && item.isListener(event.getFolderID())) {
                        TypedResourceListener p = item.m_listener;
                        if (eventType.equals("New") && (item.getEventTypes().find(folderType.getClassID()) != null)) {
                            p.resourceAdded(resourceEvent);
                            p.containerChanged(resourceEvent);
                        }
                        else if (eventType.equals("Modify") && (item.getEventTypes().find(folderType.getClassID()) != null)) {
                            p.resourceChanged(resourceEvent);
                            p.containerChanged(resourceEvent);
                        }
                        else if (eventType.equals("Delete") && (item.getEventTypes().find(folderType.getClassID()) != null)) {
                            p.resourceRemoved(resourceEvent);
                            p.containerChanged(resourceEvent);
                        }
                    }
                    if( item.getContainerType() != null && item.getContainerType().getName().equals(m_server.getTypes().VIEW.getName()) ) {
                        View view = m_server.findView(item.m_ID);
                        TypedResourceListener p = item.m_listener;
                        if(view != null) {
                            Folder folder = view.findFolder( event.getFolderID() );
                            if( folder != null )
                                p.containerChanged(resourceEvent);
                            // A view looked up only for this check is discarded afterward.
                            view.discard();
                        }
                    }
                    if( item.getContainerType() != null && item.getContainerType().getName().equals(m_server.getTypes().PROJECT.getName()) ) {
                        Project project = m_server.findProject(item.m_ID);
                        if( project == null )
                            continue;
                        TypedResourceListener p = item.m_listener;
                        View[] views = project.getViews();
                        for( int j = 0; j < views.length; j++ ) {
                            View view = views[j];
                            if(view != null) {
                                Folder folder = view.findFolder( event.getFolderID() );
                                if( folder != null )
                                    p.containerChanged(resourceEvent);
                                view.discard();
                            }
                        }
                        // The project's views are released as well as the project.
                        project.discard();
                        project.discardViews();
                    }
                }
            }
        }

        synchronized void handleMPXTypeResourceEvent(MPXEvent.MPXObjectEvent event)
        {
            if (m_listeners.size() <= 0 || getServer() == null)
                return;
            com.cylavan.Type type = m_server.getTypes().find(event.getClassID());
            Object objView = event.getValue("ViewID");
            String eventType = event.getEventVerb();

            if (objView == null) {
                TypedResource_Data properties = getData(event, type);
                VersionedObject resource = new VersionedObject(type, properties);
                TypedResourceEvent resourceEvent = new NetMonitor.CommandProcessorPasswordEventEx().nwTypdResE(resource);
                Object[] listeners = m_listeners.keySet().toArray();
                for (int i = 0; i < listeners.length; i++) {
                    MyListener item = (MyListener) listeners[i];
                    // Without a view, container-less listeners pass the first test. Each verb
                    // still requires the object's type among the listener's event types.
                    if( item.getContainerType() == null || item.getEventTypes().find(type.getClassID()) != null ) {
                        TypedResourceListener p = item.m_listener;
                        if (eventType.equals("New") && (item.getEventTypes().find(type.getClassID()) != null))
                            p.resourceAdded(resourceEvent);
                        else if (eventType.equals("Modify") && (item.getEventTypes().find(type.getClassID()) != null))
                            p.resourceChanged(resourceEvent);
                        else if (eventType.equals("Delete") && (item.getEventTypes().find(type.getClassID()) != null))
                            p.resourceRemoved(resourceEvent);
                    }
                }
            }
            else { // only if view or project listeners
                int viewID = ((Integer) objView).intValue();
                View view = m_server.findView(viewID);
                // Events for inaccessible or unknown views are dropped.
                if( view != null && view.isAccessible() ) {
                    int projectID = view.getProject().getID();
                    TypedResource_Data properties = getData(event, type);
                    TypedResource resource;
                    // Labels need the Label_Data built by getData; Trace and other members get the
                    // data set after construction.
                    if (type.getName().equals("Label")) {
                        resource = new Label(view, (Label.Label_Data) properties);
                    }
                    else if (type.getName().equals("Trace")) {
                        resource = new Trace(view);
                        resource.setCachedObject(properties);
                    }
                    else {
                        resource = m_server.newViewMember(type, view, true, false);
                        resource.setCachedObject(properties);
                    }
                    TypedResourceEvent resourceEvent = new NetMonitor.CommandProcessorPasswordEventEx().nwTypdResE(resource);
                    Object[] listeners = m_listeners.keySet().toArray();
                    for (int i = 0; i < listeners.length; i++) {
                        MyListener item = (MyListener) listeners[i];
                        if( item.getContainerType() == null ||
                            item.getContainerType().getName().equals(m_server.getTypes().VIEW.getName()) && item.isListener(viewID) ||
                            item.getContainerType().getName().equals(m_server.getTypes().PROJECT.getName()) && item.isListener(projectID) ) {
                            TypedResourceListener p = item.m_listener;
                            if (eventType.equals("New") && (item.getEventTypes().find(type.getClassID()) != null) ) {
                                p.resourceAdded(resourceEvent);
                            }
                            else if (eventType.equals("Modify") && (item.getEventTypes().find(type.getClassID()) != null) ) {
                                p.resourceChanged(resourceEvent);
                            }
                            else if (eventType.equals("Delete") && (item.getEventTypes().find(type.getClassID()) != null) ) {
                                p.resourceRemoved(resourceEvent);
                            }
                        }
                    }
                }
            }
        }

        synchronized void handleMPXTypeResourceEvent(MPXEvent.MPXItemEvent event)
        {
            if (m_listeners.size() > 0 && getServer() != null) {
                String viewID = "ViewID";
                String pViewID = "ParentViewID";
                Object objView = event.getValue(viewID);
                com.cylavan.Type type = m_server.getTypes().find(event.getClassID());
                // Item events without ViewID fall back to ParentViewID.
                if (objView == null)
                    objView = event.getValue(pViewID);
                String eventType = event.getEventVerb();
                if (objView == null) {
                    TypedResource_Data properties = getData(event, type);
                    VersionedObject resource = new VersionedObject(type, properties);
                    TypedResourceEvent resourceEvent = new NetMonitor.CommandProcessorPasswordEventEx().nwTypdResE(resource);
                    Object[] listeners = m_listeners.keySet().toArray();
                    for (int i = 0; i < listeners.length; i++) {
                        MyListener item = (MyListener) listeners[i];
                        // With no view at all, only listeners without a container receive the
                        // event.
                        if( item.getContainerType() == null ) {
                            TypedResourceListener p = item.m_listener;
                            if (eventType.equals("New") && (item.getEventTypes().find(type.getClassID()) != null))
                                p.resourceAdded(resourceEvent);
                            else if (eventType.equals("Modify") && (item.getEventTypes().find(type.getClassID()) != null))
                                p.resourceChanged(resourceEvent);
                            else if (eventType.equals("Delete") && (item.getEventTypes().find(type.getClassID()) != null))
                                p.resourceRemoved(resourceEvent);
                        }
                    }
                }
                else { // only if view or project listeners
                    int viewID2 = ((Integer) objView).intValue();
                    View view = m_server.findView(viewID2);
                    if( view != null && view.isAccessible() ) {
                        int projectID = view.getProject().getID();
                        TypedResource_Data properties = getData(event, type);
                        TypedResource resource;
                        if (type.getName().equals("Label")) {
                            resource = new Label(view, (Label.Label_Data) properties);
                        }
                        else if (type.getName().equals("Trace")) {
                            resource = new Trace(view);
                            resource.setCachedObject(properties);
                        }
                        else {
                            resource = m_server.newViewMember(type, view, true, false);
                            resource.setCachedObject(properties);
                        }
                        TypedResourceEvent resourceEvent =
                            new NetMonitor.CommandProcessorPasswordEventEx().nwTypdResE(resource);
                        Object[] listeners = m_listeners.keySet().toArray();
                        for (int i = 0; i < listeners.length; i++) {
                            MyListener item = (MyListener) listeners[i];
                            if( item.getContainerType() == null ||
                                item.getContainerType().getName().equals(m_server.getTypes().VIEW.getName()) && item.isListener(viewID2) ||
                                item.getContainerType().getName().equals(m_server.getTypes().PROJECT.getName()) && item.isListener(projectID) ) {
                                TypedResourceListener p = item.m_listener;
                                if (eventType.equals("New") && (item.getEventTypes().find(type.getClassID()) != null) ) {
                                    p.resourceAdded(resourceEvent);
                                }
                                else if (eventType.equals("Modify") && (item.getEventTypes().find(type.getClassID()) != null) ) {
                                    p.resourceChanged(resourceEvent);
                                }
                                else if (eventType.equals("Delete") && (item.getEventTypes().find(type.getClassID()) != null) ) {
                                    p.resourceRemoved(resourceEvent);
                                }
                            }
                        }
                    }
                }
            }
        }

        private TypedResource_Data getData(MPXEvent.MPXPropertiesEvent event, com.cylavan.Type type)
        {
            // Returns null when the type has no properties. A property that cannot be stored is
            // skipped individually instead of failing the whole event.
            TypedResource_Data properties = null;
            type.ensureProperties();
            com.cylavan.Type.MetaData type_data = type.getTypeData();
            if (type_data.hasProperties())
            {
                // Label events need Label_Data so the Label constructor's cast succeeds.
                if( type.getName().equals("Label") )
                    properties = new Label.Label_Data(type_data);
                else
                    properties = new TypedResource_Data(type_data);
                String[] names = event.getPropertyNames();
                for (int i = 0; i < names.length; i++) {
                    String name = names[i];
                    try {
                        try {
                            Object value = event.getValue(name);
                            properties.putByName(name, value);
                        }
                        catch (java.lang.RuntimeException ex) {
                            // Skip properties that cannot be stored
                        }
                    } catch( Exception ex ) {
                    }
                }
            }
            return properties;
        }

        private TypedResource_Data getData(MPXEvent.MPXFolderContentEvent event, Folder.Type type)
        {
            TypedResource_Data properties = null;
            type.ensureProperties();
            com.cylavan.Type.MetaData type_data = type.getTypeData();
            if (type_data.hasProperties())
            {
                properties = new TypedResource_Data(type_data);
                int folder_id = event.getFolderID();
                Object value = new Integer(folder_id);
                try {
                    // Only the folder ID is filled in. A failure to store it leaves the data
                    // without an ID.
                    properties.putByName(Type.IDProperty.NAME, value);
                }
                catch (java.lang.RuntimeException ex) {
                    // Ignored
                }
            }
            return properties;
        }

        private static final class MyListener
        {
            /**
            * The container type the listener is registered for.
            */
            public com.cylavan.Type m_type;
            public TypedResourceListener m_listener;
            public int m_ID;
            private TypeCollection m_eventTypes;

            MyListener(TypedResourceListener listener, com.cylavan.Type type, int id, TypeCollection eventTypes)
            {
                m_listener = listener;
                m_ID = id;
                m_type = type;
                m_eventTypes = eventTypes;
            }
            public boolean isListener(int id)
            {
                // An ID of -1 registers for every container.
                return m_ID == -1 || m_ID == id;
            }
            public TypeCollection getEventTypes()
            {
                return m_eventTypes;
            }
            public com.cylavan.Type getContainerType()
            {
                return m_type;
            }
        }
    } // TypedResourceEvent_Marshaller

    /**
     * Per-object property storage. It holds one slot per cacheable property of the type data, plus
     * a bitset recording which slots were explicitly stored, so a stored null still counts as
     * present.
     */
    static class TypedResource_Data extends Cacheable
    {
        private static final String ID = "ID";

        public com.cylavan.Type.MetaData m_typeData;
        private Object[] m_values;
        private BitSet m_storedValueMap;
        private int m_valueCount;

        TypedResource_Data(com.cylavan.Type.MetaData typeData)
        {
            // These three subclasses may be built without type data. They then keep m_values and
            // m_storedValueMap null, which isEmpty tolerates. Every other data object requires
            // type data.
            if( (this instanceof User.User_Data) || (this instanceof Group.Group_Data) ||
                    (this instanceof Label.Label_Data)) {
                if( typeData == null ) {
                    m_typeData = null;
                    return; // These subclasses may be created without type data.
                }
            }

            if( typeData == null )
                throw new IllegalArgumentException();
            m_typeData = typeData;

            initialize();
        }

        private void initialize()
        {
            m_values = new Object[ m_typeData.getCacheablePropertyCount() ];
            m_storedValueMap = new BitSet( m_typeData.getCacheablePropertyCount() );
            m_valueCount = 0;
            setDirty(true);
        }

        Object copy()
        {
            TypedResource_Data result = new TypedResource_Data(m_typeData);
            copyMembersTo(result);
            return result;
        }

        void copyMembersTo(TypedResource_Data dest)
        {
            // Values are copied slot by slot into a new array. The value objects themselves are
            // shared with the source, not duplicated.
            dest.m_storedValueMap = (BitSet) m_storedValueMap.clone();
            if( m_values != null ) {
                int n = m_values.length;
                dest.m_values = new Object[n];
                for (int i = 0; i < n; i++)
                    dest.m_values[i] = m_values[i];
            }
            dest.m_valueCount = m_valueCount;
        }

        boolean isEqualTo(Cacheable obj)
        {
            if (this == obj)
                return true;
            if (obj == null || !(obj instanceof TypedResource_Data))
                return false;
            TypedResource_Data other = (TypedResource_Data) obj;
            if (this == other)
                return true;
            if (m_valueCount != other.m_valueCount)
                return false;
            // BitSet.size() is the allocated capacity, not the number of set bits. Two maps with
            // identical bits but different capacities therefore compare unequal here.
            int n = m_storedValueMap.size();
            if (!m_storedValueMap.equals(other.m_storedValueMap) || n != other.m_storedValueMap.size())
                return false;
            for (int i = 0; i < n; i++) {
                // Only slots with a stored value are compared. Slots without a value may differ
                // without affecting equality.
                if( hasValue(i) && !Property.areValuesEqual( get(i), other.get(i) ) )
                   return false;
            }
            return true;
        }

        int getID()
        {
            Integer id = (Integer)getByName(ID);
            return (id == null ? -1 : id.intValue());
        }

        void setID(int v)
        {
            putByName(ID, new Integer(v));
        }

        void remove(int index)
        {
            m_values[index] = null;
            m_storedValueMap.clear(index);
            --m_valueCount;
        }

        void discard()
        {
            // The ID is read before initialize wipes the arrays. It is then written back, so after
            // a discard the ID is the only stored value.
            int id = getID();
            initialize();
            setID(id);
        }

        private void validateIndex(int i)
        {
            // An out-of-range index is reported through Assert.internalError before the array is
            // accessed.
            if( i < 0 || i >= m_values.length )
                Assert.internalError( "TypedResource_Data.validateIndex(), i=" + i + ", n=" + m_values.length );
        }

        void replaceTypeData(com.cylavan.Type.MetaData newTypeData)
        {
            // A mismatched type ID is reported through Assert.internalError, but the resize below
            // still runs.
            if( newTypeData.getID() != m_typeData.getID() )
                Assert.internalError( "TypedResource_Data.replaceTypeData(), typeData.getID()=" + newTypeData.getID() + ", m_typeData.getID()=" + m_typeData.getID() );

            int oldSize = m_typeData.getCacheablePropertyCount();
            int newSize = newTypeData.getCacheablePropertyCount();
            // Type data is replaced only when the new metadata has more cacheable properties.
            // Existing slots and stored-value bits keep their positions, and the new slots start
            // empty. With an equal or smaller count the old metadata stays, so getReplica's
            // timestamp check still differs and calls this again on later accesses.
            if( oldSize < newSize ) {
                if( m_values != null ) {
                    Object[] newValues = new Object [newSize];
                    for (int i = 0; i < oldSize; i++)
                        newValues[i] = m_values[i];
                    m_values = newValues;
                }
                BitSet newDirtyMap = new BitSet( newSize );
                for (int i = 0; i < oldSize; i++)
                    if( m_storedValueMap.get(i) )
                        newDirtyMap.set(i);
                m_storedValueMap = newDirtyMap;
                m_typeData = newTypeData;
            }
        }

        int indexForName(String name)
        {
            int i = m_typeData.indexForName(name);
            if( i == -1 )
                new ProtocolException.CommandExceptionEx().thrwNSPE(m_typeData.getName(), name);

            return i;
        }

        int indexForPid(int pid)
        {
            int i = m_typeData.indexForPid(pid);
            if( i == -1 )
                new ProtocolException.CommandExceptionEx().thrwNSPE(m_typeData.getName(), pid);

            return i;
        }

        boolean hasIndexForPid(int pid)
        {
            int i = m_typeData.indexForPid(pid);
            return i != -1;
        }

        boolean hasIndexForName(String name)
        {
            int i = m_typeData.indexForName(name);
            return i != -1;
        }

        int size()
        {
            return m_typeData.getCacheablePropertyCount();
        }

        boolean hasValue(int index)
        {
            // An index at or beyond the bitset's allocated size reads as "no value" instead of
            // being passed to get.
            return m_storedValueMap.size() > index ? m_storedValueMap.get(index)  : false;
        }

        boolean hasValueForName(String name)
        {
            return hasValue(indexForName(name));
        }

        boolean hasValueForPid(int pid)
        {
            return hasValue(indexForPid(pid));
        }

        boolean hasValues(BitSet set)
        {
            // Only bits below the type's cacheable property count are examined; higher bits in the
            // set are ignored.
            int n = size();
            for (int i = 0; i < n; i++) {
                if( set.get(i) && !hasValue(i) )
                    return false;
            }
            return true;
        }

        boolean hasValuesForNames(String[] names)
        {
            // The first name without a value ends the check. An unknown name goes through thrwNSPE
            // in indexForName.
            for( String name : names ) {
                if( !hasValueForName(name) )
                    return false;
            }
            return true;
        }

        Object get(int i)
        {
            validateIndex(i);
            return m_values[i];
        }

        Object getByName(String name)
        {
            int index = indexForName(name);
            return get(index);
        }

        Object getByPid(int pid)
        {
            int index = indexForPid(pid);
            return get(index);
        }

        Object put(int i, Object o)
        {
            validateIndex(i);

          Property.MetaData data = (Property.MetaData) m_typeData.getPropertyData().get(i);
          // 2 is the enumerated property type, 12 the boolean one
          if (data.getType() == 2) {
              // An integer code is looked up in the property's enumeration. A matching
              // EnumeratedValue is stored as a one-element array, the same shape that enumerated
              // values take elsewhere. Any other lookup result is stored as it is.
              if (o instanceof Integer) {
                  o = Property.MetaData.findValue((Integer)o, data.getEnums());
                  if (o instanceof EnumeratedValue) {
                      EnumeratedValue ev = (EnumeratedValue)o;
                      o = new EnumeratedValue[] { ev };
                  }
              }
          } else if (data.getType() == 12) {
                  // Boolean properties accept integers: 0 becomes FALSE and any other number
                  // becomes TRUE, so 5 is stored as TRUE.
                  if (o instanceof Integer) {
                      o = (((Integer)o).intValue() == 0 ? Boolean.FALSE : Boolean.TRUE);
                  }
          }

          // The previous slot content is returned so callers such as setValueEx can hand the old
          // value back.
          Object oldValue = m_values[i];
          m_values[i] = o;
          m_storedValueMap.set(i);
          // The count rises only when the slot held null, and never past the array length.
          // Overwriting a stored value leaves it unchanged. With 3 slots, put(0,a) makes the count
          // 1 and put(0,b) keeps it at 1.
          if( oldValue == null && m_valueCount < m_values.length )
              ++m_valueCount;
          return oldValue;
        }

        boolean isFull() {
            return m_valueCount == m_values.length;
        }

        boolean isEmpty() {
            // BitSet.length() is the highest set bit plus one, so 0 means no value has been
            // stored.
            return m_storedValueMap == null || m_storedValueMap.length() == 0;
        }

        Object putByName(String name, Object o)
        {
            int index = indexForName(name);
            return put(index, o);
        }
        Object putByPid(int pid, Object o)
        {
            int index = indexForPid(pid);
            return put(index, o);
        }
    } // TypedResource_Data

} // class TypedResource

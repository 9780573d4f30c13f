package com.cylavan;

import com.cylavan.util.Assert;

import java.util.Hashtable;

/**
 * <P>
 * A collection of Property objects. The objects are indexed by three
 * dimensions: as an array in CylaVanCollection, by name in a hashtable, and by
 * ID in a hashtable. The name collection is case insensitive.
 * </P>
 */

public class PropertyCollection extends CylaVanCollection {
    /**
     * <P>
     * Creates a PropertyCollection of component type com.cylavan.Property
     * </P>
     */
    public PropertyCollection() {
        // The component class is loaded once and kept in a static field. Concurrent first calls
        // may both load it, but they get the same Class.
        super(propertyClass == null ? (propertyClass = loadClass("com.cylavan.Property")) : propertyClass);
    }

    /**
     * <P>
     * Creates a PropertyCollection of component type com.cylavan.Property with
     * a single property as its initial value.
     * </P>
     *
     * @param p The initial property.
     */
    public PropertyCollection(Property p) {
        this();
        add(p, false);
    }

    /**
     * <P>
     * Creates a PropertyCollection of component type com.cylavan.Property with
     * an array of properties as its initial value.
     * </P>
     *
     * @param p The initial property array.
     */
    public PropertyCollection(Property[] p) {
        this();
        addAll(p);
        // With a null array nothing is added and the name list is left to getPropertyNames() to
        // build on demand.
        if (p != null)
            m_propertyNames = assignPropertyNames(p);
    }

    /**
     * Every mutation nulls m_propertyNames, so the list is rebuilt from the current contents on
     * the next call.
     */
    String[] getPropertyNames() {
        if (m_propertyNames == null)
            m_propertyNames = assignPropertyNames((Property[]) this.toArray(new Property[0]));
        return m_propertyNames;
    }

    // Used by the Type class which allows the collection to be set to read only
    // after finishing.
    protected PropertyCollection(Type type, Property[] p) {
        // The collection is opened for writing only to load p, then locked read only before the
        // type is recorded.
        this();
        setReadOnly(false);
        addAll(p);
        setReadOnly(true);
        m_type = type;
        if (p != null)
            m_propertyNames = assignPropertyNames(p);
    }

    private String[] assignPropertyNames(Property[] p) {
        String[] propnames = new String[p.length];
        for (int i = 0; i < p.length; i++)
            propnames[i] = p[i].getName();
        return propnames;
    }

    /**
     * Returns the parent type, which was used to gain access to this property
     * collection.
     */
    public Type getType() {
        return m_type;
    }

    /**
     * <P>
     * Finds the property in this collection with the specified name in a case
     * insensitive manner.
     * </P>
     *
     * @param name The name of the property to locate.
     * @return The property, if the property exists; null otherwise.
     * @throws IllegalArgumentException If the specified name is null.
     */
    public Property find(String name) throws IllegalArgumentException {
        if (name == null)
            Assert.nullArgument("String", "propertyName");

        // add() stores each property under its own name and its upper-cased name. So "labelid"
        // misses the exact lookup, then hits as "LABELID".
        Property result = (Property) m_propertiesByName.get(name);
        if (result != null)
            return result;
        result = (Property) m_propertiesByName.get(name.toUpperCase());
        return result;
    }


    /**
     * <P>
     * Finds the property in this collection with the specified ID.
     * </P>
     *
     * @param propertyID The source repository specified ID of the property to
     *                   locate.
     * @return The property, if the property exists; null otherwise.
     */
    public Property find(int propertyID) {
        return (Property) m_propertiesByID.get(new Integer(propertyID));
    }

    /**
     * A null property is ignored and false is returned. New properties are indexed by name only,
     * because their ID is not yet assigned.
     */
    protected boolean add(Object property, boolean isString) {
        if (property == null)
            return false;
        Property p = (Property) property;
        Integer key = new Integer(p.getID());
        if (!p.isNew()) {
            Property existingProperty = (com.cylavan.Property) m_propertiesByID.get(key);
            // Re-adding an ID under the same name replaces the entry. The same ID under a
            // different name throws, before the list and name map are updated.
            if ((existingProperty != null) && !existingProperty.getName().equals(p.getName()))
                throw new ProtocolException.CommandExceptionEx().nwSDKRE(
                        "DUPLICATE_PROPERTY_ID_FMT",
                        Res.formatKey("DUPLICATE_PROPERTY_ID_FMT", new Object[]{p.getName(), new Integer(p.getID())}));
        }
        boolean result = super.add(property, isString);
        m_propertiesByName.put(p.getName().toUpperCase(), p);
        m_propertiesByName.put(p.getName(), p);
        m_propertyNames = null; // force re-build
        if (!p.isNew())
            m_propertiesByID.put(key, p);
        return result;
    }

    /**
     * Unlike add(), this does no duplicate-ID check; a later entry with the same ID replaces the
     * earlier one in the ID map.
     */
    public void insert(int index, Object property) {
        super.insert(index, property);
        Property p = (Property) property;
        m_propertiesByName.put(p.getName().toUpperCase(), p);
        m_propertiesByName.put(p.getName(), p);
        m_propertyNames = null; // force re-build
        if (!p.isNew())
            m_propertiesByID.put(new Integer(p.getID()), p);
    }

    public void set(int index, Object property) {
        Property old = (Property) get(index);
        super.set(index, property);
        if (get(index) != old) {
            m_propertiesByName.remove(old.getName().toUpperCase());
            m_propertiesByName.remove(old.getName());
            m_propertiesByID.remove(new Integer(old.getID()));
        }
        Property p = (Property) property;
        m_propertiesByName.put(p.getName().toUpperCase(), p);
        m_propertiesByName.put(p.getName(), p);
        m_propertyNames = null; // force re-build
        if (!p.isNew())
            m_propertiesByID.put(new Integer(p.getID()), p);
    }

    /**
     * A String is looked up by name, case insensitively, and an Integer by property ID. Anything
     * else falls back to element equality.
     */
    public boolean contains(Object propertyOrName) {
        if (propertyOrName instanceof String)
            return find((String) propertyOrName) != null;
        else if (propertyOrName instanceof Integer) {
            return find(((Integer) propertyOrName).intValue()) != null;
        } else
            return super.contains(propertyOrName);
    }

    public void clear() {
        super.clear();
        m_propertiesByName.clear();
        m_propertiesByID.clear();
        m_propertyNames = null; // force re-build
    }

    /**
     * Both name keys and the ID key are removed so that find() cannot return a property no longer
     * in the list.
     */
    protected Object removeElementAt(int index) {
        Object o = super.removeElementAt(index);
        Property p = (Property) o;
        m_propertiesByName.remove(p.getName().toUpperCase());
        m_propertiesByName.remove(p.getName());
        m_propertiesByID.remove(new Integer(p.getID()));
        m_propertyNames = null; // force re-build
        return o;
    }

    private Variant.TSHashMap m_propertiesByName = new Variant.TSHashMap();
    Hashtable m_propertiesByID = new Hashtable();
    private String[] m_propertyNames;
    private Type m_type;

    /**
     * The checked ClassNotFoundException is turned into an Error, with the original kept as its
     * cause.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            Error ne = new NoClassDefFoundError();
            throw (Error) ne.initCause(e);
        }
    }

    // Lazily loaded component class for the collection.
    static Class propertyClass = null;
}

package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.QuickSort;
import com.cylavan.util.Sortable;

import java.util.Hashtable;
import java.util.Vector;

/** Definition of an enumerated constant property. Enumerated properties contain
constants (enumeration members), one of which is the property's current "value."
Several properties can contain the same set of enumerated values.
See Also: Property, BooleanProperty, DefaultProperties
*/
public class EnumeratedProperty extends Property {
    /** Constant that indicates an enumerated property has no current value.
    See Also: EnumeratedValue
    */
  public static final int VALUE_NOT_SET = -1;
  /**
   * Boxed VALUE_NOT_SET (-1), used wherever an Integer or Variant form of "not set" is needed.
   */
  static final Integer NOT_SET_OBJECT = new Integer(VALUE_NOT_SET);

  /** @INTERNAL
  */
  private boolean m_isBoolean = false;

  /**
   * Shared by every instance in the JVM and never cleared here. A reserved code stays used even if
   * the value holding it is never saved, so codes from createValue only ever increase for a given
   * key.
   */
  private static final Hashtable m_reservedEnums = new Hashtable();

    Property.WebCacheProperty getProxy(ArtifactCacheManager.Context context) {
        return new WebCacheEnumeratedProperty(context, this);
    }

    /// @INTERNAL
    /// @param type
    /// Type this property belongs to
    /// @param name
    /// Internal name of this property
    /// @param values
    /// Possible values of this property
    /// @param newIsRequired
    /// Indicates whether the property takes more than one value (multi-select)
    EnumeratedProperty(Type type, String name, EnumeratedValue[] values,
    boolean newIsRequired) {
        this(type, name, 2, values, newIsRequired);
    }

    /// @INTERNAL
    EnumeratedProperty(Type type, String name, int valueOffset,
    EnumeratedValue[] values, boolean newIsRequired) {
        super(type, name, valueOffset);

        // Marks the new property as multi-select in its data flags before the values are set.
        if (newIsRequired) {
            MetaData data = getNewData();
            data.setFlags(data.getFlags() | (1 << 7));
        }

        m_isBoolean = false;
        // The values must be stored before getSortedValues, so that the initial default can be the
        // value with the lowest sort order.
        getNewData().setEnums(values, this);

        EnumeratedValue[] sorted = getSortedValues();

        if (sorted.length > 0) {
            setDefaultValues(new EnumeratedValue[]{sorted[0]});
        }

        // Runs the full setValues path: duplicate and null checks, and defaults resolved again
        // against the stored list.
        if ((values != null) && (values.length > 0)) {
            setValues(values);
        }
    }

    protected EnumeratedProperty(Type type, MetaData aData) {
        super(type, aData);
        m_isBoolean = false;

        // A ShareState default of 0 is replaced by the NOT_SHARED value.
        if (getName().equals("ShareState")) {
            Object defVal = fromVariant(getPropertyData().getDefault());

            if (defVal instanceof Integer &&
            ((Integer)defVal).intValue() == 0) {
                EnumeratedValue notShared =
                    findValue(ViewMember.ShareState.NOT_SHARED.getID());

                if (notShared != null) {
                    setDefaultValues(new EnumeratedValue[]{notShared});
                }
            }
        }

        initValues(getValues());
    }

    protected EnumeratedProperty(Type newType, int newID, int newFlags, String newName,
    Translations newDisplayNameTranslations, int newPropertyType,
    int newValueOffset, Variant newDefaultValue, EnumeratedValue[] values) {
        super(newType, newID, newFlags, newName, newDisplayNameTranslations,
            newPropertyType, newValueOffset,
            newDefaultValue != null ? newDefaultValue : new Variant(
        NOT_SET_OBJECT.intValue()), values);

        m_isBoolean = false;
    }

    /**
     * After toBooleanProperty, this object has been replaced in its type. Any mutator that calls
     * this then throws IllegalStateException.
     */
    private void verifyIsNotConvertedToBoolean() {
        if (m_isBoolean) {
            throw new IllegalStateException(Res.formatKey(
                    "CONVERTED_TO_BOOLEAN_PROPERTY", new Object[] {
                        getName(),
                    }));
        }
    }

    /**
     * Returns the default values for this EnumeratedProperty, which
     * must come from the (fully-resolved) ValuesList.
     *
     */
    public EnumeratedValue[] getDefaultValues() {
        return toEnumeratedValues(getGenericDefaultValue());
    }

    /** Sets the default value for this EnumeratedProperty, which
     * must come from the set ValuesList.
     *
     * If this is a multi-select enumerated property, then this array
     * can have zero, one or more elements in it, otherwise it must
     * not have more than one element.
     *
     * If the multi-select flag is not set but the list contains more
     * than one value, this throws a CommandException.
     */
    public void setDefaultValues(EnumeratedValue[] newDefaultValues) {
        // Null is treated as an empty list, i.e. clearing the default.
        if (newDefaultValues == null) {
            newDefaultValues = new EnumeratedValue[0];
        }

        // The count check runs before the boolean check, so a too-long list fails with
        // CommandException even on a converted property.
        validateDefaultValues(newDefaultValues);

        verifyIsNotConvertedToBoolean();

        // An empty list means "no default" and skips verifyValues, which would otherwise reject an
        // empty array on servers without 12.0 features.
        if (newDefaultValues.length > 0) {
            verifyValues(newDefaultValues);
        }

        setGenericDefaultValue(newDefaultValues);
    }

    private void validateDefaultValues(EnumeratedValue[] newDefaultValues) {
        // More than one default is allowed only for multi-select properties.
        if ((!isMultiSelectable()) && (newDefaultValues.length > 1)) {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE(
                "ERROR_SELECTING_MULTIPLE_VALUES_FMT",
                Res.formatKey("ERROR_SELECTING_MULTIPLE_VALUES_FMT",
                    new Object[] {getName()}));
        }
    }


    /**
     * Returns all values declared for this Property, sorted by sort order.
     */
    public EnumeratedValue[] getSortedValues() {
        EnumeratedValue[] values = getAllValues();

        // getAllValues returns a newly built array, so sorting it here leaves the stored order
        // alone.
        QuickSort.sort(new SortableImpl(values));

        return values;
    }

    /** Converts this enumerated property to a Boolean property, adding the
    EnumeratedValue falseValue to the boolean property's default values if the
    default value is not already set.
    Parameters:
    falseValue Object that is false when the property is Boolean.
    trueValue Object that is true when the property is Boolean.
    Returns:
    Converted Boolean property.
    See Also: BooleanProperty
    */
  public BooleanProperty toBooleanProperty(EnumeratedValue falseValue,
              EnumeratedValue trueValue) {
        verifyIsNotConvertedToBoolean();

        // The server must allow converting this property class to BooleanProperty. The class
        // object is looked up once and then cached.
        getType().getServer().getSupportedFeatures()
            .verifyCanConvertPropertyType(getClass(),
            booleanPropertyClass == null ? (booleanPropertyClass = classForName("com.cylavan.BooleanProperty"))
                                         : booleanPropertyClass);

        verifyValue(falseValue, "falseValue");
        verifyValue(trueValue, "trueValue");

        EnumeratedValue[] values = getAllValues();

        // Only the two chosen values stay enabled, compared by identity. Hierarchy links are
        // cleared because the boolean property is flat.
        for (int i = 0; i < values.length; i++) {
            EnumeratedValue enumValue = values[i];
            enumValue.setEnabled((enumValue == falseValue) ||
                (enumValue == trueValue));
            enumValue.setChildValues(null);
            enumValue.setParentValue(null);
        }

        BooleanProperty newProperty =
            new BooleanProperty(getType(), getPropertyData());
        newProperty.getNewData().setType(12);
        newProperty.setValues(values);
        newProperty.setTrueValue(trueValue);
        newProperty.setFalseValue(falseValue);

        // falseValue becomes the default only when the copied data has no default already.
        if (newProperty.getDefaultValues().length == 0) {
            newProperty.setDefaultValues(new EnumeratedValue[] { falseValue });
        }

        newProperty.m_isNew = false;

        Type type = getType();

        // The old property is removed from, and the new one added to, both the type registry and
        // its property list. The list is made writable before each change.
        type.ensureProperties();
        type.removeProperty(this);
        type.getProperties().setReadOnly(false);
        type.getProperties().remove(this);
        type.addProperty(newProperty);
        type.getProperties().setReadOnly(false);
        type.getProperties().add(newProperty, false);
        // Set last, so this property stays usable if any earlier step throws.
        m_isBoolean = true;

        return newProperty;
    }

    /** Returns the EnumeratedValue associated with this property. The returned
    array contains only the EnumeratedValue objects that are not owned by other
    EnumeratedValue objects.
    Returns:
    Enumerated values associated with this property.
    See Also: EnumeratedValue
    */
  public EnumeratedValue[] getValues() {
        // Sorts the array returned by getEnums in place before the hierarchy is rebuilt. The roots
        // therefore come back in sort order. A property with no enums gives NO_CHILDREN.
        EnumeratedValue[] values = getPropertyData().getEnums();

        if (values != null) {
            QuickSort.sort(new SortableImpl(values));
        }

        return (values == null) ? EnumeratedValue.NO_CHILDREN
                                : recreateHierarchy(values, true);
    }

    /**
     * Hands out enum codes per repository, type and property, keyed e.g. "73854702302|File|1234".
     * On first use the high-water mark is the largest existing code, but never below 99, so the
     * first code handed out is at least 100. With codes {1, 5, 250} the next is 251; with {1, 5}
     * it is 100. It is static synchronized so that two properties sharing a key cannot get the
     * same code.
     */
    static synchronized private int getNextReservedEnum(
    EnumeratedProperty property) {
        String key =
            property.getServer().getRepositoryKey() + "|" +
            property.getType().getName() + "|" + (new Integer(property.getID())); // ie 73854702302|File|1234

        if (!m_reservedEnums.containsKey(key)) {
            EnumeratedValue[] enums = property.getAllValues();
            int highWaterMark = 99;

            for (int j = 0; j < enums.length; j++) {
                if (enums[j].getCode() > highWaterMark) {
                    highWaterMark = enums[j].getCode();
                }
            }

            // The high-water mark is stored before the increment below, so the first call and
            // every later call use the same path.
            m_reservedEnums.put(key, new Integer(highWaterMark));
        }

        int nextAvailable = ((Integer) m_reservedEnums.get(key)).intValue() + 1;

        m_reservedEnums.put(key, new Integer(nextAvailable));

        return nextAvailable;
    }

    /** Creates a new EnumeratedValue object in this enumerated property and adds it
    to the list of values for this property. End users should not refer to the
    EnumeratedValue value returned from this method, but it must be returned because it
    is a required field when creating a new enumerated value. The enumerated
    value's code is generated internally as the next greater sequential number
    to the highest current enumerated code.
    Parameters:
    internalName Internal name for the new value.
    Returns:
    EnumeratedValue object for this enumerated property.
    See Also: EnumeratedValue
    */
  synchronized public EnumeratedValue createValue(String internalName) {
        int nextAvailable = getNextReservedEnum(this);
        EnumeratedValue newValue = new EnumeratedValue(nextAvailable,
                internalName);

        newValue.setParentProperty(this);
        setValue(newValue);

        return newValue;
    }

    /** Indicates whether the enumerated property has hierarchy items which have
    children.
    Returns:
    true if this is a hierarchical enumeration. false otherwise.
    See Also: EnumeratedValue
    */
  public boolean isHierarchicalEnumeration() {
        EnumeratedValue[] values = getValues();

        for (int i = 0; i < values.length; i++) {
            if (values[i].hasChildValues()) {
                return true;
            }
        }

        return false;
    }

    /** Returns a boolean indicating whether or not this enumerated field accepts
    multiple enumerated values as a single field value.
    Returns:
    true if this enumerated property supports multiple selections.
    See Also: EnumeratedValue
    */
  public boolean isMultiSelectable() {
        return getPropertyData().isMultiSelectable();
    }

    /** Gets whether this property is a part of the project's process rules
    configuration.
    Returns:
    true if this property is part of the process rules configuration.
    false otherwise.
    See Also: EnumeratedProperty.setStatusProperty
    */
  public boolean isStatusProperty() {
        // Servers without 12.0 features never report a status property.
        if (!getType().getServer().getSupportedFeatures()
                      .supportsReleaseTwelveZeroFeatures()) {
            return false;
        }

        return getPropertyData().supportsProcessRules();
    }

    /** Sets this property to be a part of the project's process rule configuration.
    Parameters:
    part Whether this property should be part of the process rules configuration.
    Throws:
    CommandException if the enumerated field belongs
    to an unsupported artifact type, or the enumerated field is multi-select.
    See Also: EnumeratedProperty.isStatusProperty
    */
  public void setStatusProperty(boolean part) {
        getType().getServer().getSupportedFeatures()
         .verifyIsRelease120Server();

        String typeName = getType().getName();

        // File, Folder and Audit types cannot take part in process rules, and neither can
        // multi-select properties.
        if ("File".equals(typeName) || "Folder".equals(typeName) ||
                "Audit".equals(typeName)) {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE(
                "ILLEGAL_PROCESS_ITEM_TYPE_FMT",
                Res.formatKey("ILLEGAL_PROCESS_ITEM_TYPE_FMT",
                    new Object[] { typeName }));
        }

        if (isMultiSelectable()) {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE(
                "ILLEGAL_PROCESS_ITEM_PROPERTY_FMT",
                Res.formatKey("ILLEGAL_PROCESS_ITEM_PROPERTY_FMT",
                    new Object[] { getName() }));
        }

        MetaData data = getNewData();

        if (part) {
            // Sets or clears only this one flag bit. Other flags are kept.
            data.setFlags(data.getFlags() | (1 << 28));
        } else {
            data.setFlags(data.getFlags() & ~(1 << 28));
        }
    }

    /** Finds the corresponding enumerated value based on the given code.
    Parameters:
    id Code of the enumerated value.
    Returns:
    Found EnumeratedValue or null if not found.
    See Also: EnumeratedValue
    */
  public EnumeratedValue findValue(int id) {
        return findValue(id, getAllValues());
    }

    static private EnumeratedValue findValue(int id, EnumeratedValue[] values) {
        if (values == null) {
            return null;
        }

        for (EnumeratedValue ev : values) {
            // Null entries are skipped. The first value with a matching code wins.
            if (ev == null) {
                continue;
            }

            if (ev.getCode() == id) {
                return ev;
            }
        }

        return null;
    }

    /** Finds the corresponding enumerated value based on the given internal name
    of the enumerated value.
    Parameters:
    internalName Internal name of the enumerated value.
    Returns:
    Found EnumeratedValue or null if not found.
    See Also: EnumeratedValue
    */
  public EnumeratedValue findValue(String internalName) {
        return findValue(internalName, getAllValues());
    }

    static private EnumeratedValue findValue(String internalName,
    EnumeratedValue[] values) {
        if (values == null) {
            return null;
        }

        for (EnumeratedValue ev : values) {
            // Matches the internal name exactly and is case sensitive. The first match wins.
            if (ev.getInternalName().equals(internalName)) {
                return ev;
            }
        }

        return null;
    }

    /// @INTERNAL
    /// Adds the given enumerated value to the new data, replacing any value
    /// with the same code.
    /* package */
    void setValue(EnumeratedValue value) {
        if (value == null) {
            return;
        }

        EnumeratedValue[] old = null;

        // While the property has unsaved edits, the new value is merged into those edits rather
        // than into the saved list.
        if (isDirty()) {
            old = getNewData().getEnums();
        } else {
            old = getAllValues();
        }

        Hashtable cur = new Hashtable();

        if (old != null) {
            for (int i = 0; i < old.length; i++) {
                cur.put(new Integer(old[i].getCode()), old[i]);
            }
        }

        // A value with the same code replaces the existing one. The result comes from a Hashtable,
        // so its order is not the original order.
        cur.put(new Integer(value.getCode()), value);

        EnumeratedValue[] enums = (EnumeratedValue[]) cur.values().toArray(new EnumeratedValue[0]);

        getNewData().setEnums(enums, this);
    }

    /// @INTERNAL
    /// Adds the given enumerated value to the old data, replacing any value
    /// with the same code.
    /* package */
    void setOldValue(EnumeratedValue value) {
        if (value == null) {
            return;
        }

        // Same merge as setValue, but against the old (saved) data, whatever its dirty state.
        EnumeratedValue[] old = getOldData().getEnums();
        Hashtable cur = new Hashtable();

        if (old != null) {
            for (int i = 0; i < old.length; i++) {
                cur.put(new Integer(old[i].getCode()), old[i]);
            }
        }

        cur.put(new Integer(value.getCode()), value);

        EnumeratedValue[] enums = (EnumeratedValue[]) cur.values().toArray(new EnumeratedValue[0]);

        getOldData().setEnums(enums, this);
    }

    /** Sets all enumerated values of this property. Current values that are
    left out of the given array are kept, but disabled and sorted after the
    given values.
    Default values are resolved against the new list; if none remain, the
    first value in sort order becomes the default.
    Parameters:
    newValues Array of values to set.
    Throws:
    IllegalArgumentException If any value is null or duplicated.
    See Also: EnumeratedProperty.getValues, Property.setDefaultValues, Property.getDefaultValues
    */
  public void setValues(EnumeratedValue[] newValues) {
    	// Current values that are not in newValues are appended, disabled, with sort orders after
    	// the given ones. With 3 new values and 2 left out, the left-out ones get sort orders 3
    	// and 4.
    	EnumeratedValue[] fixed = fixupValues(getValues(), newValues);
        verifyIsNotConvertedToBoolean();
        verifyValues(fixed);
        getNewData().setEnums(fixed, this);

        
        // Adjust default value list, if needed
        EnumeratedValue[] dv = getDefaultValues(); // resolved list
        Vector adjusted = new Vector();
        for (int i = 0; i < dv.length; i++) {
            EnumeratedValue ev = dv[i];
            if (ev != null) {
                adjusted.add(this.findValue(ev.getCode()));
            }
        }
        EnumeratedValue[] values = this.getSortedValues();
        if (adjusted.isEmpty() && values.length > 0) {
            adjusted.add(values[0]);
        }
        setDefaultValues((EnumeratedValue[]) adjusted.toArray(new EnumeratedValue[adjusted.size()]));
    }

    private EnumeratedValue[] fixupValues(EnumeratedValue[] cur,
        EnumeratedValue[] newValues) {
        Vector ans = new Vector();

        if (newValues != null) {
            for (int i = 0; i < newValues.length; i++) {
                ans.addElement(newValues[i]);
            }
        }

        Vector missing = new Vector();
        getAllValues(cur, missing);

        // Left-out values are numbered from newValues.length, so they always sort after the values
        // the caller passed.
        int sortOrder = newValues == null ? 0 : newValues.length;

        EnumeratedValue[] lostStuff = (EnumeratedValue[]) missing.toArray(new EnumeratedValue[0]);

        for (int i = 0; i < lostStuff.length; i++) {
            EnumeratedValue ev = lostStuff[i];

            // Checks against the caller's array, not the stored one. A null newValues counts as
            // empty, so every current value is kept as disabled.
            if (findValue(ev.getCode(), newValues) == null) {
                ev.m_sortOrder = sortOrder++;
                ev.m_isEnabled = false;
                ans.addElement(ev);
            }
        }

        return (EnumeratedValue[]) ans.toArray(new EnumeratedValue[ans.size()]);
    }

    /// @INTERNAL
    void initValues(EnumeratedValue[] aValues) {
        if (aValues != null) {
            for (int i = 0; i < aValues.length; i++) {
                EnumeratedValue proxyValue = aValues[i];

                // For saved, non-boolean properties, plain EnumeratedValue instances are swapped
                // for whatever createInstance(int) builds, after their state is copied in.
                // Subclasses use this to return their own value type.
                if (!this.isNew() && !(this instanceof BooleanProperty) &&
                        proxyValue.getClass().equals(enumeratedValueClass == null ? (enumeratedValueClass = classForName("com.cylavan.EnumeratedValue"))
                                                                                  : enumeratedValueClass)) {
                    proxyValue = createInstance(aValues[i]);
                }

                if (proxyValue != null) {
                    aValues[i].copyInto(proxyValue);
                    aValues[i] = proxyValue;
                }

                aValues[i].setParentProperty(this);
            }
        }
    }

    private EnumeratedValue createInstance(EnumeratedValue value) {
        EnumeratedValue instance = createInstance(value.getCode());

        if (instance == null) {
            return null;
        }

        Property parentProperty = instance.getParentProperty();
        Server thisServer = (parentProperty == null)
            ? null : parentProperty.getServer();
        Server enumServer = getServer();
        String thisRepositoryKey = ((thisServer == null) ? null
                                                         : thisServer.getRepositoryKey());
        String enumRepositoryKey = ((enumServer == null) ? null
                                                         : enumServer.getRepositoryKey());

        // If the instance's parent property comes from a different repository than this property,
        // the original value is kept.
        if ((thisRepositoryKey != null) && (enumRepositoryKey != null) &&
                (!thisRepositoryKey.equals(enumRepositoryKey))) {
            return value;
        }

        return instance;
    }

    /// @INTERNAL
    protected EnumeratedValue createInstance(int code) {
        return new EnumeratedValue();
    }

    /** Returns the EnumeratedValue associated with this property. The returned
    array contains all of the EnumeratedValue objects, including those that are owned
    by other EnumeratedValue objects.
    Returns:
    All enumerated values associated with this property.
    See Also: EnumeratedValue
    */
  public EnumeratedValue[] getAllValues() {
        Vector allValues = new Vector();

        getAllValues(getPropertyData().getEnums(), allValues);

        EnumeratedValue[] vals = (EnumeratedValue[]) allValues.toArray(new EnumeratedValue[0]);
        EnumeratedValue[] dupVals = new EnumeratedValue[vals.length];

        for (int i = 0; i < vals.length; i++) {
            EnumeratedValue proxyValue = vals[i];

            if (!this.isNew() && !(this instanceof BooleanProperty) &&
                    vals[i].getClass()
                               .equals(enumeratedValueClass == null ? (enumeratedValueClass = classForName("com.cylavan.EnumeratedValue"))
                                                                    : enumeratedValueClass)) {
                proxyValue = createInstance(vals[i]);
            }

            // A value is replaced by its copy only when the subclass instance is of a different
            // class. Otherwise the stored instance itself is returned.
            if ((proxyValue != null) &&
                    !vals[i].getClass().equals(proxyValue.getClass())) {
                vals[i].copyInto(proxyValue);
                dupVals[i] = proxyValue;
            } else {
                dupVals[i] = vals[i];
            }
        }

        return recreateHierarchy(dupVals, false);
    }

    /**
     * Rebuilds parent/child links from parent codes. It only runs on a connected server that
     * supports 12.0 features, and only if some value has a parent code other than -1. Otherwise
     * the input array is returned as is, flat.
     */
    private EnumeratedValue[] recreateHierarchy(EnumeratedValue[] a,
    boolean unattachedOnly) {
        Type type = getType();
        Server server = type.getCache().getServer();
        boolean shouldRecreate = (server != null) && server.isConnected()
            ? server.getSupportedFeatures().supportsReleaseTwelveZeroFeatures() : false;

        if (shouldRecreate) {
            shouldRecreate = false;

            for (int i1 = 0; i1 < a.length; i1++) {
                // This loop stops at the first value with a parent, so only values up to that one
                // get m_myProperty set here. The copy loop below sets it for all of them.
                a[i1].m_myProperty = this;
                if (a[i1].getParentCode() != -1) {
                    shouldRecreate = true;
                    break;
                }
            }
        }

        if (!shouldRecreate) {
            return a;
        }

        Hashtable allTheNewValues = new Hashtable();
        Vector ans = new Vector();

        for (int i = 0; i < a.length; i++) {
            // Copies each value first, so that linking children does not change the values held by
            // the property data.
            a[i] = a[i].copy();
            a[i].m_myProperty = this;
            allTheNewValues.put(new Integer(a[i].getCode()), a[i]);
        }

        for (int i = 0; i < a.length; i++) {
            if (a[i].getParentCode() != -1) {
                EnumeratedValue parent = (EnumeratedValue) allTheNewValues.get(new Integer(
                            a[i].getParentCode()));

                if (parent != null) {
                    parent.setChild(a[i]);
                }
            }

            // With unattachedOnly, only roots (parent code -1) are returned. A child whose parent
            // code matches no value in the array is left unlinked and is also dropped from the
            // result.
            if (unattachedOnly) {
                if (a[i].getParentCode() == -1) {
                    ans.add(a[i]);
                }
            } else {
                ans.add(a[i]);
            }
        }

        return (EnumeratedValue[]) ans.toArray(new EnumeratedValue[ans.size()]);
    }

    private void getAllValues(EnumeratedValue[] toCopy, Vector valuesOut) {
        if (toCopy != null) {
            for (int i = 0; i < toCopy.length; i++) {
                EnumeratedValue ev = toCopy[i];

                if (ev != null) {
                    valuesOut.addElement(ev);
                }
            }
        }
    }

    /** Returns the display name of the enumerated value with the given code.
    Parameters:
    code Code of the enumerated value.
    Returns:
    Display name of the enumerated value.
    Throws:
    IllegalArgumentException If no value has the given code.
    See Also: Property.getDisplayName, Property.setDisplayName
    */
  public String getEnumDisplayName(int code) {
        EnumeratedValue value = findValue(code);

        if (value != null) {
            return value.getDisplayName();
        } else {
            throw new IllegalArgumentException(Res.formatKey(
                    "INVALID_ENUM_CODE_FMT", new Object[] {
                        new Integer(code), getName(),
                    }));
        }
    }

    /// @INTERNAL
    /// Convenience method for creating a query part from an enumeration code.
    public QueryPart newQueryPart(QueryPart.Relation relation, int code) {
        EnumeratedValue[] evs = toEnumeratedValues(new Integer(code));

        return newQueryPart(relation, evs);
    }

    public QueryPart newQueryPart(QueryPart.Relation relation, EnumeratedValue value) {
        if (value == null) {
            return newQueryPart(relation, new EnumeratedValue[0]);
        } else {
            return newQueryPart(relation, new EnumeratedValue[] { value });
        }
    }

    /// @INTERNAL
    /// As a special case, CONTAINS is supported on
    /// EnumeratedProperties if they are MultiSelectable.
    public boolean isQueryRelationSupported(QueryPart.Relation r) {
        if (isMultiSelectable() && r.equals(QueryPart.Relation.CONTAINS)) {
            return true;
        }

        return super.isQueryRelationSupported(r);
    }

    /** Creates a new query part using the given comparison operation and a list of
    EnumeratedValue objects. Some relations may take an empty value array to test for
    null, or in the case of HAS_VALUE, any object value.
    Parameters:
    relation Operation to use to match object with values.
    values Values to search such as Code, Text, Date or View, depending on
    the property type.
    Returns:
    QueryPart (QueryPart) object.
    Throws:
    UnsupportedOperationException If the relation operation is not
    supported.
    See Also: EnumeratedProperty.isQueryRelationSupported, EnumeratedValue, Query
    */
  public QueryPart newQueryPart(QueryPart.Relation relation, EnumeratedValue[] values) {
        // Fewer than two values produce a single int Variant. An empty array queries VALUE_NOT_SET
        // (-1), i.e. "not set". Two or more produce an int array Variant.
        if (values.length > 0) {
            for (int i = 0; i < values.length; i++) {
                verifyValue(values[i]);
            }
        }

        verifyIsQueryOperatorSupported(relation);

        if (values.length < 2) {
            int value = (values.length == 1) ? values[0].getCode()
                                             : NOT_SET_OBJECT.intValue();
            QueryPart okay = new QueryPart(this, relation,
                    new Variant(value));

            return okay;
        }

        int[] nonsense = Coerce.toIntArray(values);

        return new QueryPart(this, relation, new Variant(nonsense));
    }

    /**
     * Stricter than verifyValue(value, paramName). The value must also have a parent property with
     * the same type ID and property ID. A value from another property that happens to share a code
     * is rejected.
     */
    private void verifyValue(EnumeratedValue v) {
        if (v == null) {
            Assert.nullArgument("EnumeratedValue");
        }

        EnumeratedValue value = findValue(v.getCode());
        Property vparent = v.getParentProperty();

        if ((vparent == null) || (value == null) ||
                (vparent.getType().getID() != getType().getID()) ||
                (vparent.getID() != getID())) {
            String msg = Res.formatKey("NO_SUCH_ENUM_FOR_PROPERTY_FMT",
                    new Object[] {
                        getName(),
                    });
            throw new IllegalArgumentException(msg);
        }
    }

    /// @INTERNAL
    boolean evaluate(Query.Context context, QueryPart part, Object equivalentValue) {
        // Multi-select values are compared as code arrays. Single values are compared by sort
        // order, not by code, so ordering relations follow the display order.
        if (isMultiSelectable() && (equivalentValue instanceof EnumeratedValue[])) {
            return part.evaluate(toObjectIDArray(part.getValue()),
                toObjectIDArray(equivalentValue));
        }

        return part.evaluate(toSortOrder(toInteger(equivalentValue)),
            toSortOrder(toInteger(part.getValue())));
    }

    /**
     * An unknown code maps to Integer.MIN_VALUE, so it compares below every known value.
     */
    int toSortOrder(int code) {
        EnumeratedValue v = findValue(code);

        if (v != null) {
            return v.getSortOrder();
        }

        return Integer.MIN_VALUE;
    }

    /// @INTERNAL
    /// @param value
    /// The value of the property
    /// @return
    /// String describing the value
    public String getDisplayValue(Object value) {
        EnumeratedValue[] vals = toEnumeratedValues(value);

        if (vals.length == 0) {
            return "";
        }

        String returnStr = vals[0].getDisplayName();

        for (int j = 1; j < vals.length; j++) {
            returnStr += "," + vals[j].getDisplayName();
        }

        return returnStr;
    }

    /// @INTERNAL
    protected Object toValue(Object a) {
        // An unresolvable value becomes VALUE_NOT_SET instead of throwing.
        try {
            return toEnumeratedValues(a);
        } catch (IllegalArgumentException iae) {
            return NOT_SET_OBJECT;
        }
    }

    /* package */
    Variant toVariant(Object value) {
        // Multi-select values are stored as code arrays, single-select values as one code.
        if (isMultiSelectable()) {
            return super.toVariant(Coerce.toIntArray(value));
        } else {
            return super.toVariant(toIntegerValue(value));
        }
    }

    static private Class enumeratedValueClass;

    /* package */
    protected EnumeratedValue[] toEnumeratedValues(Object o) {
        // Resolves any accepted form (value, value array, int or Integer array, or anything
        // toInteger takes) to this property's own EnumeratedValue instances, matched by code. A
        // null input gives an empty array. Any unknown code throws IllegalArgumentException,
        // except VALUE_NOT_SET.
        if (o == null) {
            return new EnumeratedValue[0];
        }

        int id = VALUE_NOT_SET;

        if (o instanceof EnumeratedValue) {
            id = ((EnumeratedValue) o).getCode();

            EnumeratedValue found = findValue(id);

            return (found != null) ? (new EnumeratedValue[] { found })
                                   : forUnrecognizedCode(id);
        } else if (o instanceof EnumeratedValue[]) {
            EnumeratedValue[] proposed = (EnumeratedValue[]) o;
            Vector matched = new Vector();

            for (int i = 0; i < proposed.length; i++) {
                id = proposed[i].getCode();

                EnumeratedValue found = findValue(id);

                // An unmatched code returns at once. So VALUE_NOT_SET anywhere in the array makes
                // the whole result empty, e.g. codes {3, -1} give no values, not {3}.
                if (found == null) {
                    return forUnrecognizedCode(id);
                } else {
                    matched.add(found);
                }
            }

            return (EnumeratedValue[]) matched.toArray(new EnumeratedValue[matched.size()]);
        } else if ((o instanceof int[]) || (o instanceof Integer[])) {
            int[] proposed = Coerce.toIntArray(o);
            Vector matched = new Vector();

            for (int i = 0; i < proposed.length; i++) {
                id = proposed[i];

                EnumeratedValue found = findValue(id);

                if (found == null) {
                    return forUnrecognizedCode(id);
                } else {
                    matched.add(found);
                }
            }

            return (EnumeratedValue[]) matched.toArray(new EnumeratedValue[matched.size()]);
        } else {
            try {
                id = toInteger(o);

                EnumeratedValue found = findValue(id);

                return (found != null) ? (new EnumeratedValue[] { found })
                                       : forUnrecognizedCode(id);
            } catch (ClassCastException cce) {
                // Rethrows as a cast exception naming EnumeratedValue as the expected type.
                throw Coerce.getCastException(o,
                    enumeratedValueClass == null ? (enumeratedValueClass = classForName("com.cylavan.EnumeratedValue")) : enumeratedValueClass);
            }
        }
    }

    /// @INTERNAL
    /// Throws an informative warning about an Enumerated Value code
    EnumeratedValue[] forUnrecognizedCode(int id) {
        if (id == VALUE_NOT_SET) {
            return new EnumeratedValue[0];
        } else {
            Object[] part = new Object[] { new Integer(id), getName() };
            throw new IllegalArgumentException(Res.formatKey(
                    "INVALID_ENUM_CODE_FMT", part));
        }
    }

    /**
     * Null or an empty value array both mean VALUE_NOT_SET. For any other Object[], only the first
     * element is used.
     */
    Integer toIntegerValue(Object value) throws ClassCastException {
        if (value == null) {
            return NOT_SET_OBJECT;
        } else if ((value instanceof EnumeratedValue[]) &&
                (((EnumeratedValue[]) value).length == 0)) {
            return NOT_SET_OBJECT;
        } else if (value instanceof EnumeratedValue) {
            return Variant.toInteger(((EnumeratedValue) value).getCode());
        } else if (value instanceof Object[]) {
            return super.toIntegerValue(((Object[]) value)[0]);
        } else {
            return super.toIntegerValue(value);
        }
    }

    public Property copy() {
        EnumeratedProperty result = (EnumeratedProperty) super.copy();
        result.m_isBoolean = m_isBoolean;

        return result;
    }

    /// @INTERNAL
    /// @param other
    /// The item to compare
    /// @return
    /// True if equal, false otherwise
    public boolean isEqualTo(Property other) {
        if (this == other) {
            return true;
        }

        if (other instanceof EnumeratedProperty) {
            if (!super.isEqualTo(other)) {
                return false;
            }

            return ((EnumeratedProperty) other).m_isBoolean == m_isBoolean;
        } else {
            return false;
        }
    }

    // / @INTERNAL
    void verifyValue(EnumeratedValue value, String paramName) {
        // Only checks that the code exists in this property. The value's owner is not compared.
        if (value == null) {
            Assert.nullArgument("EnumeratedValue", paramName);
        }

        EnumeratedValue actual = findValue(value.getCode());

        if (actual == null) {
            String msg = Res.formatKey("NO_SUCH_ENUM_FOR_PROPERTY_FMT",
                    new Object[] {
                        getName(),
                    });
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Servers without 12.0 features need at least one value. Null entries are skipped by the
     * duplicate check and reported by the null check afterwards. Duplicates are compared by code,
     * so two distinct objects with equal codes are rejected.
     */
    void verifyValues(EnumeratedValue[] newValues) {
        if (!getServer().getSupportedFeatures()
                        .supportsReleaseTwelveZeroFeatures() &&
                ((newValues == null) || (newValues.length == 0))) {
            String msg = Res.getString("NO_ENUMS_SPECIFIED");
            throw new IllegalArgumentException(msg);
        }

        Vector values = new Vector();

        getAllValues(newValues, values);

        // check for duplicates
        Hashtable already = new Hashtable();
        Object[] avals = values.toArray();

        for (int i = 0; i < avals.length; i++) {
            EnumeratedValue value = (EnumeratedValue) avals[i];
            Integer k = new Integer(value.getCode());

            if (already.get(k) != null) {
                String msg = Res.formatKey("DUPLICATE_ENUM_VALUE_FMT",
                        new Object[] {
                            k.toString(),
                        });
                throw new IllegalArgumentException(msg);
            }

            already.put(k, Boolean.TRUE);
        }

        for (int i = 0; i < newValues.length; i++) {
            if (newValues[i] == null) {
                Assert.nullArgument("values[" + i + "]");
            }

            // Clears each top-level value's parent link as a side effect of validating. Callers
            // rely on the values being stored as roots.
            newValues[i].setParentValue(null);
        }
    }

    /// @INTERNAL
    public void update() {
        // Fix values list.
        Hashtable flat = new Hashtable();

        flatten(getValues(), flat);
        getPropertyData()
            .setEnums((EnumeratedValue[]) flat.values().toArray(new EnumeratedValue[flat.size()]),
            this);

        // Make sure we have some default values.
        if (getDefaultValues().length == 0) {
            // A placeholder with code VALUE_NOT_SET and an empty name, so that a default is always
            // present when saving.
            setDefaultValues(new EnumeratedValue[] {
                    new EnumeratedValue(VALUE_NOT_SET, ""),
                });
        }

        // Save off everything else.
        Hashtable myEnums = new Hashtable();
        // Copies are taken before super.update() and copied back by code afterwards, so each
        // value's state survives the update.
        EnumeratedValue[] copies = (EnumeratedValue[]) flat.values()
                                                           .toArray(new EnumeratedValue[flat.size()]);

        for (int i = 0; i < copies.length; i++) {
            myEnums.put(new Integer(copies[i].getCode()), copies[i].copy());
        }

        super.update();

        // Set restored properties on each EnumeratedValue
        EnumeratedValue[] enums = getAllValues();

        for (int i = 0; i < enums.length; i++) {
            ((EnumeratedValue) myEnums.get(new Integer(enums[i].getCode()))).copyInto(enums[i]);
        }
    }

    private void flatten(EnumeratedValue[] enums, Hashtable vals) {
        for (int i = 0; i < enums.length; i++) {
            vals.put(new Integer(enums[i].getCode()), enums[i]);
            // Recurses into children. A later entry with the same code replaces an earlier one.
            flatten(enums[i].getChildValues(), vals);
        }
    }

    /* package */
    void validate() {
        // Rules checked on save. Hierarchies need a 12.0 server. A single-select property with
        // values needs at least one enabled value. On 12.0 servers, across all enumerated
        // properties of the type: at most one closed state per property, exactly one closed state
        // for a status property, and at most one status property per type.
        verifyIsNotConvertedToBoolean();

        if (isHierarchicalEnumeration()) {
          getServer().getSupportedFeatures().verifyIsRelease120Server();
        }

        super.validate();
        verifyValues(getValues());

        // A single-select property needs at least one enabled value.
        EnumeratedValue[] evs = getAllValues();
        int enables = 0;

        for (int i = 0; i < evs.length; i++) {
            if (evs[i].isEnabled()) {
                enables++;
            }
        }
        if (!isMultiSelectable() && (evs.length > 0) && (enables == 0)) {
        	String msg = Res.getString("ENUM_VALUES_DISABLED");
        	throw new IllegalStateException(msg);
        }

        if (!getServer().getSupportedFeatures()
                        .supportsReleaseTwelveZeroFeatures()) {
            return;
        }


        Type type = getType();
        int numberOfProcessProperties = 0;
        Property[] props = (Property[]) type.getProperties().toArray(new Property[0]);

        for (int i = 0; i < props.length; i++) {
            if (!(props[i] instanceof EnumeratedProperty)) {
                continue;
            }

            EnumeratedProperty prop = (EnumeratedProperty) props[i];

            if (prop.isStatusProperty()) {
                numberOfProcessProperties++;
            }

            int closedStateCount = 0;

            // This checks every enumerated property of the type, not only this one, so a bad
            // sibling also fails this property's validation.
            evs = ((EnumeratedProperty) props[i]).getAllValues();

            for (int j = 0; j < evs.length; j++) {
                if (evs[j].isClosedState()) {
                    closedStateCount++;
                }
            }

            if ((closedStateCount > 1) ||
                    (prop.isStatusProperty() && (closedStateCount == 0))) {
                throw new ProtocolException.CommandExceptionEx().nwSDKRE(
                    "ILLEGAL_PROCESS_ITEM_CLOSED_STATES_FMT",
                    Res.formatKey("ILLEGAL_PROCESS_ITEM_CLOSED_STATES_FMT",
                        new Object[] { getDisplayName() }));
            }
        }

        if (numberOfProcessProperties > 1) {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE(
                "ILLEGAL_PROCESS_ITEM_PROPERTIES_FMT",
                Res.formatKey("ILLEGAL_PROCESS_ITEM_PROPERTIES_FMT",
                    new Object[] { getType().getDisplayName() }));
        }
    }

    int getTypeCode() {
        return 2;
    }

    /* package */
    String inject() {
        // Builds an XML fragment: each default code, the multi-select flag, then one Enum element
        // per value with its code, display name, parent code, sort order and selectable flag.
        String result = "";
        EnumeratedValue[] defaultValues = getDefaultValues();

        if (defaultValues.length > 0) {
            for (int i = 0; i < defaultValues.length; i++) {
                result += "<DefaultValue>" + defaultValues[i].getCode() +
                    "</DefaultValue>";
            }
        }

        String multiSelectFlag = isMultiSelectable() ? "true" : "false";

        result += "<Flags multiselect=\"" + multiSelectFlag + "\"/>";

        EnumeratedValue[] v = getAllValues();

        for (int i = 0; i < v.length; i++) {
            EnumeratedValue value = v[i];
            String aResult = result;

            aResult += "<Enum code=\"" + value.getCode() + "\">";
            aResult += "<EnumName default=\"" + escapeXml(value.getDisplayName()) +
                "\"></EnumName>";
            aResult += "<ParentCode>" + value.getParentCode() +
                "</ParentCode>";
            aResult += "<Order>" + value.getSortOrder() + "</Order>";

            String selectable = value.isSelectable() ? "true" : "false";

            aResult += "<Flags selectable=\"" + selectable + "\"/>";
            aResult += "</Enum>";
            result = aResult;
        }

        return result;
    }

    // Escapes characters that are special inside an XML attribute value.
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }

        StringBuffer escaped = new StringBuffer();

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            switch (c) {
            case '&':
                escaped.append("&amp;");
                break;
            case '<':
                escaped.append("&lt;");
                break;
            case '>':
                escaped.append("&gt;");
                break;
            case '"':
                escaped.append("&quot;");
                break;
            default:
                escaped.append(c);
            }
        }

        return escaped.toString();
    }

    final static class SortableImpl implements Sortable {
        private final EnumeratedValue[] ev;

        SortableImpl(EnumeratedValue[] v) {
            ev = v;
        }

        public int compare(Object a, Object b) {
            // Ascending by sort order. The wrapped array is sorted in place.
            return ((EnumeratedValue) a).getSortOrder() -
            ((EnumeratedValue) b).getSortOrder();
        }

        public Object get(int i) {
            return ev[i];
        }

        public void set(int i, Object o) {
            ev[i] = (EnumeratedValue) o;
        }

        public int getSize() {
            return ev.length;
        }
    }

    static private Class booleanPropertyClass;

    /// <summary>A representation of an Enumerated Custom Property in the local
    /// cache.</summary>
    public static class WebCacheEnumeratedProperty extends
        Property.WebCacheProperty {
        public EnumeratedValue[] getAllowedStates(
            Project.WebCacheProject aProject) {
            return (aProject != null) ? aProject.getAllowedStates(this)
                                      : new EnumeratedValue[0];
        }

        /**
         * Returns the values that no project lists as allowed. Removal matches by the values' own
         * equals and hashCode.
         */
        public EnumeratedValue[] getServerAssignedStates() {
            Hashtable allValues = new Hashtable();
            EnumeratedValue[] specifiedStates = getAllValues();

            for (int i = 0; i < specifiedStates.length; i++) {
                allValues.put(specifiedStates[i], specifiedStates[i]);
            }

            Project[] projects = m_property.getServer().getProjects();

            for (int i = 0; i < projects.length; i++) {
                EnumeratedValue[] allowed = projects[i].getAllowedStates((EnumeratedProperty) m_property);

                for (int j = 0; j < allowed.length; j++) {
                    allValues.remove(allowed[j]);
                }
            }

            return (EnumeratedValue[]) allValues.keySet().toArray(new EnumeratedValue[0]);
        }

        static WebCacheEnumeratedProperty create(ArtifactCacheManager.Context aContext,
        ViewMember.Type.WebCacheViewMemberType propType, String name) {
            // The property is created on a copy of the type, so the cached type does not change
            // until it is saved. The wrapper starts out writable.
            ViewMember.Type type = (ViewMember.Type) propType.m_type.copy();
            EnumeratedProperty result = type.newEnumeratedProperty(name,
                    new EnumeratedValue[0], false);
            WebCacheEnumeratedProperty wrapper = new WebCacheEnumeratedProperty(aContext,
                    result);
            wrapper.m_isWritable = true;

            return wrapper;
        }

        public void makeMultiSelectable() {
            // Multi-select can only be switched on before the property is first saved, and only on
            // a 12.0 server.
            if (!m_property.isNew()) {
                throw new IllegalStateException();
            }

            makeWritable();

            EnumeratedProperty property = (EnumeratedProperty) m_property;
            Server server = getType().m_type.getServer();
            server.getSupportedFeatures()
                  .verifyIsRelease120Server();

            MetaData newdata = property.getNewData();
            newdata.setFlags(newdata.getFlags() | (1 << 7));
        }

        public EnumeratedValue createValue(String name) {
            makeWritable();

            EnumeratedValue ev = ((EnumeratedProperty) m_property).createValue(name);
            // Ties the value to this wrapper, so later edits through the value go through the web
            // cache.
            ev.m_myPropertyContainer = this;

            return ev;
        }

        public boolean isMultiSelectable() {
            return ((EnumeratedProperty) m_property).isMultiSelectable();
        }

        public boolean isHierarchicalEnumeration() {
            return ((EnumeratedProperty) m_property).isHierarchicalEnumeration();
        }

        public EnumeratedValue findValue(int id) {
            EnumeratedValue ev = ((EnumeratedProperty) m_property).findValue(id);

            if (ev != null) {
                ev.m_myPropertyContainer = this;
            }

            return ev;
        }

        public EnumeratedValue findValue(String name) {
            EnumeratedValue ev = ((EnumeratedProperty) m_property).findValue(name);

            if (ev != null) {
                ev.m_myPropertyContainer = this;
            }

            return ev;
        }

        public EnumeratedValue[] getDefaultValues() {
            EnumeratedValue[] values = ((EnumeratedProperty) m_property).getDefaultValues();

            for (int i = 0; i < values.length; i++) {
                values[i].m_myPropertyContainer = this;
            }

            return values;
        }

        public void setDefaultValues(EnumeratedValue[] value) {
            makeWritable();
            ((EnumeratedProperty) m_property).setDefaultValues(value);
        }

        public EnumeratedValue[] getValues() {
            return attachToMe(((EnumeratedProperty) m_property).getValues());
        }

        public EnumeratedValue[] getAllValues() {
            // Unlike getValues, this returns every value, children included, in sort order.
            return attachToMe(((EnumeratedProperty) m_property).getSortedValues());
        }

        private EnumeratedValue[] attachToMe(EnumeratedValue[] evs) {
            for (int i = 0; i < evs.length; i++) {
                evs[i].m_myPropertyContainer = this;
            }

            return evs;
        }

        public boolean isStatusProperty() {
            return ((EnumeratedProperty) m_property).isStatusProperty();
        }

        public void setValues(EnumeratedValue[] update) {
            makeWritable();
            ((EnumeratedProperty) m_property).setValues(update);
        }

        WebCacheEnumeratedProperty(ArtifactCacheManager.Context context, Property prop) {
            super(context, prop);
        }

        public QueryPart.WebCacheQueryPart newQueryPart(QueryPart.Relation desire,
        EnumeratedValue[] newValues) {
            QueryPart impl = ((EnumeratedProperty) m_property).newQueryPart(desire,
                    newValues);

            return new QueryPart.WebCacheQueryPart(m_context, impl);
        }

        public QueryPart.WebCacheQueryPart newQueryPart(QueryPart.Relation desire,
        EnumeratedValue newValue) {
            QueryPart impl = ((EnumeratedProperty) m_property).newQueryPart(desire,
                    newValue);

            return new QueryPart.WebCacheQueryPart(m_context, impl);
        }
    }

    ///CHECKSTYLE:OFF
    static private Class classForName(String type) {
        try {
            return Class.forName(type);
        } catch (ClassNotFoundException e) {
            // Rethrows as an unchecked error, keeping the original exception as its cause.
            throw (NoClassDefFoundError) (new NoClassDefFoundError().initCause(e));
        }
    }

    ///CHECKSTYLE:ON
}

package com.cylavan;

import java.text.MessageFormat;

/**
 * LongIntegerProperty
 * 
 * <p>
 * This is used to represent a property of a property type. The interface
 * for the long integer property is identical to the integer property, except
 * the get/set are based on type long.
 * 
 * @see IntegerProperty
 */

public class LongIntegerProperty extends ScalarProperty
{

    // *************************************************************
    // The following section defines constants.
    // *************************************************************
    /**
     * This is the minimum legal value for a long integer property.
     */
    public static final long MIN_VALUE = Long.MIN_VALUE;

    /**
     * This is the maximum legal value for a long integer property.
     */
    public static final long MAX_VALUE = Long.MAX_VALUE;

    /**
     * Each call returns a new proxy over this property.
     */
    Property.WebCacheProperty getProxy(ArtifactCacheManager.Context context)
    {
        return new WebCacheLongIntegerProperty(context, this);
    }

    public static class WebCacheLongIntegerProperty extends
            ScalarProperty.WebCacheScalarProperty
    {

        static WebCacheLongIntegerProperty create(
                ArtifactCacheManager.Context context,
                ViewMember.Type.WebCacheViewMemberType type, String name)
        {

            // The property is added to a copy of the type, so the type the proxy was given is left
            // unchanged.
            com.cylavan.ViewMember.Type type2 = (com.cylavan.ViewMember.Type) type.m_type.copy();
            LongIntegerProperty prop = type2.newLongIntegerProperty(name);

            WebCacheLongIntegerProperty res = new WebCacheLongIntegerProperty(
                    context, prop);

            // Marked writable at creation because the property exists only on the copied type;
            // proxies made by the constructor start read-only.
            res.m_isWritable = true;
            return res;
        }

        WebCacheLongIntegerProperty(ArtifactCacheManager.Context context,
                Property obj)
        {
            super(context, obj);

        }

        /**
         * Get the default value.
         */
        public long getDefaultValue()
        {
            return Property.toLong(getGenericDefaultValue());
        }

        /**
         * Set the default value.
         */
        public void setDefaultValue(long value)
        {
            setGenericDefaultValue(new Long(value));

        }

        /**
         * Get the maximum value.
         */
        public long getMaxValue()
        {
            return ((LongIntegerProperty) m_property).getMaxValue();
        }

        /**
         * Get the minimum value.
         */
        public long getMinValue()
        {
            return ((LongIntegerProperty) m_property).getMinValue();
        }

        /**
         * Change the maximum value.
         */
        public void setMaxValue(long value)
        {
            // Each setter calls makeWritable before changing the property; the getters do not.
            makeWritable();
            ((LongIntegerProperty) m_property).setMaxValue(value);
        }

        /**
         * Change the minimum value.
         */
        public void setMinValue(long value)
        {
            makeWritable();
            ((LongIntegerProperty) m_property).setMinValue(value);
        }

        /**
         * Creates a new query part associated with this property.
         */
        public QueryPart.WebCacheQueryPart newQueryPart(QueryPart.Relation op,
                long value)
        {
            com.cylavan.QueryPart qp = ((LongIntegerProperty) m_property).newQueryPart(
                    op, value);
            return new QueryPart.WebCacheQueryPart(m_context, qp);
        }

    }

    // *********************************************************
    // This section defines property-dependent methods.
    // *********************************************************

    /**
     * This is the constructor for LongIntegerProperties in normal property
     * collections.
     */
    protected LongIntegerProperty(Type type, int id, String name)
    {
        // A normal-collection property starts with a default of 0 and bounds spanning the whole
        // long range.
        super(type, id, 137363456, name, NameUtils.getTranslations(name),
                0x0e, -1, new Variant(0L));
        this.setMethod(name);
        getOldData().setDefault(new Variant(0L));
        getOldData().setMinValue(new Variant(MIN_VALUE));
        getOldData().setMaxValue(new Variant(MAX_VALUE));
    }

    /**
     * This is the constructor for a LongIntegerProperty that's going to be
     * added to a user-created property type. The property sets its own
     * default, minimum and maximum values.
     */
    LongIntegerProperty(Type type, String name)
    {
        // A user-created property sets its own default of 0 and full long bounds before the server
        // check runs.
        super(type, name, 0x0e);
        this.setDefaultValue(0L);
        this.setMinValue(MIN_VALUE);
        this.setMaxValue(MAX_VALUE);
        // Creation goes ahead only if the server supports creating properties of this class.
        type.getServer().getSupportedFeatures().verifyCanCreatePropertyType(
                this.getClass());
    }

    protected LongIntegerProperty(Type type, MetaData oldData)
    {
        super(type, oldData);
    }

    LongIntegerProperty(Type type, int id, int flags, String name,
            Translations trans, int valueType, int length, Variant defaultValue)
    {
        super(type, id, flags, name, trans, valueType, length, defaultValue);
    }

    /**
     * Get the default value for this property.
     */
    public long getDefaultValue()
    {
        return Property.toLong(getGenericDefaultValue());
    }

    /**
     * Set the default value for this property. The type of a long int property
     * default value is always a long (not an integer).
     */
    public void setDefaultValue(long defaultValue)
    {
        this.setGenericDefaultValue(new Long(defaultValue));
    }

    public long getMinValue()
    {
        return Property.toLong(getGenericMinValue());
    }

    /**
     * Set the minimum legal value for this property. The type of a long int
     * property min value is always a long (not an integer).
     */
    public void setMinValue(long minValue)
    {
        this.setGenericMinValue(new Long(minValue));
    }

    /**
     * Get the maximum legal value for this property.
     */
    public long getMaxValue()
    {
        return Property.toLong(getGenericMaxValue());
    }

    /**
     * Set the maximum legal value for this property. The type of a long max
     * value is always a long (not an integer).
     */
    public void setMaxValue(long maxValue)
    {
        this.setGenericMaxValue(new Long(maxValue));
    }

    public Object getGenericMinValue()
    {
        // A stored minimum with Variant type 0 is not used; the getter falls back to
        // Long.MIN_VALUE, the widest bound. getGenericMaxValue does the same with Long.MAX_VALUE.
        if (getPropertyData().getMinValue().getType() != 0)
        {
            return super.getGenericMinValue();
        }
        return toValue(new Long(Long.MIN_VALUE));
    }

    public Object getGenericMaxValue()
    {
        if (getPropertyData().getMaxValue().getType() != 0)
        {
            return super.getGenericMaxValue();
        }
        return toValue(new Long(Long.MAX_VALUE));
    }

    /**
     * Creates a new query part for use in a query.
     * 
     * @param op
     *            The relation to use for this query part.
     * @param value
     *            The value to use for this query part.
     */
    public QueryPart newQueryPart(QueryPart.Relation op, long value)
    {
        // The operator is checked before the query part is built.
        verifyIsQueryOperatorSupported(op);
        return new QueryPart(this, op, new Variant(value));
    }

    boolean evaluate(Query.Context context, QueryPart criterion, Object rhs)
    {
        // Both the stored value and the criterion value are converted to long before comparing.
        return criterion.evaluate(toLong(rhs),
                toLong(criterion.getValue()));
    }

    /**
     * Get a string representation of the supplied value for this property type.
     */
    public String getDisplayValue(Object val)
    {
        Long value = toLongValue(val);
        // MessageFormat formats the Long with the default locale's number format, so 1234567 shows
        // as "1,234,567" in an English locale.
        return MessageFormat.format("{0}", value);
    }

    protected Object toValue(Object object)
    {
        return toLongValue(object);
    }

    int getTypeCode()
    {
        return 16;
    }
}

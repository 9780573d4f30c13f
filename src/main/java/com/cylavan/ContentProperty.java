/*
 * Defines a property type whose values are Content objects, with Content.VALUE_NOT_SET meaning no
 * value. Values that arrive as a Variant array, or as a Variant holding one, become Content, and
 * an empty array gives VALUE_NOT_SET. Content goes back out through Content.toVariant. The nested
 * proxy wraps a raw ContentProperty for an ArtifactCacheManager context and wraps or unwraps
 * default values as WebCacheContent. The type has no display value and supports no query relation.
 */
package com.cylavan;

public class ContentProperty extends Property
{
    public static class WebCacheContentProperty extends WebCacheProperty
    {
        /**
         * Builds the new property on the copy returned by the parent proxy's underlying type, then
         * marks the proxy writable.
         */
        static WebCacheContentProperty create(ArtifactCacheManager.Context context, ViewMember.Type.WebCacheViewMemberType parentType, String name)
        {
            ViewMember.Type.WebCacheViewMemberType proxyParentType = parentType;
            ViewMember.Type rawType = (ViewMember.Type)proxyParentType.m_type.copy();
            ContentProperty rawValue = rawType.newContentProperty(name);
            WebCacheContentProperty proxyValue = new WebCacheContentProperty(context, rawValue);
            proxyValue.m_isWritable = true;

            return proxyValue;
        }

        WebCacheContentProperty(ArtifactCacheManager.Context context, Property rawValue)
        {
            super(context, rawValue);
        }

        /**
         * A null raw default stays null; otherwise each call wraps it in a new WebCacheContent.
         */
        public Content.WebCacheContent getDefaultValue()
        {
            Content rawValue = (Content)getGenericDefaultValue();
            return (rawValue == null ? null : new Content.WebCacheContent(m_context, rawValue));
        }

        /**
         * Unwraps the proxy to its raw Content; passing null clears the default.
         */
        public void setDefaultValue(Content.WebCacheContent defValue)
        {
            Content rawValue = null;
            if(defValue != null)
            {
                Content.WebCacheContent proxyValue = defValue;
                rawValue = proxyValue.getContent();
            }
            setGenericDefaultValue(rawValue);
        }
    }

    WebCacheProperty getProxy(ArtifactCacheManager.Context context)
    {
        return new WebCacheContentProperty(context, this);
    }

    ContentProperty(Type parent, String name)
    {
        // After the base setup, the default becomes VALUE_NOT_SET, and then the server's supported
        // features are asked to verify that this property class can be created.
        super(parent, name, 15);
        setDefaultValue(com.cylavan.Content.VALUE_NOT_SET);
        parent.getServer().getSupportedFeatures().verifyCanCreatePropertyType(getClass());

    }

    /**
     * Unlike the other constructor, this sets no default and runs no feature check.
     */
    protected ContentProperty(Type parent, Property.MetaData pmd)
    {
        super(parent, pmd);
    }

    public Content getDefaultValue()
    {
        return (Content)getGenericDefaultValue();
    }

    public void setDefaultValue(Content defValue)
    {
        setGenericDefaultValue(defValue);
    }

    public Property copy()
    {
        return (ContentProperty)super.copy();
    }

    /**
     * The same object is equal. Otherwise only a ContentProperty that also passes the base
     * comparison is equal.
     */
    public boolean isEqualTo(Property obj)
    {
        if (this == obj)
            return true;

        if ((obj instanceof ContentProperty) &&

                super.isEqualTo(obj) == false)
            return false;

        return obj instanceof ContentProperty;
    }

    public String getDisplayValue(Object obj)
    {
        Content uc = toContent(obj);
        // Compares by identity with the shared VALUE_NOT_SET; any other content shows its content
        // type name, not its data.
        if(uc == com.cylavan.Content.VALUE_NOT_SET)
            return ""; //$NON-NLS-1$

        return com.cylavan.Content.Type.toString(uc.getContentType());
    }

    protected Object toValue(Object obj)
    {
        return toContent(obj);
    }

    Variant toVariant(Object obj)
    {
        // null becomes NULL_STRUCT and Content goes through Content.toVariant; anything else goes
        // to the base class.
        if (obj == null) {
            return Variant.NULL_STRUCT;
        }
        if( obj instanceof Content)
            return Content.toVariant((Content)obj);

        return super.toVariant(obj);
    }

    Object fromVariant(Variant var)
    {
        return Content.fromVariant(getType(), var);
    }

    public Content toContent(Object obj)
    {
        // Both array forms treat zero elements as unset; other objects go to the base conversion.
        if (obj instanceof Variant[])
        {
            Variant var[] = (Variant[]) obj;
            if (var.length == 0)
                return com.cylavan.Content.VALUE_NOT_SET;
            else
                return Content.fromVariant(getType(), var);
        }
        else if (obj instanceof Variant)
        {
            Variant[] pVariant = ((Variant)obj).getVariantArray();
            if (pVariant.length == 0)
            {
                return com.cylavan.Content.VALUE_NOT_SET;
            }
            else
            {
                return Content.fromVariant(getType(), pVariant);
            }
        }
        else
        {
            return super.toContent(obj);
        }
    }

    public boolean hasDisplayValue()
    {
        return false;
    }

    public boolean isQueryRelationSupported(com.cylavan.QueryPart.Relation rel)
    {
        return false;
    }

    boolean evaluate(Query.Context c, QueryPart part, Object value)
    {
        return false;
    }

    int getTypeCode()
    {
        return 17;
    }

    private static final String EMPTY_STRING = ""; //$NON-NLS-1$
}

/*
 * Defines a property kind whose values are LinkValue objects and converts between raw inputs,
 * server Variants and LinkValue. Incoming values pass through toLinkValue, which maps null and
 * empty Variant arrays to VALUE_NOT_SET and decodes Variants against the owning type's server.
 * Outgoing values go through toVariant. Query relations are never supported on these properties,
 * and getProxy wraps the property for an artifact cache context.
 */
package com.cylavan;

/**
 * Link properties are found in view members to hold link information.
 */
public class LinkProperty extends Property
{
	Property.WebCacheProperty getProxy(ArtifactCacheManager.Context context)
	{
		return new LinkProperty.WebCacheLinkProperty(context, this);
	}

	// --- Construction ---

	LinkProperty(Type type, String displayName)
	{
		super(type, displayName, 16);
		// The default is set to VALUE_NOT_SET before the server's feature set verifies that this
		// property class can be created.
		setDefaultValue(LinkValue.VALUE_NOT_SET);
		type.getServer().getSupportedFeatures().verifyCanCreatePropertyType(getClass());
	}

	protected LinkProperty(Type type, MetaData metaData)
	{
		super(type, metaData);
	}

	// --- Interface ---

	public LinkValue getDefaultValue()
	{
		return (LinkValue)getGenericDefaultValue();
	}

	public void setDefaultValue(LinkValue value)
	{
		setGenericDefaultValue(value);
	}

	// --- Common comparison interface ---

	public Property copy()
	{
		return (LinkProperty)super.copy();
	}

	public boolean isEqualTo(Property obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj instanceof LinkProperty)
		{
			if (!super.isEqualTo(obj))
			{
				return false;
			}
			return true;
		}
		return false;
	}

	// --- Value support ---

	public String getDisplayValue(Object value)
	{
		final LinkValue lv = toLinkValue(value);
		// The empty string is shown only when the conversion yields null.
		return lv != null ? lv.getDescription() : ""; //$NON-NLS-1$ 
	}

	// --- Variant conversion ---

	protected Object toValue(Object value)
	{
		return toLinkValue(value);
	}

	LinkValue toLinkValue(Object value)
	{
		if (value == null)
		{
			return LinkValue.VALUE_NOT_SET;
		}
		if (value instanceof LinkValue)
		{
			return (LinkValue)value;
		}
		if (value instanceof Variant[])
		{
			// An empty Variant array is treated like null and yields VALUE_NOT_SET instead of
			// being decoded.
			if (((Variant[])value).length == 0)
			{
				return LinkValue.VALUE_NOT_SET;
			}
			return LinkValue.fromVariant(getType().getServer(), (Variant[])value);
		}
		if (value instanceof Variant)
		{
			return LinkValue.fromVariant(getType().getServer(), (Variant)value);
		}
		// Any other input type raises a cast exception naming LinkValue. The class object is
		// looked up on first use and kept in linkValueClass for later failures.
		throw Coerce.getCastException(value, linkValueClass == null ? (linkValueClass = classForName("com.cylavan.LinkValue")) : linkValueClass); //$NON-NLS-1$
	}

	Variant toVariant(Object linkVal)
	{
		if (linkVal == null)
		{
			// A null link value is written as the null struct instead of being passed to the base
			// conversion.
			return Variant.NULL_STRUCT;
		}
		if (linkVal instanceof LinkValue)
		{
			return LinkValue.toVariant((LinkValue)linkVal);
		}
		return super.toVariant(linkVal);
	}

	Object fromVariant(Variant var)
	{
		return LinkValue.fromVariant(getType().getServer(), var);
	}

	// --- Support ---

	public boolean hasDisplayValue()
	{
		return true;
	}

	public boolean isQueryRelationSupported(QueryPart.Relation rel)
	{
		// No relation is supported, and evaluate returns false for every query part.
		return false;
	}

	boolean evaluate(Query.Context c, QueryPart qp, Object lv)
	{
		return false;
	}

	// --- Public nested base classes ---

	/**
	 * @see com.cylavan.Property.WebCacheProperty
	 */
	public static class WebCacheLinkProperty extends Property.WebCacheProperty
	{
		WebCacheLinkProperty(ArtifactCacheManager.Context context, Property prop)
		{
			super(context, prop);
		}

		public LinkValue getDefaultValue()
		{
			return (LinkValue)getGenericDefaultValue();
		}

		public void setDefaultValue(LinkValue value)
		{
			setGenericDefaultValue(value);
		}
	}

	// --- Static implementation ---

	static Class linkValueClass;

	static Class classForName(String qualifiedName)
	{
		try
		{
			return Class.forName(qualifiedName);
		}
		catch (ClassNotFoundException cnfe)
		{
			// A missing class surfaces as NoClassDefFoundError, with the original lookup failure
			// as its cause.
			throw sneakyRethrow(new NoClassDefFoundError().initCause(cnfe));
		}
	}

	private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T
	{
		throw (T)t;
	}
}

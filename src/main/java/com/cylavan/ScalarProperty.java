package com.cylavan;

/**
 * <p>Generic implementation for scalar properties (values with minimums, maximums etc.)</p>
 * 
 */
public abstract class ScalarProperty extends Property
{
	public static class WebCacheScalarProperty extends Property.WebCacheProperty
	{
		WebCacheScalarProperty(ArtifactCacheManager.Context a_context, Property a_master)
		{
			super(a_context, a_master);
		}
	}

	ScalarProperty(Type a_type, Property.MetaData a_data)
	{
		super(a_type, a_data);
	}

	ScalarProperty(Type a_type, String a_key, int a_namespace)
	{
		super(a_type, a_key, a_namespace);
	}

	/**
	 * <p>Internal use constructor.</p>
	 *
	 * @param a_id The property id.
	 * @param a_typeCodeModifier The type code modifier flag.
	 * @param a_name The displayable property name.
	 * @param a_translations Any string translations (between usable values and displayable values (optional, may be <code>null</code>).
	 * @param a_minimum The minimum allowed value.
	 * @param a_maximum The maximum allowed value.
	 * @param a_defaultValue The default value (used to initialize a property that is not provided).
	 *
	 */
	ScalarProperty(Type a_type, int a_id, int a_typeCodeModifier, String a_name, Translations a_translations, int a_minimum, int a_maximum,
		Variant a_defaultValue)
	{
		// The final constructor argument is always null for scalar properties.
		super(a_type, a_id, a_typeCodeModifier, a_name, a_translations, a_minimum, a_maximum, a_defaultValue, null);
	}
	
	/**
	 * Limits are stored as Variants. Reads convert Variant to value to generic object, and setters
	 * convert the other way.
	 */
	public Object getGenericMinValue()
	{
		return toValue(fromVariant(getPropertyData().getMinValue()));
	}
	
	public void setGenericMinValue(Object a_genericMinValue)
	{
		// Writes go to getNewData(), while the getters read from getPropertyData().
		getNewData().setMinValue(toVariant(toValue(a_genericMinValue)));
	}
	
	public Object getGenericMaxValue()
	{
		return toValue(fromVariant(getPropertyData().getMaxValue()));
	}
	
	public void setGenericMaxValue(Object a_genericMaxValue)
	{
		getNewData().setMaxValue(toVariant(toValue(a_genericMaxValue)));
	}
	
}

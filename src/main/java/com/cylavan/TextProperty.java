/*
 * A string-valued property type: it coerces stored and compared values to strings with
 * Coerce.toString and adds three text-matching relations to query support. WebCacheTextProperty
 * proxies it, and its getter and query builder forward to the wrapped TextProperty.
 */
package com.cylavan;

public class TextProperty extends VectorProperty
{
	Property.WebCacheProperty getProxy(ArtifactCacheManager.Context context)
	{
		return(new TextProperty.WebCacheTextProperty(context, this));
	}

	public static class WebCacheTextProperty extends VectorProperty.WebCacheVectorProperty
	{
		/**
		 * Creates the property on a copy of the view-member type rather than the original, wraps
		 * it in a proxy and marks the proxy writable.
		 */
		static WebCacheTextProperty create( final ArtifactCacheManager.Context context,
										    final ViewMember.Type.WebCacheViewMemberType pType,
										    final String name )
		{
			TextProperty       prop     = ((ViewMember.Type)pType.m_type.copy()).newTextProperty( name );
			WebCacheTextProperty textProp = new WebCacheTextProperty( context,
																																prop );

			textProp.m_isWritable = true;

			return( textProp );
		}

		WebCacheTextProperty( ArtifactCacheManager.Context context,
													Property prop )
		{
			super(context, prop);
		}

		public String getDefaultValue()
		{
			return( ((TextProperty)m_property).getDefaultValue() );
		}

		public void setDefaultValue( String defaultValue)
		{
			setGenericDefaultValue(defaultValue);
		}

		public QueryPart.WebCacheQueryPart newQueryPart( QueryPart.Relation relation,
																										 String value,
																										 boolean ignoreCase )
		{
			QueryPart part = ((TextProperty)m_property).newQueryPart( relation, value, ignoreCase );
			return( new QueryPart.WebCacheQueryPart(m_context, part) );
		}
	}

	/**
	 * New text properties start with an empty default and a length range of 0 to 255.
	 */
	TextProperty(Type type, String name)
	{
		super(type, name, 8);
		setDefaultValue("");
		setMinLength(0);
		setMaxLength(255);
	}

	protected TextProperty(Type type, Property.MetaData meta)
	{
		super(type, meta);
	}

	/**
	 * Uses the same default and length range as the name-only constructor, but applies them to the
	 * data from getOldData. The name is also passed to setMethod.
	 */
	protected TextProperty(Type type, int id, String name)
	{
		super(type, id, 137363456, name, NameUtils.getTranslations(name), 8, -1, new Variant(""));
		setMethod(name);
		getOldData().setDefault(new Variant(""));
		getOldData().setMinLength(0);
		getOldData().setMaxLength(255);
	}

	TextProperty(Type type, int id, int property_flags, String name, Translations translations, int propertyType, int oldEnumID, Variant value)
	{
		super(type, id, property_flags, name, translations, propertyType, oldEnumID, value);
	}

	public String getDefaultValue()
	{
		return toString(getGenericDefaultValue());
	}
	
	public void setDefaultValue( String defaultValue)
	{
		setGenericDefaultValue(defaultValue);
	}

	/**
	 * Case-sensitive by default.
	 */
	public QueryPart newQueryPart( QueryPart.Relation relation, String value )
	{
		return newQueryPart( relation, value, false );
	}

	/**
	 * The relation is checked before the part is built. The string is stored as a Variant and the
	 * case flag is set on the part.
	 */
	public QueryPart newQueryPart( QueryPart.Relation relation, String value, boolean ignoreCase )
	{
		verifyIsQueryOperatorSupported(relation);

		QueryPart part = new QueryPart(this, relation, new Variant(value));
		part.setCaseIgnored(ignoreCase);
		return( part );
	}

	/**
	 * Determines if the specified relation is supported by this property.
	 *
	 * @param relation Relation that determines if the supplied strings are a match.
	 * @return true if the relation is supported otherwise false.
	 */
	public boolean isQueryRelationSupported( QueryPart.Relation relation )
	{
		// The three string-matching relations are accepted here, and all others defer to the
		// superclass.
		if( relation == QueryPart.Relation.STRING_CONTAINS_TEXT ||
				relation == QueryPart.Relation.STRING_ENDS_WITH_TEXT ||
				relation == QueryPart.Relation.STRING_STARTS_WITH_TEXT )
	      return( true );

		return super.isQueryRelationSupported(relation);
	}

	/**
	 * Text properties always support sorting by text value.
	 * @return true
	 */
	public boolean isSortByTextValueSupported()
	{
		return true;
	}

    /**
     * Both the property value and the query's value go through toString before comparison, so
     * non-string values are compared by their string forms.
     */
    boolean evaluate( Query.Context context, QueryPart queryPart, Object value)
    {
        return (queryPart.evaluate(toString(value),
                                   toString(queryPart.getValue())));
    }

	/**
	 * Gets the display value for the specified property
	 * value.
	 */
	public String getDisplayValue(Object value)
	{
		return toString(value);
	}

	/**
	 * Gets the absolute maximum length for a property on a connection to older servers
	 */
	int getAbsoluteMaxLengthForOldServer()
	{
	    return 20000;
	}

	protected Object toValue(Object obj)
	{
		return toString(obj);
	}

	String toString(Object obj)
	{
		return Coerce.toString(obj);
	}

	int getTypeCode()
	{
		return 8;
	}
}

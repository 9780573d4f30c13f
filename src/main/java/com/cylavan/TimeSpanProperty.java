package com.cylavan;

import com.cylavan.util.TimeSpanFormatter;

public class TimeSpanProperty extends ScalarProperty
{
	public static class WebCacheTimeSpanProperty extends ScalarProperty.WebCacheScalarProperty
	{
		/**
		 * Works on a copy of the view-member type, wraps the new property and marks the proxy
		 * writable.
		 */
		static WebCacheTimeSpanProperty create( final ArtifactCacheManager.Context context,
				final ViewMember.Type.WebCacheViewMemberType pType,
				final String name )
		{
			TimeSpanProperty        prop         = ((ViewMember.Type)pType.m_type.copy()).newTimeSpanProperty( name );
			WebCacheTimeSpanProperty timeSpanProp = new WebCacheTimeSpanProperty( context,
					prop );

			timeSpanProp.m_isWritable = true;

			return( timeSpanProp );
		}

		WebCacheTimeSpanProperty(ArtifactCacheManager.Context context,
				Property prop)
		{
			super(context, prop);
		}

		public com.cylavan.util.TimeSpan getDefaultValue()
		{
			return( ((TimeSpanProperty)m_property).getDefaultValue() );
		}

		public void setDefaultValue( com.cylavan.util.TimeSpan defaultValue)
		{
			setGenericDefaultValue(defaultValue);
		}

		public com.cylavan.util.TimeSpan getMinValue()
		{
			return( ((TimeSpanProperty)m_property).getMinValue() );
		}

		/**
		 * makeWritable is called before the wrapped property is changed; setMaxValue and setUnits
		 * follow the same order.
		 */
		public void setMinValue( com.cylavan.util.TimeSpan minValue)
		{
			makeWritable();
			((TimeSpanProperty)m_property).setMinValue(minValue);
		}

		public com.cylavan.util.TimeSpan getMaxValue()
		{
			return( ((TimeSpanProperty)m_property).getMaxValue() );
		}

		public void setMaxValue( com.cylavan.util.TimeSpan maxValue)
		{
			makeWritable();
			((TimeSpanProperty)m_property).setMaxValue(maxValue);
		}

		public com.cylavan.util.TimeSpan getUnits()
		{
			return( ((TimeSpanProperty)m_property).getUnits() );
		}

		public void setUnits( com.cylavan.util.TimeSpan units)
		{
			makeWritable();
			((TimeSpanProperty)m_property).setUnits(units);
		}

		public QueryPart.WebCacheQueryPart newQueryPart( QueryPart.Relation relation,
				com.cylavan.util.TimeSpan value )
		{
			QueryPart part = ((TimeSpanProperty)m_property).newQueryPart( relation, value );

			return( new QueryPart.WebCacheQueryPart(m_context, part) );
		}
	}

	public static final com.cylavan.util.TimeSpan ZERO = com.cylavan.util.TimeSpan.ZERO;
	/**
	 * The bounds are plus and minus 1e125 hours, and the name-only constructor stores them
	 * explicitly.
	 */
	public static final com.cylavan.util.TimeSpan MIN_VALUE = com.cylavan.util.TimeSpan.fromHours(-1e125d);
	public static final com.cylavan.util.TimeSpan MAX_VALUE = com.cylavan.util.TimeSpan.fromHours(1e125d);
	public static final com.cylavan.util.TimeSpan DEFAULT_TIMESPAN_UNITS = com.cylavan.util.TimeSpan.fromHours(1.0d);
	public static final String DEFAULT_TIMESPAN_DISPLAYFORMAT = "u.0:2";

	private TimeSpanFormatter m_formatter;

	Property.WebCacheProperty getProxy(ArtifactCacheManager.Context context)
	{
		return(new TimeSpanProperty.WebCacheTimeSpanProperty(context, this));
	}

	public com.cylavan.util.TimeSpan getDefaultValue()
	{
		return toTimeSpan(getGenericDefaultValue());
	}

	public void setDefaultValue( com.cylavan.util.TimeSpan defaultValue)
	{
		setGenericDefaultValue(defaultValue);
	}

// When no minimum or maximum is stored, MIN_VALUE and MAX_VALUE apply.
	public com.cylavan.util.TimeSpan getMinValue()
	{
		return toTimeSpan(getGenericMinValue());
	}

	public void setMinValue( com.cylavan.util.TimeSpan minValue)
	{
		setGenericMinValue(minValue);
	}

	public com.cylavan.util.TimeSpan getMaxValue()
	{
		return toTimeSpan(getGenericMaxValue());
	}

	public void setMaxValue( com.cylavan.util.TimeSpan maxValue)
	{
		setGenericMaxValue(maxValue);
	}

	/**
	 * The MIN_VALUE fallback is converted with toValue, so that branch yields a TimeSpan.
	 */
	public Object getGenericMinValue()
	{
		if( getPropertyData().getMinValue().getType() == 0 )
		{
			return( toValue(MIN_VALUE) );
		}
		else
		{
			return( super.getGenericMinValue() );
		}
	}

	public Object getGenericMaxValue()
	{
		if( getPropertyData().getMaxValue().getType() == 0 )
		{
			return( toValue(MAX_VALUE) );
		}
		else
		{
			return( super.getGenericMaxValue() );
		}
	}

	public com.cylavan.util.TimeSpan getUnits()
	{
		return com.cylavan.util.TimeSpan.fromHours(getPropertyData().getUnits());
	}

	/**
	 * Units are stored in hours. Clearing m_formatter forces getFormatter to rebuild with the new
	 * units.
	 */
	public void setUnits( com.cylavan.util.TimeSpan units)
	{
		getNewData().setUnits(units.toHours());
		m_formatter = null;
	}

	/**
	 * A null or empty stored preference falls back to the same string as
	 * DEFAULT_TIMESPAN_DISPLAYFORMAT.
	 */
	public String getDisplayFormat()
	{
		String displayPreference = getPropertyData().getDisplayPreference();
		if(displayPreference == null || displayPreference.length() == 0)
			displayPreference = "u.0:2";
		return displayPreference;
	}

	/**
	 * Clearing m_formatter makes the next getDisplayValue use the new format.
	 */
	public void setDisplayFormat( String displayFormat)
	{
		getNewData().setDisplayPreference(displayFormat);
		m_formatter = null;
	}

	/**
	 * The relation is verified before the value is converted to a double and wrapped in a Variant.
	 */
	public QueryPart newQueryPart( QueryPart.Relation relation,
			com.cylavan.util.TimeSpan value )
	{
		verifyIsQueryOperatorSupported(relation);

		double doubleValue = toDouble(value);
		QueryPart part = new QueryPart(this, relation, new Variant(doubleValue));
		return( part );
	}

	boolean evaluate( Query.Context context, QueryPart queryPart, Object value)
	{
		return (queryPart.evaluate(toTimeSpan(value), toTimeSpan(queryPart.getValue())));
	}

	public String getDisplayValue(Object value)
	{
		return getFormatter().format(toTimeSpan(value));
	}

	/**
	 * Builds the formatter lazily from the current format and units, and keeps it until setUnits
	 * or setDisplayFormat clears it.
	 */
	private TimeSpanFormatter getFormatter()
	{
		TimeSpanFormatter formatter = this.m_formatter;
		if(formatter == null)
		{
			formatter = new TimeSpanFormatter(getDisplayFormat(), getUnits());
			this.m_formatter = formatter;
		}
		return formatter;
	}

	protected Object toValue(Object obj)
	{
		return toTimeSpan(obj);
	}

	Variant toVariant(Object obj)
	{
		return super.toVariant(toDoubleValue(obj));
	}

	com.cylavan.util.TimeSpan toTimeSpan(Object obj)
	{
		if(obj == null)
			com.cylavan.util.Assert.nullArgument("Object");
		if(obj instanceof com.cylavan.util.TimeSpan)
			return (com.cylavan.util.TimeSpan)obj;
		try
		{
			double p1 = toDouble(obj);
			double d = p1 * getUnits().toHours();
			return com.cylavan.util.TimeSpan.fromHours(d);
		}
		catch(ClassCastException e)
		{
			if (timeSpanClass == null) {
				timeSpanClass = loadClass("com.cylavan.util.TimeSpan");
			}
			throw Coerce.getCastException(obj, timeSpanClass);
		}
	}

	/**
	 * Inverse of toTimeSpan: the span's hours are divided by the units in hours, so a 90-minute
	 * span with 1-hour units gives 1.5. Other values go to the superclass conversion.
	 */
	Double toDoubleValue(Object obj)
			throws ClassCastException
	{
		if(obj != null&& obj instanceof com.cylavan.util.TimeSpan)
		{
			double units = getUnits().toHours();
			double timeSpanAsHours = ((com.cylavan.util.TimeSpan)obj).toHours();
			double d = timeSpanAsHours / units;
			return new Double(d);
		}
		else
		{
			return super.toDoubleValue(obj);
		}
	}

	static Class timeSpanClass;


	int getTypeCode()
	{
		return 15;
	}

	/**
	 * New properties store the zero default, both bounds and the units as hours, plus the default
	 * display format. The constructor then asks the server's supported features to verify that
	 * this property class can be created.
	 */
	TimeSpanProperty(Type type, String name)
	{
		super(type, name, 13);
		getNewData().setDefault(new Variant(ZERO.toHours()));
		getNewData().setMinValue(new Variant(MIN_VALUE.toHours()));
		getNewData().setMaxValue(new Variant(MAX_VALUE.toHours()));
		getNewData().setUnits(DEFAULT_TIMESPAN_UNITS.toHours());
		getNewData().setDisplayPreference(DEFAULT_TIMESPAN_DISPLAYFORMAT);
		type.getServer().getSupportedFeatures().verifyCanCreatePropertyType(getClass());
	}

	protected TimeSpanProperty(Type type, com.cylavan.Property.MetaData meta)
	{
		super(type, meta);
	}

	TimeSpanProperty(Type type, int id, int property_flags, String name, Translations translations, int propertyType, int oldEnumID, Variant value)
	{
		super(type, id, property_flags, name, translations, propertyType, oldEnumID, value);
	}

	/**
	 * A missing class is rethrown as NoClassDefFoundError, with the original exception as its
	 * cause.
	 */
	static Class loadClass(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch (ClassNotFoundException ex)
		{
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(ex);
		}
	}
}

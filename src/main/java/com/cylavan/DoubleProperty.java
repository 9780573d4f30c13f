package com.cylavan;

import com.cylavan.util.TimeSpan;

import java.text.MessageFormat;

/**
 * Scalar property holding a double. After toTimeSpanProperty succeeds, this instance rejects its
 * setters and update().
 */
public class DoubleProperty extends ScalarProperty {

	/**
	 * Default range given to new properties. It is also reported when no stored minimum or maximum
	 * exists.
	 */
	public static final double MIN_VALUE = -1.0E+125,
		MAX_VALUE = 1.0E+125;
	/**
	 * Set only at the end of toTimeSpanProperty and never cleared. All mutators check it.
	 */
	private boolean m_isTimeSpan;

	public static class WebCacheDoubleProperty extends ScalarProperty.WebCacheScalarProperty {
		/**
		 * Builds the property on a copy of the wrapped type and marks the proxy writable from the
		 * start.
		 */
		static WebCacheDoubleProperty create( ArtifactCacheManager.Context context, ViewMember.Type.WebCacheViewMemberType webCacheType, String name ) {
			final DoubleProperty prop = ((ViewMember.Type) webCacheType.m_type.copy()).newDoubleProperty( name );
			final WebCacheDoubleProperty out = new WebCacheDoubleProperty( context, prop );
			out.m_isWritable = true;
			return out;
		}
		
		WebCacheDoubleProperty( ArtifactCacheManager.Context context, Property property ) {
			super( context, property );
		}

		/**
		 * Method to get the default <b>value</b> for this property.
		 * @return the default value for this property.
		 */
		public double getDefaultValue() {
			return ((DoubleProperty) m_property).getDefaultValue();
		}

		/**
		 * Method to set the default <b>value</b> for this property.
		 * @param value the default value for this property.
		 */
		public void setDefaultValue( double value ) {
			// Writable state is obtained before the wrapped property is changed, as for min and
			// max.
			makeWritable();
			((DoubleProperty) m_property).setDefaultValue( value );
		}
		

		/**
		 * Method to get the maximum <b>value</b> for this property.
		 * @return the maximum value for this property.
		 */
		public double getMaxValue() {
			return ((DoubleProperty) m_property).getMaxValue();
		}

		/**
		 * Method to set the maximum <b>value</b> for this property.
		 * @param value the maximum value for this property.
		 */
		public void setMaxValue( double value ) {
			makeWritable();
			((DoubleProperty) m_property).setMaxValue( value );
		}

		/**
		 * Method to get the minimum <b>value</b> for this property.
		 * @return the minimum value for this property.
		 */
		public double getMinValue() {
			return ((DoubleProperty) m_property).getMinValue();
		}

		/**
		 * Method to set the minimum <b>value</b> for this property.
		 * @param value the minimum value for this property.
		 */
		public void setMinValue( double value ) {
			makeWritable();
			((DoubleProperty) m_property).setMinValue( value );
		}

		/**
		 * Creates a new {@link QueryPart} operating on this
		 * property.
		 * @param rel the relation operator between this property
		 * and <i>value</i>
		 * @param value the value to compare this property against
		 * @return a QueryPart for this property
		 */
		public QueryPart.WebCacheQueryPart newQueryPart( QueryPart.Relation rel, double value ) {
			final QueryPart qp = ((DoubleProperty) m_property).newQueryPart( rel, value );
			return new QueryPart.WebCacheQueryPart( m_context, qp );
		}
		}
	
	/**
	 * Type code 6. New properties default to 0.0 with the full supported range.
	 */
	DoubleProperty(Type owner, String name) {
		super(owner, name, 6);
		setDefaultValue(0.0D);
		setMinValue(MIN_VALUE);
		setMaxValue(MAX_VALUE);
	}

	/**
	 * Default, minimum and maximum are written into the old data as well. The default Variant also
	 * goes to the superclass constructor.
	 */
	protected DoubleProperty(Type owner, int eventId, String name) {
		super(owner, eventId, 137363456, name,
			NameUtils.getTranslations( name ), 6, -1, new Variant(0.0D));
		setMethod(name);
		getOldData().setDefault(new Variant(0.0D));
		getOldData().setMinValue(new Variant(MIN_VALUE));
		getOldData().setMaxValue(new Variant(MAX_VALUE));
	}
	
	protected DoubleProperty(Type owner, Property.MetaData data) {
		super(owner, data);
	}

	DoubleProperty(Type owner, int eventId, int flags, String name, Translations translations, 
	             int userType, int dataType, Variant nativeDefaultValue) {
		super(owner, eventId, flags, name, translations, userType, dataType, nativeDefaultValue);
	}

	/**
	 * Throws once the property has been converted. From then on the replacement TimeSpanProperty
	 * owns the shared property data.
	 */
	private void verifyIsNotConvertedToTimeSpan() {
		if (m_isTimeSpan) {
			throw new ProtocolException.CommandExceptionEx().nwSDKRE("CONVERTED_TO_TIMESPAN_PROPERTY", 
				Res.formatKey("CONVERTED_TO_TIMESPAN_PROPERTY", new Object[]{getName()}));
		}
	}

	public double getDefaultValue() {
		return toDouble(getGenericDefaultValue());
	}

	public void setDefaultValue(double value) {
		verifyIsNotConvertedToTimeSpan();
		setGenericDefaultValue(new Double(value));
	}

	public double getMinValue() {
		return toDouble(getGenericMinValue());
	}

	public void setMinValue(double value) {
		verifyIsNotConvertedToTimeSpan();
		setGenericMinValue(new Double(value));
	}

	public double getMaxValue() {
		return toDouble(getGenericMaxValue());
	}

	public void setMaxValue(double value) {
		verifyIsNotConvertedToTimeSpan();
		setGenericMaxValue(new Double(value));
	}

	/**
	 * A stored Variant of type 0 counts as no minimum, so MIN_VALUE is reported instead.
	 */
	public Object getGenericMinValue() {
		// Fall back to the supported range when no minimum is stored
		if (getPropertyData().getMinValue().getType() != 0) {
			return super.getGenericMinValue();
		}
		return toValue( new Double(MIN_VALUE) );
	}

	/**
	 * A stored Variant of type 0 counts as no maximum, so MAX_VALUE is reported instead.
	 */
	public Object getGenericMaxValue() {
		// Fall back to the supported range when no maximum is stored
		if (getPropertyData().getMaxValue().getType() != 0) {
			return super.getGenericMaxValue();
		}
		return toValue( new Double(MAX_VALUE) );
	}

	/**
	 * Creates a new {@link QueryPart} operating on this
	 * property.
	 * @param rel the relation operator between this property
	 * and <i>value</i>
	 * @param value the value to compare this property against
	 * @return a QueryPart for this property
	 */
	public QueryPart newQueryPart(QueryPart.Relation rel, double value) {
		// Rejects relations this property does not support before any QueryPart is built.
		verifyIsQueryOperatorSupported(rel);
		return new QueryPart(this, rel, new Variant(value));
	}

	/*
	 * Evaluate the relation specified by QueryPart on propertyValue.
	 */
	boolean evaluate(Query.Context c, QueryPart part, Object propertyValue) {
		final double thisValue = toDouble(propertyValue);
		final double that = toDouble(part.getValue());
		return part.evaluate(thisValue, that);
	}

	public String getDisplayValue( Object value ) {
		// MessageFormat formats a Double with the default locale's number format. In a US locale,
		// 1234.5678 shows as "1,234.568": grouped, with at most three fraction digits.
		Double dblValue = toDoubleValue(value);
		return MessageFormat.format("{0}", dblValue);
	}

    /**
     * Order matters here. Both checks run before anything changes, and m_isTimeSpan is set last.
     * If an earlier step throws, this property stays usable.
     */
    public TimeSpanProperty toTimeSpanProperty(TimeSpan unit) {
		verifyIsNotConvertedToTimeSpan();
		getType().getServer().getSupportedFeatures().verifyCanConvertPropertyType(getClass(), TimeSpanProperty.class);
    	// The new property shares this property's data object rather than a copy.
    	final TimeSpanProperty newProperty = new TimeSpanProperty(getType(), getPropertyData());
    	newProperty.setCachedObject(getPropertyData());
    	newProperty.setUnits(unit);
        // Marked as not new because it wraps this property's existing data.
        newProperty.m_isNew = false;
        final Type type = getType();
        // Remove the current DoubleProperty from the list and replace it with the TimeSpanProperty
        type.removeProperty(this);
        type.getProperties().setReadOnly(false);
        type.getProperties().remove(this);
        type.addProperty(newProperty);
        type.getProperties().setReadOnly(false);
        type.getProperties().add(newProperty, false);
		m_isTimeSpan = true;
		return newProperty;
    }

	/**
	 * Update the Property data on the server to reflect the new 
	 * state on the client.
	 */
	public void update()
	{
		// A converted property can no longer push its data to the server.
		verifyIsNotConvertedToTimeSpan();
		super.update();
	}	
	
	protected Object toValue(Object propertyValue) {
		return toDoubleValue(propertyValue);	
	}

	/**
	 * Matches the type code passed by the name-based constructor.
	 */
	int getTypeCode() {
		return 6;
	}

	Property.WebCacheProperty getProxy(ArtifactCacheManager.Context context) {
		return new WebCacheDoubleProperty( context, this );
	}
}

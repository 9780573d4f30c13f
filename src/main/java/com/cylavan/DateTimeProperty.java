package com.cylavan;

import com.cylavan.util.DateTime;
import com.cylavan.util.TimeSpan;

/**
 * Date/time properties represent points in time—
 * they are <b><i>not</i></b> time spans. A datetime property stores both
 * a <b><i>date</i></b> value and a <b><i>time</i></b> value—it <b><i>cannot</i>
 * represent a time span</b> (use
 * {@link com.cylavan.TimeSpanProperty TimeSpanProperty} for that purpose).
 *
 */
public class DateTimeProperty extends ScalarProperty {
	
	/**
	 * Represents a property pointing to a <code>DateTime</code> value
	 * in an artifact cache.
	 */
	public static class WebCacheDateTimeProperty extends ScalarProperty.WebCacheScalarProperty {
		/**
		 * Builds the property on a copy of the wrapped type and marks the proxy writable from the
		 * start.
		 */
		static WebCacheDateTimeProperty create( ArtifactCacheManager.Context context, ViewMember.Type.WebCacheViewMemberType webCacheType, String name ) {
			final DateTimeProperty prop = ((ViewMember.Type) webCacheType.m_type.copy()).newDateTimeProperty( name );
			final WebCacheDateTimeProperty out = new WebCacheDateTimeProperty( context, prop );
			out.m_isWritable = true;
			return out;
		}
		
		WebCacheDateTimeProperty( ArtifactCacheManager.Context context, Property property ) {
			super( context, property );
		}

		/**
		 * Method to get the default <b>value</b> for this property.
		 * @return the default value for this property.
		 */
		public DateTime getDefaultValue() {
			// Converts the generic default through Property.toDateTime, so the caller always gets
			// a DateTime.
			return Property.toDateTime( getGenericDefaultValue() );
		}

		/**
		 * Method to set the default <b>value</b> for this property.
		 * @param value the default value for this property.
		 */
		public void setDefaultValue( DateTime value ) {
			setGenericDefaultValue( value );
		}
		

		/**
		 * Method to get the maximum <b>value</b> for this property.
		 * @return the maximum value for this property.
		 */
		public DateTime getMaxValue() {
			return ((DateTimeProperty) m_property).getMaxValue();
		}

		/**
		 * Method to set the maximum <b>value</b> for this property.
		 * @param value the maximum value for this property.
		 */
		public void setMaxValue( DateTime value ) {
			// Writable state is obtained before the wrapped property is changed.
			makeWritable();
			((DateTimeProperty) m_property).setMaxValue( value );
		}

		/**
		 * Method to get the minimum <b>value</b> for this property.
		 * @return the minimum value for this property.
		 */
		public DateTime getMinValue() {
			return ((DateTimeProperty) m_property).getMinValue();
		}

		/**
		 * Method to set the minimum <b>value</b> for this property.
		 * @param value the minimum value for this property.
		 */
		public void setMinValue( DateTime value ) {
			makeWritable();
			((DateTimeProperty) m_property).setMinValue( value );
		}

		/**
		 * Creates a new {@link QueryPart} operating on this
		 * property.
		 * @param rel the relation operator between this property
		 * and <i>value</i>
		 * @param value the value to compare this property against
		 * @return a QueryPart for this property
		 */
		public QueryPart.WebCacheQueryPart newQueryPart( QueryPart.Relation rel, DateTime value ) {
			// Hands off to the wrapped DateTimeProperty, so its relation checks apply; only the
			// result is wrapped in this cache context.
			final QueryPart qp = ((DateTimeProperty) m_property).newQueryPart( rel, value );
			return new QueryPart.WebCacheQueryPart( m_context, qp );
		}

		/**
		 * Creates a new {@link QueryPart} operating on this
		 * property.
		 * <p>Use this variant with <i>DATE_OLDER_THAN_DAYS</i>,
		 * <i>DATE_WITHIN_LAST_DAYS</i>, <i>DATE_OLDER_THAN_WEEKS</i>,
		 * and <i>DATE_WITHIN_LAST_WEEKS</i> relations.</p>
		 * @param rel the relation operator between this property
		 * and <i>value</i>
		 * @param value the value to compare this property against
		 * @return a QueryPart for this property
		 */
		public QueryPart.WebCacheQueryPart newQueryPart( QueryPart.Relation rel, TimeSpan value ) {
			// Only the four relative day/week relations are accepted; any other relation throws
			// from the wrapped property.
			final QueryPart qp = ((DateTimeProperty) m_property).newQueryPart( rel, value );
			return new QueryPart.WebCacheQueryPart( m_context, qp );
		}
	}
	
	/**
	 * A representation of an unspecified datetime value.
	 */
	public static final DateTime VALUE_NOT_SET = DateTime.VALUE_NOT_SET;

	/**
	 * The smallest supported datetime value.
	 */
	public static final DateTime MIN_VALUE = new DateTime( -2.0 );

	/**
	 * The largest supported datetime value.
	 */
	public static final DateTime MAX_VALUE = new DateTime( 999999.999999999 );

	/**
	 * Unlike DateProperty, the default is VALUE_NOT_SET. No time-truncated flag is set and there
	 * is no server feature check.
	 */
	DateTimeProperty(Type owner, String name) {
		super(owner, name, 7);
		setDefaultValue(VALUE_NOT_SET);
		// Default range to supported range
		setMinValue(MIN_VALUE);
		setMaxValue(MAX_VALUE);
	}

	/**
	 * Takes its state from the given metadata; no default or range is applied here.
	 */
	protected DateTimeProperty(Type owner, Property.MetaData data) {
		super(owner, data);
	}

	DateTimeProperty(Type owner, int eventId, int flags, String name, Translations translations, 
			             int userType, int dataType, Variant nativeDefaultValue) {
		super(owner, eventId, flags, name, translations, userType, dataType, nativeDefaultValue);
	}

	/**
	 * Method to get the default <b>value</b> for this property.
	 * @return the default value for this property.
	 */
	public DateTime getDefaultValue() {
		return toDateTime(getGenericDefaultValue());
	}

	/**
	 * Method to set the default <b>value</b> for this property.
	 * @param value the default value for this property.
	 */
	public void setDefaultValue(DateTime value) {
		setGenericDefaultValue( value );
	}

	/**
	 * Method to get the minimum <b>value</b> for this property.
	 * @return the minimum value for this property.
	 */
	public DateTime getMinValue() {
		return toDateTime(getGenericMinValue());
	}

	/**
	 * Method to set the minimum <b>value</b> for this property.
	 * @param value the minimum value for this property.
	 */
	public void setMinValue(DateTime value) {
		setGenericMinValue(value);
	}

	/**
	 * Method to get the maximum <b>value</b> for this property.
	 * @return the maximum value for this property.
	 */
	public DateTime getMaxValue() {
		return toDateTime(getGenericMaxValue());
	}

	/**
	 * Method to set the maximum <b>value</b> for this property.
	 * @param value the maximum value for this property.
	 */
	public void setMaxValue(DateTime value) {
		setGenericMaxValue(value);
	}

	/**
	 * A stored Variant of type 0 counts as no minimum, so MIN_VALUE is reported instead.
	 */
	public Object getGenericMinValue() {
		// Fall back to the supported range when no minimum is stored
		if (getPropertyData().getMinValue().getType() != 0) {
			return super.getGenericMinValue();
		}
		return toValue(MIN_VALUE);
	}

	/**
	 * A stored Variant of type 0 counts as no maximum, so MAX_VALUE is reported instead.
	 */
	public Object getGenericMaxValue() {
		// Fall back to the supported range when no maximum is stored
		if (getPropertyData().getMaxValue().getType() != 0) {
			return super.getGenericMaxValue();
		}
		return toValue(MAX_VALUE);
	}

	/**
	 * Returns <code>true</code> if <code>rel</code> is supported for 
	 * this property type.
	 * <p>
	 * This implementation augments ScalarProperty's behavior by also supporting 
	 * DATE_OLDER_THAN_DAYS, DATE_WITHIN_LAST_DAYS, DATE_OLDER_THAN_WEEKS and 
	 * DATE_WITHIN_LAST_WEEKS.
	 * </p>
	 * @param rel the relation operator to test
	 * @return <code>true</code> if <code>rel</code> is supported
	 */
    public boolean isQueryRelationSupported(QueryPart.Relation rel) {
        // The four relative relations are checked first. Every other relation is left to
        // ScalarProperty.
        if (supportsQueryOperator(rel)) {
            return true;
        }
        return super.isQueryRelationSupported(rel);
    }

    boolean supportsQueryOperator(QueryPart.Relation r) {
        return (r == QueryPart.Relation.DATE_OLDER_THAN_DAYS 
            || r == QueryPart.Relation.DATE_OLDER_THAN_WEEKS
            || r == QueryPart.Relation.DATE_WITHIN_LAST_DAYS
            || r == QueryPart.Relation.DATE_WITHIN_LAST_WEEKS);
	}

	/**
	 * Create a new {@link QueryPart} operating on this a date time property, 
	 * with datetime objects compared as datetime objects.
	 * <p>Use this variant with all the operators supported by scalar properties 
	 * except DATE_OLDER_THAN_DAYS, DATE_WITHIN_LAST_DAYS, DATE_OLDER_THAN_WEEKS 
	 * and DATE_WITHIN_LAST_WEEKS, which must be used with a TimeSpan.</p>
	 * @param rel the relation operator between this property
	 * and <i>value</i>
	 * @param value the value to compare this property against
	 * @return a QueryPart for this property
	 */
	public QueryPart newQueryPart(QueryPart.Relation rel, DateTime value) {
		// Calls ScalarProperty's check, not the override, so relative relations are rejected for a
		// DateTime operand.
		if (!super.isQueryRelationSupported(rel)) {
			String relations = Res.formatKey("LIST_FMT", new Object[]{"REL_LASTDAYS", "REL_LASTWEEKS"});
			relations = Res.formatKey("LIST_FMT", new Object[]{relations, "REL_OLDERDAYS"});
			relations = Res.formatKey("LIST_FMT", new Object[]{relations, "REL_OLDERWEEKS"});
			throw new IllegalArgumentException(Res.formatKey("QUERY_VALUE_INVALID_FOR_DATETIME_RELATION_FMT", new Object[]{relations, getName()}));
		}
		// The DateTime is stored with its time part, unlike DateProperty, which truncates to the
		// date.
		return new QueryPart( this, rel, new Variant( value ) );
		
	}

	/**
	 * Creates a new {@link QueryPart} operating on this a datetime property, 
	 * with <code>value</code> as a TimeSpan object.
	 * <p>Use this variant with <i>DATE_OLDER_THAN_DAYS</i>,
	 * <i>DATE_WITHIN_LAST_DAYS</i>, <i>DATE_OLDER_THAN_WEEKS</i>,
	 * and <i>DATE_WITHIN_LAST_WEEKS</i> relations.</p>
	 * @param rel the relation operator between this property
	 * and <i>value</i>
	 * @param value the timespan value to compare this property against
	 * @return a QueryPart for this property
	 */
	public QueryPart newQueryPart(QueryPart.Relation rel, TimeSpan value) {
		// Day relations store the span as a double number of days. Week relations below store it
		// as weeks.
		if (rel == QueryPart.Relation.DATE_WITHIN_LAST_DAYS || rel == QueryPart.Relation.DATE_OLDER_THAN_DAYS ) {
			double days = value.toDays();
			return new QueryPart( this, rel, new Variant(days) );
		} else if (rel == QueryPart.Relation.DATE_WITHIN_LAST_WEEKS || rel == QueryPart.Relation.DATE_OLDER_THAN_WEEKS ) {
			double weeks = value.toWeeks();
			return new QueryPart( this, rel, new Variant(weeks) );
		} else {
			// Any other relation is rejected. The message lists the six comparisons that take a
			// DateTime operand.
			String relations = Res.formatKey("LIST_FMT", new Object[]{"REL_LESSTHAN", "REL_LESSOREQUAL"});
			relations = Res.formatKey("LIST_FMT", new Object[]{relations, "REL_EQUAL"});
			relations = Res.formatKey("LIST_FMT", new Object[]{relations, "REL_GREATEROREQUAL"});
			relations = Res.formatKey("LIST_FMT", new Object[]{relations, "REL_GREATERTHAN"});
			relations = Res.formatKey("LIST_FMT", new Object[]{relations, "REL_NOTEQUAL"});
			throw new IllegalArgumentException(Res.formatKey("QUERY_VALUE_INVALID_FOR_TIMESPAN_RELATION_FMT", new Object[]{relations, getName()}));
		}
	}

	/*
	 * Evaluate the relation specified by QueryPart on propertyValue
	 * and queryPartValue objects.
	 */
	boolean evaluate(Query.Context c, QueryPart part, Object propertyValue) {
		// Relative relations compare against a numeric count. All others compare against a second
		// DateTime.
		final DateTime datetimeValue = toDateTime(propertyValue);
		if (part.getRelation() == QueryPart.Relation.DATE_WITHIN_LAST_DAYS ||
				part.getRelation() == QueryPart.Relation.DATE_OLDER_THAN_DAYS ||
				part.getRelation() == QueryPart.Relation.DATE_WITHIN_LAST_WEEKS ||
				part.getRelation() == QueryPart.Relation.DATE_OLDER_THAN_WEEKS ) {
			return part.evaluate(datetimeValue, toDouble(part.getValue()));
		} else {
			final DateTime queryPartDateTimeValue = toDateTime(part.getValue());
			return part.evaluate( datetimeValue, queryPartDateTimeValue);
		}
	}

	/**
	 * VALUE_NOT_SET is shown as an empty string. Other values are formatted with date and time.
	 */
	public String getDisplayValue(Object value) {
		final DateTime dateTimeValue = toDateTime(value);
		return ((!dateTimeValue.equals(VALUE_NOT_SET)) ? 
			Property.s_LOCAL_DATE_TIME_FORMAT.format( dateTimeValue ) : 
			"");
	}
	
	protected Object toValue(Object propertyValue) {
		return toDateTime(propertyValue);
	}
	
	/**
	 * Same type code as DateProperty; inject() is where the two differ.
	 */
	int getTypeCode() {
		return 7;
	}
	
	/**
	 * Always 0 for this class. DateProperty sends 1.
	 */
	String inject() {
		// Date-time properties keep the time
		return "<IgnoreTime>0</IgnoreTime>";
	}
	
	Property.WebCacheProperty getProxy(ArtifactCacheManager.Context context) {
		return new WebCacheDateTimeProperty( context, this );
	}
}

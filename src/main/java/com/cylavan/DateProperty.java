package com.cylavan;

import com.cylavan.util.Date;
import com.cylavan.util.TimeSpan;

/**
 * Date properties represent points in time- they are <b>not</b>
 * time spans. A date property stores only
 * a <b><i>date</i></b> value; the time is truncated. It <b><i>cannot</i>
 * represent a time span</b> (use
 * {@link com.cylavan.TimeSpanProperty} for that purpose).
 *
 */
public class DateProperty extends ScalarProperty {

	/**
	 * Represents a property pointing to a <code>Date</code> value
	 * in an artifact cache.
	 */
	public static class WebCacheDateProperty extends ScalarProperty.WebCacheScalarProperty {
		/**
		 * Builds the property on a copy of the wrapped type, so the cached type is not changed,
		 * and marks the proxy writable from the start.
		 */
		static WebCacheDateProperty create( ArtifactCacheManager.Context context, ViewMember.Type.WebCacheViewMemberType webCacheType, String name ) {
			final DateProperty prop = ((ViewMember.Type) webCacheType.m_type.copy()).newDateProperty( name );
			final WebCacheDateProperty out = new WebCacheDateProperty( context, prop );
			out.m_isWritable = true;
			return out;
		}
		
		WebCacheDateProperty( ArtifactCacheManager.Context context, Property property ) {
			super( context, property );
		}

		/**
		 * Method to get the default <b>value</b> for this property.
		 * @return the default value for this property.
		 */
		public Date getDefaultValue() {
			// Converts the generic default through Property.toDate, so the caller always gets a
			// Date, never the raw stored object.
			return Property.toDate( getGenericDefaultValue() );
		}

		/**
		 * Method to set the default <b>value</b> for this property.
		 * @param value the default value for this property.
		 */
		public void setDefaultValue( Date value ) {
			setGenericDefaultValue( value );
		}
		

		/**
		 * Method to get the maximum <b>value</b> for this property.
		 * @return the maximum value for this property.
		 */
		public Date getMaxValue() {
			return ((DateProperty) m_property).getMaxValue();
		}

		/**
		 * Method to set the maximum <b>value</b> for this property.
		 * @param value the maximum value for this property.
		 */
		public void setMaxValue( Date value ) {
			// Writable state is obtained before the wrapped property is changed.
			makeWritable();
			((DateProperty) m_property).setMaxValue( value );
		}

		/**
		 * Method to get the minimum <b>value</b> for this property.
		 * @return the minimum value for this property.
		 */
		public Date getMinValue() {
			return ((DateProperty) m_property).getMinValue();
		}

		/**
		 * Method to set the minimum <b>value</b> for this property.
		 * @param value the minimum value for this property.
		 */
		public void setMinValue( Date value ) {
			makeWritable();
			((DateProperty) m_property).setMinValue( value );
		}

		/**
		 * Creates a new {@link QueryPart} operating on this
		 * property.
		 * @param rel the relation operator between this property
		 * and <i>value</i>
		 * @param value the value to compare this property against
		 * @return a QueryPart for this property
		 */
		public QueryPart.WebCacheQueryPart newQueryPart( QueryPart.Relation rel, Date value ) {
			// Hands off to the wrapped DateProperty, so the same relation checks and time
			// truncation apply; only the result is wrapped in this cache context.
			final QueryPart qp = ((DateProperty) m_property).newQueryPart( rel, value );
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
			// The TimeSpan overload accepts only the four relative day/week relations; any other
			// relation throws from the wrapped property.
			final QueryPart qp = ((DateProperty) m_property).newQueryPart( rel, value );
			return new QueryPart.WebCacheQueryPart( m_context, qp );
		}
		}
	

	/**
	 * A representation of an unspecified date value.
	 */
	public static final Date VALUE_NOT_SET = Date.VALUE_NOT_SET;

	/**
	 * The smallest supported date value.
	 */
	public static final Date MIN_VALUE = Date.MIN_VALUE;

	/**
	 * The largest supported date value.
	 */
	public static final Date MAX_VALUE = Date.MAX_VALUE;

	/**
	 * Type code 7 is also used by DateTimeProperty. What this constructor adds is the
	 * time-truncated flag and the server feature check. The default is today's date rather than
	 * VALUE_NOT_SET.
	 */
	DateProperty(Type owner, String name) {
		super(owner, name, 7);
		setDefaultValue(Date.today());
		// Default range to supported range
		setMinValue(MIN_VALUE);
		setMaxValue(MAX_VALUE);
		setTimeTruncated();
		// The server check runs after the data has been filled in. If it throws, no DateProperty
		// is returned.
		owner.getServer().getSupportedFeatures().verifyCanCreatePropertyType( getClass() );
	}
	
	/**
	 * Sets no default, no range and no time-truncated flag; the caller provides the type code.
	 */
	DateProperty(Type owner, String name, int type) {
		super(owner, name, type);
	}

	protected DateProperty(Type owner, Property.MetaData data) {
		super(owner, data);
	}

	DateProperty(Type owner, int eventId, int flags, String name, Translations translations, 
			     int userType, int dataType, Variant nativeDefaultValue) {
		super(owner, eventId, flags, name, translations, userType, dataType, nativeDefaultValue);
	}

	/**
	 * Returns the date value formatted for display.
	 * 
	 * @see com.cylavan.Property#getDisplayValue(Object)
	 */
	public String getDisplayValue(Object value) {
		// VALUE_NOT_SET is shown as an empty string. Any other value goes through the locale date
		// format as a DateTime.
		final Date dateValue = toDate(value);
		/*
		 * Locale-specific:
		 */
		return ((!dateValue.equals(VALUE_NOT_SET)) ? 
				Property.s_LOCAL_DATE_FORMAT.format(dateValue.toDateTime()) : "");
	}

	/**
	 * Method to get the default <b>value</b> for this property.
	 * @return the default value for this property.
	 */
	public Date getDefaultValue() {
		return toDate(getGenericDefaultValue());
	}

	/**
	 * Method to set the default <b>value</b> for this property.
	 * @param value the default value for this property.
	 */
	public void setDefaultValue(Date value) {
		setGenericDefaultValue(value);
	}

	/**
	 * Method to get the minimum <b>value</b> for this property.
	 * 
	 * @return the minimum value for this property.
	 */
	public Date getMinValue() {
		return toDate(getGenericMinValue());
	}

	/**
	 * Method to set the minimum <b>value</b> for this property.
	 * 
	 * @param value the minimum value for this property.
	 */
	public void setMinValue(Date value) {
		setGenericMinValue(value);
	}

	/**
	 * Method to get the maximum <b>value</b> for this property.
	 * @return the maximum value for this property.
	 */
	public Date getMaxValue() {
		return toDate(getGenericMaxValue());
	}

	/**
	 * Method to set the maximum <b>value</b> for this property.
	 * @param value the maximum value for this property.
	 */
	public void setMaxValue( Date value ) {
		setGenericMaxValue(value);
	}

	/**
	 * Returns MIN_VALUE as a Date without reading any stored minimum.
	 */
	public Object getGenericMinValue() {
		return toValue(MIN_VALUE);
	}

	/**
	 * Returns MAX_VALUE as a Date without reading any stored maximum.
	 */
	public Object getGenericMaxValue() {
		return toValue(MAX_VALUE);
	}

	/**
	 * Returns <code>true</code> if <code>rel</code> is supported for this 
	 * property type.
	 * <p>
	 * This implementation augments ScalarProperty's behavior by also supporting 
	 * DATE_OLDER_THAN_DAYS, DATE_WITHIN_LAST_DAYS, DATE_OLDER_THAN_WEEKS and 
	 * DATE_WITHIN_LAST_WEEKS.
	 * </p>
	 * @param rel the relation operator to test
	 * @return <code>true</code> if <code>rel</code> is supported
	 */
	public boolean isQueryRelationSupported(QueryPart.Relation rel) {
		// The four relative relations are checked here first. Every other relation is left to
		// ScalarProperty.
		if (supportsQueryOperator(rel)) {
			return true;
		}
		return super.isQueryRelationSupported(rel);
	}
	
	/**
	 * These are the relations whose operand is a day or week count from a TimeSpan, not a Date.
	 */
	boolean supportsQueryOperator(QueryPart.Relation rel) {
		return (rel == QueryPart.Relation.DATE_OLDER_THAN_DAYS 
				|| rel == QueryPart.Relation.DATE_OLDER_THAN_WEEKS 
				|| rel == QueryPart.Relation.DATE_WITHIN_LAST_DAYS 
				|| rel == QueryPart.Relation.DATE_WITHIN_LAST_WEEKS);
	}
  
	/**
	 * Whether values of this property can be sorted by their text value.
	 * @return <code>true</code>
	 */
	public boolean isSortByTextValueSupported() {
		return true;
	}

	/**
	 * Create a new {@link QueryPart} operating on this a date property. 
	 * <p>Use this variant with all the operators supported by scalar properties 
	 * except DATE_OLDER_THAN_DAYS, DATE_WITHIN_LAST_DAYS, DATE_OLDER_THAN_WEEKS 
	 * and DATE_WITHIN_LAST_WEEKS, which must be used with a TimeSpan.</p>
	 * @param rel the relation operator between this property
	 * and <i>value</i>
	 * @param value the value to compare this property against
	 * @return a QueryPart for this property
	*/
	public QueryPart newQueryPart(QueryPart.Relation rel, Date value) {
		// Calls ScalarProperty's check, not the override above, so the four relative relations are
		// rejected for a Date operand. They need the TimeSpan overload.
		if (!super.isQueryRelationSupported(rel)) {
			// The names are nested pairwise with LIST_FMT: ((LASTDAYS, LASTWEEKS), OLDERDAYS),
			// OLDERWEEKS. This gives one list of the relations that need a TimeSpan.
			String relations = Res.formatKey("LIST_FMT", new Object[]{"REL_LASTDAYS", "REL_LASTWEEKS"});
			relations = Res.formatKey("LIST_FMT", new Object[]{relations, "REL_OLDERDAYS"});
			relations = Res.formatKey("LIST_FMT", new Object[]{relations, "REL_OLDERWEEKS"});
			throw new IllegalArgumentException(Res.formatKey("QUERY_VALUE_INVALID_FOR_DATE_RELATION_FMT", new Object[]{relations, getName()}));
		}
		// toVariant drops the time part, so a Date operand is always compared at day granularity.
		return new QueryPart(this, rel, toVariant( value ) );
	}

	/**
	 * Creates a new {@link QueryPart} operating on this a date property, 
	 * with <code>value</code> as a TimeSpan object.
	 * <p>Use this variant with <i>DATE_OLDER_THAN_DAYS</i>,
	 * <i>DATE_WITHIN_LAST_DAYS</i>, <i>DATE_OLDER_THAN_WEEKS</i>,
	 * and <i>DATE_WITHIN_LAST_WEEKS</i> relations.</p>
	 * @param rel the relation operator between this property
	 * and <i>value</i>
	 * @param value the value to compare this property against
	 * @return a QueryPart for this property
	 */
	public QueryPart newQueryPart(QueryPart.Relation rel, TimeSpan value) {
		// Day relations store the span as a double number of days. Week relations below store it
		// as a double number of weeks.
		if (rel == QueryPart.Relation.DATE_WITHIN_LAST_DAYS || rel == QueryPart.Relation.DATE_OLDER_THAN_DAYS ) {
			double days = value.toDays();
			return new QueryPart( this, rel, new Variant(days) );
		} else if (rel == QueryPart.Relation.DATE_WITHIN_LAST_WEEKS || rel == QueryPart.Relation.DATE_OLDER_THAN_WEEKS ) {
			double weeks = value.toWeeks();
			return new QueryPart( this, rel, new Variant(weeks) );
		} else {
			// Any other relation is rejected. The message lists the six comparison relations that
			// take a Date operand instead.
			String relations = Res.formatKey("LIST_FMT", new Object[]{"REL_LESSTHAN", "REL_LESSOREQUAL"});
			relations = Res.formatKey("LIST_FMT", new Object[]{relations, "REL_EQUAL"});
			relations = Res.formatKey("LIST_FMT", new Object[]{relations, "REL_GREATEROREQUAL"});
			relations = Res.formatKey("LIST_FMT", new Object[]{relations, "REL_GREATERTHAN"});
			relations = Res.formatKey("LIST_FMT", new Object[]{relations, "REL_NOTEQUAL"});
			throw new IllegalArgumentException(Res.formatKey("QUERY_VALUE_INVALID_FOR_TIMESPAN_RELATION_FMT", new Object[]{relations, getName()}));
		}
	}

	/*
	 * Evaluate the relation specified by QueryPart on propertyValue.
	 */
	boolean evaluate(Query.Context c, QueryPart part, Object propertyValue) {
		// Relative relations compare the date against the stored count as a double. All others
		// compare it against a second Date.
		final Date date = toDate(propertyValue);
		if (part.getRelation() == QueryPart.Relation.DATE_WITHIN_LAST_DAYS ||
				part.getRelation() == QueryPart.Relation.DATE_OLDER_THAN_DAYS ||
				part.getRelation() == QueryPart.Relation.DATE_WITHIN_LAST_WEEKS ||
				part.getRelation() == QueryPart.Relation.DATE_OLDER_THAN_WEEKS ) {
			return part.evaluate(date, toDouble(part.getValue()));
		} else {
			final Date queryPartDate = toDate(part.getValue());
			return part.evaluate( date, queryPartDate);
		}
	}

	protected Object toValue(Object propertyValue) {
		return toDate(propertyValue);
	}
	
	/**
	 * Converts to Date first, so the time part is dropped before the value becomes a DateTime
	 * Variant.
	 */
	Variant toVariant(Object propertyValue) {
		// Always drop the time when saving as a Variant:
		return Variant.createVariant(toDate(propertyValue).toDateTime());
	}
	
	/**
	 * Values read back are normalized to Date, so any time part is discarded.
	 */
	Object fromVariant(Variant fromServer) {
		return toDate(fromServer.getData());
	}
	
	/**
	 * Sets one bit in the new data and keeps the other flag bits as they are.
	 */
	private void setTimeTruncated() {
		// Flag marking the time part as truncated
		getNewData().setFlags(getNewData().getFlags() | 0x10000000);
	}
	
	int getTypeCode() {
		return 7;
	}
	
	/**
	 * Always 1 for this class. DateTimeProperty sends 0.
	 */
	String inject() {
		// Date Properties can only IGNORE_TIME
		return "<IgnoreTime>1</IgnoreTime>";
	}

	/**
	 * Returns a web cache proxy for this property.
	 */
	Property.WebCacheProperty getProxy(ArtifactCacheManager.Context context) {
		return new WebCacheDateProperty( context, this );
	}

}

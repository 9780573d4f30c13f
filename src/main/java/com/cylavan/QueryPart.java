package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.Date;
import com.cylavan.util.DateTime;
import com.cylavan.util.Platform;
import com.cylavan.util.TimeSpan;

import java.io.IOException;
import java.util.Map;

/**
 * One condition of a query: a property, a relation and the value the property is compared with.
 * Properties build their parts with newQueryPart and evaluate them with evaluate(Context,
 * QueryPart, Object), which hands the two values to the evaluate overload of their kind here.
 * <P>
 * Wire layout (writeGuts / read): int property ID, int relation ID, int flags (1 = case ignored,
 * 2 = the value is a Unicode string), then the value as a Variant (tag and value).
 */
public final class QueryPart
{
	static final int FLAG_CASE_IGNORED = 1,
					 FLAG_UNICODE_STRING = 2;

	/**
	 * How a property value is compared with the part's value.
	 */
	public static final class Relation
	{
		private final int m_id;
		private final String m_name;

		private Relation(int id, String name)
		{
			m_id = id;
			m_name = name;
		}

		int getID()					{ return m_id; }
		public String toString()	{ return m_name; }

		public static final Relation EQUAL_TO                 = new Relation(1, "REL_EQUAL");
		public static final Relation NOT_EQUAL_TO             = new Relation(2, "REL_NOTEQUAL");
		public static final Relation LESS_THAN                = new Relation(3, "REL_LESSTHAN");
		public static final Relation LESS_THAN_OR_EQUAL_TO    = new Relation(4, "REL_LESSOREQUAL");
		public static final Relation GREATER_THAN             = new Relation(5, "REL_GREATERTHAN");
		public static final Relation GREATER_THAN_OR_EQUAL_TO = new Relation(6, "REL_GREATEROREQUAL");
		public static final Relation CONTAINS                 = new Relation(7, "REL_CONTAINS");
		public static final Relation STRING_CONTAINS_TEXT     = new Relation(8, "REL_CONTAINSTEXT");
		public static final Relation STRING_STARTS_WITH_TEXT  = new Relation(9, "REL_STARTSWITH");
		public static final Relation STRING_ENDS_WITH_TEXT    = new Relation(10, "REL_ENDSWITH");
		public static final Relation DATE_WITHIN_LAST_DAYS    = new Relation(11, "REL_LASTDAYS");
		public static final Relation DATE_OLDER_THAN_DAYS     = new Relation(12, "REL_OLDERDAYS");
		public static final Relation DATE_WITHIN_LAST_WEEKS   = new Relation(13, "REL_LASTWEEKS");
		public static final Relation DATE_OLDER_THAN_WEEKS    = new Relation(14, "REL_OLDERWEEKS");
		public static final Relation CONTAINS_KEY             = new Relation(15, "REL_CONTAINSKEY");
		public static final Relation CONTAINS_VALUE           = new Relation(16, "REL_CONTAINSVALUE");
		public static final Relation KEY_CONTAINS_VALUE       = new Relation(17, "REL_KEYCONTAINSVALUE");

		private static final Relation[] ALL = new Relation[] {
			EQUAL_TO, NOT_EQUAL_TO, LESS_THAN, LESS_THAN_OR_EQUAL_TO, GREATER_THAN,
			GREATER_THAN_OR_EQUAL_TO, CONTAINS, STRING_CONTAINS_TEXT, STRING_STARTS_WITH_TEXT,
			STRING_ENDS_WITH_TEXT, DATE_WITHIN_LAST_DAYS, DATE_OLDER_THAN_DAYS, DATE_WITHIN_LAST_WEEKS,
			DATE_OLDER_THAN_WEEKS, CONTAINS_KEY, CONTAINS_VALUE, KEY_CONTAINS_VALUE };

		/**
		 * An unknown ID throws IllegalArgumentException.
		 */
		static Relation fromID(int id)
		{
			for (int i = 0; i < ALL.length; i++)
				if (ALL[i].m_id == id)
					return ALL[i];
			throw new IllegalArgumentException(Res.formatKey("QUERY_RELATION_UNKNOWN_FMT", new Object[] {new Integer(id)}));
		}
	}

	/**
	 * Web cache proxy of a query part.
	 */
	public static class WebCacheQueryPart
	{
		ArtifactCacheManager.Context m_context;
		QueryPart m_part;

		WebCacheQueryPart(ArtifactCacheManager.Context context, QueryPart part)
		{
			if (context == null || part == null)
				Assert.nullArgument("context == null || part == null");
			m_context = context;
			m_part = part;
		}
	}

	private Property m_property;	// null when the property is known by its ID only
	private int      m_propertyID;
	private Relation m_relation;
	private Variant  m_value;
	private int      m_flags;

	QueryPart(Property property, Relation relation, Variant value)
	{
		if (property == null)
			Assert.nullArgument("Property");
		m_property = property;
		m_propertyID = property.getID();
		m_relation = relation;
		m_value = value;
	}

	QueryPart(int propertyID, Relation relation, Variant value, boolean caseIgnored, boolean unicodeString)
	{
		m_propertyID = propertyID;
		m_relation = relation;
		m_value = value;
		m_flags = (caseIgnored ? FLAG_CASE_IGNORED : 0) | (unicodeString ? FLAG_UNICODE_STRING : 0);
	}

	// ---- Access ----

	public Relation getRelation()	{ return m_relation; }
	int getPropertyID()				{ return m_propertyID; }

	void setPropertyID(int propertyID)
	{
		m_propertyID = propertyID;
		if (m_property != null && m_property.getID() != propertyID)
			m_property = null;
	}

	/**
	 * The value the property is compared with, as sent: Integer, Long, Double, String, DateTime,
	 * byte[] or int[].
	 */
	public Object getValue()		{ return m_value.getData(); }

	boolean isCaseIgnored()	{ return (m_flags & FLAG_CASE_IGNORED) != 0; }

	void setCaseIgnored(boolean ignore)
	{
		if (ignore)
			m_flags |= FLAG_CASE_IGNORED;
		else
			m_flags &= ~FLAG_CASE_IGNORED;
	}

	/**
	 * The property of this part in the given type; with no type, the property the part was built
	 * or read with, which may be null.
	 */
	Property getProperty(Type type)
	{
		if (type == null || (m_property != null && m_property.getType() == type))
			return m_property;
		return type.getProperties().find(m_propertyID);
	}

	static RuntimeException unsupportedRelationException(Property property, Relation relation)
	{
		return new UnsupportedOperationException(Res.formatKey("QUERY_RELATION_NOT_SUPPORTED_FMT",
			new Object[] {relation, property.getName()}));
	}

	// ---- Evaluation: the first value is the member's, the second the part's, unless noted ----

	/**
	 * Applies an ordering relation to the result of a comparison (negative, zero or positive).
	 */
	private boolean evaluate(int cmp)
	{
		if (m_relation == Relation.EQUAL_TO)					return cmp == 0;
		if (m_relation == Relation.NOT_EQUAL_TO)				return cmp != 0;
		if (m_relation == Relation.LESS_THAN)					return cmp < 0;
		if (m_relation == Relation.LESS_THAN_OR_EQUAL_TO)		return cmp <= 0;
		if (m_relation == Relation.GREATER_THAN)				return cmp > 0;
		if (m_relation == Relation.GREATER_THAN_OR_EQUAL_TO)	return cmp >= 0;
		throw new UnsupportedOperationException(Res.formatKey("QUERY_RELATION_NOT_SUPPORTED_FMT",
			new Object[] {m_relation, m_property != null ? m_property.getName() : String.valueOf(m_propertyID)}));
	}

	boolean evaluate(int lhs, int rhs)			{ return evaluate(lhs < rhs ? -1 : (lhs == rhs ? 0 : 1)); }
	boolean evaluate(long lhs, long rhs)		{ return evaluate(lhs < rhs ? -1 : (lhs == rhs ? 0 : 1)); }
	boolean evaluate(double lhs, double rhs)	{ return evaluate(Double.compare(lhs, rhs)); }
	boolean evaluate(DateTime lhs, DateTime rhs){ return evaluate((lhs == null ? DateTime.VALUE_NOT_SET : lhs).compareTo(rhs == null ? DateTime.VALUE_NOT_SET : rhs)); }
	boolean evaluate(Date lhs, Date rhs)		{ return evaluate((lhs == null ? Date.VALUE_NOT_SET : lhs).compareTo(rhs == null ? Date.VALUE_NOT_SET : rhs)); }
	boolean evaluate(TimeSpan lhs, TimeSpan rhs){ return evaluate(lhs.compareTo(rhs)); }

	/**
	 * Bytes compare as unsigned, element by element; a shorter array that is a prefix is less.
	 */
	boolean evaluate(byte[] lhs, byte[] rhs)
	{
		for (int i = 0; i < lhs.length && i < rhs.length; i++)
			if (lhs[i] != rhs[i])
				return evaluate((lhs[i] & 0xFF) - (rhs[i] & 0xFF));
		return evaluate(lhs.length - rhs.length);
	}

	boolean evaluate(String lhs, String rhs)
	{
		if (lhs == null) lhs = "";
		if (rhs == null) rhs = "";
		if (isCaseIgnored())
		{
			lhs = lhs.toLowerCase();
			rhs = rhs.toLowerCase();
		}
		if (m_relation == Relation.STRING_CONTAINS_TEXT)		return lhs.indexOf(rhs) >= 0;
		if (m_relation == Relation.STRING_STARTS_WITH_TEXT)	return lhs.startsWith(rhs);
		if (m_relation == Relation.STRING_ENDS_WITH_TEXT)		return lhs.endsWith(rhs);
		return evaluate(lhs.compareTo(rhs));
	}

	/**
	 * For ID sets the part's values come first: EQUAL_TO and NOT_EQUAL_TO compare the two as
	 * sets, CONTAINS holds when the member's values include every one of the part's.
	 */
	boolean evaluate(int[] partValues, int[] memberValues)
	{
		boolean allFound = true;
		for (int i = 0; i < partValues.length && allFound; i++)
			allFound = indexOf(memberValues, partValues[i]) >= 0;
		if (m_relation == Relation.CONTAINS)
			return allFound;
		boolean same = allFound;
		for (int i = 0; i < memberValues.length && same; i++)
			same = indexOf(partValues, memberValues[i]) >= 0;
		return evaluate(same ? 0 : 1);
	}

	private static int indexOf(int[] values, int value)
	{
		for (int i = 0; i < values.length; i++)
			if (values[i] == value)
				return i;
		return -1;
	}

	/**
	 * Relative dates: the member's date lies within, or before, the last n days or weeks.
	 */
	boolean evaluate(DateTime lhs, double count)
	{
		if (lhs == null || lhs.equals(DateTime.VALUE_NOT_SET))
			return false;
		DateTime limit = DateTime.now().subtract(getRelativeSpan(count));
		return isWithinRelation() ? !lhs.isBefore(limit) : lhs.isBefore(limit);
	}

	boolean evaluate(Date lhs, double count)
	{
		if (lhs == null || lhs.equals(Date.VALUE_NOT_SET))
			return false;
		Date limit = DateTime.now().subtract(getRelativeSpan(count)).toDate();
		return isWithinRelation() ? !lhs.isBefore(limit) : lhs.isBefore(limit);
	}

	private TimeSpan getRelativeSpan(double count)
	{
		if (m_relation == Relation.DATE_WITHIN_LAST_WEEKS || m_relation == Relation.DATE_OLDER_THAN_WEEKS)
			return TimeSpan.fromWeeks(count);
		if (m_relation == Relation.DATE_WITHIN_LAST_DAYS || m_relation == Relation.DATE_OLDER_THAN_DAYS)
			return TimeSpan.fromDays(count);
		Assert.internalError("QueryPart.getRelativeSpan(), relation=" + m_relation);
		return null;
	}

	private boolean isWithinRelation()
	{
		return m_relation == Relation.DATE_WITHIN_LAST_DAYS || m_relation == Relation.DATE_WITHIN_LAST_WEEKS;
	}

	/**
	 * The part's value is the structured text of MapProperty: a key, or for KEY_CONTAINS_VALUE a
	 * key and a value.
	 */
	boolean evaluate(Object partValue, Map memberValue)
	{
		String[] pieces = MapProperty.split(Coerce.toString(partValue), '\u00f1');
		Object first = pieces.length > 0 ? MapProperty.parse(pieces[0]) : "";
		if (m_relation == Relation.CONTAINS_KEY)
			return memberValue.containsKey(first);
		if (m_relation == Relation.CONTAINS_VALUE)
			return memberValue.containsValue(first);
		if (m_relation == Relation.KEY_CONTAINS_VALUE)
		{
			Object value = pieces.length > 1 ? MapProperty.parse(pieces[1]) : "";
			return memberValue.containsKey(first) && value.equals(memberValue.get(first));
		}
		if (m_relation == Relation.CONTAINS)
			return memberValue.containsKey(first) || memberValue.containsValue(first);
		return evaluate(memberValue.equals(MapProperty.transform(null, partValue)) ? 0 : 1);
	}

	// ---- Structure ----

	QueryPart copy()
	{
		QueryPart part = new QueryPart(m_propertyID, m_relation, new Variant(m_value), false, false);
		part.m_property = m_property;
		part.m_flags = m_flags;
		return part;
	}

	boolean isEqualTo(QueryPart rhs)
	{
		return rhs != null && m_propertyID == rhs.m_propertyID && m_relation == rhs.m_relation
			&& m_flags == rhs.m_flags && m_value.equals(rhs.m_value);
	}

	String getDebugString()
	{
		return (m_property != null ? m_property.getName() : String.valueOf(m_propertyID)) + " "
			+ m_relation + " " + m_value + (isCaseIgnored() ? " (ignore case)" : "") + Platform.getEOL();
	}

	// ---- I/O ----

	static QueryPart read(Command cmd, PropertyCollection properties) throws IOException
	{
		int propertyID = cmd.readInt();
		Relation relation = Relation.fromID(cmd.readInt());
		int flags = cmd.readInt();
		QueryPart part = new QueryPart(propertyID, relation, Variant.read(cmd), false, false);
		part.m_flags = flags;
		part.m_property = properties == null ? null : properties.find(propertyID);
		return part;
	}

	void writeGuts(Command cmd) throws IOException
	{
		cmd.writeInt(m_propertyID);
		cmd.writeInt(m_relation.getID());
		cmd.writeInt(m_flags);
		m_value.writeGuts(cmd);
	}
}

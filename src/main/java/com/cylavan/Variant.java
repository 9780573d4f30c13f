package com.cylavan;

import com.cylavan.util.Date;
import com.cylavan.util.DateTime;
import com.cylavan.util.MD5;
import com.cylavan.util.TimeSpan;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A typed value as it travels between client and server: a type tag and the data of that type.
 * <P>
 * Wire layout (writeGuts / read): int type tag, then the value of that type (writeValue /
 * readData):
 * <PRE>
 *   0 EMPTY   nothing follows
 *   1 INT     int
 *   2 DOUBLE  double
 *   3 TIME    time (Command.writeTime, OA date)
 *   4 STRING  string
 *   5 LONG    long
 *   6 BYTES   int length, then the raw bytes (Command.writeVariantBytes)
 *   7 IDS     int count, then that many ints (Command.writeVariantIDs)
 *   8 STRUCT  int count, then that many Variants, each tag and value (Command.writeVariantStruct)
 * </PRE>
 * A matrix of values (VariantMatrix_Reader, TypedResource_Marshaler) sends the tags once per
 * column and then only the values, read back with readData.
 */
public final class Variant
{
	static final int EMPTY  = 0,
					 INT    = 1,
					 DOUBLE = 2,
					 TIME   = 3,
					 STRING = 4,
					 LONG   = 5,
					 BYTES  = 6,
					 IDS    = 7,
					 STRUCT = 8;

	/**
	 * A struct with no members. Link and content properties send it for "no value".
	 */
	static final Variant NULL_STRUCT = new Variant(new Variant[0]);

	private final int    m_type;
	private final Object m_data;

	// ---- Construction ----

	public Variant()				{ m_type = EMPTY;  m_data = null; }
	public Variant(int value)		{ m_type = INT;    m_data = toInteger(value); }
	public Variant(long value)		{ m_type = LONG;   m_data = new Long(value); }
	public Variant(double value)	{ m_type = DOUBLE; m_data = new Double(value); }

	/**
	 * A null string, time, byte array, ID array or struct makes an empty Variant.
	 */
	public Variant(String value)	{ m_type = value == null ? EMPTY : STRING; m_data = value; }
	public Variant(DateTime value)	{ m_type = value == null ? EMPTY : TIME;   m_data = value; }
	public Variant(byte[] value)	{ m_type = value == null ? EMPTY : BYTES;  m_data = value; }
	public Variant(int[] value)		{ m_type = value == null ? EMPTY : IDS;    m_data = value; }
	public Variant(Variant[] value)	{ m_type = value == null ? EMPTY : STRUCT; m_data = value; }

	/**
	 * Deep copy: arrays and struct members are copied, so the copy shares no array with src.
	 */
	public Variant(Variant src)
	{
		m_type = src.m_type;
		switch (m_type)
		{
		case BYTES:
			m_data = ((byte[])src.m_data).clone();
			break;
		case IDS:
			m_data = ((int[])src.m_data).clone();
			break;
		case STRUCT:
			Variant[] members = (Variant[])src.m_data;
			Variant[] copy = new Variant[members.length];
			for (int i = 0; i < members.length; i++)
				copy[i] = new Variant(members[i]);
			m_data = copy;
			break;
		default:
			m_data = src.m_data;	// immutable values
		}
	}

	/**
	 * Builds the Variant for a property value. Values of the SDK's own classes are sent in their
	 * wire form: a Boolean as int 0/1, a Date as its time, a TimeSpan as double hours, an
	 * enumerated value as its code, resources as their IDs, content and links as their structs and
	 * a map as its structured string. Any other class throws ClassCastException.
	 */
	static Variant createVariant(Object value)
	{
		if (value == null)						return new Variant();
		if (value instanceof Variant)			return new Variant((Variant)value);
		if (value instanceof Integer)			return new Variant(((Integer)value).intValue());
		if (value instanceof Short || value instanceof Byte)
			return new Variant(((Number)value).intValue());
		if (value instanceof Long)				return new Variant(((Long)value).longValue());
		if (value instanceof Double || value instanceof Float)
			return new Variant(((Number)value).doubleValue());
		if (value instanceof Boolean)			return new Variant(((Boolean)value).booleanValue() ? 1 : 0);
		if (value instanceof String)			return new Variant((String)value);
		if (value instanceof DateTime)			return new Variant((DateTime)value);
		if (value instanceof Date)				return new Variant(((Date)value).toDateTime());
		if (value instanceof TimeSpan)			return new Variant(((TimeSpan)value).toHours());
		if (value instanceof byte[])			return new Variant((byte[])value);
		if (value instanceof MD5)				return new Variant(((MD5)value).getData());
		if (value instanceof int[])				return new Variant((int[])value);
		if (value instanceof Variant[])			return new Variant((Variant[])value);
		if (value instanceof EnumeratedValue)	return new Variant(((EnumeratedValue)value).getCode());
		if (value instanceof Content)			return Content.toVariant((Content)value);
		if (value instanceof LinkValue)			return LinkValue.toVariant((LinkValue)value);
		if (value instanceof Map)				return new Variant(MapProperty.toStructuredString(value));
		if (value instanceof EnumeratedValue[] || value instanceof TypedResource[]
				|| value instanceof Type[] || value instanceof Integer[])
			return new Variant(Coerce.toIntArray(value));
		if (value instanceof TypedResource)		return new Variant(((TypedResource)value).getID());
		throw Coerce.getCastException(value, Variant.class);
	}

	// ---- Access ----

	/**
	 * The type tag; 0 means no value is stored.
	 */
	public int getType()	{ return m_type; }

	/**
	 * Integer, Double, DateTime, String, Long, byte[], int[], Variant[], or null when empty.
	 */
	public Object getData()	{ return m_data; }

	public int getInt()		{ return Coerce.toInteger(m_data).intValue(); }
	public long getLong()	{ return Coerce.toLong(m_data).longValue(); }
	public String getString()	{ return m_data == null ? null : Coerce.toString(m_data); }
	public DateTime getTime()	{ return m_data == null ? null : Coerce.toDateTime(m_data); }
	public byte[] getBytes()	{ return m_data == null ? null : Coerce.toByteArray(m_data); }

	/**
	 * The struct members; an empty Variant gives an empty array.
	 */
	public Variant[] getVariantArray()
	{
		if (m_type == EMPTY)
			return new Variant[0];
		if (m_type != STRUCT)
			throw Coerce.getCastException(m_data, Variant[].class);
		return (Variant[])m_data;
	}

	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof Variant))
			return false;
		Variant rhs = (Variant)obj;
		if (m_type != rhs.m_type)
			return false;
		if (m_data == null || rhs.m_data == null)
			return m_data == rhs.m_data;
		switch (m_type)
		{
		case BYTES:		return java.util.Arrays.equals((byte[])m_data, (byte[])rhs.m_data);
		case IDS:		return java.util.Arrays.equals((int[])m_data, (int[])rhs.m_data);
		case STRUCT:	return java.util.Arrays.equals((Variant[])m_data, (Variant[])rhs.m_data);
		default:		return m_data.equals(rhs.m_data);
		}
	}

	public int hashCode()
	{
		if (m_data == null)
			return m_type;
		switch (m_type)
		{
		case BYTES:		return java.util.Arrays.hashCode((byte[])m_data);
		case IDS:		return java.util.Arrays.hashCode((int[])m_data);
		case STRUCT:	return java.util.Arrays.hashCode((Variant[])m_data);
		default:		return m_data.hashCode();
		}
	}

	public String toString()
	{
		switch (m_type)
		{
		case EMPTY:		return "";
		case IDS:		return java.util.Arrays.toString((int[])m_data);
		case STRUCT:	return java.util.Arrays.toString((Variant[])m_data);
		case BYTES:
			StringBuffer sb = new StringBuffer();
			byte[] bytes = (byte[])m_data;
			for (int i = 0; i < bytes.length; i++)
				sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[i] & 0xF, 16));
			return sb.toString();
		default:		return m_data.toString();
		}
	}

	// ---- Boxing helpers: one shared instance per value where the platform keeps one ----

	static Integer toInteger(int value)			{ return Integer.valueOf(value); }
	static Boolean toBoolean(boolean value)		{ return Boolean.valueOf(value); }
	static String toString(String value)		{ return value == null ? null : value.intern(); }
	static DateTime toDateTime(DateTime value)	{ return value; }
	static Date toDate(Date value)				{ return value; }
	static TimeSpan toTimeSpan(TimeSpan value)	{ return value; }

	/**
	 * Orders two values for sorting. Nulls sort last. Strings compare with or without case,
	 * times and dates by day only when byDateOnly, numbers by value, arrays element by element;
	 * values of different classes compare by their text.
	 */
	static int compare(Object lhs, Object rhs, boolean byDateOnly, boolean ignoreCase)
	{
		if (lhs == null || rhs == null)
			return lhs == rhs ? 0 : (lhs == null ? 1 : -1);
		if (lhs instanceof Variant)	lhs = ((Variant)lhs).getData();
		if (rhs instanceof Variant)	rhs = ((Variant)rhs).getData();
		if (lhs == null || rhs == null)
			return lhs == rhs ? 0 : (lhs == null ? 1 : -1);

		if (lhs instanceof String && rhs instanceof String)
			return ignoreCase ? ((String)lhs).compareToIgnoreCase((String)rhs) : ((String)lhs).compareTo((String)rhs);
		if ((lhs instanceof DateTime || lhs instanceof Date) && (rhs instanceof DateTime || rhs instanceof Date))
		{
			if (byDateOnly)
				return Coerce.toDate(lhs).compareTo(Coerce.toDate(rhs));
			return Coerce.toDateTime(lhs).compareTo(Coerce.toDateTime(rhs));
		}
		if (lhs instanceof TimeSpan && rhs instanceof TimeSpan)
			return ((TimeSpan)lhs).compareTo((TimeSpan)rhs);
		if (lhs instanceof Boolean && rhs instanceof Boolean)
			return (((Boolean)lhs).booleanValue() ? 1 : 0) - (((Boolean)rhs).booleanValue() ? 1 : 0);
		if (lhs instanceof Number && rhs instanceof Number)
		{
			if (lhs instanceof Double || lhs instanceof Float || rhs instanceof Double || rhs instanceof Float)
				return Double.compare(((Number)lhs).doubleValue(), ((Number)rhs).doubleValue());
			long l = ((Number)lhs).longValue(), r = ((Number)rhs).longValue();
			return l < r ? -1 : (l == r ? 0 : 1);
		}
		if (lhs instanceof int[] && rhs instanceof int[])
		{
			int[] l = (int[])lhs, r = (int[])rhs;
			for (int i = 0; i < l.length && i < r.length; i++)
				if (l[i] != r[i])
					return l[i] < r[i] ? -1 : 1;
			return l.length - r.length;
		}
		if (lhs instanceof Object[] && rhs instanceof Object[])
		{
			Object[] l = (Object[])lhs, r = (Object[])rhs;
			for (int i = 0; i < l.length && i < r.length; i++)
			{
				int cmp = compare(l[i], r[i], byDateOnly, ignoreCase);
				if (cmp != 0)
					return cmp;
			}
			return l.length - r.length;
		}
		if (lhs instanceof EnumeratedValue && rhs instanceof EnumeratedValue)
			return ((EnumeratedValue)lhs).getSortOrder() - ((EnumeratedValue)rhs).getSortOrder();
		if (lhs instanceof byte[] && rhs instanceof byte[])
		{
			byte[] l = (byte[])lhs, r = (byte[])rhs;
			for (int i = 0; i < l.length && i < r.length; i++)
				if (l[i] != r[i])
					return (l[i] & 0xFF) < (r[i] & 0xFF) ? -1 : 1;
			return l.length - r.length;
		}
		String l = lhs.toString(), r = rhs.toString();
		return ignoreCase ? l.compareToIgnoreCase(r) : l.compareTo(r);
	}

	// ---- I/O ----

	static Variant read(Command cmd) throws IOException
	{
		int type = cmd.readInt();
		return new Variant(type, readData(cmd, type));
	}

	/**
	 * A value as readData gives it; no data makes an empty Variant.
	 */
	private Variant(int type, Object data)
	{
		m_type = data == null ? EMPTY : type;
		m_data = data;
	}

	/**
	 * Reads one value of the given type, without its tag. An unknown tag is a protocol error.
	 */
	static Object readData(Command cmd, int type) throws IOException
	{
		switch (type)
		{
		case EMPTY:		return null;
		case INT:		return toInteger(cmd.readInt());
		case DOUBLE:	return new Double(cmd.readDouble());
		case TIME:		return new DateTime(cmd.readTime());
		case STRING:	return cmd.readString();
		case LONG:		return new Long(cmd.readLong());
		case BYTES:		return cmd.readVariantBytes();
		case IDS:		return cmd.readVariantIDs();
		case STRUCT:	return cmd.readVariantStruct();
		default:
			throw new IOException(Res.formatKey("VARIANT_UNKNOWN_TYPE_FMT", new Object[] {new Integer(type)}));
		}
	}

	/**
	 * Reads and drops one value of the given type, keeping the stream aligned.
	 */
	static void gobbleType(Command cmd, int type) throws IOException
	{
		readData(cmd, type);
	}

	void writeGuts(Command cmd) throws IOException
	{
		writeType(cmd);
		writeValue(cmd);
	}

	void writeType(Command cmd) throws IOException
	{
		cmd.writeInt(m_type);
	}

	void writeValue(Command cmd) throws IOException
	{
		switch (m_type)
		{
		case EMPTY:		break;
		case INT:		cmd.writeInt(((Integer)m_data).intValue()); break;
		case DOUBLE:	cmd.writeDouble(((Double)m_data).doubleValue()); break;
		case TIME:		cmd.writeTime(((DateTime)m_data).toOATime()); break;
		case STRING:	cmd.writeString((String)m_data); break;
		case LONG:		cmd.writeLong(((Long)m_data).longValue()); break;
		case BYTES:		cmd.writeVariantBytes((byte[])m_data); break;
		case IDS:		cmd.writeVariantIDs((int[])m_data); break;
		default:		cmd.writeVariantStruct((Variant[])m_data); break;
		}
	}

	// ---- Thread-safe containers ----

	/**
	 * A hash map whose every operation is synchronized; keys() and values() return snapshots.
	 */
	public static final class TSHashMap
	{
		private final HashMap m_map;

		public TSHashMap()				{ m_map = new HashMap(); }
		public TSHashMap(int capacity)	{ m_map = new HashMap(Math.max(capacity, 1)); }

		public synchronized Object get(Object key)				{ return m_map.get(key); }
		public synchronized Object put(Object key, Object value)	{ return m_map.put(key, value); }
		public synchronized Object remove(Object key)			{ return m_map.remove(key); }
		public synchronized boolean containsKey(Object key)		{ return m_map.containsKey(key); }
		public synchronized int size()							{ return m_map.size(); }
		public synchronized void clear()						{ m_map.clear(); }

		/**
		 * Puts the value only when the key is absent; returns the value now mapped.
		 */
		public synchronized Object putIf(Object key, Object value)
		{
			Object old = m_map.get(key);
			if (old != null)
				return old;
			m_map.put(key, value);
			return value;
		}

		public synchronized Object[] keys()						{ return m_map.keySet().toArray(); }
		public synchronized Object[] keys(Object[] a)			{ return m_map.keySet().toArray(a); }
		public synchronized Object[] values()					{ return m_map.values().toArray(); }
		public synchronized Object[] values(Object[] a)			{ return m_map.values().toArray(a); }
	}

	/**
	 * A list whose every operation is synchronized; toArray returns a snapshot.
	 */
	public static final class TSArray
	{
		private final Vector m_list = new Vector();

		public TSArray()	{}

		public void put(Object o)			{ m_list.addElement(o); }
		public boolean remove(Object o)		{ return m_list.removeElement(o); }
		public int length()					{ return m_list.size(); }
		public Object[] toArray()			{ return m_list.toArray(); }
	}
}

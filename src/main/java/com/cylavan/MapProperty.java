package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.DotNotation;
import com.cylavan.util.GUID;
import com.cylavan.util.MD5;
import com.cylavan.util.TimeSpan;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 *	This extension of Property represents a dynamic hashmap property definition.  Its value
 *	is a map of keys to values.
 */

public class MapProperty extends VectorProperty {

	/**
	 * @return the web cache proxy for this property.
	 */
	Property.WebCacheProperty getProxy(ArtifactCacheManager.Context context) {
		return new WebCacheMapProperty(context, this);
	}
	
	/**
	 * Web cache proxy for a map property; the default value and query parts come from the wrapped
	 * MapProperty.
	 */
	public static class WebCacheMapProperty extends WebCacheVectorProperty{

		/**
		 * Create a new MapProperty and convert it to the corresponding
		 * web cache artifact/proxy.
		 * 
		 * @param context the web cache context.
		 * @param type the ViewConfiguration type that the MapProperty
		 * 		  will belong to.
		 * @param name 
		 * 		  The name of the property
		 * 
		 * @return the corresponding WebCacheMapProperty.
		 */
		static WebCacheMapProperty create(
			ArtifactCacheManager.Context context,
			ViewMember.Type.WebCacheViewMemberType type, 
			String 	  name
		)				
		{
			Property 					prop = ((ViewMember.Type)type.m_type.copy()).newMapProperty(name);
			WebCacheMapProperty proxy = new WebCacheMapProperty(context, prop);
			proxy.m_isWritable = true;
			return proxy;
		}
		
		WebCacheMapProperty(ArtifactCacheManager.Context context, Property prop){
			super(context, prop);
		}
		

		/**
		 * @return the default value.
		 */
		public String getDefaultValue()
		{
			return ((MapProperty)m_property).getDefaultValue();
		}
		
		/**
		 * Construct a new QueryPart using the specified relation, value, and options.
		 * 
		 * @param	rel		the relation that the QueryPart should have when evaluating artifacts with it.
		 * @param	vl		the value that the QueryPart should have when evaluating artifacts with it.
		 * 
		 * @return the QueryPart.
		 * 
		 */
		public QueryPart.WebCacheQueryPart newQueryPart(QueryPart.Relation rel, Object vl)
		{
			QueryPart qp = ((MapProperty)m_property).newQueryPart(rel, vl);
			return ((qp == null) ? null : new QueryPart.WebCacheQueryPart(m_context, qp));
		}
	}//WebCacheMapProperty
	
	MapProperty(Type type, String s) {
		super(type, s, 17);
		setMinLength(0);
		setMaxLength(Integer.MAX_VALUE);
		type.getServer().getSupportedFeatures().verifyCanCreatePropertyType(this.getClass());		
	}

	protected MapProperty(Type type, MetaData propertyData) {
		super(type, propertyData);
	}

	/**
	 *  Return a Hashtable representing the specified value.
	 */
	protected Object toValue(Object o) {
		return transform(getServer(), o);
	}

	/**
	 *  Return a Variant representing the specified value.
	 */
	Variant toVariant(Object o) {
		// The Variant holds the encoded string from toStructuredString, not the map itself.
		return Variant.createVariant(toString(o));
	}

	/**
	 *  Return a String representation of the specified value.
	 */
	static String toStructuredString(Object value) {
		if (value instanceof Map) {
			StringBuffer sb = new StringBuffer();
			Map m = (Map) value;
			Object[] k = m.keySet().toArray();
			for (int i = 0; i < k.length; i++) {
				Object key = k[i];

				append(sb, key);
				sb.append('\u00f1');
				append(sb, m.get(key));
				sb.append('\u00f1');
			}

			return sb.toString();
		} else {
			return Coerce.toString(value);
		}
	}

	String toString(Object value) {
		return toStructuredString(value);
	}

	static String parse(Object o) {
		StringBuffer sb = new StringBuffer();
		append(sb, o);
		return sb.toString();
	}

	private static void append(StringBuffer sb, Object o) {
		if (o instanceof MD5) {
			sb.append(((MD5) o).toHexString());
		} else if (o instanceof DateTime) {
			// DateTime is written as an OA time double, TimeSpan as ticks and java.util.Date as
			// epoch milliseconds; parse reverses each.
			sb.append(new Double(((DateTime) o).toOATime()));
		} else if (o instanceof TimeSpan) {
			sb.append(new Long(((TimeSpan) o).toTicks()));
		} else if (o instanceof Date) {
			sb.append(new Long(((Date) o).getTime()));
		} else {
			sb.append(o.toString());
		}

		// Strings carry no type marker, so a string containing either separator would decode
		// wrongly and is rejected.
		if (!(o instanceof String)) {
			sb.append('\u00f2'); // non-string data type marker
		} else {
			String s = (String) o;
			if (s.indexOf('\u00f1') != -1 || s.indexOf('\u00f2') != -1) {
				throw new ProtocolException.CommandExceptionEx().nwSDKRE("ERROR_MAP_CONTAINS_SPECIAL_CHARACTERS_FMT",
					Res.formatKey("ERROR_MAP_CONTAINS_SPECIAL_CHARACTERS_FMT", new Object[]{s}));
			}
		}

		if (o instanceof Boolean) {
			sb.append("b"); //$NON-NLS-1$
		} else if (o instanceof Double) {
			sb.append("d"); //$NON-NLS-1$
		} else if (o instanceof Float) {
			sb.append("f"); //$NON-NLS-1$
		} else if (o instanceof Integer) {
			sb.append("i"); //$NON-NLS-1$
		} else if (o instanceof Long) {
			sb.append("l"); //$NON-NLS-1$
		} else if (o instanceof MD5) {
			sb.append("m"); //$NON-NLS-1$
		} else if (o instanceof DotNotation) {
			sb.append("o"); //$NON-NLS-1$
		} else if (o instanceof GUID) {
			sb.append("g"); //$NON-NLS-1$
		} else if (o instanceof com.cylavan.util.Date) {
			sb.append("a"); //$NON-NLS-1$
		} else if (o instanceof DateTime) {
			sb.append("t"); //$NON-NLS-1$
		} else if (o instanceof TimeSpan) {
			sb.append("s"); //$NON-NLS-1$
		} else if (o instanceof Date) {
			sb.append("e"); //$NON-NLS-1$
		} else if (o instanceof Content) {
			sb.append("c"); //$NON-NLS-1$
		} else if (!(o instanceof String)) {
			// A non-string value of any type not listed here fails the assertion.
			Assert.argIsTrue(false, o.toString());
		}
	}

	static Hashtable transform(Server server, Object obj) {
		// Null and the empty string both give an empty table.
		if (obj == null || (obj instanceof String) && ((String) obj).length() == 0) {
			return new Hashtable();
		} else if (obj instanceof Hashtable) {
			// A Hashtable is cloned so the caller's table is not shared.
			return (Hashtable) ((Hashtable) obj).clone();
		} else {
			// Any other object is cast to String, so it must be the form written by
			// toStructuredString.
			String[] s = split((String) obj, '\u00f1');
			Hashtable v = new Hashtable();

			for (int i = 0; i < s.length; i += 2) {
				// s[i] is a String, so this calls the decoding overload parse(String), not
				// parse(Object).
				Object key = parse(s[i]);
				// With an odd number of pieces, the last key has no value and is dropped.
				if (i + 1 < s.length) {
					Object value = parse(s[i + 1]);

					if (value instanceof Content) {
						((Content) value).setServer(server);
					}

					v.put(key, value);
				}
			}

			return v;
		}
	}

	static Object parse(String s) {
		String[] t = split(s, '\u00f2');
		String type = t.length == 2 ? t[1] : null;
		String value = t.length >= 1 ? t[0] : ""; //$NON-NLS-1$

		if (type == null) {
			return value;
		} else if (type.equals("b")) { //$NON-NLS-1$
			return Boolean.valueOf(value);
		} else if (type.equals("d")) { //$NON-NLS-1$
			return Double.valueOf(value);
		} else if (type.equals("f")) { //$NON-NLS-1$
			return Float.valueOf(value);
		} else if (type.equals("i")) { //$NON-NLS-1$
			return Integer.valueOf(value);
		} else if (type.equals("l")) { //$NON-NLS-1$
			return Long.valueOf(value);
		} else if (type.equals("m")) { //$NON-NLS-1$
			return new MD5(value);
		} else if (type.equals("o")) { //$NON-NLS-1$
			return new DotNotation(value);
		} else if (type.equals("g")) { //$NON-NLS-1$
			return new GUID(value);
		} else if (type.equals("a")) { //$NON-NLS-1$
			return new com.cylavan.util.Date(value);
		} else if (type.equals("t")) { //$NON-NLS-1$
			return new DateTime(Double.valueOf(value).doubleValue());
		} else if (type.equals("s")) { //$NON-NLS-1$
			return TimeSpan.fromTicks(Long.valueOf(value).longValue());
		} else if (type.equals("e")) { //$NON-NLS-1$
			return new Date(Long.valueOf(value).longValue());
		} else if (type.equals("c")) { //$NON-NLS-1$
			return new Content(value);
		} else {
			Assert.argIsTrue(false, type);
		}

		return null;
	}

	static String[] split(String str, char ch) {
		Vector v = new Vector();
		while (str.length() > 0) {
			int i = str.indexOf(ch);
			if (i < 0) {
				v.addElement(str);
				break;
			}

			v.addElement(str.substring(0, i));
			str = str.substring(i + 1);
		}

		return (String[]) v.toArray(new String[v.size()]);
	}

	int getAbsoluteMaxLengthForOldServer() {
		return 20000;
	}
	
	public String getDisplayValue(Object vl) {
		if (vl instanceof Map) {
			String stTmp = "";
			Map m = (Map) vl;
			Object[] k = m.keySet().toArray();
			for (int i = 0; i < k.length; i++) {
			// Each entry shows as "[key=value]", e.g. {"a"=5} gives "[a=5]"; entries appear in key
			// set order.
			stTmp = stTmp + "[" + k[i].toString() + "=" + m.get(k[i]).toString() + "]";			
			}		
			return stTmp;
		}
		else
			return vl.toString();
	}
	/**
	 * Construct a new QueryPart using the specified relation, value, and options.
	 * The value be an Object[] object in order to handle the <code>KEY_CONTAINS_VALUE</code>
	 * relation.  In this case, the value should have the form:  [0] = key, [1] = value.
	 * 
	 * @param	rel		the relation that the QueryPart should have when evaluating artifacts with it.
	 * @param	vl		the value that the QueryPart should have when evaluating artifacts with it.
	 * 
	 * @return the QueryPart.
	 * 
	 */
	public QueryPart newQueryPart(QueryPart.Relation rel, Object vl)
	{
		verifyIsQueryOperatorSupported(rel);
		Object[] oo = null;
		Variant v = null;
		// A two-element array is encoded as key, separator, value, with no trailing separator.
		if (vl instanceof Object[]) {
			oo = (Object[]) vl;
			if (oo.length != 2) Assert.internalError("oo.length != 2"); //$NON-NLS-1$
		
			StringBuffer sb = new StringBuffer();
			append(sb, oo[0]);
			sb.append('\u00f1');
			append(sb, oo[1]);
			v = new Variant(sb.toString());
		} else {
			StringBuffer sb = new StringBuffer();
			append(sb, vl);
			v = new Variant(sb.toString());
		}
		// This check runs after encoding, so a bad element type or separator character is reported
		// first.
		if( rel.equals(QueryPart.Relation.KEY_CONTAINS_VALUE) && !(vl instanceof Object[]) )
		{
			Assert.internalError("!(oo instanceof Object[])");
		}
		return new QueryPart(this, rel, v);
	}
	
	public boolean isQueryRelationSupported(QueryPart.Relation rel) {
		// Only the four containment relations are supported for map properties.
		if( rel == QueryPart.Relation.CONTAINS || 
		    rel == QueryPart.Relation.CONTAINS_KEY || 
		    rel == QueryPart.Relation.CONTAINS_VALUE || 
		    rel == QueryPart.Relation.KEY_CONTAINS_VALUE ) {
			return true;
		}
		return false;
	}
	
	/**
	 * This is the routine that performs executes the condition that is specific
	 * to each property.
	 *
	 * @param context the property evaluation context.
	 * @param part the QueryPart that contains the relation and value that the
	 *        property will be compared against.
	 * @param val the property value.
	 *
	 * @return true if the part's relation and value match the supplied value,
	 *         false otherwise.
	 */
	boolean evaluate(Query.Context context, QueryPart part, Object val)
	{
		Object v1 = part.getValue();
		// The part value is the encoded string, while the artifact value is coerced to a Map.
		Map   v2  = Coerce.toMap(val);
		return part.evaluate(v1, v2);
	}

	/**
	 * @return the default value.
	 */
	public String getDefaultValue()
	{
		return toString(getGenericDefaultValue());
	}
	
	/**
	 * @return the type code of this property.
	 */
	int getTypeCode()
	{
		return 19;
	}
	
	/**
	 * @return the description of this object.
	 */
	String getTypeName()
	{
		return "MapProperty"; //$NON-NLS-1$
	}
}

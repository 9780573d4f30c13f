/*
 * Describes one property of a Type on the client and keeps it in step with the server. The cached
 * MetaData record holds the ID, names, type code, limits, default, flag bits and enumerated
 * values, and it is read from and written to a Command in one fixed field order. Edits never touch
 * that record: getNewData makes an editable copy, getPropertyData reads that copy while it exists,
 * and update() sends it through one of three server commands and then makes it the cached object.
 * Abstract toValue, getDisplayValue and evaluate let subclasses decide value coercion, while the
 * static helpers compare values, resolve dependent properties and look up names. WebCacheProperty
 * adds copy-on-write editing for a cache context on top of this.
 */
package com.cylavan;

import com.cylavan.QueryPart.Relation;
import com.cylavan.util.Assert;
import com.cylavan.util.Date;
import com.cylavan.util.DateTime;
import com.cylavan.util.DateTimeFormat;
import com.cylavan.util.Platform;
import com.cylavan.util.TimeSpan;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 *	Property.
 *	Defines an abstract property.
 */
public abstract class Property extends CacheRef
{
	/**
	 * Re-exports MetaData's client-calculated bit pair (0x100000 | 0x200000) so subclasses can
	 * test flags without naming the nested class.
	 */
	protected final static int CLIENT_CALCULATED = MetaData.CLIENT_CALCULATED;

	/**
	 * Formatter instances created once when the class loads and shared by every Property in the
	 * JVM, since they are static fields.
	 */
	static final DateTimeFormat s_LOCAL_DATE_TIME_FORMAT = DateTimeFormat.getLocalDateTimeInstance();
	static final DateTimeFormat s_LOCAL_DATE_FORMAT = DateTimeFormat.getLocalDateInstance();

	/**
	 * The type to which this property belongs. May be
	 * null for disassociated properties.
	 */
	private Type   m_type;
	/**
	 * Name of the method that calculate() invokes on a TypedResource; set through setMethod and
	 * carried over by copy().
	 */
	private String m_clientMethod;

	/**
	 * Editable copy of the cached MetaData, created lazily by getNewData. While it is non-null,
	 * isDirty() is true and getPropertyData() reads from it instead of the cached object; update()
	 * clears it after saving.
	 */
	private MetaData m_newData;
	/**
	 * True from the creating constructor until update() has added the property on the server;
	 * while true, getName() adds the "Usr_" prefix and equals() falls back to comparing fields.
	 */
	boolean          m_isNew;
	/**
	 * Never null once initialize() or setDependentProperties() has run, because both put an empty
	 * array in place of null.
	 */
	private Property[]   m_dependents;		// properties upon which I depend

	/**
	 * When unknown (null), sort by P.S.D. if there is one, else sort by name.
	 */
	transient volatile Boolean m_descriptor;

	/**
	 * Carries the server's description of one property and is read and written positionally, with
	 * no field tags. Property holds one as its cached object and edits a copy of it, so instances
	 * are treated as snapshots.
	 */
	public static final class MetaData extends Cacheable
	{
		/**
		 * The is... methods below test these bits, most of them against getID() | getFlags(), so a
		 * bit may come from either the ID or the flags word. CLIENT_CALCULATED and
		 * SERVER_CALCULATED each include the CALCULATED bit, so isCalculated() is true for both;
		 * isClientCalculated() and isServerCalculated() need both of their bits set.
		 */
		static final int HEADER              = 0x10000,
						 SYSTEM_DEFINED      = 0x20000,
				 		 USER_DEFINED        = 0x40000,
						 CALCULATED          = 0x100000,
						 CLIENT_CALCULATED   = 0x300000,
						 SERVER_CALCULATED   = 0x500000,
						 STORED              = 0,
						 COMPONENT_CALCULATED= 0x800000,// a user-defined calculated property where the calculation
														// can be computed as the sum of the component custom field
														// properties
						 PRIMARY_DESCRIPTOR  = 0x1000000,
						 DESCRIPTOR          = 0x2000000,
						 USER_MODIFIABLE     = 0x4000000,
				 		 ADVANCED            = 0x8000000,	// used only for some server defined properties that the server treats in a special way.
				 		 SUPPORTS_PROCESS_RULES        = 0x10000000,	// these two flags are only used for some user-defined properties.
				 										// they are helper methods for code readability.
						 TRUNCATED_TIME      = 0x10000000, 
				 		 DISABLED			= 0x20000000,
				 		 RESTRICTED			= 0x40000000,	// can't modify
						 USER_CUSTOMIZED     = 0x80000000,	// can be apply to user-defined properties
															// that have had properties of some enumerations changed
															// like the workflow of requirement status

						 INPUT_REQUIRED      = 0x100,
						 MULTI_SELECTABLE	= 0x80,
						 VIEW_SPECIFIC       = 0x200,
						 REVISION_INDEPENDENT= 0x400,
						 ITEM_MANAGED        = 0x80000;

		/**
		 * -1 marks metadata that the server has not yet given an ID; isNew() tests exactly this
		 * value.
		 */
		private int    m_ID = -1;         // property ID
		private int    m_eType;           // eItemPropertyType which corresponds to this property
		private String  m_internalName;
		private TranslationCache	m_tcache;	// property name display string and translation string cache
		private int			m_classID = -1;		// indicates which item type these properties come from
		private Variant m_minValue      = new Variant();
		private Variant m_maxValue      = new Variant();
		private Variant m_default       = new Variant();
		private int     	m_flags     = 0;
		private EnumeratedValue []m_enums;   // for enumerated properties (or FK/DESCRIPTION/STATUS...)
		private int			m_nMinLength = 0;		// for STRING properties
		private int			m_nMaxLength = 0;		// for STRING properties
		private double		m_units      = 0.0; // display value is in these units (only for numeric properties)
		private String		m_displayPreference = ""; // for INT64 sub-types (or LONG)
		private String		m_allowableContentTypes = ""; // for CONTENT properties
		/**
		 * Set only by setCacheIndex. copy() does not carry it over, isEqualTo ignores it and
		 * writeGuts never sends it, so a copy starts at -1.
		 */
		private int		m_cacheIndex = -1;		// -- cached int array
		
		MetaData(){}

		/**
		 * Copies field by field. The translation cache and each enumerated value are copied, but
		 * the default, minimum and maximum Variants are shared with the source, so they are
		 * replaced through the setters rather than changed in place. Each copied enumerated value
		 * gets the same parent property as the value it came from.
		 */
		Object copy()
		{
			MetaData p = (MetaData)super.copy();
			p.m_ID=m_ID;
			
			if(m_tcache != null)
				p.m_tcache = m_tcache.copy();
			
			p.m_internalName = m_internalName;			        
			p.m_displayPreference = m_displayPreference;
			p.m_allowableContentTypes = m_allowableContentTypes;
			p.m_classID=m_classID;
			p.m_eType=m_eType;
			p.m_nMaxLength=m_nMaxLength;
			p.m_nMinLength=m_nMinLength;	
			p.m_flags=m_flags;			
			p.m_default=m_default;
			p.m_minValue=m_minValue;
			p.m_maxValue=m_maxValue;
			p.m_units=m_units;
			
			if (m_enums != null)
			{
				int len = m_enums.length;
				EnumeratedValue[] copy = new EnumeratedValue[len];
				for (int i=0; i < len; i++)
				{
					copy[i] = m_enums[i].copy();
					copy[i].setParentProperty((EnumeratedProperty)m_enums[i].getParentProperty());
				}
				p.m_enums = copy;
			}
			return p;
		}

		int getID()
		{ return m_ID; }

		/**
		 * Compares every transmitted field. The scalar fields come first because they are the
		 * cheapest test, then the translation caches, then strings and Variants with null-aware
		 * equals, and last the enumerated values position by position.
		 */
		boolean isEqualTo(Cacheable x)
		{
			if (this == x)  return true;
			if (x == null || !(x instanceof MetaData))
				return false;
			MetaData rhs = (MetaData)x;

			if (this.m_ID != rhs.m_ID ||
				this.m_classID != rhs.m_classID ||
				this.m_eType != rhs.m_eType ||
				this.m_nMaxLength != rhs.m_nMaxLength ||
				this.m_nMinLength != rhs.m_nMinLength ||
				this.m_units != rhs.m_units ||
				this.m_flags != rhs.m_flags)
			{
				return false;
			}
			if (!TranslationCache.areEqual(m_tcache, rhs.m_tcache))
				return false;

			if (this.m_internalName != null)
			{
				if (!this.m_internalName.equals(rhs.m_internalName))
					return false;
			}
			else
			{
				if (rhs.m_internalName != null)
					return false;
			}

			if (this.m_displayPreference != null)
			{
				if (!this.m_displayPreference.equals(rhs.m_displayPreference))
					return false;
			}
			else
			{
				if (rhs.m_displayPreference != null)
					return false;
			}

			if (this.m_allowableContentTypes != null)
			{
				if (!this.m_allowableContentTypes.equals(rhs.m_allowableContentTypes))
					return false;
			}
			else
			{
				if (rhs.m_allowableContentTypes != null)
					return false;
			}

			if (this.m_default != null)
			{
				if (!this.m_default.equals(rhs.m_default))
					return false;
			}
			else
			{
				if (rhs.m_default != null)
					return false;
			}

			if (this.m_minValue != null)
			{
				if (!this.m_minValue.equals(rhs.m_minValue))
					return false;
			}
			else
			{
				if (rhs.m_minValue != null)
					return false;
			}

			if (this.m_maxValue != null)
			{
				if (!this.m_maxValue.equals(rhs.m_maxValue))
					return false;
			}
			else
			{
				if (rhs.m_maxValue != null)
					return false;
			}

			if (!isEqualTo(this.m_enums, rhs.m_enums))
				return false;

			return true;
		}

		// indeterminate MetaData state (no ID)
		private boolean isNew()
		{ return getID() == -1; }

		// flags
		boolean isStored()		    { return !isCalculated(); }
		// isCalculated includes client calculated and server calculated
		// it doesn't include component calculated properties because
		// that is a user-defined field that is being tracked as a
		// custom field.
		boolean isCalculated()		    { return isNew() ? false:((getID() | getFlags()) & CALCULATED) != 0; }
		/**
		 * New metadata has ID -1, whose bits are all set, so getID() | getFlags() would pass every
		 * test. The isNew() guard returns a fixed answer instead: false here, and true for
		 * isUserDefined, isUserModifiable and isUserCustomized. Example: ID 0x10005 with flags 0
		 * counts as a header through the ID alone.
		 */
		boolean isHeader()		    { return isNew() ? false:((getID() | getFlags()) & HEADER) != 0; } // never changing field (cannot be requested by client)
		boolean isSysDefined()		{ return isNew() ? false:((getID() | getFlags()) & SYSTEM_DEFINED) != 0; }
		boolean isUserDefined()		{ return isNew() ? true:((getID() | getFlags()) & USER_DEFINED) != 0; }
		boolean isClientCalculated()	{ return isNew() ? false:((getID() | getFlags()) & CLIENT_CALCULATED) == CLIENT_CALCULATED; }
		boolean isServerCalculated()	{ return isNew() ? false:((getID() | getFlags()) & SERVER_CALCULATED) == SERVER_CALCULATED; }
		boolean isGenericCalculated()	{ return isNew() ? false:((getID() | getFlags()) & COMPONENT_CALCULATED) == COMPONENT_CALCULATED; }
		boolean isPrimaryDescriptor(){ return isNew() ? false:((getID() | getFlags()) & PRIMARY_DESCRIPTOR) == PRIMARY_DESCRIPTOR; }
		boolean isDescriptor()		{ return isNew() ? false:((getID() | getFlags()) & DESCRIPTOR) == DESCRIPTOR; }
		boolean isUserModifiable()	{ return isNew() ? true:((getID() | getFlags()) & USER_MODIFIABLE) == USER_MODIFIABLE; }
		boolean isAdvanced()        { return isNew() ? false:((getID() | getFlags()) & ADVANCED) == ADVANCED; }
		/**
		 * This test and isRequired, isMultiSelectable, isTimeTruncated and supportsProcessRules
		 * read only the flags word, so bits in the ID never affect them and they need no guard for
		 * new metadata.
		 */
		boolean isDisabled()		{ return (getFlags() & DISABLED) == DISABLED; }
		boolean isRestricted()		{ return isNew() ? false:((getID() | getFlags()) & RESTRICTED) == RESTRICTED; }
		boolean isUserCustomized()  { return isNew() ? true:((getID() | getFlags()) & USER_CUSTOMIZED) == USER_CUSTOMIZED; }
		boolean isRequired()		{ return (getFlags() & INPUT_REQUIRED) == INPUT_REQUIRED; }
		boolean isMultiSelectable()	{ return (getFlags() & MULTI_SELECTABLE) == MULTI_SELECTABLE; }
		boolean isTimeTruncated()	{ return (getFlags() & TRUNCATED_TIME) == TRUNCATED_TIME; }
		boolean supportsProcessRules() { return (getFlags() & SUPPORTS_PROCESS_RULES) == SUPPORTS_PROCESS_RULES; }
		boolean isViewSpecific()	{ return isNew() ? false:((getID() | getFlags()) & VIEW_SPECIFIC) == VIEW_SPECIFIC; }
		boolean isRevisionIndependent() { return isNew() ? false:((getID() | getFlags()) & REVISION_INDEPENDENT) == REVISION_INDEPENDENT; }
		boolean isItemProperty()	{ return isNew() ? false:((getID() | getFlags()) & ITEM_MANAGED) == ITEM_MANAGED; }
		
		void setCacheIndex(int ind) { m_cacheIndex = ind; }

		int getType()			{ return m_eType; }
		String getDisplayName()	{ return m_tcache.getDisplayName(); }
		TranslationCache getTranslationCache() { return m_tcache; }
		Translations getTranslations() { return m_tcache.getTranslations(); }
		String getInternalName()	{ return m_internalName; }
		public String toString()	{ return getInternalName(); }
		int getClassID() { return m_classID; }
		Variant getDefault()	{ return m_default; }
		Variant getMinValue()	{ return m_minValue; }
		Variant getMaxValue()	{ return m_maxValue; }
		double getUnits()		{ return m_units; }
		String getDisplayPreference() { return m_displayPreference; }	// used for Int64 properties
		String getAllowableContentTypes() { return m_allowableContentTypes; }	// used for CONTENT properties
		EnumeratedValue[] getEnums() { return this.m_enums; }
		int getFlags()          { return m_flags; }
		int getMaxLength() { return m_nMaxLength; }
		int getMinLength() { return m_nMinLength; }
		int getCacheIndex() { return m_cacheIndex; }

		void setID(int val) { m_ID = val; }
		void setType(int val) { m_eType = val; }
		void setInternalName(String val) { m_internalName = val; }
		void setFlags(int val)	{ m_flags = val; }
		void setDefault(Variant val)   { m_default = val; }
		void setMinValue(Variant val)	{ m_minValue = val; }
		void setMaxValue(Variant val)	{ m_maxValue = val; }
		void setUnits(double val)		{ m_units = val; }
		void setDisplayPreference(String val) { m_displayPreference = val; }
		void setAllowableContentTypes(String val) { m_allowableContentTypes = val; }
		void setClassID(int val) { m_classID = val; }
		/**
		 * Stores the array as given, then walks each non-null value and, recursively, its child
		 * values, making p the parent at every level. Because p is cast to EnumeratedProperty, it
		 * must be one whenever a non-null value is present.
		 */
		void setEnums(EnumeratedValue[] val, Property p)
		{
			m_enums = val;
			if (m_enums != null)
			{
				for (int i=0; i < m_enums.length; i++)
				{
					if (m_enums[i] != null)
					{
						m_enums[i].setParentProperty((EnumeratedProperty)p);
						setParentProperty(m_enums[i].getChildValues(), p);
					}
				}
			}
		}

		/**
		 * Recursive helper for setEnums that visits a whole subtree of child values depth first.
		 */
		void setParentProperty(EnumeratedValue[] e, Property p)
		{
			if (e != null)
			{
				for (int i=0; i < e.length; i++)
				{
					e[i].setParentProperty((EnumeratedProperty)p);
					setParentProperty(e[i].getChildValues(), p);
				}
			}
		}

		void setMinLength(int value) { m_nMinLength = value; }
		void setMaxLength(int value) { m_nMaxLength = value; }
		void setTranslationCache(TranslationCache tc) { m_tcache = tc; }

		// ---- I/O ----
		static MetaData read(Command cmd, int protocol)	throws IOException
		{
			// Reads into a fresh instance, so an IOException partway through leaves the caller
			// with nothing rather than a half-filled record.
			MetaData p = new MetaData();
			p.readGuts(cmd, protocol);
			return p;
		}

		static MetaData[] readPropertyList(Command cmd, int protocol) throws IOException
		{
			// The count comes first on the wire, followed by that many records in readGuts format.
			int n = cmd.readInt();
			MetaData[] ps = new MetaData[n];
			for (int i = 0; i < n; i++)
				ps[i] = read(cmd, protocol);
			return ps;
		}

		// Helper
		private void  readGuts(Command cmd, int protocol) throws IOException
		{
			// Each value is read by position, so this order must match writeGuts exactly; adding a
			// field means changing both methods together.
			m_ID = cmd.readInt();
			m_tcache = TranslationCache.read(cmd, protocol);
			m_internalName = cmd.readString();
			m_classID = cmd.readInt();
			m_eType = cmd.readInt();
			m_nMinLength = cmd.readInt();
			m_nMaxLength = cmd.readInt();
			m_flags = cmd.readInt();
			m_minValue = Variant.read(cmd);
			m_maxValue = Variant.read(cmd);
			m_default = Variant.read(cmd);
			m_units = cmd.readDouble();
			m_displayPreference = cmd.readString();
			m_allowableContentTypes = cmd.readString();
			// Enumerated values come last and may be linked into a hierarchy by readList.
			m_enums = MetaData.readList(cmd, protocol);
		}

		/**
		 * Writes the same fields in the order readGuts reads them. orig, when given, is the
		 * previously saved metadata: its translation cache and enumerated values go to the nested
		 * writers, so each value is written against its saved counterpart, matched by code.
		 * CmdAddCustomField passes null, and both modify commands pass the old data.
		 */
		void writeGuts(Command cmd, MetaData orig) throws IOException
		{
			cmd.writeInt(m_ID);
			m_tcache.write(cmd, orig!=null?orig.m_tcache:null);
			cmd.writeString(m_internalName);
			cmd.writeInt(m_classID);
			cmd.writeInt(m_eType);
			cmd.writeInt(m_nMinLength);
			cmd.writeInt(m_nMaxLength);
			cmd.writeInt(m_flags);
			m_minValue.writeGuts(cmd);
			m_maxValue.writeGuts(cmd);
			m_default.writeGuts(cmd);
			cmd.writeDouble(m_units);
			cmd.writeString(m_displayPreference);
			cmd.writeString(m_allowableContentTypes);
			MetaData.writeList(cmd, m_enums, orig!=null?orig.m_enums:null);
		}


		/**
		 * Both arrays must have the same length and pairwise-equal values at each position. Two
		 * null arrays are equal; exactly one null array is not.
		 */
		static boolean isEqualTo (EnumeratedValue[] rhsList, EnumeratedValue[] lhsList)
		{
			if ((rhsList == null) != (lhsList == null))
				return false;
			else if (rhsList == null)
				return true;

			if (rhsList.length != lhsList.length)
				return false;

			int i;
			for (i=0; i < rhsList.length; i++)
			{
				if (!isEqualTo(rhsList[i], lhsList[i]))
					return false;
			}
			return true;
		}

		/**
		 * Two null entries count as equal; otherwise both must be present and
		 * EnumeratedValue.isEqualTo must agree.
		 */
		static boolean isEqualTo (EnumeratedValue rhs, EnumeratedValue lhs)
		{
			if (rhs == null || lhs ==  null)
			{
				if (rhs != null || lhs != null)
				return false;
			}
			else
			{
				if (!rhs.isEqualTo(lhs))
					return false;
			}
			return true;
		}

		static EnumeratedValue[] readList(Command cmd, int protocol) throws IOException
		{
			// A count followed by that many values, each read by EnumeratedValue.readGuts.
			int n = cmd.readInt();
			EnumeratedValue[] values = new EnumeratedValue[n];
			for (int i=0; i < n; i++)
			{
				EnumeratedValue v = new EnumeratedValue();
				v.readGuts(cmd, protocol);
				values[i] = v;
			}
			// Parent-child links are built only when the server's supported features report
			// supportsReleaseTwelveZeroFeatures(); otherwise the flat list is returned exactly as
			// read.
			if (cmd.getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures()) 
				values = getHierarchicalValues(values);
			return values;
		}

		// a parent code of -1 marks a top-level value
		static EnumeratedValue[] getHierarchicalValues(EnumeratedValue[] unorderedValues)
		{
			if (unorderedValues == null)
				return null;

			// One scan settles the flat case, so lists with no parent codes skip building the
			// lookup table.
			boolean hierarchicalValues = false;
			for (int i=0; i < unorderedValues.length; i++)
			{
				if (unorderedValues[i].getParentCode() != -1)
				{
					hierarchicalValues = true;
					break;
				}
			}

			if (!hierarchicalValues)
				return unorderedValues;

			// Indexes values by code. With duplicate codes the Hashtable keeps the last value put,
			// so children attach to the last value that carries that code.
			Hashtable lookupTable = new Hashtable();
			for (int i=0; i < unorderedValues.length; i++)
				lookupTable.put(new Integer(unorderedValues[i].getCode()), unorderedValues[i]);

			Vector orderedValues = new Vector();
			EnumeratedValue nextValue = null;
			// Calls setChild on the parent found by each value's parent code. A value whose parent
			// code matches nothing stays in the list but is attached to no parent. The result
			// keeps the input order: codes 1, 2 with parent codes -1, 1 give [1, 2], with 2 set as
			// a child of 1.
			for (int i=0; i < unorderedValues.length; i++)
			{
				if (unorderedValues[i].getParentCode() != -1)
				{
					nextValue = (EnumeratedValue)lookupTable .get(new Integer(unorderedValues[i].getParentCode()));
					if (nextValue != null)
						nextValue.setChild(unorderedValues[i]);
				}
				orderedValues.add(unorderedValues[i]);
			}
			return (EnumeratedValue[])orderedValues.toArray(new EnumeratedValue[orderedValues.size()]);
		}

		/**
		 * A null array is written as a count of 0, so the reader sees an empty list.
		 */
		static void writeList(Command cmd, EnumeratedValue[] values, EnumeratedValue[] orig) throws IOException
		{
			if (values == null)
				cmd.writeInt(0);
			else
				cmd.writeInt(values.length);
			writeValues(cmd, values, orig);
		}

		/**
		 * Each value is written together with the entry from orig that has the same code, or with
		 * null when orig has none.
		 */
		static void writeValues(Command cmd, EnumeratedValue[] values, EnumeratedValue[] orig) throws IOException
		{
			if (values != null)
			{
				for (int i=0; i < values.length; i++)
				{
					if (values[i] != null)
						values[i].writeGuts(cmd, findValue(values[i].getCode(), orig));
				}
			}
		}

		/**
		 * Linear search by code that returns the first match, or null when values is null or no
		 * code matches.
		 */
		static EnumeratedValue findValue(int code, EnumeratedValue[] values)
		{
			if (values == null) return null;
			for (EnumeratedValue value:values)
				if (value.getCode()==code)
					return value;
			return null;
		}
	}

	/**
	 *	WebCacheProperty
	 */
	public static class WebCacheProperty
	{
		/**
		 * The Property read by the getters. The first setter call replaces it through makeWritable
		 * with a private copy, so the Property given at construction is never modified; update()
		 * saves the copy.
		 */
		ArtifactCacheManager.Context  m_context;
		Property    m_property;
		/**
		 * True once makeWritable has swapped in a private copy. isDirty() reports this flag, so it
		 * means edits may be pending, not that any value differs.
		 */
		boolean     m_isWritable;

		WebCacheProperty(ArtifactCacheManager.Context context, Property p)
		{
			if (context == null || p == null)
				Assert.nullArgument("context == null || p == null");
			m_context = context;
			m_property = p;
			m_isWritable = false;
		}

		public ArtifactCacheManager.Context getContext()		{ return m_context; }
		public boolean isDirty()		{ return m_isWritable; }
		public int    getID()           { return m_property.getID(); }
		public String getName()         { return m_property.getName(); }
		public String getDisplayName()  { return m_property.getDisplayName(); }
		public String getDisplayValue(Object value) { return m_property.getDisplayValue(value); }
		public Object getGenericDefaultValue() { return m_property.getGenericDefaultValue(); }
		/**
		 * This and the other setters call makeWritable first, so the change always lands on the
		 * private copy.
		 */
		public void setGenericDefaultValue(Object value) { makeWritable(); m_property.setGenericDefaultValue(value); }
		public void setPrimaryDescriptor() { makeWritable(); m_property.setPrimaryDescriptor(); }
		public void setDescriptor() { makeWritable(); m_property.setDescriptor(); }

		public void setDisplayName(String displayName)
		{ makeWritable(); m_property.setDisplayName(displayName); }

		public Translations getDisplayNameTranslations()
		{ return m_property.getDisplayNameTranslations(); }

		public void setDisplayNameTranslations(Translations tran)
		{ makeWritable(); m_property.setDisplayNameTranslations(tran); }

		public boolean isDisabled()     { return m_property.isDisabled(); }
		public boolean isEnabled()      { return !isDisabled(); }
		public boolean isUserCustomized() { return m_property.isUserCustomized(); }
		public boolean isRequired()     { return m_property.isRequired(); }
		public boolean isPrimaryDescriptor() { return m_property.isPrimaryDescriptor(); }
		public boolean isUserModifiable()	{ return m_property.isUserModifiable(); }
		public boolean isDescriptor()	{ return m_property.isDescriptor(); }
		public boolean isCalculated() { return m_property.isCalculated(); }
		public boolean isClientCalculated() { return m_property.isClientCalculated(); }
		public void setEnabled(boolean yesno) { makeWritable(); m_property.setEnabled(yesno); }

		/**
		 * Wraps the owning Type for the same context, or returns null for a property with no Type.
		 */
		public Type.WebCacheType getType()
		{
			Type t = m_property.getType();
			if (t == null) return null;
			return t.getProxy(m_context);
		}

		/**
		 * Equality and hash follow the wrapped Property, so wrappers around equal properties match
		 * even when they were built for different contexts.
		 */
		public boolean equals(Object x)
		{ 
			if (this == x) return true;
			if (x instanceof WebCacheProperty)
				return ((WebCacheProperty)x).m_property.equals(m_property);
			else
				return false;
		}

		public int hashCode() 
		{ 
			return m_property.hashCode();
		}
		
		// Public API - WebCache

		public void refresh()
		{
			// An unsaved property has nothing on the server to reload from.
			if (m_property.isNew())
				return;	// cannot refresh an unsaved property

			// Only a writable copy is replaced. The server's version discards any pending edits,
			// and the wrapper returns to read-only state.
			if (m_isWritable)
			{
				ArtifactCacheManager arm = getManager();
				m_property = arm.refresh(m_context.getUserEx(), m_property);
				m_isWritable = false;
			}
		}

		/**
		 * Copies the whole owning Type, finds this property in that copy by ID and copies it
		 * again, so the edited Property belongs to a Type copy rather than the cached Type. This
		 * runs once; later setters reuse the same copy.
		 */
		void makeWritable()
		{
			if (!m_isWritable)
			{
				m_property = m_property.getType().copy().getProperties().find(m_property.getID()).copy();
				m_isWritable = true;
			}
		}

		ArtifactCacheManager getManager()
		{
			ArtifactCacheManager arm = m_context.getArtifactCacheManager();
			if (arm == null) Assert.nullArgument("arm == null");
			return arm;
		}

		/**
		 * Saves the private copy through JobRunner for the context's user and keeps the returned
		 * Property as the new wrapped object. When no copy is pending, nothing is sent.
		 */
		public void update()
		{
			if (m_isWritable)
			{
				ArtifactCacheManager arm = getManager();
				m_property = JobRunner.save(m_context.getUserEx(), arm, m_property);
				m_isWritable = false;
			}
		}

		public String toXml()
		{
			return m_property.toXml();
		}

		public boolean isSortByTextValueSupported()
		{ return m_property.isSortByTextValueSupported(); }
			
		public boolean isQueryRelationSupported(Relation op)
		{ return m_property.isQueryRelationSupported(op); }
	}


	WebCacheProperty getProxy(ArtifactCacheManager.Context context)
	{ throw new IllegalStateException(); }

	// ---- Construction ----

	private void initialize()
	{
		// Shared by all three constructors; the creating constructor then sets m_isNew back to
		// true.
		m_isNew = false;
		m_dependents = new Property[0];
	}

	/**
	 * Creates a property known only to the client. Its MetaData has ID -1, so the flag tests treat
	 * it as new, and the trailing getNewData() call makes an editable copy, so isDirty() is true
	 * from the start and update() will add it.
	 */
	Property(Type t, String internalName, int protocolType)
	{
		super(null);
		initialize();

		m_type = t;
		m_isNew = true;
		MetaData p = new MetaData();
		p.setInternalName(internalName);
		p.setType(protocolType);
		TranslationCache tc = new TranslationCache(internalName);
		p.setTranslationCache(tc);
		setCachedObject(p);
		getNewData();
	}

	Property(Type t, MetaData data)
	{
		// Copies data, so edits through this Property never change the caller's MetaData. m_isNew
		// stays false, so the property is treated as already saved.
		super((MetaData)data.copy());
		initialize();

		m_type = t;
	}

	// handy Header constructor
	Property(Type t, int pid, int flags, String internalName, Translations translations,
							 int protocolType, int cid, Variant vDefault, EnumeratedValue[] enums)
	{
		// Builds an already-identified property from its parts. No editable copy is made, so it
		// starts clean, and setEnums makes this property the parent of every enumerated value.
		super(null);
		initialize();

		m_type = t;
		MetaData p = new MetaData();
		p.setID(pid);
		p.setFlags(flags);
		p.setInternalName(internalName);
		p.setTranslationCache(new TranslationCache(translations));
		p.setType(protocolType);
		p.setClassID(cid);
		p.setDefault(vDefault);
		p.setEnums(enums, this);
		setCachedObject(p);
	}

	/**
	 * Readers see pending edits first: the editable copy when one exists, else the cached
	 * MetaData.
	 */
	MetaData getPropertyData()  { return m_newData == null ? getOldData(): m_newData; }
	MetaData getOldData()       { return (MetaData)getCachedObject(); }
	MetaData getNewData()       {
		// Every mutator goes through here, so the first change is what makes isDirty() true; later
		// calls return the same copy.
		if (m_newData == null)  m_newData = (MetaData)getPropertyData().copy();
		return m_newData;
	}

	void refreshFrom(Property newProp)
	{
		// Type and Type.Properties refer to this object so we really don't want to change the object identity.
		// Insteady we set the values that will be seen by existing references
		// Only valid to call this in very special cases where the objects are known to be very much the same
 
		if (getID() != newProp.getID())
			Assert.internalError("Property.refreshFrom(), getID()=" + getID() + ", newProp.getID()" + newProp.getID());
		if (!getName().equals(newProp.getName()))
			Assert.internalError("Property.refreshFrom(), getName()=" + getName() + ", newProp.getName()" + newProp.getName());
		// Only the cached object is replaced. A pending copy in m_newData is left as it is and
		// goes on shadowing the new data.
		setCachedObject(newProp.getCachedObject());
	
	}

	// ---- Type ---

	/**
	 * Returns the Type to which this Property belongs
	 */
	public Type getType()	{ return m_type; }

	/**
	 * Special purpose method to allow Property to migrate between Types
	 */
	void setType(Type t)
	{
		// Only the reference changes; the metadata's class ID stays as it is. equals() and
		// isEqualTo compare getType().getClassID(), so moving a property changes how it compares.
		m_type=t;
	}

	// ---- Identity ----

	public int getID()  { return getPropertyData().getID(); }

	/**
	 * Checks run in order: the Types must have the same class ID; two saved properties with
	 * different IDs differ; when both have servers, both must be logged on; and the repository IDs
	 * must match. A saved pair is then equal by ID, while a pair with a new side compares all
	 * metadata and dependents through isEqualTo. Two unsaved properties on one Type with identical
	 * metadata are equal though neither has an ID.
	 */
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;

		if (!(obj instanceof Property))
            return false;
		
		Property prop = (Property)obj;

		if (prop.getType().getClassID()!=this.getType().getClassID())	// must be the same type
			return false;

		if (!prop.isNew() && !isNew() && prop.getID() != getID())
			return false;

	   if(prop.getServer() != null && getServer() != null &&!(prop.getServer().isLoggedOn() && getServer().isLoggedOn()))
			return false;

		if (!prop.getServer().getRepositoryID().equals(getServer().getRepositoryID()))
			return false;

		if (prop.isNew() || isNew())
		{
			return prop.isEqualTo(this);
		}
		else
		{
			return prop.getID() == getID();
		}
	}

	/**
	 * Every new property hashes to -1, the ID of fresh metadata, which fits equals because equal
	 * new properties share that value.
	 */
	public int hashCode()
	{
		//
		// hashcode should be a useful ID that won't change
		//
        return getID();
	}

	/**
	 * While a property is new, its internal name is returned with a "Usr_" prefix, added only if
	 * missing, so "Cost" reads as "Usr_Cost". update() stores the prefixed form, so saved
	 * properties return it unchanged.
	 */
	public String getName()
	{
		if (getPropertyData() == null) return null;
		String name = getPropertyData().getInternalName();
		if (isNew())
		{
			if (name.startsWith("Usr_") == false)
				name = "Usr_"+name;
		}
		return name;
	}

	// ---- Category ----

	/**
	 * @return The display name. If this property belongs to a Type and the Type has
	 * a currently active Locale, this value will be the translated value.
	 */
	public String     getDisplayName()  { return getPropertyData().getDisplayName(); }

	/**
	 * Sets the display name.  Translations are not affected.
	 *
	 */
	public void setDisplayName(String name)
	{
		// Setting the current name does nothing, so no editable copy is made and isDirty() stays
		// false.
		if (getDisplayName().equals(name))
			return;

		TranslationCache dnc = null;

		// A new property gets a fresh cache holding just this name. A saved one derives a modified
		// copy of its cache for the JVM's default locale.
		if (isNew())
			dnc = new TranslationCache(name);
		else
		{
			dnc = getPropertyData().getTranslationCache().copyForModify(Locale.getDefault(), name);
		}

		getNewData().setTranslationCache(dnc);
	}

	// package-level helper
	boolean		hasCachedTranslations()
	{
		// True when translations have already been loaded into the current metadata's cache.
		return getPropertyData().getTranslations() != null;
	}
	
	// package-level helper
	void		cacheTranslationsIfNeeded()
	{
		getType().cacheTranslationsIfNeeded(this);
	}

	/**
	 * Gets all translations available for the display name.  There is no guarantee
	 * that this translations object will contain every possible language.
	 *
	 * <p>If the name has never been translated in the context of this specific Property object,
	 * then calling this method will case a server round-trip to retrieve all translations that
	 * exist for this property for the Type.</p>
	 *
	 */
	public Translations getDisplayNameTranslations()
	{
		// Client-calculated properties skip loading through the Type, which may cost a server
		// round trip, and return only what is already cached. Both branches return a copy, so
		// callers can change the result without touching the cache; null means no translations are
		// held.
		if (isClientCalculated())
		{
			Translations translations = getPropertyData().getTranslations();
			return translations==null?null:translations.copy();
		}
		else
		{
			cacheTranslationsIfNeeded();
			Translations translations = getPropertyData().getTranslations();
			return translations==null?null:translations.copy();
		}
	}

	/**
	 * Sets the translations for the display name.
	 * <p>
	 * Note: setting the same translations does not set the dirty flag.
	 * Also note that Translations objects are generally not cached,
	 * but are demand-loaded. See getTranslations().
	 * </p>
	 */
	public void setDisplayNameTranslations(Translations translations)
	{
		// Comparing with the current translations first means an identical set creates no editable
		// copy. For a saved property, the Type loads translations before the new cache is
		// installed.
		Translations tr = getDisplayNameTranslations();
		if (tr != null  &&  tr.equals(translations))
			return;

		TranslationCache tc = new TranslationCache(translations);
		if (!isNew())
			m_type.cacheTranslationsIfNeeded(this);

		getNewData().setTranslationCache(tc);
	}

	public boolean isStored()				{ return getPropertyData().isStored(); }
	public boolean isCalculated()			{ return getPropertyData().isCalculated(); }
	public boolean isHeader()				{ return getPropertyData().isHeader(); }
	public boolean isSysDefined()			{ return getPropertyData().isSysDefined(); }
	public boolean isUserDefined()			{ return getPropertyData().isUserDefined(); }
	public boolean isClientCalculated()	{ return getPropertyData().isClientCalculated(); }
	public boolean isServerCalculated()	{ return getPropertyData().isServerCalculated(); }
	public boolean isGenericCalculated()	{ return getPropertyData().isGenericCalculated(); }
	public boolean isPrimaryDescriptor(){ return getPropertyData().isPrimaryDescriptor(); }

	/**
	 * These two setters only record the choice in m_descriptor. They change no flag bits and make
	 * no editable copy, so isPrimaryDescriptor(), isDescriptor() and isDirty() are unaffected.
	 */
	public void setPrimaryDescriptor() { m_descriptor = Boolean.TRUE; }
	public void setDescriptor() { m_descriptor = Boolean.FALSE; }

	public boolean isDescriptor()			{ return getPropertyData().isDescriptor(); }
	/**
	 * A user-defined property is always modifiable, whatever its USER_MODIFIABLE bit says.
	 */
	public boolean isUserModifiable()		{ return isUserDefined() || getPropertyData().isUserModifiable(); }
	public boolean isAdvanced()				{ return getPropertyData().isAdvanced(); }
	public boolean isDisabled()				{ return getPropertyData().isDisabled(); }
	public boolean isEnabled()				{ return !getPropertyData().isDisabled(); }

	public void setEnabled(boolean yesno)
	{
		// Returning early when the state already matches avoids an editable copy and so leaves the
		// property clean. Only the DISABLED bit changes.
		if (isEnabled()==yesno)
			return;
		MetaData p = getNewData();
		if (yesno)
			p.setFlags(p.getFlags() & ~(MetaData.DISABLED));
		else
			p.setFlags(p.getFlags() | MetaData.DISABLED);
	}

	public boolean isRestricted()			{ return getPropertyData().isRestricted(); }
	public boolean isUserCustomized()		{ return isUserDefined()||getPropertyData().isUserCustomized(); }
	public boolean isRequired()				{ return getPropertyData().isRequired(); }

	public void setRequired(boolean required)
	{
		// Same pattern as setEnabled, applied to the INPUT_REQUIRED bit.
		if (isRequired()==required)
			return;
		MetaData pd = getNewData();
		if (required)
			pd.setFlags(pd.getFlags()|MetaData.INPUT_REQUIRED);
		else
			pd.setFlags(pd.getFlags()&~(MetaData.INPUT_REQUIRED));
	}

	public boolean isViewSpecific()			{ return getPropertyData().isViewSpecific(); }
	public boolean isRevisionIndependent()		{ return getPropertyData().isRevisionIndependent(); }
	public boolean isItemProperty()		{ return getPropertyData().isItemProperty(); }

	// ---- Value Legality ---

	/**
	 * Determines if a given object is a legal field value for this Property.
	 *
	 */
	public boolean isLegalValue(Object object)
	{
		// The subclass's toValue decides legality. Only a ClassCastException counts as illegal;
		// any other exception it throws reaches the caller.
		boolean isLegal = false;
		try
		{
			toValue(object);
			isLegal = true;
		}
		catch (ClassCastException ex)
		{
			isLegal = false;
			// Just return from here...
		}

		return isLegal;
	}

	// ---- Graph Stuff ---
	/**
	 * Sets the dependents for this property.  Alter this list, then in
	 * the end it doesn't matter which property in a group of dependencies
	 * you set this on...
	 */
	void setDependentProperties(Property[] dependents)
	{
		// Stores the given array itself, not a copy, so later changes to it show through
		// getMyDependents and dependency resolution.
		if (dependents == null)
			m_dependents = new Property[0];
		else
			m_dependents = dependents;
	}

	public PropertyCollection getDependentProperties()
	{
		//
		// Make sure we don't return the m_dependents member, and make this method cheap to call
		//
		Property[] p = new Property[m_dependents.length];
		System.arraycopy(m_dependents,0, p, 0, m_dependents.length);
		return new PropertyCollection(p);
	}

	/**
	 * Returns the live array, so any change to it changes this property's dependents.
	 */
	Property[] getMyDependents()	{ return m_dependents; }

	/**
	 * Returns the given properties plus everything they depend on, transitively, each once, in
	 * depth-first order: a property is followed by its own dependents before the next input. Input
	 * [A, C], where A depends on B, gives [A, B, C].
	 */
	public static PropertyCollection resolveAllDependencies(PropertyCollection pc)
	{
		Hashtable handled = new Hashtable();
		Vector propsToLoad = new Vector();
		Object[] props = pc.toArray();
		resolveDependencies(handled, propsToLoad, props);

		Property[] resolved = (Property[])propsToLoad.toArray(new Property[propsToLoad.size()]);
		return new PropertyCollection(resolved);
	}

	/**
	 * The Hashtable is keyed by Property, so Property's equals and hashCode decide what counts as
	 * already handled. Marking a property before recursing stops cycles, such as A depending on B
	 * and B on A.
	 */
	private static void resolveDependencies(Hashtable handled, Vector loadThese, Object[] props)
	{
		for (int i=0; i < props.length; i++)
		{
			Property p = (Property)props[i];
			// Just in case: prevent infinite recursion
			//
			if (handled.get(p) == null)
			{
				handled.put(p,p);
				loadThese.addElement(p);
				// Recurse into my dependencies and make sure they'll be also loaded
				//
				resolveDependencies(handled,loadThese, p.m_dependents);
			}
		}
	}


	/**
	 * Delegates to the subclass's toValue, so a value that cannot be converted throws
	 * ClassCastException.
	 */
	Object coerce(Object value) throws ClassCastException
	{ return toValue(value); }

	int getClassID()
	{ return getPropertyData().getClassID(); }

	public String toString()
	{
		return getName();
	}

	/**
	 * Strips the "Usr_" prefix from a new property's name, so a new "Usr_Cost" gives <Property
	 * name="Cost">. The base getTypeCode throws IllegalStateException, so this works only on
	 * classes that override it, and subclasses add elements through inject().
	 */
	public String toXml()
	{
		String str;
		String name = getName();
		if (isNew())
		{
			if (name.startsWith("Usr_") == true)
				name = name.substring(4);
		}
		str = "<Property name=\"" + name + "\">";
		str += "<DisplayName default=\"" + getDisplayName() + "\"></DisplayName>";
		str += "<Type>" + getTypeCode() + "</Type>";
		str += inject();
		str += "</Property>";
		return str;
	}



	int getTypeCode() { throw new IllegalStateException(); }
	String inject()	{ return ""; }

	/**
	 * Builds multi-line text with the platform line separator. "type" here is the numeric type
	 * code from the metadata, not the Type object.
	 */
	public String getDebugString()
	{
		StringBuffer strBuf = new StringBuffer();
		String szEOL = Platform.getEOL();

		strBuf.append("Property:");

		strBuf.append(szEOL + "   id: " + getID());
		strBuf.append(szEOL + "   name: " + getName());
		strBuf.append(szEOL + "   display name: " + getDisplayName());
		strBuf.append(szEOL + "   type: " + getPropertyData().getType());
		strBuf.append(szEOL + "   class ID: " + getPropertyData().getClassID());
		strBuf.append(szEOL + "   default: " + getPropertyData().getDefault());

		strBuf.append(szEOL);

		return strBuf.toString();
	}

	// ---- Calculated Properties ----

	void setMethod(String method)
	{
		m_clientMethod = method;
	}

	/**
	 * Invokes the stored method on the resource and coerces the result through toValue. A failure
	 * is reported as a CommandExceptionEx built from the PROBLEM_TRYING_TO_COMPUTE_VALUE_FMT
	 * resource, which names the property as TypeName.propertyName.
	 */
	protected Object calculate(TypedResource object)
	{
		if (m_clientMethod == null)
			Assert.internalError(getType().getName() + "." + getName() + ".Property.calculate(), m_clientMethod=null ");
		try
		{
			try
			{
				return toValue(object.invoke(m_clientMethod));
			} 
			catch (Throwable ex)
			{
				throw new ProtocolException.CommandExceptionEx().nwSDKRE("PROBLEM_TRYING_TO_COMPUTE_VALUE_FMT",
					Res.formatKey("PROBLEM_TRYING_TO_COMPUTE_VALUE_FMT", new Object[] {getType().getName() + "." + getName()}), ex);
			}
		} 
		catch (Exception ex)
		{
			throw new ProtocolException.CommandExceptionEx().nwSDKRE("PROBLEM_TRYING_TO_COMPUTE_VALUE_FMT",
				Res.formatKey("PROBLEM_TRYING_TO_COMPUTE_VALUE_FMT", new Object[] {getType().getName() + "." + getName()}));
		}
	}

	// ---- Internal Methods ---

	public Property copy()
	{
		// Builds the copy through the owning Type from the current data, pending edits included.
		// It then carries over the new state, the method name and a fresh array holding the same
		// dependent objects; the dependents themselves are not copied.
		Property p = m_type.getProperty(getPropertyData());
		p.m_isNew = m_isNew;
		p.m_clientMethod = m_clientMethod;
		p.m_dependents   = (Property[])getDependentProperties().toArray(new Property[0]);
		return p;
	}

	public boolean isEqualTo(Property rhs)
	{
		if (this == rhs)
			return true;

		if (rhs == null)
			return false;

		if (rhs.getType().getClassID()!=getType().getClassID())	// must be the same type
			return false;

		// make sure both sides have their translations loaded before comparing
		Translations translations = getDisplayNameTranslations();
		Translations rhsTranslations = rhs.getDisplayNameTranslations();
		// The metadata comparison covers ID, names, flags, limits, default, translation caches and
		// enumerated values.
		if (!rhs.getPropertyData().isEqualTo(getPropertyData()))
			return false;

		if ((rhs.m_dependents == null) != (m_dependents == null))
			return false;

		if (rhs.m_dependents.length != m_dependents.length)
			return false;

		// Each dependent of rhs must appear, by ID, among this property's dependents. With equal
		// lengths, order is ignored, so [A, B] matches [B, A].
		for (int i=0; i < rhs.m_dependents.length; i++)
		{
			int rhsID = rhs.m_dependents[i].getID();
			boolean found = false;
			for (int j=0; j < m_dependents.length; j++)
			{
				if (m_dependents[j].getID() == rhsID)
				{
					found = true;
					break;
				}
			}
			if (!found)
				return false;
		}
		return true;
	}

	/**
	 * Both accessors go through getPropertyData(), so during an edit the index is read from and
	 * written to the editable copy.
	 */
	int	getCacheIndex()	{ return getPropertyData().getCacheIndex(); }
	void  setCacheIndex(int cacheIndex) { getPropertyData().setCacheIndex(cacheIndex); }

	// values can be Integer, List of Strings, Boolean, Double, etc..
	public static boolean areValuesEqual(Object leftSide, Object rightSide)
	{
		// Nulls are settled first. Arrays and types whose own equals does not compare content go
		// to helpers, and any other pair, including mismatched kinds, falls back to equals. Two
		// int[] {1, 2} compare equal here, though equals on them would not.
		if ((leftSide == null) != (rightSide == null))
			return false;
		else if (leftSide == null)
			return true;

		if (leftSide instanceof int[] && rightSide instanceof int[])
			return areValuesEqual((int[])leftSide, (int[])rightSide);
		else if (leftSide instanceof byte[] && rightSide instanceof byte[])
			return areValuesEqual((byte[])leftSide, (byte[])rightSide);
		else if (leftSide instanceof Type[] && rightSide instanceof Type[])
			return areValuesEqual((Type[])leftSide, (Type[])rightSide);
		else if (leftSide instanceof TypedResource[] && rightSide instanceof TypedResource[])
			return areValuesEqual((TypedResource[])leftSide, (TypedResource[])rightSide);
		else if (leftSide instanceof EnumeratedValue && rightSide instanceof EnumeratedValue)
			return ((EnumeratedValue)leftSide).isEqualTo((EnumeratedValue)rightSide);
		else if (leftSide instanceof EnumeratedValue[] && rightSide instanceof EnumeratedValue[])
			return areValuesEqual((EnumeratedValue[])leftSide, (EnumeratedValue[])rightSide);
		else if (leftSide instanceof Content && rightSide instanceof Content)
			return ((Content)leftSide).isEqualTo((Content)rightSide);
		else
			return leftSide.equals(rightSide);
	}

	private static boolean areValuesEqual(int[] leftSide, int[] rightSide)
	{
		// Positional comparison: same length and the same element at every index.
		if (leftSide.length != rightSide.length)
			return false;
		for (int i=0; i < leftSide.length; i++)
		{
			if (leftSide[i] != rightSide[i])
				return false;
		}
		return true;
	}

	private static boolean areValuesEqual(byte[] leftSide, byte[] rightSide)
	{
		// Positional comparison, as for int arrays.
		if (leftSide.length != rightSide.length)
			return false;
		for (int i=0; i < leftSide.length; i++)
		{
			if (leftSide[i] != rightSide[i])
				return false;
		}
		return true;
	}

	private static boolean areValuesEqual(EnumeratedValue[] leftSide, EnumeratedValue[] rightSide)
	{
		// Order-insensitive: codes from the left are collected, codes from the right are removed,
		// and the arrays match when nothing is left, so codes [3, 5] equal [5, 3].
		if (leftSide.length != rightSide.length)
			return false;
	
		Hashtable ht = new Hashtable();
		int i;
		for (i=0; i < leftSide.length; i++)
		{
			ht.put(new Integer(leftSide[i].getCode()), Boolean.TRUE);
		}
		for (i=0; i < rightSide.length; i++)
		{
			ht.remove(new Integer(rightSide[i].getCode()));
		}
		return ht.isEmpty();
	}

	private static boolean areValuesEqual(TypedResource[] rhsArray, TypedResource[] lhsArray)
	{
		// Same set-style test as for enumerated values, keyed on resource ID.
		if (rhsArray.length != lhsArray.length)
			return false;

		Hashtable hashtab = new Hashtable();
		int i;
		for (i=0; i < rhsArray.length; i++)
		{
			hashtab.put(new Integer(rhsArray[i].getID()), Boolean.TRUE);
		}
		for (i=0; i < lhsArray.length; i++)
		{
			hashtab.remove(new Integer(lhsArray[i].getID()));
		}

		return hashtab.isEmpty();
	}

	private static boolean areValuesEqual(Type[] rhsArray, Type[] lhsArray)
	{
		// Same set-style test, keyed on each Type's class ID.
		if (rhsArray.length != lhsArray.length)
			return false;

		Hashtable hashtab = new Hashtable();
		int i;
		for (i=0; i < rhsArray.length; i++)
		{
			hashtab.put(new Integer(rhsArray[i].getClassID()), Boolean.TRUE);
		}
		for (i=0; i < lhsArray.length; i++)
		{
			hashtab.remove(new Integer(lhsArray[i].getClassID()));
		}

		return hashtab.isEmpty();
	}

	// ---- Value <==> Display methods ----

	/**
	 * Gets string representation of a give value for this Property.
	 * An instance of this class must be capable of
	 * formatting any value it produces from a calculate method.
	 *
	 */
	public abstract String  getDisplayValue(Object value);

	// ---- Internal Methods ---

	Property getPrimaryDescriptor(Type type)
	{
		// Returns the first property of the given Type whose flags mark it as primary descriptor,
		// or null. It searches type, not this property's own Type.
		Property[] properties = (Property[])type.getProperties().toArray(new Property[0]);
		int sz = properties.length;
		for (int i=0;i<sz;++i)
			if (properties[i].isPrimaryDescriptor())
				return properties[i];
		return null;
	}

	// ---- Persistence Methods ---

	/**
	 * Updates a new or modified property.
	 *
	 */
	public void update()
	{            
		// Runs first, so a client-calculated property is rejected before anything is sent.
		validate();
		if (isNew())
		{
			m_type.ensureProperties();
			// Captured while the property is still new, so it carries the "Usr_" prefix. Once
			// m_isNew is cleared, getName() returns the stored name as is, so the prefixed form is
			// written back below.
			String internalName = getName();
			MetaData newData = getPropertyData();

			m_type.setDirty();

			// Sends the full metadata with no original to compare against; the reply carries the
			// ID the server assigned.
			CmdAddCustomField cmd = new CmdAddCustomField(m_type.getServer(), m_type.getClassID(), newData);
			cmd.execute();

			m_type.addProperty(this);

			// The pending copy becomes the cached object and the edit state is cleared, so
			// getPropertyData() now returns that same object, which then receives the server ID.
			setCachedObject(newData);
			m_newData = null;
			m_isNew = false;
			MetaData validData = getPropertyData();
			validData.setID(cmd.getPropertyID());
			validData.setInternalName(internalName);
			m_type.updateProperty(this);
		}
		else
		{
			// A saved property with no editable copy sends nothing and goes straight to the final
			// refresh.
			if (isDirty())
			{
				m_type.setDirty();

				// A change that keeps the type code is sent as a field modification against the
				// old data. A change of type code uses the convert command instead, after making
				// sure the Type's properties are loaded.
				if (getNewData().getType() == getOldData().getType())
				{
					CmdModifyField cmd = new CmdModifyField(m_type.getServer(), m_type.getClassID(), getNewData(), getOldData());
					cmd.execute();
				}
				else
				{
					m_type.ensureProperties();

					CmdModifyFieldType cmd = new CmdModifyFieldType(m_type.getServer(), m_type.getClassID(), getNewData(), getOldData());
					cmd.execute();
				}

				// Item types hold a status property reference, which is dropped after any
				// modification.
				if (m_type instanceof Item.Type)
					((Item.Type)m_type).m_statusProperty = null;

				setCachedObject(m_newData);
				m_newData = null;
			}
		}
		// Every path, a clean saved property included, ends by refreshing the owning Type.
		m_type.refresh();
	}

	public boolean  isNew()			{ return m_isNew; }
	public boolean  isDirty()		{ return m_newData != null; }

	void validate()
	{
		// Client-calculated values come from calculate() on the client, and update() rejects such
		// properties through this check.
		if (isClientCalculated())
			throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_CLIENT_CALCULATED_PROPERTY_FMT",
				Res.formatKey("ILLEGAL_CLIENT_CALCULATED_PROPERTY_FMT", new Object[] {getName(), getType().getName()}));
	}

	// adapter to expose server for administration
	public Server getServer()
	{ return getType().getServer(); }

	public boolean isQueryRelationSupported(Relation op)
	{
		// The base class accepts these six comparison relations; any other relation returns false
		// here and makes verifyIsQueryOperatorSupported throw.
		if (op == Relation.LESS_THAN ||
			op == Relation.LESS_THAN_OR_EQUAL_TO ||
			op == Relation.EQUAL_TO ||
			op == Relation.GREATER_THAN ||
			op == Relation.GREATER_THAN_OR_EQUAL_TO ||
			op == Relation.NOT_EQUAL_TO)
		{
			return true;
		}
		else
			return false;
	}

	void verifyIsQueryOperatorSupported(Relation op)
	{
		if (!isQueryRelationSupported(op))
			throw QueryPart.unsupportedRelationException(this, op);
	}
		
	
	public boolean isSortByTextValueSupported()
	{ return false; }

	/**
	 * The stored default Variant is unpacked and then coerced by the subclass, so the result has
	 * the subclass's value class.
	 */
	public Object getGenericDefaultValue()
	{ return toValue(fromVariant(getPropertyData().getDefault())); }

	/**
	 * Stores the coerced value as a Variant in the editable copy, which marks the property dirty.
	 */
	public void setGenericDefaultValue(Object value)
	{ getNewData().setDefault(toVariant(toValue(value))); }	
	
	
	protected abstract Object toValue(Object object); // returns correct classType

	// ---- Utilities ----

	Variant toVariant(Object value)
	{
		return Variant.createVariant(value);
	}

	// Typically used for default values (the default's classID drives fromVariant);
	//
	Object fromVariant(Variant v) { return v.getData(); }						// returns undefined classType

	// ---- Coercion-based ---

	int toInteger(Object value) throws ClassCastException			{ return toIntegerValue(value).intValue(); }
	Integer toIntegerValue(Object value) throws ClassCastException	
	{ 
		// Rethrows with the property name in braces before the original message, for example
		// "{Usr_Cost} ...", so the failing field can be identified.
		try	{return Coerce.toInteger(value);}
		catch(ClassCastException ex)
		{ throw new ClassCastException("{"+getName()+"} "+ex); }
	}


	static long toLong(Object value) throws ClassCastException 			{ return toLongValue(value).longValue(); }
	/**
	 * Static, so unlike toIntegerValue it cannot add the property name to a failure.
	 */
	static Long toLongValue(Object value) throws ClassCastException	{ return Coerce.toLong(value); }


	//  Gets the numeric value as a double.  Any TimeSpan value is converted
	//  to a double 'hours' value.
	//
	double toDouble(Object value) throws ClassCastException		{ return toDoubleValue(value).doubleValue(); }

	//  Gets the numeric value as a double.  Any TimeSpan value is converted
	//  to a double 'hours' value.
	//
	Double toDoubleValue(Object value) throws ClassCastException	
	{
		// time tracking values are represented with TimeSpans
		if (value != null && value instanceof TimeSpan) 
		{
			double hours = ((TimeSpan)value).toHours();
			return new Double(hours);
		}
		return Coerce.toDouble(value);
	}

	/**
	 * A null Boolean from coercion becomes false.
	 */
	boolean toBoolean(Object value) throws ClassCastException	{ final Boolean b = toBooleanValue(value); return b != null ? b.booleanValue():false; }
	Boolean toBooleanValue(Object value) throws ClassCastException	
	{
		return Coerce.toBoolean(value);
	}

	static DateTime toDateTime(Object value)				{ return Coerce.toDateTime(value); }
	static Date   toDate(Object value)					{ return Coerce.toDate(value); }

	static int[] toObjectIDArray(Object value) throws ClassCastException	{ return Coerce.toIntArray(value); }
	static byte[] toByteArray(Object value) throws ClassCastException	{ return Coerce.toByteArray(value); }

	String toString(Object value)
	{
		// Tries plain string coercion first. If that fails, the value is coerced by the subclass
		// and formatted with getDisplayValue.
		try			{ return Coerce.toString(value); }
		catch(ClassCastException ex)	{ return getDisplayValue(this.toValue(value)); }
	}

	EnumeratedValue[] toEnumeratedValues(Object value) throws ClassCastException
	{
		// The base accepts only null, which gives an empty array; any other value throws a cast
		// exception naming EnumeratedValue as the target.
		if (value == null)
		{
			return new EnumeratedValue[0];
		}
		else
		{
			// The Class is loaded by name on first need and kept in the static field. Concurrent
			// first calls may each load it, which yields the same Class.
			throw Coerce.getCastException(value, enumeratedValueClass == null 
				? (enumeratedValueClass = classForName("com.cylavan.EnumeratedValue"))
				: enumeratedValueClass);

 		}
	}

	Content toContent(Object value) { return Coerce.toContent(value); }

	TimeSpan toTimeSpan(Object value) 
	{ 
		// Null is passed to Assert.nullArgument. A TimeSpan is returned as is; any other value is
		// read as a number of hours, and a non-numeric value throws a cast exception naming
		// TimeSpan.
		if (value == null)
			Assert.nullArgument("Object");

		if (value instanceof TimeSpan)
			return (TimeSpan)value;
		try
		{
			return TimeSpan.fromHours(this.toDouble(value));
		}
		catch (ClassCastException ex)
		{
			throw Coerce.getCastException(value,
				timeSpanClass == null ? (timeSpanClass = classForName("com.cylavan.util.TimeSpan")) : timeSpanClass);
		}
	}
	static Class enumeratedValueClass, timeSpanClass, linkValueClass;

	LinkValue toLinkValue(Object value) throws ClassCastException
	{
		// The base accepts only null, which maps to LinkValue.VALUE_NOT_SET; any other value
		// throws a cast exception naming LinkValue.
		if (value == null)
			return LinkValue.VALUE_NOT_SET;
		else
		{
			throw Coerce.getCastException(value,
				linkValueClass == null ? (linkValueClass = classForName("com.cylavan.LinkValue")) : linkValueClass);
		}
	}

	// ---- Query Support ----

	abstract boolean evaluate(Query.Context context, QueryPart qp, Object value);

	String getPropertyTypeName()				{ return getPropertyTypeName(getClass()); }

	static String getPropertyTypeName(Class type)
	{
		// Strips the package, so "com.cylavan.StringProperty" gives "StringProperty". A nested
		// class keeps its outer name and the "$" separator.
		String className = type.getName();

		int index = className.lastIndexOf('.');
		if (index >= 0) className = className.substring(index+1);

		return className;
	}
	static Property[] getProperties(Type type, String[] propertyNames)
	{
		// A null input gives null. Otherwise each name is looked up in the Type's collection, and
		// results keep the input positions.
		if (propertyNames == null)
			return null;
		else
		{
			Property[] props = new Property[propertyNames.length];
			for(int i=0; i < props.length; i++)
				props[i] = type.getProperties().find(propertyNames[i]);
			return props;
		}
	}
	static String[] getPropertyNames(Property[] props)
	{
		if (props == null)
			return null;
		else
		{
			String[] names = new String[props.length];
			for(int i=0; i < names.length; i++)
				names[i] = props[i].getName();
			return names;
		}
	}

	static MetaData makeServerCalculated(MetaData pd)
	{
		// Changes and returns the same object. Both bits of SERVER_CALCULATED are set, so
		// isCalculated() and isServerCalculated() become true once the metadata has an ID.
		pd.setFlags(pd.getFlags() | MetaData.SERVER_CALCULATED);
		return pd;
	}

	static private Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			// The ClassNotFoundException becomes the cause of a NoClassDefFoundError. Throwing
			// through rethrow tells the compiler this method does not complete normally.
			Throwable noClassDefFoundError = new NoClassDefFoundError();
			noClassDefFoundError.initCause(e);
			throw Property.<RuntimeException>rethrow(noClassDefFoundError);
		}
	}

	/**
	 * The type parameter is inferred as RuntimeException at the call site, so callers need no
	 * throws clause; the declared return value is never produced.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T
	{
		throw (T) x;
	}

	// ---- Processor Specific Classes ----
		
	private static final class CmdAddCustomField extends CmdMacroGlobalServiceCommand
	{
		/**
		 * Metadata of the property being added, written whole by push.
		 */
		private final MetaData m_property;
		/**
		 * Stays -1 until pop has read the server's reply.
		 */
		private int m_propertyID = -1;

		public CmdAddCustomField(Server server, int classID, MetaData property)
		{ super(server, classID); m_property = property; }

		public int getPropertyID()
		{ return m_propertyID; }

		public boolean  isRetrySupported()
		{ return isRetrySupportedForEditCommand(); }

		/**
		 * Sends the full record with no original, since no saved version exists yet.
		 */
		public void push(Command cmd) throws IOException
		{ m_property.writeGuts(cmd, null); }

		/**
		 * The reply carries only the new property's ID.
		 */
		public void pop(Command cmd) throws IOException
		{ m_propertyID = cmd.readInt(); }

		/**
		 * Route constants are fixed per command class and shared by every instance.
		 */
		private static final CommandRoute m_route = new CommandRoute(
			16777216,
			327680,
			1163,
			"PROJ_CMD_ADD_CUSTOM_FIELD_CLASS_INFO_EX");

		CommandRoute getCommandRoute()
		{ return m_route; }
	}

	private static final class CmdModifyField extends CmdMacroGlobalServiceCommand
	{
		/**
		 * m_old is the saved metadata; it is passed to writeGuts as the baseline for m_source.
		 */
		private MetaData m_source, m_old;

		public CmdModifyField(Server server, int classID, MetaData source, MetaData old)
		{ super(server, classID); m_source = source; m_old = old; }

		/**
		 * Always retryable, unlike the add and convert commands, which defer to
		 * isRetrySupportedForEditCommand.
		 */
		public boolean  isRetrySupported()  { return true; }

		public void push(Command cmd) throws IOException
		{ m_source.writeGuts(cmd, m_old); }

		/**
		 * The reply carries no data to read.
		 */
		public void pop(Command cmd) throws IOException
			{}

		private static final CommandRoute m_route = new CommandRoute(
			16777216,
			327680,
			1162,
			"PROJ_CMD_MODIFY_FIELD_CLASS_INFO");

		CommandRoute getCommandRoute()	{ return m_route; }
	}

	private static final class CmdModifyFieldType extends CmdMacroGlobalServiceCommand
	{
		/**
		 * Both records are kept, so push can write the new metadata against the old one when the
		 * type code changes.
		 */
		private final MetaData m_new, m_old;

		public CmdModifyFieldType(Server s, int classID, MetaData newData, MetaData oldData)
		{ super(s, classID); m_new = newData; m_old = oldData; }

		public boolean  isRetrySupported()
		{ return isRetrySupportedForEditCommand(); }

		public void push(Command cmd) throws IOException
		{ m_new.writeGuts(cmd, m_old); }

		public void pop(Command cmd) throws IOException
		{}

		private static final CommandRoute m_route = new CommandRoute(
			16777216,
			327680,
			1164,
			"PROJ_CMD_CONVERT_FIELD_TYPE");

		CommandRoute getCommandRoute()	{ return m_route; }
	}
}

package com.cylavan;

import java.text.MessageFormat;

/**
 * A property that represents a persistent integer value.
 * <P>
 * Properties are used to extend the schema of the CylaVan repository.  The
 * purpose is to allow arbitrary data types to be associated with an item, file,
 * folder, etc.  In addition to simply attaching these properties to the
 * artifacts of the repository, they may be queried for using the <code>Query
 * </code> class to yield matching members.<P>
 * To add a property to the schema, use the <code>addProperty</code> method in
 * the <code>Type</code> type of the property's associated artifact.  For
 * instance, to create a property for an item type, use the
 * <code>Item.Type.addProperty</code> method.  If you wish to add a property
 * for using in an applications or an add-on integration, use the
 * <code>Server.Type.addProperty</code> method.  To add a property to a
 * particular project or view of a project, use the <code>Project.Type.addProperty</code>
 * or <code>View.Type.addProperty</code> methods respectively.<P>
 * Once obtained from the appropriate <code>get___Properties</code> method for a
 * given property type (generally, <code>Property.getParentProperty</code>), the
 * methods in this comamnd may be used to obtain and change property
 * information.<P>
 * Property attributes have getter and setter methods such as
 * <code>getDefaultValue</code> and <code>setDefaultValue</code> respectively.
 * A default value is the value assigned to the property when it is added.  A
 * modifiable property may (although is not required to) have a minimum or
 * maximum value assigned.  Assigning a minimum or maximum value indicates that
 * all values of that property must be within those respective bounds.  When
 * assigning a minimum or maximum value, that value must fall within the min and
 * max values allowed for the property type.<P>
 *
 * @see Property
 * @see Type
 * @see ChangeRequest.Type#addProperty
 * @see Item.Type#addProperty
 * @see Project.Type#addProperty
 * @see Server.Type#addProperty
 * @see View.Type#addProperty
 */
public class IntegerProperty
/*************************/
  extends ScalarProperty
{
  /**
   * The minimum value of an integer property type.
   */
  public static final int MIN_VALUE = Integer.MIN_VALUE;

  /**
   * The maximum value of an integer property type.
   */
  public static final int MAX_VALUE = Integer.MAX_VALUE;

  /**
   * Wraps this property in a proxy bound to the given cache context.
   */
  Property.WebCacheProperty getProxy(ArtifactCacheManager.Context context)
  {
    return new WebCacheIntegerProperty(context, this); 
  }
  
  public static class WebCacheIntegerProperty
  /*****************************************/
    extends ScalarProperty.WebCacheScalarProperty
  {
    /**
     * The property is created from throwaway.m_type.copy(), not from m_type itself, and the proxy
     * is marked writable.
     */
    static WebCacheIntegerProperty create(ArtifactCacheManager.Context context, 
      ViewMember.Type.WebCacheViewMemberType throwaway, String name)
    {
      IntegerProperty prop = ((ViewMember.Type)throwaway.m_type.copy()).newIntegerProperty(name);
      WebCacheIntegerProperty ret = new WebCacheIntegerProperty(context, prop);
      ret.m_isWritable = true;
      return ret;
    }

    WebCacheIntegerProperty(ArtifactCacheManager.Context context, Property prop)
    {
      super(context, prop);
    }

    /**
     * Returns the default value of this property.
     *
     * @return The default value.
     * @see #setDefaultValue
     */
    public int getDefaultValue()
    /**************************/
    {
      return ((IntegerProperty)m_property).getDefaultValue();
    }

    /**
     * Assigns the passed in default value to this property.  If a new integer
     * value is not passed in the property remains unchanged.
     *
     * @param defaultValue The new default value.
     * @see #getDefaultValue
     */
    public void setDefaultValue(int defaultValue)
    /********************************************/
    {   
      // The int is boxed for the generic setter.
      this.setGenericDefaultValue(new Integer(defaultValue));
    }

    /**
     * Returns the maximum value of this property.
     *
     * @return The maximum value.
     * @see #setMaxValue
     */
    public int getMaxValue()
    /***********************/
    {
      return ((IntegerProperty)m_property).getMaxValue();
    }

    /**
     * Returns the minimum value of this property.
     *
     * @return The minimum value.
     * @see #setMinValue
     */
    public int getMinValue()
    /***********************/
    {
      return ((IntegerProperty)m_property).getMinValue();
    }

    /**
     * Sets the minimum value of this property.  If a minimum is set then no
     * value in any computer in this property may be less than this minimum
     * value.  When assigning a minimum value, it must fall within the minimum
     * and maximum values allowed for an integer property.  If a new integer
     * value is not passed in the property remains unchanged.
     *
     * @param minValue The new minimum value.
     * @see #getMinValue
     */
    public void setMinValue(int minValue)
    /************************************/
    {
      // makeWritable runs before the underlying property is changed.
      makeWritable();
      ((IntegerProperty)m_property).setMinValue(minValue);
    }

    /**
     * Sets the maximum value of this property.  If a maximum is set then no
     * value in any computer in this property may exceed this maximum value.
     * When assigning a maximum value, it must fall within the minimum and
     * maximum values allowed for an integer property.  If a new integer value
     * is not passed in the property remains unchanged.
     *
     * @param maxValue The new maximum value.
     * @see #getMaxValue
     */
    public void setMaxValue(int maxValue)
    /************************************/
    {
      makeWritable();
      ((IntegerProperty)m_property).setMaxValue(maxValue);
    }

    /**
     * Returns a query part whose query is determined by a relational operator
     * and the configured property and assignd value.
     * @param op The operator used to build the query part.
     * @param value The value assigned to the query part.
     * @return The query part.
     */
    public QueryPart.WebCacheQueryPart newQueryPart(QueryPart.Relation op, int value)
    /********************************************************************************/
    {
      // The part is built on the underlying property, then wrapped for the same cache context.
      final QueryPart part = ((IntegerProperty)m_property).newQueryPart(op, value);
      return new QueryPart.WebCacheQueryPart(m_context, part);
    }
  }
  
  /**
   * Initializes a new instance of the IntegerProperty class that is a property
   * of <code>pt</code> and is identified by <code>name</code>.
   *
   * @param pt The associated property type.
   * @param name The associated property name.
   */
  IntegerProperty(Type pt, String name)
  /************************************/
  {
    // 1 is the same value getTypeCode returns. The defaults are 0 and the full int range, set in
    // the new data.
    super(pt, name, 1);
    getNewData().setDefault(new Variant(0));
    getNewData().setMinValue(new Variant(MIN_VALUE));
    getNewData().setMaxValue(new Variant(MAX_VALUE));
  }

  protected IntegerProperty(Type pt, Property.MetaData pmd)
  /*******************************************************/
  {
    super(pt, pmd);
  }

  IntegerProperty(Type pt, int id, int formatBits, String name, Translations trans, int length, int hp, Variant default_value)
  /***************************************************************************************************************************/
  {
    super(pt, id, formatBits, name, trans, length, hp, default_value);
  }

  protected IntegerProperty(Type pt, int id, String name)
  /*****************************************************/
  {
    // The same defaults as the name-only constructor, but set in the old data, with the method
    // name taken from the property name.
    super(pt, id, 137363456, name, NameUtils.getTranslations(name), 1, -1, new Variant(0));
    setMethod(name);
    getOldData().setDefault(new Variant(0));
    getOldData().setMinValue(new Variant(MIN_VALUE));
    getOldData().setMaxValue(new Variant(MAX_VALUE));
  }

  /**
   * Returns the default value of this property.
   * <p>
   * The default value will be assigned to newly created artifacts where
   * the property is a member.
   * @return The default value.
   * @see #setDefaultValue
   */
  public int getDefaultValue()
  /**************************/
  {
    // Converts the generic default back to an int.
    return toInteger(getGenericDefaultValue());
  }

  /**
   * Assigns the passed in default value to this property.
   * <p>
   * The default value will be assigned to newly created artifacts where
   * the property is a member.
   * @param defaultValue The new default value.
   * @see #getDefaultValue
   */
  public void setDefaultValue(int defaultValue)
  /********************************************/
  {
    setGenericDefaultValue(new Integer(defaultValue));
  }

  /**
   * Returns the minimum value of this property.
   * @return The minimum value.
   * @see #setMinValue
   */
  public int getMinValue()
  /***********************/
  {
    return toInteger(getGenericMinValue());
  }

  /**
   * Sets the minimum value of this property.
   * <p>
   * If a minimum is set then no value in any computer in this property
   * may be less than this minimum value.  When assigning a minimum value, it
   * must fall within the minimum and maximum values allowed for an integer
   * property.
   * @param minValue The new minimum value.
   * @see #getMinValue
   */
  public void setMinValue(int minValue)
  /************************************/
  {
    setGenericMinValue(new Integer(minValue));
  }

  /**
   * Returns the maximum value of this property.
   * @return The maximum value.
   * @see #setMaxValue
   */
  public int getMaxValue()
  /***********************/
  {
    return toInteger(getGenericMaxValue());
  }

  /**
   * Sets the maximum value of this property.
   * <p>
   * If a maximum is set then no value in any computer in this property
   * may exceed this maximum value.  When assigning a maximum value, it
   * must fall within the minimum and maximum values allowed for an integer
   * property.
   * @param maxValue The new maximum value.
   * @see #getMaxValue
   */
  public void setMaxValue(int maxValue)
  /************************************/
  {
    setGenericMaxValue(new Integer(maxValue));
  }

  /**
   * @exclude
   */
  public Object getGenericMinValue()
  /********************************/
  {
    // a variant type of 0 means no minimum is stored
    if (getPropertyData().getMinValue().getType() != 0)
      return super.getGenericMinValue();
    // With no stored minimum, the full int range applies, so getMinValue returns
    // Integer.MIN_VALUE.
    return toValue(new Integer(MIN_VALUE));
  }

  /**
   * @exclude
   */
  public Object getGenericMaxValue()
  /********************************/
  {
    // a variant type of 0 means no maximum is stored
    if (getPropertyData().getMaxValue().getType() != 0)
      return super.getGenericMaxValue();
    // With no stored maximum, getMaxValue returns Integer.MAX_VALUE.
    return toValue(new Integer(MAX_VALUE));
  }

  /**
   * @exclude
   */
  public QueryPart newQueryPart(QueryPart.Relation relation, int value)
  /********************************************************************/
  {
    // An unsupported relation fails here, before any QueryPart exists.
    verifyIsQueryOperatorSupported(relation);
    return new QueryPart(this, relation, new Variant(value));
  }
  
  /**
   * @exclude
   */
  boolean evaluate(Query.Context context, QueryPart qp, Object value)
  /***************************************************************/
  {
    // Both the candidate value and the value stored in the part are converted to int before the
    // comparison.
    return qp.evaluate(toInteger(value), toInteger(qp.getValue()));
  }

  /**
   * @exclude
   */
  public String getDisplayValue(Object value)
  /*****************************************/
  {
    Integer integerValue = toIntegerValue(value);
    // MessageFormat formats numbers for the default locale, e.g. 1234567 gives "1,234,567" in
    // English.
    String s = MessageFormat.format("{0}", integerValue);
    return s;
  }

  /**
   * @exclude
   */
  protected Object toValue(Object value)
  /************************************/
  {
    // Normalizes any accepted input to an Integer.
    return toIntegerValue(value);
  }

  /**
   * @exclude
   */
  int getTypeCode() { return 1; }
}

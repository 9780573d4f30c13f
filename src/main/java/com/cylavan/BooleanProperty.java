package com.cylavan;

import com.cylavan.util.Assert;

/**
 * An enumerated property with one value that represents <code>false</code>
 * and one value that represents <code>true</code>.
 */
public class BooleanProperty extends EnumeratedProperty
{
  private static final String EMPTY = "";

  /**
   * The internal name of the <code>EnumeratedValue</code> that is
   * considered to represent <code>true</code>.
   */
  public static final String TRUE_INTERNAL_NAME =
    "CylaVan.EnumeratedValues.BooleanProperty.True";

  /**
   * The internal name of the <code>EnumeratedValue</code> that is
   * considered to represent <code>false</code>.
   */
  public static final String FALSE_INTERNAL_NAME =
    "CylaVan.EnumeratedValues.BooleanProperty.False";

  /**
   * @internal
   * The code assigned to the enumerated value that represents
   * <code>false</code>.
   */
  private static final int FALSE_CODE = 0;

  /**
   * @internal
   * The code assigned to the enumerated value that represents
   * <code>true</code>.
   */
  private static final int TRUE_CODE  = 1;

  Property.WebCacheProperty getProxy(ArtifactCacheManager.Context context)
  {
    return new WebCacheBooleanProperty(context, this);
  }

  public static class WebCacheBooleanProperty extends Property.WebCacheProperty
  {
    WebCacheBooleanProperty(ArtifactCacheManager.Context context, Property prop)
    {
      super(context, prop);
    }

    static WebCacheBooleanProperty create(ArtifactCacheManager.Context context,
                                          ViewMember.Type.WebCacheViewMemberType parent,
                                          String name)
    {
      final BooleanProperty prop = ((ViewMember.Type)parent.m_type.copy()).newBooleanProperty(name);
      final WebCacheBooleanProperty wcprop = new WebCacheBooleanProperty(context, prop);
      wcprop.m_isWritable = true;
      return wcprop;
    }

    public void setDefaultValue(boolean newDefaultValue)
    {
      makeWritable();
      ((BooleanProperty)m_property).setDefaultValue(newDefaultValue);
    }

    public boolean getDefaultValue()
    {
      return ((BooleanProperty)m_property).getDefaultValue();
    }
  }

  /**
   * @algorithm Factory function.
   */
  static BooleanProperty newTrueFalseProperty(Type parent, String name)
  {
    return new BooleanProperty(parent, name,
                               newTrueValue(Translations.TRUE),
                               newFalseValue(Translations.FALSE));
  }

  /**
   * @algorithm Factory function.
   */
  static BooleanProperty newYesNoProperty(Type parent, String name)
  {
    return new BooleanProperty(parent, name,
                               newTrueValue(Translations.YES),
                               newFalseValue(Translations.NO));
  }

  /**
   * @algorithm Factory function.
   */
  static BooleanProperty newOnOffProperty(Type parent, String name)
  {
    return new BooleanProperty(parent, name,
                               newTrueValue(Translations.ON),
                               newFalseValue(Translations.OFF));
  }

  /**
   * Creates and returns a new <code>EnumeratedValue</code> representing
   * <code>false</code>.
   */
  static EnumeratedValue newFalseValue(Translations translateName)
  {
    final EnumeratedValue value = new EnumeratedValue(FALSE_CODE, translateName);
    value.setInternalName(BooleanProperty.FALSE_INTERNAL_NAME);
    return value;
  }

  /**
   * Creates and returns a new <code>EnumeratedValue</code> representing
   * <code>true</code>.
   */
  static EnumeratedValue newTrueValue(Translations translateName)
  {
    final EnumeratedValue value = new EnumeratedValue(TRUE_CODE, translateName);
    value.setInternalName(BooleanProperty.TRUE_INTERNAL_NAME);
    return value;
  }

  BooleanProperty(Type parent, String name,
		  EnumeratedValue trueValue,
		  EnumeratedValue falseValue)
  {
    this(parent, name,
	 new EnumeratedValue[] { falseValue, trueValue });

    setFalseValue(falseValue);
    setTrueValue(trueValue);
    parent.getServer().getSupportedFeatures().verifyCanCreatePropertyType(getClass());
  }

  BooleanProperty(Type parent, String name, EnumeratedValue[] enums)
  {
    super(parent, name, 12, enums, false);
  }

  protected BooleanProperty( Type parent, MetaData mdata )
  {
    super( parent, mdata );
  }

  BooleanProperty( Type parent, int id, int flags, String userName,
                   Translations translateName, int minLength, int maxLength,
                   Variant defaultValue, EnumeratedValue[] enums )
  {
    super( parent, id, flags, userName, translateName, minLength, maxLength,
           defaultValue, enums );

    // Fall back to the first two enums when no false or true value is marked.
    if ( getFalseValue() == null && enums.length > 0 )
    {
      setFalseValue( enums[ 0 ] );
    }

    if ( getTrueValue() == null && enums.length > 1 )
    {
      setTrueValue( enums[ 1 ] );
    }
  }

  /**
   * Forces the meta data to the boolean type with NO and YES values.
   */
  static MetaData fixup(MetaData mdata)
  {
       final int bool = 12;
       if ( mdata.getType() != bool ) {
         mdata.setType(bool);

         EnumeratedValue no1 = newFalseValue(Translations.NO);
         no1.setFalseValue();
         EnumeratedValue yes1= newTrueValue(Translations.YES);
         yes1.setPreferredTrueValue();

         mdata.setEnums( new EnumeratedValue[] { no1, yes1 }, null );
       }
    return mdata;
  }
  /**
   * Gets the <code>EnumeratedValue</code> that is considered to
   * represent <code>false</code>.
   */
  public EnumeratedValue getFalseValue()
  {
    final EnumeratedValue[] values = getValues();
    final int length = values.length;
    for ( int i = 0; i < length; ++i )
    {
      if ( values[i].isFalseValue() )
        return values[i];
    }

    return null;
  }

  /**
   * Sets the <code>EnumeratedValue</code> that is considered to
   * represent <code>false</code>.
   */
  public void setFalseValue( EnumeratedValue newValue )
  {
    verifyValue( newValue, "falseValue" );

    final EnumeratedValue[] values = getValues();
    setFalseValue( newValue, values );
  }

  private static void setFalseValue( EnumeratedValue newValue,
                                     EnumeratedValue[] values )
  {
    for ( int i = 0; i < values.length; ++i )
    {
      final EnumeratedValue value = values[ i ];
      if ( value.isFalseValue() )
        value.setTrueValue();

      if ( BooleanProperty.FALSE_INTERNAL_NAME.equals( value.getInternalName() ) )
        value.setInternalName( EMPTY );
    }

    newValue.setFalseValue();
    newValue.setInternalName( BooleanProperty.FALSE_INTERNAL_NAME );
  }

  /**
   * Gets the <code>EnumeratedValue</code> that is considered to
   * represent <code>true</code>.
   */
  public EnumeratedValue getTrueValue()
  {
    final EnumeratedValue[] values = getValues();
    final int length = values.length;
    for ( int i = 0; i < length; ++i )
    {
      if ( values[i].isPreferredTrueValue() )
        return values[i];
    }

    return null;
  }

  /**
   * Sets the <code>EnumeratedValue</code> that is considered to
   * represent <code>true</code>.
   */
  public void setTrueValue( EnumeratedValue newValue )
  {
    verifyValue( newValue, "trueValue" );

    final EnumeratedValue[] values = getValues();
    setTrueValue( newValue, values );
  }

  private static void setTrueValue( EnumeratedValue newValue,
                                    EnumeratedValue[] values )
  {
    for ( int i = 0; i < values.length; ++i )
    {
      final EnumeratedValue value = values[ i ];
      
      if ( value.isPreferredTrueValue() )
        value.removePreferredTrueValue();

      if ( BooleanProperty.TRUE_INTERNAL_NAME.equals( value.getInternalName() ) )
        value.setInternalName( EMPTY );
    }

    newValue.setPreferredTrueValue();
    newValue.setInternalName( BooleanProperty.TRUE_INTERNAL_NAME );
  }

  public QueryPart newQueryPart( boolean testValue)
  {
    final EnumeratedValue falseValue = getFalseValue();

    if ( falseValue == null )
    {
      final String falseValueString = Translations.FALSE.translate();
      final String message = Res.formatKey("BOOLEAN_VALUE_NOT_SPECIFIED_FMT",
                                           new Object[] {falseValueString});
      throw new IllegalStateException(message);
    }
    else
    {
      // Make sure supported by current server version.
      if (!isQueryRelationSupported(QueryPart.Relation.EQUAL_TO)
          || !isQueryRelationSupported(QueryPart.Relation.NOT_EQUAL_TO))
        Assert.internalError("BooleanProperty.newQueryPart()");
    }

    final QueryPart.Relation r = testValue
      ? QueryPart.Relation.NOT_EQUAL_TO
      : QueryPart.Relation.EQUAL_TO;
    return newQueryPart(r, falseValue);
  }

  public boolean getDefaultValue()
  {
    final EnumeratedValue[] values = getDefaultValues();
    EnumeratedValue defaultValue = values.length > 0
                                 ? values[ 0 ]
                                 : null;
    return toBoolean( defaultValue );
  }

  public void setDefaultValue( boolean newDefaultValue )
  {
    setGenericDefaultValue(newDefaultValue ? Boolean.TRUE : Boolean.FALSE);
  }

  protected Object toValue(Object value)
  {
    return toBooleanValue(value);
  }

  /**
   * @algorithm Convert enumerations to a Boolean value; pass the buck if that fails.
   */
  Boolean toBooleanValue(Object value)
  {
    if(value instanceof Boolean)
      return (Boolean)value;

    try
    {
      final EnumeratedValue newValues[] = toEnumeratedValues(value);
      if (newValues.length <= 0)
        return null;
      return newValues[ 0 ].getBooleanValue();
    }
    catch(ClassCastException ex)
    {
      // Let the super try to see whether this is a usable object.
      return super.toBooleanValue(value);
    }
  }

  public EnumeratedValue findValue(int code)
  {
    EnumeratedValue value = super.findValue(code);
    if (value == null)
      value = code == FALSE_CODE ? getFalseValue() : getTrueValue();

    return value;
  }

  protected EnumeratedValue[] toEnumeratedValues(Object value)
  {
    if(value instanceof Boolean)
    {
      final Boolean boolval = (Boolean)value;
      return boolval.booleanValue() ? new EnumeratedValue[] { getTrueValue() }
                                    : new EnumeratedValue[] { getFalseValue()} ;
    }
    else
    {
      EnumeratedValue ev[] = getPropertyData().getEnums();
      // Without any enum values defined, map the integers 0 and 1
      // to new NO and YES values.
      if (ev.length == 0)
      {
        if (value instanceof Integer)
        {
          if (((Integer)value).intValue() == FALSE_CODE) {
            return new EnumeratedValue[] { newFalseValue( Translations.NO) };
          } else if (((Integer)value).intValue() == TRUE_CODE) {
            return new EnumeratedValue[] { newTrueValue( Translations.YES) };
          }
        }
     }
    }
    return super.toEnumeratedValues(value);
  }

  /**
   * @algorithm Convert a Boolean to its enumerated value before passing the buck
   */
  Integer toIntegerValue(Object value)
  {
    if(value instanceof Boolean)
    {
      final Boolean valueBoolean = (Boolean)value;
      if (valueBoolean.booleanValue())
        value = getTrueValue();
      else
        value = getFalseValue();
    }

    return super.toIntegerValue(value);
  }

  /**
   * Validates this property.  A boolean property extends validation to check
   * both the true and false values.
   */
  void validate()
  {
    super.validate();
    validateBooleanValue(Translations.FALSE.translate(), getFalseValue());
    validateBooleanValue(Translations.TRUE.translate(), getTrueValue());
  }

  /**
   * Validates the specified value.
   */
  private void validateBooleanValue(String valueName, EnumeratedValue value)
  {
    if (value == null)
    {
      final String message = Res.formatKey("BOOLEAN_VALUE_NOT_SPECIFIED_FMT",
                                           new Object[] {valueName});
      throw new IllegalStateException(message);
    }

    if (value.isDisabled())
    {
      final String message = Res.formatKey("BOOLEAN_VALUE_DISABLED_FMT",
                                           new Object[] {valueName});
      throw new IllegalStateException(message);
    }
  }

  int getTypeCode()
  {
    return 14;
  }

  String inject()
  {
    final String empty = "";
    String boolValue = "FALSE";
    if ( getDefaultValue() )
      boolValue = "TRUE";

    return empty + "<DefaultValue>\"" + boolValue + "\"</DefaultValue>";
  }
}

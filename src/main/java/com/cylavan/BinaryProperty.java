/*
 * Represents a property whose values are byte arrays, converting every incoming value with
 * toByteArray. Values are shown as bracketed, space-separated uppercase hex pairs. Query parts
 * wrap the test bytes in a Variant after the relation is checked. The nested web-cache proxy hands
 * query creation to the wrapped BinaryProperty and wraps the resulting part with its cache
 * context.
 */
package com.cylavan;

public class BinaryProperty extends VectorProperty
{
  protected BinaryProperty(Type type, MetaData mdata)
  {
    super(type, mdata);
  }

  BinaryProperty(Type type, int id, int flags,
                 String userName, Translations translations,
                 int minValue, int maxValue, Variant variant)
  {
    super(type, id, flags, userName, translations,
          minValue, maxValue, variant);
  }

  private static final String HEX_VALUES = "0123456789ABCDEF";

  private static final int FIELD_SIZE = 256;
  private static final int LENGTH_SIZE = 4; // how many bytes used to store lentgh of the field
  /**
   * Each field keeps 4 bytes for its length, leaving 256 - 4 = 252 bytes of data.
   */
  private static final int MAX_FIELD_LENGTH = FIELD_SIZE - LENGTH_SIZE;

  int getAbsoluteMaxLengthForOldServer()
  {
    return MAX_FIELD_LENGTH;
  }

  public byte[] getDefaultValue()
  {
    return toByteArray(getGenericDefaultValue());
  }

  public void setDefaultValue(byte[] bs)
  {
    setGenericDefaultValue(bs);
  }


  public QueryPart newQueryPart(QueryPart.Relation relation, byte[] testValue)
  {
    // The relation is checked before any QueryPart is built.
    verifyIsQueryOperatorSupported(relation);
    return new QueryPart(this, relation, new Variant(testValue));
  }

  Property.WebCacheProperty getProxy(ArtifactCacheManager.Context context)
  {
    return new WebCacheBinaryProperty(context, this);
  }

  protected Object toValue(Object value)
  {
    return toByteArray(value);
  }


  public static class WebCacheBinaryProperty extends VectorProperty.WebCacheVectorProperty
  {
    WebCacheBinaryProperty(ArtifactCacheManager.Context context, Property prop)
    {
      super(context, prop);
    }

    public byte[] getDefaultValue()
    {
      return Property.toByteArray(getGenericDefaultValue());
    }

    public void setDefaultValue(byte[] val)
    {
      setGenericDefaultValue(val);
    }

    public QueryPart.WebCacheQueryPart newQueryPart(QueryPart.Relation relation, byte[] testValue)
    {
      // Delegating to the wrapped property reuses its relation check before the part is wrapped
      // for the cache.
      final QueryPart qp = ((BinaryProperty)m_property).newQueryPart(relation, testValue);
      return new QueryPart.WebCacheQueryPart(m_context, qp);
    }
  }

  public String getDisplayValue(Object val)
  {
    final byte[] data = toByteArray(val);
    // Sized for two hex digits plus a separator per byte, plus the brackets: 2 bytes reserve 9
    // chars for "[0A FF]".
    final StringBuffer sb = new StringBuffer(3 * data.length + 3);

    sb.append("[");

    for (int i = 0;i < data.length; i++)
    {
      if (i != 0) sb.append(" ");

      appendHex(data[i], sb);
    }

    sb.append("]");

    return sb.toString();
  }

  private void appendHex(byte ch, StringBuffer sb)
  {
    // Masking maps negative bytes into 0..255, so both nibble indexes stay within 0..15; byte -1
    // becomes 255, giving "FF".
    final int val = ch & 0xFF;
    final int b1  = val >> 4;
    final int b2  = val & 0x0F;

    sb.append( HEX_VALUES.charAt(b1) );
    sb.append( HEX_VALUES.charAt(b2) );
  }

  boolean evaluate(Query.Context context, QueryPart filter, Object dataItem)
  {
    // Both the item and the filter value are converted, so the comparison is always byte array
    // against byte array.
    return filter.evaluate( toByteArray(dataItem), toByteArray(filter.getValue()) );
  }
}

package com.cylavan;

import com.cylavan.util.Date;
import com.cylavan.util.DateTime;
import com.cylavan.util.Encoding;
import com.cylavan.util.ISO8601;
import com.cylavan.util.MD5;
import com.cylavan.util.TimeSpan;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

final class Coerce {
   /**
    * Content type given to strings converted by toContent, matching the UTF-8 bytes produced
    * there.
    */
   private static final Content.Type PLAIN_TEXT_UTF8 = Content.Type.fromString("text/plain; charset=UTF-8");
   static Class integerClass;
   static Class longClass;
   static Class doubleClass;
   static Class booleanClass;
   static Class mapClass;
   static Class contentClass;
   static Class dateTimeClass;
   static Class dateClass;
   static Class intArrayClass;
   static Class byteArrayClass;
   static Class stringClass;

   private Coerce() {
   }

   /**
    * Booleans map to 1 or 0, enumerated values to their code and typed resources to their ID. A
    * Long or BigInteger converts only when it fits in an int, so 5000000000L falls through every
    * later check and throws.
    */
   static Integer toInteger(Object value) throws ClassCastException {
      if (value == null) {
         return null;
      } else if (value instanceof Integer) {
         return (Integer)value;
      } else if (value instanceof EnumeratedValue) {
         return Variant.toInteger(((EnumeratedValue)value).getCode());
      } else if (value instanceof Boolean) {
         return Variant.toInteger((Boolean)value ? 1 : 0);
      } else if (value instanceof Byte) {
         return Variant.toInteger((int)(Byte)value);
      } else if (value instanceof Short) {
         return Variant.toInteger((int)(Short)value);
      } else {
         long longValue;
         if (value instanceof Long) {
            longValue = (Long)value;
            if (longValue >= -2147483648L && longValue <= 2147483647L) {
               return Variant.toInteger((int)longValue);
            }
         }

         if (value instanceof BigInteger) {
            longValue = ((BigInteger)value).longValue();
            // A bitLength under 64 ensures longValue() did not truncate before the int range test,
            // because a wider value would wrap to an unrelated long.
            if (((BigInteger)value).bitLength() < 64 && longValue >= -2147483648L && longValue <= 2147483647L) {
               return Variant.toInteger((int)longValue);
            }
         }

         if (value instanceof String) {
            try {
               // Accepts decimal integer text only: "12" gives 12, while "12.5" or "" becomes a
               // cast exception rather than a NumberFormatException.
               return new Integer((String)value);
            } catch (NumberFormatException e) {
               throw getCastException(value, integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass);
            }
         } else if (value instanceof TypedResource) {
            return new Integer(((TypedResource)value).getID());
         } else {
            throw getCastException(value, integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass);
         }
      }
   }

   /**
    * Strings parse as a long and a TimeSpan gives its tick count. Anything else converts only if
    * toInteger accepts it, so a Double never converts, and a BigInteger beyond the int range
    * throws even when it fits a long.
    */
   static Long toLong(Object value) throws ClassCastException {
      if (value == null) {
         return null;
      } else if (value instanceof Long) {
         return (Long)value;
      } else if (value instanceof String) {
         try {
            return new Long((String)value);
         } catch (NumberFormatException e) {
            throw getCastException(value, longClass == null ? (longClass = classForName("java.lang.Long")) : longClass);
         }
      } else if (value instanceof TimeSpan) {
         return new Long(((TimeSpan)value).toTicks());
      } else {
         try {
            Integer integer = toInteger(value);
            return new Long(integer.longValue());
         } catch (ClassCastException e) {
            throw getCastException(value, longClass == null ? (longClass = classForName("java.lang.Long")) : longClass);
         }
      }
   }

   /**
    * Any Number widens through doubleValue; DateTime gives its toOATime value, and a Date is first
    * turned into a DateTime.
    */
   static Double toDouble(Object value) throws ClassCastException {
      if (value == null) {
         return null;
      } else if (value instanceof Double) {
         return (Double)value;
      } else if (value instanceof Number) {
         Number number = (Number)value;
         return new Double(number.doubleValue());
      } else if (value instanceof DateTime) {
         DateTime time = (DateTime)value;
         return new Double(time.toOATime());
      } else if (value instanceof com.cylavan.util.Date) {
         com.cylavan.util.Date date = (com.cylavan.util.Date)value;
         return new Double(date.toDateTime().toOATime());
      } else if (value instanceof String) {
         try {
            return new Double((String)value);
         } catch (NumberFormatException e) {
            throw getCastException(value, doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass);
         }
      } else {
         throw getCastException(value, doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass);
      }
   }

   static Boolean toBoolean(Object value) throws ClassCastException {
      if (value == null) {
         return null;
      } else if (value instanceof Boolean) {
         return (Boolean)value;
      } else if (value instanceof String) {
         // Only "true" in any letter case gives TRUE; every other string, including "1", gives
         // FALSE instead of throwing.
         return new Boolean((String)value);
      } else {
         int[] values;
         try {
            // An empty array is false, and a one-element array is false only for 0, so an Integer
            // 5 arrives as {5} and gives TRUE. Arrays of two or more fall through to toInteger,
            // which rejects them, so {1,2} ends in a Boolean cast exception.
            values = toIntArray(value);
            if (values.length == 0) {
               return Boolean.FALSE;
            }

            if (values.length == 1) {
               if (values[0] == 0) {
                  return Boolean.FALSE;
               }

               return Boolean.TRUE;
            }
         } catch (ClassCastException e) {
         }

         try {
            // Reached for values toIntArray rejects, such as a Long or an EnumeratedValue; any
            // nonzero result is TRUE.
            return toInteger(value) == 0 ? Boolean.FALSE : Boolean.TRUE;
         } catch (ClassCastException e) {
            throw getCastException(value, booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass);
         }
      }
   }

   static Map toMap(Object value) {
      if (value == null) {
         return null;
      } else if (value instanceof Map) {
         return (Map)value;
      } else {
         throw getCastException(value, mapClass == null ? (mapClass = classForName("java.util.Map")) : mapClass);
      }
   }

   /**
    * Null gives Content.VALUE_NOT_SET rather than null. A byte array becomes binary content, and a
    * string becomes its UTF-8 bytes typed text/plain with charset UTF-8. A failure in either
    * branch falls through to the cast exception at the end.
    */
   static Content toContent(Object value) {
      if (value == null) {
         return Content.VALUE_NOT_SET;
      } else if (value instanceof byte[]) {
         try {
            return Content.fromBytes(toByteArray(value), Content.Type.BINARY, null);
         } catch (ClassCastException e) {
         }
      } else if (value instanceof String) {
         try {
            return Content.fromBytes(toByteArray(((String)value).getBytes(Encoding.UTF_8.getPlatformName())), PLAIN_TEXT_UTF8, null);
         } catch (UnsupportedEncodingException e) {
         } catch (ClassCastException e) {
         }
      } else if (value instanceof Content) {
         return (Content)value;
      }

      throw getCastException(value, contentClass == null ? (contentClass = classForName("com.cylavan.Content")) : contentClass);
   }

   static DateTime toDateTime(Object value) {
      Double number;
      if (value == null) {
         return null;
      } else if (value instanceof DateTime) {
         return (DateTime)value;
      } else if (value instanceof java.util.Date) {
         java.util.Date date = (java.util.Date)value;
         return new DateTime(date);
      } else if (value instanceof String) {
         try {
            // Tries ISO 8601 first; the parser's IllegalArgumentException signals that the text is
            // in another format.
            java.util.Date date = new java.util.Date(ISO8601.parse((String)value));
            return new DateTime(date);
         } catch (IllegalArgumentException e) {
            // Not ISO 8601: fall back to the default locale format.
            try {
               // The empty string is rejected before SimpleDateFormat, which uses the default
               // pattern and locale, so it fails with the same cast exception as unparsable text.
               if (((String)value).length() == 0) {
                  throw getCastException(value, dateTimeClass == null ? (dateTimeClass = classForName("com.cylavan.util.DateTime")) : dateTimeClass);
               } else {
                  java.util.Date date = (new SimpleDateFormat()).parse((String)value);
                  return new DateTime(date);
               }
            } catch (ParseException e1) {
               throw getCastException(value, dateTimeClass == null ? (dateTimeClass = classForName("com.cylavan.util.DateTime")) : dateTimeClass);
            }
         }
      } else {
         try {
            number = toDouble(value);
            return new DateTime(number.doubleValue());
         } catch (ClassCastException e) {
            if (value instanceof com.cylavan.util.Date) {
               return ((com.cylavan.util.Date)value).toDateTime();
            } else {
               throw getCastException(value, dateTimeClass == null ? (dateTimeClass = classForName("com.cylavan.util.DateTime")) : dateTimeClass);
            }
         }
      }
   }

   /**
    * Each accepted input is first made a DateTime and then reduced with toDate. Unlike toDateTime,
    * numbers are not accepted and throw.
    */
   static Date toDate(Object value) {
      if (value == null) {
         return null;
      } else if (value instanceof Date) {
         return (Date)value;
      } else if (value instanceof java.util.Date) {
         java.util.Date date = (java.util.Date)value;
         return (new DateTime(date)).toDate();
      } else if (value instanceof DateTime) {
         DateTime time = (DateTime)value;
         return time.toDate();
      } else if (value instanceof String) {
         try {
            java.util.Date date = new java.util.Date(ISO8601.parse((String)value));
            return (new DateTime(date)).toDate();
         } catch (IllegalArgumentException e) {
            // Not ISO 8601: fall back to the default locale format.
            try {
               if (((String)value).length() == 0) {
                  throw getCastException(value, dateClass == null ? (dateClass = classForName("com.cylavan.util.Date")) : dateClass);
               } else {
                  java.util.Date date = (new SimpleDateFormat()).parse((String)value);
                  return (new DateTime(date)).toDate();
               }
            } catch (ParseException e1) {
               throw getCastException(value, dateClass == null ? (dateClass = classForName("com.cylavan.util.Date")) : dateClass);
            }
         }
      } else {
         throw getCastException(value, dateClass == null ? (dateClass = classForName("com.cylavan.util.Date")) : dateClass);
      }
   }

   /**
    * Null gives an empty array rather than null, and an int[] is returned without copying.
    */
   static int[] toIntArray(Object value) {
      int i;
      if (value == null) {
         return new int[0];
      } else if (value instanceof int[]) {
         return (int[])value;
      } else if (value instanceof Integer[]) {
         Integer[] integers = (Integer[])value;
         int[] ints = new int[integers.length];

         for(i = 0; i < integers.length; ++i) {
            ints[i] = integers[i];
         }

         return ints;
      } else {
         if (value instanceof byte[]) {
            try {
               // Byte arrays are converted by ByteOrder; if that throws ClassCastException, the
               // value falls through to the final cast exception.
               return ByteOrder.byteArrayToIntArray((byte[])value);
            } catch (ClassCastException e) {
            }
         }

         int[] result;
         if (value instanceof Type[]) {
            Type[] types = (Type[])value;
            result = new int[types.length];

            for(i = 0; i < result.length; ++i) {
               result[i] = types[i].getClassID();
            }

            return result;
         } else if (value instanceof TypedResource[]) {
            TypedResource[] resources = (TypedResource[])value;
            result = new int[resources.length];

            for(i = 0; i < result.length; ++i) {
               result[i] = resources[i].getID();
            }

            return result;
         } else if (value instanceof EnumeratedValue[]) {
            EnumeratedValue[] values = (EnumeratedValue[])value;
            result = new int[values.length];

            for(i = 0; i < result.length; ++i) {
               result[i] = values[i].getCode();
            }

            return result;
         } else {
            String text;
            if (value instanceof String) {
               text = (String)value;
               // Bracketed, comma-separated list such as "[1,2,3]".
               if (text.startsWith("[") && text.endsWith("]")) {
                  String[] parts = MPXClient.split(text.substring(1, text.length() - 1), ",");
                  result = new int[parts.length];

                  for(i = 0; i < parts.length; ++i) {
                     result[i] = new Integer(parts[i]);
                  }

                  return result;
               }
            }

            // A lone Integer becomes a one-element array; a string without brackets reaches this
            // point and throws.
            if (value instanceof Integer) {
               result = new int[]{(Integer)value};
               return result;
            } else {
               throw getCastException(value, intArrayClass == null ? (intArrayClass = classForName("[I")) : intArrayClass);
            }
         }
      }
   }

   /**
    * Null gives an empty array; MD5 and Content give their raw bytes. An int[] is packed by
    * ByteOrder and falls to the cast exception if that throws ClassCastException.
    */
   static byte[] toByteArray(Object value) {
      if (value == null) {
         return new byte[0];
      } else if (value instanceof byte[]) {
         return (byte[])value;
      } else if (value instanceof MD5) {
         return ((MD5)value).getData();
      } else if (value instanceof Content) {
         return ((Content)value).toBytes();
      } else {
         if (value instanceof int[]) {
            try {
               return ByteOrder.intArrayToByteArray((int[])value);
            } catch (ClassCastException e) {
            }
         }

         throw getCastException(value, byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass);
      }
   }

   /**
    * Only String and Content convert; numbers and other objects throw rather than using their
    * toString.
    */
   static String toString(Object value) {
      if (value == null) {
         return null;
      } else if (value instanceof String) {
         return (String)value;
      } else if (value instanceof Content) {
         Content.Type contentType = ((Content)value).getContentType();
         // Content converts only when its type is text and carries a charset parameter that
         // Encoding knows. A non-text type, a missing charset and an unknown charset each throw
         // with their own message key.
         if (Content.Type.ANY_TEXT.match(contentType)) {
            String charset = contentType.getParameter("charset");
            if (charset == null) {
               throw getContentCastException("UNABLE_TO_CONVERT_CONTENT_WITHOUT_CHARSET", null);
            } else {
               Encoding encoding = Encoding.forName(charset);
               if (encoding == null) {
                  throw getContentCastException("UNABLE_TO_CONVERT_CONTENT_WITH_SPECIFIED_CHARSET_FMT", new Object[]{charset});
               } else {
                  try {
                     // A charset known to Encoding but rejected by the platform still fails as a
                     // cast exception that names the charset.
                     return new String(((Content)value).toBytes(), encoding.getPlatformName());
                  } catch (UnsupportedEncodingException e) {
                     throw getContentCastException("UNABLE_TO_CONVERT_CONTENT_WITH_SPECIFIED_CHARSET_FMT", new Object[]{charset});
                  }
               }
            }
         } else {
            throw getContentCastException("UNABLE_TO_CONVERT_CONTENT_WITH_NON_TEXT_CONTENT_TYPE_FMT", new Object[]{contentType.getBaseType()});
         }
      } else {
         throw getCastException(value, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
      }
   }

   static ClassCastException getContentCastException(String key, Object[] args) {
      // Uses the plain resource string when there are no arguments and the formatted one
      // otherwise.
      return args == null ? new ClassCastException(Res.getString(key)) : new ClassCastException(Res.formatKey(key, args));
   }

   static ClassCastException getCastException(Object value, Class targetClass) {
      // Each caller returns early on null, so value always holds an object here; the message names
      // the value, its class and the target class.
      return new ClassCastException(Res.formatKey("PROPERTY_CANNOT_CONVERT_VALUE_OF_TYPE_FMT", new Object[]{value.toString(), value.getClass().getName(), targetClass.getName()}));
   }

   static Class classForName(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         // A ClassNotFoundException is rethrown as NoClassDefFoundError with the original
         // exception as its cause.
         throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
      }
   }
}

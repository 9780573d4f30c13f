package com.cylavan.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;

/**
 *
 * RFC 1521 Base64.
 * Encoded characters only come from a 65 character subset of 7-bit
 * ASCII:
 *      0-9 a-z A-Z + /
 * And the equals '=' char is used to pad.
 */
public final class Base64
{
   /**
    * Encoding array mapping from numeric Base64 values to characters such as 0xA -> 'K'
    */
   static private volatile char[]   m_encode;

   // Prevent instantiation.
   private Base64()
   {
   }

   /**
    * Encode a byte array into its Base64 String representation.
    */
   public static String encode(byte[] aBytes)
   {
      int      i = 0;
      int      outChars = 0;

      int      inLen = aBytes.length;
      // Initial capacity only: 4 chars per 3 bytes plus slack, e.g. 3 bytes gives 8; the CRLFs can
      // exceed it and the buffer then grows.
      int      outLen = aBytes.length * 4 / 3 + 4;
      int      remaining = inLen;
      StringBuffer     out = new StringBuffer(outLen);

      // Each pass consumes up to 3 bytes; remaining is the count left before this group and goes
      // negative after the last one.
      while (i < inLen)
      {
         // Prepend line breaks where needed.
         if (outChars >= 72)
         {
            // A CRLF is added only before a further group, so lines hold 72 chars (18 groups) and
            // the output never ends with one.
            outChars = 0;
            out.append("\r\n");
         }

         // Fetch 3 bytes of data.
         int word = ((aBytes[i++] & 0xff) << 16)
                      + ((remaining < 2) ? 0 : ((aBytes[i++ ] & 0xff) << 8))
                      + ((remaining < 3) ? 0 : (aBytes[i++] & 0xff));

         // Splits the 24-bit word into four 6-bit values; absent bytes were taken as 0. Example:
         // 0x4D,0x61,0x6E gives 0x4D616E, then 19,22,5,46, which is "TWFu".
         int   b1 = (word >>> 18) & 0x3F;
         int   b2 = (word >>> 12) & 0x3F;
         int   b3 = (word >>>  6) & 0x3F;
         int   b4 = (word >>>  0) & 0x3F;

         out.append(encode(b1));
         out.append(encode(b2));
         outChars += 4;

         // One byte left gives two '=', two bytes left gives one '='.
         if (remaining < 2)
            out.append('=');
         else
            out.append(encode(b3));

         if (remaining < 3)
            out.append('=');
         else
            out.append(encode(b4));

         remaining -= 3;
      }

      return out.toString();
   }

   /**
    * Maps a 6-bit value to its Base64 character.
    *
    * @param b Value in the range [0,63].
    * @return The Base64 character for the value.
    */
   private static char encode(int b)
   {
      // Lazy init.  The only downside of this approach compared to
      // initializing a module-level constant time is slight perf hit
      // until first time executed.
      if (m_encode == null)
      {
         int i, correction;
         char[] table = new char[64];

         // Each correction offsets the index onto its character range, e.g. index 26 plus ('a' -
         // 26) is 'a'; 0-25 map to 'A'-'Z', 26-51 to 'a'-'z', 52-61 to '0'-'9'.
         correction = (((int) 'A') - 0);
         for (i = 0; i < 26; i++)
            table[i + 0] = (char) (i + correction);

         correction = (((int) 'a') - 26);
         for (i = 26; i < 52; i++)
            table[i + 0] = (char) (i + correction);

         correction = (((int) '0') - 52);
         for (i = 52; i < 62; i++)
            table[i + 0] = (char) (i + correction);

         table[62] = '+';
         table[63] = '/';
         m_encode = table;
      }

      return m_encode[b];
   }

   // ########################################################################

   /**
    *
    * Decodes some Base64 character data and returns it as a string.
    */
   public static String decodeAsString(String aBase64String)
   {

      // defer to the binary implementation then decode the bytes as chars...
      byte[] bytes = decode(aBase64String);
      // Each byte becomes the char with the same value 0-255, so multi-byte text encodings are not
      // decoded.
      char[] chars = new char[bytes.length];

      for (int i = 0; i < bytes.length; i++) {
          chars[i] = (char)(bytes[i] & 0xFF);
      }

      return new String(chars);
   }

   // ########################################################################

   /**
    *
    * Decodes some Base64 character data and returns it as a byte
    * array.
    */
   public static byte[] decode(String aBase64String)
   {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            decodeToStream(aBase64String, baos);
            baos.flush();
            return baos.toByteArray();
        }
        catch (IOException e)
        {
            // decodeToStream declares IOException; here it is rethrown unchecked with the input
            // text in the message.
            throw new Assert.CommandExceptionEx().nwSDKRE("ERROR_IN_BASE64_DECODE_FMT",
                                 Res.formatKey("ERROR_IN_BASE64_DECODE_FMT", new Object[]{aBase64String}),e);
         }
   }

   // ########################################################################

   /**
    *
    * Decodes some Base64 character data and stores the result in the given File.
    */
   public static void decodeToFile(String aBase64String, File aFile)
      throws IOException
   {
      // The file is created or truncated before decoding starts, so bad input leaves whatever was
      // written before the exception.
      FileOutputStream out = new FileOutputStream(aFile);
      BufferedOutputStream bout = new BufferedOutputStream(out, 65536);

      try
      {
         decodeToStream(aBase64String, bout);
      }
      finally
      {
         // Closing the buffered stream flushes it and also closes the FileOutputStream beneath.
         if (bout != null)
            bout.close();
      }
   }

   // ########################################################################

   /**
    *
    * Decodes some Base64 character data and stores the result in the given output stream.
    */
   public static void decodeToStream(String aBase64String, OutputStream out)
      throws IOException
   {
       int b1, b2, b3, b4;

       StringReader in = new StringReader(aBase64String);

      // Reads groups of four significant chars. Input may end only before a group, '=' is rejected
      // in the first two slots, and decoding stops at the first padded group, so anything after it
      // is ignored.
      while (true)
      {
          b1 = nextChar(in, true);
          if (b1 == -1)
             return;
          if (b1 == '=')
              badEncoding();

          b2 = nextChar(in, false);
          if (b2 == '=')
              badEncoding();

          b3 = nextChar(in, false);
          if (b3 == '=')
          {
              // two padding chars are supposed to be present
              if (nextChar(in, false) != '=')
                  badEncoding();

              // "xx==" carries one byte.
              write(b1, b2, out);
              return;
          }

          b4 = nextChar(in, false);
          if (b4 == '=') break; // one padding char is present

          write(b1, b2, b3, b4, out);
      }

      // Reached only for "xxx=", which carries two bytes.
      write(b1, b2, b3, out);
   }

   // ########################################################################

   private static int charValue(int c)
   {
      // '=' is not accepted here and would throw, so padding must be handled before any write.
      if ((c >= 'A') && (c <= 'Z'))
        return c - 'A';

      if ((c >= 'a') && (c <= 'z'))
        return c - 'a' + 26;

      if ((c >= '0') && (c <= '9'))
        return c - '0' + 52;

      if (c == '+')
        return 62;

      if (c == '/')
        return 63;

      throw new IllegalArgumentException(Res.formatKey("INVALID_BASE64_CHARACTER_FMT", new Object[]{new Integer(c)}));
   }

   private static void write(int b1, int b2, OutputStream out)
           throws IOException
   {
       // 6 bits of b1 and the top 2 bits of b2. Example "TQ==": (19<<2) + (16>>>4) = 76 + 1 = 77.
       out.write((charValue(b1)<<2&0xff) + (charValue(b2)>>>4&0x03)&0xff);
  }

   private static void write(int b1, int b2, int b3_not_implemented, OutputStream out)
           throws IOException
   {
       b1 = charValue(b1)&0xff;
       b2 = charValue(b2)&0xff;
       b3_not_implemented = charValue(b3_not_implemented)&0xff;

       int byte1 = (b1<<2&0xff)  + (b2>>>4&0x03)&0xff;
       // The &0xff after <<4 drops the two bits of b2 already used in byte1. Example "TWFu":
       // (22<<4 & 0xff) + (5>>>2) = 96 + 1 = 97.
       int byte2 = (b2<<4&0xff)  + (b3_not_implemented>>>2&0x0f)&0xff;

       out.write(byte1);
       out.write(byte2);
  }

   private static void write(int b1, int b2, int b3_not_implemented, int b4_not_implemented,
                            OutputStream out) throws IOException
   {
       b1 = charValue(b1)&0xff;
       b2 = charValue(b2)&0xff;
       b3_not_implemented = charValue(b3_not_implemented)&0xff;
       b4_not_implemented = charValue(b4_not_implemented)&0xff;

       // do an int for the bit shifting, but don't write it, downcast to byte...

       int byte1 = (b1<<2&0xff)          + (b2>>>4&0x03)&0xff;
       int byte2 = (b2<<4&0xff)          + (b3_not_implemented>>>2&0x0f)&0xff;
       // Low 2 bits of the third char plus all 6 of the fourth: (5<<6 & 0xff) + 46 = 64 + 46 =
       // 110.
       int byte3 = (b3_not_implemented<<6&0xff)    + (b4_not_implemented&0xff)&0xff;

       out.write(byte1);
       out.write(byte2);
       out.write(byte3);
  }

   /**
    * Skips every char valid() rejects, so CRLFs and whitespace are ignored. Returns -1 only when
    * aInFirstCtx is set, and returns '=' as itself.
    */
   private static int nextChar(Reader in, boolean aInFirstCtx)
      throws IOException
   {
      // returns next valid base64 character (or '=');
      // end of stream is only allowed at the start of a block

      int c = in.read();
      while ((c != -1) && !valid((char) c))
      {
         c = in.read();
      }
      if (c == -1 && !aInFirstCtx) badEncoding();

      return c;
   }

   private static void badEncoding()
   {
      throw new IllegalArgumentException(Res.getString("INVALID_BASE64_ENCODING"));
   }

   private static boolean valid(char c)
   {
      if (c >= 'A' && c <= 'Z')
         return true;
      else if (c >= 'a' && c <= 'z')
         return true;
      else if (c >= '0' && c <= '9')
         return true;
      else if (c == '+' || c == '/')
         return true;
      else if (c == '=')
         return true;
      else
         return false;
   }

   // ########################################################################

   private static byte[] base64tab =
   {
      'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
      'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
      'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm',
      'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
      '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '/'
   };

   /**
    * Encodes an array of bytes into an array of 4-byte Base-64
    * blocks.
    *
    * @param    aBin        binary data
    * @param    aOfst       starting offset
    * @param    aLen        length
    *
    * @return   The Base-64 encoded data
    */
   public static byte[] encodeBytes(byte[] aBin, int aOfst, int aLen)
   {
      // Four output bytes per started group of three, e.g. aLen 4 gives 6/3*4 = 8 and aLen 0 an
      // empty array. Unlike encode, no line breaks are added. aOfst + aLen must not exceed
      // aBin.length.
      final byte rc[] = new byte[(aLen + 2) / 3 * 4];

      // input index
      int o = aOfst;

      // output index
      int p = 0;

      // full 3-byte blocks
      for (int i = 0; i < (aLen / 3); i++)
      {
         byte i0 = aBin[o++];
         byte i1 = aBin[o++];
         byte i2 = aBin[o++];

         // Masking before shifting removes the sign extension that a negative byte gets when
         // promoted to int.
         rc[p++] = base64tab[((i0 & 0xfc) >> 2)];
         rc[p++] = base64tab[((i0 & 0x03) << 4) | ((i1 & 0xf0) >> 4)];
         rc[p++] = base64tab[((i1 & 0x0f) << 2) | ((i2 & 0xc0) >> 6)];
         rc[p++] = base64tab[((i2 & 0x3f))];
      }

      // trailing bytes with padding
      switch (aLen % 3)
      {
      case 1:
         {
            byte i0 = aBin[o];
            rc[p++] = base64tab[((i0 & 0xfc) >> 2)];
            // The last 2 bits of the byte are padded with four zero bits to fill the 6-bit value.
            rc[p++] = base64tab[((i0 & 0x03) << 4)];
            rc[p++] = '=';
            rc[p++] = '=';
         }
         break;

      case 2:
         {
            byte i0 = aBin[o++];
            byte i1 = aBin[o];
            rc[p++] = base64tab[((i0 & 0xfc) >> 2)];
            rc[p++] = base64tab[((i0 & 0x03) << 4) | ((i1 & 0xf0) >> 4)];
            rc[p++] = base64tab[((i1 & 0x0f) << 2)];
            rc[p++] = '=';
         }
         break;

      default:
         break;
      }

      return rc;
   }
}

/*
 * Converts between UTF-8 bytes and UTF-16 chars in both directions. The array converters
 * Utf8ToUtf16 and Utf16ToUtf8 run in two modes: with a null output array they only count the units
 * the output would need, and with an array they fill it, stopping before any character that would
 * not fit. Utf8ToString and StringToUtf8 chain the two modes, sizing an exact array on the first
 * call and filling it on the second. Utf8ToUtf16Char instead decodes one character from a stream
 * and packs a surrogate pair into one int.
 */
package com.cylavan.util;

import java.io.IOException;
import java.io.InputStream;

public final class UTF8
{
	/**
	 * Code points up to MAX_UCS2 fit in one char, those up to MAX_UTF16 need a surrogate pair, and
	 * any higher value becomes the replacement character.
	 */
	private static final int MAX_UCS2 = 0xFFFF;
	private static final int MAX_UTF16 = 0x10FFFF;
	private static final int UNICODE_REPLACEMENT_CHAR = 0xFFFD;
	private static final int UNICODE_SURROGATE_LOW_START = 0xDC00;
	private static final int UNICODE_SURROGATE_LOW_END = 0xDFFF;
	private static final int UNICODE_SURROGATE_HIGH_START = 0xD800;
	private static final int UNICODE_SURROGATE_HIGH_END = 0xDBFF;
	
	private UTF8()
	{
	}
	
	/**
	 * A first pass with a null array only counts chars, so the second pass fills an array of exact
	 * size; null input, empty input, or input with only continuation or 0xFE/0xFF bytes gives the
	 * empty string.
	 */
	public static String Utf8ToString(final byte[] stringBytes)
	{
		String result = "";
		if( stringBytes != null && stringBytes.length > 0)
		{
			final int charCount = UTF8.Utf8ToUtf16(stringBytes, null);
			if( charCount > 0 )
			{
				final char chars[] = new char[charCount];
				UTF8.Utf8ToUtf16(stringBytes, chars);
				result = new String(chars);
			}
		}
		return result; 
	}
	
	/**
	 * Reads one UTF-8 sequence and returns a single char value for code points up to 0xFFFF,
	 * otherwise the high surrogate in the upper 16 bits and the low surrogate in the lower 16; end
	 * of stream or an IOException gives -1.
	 */
	public static int Utf8ToUtf16Char(InputStream is)
	{
		try
		{
			long ch = 0;
			int extraByteCount = 0;
			
			int thisByte = is.read();
			
			// the bits that are not start of sequence or invalid
			while (((thisByte & 0xc0) == 0x80) || (thisByte == 0xfe) || (thisByte == 0xff))
			{
				thisByte = is.read();
			}
			
			// End of stream leaves the skip loop because -1 & 0xc0 is 0xc0, not 0x80, and is
			// reported here before any decoding.
			if (thisByte == -1)
			{
				return -1;
			}
			
			// The lead byte's high bits give the count of continuation bytes and its low bits
			// start the code point; e.g. 0xE2 matches 1110xxxx, so two bytes follow and ch starts
			// as 0x2.
			if ((thisByte & 0x80) == 0)
			{
				extraByteCount = 0;
				ch = thisByte;
			}
			else if ((thisByte & 0xe0) == 0xc0)
			{
				extraByteCount = 1;
				ch = thisByte & 0x1f;
			}
			else if ((thisByte & 0xf0) == 0xe0)
			{
				extraByteCount = 2;
				ch = thisByte & 0x0f;
			}
			else if ((thisByte & 0xf8) == 0xf0)
			{
				extraByteCount = 3;
				ch = thisByte & 0x07;
			}
			else if ((thisByte & 0xfc) == 0xf8)
			{
				extraByteCount = 4;
				ch = thisByte & 0x03;
			}
			else if ((thisByte & 0xfe) == 0xfc)
			{
				extraByteCount = 5;
				ch = thisByte & 0x01;
			}
			
			for (int k = 0; k < extraByteCount; k++)
			{
				thisByte = is.read();
				// Each continuation byte adds its low six bits; e.g. E2 82 AC gives ((0x2 << 6 |
				// 0x02) << 6) | 0x2C = 0x20AC.
				ch = (ch << 6) | (thisByte & 0x3f);
			}
			
			if (ch <= MAX_UCS2)
			{
				return (char) ch;
			}
			else if (ch <= MAX_UTF16)
			{
				// Example: 0x1F600 minus 0x10000 is 0xF600, so the high half is 0xD800 + 0x3D =
				// 0xD83D and the low half is 0xDC00 + 0x200 = 0xDE00.
				ch = ch - 0x10000;
				char chHi = (char) (UNICODE_SURROGATE_HIGH_START + (char) (ch >> 10));
				char chLo = (char) (UNICODE_SURROGATE_LOW_START + (char) (ch & 0x3ff));
				return (((chHi << 16) & 0xffff0000) + (chLo & 0x0000ffff));
			}
			else
			{
				return UNICODE_REPLACEMENT_CHAR;
			}
		}
		catch(IOException e)
		{
			return -1;		
		}		
	}
	
	/**
	 * Returns the chars written, or with a null utf16 the chars needed; null input returns -1.
	 * Decoding stops without error before the first character that does not fit, so a short array
	 * receives a prefix.
	 */
	public static int Utf8ToUtf16(final byte[] utf8, char[] utf16)
	{
		int index8 = 0;
		int index16 = 0;
		
		if(utf8 == null)
		{
			return -1;
		}
		
		final int length8 = utf8 == null ? 0 : utf8.length;
		final int length16 = utf16 == null ? 0 : utf16.length;
		
		while( index8 < length8 )
		{
			// A continuation byte with no lead byte before it is skipped along with any that
			// follow it, while 0xFE and 0xFF are dropped one at a time below.
			if ((utf8[index8] & 0xC0) == 0x80)
			{
				// the bits that are not start of sequence or invalid
				while ((index8 < length8) && ((utf8[index8] & 0xc0) == 0x80))
				{
					index8++;
				}
			}
			else if ((utf8[index8] & 0xFF) == 0xFE) // invalid
			{
				index8++;
			}
			else if ((utf8[index8] & 0xFF) == 0xFF) // Invalid byte sequence
			{
				index8++;
			}
			else
			{
				// The lead byte is consumed here and its pattern picks how many continuation bytes
				// to fold in, as in Utf8ToUtf16Char.
				long value = 0;
				int extraBytes = 0;
				if ((utf8[index8] & 0x80) == 0)
				{
					extraBytes = 0;
					value = utf8[index8++];
				}
				else if ((utf8[index8] & 0xe0) == 0xc0)
				{
					extraBytes = 1;
					value = utf8[index8++] & 0x1f;
				}
				else if ((utf8[index8] & 0xf0) == 0xe0)
				{
					extraBytes = 2;
					value = utf8[index8++] & 0x0f;
				}
				else if ((utf8[index8] & 0xf8) == 0xf0)
				{
					extraBytes = 3;
					value = utf8[index8++] & 0x07;
				}
				else if ((utf8[index8] & 0xfc) == 0xf8)
				{
					extraBytes = 4;
					value = utf8[index8++] & 0x03;
				}
				else if ((utf8[index8] & 0xfe) == 0xfc)
				{
					extraBytes = 5;
					value = utf8[index8++] & 0x01;
				}
				
				for (int k = 0; k < extraBytes; k++)
				{
					// A sequence cut off by the end of the input decodes to one replacement char
					// instead of reading past the array.
					if (index8 >= length8)
					{
						value = UNICODE_REPLACEMENT_CHAR;
						break;
					}
					value = (value << 6) | (utf8[index8] & 0x3f);
					index8++;
				}
				//
				// Store the value.
				//
				
				if (value <= MAX_UCS2)
				{
					if (utf16 == null) // just counting
					{
						index16 += 1;
					}
					else if (index16 < length16)
					{
						utf16[index16++] = (char) value;
					}
					else
					{
						break;
					}
				}
				else if (value > MAX_UTF16)
				{
					if (utf16 == null) // just counting
					{
						index16 += 1;
					}
					else if (index16 < length16)
					{
						utf16[index16++] = UNICODE_REPLACEMENT_CHAR;
					}
					else
					{
						break;
					}
				}
				else
				{
					if (utf16 == null) // just counting
					{
						index16 += 2;
					}
					else if (index16 < (length16 - 1))
					{
						value = value - 0x10000;
						utf16[index16] = (char) (value >> 10);
						utf16[index16++] += UNICODE_SURROGATE_HIGH_START; // high
						
						utf16[index16] = (char) (value & 0x3ff);
						utf16[index16++] += UNICODE_SURROGATE_LOW_START; // low
					}
					else
					{
						break;
					}
				}
			}
		}
		return index16;
	}
	
	/**
	 * Returns a new array with the UTF-8 encoding of the given string. The new array
	 * will be just big enough to hold the encoding of the given string. If the given
	 * string is null, the new array will always be 0 elements long.
	 */
	public static byte[] StringToUtf8(final String string)
	{
		byte returnValue[] = new byte[0];
		if (string != null && !string.equals(""))
		{
			char[] utf16Chars = new char[string.length()];
			string.getChars(0, string.length(), utf16Chars, 0);
			// The counting pass sizes the array exactly, so the fill pass never stops early.
			final int length = UTF8.Utf16ToUtf8(utf16Chars, null);
			
	    	final byte[] converted = new byte[length];
	    	UTF8.Utf16ToUtf8(utf16Chars, converted);
	    	returnValue = converted;
		}

		return returnValue;
	}
	
	/**
	 * Returns the bytes written, or with a null utf8 the bytes needed; a null utf16 returns -1.
	 * Each branch checks room for the whole encoding before writing, so a short output ends on a
	 * character boundary.
	 */
	public static int Utf16ToUtf8(char[] utf16, byte[] utf8)
	{
		if (utf16 == null)
		{
			return -1;
		}
		int index8 = 0;
		int index16 = 0;
		
		final int length16 = utf16.length;
		final int length8 = utf8 == null ? 0 : utf8.length;
		
		while (index16 < length16)
		{
			if ((utf16[index16] & 0xFF80) == 0) // 1 byte
			{
				if (utf8 != null)
				{
					if (index8 + 1 > length8)
					{
						break;
					}
					utf8[index8] = (byte) (utf16[index16]);
				}
				index8++;
				++index16;
			}
			else if ((utf16[index16] & 0xf800) == 0) // 2 bytes
			{
				if (utf8 != null)
				{
					if (index8 + 2 > length8)
					{
						break;
					}
					
					// Example: 0xE9 becomes 0xC0 | 0x03 = C3, then 0x80 | 0x29 = A9.
					utf8[index8] = (byte) ((0xc0 | (utf16[index16] >> 6)));
					index8++;
					utf8[index8] = (byte) (0x80 | (utf16[index16] & 0x3f));
					index8++;
				}
				else
				{
					index8 += 2;
				}
				++index16;
			}
			
			else if ((utf16[index16] >= UNICODE_SURROGATE_HIGH_START && utf16[index16] <= UNICODE_SURROGATE_HIGH_END) // 4, 5 or 6 bytes
			&& (index16 + 2 <= length16) && (utf16[index16 + 1] >= UNICODE_SURROGATE_LOW_START && utf16[index16 + 1] <= UNICODE_SURROGATE_LOW_END))
			{
				// Only a high surrogate followed by a low one is combined; e.g. D83D DE00 gives
				// (0x3D << 10) + 0x200 + 0x10000 = 0x1F600, encoded as F0 9F 98 80.
				long code_value = (utf16[index16] - UNICODE_SURROGATE_HIGH_START) << 10;
				code_value += (utf16[index16 + 1] - UNICODE_SURROGATE_LOW_START) + 0x10000;
				if (code_value < 0x200000) // 4 bytes
				{
					if (utf8 != null)
					{
						if (index8 + 4 > length8)
						{
							break;
						}
						
						utf8[index8] = (byte) (0xf0L | (code_value >> 18));
						index8++;
						utf8[index8] = (byte) (0x80L | ((code_value >> 12) & 0x3f));
						index8++;
						utf8[index8] = (byte) (0x80L | ((code_value >> 6) & 0x3f));
						index8++;
						utf8[index8] = (byte) (0x80L | (code_value & 0x3f));
						index8++;
					}
					else
					{
						index8 += 4;
					}
					index16 += 2;
				}
				else if (code_value < 0x4000000) // 5 bytes
				{
					if (utf8 != null)
					{
						if (index8 + 5 > length8)
						{
							break;
						}
						
						utf8[index8] = (byte) (0xf8L | (code_value >> 24));
						index8++;
						utf8[index8] = (byte) (0x80L | ((code_value >> 18) & 0x3f));
						index8++;
						utf8[index8] = (byte) (0x80L | ((code_value >> 12) & 0x3f));
						index8++;
						utf8[index8] = (byte) (0x80L | ((code_value >> 6) & 0x3f));
						index8++;
						utf8[index8] = (byte) (0x80L | (code_value & 0x3f));
						index8++;
					}
					else
					{
						index8 += 5;
					}
					index16 += 2;
				}
				else
				// 6 bytes
				{
					if (utf8 != null)
					{
						if (index8 + 6 > length8)
						{
							break;
						}
						
						utf8[index8] = (byte) (0xfc | (code_value >> 30));
						index8++;
						utf8[index8] = (byte) (0x80l | ((code_value >> 24) & 0x3f));
						index8++;
						utf8[index8] = (byte) (0x80l | ((code_value >> 18) & 0x3f));
						index8++;
						utf8[index8] = (byte) (0x80l | ((code_value >> 12) & 0x3f));
						index8++;
						utf8[index8] = (byte) (0x80l | ((code_value >> 6) & 0x3f));
						index8++;
						utf8[index8] = (byte) (0x80l | (code_value & 0x3f));
						index8++;
					}
					else
					{
						index8 += 6;
					}
					index16 += 2;
				}
			}
			else
			{
				// Other chars, including a surrogate without a partner, take three bytes; e.g.
				// 0x20AC becomes E2 82 AC.
				if (utf8 != null)
				{
					if (index8 + 3 > length8) // 3 bytes
					{
						break;
					}
					utf8[index8] = (byte) (0xe0 | (utf16[index16] >> 12));
					index8++;
					utf8[index8] = (byte) (0x80 | ((utf16[index16] >> 6) & 0x3f));
					index8++;
					utf8[index8] = (byte) (0x80 | (utf16[index16] & 0x3f));
					index8++;
				}
				else
				{
					index8 += 3;
				}
				++index16;
			}
		}
		return index8;
	}
}

package com.cylavan.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on in GUID (text forms and the memory byte order Command.writeGUID puts
 * on the wire), MD5 (digest, hex form, streaming over several buffers), ISO8601 (GMT text,
 * offsets, the exception Coerce catches to fall back to the locale format) and FileUtils' pattern
 * lists (split at ';', a quoted pattern kept whole).
 */
class UtilRulesTest
{
	@Test
	void guidTextFormsAndByteOrder()
	{
		GUID g = new GUID("8202F936-D901-11D0-95F8-0060976EA26D");
		// Memory order: first three groups little-endian, the last 8 bytes as written.
		assertArrayEquals(new byte[] { 0x36, (byte)0xF9, 0x02, (byte)0x82, 0x01, (byte)0xD9, (byte)0xD0, 0x11,
			(byte)0x95, (byte)0xF8, 0x00, 0x60, (byte)0x97, 0x6E, (byte)0xA2, 0x6D }, g.getData());
		assertEquals("36F9028201D9D01195F80060976EA26D", g.getByteString());
		assertEquals("8202F936-D901-11D0-95F8-0060976EA26D", g.toString());
		// Braces, white space and lower case; the byte string form (Platform's work station id) reads back.
		assertEquals(g, new GUID(" {8202f936-d901-11d0-95f8-0060976ea26d} "));
		assertEquals(g, new GUID(g.getByteString().toLowerCase()));
		GUID r = new GUID();
		assertEquals(r, new GUID(r.toString()));
		assertEquals(r, new GUID(r.getData()));
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
			() -> new GUID("8202F936+D901-11D0-95F8-0060976EA26D"));
		assertEquals("\"8202F936+D901-11D0-95F8-0060976EA26D\" is not a GUID.", e.getMessage());
		assertThrows(IllegalArgumentException.class, () -> new GUID("8202F936D90111D095F80060976EA26"));
		assertThrows(IllegalArgumentException.class, () -> new GUID("8202F936D90111D095F80060976EA2XY"));
	}

	@Test
	void md5DigestHexAndStream() throws Exception
	{
		MD5 m = new MD5();
		m.computeBufferMD5("abc".getBytes(StandardCharsets.US_ASCII));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", m.toHexString());
		assertEquals(m, new MD5("900150983CD24FB0D6963F7D28E17F72"));
		assertEquals(m, new MD5(m.getData()));
		// Streaming over more than one 64 KiB buffer gives the digest of the whole and the byte count.
		byte[] big = new byte[200001];
		for (int i = 0; i < big.length; i++)
			big[i] = (byte)(i * 31 + (i >> 9));
		MD5 whole = new MD5();
		whole.computeBufferMD5(big);
		MD5 streamed = new MD5();
		assertEquals(big.length, streamed.computeStreamMD5(new ByteArrayInputStream(big)));
		assertEquals(whole, streamed);
		assertEquals(0, streamed.computeStreamMD5(new ByteArrayInputStream(new byte[0])));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", streamed.toHexString());
		assertThrows(IllegalArgumentException.class, () -> new MD5("900150983cd24fb0d6963f7d28e17f7"));
	}

	@Test
	void iso8601GmtOffsetsAndBadText()
	{
		long t = 1205486813589L; // 2008-03-14T09:26:53.589Z
		assertEquals("2008-03-14T09:26:53.589Z", ISO8601.toGMTString(t));
		assertEquals(t, ISO8601.parse(ISO8601.toGMTString(t)));
		assertEquals(t, ISO8601.parse("2008-03-14T10:26:53.589+01:00"));
		assertEquals(t, ISO8601.parse("2008-03-14T09:26:53.589"));
		assertEquals(1205452800000L, ISO8601.parse("2008-03-14"));
		// Coerce catches IllegalArgumentException to try the locale format next.
		assertThrows(IllegalArgumentException.class, () -> ISO8601.parse("3/14/08 9:26 AM"));
		assertThrows(IllegalArgumentException.class, () -> ISO8601.parse(""));
		assertThrows(IllegalArgumentException.class, () -> ISO8601.parse("2008-03-14T09:26:53Zjunk"));
	}

	@Test
	void aPatternListSplitsAtSemicolonsOutsideQuotes()
	{
		assertTrue(FileUtils.matchPatternList("a.tmp", "*.obj;*.tmp", false));
		assertArrayEquals(new String[] { "a;b.txt", "*.obj" }, FileUtils.parsePatternList("\"a;b.txt\";*.obj"));
	}
}

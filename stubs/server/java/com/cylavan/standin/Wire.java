/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): the packet
 * format of the server's binary protocol, as the SDK's Server.TcpIpConnection.BinaryCommand and
 * Command.CommandFile write and read it.
 */
package com.cylavan.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * One message each way, all numbers little-endian:
 * <pre>
 * request  = 5 ints outside any packet: session tag, client timestamp, flags, key ID, 0;
 *            then packets until one has ENDOFDATA. Their data, inflated as one zlib stream when
 *            the flags have COMPACTED (1), is: ushort protocol revision, GUID session ID,
 *            uint connect ID (view session), uint component ID (route service in the high 16 bits,
 *            object/class ID in the low 16), uint command ID, double command time, uint command
 *            user ID, then the command's own arguments.
 * packet   = int signature 0x6E616C41, int packet size (<= 65536), int data size, int flags
 *            (1 COMPACTED, 2 ENCRYPTED, 8 ENDOFDATA, 0x10000000 EXCEPTION), then the data. When
 *            the request flags have ENCRYPTED (2), each non-empty packet's data (compressed first)
 *            is encrypted on its own (see Encryption), and so is the reply's, but an error's.
 * reply    = packets with the values the command pops, compressed as one zlib stream when the
 *            request was; when the request flags have 0x100 (connected) two ints follow: server
 *            thread ID, 0. An empty reply is one empty ENDOFDATA packet.
 * error    = instead of the reply, one uncompressed packet flagged EXCEPTION|ENDOFDATA: string
 *            exception class, string module, int error code, boolean internal error, int context
 *            ID, double version (time), string message, int count, count x (string name, Variant).
 * GUID     = uint, ushort, ushort, 8 raw bytes: the 16 bytes in memory order.
 * string   = int length, UTF-8 bytes;  boolean = int 0/1;  time = double OA date (UTC days since
 *            1899-12-30);  blob / raw = int length, bytes;  Variant = int tag, value (0 empty,
 *            1 int, 2 double, 3 time, 4 string, 5 long, 6 bytes, 7 int array, 8 Variant array).
 * </pre>
 */
final class Wire
{
	static final int SIGNATURE = 0x6E616C41;
	static final int PKT_COMPACTED = 1, PKT_ENCRYPTED = 2, PKT_END = 8, PKT_EXCEPTION = 0x10000000;
	static final int FLAG_COMPACTED = 1, FLAG_ENCRYPTED = 2, FLAG_CONNECTED = 0x100;
	/** The request flag of a bulk command (CommandMacro.isBulkCommand): int n, then n times the command's arguments. */
	static final int FLAG_BULK = 0x100000;
	static final int MAX_PACKET = 65536;

	private Wire() {}

	/** A Variant's time value (OA date), told apart from a double. */
	static final class Time
	{
		final double oa;
		Time(double oa)			{ this.oa = oa; }
		static Time now()		{ return fromMillis(System.currentTimeMillis()); }
		static Time fromMillis(long ms)	{ return new Time((ms + 2209161600000L) / 86400000d); }
		public String toString()	{ return Double.toString(oa); }
	}

	private static int readIntRaw(DataInputStream in) throws IOException
	{
		return Integer.reverseBytes(in.readInt());
	}

	/**
	 * A request read off the socket: its header fields and a cursor over its argument bytes.
	 */
	static final class Request
	{
		int sessionTag, timestamp, flags, keyID;
		short revision;
		byte[] sessionID;
		int connectID, componentID, commandID, commandUserID;
		double commandTime;
		private byte[] m_data;
		private int m_pos;

		/**
		 * Reads one request; null at the end of the stream before a request starts. Packets flagged
		 * ENCRYPTED are decrypted with the keys exchanged on the connection (null: none).
		 */
		static Request read(InputStream stream, Encryption keys) throws IOException
		{
			DataInputStream in = new DataInputStream(stream);
			int first = in.read();
			if (first < 0)
				return null;
			Request r = new Request();
			byte[] rest = new byte[3];
			in.readFully(rest);
			r.sessionTag = first | (rest[0] & 0xff) << 8 | (rest[1] & 0xff) << 16 | (rest[2] & 0xff) << 24;
			r.timestamp = readIntRaw(in);
			r.flags = readIntRaw(in);
			r.keyID = readIntRaw(in);
			readIntRaw(in);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int pktFlags;
			do
			{
				if (readIntRaw(in) != SIGNATURE)
					throw new IOException("bad packet signature");
				int size = readIntRaw(in);
				readIntRaw(in);
				pktFlags = readIntRaw(in);
				if (size < 0 || size > MAX_PACKET)
					throw new IOException("bad packet size " + size);
				byte[] buf = new byte[size];
				in.readFully(buf);
				if ((pktFlags & PKT_ENCRYPTED) != 0)
					buf = decrypt(buf, keys, r.keyID);
				data.write(buf);
			}
			while ((pktFlags & PKT_END) == 0);
			r.m_data = (r.flags & FLAG_COMPACTED) != 0 ? inflate(data.toByteArray()) : data.toByteArray();
			r.revision = r.readShort();
			r.sessionID = r.readGUID();
			r.connectID = r.readInt();
			r.componentID = r.readInt();
			r.commandID = r.readInt();
			r.commandTime = r.readDouble();
			r.commandUserID = r.readInt();
			return r;
		}

		private static byte[] decrypt(byte[] packet, Encryption keys, int keyID) throws IOException
		{
			if (keys == null || !keys.isReady() || keys.keyID != keyID)
				throw new IOException("encrypted packet under key ID " + keyID + ", for which no keys were exchanged");
			try
			{
				return keys.decrypt(packet);
			}
			catch (GeneralSecurityException e)
			{
				throw new IOException(e);
			}
		}

		private static byte[] inflate(byte[] z) throws IOException
		{
			if (z.length == 0)
				return z;
			Inflater inf = new Inflater(false);
			inf.setInput(z);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[65536];
			try
			{
				while (!inf.finished() && !inf.needsInput())
					out.write(buf, 0, inf.inflate(buf));
			}
			catch (DataFormatException e)
			{
				throw new IOException(e);
			}
			finally
			{
				inf.end();
			}
			return out.toByteArray();
		}

		/** The service (route component) of the command: the high 16 bits of the component ID. */
		int service()	{ return componentID & 0xffff0000; }
		/** The object or class ID the command is sent for: the low 16 bits of the component ID. */
		int objectID()	{ return componentID & 0xffff; }
		int remaining()	{ return m_data.length - m_pos; }
		/** How many times a command's arguments follow: int n with the bulk flag, else once. */
		int bulkCount() throws IOException	{ return (flags & FLAG_BULK) != 0 ? readInt() : 1; }

		private void need(int n) throws IOException
		{
			if (m_pos + n > m_data.length)
				throw new IOException("request ends early: " + n + " bytes wanted at " + m_pos + " of " + m_data.length);
		}

		byte[] readRaw(int n) throws IOException
		{
			need(n);
			byte[] b = new byte[n];
			System.arraycopy(m_data, m_pos, b, 0, n);
			m_pos += n;
			return b;
		}

		int readInt() throws IOException
		{
			need(4);
			int v = (m_data[m_pos] & 0xff) | (m_data[m_pos + 1] & 0xff) << 8 | (m_data[m_pos + 2] & 0xff) << 16 | (m_data[m_pos + 3] & 0xff) << 24;
			m_pos += 4;
			return v;
		}

		short readShort() throws IOException
		{
			need(2);
			short v = (short)((m_data[m_pos] & 0xff) | (m_data[m_pos + 1] & 0xff) << 8);
			m_pos += 2;
			return v;
		}

		long readLong() throws IOException
		{
			long lo = readInt() & 0xffffffffL;
			return lo | ((long)readInt()) << 32;
		}

		double readDouble() throws IOException	{ return Double.longBitsToDouble(readLong()); }
		boolean readBoolean() throws IOException	{ return readInt() != 0; }
		byte[] readGUID() throws IOException		{ return readRaw(16); }
		byte[] readBlob() throws IOException		{ return readRaw(readInt()); }

		String readString() throws IOException
		{
			int n = readInt();
			return n <= 0 ? "" : new String(readRaw(n), StandardCharsets.UTF_8);
		}

		String[] readStringArray() throws IOException
		{
			String[] a = new String[readInt()];
			for (int i = 0; i < a.length; i++)
				a[i] = readString();
			return a;
		}

		int[] readIntArray() throws IOException
		{
			int[] a = new int[readInt()];
			for (int i = 0; i < a.length; i++)
				a[i] = readInt();
			return a;
		}

		String[] readLocale() throws IOException
		{
			return new String[] {readString(), readString(), readString()};
		}

		/** A Variant as a Java value: null, Integer, Double, Time, String, Long, byte[], int[], Object[]. */
		Object readVariant() throws IOException
		{
			return readVariantData(readInt());
		}

		Object readVariantData(int tag) throws IOException
		{
			switch (tag)
			{
			case 0:	return null;
			case 1:	return readInt();
			case 2:	return readDouble();
			case 3:	return new Time(readDouble());
			case 4:	return readString();
			case 5:	return readLong();
			case 6:	return readBlob();
			case 7:	return readIntArray();
			case 8:
				Object[] a = new Object[readInt()];
				for (int i = 0; i < a.length; i++)
					a[i] = readVariant();
				return a;
			default:
				throw new IOException("unknown Variant tag " + tag);
			}
		}

		/**
		 * A stream as Command.writeFileStream sends it: long -1, long size, then chunks (int length,
		 * bytes) up to int -1.
		 */
		byte[] readFileStream() throws IOException
		{
			readLong();
			readLong();
			return readStream();
		}

		/** A stream as Command.writeStream sends it: chunks (int length, bytes) up to int -1. */
		byte[] readStream() throws IOException
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int n = readInt(); n != -1; n = readInt())
				out.write(readRaw(n));
			return out.toByteArray();
		}

		/** Named values as PropertyValues.writeGuts writes them: int n, n x (string name, Variant). */
		Map<String, Object> readNamedValues() throws IOException
		{
			Map<String, Object> values = new LinkedHashMap<>();
			for (int n = readInt(); n > 0; n--)
				values.put(readString(), readVariant());
			return values;
		}
	}

	/**
	 * A reply being built: the values the client's pop reads, in order.
	 */
	static final class Reply
	{
		private final ByteArrayOutputStream m_out = new ByteArrayOutputStream();

		Reply raw(byte[] b)			{ m_out.write(b, 0, b.length); return this; }

		Reply writeInt(int v)
		{
			m_out.write(v);
			m_out.write(v >>> 8);
			m_out.write(v >>> 16);
			m_out.write(v >>> 24);
			return this;
		}

		Reply writeShort(int v)
		{
			m_out.write(v);
			m_out.write(v >>> 8);
			return this;
		}

		Reply writeLong(long v)		{ writeInt((int)v); return writeInt((int)(v >>> 32)); }
		Reply writeDouble(double v)	{ return writeLong(Double.doubleToLongBits(v)); }
		Reply writeTime(Time t)		{ return writeDouble(t.oa); }
		Reply writeBoolean(boolean v)	{ return writeInt(v ? 1 : 0); }
		Reply writeGUID(byte[] g)	{ return raw(g); }
		Reply writeBlob(byte[] b)	{ writeInt(b.length); return raw(b); }

		Reply writeString(String s)
		{
			byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
			return writeBlob(b);
		}

		Reply writeStringArray(String[] a)
		{
			writeInt(a.length);
			for (String s : a)
				writeString(s);
			return this;
		}

		Reply writeIntArray(int[] a)
		{
			writeInt(a.length);
			for (int v : a)
				writeInt(v);
			return this;
		}

		Reply writeLocale(String[] l)
		{
			for (int i = 0; i < 3; i++)
				writeString(l == null || l.length <= i ? "" : l[i]);
			return this;
		}

		/** Named values as PropertyValues.readGuts reads them: int n, n x (string name, Variant). */
		Reply writeNamedValues(Map<String, ?> values)
		{
			writeInt(values.size());
			for (Map.Entry<String, ?> e : values.entrySet())
				writeString(e.getKey()).writeVariant(e.getValue());
			return this;
		}

		/** The Variant tag of a Java value (see Request.readVariant). */
		static int tag(Object v)
		{
			if (v == null)				return 0;
			if (v instanceof Integer)	return 1;
			if (v instanceof Boolean)	return 1;
			if (v instanceof Double)	return 2;
			if (v instanceof Time)		return 3;
			if (v instanceof String)	return 4;
			if (v instanceof Long)		return 5;
			if (v instanceof byte[])	return 6;
			if (v instanceof int[])		return 7;
			if (v instanceof Object[])	return 8;
			throw new IllegalArgumentException("no Variant for " + v.getClass());
		}

		Reply writeVariant(Object v)
		{
			writeInt(tag(v));
			return writeVariantData(v);
		}

		Reply writeVariantData(Object v)
		{
			switch (tag(v))
			{
			case 0:	return this;
			case 1:	return writeInt(v instanceof Boolean ? (((Boolean)v) ? 1 : 0) : (Integer)v);
			case 2:	return writeDouble((Double)v);
			case 3:	return writeTime((Time)v);
			case 4:	return writeString((String)v);
			case 5:	return writeLong((Long)v);
			case 6:	return writeBlob((byte[])v);
			case 7:	return writeIntArray((int[])v);
			default:
				Object[] a = (Object[])v;
				writeInt(a.length);
				for (Object o : a)
					writeVariant(o);
				return this;
			}
		}

		int size()		{ return m_out.size(); }
		byte[] bytes()	{ return m_out.toByteArray(); }
	}

	/**
	 * Sends a reply (or, with exception set, an error) as packets.
	 */
	static void send(OutputStream out, byte[] body, boolean compress, boolean exception) throws IOException
	{
		send(out, body, compress, exception, null);
	}

	/**
	 * Sends a reply as packets; with keys (the reply to an encrypted request) each packet's data
	 * but an error's is encrypted, each packet keeping room for one cipher block to grow by.
	 */
	static void send(OutputStream out, byte[] body, boolean compress, boolean exception, Encryption keys) throws IOException
	{
		byte[] data = body;
		int flags = 0;
		if (exception)
			flags = PKT_EXCEPTION;
		else if (compress && body.length > 0)
		{
			Deflater def = new Deflater(Deflater.BEST_COMPRESSION, false);
			def.setInput(body);
			def.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[65536];
			while (!def.finished())
				z.write(buf, 0, def.deflate(buf));
			def.end();
			data = z.toByteArray();
			flags = PKT_COMPACTED;
		}
		if (exception)
			keys = null;
		int pos = 0;
		do
		{
			int n = Math.min(MAX_PACKET - (keys != null ? keys.blockLength() : 0), data.length - pos);
			boolean last = pos + n == data.length;
			byte[] packet = Arrays.copyOfRange(data, pos, pos + n);
			try
			{
				if (keys != null && n > 0)
					packet = keys.encrypt(packet);
			}
			catch (GeneralSecurityException e)
			{
				throw new IOException(e);
			}
			writeIntRaw(out, SIGNATURE);
			writeIntRaw(out, packet.length);
			writeIntRaw(out, n);
			writeIntRaw(out, flags | (last ? PKT_END : 0) | (keys != null && n > 0 ? PKT_ENCRYPTED : 0));
			out.write(packet);
			pos += n;
		}
		while (pos < data.length);
		out.flush();
	}

	private static void writeIntRaw(OutputStream out, int v) throws IOException
	{
		out.write(v);
		out.write(v >>> 8);
		out.write(v >>> 16);
		out.write(v >>> 24);
	}
}

/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): the
 * server's side of the key exchange that the SDK's Connection.enableEncryption starts, and the
 * packet cipher agreed in it, as JCEEncryptContext works them on the client side (the JDK's RSA,
 * RC2 and RC4).
 */
package com.cylavan.standin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.cylavan.standin.StandInServer.Fault;

/**
 * One key exchange and its keys. Keys go in CryptoAPI blobs: a public key is 06 02 00 00, 00 A4
 * 00 00, "RSA1", int modulus bits, int exponent, the modulus (little-endian); a session key is
 * 01 02 00 00, int algorithm (CALG_RC4 0x6801, CALG_RC2 0x6602), 00 A4 00 00, then the key
 * encrypted with the other side's public key (RSA, PKCS #1 v1.5), its bytes reversed. Each side
 * makes a 40-bit session key; the client's encrypts the requests, the server's the replies, each
 * padded with zeros to 16 bytes, the cipher started afresh for each packet.
 */
final class Encryption
{
	/** Server.EncryptionAlgorithm IDs: RC4, RC2-ECB, RC2-CBC. */
	private static final int RC4 = 1, RC2_ECB = 2, RC2_CBC = 3;
	private static final byte[] PUBLIC_KEY_BLOB = {6, 2, 0, 0, 0, (byte)0xa4, 0, 0, 'R', 'S', 'A', '1'};

	/** The logon the keys were exchanged for: the key ID of the encrypted requests. */
	final int keyID;
	private final int m_algorithm;
	private final KeyPair m_serverKeys;
	private final PublicKey m_clientPublicKey;
	private final byte[] m_serverKey = new byte[5];
	private byte[] m_clientKey;

	/**
	 * Connection.CmdBeginKeyExchange: in int login ID, int algorithm, int key bits, blob client
	 * public key; out blob server public key, blob server session key.
	 */
	static void begin(Session s, Wire.Request in, Wire.Reply out) throws java.io.IOException
	{
		int loginID = in.readInt(), algorithm = in.readInt(), bits = in.readInt();
		byte[] clientKey = in.readBlob();
		if (loginID != s.loginID)
			throw new Fault("CStSecurityException", 1, "No logon was begun with ID " + loginID + ".");
		if (algorithm < RC4 || algorithm > RC2_CBC || bits != 40)
			throw new Fault("CStSecurityException", 1, "The stand-in server does not encrypt with algorithm " + algorithm + " and " + bits + "-bit keys.");
		try
		{
			Encryption e = new Encryption(loginID, algorithm, clientKey);
			byte[] sessionKey = rsa(Cipher.ENCRYPT_MODE, e.m_clientPublicKey, e.m_serverKey);
			out.writeBlob(e.publicKeyBlob()).writeBlob(concat(new byte[] {1, 2, 0, 0, (byte)(algorithm == RC4 ? 1 : 2), (byte)(algorithm == RC4 ? 0x68 : 0x66), 0, 0, 0, (byte)0xa4, 0, 0}, sessionKey));
			s.encryption = e;
		}
		catch (GeneralSecurityException | RuntimeException x)
		{
			throw new Fault("CStSecurityException", 1, "The client's public key could not be used: " + x);
		}
	}

	/**
	 * Connection.CmdEndKeyExchange: in int login ID, blob client session key, blob client hash;
	 * out blob server hash. From the next command on, the connection's packets are encrypted.
	 */
	static void end(Session s, Wire.Request in, Wire.Reply out) throws java.io.IOException
	{
		int loginID = in.readInt();
		byte[] sessionKey = in.readBlob(), clientHash = in.readBlob();
		Encryption e = s.encryption;
		if (e == null || e.keyID != loginID || e.m_clientKey != null)
			throw new Fault("CStSecurityException", 1, "No key exchange was begun for logon " + loginID + ".");
		byte[] serverKey = reversed(e.m_serverKey);
		try
		{
			e.m_clientKey = rsa(Cipher.DECRYPT_MODE, e.m_serverKeys.getPrivate(), Arrays.copyOfRange(sessionKey, 12, sessionKey.length));
			if (!Arrays.equals(clientHash, md5(serverKey, "CylaVan Client", "CylaVan Server", "phase 3")))
				throw new GeneralSecurityException("the client's hash does not match the server's session key");
			out.writeBlob(md5(concat(reversed(e.m_clientKey), serverKey), "CylaVan Client", "CylaVan Server", "phase 2"));
		}
		catch (GeneralSecurityException | RuntimeException x)
		{
			s.encryption = null;
			throw new Fault("CStSecurityException", 1, "The key exchange failed: " + x);
		}
	}

	private Encryption(int loginID, int algorithm, byte[] clientPublicKey) throws GeneralSecurityException
	{
		keyID = loginID;
		m_algorithm = algorithm;
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(512);
		m_serverKeys = g.generateKeyPair();
		new SecureRandom().nextBytes(m_serverKey);
		if (!Arrays.equals(Arrays.copyOf(clientPublicKey, 12), PUBLIC_KEY_BLOB))
			throw new GeneralSecurityException("not a CryptoAPI RSA public key blob");
		int bits = readInt(clientPublicKey, 12);
		BigInteger exponent = BigInteger.valueOf(readInt(clientPublicKey, 16) & 0xffffffffL);
		BigInteger modulus = new BigInteger(1, reversed(Arrays.copyOfRange(clientPublicKey, 20, 20 + bits / 8)));
		m_clientPublicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
	}

	/** Whether the exchange is complete, so packets can be encrypted. */
	boolean isReady()
	{
		return m_clientKey != null;
	}

	/** The room a packet keeps for the growth of its data: one block of RC2, none for RC4. */
	int blockLength()
	{
		return m_algorithm == RC4 ? 0 : 8;
	}

	/** A request packet's data, decrypted with the client's key. */
	byte[] decrypt(byte[] data) throws GeneralSecurityException
	{
		return packetCipher(Cipher.DECRYPT_MODE, m_clientKey).doFinal(data);
	}

	/** A reply packet's data, encrypted with the server's key. */
	byte[] encrypt(byte[] data) throws GeneralSecurityException
	{
		return packetCipher(Cipher.ENCRYPT_MODE, m_serverKey).doFinal(data);
	}

	private Cipher packetCipher(int mode, byte[] key) throws GeneralSecurityException
	{
		String name = m_algorithm == RC4 ? "ARCFOUR" : "RC2";
		Cipher c = Cipher.getInstance(m_algorithm == RC4 ? name : m_algorithm == RC2_ECB ? "RC2/ECB/PKCS5Padding" : "RC2/CBC/PKCS5Padding");
		AlgorithmParameterSpec params = m_algorithm == RC4 ? null : m_algorithm == RC2_ECB ? new RC2ParameterSpec(40) : new RC2ParameterSpec(40, new byte[8]);
		c.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), name), params);
		return c;
	}

	/** RSA with PKCS #1 v1.5 padding; the blob's bytes are in reverse order. */
	private static byte[] rsa(int mode, java.security.Key key, byte[] data) throws GeneralSecurityException
	{
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(mode, key);
		return mode == Cipher.ENCRYPT_MODE ? reversed(c.doFinal(data)) : c.doFinal(reversed(data));
	}

	private byte[] publicKeyBlob()
	{
		RSAPublicKey k = (RSAPublicKey)m_serverKeys.getPublic();
		byte[] modulus = reversed(k.getModulus().toByteArray());
		int bytes = (k.getModulus().bitLength() + 7) / 8;
		int e = k.getPublicExponent().intValue();
		return concat(PUBLIC_KEY_BLOB, new byte[] {(byte)(bytes * 8), (byte)(bytes * 8 >>> 8), 0, 0, (byte)e, (byte)(e >>> 8), (byte)(e >>> 16), (byte)(e >>> 24)},
			Arrays.copyOf(modulus, bytes));
	}

	private static byte[] md5(byte[] keys, String... texts) throws GeneralSecurityException
	{
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(keys);
		for (String t : texts)
			md5.update(t.getBytes(StandardCharsets.ISO_8859_1));
		return md5.digest();
	}

	private static int readInt(byte[] b, int at)
	{
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
	}

	private static byte[] reversed(byte[] b)
	{
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = b[b.length - 1 - i];
		return r;
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.writeBytes(p);
		return out.toByteArray();
	}
}

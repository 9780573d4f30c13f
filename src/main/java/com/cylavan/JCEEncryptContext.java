/*
 * Sets up the encrypted channel between the two sides. An RSA key pair is loaded from a key file,
 * or generated and saved there. Each side exchanges RSA public keys as little-endian blobs, then
 * sends its own 40-bit RC4 or RC2 session key encrypted under the other side's RSA key. The code
 * needs this call order: beginKeyExchange, generateSessionKey, importCAPIPublicKey before
 * exportSessionKeyToCAPI, importCAPISessionKey, the MD5 hash checks, then endKeyExchange before
 * encrypt and decrypt. Errors from the crypto libraries are rethrown as protocol exceptions.
 */
package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.MD5;
import com.cylavan.util.Platform;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * This class represents a set of parameter used to encrypt the
 * data stream between the client and the server.
 */
class JCEEncryptContext implements EncryptContext {
	// The algorithm and provider to use at the first rendezvous.
	private static final String RSA_ALG = "RSA/ECB/PKCS#1";
	/**
	 * Every cipher, key generator and key pair generator in this class is looked up under this
	 * provider, which the static block registers.
	 */
	private static final String PROVIDER_NAME = "ISNetworks";
	/**
	 * The two label strings are mixed into both MD5 handshake hashes, one byte per character, by
	 * convert.
	 */
	private static final String CYLAVAN_SERVER = "CylaVan Server";
	private static final String CYLAVAN_CLIENT = "CylaVan Client";

	/**
	 * One cipher object serves both directions; encrypt and decrypt re-initialise it on every call
	 * with the matching key.
	 */
	private javax.crypto.Cipher m_datacipher;
	/**
	 * Stays null for RC4; for RC2 it holds the effective key bits, plus a zero IV in CBC mode.
	 */
	private AlgorithmParameterSpec m_dataCipherParam;

	/**
	 * Local RSA pair, loaded or created by ensureKeyPair. The private half decrypts the peer's
	 * session key.
	 */
	private RSAPublicKey m_publicKey;
	private RSAPrivateKey m_privateKey;

	/**
	 * Key this side generates and encrypts with. endKeyExchange replaces it with the 16-byte
	 * padded form.
	 */
	private SecretKey m_mysessionkey;
	private byte[] m_mysessionkeydata;

	/**
	 * Peer's public key, set by importCAPIPublicKey and used only to encrypt m_mysessionkeydata
	 * for export.
	 */
	private RSAPublicKey m_serverPublicKey;

	/**
	 * Peer's session key, recovered by importCAPISessionKey and used by decrypt.
	 */
	private SecretKey m_othersessionkey;
	private byte[] m_othersessionkeydata;

	/**
	 * Stays 0 until beginKeyExchange, which accepts only 40.
	 */
	private int m_keyBitCount = 0;
	private Server.EncryptionAlgorithm m_algID;

	static {
		// The provider class is loaded by reflection. A failure is thrown during class
		// initialisation, so the class is unusable without that provider.
		try {
			Provider p = (Provider) Class.forName("com.isnetworks.provider.jce.ISNetworksProvider").newInstance();
			Security.addProvider(p);
		} catch (Throwable e) {
			throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.toString());
		}
	}

	public JCEEncryptContext() {
		m_datacipher = null;
		m_dataCipherParam = null;

		m_publicKey = null;
		m_privateKey = null;

		m_mysessionkey = null;
		m_mysessionkeydata = null;

		m_serverPublicKey = null;
		m_othersessionkey = null;
		m_othersessionkeydata = null;

		m_keyBitCount = 0;
		m_algID = null;
	}

	/**
	 * Encrypts in place with this side's key. Because the cipher is re-initialised each call,
	 * every message starts again from the zero IV. The return value is the byte count written, and
	 * RC2 padding can grow it: 16 input bytes become 24. The array must have room for that.
	 */
	public int encrypt(byte[] data, int dataLen, int bufferLen) {
		try {
			m_datacipher.init(javax.crypto.Cipher.ENCRYPT_MODE, m_mysessionkey, m_dataCipherParam);

			return m_datacipher.doFinal(data, 0, dataLen, data, 0);
		} catch (Throwable e) {
			throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.toString());
		}
	}

	/**
	 * Decrypts in place with the peer's key. For RC2 the returned length is dataLen minus the
	 * removed padding.
	 */
	public int decrypt(byte[] data, int dataLen) {
		try {
			m_datacipher.init(javax.crypto.Cipher.DECRYPT_MODE, m_othersessionkey, m_dataCipherParam);
			return m_datacipher.doFinal(data, 0, dataLen, data, 0);
		} catch (Throwable e) {
			throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.toString());
		}
	}

	/**
	 * RC4 is a stream cipher, so it reports 0. Every other algorithm, including a null m_algID,
	 * reports the 8-byte RC2 block.
	 */
	public int getBlockLength() {
		return (m_algID == Server.EncryptionAlgorithm.RC4) ? 0 : 8;
	}

	public byte[] exportPublicKeyToCAPI() {
		return exportToCAPI(m_publicKey);
	}

	/**
	 * The key pair is loaded or created, possibly writing the key file, before the bit count is
	 * checked. makeCipher then rejects algorithms it cannot map.
	 */
	public void beginKeyExchange(Server.EncryptionAlgorithm algID, int keyBitCount) {
		try {
			ensureKeyPair();
		} catch (IOException e) {
			throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.toString());
		}

		if (keyBitCount != 40) {
			throw new IllegalArgumentException(Res.getString("ONLY_40_BIT_KEYS_SUPPORTED"));
		}

		m_keyBitCount = keyBitCount;
		m_algID = algID;

		makeCipher();
	}

	/**
	 * Depends on beginKeyExchange having set m_algID and m_keyBitCount. A 40-bit request gives a
	 * 5-byte key.
	 */
	public void generateSessionKey() {
		try {
			KeyGenerator kg = null;
			if (m_algID == Server.EncryptionAlgorithm.RC4) {
				kg = KeyGenerator.getInstance("RC4", PROVIDER_NAME);
			} else {
				kg = KeyGenerator.getInstance("RC2", PROVIDER_NAME);
			}

			kg.init(m_keyBitCount);
			m_mysessionkey = kg.generateKey();
			m_mysessionkeydata = m_mysessionkey.getEncoded();
		} catch (Throwable e) {
			throw new ProtocolException.CommandExceptionEx().nwSDKRE(e);
		}
	}

	/**
	 * Must run before exportSessionKeyToCAPI, which encrypts under this key.
	 */
	public void importCAPIPublicKey(byte[] capiKey) {
		m_serverPublicKey = RSAPublicKeyImpl.importFromCAPI(capiKey);
	}

	/**
	 * Result is the 12-byte prefix from getPrefix followed by the RSA ciphertext in reversed byte
	 * order. With a 256-byte server modulus the ciphertext is 256 bytes, giving 268 in all.
	 */
	public byte[] exportSessionKeyToCAPI() {
		byte[] encData = encrypt(m_mysessionkeydata, m_serverPublicKey);
		// The data must be in little endian order
		// (least significant byte is first).
		// We get it in BE, so reverse it.
		reverse(encData);

		byte[] key = encData;

		byte[] prefix = getPrefix();
		byte[] result = new byte[key.length + prefix.length];
		System.arraycopy(prefix, 0, result, 0, prefix.length);
		System.arraycopy(key, 0, result, prefix.length, key.length);

		return result;
	}

	/**
	 * Inverse of exportSessionKeyToCAPI: skip the 12-byte prefix, reverse back to big-endian, then
	 * RSA-decrypt with the local private key. The key object built here is later replaced by
	 * endKeyExchange.
	 */
	public void importCAPISessionKey(byte[] capiKey) {
		byte[] key = new byte[capiKey.length - 12];
		System.arraycopy(capiKey, 12, key, 0, key.length);
		reverse(key);
		m_othersessionkeydata = decrypt(key, m_privateKey);
		String algorithm = ((m_algID == Server.EncryptionAlgorithm.RC4) ? "RC4" : "RC2");
		m_othersessionkey = new SecretKeyImpl(m_othersessionkeydata, algorithm);
	}

	/**
	 * Reverses a copy, so m_mysessionkeydata keeps its order for endKeyExchange.
	 */
	private byte[] getClientSessionKeyData() {
		byte[] session = new byte[m_mysessionkeydata.length];
		System.arraycopy(m_mysessionkeydata, 0, session, 0, session.length);
		reverse(session);
		return session;
	}

	private byte[] getServerSessionKeyData() {
		byte[] session = new byte[m_othersessionkeydata.length];
		System.arraycopy(m_othersessionkeydata, 0, session, 0, session.length);
		reverse(session);
		return session;
	}

	/**
	 * MD5 over both reversed session keys, then the client label, the server label and "phase 2",
	 * in that order. Both session keys must already exist.
	 */
	public boolean validServerHash(byte[] serverHash) {
		byte[][] builder = new byte[5][];
		builder[0] = getClientSessionKeyData();
		builder[1] = getServerSessionKeyData();
		builder[2] = convert(CYLAVAN_CLIENT);
		builder[3] = convert(CYLAVAN_SERVER);
		builder[4] = convert("phase 2");
		MD5 md5 = new MD5();
		md5.computeBufferMD5(catentate(builder));
		return equal(serverHash, md5.getData());
	}

	/**
	 * Arrays of different length never match; otherwise every byte must be equal.
	 */
	private static boolean equal(byte[] serverHash, byte[] data) {
		if (serverHash.length != data.length) {
			return false;
		}
		for (int x = 0; x < serverHash.length; x++) {
			if (serverHash[x] != data[x]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Concatenates in array order; a null entry throws.
	 */
	private byte[] catentate(byte[][] builder) {
		// Compute the total length
		int total = 0;
		for (int x = 0; x < builder.length; x++) {
			total += builder[x].length;
		}
		// Append all byte arrays in sequence
		byte[] result = new byte[total];
		int counter = 0;
		for (int x = 0; x < builder.length; x++) {
			System.arraycopy(builder[x], 0, result, counter, builder[x].length);
			counter += builder[x].length;
		}
		return result;
	}

	/**
	 * Keeps the low 8 bits of each char, so each ASCII label maps to one byte per character.
	 */
	private byte[] convert(String text) {
		byte buff[] = new byte[text.length()];
		for (int i = 0; i < text.length(); ++i) {
			buff[i] = (byte) (text.charAt(i) & 0xFF);
		}
		return buff;
	}

	/**
	 * Like validServerHash, but hashes only the server session key with "phase 3"; this is the
	 * value the client returns.
	 */
	public byte[] getClientHash() {
		byte[][] builder = new byte[4][];
		builder[0] = getServerSessionKeyData();
		builder[1] = convert(CYLAVAN_CLIENT);
		builder[2] = convert(CYLAVAN_SERVER);
		builder[3] = convert("phase 3");
		MD5 md5 = new MD5();
		md5.computeBufferMD5(catentate(builder));
		return md5.getData();
	}

	public void dispose() {
		// nothing
	}

	/**
	 * Both raw key arrays must be set. After this, encrypt and decrypt use the padded keys.
	 */
	public void endKeyExchange() {
		m_othersessionkey = saltMicrosoftKey(m_othersessionkeydata);
		m_mysessionkey = saltMicrosoftKey(m_mysessionkeydata);
	}

	/**
	 * Runs only when ensureKeyPair finds no key file; it produces a 2048-bit pair.
	 */
	public void generateKeys() {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", PROVIDER_NAME);
			kpg.initialize(2048);
			KeyPair kp = kpg.generateKeyPair();
			m_publicKey = (RSAPublicKey) kp.getPublic();
			m_privateKey = (RSAPrivateKey) kp.getPrivate();
		} catch (Throwable e) {
			throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.toString());
		}
	}

	/**
	 * Copies the 5-byte 40-bit key into a zeroed 16-byte array, leaving bytes 5 to 15 zero.
	 */
	private SecretKey saltMicrosoftKey(byte[] key) {
		if (m_keyBitCount != 40) {
			Assert.internalError("JCEEncryptContext::saltMicrosoftKey(), m_keyBitCount=" + m_keyBitCount);
		}
		byte[] bigkey = new byte[16];
		int keylen = key.length;
		for (int x = 0; x < keylen; ++x) {
			bigkey[x] = key[x];
		}
		String algorithm = ((m_algID == Server.EncryptionAlgorithm.RC4) ? "RC4" : "RC2");
		return new SecretKeyImpl(bigkey, algorithm);
	}

	/**
	 * Both 12-byte headers differ only in bytes 4 and 5. RC4 gets the first and any other
	 * algorithm the second.
	 */
	private byte[] getPrefix() {
		if ((m_algID == null) || (m_algID == Server.EncryptionAlgorithm.NULL)) {
			Assert.internalError("JCEEncryptContext::getPrefix(), m_algID=" + m_algID);
		}
		byte[] eight_zero = new byte[]{1, 2, 0x00, 0x00, 0x01, 104, 0x00, 0x00, 0x00, -92, 0x00, 0x00};
		byte[] rc2_prefix = new byte[]{1, 2, 0x00, 0x00, 0x02, 102, 0x00, 0x00, 0x00, -92, 0x00, 0x00};
		return (m_algID == Server.EncryptionAlgorithm.RC4) ? eight_zero : rc2_prefix;
	}

	/**
	 * Maps the algorithm ID to a transformation string. Any ID without a mapping throws before a
	 * cipher is created.
	 */
	private void makeCipher() {
		try {
			String alg = null;

			Server.EncryptionAlgorithm algID = m_algID;
			if (algID == Server.EncryptionAlgorithm.RC4) {
				alg = "RC4";
			}
			if (algID == Server.EncryptionAlgorithm.RC2_CBC) {
				alg = "RC2/CBC/PKCS5Padding";
			}
			if (algID == Server.EncryptionAlgorithm.RC2_ECB) {
				alg = "RC2/ECB/PKCS5Padding";
			}
			if (alg == null) {
				throw new ProtocolException.CommandExceptionEx().nwSDKRE("NONSUPPORTED_ALGORITHM_FMT", Res.formatKey("NONSUPPORTED_ALGORITHM_FMT", new Object[]{algID}));
			}
			javax.crypto.Cipher cipher;
			cipher = javax.crypto.Cipher.getInstance(alg, PROVIDER_NAME);
			if (((algID == Server.EncryptionAlgorithm.RC2_CBC) || (algID == Server.EncryptionAlgorithm.RC2_CFB))) {
				m_dataCipherParam = new RC2ParameterSpec(m_keyBitCount, new byte[8]);
			} else {
				if (algID == Server.EncryptionAlgorithm.RC2_ECB) {
					m_dataCipherParam = new RC2ParameterSpec(m_keyBitCount);
				} else {
					m_dataCipherParam = null;
				}
			}
			m_datacipher = cipher;
		} catch (Throwable e) {
			throw new ProtocolException.CommandExceptionEx().nwSDKRE(e);
		}
	}

	/**
	 * Swaps from both ends toward the middle, so {1,2,3} becomes {3,2,1} and an odd middle byte
	 * stays put.
	 */
	private static void reverse(byte[] data) {
		int midpoint = data.length / 2;
		for (int x = 0; x < midpoint; ++x) {
			byte b = data[x];
			data[x] = data[((data.length - x) - 1)];
			data[((data.length - x) - 1)] = b;
		}
	}

	/**
	 * Little-endian read: bytes 00 08 00 00 at idx give 2048.
	 */
	private static int readInt(byte[] blob, int idx) {
		int c1 = (((blob[(0 + idx)] & 255)) << 0);
		int c2 = (((blob[(1 + idx)] & 255)) << 8);
		int c3 = (((blob[(2 + idx)] & 255)) << 16);
		int c4 = (((blob[(3 + idx)] & 255)) << 24);
		return c1 + c2 + c3 + c4;
	}

	/**
	 * Produces uppercase two-digit hex separated by spaces, so {0x0A, 0xFF} becomes "[0A FF]". It
	 * is used in the bad-blob error message.
	 */
	private static String bytesToString(byte[] blob) {
		StringBuffer buffer = new StringBuffer(blob.length * 3);
		buffer.append("[");
		int endlen = blob.length;
		for (int i = 0; i < endlen; i++) {
			int b = (((int) blob[i]) & 255);
			if (b < 16) {
				buffer.append("0");
			}
			buffer.append(Integer.toHexString(b).toUpperCase());
			if (i < (endlen - 1)) {
				buffer.append(" ");
			}
		}
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * The path comes from the workstation option "keyfile". If that lookup throws, the file
	 * "stkeys" in the config file's directory is used. Saving a newly generated pair lets later
	 * runs reuse it.
	 */
	private void ensureKeyPair() throws IOException {
		java.io.File keyFile = null;

		Platform.WorkStationOptions wsOpts = Platform.getWSOptions();
		keyFile = null;
		String keyFilePath = null;
		try {
			keyFilePath = wsOpts.getOption("keyfile");
			keyFile = new java.io.File(keyFilePath);
		} catch (Throwable e) {
			// fall back to the default key file next to CylaVan.xml
			java.io.File cylavanXML = ConfigFiles.getCylaVanXML();
			keyFile = new java.io.File(cylavanXML.getParent(), "stkeys");
		}
		if (keyFile.exists()) {
			loadKeyPair(keyFile);
		} else {
			generateKeys();
			saveKeyPair(keyFile, m_publicKey, m_privateKey);
		}
	}

	/**
	 * Layout: two marker ints, version 1, a public record, then a private record, with big-endian
	 * ints from DataInputStream. In each record, chunk 0 is the modulus and chunk 1 is the
	 * exponent.
	 */
	private void loadKeyPair(java.io.File keyFile) throws IOException {
		DataInputStream dis = new DataInputStream(new FileInputStream(keyFile));
		try {
			int PUBL = 1246970182;
			int KEYS = 1162560857;
			int chunk1 = dis.readInt();
			int chunk2 = dis.readInt();

			if ((chunk1 != PUBL) || (chunk2 != KEYS)) {
				Assert.internalError("JCEEncryptContext.loadKeyPair(), invalid key file");
			}
			// Then there is an integer which indicates the version of the
			// key file.  It is 4 bytes long.
			if (dis.readInt() != 1) {
				Assert.internalError("JCEEncryptContext.loadKeyPair(), invalid key file version");
			}
			byte[][] publickey = readKeyData(dis);
			byte[][] privatekey = readKeyData(dis);
			m_publicKey = new RSAPublicKeyImpl(publickey[0], publickey[1]);
			m_privateKey = new RSAPrivateKeyImpl(privatekey[0], privatekey[1]);
		} finally {
			dis.close();
		}
	}

	/**
	 * Writes the exact layout loadKeyPair reads, replacing any existing file.
	 */
	private static void saveKeyPair(java.io.File keyFile, RSAPublicKey pub, RSAPrivateKey priv) throws IOException {
		DataOutputStream dos = null;
		try {
			dos = new DataOutputStream(new FileOutputStream(keyFile));
			dos.writeInt(1246970182);
			dos.writeInt(1162560857);
			dos.writeInt(1);
			writeKeyData(dos, pub.getModulus(), pub.getPublicExponent());
			writeKeyData(dos, priv.getModulus(), priv.getPrivateExponent());
		} finally {
			if (dos != null) {
				dos.close();
			}
		}
	}

	/**
	 * Drops the sign byte that toByteArray adds, so {0x00, 0xC3} becomes {0xC3}. An all-zero input
	 * yields an empty array.
	 */
	private static byte[] stripLeadingZeros(byte[] input) {
		int len = 0;
		for (int x = 0; x < input.length; ++x) {
			if (input[x] == 0) {
				++len;
			} else {
				break;
			}
		}
		byte[] ret = new byte[input.length - len];
		System.arraycopy(input, len, ret, 0, ret.length);
		return ret;
	}

	/**
	 * Writes a count of 2 so that readKeyData knows how many chunks to allocate.
	 */
	private static void writeKeyData(DataOutputStream dos, BigInteger mod, BigInteger jexp) throws IOException {
		// Write the number of chunks that can follow
		dos.writeInt(2);
		writeBigInteger(dos, mod);
		writeBigInteger(dos, jexp);
	}

	/**
	 * Stores magnitude bytes with a length prefix; reading them back through BigInteger(1, ...)
	 * restores a positive value.
	 */
	private static void writeBigInteger(DataOutputStream dos, BigInteger number) throws IOException {
		byte[] buff = number.toByteArray();
		buff = stripLeadingZeros(buff);
		dos.writeInt(buff.length);
		for (int x = 0; x < buff.length; ++x) {
			dos.writeByte(buff[x]);
		}
	}

	/**
	 * Trusts the counts in the file. A truncated file makes readInt or readByte throw
	 * EOFException.
	 */
	private byte[][] readKeyData(DataInputStream dis) throws IOException {
		// Each key contains a set of values.
		// The first integer indicates the count of number of fields.
		int chunks = dis.readInt();
		byte[][] vals = new byte[chunks][];
		for (int x = 0; x < chunks; ++x) {
			int chunklen = dis.readInt();
			byte[] chunkbuffer = new byte[chunklen];
			vals[x] = chunkbuffer;
			for (int len = 0; len < chunklen; ++len) {
				chunkbuffer[len] = dis.readByte();
			}
		}
		return vals;
	}

	/**
	 * Joins whatever update and doFinal return. The plaintext must fit in a single RSA block.
	 */
	private static byte[] encrypt(byte[] plainText, RSAPublicKey publicKey) {
		try {
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(RSA_ALG, PROVIDER_NAME);
			cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, publicKey);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] d = cipher.update(plainText);
			if (d != null) {
				out.write(d);
			}
			d = cipher.doFinal();
			if (d != null) {
				out.write(d);
			}
			out.close();
			return out.toByteArray();
		} catch (Throwable e) {
			throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.toString());
		}
	}

	/**
	 * Mirror of the RSA encrypt helper, using the private key.
	 */
	private static byte[] decrypt(byte[] cipherText, RSAPrivateKey privateKey) {
		try {
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(RSA_ALG, PROVIDER_NAME);
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, privateKey);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] d = cipher.update(cipherText);
			if (d != null) {
				out.write(d);
			}
			d = cipher.doFinal();
			if (d != null) {
				out.write(d);
			}
			out.close();
			return out.toByteArray();
		} catch (Throwable e) {
			throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.toString());
		}
	}

	/**
	 * Blob: a 12-byte header, the modulus bit length as a 4-byte little-endian int, a 4-byte
	 * exponent field, then the modulus reversed. A 256-byte modulus gives modBits 2048 and a
	 * 276-byte result.
	 */
	private static byte[] exportToCAPI(RSAPublicKey k) {
		// 0x06 0x02 0x00 0x00
		// 0x00 0xa4 0x00 0x00
		// 0x52 0x53 0x41 0x31
		// mod bitcount (4 bytes)
		// rsa exp as bytes (4 bytes)
		// public key mod
		byte[] mod = k.getModulus().toByteArray();
		mod = stripLeadingZeros(mod);
		byte[] exp = k.getPublicExponent().toByteArray();
		exp = stripLeadingZeros(exp);
		int modBits = (mod.length * 8);

		byte[] result = new byte[ 8                                       // signature + reserved
		                                + 4                               // aiKeyALg
		                                + 4                               // bit length
		                                + 4                               // public exponent
		                                + mod.length                      // the # of bytes in the modulus
		                        ];

		result[0] = 0x06;
		result[1] = 0x02;
		result[2] = 0x00;
		result[3] = 0x00;

		result[4] = 0x00;
		result[5] = (byte) 0xa4;
		result[6] = 0x00;
		result[7] = 0x00;

		result[8] = 0x52;
		result[9] = 0x53;
		result[10] = 0x41;
		result[11] = 0x31;

		byte[] modBitLengthData = new byte[4];
		ByteOrder.writeInt(modBitLengthData, modBits);
		System.arraycopy(modBitLengthData, 0, result, 12, 4);
		System.arraycopy(exp, 0, result, 16, exp.length);
		byte[] mod0 = new byte[mod.length];
		System.arraycopy(mod, 0, mod0, 0, mod0.length);
		reverse(mod0);
		System.arraycopy(mod0, 0, result, 20, mod0.length);
		return result;
	}

	/**
	 * Rebuilds a public key from unsigned magnitude bytes; getEncoded returns null.
	 */
	private static final class RSAPublicKeyImpl implements RSAPublicKey {
		private static final long serialVersionUID = -6239489891519210088L;

		private BigInteger m_mod;
		private BigInteger m_exp;

		public RSAPublicKeyImpl(final byte[] mod, final byte[] exp) {
			m_mod = new BigInteger(1, mod);
			m_exp = new BigInteger(1, exp);
		}

		public BigInteger getModulus() {
			return m_mod;
		}

		public BigInteger getPublicExponent() {
			return m_exp;
		}

		public String getAlgorithm() {
			return "RSA";
		}

		public byte[] getEncoded() {
			return null;
		}

		public String getFormat() {
			return "X509";
		}

		@Override
		public String toString() {
			return "Public mod=" + m_mod + ", exp=" + m_exp;
		}

		/**
		 * Rejects data whose first 12 bytes differ from the header exportToCAPI writes. The
		 * exponent length is the last nonzero byte of bytes 16 to 19: bytes 01 00 01 00 give 3
		 * bytes, which reverse to 65537. A bitlen of 1024 reads 128 modulus bytes from offset 20.
		 */
		public static RSAPublicKeyImpl importFromCAPI(byte[] data) {
			byte[] comparison = new byte[]{
			                              0x06, 0x02, 0x00, 0x00
			                              , 0x00, (byte) 0xa4, 0x00, 0x00
			                              , 0x52, 0x53, 0x41, 0x31
			                      };
			for (int x = 0; x < comparison.length; ++x) {
				if (data[x] != comparison[x]) {
					throw new ProtocolException.CommandExceptionEx().nwSDKRE("BAD_PUBLIC_RSA_FROM_SERVER_FMT",
							Res.formatKey("BAD_PUBLIC_RSA_FROM_SERVER_FMT", new Object[]{JCEEncryptContext.bytesToString(data)}));
				}
			}

			int bitlen = readInt(data, 12);
			int bytelen = bitlen / 8;

			byte[][] result = new byte[2][];

			// Find the significant length of the little endian exponent.
			int endlen = 0;
			for (int x = 0; x < 4; ++x) {
				if (data[(x + 16)] != 0) {
					endlen = (x + 1);
				}
			}

			// Extract the exponent from the data.
			result[1] = new byte[endlen];
			System.arraycopy(data, 16, result[1], 0, endlen);
			reverse(result[1]);

			// Extract the modulus from the data
			result[0] = new byte[bytelen];
			System.arraycopy(data, 20, result[0], 0, bytelen);
			reverse(result[0]);

			return new RSAPublicKeyImpl(result[0], result[1]);
		}
	}

	/**
	 * Holds the caller's array as is; getEncoded returns that same array.
	 */
	private static final class SecretKeyImpl implements SecretKey {
		private static final long serialVersionUID = 6669725328661408710L;

		private byte[] m_raw;
		private String m_alg;

		public SecretKeyImpl(byte[] raw, String alg) {
			m_raw = raw;
			m_alg = alg;
		}

		public String getAlgorithm() {
			return m_alg;
		}

		public byte[] getEncoded() {
			return m_raw;
		}

		public String getFormat() {
			return "RAW";
		}
	}

	//
	// A utility class which implements the RSAPrivateKey interface.
	// This is used directly by this SDK to recreate keys that were
	// saved to a file and then restored.
	//
	private static final class RSAPrivateKeyImpl implements RSAPrivateKey {

		private static final long serialVersionUID = 7537971405690549405L;

		private BigInteger m_mod;
		private BigInteger m_exp;

		public RSAPrivateKeyImpl(final byte[] modulus, final byte[] exp) {
			m_mod = new BigInteger(1, modulus);
			m_exp = new BigInteger(1, exp);
		}

		public BigInteger getModulus() {
			return m_mod;
		}

		public BigInteger getPrivateExponent() {
			return m_exp;
		}

		public String getAlgorithm() {
			return "RSA";
		}

		public byte[] getEncoded() {
			return null;
		}

		public String getFormat() {
			return "PKCS8";
		}

		@Override
		public String toString() {
			return "Private mod=" + m_mod + ", exp=" + m_exp;
		}
	}

}

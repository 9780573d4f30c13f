// Stand-in for the ISNetworks JCE provider, written from JCEEncryptContext's calls; no registry serves it.
package com.isnetworks.provider.jce;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * The provider "ISNetworks" with the algorithms JCEEncryptContext asks of it, each handed on to
 * the JDK's own: the ciphers RSA/ECB/PKCS#1 (PKCS #1 v1.5 padding), RC4, RC2/ECB/PKCS5Padding and
 * RC2/CBC/PKCS5Padding, the key generators RC4 and RC2 and the RSA key pair generator.
 */
public final class ISNetworksProvider extends Provider
{
	private static final long serialVersionUID = 5172941628372912704L;

	public ISNetworksProvider()
	{
		super("ISNetworks", "1.0", "RSA, RC2 and RC4 of the JDK");
		add("Cipher", "RSA/ECB/PKCS#1", "RSA/ECB/PKCS1Padding");
		add("Cipher", "RC4", "ARCFOUR");
		add("Cipher", "RC2/ECB/PKCS5Padding", "RC2/ECB/PKCS5Padding");
		add("Cipher", "RC2/CBC/PKCS5Padding", "RC2/CBC/PKCS5Padding");
		add("KeyGenerator", "RC4", "ARCFOUR");
		add("KeyGenerator", "RC2", "RC2");
		add("KeyPairGenerator", "RSA", "RSA");
	}

	private void add(final String type, String algorithm, final String jdkAlgorithm)
	{
		putService(new Service(this, type, algorithm, JdkCipher.class.getName(), null, null)
		{
			public Object newInstance(Object parameter) throws NoSuchAlgorithmException
			{
				try
				{
					if (type.equals("Cipher"))
						return new JdkCipher(Cipher.getInstance(jdkAlgorithm));
					if (type.equals("KeyGenerator"))
						return new JdkKeyGenerator(KeyGenerator.getInstance(jdkAlgorithm));
					// a KeyPairGenerator is its own SPI
					return KeyPairGenerator.getInstance(jdkAlgorithm);
				}
				catch (NoSuchPaddingException e)
				{
					throw new NoSuchAlgorithmException(e);
				}
			}
		});
	}

	/**
	 * A cipher of the JDK behind this provider's name; its mode and padding are part of the name.
	 */
	public static final class JdkCipher extends CipherSpi
	{
		private final Cipher m_cipher;

		JdkCipher(Cipher cipher)
		{
			m_cipher = cipher;
		}

		protected void engineSetMode(String mode) throws NoSuchAlgorithmException
		{
			throw new NoSuchAlgorithmException(m_cipher.getAlgorithm() + ": mode " + mode);
		}

		protected void engineSetPadding(String padding) throws NoSuchPaddingException
		{
			throw new NoSuchPaddingException(m_cipher.getAlgorithm() + ": padding " + padding);
		}

		protected int engineGetBlockSize()
		{
			return m_cipher.getBlockSize();
		}

		protected int engineGetOutputSize(int inputLen)
		{
			return m_cipher.getOutputSize(inputLen);
		}

		protected byte[] engineGetIV()
		{
			return m_cipher.getIV();
		}

		protected AlgorithmParameters engineGetParameters()
		{
			return m_cipher.getParameters();
		}

		protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
		{
			m_cipher.init(opmode, copy(key), random);
		}

		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException
		{
			m_cipher.init(opmode, copy(key), params, random);
		}

		protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException
		{
			m_cipher.init(opmode, copy(key), params, random);
		}

		/**
		 * The JDK's RC2 and RC4 wipe the key bytes they were given once done with them; the
		 * caller's key, whose getEncoded may hand out its own bytes, is kept as it is.
		 */
		private static Key copy(Key key)
		{
			return key instanceof SecretKey ? new SecretKeySpec(key.getEncoded(), key.getAlgorithm()) : key;
		}

		protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
		{
			return m_cipher.update(input, inputOffset, inputLen);
		}

		protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException
		{
			return m_cipher.update(input, inputOffset, inputLen, output, outputOffset);
		}

		protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException
		{
			// Cipher.doFinal() hands on no input
			return input == null ? m_cipher.doFinal() : m_cipher.doFinal(input, inputOffset, inputLen);
		}

		protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
		{
			return m_cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
		}
	}

	/**
	 * A secret key generator of the JDK behind this provider's name.
	 */
	public static final class JdkKeyGenerator extends KeyGeneratorSpi
	{
		private final KeyGenerator m_generator;

		JdkKeyGenerator(KeyGenerator generator)
		{
			m_generator = generator;
		}

		protected void engineInit(SecureRandom random)
		{
			m_generator.init(random);
		}

		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException
		{
			m_generator.init(params, random);
		}

		protected void engineInit(int keysize, SecureRandom random)
		{
			m_generator.init(keysize, random);
		}

		protected SecretKey engineGenerateKey()
		{
			return m_generator.generateKey();
		}
	}
}

package com.cylavan;

import com.cylavan.util.Assert;

import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

/**
 * The RC4 stream cipher that MPX messages are encrypted with. The keystream comes from the JCE
 * "ARCFOUR" cipher; a Key holds one keystream, so each message gets a new Key.
 */
final class RC4
{
	private RC4()
	{
	}

	static final class Key
	{
		private javax.crypto.Cipher m_cipher;

		Key(byte[] key)
		{
			try
			{
				m_cipher = javax.crypto.Cipher.getInstance("ARCFOUR");
				m_cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
			}
			catch (GeneralSecurityException e)
			{
				Assert.internalError("RC4.Key", e);
			}
		}
	}

	/** Encrypts or decrypts, in place, the first len bytes of buffer. */
	static void rc4(byte[] buffer, int len, Key key)
	{
		try
		{
			key.m_cipher.update(buffer, 0, len, buffer, 0);
		}
		catch (GeneralSecurityException e)
		{
			Assert.internalError("RC4.rc4", e);
		}
	}
}

package com.cylavan;

import com.cylavan.util.Assert;

/**
 * Context for encrypting and decrypting data
 *
 */
final class CAPIEncryptContext implements EncryptContext
{
	/**
	 * Constructs an EncryptContext, loading the native library if needed
	 */
	public CAPIEncryptContext()
	{
		init();
	}

	static private final String LIBRARY = "CylaVan.Encryption";

	static private boolean m_bLoaded = false;
	
	static private void init()
	{		
		if(!m_bLoaded)
		{
			try
			{
				System.loadLibrary(LIBRARY);
				m_bLoaded = true;
			}
			catch(UnsatisfiedLinkError err)
			{
				throw new ProtocolException.CommandExceptionEx().
												nwSDKRE("NATIVE_LIBRARY_NOT_FOUND_FMT", 
														Res.formatKey("NATIVE_LIBRARY_NOT_FOUND_FMT", 
																			new Object[]{LIBRARY}), 
														err);
			}
		}
	}
	
	/**
	 * The pointer to an instance of the native object that actually does the encrypting and decrypting
	 */
	private long m_NativeObjectPointer = 0;
	
	long getNativeObjectPointer()
	{
		return m_NativeObjectPointer;
	}

	protected void finalize() throws Throwable
	{
		nativeDestructNativeObject();
	}
	
	/**
	 * Destruct the native object and do any needed clean up.
	 */
	private native void nativeDestructNativeObject();

	private native void nativeBeginKeyExchange(int algorithm);

	private native int nativeGetBlockLength();

	private native int nativeEncrypt(byte[] buffer,	int offset,	int length);

	private native int nativeDecrypt(byte[] buffer, int length);

	private native byte[] nativeExportPublicKeyToCAPI();

	/**
	 * Generates a new session key
	 */
	private native void nativeGenerateSessionKey();

	private native void nativeImportCAPIPublicKey(byte[] publicKey);

	/**
	 * Exports the session key to an array encoded as a SIMPLEBLOB
	 *
	 * @return The session key exported to an array encoded as a SIMPLEBLOB
	 */
	private native byte[] nativeExportSessionKeyToCAPI();

	private native void nativeImportCAPISessionKey(byte[] sessionKey);

	private native void nativeEndKeyExchange();

	private native void nativeDispose();

	private native boolean nativeValidServerHash(byte[] serverHash);

	private native byte[] nativeGetClientHash();

	/**
	* Returns the block length used for encrypting data
	*/
	public int getBlockLength()
	{
		return nativeGetBlockLength();
	}

	/**
	* Encrypts the data in the buffer
	*/
	public int encrypt(byte[] buffer, int offset, int length)
	{
		return nativeEncrypt(buffer, offset, length);
	}

	/**
	* Decrypts the data in the buffer
	*/
	public int decrypt(byte[] buffer, int length)
	{
		return nativeDecrypt(buffer, length);
	}
	
	/**
	 * Initialize the context for key establishment.
	 *
	 * @param algorithm The type of algorithm to use in encrypting the block data
	 * @param keyLength The length of the key to use to encrypt the block data
	 * @throws IllegalArgumentException If the key size is not supported
	 */
	public void beginKeyExchange(Server.EncryptionAlgorithm algorithm, int keyLength)
	{
		if(keyLength != 40)
			throw new IllegalArgumentException(Res.getString("ONLY_40_BIT_KEYS_SUPPORTED"));

		int algorithmID = 0;
		if(algorithm == Server.EncryptionAlgorithm.RC4)
			algorithmID = 1;
		else
		if(algorithm == Server.EncryptionAlgorithm.RC2_ECB)
			algorithmID = 2;
		else
		if(algorithm == Server.EncryptionAlgorithm.RC2_CBC)
			algorithmID = 3;
		else
		if(algorithm == Server.EncryptionAlgorithm.RC2_CFB)
			algorithmID = 4;
		else
		{
			Assert.internalError("CAPIEncryptContext.beginKeyExchange(), algorithmID=" + algorithmID);
		}
		
		nativeBeginKeyExchange(algorithmID);
	}

	/**
	* Exports the public key encoded as a PUBLICKEYBLOB to an array
	*
	* @return The public key exported to an array encoded as a PUBLICKEYBLOB
	*/
	public byte[] exportPublicKeyToCAPI()
	{
		return nativeExportPublicKeyToCAPI();
	}

	/**
	* Generates a new session key
	*/
	public void generateSessionKey()
	{
		nativeGenerateSessionKey();
	}

	/**
	* Imports a PUBLICKEYBLOB
	*
	* @param publicKey The data contained in the PUBLICKEYBLOB
	*/
	public void importCAPIPublicKey(byte[] publicKey)
	{
		nativeImportCAPIPublicKey(publicKey);
	}

	/**
	* Exports the session key to an array encoded as a SIMPLEBLOB
	*
	* @return The session key exported to an array encoded as a SIMPLEBLOB
	*/
	public byte[] exportSessionKeyToCAPI()
	{
		return nativeExportSessionKeyToCAPI();
	}

	/**
	 * Imports a SIMPLEBLOB
	 *
	 * @param sessionKey The data contained in the SIMPLEBLOB
	 */
	public void importCAPISessionKey(byte[] sessionKey)
	{
		nativeImportCAPISessionKey(sessionKey);
	}

	/**
	 * Checks the hash returned by the server.
	 *
	 * @return True if the server's hash matches the client hash, otherwise false.
	 */
	public boolean validServerHash(byte[] serverHash)
	{
		return nativeValidServerHash(serverHash);
	}

	/**
	 * Returns the client hash to be sent to the server.
	 */
	public byte[] getClientHash()
	{
		return nativeGetClientHash();
	}	

	/**
	* Ends the key exchange
	*/
	public void endKeyExchange()
	{
		nativeEndKeyExchange();
	}	
	
	/**
	* Disposes of this context
	*/
	public void dispose()
	{
		nativeDispose();
	}	
}

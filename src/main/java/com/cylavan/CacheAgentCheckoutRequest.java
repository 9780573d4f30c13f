/*
 * Holds a checkout request together with two forms of its file digest: the raw MD5 and a public
 * hex string. The public string is the MD5 of the raw digest's bytes. Most constructors derive
 * both from the checkout revision; the item constructor takes them as given.
 */
package com.cylavan;

import com.cylavan.util.MD5;

import java.io.OutputStream;

//:ignore(*)
//@:forthreads
final class CacheAgentCheckoutRequest extends CheckoutRequest
{
	private MD5 m_rawMD5;
	private String m_publicMD5;
	/**
	 * Starts true; the request list reads it directly in isCacheMiss and notifyMissed.
	 */
	boolean m_isCacheMiss = true;

	CacheAgentCheckoutRequest(CheckoutManager cm, File file,
		File fileToDataFrom, java.io.File whereToWrite,
		boolean overwriteLocalReadOnlyMember)
	{
		super(cm, file, fileToDataFrom, whereToWrite,
			overwriteLocalReadOnlyMember);
		initialize();
	}

	CacheAgentCheckoutRequest(CheckoutManager cm, File file,
		File fileToDataFrom, OutputStream whereToWrite,
		boolean overwriteLocalReadOnlyMember)
	{
		super(cm, file, fileToDataFrom, whereToWrite,
			overwriteLocalReadOnlyMember);
		initialize();
	}
	
	CacheAgentCheckoutRequest(CheckoutRequest r)
	{
		super(r);
		initialize();
	}
	
	/**
	 * Skips initialize, so the digests are exactly the values passed in, which the list
	 * constructors compute beforehand.
	 */
	CacheAgentCheckoutRequest(Item item, MD5 rawMD5, String publicMD5)
	{
		super(item);
		m_rawMD5 = rawMD5;
		m_publicMD5 = publicMD5;
	}

	private void initialize()
	{
		File fc = getCheckoutRevision();
		
		// Without a checkout revision both digests stay null, and the request list then files the
		// request under neither table.
		if(fc != null)
		{
			// Example: for a revision digest D, m_rawMD5 wraps D's data and m_publicMD5 becomes
			// hex(MD5(D's bytes)).
			m_rawMD5 = new MD5(fc.getMD5().getData());
			MD5 md5 = new MD5();
			md5.computeBufferMD5(m_rawMD5.getData());
			m_publicMD5 = md5.toHexString();
		}
	}
	
	public String getPublicMD5()
	{
		return m_publicMD5;
	}

	public MD5 getRawMD5()
	{
		return m_rawMD5;
	}
}

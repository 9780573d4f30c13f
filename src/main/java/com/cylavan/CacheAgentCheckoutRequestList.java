/*
 * Collects cache-agent checkout requests and indexes them by raw MD5 and by public MD5 string.
 * Each key maps to a Vector, so one digest can serve several requests. A list is built in one of
 * three ways: from a single raw digest and an output stream, from a table of items keyed by raw
 * digest plus the custom properties the agent caches, or from a checkout manager with requests
 * added later through addRequest. It also keeps running byte and time totals under the object's
 * lock.
 */
package com.cylavan;

import com.cylavan.util.MD5;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

//:ignore(*)
final class CacheAgentCheckoutRequestList extends CheckoutRequestList
{
	/**
	 * Shared value stored against every key of m_CACachedProperties.
	 */
	static Boolean isTrue = Variant.toBoolean(true);
	
	// Properties cached by the CA, each mapped to true.
	Hashtable m_CACachedProperties;
	
	private Hashtable m_rawMD5Table;
	private Hashtable m_publicMD5Table;
	
	/**
	 * Every constructor calls this first. The checkout-manager constructor then swaps both digest
	 * tables for ones with an initial capacity of 100.
	 */
	private void initialize()
	{
		m_rawMD5Table = new Hashtable();
		m_publicMD5Table = new Hashtable();
		m_CACachedProperties = new Hashtable();
		m_totalBytesReceived = 0;
		m_timeToDiscount = 0;
	}

	/**
	 * Running totals of bytes received and of time to discount.
	 */
	private long m_totalBytesReceived;
	private long m_timeToDiscount;
	long getTotalBytesReceived()
	{
		return m_totalBytesReceived;
	}
	long getTimeToDiscount()
	{
		return m_timeToDiscount;
	}
	void incrementTotals(long bytesToAdd, long timeToDiscount)
	{
		// Both totals change together under the object's lock, so concurrent callers do not lose
		// increments.
		synchronized(this)
		{
			m_totalBytesReceived += bytesToAdd;
			m_timeToDiscount += timeToDiscount;
		}
	}
	
	/**
	 * Builds a one-request list with no item. Both tables map their key to the same Vector
	 * instance.
	 */
	CacheAgentCheckoutRequestList(MD5 rawMD5, OutputStream os)
	{
		super(null, false);
		initialize();

		MD5 pubMD5 = new MD5();
		pubMD5.computeBufferMD5(rawMD5.getData());
		String publicMD5 = pubMD5.toHexString();
		
		CacheAgentCheckoutRequest caRequest = new CacheAgentCheckoutRequest(null, rawMD5, publicMD5);
		Vector list = new Vector();
		list.add(caRequest);
		m_rawMD5Table.put(rawMD5, list);
		m_publicMD5Table.put(publicMD5, list);
		m_requestVector.add(caRequest);
		m_stream = os;
	}
	
	/**
	 * Looks only at the first request, which is the sole one in the single-digest form. On an
	 * empty list Vector.get throws ArrayIndexOutOfBoundsException.
	 */
	boolean isCacheMiss()
	{
		return ((CacheAgentCheckoutRequest)m_requestVector.get(0)).m_isCacheMiss; 
	}
	
	private OutputStream m_stream;
	OutputStream getContentStreamForWriting()
	{
		return m_stream;
	}
	
	/**
	 * Keys of itemsByRawMD5 must be MD5 objects mapped to Items. requestedCustomProps must be
	 * non-null, or the property loop throws NullPointerException.
	 */
	CacheAgentCheckoutRequestList(Hashtable itemsByRawMD5, Property[] requestedCustomProps)
	{
		super(null, false);
		initialize();

		Object[] keys = itemsByRawMD5.keySet().toArray();

		for(int i=0; i < keys.length; i++)
		{
			MD5 rawMD5 = (MD5)keys[i];
			MD5 pubMD5 = new MD5();
			pubMD5.computeBufferMD5(rawMD5.getData());
			String publicMD5 = pubMD5.toHexString();

			Item item = (Item)itemsByRawMD5.get(rawMD5);
			
			CacheAgentCheckoutRequest caRequest = new CacheAgentCheckoutRequest(item, rawMD5, publicMD5);

			// Map this request to one or more raw MD5s
			if(!m_rawMD5Table.containsKey(rawMD5))
				m_rawMD5Table.put(rawMD5, new Vector());

			((Vector)m_rawMD5Table.get(rawMD5)).add(caRequest);

			// Map this request to one or more public MD5s
			if(!m_publicMD5Table.containsKey(publicMD5))
				m_publicMD5Table.put(publicMD5, new Vector());

			((Vector)m_publicMD5Table.get(publicMD5)).add(caRequest);
			m_requestVector.add(caRequest);
		}
		
		for(int i=0; i < requestedCustomProps.length; i++)
			m_CACachedProperties.put(requestedCustomProps[i], isTrue);
	}

	CacheAgentCheckoutRequestList(CheckoutManager cm, boolean overwriteLocalReadOnlyMembers)
	{
		super(cm, overwriteLocalReadOnlyMembers);
		initialize();
		m_rawMD5Table = new Hashtable(100);
		m_publicMD5Table = new Hashtable(100);
	}

	/**
	 * Returns the new wrapper rather than r. The wrapper derives its digests from r's checkout
	 * revision.
	 */
	public CheckoutRequest addRequest(CheckoutRequest r)
	{
		CacheAgentCheckoutRequest caR = new CacheAgentCheckoutRequest(r);
		addCacheAgentRequest(caR);
		return caR;
	}

	private CheckoutRequest addCacheAgentRequest(CheckoutRequest cr)
	{
		CacheAgentCheckoutRequest caRequest = (CacheAgentCheckoutRequest)cr;
		
		// The request is added before the needsCheckout test. A request that needs no checkout is
		// still counted by notifyMissed but never appears under any digest.
		m_requestVector.addElement(caRequest);

		if(!needsCheckout(caRequest))
			return caRequest;
		
		Vector list;
		MD5 rawMD5 = caRequest.getRawMD5();
		
		if(rawMD5 != null)
		{
			// Map this request to one or more raw MD5s
			list = (Vector)m_rawMD5Table.get(rawMD5);
			if(list == null)
			{
				list = new Vector();
				m_rawMD5Table.put(rawMD5, list);
			}

			list.addElement(caRequest);
		}

		String pubMD5 = caRequest.getPublicMD5();
		if(pubMD5 != null)
		{
			// Map this request to one or more public MD5s
			list = (Vector)m_publicMD5Table.get(pubMD5);
			if(list == null)
			{
				list = new Vector();
				m_publicMD5Table.put(pubMD5, list);
			}

			list.addElement(caRequest);
		}
			
		return caRequest;
	}
	
	Vector getPublicMD5Vector(String pubMD5)
	{
		return (Vector)m_publicMD5Table.get(pubMD5);
	}

	/**
	 * One entry per distinct raw digest, matching getMD5Count.
	 */
	MD5[] getRawMD5s()
	{
		return (MD5[])m_rawMD5Table.keySet().toArray(new MD5[0]);
	}

	Vector getRawMD5Vector(MD5 rawMD5)
	{
		return (Vector)m_rawMD5Table.get(rawMD5);
	}

	public int getMD5Count()
	{
		return m_rawMD5Table.size();
	}

	/**
	 * Reports every request still flagged as a miss. The flag starts true and stays true unless
	 * other code clears it.
	 */
	void notifyMissed(boolean connectionIsCacheAgent)
	{
		for(int i=0; i < m_requestVector.size(); i++)
		{     
			CacheAgentCheckoutRequest caRequest = (CacheAgentCheckoutRequest)m_requestVector.get(i);
			if(caRequest.m_isCacheMiss)
				NetMonitor.onItemMissed(connectionIsCacheAgent, caRequest.m_item);
		}	
	}
}

// Stand-in for the SmartSockets messaging library, written from SSMBImpl's calls.
package com.smartsockets;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory of connections, messages and message types. Message types are kept for the whole
 * process, keyed by number.
 */
public final class TipcSvc
{
	/** The type of the subject subscription status messages that TipcMon watches send. */
	static final int MT_MON_SUBJECT_SUBSCRIBE_STATUS = -409;

	private static final Map s_types = new HashMap();

	static
	{
		s_types.put(Integer.valueOf(MT_MON_SUBJECT_SUBSCRIBE_STATUS),
				new TipcMt("mon_subject_subscribe_status", MT_MON_SUBJECT_SUBSCRIBE_STATUS, "str str_array str str"));
	}

	private TipcSvc()
	{
	}

	public static TipcSrv createSrv()
	{
		return new TipcSrv();
	}

	public static TipcMsg createMsg(TipcMt mt)
	{
		return new TipcMsg(mt);
	}

	/**
	 * @return the type with this number, or null if none was created
	 */
	public static TipcMt lookupMt(int num)
	{
		synchronized (s_types)
		{
			return (TipcMt) s_types.get(Integer.valueOf(num));
		}
	}

	public static TipcMt createMt(String name, int num, String grammar) throws TipcException
	{
		synchronized (s_types)
		{
			Integer key = Integer.valueOf(num);
			if (s_types.containsKey(key))
				throw new TipcException(TipcSrv.ERR_EXISTS, "message type " + num + " already exists");
			TipcMt mt = new TipcMt(name, num, grammar);
			s_types.put(key, mt);
			return mt;
		}
	}
}

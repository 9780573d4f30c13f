// Stand-in for the SmartSockets messaging library, written from SSMBImpl's calls.
package com.smartsockets;

/**
 * The handle of a registered callback, returned by TipcSrv.addProcessCb and addErrorCb and given
 * back to remove it.
 */
public final class TipcCb
{
	final Object m_callback;
	/** The subject pattern of a subject callback, null for the other kinds. */
	final String m_subject;
	/** The message type number of a type callback; the priority of an error callback. */
	final int m_num;
	final Object m_data;

	TipcCb(Object callback, String subject, int num, Object data)
	{
		m_callback = callback;
		m_subject = subject;
		m_num = num;
		m_data = data;
	}
}

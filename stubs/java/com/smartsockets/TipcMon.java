// Stand-in for the SmartSockets messaging library, written from SSMBImpl's calls.
package com.smartsockets;

/**
 * Monitoring: a connection may watch the subscriptions to a subject. It then gets a status message
 * (type -409) for each subscription the message server holds at once (none: no message) and after
 * each change: the subject, the subject again in an array if anyone subscribes to it (else an
 * empty array), the subject if the change was a first subscription (else ""), and the subject if
 * the change removed the last subscription (else "").
 */
public final class TipcMon
{
	private TipcMon()
	{
	}

	public static void setSubjectSubscribeWatch(TipcSrv srv, String subject, boolean watch) throws TipcException
	{
		srv.setWatch(subject, watch);
	}
}

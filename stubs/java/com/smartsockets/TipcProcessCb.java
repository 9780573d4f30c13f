// Stand-in for the SmartSockets messaging library, written from SSMBImpl's calls.
package com.smartsockets;

/**
 * Called by TipcSrv.mainLoop for each received message that matches the callback's subject or
 * message type.
 */
public interface TipcProcessCb
{
	void process(TipcMsg msg, Object data);
}

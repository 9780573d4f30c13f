// Stand-in for the SmartSockets messaging library, written from SSMBImpl's calls.
package com.smartsockets;

/**
 * Called with the error number and text of each failure of a TipcSrv call, before the call
 * throws.
 */
public interface TipcErrorCb
{
	void error(int errNum, String errText, Object data);
}

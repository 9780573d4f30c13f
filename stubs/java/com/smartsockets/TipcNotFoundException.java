// Stand-in for the SmartSockets messaging library, written from SSMBImpl's calls.
package com.smartsockets;

/**
 * Thrown when a named option, field, message type or callback does not exist.
 */
public class TipcNotFoundException extends TipcException
{
	private static final long serialVersionUID = -2406713154934528470L;

	public TipcNotFoundException(String what)
	{
		super(TipcSrv.ERR_NOT_FOUND, what);
	}
}

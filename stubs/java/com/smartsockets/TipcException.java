// Stand-in for the SmartSockets messaging library, written from SSMBImpl's calls.
package com.smartsockets;

/**
 * A failure of a messaging call, with the library's error number.
 */
public class TipcException extends Exception
{
	private static final long serialVersionUID = 3961127830476235611L;

	private final int m_errNum;

	public TipcException(int errNum, String message)
	{
		super(message);
		m_errNum = errNum;
	}

	public int getErrNum()
	{
		return m_errNum;
	}
}

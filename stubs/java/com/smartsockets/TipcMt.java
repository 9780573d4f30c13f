// Stand-in for the SmartSockets messaging library, written from SSMBImpl's calls.
package com.smartsockets;

/**
 * A message type: a name, a number and the grammar of its fields. Created and looked up through
 * TipcSvc.
 */
public final class TipcMt
{
	private final String m_name;
	private final int m_num;
	private final String m_grammar;

	TipcMt(String name, int num, String grammar)
	{
		m_name = name;
		m_num = num;
		m_grammar = grammar;
	}

	public int getNum()
	{
		return m_num;
	}

	public String toString()
	{
		return m_name + "(" + m_num + ": " + m_grammar + ")";
	}
}

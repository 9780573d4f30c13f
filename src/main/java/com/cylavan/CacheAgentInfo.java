/*
 * Carries one cache agent's connection details: its address string, its GUID array, its host name,
 * its port and whether it is the root agent. The fields are assigned only in the constructor and
 * are read back unchanged through the getters.
 */
package com.cylavan;

//@:ignore(*)
final class CacheAgentInfo
{
	//@:published(projectmanager, guidapi)
	public CacheAgentInfo(String addr, String[] guid, String name, int port,
		boolean isRoot)
	{
		m_caAddresses = addr;
		// The array is stored as given, so later changes made through the caller's reference also
		// show through getGUIDs.
		m_caGUIDs = guid;
		m_caHostName = name;
		m_caPort = port;
		m_bIsRootCA = isRoot;
	}

	//@:published(projectmanager, guidapi)
	public String getAddresses()
	{
		return m_caAddresses;
	}

	//@:published(projectmanager, guidapi)
	public String[] getGUIDs()
	{
		return m_caGUIDs;
	}

	//@:published(projectmanager, guidapi)
	public String getHostName()
	{
		return m_caHostName;
	}

	//@:published(projectmanager, guidapi)
	public int getPort()
	{
		return m_caPort;
	}

	//@:published(projectmanager, guidapi)
	public boolean isRootCA()
	{
		return m_bIsRootCA;
	}

	private String m_caAddresses;
	private String[] m_caGUIDs;
	private String m_caHostName;
	private int m_caPort;
	private boolean m_bIsRootCA;
}

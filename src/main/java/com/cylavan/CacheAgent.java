package com.cylavan;

import java.util.Hashtable;
import java.util.Vector;

//@:ignore(*)
//@:publish(projectmanager)
/**
 * Information about a CacheAgent.
 */
public final class CacheAgent
{
	/**
	 * Built from an attribute table; a missing attribute keeps the default given here.
	 */
	private boolean m_bIsCachingFileContent = true;
	private String m_caVersion = "";
	private String[] m_ipAddresses = null;
	private boolean m_bIsRootCA = false;
	private String m_hostName = "";
	/**
	 * This default is also kept when the port attribute is not a number.
	 */
	private int m_port = 5201;
	private String[] m_serverGuids = null;
	private String[] m_objectTypes = null;
	private boolean m_bAllObjectTypes = false;
	private boolean m_bIsCachingAllProjects = false;
	private Hashtable m_serverProjectMap = null;

	static private String[] EMPTY_STRING_ARRAY = new String[0];
	private static String[] toArray(Vector v)
	{
		return (String[])v.toArray(new String[v.size()]);
	}
	
	/**
	 * Throws IllegalStateException unless srv's canonical repository ID is listed in serverguids.
	 * That comparison is exact and case-sensitive, while project-map lookups lowercase the ID.
	 */
	CacheAgent(Hashtable attribs, Server srv)
	{
		String val;
		
		if((val = (String)attribs.get("version")) != null)
			m_caVersion = val;
		
		// A missing or empty attribute yields an empty array, never null.
		m_ipAddresses = parseCSVList((String)attribs.get("addresses"));
		
		val = (String)attribs.get("rootca");
		if(val != null && val.equalsIgnoreCase("true"))
			m_bIsRootCA = true;
		
		val = (String)attribs.get("hostname");
		if(val != null)
			m_hostName = val;

		val = (String)attribs.get("port");
		if(val != null)
			try
			{
				m_port = Integer.parseInt(val);
			}
			catch (NumberFormatException e)
			{}

		m_serverGuids = parseCSVList((String)attribs.get("serverguids"));
		
		String guid = srv.getRepositoryID().getCanonicalFormat();
		boolean bFoundServer = false;
		for(int i=0; i < m_serverGuids.length; i++)
		{
			if(m_serverGuids[i].equals(guid))
			{
				bFoundServer = true;
				break;
			}
		}

		if(!bFoundServer)
			throw new IllegalStateException();

		val = (String)attribs.get("filecontent");
		// File content is cached unless the attribute is "false", in any case.
		if(val != null && val.equalsIgnoreCase("false"))
			m_bIsCachingFileContent = false;

		val = (String)attribs.get("objecttypes");
		
		// A missing objecttypes means no types; "all" sets the flag and leaves the list empty.
		if(val == null)
			m_objectTypes = EMPTY_STRING_ARRAY;
		else
		if(val.equalsIgnoreCase("all"))
		{
			m_objectTypes = EMPTY_STRING_ARRAY;
			m_bAllObjectTypes = true;
		}
		else
			m_objectTypes = parseCSVList(val);

		m_serverProjectMap = new Hashtable();
		
		// With no projects attribute, every project on every server is cached. Otherwise clauses
		// look like "{guid:p1,p2}{guid2:All}". The server ID is lowercased as the map key, and
		// entries that split into fewer than two parts are skipped.
		val = (String)attribs.get("projects");
		if(val == null)
			m_bIsCachingAllProjects = true;
		else
		{
			String[] serverEntries = parseServerClauses(val);
			for(int i=0; i < serverEntries.length; i++)
			{
				String[] parts = MPXClient.split(serverEntries[i], ":");
				if(parts.length < 2)
					continue;

				String serverID = parts[0].trim().toLowerCase();
				String[] projects = MPXClient.split(parts[1], ",");
				Vector projList = new Vector();
				for(int j=0; j < projects.length; j++)
				{
					projList.add(projects[j].trim());
				}

				// A later clause for the same server replaces an earlier one.
				m_serverProjectMap.put(serverID, toArray(projList));
			}
		}
	}

	/**
	 * Returns the port on which the CacheAgent is listening for requests.
	 * @return the port number the CA is listening on
	 */
	public int getPort()
	{
		return m_port;
	}

	/**
	 * Returns the host name for the system on which the cache agent is running
	 * @return host name, <code>String</code> containing host name or name of the machine the CA is 
	 * running on
	 */
	public String getHostName()
	{
		return m_hostName;
	}
	
	/**
	 * Gets the version of this CacheAgent
	 * @return String containing version of the cache agent
	 */
	public String getVersion()
	{
		return m_caVersion;
	}

	/**
	 * Returns an indication of whether file content is being cached on the <code>CacheAgent</code>.
	 * @return <code>true</code> if file content is being cached, otherwise <code>false</code>.
	 */
	public boolean cachesFileContent()
	{
		return m_bIsCachingFileContent;
	}

	/**
	 * Reports on whether object property data is being cached.
	 * @return <code>true</code> if object data is being cached, otherwise <code>false</code>.
	 */
	public boolean cachesObjectPropertyContent()
	{
		return m_bAllObjectTypes || m_objectTypes.length > 0;
	}
	
	/**
	 * Determines whether this is the root CacheAgent (as opposed to a slave CA.)
	 * @return <code>true</code> if this is the root CA, otherwise <code>false</code>.
	 */
	public boolean isRoot()
	{
		return m_bIsRootCA;
	}

	/**
	 * Determines whether a type is being cached.
	 * @param t the {@link Item.Type} to check for caching
	 * @return <code>true</code> if the specified type is cached, 
	 * otherwise <code>false</code>.
	 */
	public boolean cachesType(Item.Type t)
	{
		if(t != null)
		{
			if(m_bAllObjectTypes)
			{
				// Audit types are excluded even when all types are cached.
				if(t instanceof Audit.Type)
					return false;
			
				return true;
			}
			else
			{
				Type.MetaData mdt = t.getTypeData();
				for(int i=0; i < m_objectTypes.length; i++)
				{
					// Table names match in any case, but the "$CustomComponents$" marker must
					// match exactly; it covers every type outside isStockType.
					if(m_objectTypes[i].equalsIgnoreCase(mdt.getDBTableName()))
						return true;

					if(m_objectTypes[i].equals("$CustomComponents$") && !isStockType(t))
						return true;
				}
			}
		}

		return false;
	}

	private boolean isStockType(Item.Type t)
	{
		return (t instanceof File.Type || t instanceof Folder.Type || t instanceof Audit.Type || t instanceof Task.Type || 
				t instanceof Topic.Type || t instanceof Requirement.Type || t instanceof ChangeRequest.Type);
	}

	/**
	 * Determines whether objects from a <code>Project</code> are being cached.
	 * @param p the <code>Project</code> to check for caching
	 * @return <code>true</code> if the project is cached, otherwise <code>false</code>.
	 */
	public boolean cachesProject(Project p)
	{
		if(p != null)
		{
			if(isCachingAllProjects(p.getServer()))
				return true;

			String guid = p.getServer().getRepositoryID().getCanonicalFormat().toLowerCase();
			String[] serverProjects = (String[])m_serverProjectMap.get(guid);
		
			if(serverProjects == null || serverProjects.length == 0)
				return false;

			// Only the first entry is checked for "All"; anywhere else it is treated as a pattern.
			if(serverProjects[0].equalsIgnoreCase("All"))
				return true;
			
			for(int i=0; i < serverProjects.length; i++)
			{
				// check for wildcards.
				String test = serverProjects[i];
				
				// Patterns ignore case and support '*', e.g. "dev*" matches "Development".
				if(matchesPattern(p.getName(), test))
					return true;
			}
		}

		return false;
	}

	String[] getIPAddresses()
	{
		return m_ipAddresses;
	}

	boolean isCachingAllObjectTypes()
	{
		return m_bAllObjectTypes;
	}

	String[] getServerGUIDs()
	{
		return m_serverGuids;
	}
	
	private boolean isCachingAllProjects(Server srv)
	{
		// A server has all projects cached when there is no projects attribute, or when its list
		// starts with "All".
		String serverGuid = srv.getRepositoryID().getCanonicalFormat();

		if(m_bIsCachingAllProjects)
			return true;

		String[] projGuids = (String[])m_serverProjectMap.get(serverGuid.toLowerCase());
		if(projGuids == null || projGuids.length == 0)
			return false;

		if(projGuids[0].equalsIgnoreCase("All"))
			return true;
		
		return false;
	}
	
	// Parses a comma-separated list of strings.  Blanks are trimmed.  An empty
	// trailing entry is not included in the returned list.
	private String[] parseCSVList(String val)
	{
		// Example: "a, b,,c," gives {"a","b","","c"}. Empty inner entries are kept; only a
		// trailing one is dropped.
		if(val == null || val.length() == 0)
			return EMPTY_STRING_ARRAY;
		
		Vector list = new Vector();
		int off = val.indexOf(',', 0);

		while(off >= 0)
		{
			list.add(val.substring(0, off).trim());
			val = val.substring(off+1);
			off = val.indexOf(',', 0);
		}

		if(val.trim().length() > 0)
			list.add(val.trim());

		return toArray(list);
	}

	private String[] parseServerClauses(String s)
	{
		// Example: "{x:a} {y:b" gives {"x:a"}. Text outside braces is ignored, and an unclosed
		// clause ends parsing.
		if(s == null || s.length() == 0)
			return EMPTY_STRING_ARRAY;
		
		Vector list = new Vector();
		int off = s.indexOf('{', 0);
		while(off >= 0)
		{
			int end = s.indexOf('}', off + 1);
			if(end < 0)
				break;
			list.add(s.substring(off + 1, end).trim());
			off = s.indexOf('{', end+1);
		}

		return toArray(list);
	}

	// Supports the wildcards: *
	//
	// The wildcard matches none, one, or more characters.
	static boolean matchesPattern(String source, String pattern)
	{
		// An empty source never matches; a null or empty pattern matches any non-empty source.
		if(source == null || source.length() == 0)
			return false;

		if(pattern == null || pattern.length() == 0)
			return true;
		
		int srcIdx = 0;
		int patIdx = 0;

		while(srcIdx < source.length())
		{
			if(patIdx >= pattern.length())
				return false;

			// A literal match is tried first, so a '*' in the source matches a '*' in the pattern.
			if(matchesChar(source.charAt(srcIdx), pattern.charAt(patIdx)))
			{
				++srcIdx;
				++patIdx;
			}
			else
			{
				// Found a wildcard char, so find the next non-wildcard
				// char in the pattern.
				if(pattern.charAt(patIdx) == '*')
				{
					do
					{
						++patIdx;
					} while(patIdx < pattern.length() && pattern.charAt(patIdx) == '*');

					// If the wildcard char appears at the end of the
					// pattern string, then a match occurs.
					if(patIdx >= pattern.length())
						return true;

					// Find the next matching char in src. Need to match
					// any leading substring in pattern up to the existing
					// wildcard.
					boolean bFound = false;
					do
					{
						// Scan ahead in src looking for the next wildcard boundary.
						while(srcIdx < source.length())
						{
							if(matchesChar(source.charAt(srcIdx), pattern.charAt(patIdx)))
								break;

							++srcIdx;
						}

						// Fail if the entire src gets consumed.
						if(srcIdx >= source.length())
							return false;

						// Found wildcard boundary.
						// Scan til the end of the current interval
						int startIdx = srcIdx;
						int tmpPatIdx = patIdx;
						// The interval counts only if it reaches the next '*', or the ends of both
						// pattern and source; otherwise scanning resumes one past the interval's start.
						do
						{
							++tmpPatIdx;
							++srcIdx;
						} while(srcIdx < source.length() && tmpPatIdx < pattern.length()
							&& pattern.charAt(tmpPatIdx) != '*'
							&& matchesChar(source.charAt(srcIdx), pattern.charAt(tmpPatIdx)));

						// Another wildcard means a match
						if((tmpPatIdx >= pattern.length() && srcIdx >= source.length())
							|| (tmpPatIdx < pattern.length() && pattern.charAt(tmpPatIdx) == '*'))
						{
							bFound = true;
							patIdx = tmpPatIdx;
						}
						else
							srcIdx = startIdx + 1;
					} while(bFound == false);

				}
				else
					return false;
			}
		}

		// The remaining pattern might have more wildcards
		while(patIdx < pattern.length() && pattern.charAt(patIdx) == '*')
			++patIdx;

		return patIdx >= pattern.length();
	}

	private static boolean matchesChar(char ch1, char ch2)
	{
		// Characters are equal if identical, or if their lowercase forms are.
		return ch1 == ch2 || Character.toLowerCase(ch1) == Character.toLowerCase(ch2); 
	}

}

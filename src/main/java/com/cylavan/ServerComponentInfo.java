package com.cylavan;

import com.cylavan.util.GUID;

/**
 * Provides detailed information about a particular server component.
 * Components include:
 * <ul>
 * <li><b>CHANGEREQUEST</b> - The Change Request Management component.</li>
 * <li><b>FILE</b> - The Document Management component.</li>
 * <li><b>GENERIC</b> - Provides access to features common to all artifact types.</li>
 * <li><b>PROJECT</b> - Provides access to features available at the project level.</li>
 * <li><b>TASK</b> - The Tasks Management component.</li>
 * <li><b>TOPIC</b> - The Discussions Management component.</li>
 * <li><b>USER</b> - The User Management component.</li>
 * <li><b>CHANGEPACKAGE</b> - The Change Package component.</li>
 * 
 * </ul>
 * 
 */
final class ServerComponentInfo
{
	/**
	* A special GUID to denote audits are applicable to.
	* 
	*/
	final static GUID AUDIT = new GUID("8202F933-D901-11d0-95F8-0060976EA26D");

	/**
	* A special GUID to denote change requests are applicable to.
	* 
	*/
	final static GUID CHANGEREQUEST = new GUID("8202F935-D901-11d0-95F8-0060976EA26D");

	/**
	* A special GUID to denote files are applicable to.
	* 
	*/
	final static GUID FILE = new GUID("8202F934-D901-11d0-95F8-0060976EA26D");

	/**
	* A special GUID to denote features generic to all artifact types are applicable to.
	* 
	*/
	final static GUID GENERIC = new GUID("38870671-7AF0-11d1-B301-006008929E0F");

	/**
	* A special GUID to denote components at the project level are applicable to.
	* 
	*/
	final static GUID PROJECT = new GUID("8202F931-D901-11d0-95F8-0060976EA26D");

	/**
	* A special GUID to denote tasks are applicable to.
	* 
	*/
	final static GUID TASK = new GUID("C52ACFFF-8F06-11d2-9FCF-00805F9B0DF2");

	/**
	* A special GUID to denote topics are applicable to.
	* 
	*/
	final static GUID TOPIC = new GUID("8202F936-D901-11d0-95F8-0060976EA26D");
	
	/**
	* A special GUID to denote 'trace items' are applicable to.
	* 
	*/
	final static GUID TRACE = new GUID("40a9697a-dc52-4842-a254-3999b5cebbcf");

	/**
	* A special GUID to denote user artifacts are applicable to.
	* 
	*/
	final static GUID USER = new GUID("8202F932-D901-11d0-95F8-0060976EA26D");
	
	/**
	* A special GUID to denote change packages are applicable to.
	* 
	*/
	final static GUID CHANGEPACKAGE = new GUID("992087CA-C88C-420f-98CF-884330D6FDD6");
	
	/**
	* A special GUID to denote user stories are applicable to.
	* 
	*/	
	final static GUID STORY = new GUID("796DA6DF-E691-4B8E-BE98-C278975FF042");
	
	/**
	* A special GUID to denote story sprints are applicable to.
	* 
	*/	
	final static GUID SPRINT = new GUID("A86AFBC7-2D7F-4BFE-897F-EF999DB70349");
	
		
	/**
	 * Assigned only in the constructor.
	 */
	private GUID m_ID;
	private int m_routingOrdinal;
	private Type m_primaryType;

	/**
	 * Class constructor (internal use only).
	 */
	public ServerComponentInfo(GUID componentID, int routingOrdinal, Type primaryType)
	{
		m_ID = componentID;
		m_routingOrdinal = routingOrdinal;
		m_primaryType = primaryType;
		// The component registers itself on its primary type, so primaryType must not be null.
		// Reusing a Type for a second component replaces its back-reference.
		primaryType.setComponentInfo(this);
	}

	/**
	* Returns the server component ID.
	* @return The component Id.
	* 
	*/
	public GUID getID()
	{
		return m_ID;
	}

	
	/**
	* Returns the routing ordinal of this component.
	* @return The routingOrdinal value.
	* 
	*/
	public int getRoutingOrdinal()
	{
		return m_routingOrdinal;
	}

	/**
	* Returns the primary type of this component.
	* @return The type of the primary component.
	* 
	*/
	public Type getPrimaryType()
	{
		return m_primaryType;
	}

	/**
	 * Returns a detailed string description of this component for debugging purposes.
	 * @return A debug string for this component.
	 * 
	 */
	public String getDebugString()
	{
		// Produces "<display name>, <id>, <ordinal>". For example, ordinal 3 ends with ", 3". The
		// capacity of 100 is only an initial size.
		StringBuffer sb = new StringBuffer(100);
	
		sb.append(m_primaryType.getDisplayName());
		sb.append(", ");
		sb.append(m_ID);
		sb.append(", ");
		sb.append(m_routingOrdinal);
		
		return sb.toString();
	}

}

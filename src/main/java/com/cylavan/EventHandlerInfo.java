/*
 * Represents one named event handler on a server, holding its name and description together with a
 * property set that is fetched from the server on first use. Every property accessor, toString and
 * update go through the double-checked load, so the first one to run pulls the properties through
 * MPXClient. Local edits stay in memory until update sends the whole set back. Profile names are
 * fetched by a separate server command and cached as a name-to-description table. getProfile
 * builds profiles from that table, and addProfile and deleteProfile clear it so the next lookup
 * fetches it again.
 */
package com.cylavan;

import java.io.IOException;
import java.util.Hashtable;

public final class EventHandlerInfo
{
	/**
	 * Property values stay null until load runs, so the name and description given here are the
	 * only state before the first property access.
	 */
	EventHandlerInfo( Server server, String name, String description )
	{
		m_pv = new NamedPropertyValues(name, description);
		m_server = server;
	}

	private Server m_server;
	Server getServer()
	{
		return m_server;
	}

	///////////////////////////////////////////////////

	private volatile boolean m_bLoaded = false;

	void load()
	{
		// The unsynchronized first check skips locking once loaded; because the flag is volatile,
		// a thread that sees it true also sees the property values stored before it was set.
		if ( ! m_bLoaded )
		{
			synchronized (this)
			{
				// The second check inside the lock makes two threads that both passed the first
				// check fetch from the server only once.
				if ( ! m_bLoaded )
				{
					PropertyValues pv = MPXClient.getEventProperties(getServer(), getName(), m_emptyPropertyNames);
					// Only the property set is replaced; the name and description keep the values
					// given to the constructor.
					m_pv.setPropertyValues(pv);
					m_bLoaded = true;
				}
			}
		}
	}

	/**
	 * Shared zero-length array passed as the property-name argument on every load; nothing writes
	 * to it.
	 */
	private static String[] m_emptyPropertyNames = new String[0];

	//////////////////////////////////////////////////////////////////////////

	static final class NamedPropertyValues
	{
		/**
		 * The property set starts null, so the property methods, copyInto, isEqualTo and toString
		 * need setPropertyValues to have been called first.
		 */
		public NamedPropertyValues(String name, String description)
		{
			m_name = name;
			m_description = description;
		}

		public String getName() { return m_name; }
		public void setName(String name) { m_name = name; }
		String m_name;

		public String getDescription() { return m_description; }
		public void setDescription(String description) { m_description = description; }
		String m_description;

		public String[] getPropertyNames() {
			return m_propertyValues.getPropertyNames();
		}

		public Object getProperty(String name) {
			return m_propertyValues.get(name);
		}

		public Object putProperty(String name, Object value) {
			return m_propertyValues.put(name, value);
		}

		public Object removeProperty(String name) {
			return m_propertyValues.remove(name);
		}

		public PropertyValues getPropertyValues() { return m_propertyValues; }
		public void setPropertyValues(PropertyValues pv) { m_propertyValues = pv; }
		PropertyValues m_propertyValues = null;

		/**
		 * Name and description are copied as references, while the properties are copied into the
		 * target's existing PropertyValues, which therefore must already be set.
		 */
		public void copyInto(NamedPropertyValues pv) {
			pv.setName(getName());
			pv.setDescription(getDescription());
			getPropertyValues().copyInto(pv.getPropertyValues());
		}

		/**
		 * A null name or description matches only null, so two holders with null names and equal
		 * descriptions still go on to compare their property sets.
		 */
		public boolean isEqualTo(NamedPropertyValues pv) {
			if ( this == pv )
				return true;
			if ( pv == null )
				return false;
			else 
			{
				if (m_name != null)
				{ if ( ! m_name.equals(pv.m_name) ) { return false; } }
				else { if (pv.m_name != null) return false; }
				
				if (m_description != null)
				{ if ( ! m_description.equals(pv.m_description) ) { return false; }}
				else { if (pv.m_description != null) return false; }

				if ( ! m_propertyValues.isEqualTo(pv.m_propertyValues) ) { return false; }
			}

			return true;
		}

		public String toString() {
			String str = "Name: "+getName();
			str += ", Description: "+getDescription();
			str += ", PropertyValues: "+m_propertyValues.toString();
			return str;
		}
	}

	/**
	 * The getters read this holder directly without loading.
	 */
	NamedPropertyValues m_pv;

	//////////////////////////////////////////////////////////////////////////

	public String getName() { return m_pv.getName(); }

	public String getDescription() { return m_pv.getDescription(); }

	public void setDescription(String description) { m_pv.setDescription(description); }

	//////////////////////////////////////////////////////////////////////////

	public String[] getPropertyNames() { load(); return m_pv.getPropertyNames(); }

	/**
	 * Each property method calls load first, so the first one to run contacts the server.
	 */
	public Object getProperty(String name) { load(); return m_pv.getProperty(name); }

	/**
	 * Changes only the local copy; the server sees it only after update.
	 */
	public Object putProperty(String name, Object value) { load(); return m_pv.putProperty(name, value); }

	public Object removeProperty(String name) { load(); return m_pv.removeProperty(name); }

	//////////////////////////////////////////////////////////////////////////

	public String toString()
	{
		load();
		String str = "Server: "+getServer().getAddress();
		str += ", "+m_pv.toString();
		return str;
	}

	//////////////////////////////////////////////////////////////////////////

	private static final class CmdSetEventHandlerProps extends CmdMacroServerCommand
	{
		/**
		 * The handler name is written before the property values, and pop reads no reply.
		 */
		public CmdSetEventHandlerProps(Server server, String handlerName, PropertyValues propertyValues) {
			super(server, 1);
			m_handlerName = handlerName;
			m_propertyValues = propertyValues;
		}

		public boolean isRetrySupported() { return true; }

		public void push(Command c) throws IOException {
			c.writeString(m_handlerName);
			m_propertyValues.writeGuts(c);
		}

		public void pop(Command c) throws IOException {
		}

		private String m_handlerName;
		private PropertyValues m_propertyValues;

		private final CommandRoute m_route = new CommandRoute(m_commandRouteFlag, 0, 104, "SRVR_COMMAND_SET_EVENT_HANDLER_PROPERTIES");
		CommandRoute getCommandRoute() { return m_route; }
	}

	public void update()
	{
		// Loading first means a handler that was never read sends the server's own values instead
		// of a null property set.
		load();
		CmdSetEventHandlerProps command = new CmdSetEventHandlerProps(getServer(), getName(), m_pv.getPropertyValues());
		command.execute();
	}

	//////////////////////////////////////////////////////////////////////////

	public synchronized String[] getProfileNames()
	{
		// Each call replaces the cached table. names[i] is paired with descriptions[i], and a
		// repeated name keeps the description that comes last.
		CmdGetEventHandlerProfileNames cgehpn = new CmdGetEventHandlerProfileNames(getServer(), getName());
		cgehpn.execute();
		m_namedDescriptions = new Hashtable();
		String[] names = cgehpn.getNames();
		String[] descriptions = cgehpn.getDescriptions();
		for (int i = 0; i < names.length; ++i)
		{
			m_namedDescriptions.put(names[i], descriptions[i]);
		}
		return names;
	}

	/**
	 * A null value means the names have not been fetched or the cache was cleared.
	 */
	private Hashtable m_namedDescriptions; // name.String --> description.String

	private static final class CmdGetEventHandlerProfileNames extends CmdMacroServerCommand
	{
		public CmdGetEventHandlerProfileNames(Server server, String handlerName) {
			super(server, 0);
			m_handlerName = handlerName;
		}

		public boolean isRetrySupported() { return true; }

		public String[] getNames() {
			return m_names;
		}

		public String[] getDescriptions() {
			return m_descriptions;
		}

		public void push(Command c) throws IOException {
			c.writeString(m_handlerName);
		}

		public void pop(Command c) throws IOException {
			// Names are read before descriptions, so the reply must use that order.
			m_names = c.readStringArray();
			m_descriptions = c.readStringArray();
		}

		private String m_handlerName;
		private String[] m_names;
		private String[] m_descriptions;

		private final CommandRoute m_route = new CommandRoute(m_commandRouteFlag, 0, 107, "SRVR_COMMAND_GET_EVENT_HANDLER_PROFILE_NAMES");
		CommandRoute getCommandRoute() { return m_route; }
	}

	public synchronized EventHandlerProfile getProfile(String name)
	{
		// If the cache is empty it is filled first, so the lookup below always sees a fresh table.
		if ( m_namedDescriptions == null ) {
			getProfileNames();
		}
		// An unknown name returns null. A known name gets a new, unloaded profile each call, with
		// the cached description.
		if ( m_namedDescriptions.containsKey(name) )
		{
			String description = (String)m_namedDescriptions.get(name);
			return new EventHandlerProfile(this, name, description);
		}
		else
			return null;
	}

	/**
	 * The profile is attached and sent first. The cache is then cleared, so the next getProfile
	 * fetches the names again and sees the new one.
	 */
	public void addProfile(EventHandlerProfile ehp)
	{
		ehp.setEventHandlerInfo(this);
		ehp.update();
		clearProfileList();
	}

	public void deleteProfile(EventHandlerProfile ehp)
	{
		ehp.remove();
		clearProfileList();
	}

	synchronized void clearProfileList()
	{
		m_namedDescriptions = null;
	}
}

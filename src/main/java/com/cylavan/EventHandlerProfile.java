/*
 * Represents one named profile of an event handler, with a description and a property set. It has
 * two states. A profile made with the public constructor is detached, starts with an empty loaded
 * property set and must be attached through addProfile before it can be sent. A profile made by
 * EventHandlerInfo.getProfile is attached and loads its description and properties from the server
 * on first use. update sends the current state to the server, and remove deletes the profile there
 * and detaches it.
 */
package com.cylavan;

import com.cylavan.util.Assert;

import java.io.IOException;

public final class EventHandlerProfile
{
	/**
	 * The profile is marked loaded with an empty property set, so load never asks the server for a
	 * profile that has no handler yet.
	 */
	public EventHandlerProfile(String name, String description)
	{
		m_pv = new EventHandlerInfo.NamedPropertyValues(name, description);
		m_pv.setPropertyValues(new PropertyValues());
		m_bLoaded = true;
	}

	/**
	 * The properties stay null until load; the description comes from the handler's cached table.
	 */
	EventHandlerProfile(EventHandlerInfo ehi, String name, String description)
	{
		m_pv = new EventHandlerInfo.NamedPropertyValues(name, description);
		m_eventHandlerInfo = ehi;
	}

	EventHandlerInfo m_eventHandlerInfo;

	/**
	 * A profile can be attached only once; one that is already attached is reported through
	 * Assert.internalError.
	 */
	void setEventHandlerInfo(EventHandlerInfo ehi) {
		if ( m_eventHandlerInfo != null ) {
			Assert.internalError("EventHandlerProfile.setEventHandlerInfo()");
		}
		m_eventHandlerInfo = ehi;
	}

	/**
	 * The copy comes from the public constructor, so it is detached even when this profile is
	 * attached.
	 */
	public EventHandlerProfile copy()
	{
		EventHandlerProfile ehp = new EventHandlerProfile(getName(), getDescription());
		copyInto(ehp);
		return ehp;
	}

	void copyInto(EventHandlerProfile ehp)
	{
		load();

		// Marking the target loaded inside its lock stops a later load from overwriting the copied
		// values with the server's.
		synchronized (ehp)
		{
			m_pv.copyInto(ehp.m_pv);
			ehp.m_bLoaded = true;
		}
	}

	/**
	 * Both sides load, so comparing two unloaded attached profiles can mean two server requests.
	 */
	public boolean isEqualTo(EventHandlerProfile ehp)
	{
		if ( this == ehp )
			return true;
		if ( ehp == null )
			return false;
		load();
		ehp.load();
		return m_pv.isEqualTo(ehp.m_pv);
	}

	//////////////////////////////////////////////////////////////////////////

	private static final class CmdSetEventHandlerProfile extends CmdMacroServerCommand
	{
		public CmdSetEventHandlerProfile(Server server, String handlerName, String profileName, String profileDescription, PropertyValues propertyValues) {
			super(server, 1);
			m_handlerName = handlerName;
			m_profileName = profileName;
			m_description = profileDescription;
			m_propertyValues = propertyValues;
		}

		public boolean isRetrySupported() { return true; }

		/**
		 * Handler name, profile name, description, then properties: the field order the server
		 * reads.
		 */
		public void push(Command c) throws IOException {
			c.writeString(m_handlerName);
			c.writeString(m_profileName);
			c.writeString(m_description);
			m_propertyValues.writeGuts(c);
		}

		public void pop(Command c) throws IOException
		{ }

		private String m_handlerName;
		private String m_profileName;
		private String m_description;
		private PropertyValues m_propertyValues;

		private final CommandRoute m_route = new CommandRoute(m_commandRouteFlag, 0, 106, "SRVR_COMMAND_SET_EVENT_HANDLER_PROFILE");
		CommandRoute getCommandRoute() { return m_route; }
	}

	public void update()
	{
		if ( m_eventHandlerInfo == null ) {
			Assert.internalError("EventHandlerProfile.update(), m_eventHandlerInfo=null");
		}
		load();
		// The handler's server and name identify where the profile lives; this profile supplies
		// its own name, description and properties.
		CmdSetEventHandlerProfile command = new CmdSetEventHandlerProfile(m_eventHandlerInfo.getServer(), m_eventHandlerInfo.getName(), getName(), getDescription(), m_pv.getPropertyValues());
		command.execute();
	}

	//////////////////////////////////////////////////////////////////////////

	private volatile boolean m_bLoaded = false;

	/**
	 * Same double-checked pattern as EventHandlerInfo.load, and it needs an attached profile.
	 * setDescription loads first, so the server's description never replaces one set after.
	 */
	void load()
	{
		if ( ! m_bLoaded )
		{
			synchronized (this)
			{
				if ( ! m_bLoaded )
				{
					// The profile name is the lookup key, and the description returned by the
					// server replaces the one given to the constructor.
					CmdGetEventHandlerProfile cgehp = new CmdGetEventHandlerProfile(m_eventHandlerInfo.getServer(), m_eventHandlerInfo.getName(), getName());
					cgehp.execute();
					m_pv.setDescription(cgehp.getDescription());
					m_pv.setPropertyValues(cgehp.getPropertyValues());
					m_bLoaded = true;
				}
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////

	private static final class CmdGetEventHandlerProfile extends CmdMacroServerCommand
	{
		public CmdGetEventHandlerProfile(Server server, String handlerName, String profileName) {
			super(server, 0);
			m_handlerName = handlerName;
			m_profileName = profileName;
		}

		public boolean isRetrySupported() { return true; }

		public String getDescription() {
			return m_description;
		}

		public PropertyValues getPropertyValues() {
			return m_propertyValues;
		}

		public void push(Command c) throws IOException {
			c.writeString(m_handlerName);
			c.writeString(m_profileName);
		}

		/**
		 * A fresh PropertyValues is filled from the reply; the description is read before the
		 * properties.
		 */
		public void pop(Command c) throws IOException {
			m_propertyValues = new PropertyValues();
			m_description = c.readString();
			m_propertyValues.readGuts(c);
		}

		private String m_handlerName;
		private String m_profileName;
		private String m_description;
		private PropertyValues m_propertyValues;

		private final CommandRoute m_route = new CommandRoute(m_commandRouteFlag, 0, 105, "SRVR_COMMAND_GET_EVENT_HANDLER_PROFILE");
		CommandRoute getCommandRoute() { return m_route; }
	}

	void remove()
	{
		// After the delete the profile is detached, so setEventHandlerInfo can attach it again;
		// its local properties are kept.
		CmdDeleteEventHandlerProfile cdehp = new CmdDeleteEventHandlerProfile(m_eventHandlerInfo.getServer(), m_eventHandlerInfo.getName(), getName());
		cdehp.execute();
		m_eventHandlerInfo = null;
	}

	private static final class CmdDeleteEventHandlerProfile extends CmdMacroServerCommand
	{
		public CmdDeleteEventHandlerProfile(Server server, String handlerName, String profileName) {
			super(server, 1);
			m_handlerName = handlerName;
			m_profileName = profileName;
		}

		/**
		 * Retry depends on isRetrySupportedForEditCommand, whereas the other profile commands
		 * always return true.
		 */
		public boolean isRetrySupported() { return isRetrySupportedForEditCommand(); }

		public void push(Command c) throws IOException {
			c.writeString(m_handlerName);
			c.writeString(m_profileName);
		}

		public void pop(Command c) throws IOException
		{ }

		private String m_handlerName;
		private String m_profileName;

		private final CommandRoute m_route = new CommandRoute(m_commandRouteFlag, 0, 108, "SRVR_COMMAND_DELETE_EVENT_HANDLER_PROFILE");
		CommandRoute getCommandRoute() { return m_route; }
	}

	//////////////////////////////////////////////////////////////////////////

	EventHandlerInfo.NamedPropertyValues m_pv;

	//////////////////////////////////////////////////////////////////////////

	public String getName() { return m_pv.getName(); }

	/**
	 * This getter does not load, so an unloaded attached profile returns the description it was
	 * constructed with.
	 */
	public String getDescription() { return m_pv.getDescription(); }

	public void setDescription(String description) { load(); m_pv.setDescription(description); }

	//////////////////////////////////////////////////////////////////////////

	public String[] getPropertyNames() { load(); return m_pv.getPropertyNames(); }

	public Object getProperty(String name) { load(); return m_pv.getProperty(name); }

	/**
	 * The change stays local until update sends it.
	 */
	public Object putProperty(String name, Object value) { load(); return m_pv.putProperty(name, value); }

	public Object removeProperty(String name) { load(); return m_pv.removeProperty(name); }

	//////////////////////////////////////////////////////////////////////////

	public String toString()
	{
		// Loading first means toString on an unloaded attached profile makes a server request.
		load();
		return m_pv.toString();
	}
}

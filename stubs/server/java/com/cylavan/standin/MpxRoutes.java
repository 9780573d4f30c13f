/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): the
 * commands on its event handlers, of which it has one, the MPX transmitter, when it was started
 * with MPX (see MpxPublisher).
 */
package com.cylavan.standin;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.cylavan.standin.StandInServer.Fault;

/**
 * Each handler reads the arguments in the order the SDK's push writes them and writes the values
 * its pop reads. A property list is PropertyValues.readGuts (Wire.Reply.writeNamedValues).
 */
final class MpxRoutes
{
	private MpxRoutes() {}

	static void register()
	{
		Routes.add(0, 103, MpxRoutes::handlerProperties);
		Routes.add(0, 104, MpxRoutes::setHandlerProperties);
		Routes.add(0, 105, MpxRoutes::profile);
		Routes.add(0, 106, MpxRoutes::setProfile);
		Routes.add(0, 107, MpxRoutes::profileNames);
		Routes.add(0, 108, MpxRoutes::deleteProfile);
		Routes.add(0, 109, MpxRoutes::handlerNames);
	}

	/** Server.CmdGetEventHandlerNames: out string array names, string array descriptions. */
	private static void handlerNames(Session s, Wire.Request in, Wire.Reply out)
	{
		boolean mpx = s.store.mpx != null;
		out.writeStringArray(mpx ? new String[] {MpxPublisher.TRANSMITTER} : new String[0])
			.writeStringArray(mpx ? new String[] {"Publishes the server's events on the stand-in's message broker"} : new String[0]);
	}

	/**
	 * MPXClient.CmdGetEventHandlerProps: in string handler, string array property names (none:
	 * all); out the properties.
	 */
	private static void handlerProperties(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		MpxPublisher mpx = transmitter(s, in.readString());
		List<String> names = Arrays.asList(in.readStringArray());
		Map<String, Object> props = new LinkedHashMap<>(mpx.properties);
		if (!names.isEmpty())
			props.keySet().retainAll(names);
		out.writeNamedValues(props);
	}

	/** EventHandlerInfo.CmdGetEventHandlerProfileNames: in string handler; out string array names, string array descriptions. */
	private static void profileNames(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		MpxPublisher mpx = transmitter(s, in.readString());
		out.writeInt(mpx.profiles.size());
		for (String name : mpx.profiles.keySet())
			out.writeString(name);
		out.writeInt(mpx.profiles.size());
		for (Object[] p : mpx.profiles.values())
			out.writeString((String)p[0]);
	}

	/** EventHandlerProfile.CmdGetEventHandlerProfile: in string handler, string profile; out string description, the properties. */
	@SuppressWarnings("unchecked")
	private static void profile(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		MpxPublisher mpx = transmitter(s, in.readString());
		String name = in.readString();
		Object[] p = mpx.profiles.get(name);
		if (p == null)
			throw noProfile(name);
		out.writeString((String)p[0]);
		out.writeNamedValues((Map<String, Object>)p[1]);
	}

	/** EventHandlerInfo.CmdSetEventHandlerProps: in string handler, the properties, which replace the handler's. */
	private static void setHandlerProperties(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		MpxPublisher mpx = transmitter(s, in.readString());
		Map<String, Object> props = in.readNamedValues();
		synchronized (mpx)
		{
			mpx.properties.clear();
			mpx.properties.putAll(props);
		}
	}

	/**
	 * EventHandlerProfile.CmdSetEventHandlerProfile: in string handler, string profile, string
	 * description, the properties; adds the profile or replaces the one of that name.
	 */
	private static void setProfile(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		MpxPublisher mpx = transmitter(s, in.readString());
		String name = in.readString();
		mpx.profiles.put(name, new Object[] {in.readString(), in.readNamedValues()});
	}

	/** EventHandlerProfile.CmdDeleteEventHandlerProfile: in string handler, string profile. */
	private static void deleteProfile(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		MpxPublisher mpx = transmitter(s, in.readString());
		String name = in.readString();
		if (mpx.profiles.remove(name) == null)
			throw noProfile(name);
	}

	private static Fault noProfile(String name)
	{
		return new Fault("CStServerException", 1, "The MPX transmitter has no profile \"" + name + "\".");
	}

	private static MpxPublisher transmitter(Session s, String handler)
	{
		if (s.store.mpx == null || !handler.equals(MpxPublisher.TRANSMITTER))
			throw new Fault("CStServerException", 1, "The server has no event handler \"" + handler + "\".");
		return s.store.mpx;
	}
}

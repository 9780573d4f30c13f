/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): the
 * commands the web cache (ArtifactCacheManager, ArtifactCache) sends that no other route file
 * serves: the settings of projects.
 */
package com.cylavan.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.cylavan.standin.Store.Obj;

/**
 * Each handler reads the arguments in the order the SDK's push writes them and writes the values
 * its pop reads; the comment above each names the SDK class whose push/pop it follows.
 */
final class WebCacheRoutes
{
	private WebCacheRoutes() {}

	static void register()
	{
		Routes.add(0, 10087, WebCacheRoutes::projectSettings);
		Routes.add(0, 10088, WebCacheRoutes::setProjectSettings);
	}

	/** One settings record of a project: type ID, codes, editor, property ID, settings code. */
	private static final class Settings
	{
		int typeID, propertyID, code;
		int[] codes;
		String editor;
	}

	/**
	 * Project_Cache.Project_Cmd_Get_Project_Settings: in int project ID (-1 all), int type ID
	 * (-1); out int n, n x (int project ID, int type ID, int array codes, string editor, int
	 * property ID, int settings code).
	 */
	private static void projectSettings(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int projectID = in.readInt();
		in.readInt();
		Store st = s.store;
		synchronized (st)
		{
			List<Object[]> found = new ArrayList<>();
			for (Obj p : st.all(st.type("Project")))
				if (projectID == -1 || p.id == projectID)
					for (Settings x : settings(p))
						found.add(new Object[] {p.id, x});
			out.writeInt(found.size());
			for (Object[] f : found)
			{
				Settings x = (Settings)f[1];
				out.writeInt((Integer)f[0]).writeInt(x.typeID).writeIntArray(x.codes).writeString(x.editor).writeInt(x.propertyID)
					.writeInt(x.code);
			}
		}
	}

	/**
	 * Project_Cache.Project_Cmd_Set_Project_Settings: in int project ID, int n, n x (int type ID,
	 * int array codes, string editor, int property ID, int settings code); the project's settings
	 * become those given.
	 */
	private static void setProjectSettings(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int projectID = in.readInt();
		List<Settings> list = new ArrayList<>();
		for (int n = in.readInt(); n > 0; n--)
		{
			Settings x = new Settings();
			x.typeID = in.readInt();
			x.codes = in.readIntArray();
			x.editor = in.readString();
			x.propertyID = in.readInt();
			x.code = in.readInt();
			list.add(x);
		}
		Store st = s.store;
		synchronized (st)
		{
			ProjectRoutes.project(st, projectID).put("Settings", list);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Settings> settings(Obj project)
	{
		Object v = project.get("Settings");
		return v == null ? new ArrayList<>() : (List<Settings>)v;
	}
}

/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): the
 * commands on projects, views and folders.
 */
package com.cylavan.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.cylavan.standin.StandInServer.Fault;
import com.cylavan.standin.Store.Obj;

/**
 * Each handler reads the arguments in the order the SDK's push writes them and writes the values
 * its pop reads; the comment above each names the SDK class whose push/pop it follows.
 */
final class ProjectRoutes
{
	private ProjectRoutes() {}

	static void register()
	{
		Routes.add(0, 1001, ProjectRoutes::projectList);
		Routes.add(0, 1002, ProjectRoutes::projectViews);
		Routes.add(0, 1011, ProjectRoutes::createProject);
		Routes.add(0, 1052, ProjectRoutes::openProject);
		Routes.add(0, 1053, ProjectRoutes::closeProject);
		Routes.add(0, 10021, ProjectRoutes::folders);
		Routes.add(0, 10091, ProjectRoutes::addView);
		Routes.add(0, 10023, ProjectRoutes::addFolders);
		Routes.add(0, 10085, (s, in, out) -> properties(s, in, out, "Project"));
		Routes.add(0, 10093, (s, in, out) -> properties(s, in, out, "View"));
	}

	/**
	 * Project.Project_Cmd_GetProperties, Project.View_Cmd_GetProperties: in int n, then n IDs, or
	 * -1 for the view of the view session the command is sent in; out the objects' properties as a
	 * VariantMatrix_Reader reads them, every column typed (an unset date as time 0, its default),
	 * so the values View/Project_Cmd_SetProperties send back are those of the tags.
	 */
	private static void properties(Session s, Wire.Request in, Wire.Reply out, String table) throws IOException
	{
		Store st = s.store;
		Store.TypeDef type = st.type(table);
		int n = in.readInt();
		List<Obj> objs = new ArrayList<>();
		for (int i = 0; i < n; i++)
		{
			int id = in.readInt();
			if (id == -1)
				id = table.equals("View") ? viewSession(s, in).openedViewID : viewSession(s, in).projectID;
			objs.add(existing(st, table, type.displayName, id));
		}
		synchronized (st)
		{
			Values.writeMatrix(out, type.props, objs, true, false);
		}
	}

	/**
	 * ViewSession.Project_Cmd_Open: in GUID client, int project ID, int view ID, view configuration;
	 * out int connect ID (the view session), GUID array (none). A reference view's session works
	 * on the members of the view it refers to, in its own base configuration unless one is given.
	 */
	private static void openProject(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		in.readGUID();
		int projectID = in.readInt();
		int viewID = in.readInt();
		Object config = readConfiguration(in);
		Store st = s.store;
		project(st, projectID);
		Obj view = view(st, viewID);
		if (view.num("ProjectID") != projectID)
			throw new Fault("CStProjectManagerException", 321, "The project " + projectID + " has no view " + viewID + ".");
		int members = view.get("ResolvedViewID") != null ? view.num("ResolvedViewID") : viewID;
		if (config == null && members != viewID && view.num("BaseConfigType") != 0)
			config = view.num("BaseConfigType") == 2 ? view.get("BaseConfigData") : (Object)(int)((Wire.Time)view.get("BaseConfigData")).oa;
		out.writeInt(s.openView(projectID, viewID, members, config).id).writeInt(0);
	}

	/** ViewSession.Project_Cmd_Close: in GUID client, int connect ID. */
	private static void closeProject(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		in.readGUID();
		s.viewSessions.remove(in.readInt());
	}

	/**
	 * Folder.View_Cmd_GetFolders (sent in a view session): out int folder count, then the view's
	 * folder tree in pre-order, each folder as int view member ID, string name, string working
	 * folder, int exclude flags, string exclude spec (Folder.readGuts), then int child count and
	 * the children: the live folders as the session's configuration shows them.
	 */
	private static void folders(Session s, Wire.Request in, Wire.Reply out)
	{
		Store st = s.store;
		Session.ViewSession vs = viewSession(s, in);
		synchronized (st)
		{
			Obj root = st.member(st.type("Folder"), vs.viewID, view(st, vs.openedViewID).num("RootMemberID"));
			Obj shown = LabelRoutes.asOf(st, root, vs.configuration);
			Wire.Reply tree = new Wire.Reply();
			out.writeInt(writeFolderTree(st, tree, shown != null ? shown : root, vs.configuration)).raw(tree.bytes());
		}
	}

	/** Writes the folder and its live sub-folders as the configuration shows them; returns how many folders it wrote. */
	private static int writeFolderTree(Store st, Wire.Reply out, Obj folder, Object configuration)
	{
		out.writeInt(folder.num("ItemID")).writeString(folder.str("Name")).writeString(folder.str("WorkingFolder"))
			.writeInt(folder.num("ExcludeFlags")).writeString(folder.str("ExcludeSpec"));
		List<Obj> children = new ArrayList<>();
		for (Obj c : st.children(st.type("Folder"), "ParentFolderID", folder.id))
		{
			Obj r = LabelRoutes.asOf(st, c, configuration);
			if (r != null && r.get("DeletedTime") == null)
				children.add(r);
		}
		out.writeInt(children.size());
		int n = 1;
		for (Obj c : children)
			n += writeFolderTree(st, out, c, configuration);
		return n;
	}

	/**
	 * View.View_Cmd_Create (in a view session of the parent view): in boolean variant (own
	 * configuration), boolean read-only, string name, string description, int root folder ID (-1:
	 * a new root folder), string working folder, view configuration, boolean fixed configuration,
	 * boolean branched, boolean (unused), int array shared class IDs (left out when the SDK has
	 * none), int view type; out int view ID. A view with a root folder of the parent is derived
	 * from that folder: a variant view gets its own copy of it (ViewRoutes.copyTree), a reference
	 * view shares it and the members of the parent (ResolvedViewID).
	 */
	private static void addView(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		boolean variant = in.readBoolean();
		boolean readOnly = in.readBoolean();
		String name = in.readString();
		String description = in.readString();
		int rootFolderID = in.readInt();
		String workingFolder = in.readString();
		Object config = readConfiguration(in);
		in.readBoolean();
		boolean branched = in.readBoolean();
		in.readBoolean();
		if (in.remaining() > 4)
			in.readIntArray();
		int viewType = in.readInt();
		Store st = s.store;
		Session.ViewSession vs = viewSession(s, in);
		synchronized (st)
		{
			Obj parent = view(st, vs.openedViewID);
			for (Obj v : st.children(st.type("View"), "ParentViewID", parent.id))
				if (v.str("Name").equalsIgnoreCase(name))
					throw new Fault("CStProjectManagerException", 1, "The view \"" + parent.str("Name") + "\" has a child view named \"" + name + "\" already.");
			Obj view = st.create(st.type("View"));
			st.stamp(view, s.userID);
			int flags = (variant ? (branched ? 4 | 0x10000 : 0x20000) : 1) | (rootFolderID == -1 ? 8 : 0) | (readOnly ? 0x10000000 : 0);
			int configType = config == null ? 0 : config instanceof Wire.Time ? 2 : config instanceof int[] ? 3 : 1;
			view.put("Name", name).put("Description", description).put("ProjectID", vs.projectID).put("ParentViewID", parent.id)
				.put("Type", viewType).put("Flags", flags).put("ShareFlags", 0).put("WorkingFolder", workingFolder)
				.put("BaseConfigType", configType).put("BaseConfigData", config instanceof Wire.Time ? config
					: new Wire.Time(config == null ? 0 : config instanceof int[] ? ((int[])config)[0] : (Integer)config)).put("ResolvedViewID", variant ? view.id : vs.viewID);
			Obj root;
			if (rootFolderID == -1)
				root = st.addFolder(view, -1, name, s.userID);
			else
			{
				Obj folder = st.member(st.type("Folder"), vs.viewID, rootFolderID);
				if (folder == null)
					throw new Fault("CStProjectManagerException", 321, "The view \"" + parent.str("Name") + "\" has no folder " + rootFolderID + ".");
				root = variant ? ViewRoutes.copyTree(st, folder, view, -1, config, branched) : folder;
			}
			if (variant)
				root.put("WorkingFolder", workingFolder);
			view.put("RootMemberID", root.num("ItemID"));
			out.writeInt(view.id);
		}
	}

	/**
	 * Folder.CmdAddFolders (in a view session): in int parent folder ID, int n, n x (the folder's
	 * set properties as TypedResource_Marshaler.writeItemProperties writes them, string comment),
	 * int n, n x sub-folder count (the new folders in pre-order); out int n, n x (int folder ID,
	 * time, the folder's properties as TypedResource_Marshaler.readItem reads them). A folder
	 * whose parent has a sub-folder of that name already is that folder (the client may add a
	 * folder its cached tree does not show yet).
	 */
	private static void addFolders(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		Store st = s.store;
		Store.TypeDef type = st.type("Folder");
		int parentID = in.readInt();
		int n = in.readInt();
		List<Map<Store.PropDef, Object>> values = new ArrayList<>();
		List<String> comments = new ArrayList<>();
		for (int i = 0; i < n; i++)
		{
			values.add(Values.readItemProperties(in, type));
			comments.add(in.readString());
		}
		int[] counts = new int[in.readInt()];
		for (int i = 0; i < counts.length; i++)
			counts[i] = in.readInt();
		Session.ViewSession vs = viewSession(s, in);
		synchronized (st)
		{
			Obj view = view(st, vs.viewID);
			Obj parent = st.member(type, view.id, parentID);
			if (parent == null)
				throw new Fault("CStProjectManagerException", 321, "The view \"" + view.str("Name") + "\" has no folder " + parentID + ".");
			// one new tree in pre-order with child counts: a stack of (folder ID, children still to come)
			List<int[]> stack = new ArrayList<>();
			stack.add(new int[] {parent.id, 1});
			List<Obj> added = new ArrayList<>();
			for (int i = 0; i < n; i++)
			{
				while (stack.get(stack.size() - 1)[1] == 0)
					stack.remove(stack.size() - 1);
				int[] top = stack.get(stack.size() - 1);
				top[1]--;
				String name = (String)Values.value(values.get(i), "Name");
				if (name == null || name.isEmpty())
					throw new Fault("CStProjectManagerException", 3, "A new folder needs a name.");
				Obj folder = null;
				for (Obj sibling : st.children(type, "ParentFolderID", top[0]))
					if (sibling.str("Name").equalsIgnoreCase(name) && sibling.get("DeletedTime") == null)
						folder = sibling;
				if (folder == null)
				{
					folder = st.addFolder(view, top[0], name, s.userID);
					Values.apply(folder, values.get(i));
					folder.put("Comment", comments.get(i));
				}
				added.add(folder);
				stack.add(new int[] {folder.id, counts[i]});
			}
			out.writeInt(added.size());
			for (Obj f : added)
			{
				out.writeInt(f.num("ItemID")).writeTime((Wire.Time)f.get("CreatedTime"));
				Values.writeItem(out, f);
			}
		}
	}

	static Obj view(Store st, int id)
	{
		return existing(st, "View", "view", id);
	}

	/** The object of the class with the ID; what names the class in the fault when there is none. */
	static Obj existing(Store st, String table, String what, int id)
	{
		Obj o = st.get(st.type(table), id);
		if (o == null)
			throw new Fault("CStProjectManagerException", 321, "There is no " + what + " with ID " + id + ".");
		return o;
	}

	/** The view session a project command is sent in (its connect ID). */
	static Session.ViewSession viewSession(Session s, Wire.Request in)
	{
		Session.ViewSession vs = s.viewSessions.get(in.connectID);
		if (vs == null)
			throw new Fault("CStProjectManagerException", 2, "There is no open view session " + in.connectID + ".");
		return vs;
	}

	/** The configuration of the view session a command is sent in; null (current) outside one. */
	static Object configuration(Session s, Wire.Request in)
	{
		Session.ViewSession vs = s.viewSessions.get(in.connectID);
		return vs == null ? null : vs.configuration;
	}

	/** Project_CacheRefCollection.Server_Cmd_GetProjects: out string array names, int array IDs. */
	private static void projectList(Session s, Wire.Request in, Wire.Reply out)
	{
		List<Obj> projects = s.store.all(s.store.type("Project"));
		projects.removeIf(p -> p.get("DeletedTime") != null);
		String[] names = new String[projects.size()];
		int[] ids = new int[projects.size()];
		for (int i = 0; i < ids.length; i++)
		{
			names[i] = projects.get(i).str("Name");
			ids[i] = projects.get(i).id;
		}
		out.writeStringArray(names).writeIntArray(ids);
	}

	/**
	 * View_CacheRefCollection.Project_Cmd_GetViews: in int project ID; out the project's view tree
	 * in pre-order, as four parallel arrays: int IDs, string names, string descriptions, int child
	 * counts.
	 */
	private static void projectViews(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		Store st = s.store;
		Obj project = project(st, in.readInt());
		List<Obj> order = new ArrayList<>();
		List<Integer> counts = new ArrayList<>();
		synchronized (st)
		{
			viewTree(st, st.get(st.type("View"), project.num("DefaultViewID")), order, counts);
		}
		int n = order.size();
		int[] ids = new int[n], childCounts = new int[n];
		String[] names = new String[n], descriptions = new String[n];
		for (int i = 0; i < n; i++)
		{
			ids[i] = order.get(i).id;
			names[i] = order.get(i).str("Name");
			descriptions[i] = order.get(i).str("Description");
			childCounts[i] = counts.get(i);
		}
		out.writeIntArray(ids).writeStringArray(names).writeStringArray(descriptions).writeIntArray(childCounts);
	}

	private static void viewTree(Store st, Obj view, List<Obj> order, List<Integer> counts)
	{
		order.add(view);
		int at = counts.size();
		counts.add(0);
		List<Obj> children = st.children(st.type("View"), "ParentViewID", view.id);
		children.removeIf(c -> c.get("DeletedTime") != null);
		counts.set(at, children.size());
		for (Obj child : children)
			viewTree(st, child, order, counts);
	}

	/**
	 * Project.Project_Cmd_Create (SRVR_CMD_PROJECT_LOGIN with view -1 and the create flag): in GUID
	 * client, string name, int view ID, view configuration (int type [, value]), boolean create,
	 * string description, int compaction, int encryption, boolean mail, string root directory, int
	 * project type, string, string, int n, n x string folder names, int n, n x int child counts
	 * (the root folder tree in pre-order); out int, GUID array, int project ID, int. The stand-in
	 * answers the default view ID, no GUIDs, the project ID and the root folder ID.
	 */
	private static void createProject(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		in.readGUID();
		String name = in.readString();
		int viewID = in.readInt();
		readConfiguration(in);
		boolean create = in.readBoolean();
		String description = in.readString();
		int compaction = in.readInt();
		int encryption = in.readInt();
		boolean mail = in.readBoolean();
		String rootDirectory = in.readString();
		in.readInt();
		in.readString();
		in.readString();
		String[] folders = new String[in.readInt()];
		for (int i = 0; i < folders.length; i++)
			folders[i] = in.readString();
		int[] childCounts = new int[in.readInt()];
		for (int i = 0; i < childCounts.length; i++)
			childCounts[i] = in.readInt();
		if (!create || viewID != -1)
			throw new Fault("CStServerException", 1, "The stand-in server only creates projects through SRVR_CMD_PROJECT_LOGIN.");
		Store st = s.store;
		synchronized (st)
		{
			for (Obj p : st.all(st.type("Project")))
				if (p.str("Name").equalsIgnoreCase(name))
					throw new Fault("CStProjectManagerException", 1, "A project named \"" + name + "\" exists already.");
			Obj project = st.create(st.type("Project"));
			st.stamp(project, s.userID);
			project.put("Name", name).put("Description", description).put("Compaction", compaction).put("Encryption", encryption)
				.put("Mail", mail ? 1 : 0).put("GUID", Store.guidText(Store.guid())).put("State", 0).put("Methodology", 0)
				.put("UseCheckinCP", -1);
			Obj view = st.create(st.type("View"));
			st.stamp(view, s.userID);
			view.put("Name", name).put("Description", description).put("ProjectID", project.id).put("ParentViewID", -1)
				.put("Type", 1).put("Flags", 0).put("ShareFlags", 0).put("BaseConfigType", 0);
			project.put("DefaultViewID", view.id);
			int[] at = {0};
			Obj root = addFolderTree(st, s.userID, view, -1, folders, childCounts, at);
			root.put("WorkingFolder", rootDirectory);
			view.put("WorkingFolder", rootDirectory);
			view.put("RootMemberID", root.id);
			out.writeInt(view.id).writeInt(0).writeInt(project.id).writeInt(root.id);
		}
	}

	/**
	 * Reads a ViewConfiguration as writeGuts writes it: int type (0 current, 1 label, 2 time, 3
	 * promotion state) and its value; returns null, the label ID, the time or {promotion state ID}.
	 */
	static Object readConfiguration(Wire.Request in) throws IOException
	{
		int type = in.readInt();
		switch (type)
		{
		case 0:		return null;
		case 2:		return new Wire.Time(in.readDouble());
		case 3:		return new int[] {in.readInt()};
		default:	return in.readInt();
		}
	}

	/** Adds the folder at names[at[0]] and, after it, its sub-folders, as pre-order lists give them. */
	private static Obj addFolderTree(Store st, int userID, Obj view, int parentID, String[] names, int[] counts, int[] at)
	{
		int i = at[0]++;
		Obj folder = st.addFolder(view, parentID, names[i], userID);
		for (int c = 0; c < counts[i]; c++)
			addFolderTree(st, userID, view, folder.id, names, counts, at);
		return folder;
	}

	static Obj project(Store st, int id)
	{
		return existing(st, "Project", "project", id);
	}
}

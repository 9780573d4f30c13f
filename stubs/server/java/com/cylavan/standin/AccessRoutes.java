/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): the
 * filters saved for a class, the promotion model of a view, the access lists of the server and of
 * what lies in it, and the server access test.
 */
package com.cylavan.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.cylavan.standin.StandInServer.Fault;
import com.cylavan.standin.Store.Obj;
import com.cylavan.standin.Store.TypeDef;

/**
 * Each handler reads the arguments in the order the SDK's push writes them and writes the values
 * its pop reads; the comment above each names the SDK class whose push/pop it follows. An access
 * list is kept as given, by what it is set on; the stand-in refuses nothing that a right denies,
 * except that the access tests answer from the lists and the groups' privileges.
 */
final class AccessRoutes
{
	private AccessRoutes() {}

	/** A saved filter: its fields as Filter_Data.writeGuts sends them, and when and by whom it was saved. */
	static final class SavedFilter
	{
		int id, classID, userID, createdUserID, modifiedUserID, queryID, context;
		String name;
		Wire.Time created, modified;
		int[] widths, propertyIDs;
		int[][] groupings;
	}

	/** What the store keeps for these commands. */
	static final class Data
	{
		/** The filters of every class, by ID. */
		final Map<Integer, SavedFilter> filters = new LinkedHashMap<>();
		/** Access lists by what they are set on (see key): int triples principal ID, rights, flags. */
		final Map<String, int[]> acls = new LinkedHashMap<>();
	}

	/** ACE flags (SecurityAccess.ACEManager) and the ID that names every user (Group.ALL_USERS). */
	private static final int ACCESS_GRANTED = 0x0002, ALL_USERS = Integer.MIN_VALUE;
	/** SystemPolicy's protection flag that leaves the groups' privileges out of access tests. */
	private static final int SKIP_PRIVILEGES = 1 << 5;

	static void register()
	{
		Routes.add(0x40000, 1030, (s, in, out) -> saveFilter(s, in, out, true));
		Routes.add(0x40000, 1031, (s, in, out) -> saveFilter(s, in, out, false));
		Routes.add(0x40000, 1033, AccessRoutes::filterList);
		Routes.add(0x40000, 1034, AccessRoutes::deleteFilter);
		Routes.add(0, 10400, AccessRoutes::promotionModel);
		Routes.add(0, 10401, AccessRoutes::setPromotionModel);
		Routes.add(0, 2030, AccessRoutes::accessTest);
		Routes.add(0, 10038, AccessRoutes::objectAccessTest);
		Routes.add(0, 10032, AccessRoutes::containerAccessTest);
		Routes.add(0, 10018, AccessRoutes::itemAccessTest);
		Routes.add(0, 2034, (s, in, out) -> writeACL(s, out, "server"));
		Routes.add(0, 2035, (s, in, out) -> setACL(s, "server", false, null));
		Routes.add(0, 2036, (s, in, out) -> setACL(s, "server", true, readACL(in)));
		// container (0 folder, 1 view, 2 project) and container level (the rights of a class's objects in it)
		for (int get : new int[] {10011, 10041})
			Routes.add(0, get, (s, in, out) -> getACLs(s, in, out, () -> container(s, in, in.readInt(), in.readInt())));
		Routes.add(0, 10012, (s, in, out) -> setACL(s, container(s, in, in.readInt(), in.readInt()), in.readBoolean(), readACL(in)));
		for (int get : new int[] {10013, 10042})
			Routes.add(0, get, (s, in, out) -> getACLs(s, in, out, () -> container(s, in, in.readInt(), in.readInt()) + " class " + in.readInt()));
		Routes.add(0, 10014, (s, in, out) -> setACL(s, container(s, in, in.readInt(), in.readInt()) + " class " + in.readInt(),
			in.readBoolean(), readACL(in)));
		// items by view member ID, other objects (promotion states) by ID and class
		Routes.add(0, 10015, (s, in, out) -> getACLs(s, in, out, () -> "item " + in.readInt()));
		Routes.add(0, 10016, (s, in, out) -> setACL(s, "item " + in.readInt(), in.readBoolean(), readACL(in)));
		Routes.add(0, 10035, (s, in, out) -> getACLs(s, in, out, () -> object(in.readInt(), in.readInt())));
		Routes.add(0, 10036, (s, in, out) -> setACL(s, object(in.readInt(), in.readInt()), in.readBoolean(), readACL(in)));
		// a component (by GUID), the level of one of its classes, an object of one of its classes
		Routes.add(0xD0000, 1, (s, in, out) -> writeACL(s, out, component(in)));
		Routes.add(0xD0000, 2, (s, in, out) -> setComponentACL(s, component(in), in));
		Routes.add(0xD0000, 3, (s, in, out) -> writeACL(s, out, component(in) + " class " + in.readInt()));
		Routes.add(0xD0000, 4, (s, in, out) -> setComponentACL(s, component(in) + " class " + in.readInt(), in));
		Routes.add(0xD0000, 5, (s, in, out) -> getACLs(s, in, out, () -> component(in) + " " + object(in.readInt(), in.readInt())));
		Routes.add(0xD0000, 6, (s, in, out) -> setComponentACL(s, component(in) + " " + object(in.readInt(), in.readInt()), in));
	}

	// ---- Filters ----

	/** Refuses an ID the class does not hold, unless the client works the property out itself (File's Status and Folder). */
	private static void stored(TypeDef type, int id)
	{
		if ((id & Store.F_CLIENT_CALCULATED) != Store.F_CLIENT_CALCULATED)
			Values.prop(type, id);
	}

	/**
	 * Filter.CmdFilterAdd, CmdFilterModify (sent for the class): in (add only: boolean public),
	 * then Filter_Data.writeGuts: string name, int user ID (-1 public), int ID (-1 new), int n, n
	 * x column width, int n, n x column property ID, int n, n x (int qualifier, int options, int
	 * property ID), int query ID, int context; out int ID, time modified, int user ID.
	 */
	private static void saveFilter(Session s, Wire.Request in, Wire.Reply out, boolean add) throws IOException
	{
		TypeDef type = ItemRoutes.itemClass(s, in);
		if (add)
			in.readBoolean();
		String name = in.readString();
		int userID = in.readInt();
		int id = in.readInt();
		int[] widths = in.readIntArray();
		int[] propertyIDs = in.readIntArray();
		int[][] groupings = new int[in.readInt()][];
		for (int i = 0; i < groupings.length; i++)
			groupings[i] = new int[] {in.readInt(), in.readInt(), in.readInt()};
		int queryID = in.readInt();
		int context = in.readInt();
		for (int p : propertyIDs)
			stored(type, p);
		for (int[] g : groupings)
			stored(type, g[2]);
		if (context < 1 || context > 3)
			throw new Fault("CStServerException", 1, "A filter's context is 1 (server), 2 (local) or 3 (both), not " + context + ".");
		Store st = s.store;
		synchronized (st)
		{
			Map<Integer, SavedFilter> filters = st.access.filters;
			SavedFilter f = add ? new SavedFilter() : filters.get(id);
			if (!add && (f == null || f.classID != type.id))
				throw new Fault("CStProjectManagerException", 321, "The class " + type.table + " has no filter with ID " + id + ".");
			for (SavedFilter other : filters.values())
				if (other != f && other.classID == type.id && other.userID == userID && other.name.equalsIgnoreCase(name))
					throw new Fault("CStProjectManagerException", 1, "The class " + type.table + " has a filter named \"" + name + "\" already.");
			if (queryID != -1 && (st.queries.get(queryID) == null || st.queries.get(queryID).classID != type.id))
				throw new Fault("CStProjectManagerException", 321, "The class " + type.table + " has no query with ID " + queryID + ".");
			f.modified = Wire.Time.now();
			f.modifiedUserID = s.userID;
			if (add)
			{
				for (int k : filters.keySet())
					f.id = Math.max(f.id, k);
				f.id++;
				f.classID = type.id;
				f.created = f.modified;
				f.createdUserID = s.userID;
				filters.put(f.id, f);
			}
			f.name = name;
			f.userID = userID;
			f.widths = widths;
			f.propertyIDs = propertyIDs;
			f.groupings = groupings;
			f.queryID = queryID;
			f.context = context;
			out.writeInt(f.id).writeTime(f.modified).writeInt(f.modifiedUserID);
		}
	}

	/**
	 * Filter_Cache.CmdFilterGetList: in boolean public, time; out int n, n x (string name, int
	 * user ID, time created, int created by, time modified, int modified by, int ID, int array
	 * widths, int array column property IDs, int n, n x (int qualifier, int options, int property
	 * ID), int query ID, int context): the class's public filters, or the user's private ones.
	 */
	private static void filterList(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		TypeDef type = ItemRoutes.itemClass(s, in);
		int owner = in.readBoolean() ? -1 : s.userID;
		in.readDouble();
		Store st = s.store;
		synchronized (st)
		{
			List<SavedFilter> found = new ArrayList<>();
			for (SavedFilter f : st.access.filters.values())
				if (f.classID == type.id && f.userID == owner)
					found.add(f);
			out.writeInt(found.size());
			for (SavedFilter f : found)
			{
				out.writeString(f.name).writeInt(f.userID).writeTime(f.created).writeInt(f.createdUserID).writeTime(f.modified)
					.writeInt(f.modifiedUserID).writeInt(f.id).writeIntArray(f.widths).writeIntArray(f.propertyIDs)
					.writeInt(f.groupings.length);
				for (int[] g : f.groupings)
					out.writeInt(g[0]).writeInt(g[1]).writeInt(g[2]);
				out.writeInt(f.queryID).writeInt(f.context);
			}
		}
	}

	/** Filter.CmdFilterDelete: in int ID. */
	private static void deleteFilter(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		TypeDef type = ItemRoutes.itemClass(s, in);
		int id = in.readInt();
		Store st = s.store;
		synchronized (st)
		{
			SavedFilter f = st.access.filters.get(id);
			if (f == null || f.classID != type.id)
				throw new Fault("CStProjectManagerException", 321, "The class " + type.table + " has no filter with ID " + id + ".");
			st.access.filters.remove(id);
		}
	}

	// ---- Promotion model ----

	/**
	 * PromotionModel.CmdRefreshPromotionModel (in a view session): out int n, n x (int property
	 * ID, Variant) of the view's promotion model, int n, then for each of its states int m, m x
	 * (int property ID, Variant). A view without a model answers no properties and no states.
	 */
	private static void promotionModel(Session s, Wire.Request in, Wire.Reply out)
	{
		Store st = s.store;
		synchronized (st)
		{
			Obj model = model(st, ProjectRoutes.viewSession(s, in).viewID);
			if (model == null)
			{
				out.writeInt(0).writeInt(0);
				return;
			}
			Values.writeItem(out, model);
			int[] states = (int[])model.get("StateIDs");
			out.writeInt(states.length);
			for (int id : states)
				Values.writeItem(out, st.get(st.type("PromotionState"), id));
		}
	}

	/**
	 * PromotionModel.CmdUpdatePromotionModel (in a view session): in int n, n x (int property ID,
	 * Variant) of the model (ID, name, description), int n, then for each state int m, m x (int
	 * property ID, Variant) (ID, name, description, label ID). A state with an ID the model does
	 * not have is new; a state of the model left out is deleted. The model is made with its first
	 * update.
	 */
	private static void setPromotionModel(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		Store st = s.store;
		TypeDef modelType = st.type("PromotionModel"), stateType = st.type("PromotionState");
		Map<Store.PropDef, Object> modelValues = Values.readItemProperties(in, modelType);
		List<Map<Store.PropDef, Object>> stateValues = new ArrayList<>();
		for (int i = in.readInt(); i > 0; i--)
			stateValues.add(Values.readItemProperties(in, stateType));
		Session.ViewSession vs = ProjectRoutes.viewSession(s, in);
		synchronized (st)
		{
			Obj model = model(st, vs.viewID);
			if (model == null)
			{
				model = st.create(modelType).put("ViewID", vs.viewID).put("StateIDs", new int[0]);
				st.stamp(model, s.userID);
			}
			Values.apply(model, modelValues);
			List<Integer> kept = new ArrayList<>();
			for (Map<Store.PropDef, Object> values : stateValues)
			{
				Object label = Values.value(values, "LabelID");
				if (label != null && (Integer)label != -1)
				{
					Obj l = st.get(st.type("ConfigLabel"), (Integer)label);
					if (l == null || l.num("ViewID") != vs.viewID || l.get("DeletedTime") != null)
						throw new Fault("CStProjectManagerException", 321, "The view has no label with ID " + label + ".");
				}
				Object id = Values.value(values, "ID");
				Obj state = id == null ? null : st.get(stateType, (Integer)id);
				if (state == null || state.num("ModelID") != model.id)
				{
					state = st.create(stateType).put("ModelID", model.id);
					st.stamp(state, s.userID);
				}
				Values.apply(state, values);
				kept.add(state.id);
			}
			for (int old : (int[])model.get("StateIDs"))
				if (!kept.contains(old))
					st.get(stateType, old).put("DeletedUserID", s.userID).put("DeletedTime", Wire.Time.now());
			int[] ids = kept.stream().mapToInt(Integer::intValue).toArray();
			model.put("StateIDs", ids).put("StateCount", ids.length);
		}
	}

	/** The promotion model of the view, or null. */
	private static Obj model(Store st, int viewID)
	{
		List<Obj> models = st.children(st.type("PromotionModel"), "ViewID", viewID);
		return models.isEmpty() ? null : models.get(0);
	}

	// ---- Access lists ----

	/** Something that reads what one entry of a (bulk) get names, as its key. */
	private interface KeyReader
	{
		String read() throws IOException;
	}

	/**
	 * The get commands of several IDs (SecurityAccess.CmdGetContainerACL, CmdGetContainerLevelACL,
	 * CmdGetItemACL, CmdGetObjectACL, CmdGetComponentObjectACL): in [int n with the bulk flag] n x
	 * the entry; out n x (boolean exists, ACL).
	 */
	private static void getACLs(Session s, Wire.Request in, Wire.Reply out, KeyReader entry) throws IOException
	{
		List<String> keys = new ArrayList<>();
		for (int n = in.bulkCount(); n > 0; n--)
			keys.add(entry.read());
		for (String key : keys)
			writeACL(s, out, key);
	}

	/** One access list as ACEManager.readACL reads it, after a boolean: whether it exists. */
	private static void writeACL(Session s, Wire.Reply out, String key)
	{
		synchronized (s.store)
		{
			int[] acl = s.store.access.acls.get(key);
			out.writeBoolean(acl != null).writeInt(acl == null ? 0 : acl.length / 3);
			if (acl != null)
				for (int v : acl)
					out.writeInt(v);
		}
	}

	/** ACEManager.writeACL: int n, n x (int principal ID, int rights, int flags). */
	private static int[] readACL(Wire.Request in) throws IOException
	{
		int[] acl = new int[in.readInt() * 3];
		for (int i = 0; i < acl.length; i++)
			acl[i] = in.readInt();
		return acl;
	}

	/** Keeps (exists) or drops an access list; each entry must name a user, a group or all users. */
	private static void setACL(Session s, String key, boolean exists, int[] acl)
	{
		Store st = s.store;
		synchronized (st)
		{
			if (!exists)
			{
				st.access.acls.remove(key);
				return;
			}
			for (int i = 0; i < acl.length; i += 3)
				if (acl[i] != ALL_USERS && st.get(st.type("UserObject"), acl[i]) == null && st.get(st.type("GroupObject"), acl[i]) == null)
					throw new Fault("CStSecurityException", 7, "There is no user or group with ID " + acl[i] + ".");
			st.access.acls.put(key, acl);
		}
	}

	/** The component set commands: in boolean save an empty list, ACL; an empty list not to be saved drops it. */
	private static void setComponentACL(Session s, String key, Wire.Request in) throws IOException
	{
		boolean saveEmpty = in.readBoolean();
		int[] acl = readACL(in);
		setACL(s, key, saveEmpty || acl.length > 0, acl);
	}

	/**
	 * The key of a container: its type (0 folder, 1 view, 2 project) and ID; a view or project ID
	 * of -1 is that of the view session the command is sent in.
	 */
	private static String container(Session s, Wire.Request in, int type, int id)
	{
		if (type < 0 || type > 2)
			throw new Fault("CStServerException", 1, "There is no container type " + type + ".");
		if (id == -1 && type != 0)
			id = type == 1 ? ProjectRoutes.viewSession(s, in).viewID : ProjectRoutes.viewSession(s, in).projectID;
		ProjectRoutes.existing(s.store, new String[] {"Folder", "View", "Project"}[type], new String[] {"folder", "view", "project"}[type], id);
		return new String[] {"folder ", "view ", "project "}[type] + id;
	}

	private static String object(int id, int classID)
	{
		return "object " + id + " class " + classID;
	}

	private static String component(Wire.Request in) throws IOException
	{
		return "component " + Store.guidText(in.readGUID());
	}

	// ---- Access test ----

	/**
	 * SecurityAccess.CmdAccessTest: in int rights; out boolean granted. The entries that apply to
	 * the user (its ID, its groups and their parents, all users) decide the rights in order: the
	 * groups' privileges (unless the policy leaves them out), then the server's access list; the
	 * first entry that names a right decides it. Without a server access list every right is
	 * granted; with one, a right no entry names is denied.
	 */
	private static void accessTest(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		out.writeBoolean(granted(s, in.readInt(), List.of("server")));
	}

	/**
	 * Whether the user holds the rights by the groups' privileges and the first of the keys that
	 * has an access list, as the server access test decides them.
	 */
	private static boolean granted(Session s, int rights, List<String> keys)
	{
		Store st = s.store;
		synchronized (st)
		{
			int[] acl = null;
			for (int i = 0; acl == null && i < keys.size(); i++)
				acl = st.access.acls.get(keys.get(i));
			List<Integer> principals = new ArrayList<>(List.of(s.userID, ALL_USERS));
			for (int g : st.groupsOf(s.userID))
				for (Obj group = st.get(st.type("GroupObject"), g); group != null; group = st.get(st.type("GroupObject"), group.num("ParentID")))
					principals.add(group.id);
			List<int[]> entries = new ArrayList<>();
			if ((st.policy[0] & SKIP_PRIVILEGES) == 0)
				for (Obj group : st.all(st.type("GroupObject")))
					if (group.get("DeletedTime") == null && group.num("PrivilegeMask") != 0)
						entries.add(new int[] {group.id, group.num("PrivilegeMask"), ACCESS_GRANTED});
			for (int i = 0; acl != null && i < acl.length; i += 3)
				entries.add(new int[] {acl[i], acl[i + 1], acl[i + 2]});
			int undecided = rights;
			boolean granted = true;
			for (int[] e : entries)
				if ((e[1] & undecided) != 0 && principals.contains(e[0]))
				{
					granted &= (e[2] & ACCESS_GRANTED) != 0;
					undecided &= ~e[1];
				}
			return granted && (undecided == 0 || acl == null);
		}
	}

	/**
	 * SecurityAccess.CmdObjectAccessTest (in a view session): in int object ID, int class ID, int
	 * rights; out boolean granted. A project answers from its own list; a view, or another object
	 * (a promotion state), from its own, else from its class's level in the view and the project.
	 */
	private static void objectAccessTest(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int id = in.readInt(), classID = in.readInt();
		List<String> keys = levels(s, in, null, classID);
		if (classID == s.store.type("Project").id)
			keys = List.of("project " + id);
		else if (classID == s.store.type("View").id)
			keys.set(0, "view " + id);
		else
			keys.add(0, object(id, classID));
		out.writeBoolean(granted(s, in.readInt(), keys));
	}

	/**
	 * SecurityAccess.CmdContainerAccessTest (in a view session): in int container type (0 folder,
	 * 1 view, 2 project), int container ID (-1: the session's view or project), int class ID, int
	 * rights; out boolean granted: from the class's level in the container, else in the containers
	 * above it (parent folders, view, project).
	 */
	private static void containerAccessTest(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int type = in.readInt(), id = in.readInt(), classID = in.readInt();
		container(s, in, type, id);
		List<String> keys = levels(s, in, type == 0 ? s.store.member(s.store.type("Folder"), ProjectRoutes.viewSession(s, in).viewID, id) : null, classID);
		out.writeBoolean(granted(s, in.readInt(), keys.subList(type == 2 ? 1 : 0, keys.size())));
	}

	/**
	 * SecurityAccess.CmdItemAccessTest (in a view session): in int view member ID, int rights; out
	 * boolean granted: from the item's own list, else its class's level in its folder and above.
	 */
	private static void itemAccessTest(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int vmid = in.readInt();
		Obj item = LabelRoutes.member(s.store, ProjectRoutes.viewSession(s, in).viewID, vmid);
		List<String> keys = levels(s, in, s.store.get(s.store.type("Folder"), item.num("ParentFolderID")), item.type.id);
		keys.add(0, "item " + vmid);
		out.writeBoolean(granted(s, in.readInt(), keys));
	}

	/** The keys of a class's level in a folder (null: none) and its parents, then in the session's view and project. */
	private static List<String> levels(Session s, Wire.Request in, Obj folder, int classID)
	{
		Session.ViewSession vs = ProjectRoutes.viewSession(s, in);
		List<String> keys = new ArrayList<>();
		for (Obj f = folder; f != null; f = s.store.get(s.store.type("Folder"), f.num("ParentFolderID")))
			keys.add("folder " + f.num("ItemID") + " class " + classID);
		keys.add("view " + vs.viewID + " class " + classID);
		keys.add("project " + vs.projectID + " class " + classID);
		return keys;
	}
}

/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): the
 * commands on the structure of what the server holds: revisions and merge points, moving,
 * sharing and deleting members, views and projects, their properties and settings, and the
 * users' read marks and bookmarks.
 */
package com.cylavan.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.cylavan.standin.StandInServer.Fault;
import com.cylavan.standin.Store.Obj;
import com.cylavan.standin.Store.PropDef;
import com.cylavan.standin.Store.TypeDef;

/**
 * A move sets a member's folder (ParentFolderID) and view, and a new folder is a revision of the
 * member's path (not of its item, whose revision and ModifiedTime stay), kept in its "Moves"
 * (see revisions); a share is a new member of the target
 * folder (under the member's view member ID, ItemID, in a view that holds no member with it, as a
 * view compare matches members across views; else under a new one)
 * with a copy of the member's values (its revision and modification too), on an object
 * of its own branched from the member's (RootObjectID kept, ParentObjectID and ParentRevision the
 * member's, BranchState 1), ShareState 3 (derived share), the member then a root share (2). A deleted member, view or project has a DeletedTime.
 * A merge point is an object of Store.mergePoints (Item.recordMergePoint, or a committed change
 * package's change from one object into another, CompareRoutes.commitPackages). Read marks and
 * bookmarks are the users in an item's ReadStatusUserList (those it is unread for) and
 * FlagUserList.
 */
final class StructureRoutes
{
	private StructureRoutes() {}

	static void register()
	{
		Routes.add(0, 10065, StructureRoutes::revisions);
		Routes.add(0x80000, 2031, StructureRoutes::revisionComment);
		Routes.add(0xC0000, 1, StructureRoutes::resolveMergePoint);
		Routes.add(0xC0000, 2, (s, in, out) -> putMergePoint(s, in, true));
		Routes.add(0xC0000, 3, (s, in, out) -> putMergePoint(s, in, false));
		Routes.add(0xC0000, 4, StructureRoutes::mergeHistory);
		Routes.add(0x80000, 2020, StructureRoutes::moveItems);
		Routes.add(0x90000, 2021, StructureRoutes::moveTreeItem);
		Routes.add(0x80000, 2022, StructureRoutes::shareItems);
		Routes.add(0x90000, 2023, StructureRoutes::shareTreeItem);
		Routes.add(0, 10024, StructureRoutes::deleteFolder);
		Routes.add(0, 10025, StructureRoutes::moveFolder);
		Routes.add(0, 10026, StructureRoutes::shareFolder);
		Routes.add(0, 10054, StructureRoutes::folderProperties);
		Routes.add(0, 10094, (s, in, out) -> setProperties(s, in, ProjectRoutes.view(s.store, ProjectRoutes.viewSession(s, in).openedViewID)));
		Routes.add(0, 10095, StructureRoutes::deleteView);
		Routes.add(0, 10083, StructureRoutes::deleteProject);
		Routes.add(0, 10086, (s, in, out) -> setProperties(s, in, ProjectRoutes.project(s.store, ProjectRoutes.viewSession(s, in).projectID)));
		Routes.add(0, 10087, StructureRoutes::projectSettings);
		Routes.add(0, 10088, StructureRoutes::setProjectSettings);
		Routes.add(0x10000, 1014, (s, in, out) -> mark(s, in.readIntArray(), in, "ReadStatusUserList", false));
		Routes.add(0x100000, 1001, (s, in, out) -> mark(s, in.readIntArray(), in, "FlagUserList", true));
		Routes.add(0x10000, 1020, (s, in, out) -> out.writeBoolean(!unread(s, in).isEmpty()));
		Routes.add(0x10000, 1021, StructureRoutes::newItems);
	}

	// ---- Revisions ----

	/**
	 * ViewMember.CmdGetViewMemberRevisions (in a view session): in int view member ID, view
	 * configuration; out int n, n x revision of the member's path, oldest first, as int m, m x
	 * (int property ID of the ItemRevision class, Variant): one for each revision of its item (in
	 * the folder the member was in then) and one for each move (of the item's revision then, at
	 * the time of the move, by who moved it, in the folder moved into).
	 */
	private static void revisions(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int vmid = in.readInt();
		ProjectRoutes.readConfiguration(in);
		Store st = s.store;
		synchronized (st)
		{
			Obj member = live(st, null, ProjectRoutes.viewSession(s, in).viewID, vmid);
			TypeDef type = st.type("ItemRevision");
			List<Object[]> moves = moves(member);
			List<Object[]> records = new ArrayList<>();	// {time, item revision, user ID, folder item ID}
			for (Obj r : Store.revisions(member))
			{
				Wire.Time time = revisionTime(r);
				int folder = moves.isEmpty() ? folderItemID(st, member) : (Integer)moves.get(0)[2];
				for (Object[] m : moves)
					if (((Wire.Time)m[0]).oa <= time.oa)
						folder = (Integer)m[3];
				records.add(new Object[] {time, r, r.num(r.get("ModifiedUserID") != null ? "ModifiedUserID" : "CreatedUserID"), folder});
			}
			for (Object[] m : moves)
				records.add(new Object[] {m[0], Store.revisionAt(member, ((Wire.Time)m[0]).oa), m[1], m[3]});
			records.sort(Comparator.comparingDouble(x -> ((Wire.Time)x[0]).oa));
			out.writeInt(records.size());
			for (Object[] x : records)
			{
				Obj r = (Obj)x[1];
				Map<String, Object> v = new LinkedHashMap<>();
				v.put("ID", member.id);
				v.put("ObjectID", r.num("ID"));
				v.put("ObjectTime", revisionTime(r));
				v.put("Time", x[0]);
				v.put("UserID", x[2]);
				v.put("ProjectID", ProjectRoutes.view(st, r.num("ViewID")).num("ProjectID"));
				v.put("ViewID", r.num("ViewID"));
				v.put("LocationItemID", x[3]);
				v.put("ParentItemID", r.num("ParentObjectID"));
				v.put("BranchFlag", r.num("BranchState") == 1 ? 1 : 0);
				v.put("BranchState", Math.max(r.num("BranchState"), 0));
				out.writeInt(v.size());
				for (Map.Entry<String, Object> e : v.entrySet())
					out.writeInt(type.prop(e.getKey()).id).writeVariant(e.getValue());
			}
		}
	}

	/** When the revision was made: its ModifiedTime (never modified, its CreatedTime). */
	private static Wire.Time revisionTime(Obj r)
	{
		return (Wire.Time)(r.get("ModifiedTime") != null ? r.get("ModifiedTime") : r.get("CreatedTime"));
	}

	/**
	 * ViewMember.CmdUpdateRevisionComment (in a view session, for a class): in int view member ID,
	 * int object ID, int revision number, string comment. A kept revision is replaced by a copy,
	 * so a transaction's snapshot keeps the old one.
	 */
	private static void revisionComment(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		TypeDef type = ItemRoutes.itemClass(s, in);
		int vmid = in.readInt();
		in.readInt();
		int revision = in.readInt();
		String comment = in.readString();
		Store st = s.store;
		synchronized (st)
		{
			Obj member = ItemRoutes.member(st, type, vmid, ProjectRoutes.viewSession(s, in));
			Obj r = st.revision(type, member.id, revision);
			if (r == null)
				throw new Fault("CStProjectManagerException", 321, "The " + type.displayName + " " + vmid + " has no revision " + revision + ".");
			if (r == member)
			{
				member.put("Comment", comment);
				return;
			}
			List<Obj> kept = Store.revisions(member);
			kept.remove(member);
			kept.set(kept.indexOf(r), r.copy().put("Comment", comment));
			member.put("Revisions", kept);
		}
	}

	// ---- Merge points ----

	/** Reads int class ID, then the source and target revisions (int object ID, int revision number). */
	private static int[] readMergePoint(Wire.Request in) throws IOException
	{
		return new int[] {in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt()};
	}

	private static final String[] MERGE_POINT = {"ClassID", "Source", "SourceRevision", "Target", "TargetRevision"};

	private static int[] mergePoint(Obj m)
	{
		int[] p = new int[MERGE_POINT.length];
		for (int i = 0; i < p.length; i++)
			p[i] = m.num(MERGE_POINT[i]);
		return p;
	}

	/** The live merge points, each as {class ID, source, source revision, target, target revision}. */
	private static List<int[]> mergePoints(Store st)
	{
		List<int[]> all = new ArrayList<>();
		for (Obj m : st.all(st.mergePoints))
			if (m.get("DeletedTime") == null)
				all.add(mergePoint(m));
		return all;
	}

	/** Item.CmdMergeRecord (record), CmdMergeDelete: in int class ID, source and target revisions. */
	private static void putMergePoint(Session s, Wire.Request in, boolean record) throws IOException
	{
		int[] p = readMergePoint(in);
		Store st = s.store;
		synchronized (st)
		{
			if (record)
			{
				recordMergePoint(st, p, s.userID);
				return;
			}
			for (Obj m : st.all(st.mergePoints))
				if (m.get("DeletedTime") == null && Arrays.equals(mergePoint(m), p))
				{
					m.put("DeletedUserID", s.userID).put("DeletedTime", Wire.Time.now());
					return;
				}
			throw new Fault("CStProjectManagerException", 321, "There is no such merge point.");
		}
	}

	/** A new merge point {class ID, source, source revision, target, target revision}. */
	static void recordMergePoint(Store st, int[] p, int userID)
	{
		Obj m = st.create(st.mergePoints);
		st.stamp(m, userID);
		for (int i = 0; i < p.length; i++)
			m.put(MERGE_POINT[i], p[i]);
	}

	/** Whether a revision number lies at or before the given one (-1: the tip, after all). */
	private static boolean upTo(int revision, int limit)
	{
		return limit == -1 || revision <= limit;
	}

	/**
	 * Item.CmdMergeHistory: in int class ID, revision (int object ID, int revision number); out
	 * int n, n x (source, target revisions) of the merge points of the class from or into that
	 * object at or before that revision.
	 */
	private static void mergeHistory(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int classID = in.readInt();
		int object = in.readInt();
		int revision = in.readInt();
		List<int[]> found = new ArrayList<>();
		synchronized (s.store)
		{
			for (int[] p : mergePoints(s.store))
				if (p[0] == classID && (p[1] == object && upTo(p[2], revision) || p[3] == object && upTo(p[4], revision)))
					found.add(p);
		}
		out.writeInt(found.size());
		for (int[] p : found)
			out.writeInt(p[1]).writeInt(p[2]).writeInt(p[3]).writeInt(p[4]);
	}

	/**
	 * Item.CmdMergeResolve: in int class ID, source and target revisions; out the newest merge
	 * point from the source object into the target object at or before those revisions.
	 */
	private static void resolveMergePoint(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int[] q = readMergePoint(in);
		int[] found = null;
		synchronized (s.store)
		{
			for (int[] p : mergePoints(s.store))
				if (p[0] == q[0] && p[1] == q[1] && p[3] == q[3] && upTo(p[2], q[2]) && upTo(p[4], q[4]))
					found = p;
		}
		if (found == null)
			throw new Fault("CStProjectManagerException", 321, "No merge point joins object " + q[1] + " to object " + q[3] + ".");
		out.writeInt(found[1]).writeInt(found[2]).writeInt(found[3]).writeInt(found[4]);
	}

	// ---- Moving and sharing ----

	/** A live member of the class (null: any class) in the view (its members' view), by its view member ID. */
	private static Obj live(Store st, TypeDef type, int viewID, int vmid)
	{
		Obj view = ProjectRoutes.view(st, viewID);
		if (view.get("ResolvedViewID") != null)
			viewID = view.num("ResolvedViewID");
		Obj o = type == null ? st.member(viewID, vmid) : st.member(type, viewID, vmid);
		if (o == null || o.get("DeletedTime") != null)
			throw new Fault("CStProjectManagerException", 321, "The view has no " + (type == null ? "member" : type.displayName) + " with ID " + vmid + ".");
		return o;
	}

	private static Obj folder(Store st, int viewID, int vmid)
	{
		return live(st, st.type("Folder"), viewID, vmid);
	}

	/** Reads what a move or share command starts with: GUID repository, int view ID, view configuration; returns the view ID (of the items moved or shared). */
	private static int readSource(Wire.Request in) throws IOException
	{
		in.readGUID();
		int viewID = in.readInt();
		ProjectRoutes.readConfiguration(in);
		return viewID;
	}

	/** Puts the member into the folder (and its view). */
	private static void move(Obj o, Obj folder)
	{
		o.put("ParentFolderID", folder.id).put("ViewID", folder.num("ViewID"));
	}

	/**
	 * A move of the member into the folder by the user; into a new folder, it keeps a move in the
	 * member's "Moves" (replaced, not changed in place): {time, user ID, item ID of the folder
	 * before, of the folder after}.
	 */
	private static void move(Store st, Obj o, Obj folder, int userID)
	{
		if (o.num("ParentFolderID") != folder.id)
		{
			List<Object[]> moves = new ArrayList<>(moves(o));
			moves.add(new Object[] {Wire.Time.now(), userID, folderItemID(st, o), folder.num("ItemID")});
			o.put("Moves", moves);
		}
		move(o, folder);
	}

	@SuppressWarnings("unchecked")
	private static List<Object[]> moves(Obj member)
	{
		Object v = member.get("Moves");
		return v == null ? new ArrayList<>() : (List<Object[]>)v;
	}

	/** The item ID of the member's folder (a root folder: -1). */
	private static int folderItemID(Store st, Obj member)
	{
		Obj folder = st.get(st.type("Folder"), member.num("ParentFolderID"));
		return folder == null ? -1 : folder.num("ItemID");
	}

	/**
	 * Item.CmdMoveItems (for a class, in the target folder's view session): in GUID repository,
	 * int view ID, view configuration, int folder ID, int n, n x item ID; out n x item ID (kept).
	 */
	private static void moveItems(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		TypeDef type = ItemRoutes.itemClass(s, in);
		int viewID = readSource(in);
		int folderID = in.readInt();
		int[] ids = in.readIntArray();
		Store st = s.store;
		synchronized (st)
		{
			Obj folder = folder(st, ProjectRoutes.viewSession(s, in).viewID, folderID);
			for (int id : ids)
			{
				move(st, live(st, type, viewID, id), folder, s.userID);
				out.writeInt(id);
			}
		}
	}

	/**
	 * TreeItem.CmdMoveTreeItem (for a class): in GUID repository, int view ID, view configuration,
	 * int folder ID, int parent item ID (-1: none), int item ID; out int n, n x ID of the items
	 * moved with their folder, the item first, then its descendants.
	 */
	private static void moveTreeItem(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		TypeDef type = ItemRoutes.itemClass(s, in);
		int viewID = readSource(in);
		int folderID = in.readInt();
		int parentID = in.readInt();
		int id = in.readInt();
		Store st = s.store;
		synchronized (st)
		{
			Obj folder = folder(st, ProjectRoutes.viewSession(s, in).viewID, folderID);
			Obj item = live(st, type, viewID, id);
			List<Obj> moved = ItemRoutes.subtree(st, item);
			if (parentID != -1 && moved.contains(live(st, type, viewID, parentID)))
				throw new Fault("CStProjectManagerException", 3, "An item cannot move under itself.");
			if (ItemRoutes.treeParent(type) != null)
				item.put(ItemRoutes.treeParent(type), parentID == -1 ? -1 : live(st, type, viewID, parentID).num("ItemID"));
			out.writeInt(moved.size());
			for (Obj o : moved)
			{
				move(st, o, folder, s.userID);
				out.writeInt(o.num("ItemID"));
			}
		}
	}

	/** The properties a share has of its own, not the member's. */
	private static final List<String> OWN = Arrays.asList("ID", "ItemID", "Revisions", "ViewID", "ParentFolderID",
		"DeletedUserID", "DeletedTime", "ItemDeletedUserID", "ItemDeletedTime", "ReadStatusUserList", "FlagUserList", "Moves");

	/** A share of the member in the folder (see above). */
	private static Obj share(Store st, Obj member, Obj folder, int userID)
	{
		Obj o = st.create(member.type);
		for (Map.Entry<String, Object> e : member.values.entrySet())
			if (!OWN.contains(e.getKey()))
				o.put(e.getKey(), e.getValue());
		st.stamp(o, userID);
		boolean held = folder.num("ViewID") == member.num("ViewID") || st.member(member.type, folder.num("ViewID"), member.num("ItemID")) != null;
		move(o.put("ItemID", held ? o.id : member.num("ItemID")), folder);
		o.put("ParentObjectID", member.num("ID")).put("ParentRevision", member.num("RevisionNumber")).put("ShareState", 3).put("BranchState", 1);
		if (member.num("ShareState") != 3)
			member.put("ShareState", 2);
		return o;
	}

	/**
	 * ViewMember.CmdShareItem (for a class, in the target folder's view session): in GUID
	 * repository, int view ID, view configuration, int folder ID, int n, n x item ID, boolean new
	 * revision, boolean reverse share, share configuration, boolean branch on share, int object ID
	 * (-1); out int n, n x ID of the share.
	 */
	private static void shareItems(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		TypeDef type = ItemRoutes.itemClass(s, in);
		int viewID = readSource(in);
		int folderID = in.readInt();
		int[] ids = in.readIntArray();
		in.readBoolean();
		in.readBoolean();
		ProjectRoutes.readConfiguration(in);
		in.readBoolean();
		in.readInt();
		Store st = s.store;
		synchronized (st)
		{
			Obj folder = folder(st, ProjectRoutes.viewSession(s, in).viewID, folderID);
			out.writeInt(ids.length);
			for (int id : ids)
				out.writeInt(share(st, live(st, type, viewID, id), folder, s.userID).num("ItemID"));
		}
	}

	/**
	 * TreeItem.CmdShareTreeItem (for a class, in the target folder's view session): in GUID
	 * repository, int view ID, view configuration, int folder ID, int item ID, boolean reverse
	 * share, share configuration, boolean branch on share; out int n, n x ID of the shares of the
	 * item and its descendants, the item's first, each share under its parent's share.
	 */
	private static void shareTreeItem(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		TypeDef type = ItemRoutes.itemClass(s, in);
		int viewID = readSource(in);
		int folderID = in.readInt();
		int id = in.readInt();
		in.readBoolean();
		ProjectRoutes.readConfiguration(in);
		in.readBoolean();
		Store st = s.store;
		synchronized (st)
		{
			Obj folder = folder(st, ProjectRoutes.viewSession(s, in).viewID, folderID);
			List<Obj> items = ItemRoutes.subtree(st, live(st, type, viewID, id));
			String parent = ItemRoutes.treeParent(type);
			Map<Integer, Integer> shares = new HashMap<>();
			out.writeInt(items.size());
			for (Obj o : items)
			{
				Obj share = share(st, o, folder, s.userID);
				shares.put(o.num("ItemID"), share.num("ItemID"));
				if (parent != null)
					share.put(parent, o == items.get(0) ? -1 : shares.get(o.num(parent)));
				out.writeInt(share.num("ItemID"));
			}
		}
	}

	/** The folder's live sub-folders. */
	private static List<Obj> subFolders(Store st, Obj folder)
	{
		List<Obj> list = st.children(st.type("Folder"), "ParentFolderID", folder.id);
		list.removeIf(f -> f.get("DeletedTime") != null);
		return list;
	}

	/** The live items (of the item classes) in the folder. */
	private static List<Obj> items(Store st, Obj folder)
	{
		List<Obj> list = new ArrayList<>();
		for (TypeDef t : st.types.values())
			if (ItemRoutes.isItemClass(t))
				for (Obj o : st.children(t, "ParentFolderID", folder.id))
					if (o.get("DeletedTime") == null)
						list.add(o);
		return list;
	}

	/**
	 * Folder.CmdDeleteFolder (in a view session): in int parent folder ID, int folder ID, boolean.
	 * Deletes the folder, its sub-folders and their items.
	 */
	private static void deleteFolder(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int parentID = in.readInt();
		int id = in.readInt();
		in.readBoolean();
		Store st = s.store;
		synchronized (st)
		{
			Obj folder = folder(st, ProjectRoutes.viewSession(s, in).viewID, id);
			Obj parent = st.get(st.type("Folder"), folder.num("ParentFolderID"));
			if (parent == null || parent.num("ItemID") != parentID)
				throw new Fault("CStProjectManagerException", 321, "The folder " + parentID + " has no sub-folder " + id + ".");
			deleteTree(st, folder, s.userID);
		}
	}

	private static void deleteTree(Store st, Obj folder, int userID)
	{
		for (Obj f : subFolders(st, folder))
			deleteTree(st, f, userID);
		for (Obj o : items(st, folder))
			ItemRoutes.markDeleted(o, userID);
		ItemRoutes.markDeleted(folder, userID);
	}

	/**
	 * Folder.CmdMoveFolder (in the target's view session): in GUID repository, int view ID, view
	 * configuration, int parent folder ID, int folder ID, int new parent folder ID, boolean; out
	 * int folder ID (kept). The folder's sub-folders and items go with it.
	 */
	private static void moveFolder(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int viewID = readSource(in);
		in.readInt();
		int id = in.readInt();
		int parentID = in.readInt();
		in.readBoolean();
		Store st = s.store;
		synchronized (st)
		{
			Obj folder = folder(st, viewID, id);
			Obj parent = folder(st, ProjectRoutes.viewSession(s, in).viewID, parentID);
			for (Obj p = parent; p != null; p = st.get(st.type("Folder"), p.num("ParentFolderID")))
				if (p == folder)
					throw new Fault("CStProjectManagerException", 3, "A folder cannot move under itself.");
			if (folder.num("ParentFolderID") == -1)
				throw new Fault("CStProjectManagerException", 3, "A view's root folder cannot move.");
			moveTree(st, folder, parent, s.userID);
			out.writeInt(folder.num("ItemID"));
		}
	}

	private static void moveTree(Store st, Obj folder, Obj parent, int userID)
	{
		move(st, folder, parent, userID);
		for (Obj f : subFolders(st, folder))
			moveTree(st, f, folder, userID);
		for (Obj o : items(st, folder))
			move(st, o, folder, userID);
	}

	/**
	 * Folder.CmdShareFolder (in the target's view session): in GUID repository, int view ID, view
	 * configuration, int folder ID, int new parent folder ID, boolean leave out the items, boolean
	 * reverse share, share configuration, boolean branch on share, int object ID (-1); out int ID
	 * of the share. Its sub-folders (and items) are shared under it.
	 */
	private static void shareFolder(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int viewID = readSource(in);
		int id = in.readInt();
		int parentID = in.readInt();
		boolean withoutItems = in.readBoolean();
		in.readBoolean();
		ProjectRoutes.readConfiguration(in);
		in.readBoolean();
		in.readInt();
		Store st = s.store;
		synchronized (st)
		{
			out.writeInt(shareTree(st, folder(st, viewID, id), folder(st, ProjectRoutes.viewSession(s, in).viewID, parentID), withoutItems, s.userID).num("ItemID"));
		}
	}

	private static Obj shareTree(Store st, Obj folder, Obj parent, boolean withoutItems, int userID)
	{
		Obj share = share(st, folder, parent, userID);
		for (Obj f : subFolders(st, folder))
			shareTree(st, f, share, withoutItems, userID);
		if (!withoutItems)
			for (Obj o : items(st, folder))
				share(st, o, share, userID);
		return share;
	}

	/**
	 * Folder.CmdPutFolderData (in a view session): in int folder ID, int view ID, the changed
	 * properties as TypedResource_Marshaler.writeItem writes them, string comment; out time, the
	 * folder's properties as TypedResource_Marshaler.readItem reads them. The folder gets a new
	 * revision, the old one kept.
	 */
	private static void folderProperties(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int id = in.readInt();
		in.readInt();
		Store st = s.store;
		synchronized (st)
		{
			Obj folder = folder(st, ProjectRoutes.viewSession(s, in).viewID, id);
			Map<PropDef, Object> values = Values.readItem(in, folder);
			String comment = in.readString();
			Store.keepRevision(folder);
			Values.apply(folder, values);
			folder.put("RevisionNumber", folder.num("RevisionNumber") + 1).put("Comment", comment)
				.put("ModifiedUserID", s.userID).put("ModifiedTime", Wire.Time.now());
			out.writeTime((Wire.Time)folder.get("ModifiedTime"));
			Values.writeItem(out, folder);
		}
	}

	// ---- Views and projects ----

	/**
	 * View.View_Cmd_SetProperties, Project.Project_Cmd_SetProperties (in a view session of the
	 * view, or of the project): in the object's properties as TypedResource_Marshaler.writeItem
	 * writes them; the user-modifiable ones are stored.
	 */
	private static void setProperties(Session s, Wire.Request in, Obj o) throws IOException
	{
		synchronized (s.store)
		{
			Map<PropDef, Object> values = Values.readItem(in, o);
			values.keySet().removeIf(p -> (p.flags & Store.F_MODIFIABLE) == 0);
			Values.apply(o, values);
		}
	}

	/** View.View_Cmd_Delete (in a view session of the view): deletes the view; a project's default view stays. */
	private static void deleteView(Session s, Wire.Request in, Wire.Reply out)
	{
		Store st = s.store;
		synchronized (st)
		{
			Obj view = ProjectRoutes.view(st, ProjectRoutes.viewSession(s, in).openedViewID);
			if (view.num("ParentViewID") == -1)
				throw new Fault("CStProjectManagerException", 3, "The default view of a project cannot be deleted.");
			view.put("DeletedUserID", s.userID).put("DeletedTime", Wire.Time.now());
		}
	}

	/** Project.Project_Cmd_Delete (in a view session of the project): deletes the project. */
	private static void deleteProject(Session s, Wire.Request in, Wire.Reply out)
	{
		synchronized (s.store)
		{
			ProjectRoutes.project(s.store, ProjectRoutes.viewSession(s, in).projectID)
				.put("DeletedUserID", s.userID).put("DeletedTime", Wire.Time.now());
		}
	}

	/**
	 * Project.Project_Cmd_Get_Project_Settings: in int project ID (-1: all), int class ID (-1);
	 * out int n, n x settings record: int project ID, int class ID, int array codes, string editor,
	 * int property ID, int settings code.
	 */
	private static void projectSettings(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int projectID = in.readInt();
		in.readInt();
		Store st = s.store;
		synchronized (st)
		{
			List<Object[]> records = new ArrayList<>();
			for (Obj p : st.all(st.type("Project")))
				if (projectID == -1 || p.id == projectID)
					for (Object[] r : settings(p))
						records.add(new Object[] {p.id, r});
			out.writeInt(records.size());
			for (Object[] pr : records)
			{
				Object[] r = (Object[])pr[1];
				out.writeInt((Integer)pr[0]).writeInt((Integer)r[0]).writeIntArray((int[])r[1]).writeString((String)r[2])
					.writeInt((Integer)r[3]).writeInt((Integer)r[4]);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Object[]> settings(Obj project)
	{
		Object v = project.get("Settings");
		return v == null ? new ArrayList<>() : (List<Object[]>)v;
	}

	/**
	 * Project.Project_Cmd_Set_Project_Settings: in int project ID, int n, n x (int class ID, int
	 * array codes, string editor, int property ID, int settings code), in place of the project's
	 * settings.
	 */
	private static void setProjectSettings(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int projectID = in.readInt();
		List<Object[]> records = new ArrayList<>();
		for (int i = in.readInt(); i > 0; i--)
			records.add(new Object[] {in.readInt(), in.readIntArray(), in.readString(), in.readInt(), in.readInt()});
		synchronized (s.store)
		{
			ProjectRoutes.project(s.store, projectID).put("Settings", records);
		}
	}

	// ---- Read marks, bookmarks, new items ----

	/**
	 * ViewMember.CmdListSetRead (int array item IDs, boolean read: the user leaves the items'
	 * ReadStatusUserList, else joins it), CmdSetBookmark (int n, n x item ID, boolean set: the user
	 * joins the items' FlagUserList, else leaves it), both for a class.
	 */
	private static void mark(Session s, int[] ids, Wire.Request in, String list, boolean joinWhenTrue) throws IOException
	{
		TypeDef type = ItemRoutes.itemClass(s, in);
		boolean join = in.readBoolean() == joinWhenTrue;
		Store st = s.store;
		synchronized (st)
		{
			int viewID = ProjectRoutes.viewSession(s, in).viewID;
			for (int id : ids)
			{
				Obj o = live(st, type, viewID, id);
				int[] users = Arrays.stream((int[])o.values.getOrDefault(list, new int[0])).filter(u -> u != s.userID).toArray();
				if (join)
				{
					users = Arrays.copyOf(users, users.length + 1);
					users[users.length - 1] = s.userID;
				}
				o.put(list, users);
			}
		}
	}

	/** The live items of the class in the view session's view that are unread for the user. */
	private static List<Obj> unread(Session s, Wire.Request in)
	{
		TypeDef type = ItemRoutes.itemClass(s, in);
		List<Obj> found = new ArrayList<>();
		synchronized (s.store)
		{
			for (Obj o : s.store.children(type, "ViewID", ProjectRoutes.viewSession(s, in).viewID))
				if (o.get("DeletedTime") == null && o.get("ReadStatusUserList") instanceof int[]
					&& Arrays.stream((int[])o.get("ReadStatusUserList")).anyMatch(u -> u == s.userID))
					found.add(o);
		}
		return found;
	}

	/**
	 * View.NotifyMethods (for a class, in a view session): PROJ_CMD_LIST_ANY_NEWITEMS, out boolean
	 * any item unread for the user; PROJ_CMD_LIST_GET_NEWITEMS, out three int arrays: the unread
	 * items' IDs, their folder IDs, and who changed them last.
	 */
	private static void newItems(Session s, Wire.Request in, Wire.Reply out)
	{
		List<Obj> items = unread(s, in);
		out.writeIntArray(items.stream().mapToInt(o -> o.num("ItemID")).toArray())
			.writeIntArray(items.stream().mapToInt(o -> s.store.get(s.store.type("Folder"), o.num("ParentFolderID")).num("ItemID")).toArray())
			.writeIntArray(items.stream().mapToInt(o -> o.num("ModifiedUserID")).toArray());
	}
}

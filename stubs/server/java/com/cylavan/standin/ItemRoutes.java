/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): the
 * commands on view members (folders, and the items of the other classes).
 */
package com.cylavan.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.cylavan.standin.StandInServer.Fault;
import com.cylavan.standin.Store.Obj;
import com.cylavan.standin.Store.PropDef;
import com.cylavan.standin.Store.TypeDef;

/**
 * View member commands are sent in a view session (connect ID) for a class (the low 16 bits of
 * the component ID).
 */
final class ItemRoutes
{
	private ItemRoutes() {}

	static void register()
	{
		Routes.add(0x80000, 2001, ItemRoutes::folderItems);
		Routes.add(0x80000, 2002, ItemRoutes::refreshItems);
		Routes.add(0x80000, 2004, ItemRoutes::updateItem);
		Routes.add(0x80000, 2005, ItemRoutes::deleteItem);
		Routes.add(0x90000, 2007, ItemRoutes::deleteTreeItem);
		Routes.add(0x80000, 5001, ItemRoutes::itemsVersions);
	}

	/** Whether the class is an item class (its members lie in folders): it has the properties every item has. */
	static boolean isItemClass(TypeDef type)
	{
		return type.prop("ExternalReference") != null;
	}

	/**
	 * Item.CmdPutItemData, ViewMember.CmdPutViewMember, Task.CmdUpdateTask (in a view session):
	 * in int force (Task: 102 when work records follow), int view member ID (-1 new), int folder ID
	 * (the parent folder, or the view's root folder), the set properties as
	 * TypedResource_Marshaler.writeItemProperties writes them, string reason, time snapshot, then
	 * int flags (Task: the work records, LinkRoutes.readWorkRecords); out int view member ID, time,
	 * the member's properties as TypedResource_Marshaler.readItem reads them (Task: then the work
	 * records' IDs). A new member starts with the defaults the client gave the class's properties
	 * (the client starts a new item with them and sends only the values that differ), the session's
	 * user and the time as EnteredBy and EnteredOn where the class has them, and the class's next
	 * number in its primary number property; a changed one a new revision, the old one kept;
	 * revision n has the dot notation 1.(n-1), as a file's. A change package not yet committed
	 * that is written in a transaction takes the transaction's ID as its TransactionID: this reply
	 * is where the client learns it (CheckinManager.updateChangePackage reads it right after the
	 * commit); a rollback drops it with the rest of the transaction.
	 */
	private static void updateItem(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		TypeDef type = itemClass(s, in);
		boolean withWorkRecords = in.readInt() == 102;
		int vmid = in.readInt();
		int folderID = in.readInt();
		Map<PropDef, Object> values = Values.readItemProperties(in, type);
		String reason = in.readString();
		in.readDouble();
		List<Object[]> workRecords = withWorkRecords ? LinkRoutes.readWorkRecords(in) : null;
		Session.ViewSession vs = ProjectRoutes.viewSession(s, in);
		Store st = s.store;
		synchronized (st)
		{
			Obj o;
			if (vmid == -1)
			{
				Obj folder = st.member(st.type("Folder"), vs.viewID, folderID);
				if (folder == null)
					throw new Fault("CStProjectManagerException", 321, "The view has no folder " + folderID + ".");
				o = st.create(type);
				for (PropDef p : type.props)
					if (p.givenDefault != null)
						o.put(p.name, p.givenDefault);
				st.stamp(o, s.userID);
				if (type.prop("EnteredBy") != null)
					o.put("EnteredBy", s.userID);
				if (type.prop("EnteredOn") != null)
					o.put("EnteredOn", o.get("CreatedTime"));
				o.put("ViewID", vs.viewID).put("ParentFolderID", folder.id).put("ItemID", o.id).put("RootObjectID", o.id)
					.put("ParentObjectID", -1).put("RevisionNumber", 1);
				for (PropDef p : type.props)
					if ((p.flags & Store.F_PRIMARY) != 0 && p.type == Store.P_INT)
						o.put(p.name, nextNumber(st, type, p.name));
			}
			else
			{
				o = member(st, type, vmid, vs);
				Store.keepRevision(o);
				o.put("RevisionNumber", o.num("RevisionNumber") + 1);
			}
			Values.apply(o, values);
			if (type == st.type("ChangePackage") && s.transactionID != 0 && o.num("TransactionID") == -1)
				o.put("TransactionID", s.transactionID);
			o.put("Comment", reason).put("ModifiedUserID", s.userID).put("ModifiedTime", Wire.Time.now())
				.put("DotNotation", "1." + (o.num("RevisionNumber") - 1));
			out.writeInt(o.num("ItemID")).writeTime((Wire.Time)o.get("ModifiedTime"));
			if (workRecords != null)
				LinkRoutes.storeWorkRecords(st, o, workRecords, s.userID);
			Values.writeItem(out, o);
			if (workRecords != null)
				LinkRoutes.writeIDs(out, workRecords);
		}
	}

	/** ViewMember.CmdDeleteViewMember (in a view session): in int view member ID. */
	private static void deleteItem(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		TypeDef type = itemClass(s, in);
		int vmid = in.readInt();
		Store st = s.store;
		synchronized (st)
		{
			Obj o = member(st, type, vmid, ProjectRoutes.viewSession(s, in));
			markDeleted(o, s.userID);
		}
	}

	/** The properties that name a tree item's parent item (TreeItem.Type, Task, Topic, Requirement). */
	private static final String[] TREE_PARENTS = {"ParentID", "StTaskParentID", "ParentTopicID", "ParentRequirementID"};

	/**
	 * TreeItem.CmdDeleteTreeItem (in a view session): in int view member ID; out int n, n x item
	 * ID of the deleted items, the item first, then its descendants.
	 */
	private static void deleteTreeItem(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		TypeDef type = itemClass(s, in);
		int vmid = in.readInt();
		Store st = s.store;
		synchronized (st)
		{
			List<Obj> deleted = subtree(st, member(st, type, vmid, ProjectRoutes.viewSession(s, in)));
			out.writeInt(deleted.size());
			for (Obj o : deleted)
			{
				markDeleted(o, s.userID);
				out.writeInt(o.num("ItemID"));
			}
		}
	}

	/** The property that names a tree item's parent item (its ItemID) in the class, or null. */
	static String treeParent(TypeDef type)
	{
		String parent = null;
		for (String p : TREE_PARENTS)
			if (type.prop(p) != null)
				parent = p;
		return parent;
	}

	/** A live tree item and, after it, its live descendants in its view. */
	static List<Obj> subtree(Store st, Obj item)
	{
		List<Obj> all = new ArrayList<>();
		all.add(item);
		String parent = treeParent(item.type);
		for (int i = 0; i < all.size() && parent != null; i++)
			for (Obj child : st.children(item.type, parent, all.get(i).num("ItemID")))
				if (child.get("DeletedTime") == null && child.num("ViewID") == all.get(i).num("ViewID"))
					all.add(child);
		return all;
	}

	/** Marks a member deleted, and its item (the client reads the item's deletion after a delete). */
	static void markDeleted(Obj o, int userID)
	{
		Wire.Time now = Wire.Time.now();
		o.put("DeletedUserID", userID).put("DeletedTime", now).put("ItemDeletedUserID", userID).put("ItemDeletedTime", now);
	}

	/** A live member of the class in the view. */
	static Obj member(Store st, TypeDef type, int vmid, Session.ViewSession vs)
	{
		Obj o = st.member(type, vs.viewID, vmid);
		if (o == null || o.get("DeletedTime") != null)
			throw new Fault("CStProjectManagerException", 321, "The view has no " + type.displayName + " with ID " + vmid + ".");
		return o;
	}

	/** One more than the highest value the class's members have in the property. */
	private static int nextNumber(Store st, TypeDef type, String property)
	{
		int max = 0;
		for (Obj o : st.all(type))
			max = Math.max(max, o.num(property));
		return max + 1;
	}

	/**
	 * PopulateViewMembers.CmdGetVersionData: in int n, n x view member ID, int n, n x (int ID, int
	 * revision number), int m, m x property ID, boolean deleted members too; out int m, m x property
	 * ID, int count, count x (int view member ID, int ID, int revision number, then the values as
	 * TypedResource_Marshaler.readTypedResourceProperties reads them: int m, m x Variant).
	 */
	private static void itemsVersions(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		TypeDef type = itemClass(s, in);
		int[] vmids = in.readIntArray();
		int n = in.readInt();
		int[][] revs = new int[n][2];
		for (int i = 0; i < n; i++)
		{
			revs[i][0] = in.readInt();
			revs[i][1] = in.readInt();
		}
		List<PropDef> props = new ArrayList<>();
		int m = in.readInt();
		for (int i = 0; i < m; i++)
			props.add(Values.prop(type, in.readInt()));
		boolean withDeleted = in.readBoolean();
		Store st = s.store;
		synchronized (st)
		{
			List<Obj> found = new ArrayList<>();
			List<Integer> at = new ArrayList<>();
			Object configuration = ProjectRoutes.configuration(s, in);
			for (int i = 0; i < vmids.length && i < n; i++)
			{
				Obj o = st.revision(type, revs[i][0], revs[i][1]), shown = o == null ? null : LabelRoutes.asOf(st, st.get(type, revs[i][0]), configuration);
				if (shown != null && shown.num("RevisionNumber") == revs[i][1])
					o = shown;	// a labelled revision whose member was removed later is live there
				if (o != null && (withDeleted || o.get("DeletedTime") == null))
				{
					found.add(o);
					at.add(i);
				}
			}
			out.writeInt(props.size());
			for (PropDef p : props)
				out.writeInt(p.id);
			out.writeInt(found.size());
			for (int i = 0; i < found.size(); i++)
			{
				int k = at.get(i);
				out.writeInt(vmids[k]).writeInt(revs[k][0]).writeInt(revs[k][1]).writeInt(props.size());
				for (PropDef p : props)
				{
					Object v = found.get(i).get(p.name);
					out.writeVariant(v != null ? v : p.defaultValue());
				}
			}
		}
	}

	/**
	 * View.ViewMember_Cmd_GetVMIDs, View.Item_Cmd_GetVMIDs: in int n, n x folder ID (the root
	 * folder of a view, or for an item class any folder); out int n, then per folder: int folder
	 * ID, int count, count x view member ID of the class's live members in that folder's view (of
	 * an item class: in that folder), as the view session's configuration shows them.
	 */
	private static void folderItems(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		TypeDef type = itemClass(s, in);
		Store st = s.store;
		int[] roots = in.readIntArray();
		Object configuration = ProjectRoutes.configuration(s, in);
		Session.ViewSession vs = ProjectRoutes.viewSession(s, in);
		synchronized (st)
		{
			out.writeInt(roots.length);
			for (int root : roots)
			{
				Obj folder = st.member(st.type("Folder"), vs.viewID, root);
				if (folder == null)
					throw new Fault("CStProjectManagerException", 321, "There is no folder with ID " + root + ".");
				List<Obj> members = new ArrayList<>();
				for (Obj o : isItemClass(type) ? st.children(type, "ParentFolderID", folder.id) : st.children(type, "ViewID", folder.get("ViewID")))
				{
					Obj r = LabelRoutes.asOf(st, o, configuration);
					if (r != null && r.get("DeletedTime") == null)
						members.add(o);
				}
				out.writeInt(root).writeInt(members.size());
				for (Obj o : members)
					out.writeInt(o.num("ItemID"));
			}
		}
	}

	/** The class a view member command is sent for. */
	static TypeDef itemClass(Session s, Wire.Request in)
	{
		return type(s.store, in.objectID());
	}

	static TypeDef type(Store st, int classID)
	{
		TypeDef t = st.types.get(classID);
		if (t == null)
			throw new Fault("CStServerException", 1, "There is no class with ID " + classID + ".");
		return t;
	}

	/**
	 * ViewMember.ViewMember_Cache.ViewMember_Cmd_GetData: in int n, n x property ID, int 1, time,
	 * int n, n x view member ID, view configuration, time; out time stamp, then the live members'
	 * values and the deleted members' values, each as a VariantMatrix_Reader reads it, as the view
	 * session's configuration shows them (a member it has not is left out).
	 */
	private static void refreshItems(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		TypeDef type = itemClass(s, in);
		List<PropDef> props = new ArrayList<>();
		int n = in.readInt();
		for (int i = 0; i < n; i++)
			props.add(Values.prop(type, in.readInt()));
		in.readInt();
		in.readDouble();
		int[] ids = in.readIntArray();
		Object configuration = ProjectRoutes.readConfiguration(in);
		in.readDouble();
		if (configuration == null)
			configuration = ProjectRoutes.configuration(s, in);
		Store st = s.store;
		List<Obj> live = new ArrayList<>(), deleted = new ArrayList<>();
		synchronized (st)
		{
			int viewID = ProjectRoutes.viewSession(s, in).viewID;
			for (int id : ids)
			{
				Obj o = st.member(type, viewID, id);
				if (o == null || (o = LabelRoutes.asOf(st, o, configuration)) == null)
					continue;
				(o.get("DeletedTime") != null ? deleted : live).add(o);
			}
			out.writeTime(Wire.Time.now());
			Values.writeMatrix(out, props, live, false, true);
			Values.writeMatrix(out, props, deleted, false, true);
		}
	}
}

/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): what a
 * view compare and merge reads and sets besides the members themselves: the recycle bin (the
 * deleted folders and members of a view), the members' behavior in their view, the item
 * references (shares) of a member, and the changes a change package records.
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
 * A member is deleted when it has a DeletedTime (ItemRoutes.deleteItem). Its behavior is kept in
 * "Pinned", "ConfigType" and "ConfigValue" (its ViewConfiguration: 0 current, 1 label, 2 time, 3
 * promotion state, and the label or state ID or the time) and BranchOnChange; a member never
 * given one floats (follows the view's current configuration).
 */
final class CompareRoutes
{
	private CompareRoutes() {}

	static void register()
	{
		Routes.add(0, 10027, CompareRoutes::deletedFolders);
		Routes.add(0x80000, 2008, CompareRoutes::deletedItems);
		Routes.add(0, 10060, CompareRoutes::behaviors);
		Routes.add(0, 10061, CompareRoutes::setBehaviors);
		Routes.add(0, 10062, CompareRoutes::itemReferences);
		Routes.add(0, 10402, CompareRoutes::changes);
		Routes.add(0, 10403, CompareRoutes::addChanges);
		Routes.Handler commit = Routes.handler(0, 21);
		Routes.add(0, 21, (s, in, out) -> {
			int transaction = s.transactionID;
			commit.serve(s, in, out);
			commitPackages(s, transaction);
		});
	}

	/**
	 * RecycleBin.View_Cmd_GetDeletedFolders (in a view session): in time begin, time end (0: no
	 * bound); out int n, n x (int view member ID, string name, time deleted, int user ID of who
	 * deleted it, int parent folder ID) of the view's folders deleted between the two times.
	 */
	private static void deletedFolders(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		double begin = in.readDouble(), end = in.readDouble();
		Store st = s.store;
		synchronized (st)
		{
			List<Obj> deleted = deleted(st.children(st.type("Folder"), "ViewID", ProjectRoutes.viewSession(s, in).viewID), begin, end);
			out.writeInt(deleted.size());
			for (Obj f : deleted)
				out.writeInt(f.num("ItemID")).writeString(f.str("Name")).writeTime((Wire.Time)f.get("DeletedTime")).writeInt(f.num("DeletedUserID"))
					.writeInt(st.get(st.type("Folder"), f.num("ParentFolderID")).num("ItemID"));
		}
	}

	/**
	 * RecycleBin.Item_Cmd_GetDeletedVMIDs (in a view session, for a class): in int n, n x folder
	 * ID, time begin, time end (0: no bound); out int n, then per folder: int folder ID, int count,
	 * count x view member ID of the class's members in that folder deleted between the two times.
	 */
	private static void deletedItems(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		TypeDef type = ItemRoutes.itemClass(s, in);
		int[] folders = in.readIntArray();
		double begin = in.readDouble(), end = in.readDouble();
		Store st = s.store;
		synchronized (st)
		{
			int viewID = ProjectRoutes.viewSession(s, in).viewID;
			out.writeInt(folders.length);
			for (int folder : folders)
			{
				Obj f = st.member(st.type("Folder"), viewID, folder);
				List<Obj> deleted = f == null ? new ArrayList<>() : deleted(st.children(type, "ParentFolderID", f.id), begin, end);
				out.writeInt(folder).writeInt(deleted.size());
				for (Obj o : deleted)
					out.writeInt(o.num("ItemID"));
			}
		}
	}

	/** Of the members, those deleted between the two times (0: no bound). */
	private static List<Obj> deleted(List<Obj> members, double begin, double end)
	{
		List<Obj> out = new ArrayList<>();
		for (Obj o : members)
		{
			Wire.Time t = (Wire.Time)o.get("DeletedTime");
			if (t != null && (begin == 0 || t.oa >= begin) && (end == 0 || t.oa <= end))
				out.add(o);
		}
		return out;
	}

	/**
	 * ViewMemberCollection.CmdGetViewMemberBehavior (in a view session): in, with the bulk flag,
	 * int n, then n x view member ID; out per member its behavior as ViewMemberBehavior.readGuts
	 * reads it: boolean pinned, its ViewConfiguration (int type [, value]), boolean branch on
	 * change, int branch state (ViewMemberBehavior: 1 branched, 2 root, 3 not supported),
	 * boolean.
	 */
	private static void behaviors(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int[] vmids = new int[in.bulkCount()];
		for (int i = 0; i < vmids.length; i++)
			vmids[i] = in.readInt();
		Store st = s.store;
		synchronized (st)
		{
			int viewID = ProjectRoutes.viewSession(s, in).viewID;
			for (int vmid : vmids)
			{
				Obj m = LabelRoutes.member(st, viewID, vmid);
				int configType = m.get("ConfigType") == null ? 0 : m.num("ConfigType");
				out.writeBoolean(m.num("Pinned") == 1).writeInt(configType);
				if (configType == 2)
					out.writeTime((Wire.Time)m.get("ConfigValue"));
				else if (configType != 0)
					out.writeInt(m.num("ConfigValue"));
				int branchState = !m.type.branchable ? 3 : m.id == m.num("RootObjectID") ? 2 : 1;
				out.writeBoolean(m.num("BranchOnChange") == 1).writeInt(branchState).writeBoolean(false);
			}
		}
	}

	/**
	 * ViewMemberCollection.CmdSetViewMemberBehavior (in a view session): in, with the bulk flag,
	 * int n, then n x (int view member ID, the behavior as ViewMemberBehavior.writeGuts writes it:
	 * boolean pinned, ViewConfiguration, boolean branch on change, boolean, boolean set the
	 * configuration, boolean set branch on change). A configuration pinned to a time is the
	 * member's ConfigurationTime.
	 */
	private static void setBehaviors(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int n = in.bulkCount();
		Store st = s.store;
		synchronized (st)
		{
			int viewID = ProjectRoutes.viewSession(s, in).viewID;
			for (int i = 0; i < n; i++)
			{
				Obj m = LabelRoutes.member(st, viewID, in.readInt());
				boolean pinned = in.readBoolean();
				int configType = in.readInt();
				Object configValue = configType == 2 ? new Wire.Time(in.readDouble()) : configType != 0 ? (Object)in.readInt() : null;
				boolean branchOnChange = in.readBoolean();
				in.readBoolean();
				if (in.readBoolean())
					m.put("Pinned", pinned ? 1 : 0).put("ConfigType", configType).put("ConfigValue", configValue)
						.put("ConfigurationTime", configType == 2 ? configValue : null);
				if (in.readBoolean())
					m.put("BranchOnChange", branchOnChange ? 1 : 0);
			}
		}
	}

	/**
	 * ViewMember.ItemRefsCommandEx (in a view session): in int view member ID, int object ID, int
	 * revision number; out int n, n x (int m, m x (int property ID of the ItemReference class,
	 * Variant)): the references of the member's item, every member of any view with its root
	 * object, depth first: each member that is no derived share, then the shares derived from it
	 * (StructureRoutes.share), each with their count.
	 */
	private static void itemReferences(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int vmid = in.readInt();
		in.readInt();
		in.readInt();
		Store st = s.store;
		synchronized (st)
		{
			Obj member = LabelRoutes.member(st, ProjectRoutes.viewSession(s, in).viewID, vmid);
			List<Obj> family = st.children(member.type, "RootObjectID", member.num("RootObjectID"));
			List<Obj> ordered = new ArrayList<>();
			for (Obj o : family)
				if (o.num("ShareState") != 3)
					addReference(family, o, ordered);
			TypeDef type = st.type("ItemReference");
			out.writeInt(ordered.size());
			for (Obj o : ordered)
			{
				Obj view = ProjectRoutes.view(st, o.num("ViewID"));
				Obj folder = st.get(st.type("Folder"), o.num("ParentFolderID"));
				Map<String, Object> v = new LinkedHashMap<>();
				v.put("ID", o.id);
				v.put("Flags", o.get("DeletedTime") != null ? 1 : 0);
				v.put("CreatedUserID", o.num("CreatedUserID"));
				v.put("CreatedTime", o.get("CreatedTime"));
				v.put("ModifiedUserID", o.num("ModifiedUserID"));
				v.put("ModifiedTime", o.get("ModifiedTime"));
				v.put("View ID", view.id);
				v.put("Project ID", view.num("ProjectID"));
				v.put("Item Object ID", o.id);
				v.put("Project Name", ProjectRoutes.project(st, view.num("ProjectID")).str("Name"));
				v.put("View Path", view.str("Name"));
				v.put("Item ID", o.num("ItemID"));
				v.put("Folder Item ID", folder == null ? -1 : folder.num("ItemID"));
				v.put("Item Revision", o.str("DotNotation"));
				v.put("Derived Count", derived(family, o).size());
				out.writeInt(v.size());
				for (Map.Entry<String, Object> e : v.entrySet())
					out.writeInt(type.prop(e.getKey()).id).writeVariant(e.getValue());
			}
		}
	}

	/** Adds the member, then the shares derived from it, depth first. */
	private static void addReference(List<Obj> family, Obj o, List<Obj> ordered)
	{
		ordered.add(o);
		for (Obj d : derived(family, o))
			addReference(family, d, ordered);
	}

	/** The derived shares of the member: of its family, those whose parent object it is. */
	private static List<Obj> derived(List<Obj> family, Obj o)
	{
		List<Obj> out = new ArrayList<>();
		for (Obj d : family)
			if (d != o && d.num("ShareState") == 3 && d.num("ParentObjectID") == o.id)
				out.add(d);
		return out;
	}

	/**
	 * ChangePackage.LiveChangeCollection.CommandMacroEx02 (CHANGE_PACKAGE_CMD_ADD_CHANGES, in a
	 * transaction): in int package object ID, int n, n x change (its package, source, target and
	 * change type as TypedResource_Marshaler.writeItemProperties writes them); out int n, n x ID
	 * of the change. The package is committed when the transaction is (commitPackages).
	 */
	private static void addChanges(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int packageID = in.readInt();
		int n = in.readInt();
		Store st = s.store;
		TypeDef type = st.type("ChangePackageChange");
		List<Map<Store.PropDef, Object>> changes = new ArrayList<>();
		for (int i = 0; i < n; i++)
			changes.add(Values.readItemProperties(in, type));
		synchronized (st)
		{
			Obj cp = st.get(st.type("ChangePackage"), packageID);
			if (cp == null)
				throw new Fault("CStProjectManagerException", 321, "There is no change package with ID " + packageID + ".");
			if (s.transactionID == 0)
				throw new Fault("StTransactionException", 2, "Changes are added to a change package in a transaction.");
			cp.put("CommitsIn", s.transactionID);
			out.writeInt(n);
			for (Map<Store.PropDef, Object> values : changes)
			{
				Obj c = st.create(type);
				Values.apply(c, values);
				st.stamp(c, s.userID);
				c.put("ChangePackageID", cp.id);
				out.writeInt(c.id);
			}
		}
	}

	/**
	 * Marks the change packages given changes in the transaction committed by it, and records a
	 * merge point for each of their changes from one object into another: from the source
	 * revision into the target revision (the one the commit made), as their links name them.
	 */
	private static void commitPackages(Session s, int transaction)
	{
		Store st = s.store;
		synchronized (st)
		{
			for (Obj cp : st.all(st.type("ChangePackage")))
				if (cp.num("CommitsIn") == transaction)
				{
					cp.values.remove("CommitsIn");
					cp.put("TransactionID", transaction).put("CommitUserID", s.userID).put("CommitTime", Wire.Time.now()).put("State", 3);
					for (Obj c : st.children(st.type("ChangePackageChange"), "ChangePackageID", cp.id))
					{
						Obj from = linked(st, c.get("Source")), to = linked(st, c.get("Target"));
						if (from != null && to != null && from.num("ID") != to.num("ID"))
							StructureRoutes.recordMergePoint(st, new int[] {(Integer)((Object[])c.get("Target"))[3], from.num("ID"),
								from.num("RevisionNumber"), to.num("ID"), to.num("RevisionNumber")}, s.userID);
					}
				}
		}
	}

	/** The revision a change's link names (LinkValue: view, view member ID, time), or null. */
	private static Obj linked(Store st, Object link)
	{
		Object[] l = (Object[])link;
		Obj member = l == null || l.length < 6 ? null : st.member((Integer)l[2], (Integer)l[4]);
		return member == null ? null : Store.revisionAt(member, ((Wire.Time)l[5]).oa);
	}

	/**
	 * ChangePackage.LiveChangeCollection.CommandMacroEx01 (CHANGE_PACKAGE_CMD_GET_CHANGES): in int
	 * n, n x package object ID; out int n, per package: int object ID, time and int user ID of its
	 * commit, int count, count x change as TypedResource_Marshaler.readItem reads it.
	 */
	private static void changes(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int[] ids = in.readIntArray();
		Store st = s.store;
		synchronized (st)
		{
			out.writeInt(ids.length);
			for (int id : ids)
			{
				Obj cp = st.get(st.type("ChangePackage"), id);
				if (cp == null)
					throw new Fault("CStProjectManagerException", 321, "There is no change package with ID " + id + ".");
				List<Obj> changes = st.children(st.type("ChangePackageChange"), "ChangePackageID", id);
				Wire.Time time = cp.get("CommitTime") != null ? (Wire.Time)cp.get("CommitTime") : new Wire.Time(0);
				out.writeInt(id).writeTime(time).writeInt(cp.num("CommitUserID")).writeInt(changes.size());
				for (Obj c : changes)
					Values.writeItem(out, c);
			}
		}
	}
}

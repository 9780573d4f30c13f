/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): what a
 * view compare and merge reads and sets besides the members themselves: the recycle bin (the
 * deleted folders and members of a view) and the members' behavior in their view.
 */
package com.cylavan.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
}

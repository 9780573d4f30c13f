/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): the
 * commands on view members (folders, and the items of the other classes).
 */
package com.cylavan.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
		Routes.add(0x80000, 5001, ItemRoutes::itemsVersions);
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
			for (int i = 0; i < vmids.length && i < n; i++)
			{
				Obj o = st.revision(type, vmids[i], revs[i][1]);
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
					out.writeVariant(found.get(i).get(p.name));
				}
			}
		}
	}

	/**
	 * View.ViewMember_Cmd_GetVMIDs: in int n, n x root folder ID (of a view); out int n, then per
	 * folder: int folder ID, int count, count x view member ID of the class's live members in that
	 * folder's view.
	 */
	private static void folderItems(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		TypeDef type = itemClass(s, in);
		Store st = s.store;
		int[] roots = in.readIntArray();
		synchronized (st)
		{
			out.writeInt(roots.length);
			for (int root : roots)
			{
				Obj folder = st.get(st.type("Folder"), root);
				if (folder == null)
					throw new Fault("CStProjectManagerException", 321, "There is no folder with ID " + root + ".");
				List<Obj> members = new ArrayList<>();
				for (Obj o : st.children(type, "ViewID", folder.get("ViewID")))
					if (o.get("DeletedTime") == null)
						members.add(o);
				out.writeInt(root).writeInt(members.size());
				for (Obj o : members)
					out.writeInt(o.id);
			}
		}
	}

	/** The class a view member command is sent for. */
	static TypeDef itemClass(Session s, Wire.Request in)
	{
		TypeDef t = s.store.types.get(in.objectID());
		if (t == null)
			throw new Fault("CStServerException", 1, "There is no class with ID " + in.objectID() + ".");
		return t;
	}

	/**
	 * ViewMember.ViewMember_Cache.ViewMember_Cmd_GetData: in int n, n x property ID, int 1, time,
	 * int n, n x view member ID, view configuration, time; out time stamp, then the live members'
	 * values and the deleted members' values, each as a VariantMatrix_Reader reads it.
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
		ProjectRoutes.readConfiguration(in);
		in.readDouble();
		Store st = s.store;
		List<Obj> live = new ArrayList<>(), deleted = new ArrayList<>();
		synchronized (st)
		{
			for (int id : ids)
			{
				Obj o = st.get(type, id);
				if (o == null)
					continue;
				(o.get("DeletedTime") != null ? deleted : live).add(o);
			}
			out.writeTime(Wire.Time.now());
			Values.writeMatrix(out, props, live);
			Values.writeMatrix(out, props, deleted);
		}
	}
}

/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): derived
 * and read-only views.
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
 * A view made from a folder of its parent (ProjectRoutes.addView) is a variant view, with its own
 * copy of that folder's members (copyTree), or a reference view, whose sessions work on the
 * parent's members (Session.ViewSession). A read-only view (View flag 0x10000000) refuses the
 * commands that change members, locks or labels.
 */
final class ViewRoutes
{
	private ViewRoutes() {}

	/** The View flag of a read-only view (View.isReadOnly). */
	private static final int READ_ONLY = 0x10000000;
	/** The routes that change a view's members, their locks or its labels: {service, command}. */
	private static final int[][] CHANGES = {{0x80000, 2004}, {0x80000, 2005}, {0x80000, 2006}, {0x90000, 2007}, {0x80000, 2020}, {0x90000, 2021},
		{0, 10023}, {0, 10024}, {0, 10025}, {0, 10054},
		{0, 10222}, {0, 10223}, {0, 10226}};

	static void register()
	{
		for (int[] r : CHANGES)
		{
			Routes.Handler h = Routes.handler(r[0], r[1]);
			Routes.add(r[0], r[1], (s, in, out) -> {
				refuseReadOnly(s, in);
				h.serve(s, in, out);
			});
		}
	}

	/** Refuses a change sent in a session of a read-only view. */
	private static void refuseReadOnly(Session s, Wire.Request in)
	{
		Session.ViewSession vs = s.viewSessions.get(in.connectID);
		Obj view = vs == null ? null : s.store.get(s.store.type("View"), vs.openedViewID);
		if (view != null && (view.num("Flags") & READ_ONLY) != 0)
			throw new Fault("CStProjectManagerException", 8, "The view \"" + view.str("Name") + "\" is read-only.");
	}

	/**
	 * A variant view's own copy of a folder of its parent as the configuration shows it, with the
	 * live sub-folders and items in it: each copy is the same item (ItemID, number, revisions up
	 * to the one shown) as a new member of the view, on an object of its own branched from the
	 * member's at the revision shown (ParentObjectID, ParentRevision), unlocked, branching on
	 * change (branch all) or not (branch none). parentID is the copy's parent folder, -1 for the
	 * view's root.
	 */
	static Obj copyTree(Store st, Obj folder, Obj view, int parentID, Object configuration, boolean branchOnChange)
	{
		Obj shown = LabelRoutes.asOf(st, folder, configuration);
		Obj copy = copyMember(st, folder, shown != null ? shown : folder, view, parentID, branchOnChange);
		for (TypeDef t : st.types.values())
			if (ItemRoutes.isItemClass(t) || t.table.equals("Folder"))
				for (Obj o : st.children(t, "ParentFolderID", folder.id))
				{
					Obj r = LabelRoutes.asOf(st, o, configuration);
					if (r == null || r.get("DeletedTime") != null)
						continue;
					if (ItemRoutes.isItemClass(t))
						copyMember(st, o, r, view, copy.id, branchOnChange);
					else
						copyTree(st, o, view, copy.id, configuration, branchOnChange);
				}
		return copy;
	}

	/** A new member of the view in the folder, with the values of the member's revision shown and the revisions before it. */
	private static Obj copyMember(Store st, Obj member, Obj shown, Obj view, int parentID, boolean branchOnChange)
	{
		Obj copy = st.create(member.type);
		copy.values.putAll(shown.values);
		List<Obj> older = new ArrayList<>();
		for (Obj r : Store.revisions(member))
			if (r.num("RevisionNumber") < shown.num("RevisionNumber"))
				older.add(r);
		copy.put("ID", copy.id).put("ViewID", view.id).put("ParentFolderID", parentID).put("Revisions", older)
			.put("ParentObjectID", member.id).put("ParentRevision", shown.num("RevisionNumber"))
			.put("BranchOnChange", branchOnChange ? 1 : 0).put("BranchState", 0).put("ExclusiveLocker", -1)
			.put("NonExclusiveLockerIDs", new int[0]).put("NonExclusiveLockers", "");
		return copy;
	}
}

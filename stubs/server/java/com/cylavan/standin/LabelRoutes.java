/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): the label
 * commands (view and revision labels and the revisions they are attached to), the catalog set of
 * a class, and view members as a label, time or revision shows them.
 */
package com.cylavan.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.cylavan.standin.StandInServer.Fault;
import com.cylavan.standin.Store.Obj;
import com.cylavan.standin.Store.PropDef;
import com.cylavan.standin.Store.TypeDef;

/**
 * A label is a ConfigLabel object of a view: its Flags hold the revision label, build label and
 * locked bits (as the SDK's Label_Cache reads them), and "Attached" maps each labelled member (its
 * class ID and view member ID) to the revision number the label is attached to. A view label is
 * attached, when it is made, to every member of its view as it was at the label time; a revision
 * label starts empty. The map is replaced, never changed in place, so a transaction's snapshot
 * keeps the old one.
 */
final class LabelRoutes
{
	private LabelRoutes() {}

	/** Label flags (Label.Label_Cache). */
	private static final int REVISION_LABEL = 0x0001, BUILD_LABEL = 0x10000000, LOCKED = 0x20000000;
	/** Label.Label_Data.NON_ITEM: the fields a label is sent with. */
	private static final int NON_ITEM = 0x331F;

	static void register()
	{
		Routes.add(0, 10202, LabelRoutes::labelProperties);
		Routes.add(0, 10203, LabelRoutes::setLabelProperties);
		Routes.add(0, 10206, LabelRoutes::deleteLabel);
		Routes.add(0, 10221, LabelRoutes::labelInfo);
		Routes.add(0, 10222, LabelRoutes::createLabel);
		Routes.add(0, 10223, LabelRoutes::attach);
		Routes.add(0, 10224, LabelRoutes::attachItems);
		Routes.add(0, 10225, LabelRoutes::detach);
		Routes.add(0, 10226, LabelRoutes::detachItems);
		Routes.add(0, 10229, LabelRoutes::labelledItems);
		Routes.add(0x60000, 1152, LabelRoutes::catalogSet);
		Routes.add(0x80000, 2003, LabelRoutes::memberAt);
	}

	/**
	 * Label.LabelCommand08 (in a view session): in int -1, string name, string description,
	 * boolean build label, time label time (0: now), boolean revision label, boolean locked (from
	 * protocol revision 55), int ID of the label to clone (-1 none); out int label ID. A clone
	 * takes the labelled revisions (and, given no time, the label time) of the label cloned.
	 */
	private static void createLabel(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		in.readInt();
		String name = in.readString();
		String description = in.readString();
		boolean build = in.readBoolean();
		double time = in.readDouble();
		boolean revision = in.readBoolean();
		boolean locked = in.revision >= 55 && in.readBoolean();
		int cloneID = in.readInt();
		Session.ViewSession vs = ProjectRoutes.viewSession(s, in);
		Store st = s.store;
		synchronized (st)
		{
			checkName(st, vs.viewID, name, -1);
			Obj clone = cloneID == -1 ? null : label(st, cloneID);
			Wire.Time labelTime = time != 0 ? new Wire.Time(time) : clone != null ? (Wire.Time)clone.get("LabelTime") : Wire.Time.now();
			Map<Long, Integer> attached = new LinkedHashMap<>();
			if (clone != null)
				attached.putAll(attached(clone));
			else if (!revision)
				for (TypeDef t : st.types.values())
					if (t.isMember())
						for (Obj o : st.children(t, "ViewID", vs.viewID))
						{
							Obj r = asOf(st, o, labelTime);
							if (r != null && r.get("DeletedTime") == null)
								attached.put(key(t.id, o.num("ItemID")), r.num("RevisionNumber"));
						}
			Obj label = st.create(st.type("ConfigLabel"));
			st.stamp(label, s.userID);
			label.put("Name", name).put("Description", description).put("ProjectID", vs.projectID).put("ViewID", vs.viewID)
				.put("LabelTime", labelTime).put("MemberID", 0)
				.put("Flags", (revision ? REVISION_LABEL : 0) | (build ? BUILD_LABEL : 0) | (locked ? LOCKED : 0))
				.put("Attached", attached);
			out.writeInt(label.id);
		}
	}

	/** Label.LabelCommand09: in int label ID; out the label (writeLabel). */
	private static void labelProperties(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int id = in.readInt();
		synchronized (s.store)
		{
			writeLabel(out, label(s.store, id));
		}
	}

	/**
	 * Label.LabelCommand10 (Label_Data.writeGuts, NON_ITEM): in int label ID, string name, string
	 * description, boolean build label, time label time, boolean revision label, boolean locked.
	 */
	private static void setLabelProperties(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int id = in.readInt();
		String name = in.readString();
		String description = in.readString();
		boolean build = in.readBoolean();
		double time = in.readDouble();
		boolean revision = in.readBoolean();
		boolean locked = in.readBoolean();
		Store st = s.store;
		synchronized (st)
		{
			Obj label = liveLabel(st, id);
			checkName(st, label.num("ViewID"), name, id);
			label.put("Name", name).put("Description", description)
				.put("Flags", (revision ? REVISION_LABEL : 0) | (build ? BUILD_LABEL : 0) | (locked ? LOCKED : 0));
			if (time != 0)
				label.put("LabelTime", new Wire.Time(time));
		}
	}

	/** Label.LabelCommand11: in int label ID. A locked label is not deleted. */
	private static void deleteLabel(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int id = in.readInt();
		Store st = s.store;
		synchronized (st)
		{
			Obj label = unlockedLabel(st, id);
			label.put("DeletedUserID", s.userID).put("DeletedTime", Wire.Time.now());
		}
	}

	/**
	 * Label.LabelCommand01: in int -1, int project ID, int view ID, int view member ID (-1 all
	 * labels, else those attached to the member), boolean view labels, boolean revision labels,
	 * boolean deleted labels too; out int field mask (NON_ITEM), int n, n x label (writeLabel). A
	 * reference view's labels are its parent's (createLabel keeps them under the view its sessions
	 * work on).
	 */
	private static void labelInfo(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		in.readInt();
		int projectID = in.readInt();
		int viewID = in.readInt();
		int itemID = in.readInt();
		boolean viewLabels = in.readBoolean();
		boolean revisionLabels = in.readBoolean();
		boolean deleted = in.readBoolean();
		Store st = s.store;
		synchronized (st)
		{
			Obj view = ProjectRoutes.view(st, viewID);
			if (view.get("ResolvedViewID") != null)
				viewID = view.num("ResolvedViewID");
			List<Obj> list = new ArrayList<>();
			for (Obj l : st.children(st.type("ConfigLabel"), "ViewID", viewID))
			{
				boolean isRevision = (l.num("Flags") & REVISION_LABEL) != 0;
				if (l.num("ProjectID") == projectID && (itemID == -1 || isAttached(attached(l), itemID))
					&& (isRevision ? revisionLabels : viewLabels) && (deleted || l.get("DeletedTime") == null))
					list.add(l);
			}
			out.writeInt(NON_ITEM).writeInt(list.size());
			for (Obj l : list)
				writeLabel(out, l);
		}
	}

	/**
	 * Label.LabelCommand02, and LabelCommand03 as a bulk command (int n first): n x (int label ID,
	 * int view member ID, int object ID, time revision time, int scope, int array (none)). Attaches
	 * the label to the revision the member (of the view session's view) had at the revision time
	 * (0: its current one), in place of the one it was attached to; scope: the item only.
	 */
	private static void attach(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int n = in.bulkCount();
		Session.ViewSession vs = ProjectRoutes.viewSession(s, in);
		Store st = s.store;
		synchronized (st)
		{
			for (int i = 0; i < n; i++)
			{
				int labelID = in.readInt();
				int vmid = in.readInt();
				in.readInt();
				double time = in.readDouble();
				int scope = in.readInt();
				in.readIntArray();
				Obj label = unlockedLabel(st, labelID);
				if (scope != 0)
					throw new Fault("CStProjectManagerException", 3, "The stand-in server attaches labels to single items only (scope " + scope + ").");
				Obj member = member(st, vs.viewID, vmid);
				Obj r = time == 0 ? member : Store.revisionAt(member, time);
				if (r == null)
					throw new Fault("CStProjectManagerException", 321, "The member " + vmid + " has no revision at that time.");
				attachRevision(label, member, r.num("RevisionNumber"));
			}
		}
	}

	/** Attaches the label to the member's revision with that number, in place of the one it was attached to. */
	static void attachRevision(Obj label, Obj member, int revisionNumber)
	{
		Map<Long, Integer> attached = new LinkedHashMap<>(attached(label));
		attached.put(key(member.type.id, member.num("ItemID")), revisionNumber);
		label.put("Attached", attached);
	}

	/**
	 * Label.LabelCommand05 (in a view session): in int label ID, int array view member IDs, the
	 * ViewConfiguration (writeGuts). Attaches the label to the revision each member has in that
	 * configuration, in place of the one it was attached to.
	 */
	private static void attachItems(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int labelID = in.readInt();
		int[] vmids = in.readIntArray();
		Object configuration = ProjectRoutes.readConfiguration(in);
		Session.ViewSession vs = ProjectRoutes.viewSession(s, in);
		Store st = s.store;
		synchronized (st)
		{
			Obj label = unlockedLabel(st, labelID);
			for (int vmid : vmids)
			{
				Obj member = member(st, vs.viewID, vmid);
				Obj r = asOf(st, member, configuration);
				if (r == null)
					throw new Fault("CStProjectManagerException", 321, "The member " + vmid + " has no revision in that configuration.");
				attachRevision(label, member, r.num("RevisionNumber"));
			}
		}
	}

	/** Label.LabelCommand04: in int label ID, int view member ID, int scope, int array (none). Detaches the label from the member; scope: the item only. */
	private static void detach(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int labelID = in.readInt();
		int vmid = in.readInt();
		int scope = in.readInt();
		in.readIntArray();
		if (scope != 0)
			throw new Fault("CStProjectManagerException", 3, "The stand-in server detaches labels from single items only (scope " + scope + ").");
		detach(s.store, labelID, vmid);
	}

	/** Label.LabelCommand06: in int label ID, int array view member IDs. Detaches the label from them. */
	private static void detachItems(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		detach(s.store, in.readInt(), in.readIntArray());
	}

	/** Whether the attached revisions (by key: class ID and view member ID) hold the view member. */
	private static boolean isAttached(Map<Long, Integer> attached, int vmid)
	{
		return attached.keySet().stream().anyMatch(k -> (int)(long)k == vmid);
	}

	private static void detach(Store st, int labelID, int... vmids)
	{
		synchronized (st)
		{
			Obj label = unlockedLabel(st, labelID);
			Map<Long, Integer> attached = new LinkedHashMap<>(attached(label));
			for (int vmid : vmids)
				attached.keySet().removeIf(k -> (int)(long)k == vmid);
			label.put("Attached", attached);
		}
	}

	/**
	 * Label.LabelCommand07: in int label ID, int array view member IDs; out int array of those the
	 * label is attached to.
	 */
	private static void labelledItems(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int labelID = in.readInt();
		int[] vmids = in.readIntArray();
		List<Integer> found = new ArrayList<>();
		synchronized (s.store)
		{
			Map<Long, Integer> attached = attached(label(s.store, labelID));
			for (int vmid : vmids)
				if (isAttached(attached, vmid))
					found.add(vmid);
		}
		out.writeIntArray(found.stream().mapToInt(Integer::intValue).toArray());
	}

	/**
	 * Catalog.CmdGetCatalogSet, Label.CmdGetDeletedObjectIDs: in int class ID, int array object
	 * IDs; out the objects' catalog as a VariantMatrix_Reader reads it: created time, deleted time
	 * (0 when live), then the class's descriptor properties, primary first. Every column is typed;
	 * a missing value goes as its zero.
	 */
	private static void catalogSet(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int classID = in.readInt();
		int[] ids = in.readIntArray();
		Store st = s.store;
		synchronized (st)
		{
			TypeDef type = ItemRoutes.type(st, classID);
			List<PropDef> props = new ArrayList<>();
			props.add(type.prop("CreatedTime"));
			props.add(type.prop("DeletedTime"));
			for (int flag : new int[] {Store.F_PRIMARY, 0})
				for (PropDef p : type.props)
					if ((p.flags & Store.F_DESCRIPTOR) != 0 && ((p.flags & Store.F_PRIMARY) == flag) && !props.contains(p))
						props.add(p);
			props.remove(null);
			List<Obj> objs = new ArrayList<>();
			for (int id : ids)
				if (st.get(type, id) != null)
					objs.add(st.get(type, id));
			Values.writeMatrix(out, props, objs, true, false);
		}
	}

	/**
	 * ViewMemberCollection.CmdGetViewMemberFromHistory (in a view session, for a class): in [int n
	 * when bulk] n x int view member ID, ViewMemberConfig (int type: 0 current, 1 time (time), 2
	 * revision (int ID, int revision number), 3 label (int ID), 4 promotion state (int ID)), boolean
	 * deleted members too; out, when bulk, int count, count x (int view member ID, the member as
	 * TypedResource_Marshaler.readItem reads it, time); else the one member and time. A member
	 * with no revision in the configuration is left out (alone: an error).
	 */
	private static void memberAt(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		TypeDef type = ItemRoutes.itemClass(s, in);
		boolean bulk = (in.flags & Wire.FLAG_BULK) != 0;
		int[] vmids = new int[bulk ? in.readInt() : 1];
		for (int i = 0; i < vmids.length; i++)
			vmids[i] = in.readInt();
		int configType = in.readInt();
		double time = configType == 1 ? in.readDouble() : 0;
		int configID = configType >= 2 ? in.readInt() : -1;
		int revisionNumber = configType == 2 ? in.readInt() : -1;
		boolean withDeleted = in.readBoolean();
		Store st = s.store;
		synchronized (st)
		{
			Obj label = null;
			if (configType == 4)
				configID = ProjectRoutes.existing(st, "PromotionState", "promotion state", configID).num("LabelID");
			if (configType >= 3)
				label = label(st, configID);
			Wire.Time snapshot = label != null ? (Wire.Time)label.get("LabelTime") : configType == 1 ? new Wire.Time(time) : Wire.Time.now();
			Object configuration = configType == 1 ? new Wire.Time(time) : label != null ? (Object)label.id : null;
			List<Obj> found = new ArrayList<>();
			int viewID = ProjectRoutes.viewSession(s, in).viewID;
			for (int vmid : vmids)
			{
				Obj o = st.member(type, viewID, vmid);
				Obj r = o == null ? null : configType == 2 ? st.revision(type, o.id, revisionNumber) : asOf(st, o, configuration);
				if (r != null && (withDeleted || r.get("DeletedTime") == null))
					found.add(r);
				else if (!bulk)
					throw new Fault("CStProjectManagerException", 321, "The " + type.displayName + " " + vmid + " has no revision in that configuration.");
			}
			if (bulk)
				out.writeInt(found.size());
			for (Obj r : found)
			{
				if (bulk)
					out.writeInt(r.num("ItemID"));
				Values.writeItem(out, r);
				out.writeTime(snapshot);
			}
		}
	}

	/**
	 * The revision of a member a view configuration shows (see Session.ViewSession): null, the
	 * member; a label ID, the revision the label is attached to (a promotion state: its label's);
	 * a time, the revision current then. Null when the configuration has none; a copy without its
	 * deletion when the member was deleted after.
	 */
	static Obj asOf(Store st, Obj member, Object configuration)
	{
		if (configuration == null)
			return member;
		Obj r;
		double time = Double.MAX_VALUE;
		if (configuration instanceof Wire.Time)
			r = Store.revisionAt(member, time = ((Wire.Time)configuration).oa);
		else
		{
			time = -Double.MAX_VALUE; // what a label holds was live when it was labelled
			int labelID = configuration instanceof int[]
				? ProjectRoutes.existing(st, "PromotionState", "promotion state", ((int[])configuration)[0]).num("LabelID") : (Integer)configuration;
			Integer n = attached(label(st, labelID)).get(key(member.type.id, member.num("ItemID")));
			r = n == null ? null : st.revision(member.type, member.id, n);
		}
		Wire.Time deleted = (Wire.Time)member.get("DeletedTime");
		if (r != member || deleted == null || deleted.oa <= time)
			return r;
		Obj live = r.copy();
		for (String p : new String[] {"DeletedUserID", "DeletedTime", "ItemDeletedUserID", "ItemDeletedTime"})
			live.values.remove(p);
		return live;
	}

	/** Label_Data.readGuts with NON_ITEM: int ID, string name, string description, boolean build label, time label time, boolean revision label, boolean locked, time created, int created by. */
	private static void writeLabel(Wire.Reply out, Obj l)
	{
		int flags = l.num("Flags");
		out.writeInt(l.id).writeString(l.str("Name")).writeString(l.str("Description")).writeBoolean((flags & BUILD_LABEL) != 0)
			.writeTime((Wire.Time)l.get("LabelTime")).writeBoolean((flags & REVISION_LABEL) != 0).writeBoolean((flags & LOCKED) != 0)
			.writeTime((Wire.Time)l.get("CreatedTime")).writeInt(l.num("CreatedUserID"));
	}

	private static Obj label(Store st, int id)
	{
		return ProjectRoutes.existing(st, "ConfigLabel", "label", id);
	}

	private static Obj liveLabel(Store st, int id)
	{
		Obj l = label(st, id);
		if (l.get("DeletedTime") != null)
			throw new Fault("CStProjectManagerException", 321, "The label \"" + l.str("Name") + "\" is deleted.");
		return l;
	}

	/** A live label that may be changed: a locked label is neither attached, detached nor deleted. */
	private static Obj unlockedLabel(Store st, int id)
	{
		Obj l = liveLabel(st, id);
		if ((l.num("Flags") & LOCKED) != 0)
			throw new Fault("CStProjectManagerException", 5, "The label \"" + l.str("Name") + "\" is locked.");
		return l;
	}

	/** A label needs a name no other live label of its view has. */
	private static void checkName(Store st, int viewID, String name, int labelID)
	{
		if (name.isEmpty())
			throw new Fault("CStProjectManagerException", 3, "A label needs a name.");
		for (Obj l : st.children(st.type("ConfigLabel"), "ViewID", viewID))
			if (l.id != labelID && l.get("DeletedTime") == null && l.str("Name").equalsIgnoreCase(name))
				throw new Fault("CStProjectManagerException", 1, "The view has a label named \"" + name + "\" already.");
	}

	@SuppressWarnings("unchecked")
	private static Map<Long, Integer> attached(Obj label)
	{
		Object m = label.get("Attached");
		return m == null ? new LinkedHashMap<>() : (Map<Long, Integer>)m;
	}

	private static long key(int classID, int vmid)
	{
		return (long)classID << 32 | vmid & 0xffffffffL;
	}

	/** The member of the view with the view member ID, of whatever class. */
	static Obj member(Store st, int viewID, int vmid)
	{
		for (TypeDef t : st.types.values())
			if (t.isMember())
			{
				Obj o = st.member(t, viewID, vmid);
				if (o != null && o.get("DeletedTime") == null)
					return o;
			}
		throw new Fault("CStProjectManagerException", 321, "The view has no member with ID " + vmid + ".");
	}
}

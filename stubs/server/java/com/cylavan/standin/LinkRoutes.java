/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): the
 * commands on what ties items together or to them: links between view members, the trace
 * finder's query, attachments, and a task's work records and dependencies.
 */
package com.cylavan.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.cylavan.standin.StandInServer.Fault;
import com.cylavan.standin.Store.Obj;
import com.cylavan.standin.Store.TypeDef;

/**
 * A link is an object of Store.links: the parent and child view member IDs, each end's pin
 * (object ID and revision number, -1 unpinned) and comment. An attachment is an object of
 * Store.attachments naming its content in the vault by MD5, as a file revision does; the item
 * holds the attachments' IDs and names in AttachmentIDs and AttachmentNames. Work records and
 * task dependencies are objects of the WorkRecord and Dependencies classes.
 */
final class LinkRoutes
{
	private LinkRoutes() {}

	static void register()
	{
		Routes.add(0, 10300, LinkRoutes::links);
		Routes.add(0, 10301, LinkRoutes::createLink);
		Routes.add(0, 10302, LinkRoutes::deleteLink);
		Routes.add(0, 10310, LinkRoutes::linkComment);
		Routes.add(0, 10311, LinkRoutes::linkPins);
		Routes.add(0, 6000, LinkRoutes::traces);
		Routes.add(0x20000, 1015, LinkRoutes::addAttachment);
		Routes.add(0x20000, 1016, LinkRoutes::attachment);
		Routes.Handler changes = Routes.handler(0, 10402);
		Routes.add(0, 10402, (s, in, out) -> {
			if (in.objectID() == ordinal(s.store, s.store.type("Task")))
				workRecords(s, in, out);
			else if (changes != null)
				changes.serve(s, in, out);
			else
				throw new Fault("CStServerException", 1, "The stand-in server does not serve " + Routes.name(in) + ".");
		});
		Routes.add(0, 10408, LinkRoutes::deleteDependency);
		Routes.add(0, 10409, LinkRoutes::dependencies);
		Routes.add(0, 10410, (s, in, out) -> putDependency(s, in, out, true));
		Routes.add(0, 10411, (s, in, out) -> putDependency(s, in, out, false));
	}

	// ---- Links ----

	/**
	 * Link.CmdPutLink (in the child's view session): in GUID repository, int view ID, view
	 * configuration, then per end (parent, child): int view member ID, int first object ID, int
	 * first revision (-1: none), int object ID, int revision number, int pin; then string comment,
	 * int update existing; out int link ID. An end is pinned to its first revision, else to the
	 * revision sent when its pin is set.
	 */
	private static void createLink(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		in.readGUID();
		int viewID = in.readInt();
		ProjectRoutes.readConfiguration(in);
		int[][] ends = new int[2][];
		for (int i = 0; i < 2; i++)
			ends[i] = new int[] {in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt()};
		String comment = in.readString();
		in.readInt();
		Store st = s.store;
		synchronized (st)
		{
			Obj link = st.create(st.links);
			st.stamp(link, s.userID);
			link.put("ViewID", viewID).put("Comment", comment);
			for (int i = 0; i < 2; i++)
			{
				int[] e = ends[i];
				String end = i == 0 ? "Parent" : "Child";
				link.put(end, liveMember(st, e[0]).id);
				if (e[2] != -1)
					pin(st, link, end, e[1], e[2]);
				else
					pin(st, link, end, e[5] != 0 ? e[3] : -1, e[5] != 0 ? e[4] : -1);
			}
			out.writeInt(link.id);
		}
	}

	/** Pins the end of the link to the member's revision (-1: unpinned), keeping its dot notation. */
	private static void pin(Store st, Obj link, String end, int objectID, int revision)
	{
		Obj r = revision == -1 ? null : st.revision(st.member(link.num(end)).type, link.num(end), revision);
		if (revision != -1 && r == null)
			throw new Fault("CStProjectManagerException", 321, "The member " + link.num(end) + " has no revision " + revision + ".");
		link.put(end + "ObjectID", r == null ? -1 : objectID).put(end + "Revision", revision).put(end + "Dot", r == null ? "" : r.str("DotNotation"));
	}

	/**
	 * ViewMember.CmdGetLinks: in int view member ID, time; out int n, n x link from or to the
	 * member, the member as its parent end: int link ID, int created by, time created, int object
	 * ID, int revision number, string dot notation (the member's pin), int view ID, int folder ID
	 * (the member's), int folder ID, int view member ID, int class ID, int object ID, int revision
	 * number, string, string, string dot notation (the other end), string comment.
	 */
	private static void links(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int vmid = in.readInt();
		in.readDouble();
		Store st = s.store;
		synchronized (st)
		{
			Obj member = liveMember(st, vmid);
			List<Obj> found = new ArrayList<>();
			for (Obj l : st.all(st.links))
				if (l.get("DeletedTime") == null && (l.num("Parent") == vmid || l.num("Child") == vmid))
					found.add(l);
			out.writeInt(found.size());
			for (Obj l : found)
			{
				String near = l.num("Parent") == vmid ? "Parent" : "Child", far = near.equals("Parent") ? "Child" : "Parent";
				Obj other = st.member(l.num(far));
				out.writeInt(l.id).writeInt(l.num("CreatedUserID")).writeTime((Wire.Time)l.get("CreatedTime"))
					.writeInt(l.num(near + "ObjectID")).writeInt(l.num(near + "Revision")).writeString(l.str(near + "Dot"))
					.writeInt(other.num("ViewID")).writeInt(member.num("ParentFolderID")).writeInt(other.num("ParentFolderID"))
					.writeInt(other.id).writeInt(other.type.id).writeInt(l.num(far + "ObjectID")).writeInt(l.num(far + "Revision"))
					.writeString("").writeString("").writeString(l.str(far + "Dot")).writeString(l.str("Comment"));
			}
		}
	}

	/** Link.CmdDeleteLink: in int link ID, int parent view member ID, int child view member ID. */
	private static void deleteLink(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		Store st = s.store;
		synchronized (st)
		{
			Obj link = link(st, in);
			link.put("DeletedUserID", s.userID).put("DeletedTime", Wire.Time.now());
		}
	}

	/** Link.CmdUpdateLinkProperties: in int link ID, int parent and child view member IDs, string comment. */
	private static void linkComment(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		Store st = s.store;
		synchronized (st)
		{
			link(st, in).put("Comment", in.readString());
		}
	}

	/**
	 * Link.CmdUpdateLinkPins: in int link ID, then per end (parent, child): int view member ID,
	 * revision (int object ID, int revision number; -1 unpinned), boolean change it. A link found
	 * from its child's end comes with its ends turned (links sends the asked member as the parent).
	 */
	private static void linkPins(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int id = in.readInt();
		int parent = in.readInt();
		int[] p = {in.readInt(), in.readInt(), in.readInt()};
		int child = in.readInt();
		int[] c = {in.readInt(), in.readInt(), in.readInt()};
		Store st = s.store;
		synchronized (st)
		{
			Obj link = link(st, id, parent, child);
			boolean turned = link.num("Parent") != parent;
			if (p[2] != 0)
				pin(st, link, turned ? "Child" : "Parent", p[0], p[1]);
			if (c[2] != 0)
				pin(st, link, turned ? "Parent" : "Child", c[0], c[1]);
		}
	}

	/** Reads int link ID, int parent and child view member IDs: the live link with those ends, in either order. */
	private static Obj link(Store st, Wire.Request in) throws IOException
	{
		return link(st, in.readInt(), in.readInt(), in.readInt());
	}

	private static Obj link(Store st, int id, int parent, int child)
	{
		Obj l = st.get(st.links, id);
		if (l == null || l.get("DeletedTime") != null || !(l.num("Parent") == parent && l.num("Child") == child || l.num("Parent") == child && l.num("Child") == parent))
			throw new Fault("CStProjectManagerException", 321, "There is no link " + id + " from " + parent + " to " + child + ".");
		return l;
	}

	/** The live view member (folder, file or item) with the view member ID. */
	static Obj liveMember(Store st, int vmid)
	{
		Obj o = st.member(vmid);
		if (o == null || o.get("DeletedTime") != null)
			throw new Fault("CStProjectManagerException", 321, "There is no view member with ID " + vmid + ".");
		return o;
	}

	// ---- The trace finder ----

	/** The parts of a link value (LinkValue.toQueryVariant) that name its object: project, view, class, item, external ID. */
	private static final int[] LINK_TARGET = {1, 2, 3, 4, 6};

	/**
	 * TraceFinder.TraceQueryCommandMacroEx: in int n, n x (int property ID (Source or Target),
	 * Variant link value), int m, m x property ID; out int k, k x live trace of any view whose
	 * links name the same objects: int project ID, int view ID, int view member ID, then its
	 * properties as TypedResource_Marshaler.readItem reads them.
	 */
	private static void traces(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		Store st = s.store;
		TypeDef type = st.type("Trace");
		int n = in.readInt();
		String[] props = new String[n];
		Object[][] links = new Object[n][];
		for (int i = 0; i < n; i++)
		{
			props[i] = Values.prop(type, in.readInt()).name;
			links[i] = (Object[])in.readVariant();
		}
		in.readIntArray();
		synchronized (st)
		{
			List<Obj> found = new ArrayList<>();
			for (Obj t : st.all(type))
			{
				boolean match = t.get("DeletedTime") == null;
				for (int i = 0; i < n && match; i++)
					for (int part : LINK_TARGET)
						match &= t.get(props[i]) instanceof Object[] && links[i][part].equals(((Object[])t.get(props[i]))[part]);
				if (match)
					found.add(t);
			}
			out.writeInt(found.size());
			for (Obj t : found)
			{
				out.writeInt(ProjectRoutes.view(st, t.num("ViewID")).num("ProjectID")).writeInt(t.num("ViewID")).writeInt(t.id);
				Values.writeItem(out, t);
			}
		}
	}

	// ---- Attachments ----

	/**
	 * ViewMember.CmdCreateAttachment (for a class): in boolean saved, when saved: MD5 (blob), int
	 * hive ID, int compression level, long size; string name; when not saved: a file stream; out
	 * int attachment ID. Content not saved before goes into the vault.
	 */
	private static void addAttachment(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		boolean saved = in.readBoolean();
		String md5 = null;
		if (saved)
		{
			md5 = FileRoutes.hex(in.readBlob());
			in.readInt();
			in.readInt();
			in.readLong();
		}
		String name = in.readString();
		byte[] data = saved ? null : in.readFileStream();
		Store st = s.store;
		synchronized (st)
		{
			if (data != null)
				st.vault.put(md5 = FileRoutes.md5(data), data);
			if (!st.vault.containsKey(md5))
				throw new Fault("CStVaultException", 2, "The vault has no content with MD5 " + md5 + ".");
			Obj a = st.create(st.attachments);
			st.stamp(a, s.userID);
			a.put("Name", name).put("MD5", md5).put("ClassID", in.objectID());
			out.writeInt(a.id);
		}
	}

	/**
	 * ViewMember.CmdGetAttachment: in int attachment ID; out boolean chunks compressed (false),
	 * then the content as the client's chunk stream reads it: long size, the bytes.
	 */
	private static void attachment(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int id = in.readInt();
		byte[] data;
		synchronized (s.store)
		{
			Obj a = s.store.get(s.store.attachments, id);
			if (a == null)
				throw new Fault("CStProjectManagerException", 321, "There is no attachment with ID " + id + ".");
			data = s.store.vault.get(a.str("MD5"));
		}
		out.writeBoolean(false).writeLong(data.length).raw(data);
	}

	// ---- Work records ----

	/** The routing ordinal the client gives the component of the class: its place in the component list, from 1. */
	private static int ordinal(Store st, TypeDef type)
	{
		List<Object[]> components = st.components();
		for (int i = 0; i < components.size(); i++)
			if ((Integer)components.get(i)[1] == type.id)
				return i + 1;
		return -1;
	}

	/**
	 * The work record section Task.CmdUpdateTask sends after the task's snapshot time when its
	 * first int was 102: int 102, int n, n x record (WorkRecord.writeGuts: int user ID, time date,
	 * double hours, double remaining hours, int task ID, string comment, int record ID), int n, n x
	 * action (0 new, 1 changed, 2 deleted). Returns each record's {user, date, hours, remaining,
	 * comment, record ID, action}.
	 */
	static List<Object[]> readWorkRecords(Wire.Request in) throws IOException
	{
		in.readInt();
		List<Object[]> records = new ArrayList<>();
		for (int i = in.readInt(); i > 0; i--)
		{
			Object[] r = {in.readInt(), new Wire.Time(in.readDouble()), in.readDouble(), in.readDouble(), null, null, null};
			in.readInt();
			r[4] = in.readString();
			r[5] = in.readInt();
			records.add(r);
		}
		in.readInt();
		for (Object[] r : records)
			r[6] = in.readInt();
		return records;
	}

	/**
	 * Stores the task's work records as read by readWorkRecords, a new one's new ID in place of the
	 * ID sent. The task's WorkRecCount counts its live records, its StTaskActualHours (the work to date
	 * the client reads, hours) sums their hours.
	 */
	static void storeWorkRecords(Store st, Obj task, List<Object[]> records, int userID)
	{
		TypeDef type = st.type("WorkRecord");
		for (Object[] r : records)
		{
			Obj w;
			if ((Integer)r[6] == 0)
			{
				w = st.create(type);
				st.stamp(w, userID);
				w.put("StWorkTaskID", task.id);
			}
			else
			{
				w = st.get(type, (Integer)r[5]);
				if (w == null || w.num("StWorkTaskID") != task.id)
					throw new Fault("CStProjectManagerException", 321, "The task has no work record " + r[5] + ".");
			}
			if ((Integer)r[6] == 2)
				w.put("DeletedUserID", userID).put("DeletedTime", Wire.Time.now());
			else
				w.put("StWorkUserID", r[0]).put("StWorkDate", r[1]).put("StWorkHours", r[2]).put("StWorkRemainingHours", r[3])
					.put("StWorkComment", r[4]).put("ModifiedUserID", userID).put("ModifiedTime", Wire.Time.now());
			r[5] = w.id;
		}
		List<Obj> live = liveOf(st, type, "StWorkTaskID", task.id);
		task.put("WorkRecCount", live.size()).put("StTaskActualHours", live.stream().mapToDouble(w -> ((Number)w.get("StWorkHours")).doubleValue()).sum());
	}

	/** What Task.CmdUpdateTask pops after the task: int n, n x work record ID, in the order sent. */
	static void writeIDs(Wire.Reply out, List<Object[]> records)
	{
		out.writeInt(records.size());
		for (Object[] r : records)
			out.writeInt((Integer)r[5]);
	}

	/** The live objects of the class whose property holds the value. */
	private static List<Obj> liveOf(Store st, TypeDef type, String property, int value)
	{
		List<Obj> live = st.children(type, property, value);
		live.removeIf(o -> o.get("DeletedTime") != null);
		return live;
	}

	/**
	 * Task.CmdGetWorkRecords (bulk): in int n, n x task ID, time; out int m, m x live work record
	 * of those tasks as WorkRecord.readGuts reads it: int user ID, time date, double hours, double
	 * remaining hours, int task ID, string comment, int record ID, int created by, time created,
	 * int modified by, time modified.
	 */
	private static void workRecords(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int[] tasks = new int[in.bulkCount()];
		for (int i = 0; i < tasks.length; i++)
			tasks[i] = in.readInt();
		in.readDouble();
		Store st = s.store;
		synchronized (st)
		{
			List<Obj> found = new ArrayList<>();
			for (int task : tasks)
				found.addAll(liveOf(st, st.type("WorkRecord"), "StWorkTaskID", task));
			out.writeInt(found.size());
			for (Obj w : found)
				out.writeInt(w.num("StWorkUserID")).writeTime((Wire.Time)w.get("StWorkDate")).writeDouble((Double)w.get("StWorkHours"))
					.writeDouble((Double)w.get("StWorkRemainingHours")).writeInt(w.num("StWorkTaskID")).writeString(w.str("StWorkComment"))
					.writeInt(w.id).writeInt(w.num("CreatedUserID")).writeTime((Wire.Time)w.get("CreatedTime"))
					.writeInt(w.num("ModifiedUserID")).writeTime((Wire.Time)w.get("ModifiedTime"));
		}
	}

	// ---- Task dependencies ----

	/** Task.StDependency: int task ID, int predecessor ID, int lag time, int type, int dependency ID. */
	private static final String[] DEPENDENCY = {"StDependencyTaskID", "StDependencyPredecessorID", "StDependencyLagTime", "StDependencyType"};

	/**
	 * Task.CmdAddTaskDependency (add: out int dependency ID), CmdUpdateTaskDependency: in
	 * StDependency. Both tasks must be live tasks.
	 */
	private static void putDependency(Session s, Wire.Request in, Wire.Reply out, boolean add) throws IOException
	{
		int[] v = {in.readInt(), in.readInt(), in.readInt(), in.readInt()};
		int id = in.readInt();
		Store st = s.store;
		synchronized (st)
		{
			for (int task : new int[] {v[0], v[1]})
				if (!(liveMember(st, task).type.table.equals("Task")))
					throw new Fault("CStProjectManagerException", 321, "The view member " + task + " is no task.");
			Obj d = add ? st.create(st.type("Dependencies")) : dependency(st, id);
			if (add)
				st.stamp(d, s.userID);
			for (int i = 0; i < DEPENDENCY.length; i++)
				d.put(DEPENDENCY[i], v[i]);
			d.put("ModifiedUserID", s.userID).put("ModifiedTime", Wire.Time.now());
			if (add)
				out.writeInt(d.id);
		}
	}

	/** Task.CmdDeleteTaskDependency: in int dependency ID. */
	private static void deleteDependency(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int id = in.readInt();
		synchronized (s.store)
		{
			dependency(s.store, id).put("DeletedUserID", s.userID).put("DeletedTime", Wire.Time.now());
		}
	}

	private static Obj dependency(Store st, int id)
	{
		Obj d = ProjectRoutes.existing(st, "Dependencies", "task dependency", id);
		if (d.get("DeletedTime") != null)
			throw new Fault("CStProjectManagerException", 321, "The task dependency " + id + " is deleted.");
		return d;
	}

	/**
	 * Task.CmdGetTaskDependencies (bulk): in int n, int kind (0 predecessors, 1 successors, 2 both),
	 * n x task ID, time; out int m, m x live dependency (StDependency, then int created by, time
	 * created, int modified by, time modified).
	 */
	private static void dependencies(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int[] tasks = new int[in.bulkCount()];
		int kind = in.readInt();
		for (int i = 0; i < tasks.length; i++)
			tasks[i] = in.readInt();
		in.readDouble();
		Store st = s.store;
		synchronized (st)
		{
			List<Obj> found = new ArrayList<>();
			for (Obj d : st.all(st.type("Dependencies")))
				for (int task : tasks)
					if (d.get("DeletedTime") == null && !found.contains(d)
						&& (kind != 1 && d.num(DEPENDENCY[0]) == task || kind != 0 && d.num(DEPENDENCY[1]) == task))
						found.add(d);
			out.writeInt(found.size());
			for (Obj d : found)
			{
				for (String p : DEPENDENCY)
					out.writeInt(d.num(p));
				out.writeInt(d.id).writeInt(d.num("CreatedUserID")).writeTime((Wire.Time)d.get("CreatedTime"))
					.writeInt(d.num("ModifiedUserID")).writeTime((Wire.Time)d.get("ModifiedTime"));
			}
		}
	}
}

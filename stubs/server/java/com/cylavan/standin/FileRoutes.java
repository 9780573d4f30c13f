/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): the
 * commands on files (add, check in, check out, lock, remove) and the vault that holds their
 * content.
 */
package com.cylavan.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.cylavan.standin.StandInServer.Fault;
import com.cylavan.standin.Store.Obj;

/**
 * Each handler reads the arguments in the order the SDK's push writes them and writes the values
 * its pop reads; the comment above each names the SDK class whose push/pop it follows.
 * <p>
 * A file is a File object of a view (ViewID) in a folder (ParentFolderID). It holds its current
 * revision: RevisionNumber (1 for the first), DotNotation, Name, Comment, ModifiedUserID and
 * ModifiedTime (author and time), MD5 (bytes) and FileSize of its content, which the vault
 * (Store.vault) keeps by MD5; its older revisions are copies in its "Revisions" list, oldest
 * first. Its lock state is ExclusiveLocker (-1 none) and the IDs of the non-exclusive lockers in
 * "NonExclusiveLockerIDs" (their names in NonExclusiveLockers). A removed file has a DeletedTime.
 */
final class FileRoutes
{
	private FileRoutes() {}

	static void register()
	{
		Routes.add(0, 10100, FileRoutes::folderPath);
		Routes.add(0xE0000, 1, FileRoutes::vaultPut);
		Routes.add(0xE0000, 2, FileRoutes::vaultGet);
		Routes.add(0xE0000, 3, FileRoutes::vaultExists);
		forFiles(0x80000, 2004, FileRoutes::updateFiles);
		Routes.add(0, 10104, FileRoutes::checkout);
		Routes.add(0x80000, 2006, FileRoutes::lock);
		Routes.add(0x80000, 2010, FileRoutes::history);
	}

	/**
	 * Serves a view member route for the File class, leaving the handler registered before (for
	 * the other classes) in place for the rest.
	 */
	private static void forFiles(int service, int command, Routes.Handler files)
	{
		Routes.Handler others = Routes.handler(service, command);
		Routes.add(service, command, (s, in, out) -> {
			if (in.objectID() == s.store.type("File").id || others == null)
				files.serve(s, in, out);
			else
				others.serve(s, in, out);
		});
	}

	// ---- The vault ----

	private static String readMD5(Wire.Request in) throws IOException
	{
		return hex(in.readBlob());
	}

	private static Wire.Reply writeMD5(Wire.Reply out, String md5)
	{
		return out.writeBlob(unhex(md5));
	}

	static byte[] unhex(String h)
	{
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static String hex(byte[] b)
	{
		StringBuilder h = new StringBuilder();
		for (byte x : b)
			h.append(String.format("%02x", x));
		return h.toString();
	}

	static String md5(byte[] data)
	{
		try
		{
			return hex(java.security.MessageDigest.getInstance("MD5").digest(data));
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The one hive of the stand-in's vault, and the compression level its contents are kept in (none). */
	private static final int HIVE = 1, COMPRESSION = 0;

	/**
	 * Content.CMGSC01 (SRVR_CMD_VAULT_ARCHIVES_EXIST): in int n, n x MD5 (int length, bytes); out
	 * int m, m x (MD5, int hive ID, int compression level) of the contents the vault has.
	 */
	private static void vaultExists(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int n = in.readInt();
		List<String> found = new ArrayList<>();
		for (int i = 0; i < n; i++)
		{
			String md5 = readMD5(in);
			synchronized (s.store)
			{
				if (s.store.vault.containsKey(md5))
					found.add(md5);
			}
		}
		out.writeInt(found.size());
		for (String md5 : found)
			writeMD5(out, md5).writeInt(HIVE).writeInt(COMPRESSION);
	}

	/**
	 * Content.CMGSC02 (SRVR_CMD_VAULT_PUT): in a file stream as Command.writeFileStream writes it;
	 * out the content's MD5, int hive ID, int compression level.
	 */
	private static void vaultPut(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		byte[] data = in.readFileStream();
		String md5 = md5(data);
		synchronized (s.store)
		{
			s.store.vault.put(md5, data);
		}
		writeMD5(out, md5).writeInt(HIVE).writeInt(COMPRESSION);
	}

	/**
	 * Content.CMGSC03 (SRVR_CMD_VAULT_GET): in MD5, int hive ID, int compression level; out int
	 * storage type 1 (as is), then the content as the client's chunk stream reads it: long size,
	 * the bytes.
	 */
	private static void vaultGet(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		String md5 = readMD5(in);
		in.readInt();
		in.readInt();
		byte[] data;
		synchronized (s.store)
		{
			data = s.store.vault.get(md5);
		}
		if (data == null)
			throw new Fault("CStVaultException", 2, "The vault has no content with MD5 " + md5 + ".");
		out.writeInt(1).writeLong(data.length).raw(data);
	}

	// ---- Add and check in ----

	/** CmdFileUpdate's update types. */
	private static final int UPDATE_ITEM = 1, ADD = 101, CHECKIN = 102;
	/** Lock states (ViewMember.LockType) and the flag that breaks another user's lock. */
	static final int UNLOCKED = 0, EXCLUSIVE = 1, NON_EXCLUSIVE = 2, UNCHANGED = 3, BREAK = 0x10;

	/**
	 * PROJ_CMD_UPDATE_ITEM for files (in a view session): CmdFileUpdate, or with the bulk flag
	 * (0x100000) CmdBulkFileUpdate, which sends int n and n CmdFileUpdates and reads their replies
	 * in turn; Item.CmdPutItemData for a property change alone. Each is: in int force, int view
	 * member ID (-1 new), int folder ID (-1 the file's own), the set properties
	 * (TypedResource_Marshaler.writeItemProperties), string comment, time snapshot, int update
	 * type: 1 (property change, nothing follows), 101 add, or 102 check in followed by boolean
	 * force, FileRevisionID the working file is based on (int root, int object, int revision,
	 * string dot notation, int content version), boolean locally modified; then int lock state
	 * (ViewMember.LockType, 0x10 to break a lock), int label ID, boolean keywords, int 1 (no
	 * content) or 0 and a file stream. Out per update: int view member ID, time, the file's
	 * properties (TypedResource_Marshaler.readItem); for an add or check in then, with keywords,
	 * Keywords.KeywordValues and the file's history (int n, n x ItemRevisionEX), and a delta
	 * (CheckoutFromServer.Delta: int flags, short EOL, int changes, blob), which the stand-in
	 * sends empty.
	 */
	private static void updateFiles(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int n = in.bulkCount();
		Store st = s.store;
		Session.ViewSession vs = ProjectRoutes.viewSession(s, in);
		synchronized (st)
		{
			for (int i = 0; i < n; i++)
				updateFile(s, vs, in, out);
		}
	}

	/** The error class (with code 1) of a view member another user's lock keeps from the command: LockingException on the client. */
	static final String LOCKED = "ItemDataServiceException";

	private static void updateFile(Session s, Session.ViewSession vs, Wire.Request in, Wire.Reply out) throws IOException
	{
		Store st = s.store;
		Store.TypeDef type = st.type("File");
		in.readInt();
		int vmid = in.readInt();
		int folderID = in.readInt();
		Map<Store.PropDef, Object> values = Values.readItemProperties(in, type);
		String comment = in.readString();
		in.readDouble();
		int updateType = in.readInt();
		boolean force = false;
		int basedOn = -1;
		if (updateType == CHECKIN)
		{
			force = in.readBoolean();
			in.readInt();
			in.readInt();
			basedOn = in.readInt();
			in.readString();
			in.readInt();
			in.readBoolean();
		}
		int lock = UNCHANGED, labelID = -1;
		boolean keywords = false;
		byte[] content = null;
		if (updateType != UPDATE_ITEM)
		{
			lock = in.readInt();
			labelID = in.readInt();
			keywords = in.readBoolean();
			if (in.readInt() == 0)
				content = in.readFileStream();
		}
		Obj file;
		if (updateType == ADD)
		{
			Obj folder = st.member(st.type("Folder"), vs.viewID, folderID);
			if (folder == null)
				throw new Fault("CStProjectManagerException", 321, "The view has no folder " + folderID + ".");
			String name = (String)Values.value(values, "Name");
			if (liveFile(st, folder.id, name) != null)
				throw new Fault("CStProjectManagerException", 4, "The folder \"" + folder.str("Name") + "\" has a file named \"" + name + "\" already.");
			file = st.create(type);
			st.stamp(file, s.userID);
			for (Store.PropDef p : type.props)
				file.put(p.name, p.givenDefault != null ? p.givenDefault : p.defaultValue());
			file.put("ID", file.id).put("ItemID", file.id).put("RootObjectID", file.id).put("ViewID", vs.viewID)
				.put("ParentFolderID", folder.id).put("ParentObjectID", -1).put("CreatedUserID", s.userID)
				.put("CreatedTime", Wire.Time.now()).put("DeletedUserID", -1).put("DeletedTime", null)
				.put("ExclusiveLocker", -1).put("NonExclusiveLockerIDs", new int[0]).put("RevisionNumber", 0)
				.put("ContentVersion", 0).put("Revisions", new ArrayList<Obj>());
		}
		else
		{
			file = st.member(type, vs.viewID, vmid);
			if (file == null || file.get("DeletedTime") != null)
				throw new Fault("CStProjectManagerException", 321, "The view has no file " + vmid + ".");
			int locker = file.num("ExclusiveLocker");
			if (locker != -1 && locker != s.userID && (lock & BREAK) == 0)
				throw new Fault(LOCKED, 1, "The file \"" + file.str("Name") + "\" is locked by " + userName(st, locker) + ".");
			if (updateType == CHECKIN && !force && basedOn != file.num("RevisionNumber"))
				throw new Fault("CStProjectManagerException", 6, "The file \"" + file.str("Name") + "\" is out of date: revision "
					+ file.num("RevisionNumber") + " was checked in after the revision " + basedOn + " it is based on.");
			if (updateType == CHECKIN && !force && Arrays.equals(newMD5(values, content), (byte[])file.get("MD5")))
				throw new Fault("CStProjectManagerException", 7, "The file \"" + file.str("Name") + "\" is not modified: its content is that of revision "
					+ file.num("RevisionNumber") + ".");
		}
		if (updateType != ADD)
			Store.keepRevision(file);
		Values.apply(file, values);
		if (content != null)
		{
			String md5 = md5(content);
			st.vault.put(md5, content);
			file.put("MD5", unhex(md5)).put("FileSize", (long)content.length).put("HiveID", HIVE).put("Compression", COMPRESSION);
		}
		if (updateType != UPDATE_ITEM)
			file.put("ContentVersion", file.num("ContentVersion") + 1);
		newRevision(file, s.userID, comment);
		if (lock != UNCHANGED)
			setLock(st, file, s.userID, lock);
		if (labelID != -1)
			attachLabel(st, labelID, file);
		out.writeInt(file.num("ItemID")).writeTime((Wire.Time)file.get("ModifiedTime"));
		Values.writeItem(out, file);
		if (updateType == UPDATE_ITEM)
			return;
		if (keywords)
			throw new Fault("CStServerException", 1, "The stand-in server does not expand keywords.");
		out.writeInt(0).writeShort(0).writeInt(0).writeInt(0);
	}

	/**
	 * Folder.CmdGetParentFolders (in a view session): in int view member ID (a folder or an item);
	 * out int n, n x folder ID of its parent folders, the nearest first (none for a root folder).
	 */
	private static void folderPath(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int vmid = in.readInt();
		Store st = s.store;
		int viewID = ProjectRoutes.viewSession(s, in).viewID;
		synchronized (st)
		{
			Obj member = st.member(st.type("Folder"), viewID, vmid);
			int parentID = member != null ? member.num("ParentFolderID") : -1;
			if (member == null && st.member(st.type("File"), viewID, vmid) != null)
				parentID = st.member(st.type("File"), viewID, vmid).num("ParentFolderID");
			List<Integer> chain = new ArrayList<>();
			for (Obj f = st.get(st.type("Folder"), parentID); f != null; f = st.get(st.type("Folder"), f.num("ParentFolderID")))
				chain.add(f.num("ItemID"));
			out.writeInt(chain.size());
			for (int id : chain)
				out.writeInt(id);
		}
	}

	// ---- History ----

	/**
	 * ViewMemberCollection.CmdGetHistory (PROJ_CMD_GET_ITEM_HISTORY, in a view session, for a
	 * class): in, with the bulk flag, int n, then n x int view member ID, time (0: now), boolean
	 * deleted members too; out per member int n, n x ItemRevisionEX (int object ID, int revision
	 * number, int view version, string dot notation, time, int user ID, int view ID, string
	 * comment), the newest first, of the revisions made up to the time.
	 */
	private static void history(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int[] vmids = new int[in.bulkCount()];
		for (int i = 0; i < vmids.length; i++)
			vmids[i] = in.readInt();
		double time = in.readDouble();
		boolean withDeleted = in.readBoolean();
		Store st = s.store;
		Store.TypeDef type = ItemRoutes.itemClass(s, in);
		Session.ViewSession vs = ProjectRoutes.viewSession(s, in);
		synchronized (st)
		{
			for (int vmid : vmids)
			{
				Obj m = st.member(type, vs.viewID, vmid);
				if (m == null || !withDeleted && m.get("DeletedTime") != null)
					throw new Fault("CStProjectManagerException", 321, "The view has no " + type.displayName + " " + vmid + ".");
				List<Obj> shown = new ArrayList<>();
				for (Obj r : Store.revisions(m))
					if (time == 0 || revisionTime(r).oa <= time)
						shown.add(0, r);
				out.writeInt(shown.size());
				for (Obj r : shown)
					out.writeInt(r.id).writeInt(r.num("RevisionNumber")).writeInt(1 + (r.get("PathRevision") == null ? 0 : r.num("PathRevision")) + r.num("RevisionNumber"))
						.writeString(r.str("DotNotation")).writeTime(revisionTime(r)).writeInt(r.get("ModifiedUserID") != null ? r.num("ModifiedUserID") : r.num("CreatedUserID"))
						.writeInt(r.num("ViewID")).writeString(r.str("Comment"));
			}
		}
	}

	/** When a revision was made: its modified time, else (a member never changed) its created time. */
	static Wire.Time revisionTime(Obj r)
	{
		return (Wire.Time)(r.get("ModifiedTime") != null ? r.get("ModifiedTime") : r.get("CreatedTime"));
	}

	// ---- Locks ----

	/**
	 * CmdLockViewMember (PROJ_CMD_SET_ITEM_LOCK, in a view session, for a class): in, with the bulk
	 * flag, int n, then n x (int view member ID, int lock state: ViewMember.LockType, 0x10 to
	 * break another user's lock); out per member int exclusive locker (-1 none), int n, n x user
	 * ID of the non-exclusive lockers.
	 */
	private static void lock(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int n = in.bulkCount();
		int[][] locks = new int[n][2];
		for (int i = 0; i < n; i++)
		{
			locks[i][0] = in.readInt();
			locks[i][1] = in.readInt();
		}
		Store st = s.store;
		Store.TypeDef type = ItemRoutes.itemClass(s, in);
		Session.ViewSession vs = ProjectRoutes.viewSession(s, in);
		synchronized (st)
		{
			List<Obj> members = new ArrayList<>();
			for (int[] l : locks)
			{
				Obj m = st.member(type, vs.viewID, l[0]);
				if (m == null || m.get("DeletedTime") != null)
					throw new Fault("CStProjectManagerException", 321, "The view has no " + type.displayName + " " + l[0] + ".");
				members.add(m);
			}
			for (int i = 0; i < n; i++)
				checkLock(st, members.get(i), s.userID, locks[i][1]);
			for (int i = 0; i < n; i++)
				setLock(st, members.get(i), s.userID, locks[i][1]);
			for (Obj m : members)
				out.writeInt(m.num("ExclusiveLocker")).writeIntArray(lockers(m));
		}
	}

	// ---- Check out ----

	/** Configurations a check-out asks for (ViewMemberConfig). */
	private static final int CFG_CURRENT = 0, CFG_TIME = 1, CFG_REVISION = 2, CFG_LABEL = 3;

	/**
	 * CheckoutFromServer.CmdCheckOutInputStream (in a view session): in int view member ID, the
	 * revision (ViewMemberConfig: int type, then for a time the time, for a revision int object ID
	 * and int revision number, for a label or promotion state its ID), int lock state (3 unchanged),
	 * boolean verify, boolean deltas, with either: int root, int object, int revision, string dot
	 * notation, int content version, boolean locally modified, MD5 of the working file; boolean
	 * keywords, boolean no deltas. Out int storage type 1 (contents as they are), the content as
	 * a chunk stream (long size, the bytes), then time, int the user's lock state, int exclusive
	 * locker, the revision sent (FileRevisionID), its MD5, boolean.
	 */
	private static void checkout(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int vmid = in.readInt();
		int config = in.readInt();
		Object at = null;
		int objectID = -1;
		if (config == CFG_TIME)
			at = new Wire.Time(in.readDouble());
		else if (config == CFG_REVISION)
		{
			objectID = in.readInt();
			at = in.readInt();
		}
		else if (config != CFG_CURRENT)
			throw new Fault("CStServerException", 1, "The stand-in server checks out files by revision or time only.");
		int lock = in.readInt();
		boolean verify = in.readBoolean(), deltas = in.readBoolean();
		if (verify || deltas)
		{
			in.readInt();
			in.readInt();
			in.readInt();
			in.readString();
			in.readInt();
			in.readBoolean();
			readMD5(in);
		}
		if (in.readBoolean())
			throw new Fault("CStServerException", 1, "The stand-in server does not expand keywords.");
		Store st = s.store;
		Session.ViewSession vs = ProjectRoutes.viewSession(s, in);
		synchronized (st)
		{
			Obj file = st.member(st.type("File"), vs.viewID, vmid);
			if (file == null)
				throw new Fault("CStProjectManagerException", 321, "The view has no file " + vmid + ".");
			// A revision is asked for by its object's ID: a variant view's copy keeps its revisions from before the branch under its parent's object.
			Obj rev = at instanceof Integer ? st.revision(file.type, objectID, (Integer)at) : at != null ? Store.revisionAt(file, ((Wire.Time)at).oa) : file;
			if (rev == null || rev.num("ItemID") != file.num("ItemID"))
				throw new Fault("CStProjectManagerException", 321, "The file \"" + file.str("Name") + "\" has no revision " + at + ".");
			byte[] data = st.vault.get(hex((byte[])rev.get("MD5")));
			if (lock != UNCHANGED)
				setLock(st, file, s.userID, lock);
			out.writeInt(1).writeLong(data.length).raw(data);
			int myLock = file.num("ExclusiveLocker") == s.userID ? EXCLUSIVE : contains(file, s.userID) ? NON_EXCLUSIVE : UNLOCKED;
			out.writeTime(Wire.Time.now()).writeInt(myLock).writeInt(file.num("ExclusiveLocker"));
			out.writeInt(rev.num("RootObjectID")).writeInt(rev.id).writeInt(rev.num("RevisionNumber")).writeString(rev.str("DotNotation"))
				.writeInt(rev.num("ContentVersion"));
			out.writeBlob((byte[])rev.get("MD5")).writeBoolean(false);
		}
	}

	private static boolean contains(Obj member, int userID)
	{
		for (int id : lockers(member))
			if (id == userID)
				return true;
		return false;
	}

	/** The MD5 of a file's new content: of the content sent, else the MD5 property the client set (content put in the vault before). */
	private static byte[] newMD5(Map<Store.PropDef, Object> values, byte[] content)
	{
		if (content != null)
			return unhex(md5(content));
		return (byte[])Values.value(values, "MD5");
	}

	/** Attaches the revision label to the file's current revision (see LabelRoutes). */
	private static void attachLabel(Store st, int labelID, Obj file)
	{
		Obj label = st.get(st.type("ConfigLabel"), labelID);
		if (label == null || label.get("DeletedTime") != null)
			throw new Fault("CStProjectManagerException", 321, "There is no label with ID " + labelID + ".");
		LabelRoutes.attachRevision(label, file, file.num("RevisionNumber"));
	}

	/** Refuses a lock change that another user's exclusive lock stands in the way of, unless it breaks that lock. */
	static void checkLock(Store st, Obj member, int userID, int lock)
	{
		int locker = member.num("ExclusiveLocker");
		if ((lock & ~BREAK) != UNCHANGED && (lock & BREAK) == 0 && locker != -1 && locker != userID)
			throw new Fault(LOCKED, 1, "\"" + member.str("Name") + "\" is locked by " + userName(st, locker) + ".");
	}

	/** The IDs of the users who hold a non-exclusive lock on a view member. */
	static int[] lockers(Obj member)
	{
		Object ids = member.get("NonExclusiveLockerIDs");
		return ids instanceof int[] ? (int[])ids : new int[0];
	}

	/** The live file of that name (ignoring case) in the folder, or null. */
	static Obj liveFile(Store st, int folderID, String name)
	{
		for (Obj f : st.children(st.type("File"), "ParentFolderID", folderID))
			if (f.get("DeletedTime") == null && f.str("Name").equalsIgnoreCase(name))
				return f;
		return null;
	}

	static String userName(Store st, int userID)
	{
		Obj u = st.get(st.type("UserObject"), userID);
		return u == null ? "user " + userID : u.str("Full_Name");
	}

	/**
	 * Makes the file's values its next revision: the revision number goes up by one (the first is
	 * 1, as the stand-in numbers every member's revisions; dot notation 1.0), and the time, user
	 * and comment are this check-in's. PathRevision is -1, so that the view version the client
	 * works out (1 + PathRevision + RevisionNumber) is the revision number.
	 */
	static void newRevision(Obj file, int userID, String comment)
	{
		int number = file.num("RevisionNumber") + 1;
		String shortComment = comment.split("\\r?\\n", 2)[0];
		file.put("RevisionNumber", number).put("DotNotation", "1." + (number - 1)).put("PathRevision", -1)
			.put("ModifiedUserID", userID).put("ModifiedTime", Wire.Time.now()).put("Comment", comment)
			.put("ShortComment", shortComment).put("CommentID", comment.isEmpty() ? -1 : number);
	}

	/**
	 * Sets the user's lock on a view member: exclusive, non-exclusive or none. Another user's
	 * exclusive lock stands in the way unless the lock is broken (BREAK), which takes it away.
	 */
	static void setLock(Store st, Obj member, int userID, int lock)
	{
		checkLock(st, member, userID, lock);
		if ((lock & ~BREAK) == UNCHANGED)
			return;
		int locker = member.num("ExclusiveLocker");
		if (locker != userID)
			locker = -1;
		lock &= ~BREAK;
		List<Integer> others = new ArrayList<>();
		for (int id : lockers(member))
			if (id != userID)
				others.add(id);
		if (lock == EXCLUSIVE)
			locker = userID;
		else if (locker == userID)
			locker = -1;
		if (lock == NON_EXCLUSIVE)
			others.add(userID);
		StringBuilder names = new StringBuilder();
		for (int id : others)
			names.append(names.length() > 0 ? ", " : "").append(userName(st, id));
		member.put("ExclusiveLocker", locker).put("NonExclusiveLockerIDs", others.stream().mapToInt(Integer::intValue).toArray())
			.put("NonExclusiveLockers", names.toString());
	}
}

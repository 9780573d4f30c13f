/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): the
 * commands that change users and groups and read group membership.
 */
package com.cylavan.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.cylavan.standin.StandInServer.Fault;
import com.cylavan.standin.Store.Obj;

/**
 * Users and groups are the store's UserObject and GroupObject objects; a group's "Members" holds
 * the IDs of its users. A dropped user or group is kept, marked deleted. Each handler reads the
 * arguments in the order the SDK's push writes them and writes the values its pop reads.
 */
final class UserRoutes
{
	private UserRoutes() {}

	/** User account status codes (User.STATUS_*). */
	private static final int UNLOCK = 1, REACTIVATE = 2, SUSPEND = 3, FORCE_PASSWORD_CHANGE = 4, FORCE_LOGOFF = 11;

	static void register()
	{
		Routes.add(0, 2022, UserRoutes::saveGroup);
		Routes.add(0, 2023, UserRoutes::dropGroup);
		Routes.add(0, 2025, UserRoutes::editUser);
		Routes.add(0, 2026, UserRoutes::dropUser);
		Routes.add(0, 2027, UserRoutes::setAccountStatus);
		Routes.add(0, 2060, UserRoutes::groupMembers);
		Routes.add(0, 2064, UserRoutes::webLogonCounts);
		Routes.add(0, 2065, UserRoutes::groupMembership);
	}

	/**
	 * Group.CmdAddGroup, CmdModifyGroup: in int 1 (add) or 2 (modify), then Group_Data.write: int
	 * ID, int parent ID, int rights, string name, string description, int type; out int group ID.
	 * A group's parent must be a live group; a built-in group keeps its name and parent.
	 */
	private static void saveGroup(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		boolean add = in.readInt() == 1;
		int id = in.readInt();
		int parentID = in.readInt();
		int rights = in.readInt();
		String name = in.readString();
		String description = in.readString();
		int type = in.readInt();
		Store st = s.store;
		synchronized (st)
		{
			if (parentID != -1)
				group(st, parentID);
			if (name.isEmpty())
				throw new Fault("CStSecurityException", 3, "A group needs a name.");
			Obj g;
			if (add)
			{
				g = st.create(st.type("GroupObject")).put("Members", new int[0]).put("BuiltIn", false);
				st.stamp(g, s.userID);
			}
			else
			{
				g = group(st, id);
				if (Boolean.TRUE.equals(g.get("BuiltIn")) && (!g.str("GroupName").equals(name) || g.num("ParentID") != parentID))
					throw new Fault("CStSecurityException", 5, "The built-in group \"" + g.str("GroupName") + "\" keeps its name and parent.");
			}
			g.put("GroupName", name).put("GroupDescription", description).put("ParentID", parentID).put("PrivilegeMask", rights)
				.put("Type", type).put("ModifiedUserID", s.userID).put("ModifiedTime", Wire.Time.now());
			out.writeInt(g.id);
		}
	}

	/** Group.CmdRemoveGroup: in int group ID. A built-in group stays. */
	private static void dropGroup(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		Store st = s.store;
		synchronized (st)
		{
			Obj g = group(st, in.readInt());
			if (Boolean.TRUE.equals(g.get("BuiltIn")))
				throw new Fault("CStSecurityException", 5, "The built-in group \"" + g.str("GroupName") + "\" cannot be dropped.");
			markDeleted(g, s.userID);
		}
	}

	/**
	 * User.CmdModifyUser: in User_Data.writeUserInfo: int ID, string logon name, string full
	 * name, string e-mail address, boolean deleted, int array group IDs; out int user ID. The
	 * user becomes a member of exactly the groups given.
	 */
	private static void editUser(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int id = in.readInt();
		in.readString();
		String fullName = in.readString();
		String email = in.readString();
		in.readBoolean();
		int[] groupIDs = in.readIntArray();
		Store st = s.store;
		synchronized (st)
		{
			Obj u = user(st, id);
			List<Integer> wanted = new ArrayList<>();
			for (int g : groupIDs)
				wanted.add(group(st, g).id);
			for (Obj g : st.all(st.type("GroupObject")))
			{
				List<Integer> members = new ArrayList<>();
				for (int m : (int[])g.get("Members"))
					if (m != id)
						members.add(m);
				if (wanted.contains(g.id))
					members.add(id);
				g.put("Members", members.stream().mapToInt(Integer::intValue).toArray());
			}
			u.put("Full_Name", fullName).put("Email_Address", email);
			out.writeInt(u.id);
		}
	}

	/** User.CmdRemoveUser: in int user ID. A user cannot drop itself. */
	private static void dropUser(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		Store st = s.store;
		synchronized (st)
		{
			Obj u = user(st, in.readInt());
			if (u.id == s.userID)
				throw new Fault("CStSecurityException", 5, "A user cannot drop its own account.");
			markDeleted(u, s.userID);
		}
	}

	/**
	 * User.CmdSetUserAccountStatus: in int user ID, int status (1 unlock, 2 reactivate, 3
	 * suspend, 4 force a password change, 11 force a logoff). A suspended user cannot log on
	 * until reactivated; the stand-in keeps the other states as given.
	 */
	private static void setAccountStatus(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int id = in.readInt();
		int status = in.readInt();
		Store st = s.store;
		synchronized (st)
		{
			Obj u = user(st, id);
			switch (status)
			{
			case UNLOCK:				u.put("LockedOut", false); break;
			case REACTIVATE:			u.put("Suspended", false); break;
			case SUSPEND:				u.put("Suspended", true); break;
			case FORCE_PASSWORD_CHANGE:	u.put("MustChangePassword", true); break;
			case FORCE_LOGOFF:			u.put("ForcedLogoff", Wire.Time.now()); break;
			default:
				throw new Fault("CStSecurityException", 3, "There is no account status " + status + ".");
			}
		}
	}

	/**
	 * Group.CmdGetGroupMemberIDs: in int group ID (-1 all); out, for all: int n, then n records,
	 * else the group's record: int ID, int parent ID, int array member user IDs. Dropped groups are
	 * listed too, as the group lists have them; an unknown group is the "user or group not found"
	 * error (7).
	 */
	private static void groupMembers(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int id = in.readInt();
		Store st = s.store;
		synchronized (st)
		{
			List<Obj> groups = st.all(st.type("GroupObject"));
			if (id != -1)
				groups.removeIf(g -> g.id != id);
			if (groups.isEmpty())
				throw new Fault("CStSecurityException", 7, "There is no group with ID " + id + ".");
			if (id == -1)
				out.writeInt(groups.size());
			for (Obj g : groups)
				out.writeInt(g.id).writeInt(g.num("ParentID")).writeIntArray((int[])g.get("Members"));
		}
	}

	/** ServerAdministration.CmdGetWebLoginCounts: out int n, n x (int user ID, int web logon count) of the live users. */
	private static void webLogonCounts(Session s, Wire.Request in, Wire.Reply out)
	{
		Store st = s.store;
		synchronized (st)
		{
			List<Obj> users = st.all(st.type("UserObject"));
			users.removeIf(u -> u.get("DeletedTime") != null);
			out.writeInt(users.size());
			for (Obj u : users)
				out.writeInt(u.id).writeInt(Math.max(0, u.num("WebLogonCount")));
		}
	}

	/** User.CmdGetGroupMembershipForUser: in int -1 (all users); out int n, n x (int user ID, int array group IDs). */
	private static void groupMembership(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int id = in.readInt();
		Store st = s.store;
		synchronized (st)
		{
			List<Obj> users = st.all(st.type("UserObject"));
			users.removeIf(u -> id != -1 && u.id != id);
			out.writeInt(users.size());
			for (Obj u : users)
				out.writeInt(u.id).writeIntArray(st.groupsOf(u.id));
		}
	}

	private static void markDeleted(Obj o, int userID)
	{
		o.put("DeletedUserID", userID).put("DeletedTime", Wire.Time.now());
	}

	/** A live user; else the "user or group not found" error (7) the SDK looks for. */
	private static Obj user(Store st, int id)
	{
		return live(st, "UserObject", "user", id);
	}

	private static Obj group(Store st, int id)
	{
		return live(st, "GroupObject", "group", id);
	}

	private static Obj live(Store st, String table, String what, int id)
	{
		Obj o = st.get(st.type(table), id);
		if (o == null || o.get("DeletedTime") != null)
			throw new Fault("CStSecurityException", 7, "There is no " + what + " with ID " + id + ".");
		return o;
	}
}

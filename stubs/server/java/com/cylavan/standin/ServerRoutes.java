/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): the
 * server-level commands (connection, logon, server mode, types).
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
 * Each handler reads the arguments in the order the SDK's push writes them and writes the values
 * its pop reads; the comment above each names the SDK class whose push/pop it follows.
 */
final class ServerRoutes
{
	/** The protocol revision and command API level the stand-in speaks (SystemRevisionNumbers). */
	static final short REVISION = 100;
	static final String API = "1.103";

	/** Translation modes of display names (TranslationCache.TRANSLATIONS_*). */
	static final int TR_FALLBACK = 0, TR_CLIENT = 1, TR_FALLBACK_AND_CLIENT = 2, TR_ALL = 3;

	private ServerRoutes() {}

	static void register()
	{
		Routes.add(0, 1, ServerRoutes::connect);
		Routes.add(0, 2, (s, in, out) -> out.writeInt(0));	// CmdRequiredEncryption: 0 = no encryption
		Routes.add(0, 3, Encryption::begin);
		Routes.add(0, 4, Encryption::end);
		Routes.add(0, 9, (s, in, out) -> out.writeTime(Wire.Time.now()));	// CmdGetCurrentServerTime
		Routes.add(0, 10, ServerRoutes::beginLogin);
		Routes.add(0, 14, ServerRoutes::serverLogin);
		Routes.add(0, 20, ServerRoutes::beginTransaction);
		Routes.add(0, 21, (s, in, out) -> endTransaction(s, in, false));
		Routes.add(0, 22, (s, in, out) -> endTransaction(s, in, true));
		Routes.add(0, 1021, ServerRoutes::releaseClient);
		Routes.add(0, 10001, (s, in, out) -> {});	// Server.CmdPingServer: nothing either way
		Routes.add(0, 2001, ServerRoutes::usersAndGroups);
		Routes.add(0, 2021, ServerRoutes::groupInfo);
		Routes.add(0, 2024, ServerRoutes::userInfo);
		Routes.add(0, 2032, ServerRoutes::serverConfiguration);
		Routes.add(0, 2041, ServerRoutes::setCommandMode);
		Routes.add(0, 2045, (s, in, out) -> out.writeInt(s.store.lockMode));	// CmdGetServerLock
		Routes.add(0, 2050, ServerRoutes::componentList);
		Routes.add(0x50000, 1161, ServerRoutes::classInfo);
		for (int licence : new int[] {1024, 2062, 2063})
			Routes.add(0, licence, ServerRoutes::licence);
	}

	/**
	 * Connection.CmdServerConnect: in int n, n x short revision, string API, string application,
	 * GUID work station, string host; out short revision, string API, int session tag, GUID
	 * server, string build, string build description, int packet size.
	 */
	private static void connect(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int n = in.readInt();
		boolean supported = false;
		for (int i = 0; i < n; i++)
			supported |= in.readShort() == REVISION;
		in.readString();
		in.readString();
		in.readGUID();
		s.workstation = in.readString();
		if (!supported)
			throw new Fault("CStServerException", 2, "The stand-in server speaks protocol revision " + REVISION + " only.");
		s.sessionTag = s.threadID;
		out.writeShort(REVISION).writeString(API).writeInt(s.sessionTag).writeGUID(s.store.serverGUID)
			.writeString("stand-in").writeString("CylaVan stand-in server").writeInt(0);
	}

	/** CmdBeginLogin: out int login ID. */
	private static void beginLogin(Session s, Wire.Request in, Wire.Reply out)
	{
		s.loginID = s.store.newNumber();
		out.writeInt(s.loginID);
	}

	/**
	 * CmdNewServerLogin: in int login ID, string user (lower case), blob password, string user,
	 * blob new password; out int user ID, 4 raw bytes login info (flags, password valid days,
	 * minimum password length, 0), raw product codes (int n, n bytes), int n, n x (string name,
	 * Variant value) server options.
	 */
	private static void serverLogin(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int loginID = in.readInt();
		String user = in.readString();
		byte[] password = in.readBlob();
		in.readString();
		byte[] newPassword = in.readBlob();
		Store st = s.store;
		if (loginID != s.loginID)
			throw new Fault("CStSecurityException", 1, "No logon was begun with ID " + loginID + ".");
		int userID = st.userForLogon(user);
		if (userID == -1)
			throw new Fault("CStSecurityException", 10001, "There is no user with the logon name \"" + user + "\".");
		if (!st.checkPassword(userID, password))
			throw new Fault("CStSecurityException", 10002, "The password given for \"" + user + "\" is not valid.");
		Store.Obj account = st.get(st.type("UserObject"), userID);
		if (account.get("DeletedTime") != null || Boolean.TRUE.equals(account.get("Suspended")))
			throw new Fault("CStSecurityException", 10003, "The account of \"" + user + "\" is dropped or suspended.");
		if (!st.mayWork(userID))
			throw new Fault("StTransactionException", 4, "The server is locked.");
		if (newPassword.length > 0)
			st.setPassword(userID, newPassword);
		s.userID = userID;
		out.writeInt(userID).raw(new byte[] {0, 0, 0, 0}).writeBlob(new byte[0]).writeNamedValues(st.loginOptions);
	}

	/**
	 * Server.CmdTransactionBegin: in time, int, int; out int transaction ID. The stand-in keeps a
	 * copy of the store to go back to on rollback (changes other sessions make meanwhile go back
	 * with it).
	 */
	private static void beginTransaction(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		if (s.transactionID != 0)
			throw new Fault("StTransactionException", 1, "A transaction is open already.");
		s.transactionSnapshot = s.store.snapshot();
		s.transactionID = s.store.newNumber();
		out.writeInt(s.transactionID);
	}

	/** Server.CmdTransactionCommit, CmdTransactionRollback: in int transaction ID. */
	private static void endTransaction(Session s, Wire.Request in, boolean rollback) throws IOException
	{
		int id = in.readInt();
		if (id != s.transactionID || id == 0)
			throw new Fault("StTransactionException", 2, "There is no open transaction " + id + ".");
		if (rollback)
			s.store.restore(s.transactionSnapshot);
		s.transactionID = 0;
		s.transactionSnapshot = null;
	}

	/** CmdServerLogOff: no arguments, no results. */
	private static void releaseClient(Session s, Wire.Request in, Wire.Reply out)
	{
		s.userID = -1;
		s.loginID = -1;
		s.viewSessions.clear();
	}

	/**
	 * ServerConfiguration.CmdGetServerConfig: in boolean public parameters only; out (public) int
	 * inactivity timeout, boolean create check-in change packages, or the full set (AdminRoutes).
	 */
	private static void serverConfiguration(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		if (!in.readBoolean())
		{
			AdminRoutes.configuration(s, out);
			return;
		}
		synchronized (s.store)
		{
			out.writeInt(s.store.inactivityTimeout).writeBoolean(s.store.createCheckinChangePackage);
		}
	}

	/** ServerAdministration.CmdSetServerLock: in int mode (1 locked, 2 unlocked, 3 locked exclusively). */
	private static void setCommandMode(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int mode = in.readInt();
		Store st = s.store;
		if (mode < 1 || mode > 3)
			throw new Fault("CStServerException", 3, "Unknown server command mode " + mode + ".");
		synchronized (st)
		{
			if (!st.isPrivileged(s.userID))
				throw new Fault("CStSecurityException", 5, "Only an administrator can change the server's command mode.");
			st.lockMode = mode;
			st.lockOwner = mode == 3 ? s.userID : -1;
		}
	}

	/**
	 * TypeCollection.CmdGetComponentList: out int n, n x GUID, int n, n x int primary class ID.
	 */
	private static void componentList(Session s, Wire.Request in, Wire.Reply out)
	{
		List<Object[]> comps = s.store.components();
		out.writeInt(comps.size());
		for (Object[] c : comps)
			out.writeGUID((byte[])c[0]);
		out.writeInt(comps.size());
		for (Object[] c : comps)
			out.writeInt((Integer)c[1]);
	}

	/**
	 * Server_CacheManager.CmdGetUsersAndGroups: in int which (1 users, 2 groups), boolean current
	 * only; out int n, n x ID, int n, n x name, and unless current only: int n, n x short current.
	 */
	private static void usersAndGroups(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		boolean users = in.readInt() == 1;
		boolean currentOnly = in.readBoolean();
		Store st = s.store;
		synchronized (st)
		{
			List<Obj> list = st.all(st.type(users ? "UserObject" : "GroupObject"));
			if (currentOnly)
				list.removeIf(o -> o.get("DeletedTime") != null);
			out.writeInt(list.size());
			for (Obj o : list)
				out.writeInt(o.id);
			out.writeInt(list.size());
			for (Obj o : list)
				out.writeString(o.str(users ? "Full_Name" : "GroupName"));
			if (!currentOnly)
			{
				out.writeInt(list.size());
				for (Obj o : list)
					out.writeShort(o.get("DeletedTime") == null ? 1 : 0);
			}
		}
	}

	/**
	 * Server_CacheManager.CmdGetAllUsersInfo, User.CmdGetUserInfo: in int user ID (-1 all); out
	 * int n, n x (int ID, string logon name, string full name, string e-mail, boolean deleted, int
	 * array group IDs) as User.User_Data.readUserInfo reads it.
	 */
	private static void userInfo(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int id = in.readInt();
		Store st = s.store;
		synchronized (st)
		{
			List<Obj> list = st.all(st.type("UserObject"));
			if (id != -1)
				list.removeIf(o -> o.id != id);
			out.writeInt(list.size());
			for (Obj u : list)
				out.writeInt(u.id).writeString(u.str("LogonName")).writeString(u.str("Full_Name")).writeString(u.str("Email_Address"))
					.writeBoolean(u.get("DeletedTime") != null).writeIntArray(st.groupsOf(u.id));
		}
	}

	/**
	 * Server_CacheManager.CmdGetGroups: in int group ID (-1 all live groups); out [int n when all] group
	 * records as Group.Group_Data.read reads them: int ID, int parent ID, int rights, string name,
	 * string description, boolean built-in, int type.
	 */
	private static void groupInfo(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int id = in.readInt();
		Store st = s.store;
		synchronized (st)
		{
			List<Obj> list = st.all(st.type("GroupObject"));
			if (id != -1)
			{
				list.removeIf(o -> o.id != id);
				if (list.isEmpty())
					throw new Fault("CStSecurityException", 3, "There is no group with ID " + id + ".");
			}
			else
			{
				list.removeIf(g -> g.get("DeletedTime") != null);
				out.writeInt(list.size());
			}
			for (Obj g : list)
				out.writeInt(g.id).writeInt(g.num("ParentID")).writeInt(g.num("PrivilegeMask")).writeString(g.str("GroupName"))
					.writeString(g.str("GroupDescription")).writeBoolean(Boolean.TRUE.equals(g.get("BuiltIn"))).writeInt(g.num("Type"));
		}
	}

	/** Licence commands are always refused. */
	private static void licence(Session s, Wire.Request in, Wire.Reply out)
	{
		throw new Fault("CStLicenseException", 1, "The stand-in server grants no licence (" + Routes.name(in) + ").");
	}

	/**
	 * Type.CmdGetClassInfo: in int array class IDs (none: all), boolean with properties, int
	 * translation mode, locale; out int n, n x class definition (Type.MetaData.read): int ID,
	 * string table name, display name (translation mode), boolean branchable, boolean enabled,
	 * boolean attachment container, boolean MPX, int filter class ID, int query class ID, string
	 * meta properties, boolean properties follow [int n, n x property (Property.MetaData.readGuts)].
	 */
	private static void classInfo(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int[] ids = in.readIntArray();
		boolean withProps = in.readBoolean();
		int tr = in.readInt();
		String[] locale = in.readLocale();
		List<TypeDef> list = new ArrayList<>();
		synchronized (s.store)
		{
			if (ids.length == 0)
				list.addAll(s.store.types.values());
			for (int id : ids)
				if (s.store.types.containsKey(id))
					list.add(s.store.types.get(id));
			out.writeInt(list.size());
			for (TypeDef t : list)
			{
				out.writeInt(t.id).writeString(t.table);
				writeDisplayName(out, t.displayName, tr, locale);
				out.writeBoolean(t.branchable).writeBoolean(true).writeBoolean(t.attachmentContainer).writeBoolean(false)
					.writeInt(-1).writeInt(-1).writeString("").writeBoolean(withProps);
				if (withProps)
				{
					out.writeInt(t.props.size());
					for (PropDef p : t.props)
						writeProperty(out, t, p, tr, locale);
				}
			}
		}
	}

	/**
	 * Property.MetaData.readGuts: int ID, display name, string name, int class ID (of an object
	 * property's values, else the owner's), int type, int min length, int max length, int flags,
	 * Variant min, Variant max, Variant default (a date's is time 0, the client's VALUE_NOT_SET, so
	 * TypedResource_Marshaler.writeItem tags dates as times), double units, string display
	 * preference, string content types, int n, n x enumerated value (EnumeratedValue.readGuts: int
	 * record ID, int code, string name, display name, int sort order, int flags, int parent code).
	 */
	private static void writeProperty(Wire.Reply out, TypeDef t, PropDef p, int tr, String[] locale)
	{
		out.writeInt(p.id);
		writeDisplayName(out, p.displayName, tr, locale);
		out.writeString(p.name).writeInt(p.valueClassID != -1 ? p.valueClassID : t.id).writeInt(p.type)
			.writeInt(0).writeInt(maxLength(p.type)).writeInt(p.flags)
			.writeVariant(null).writeVariant(null).writeVariant(p.givenDefault != null ? p.givenDefault : p.type == Store.P_TIME ? new Wire.Time(0) : p.defaultValue()).writeDouble(p.type == Store.P_TIMESPAN ? 1 : 0)
			.writeString("").writeString("");
		out.writeInt(p.enums.size());
		int order = 0;
		for (Object[] e : p.enums)
		{
			int code = (Integer)e[0];
			int flags = e.length > 2 ? (Integer)e[2] : 0;
			if (p.type == Store.P_BOOL)
				flags = code == 0 ? 0x100000 : 0x200000;
			out.writeInt(code).writeInt(code).writeString((String)e[1]);
			writeDisplayName(out, (String)e[1], tr, locale);
			out.writeInt(order++).writeInt(flags).writeInt(-1);
		}
	}

	/** The longest value a property of the type may hold: text up to 32000 characters; 0 for the types without a length. */
	static int maxLength(int type)
	{
		return type == Store.P_TEXT ? 32000 : 0;
	}

	/** A display name as TranslationCache.read reads it in the given mode; the stand-in keeps one name. */
	static void writeDisplayName(Wire.Reply out, String name, int tr, String[] locale)
	{
		switch (tr)
		{
		case TR_ALL:
			out.writeString(name).writeInt(0);
			break;
		case TR_FALLBACK_AND_CLIENT:
			out.writeString(name).writeLocale(locale).writeString(name);
			break;
		case TR_FALLBACK:
			out.writeString(name);
			break;
		default:
			out.writeLocale(locale).writeString(name);
		}
	}
}

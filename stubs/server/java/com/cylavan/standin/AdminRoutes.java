/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): the
 * administration commands (the full server configuration, named options, policy, the logs and
 * command statistics kept of the commands served, the directory service test, purge, hives,
 * shutdown, restart) and mail.
 */
package com.cylavan.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.cylavan.standin.StandInServer.Fault;
import com.cylavan.standin.Store.Obj;

/**
 * Each handler reads the arguments in the order the SDK's push writes them and writes the values
 * its pop reads; the comment above each names the SDK class whose push/pop it follows. The server
 * has no directory service, no hives and nothing a purge would remove; it has mail only when it
 * is given a folder to write the messages to.
 */
final class AdminRoutes
{
	private AdminRoutes() {}

	/** A command the server served: when, by whom, from which workstation, its outcome and how long it took. */
	static final class Served
	{
		long time, nanos;
		int service, commandID, userID, faultCode;
		boolean failed;
		String name, workstation, outcome;
	}

	static void register()
	{
		Routes.add(0, 51, AdminRoutes::getNamedOptions);
		Routes.add(0, 52, AdminRoutes::setNamedOptions);
		Routes.add(0, 59, AdminRoutes::dump);
		Routes.add(0, 102, (s, in, out) -> out.writeBoolean(s.store.mailFolder != null));	// Server.CmdGetMailAvailability
		Routes.add(0, 115, (s, in, out) -> out.writeInt(0));	// HiveManager.CmdGetHives: int n hives, none mapped
		Routes.add(0, 116, AdminRoutes::setHives);
		Routes.add(0, 118, AdminRoutes::testDirectoryService);
		Routes.add(0, 2003, AdminRoutes::mailUsers);
		Routes.add(0, 2031, AdminRoutes::mainLog);
		Routes.add(0, 2033, AdminRoutes::setConfiguration);
		Routes.add(0, 2037, AdminRoutes::getPolicy);
		Routes.add(0, 2038, AdminRoutes::setPolicy);
		Routes.add(0, 2039, AdminRoutes::securityLog);
		Routes.add(0, 2040, AdminRoutes::commandStatistics);
		Routes.add(0, 2042, (s, in, out) -> s.afterReply = StandInServer::stop);	// CmdShutdownServer
		Routes.add(0, 2043, (s, in, out) -> s.afterReply = StandInServer::closeClients);	// CmdRestartServer
		Routes.add(0, 2046, AdminRoutes::log);
		Routes.add(0, 2051, AdminRoutes::purge);
		Routes.add(0x70000, 1018, AdminRoutes::sendMail);
	}

	// ---- Configuration and policy ----

	/**
	 * The full server configuration in the order ServerConfiguration.writeGuts writes it and
	 * readGuts reads it at the command API level the stand-in speaks (1.103): each "Name:kind",
	 * S string, I int, B boolean, [kinds] a list (int n, n records of those kinds). At that level
	 * the directory's security is one boolean and the database port, service name and SID (from
	 * 1.93) are sent; the TNS names (1.137) and the SMTP block (1.158) are not.
	 */
	private static final String[] CONFIGURATION = ("DbServerName:S DbType:I PooledConnections:I DisableTransactions:B ServerGUID:S"
		+ " Cipher:S RepositoryPath:S SystemLog:S EnableDiagnostics:B LogonTimeout:I InactivityTimeout:I ReconnectTimeout:I"
		+ " NoTimeoutNamedLicenses:B VaultDirectory:S CacheDirectory:S ArchiveDirectory:S MultiPartDirectory:S LockTimeout:I"
		+ " CacheMax:I CacheRefreshInterval:I SyncAutoPurgeDays:I VerifyDB:B AutoRecovery:B StopServerOnErrors:B"
		+ " ForeignRefreshRate:I AttachmentDirectory:S EnableMail:B SMTPAddress:S SMTPPort:I EnableAudit:B AuditAutoPurgeDays:I"
		+ " WebLogging:B WebLoggingBrief:I WebLoggingFile:S NotifyBy:I NotifyEmailFormat:I DirectoryEnabled:B DirectoryURL:S"
		+ " DirectoryPort:I DirectorySSL:B DbPort:S DbServiceName:S DbSID:S ProtocolIDs:[I] Endpoints:[IBS] IPRanges:[IIII]"
		+ " CreateCheckinChangePackage:B").split(" ");

	/**
	 * ServerConfiguration.CmdGetServerConfig with public parameters off: out the full
	 * configuration. The two public parameters are Store's own fields, the rest what was last set
	 * (the server's GUID, empty, 0, false or no records until then).
	 */
	static void configuration(Session s, Wire.Reply out)
	{
		Store st = s.store;
		synchronized (st)
		{
			for (String field : CONFIGURATION)
			{
				String name = field.substring(0, field.indexOf(':')), kind = field.substring(name.length() + 1);
				Object v = st.configuration.get(name);
				if (name.equals("InactivityTimeout"))
					v = st.inactivityTimeout;
				else if (name.equals("CreateCheckinChangePackage"))
					v = st.createCheckinChangePackage;
				else if (v == null)
					v = name.equals("ServerGUID") ? Store.guidText(st.serverGUID)
						: kind.equals("S") ? "" : kind.equals("I") ? (Object)0 : kind.equals("B") ? (Object)false : new ArrayList<Object[]>();
				write(out, kind, v);
			}
		}
	}

	/** ServerAdministration.CmdSetServerConfig: in the full configuration (ServerConfiguration.writeGuts). */
	private static void setConfiguration(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		Map<String, Object> values = new LinkedHashMap<>();
		for (String field : CONFIGURATION)
		{
			String name = field.substring(0, field.indexOf(':'));
			values.put(name, read(in, field.substring(name.length() + 1)));
		}
		Store st = s.store;
		synchronized (st)
		{
			st.inactivityTimeout = (Integer)values.remove("InactivityTimeout");
			st.createCheckinChangePackage = (Boolean)values.remove("CreateCheckinChangePackage");
			st.configuration.putAll(values);
		}
	}

	@SuppressWarnings("unchecked")
	private static void write(Wire.Reply out, String kind, Object v)
	{
		if (kind.startsWith("["))
		{
			List<Object[]> records = (List<Object[]>)v;
			out.writeInt(records.size());
			for (Object[] r : records)
				for (int i = 0; i < r.length; i++)
					write(out, kind.substring(i + 1, i + 2), r[i]);
		}
		else if (kind.equals("S"))
			out.writeString((String)v);
		else if (kind.equals("I"))
			out.writeInt((Integer)v);
		else
			out.writeBoolean((Boolean)v);
	}

	private static Object read(Wire.Request in, String kind) throws IOException
	{
		if (kind.startsWith("["))
		{
			List<Object[]> records = new ArrayList<>();
			for (int n = in.readInt(); n > 0; n--)
			{
				Object[] r = new Object[kind.length() - 2];
				for (int i = 0; i < r.length; i++)
					r[i] = read(in, kind.substring(i + 1, i + 2));
				records.add(r);
			}
			return records;
		}
		return kind.equals("S") ? in.readString() : kind.equals("I") ? (Object)in.readInt() : (Object)in.readBoolean();
	}

	/**
	 * The named options a server has before any is set, with the values of none set (the names
	 * ServerConfiguration.getNamedOptions asks for; MixedEOLAsBinary and CylaVanAgileWebAddress are Store.loginOptions).
	 */
	private static final Map<String, String> NAMED_OPTIONS = Map.ofEntries(Map.entry("DiagCommandTrace", "0"),
		Map.entry("DiagCommandTraceMinTime", ""), Map.entry("DiagAssertDump", "0"), Map.entry("DiagExceptionDump", "0"),
		Map.entry("DiagDumpType", ""), Map.entry("AtomicBehavior", "0"), Map.entry("DisableAdvancedViews", "0"),
		Map.entry("ALMServiceURL", ""), Map.entry("RESTServicePort", "-1"), Map.entry("ProcessLinksForNewProjects", "0"),
		Map.entry("StatisticsEnabled", "0"));

	/**
	 * ServerAdministration.Cmd_ServerCfgNamedOptionsGet: in string array names; out int n, n x
	 * (string name, string value) of the names the server has. An option the logon reply carries
	 * (Store.loginOptions) is read there, any other where it was set, else its value of none set.
	 */
	private static void getNamedOptions(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		Map<String, String> found = new LinkedHashMap<>();
		Store st = s.store;
		synchronized (st)
		{
			for (String name : in.readStringArray())
			{
				Object v = st.loginOptions.containsKey(name) ? st.loginOptions.get(name)
					: st.namedOptions.containsKey(name) ? st.namedOptions.get(name) : NAMED_OPTIONS.get(name);
				if (v != null)
					found.put(name, v.toString());
			}
		}
		out.writeInt(found.size());
		for (Map.Entry<String, String> e : found.entrySet())
			out.writeString(e.getKey()).writeString(e.getValue());
	}

	/**
	 * ServerAdministration.Cmd_ServerCfgNamedOptionsSet: in int n, n x (string name, string
	 * value). An option the logon reply carries keeps its Variant's kind (a number stays one).
	 */
	private static void setNamedOptions(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		Store st = s.store;
		synchronized (st)
		{
			for (int n = in.readInt(); n > 0; n--)
			{
				String name = in.readString(), value = in.readString();
				if (st.loginOptions.get(name) instanceof Integer)
					st.loginOptions.put(name, Integer.parseInt(value));
				else if (st.loginOptions.containsKey(name))
					st.loginOptions.put(name, value);
				else
					st.namedOptions.put(name, value);
			}
		}
	}

	/** ServerAdministration.CmdSetSystemPolicy: in SystemPolicy.writeGuts, nine ints. */
	private static void setPolicy(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int[] policy = new int[9];
		for (int i = 0; i < policy.length; i++)
			policy[i] = in.readInt();
		synchronized (s.store)
		{
			s.store.policy = policy;
		}
	}

	/** ServerAdministration.CmdGetSystemPolicy: out SystemPolicy.readGuts, the nine ints last set. */
	private static void getPolicy(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		synchronized (s.store)
		{
			for (int v : s.store.policy)
				out.writeInt(v);
		}
	}

	// ---- Logs and statistics of the commands served ----

	/** Keeps a command just served (its trace line is outcome) for the logs and statistics. */
	static void served(Session s, Wire.Request r, int userBefore, Fault fault, String outcome, long nanos)
	{
		Served c = new Served();
		c.time = System.currentTimeMillis();
		c.nanos = nanos;
		c.service = r.service();
		c.commandID = r.commandID;
		c.name = Routes.name(r);
		c.userID = s.userID != -1 ? s.userID : userBefore;	// a logoff's user is the one it logged off
		c.workstation = s.workstation;
		c.failed = fault != null;
		c.faultCode = fault != null ? fault.m_code : 0;
		c.outcome = outcome;
		synchronized (s.store)
		{
			s.store.served.add(c);
		}
	}

	/** The server log's lines (all the commands served, or the purge controls), of those that succeeded and/or failed. */
	private static String logText(Store st, boolean purgeOnly, boolean succeeded, boolean failed)
	{
		StringBuilder b = new StringBuilder();
		synchronized (st)
		{
			for (Served c : st.served)
				if ((c.failed ? failed : succeeded) && (!purgeOnly || c.service == 0 && c.commandID == 2051))
				{
					Obj user = st.get(st.type("UserObject"), c.userID);
					b.append(String.format("%tF %<tT %s (%s): %s%n", c.time, user != null ? user.str("LogonName") : "-", c.workstation, c.outcome));
				}
		}
		return b.toString();
	}

	/** ServerAdministration.CmdGetServerLog: out string the log, its last 64K when longer. */
	private static void mainLog(Session s, Wire.Request in, Wire.Reply out)
	{
		String log = logText(s.store, false, true, true);
		out.writeString(log.substring(Math.max(0, log.length() - 65536)));
	}

	/**
	 * ServerAdministration.CmdGetLog: in int log type (0 server, 1 purge), int locale info, int
	 * mode (1 messages: commands that succeeded, 2 warnings, 4 exceptions: commands that failed,
	 * 8 assertions; the stand-in has no warnings or assertions); out locale of the text, the log as
	 * a chunk stream (long size, the bytes).
	 */
	private static void log(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int type = in.readInt();
		in.readInt();
		int mode = in.readInt();
		byte[] log = logText(s.store, type == 1, (mode & 1) != 0, (mode & 4) != 0).getBytes(StandardCharsets.UTF_8);
		out.writeLocale(new String[] {"en", "", ""}).writeLong(log.length).raw(log);
	}

	/** Each command's count, failures, total and longest time in milliseconds, one a line, in the order first served. */
	private static String statistics(Store st)
	{
		Map<String, long[]> stats = new LinkedHashMap<>();
		synchronized (st)
		{
			for (Served c : st.served)
			{
				long[] v = stats.computeIfAbsent(c.name, k -> new long[4]);
				v[0]++;
				v[1] += c.failed ? 1 : 0;
				v[2] += c.nanos;
				v[3] = Math.max(v[3], c.nanos);
			}
		}
		StringBuilder b = new StringBuilder(String.format("Command\tCount\tFailed\tTotal ms\tLongest ms%n"));
		for (Map.Entry<String, long[]> e : stats.entrySet())
			b.append(String.format("%s\t%d\t%d\t%.3f\t%.3f%n", e.getKey(), e.getValue()[0], e.getValue()[1], e.getValue()[2] / 1e6, e.getValue()[3] / 1e6));
		return b.toString();
	}

	/** ServerAdministration.CmdGetServerCommandStats: out the statistics as a stream (chunks: int length, bytes; int -1). */
	private static void commandStatistics(Session s, Wire.Request in, Wire.Reply out)
	{
		byte[] stats = statistics(s.store).getBytes(StandardCharsets.UTF_8);
		out.writeInt(stats.length).raw(stats).writeInt(-1);
	}

	/** ServerAdministration.CmdServerDump: in int sections; out int result (0), string the dump: the stand-in's one section, the command statistics. */
	private static void dump(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		in.readInt();
		out.writeInt(0).writeString(statistics(s.store));
	}

	/**
	 * The security event (SecurityLogEntry.EventType) a command served is, or -1: a logon (1), or
	 * its failure (5 no such logon name, 6 any other), a logoff (2), a change of the policy (16).
	 */
	private static int securityEvent(Served c)
	{
		if (c.service != 0)
			return -1;
		switch (c.commandID)
		{
		case 14:	return !c.failed ? 1 : c.faultCode == 10001 ? 5 : 6;
		case 1021:	return 2;
		case 2038:	return c.failed ? -1 : 16;
		default:	return -1;
		}
	}

	/**
	 * ServerAdministration.Cmd_GetSecurityLog: in int event type; out int n, n x entry (int ID,
	 * int event type, int user ID, int workstation ID, time, boolean failure, string display text;
	 * the events the stand-in logs carry nothing more), int n, n x workstation (int ID, string
	 * name), int 0.
	 */
	private static void securityLog(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int type = in.readInt();
		List<String> workstations = new ArrayList<>();
		Wire.Reply entries = new Wire.Reply();
		int n = 0;
		synchronized (s.store)
		{
			List<Served> served = s.store.served;
			for (int i = 0; i < served.size(); i++)
			{
				Served c = served.get(i);
				if (securityEvent(c) != type)
					continue;
				if (!workstations.contains(c.workstation))
					workstations.add(c.workstation);
				entries.writeInt(i + 1).writeInt(type).writeInt(c.userID).writeInt(workstations.indexOf(c.workstation) + 1)
					.writeTime(Wire.Time.fromMillis(c.time)).writeBoolean(c.failed).writeString(c.outcome);
				n++;
			}
		}
		out.writeInt(n).raw(entries.bytes()).writeInt(workstations.size());
		for (int i = 0; i < workstations.size(); i++)
			out.writeInt(i + 1).writeString(workstations.get(i));
		out.writeInt(0);
	}

	// ---- Directory service, hives, purge ----

	/**
	 * ServerAdministration.CmdTestLDAP: in string host, int port, boolean encrypted; out boolean
	 * success, and on failure a string message. The stand-in has no directory service to try them.
	 */
	private static void testDirectoryService(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		String host = in.readString();
		int port = in.readInt();
		boolean encrypted = in.readBoolean();
		out.writeBoolean(false).writeString("The stand-in server has no directory service: " + host + ":" + port
			+ (encrypted ? " (encrypted)" : "") + " was not tried.");
	}

	/** HiveManager.CmdSetHives: in int n, n x hive (HiveInfo.writeGuts, its ID first); out boolean restart needed. No hive is mapped. */
	private static void setHives(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		if (in.readInt() > 0)
			throw new Fault("CStServerException", 1, "The stand-in server has no hive " + in.readInt() + ".");
		out.writeBoolean(false);
	}

	/**
	 * PurgeController.ServerCommandPurgeControl: in int control (0 status, 1 start, 2 stop); out
	 * int status (0 ready, 2 completed). The stand-in keeps nothing a purge removes, so a purge
	 * completes at once and there is none to stop.
	 */
	private static void purge(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int control = in.readInt();
		synchronized (s.store)
		{
			if (control == 1)
				s.store.purgeStatus = 2;
			out.writeInt(s.store.purgeStatus);
		}
	}

	// ---- Mail ----

	/** Server.CmdGetMailUsers: out int array user IDs, string array names: the users mail can go to, every current one. */
	private static void mailUsers(Session s, Wire.Request in, Wire.Reply out)
	{
		Store st = s.store;
		synchronized (st)
		{
			List<Obj> users = st.all(st.type("UserObject"));
			users.removeIf(u -> u.get("DeletedTime") != null);
			out.writeIntArray(users.stream().mapToInt(u -> u.id).toArray())
				.writeStringArray(users.stream().map(u -> u.str("Full_Name")).toArray(String[]::new));
		}
	}

	/** A user as a mail address: the full name, and the e-mail address when the user has one. */
	private static String address(Store st, int userID)
	{
		Obj u = st.get(st.type("UserObject"), userID);
		if (u == null)
			throw new Fault("CStServerException", 1, "There is no user with ID " + userID + ".");
		return u.str("Full_Name") + (u.str("Email_Address").isEmpty() ? "" : " <" + u.str("Email_Address") + ">");
	}

	private static void header(StringBuilder m, Store st, String name, int[] userIDs)
	{
		if (userIDs.length == 0)
			return;
		m.append(name).append(": ");
		for (int i = 0; i < userIDs.length; i++)
			m.append(i > 0 ? ", " : "").append(address(st, userIDs[i]));
		m.append("\r\n");
	}

	/**
	 * Server.CmdSendMail (in a view session): in int arrays to, cc and bcc user IDs, boolean and
	 * int array (items to list: the SDK sends none), string subject, string text, boolean
	 * attachments [int n, n x (string content type, string name, stream)]. The message is written
	 * to the mail folder as a file mail-N.eml (MIME, the attachments in base64).
	 */
	private static void sendMail(Session s, Wire.Request in, Wire.Reply out) throws IOException
	{
		int[] to = in.readIntArray(), cc = in.readIntArray(), bcc = in.readIntArray();
		in.readBoolean();
		in.readIntArray();
		String subject = in.readString(), text = in.readString();
		StringBuilder parts = new StringBuilder();
		String boundary = "standin-" + Store.guidText(Store.guid());
		if (in.readBoolean())
			for (int n = in.readInt(); n > 0; n--)
			{
				String type = in.readString(), name = in.readString();
				parts.append("--").append(boundary).append("\r\nContent-Type: ").append(type).append("; name=\"").append(name)
					.append("\"\r\nContent-Disposition: attachment; filename=\"").append(name)
					.append("\"\r\nContent-Transfer-Encoding: base64\r\n\r\n").append(Base64.getMimeEncoder().encodeToString(in.readStream()))
					.append("\r\n");
			}
		ProjectRoutes.viewSession(s, in);
		Store st = s.store;
		synchronized (st)
		{
			if (st.mailFolder == null)
				throw new Fault("CStServerException", 1, "The stand-in server has no mail (it was started without -mail FOLDER).");
			StringBuilder m = new StringBuilder("From: ").append(address(st, s.userID)).append("\r\n");
			header(m, st, "To", to);
			header(m, st, "Cc", cc);
			header(m, st, "Bcc", bcc);
			m.append("Subject: ").append(subject).append("\r\nDate: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()))
				.append("\r\nMIME-Version: 1.0\r\n");
			String plain = "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + text + "\r\n";
			if (parts.length() == 0)
				m.append(plain);
			else
				m.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n--").append(boundary).append("\r\n")
					.append(plain).append(parts).append("--").append(boundary).append("--\r\n");
			Path file;
			int n = 1;
			while (Files.exists(file = st.mailFolder.resolve("mail-" + n + ".eml")))
				n++;
			Files.write(file, m.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}

/*
 * Each test opens a StandInFixture in try-with-resources, so the fixture is closed even when an
 * assertion fails. The typical test changes something through the fixture processor's own Server
 * and then reads it back through a second Server from f.connect(), so an assertion only passes if
 * the server kept the change. The log and statistics checks read files the server writes under the
 * fixture's directory. The MPX profile test does not use the fixture: it starts its own
 * StandInServer with MPX and stops it in its finally block.
 */
package com.cylavan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.cylavan.exceptions.ServerException;
import com.cylavan.standin.StandInServer;

/**
 * The server administration jobs (configuration, named options, policy, logs and statistics, the
 * directory service test, purge, hives, restart and shutdown), mail and the MPX event handler
 * profiles, through the SDK calls a caller makes against the stand-in server; what one connection
 * sets, another reads back.
 */
class AdminJobsTest
{
	@Test
	void theConfigurationSetIsReadBackWholeAndItsPublicPartAsConnectReadsIt() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			ServerAdministration admin = f.processor.getServer().getAdministration();
			// The setters below only edit this object; setConfiguration sends it. The reads
			// through the second connection check what the server holds after that call.
			ServerConfiguration config = admin.getConfiguration();
			config.setInactivityTimeout(1800);
			config.setVaultDirectory("vault");
			config.setEncryptionRequirements(new IPRange[] {new IPRange("127.0.0.1", "127.0.0.9", Server.EncryptionAlgorithm.RC4)});
			config.setTraceExpensiveOperations(true);
			config.setCylavanAgileWebAddress("http://agile.example");
			admin.setConfiguration(config);

			Server other = f.connect();
			ServerAdministration read = other.getAdministration();
			assertEquals("vault", read.getConfiguration().getVaultDirectory());
			assertEquals(1800, read.getConfiguration().getInactivityTimeout());
			// The maximum address comes back from the first and only IPRange that was sent, which
			// shows that the range array survives the round trip in order.
			assertEquals("127.0.0.9", read.getConfiguration().getEncryptionRequirements()[0].getMaxIP());
			assertTrue(read.getConfiguration().getTraceExpensiveOperations());
			assertEquals("http://agile.example", read.getConfiguration().getCylavanAgileWebAddress());
			assertEquals(1800, read.getPublicConfiguration().getInactivityTimeout());
			// The values line up with the requested names, with null for a name the server does
			// not know. Here "DiagCommandTrace" gives "1" and "NoSuchOption" gives null.
			assertArrayEquals(new String[] {"1", null}, read.getNamedConfigOptions(new String[] {"DiagCommandTrace", "NoSuchOption"}));
			other.disconnect();
		}
	}

	@Test
	void aPolicyChangeAndTheLogonsShowInTheSecurityLog() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			ServerAdministration admin = f.processor.getServer().getAdministration();
			SystemPolicy policy = admin.getPolicy();
			policy.setMinimumPasswordLength(8);
			admin.setPolicy(policy);
			// This Server is never logged on, so it needs no disconnect. The attempt exists only
			// to put exactly one LOGIN_FAILURE entry in the security log for the assertions below.
			assertThrows(ServerException.class, () -> new Server("localhost", f.port).logOn("Administrator", "wrong"));

			Server other = f.connect();
			assertEquals(8, other.getAdministration().getPolicy().getMinimumPasswordLength());
			// Only the setPolicy call above should produce a POLICY_CHANGED entry. The entry is
			// tied to the user who made the change and records a workstation.
			ServerAdministration.SecurityLogEntry[] changes = other.getAdministration().getSecurityLog(ServerAdministration.SecurityLogEntry.EventType.POLICY_CHANGED);
			assertEquals(1, changes.length);
			assertEquals("Administrator", changes[0].getUser().getLogOnName());
			assertNotNull(changes[0].getWorkstation());
			ServerAdministration.SecurityLogEntry[] failures = other.getAdministration().getSecurityLog(ServerAdministration.SecurityLogEntry.EventType.LOGIN_FAILURE);
			assertEquals(1, failures.length);
			assertTrue(failures[0].isFailure());
			// Two LOGIN entries match the two connections that logged on here, the processor's and
			// other's. The wrong-password attempt counts only under LOGIN_FAILURE.
			assertEquals(2, other.getAdministration().getSecurityLog(ServerAdministration.SecurityLogEntry.EventType.LOGIN).length);
			other.disconnect();
		}
	}

	@Test
	void theLogsAndStatisticsTellTheCommandsServedAndHowTheyEnded() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			// There is one successful command and one failed logon, so the log holds one line of
			// each outcome form: "-> ok" or "-> exception class and code".
			f.run("add-folder -name F1");
			assertThrows(ServerException.class, () -> new Server("localhost", f.port).logOn("Administrator", "wrong"));
			ServerAdministration admin = f.processor.getServer().getAdministration();

			String log = admin.getLog();
			assertTrue(log.contains("PROJ_CMD_ADD_FOLDERS -> ok"), log);
			assertTrue(log.contains("SRVR_CMD_SERVER_LOGIN -> CStSecurityException 10002"), log);
			java.io.File errors = f.dir.resolve("errors.log").toFile();
			// With only LOG_EXCEPTIONS requested, the file keeps the failed logon and drops every
			// "-> ok" line. The assertFalse below depends on this.
			admin.writeLogFile(errors, ServerAdministration.ServerLogType.LOG_TYPE_SERVER, new ServerAdministration.ServerLogMode[] {ServerAdministration.ServerLogMode.LOG_EXCEPTIONS});
			String errorLog = f.read("errors.log");
			assertTrue(errorLog.contains("SRVR_CMD_SERVER_LOGIN -> CStSecurityException"), errorLog);
			assertFalse(errorLog.contains("-> ok"), errorLog);

			admin.writeServerCommandStats(f.dir.resolve("stats.txt").toFile());
			// The leading newline anchors the match to the start of a tab-separated row. The logon
			// row shows 2 then 1, which fits the two logon attempts made here, one of them failed.
			// The add-folder row's 1 then 0 fits its single successful call.
			assertTrue(f.read("stats.txt").contains("\nSRVR_CMD_SERVER_LOGIN\t2\t1\t"), f.read("stats.txt"));
			assertTrue(admin.generateDiagnosticDump(0).contains("\nPROJ_CMD_ADD_FOLDERS\t1\t0\t"));
		}
	}

	@Test
	void aServerWithoutDirectoryServiceHivesOrAnythingToPurgeSaysSo() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			ServerAdministration admin = f.processor.getServer().getAdministration();
			// No directory service is set up, so the check against localhost on port 389 (the
			// usual LDAP port) is expected to return false rather than throw.
			assertFalse(admin.testDirectoryServiceSettings("localhost", 389, false));
			assertEquals(0, admin.getHiveManager().getHiveInfo().length);
			HiveInfo hive = new HiveInfo(HiveInfo.HiveType.NATIVE_II);
			// With no hives, the hive manager reports an empty list and refuses a new native hive
			// with a ServerException.
			assertThrows(ServerException.class, () -> admin.getHiveManager().setHiveInfo(new HiveInfo[] {hive}));

			assertEquals(PurgeController.Status.READY, admin.getPurgeController().getPurgeStatus());
			// With nothing to purge, start is expected to return COMPLETED straight away. The
			// second connection then shows that the server keeps this status, not the controller
			// object.
			assertEquals(PurgeController.Status.COMPLETED, admin.getPurgeController().start());
			Server other = f.connect();
			assertEquals(PurgeController.Status.COMPLETED, other.getAdministration().getPurgeController().getPurgeStatus());
			other.disconnect();
		}
	}

	@Test
	void aRestartKeepsWhatTheServerHoldsAndAShutdownEndsIt() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			ServerAdministration admin = f.processor.getServer().getAdministration();
			admin.restartServer();
			// After the restart, admin's connection can no longer serve a request. The new
			// connection below still finds Proj1, so the project data outlived the restart.
			assertThrows(Exception.class, () -> admin.getLog());
			Server other = f.connect();
			assertNotNull(other.findProject("Proj1"));
			other.getAdministration().shutdownServer();
			// the stand-in stops just after its reply: a connect is refused from then on
			assertThrows(Exception.class, () -> {
				// The loop retries a connect every 50 ms for up to 5 s, and assertThrows passes on
				// the first refused connect. If the server kept accepting connections, the loop
				// would end without throwing and the test would fail.
				for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50))
					f.connect().disconnect();
			});
		}
	}

	@Test
	void mailGoesToTheFolderTheServerWasGivenAsAFileAndIsRefusedWithoutOne() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			Server first = f.processor.getServer();
			assertFalse(first.isMailAvailable());
			// Before any mail folder is set, mail is unavailable and sendMail is refused.
			assertThrows(ServerException.class, () -> first.sendMail(f.processor.getView(), first.fetchEmailUsers(), null, null, "s", "t"));

			// The mail folder is set on the server object directly. A connection made after this
			// call reports mail as available.
			f.server.setMailFolder(f.dir);
			Server other = f.connect();
			assertTrue(other.isMailAvailable());
			User[] users = other.fetchEmailUsers();
			assertEquals("Administrator", users[0].getName());
			f.write("build.log", "error 42");
			// The first mail lands in the folder as mail-1.eml. It carries the build.log
			// attachment under the given name and MIME type.
			other.sendMail(other.findProject("Proj1").getDefaultView(), users, null, null, "Build broken", "See the log.",
				new Server.EmailAttachment[] {new Server.EmailAttachment(f.dir.resolve("build.log").toFile(), "build.log", "text/plain")});
			String mail = f.read("mail-1.eml");
			// Headers end with CRLF, a blank line separates them from the body, and the
			// attachment's content appears Base64-encoded.
			assertTrue(mail.contains("From: Administrator\r\nTo: Administrator\r\nSubject: Build broken\r\n"), mail);
			assertTrue(mail.contains("\r\n\r\nSee the log.\r\n"), mail);
			assertTrue(mail.contains(Base64.getEncoder().encodeToString("error 42".getBytes())), mail);
			other.disconnect();
		}
	}

	@Test
	void anEventHandlerProfileSetIsTheOneConnectUsesAndADeletedOneIsGone() throws Exception
	{
		StandInServer server = new StandInServer("Administrator", "secret");
		int port = server.start(0);
		// Port 0 lets the MPX listener take a free port, as start(0) does for the server.
		server.startMPX(0);
		CommandProcessor processor = new CommandProcessor();
		Server first = new Server("localhost", port);
		try
		{
			first.logOn("Administrator", "secret");
			EventHandlerInfo transmitter = first.getEventHandlerInfo(first.getMPXTransmitterName());
			EventHandlerProfile standIn = transmitter.getProfile("StandIn");
			EventHandlerProfile mine = new EventHandlerProfile("Mine", "the broker, more patient");
			// Every property of StandIn is copied, so Mine differs from it only in the reconnect
			// delay overridden below.
			for (String name : standIn.getPropertyNames())
				mine.putProperty(name, standIn.getProperty(name));
			mine.putProperty("server_max_reconnect_delay", "7");
			transmitter.addProfile(mine);
			// Deleting StandIn leaves Mine and StandInSmartSockets as the only profiles, the set
			// asserted further down.
			transmitter.deleteProfile(standIn);
			transmitter.putProperty("ClientDefault", "Mine");
			// ClientDefault names the profile clients use by default. The profile additions,
			// deletion and property change above are checked after this single update.
			transmitter.update();
			EventHandlerProfile other = transmitter.getProfile("StandInSmartSockets");
			other.setDescription("over SmartSockets");
			// The description change is sent by the profile's own update, apart from the
			// transmitter's.
			other.update();

			// This connect asks for MPX with the profile Mine. The processor's server must
			// therefore report Mine, with its overridden delay, as the profile in use.
			processor.execute("connect Administrator:secret@localhost:" + port + " mpx = on profile = Mine");
			EventHandlerProfile used = processor.getServer().getCurrentMPXProfile();
			assertEquals("Mine", used.getName());
			assertEquals("7", used.getProperty("server_max_reconnect_delay"));
			EventHandlerInfo read = processor.getServer().getEventHandlerInfo(first.getMPXTransmitterName());
			// The profile names are compared as sorted sets, so their order in the array does not
			// matter.
			assertEquals(new TreeSet<>(List.of("Mine", "StandInSmartSockets")), new TreeSet<>(Arrays.asList(read.getProfileNames())));
			assertEquals("Mine", read.getProperty("ClientDefault"));
			assertEquals("over SmartSockets", read.getProfile("StandInSmartSockets").getDescription());
		}
		finally
		{
			// processor.getServer() stays null if the connect above failed, so disconnect is only
			// run for a live connection. The first connection and the server are closed in every
			// case.
			if (processor.getServer() != null)
				processor.execute("disconnect");
			first.disconnect();
			server.stop();
		}
	}
}

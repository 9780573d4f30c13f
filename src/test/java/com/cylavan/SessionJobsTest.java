/*
 * Runs the session commands through CommandProcessor against one StandInServer shared by the whole
 * class, with a new processor for each test. Projects stay on the shared server between tests, so
 * each test uses its own project name. fails runs a command that must throw and returns the
 * message, which tests compare with texts built by Res.formatKey or search for a substring. Every
 * test ends with disconnect, whether or not it connected. Files written by commands go into a
 * temporary directory that JUnit creates once for the class.
 */
package com.cylavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylavan.standin.StandInServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The session jobs (connect, add-project, add-view, add-folder, set, describe, store-password,
 * set-personal-options, monitor, disconnect) through a CommandProcessor against the stand-in
 * server, started in process on a free port.
 */
class SessionJobsTest
{
	/**
	 * Static and started once, so anything added by one test remains visible to later ones.
	 */
	private static StandInServer s_server;
	private static int s_port;
	@TempDir
	static Path s_dir;
	private CommandProcessor m_processor;

	@BeforeAll
	static void startServer() throws Exception
	{
		s_server = new StandInServer("Administrator", "secret");
		s_port = s_server.start(0);
	}

	@AfterAll
	static void stopServer()
	{
		s_server.stop();
	}

	@BeforeEach
	void newProcessor()
	{
		m_processor = new CommandProcessor();
	}

	@AfterEach
	void disconnect()
	{
		// Also runs after tests that never connect, such as the set-personal-options test, so a
		// disconnect without a connection must not throw.
		m_processor.execute("disconnect");
	}

	private String[][] run(String command)
	{
		return m_processor.execute(command);
	}

	private String fails(String command)
	{
		return assertThrows(RuntimeException.class, () -> run(command)).getMessage();
	}

	private void connectAndAddProject(String name)
	{
		run("connect Administrator:secret@localhost:" + s_port);
		// The root path is relative and equal to the project name.
		run("add-project -name " + name + " -rp " + name);
		run("set project=" + name + " view=" + name);
	}

	@Test
	void connectLogsOnAndSetsTheServersCommandMode()
	{
		// A wrong password fails, and the message names LogonException.
		assertTrue(fails("connect Administrator:wrong@localhost:" + s_port).contains("LogonException"));
		// A separate session that reads the lock status each connect sets through -mode.
		Server reader = new Server("localhost", s_port);
		reader.logOn("Administrator", "secret");
		try
		{
			String[] modes = { "lock", "exlock", "unlock" };
			ServerAdministration.LockStatus[] expected = { ServerAdministration.LockStatus.LOCKED,
				ServerAdministration.LockStatus.LOCKED_EXCLUSIVELY, ServerAdministration.LockStatus.UNLOCKED };
			for (int i = 0; i < modes.length; i++)
			{
				// Each mode maps to its expected status by index; disconnecting after each lets
				// the next connect start anew.
				run("connect Administrator:secret@localhost:" + s_port + " -mode " + modes[i]);
				assertEquals(expected[i], reader.getAdministration().getServerLockStatus());
				run("disconnect");
			}
		}
		finally
		{
			reader.disconnect();
		}
	}

	@Test
	void addProjectIsFoundBySet()
	{
		connectAndAddProject("SessionProject");
		// The lower-case name still finds the project; an unknown project fails with the full
		// command in the message.
		run("set project=sessionproject");
		assertEquals(Res.formatKey("ILLEGAL_COMMAND_PROJECT_FMT", new Object[] {"set project=NoProject"}), fails("set project=NoProject"));
	}

	@Test
	void addViewIsFoundBySet()
	{
		connectAndAddProject("ViewProject");
		run("add-view -name Child -d child -rp child");
		run("set project=ViewProject view=Child");
		// Created under Child, the view current at this point.
		run("add-view -name Grandchild -dr -bn -rp grandchild");
		run("set project=ViewProject viewHierarchy=ViewProject:Child:Grandchild");
		String command = "set project=ViewProject viewHierarchy=ViewProject:Grandchild";
		// The hierarchy is a colon-separated path from the root view, so skipping Child fails.
		assertEquals(Res.formatKey("ILLEGAL_COMMAND_VIEW_HIERARCHY_FMT", new Object[] {command}), fails(command));
	}

	@Test
	void addFolderIsFoundBySetRightAway()
	{
		connectAndAddProject("FolderProject");
		// add-folder returns the row [F1, ""], and the folder is found by the next set with no
		// refresh in between.
		assertEquals(Arrays.asList("F1", ""), Arrays.asList(run("add-folder -name F1")[1]));
		run("set project=FolderProject view=FolderProject folderHierarchy=F1");
		// Created inside F1, the current folder, so F2 alone at the top level is not found.
		run("add-folder -name F2");
		run("set project=FolderProject view=FolderProject folderHierarchy=F1/F2");
		String command = "set project=FolderProject view=FolderProject folderHierarchy=F2";
		assertEquals(Res.formatKey("ILLEGAL_COMMAND_FOLDER_HIERARCHY_FMT", new Object[] {command}), fails(command));
	}

	@Test
	void describeListsTheServersTypesAndProperties()
	{
		connectAndAddProject("DescribeProject");
		List<String[]> types = Arrays.asList(run("describe"));
		assertEquals("typeName|typeID|branchable|attachmentContainer|component|supportsMPX", String.join("|", types.get(0)));
		// \d+ accepts any type ID; only the flags are fixed.
		assertTrue(types.stream().anyMatch(row -> String.join("|", row).matches("Folder\\|\\d+\\|true\\|false\\|false\\|false")));
		assertTrue(types.stream().anyMatch(row -> String.join("|", row).matches("ChangeRequest\\|\\d+\\|true\\|true\\|true\\|false")));
		String[][] folder = run("describe Folder");
		assertEquals("propertyName", folder[0][2]);
		assertTrue(Arrays.stream(folder).anyMatch(row -> row[2].equals("ExcludeFlags") && row[10].equals("true")));
		// Every row except the header, matched by identity, describes Folder.
		assertTrue(Arrays.stream(folder).allMatch(row -> row[0].equals("Folder") || row == folder[0]));
	}

	@Test
	void storePasswordWritesAFileThatConnectReads() throws Exception
	{
		Path file = s_dir.resolve("password.bin");
		run("store-password -password secret -epwdfile " + file);
		byte[] block = Files.readAllBytes(file);
		// The file is exactly 256 bytes.
		assertEquals(256, block.length);
		// ISO-8859-1 maps each byte to one character, so any plain ASCII copy of the password
		// would be found.
		assertFalse(new String(block, StandardCharsets.ISO_8859_1).contains("secret"));
		// No password is given in the user part; it comes from the file, and add-project
		// succeeding proves the logon worked.
		run("connect Administrator@localhost:" + s_port + " -epwdfile " + file);
		run("add-project -name PasswordProject -rp PasswordProject");
	}

	@Test
	void setPersonalOptionsSavesTheClientOptionsFile() throws Exception
	{
		CylaVanClientOptions options = CylaVanClientOptions.getDefault();
		Path file = ConfigFiles.getCylaVanXML().toPath();
		// Records whether the options file existed beforehand, so finally can restore it either by
		// saving or by deleting it.
		boolean existed = Files.exists(file);
		try
		{
			// %20 is saved as a space, and a bare -name is saved with the value "true".
			run("set-personal-options sessionJobsOption = two%20words");
			run("set-personal-options -sessionJobsFlag");
			String saved = Files.readString(file);
			assertTrue(saved.contains("<option name=\"sessionJobsOption\" value=\"two words\"/>"), saved);
			assertTrue(saved.contains("<option name=\"sessionJobsFlag\" value=\"true\"/>"), saved);
		}
		finally
		{
			// Clears both options on the shared default options object before saving, so the
			// user's file keeps none of them.
			options.setComponentOption("CommandProcessor", "sessionJobsOption", null);
			options.setComponentOption("CommandProcessor", "sessionJobsFlag", null);
			if (existed)
				options.save();
			else
				Files.deleteIfExists(file);
		}
	}

	@Test
	void monitorWritesTheServerCommandsUntilStopped() throws Exception
	{
		Path file = s_dir.resolve("monitor.txt");
		// Started before connect, so the login is logged; stopped before add-project, so no
		// project login shows up.
		run("monitor start server -ofp " + file);
		run("connect Administrator:secret@localhost:" + s_port);
		run("monitor stop");
		run("add-project -name MonitorProject -rp MonitorProject");
		String log = Files.readString(file);
		assertTrue(log.contains(" SRVR_CMD_SERVER_LOGIN ID: 14 "), log);
		assertFalse(log.contains("SRVR_CMD_PROJECT_LOGIN"), log);
	}

	@Test
	void disconnectLogsOff()
	{
		run("connect Administrator:secret@localhost:" + s_port);
		run("disconnect");
		// Once disconnected, set fails with the not-connected message; connecting again at the end
		// leaves a session for the teardown to disconnect.
		assertEquals(Res.formatKey("ILLEGAL_COMMAND_SERVER_NOT_CONNECTED_FMT", new Object[] {"set project=X"}), fails("set project=X"));
		run("connect Administrator:secret@localhost:" + s_port);
	}
}

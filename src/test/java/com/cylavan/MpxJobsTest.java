/*
 * Runs the connect command's "mpx", "cacheAgent" and "profile" options through two
 * CommandProcessors on one StandInServer. The first session connects with the option under test
 * and creates Proj1, and the second session changes files in that project. The first then has to
 * learn of those changes by events or get content through the cache agent. Events arrive
 * asynchronously, so the tests poll for up to about ten seconds before asserting. Each test starts
 * its own server, whose broker or agent must be started before connect, and gets its own project
 * folder under ROOT. Teardown disconnects only the processors that connected, then stops the
 * server.
 */
package com.cylavan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cylavan.events.ServerCommandEvent;
import com.cylavan.events.ServerCommandListener;
import com.cylavan.events.ViewMemberEvent;
import com.cylavan.events.ViewMemberListener;
import com.cylavan.standin.StandInServer;

/**
 * The connect job's MPX and cache agent settings through the CommandProcessor against the
 * stand-in server, started with its MPX transmitter (an embedded ActiveMQ broker) or the stand-in
 * cache agent.
 */
class MpxJobsTest
{
	/** The projects' root folders: under the build directory, as the command takes no absolute path. */
	private static final String ROOT = "target/MpxJobsTest/";
	/**
	 * A distinct folder per test, so each test's Proj1 has its own root.
	 */
	private java.io.File m_dir;
	private StandInServer m_server;
	private int m_port;
	/**
	 * m_first listens and m_second makes changes; JUnit creates a new test instance for each test,
	 * so each test gets fresh processors.
	 */
	private final CommandProcessor m_first = new CommandProcessor();
	private final CommandProcessor m_second = new CommandProcessor();

	@BeforeEach
	void start() throws Exception
	{
		m_server = new StandInServer("Administrator", "secret");
		m_port = m_server.start(0);
		// The folder name is joined to ROOT when passed to add-project, keeping the root path
		// relative.
		m_dir = Files.createTempDirectory(Files.createDirectories(Paths.get(ROOT)), "proj").toFile();
	}

	@AfterEach
	void stop()
	{
		for (CommandProcessor p : new CommandProcessor[] {m_first, m_second})
			if (p.getServer() != null)
				p.execute("disconnect");
		m_server.stop();
	}

	private java.io.File write(String content) throws Exception
	{
		// Always writes a.txt in the project folder, overwriting it, and returns the file so that
		// tests can delete it or read it back.
		java.io.File file = new java.io.File(m_dir, "a.txt");
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** The first session, connected with the options, in the new project Proj1. */
	private void open(String options)
	{
		m_first.execute("connect Administrator:secret@localhost:" + m_port + " " + options);
		m_first.execute("add-project -name Proj1 -rp " + ROOT + m_dir.getName());
		m_first.execute("set project=Proj1 view=Proj1");
	}

	@Test
	void aChangeOfAnotherSessionReachesTheFirstThroughAnEvent() throws Exception
	{
		// MPX is started before connect, so "mpx = on" finds a broker.
		m_server.startMPX(0);
		m_first.execute("connect Administrator:secret@localhost:" + m_port + " mpx = on");
		m_first.execute("add-project -name Proj1 -rp " + ROOT + m_dir.getName());
		m_first.execute("set project=Proj1 view=Proj1");
		// The second session has MPX off, so its changes reach the first only through the server's
		// events; it sets Proj1 without creating it, since the first session made it.
		m_second.execute("connect Administrator:secret@localhost:" + m_port + " mpx = off");
		m_second.execute("set project=Proj1 view=Proj1");
		write("one\n");
		m_second.execute("add a.txt");
		File.Type type = m_first.getServer().getTypes().FILE;
		// The first file in the first session's current folder, at revision 1 right after the add.
		ViewMember file = m_first.getFolder().getItems(type).getAt(0);
		assertEquals(1, file.getRevisionNumber());

		write("one\ntwo\n");
		m_second.execute("ci -o a.txt");

		// the first session's cache takes the new revision from the event; its file then refreshes
		// from that cache, with no command to the server
		Cache cache = m_first.getView().getViewConfigCacheManager().getViewMemberCacheManager(type).getCache();
		// Waits until the cached data's RevisionNumber equals 2; Integer.valueOf(2).equals also
		// copes with a null entry or value.
		for (int i = 0; i < 100 && !Integer.valueOf(2).equals(((TypedResource.TypedResource_Data)cache.getCached(file.getID())).getByName("RevisionNumber")); i++)
			Thread.sleep(100);	// the event comes on the broker's thread
		// A Vector, so additions from any thread are synchronized.
		List<String> commands = new Vector<>();
		ServerCommandListener listener = new ServerCommandListener()
		{
			public void start(ServerCommandEvent e) { commands.add(e.getCommandName()); }
			public void end(ServerCommandEvent e) {}
			public void error(ServerCommandEvent e) {}
		};
		// Listens only around refresh, so the list holds only refresh's commands; it is removed in
		// finally so the static NetMonitor does not keep it for later tests.
		NetMonitor.addServerCommandListener(listener);
		try
		{
			file.refresh();
		}
		finally
		{
			NetMonitor.removeServerCommandListener(listener);
		}
		assertEquals(2, file.getRevisionNumber());
		// An empty list proves that refresh took revision 2 without any server command.
		assertEquals(List.of(), commands);
	}

	@Test
	void aViewMemberListenerHearsOfAFileAnotherSessionAddsAndChecksIn() throws Exception
	{
		m_server.startMPX(0);
		open("mpx = on");
		List<String> heard = new Vector<>();
		ViewMemberListener listener = new ViewMemberListener()
		{
			public void viewMemberAdded(ViewMemberEvent e) { heard.add("added " + ((File)e.getNewViewMember()).getName()); }
			public void viewMemberChanged(ViewMemberEvent e) { heard.add("changed to " + e.getNewViewMember().getRevisionNumber()); }
			public void viewMemberRemoved(ViewMemberEvent e) { heard.add("removed"); }
		};
		File.Type type = m_first.getServer().getTypes().FILE;
		// Registered before the second session adds the file, so the "added" event is heard; only
		// FILE members are reported.
		m_first.getView().addViewMemberListener(listener, type);
		m_second.execute("connect Administrator:secret@localhost:" + m_port + " mpx = off");
		m_second.execute("set project=Proj1 view=Proj1");
		write("one\n");
		m_second.execute("add a.txt");
		// Waits for the first event before checking in, so "added" is sure to precede "changed".
		for (int i = 0; i < 100 && heard.isEmpty(); i++)
			Thread.sleep(100);	// the events come on the listener's queue
		write("one\ntwo\n");
		m_second.execute("ci -o a.txt");
		for (int i = 0; i < 100 && heard.size() < 2; i++)
			Thread.sleep(100);
		// The exact list and order: one add, then one change to revision 2.
		assertEquals(List.of("added a.txt", "changed to 2"), heard);
	}

	@Test
	void coBringsTheCheckedInBytesThroughTheCacheAgent() throws Exception
	{
		int agent = m_server.startCacheAgent(0);
		// The agent's port comes from startCacheAgent.
		m_first.execute("connect Administrator:secret@localhost:" + m_port + " cacheAgent @ localhost:" + agent);
		m_first.execute("add-project -name Proj1 -rp " + ROOT + m_dir.getName());
		m_first.execute("set project=Proj1 view=Proj1");
		java.io.File file = write("checked in\nthrough the agent\n");
		byte[] content = Files.readAllBytes(file.toPath());
		m_first.execute("add a.txt");
		// Deleting the working file makes co write it again from the bytes it fetches.
		file.delete();

		String[][] rows = m_first.execute("co -o -vb a.txt");
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
		// Row 1 holds the absolute path, the localized YES text and an empty third column,
		// compared as one joined string.
		assertEquals(file.getAbsolutePath() + "|" + Res.getString("YES") + "|", rows[1][0] + "|" + rows[1][1] + "|" + rows[1][2]);
	}

	@Test
	void mpxOverSmartSocketsFindsTheCacheAgent() throws Exception
	{
		m_server.startMPX(0);
		m_server.startCacheAgent(0);
		// No cacheAgent option is given here, yet co still has to produce the same result row.
		open("mpx = on profile = StandInSmartSockets");
		java.io.File file = write("checked in\n");
		m_first.execute("add a.txt");
		file.delete();

		String[][] rows = m_first.execute("co -o -vb a.txt");
		assertEquals(file.getAbsolutePath() + "|" + Res.getString("YES") + "|", rows[1][0] + "|" + rows[1][1] + "|" + rows[1][2]);
	}

	@Test
	void anAgentThatIsNotThereIsTheConnectsOwnError() throws Exception
	{
		// Opening and closing a socket on port 0 yields a port that was free a moment ago and has
		// nothing listening on it.
		int unused;
		try (ServerSocket s = new ServerSocket(0))
		{
			unused = s.getLocalPort();
		}
		String command = "connect Administrator:secret@localhost:" + m_port + " cacheAgent @ localhost:" + unused;
		RuntimeException e = assertThrows(RuntimeException.class, () -> m_first.execute(command));
		// The whole message is compared: the full command plus "localhost:" and the port.
		assertEquals(Res.formatKey("ILLEGAL_COMMAND_CACHE_AGENT_NOT_FOUND_FMT", new Object[] {command, "localhost:" + unused}), e.getMessage());
	}
}

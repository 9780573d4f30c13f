/*
 * Runs the file jobs against one StandInServer shared by every test of the class, started on port
 * 0 so the port is chosen at start and kept in s_port, with the users Administrator and Bob. A
 * test gets a new project FilesN by pre-incrementing s_projects, while further sessions on the
 * same project reuse the current count. Working folders live under the per-test temp directory,
 * and every session made by session() is recorded so the after-each step disconnects them all,
 * even after a failure. Two tests bypass the commands and check in through the SDK's
 * CheckinManager.
 */
package com.cylavan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylavan.events.CheckinEvent;
import com.cylavan.events.CheckinListener;
import com.cylavan.standin.StandInServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file jobs (add, co, update-status, ci, lck, remove, delete-local, diff, sync) through
 * CommandProcessors against the stand-in server, started in process on a free port. Each test
 * has its own project; each command names its working folder (work/ or other/ in the test's
 * folder) with -rp, since add-project takes a value starting with "/" for an option.
 */
class FileJobsTest
{
	private static StandInServer s_server;
	private static int s_port;
	/**
	 * Project counter; incremented before use for a new project and read without incrementing to
	 * join the latest one.
	 */
	private static int s_projects;
	@TempDir
	Path m_dir;
	/**
	 * JUnit makes a new instance per test method, so this list holds only the current test's
	 * sessions.
	 */
	private final List<CommandProcessor> m_processors = new ArrayList<>();

	@BeforeAll
	static void startServer() throws Exception
	{
		s_server = new StandInServer("Administrator", "secret");
		s_server.addUser("Bob", "bobs");
		// start(0) returns the port actually bound, which every connect string uses.
		s_port = s_server.start(0);
	}

	@AfterAll
	static void stopServer()
	{
		s_server.stop();
	}

	@AfterEach
	void disconnect()
	{
		for (CommandProcessor p : m_processors)
			p.execute("disconnect");
	}

	/** A session of the user in the view of the project, made first (with that root working folder) when root is given. */
	private CommandProcessor session(String user, String project, String root)
	{
		CommandProcessor p = new CommandProcessor();
		m_processors.add(p);
		p.execute("connect " + user + "@localhost:" + s_port);
		// A null root means the project already exists and the session only selects it.
		if (root != null)
			p.execute("add-project -name " + project + " -rp " + root);
		p.execute("set project=" + project + " view=" + project);
		return p;
	}

	/** A new project with the given text files in its working folder, added. */
	private CommandProcessor projectWith(String... namesAndTexts) throws Exception
	{
		CommandProcessor p = session("Administrator:secret", "Files" + ++s_projects, "work");
		// Names and texts come in pairs; an odd count reads past the end at i + 1 and throws.
		for (int i = 0; i < namesAndTexts.length; i += 2)
			write("work", namesAndTexts[i], namesAndTexts[i + 1]);
		// An empty rest adds every file in the working folder.
		run(p, "add", "work", "");
		return p;
	}

	/** Runs the command in the working folder: the verb, -rp and the folder's path, the rest. */
	private String[][] run(CommandProcessor p, String verb, String folder, String rest)
	{
		// The folder resolves to an absolute path, e.g. run(p, "co", "other", "-vn 1 a.txt") gives
		// "co -rp <temp>/other -vn 1 a.txt"; with an empty rest the command ends in a space.
		return p.execute(verb + " -rp " + m_dir.resolve(folder) + " " + rest);
	}

	private String fails(CommandProcessor p, String verb, String folder, String rest)
	{
		// assertThrows fails the test itself when the command succeeds.
		return assertThrows(RuntimeException.class, () -> run(p, verb, folder, rest)).getMessage();
	}

	private Path write(String folder, String name, String text) throws Exception
	{
		// Creates the folder first so a first write into other/ or work/ succeeds.
		Files.createDirectories(m_dir.resolve(folder));
		return Files.writeString(m_dir.resolve(folder).resolve(name), text);
	}

	private String read(String folder, String name) throws Exception
	{
		return Files.readString(m_dir.resolve(folder).resolve(name));
	}

	/** The first column (the file names) of the rows after the header. */
	private static List<String> names(String[][] rows)
	{
		List<String> names = new ArrayList<>();
		// Starts at 1 to skip the header row.
		for (int i = 1; i < rows.length; i++)
			names.add(rows[i][0]);
		// Sorted in natural order so the assertions do not depend on the server's order.
		names.sort(null);
		return names;
	}

	@Test
	void addPutsFilesInTheFolderCoBringsThemBackAndUpdateStatusTellsTheirStatus() throws Exception
	{
		CommandProcessor p = session("Administrator:secret", "Files" + ++s_projects, "work");
		write("work", "a.txt", "alpha\n");
		write("work", "c.txt", "gamma\n");
		// Zero bytes, 0xff, LF and CR together check that checkout returns binary content byte for
		// byte.
		byte[] binary = {0, 1, 2, (byte)0xff, 0, '\n', 13};
		Files.write(m_dir.resolve("work/b.bin"), binary);
		assertEquals(List.of("a.txt", "b.bin", "c.txt"), names(run(p, "add", "work", "")));

		// Same project (no increment) and no root, so this session only selects it and works in
		// other/.
		CommandProcessor other = session("Administrator:secret", "Files" + s_projects, null);
		run(other, "co", "other", "");
		assertEquals("alpha\n", read("other", "a.txt"));
		assertArrayEquals(binary, Files.readAllBytes(m_dir.resolve("other/b.bin")));

		// Prepares three distinct states in other/: a.txt changed locally, b.bin deleted locally,
		// c.txt made out of date by the checkin from work.
		write("other", "a.txt", "alpha, changed\n");
		Files.delete(m_dir.resolve("other/b.bin"));
		write("work", "c.txt", "gamma 2\n");
		run(p, "ci", "work", "c.txt");
		// Each filter isolates exactly one of the prepared states.
		assertEquals(List.of("a.txt"), names(run(other, "update-status", "other", "-filter M")));
		assertEquals(List.of("b.bin"), names(run(other, "update-status", "other", "-filter I")));
		assertEquals(List.of("c.txt"), names(run(other, "update-status", "other", "-o -filter O")));
		// In work all three files are current, including c.txt just checked in.
		assertEquals(List.of("a.txt", "b.bin", "c.txt"), names(run(p, "update-status", "work", "-filter C")));
	}

	/** Codes that an SDK caller or add sets are selected under the names the SDK gives them. */
	@Test
	void enumeratedValuesSetThroughTheSdkSelectUnderTheSdksNames() throws Exception
	{
		CommandProcessor p = session("Administrator:secret", "Files" + ++s_projects, "work");
		write("work", "a.txt", "alpha\n");
		Files.write(m_dir.resolve("work/b.bin"), new byte[] {0, 1, 2, (byte)0xff});
		run(p, "add", "work", "");
		Server s = new Server("localhost", s_port);
		s.logOn("Administrator", "secret");
		// A change request made through the SDK in the project's root folder, with status and
		// platform set from the SDK's enums.
		ChangeRequest cr = ChangeRequest.create(s.findProject("Files" + s_projects).getDefaultView().getRootFolder());
		cr.setSynopsis("hangs");
		cr.setStatus(ChangeRequest.Status.IN_PROGRESS);
		cr.setPlatform(ChangeRequest.Platform.UNIX);
		cr.update();
		s.disconnect();
		CommandProcessor other = session("Administrator:secret", "Files" + s_projects, null);
		// Both selects are joined into one string so one assertion checks the display names: Type
		// reads Defect although it was never set, and add's charset detection gave ASCII and
		// Binary.
		assertEquals("[[Synopsis, Type, Status, Platform], [hangs, Defect, In Progress, Unix]]"
			+ "[[Name, Charset, EOL], [a.txt, ASCII, Client Defined], [b.bin, Binary, Client Defined]]",
			Arrays.deepToString(other.execute("select Synopsis , Type , Status , Platform from ChangeRequest"))
			+ Arrays.deepToString(other.execute("select Name , Charset , EOL from File order by Name")));
	}

	@Test
	void ciMakesANewRevisionAndCoOfAnOlderRevisionBringsItBack() throws Exception
	{
		CommandProcessor p = projectWith("a.txt", "one\n");
		write("work", "a.txt", "two\n");
		// ci returns the names it checked in; the reason is quoted because it contains spaces.
		assertEquals(List.of("a.txt"), names(run(p, "ci", "work", "-r \"second revision\" a.txt")));

		// -vn 1 fetches the first revision; the following -o overwrites it with the tip.
		run(p, "co", "other", "-vn 1 a.txt");
		assertEquals("one\n", read("other", "a.txt"));
		run(p, "co", "other", "-o a.txt");
		assertEquals("two\n", read("other", "a.txt"));
	}

	@Test
	void ciOfAnUnchangedFileIsRefused() throws Exception
	{
		CommandProcessor p = projectWith("a.txt", "one\n");
		// a.txt is unchanged since add, so the checkin is refused with a message naming it.
		String message = fails(p, "ci", "work", "a.txt");
		assertTrue(message.contains("\"a.txt\" is not modified"), message);
	}

	@Test
	void lckLocksAndUnlocksAndASecondSessionSeesTheLock() throws Exception
	{
		CommandProcessor admin = projectWith("a.txt", "one\n");
		CommandProcessor bob = session("Bob:bobs", "Files" + s_projects, null);
		assertEquals(List.of("a.txt"), names(run(admin, "lck", "work", "-l a.txt")));
		// Bob cannot lock while the administrator holds the lock, until -break takes it over.
		String message = fails(bob, "lck", "other", "-l a.txt");
		assertTrue(message.contains("\"File \"a.txt\"\" could not be locked"), message);

		run(bob, "lck", "other", "-l -break a.txt");
		// After the break the administrator is the one refused, and only Bob's -u lets both
		// sessions unlock.
		message = fails(admin, "lck", "work", "-nel a.txt");
		assertTrue(message.contains("\"a.txt\" is locked by Bob"), message);
		run(bob, "lck", "other", "-u a.txt");
		run(admin, "lck", "work", "-nel a.txt");
		run(bob, "lck", "other", "-nel a.txt");
	}

	@Test
	void removeDeletesFilesOnTheServerAndDeleteLocalDeletesWorkingFiles() throws Exception
	{
		CommandProcessor p = projectWith("a.txt", "one\n", "b.txt", "two\n");
		assertEquals(List.of("a.txt"), names(run(p, "remove", "work", "a.txt")));
		// remove deletes on the server only; the working file stays.
		assertTrue(Files.exists(m_dir.resolve("work/a.txt")));
		assertEquals(List.of("b.txt"), names(run(p, "co", "other", "")));
		assertFalse(Files.exists(m_dir.resolve("other/a.txt")));

		assertEquals(List.of("b.txt"), names(run(p, "delete-local", "work", "b.txt")));
		assertFalse(Files.exists(m_dir.resolve("work/b.txt")));
		assertEquals(List.of("b.txt"), names(run(p, "update-status", "work", "-filter I")));
	}

	@Test
	void diffPrintsTheDifferencesOfAWorkingFileAndItsRevision() throws Exception
	{
		CommandProcessor p = projectWith("a.txt", "one\ntwo\nthree\n");
		write("work", "a.txt", "one\n2\nthree\n");
		// The diff output arrives in the first row, its first field the file name; joining the
		// fields lets the marked lines be searched.
		String[][] rows = run(p, "diff", "work", "a.txt");
		String out = String.join("|", rows[0]);
		assertEquals("a.txt", rows[0][0]);
		assertTrue(out.contains("-    2       |two") && out.contains("+          2 |2"), out);
	}

	@Test
	void anOutputFilePathIsDecodedOnce() throws Exception
	{
		CommandProcessor p = projectWith("a.txt", "alpha\n");
		// %25 decodes to %, so one decode gives out%41.txt; the assertion shows no second decode
		// was applied.
		run(p, "update-status", "work", "-ofp " + m_dir.resolve("out%2541.txt"));
		assertTrue(Files.exists(m_dir.resolve("out%41.txt")));
	}

	@Test
	void aStreamCheckinWithAListenerChecksInTheStreamsContent() throws Exception
	{
		CommandProcessor p = projectWith("a.txt", "alpha\n");
		Server s = new Server("localhost", s_port);
		s.logOn("Administrator", "secret");
		try
		{
			View view = s.findProject("Files" + s_projects).getDefaultView();
			// a.txt is the only file, so it is item 0 of the root folder's files.
			File a = (File)view.getRootFolder().getItems(s.getTypes().FILE).getAt(0);
			CheckinOptions options = new CheckinOptions(view);
			// Forced so the streamed content is checked in regardless of the working file's
			// status.
			options.setForceCheckin(true);
			CheckinManager manager = view.createCheckinManager(options);
			// An empty listener, so the test shows a registered listener does not stop the
			// stream's content from being checked in.
			manager.addCheckinListener(new CheckinListener()
			{
				public void startFile(CheckinEvent e) {}
				public void notifyProgress(CheckinEvent e) {}
			});
			manager.checkinFrom(a, new ByteArrayInputStream("beta\n".getBytes(StandardCharsets.UTF_8)));
			manager.commit();
		}
		finally
		{
			s.disconnect();
		}
		// Checking out afresh shows the stream's content, not the working file's, became the new
		// revision.
		run(p, "co", "other", "-o a.txt");
		assertEquals("beta\n", read("other", "a.txt"));
	}

	/**
	 * sync reads the working folder from the view, so this project's root working folder is
	 * relative to the current folder (target/file-jobs/...).
	 */
	@Test
	void syncChecksInWhatChangedInTheWorkspaceAndChecksOutWhatChangedInTheView() throws Exception
	{
		String project = "Files" + ++s_projects;
		// Relative to the current folder, so sync finds the same path the view stores.
		Path root = Path.of("target", "file-jobs", project);
		Files.createDirectories(root);
		Files.writeString(root.resolve("a.txt"), "one\n");
		CommandProcessor p = session("Administrator:secret", project, root.toString());
		// No -rp: add uses the project's root working folder set when it was made.
		p.execute("add a.txt");

		Files.writeString(root.resolve("a.txt"), "one, changed\n");
		String[][] rows = p.execute("sync view");
		// Only a.txt changed, so sync gives one row; fields 0, 2 and 3 are the item, the action
		// and the reason.
		assertEquals(1, rows.length);
		assertEquals(List.of("File \"a.txt\"", "Checkin", "Modified in workspace"), List.of(rows[0][0], rows[0][2], rows[0][3]));

		CommandProcessor other = session("Administrator:secret", project, null);
		run(other, "co", "other", "");
		write("other", "a.txt", "two\n");
		run(other, "ci", "other", "a.txt");
		// A new session, so sync sees the view's change made from other/ and brings it into the
		// root folder.
		rows = session("Administrator:secret", project, null).execute("sync workspace");
		assertEquals(List.of("File \"a.txt\"", "Checkout", "Modified in view"), List.of(rows[0][0], rows[0][2], rows[0][3]));
		assertEquals("two\n", Files.readString(root.resolve("a.txt")));
	}

	@Test
	void aCheckinOnAServerWithAnInactivityTimeoutKeepsItAliveUntilItEnds() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			f.write("a.txt", "alpha\n");
			f.run("add a.txt");
			ServerAdministration admin = f.processor.getServer().getAdministration();
			ServerConfiguration config = admin.getConfiguration();
			// A nonzero inactivity timeout set through the administration API before the
			// checking-in connection is made.
			config.setInactivityTimeout(1800);
			admin.setConfiguration(config);
			Server s = f.connect();
			View view = s.findProject("Proj1").getDefaultView();
			File a = (File)view.getRootFolder().getItems(s.getTypes().FILE).getAt(0);
			CheckinOptions options = new CheckinOptions(view);
			options.setForceCheckin(true);
			CheckinManager manager = view.createCheckinManager(options);
			List<Boolean> keptAlive = new ArrayList<>();
			manager.addCheckinListener(new CheckinListener()
			{
				// Records whether keep-alive is on at each listener event during the checkin.
				public void startFile(CheckinEvent e) { keptAlive.add(s.isKeepAliveEnabled()); }
				public void notifyProgress(CheckinEvent e) { keptAlive.add(s.isKeepAliveEnabled()); }
			});
			manager.checkinFrom(a, new ByteArrayInputStream("beta\n".getBytes(StandardCharsets.UTF_8)));
			manager.commit();
			// No event may see keep-alive off, and after commit it must be off again.
			assertFalse(keptAlive.contains(false), keptAlive.toString());
			assertFalse(s.isKeepAliveEnabled());
			s.disconnect();
		}
	}
}

/*
 * Every test gets a fresh StandInFixture from the @BeforeEach method, and the @AfterEach method
 * closes it even after a failure. m_f.run executes one command line and returns its rows. For most
 * commands the first row is a header, so a row count includes it, but diff returns data rows only.
 * Tests that need server-side state the command line cannot make use a separate SDK connection
 * from m_f.connect() and close it before going on. Tests that disconnect the processor reconnect
 * it before they end.
 */
package com.cylavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Command-line paths the job tests do not take: recursion over new files, an exclude pattern
 * file, a label that lacks a file of the view, -ro/-rw, delete-local at an unknown label, the rows
 * of delete, add-project with -is, the cache agent's monitor log, and diff with a status filter
 * or beside a file not yet in the view, or with -o and -i (ignore case), a file command's project
 * after -p unquoted and its -encrypt/-cmp, a process item given to add and ci (a change request
 * ci marks, a path with a wrong root folder), a file's status and folder worked out by the client,
 * and the folders of a where clause.
 */
class CommandLinePathsTest
{
	/**
	 * This field is replaced before each test and closed after each one, so no test sees another's
	 * files or server state.
	 */
	private StandInFixture m_f;

	@BeforeEach
	void start() throws Exception
	{
		m_f = new StandInFixture();
	}

	@AfterEach
	void stop() throws Exception
	{
		m_f.close();
	}

	/** a.txt in the root folder, b.txt in its subfolder S1 (in the view), both new. */
	private void newFilesInTwoFolders() throws Exception
	{
		m_f.run("add-folder -name S1");
		// The on-disk directory S1 mirrors the server folder S1, so b.txt written into it belongs
		// to that folder when commands recurse.
		Files.createDirectories(m_f.dir.resolve("S1"));
		m_f.write("a.txt", "a\n");
		m_f.write("S1/b.txt", "b\n");
		m_f.run("set project=Proj1 view=Proj1");
	}

	@Test
	void recursiveStatusAndAddTakeEachNewFileOnce() throws Exception
	{
		newFilesInTwoFolders();
		// The three rows are the header plus a.txt and b.txt. After the add, -filter C still gives
		// three rows, so the recursion took each file exactly once.
		assertEquals(3, m_f.run("update-status -is").length, "a header and a.txt, b.txt");
		m_f.run("add -is");
		assertEquals(3, m_f.run("update-status -is -filter C").length, "a header and a.txt, b.txt");
	}

	@Test
	void coLeavesOutTheFilesOfAnExcludePatternFile() throws Exception
	{
		newFilesInTwoFolders();
		m_f.run("add -is");
		Files.writeString(m_f.dir.resolve("excl.lst"), "a.txt\n");
		// "-exclude @" reads its patterns from the named file. excl.lst lists a.txt, so the fresh
		// tree gets only S1/b.txt.
		m_f.run("co -rp " + m_f.root() + "/fresh -is -exclude @ " + m_f.root() + "/excl.lst");
		assertFalse(Files.exists(m_f.dir.resolve("fresh/a.txt")));
		assertTrue(Files.exists(m_f.dir.resolve("fresh/S1/b.txt")));
	}

	@Test
	void aFileOutsideTheLabelGetsAFullVerboseRow() throws Exception
	{
		m_f.write("a.txt", "a\n");
		m_f.run("add");
		m_f.run("label -nl L1");
		m_f.write("d.txt", "d\n");
		m_f.run("add d.txt");
		// d.txt was added after L1 was made, so it is not in the label. Its verbose row must still
		// have every cell filled.
		String[][] rows = m_f.run("co -o -vl L1 -vb");
		for (String[] row : rows)
			assertFalse(Arrays.asList(row).contains(null), Arrays.toString(row));
	}

	@Test
	void lckRoMakesTheWorkingFileReadOnlyAndRwWritable() throws Exception
	{
		m_f.write("a.txt", "a\n");
		m_f.run("add");
		m_f.run("lck -l a.txt");
		// The file is locked first so that -u has a lock to release. -ro and -rw then set the
		// working file's mode on that unlock.
		m_f.run("lck -u -ro a.txt");
		assertFalse(ownerMayWrite("a.txt"));
		m_f.run("lck -u -rw a.txt");
		assertTrue(ownerMayWrite("a.txt"));
	}

	/** Read off the file's mode: the tests may run as root, who may write any file. */
	private boolean ownerMayWrite(String name) throws Exception
	{
		return Files.getPosixFilePermissions(m_f.dir.resolve(name)).contains(PosixFilePermission.OWNER_WRITE);
	}

	@Test
	void deleteLocalAtAnUnknownLabelSaysTheLabelDoesNotExist()
	{
		RuntimeException e = assertThrows(RuntimeException.class, () -> m_f.run("delete-local -cfgl NOPE"));
		// The message must name the missing label in quotes.
		assertTrue(e.getMessage().contains("\"NOPE\" does not exist"), e.getMessage());
	}

	@Test
	void deleteRowsTellWhoDeletedAndWhen()
	{
		m_f.run("insert into ChangeRequest ( Synopsis , Severity ) values ( crash , 2 )");
		// Row 0 is the header. In the first data row, column 1 holds the user who deleted the item
		// and column 2 a non-empty time.
		String[] row = m_f.run("delete ChangeRequest")[1];
		assertEquals("Administrator", row[1]);
		assertFalse(row[2].isEmpty());
	}

	@Test
	void addProjectWithSubfoldersChecksInTheCurrentFoldersSubfolders() throws Exception
	{
		Files.createDirectories(m_f.dir.resolve("N1"));
		m_f.run("add-project -name Proj2 -rp proj2 -is");
		// N1 exists only on disk, in the current folder, before add-project runs. -is turns it
		// into the new view's first subfolder.
		assertEquals("N1", m_f.peek(v -> v.getRootFolder().getSubFolders()[0].getName()));
	}

	@Test
	void theMonitorLogsAgentContentAsFileContent() throws Exception
	{
		int agent = m_f.server.startCacheAgent(0);
		m_f.run("disconnect");
		// The processor reconnects through the cache agent started on its own port, so the
		// checkout below fetches content through the agent, whose monitor log is then read.
		m_f.run("connect Administrator:secret@localhost:" + m_f.port + " cacheAgent @ localhost:" + agent);
		m_f.run("set project=Proj1 view=Proj1");
		m_f.write("a.txt", "a\n");
		m_f.run("add");
		m_f.run("monitor start ca -ofp " + m_f.root() + "/monitor.log");
		m_f.run("co -o");
		m_f.run("monitor stop");
		assertTrue(m_f.read("monitor.log").contains(" content  ID: "), m_f.read("monitor.log"));
	}

	@Test
	void diffFiltersByTheWorkingStatusAndPassesOverANewFile() throws Exception
	{
		m_f.write("a.txt", "a\n");
		m_f.run("add");
		m_f.write("a.txt", "a\nlocal change\n");
		m_f.write("c.txt", "c\n");
		// The filter keeps only a.txt, the modified file. c.txt was never added, so plain diff
		// also returns the single row for a.txt.
		String[][] modified = m_f.run("diff -filter M");
		assertEquals(1, modified.length, "a.txt");
		assertEquals("a.txt", modified[0][0]);
		assertEquals(1, m_f.run("diff").length, "a.txt; c.txt is not in the view");
	}

	@Test
	void diffTakesIAsIgnoreCaseBesideO() throws Exception
	{
		m_f.write("a.txt", "a\n");
		m_f.run("add");
		m_f.write("a.txt", "A\n");
		assertEquals("0", m_f.run("diff -o -i a.txt")[0][8], "no differences but of case");
	}

	@Test
	void aFileCommandTakesItsProjectUnquotedAfterP() throws Exception
	{
		m_f.write("a.txt", "a\n");
		m_f.run("add");
		m_f.run("disconnect");
		String p = "-p Administrator:secret@localhost:" + m_f.port + "/Proj1/Proj1";
		// The unquoted -p spec carries user, password, host, port, project and view, and is enough
		// for a file command to connect on its own.
		assertEquals("[[Name, Description], [a.txt, ]]", Arrays.deepToString(m_f.run("update-status " + p)));
		RuntimeException e = assertThrows(RuntimeException.class, () -> m_f.run("update-status -p localhost:" + m_f.port + "/Proj1/Proj1"));
		// This -p spec has no user part. It must fail with a readable error, not an index error
		// from parsing a spec with fewer parts.
		assertFalse(e.getMessage().contains("ArrayIndexOutOfBounds"), e.getMessage());
		m_f.run("connect Administrator:secret@localhost:" + m_f.port);
	}

	@Test
	void aFileCommandConnectingThroughPEncryptsAndCompressesAsAsked()
	{
		m_f.run("disconnect");
		m_f.run("update-status -p \"Administrator:secret@localhost:" + m_f.port + "/Proj1/Proj1\" -encrypt = RC2_CBC -cmp");
		Server s = m_f.connect();
		String log = s.getAdministration().getLog();
		s.disconnect();
		// The separate connection reads the server log, where the project open made through -p is
		// tagged as both compressed and encrypted.
		assertTrue(log.contains("SRVR_CMD_PROJECT_OPEN (compressed) (encrypted) -> ok"), log);
		m_f.run("connect Administrator:secret@localhost:" + m_f.port);
	}

	/**
	 * A project that wants a process item for each check-in takes a change request or a task in
	 * their active states; -mark sets the item to its closed state.
	 */
	@Test
	void addAndCiTakeTheProcessItemTheProjectRequires() throws Exception
	{
		m_f.run("insert into ChangeRequest ( Synopsis ) values ( crash )");
		m_f.run("insert into Task ( StTaskName ) values ( build )");
		Server s = m_f.connect();
		Project project = s.findProject("Proj1");
		project.setProcessItemRequired(true);
		for (Item.Type type : new Item.Type[] {s.getTypes().CHANGE_REQUEST, s.getTypes().TASK})
			for (EnumeratedValue state : type.getStatusProperty().getValues())
				project.setActiveProcessItemStateEnabled(state, true);
		// The project settings are changed through the SDK. The processor then disconnects and
		// reconnects so the command line reads the project with them.
		project.update();
		s.disconnect();
		m_f.run("disconnect");
		m_f.run("connect Administrator:secret@localhost:" + m_f.port);
		m_f.run("set project=Proj1 view=Proj1");
		m_f.write("a.txt", "a\n");
		RuntimeException e = assertThrows(RuntimeException.class, () -> m_f.run("add a.txt"));
		assertTrue(e.getMessage().contains("process item is required"), e.getMessage());
		// Once -cr names an item, the same add that was refused above goes through.
		assertEquals("[[Name, Description], [a.txt, ]]", Arrays.deepToString(m_f.run("add -cr Proj1/1 a.txt")));
		m_f.write("a.txt", "a 2\n");
		m_f.run("ci -task Proj1/1 -mark a.txt");
		// -mark moves the task to its closed state, which reads as "Finished".
		assertEquals("Finished", m_f.run("select StTaskStatus from Task")[1][0]);
	}

	/**
	 * ci -cr -mark (which always makes a change package) gives the change request back to the user
	 * who entered it and attaches the check-in's changes to the package as a .vcmx file.
	 */
	@Test
	void ciMarkingAChangeRequestGivesItBackToItsAuthorAndAttachesTheChangesToThePackage() throws Exception
	{
		m_f.server.addUser("Bob", "bobs");
		m_f.run("insert into ChangeRequest ( Synopsis , Status ) values ( crash , 1 )");
		m_f.run("update ChangeRequest set Responsibility = 3 where folder = Proj1");	// 3: Bob
		m_f.write("a.txt", "a\n");
		m_f.run("add a.txt");
		m_f.write("a.txt", "a 2\n");
		m_f.run("ci -cr Proj1/1 -mark -r m a.txt");
		assertEquals("[[Status, Responsibility], [Fixed, Administrator]]", Arrays.deepToString(m_f.run("select Status , Responsibility from ChangeRequest")));
		assertEquals("[.vcmx]", m_f.peek(v -> {
			List<String> attached = new ArrayList<>();
			for (Object cp : v.getChangePackages().toArray())
				for (Content a : ((ChangePackage)cp).getAttachments())
					attached.add(a.getName().substring(a.getName().lastIndexOf('.')));
			return attached.toString();
		}));
	}

	@Test
	void aProcessItemPathWithAWrongRootFolderIsAHierarchyNotFound() throws Exception
	{
		// The root folder in this path does not match, so ci fails on the path before it touches
		// any file.
		RuntimeException e = assertThrows(RuntimeException.class, () -> m_f.run("ci -cr Proj1/Proj1/Wrong/1 -r x a.txt"));
		assertTrue(e.getMessage().contains("hierarchy could not be found"), e.getMessage());
	}

	@Test
	void aFilesStatusAndFolderAreWorkedOutFromItsWorkingFile() throws Exception
	{
		newFilesInTwoFolders();
		m_f.write("c.txt", "c\n");
		m_f.run("add -is");
		m_f.write("a.txt", "a\nlocal change\n");
		Files.delete(m_f.dir.resolve("c.txt"));
		Server s = m_f.connect();
		File.Type files = s.getTypes().FILE;
		// A server-side filter F with the Name and Status columns is saved so that update-status
		// -pf F can use it after the reconnect below.
		Filter f = new Filter(files, "F", Filter.Context.SERVER, true);
		f.appendColumn(files.getProperties().find("Name"), 120);
		f.appendColumn(files.getProperties().find("Status"), 60);
		f.update();
		s.disconnect();
		// a fresh connection, as a new program start has it
		m_f.run("disconnect");
		m_f.run("connect Administrator:secret@localhost:" + m_f.port);
		m_f.run("set project=Proj1 view=Proj1");
		// Status comes from each working file. a.txt was edited, so it reads Modified. b.txt is
		// unchanged, so it reads Current. c.txt was deleted from disk, so it reads Missing. Folder
		// gives each file's folder.
		String[][] rows = m_f.run("select Name, Status, Folder from File");
		// The sort starts at index 1 so the header row stays first while the file rows are ordered
		// by name.
		Arrays.sort(rows, 1, rows.length, (x, y) -> x[0].compareTo(y[0]));
		assertEquals("[[Name, Status, Folder], [a.txt, Modified, Proj1], [b.txt, Current, S1], [c.txt, Missing, Proj1]]",
				Arrays.deepToString(rows));
		// The header follows the saved filter's two columns, and -filter M keeps only the modified
		// file.
		assertEquals("[[Name, Status], [a.txt, Modified]]", Arrays.deepToString(m_f.run("update-status -pf F -filter M")));
	}

	@Test
	void aWhereClauseTakesEachFoldersRecurseFlagAndItsFullPath()
	{
		m_f.run("add-folder -name F1");
		m_f.run("add-folder -name F2");
		m_f.run("set project=Proj1 view=Proj1 folderHierarchy=F1");
		m_f.run("add-folder -name Sub");
		m_f.run("insert into ChangeRequest ( Synopsis , Severity ) values ( one , 2 )");
		m_f.run("set project=Proj1 view=Proj1 folderHierarchy=F1/Sub");
		m_f.run("insert into ChangeRequest ( Synopsis , Severity ) values ( two , 2 )");
		// Change request 1 lies in F1 and requests 2 and 3 in F1/Sub.
		m_f.run("insert into ChangeRequest ( Synopsis , Severity ) values ( three , 2 )");
		m_f.run("disconnect");
		m_f.run("connect Administrator:secret@localhost:" + m_f.port);
		m_f.run("set project=Proj1 view=Proj1");
		String select = "select ChangeNumber from ChangeRequest where folder = ";
		// recurse takes F1 and its subfolder, so all three requests match.
		assertEquals("[[ChangeNumber], [1], [2], [3]]", Arrays.deepToString(m_f.run(select + "F1 recurse order by ChangeNumber")));
		// F2 holds no requests, so the or only adds F1's own request.
		assertEquals("[[ChangeNumber], [1]]", Arrays.deepToString(m_f.run(select + "F1 or folder = F2")));
		// A full path with a trailing slash names a single folder without recursion: Proj1/F1/
		// gives request 1 alone, and Proj1/F1/Sub/ gives 2 and 3.
		assertEquals("[[ChangeNumber], [1]]", Arrays.deepToString(m_f.run(select + "Proj1/F1/")));
		assertEquals("[[ChangeNumber], [2], [3]]", Arrays.deepToString(m_f.run(select + "Proj1/F1/Sub/ order by ChangeNumber")));
	}

	@Test
	void addProjectWithSubfoldersConnectingThroughSOnlyIsRefusedBeforeTheProjectIsMade()
	{
		m_f.run("disconnect");
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> m_f.run("add-project -name Proj2 -rp proj2 -is -s \"Administrator:secret@localhost:" + m_f.port + "\""));
		assertTrue(e.getMessage().contains("the server and view have not been set"), e.getMessage());
		m_f.run("connect Administrator:secret@localhost:" + m_f.port);
		Server s = m_f.connect();
		Project made = s.findProject("Proj2");
		s.disconnect();
		// The lookup is done after disconnecting, and null means the refused command left no Proj2
		// behind.
		assertNull(made);
	}
}

/*
 * Runs the label commands of CommandProcessor against a StandInServer and checks each result
 * through a second, freshly logged-on Server, so only what the server stored counts. Each test
 * gets a new server on a free port, a new processor, a temporary project folder under target, and
 * the project Proj1 with its view set as current. The order matters: connect, then add-project,
 * then set, since the later commands act on the connected server and current view. Teardown
 * disconnects, stops the server and deletes the folder. Helpers read and write files in that
 * folder, and peek opens a separate session that it always closes.
 */
package com.cylavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cylavan.standin.StandInServer;

/**
 * The label jobs (label, remove-label, apply-label, detach-label, co by label) through the
 * CommandProcessor against the stand-in server, each from a new project of the program's start,
 * and the SDK's label calls that no command reaches.
 */
class LabelJobsTest
{
	/** The project's root folder, under target: the command line takes paths relative to the working directory, not above it. */
	private Path m_dir;
	/**
	 * Started on port 0 for each test; m_port holds the port actually bound, used both by connect
	 * and by peek.
	 */
	private StandInServer m_server;
	private int m_port;
	/**
	 * Holds the session state (connection, current project and view) across every run call within
	 * one test.
	 */
	private CommandProcessor m_processor;

	@BeforeEach
	void start() throws Exception
	{
		m_server = new StandInServer("Administrator", "secret");
		m_port = m_server.start(0);
		m_processor = new CommandProcessor();
		run("connect Administrator:secret@localhost:" + m_port);
		// createDirectories first, so createTempDirectory has an existing parent; the prefix gives
		// each test its own uniquely named folder.
		m_dir = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "label-jobs");
		run("add-project -name Proj1 -rp " + root());
		run("set project=Proj1 view=Proj1");
	}

	@AfterEach
	void stop() throws Exception
	{
		// Disconnects while the server is still listening, so the session logs off before the
		// server goes away.
		run("disconnect");
		m_server.stop();
		try (Stream<Path> paths = Files.walk(m_dir))
		{
			// Reverse order puts children before their parents, since a folder is deleted only
			// once it is empty; the boolean result of delete is ignored.
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	private String root()
	{
		// Swaps backslashes for forward slashes, so the path put into a command line has one form
		// whatever the platform separator.
		return m_dir.toString().replace('\\', '/');
	}

	private String[][] run(String command)
	{
		return m_processor.execute(command);
	}

	private void write(String name, String text) throws Exception
	{
		Files.write(m_dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(m_dir.resolve(name)), StandardCharsets.UTF_8);
	}

	/** What another client, logged on anew, finds in the project's view. */
	private <T> T peek(Function<View, T> f)
	{
		// A Server separate from the processor's, so reads reflect server state rather than
		// anything the processor holds.
		Server server = new Server("localhost", m_port);
		server.logOn("Administrator", "secret");
		try
		{
			return f.apply(server.findProject("Proj1").getDefaultView());
		}
		finally
		{
			server.disconnect();
		}
	}

	/** The view's live labels: "name|description|revision|locked|build". */
	private List<String> labels()
	{
		return peek(view -> {
			List<String> out = new ArrayList<>();
			// The list keeps the order of getActiveLabels, so assertEquals also checks the order
			// of the labels.
			for (Label l : view.getActiveLabels())
				out.add(l.getName() + "|" + l.getDescription() + "|" + l.isRevisionLabel() + "|" + l.isLocked() + "|" + l.isBuildLabel());
			return out;
		});
	}

	/** The ID of the file in the root folder. */
	private int id(String name)
	{
		return peek(view -> {
			// Scans only the files directly in the root folder; returns -1 when no file has that
			// name.
			for (File f : (File[])view.getRootFolder().getItems(view.getServer().getTypes().FILE).toArray(new File[0]))
				if (f.getName().equals(name))
					return f.getID();
			return -1;
		});
	}

	@Test
	void labelCreatesViewAndRevisionLabels()
	{
		// Expected strings below: with no -d, the description comes back as the name, and -r -f
		// yields a revision label that is reported locked.
		run("label -nl Build1 -d \"nightly build\" -b");
		run("label -nl Rev1 -r -f");
		assertEquals(Arrays.asList("Build1|nightly build|false|false|true", "Rev1|Rev1|true|true|false"), labels());
	}

	@Test
	void removeLabelDeletesTheLabel()
	{
		run("label -nl L1");
		run("label -nl L2 -r -f");
		// Only L1 remains, although L2 was created with -r -f.
		run("remove-label -lbl L2");
		assertEquals(Arrays.asList("L1|L1|false|false|false"), labels());
	}

	@Test
	void aLabelThatDoesNotExistIsTheCommandsOwnError()
	{
		run("label -nl L1");
		run("remove-label -lbl L1");
		// Removing the same label a second time must throw; only the end of the message is
		// checked, since the processor adds its own prefix.
		RuntimeException e = assertThrows(RuntimeException.class, () -> run("remove-label -lbl L1"));
		assertTrue(e.getMessage().endsWith("the label \"L1\" does not exist."), e.getMessage());
	}

	@Test
	void applyLabelAttachesTheFilesAndCoByTheLabelBringsThemBack() throws Exception
	{
		write("a.txt", "one");
		run("add");
		// Rel1 is made before the check-in and attached to a.txt's current revision ("one"); row 1
		// of the result names the file it attached to.
		run("label -nl Rel1 -r");
		assertEquals("a.txt", run("apply-label -lbl Rel1")[1][0]);
		// View1 is created before ci, so checking out by it later yields "one", the content at the
		// time the label was made.
		run("label -nl View1");
		write("a.txt", "two");
		run("ci");
		// -o overwrites the working file. Rel1 yields "one", a plain co yields the tip "two", and
		// View1 yields "one" again.
		run("co -o -vl Rel1");
		assertEquals("one", read("a.txt"));
		run("co -o");
		assertEquals("two", read("a.txt"));
		run("co -o -vl View1");
		assertEquals("one", read("a.txt"));
	}

	@Test
	void detachLabelDetachesTheSelectedFiles() throws Exception
	{
		write("a.txt", "a1");
		write("b.txt", "b1");
		run("add");
		run("label -nl Rel1 -r");
		run("apply-label -lbl Rel1");
		write("a.txt", "a2");
		write("b.txt", "b2");
		run("ci");
		// The ID file lists one ID per line; only a.txt is listed, so only a.txt loses Rel1.
		// Checking out by Rel1 then leaves a.txt at a2, while b.txt still comes back as b1.
		write("ids.txt", id("a.txt") + "\n");
		assertEquals("a.txt", run("detach-label -lbl Rel1 -ifp " + root() + "/ids.txt")[1][0]);
		run("co -o -vl Rel1");
		assertEquals("a2", read("a.txt"));
		assertEquals("b1", read("b.txt"));
	}

	/** The view's file with that name. */
	private static File file(View view, String name)
	{
		// Same scan as id, but on a given view, and returns null when the file is absent.
		for (File f : (File[])view.getRootFolder().getItems(view.getServer().getTypes().FILE).toArray(new File[0]))
			if (f.getName().equals(name))
				return f;
		return null;
	}

	/** The names of the labels attached to a.txt, b.txt and the folder F1, as a new client reads them: "R1||". */
	private String attached()
	{
		// The members are read in order a.txt, b.txt, then the first subfolder; label names are
		// joined by commas within a member and members by "|", so an empty segment means no label.
		return peek(view -> String.join("|", Stream.of(file(view, "a.txt"), file(view, "b.txt"), view.getRootFolder().getSubFolders()[0])
			.map(m -> String.join(",", Stream.of(m.getAttachedLabels()).map(Label::getName).toArray(String[]::new))).toArray(String[]::new)));
	}

	@Test
	void sdkCallsAttachAndDetachALabelAndAMemberListsItsLabels() throws Exception
	{
		write("a.txt", "a1");
		write("b.txt", "b1");
		run("add");
		run("add-folder -name F1");
		run("label -nl R1 -r");
		// peek is used only for its side effect, so the lambda returns null. The change is made in
		// one session and then read by attached in another.
		peek(view -> {
			view.findLabel("R1").attachTo(file(view, "a.txt"));
			return null;
		});
		assertEquals("R1||", attached());
		peek(view -> {
			view.findLabel("R1").detachFrom(file(view, "a.txt"));
			// Attaches R1 to the tip configuration of b.txt and F1 in one call on a collection.
			view.findLabel("R1").attachTo(new ViewMemberCollection(new ViewMember[] {file(view, "b.txt"), view.getRootFolder().getSubFolders()[0]}),
				ViewConfiguration.createTip());
			return null;
		});
		assertEquals("|R1|R1", attached());
		peek(view -> {
			// ITEM_ONLY detaches the folder alone; the expected "|R1|" shows that b.txt keeps R1.
			view.findLabel("R1").detachFrom(view.getRootFolder().getSubFolders()[0], Label.Scope.ITEM_ONLY);
			return null;
		});
		assertEquals("|R1|", attached());
	}

	@Test
	void anUpdatedLabelIsNoLongerModified()
	{
		run("label -nl L1");
		// setDescription marks the label modified; after update, isModified must be false again.
		assertEquals(false, peek(view -> {
			Label l = view.findLabel("L1");
			l.setDescription("x");
			l.update();
			return l.isModified();
		}));
	}
}

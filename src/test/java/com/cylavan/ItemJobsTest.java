/*
 * Tests item queries (insert, select, update, delete) and SDK item types through a fresh
 * StandInServer and CommandProcessor per test. Before each test Proj1 is made and two change
 * requests are inserted, "crash on start" with severity 2 and "typo" with severity 0; after each
 * the session is closed and the server stopped. run uses the main session, elsewhere a new session
 * that sees only what the server stored, and connect an SDK view whose server the caller must
 * disconnect. Further tests cover traces between sprints, stories and tasks, project status
 * mappings, moving tree items and populating item collections.
 */
package com.cylavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.cylavan.standin.StandInServer;

/**
 * The query commands on items (insert, select, update, delete) through the CommandProcessor
 * against the stand-in server, each from a new project of the program's start.
 */
class ItemJobsTest
{
	@TempDir
	java.io.File m_dir;
	private StandInServer m_server;
	private int m_port;
	private CommandProcessor m_processor;

	@BeforeEach
	void start() throws Exception
	{
		m_server = new StandInServer("Administrator", "secret");
		m_port = m_server.start(0);
		m_processor = new CommandProcessor();
		run("connect Administrator:secret@localhost:" + m_port);
		// A relative root working folder; the item tests never touch working files.
		run("add-project -name Proj1 -rp Proj1");
		run("set project=Proj1 view=Proj1");
		run("insert into ChangeRequest ( Synopsis , Severity ) values ( \"crash on start\" , 2 )");
		// A single-word value needs no quotes; severity 2 later reads as High and 0 as Low.
		run("insert into ChangeRequest ( Synopsis , Severity ) values ( typo , 0 )");
	}

	@AfterEach
	void stop()
	{
		run("disconnect");
		m_server.stop();
	}

	private String[][] run(String command)
	{
		return m_processor.execute(command);
	}

	/** Runs the command in a session of its own, which sees only what the server holds. */
	private String[][] elsewhere(String command)
	{
		CommandProcessor p = new CommandProcessor();
		p.execute("connect Administrator:secret@localhost:" + m_port);
		p.execute("set project=Proj1 view=Proj1");
		try
		{
			return p.execute(command);
		}
		finally
		{
			// Disconnects in finally so the extra session is closed even when the command throws.
			p.execute("disconnect");
		}
	}

	/** The rows as lines, their fields joined by "|". */
	private static List<String> lines(String[][] rows)
	{
		List<String> out = new ArrayList<>();
		for (String[] row : rows)
			out.add(String.join("|", row));
		return out;
	}

	/** Saves a public query "HighSeverity" of change requests: Severity = High. */
	private void saveHighSeverityQuery()
	{
		ChangeRequest.Type type = (ChangeRequest.Type)m_processor.getServer().getTypes().find("ChangeRequest");
		EnumeratedProperty severity = (EnumeratedProperty)type.getProperties().find("Severity");
		// Code 2 is the severity that selects as High, so the query matches "crash on start" only.
		QueryPart part = severity.newQueryPart(QueryPart.Relation.EQUAL_TO, 2);
		// update stores the query on the server so a "where query = HighSeverity" clause can find
		// it by name.
		new Query(type, true, "HighSeverity", new QueryNode(QueryNode.AND, new QueryPart[] {part}, null)).update();
	}

	/** Proj1's default view in a new logged-on connection; the caller disconnects its server. */
	private View connect()
	{
		Server s = new Server("localhost", m_port);
		s.logOn("Administrator", "secret");
		return s.findProject("Proj1").getDefaultView();
	}

	/** The class and name of each item of the type in the view's root folder, as "Class:Name". */
	private static String named(View v, String type)
	{
		StringBuilder out = new StringBuilder();
		for (Object o : v.getRootFolder().getItems((Item.Type)v.getServer().getTypes().find(type)).toArray())
			out.append(o.getClass().getSimpleName()).append(':').append(((Item)o).getStringValue(((Item)o).getType().getProperties().find("Name")));
		return out.toString();
	}

	@Test
	void testsTestRunsAndPlansAreCreatedAndReadAsTheirClasses()
	{
		View v = connect();
		com.cylavan.Test test = com.cylavan.Test.create(v.getRootFolder());
		test.setName("login");
		test.update();
		TestRun run = TestRun.create(v.getRootFolder());
		run.setName("nightly");
		run.update();
		Plan plan = Plan.create(v.getRootFolder());
		plan.setName("release");
		plan.update();
		v.getServer().disconnect();
		// A new connection, so the items are read back from the server rather than from objects
		// this test still holds.
		View w = connect();
		assertEquals("Test:login|TestRun:nightly|Plan:release", named(w, "Test") + "|" + named(w, "TestRun") + "|" + named(w, "Plan"));
		w.getServer().disconnect();
	}

	@Test
	void insertCreatesItemsOfTheTypeWithTheValuesGiven()
	{
		run("insert into Task ( StTaskName , StTaskEstimatedHours ) values ( \"write tests\" , 2.5 )");
		// 2.5 hours selects as 02:30:00, and the first task gets number 1.
		assertEquals(Arrays.asList("StTaskNumber|StTaskName|StTaskEstimatedHours", "1|write tests|02:30:00"),
			lines(elsewhere("select StTaskNumber , StTaskName , StTaskEstimatedHours from Task")));
		assertEquals(Arrays.asList("ChangeNumber|Synopsis|Severity", "1|crash on start|High", "2|typo|Low"),
			lines(elsewhere("select ChangeNumber , Synopsis , Severity from ChangeRequest")));
	}

	@Test
	void selectReturnsTheItemsTheWhereClauseSelects() throws Exception
	{
		saveHighSeverityQuery();
		java.io.File out = new java.io.File(m_dir, "out.txt");
		// The file gets the data rows only, with ";" between fields, while the returned rows keep
		// their header.
		String[][] rows = run("select ChangeNumber , Synopsis from ChangeRequest into " + out + " separator ; headers off where query = HighSeverity");
		assertEquals(Arrays.asList("ChangeNumber|Synopsis", "1|crash on start"), lines(rows));
		assertEquals(Arrays.asList("1;crash on start"), Files.readAllLines(out.toPath()));
	}

	@Test
	void aDateQueryTakesAnUnsetDateAsNotSet()
	{
		ChangeRequest.Type type = (ChangeRequest.Type)m_processor.getServer().getTypes().find("ChangeRequest");
		DateProperty due = type.newDateProperty("Due");
		due.update();
		DateTimeProperty seen = type.newDateTimeProperty("Seen");
		seen.update();
		View v = connect();
		Item first = (Item)v.getRootFolder().getItems((Item.Type)v.getServer().getTypes().find("ChangeRequest")).getAt(0);
		// The custom properties are found under Usr_ prefixed names.
		first.setValue(first.getType().getProperties().find("Usr_Due"), new com.cylavan.util.Date(2024, 4, 1));
		first.setValue(first.getType().getProperties().find("Usr_Seen"), new com.cylavan.util.DateTime(2024, 4, 1));
		first.update();
		v.getServer().disconnect();
		QueryPart[] parts = {due.newQueryPart(QueryPart.Relation.LESS_THAN, new com.cylavan.util.Date(2024, 3, 1)),
			seen.newQueryPart(QueryPart.Relation.LESS_THAN, new com.cylavan.util.DateTime(2024, 3, 1))};
		new Query(type, true, "Early", new QueryNode(QueryNode.AND, parts, null)).update();
		// The item whose dates were set is not earlier than the bounds and is left out; typo, with
		// both dates unset, is selected.
		assertEquals(Arrays.asList("Synopsis", "typo"), lines(elsewhere("select Synopsis from ChangeRequest where query = Early")));
	}

	@Test
	void updateChangesThePropertyOfTheSelectedItems()
	{
		saveHighSeverityQuery();
		run("update ChangeRequest set Status = 2 where query = HighSeverity");
		// Status code 2 selects as In Progress, and typo, outside the query, keeps New.
		assertEquals(Arrays.asList("Synopsis|Status", "crash on start|In Progress", "typo|New"),
			lines(elsewhere("select Synopsis , Status from ChangeRequest")));
	}

	@Test
	void deleteRemovesTheSelectedItems()
	{
		saveHighSeverityQuery();
		// Two rows: the header and the one change request the query selects.
		assertEquals(2, run("delete ChangeRequest where query = HighSeverity").length);
		assertEquals(Arrays.asList("Synopsis", "typo"), lines(elsewhere("select Synopsis from ChangeRequest")));
	}

	@Test
	void aPropertyTheTypeDoesNotHaveIsTheCommandsOwnError()
	{
		RuntimeException e = assertThrows(RuntimeException.class, () -> run("update ChangeRequest set Bogus = 1"));
		// The unknown property is reported in the command's own error message.
		assertTrue(e.getMessage().endsWith("invalid property \"Bogus\"."), e.getMessage());
	}

	@Test
	void aStorysTargetReleasesAreSelectedAsViews()
	{
		run("insert into Story ( Name , Risk ) values ( \"story one\" , 101 )");
		// No target release was set, so the column selects empty.
		assertEquals(Arrays.asList("Name|TargetReleases", "story one|"), lines(elsewhere("select Name , TargetReleases from Story")));
	}

	/** A new item of the class in the view's root folder, named. */
	private static Item named(Item item, String name)
	{
		item.setValue(item.getType().getProperties().find("Name"), name);
		item.update();
		return item;
	}

	/** An execution trace from the source to the target. */
	private static void trace(View v, ViewMember source, ViewMember target)
	{
		Trace t = new Trace(v);
		t.setSource(source);
		t.setTarget(target);
		t.setTraceType(Trace.TraceType.EXECUTION);
		t.update();
	}

	@Test
	void storiesAndTasksFollowTheirTraces()
	{
		View v = connect();
		Sprint sprint = (Sprint)named(Sprint.create(v.getRootFolder()), "sprint");
		Story story = (Story)named(Story.create(v.getRootFolder()), "story"), story2 = (Story)named(Story.create(v.getRootFolder()), "story2");
		// The traces run in opposite directions, sprint to story and story2 to sprint; both
		// stories must still find the sprint as their parent.
		trace(v, sprint, story);
		trace(v, story2, sprint);
		// Maps the story status STARTED to the task status IN_PROGRESS and stores it with the
		// project.
		v.getProject().setStatus(Story.Status.STARTED, new Task.Status[] {Task.Status.IN_PROGRESS});
		v.getProject().update();
		Task task = Task.create(v.getRootFolder());
		task.setName("build");
		task.update();
		trace(v, task, story);
		v.getServer().disconnect();
		View w = connect();
		Item.Type stories = (Item.Type)w.getServer().getTypes().find("Story");
		List<String> sprints = new ArrayList<>();
		for (Object o : w.getRootFolder().getItems(stories).toArray())
			sprints.add(((Story)o).getParentSprint() == null ? null : ((Story)o).getParentSprint().getName());
		assertEquals(Arrays.asList("sprint", "sprint"), sprints);
		Task t = (Task)w.getRootFolder().getItems((Item.Type)w.getServer().getTypes().find("Task")).getAt(0);
		// Finishing the story's only task must leave the first story COMPLETED when read in a new
		// connection.
		t.setStatus(Task.Status.FINISHED);
		t.update();
		w.getServer().disconnect();
		View x = connect();
		assertEquals(Story.Status.COMPLETED, ((Story)x.getRootFolder().getItems((Item.Type)x.getServer().getTypes().find("Story")).getAt(0)).getStatus());
		x.getServer().disconnect();
	}

	@Test
	void aSavedNotStartedTaskStatusIsReadBack()
	{
		View v = connect();
		v.getProject().setStatus(Story.Status.NOT_STARTED, new Task.Status[] {Task.Status.IN_PROGRESS});
		v.getProject().update();
		v.getServer().disconnect();
		View w = connect();
		// The mapping saved for NOT_STARTED must come back from the server unchanged.
		assertEquals(Arrays.asList(Task.Status.IN_PROGRESS), Arrays.asList(w.getProject().getStatus(Story.Status.NOT_STARTED)));
		w.getServer().disconnect();
	}

	@Test
	void aTreeItemMovedToAFolderLeavesItsParentItem()
	{
		run("add-folder -name F1");
		View v = connect();
		Story parent = (Story)named(Story.create(v.getRootFolder()), "epic"), child = (Story)named(Story.create(v.getRootFolder()), "part");
		child.moveTo(parent);
		// Moving the child from its parent story into folder F1 must clear its parent: ID -1 and a
		// null parent.
		child.moveTo(v.getRootFolder().getSubFolders()[0]);
		assertEquals("-1|null", child.getParentID() + "|" + child.getParent());
		v.getServer().disconnect();
	}

	@Test
	void populatingItemListsPassesOverANullEntry()
	{
		View v = connect();
		java.util.Vector cols = v.getRootFolder().getItemCollections("ChangeRequest", -1);
		// A null entry appended to the collections; populating must skip it and still fill the
		// real collection with both change requests.
		cols.addElement(null);
		Item_CacheRefCollection.populateItems(cols, null);
		assertEquals(2, ((Item_CacheRefCollection)cols.get(0)).getRefs().length);
		v.getServer().disconnect();
	}
}

/*
 * Exercises the SDK's structure calls (links, traces, attachments, task work and dependencies,
 * revisions, folders, views, projects, class definitions and read marks) against the server the
 * fixture starts in process. Before each test the fixture is built afresh and two change requests
 * are inserted through the command line, so item indices 0 and 1 name them and an item a test
 * creates becomes index 2. Changes go through objects of the fixture processor's view or of a
 * second connection. Every check goes through peek, which logs on anew, so only what the server
 * stored is seen. The item, folder and counts helpers look things up from a view's root folder.
 */
package com.cylavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cylavan.events.TraceEvent;
import com.cylavan.events.TraceListener;
import com.cylavan.util.DateTime;

/**
 * The SDK's jobs on links, traces, attachments, work records and task dependencies against the
 * stand-in server, through the calls a caller makes, each read back through a second connection.
 */
class StructureJobsTest
{
	/**
	 * Made anew for every test in start and closed in stop, so no server, connection or project
	 * folder carries over from one test to the next.
	 */
	private StandInFixture m_f;

	@BeforeEach
	void start() throws Exception
	{
		m_f = new StandInFixture();
		// The two requests every test starts from: found in the order they were made, index 0 is
		// "first" and index 1 is "second".
		m_f.run("insert into ChangeRequest ( Synopsis ) values ( first )");
		m_f.run("insert into ChangeRequest ( Synopsis ) values ( second )");
	}

	@AfterEach
	void stop() throws Exception
	{
		m_f.close();
	}

	/** The items of the class in the view's root folder, in the order they were made. */
	static Item item(View view, String type, int index)
	{
		// The class is looked up by name and cast to Item.Type, so the name must be an item class;
		// getAt picks by position, and the revision test relies on a share made in the root folder
		// counting as the next item.
		return (Item)view.getRootFolder().getItems((Item.Type)view.getServer().getTypes().find(type)).getAt(index);
	}

	private Item cr(int index)
	{
		// Reads through the fixture processor's own view, the session that inserted the items, so
		// edits on these objects come from that connection while peek checks from another.
		return item(m_f.processor.getView(), "ChangeRequest", index);
	}

	@Test
	void linksAreMadeCommentedPinnedAndDeleted()
	{
		// The first request is the parent end and the second the child end; this update stores the
		// new link, and the update below writes the comment and pin onto that same link.
		Link link = new Link(cr(0), cr(1));
		link.update();
		link.setComment("blocks");
		link.pinChild(cr(1));
		link.update();
		// The child end is pinned to the second request's current revision, which is 1 since it
		// was never edited, hence the trailing "|1".
		assertEquals("blocks|" + cr(1).getVMID() + "|1", m_f.peek(v -> {
			Link l = item(v, "ChangeRequest", 0).findLinks()[0];
			return l.getComment() + "|" + l.getChildEndpoint().getVMID() + "|" + l.getChildEndpoint().getRevisionNumber();
		}));
		assertEquals(Integer.valueOf(1), m_f.peek(v -> item(v, "ChangeRequest", 1).findLinks().length));
		link.delete();
		assertEquals(Integer.valueOf(0), m_f.peek(v -> item(v, "ChangeRequest", 0).findLinks().length));
	}

	@Test
	void aLinkFoundFromItsChildsEndIsCommentedPinnedAndDeleted()
	{
		// Made through the first connection, then edited through a second one that finds the link
		// only from the child's end.
		new Link(cr(0), cr(1)).update();
		Server s = m_f.connect();
		View view = s.findProject("Proj1").getDefaultView();
		Link l = item(view, "ChangeRequest", 1).findLinks()[0];
		l.setComment("x");
		// Seen from the second request's end, the item passed is the first request, and the check
		// below reads revision 1 from the parent endpoint of the link another client finds.
		l.pinChild(item(view, "ChangeRequest", 0));
		l.update();
		assertEquals("x|1", m_f.peek(v -> {
			Link k = item(v, "ChangeRequest", 0).findLinks()[0];
			return k.getComment() + "|" + k.getParentEndpoint().getRevisionNumber();
		}));
		l.delete();
		s.disconnect();
		assertEquals(Integer.valueOf(0), m_f.peek(v -> item(v, "ChangeRequest", 0).findLinks().length));
	}

	@Test
	void aLinkPinnedToAnItemRevisionResolvesToThatRevision()
	{
		ChangeRequest first = (ChangeRequest)cr(0);
		first.setSynopsis("first, again");
		first.update();
		first.setSynopsis("first, once more");
		first.update();
		// Insert plus two updates leave the first request at revision 3; this constructor pins the
		// parent at revision 1 and the child at revision 2, so the resolved child must be revision
		// 2 and not the tip.
		new Link(cr(1), 1, first, 2).update();
		assertEquals(Integer.valueOf(2), m_f.peek(v -> item(v, "ChangeRequest", 1).findLinks()[0].getDisembodiedChild().getRevisionNumber()));
	}

	@Test
	void theTraceFinderFindsTracesByTheirEnds()
	{
		Trace trace = new Trace(m_f.processor.getView());
		trace.setSource(cr(0));
		trace.setTarget(cr(1));
		trace.update();
		// Seen from the second request the trace arrives, so TO finds 1 and FROM finds 0.
		assertEquals("1|0", m_f.peek(v -> {
			TraceFinder finder = ((Application)v.getServer().getApplication()).getTraceFinder();
			return finder.getTraces(item(v, "ChangeRequest", 1), TraceFinder.Direction.TO, TraceFinder.PinType.ANY).size()
				+ "|" + finder.getTraces(item(v, "ChangeRequest", 1), TraceFinder.Direction.FROM, TraceFinder.PinType.ANY).size();
		}));
	}

	@Test
	void eachTraceSearchReportsItsOwnProgress()
	{
		// No trace exists here, yet each of the two identical searches must fire tracesFound once
		// and report 1 of 1, not a count that runs on across searches such as 2/2.
		assertEquals("1/1 1/1", m_f.peek(v -> {
			TraceFinder finder = ((Application)v.getServer().getApplication()).getTraceFinder();
			StringBuilder seen = new StringBuilder();
			finder.addListener(new TraceListener() {
				public void tracesFound(TraceEvent te) { seen.append(te.getWorkCompleted() + "/" + te.getTotalWork() + " "); }
				public void errorOccured(TraceEvent te) { }
			});
			finder.getTraces(item(v, "ChangeRequest", 1), TraceFinder.Direction.TO, TraceFinder.PinType.ANY);
			finder.getTraces(item(v, "ChangeRequest", 1), TraceFinder.Direction.TO, TraceFinder.PinType.ANY);
			return seen.toString().trim();
		}));
	}

	@Test
	void attachmentsKeepTheirNamesAndContent()
	{
		Item cr = cr(0);
		cr.setAttachments(new Content[] {Content.fromBytes("crash log".getBytes(StandardCharsets.UTF_8), "log.txt")});
		cr.update();
		assertEquals("log.txt=crash log", m_f.peek(v -> {
			Content c = item(v, "ChangeRequest", 0).getAttachments()[0];
			return c.getName() + "=" + new String(c.toBytes(), StandardCharsets.UTF_8);
		}));
	}

	@Test
	void anEarlierAttachmentCanBeAttachedAgain()
	{
		Item cr = cr(0);
		cr.setAttachments(new Content[] {Content.fromBytes("one".getBytes(StandardCharsets.UTF_8), "one.txt")});
		cr.update();
		// The attachment as read back after the first update, kept so it can be set again once
		// replaced.
		Content one = cr.getAttachments()[0];
		cr.setAttachments(new Content[] {Content.fromBytes("two".getBytes(StandardCharsets.UTF_8), "two.txt")});
		cr.update();
		// setAttachments replaces the whole list, so the check expects only one.txt, without
		// two.txt beside it.
		cr.setAttachments(new Content[] {one});
		cr.update();
		assertEquals("[one.txt]", m_f.peek(v -> java.util.Arrays.toString(java.util.Arrays.stream(item(v, "ChangeRequest", 0).getAttachments()).map(Content::getName).toArray())));
	}

	@Test
	void workRecordsAndPredecessorsAreStoredWithTheTask()
	{
		m_f.run("insert into Task ( StTaskName ) values ( design )");
		m_f.run("insert into Task ( StTaskName ) values ( build )");
		View view = m_f.processor.getView();
		Task design = (Task)item(view, "Task", 0), build = (Task)item(view, "Task", 1);
		// Build depends on design with a lag of 2 and the start-to-finish type, passed by its ID.
		build.addPredecessorLink(design.getObjectID(), 2, TaskDependency.PredecessorType.START_FINISH.getID());
		WorkRecord work = build.createWorkRecord(view.getServer().getLoggedInUser());
		work.setTimeWorked(com.cylavan.util.TimeSpan.fromHours(1.5));
		work.setNotes("first day");
		build.update();
		// A second record without notes; the expected work to date is the sum, 1.5 + 2 = 3.5
		// hours.
		build.createWorkRecord(view.getServer().getLoggedInUser()).setTimeWorked(com.cylavan.util.TimeSpan.fromHours(2));
		build.update();
		assertEquals(design.getObjectID() + "|2|Start to finish|first day|1.5|3.5", m_f.peek(v -> {
			Task t = (Task)item(v, "Task", 1);
			TaskDependency d = t.getPredecessorLinks()[0];
			WorkRecord[] ws = t.getWorkRecords();
			// The order of the returned records is not relied on: with exactly two records, this
			// picks the one whose notes are not empty.
			WorkRecord w = ws[ws[0].getNotes().isEmpty() ? 1 : 0];
			return d.getPredecessorID() + "|" + d.getLagTime() + "|" + d.getPredecessorType().getDisplayName() + "|" + w.getNotes() + "|" + w.getTimeWorked().toHours() + "|" + t.getActualWorkToDate().toHours();
		}));
	}

	/** The view's folder of that name, under the root folder. */
	static Folder folder(View view, String name)
	{
		// Only the root folder's direct subfolders are searched and the first match wins; none
		// gives null, which the folder removal test expects.
		for (Folder f : view.getRootFolder().getSubFolders())
			if (f.getName().equals(name))
				return f;
		return null;
	}

	@Test
	void revisionsKeepTheirCommentsAndMergePoints()
	{
		Item cr = cr(0);
		((ChangeRequest)cr).setSynopsis("first, again");
		// Insert plus this update gives the two revisions expected below; updateRevisionComment
		// then sets the comment that getComment reads back.
		cr.update();
		cr.updateRevisionComment("reworded");
		// Sharing into the same root folder adds a third change request there, index 2, which is
		// then recorded as merged from the original.
		cr.shareTo(m_f.processor.getView().getRootFolder());
		// Run through peek only for its effect, so the merge point is recorded by another
		// connection.
		m_f.peek(v -> item(v, "ChangeRequest", 2).recordMergePoint(item(v, "ChangeRequest", 0)));
		assertEquals("2|reworded|1", m_f.peek(v -> {
			Item c = item(v, "ChangeRequest", 0);
			return c.getViewMemberRevisions().length + "|" + c.getComment() + "|" + c.getMergeHistory().length;
		}));
	}

	/** How many change requests and tasks the folder holds. */
	private static String counts(Folder f)
	{
		TypeCollection types = f.getServer().getTypes();
		// Gives "requests,tasks", e.g. "2,1".
		return f.getItems((Item.Type)types.find("ChangeRequest")).size() + "," + f.getItems((Item.Type)types.find("Task")).size();
	}

	@Test
	void itemsAndFoldersMoveShareAndGo()
	{
		m_f.run("add-folder -name F1");
		m_f.run("add-folder -name F2");
		m_f.run("insert into Task ( StTaskName ) values ( design )");
		Server s = m_f.connect();
		View view = s.findProject("Proj1").getDefaultView();
		Folder f1 = folder(view, "F1"), f2 = folder(view, "F2");
		Item second = item(view, "ChangeRequest", 1);
		// Trace of the expected result: the first request moves into F1 and the second is shared
		// there, so F1 holds 2 requests; the task is shared into F1, then moved from the root to
		// F2, so F1 and F2 each hold one task.
		item(view, "ChangeRequest", 0).moveTo(f1);
		second.shareTo(f1);
		Item task = item(view, "Task", 0);
		task.shareTo(f1);
		task.moveTo(f2);
		// F1 is shared into F2, F2 is then moved under F1 and renamed Sub, giving F1/Sub and,
		// inside it, the share F1/Sub/F1, which shows F1's contents, 2,1.
		f1.shareTo(f2);
		f2.moveTo(f1);
		f2.setName("Sub");
		f2.update();
		assertEquals("F1 2,1 F1/Sub 0,1 F1/Sub/F1 2,1", m_f.peek(v -> {
			// F1's only subfolder is Sub, and Sub's only subfolder is the shared F1, so index 0
			// picks each.
			Folder f = folder(v, "F1"), sub = f.getSubFolders()[0], shared = sub.getSubFolders()[0];
			String path = "F1/" + sub.getName();
			return f.getName() + " " + counts(f) + " " + path + " " + counts(sub) + " " + path + "/" + shared.getName() + " " + counts(shared);
		}));
		f1.remove();
		s.disconnect();
		assertNull(m_f.peek(v -> folder(v, "F1")));
	}

	@Test
	void aFolderSharedAsANewBranchTakesItsItemsAlong()
	{
		m_f.run("add-folder -name F1");
		m_f.run("add-folder -name F2");
		Server s = m_f.connect();
		View view = s.findProject("Proj1").getDefaultView();
		Folder f1 = folder(view, "F1");
		item(view, "ChangeRequest", 0).moveTo(f1);
		// The second argument shares F1 into F2 as a new branch; the request moved into F1 must
		// come along, hence 1 request and 0 tasks in F2's subfolder.
		f1.shareTo(folder(view, "F2"), true);
		s.disconnect();
		assertEquals("1,0", m_f.peek(v -> counts(folder(v, "F2").getSubFolders()[0])));
	}

	@Test
	void viewsAndProjectsAreChangedAndDeleted()
	{
		m_f.run("add-view -name Child -d child -rp child -dr");	// a reference view
		m_f.run("add-project -name Proj2 -rp " + m_f.root() + "/p2");
		Server s = m_f.connect();
		Project project = s.findProject("Proj1");
		View child = project.findView("Child");
		child.setDescription("the child view");
		child.setBranchOnShare(true);
		child.setViewType(View.ViewType.RELEASE);
		DateTime start = new DateTime(45000.5), end = new DateTime(45100.25);
		child.setStartDate(start);
		child.setEndDate(end);
		child.update();
		// 3 is the code RELEASE must come back with.
		assertEquals("true|3|true|true|child", m_f.peek(v -> {
			View c = v.getProject().findView("Child");
			return c.isBranchOnShare() + "|" + c.getViewType().getCode() + "|" + start.equals(c.getStartDate()) + "|" + end.equals(c.getEndDate())
				+ "|" + c.getDefaultPath();
		}));
		EnumeratedProperty status = (EnumeratedProperty)s.getTypes().find("ChangeRequest").getProperties().find("Status");
		project.setDescription("first project");
		// Allows the status value with code 1 in the project; the check reads back the first
		// allowed state's code.
		project.setAllowedState(status.findValue(1), true);
		project.update();
		assertEquals("the child view|first project|1", m_f.peek(v -> v.getProject().findView("Child").getDescription() + "|"
			+ v.getProject().getDescription() + "|" + v.getProject().getAllowedStates(
				(EnumeratedProperty)v.getServer().getTypes().find("ChangeRequest").getProperties().find("Status"))[0].getCode()));
		child.remove();
		s.findProject("Proj2").remove();
		s.disconnect();
		// Both lookups must give null after removal, which the concatenation prints as "null".
		assertEquals("null|null", m_f.peek(v -> v.getProject().findView("Child") + "|" + v.getServer().findProject("Proj2")));
	}

	@Test
	void schemaChangesReachTheClassDefinitions() throws Exception
	{
		Server s = m_f.connect();
		Item.Type crs = (Item.Type)s.getTypes().find("ChangeRequest");
		// User fields are stored with a Usr_ prefix, as the names looked up below show; the first
		// update creates Cost and the second changes its display name.
		IntegerProperty cost = crs.newIntegerProperty("Cost");
		cost.update();
		cost.setDisplayName("Cost in EUR");
		cost.update();
		TextProperty note = crs.newTextProperty("Note");
		note.setDefaultValue("none");
		note.update();
		crs.newBooleanProperty("Urgent").update();
		// Created after the fields exist, so it is index 2 and starts with Note's default.
		Item cr = crs.createItem(s.findProject("Proj1").getDefaultView().getRootFolder());
		cr.setValue(crs.getProperties().find("Usr_Urgent"), Boolean.TRUE);
		cr.update();
		crs.setDisplayName("Defect");
		crs.update();
		// Bug is created from the XML of an unsaved type; its class ID is compared with what a
		// fresh logon finds.
		Item.Type bug = s.createType(new Item.Type(s, "Bug").toXml(), true);
		TextProperty origin = s.getTypes().FILE.newTextProperty("Origin");
		origin.setDefaultValue("scan");
		origin.update();
		s.disconnect();
		// This processor connects after all the schema changes, so describe lists the new field,
		// and the file it adds is made once Origin exists.
		CommandProcessor p = new CommandProcessor();
		p.execute("connect Administrator:secret@localhost:" + m_f.port);
		p.execute("set project=Proj1 view=Proj1");
		m_f.write("a.txt", "a\n");
		p.execute("add a.txt");
		assertTrue(java.util.Arrays.stream(p.execute("describe ChangeRequest")).anyMatch(r -> r[2].equals("Usr_Cost")));
		p.execute("disconnect");
		assertEquals("Cost in EUR|none|Defect|" + bug.getClassID(), m_f.peek(v -> {
			Item.Type t = (Item.Type)v.getServer().getTypes().find("ChangeRequest");
			return t.getProperties().find("Usr_Cost").getDisplayName() + "|" + ((TextProperty)t.getProperties().find("Usr_Note")).getDefaultValue()
				+ "|" + t.getDisplayName() + "|" + v.getServer().getTypes().find("Bug").getClassID();
		}));
		// a new item or file starts with the class's defaults: the value equal to the default is kept
		assertEquals("none|true|scan", m_f.peek(v -> {
			Item c = item(v, "ChangeRequest", 2);
			Item f = (Item)v.getRootFolder().getItems(v.getServer().getTypes().FILE).toArray()[0];
			return c.getValue(c.getType().getProperties().find("Usr_Note")) + "|" + c.getValue(c.getType().getProperties().find("Usr_Urgent"))
				+ "|" + f.getValue(f.getType().getProperties().find("Usr_Origin"));
		}));
	}

	/** A copy of a field not yet saved is saved as that field and keeps its server ID. */
	@Test
	void aCopyOfANewFieldIsSavedAsTheField()
	{
		Server s = m_f.connect();
		Item.Type crs = (Item.Type)s.getTypes().find("ChangeRequest");
		// The copy is taken before the field is ever saved, and only the copy is stored.
		Property copy = crs.newIntegerProperty("Effort").copy();
		copy.update();
		assertTrue(copy.getID() > 0);
		s.disconnect();
		assertEquals(Integer.valueOf(copy.getID()), m_f.peek(v -> v.getServer().getTypes().find("ChangeRequest").getProperties().find("Usr_Effort").getID()));
	}

	@Test
	void aClassWhoseNameHasAnAmpersandIsCreated()
	{
		Server s = m_f.connect();
		// The name travels in the class's XML, so the ampersand must come through that round trip
		// unchanged.
		s.createType(new Item.Type(s, "R&D").toXml(), true);
		s.disconnect();
		assertEquals("R&D", m_f.peek(v -> v.getServer().getTypes().find("R&D").getName()));
	}

	@Test
	void aMultiSelectValueIsStoredAndRead()
	{
		Server s = m_f.connect();
		Item.Type crs = (Item.Type)s.getTypes().find("ChangeRequest");
		// The last argument lets the field hold several values at once; the codes are 101 to 103.
		crs.newEnumeratedProperty("Colors", new EnumeratedValue[] {new EnumeratedValue(101, "Red"), new EnumeratedValue(102, "Green"),
			new EnumeratedValue(103, "Blue")}, true).update();
		Item cr = crs.createItem(s.findProject("Proj1").getDefaultView().getRootFolder());
		EnumeratedProperty colors = (EnumeratedProperty)crs.getProperties().find("Usr_Colors");
		// Red and Blue are picked by code, and the display value joins them with a comma in that
		// order.
		cr.setValue(colors, new EnumeratedValue[] {colors.findValue(101), colors.findValue(103)});
		cr.update();
		s.disconnect();
		assertEquals("Red,Blue", m_f.peek(v -> item(v, "ChangeRequest", 2).getDisplayValue(v.getServer().getTypes().find("ChangeRequest")
			.getProperties().find("Usr_Colors"))));
	}

	/** A change request's status keeps its one closed state (Fixed) when a value is added to it. */
	@Test
	void aStatusKeepsItsClosedStateWhenItsValuesChange()
	{
		Server s = m_f.connect();
		EnumeratedProperty status = s.getTypes().CHANGE_REQUEST.getStatusProperty();
		EnumeratedValue[] values = status.getValues();
		// The existing values are copied and one with code 21 appended, so the list only grows.
		EnumeratedValue[] more = java.util.Arrays.copyOf(values, values.length + 1);
		more[values.length] = new EnumeratedValue(21, "Reopened");
		status.setValues(more);
		status.update();
		s.disconnect();
		// After the change, Fixed must be the only closed state among all values.
		assertEquals("[Fixed]", m_f.peek(v -> java.util.Arrays.toString(java.util.Arrays.stream(v.getServer().getTypes().CHANGE_REQUEST
			.getStatusProperty().getAllValues()).filter(EnumeratedValue::isClosedState).map(EnumeratedValue::getDisplayName).toArray())));
	}

	@Test
	void readMarksAndBookmarksAreKeptPerUser()
	{
		Item cr = cr(0);
		// false marks the request unread for the logged-on user; peek logs on as that same user,
		// so it sees one new notification item and the bookmark.
		cr.modifyReadStatus(false);
		cr.modifyBookmark(true);
		assertEquals("true|1|true", m_f.peek(v -> {
			Item.Type crs = (Item.Type)v.getServer().getTypes().find("ChangeRequest");
			return v.hasNewNotificationItems(crs) + "|" + v.getNewNotificationItems(crs).size() + "|" + item(v, "ChangeRequest", 0).isBookmarked();
		}));
		cr.modifyReadStatus(true);
		assertEquals(Boolean.FALSE, m_f.peek(v -> v.hasNewNotificationItems((Item.Type)v.getServer().getTypes().find("ChangeRequest"))));
	}

	/** Ends of a trace that were made to float, pinned again, are pinned to their items' revisions. */
	@Test
	void aTracesFloatingEndsArePinnedAgain()
	{
		Trace trace = new Trace(m_f.processor.getView());
		trace.setSource(cr(0));
		trace.setTarget(cr(1));
		trace.update();
		trace.unpinSource();
		trace.unpinTarget();
		trace.update();
		trace.pinSource();
		trace.pinTarget();
		trace.update();
		assertEquals("1|1", m_f.peek(v -> {
			TraceFinder finder = ((Application)v.getServer().getApplication()).getTraceFinder();
			// PinType.THIS counts only traces pinned to these revisions, so each end must find
			// exactly one.
			return finder.getTraces(item(v, "ChangeRequest", 0), TraceFinder.Direction.FROM, TraceFinder.PinType.THIS).size()
				+ "|" + finder.getTraces(item(v, "ChangeRequest", 1), TraceFinder.Direction.TO, TraceFinder.PinType.THIS).size();
		}));
	}

	/** An external link made to an item resolves to that item; a link to a web page, to none. */
	@Test
	void anExternalLinkResolvesToItsItem()
	{
		assertEquals(cr(0).getVMID(), LinkValue.getExternalLinkTo(cr(0)).toCylaVanItem().getVMID());
		// A link to a web page has no item behind it, so none is returned.
		assertNull(LinkValue.forURL("http://example.com/", "home").toCylaVanItem());
	}
}

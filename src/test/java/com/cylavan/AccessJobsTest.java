/*
 * Each test gets a fresh fixture with the user bob added, then alternates two kinds of step: SDK
 * jobs run through on, each on a connection of its own, and command lines run through the fixture,
 * whose results come back as rows of strings with a header row first. A second on, or the
 * fixture's peek, reads back what an earlier job stored, so the assertions see only what the
 * server kept, not objects cached by the connection that wrote them. The access tests also log on
 * as bob to see rights from his side.
 */
package com.cylavan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cylavan.exceptions.ServerException;

/**
 * Filters, promotion states, access rights, users and groups through the SDK calls a caller makes
 * and the command-line options that use them, against the stand-in server; what they store is
 * read back through a second connection.
 */
class AccessJobsTest
{
	/**
	 * Replaced before each test and closed after it, so no server state or files carry over from
	 * one test to the next.
	 */
	private StandInFixture m_fx;

	@BeforeEach
	void start() throws Exception
	{
		m_fx = new StandInFixture();
		// Every test has bob with password pw; the access-list tests, the access-rights rows and
		// logOn all depend on him.
		m_fx.server.addUser("bob", "pw");
	}

	@AfterEach
	void stop() throws Exception
	{
		m_fx.close();
	}

	/** Does the job on a connection of its own, disconnected after. */
	private void on(java.util.function.Consumer<Server> job)
	{
		// The disconnect sits in finally, so an assertion that fails inside the job still frees
		// the connection before the failure is reported.
		Server s = m_fx.connect();
		try
		{
			job.accept(s);
		}
		finally
		{
			s.disconnect();
		}
	}

	/**
	 * One entry that grants or denies exactly one permission to p.
	 */
	private static ACE ace(Principal p, boolean granted, Permission perm)
	{
		ACE a = new ACE(p, granted);
		a.addPermission(perm);
		return a;
	}

	/** An access list as "name+rights" (granted) or "name-rights" (denied), rights in hex. */
	private static String text(ACE[] acl)
	{
		List<String> out = new ArrayList<>();
		for (ACE a : acl)
			out.add(a.getPrincipal().getName() + (a.isGranted() ? "+" : "-") + Integer.toHexString(a.getPermissions().getPermissions()));
		return String.join(" ", out);
	}

	@Test
	void filtersAreAddedChangedAndDeleted()
	{
		on(s -> {
			File.Type files = s.getTypes().FILE;
			// The boolean is what isPublic later returns: Names is read back as public with one
			// column, Mine as not public with none.
			Filter f = new Filter(files, "Names", Filter.Context.SERVER, true);
			f.appendColumn(files.getProperties().find("Name"), 120);
			f.update();
			new Filter(files, "Mine", Filter.Context.BOTH, false).update();
		});
		on(s -> {
			Filter[] filters = s.getTypes().FILE.getFilters();
			// Filters come back in the order they were added.
			assertEquals("Names true 1 Mine false 0", filters[0].getName() + " " + filters[0].isPublic() + " " + filters[0].getColumns().length
				+ " " + filters[1].getName() + " " + filters[1].isPublic() + " " + filters[1].getColumns().length);
			filters[0].setName("Columns");
			filters[0].update();
			// A rename and a delete in one session; the next connection lists only Columns.
			filters[1].delete();
		});
		on(s -> assertEquals("[Columns]", Arrays.toString(s.getTypes().FILE.getFilters())));
	}

	@Test
	void aFilterNameChoosesTheColumnsOfTheRows() throws Exception
	{
		on(s -> {
			File.Type files = s.getTypes().FILE;
			Filter f = new Filter(files, "Sizes", Filter.Context.SERVER, true);
			f.appendColumn(files.getProperties().find("Name"), 120);
			f.appendColumn(files.getProperties().find("FileSize"), 60);
			f.update();
		});
		// Four characters of content, so the Sizes filter's FileSize column reads 4.
		m_fx.write("a.txt", "four");
		m_fx.run("add a.txt");
		// a new connection has no type's properties loaded, as a new program start has it
		m_fx.run("disconnect");
		m_fx.run("connect Administrator:secret@localhost:" + m_fx.port);
		m_fx.run("set project=Proj1 view=Proj1");
		// Both the update-status option and the select's filter clause take their columns from the
		// named filter, header row first.
		assertEquals("[[Name, FileSize], [a.txt, 4]]", Arrays.deepToString(m_fx.run("update-status -pf Sizes")));
		assertEquals("[[Name, FileSize], [a.txt, 4]]", Arrays.deepToString(m_fx.run("select filter = Sizes from File")));
		RuntimeException e = assertThrows(RuntimeException.class, () -> m_fx.run("update-status -pf Nope"));
		assertTrue(e.getMessage().endsWith("the filter \"Nope\" does not exist."), e.getMessage());
	}

	@Test
	void promotionStatesAreKeptWithTheirLabels() throws Exception
	{
		// The label is made first so that getActiveLabels()[0] is Build1 when the state is given
		// its label.
		m_fx.run("label -nl Build1");
		on(s -> {
			View view = s.findProject("Proj1").getDefaultView();
			PromotionModel model = view.getPromotionModel();
			PromotionState test = new PromotionState(model);
			test.setName("Test");
			test.setDescription("tested builds");
			test.setLabel(view.getActiveLabels()[0]);
			// Release gets no description or label, read back as an empty description and a null
			// label.
			new PromotionState(model).setName("Release");
			model.update();
		});
		assertEquals("Test|tested builds|Build1 Release||null", m_fx.peek(view -> {
			PromotionState[] states = view.getPromotionModel().getPromotionStates();
			return states[0].getName() + "|" + states[0].getDescription() + "|" + states[0].getLabel().getName() + " "
				+ states[1].getName() + "|" + states[1].getDescription() + "|" + states[1].getLabel();
		}));
	}

	@Test
	void aPromotionStateShowsTheViewAsItsLabel() throws Exception
	{
		m_fx.write("a.txt", "one");
		m_fx.run("add a.txt");
		// Build1 labels a.txt at its first revision; the check-in of "two" and the add of b.txt
		// both come after the label.
		m_fx.run("label -nl Build1");
		on(s -> {
			View view = s.findProject("Proj1").getDefaultView();
			PromotionModel model = view.getPromotionModel();
			new PromotionState(model).setName("Test");
			model.getPromotionStates()[0].setLabel(view.getActiveLabels()[0]);
			model.update();
		});
		m_fx.write("a.txt", "two");
		m_fx.run("ci a.txt");
		m_fx.write("b.txt", "new");
		m_fx.run("add b.txt");
		// Checking out through the promotion state Test brings back the labelled content "one",
		// not the checked-in "two".
		m_fx.run("co -o -vp Test a.txt");
		assertEquals("one", m_fx.read("a.txt"));
		// The first data row names a.txt, and the file is then gone from the working folder.
		assertEquals("a.txt", m_fx.run("delete-local -cfgp Test -filter C")[1][0]);
		assertFalse(new java.io.File(m_fx.dir.toFile(), "a.txt").exists());
		m_fx.run("set project=Proj1 view=Proj1 -cfgp Test");
		// With the configuration set to Test, only a.txt at revision 1 is listed; b.txt, added
		// after the label, is absent.
		assertEquals("[[Name, RevisionNumber], [a.txt, 1]]", Arrays.deepToString(m_fx.run("select Name, RevisionNumber from File")));
		// An unknown promotion state fails with a message that names it.
		RuntimeException e = assertThrows(RuntimeException.class, () -> m_fx.run("co -vp Nope"));
		assertTrue(e.getMessage().contains("Nope"), e.getMessage());
	}

	@Test
	void accessListsAreKeptForWhatTheyAreSetOn() throws Exception
	{
		m_fx.write("a.txt", "one");
		m_fx.run("add a.txt");
		on(s -> {
			Group admins = s.getAdministration().getGroups()[0];
			ACE[] acl = {ace(s.getAdministration().findUser("bob"), true, Permission.GENERIC_SEE_OBJECT),
				ace(admins, false, Permission.GENERIC_MODIFY_OBJECT)};
			View view = s.findProject("Proj1").getDefaultView();
			File.Type files = s.getTypes().FILE;
			PromotionModel model = view.getPromotionModel();
			new PromotionState(model).setName("QA");
			model.update();
			s.getAdministration().setRights(acl);
			view.getProject().setRights(acl);
			view.getProject().setRights(files, acl);
			view.setRights(acl);
			view.setRights(files, acl);
			view.getRootFolder().setRights(acl);
			view.getRootFolder().setRights(files, acl);
			((File)view.getRootFolder().getItems(files).getAt(0)).setRights(new ACE[] {acl[0]});
			model.getPromotionStates()[0].setRights(acl);
			files.setRights(files, acl);
		});
		on(s -> {
			View view = s.findProject("Proj1").getDefaultView();
			File.Type files = s.getTypes().FILE;
			// bob granted mask 0x10 and Administrators denied mask 0x20, in the order they were
			// set, for every object given the full list.
			String acl = "bob+10 Administrators-20";
			assertEquals(acl, text(s.getAdministration().getRights()));
			assertEquals(acl + " " + acl, text(view.getProject().getRights()) + " " + text(view.getProject().getRights(files)));
			assertEquals(acl + " " + acl, text(view.getRights()) + " " + text(view.getRights(files)));
			assertEquals(acl + " " + acl, text(view.getRootFolder().getRights()) + " " + text(view.getRootFolder().getRights(files)));
			assertEquals("bob+10", text(((File)view.getRootFolder().getItems(files).getAt(0)).getRights()));
			assertEquals(acl, text(view.getPromotionModel().getPromotionStates()[0].getRights()));
			assertEquals(acl, text(files.getRights(files)));
		});
	}

	@Test
	void accessRightsAreListedAndExplained() throws Exception
	{
		m_fx.write("a.txt", "one");
		m_fx.run("add a.txt");
		on(s -> {
			User bob = s.getAdministration().findUser("bob");
			View view = s.findProject("Proj1").getDefaultView();
			((File)view.getRootFolder().getItems(s.getTypes().FILE).getAt(0)).setRights(new ACE[] {ace(bob, true, Permission.GENERIC_SEE_OBJECT)});
			s.getAdministration().setRights(new ACE[] {ace(bob, false, Permission.GENERIC_SEE_OBJECT)});
			// the folder's "true" row gives its rights for files, the queried type, not for folders
			view.getRootFolder().setRights(s.getTypes().FILE, new ACE[] {ace(bob, false, Permission.FILE_CHECKIN)});
			view.getRootFolder().setRights(s.getTypes().FOLDER, new ACE[] {ace(bob, false, Permission.GENERIC_CREATE_NEW_OBJECT)});
		});
		// Header plus three rows: the server's list, the root folder's list for files and the
		// file's own; the folder's list for folders is not among them.
		String[][] rows = m_fx.run("select access-rights from File");
		assertEquals(4, rows.length);
		assertEquals("Server|bob||true|16", String.join("|", rows[1][0], rows[1][4], rows[1][6], rows[1][7], rows[1][8]));
		assertEquals("Folder|true|bob|true|1048576", String.join("|", rows[2][0], rows[2][2], rows[2][4], rows[2][7], rows[2][8]));
		assertEquals("File|a.txt|bob|true|16", String.join("|", rows[3][0], rows[3][1], rows[3][4], rows[3][6], rows[3][8]));
		on(s -> {
			File a = (File)s.findProject("Proj1").getDefaultView().getRootFolder().getItems(s.getTypes().FILE).getAt(0);
			AccessRightsManager arm = new AccessRightsManager(s);
			PermissionCollection see = new PermissionCollection(), modify = new PermissionCollection();
			see.add(Permission.GENERIC_SEE_OBJECT, false);
			modify.add(Permission.GENERIC_MODIFY_OBJECT, false);
			User bob = s.getAdministration().findUser("bob");
			// The first explanation entry is the ACE that decided the test, here bob's grant on
			// the file.
			AccessRightsManager.AccessTestResults r = arm.accessTest(bob, see, a);
			assertTrue(r.isGranted());
			assertEquals("bob", r.getExplanation()[0].getACE().getPrincipal().getName());
			r = arm.accessTest(bob, modify, a);
			assertFalse(r.isGranted());
			// the implied All Users deny, last in the list, decides it at its place
			EffectiveACE[] list = arm.getEffectiveRights(a);
			// The deciding entry's index equals the last position of the effective list, and that
			// last entry is the one flagged as coming from a missing ACE.
			assertEquals(list.length - 1 + " true", r.getExplanation()[0].getIndex() + " " + list[list.length - 1].isFromMissingACE());
			// an All Users entry applies to bob, after his own deny
			Project p = s.findProject("Proj1");
			p.setRights(new ACE[] {ace(bob, false, Permission.GENERIC_SEE_OBJECT), ace(Group.ALL_USERS, true, Permission.ALL_PERMISSIONS)});
			// bob's own deny of see comes first and decides it; modify is not denied to him, so
			// the All Users grant after it applies.
			assertEquals("false true", arm.accessTest(bob, see, p).isGranted() + " " + arm.accessTest(bob, modify, p).isGranted());
		});
		// bob's own tests: the project's list, no list for files in the project, the root folder's for files, the file's
		Server s = new Server("localhost", m_fx.port);
		try
		{
			s.logOn("bob", "pw");
			PermissionCollection see = new PermissionCollection(), modify = new PermissionCollection(), checkin = new PermissionCollection();
			see.add(Permission.GENERIC_SEE_OBJECT, false);
			modify.add(Permission.GENERIC_MODIFY_OBJECT, false);
			checkin.add(Permission.FILE_CHECKIN, false);
			Project p = s.findProject("Proj1");
			Folder root = p.getDefaultView().getRootFolder();
			File a = (File)root.getItems(s.getTypes().FILE).getAt(0);
			assertEquals("false true true false true false", p.hasPermissions(see) + " " + p.hasPermissions(modify) + " " + p.hasPermissions(checkin, s.getTypes().FILE)
				+ " " + root.hasPermissions(checkin, s.getTypes().FILE) + " " + a.hasPermissions(see) + " " + a.hasPermissions(modify));
		}
		finally
		{
			s.disconnect();
		}
	}

	private static String names(Group[] groups)
	{
		List<String> out = new ArrayList<>();
		for (Group g : groups)
			out.add(g.getName());
		return out.toString();
	}

	private void logOn(String user, String password)
	{
		Server s = new Server("localhost", m_fx.port);
		try
		{
			s.logOn(user, password);
		}
		finally
		{
			s.disconnect();
		}
	}

	@Test
	void readingASavedGroupsNameLeavesItWithoutChanges()
	{
		on(s -> {
			Group devs = new Group(s);
			devs.setName("Developers");
			devs.setParent(s.getAdministration().getGroups()[0]);
			devs.update();
		});
		on(s -> {
			Group devs = s.getAdministration().getGroups()[1];
			// Reading the saved name must leave isDirty false; the expected text checks both at
			// once.
			assertEquals("Developers false", devs.getValue(devs.getProperties().NAME) + " " + devs.isDirty());
		});
	}

	@Test
	void usersAndGroupsAreAdministered()
	{
		on(s -> {
			ServerAdministration admin = s.getAdministration();
			// Users are listed with Administrator first, then bob.
			assertEquals("[Administrator, bob]", Arrays.toString(admin.getUsers()));
			Group devs = new Group(s);
			devs.setName("Developers");
			devs.setParent(admin.getGroups()[0]);
			devs.update();
			User bob = admin.findUser("bob");
			bob.setValue(bob.getType().getProperties().find("Full_Name"), "Bob Builder");
			bob.update();
			// The suspend comes after the name change is saved, and the next log-on fails with a
			// message containing "suspended".
			bob.suspend();
		});
		ServerException e = assertThrows(ServerException.class, () -> logOn("bob", "pw"));
		assertTrue(e.getMessage().contains("suspended"), e.getMessage());
		on(s -> {
			ServerAdministration admin = s.getAdministration();
			assertEquals("[Administrators, Developers]", names(admin.getGroups()));
			// Administrators' members are only Administrator; neither bob nor the Developers group
			// is listed.
			assertEquals("[Administrator]", Arrays.toString(admin.getGroups()[0].fetchMembers(true)));
			User bob = admin.findUser("bob");
			assertEquals("Bob Builder", bob.getName());
			bob.reactivate();
			// After reactivate the same log-on succeeds, while this job's connection stays open.
			logOn("bob", "pw");
			admin.getGroups()[1].remove();
			// The removed user can still be found but reports isDeleted, while the removed group
			// drops out of the list.
			bob.remove();
		});
		on(s -> {
			assertEquals("[Administrators]", names(s.getAdministration().getGroups()));
			assertTrue(s.getAdministration().findUser("bob").isDeleted());
			User.CmdGetGroupMembershipForUser membership = new User.CmdGetGroupMembershipForUser(s);
			membership.execute();
			// The membership map keys a user ID to an int array of group IDs; the logged-on user
			// belongs only to Administrators.
			assertArrayEquals(new int[] {s.getAdministration().getGroups()[0].getID()}, (int[])membership.getUserGroupsMap().get(s.getLoggedInUser().getID()));
		});
	}

	@Test
	void renamingAListedUserKeepsItsGroups()
	{
		on(s -> {
			User me = s.getUsers()[0];
			me.setName("Chief");
			me.update();
		});
		on(s -> {
			User.CmdGetGroupMembershipForUser membership = new User.CmdGetGroupMembershipForUser(s);
			membership.execute();
			assertEquals("Chief", s.getLoggedInUser().getName());
			assertArrayEquals(new int[] {s.getAdministration().getGroups()[0].getID()}, (int[])membership.getUserGroupsMap().get(s.getLoggedInUser().getID()));
		});
	}
}

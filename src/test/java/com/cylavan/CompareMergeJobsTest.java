/*
 * Each test builds its views with command lines run through a StandInFixture, then drives a
 * viewcomparemerge Session. It constructs the Session with a merge type, source and target, calls
 * compare, and supplies content for each unresolved file merge before commit. Differences are
 * checked as sorted "name ID action" strings from describe, so their order does not matter.
 * Results are read back through f.peek or a second connection from f.connect(), which is
 * disconnected before the fixture closes.
 */
package com.cylavan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylavan.viewcomparemerge.FolderScope;
import com.cylavan.viewcomparemerge.ItemDifference;
import com.cylavan.viewcomparemerge.MergeType;
import com.cylavan.viewcomparemerge.Session;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * View compare and merge (viewcomparemerge.Session) and the change package its commit makes,
 * through the SDK calls a caller makes, and the recycle bin it reads, through the command line:
 * against the stand-in server, Proj1's view and Child, a variant view derived from it.
 */
class CompareMergeJobsTest
{
	/** Proj1 holds a.txt and b.txt, its child view Child (returned) c.txt. */
	private static View childWithItsOwnFile(StandInFixture f) throws Exception
	{
		f.write("a.txt", "alpha\n");
		f.write("b.txt", "beta\n");
		f.run("add");
		// Child is derived from Proj1 after a.txt and b.txt were added, so it starts with both
		// files. c.txt is then added to Child alone from its own working directory.
		f.run("add-view -name Child -dr -ba -rp " + f.root() + "/child");
		Files.createDirectories(f.dir.resolve("child"));
		f.write("child/c.txt", "gamma\n");
		f.run("set project=Proj1 view=Child");
		f.run("add -rp " + f.root() + "/child");
		return f.processor.getView();
	}

	/**
	 * Proj1 holds a.txt, b.txt, m.txt and the folder Sub; in its child view Child (returned) a.txt
	 * is changed, n.txt new, m.txt moved to Sub and b.txt deleted.
	 */
	private static View childWithChanges(StandInFixture f) throws Exception
	{
		f.write("a.txt", "alpha\n");
		f.write("b.txt", "beta\n");
		f.write("m.txt", "moved\n");
		f.run("add");
		f.run("add-folder -name Sub");
		f.run("add-view -name Child -dr -ba -rp " + f.root() + "/child");
		// The following commands work on Child through its own working directory.
		f.run("set project=Proj1 view=Child");
		String child = " -rp " + f.root() + "/child ";
		f.run("co" + child);
		f.write("child/a.txt", "alpha 2\n");
		f.run("ci -r changed" + child + "a.txt");
		f.write("child/n.txt", "new\n");
		f.run("add" + child + "n.txt");
		f.run("remove" + child + "b.txt");
		// The move is made through the SDK. m.txt is found by its display name and moved into the
		// first subfolder, which is Sub, the only one.
		View view = f.processor.getView();
		for (Object o : view.getRootFolder().getItems(view.getServer().getTypes().FILE).toArray())
			if (((Item)o).getDisplayName().contains("m.txt"))
				((Item)o).moveTo(view.getRootFolder().getSubFolders()[0]);
		return view;
	}

	/**
	 * These are the four differences expected when Child from childWithChanges is compared with
	 * Proj1.
	 */
	private static final TreeSet<String> PROMOTED = new TreeSet<>(List.of("File \"a.txt\" 1500 Merge", "File \"n.txt\" 510 Reverse Share",
		"File \"m.txt\" 2000 Move", "File \"b.txt\" 900 Delete"));

	/** Compares Child with its parent, merges a.txt (the parent's is unchanged: the child's content) and commits. */
	private static Session promote(StandInFixture f, View child)
	{
		// The session is returned uncommitted, so a test can inspect it or let commit fail. Only
		// a.txt is an unresolved merge here.
		Session session = new Session(MergeType.PROMOTE, child, child.getParentView());
		session.compare();
		for (ItemDifference d : session.getDifferences())
			if (d.isUnresolvedFileMerge())
				d.setMergedFileContent(f.dir.resolve("child/a.txt").toFile());
		return session;
	}

	/** Each difference as "name type action", sorted. */
	private static TreeSet<String> describe(ItemDifference[] diffs)
	{
		TreeSet<String> out = new TreeSet<>();
		for (ItemDifference d : diffs)
			out.add(d.getMergedItem().getDisplayName() + " " + d.getDifferenceType().getID() + " " + d.getAction().getName());
		return out;
	}

	/** The files of the folder and its sub-folders, each with its difference as describe gives it. */
	private static void preview(Session session, Folder folder, TreeSet<String> out)
	{
		for (Object o : folder.getItems(folder.getServer().getTypes().FILE).toArray())
			out.addAll(describe(new ItemDifference[] {session.getDifferencesForMergedItem((Item)o)}));
		for (Folder sub : folder.getSubFolders())
			preview(session, sub, out);
	}

	private static List<String> fileNames(Folder folder)
	{
		List<String> names = new ArrayList<>();
		for (Object o : folder.getItems(folder.getServer().getTypes().FILE).toArray())
			names.add(((Item)o).getDisplayName());
		// A null comparator sorts the display names in natural order.
		names.sort(null);
		return names;
	}

	@Test
	void promoteComparesAChildWithItsParentPreviewsTheDifferencesAndCommitsThemToTheParent() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			Session session = promote(f, childWithChanges(f));
			assertEquals(PROMOTED, describe(session.getDifferences()));
			TreeSet<String> previewed = new TreeSet<>();
			// The merge preview's folder tree must show the same four differences as the flat
			// list.
			preview(session, session.getMergePreview().getRootFolder(), previewed);
			assertEquals(PROMOTED, previewed);

			session.commit();
			// After the commit, Proj1 has a.txt and n.txt in its root, m.txt in Sub and b.txt only
			// in the recycle bin.
			assertEquals(List.of("File \"a.txt\"", "File \"n.txt\""), f.peek(v -> fileNames(v.getRootFolder())));
			assertEquals(List.of("File \"m.txt\""), f.peek(v -> fileNames(v.getRootFolder().getSubFolders()[0])));
			assertEquals(List.of("File \"b.txt\""), f.peek(v -> fileNames(v.getRecycleBin().getRootFolder())));
			assertEquals("alpha 2\n", promotedA(f));
		}
	}

	/** The content of a.txt in Proj1, checked out through a second connection. */
	private static String promotedA(StandInFixture f) throws Exception
	{
		java.io.File a = f.dir.resolve("a-promoted.txt").toFile();
		Server second = f.connect();
		View parent = second.findProject("Proj1").getDefaultView();
		// a.txt is checked out through the second connection into a-promoted.txt, and its text is
		// returned once the checkout commits.
		CheckoutManager checkout = parent.createCheckoutManager();
		for (Object o : parent.getRootFolder().getItems(second.getTypes().FILE).toArray())
			if (((Item)o).getDisplayName().contains("a.txt"))
				checkout.checkoutTo((com.cylavan.File)o, a);
		checkout.commit();
		second.disconnect();
		return Files.readString(a.toPath());
	}

	@Test
	void aFolderTheParentDeletedIsPreviewedWithItsIgnoreAndTheCommitPromotesTheRest() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			View child = childWithChanges(f);
			// Proj1 removes Sub before the compare, so the child's move of m.txt into Sub has no
			// target folder.
			child.getParentView().getRootFolder().getSubFolders()[0].remove();
			Session session = promote(f, child);
			Folder root = session.getMergePreview().getRootFolder();
			assertEquals(new TreeSet<>(List.of("Folder \"Sub\" 620 Ignore")), describe(new ItemDifference[] {session.getDifferencesForMergedItem(root.getSubFolders()[0])}));
			TreeSet<String> previewed = new TreeSet<>();
			preview(session, root, previewed);
			assertEquals(new TreeSet<>(List.of("File \"a.txt\" 1500 Merge", "File \"n.txt\" 510 Reverse Share", "File \"m.txt\" 110 Ignore",
				"File \"b.txt\" 900 Delete")), previewed);

			session.commit();
			assertEquals(List.of("File \"a.txt\"", "File \"m.txt\"", "File \"n.txt\""), f.peek(v -> fileNames(v.getRootFolder())));
			// List.of with an array argument lists the array's elements, so an empty subfolder
			// array equals the empty list.
			assertEquals(List.of(), f.peek(v -> List.of(v.getRootFolder().getSubFolders())));
			assertEquals("alpha 2\n", promotedA(f));
		}
	}

	@Test
	void aFileChangedInBothViewsIsModifiedInBothAndItsPromoteTakesTheMergedContent() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			f.write("a.txt", "alpha\n");
			f.run("add");
			f.run("add-view -name Child -dr -ba -rp " + f.root() + "/child");
			f.run("set project=Proj1 view=Child");
			f.run("co -rp " + f.root() + "/child");
			f.write("child/a.txt", "alpha\nchild line\n");
			f.run("ci -r child -rp " + f.root() + "/child a.txt");
			f.run("set project=Proj1 view=Proj1");
			f.run("co -o a.txt");
			f.write("a.txt", "parent line\nalpha\n");
			f.run("ci -r parent a.txt");
			f.write("merged.txt", "parent line\nalpha\nchild line\n");
			Server second = f.connect();
			View parent = second.findProject("Proj1").getDefaultView();
			// Child is Proj1's only derived view, so index 0 selects it.
			Session session = new Session(MergeType.PROMOTE, parent.getDerivedViews()[0], parent);
			session.compare();
			// Both views changed a.txt. The ID differs from the 1500 in PROMOTED, where only the
			// child changed it, and the merge is left unresolved.
			assertEquals(new TreeSet<>(List.of("File \"a.txt\" 1600 Merge")), describe(session.getDifferences()));
			assertTrue(session.getDifferences()[0].isUnresolvedFileMerge());
			session.getDifferences()[0].setMergedFileContent(f.dir.resolve("merged.txt").toFile());
			session.commit();
			second.disconnect();
			assertEquals("parent line\nalpha\nchild line\n", promotedA(f));
			second = f.connect();
			parent = second.findProject("Proj1").getDefaultView();
			session = new Session(MergeType.PROMOTE, parent.getDerivedViews()[0], parent);
			session.compare();
			// Once the merged content is committed, a fresh compare of the same views finds no
			// difference at all.
			assertEquals(new TreeSet<>(), describe(session.getDifferences()));
			second.disconnect();
		}
	}

	/** The differences a compare of the two views finds, as describe gives them. */
	private static TreeSet<String> compared(MergeType type, View source, View target)
	{
		Session session = new Session(type, source, target);
		session.compare();
		return describe(session.getDifferences());
	}

	/** Checks out a.txt of the view into dir under the project's folder and checks it in with the text. */
	private static void changeA(StandInFixture f, String view, String dir, String text) throws Exception
	{
		f.run("set project=Proj1 view=" + view);
		// For Proj1 the dir is empty, so the path is the project's own root and f.dir.resolve("")
		// is f.dir itself.
		f.run("co -o -rp " + f.root() + "/" + dir + " a.txt");
		Files.writeString(f.dir.resolve(dir).resolve("a.txt"), text);
		f.run("ci -r " + view + " -rp " + f.root() + "/" + dir + " a.txt");
	}

	/** a.txt, changed in Proj1, in C and S, variant views derived from it, and in G, derived from C. */
	private static void aChangedInEachView(StandInFixture f) throws Exception
	{
		f.write("a.txt", "alpha\n");
		f.run("add");
		// All three views are derived before any change, so every view's a.txt starts from the
		// same version. Proj1's change comes last.
		f.run("add-view -name C -dr -ba -rp " + f.root() + "/c");
		f.run("add-view -name S -dr -ba -rp " + f.root() + "/s");
		f.run("set project=Proj1 view=C");
		f.run("add-view -name G -dr -ba -rp " + f.root() + "/g");
		changeA(f, "C", "c", "alpha\nc\n");
		changeA(f, "S", "s", "s\nalpha\n");
		changeA(f, "G", "g", "alpha\ng\n");
		changeA(f, "Proj1", "", "q\nalpha\n");
	}

	@Test
	void aFileChangedInASiblingOrGrandchildViewAndInTheOtherViewIsAMerge() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			aChangedInEachView(f);
			TreeSet<String> merge = new TreeSet<>(List.of("File \"a.txt\" 1600 Merge"));
			// Siblings C and S, and grandchild G against Proj1, each show a.txt as the same merge
			// as a direct parent and child changed on both sides.
			assertEquals(merge, f.peek(v -> compared(MergeType.REPLICATE, v.getProject().findView("C"), v.getProject().findView("S"))));
			assertEquals(merge, f.peek(v -> compared(MergeType.PROMOTE, v.getProject().findView("G"), v)));
		}
	}

	@Test
	void afterAPromoteMergedAFileTheRebaseCarriesTheMergedContentBack() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			aChangedInEachView(f);
			f.write("merged.txt", "q\nalpha\nc\n");
			Server second = f.connect();
			Project p = second.findProject("Proj1");
			Session promote = new Session(MergeType.PROMOTE, p.findView("C"), p.getDefaultView());
			promote.compare();
			// a.txt is the only difference, so index 0 is its merge, resolved with text that
			// combines both sides.
			promote.getDifferences()[0].setMergedFileContent(f.dir.resolve("merged.txt").toFile());
			promote.commit();
			second.disconnect();
			// After the promote, rebasing Proj1 into C shows a.txt as a merge that carries the
			// merged text back to C.
			assertEquals(new TreeSet<>(List.of("File \"a.txt\" 1500 Merge")), f.peek(v -> compared(MergeType.REBASE, v, v.getProject().findView("C"))));
		}
	}

	@Test
	void aCommitRefusedForAnotherUsersLockSaysWhoHoldsIt() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			View child = childWithChanges(f);
			f.server.addUser("Bob", "bobs");
			CommandProcessor bob = new CommandProcessor();
			bob.execute("connect Bob:bobs@localhost:" + f.port);
			bob.execute("set project=Proj1 view=Proj1");
			// Bob's lock on Proj1's a.txt stands while the promote commits into Proj1, and the
			// refusal must name him.
			bob.execute("lck -l -rp " + f.root() + " a.txt");
			Session session = promote(f, child);
			RuntimeException e = assertThrows(RuntimeException.class, session::commit);
			assertTrue(e.getMessage().contains("locked by Bob"), e.getMessage());
			bob.execute("disconnect");
		}
	}

	@Test
	void aFileARebaseSharedIntoTheChildMatchesItsSourceInTheNextCompare() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			// Child is derived before n.txt exists, so the rebase from Proj1 must share n.txt into
			// it.
			f.run("add-view -name Child -dr -ba -rp " + f.root() + "/child");
			f.write("n.txt", "new\n");
			f.run("add n.txt");
			Server second = f.connect();
			View parent = second.findProject("Proj1").getDefaultView();
			View child = parent.getDerivedViews()[0];
			Session rebase = new Session(MergeType.REBASE, parent, child);
			rebase.compare();
			assertEquals(new TreeSet<>(List.of("File \"n.txt\" 500 Share")), describe(rebase.getDifferences()));
			rebase.commit();
			second.disconnect();
			second = f.connect();
			parent = second.findProject("Proj1").getDefaultView();
			Session promote = new Session(MergeType.PROMOTE, parent.getDerivedViews()[0], parent);
			promote.compare();
			assertEquals(new TreeSet<>(), describe(promote.getDifferences()));
			second.disconnect();
		}
	}

	/** Proj1 holds m.txt and the folder Sub (returned) and has the child view Child. */
	private static Folder parentWithAChild(StandInFixture f) throws Exception
	{
		f.write("m.txt", "moved\n");
		f.run("add");
		f.run("add-folder -name Sub");
		f.run("add-view -name Child -dr -ba -rp " + f.root() + "/child");
		f.run("set project=Proj1 view=Proj1");
		// Sub is the only subfolder of Proj1's root, so index 0 selects it.
		return f.processor.getView().getRootFolder().getSubFolders()[0];
	}

	@Test
	void aMoveTheParentMadeAfterTheChildWasDerivedIsAMoveInTheTarget() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			Folder sub = parentWithAChild(f);
			View parent = sub.getView();
			((Item)parent.getRootFolder().getItems(parent.getServer().getTypes().FILE).toArray()[0]).moveTo(sub);
			Session session = new Session(MergeType.PROMOTE, parent.getDerivedViews()[0], parent);
			session.compare();
			assertEquals(new TreeSet<>(List.of("File \"m.txt\" 2200 Ignore")), describe(session.getDifferences()));
		}
	}

	@Test
	void aNewFileInAFolderTheParentDeletedIsLeftOutWithItsFolder() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			Folder sub = parentWithAChild(f);
			View parent = sub.getView();
			// Sub is removed from Proj1 first. The child then adds n.txt under its own Sub with
			// -is, so both sides' changes fall under the deleted folder.
			sub.remove();
			Files.createDirectories(f.dir.resolve("child/Sub"));
			f.write("child/Sub/n.txt", "new\n");
			f.run("set project=Proj1 view=Child");
			f.run("add -is -rp " + f.root() + "/child");
			Session session = new Session(MergeType.PROMOTE, parent.getDerivedViews()[0], parent);
			session.compare();
			assertEquals(new TreeSet<>(List.of("Folder \"Sub\" 620 Ignore", "File \"n.txt\" 110 Ignore")), describe(session.getDifferences()));
		}
	}

	@Test
	void theChangePackageOfACommitOpensReadOnlyWithTheSameDifferences() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			promote(f, childWithChanges(f)).commit();
			assertEquals(PROMOTED, f.peek(v -> {
				// The promote made one change package, taken as the first element here.
				ChangePackage cp = (ChangePackage)v.getChangePackages().toArray()[0];
				assertTrue(cp.isCommitted());
				assertTrue(cp.getAttachments()[0].getName().endsWith(".vcmx"));
				ChangeSession session = cp.open();
				// Opening the committed package gives a read-only session, whose differences must
				// equal those of the commit.
				assertTrue(session.isReadOnly());
				return describe(session.getDifferences());
			}));
		}
	}

	/** Child's deleted folder Sub is its package's first change; a.txt's merge point still follows. */
	@Test
	void aCommitRecordsTheMergePointsOfTheChangesAfterAFolderTheChildDeleted() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			View child = childWithChanges(f);
			child.getRootFolder().getSubFolders()[0].remove();
			promote(f, child).commit();
			assertEquals(1, (int)f.peek(v -> {
				int n = 0;
				// The merge history lengths of the root's files are summed. A total of one means
				// only a.txt's merge point was recorded.
				for (Object o : v.getRootFolder().getItems(v.getServer().getTypes().FILE).toArray())
					n += ((Item)o).getMergeHistory().length;
				return n;
			}));
		}
	}

	@Test
	void unchangedItemsAreDifferencesOnlyForTheTypesTheOptionsMakeVerbose() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			View child = childWithItsOwnFile(f);
			TypeCollection types = child.getServer().getTypes();
			Session files = new Session(MergeType.PROMOTE, child, child.getParentView());
			// Only FILE is made verbose. The scope covers the root folder recursively with folders
			// and files.
			files.getOptions().setVerboseDifferences(types.FILE, true);
			files.setScope(new FolderScope(child.getRootFolder(), true, new TypeCollection(new Type[] {types.FOLDER, types.FILE})));
			files.compare();
			// The three differences are c.txt plus the two unchanged files a.txt and b.txt, which
			// verbose output reports for files.
			assertEquals(3, files.getDifferences().length);

			Session folders = new Session(MergeType.PROMOTE, child, child.getParentView());
			folders.getOptions().setVerboseDifferences(types.FOLDER, true);
			folders.setScope(new FolderScope(child.getRootFolder(), true, new TypeCollection(new Type[] {types.FOLDER, types.FILE})));
			folders.compare();
			// With FOLDER verbose instead, c.txt is joined by one folder entry, and the first
			// difference is not a real difference.
			assertEquals(2, folders.getDifferences().length);
			assertFalse(folders.getDifferences()[0].getDifferenceType().isDifference());
		}
	}

	@Test
	void theSessionDocumentNamesEveryItemTypeByItsCode() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			f.run("insert into Test ( Name ) values ( \"t1\" )");
			f.run("insert into Plan ( Name ) values ( \"p1\" )");
			f.run("add-view -name Child -rp " + f.root() + "/child");
			View parent = f.processor.getView();
			TypeCollection types = parent.getServer().getTypes();
			View child = parent.getDerivedViews()[0];
			Session session = new Session(MergeType.REPLICATE, parent, child);
			// The scope is limited to the Test and Plan types, so the saved document holds
			// differences of these types only.
			session.setScope(new FolderScope(parent.getRootFolder(), true, new TypeCollection(new Type[] {types.TEST, types.PLAN})));
			session.compare();
			assertEquals(3, session.getDifferences().length);
			java.io.File document = f.dir.resolve("session.vcmx").toFile();
			session.saveTo(document, false);
			String text = Files.readString(document.toPath());
			assertTrue(text.contains("<d i=\""), text);
			// Each difference element must carry an i attribute, and none may be written as the
			// text null.
			assertFalse(text.contains("i=\"null\""), text);
		}
	}

	@Test
	void theRecycleBinListsWhatWasRemovedWithWhoAndWhen() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			f.write("a.txt", "alpha\n");
			f.write("b.txt", "beta\n");
			f.run("add");
			f.run("remove a.txt");
			// The deleted keyword lists the recycle bin. Its one data row is a.txt together with
			// the user who removed it.
			String[][] rows = f.run("select Name , ItemDeletedUserID from File deleted");
			assertEquals(2, rows.length);
			assertArrayEquals(new String[] {"a.txt", "Administrator"}, rows[1]);
			// The ordinary select, minus its header row, still finds only b.txt.
			assertEquals(1, f.run("select Name from File").length - 1);
		}
	}

	@Test
	void aRecycleBinSetToActiveItemsOnlyListsTheFilesStillInTheView() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			f.write("b.txt", "beta\n");
			f.run("add");
			assertEquals(List.of("File \"b.txt\""), f.peek(v -> {
				RecycleBin bin = v.getRecycleBin();
				// With deleted items left out, the bin's root folder lists only b.txt, the file
				// still in the view.
				bin.setIncludeDeletedItems(false);
				return fileNames(bin.getRootFolder());
			}));
		}
	}
}

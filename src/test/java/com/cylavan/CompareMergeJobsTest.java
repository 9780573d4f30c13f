package com.cylavan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylavan.viewcomparemerge.FolderScope;
import com.cylavan.viewcomparemerge.ItemDifference;
import com.cylavan.viewcomparemerge.MergeAction;
import com.cylavan.viewcomparemerge.MergeType;
import com.cylavan.viewcomparemerge.Session;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * View compare and merge (viewcomparemerge.Session) through the SDK calls a caller makes, and the
 * recycle bin it reads, through the command line: against the stand-in server, Proj1's view with
 * a.txt and b.txt and its child view Child with c.txt of its own.
 */
class CompareMergeJobsTest
{
	/** Proj1 holds a.txt and b.txt, its child view Child (returned) c.txt. */
	private static View childWithItsOwnFile(StandInFixture f) throws Exception
	{
		f.write("a.txt", "alpha\n");
		f.write("b.txt", "beta\n");
		f.run("add");
		f.run("add-view -name Child -rp " + f.root() + "/child");
		Files.createDirectories(f.dir.resolve("child"));
		f.write("child/c.txt", "gamma\n");
		f.run("set project=Proj1 view=Child");
		f.run("add -rp " + f.root() + "/child");
		return f.processor.getView();
	}

	/** Each difference as "name type action", sorted. */
	private static TreeSet<String> describe(ItemDifference[] diffs)
	{
		TreeSet<String> out = new TreeSet<>();
		for (ItemDifference d : diffs)
			out.add(d.getMergedItem().getDisplayName() + " " + d.getDifferenceType().getID() + " " + d.getAction().getName());
		return out;
	}

	private static List<String> fileNames(Folder folder)
	{
		List<String> names = new ArrayList<>();
		for (Object o : folder.getItems(folder.getServer().getTypes().FILE).toArray())
			names.add(((Item)o).getDisplayName());
		names.sort(null);
		return names;
	}

	@Test
	void promoteComparesTheViewsPreviewsTheDifferencesAndCommitsTheActionsToTheParent() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			View child = childWithItsOwnFile(f);
			View parent = child.getParentView();
			Session session = new Session(MergeType.PROMOTE, child, parent);
			session.compare();
			// The child's root folder is a new folder, made after the parent's: modified on its own branch.
			assertEquals(new TreeSet<>(List.of("File \"a.txt\" 700 Ignore", "File \"b.txt\" 700 Ignore", "File \"c.txt\" 510 Reverse Share",
				"Folder \"Child\" 1500 Merge")), describe(session.getDifferences()));

			List<String> preview = new ArrayList<>();
			for (Object o : session.getMergePreview().getRootFolder().getItems(parent.getServer().getTypes().FILE).toArray())
			{
				ItemDifference d = session.getDifferencesForMergedItem((Item)o);
				preview.add(((Item)o).getDisplayName() + " " + d.getDifferenceType().getID() + " " + d.getAction().getName());
			}
			preview.sort(null);
			assertEquals(List.of("File \"a.txt\" 700 Ignore", "File \"b.txt\" 700 Ignore", "File \"c.txt\" 510 Reverse Share"), preview);

			for (ItemDifference d : session.getDifferences())
				d.setAction(d.getMergedItem().getDisplayName().contains("a.txt") ? MergeAction.DELETE : MergeAction.IGNORE);
			session.commit();
			assertEquals(List.of("File \"b.txt\""), f.peek(v -> fileNames(v.getRootFolder())));
			assertEquals(List.of("File \"a.txt\""), f.peek(v -> fileNames(v.getRecycleBin().getRootFolder())));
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
			files.getOptions().setVerboseDifferences(types.FILE, true);
			files.setScope(new FolderScope(child.getRootFolder(), true, new TypeCollection(new Type[] {types.FOLDER, types.FILE})));
			files.compare();
			assertEquals(4, files.getDifferences().length);

			Session folders = new Session(MergeType.PROMOTE, child, child.getParentView());
			folders.getOptions().setVerboseDifferences(types.FOLDER, true);
			folders.setScope(new FolderScope(child.getRootFolder(), true, new TypeCollection(new Type[] {types.FOLDER, types.FILE})));
			folders.compare();
			assertEquals(4, folders.getDifferences().length);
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
			session.setScope(new FolderScope(parent.getRootFolder(), true, new TypeCollection(new Type[] {types.TEST, types.PLAN})));
			session.compare();
			assertEquals(3, session.getDifferences().length);
			java.io.File document = f.dir.resolve("session.vcmx").toFile();
			session.saveTo(document, false);
			String text = Files.readString(document.toPath());
			assertTrue(text.contains("<d i=\""), text);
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
			String[][] rows = f.run("select Name , ItemDeletedUserID from File deleted");
			assertEquals(2, rows.length);
			assertArrayEquals(new String[] {"a.txt", "Administrator"}, rows[1]);
			assertEquals(1, f.run("select Name from File").length - 1);
		}
	}
}

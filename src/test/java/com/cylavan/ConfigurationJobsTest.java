/*
 * Exercises the CommandProcessor's configuration and view jobs: showing and checking out a view at
 * a label or a time, branch-all, branch-none, reference and read-only child views, add-project
 * with keyword expansion and excludes, and selecting files by attached label. Each test opens a
 * StandInFixture in try-with-resources, so it is closed even when an assertion fails. Several
 * tests start from twoRevisionsAroundL1, which leaves Proj1's a.txt at revision 2 with view label
 * L1 over revision 1. Tests read results either as command rows or through a Server from the
 * fixture's connect.
 */
package com.cylavan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The jobs that see a view in a configuration or make views, projects and label queries from one:
 * set at a label or time, add-view, add-project with keywords and excludes, select by attached
 * label; through the CommandProcessor against the stand-in server.
 */
class ConfigurationJobsTest
{
	/**
	 * The header row that each select returns first; the expected arrays put it ahead of their
	 * data rows.
	 */
	private static final String[] HEADER = {"Name", "RevisionNumber"};

	/** Proj1 with a.txt added as "one", the view label L1, then a.txt checked in as "two" (most likely within the same second). */
	private static StandInFixture twoRevisionsAroundL1() throws Exception
	{
		// The caller owns the returned fixture and must close it; every test that uses this wraps
		// it in try-with-resources.
		StandInFixture f = new StandInFixture();
		f.write("a.txt", "one");
		f.run("add");
		// L1 is made before the second checkin, so it covers revision 1 of a.txt only.
		f.run("label -nl L1");
		f.write("a.txt", "two");
		f.run("ci");
		return f;
	}

	@Test
	void setAtALabelOrATimeShowsAndChecksOutTheRevisionsOfThen() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			f.write("a.txt", "one");
			f.write("c.txt", "sea");
			f.run("add");
			f.run("label -nl L1");
			// The pause puts the captured time at least one whole second after the add and L1, so
			// a configuration at that truncated time still includes the first revisions.
			Thread.sleep(1000);	// the command line takes whole seconds
			// The time is quoted because it contains a space, and -pattern gives the command the
			// same format that produced it.
			String then = "\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\" -pattern \"yyyy-MM-dd HH:mm:ss\"";
			f.write("a.txt", "two");
			f.write("b.txt", "bee");
			f.run("ci a.txt");
			f.run("add-folder -name NF");
			f.run("remove a.txt");
			f.run("remove c.txt");	// removed at its labelled revision
			// L2 is dated back to "then" with -vd, so despite the later checkin, new folder and
			// removes it must select the same state as L1.
			f.run("label -nl L2 -vd " + then);
			// All three configurations must give identical results; passing cfg as the assertion
			// message shows which one failed.
			for (String cfg : new String[] {"-cfgl L1", "-cfgl L2", "-cfgd " + then})
			{
				f.run("set project=Proj1 view=Proj1 " + cfg);
				assertEquals("c.txt", f.run("update-status -filter C c.txt")[1][0], cfg);	// before a select has read the names
				String[][] rows = f.run("select Name, RevisionNumber from File");
				// Sorts the data rows only, from index 1, so the header stays first and the
				// server's row order is not relied on.
				Arrays.sort(rows, 1, rows.length, (x, y) -> x[0].compareTo(y[0]));
				// Neither b.txt, added after "then", nor a.txt's revision 2 may appear.
				assertArrayEquals(new String[][] {HEADER, {"a.txt", "1"}, {"c.txt", "1"}}, rows, cfg);
				// A length of 1 is the header alone, so folder NF, added after "then", is absent.
				assertEquals(1, f.run("select Name from Folder").length, cfg);
				// The working a.txt holds "two" at this point; -o overwrites it with the
				// configured revision.
				f.run("co -o");
				assertEquals("one", f.read("a.txt"), cfg);
			}
		}
	}

	@Test
	void applyLabelByAViewLabelAttachesTheRevisionsOfItsTimeWithinASecond() throws Exception
	{
		try (StandInFixture f = twoRevisionsAroundL1())
		{
			f.run("label -nl R1 -r");
			// L1 and revision 2 may fall in the same second, so this checks that R1 gets the
			// revision L1 selected and not the later one.
			f.run("apply-label -lbl R1 -vl L1");
			f.run("co -o -vl R1");
			assertEquals("one", f.read("a.txt"));
		}
	}

	@Test
	void aBranchAllViewHasItsOwnRevisionsAndAReferenceViewSharesItsParents() throws Exception
	{
		try (StandInFixture f = twoRevisionsAroundL1())
		{
			// BA is branch-all and configured at L1; BN is branch-none and REF has neither flag;
			// each view gets its own working folder under the fixture root.
			f.run("add-view -name BA -dr -ba -cfgl L1 -rp " + f.root() + "/ba");
			f.run("add-view -name BN -dr -bn -rp " + f.root() + "/bn");
			f.run("add-view -name REF -dr -rp " + f.root() + "/ref");
			f.run("set project=Proj1 view=BA");
			f.run("co -o");
			// BA starts from L1, so its checkout gives "one" although the parent's tip is "two".
			assertEquals("one", f.read("ba/a.txt"));
			f.write("ba/a.txt", "three");
			f.run("ci");
			// A change in the branch-all view makes its own revision, marked BranchOnChange true.
			assertEquals("a.txt|2|true", String.join("|", f.run("select Name, RevisionNumber, BranchOnChange from File")[1]));
			f.run("set project=Proj1 view=BN");
			// BN still shows the parent's revision 2 with BranchOnChange false, so BA's checkin
			// did not reach the parent.
			assertEquals("a.txt|2|false", String.join("|", f.run("select Name, RevisionNumber, BranchOnChange from File")[1]));
			f.run("set project=Proj1 view=REF");
			// REF's working folder is made before c.txt is written into it.
			Files.createDirectories(f.dir.resolve("ref"));
			f.write("ref/c.txt", "sea");
			f.run("add");
			f.run("set project=Proj1 view=Proj1");
			// The file added through REF shows in Proj1 itself, and a.txt there is still the
			// parent's revision 2.
			assertArrayEquals(new String[][] {HEADER, {"a.txt", "2"}, {"c.txt", "1"}}, f.run("select Name, RevisionNumber from File"));
		}
	}

	@Test
	void aVariantViewChecksOutItsParentsRevisionsAndAReferenceViewFindsItsAndItsParentsLabels() throws Exception
	{
		try (StandInFixture f = twoRevisionsAroundL1())
		{
			f.run("add-view -name BA -dr -ba -rp " + f.root() + "/ba");
			f.run("add-view -name REF -dr -rp " + f.root() + "/ref");
			// A second processor, selecting views by viewHierarchy path rather than by view name.
			CommandProcessor p = new CommandProcessor();
			p.execute("connect Administrator:secret@localhost:" + f.port);
			p.execute("set project=Proj1 viewHierarchy=Proj1:BA");
			// BA was made without a configuration, yet -vn 1 still reaches revision 1, which was
			// made in the parent.
			p.execute("co -vn 1 -rp " + f.root() + "/old a.txt");
			assertEquals("one", f.read("old/a.txt"));
			p.execute("set project=Proj1 viewHierarchy=Proj1:REF");
			p.execute("label -nl RefL");
			// RefL is REF's own label made at the tip, so it selects revision 2.
			assertArrayEquals(new String[][] {HEADER, {"a.txt", "2"}}, p.execute("select Name, RevisionNumber from File at label = RefL"));
			// L1 belongs to the parent Proj1 and is still found from REF, selecting revision 1.
			assertArrayEquals(new String[][] {HEADER, {"a.txt", "1"}}, p.execute("select Name, RevisionNumber from File at label = L1"));
			p.execute("disconnect");
		}
	}

	@Test
	void aReadOnlyViewRefusesChanges() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			f.run("add-view -name RO -dr -ro -rp " + f.root() + "/ro");
			f.run("set project=Proj1 view=RO");
			// The refusal reaches the caller as a RuntimeException whose message names the view.
			RuntimeException e = assertThrows(RuntimeException.class, () -> f.run("add-folder -name F"));
			assertTrue(e.getMessage().contains("The view \"RO\" is read-only."), e.getMessage());
		}
	}

	@Test
	void addProjectStoresItsKeywordsAndItsRootFoldersExcludes() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			f.write("x.lst", "*.obj");
			// The keyword extensions are quoted because the value contains ";"; the -exlist file
			// supplies the exclude pattern.
			f.run("add-project -name Q -rp " + f.root() + "/q -kw \"c;h\" -ex local -exlist " + f.root() + "/x.lst");
			Server s = f.connect();
			try
			{
				Project q = s.findProject("Q");
				Folder root = q.getDefaultView().getRootFolder();
				// All four stored values are joined into one string so a single comparison checks
				// them; the exclude list is trimmed of surrounding whitespace before comparing.
				assertEquals("true|c;h|" + Folder.ExcludeFlags.LOCAL.getID() + "|*.obj", q.getExpandKeywords() + "|" + q.getKeywordExpansionFileExtensions()
					+ "|" + root.getExcludeFlags().getID() + "|" + root.getExcludeList().trim());
			}
			finally
			{
				// Disconnects in finally so a failed assertion still closes the session.
				s.disconnect();
			}
		}
	}

	@Test
	void selectWhereAttachedLabelListsTheLabelledFiles() throws Exception
	{
		try (StandInFixture f = twoRevisionsAroundL1())
		{
			f.write("b.txt", "bee");
			f.run("add");
			// b.txt was added after L1 and a.txt is listed once although it has two revisions.
			assertArrayEquals(new String[][] {{"Name"}, {"a.txt"}}, f.run("select Name from File where attached-label = L1"));
		}
	}

	/** The workspace status method needs a workspace's own folder: it is refused as the default, and the files' status is kept as before. */
	@Test
	void theWorkspaceStatusMethodIsRefusedAsTheDefault() throws Exception
	{
		try (StandInFixture f = new StandInFixture())
		{
			// The refused call must leave the default untouched, which the status query of a.txt
			// below confirms.
			assertThrows(IllegalArgumentException.class, () -> StatusMethod.setDefaultStatusMethod(StatusMethod.WORKSPACE));
			f.write("a.txt", "one");
			f.run("add");
			assertEquals("a.txt", f.run("update-status -filter C")[1][0]);
		}
	}
}

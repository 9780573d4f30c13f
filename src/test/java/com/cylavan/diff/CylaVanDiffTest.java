package com.cylavan.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

/**
 * Compares texts the way the diff command does: lines parsed from a reader, a BasicCompare with
 * the command's flags, and CylaVanDiff.
 */
class CylaVanDiffTest
{
	private static Object[] diff(String source, String target, int flags) throws Exception
	{
		ParsedCharSequence seq1 = new ParsedCharSequence(new BufferedReader(new StringReader(source)));
		ParsedCharSequence seq2 = new ParsedCharSequence(new BufferedReader(new StringReader(target)));
		return new CylaVanDiff().diff(seq1, seq2, new BasicCompare(flags, null)).toArray();
	}

	private static void assertEdit(Object edit, int action, int startSource, int sourceChanges, int startTarget, int targetChanges)
	{
		Edit e = (Edit)edit;
		assertEquals(action, e.getAction());
		assertEquals(startSource, e.getStartSource());
		assertEquals(sourceChanges, e.getSourceChanges());
		assertEquals(startTarget, e.getStartTarget());
		assertEquals(targetChanges, e.getTargetChanges());
	}

	@Test
	void findsChangeDeleteAndInsert() throws Exception
	{
		Object[] edits = diff("alpha\nbeta\ngamma\ndelta\nepsilon\n", "alpha\nBETA\ngamma\nepsilon\nzeta\n", 0);
		assertEquals(3, edits.length);
		assertEdit(edits[0], 3, 2, 1, 2, 1); // beta -> BETA
		assertEdit(edits[1], 2, 4, 1, 3, 0); // delta deleted
		assertEdit(edits[2], 1, 5, 0, 5, 1); // zeta added after epsilon
	}

	@Test
	void whitespaceAndCaseFlagsHideDifferences() throws Exception
	{
		String source = "int a = 1;\nreturn a;\n";
		String target = "  INT a=1;  \nreturn a;\n";
		assertEquals(1, diff(source, target, 0).length);
		// The diff command's -w and -i: skip all whitespace and fold case.
		assertEquals(0, diff(source, target, 0x15 | 0x100).length);
	}
}

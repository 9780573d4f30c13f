package com.cylavan.diff;

import com.cylavan.util.Assert;

/**
 * A class to compute the difference between two text documents. The
 * text documents are passed to the {@link #diff diff()} method, in
 * the form of {@link Sequence}'s. The difference between the
 * {@link Sequence}'s is represented as a {@link EditCollection}.
 * The {@link EditCollection} represents all the atomic differences
 * between the source and a target {@link Sequence}.
 * <p>
 * The {@link #diff diff()} method accepts an object which implements
 * the {@link DiffCompare} interface.
 * </p>
 */
public final class CylaVanDiff
{

	private static final char DELETE_CODE = 'd';
	private static final char ADD_CODE = 'a';
	private static final char CHANGE_CODE = 'c';
	private static final int DIAG_MAX = Integer.MAX_VALUE;

	/**
	 * Used to capture information used to describe the delta
	 * between two files.
	 */
	private static final class ChunkInfo
	{
		ChunkInfo()
		{
			m_nSrcFirst = 0;
			m_nSrcLast = 0;
			m_nTrgFirst = 0;
			m_nTrgLast = 0;
			m_nDeletes = 0;
			m_nInserts = 0;
		}

		int m_nSrcFirst;
		int m_nSrcLast;
		int m_nTrgFirst;
		int m_nTrgLast;
		int m_nDeletes;
		int m_nInserts;
	}

	/**
	 * Used internally to remove duplicates.
	 */
	private static final class Equivalence
	{
		Equivalence(int nIndex)
		{
			m_nIndex = nIndex;
		}

		Equivalence m_pNext;
		LineInfo m_pLine;
		int m_nIndex;
	};


	/**
	 * Contains information about one of the sequences (source or target) of
	 * "files" which are being processed by the diff.
	 */
	private static final class ArgInfo
	{
		ArgInfo()
		{
			m_nLines = 0;
			m_nLastPrefix = 0;
			m_nFirstSuffix = 0;
			m_nMaxEquivValue = 0;
			m_pEquivs = null;
			m_nRemainingLines = 0;
			m_pVector = null;
			m_pChanges = null;
			m_pLineMap = null;
			m_pLines = null;
		}

		int m_nLines;
		int m_nLastPrefix;
		int m_nFirstSuffix;
		int m_nMaxEquivValue;
		int[] m_pEquivs;
		int m_nRemainingLines;
		int[] m_pVector;
		char[] m_pChanges;
		int[] m_pLineMap;
		LineInfo[] m_pLines;
	}

	/**
	 * Contains information about an edit.
	 */
	private static final class Change
	{
		Change()
		{
			m_pLink = null;
			m_nInserts = 0;
			m_nDeletes = 0;
			m_n1stDel = 0;
			m_n1stIns = 0;
		}

		Change m_pLink;
		int m_nInserts;
		int m_nDeletes;
		int m_n1stDel;
		int m_n1stIns;
	}

	/**
	 * Contains information about a line in a sequence.
	 */
	private static final class LineInfo
	{
		LineInfo()
		{
			m_pLine = null;
			m_nLine = 0;
			m_nHash = 0;
		}

		Object m_pLine;
		int m_nLine;
		int m_nHash;
	}

	private ArgInfo m_Source = new ArgInfo();
	private ArgInfo m_Target = new ArgInfo();
	int[] m_pAllocFwdDiag = null;
	int[] m_pAllocBackDiag = null;
	int m_nFwdDiagOffset = 0;
	int m_nBackDiagOffset = 0;
	int m_nCost = 0;
	private int m_nFreeIndex = 0;
	private DiffCompare m_compare = null;

	/**
	 * Returns forward diagonal value.
	 */
	final int getFwdDiag(int diagoff)
	{
		return m_pAllocFwdDiag[diagoff + m_nFwdDiagOffset];
	}

	/**
	 * Returns backward diagonal value.
	 */
	final int getBackDiag(int diagoff)
	{
		return m_pAllocBackDiag[diagoff + m_nBackDiagOffset];
	}

	/**
	 * Sets forward diagonal value.
	 */
	final void setFwdDiag(int diagoff, int value)
	{
		m_pAllocFwdDiag[diagoff + m_nFwdDiagOffset] = value;
	}

	/**
	 * Sets backward diagonal value.
	 */
	final void setBackDiag(int diagoff, int value)
	{
		m_pAllocBackDiag[diagoff + m_nBackDiagOffset] = value;
	}

	/**
	 * Computes the difference between a source sequence and
	 * a target sequence.
	 *
	 * @param source the source sequence.
	 * @param target the target sequence.
	 * @param compare the interface used to compare two elements.
	 * of the sequence.
	 * @return a edit collection representing the difference between
	 * the source and target sequences.
	 * @exception DiffException if too many diffs are found. This indicates
	 * the sequences are too different to compare.
	 */
	public EditCollection diff(Sequence source, Sequence target, DiffCompare compare)
			throws DiffException
	{
		// The compare object and all working arrays are fields, so one instance cannot run two
		// diffs at once. findIdenticalEnds must run first, because every later step reads the
		// bounds it sets.
		m_compare = compare;

		EditCollection edits = new EditCollection();

		// Find identical prefixes and suffixes.  These
		// are ignored to work faster.
		findIdenticalEnds(source, target);

		// If no significant differences were found, return an
		// empty collection indicating that the sequences are
		// the same.
		if ((m_Source.m_nLastPrefix == m_Source.m_nFirstSuffix)
				&& (m_Target.m_nLastPrefix == m_Target.m_nFirstSuffix))
			return edits;

		// Generate line hash code.  Each line in the
		// source and target sequences are converted
		// to a line number and hash code.
		hashLines(m_Source, source);
		hashLines(m_Target, target);

		// Assign an equivalence values to each line
		// based on the lines content.  Two lines which
		// are identical will be assigned the same
		// equivalence value.  This step also removes
		// duplicates.
		assignEquivalenceValues();

		// Next, do the actual work.
		Change diff = findDiffs();

		// A list of change "edits" is produced.
		if (diff != null)
		{
			outputEditScript(diff, edits);
		}

		return edits;
	}

	/**
	 * find the identical prefixes and suffixes of the
	 * files being compared.
	 * @param source the source sequence.
	 * @param target the target sequence.
	 */
	void findIdenticalEnds(Sequence source, Sequence target)
	{
		// Locate the longest identical prefix and suffix.
		int i = 0;
		int n = source.getSize() - 1;
		// An empty sequence is clamped to 0 so both scans skip it and each end count stays 0.
		if (-1 == n)
			n = 0;
		int j = 0;
		int n2 = target.getSize() - 1;
		if (-1 == n2)
			n2 = 0;

		int nUpperBound = i;
		int nLowerBound = j;
		Object srcItem = null;
		Object trgItem = null;

		int nIdentical = 0;
		// The prefix scan stops before index n, which leaves the last element to the suffix scan.
		// The suffix scan stops at the positions the prefix scan last compared, so the two scans
		// never compare the same position. For [a, b, c] against itself the prefix is 2 and the
		// suffix 1, so m_nFirstSuffix equals m_nLastPrefix at 2.
		while ((i != n) && (j != n2))
		{
			nUpperBound = i;
			nLowerBound = j;
			srcItem = source.get(i++);
			trgItem = target.get(j++);
			if (m_compare.equalObjects(srcItem, trgItem) == false)
				break;
			nIdentical++;
		}
		m_Source.m_nLastPrefix = nIdentical;
		m_Target.m_nLastPrefix = nIdentical;

		nIdentical = 0;
		while (true)
		{
			if (!((n != nUpperBound) && (n2 != nLowerBound))) break;
			srcItem = source.get(n--);
			trgItem = target.get(n2--);
			if (m_compare.equalObjects(srcItem, trgItem) == false)
				break;
			nIdentical++;
		}

		m_Source.m_nFirstSuffix = source.getSize() - nIdentical;
		m_Target.m_nFirstSuffix = target.getSize() - nIdentical;
	}

	/**
	 * Computes the hashing value.
	 * @param arg obtains the lines for the source or target sequence.
	 * @param seq the source or target sequence.
	 */
	void hashLines(ArgInfo arg, Sequence seq)
	{
		// Allocate the LINEINFO structure
		int lo = arg.m_nLastPrefix;
		int nSize = seq.getSize();
		if (0 < nSize)
		{
			arg.m_pLines = new LineInfo[nSize];
			int nCount = 0;
			for (nCount = 0; nCount < nSize; nCount++)
				arg.m_pLines[nCount] = new LineInfo();
		}
		// m_pLines is indexed by sequence position. Entries below m_nLastPrefix keep their
		// defaults, and m_nLines ends at m_nFirstSuffix, so the prefix lines are included in
		// m_nLines.
		arg.m_nLines = arg.m_nLastPrefix;

		Object line = null;
		int nSequenceSize = seq.getSize();
		int nHash;
		for (int i = lo; (i < arg.m_nFirstSuffix) && (i < nSequenceSize); i++)
		{
			nHash = 0;
			Object next = seq.get(i);
			if (arg.m_nLastPrefix <= i)
			{
				line = next;
				nHash = m_compare.hashObject(line);
			}
			arg.m_pLines[arg.m_nLines].m_nLine = i;
			arg.m_pLines[arg.m_nLines].m_pLine = line;
			arg.m_pLines[arg.m_nLines].m_nHash = nHash;
			arg.m_nLines++;
		}
	}

	/**
	 * Assigns equivalence values to each line based on its content.
	 * @exception DiffException if too many diffs are found.
	 */
	void assignEquivalenceValues()
			throws DiffException
	{
		// Assign equivalence values for each line.
		int nHashTable;
		// One table serves both sequences, so equal lines in source and target get the same value.
		nHashTable = m_Source.m_nLines + m_Target.m_nLines + 5;
		Equivalence[] equivTable;
		equivTable = new Equivalence[nHashTable];
		int nIt = 0;
		m_nFreeIndex = 1;
		int nSize = nHashTable;
		Equivalence[] pFreeEquiv = new Equivalence[nSize];
		for (nIt = 0; nIt < nSize; nIt++)
			pFreeEquiv[nIt] = new Equivalence(nIt);

		m_Source.m_pEquivs = new int[m_Source.m_nLines + 5];
		for (nIt = 0; nIt < m_Source.m_nLines; nIt++)
			m_Source.m_pEquivs[nIt] = findEquivalence(nIt, m_Source, nHashTable, equivTable, nSize, pFreeEquiv);

		m_Target.m_pEquivs = new int[m_Target.m_nLines + 5];
		for (nIt = 0; nIt < m_Target.m_nLines; nIt++)
			m_Target.m_pEquivs[nIt] = findEquivalence(nIt, m_Target, nHashTable, equivTable, nSize, pFreeEquiv);

		// Establish max.  Register free index.
		m_Source.m_nMaxEquivValue = m_nFreeIndex;
		// The next free index is one above the largest value handed out. It therefore sizes the
		// histograms in excludeUnmatchedLines with every value in range.
		m_Target.m_nMaxEquivValue = m_nFreeIndex;
	}

	/**
	 * Returns the equivalence value of a line, creating a new
	 * equivalence class if no equal line has been seen yet.
	 * Lines outside the compared range get the value 0.
	 */
	int findEquivalence(int i, ArgInfo arg, int nHashTable, Equivalence[] equivTable, int nFreeEquiv, Equivalence[] pFreeEquiv)
			throws DiffException
	{
		Equivalence equiv = null;
		// Lines of the identical prefix all get value 0, which no real class uses because
		// m_nFreeIndex starts at 1.
		if ((i < arg.m_nLastPrefix) || (arg.m_pLines[i].m_nLine >= arg.m_nFirstSuffix))
			return 0;
		else
		{
			// The remainder lies strictly between -nHashTable and nHashTable, so its absolute
			// value is a valid bucket even for a negative hash.
			int nVal = Math.abs(arg.m_pLines[i].m_nHash % nHashTable);
			for (equiv = equivTable[nVal]; equiv != null; equiv = equiv.m_pNext)
			{
				// The stored hash is checked first, so equalObjects runs only on likely matches.
				if (arg.m_pLines[i].m_nHash != equiv.m_pLine.m_nHash)
					continue;
				if (m_compare.equalObjects(arg.m_pLines[i].m_pLine, equiv.m_pLine.m_pLine))
					return equiv.m_nIndex;
			}
			// The class pool holds nFreeEquiv entries. Once it is used up, the diff fails with
			// DiffException.
			if (m_nFreeIndex >= nFreeEquiv)
				throw new DiffException(Res.getString("TOO_MANY_DIFFS"));
			equiv = pFreeEquiv[m_nFreeIndex++];
			equiv.m_pNext = equivTable[nVal];
			equivTable[nVal] = equiv;
			equiv.m_pLine = arg.m_pLines[i];
			return (m_nFreeIndex - 1);
		}
	}

	/**
	 * Finds differences between the source and target sequences.
	 */
	private Change findDiffs()
	{
		// First, compute the shortest editing distance.
		int nPartialSum = 0;

		// Allocate change
		m_Source.m_pChanges = new char[m_Source.m_nLines + 2];

		// Allocate change
		m_Target.m_pChanges = new char[m_Target.m_nLines + 2];

		// Excludes lines
		excludeUnmatchedLines();

		// allocate vectors.
		m_pAllocFwdDiag = new int[m_Source.m_nRemainingLines + m_Target.m_nRemainingLines + 3];
		m_pAllocBackDiag = new int[m_Source.m_nRemainingLines + m_Target.m_nRemainingLines + 3];

		// Initialize offsets
		m_nFwdDiagOffset = m_Target.m_nRemainingLines + 1;
		m_nBackDiagOffset = m_Target.m_nRemainingLines + 1;

		// Do the actual lines comparison.
		compareSeq(nPartialSum, m_Source.m_nRemainingLines,
				nPartialSum, m_Target.m_nRemainingLines);

		shiftBoundaries();

		// Finally, build the script in the correct order.
		return buildReverseScript();
	}

	void shiftBoundaries()
	{
		// Adjust the edit script to produce more compact hunks.
		shiftBoundaries(m_Source.m_pChanges, m_Source.m_nLines, m_Target.m_pChanges, m_Source.m_pEquivs);
		shiftBoundaries(m_Target.m_pChanges, m_Target.m_nLines, m_Source.m_pChanges, m_Target.m_pEquivs);
	}

	/**
	 * Slides each run of changed lines forward while the line following
	 * the run equals the first line of the run, so that adjacent runs
	 * can merge.
	 */
	void shiftBoundaries(char[] pChanges, int nLines, char[] pOtherChange, int[] pEquivs)
	{
		int i = 0;
		int j = 0;
		int preceding = -1;
		int other_preceding_end = -1;
		for (;;)
		{
			// Scan forwards to find beginning of another run of
			// changes. Also keep track of the corresponding point in the
			// other file.
			while (i < nLines && 0 == pChanges[i])
			{
				// Each unchanged line pairs with the next unchanged line in the other file.
				// Changed lines there are skipped, and other_preceding_end records where their run
				// ended.
				while (0 != pOtherChange[j++])
					other_preceding_end = j;

				i++;
			}

			// Found next group of changes?
			if (i == nLines)
				break;

			int start = i;
			int other_start = j;
			for (;;)
			{
				// Find the end of this run of changes.
				while (i < nLines && 0 != pChanges[i])
					i++;

				int end = i;
				// A run may slide only while the line after it has the same value as its first
				// line, since then the text stays the same. It stops at the end of the file, where
				// the other file has a change at the paired point, or where a run starts just as
				// the previous one ended in either file.
				if (end == nLines || pEquivs[start] != pEquivs[end] || 0 != pOtherChange[j]
						|| (preceding >= 0 && start == preceding)
						|| (other_preceding_end >= 0 && other_start == other_preceding_end))
				{
					preceding = i;
					other_preceding_end = j;
					break;
				}

				// Move the run down by one line.
				pChanges[end] = '\001';
				pChanges[start++] = '\0';
				// After a slide the run is extended again, so it merges with a run that follows
				// directly.
				i++;
				j++;
			}
		}
	}

	/**
	 * Eliminates lines from the source and target sequences.
	 */
	void excludeUnmatchedLines()
	{
		m_Source.m_pVector = new int[m_Source.m_nLines];
		m_Target.m_pVector = new int[m_Target.m_nLines];
		m_Source.m_pLineMap = new int[m_Source.m_nLines];
		m_Target.m_pLineMap = new int[m_Target.m_nLines];

		int nIt = 0;
		int[] pOtherHistogram = new int[m_Target.m_nMaxEquivValue];
		int[] pHistogram = new int[m_Source.m_nMaxEquivValue];

		for (nIt = 0; nIt < m_Source.m_nLines; nIt++)
			pHistogram[m_Source.m_pEquivs[nIt]]++;

		for (nIt = 0; nIt < m_Target.m_nLines; nIt++)
			pOtherHistogram[m_Target.m_pEquivs[nIt]]++;

		char[] discarded = new char[m_Source.m_nLines];
		char[] otherDiscarded = new char[m_Target.m_nLines];

		markDiscards(discarded, m_Source.m_nLines, pOtherHistogram, m_Source.m_pEquivs);
		markDiscards(otherDiscarded, m_Target.m_nLines, pHistogram, m_Target.m_pEquivs);

		reviewDiscards(m_Source.m_nLines, discarded);

		reviewDiscards(m_Target.m_nLines, otherDiscarded);

		discardLines(m_Source.m_nLines, discarded, m_Source);

		discardLines(m_Target.m_nLines, otherDiscarded, m_Target);
	}

	void compareSeq(int srcFirst, int srcLast, int srcPrf, int srcSfx)
	{
		// srcPrf and srcSfx bound the target range. Matching elements at both ends are skipped
		// before the costlier diagonal search.
		while ((srcFirst < srcLast) && (srcPrf < srcSfx) && (m_Source.m_pVector[srcFirst] == m_Target.m_pVector[srcPrf]))
		{
			srcFirst++;
			srcPrf++;
		}
		while ((srcLast > srcFirst) && (srcSfx > srcPrf) && (m_Source.m_pVector[srcLast - 1] == m_Target.m_pVector[srcSfx - 1]))
		{
			srcLast--;
			srcSfx--;
		}

		// Once one range is empty, every line left in the other is changed. m_pLineMap turns the
		// compacted index back into the index used by m_pChanges.
		if (srcFirst == srcLast)
			while (srcPrf < srcSfx)
				m_Target.m_pChanges[m_Target.m_pLineMap[srcPrf++]] = '\001';
		else if (srcPrf == srcSfx)
			while (srcFirst < srcLast)
				m_Source.m_pChanges[m_Source.m_pLineMap[srcFirst++]] = '\001';
		else
		{
			int nDiagOff = -1;
			nDiagOff = diag(srcFirst, srcLast, srcPrf, srcSfx);
			int nMid = -1;
			// The split point is the backward x on the meeting diagonal. Its target position is
			// nMid - nDiagOff, since x - y is constant along a diagonal.
			nMid = getBackDiag(nDiagOff);
			// Both ranges are non-empty here, and after the trimming above their first and last
			// elements differ. So no single insert or delete can turn one into the other, and a
			// cost of 1 counts as an internal error.
			if (m_nCost == 1)
			{
				Assert.internalError("CylaVanDiff.compareSeq(), nCost=1");
				return;
			}

			compareSeq(srcFirst, nMid, srcPrf, nMid - nDiagOff);
			compareSeq(nMid, srcLast, nMid - nDiagOff, srcSfx);
		}
	}

	/**
	 * Records the edits in a linked list.
	 */
	Change buildReverseScript()
	{
		int i = 0;
		int j = 0;
		int n1stDel = 0;
		int n1stIns = 0;
		Change first = null;
		Change last = null;
		// Unchanged lines pair one to one, so i and j advance together between runs.
		for (i = j = 0; (i < m_Source.m_nLines) || (j < m_Target.m_nLines); i++, j++)
			//  I.e., not both lines unchanged
			if ((0 != m_Source.m_pChanges[i]) || (0 != m_Target.m_pChanges[j]))
			{
				n1stDel = i;
				n1stIns = j;
				// Index m_nLines of m_pChanges is never written and stays 0, which ends this scan
				// at the end of the sequence.
				while (0 != m_Source.m_pChanges[i])
					i++;
				while (0 != m_Target.m_pChanges[j])
					j++;

				last = addChange(n1stDel, n1stIns, i - n1stDel, j - n1stIns, last);
				if (null == first)
					first = last;
			}
		// Null when no line is marked changed, and diff then returns no edits.
		return first;
	}

	/**
	 * Marks the lines of a sequence that are candidates for discarding.
	 * @param pDiscards is marked with a 1 for lines which do not occur in
	 * the other sequence, a 2 for lines which occur there more often
	 * than a threshold, and a 0 otherwise.
	 * @param nLines lines in the sequence.
	 * @param pHistogram the number of occurrences of each equivalence
	 * value in the other sequence.
	 * @param pEquiv equiv. values for the sequence.
	 */
	void markDiscards(char[] pDiscards,
			int nLines,
			int[] pHistogram,
			int[] pEquiv)
	{
		// Discard uninteresting lines
		int val = 5;
		int n;
		// The threshold starts at 5 and doubles for each factor of 4 beyond 64 lines. 1024 lines
		// give n = 16, shifted to 4 and then 1, so val = 20; under 256 lines it stays 5. Lines
		// with value 0 are never marked.
		for (n = nLines / 64; (n >>= 2) > 0; val *= 2)
			;
		for (int nIt = 0; nIt < nLines; nIt++)
			if (pEquiv[nIt] != 0)
			{
				n = pHistogram[pEquiv[nIt]];
				if (n == 0)
					pDiscards[nIt] = 1;
				else if (n > val)
					pDiscards[nIt] = 2;
			}
	}

	/**
	 * Some lines marked to be discarded are surrounded by a large
	 * number of other lines to be discarded and can be deemed
	 * discardable.
	 * @param nLines lines in the sequence.
	 * @param pDiscards whether each line is to be discarded (marked with a 1),
	 * provisionally discarded (marked with a 2), or kept (marked with a 0).
	 */
	void reviewDiscards(int nLines, char[] pDiscards)
	{
		int i = 0;
		// A run starts only on a line marked 1. A provisional line met outside a run is kept.
		for (i = 0; i < nLines; i++)
			if (pDiscards[i] == 2)
				pDiscards[i] = 0;
			else if (pDiscards[i] != 0)
			{
				// Find the end of this run of discardable lines and
				// count the provisional ones in it.
				int nProvisional = 0;
				int j = i;
				while (j < nLines && 0 != pDiscards[j])
				{
					if (pDiscards[j] == 2)
						nProvisional++;
					j++;
				}

				// Cancel provisional discards at the end of the run.
				while ((j > i) && (pDiscards[j - 1] == 2))
				{
					j--;
					pDiscards[j] = 0;
					nProvisional--;
				}

				int n = j - i;
				// If provisionals make up more than a quarter of the run, all of them are kept.
				// Otherwise only some are.
				if (nProvisional * 4 <= n)
				{
					int nBoundary = 1;
					// nBoundary is 2 for runs shorter than 16 and doubles for each factor of 4. A
					// run of 64 gives t = 4 and then 1, so nBoundary = 5.
					for (int t = n / 4; (t >>= 2) > 0; nBoundary *= 2)
						;
					nBoundary++;
					int nMatching = 0;
					int k = 0;
					// When a stretch of consecutive provisionals reaches nBoundary, k steps back
					// to the stretch's start and every line in it is kept. Shorter stretches stay
					// provisional.
					for (k = 0; k < n; k++)
						if (pDiscards[i + k] != 2)
							nMatching = 0;
						else if (nBoundary == ++nMatching)
							k -= nMatching;
						else if (nBoundary < nMatching)
							pDiscards[i + k] = 0;

					nMatching = 0;
					// From the run's start, provisionals are kept until three definite discards
					// follow one another, or a definite discard appears 8 or more lines in. The
					// next loop does the same backwards from the run's end.
					for (k = 0; k < n; k++)
					{
						if ((k >= 8) && (pDiscards[i + k] == 1))
							break;
						else if (pDiscards[i + k] == 2)
						{
							nMatching = 0;
							pDiscards[i + k] = 0;
						}
						else if (pDiscards[i + k] == 0)
							nMatching = 0;
						else
							nMatching++;
						if (nMatching == 3)
							break;
					}
					// i now points at the last line of the run, which the outer loop steps past.
					i += n - 1;
					nMatching = 0;
					for (k = 0; k < n; k++)
					{
						if ((k >= 8) && (pDiscards[i - k] == 1))
							break;
						else if (pDiscards[i - k] == 2)
						{
							nMatching = 0;
							pDiscards[i - k] = 0;
						}
						else if (pDiscards[i - k] == 0)
							nMatching = 0;
						else
							nMatching++;
						if (nMatching == 3)
							break;
					}
				}
				else
					while (j > i)
					{
						j--;
						if (pDiscards[j] == 2)
							pDiscards[j] = 0;
					}

			}
	}

	/**
	 * Removes discarded lines from the sequence, storing the
	 * equivalence value and line number of each remaining line
	 * and marking discarded lines as changed.
	 * @param nLines lines in the sequence.
	 * @param discarded the discarded lines.
	 * @param args the sequence information.
	 */
	void discardLines(int nLines, char[] discarded, ArgInfo args)
	{
		int j = 0;
		int i = 0;
		for (j = i = 0; i < nLines; i++)
			if (0 == discarded[i])
			{
				// m_pVector holds only the remaining lines, and m_pLineMap maps each one back to
				// its index. Discarded lines are marked changed here, before compareSeq sees the
				// rest.
				args.m_pVector[j] = args.m_pEquivs[i];
				args.m_pLineMap[j++] = i;
			}
			else
				args.m_pChanges[i] = 1;
		args.m_nRemainingLines = j;
	}

	/**
	 * Records a change.
	 * @param n1stDel the first deleted line in the source.
	 * @param n1stIns the first inserted line in the target.
	 * @param nDeletes the number of deleted entries.
	 * @param nInserts the number of inserted entries.
	 * @param nLinkage the previous change, linked to the new one.
	 * @return the new change.
	 */
	Change addChange(int n1stDel, int n1stIns, int nDeletes, int nInserts, Change nLinkage)
	{
		// Each new change is linked after nLinkage, so the list stays in ascending order and the
		// first change is its head.
		Change change = new Change();
		change.m_n1stIns = n1stIns;
		change.m_n1stDel = n1stDel;
		change.m_nInserts = nInserts;
		change.m_nDeletes = nDeletes;
		change.m_pLink = null;
		if (null != nLinkage)
			nLinkage.m_pLink = change;
		return change;
	}

	/**
	 * Finds the diagonal on which the forward and backward searches
	 * for a shortest edit script meet, and stores the cost of the
	 * script in m_nCost.
	 */
	int diag(int xoff, int xlim, int yoff, int ylim)
	{
		int dmin = xoff - ylim;
		int dmax = xlim - yoff;

		int fmid = xoff - yoff;
		int bmid = xlim - ylim;
		int fmin = fmid;
		int fmax = fmid;
		int bmin = bmid;
		int bmax = bmid;

		// When the distance between the middle diagonals is odd,
		// the forward search checks for overlap with the backward
		// search; otherwise the backward search does.
		boolean odd = ((fmid - bmid) & 1) != 0;

		// Seed the forward and backward searches.
		setFwdDiag(fmid, xoff);
		setBackDiag(bmid, xlim);

		// Iterate over possible lengths of edit scripts.
		int l = 1;
		while (true)
		{
			// Grow forward search range in both directions.
			if (fmin > dmin)
			{
				// The range grows only while it stays inside dmin. Otherwise it shrinks by one, so
				// fmin keeps the parity the step of 2 below relies on. The -1 sentinel at fmin - 1
				// never beats a real x in the max taken below.
				fmin--;
				setFwdDiag(fmin - 1, -1);
			}
			else
				fmin++;

			if (fmax < dmax)
			{
				fmax++;
				setFwdDiag(fmax + 1, -1);
			}
			else
				fmax--;

			// Extend the forward path on each diagonal.
			for (int d = fmax; d >= fmin; d -= 2)
			{
				int x = getFwdDiag(d - 1);
				int y = getFwdDiag(d + 1);
				// Coming from d + 1 keeps x, and coming from d - 1 adds one to x. The neighbour
				// that reaches further wins.
				if (x < y)
					x = y;
				else
					x++;
				y = x - d;
				for (; x < xlim && y < ylim && (m_Source.m_pVector[x] == m_Target.m_pVector[y]); x++, y++)
					;

				setFwdDiag(d, x);
				// With odd parity only the forward pass can meet the backward paths. They meet
				// once backward x on this diagonal is no greater than forward x, which gives a
				// script of 2l - 1 edits.
				if (odd && (bmin <= d) && (d <= bmax) && (getBackDiag(d) <= getFwdDiag(d)))
				{
					m_nCost = 2 * l - 1;
					return d;
				}
			}

			// Grow backward search range in both directions.
			if (bmin > dmin)
			{
				bmin--;
				// DIAG_MAX plays the role of -1 for the backward search: it never wins the minimum
				// taken below.
				setBackDiag(bmin - 1, DIAG_MAX);
			}
			else
				bmin++;

			if (bmax < dmax)
			{
				bmax++;
				setBackDiag(bmax + 1, DIAG_MAX);
			}
			else
				bmax--;

			// Extend the backward path on each diagonal.
			for (int d = bmax; d >= bmin; d -= 2)
			{
				int x = getBackDiag(d - 1);
				int y = getBackDiag(d + 1);
				// The backward path takes the smaller x of its neighbours. From d + 1 it steps
				// back one in the source, and from d - 1 it keeps x.
				if (x >= y)
					x = y - 1;
				y = x - d;
				while (x > xoff && y > yoff && (m_Source.m_pVector[x - 1] == m_Target.m_pVector[y - 1]))
				{
					x--;
					y--;
				}
				setBackDiag(d, x);
				// With even parity the meeting is found here, at a cost of 2l.
				if (!odd && fmin <= d && d <= fmax && (getBackDiag(d) <= getFwdDiag(d)))
				{
					m_nCost = 2 * l;
					return d;
				}
			}

			l++;
		}
	}

	/**
	 * Outputs an edit script. The edit script relates a source sequence
	 * s to a target sequence t.
	 * @param pEditScript the beginning of the list.
	 */
	void outputEditScript(Change pEditScript, EditCollection editCollection)
	{
		Change pCurrChange = null;
		Change pCurrTmp = null;
		Change pNextChange = pEditScript;
		while (pNextChange != null)
		{
			pCurrChange = pNextChange;
			pCurrTmp = pNextChange;
			pNextChange = pCurrTmp.m_pLink;
			// Detaching the link makes analyzeEditChunk see a single change, so each Change yields
			// one Edit. The link is restored afterwards.
			pCurrTmp.m_pLink = null;
			outputEditChunk(pCurrChange, editCollection);
			pCurrTmp.m_pLink = pNextChange;
		}
	}

	/**
	 * Creates an edit entry for a range of changes and adds it
	 * to the edit collection.
	 * @param pChange the beginning of the change link.
	 */
	void outputEditChunk(Change pChange, EditCollection editCollection)
	{
		ChunkInfo chunkInfo = analyzeEditChunk(pChange);
		int nSrcFirst = chunkInfo.m_nSrcFirst;
		int nSrcLast = chunkInfo.m_nSrcLast;
		int nTrgFirst = chunkInfo.m_nTrgFirst;
		int nTrgLast = chunkInfo.m_nTrgLast;
		int nDeletes = chunkInfo.m_nDeletes;
		int nInserts = chunkInfo.m_nInserts;

		// A change with neither deletes nor inserts adds no Edit.
		if ((nDeletes == 0) && (nInserts == 0))
			return;
		Edit pEdit = null;

		// Determine the kind of edit to dispatch on.
		char ch = 0;
		ch = getChangeCode(nInserts, nDeletes);

		switch (ch)
		{
			case ADD_CODE:
				// An add passes nSrcFirst unchanged as both source bounds and shifts the target
				// bounds by 1. A Change at n1stDel 3 and n1stIns 3 with two inserts yields Edit(1,
				// 3, 3, 4, 5).
				pEdit = new Edit(1, nSrcFirst, // Copy first
						nSrcFirst,      // and last of source
						nTrgFirst + 1,  // Copy insertion from target
						nTrgLast + 1);
				break;
			case CHANGE_CODE:
				pEdit = new Edit(3,
						nSrcFirst + 1,                      // Copy first and
						nSrcLast + 1,                       // last nIndex in
						nTrgFirst + 1,                      // second nLines, copy
						nTrgLast + 1);                      // first-last
				break;
			case DELETE_CODE:
				// A Change at n1stDel 4 and n1stIns 4 deleting 2 lines yields Edit(2, 5, 6, 4, 4).
				pEdit = new Edit(2,
						nSrcFirst + 1,                      // Copy first and last
						nSrcLast + 1,                       // nIndex in first nLines
						nTrgFirst,                          // Copy nothing from
						nTrgFirst);                         // second file.
				break;
			default:
				Assert.internalError("CylaVanDiff.outputEditChunk(), code=" + (int)ch);
		}

		editCollection.add(pEdit);
	}

	/**
	 * Analyzes the portions of the files that will be
	 * affected by an edit.
	 * @param pChange a monotonic list of insertions and deletions.
	 * @return the populated chunk information.
	 */
	ChunkInfo analyzeEditChunk(Change pChange)
	{
		ChunkInfo info = new ChunkInfo();
		int nSrcFirst = 0;
		int nSrcLast = 0;
		int nTrgFirst = 0;
		int nTrgLast = 0;
		int nInserts = 0;
		int nDeletes = 0;

		// Remember the beginning of the complex set of conditions.
		nSrcFirst = pChange.m_n1stDel;
		nTrgFirst = pChange.m_n1stIns;

		// Loop thru src until we're done accumulating
		// the changes at this location.
		for (Change pTmp = pChange; pTmp != null; pTmp = pTmp.m_pLink)
		{
			// Last positions are inclusive: 2 deletes from index 4 give nSrcLast 5. With no
			// inserts, nTrgLast is n1stIns - 1.
			nSrcLast = pTmp.m_n1stDel + pTmp.m_nDeletes - 1;
			nTrgLast = pTmp.m_n1stIns + pTmp.m_nInserts - 1;
			nDeletes += pTmp.m_nDeletes;
			nInserts += pTmp.m_nInserts;
		}
		info.m_nSrcFirst = nSrcFirst;
		info.m_nSrcLast = nSrcLast;
		info.m_nTrgFirst = nTrgFirst;
		info.m_nTrgLast = nTrgLast;
		info.m_nDeletes = nDeletes;
		info.m_nInserts = nInserts;
		return info;
	}

	/**
	 * Translates the state of an edit into an edit code.
	 * @param nInserts the number of inserts in the edit.
	 * @param nDeletes the number of deletes in the edit.
	 * @return the edit code encoded into a character.
	 */
	char getChangeCode(int nInserts, int nDeletes)
	{
		char ch = 0;
		// A change with no inserts maps to a delete. The case with both counts zero returns before
		// this is reached.
		if (0 == nInserts)
			ch = DELETE_CODE;
		else if (0 == nDeletes)
			ch = ADD_CODE;
		else
			ch = CHANGE_CODE;

		return ch;
	}

}

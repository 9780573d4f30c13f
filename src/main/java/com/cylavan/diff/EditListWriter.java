package com.cylavan.diff;

import com.cylavan.util.Assert;

import java.io.IOException;

/**
 * This class defines the operations that an EditList writer must
 * implement.
 * <P>
 * The <CODE>write</CODE> method in this class is a convenience that iterates 
 * over an EditCollection and invokes each items callback. This class defines
 * the callbacks needed to process an EditCollection. All other methods are abstract.
 * Subclasses are responsible for providing implementations tuned for particular
 * applications.
 */
public abstract class EditListWriter {

	/**
	 * Write the given EditCollection to the specified writer.
	 */
	public void write(EditCollection edits, int sourceLines, int targetLines) throws IOException {
		// Positions are 1-based and only move forward. Each Edit must start at or after the
		// current positions, so edits must come in ascending order.
		int startSource = 1;
		int startTarget = 1;

		// start precedes every callback, and finish follows the trailing unchanged run.
		start();

		Object[] editList = edits.toArray();
		for (int i = 0, n = editList.length; i < n; ++i) {
			Edit edit = (Edit)editList[i];
			int endSource = 0;
			int endTarget = 0;

			// Output all of the non-differences up to this Edit...
			switch (edit.getAction()) {
			// Only actions 1 (insert), 2 (delete) and 3 (change) are handled here and in the
			// second switch.
			case 1 : // Insert: source is not changing, target to encompass insert point
				// startSource begins at 1 and never equals 0, so for an insert only the target
				// reaching the insert point ends the run.
				endSource = 0;
				endTarget = edit.getStartTarget();
				break;
			case 2 : // Delete: target is not changing, source to encompass delete start
				endSource = edit.getStartSource();
				// Likewise for a delete, only the source reaching the delete start ends the run.
				endTarget = 0;
				break;
			case 3 : // Change: source & target to encompass change
				endSource = edit.getStartSource();
				endTarget = edit.getStartTarget();
				break;
			default :
				Assert.internalError("EditListWriter.write(), action=" + edit.getAction());
				break;
			}

			// Find out how big the run of non-differences is for this Edit...
			// when the run of unchanged lines is exausted, then the beginning of an edit is 
			// signalled by the currently iterating instance values of source and target
			//  being equal to the end values ...
			int runlength = 0;
			// runlength may be 0 when an edit starts exactly at the current positions, and
			// unchangedLines is still called, so handlers must accept a zero length.
			int l1 = startSource;
			int r1 = startTarget;
			// The run stops as soon as either side reaches its edit start. Example: from 1/1 with
			// an insert at target 4, the run is 3 lines (1 to 3) and the insert is reported at
			// source 4, target 4.
			while (startSource != endSource && startTarget != endTarget) {
				startSource += 1;
				startTarget += 1;
				runlength += 1;
			}

			// Call the run of identical text...
			unchangedLines(l1, r1, runlength);

			// Call each edit individually...
			switch (edit.getAction()) {
			case 1 :
				insertLines(startSource, startTarget, edit.getTargetChanges());
				// An insert advances only the target; the source stays at the insertion point.
				startTarget += edit.getTargetChanges();
				break;
			case 2 :
				deleteLines(startSource, startTarget, edit.getSourceChanges());
				// A delete advances only the source.
				startSource += edit.getSourceChanges();
				break;
			case 3 :
				replaceLines(startSource, edit.getSourceChanges(), startTarget, edit.getTargetChanges());
				startSource += edit.getSourceChanges();
				startTarget += edit.getTargetChanges();
				break;
			default :
				Assert.internalError("EditListWriter.write(), action2=" + edit.getAction());
				break;
			}
		}

		// Call the rest as an identical section...
		int l1 = startSource;
		int r1 = startTarget;
		// The tail length comes from the source count only. Example: sourceLines 10 and
		// startSource 8 give 3 lines, 8 to 10; if the last edit used line 10, the length is 0.
		int runlength = sourceLines - l1 + 1;
		unchangedLines(l1, r1, runlength);

		finish();
		return ;
	}

	/**
	 * The <CODE>start</CODE> method invokes a handler that
	 * signals that writing begins.
	 */
	public abstract void start() throws IOException;

	/**
	 * The <CODE>unchangedLines</CODE> method invokes a handler that
	 * processes a range of text that didn't change.
	 *
	 * @param there start of the unchanged text in the source range
	 * @param here start of the unchanged text in the target range
	 * @param length length of the unchanged section
	 */
	public abstract void unchangedLines(int there, int here, int length) throws IOException;

	/**
	 * The <CODE>replaceLines</CODE> method invokes a handler that
	 * removes text from the current range and inserts new text in the
	 * appropriate range.
	 *
	 * @param startSource beginning of text affected in source range
	 * @param sourceChanges number of changed lines in source range
	 *
	 * @param startTarget beginning of the text affected in target range
	 * @param targetChanges number of changed lines in target range
	 */
	public abstract void replaceLines(int startSource, int sourceChanges, int startTarget, int targetChanges) throws IOException;

	/**
	 * The <CODE>insertLines</CODE> method invokes a handler that
	 * inserts new text into the appropriate range.
	 *
	 * @param startSource position in the source range where the text is inserted
	 *
	 * @param startTarget beginning of the text affected in target range
	 * @param targetChanges size of the text affected in target range
	 */
	public abstract void insertLines(int startSource, int startTarget, int targetChanges) throws IOException;

	/**
	 * The <CODE>deleteLines</CODE> method invokes a handler that
	 * removes some text from the source range and does nothing to the
	 * target range
	 *
	 * @param startSource beginning of the text affected in the source range
	 * @param startTarget location in the target where the text is removed
	 * @param sourceChanges size of the text affected in the source range
	 */
	public abstract void deleteLines(int startSource, int startTarget, int sourceChanges) throws IOException;

	/**
	 * The <CODE>finish</CODE> method invokes a handler that
	 * signals that there is no more data to write.
	 */
	public abstract void finish() throws IOException;
}

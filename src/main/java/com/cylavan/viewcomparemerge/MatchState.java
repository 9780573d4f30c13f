/*
 * Holds the conditions of a compared pair as three-valued Booleans, plus a merge type and an item
 * type, and tests one instance against another used as a pattern. Package-private setters let this
 * package fill in a state, and public getters expose most conditions to callers. The same class
 * serves as both observed state and pattern, so a null field means unknown in one role and
 * don't-care in the other. The copy constructor copies every field, so setters on the copy leave
 * the original unchanged.
 */
package com.cylavan.viewcomparemerge;

import com.cylavan.Item;

/**
 * The conditions found between a source item and a target item. Each condition is a Boolean:
 * TRUE or FALSE when it is known, null when it is not known or, in a pattern, when it does not
 * matter. DifferenceType keeps one pattern per difference type and DifferenceType.lookup picks
 * the first pattern that the state of a compared pair matches.
 */
public class MatchState
{
	/**
	 * Fields are Boolean objects rather than boolean so that each can be null; matches relies on
	 * that third value.
	 */
	private Boolean m_parentFolderFailed;
	private Boolean m_parentFolderIgnored;
	private Boolean m_targetFolderHasFloatingShares;
	private Boolean m_targetViewHasMultipleFloatingSharesWithSameOID;
	private Boolean m_itemPresentInSource;
	private Boolean m_itemPresentInTarget;
	/**
	 * The compare sets this only when the item is missing from the source, so it stays null for a
	 * pair present on both sides.
	 */
	private Boolean m_itemDeletedInSource;
	private Boolean m_itemDeletedInTarget;
	/**
	 * Set only when both items are present, or when the target is compared with the deleted source
	 * revision; otherwise it stays null and fails any pattern that sets it.
	 */
	private Boolean m_itemModifiedInSource;
	private Boolean m_itemModifiedInTarget;
	/**
	 * Set only when both items are present; false also when either parent folder is null.
	 */
	private Boolean m_itemMovedInSource;
	private Boolean m_itemMovedInTarget;
	private Boolean m_itemsInDifferentBranches;
	private Boolean m_itemsHaveSameContent;
	private Boolean m_itemReadOnlyInTarget;
	private Boolean m_someChangedPropertiesExcludedFromMerge;
	private Boolean m_sourceItemOnRootBranch;
	private Boolean m_targetChildShareOfSource;
	private Boolean m_targetIsFloating;
	/**
	 * Compared with equals in matches, so a pattern's merge type must equal the state's exactly.
	 */
	private MergeType m_mergeType;
	/**
	 * Compared by type name, not by reference, so two Item.Type objects of the same type still
	 * match.
	 */
	private Item.Type m_itemType;

	/**
	 * A state with every condition unknown; as a pattern it matches every state.
	 */
	public MatchState()
	{
	}

	/**
	 * Every field must be listed here; a field left out silently becomes null in the copy, which
	 * turns a set condition of a pattern into don't-care.
	 */
	public MatchState(MatchState other)
	{
		m_parentFolderFailed = other.m_parentFolderFailed;
		m_parentFolderIgnored = other.m_parentFolderIgnored;
		m_targetFolderHasFloatingShares = other.m_targetFolderHasFloatingShares;
		m_targetViewHasMultipleFloatingSharesWithSameOID = other.m_targetViewHasMultipleFloatingSharesWithSameOID;
		m_itemPresentInSource = other.m_itemPresentInSource;
		m_itemPresentInTarget = other.m_itemPresentInTarget;
		m_itemDeletedInSource = other.m_itemDeletedInSource;
		m_itemDeletedInTarget = other.m_itemDeletedInTarget;
		m_itemModifiedInSource = other.m_itemModifiedInSource;
		m_itemModifiedInTarget = other.m_itemModifiedInTarget;
		m_itemMovedInSource = other.m_itemMovedInSource;
		m_itemMovedInTarget = other.m_itemMovedInTarget;
		m_itemsInDifferentBranches = other.m_itemsInDifferentBranches;
		m_itemsHaveSameContent = other.m_itemsHaveSameContent;
		m_itemReadOnlyInTarget = other.m_itemReadOnlyInTarget;
		m_someChangedPropertiesExcludedFromMerge = other.m_someChangedPropertiesExcludedFromMerge;
		m_sourceItemOnRootBranch = other.m_sourceItemOnRootBranch;
		m_targetChildShareOfSource = other.m_targetChildShareOfSource;
		m_targetIsFloating = other.m_targetIsFloating;
		m_mergeType = other.m_mergeType;
		m_itemType = other.m_itemType;
	}

	/**
	 * True when every condition the pattern sets has the same value here. A condition the pattern
	 * leaves null matches anything; a condition the pattern sets but this state does not know does
	 * not match. A null pattern (the workspace difference types) matches no state.
	 */
	boolean matches(MatchState pattern)
	{
		// Needed because the field reads below would throw NullPointerException on a null pattern.
		if (pattern == null)
			return false;

		// The chain stops at the first mismatch. Example: a pattern with present in source TRUE
		// and modified in source TRUE fails a state with modified FALSE at the modified check, and
		// also fails one with modified null.
		return matches(pattern.m_parentFolderFailed, m_parentFolderFailed)
			&& matches(pattern.m_parentFolderIgnored, m_parentFolderIgnored)
			&& matches(pattern.m_targetFolderHasFloatingShares, m_targetFolderHasFloatingShares)
			&& matches(pattern.m_targetViewHasMultipleFloatingSharesWithSameOID, m_targetViewHasMultipleFloatingSharesWithSameOID)
			&& matches(pattern.m_itemPresentInSource, m_itemPresentInSource)
			&& matches(pattern.m_itemPresentInTarget, m_itemPresentInTarget)
			&& matches(pattern.m_itemDeletedInSource, m_itemDeletedInSource)
			&& matches(pattern.m_itemDeletedInTarget, m_itemDeletedInTarget)
			&& matches(pattern.m_itemModifiedInSource, m_itemModifiedInSource)
			&& matches(pattern.m_itemModifiedInTarget, m_itemModifiedInTarget)
			&& matches(pattern.m_itemMovedInSource, m_itemMovedInSource)
			&& matches(pattern.m_itemMovedInTarget, m_itemMovedInTarget)
			&& matches(pattern.m_itemsInDifferentBranches, m_itemsInDifferentBranches)
			&& matches(pattern.m_itemsHaveSameContent, m_itemsHaveSameContent)
			&& matches(pattern.m_itemReadOnlyInTarget, m_itemReadOnlyInTarget)
			&& matches(pattern.m_someChangedPropertiesExcludedFromMerge, m_someChangedPropertiesExcludedFromMerge)
			&& matches(pattern.m_sourceItemOnRootBranch, m_sourceItemOnRootBranch)
			&& matches(pattern.m_targetChildShareOfSource, m_targetChildShareOfSource)
			&& matches(pattern.m_targetIsFloating, m_targetIsFloating)
			&& (pattern.m_mergeType == null || pattern.m_mergeType.equals(m_mergeType))
			&& (pattern.m_itemType == null || (m_itemType != null && pattern.m_itemType.getName().equals(m_itemType.getName())));
	}

	/**
	 * A null wanted value accepts anything. Otherwise Boolean.equals returns false for a null
	 * actual, so wanted TRUE with actual null gives false: an unknown condition never satisfies a
	 * set one.
	 */
	private static boolean matches(Boolean wanted, Boolean actual)
	{
		return wanted == null || wanted.equals(actual);
	}

	/**
	 * Seven conditions (these four, deleted in target, source on root branch and target child
	 * share) have setters but no getters, so they are read only through matches.
	 */
	void setParentFolderFailed(Boolean b)				{ m_parentFolderFailed = b; }
	void setParentFolderIgnored(Boolean b)				{ m_parentFolderIgnored = b; }
	void setTargetFolderHasFloatingShares(Boolean b)		{ m_targetFolderHasFloatingShares = b; }
	void setTargetViewHasMultipleFloatingSharesWithSameOID(Boolean b)	{ m_targetViewHasMultipleFloatingSharesWithSameOID = b; }

	/**
	 * Getters return the stored Boolean, which may be null; unboxing it without a check throws
	 * NullPointerException.
	 */
	public Boolean getItemPresentInSource()			{ return m_itemPresentInSource; }
	void setItemPresentInSource(Boolean b)			{ m_itemPresentInSource = b; }

	public Boolean getItemPresentInTarget()			{ return m_itemPresentInTarget; }
	void setItemPresentInTarget(Boolean b)			{ m_itemPresentInTarget = b; }

	public Boolean getItemDeletedInSource()			{ return m_itemDeletedInSource; }
	void setItemDeletedInSource(Boolean b)			{ m_itemDeletedInSource = b; }

	void setItemDeletedInTarget(Boolean b)			{ m_itemDeletedInTarget = b; }

	public Boolean getItemModifiedInSource()			{ return m_itemModifiedInSource; }
	void setItemModifiedInSource(Boolean b)			{ m_itemModifiedInSource = b; }

	public Boolean getItemModifiedInTarget()			{ return m_itemModifiedInTarget; }
	void setItemModifiedInTarget(Boolean b)			{ m_itemModifiedInTarget = b; }

	public Boolean getItemMovedInSource()				{ return m_itemMovedInSource; }
	void setItemMovedInSource(Boolean b)				{ m_itemMovedInSource = b; }

	public Boolean getItemMovedInTarget()				{ return m_itemMovedInTarget; }
	void setItemMovedInTarget(Boolean b)				{ m_itemMovedInTarget = b; }

	public Boolean getItemsInDifferentBranches()		{ return m_itemsInDifferentBranches; }
	void setItemsInDifferentBranches(Boolean b)		{ m_itemsInDifferentBranches = b; }

	public Boolean getItemsHaveSameContent()			{ return m_itemsHaveSameContent; }
	void setItemsHaveSameContent(Boolean b)			{ m_itemsHaveSameContent = b; }

	public Boolean getItemReadOnlyInTarget()			{ return m_itemReadOnlyInTarget; }
	void setItemReadOnlyInTarget(Boolean b)			{ m_itemReadOnlyInTarget = b; }

	public Boolean getSomeChangedPropertiesExcludedFromMerge()	{ return m_someChangedPropertiesExcludedFromMerge; }
	void setSomeChangedPropertiesExcludedFromMerge(Boolean b)	{ m_someChangedPropertiesExcludedFromMerge = b; }

	void setSourceItemOnRootBranch(Boolean b)			{ m_sourceItemOnRootBranch = b; }
	void setTargetChildShareOfSource(Boolean b)		{ m_targetChildShareOfSource = b; }

	public Boolean getTargetIsFloating()				{ return m_targetIsFloating; }
	void setTargetIsFloating(Boolean b)				{ m_targetIsFloating = b; }

	/**
	 * Null in a pattern accepts any merge type.
	 */
	public MergeType getMergeType()					{ return m_mergeType; }
	void setMergeType(MergeType mergeType)			{ m_mergeType = mergeType; }

	/**
	 * Null in a pattern accepts any type, while a null here fails every pattern that names a type.
	 */
	public Item.Type getItemType()					{ return m_itemType; }
	void setItemType(Item.Type type)					{ m_itemType = type; }
}

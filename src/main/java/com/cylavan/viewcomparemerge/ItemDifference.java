package com.cylavan.viewcomparemerge;

import com.cylavan.Folder;
import com.cylavan.Item;
import com.cylavan.Property;
import com.cylavan.util.MD5;

import java.util.Vector;

/**
 * One difference found by a session: the source item and the target item it was matched with
 * (either may be null), the DifferenceType that describes them and the MergeAction that a commit
 * applies to the target.
 */
public class ItemDifference
{
	private final Session m_session;
	private final Item.Type m_type;
	private final DifferenceType m_differenceType;
	private final Item m_source;
	private Item m_target;
	private MergeAction m_action;
	private final MergeData m_mergeData;
	/**
	 * Vault name of the merged content, once a merge tool or a check-in to the preview gave one.
	 */
	private MD5 m_mergedContent;
	private boolean m_nonTipReverseShare;

	ItemDifference(Session session, Item.Type type, DifferenceType differenceType, Item source, Item target)
	{
		m_session = session;
		m_type = type;
		m_differenceType = differenceType;
		m_source = source;
		m_target = target;
		m_action = differenceType.getDefaultAction();
		m_mergeData = new MergeData(this);
	}

	public Session getSession()
	{
		return m_session;
	}

	public Item.Type getType()
	{
		return m_type;
	}

	public DifferenceType getDifferenceType()
	{
		return m_differenceType;
	}

	public MergeAction getAction()
	{
		return m_action;
	}

	public MergeAction getDefaultAction()
	{
		return m_differenceType.getDefaultAction();
	}

	/**
	 * The action must be legal for the difference type, and the session must still be open for
	 * changes.
	 */
	public void setAction(MergeAction action)
	{
		m_session.verifyChangeable();
		if (!m_differenceType.isLegalAction(action))
		{
			throw new IllegalArgumentException(Res.formatKey("INVALID_ACTION_SPECIFIED_FMT",
				new Object[]{ action.getName(), m_differenceType.getDescription() }));
		}
		m_action = action;
		m_session.differencesChanged();
	}

	public Item getSourceItem()
	{
		return m_source;
	}

	public Item getTargetItem()
	{
		return m_target;
	}

	void setTargetItem(Item target)
	{
		m_target = target;
		m_session.differencesChanged();
	}

	/**
	 * The folder that holds the source item, or null when there is no source item.
	 */
	public Folder getSourceFolder()
	{
		return m_source == null ? null : m_source.getParentFolder();
	}

	/**
	 * The folder of the target view that matches the source folder, that is, where the item
	 * belongs in the target; without a source item, the target item's own folder.
	 */
	public Folder getTargetFolder()
	{
		if (m_source == null)
			return m_target == null ? null : m_target.getParentFolder();
		Folder sourceFolder = getSourceFolder();
		if (sourceFolder == null)
			return null;
		return (Folder)m_session.m_comparer.find(m_session.getTargetViewForCompare(), sourceFolder);
	}

	/**
	 * The item whose values the merge takes: the source item, or the target item when there is no
	 * source item.
	 */
	public Item getOriginalMergedItem()
	{
		return m_source != null ? m_source : m_target;
	}

	/**
	 * The item that stands for the result: once the session is committed, the target item (which
	 * an add or share created); before, the original merged item.
	 */
	public Item getMergedItem()
	{
		if (m_target != null && m_session.getSessionState().equals(Session.State.COMMITTED))
			return m_target;
		return getOriginalMergedItem();
	}

	public String getDescription()
	{
		Item item = getMergedItem();
		String name = item == null ? Res.getString("_NONE_") : item.getParentFolderHierarchy() + item.getDisplayName();
		if (m_session.getMergeType().equals(MergeType.COMPARE))
			return Res.formatKey("ITEM_DIFFERENCE_DESCRIPTION_COMPARE_FMT", new Object[]{ name, m_differenceType.getDescription() });
		return Res.formatKey("ITEM_DIFFERENCE_DESCRIPTION_FMT", new Object[]{ name, m_differenceType.getDescription(), m_action.getName() });
	}

	MergeData getMergeData()
	{
		return m_mergeData;
	}

	public Item getSourceAncestor()
	{
		return m_mergeData.getSourceAscendant();
	}

	public Item getTargetAncestor()
	{
		return m_mergeData.getTargetAscendant();
	}

	/**
	 * True when the action merges the content of two files whose content differs.
	 */
	public boolean isFileMerge()
	{
		if (!m_action.includes(MergeAction.MERGE) || !(m_source instanceof com.cylavan.File) || !(m_target instanceof com.cylavan.File))
			return false;
		return !((com.cylavan.File)m_source).getMD5().equals(((com.cylavan.File)m_target).getMD5());
	}

	/**
	 * A file merge is unresolved until merged content was given.
	 */
	public boolean isUnresolvedFileMerge()
	{
		return isFileMerge() && m_mergedContent == null;
	}

	/**
	 * True while the difference needs review or has an unresolved merge; a session with such a
	 * difference cannot be committed.
	 */
	boolean isUnresolved()
	{
		return m_action.equals(MergeAction.NEEDS_REVIEW) || isUnresolvedFileMerge() || isUnresolvedPropertyMerge();
	}

	public boolean isUnresolvedPropertyMerge()
	{
		return getUnresolvedProperties().size() > 0;
	}

	public boolean isUnresolvedPropertyMergeFor(Property property)
	{
		return getUnresolvedProperties().contains(property);
	}

	/**
	 * The merge properties that both sides changed, to different values, since their ascendants.
	 * Only a merge has such conflicts.
	 */
	private Vector getUnresolvedProperties()
	{
		Vector result = new Vector();
		if (!m_action.includes(MergeAction.MERGE) || m_source == null || m_target == null)
			return result;
		Item sourceAncestor = getSourceAncestor();
		Item targetAncestor = getTargetAncestor();
		if (sourceAncestor == null || targetAncestor == null)
			return result;

		Object[] properties = m_mergeData.getMergeProperties().toArray();
		for (int i = 0; i < properties.length; i++)
		{
			Property property = (Property)properties[i];
			Object source = m_session.getDefaultValue(m_source, property);
			Object target = m_session.getDefaultValue(m_target, property);
			if (!Property.areValuesEqual(source, target)
				&& !Property.areValuesEqual(source, m_session.getDefaultValue(sourceAncestor, property))
				&& !Property.areValuesEqual(target, m_session.getDefaultValue(targetAncestor, property)))
			{
				result.add(property);
			}
		}
		return result;
	}

	/**
	 * The merged content, as a file in the session's vault, or null when none was given.
	 */
	public java.io.File getMergedFileContent()
	{
		if (m_mergedContent == null)
			return null;
		return new java.io.File(m_session.getRepository().getPath() + m_mergedContent.toHexString());
	}

	/**
	 * Copies the content into the session's vault at once, so the caller may delete its file.
	 * Content given this way counts as merged by hand; a check-in to the preview clears that.
	 */
	public void setMergedFileContent(java.io.File content)
	{
		if (!(m_target instanceof com.cylavan.File))
			throw new IllegalStateException(Res.getString("ERROR_DIFFERENCE_HAS_NO_MERGED_FILE_CONTENT"));
		m_session.verifyChangeable();
		m_mergedContent = m_session.getRepository().checkinFrom((com.cylavan.File)m_target, content);
		m_mergeData.setContentManuallyMerged(true);
		m_session.differencesChanged();
	}

	public boolean isNonTipReverseShare()
	{
		return m_nonTipReverseShare;
	}

	void setNonTipReverseShare(boolean nonTip)
	{
		m_nonTipReverseShare = nonTip;
	}
}

package com.cylavan.viewcomparemerge;

import com.cylavan.Folder;
import com.cylavan.Item;
import com.cylavan.MergePoint;
import com.cylavan.Property;
import com.cylavan.Type;
import com.cylavan.TypeCollection;
import com.cylavan.util.DateTime;

import java.util.Hashtable;
import java.util.Vector;

/**
 * What a merge of one difference works on: the source and target items, their folders, the
 * revisions they descend from (the ascendants), the properties to merge and whether the content
 * was merged by hand.
 */
final class MergeData
{
	/**
	 * Maps each item type name to the short code saved in session documents, and each code back
	 * to the type name. Filled by registerTypes when a session opens on a server.
	 */
	static final Hashtable lookupType = new Hashtable();

	/**
	 * Gives each item type the session can save its fixed code; a type the server lacks keeps its
	 * code unused.
	 */
	static synchronized void registerTypes(TypeCollection types)
	{
		Type[] itemTypes = new Type[] { types.FILE, types.FOLDER, types.CHANGE_REQUEST, types.REQUIREMENT,
										types.TASK, types.TOPIC, types.STORY, types.SPRINT, types.TEST, types.TEST_RUN, types.PLAN };
		for (int i = 0; i < itemTypes.length; i++)
		{
			if (itemTypes[i] == null)
				continue;
			String code = Integer.toString(i + 1);
			lookupType.put(itemTypes[i].getName(), code);
			lookupType.put(code, itemTypes[i].getName());
		}
	}

	private final ItemDifference m_diff;
	private Item m_sourceAscendant;
	private Item m_targetAscendant;
	private boolean m_ascendantsResolved = false;
	private boolean m_contentManuallyMerged = false;

	MergeData(ItemDifference diff)
	{
		m_diff = diff;
	}

	Options getOptions()
	{
		return m_diff.getSession().getOptions();
	}

	Item getSource()
	{
		return m_diff.getSourceItem();
	}

	Item getTarget()
	{
		return m_diff.getTargetItem();
	}

	Folder getSourceFolder()
	{
		return m_diff.getSourceFolder();
	}

	Folder getTargetFolder()
	{
		return m_diff.getTargetFolder();
	}

	/**
	 * The revision of the source item that the target last had in common with it, or null when
	 * there is none.
	 */
	Item getSourceAscendant()
	{
		resolveAscendants();
		return m_sourceAscendant;
	}

	/**
	 * The revision of the target item that the source last had in common with it, or null when
	 * there is none.
	 */
	Item getTargetAscendant()
	{
		resolveAscendants();
		return m_targetAscendant;
	}

	/**
	 * Called after an action changed the items, so the ascendants are looked up again.
	 */
	void resetAscendants()
	{
		m_ascendantsResolved = false;
		m_sourceAscendant = null;
		m_targetAscendant = null;
	}

	/**
	 * On one branch the older of the two revisions is the ascendant of both. On different
	 * branches each side's ascendant is its revision of the base both last had in common (see
	 * commonBase); where none is known, its latest revision from before the older of the two
	 * modification times.
	 */
	private void resolveAscendants()
	{
		if (m_ascendantsResolved)
			return;
		m_ascendantsResolved = true;

		Item source = getSource();
		Item target = getTarget();
		if (source == null || target == null)
			return;

		if (source.getObjectID() == target.getObjectID())
		{
			Item older = source.getRevisionNumber() <= target.getRevisionNumber() ? source : target;
			m_sourceAscendant = older;
			m_targetAscendant = older;
			return;
		}

		int[] base = commonBase(source, target);
		if (base != null)
		{
			m_sourceAscendant = revision(source, base[0]);
			m_targetAscendant = revision(target, base[1]);
			return;
		}
		DateTime sourceTime = source.getModifiedTime();
		DateTime targetTime = target.getModifiedTime();
		DateTime common = sourceTime.isBefore(targetTime) ? sourceTime : targetTime;
		m_sourceAscendant = revisionBefore(source, common);
		m_targetAscendant = revisionBefore(target, common);
	}

	/**
	 * The revisions two items on different branches last had in common, as {source revision
	 * number, target revision number}: the latest merge point between their objects, else their
	 * branch point (the ParentRevision of the one whose ParentObjectID is the other's object, a
	 * branch going on from that number), else for two branches of one root object (siblings,
	 * grandchild and grandparent) the smaller of their ParentRevisions: exact for two branches of
	 * one parent, too late for a grandchild whose parent branch changed the item before the
	 * grandchild branched from it; null when none is known. A merge point into the source (read
	 * after those into the target) marks its merged result, so the source is measured from the
	 * revision before it, unless that revision was the base already (the merge took the target's
	 * revision as it was).
	 */
	static int[] commonBase(Item source, Item target)
	{
		int[] branch = null;
		if (branchedFrom(source, target))
			branch = new int[] { parentRevision(source), parentRevision(source) };
		else if (branchedFrom(target, source))
			branch = new int[] { parentRevision(target), parentRevision(target) };
		else if (source.getRootObjectID() == target.getRootObjectID())
		{
			int b = Math.min(branchRevision(source), branchRevision(target));
			branch = new int[] { b, b };
		}
		int[] base = null;
		MergePoint[] points = source.getMergeHistory();
		for (int pass = 0; pass < 2; pass++)
			for (int i = 0; i < points.length; i++)
			{
				MergePoint.Revision s = points[i].getSource(), t = points[i].getTarget();
				boolean into = s.getObjectID() == target.getObjectID();
				if (into)
				{
					s = t;
					t = points[i].getSource();
				}
				// Merged into the source, measured from its revision before, unless that was the base.
				int r = s.getRevisionNumber();
				int[] before = base != null ? base : branch;
				if (into && (before == null || before[0] < r - 1 || before[1] > t.getRevisionNumber()))
					r--;
				if (into == (pass == 1) && s.getObjectID() == source.getObjectID() && t.getObjectID() == target.getObjectID()
					&& (base == null || r >= base[0] && t.getRevisionNumber() >= base[1]))
					base = new int[] { r, t.getRevisionNumber() };
			}
		return base != null ? base : branch;
	}

	/** The ParentRevision of a branched item; none (the largest number) for one on the root branch. */
	private static int branchRevision(Item item)
	{
		return parentObject(item) == -1 ? Integer.MAX_VALUE : parentRevision(item);
	}

	private static boolean branchedFrom(Item item, Item parent)
	{
		return parentObject(item) == parent.getObjectID();
	}

	/** The object the item's branch was made from, -1 for none. */
	private static int parentObject(Item item)
	{
		Property id = item.getType().getProperties().find("ParentObjectID");
		return id == null ? -1 : item.getIntegerValue(id);
	}

	private static int parentRevision(Item item)
	{
		return item.getIntegerValue(item.getType().getProperties().find("ParentRevision"));
	}

	private static Item revision(Item item, int number)
	{
		Item[] history = (Item[])item.getHistory().toArray(new Item[0]);
		for (int i = 0; i < history.length; i++)
		{
			if (history[i].getRevisionNumber() == number)
				return history[i];
		}
		return null;
	}

	private static Item revisionBefore(Item item, DateTime time)
	{
		Item[] history = (Item[])item.getHistory().toArray(new Item[0]);
		Item result = null;
		for (int i = 0; i < history.length; i++)
		{
			if (!history[i].getModifiedTime().isAfter(time) &&
				(result == null || history[i].getModifiedTime().isAfter(result.getModifiedTime())))
			{
				result = history[i];
			}
		}
		return result;
	}

	Item.Type getType()
	{
		return m_diff.getType();
	}

	/**
	 * The properties a merge copies from the merged item to the target.
	 */
	Vector getMergeProperties()
	{
		Vector result = new Vector();
		Object[] properties = getType().getProperties().toArray();
		for (int i = 0; i < properties.length; i++)
		{
			Property property = (Property)properties[i];
			if (getOptions().isMergeable(property))
			{
				result.add(property);
			}
		}
		return result;
	}

	void setContentManuallyMerged(boolean merged)
	{
		m_contentManuallyMerged = merged;
	}
}

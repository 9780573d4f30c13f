package com.cylavan.viewcomparemerge;

import com.cylavan.CheckinOptions;
import com.cylavan.Item;
import com.cylavan.Property;

import java.util.Hashtable;

/**
 * The options of a view compare/merge session.
 */
public class Options
{
	private boolean m_findNotInViewFolders = false;
	private CheckinOptions m_checkinOptions = null;
	private boolean m_breakLocksAutomatically = false;
	/** Names of the item types whose unchanged items are kept among the differences. */
	private final Hashtable m_verboseDifferences = new Hashtable();

	Options()
	{
	}

	/**
	 * Attachments are compared and merged as one unit, by copying the attachment list, rather
	 * than property by property.
	 */
	static boolean isAttachmentProperty(Property property)
	{
		String name = property.getName();
		return name.equals("AttachmentIDs") || name.equals("AttachmentNames") || name.equals("AttachmentCount");
	}

	/**
	 * A merge copies the stored properties a user can change.
	 */
	boolean isMergeable(Property property)
	{
		return property.isUserModifiable() && !property.isCalculated();
	}

	/**
	 * Whether a workspace compare also looks for folders on disk that are not in the view.
	 */
	public void setFindNotInViewFolders(boolean find)
	{
		m_findNotInViewFolders = find;
	}

	public boolean getFindNotInViewFolders()
	{
		return m_findNotInViewFolders;
	}

	/**
	 * The options of the check-ins a commit makes; null lets the session use default options.
	 */
	public void setCheckinOptions(CheckinOptions options)
	{
		m_checkinOptions = options;
	}

	public CheckinOptions getCheckinOptions()
	{
		return m_checkinOptions;
	}

	/**
	 * Whether a commit breaks other users' locks on the target items it checks in.
	 */
	public void setBreakLocksAutomatically(boolean breakLocks)
	{
		m_breakLocksAutomatically = breakLocks;
	}

	public boolean getBreakLocksAutomatically()
	{
		return m_breakLocksAutomatically;
	}

	/**
	 * Sets whether unchanged items of the type are kept among the differences.
	 */
	public void setVerboseDifferences(Item.Type type, boolean verbose)
	{
		if (verbose)
			m_verboseDifferences.put(type.getName(), type);
		else
			m_verboseDifferences.remove(type.getName());
	}

	/**
	 * Whether unchanged items of the type are kept among the differences, so that an item with
	 * no difference was not compared.
	 */
	public boolean getVerboseDifferences(Item.Type type)
	{
		return m_verboseDifferences.containsKey(type.getName());
	}
}

package com.cylavan.viewcomparemerge;

import com.cylavan.CheckinOptions;
import com.cylavan.Item;
import com.cylavan.Property;

/**
 * The options of a view compare/merge session.
 */
public class Options
{
	private boolean m_findNotInViewFolders = false;
	private CheckinOptions m_checkinOptions = null;
	/**
	 * Nothing sets the next two yet, so a session keeps other users' locks and leaves unchanged
	 * items out of its differences.
	 */
	private boolean m_breakLocksAutomatically = false;
	private boolean m_verboseDifferences = false;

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

	public boolean getBreakLocksAutomatically()
	{
		return m_breakLocksAutomatically;
	}

	/**
	 * Whether unchanged items of the type are kept among the differences, so that an item with
	 * no difference was not compared.
	 */
	public boolean getVerboseDifferences(Item.Type type)
	{
		return m_verboseDifferences;
	}
}

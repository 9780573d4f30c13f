package com.cylavan.viewcomparemerge;

import com.cylavan.Item;

/**
 * Exception that indicates that two or more matches were found when only one was expected.
 */
public class AmbiguousMatchException extends RuntimeException
{
	private static final long serialVersionUID = -34499555882882377L;
	/**
	 * Transient, so a deserialized exception returns null from getItem().
	 */
	final transient private Item m_item;
	boolean m_bIsFromSource;
	
	AmbiguousMatchException(String message, Item item, boolean isFromSourceView)
	{
		super(message);
		m_item = item;
		m_bIsFromSource = isFromSourceView;
	}
	
	/**
	 * Gets the item that the match was found for.
	 */
	public Item getItem()
	{
		return m_item;
	}
	
	/**
	 * Whether the item was found in the Source or Target view.
	 */
	public boolean isItemFromSourceView()
	{
		return m_bIsFromSource;
	}
	
	/**
	 * @see #isItemFromSourceView()
	 */
	void setItemIsFromSourceView(boolean isFromSourceView)
	{
		// Unlike the item, the source/target flag can be changed after construction.
		m_bIsFromSource = isFromSourceView;
	}
	
}

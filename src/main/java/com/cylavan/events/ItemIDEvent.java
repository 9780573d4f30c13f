package com.cylavan.events;

import java.util.EventObject;

/**
 * An object representing an event that occurs on an item,
 * identified only by its item ID.
 */
public final class ItemIDEvent extends EventObject
{
	private static final long serialVersionUID = -5607096604127320041L;
	ItemIDEvent(int itemID)
	{
		// The ID is boxed as source; after deserialization that transient source is null, and
		// getItemID() throws NullPointerException.
		super(new Integer(itemID));
	}
	/**
	 * The ID of the item in this event.
	 * @return The ID of the item in this event.
	 */
	public int getItemID()
	{
		return ((Integer)getSource()).intValue();
	}
	/**
	 * Get the name of this object.
	 * @return This object's name plus the item ID.
	 */
	public String toString()
	{
		return "ItemIDEvent(" + getItemID() + ")";
	}
}

package com.cylavan.events;

/**
 * A client implements this interface to receive notification
 * when an item ID is changed, added, or deleted.
 * The event only contains the item ID.
 * This interface is similar to {@link ItemListener}, but the events
 * carry only item IDs instead of items.
 */
public interface ItemIDListener extends IItemListener
{
	/**
	 * Invoked when an item ID has been added.
	 * @param e The <code>ItemIDEvent</code> holding the added item ID.
	 */
	public void itemAdded(ItemIDEvent e);
	/**
	 * Invoked when an item ID has been changed.
	 * @param e The <code>ItemIDEvent</code> holding the changed item ID.
	 */
	public void itemChanged(ItemIDEvent e);
	/**
	 * Invoked when an item ID has been deleted.
	 * @param e The <code>ItemIDEvent</code> holding the deleted item ID.
	 */
	public void itemRemoved(ItemIDEvent e);
}

package com.cylavan.events;

/**
 * A client implements this interface to receive notification
 * when an item is changed, added, moved, or deleted.
 * The event contains the "old" item and the "new" item, and
 * the client should always bind to one of them depending
 * upon the action of the listener.
 */
public interface ItemListener extends IItemListener
{
	/**
	 * Invoked when an item has been added.
	 * @param e The <code>ItemEvent</code> holding the added item.
	 */
	public void itemAdded(ItemEvent e);
	/**
	 * Invoked when an item has been moved.
	 * @param e The <code>ItemEvent</code> holding the moved item.
	 */
	public void itemMoved(ItemEvent e);
	/**
	 * Invoked when an item has been changed.
	 * @param e The <code>ItemEvent</code> holding the changed item.
	 */
	public void itemChanged(ItemEvent e);
	/**
	 * Invoked when an item has been deleted.
	 * @param e The <code>ItemEvent</code> holding the deleted item.
	 */
	public void itemRemoved(ItemEvent e);
}

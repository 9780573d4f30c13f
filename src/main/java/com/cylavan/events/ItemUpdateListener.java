package com.cylavan.events;

import java.util.EventListener;

/**
 * A client implements this interface to receive notification
 * when an item is changed, added, moved, or deleted.
 * The event contains the "old" item and the "new" item, and
 * the client should always bind to one of them depending
 * upon the action of the listener.
 */
public interface ItemUpdateListener extends EventListener
{
	/**
	 * Invoked when an item has been added.
	 * @param e The <code>ItemUpdateEvent</code> holding the added item.
	 */
	public void itemAdded(ItemUpdateEvent e);
	/**
	 * Invoked when an item has been moved.
	 * @param e The <code>ItemUpdateEvent</code> holding the moved item.
	 */
	public void itemMoved(ItemUpdateEvent e);
	/**
	 * Invoked when an item has been changed.
	 * @param e The <code>ItemUpdateEvent</code> holding the changed item.
	 */
	public void itemChanged(ItemUpdateEvent e);
	/**
	 * Invoked when an item has been deleted.
	 * @param e The <code>ItemUpdateEvent</code> holding the deleted item.
	 */
	public void itemRemoved(ItemUpdateEvent e);
}

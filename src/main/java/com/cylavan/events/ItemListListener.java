package com.cylavan.events;

/**
 * A client implements this interface to receive notification
 * when the item list of a folder has changed for an item type.
 */
public interface ItemListListener extends IItemListener {
	/**
	 * The only callback; the event names the folder and item type.
	 */
	void itemsChanged(ItemListEvent e);
}

package com.cylavan.events;

import com.cylavan.Item;

import java.util.EventObject;

/**
 * An ItemUpdateEvent is an object that represent information sent with the
 * ItemUpdateListener callbacks.
 * It holds the "old" Item and the "new" Item of the update.
 */
public final class ItemUpdateEvent extends EventObject
{
	private static final long serialVersionUID = -4500460031776912836L;
	/**
	 * Transient, as is the EventObject source, so a deserialized event holds neither item.
	 */
	private transient Item m_oldItem;
	private transient Item m_newItem;

	/**
	 * Creates an item event object.
	 * The event source is the new item, or the old item if there is no new one.
	 * @param _oldItem The item before the event.
	 * @param _newItem The item after the event.
	 */
	public ItemUpdateEvent(Item _oldItem, Item _newItem)
	{
		// One item must be non-null, since EventObject rejects a null source; the new item is
		// preferred as source.
		super( (_newItem != null) ? _newItem : _oldItem);
		m_oldItem = _oldItem;
		m_newItem = _newItem;
	}
	/**
	 * The new Item after being the subject of a change, add, or move event.
	 * @return The new Item.
	 */
	public Item getNewItem()
	{
		return m_newItem;
	}
	/**
	 * The old Item before being the subject of a change, add, or move event.
	 * @return The old item.
	 */
	public Item getOldItem()
	{
		return m_oldItem;
	}
	/**
	 * Get the name of this object.<br>
	 * First uses the new item name, if present, else uses the old item.
	 * @return This object's name plus the event type.
	 */
	public String toString()
	{
		// Falls back to the old item when there is no new one.
		Item it = getNewItem();
		if(it == null)
			it = getOldItem();
		return ViewMemberUpdateEvent.toString("ItemUpdateEvent", it);
	}
}

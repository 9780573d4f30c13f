package com.cylavan.events;

import com.cylavan.Item;

import java.util.EventObject;

/**
 * An object representing an event that occurs on an item.
 * 
 */
public final class ItemEvent extends EventObject
{
    private static final long serialVersionUID = -3644169736369600257L;
    /**
     * Transient, as is the EventObject source, so a deserialized event holds neither item.
     */
    private transient Item m_oldItem;
    private transient Item m_newItem;

    /**
     * Creates an item event object.
     * The event source is the new item, or the old item if there is no new one.
     * 
     * @param _oldItem
     *            The item before the event.
     * @param _newItem
     *            The item after the event.
     */
    ItemEvent(Item _oldItem, Item _newItem)
    {
        // At least one item must be non-null, since EventObject rejects a null source. getSource()
        // is the new item whenever one exists.
        super((_newItem != null) ? _newItem : _oldItem);
        m_oldItem = _oldItem;
        m_newItem = _newItem;
    }

    /**
     * The new Item after being the subject of a change, add, or move event.
     * 
     * @return The new Item.
     */
    public Item getNewItem()
    {
        return m_newItem;
    }

    /**
     * The old Item before being the subject of a change, add, or move event.
     * 
     * @return The old item.
     */
    public Item getOldItem()
    {
        return m_oldItem;
    }

    /**
     * Get the name of this object.<br>
     * First uses the new item name, if present, else uses the old item.
     * 
     * @return This object's name plus the event type.
     */
    public String toString()
    {
        Item it = getNewItem();
        if (it == null)
            it = getOldItem();
        // Falls back to the old item so events without a new item still print a name.
        return ViewMemberUpdateEvent.toString("ItemEvent", it);
    }
}

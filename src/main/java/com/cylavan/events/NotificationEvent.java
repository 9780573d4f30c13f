package com.cylavan.events;

import com.cylavan.Item;

import java.util.EventObject;

/**
 * An object representing an event that occurs on an item during notification.
 */
public final class NotificationEvent extends EventObject
{
    private static final long serialVersionUID = -6138226103896082301L;

    /**
     * The item must be non-null, since EventObject rejects a null source.
     */
    NotificationEvent(Item item)
    {
        super(item);
    }

    /**
     * The item in this event.
     *
     * @return The item in this event.
     */
    public Item getItem()
    {
        return (Item)getSource();
    }

    /**
     * Get the name of this object.
     *
     * @return This object's name plus the event type.
     */
    public String toString()
    {
        // Formatting is shared with the item and view member events.
        return ViewMemberUpdateEvent.toString("NotificationEvent", getItem());
    }
}

package com.cylavan.events;

import com.cylavan.Type;

import java.util.EventObject;

/**
 * An object representing an event that occurs on an item type.
 */
public final class TypeEvent extends EventObject
{
    private static final long serialVersionUID = 9111958150948279596L;

    /**
     * The type must be non-null, since EventObject rejects a null source.
     */
    TypeEvent(Type type)
    {
        super(type);
    }

    /**
     * The type in the event.
     *
     * @return The type in the event.
     */
    public Type getType()
    {
        return (Type)getSource();
    }

    /**
     * Get the name of this object.
     *
     * @return This object's name plus the event type.
     */
    public String toString()
    {
        // Prints the display name, not the plain name.
        return "TypeEvent(\"" + getType().getDisplayName() + "\")";
    }
}

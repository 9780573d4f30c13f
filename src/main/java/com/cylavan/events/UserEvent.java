package com.cylavan.events;

import com.cylavan.User;

import java.util.EventObject;

/**
 * An object representing an event that occurs on a user.
 * 
 */
public final class UserEvent extends EventObject
{
    private static final long serialVersionUID = 1195521319431343689L;

    /**
     * Only this package creates user events; the user must be non-null, as EventObject rejects a
     * null source.
     */
    UserEvent(User user)
    {
        super(user);
    }

    /**
     * The user in this event.
     * 
     * @return The user in this event.
     */
    public User getUser()
    {
        return (User)getSource();
    }

    /**
     * Get the name of this object.
     * 
     * @return This object's name plus the event type.
     */
    public String toString()
    {
        User user = getUser();
        return "UserEvent(\"" + user.getName() + "\")";
    }
}

package com.cylavan.events;

import com.cylavan.Server;
import com.cylavan.exceptions.MPXException;

import java.util.EventObject;

/**
 * An event that occurs during Multi-point operations.
 *
 * @see MPXStatusListener
 */
public final class MPXStatusEvent extends EventObject
{
    private static final long serialVersionUID = -4711675338956715817L;
    /**
     * Not transient, unlike the server held as source; stays null for status-only events.
     */
    private MPXException m_exception;

    /**
     * Status-only form: getException() returns null for events built here.
     */
    MPXStatusEvent(Server server)
    {
        super(server);
    }

    MPXStatusEvent(Server server, MPXException e)
    {
        super(server);
        m_exception = e;
    }

    /**
     * Returns the Server that this Multi-point operation is associated with.
     *
     * @return The Server relevant to this event.
     */
    public Server getServer()
    {
        return (Server)super.getSource();
    }

    /**
     * Returns the multi-point exception associated with this event, if any.
     *
     * @return the multi-point exception which was triggered, or null
     */
    public MPXException getException()
    {
        return m_exception;
    }

    /**
     * Get the name of this object.
     *
     * @return This object's name.
     */
    public String toString()
    {
        // Names neither the server nor the exception.
        return "MPXStatusEvent()";
    }
}

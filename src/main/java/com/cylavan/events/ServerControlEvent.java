package com.cylavan.events;

import com.cylavan.Server;

import java.util.EventObject;

/**
 * An object representing an event that occurs on a server.
 */
public final class ServerControlEvent extends EventObject
{
    private static final long serialVersionUID = -1050903168086282130L;

    /**
     * Only this package creates these; the server must be non-null, as EventObject rejects a null
     * source.
     */
    ServerControlEvent(Server server)
    {
        super(server);
    }

    /**
     * The server in this event.
     *
     * @return The server in this event.
     */
    public Server getServer()
    {
        return (Server)getSource();
    }

    /**
     * Get the name of this object.
     *
     * @return This object's name.
     */
    public String toString()
    {
        // Does not name the server.
        return "ServerControlEvent()";
    }
}

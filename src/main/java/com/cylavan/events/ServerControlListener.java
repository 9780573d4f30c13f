package com.cylavan.events;

import java.util.EventListener;

/**
 * A client implements this interface to receive notification
 * of when the server stops and starts.
 */
public interface ServerControlListener extends EventListener
{
    /*
     * Invoked when the server stops.
     */
    public void serverStopped(ServerControlEvent e);

    /*
     * Invoked when the server starts.
     */
    public void serverStarted(ServerControlEvent e);
}

package com.cylavan.events;

import java.util.EventListener;

/**
 * This interface contains methods that capture the beginning of and end of
 * server commands.
 * It can be used to track command error rates and command timing.
 */
public interface ServerCommandListener extends EventListener
{
    /**
     * Called when a monitored command is started.
     */
    public void start(ServerCommandEvent e);

    /**
     * Called when a monitored command has ended.
     */
    public void end(ServerCommandEvent e);

    /**
     * Called when a monitored command has failed.
     */
    public void error(ServerCommandEvent e);
}

package com.cylavan.events;

import java.util.EventListener;

/**
 * <p>
 * Objects implementing the <b> CommandProcessorListener </b> interface can be
 * specified with a CommandProcessor.  These are fired during processing.
 * </p>
 *
 */
public interface CommandProcessorListener extends EventListener
{
  /**
   * Called by the CommandProcessor to notify the listener of a status
   * change. The event gives the listener an opportunity to cancel, skip or
   * force the operation.
   * 
   * @param evt The CommandProcessorStatusEvent
   */
  public void notifyStatus(CommandProcessorStatusEvent evt);

  /**
   * Called by the CommandProcessor to ask the listener for a server password.
   * 
   * @param evt The CommandProcessorPasswordEvent
   */
  public void notifyPassword(CommandProcessorPasswordEvent evt);

  /**
   * Called by the CommandProcessor to notify the listener that a checkin has succeeded.  
   * Useful for performing post-processing steps.
   * 
   * @param evt The CommandProcessorCheckinEvent
   */
  public void notifyCheckin(CommandProcessorCheckinEvent evt);
}

package com.cylavan.events;

import java.util.EventListener;

/**
 * <p>
 * Objects implementing the <b>CacheAgentListener</b> interface are called with
 * CacheAgentEvents for items which were not requested.  The items are a result
 * of eager population.
 * </p>
 *
 */
public interface CacheAgentListener extends EventListener
{

  /**
   * Callback that notifies the listener of a received item.
   * 
   * @param evt Event that wraps one item from the returned set.
   */
  public void itemReceived(CacheAgentEvent evt);

  /**
   * Callback that notifies the listener that some eagerly populatable properties
   * were skipped and not loaded into the result set.
   * 
   * @param evt Event that contains the Item object that was not populated with
   * eager population.
   */
  public void itemMissed(CacheAgentEvent evt);

}

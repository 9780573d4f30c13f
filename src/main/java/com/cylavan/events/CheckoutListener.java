package com.cylavan.events;

import java.util.EventListener;

/**
 * <p>
 * Objects implementing the <b>CheckoutListener</b> interface are called with
 * checkout events as the CheckoutManager performs the file checkout process.
 * </p>
 *
 */
public interface CheckoutListener extends EventListener
{
  /**
   * Callback that is called before processing of the new file is started.
   * 
   * @param evt A CheckoutEvent describing the state of the checkoutManager
   */
  public void startFile(CheckoutEvent evt);  

  /**
   * Callback that notifies the listener of current checkout
   * progress.
   * 
   * @param evt A CheckoutEvent describing the state of the checkoutManager
   */ 
  public void notifyProgress(CheckoutEvent evt);
}

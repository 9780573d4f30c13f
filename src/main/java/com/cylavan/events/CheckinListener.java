package com.cylavan.events;

import java.util.EventListener;

/**
 * <p>
 * Objects implementing the <b>CheckinListener</b> interface are called with
 * checkin events as the checkinManager performs the file checkin process.
 * </p>
 *
 */
public interface CheckinListener extends EventListener
{
  /**
   * Callback that is called before processing of the new file is started.
   * 
   * @param evt A CheckinEvent describing the state of the checkinManager
   */
  public void startFile(CheckinEvent evt);  

  /**
   * Callback that notifies the listener of current checkin
   * progress.
   * 
   * @param evt A CheckinEvent describing the state of the checkinManager
   */
  public void notifyProgress(CheckinEvent evt);
}

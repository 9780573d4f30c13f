package com.cylavan.events;

/**
 * <p>
 * Objects implementing the <b>FilterListener</b> interface are called with
 * filter events when a <b>Filter</b> is added, changed or deleted.</p>
 * 
 */
public interface FilterListener extends com.cylavan.events.IFilterQueryListener
{
  /**
   * Callback that notifies the listener a new <b>Filter</b> was added.
   */
  public void filterAdded(FilterEvent evt);

  /**
   * Callback that notifies the listener that a <b>Filter</b>'s properties
   * have changed.
   */
  public void filterChanged(FilterEvent evt);

  /**
   * Callback that notifies the listener that a <b>Filter</b> was deleted.
   */
  public void filterDeleted(FilterEvent evt);
}

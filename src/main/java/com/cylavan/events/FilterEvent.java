package com.cylavan.events;

import com.cylavan.Filter;
import com.cylavan.Type;

import java.util.EventObject;

/**
 * This event is generated when a <b>Filter</b> is added, changed or deleted.
 * 
 */
public final class FilterEvent extends EventObject
{
  private static final long serialVersionUID = 391253315756995819L;

  /**
   * The FilterEvent constructor.
   * @param filter The Filter on which listeners are notified.
   */
  /*package*/
  FilterEvent(Filter filter)
  {
    // The filter is the source, so a null filter is rejected by EventObject with
    // IllegalArgumentException.
    super(filter);
  }

  /**
   * Returns the Filter on which listeners are notified.
   */
  public Filter getFilter()
  {
    // The cast holds because the only constructor stores a Filter as the source.
    return (Filter)getSource();
  }

  /**
   * Returns the event's name.
   */
  public String toString()
  {
    Filter f = getFilter();
    Type t = f.getType();
    return new StringBuffer().append("FilterEvent(").append(t.getDisplayName()).append(", ").append("\"").append(f.getName()).append("\"").append(")").toString();
  }
}

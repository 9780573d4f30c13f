package com.cylavan.events;

/**
 * A client implements this interface to receive notifications of Items.
 */
public interface NotificationListener extends IItemListener
{
    /**
     * Invoked when an item has been notified.
     *
     * @param e The <code>NotificationEvent</code> holding the notified item.
     */
    public void notify(NotificationEvent e);
}

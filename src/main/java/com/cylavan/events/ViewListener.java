package com.cylavan.events;

import java.util.EventListener;

/**
 * A client implements this interface to receive notification
 * when a view is changed, added, or deleted.
 * The event contains the affected view.
 */
public interface ViewListener extends EventListener
{
    /**
     * Invoked when a view has been added.
     *
     * @param e The <code>ViewEvent</code> holding the added view.
     */
    public void viewAdded(ViewEvent e);

    /**
     * Invoked when a view has been changed.
     *
     * @param e The <code>ViewEvent</code> holding the changed view.
     */
    public void viewChanged(ViewEvent e);

    /**
     * Invoked when a view has been deleted.
     *
     * @param e The <code>ViewEvent</code> holding the deleted view.
     */
    public void viewDeleted(ViewEvent e);
}

package com.cylavan.events;

import java.util.EventListener;

/**
 * A client implements this interface to receive notification
 * when a change is made to a typed resource.
 */
public interface TypedResourceListener extends EventListener
{
    /**
     * Invoked when a typed resource has been added.
     *
     * @param e The <code>TypedResourceEvent</code> holding the added typed resource.
     */
    public void resourceAdded(TypedResourceEvent e);

    /**
     * Invoked when a typed resource has been changed.
     *
     * @param e The <code>TypedResourceEvent</code> holding the changed typed resource.
     */
    public void resourceChanged(TypedResourceEvent e);

    /**
     * Invoked when a typed resource has been removed.
     *
     * @param e The <code>TypedResourceEvent</code> holding the removed typed resource.
     */
    public void resourceRemoved(TypedResourceEvent e);

    /**
     * Invoked when the container of a typed resource has changed.
     *
     * @param e The <code>TypedResourceEvent</code> holding the moved typed resource.
     */
    public void containerChanged(TypedResourceEvent e);
}

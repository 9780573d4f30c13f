package com.cylavan.events;

import java.util.EventListener;

/**
 * A client implements this interface to receive notification of when
 * a multi-point event occurs, such as when multi-point has been enabled, disabled,
 * or comes online or offline.
 */
public interface MPXStatusListener extends EventListener
{
    /**
     * Invoked by the event listener when multi-point has been enabled.
     *
     * @param e The <code>MPXStatusEvent</code> holding the <code>Server</code> to which it applies.
     */
    public void enabled(MPXStatusEvent e);

    /**
     * Invoked by the event listener when multi-point has been disabled.
     *
     * @param e The <code>MPXStatusEvent</code> holding the <code>Server</code> to which it applies.
     */
    public void disabled(MPXStatusEvent e);

    /**
     * Invoked by the event listener when multi-point has gone offline.
     *
     * @param e The <code>MPXStatusEvent</code> holding the <code>Server</code> to which it applies.
     */
    public void offline(MPXStatusEvent e);

    /**
     * Invoked by the event listener when multi-point comes back online.
     *
     * @param e The <code>MPXStatusEvent</code> holding the <code>Server</code> to which it applies.
     */
    public void online(MPXStatusEvent e);

    /**
     * Invoked by the event listener when an exception occurs during multi-point operation.
     *
     * @param e The <code>MPXStatusEvent</code> holding the <code>MPXException</code> that occurred,
     *          and the <code>Server</code> to which it applies.
     */
    public void exception(MPXStatusEvent e);
}

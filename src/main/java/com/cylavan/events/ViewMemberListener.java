package com.cylavan.events;

import java.util.EventListener;

/**
 * Implement this interface to receive notification
 * when a view member is changed, added, or deleted.
 */
public interface ViewMemberListener extends EventListener
{
    /**
     * Invoked when a viewmember has been added.
     *
     * @param e The <code>ViewMemberEvent</code> holding the added viewmember.
     */
    public void viewMemberAdded(ViewMemberEvent e);

    /**
     * Invoked when a viewmember has been changed.
     *
     * @param e The <code>ViewMemberEvent</code> holding the changed viewmember.
     */
    public void viewMemberChanged(ViewMemberEvent e);

    /**
     * Invoked when a viewmember has been removed.
     *
     * @param e The <code>ViewMemberEvent</code> holding the deleted viewmember.
     */
    public void viewMemberRemoved(ViewMemberEvent e);
}

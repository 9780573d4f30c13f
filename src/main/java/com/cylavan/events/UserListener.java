package com.cylavan.events;

import java.util.EventListener;

/**
 * A client implements this interface to receive notification
 * when a user is changed, added, or deleted.
 */
public interface UserListener extends EventListener
{
    /**
     * Invoked when a user has been added.
     *
     * @param e The <code>UserEvent</code> holding the added user.
     */
    public void userAdded(UserEvent e);

    /**
     * Invoked when a user has been changed.
     *
     * @param e The <code>UserEvent</code> holding the changed user.
     */
    public void userChanged(UserEvent e);

    /**
     * Invoked when a user has been deleted.
     *
     * @param e The <code>UserEvent</code> holding the deleted user.
     */
    public void userDeleted(UserEvent e);
}

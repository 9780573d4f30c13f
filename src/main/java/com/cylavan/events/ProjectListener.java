package com.cylavan.events;

import java.util.EventListener;

/**
 * A client implements this interface to receive notification
 * when a project is changed, added, or deleted.
 * The event contains the affected project.
 */
public interface ProjectListener extends EventListener
{
    /**
     * Invoked when a project has been added.
     *
     * @param e The <code>ProjectEvent</code> holding the added project.
     */
    public void projectAdded(ProjectEvent e);

    /**
     * Invoked when a project has been changed.
     *
     * @param e The <code>ProjectEvent</code> holding the changed project.
     */
    public void projectChanged(ProjectEvent e);

    /**
     * Invoked when a project has been deleted.
     *
     * @param e The <code>ProjectEvent</code> holding the deleted project.
     */
    public void projectDeleted(ProjectEvent e);
}

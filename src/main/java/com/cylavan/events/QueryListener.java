package com.cylavan.events;

/**
 * A client implements this interface to receive notification
 * when a query is changed, added, or deleted.
 */
public interface QueryListener extends IFilterQueryListener
{
    /**
     * Invoked when a query has been added.
     *
     * @param e The <code>QueryEvent</code> holding the added query.
     */
    public void queryAdded(QueryEvent e);

    /**
     * Invoked when a query has been changed.
     *
     * @param e The <code>QueryEvent</code> holding the changed query.
     */
    public void queryChanged(QueryEvent e);

    /**
     * Invoked when a query has been deleted.
     *
     * @param e The <code>QueryEvent</code> holding the deleted query.
     */
    public void queryDeleted(QueryEvent e);
}

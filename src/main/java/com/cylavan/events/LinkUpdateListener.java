package com.cylavan.events;

import java.util.EventListener;

/**
 * A client implements this interface to receive notification
 * when a link is added, changed, or removed.
 */
public interface LinkUpdateListener extends EventListener
{
	/**
	 * Invoked when a link is added.
	 * @param e The <code>LinkUpdateEvent</code> holding the added link.
	 */
	public void linkAdded(LinkUpdateEvent e);
	/**
	 * Invoked when a link is changed.
	 * @param e The <code>LinkUpdateEvent</code> holding the changed link.
	 */
	public void linkChanged(LinkUpdateEvent e);
	/**
	 * Invoked when a link is removed.
	 * @param e The <code>LinkUpdateEvent</code> holding the removed link.
	 */
	public void linkRemoved(LinkUpdateEvent e);
}

package com.cylavan.events;

import java.util.EventListener;

/**
 * A client implements this interface to receive notification
 * when a group is changed, added, or deleted.
 * The event contains the affected group.
 */
public interface GroupListener extends EventListener
{
	/**
	 * Invoked when a group has been added.
	 * @param e The <code>GroupEvent</code> holding the added group.
	 */
	public void groupAdded(GroupEvent e);
	/**
	 * Invoked when a group has been changed.
	 * @param e The <code>GroupEvent</code> holding the changed group.
	 */
	public void groupChanged(GroupEvent e);
	/**
	 * Invoked when a group has been deleted.
	 * @param e The <code>GroupEvent</code> holding the deleted group.
	 */
	public void groupDeleted(GroupEvent e);
}

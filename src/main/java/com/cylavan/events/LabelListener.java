package com.cylavan.events;

import java.util.EventListener;

/**
 * A client implements this interface to receive notification
 * when a label is changed, added, or deleted.
 * The event contains the affected label.
 */
public interface LabelListener extends EventListener
{
	/**
	 * Invoked when a label has been added.
	 * @param e The <code>LabelEvent</code> holding the added label.
	 */
	public void labelAdded(LabelEvent e);
	/**
	 * Invoked when a label has been changed.
	 * @param e The <code>LabelEvent</code> holding the changed label.
	 */
	public void labelChanged(LabelEvent e);
	/**
	 * Invoked when a label has been deleted.
	 * @param e The <code>LabelEvent</code> holding the deleted label.
	 */
	public void labelDeleted(LabelEvent e);
}

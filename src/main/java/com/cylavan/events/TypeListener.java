package com.cylavan.events;

import java.util.EventListener;

/**
 * Listener for added and changed types.
 */
public interface TypeListener extends EventListener {
	/**
	 * Only additions and changes are reported; types have no removal callback.
	 */
	public void typeChanged(TypeEvent e);
	public void typeAdded(TypeEvent e);
}

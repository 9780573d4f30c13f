/*
 * Declares a method-less marker interface extending java.util.EventListener.
 */
package com.cylavan.events;

import java.util.EventListener;

public interface IFolderListener extends EventListener
{
	// No methods
}

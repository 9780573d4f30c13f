package com.cylavan.events;

import java.util.EventListener;

/**
 * A marker interface shared by the item listener interfaces.
 */
public interface IItemListener extends EventListener
{
 	// No methods
}

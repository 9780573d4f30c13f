package com.cylavan.events;

import java.util.EventListener;

/**
 * A marker interface shared by filter and query listeners.
 */
public interface IFilterQueryListener extends EventListener
{
 	// No methods
}

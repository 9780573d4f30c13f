/*
 * Callbacks a listener implements to hear that a WebCacheView was added, changed or deleted.
 */
package com.cylavan.events;

import java.util.EventListener;

public interface WebCacheViewListener extends EventListener {
    public void viewAdded(WebCacheViewEvent wcve);

    public void viewChanged(WebCacheViewEvent wcve);

    public void viewDeleted(WebCacheViewEvent wcve);
}

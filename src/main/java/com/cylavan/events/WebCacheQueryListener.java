/*
 * Callbacks a listener implements to hear that a WebCacheQuery was added, changed or deleted.
 */
package com.cylavan.events;

import java.util.EventListener;

public interface WebCacheQueryListener extends EventListener {
    public void queryAdded(WebCacheQueryEvent event);

    public void queryChanged(WebCacheQueryEvent event);

    public void queryDeleted(WebCacheQueryEvent event);
}

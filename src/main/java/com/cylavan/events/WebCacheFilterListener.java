/*
 * Callbacks a listener implements to hear that a WebCacheFilter was added, changed or deleted.
 */
package com.cylavan.events;

import java.util.EventListener;

public interface WebCacheFilterListener extends EventListener {
    public void filterAdded(WebCacheFilterEvent event);

    public void filterChanged(WebCacheFilterEvent event);

    public void filterDeleted(WebCacheFilterEvent event);
}

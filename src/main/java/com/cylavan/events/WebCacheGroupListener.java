/*
 * Callbacks a listener implements to hear that a WebCacheGroup was added, changed or deleted.
 */
package com.cylavan.events;

import java.util.EventListener;

public interface WebCacheGroupListener extends EventListener {
    public void groupAdded(WebCacheGroupEvent wcge);

    public void groupChanged(WebCacheGroupEvent wcge);

    public void groupDeleted(WebCacheGroupEvent wcge);
}

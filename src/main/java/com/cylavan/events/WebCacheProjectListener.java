/*
 * Callbacks a listener implements to hear that a WebCacheProject was added, changed or deleted.
 */
package com.cylavan.events;

import java.util.EventListener;

public interface WebCacheProjectListener extends EventListener {
    public void projectAdded(WebCacheProjectEvent wcpe);

    public void projectChanged(WebCacheProjectEvent wcpe);

    public void projectDeleted(WebCacheProjectEvent wcpe);
}

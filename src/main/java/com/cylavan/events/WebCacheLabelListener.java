/*
 * Callbacks a listener implements to hear that a WebCacheLabel was added, changed or deleted.
 */
package com.cylavan.events;

import java.util.EventListener;

public interface WebCacheLabelListener extends EventListener {
    public void labelAdded(WebCacheLabelEvent wcle);

    public void labelChanged(WebCacheLabelEvent wcle);

    public void labelDeleted(WebCacheLabelEvent wcle);
}

/*
 * Callbacks a listener implements to hear that a WebCacheType was changed or added.
 */
package com.cylavan.events;

import java.util.EventListener;

public interface WebCacheTypeListener extends EventListener {
    public void typeChanged(WebCacheTypeEvent wcte);

    public void typeAdded(WebCacheTypeEvent wcte);
}

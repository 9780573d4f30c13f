/*
 * Callbacks a listener implements to hear that a WebCacheUser was added, changed or deleted.
 */
package com.cylavan.events;

import java.util.EventListener;

public interface WebCacheUserListener extends EventListener {
    public void userAdded(WebCacheUserEvent wcue);

    public void userChanged(WebCacheUserEvent wcue);

    public void userDeleted(WebCacheUserEvent wcue);
}

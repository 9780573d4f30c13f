/*
 * Callbacks a listener implements to hear that a WebCacheViewMember was added, moved, changed or
 * removed.
 */
package com.cylavan.events;

import java.util.EventListener;

public interface WebCacheViewMemberListener extends EventListener {
    public void viewMemberAdded(WebCacheViewMemberEvent vme);

    public void viewMemberMoved(WebCacheViewMemberEvent vme);

    public void viewMemberChanged(WebCacheViewMemberEvent vme);

    public void viewMemberRemoved(WebCacheViewMemberEvent vme);
}

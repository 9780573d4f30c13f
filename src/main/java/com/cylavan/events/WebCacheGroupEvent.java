/*
 * Event whose source is a WebCacheGroup; it casts the source back and prints the group's quoted
 * name.
 */
package com.cylavan.events;

import com.cylavan.Group.WebCacheGroup;

import java.util.EventObject;

public final class WebCacheGroupEvent extends EventObject {
    private static final long serialVersionUID = -2287571954949872587L;

    /**
     * Package-private, so only this package creates it; EventObject rejects a null group.
     */
    WebCacheGroupEvent(WebCacheGroup source) {
        super(source);
    }

    public WebCacheGroup getGroup() {
        return (WebCacheGroup) this.getSource();
    }

    public String toString() {
        WebCacheGroup g = this.getGroup();
        return ("WebCacheGroupEvent(" + "\"" + g.getName() + "\")");
    }
}

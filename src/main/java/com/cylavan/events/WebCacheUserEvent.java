/*
 * Event whose source is a WebCacheUser; it casts the source back and prints the user's quoted
 * name.
 */
package com.cylavan.events;

import com.cylavan.User.WebCacheUser;

import java.util.EventObject;

public final class WebCacheUserEvent extends EventObject {
    private static final long serialVersionUID = 6909643917615484127L;

    /**
     * Package-private, so only this package creates it; EventObject rejects a null user.
     */
    WebCacheUserEvent(WebCacheUser source) {
        super(source);
    }

    public WebCacheUser getUser() {
        return (WebCacheUser) this.getSource();
    }

    public String toString() {
        WebCacheUser u = this.getUser();
        return ("WebCacheUserEvent(" + "\"" + u.getName() + "\")");
    }
}

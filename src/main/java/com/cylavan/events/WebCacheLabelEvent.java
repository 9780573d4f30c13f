/*
 * Event whose source is a WebCacheLabel; it casts the source back and prints the label's quoted
 * name.
 */
package com.cylavan.events;

import com.cylavan.Label.WebCacheLabel;

import java.util.EventObject;

public final class WebCacheLabelEvent extends EventObject {
    private static final long serialVersionUID = -3546985257698944843L;

    /**
     * Package-private, so only this package creates it; EventObject rejects a null label.
     */
    WebCacheLabelEvent(WebCacheLabel source) {
        super(source);
    }

    public WebCacheLabel getLabel() {
        return (WebCacheLabel) this.getSource();
    }

    public String toString() {
        WebCacheLabel l = this.getLabel();
        return ("WebCacheLabelEvent(" + "\"" + l.getName() + "\")");
    }
}

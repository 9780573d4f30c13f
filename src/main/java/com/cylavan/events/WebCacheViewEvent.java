/*
 * Event whose source is a WebCacheView; it casts the source back and prints the view's quoted
 * name.
 */
package com.cylavan.events;

import com.cylavan.View.WebCacheView;

import java.util.EventObject;

public final class WebCacheViewEvent extends EventObject {
    private static final long serialVersionUID = 5069094215234408552L;

    /**
     * Package-private, so only this package creates it; EventObject rejects a null view.
     */
    WebCacheViewEvent(WebCacheView source) {
        super(source);
    }

    public WebCacheView getView() {
        return (WebCacheView) this.getSource();
    }

    public String toString() {
        WebCacheView v = this.getView();
        return ("WebCacheViewEvent(" + "\"" + v.getName() + "\")");
    }
}

/*
 * Event whose source is a WebCacheFilter; it casts the source back for callers and prints the
 * filter's type and name.
 */
package com.cylavan.events;

import com.cylavan.Filter.WebCacheFilter;
import com.cylavan.Type;

import java.util.EventObject;

public class WebCacheFilterEvent extends EventObject {
    private static final long serialVersionUID = -5076067396348864972L;

    /**
     * Package-private, so only classes in this package can raise it; EventObject rejects a null
     * filter.
     */
    WebCacheFilterEvent(WebCacheFilter source) {
        super(source);
    }

    public WebCacheFilter getFilter() {
        return (WebCacheFilter) getSource();
    }

    public String toString() {
        WebCacheFilter filter = (WebCacheFilter) getSource();
        Type.WebCacheType type = filter.getType();
        return ("FilterEvent(" + type.getDisplayName() + ", \"" + filter.getName() + "\")");
    }
}

/*
 * Event whose source is a WebCacheQuery; it casts the source back for callers and prints the
 * query's type display name and quoted name.
 */
package com.cylavan.events;

import com.cylavan.Query.WebCacheQuery;
import com.cylavan.Type;

import java.util.EventObject;

public class WebCacheQueryEvent extends EventObject {
    private static final long serialVersionUID = 8931462699669429219L;

    /**
     * Package-private, so only this package creates it; EventObject rejects a null query.
     */
    WebCacheQueryEvent(WebCacheQuery source) {
        super(source);
    }

    public WebCacheQuery getQuery() {
        return (WebCacheQuery) getSource();
    }

    public String toString() {
        WebCacheQuery query = (WebCacheQuery) getSource();
        Type.WebCacheType type = query.getType();
        return ("FilterEvent(" + type.getDisplayName() + ", \"" + query.getName() + "\")");
    }
}

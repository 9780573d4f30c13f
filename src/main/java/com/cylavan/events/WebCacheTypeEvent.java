/*
 * Event whose source is a WebCacheType; it casts the source back and prints the type's quoted
 * display name.
 */
package com.cylavan.events;

import com.cylavan.Type.WebCacheType;

import java.util.EventObject;

public final class WebCacheTypeEvent extends EventObject {
    private static final long serialVersionUID = 2024274087424277241L;

    /**
     * Package-private, so only this package creates it; EventObject rejects a null type.
     */
    WebCacheTypeEvent(WebCacheType source) {
        super(source);
    }

    public WebCacheType getType() {
        return (WebCacheType) this.getSource();
    }

    public String toString() {
        return ("WebCacheTypeEvent(" + "\"" + this.getType().getDisplayName() + "\")");
    }
}

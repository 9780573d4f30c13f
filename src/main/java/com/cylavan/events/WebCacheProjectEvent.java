/*
 * Event whose source is a WebCacheProject; it casts the source back and prints the project's
 * quoted name.
 */
package com.cylavan.events;

import com.cylavan.Project.WebCacheProject;

import java.util.EventObject;

public final class WebCacheProjectEvent extends EventObject {
    private static final long serialVersionUID = -6886569223738809732L;

    /**
     * Package-private, so only this package creates it; EventObject rejects a null project.
     */
    WebCacheProjectEvent(WebCacheProject source) {
        super(source);
    }

    public WebCacheProject getProject() {
        return (WebCacheProject) this.getSource();
    }

    public String toString() {
        WebCacheProject p = this.getProject();
        return ("WebCacheProjectEvent(" + "\"" + p.getName() + "\")");
    }
}

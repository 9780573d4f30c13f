/*
 * Callbacks a listener implements to hear that a view member was added, changed or removed.
 */
package com.cylavan.events;

import java.util.EventListener;

public interface ViewMemberUpdateListener extends EventListener {
    public void added(ViewMemberUpdateEvent vme);

    public void changed(ViewMemberUpdateEvent vme);

    public void removed(ViewMemberUpdateEvent vme);
}

/*
 * Event whose source is a WebCacheViewMember; toString prints the member's type and, when
 * available, its primary display value.
 */
package com.cylavan.events;

import com.cylavan.Property.WebCacheProperty;
import com.cylavan.Type.WebCacheType;
import com.cylavan.ViewMember.WebCacheViewMember;

import java.util.EventObject;

public class WebCacheViewMemberEvent extends EventObject {
    private static final long serialVersionUID = -4340040494607657876L;

    WebCacheViewMemberEvent(WebCacheViewMember source) {
        super(source);
    }

    public WebCacheViewMember getViewMember() {
        return (WebCacheViewMember) getSource();
    }

    public String toString() {
        WebCacheViewMember wvm = (WebCacheViewMember) getSource();
        // EventObject does not serialize its source, so after deserialization getSource returns
        // null and an empty string is returned.
        if (wvm == null) {
            return "";
        }
        //---- Type
        WebCacheType type = wvm.getType();
        //---- PrimaryValue part of the code: optional
        String vmid = "ViewMemberID=" + wvm.getID();
        // Fallback kept when reading the primary value throws.
        String primaryValue = vmid;
        try {
            try {
                WebCacheProperty primaryProperty = type.getPrimaryDescriptor();
                // No primary property yields an empty value, giving "(Task, )" for a type shown as
                // Task.
                if (primaryProperty != null)
                    primaryValue = "\"" + wvm.getDisplayValue(primaryProperty) + "\"";
                else
                    primaryValue = "";
            } catch (RuntimeException e) {
            }
        } catch (Exception e) {
        }
        // Unlike ViewMemberUpdateEvent, no event name precedes the parentheses; getType and
        // getDisplayName failures still propagate.
        return ("(" + type.getDisplayName() + ", " + primaryValue + ")");
    }
}

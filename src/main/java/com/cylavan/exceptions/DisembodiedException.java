package com.cylavan.exceptions;

import com.cylavan.Item;
import com.cylavan.ViewMember;

public final class DisembodiedException extends RuntimeException {
    private static final long serialVersionUID = 2710896848711721119L;
    /**
     * Transient, so it is null after deserialization.
     */
    private transient ViewMember m_vm;

    DisembodiedException() {
        super();
        m_vm = null;
    }

    DisembodiedException(String msg) {
        super(msg);
        m_vm = null;
    }

    DisembodiedException(String msg, ViewMember vm) {
        super(msg);
        m_vm = vm;
    }

    /**
     * @return the ViewMember of this exception as an Item, or null if it is not an Item.
     */
    public Item getItem() {
        // Returns null both when there is no view member and when the view member is not an Item.
        if (m_vm != null) {
            if (m_vm instanceof Item) {
                return (Item) m_vm;
            }
        }
        return null;
    }

    /**
     * @return the ViewMember of this exception
     */
    public ViewMember getViewMember() {
        return m_vm;
    }
}

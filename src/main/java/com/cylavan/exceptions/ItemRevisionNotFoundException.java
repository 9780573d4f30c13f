/*
 * Unchecked exception naming an Item whose revision was not found, with a localized message.
 */
package com.cylavan.exceptions;

import com.cylavan.Item;

public final class ItemRevisionNotFoundException extends RuntimeException {
    private static final long serialVersionUID = -6578230613709025414L;

    /**
     * Transient, so getItem returns null after deserialization.
     */
    private transient Item m_item;

    ItemRevisionNotFoundException(Item item) {
        // The message comes from a resource format filled with the item's display name, so item
        // must not be null.
        super(Res.formatKey("ITEM_REVISION_NOT_FOUND_EXCEPTION_FMT", new Object[]{
                item.getDisplayName()}));
        m_item = item;
    }

    /**
     * @return the Item whose revision was not found
     */
    public Item getItem() {
        return m_item;
    }
}

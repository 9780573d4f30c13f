package com.cylavan.exceptions;

import com.cylavan.Property;

/**
 * Thrown when the values of a property cannot be merged.
 */
public class PropertyMergeException extends RuntimeException {
    private static final long serialVersionUID = -5206436212879526163L;

    /**
     * Transient, so getProperty returns null after deserialization.
     */
    private transient Property m_property;

    PropertyMergeException(String message, Property property) {
        super(message);
        m_property = property;
    }

    /**
     * @return the Property whose values could not be merged
     */
    public Property getProperty() {
        return m_property;
    }
}

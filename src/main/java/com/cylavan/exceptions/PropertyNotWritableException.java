package com.cylavan.exceptions;

import com.cylavan.Property;

/**
 * Thrown when a value is set on a property that does not take values from the client, such as a
 * calculated property.
 */
public final class PropertyNotWritableException extends RuntimeException {
    private static final long serialVersionUID = 4387164022361851940L;

    /**
     * Transient, so getProperty returns null after deserialization.
     */
    private transient Property m_property;

    PropertyNotWritableException(Property property, String message) {
        super(message);
        m_property = property;
    }

    /**
     * @return the Property that could not be written
     */
    public Property getProperty() {
        return m_property;
    }
}

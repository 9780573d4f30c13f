package com.cylavan.events;

import com.cylavan.Type;
import com.cylavan.TypedResource;

import java.util.EventObject;

/**
 * An object representing an event that occurs on a type or its contained objects.
 */
public final class TypedResourceEvent extends EventObject
{
    private static final long serialVersionUID = 6733958831977483972L;
    private transient Type m_type;
    private transient TypedResource m_typedRes;

    TypedResourceEvent(TypedResource inst)
    {
        super(inst);
        // Copies the resource's type at construction rather than asking it on each getType() call.
        m_type = (inst != null) ? inst.getType() : null;
        m_typedRes = inst;
    }

    TypedResourceEvent(Type type)
    {
        // Type-only form: getTypedResource() returns null, and toString() returns an empty string.
        super(type);
        m_type = type;
    }

    /**
     * The TypedResource in the event.
     *
     * @return The TypedResource in the event.
     */
    public TypedResource getTypedResource()
    {
        return m_typedRes;
    }

    /**
     * The type in the event.
     *
     * @return The type in the event.
     */
    public Type getType()
    {
        return m_type;
    }

    /**
     * Get a string representation of this object.
     *
     * @return A representation of the typed resource; if there is no typed resource,
     *         "TypedResourceEvent null Type" when the type is also missing, else an empty string.
     */
    public String toString()
    {
        // Both fields are transient, so a deserialized event takes the "null Type" branch.
        if (m_typedRes == null)
        {
            if (m_type == null)
                return "TypedResourceEvent null Type";
            return "";
        }
        return "TypedResourceEvent " + m_typedRes.toString();
    }
}

package com.cylavan;

import com.cylavan.util.Assert;

/**
 * This abstract class represents a cacheable object.
 * There are simple properties, polymorphic hooks that are implemented by derived classes, and simple methods for handling the objects.
 *
 */
abstract class Cacheable implements Cloneable
{
    ////////////////////////////////////////////////////////////////////////////
    // This property indicates if the object contained dirty properties
    // need to be flushed.
    ////////////////////////////////////////////////////////////////////////////
    private boolean m_bDirty = false;

    /**
     * default constructor.
     */
    public Cacheable()
    {
    }

    ///////////////////////////////////////////////////////////////////////////
    // This method makes a copy of this object.
    ///////////////////////////////////////////////////////////////////////////
    Object copy()
    {
        try
        {
            // Cacheable implements Cloneable, so Object.clone does not throw here; the copy is
            // field by field, with the dirty flag included.
            return clone();

        } catch (CloneNotSupportedException e)
        {
            Assert.internalError("Cacheable.copy()", e);
        }

        // Reached only if clone threw and internalError returned.
        return null;

    }// end of copy

    /**
     * This method sets our dirty property.
     */
    void setDirty(boolean bDirty)
    {
        // Only the flag is set; nothing is flushed or refreshed here.
        m_bDirty = bDirty;

    }// end of setDirty

    /**
     * This method gets whether we are dirty.
     */
    boolean isDirty()
    {
        return m_bDirty;

    }// end of isDirty

    /**
     * This method gets our ID.
     */
    abstract int getID();

    /**
     * This method gets whether the specified object is equal to this one.
     */
    abstract boolean isEqualTo(Cacheable b);

}// end of Cacheable

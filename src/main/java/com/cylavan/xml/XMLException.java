package com.cylavan.xml;

import com.cylavan.util.Assert;

/**
 * The XMLException class represents any exception thrown during
 * parsing or synthesis of an XML document.
 */
public class XMLException extends Exception
{
// .Runtime identification

    private static final long serialVersionUID = -6098879158480689614L;

// .Construction and services

    /**
     * @see java.lang.Throwable
     */
    @Override
    public String getMessage ()
    {
        // Delegates to the wrapped exception, so this is null when that exception has no message.
        return m_exception.getMessage ();
    }

    /**
     * The carrier is not passed to Exception, so getCause() stays null; callers use this instead.
     */
    public Throwable getException ()
    {
        return m_exception;
    }

// .Implemenation

    /**
     * Construct an XMLException from an underlying exception.
     * @param e carrier.
     * @exception NullArgumentException if e is null.
     */
    XMLException ( Exception e )
    {
        if ( e == null )
            Assert.nullArgument ( "Exception" );

        m_exception = e;
    }

// .Data definitions

    // Wrapped exception.
    private Exception m_exception;
}

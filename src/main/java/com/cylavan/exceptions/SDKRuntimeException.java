/*
 * Defines an unchecked exception that carries a string error code, an optional wrapped Throwable
 * and an arbitrary reason object. It also tracks whether the failure counts as internal, which is
 * true if the flag was set explicitly or if the wrapped Throwable was already internal when this
 * exception was built.
 */
package com.cylavan.exceptions;

import com.cylavan.util.Platform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class SDKRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = -3834032341902777798L;
    SDKRuntimeException(String errorCode, String message)
    {
        super(message);

        m_errorCode = errorCode;
        m_exception = null;
        m_bSetInternalError = false;
        m_bExceptoinInternalError = false;
        m_reason = null;

    }

    /**
     * The exception must not be null, because its message is read before any other step runs.
     */
    SDKRuntimeException(Throwable exception)
    {
        this(null, exception.getMessage(), exception);
    }

    SDKRuntimeException(String errorCode, String message, Throwable exception)
    {
        this(errorCode, message);

        // Outside .NET, the cause is attached by calling Throwable.initCause through reflection.
        // Any failure, including initCause rejecting the call, is swallowed, and the cause is
        // still stored in m_exception.
        if (!Platform.isDotNET())
        {
            Method method = null;
            try
            {
                method = getClass().getMethod("initCause", new Class[] {
                    Throwable.class
                });
            }
            catch (NoSuchMethodException e)
            {

            }

            if (method != null)
            {
                try
                {
                    method.invoke(this, new Object[] {
                        exception
                    });
                }
                catch (IllegalAccessException e)
                {

                }
                catch (InvocationTargetException e)
                {

                }
            }
        }

        m_exception = exception;
        // Computed once here, so a later setInternalError call on the wrapped exception does not
        // change this one.
        m_bExceptoinInternalError = isInternalApplicationError(m_exception);
    }

    public Throwable getException()
    {
        return m_exception;
    }

    public Object getReason()
    {
        return m_reason;
    }

    void setReason(Object reason)
    {
        m_reason = reason;
    }

    public String getErrorCode()
    {
        return m_errorCode;
    }

    public boolean isInternalError()
    {
        return m_bSetInternalError || m_bExceptoinInternalError;
    }

    /**
     * Other Exceptions count as not internal, and only SDKRuntimeException passes on its own flag,
     * which can chain through nested wrappers. A non-Exception Throwable such as OutOfMemoryError
     * gives true, and null gives false.
     */
    public static boolean isInternalApplicationError(Throwable exception)
    {
        if (exception instanceof Exception)
        {
            if (exception instanceof SDKRuntimeException)
            {
                return ((SDKRuntimeException)exception).isInternalError();
            }
            else
            {
                return false;
            }
        }
        else
        {            
            return exception != null; // A serious error. (Java Error on Java runtime, CEE on .NET runtime.)
        }
    }
    
    void setInternalError(boolean isInternalError)
    {
        m_bSetInternalError = isInternalError;
    }

    private boolean m_bSetInternalError;
    private boolean m_bExceptoinInternalError;
    private String m_errorCode;
    private Throwable m_exception;
    private Object m_reason;
}

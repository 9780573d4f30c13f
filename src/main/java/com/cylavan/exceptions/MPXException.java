/*
 * Defines an unchecked exception that carries an integer error number and exposes it as an
 * ErrorCode value object. Both constructors are package-private, so instances are created only
 * from this package; the two-message form joins its parts before passing them to the one-message
 * form. getErrorCode converts the stored number on each call through ErrorCode.fromID, which looks
 * the number up in the ALL table of predefined codes.
 */
package com.cylavan.exceptions;

public final class MPXException extends RuntimeException
{
    private static final long serialVersionUID = 6494006675612457322L;
    private static final String EMPTY = "";

    MPXException(int iError, String strMessage)
    {
        super(strMessage);
        m_nError = iError;
    }

    MPXException(int iError, String strMessage1, String strMessage2)
    {
        this(iError, messageFor(strMessage1, strMessage2));
    }

    /**
     * Null parts become empty, and a single space is inserted only when both parts are non-empty:
     * ("Open", "failed") gives "Open failed", while (null, "failed") gives "failed" with no
     * leading space.
     */
    private static String messageFor(String strMessage1, String strMessage2)
    {
        String m1 = strMessage1, m2 = strMessage2;

        if (m1 == null)
            m1 = EMPTY;
        if (m2 == null)
            m2 = EMPTY;

        String combineWith = (m1.length() == 0 || m2.length() == 0) ? "" : " ";
        return m1 + combineWith + m2;
    }

    /**
     * Can return null when the stored number is not in the table and is 1000 or below, for example
     * 9.
     */
    public ErrorCode getErrorCode()
    {
        return ErrorCode.fromID(m_nError);
    }

    /**
     * Value object for error numbers; equals and hashCode both use only the id, so an instance
     * created by fromID equals the predefined constant with the same id.
     */
    public static final class ErrorCode
    {
        private int m_id;
        private ErrorCode(int id)
        {
            m_id = id;
        }

        public int getID()
        {
            return m_id;
        }

        public int hashCode()
        {
            return m_id;
        }

        /**
         * The id > E_MPX_BASE test runs inside the loop, right after the first entry fails to
         * match. For 1005, ALL[0] holds 4, so a new ErrorCode(1005) is returned at once. An id of
         * 1000 or below is searched across the whole table, and an unmatched one such as 9 gives
         * null.
         */
        public static ErrorCode fromID(int id)
        {
            for (int i = 0; i < ALL.length; i++)
            {
                if (ALL[i].getID() == id)
                    return ALL[i];

                if (id > MPXException.E_MPX_BASE)
                    return new ErrorCode(id);
            }

            return null;
        }

        public boolean equals(Object o)
        {
            if (this == o)
                return true;

            if (o instanceof ErrorCode)
            {
                ErrorCode err = (ErrorCode)o;
                return m_id == err.m_id;
            }

            return false;
        }

        public static final ErrorCode CANNOT_CONNECT = new ErrorCode(MPXException.E_CONNECT);
        public static final ErrorCode NO_MESSAGE_THREAD = new ErrorCode(MPXException.E_MESSAGETHREAD);
        public static final ErrorCode MPX_BASE = new ErrorCode(MPXException.E_MPX_BASE);
        public static final ErrorCode MULTICAST_NOT_SUPPORTED = new ErrorCode(MPXException.E_MULTICAST_NOT_SUPPORTED);
        public static final ErrorCode NO_DEFAULT_PROFILE = new ErrorCode(MPXException.E_NO_DEFAULT_PROFILE);
        public static final ErrorCode NO_SUCH_PROFILE = new ErrorCode(MPXException.E_NO_SUCH_PROFILE);
        public static final ErrorCode NO_RESPONSE = new ErrorCode(MPXException.E_NORESPONSE);
        public static final ErrorCode NOT_INSTALLED = new ErrorCode(MPXException.E_NOT_INSTALLED);
        public static final ErrorCode NOT_SUPPORTED = new ErrorCode(MPXException.E_NOT_SUPPORTED);
        public static final ErrorCode NOT_CONNECTED = new ErrorCode(MPXException.E_NOTCONNECTED);
        public static final ErrorCode NO_TRANSMITTER = new ErrorCode(MPXException.E_TRANSMITTER);
        public static final ErrorCode UNEXPECTED = new ErrorCode(MPXException.E_UNEXPECTED);
        public static final ErrorCode FAILED = new ErrorCode(MPXException.E_FAIL);
        /**
         * Declared after the constants it lists, so static initialisation fills it with the built
         * instances rather than nulls; fromID depends on this order.
         */
        public static final ErrorCode ALL[] = {
            CANNOT_CONNECT, MPX_BASE, MULTICAST_NOT_SUPPORTED, NO_DEFAULT_PROFILE, NO_MESSAGE_THREAD, 
            NO_RESPONSE, NO_SUCH_PROFILE, NO_TRANSMITTER, NOT_CONNECTED, NOT_INSTALLED, 
            NOT_SUPPORTED, UNEXPECTED, FAILED
        };
    }

    private static final int E_FAIL = 0;
    private static final int E_NOT_INSTALLED = 1;
    private static final int E_NO_DEFAULT_PROFILE = 2;
    private static final int E_NO_SUCH_PROFILE = 3;
    private static final int E_CONNECT = 4;
    private static final int E_NOTCONNECTED = 5;
    private static final int E_NORESPONSE = 6;
    private static final int E_MESSAGETHREAD = 7;
    private static final int E_TRANSMITTER = 8;
    private static final int E_UNEXPECTED = 10;
    private static final int E_NOT_SUPPORTED = 11;
    private static final int E_MULTICAST_NOT_SUPPORTED = 12;
    /**
     * Ids above this value skip the table lookup in fromID and get a fresh ErrorCode.
     */
    private static final int E_MPX_BASE = 1000;
    
    private int m_nError;

}

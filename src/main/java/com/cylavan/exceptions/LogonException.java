/*
 * ServerException subtype for failed logons, recording whether the user name itself was accepted.
 * The get factory picks the instance from the security error code, or returns null when the error
 * is not a logon failure.
 */
package com.cylavan.exceptions;

import com.cylavan.Server;

import java.util.Hashtable;

public class LogonException extends ServerException {
    private static final long serialVersionUID = -751818059205208690L;

    //Invalid credentials when using Active Directory authentication
    private static final int ERRNUM_INVALID_ACTIVE_DIRECTORY_CREDENTIALS = 27;
    //When a login doesn't exist for a user
    private static final int ERRNUM_BAD_USERNAME = 10001;
    //When user supplies the wrong password
    private static final int ERRNUM_BAD_PASSWORD = 10002;

    /**
     * False only when the server reported an unknown user name.
     */
    private boolean m_bIsUserNameValid;

    /**
     * Returns a LogonException for the given error, or null if the error is not a logon failure.
     */
    static LogonException get(Server server,
                              String className,
                              String module,
                              int errorCode,
                              String message,
                              boolean isInternalError,
                              double versionInfo,
                              int contextID,
                              Hashtable details)
    {
        // Stays null unless the class passes the security check and the code is one of the three
        // known codes.
        LogonException exc = null;
        // The className is checked through ServerException's security-class test before any code
        // is examined.
        if (ServerException.isSecurityExceptionClass(className)) {
            switch (errorCode) {
                // Unknown login: the user name is marked invalid, so isUserNameValid returns
                // false.
                case ERRNUM_BAD_USERNAME:
                    exc = new LogonException(server, false, className, module, errorCode, message, isInternalError, versionInfo, contextID, details);
                    break;

                // Wrong password and rejected directory credentials share one case: the name
                // exists, so the flag is true. For example 10002 gives true, while 10001 gives
                // false.
                case ERRNUM_BAD_PASSWORD:
                case ERRNUM_INVALID_ACTIVE_DIRECTORY_CREDENTIALS:
                    exc = new LogonException(server, true, className, module, errorCode, message, isInternalError, versionInfo, contextID, details);
                    break;
            }
        }
        // Any other code, such as 10003, returns null.
        return exc;
    }

    /*package*/ LogonException(Server server,
                               boolean isUserNameValid,
                               String className,
                               String module,
                               int errorCode,
                               String message,
                               boolean isInternalError,
                               double versionInfo,
                               int contextID,
                               Hashtable details)
    {
        // The server argument is not passed on; the remaining eight values go to ServerException
        // in order.
        super(className, module, errorCode, message, isInternalError, versionInfo, contextID, details);
        m_bIsUserNameValid = isUserNameValid;
    }

    /**
     * Lets callers tell a bad user name from a bad password or credentials.
     */
    public boolean isUserNameValid() {
        return m_bIsUserNameValid;
    }
}

package com.cylavan.exceptions;

import com.cylavan.Server;

import java.util.Hashtable;

/**
 * An error reported by the server in reply to a command: the server's exception class name, its
 * error code and message, and the named details sent with it. The module, internal error flag,
 * version and context sent with the error are not kept.
 */
public class ServerException extends RuntimeException {
    private static final long serialVersionUID = 1146744478526925309L;

    private String m_className;
    private int m_errorCode;
    /**
     * Never null; keyed by detail name.
     */
    private Hashtable m_details;

    ServerException(String className,
                    String module,
                    int errorCode,
                    String message,
                    boolean isInternalError,
                    double versionInfo,
                    int contextID,
                    Hashtable details)
    {
        super(message);
        m_className = className;
        m_errorCode = errorCode;
        m_details = (details != null) ? details : new Hashtable();
    }

    /**
     * Returns the most specific exception for the given error: a LogonException, an
     * ItemNotFoundException or a LockingException where the class and code match one of them,
     * otherwise a plain ServerException.
     */
    static ServerException forError(Server server,
                                    String className,
                                    String module,
                                    int errorCode,
                                    String message,
                                    boolean isInternalError,
                                    double versionInfo,
                                    int contextID,
                                    Hashtable details)
    {
        if (className == null)
            className = "";
        ServerException exc = LogonException.get(server, className, module, errorCode, message, isInternalError, versionInfo, contextID, details);
        if (exc == null)
            exc = ItemNotFoundException.get(server, className, module, errorCode, message, isInternalError, versionInfo, contextID, details);
        if (exc == null)
            exc = LockingException.get(server, className, module, errorCode, message, isInternalError, versionInfo, contextID, details);
        if (exc == null)
            exc = new ServerException(className, module, errorCode, message, isInternalError, versionInfo, contextID, details);
        return exc;
    }

    static boolean isProjectManagerExceptionClass(String className) {
        return "CStProjectManagerException".equals(className);
    }

    static boolean isSecurityExceptionClass(String className) {
        return "CStSecurityException".equals(className);
    }

    /**
     * @return the name of the server's exception class, e.g. "CStSecurityException"
     */
    public String getClassName() {
        return m_className;
    }

    /**
     * @return the error code, whose meaning depends on the class name
     */
    public int getErrorCode() {
        return m_errorCode;
    }

    /**
     * @return the detail sent with the error under the given name, e.g. "BulkID", or null if there
     * is none
     */
    public Object getAuxData(String name) {
        return m_details.get(name);
    }
}

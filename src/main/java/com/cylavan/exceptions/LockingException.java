/*
 * ServerException subtype for an item access failure reported by the item data service; the
 * failing view member is attached after creation.
 */
package com.cylavan.exceptions;

import com.cylavan.Server;
import com.cylavan.ViewMember;

import java.util.Hashtable;

public final class LockingException extends ServerException {
    private static final long serialVersionUID = -6340875843789599879L;
    /**
     * Not part of the server error itself, so it starts null and is filled in later through
     * setViewMember.
     */
    private transient ViewMember m_vm = null;

    /**
     * Returns a LockingException for the given error, or null if the error is not an item access failure.
     */
    static LockingException get(Server server,
                                String className,
                                String module,
                                int errorCode,
                                String message,
                                boolean isInternalError,
                                double versionInfo,
                                int contextID,
                                Hashtable details)
    {
        // Stays null unless both the class name and the code match.
        LockingException exc = null;
        //---- DataService
        if ((className.equals("ItemDataServiceException"))) {
            switch (errorCode) {
                // Only code 1 is claimed; for example code 2 from ItemDataServiceException makes
                // get return null.
                case 1:        // item access failed
                    exc = new LockingException(server, className, module, errorCode, message, isInternalError, versionInfo, contextID, details);
                    break;
            }
        }
        // Null tells the caller this class does not claim the error.
        return exc;
    }

    /**
     * Private, so get is the only way to build one.
     */
    private LockingException(Server server,
                             String className,
                             String module,
                             int errorCode,
                             String message,
                             boolean isInternalError,
                             double versionInfo,
                             int contextID,
                             Hashtable details)
    {
        super(className, module, errorCode, message, isInternalError, versionInfo, contextID, details);
    }

    /**
     * Package-private; CommandException.setVM calls this to attach the member once the exception
     * exists.
     */
    void setViewMember(ViewMember vm) {
        m_vm = vm;
    }

    /**
     * @return the ViewMember that could not be accessed
     */
    public ViewMember getViewMember() {
        // Null if no member was attached, or after deserialization, since the field is transient.
        return m_vm;
    }
}

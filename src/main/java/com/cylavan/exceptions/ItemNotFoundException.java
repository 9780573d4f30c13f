/*
 * ServerException subtype for a server error that reports a missing item, made only through the
 * get factory.
 */
package com.cylavan.exceptions;

import com.cylavan.Server;

import java.util.Hashtable;

public final class ItemNotFoundException extends ServerException {
    private static final long serialVersionUID = -37404088741624053L;

    /**
     * Returns an ItemNotFoundException for the given error, or null if the error is not an item-not-found error.
     */
    static ItemNotFoundException get(Server server,
                                     String className,
                                     String module,
                                     int errorCode,
                                     String message,
                                     boolean isInternalError,
                                     double versionInfo,
                                     int contextID,
                                     Hashtable details)
    {
        // Stays null unless both the class-name test and the error code match.
        ItemNotFoundException exc = null;
        // The className is tested through ServerException's project-manager class check before the
        // code is looked at.
        if (ServerException.isProjectManagerExceptionClass(className)) {
            switch (errorCode) {
                // Only code 321 is claimed; for instance code 320 from the same class falls
                // through and get returns null.
                case 321:    // item not found
                    exc = new ItemNotFoundException(server, className, module, errorCode, message, isInternalError, versionInfo, contextID, details);
                    break;
            }
        }
        // Null tells the caller this class does not claim the error.
        return exc;
    }

    /**
     * Private, so the factory is the only way to build one.
     */
    private ItemNotFoundException(Server server,
                                  String className,
                                  String module,
                                  int errorCode,
                                  String message,
                                  boolean isInternalError,
                                  double versionInfo,
                                  int contextID,
                                  Hashtable details)
    {
        // The server argument is not handed to the superclass, which takes the remaining eight
        // values in order.
        super(className, module, errorCode, message, isInternalError, versionInfo, contextID, details);
    }
}

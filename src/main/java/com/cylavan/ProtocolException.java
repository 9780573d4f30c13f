/*
 * ProtocolException is an IOException whose message comes from a resource key chosen by a numeric
 * code. Unknown codes get the UNDEFINED_PROTOCOL text. The nested CommandExceptionEx subclasses
 * CommandException to re-declare its protected throw and factory helpers in this package. Code in
 * com.cylavan can then create one and call them directly, as PropertyCollection.add does with
 * nwSDKRE.
 */
package com.cylavan;

import com.cylavan.exceptions.CommandException;
import com.cylavan.exceptions.ConnectionException;
import com.cylavan.exceptions.FileMergeException;
import com.cylavan.exceptions.LockingException;
import com.cylavan.exceptions.PropertyMergeException;
import com.cylavan.exceptions.SDKRuntimeException;
import com.cylavan.exceptions.WorkStationException;

import java.io.IOException;
import java.util.Hashtable;

/**
 * An IOException signalling a protocol error, such as a bad packet or an
 * unexpected amount of received data.
 */

final class ProtocolException extends IOException {
    private static final long serialVersionUID = -1443347296438212988L;
    /**
     * These three codes are the ones with their own text; any other value, such as 0, falls to the
     * default branch.
     */
    static final int BAD_PACKET = 3;
    static final int TOO_MUCH_RECEIVE_DATA = 4;
    static final int NOT_ENOUGH_RECEIVE_DATA = 5;

    /**
     * <P>
     * Creates the exception with the descriptive text for the given code.
     * </P>
     */

    ProtocolException(int exceptionCode) {
        // The message must exist before the superclass constructor runs, so it comes from a static
        // helper.
        super(getDescription(exceptionCode));
    }

    private final static String getDescription(int exceptionCode) {
        switch (exceptionCode) {
            case BAD_PACKET:
                return Res.getString("INVALID_PACKET");
            case TOO_MUCH_RECEIVE_DATA:
                return Res.getString("CLIENT_RECEIVED_MORE");
            case NOT_ENOUGH_RECEIVE_DATA:
                return Res.getString("CLIENT_WAS_EXPECTING_MORE");
            default:
                return Res.getString("UNDEFINED_PROTOCOL");
        }
    }

    /**
     * <P>
     * Makes the protected throw and factory helpers of CommandException
     * available within this package.
     * </P>
     */
    static final class CommandExceptionEx extends CommandException {
        private static final long serialVersionUID = 976830309352193649L;

        /**
         * The given IOException is handed to CommandException unchanged.
         */
        CommandExceptionEx(IOException ioexception) {

            super(ioexception);

        }

        CommandExceptionEx() {
            // Builds an instance with a null IOException, which is enough for calling the helpers,
            // as in new CommandExceptionEx().nwSDKRE(...).
            super(null);
        }

        /**
         * Each override only delegates to super. Redeclaring them in this package makes
         * CommandException's protected helpers callable from com.cylavan.
         */
        protected void thrwIRNFE(Item item) {
            super.thrwIRNFE(item);
        }

        protected void thrwNSPE(String message) {
            super.thrwNSPE(message);
        }

        protected void thrwNSPE(String message, int code) {
            super.thrwNSPE(message, code);
        }

        protected void thrwNSPE(String message, String version) {
            super.thrwNSPE(message, version);
        }

        protected void thrwDE(String message, ViewMember viewmember) {
            super.thrwDE(message, viewmember);
        }

        protected void thrwDSLEE(String message) {
            super.thrwDSLEE(message);
        }

        /**
         * The two overloads name the missing type either by string or by numeric type ID, with the
         * server in both.
         */
        protected void thrwTNFE(String type, Server server) {
            super.thrwTNFE(type, server);
        }

        protected void thrwTNFE(int typeID, Server server) {
            super.thrwTNFE(typeID, server);
        }

        protected void thrwPNWE(Property property, String response) {
            super.thrwPNWE(property, response);
        }

        /**
         * The two overloads differ in arguments: an id, GUID and name in one, and flags and a
         * location string in the other.
         */
        protected void thrwMPXE(int id, String guid, String name) {
            super.thrwMPXE(id, guid, name);
        }


        protected void thrwMPXE(int flags, String where) {
            super.thrwMPXE(flags, where);
        }

        protected void thrwCE(Server server, IOException ioexception) {
            super.thrwCE(server, ioexception);
        }

        protected void setVM(LockingException lockingexception,
                             ViewMember viewmemeber) {
            super.setVM(lockingexception, viewmemeber);

        }

        protected void addRE(ConnectionException ce, IOException ioexception) {
            super.addRE(ce, ioexception);
        }

        protected void thrwSE(Server server, String message, String objectName,
                              int state, String path, boolean isLocal, double quotaThreshold1,
                              int quotaThreshold2, Hashtable userNames) {
            // All nine arguments are passed through in the same order, so a new parameter in
            // CommandException needs the same change here.
            super.thrwSE(server, message, objectName, state, path, isLocal, quotaThreshold1, quotaThreshold2, userNames);
        }

        // SDKRuntimeException factories.
        protected SDKRuntimeException nwSDKRE(String messageKey, String message) {
            // This returns the exception instead of throwing it, so the caller writes the throw,
            // as in PropertyCollection.add.
            return super.nwSDKRE(messageKey, message);
        }

        protected SDKRuntimeException nwSDKRE(Throwable initCause) {
            return super.nwSDKRE(initCause);
        }

        protected SDKRuntimeException nwSDKRE(String messageKey, String message,
                                              Throwable initCause) {
            // Same as the two-argument form with a cause attached as well.
            return super.nwSDKRE(messageKey, message, initCause);
        }

        protected void setIE(SDKRuntimeException sdkRuntimeException,
                             boolean isThrown) {
            super.setIE(sdkRuntimeException, isThrown);
        }

        // WorkStationException...
        protected WorkStationException nwWrkStnE(String objectName) {
            // Like nwSDKRE, these factories return the new exception for the caller to throw.
            return super.nwWrkStnE(objectName);
        }

        protected FileMergeException nwFlMrgE(String message) {
            return super.nwFlMrgE(message);
        }

        protected PropertyMergeException nwPrprtyMrgE(String message,
                                                      Property property) {
            return super.nwPrprtyMrgE(message, property);
        }


    }
}

package com.cylavan.exceptions;

import com.cylavan.Item;
import com.cylavan.Property;
import com.cylavan.Server;
import com.cylavan.ViewMember;

import java.io.IOException;
import java.net.SocketException;
import java.util.Hashtable;

/**
 * Unchecked wrapper around an IOException. Its message and string form come from the wrapped
 * exception. The protected thrw helpers always throw and never return normally. The nw helpers
 * only create an exception, which the caller must throw.
 */
public class CommandException extends RuntimeException {
    private static final long serialVersionUID = -2650818762305189401L;
    private IOException m_exception;

    /**
     * The exception must be non-null, or getMessage and toString throw NullPointerException. It is
     * not set as the cause, so reach it through getIOException.
     */
    protected CommandException(IOException exception) {
        m_exception = exception;
    }

    /**
     * Returns the IOException which caused this CommandException.
     */
    public IOException getIOException() {
        return m_exception;
    }

    /**
     * Returns the message of the wrapped IOException.
     */
    @Override
    public String getMessage() {
        return m_exception.getMessage();
    }

    /**
     * Returns the string form of the wrapped IOException.
     */
    @Override
    public String toString() {
        return m_exception.toString();
    }

    /**
     * throw new ItemRevisionNotFoundException.
     */
    protected void thrwIRNFE(Item item) {
        throw new ItemRevisionNotFoundException(item);
    }

    /**
     * throw new NoSuchPropertyException.
     */
    protected void thrwNSPE(String propertyName) {
        throw new NoSuchPropertyException(propertyName);
    }

    protected void thrwNSPE(String tbl, int uid) {
        throw new NoSuchPropertyException(tbl, uid);
    }

    protected void thrwNSPE(String tbl, String fld) {
        throw new NoSuchPropertyException(tbl, fld);
    }

    /**
     * throw new DisembodiedException.
     */
    protected void thrwDE(String tbl, ViewMember vm) {
        throw new DisembodiedException(tbl, vm);
    }

    /**
     * throw new DuplicateServerListEntryException.
     */
    protected void thrwDSLEE(String msg) {
        throw new DuplicateServerListEntryException(msg);
    }

    /**
     * throw new TypeNotFoundException.
     */
    protected void thrwTNFE(String typeName, Server server) {
        throw new TypeNotFoundException(typeName, server);
    }

    protected void thrwTNFE(int typeID, Server server) {
        throw new TypeNotFoundException(typeID, server);
    }

    /**
     * throw new PropertyNotWritableException.
     */
    protected void thrwPNWE(Property p, String name) {
        throw new PropertyNotWritableException(p, name);
    }

    /**
     * throw new MPXException.
     */
    protected void thrwMPXE(int errCode, String msg, String errText) {
        throw new MPXException(errCode, msg, errText);
    }

    protected void thrwMPXE(int errCode, String errText) {
        throw new MPXException(errCode, errText);
    }

    /**
     * Wrap an IOException in the appropriate Command/ConnectionException.  In most cases,
     * this is simply a CommandException of the IOException.  If the IOException is a
     * SocketException, indicating that the connection has died, this method throws a
     * ConnectionException instead.
     */
    protected void thrwCE(Server server, IOException ioe) {
        CommandException ce;
        // A SocketException or any subclass becomes a ConnectionException. That is still a
        // CommandException, so code catching CommandException also catches it.
        if (ioe instanceof SocketException) {
            ce = new ConnectionException(ioe);
        } else {
            ce = new CommandException(ioe);
        }
        throw ce;
    }

    /**
     * add a viewmember to the given LockingException.
     */
    protected void setVM(LockingException exc, ViewMember vm) {
        // Gives package access to LockingException.setViewMember.
        exc.setViewMember(vm);
    }

    /**
     * add a reconnect IOException to the given ConnectionException.
     */
    protected void addRE(ConnectionException ce, IOException recon_ioe) {
        // Records one failed reconnect attempt on the given exception.
        ce.addReconnectException(recon_ioe);
    }

    /**
     * throw a new ServerException for the given error information.
     */
    protected void thrwSE(Server s,
                          String className,
                          String module,
                          int errorCode,
                          String message,
                          boolean isInternalError,
                          double versionInfo,
                          int contextID,
                          Hashtable details)
    {
        // Throws whatever ServerException.forError builds for this error information.
        throw ServerException.forError(s, className, module, errorCode, message, isInternalError, versionInfo, contextID, details);
    }

    /**
     * create a new SDKRuntimeException instance.
     */
    protected SDKRuntimeException nwSDKRE(String message, String apiError) {
        // Returned, not thrown; the caller decides when to throw it.
        SDKRuntimeException exception = new SDKRuntimeException(message, apiError);
        return exception;
    }

    protected SDKRuntimeException nwSDKRE(Throwable error) {
        return new SDKRuntimeException(error);
    }

    protected SDKRuntimeException nwSDKRE(String message, String apiError, Throwable error) {
        return new SDKRuntimeException(message, apiError, error);
    }

    /**
     * set the internal error flag of the given SDKRuntimeException.
     */
    protected void setIE(SDKRuntimeException exception, boolean isInternal) {
        // Must be called before the exception is thrown for the flag to be seen by handlers.
        exception.setInternalError(isInternal);
    }

    /**
     * create a new WorkStationException instance.
     */
    protected WorkStationException nwWrkStnE(String message) {
        return new WorkStationException(message);
    }

    /**
     * create a new FileMergeException instance.
     */
    protected FileMergeException nwFlMrgE(String message) {
        return new FileMergeException(message);
    }

    /**
     * create a new PropertyMergeException instance.
     */
    protected PropertyMergeException nwPrprtyMrgE(String message, Property property) {
        return new PropertyMergeException(message, property);
    }
}

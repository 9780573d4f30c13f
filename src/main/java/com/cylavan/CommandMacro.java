/*
 * Runs one protocol command against a Connection. Subclasses supply the route plus the push and
 * pop steps, and execute drives them. execute calls executeOnce, which holds the connection lock
 * while it prepares, pushes, executes, pops and terminates the command. A ConnectionException
 * passes to handleConnectionException, which may reconnect and run executeOnce again. A matching
 * transaction ServerException triggers a rollback before it is rethrown. One flag on the instance
 * tells subclasses whether an edit command can still be retried.
 */
package com.cylavan;

import com.cylavan.exceptions.CommandAbortedException;
import com.cylavan.exceptions.CommandException;
import com.cylavan.exceptions.ConnectionException;
import com.cylavan.exceptions.ServerException;
import com.cylavan.util.GUID;

import java.io.IOException;

abstract class CommandMacro
{
    /**
     * Set to true at the start of each executeOnce and set to false once execCommand returns
     * normally, so it is false only after the current attempt's command has been executed.
     */
    private boolean m_bEditCommandsCanBeRetried = true;

    public CommandMacro()
    {
    }

    protected abstract boolean isRetrySupported();

    protected boolean isRetrySupportedForEditCommand()
    {
        return m_bEditCommandsCanBeRetried;
    }

    protected boolean isBulkCommand()
    {
        return false;
    }

    protected void prepareForRetry()
    {
    }

    /**
     * A null clientGUID is passed on unchanged to handleConnectionException, which then rethrows
     * without retrying, even though executeOnce falls back to the connection's GUID.
     */
    public final void execute(Connection cn, GUID clientGUID, int objType, int objID)
    {
        try
        {
            if (cn == null)
            {
                throw new IllegalStateException(Res.getString("LOGON_REQUIRED")); //$NON-NLS-1$
            }

            executeOnce(cn, clientGUID, objType, objID);
        }
        catch (ConnectionException e)
        {
            handleConnectionException(e, cn, clientGUID, objType, objID);
        }
        catch (ServerException e)
        {
            // Rolls back only when the server reports class StTransactionException with error code
            // 2 and the connection's server reports no open transaction; the exception is rethrown
            // in every case.
            if (e.getClassName().equals("StTransactionException") && (e.getErrorCode() == 2) && cn.getServer().isInTransaction() == false) //$NON-NLS-1$
            {
                cn.lock();
                cn.getServer().rollbackTransaction();
            }
            throw e;
        }
    }

    private void executeOnce(Connection cn, GUID clientGUID, int objectType, int objectID)
    {
        Command command = null;
        Throwable pushThrowable = null;
        Exception pushException = null;

        boolean bError = false;

        if (clientGUID == null)
            clientGUID = cn.getClientGUID();

        cn.lock();
        m_bEditCommandsCanBeRetried = true;

        try
        {
            cn.usingCommand(this.getClass().getName());

            command = prepare(cn, clientGUID, objectType, objectID);
            // A push failure is held rather than thrown, so the command is still executed, popped
            // and terminated before the held failure is rethrown, wrapped in a command exception.
            try
            {
                try
                {
                    push(command);
                }
                catch (Throwable t)
                {
                    pushThrowable = t;
                }
            }
            catch (Exception t)
            {
                pushException = t;
            }
            cn.execCommand(command);
            m_bEditCommandsCanBeRetried = false; // after executing command success proceed with retry set to false
            pop(command);

            terminateCommand(cn, command);

            if (pushThrowable != null)
                throw new ProtocolException.CommandExceptionEx().nwSDKRE(pushThrowable);

            if (pushException != null)
                throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, pushException.getMessage());
        }
        catch (IOException e)
        {
            // Each failure path reports the error to the command and sets bError, which the
            // finally block reads to decide whether a failure of commandNotInUse is swallowed.
            if (command != null)
                command.onError(e);
            bError = true;
            new ProtocolException.CommandExceptionEx().thrwCE(cn.getServer(), e);
        }
        catch (CommandAbortedException e)
        {
            if (command != null)
                command.onError(e);
            bError = true;
            throw e;
        }
        catch (RuntimeException e)
        {
            if (command != null)
                command.onError(e);
            bError = true;
            throw e;
        }
        finally
        {
            if (bError)
            {
                // An exception is already being processed; ignore failures
                // here so we don't mask the original exception
                try
                {
                    cn.commandNotInUse();
                }
                catch (Throwable t)
                {
                }
            }
            else
            {
                cn.commandNotInUse();
            }
            cn.unlock();
        }
    }

    private void terminateCommand(Connection cn, Command command)
    {
        try
        {
            cn.terminateCommand(command);
        }
        catch (ServerException e)
        {
            cn.onCommandException(e);
            throw e;
        }
        catch (IOException e)
        {
            cn.onCommandException(e);
            new ProtocolException.CommandExceptionEx().thrwCE(cn.getServer(), e);
        }
    }

    protected final Command prepare(Connection cn, GUID clientGUID, int objType, int objID)
            throws IOException
    {
        final int serverEncryptID = cn.getServerEncryptID();
        Cipher encrypter = cn.getEncrypter();
        Cipher decrypter = cn.getDecrypter();
        // Builds the flag word from the connection state: 0x100 when the server is connected, then
        // adds 1 for compression, 2 for encryption, 0x100000 for a bulk command and the route's
        // own flag. Example: a connected server with compression on, encryption off, no bulk and
        // route flag 0 gives 0x101.
        int flags = 0;
        if(cn.getServer().isConnected())
            flags = 0x100;
        if (cn.getCompressionLevel() != 0)
            flags |= 1;
        if (cn.isEncryptionOn())
            flags |= 2;

        if (isBulkCommand())
            flags |= 0x100000;

        CommandRoute route = getCommandRoute();
        flags |= route.getFlag();

        // executeOnce has already substituted the connection's GUID, so this fallback applies only
        // when that is also null or when a subclass calls prepare directly.
        if (clientGUID == null)
            clientGUID = new GUID();

        Command command = cn.prepareCommand(flags, serverEncryptID, encrypter,
                decrypter, clientGUID, objType, objID, route.getCommand(), route
                        .getService());

        command.startCommand(getCommandRoute().getCommand(), getCommandRoute().getCommandName(), cn.getRevisionLevel(), objID);
        command.pushCommandHeader();
        return command;
    }

    protected abstract void push(Command command) throws IOException;

    protected abstract void pop(Command command) throws IOException;

    abstract CommandRoute getCommandRoute();

    private void handleConnectionException(ConnectionException e, Connection cn, GUID clientGUID, int objType,
                                           int objID)
    {
        // No retry happens unless the subclass supports it and the caller of execute supplied a
        // GUID.
        if (!isRetrySupported() || (clientGUID == null))
            throw e;

        if (cn.isAutoReconnect(clientGUID))
        {
            final int nAttemptCount = cn.getAutoReconnectAttempts();
            // The wait is configured in seconds. With 3 attempts and a wait of 5, the method
            // sleeps 5000 ms before each reconnect, 15 s in all.
            final int nWaitMilliseconds = cn.getAutoReconnectWait() * 1000;

            for (int i = 0; i < nAttemptCount; i++)
            {
                try
                {
                    // An interrupt ends the wait, keeps the thread's interrupt flag set and stops the retries.
                    Thread.sleep(nWaitMilliseconds);
                }
                catch (InterruptedException e1)
                {
                    Thread.currentThread().interrupt();
                    throw e;
                }

                // A successful rerun returns. A CommandException has its IOException attached to
                // the original exception and the loop moves on; any other exception leaves the
                // method at once.
                try
                {
                    cn.reconnect(clientGUID);
                    prepareForRetry();
                    executeOnce(cn, clientGUID, objType, objID);
                    return;
                }
                catch (CommandException e2)
                {
                    new ProtocolException.CommandExceptionEx().addRE(e, e2.getIOException());
                }
            }

            // Once every attempt has failed, reconnecting is paused for one wait period and the
            // original exception is thrown.
            cn.pauseReconnect(nWaitMilliseconds);
        }

        throw e;
    }
}

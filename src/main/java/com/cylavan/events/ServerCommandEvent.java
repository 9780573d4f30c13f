/*
 * Takes a snapshot of one server command when the event is built: the constructor copies the
 * session, command number, command ID, name and server thread ID from the NetMonitor source, plus
 * the global running-command count, and the getters only return those copies. Byte counts and
 * command time are copied only when bFinished is true; otherwise they stay 0. Success depends only
 * on whether a Throwable was passed in. getType is the one getter that reaches a live object,
 * looking up the stored component ID in the server's types on each call.
 */
package com.cylavan.events;

import com.cylavan.NetMonitor;
import com.cylavan.Server;
import com.cylavan.Type;
import com.cylavan.exceptions.TypeNotFoundException;

import java.util.EventObject;

/**
 * An object describing the start, end or failure of a server command,
 * with statistics taken from the NetMonitor that is its source.
 */
public final class ServerCommandEvent extends EventObject
{
    private static final long serialVersionUID = 8845300054125771268L;
    private int m_ID;
    private int m_nCommand;
    private int m_commandID;
    private int m_serverThreadID;
    private String m_commandName;
    private boolean m_bFinished;
    private Throwable m_error;
    private long m_sent;
    private long m_received;
    private long m_time;
    private int m_nPending;
    /**
     * Set from whether a property name was given, so getPropertyNameBeingFetched never returns
     * null.
     */
    private boolean m_triggeredPropertyFetch;
    private String m_propertyNameFetched;
    private int m_nItemsExpected;
    private int m_nItemsSoFar;
    private int m_componentID;
    /**
     * Transient, so it is null after deserialization, and getType then returns null.
     */
    private transient Server m_server;

    ServerCommandEvent(NetMonitor netMonitor, boolean bFinished, Throwable error, int componentID, Server server,
            String propertyNameBeingFetched, int nItemsSoFar, int nExpected)
    {
        super(netMonitor);
        m_ID = netMonitor.getSessionID();
        m_nCommand = netMonitor.getCommandNumber();
        m_commandID = netMonitor.getCommandID();
        m_commandName = netMonitor.getCommandName();
        m_bFinished = bFinished;
        // Traffic and timing are only known once the command has finished
        if (m_bFinished)
        {
            m_sent = netMonitor.getBytesSent();
            m_received = netMonitor.getBytesReceived();
            m_time = netMonitor.getCommandTime();
        }
        m_error = error;
        // Read from a static NetMonitor call, so it counts all running commands, not just this
        // monitor's commands.
        m_nPending = NetMonitor.getRunningCommandCount();
        m_triggeredPropertyFetch = (propertyNameBeingFetched != null);
        m_propertyNameFetched = (propertyNameBeingFetched != null) ? propertyNameBeingFetched : "";
        m_nItemsSoFar = nItemsSoFar;
        m_nItemsExpected = nExpected;
        m_serverThreadID = netMonitor.getServerThreadID();
        m_componentID = componentID;
        m_server = server;
    }

    public int getSessionID()
    {
        return m_ID;
    }

    public int getCommandCount()
    {
        return m_nCommand;
    }

    public int getCommandID()
    {
        return m_commandID;
    }

    public int getServerThreadID()
    {
        return m_serverThreadID;
    }

    public String getCommandName()
    {
        return m_commandName;
    }

    public long getBytesSent()
    {
        return m_sent;
    }

    public long getBytesReceived()
    {
        return m_received;
    }

    public long getCommandTime()
    {
        return m_time;
    }

    public boolean isCommandFinished()
    {
        return m_bFinished;
    }

    /**
     * True whenever no error was passed, including events built with bFinished false.
     */
    public boolean isSuccessful()
    {
        return m_error == null;
    }

    public Throwable getError()
    {
        return m_error;
    }

    public int getPendingCommandCount()
    {
        return m_nPending;
    }

    public boolean isPropertyFetchTriggered()
    {
        return m_triggeredPropertyFetch;
    }

    public String getPropertyNameBeingFetched()
    {
        return m_propertyNameFetched;
    }

    /**
     * The type of the component the command worked on.
     *
     * @return The type, or null if the server is not connected or the type cannot be found.
     */
    public Type getType()
    {
        Type type = null;
        // With no server, or a disconnected one, no lookup is tried and the method returns null.
        if (m_server != null && m_server.isConnected())
        {
            try
            {
                // TypeNotFoundException and IllegalStateException are swallowed below, so a failed
                // lookup also yields null instead of throwing.
                type = m_server.getTypes().find(m_componentID);
            }
            catch (TypeNotFoundException ex)
            {
            }
            catch (IllegalStateException e)
            {
            }
        }
        return type;
    }

    public Server getServer()
    {
        return m_server;
    }

    public int getItemsSoFar()
    {
        return m_nItemsSoFar;
    }

    public int getItemsExpected()
    {
        return m_nItemsExpected;
    }
}

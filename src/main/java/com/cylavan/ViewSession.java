package com.cylavan;

import com.cylavan.util.GUID;

import java.io.IOException;

/**
 * A connection to the server that is alive within the context of a View.
 * 
 */
/* package */final class ViewSession
{
	/**
	 * The server for this connection.
	 */
	private Server m_Server;

	/**
	 * Whether encryption is required for this connection or not.
	 */
	private boolean m_Encrypt;

	/**
	 * Whether compression is required for this connection or not.
	 */
	private boolean m_Compress;

	/**
	 * The ID for this connection.
	 * The connection ID is used by the server to identify the connection.
	 * It is how the client and the server "talk".
	 */
	private int m_ConnectID = 0;

	/**
	 * Specifies if this connection can be used or has been tabled for some reason.
	 */
	private boolean m_Alive = false;

	/**
	 * View session reference count.
	 */
	private int m_refCount = 0;

	/**
	 * Increments the connection reference count.
	 */
	public void addRef ()
	{
		// No upper bound is checked; each call must be paired with one release.
		++m_refCount;
	}

	/**
	 * Decrements the connection reference count.
	 * @return the current reference count
	 */
	public int release ()
	{
		// Returns the count after the decrement, so 0 means the last holder has let go. Nothing
		// stops the count from going below zero.
		return --m_refCount;
	}

	/**
	 * Initialize this connection by opening the project and view on the server.
	 * @param server
	 * @param view The view we want to talk to.
	 */
	public void init (Server server, View view)
	{
		// A logged-on session is required because its ID is sent with the open request. Without
		// one, this throws before anything goes to the server.
		if (server.getSession () == null)
			throw new IllegalStateException (Res.getString ("LOGON_REQUIRED"));

		/*
		 * Open a connection to the project.
		 */
		Project_Cmd_Open openCmd =
			new Project_Cmd_Open (server, server.getSession ().getID (), view.getProject ().getID (), view.getViewID (), view.getConfiguration ());
		// The connect ID is only filled in by pop while the command executes, so it must run
		// before setID reads it.
		openCmd.execute ();
		/*
		 * Associate the ID of the opened connection.
		 */
		setID (openCmd.getConnectID ());
		/*
		 * WE'RE ALIVE!
		 */
		m_Alive = true;

		return;
	}

	/**
	 * Encapsulates the SRVR_CMD_PROJECT_OPEN command.
	 */
	private static final class Project_Cmd_Open extends CmdMacroGlobalServiceCommand
	{
		/**
		 * Client ID.
		 */
		GUID m_ClientID;

		/**
		 * The project to open.
		 */
		int m_ProjectID;

		/**
		 * The view to open.
		 */
		int m_nViewID;

		/**
		 * The configuration used by the view
		 */
		ViewConfiguration m_Config;

		/**
		 * The connect ID for the connected project.
		 */
		int m_nConnectID;

		/**
		 * Returns the connection ID.
		 * @return the connection ID
		 */
		public int getConnectID ()
		{
			return m_nConnectID;
		}

		/**
		 * Constructor.
		 * @param server
		 * @param clientID
		 * @param projectID
		 * @param viewID
		 * @param config
		 */
		public Project_Cmd_Open (Server server, GUID clientID, int projectID, int viewID, ViewConfiguration config)
		{
			// Unlike Project_Cmd_Close, this command is bound to the server at construction.
			super (server, 0);
			m_ClientID = clientID;
			m_ProjectID = projectID;
			m_nViewID = viewID;
			m_Config = config;
		}

		/**
		 * Returns a value to indicate whether this operation
		 * is safe to retry in the event of network errors, etc.
		 * if TRUE, the command will be retried on failure,
		 * if it is FALSE, the command will not be retried.
		 * Not all commands are safe to retry.
		 * @return TRUE if the operation is retryable.
		 */
		public boolean isRetrySupported ()
		{
			// Opening the same project and view again is treated as repeatable, so a network
			// failure causes a resend.
			return true;
		}

		/**
		 * Push data into the write stream of an already established TCP/IP connection.
		 * @param out An already established TCP/IP connection.
		 * @throws IOException if there is a networking problem.
		 */
		public void push (Command out) throws IOException
		{
			// The server reads these fields in this order: client GUID, project ID, view ID, then
			// the view configuration. Reordering them breaks the request.
			out.writeGUID (m_ClientID);
			out.writeInt (m_ProjectID);
			out.writeInt (m_nViewID);
			m_Config.writeGuts (out);
		}

		/**
		 * Pop data from the read stream of an already established TCP/IP connection.
		 * @param in An already established TCP/IP connection.
		 * @throws IOException of there is a networking problem.
		 */
		public void pop (Command in) throws IOException
		{
			// The reply carries the connect ID followed by a GUID array. The array is not kept but
			// must still be read to consume the reply.
			m_nConnectID = in.readInt ();
			in.readGUIDArray ();
		}

		/**
		 * The command route.
		 */
		private static final CommandRoute m_route = new CommandRoute (1073741824, 0, 1052, "SRVR_CMD_PROJECT_OPEN");

		/**
		 * Return the command route.
		 */
		CommandRoute getCommandRoute ()
		{
			return m_route;
		}
	}

	/**
	 * Constructor.
	 * @param server
	 * @param view
	 */
	public ViewSession (Server server, View view)
	{
		// The server is stored before init so that terminate can reach it later. init itself uses
		// the server argument, not the field.
		this ();
		setServer (server);
		init (server, view);
	}

	/**
	 * Constructor.
	 */
	public ViewSession ()
	{
		super ();
		// The connect ID stays 0 until init stores the ID returned by the open command.
		m_ConnectID = 0;
	}

	/**
	 * Checks if this connection has been destroyed or not.
	 */
	public boolean isAlive ()
	{
		return m_Alive;
	}

	/**
	 * Sets if this connection has been destroyed or not.
	 */
	public void setAlive (boolean fAlive)
	{
		m_Alive = fAlive;
	}

	/**
	 * Get the compression required setting for this connection.
	 * @return if compression is required for all transactions.
	 */
	public boolean isCompressionRequired ()
	{
		return m_Compress;
	}

	/**
	 * Set the compression required flag for this connection.
	 * @param value True if compression is req'd.
	 */
	public void setCompressionRequired (boolean value)
	{
		m_Compress = value;
	}

	/**
	 * Get the encryption required setting for this connection.
	 * @return if encryption is required for all transactions.
	 */
	public boolean isEncryptionRequired ()
	{
		return m_Encrypt;
	}

	/**
	 * Set the encryption required flag for this connection.
	 * @param value True if encryption is req'd on all transactions.
	 */
	public void setEncryptionRequired (boolean value)
	{
		m_Encrypt = value;
	}

	/**
	 * Get the ID for this connection.
	 * @return the ID for this connection.
	 */
	public int getID ()
	{
		return m_ConnectID;
	}

	/**
	 * Associates the passed ID with this connection.
	 * @param id The ID being set for this connection.
	 */
	public void setID (int id)
	{
		m_ConnectID = id;
		return;
	}

	/**
	 * Returns the server for this connection.
	 * @return the server for this connection.
	 */
	public Server getServer ()
	{
		return m_Server;
	}

	/**
	 * Sets the server for this connection.
	 */
	private void setServer (Server server)
	{
		m_Server = server;
	}

	/**
	 * Terminate this connection.
	 */
	public void terminate ()
	{
		/*
		 * No longer alive.
		 */
		m_Alive = false;
		// The session is marked dead before the close is sent, so it stays dead even if the close
		// throws. The close still needs the server to have a session, because its ID goes into the
		// request.
		Project_Cmd_Close cmd = new Project_Cmd_Close (getServer ().getSession ().getID (), getID ());
		cmd.execute (getServer ().useConnection (), getServer ().getSession ().getID (), getID (), 0);
		return;
	}

	/**
	 * Encapsulates the SRVR_CMD_PROJECT_CLOSE command.
	 */
	private static final class Project_Cmd_Close extends CommandMacro
	{
		/**
		 * GUID of the connection/client
		 */
		private GUID m_ClientID;

		/**
		 * Connection ID we are closing
		 */
		private int m_ConnectID;

		/**
		 * Constructor.
		 * @param clientID
		 * @param connectID
		 */
		public Project_Cmd_Close (GUID clientID, int connectID)
		{
			// Unlike the open command, this one has no server. The connection is supplied when
			// execute is called.
			m_ClientID = clientID;
			m_ConnectID = connectID;
		}

		/**
		 * Returns a value to indicate whether this operation
		 * is safe to retry in the event of network errors, etc.
		 * if TRUE, the command will be retried on failure,
		 * if it is FALSE, the command will not be retried.
		 * Not all commands are safe to retry.
		 * @return TRUE if the operation is retryable.
		 */
		public boolean isRetrySupported ()
		{
			return true;
		}

		/**
		 * Push data into the write stream of an already established TCP/IP connection.
		 * @param out An already established TCP/IP connection.
		 * @throws IOException if there is a networking problem.
		 */
		public void push (Command out) throws IOException
		{
			// The server reads the client GUID, then the connect ID being closed. The reply has no
			// body.
			out.writeGUID (m_ClientID);
			out.writeInt (m_ConnectID);
		}

		/**
		 * Pop data from the read stream of an already established TCP/IP connection.
		 * @param in An already established TCP/IP connection.
		 * @throws IOException of there is a networking problem.
		 */
		public void pop (Command in) throws IOException
		{
		}

		/**
		 * The command route.
		 */
		private static final CommandRoute m_route = new CommandRoute (1073741824, 0, 1053, "SRVR_CMD_PROJECT_CLOSE");

		/**
		 * Return the command route.
		 */
		CommandRoute getCommandRoute ()
		{
			return m_route;
		}
	}

	/**
	 * Return a string representation of this object.
	 */
	public String toString ()
	{
		StringBuffer buf = new StringBuffer (200);
		// Object's toString supplies the class name and hash code, which tell sessions apart in
		// logs.
		buf.append (super.toString () + ": ");
		buf.append ("ID=" + getID ());
		buf.append (", isEncryptionRequired=" + isEncryptionRequired ());
		buf.append (", isCompressionRequired=" + isCompressionRequired ());
		buf.append (", isAlive=" + isAlive ());
		return buf.toString ();
	}
}

package com.cylavan;

import com.cylavan.exceptions.CommandException;
import com.cylavan.util.GUID;
import com.cylavan.util.Platform;

import java.io.IOException;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The link of a Server to the CylaVan Server process. A subclass (Server.TcpIpConnection) owns the
 * socket and the Command that carries the packets; this class keeps what belongs to the session
 * on that link: the protocol levels agreed at open, the session tag, the encryption and
 * compression settings, the command time and user, the lock that serializes commands, and the
 * saved logon of each session for automatic reconnection.
 *
 * Opening and key exchange are commands of their own, public server commands (no session needed):
 * <pre>
 * SRVR_CMD_CONNECT (1), sent by open before anything else:
 *   in:  int n, n x short  the protocol revisions the client supports
 *        string            the requested command API level ("" for the newest)
 *        string            the application description
 *        GUID              the work station ID
 *        string            the host name of the work station
 *   out: short             the protocol revision chosen by the server
 *        string            the newest command API level of the server
 *        int               the session tag to send in every later command header
 *        GUID              the server (repository) GUID
 *        string            the server build
 *        string            the server build and description
 *        int               the packet size the server asks for (0 keeps the default)
 * SRVR_CMD_BEGIN_KEY_EXCHANGE (3):
 *   in:  int loginID, int algorithm code, int key length in bits, blob client public key
 *   out: blob server public key, blob server session key (encrypted with the client public key)
 * SRVR_CMD_END_KEY_EXCHANGE (4):
 *   in:  int loginID, blob client session key (encrypted with the server public key), blob client hash
 *   out: blob server hash
 * </pre>
 * After the key exchange every command is encrypted under key ID loginID.
 */
abstract class Connection
{
	/**
	 * The user name and mangled password of a logged-on session, kept to log the session on again
	 * after a reconnect.
	 */
	static final class SessionInfo
	{
		final String name;
		final byte[] bytes;

		SessionInfo(String name, byte[] bytes)
		{
			this.name = name;
			this.bytes = bytes;
		}
	}

	private static final boolean DEFAULT_AUTO_RECONNECT_ENABLED = false;
	private static final int DEFAULT_AUTO_RECONNECT_ATTEMPTS = 3;
	private static final int DEFAULT_AUTO_RECONNECT_WAIT = 5; // seconds

	private final String m_hostName;
	private final int m_port;
	private final int m_protocol;
	private final Server m_server;
	private final GUID m_clientGUID = new GUID();

	/**
	 * Held by the thread running a command, or a transaction, on this connection. Reentrant, so
	 * the commands of a transaction run while the transaction holds it.
	 */
	private final ReentrantLock m_lock = new ReentrantLock();
	private String m_commandInUse = null;

	private boolean m_bOpen = false;
	// Until open the protocol levels are those a new Command starts with.
	private short m_revisionLevel = -1;
	private String m_commandAPIRevisionLevel = "1.0";
	private int m_sessionTag = 0;
	private GUID m_serverGUID = null;
	private String m_serverBuild = null;
	private String m_serverBuildDescription = null;

	private int m_compressionLevel = 0;
	private int m_serverEncryptID = 0;
	// One context both encrypts what is sent and decrypts what is received.
	private EncryptContext m_encryptContext = null;

	private double m_commandTime = 0d;
	private int m_commandUserID = -1;

	private boolean m_bAutoReconnectEnabled = DEFAULT_AUTO_RECONNECT_ENABLED;
	private int m_autoReconnectAttempts = DEFAULT_AUTO_RECONNECT_ATTEMPTS;
	private int m_autoReconnectWait = DEFAULT_AUTO_RECONNECT_WAIT;
	private long m_reconnectPausedUntil = 0;

	/**
	 * The number of commands prepared on this connection.
	 */
	protected int m_commandCount = 0;

	/**
	 * GUID of a logged-on session to its SessionInfo.
	 */
	protected Hashtable m_originalSessions = new Hashtable();

	Connection(String hostName, int port, int protocol, Server server)
	{
		m_hostName = hostName;
		m_port = port;
		m_protocol = protocol;
		m_server = server;
	}

	/**
	 * Opens the socket to the server.
	 */
	public abstract void connect() throws IOException;

	/**
	 * Opens a new socket and logs the session with the given GUID on again.
	 */
	public abstract void reconnect(GUID clientID);

	public abstract void disconnect();

	public abstract Command prepareCommand(int comprLevel, int cipherID, Cipher sendCipher, Cipher recvCipher, GUID sessionID,
	                                       int connectID, int componentMajor, int commandMinor, int componentMinor) throws IOException;

	public abstract void execCommand(Command cmd) throws IOException;

	public abstract void terminateCommand(Command cmd) throws IOException;

	/**
	 * Connects and agrees with the server on the protocol revision and the command API level
	 * (the requested dotNotation if the server has it, else the newest both sides know).
	 *
	 * @return false, and the connection is closed, if the server offers no revision or API level
	 * this client supports.
	 */
	public boolean open(String appDescription, GUID workStationID, String hostName, String dotNotation) throws IOException
	{
		connect();
		boolean bOpen = false;
		try
		{
			CmdServerConnect cmd = new CmdServerConnect(appDescription, workStationID, hostName, dotNotation);
			cmd.execute(this, m_clientGUID, 0, 0);

			String api = null;
			if (isSupportedRevision(cmd.m_revision))
				api = SystemRevisionNumbers.chooseAPIRevision(cmd.m_revision, cmd.m_serverAPI, dotNotation);
			if (api != null)
			{
				m_revisionLevel = cmd.m_revision;
				m_commandAPIRevisionLevel = api;
				m_sessionTag = cmd.m_sessionTag;
				m_serverGUID = cmd.m_serverGUID;
				m_serverBuild = cmd.m_serverBuild;
				m_serverBuildDescription = cmd.m_serverBuildDescription;
				if (cmd.m_packetSize > 0)
					Command.setPacketSize(cmd.m_packetSize);
				bOpen = true;
			}
		}
		catch (CommandException e)
		{
			throw e.getIOException();
		}
		finally
		{
			if (!bOpen)
				disconnect();
		}
		m_bOpen = bOpen;
		return bOpen;
	}

	private static boolean isSupportedRevision(short revision)
	{
		short[] revs = SystemRevisionNumbers.getSupportedRevs();
		for (int i = 0; i < revs.length; i++)
		{
			if (revs[i] == revision)
				return true;
		}
		return false;
	}

	public boolean isOpen()
	{
		return m_bOpen;
	}

	public Server getServer()
	{
		return m_server;
	}

	public String getHostName()
	{
		return m_hostName;
	}

	public int getPort()
	{
		return m_port;
	}

	/**
	 * The connection type; 6 is the binary protocol.
	 */
	public int getProtocol()
	{
		return m_protocol;
	}

	/**
	 * The GUID of this client, which is also the ID of the sessions logged on through it.
	 */
	public GUID getClientGUID()
	{
		return m_clientGUID;
	}

	public GUID getServerGUID()
	{
		return m_serverGUID;
	}

	public String getServerBuild()
	{
		return m_serverBuild;
	}

	public String getServerBuildDescription()
	{
		return m_serverBuildDescription;
	}

	public short getRevisionLevel()
	{
		return m_revisionLevel;
	}

	public String getCommandAPIRevisionLevel()
	{
		return m_commandAPIRevisionLevel;
	}

	public int getSessionTag()
	{
		return m_sessionTag;
	}

	public int getCommandCount()
	{
		return m_commandCount;
	}

	public void lock()
	{
		m_lock.lock();
	}

	public void unlock()
	{
		m_lock.unlock();
	}

	/**
	 * Marks the command named as the one using the connection until commandNotInUse. Another
	 * command started meanwhile by the thread holding the lock (for example while a checkout
	 * stream is still being read) would read the first command's reply, so it is refused.
	 */
	public void usingCommand(String commandName)
	{
		if (m_commandInUse != null)
			throw new IllegalStateException(Res.formatKey("COMMAND_IN_USE_FMT", new Object[] { commandName, m_commandInUse }));
		m_commandInUse = commandName;
	}

	public void commandNotInUse()
	{
		m_commandInUse = null;
	}

	/**
	 * Told of a command that failed while it was being finished, before the failure reaches the
	 * caller; the failure is reported to the net monitor.
	 */
	public void onCommandException(Exception e)
	{
		NetMonitor.println(Res.formatKey("COMMAND_FAILED_NET_MONITOR_MSG_FMT", new Object[] { m_commandInUse, e.toString() }));
	}

	public int getCompressionLevel()
	{
		return m_compressionLevel;
	}

	public void setCompressionLevel(int compressionLevel)
	{
		m_compressionLevel = compressionLevel;
	}

	public boolean isEncryptionOn()
	{
		return m_encryptContext != null;
	}

	/**
	 * The key ID sent in the header of encrypted commands.
	 */
	public int getServerEncryptID()
	{
		return m_serverEncryptID;
	}

	public Cipher getEncrypter()
	{
		return m_encryptContext;
	}

	public Cipher getDecrypter()
	{
		return m_encryptContext;
	}

	/**
	 * Exchanges session keys with the server for the given logon and, if the server proves it
	 * holds them, encrypts every later command with them under key ID loginID.
	 */
	public void enableEncryption(int loginID, Server.EncryptionAlgorithm algorithm, int keyLength)
	{
		EncryptContext context = Platform.isWin32() ? (EncryptContext) new CAPIEncryptContext() : new JCEEncryptContext();
		boolean bEnabled = false;
		try
		{
			context.beginKeyExchange(algorithm, keyLength);
			CmdBeginKeyExchange begin = new CmdBeginKeyExchange(loginID, algorithm.getID(), keyLength, context.exportPublicKeyToCAPI());
			begin.execute(this, m_clientGUID, 0, 0);

			context.importCAPIPublicKey(begin.m_serverPublicKey);
			context.importCAPISessionKey(begin.m_serverSessionKey);
			context.generateSessionKey();
			CmdEndKeyExchange end = new CmdEndKeyExchange(loginID, context.exportSessionKeyToCAPI(), context.getClientHash());
			end.execute(this, m_clientGUID, 0, 0);

			if (!context.validServerHash(end.m_serverHash))
				throw new ProtocolException.CommandExceptionEx().nwSDKRE("KEY_EXCHANGE_FAILED_FMT",
						Res.formatKey("KEY_EXCHANGE_FAILED_FMT", new Object[] { m_hostName + ":" + m_port }));
			context.endKeyExchange();

			if (m_encryptContext != null)
				m_encryptContext.dispose();
			m_encryptContext = context;
			m_serverEncryptID = loginID;
			bEnabled = true;
		}
		finally
		{
			if (!bEnabled)
				context.dispose();
		}
	}

	public double getCommandTime()
	{
		return m_commandTime;
	}

	public void setCommandTime(double commandTime)
	{
		m_commandTime = commandTime;
	}

	/**
	 * -1 means the session's own user.
	 */
	public int getCommandUserID()
	{
		return m_commandUserID;
	}

	public void setCommandUserID(int commandUserID)
	{
		m_commandUserID = commandUserID;
	}

	/**
	 * Saves the logon of a session for reconnect. A null user name keeps the name saved before, so
	 * only the password changes.
	 */
	public void saveSessionInfo(GUID clientID, String userName, byte[] mangledPassword)
	{
		SessionInfo saved = (SessionInfo) m_originalSessions.get(clientID);
		if (userName == null && saved != null)
			userName = saved.name;
		m_originalSessions.put(clientID, new SessionInfo(userName, mangledPassword));
	}

	public boolean isAutoReconnectEnabled()
	{
		return m_bAutoReconnectEnabled;
	}

	public void setAutoReconnectEnabled(boolean enable)
	{
		m_bAutoReconnectEnabled = enable;
	}

	public int getAutoReconnectAttempts()
	{
		return m_autoReconnectAttempts;
	}

	public void setAutoReconnectAttempts(int attempts)
	{
		m_autoReconnectAttempts = attempts;
	}

	/**
	 * In seconds.
	 */
	public int getAutoReconnectWait()
	{
		return m_autoReconnectWait;
	}

	public void setAutoReconnectWait(int seconds)
	{
		m_autoReconnectWait = seconds;
	}

	/**
	 * Whether a command of the given session that lost the connection is to reconnect and retry:
	 * auto-reconnect is on, the session's logon is saved, and reconnecting is not paused.
	 */
	public boolean isAutoReconnect(GUID clientID)
	{
		return m_bAutoReconnectEnabled
				&& m_originalSessions.containsKey(clientID)
				&& System.currentTimeMillis() >= m_reconnectPausedUntil;
	}

	/**
	 * After all attempts failed: for the given time, commands that lose the connection fail at
	 * once instead of trying again.
	 */
	public void pauseReconnect(int milliseconds)
	{
		m_reconnectPausedUntil = System.currentTimeMillis() + milliseconds;
	}

	private static final class CmdServerConnect extends CommandMacro
	{
		private final String m_appDescription;
		private final GUID m_workStationID;
		private final String m_hostName;
		private final String m_requestedAPI;

		short m_revision;
		String m_serverAPI;
		int m_sessionTag;
		GUID m_serverGUID;
		String m_serverBuild;
		String m_serverBuildDescription;
		int m_packetSize;

		CmdServerConnect(String appDescription, GUID workStationID, String hostName, String requestedAPI)
		{
			m_appDescription = appDescription;
			m_workStationID = workStationID;
			m_hostName = hostName;
			m_requestedAPI = requestedAPI;
		}

		protected boolean isRetrySupported()
		{
			return false;
		}

		protected void push(Command cmd) throws IOException
		{
			short[] revs = SystemRevisionNumbers.getSupportedRevs();
			cmd.writeInt(revs.length);
			for (int i = 0; i < revs.length; i++)
				cmd.writeShort(revs[i]);
			// A null string would write nothing, so nulls go as "".
			cmd.writeString(m_requestedAPI != null ? m_requestedAPI : "");
			cmd.writeString(m_appDescription != null ? m_appDescription : "");
			cmd.writeGUID(m_workStationID);
			cmd.writeString(m_hostName != null ? m_hostName : "");
		}

		protected void pop(Command cmd) throws IOException
		{
			m_revision = cmd.readShort();
			m_serverAPI = cmd.readString();
			m_sessionTag = cmd.readInt();
			m_serverGUID = cmd.readGUID();
			m_serverBuild = cmd.readString();
			m_serverBuildDescription = cmd.readString();
			m_packetSize = cmd.readInt();
		}

		private static final CommandRoute m_route = new CommandRoute(Command.CMDFLAG_PUBLIC_SERVER_COMMAND, 0, 1, "SRVR_CMD_CONNECT");

		CommandRoute getCommandRoute()
		{
			return m_route;
		}
	}

	private static final class CmdBeginKeyExchange extends CommandMacro
	{
		private final int m_loginID;
		private final int m_algorithm;
		private final int m_keyLength;
		private final byte[] m_clientPublicKey;

		byte[] m_serverPublicKey;
		byte[] m_serverSessionKey;

		CmdBeginKeyExchange(int loginID, int algorithm, int keyLength, byte[] clientPublicKey)
		{
			m_loginID = loginID;
			m_algorithm = algorithm;
			m_keyLength = keyLength;
			m_clientPublicKey = clientPublicKey;
		}

		protected boolean isRetrySupported()
		{
			return false;
		}

		protected void push(Command cmd) throws IOException
		{
			cmd.writeInt(m_loginID);
			cmd.writeInt(m_algorithm);
			cmd.writeInt(m_keyLength);
			cmd.writeBlob(m_clientPublicKey);
		}

		protected void pop(Command cmd) throws IOException
		{
			m_serverPublicKey = cmd.readBlob();
			m_serverSessionKey = cmd.readBlob();
		}

		private static final CommandRoute m_route = new CommandRoute(Command.CMDFLAG_PUBLIC_SERVER_COMMAND, 0, 3, "SRVR_CMD_BEGIN_KEY_EXCHANGE");

		CommandRoute getCommandRoute()
		{
			return m_route;
		}
	}

	private static final class CmdEndKeyExchange extends CommandMacro
	{
		private final int m_loginID;
		private final byte[] m_clientSessionKey;
		private final byte[] m_clientHash;

		byte[] m_serverHash;

		CmdEndKeyExchange(int loginID, byte[] clientSessionKey, byte[] clientHash)
		{
			m_loginID = loginID;
			m_clientSessionKey = clientSessionKey;
			m_clientHash = clientHash;
		}

		protected boolean isRetrySupported()
		{
			return false;
		}

		protected void push(Command cmd) throws IOException
		{
			cmd.writeInt(m_loginID);
			cmd.writeBlob(m_clientSessionKey);
			cmd.writeBlob(m_clientHash);
		}

		protected void pop(Command cmd) throws IOException
		{
			m_serverHash = cmd.readBlob();
		}

		private static final CommandRoute m_route = new CommandRoute(Command.CMDFLAG_PUBLIC_SERVER_COMMAND, 0, 4, "SRVR_CMD_END_KEY_EXCHANGE");

		CommandRoute getCommandRoute()
		{
			return m_route;
		}
	}
}

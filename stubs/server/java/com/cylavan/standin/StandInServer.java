/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar). The real
 * server cannot be had; this one listens on a port of this machine, reads and writes the packets of
 * the server's binary protocol as the SDK's Server.TcpIpConnection writes and reads them, keeps in
 * memory what it is given (users, types, projects, views, folders) and answers each command from
 * that. See Routes for the commands it serves.
 *
 * Start: java -cp target/test-classes com.cylavan.standin.StandInServer PORT ADMIN_NAME ADMIN_PASSWORD
 * With MPX (-mpx: the embedded message broker's port; the broker's jars on the class path, see
 * MpxPublisher) and the stand-in cache agent (-cacheagent: its port, see CacheAgent):
 *   java -cp "target/test-classes:target/test-lib/*" com.cylavan.standin.StandInServer PORT ADMIN_NAME ADMIN_PASSWORD -mpx BROKER_PORT -cacheagent AGENT_PORT
 * With -mail FOLDER the server has mail: each message sent is written to the folder as a file
 * (see AdminRoutes).
 * Further users (not administrators): -user NAME:PASSWORD, repeatable.
 */
package com.cylavan.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The listener: one thread accepts, one thread per client connection reads a request, runs it
 * against the shared Store and writes the reply.
 */
public final class StandInServer
{
	private final Store m_store;
	private final Set<Socket> m_clients = ConcurrentHashMap.newKeySet();
	private final AtomicInteger m_threadIDs = new AtomicInteger(1);
	private final boolean m_trace = Boolean.getBoolean("standin.trace");
	private ServerSocket m_listener;
	private Thread m_acceptor;
	private CacheAgent m_cacheAgent;

	/**
	 * A server whose only user is the administrator with the given logon name and password.
	 */
	public StandInServer(String adminName, String adminPassword)
	{
		m_store = new Store(adminName, adminPassword);
	}

	/**
	 * Adds a user (not an administrator) with the given logon name and password.
	 */
	public void addUser(String logonName, String password)
	{
		m_store.addUser(logonName, logonName, password);
	}

	/**
	 * Starts listening on the loopback address; port 0 takes a free port.
	 * @return the port listened on
	 */
	public synchronized int start(int port) throws IOException
	{
		m_listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		m_acceptor = new Thread(this::acceptLoop, "stand-in server :" + m_listener.getLocalPort());
		m_acceptor.start();
		return m_listener.getLocalPort();
	}

	public int getPort()
	{
		return m_listener.getLocalPort();
	}

	/**
	 * Stops listening and closes every client connection.
	 */
	public synchronized void stop()
	{
		try
		{
			if (m_listener != null)
				m_listener.close();
		}
		catch (IOException e)
		{
		}
		closeClients();
		if (m_cacheAgent != null)
			m_cacheAgent.stop();
		if (m_store.mpx != null)
			m_store.mpx.stop();
	}

	/**
	 * Closes every client connection, as a restart of the server does; what the server holds stays.
	 */
	synchronized void closeClients()
	{
		for (Socket s : m_clients)
			close(s);
	}

	/**
	 * Starts the MPX transmitter: the embedded ActiveMQ broker on the loopback address (port 0: a
	 * free port), where the server then publishes the events of its changes (see MpxPublisher).
	 * @return the broker's port
	 */
	public synchronized int startMPX(int brokerPort) throws Exception
	{
		m_store.mpx = new MpxPublisher(m_store, brokerPort);
		return m_store.mpx.getBrokerPort();
	}

	/**
	 * Starts the stand-in cache agent beside the server (port 0: a free port); with MPX started
	 * first, it also answers the SDK's cache agent discovery.
	 * @return the agent's port
	 */
	public synchronized int startCacheAgent(int port) throws Exception
	{
		m_cacheAgent = new CacheAgent(m_store);
		port = m_cacheAgent.start(port);
		if (m_store.mpx != null)
			m_store.mpx.announceCacheAgent(InetAddress.getLoopbackAddress().getHostAddress(), port);
		return port;
	}

	/**
	 * Gives the server mail: each message sent is written to the folder as a file.
	 */
	public void setMailFolder(Path folder)
	{
		synchronized (m_store)
		{
			m_store.mailFolder = folder;
		}
	}

	Store getStore()
	{
		return m_store;
	}

	private void acceptLoop()
	{
		while (!m_listener.isClosed())
		{
			try
			{
				Socket s = m_listener.accept();
				m_clients.add(s);
				Thread t = new Thread(() -> serve(s), "stand-in client " + s.getPort());
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				if (!m_listener.isClosed())
					System.err.println("stand-in server: " + e);
			}
		}
	}

	private void serve(Socket s)
	{
		Session session = new Session(m_store, m_threadIDs.getAndIncrement());
		try
		{
			InputStream in = new BufferedInputStream(s.getInputStream(), 65536);
			OutputStream out = new BufferedOutputStream(s.getOutputStream(), 65536);
			Wire.Request request;
			while ((request = Wire.Request.read(in, session.encryption)) != null)
			{
				Wire.Reply reply = new Wire.Reply();
				String name = Routes.name(request);
				Fault fault = null;
				int user = session.userID;
				long start = System.nanoTime();
				try
				{
					Routes.dispatch(session, request, reply);
					if ((request.flags & Wire.FLAG_CONNECTED) != 0)
						reply.writeInt(session.threadID).writeInt(0);
				}
				catch (Fault f)
				{
					fault = f;
				}
				catch (IOException e)
				{
					// the request was read whole; its arguments did not have the command's layout
					fault = new Fault("CStServerException", 1, "The stand-in server could not read the arguments of " + name + ": " + e.getMessage());
				}
				catch (RuntimeException e)
				{
					fault = new Fault("CStServerException", 1, "The stand-in server failed on " + name + ": " + e);
					e.printStackTrace();
				}
				String outcome = name + ((request.flags & Wire.FLAG_COMPACTED) != 0 ? " (compressed)" : "")
					+ ((request.flags & Wire.FLAG_ENCRYPTED) != 0 ? " (encrypted)" : "")
					+ (fault != null ? " -> " + fault.m_className + " " + fault.m_code + ": " + fault.getMessage() : " -> ok");
				if (m_trace)
					System.err.println("stand-in: " + outcome);
				AdminRoutes.served(session, request, user, fault, outcome, System.nanoTime() - start);
				if (fault != null)
					Wire.send(out, fault.toReply().bytes(), false, true);
				else
					Wire.send(out, reply.bytes(), (request.flags & Wire.FLAG_COMPACTED) != 0, false,
						(request.flags & Wire.FLAG_ENCRYPTED) != 0 ? session.encryption : null);
				if (session.afterReply != null)
					session.afterReply.accept(this);
			}
		}
		catch (SocketException e)
		{
			// the client went away
		}
		catch (IOException e)
		{
			if (!s.isClosed())
				System.err.println("stand-in server: " + e);
		}
		finally
		{
			m_clients.remove(s);
			close(s);
		}
	}

	static void close(Socket s)
	{
		try
		{
			s.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * java com.cylavan.standin.StandInServer PORT ADMIN_NAME ADMIN_PASSWORD [-user NAME:PASSWORD]...
	 */
	public static void main(String[] args) throws Exception
	{
		int mpx = Arrays.asList(args).indexOf("-mpx"), agent = Arrays.asList(args).indexOf("-cacheagent"), mail = Arrays.asList(args).indexOf("-mail");
		List<String> users = new ArrayList<>();
		for (int i = 3; i < args.length - 1; i++)
			if (args[i].equals("-user"))
				users.add(args[i + 1]);
		if (args.length != 3 + (mpx > 2 ? 2 : 0) + (agent > 2 ? 2 : 0) + (mail > 2 ? 2 : 0) + 2 * users.size() || users.stream().anyMatch(u -> !u.contains(":")))
		{
			System.err.println("usage: java com.cylavan.standin.StandInServer PORT ADMIN_NAME ADMIN_PASSWORD [-mpx BROKER_PORT] [-cacheagent AGENT_PORT]"
				+ " [-mail FOLDER] [-user NAME:PASSWORD]...");
			System.exit(2);
		}
		StandInServer server = new StandInServer(args[1], args[2]);
		if (mail > 2)
			server.setMailFolder(Paths.get(args[mail + 1]));
		for (String u : users)
			server.addUser(u.substring(0, u.indexOf(':')), u.substring(u.indexOf(':') + 1));
		int port = server.start(Integer.parseInt(args[0]));
		System.out.println("stand-in CylaVan server listening on localhost:" + port);
		if (mpx > 2)
			System.out.println("MPX: embedded ActiveMQ broker on tcp:127.0.0.1:" + server.startMPX(Integer.parseInt(args[mpx + 1])));
		if (agent > 2)
			System.out.println("stand-in cache agent listening on localhost:" + server.startCacheAgent(Integer.parseInt(args[agent + 1])));
	}

	/**
	 * An error the client turns into a ServerException: the server's exception class name, the
	 * error code, the message and named details.
	 */
	static final class Fault extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		final String m_className;
		final int m_code;
		final Map<String, Object> m_details = new HashMap<>();

		Fault(String className, int code, String message)
		{
			super(message);
			m_className = className;
			m_code = code;
		}

		Fault detail(String name, Object value)
		{
			m_details.put(name, value);
			return this;
		}

		Wire.Reply toReply()
		{
			Wire.Reply r = new Wire.Reply();
			r.writeString(m_className).writeString("StandInServer").writeInt(m_code).writeBoolean(false)
				.writeInt(0).writeTime(Wire.Time.now()).writeString(getMessage()).writeNamedValues(m_details);
			return r;
		}
	}
}

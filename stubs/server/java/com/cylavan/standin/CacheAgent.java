/*
 * Stand-in for the CylaVan MPX cache agent (test support, not part of the SDK's jar): the process
 * near the clients that keeps copies of file contents so that check-outs need not take them from
 * the repository server. The real agent cannot be had; this one listens on a port of this machine,
 * answers the requests the SDK's CacheAgentClient sends (see the protocol in its comment), and
 * takes each content it is asked for and does not have yet from the stand-in server it runs beside
 * (that server's vault), then keeps it. It caches no object properties.
 *
 * Start it with the server: java ... com.cylavan.standin.StandInServer PORT ADMIN PASSWORD -cacheagent AGENT_PORT
 */
package com.cylavan.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Requests are big-endian (DataInput/DataOutput, strings writeUTF): an int operation code and its
 * arguments; every answer starts with an int status, 0 for success, else a message follows.
 * 0 PING, 1 INFO (the agent's attributes), 2 GET_CONTENT (contents by public MD5: the hex of the
 * MD5 of the content's raw MD5), 3 GET_PROPERTIES (answered "not cached" for each).
 */
final class CacheAgent
{
	private final Store m_store;
	private final String m_repository;
	/** The contents taken from the server, by public MD5 (lower-case hex). */
	private final Map<String, byte[]> m_contents = new ConcurrentHashMap<>();
	private final Set<Socket> m_clients = ConcurrentHashMap.newKeySet();
	private ServerSocket m_listener;

	CacheAgent(Store store)
	{
		m_store = store;
		m_repository = Store.guidText(store.serverGUID);
	}

	/** Starts listening on the loopback address (port 0: a free port); returns the port. */
	int start(int port) throws IOException
	{
		m_listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::acceptLoop, "stand-in cache agent :" + m_listener.getLocalPort());
		t.setDaemon(true);
		t.start();
		return m_listener.getLocalPort();
	}

	void stop()
	{
		try
		{
			m_listener.close();
		}
		catch (IOException e)
		{
		}
		for (Socket s : m_clients)
			StandInServer.close(s);
	}

	private void acceptLoop()
	{
		while (!m_listener.isClosed())
		{
			try
			{
				Socket s = m_listener.accept();
				m_clients.add(s);
				Thread t = new Thread(() -> serve(s), "stand-in cache agent client " + s.getPort());
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				if (!m_listener.isClosed())
					System.err.println("stand-in cache agent: " + e);
			}
		}
	}

	/** Answers requests on one connection until the client closes it. */
	private void serve(Socket s)
	{
		try
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream(), 65536));
			while (true)
			{
				int op;
				try
				{
					op = in.readInt();
				}
				catch (EOFException e)
				{
					break;
				}
				switch (op)
				{
				case 0:
					out.writeInt(0);
					break;
				case 1:
					info(out);
					break;
				case 2:
					contents(in, out);
					break;
				case 3:
					properties(in, out);
					break;
				default:
					fail(out, "unknown request " + op);
				}
				out.flush();
			}
		}
		catch (IOException e)
		{
			// the client went away
		}
		finally
		{
			m_clients.remove(s);
			StandInServer.close(s);
		}
	}

	/** The attributes CacheAgent reads: the repositories it serves, file contents yes, object types none. */
	private void info(DataOutputStream out) throws IOException
	{
		Map<String, String> a = new LinkedHashMap<>();
		a.put("version", "stand-in");
		a.put("addresses", m_listener.getInetAddress().getHostAddress());
		a.put("hostname", m_listener.getInetAddress().getHostName());
		a.put("port", Integer.toString(m_listener.getLocalPort()));
		a.put("rootca", "false");
		a.put("serverguids", m_repository);
		a.put("filecontent", "true");
		out.writeInt(0);
		out.writeInt(a.size());
		for (Map.Entry<String, String> e : a.entrySet())
		{
			out.writeUTF(e.getKey());
			out.writeUTF(e.getValue());
		}
	}

	/** GET_CONTENT: string repository, int n, n x public MD5; each content as long length (-1 if there is none) and its bytes. */
	private void contents(DataInputStream in, DataOutputStream out) throws IOException
	{
		String repository = in.readUTF();
		String[] md5s = new String[in.readInt()];
		for (int i = 0; i < md5s.length; i++)
			md5s[i] = in.readUTF().toLowerCase();
		if (!repository.equalsIgnoreCase(m_repository))
		{
			fail(out, "this cache agent does not serve repository " + repository);
			return;
		}
		out.writeInt(0);
		for (String md5 : md5s)
		{
			byte[] content = m_contents.get(md5);
			if (content == null && (content = fromServer(md5)) != null)
				m_contents.put(md5, content);
			if (content == null)
				out.writeLong(-1);
			else
			{
				out.writeLong(content.length);
				out.write(content);
			}
		}
	}

	/** The content in the server's vault whose public MD5 is the given one, or null. */
	private byte[] fromServer(String publicMD5)
	{
		synchronized (m_store)
		{
			for (Map.Entry<String, byte[]> e : m_store.vault.entrySet())
				if (FileRoutes.md5(FileRoutes.unhex(e.getKey())).equals(publicMD5))
					return e.getValue();
		}
		return null;
	}

	/** GET_PROPERTIES: string repository, int class ID, int p, p x name, int n, n x public MD5; byte 0 (not cached) for each. */
	private void properties(DataInputStream in, DataOutputStream out) throws IOException
	{
		in.readUTF();
		in.readInt();
		for (int i = in.readInt(); i > 0; i--)
			in.readUTF();
		int n = in.readInt();
		for (int i = 0; i < n; i++)
			in.readUTF();
		out.writeInt(0);
		for (int i = 0; i < n; i++)
			out.writeByte(0);
	}

	private static void fail(DataOutputStream out, String message) throws IOException
	{
		out.writeInt(1);
		out.writeUTF(message);
	}
}

package com.cylavan;

import com.cylavan.exceptions.MPXException;
import com.cylavan.util.DateTime;
import com.cylavan.util.EOLReader;
import com.cylavan.util.LineReader;
import com.cylavan.util.MD5;
import com.cylavan.util.StreamUtils;
import com.cylavan.util.TextInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The client of an MPX cache agent: a process near the clients that keeps copies of file contents
 * (keyed by MD5) and of object properties, so that they need not come from the server.
 *
 * The agent is reached over TCP. Each request and its answer use java.io.DataOutput/DataInput
 * (big-endian; a string is writeUTF). A request is an int operation code and its arguments; every
 * answer starts with an int status, 0 for success, else a string with the agent's message follows
 * and nothing else.
 * <pre>
 * 0 PING            -> status
 * 1 INFO            -> status, int n, n x (string name, string value): the attributes of the
 *                      agent (version, addresses, rootca, hostname, port, serverguids, filecontent,
 *                      objecttypes, projects; see CacheAgent)
 * 2 GET_CONTENT     string repository GUID, int n, n x string public MD5
 *                   -> status, then for each MD5 in order: long length (-1 if not cached) and that
 *                      many bytes of content
 * 3 GET_PROPERTIES  string repository GUID, int class ID, int p, p x string property name,
 *                   int n, n x string public MD5
 *                   -> status, then for each MD5 in order: byte 1 and p values, or byte 0 if not
 *                      cached; a value is a byte tag and its data: 0 not cached, 1 int, 2 string,
 *                      3 double, 4 date-time (double OA time), 5 boolean (byte), 7 long
 * </pre>
 * The public MD5 of a content or of an object revision is the hex form of the MD5 of its raw MD5
 * (see CacheAgentCheckoutRequest). A content is checked against its raw MD5 before it is used.
 *
 * A fetch is shared among up to the given number of threads, each with its own connection.
 */
final class CacheAgentClient
{
	private static final int OP_PING = 0;
	private static final int OP_INFO = 1;
	private static final int OP_GET_CONTENT = 2;
	private static final int OP_GET_PROPERTIES = 3;

	private static final int CONNECT_TIMEOUT_MILLIS = 5000;
	private static final int READ_TIMEOUT_MILLIS = 60000;

	private final Server m_server;
	private final String m_address;
	private final int m_port;
	private final int m_nThreads;

	/**
	 * Set by a successful pingMPXCacheAgent.
	 */
	private CacheAgent m_cacheAgent = null;
	private volatile boolean m_bAvailable = true;
	private volatile boolean m_bStopped = false;
	/**
	 * The sockets of the fetches running now, closed by stopThreads.
	 */
	private final Vector m_openSockets = new Vector();

	CacheAgentClient(Server server, CacheAgentInfo info, int threadCount)
	{
		this(server, info.getAddresses(), info.getPort(), threadCount);
	}

	CacheAgentClient(Server server, String address, int port, int threadCount)
	{
		m_server = server;
		m_address = address;
		m_port = port;
		m_nThreads = (threadCount > 0) ? threadCount : 1;
	}

	/**
	 * Asks MPX which cache agents serve the server.
	 *
	 * @return the first that answers, or null
	 */
	static CacheAgentInfo findAvailableCacheAgent(Server server, MPXClient mpxClient) throws MPXException
	{
		if (mpxClient == null)
			return null;
		Vector agents = mpxClient.findCacheAgents(server);
		for (int i = 0; i < agents.size(); i++)
		{
			CacheAgentInfo info = (CacheAgentInfo) agents.get(i);
			if (new CacheAgentClient(server, info, 1).isAlive())
				return info;
		}
		return null;
	}

	/**
	 * Reads the agent's attributes. The agent must serve this server.
	 *
	 * @return false, and the client is unavailable, if the agent does not answer or does not serve
	 * this server
	 */
	boolean pingMPXCacheAgent()
	{
		try
		{
			Hashtable attribs = new Hashtable();
			Socket s = open();
			try
			{
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
				DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				out.writeInt(OP_INFO);
				out.flush();
				readStatus(in);
				int n = in.readInt();
				for (int i = 0; i < n; i++)
				{
					String name = in.readUTF();
					attribs.put(name, in.readUTF());
				}
			}
			finally
			{
				close(s);
			}
			m_cacheAgent = new CacheAgent(attribs, m_server);
			return true;
		}
		catch (IOException e)
		{
		}
		catch (IllegalStateException e)
		{
			// the agent does not serve this server
		}
		setUnavailable();
		return false;
	}

	/**
	 * @return whether the agent answers a ping now
	 */
	boolean isAlive()
	{
		try
		{
			Socket s = open();
			try
			{
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				out.writeInt(OP_PING);
				out.flush();
				readStatus(new DataInputStream(s.getInputStream()));
				return true;
			}
			finally
			{
				close(s);
			}
		}
		catch (IOException e)
		{
			return false;
		}
	}

	boolean isAvailable()
	{
		return m_bAvailable && !m_bStopped;
	}

	void setUnavailable()
	{
		m_bAvailable = false;
	}

	/**
	 * @return the agent's attributes, or null if no ping succeeded
	 */
	CacheAgent getCacheAgent()
	{
		return m_cacheAgent;
	}

	boolean hasFileContent()
	{
		return m_cacheAgent != null && m_cacheAgent.cachesFileContent();
	}

	/**
	 * Ends the running fetches by closing their connections; the client is not used again.
	 */
	void stopThreads()
	{
		m_bStopped = true;
		Object[] sockets = m_openSockets.toArray();
		for (int i = 0; i < sockets.length; i++)
			close((Socket) sockets[i]);
	}

	/**
	 * Fetches a content by its raw MD5 into out.
	 *
	 * @return false if the agent does not have it
	 */
	boolean attemptFetch(MD5 rawMD5, OutputStream out)
	{
		CacheAgentCheckoutRequestList list = new CacheAgentCheckoutRequestList(rawMD5, out);
		fetchRequestList(list, true);
		return !list.isCacheMiss();
	}

	/**
	 * Serves what it can of a CacheAgentCheckoutRequestList from the agent; any other list is left
	 * alone. With bFileContent the contents are checked out: a request served is set ongoing (8)
	 * and its revision locked as its options ask, one whose delivery failed is set failed (2); both
	 * are left to the server otherwise. Without it, the list's properties are read into the items'
	 * cached data. Requests served are no longer cache misses. A failure of the agent ends the fetch
	 * and makes the client unavailable.
	 */
	void fetchRequestList(CheckoutRequestList requestList, boolean bFileContent)
	{
		if (!(requestList instanceof CacheAgentCheckoutRequestList) || !isAvailable())
			return;
		final CacheAgentCheckoutRequestList list = (CacheAgentCheckoutRequestList) requestList;
		final MD5[] rawMD5s = list.getRawMD5s();
		if (rawMD5s.length == 0)
			return;

		final int nThreads = Math.min(m_nThreads, rawMD5s.length);
		if (bFileContent && list.m_COManager != null)
			list.m_COManager.getProgress().initializeStatistics(nThreads);

		Runnable[] tasks = new Runnable[nThreads];
		for (int t = 0; t < nThreads; t++)
		{
			// Thread t takes every nThreads-th MD5, starting at the t-th.
			MD5[] slice = new MD5[(rawMD5s.length - t + nThreads - 1) / nThreads];
			for (int i = 0; i < slice.length; i++)
				slice[i] = rawMD5s[t + i * nThreads];
			tasks[t] = new FetchTask(this, list, slice, t, bFileContent);
		}
		new Server.ThreadPool(nThreads).run(tasks);
	}

	private static final class FetchTask implements Runnable
	{
		private final CacheAgentClient m_client;
		private final CacheAgentCheckoutRequestList m_list;
		private final MD5[] m_rawMD5s;
		private final int m_threadID;
		private final boolean m_bFileContent;

		FetchTask(CacheAgentClient client, CacheAgentCheckoutRequestList list, MD5[] rawMD5s, int threadID, boolean bFileContent)
		{
			m_client = client;
			m_list = list;
			m_rawMD5s = rawMD5s;
			m_threadID = threadID;
			m_bFileContent = bFileContent;
		}

		public void run()
		{
			try
			{
				if (m_bFileContent)
					m_client.fetchContents(m_list, m_rawMD5s, m_threadID);
				else
					m_client.fetchProperties(m_list, m_rawMD5s);
			}
			catch (IOException e)
			{
				m_client.setUnavailable();
			}
		}
	}

	private void fetchContents(CacheAgentCheckoutRequestList list, MD5[] rawMD5s, int threadID) throws IOException
	{
		// Only contents some request can take as they are stored are asked for.
		Vector wanted = new Vector();
		Vector wantedRequests = new Vector();
		for (int i = 0; i < rawMD5s.length; i++)
		{
			Vector requests = servableRequests(list.getRawMD5Vector(rawMD5s[i]));
			if (requests.size() > 0)
			{
				wanted.add(rawMD5s[i]);
				wantedRequests.add(requests);
			}
		}
		if (wanted.size() == 0)
			return;

		long start = System.currentTimeMillis();
		Socket s = open();
		try
		{
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 65536));
			out.writeInt(OP_GET_CONTENT);
			out.writeUTF(m_server.getRepositoryID().getCanonicalFormat());
			out.writeInt(wanted.size());
			for (int i = 0; i < wanted.size(); i++)
				out.writeUTF(publicMD5((MD5) wanted.get(i)));
			out.flush();
			readStatus(in);

			for (int i = 0; i < wanted.size(); i++)
			{
				MD5 rawMD5 = (MD5) wanted.get(i);
				long length = in.readLong();
				if (length < 0)
					continue;
				java.io.File received = receive(in, length, rawMD5);
				try
				{
					if (received != null && !isCanceled(list))
						deliver(list, (Vector) wantedRequests.get(i), received, length, threadID, (int) (System.currentTimeMillis() - start));
				}
				finally
				{
					if (received != null)
						received.delete();
				}
			}
		}
		finally
		{
			close(s);
		}
	}

	/**
	 * A content with keywords to expand needs the server, so requests for such files are left to
	 * it.
	 */
	private static Vector servableRequests(Vector requests)
	{
		Vector servable = new Vector();
		for (int i = 0; requests != null && i < requests.size(); i++)
		{
			CacheAgentCheckoutRequest request = (CacheAgentCheckoutRequest) requests.get(i);
			File file = request.getCheckoutRevision();
			if (file == null || !File.CharacterSet.ASCII.equals(file.getCharacterSet()) || !file.getUsesKeywords(request.getOptions()))
				servable.add(request);
		}
		return servable;
	}

	private static boolean isCanceled(CacheAgentCheckoutRequestList list)
	{
		return list.m_COManager != null && list.m_COManager.isCanceled();
	}

	/**
	 * Reads a content into a temporary file.
	 *
	 * @return the file, or null (and no file) if the content does not have the raw MD5
	 */
	private static java.io.File receive(DataInputStream in, long length, MD5 rawMD5) throws IOException
	{
		java.io.File temp = java.io.File.createTempFile("~stmpxca", ".tmp");
		MD5.MD5Impl digest = new MD5.MD5Impl();
		try
		{
			OutputStream out = new BufferedOutputStream(new FileOutputStream(temp), 65536);
			try
			{
				byte[] buf = new byte[65536];
				for (long left = length; left > 0;)
				{
					int n = (int) Math.min(buf.length, left);
					in.readFully(buf, 0, n);
					digest.update(buf, 0, n);
					out.write(buf, 0, n);
					left -= n;
				}
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			temp.delete();
			throw e;
		}
		if (!new MD5(digest.digest()).equals(rawMD5))
		{
			temp.delete();
			return null;
		}
		return temp;
	}

	/**
	 * Writes a received content to each request, through the request's end-of-line conversion and
	 * content filter.
	 */
	private void deliver(CacheAgentCheckoutRequestList list, Vector requests, java.io.File content, long length, int threadID, int time)
	{
		CheckoutManager manager = list.m_COManager;
		for (int i = 0; i < requests.size(); i++)
		{
			CacheAgentCheckoutRequest request = (CacheAgentCheckoutRequest) requests.get(i);
			if (manager != null)
			{
				request.setThreadID(threadID);
				CheckoutManager.Progress.Statistics statistics = manager.getProgress().getStatisticsByThread(threadID);
				statistics.setCurrentFile(request.getCheckoutRevision());
				manager.getProgress().incrementProgress(request, 8);
				if (!list.setRequestStatus(request, 8, 16, null))
					return;
				try
				{
					write(request, list.getContentStreamForWriting(), content);
					request.lockFile();
				}
				catch (Exception e)
				{
					list.setRequestStatus(request, 2, 64, e);
					continue;
				}
				statistics.incrementTotalBytesCheckedOut(length);
			}
			else
			{
				try
				{
					write(request, list.getContentStreamForWriting(), content);
				}
				catch (IOException e)
				{
					continue;
				}
			}
			request.m_isCacheMiss = false;
			NetMonitor.onItemReceived(false, request.m_item, length, time, null);
		}
	}

	private static void write(CacheAgentCheckoutRequest request, OutputStream listStream, java.io.File content) throws IOException
	{
		File file = request.getCheckoutRevision();
		String eol = (file != null) ? request.getEOLString() : null;
		CheckoutOptions.ContentFilter filter = (request.getCheckoutManager() != null) ? request.getCheckoutManager().getOptions().getContentFilter() : null;

		OutputStream stream = listStream;
		if (stream == null && request.useCheckoutToStream())
			stream = request.getCheckoutToStream();
		if (stream != null)
		{
			transform(content, eol, filter, file, stream);
			stream.flush();
			return;
		}

		// A file is written beside its target and then moved over it.
		java.io.File target = request.getResolvedFile();
		java.io.File temp = request.createTempFile(target);
		if (temp == null)
			throw new IOException(Res.formatKey("CANNOT_CREATE_FILE_FMT", new Object[] { target.getPath() }));
		try
		{
			OutputStream out = new FileOutputStream(temp);
			try
			{
				transform(content, eol, filter, file, out);
			}
			finally
			{
				out.close();
			}
			if (!renameOrCopyFile(temp, target, false))
				throw new IOException(Res.formatKey("CANNOT_CREATE_FILE_FMT", new Object[] { target.getPath() }));
		}
		finally
		{
			if (temp.exists())
				temp.delete();
		}
	}

	private static void transform(java.io.File content, String eol, CheckoutOptions.ContentFilter filter, File file, OutputStream out) throws IOException
	{
		InputStream in = new BufferedInputStream(new FileInputStream(content), 65536);
		try
		{
			if (eol != null && eol.length() != 0)
				in = new BufferedInputStream(new TextInputStream(new EOLReader(new LineReader(new Sender.IdentityReader(in)), eol)), 65536);
			OutputStream target = (filter != null) ? filter.getOutputStream(file, out) : out;
			StreamUtils.bufferedTransfer(in, target, 65536);
			target.flush();
		}
		finally
		{
			in.close();
		}
	}

	private void fetchProperties(CacheAgentCheckoutRequestList list, MD5[] rawMD5s) throws IOException
	{
		Property[] properties = (Property[]) list.m_CACachedProperties.keySet().toArray(new Property[0]);
		CacheAgentCheckoutRequest first = (CacheAgentCheckoutRequest) list.getRawMD5Vector(rawMD5s[0]).get(0);
		if (properties.length == 0 || first.m_item == null)
			return;

		long start = System.currentTimeMillis();
		Socket s = open();
		try
		{
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 65536));
			out.writeInt(OP_GET_PROPERTIES);
			out.writeUTF(m_server.getRepositoryID().getCanonicalFormat());
			out.writeInt(first.m_item.getType().getClassID());
			out.writeInt(properties.length);
			for (int p = 0; p < properties.length; p++)
				out.writeUTF(properties[p].getName());
			out.writeInt(rawMD5s.length);
			for (int i = 0; i < rawMD5s.length; i++)
				out.writeUTF(publicMD5(rawMD5s[i]));
			out.flush();
			readStatus(in);

			for (int i = 0; i < rawMD5s.length; i++)
			{
				if (in.readByte() == 0)
					continue;
				Object[] values = new Object[properties.length];
				for (int p = 0; p < properties.length; p++)
					values[p] = readValue(in);

				Vector requests = list.getRawMD5Vector(rawMD5s[i]);
				for (int r = 0; r < requests.size(); r++)
				{
					CacheAgentCheckoutRequest request = (CacheAgentCheckoutRequest) requests.get(r);
					ViewMember.ViewMember_Data data = (ViewMember.ViewMember_Data) request.m_item.getCachedObject();
					if (data == null)
						continue;
					Vector missing = new Vector();
					for (int p = 0; p < properties.length; p++)
					{
						// A value the agent lacks stays unset, so it is fetched from the server.
						if (values[p] != null)
							data.putByName(properties[p].getName(), properties[p].toValue(values[p]));
						else
							missing.add(properties[p]);
					}
					request.m_isCacheMiss = false;
					NetMonitor.onItemReceived(true, request.m_item, 0, (int) (System.currentTimeMillis() - start), missing.toArray());
				}
			}
		}
		finally
		{
			close(s);
		}
	}

	private static String publicMD5(MD5 rawMD5)
	{
		MD5 md5 = new MD5();
		md5.computeBufferMD5(rawMD5.getData());
		return md5.toHexString();
	}

	private static Object readValue(DataInputStream in) throws IOException
	{
		byte tag = in.readByte();
		switch (tag)
		{
			case 0:
				return null;
			case 1:
				return new Integer(in.readInt());
			case 2:
				return in.readUTF();
			case 3:
				return new Double(in.readDouble());
			case 4:
				return new DateTime(in.readDouble());
			case 5:
				return Boolean.valueOf(in.readByte() != 0);
			case 7:
				return new Long(in.readLong());
			default:
				throw new java.io.StreamCorruptedException(Res.formatKey("CACHE_AGENT_PROTOCOL_ERROR_FMT", new Object[] { "tag " + tag }));
		}
	}

	/**
	 * Reads the status that starts an answer.
	 *
	 * @throws IOException with the agent's message if the status is not 0
	 */
	private static void readStatus(DataInputStream in) throws IOException
	{
		int status = in.readInt();
		if (status != 0)
			throw new IOException(Res.formatKey("CACHE_AGENT_PROTOCOL_ERROR_FMT", new Object[] { status + ": " + in.readUTF() }));
	}

	private Socket open() throws IOException
	{
		if (m_bStopped)
			throw new IOException(Res.getString("CACHE_AGENT_STOPPED"));
		Socket s = new Socket();
		s.connect(new InetSocketAddress(m_address, m_port), CONNECT_TIMEOUT_MILLIS);
		s.setSoTimeout(READ_TIMEOUT_MILLIS);
		m_openSockets.add(s);
		return s;
	}

	private void close(Socket s)
	{
		m_openSockets.remove(s);
		try
		{
			s.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Moves (or with bCopy, copies) a file, replacing the target. A move that cannot rename, e.g.
	 * to another file system, copies and deletes the source. The copy keeps the modification time.
	 *
	 * @return false if the source does not exist or the target cannot be replaced
	 */
	static boolean renameOrCopyFile(java.io.File from, java.io.File to, boolean bCopy) throws IOException
	{
		if (!from.isFile())
			return false;
		if (!bCopy)
		{
			if (to.exists() && !to.delete())
				return false;
			if (from.renameTo(to))
				return true;
		}
		InputStream in = new FileInputStream(from);
		try
		{
			OutputStream out = new FileOutputStream(to);
			try
			{
				StreamUtils.bufferedTransfer(in, out, 65536);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		to.setLastModified(from.lastModified());
		if (!bCopy)
			from.delete();
		return true;
	}
}

// Stand-in for the SmartSockets messaging library, written from SSMBImpl's calls.
package com.smartsockets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A connection to the message server. The message server stands in this process: every
 * connection created (create) is on one bus, and a message sent (send, then flush) goes to each
 * connection whose subscriptions match its subject. A connection's received messages wait until
 * its mainLoop hands them to the matching process callbacks.
 *
 * Subjects are levels split by "/". In subscriptions and callbacks "*" matches one level and "..."
 * matches all remaining levels.
 */
public final class TipcSrv
{
	static final int ERR_NOT_CONNECTED = 1;
	static final int ERR_NOT_FOUND = 2;
	static final int ERR_EXISTS = 3;
	static final int ERR_NO_MORE_FIELDS = 4;
	static final int ERR_FIELD_TYPE = 5;
	static final int ERR_NO_DEST = 6;

	/** The connections on the bus. Lock order: the bus, then a connection. */
	private static final List s_bus = new ArrayList();

	private final Map m_options = new HashMap();
	private final Set m_subjects = new HashSet();
	private final Set m_watches = new HashSet();
	private final List m_processCbs = new ArrayList();
	private final List m_errorCbs = new ArrayList();
	private final List m_outbox = new ArrayList();
	private final LinkedList m_inbox = new LinkedList();
	private volatile boolean m_bConnected = false;

	TipcSrv()
	{
	}

	/**
	 * Options are kept by name; the name must be in the "ss." family.
	 */
	public void setOption(String name, String value) throws TipcException
	{
		if (!name.startsWith("ss."))
			throw fail(new TipcNotFoundException("option " + name));
		synchronized (this)
		{
			m_options.put(name, value);
		}
	}

	/**
	 * Connects to the bus. Mode 0 asks for no connection and gives false; any other mode connects.
	 */
	public boolean create(int mode) throws TipcException
	{
		if (mode == 0)
			return m_bConnected;
		synchronized (s_bus)
		{
			if (!s_bus.contains(this))
				s_bus.add(this);
			m_bConnected = true;
		}
		return true;
	}

	/**
	 * Leaves the bus: subscriptions, watches and unread messages are dropped.
	 */
	public void destroy(int mode) throws TipcException
	{
		String[] subjects;
		synchronized (s_bus)
		{
			s_bus.remove(this);
			m_bConnected = false;
			synchronized (this)
			{
				subjects = (String[]) m_subjects.toArray(new String[0]);
				m_subjects.clear();
				m_watches.clear();
				m_outbox.clear();
				m_inbox.clear();
			}
			for (int i = 0; i < subjects.length; i++)
				subscriptionChanged(subjects[i], false);
		}
	}

	public boolean getConnStatus()
	{
		return m_bConnected;
	}

	public void setSubjectSubscribe(String subject, boolean subscribe) throws TipcException
	{
		synchronized (s_bus)
		{
			checkConnected();
			boolean changed;
			synchronized (this)
			{
				changed = subscribe ? m_subjects.add(subject) : m_subjects.remove(subject);
			}
			if (changed)
				subscriptionChanged(subject, subscribe);
		}
	}

	void setWatch(String subject, boolean watch) throws TipcException
	{
		synchronized (s_bus)
		{
			checkConnected();
			synchronized (this)
			{
				if (!watch)
				{
					m_watches.remove(subject);
					return;
				}
				m_watches.add(subject);
			}
			deliver(statusMessage(subject, "", ""));
		}
	}

	/**
	 * Tells the watchers of the subject about a subscription that was added or removed. Called
	 * with the bus locked.
	 */
	private static void subscriptionChanged(String subject, boolean added)
	{
		int subscribers = countSubscribers(subject);
		String start = (added && subscribers == 1) ? subject : "";
		String stop = (!added && subscribers == 0) ? subject : "";
		for (int i = 0; i < s_bus.size(); i++)
		{
			TipcSrv srv = (TipcSrv) s_bus.get(i);
			boolean watching;
			synchronized (srv)
			{
				watching = srv.m_watches.contains(subject);
			}
			if (watching)
				srv.deliver(srv.statusMessage(subject, start, stop));
		}
	}

	private static int countSubscribers(String subject)
	{
		int count = 0;
		for (int i = 0; i < s_bus.size(); i++)
		{
			TipcSrv srv = (TipcSrv) s_bus.get(i);
			synchronized (srv)
			{
				if (srv.m_subjects.contains(subject))
					count++;
			}
		}
		return count;
	}

	private TipcMsg statusMessage(String subject, String start, String stop)
	{
		TipcMsg msg = new TipcMsg(TipcSvc.lookupMt(TipcSvc.MT_MON_SUBJECT_SUBSCRIBE_STATUS));
		msg.append(subject);
		msg.append((countSubscribers(subject) > 0) ? new String[] { subject } : new String[0]);
		msg.append(start);
		msg.append(stop);
		return msg;
	}

	/**
	 * Queues the message for the bus; flush sends what is queued.
	 */
	public void send(TipcMsg msg) throws TipcException
	{
		checkConnected();
		if (msg.getDest() == null)
			throw fail(new TipcException(ERR_NO_DEST, "message has no destination"));
		synchronized (this)
		{
			m_outbox.add(msg.copy());
		}
	}

	/**
	 * Delivers each queued message to every connection on the bus which subscribes to a subject
	 * matching the message's destination, in the order they were sent.
	 */
	public void flush() throws TipcException
	{
		checkConnected();
		TipcMsg[] msgs;
		synchronized (this)
		{
			msgs = (TipcMsg[]) m_outbox.toArray(new TipcMsg[0]);
			m_outbox.clear();
		}
		synchronized (s_bus)
		{
			for (int m = 0; m < msgs.length; m++)
			{
				for (int i = 0; i < s_bus.size(); i++)
				{
					TipcSrv srv = (TipcSrv) s_bus.get(i);
					if (srv.subscribesTo(msgs[m].getDest()))
						srv.deliver(msgs[m]);
				}
			}
		}
	}

	private synchronized boolean subscribesTo(String dest)
	{
		Object[] subjects = m_subjects.toArray();
		for (int i = 0; i < subjects.length; i++)
		{
			if (matches((String) subjects[i], dest))
				return true;
		}
		return false;
	}

	private synchronized void deliver(TipcMsg msg)
	{
		m_inbox.add(msg.copy());
		notifyAll();
	}

	/**
	 * Waits up to timeout seconds for a message, then hands every received message to the process
	 * callbacks which match it: those added for its type number and those whose subject matches its
	 * destination. Each callback reads its own copy.
	 */
	public void mainLoop(double timeout) throws TipcException
	{
		checkConnected();
		TipcMsg[] msgs;
		TipcCb[] cbs;
		synchronized (this)
		{
			long end = System.currentTimeMillis() + (long) (timeout * 1000);
			long wait;
			while (m_inbox.isEmpty() && (wait = end - System.currentTimeMillis()) > 0)
			{
				try
				{
					wait(wait);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
			msgs = (TipcMsg[]) m_inbox.toArray(new TipcMsg[0]);
			m_inbox.clear();
			cbs = (TipcCb[]) m_processCbs.toArray(new TipcCb[0]);
		}
		for (int m = 0; m < msgs.length; m++)
		{
			for (int i = 0; i < cbs.length; i++)
			{
				boolean match = (cbs[i].m_subject != null)
						? (msgs[m].getDest() != null && matches(cbs[i].m_subject, msgs[m].getDest()))
						: (msgs[m].getType().getNum() == cbs[i].m_num);
				if (match)
					((TipcProcessCb) cbs[i].m_callback).process(msgs[m].copy(), cbs[i].m_data);
			}
		}
	}

	public synchronized TipcCb addProcessCb(TipcProcessCb cb, String subject, Object data)
	{
		TipcCb handle = new TipcCb(cb, subject, 0, data);
		m_processCbs.add(handle);
		return handle;
	}

	public TipcCb addProcessCb(TipcProcessCb cb, int mtNum, Object data) throws TipcException
	{
		if (TipcSvc.lookupMt(mtNum) == null)
			throw fail(new TipcNotFoundException("message type " + mtNum));
		synchronized (this)
		{
			TipcCb handle = new TipcCb(cb, null, mtNum, data);
			m_processCbs.add(handle);
			return handle;
		}
	}

	public void removeProcessCb(TipcCb cb) throws TipcException
	{
		boolean removed;
		synchronized (this)
		{
			removed = m_processCbs.remove(cb);
		}
		if (!removed)
			throw fail(new TipcNotFoundException("process callback"));
	}

	/**
	 * Error callbacks are called in order of priority, lowest first.
	 */
	public synchronized TipcCb addErrorCb(TipcErrorCb cb, short priority, Object data)
	{
		TipcCb handle = new TipcCb(cb, null, priority, data);
		int i = 0;
		while (i < m_errorCbs.size() && ((TipcCb) m_errorCbs.get(i)).m_num <= priority)
			i++;
		m_errorCbs.add(i, handle);
		return handle;
	}

	public void removeErrorCb(TipcCb cb) throws TipcException
	{
		boolean removed;
		synchronized (this)
		{
			removed = m_errorCbs.remove(cb);
		}
		if (!removed)
			throw fail(new TipcNotFoundException("error callback"));
	}

	private void checkConnected() throws TipcException
	{
		if (!m_bConnected)
			throw fail(new TipcException(ERR_NOT_CONNECTED, "not connected to the message server"));
	}

	/**
	 * Reports the failure to the error callbacks and returns it for the caller to throw.
	 */
	private TipcException fail(TipcException e)
	{
		TipcCb[] cbs;
		synchronized (this)
		{
			cbs = (TipcCb[]) m_errorCbs.toArray(new TipcCb[0]);
		}
		for (int i = 0; i < cbs.length; i++)
			((TipcErrorCb) cbs[i].m_callback).error(e.getErrNum(), e.getMessage(), cbs[i].m_data);
		return e;
	}

	/**
	 * Whether the subject matches the pattern, level by level: "*" matches one level, "..." all
	 * remaining levels (none included).
	 */
	static boolean matches(String pattern, String subject)
	{
		String[] p = pattern.split("/", -1);
		String[] s = subject.split("/", -1);
		for (int i = 0; i < p.length; i++)
		{
			if (p[i].equals("..."))
				return true;
			if (i >= s.length)
				return false;
			if (!p[i].equals("*") && !p[i].equals(s[i]))
				return false;
		}
		return p.length == s.length;
	}
}

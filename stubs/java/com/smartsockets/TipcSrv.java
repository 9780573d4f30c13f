// Stand-in for the SmartSockets messaging library, written from SSMBImpl's calls.
package com.smartsockets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ConsumerInfo;

/**
 * A connection to the message server. The message server here is a JMS broker (ActiveMQ, through
 * its client) at the first of the "server_names" option's names ("NODE:PORT", a leading
 * "PROTOCOL:" and "_random" passed over) that takes the connection; messages between processes go
 * through it. A subject "/A/B" is the topic "SmartSockets.A.B" there; a message is carried as
 * TipcMsg.toJMS gives it. A message sent (send, then flush) goes to each connection whose
 * subscriptions match its subject; a connection's received messages wait until its mainLoop hands
 * them to the matching process callbacks.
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

	/** The first level of the broker's topics: the subjects of this bus. */
	private static final String TOPIC_ROOT = "SmartSockets";

	private final Map m_options = new HashMap();
	/** Subject to its consumer: the subscriptions, and the watches (on the broker's consumer advisories). */
	private final Map m_subjects = new HashMap();
	private final Map m_watches = new HashMap();
	private final List m_processCbs = new ArrayList();
	private final List m_errorCbs = new ArrayList();
	private final List m_outbox = new ArrayList();
	private final LinkedList m_inbox = new LinkedList();
	/** Taken around the JMS calls, which the broker's delivery threads do not wait for. */
	private final Object m_jms = new Object();
	private Connection m_connection;
	private Session m_session;
	private MessageProducer m_producer;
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
	 * Connects to the message server. Mode 0 asks for no connection and gives false; any other
	 * mode connects.
	 */
	public boolean create(int mode) throws TipcException
	{
		if (mode == 0)
			return m_bConnected;
		synchronized (m_jms)
		{
			if (m_bConnected)
				return true;
			String names;
			synchronized (this)
			{
				names = (String) m_options.get("ss.server_names");
			}
			if (names == null)
				throw fail(new TipcException(ERR_NOT_CONNECTED, "no server_names to connect to"));
			String[] list = names.replaceFirst("^_random", "").split(",");
			String failure = "";
			for (int i = 0; i < list.length; i++)
			{
				String[] parts = list[i].trim().split(":");
				if (parts.length < 2)
				{
					failure = "\"" + list[i] + "\" names no NODE:PORT";
					continue;
				}
				String url = "tcp://" + parts[parts.length - 2] + ":" + parts[parts.length - 1] + "?daemon=true";
				try
				{
					connect(url);
					return true;
				}
				catch (JMSException e)
				{
					failure = url + ": " + e.getMessage();
				}
			}
			throw fail(new TipcException(ERR_NOT_CONNECTED, "could not connect to the message server: " + failure));
		}
	}

	private void connect(String url) throws JMSException
	{
		Connection connection = new ActiveMQConnectionFactory(url).createConnection();
		try
		{
			connection.setExceptionListener(e -> {
				m_bConnected = false;
				fail(new TipcException(ERR_NOT_CONNECTED, "the connection to the message server failed: " + e.getMessage()));
			});
			connection.start();
			m_session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			m_producer = m_session.createProducer(null);
		}
		catch (JMSException e)
		{
			connection.close();
			throw e;
		}
		m_connection = connection;
		m_bConnected = true;
	}

	/**
	 * Leaves the message server: subscriptions, watches and unread messages are dropped.
	 */
	public void destroy(int mode) throws TipcException
	{
		synchronized (m_jms)
		{
			m_bConnected = false;
			try
			{
				if (m_connection != null)
					m_connection.close();
			}
			catch (JMSException e)
			{
				// gone already
			}
			m_connection = null;
			synchronized (this)
			{
				m_subjects.clear();
				m_watches.clear();
				m_outbox.clear();
				m_inbox.clear();
			}
		}
	}

	public boolean getConnStatus()
	{
		return m_bConnected;
	}

	public void setSubjectSubscribe(String subject, boolean subscribe) throws TipcException
	{
		subscribe(m_subjects, subject, subscribe, topic(subject), false);
	}

	void setWatch(String subject, boolean watch) throws TipcException
	{
		subscribe(m_watches, subject, watch, "ActiveMQ.Advisory.Consumer.Topic." + topic(subject), true);
	}

	/**
	 * Adds or removes the consumer of the topic kept under the subject: for a subscription its
	 * messages are received, for a watch the broker's notes of the topic's consumers come as
	 * status messages.
	 */
	private void subscribe(Map consumers, final String subject, boolean on, String topic, final boolean watch) throws TipcException
	{
		synchronized (m_jms)
		{
			checkConnected();
			MessageConsumer consumer;
			synchronized (this)
			{
				consumer = (MessageConsumer) (on ? consumers.get(subject) : consumers.remove(subject));
			}
			try
			{
				if (!on && consumer != null)
					consumer.close();
				if (!on || consumer != null)
					return;
				consumer = m_session.createConsumer(m_session.createTopic(topic));
				synchronized (this)
				{
					consumers.put(subject, consumer);
				}
				consumer.setMessageListener(m -> receive(m, subject, watch));
			}
			catch (JMSException e)
			{
				throw fail(new TipcException(ERR_NOT_CONNECTED, "could not change the subscription to " + subject + ": " + e.getMessage()));
			}
		}
	}

	private void receive(Message m, String subject, boolean watch)
	{
		try
		{
			TipcMsg msg;
			if (watch)
			{
				int count = m.getIntProperty("consumerCount");
				boolean added = ((ActiveMQMessage) m).getDataStructure() instanceof ConsumerInfo;
				msg = statusMessage(subject, count, (added && count == 1) ? subject : "", (!added && count == 0) ? subject : "");
			}
			else
				msg = TipcMsg.fromJMS(m, subject(((Topic) m.getJMSDestination()).getTopicName()));
			if (msg != null)
				deliver(msg);
		}
		catch (JMSException e)
		{
			fail(new TipcException(ERR_FIELD_TYPE, "could not read a message on " + subject + ": " + e.getMessage()));
		}
	}

	/**
	 * A subject subscription status message (see TipcMon).
	 */
	private static TipcMsg statusMessage(String subject, int subscribers, String start, String stop)
	{
		TipcMsg msg = new TipcMsg(TipcSvc.lookupMt(TipcSvc.MT_MON_SUBJECT_SUBSCRIBE_STATUS));
		msg.append(subject);
		msg.append((subscribers > 0) ? new String[] { subject } : new String[0]);
		msg.append(start);
		msg.append(stop);
		return msg;
	}

	/** The broker's topic of a subject: "/A/.../*" is "SmartSockets.A.>.*". */
	private static String topic(String subject)
	{
		String[] levels = (subject.startsWith("/") ? subject.substring(1) : subject).split("/", -1);
		StringBuilder topic = new StringBuilder(TOPIC_ROOT);
		for (int i = 0; i < levels.length; i++)
			topic.append('.').append(levels[i].equals("...") ? ">" : levels[i]);
		return topic.toString();
	}

	/** The subject of a topic the broker delivered from. */
	private static String subject(String topic)
	{
		return topic.substring(TOPIC_ROOT.length()).replace('.', '/');
	}

	/**
	 * Queues the message for the message server; flush sends what is queued.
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
	 * Sends the queued messages to the topics of their destinations, in the order they were sent.
	 */
	public void flush() throws TipcException
	{
		synchronized (m_jms)
		{
			checkConnected();
			TipcMsg[] msgs;
			synchronized (this)
			{
				msgs = (TipcMsg[]) m_outbox.toArray(new TipcMsg[0]);
				m_outbox.clear();
			}
			try
			{
				for (int m = 0; m < msgs.length; m++)
					m_producer.send(m_session.createTopic(topic(msgs[m].getDest())), msgs[m].toJMS(m_session));
			}
			catch (JMSException e)
			{
				throw fail(new TipcException(ERR_NOT_CONNECTED, "could not send: " + e.getMessage()));
			}
		}
	}

	private synchronized void deliver(TipcMsg msg)
	{
		m_inbox.add(msg);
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

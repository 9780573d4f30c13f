/*
 * Connects the MessageBroker interface to ActiveMQ over JMS, using one connection and one
 * non-transacted, auto-acknowledge session. setOption stores the server list and timings. create
 * then builds a failover URL from them and starts the connection. setSubjectSubscribe keeps one
 * topic consumer per subject in m_consumers, and register attaches a ProcessCb listener to that
 * consumer, so a subject must be subscribed before it is registered. Unsubscribed consumers wait
 * in m_staleConsumerQueue until the next delivered message or destroy closes them. Any JMS failure
 * clears m_connected; transport resumption or an arriving message sets it again.
 */
package com.cylavan;

import com.cylavan.exceptions.MPXException;
import com.cylavan.util.Assert;

import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.transport.TransportListener;

final class ActiveMQImpl implements MessageBroker {
	/**
	 * Codes that ErrorCb passes to ErrorHandler.handle for a dropped transport and a resumed one.
	 */
	public static final int ERR_TRANSPORT_INTERRUPTED = 514;
	public static final int TRANSPORT_RESUMED = -1;
	public ActiveMQImpl() {
		// Stays false until create succeeds.
		m_connected = false;
		// Ensure  ActiveMQ classloaded success.
		try {
			// Loads an ActiveMQ class up front, so a missing library fails here as a connect
			// exception rather than later in create.
			Class.forName("org.apache.activemq.jndi.ActiveMQInitialContextFactory");
		}
		catch(ClassNotFoundException e) {
			throwConnectException(e);
		}
		m_consumers = new Hashtable();
		m_staleConsumerQueue = new Vector();
	}
	/**
	 * Valid only after constructTransportURL has run; before that m_transportAddress is null.
	 */
	private String address() {return m_transportAddress.trim();}
	
	public void setOption(String optionName, Object value) throws MPXException {
		if(optionName.equalsIgnoreCase("server_names")) {
			final String s = value.toString();
			// The prefix is seven characters and the rest is the host list:
			// "_randomtcp:a:61616,tcp:b:61616" gives m_address "tcp:a:61616,tcp:b:61616" with
			// randomize on. Once set, m_bRandomize stays true even if a later value has no prefix.
			if(s.startsWith("_random"))	{
				m_address = s.substring(7);
				m_bRandomize = true;
			}
			else {
				m_address = s;
			}
		}
		else if(optionName.equalsIgnoreCase("server_start_delay")) {
			// Option values are seconds and are stored as milliseconds. A non-numeric value throws
			// NumberFormatException, and unknown option names are ignored.
			m_initialReconnectDelay = Integer.parseInt(value.toString())*1000;
		}
		else if(optionName.equalsIgnoreCase("server_start_max_tries")) {
			m_startupMaxReconnectionAttempts = Integer.parseInt(value.toString());
		}
		else if(optionName.equalsIgnoreCase("server_max_reconnect_delay")) {
			m_maxReconnectDelay = Integer.parseInt(value.toString())*1000;
		}
		else if(optionName.equalsIgnoreCase("socket_connect_timeout")) {
			m_socket_connect_timeout = Integer.parseInt(value.toString())*1000;
		}
		else if(optionName.equalsIgnoreCase("server_keep_alive_timeout")) {
			m_keepAliveTimeout = Integer.parseInt(value.toString())*1000;
		}
		
	}
	/**
	 * Needs server_names to have been set, because StringTokenizer throws NullPointerException on
	 * a null m_address. Timing options that were never set go into the URL as 0.
	 */
	private void constructTransportURL() {
		StringTokenizer stk = new StringTokenizer(m_address, ",");
		StringBuffer buffer = new StringBuffer();
		while(stk.hasMoreElements()) {
			String host = stk.nextToken();
			if(host != null && host.indexOf("tcp://") == -1) {
				host = host.replaceAll("tcp:", "tcp://");
			}
			buffer.append(host);
			buffer.append("?daemon=true");
			buffer.append("&wireFormat.maxInactivityDuration=").append(m_keepAliveTimeout);
			buffer.append("&soTimeout=").append(m_socket_connect_timeout);
			// Puts commas only between hosts, never after the last one.
			if(stk.hasMoreElements()) {
				buffer.append(",");
			}
		}
		m_transportAddress  =   buffer.toString();
	}
	public void create() throws MPXException {
		try {
				// The setup runs under the instance lock that setSubjectSubscribe, register,
				// destroy and registerErrorHandler also take, so they do not see m_session or
				// m_connection half assigned.
				synchronized(this) {
					String connectionURL = constructConnectionURL();
					ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(connectionURL);
					// Set on the factory before createConnection, so the new connection is built
					// with the expiry check off.
					factory.setConsumerExpiryCheckEnabled(false);
					m_connection = factory.createConnection();
					m_session = m_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
					// Starts delivery. Listeners arrive later through register, on consumers
					// created by setSubjectSubscribe.
					m_connection.start();
					m_connected = true;
				}
		}
		catch(JMSException e) {
			// JMS errors mark the broker disconnected and are converted to MPXException; anything
			// else is wrapped unchecked.
			m_connected = false;
			throwMPXException(e);
		}
		catch(Throwable t) {
			m_connected = false;
			throw new RuntimeException(t); // Should never happen.
		}
	}
	/**
	 * constructTransportURL must run first, because address() reads the transport address it builds. All
	 * delays are in milliseconds.
	 */
	private String constructConnectionURL() {
			constructTransportURL();
			StringBuffer buffer  = new StringBuffer();
			buffer.append("failover:(");
			buffer.append(address());
			buffer.append(")");
			buffer.append("?randomize=").append(m_bRandomize ? "true" : "false");
			buffer.append("&initialReconnectDelay=").append(m_initialReconnectDelay);
			buffer.append("&startupMaxReconnectAttempts=").append(m_startupMaxReconnectionAttempts);
			buffer.append("&maxReconnectDelay=").append(m_maxReconnectDelay);
			return buffer.toString();
	}

	
	public void setSubjectSubscribe(String subject, boolean bSubscribe) throws MPXException {
		synchronized(this) {
			try {
				if(bSubscribe) {
					// Consumers are keyed by the caller's subject, not the JMS name, so "/A/..."
					// and "A/..." get separate entries even though both map to "A/>".
					final String jmsSubject = toJMSSubject(subject);
					// Before create, subscribing does nothing, and a later register for that
					// subject then fails.
					if(m_session == null) {
						return;
					}
					if(((MessageConsumer)m_consumers.get(subject)) != null) { // Already subscribed.
						return;
					}
					javax.jms.Topic jmsTopic = m_session.createTopic(jmsSubject);
					MessageConsumer consumer = m_session.createConsumer(jmsTopic);
					m_consumers.put(subject, consumer);
				}
				else {
					// The consumer is not closed here. It moves to the stale queue and is closed
					// by closeStaleConsumers, and an unknown subject makes remove a no-op.
					final MessageConsumer jmsCon = (MessageConsumer)m_consumers.get(subject);
					if(jmsCon != null) {
						m_staleConsumerQueue.add(jmsCon);
					}
					m_consumers.remove(subject);
				}
			}
			catch(JMSException e) {
				m_connected = false;
				throwMPXException(e);
			}
			catch(Throwable t) {
				m_connected = false;
				throw new RuntimeException(t); // Should never happen.
			}
		}
	}
	public void setSubjectSubscribe(Vector vUnsubscribeSubjList, boolean bSubscribe) throws MPXException {
		final Object [] subjects = vUnsubscribeSubjList.toArray();
		// Subjects are applied one by one, so a failure part way leaves the earlier subjects
		// already changed.
		for(int i = 0; i < subjects.length; i++) {
			setSubjectSubscribe((String)subjects[i], bSubscribe);
		}
	}
	// Not supported
	public void setNotifySubjectSubscribeChange(String subjRegex, boolean register) throws MPXException {}
	public void checkMessages(double waitSeconds) {
		try {
			// Delivery runs on JMS listener threads, so this only waits. Fractions are truncated
			// to whole milliseconds, e.g. 0.0015 seconds sleeps 1 ms, and an interrupt ends the
			// wait early.
			Thread.sleep((long)(waitSeconds*1000));
		}
		catch(InterruptedException e) {} // ignore.
	}
	public boolean isConnected() {return m_connected;}
	
	public void destroy() {
		synchronized(this) {
			try {
				// The map is snapshotted and emptied first, so it is cleared even if some closes
				// fail.
				final MessageConsumer [] consumers = 
					(MessageConsumer[])m_consumers.values().toArray(new MessageConsumer[0]);
				m_consumers.clear();
				JMSException closeError = null;
				for(int i = 0; i < consumers.length; i++) {
					// Keeps closing the rest after a failure, remembering only the first error.
					try { consumers[i].close(); } catch(JMSException e) { if(closeError == null) closeError = e; }
				}
				closeStaleConsumers();
				if(m_session != null) {
					m_session.close();
				}
				if(m_connection != null) {
					m_connection.close();
				}
				m_connected = false;
				if(closeError != null) {
					// Rethrown only after the session and connection are closed, and converted by
					// the catch below.
					throw closeError;
				}
			}
			catch(JMSException e) {
				m_connected = false;
				throwMPXException(e);
			}
		}
	}
	private void closeStaleConsumers() {
		// Consumers of removed subscriptions are kept in the stale queue and closed lazily here.
		final MessageConsumer [] consumers;
		// Swaps the contents out under the Vector's own monitor, so each stale consumer goes to
		// exactly one caller and closing happens outside the lock.
		synchronized(m_staleConsumerQueue) {
			consumers = (MessageConsumer[])m_staleConsumerQueue.toArray(new MessageConsumer[0]);
			m_staleConsumerQueue.clear();
		}
		for(int i = 0; i < consumers.length; i++) {
			try { consumers[i].close(); } catch(JMSException e) {}
		}
	}
	public void sendTextMessage(String msg, String subject) throws MPXException {
		try {
			// Needs create to have run, since m_session is used without a check. Each call
			// creates, uses and closes its own producer without the instance lock.
			javax.jms.Topic jmsTopic = m_session.createTopic(toJMSSubject(subject));
			javax.jms.MessageProducer producer = m_session.createProducer(jmsTopic);
			javax.jms.TextMessage textMsg = m_session.createTextMessage(msg);
			try {
				producer.send(textMsg);
			}
			finally {
				// The producer is closed even when send throws.
				producer.close();
			}
		}
		catch(JMSException e) {
			m_connected = false;
			throwMPXException(e);
		}
	}
	
	private static void throwMPXException(JMSException jmse) throws MPXException {
		// The JMS error code, when present, is appended in parentheses: "Connection refused" with
		// code "42" becomes "Connection refused(42)".
		String errmsg = jmse.getMessage();
		if(jmse.getErrorCode() != null) {
			errmsg += ("(" + jmse.getErrorCode() + ")");
		}
		com.cylavan.MPXEvent.throwMPXException(0, errmsg);
	}
	
	private static void throwConnectException(Exception ce) throws MPXException {
		com.cylavan.MPXEvent.throwConnectException(0, ce.getMessage());
	}
	
	/**
	 * Added to the ActiveMQConnection by registerErrorHandler. It turns transport events into
	 * handler calls and keeps m_connected in step.
	 */
	private static final class ErrorCb implements TransportListener {
		private final MessageBroker.ErrorHandler m_handler;
		private final ActiveMQImpl m_actvMQ;
		private ErrorCb(ActiveMQImpl actvMQ, MessageBroker.ErrorHandler handler) {
			m_handler = handler;
			m_actvMQ = actvMQ;
		}
		public void onCommand(Object command) {
			// Ignored.
		}
		public void onException(IOException error) {
			m_actvMQ.m_connected = false;
			// The code passed is the exception's hashCode, so it varies per exception instead of
			// being a fixed value.
			m_handler.handle(error.hashCode(), error.getMessage());
		}
		public void transportInterupted() {
			m_actvMQ.m_connected = false;
			m_handler.handle(ActiveMQImpl.ERR_TRANSPORT_INTERRUPTED,
									"reader: in: connection dropped Connection reset");
		}
		public void transportResumed() {
			m_actvMQ.m_connected = true;
			m_handler.handle(ActiveMQImpl.TRANSPORT_RESUMED,
									"Connection resumed");
		}
	}
	private static final class ProcessCb implements MessageListener {
		private final MessageBroker.Handler m_handler;
		private final ActiveMQImpl m_actvMQ;
		private ProcessCb(ActiveMQImpl actvMQ, MessageBroker.Handler handler) {
		  m_handler = handler;
		  m_actvMQ = actvMQ;
		}
		public void onMessage(javax.jms.Message paramMsg) {
			// Runs on the delivering thread before the handler: the arriving message counts as
			// proof of connection, and pending stale consumers are closed.
			m_actvMQ.m_connected = true;
			m_actvMQ.closeStaleConsumers();
			final MessageImpl msg = new MessageImpl(m_actvMQ, paramMsg);
			m_handler.handle(msg);
		}
	}
	private static final class MessageImpl implements MessageBroker.Message {
		private MessageImpl(ActiveMQImpl actvMQ, javax.jms.Message msg) {
			m_msg = msg;
			m_actvMQ = actvMQ;
		}
		public String getSubject() {
			String subjectStr = "";
			try {
				javax.jms.Destination dest = m_msg.getJMSDestination();
				subjectStr = dest.toString();
			}
			catch(JMSException e) {
				m_actvMQ.m_connected = false;
				throwMPXException(e);
			}
			return subjectStr;
		}
		public byte[] getBytes() throws MPXException {
			byte [] buffer = null;
			try {
				// Works only on a BytesMessage; any other type throws ClassCastException, reported
				// as a connect exception. Locking the message keeps concurrent readers from
				// interleaving on its read position.
				synchronized(m_msg) {
					BytesMessage binary = (BytesMessage)m_msg;
					final long bodyLen = binary.getBodyLength();
					buffer = new byte[(int)bodyLen];
					binary.readBytes(buffer);
				}
			}
			catch(JMSException e) {
				m_actvMQ.m_connected = false;
				throwMPXException(e);
			}
			catch(ClassCastException e) {
				m_actvMQ.m_connected = false;
				throwConnectException(e);
			}
			return buffer;
		}
		// Map messages get id 102, all others -1.
		public int getID() {
			return m_msg instanceof MapMessage ? 102 : -1 /*None*/;
		}
		public boolean hasValue(String key) throws MPXException {
			boolean itemExists = false;
			try {
				// The cast assumes a MapMessage, and the ClassCastException thrown for other types
				// is not caught here.
				synchronized(m_msg) { itemExists = ((MapMessage)m_msg).itemExists(key); }
			}
			catch(JMSException e) {
				m_actvMQ.m_connected = false;
				throwMPXException(e);
			}
			return itemExists;
		}
		public String getStringValue(String key) throws MPXException {
			String val = null;
			try {
				synchronized(m_msg) { val = ((MapMessage)m_msg).getString(key); }
			}
			catch(JMSException e) {
				m_actvMQ.m_connected = false;
				throwMPXException(e);
			}
			return val;
		}
		public int getIntegerValue(String key) throws MPXException {
			int val = -1;
			try {
				synchronized(m_msg) { val = ((MapMessage)m_msg).getInt(key); }
			}
			catch(JMSException e) {
				m_actvMQ.m_connected = false;
				throwMPXException(e);
			}
			return val;
		}
		public boolean getBooleanValue(String key) throws MPXException {
			boolean val = false;
			try {
				// Reads a message property, not a map entry as the other getters do.
				synchronized(m_msg) { val = m_msg.getBooleanProperty(key); }
			}
			catch(JMSException e) {
				m_actvMQ.m_connected = false;
				throwMPXException(e);
			}
			return val;
		}
		public char getCharValue(String key) throws MPXException {
			int ch = 0;
			try {
				// Read as a map boolean and returned as the character 1 or 0, which callers test
				// against 0.
				synchronized(m_msg) { ch = ((MapMessage)m_msg).getBoolean(key) ? 1 : 0; }
			}
			catch(JMSException e) {
				m_actvMQ.m_connected = false;
				throwMPXException(e);
			}
			return (char)ch;
		}
		public String getString() throws MPXException {
			// Text bodies are not read; this always returns an empty string, and getStrings an
			// empty array.
			return "";
		}
		public String[] getStrings() throws MPXException {
			return new String[0];
		}

		private final ActiveMQImpl m_actvMQ;
		private final javax.jms.Message m_msg;
	}
	public Object register(String topic, MessageBroker.Handler handler) throws MPXException {
		synchronized(this) {
			// A subject must already be subscribed. An unknown one is reported through MPXEvent
			// with the topic as the message.
			final MessageConsumer consumer = (MessageConsumer)m_consumers.get(topic);
			if(consumer == null) {
				MPXEvent.throwMPXException(0, topic);
			}
			ProcessCb msgListener = null;
			try {
				msgListener = new ProcessCb(this, handler);
				// Replaces any listener already on the consumer. The returned ProcessCb is the
				// token unregister matches on.
				consumer.setMessageListener(msgListener);
			}
			catch(JMSException e) {
				m_connected = false;
				throwMPXException(e);
			}
			return msgListener;
		}
	}
	public Vector register(Vector topicList, Vector handlerList) throws MPXException {
		if(topicList.size() != handlerList.size()) {
			Assert.internalError("register(), subjectList.size() != handlerList.size(), "+
						"subjectList.size()=" + topicList.size() +
						", handlerList.size()=" + handlerList.size());
		}
		final Object [] topics = topicList.toArray();
		final Object [] handlers = handlerList.toArray();
		Vector retList = new Vector();
		for(int i = 0; i < topics.length; i++) {
			String topic = (String)topics[i];
			MessageBroker.Handler msgHandler = (MessageBroker.Handler)handlers[i];
			// The lock is taken per item, so other threads may act between registrations.
			synchronized(this) {
				retList.add(register(topic, msgHandler));
			}
		}
		return retList;
	}
	// Not supported
	public Object notifySubscribeChange(MessageBroker.Handler handler) throws MPXException {
		// The handler itself serves as the token.
		return handler;
	}
	public void unregister(Object listener) throws MPXException {
		synchronized(this) {
			final MessageConsumer [] consumers = 
				(MessageConsumer[])m_consumers.values().toArray(new MessageConsumer[0]);
			for(int i = 0; i < consumers.length; i++) {
				try {
					// Matches by identity against current consumers only. Consumers already in the
					// stale queue are not searched, and an unknown listener changes nothing.
					if(listener ==  (consumers[i].getMessageListener())) {
						consumers[i].setMessageListener(null);
					}
				}
				catch(JMSException e) {
					m_connected = false;
					throwMPXException(e);
				}
			}
		}
	}
	public void unregister(Vector vList) throws MPXException {
		Object [] handlerList = vList.toArray();
		for(int n = 0; n < handlerList.length; n++) {
			unregister(handlerList[n]);
		}
	}
	public Object registerErrorHandler(MessageBroker.ErrorHandler handler) throws MPXException {
		synchronized(this) {
			// Needs create to have run. The returned ErrorCb is the token unregisterErrorHandler
			// expects; any other object throws ClassCastException there.
			final ErrorCb errCb = new ErrorCb(this, handler);
			((ActiveMQConnection)m_connection).addTransportListener(errCb);
			return errCb;
		}
	}
	public void unregisterErrorHandler(Object errHandlerImpl) throws MPXException {
		((ActiveMQConnection)m_connection).removeTransportListener((TransportListener)errHandlerImpl);
	}
	/**
	 * The SDK names subjects the SmartSockets way, "/STEvent3/<repository>/Object/...": over JMS the
	 * leading "/" goes (getClientSubjectBase) and a trailing "/..." becomes the trailing wildcard.
	 */
	private String toJMSSubject(String subject) {
		// Example: "/STEvent3/R/Object/..." becomes "STEvent3/R/Object/>", while "A/b" passes
		// through unchanged.
		final String s = subject.startsWith("/") ? subject.substring(1) : subject;
		return s.endsWith("/...") ? s.substring(0, s.length() - 4) + getTrailingTokenWildCard() : s;
	}
	/**
	 * The wildcard toJMSSubject puts in place of a trailing "/...".
	 */
	public String getTrailingTokenWildCard() {return "/>";}
	public String getClientSubjectBase() {return "STEvent";}
	public String getServerSubjectBase() {return "StarbaseServer_";}
	public String getCacheAgentInfoRequest() {return "MPXCacheAgent/InfoRequest";}
	public String getCacheAgentInfoBroadcast() {return "MPXCacheAgent/Info";}
	
	/**
	 * Comma-separated host list from server_names, with any "_random" prefix removed.
	 */
	private String 						m_address;
	/**
	 * Rebuilt from m_address on each create.
	 */
	private String 						m_transportAddress;
	private boolean					m_bRandomize = false;	// if true, failover picks servers at random
	private int							m_startupMaxReconnectionAttempts;
	private int							m_initialReconnectDelay;
	private int							m_maxReconnectDelay;
	private     int							m_keepAliveTimeout;
	private     int							m_socket_connect_timeout;
	private final Vector					m_staleConsumerQueue;
	private javax.jms.Connection					m_connection;
	private Session							m_session;
	/**
	 * Maps each subject string, as the caller gave it, to its open MessageConsumer.
	 */
	private final Hashtable			m_consumers;
	/**
	 * Written both by caller threads and by JMS listener and transport threads.
	 */
	private boolean						m_connected;
}

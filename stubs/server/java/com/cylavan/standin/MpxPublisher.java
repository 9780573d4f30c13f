/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): its MPX
 * event transmitter. The real server publishes the events of what it changes through a message
 * bus; this one starts the embedded ActiveMQ broker (org.apache.activemq:activemq-broker, from
 * Maven Central) on a port of this machine and publishes there, over JMS, what the SDK's
 * ActiveMQImpl subscribes to. Only this file uses the broker's classes: the stand-in runs without
 * them when it is started without MPX. The same events go to the SDK's SSMBImpl (MPX over
 * SmartSockets) through the SmartSockets stand-in, which carries its messages over this broker.
 */
package com.cylavan.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.StreamMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.util.DestinationPathSeparatorBroker;

import com.cylavan.standin.Store.Obj;
import com.cylavan.standin.Store.PropDef;
import com.cylavan.standin.Store.TypeDef;

/**
 * The transmitter: its properties ("key", the bytes the RC4 key of the events is made from;
 * "ClientDefault", the default client profile), its client profiles (each a description and the
 * properties the client's transport takes), the broker and the publishing session. An event
 * message is a count of records, each a verb, a subtype, a class ID, an object ID and fields (pid,
 * name, tagged value), little-endian (MPXEvent's format), gzipped and, on every subject but
 * ServerControl, RC4-encrypted; it goes as a BytesMessage to the topic
 * STEvent3/&lt;server GUID&gt;/&lt;subject&gt;. For the SmartSockets profile it goes as the
 * SmartSockets stand-in carries a message with one binary field (a StreamMessage of type
 * SS_BINARY_MESSAGE) to the topic of the subject /STEvent3/&lt;server GUID&gt;/&lt;subject&gt;,
 * and the transmitter subscribes to /StarbaseServer_&lt;server GUID&gt;, whose subscriptions the
 * SDK watches to tell whether the transmitter is online.
 */
final class MpxPublisher
{
	static final String TRANSMITTER = "CylaVanMPX Transmitter";
	static final String PROFILE = "StandIn";
	/** The profile whose server names (NODE:PORT, no "tcp:") select SSMBImpl. */
	static final String SMARTSOCKETS_PROFILE = "StandInSmartSockets";
	/** The first level of the SmartSockets stand-in's topics. */
	private static final String SS_TOPIC_ROOT = "SmartSockets";
	/** The message type an event goes as over SmartSockets: a binary message of the stand-in's own. */
	private static final int SS_BINARY_MESSAGE = 101;
	/** The message type the cache agent's answer goes as over SmartSockets (MPXClient's MAPMESSAGE). */
	private static final int SS_MAP_MESSAGE = 102;

	/** ServerControl's ControlFunction: the server started, stopped. */
	private static final int SERVER_STARTED = 1, SERVER_STOPPED = 2;

	final Map<String, Object> properties = new LinkedHashMap<>();
	/** Profile name to {String description, Map<String, Object> properties}. */
	final Map<String, Object[]> profiles = new LinkedHashMap<>();
	private final String m_repository;
	private final BrokerService m_broker;
	private final Connection m_connection;
	private final Session m_session;
	/** The items' values as last published, by "class ID:object ID". */
	private final Map<String, Map<String, Object>> m_published = new LinkedHashMap<>();

	/**
	 * Starts the broker on the loopback address (port 0: a free port) and connects to it.
	 */
	MpxPublisher(Store store, int brokerPort) throws Exception
	{
		m_repository = Store.guidText(store.serverGUID);
		byte[] key = Store.guid();
		properties.put("key", key);
		properties.put("ClientDefault", PROFILE);
		m_broker = new BrokerService();
		m_broker.setPersistent(false);
		m_broker.setUseJmx(false);
		m_broker.setBrokerName("standin-" + m_repository);
		// "/" separates the levels of a topic name, as the client's subscriptions ("STEvent3/.../>") expect
		m_broker.setPlugins(new BrokerPlugin[] {new DestinationPathSeparatorBroker()});
		String url = m_broker.addConnector("tcp://127.0.0.1:" + brokerPort).getPublishableConnectString();
		m_broker.start();
		m_broker.waitUntilStarted();
		Map<String, Object> profile = new LinkedHashMap<>();
		profile.put("server_names", url.replace("tcp://", "tcp:"));
		profile.put("server_max_reconnect_delay", "5");
		profiles.put(PROFILE, new Object[] {"The stand-in's embedded ActiveMQ broker", profile});
		Map<String, Object> ss = new LinkedHashMap<>();
		ss.put("server_names", url.replace("tcp://", ""));
		profiles.put(SMARTSOCKETS_PROFILE, new Object[] {"The stand-in's embedded ActiveMQ broker, through SmartSockets", ss});
		m_connection = new ActiveMQConnectionFactory(url).createConnection();
		m_connection.start();
		m_session = m_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		m_session.createConsumer(m_session.createTopic(ssTopic("StarbaseServer_" + m_repository)));
		publishChanges(store);
		serverControl(SERVER_STARTED);
	}

	/** The broker's port. */
	int getBrokerPort()
	{
		String names = (String)((Map<?, ?>)profiles.get(PROFILE)[1]).get("server_names");
		return Integer.parseInt(names.substring(names.lastIndexOf(':') + 1));
	}

	/** Tells the clients the server stopped, then stops the broker. */
	synchronized void stop()
	{
		try
		{
			serverControl(SERVER_STOPPED);
			m_connection.close();
			m_broker.stop();
		}
		catch (Exception e)
		{
			System.err.println("stand-in MPX: " + e);
		}
	}

	// ---- Events of what the server changes ----

	/**
	 * Publishes the events of what changed in the items (view members other than folders) since
	 * the last call: "New" on Object for a new item, and "New" of its class on its view's
	 * Folder/Content for its folder, whose item list then goes out of date; "Modify" on Object
	 * for a changed one, with the changed properties (a lock), or all its properties when its
	 * revision number changed (a new revision). Each change is published once, whichever session
	 * made it; called after every command.
	 */
	void publishChanges(Store st)
	{
		List<Object[]> events = new ArrayList<>();	// {subject, record}
		synchronized (this)
		{
			synchronized (st)
			{
				for (TypeDef t : st.types.values())
					if (isItemClass(t))
						for (Obj o : st.all(t))
						{
							Map<String, Object> before = m_published.put(t.id + ":" + o.id, new LinkedHashMap<>(o.values));
							if (before == null)
							{
								events.add(new Object[] {"Object", record("New", t.id, o.id, fields(o))});
								events.add(new Object[] {"ViewID=" + o.get("ViewID") + "/Folder/Content", record("New", t.id, o.num("ParentFolderID"), new byte[0][])});
								continue;
							}
							List<String> changed = new ArrayList<>();
							for (PropDef p : t.props)
								if (!same(before.get(p.name), o.get(p.name)))
									changed.add(p.name);
							if (!changed.isEmpty())
								events.add(new Object[] {"Object", record("Modify", t.id, o.id,
									changed.contains("RevisionNumber") ? fields(o) : fields(o, changed.toArray(new String[0])))});
						}
			}
			for (Object[] e : events)
				publish((String)e[0], (byte[])e[1]);
		}
	}

	/** The classes whose objects are items in folders: view members other than folders. */
	private static boolean isItemClass(TypeDef t)
	{
		return t.isMember() && !t.table.equals("Folder");
	}

	private static boolean same(Object a, Object b)
	{
		if (a instanceof Wire.Time && b instanceof Wire.Time)
			return ((Wire.Time)a).oa == ((Wire.Time)b).oa;
		return Objects.deepEquals(a, b);
	}

	private void serverControl(int function)
	{
		ByteBuffer f = buffer();
		f.putInt(-1);
		putString(f, "ControlFunction");
		f.put((byte)1).putInt(function);
		publish("ServerControl", record("", 0, 0, new byte[][] {bytes(f)}));
	}

	/**
	 * Answers the SDK's cache agent discovery: a request on MPXCacheAgent/InfoRequest gets the
	 * agent's address on MPXCacheAgent/Info, one on /MPXCacheAgent/InfoRequest over SmartSockets
	 * gets it on /MPXCacheAgent/Info there (a message of type 102 whose named fields are the
	 * map's entries, RootCA a char).
	 */
	synchronized void announceCacheAgent(String host, int port) throws JMSException
	{
		MessageConsumer requests = m_session.createConsumer(m_session.createTopic("MPXCacheAgent/InfoRequest"));
		requests.setMessageListener(m -> {
			try
			{
				synchronized (this)
				{
					boolean ss = m.getJMSDestination().toString().contains(SS_TOPIC_ROOT);
					MapMessage info = m_session.createMapMessage();
					info.setJMSType(Integer.toString(SS_MAP_MESSAGE));
					info.setString("GUIDs", m_repository);
					info.setString("Addresses", host);
					info.setString("HostName", host);
					info.setInt("Port", port);
					info.setObject("RootCA", ss ? (Object)Character.valueOf((char)0) : Boolean.FALSE);	// SSMBImpl reads a char, ActiveMQImpl a boolean
					m_session.createProducer(m_session.createTopic(ss ? ssTopic("MPXCacheAgent/Info") : "MPXCacheAgent/Info")).send(info);
				}
			}
			catch (JMSException e)
			{
				System.err.println("stand-in MPX: " + e);
			}
		});
		m_session.createConsumer(m_session.createTopic(ssTopic("MPXCacheAgent/InfoRequest"))).setMessageListener(requests.getMessageListener());
	}

	/** The fields of the named properties (all the object's properties if none are named) that have values. */
	private static byte[][] fields(Obj o, String... names)
	{
		List<byte[]> out = new ArrayList<>();
		for (PropDef p : o.type.props)
		{
			Object v = o.get(p.name);
			if (names.length > 0 && !Arrays.asList(names).contains(p.name) || v == null && names.length == 0)
				continue;
			ByteBuffer f = buffer();
			f.putInt(p.id);
			putString(f, p.name);
			if (!putValue(f, v))
				continue;
			out.add(bytes(f));
		}
		return out.toArray(new byte[0][]);
	}

	/** A value with its tag: 0 null, 1 int, 2 string, 3 double, 4 date-time, 5 boolean, 6 int array, 7 long; false for other values. */
	private static boolean putValue(ByteBuffer f, Object v)
	{
		if (v == null)
			f.put((byte)0);
		else if (v instanceof Integer)
			f.put((byte)1).putInt((Integer)v);
		else if (v instanceof String)
		{
			f.put((byte)2);
			putString(f, (String)v);
		}
		else if (v instanceof Double)
			f.put((byte)3).putDouble((Double)v);
		else if (v instanceof Wire.Time)
			f.put((byte)4).putDouble(((Wire.Time)v).oa);
		else if (v instanceof Boolean)
			f.put((byte)5).put((byte)((Boolean)v ? 1 : 0));
		else if (v instanceof int[])
		{
			f.put((byte)6).putInt(((int[])v).length);
			for (int i : (int[])v)
				f.putInt(i);
		}
		else if (v instanceof byte[] && ((byte[])v).length % 4 == 0)
			f.put((byte)6).putInt(((byte[])v).length / 4).put((byte[])v);	// as little-endian ints, which the client's binary properties turn back into the bytes
		else if (v instanceof Long)
			f.put((byte)7).putLong((Long)v);
		else
			return false;
		return true;
	}

	private static byte[] record(String verb, int classID, int objectID, byte[][] fields)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteBuffer head = buffer();
		head.putInt(1);
		putString(head, verb);
		putString(head, "");
		head.putInt(classID).putInt(objectID).putInt(fields.length);
		out.writeBytes(bytes(head));
		for (byte[] f : fields)
			out.writeBytes(f);
		return out.toByteArray();
	}

	private synchronized void publish(String subject, byte[] message)
	{
		try
		{
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(zipped))
			{
				gz.write(message);
			}
			byte[] body = zipped.toByteArray();
			if (!subject.equals("ServerControl"))
			{
				Cipher rc4 = Cipher.getInstance("ARCFOUR");
				// the RC4 key: the first 5 bytes of the MD5 of the "key" property (which a client may set), then zeros
				byte[] key = Arrays.copyOf(MessageDigest.getInstance("MD5").digest((byte[])properties.get("key")), 16);
				Arrays.fill(key, 5, 16, (byte)0);
				rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
				body = rc4.doFinal(body);
			}
			BytesMessage m = m_session.createBytesMessage();
			m.writeBytes(body);
			m_session.createProducer(m_session.createTopic("STEvent3/" + m_repository + "/" + subject)).send(m);
			StreamMessage ss = m_session.createStreamMessage();
			ss.setJMSType(Integer.toString(SS_BINARY_MESSAGE));
			ss.writeBytes(body);
			m_session.createProducer(m_session.createTopic(ssTopic("STEvent3/" + m_repository + "/" + subject))).send(ss);
		}
		catch (JMSException | IOException | GeneralSecurityException e)
		{
			System.err.println("stand-in MPX: could not publish on " + subject + ": " + e);
		}
	}

	/** The SmartSockets stand-in's topic of the subject "/" + subject. */
	private static String ssTopic(String subject)
	{
		return SS_TOPIC_ROOT + "." + subject.replace('/', '.');
	}

	private static ByteBuffer buffer()
	{
		return ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] bytes(ByteBuffer b)
	{
		byte[] out = new byte[b.position()];
		b.flip();
		b.get(out);
		return out;
	}

	private static void putString(ByteBuffer b, String s)
	{
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		b.putInt(bytes.length).put(bytes);
	}
}

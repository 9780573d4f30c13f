/*
 * Checks that Server.enableMPX subscribes to an embedded ActiveMQ broker and turns messages
 * published there into SDK events. An anonymous Server subclass answers isConnected,
 * getRepositoryID and getEventHandlerInfo itself, which supplies the transmitter key that
 * decryption needs. Two messages go to subjects built from "STEvent3/", the repository GUID and
 * the event kind. The class event is gzipped and then RC4-encrypted; the control event is only
 * gzipped. The test waits for the control listener, polls the message count, and in its finally
 * block closes the publisher, disables MPX and stops the broker.
 */
package com.cylavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylavan.events.ServerControlEvent;
import com.cylavan.events.ServerControlListener;
import com.cylavan.util.GUID;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.util.DestinationPathSeparatorBroker;
import org.junit.jupiter.api.Test;

/**
 * Server.enableMPX with a profile naming an embedded ActiveMQ broker: events published there in
 * the MPXEvent format reach the SDK (an encrypted class event its cache manager, a server control
 * event its ServerControlListener). No repository server: the Server answers its connection state,
 * repository ID and transmitter key itself.
 */
class MPXClientTest
{
	/**
	 * Returned by getRepositoryID and also put into the topic names, so the published subjects
	 * match what the SDK subscribes to.
	 */
	private static final GUID REPOSITORY = new GUID("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0");
	/**
	 * Stored under "key" in the event handler info and also used to derive the RC4 key, so sender
	 * and receiver agree.
	 */
	private static final byte[] TRANSMITTER_KEY = "transmitter key".getBytes(StandardCharsets.UTF_8);

	@Test
	void eventsPublishedOnTheBrokerReachTheSDK() throws Exception
	{
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// This ActiveMQ plugin maps "/" in destination names to the broker's own path separator,
		// so the slash-separated subjects act as hierarchical topics.
		broker.setPlugins(new BrokerPlugin[] { new DestinationPathSeparatorBroker() });
		// Port 0 lets the OS choose the port; the resulting URL serves both the publisher and the
		// profile.
		String url = broker.addConnector("tcp://127.0.0.1:0").getPublishableConnectString();
		broker.start();
		Server server = new Server("127.0.0.1", 1)
		{
			public boolean isConnected() { return true; }

			public GUID getRepositoryID() { return REPOSITORY; }

			public EventHandlerInfo getEventHandlerInfo(String name)
			{
				EventHandlerInfo info = new EventHandlerInfo(this, name, "");
				// Gives the info a fresh PropertyValues before the key is put into it.
				info.m_pv.setPropertyValues(new PropertyValues());
				info.m_pv.putProperty("key", TRANSMITTER_KEY);
				try
				{
					// m_bLoaded is set through reflection because it is not reachable directly, so
					// the info counts as already loaded.
					Field loaded = EventHandlerInfo.class.getDeclaredField("m_bLoaded");
					loaded.setAccessible(true);
					loaded.set(info, Boolean.TRUE);
				}
				catch (ReflectiveOperationException e)
				{
					// Wrapped as unchecked because the overridden method cannot throw a checked
					// exception.
					throw new IllegalStateException(e);
				}
				return info;
			}
		};
		// Counted down once serverStarted fires; the later await proves that the control event was
		// delivered.
		CountDownLatch started = new CountDownLatch(1);
		server.addServerControlListener(new ServerControlListener()
		{
			public void serverStopped(ServerControlEvent e) {}
			public void serverStarted(ServerControlEvent e) { started.countDown(); }
		});
		EventHandlerProfile profile = new EventHandlerProfile("Test", "embedded broker");
		profile.putProperty("server_names", url.replace("tcp://", "tcp:"));
		// Sending over JMS needs no start call on the connection; only receiving does.
		Connection publisher = new ActiveMQConnectionFactory(url).createConnection();
		try
		{
			server.enableMPX(profile);
			assertTrue(server.isMPXEnabled());
			Session session = publisher.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// Ends in "/" so that each event kind is appended directly.
			String base = "STEvent3/" + REPOSITORY.getCanonicalFormat() + "/";

			// A class event: gzipped, then RC4 with the first 5 bytes of the MD5 of the key.
			byte[] key = new byte[16];
			// Only the first five digest bytes are copied; the other eleven bytes of the 16-byte
			// key stay zero.
			System.arraycopy(MessageDigest.getInstance("MD5").digest(TRANSMITTER_KEY), 0, key, 0, 5);
			Cipher rc4 = Cipher.getInstance("ARCFOUR");
			rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
			// Encryption is applied after gzip, the reverse of the order in which the receiver
			// undoes them.
			publish(session, base + "Class", rc4.doFinal(gzip(record("Modify", 42, null))));
			// A server control event: gzipped only.
			publish(session, base + "ServerControl", gzip(record("", 0, "ControlFunction")));

			assertTrue(started.await(10, TimeUnit.SECONDS));
			// Polls up to 100 times at 100 ms (about 10 s) and stops as soon as the count is
			// nonzero, since messages arrive on the broker's thread.
			for (int i = 0; i < 100 && server.getMPXMessageCount() == 0; i++)
				Thread.sleep(100);
			// Exactly one: an extra counted message fails the test, just as a missing one does.
			assertEquals(1, server.getMPXMessageCount());
		}
		finally
		{
			// The publisher is closed first, then MPX is disabled, and the broker is stopped last,
			// after both clients are gone.
			publisher.close();
			server.disableMPX();
			broker.stop();
		}
	}

	private static void publish(Session session, String subject, byte[] body) throws Exception
	{
		BytesMessage message = session.createBytesMessage();
		message.writeBytes(body);
		// A new producer on a topic named by the subject for each message; it is not closed here
		// and goes when the session's connection closes.
		session.createProducer(session.createTopic(subject)).send(message);
	}

	/**
	 * One record in the MPXEvent message format; the named field, if any, is the int 1.
	 */
	private static byte[] record(String verb, int classID, String field)
	{
		// Little-endian, with 256 bytes, which is enough for these short records; longer strings
		// would throw BufferOverflowException.
		ByteBuffer out = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
		out.putInt(1);
		putString(out, verb);
		putString(out, "");
		// Class ID, an int 0, then the field count: 0 with no field, 1 with one.
		out.putInt(classID).putInt(0).putInt(field == null ? 0 : 1);
		if (field != null)
		{
			out.putInt(-1);
			putString(out, field);
			out.put((byte) 1).putInt(1);
		}
		// position is the count of bytes written, and flip limits the read to exactly them. For
		// record("", 0, "ControlFunction") that is 12 + 12 + 4 + 19 + 1 + 4 = 52 bytes.
		byte[] bytes = new byte[out.position()];
		out.flip().get(bytes);
		return bytes;
	}

	private static void putString(ByteBuffer out, String s)
	{
		// The length prefix counts UTF-8 bytes, not characters.
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		out.putInt(bytes.length).put(bytes);
	}

	private static byte[] gzip(byte[] bytes) throws Exception
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Closing the stream writes the gzip trailer, so toByteArray has to come after the try
		// block.
		try (GZIPOutputStream zip = new GZIPOutputStream(buffer))
		{
			zip.write(bytes);
		}
		return buffer.toByteArray();
	}
}

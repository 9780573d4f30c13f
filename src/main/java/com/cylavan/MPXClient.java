package com.cylavan;

import com.cylavan.exceptions.MPXException;
import com.cylavan.util.Assert;
import com.cylavan.util.GUID;
import com.cylavan.util.MD5;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

abstract class MPXClient {
	// Data members
	private String m_strSubjectBase;
	private String m_strServerSubject;
	private MPXMessageBroker m_broker;
	private Server m_server;

	private int m_nCurrentState; //  Internal use
	private boolean m_bIsOnLine; //  Availability of the transmitter
	private boolean m_bDecompressMsgs;
	private boolean m_bUseViewSpecMsgs;

	private Hashtable m_viewIDToCallbackMap;
	private Hashtable m_viewIDToSubjectMap;
	private Hashtable m_viewIDToRefCountMap;
	private Hashtable m_viewIDToCBHandleMap;

	private Vector m_globalCallbackList;
	private Vector m_globalSubjectList;
	private Vector m_globalCBHandleList;

	// Constants used to refer to the MPXClient's internal states
	protected final static int UNINITIALIZED = 0;
	protected final static int DISABLED = 1;
	protected final static int PAUSED = 2;
	protected final static int RUNNING = 3;

	/**
		Decompresses a gzipped message.

		@param buffer the buffer containing the compressed message
	 */
	private static byte[] decompressMessage(byte[] buffer) throws IOException
	{
		ByteArrayOutputStream out = null;
		ByteArrayInputStream in = null;
		GZIPInputStream zipIn = null;

		// Read the gzipped data into an input stream
		in = new ByteArrayInputStream(buffer);

		// Copy the gunzipped data into an output stream
		out = new ByteArrayOutputStream();
		zipIn = null;
		try
		{
			zipIn = new GZIPInputStream(in);

			byte[] buf = new byte[4096];
			int n = zipIn.read(buf);
			while (n > 0)
			{
				out.write(buf, 0, n);
				n = zipIn.read(buf);
			}
		}
		finally
		{
			if (zipIn != null)
			{
				zipIn.close();
			}
		}

		// Return the gunzipped data
		return out.toByteArray();
	}

	// String constants
	private static final String CLIENT_SUBJECT_BASE = "/STEvent";
	private static final String SERVER_SUBJECT_BASE = "/StarbaseServer_";

	public MPXClient(String strSubject, Server server, EventHandlerProfile profile) throws MPXException
	{
		//  Assert stSubject value is as expected
		if (!strSubject.startsWith(CLIENT_SUBJECT_BASE))
			Assert.internalError("MPXClient.MPXClient(), 1. strSubject=" + strSubject);
		if (!strSubject.endsWith("/"))
			Assert.internalError("MPXClient.MPXClient(), 2. strSubject=" + strSubject);

		m_viewIDToCallbackMap = new Hashtable(); //  map from ViewID to process callback list
		m_viewIDToSubjectMap = new Hashtable(); //  map from ViewID to process subject strSubject list
		m_viewIDToRefCountMap = new Hashtable();
		m_viewIDToCBHandleMap = new Hashtable();

		m_globalCallbackList = new Vector(); //  Generic callback list for processing msgs
		m_globalSubjectList = new Vector(); //  List of subjects referenced
		//  in the generic callback list

		// Initialize members variables
		m_server = server;
		m_strSubjectBase = strSubject;
		m_strServerSubject = getServerSubject(m_server);
		m_bDecompressMsgs = true;
		m_bUseViewSpecMsgs = true; // always
		addGlobalMPXMessageCbs(!m_bUseViewSpecMsgs);

		// Derive the message encryption key from the server
		setEncryptionKey(getStServer());

		//  Connect to the MPX message broker if a connection does not already exist
		//  Connect() increases ReferenceCount on the message broker
		m_broker = MPXMessageBroker.connect(this, profile);

		m_nCurrentState = DISABLED;
		m_bIsOnLine = true;
	}

	private MessageBroker getServer()
	{
		return m_broker.getServer();
	}

	public EventHandlerProfile getProfile()
	{
		MPXMessageBroker broker = m_broker;
		if (broker != null)
			return (broker.getProfile());
		return null;
	}

	/**
	 *  Returns the characteristic per-repository MPX subject
	 */
	public static String getSubjectForRepository(Server server)
	{
		GUID repoID = server.getRepositoryID();

		return (CLIENT_SUBJECT_BASE + "3" + "/" + repoID.getCanonicalFormat() + "/");
	}

	/**
	 *  Returns the mpx subject whose subscription changes report whether
	 *  the server's event transmitter is online
	 */
	private static String getServerSubject(Server server)
	{
		GUID repoID = server.getRepositoryID();

		return (SERVER_SUBJECT_BASE + repoID.getCanonicalFormat());
	}

	//  The reference count changes are synchronized on the server connection
	//  so that they don't interleave with other state changes
	public void enableViewSpecificSubjects(int viewID) throws MPXException
	{
		if (viewID < 0)
			return;

		if (m_bUseViewSpecMsgs)
		{
			synchronized (getServer())
			{
				//  If this is first reference, then turn on new callbacks
				if (!haveCallbacksForView(viewID))
					addViewSpecificMPXMessageCBs(viewID);

				//  Mark another reference on top of the callout
				incrementCbRefCountForView(viewID);

				//  If we are started, subscribe and enable the callbacks now
				if (isStarted())
				{
					subscribeToViewSubjects(true, viewID);
					enableProcessCbsForView(true, viewID);
				}
			}
		}
	}

	public void disableViewSpecificSubjects(int viewID) throws MPXException
	{
		if (m_bUseViewSpecMsgs)
		{
			if (!haveCallbacksForView(viewID))
				return;

			synchronized (getServer())
			{
				//  If this is the last reference, then turn off callbacks
				decrementCbRefCountForView(viewID);
			}
		}
	}


	//  Registers the callback which handles server control messages.
	//  May be overridden in MPX client subclasses.
	protected void addGlobalMPXMessageCbs(boolean fAllowProxy)
	{
		addGlobalMPXMessageCb(new MPXcbEx(this), "ServerControl");
	}

	private static final class MPXcbEx implements MPXTextMessageCb
	{
		private final MPXClient m_client;

		MPXcbEx(final MPXClient client)
		{
			m_client = client;
		}

		public void handle(byte[] buffer, String strSubject)
		{
			try
			{
				//  Ignore messages once the broker has been disconnected
				if (m_client.m_broker.m_ssServer == null)
					return;

				MPXEvent.MPXMessage mpxMsg = new MPXEvent.MPXMessage(buffer, strSubject);

				for (int i = 0; i < mpxMsg.getDataLength(); i++)
				{
					MPXEvent.MPXServerControlEvent mpxSvrEvent = new MPXEvent.MPXServerControlEvent(m_client.getStServer().getServerCacheManager(), mpxMsg, i);
					m_client.handleMPXServerControlEvent(mpxSvrEvent);
				}
			}
			catch (MPXException e)
			{
				m_client.handleMPXException(e);
			}
		}
	}

	/**
	 *  Handles server control events, both those received on the server
	 *  control subject and changes in the transmitter's availability
	 */
	protected void handleMPXServerControlEvent(MPXEvent.MPXServerControlEvent event)
	{
		//  Control function 2 pauses the event transfer
		int nFunction = event.getControlFunction();
		switch (nFunction)
		{
			case 2:
				try
				{
					this.internalPause();
				}
				catch (MPXException ex)
				{
					handleMPXException(ex);
				}

				// Reset the encryption key
				setEncryptionKey(null);
				break;
		}
	}

	/**
	 *  Generic handler called within event delivery callbacks when an event
	 *  results in an exception
	 */
	protected boolean handleMPXException(MPXException e)
	{
		return false;
	}

	public void start() throws MPXException
	{
		setRunningState(RUNNING);
	}

	public boolean isStarted()
	{
		return (m_nCurrentState >= PAUSED);
	}

	public boolean isRunning()
	{
		return (m_bIsOnLine && (m_nCurrentState == RUNNING));
	}

	public void stop() throws MPXException
	{
		setRunningState(UNINITIALIZED);
	}

	public void ping() throws MPXException
	{
		MPXMessageBroker broker = m_broker;
		if (broker != null)
			broker.ping();
		else
			MPXEvent.throwNotConnectedException();

		if (!m_bIsOnLine)
			MPXEvent.throwEventTransmitterNotRespondingException();
	}

	//  Method used for setting the running state of the MPX client: variations
	//  on the isStarted flag. The possible settings are disabled, paused, and
	//  fully running, and running includes isStarted as well.
	private synchronized void setRunningState(int state) throws MPXException
	{
		//  If the current state is same as set state, then we are done.
		if (m_nCurrentState == state)
			return;

		//  Assert that we are not somehow going between being paused and
		//  unpaused without actually having an existing broker client
		if (m_nCurrentState <= UNINITIALIZED)
			Assert.internalError("MPXClient.setRunningState(), currentState=" + m_nCurrentState);

		if (m_broker == null)
			Assert.internalError("MPXClient.setRunningState(), broker=null");

		if (m_strSubjectBase == null || m_strSubjectBase.length() <= 0)
			Assert.internalError("MPXClient.setRunningState(), subject=null");

		if (m_nCurrentState < state)  //  if new state is more running than existing state...
		{
			//  Increase the running state to Paused, if the current control state
			//  is Disabled and new state is Paused or greater.
			if (m_nCurrentState == DISABLED && state >= PAUSED)
			{
				subscribeToAllSubjects(true);
				enablePausedStateCallbacks(true);
				m_nCurrentState = PAUSED;
			}

			//  Also, toggle off paused state if state is Paused and and new state
			//  requested is running.
			if (m_nCurrentState == PAUSED && state >= RUNNING)
				internalResume();
		}
		else  //  if new state is less running than existing state...
		{
			//  If state is Running get out of that now
			if (m_nCurrentState == RUNNING && state <= PAUSED)
				internalPause();

			//  Disable client if currently paused
			if (m_nCurrentState == PAUSED && state <= DISABLED)
			{
				enablePausedStateCallbacks(false);
				subscribeToAllSubjects(false);
				m_nCurrentState = DISABLED;
			}

			//  Complete lockdown: disconnect from the agent, free up
			//  broker client, and set flags to undefined
			if (m_nCurrentState == DISABLED && state <= UNINITIALIZED)
				shutdown();
		}
	}

	private synchronized void internalPause() throws MPXException
	{
		enableRunningStateCallbacks(false);
		m_nCurrentState = PAUSED;
	}

	private synchronized void internalResume() throws MPXException
	{
		enableRunningStateCallbacks(true);
		m_nCurrentState = RUNNING;
	}

	private void subscribeToAllSubjects(boolean fTurnOn) throws MPXException
	{
		MessageBroker ssServer = getServer();
		if (ssServer == null)
			return;

		if (!fTurnOn)
			ssServer.setNotifySubjectSubscribeChange(m_strServerSubject, false);

		ssServer.setSubjectSubscribe(m_globalSubjectList, fTurnOn);

		Object[] keys = m_viewIDToCallbackMap.keySet().toArray(new Object[m_viewIDToCallbackMap.size()]);

		for (int i = 0; i < keys.length; i++)
			subscribeToViewSubjects(fTurnOn, ((Integer)keys[i]).intValue());

		if (fTurnOn)
			ssServer.setNotifySubjectSubscribeChange(m_strServerSubject, true);
	}

	private void subscribeToViewSubjects(boolean fTurnOn, int viewID) throws MPXException
	{
		MessageBroker ssServer = getServer();
		if (ssServer == null)
			return;

		Vector subjectList = (Vector) m_viewIDToSubjectMap.get(new Integer(viewID));
		if (subjectList != null)
			ssServer.setSubjectSubscribe(subjectList, fTurnOn);
	}

	private void enablePausedStateCallbacks(boolean fTurnOn) throws MPXException
	{
		//  Enable the server error callback
		if (fTurnOn)
			enableErrorCb(true);

		this.enableSubjectSubscribeStatusCb(fTurnOn);

		//  Disable the server error callback
		if (fTurnOn == false)
			enableErrorCb(false);
	}

	private void enableRunningStateCallbacks(boolean fTurnOn) throws MPXException
	{
		enableProcessCbs(fTurnOn);
	}

	private synchronized void shutdown() throws MPXException
	{
		if (m_nCurrentState > DISABLED)
			setRunningState(UNINITIALIZED);

		else if (m_nCurrentState == DISABLED)
		{
			if (m_broker == null)
				Assert.internalError("MPXClient.shutdown(), m_nCurrentState == DISABLED, m_broker == null");

			m_bIsOnLine = false;
			m_broker.disconnect(this);
			m_broker = null;
			m_nCurrentState = UNINITIALIZED;
		}

		//  Some error was encountered if this assert catches us
		if (m_nCurrentState != UNINITIALIZED)
			Assert.internalError("MPXClient.shutdown(),  m_nCurrentState=" + m_nCurrentState);

		if (m_broker != null)
			Assert.internalError("MPXClient.shutdown(), m_broker!=null");
	}

	/**
	 * Class to encapsulate the MPXMessageBroker, which maintains the client's
	 * connection to the MPX infrastructure and receipt of MPX messages
	 *
	 */
	private final static class MPXMessageBroker
	{
		private final static class RunnableEx implements Runnable
		{
			private final MPXMessageBroker m_broker;

			RunnableEx(final MPXMessageBroker broker)
			{
				m_broker = broker;
			}

			public void run()
			{
				while (true)
				{
					MessageBroker mb = m_broker.m_ssServer;
					if (mb == null)
						break;

					try
					{
						try
						{
							//  Wait while disconnected, then poll for messages
							if (!mb.isConnected())
								Thread.sleep(1000);

							mb.checkMessages(0.01);
							Thread.yield();
						}
						catch (Throwable t)
						{
							System.err.println(Thread.currentThread().getName() + ":");
							t.printStackTrace(System.err);
						}
					}
					catch (Exception e)
					{
					}
				}

				//  Clear the event thread from the broker
				m_broker.m_thread = null;
			}
		}

		/**
		 *  Create an MPXClient connection
		 */
		public static synchronized MPXMessageBroker connect(MPXClient client, EventHandlerProfile profile) throws MPXException
		{
			//  Obtain/create a broker based on the profile
			MPXMessageBroker broker = null;
			Object[] keys = m_brokers.keySet().toArray();
			for (int i = 0; i < keys.length; i++)
			{
				MPXMessageBroker b = (MPXMessageBroker) keys[i];
				if (profile.isEqualTo(b.m_profile))
				{
					broker = b;
					break;
				}
			}

			if (broker == null || broker.getServer() == null)
			{
				MessageBroker bfs = null;
				try
				{
					try
					{
						//  Create a new connection object for the broker, over JMS or SmartSockets
						bfs = isJMS(profile) ? new ActiveMQImpl() : new SSMBImpl();
					}
					catch (Throwable ex)
					{
						MPXEvent.throwConnectException(ex.getMessage());
					}
				}
				catch (Exception e)
				{
					MPXEvent.throwConnectException(e.getMessage());
				}

				if (broker == null)
				{
					broker = new MPXMessageBroker(bfs);
					m_brokers.put(broker, broker);
				}
				else if (broker.getServer() == null)
				{
					broker.m_References = new Hashtable();
					broker.m_ssServer = bfs;
				}

				broker.create(profile);
			}

			//  Add a client reference...
			broker.addRef(client);
			return broker;
		}

		/**
		 *  A profile whose "server_names" are "tcp:" URLs (after an optional "_random") names
		 *  a JMS broker, reached through ActiveMQImpl; any other names SmartSockets servers.
		 */
		private static boolean isJMS(EventHandlerProfile profile)
		{
			Object names = profile.getProperty("server_names");
			return names != null && names.toString().replaceFirst("^_random", "").startsWith("tcp:");
		}

		/**
		 * Returns a copy of the profile for the event handler connected to this broker.
		 */
		public EventHandlerProfile getProfile()
		{
			return m_profile.copy();
		}

		public void ping() throws MPXException
		{
			if (m_ssServer == null)
				MPXEvent.throwNotConnectedException();

			if (m_thread == null)  //  nothing running
				MPXEvent.throwMessageThreadException();
		}

		public synchronized void disconnect(MPXClient client)
		{
			if (release(client) == 0)
				m_brokers.remove(this);
		}

		public MessageBroker getServer()
		{
			return m_ssServer;
		}

		private static Hashtable m_brokers = new Hashtable();
		private EventHandlerProfile m_profile;
		private MessageBroker m_ssServer;
		private Thread m_thread;
		private Hashtable m_References = new Hashtable();

		protected synchronized void addRef(MPXClient client)
		{
			m_References.put(client, client);
		}

		protected synchronized int release(MPXClient client)
		{
			m_References.remove(client);
			if (m_References.size() == 0)
			{
				MessageBroker ss = m_ssServer;
				if (ss != null)
				{
					m_ssServer = null;
					while (m_thread != null)
						Thread.yield();

					try
					{
						ss.destroy();
					}
					catch (MPXException ignore)
					{
					}
				}

				m_profile = null;
			}
			return (m_References.size());
		}

		/**
		 * Constructs a broker around the given connection
		 */
		private MPXMessageBroker(MessageBroker ssBfsCallback)
		{
			m_ssServer = ssBfsCallback;
		}

		private void create(final EventHandlerProfile profile) throws MPXException
		{
			m_profile = profile;

			//  Set subject server options
			boolean flag = false;
			String[] properties = profile.getPropertyNames();
			for (int i = 0; i < properties.length; i++)
			{
				String name = properties[i];
				Object propObj = profile.getProperty(name);
				m_ssServer.setOption(name, propObj);
				if (name.equals("server_names") && propObj.toString().startsWith("pgm:"))
					flag = true;
			}

			//  Create the subject broker connection
			try
			{
				m_ssServer.create();
			}
			catch (MPXException e)
			{
				if (!flag)
					throw e;
				MPXEvent.throwMulticastNotSupportedException(); 
			}

			//  Start the daemon thread that polls for messages, one priority
			//  level above the current thread
			Thread thread = new Thread(new RunnableEx(this));
			thread.setDaemon(true);
			Thread current = Thread.currentThread();
			int nPriority = current.getPriority() + 1;
			int maxpriority = current.getThreadGroup().getMaxPriority();
			if (nPriority > maxpriority)
				nPriority = maxpriority;
			thread.setPriority(nPriority);
			thread.start();
			m_thread = thread;
		}
	}

	/**
	 *  Registers a callback for messages that are global in scope,
	 *  i.e. not associated with only a particular view.
	 */
	protected void addGlobalMPXMessageCb(MPXBinaryMessageCb messageCb, String Subject)
	{
		addGlobalProcessCb(new GlobalBinaryMessageHandler(this, messageCb), Subject);
	}

	private final static class GlobalBinaryMessageHandler implements MessageBroker.Handler
	{
		private final MPXBinaryMessageCb handler;
		private final MPXClient m_client;

		private GlobalBinaryMessageHandler(final MPXClient client, final MPXBinaryMessageCb handler)
		{
			this.handler = handler;
			m_client = client;
		}

		public void handle(MessageBroker.Message message)
		{
			try
			{
				//  Ignore messages once the broker has been disconnected
				if (m_client.m_broker.m_ssServer == null)
					return;

				byte[] inbuffer = message.getBytes();
				byte[] key = m_client.getEncryptionKey();
				RC4.Key skey = new RC4.Key(key);
				RC4.rc4(inbuffer, inbuffer.length, skey);
				if (m_client.m_bDecompressMsgs)
				{
					inbuffer = MPXClient.decompressMessage(inbuffer);
				}

				String strSubject = message.getSubject();
				handler.handle(inbuffer, strSubject);
			}
			catch (MPXException e)
			{
				m_client.handleMPXException(e);
			}
			catch (IOException e)
			{
			}
		}
	}

	protected void addGlobalMPXMessageCb(MPXTextMessageCb messageCb, String Subject)
	{
		addGlobalProcessCb(new GlobalTextMessageHandler(this, messageCb), Subject);
	}

	private final static class GlobalTextMessageHandler implements MessageBroker.Handler
	{
		private final MPXTextMessageCb handler;
		private final MPXClient m_client;

		private GlobalTextMessageHandler(final MPXClient client, final MPXTextMessageCb handler)
		{
			this.handler = handler;
			m_client = client;
		}

		public void handle(MessageBroker.Message message)
		{
			try
			{
				//  Ignore messages once the broker has been disconnected
				if (m_client.m_broker.m_ssServer == null)
					return;

				byte[] inbuffer = message.getBytes();
				if (m_client.m_bDecompressMsgs)
					inbuffer = MPXClient.decompressMessage(inbuffer);

				String strSubject = message.getSubject();
				handler.handle(inbuffer, strSubject);
			}
			catch (MPXException e)
			{
				m_client.handleMPXException(e);
			}
			catch (IOException e)
			{
			}
		}
	}

	private void addGlobalProcessCb(MessageBroker.Handler processCb, String strSubject)
	{
		if (m_globalCBHandleList != null)
			Assert.internalError("MPXClient.addProcessCb(), m_globalCBHandleList != null");

		strSubject = m_strSubjectBase + strSubject + "/...";
		m_globalCallbackList.add(processCb); //  Add to the vector list of generic callbacks
		m_globalSubjectList.add(strSubject); //  Add to the vector list of subjects
	}

	private void enableProcessCbs(boolean fTurnOn) throws MPXException
	{
		if (m_globalCallbackList.size() != m_globalSubjectList.size())
			Assert.internalError("MPXClient.enableProcessCbs(), m_globalCallbackList.size() != m_globalSubjectList.size(), m_globalCallbackList.size()=" + m_globalCallbackList.size() + ", m_globalSubjectList.size()=" + m_globalSubjectList.size());

		if (fTurnOn)
		{
			//  If the callbacks is already set, then nothing to do
			if (m_globalCBHandleList == null)
			{
				MessageBroker ssServer = getServer();
				if (ssServer != null)
				{
					m_globalCBHandleList = ssServer.register(m_globalSubjectList, m_globalCallbackList);
					if (m_globalCallbackList.size() != m_globalCBHandleList.size())
						Assert.internalError("MPXClient.enableProcessCbs(), m_globalCBHandleList == null, m_globalCallbackList.size()=" + m_globalCallbackList.size() + ", m_globalCBHandleList.size()=" + m_globalCBHandleList.size());
				}
			}
		}
		else
		{
			if (m_globalCBHandleList != null)
			{
				if (m_globalCallbackList.size() != m_globalCBHandleList.size())
					Assert.internalError("MPXClient.enableProcessCbs(), m_globalCBHandleList != null, m_globalCallbackList.size() != m_globalCBHandleList.size(), m_globalCallbackList.size()=" + m_globalCallbackList.size() + ", m_globalCBHandleList.size()=" + m_globalCBHandleList.size());

				MessageBroker ssServer = getServer();
				if (ssServer != null)
				{
					ssServer.unregister(m_globalCBHandleList);
					m_globalCBHandleList = null;
				}
			}
		}

		//  For each view that has callbacks, enable or disable them as well
		Object[] keys = m_viewIDToCallbackMap.keySet().toArray(new Object[m_viewIDToCallbackMap.size()]);
		for (int i = 0; i < keys.length; i++)
		{
			int viewID = ((Integer) keys[i]).intValue();
			enableProcessCbsForView(fTurnOn, viewID);
		}
	}

	private void enableProcessCbsForView(boolean fTurnOn, int viewID) throws MPXException
	{
		Integer viewIDKey = new Integer(viewID);
		Vector callbackList = (Vector) m_viewIDToCallbackMap.get(viewIDKey);
		Vector subjectList = (Vector) m_viewIDToSubjectMap.get(viewIDKey);
		Vector cbHandleList = (Vector) m_viewIDToCBHandleMap.get(viewIDKey);

		//  Integrity checks
		if (subjectList != null && callbackList != null)
			if (subjectList.size() != callbackList.size())
				Assert.internalError("MPXClient.enableProcessCbsForView(), subjectList.size() != callbackList.size(), subjectList.size()=" + subjectList.size() + ", callbackList.size=" + callbackList.size() + ", viewID=" + viewID);

		if (fTurnOn)
		{
			//  If the callbacks is already set, then nothing to do
			if ((cbHandleList == null) && (subjectList != null && callbackList != null))
			{
				cbHandleList = getServer().register(subjectList, callbackList);

				if (cbHandleList.size() != callbackList.size())
					Assert.internalError("MPXClient.enableProcessCbsForView(), cbHandleList.size() != callbackList.size(), cbHandleList.size()=" + cbHandleList.size() + ", callbackList.size()=" + callbackList.size() + ", viewID=" + viewID);

				m_viewIDToCBHandleMap.put(viewIDKey, cbHandleList);
			}
		}
		else if ((cbHandleList != null) && (callbackList != null))
		{
			//  Test integrity
			if (cbHandleList.size() != callbackList.size())
				Assert.internalError("MPXClient.enableProcessCbsForView() [2], cbHandleList.size() != callbackList.size(), cbHandleList.size()=" + cbHandleList.size() + ", callbackList.size()=" + callbackList.size() + ", viewID=" + viewID);

			//  Unregister all of the callbacks for this view
			getServer().unregister(cbHandleList);
			m_viewIDToCBHandleMap.remove(viewIDKey);
		}
	}

	//  Convenience functions used for managing view-specific callbacks
	private boolean haveCallbacksForView(int viewID)
	{
		return (m_viewIDToCallbackMap.get(new Integer(viewID)) != null);
	}

	private void incrementCbRefCountForView(int viewID)
	{
		Integer count = ((Integer) (m_viewIDToRefCountMap.get(new Integer(viewID))));
		if (count == null)
			m_viewIDToRefCountMap.put(new Integer(viewID), new Integer(1));
		else
			m_viewIDToRefCountMap.put(new Integer(viewID), new Integer(count.intValue() + 1));
	}

	private void decrementCbRefCountForView(int viewID)
	{
		Integer viewIDKey = new Integer(viewID);
		Integer count = (Integer) (m_viewIDToRefCountMap.get(viewIDKey));
		if (count == null)
			return;

		if (count.intValue() > 1)
			m_viewIDToRefCountMap.put(viewIDKey, new Integer(count.intValue() - 1));
		else
		{
			try
			{
				//  Turn off callbacks destroy associated objects
				subscribeToViewSubjects(false, viewID);
				enableProcessCbsForView(false, viewID);

				//  The callback handles must be gone after disabling
				if (m_viewIDToCBHandleMap.get(viewIDKey) != null)
					Assert.internalError("MPXClient.decrementCbRefCountForView(), m_viewIDToCbHandles.get(viewIDKey) != null, viewID=" + viewID);

				Vector callbackList = (Vector) m_viewIDToCallbackMap.get(viewIDKey);
				Vector subjectList = (Vector) m_viewIDToSubjectMap.get(viewIDKey);

				if (callbackList.size() != subjectList.size())
					Assert.internalError("MPXClient.decrementCbRefCountForView(), callbackList.size() != subjectList.size(), callbackList.size()=" + callbackList.size() + ", subjectList.size()=" + subjectList.size() + ", viewID=" + viewID);

				callbackList.clear();
				subjectList.clear();

				m_viewIDToCallbackMap.remove(viewIDKey);
				m_viewIDToSubjectMap.remove(viewIDKey);
				m_viewIDToRefCountMap.remove(viewIDKey);
			}
			catch (MPXException e)
			{
				handleMPXException(e);
			}
		}
	}

	//  Overridden in subclasses to register the callbacks for a view
	protected void addViewSpecificMPXMessageCBs(int viewID)
	{
	}

	protected void addViewMPXMessageCb(MPXBinaryMessageCb messageCb, String strSubject, int viewID)
	{
		addViewProcessCb(new ViewBinaryMessageHandler(this, messageCb), strSubject, viewID);
	}

	private final static class ViewBinaryMessageHandler implements MessageBroker.Handler
	{
		private final MPXBinaryMessageCb handler;
		private final MPXClient m_client;

		private ViewBinaryMessageHandler(MPXClient client, MPXBinaryMessageCb handler)
		{
			this.handler = handler;
			m_client = client;
		}

		public void handle(MessageBroker.Message message)
		{
			try
			{
				//  Ignore messages once the broker has been disconnected
				if (m_client.m_broker.m_ssServer == null)
					return;

				byte[] inbuffer = message.getBytes();
				byte[] key = m_client.getEncryptionKey();
				RC4.Key skey = new RC4.Key(key);
				RC4.rc4(inbuffer, inbuffer.length, skey);
				if (m_client.m_bDecompressMsgs)
					inbuffer = MPXClient.decompressMessage(inbuffer);

				String strSubject = message.getSubject();
				handler.handle(inbuffer, strSubject);
			}
			catch (MPXException e)
			{
				m_client.handleMPXException(e);
			}
			catch (IOException e)
			{
			}
		}
	}

	private void addViewProcessCb(MessageBroker.Handler processCb, String strSubject, int viewID)
	{
		strSubject = m_strSubjectBase + strSubject + "/...";
		Integer viewIDKey = new Integer(viewID);
		Vector callbackList = null;
		Vector subjectList = null;

		//  Is this a new callback list or an existing one?
		callbackList = (Vector) m_viewIDToCallbackMap.get(viewIDKey);
		if (callbackList == null)
		{
			//  Check if view specific subject exists
			if (m_viewIDToSubjectMap.get(viewIDKey) != null)
				Assert.internalError("MPXClient.addViewProcessCb(), m_viewIDToSubjectMap.get(viewIDKey) != null");

			//  Add a new callback list for the view
			callbackList = new Vector();
			m_viewIDToCallbackMap.put(viewIDKey, callbackList);
			subjectList = new Vector();
			m_viewIDToSubjectMap.put(viewIDKey, subjectList);
		}
		else
		{
			subjectList = (Vector) m_viewIDToSubjectMap.get(viewIDKey);

			if (subjectList == null)
				Assert.internalError("MPXClient.addViewProcessCb(), m_viewIDToSubjectMap.get(viewIDKey) == null");

			if (subjectList.size() != callbackList.size())
				Assert.internalError("MPXClient.addViewProcessCb(), subjectList.size() != callbackList.size(), subjectList.size()=" + subjectList.size() + ", callbackList.size=" + callbackList.size() + ", viewID=" + viewID);
		}

		//  Add to the vector list of generic callbacks
		callbackList.add(processCb);

		//  Add to the vectorlist of subjects
		subjectList.add(strSubject);
	}

	private Object m_SubjectSubscribeCb = null; //  subject subscribe register object
	private Object m_errorCb; //  server error callback register object
	private byte[] m_encryptionKey;

	protected void enableSubjectSubscribeStatusCb(boolean fTurnOn) throws MPXException
	{
		MessageBroker ssServer = getServer();
		if (ssServer == null)
			return;

		if (fTurnOn)
		{
			if (m_SubjectSubscribeCb == null)
				m_SubjectSubscribeCb = ssServer.notifySubscribeChange(new SubjectSubscribeHandler(this));
		}
		else
		{
			if (m_SubjectSubscribeCb != null)
			{
				ssServer.unregister(m_SubjectSubscribeCb);
				m_SubjectSubscribeCb = null;
			}
		}
	}

	private static final class SubjectSubscribeHandler implements MessageBroker.Handler
	{
		private final MPXClient m_client;

		SubjectSubscribeHandler(final MPXClient client)
		{
			m_client = client;
		}

		public void handle(MessageBroker.Message message)
		{
			try
			{
				if (m_client.m_broker.m_ssServer != null)
					m_client.handleSubjectSubscribeMsg(message);
			}
			catch (MPXException e)
			{
				m_client.handleMPXException(e);
			}
		}
	}

	private void handleSubjectSubscribeMsg(MessageBroker.Message message) throws MPXException
	{
		String strChangedSubject = message.getString();

		//  Is it the subject associated with the server?
		if (m_strServerSubject.equals(strChangedSubject))
		{
			//  Parse the list of subscribed subjects, the online subject, and offline subject
			String[] subscribedSubjects = message.getStrings();
			String strOnline = message.getString();
			String strOffline = message.getString();

			//  Is the server now reporting an online state?
			boolean fIsOnLine = false;
			if (strChangedSubject.equals(strOnline))
				fIsOnLine = true;
			else if (strChangedSubject.equals(strOffline))
				fIsOnLine = false;
			else
			{
				for (int i = 0; i < subscribedSubjects.length; ++i)
				{
					if (strChangedSubject.equals(subscribedSubjects[i]))
					{
						fIsOnLine = true;
						break;
					}
				}
			}

			//  If the state has changed, then call the appropriate function
			if (fIsOnLine != m_bIsOnLine)
			{
				if (fIsOnLine)
					onTransmitterOnline();
				else
					onTransmitterOffline();
			}
		}
	}

	private void onTransmitterOnline()
	{
		m_bIsOnLine = true;
		handleMPXServerControlEvent(new MPXEvent.MPXServerControlEvent(11));
	}

	private void onTransmitterOffline()
	{
		m_bIsOnLine = false;
		handleMPXServerControlEvent(new MPXEvent.MPXServerControlEvent(12));
	}

	protected void enableErrorCb(boolean fTurnOn) throws MPXException
	{
		MessageBroker ssServer = getServer();
		if (ssServer == null)
			return;

		if (fTurnOn)
		{
			if (m_errorCb == null)
				m_errorCb = ssServer.registerErrorHandler(new ConnectionErrorHandler(this));
		}
		else
		{
			if (m_errorCb != null)
			{
				ssServer.unregisterErrorHandler(m_errorCb);
				m_errorCb = null;
			}
		}
	}

	private final static class ConnectionErrorHandler implements MessageBroker.ErrorHandler
	{
		private final MPXClient m_client;

		ConnectionErrorHandler(final MPXClient client)
		{
			m_client = client;
		}

		public void handle(int error, String subject)
		{
			if (m_client.m_broker.m_ssServer != null)
				m_client.handleFatalConnectionError(error, subject);
		}
	}

	/**
	 *  Handle fatal connection errors by marking the transmitter offline; a
	 *  resumed JMS transport marks it online again.
	 *  Called from the server error callback.
	 */
	private void handleFatalConnectionError(int error, String subject)
	{
		if (error == ActiveMQImpl.TRANSPORT_RESUMED)
			onTransmitterOnline();
		else
			onTransmitterOffline();
	}

	/**
	 * Returns the encryption key for this client
	 */
	protected byte[] getEncryptionKey()
	{
		if (m_encryptionKey == null)
			Assert.internalError("MPXClient.getEncryptionKey(), m_encryptionKey == null");

		return m_encryptionKey;
	}

	/**
	 * Sets the encryption key for this client
	 */
	protected void setEncryptionKey(Server server)
	{
		if (server != null)
			m_encryptionKey = getMPXKey(server);
		else
			m_encryptionKey = null;
	}

	private byte[] getMPXKey(Server server)
	{
		// Derive the key used for decrypting MPX messages: a 16 byte array holding
		// the first 5 bytes of the MD5 digest of the transmitter's key
		byte[] mpx_key = (byte[]) server.getEventHandlerInfo(server.getMPXTransmitterName()).getProperty("key");
		MD5 md5 = new MD5();
		md5.computeBufferMD5(mpx_key);
		byte[] key = new byte[16];
		byte[] dig = md5.getData();
		for (int i = 0; i < 5; i++)
		{
			key[i] = dig[i];
		}

		return key;
	}

	// Get the requested event handler's properties and values
	static PropertyValues getEventProperties(Server server, String eventName, String[] propertyNames)
	{
		CmdGetEventHandlerProps command = null;
		command = new CmdGetEventHandlerProps(server, eventName, propertyNames);
		command.execute();

		return command.getPropertyValues();
	}

	private static final class CmdGetEventHandlerProps extends CmdMacroServerCommand
	{
		private String[] m_props;
		private String m_name;
		private PropertyValues m_propertyValues;

		public CmdGetEventHandlerProps(Server server, String eventName, String[] propertyNames)
		{
			super(server, 0);
			m_name = eventName;
			m_props = propertyNames;
		}

		public boolean isRetrySupported()
		{
			return true;
		}

		public PropertyValues getPropertyValues()
		{
			return m_propertyValues;
		}

		public void push(Command command) throws IOException
		{
			command.writeString(m_name);
			command.writeStringArray(m_props);
		}

		public void pop(Command command) throws IOException
		{
			m_propertyValues = new PropertyValues();
			m_propertyValues.readGuts(command);
		}

		private final CommandRoute m_route = new CommandRoute(m_commandRouteFlag, // route
		0, // force
		103, // command
		"SRVR_COMMAND_GET_EVENT_HANDLER_PROPERTIES");
		CommandRoute getCommandRoute()
		{
			return m_route;
		}
	}

	// Get the Server associated with this client
	public Server getStServer()
	{
		return m_server;
	}

	//  Function for receiving responses from cache agent information queries
	protected Object registerAutoLocateCb(Vector autoLocateCAList) throws MPXException
	{
		return getServer().register(CACHEAGENT_INFO_BROADCAST, new CacheAgentBroadcastHandler(this, autoLocateCAList));
	}

	private final static class CacheAgentBroadcastHandler implements MessageBroker.Handler
	{
		private final Vector result;
		private final MPXClient m_client;

		private CacheAgentBroadcastHandler(final MPXClient client, final Vector autoLocateCAList)
		{
			result = autoLocateCAList;
			m_client = client;
		}

		public void handle(MessageBroker.Message message)
		{
			try
			{
				if (m_client.m_broker.m_ssServer != null)
					m_client.handleCacheAgentBroadcastMessage(message, result);
			}
			catch (MPXException e)
			{
				m_client.handleMPXException(e);
			}
		}
	}

	protected void unregisterAutoLocateCb(Object cbObject) throws MPXException
	{
		getServer().unregister(cbObject);
	}

//  MPX Cache Agent Automatic Discovery:
	public Vector findCacheAgents(Server server) throws MPXException
	{
		//  Parameters pertinent to MPX
		MessageBroker ssServer = getServer();
		Vector autoLocateCAList = new Vector(); // List of responding cache agents
		Object mpxCallbackObject = null; // Registration associated with the response broadcast callback

		try
		{
			synchronized (ssServer) // current MessageBroker
			{
				// Subscribe to cache agent broadcasts
				ssServer.setSubjectSubscribe(CACHEAGENT_INFO_BROADCAST, true);

				//  Get the registration object
				mpxCallbackObject = registerAutoLocateCb(autoLocateCAList);

				//  Send a broadcast cache agent query
				ssServer.sendTextMessage(server.getRepositoryID().toString(), CACHEAGENT_INFO_REQUEST);
			}

			long dwCurrentTime = System.currentTimeMillis();
			long dwEndTime = dwCurrentTime + RECEIVE_TIMEOUT_SECS * 1000;

			//  Wait for the responses until the timeout has passed
			while (dwCurrentTime < dwEndTime)
			{
				long dwSleepTime = dwEndTime - dwCurrentTime;

				try
				{
					Thread.sleep(dwSleepTime);
				}
				catch (InterruptedException ie)
				{
				}

				dwCurrentTime = System.currentTimeMillis();
			}
		}
		//  UnSubscribe to cache agent broadcasts, in case somebody else binds to
		//  this subject
		finally
		{
			synchronized (ssServer) // current MessageBroker
			{
				ssServer.setSubjectSubscribe(CACHEAGENT_INFO_BROADCAST, false);

				//  Unregister from this callback, if it was previously registered
				if (mpxCallbackObject != null)
					unregisterAutoLocateCb(mpxCallbackObject);
			}
		}
		return autoLocateCAList;
	}

	// Message property names
	private static final String CAADDRESS_FIELD = "Addresses";
	private static final String CAGUIDS_FIELD = "GUIDs";
	private static final String CAHOSTNAME_FIELD = "HostName";
	private static final String CAPORT_FIELD = "Port";
	private static final String CAROOTCA_FIELD = "RootCA";

	// Message ID
	private static final int MAPMESSAGE = 102;

	// Subject strings
	private static final String CACHEAGENT_INFO_REQUEST = "/MPXCacheAgent/InfoRequest";
	private static final String CACHEAGENT_INFO_BROADCAST = "/MPXCacheAgent/Info";
	private static final int RECEIVE_TIMEOUT_SECS = 2;

	private void handleCacheAgentBroadcastMessage(MessageBroker.Message mpxMessage, Vector autoLocateCAList) throws MPXException
	{
		if (mpxMessage.getID() != MAPMESSAGE)
			return;

		if (!mpxMessage.hasValue(CAGUIDS_FIELD))
			return;

		// Extract the cache agent information from the message fields
		String strGUIDs = mpxMessage.getStringValue(CAGUIDS_FIELD);
		Server server = getStServer();
		GUID repoID = (server.hasRepositoryID()) ? server.getRepositoryID() : null;

		if (repoID != null && strGUIDs.toLowerCase().indexOf(repoID.toString().toLowerCase()) == -1)
			return;

		String[] astrGUIDs = split(strGUIDs, ",");

		String strAddresses = mpxMessage.getStringValue(CAADDRESS_FIELD);
		String strHostName = mpxMessage.getStringValue(CAHOSTNAME_FIELD);
		int nPort = mpxMessage.getIntegerValue(CAPORT_FIELD);
		boolean fRootCA = false;
		if (mpxMessage.getCharValue(CAROOTCA_FIELD) != 0)
			fRootCA = true;

		String[] astrAddresses = split(strAddresses, ",");

		for (int i = 0; i < astrAddresses.length; i++)
			autoLocateCAList.add(new CacheAgentInfo(astrAddresses[i], astrGUIDs, strHostName, nPort, fRootCA));
	}

	public static String[] split(String str, String delim)
	{
		Vector result = new Vector();
		while (str.length() > 0)
		{
			int pos = str.indexOf(delim);
			if (pos < 0)
			{
				result.addElement(str.trim());
				break;
			}

			String val = str.substring(0, pos);
			if (val.length() > 0)
				result.addElement(val.trim());

			str = str.substring(pos + delim.length());
		}

		return (String[]) result.toArray(new String[result.size()]);
	}

	//
	//   Callback interfaces
	//

	/**
	 * Interface for a message callback that takes a byte array
	 */
	interface MPXBinaryMessageCb
	{
		void handle(byte[] inbuffer, String strSubject);
	}

	/**
	 * Interface for a callback for text messages
	 */
	interface MPXTextMessageCb
	{
		void handle(byte[] inbuffer, String strSubject);
	}
}

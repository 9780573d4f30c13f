package com.cylavan;
import com.cylavan.events.GroupListener;
import com.cylavan.events.MPXStatusListener;
import com.cylavan.events.ProjectListener;
import com.cylavan.events.ServerControlListener;
import com.cylavan.events.TypeListener;
import com.cylavan.events.TypedResourceListener;
import com.cylavan.events.UserListener;
import com.cylavan.exceptions.CommandAbortedException;
import com.cylavan.exceptions.MPXException;
import com.cylavan.exceptions.ServerException;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.GUID;
import com.cylavan.util.MD5;
import java.io.IOException;

public class Server
{

	private volatile Server_CacheManager m_serverCacheManager;
	private TypeCollection m_types;
	private Thread m_handleEventsThread;
	private boolean m_bHandleEvents;
	private volatile MPXStatus_Marshaler m_MPXStatusMarshaler;
	private volatile ServerControlEvent_Marshaler m_serverControlEventMarshaler;
	private volatile Type.TypeEvent_Marshaler m_typeEventMarshaler;
	private volatile UserEvent_Marshaler m_userEventMarshaler;
	private volatile Project.ProjectEvent_Marshaler m_projectEventMarshaler;
	private volatile GroupEvent_Marshaler m_groupEventMarshaler;
	private static Thread m_keepAliveThread;
	private static KeepAlive m_keepAliveRunner;
	private int m_nKeepAliveMinutes;
	int m_nInactivityTimeout;
	private int m_nTransactionID;
	private int m_interlockedIncrement;
	private String m_serverFetchPropertyName;
	private int m_nProgressSoFar;
	private int m_nProgressExpected;


	private static final class CmdTransactionBegin extends CmdMacroSecureServerCommand
	{

		/**
		 * Stays -1 until pop() reads the server's reply; beginTransaction() uses -1 to decide
		 * whether an aborted begin still needs a rollback.
		 */
		private int m_nTransactionID = -1;

		public CmdTransactionBegin( Server connection)
		{
			super(connection, true);
		}

		
		public int getTransactionID()
		{
			return m_nTransactionID;
		}


		
		public boolean isRetrySupported()
		{
			return false;
		}


		
		public void push( Command command) throws IOException
		{
			// The request carries the connection's command time and then two zero ints.
			command.writeTime(command.getServer().useConnection().getCommandTime());
			command.writeInt(0);
			command.writeInt(0);
		}

		
		public void pop( Command command) throws IOException
		{
			m_nTransactionID = command.readInt();
		}


		private static final CommandRoute m_route = new CommandRoute(1073741824, 0, 20, "SRVR_CMD_TRANSACTION_BEGIN");
		
		CommandRoute getCommandRoute()
		{
			return m_route;
		}
	}


	private static final class CmdTransactionCommit extends CmdMacroSecureServerCommand
	{

		private int m_nTransactionID;

		public CmdTransactionCommit( Server connection, int transactionID)
		{
			super(connection, true);
			m_nTransactionID = transactionID;
		}


		
		public boolean isRetrySupported()
		{
			return false;
		}

		
		public void push( Command command) throws IOException
		{
			command.writeInt(m_nTransactionID);
		}

		
		public void pop( Command command) throws IOException
		{
		
		}


		private static final CommandRoute m_route = new CommandRoute(1073741824, 0, 21, "SRVR_CMD_TRANSACTION_COMMIT");
		
		CommandRoute getCommandRoute()
		{
			return m_route;
		}

	}


	private static final class CmdTransactionRollback extends CmdMacroSecureServerCommand
	{

		private int m_nTransactionID;

		public CmdTransactionRollback( Server connection, int transactionID)
		{
			super(connection, true);
			m_nTransactionID = transactionID;
		}

		
		public boolean isRetrySupported()
		{
			return false;
		}

		
		public void push( Command command) throws IOException
		{
			command.writeInt(m_nTransactionID);
		}

		
		public void pop( Command command) throws IOException
		{
		
		}


		
		private static final CommandRoute m_route = new CommandRoute(1073741824, 0, 22, "SRVR_CMD_TRANSACTION_ROLLBACK");
		
		CommandRoute getCommandRoute()
		{
			return m_route;
		}

	}
		
	
	public void enableMPX() throws MPXException
	{
		// Needs a logged-on session. The profile named by the transmitter's "ClientDefault"
		// property is used; if the transmitter or that property is absent, this throws.
		if (!isConnected())
			throw new IllegalStateException(Res.getString("LOGON_REQUIRED"));

		EventHandlerInfo eventHandlerInfo = getEventHandlerInfo(getMPXTransmitterName());
   		if (eventHandlerInfo != null)
   		{   		    
    		String sDefaultProfileName = (String) eventHandlerInfo.getProperty("ClientDefault");
    		
    		if (sDefaultProfileName != null)
    			enableMPX(sDefaultProfileName);
    		else
    			MPXEvent.throwNoDefaultClientProfileException();
   		}
   		else
   			MPXEvent.throwNotInstalledException();
   		
   		
   		// Finding the cache agent is done only after MPX has been enabled.
   		if (getServerInfo().getAutoLocateCacheAgent())
   			getCurrentCacheAgent();
	}


	
	public void enableMPX(String sProfileName) throws MPXException
	{
   		EventHandlerInfo eventHandlerInfo = getEventHandlerInfo(getMPXTransmitterName());
   		if (eventHandlerInfo != null)
			{   		    
    		EventHandlerProfile profile = eventHandlerInfo.getProfile(sProfileName);
    		if (profile != null)
    			enableMPX(profile);
    		else
    			MPXEvent.throwNoSuchProfileException(sProfileName);
			}
   		else
   			MPXEvent.throwNotInstalledException();
	}


	
	public void enableMPX(EventHandlerProfile profile) throws MPXException
	{
		if (profile == null)
			Assert.nullArgument("EventHandlerProfile");
			
		getServerCacheManager().enableMPX(this, profile);
	}


	
	public boolean isMPXEnabled()
	{
		// A null cache manager reports MPX as disabled instead of creating one.
		if (null == m_serverCacheManager) {
			return false;
		} else {
		return getServerCacheManager().isMPXEnabled();
		}
	}

		
	
	public EventHandlerProfile getCurrentMPXProfile()
	{
		if (null == m_serverCacheManager) {
			return null;
		} else {
			return getServerCacheManager().getMPXProfile();
		}
	}
	

	
	public boolean isMPXResponding()
	{
		boolean bResponding = false;
		// Any MPXException counts as not responding; it is not passed on.
		try
		{
			pingMPXServer();
			bResponding = true;
		}
		catch (MPXException e)
		{
		}
		return bResponding;
	}


	
	public void pingMPXServer() throws MPXException
	{
		// Without a cache manager this throws a not-connected exception.
		if(null == m_serverCacheManager) {
			MPXEvent.throwNotConnectedException();
		}
		getServerCacheManager().pingMPXServer();
	}



	public void disableMPX()
	{
		if (null == m_serverCacheManager) {
			return;
		}
		getServerCacheManager().disableMPX();
	}


		
	public void addTypedResourceListener( TypedResourceListener listener, LiveObject container, TypeCollection typeFilter)
	{
		// A null listener or filter is ignored without error, but MPX must be enabled before a
		// listener can be added.
		if ((listener == null) || (typeFilter == null))
		return;

		if (!isMPXEnabled())
			throw new IllegalStateException(Res.getString("ENABLE_MPX_REQUIRED"));
		
		// A null container registers under ID -1 for every view of every project, enabling
		// view-specific subjects for each view.
		if (container == null)
		{
			getTypedResourceEvent_Marshaller().addListener(listener, null, -1, typeFilter);
			
			Project[] projects = getProjects();
			for (int i = 0; i < projects.length; ++i)
			{
			    Project project = projects[i];
			    
			    View[] views = project.getViews();
			    for (int k = 0; k < views.length; ++k)
				{
					int iID = ((View)views[k]).getID();
					getServerCacheManager().enableViewSpecificMPXSubjects(iID);
				}
			}			
		    return;
		}
		
		Type type = container.getType();			
		// Only views, folders and projects can act as containers.
		if ( (!(type instanceof View.Type)) &&
			(!(type instanceof Folder.Type)) &&
			(!(type instanceof Project.Type)) )
		{
			throw new IllegalArgumentException(Res.getString("INVALID_CONTAINER_TYPE_FMT"));
		}

		int iID = container.getID();
		getTypedResourceEvent_Marshaller().addListener(listener, type, iID, typeFilter);

		
		// View-specific subjects are enabled for the views the container covers: the view itself,
		// a folder's view, or all views of a project.
		if (container instanceof View)
			getServerCacheManager().enableViewSpecificMPXSubjects(iID);
		
		if (container instanceof Folder)
		{
			int iViewID = ((Folder)container).getView().getID();
			getServerCacheManager().enableViewSpecificMPXSubjects(iViewID);
		}
		
		if (container instanceof Project)
		{
		    View[] views = ((Project)container).getViews();
			for (int k = 0; k < views.length; ++k)
			{
				int iViewID = ((View)views[k]).getID();
			    getServerCacheManager().enableViewSpecificMPXSubjects(iViewID);
			}
		}
	}


	
	public void removeTypedResourceListener(TypedResourceListener listener, LiveObject container)
	{
		// Mirrors addTypedResourceListener(): a null container removes the ID -1 registration and
		// disables subjects on every view.
		if (container == null)
		{
		    getTypedResourceEvent_Marshaller().removeListener(listener, -1);
		    
		    Project[] projects = getProjects();
			for (int i = 0; i < projects.length; ++i)
			{
			    Project project = projects[i];
			    
			    View[] views = project.getViews();
			    for (int k = 0; k < views.length; ++k)
				{
					int iID = ((View)views[k]).getID();
					getServerCacheManager().disableViewSpecificMPXSubjects(iID);
				}
			}
		    return;
		}
		
		Type type = container.getType();
		int iID = container.getID();
		
		getTypedResourceEvent_Marshaller().removeListener(listener, iID);		
		
		
		// Views are found here by type name, not by instanceof as in addTypedResourceListener().
		if (type.getName().equals("View"))
			getServerCacheManager().disableViewSpecificMPXSubjects(iID);

		if (container instanceof Folder)
		{
			int iViewID = ((Folder)container).getView().getID();
			getServerCacheManager().disableViewSpecificMPXSubjects(iViewID);
		}
		
		if (container instanceof Project)
		{
		    View[] views = ((Project)container).getViews();
			for (int k = 0; k < views.length; ++k)
			{
				int iViewID = ((View)views[k]).getID();
			    getServerCacheManager().disableViewSpecificMPXSubjects(iViewID);
			}
		}

	}

	
	
	private TypedResource.TypedResourceEvent_Marshaller getTypedResourceEvent_Marshaller()
	{
		synchronized (this)
		{
			return getServerCacheManager().getTypedResourceEvent_Marshaller();
		}
	}
	
	
	
	public void handleEvents()
	{
		final Thread thisThread = Thread.currentThread();
		long sleepTime;
		synchronized (this)
		{
			if (m_handleEventsThread != null)
				throw new IllegalStateException(Res.getString("HANDLE_EVENTS_ALREADY_CALLED"));

			if (!isMPXEnabled())
				throw new IllegalStateException(Res.getString("ENABLE_MPX_REQUIRED"));
				
			if ( (null != m_serverCacheManager) && (null == m_serverCacheManager.m_eventQueue) )
				throw new IllegalStateException(Res.getString("EVANT_HANDLERS_REQUIRED"));
			
			final int DEFAULT_INTERVAL = 5;
			int check_interval;

			try
			{
				check_interval = getAdministration().getPublicConfiguration().getInactivityTimeout();

				// Wakes at half the configured timeout, rounded up and held to 1..10, taken as
				// minutes. A timeout of 7 gives 4, so sleepTime is 4 * 60 * 1000 = 240000 ms; 0 or
				// less, or a server error, falls back to 5 minutes.
				if (check_interval > 0)
				{
					check_interval = (check_interval + 1) / 2;

					if (check_interval < 1)
						check_interval = 1;
					if (check_interval > 10)
						check_interval = 10;
				}
				else
					check_interval = DEFAULT_INTERVAL;
			}
			catch (ServerException e)
			{
				check_interval = DEFAULT_INTERVAL;
			}
			sleepTime = check_interval * 60 * 1000;
			
			// Recording the owning thread lets interruptHandleEvents() wake its sleep and stops a
			// second caller from entering.
			m_handleEventsThread = thisThread;
			m_bHandleEvents = true; 
					
		}
		
		// Keep the connection alive until interruptHandleEvents() is called
		while (m_bHandleEvents)
		{
		    ping();

			try
			{
				Thread.sleep(sleepTime);
			}
			catch (InterruptedException e)
			{
			}
		}
		

		synchronized (this)
		{
			// Clears the state only if this thread still owns it.
			if (m_handleEventsThread == thisThread)
			{
				m_handleEventsThread = null;
				m_bHandleEvents = false;					
			}
		}
	}


	
	public void interruptHandleEvents()
	{
		synchronized (this)
		{
			if ((m_bHandleEvents) && (m_handleEventsThread != null))
			{
				m_bHandleEvents = false;
				m_handleEventsThread.interrupt();
			}
		}
	}
	
	
	
	public void addMPXStatusListener(MPXStatusListener listener)
	{
		getMPXStatusMarshaler().addListener(listener);
	}


	
	public void removeMPXStatusListener(MPXStatusListener listener)
	{
	    getMPXStatusMarshaler().removeListener(listener);
	}

	
	
	private MPXStatus_Marshaler getMPXStatusMarshaler()
	{
		// Double-checked lazy creation; the volatile field makes sure other threads see the
		// marshaler fully built. The other marshaler getters follow the same pattern.
		if (m_MPXStatusMarshaler == null)
		{
		    synchronized (this)
		    {
		        if (m_MPXStatusMarshaler == null)
			        m_MPXStatusMarshaler = new MPXStatus_Marshaler(this);
		    }
		}
		
		return m_MPXStatusMarshaler;
	}


	
	public void addServerControlListener(ServerControlListener listener)
	{
		if (listener == null)
		return;

		getServerControlEventMarshaler().addListener(listener);
	}


	
	public void removeServerControlListener(ServerControlListener listener)
	{
		getServerControlEventMarshaler().removeListener(listener);
	}

	
	
	ServerControlEvent_Marshaler getServerControlEventMarshaler()
	{
		if (m_serverControlEventMarshaler == null)
		{
		    synchronized (this)
		    {
		        if (m_serverControlEventMarshaler == null)
			    m_serverControlEventMarshaler = new ServerControlEvent_Marshaler(this);
		    }
		}

		return m_serverControlEventMarshaler;
	}

	
	
	public void addTypeListener(TypeListener listener)
	{
		if (listener == null)
			return;
		getTypeEventMarshaler().addListener(listener, null);
	}


	
	public void removeTypeListener(TypeListener listener)
	{
		getTypeEventMarshaler().removeListener(listener, null);
	}

	
	
	Type.TypeEvent_Marshaler getTypeEventMarshaler()
	{
		if (m_typeEventMarshaler == null)
		{
		    synchronized (this)
		    {
		        if (m_typeEventMarshaler == null)
			        m_typeEventMarshaler = new Type.TypeEvent_Marshaler(this);
		    }
		}

		return m_typeEventMarshaler;
	}

	public void addUserListener(UserListener listener)
	{
		if (listener == null)
			return;
		getUserEventMarshaler().addListener(listener);
	}


	
	public void removeUserListener(UserListener listener)
	{
		getUserEventMarshaler().removeListener(listener);
	}

	
	UserEvent_Marshaler getUserEventMarshaler()
	{
		if (m_userEventMarshaler == null)
		{
		    synchronized (this)
		    {
		        if (m_userEventMarshaler == null)
			        m_userEventMarshaler = new UserEvent_Marshaler(this);
		    }
		}
		
		return m_userEventMarshaler;
	}

	public void addProjectListener(ProjectListener listener)
	{
		if (listener == null)
			return;
		getProjectEventMarshaler().addListener(listener, null);
	}


	
	public void removeProjectListener(ProjectListener listener)
	{
	    if (listener == null)
	    	return;
		getProjectEventMarshaler().removeListener(listener, null);
	}

	
	Project.ProjectEvent_Marshaler getProjectEventMarshaler()
	{
		if (m_projectEventMarshaler == null)
		{
		    synchronized (this)
		    {
		        if (m_projectEventMarshaler == null)
			        m_projectEventMarshaler = new Project.ProjectEvent_Marshaler(this);
		    }
		}
		
		return m_projectEventMarshaler;
	}

	
	
	public void addGroupListener(GroupListener listener)
	{
		if (listener == null)
			return;
		getGroupEventMarshaler().addListener(listener);
	}


	
	public void removeGroupListener(GroupListener listener)
	{
		getGroupEventMarshaler().removeListener(listener);
	}

	
	
	GroupEvent_Marshaler getGroupEventMarshaler()
	{
		if (m_groupEventMarshaler == null)
		{
		    synchronized (this)
		    {
		        if (m_groupEventMarshaler == null)
			        m_groupEventMarshaler = new GroupEvent_Marshaler(this);
		    }
		}
		
		return m_groupEventMarshaler;
	}

	
	
	public boolean hasInactivityTimeout()
	{
		// -1 means the timeout has not been fetched yet. The server value is divided by 60 and
		// cached, e.g. 1800 becomes 30; any value under 60 becomes 0, which means no timeout. A
		// server error caches 5.
		if (m_nInactivityTimeout == -1)
		{
			try
			{
				m_nInactivityTimeout = getAdministration().getPublicConfiguration().getInactivityTimeout();
				m_nInactivityTimeout = m_nInactivityTimeout / 60;
			}
			catch (ServerException e)
			{
				m_nInactivityTimeout = 5;
			}
		}
		return (m_nInactivityTimeout > 0);
	}

	
	
	public int getKeepAliveInterval()
	{
	    // A value set through setKeepAliveInterval() of 1 or more is used as is.
	    int nKeepAliveInMinutes = m_nKeepAliveMinutes;
	    
	    if (nKeepAliveInMinutes < 1)
	    {
	    	nKeepAliveInMinutes = 5;
	    
	    	try
	    	{
	    		if (m_nInactivityTimeout == -1)
	    		{
	    			m_nInactivityTimeout = getAdministration().getPublicConfiguration().getInactivityTimeout();
	    			m_nInactivityTimeout = m_nInactivityTimeout / 60;
	    		}

	    		if (m_nInactivityTimeout > 0)
	    		{
		    		// Otherwise half the cached timeout, rounded up and held to 1..10 minutes: 30
		    		// gives 10 after clamping, 5 gives 3. With no positive timeout the default
		    		// stays 5.
		    		nKeepAliveInMinutes = (m_nInactivityTimeout + 1) / 2;
				if (nKeepAliveInMinutes < 1)
					nKeepAliveInMinutes = 1;
					if (nKeepAliveInMinutes > 10)
		    			nKeepAliveInMinutes = 10;
	    		}	    		
	    	}
	    	catch (ServerException e)
	    	{
	    		m_nInactivityTimeout = 5;
	    	}
	    }	
		
		return nKeepAliveInMinutes;
	}

	
	
	public void setKeepAliveInterval(int minutes)
	{
		m_nKeepAliveMinutes = minutes;		
		
		// The keep-alive thread and runner are static, so they are shared by every Server. A
		// running keep-alive is restarted so the new interval takes effect.
		if (isKeepAliveEnabled())
		{		
			synchronized (this)
			{
				if (m_keepAliveThread != null)
				{
					setKeepAlive(false);
					setKeepAlive(true);
				}
				                       
				if (m_keepAliveRunner != null)
					m_keepAliveRunner.startKeepAlive(this, m_nKeepAliveMinutes);
			}
		}
	}

	
	
	public boolean isKeepAliveEnabled()
	{
		return (m_keepAliveThread != null);
	}

	
	
	public synchronized void setKeepAlive(boolean bEnableKeepAlive)
	{
	    if (bEnableKeepAlive)
	    {
	        // Keep-alive starts only when the server has an inactivity timeout. The thread is a
	        // daemon, so it never keeps the JVM from exiting.
	        if (hasInactivityTimeout())
		        {
		            if (m_keepAliveRunner == null)
		            {
		                m_keepAliveRunner = new KeepAlive();
						m_keepAliveThread = new Thread(m_keepAliveRunner);
		                m_keepAliveThread.setDaemon(true);
		                m_keepAliveThread.start();
		            }

		            m_keepAliveRunner.startKeepAlive(this, getKeepAliveInterval());
		        }
	    }
	    else
	    {
	        if (m_keepAliveThread != null)
	        {
	            m_keepAliveRunner.stopKeepAlive(this);
	        // The shared thread is torn down only when the runner is not busy; otherwise it stays
	        // in place after this server stops.
	        if (!m_keepAliveRunner.isBusy())
		        	{
		        		m_keepAliveThread.interrupt();
		        		m_keepAliveThread = null;
		        		m_keepAliveRunner = null;
		        	}
	            }
	    }
	}


	
	// Transactions nest: only the outermost call talks to the server and locks the connection
	synchronized void beginTransaction()
	{	    
	    // Transactions nest through this counter; only the outermost call (counter at zero) sends
	    // the begin command, so a nested call only adds to the depth and shares the server
	    // transaction already open.
	    if (m_interlockedIncrement == 0)
	    {
	        Connection connection = useConnection();
	        
	        Throwable e = null;
	        CmdTransactionBegin cmd = null;
	        try
	        {
	        	connection.lock();
	            cmd = new CmdTransactionBegin(this);
	            cmd.execute();
	            
	            m_nTransactionID = cmd.getTransactionID();
	        }
	        catch (CommandAbortedException abortException)
	        {
	            e = abortException;

	            // An ID other than -1 means the server opened a transaction before the abort, so
	            // it must be rolled back, which also unlocks the connection; otherwise only the
	            // lock is released. Either way the ID is cleared, so isInTransaction() reports
	            // false.
	            m_nTransactionID = cmd.getTransactionID();
	            
	            if (m_nTransactionID != -1)
	            	rollbackTransaction();
	            else
	            	connection.unlock();

	            m_nTransactionID = 0;	            
	        }
	        catch (Throwable _e)
	        {
	            e = _e;
	            m_nTransactionID = 0;
	            connection.unlock();
	        }
	        
	        if (e instanceof CommandAbortedException)
	            throw (CommandAbortedException)e;
	        
	        // Any failure other than an abort reaches the caller wrapped as a protocol exception,
	        // with the connection already unlocked and the depth counter unchanged.
	        if (e != null)
				throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.getMessage(), e);
	    }
	    
	    ++m_interlockedIncrement;
	}
	

	
	synchronized void commitTransaction()
	{	    
	    // Calling commit with no transaction open throws rather than letting the depth counter go
	    // negative.
	    if (m_nTransactionID == 0)
	        throw new IllegalStateException(Res.getString("NOT_CURRENTLY_IN_TRANSACTION"));
	        
	    --m_interlockedIncrement;
	    
	    // Only the outermost commit reaches the server. Inner commits just lower the depth, so
	    // their work stays open until the last one commits.
	    if (m_interlockedIncrement == 0)
	    {
	        boolean bUnlockIncluded = false;
			try
			{
		        try
		        {
		            CmdTransactionCommit cmd = new CmdTransactionCommit(this, m_nTransactionID);
		            cmd.execute();
		        }
		        catch (Throwable e)
				{
					// rollbackTransaction() already unlocks the connection
					rollbackTransaction();
					// The flag keeps the finally block from unlocking a second time after the
					// rollback has already done so.
					bUnlockIncluded = true;
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				m_nTransactionID = 0;
				if (!bUnlockIncluded)
		            useConnection().unlock();
			}
	    }
	}

	
	
	synchronized void rollbackTransaction()
	{	
	    // A rollback at any depth ends the whole nested transaction; later commits from the inner
	    // levels then find no transaction open and throw.
	    m_interlockedIncrement = 0;
	    try
	    {
			try
			{
				CmdTransactionRollback cmd = new CmdTransactionRollback(this, m_nTransactionID);
			cmd.execute();
			}
			catch (RuntimeException e2)
			{
			}
			catch (Exception e)
			{
			}
	    }
	    finally
	    {
	    	// All errors are swallowed so the ID is always cleared and the connection unlock is
	    	// always tried, even when the rollback command fails.
	    	m_nTransactionID = 0;		
	    	try
	    	{
	    		useConnection().unlock();
	    	}
			catch (RuntimeException e3)
			{
			}
			catch (Exception e)
			{
			}
	    }
	}

	
	
	
	boolean isInTransaction()
	{
		// A transaction ID of 0 means no transaction is open.
		return (m_nTransactionID != 0);
	}

	
	void folderAddItem(Folder folder, Item item)
	{
		// Skips items the folder already holds, so no duplicates are added.
		if(! folder.findItem(item))
	    {
	        folder.addItem(item);
	    }
	}

	
	
	void setPropertyTriggersServerFetch(String propName)
	{
		m_serverFetchPropertyName = propName;
	}

	
	
	String getPropertyTriggersServerFetch()
	{
		return m_serverFetchPropertyName;
	}

	
	CacheRef newCacheRef (com.cylavan.Type.MetaData md)
	{
		return TypeCollection.newCacheRef(this, md);
	}
	
	
	GUID getComponentGUID(Type type)
	{
		return m_types.getComponentGUID(type);
	}
	
	
	int getComponentID(GUID componentGuid)
	{
		return m_types.getComponentID(componentGuid);
	}

	
	void initCommandProgress(int expected)
	{
		m_nProgressSoFar = 0;
		m_nProgressExpected = expected;
	}

	
	
	int incrementCommandProgress(int increment)
	{
		m_nProgressSoFar += increment;
	
	
		// Expected is raised so that progress never goes past it: expected 10, so far 8, adding 5
		// gives 13 for both.
		if(m_nProgressSoFar > m_nProgressExpected)
		{
			m_nProgressExpected = m_nProgressSoFar;
		}
		return m_nProgressSoFar;
	}

	
	
	int getCommandProgressSoFar()
	{
		return m_nProgressSoFar;
	}

	
	
	int getCommandProgressExpected()
	{
		return m_nProgressExpected;
	}

	
	
	void setReadOnly(com.cylavan.CylaVanCollection o, boolean bReadOnly)
	{
		o.setReadOnly(bReadOnly);
	}

	
	
	boolean save(CheckinManager checkInManager)
	{
		return Content.save(this, checkInManager);
	}

	
	
	boolean save(CheckinManager checkInManager, Content[] contents)
	{
		// A null checkin manager passes a null request array.
		return Content.save(this, checkInManager, checkInManager == null ? null : checkInManager.getCheckinRequestList().getRequestArray(), contents);
	}

	
	
	int getStatus(File file, FileWrapper fw) throws IOException
	{
		return file.getStatus(fw);
	}

	
	
	int getStatus(File file, MD5 md5)
	{
		return file.getStatus(md5).getID();
	}

	
	
	int getStatus(File file, long lastModifiedTime, DateTime creationTime)
	{
		return file.getStatus(lastModifiedTime, creationTime).getID();
	}

	
	
	
}

package com.cylavan;
import com.cylavan.util.Assert;
import com.cylavan.util.DotNotation;
import com.cylavan.util.GUID;
import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Vector;

public class Server {

	private static final String EMPTY = "";

	/**
	 * Must stay the one value setProtocol accepts, since initialize() assigns it without checking.
	 */
	private static final int m_defaultProtocol = 6;

	private final Application m_app;

	private GUID m_repositoryID;


	private String m_address;
	private String m_inetAddress;
	private int m_port;
	private Connection m_connection;
	private Session m_session;
	private ServerInfo m_serverInfo;
	private String m_ConnectMPXProfile;
	private Project_CacheRefCollection m_projects;
	private SupportedFeatures m_features;
	private CacheRefCollection m_users;
	private CacheRefCollection m_groups;
	private volatile Server_CacheManager m_serverCacheManager;
	private TypeCollection m_types;
	private Implementations m_impl;
	private LoginInfo m_loginInfo;
	private int m_atomicBehavior;
	private short m_revisionLevel;
	private String m_commandAPIRevision;
	private int m_compressionLevel;
	protected Hashtable m_cacheMissedProperties;
	private EncryptionAlgorithm m_algorithmID;
	private ServerAdministration m_admin;
	private Boolean m_mailAvailable;
	private int m_protocol;
	private Hashtable m_viewSessions;
	private boolean m_importMode;
	private ClientContext m_clientContext;
	private Hashtable m_eventHandlerInfos;
	private int[] m_productCodes;
	private Boolean m_createCheckinChangePackage;
	private Hashtable m_sessions;

	private void initialize() {
		m_revisionLevel = -1;
		m_commandAPIRevision = "1.0";
		m_compressionLevel = 0;
		m_cacheMissedProperties = new Hashtable();
		m_algorithmID = EncryptionAlgorithm.NULL;
		m_admin = new ServerAdministration(this);
		m_protocol = m_defaultProtocol;
		m_importMode = false;
		m_clientContext = new ClientContext();
		m_productCodes = new int[0];
		m_eventHandlerInfos = null;
		// Both tables start small: capacity 2, rehashing at half full.
		m_userToViewSessionTable = new Hashtable(2, 0.5F);
		m_sessions = new Hashtable(2, 0.5F);
		m_nInactivityTimeout = -1;
		m_viewSessions = new Hashtable();
	}

	public static final class Session {
		Session(Server server, GUID id, int userID)
		{
		    m_server = server;
		    m_clientID = id;
		    m_userID = userID;
		}

		public GUID getID() {
			return m_clientID;
		}

		public User getUser() {
			return m_server.findUser(m_userID);
		}

		int getUserID() {
			return m_userID;
		}

		public String toString() {
			StringBuffer s = new StringBuffer(200);
			s.append("Server session: ID=");
			s.append(getID());
			s.append(", UserID=");
			s.append(m_userID);
			return s.toString();
		}

		private Server m_server;
		private GUID m_clientID;
		private int m_userID;
	}

	public Server(String servername) {
		this(null, servername);
	}

	/**
	 * initialize() must run first. It sets the defaults and tables that initialize(info) and later
	 * calls rely on, and initialize(info) then overwrites protocol, encryption and compression.
	 * The application's client context replaces the default only when it is non-null.
	 */
	protected Server(Application app, String servername) {
		if (servername == null)
			Assert.nullArgument("String", "servername");
		initialize();
		m_app = (app != null? app : getDefaultApp());
		ServerInfo serverInfo = m_app.resolveServerInfo(servername);
		initialize(serverInfo);
		if (m_app.getClientContext() != null)
			m_clientContext = m_app.getClientContext();
	}

	private static Application getDefaultApp() {
		return new Application();
	}

	private User createMockUser(int userID) {
	    User.User_Data  userData = createMockUserData(userID);
	    User    mockUser = new User(this, userData);
	    mockUser.setIsMockUser(true);

	    return mockUser;
	}

	private User.User_Data createMockUserData(int userID) {
        // The mock user carries only the user ID; all other values are empty.
       User.User_Data   user_data = new User.User_Data(
            userID,
            null,
            false,
            null
        );

        return user_data;
	}

	public Server(String servername, int port) {
		this(null, servername, port);
	}

	protected Server(Application app, String servername, int port) {
		this(app, newServerInfo(servername, port));
	}

	private static ServerInfo newServerInfo(String servername, int port) {
		ServerInfo info = new ServerInfo();
		info.setHost(servername);
		info.setPort(port);
		return info;
	}

	public Server(ServerInfo info) {
		this(null, info);
	}

	protected Server(Application app, ServerInfo info) {
		if (info == null)
			Assert.nullArgument("ServerInfo");
		initialize();
		m_app = (app != null? app : getDefaultApp());
		initialize(info);
		if (m_app.getClientContext() != null)
			m_clientContext = m_app.getClientContext();
	}

	/**
	 * A null host is rejected. The protocol is checked before the port is read, so an unsupported
	 * protocol throws before anything else is stored.
	 */
	void initialize(ServerInfo info) {
		if (info.getHost() == null)
			Assert.nullArgument("String", "hostname");

		int protocol = info.getConnectionType();
		setProtocol(protocol);

		int port = 0;
		try {
			port = info.getPort();
		}
		catch (NumberFormatException ex) {
			throw new IllegalArgumentException(Res.formatKey("INVALID_PORT_FMT", new Object[] {
				new Integer(info.getPort())
			}));
		}
		initialize(info.getHost(), port, info.getEncryption(), info.isCompression(), protocol);
		m_ConnectMPXProfile = info.getMPXProfileName();
		setServerInfo(info);
	}

	public ServerInfo getServerInfo() {
		if (m_serverInfo == null) {
			m_serverInfo = new ServerInfo();
			m_serverInfo.setCompression(isCompressed());
			m_serverInfo.setConnectionType(getProtocol());
			m_serverInfo.setEncryption(getEncryptionAlgorithm());
			m_serverInfo.setPort(getPort());
			m_serverInfo.setHost(getAddress());
			m_serverInfo.setMPXProfileName(m_ConnectMPXProfile);
		}
		return m_serverInfo.copy();
	}

	void setServerInfo(ServerInfo info) {
		m_serverInfo = info;
	}

	public Application getApplication() {
		if (m_app == null)
			Assert.internalError("Server.getApplication()");
		return m_app;
	}

	/**
	 * Double-checked lazy creation. The field is volatile, so a thread that reads it as non-null
	 * also sees the fully set-up manager. addRef runs once per Server, when the manager is first
	 * obtained. touch is reached only by callers that saw null at the outer check, so later calls
	 * return without touching.
	 */
	Server_CacheManager getServerCacheManager() {
		if (m_serverCacheManager == null) {
			synchronized (this) {
				if (m_serverCacheManager == null) {
					m_serverCacheManager = Server_CacheManagerCollection.get(this);
					Server_CacheManagerCollection.addRef(m_serverCacheManager);
				}
				Server_CacheManagerCollection.touch(m_serverCacheManager);
			}
		}
		return m_serverCacheManager;
	}

	boolean hasServerCacheManager() {
		return m_serverCacheManager != null;
	}

	Project_CacheRefCollection getProjectCollection() {
		if (m_projects == null) {
			m_types.PROJECT.ensureProperties();
			m_projects = new Project_CacheRefCollection(this);
		}
		return m_projects;
	}

	void cacheNewProject(Project p, int id) {
		getProjectCollection().addProject(p, id);
	}

	void removeCachedProject(Project p) {
		getProjectCollection().removeProject(p);
	}

	public TypeCollection getTypes() {
		if (m_types == null)
			throw new IllegalStateException(Res.getString("LOGON_REQUIRED"));
		return m_types;
	}

	boolean hasTypes() {
		return m_types != null;
	}

	private CacheRefCollection getUserCacheRefCollection() {
		if (m_users == null)
			throw new IllegalStateException(Res.getString("LOGON_REQUIRED"));
		if (m_serverCacheManager != null)
			m_serverCacheManager.setCurrentServerInstance(this);
		return m_users;
	}

	private CacheRefCollection getGroupCacheRefCollection() {
		if (m_groups == null)
			throw new IllegalStateException(Res.getString("LOGON_REQUIRED"));
		if (m_serverCacheManager != null)
			m_serverCacheManager.setCurrentServerInstance(this);
		return m_groups;
	}

	public ServerAdministration getAdministration() {
		if (m_serverCacheManager != null)
			m_serverCacheManager.setCurrentServerInstance(this);
		return m_admin;
	}

	void setCommandTime(double commandTime) {
		useConnection().setCommandTime(commandTime);
	}

	/**
	 * A null user is sent as -1, which getCommandUser treats as "use the session user".
	 */
	void setCommandUser(User user) {
		int id = -1;
		if (user != null)
			id = user.getID();
		useConnection().setCommandUserID(id);
	}

	/**
	 * -1 means no explicit command user. It then falls back to the session's user, and stays -1
	 * when there is no session.
	 */
	int getCommandUser() {
		int id = useConnection().getCommandUserID();
		if (id == -1 && m_session != null)
			id = m_session.getUserID();
		return id;
	}

	void enableImportMode() {
		m_importMode = true;
	}

	/**
	 * Import mode and a session already registered for this user ID are both required. The session
	 * and this user's view session table are switched in before the ping. If the ping fails, the
	 * current session is cleared, the user's session and view table are dropped, and the call
	 * throws.
	 */
	void switchUserContext(int userID) {
		if (!m_importMode)
			throw new IllegalStateException(Res.getString("IMPORT_MODE_REQUIRED"));
		Session s = (Session)m_sessions.get(new Integer(userID));
		if (s == null)
			throw new IllegalStateException(Res.getString("LOGON_REQUIRED"));
		setSession(s);
		setViewSessionTable(userID);
		if (!ping()) {
			setSession(null);
			m_sessions.remove(new Integer(userID));
			removeViewSessionTable(userID);
			throw new ProtocolException.CommandExceptionEx().nwSDKRE("CYLAVAN_SERVER_NOT_RESPONDING", Res.getString("CYLAVAN_SERVER_NOT_RESPONDING"));
		}
	}

	/**
	 * With no session set, each call returns a new unstored Session with a fresh GUID and user ID
	 * -1, so two calls give different IDs.
	 */
	public Session getSession() {
		if (m_session == null) {
			return new Session(this, new GUID(), -1);
		}
		else {
			return m_session;
		}
	}

	void setSession(Session session) {
		m_session = session;
	}

	ViewSession getViewSession(View view) {
		return getViewSession(view, true);
	}

	/**
	 * A session found under the key but no longer alive is removed and treated as absent. A new
	 * one is created only when createIfNotPresent is true, so with false this can return null.
	 */
	ViewSession getViewSession(View view, boolean createIfNotPresent) {
		String key = getViewSessionKey(view, view.getCachedObject().getID());
		Hashtable h = m_viewSessions;
		synchronized (h) {
			ViewSession s = (ViewSession)m_viewSessions.get(key);
			if (s != null && !s.isAlive()) {
				m_viewSessions.remove(key);
				s = null;
			}
			if (createIfNotPresent && s == null) {
				s = new ViewSession(this, view);
				m_viewSessions.put(key, s);
			}
			return s;
		}
	}

	boolean hasViewSession(View view, int serverUserID) {
		String key = getViewSessionKey(view, serverUserID);
		Hashtable hashtable = m_viewSessions;
		synchronized (hashtable) {
			ViewSession s = (ViewSession)m_viewSessions.get(key);
			// Has to exist and be alive.
			boolean result = m_viewSessions.get(key) != null && s.isAlive();
			return result;
		}
	}

	/**
	 * Only adds a reference to an existing live session and never creates one. A dead or missing
	 * session is left as it is.
	 */
	void openViewSession(View view, int serverUserID) {
		String key = getViewSessionKey(view, serverUserID);
		Hashtable hashtable = m_viewSessions;
		synchronized (hashtable) {
			ViewSession s = (ViewSession)m_viewSessions.get(key);
		    if (s != null && s.isAlive())
				s.addRef();
		}
	}

	/**
	 * Each close releases one reference. When the count reaches zero or below, a live session is
	 * terminated, and the entry is removed whether or not it was alive. An unknown key does
	 * nothing.
	 */
	void closeViewSession(View view, int serverUserID) {
		String key = getViewSessionKey(view, serverUserID);
		Hashtable hashtable = m_viewSessions;
		synchronized (hashtable) {
			ViewSession s = (ViewSession)m_viewSessions.get(key);
			if (s != null && s.release() <= 0) {
				if (s.isAlive())
					s.terminate();
				m_viewSessions.remove(key);
			}
		}
	}

	/**
	 * Example: project ID 5, user ID 12 and a configuration printing as C give
	 * "|Project5|View12|C|". The trailing separator keeps one configuration's text from being a
	 * prefix match of another.
	 */
	private String getViewSessionKey(View view, int serverUserID) {
		if (view == null)
			Assert.internalError("Server.getViewSessionKey(), view=null");
		StringBuffer buf = new StringBuffer();
		buf.append(PROJECT_SUFFIX).append(view.getProject().getID()).append(VIEW_SUFFIX).append(serverUserID).append(SEPARATOR).append(view.getConfiguration()).append(SEPARATOR);
		return buf.toString();
	}

	private static final String PROJECT_SUFFIX = "|Project";
	private static final String VIEW_SUFFIX = "|View";
	private static final String SEPARATOR = "|";
	private Hashtable m_userToViewSessionTable;
	/**
	 * Each user ID gets its own view session table, created empty on first use. m_viewSessions is
	 * repointed at it, so every later view session lookup, open and close acts on that user's
	 * table only.
	 */
	private void setViewSessionTable(int serverUserID) {
		Hashtable h = (Hashtable)m_userToViewSessionTable.get(new Integer(serverUserID));
		if (h == null) {
			h = new Hashtable();
			m_userToViewSessionTable.put(new Integer(serverUserID), h);
		}
		m_viewSessions = h;
	}

	private void removeViewSessionTable(int serverUserID) {
		m_userToViewSessionTable.remove(new Integer(serverUserID));
	}

	Folder getParentFolder(ViewMember item) {
		Folder.CmdGetParentFolders cmd = new Folder.CmdGetParentFolders(item);
		cmd.execute(useConnection(), getSession().getID(), getViewSession(item.getView()).getID(), getComponentID(ServerComponentInfo.PROJECT));
		return cmd.getFolder();
	}

	ViewMember newViewMember(Type type, View view) {
		return newViewMember(type, view, false, false);
	}

	/**
	 * A null m_impl means not logged on. The type's properties are ensured before the
	 * implementation creates the member.
	 */
	ViewMember newViewMember(Type type, View view, boolean mock, boolean fromHistory) {
		Implementations impl = m_impl;
		if (impl == null)
			throw new IllegalStateException(Res.getString("LOGON_REQUIRED"));
		else {
			type.ensureProperties();
			ViewMember vm = impl.createViewMember(type, view);
			vm.setDisembodied(mock);
			vm.setFromHistory(fromHistory);
			return vm;
		}
	}

	Item newItem(Type type, View view) {
		return newItem(type, view, false, false);
	}

	Item newItem(Type type, View view, boolean mock, boolean fromHistory) {
		Implementations impl = m_impl;
		if (impl == null)
			throw new IllegalStateException(Res.getString("LOGON_REQUIRED"));
		else {
			type.ensureProperties();
			Item item = impl.createItem(type, view);
			item.setDisembodied(mock);
			item.setFromHistory(fromHistory);
			return item;
		}
	}

	/**
	 * A one-parameter constructor gets the root folder, and any other count gets the type name and
	 * the root folder. Every failure, including no constructor being registered for the class,
	 * goes to Assert.internalError, and null is returned if that returns.
	 */
	static Item createInstance(Type type, Class componentClass, View view) {
		try {
			Constructor constructor = (Constructor)m_folderConstructors.get(componentClass);
			Object obj = null;
			switch (constructor.getParameterTypes().length) {
				case 1 :
					obj = constructor.newInstance(new Object[] {
						view.getRootFolder()
					});
					break;

				default :
					obj = constructor.newInstance(new Object[] {
						type.getName(), view.getRootFolder()
					});
					break;
			}
			return (Item)obj;
		}
		catch (Throwable e) {
			Assert.internalError(e.getMessage());
		}
		return null;
	}

	/**
	 * An unregistered class throws a command exception before any reflective call.
	 */
	static TreeItem createInstance(Class componentClass, TreeItem parentFolder) {
		Constructor constructor = (Constructor)m_parentConstructors.get(componentClass);
		if (constructor == null)
			throw new ProtocolException.CommandExceptionEx().nwSDKRE("ERROR_CONSTRUCTOR_TYPE_INCOMPATIBILITY", Res.getString("ERROR_CONSTRUCTOR_TYPE_INCOMPATIBILITY"));
		try {
			return (TreeItem)constructor.newInstance(new Object[] {
				parentFolder
			});
		}
		catch (Throwable e) {
			Assert.internalError(e.getMessage());
		}
		return null;
	}

	/**
	 * Replaces the item with an instance of the component class chosen by its identifying
	 * property's value. If there is no match, or the class is the same, the item itself is
	 * returned. The type is set again after copyInto, so the copy cannot leave a different one.
	 */
	static Item createInstance(Property identifyingProperty, Item item) {
		Item adaptedItem = item;
		if (identifyingProperty != null && item.hasValue(identifyingProperty.getName())) {
			Class componentClass = lookUpInstantiableComponent(item.getValue(identifyingProperty));
			if (componentClass != null) {
				if (componentClass != item.getClass()) {
					adaptedItem = createInstance(item.m_type, componentClass, item.getView());
					adaptedItem.setParentFolder(item.m_parentFolder);
					item.copyInto(adaptedItem, 1);
					adaptedItem.m_type = item.m_type;
				}
				else {
					adaptedItem = item;
				}
			}
		}
		return adaptedItem;
	}

	/**
	 * The class is chosen from item's value but the instance is built from source. The identifying
	 * value is then copied from item onto the new instance. source is returned unchanged when
	 * there is no match or the class is the same.
	 */
	static TreeItem createInstance(Property identifyingProperty, TreeItem item, TreeItem source) {
		Item adaptedItem = source;
		if (identifyingProperty != null && item.hasValue(identifyingProperty.getName())) {
			Class componentClass = lookUpInstantiableComponent(item.getValue(identifyingProperty));
			if (componentClass != null) {
				if (componentClass != source.getClass()) {
					adaptedItem = createInstance(source.m_type, componentClass, source.getView());
					adaptedItem.setParentFolder(source.m_parentFolder);
					source.copyInto(adaptedItem, 1);
					adaptedItem.m_type = source.m_type;
					adaptedItem.setValue(identifyingProperty, item.getValue(identifyingProperty));
				}
				else {
					adaptedItem = source;
				}
			}
		}
		return (TreeItem)adaptedItem;
	}

	/**
	 * A registered component class takes precedence. Otherwise tree item types get a TreeItem and
	 * all others a plain Item.
	 */
	static Item newGenericItem(Type type, View view) {
		Class componentClass = lookUpRegisteredComponent(type.getName());
		if (componentClass != null)
			return createInstance(type, componentClass, view);
		if (type instanceof TreeItem.Type)
			return new TreeItem(type.getName(), type.getServer(), view);
		else
			return new Item(type.getName(), type.getServer(), view);
	}

	static TreeItem newGenericTreeItem(TreeItem source) {
		String typeName = source.getType().getName();
		if (lookUpRegisteredComponent(typeName) != null) {
			return (TreeItem)createInstance(lookUpRegisteredComponent(typeName), source);
		}
		else {
			return new TreeItem(source);
		}
	}

	TreeItem newChildItem(TreeItem parent) {
		Implementations impl = m_impl;
		if (impl == null) {
			throw new IllegalStateException(Res.getString("LOGON_REQUIRED"));
		}
		else {
			TreeItem item = (TreeItem)impl.createChildItem(parent);
			return item;
		}
	}

	/**
	 * Only protocol 6 is accepted; every other value throws. 7 gets the obsolete-protocol message,
	 * other values that ServerConfiguration accepts get "not supported", and the rest get
	 * "invalid".
	 */
	private void setProtocol(int protocol) {
		if (protocol == 6) {
			m_protocol = protocol;
		}
		else if (protocol == 7) {
			throw new IllegalArgumentException(Res.getString("XML_PROTOCOL_IS_OBSOLETE"));
		}
		else if (!ServerConfiguration.isValidProtocol(protocol)) {
			throw new IllegalArgumentException(Res.formatKey("INVALID_PROTOCOL_FMT", new Object[] {
				new Integer(protocol)
			}));
		}
		else {
			throw new IllegalArgumentException(Res.formatKey("PROTOCOL_NOT_SUPPORTED_FMT", new Object[] {
				new Integer(protocol)
			}));
		}
	}

	/**
	 * The compression flag becomes level 6 or 0; isCompressed only tests for a level above 0.
	 */
	private void initialize(String address, int port, EncryptionAlgorithm algorithm, boolean compression, int protocol) {
		setProtocol(protocol);
		m_address = address;
		m_port = port;
		m_algorithmID = algorithm;
		m_compressionLevel = compression ? 6 : 0;
	}

	/**
	 * Returns an empty array, not null, when there is no connection.
	 */
	public User[] fetchEmailUsers()
	{
		if (useConnection() == null)
			return new User[0];
		CmdGetMailUsers c = new CmdGetMailUsers(this);
		c.execute(useConnection(), getSession().getID(), 0, 0);
		return c.getEmailUsers();
	}

	public boolean isRefreshUsersRequired() {
		return getUserCacheRefCollection().isRefreshRequired();
	}

	public void refreshUsers() {
		getUserCacheRefCollection().refresh();
	}

	/**
	 * Before logon m_users is null, and this returns quietly instead of throwing LOGON_REQUIRED
	 * like the refresh methods.
	 */
	public void discardUsers() {
		if (m_users == null)
			return;
		else {
			getUserCacheRefCollection().discard();
			return;
		}
	}

	public void refreshAccounts() {
		refreshUsers();
		refreshGroups();
	}

	public void discardAccounts() {
		discardUsers();
		discardGroups();
	}

	public boolean isRefreshAccountsRequired() {
		// Groups are checked first, so when they need a refresh the user check is skipped.
		return isRefreshGroupsRequired() || isRefreshUsersRequired();
	}

	/**
	 * Servers without release twelve zero features always report that a refresh is required.
	 */
	public boolean isRefreshGroupsRequired() {
		if (!getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
			return true;
		else
			return getGroupCacheRefCollection().isRefreshRequired();
	}

	public void discardGroups() {
		if (m_groups == null)
			return;
		else {
			getGroupCacheRefCollection().discard();
			return;
		}
	}

	public void refreshGroups() {
		getGroupCacheRefCollection().refresh();
	}

	public String getAddress() {
		if (m_address == null)
			Assert.internalError("Server.getAddress(), address=null");
		return m_address;
	}

	public int getPort() {
		return m_port;
	}

	public EncryptionAlgorithm getEncryptionAlgorithm() {
		return m_algorithmID;
	}

	public boolean isCompressed() {
		return m_compressionLevel > 0;
	}

	public int getProtocol() {
		return m_protocol;
	}

	public GUID getRepositoryID() {
		if (m_repositoryID == null)
			throw new IllegalStateException(Res.getString("CONNECT_REQUIRED"));
		return m_repositoryID;
	}

	boolean hasRepositoryID() {
		return m_repositoryID != null;
	}

	/**
	 * Sent without a session ID, so it can run before logon. Returns null when there is no
	 * connection.
	 */
	public EncryptionAlgorithm getRequiredEncryptionLevel() {
		if (useConnection() == null)
			return null;
		String id = null;
		EncryptionAlgorithm result = null;
		CmdRequiredEncryption c = new CmdRequiredEncryption();
		c.execute(useConnection(), null, 0, 0);
		result = c.getEncryption();
		if (result == null)
			Assert.internalError("Server.getRequiredEncryptionLevel(), id=null");
		return result;
	}

	public boolean isConnected() {
		return m_connection != null && m_connection.isOpen();
	}

	Connection useConnection() {
		return m_connection;
	}

	public ClientContext getClientContext() {
		return m_clientContext;
	}

	public Project[] getProjects() {
		Vector result = getAvailableProjects();
		return (Project[])result.toArray(new Project[result.size()]);
	}

	/**
	 * Servers with release twelve five features use populate, and older ones use populateProjects.
	 */
	Vector getAvailableProjects() {
		getTypes().PROJECT.ensureProperties();
		Project_CacheRefCollection coll = getProjectCollection();
		if (getSupportedFeatures().supportsReleaseTwelveFiveFeatures())
			coll.populate();
		else
			coll.populateProjects();
		return coll.toRefs();
	}

	private boolean m_isServerLocked;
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
	private static Boolean isFalse = Variant.toBoolean(false);
	private static Hashtable m_registeredCustomComponents = new Hashtable();
	private static Hashtable m_registeredDerivedCustomComponents = new Hashtable();
	private static Hashtable m_folderConstructors = new Hashtable();
	private static Hashtable m_parentConstructors = new Hashtable();
	public static final DotNotation CONNECT_AS_110 = new DotNotation("1.74");
	public static final DotNotation CONNECT_AS_120 = new DotNotation("1.93");
	public static final DotNotation CONNECT_AS_125 = new DotNotation("1.99");
	private Hashtable m_loginCfgOptions;

}

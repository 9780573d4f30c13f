package com.cylavan;
import com.cylavan.events.GroupEvent;
import com.cylavan.events.GroupListener;
import com.cylavan.events.MPXStatusEvent;
import com.cylavan.events.MPXStatusListener;
import com.cylavan.events.ProjectListener;
import com.cylavan.events.ServerControlEvent;
import com.cylavan.events.ServerControlListener;
import com.cylavan.events.TypeListener;
import com.cylavan.events.TypedResourceListener;
import com.cylavan.events.UserEvent;
import com.cylavan.events.UserListener;
import com.cylavan.events.WebCacheGroupListener;
import com.cylavan.events.WebCacheProjectListener;
import com.cylavan.events.WebCacheTypeListener;
import com.cylavan.events.WebCacheUserListener;
import com.cylavan.exceptions.CommandAbortedException;
import com.cylavan.exceptions.MPXException;
import com.cylavan.exceptions.SDKRuntimeException;
import com.cylavan.exceptions.ServerException;
import com.cylavan.exceptions.TypeNotFoundException;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.DotNotation;
import com.cylavan.util.GUID;
import com.cylavan.util.MD5;
import com.cylavan.util.Platform;
import com.cylavan.util.Registry;
import com.cylavan.util.StreamUtils;
import com.cylavan.util.UTF8;
import com.cylavan.xml.XMLDocument;
import com.cylavan.xml.XMLException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

/**
 * The Server class represents the top level object in CylaVan, encapsulates
 * a connection to a CylaVan repository.  The Server class provides
 * access to the Projects in the repository and connects to CylaVan server
 * using the concept of <i>session</i>
 */
public class Server {

	private static final String EMPTY = "";

	/**
	 * Protocol 6 is the only value setProtocol accepts, and initialize() starts every instance
	 * with it before the ServerInfo is applied.
	 */
	private static final int m_defaultProtocol = 6;

	/**
	 * Final and set by every constructor, either to the caller's Application or to a new default
	 * one, so getApplication() only reaches its internal error if that assignment never ran.
	 */
	private final Application m_app;

	/**
	 * Read from the connection in connect() and set back to null in disconnect();
	 * getRepositoryID() throws CONNECT_REQUIRED while it is null, and the cache agent lookups call
	 * that getter just to check for a connection.
	 */
	private GUID m_repositoryID;


	private String m_address;
	/**
	 * Numeric form of m_address cached by getHostAddress(); nothing resets it, so the first
	 * resolution is kept for the life of this object and feeds both the socket and the repository
	 * key.
	 */
	private String m_inetAddress;
	private int m_port;
	private Connection m_connection;
	/**
	 * The logged-on session; null means not logged on, which is all isLoggedOn() tests. In import
	 * mode this field is switched between the Sessions held in m_sessions.
	 */
	private Session m_session;
	/**
	 * Connection settings; when a ServerInfo was given it is stored as is, otherwise
	 * getServerInfo() builds one from the fields on first use.
	 */
	private ServerInfo m_serverInfo;
	private String m_ConnectMPXProfile;
	/**
	 * Created lazily by getProjectCollection() once the Project type's properties are loaded, and
	 * cleared in disconnect().
	 */
	private Project_CacheRefCollection m_projects;
	private SupportedFeatures m_features;
	private CacheRefCollection m_users;
	private CacheRefCollection m_groups;
	private TypeCollection m_types;
	/**
	 * Factory table created in connect(); newItem, newViewMember and newChildItem treat null here
	 * as not logged on.
	 */
	private Implementations m_impl;
	private LoginInfo m_loginInfo;
	/**
	 * Taken from the "AtomicBehavior" option the login reply carries; stays 0 when the server
	 * sends no such option.
	 */
	private int m_atomicBehavior;
	/**
	 * -1 until connect() reads the server's revision; disconnect() sets it back to -1.
	 */
	private short m_revisionLevel;
	private String m_commandAPIRevision;
	/**
	 * 6 when the ServerInfo asks for compression and 0 otherwise; isCompressed() only tests for a
	 * value above 0, and connect() passes the level to the connection.
	 */
	private int m_compressionLevel;
	protected Hashtable m_cacheMissedProperties;
	private EncryptionAlgorithm m_algorithmID;
	private ServerAdministration m_admin;
	/**
	 * Cached answer of isMailAvailable(); null means the server has not been asked yet, and
	 * disconnect() sets it back to null.
	 */
	private Boolean m_mailAvailable;
	private int m_protocol;
	/**
	 * Points at the current user's table inside m_userToViewSessionTable after a logon; before
	 * that it is the empty table made in initialize().
	 */
	private Hashtable m_viewSessions;
	/**
	 * Set only by enableImportMode() and never cleared here; while it is true logOnImpl() allows
	 * further logons and keeps each Session in m_sessions.
	 */
	private boolean m_importMode;
	private ClientContext m_clientContext;
	/**
	 * Handler name to EventHandlerInfo map; null until getEventHandlerInfoNames() first runs,
	 * after which each call replaces it whole.
	 */
	private Hashtable m_eventHandlerInfos;
	/**
	 * Product codes from the login reply, one unsigned byte each; getProductCodes() turns them
	 * into ProductCode constants.
	 */
	private int[] m_productCodes;
	/**
	 * User ID (as Integer) to Session, filled only in import mode so switchUserContext() and
	 * disconnect() can find every logged-on user.
	 */
	private Hashtable m_sessions;

	/**
	 * Defaults shared by all constructors; it must run before initialize(ServerInfo), which
	 * overwrites protocol, address, port, encryption and compression. The view-session tables and
	 * client context are created here so lookups work before any logon, and the inactivity timeout
	 * starts at -1, meaning not fetched yet.
	 */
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
		m_userToViewSessionTable = new Hashtable(2, 0.5F);
		m_sessions = new Hashtable(2, 0.5F);
		m_nInactivityTimeout = -1;
		m_viewSessions = new Hashtable();
	}

	/**
	 * Represents a user session on the server.
	 */
	public static final class Session
	{
		/**
		 * Package-private: logOnImpl() builds one with the connection's client GUID and the user
		 * ID from the login reply, and getSession() builds a placeholder with a new GUID and user
		 * ID -1 when no one is logged on.
		 */
		Session(Server server, GUID clientID, int userID)
		{
			m_server = server;
			m_clientID = clientID;
			m_userID = userID;
		}

		private Server m_server;
		private GUID m_clientID;
		private int m_userID;

		/**
		 * Returns the ID for this {@link Session}.
		 * @return the ID for this {@link Session}
		 */
		public GUID getID()
		{
			return m_clientID;
		}
		/**
		 * Returns the {@link User} of this {@link Session}. 
		 * @return the {@link User} of this {@link Session}
		 */
		public User getUser()
		{
			// Goes through findUser(), so a user ID of -1 gives null and an ID missing from the
			// user cache gives a mock User rather than null; it also needs a completed logon,
			// since findUser throws LOGON_REQUIRED otherwise.
			return m_server.findUser(m_userID);
		}

		int getUserID()
		{
			return m_userID;
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		public String toString()
		{
			StringBuffer sb = new StringBuffer(200);
			sb.append("Server session: ID="); //$NON-NLS-1$
			sb.append(getID());
			sb.append(", UserID="); //$NON-NLS-1$
			sb.append(m_userID);
			return sb.toString();
		}

	}

	/**
	 * Passes a null Application, so the protected constructor substitutes a new default
	 * Application.
	 */
	public Server(String servername) {
		this(null, servername);
	}

	/**
	 * The Application resolves the name into a ServerInfo, which is then applied. initialize()
	 * runs first because it creates the client context and defaults that initialize(ServerInfo)
	 * and later code rely on; a client context held by the Application then replaces the default
	 * one.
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

	/**
	 * Builds a User that comes from no cache, carrying only the ID and flagged as mock; findUser()
	 * returns one for IDs not in the user cache, and logOn(String, String) returns one directly.
	 */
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

	/**
	 * The host and port are packed into a new ServerInfo, so every other setting takes
	 * ServerInfo's defaults before the ServerInfo constructor applies it.
	 */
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

	/**
	 * Same sequence as the name-based constructor, but the caller's ServerInfo is applied as given
	 * and kept as m_serverInfo.
	 */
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
	 * Checks the host, applies the protocol, then copies port, encryption, compression and the MPX
	 * profile name into fields; the ServerInfo object itself is stored, so later getServerInfo()
	 * calls return copies of it instead of rebuilding from the fields.
	 */
	void initialize(ServerInfo info) {
		if (info.getHost() == null)
			Assert.nullArgument("String", "hostname");

		int protocol = info.getConnectionType();
		// setProtocol throws for anything but 6, so an unsupported protocol is rejected here
		// before address, port or encryption change.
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

	/**
	 * Returns a new copy on every call, so changes a caller makes do not reach the stored
	 * settings; the lazily built object is filled from the fields only on the first call and then
	 * kept.
	 */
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
	 * Looks up the manager shared by every Server with the same repository key (resolved address
	 * and port) and takes one reference with addRef; disconnect() and a failed logon release it.
	 * The unlocked outer check skips locking once the field is set. touch() advances the manager's
	 * last-referenced stamp, which checkCaches uses to pick the oldest unreferenced manager to
	 * discard, and it runs only on calls that found the field null.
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

	/**
	 * Needs m_types, so it works only after logOnImpl(); the Project type's properties are loaded
	 * before the collection is built because the collection reads project data through that type.
	 */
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

	/**
	 * m_types is built by logOnImpl() and dropped by disconnect(), so this is the check most
	 * logged-on operations go through.
	 */
	public TypeCollection getTypes() {
		if (m_types == null)
			throw new IllegalStateException(Res.getString("LOGON_REQUIRED"));
		return m_types;
	}

	boolean hasTypes() {
		return m_types != null;
	}

	/**
	 * Throws until logOnImpl() has built m_users. Since several Server objects can share one cache
	 * manager, this Server is recorded as the manager's current instance before the collection is
	 * handed out.
	 */
	private CacheRefCollection getUserCacheRefCollection() {
		if (m_users == null)
			throw new IllegalStateException(Res.getString("LOGON_REQUIRED"));
		if (m_serverCacheManager != null)
			m_serverCacheManager.setCurrentServerInstance(this);
		return m_users;
	}

	/**
	 * Same rule as the user collection: it throws before logon and makes this Server the cache
	 * manager's current instance first.
	 */
	private CacheRefCollection getGroupCacheRefCollection() {
		if (m_groups == null)
			throw new IllegalStateException(Res.getString("LOGON_REQUIRED"));
		if (m_serverCacheManager != null)
			m_serverCacheManager.setCurrentServerInstance(this);
		return m_groups;
	}

	/**
	 * Unlike the user and group getters this never throws; the ServerAdministration object exists
	 * from construction on.
	 */
	public ServerAdministration getAdministration() {
		if (m_serverCacheManager != null)
			m_serverCacheManager.setCurrentServerInstance(this);
		return m_admin;
	}

	/**
	 * The connection keeps the time and prepareCommand() puts it into the header of each later
	 * command.
	 */
	void setCommandTime(double commandTime) {
		useConnection().setCommandTime(commandTime);
	}

	/**
	 * A null user stores -1, which clears the override; getCommandUser() then falls back to the
	 * session's user.
	 */
	void setCommandUser(User user) {
		int id = -1;
		if (user != null)
			id = user.getID();
		useConnection().setCommandUserID(id);
	}

	/**
	 * Example: with no override stored (-1) and a session for user 12, the result is 12; with an
	 * override of 7 it is 7 whatever the session; with neither it stays -1.
	 */
	int getCommandUser() {
		int id = useConnection().getCommandUserID();
		if (id == -1 && m_session != null)
			id = m_session.getUserID();
		return id;
	}

	/**
	 * One-way switch: afterwards logOnImpl() keeps every logon's Session in m_sessions, and the
	 * logOn overloads that take a workstation GUID or client context refuse to run.
	 */
	void enableImportMode() {
		m_importMode = true;
	}

	/**
	 * Makes an import-mode user logged on earlier current again by restoring its Session and
	 * view-session table, then proves the session is still usable with a ping. If the ping fails
	 * the Session and its table are forgotten and the call throws, so that user must log on again.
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
	 * Never returns null: without a logon it builds a new placeholder Session on each call with a
	 * new GUID and user ID -1, and nothing is stored, so commands sent this way carry no lasting
	 * session ID.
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

	/**
	 * Creates the ViewSession when none is present.
	 */
	ViewSession getViewSession(View view) {
		return getViewSession(view, true);
	}

	/**
	 * The key comes from getViewSessionKey with the view's cached object ID in the user slot. The
	 * current table is locked while a dead session is dropped, so with createIfNotPresent a fresh
	 * ViewSession takes its place, while without it the caller gets null.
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

	/**
	 * Only reads the table: unlike getViewSession it neither removes a dead entry nor creates one.
	 */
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
	 * Adds a reference to a live session already in the table and does nothing otherwise, so it
	 * never creates one; each call is meant to be matched by closeViewSession().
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
	 * Drops one reference; once the count falls to 0 or below, a still-live session is terminated
	 * and its entry removed, so a session shared by several openers ends with the last close.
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
	 * Example: project ID 7, user ID 12 and a configuration whose text is C give
	 * "|Project7|View12|C|", so one user's sessions for the same project but different
	 * configurations never collide.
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
	 * Switches m_viewSessions to this user's table, creating an empty one on first use, so view
	 * sessions of different import-mode users never mix.
	 */
	private void setViewSessionTable(int serverUserID) {
		Hashtable h = (Hashtable)m_userToViewSessionTable.get(new Integer(serverUserID));
		if (h == null) {
			h = new Hashtable();
			m_userToViewSessionTable.put(new Integer(serverUserID), h);
		}
		m_viewSessions = h;
	}

	/**
	 * Only forgets the table; the sessions in it are not terminated, which terminate(int) does.
	 */
	private void removeViewSessionTable(int serverUserID) {
		m_userToViewSessionTable.remove(new Integer(serverUserID));
	}

	/**
	 * Needs both the server session and a view session; getViewSession creates the latter if the
	 * view has none yet, and the component ID passed is the one for PROJECT.
	 */
	Folder getParentFolder(ViewMember item) {
		Folder.CmdGetParentFolders cmd = new Folder.CmdGetParentFolders(item);
		cmd.execute(useConnection(), getSession().getID(), getViewSession(item.getView()).getID(), getComponentID(ServerComponentInfo.PROJECT));
		return cmd.getFolder();
	}

	ViewMember newViewMember(Type type, View view) {
		return newViewMember(type, view, false, false);
	}

	/**
	 * m_impl is read into a local once; null means connect() has not built the factories and is
	 * reported as LOGON_REQUIRED. The type's properties are loaded before the factory builds the
	 * object, and the two flags are set on the result afterwards.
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

	/**
	 * Same flow as newViewMember but through the factory's item branch, which also handles folders
	 * and registered component classes.
	 */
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
	 * Uses the constructor cached by cacheConstructors: a one-argument (Folder) constructor gets
	 * the view's root folder, any other shape gets the type name and the root folder, matching the
	 * two forms cacheConstructors looks for. Any reflection failure goes to Assert.internalError,
	 * after which null is returned.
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
	 * Builds an instance through the constructor that takes the component class itself (cached in
	 * m_parentConstructors); a class without one is rejected with
	 * ERROR_CONSTRUCTOR_TYPE_INCOMPATIBILITY before any reflection call.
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
	 * When the item has a value for the identifying property and that value is a class name
	 * registered through declareComponentDefinitions, the item is rebuilt as that class with the
	 * same parent folder and type and its data copied in; if the item already has that class, or
	 * nothing matches, the original comes back.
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
	 * Same rebuild as above, except the identifying value is read from item while the data is
	 * copied from source, and the value is then written onto the new instance so it carries it.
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
	 * A class registered for the type name (exact name or pattern) wins; otherwise tree types get
	 * a plain TreeItem and all other types a plain Item.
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

	/**
	 * A registered class builds the copy through its self-typed constructor; without one a plain
	 * TreeItem copy of source is made.
	 */
	static TreeItem newGenericTreeItem(TreeItem source) {
		String typeName = source.getType().getName();
		if (lookUpRegisteredComponent(typeName) != null) {
			return createInstance(lookUpRegisteredComponent(typeName), source);
		}
		else {
			return new TreeItem(source);
		}
	}

	/**
	 * m_impl is null before connect() and after disconnect(), which is reported as LOGON_REQUIRED.
	 */
	TreeItem newChildItem(TreeItem parent) {
		Implementations impl = m_impl;
		if (impl == null) {
			throw new IllegalStateException(Res.getString("LOGON_REQUIRED"));
		}
		else {
			return impl.createChildItem(parent);
		}
	}

	/**
	 * Only protocol 6 is stored. 7 gets its own message, other values get INVALID_PROTOCOL_FMT
	 * when ServerConfiguration does not know them and PROTOCOL_NOT_SUPPORTED_FMT when it does, so
	 * every successful call leaves m_protocol at 6.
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
	 * Example: compression true gives level 6, false gives 0; isCompressed() and the level passed
	 * to the connection in connect() both come from this value.
	 */
	private void initialize(String address, int port, EncryptionAlgorithm algorithm, boolean compression, int protocol) {
		setProtocol(protocol);
		m_address = address;
		m_port = port;
		m_algorithmID = algorithm;
		m_compressionLevel = compression ? 6 : 0;
	}

	/**
	 * Returns an empty array before connect(); otherwise the list comes from CmdGetMailUsers,
	 * whose constructor reads the USER type and so also needs a logon.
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
	 * Returns quietly before logon, whereas refreshUsers() throws LOGON_REQUIRED in that state.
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

	/**
	 * Groups are checked first, so when they need a refresh the user collection is not asked at
	 * all.
	 */
	public boolean isRefreshAccountsRequired() {
		return isRefreshGroupsRequired() || isRefreshUsersRequired();
	}

	/**
	 * Servers without release 12.0 features report true every time, so callers re-read groups on
	 * each check; only newer servers ask the group collection.
	 */
	public boolean isRefreshGroupsRequired() {
		if (!getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
			return true;
		else
			return getGroupCacheRefCollection().isRefreshRequired();
	}

	/**
	 * Like discardUsers(), this is a no-op before logon rather than an error.
	 */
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

	/**
	 * Set from the ServerInfo host at construction, so the internal error is reached only if that
	 * was skipped.
	 */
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
	 * Sent with no session ID, which lets logOnImpl() ask before any session exists. Returns null
	 * when not connected; a code the client does not know makes the command's pop() throw
	 * IllegalArgumentException.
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

	/**
	 * Returns the raw field: null before connect() and after disconnect().
	 */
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
	 * Servers with release 12.5 features fill the collection with populate(), older ones with
	 * populateProjects(); either runs on every call, and the result is the collection's current
	 * references.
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
	private static Hashtable m_registeredCustomComponents = new Hashtable();
	private static Hashtable m_registeredDerivedCustomComponents = new Hashtable();
	private static Hashtable m_folderConstructors = new Hashtable();
	private static Hashtable m_parentConstructors = new Hashtable();
	public static final DotNotation CONNECT_AS_110 = new DotNotation("1.74");
	public static final DotNotation CONNECT_AS_120 = new DotNotation("1.93");
	public static final DotNotation CONNECT_AS_125 = new DotNotation("1.99");
	private Hashtable m_loginCfgOptions;


    /**
     * Asks the server whether re-reading the list of Projects is required.
     * @return <code>true</code> if projects list appears out of date, otherwise <code>false<code>
     */
    public boolean isRefreshProjectsRequired()
    {
        getTypes().PROJECT.ensureProperties();
        return getProjectCollection().isRefreshRequired();
    }

    /**
     * Re-reads the list of available Projects on the server.
     */
    public void refreshProjects()
    {
        getTypes().PROJECT.ensureProperties();
        getProjectCollection().refresh();
    }

    /**
     * Discards information about all of the active Projects within this
     * server.
     */
    public void discardProjects()
    {
        // Returns before any project collection exists, so it needs no logon in that case;
        // otherwise the Project type is loaded first as in the other project calls.
        if (m_projects == null)
            return;

        getTypes().PROJECT.ensureProperties();
        getProjectCollection().discard();
    }

    /**
     * Refreshes the Projects and returns copies of them.
     */
    Project[] refreshAndCopyProjects()
    {
        // The returned array holds the copies made with copy(1), not the cached Project objects.
        refreshProjects();
        Project[] projects = getProjects();
        for (int i = 0; i < projects.length; i++)
        {
            projects[i] = projects[i].copy(1);
        }
        return projects;
    }

    /**
     * Finds a Project by its ID, return null if the Project cannot be found.
     */
    public Project findProject(int id)
    {
        // Goes through getAvailableProjects(), so every lookup populates the collection first and
        // then scans it in order.
        Vector projects = getAvailableProjects();
        for (int i = 0; i < projects.size(); i++)
        {
            Project project = (Project) projects.get(i);
            if (id == project.getID())
                return project;
        }
        return null;
    }

    /**
     * Finds a Project by its name, return null if the Project cannot be found.
     * If multiple projects exist with the specified name, the first one found is
     * returned.
     */
    public Project findProject(String name)
    {
        // Compares names exactly and case-sensitively; with duplicate names the earlier entry in
        // getProjects() order wins.
        if (name == null)
            Assert.nullArgument("String");
        Project[] projects = getProjects();
        for (int i = 0; i < projects.length; i++)
        {
            Project project = projects[i];
            if (name.equals(project.getName()))
                return project;
        }
        return null;
    }

    /**
     * Finds a View of any Project by the View's ID.  Returns null if the View
     * cannot be found.
     */
    View findView(int id)
    {
        //
        // If the View is already in the cache, return it
        Project[] projects = getProjects();
        // Only projects whose view lists are already loaded are searched here, so a known view is
        // found without a server round trip.
        for (int p = 0; p < projects.length; p++)
        {
            Project project = projects[p];
            if (project.isViewCollectionPopulated())
            {
                View view = project.findView(id);
                if (view != null)
                    return view;
            }
        }
        //
        // This is a "point lookup" of a View by its ID.  Start by retrieving
        // the ProjectID for this viewID.
        Type viewType = m_types.VIEW;
        // Point lookup: the view's properties are fetched by ID only to learn its ProjectID; a
        // ServerException, such as for an ID the server does not know, gives null.
        viewType.ensureProperties();
        TypedResource.TypedResource_Data props = new TypedResource.TypedResource_Data(viewType.getTypeData());
        props.setID(id);
        try
        {
            Project.View_Cmd_GetProperties.execute(this, id, props );
        }
        catch (ServerException ex)
        {
            return null;
        }
        Project project = findProject(((Integer) props.getByName("ProjectID")).intValue());
        return ((project != null) ? project.findView(id) : null);
    }

    /**
     * Retrieves the list of the Users that are not deleted.
     */
    public User[] getActiveUsers()
    {
        // Re-read the list of Users if necessary
        getUserCacheRefCollection().populate();

        // Copy the active (non-deleted) Users into the result array
        Vector refs = getUserCacheRefCollection().getRefs();
        int allUsersCount = refs.size();
        // An empty list goes to Assert.internalError instead of producing an empty array.
        if (allUsersCount == 0)
            Assert.internalError("Server.getActiveUsers(), size=0");

        Vector activeUsers = new Vector(allUsersCount);
        Object[] allObjects = refs.toArray();
        for (int i = 0; i < allObjects.length; i++)
        {
            User user = (User) allObjects[i];
            // Deleted users are kept in the cache and only filtered out here; getUsers() returns
            // them as well.
            if (!user.isDeleted())
                activeUsers.addElement(user);
        }

        User[] result = new User[activeUsers.size()];
        activeUsers.toArray(result);
        return result;
    }
    /**
     * Retrieves the list of ALL the Users who are entitled to work with CylaVan
     * Server, including the deleted users.
     */
    public User[] getUsers()
    {
        // Re-read the list of Users if necessary
        getUserCacheRefCollection().populate();

        Vector refs = getUserCacheRefCollection().getRefs();
        // Same emptiness check as getActiveUsers(); the array includes deleted users.
        if (refs.size() == 0)
            Assert.internalError("Server.getUsers(), size=0");
        return (User[]) refs.toArray(new User[0]);
    }
    /**
     * Retrieves the list of the Groups that are not deleted.
     */
    public Group[] getActiveGroups()
    {
        // Re-read the list of Groups if necessary
        getGroupCacheRefCollection().populate();

        // Copy the active (non-deleted) Groups into the result array
        Vector refs = getGroupCacheRefCollection().getRefs();
        int allGroupsCount = refs.size();
        // An empty group list goes to Assert.internalError, like the user lists.
        if (allGroupsCount == 0)
            Assert.internalError("Server.getActiveGroups(), size=0");

        Vector activeGroups = new Vector(allGroupsCount);
        Object[] allObjects = refs.toArray();
        for (int i = 0; i < allObjects.length; i++)
        {
            Group group = (Group) allObjects[i];
            if (!group.isDeleted())
                activeGroups.addElement(group);
        }

        Group[] result = new Group[activeGroups.size()];
        activeGroups.toArray(result);
        return result;
    }
    /**
     * Retrieves the list of Groups associated with the repository, including
     * ones that are deleted.
     */
    public Group[] getGroups()
    {
        // Re-read the list of Groups if necessary
        getGroupCacheRefCollection().populate();

        Vector refs = getGroupCacheRefCollection().getRefs();
        // Returns every cached group, deleted ones included.
        if (refs.size() == 0)
            Assert.internalError("Server.getGroups(), size=0");
        return (Group[]) refs.toArray(new Group[0]);
    }

    /**
     * Finds a User (account) by its ID, preferring an instance with its
     * account information loaded.
     *
     * Returns null if the ID is -1.
     */
    User findCachedUser(int id)
    {
        // Prefers a User with account information loaded: first the ordinary user cache, then the
        // administration's collection, used only if it already exists and holds this ID. If
        // neither yields a loaded instance it falls back to findUser(), which may return a partial
        // instance or a mock.
        if (id == -1)
            return null;
        User user;
        // If there is an extant compatible User in AdministrationUserCollection, use it, otherwise use the extant User in UserCacheRefCollection
        user = (User) getUserCacheRefCollection().getByID(id);
        if (user == null || !user.getData().hasAccountInfoLoaded())
        {
            if (getAdministration().hasUserCacheRefCollection() && getAdministration().getUserCacheRefCollection().contains(id))
                user = getAdministration().findUser(id);
        }

        if (user != null && user.getData().hasAccountInfoLoaded())
            return user;
        return findUser(id); // This will take advantage of existing partial instances if present
    }

    /**
     * Finds a User (account) by its ID.  Returns null if the ID is -1;
     * an unknown ID yields a mock User.
     */
    public User findUser(int id)
    {
        // Unknown users get a mock user object with the given user id.
        if (id == -1)
            return null;
        // The collection is populated before the lookup. Example: ID 42 missing from the cache
        // gives a mock User with ID 42, never null; only -1 gives null.
        getUserCacheRefCollection().populate();
        User user = (User) getUserCacheRefCollection().getByID(id);
        if (user == null)
            return createMockUser(id);
        return user;
    }

    /**
     * Returns the Securable that corresponds to the ISecurable parameter, except
     * that it "belongs" to this Server and its view hierarchy rather than some
     * other Server.
     */
    ISecurable findSecurable(ISecurable securable)
    {
        // Maps each securable to the matching object in this Server's own hierarchy by ID: view
        // members through their view, promotion states through the view's promotion model, filters
        // and queries through the type found by name. Kinds not listed reach Assert.internalError
        // and, if that returns, the argument comes back unchanged.
        if (securable instanceof ViewMember)
        {
            ViewMember viewMember = (ViewMember) securable;
            View view = viewMember.getView();
            return findView(view.getID()).findViewMember((ViewMember.Type) viewMember.getType(), viewMember.getID());
        }
        else if (securable instanceof View)
        {
            return findView(((View) securable).getID());
        }
        else if (securable instanceof Project)
        {
            return findProject(((Project) securable).getID());
        }
        else if (securable instanceof PromotionState)
        {
            PromotionState state = (PromotionState) securable;
            PromotionModel model = state.getPromotionModel();
            View view = model.getView();
            return findView(view.getID()).getPromotionModel().findPromotionState(state.getID());
        }
        else if (securable instanceof Filter)
        {
            return getTypes().find(securable.getType().getName()).getFilter(securable.getID());
        }
        else if (securable instanceof Query)
        {
            return getTypes().find(securable.getType().getName()).getQuery(securable.getID());
        }

        Assert.internalError("findSecurable");
        return securable;
    }

    /**
     * Returns the container that corresponds to the given one within this
     * Server's own view hierarchy.
     */
    ISecurableContainer findSecurableContainer(ISecurableContainer container)
    {
        // Folders are found through their view; types by name; unknown kinds reach
        // Assert.internalError and then return the argument.
        if (container instanceof View)
        {
            return findView(((View) container).getID());
        }
        else if (container instanceof Project)
        {
            return findProject(((Project) container).getID());
        }
        else if (container instanceof Folder)
        {
            View view = ((Folder) container).getView();
            return findView(view.getID()).findFolder(container.getID());
        }
        else if (container instanceof Type)
        {
            return getTypes().find(((Type) container).getName());
        }

        Assert.internalError("findSecurableContainer");
        return container;
    }

    /**
     * Finds a Group (account) by its ID, preferring an instance with its
     * account information loaded.  Returns null if the ID is -1.
     */
    Group findCachedGroup(int id)
    {
        // Same preference as findCachedUser(): a group with account information loaded from the
        // group cache, then from the administration collection, and findGroup() as the fallback.
        if (id == -1)
            return null;
        Group group;
        group = (Group) getGroupCacheRefCollection().getByID(id);
        if (group == null || !group.getData().hasAccountInfoLoaded())
        {
            if (getAdministration().hasGroupCacheRefCollection() && getAdministration().getGroupCacheRefCollection().contains(id))
                group = getAdministration().findGroup(id);
        }

        if (group != null && group.getData().hasAccountInfoLoaded())
            return group;
        return findGroup(id); // This will take advantage of existing partial instances if present
    }

    /**
     * Finds a Group (account) by its ID.  Returns null if the Group cannot be
     * found.
     */
    public Group findGroup(int id)
    {
        // Unlike findUser() there is no -1 check and no mock: an unknown ID gives null.
        getGroupCacheRefCollection().populate();
        return (Group) getGroupCacheRefCollection().getByID(id);
    }

    /**
     * Returns information about the features supported by the connected
     * CylaVan Server.
     */
    public SupportedFeatures getSupportedFeatures()
    {
        // Built in connect() from the revision levels and build description, and cleared by
        // disconnect().
        if (m_features == null)
            throw new IllegalStateException(Res.getString("CONNECT_REQUIRED"));
        return m_features;
    }

    public ProductCode[] getProductCodes()
    {
        // Codes without a matching ProductCode constant become null entries, since fromID returns
        // null for them.
        int[] codes = m_productCodes;
        if (codes == null)
            codes = new int[0];

        ProductCode[] result = new ProductCode[codes.length];
        for (int i = 0; i < codes.length; i++)
            result[i] = ProductCode.fromID(codes[i]);
        return result;
    }

    public boolean hasProductCode(ProductCode productCode)
    {
        // The identity comparison works because fromID hands back the shared constants and
        // ProductCode has only a private constructor.
        ProductCode[] codes = getProductCodes();
        for (int i = 0; i < codes.length; i++)
        {
            if (productCode == codes[i])
                return true;
        }
        return false;
    }

    /**
     * Returns true if this server's revision level and Command API level are
     * equal to or greater than the given ones.
     */
    boolean supports(short minRevisionLevel, String minCommandAPI)
    {
        // Both the numeric revision and the Command API text are passed to
        // SystemRevisionNumbers.equalOrGreater; before connect() the revision is -1.
        return SystemRevisionNumbers.equalOrGreater(
            getRevisionLevel(), getCommandAPIRevisionLevel(),
            minRevisionLevel, minCommandAPI);
    }

    /**
     * Returns the revision level of the CylaVan Server.
     */
    public short getRevisionLevel()
    {
        return m_revisionLevel;
    }

    /**
     * Returns the Command API revision level of the CylaVan Server.
     */
    public String getCommandAPIRevisionLevel()
    {
        return m_commandAPIRevision;
    }

    /**
     * Returns the build string of the CylaVan Server.
     * If server has not yet been connected, is no longer connected, or did not
     * supply a build string, returns the empty string.
     */
    public String getServerBuild()
    {
        if (m_connection == null)
            return "";

        // A null or empty build from the connection is reported as the empty string, the same as
        // when never connected.
        String result = m_connection.getServerBuild();
        if (result != null && result.length() != 0)
            return result;

        return "";
    }

    /**
     * Returns the combined build name and description of the CylaVan Server.
     */
    public String getServerBuildDescription()
    {
        if (m_connection == null)
            return "";
        // Falls back to the plain build string when the server gave no description.
        String result = m_connection.getServerBuildDescription();
        if (result == null || result.length() == 0)
            result = getServerBuild();
        return result;
    }

    /**
     * Return the number of Commands sent since the last connect.
     */
    public int getCommandCount()
    {
        // The connection counts each command in prepareCommand(), and a new connection starts a
        // new count.
        if (m_connection != null)
            return m_connection.getCommandCount();
        else
            return 0;
    }

    /**
     * Return the number of MPX messages sent since the last connect.
     */
    public int getMPXMessageCount()
    {
        // The field is tested directly so that asking for the count neither creates nor references
        // a cache manager.
        return (m_serverCacheManager == null) ? 0 : getServerCacheManager().getMPXMessageCount();
    }

    /**
     * Creates the connection to the Server.  Does not log on as a user.
     */
    public void connect()
    {
        connect(null);
    }

    /**
     * Creates the connection to the Server.  Does not log on as a user.
     */
    public void connect(DotNotation dotNotation)
    {
        // Returns at once when already open. Otherwise it opens a TcpIpConnection to the resolved
        // address, sending the application description, workstation ID, host name and optional
        // dot-notation text, then records revision levels, features, the factory table and the
        // repository GUID. A failed open clears m_connection and throws; an IOException is wrapped
        // the same way.
        if (isConnected())
            return;

        // getHostAddress() gives the numeric address, so the socket and getRepositoryKey() use the
        // same resolved value.
        m_connection = new TcpIpConnection(getHostAddress(), getPort(), m_protocol, this);

        try
        {
	        String dotNotationString = (dotNotation != null) ? dotNotation.toString() : null;

            boolean ok =  m_connection.open(getApplication().getDescription(),
            								m_clientContext.getWorkStationID(),
            								m_clientContext.getHostName(),
            								dotNotationString);

            if (!ok)
            {
                m_connection = null;
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("PROBLEM_OPENING_CONNECTION_FMT", getProblemOpeningConnectionMessage());
            }

            // Inform the connection manager of our compression preference
            m_connection.setCompressionLevel(m_compressionLevel);

            // Create some important other objects
            m_revisionLevel = m_connection.getRevisionLevel();
            m_commandAPIRevision = m_connection.getCommandAPIRevisionLevel();
            // SupportedFeatures needs the build description, which reads m_connection, so this
            // must follow a successful open.
            m_features = new SupportedFeatures(
                    m_revisionLevel, m_commandAPIRevision, getServerBuildDescription());
            // Must exist before items can be built: newItem, newViewMember and newChildItem treat
            // a null m_impl as not logged on.
            m_impl = new Implementations(this);

            // Looks like things are OK
            m_repositoryID = m_connection.getServerGUID();
            // onConnect runs only after the repository GUID is set, so the Application can already
            // call getRepositoryID().
            getApplication().onConnect(this);

	        // If there's an MPX profile attempt to enable it.  A missing or invalid profile
	        // does not cause the connect to fail.
	        if ((m_ConnectMPXProfile != null) && (m_ConnectMPXProfile.length() > 0))
	        {
		        try
		        {
                    boolean enable = true;
                    try
                    {
                        CylaVanClientOptions opts = CylaVanClientOptions.getDefault();
                        enable = opts.getMPXEnabled();
                    }
                    catch (Exception ex)
                    {
                        // Options unavailable; enable by default.
                    }
                    if (enable)
                        enableMPX(m_ConnectMPXProfile);
		        }
		        catch (MPXException ex)
		        {
			        // CylaVanMPX exceptions are ignored here.
		        }
	        }
        }
        catch (IOException ex)
        {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("PROBLEM_OPENING_CONNECTION_FMT", getProblemOpeningConnectionMessage(), ex);
        }
    }

    String getHostAddress()
    {
        // Resolves once and caches the numeric address; when the name cannot be resolved the name
        // itself is cached and used. Since getRepositoryKey() uses this value, a host name and its
        // numeric address with the same port give the same key and share one cache manager.
        if (m_inetAddress == null)
        {
            String serverAddress = getAddress();
            try
            {
                InetAddress addr = InetAddress.getByName(serverAddress);
                m_inetAddress = addr.getHostAddress();
            }
            catch (UnknownHostException e)
            {
                m_inetAddress = serverAddress;
            }
        }
        return m_inetAddress;
    }

    private String getProblemOpeningConnectionMessage()
    {
        // Example: address h and port 49201 give the argument "h:49201" for the
        // PROBLEM_OPENING_CONNECTION_FMT message.
        String arg = new StringBuffer().append(getAddress()).append(":").append(getPort()).toString();
        return Res.formatKey("PROBLEM_OPENING_CONNECTION_FMT", new Object[] {arg});
    }

    /**
     * CacheManagerCollectionEx uses this as the key of the shared manager table.
     */
    protected String getRepositoryKey()
    {
        // The repository key is the resolved IP address and the TCP port number.
        return new StringBuffer().
            append(getHostAddress()).
            append(":").
            append(getPort()).toString();
    }

    /**
     * Terminates the connection to the Server.
     */
    public void disconnect()
    {
        // Must run before the cache manager reference is released below, since
        // stopCacheAgentThreads() does nothing once m_serverCacheManager is null.
        stopCacheAgentThreads();

        if (m_projects != null)
        {
            // Open projects are closed first, while the connection and caches they use are still
            // in place.
            Object[] projects = m_projects.getRefs();
            for (int i = 0; i < projects.length; i++)
                ((Project) projects[i]).close();
        }
        try
        {
            //
            // Release the repository's cache manager
            if (m_serverCacheManager != null)
            {
                // With the default limit of 0 unreferenced managers, releasing the last reference
                // makes checkCaches discard this manager at once.
                m_serverCacheManager.removeServer(this);
                Server_CacheManagerCollection.release(m_serverCacheManager);
                m_serverCacheManager = null;
            }
            // When the connection is already closed the method returns right after releasing the
            // cache manager, leaving the remaining fields as they are.
            if (isConnected() == false)
                return;

            try
            {
                // It is OK to ignore errors from the terminate command, as
                // long as we still attempt to disconnect from the repository
                try
                {
                    // terminate() ends view sessions of every user first, so the terminate(userID)
                    // inside logOff() then finds no table left.
                    terminate();
                    if (m_session != null)
                        logOff();

                    // If importing, still need to clean up old user name session ID's.
                    if (m_importMode)
                    {
                        // Keys are copied to an array because logOff() removes entries from
                        // m_sessions during the loop; each stored Session becomes m_session in
                        // turn so logOff() acts on it.
                        Object[] keys = m_sessions.keySet().toArray();
                        for (int i = 0; i < keys.length; i++)
                        {        // Restore session context
                            Session session = (Session) m_sessions.get(keys[i]);
                            m_session = session;
                            // logoff of the session which is no longer current, so the connection's
                            // session tracker will still have context.
                            logOff();
                        }
                        m_sessions = new Hashtable();
                    }
                }
                catch (RuntimeException e)
                {
                }
                finally
                {
                    // This reset runs even when the logoff steps threw; the outer finally repeats
                    // it and also clears m_connection, so both happen even if onDisconnect throws.
                    m_connection.disconnect();
                    getApplication().onDisconnect(this);
                    m_revisionLevel = -1;
                    m_commandAPIRevision = null;
                    m_mailAvailable = null;
                    m_features = null;
                    m_repositoryID = null;
                }
            }
            catch (Exception e)
            {
            }
            finally
            {
                m_connection.disconnect();
                m_revisionLevel = -1;
                m_commandAPIRevision = null;
                m_mailAvailable = null;
                m_features = null;
                m_repositoryID = null;
                m_connection = null;
            }

            // Clear all the objects and caches within the system
            if (m_types != null)
            {
                // Cached types, users, groups and projects are cleared and dropped, so the next
                // logon builds them again.
                m_types.clear();
                m_types = null;
            }
            if (m_users != null)
            {
                m_users.clear();
                m_users = null;
            }
            if (m_groups != null)
            {
                m_groups.clear();
                m_groups = null;
            }
            if (m_projects != null)
            {
                m_projects.clear();
                m_projects = null;
            }
            m_revisionLevel = -1;
            m_commandAPIRevision = null;
            m_features = null;
            m_impl = null;
            m_projectEventMarshaler = null;
            m_userEventMarshaler = null;
            m_groupEventMarshaler = null;
            m_typeEventMarshaler = null;
            m_serverControlEventMarshaler = null;
            m_MPXStatusMarshaler = null;
        }
        catch (Exception e)
        { // catch any exceptions thrown from resetting the client
        }
        // Removes only this Server's registration; the shared keep-alive thread keeps serving any
        // other registered Servers.
        m_session = null;
        if (m_keepAliveRunner != null)
            m_keepAliveRunner.stopKeepAlive(this);
    }

    /**
     * Logs on to the Server using a supplied name and password.
     */
    public User logOn(String logOnName, String password)
    {
        // Unlike the other overloads this keeps an existing client context, does not check the
        // password argument here, and returns a mock User carrying only the ID rather than a
        // cached account.
        if (logOnName == null)
            throw new IllegalArgumentException();
        if (m_clientContext == null)
            m_clientContext = new ClientContext();
        int userID = logOnImpl(logOnName, password, null);
        return createMockUser(userID);
    }

    /**
     * Saves the given password to the specified file or a temporary file, if the specified is null or zero length.
     * The file is returned and can be passed to the logOn() method.
     * @param pwd the password to save
     * @param fileToUse the file to use or null
     * @return the File object (specified or temporary)
     * @throws java.io.IOException
     */
    public static java.io.File encryptPasswordToFile(String pwd, String fileToUse) throws IOException
    {
        java.io.File pwdFile = null;
        // A null or empty name makes a temp file with prefix "pwd" and the default suffix; this
        // method does not delete it.
        if (fileToUse == null || fileToUse.length() == 0)
            pwdFile = java.io.File.createTempFile( "pwd" , null );
        else
            pwdFile = new java.io.File(fileToUse);
        CommandProcessor.Command.save(pwd, pwdFile);
        return pwdFile;
    }

    /**
     * Logs on to the Server using a supplied name and a password read from a file.
     */
    public User logOn(String logOnName, java.io.File pwdFile)
    {
        String pwdStr = null;
        try
        {
            // Reads back what encryptPasswordToFile() saved; an IOException becomes an SDK runtime
            // exception carrying only the I/O message.
            pwdStr = CommandProcessor.Command.load(pwdFile, true);
        }
        catch (IOException ex)
        {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, ex.getMessage());
        }

        return logOn(logOnName, pwdStr);
    }

    /**
     * Sends the release-client command, which has no arguments and no reply data, so push() and
     * pop() are empty; retry follows the rule for edit commands.
     */
    private static final class CmdServerLogOff extends CommandMacro
    {
        public CmdServerLogOff()
        {
        }

        public boolean isRetrySupported()
        {
            return isRetrySupportedForEditCommand();
        }

        public void push(Command cmd) throws IOException
        {
        }

        public void pop(Command cmd) throws IOException
        {
        }

        private final static CommandRoute m_route =
            new CommandRoute(
            1073741824,
            0,
            0x3fd,
            "SRVR_CMD_RELEASE_CLIENT");

        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    /**
     * Logs off of the Server, releasing any resources used on the Server side.
     */
    private void logOff()
    {
        // Order matters: the session is dropped from m_sessions, the user's view sessions are
        // ended, then the server is told. m_session is cleared only if the server command returns
        // normally, so a failure leaves the Server marked as logged on.
        if (m_session == null)
            throw new IllegalStateException(Res.getString("NO_USER_LOGGED_ON"));

        // Remove from session tracking dictionary and terminate server side mirror cache manager.
        m_sessions.remove(new Integer(m_session.getUserID()));
        terminate(m_session.getUserID());
        new CmdServerLogOff().execute(useConnection(), m_session.getID(), 0, 0);

        // Forget about the log on status
        m_session = null;
    }

    /**
     * Change's the user's password, without having to logOn().
     */
    public User changePassword(String logOnName, final String epassword, final String newPassword)
    {
        // Connects if needed, logs on while sending the new password, and looks the user up. The
        // finally block disconnects whether or not the change worked, so the Server is left
        // disconnected and the caller must log on again to work.
        if (!isConnected())
        {
            connect();
        }
        User user = null;
        try
        {
            int userID = logOnImpl(logOnName, epassword, newPassword);
            user = findCachedUser(userID);
            user.getLogOnName();
        }
        finally
        {
            disconnect();
        }
        return user;
    }

    /**
     * Logs on to the Server using a supplied name and password.
     */
    public User logOn(String logOnName, String password, GUID clientWorkstationID)
    {
        // Validate args
        if (logOnName == null)
            Assert.nullArgument("String", "logOnName");
        // Replaces the client context with a fresh one, tied to the workstation GUID when given,
        // before logging on; refused in import mode. The user comes from findUser(), so an ID
        // missing from the cache yields a mock User.
        if (password == null)
            Assert.nullArgument("String", "password");
        if (m_importMode)
            throw new IllegalStateException(Res.getString("NOT_SUPPORTED_IN_IMPORT_MODE"));

        // Try to find a matching User
        if (clientWorkstationID == null)
            m_clientContext = new ClientContext();
        else
            m_clientContext = new ClientContext(clientWorkstationID);
        return findUser(logOnImpl(logOnName, password, null));
    }

    /**
     * Logs on to the Server using a supplied name, password, and client context.
     */
    public User logOn(String logOnName, String password, ClientContext clientContext)
    {
        // Validate args
        if (logOnName == null)
            Assert.nullArgument("String", "logOnName");
        if (password == null)
            Assert.nullArgument("String", "password");
        // The caller's context is stored as given and used for the logon and later status work.
        if (clientContext == null)
            Assert.nullArgument("ClientContext");
        if (m_importMode)
            throw new IllegalStateException(Res.getString("NOT_SUPPORTED_IN_IMPORT_MODE"));

        // Try to find a matching User
        m_clientContext = clientContext;
        return findUser(logOnImpl(logOnName, password, null));
    }

    /**
     * Perform a manual reconnect to the Server.
     */
    public void reconnect()
    {
        reconnect(null);
    }

    /**
     * Perform a manual reconnect to the Server, optionally providing a new password.
     */
    public void reconnect(String epassword)
    {
        // Needs a logged-on session. With a new password its mangled form is stored through
        // saveSessionInfo under the session's GUID before the connection replays the logon.
        if (!isLoggedOn())
            throw new IllegalStateException(Res.getString("LOGON_REQUIRED"));
        Connection connection = useConnection();
        if (connection == null)
            Assert.internalError("Server.reconnect(), connection=null");
        Session sess = getSession();
        if (sess == null)
            Assert.internalError("Server.reconnect(), session=null");
        GUID clientID = sess.getID();
        if (epassword != null)
            connection.saveSessionInfo(clientID, null, User.User_Data.manglePassword(epassword));
        connection.reconnect(clientID);
    }

    /**
     * Returns whether auto-reconnect is enabled.
     */
    public boolean isAutoReconnectEnabled()
    {
        // Without a connection this reports false rather than throwing, unlike the setter.
        Connection connection = useConnection();
        if (connection != null)
            return connection.isAutoReconnectEnabled();
        return false;
    }

    /**
     * Enable/disable auto-reconnect mode.  Must already be connected.
     */
    public void setAutoReconnectEnabled(boolean enable)
    {
        Connection connection = useConnection();
        if (connection == null)
            throw new IllegalStateException(Res.getString("CONNECT_REQUIRED"));
        connection.setAutoReconnectEnabled(enable);
    }

    /**
     * Returns the maximum number of auto-reconnect tries before giving up.
     */
    public int getAutoReconnectAttempts()
    {
        Connection connection = useConnection();
        if (connection != null)
            return connection.getAutoReconnectAttempts();
        return 0;
    }

    /**
     * Set the maximum number of auto-reconnect tries before giving up.
     */
    public void setAutoReconnectAttempts(int n)
    {
        // At least one attempt is required; the connection must exist, since the setting lives on
        // it and a new connection starts from its own default.
        if (n < 1)
            throw new IllegalArgumentException();
        Connection connection = useConnection();
        if (connection == null)
            throw new IllegalStateException(Res.getString("CONNECT_REQUIRED"));
        connection.setAutoReconnectAttempts(n);
    }

    /**
     * Returns the wait between auto-reconnect tries.
     */
    public int getAutoReconnectWait()
    {
        Connection connection = useConnection();
        if (connection != null)
            return connection.getAutoReconnectWait();
        return 0;
    }

    /**
     * Set the wait between auto-reconnect tries.
     */
    public void setAutoReconnectWait(int seconds)
    {
        // A wait of 0 seconds is allowed, negative values are not.
        if (seconds < 0)
            throw new IllegalArgumentException();
        Connection connection = useConnection();
        if (connection == null)
            throw new IllegalStateException(Res.getString("CONNECT_REQUIRED"));
        connection.setAutoReconnectWait(seconds);
    }

    /**
     * Class references filled lazily by class$() and used by cacheConstructors to build
     * constructor parameter lists.
     */
    static Class class$com$cylavan$Folder;
    static Class class$java$lang$String;

    /**
     * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError with the
     * original as cause.
     */
    static Class class$(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(classnotfoundexception);
        }
    }

    /**
     * Thin layer over SBToolbarIF in which stored credentials are looked up by the Server's
     * configured address and port.
     */
    private static final class CylaVanSettings {
        public static int autoLogOn(Server server) {
            String userId = Server.SBToolbarIF.fetchUserName(server.getAddress(), server.getPort());
            // -1 means nothing stored for this address and port; autoLogOn() turns it into
            // AUTO_LOGON_ILLEGAL_STATE.
            if (userId == null) return -1;

            String password = Server.SBToolbarIF.fetchPassword(server.getAddress(), server.getPort());
            if (password == null) return -1;

            User user = server.logOn(userId, password);
            return user != null ? user.getID() : -1;
        }

        public static boolean save(Server server, String userName, String password) {
            return Server.SBToolbarIF.storeToolbarCredentials(server.getAddress(), server.getPort(), userName, password);
        }

        public static Server findServer(String address, int port) {
            String userName = Server.SBToolbarIF.fetchUserName(address, port);
            // A Server object is built only when the toolbar has a user name stored for this
            // address and port.
            return userName != null ? new Server(address, port) : null;
        }
    }

    /**
     * First login step: the reply is the login ID that enableEncryption() and CmdNewServerLogin
     * need next.
     */
    private static final class CmdBeginLogin extends CmdMacroServerCommand {
        /**
         * Stays -1 until pop() reads the reply.
         */
        private int m_nLoginID = -1;

        public CmdBeginLogin(Server server) {
            super(server, 2);
        }

        public int getLoginID() {
            return this.m_nLoginID;
        }

        public boolean isRetrySupported() {
            return true;
        }

        public void push(Command cmd) throws IOException {
        }

        public void pop(Command cmd) throws IOException {
            this.m_nLoginID = cmd.readInt();
        }

        private final CommandRoute m_route = new CommandRoute(m_commandRouteFlag, 0, 10, "SRVR_CMD_BEGIN_LOGIN");

        CommandRoute getCommandRoute() {
            return m_route;
        }
    }

    private static final class CmdSynchronizeKeys extends CmdMacroServerCommand {
        private String[] m_keys;
        private GUID m_guid;
        private boolean m_acquire;

        public CmdSynchronizeKeys(Server server, String[] key, GUID guid, boolean acquire) {
            super(server, 2);
            this.m_keys = key;
            this.m_guid = guid;
            this.m_acquire = acquire;
        }

        public boolean isRetrySupported() {
            return true;
        }

        /**
         * The key array, the session GUID as text and the acquire flag are written in that order,
         * which is the request's wire layout.
         */
        public void push(Command cmd) throws IOException {
            cmd.writeStringArray(this.m_keys);
            cmd.writeString(this.m_guid.toString());
            cmd.writeBoolean(this.m_acquire);
        }

        public void pop(Command cmd) throws IOException {
        }

        private final CommandRoute m_route =
                new CommandRoute(m_commandRouteFlag, 0, 0x804, "SRVR_CMD_SYNCHRONIZE_KEYS");

        CommandRoute getCommandRoute() {
            return m_route;
        }
    }

    private static final class CmdGetCurrentServerTime extends CommandMacro {
        private DateTime m_time;

        public DateTime getTime() {
            return this.m_time;
        }

        public CmdGetCurrentServerTime() {
        }

        protected boolean isRetrySupported() {
            return true;
        }

        protected void push(Command cmd) throws IOException {
        }

        protected void pop(Command cmd) throws IOException {
            // The server time arrives as a double and is wrapped in DateTime.
            this.m_time = new DateTime(cmd.readTime());
        }

        private static final CommandRoute m_route = new CommandRoute(0x10000000, 0, 9, "SRVR_CMD_GET_CURRENT_SERVER_TIME");

        protected CommandRoute getCommandRoute() {
            return m_route;
        }
    }

    static final class CmdPingServer
            extends CommandMacro {
        public CmdPingServer() {
        }

        public boolean isRetrySupported() {
            return true;
        }

        public void push(Command command) throws IOException {
        }

        public void pop(Command command) throws IOException {
        }

        private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 0, 10001, "PROJ_CMD_PING");

        CommandRoute getCommandRoute() {
            return m_route;
        }
    }

    /**
     * Returns false when not connected or when the command throws; it throws nothing itself.
     * Without a logon the placeholder session from getSession() supplies the ID sent.
     */
    public boolean ping() {
        boolean pinged = false;
        try {
            if (this.isConnected()) {
                CmdPingServer cmd = new CmdPingServer();
                GUID sessionID = this.getSession().getID();
                cmd.execute(this.useConnection(), sessionID, 0, 0);
                pinged = true;
            }
        }
        catch (RuntimeException e) {
            // a failed ping is reported as false
        }
        catch (Exception exception) {
            // a failed ping is reported as false
        }
        return pinged;
    }

    public static void declareComponentDefinitions(String propertyName, String parentPropertyName, Class[] classes) {
        if (propertyName == null) {
            Assert.nullArgument("typeName");
        }
        if (parentPropertyName == null) {
            Assert.nullArgument("propertyName");
        }
        if (classes == null) {
            Assert.nullArgument("component classes");
        }
        // Every class must pass cacheConstructors, which throws IllegalArgumentException
        // otherwise, before anything is stored. Then propertyName maps to parentPropertyName, read
        // back by lookUpRegisteredProperty, and each class name maps to its Class, read back by
        // lookUpInstantiableComponent from an item's property value.
        for (int i = 0; i < classes.length; ++i) {
            Server.cacheConstructors(classes[i]);
        }
        m_registeredDerivedCustomComponents.put(propertyName, parentPropertyName);
        for (int i = 0; i < classes.length; ++i) {
            m_registeredDerivedCustomComponents.put(classes[i].getName(), classes[i]);
        }
    }

    public static void declareComponentDefinition(String propertyName, Class componentClass) {
        if (propertyName == null) {
            Assert.nullArgument("type");
        }
        if (componentClass == null) {
            Assert.nullArgument("componentClass");
        }
        // The key is a type name or a pattern matched by CacheAgent.matchesPattern; newGenericItem
        // and the Implementations factories look it up by type name.
        Server.cacheConstructors(componentClass);
        m_registeredCustomComponents.put(propertyName, componentClass);
    }

    private static void cacheConstructors(Class componentClass) {
        // Caches up to two constructors per class: one for new items, a declared (Folder)
        // constructor or else a public (String, Folder) one, in m_folderConstructors; and a
        // declared constructor taking the class itself, used for copies, in m_parentConstructors.
        // Lookup failures are ignored; the class is rejected only when it is private or no item
        // constructor was found.
        Constructor constructor = (Constructor) Server.m_folderConstructors.get(componentClass);
        try {
            if (constructor == null) {
                // prefer a declared (Folder) constructor, else fall back to a public (String, Folder) one
                try {
                    constructor = componentClass.getDeclaredConstructor(new Class[]{Server.class$com$cylavan$Folder == null ? (Server.class$com$cylavan$Folder = Server.class$("com.cylavan.Folder")) : Server.class$com$cylavan$Folder});
                    Server.m_folderConstructors.put(componentClass, constructor);
                } catch (NoSuchMethodException e) {
                    constructor = componentClass.getConstructor(new Class[]{Server.class$java$lang$String == null ? (Server.class$java$lang$String = Server.class$("java.lang.String")) : Server.class$java$lang$String, Server.class$com$cylavan$Folder == null ? (Server.class$com$cylavan$Folder = Server.class$("com.cylavan.Folder")) : Server.class$com$cylavan$Folder});
                    Server.m_folderConstructors.put(componentClass, constructor);
                }
            }
        } catch (Throwable e) {
        }
        if (!Modifier.isPrivate(componentClass.getModifiers()) && constructor != null) {
                Constructor parentConstructor = (Constructor) Server.m_parentConstructors.get(componentClass);

                try {
                    // constructor taking an instance of the component class itself
                    Class[] args = {componentClass};

                    if (parentConstructor == null) {
                        Constructor declaredConstructor = componentClass.getDeclaredConstructor(args);
                        Server.m_parentConstructors.put(componentClass, declaredConstructor);
                    }
                } catch (Throwable e) {
                }

                if (Modifier.isPrivate(componentClass.getModifiers())) {
                    throw new IllegalArgumentException();
                }
                return;
            }

        throw new IllegalArgumentException();
    }

    static Class lookUpRegisteredComponent(String propertyName) {
        // The exact key is tried first, then the first key whose pattern matches; with several
        // matching patterns, Hashtable iteration order decides which one wins.
        Class componentClass = (Class) m_registeredCustomComponents.get(propertyName);
        if (componentClass != null) {
            return componentClass;
        }

        Object[] objects = m_registeredCustomComponents.keySet().toArray();
        for (int i = 0; i < objects.length; ++i) {
            if (!CacheAgent.matchesPattern(propertyName, (String) objects[i])) continue;
            return (Class) m_registeredCustomComponents.get(objects[i]);
        }

        return null;
    }

    static String lookUpRegisteredProperty(String propertyName) {
        // The table also holds class-name to Class entries, so only String values count here;
        // anything else gives null.
        Object accessorClassOrPropertyName = m_registeredDerivedCustomComponents.get(propertyName);
        if (accessorClassOrPropertyName instanceof String) {
            return (String) accessorClassOrPropertyName;
        }

        return null;
    }

    static Class lookUpInstantiableComponent(Object accessorClassOrPropertyName) {
        return (Class) m_registeredDerivedCustomComponents.get(accessorClassOrPropertyName);
    }

    public DateTime getCurrentTime() {
        // Null when never connected; the request uses the current or placeholder session ID.
        if (this.useConnection() == null) {
            return null;
        }
        CmdGetCurrentServerTime timeCmd = new CmdGetCurrentServerTime();
        GUID sessionID = this.getSession().getID();
        timeCmd.execute(this.useConnection(), sessionID, 0, 0);
        return timeCmd.getTime();
    }

    public static boolean isCredentialCachingAvailable() {
        // Needs both Windows and an installed toolbar found through the registry or the system
        // property.
        return Platform.isWin32() && Server.SBToolbarIF.sbToolbarIsInstalled();
    }

    public static boolean isCredentialCachingEnabled() {
        return Server.isCredentialCachingAvailable() && Server.SBToolbarIF.sbToolbarIsRunning();
    }

    public static ServerInfoCollection getCachedCredentials() throws IOException {
        // Starts empty and is made read-only either way. Only when the toolbar answers is each
        // ServerInfo from the default file copied in, with the user name stored for its host and
        // port; each lookup opens a new toolbar connection.
        ServerInfoCollection cache = new ServerInfoCollection();
        if (Server.SBToolbarIF.sbToolbarIsRunning()) {
            ServerInfoCollection cacheWithPort = new ServerInfoCollection(ServerInfoCollection.getDefaultFile());
            for (int i = 0; i < cacheWithPort.size(); ++i) {
                ServerInfo info = (ServerInfo) cacheWithPort.get(i);
                String credentialName = Server.SBToolbarIF.fetchUserName(info.getHost(), info.getPort());
                if (credentialName == null) continue;
                info.setUserName(credentialName);
                cache.add(info.copy());
            }
        }
        cache.setReadOnly(true);
        return cache;
    }

    public static void enableCredentialCaching() {
        // Nothing happens when caching is already running; otherwise the toolbar must be installed
        // and must answer within the startup probes.
        if (!Server.isCredentialCachingEnabled()) {
            if (!Server.isCredentialCachingAvailable()) {
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("CREDENTIAL_CACHING_SERVICE_UNAVAILABLE", Res.getString("CREDENTIAL_CACHING_SERVICE_UNAVAILABLE"));
            }

            if (!Server.SBToolbarIF.startSBToolbar()) {
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("ENABLE_CREDENTIAL_CACHING_FAILED", Res.getString("ENABLE_CREDENTIAL_CACHING_FAILED"));
            }
        }
    }

    public boolean isAutoLogOnAvailable() {
        // Any exception from the toolbar lookup counts as not available.
        try {
            return CylaVanSettings.findServer(this.getAddress(), this.getPort()) != null;
        } catch (IllegalStateException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        } catch (Exception e) {
        }

        return false;
    }

    public User autoLogOn() {
        // Logs on through logOn(String, String) with the stored credentials and then returns the
        // account from findUser().
        int userId = CylaVanSettings.autoLogOn(this);
        if (userId < 0) {
            throw new IllegalStateException(Res.getString("AUTO_LOGON_ILLEGAL_STATE"));
        }
        return this.findUser(userId);
    }

    public void cacheLogOnCredentials(String userName, String password) {
        // The toolbar must be reachable and must accept the set-server request.
        if (!CylaVanSettings.save(this, userName, password)) {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("CACHE_LOGON_CREDENTIALS_FAILED", Res.getString("CACHE_LOGON_CREDENTIALS_FAILED"));
        }
    }

    public Item.Type createType(String componentStl, boolean persist) {
        // The release 12.0 check runs even before the null test, so older servers fail for any
        // input.
        this.getSupportedFeatures().verifyIsRelease120Server();
        if (componentStl == null) {
            return null;
        }
        if (!this.isLoggedOn()) {
            throw new IllegalStateException(Res.getString("LOGON_REQUIRED"));
        }
        try {
            // The definition text is parsed locally first, so malformed input fails before
            // anything is sent.
            XMLDocument.build(componentStl.getBytes(), false);
        } catch (IOException e) {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.getMessage(), e);
        } catch (XMLException e) {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.getMessage(), e);
        }
        CmdCreateCustomComponent cmd = new CmdCreateCustomComponent(this, componentStl, persist);
        cmd.execute();
        // With persist false the command sends the text without a create request, reads no reply
        // and nothing is returned.
        if (!persist) {
            return null;
        }
        // Marks the local and shared type caches stale before refresh so that the new class ID
        // returned by the server is present in m_types for the find below.
        this.m_types.resetTimestamp();
        this.getServerCacheManager().getTypeCache().setAllDirty();
        this.getServerCacheManager().getTypeCache().setModified();
        this.m_types.refresh();
        Type type = this.m_types.find(cmd.m_classid);
        type.ensureProperties();
        // The new type's component GUID must equal the GUID in the server's reply.
        if (!type.getComponentGUID().equals(cmd.m_guid)) {
            Assert.internalError("Server.createType()");
        }
        return (Item.Type) type;
    }

    public void synchronize(String[] key, boolean acquire) {
        // A null or empty key list returns before the logon check, so it never throws.
        if (key == null || key.length == 0) {
            return;
        }
        if (!this.isLoggedOn()) {
            throw new IllegalStateException(Res.getString("LOGON_REQUIRED"));
        }
        this.synchronize(this.m_session.getID(), key, acquire);
    }

    void synchronize(GUID SID, String[] key, boolean acquire) {
        // Needs a release 12.0 server; the session ID passed in is sent with the keys.
        this.getSupportedFeatures().verifyIsRelease120Server();
        CmdSynchronizeKeys cmd = new CmdSynchronizeKeys(this, key, SID, acquire);
        cmd.execute();
    }

    public String toString() {
        StringBuffer result = new StringBuffer(500);
        result.append("Server: ");
        result.append(this.m_repositoryID);
        result.append(", ");
        result.append(this.getAddress());
        result.append(", ");
        result.append(this.getPort());
        return result.toString();
    }

    private void terminate() {
        // Ends view sessions for every user with a table, not only the current one; keys are
        // copied first because terminate(int) removes entries.
        Object[] userIDs = this.m_userToViewSessionTable.keySet().toArray();
        for (int i = 0; i < userIDs.length; ++i) {
            this.terminate(((Integer) userIDs[i]).intValue());
        }
    }

    private void terminate(int userID) {
        Integer userIDInteger = new Integer(userID);
        // Dead sessions are skipped and errors from one session do not stop the others; the user's
        // table is removed at the end.
        if (!this.m_userToViewSessionTable.containsKey(userIDInteger)) {
            return;
        }

        Hashtable viewSessions = (Hashtable) this.m_userToViewSessionTable.get(userIDInteger);
        Object[] viewGUIDs = viewSessions.keySet().toArray();
        for (int i = 0; i < viewGUIDs.length; ++i) {
            try {
                ViewSession viewSession = (ViewSession) viewSessions.get(viewGUIDs[i]);
                if (!viewSession.isAlive()) {
                    continue;
                }
                viewSession.terminate();
            } catch (RuntimeException ignoreExc) {
                // keep terminating the remaining view sessions
            } catch (Exception ignoreExc) {
                // keep terminating the remaining view sessions
            }
        }

        this.m_userToViewSessionTable.remove(userIDInteger);
    }

    private int logOnImpl(String userName, String userPasswordDecrypted, String newUserPasswordDecrypted) {
        Server_CacheManager cacheManager = null;
        try {
            // Connects if needed. A further logon is allowed only in import mode; otherwise
            // ALREADY_LOGGED_ON is thrown while the existing session stays intact.
            if (!this.isConnected()) {
                this.connect();
            }
            if (!this.isLoggedOn() || this.m_importMode) {
                int userID = -1;
                GUID sessionGUID = this.useConnection().getClientGUID();
                // The begin-login request, the login and the session all use the connection's
                // client GUID, which becomes the Session's ID.
                CmdBeginLogin beginLoginCmd = new CmdBeginLogin(this);
                beginLoginCmd.execute(this.useConnection(), sessionGUID, 0, 0);
                int loginID = beginLoginCmd.getLoginID();
                // Example: the server requires RC4 (ID 1) and the ServerInfo asks for NULL (ID 0),
                // so RC4 is used; when the server gives null, the configured algorithm is used.
                // Encryption is switched on only for an algorithm other than NULL.
                EncryptionAlgorithm algorithmID = EncryptionAlgorithm.maxSecurity(this.getRequiredEncryptionLevel(), this.m_algorithmID);
                if (algorithmID != null && algorithmID != EncryptionAlgorithm.NULL) {
                    this.useConnection().enableEncryption(loginID, algorithmID, 40);
                }
                // The login command carries the mangled password; the new one, when given, goes in
                // the same command.
                byte[] userPassword = User.User_Data.manglePassword(userPasswordDecrypted);
                CmdNewServerLogin cmdNewServerLogin = new CmdNewServerLogin(loginID, userName, userPassword);
                if (newUserPasswordDecrypted != null) {
                    cmdNewServerLogin.setNewPassword(User.User_Data.manglePassword(newUserPasswordDecrypted));
                }
                cmdNewServerLogin.execute(this.useConnection(), sessionGUID, 0, 0);
                this.m_productCodes = cmdNewServerLogin.getProductCodes();
                userID = cmdNewServerLogin.getUserID();
                Session session = new Session(this, sessionGUID, userID);
                this.setSession(session);
                // In import mode each logon's Session is kept by user ID so switchUserContext()
                // and disconnect() can find it.
                if (this.m_importMode) {
                    this.m_sessions.put(new Integer(userID), session);
                }
                this.setViewSessionTable(userID);
                // Saved under the session GUID so TcpIpConnection.reconnect() can replay this
                // logon.
                this.useConnection().saveSessionInfo(sessionGUID, userName, userPassword);
                this.m_loginInfo = cmdNewServerLogin.getLoginInfo();
                this.m_atomicBehavior = cmdNewServerLogin.getAtomicBehavior();
                this.m_loginCfgOptions = cmdNewServerLogin.getServerCfgOptions();
                // The manager is obtained only after login succeeds; its lookup creates a manager
                // only while the Server is connected.
                cacheManager = this.getServerCacheManager();
                cacheManager.setServer(this);
                this.m_types = new TypeCollection(this);
                // The GROUP and USER types are loaded before the caches that use their metadata
                // are built.
                this.m_types.GROUP.ensureProperties();
                this.m_types.USER.ensureProperties();
                this.m_groups = new CacheRefCollection(cacheManager.getGroupCache(this), cacheManager);
                this.m_users = new CacheRefCollection(cacheManager.getUserCache(this), cacheManager);
                // When auto-location is off, the configured cache agent is looked up at logon;
                // enableMPX() handles the auto-located case.
                if (!this.getServerInfo().getAutoLocateCacheAgent()) {
                    this.getCurrentCacheAgent();
                }
                return userID;
            }
            throw new IllegalStateException(Res.getString("ALREADY_LOGGED_ON"));
        } catch (ServerException e) {
            // a locked server still gets its user and group caches
            if (e.getClassName().equals("StTransactionException") && e.getErrorCode() == 4) {
                if (cacheManager == null) {
                    cacheManager = this.getServerCacheManager();
                    cacheManager.setServer(this);
                }
                // On this path the user and group caches, and their account caches, are built
                // without type metadata, and the server is flagged locked for isLocked().
                this.m_groups = new CacheRefCollection(cacheManager.getGroupCache((Type.MetaData) null, this), cacheManager);
                this.m_users = new CacheRefCollection(cacheManager.getUserCache((Type.MetaData) null, this), cacheManager);
                cacheManager.getGroupAccountCache((Type.MetaData) null, this);
                cacheManager.getUserAccountCache((Type.MetaData) null, this);
                this.m_isServerLocked = true;
            }
            // Any ServerException releases the manager reference taken during this logon and
            // clears the field before rethrowing.
            if (cacheManager != null) {
                Server_CacheManagerCollection.release(this.m_serverCacheManager);
                this.m_serverCacheManager = null;
            }
            throw e;
        } finally {
            // Any failure that leaves no session disconnects, so a failed logon never leaves a
            // half-open connection.
            if (!this.isLoggedOn()) {
                this.disconnect();
            }
        }
    }

    /**
     * Set only by the locked-server path of a failed logon; nothing here clears it.
     */
    boolean isLocked() {
        return this.m_isServerLocked;
    }

    Hashtable getLoginCfgOptions() {
        return this.m_loginCfgOptions;
    }

    int getAtomicBehavior() {
        return this.m_atomicBehavior;
    }

    public boolean isLoggedOn() {
        return this.m_session != null;
    }

    Server.LoginInfo getLoginInfo() {
        return this.m_loginInfo;
    }

    public User getLoggedInUser() {
        // Without a session the ID is -1, so the result is null. Without MPX the account-info flag
        // is cleared on the returned object, so the next findCachedUser() looks past this instance
        // to the administration collection or findUser().
        User loggedInUser = this.findCachedUser(this.m_session != null ? this.m_session.getUser().getID() : -1);
        if (loggedInUser != null && !this.isMPXEnabled()) {
            loggedInUser.getData().setAccountInfoLoaded(false);
        }
        return loggedInUser;
    }

    public void sendMail(View view, User[] toAddresses, User[] ccAddresses, User[] bccAddresses, String subject, String message) {
        this.sendMail(view, toAddresses, ccAddresses, bccAddresses, subject, message, null);
    }

    public void sendMail(View view, User[] toAddresses, User[] ccAddresses, User[] bccAddresses, String subject, String message, Server.EmailAttachment[] attachments) {
        // The view does the sending; it comes back into sendMyMailWithAttachments() on its own
        // Server.
        if (view == null) {
            Assert.internalError("sendMail(), view=null");
        }
        view.sendMailWithAttachments(view, toAddresses, ccAddresses, bccAddresses, subject, message, attachments);
    }

    void sendMyMailWithAttachments(View view, User[] toAddresses, User[] ccAddresses, User[] bccAddresses, String subject, String message, Server.EmailAttachment[] attachments) {
        // Class IDs of CHANGE_REQUEST, TOPIC, TASK and AUDIT are tried in that order as the
        // component for the mail command; the loop stops at the first that does not raise
        // TypeNotFoundException, and other exceptions reach the caller.
        int[] classids = new int[]{this.m_types.CHANGE_REQUEST.getClassID(), this.m_types.TOPIC.getClassID(), this.m_types.TASK.getClassID(), this.m_types.AUDIT.getClassID()};

        CmdSendMail cmd = new CmdSendMail(toAddresses, ccAddresses, bccAddresses, subject, message, attachments);

        for (int i = 0; i < classids.length; ++i) {
            try {
                int classid = classids[i];
                cmd.execute(this.useConnection(), this.getSession().getID(), this.getViewSession(view).getID(), classid);
                break;
            } catch (TypeNotFoundException ex) {
                continue;
            }

        }
    }

    FileBasedStatusManager getFileBasedStatusManager(View view) {
        // Each status helper below gets the view's FileBasedStatusManager and passes the client
        // context's case-sensitivity flag, so path matching follows that setting.
        return StatusMethod.getStatusManager(view);
    }

    private boolean getCaseSens() {
        return this.getClientContext().getCaseSensitiveFileNames();
    }

    void cacheStatusData(View view, String pathString, File.SyncRecord si) {
        try {
            FileBasedStatusManager statusManager = this.getFileBasedStatusManager(view);
            java.io.File pathFile = new java.io.File(pathString);
            // An IOException while writing status becomes an SDK runtime exception with
            // STATUS_UPDATE_PROBLEM.
            statusManager.setStatusInformation(si, pathFile, this.getCaseSens());
        } catch (IOException e) {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("STATUS_UPDATE_PROBLEM", Res.getString("STATUS_UPDATE_PROBLEM"), e);
        }
    }

    String getSyncfilePath(CheckinRequest request) {
        FileBasedStatusManager statusManager = this.getFileBasedStatusManager(request.getFile().getView());
        return statusManager.getSyncfilePath(request.getResolvedFile(), this.getCaseSens());
    }

    void deleteFileSyncInfo(String folderPath, View view) {
        try {
            FileBasedStatusManager mgr = this.getFileBasedStatusManager(view);
            java.io.File f = new java.io.File(folderPath);
            mgr.deleteStatusInformation(f, this.getCaseSens());
        } catch (IOException e) {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("STATUS_UPDATE_PROBLEM", Res.getString("STATUS_UPDATE_PROBLEM"), e);
        }
    }

    File.WorkspaceSync getFileSyncInfo(Folder folder, String filePath) {
        try {
            FileBasedStatusManager statusManager = this.getFileBasedStatusManager(folder.getView());
            FileWrapper wrapper = new FileWrapper(filePath);
            // A read failure is reported as STATUS_READ_PROBLEM rather than the update message.
            return statusManager.getFileSyncInfo(wrapper, this.getCaseSens());
        } catch (IOException e) {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("STATUS_READ_PROBLEM", Res.getString("STATUS_READ_PROBLEM"), e);
        }
    }

    public boolean isMailAvailable() {
        if (this.useConnection() == null) {
            return false;
        }
        // Asked once per connection; false when never connected. Example: the first call sends the
        // command and caches true, later calls return true without a round trip until disconnect()
        // clears the cache.
        if (this.m_mailAvailable == null) {
            CmdGetMailAvailability cmdGetMailAvailability = new CmdGetMailAvailability();
            cmdGetMailAvailability.execute(this.useConnection(), this.getSession().getID(), 0, 0);
            this.m_mailAvailable = new Boolean(cmdGetMailAvailability.getMailAvailable());
        }
        return this.m_mailAvailable;
    }

    public String[] getEventHandlerInfoNames() {
        // Each call re-reads the handler list and replaces the whole map; names and descriptions
        // are paired by index.
        CmdGetEventHandlerNames cmd = new CmdGetEventHandlerNames(this);
        cmd.execute();

        Hashtable infos = new Hashtable();

        String[] names = cmd.getNames();
        String[] descriptions = cmd.getDescriptions();
        for (int i = 0; i < names.length; ++i) {
            EventHandlerInfo info = new EventHandlerInfo(this, names[i], descriptions[i]);
            infos.put(names[i], info);
        }

        this.m_eventHandlerInfos = infos;
        return names;
    }

    public EventHandlerInfo getEventHandlerInfo(String name) {
        // The first call loads the map; a name the server does not list gives null.
        if (this.m_eventHandlerInfos == null) {
            this.getEventHandlerInfoNames();
        }
        return (EventHandlerInfo) this.m_eventHandlerInfos.get(name);
    }

    public String getMPXTransmitterName() {
        return "CylaVanMPX Transmitter";
    }

    public boolean isMPXAvailable() {
        // True when the server lists the transmitter handler named by getMPXTransmitterName().
        return this.getEventHandlerInfo(this.getMPXTransmitterName()) != null;
    }


	private static final class CmdTransactionBegin extends CmdMacroSecureServerCommand
	{

		/**
		 * -1 until the reply arrives; beginTransaction() reads it to decide between rollback and a
		 * plain unlock after an abort.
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
			// The command time, then two zero integers, are the begin request's fields.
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
		
	
	public void enableMPX() throws MPXException
	{
		// Needs a connection (the message used is LOGON_REQUIRED). The transmitter's ClientDefault
		// profile is enabled; a missing handler or default profile raises an MPXException through
		// MPXEvent.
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
   		
   		
   		// With auto-location on, the cache agent is looked up now that MPX can be used to find it.
   		if (getServerInfo().getAutoLocateCacheAgent())
   			getCurrentCacheAgent();
	}


	
	public void enableMPX(String sProfileName) throws MPXException
	{
   		// The profile is looked up by name on the transmitter handler; an unknown name raises an
   		// MPXException through MPXEvent.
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
			
		// Goes through getServerCacheManager(), so the manager reference is taken here if this
		// Server had none.
		getServerCacheManager().enableMPX(this, profile);
	}


	
	public boolean isMPXEnabled()
	{
		// Without a manager the answer is false and no manager is created.
		if (null == m_serverCacheManager) {
			return false;
		} else {
		return getServerCacheManager().isMPXEnabled();
		}
	}

		
	
	public EventHandlerProfile getCurrentMPXProfile()
	{
		// Null without a manager, so this never creates one.
		if (null == m_serverCacheManager) {
			return null;
		} else {
			return getServerCacheManager().getMPXProfile();
		}
	}
	

	
	public boolean isMPXResponding()
	{
		// Only an MPXException counts as not responding; other exceptions reach the caller.
		boolean bResponding = false;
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
		// Without a manager MPXEvent raises a not-connected MPXException.
		if(null == m_serverCacheManager) {
			MPXEvent.throwNotConnectedException();
		}
		getServerCacheManager().pingMPXServer();
	}


	public void disableMPX()
	{
		// Nothing to disable when no manager exists.
		if (null == m_serverCacheManager) {
			return;
		}
		getServerCacheManager().disableMPX();
	}


		
	public void addTypedResourceListener( TypedResourceListener listener, LiveObject container, TypeCollection typeFilter)
	{
		// A null listener or filter is ignored. MPX must be on. A null container registers for
		// every resource under ID -1 and enables the view-specific subjects of every view in every
		// project; otherwise the container must be a View, Folder or Project.
		if ((listener == null) || (typeFilter == null))
		return;

		if (!isMPXEnabled())
			throw new IllegalStateException(Res.getString("ENABLE_MPX_REQUIRED"));
		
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
					int iID = views[k].getID();
					getServerCacheManager().enableViewSpecificMPXSubjects(iID);
				}
			}			
		    return;
		}
		
		Type type = container.getType();			
		if ( (!(type instanceof View.Type)) &&
			(!(type instanceof Folder.Type)) &&
			(!(type instanceof Project.Type)) )
		{
			throw new IllegalArgumentException(Res.formatKey("INVALID_CONTAINER_TYPE_FMT", new Object[]{type.getName()}));
		}

		int iID = container.getID();
		getTypedResourceEvent_Marshaller().addListener(listener, type, iID, typeFilter);

		
		// Subjects are enabled per view: the view itself, a folder's view, or each view of a
		// project.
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
				int iViewID = views[k].getID();
			    getServerCacheManager().enableViewSpecificMPXSubjects(iViewID);
			}
		}
	}


	
	public void removeTypedResourceListener(TypedResourceListener listener, LiveObject container)
	{
		// Mirrors the add: a null container removes the registration under -1 and disables
		// subjects for every view of every project.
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
					int iID = views[k].getID();
					getServerCacheManager().disableViewSpecificMPXSubjects(iID);
				}
			}
		    return;
		}
		
		Type type = container.getType();
		int iID = container.getID();
		
		getTypedResourceEvent_Marshaller().removeListener(listener, iID);		
		
		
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
				int iViewID = views[k].getID();
			    getServerCacheManager().disableViewSpecificMPXSubjects(iViewID);
			}
		}

	}

	
	
	private TypedResource.TypedResourceEvent_Marshaller getTypedResourceEvent_Marshaller()
	{
		synchronized (this)
		{
			// Runs under this Server's lock and takes the cache manager reference if none exists
			// yet.
			return getServerCacheManager().getTypedResourceEvent_Marshaller();
		}
	}
	
	
	
	public void handleEvents()
	{
		// Blocks the calling thread, pinging at an interval derived from the inactivity timeout,
		// until interruptHandleEvents() clears the flag. Only one thread may run it at a time, and
		// MPX must be on with an event queue present.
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
				check_interval = getAdministration().getPublicConfiguration().getInactivityTimeout() / 60;

				// The timeout is given in seconds. Wakes at half of it in minutes, rounded up and
				// held to 1..10. A timeout of 420 gives 4, so sleepTime is 4 * 60 * 1000 = 240000 ms;
				// under 60, or a server error, falls back to 5 minutes.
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
			
			// Recorded under the lock, so a second caller sees it and throws
			// HANDLE_EVENTS_ALREADY_CALLED.
			m_handleEventsThread = thisThread;
			m_bHandleEvents = true; 
					
		}
		
		// Keep the connection alive until interruptHandleEvents() is called
		while (m_bHandleEvents)
		{
		    ping();

			try
			{
				// interruptHandleEvents() interrupts this sleep, so the loop sees the cleared flag
				// at once rather than after a full interval.
				Thread.sleep(sleepTime);
			}
			catch (InterruptedException e)
			{
			}
		}
		

		synchronized (this)
		{
			// State is cleared only if this thread still owns it.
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
			// Only a running handleEvents() is stopped; otherwise the call does nothing.
			if ((m_bHandleEvents) && (m_handleEventsThread != null))
			{
				m_bHandleEvents = false;
				m_handleEventsThread.interrupt();
			}
		}
	}
	
	
	
	public void addMPXStatusListener(MPXStatusListener listener)
	{
		// The marshaler is created on first use; per MPXStatus_Marshaler, its first listener
		// registers it with the cache manager.
		getMPXStatusMarshaler().addListener(listener);
	}


	
	public void removeMPXStatusListener(MPXStatusListener listener)
	{
	    getMPXStatusMarshaler().removeListener(listener);
	}

	
	
	private MPXStatus_Marshaler getMPXStatusMarshaler()
	{
		// Double-checked on a volatile field, so one marshaler is created per Server and reused by
		// every add and remove.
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
		// Null listeners are ignored here, but removeServerControlListener passes them through.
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
		// Same lazy double-checked creation as the other marshaler getters.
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
		// The null second argument registers for all types rather than one.
		getTypeEventMarshaler().addListener(listener, null);
	}


	
	public void removeTypeListener(TypeListener listener)
	{
		getTypeEventMarshaler().removeListener(listener, null);
	}

	
	
	Type.TypeEvent_Marshaler getTypeEventMarshaler()
	{
		// Created lazily and kept until disconnect() forgets it.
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
		// The marshaler registers with the user cache when its first listener arrives.
		getUserEventMarshaler().addListener(listener);
	}


	
	public void removeUserListener(UserListener listener)
	{
		getUserEventMarshaler().removeListener(listener);
	}

	
	UserEvent_Marshaler getUserEventMarshaler()
	{
		// Lazily created; disconnect() drops it so a new one is made after the next logon.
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
		// The null second argument registers for every project.
		getProjectEventMarshaler().addListener(listener, null);
	}


	
	public void removeProjectListener(ProjectListener listener)
	{
	    // Null listeners are ignored on removal too, unlike the user and group removals.
	    if (listener == null)
	    	return;
		getProjectEventMarshaler().removeListener(listener, null);
	}

	
	Project.ProjectEvent_Marshaler getProjectEventMarshaler()
	{
		// Lazily created like the other marshalers.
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
		// The marshaler registers with the group cache when its first listener arrives.
		getGroupEventMarshaler().addListener(listener);
	}


	
	public void removeGroupListener(GroupListener listener)
	{
		getGroupEventMarshaler().removeListener(listener);
	}

	
	
	GroupEvent_Marshaler getGroupEventMarshaler()
	{
		// Lazily created; dropped by disconnect().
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
		// Fetches the server's inactivity timeout once, converted from seconds to whole minutes,
		// and caches it; -1 means not fetched and a ServerException caches 5. Example: 299 seconds
		// gives 4 minutes and true; 59 seconds gives 0 and false.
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
	    // An explicit setting of at least one minute wins. Otherwise it is half the cached timeout
	    // in minutes, rounded up and held to 1..10, or 5 without a timeout. Example: 1500 seconds
	    // is 25 minutes, (25+1)/2 = 13, capped to 10.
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
		// Stores the value, then re-registers this Server with the running thread. The runner's
		// sleep only ever shrinks, because startKeepAlive keeps the smallest period, so a longer
		// period only takes effect when the thread is recreated.
		m_nKeepAliveMinutes = minutes;		
		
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
		// The thread field is static, so this is true when any Server in the JVM started it.
		return (m_keepAliveThread != null);
	}

	
	
	public synchronized void setKeepAlive(boolean bEnableKeepAlive)
	{
	    // Enabling does nothing when the server has no inactivity timeout. The thread and runner
	    // are static and shared by all Servers; the first enabler creates a daemon thread, later
	    // ones only register. Disabling unregisters this Server and stops the thread only when no
	    // Server remains registered.
	    if (bEnableKeepAlive)
	    {
	        if (hasInactivityTimeout())
		        {
		            if (m_keepAliveRunner == null)
		            {
		                m_keepAliveRunner = new KeepAlive();
		                m_keepAliveRunner.startKeepAlive(this, getKeepAliveInterval());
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
	    // On the outermost call the connection is locked and the begin command sent. If the
	    // command is aborted after the server assigned an ID, the transaction is rolled back,
	    // which also unlocks; otherwise the lock is released directly. Any failure leaves the
	    // nesting depth unchanged and the ID at 0.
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
	        
	        if (e != null)
				throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.getMessage(), e);
	    }
	    
	    // Example: begin, begin, commit, commit sends one begin and one commit to the server and
	    // locks the connection once.
	    ++m_interlockedIncrement;
	}
	

	
	synchronized void commitTransaction()
	{	    
	    // The check uses the transaction ID, so a commit without an open transaction throws before
	    // the depth changes.
	    if (m_nTransactionID == 0)
	        throw new IllegalStateException(Res.getString("NOT_CURRENTLY_IN_TRANSACTION"));
	        
	    --m_interlockedIncrement;
	    
	    // Only the call that brings the depth back to 0 sends the commit. A failed commit leads to
	    // rollbackTransaction(), which already unlocks, so the finally block skips its own unlock.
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
	    // The depth is reset to 0 at once, so a rollback at any depth ends the whole nest; the
	    // rollback is sent, then the ID is cleared and the connection unlocked in every case.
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
		// KeepAlive skips pinging a Server while this is true.
		return (m_nTransactionID != 0);
	}

	
	void folderAddItem(Folder folder, Item item)
	{
		// Adds only items the folder does not already hold, so repeated calls are harmless.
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
		// Needs m_types, so it works only after logon.
		return m_types.getComponentGUID(type);
	}
	
	
	int getComponentID(GUID componentGuid)
	{
		return m_types.getComponentID(componentGuid);
	}

	
	void initCommandProgress(int expected)
	{
		// Starts a new count for the next command; incrementCommandProgress() adds to it.
		m_nProgressSoFar = 0;
		m_nProgressExpected = expected;
	}

	
	
	int incrementCommandProgress(int increment)
	{
		// When progress passes the expected total the total is raised to match, so so-far never
		// exceeds expected. Example: expected 10, increments of 6 and 7 give 13 with expected also
		// 13.
		m_nProgressSoFar += increment;
	
	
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
		// With no checkin manager there is no request array, and null is passed on.
		return Content.save(this, checkInManager, checkInManager == null ? null : checkInManager.getCheckinRequestList().getRequestArray(), contents);
	}

	
	
	int getStatus(File file, FileWrapper fw) throws IOException
	{
		// These getStatus overloads delegate to File; the MD5 and time-based ones return the
		// status ID rather than the status object.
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

    CacheAgentClient getLiveCacheClient(boolean bCheckType, Type type, Project project) throws MPXException
    {
        // Returns a client only when every check passes: an agent is found (auto-located, or at
        // the configured address and port), marked available, either caching this Item type and
        // project or, without a type check, holding file content, and still alive. A dead agent is
        // marked unavailable, so later calls stop at the availability check.
        if (bCheckType)
        {
            Assert.argNotNull(type, "Server::getLiveCacheClient");
            Assert.argNotNull(project, "Server::getLiveCacheClient");
        }

        ServerInfo si = getServerInfo();
        CacheAgentClient ca = null;


        if (si.getAutoLocateCacheAgent())
        {
            ca = findMyCacheAgent();
        }
        else
        {
            ca = locateMyCacheAgent(si.getMPXCacheAgentAddress(), si.getMPXCacheAgentPort());
        }

        if (ca == null)
        {
            return null;
        }


        if (ca.isAvailable() == false)
        {
            return null;
        }


        if (bCheckType)
        {
            if (!(type instanceof Item.Type))
            {
                return null;
            }

            com.cylavan.CacheAgent _ca = ca.getCacheAgent();
            if ((_ca == null) || !_ca.cachesType((Item.Type) type) || !_ca.cachesProject(project))
            {
                return null;
            }

        }
        else
        {

            if (ca.hasFileContent() == false)
            {
                return null;
            }
        }


        if (ca.isAlive() == false)
        {
            ca.setUnavailable();
            return null;
        }


        return ca;
    }

    public CacheAgent autoLocateCacheAgent()
    {
        // Returns the agent behind the auto-located client, or null when none was found.
        CacheAgentClient cacheClient = findMyCacheAgent();
        if (cacheClient != null)
        {
            return cacheClient.getCacheAgent();
        }
        return null;
    }

    private CacheAgentClient findMyCacheAgent()
    {
        // Called only for its side effect of throwing when not connected. A manager with MPX
        // enabled is required. A found agent is pinged and cached; a failed search stores the
        // isFalse marker, so later calls return null without searching again until
        // stopCacheAgentThreads() resets the table.
        getRepositoryID();

        if (m_serverCacheManager == null)
        {
            return null;
        }
        Server_CacheManager sCM = getServerCacheManager();
        if (sCM.isMPXEnabled() == false)
        {
            return null;
        }
        // The auto-located agent is cached under the empty key; isFalse marks a failed lookup.
        if (sCM.m_cacheClients.containsKey(""))
        {
            try
            {
                // A cached isFalse marker is not a CacheAgentClient, so the cast throws and the
                // lookup gives null.
                return (CacheAgentClient) sCM.m_cacheClients.get("");
            }
            catch (ClassCastException e)
            {
            }
            return null;
        }
        CacheAgentClient cacheClient = null;
        try
        {
            CacheAgentInfo info = CacheAgentClient.findAvailableCacheAgent(this, sCM.m_MPXClient);
            if (info != null)
            {
                ServerInfo serverInfo = getServerInfo();
                cacheClient = new CacheAgentClient(this, info, serverInfo.getMPXCacheAgentThreadCount());
                cacheClient.pingMPXCacheAgent();
                sCM.m_cacheClients.put("", cacheClient);
            }
            else
            {
                sCM.m_cacheClients.put("", isFalse);
            }
        }
        catch (MPXException e)
        {
            return null;
        }

        return cacheClient;
    }

    public CacheAgent locateCacheAgent(String serverAddress, int serverPort)
    {
        CacheAgentClient cacheClient = locateMyCacheAgent(serverAddress, serverPort);
        if (cacheClient != null)
        {
            return cacheClient.getCacheAgent();
        }
        return null;
    }

    private CacheAgentClient locateMyCacheAgent(String serverAddress, int serverPort)
    {
        // Needs a connection, a non-empty address and an existing manager. On the first call for
        // an address and port the new client is returned whether or not the ping succeeded; the
        // cached entry decides later calls.
        getRepositoryID();

        if ((serverAddress == null) || (serverAddress.length() == 0))
        {
            return null;
        }
        if (m_serverCacheManager == null)
        {
            return null;
        }
        Server_CacheManager sCM = getServerCacheManager();
        CacheAgentClient cacheClient = null;
        // Explicitly located agents are cached under "address|port"; isFalse marks a failed ping.
        String key = serverAddress + '|' + serverPort;
        if (sCM.m_cacheClients.containsKey(key))
        {
            try
            {
                return (CacheAgentClient) sCM.m_cacheClients.get(key);
            }
            catch (ClassCastException e)
            {
            }
            return null;
        }
        ServerInfo serverInfo = getServerInfo();
        cacheClient = new CacheAgentClient(this, serverAddress, serverPort, serverInfo.getMPXCacheAgentThreadCount());
        if (cacheClient.pingMPXCacheAgent())
        {
            sCM.m_cacheClients.put(key, cacheClient);
        }
        else
        {
            sCM.m_cacheClients.put(key, isFalse);
        }
        return cacheClient;
    }

    public CacheAgent getCurrentCacheAgent()
    {
        ServerInfo si = getServerInfo();
        boolean bCacheIsEnabled = false;
        // Only consulted when the ServerInfo enables the agent for file content or for object
        // properties; otherwise null.
        if (si.getEnableCacheAgentForFileContent() || si.getEnableCacheAgentForObjectProperties())
        {
            bCacheIsEnabled = true;
        }
        if (bCacheIsEnabled == false)
        {
            return null;
        }
        if (si.getAutoLocateCacheAgent())
        {
            return autoLocateCacheAgent();
        }
        else
        {
            return locateCacheAgent(si.getMPXCacheAgentAddress(), si.getMPXCacheAgentPort());
        }
    }

    public GUID obtainLicense(User forUser)
    {
        // The license is bound to this Server's session ID, a placeholder GUID when no one is
        // logged on; the returned GUID is the session ID used.
        return obtainLicenseImpl(forUser.getID(), getSession().getID());
    }

    public GUID obtainLicense(User forUser, Server exclusiveForServer)
    {
        // Binds the license to the other Server's session instead of this one.
        return obtainLicenseImpl(forUser.getID(), exclusiveForServer.getSession().getID());
    }

    public void releaseLicense(User forUser)
    {
        // Releases the license held under this Server's session ID.
        releaseLicenseImpl(forUser.getID(), getSession().getID());
    }

    public void releaseLicense(User forUser, Server exclusiveForServer)
    {
        releaseLicenseImpl(forUser.getID(), exclusiveForServer.getSession().getID());
    }

    public void releaseLicense(User forUser, com.cylavan.util.GUID exclusiveForSessionID)
    {
        releaseLicenseImpl(forUser.getID(), exclusiveForSessionID);
    }

    private GUID obtainLicenseImpl(int uid, GUID sessionID)
    {
        new CmdConsumeLicense(this, uid, sessionID).execute();
        return sessionID;
    }

    private void releaseLicenseImpl(int uid, GUID sessionID)
    {
        new CmdReleaseLicense(this, uid, sessionID).execute();
    }


    boolean canCreateChangePackage()
    {
        // Servers without release 12.0 features always allow it. Otherwise the flag is read once
        // from the configuration, switched to public parameters first, and cached for the life of
        // this object; disconnect() does not clear it.
        SupportedFeatures features = getSupportedFeatures();
        if (!features.supportsReleaseTwelveZeroFeatures())
        {
            return true;
        }
        else
        {
            if (m_createCheckinChangePackage == null)
            {
                ServerConfiguration configuration = getAdministration().getConfiguration();
                configuration.m_publicParameters = true;
                m_createCheckinChangePackage = new Boolean(configuration.getCreateCheckinChangePackage());
                return m_createCheckinChangePackage.booleanValue();
            }
            return m_createCheckinChangePackage.booleanValue();
        }
    }


    /**
     * Non-null from the first getServerCacheManager() call until disconnect() or a failed logon
     * releases it; volatile so the unlocked check in getServerCacheManager() sees the value set
     * under the lock.
     */
    private volatile Server_CacheManager m_serverCacheManager;
    private Boolean m_createCheckinChangePackage = null;
    /**
     * Marker stored in the cache-client table for a failed lookup; it is not a CacheAgentClient,
     * so the casting lookups turn it into null.
     */
    private static Boolean isFalse = Variant.toBoolean(false);

    /**
     * Stops the worker threads of every cached client, ignoring their errors, then replaces the
     * table, so failed-lookup markers are forgotten as well.
     */
    private void stopCacheAgentThreads()
    {
        if (m_serverCacheManager == null)
        {
            return;
        }
        Server_CacheManager sCM = getServerCacheManager();
        Object[] keys = sCM.m_cacheClients.keySet().toArray();
        for (int i = 0; i < keys.length; i++)
        {
            Object value = sCM.m_cacheClients.get(keys[i]);
            if (value instanceof CacheAgentClient)
            {
                try
                {
                    CacheAgentClient cacheClient = (CacheAgentClient) value;
                    cacheClient.stopThreads();
                }
                catch (Throwable e)
                {
                }
            }
        }
        sCM.m_cacheClients = new Hashtable();
    }

    private static final class CmdReleaseLicense extends CmdMacroGlobalServiceCommand
    {
        int m_userID;
        GUID m_sessionID;

        public CmdReleaseLicense(Server server, int userID, GUID sessionID)
        {
            super(server, 65535);
            m_userID = userID;
            m_sessionID = sessionID;
        }

        public boolean isRetrySupported()
        {
            return true;
        }

        public void push(Command cb) throws java.io.IOException
        {
            // The session GUID goes before the user ID, matching the consume command's layout.
            cb.writeGUID(m_sessionID);
            cb.writeInt(m_userID);
        }

        public void pop(Command cb) throws java.io.IOException
        {
        }

        public static final String NAME = "SRVR_CMD_RELEASE_LICENSE";
        public static final short TYPE = 2063;
        private final CommandRoute m_route = new CommandRoute(1073741824,
                0,
                TYPE,
                NAME);

        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }


    /**
     * Talks to a local toolbar process over a socket on the local host, using requests made of
     * "name: value" lines ended by CRLF and a blank line, and replies in the same form. The port
     * comes from a file found near the central status directory, and one shared instance holds the
     * socket and its streams.
     */
    private static final class SBToolbarIF
    {


        public static final String CYLAVAN = "CylaVan";


        /**
         * The current registry location is tried first and the older one only when no launch
         * command is found there.
         */
        private static final String TOOLBAR_REGISTRY_PATH = "SOFTWARE\\Borland\\CylaVan Toolbar\\";
        private static final String OLD_TOOLBAR_REGISTRY_PATH = "SOFTWARE\\Starbase\\SBToolbar\\";


        private static final String TOOLBAR_CURRVERSION_KEYNAME = "CurrentVersion";


        private static final String TOOLBAR_LAUNCHCMD_KEYNAME = "Cmd";


        /**
         * System property giving the path of the toolbar executable when the registry has no
         * launch command.
         */
        private static final String TOOLBAR_SYSTEM_PROP = "cylavan.toolbar.exe";


        /**
         * Folder names that getToolbarPortFile() combines in turn when looking for the port file.
         */
        private static final String TOOLBAR_PARENT_RELPATH = "Borland";


        private static final String TOOLBAR_DATA_RELPATH = "CylaVan Toolbar";


        private static final String OLD_TOOLBAR_PARENT_RELPATH = "Starbase";


        private static final String OLD_TOOLBAR_DATA_RELPATH = "SBToolbar";


        private static final String TOOLBAR_PORT_FILE_NAME = ".SBToolbarPort";


        private static final String AUTH_TOKEN_VALUE = "<AUTH_TOKEN>";


        /**
         * Appended to every request by sendRequest(), before the blank line that ends it.
         */
        private static final String AUTH_TOKEN_LINE = "auth-token: " + AUTH_TOKEN_VALUE + "\r\n";
        private static final String GET_CREDENTIALS_REQLINE = "request: get-credentials\r\n";
        private static final String GET_VERSION_REQLINE = "request: get-version\r\n";
        private static final String SET_SERVER_REQLINE = "request: set-server\r\n";


        private Socket m_socket = null;


        private InputStream m_inStream = null;


        private OutputStream m_outStream = null;


        private OutputStreamWriter m_outWriter = null;


        /**
         * Set when a read hits end of stream or an I/O error; readResponse() then returns null.
         */
        private boolean m_bEOF = false;


        /**
         * Filled by sbToolbarIsInstalledImpl() and used by startSBToolbarImpl() to launch the
         * process.
         */
        private String m_launchCmd = "";


        /**
         * -1 before the port file is read; 0 after a failed connect so the next try re-reads the
         * file.
         */
        private int m_port = -1;


        private static SBToolbarIF s_toolbar = new SBToolbarIF();


        private SBToolbarIF()
        {
        }


        public static boolean startSBToolbar()
        {
            return s_toolbar.startSBToolbarImpl();
        }


        public static boolean sbToolbarIsInstalled()
        {
            return s_toolbar.sbToolbarIsInstalledImpl();
        }


        public static boolean sbToolbarIsRunning()
        {
            return s_toolbar.sbToolbarIsRunningImpl();
        }


        public static String fetchUserName(String serverHost, int serverPort)
        {
            // Asks for the credentials stored under type CylaVan and name "host@port", e.g. host h
            // and port 49201 give "h@49201". On success the socket is left open until the next
            // openConnection() closes it.
            if (!s_toolbar.openConnection())
            {
                return null;
            }
            Hashtable savedCredentials = s_toolbar.sendGetCredentialsRequest(CYLAVAN, serverHost + "@" + serverPort);
            if (savedCredentials == null)
            {
                s_toolbar.closeConnection();
                return null;
            }
            return (String) savedCredentials.get("user-name");
        }


        public static String fetchPassword(String serverHost, int serverPort)
        {
            // Same request as fetchUserName(), answering the user-password header instead.
            if (!s_toolbar.openConnection())
            {
                return null;
            }
            Hashtable savedCredentials = s_toolbar.sendGetCredentialsRequest(CYLAVAN, serverHost + "@" + serverPort);
            if (savedCredentials == null)
            {
                s_toolbar.closeConnection();
                return null;
            }
            return (String) savedCredentials.get("user-password");
        }


        public static void setToolbarCredentials(String serverHost, int serverPort, String userName, String password)
        {
            storeToolbarCredentials(serverHost, serverPort, userName, password);
        }


        private static boolean storeToolbarCredentials(String serverHost, int serverPort, String userName, String password)
        {
            // Host, type, port, user name and password go as separate headers, and the socket is
            // closed afterwards whatever the reply.
            if (!s_toolbar.openConnection())
            {
                return false;
            }
            Hashtable sendData = new Hashtable();
            sendData.put("server-name", serverHost);
            sendData.put("server-type", CYLAVAN);
            sendData.put("server-port", new Integer(serverPort));
            sendData.put("user-name", userName);
            sendData.put("user-password", password);
            boolean stored = s_toolbar.sendSetServerRequest(sendData);
            s_toolbar.closeConnection();
            return stored;
        }


        private void closeConnection()
        {
            // Only the socket is closed, errors are ignored, and the field is reset so
            // openConnection() knows it must connect again.
            if (m_socket == null)
            {
                return;
            }
            try
            {
                m_socket.close();
            }
            catch (IOException e)
            {
            }
            m_socket = null;
        }


        private int getToolbarPort()
        {
            // The file holds the port as a four-byte big-endian int, as DataInputStream.readInt
            // reads it; a missing file or read error gives -1.
            java.io.File toolbarPortFile = getToolbarPortFile();
            if (toolbarPortFile == null)
            {
                return -1;
            }
            int serverPort = -1;
            DataInputStream is = null;
            try
            {
                is = new DataInputStream(new FileInputStream(toolbarPortFile));
                serverPort = is.readInt();
            }
            catch (IOException e)
            {
                return -1;
            }
            finally
            {
                if (is != null)
                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    {
                    }
            }
            return serverPort;
        }


        private java.io.File getToolbarPortFile()
        {
            // Starts two levels above the central status directory and tries, in order: the data
            // folder there, the data folder under the parent folder, the old data folder under the
            // old parent folder, and that old path one level higher. The first existing port file
            // wins; any error gives null.
            java.io.File toolbarPortFile;
            try
            {
                java.io.File toolbarStatusDir = com.cylavan.ConfigFiles.getDefaultCentralStatusDirectory();
                java.io.File commonDir = new java.io.File((new java.io.File(toolbarStatusDir.getParent())).getParent());
                java.io.File parentDir = new java.io.File(commonDir, TOOLBAR_DATA_RELPATH);
                toolbarPortFile = null;
                if (parentDir.exists() && parentDir.isDirectory())
                {
                    toolbarPortFile = new java.io.File(parentDir, TOOLBAR_PORT_FILE_NAME);
                }
                if ((toolbarPortFile == null) || !toolbarPortFile.exists())
                {
                    java.io.File newParentDir = new java.io.File(commonDir, TOOLBAR_PARENT_RELPATH);
                    parentDir = new java.io.File(newParentDir, TOOLBAR_DATA_RELPATH);
                    if (parentDir.exists() && parentDir.isDirectory())
                    {
                        toolbarPortFile = new java.io.File(parentDir, TOOLBAR_PORT_FILE_NAME);
                    }
                }
                if ((toolbarPortFile == null) || !toolbarPortFile.exists())
                {
                    java.io.File oldParentDir = new java.io.File(commonDir, OLD_TOOLBAR_PARENT_RELPATH);
                    parentDir = new java.io.File(oldParentDir, OLD_TOOLBAR_DATA_RELPATH);
                    if (parentDir.exists() && parentDir.isDirectory())
                    {
                        toolbarPortFile = new java.io.File(parentDir, TOOLBAR_PORT_FILE_NAME);
                    }
                }
                if ((toolbarPortFile == null) || !toolbarPortFile.exists())
                {
                    java.io.File parent2ndDir = new java.io.File(commonDir.getParent());
                    java.io.File oldParentDir = new java.io.File(parent2ndDir, OLD_TOOLBAR_PARENT_RELPATH);
                    parentDir = new java.io.File(oldParentDir, OLD_TOOLBAR_DATA_RELPATH);
                    if (parentDir.exists() && parentDir.isDirectory())
                    {
                        toolbarPortFile = new java.io.File(parentDir, TOOLBAR_PORT_FILE_NAME);
                    }
                }
                if ((toolbarPortFile == null) || !toolbarPortFile.exists())
                {
                    return null;
                }
            }
            catch (Throwable t)
            {
                return null;
            }
            return toolbarPortFile;
        }


        private boolean openConnection()
        {
            // With a cached port two tries are made: if the first connect fails the port is reset
            // and read again from the file on the second. Without a cached port the file is read
            // and one try made. Example: a stale cached port fails, m_port becomes 0, the file
            // supplies the current port and the second try connects.
            if (m_socket != null)
            {
                closeConnection();
            }
            int numTries = (m_port > 0) ? 2 : 1;
            while ((m_socket == null) && (numTries > 0))
            {
                if (m_port <= 0)
                {
                    m_port = getToolbarPort();
                    if (m_port <= 0)
                    {
                        return false;
                    }
                }
                m_bEOF = false;
                try
                {
                    m_socket = new Socket(InetAddress.getLocalHost(), m_port);
                    m_inStream = new BufferedInputStream(m_socket.getInputStream());
                    m_outStream = new BufferedOutputStream(m_socket.getOutputStream());
                    m_outWriter = new OutputStreamWriter(m_outStream);
                }
                catch (IOException e)
                {
                    closeConnection();
                    // A cached port failed: re-read the port file on the retry.
                    if (numTries > 1)
                    {
                        m_port = 0;
                    }
                }
                numTries--;
            }
            if (m_socket == null)
            {
                return false;
            }
            return true;
        }


        private Hashtable readResponse()
        {
            // Reads header lines until a bare CRLF. Each line is split at its first colon, the
            // name lower-cased and trimmed, the value trimmed; a line without a colon becomes a
            // name with an empty value. Example: "User-Name: x" gives user-name mapped to x. End
            // of stream before the blank line gives null.
            Hashtable hashData = new Hashtable();
            String headerLine = readLine();
            while (!m_bEOF && !headerLine.equals("\r\n"))
            {
                int curPos = headerLine.indexOf(':', 0);
                String headername;
                String headervalue;
                if (curPos == -1)
                {
                    headername = headerLine.toLowerCase().trim();
                    headervalue = "";
                }
                else
                {
                    headername = headerLine.substring(0, curPos).toLowerCase().trim();
                    headervalue = headerLine.substring(curPos + 1).trim();
                }
                hashData.put(headername, headervalue);
                headerLine = readLine();
            }
            if (m_bEOF)
            {
                return null;
            }
            return hashData;
        }


        private String readLine() {
            // Reads bytes up to and including the LF, casting each byte to char, so bytes above
            // 127 are not decoded as UTF-8; on end of stream or an error the partial line is
            // returned and m_bEOF set.
            StringBuffer buffer = new StringBuffer();
            int nextChar;
            do
            {
                try
                {
                    nextChar = m_inStream.read();
                }
                catch (IOException e)
                {
                    m_bEOF = true;
                    return buffer.toString();
                }
                if (nextChar == -1)
                {
                    m_bEOF = true;
                    break;
                }
                buffer.append((char) nextChar);
            }
            while ((char) nextChar != 10);
            return buffer.toString();
        }


        private boolean sbToolbarIsInstalledImpl()
        {
            // The launch command comes from the registry, current location then old one, each
            // through its CurrentVersion value, or failing that from the system property naming an
            // existing file. Any registry error counts as not found.
            m_launchCmd = null;
            try
            {
                String toolbarVersion = Registry.HKEY_LOCAL_MACHINE.getStringKey(TOOLBAR_REGISTRY_PATH, TOOLBAR_CURRVERSION_KEYNAME);
                m_launchCmd = Registry.HKEY_LOCAL_MACHINE.getStringKey(TOOLBAR_REGISTRY_PATH + toolbarVersion, TOOLBAR_LAUNCHCMD_KEYNAME);
                if (m_launchCmd == null)
                {
                    toolbarVersion = Registry.HKEY_LOCAL_MACHINE.getStringKey(OLD_TOOLBAR_REGISTRY_PATH, TOOLBAR_CURRVERSION_KEYNAME);
                    m_launchCmd = Registry.HKEY_LOCAL_MACHINE.getStringKey(OLD_TOOLBAR_REGISTRY_PATH + toolbarVersion, TOOLBAR_LAUNCHCMD_KEYNAME);
                }
            }
            catch (Throwable e)
            {
                m_launchCmd = null;
            }
            if ((m_launchCmd == null) || (m_launchCmd.length() == 0))
            {
                String toolbarExeLoc = System.getProperty(TOOLBAR_SYSTEM_PROP);
                if (toolbarExeLoc == null)
                {
                    return false;
                }
                java.io.File f = new java.io.File(toolbarExeLoc);
                if (!f.exists() || !f.isFile())
                {
                    return false;
                }
                try
                {
                    m_launchCmd = f.getCanonicalPath();
                }
                catch (IOException e)
                {
                    return false;
                }
            }
            if ((m_launchCmd == null) || (m_launchCmd.length() == 0))
            {
                return false;
            }
            return true;
        }


        private boolean sbToolbarIsRunningImpl()
        {
            // Running means the toolbar answers get-version with a session-userid equal, ignoring
            // case, to this JVM's user.name, so a toolbar of another user on the same machine does
            // not count.
            if (!openConnection())
            {
                return false;
            }
            String toolbarVersion = sendGetVersionRequest();
            String userName = System.getProperty("user.name");
            closeConnection();
            return ((toolbarVersion != null) && toolbarVersion.equalsIgnoreCase(userName));
        }


        private Hashtable sendGetCredentialsRequest(String serverType, String serverName)
        {
            // The server name passed in already has the "host@port" form built by the callers.
            StringBuffer sendData = new StringBuffer(GET_CREDENTIALS_REQLINE);
            sendData.append("server-name: " + serverName + "\r\n");
            sendData.append("server-type: " + serverType + "\r\n");
            return sendRequest(sendData);
        }


        private String sendGetVersionRequest()
        {
            StringBuffer sendData = new StringBuffer(GET_VERSION_REQLINE);
            Hashtable responseData = sendRequest(sendData);
            if (responseData == null)
            {
                return null;
            }
            return (String) responseData.get("session-userid");
        }


        private Hashtable sendRequest(StringBuffer requestHeader)
        {
            // The auth-token line and the blank line end the request. A failed write, a truncated
            // reply or any request-error header gives null.
            requestHeader.append(AUTH_TOKEN_LINE);
            requestHeader.append("\r\n");
            try
            {
                m_outWriter.write(requestHeader.toString());
                m_outWriter.flush();
            }
            catch (IOException e)
            {
                m_bEOF = true;
                return null;
            }
            Hashtable responseData = readResponse();
            if (responseData == null)
            {
                return null;
            }
            Object requestError = responseData.get("request-error");
            if (requestError != null)
            {
                return null;
            }
            return responseData;
        }


        private boolean startSBToolbarImpl()
        {
            // Launches the command, probes once and ignores that result, then probes up to five
            // more times about one second apart, returning true at the first that answers.
            if (!sbToolbarIsInstalledImpl())
            {
                return false;
            }
            try
            {
                Runtime.getRuntime().exec(new String[]{m_launchCmd});
            }
            catch (IOException e)
            {
                return false;
            }
            sbToolbarIsRunningImpl();
            int numTries = 0;
            for (; numTries < 5; numTries++)
            {
                // A fresh lock object with wait(1000) serves as a one-second pause that an
                // interrupt only cuts short.
                Object condition = new Object();
                try
                {
                    synchronized (condition)
                    {
                        condition.wait(1000);
                    }
                }
                catch (InterruptedException e)
                {
                }
                if (sbToolbarIsRunningImpl())
                {
                    return true;
                }
            }
            return false;
        }


        private boolean sendSetServerRequest(Hashtable sendParams)
        {
            // Each entry becomes "name: value" using the value's text form, in Hashtable iteration
            // order.
            StringBuffer sendData = new StringBuffer(SET_SERVER_REQLINE);
            Object[] keys = sendParams.keySet().toArray();
            for (int i = 0; i < keys.length; i++)
            {
                String name = (String) keys[i];
                Object obj = sendParams.get(name);
                sendData.append(name + ": " + obj + "\r\n");
            }
            Hashtable responseData = sendRequest(sendData);
            return responseData != null;
        }
    }


    private static final class CmdConsumeLicense extends CmdMacroGlobalServiceCommand
    {
        int m_userID;
        GUID m_sessionID;

        public CmdConsumeLicense(Server server, int userID, GUID sessionID)
        {
            super(server, 65535);
            m_userID = userID;
            m_sessionID = sessionID;
        }

        public boolean isRetrySupported()
        {
            return true;
        }

        public void push(Command cb) throws java.io.IOException
        {
            // The session GUID then the user ID, the same layout as the release command.
            cb.writeGUID(m_sessionID);
            cb.writeInt(m_userID);
        }

        public void pop(Command cb) throws java.io.IOException
        {
        }

        public static final String NAME = "SRVR_CMD_CONSUME_LICENSE";
        public static final short TYPE = 2062;
        private final CommandRoute m_route = new CommandRoute(1073741824,
                0,
                TYPE,
                NAME);

        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }


	/**
	 * Socket-based Connection that keeps one socket and one reusable Command; prepareCommand()
	 * resets that Command for every request, so requests on one connection go through it one at a
	 * time.
	 */
	private static final class TcpIpConnection extends Connection
	{

		private Socket m_Socket;

		private Command m_command;

        public TcpIpConnection(String host, int port, int protocolVersion, Server server)
        {
            super(host, port, protocolVersion, server);
        }

		public void reconnect(GUID serverID)
		{
			try
			{
				// A fresh socket and Command replace the old ones; an IOException is turned into a
				// command exception through thrwCE.
				internalConnect();
			}
			catch (IOException e)
			{
				new ProtocolException.CommandExceptionEx().thrwCE(this.getServer(), e);
			}

			// If we are here, reconnect connection to the CylaVan server succeeded:
			final SessionInfo sessInfo  = (SessionInfo)m_originalSessions.get(serverID);
			// The name and mangled password were saved at logon by saveSessionInfo under this
			// session GUID.
			final String userName = sessInfo.name;
			final byte[] mangledPwd = sessInfo.bytes;

			//  After the connection is reestablished, send the original session again
			final CmdServerReconnect cmd = new CmdServerReconnect(serverID, userName, mangledPwd);

			// store the current command user ID:
			final int commandUserID = getCommandUserID();

			try
			{
				// The command user ID is set to -1 for the replay, so no user override goes into
				// its header, and restored afterwards even if the replay fails.
				setCommandUserID(-1);
				cmd.execute(this, serverID, 0, 0);
			}
			finally
			{
				// restore the command user ID:
				setCommandUserID(commandUserID);
			}
		}


		private static final class CmdServerReconnect extends CommandMacro
		{

			private GUID m_clientID;

			private String m_userName;

			private byte[] m_mangledPassword;

			public CmdServerReconnect(GUID clientID, 
			                          String userName, 
			                          byte[] mangledPassword)
			{
				// The replay writes the client GUID, the lower-cased user name and the mangled
				// password; it is not retried.
				m_clientID       = clientID;
				m_userName       = userName;
				m_mangledPassword = mangledPassword;
			}

			protected boolean isRetrySupported()
			{
				return false;
			}

			protected void push(Command cmd) throws IOException
			{
				cmd.writeGUID     (m_clientID);
				cmd.writeString   (m_userName.toLowerCase());
				cmd.writePassword (m_mangledPassword);
			}

			protected void pop(Command cmd) throws IOException
			{}

			private static final CommandRoute m_route = new CommandRoute(268435456, 0, 5, "SRVR_CMD_SERVER_RECONNECT");

			protected CommandRoute getCommandRoute()
			{
				return m_route;
			}

		}// class CmdServerReconnect

		/*
		* Indicates if the first command has been executed.
		*/
		private boolean m_once = false;
        /**
         * 300000 ms is five minutes, the same value the read timeout in internalConnect() is built
         * from.
         */
        private static final int SOCKET_TIMEOUT_MILLIS = 300000;

		private void internalConnect() throws IOException
		{
			// The Command for protocol 6 is built before the previous socket is closed, so an
			// unsupported protocol throws while the old socket is still in place.
			final Socket s = new Socket(getHostName(), getPort());

			// Make sure we wait for at most 5 minutes while reading from socket
			s.setSoTimeout(5 * 1000 /*sec*/* 60 /*min*/
			);

			final Command command;

			switch (getProtocol())
			{
				case 6:
					command = new BinaryCommand(getServer(), s);
					break;
				default:
					throw new ProtocolException.CommandExceptionEx().nwSDKRE("INVALID_PROTOCOL_TYPE_FMT", com.cylavan.Res.formatKey("INVALID_PROTOCOL_TYPE_FMT", new Object[]
					{
						new Integer(getProtocol())
					}));
			}

			if (m_Socket != null && m_Socket != s)
			{
				try
				{
					m_Socket.close();
				}
				catch (IOException e)
				{
				}
			}
			m_Socket = s;
			m_command = command;
		}

		public void disconnect()
		{
			// The encryption context is disposed before the socket closes; errors are ignored and
			// m_Socket is always cleared, so connect() can be called again.
			if (m_Socket != null)
			{
				try
				{
					m_command = null;
					// dispose the encryption context
					if (this.getEncrypter() != null)
						((EncryptContext)this.getEncrypter()).dispose();
					m_Socket.close();

					m_command = null;
				}
				catch (Exception e)
				{}
				finally
				{
					m_Socket = null;
				}
			}
		}

		public Command prepareCommand(int comprLevel, 
		                              int cipherID, 
		                              Cipher sendCipher,
		                              Cipher recvCipher,
		                              GUID   sessionID, 
		                              int    connectID,
		                              int    componentMajor, 
		                              int    commandMinor, 
		                              int    componentMinor) throws IOException
		{
			// Counts the command and resets the shared Command with the session tag, flags,
			// ciphers, IDs and the connection's current command time and user. The component field
			// keeps componentMajor's low 16 bits and componentMinor's high 16 bits. Example: major
			// 0x12 and minor 0x00030000 give 0x00030012.
			if (m_command == null)
			{
				throw new IllegalStateException(com.cylavan.Res.getString("CONNECT_REQUIRED"));
			}

			++m_commandCount;

			final Command cmd = m_command;

			cmd.setRevisionLevel(getRevisionLevel());
			cmd.setCommandAPIRevisionLevel(getCommandAPIRevisionLevel());

			cmd.resetForNewCommand(getSessionTag(), 0, /* client timeStamp is NULL */
			                       comprLevel, cipherID, getCompressionLevel(), sendCipher, recvCipher, commandMinor, sessionID, connectID,
			                       (componentMajor & 0xffff) | (componentMinor & ~0xffff), getCommandTime(), getCommandUserID());

			return cmd;
		}

		public void execCommand(Command cmd) throws IOException
		{
			// After the first command on this socket, reads no longer time out.
			if (m_Socket != null && m_once)
				m_Socket.setSoTimeout(0);
			m_once = true;
			if (cmd == null)
			{
				com.cylavan.util.Assert.internalError("TcpIpConnection.execCommand(), command=null");
			}
			cmd.terminatePush();
		}

		public void terminateCommand(Command cmd) throws IOException
		{
			if (cmd == null)
			{
				com.cylavan.util.Assert.internalError("TcpIpConnection.terminateCommand(), command=null");
			}
			cmd.terminatePop();
		}

        public void commandNotInUse()
        {
            // Finishes a half-written request and drains unread reply data so the shared Command
            // is positioned for the next request; the base class is told in every case.
            if (m_command == null)
            {
                return;
            }
            try
            {
                if (m_command.m_bPushing)
                {
                    m_command.terminatePush();
                }
                m_command.getReceiveFile().flushInput();
            }
            catch (Command.CommandExceptionDetected e)
            {
                throw new ProtocolException.CommandExceptionEx().nwSDKRE(
                        "PROBLEM_FLUSHING_INPUT",
                        Res.getString("PROBLEM_FLUSHING_INPUT"),
                        e);
            }
            catch (IOException e)
            {
                new ProtocolException.CommandExceptionEx().thrwCE(getServer(), e);
            }
            finally
            {
                super.commandNotInUse();
            }
        }

        public void connect()
                throws IOException
        {
            // Only a connection without a socket may connect; reconnect() goes through
            // internalConnect() directly.
            if (m_Socket != null)
            {
                Assert.internalError("TcpIpConnection.connect()");
            }
            internalConnect();
        }

		private static final class BinaryCommand extends Command
		{

			private static final String m_emptyString = "";

			BinaryCommand(Server server, Socket s) throws IOException
			{
				super(server);
				// Both directions get 64 KiB buffers around the socket streams.
				m_aSendFile    = new SendCommandFile    (this, new BufferedOutputStream(s.getOutputStream(), 65536));
				m_aReceiveFile = new ReceiveCommandFile (this, new BufferedInputStream(s.getInputStream(), 65536));
			}

			void resetForNewCommand(int sessionTag, int clientTimeStamp, int comprLevel, int cipherID, int compactionLevel, Cipher sendCipher,
			                        Cipher recvCipher, int commandID, 
			                        GUID clientID, int connectID, int componentID, 
			                        double commandTime, int userID) throws IOException
			{
				// Clears push and pop state and stores the header fields for the next request. A
				// client timestamp of 0 means a new one is generated. The flag word starts from
				// comprLevel, gets 0x10 when parameter checking is on, and its bits 1 and 2 then
				// switch on compaction and encryption.
				m_bPopping       = false;
				m_bPushing       = false;
				m_ClientID       = clientID;
				m_nConnectID     = connectID;
				m_nComponentID   = componentID;
				m_nCommandID     = commandID;
				m_nCommandUserID = userID;
				m_commandTime    = commandTime;
				m_nSessionTag      = sessionTag;
				m_nClientTimestamp = (clientTimeStamp != 0) ? clientTimeStamp : generateClientTimestamp();
				m_nFlags           = comprLevel;
				//  Send parameter checking bit to server
				if (m_checkingParameters)
				{
					//  Or in server parameter checking bit
					m_nFlags |= 0x10;
				}
				m_nKeyID           = cipherID;

				m_aSendFile.reset();
				m_aReceiveFile.reset();

				if ((m_nFlags & 1) != 0)
					enableCompaction(compactionLevel);
				if ((m_nFlags & 2) != 0)
					enableEncryption(cipherID, sendCipher, recvCipher);
			}

			void enableCompaction(int compactionLevel)
			{
				// A compaction level of 0 leaves the send and receive files unchanged.
				if (compactionLevel != 0)
				{
					m_nFlags |= 1;
					m_aSendFile.setCompaction(compactionLevel);
					m_aReceiveFile.setCompaction(compactionLevel);
				}
			}

			void enableEncryption(int cipherID, Cipher sendCipher, Cipher recvCipher)
			{
				// Each direction gets its own cipher, set on the send and receive files.
				m_nFlags |= 2;
				m_aSendFile.setCipher(sendCipher);
				m_aReceiveFile.setCipher(recvCipher);
			}

			public InputStream getChunkStream() throws IOException
			{
				// Each call wraps a new BinaryChunkInputStream, which reads the size header at
				// once.
				return new BufferedInputStream(new BinaryChunkInputStream(this), 64 * 1024);
			}

			public final void writeTime(double time) throws IOException
			{
				writeDouble(time);
			}

			public final void writeTime(Date date) throws IOException
			{
				// A Java date is converted to OA time, so both writeTime forms send the same
				// double layout.
				writeDouble(DateTime.fromJavaMsecToOATime(date.getTime()));
			}

			public final double readTime() throws IOException
			{
				return readDouble();
			}

			public final void writeShort(short value) throws IOException
			{
				// Each primitive writer fills the shared scratch buffer m_aBuf through ByteOrder
				// and pushes it with a type tag; the matching reader pops with the same tag, so
				// writer and reader must use the same method.
				ByteOrder.writeShort(m_aBuf, value);
				push(m_aBuf, 0, 2, 285212672);
			}

			public final short readShort() throws IOException
			{
				pop(m_aBuf, 2, 285212672);
				return ByteOrder.readShort(m_aBuf);
			}

			public final void writeUShort(short value) throws IOException
			{
				// Same bytes as writeShort but sent with a different tag, so it must be read with
				// readUShort.
				ByteOrder.writeShort(m_aBuf, value);
				push(m_aBuf, 0, 2, 301989888);
			}

			public final short readUShort() throws IOException
			{
				pop(m_aBuf, 2, 301989888);
				return ByteOrder.readShort(m_aBuf);
			}

			public final void writeInt(int value) throws IOException
			{
				ByteOrder.writeInt(m_aBuf, value);
				push(m_aBuf, 0, 4, 553648128);
			}

			public final int readInt() throws IOException
			{
				pop(m_aBuf, 4, 553648128);
				return ByteOrder.readInt(m_aBuf);
			}

			public final void writeUInt(int value) throws IOException
			{
				ByteOrder.writeInt(m_aBuf, value);
				push(m_aBuf, 0, 4, 570425344);
			}

			public final int readUInt() throws IOException
			{
				pop(m_aBuf, 4, 570425344);
				return ByteOrder.readInt(m_aBuf);
			}

			public final void writeLong(long value) throws IOException
			{
				ByteOrder.writeLong(m_aBuf, value);
				push(m_aBuf, 0, 8, 1627389952);
			}

			public final long readLong() throws IOException
			{
				pop(m_aBuf, 8, 1627389952);
				return ByteOrder.readLong(m_aBuf);
			}

			public final void writeDouble(double value) throws IOException
			{
				ByteOrder.writeDouble(m_aBuf, value);
				push(m_aBuf, 0, 8, 1073741824);
			}

			public final double readDouble() throws IOException
			{
				pop(m_aBuf, 8, 1073741824);
				return ByteOrder.readDouble(m_aBuf);
			}

			public final void writeString(String str) throws IOException
			{
				// Null writes nothing at all, not even a length, while an empty string writes only
				// the length 0. Example: "ab" sends length 2 followed by its two UTF-8 bytes.
				if (str == null)
					return;
				final byte aBuf[] = UTF8.StringToUtf8(str);
				final int len = aBuf.length;
				ByteOrder.writeInt(m_aBuf, len);
				push(m_aBuf, 0, 4, 553648128);
				if (len > 0)
					push(aBuf, 0, len, 1342177280);
			}

			public final String readString() throws IOException
			{
				pop(m_aBuf, 4, 553648128);

				// A length of 0 or less gives the shared empty string.
				int len = ByteOrder.readInt(m_aBuf);

				if (len <= 0)
				{
					return BinaryCommand.m_emptyString;
				}

				final byte[] aBuf = new byte[len];

				this.pop(aBuf, len, 1342177280);

				return UTF8.Utf8ToString(aBuf);
			}

			public final void writePassword(String pwd) throws IOException
			{
				// Null writes nothing; otherwise the password goes out as an ordinary string.
				if (pwd == null)
					return;
				writeString(pwd);
			}

			public final void writePassword(byte[] pwd) throws IOException
			{
				// A byte password goes out as a blob: its length, then the bytes.
				if (pwd == null)
					return;
				writeBlob(pwd);
			}

			public final byte[] readRawLoginInfo() throws IOException
			{
				// Exactly four bytes; LoginInfo.read() uses the first three.
				return readRaw(4);
			}

			public final void writeStringArray(String[] arr) throws IOException
			{
				if (arr == null)
					return;
				// The count comes first, then each element through writeString; a null array
				// writes nothing.
				final int cnt = arr.length;
				ByteOrder.writeInt(m_aBuf, cnt);
				push(m_aBuf, 0, 4, 553648128);
				for (int idx = 0; idx < cnt; idx++)
				{
					writeString(arr[idx]);
				}
			}

			public final String[] readStringArray() throws IOException
			{
				pop(m_aBuf, 4, 553648128);
				// Reads a count, then that many strings.
				final int nLen = ByteOrder.readInt(m_aBuf);
				String[] arr = new String[nLen];
				for (int idx = 0; idx < nLen; idx++)
				{
					arr[idx] = readString();
				}
				return arr;
			}

			public final void writeIntArray(int[] arr) throws IOException
			{
				if (arr == null)
					return;
				// A count then each int; a null array writes nothing.
				final int cnt = arr.length;
				writeInt(cnt);
				for (int idx = 0; idx < cnt; idx++)
				{
					writeInt(arr[idx]);
				}
			}

			/**
			 * Shared result for a count of 0; callers must not write into it because every empty
			 * read returns this same array.
			 */
			private static final int[] m_emptyIntArray = new int[0];

			public final int[] readIntArray() throws IOException
			{
				int cnt = readInt();
				if (cnt == 0)
				{
					return BinaryCommand.m_emptyIntArray;
				}
				final int[] a = new int[cnt];
				for (int idx = 0; idx < cnt; idx++)
				{
					a[idx] = readInt();
				}
				return a;
			}

			public final void writeVariantStruct(Variant[] arr) throws IOException
			{
				if (arr == null)
					return;
				// A count, then each Variant writes its own contents.
				final int cnt = arr.length;
				writeInt(cnt);
				for (int idx = 0; idx < cnt; idx++)
				{
					arr[idx].writeGuts(this);
				}
			}

			private static final Variant[] m_emptyVariantArray = new Variant[0];

			public final Variant[] readVariantStruct() throws IOException
			{
				int cnt = readInt();
				if (cnt == 0)
				{
					return BinaryCommand.m_emptyVariantArray;
				}
				Variant[] a = new Variant[cnt];
				for (int idx = 0; idx < cnt; idx++)
				{
					a[idx] = Variant.read(this);
				}
				return a;
			}

			public final void writeVariantBytes(byte[] data) throws IOException
			{
				if (data == null)
					return;
				// The length is always written; the bytes only when there are any.
				writeInt(data.length);
				final int cnt = data.length;
				if (cnt > 0)
					push(data, 0, cnt, 1342177280);
			}

			private static final byte[] m_emptyByteArray = new byte[0];

			public final byte[] readVariantBytes() throws IOException
			{
				// A length of 0 or less gives the shared empty array.
				int len = readInt();
				if (len > 0)
				{
					byte[] a = new byte[len];
					pop(a, a.length, 1342177280);
					return a;
				}
				else
				{
					return BinaryCommand.m_emptyByteArray;
				}
			}

			public final void writeVariantIDs(int[] ids) throws IOException
			{
				if (ids == null)
					return;
				// Same layout as writeIntArray: count, then the IDs.
				writeIntArray(ids);
			}

			public final int[] readVariantIDs() throws IOException
			{
				return readIntArray();
			}

			public final void writeBlob(byte[] pBlob) throws IOException
			{
				if (pBlob == null)
					return;
				// The length then the bytes, with no special case for an empty array.
				final int len = pBlob.length;
				writeInt(len);
				push(pBlob, 0, len, 1342177280);
			}

			public final byte[] readBlob() throws IOException
			{
				// Reads the length, then exactly that many bytes.
				final int len = readInt();
				final byte[] pBlob = new byte[len];
				pop(pBlob, len, 1342177280);
				return pBlob;
			}

			public long writeFileStream(InputStream inp, long pos, StreamUtils.Listener listener) throws IOException
			{
				if (inp == null)
				{
					return -1;
				}
				else
				{
					// -1 as the long size marker tells BinaryChunkInputStream on the other end to
					// read length-prefixed chunks instead of one block.
					writeLong(-1);

					// Write the file:
					return writeStream(inp, pos, listener);
				}
			}

			// Writes the stream in 64K chunks, each preceded by its length, and ends with -1
			public final long writeStream(InputStream in, StreamUtils.Listener listener) throws IOException
			{
				if (in == null)
					return -1;
				// Returns the bytes written, or -1 when in is null or the listener asks to stop.
				// Example: a 150000-byte stream typically goes as 65536, 65536 and 18928 bytes,
				// each after its length, then -1.
				long totBytes = 0;
				final int chunkSize = 64 * 1024; // 64K
				BufferedInputStream fin = null;
				try
				{
					int size;
					fin = new BufferedInputStream(in, chunkSize);
					byte[] aBuf = new byte[chunkSize];
					do
					{
						size = fin.read(aBuf, 0, aBuf.length);
						if (size != -1)
						{
							totBytes += size;
							writeInt(size);
							push(aBuf, 0, size, 1342177280);
							if (listener != null && !listener.bytesTransferred(size))
								return -1; // aborted
						}
					}
					while (size != -1);
				}
				catch (Throwable e)
				{
					if (e instanceof RuntimeException)
						throw (RuntimeException) e;
					if (e instanceof Error)
						throw (Error) e;
					throw (e instanceof IOException) ? (IOException) e : new IOException(e.getMessage(), e);
				}
				writeInt(-1);
				return totBytes;
			}

			// Newer servers also expect the given length before the stream
			private long writeStream(InputStream in, long msgSequenceNo, StreamUtils.Listener listener) throws IOException
			{
				// The version test is revision level 100 with Command API 1.28 or later.
				if (SystemRevisionNumbers.equalOrGreater(this.getRevisionLevel(), this.getCommandAPIRevisionLevel(), (short)100, "1.28"))
				{
					this.writeLong(msgSequenceNo);
				}
				return writeStream(in, listener);
			}

			public final long readStream(OutputStream out) throws IOException
			{
				// Reads length-prefixed chunks until -1, copying each through the 64 KiB buffer in
				// steps. Example: a chunk of 100000 bytes is popped as 65536 then 34464. Returns
				// the total; out is flushed but not closed.
				long totBytes = 0;
				long fileFullSize = 0;

				final int chunkSize = 64 * 1024; // 64K

				byte[] aBuf = new byte[chunkSize];
				BufferedOutputStream fout = new BufferedOutputStream(out, chunkSize);
				// each chunk in file has a length
				int chunkLen = this.readInt();
				while (chunkLen != -1)
				{
					int bytesInChunk = chunkLen;
					while (bytesInChunk != 0)
					{
						int stepLen = chunkSize > bytesInChunk ? bytesInChunk : chunkSize;
						this.pop(aBuf, stepLen, 1342177280);
						fout.write(aBuf, 0, stepLen);
						bytesInChunk -= stepLen;
					}
					totBytes += chunkLen; // do this AFTER transfer
					chunkLen = this.readInt();
				}
				fout.flush();
				return totBytes;
			}

			public void writeMD5(MD5 m) throws IOException
			{
				if (m == null)
					return;
				// Length then the digest bytes; a null digest writes nothing.
				final byte[] aMD5Data = m.getData();
				final int len = aMD5Data.length;
				writeInt(len);
				push(aMD5Data, 0, len, 1342177280);
			}

			public MD5 readMD5() throws IOException
			{
				final MD5       m   = new MD5();
				// A length of 0 or less gives null rather than an empty MD5.
				final int       len = readInt();
				final byte[]    aMD5Data;
				if (len > 0)
					aMD5Data = new byte[len];
				else
					return null;
				pop(aMD5Data, aMD5Data.length, 1342177280);
				m.setData(aMD5Data);
				return m;
			}

			/*
				The first 8 bytes of a GUID are sent as an unsigned int and two
				unsigned shorts, each assembled from the bytes in little-endian
				order; the last 8 bytes are sent as they are.
			*/
			public void writeGUID(GUID guid) throws IOException
			{
				if (guid == null)
					return;
				final byte[] aData = guid.getData();
				short nVal16;
				long nVal32;
				byte[] bb;
				{
					// Example: GUID bytes 01 02 03 04 go out as the UInt 0x04030201; bytes 4..7
					// become two UShorts built the same way, and bytes 8..15 follow unchanged.
					nVal32 = (long)((aData[3] & 0xff) << 24) + (long)((aData[2] & 0xff) << 16) + (long)((aData[1] & 0xff) << 8) + (long)((aData[0] & 0xff) << 0);
					writeUInt((int)nVal32);
					//  Then the two unsigned shorts in the middle
					nVal16 = (short)((short)((aData[5] & 0xff) << 8) + (short)((aData[4] & 0xff) << 0));
					writeUShort(nVal16);
					nVal16 = (short)((short)((aData[7] & 0xff) << 8) + (short)((aData[6] & 0xff) << 0));
					writeUShort(nVal16);
				}
				//  The last 8 bytes are just written out
				bb = new byte[8];
				for (int ii = 8; ii < 16; ++ii)
					bb[ii - 8] = aData[ii];
				writeRaw(bb);
			}

			public GUID readGUID() throws IOException
			{
				int nVal32;
				short nVal16;
				byte aData[] = new byte[16];
				{
					// Reverses writeGUID: the UInt and the two UShorts are split back into
					// little-endian byte order, then the last eight bytes are copied in order.
					nVal32 = readUInt();
					aData[0] = (byte)(((nVal32) >>> 0) & 0xFF);
					aData[1] = (byte)(((nVal32) >>> 8) & 0xFF);
					aData[2] = (byte)(((nVal32) >>> 16) & 0xFF);
					aData[3] = (byte)(((nVal32) >>> 24) & 0xFF);
					nVal16 = readUShort();
					aData[4] = (byte)(((nVal16) >>> 0) & 0xFF);
					aData[5] = (byte)(((nVal16) >>> 8) & 0xFF);
					nVal16 = readUShort();
					aData[6] = (byte)(((nVal16) >>> 0) & 0xFF);
					aData[7] = (byte)(((nVal16) >>> 8) & 0xFF);
				}
				//  The last 8 bytes are just read off in order
				byte bb[] = readRaw(8);
				for (int ii = 8; ii < 16; ++ii)
					aData[ii] = bb[ii - 8];
				return new GUID(aData);
			}

			public final void writeByte(byte value) throws IOException
			{
				// Uses the first byte of the shared scratch buffer.
				m_aBuf[0] = value;
				push(m_aBuf, 0, 1, 1342177280);
			}

			public final byte readByte() throws IOException
			{
				pop(m_aBuf, 1, 1342177280);
				return m_aBuf[0];
			}

			public final void writeRaw(byte[] arr) throws IOException
			{
				if (arr == null)
					return;
				// No length prefix; the reader must already know how many bytes to pop.
				push(arr, 0, arr.length, 1342177280);
			}

			public final byte[] readRaw(int cnt) throws IOException
			{
				// Fixed count, no length on the wire; readRaw() without arguments reads a length
				// first.
				byte[] arr = new byte[cnt];
				pop(arr, cnt, 1342177280);
				return arr;
			}

			public final byte[] readRaw() throws IOException
			{
				final int cnt = readInt();
				final byte[] a = new byte[cnt];
				pop(a, cnt, 1342177280);
				return a;
			}

			public final void writeBoolean(boolean value) throws IOException
			{
				// Booleans travel as ints, and any non-zero value reads back as true.
				writeInt(value == true ? 1 : 0);
			}

			public final boolean readBoolean() throws IOException
			{
				return (readInt() != 0);
			}

			public final Locale readLocale() throws IOException
			{
				// Three strings in order: language, country, variant.
				String language = readString();
				String country  = readString();
				String variant  = readString();
				return new java.util.Locale(language, country, variant);
			}

			public final void writeLocale(Locale locale) throws IOException
			{
				// A null locale writes nothing, so the three strings are absent.
				if (locale == null)
					return;
				writeString(locale.getLanguage());
				writeString(locale.getCountry());
				writeString(locale.getVariant());
			}

			public final GUID[] readGUIDArray() throws IOException
			{
				// A count, then that many GUIDs in the writeGUID layout.
				int cnt = readInt();
				GUID[] a = new GUID[cnt];
				for (int i = 0; i < cnt; ++i)
				{
					a[i] = readGUID();
				}
				return a;
			}

			public int readBuffer(byte[] buf, int len) throws IOException
			{
				// Returns -1 without reading; content is read through getChunkStream() instead.
				return -1;
			}
			
			// used internally by TcpIpConnection:
			void terminatePush() throws IOException
			{
				// Closing the send file finishes the request.
				getSendFile().close();
				m_bPushing = false;
			}
			// used internally by TcpIpConnection:
			void terminatePop() throws IOException
			{
				try
				{
					// Unless the command was canceled, a reply with flag 0x100 ends with the
					// server thread ID and a reserved int that must be 0. Errors closing the
					// receive file are ignored only for canceled commands. If the reply carries an
					// exception instead, popException() reads and throws it.
					if (!m_isCanceled && (m_nFlags & 0x100) != 0)
					{
						setServerThreadID(readInt());
						// fetch unused int
						int unused = readInt();
						if (unused != 0) com.cylavan.util.Assert.internalError("BinaryCommand.terminatePop()");
					}
					try
					{
						this.getReceiveFile().close();
					}
					catch (ProtocolException e)
					{
						// errors closing the receive file of a canceled command are ignored
						if (!m_isCanceled)
							throw e;
					}
					m_bPopping = false;
					endCommand();
				}
				catch (CommandExceptionDetected ce)
				{
					popException();
				}
			}

			void popException() throws IOException
			{
				// Fields arrive in this fixed order: type, class, SDK error code, recoverable
				// flag, minutes to wait, time sent, server name, then named parameters as string
				// and Variant pairs.
				final String exceptionType = readString();
				final String exceptionClass = readString();
				final int sdkErrorCode = readInt();
				final boolean recoverable = readBoolean();
				final int minutesToWait = readInt();
				final double timeSent = readTime();
				final String serverName = readString();

				final int length = readInt();
				final Hashtable parameters = new Hashtable();
				for (int i = 0; i < length; i++)
				{
					final String key = readString();
					final Variant val = Variant.read(this);
					parameters.put(key, val.getData());
				}
								
				new ProtocolException.CommandExceptionEx().thrwSE(this.getServer(), exceptionType, exceptionClass, sdkErrorCode, serverName, recoverable, timeSent, minutesToWait, parameters);
			}

			private static final class BinaryChunkInputStream extends InputStream
			{

				private BinaryCommand m_cmd;

				private boolean m_Done = false;

				private byte[] tmp = new byte[1];

				private int m_left = 0;
				
			   // allows streaming large data as one block of known length
			   private boolean m_bUseSingleBlockFileStreaming = false;
			   private long m_leftInLongBlock = 0;
            

				/**
				 * The stream begins with a long: a size of 0 or more means that many bytes follow
				 * as one block, while -1 means length-prefixed int chunks ending with -1, the form
				 * writeStream() produces.
				 */
				BinaryChunkInputStream(BinaryCommand cmd) throws IOException
				{
					m_cmd = cmd;
					m_bUseSingleBlockFileStreaming = true;
					if (m_bUseSingleBlockFileStreaming)
					{
					   m_leftInLongBlock = m_cmd.readLong();
				      if ( m_cmd.hasGZIPContents())
				      {
				         m_cmd.setReadingGZIPContents(true);
				      }
					   if (m_leftInLongBlock == -1)
					   {
					      // size is unknown: read length-prefixed chunks instead
					      m_bUseSingleBlockFileStreaming = false;
					   }
					}
				}

				public int read(byte[] aBuf, int off, int maxLen) throws IOException
				{
					// In block mode each refill takes at most Integer.MAX_VALUE bytes from the
					// remaining long count; example: 3 GB is served as Integer.MAX_VALUE bytes and
					// then the rest. In chunk mode each refill reads the next length. A read
					// returns at most maxLen and at most what remains of the current step.
					if (maxLen == 0)
					{
						return 0;
					}
					if (m_Done)
						return -1;
					if (m_left == 0)
					{
					   if (m_bUseSingleBlockFileStreaming)
					   {
					      if (m_leftInLongBlock <= 0 )
					      {
					         m_Done = true;
					         return -1;
					      }
					      m_left = Integer.MAX_VALUE;
					      if (m_leftInLongBlock < (long)m_left)
					      {
					         m_left = (int)m_leftInLongBlock;
					      }
					      m_leftInLongBlock -= (long)m_left;
					   }
					   else
					   {
						   int nbytes = m_cmd.readInt();
						   if (nbytes == -1)
						   {
						      m_Done = true;
						      return -1;
						   }
						   else
						   {
						      m_left = nbytes;
						   }
					   }
					}
					int len = maxLen > m_left ? m_left : maxLen;
					m_cmd.pop(aBuf, off, len, 1342177280);
					m_left -= len;
					return len;
				}

				public int read(byte[] aBuf) throws IOException
				{
					return this.read(aBuf, 0, aBuf.length);
				}

				public int read() throws IOException
				{
					// The byte is masked to 0..255 so only end of stream returns -1.
					return this.read(tmp, 0, 1) == -1 ? -1 : 0xff & tmp[0];
				}

			} // inner class BinaryChunkInputStream


		} // static class BinaryCommand 

	} // static class TcpIpConnection


    /**
     * Static registry of cache managers keyed by repository key and shared by every Server in the
     * JVM. Managers carry a reference count and a last-referenced stamp; a manager whose count
     * reaches 0 stays in the table only while the number of unreferenced managers is within the
     * limit, which starts at 0.
     */
    private static final class Server_CacheManagerCollection
    {
        public static Server_CacheManager get(Server server)
        {
            // The cast holds because CacheManagerCollectionEx creates only Server_CacheManager
            // objects.
            return (Server_CacheManager)SERVER_CACHE_MANAGERS.get(server);
        }

        public static void addRef(Server_CacheManager cacheMgr)
        {
            CacheManagerCollection.addRef(cacheMgr);

        }

        public static void touch(Server_CacheManager cacheMgr)
        {
            CacheManagerCollection.touch(cacheMgr);
        }

        public static void release(Server_CacheManager cacheMgr)
        {
            CacheManagerCollection.release(cacheMgr);
        }

        public static int getMaxCaches()
        {
            return CacheManagerCollection.getMaxCaches();
        }

        public static void setMaxCaches(int maxCaches)
        {
            CacheManagerCollection.setMaxCaches(maxCaches);
        }

        private static final class CacheManagerCollectionEx extends CacheManagerCollection
        {
            public String getKey(Server server) { return server.getRepositoryKey(); }

            public CacheManager newCacheManager(Server server)
            {
                return new Server_CacheManager(server);
            }
        }

        private static CacheManagerCollection SERVER_CACHE_MANAGERS = new CacheManagerCollectionEx();

        private static abstract class CacheManagerCollection
        {
            public CacheManagerCollection() {}

            public abstract String getKey(Server server);

            public abstract CacheManager newCacheManager(Server server);

            public synchronized CacheManager get(Server server)
            {
                CacheManager cacheMgr;
                String key = getKey(server);

             // A manager is created only for a connected Server; otherwise an unknown key gives
             // null.
             cacheMgr = (CacheManager) m_cache.get(key);

                if (cacheMgr == null && server.isConnected())
                {
                    cacheMgr = newCacheManager(server);
                    m_cache.put(key,cacheMgr);
                }

                return cacheMgr;
            }

            public static synchronized void addRef(CacheManager cacheMgr)
            {
                cacheMgr.addRef();
            }

            public static synchronized void touch(CacheManager cacheMgr)
            {
                // The stamp is a global counter, not a clock. Example: three touches in a row give
                // stamps 1, 2 and 3, and checkCaches discards the lowest first.
                cacheMgr.setLastReferenced(m_timestamp += 1);
            }

            public static synchronized void release(CacheManager cacheMgr)
            {
                // Dropping to 0 references may discard this or another unreferenced manager at
                // once.
                if (cacheMgr.release() <= 0)
                    checkCaches();
            }

            public static int getMaxCaches()
            {
                return m_nMaxCaches;
            }

            public static void setMaxCaches(int maxCaches)
            {
                // Negative limits become 0. Only lowering the limit discards managers right away;
                // raising it lets more unreferenced managers stay.
                if (maxCaches < 0)
                    maxCaches = 0;

                boolean dec = (maxCaches < m_nMaxCaches);

                m_nMaxCaches = maxCaches;

                if (dec)
                    checkCaches();
            }

            // Discards the least recently referenced unreferenced caches until at most m_nMaxCaches remain
            private static synchronized void checkCaches()
            {
                // Example: limit 1 and three unreferenced managers stamped 4, 9 and 12: the first
                // pass discards 4, the next discards 9, and 12 remains.
                int count;
                do
                {
                    count = 0;
                    CacheManager oldest = null;
                    Object oldestKey = null;
                    long oldestTimestamp = 0;
                    Object[] keys = m_cache.keySet().toArray();
                    for (int nIndex = 0; nIndex < keys.length; nIndex++)
                    {
                        Object key = keys[nIndex];
                        CacheManager cache = (CacheManager)m_cache.get(key);
                        if (cache.getReferenceCount() <= 0)
                        {
                            long timestamp = cache.getLastReferenced();
                            if (oldest == null || timestamp < oldestTimestamp)
                            {
                                oldest = cache;
                                oldestKey = key;
                                oldestTimestamp = timestamp;
                            }
                            count += 1;
                        }
                    }

                    if (count > m_nMaxCaches)
                    {
                        m_cache.remove(oldestKey);
                        oldest.discard();
                        count -= 1;
                    }
                }
                while (count > m_nMaxCaches);
            }

            private static Hashtable m_cache = new Hashtable();
            private static long m_timestamp = 0;
            private static int m_nMaxCaches = 0;
        }
    }

    /**
     * Listeners are the keys of m_listeners, so adding the same listener twice keeps one entry.
     * The first listener registers the marshaler with the cache manager and starts its event
     * queue; removing the last stops the queue and unregisters it.
     */
    final static class ServerControlEvent_Marshaler extends MPXEventMarshalerImpl
    {
        public ServerControlEvent_Marshaler(Server server)
        {
            super(server);
        }

        public synchronized boolean hasListener(EventListener listener)
        {
            return m_listeners.containsKey(listener);
        }

        public synchronized void addListener(ServerControlListener listener)
        {
            m_listeners.put(listener, listener);
            if ((m_listeners.size() == 1) && (getServer() != null))
            {
                m_cacheManager.addMPXServerControlEventMarshaler(this);
                getEventQueue().start();
            }
        }

        public synchronized void removeListener(ServerControlListener listener)
        {
            if (m_listeners.size() == 0)
                return;

            m_listeners.remove(listener);
            if ((m_listeners.size() == 0) && (getServer() != null))
            {
                getEventQueue().stop();
                m_cacheManager.removeMPXServerControlEventMarshaler(this);
            }
        }

        public synchronized void handleMPXServerControlEvent(MPXEvent.MPXServerControlEvent event)
        {
            Object[] listeners;
            Server server = getServer();
            if ((m_listeners.size() > 0) && (server != null))
            {
                // 1 = server started, 2 = server stopped
                int functionCode = event.getControlFunction();
                if ((functionCode != 1) &&
                    (functionCode != 2))
                    return;  // ignore all other control functions

                ServerControlEvent wrappedEvent = new NetMonitor.CommandProcessorPasswordEventEx().nwSrvrCtrlE(server);
                // A snapshot array is iterated, so a listener that removes itself does not disturb
                // the loop.
                listeners = m_listeners.keySet().toArray();
                for (int nIndex = 0; nIndex < listeners.length; nIndex++)
                {
                    ServerControlListener listener = (ServerControlListener)listeners[nIndex];
                    if (functionCode == 1)
                        listener.serverStarted(wrappedEvent);
                    else
                    if (functionCode == 2)
                        listener.serverStopped(wrappedEvent);
                }
            }
        }
    }

    /**
     * Dispatches MPX status changes to listeners; a non-null exception always goes to exception(),
     * whatever the status code.
     */
    final static class MPXStatus_Marshaler extends MPXEventMarshalerImpl
    {
        public static final int EXCEPTION = 0;
        public static final int ENABLED = 1;
        public static final int DISABLED = 2;
        public static final int ONLINE = 3;
        public static final int OFFLINE = 4;

        public MPXStatus_Marshaler(Server server)
        {
            super(server);
        }

        public synchronized boolean hasListener(EventListener listener)
        {
            return m_listeners.containsKey(listener);
        }

        public synchronized void addListener(MPXStatusListener listener)
        {
            m_listeners.put(listener, listener);
            if ((m_listeners.size() == 1) && (getServer() != null))
            {
                m_cacheManager.addMPXStatusEventMarshaler(this);
                getEventQueue().start();
            }
        }

        public synchronized void removeListener(MPXStatusListener listener)
        {
            if (m_listeners.size() == 0)
                return;

            m_listeners.remove(listener);
            if ((m_listeners.size() == 0) && (getServer() != null))
            {
                getEventQueue().stop();
                m_cacheManager.removeMPXStatusEventMarshaler(this);
            }
        }

        public synchronized void handleMPXStatusEvent(int statusCode, MPXException e)
        {
            Object[] listeners;
            Server server = getServer();
            if ((m_listeners.size() > 0) && (server != null))
            {
                MPXStatusEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwMpxStsE(server, e);
                listeners = m_listeners.keySet().toArray();
                for (int nIndex = 0; nIndex < listeners.length; nIndex++)
                {
                    MPXStatusListener listener = (MPXStatusListener)listeners[nIndex];
                    // With EXCEPTION as the code and no exception object, no callback runs.
                    if (e != null)
                        listener.exception(event);
                    else
                    if (statusCode == ENABLED)
                        listener.enabled(event);
                    else
                    if (statusCode == DISABLED)
                        listener.disabled(event);
                    else
                    if (statusCode == ONLINE)
                        listener.online(event);
                    else
                    if (statusCode == OFFLINE)
                        listener.offline(event);
                }
            }
        }
    }

    /**
     * Same listener rules as the other marshalers, but it registers with the group cache rather
     * than the manager itself.
     */
    final static class GroupEvent_Marshaler extends MPXEventMarshalerImpl
    {
        public GroupEvent_Marshaler(Server server)
        {
            super(server);
        }

        public synchronized boolean hasListener(EventListener listener)
        {
            return m_listeners.containsKey(listener);
        }

        public synchronized void addListener(GroupListener listener)
        {
            m_listeners.put(listener, listener);
            if ((m_listeners.size() == 1) && (getServer() != null))
            {
                m_cacheManager.getGroupCache(getServer()).addMPXGroupEventMarshaler(this);
                getEventQueue().start();
            }
        }

        public synchronized void removeListener(GroupListener listener)
        {
            if (m_listeners.size() == 0)
                return;

            m_listeners.remove(listener);
            if ((m_listeners.size() == 0) && (getServer() != null))
            {
                getEventQueue().stop();
                m_cacheManager.getGroupCache(getServer()).removeMPXGroupEventMarshaler(this);
            }
        }

        synchronized void handleMPXGroupEvent(MPXEvent.MPXObjectEvent event, Group.Group_Data group)
        {
            Object[] listeners;
            Server server = getServer();

            if ((m_listeners.size() > 0) && (server != null))
            {
                String verb = event.getEventVerb();
                // One Group and one event object are built per MPX event and shared by all
                // listeners; verbs other than New, Modify and Delete reach no callback.
                Group eventGroup = new Group(server, group);
                GroupEvent wrappedEvent = new NetMonitor.CommandProcessorPasswordEventEx().nwGroupE(eventGroup);

                listeners = m_listeners.keySet().toArray();
                for (int nIndex = 0; nIndex < listeners.length; nIndex++)
                {
                    GroupListener listener = (GroupListener)listeners[nIndex];
                    if (verb.equals("New"))
                        listener.groupAdded(wrappedEvent);
                    else
                    if (verb.equals("Modify"))
                        listener.groupChanged(wrappedEvent);
                    else
                    if (verb.equals("Delete"))
                        listener.groupDeleted(wrappedEvent);
                }
            }
        }
    }

    /**
     * Registers with the user cache on its first listener, like the group marshaler.
     */
    final static class UserEvent_Marshaler extends MPXEventMarshalerImpl
    {
        public UserEvent_Marshaler(Server server)
        {
            super(server);
        }

        public synchronized boolean hasListener(EventListener listener)
        {
            return m_listeners.containsKey(listener);
        }

        public synchronized void addListener(UserListener listener)
        {
            m_listeners.put(listener, listener);
            if ((m_listeners.size() == 1) && (getServer() != null))
            {
                m_cacheManager.getUserCache(getServer()).addMPXUserEventMarshaler(this);
                getEventQueue().start();
            }
        }

        public synchronized void removeListener(UserListener listener)
        {
            if (m_listeners.size() == 0)
                return;

            m_listeners.remove(listener);
            if ((m_listeners.size() == 0) && (getServer() != null))
            {
                getEventQueue().stop();
                m_cacheManager.getUserCache(getServer()).removeMPXUserEventMarshaler(this);
            }
        }

        synchronized void handleMPXUserEvent(MPXEvent.MPXObjectEvent event, User.User_Data user)
        {
            Server server = getServer();
            if ((m_listeners.size() > 0) && (server != null))
            {
                String verb = event.getEventVerb();
                // One User and event per MPX event, shared by all listeners; unknown verbs are
                // ignored.
                User eventUser = new User(server, user);
                UserEvent wrappedEvent = new NetMonitor.CommandProcessorPasswordEventEx().nwUsrE(eventUser);

                Object[] listeners = m_listeners.keySet().toArray();
                for (int nIndex = 0; nIndex < listeners.length; nIndex++)
                {
                    UserListener listener = (UserListener)listeners[nIndex];
                    if (verb.equals("New"))
                        listener.userAdded(wrappedEvent);
                    else
                    if (verb.equals("Modify"))
                        listener.userChanged(wrappedEvent);
                    else
                    if (verb.equals("Delete"))
                        listener.userDeleted(wrappedEvent);
                }
            }
        }

        synchronized void handleMPXUserGroupMembershipEvent(MPXEvent.MPXGroupMembershipEvent event, User.User_Data user)
        {
            Server  server = getServer();

            if ((m_listeners.size() > 0) && (server != null))
            {
                // Membership changes are reported to every listener as userChanged, with no verb
                // check.
                User                eventUser = new User( server, user );
                UserEvent     wrappedEvent = new NetMonitor.CommandProcessorPasswordEventEx().nwUsrE( eventUser );

                Object []   listeners = m_listeners.keySet().toArray();
                for ( int nIndex = 0; nIndex < listeners.length ; nIndex++ )
                    ((UserListener)listeners[ nIndex ]).userChanged( wrappedEvent );
            }
        }
    }

    /**
     * Maps component GUID strings, and for three types their names, to factories that build the
     * right subclass; createItem's order is folders, classes registered with
     * declareComponentDefinition, GUID factories, name factories, then generic items.
     */
    private static final class Implementations
    {
        private static final class TopicFactory implements TreeItemFactory
        {
            public String getComponentGUID() { return ServerComponentInfo.TOPIC.toString(); }

            public ViewMember createViewMember(Type type, View view)
            {
                return new Topic(view.getServer(), view);
            }

            public Item createItem(Type type, View view)
            {
                return new Topic(view.getServer(), view);
            }

            public TreeItem createChild(TreeItem parent)
            {
                // The parent must already be a Topic, since the child is built from it.
                if (parent instanceof Topic == false)
                    Assert.internalError("Implementation::TopicFactory::createChild");
                return new Topic((Topic)parent);
            }
        }
        private static final class StoryFactory implements TreeItemFactory
        {
            public String getComponentGUID() { return ServerComponentInfo.STORY.toString(); }

            public ViewMember createViewMember(Type type, View view)
            {
                return new Story(view.getServer(), view);
            }

            public Item createItem(Type type, View view)
            {
                return new Story(view.getServer(), view);
            }

            public TreeItem createChild(TreeItem parent)
            {
                if (parent instanceof Story == false)
                    Assert.internalError("Implementation::StoryFactory::createChild");
                return new Story((Story)parent);
            }
        }
        private static final class TaskFactory implements TreeItemFactory
        {
            public String getComponentGUID() { return ServerComponentInfo.TASK.toString(); }

            public ViewMember createViewMember(Type type, View view)
            {
                return new Task(view.getServer(), view);
            }

            public Item createItem(Type type, View view)
            {
                return new Task(view.getServer(), view);
            }

            public TreeItem createChild(TreeItem parent)
            {
                if (parent instanceof Task == false)
                    Assert.internalError("Implementation::TaskFactory::createChild");
                return new Task((Task)parent);
            }
        }

        private static final class SprintFactory implements ItemFactory
        {
            public String getComponentGUID() { return ServerComponentInfo.SPRINT.toString(); }

            public ViewMember createViewMember(Type type, View view)
            {
                return new Sprint(view.getServer(), view);
            }

            public Item createItem(Type type, View view)
            {
                return new Sprint(view.getServer(), view);
            }
        }

        private static final class FileFactory implements ItemFactory
        {
            public String getComponentGUID() { return ServerComponentInfo.FILE.toString(); }

            public ViewMember createViewMember(Type type, View view)
            {
                return new File(view.getServer(), view);
            }

            public Item createItem(Type type, View view)
            {
                return new File(view.getServer(), view);
            }
        }

        private static final class AuditFactory implements ItemFactory
        {
            public String getComponentGUID() { return ServerComponentInfo.AUDIT.toString(); }

            public ViewMember createViewMember(Type type, View view)
            {
                return new Audit(view.getServer(), view);
            }

            public Item createItem(Type type, View view)
            {
                return new Audit(view.getServer(), view);
            }
        }

        private static final class ChangePackageFactory implements ViewMemberFactory
        {
            public String getComponentGUID() { return ServerComponentInfo.CHANGEPACKAGE.toString(); }

            public ViewMember createViewMember(Type type, View view)
            {
                return new ChangePackage(view.getServer(), view);
            }
        }

        private static final class TraceFactory implements ViewMemberFactory
        {
            public String getComponentGUID() { return ServerComponentInfo.TRACE.toString(); }

            public ViewMember createViewMember(Type type, View view)
            {
                return new Trace(view);
            }
        }

        private static final class ChangeRequestFactory implements ItemFactory
        {
            public String getComponentGUID() { return ServerComponentInfo.CHANGEREQUEST.toString(); }

            public ViewMember createViewMember(Type type, View view)
            {
                return new ChangeRequest(view.getServer(), view);
            }

            public Item createItem(Type type, View view)
            {
                return new ChangeRequest(view.getServer(), view);
            }
        }

        private static final class RequirementFactory implements TreeItemFactory
        {
            /**
             * This factory's GUID is its own constant rather than one from ServerComponentInfo,
             * and is the key it is installed under.
             */
            private final GUID m_guid = new GUID("3f650429-d29a-4c7e-b086-4a60d853678d");

            RequirementFactory() {}

            public String getComponentGUID() { return m_guid.toString(); }

            public ViewMember createViewMember(Type type, View view)
            {
                return new Requirement(view.getServer(), view);
            }

            public Item createItem(Type type, View view)
            {
                return new Requirement(view.getServer(), view);
            }

            public TreeItem createChild(TreeItem parent)
            {
                if (parent instanceof Requirement == false)
                    Assert.internalError("Implementation::RequirementFactory::createChild");
                return new Requirement((Requirement)parent);
            }
        }

        private static final class CustomTreeItemFactory implements TreeItemFactory
        {
            /**
             * Builds plain TreeItems for a type with no factory of its own; createChildItem() uses
             * it for types that have a ParentID property.
             */
            CustomTreeItemFactory(Type type)
            {
                m_type = type;
            }

            public String getComponentGUID() { return m_type.getComponentGUID().toString(); }
            public ViewMember createViewMember(Type type, View view)
            {
                return new TreeItem(type.getName(), type.getServer(), view);
            }
            public Item createItem(Type type, View view)
            {
                return new TreeItem(type.getName(), type.getServer(), view);
            }

            public TreeItem createChild(TreeItem parent)
            {
                return new TreeItem(parent);
            }

            private final Type m_type;
        }

        /**
         * Builds Test, TestRun and Plan, which have no component GUID: each is keyed by its type
         * name, which createItem and createChildItem look up after the GUID. createChild is
         * reached only for a tree type, so only Test gives one.
         */
        private static final class NamedItemFactory implements TreeItemFactory
        {
            NamedItemFactory(String name, BiFunction<Server, View, Item> create, UnaryOperator<TreeItem> createChild)
            {
                m_name = name;
                m_create = create;
                m_createChild = createChild;
            }

            public String getComponentGUID() { return m_name; }
            public ViewMember createViewMember(Type type, View view) { return createItem(type, view); }
            /**
             * The creator gets the view's Server and the view; createViewMember gives the same
             * object.
             */
            public Item createItem(Type type, View view) { return m_create.apply(view.getServer(), view); }
            public TreeItem createChild(TreeItem parent) { return m_createChild.apply(parent); }

            private final String m_name;
            private final BiFunction<Server, View, Item> m_create;
            private final UnaryOperator<TreeItem> m_createChild;
        }

        /**
         * Three nested levels: ViewMemberFactory, ItemFactory adding createItem, TreeItemFactory
         * adding createChild; callers cast to the level they need.
         */
        private interface ViewMemberFactory
        {
            public String getComponentGUID();
            public ViewMember createViewMember(Type type, View view);
        }

        private interface ItemFactory extends ViewMemberFactory
        {
            public Item createItem(Type type, View view);
        }

        private interface TreeItemFactory extends ItemFactory
        {
            public TreeItem createChild(TreeItem parent);
        }

        /**
         * Factories are keyed by their component GUID string (NamedItemFactory by its type name).
         * CustomTreeItemFactory is never installed here and is only built on demand in createChildItem.
         */
        private static Hashtable m_viewMemberImpls = new Hashtable();

        /**
         * Each factory is stored under its getComponentGUID() value, so a later install with the
         * same key replaces an earlier one.
         */
        static
        {
            installViewMemberFactory(new RequirementFactory());
            installViewMemberFactory(new ChangeRequestFactory());
            installViewMemberFactory(new FileFactory());
            installViewMemberFactory(new TopicFactory());
            installViewMemberFactory(new TaskFactory());
            installViewMemberFactory(new AuditFactory());
            installViewMemberFactory(new TraceFactory());
            installViewMemberFactory(new ChangePackageFactory());
            installViewMemberFactory(new SprintFactory());
            installViewMemberFactory(new StoryFactory());
            installViewMemberFactory(new NamedItemFactory(Test.Type.NAME, Test::new, parent -> new Test((Test)parent)));
            installViewMemberFactory(new NamedItemFactory(TestRun.Type.NAME, TestRun::new, null));
            installViewMemberFactory(new NamedItemFactory(Plan.Type.NAME, Plan::new, null));
        }

        private static void installViewMemberFactory(ViewMemberFactory factory)
        {
            m_viewMemberImpls.put(factory.getComponentGUID(), factory);
        }

        public Implementations(Server server)
        {
            // Each connect() builds a new instance bound to that Server; the factory table itself
            // is static.
            if (server == null)
                Assert.internalError("Implementations.Implementations(), server=null");
            m_server = server;
        }

        public ViewMember createViewMember(Type type, View view)
        {
            // Item types go through createItem(); other types use a GUID factory's
            // createViewMember(), and anything else becomes a generic item.
            if (type == null)
                Assert.internalError("Implementations.createItem(), type=null");
            if (view == null)
                Assert.internalError("Implementations.createItem(), view=null");
            if (type instanceof Item.Type)
                return createItem(type, view);

            GUID guid = type.getComponentGUID();
            if (guid != null)
            {
                ViewMemberFactory factory = (ViewMemberFactory)m_viewMemberImpls.get(guid.toString());
                if (factory != null)
                    return factory.createViewMember(type, view);
            }

            return newGenericItem(type, view);
        }

        public Item createItem(Type type, View view)
        {
            if (type == null)
                Assert.internalError("Implementations.createItem(), type=null");
            if (view == null)
                Assert.internalError("Implementations.createItem(), view=null");
            // Folder types are checked first and never reach a factory.
            if (type instanceof Folder.Type)
                return new Folder(m_server, view);

            if (lookUpRegisteredComponent(type.getName()) != null)
                return newGenericItem(type, view);

            GUID guid = type.getComponentGUID();
            if (guid != null)
            {
                ItemFactory factory = (ItemFactory)m_viewMemberImpls.get(guid.toString());
                if (factory != null)
                    return factory.createItem(type, view);
            }

            // A type without a GUID factory (Test, TestRun, Plan) is found by its name.
            if (type.getName() != null)
            {
                ItemFactory factory = (ItemFactory)m_viewMemberImpls.get(type.getName());
                if (factory != null)
                    return factory.createItem(type, view);
            }

            return newGenericItem(type, view);
        }

        public TreeItem createChildItem(TreeItem parent)
        {
            if (parent == null)
                Assert.internalError("Implementations.createChildItem(), parent=null");

            // Order: copy through a registered class, a GUID factory that can make children, a
            // name factory, then a plain TreeItem for any type with a ParentID property; anything
            // else reaches an internal error.
            if (lookUpRegisteredComponent(parent.getType().getName()) != null)
                return newGenericTreeItem(parent);

            Type type = parent.getType();

            GUID guid = type.getComponentGUID();
            if (guid != null)
            {
                ViewMemberFactory factory = (ViewMemberFactory)m_viewMemberImpls.get(guid.toString());
                if (factory != null && factory instanceof TreeItemFactory)
                    return ((TreeItemFactory)factory).createChild(parent);
            }

            if (type.getName() != null)
            {
                ViewMemberFactory factory = (ViewMemberFactory)m_viewMemberImpls.get(type.getName());
                if (factory != null)
                    return ((TreeItemFactory)factory).createChild(parent);
            }

            if (type.getProperties().find("ParentID") != null)
                return new CustomTreeItemFactory(type).createChild(parent);

            Assert.internalError("Implementations.createChildItem(), type=" + parent.getType().getName());
            return null;
        }

        private Server m_server;
    }

    private static final class CmdTransactionRollback extends CmdMacroSecureServerCommand
    {
        public CmdTransactionRollback(Server server, int transactionID)
        {
            super(server, true);
            // The transaction ID is the only field sent.
            m_nTransactionID = transactionID;
        }

        public boolean isRetrySupported() { return false; }

        public void push(Command command) throws IOException
        {
            command.writeInt(m_nTransactionID);
        }

        public void pop(Command command) throws IOException
        {
        }

        CommandRoute getCommandRoute() { return m_route; }

        private static final CommandRoute m_route =
            new CommandRoute(1073741824, 0,
                22, "SRVR_CMD_TRANSACTION_ROLLBACK");
        private int m_nTransactionID;
    }

    /**
     * Filled from the four-byte raw block: byte 0 holds flags, byte 1 the password's valid days,
     * byte 2 the minimum length; missing bytes keep the defaults, and each value is a signed byte,
     * -128..127.
     */
    static final class LoginInfo
    {
        private static final int NEEDS_PASSWORD_CHANGE = 1;
        private int  m_flags = 0;
        private int m_nPasswordValidDays = -1;
        private int m_nMinPasswordLength = 0;
        private boolean m_bPasswordHasChanged = false;
        public LoginInfo()
        {
            
        }
        public boolean getNeedsPasswordChange()
        {
            // After setPasswordHasChanged(true) this reports false whatever the flag from the
            // server says.
            return !m_bPasswordHasChanged && (m_flags & NEEDS_PASSWORD_CHANGE)  == NEEDS_PASSWORD_CHANGE;
        }
        public int getPasswordValidDays()
        {
            return m_nPasswordValidDays;
        }
        public int getMinPasswordLength()
        {
            return m_nMinPasswordLength;
        }
        public void read(Command cmd) throws java.io.IOException
        {
            byte[] rawData = cmd.readRawLoginInfo();
            
            if( rawData != null )
            {
                if( rawData.length > 0 )
                    m_flags = rawData[0];
                if( rawData.length > 1 )
                    m_nPasswordValidDays = rawData[1];
                if( rawData.length > 2 )
                    m_nMinPasswordLength = rawData[2];
            }
            
        }
        public void setPasswordHasChanged( boolean bChanged )
        {
            m_bPasswordHasChanged = bChanged;
        }
        public String toString() {
        	String EOL = Platform.getEOL();
        	StringBuffer sb = new StringBuffer();
        	sb.append(super.toString() +EOL);
        	sb.append("NeedsPasswordChange: " + getNeedsPasswordChange() + EOL);
        	sb.append("PasswordValidDays: " + getPasswordValidDays() + EOL);
        	sb.append("MinPasswordLength: " + getMinPasswordLength() + EOL);
        	return sb.toString();
        }
    }
    private static final class CmdGetMailAvailability extends CommandMacro
    {
        private boolean m_enabled;
        public CmdGetMailAvailability( )
        {
        }
        public boolean isRetrySupported()
        {
            return true;
        }
        public boolean getMailAvailable()
        {
            return m_enabled;
        }
        public void push( Command cmd ) throws java.io.IOException
        {
        }
        public void pop( Command cmd ) throws java.io.IOException
        {
            m_enabled = cmd.readBoolean();
        }
        CommandRoute getCommandRoute()
        {
            // Unlike the other commands the route object is built anew on each call.
            return new CommandRoute(  268435456, 0,
                102,
                "SRVR_CMD_GET_MAIL_AVAILABILITY" );
        }
    }
    private static final class CmdGetMailUsers extends CommandMacro
    {
        private User[] m_users;
        private Server m_server;
        Type.MetaData  m_metaData;
        
        public CmdGetMailUsers( Server server )
        {
            m_server = server;
            // Reads the USER type at construction, so the command can only be built after logon.
            m_metaData = m_server.getTypes().USER.getTypeData();
        }
        public User[] getEmailUsers()
        {
            return m_users;
        }
        public boolean isRetrySupported()
        {
            return true;
        }
        public void push( Command cmd ) throws java.io.IOException
        {
        }
        public void pop( Command cmd ) throws java.io.IOException
        {
            // IDs and names arrive as two parallel arrays paired by index, each pair becoming a
            // User with the USER type's metadata.
            int[]    ids = cmd.readIntArray();
            String[] names = cmd.readStringArray();
            
            if( ids.length != names.length )
                Assert.internalError( "CmdGetMailUsers.pop" );
            
            m_users = new User[ ids.length ];
            for( int i = 0; i < ids.length; i++ )
            {
                User.User_Data userData =
                    new User.User_Data( ids[i], names[i], false, m_metaData );
                
                m_users[i] = new User( m_server, userData );
            }
        }
        private static final CommandRoute m_route =
            new CommandRoute(
                1073741824, 0,
                2003,
                "SRVR_CMD_GET_EMAIL_USERS" );
        /*
         * (non-Javadoc)
         * 
         * @see com.cylavan.CommandMacro#getCommandRoute()
         */
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }
    private static final class CmdSendMail extends CommandMacro
    {
        private User[] m_to;
        private User[] m_cc;
        private User[] m_bcc;
        private String m_subject;
        private String m_text;
        private EmailAttachment[] m_attachments;
        public CmdSendMail( User[] to,        User[] cc, User[] bcc,
                            String subject,   String text, EmailAttachment[] attachments )
        {
            m_to      = to;
            m_cc      = cc;
            m_bcc     = bcc;
            m_subject = subject;
            m_text    = text;
            // A null attachment list becomes an empty array so push() can always read its length.
            m_attachments = (attachments == null) ? new EmailAttachment[0] : attachments; 
        }
        private int[] toIntArray( User[] users )
        {
            // Null becomes an empty array so a 0 count is still written; writeIntArray writes
            // nothing for null.
            if( users == null )
                return new int[0];

            int[] ids = new int[ users.length ];
            for( int i = 0; i < users.length; i++ )
                ids[i] = users[i].getID();
            
            return ids;
        }
        public boolean isRetrySupported()
        {
            return isRetrySupportedForEditCommand();
        }
        public void push( Command cmd ) throws java.io.IOException
        {
            // Wire order: to, cc and bcc ID arrays, a false flag and an empty int array, subject,
            // text, an attachments flag, then the count and for each attachment its content type,
            // name and streamed contents.
            cmd.writeIntArray( toIntArray(m_to) );
            cmd.writeIntArray( toIntArray(m_cc) );
            cmd.writeIntArray( toIntArray(m_bcc) );
            cmd.writeBoolean( false );
            cmd.writeIntArray( new int[0] );
            cmd.writeString( m_subject );
            cmd.writeString( m_text );
            int nAttachments = m_attachments.length;
            cmd.writeBoolean( nAttachments != 0 );
            if( nAttachments > 0 )
            {
                cmd.writeInt( nAttachments );
                for( int i = 0; i < nAttachments; i++ )
                {
                    EmailAttachment ea = m_attachments[i];
                    cmd.writeString( ea.getContentType() );
                    cmd.writeString( ea.getName() );
                    InputStream  is = ea.getInputStream();
                    cmd.writeStream( is , null );
                    // Each attachment's stream is opened by getInputStream() and closed here once
                    // sent.
                    is.close();
                }
            }
        }
        public void pop( Command cmd ) throws java.io.IOException
        {
        }
        private static final CommandRoute m_route =
            new CommandRoute(
                Integer.MIN_VALUE, 458752,
                1018,
                "PROJ_CMD_MAIL_LIST_ITEMS" );
        /*
         * (non-Javadoc)
         * 
         * @see com.cylavan.CommandMacro#getCommandRoute()
         */
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }
    private static final class CmdNewServerLogin extends CommandMacro
    {
        private int  m_nLoginID;
        private String m_UserName;
        private byte[] m_mangledPassword;
        /**
         * Without setNewPassword the null password from User_Data is sent in the new-password
         * slot.
         */
        private byte[] m_newPassword = User.User_Data.getNullPassword();
        private static final String s_ATOMIC_BEHAVIOR = "AtomicBehavior";
        private int m_atomicBehavior = 0;
        private int m_nUserID;
        private LoginInfo m_loginInfo;
        private int[] m_productCodes;
        private Hashtable m_serverCfgOptions = new Hashtable();
        public int getUserID()
        {
            return m_nUserID;
        }
        public LoginInfo getLoginInfo()
        {
            return m_loginInfo;
        }
        public int[] getProductCodes()
        {
            return m_productCodes;
        }
        public CmdNewServerLogin( int nLoginID,
                                  String UserName,
                                  byte[] mangledPassword )
        {
            m_nLoginID = nLoginID;
            m_UserName = UserName;
            m_mangledPassword = mangledPassword;
        }
        public boolean isRetrySupported()
        {
            return true;
        }
        public void setNewPassword( byte[] mangledPassword )
        {
            m_newPassword = mangledPassword;
        }
        public int getAtomicBehavior()
        {
            return m_atomicBehavior;
        }
        public Hashtable getServerCfgOptions()
        {
            return m_serverCfgOptions;
        }
        public void push( Command cmd )
        throws java.io.IOException
        {
            // Login ID, lower-cased name, password, the name again, then the new password.
            String lcuser = m_UserName.toLowerCase();
            cmd.writeInt( m_nLoginID );
            cmd.writeString( lcuser );
            cmd.writePassword( m_mangledPassword );
            cmd.writeString( lcuser );
            cmd.writePassword( m_newPassword );
        }
        public void pop( Command cmd )
        throws java.io.IOException
        {
            // Reply order: user ID, login info block, product codes, then configuration options as
            // name and Variant pairs.
            m_nUserID = cmd.readInt();
            m_loginInfo = new LoginInfo();
            m_loginInfo.read( cmd );
            byte[] rawProductCodes = cmd.readRaw();
            m_productCodes = new int[ rawProductCodes.length ];
            for( int i = 0; i < rawProductCodes.length; i++ )
                m_productCodes[i] = rawProductCodes[i] & 0x0FF;
            int cCount = cmd.readInt();
            for( int i = 0; i < cCount; i++ )
            {
                String s = cmd.readString();
                Variant v = Variant.read( cmd );
                m_serverCfgOptions.put( s, v );
            }
            if( m_serverCfgOptions.containsKey( s_ATOMIC_BEHAVIOR ) )
                m_atomicBehavior = ((Variant)m_serverCfgOptions.get(s_ATOMIC_BEHAVIOR)).getInt();
        }
        private static final CommandRoute m_route =
            new CommandRoute( 268435456, 0,
                              14,
                              "SRVR_CMD_SERVER_LOGIN" );
        /* (non-Javadoc)
         * @see com.cylavan.CommandMacro#getCommandRoute()
         */
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    /**
     * One runner serves all Servers: it maps each to its period but sleeps for the smallest period
     * ever registered. It runs until the static thread field no longer points at its thread or it
     * is interrupted; each wake pings every registered Server whose cached timeout is not 0 and
     * that is not in a transaction.
     */
    private static final class KeepAlive implements Runnable
    {
        private final Variant.TSHashMap m_servers = new Variant.TSHashMap();
        private int  m_sleepMSecs = Integer.MAX_VALUE;
        /**
         * Indicate a server is now eligible to have its connection kept alive using the keep alive thread feature.
         *    KeepAliveMinutes, the specified keep alive ping duration in minutes 
         * DOC_INTERNAL
         */
        public void startKeepAlive( Server s, int KeepAliveMinutes )
        {
            // Example: 4 minutes give 240000 ms; m_sleepMSecs only drops to this if it is lower
            // than the current value.
            int sleepMSecs = KeepAliveMinutes * 60 * 1000;
            m_servers.put( s, new Integer(sleepMSecs) );
            if( sleepMSecs < m_sleepMSecs )
                m_sleepMSecs = sleepMSecs;
        }
        /**
         * Indicate a server is no longer eligible to have its connection keep alive using the keep alive thread feature.
         * DOC_INTERNAL
         */
        public void stopKeepAlive( Server s )
        {
            m_servers.remove( s );
        }
        public boolean isBusy()
        {
            // True while any Server is still registered; setKeepAlive(false) stops the thread only
            // when this is false.
            return m_servers.size() > 0;
        }
        public void run()
        {
            Thread myThread = Thread.currentThread();
            while( myThread == Server.m_keepAliveThread )
            {
                try
                {
                    Thread.sleep( m_sleepMSecs );
                }
                catch( InterruptedException e )
                {
                    break;
                }
                Object[] servers = m_servers.keys();
                for( int i = 0; i < servers.length; i++ )
                {
                    Server s = (Server)servers[i];
                    if( s.m_nInactivityTimeout != 0 && !s.isInTransaction() )
                    {
                        s.ping();
                    }
                }
            }
        }
    }
    private static final class CmdRequiredEncryption extends CommandMacro
    {
        private EncryptionAlgorithm m_algid;
        public CmdRequiredEncryption( )
        {
        }
        public EncryptionAlgorithm getEncryption()
        {
            return m_algid;
        }
        public boolean isRetrySupported()
        {
            return true;
        }
        public void push( Command cmd ) throws java.io.IOException
        {
        }
        public void pop( Command cmd ) throws java.io.IOException
        {
            // Codes 0 to 4 map to the five algorithms; any other code makes pop() throw
            // IllegalArgumentException.
            m_algid = getEncryption( cmd.readInt() );
        }
        private static final CommandRoute m_route =
            new CommandRoute(
                268435456, 0,
                2,
                "SRVR_CMD_GET_REQUIRED_ENCRYPTION_LEVEL" );
        /*
         * (non-Javadoc)
         * 
         * @see com.cylavan.CommandMacro#getCommandRoute()
         */
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
        private static EncryptionAlgorithm getEncryption( int code )
        {
            switch( code )
            {
            case 0:
                return EncryptionAlgorithm.NULL;
            case 1:
                return EncryptionAlgorithm.RC4;
            case 2:
                return EncryptionAlgorithm.RC2_ECB;
            case 3:
                return EncryptionAlgorithm.RC2_CBC;
            case 4:
                return EncryptionAlgorithm.RC2_CFB;
            default:
                {
                    String arg = "code=" + code;
                    String err = Res.formatKey( "ALG_NOT_SUPPORTED_FMT", new Object[]{arg} );
                    throw new IllegalArgumentException( err );
                }
            }
        }
    }

    /**
     * Encryption algorithm enumerated record.
     * 
     * DOC_INTERNAL
     */
    public static final class EncryptionAlgorithm extends EnumeratedValue
    {
        /**
         * Values compare and hash by numeric ID, so two instances with the same ID are equal.
         */
        private static final long serialVersionUID = 2080169536405554094L;
        
        private int    m_val;
        private String m_name;
    
        public int getID()
        {
            return m_val;
        }
        public int getCode()
        {
            return getID();
        }
    
        private EncryptionAlgorithm( int val, String name )
        {
            m_val = val;
            m_name = name;
        }
    
        public static final EncryptionAlgorithm NULL     = new EncryptionAlgorithm( 0, "No encryption" );
        public static final EncryptionAlgorithm RC4      = new EncryptionAlgorithm( 1, "RC4" );
        public static final EncryptionAlgorithm RC2_ECB  = new EncryptionAlgorithm( 2, "RC2-ECB" );
        public static final EncryptionAlgorithm RC2_CBC  = new EncryptionAlgorithm( 3, "RC2-CBC" );
        public static final EncryptionAlgorithm RC2_CFB  = new EncryptionAlgorithm( 4, "RC2-CFB" );
    
        /**
         * All recognized encryption algorithms.
         */
        public static final EncryptionAlgorithm[] ALL = new EncryptionAlgorithm[]
        {
            NULL,      RC4,
            RC2_ECB, RC2_CBC,
            RC2_CFB
        };
    
        /**
         * Determine which of two algorithms is more secure.
         */
        public static EncryptionAlgorithm maxSecurity( EncryptionAlgorithm a, EncryptionAlgorithm b )
        {
            // Compares IDs only: RC2_CFB (4) beats RC4 (1), and null loses to anything, including
            // NULL.
            if( a == null )
                return b;
            if( b == null )
                return a;
            if( a.m_val > b.m_val )
                return a;
            return b;
        }
    
        /**
         * Lookup algorithm by numeric code.
         */
        public static EncryptionAlgorithm fromID( int val )
        {
            // An ID with no constant gives null.
            for( int i = 0; i < ALL.length; i++ )
                if( ALL[i].getID() == val )
                    return ALL[i];
            return null;
        }
    
        /**
         * Returns the name of the encryption algorithm in English.
         */
        public String getName()
        {
            return m_name;
        }
        
        /**
         * @see com.cylavan.EnumeratedValue#getDisplayName()
         */
        public String getDisplayName()
        {
            return m_name;
        }
        
        /**
         * Returns the textual name of the encryption algorithm in English.
         */
        public String toString()
        {
            return m_name;
        }
    
        /**
         * Compare two encryption algorithm records.
         */
        public boolean equals( Object obj )
        {
            // Equality ignores the name and compares IDs only.
            if( this == obj )
                return true;
            boolean rc = false;
            if( obj instanceof EncryptionAlgorithm )
            {
                EncryptionAlgorithm other = (EncryptionAlgorithm)obj;
                rc = m_val == other.m_val;
            }
            return rc;
        }
    
        /**
         * Returns a hashcode for the object.
         */
        public int hashCode()
        {
            return m_val;
        }
    }    // class EncryptionAlgorithm
    private static final class CmdGetEventHandlerNames extends CmdMacroServerCommand
    {
        private String[] m_names;
        private String[] m_descriptions;
        public CmdGetEventHandlerNames( Server server )
        {
            super( server, 0 );
        }
        public boolean isRetrySupported()
        {
            return true;
        }
        
        /**
         * Getter for property Names.
         * @return Value of property Names.
         */
        public String[] getNames()
        {
            return m_names;
        }
        
        /**
         * Getter for property Descriptions.
         * @return Value of property Descriptions.
         */
        public String[] getDescriptions()
        {
            return m_descriptions;
        }
        
        public void push( Command cmd ) throws java.io.IOException
        {
        }
        public void pop( Command cmd ) throws java.io.IOException
        {
            // Names and descriptions arrive as two arrays that callers pair by index.
            m_names = cmd.readStringArray();
            m_descriptions = cmd.readStringArray();
        }
        private final CommandRoute m_route =
            new CommandRoute(
                m_commandRouteFlag, 0,
                109,
                "SRVR_COMMAND_GET_EVENT_HANDLER_NAMES" );
        /*
         * (non-Javadoc)
         * 
         * @see com.cylavan.CommandMacro#getCommandRoute()
         */
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }
    private static final class CmdCreateCustomComponent extends CmdMacroGlobalServiceCommand
    {
        private GUID m_guid;
        private String m_xml;
        private boolean m_doCreate;
        private int m_classid;
        
        public CmdCreateCustomComponent( Server server, String xmldata, boolean docreate )
        {
            super( server, 0 );
            m_xml = xmldata;
            m_doCreate = docreate;
        }
        public boolean isRetrySupported()
        {
            return isRetrySupportedForEditCommand();
        }
        public void push( Command cmd ) throws java.io.IOException
        {
            // The XML text and the create flag; only with the flag set does the reply carry the
            // new GUID and class ID.
            cmd.writeString( m_xml );
            cmd.writeBoolean( m_doCreate );
        }
        public void pop( Command cmd ) throws java.io.IOException
        {
            if( m_doCreate )
            {
                m_guid = cmd.readGUID();
                m_classid = cmd.readInt();
            }
        }
        private static final CommandRoute m_route =
            new CommandRoute(
                1073741824, 0,
                2056,
                "SRVR_CMD_ADD_CUSTOM_COMPONENT" );
        /*
         * (non-Javadoc)
         * 
         * @see com.cylavan.CommandMacro#getCommandRoute()
         */
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    /**
     * Constants are the only instances, built by the private constructor; equals and hashCode use
     * the ID, and fromID returns null for unknown codes.
     */
    public static final class ProductCode
    {
        public static final ProductCode STANDARD = new ProductCode( 0x1F );
        public static final ProductCode ENTERPRISE = new ProductCode( 0x24 );
        public static final ProductCode STARDISK = new ProductCode( 0x23 );
        public static final ProductCode CUSTOMIZATION = new ProductCode( 0x25 );
        public static final ProductCode TASKS = new ProductCode( 0x26 );
        public static final ProductCode REQUIREMENTS = new ProductCode( 0x27 );
        public static final ProductCode ELITE = new ProductCode( 0x28 );
        public static final ProductCode MPX = new ProductCode( 0x2A );
        public static final ProductCode EXPRESS = new ProductCode( 0x2B );
        private ProductCode( int id )
        {
            m_ID = id;
        }

        public int getID()
        {
            return m_ID;
        }
        public int hashCode()
        {
            return m_ID;
        }
        public boolean equals( Object obj )
        {
            if( this == obj )
                return true;
            if( obj instanceof ProductCode )
                return getID() == ((ProductCode)obj).getID();
            return false;
        }
        public static final ProductCode[] ALL = new ProductCode[]
        {
            STANDARD, ENTERPRISE,     STARDISK,
            CUSTOMIZATION, TASKS, REQUIREMENTS,
            ELITE,    MPX,      EXPRESS
        };
        private int m_ID;
        
        public static ProductCode fromID( int id )
        {
            for( int i = 0;  i < ALL.length; i++ )
                if( ALL[i].getID() == id )
                    return ALL[i];
            return null;
        }
    }

	/** Cached class references used when matching web cache component constructors. */
	static Class class$com$cylavan$ArtifactCacheManager$Context, class$com$cylavan$LiveObject;

	/**
	 * Handles the CacheManager's functionality as it manages Caches.
	 */

	public static final class CacheController
	{
		/**
		 * Private constructor: the class only offers static access to the shared cache limit.
		 */
		private CacheController()
		{
		}

		/**
		 * Gets the maximum number of Caches that the CacheManager can have in use at a given time.
		 * 
		 * @return The maximum number of Caches that the CacheManager can have in use at a given time.
		 */
		public static int getMaxCaches()
		{
			return Server_CacheManagerCollection.getMaxCaches();
		}

		/**
		 * Sets the maximum number of Caches that the CacheManager can have in use
		 * at a given time.
		 *  
		 * @param maxCaches The maximum number of Caches allowed.
		 */
		public static void setMaxCaches(int maxCaches)
		{
			// Lowering the limit discards surplus unreferenced managers at once.
			Server_CacheManagerCollection.setMaxCaches(maxCaches);
		}

	}

	/**
	 * A file attached to an e-mail, with its name and content type.
	 */
	public static final class EmailAttachment
	{
		/**
		 * getInputStream() opens a new buffered stream over the file on each call; the caller must
		 * close it, as CmdSendMail does.
		 */
		private java.io.File m_file;
		private String m_name;
		private String m_contentType;

		public EmailAttachment(java.io.File file, String name, String contentType)
		{
			m_file = file;
			m_name = name;
			m_contentType = contentType;
		}

		public String getName()
		{
			return m_name;
		}

		public String getContentType()
		{
			return m_contentType;
		}

		protected InputStream getInputStream() throws IOException
		{
			return new BufferedInputStream(new FileInputStream(m_file), 65536);
		}
	}

	/**
	 * Runs tasks on up to m_nThreads daemon worker threads and rethrows a failure
	 * raised by a task once all workers have finished.
	 */
	static final class ThreadPool
	{
		private static final class WorkerThread extends Thread
		{

			ThreadPool m_pool;

			private WorkerThread(ThreadPool pool)
			{
				m_pool = pool;
				setDaemon(true);
			}

			/**
			 * Workers pull from the shared queue until it is empty; the size is re-checked under
			 * the lock, so a worker that loses the race gets no task and loops back to the outer
			 * test. A failing task records its Throwable, later failures overwriting earlier ones,
			 * and clears the queue so the remaining tasks do not run.
			 */
			public void run()
			{
				Runnable work = null;
				while (m_pool.m_taskQueue.size() > 0)
				{
					synchronized (m_pool.m_taskQueue)
					{
						if (m_pool.m_taskQueue.size() > 0)
							work = (Runnable) m_pool.m_taskQueue.remove(0);
					}
					if (work != null)
					{
						try
						{
							work.run();
						}
						catch (Throwable t)
						{
							m_pool.m_exception = t;
							
							synchronized (m_pool.m_taskQueue)
							{
								m_pool.m_taskQueue.clear();
							}
						}
					}
					work = null;
				}
				m_pool.m_threads.remove(this);
			}
		}

		private int m_nThreads;
		private Vector m_taskQueue;
		private Hashtable m_threads;
		private Throwable m_exception;

		public ThreadPool(int nThreads)
		{
			m_nThreads = nThreads;
			m_taskQueue = new Vector();
			m_threads = new Hashtable();
		}

		public void run(Runnable[] tasks)
		{
			// With no worker threads or a single task, tasks run in order on the caller's thread
			// and their exceptions propagate directly. Otherwise all tasks are queued, min(tasks,
			// m_nThreads) daemon workers start, and the caller polls every 100 ms until all have
			// removed themselves. Example: 10 tasks and a pool of 4 start 4 workers; an empty task
			// list starts none.
			if (m_nThreads == 0 || tasks.length == 1)
			{
				for (int i = 0; i < tasks.length; i++)
				{
					Runnable task = tasks[i];
					task.run();
				}
				return;
			}

			for (int i = 0; i < tasks.length; i++)
			{
				m_taskQueue.add(tasks[i]);
			}

			int nThreads = (tasks.length > m_nThreads ? m_nThreads : tasks.length);
			for (int i = 0; i < nThreads; i++)
			{
				WorkerThread worker = new WorkerThread(this);
				m_threads.put(worker, worker);
				worker.start();
			}

			while (m_threads.size() > 0)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}
			}
			
			if (m_exception != null)
			{
				// SDK runtime exceptions are rethrown as they are; anything else is wrapped with
				// its message.
				if (m_exception instanceof SDKRuntimeException)
					throw (SDKRuntimeException) m_exception;
				else
					throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, m_exception.getMessage(), m_exception);					
			}

		}
	}

	/**
	 * Server view whose projects, types, users and groups come from the WebCache artifact cache.
	 * 
	 * @see LiveObject
	 */
	public static final class WebCacheServer
	{
		/**
		 * One table holds both type name to property name entries and class name to Class entries;
		 * the lookups tell them apart by value type.
		 */
		private static Hashtable m_registeredWebCacheDefinitions = new Hashtable();
		private static Hashtable m_registeredWebCacheConstructors = new Hashtable();

		/**
		 * Registers the property of the given type whose value selects a component class, and
		 * the component classes that values of that property are mapped to by class name.
		 *
		 * @param typeName the type whose property values are mapped to components. This parameter may not 
		 * be <code>null</code>. <p/>
		 * @param propertyName the property whose value is associated with the component. This parameter
		 * may not be <code>null</code>. <p/>
		 * @param componentClasses an array of component classes. The array may not
		 * be <code>null</code>.<p/>
		 */

		public static void declareWebCacheDefinitions(String typeName, String propertyName, Class[] componentClasses)
		{
			if (typeName == null)
				Assert.nullArgument("typeName"); //$NON-NLS-1$
			if (propertyName == null)
				Assert.nullArgument("propertyName"); //$NON-NLS-1$
			if (componentClasses == null)
				Assert.nullArgument("component classes"); //$NON-NLS-1$
			// Every class must pass cacheWebCacheConstructors before anything is stored, so a bad
			// class leaves the table unchanged.
			for (int i = 0; i < componentClasses.length; i++)
			{
				cacheWebCacheConstructors(componentClasses[i]);
			}
			m_registeredWebCacheDefinitions.put(typeName, propertyName);

			for (int i = 0; i < componentClasses.length; i++)
			{
				m_registeredWebCacheDefinitions.put(componentClasses[i].getName(), componentClasses[i]);
			}

		}

		/**
		 * Finds and caches a constructor taking (Context, LiveObject, ...); rejects private
		 * classes and classes without such a constructor.
		 */
		private static void cacheWebCacheConstructors(Class clazz)
		{
			// Scans all declared constructors; when several take a Context then a LiveObject, the
			// last one in reflection order is kept.
			Constructor constructor = (Constructor) m_registeredWebCacheConstructors.get(clazz);
			try
			{
				if (constructor == null)
				{
					Constructor[] list = clazz.getDeclaredConstructors();
					for (int i = 0; i < list.length; i++)
					{
						Constructor constructor2 = list[i];
						Class[] params = constructor2.getParameterTypes();
						if (params != null && params.length >= 2)
						{
							if ((class$com$cylavan$ArtifactCacheManager$Context == null ? class$com$cylavan$ArtifactCacheManager$Context = class$("com.cylavan.ArtifactCacheManager$Context") : class$com$cylavan$ArtifactCacheManager$Context).isAssignableFrom(params[0]) //$NON-NLS-1$
									&& (class$com$cylavan$LiveObject == null ? class$com$cylavan$LiveObject = class$("com.cylavan.LiveObject") : class$com$cylavan$LiveObject).isAssignableFrom(params[1])) //$NON-NLS-1$
							{
								m_registeredWebCacheConstructors.put(clazz, constructor = constructor2);
							}
						}
					}
				}
			}
			catch (Throwable t)
			{
			}
			if (Modifier.isPrivate(clazz.getModifiers()) || constructor == null)
				throw new IllegalArgumentException();
		}
		
		static String lookUpWebCacheDefinitionProperty(String typeName)
		{
			Object result = m_registeredWebCacheDefinitions.get(typeName);
			if (result instanceof String)
				return (String) result;
			else
				return null;
		}

		static Class lookUpWebCacheDefinitionClass(String propertyValue)
		{
			Object classValue = m_registeredWebCacheDefinitions.get(propertyValue);
			return (Class) classValue;
		}

		static LiveObject.WebCacheLiveObject newWebCacheObject(ArtifactCacheManager.Context context, Type type, LiveObject obj)
		{
			// Reads the property registered for the type; when the object's value for it, as text,
			// names a registered class, that class is built. Example: type T registered with
			// property Kind and class com.x.Foo; an object whose Kind is com.x.Foo becomes a Foo.
			// Otherwise the object's default proxy is returned.
			String propertyName = lookUpWebCacheDefinitionProperty(type.getName());
			if (propertyName != null)
			{
				Property p = type.getProperties().find(propertyName);
				if (p != null)
				{
					Object propvalue = obj.getValue(p);
					if (propvalue != null)
					{
						Class componentClass = lookUpWebCacheDefinitionClass(propvalue.toString());
						if (componentClass != null)
						{
							return createWebCacheObject(context, type, componentClass, obj);
						}
					}
				}
			}
			return obj.getProxy(context);
		}

		static LiveObject.WebCacheLiveObject createWebCacheObject(ArtifactCacheManager.Context context, Type type, Class componentClass, LiveObject object)
		{
			try
			{
				// The constructor gets the context and the object; any failure goes to
				// Assert.internalError and then null.
				Constructor constructor = (Constructor) m_registeredWebCacheConstructors.get(componentClass);
				return (LiveObject.WebCacheLiveObject) constructor.newInstance(new Object[]
				{
						context, object
				});
			}
			catch (Throwable t)
			{
				Assert.internalError(t.getMessage());
				return null;
			}
		}	

		private ArtifactCacheManager.Context m_context;	

		WebCacheServer(ArtifactCacheManager.Context context)
		{
			m_context = context;
		}	

		/**
		 * Gets the WebCache context for this instance.
		 */
		public ArtifactCacheManager.Context getContext()
		{
			return m_context;
		}

		/**
		 * Gets the user account that is currently logged into this server.
		 */
		public User.WebCacheUser getLoggedInUser()
		{
			// Uses the ID of the user logged into the underlying Server and looks that user up
			// through the artifact cache manager.
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return null;
			}
			int id = m_context.getServerEx().getLoggedInUser().getID();
			return findUser(id);
		}

		/**
		 * Gets the current time on the server.
		 * @return the current {@link DateTime} on the server
		 */
		public DateTime getCurrentTime()
		{

			return JobRunner.queryCurrentTime(m_context.getUserEx(), m_context.getArtifactCacheManager());
		}

		/** 
		 * Gets the address of the server
		 */
		public String getAddress()
		{
			return m_context.getServerEx().getAddress();
		}

		/** 
		 * Gets the port of the server
		 */
		public int getPort()
		{
			return m_context.getServerEx().getPort();
		}

		/** 
		 * Gets ServerInfo of the server
		 */
		public ServerInfo getServerInfo()
		{
			return m_context.getServerEx().getServerInfo();
		}

		Project.WebCacheProject[] getCachedProjects()
		{
			// Every project from the artifact cache is wrapped for this context.
			Project[] list = m_context.getArtifactCache().getProjects(m_context.getUserEx());
			Project.WebCacheProject[] wclist = new Project.WebCacheProject[list.length];
			for (int i = 0; i < list.length; i++)
			{
				wclist[i] = new Project.WebCacheProject(m_context, list[i]);
			}
			return wclist;
		}

		Project.WebCacheProject findCachedProject(int projectID)
		{
			// Null when there is no cache or the project is not in it.
			ArtifactCache cache = m_context.getArtifactCache();
			if (cache == null)
			{
				return null;
			}
			Project p = cache.findProject(m_context.getUserEx(), projectID);
			if (p == null)
			{
				return null;
			}
			return (Project.WebCacheProject) p.getProxy(m_context);
		}

		/**
		 * Gets the projects of the artifact cache together with those known to the
		 * artifact cache manager, one per project ID.
		 * 
		 * @return an array of {@link Project} proxies, empty if there is no artifact cache manager
		 */
		public Project.WebCacheProject[] getProjects()
		{
			// Cached projects come first, then any project the manager knows but the cache lacks,
			// keyed by ID so each appears once; the order follows Hashtable iteration, not ID.
			Project.WebCacheProject[] cachedProjects = this.getCachedProjects();
			Hashtable projectTable = new Hashtable();
			for (int i = 0; i < cachedProjects.length; i++)
			{
				projectTable.put(new Integer(cachedProjects[i].getID()), cachedProjects[i]);
			}
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return new Project.WebCacheProject[0];
			}
			Project[] projectList = acm.getProjects(m_context.getUserEx());
			for (int i = 0; i < projectList.length; i++)
			{
				if (!projectTable.containsKey(new Integer(projectList[i].getID())))
				{
					projectTable.put(new Integer(projectList[i].getID()), new Project.WebCacheProject(m_context, projectList[i]));
				}
			}
			return (Project.WebCacheProject[]) projectTable.values().toArray(new Project.WebCacheProject[projectTable.size()]);
		}


		/**
		 * Queries a {@link Project} by the project id.
		 * 
		 * @param projectID    project id
		 * @return a {@link Project} having the specified id, or null if there is no project 
		 *         having the specified id
		 */
		public Project.WebCacheProject findProject(int projectID)
		{
			// The artifact cache is tried first, then the manager.
			Project.WebCacheProject proxy = findCachedProject(projectID);
			if (proxy != null)
				return proxy;

			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return null;
			}
			Project p = acm.findProject(m_context.getUserEx(), projectID);
			if (p == null)
				return null;
			return (Project.WebCacheProject) p.getProxy(m_context);
		}

		/**
		 * Queries a {@link Project} by name.
		 * 
		 * @param projectName    name of the project
		 * @return the project having the specified name, or null if there is no project 
		 * having the specified name
		 */
		public Project.WebCacheProject findProject(String projectName)
		{
			// Exact, case-sensitive match; the first in getProjects() order wins.
			Project.WebCacheProject[] list = getProjects();
			for (int i = 0; i < list.length; i++)
			{
				if (projectName.equals(list[i].getName()))
				{
					return list[i];
				}
			}
			return null;
		}


		/**
		 * Tests to see if a project currently exists in the artifact cache
		 * 
		 * @param projectID    project id
		 * @return true if the project is in the current artifact cache. Otherwise false. 
		 */
		public boolean isCached(int projectID)
		{
			Project.WebCacheProject project = findCachedProject(projectID);		
			if (project != null)
				return true;
			return false;
		}

		/**
		 * Returns an array of all of the {@link Type} objects of the cached server.
		 */
		public Type.WebCacheType[] getTypes()
		{
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return new Type.WebCacheType[0];
			}
			// Each type of the cached server is returned as a proxy for this context.
			ArtifactCache cache = acm.getCache(m_context);
			TypeCollection types = cache.getServer().getTypes();
			Type[] list = (Type[]) types.toArray(new Type[types.size()]);
			Type.WebCacheType[] wclist = new Type.WebCacheType[list.length];
			for (int i = 0; i < list.length; i++)
			{
				wclist[i] = list[i].getProxy(m_context);
			}
			return wclist;

		}

		/**
		 * Queries a {@link Type} by type ID.
		 * 
		 * @param   typeID     type ID
		 * @return The type having the specified ID, or null if there is no type
		 *              having the specified ID
		 */
		public Type.WebCacheType findType(int typeID)
		{
			Type type = null;
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if (acm == null)
				return null;
			try
			{
				// A TypeNotFoundException is treated like a missing type.
				type = acm.getCache(m_context).getServer().getTypes().find(typeID);
			}
			catch (TypeNotFoundException e)
			{

				//nop
			}
			if (type == null)
			{
				return null;
			}
			return type.getProxy(m_context);	
		}

		/**
		 * Queries a {@link Type} by name.
		 * 
		 * @param typeName   type name
		 * @return the type having the specified name, or null if there is no type
		 *              having the specified name
		 */
		public Type.WebCacheType findType(String typeName)
		{
			Type type;
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return null;
			}
			// A null name gives null rather than a lookup.
			if (typeName == null)
				return null;
			type = acm.getCache(m_context).getServer().getTypes().find(typeName);
			if (type == null)
			{
				return null;
			}
			return type.getProxy(m_context);
		}

		/**
		 * Queries a {@link Principal} by the principal ID. 
		 * 
		 * @param principalID       principal ID. Non-negative IDs are looked up as users,
		 * negative ones as groups.
		 *
		 * @return the principal having the specified ID, or null if there is none
		 */

		public Principal.WebCachePrincipal findPrincipal(int principalID)
		{
			Principal p;
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return null;
			}

			// ID 0 counts as a user, since only negative IDs are looked up as groups.
			if (principalID >= 0)
			{
				p = acm.findUser(principalID);
			}

			else
			{
				p = acm.findGroup(principalID, m_context);
			}
			if (p == null)
				return null;
			return (Principal.WebCachePrincipal) p.getProxy(m_context);
		}

		/**
		 * Returns an array of all the {@link User} objects for the server.
		 */
		public User.WebCacheUser[] getUsers()
		{
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return new User.WebCacheUser[0];
			}
			ArtifactCache cache = acm.getCache(m_context);
			// Each cached user is wrapped for this context.
			User[] list = cache.getUsers();
			User.WebCacheUser[] wclist = new User.WebCacheUser[list.length];
			for (int i = 0; i < list.length; i++)
			{
				wclist[i] = new User.WebCacheUser(m_context, list[i]);
			}
			return wclist;
		}

		/**
		 * Gets the user with the specified user ID
		 * @param   userID     user ID
		 * @return the {@link User} with the specified user ID, or null if there is none
		 */
		public User.WebCacheUser findUser(int userID)
		{
			User u;
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return null;
			}

			// The manager's user is wrapped for this context; null when unknown.
			u = acm.findUser(userID);
			if (u == null)
				return null;

			return new User.WebCacheUser(m_context, u);
		}
		/**
		 * Gets the group with the specified ID
		 * @param   groupID     group ID
		 * @return the {@link Group} with the specified ID, or null if there is none
		 */
		public Group.WebCacheGroup findGroup(int groupID)
		{
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return null;
			}

			// The group lookup takes the context as well.
			Group group = acm.findGroup(groupID, m_context);
			if (group == null)
				return null;

			return new Group.WebCacheGroup(m_context, group);
		}
		/**
		 * Returns an array of all the {@link Group} objects for the server.
		 */
		public Group.WebCacheGroup[] getGroups()
		{
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return new Group.WebCacheGroup[0];
			}
			ArtifactCache cache = acm.getCache(m_context);
			Group[] list = cache.getGroups();
			Group.WebCacheGroup[] wclist = new Group.WebCacheGroup[list.length];
			for (int i = 0; i < list.length; i++)
			{
				wclist[i] = new Group.WebCacheGroup(m_context, list[i]);
			}
			return wclist;
		}

		public User.WebCacheUser logon(String userName, String userPassword)
		{
			// On success the user is bound to a copy of the context with userID set, so this
			// WebCacheServer's own context is unchanged.
			com.cylavan.User loggedInUser = JobRunner.logon(m_context.getServerEx(), m_context.getArtifactCacheManager(), userName, userPassword);
			if (loggedInUser == null)
			{
				return null;
			}
			else
			{
				ArtifactCacheManager.Context context = m_context.copy();
				context.userID = loggedInUser.getID();
				return new User.WebCacheUser(context, loggedInUser);
			}
		}

		/**
		 * Changes the specified user's password.
		 * @param userName     user name
		 * @param oldPassword  current password
		 * @param newPassword  new password
		 */
		public User.WebCacheUser changePassword(String userName, String oldPassword, String newPassword)
		{
			// The returned user is bound to this instance's context, not a copy.
			com.cylavan.User user =
				JobRunner.changePassword(m_context.getServerEx(), m_context.getArtifactCacheManager(), userName, oldPassword, newPassword);
			if (user == null)
				return null;

			return new User.WebCacheUser(m_context, user);
		}

		/**
		 * Gets the unique identifier for the repository.
		 */
		public GUID getRepositoryID()
		{
			// Null without a manager; otherwise the cached server's repository GUID.
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return null;
			}
			ArtifactCache cache = acm.getCache(m_context);
			return cache.getServer().getRepositoryID();
		}

		public void logoff(User.WebCacheUser user)
		{		
			// The user must not be null, and its live object must be a com.cylavan.User.
			com.cylavan.User usr = (com.cylavan.User) user.m_liveObject;
			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			JobRunner.logoff(usr, acm);
		}

		/**
		 * Queries if the specified {@link User} logged on.
		 * @return true if the user has logged on
		 */
		public boolean isLoggedOn(User.WebCacheUser user)
		{
			// A null user is simply not logged on.
			if (user == null)
				return false;

			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			return JobRunner.isLoggedOn((com.cylavan.User) user.m_liveObject, acm);
		}

		/**
		 * Returns an array of {@link User} objects for all users currently logged on.
		 */
		public User.WebCacheUser[] getAllLoggedOnUsers()
		{
			ArtifactCacheManager sc = m_context.getArtifactCacheManager();
			if(sc == null)
			{
				return new User.WebCacheUser[0];
			}

			Integer[] uids = new Integer[0];
			boolean unsuccessful = true;
			// retry until a snapshot of the logged on user IDs is taken
			while (unsuccessful)
			{
				try
				{
					uids = (Integer[])sc.m_loggedOnUsers.keys(new Integer[0]);
					unsuccessful = false;
				}
				catch (Throwable throwable)
				{
					Thread.yield();
				}
			}
			Vector uservector = new Vector();
			for (int i = 0; i < uids.length; i++)
			{
				User user = sc.findUser(uids[i]);
				// Each found user is proxied under a new context built from the manager's GUID and
				// the ID of the user logged into the underlying Server.
				if (user != null)
					uservector.add(user.getProxy(new ArtifactCacheManager.Context(sc.getGUID(), m_context.getServerEx().getLoggedInUser().getID())));
			}
			return (User.WebCacheUser[])uservector.toArray(new User.WebCacheUser[uservector.size()]);
		}

		/** 
		 * Synchronizes the specified paths.
		 * @param   pathNames     names to synchronize
		 * @param   recursive     flag passed on to the synchronization
		 */
		public void synchronize(String[] pathNames, boolean recursive)
		{
			// Runs through JobRunner as the context's user.
			JobRunner.synchronize(m_context.getUserEx(), m_context.getArtifactCacheManager(), pathNames, recursive);
		}

		/**
		 * Adds a listener for changes to the list of {@link Project}s.
		 * @param listener     project listener
		 */
		public void addProjectListener(WebCacheProjectListener listener)
		{
			// Null listeners and a missing manager are ignored; otherwise the listener joins the
			// manager's cache for this context, and the other add methods follow the same steps.
			if (listener == null)
				return;

			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return;
			}
			ArtifactCache cache = acm.getCache(m_context);
			cache.addProjectListener(listener);
		}

		/**
		 * Adds a listener for changes to the list of {@link User}s.
		 * @param listener     user listener
		 */
		public void addUserListener(WebCacheUserListener listener)
		{
			if (listener == null)
				return;

			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return;
			}		
			ArtifactCache cache = acm.getCache(m_context);
			cache.addUserListener(listener);
		}

		/**
		 * Adds a listener for changes to the list of {@link Group}s.
		 * @param listener     group listener
		 */
		public void addGroupListener(WebCacheGroupListener listener)
		{
			if (listener == null)
				return;

			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return;
			}		
			ArtifactCache cache = acm.getCache(m_context);
			cache.addGroupListener(listener);
		}

		/**
		 * Adds a listener for changes to the list of {@link Type}s.
		 * @param listener     type listener
		 */
		public void addTypeListener(WebCacheTypeListener listener)
		{
			if (listener == null)
				return;

			ArtifactCacheManager acm = m_context.getArtifactCacheManager();
			if(acm == null)
			{
				return;
			}		
			ArtifactCache cache = acm.getCache(m_context);
			cache.addTypeListener(listener);
		}

		/**
		 * Creates a new item type.
		 * @param typeName     type name
		 * @param forModules   flag passed on to the type creation
		 */
		public Item.Type.WebCacheItemType createType(String typeName, boolean forModules)
		{
			// The type is created through JobRunner and returned as a proxy bound to this context.
			Item.Type.WebCacheItemType type = (Item.Type.WebCacheItemType) ((Item.Type) JobRunner.createType(m_context.getUserEx(), m_context.getArtifactCacheManager(), typeName, forModules)).getProxy(m_context);
			return type;
		}

	}

}

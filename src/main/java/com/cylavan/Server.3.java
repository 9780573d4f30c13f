package com.cylavan;
import com.cylavan.exceptions.ServerException;
import com.cylavan.exceptions.TypeNotFoundException;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.GUID;
import com.cylavan.util.Platform;
import com.cylavan.xml.XMLDocument;
import com.cylavan.xml.XMLException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

public class Server {
    private GUID m_repositoryID;
    private Server.Session m_session;
    private CacheRefCollection m_users;
    private CacheRefCollection m_groups;
    private volatile Server_CacheManager m_serverCacheManager;
    private TypeCollection m_types;
    private Server.LoginInfo m_loginInfo;
    private int m_atomicBehavior;
    private Server.EncryptionAlgorithm m_algorithmID;
    private Boolean m_mailAvailable;
    private boolean m_importMode;
    private Hashtable m_eventHandlerInfos;
    private int[] m_productCodes;
    private Hashtable m_sessions;
    private Hashtable m_userToViewSessionTable;
    private static Hashtable m_registeredCustomComponents;
    private static Hashtable m_registeredDerivedCustomComponents;
    private static Hashtable m_folderConstructors;
    private static Hashtable m_parentConstructors;
    private Hashtable m_loginCfgOptions;
    private boolean m_isServerLocked;
    static Class class$com$cylavan$Folder;
    static Class class$java$lang$String;

    static {
        m_registeredCustomComponents = new Hashtable();
        m_registeredDerivedCustomComponents = new Hashtable();
        m_folderConstructors = new Hashtable();
        m_parentConstructors = new Hashtable();
    }

    private static final class CylaVanSettings {
        /**
         * This returns -1 when no user name or password is cached for this address and port, or
         * when logOn returns null.
         */
        public static int autoLogOn(Server server) {
            String userId = Server.SBToolbarIF.fetchUserName(server.getAddress(), server.getPort());
            if (userId == null) return -1;

            String password = Server.SBToolbarIF.fetchPassword(server.getAddress(), server.getPort());
            if (password == null) return -1;

            User user = server.logOn(userId, password);
            return user != null ? user.getID() : -1;
        }

        public static boolean save(Server server, String userName, String password) {
            Server.SBToolbarIF.setToolbarCredentials(server.getAddress(), server.getPort(), userName, password);
            return true;
        }

        /**
         * Only the presence of a cached user name is checked. The returned Server is new and not
         * connected.
         */
        public static Server findServer(String address, int port) {
            String userName = Server.SBToolbarIF.fetchUserName(address, port);
            return userName != null ? new Server(address, port) : null;
        }
    }

    private static final class CmdBeginLogin extends CmdMacroServerCommand {
        /**
         * This stays -1 until pop has read the server's reply.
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
         * The field order on the wire is keys, then session GUID as a string, then the acquire
         * flag. The receiving side reads them in this same order.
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
     * This returns false when there is no connection or when the ping throws any Exception. Errors
     * still propagate.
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
        // Every class is validated before any mapping is stored, so a class without a usable
        // constructor throws before anything is registered. Constructors of classes checked
        // earlier do stay cached.
        for (int i = 0; i < classes.length; ++i) {
            Server.cacheConstructors(classes[i]);
        }
        // This table mixes two kinds of entries: a property name mapped to its parent property
        // name (a String), and a class name mapped to its Class. The lookups below tell them apart
        // by key and by type.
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
        Server.cacheConstructors(componentClass);
        m_registeredCustomComponents.put(propertyName, componentClass);
    }

    /**
     * The Folder constructor is looked up among declared constructors of any access level. The
     * (String, Folder) fallback must be public. Lookup failures are swallowed, so finding neither
     * constructor ends in IllegalArgumentException below. Results are cached per class in static
     * tables, so later calls reuse them.
     */
    private static void cacheConstructors(Class componentClass) {
        Constructor constructor = (Constructor) Server.m_folderConstructors.get(componentClass);
        try {
            if (constructor == null) {
                // prefer a declared (Folder) constructor, else fall back to a public (String, Folder) one
                try {
                    // The Class object is resolved by name on first use and kept in the static
                    // field for later calls.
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

                // A constructor taking the component class itself is optional. Its absence is
                // tolerated, and it is cached only when found.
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
        Class componentClass = (Class) m_registeredCustomComponents.get(propertyName);
        if (componentClass != null) {
            return componentClass;
        }

        // An exact key wins. Otherwise the keys are tried as patterns in Hashtable order, which is
        // unspecified, so when several patterns match, any of them may be returned. A null name
        // throws NullPointerException from Hashtable.get.
        Object[] objects = m_registeredCustomComponents.keySet().toArray();
        for (int i = 0; i < objects.length; ++i) {
            if (!CacheAgent.matchesPattern(propertyName, (String) objects[i])) continue;
            return (Class) m_registeredCustomComponents.get(objects[i]);
        }

        return null;
    }

    static String lookUpRegisteredProperty(String propertyName) {
        // Only String values count here. A key that maps to a Class returns null.
        Object accessorClassOrPropertyName = m_registeredDerivedCustomComponents.get(propertyName);
        if (accessorClassOrPropertyName instanceof String) {
            return (String) accessorClassOrPropertyName;
        }

        return null;
    }

    /**
     * The cast succeeds only for keys that map to a Class, which means class names and not
     * property names.
     */
    static Class lookUpInstantiableComponent(Object accessorClassOrPropertyName) {
        return (Class) m_registeredDerivedCustomComponents.get(accessorClassOrPropertyName);
    }

    /**
     * This returns null without a connection. Otherwise it makes one round trip on every call, and
     * nothing is cached.
     */
    public DateTime getCurrentTime() {
        if (this.useConnection() == null) {
            return null;
        }
        CmdGetCurrentServerTime timeCmd = new CmdGetCurrentServerTime();
        GUID sessionID = this.getSession().getID();
        timeCmd.execute(this.useConnection(), sessionID, 0, 0);
        return timeCmd.getTime();
    }

    public static boolean isCredentialCachingAvailable() {
        return Platform.isWin32() && Server.SBToolbarIF.sbToolbarIsInstalled();
    }

    public static boolean isCredentialCachingEnabled() {
        return Server.isCredentialCachingAvailable() && Server.SBToolbarIF.sbToolbarIsRunning();
    }

    /**
     * When the toolbar is not running, the result is an empty read-only collection. Otherwise it
     * holds only the servers from the default file that have a cached user name.
     */
    public static ServerInfoCollection getCachedCredentials() throws IOException {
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

    /**
     * This does nothing if caching is already enabled. It fails with separate messages when the
     * service is unavailable and when the toolbar cannot be started.
     */
    public static void enableCredentialCaching() {
        if (!Server.isCredentialCachingEnabled()) {
            if (!Server.isCredentialCachingAvailable()) {
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("CREDENTIAL_CACHING_SERVICE_UNAVAILABLE", Res.getString("CREDENTIAL_CACHING_SERVICE_UNAVAILABLE"));
            }

            if (!Server.SBToolbarIF.startSBToolbar()) {
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("ENABLE_CREDENTIAL_CACHING_FAILED", Res.getString("ENABLE_CREDENTIAL_CACHING_FAILED"));
            }
        }
    }

    /**
     * Any exception from the lookup is reported as false.
     */
    public boolean isAutoLogOnAvailable() {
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

    /**
     * A negative ID from the settings means the automatic logon could not be done.
     */
    public User autoLogOn() {
        int userId = CylaVanSettings.autoLogOn(this);
        if (userId < 0) {
            throw new IllegalStateException(Res.getString("AUTO_LOGON_ILLEGAL_STATE"));
        }
        return this.findUser(userId);
    }

    public void cacheLogOnCredentials(String userName, String password) {
        if (!CylaVanSettings.save(this, userName, password)) {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("CACHE_LOGON_CREDENTIALS_FAILED", Res.getString("CACHE_LOGON_CREDENTIALS_FAILED"));
        }
    }

    /**
     * The feature check runs even for a null STL. The STL is parsed locally as XML using the
     * platform default charset, so malformed input fails before anything is sent to the server.
     */
    public Item.Type createType(String componentStl, boolean persist) {
        this.getSupportedFeatures().verifyIsRelease120Server();
        if (componentStl == null) {
            return null;
        }
        if (!this.isLoggedOn()) {
            throw new IllegalStateException(Res.getString("LOGON_REQUIRED"));
        }
        try {
            XMLDocument.build(componentStl.getBytes(), false);
        } catch (IOException e) {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.getMessage(), e);
        } catch (XMLException e) {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.getMessage(), e);
        }
        CmdCreateCustomComponent cmd = new CmdCreateCustomComponent(this, componentStl, persist);
        cmd.execute();
        // A non-persisted type is never looked up, so the caller gets null.
        if (!persist) {
            return null;
        }
        // The type list and its cache are invalidated before the refresh, so that the find below
        // can see the newly created class ID.
        this.m_types.resetTimestamp();
        this.getServerCacheManager().getTypeCache().setAllDirty();
        this.getServerCacheManager().getTypeCache().setModified();
        this.m_types.refresh();
        Type type = this.m_types.find(cmd.m_classid);
        type.ensureProperties();
        // The found type must carry the GUID returned by the create command. Otherwise an internal
        // error is reported.
        if (!type.getComponentGUID().equals(cmd.m_guid)) {
            Assert.internalError("Server.createType()");
        }
        return (Item.Type) type;
    }

    /**
     * A null or empty key array returns at once, without requiring a logon or checking server
     * features.
     */
    public void synchronize(String[] key, boolean acquire) {
        if (key == null || key.length == 0) {
            return;
        }
        if (!this.isLoggedOn()) {
            throw new IllegalStateException(Res.getString("LOGON_REQUIRED"));
        }
        this.synchronize(this.m_session.getID(), key, acquire);
    }

    /**
     * This variant does no logon check. The caller supplies the session ID that the keys are
     * synchronized for.
     */
    void synchronize(GUID SID, String[] key, boolean acquire) {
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

    /**
     * The keys are copied first because terminate(int) removes entries from this table while the
     * loop runs.
     */
    private void terminate() {
        Object[] userIDs = this.m_userToViewSessionTable.keySet().toArray();
        for (int i = 0; i < userIDs.length; ++i) {
            this.terminate(((Integer) userIDs[i]).intValue());
        }
    }

    /**
     * Dead view sessions are skipped. A failure in one view session does not stop the rest, and
     * the user's entry is removed either way. An unknown user ID is a no-op.
     */
    private void terminate(int userID) {
        Integer userIDInteger = new Integer(userID);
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

    /**
     * The order of steps matters. The begin-login command yields the login ID that encryption is
     * keyed on, so encryption can only be enabled after it and must be enabled before the login
     * command that carries the mangled password. Returns the user ID the server assigns.
     */
    private int logOnImpl(String userName, String userPasswordDecrypted, String newUserPasswordDecrypted) {
        Server_CacheManager cacheManager = null;
        try {
            if (!this.isConnected()) {
                this.connect();
            }
            // Import mode allows a further logon while a session already exists. Each of those
            // sessions is kept in m_sessions, keyed by user ID.
            if (!this.isLoggedOn() || this.m_importMode) {
                int userID = -1;
                GUID sessionGUID = this.useConnection().getClientGUID();
                CmdBeginLogin beginLoginCmd = new CmdBeginLogin(this);
                beginLoginCmd.execute(this.useConnection(), sessionGUID, 0, 0);
                int loginID = beginLoginCmd.getLoginID();
                // The stronger of the server's required level and the client's chosen algorithm is
                // used. A null result or NULL means the connection stays unencrypted.
                EncryptionAlgorithm algorithmID = EncryptionAlgorithm.maxSecurity(this.getRequiredEncryptionLevel(), this.m_algorithmID);
                if (algorithmID != null && algorithmID != EncryptionAlgorithm.NULL) {
                    this.useConnection().enableEncryption(loginID, algorithmID, 40);
                }
                byte[] userPassword = User.User_Data.manglePassword(userPasswordDecrypted);
                CmdNewServerLogin cmdNewServerLogin = new CmdNewServerLogin(loginID, userName, userPassword);
                if (newUserPasswordDecrypted != null) {
                    cmdNewServerLogin.setNewPassword(User.User_Data.manglePassword(newUserPasswordDecrypted));
                }
                cmdNewServerLogin.execute(this.useConnection(), sessionGUID, 0, 0);
                this.m_productCodes = cmdNewServerLogin.getProductCodes();
                userID = cmdNewServerLogin.getUserID();
                Session session = new Session(this, sessionGUID, userID);
                // From this point isLoggedOn() is true, so a failure further down no longer
                // disconnects in the finally block.
                this.setSession(session);
                if (this.m_importMode) {
                    this.m_sessions.put(new Integer(userID), session);
                }
                this.setViewSessionTable(userID);
                this.useConnection().saveSessionInfo(sessionGUID, userName, userPassword);
                this.m_loginInfo = cmdNewServerLogin.getLoginInfo();
                this.m_atomicBehavior = cmdNewServerLogin.getAtomicBehavior();
                this.m_loginCfgOptions = cmdNewServerLogin.getServerCfgOptions();
                cacheManager = this.getServerCacheManager();
                cacheManager.setServer(this);
                this.m_types = new TypeCollection(this);
                this.m_types.GROUP.ensureProperties();
                this.m_types.USER.ensureProperties();
                this.m_groups = new CacheRefCollection(cacheManager.getGroupCache(this), cacheManager);
                this.m_users = new CacheRefCollection(cacheManager.getUserCache(this), cacheManager);
                if (!this.getServerInfo().getAutoLocateCacheAgent()) {
                    this.getCurrentCacheAgent();
                }
                int n = userID;
                return n;
            }
            // This is reached only when a session exists and import mode is off.
            throw new IllegalStateException(Res.getString("ALREADY_LOGGED_ON"));
        } catch (ServerException e) {
            // a locked server still gets its user and group caches
            if (e.getClassName().equals("StTransactionException") && e.getErrorCode() == 4) {
                if (cacheManager == null) {
                    cacheManager = this.getServerCacheManager();
                    cacheManager.setServer(this);
                }
                this.m_groups = new CacheRefCollection(cacheManager.getGroupCache((Type.MetaData) null, this), cacheManager);
                this.m_users = new CacheRefCollection(cacheManager.getUserCache((Type.MetaData) null, this), cacheManager);
                cacheManager.getGroupAccountCache((Type.MetaData) null, this);
                cacheManager.getUserAccountCache((Type.MetaData) null, this);
                this.m_isServerLocked = true;
            }
            // This runs whenever a cache manager was obtained during this call, including the
            // locked case above. The field is nulled, and the exception always propagates.
            if (cacheManager != null) {
                Server_CacheManagerCollection.release(this.m_serverCacheManager);
                this.m_serverCacheManager = null;
            }
            throw e;
        } finally {
            // Any failure before setSession leaves no session, so the connection opened here is
            // closed again. This also covers the case where connect itself succeeded but the login
            // command failed.
            if (!this.isLoggedOn()) {
                this.disconnect();
            }
        }
    }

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

    /**
     * With no session, the lookup uses -1. When MPX is not enabled, the account-info-loaded flag
     * is cleared on every call.
     */
    public User getLoggedInUser() {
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
        if (view == null) {
            Assert.internalError("sendMail(), view=null");
        }
        view.sendMailWithAttachments(view, toAddresses, ccAddresses, bccAddresses, subject, message, attachments);
    }

    /**
     * The class IDs are tried in this order. The first one that does not raise
     * TypeNotFoundException sends the mail, and the loop stops. If every type is missing, nothing
     * is sent and no error is raised. Other exceptions propagate.
     */
    void sendMyMailWithAttachments(View view, User[] toAddresses, User[] ccAddresses, User[] bccAddresses, String subject, String message, Server.EmailAttachment[] attachments) {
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
        return StatusMethod.getStatusManager(view);
    }

    private boolean getCaseSens() {
        return this.getClientContext().getCaseSensitiveFileNames();
    }

    void cacheStatusData(View view, String pathString, File.SyncRecord si) {
        try {
            FileBasedStatusManager statusManager = this.getFileBasedStatusManager(view);
            java.io.File pathFile = new java.io.File(pathString);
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
            return statusManager.getFileSyncInfo(wrapper, this.getCaseSens());
        } catch (IOException e) {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("STATUS_READ_PROBLEM", Res.getString("STATUS_READ_PROBLEM"), e);
        }
    }

    /**
     * The answer is queried once per Server and then kept. The no-connection false is not kept, so
     * it is asked again later.
     */
    public boolean isMailAvailable() {
        if (this.useConnection() == null) {
            return false;
        }
        if (this.m_mailAvailable == null) {
            CmdGetMailAvailability cmdGetMailAvailability = new CmdGetMailAvailability();
            cmdGetMailAvailability.execute(this.useConnection(), this.getSession().getID(), 0, 0);
            this.m_mailAvailable = new Boolean(cmdGetMailAvailability.getMailAvailable());
        }
        return this.m_mailAvailable;
    }

    /**
     * Names and descriptions are parallel arrays. Each call rebuilds and replaces the whole table.
     */
    public String[] getEventHandlerInfoNames() {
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

    /**
     * The first call loads the table from the server. Unknown names return null.
     */
    public EventHandlerInfo getEventHandlerInfo(String name) {
        if (this.m_eventHandlerInfos == null) {
            this.getEventHandlerInfoNames();
        }
        return (EventHandlerInfo) this.m_eventHandlerInfos.get(name);
    }

    public String getMPXTransmitterName() {
        return "CylaVanMPX Transmitter";
    }

    /**
     * The first call may need a server round trip to load the event handler table.
     */
    public boolean isMPXAvailable() {
        return this.getEventHandlerInfo(this.getMPXTransmitterName()) != null;
    }

}

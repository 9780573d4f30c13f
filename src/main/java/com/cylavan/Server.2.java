package com.cylavan;
import com.cylavan.exceptions.MPXException;
import com.cylavan.exceptions.ServerException;
import com.cylavan.util.Assert;
import com.cylavan.util.DotNotation;
import com.cylavan.util.GUID;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Server class represents the top level object in CylaVan, encapsulates
 * a connection to a CylaVan repository.  The Server class provides
 * access to the Projects in the repository and connects to CylaVan server
 * using the concept of <i>session</i>
 */
public class Server
{
    private GUID m_repositoryID;
    private String m_inetAddress;
    private Connection m_connection;
    private Session m_session;
    private String m_ConnectMPXProfile;
    private Project_CacheRefCollection m_projects;
    private SupportedFeatures m_features;
    private CacheRefCollection m_users;
    private CacheRefCollection m_groups;
    private volatile Server_CacheManager m_serverCacheManager;
    private TypeCollection m_types;
    private Implementations m_impl;
    private short m_revisionLevel;
    private String m_commandAPIRevision;
    private int m_compressionLevel;
    private Boolean m_mailAvailable;
    private int m_protocol;
    private boolean m_importMode;
    private ClientContext m_clientContext;
    private int[] m_productCodes;
    private Hashtable m_sessions;
    private volatile MPXStatus_Marshaler m_MPXStatusMarshaler;
    private volatile ServerControlEvent_Marshaler m_serverControlEventMarshaler;
    private volatile Type.TypeEvent_Marshaler m_typeEventMarshaler;
    private volatile UserEvent_Marshaler m_userEventMarshaler;
    private volatile Project.ProjectEvent_Marshaler m_projectEventMarshaler;
    private volatile GroupEvent_Marshaler m_groupEventMarshaler;
    private static KeepAlive m_keepAliveRunner;

    /**
     * Contains information on the current session: the client ID and the
     * logged-on user.
     */
    public static final class Session
    {
        private Server m_server;
	    private GUID m_clientID;
        private int m_userID;

        /**
         * Stores only the user ID, so getUser() looks the user up on every call and may return a
         * mock User for an unknown ID.
         */
        Session(Server server, GUID id, int userID)
        {
            m_server = server;
	        m_clientID = id;
            m_userID = userID;
        }

        /**
         * Returns the ID (GUID) of the client logged on.
         */
        public GUID getID()
        {
            return m_clientID;
        }

        /**
         * Returns the user who is logged on in this session.
         */
        public User getUser()
        {
            return m_server.findUser(m_userID);
        }

        /**
         * Returns the ID of the user who is logged on in this session.
         */
        int getUserID()
        {
            return m_userID;
        }

        /**
         * Returns human-readable information about the Session
         */
        public String toString()
        {
            StringBuffer sb = new StringBuffer(200);
            sb.append("Server session: ID=");
            sb.append(getID());
            sb.append(", UserID=");
            sb.append(m_userID);
            return sb.toString();
        }
    }

    /**
     * Asks the server whether re-reading the list of Projects is required.
     * @return <code>true</code> if projects list appears out of date, otherwise <code>false<code>
     */
    public boolean isRefreshProjectsRequired()
    {
        // The PROJECT type's properties must be loaded before the project collection is used.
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
        // Nothing was ever loaded, so there is nothing to discard; this also avoids creating the
        // collection just to empty it.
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
        if (name == null)
            Assert.nullArgument("String");
        Project[] projects = getProjects();
        for (int i = 0; i < projects.length; i++)
        {
            Project project = projects[i];
            // Names are matched exactly and case-sensitively; the first match in getProjects()
            // order wins.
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
        viewType.ensureProperties();
        TypedResource.TypedResource_Data props = new TypedResource.TypedResource_Data(viewType.getTypeData());
        props.setID(id);
        try
        {
            // A ServerException here means the view could not be read, and it is reported as "not
            // found" (null) rather than thrown.
            Project.View_Cmd_GetProperties.execute(this, id, props );
        }
        catch (ServerException ex)
        {
            return null;
        }
        // The view is then found through its owning project, which loads that project's views if
        // needed.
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
        // A server always has at least one user, so an empty list is reported as an internal
        // error.
        if (allUsersCount == 0)
            Assert.internalError("Server.getActiveUsers(), size=0");

        Vector activeUsers = new Vector(allUsersCount);
        // Filter a snapshot array rather than the live Vector of refs.
        Object[] allObjects = refs.toArray();
        for (int i = 0; i < allObjects.length; i++)
        {
            User user = (User) allObjects[i];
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
        // An empty user list is reported as an internal error, as in getActiveUsers().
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
        // A server always has at least one group here, so an empty list is reported as an internal
        // error.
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
        // An empty group list is reported as an internal error, as in getActiveGroups().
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
        // Falls back to findUser, which returns a mock user for an unknown ID, so this returns
        // null only for -1.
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
        getUserCacheRefCollection().populate();
        User user = (User) getUserCacheRefCollection().getByID(id);
        // An unknown ID yields a mock User, never null, so callers cannot test for existence with
        // a null check.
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
        if (id == -1)
            return null;
        Group group;
        group = (Group) getGroupCacheRefCollection().getByID(id);
        // Same preference as findCachedUser: an instance with account information loaded wins,
        // from either collection.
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
        // Unlike findUser, there is no -1 check and no mock: an unknown ID gives null.
        getGroupCacheRefCollection().populate();
        return (Group) getGroupCacheRefCollection().getByID(id);
    }

    /**
     * Returns information about the features supported by the connected
     * CylaVan Server.
     */
    public SupportedFeatures getSupportedFeatures()
    {
        // Features are known only while connected; disconnect() sets them back to null.
        if (m_features == null)
            throw new IllegalStateException(Res.getString("CONNECT_REQUIRED"));
        return m_features;
    }

    public ProductCode[] getProductCodes()
    {
        int[] codes = m_productCodes;
        // Before connect, or if no codes were received, the result is an empty array, never null.
        if (codes == null)
            codes = new int[0];

        ProductCode[] result = new ProductCode[codes.length];
        for (int i = 0; i < codes.length; i++)
            result[i] = ProductCode.fromID(codes[i]);
        return result;
    }

    public boolean hasProductCode(ProductCode productCode)
    {
        ProductCode[] codes = getProductCodes();
        for (int i = 0; i < codes.length; i++)
        {
            // Compared with ==, so a match needs the same ProductCode instance that
            // ProductCode.fromID() yields.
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

        String result = m_connection.getServerBuild();
        // A null or empty build string from the connection is turned into "".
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
        String result = m_connection.getServerBuildDescription();
        // Falls back to the plain build string when there is no description, and so may still end
        // up empty.
        if (result == null || result.length() == 0)
            result = getServerBuild();
        return result;
    }

    /**
     * Return the number of Commands sent since the last connect.
     */
    public int getCommandCount()
    {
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
        // Reports 0 while no cache manager exists, e.g. before MPX has been enabled or after
        // disconnect.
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
        if (isConnected())
            return;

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
                // A failed open leaves no half-open connection behind, so a later connect()
                // creates a fresh one.
                m_connection = null;
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("PROBLEM_OPENING_CONNECTION_FMT", getProblemOpeningConnectionMessage());
            }

            // Inform the connection manager of our compression preference
            m_connection.setCompressionLevel(m_compressionLevel);

            // Create some important other objects
            m_revisionLevel = m_connection.getRevisionLevel();
            m_commandAPIRevision = m_connection.getCommandAPIRevisionLevel();
            // getServerBuildDescription() reads the open connection, so this must come after
            // open(); the revision values it needs are read just above.
            m_features = new SupportedFeatures(
                    m_revisionLevel, m_commandAPIRevision, getServerBuildDescription());
            m_impl = new Implementations(this);

            // Looks like things are OK
            m_repositoryID = m_connection.getServerGUID();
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
            // IO failures during open are rethrown with the same "problem opening connection"
            // message as a refused open, with the cause attached.
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("PROBLEM_OPENING_CONNECTION_FMT", getProblemOpeningConnectionMessage(), ex);
        }
    }

    String getHostAddress()
    {
        // The resolved address is cached after the first call, so later calls do no DNS lookup.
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
                // If the name cannot be resolved, the unresolved address is used as it stands, so
                // connect() still gets a host string.
                m_inetAddress = serverAddress;
            }
        }
        return m_inetAddress;
    }

    private String getProblemOpeningConnectionMessage()
    {
        String arg = new StringBuffer().append(getAddress()).append(":").append(getPort()).toString();
        return Res.formatKey("PROBLEM_OPENING_CONNECTION_FMT", new Object[] {arg});
    }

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
        // Cache agent threads are stopped and open projects closed before the caches they use are
        // released and cleared below.
        stopCacheAgentThreads();

        if (m_projects != null)
        {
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
                m_serverCacheManager.removeServer(this);
                Server_CacheManagerCollection.release(m_serverCacheManager);
                m_serverCacheManager = null;
            }
            if (isConnected() == false)
                return;

            // Errors from terminate and log-off are swallowed on purpose; the finally blocks still
            // close the connection, reset the server-derived state and drop the connection
            // reference.
            try
            {
                // It is OK to ignore errors from the terminate command, as
                // long as we still attempt to disconnect from the repository
                try
                {
                    terminate();
                    if (m_session != null)
                        logOff();

                    // If importing, still need to clean up old user name session ID's.
                    if (m_importMode)
                    {
                        // Snapshot the keys first, because logOff() removes each entry from
                        // m_sessions while this loop runs.
                        Object[] keys = m_sessions.keySet().toArray();
                        for (int i = 0; i < keys.length; i++)
                        {        // Restore session context
                            Session session = (Session) m_sessions.get(keys[i]);
                            // logOff() works on m_session only, so each tracked session is made
                            // current in turn before it is logged off.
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
                    m_connection.disconnect();
                    getApplication().onDisconnect(this);
                    // -1 marks "no revision level" until the next connect.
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
        // Cleared and the keep-alive stopped even when the clean-up above throws, since those
        // exceptions are caught just before.
        m_session = null;
        if (m_keepAliveRunner != null)
            m_keepAliveRunner.stopKeepAlive(this);
    }

    /**
     * Logs on to the Server using a supplied name and password.
     */
    public User logOn(String logOnName, String password)
    {
        if (logOnName == null)
            throw new IllegalArgumentException();
        // The existing client context is reused; one is created only if none was set before.
        if (m_clientContext == null)
            m_clientContext = new ClientContext();
        int userID = logOnImpl(logOnName, password, null);
        // Returns a mock User built from the ID alone rather than looking it up, so the user list
        // is not loaded by this overload.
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
        // With no file given, a temporary file with prefix "pwd" and the default ".tmp" suffix is
        // created; it is not deleted here.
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
            pwdStr = CommandProcessor.Command.load(pwdFile, true);
        }
        catch (IOException ex)
        {
            // IO failures reading the password file are rethrown as a command exception carrying
            // the IO message.
            throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, ex.getMessage());
        }

        return logOn(logOnName, pwdStr);
    }

    private static final class CmdServerLogOff extends CommandMacro
    {
        public CmdServerLogOff()
        {
        }

        /**
         * Retry is allowed under the same rule that applies to edit commands.
         */
        public boolean isRetrySupported()
        {
            return isRetrySupportedForEditCommand();
        }

        /**
         * The log-off command carries no extra parameters and reads no reply data.
         */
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
        // Logging off with no session is a state error, not a no-op.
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
        if (!isConnected())
        {
            connect();
        }
        User user = null;
        try
        {
            int userID = logOnImpl(logOnName, epassword, newPassword);
            user = findCachedUser(userID);
            // Read while still connected, because the finally block disconnects and clears the
            // user caches.
            user.getLogOnName();
        }
        finally
        {
            // Always disconnects, even when the server was already connected before this call.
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
        // A manual reconnect needs a logged-on session, because it reconnects under that session's
        // client ID.
        if (!isLoggedOn())
            throw new IllegalStateException(Res.getString("LOGON_REQUIRED"));
        Connection connection = useConnection();
        if (connection == null)
            Assert.internalError("Server.reconnect(), connection=null");
        Session sess = getSession();
        if (sess == null)
            Assert.internalError("Server.reconnect(), session=null");
        GUID clientID = sess.getID();
        // A new password is mangled and saved into the session info before reconnecting, so the
        // reconnect uses it.
        if (epassword != null)
            connection.saveSessionInfo(clientID, null, User.User_Data.manglePassword(epassword));
        connection.reconnect(clientID);
    }

    /**
     * Returns whether auto-reconnect is enabled.
     */
    public boolean isAutoReconnectEnabled()
    {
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
        // At least one attempt is required; zero or negative counts are rejected.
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
        // Zero is allowed and means no wait between tries; only negative values are rejected.
        if (seconds < 0)
            throw new IllegalArgumentException();
        Connection connection = useConnection();
        if (connection == null)
            throw new IllegalStateException(Res.getString("CONNECT_REQUIRED"));
        connection.setAutoReconnectWait(seconds);
    }

}

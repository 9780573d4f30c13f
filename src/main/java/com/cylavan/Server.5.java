package com.cylavan;
import com.cylavan.exceptions.MPXException;
import com.cylavan.util.Assert;
import com.cylavan.util.GUID;
import com.cylavan.util.Registry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;

public class Server
{
    /**
     * Returns a usable cache agent client, or null if any check fails. With bCheckType the agent
     * must cache both the item type and the project; without it, the agent must serve file
     * content. The liveness check runs last, so it is reached only by a client that passed every
     * other test.
     */
    CacheAgentClient getLiveCacheClient(boolean bCheckType, Type type, Project project) throws MPXException
    {
        if (bCheckType)
        {
            // Arguments are only checked when bCheckType is set, so with bCheckType false, type
            // and project may be null.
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
            // Only Item types are cached, so any other type gets null here, before the cast below.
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


        // A client that fails the liveness check is marked so that later calls can reject it at
        // the isAvailable test.
        if (ca.isAlive() == false)
        {
            ca.setUnavailable();
            return null;
        }


        return ca;
    }

    public CacheAgent autoLocateCacheAgent()
    {
        CacheAgentClient cacheClient = findMyCacheAgent();
        if (cacheClient != null)
        {
            return cacheClient.getCacheAgent();
        }
        return null;
    }

    /**
     * Each auto-location result is stored once in m_cacheClients under the empty key and reused
     * until stopCacheAgentThreads replaces the table.
     */
    private CacheAgentClient findMyCacheAgent()
    {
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
                // The stored value may be isFalse, a Boolean. Casting it fails, so a remembered
                // failed lookup returns null without searching again.
                return (CacheAgentClient) sCM.m_cacheClients.get("");
            }
            catch (ClassCastException e)
            {
            }
            return null;
        }
        CacheAgentClient cacheClient = null;
        // If finding, creating or pinging throws MPXException, nothing is stored, so the next call
        // searches again.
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
                // A null search result is remembered, so later calls return null without repeating
                // the search.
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
        getRepositoryID();

        // A null or empty address means no agent is configured. It returns before anything is
        // stored.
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
        // Cached entries are keyed by "address|port": address "cachehost" with port 5201 gives
        // "cachehost|5201". Such a key is never empty, so it cannot meet the auto-located entry.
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
        // A failed ping stores isFalse, and later calls with the same address and port then return
        // null at the lookup above.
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

    /**
     * Returns null unless caching is enabled for file content or for object properties. Otherwise
     * it takes the auto-locating or explicit route, as the server settings choose.
     */
    public CacheAgent getCurrentCacheAgent()
    {
        ServerInfo si = getServerInfo();
        boolean bCacheIsEnabled = false;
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

    /**
     * The license is tied to this server's session, and that session ID is returned.
     */
    public GUID obtainLicense(User forUser)
    {
        return obtainLicenseImpl(forUser.getID(), getSession().getID());
    }

    /**
     * The command goes through this server, but the license is tied to the session of
     * exclusiveForServer.
     */
    public GUID obtainLicense(User forUser, Server exclusiveForServer)
    {
        return obtainLicenseImpl(forUser.getID(), exclusiveForServer.getSession().getID());
    }

    public void releaseLicense(User forUser)
    {
        releaseLicenseImpl(forUser.getID(), getSession().getID());
    }

    public void releaseLicense(User forUser, Server exclusiveForServer)
    {
        releaseLicenseImpl(forUser.getID(), exclusiveForServer.getSession().getID());
    }

    /**
     * The caller supplies the session ID, which must match the one the license was obtained for.
     */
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


    /**
     * Servers without release twelve features always allow it. Otherwise the configuration value
     * is read once and kept for the life of this Server.
     */
    boolean canCreateChangePackage()
    {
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
     * Every method here checks this for null before calling getServerCacheManager.
     */
    private volatile Server_CacheManager m_serverCacheManager;
    private Boolean m_createCheckinChangePackage = null;
    /**
     * Stored in m_cacheClients to mark a failed lookup. Any value that is not a CacheAgentClient
     * means no agent.
     */
    private static Boolean isFalse = Variant.toBoolean(false);

    private void stopCacheAgentThreads()
    {
        if (m_serverCacheManager == null)
        {
            return;
        }
        Server_CacheManager sCM = getServerCacheManager();
        // The loop walks a snapshot of the keys, not a live view of the table.
        Object[] keys = sCM.m_cacheClients.keySet().toArray();
        for (int i = 0; i < keys.length; i++)
        {
            Object value = sCM.m_cacheClients.get(keys[i]);
            // isFalse entries have no threads to stop.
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
        // A new table also drops the remembered failures, so the next lookup searches or pings
        // again.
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

        /**
         * The session GUID is written before the user ID. The receiver must read them in that same
         * order.
         */
        public void push(Command cb) throws java.io.IOException
        {
            cb.writeGUID(m_sessionID);
            cb.writeInt(m_userID);
        }

        /**
         * The reply carries no data to read.
         */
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
     * One shared instance holds a single socket. openConnection closes any earlier connection
     * before opening a new one.
     */
    private static final class SBToolbarIF
    {


        public static final String CYLAVAN = "CylaVan";



        private static final String TOOLBAR_REGISTRY_PATH = "SOFTWARE\\Borland\\CylaVan Toolbar\\";
        private static final String OLD_TOOLBAR_REGISTRY_PATH = "SOFTWARE\\Starbase\\SBToolbar\\";


        private static final String TOOLBAR_CURRVERSION_KEYNAME = "CurrentVersion";


        private static final String TOOLBAR_LAUNCHCMD_KEYNAME = "Cmd";


        private static final String TOOLBAR_SYSTEM_PROP = "cylavan.toolbar.exe";


        private static final String TOOLBAR_PARENT_RELPATH = "Borland";


        private static final String TOOLBAR_DATA_RELPATH = "CylaVan Toolbar";


        private static final String OLD_TOOLBAR_PARENT_RELPATH = "Starbase";


        private static final String OLD_TOOLBAR_DATA_RELPATH = "SBToolbar";


        private static final String TOOLBAR_PORT_FILE_NAME = ".SBToolbarPort";


        private static final String AUTH_TOKEN_VALUE = "<AUTH_TOKEN>";


        private static final String AUTH_TOKEN_LINE = "auth-token: " + AUTH_TOKEN_VALUE + "\r\n";
        private static final String GET_CREDENTIALS_REQLINE = "request: get-credentials\r\n";
        private static final String GET_VERSION_REQLINE = "request: get-version\r\n";
        private static final String SET_SERVER_REQLINE = "request: set-server\r\n";



        private Socket m_socket = null;


        private InputStream m_inStream = null;


        private OutputStream m_outStream = null;


        private OutputStreamWriter m_outWriter = null;


        private boolean m_bEOF = false;


        private String m_launchCmd = "";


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



        /**
         * Saved credentials are looked up by "host@port": "srv" on 49201 gives "srv@49201".
         */
        public static String fetchUserName(String serverHost, int serverPort)
        {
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



        /**
         * This sends its own credentials request and does not reuse the one from fetchUserName.
         */
        public static String fetchPassword(String serverHost, int serverPort)
        {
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



        /**
         * The reply is not checked, so a rejected update looks the same as an accepted one.
         */
        public static void setToolbarCredentials(String serverHost, int serverPort, String userName, String password)
        {
            if (!s_toolbar.openConnection())
            {
                return;
            }
            Hashtable sendData = new Hashtable();
            sendData.put("server-name", serverHost);
            sendData.put("server-type", CYLAVAN);
            sendData.put("server-port", new Integer(serverPort));
            sendData.put("user-name", userName);
            sendData.put("user-password", password);
            s_toolbar.sendSetServerRequest(sendData);
            s_toolbar.closeConnection();
        }




        private void closeConnection()
        {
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



        /**
         * The port is the file's first four bytes, read as a big-endian int. A shorter or
         * unreadable file gives -1.
         */
        private int getToolbarPort()
        {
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



        /**
         * The port file is searched for in four places, and the first one that exists wins: the
         * data directory under the common directory; the parent directory and then the data
         * directory under it; the old parent and data directories; and the old ones one level
         * above the common directory. The common directory is the grandparent of the central
         * status directory.
         */
        private java.io.File getToolbarPortFile()
        {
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
            if (m_socket != null)
            {
                closeConnection();
            }
            // A cached port gets a second try. If the first try fails, the port file is read
            // again, since the port may have changed.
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
                // EOF state belongs to one connection and is reset for each new one.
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



        /**
         * Reads "name: value" header lines up to a line that is exactly "\r\n". Names are
         * lowercased and trimmed. A line with no colon is stored with an empty value, and the last
         * of any duplicate names wins. EOF before the blank line discards what was read and gives
         * null.
         */
        private Hashtable readResponse()
        {
            Hashtable hashData = new Hashtable();
            String headerLine = readLine();
            // A bare "\n" is not taken as the end of the headers. Only "\r\n" is.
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



        /**
         * Returns one line including its terminating LF. Each byte becomes one char, with no
         * charset decoding. On EOF or a read error it returns what was read so far and sets
         * m_bEOF.
         */
        private String readLine() {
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



        /**
         * Sets m_launchCmd, which startSBToolbarImpl runs. The registry under the current path
         * comes first, then the old path, then the system property naming an existing file.
         */
        private boolean sbToolbarIsInstalledImpl()
        {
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



        /**
         * A toolbar counts as running only if it answers and its session-userid matches this
         * process's user.name, ignoring case. A toolbar running for another user does not count.
         */
        private boolean sbToolbarIsRunningImpl()
        {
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



        /**
         * A request is a request line, header lines, the auth-token line, and a blank line that
         * ends it. Any reply carrying a request-error header gives null, even if it has other
         * fields.
         */
        private Hashtable sendRequest(StringBuffer requestHeader)
        {
            requestHeader.append(AUTH_TOKEN_LINE);
            requestHeader.append("\r\n");
            try
            {
                m_outWriter.write(requestHeader.toString());
                m_outWriter.flush();
            }
            catch (IOException e)
            {
                // The connection is marked finished so that no later read waits on it.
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



        /**
         * After launching, the check runs once, then up to five more times at about one-second
         * intervals, so it gives up after roughly five seconds.
         */
        private boolean startSBToolbarImpl()
        {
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
                // A private monitor makes wait act as a timed sleep. An interrupt only cuts one
                // wait short.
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



        /**
         * Hashtable order is not fixed, so the headers go out in any order. Values are sent
         * through toString, so the Integer port 49201 becomes "49201".
         */
        private boolean sendSetServerRequest(Hashtable sendParams)
        {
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


    private static final class TcpIpConnection extends Connection
    {


        public TcpIpConnection(String host, int port, int protocolVersion, Server server)
        {
            super(host, port, protocolVersion, server);
        }

        /**
         * This finishes any unfinished push and drains unread reply input, so the next command on
         * this connection starts at a message boundary. The superclass release always runs, even
         * when that work fails.
         */
        public void commandNotInUse()
        {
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
            // Calling connect on an instance that already has a socket is an internal error.
            if (m_Socket != null)
            {
                Assert.internalError("TcpIpConnection.connect()");
            }
            internalConnect();
        }


        private Socket m_Socket;
        private Command m_command;
        private boolean m_once = false;
        private static final int SOCKET_TIMEOUT_MILLIS = 300000;
    }


}

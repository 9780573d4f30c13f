package com.cylavan;

import com.cylavan.exceptions.ServerException;
import com.cylavan.util.Assert;
import com.cylavan.util.GUID;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Contains properties used to configure how the CylaVan server runs. Contains
 * information such as file locations, server GUIDs, timeouts, etc. System
 * administrators can edit the server configuration by using the Administrator
 * application.
 * <p>
 * To retrieve an instance of this class, call <code>getConfiguration</code> on
 * an instance of the ServerAdministration class. Before modifying or saving
 * changes to the <code>ServerConfiguration</code>, make a local copy by calling
 * the method <code>copy</code> of the obtained
 * <code>ServerConfiguration</code>. The deep copy can then be modified and can
 * be saved with a call to <code>saveConfiguration</code> on the server.
 */
public final class ServerConfiguration
{
    private static final String S_ZERO = "0"; //$NON-NLS-1$
    private static final String S_ONE = "1"; //$NON-NLS-1$
    private static final String EMPTY = ""; //$NON-NLS-1$

    /** TCP/IP sockets protocol ID */
    public static final int PROTOCOL_TCP_IP_SOCKETS = 6;
    /** Minimum protocol ID */
    private static final int FIRST_PROTOCOL = PROTOCOL_TCP_IP_SOCKETS;
    /** Maximum protocol ID */
    private static final int LAST_PROTOCOL = PROTOCOL_TCP_IP_SOCKETS;

    /** Text format for notification emails */
    private static final int NOTIFY_EMAIL_FORMAT_PLAINTEXT = 1;

    private boolean m_bInitialized;

    private final Server m_server;

    private String m_dbServerName;
    private String m_dbPort;
    private String m_dbServiceName;
    private String m_dbSid;
    private String m_dbTNSNames;
    private int m_dbType;
    private int m_pooledConnections;
    private boolean m_disableTransactions;
    private String m_serverGUID;
    private String m_cipher;
    private String m_repositoryPath;
    private String m_systemLog;
    private boolean m_enableDiagnostics;
    private int m_logonTimeout;
    private int m_inactivityTimeout;
    private int m_reconnectTimeout;
    private boolean m_noTimeoutNamedLicenses, m_createCheckinChangePackage;
    private String m_vaultDirectory;
    private String m_cacheDirectory;
    private String m_archiveDirectory;
    private String m_multiPartDirectory;
    private int m_lockTimeout;
    private int m_cacheMax;
    private int m_cacheRefreshInterval;
    private int m_syncAutoPurgeDays;
    private boolean m_verifyDB;
    private boolean m_autoRecovery;
    private boolean m_stopServerOnErrors;
    private int m_foreignRefreshRate;
    private String m_attachmentDirectory;
    private boolean m_enableMail;
    private String m_smtpAddress;
    private int m_smtpPort;
    private int m_NotifyBy;
    private int m_NotifyEmailFormat;
    private boolean m_enableAudit;
    private int m_auditAutoPurgeDays;
    private boolean m_webLogging;
    private int m_webLogginBrief;
    private String m_webLoggingFile;
    private boolean m_bDirectoryEnabled;
    private String m_directoryUrl;
    private int m_directoryPort;
    private int[] m_protocolIDs;
    private Hashtable m_endpoints, m_enabled;
    private int[] m_ids;
    private IPRange[] m_ranges;
    private Boolean m_mixedEOL;

    /**
     * An empty table means the named options are not loaded yet; getNamedOptions fills it on first
     * use.
     */
    Hashtable m_namedOptions;
    private boolean m_supportsNamedOptions;
    ServerAdministration m_serverAdmin;
    /**
     * Set only by the named-option setters. WebCacheServerConfiguration.save sends nothing while
     * it is false.
     */
    boolean m_bNamedOptionsModified;

    private DirectoryServiceSecurityType m_directoryServiceSecurityType;

    private DirectoryServiceSecurityType m_smtpSecurityType;
    private String m_smtpHostName;
    private String m_smtpCertificateName;
    private String m_smtpLoginName;
    private byte[] m_smtpPassword;

    /**
     * When true, the fetch requests and reads only the inactivity timeout and the checkin
     * change-package flag.
     */
    boolean m_publicParameters;

    /**
     * This class is used to get and save configuration parameters for web cache
     */
    public static final class WebCacheServerConfiguration
    {
        private ArtifactCacheManager.Context m_context;
        private ServerConfiguration m_config;

        /**
         * Keeps the instance returned by getConfiguration. Setters here change that instance, not
         * a copy.
         */
        WebCacheServerConfiguration(ArtifactCacheManager.Context context)
        {
            m_context = context;
            ServerAdministration sa = m_context.getServerEx().getAdministration();
            m_config = sa.getConfiguration();
        }

        public String getAlmServiceUrl()
        {
            return m_config.getAlmServiceUrl();
        }

        public void setAlmServiceUrl(String almServiceUrl)
        {
            m_config.setAlmServiceUrl(almServiceUrl);
        }

        /**
         * Only named-option changes trigger a save. Edits to other fields through the same
         * m_config are not sent by this method.
         */
        public void save() {
            if ( !m_config.m_bNamedOptionsModified ) {
                return;
            }
            JobRunner.saveServerConfiguration(m_context.getUserEx(), m_context,
                    m_config);
        }
    }

    /**
     * Defines the type of relational database management system (RDBMS)
     * supported by CylaVan.
     *
     */
    public static final class DatabaseType
    {
        private final int m_id;
        private final String m_name;

        private DatabaseType(int id, String name)
        {
            m_id = id;
            m_name = name;
        }

        public String getName()
        {
            return m_name;
        }
        
        public int getID()
        {
            return m_id;
        }

        /**
         * An invalid or unknown RDBMS
         */
        public static final DatabaseType UNKNOWN = new DatabaseType(0, Res.getString("DBTYPE_UNKNOWN")); //$NON-NLS-1$

        /**
         * A Microsoft SQL Server RDBMS
         */
        public static final DatabaseType SQL_SERVER = new DatabaseType(2, Res.getString("DBTYPE_SQL_SERVER")); //$NON-NLS-1$

        /**
         * An Oracle RDBMS
         */
        public static final DatabaseType ORACLE = new DatabaseType(3, Res.getString("DBTYPE_ORACLE")); //$NON-NLS-1$

        /**
         * A PostgreSQL RDBMS
         */
        public static final DatabaseType POSTGRESQL = new DatabaseType(7, "PostgreSQL"); //$NON-NLS-1$

        /**
         * An array of all DatabaseTypes known to the SDK.
         */
        public static final DatabaseType[] ALL = new DatabaseType[] { DatabaseType.SQL_SERVER, DatabaseType.ORACLE, DatabaseType.POSTGRESQL };

        /**
         * Gets the DatabaseType that is associated with the given ID.
         */
        public static DatabaseType fromID(int id)
        {
            // Linear search over ALL. Returns null for an ID that is not listed, including
            // UNKNOWN's 0.
            for (int i = 0; i < ALL.length; i++)
            {
                if (ALL[i].getID() == id)
                {
                    return ALL[i];
                }
            }
            return null;
        }

        @Override
        public boolean equals(Object rhs)
        {
            if (this == rhs)
                return true;
            if (rhs instanceof DatabaseType)
            {
                DatabaseType rhsValue = (DatabaseType)rhs;
                // Equality and hashCode both use the ID alone, so the two stay consistent in hash
                // tables.
                return m_id == rhsValue.m_id;                
            }
            else return false;
        }
        
        @Override
        public int hashCode()
        {
            return m_id;
        }        
    }

    public static final class DirectoryServiceSecurityType
    {
        private final int m_id;
        private final String m_securityType;

        private DirectoryServiceSecurityType(int id, String securityType)
        {
            m_id = id;
            m_securityType = securityType;
        }

        public String getSecurityType()
        {
            return m_securityType;
        }

        public int getID()
        {
            return m_id;
        }

        public static final DirectoryServiceSecurityType UNSECURE = new DirectoryServiceSecurityType(0,
                Res.getString("DIRECTORY_SERVICE_SECURITY_TYPE_UNSECURE")); //$NON-NLS-1$

        public static final DirectoryServiceSecurityType SSL = new DirectoryServiceSecurityType(1,
                Res.getString("DIRECTORY_SERVICE_SECURITY_TYPE_SSL")); //$NON-NLS-1$

        public static final DirectoryServiceSecurityType TLS = new DirectoryServiceSecurityType(2,
                Res.getString("DIRECTORY_SERVICE_SECURITY_TYPE_TLS")); //$NON-NLS-1$

        public static final DirectoryServiceSecurityType[] ALL = new DirectoryServiceSecurityType[] {
                DirectoryServiceSecurityType.UNSECURE, DirectoryServiceSecurityType.SSL,
                DirectoryServiceSecurityType.TLS };

        /**
         * Returns null for an ID outside 0..2.
         */
        public static DirectoryServiceSecurityType fromID(int id)
        {
            for (int i = 0; i < ALL.length; i++)
            {
                if (ALL[i].getID() == id)
                {
                    return ALL[i];
                }
            }
            return null;
        }

        @Override
        public boolean equals(Object rhs)
        {
            if (this == rhs)
                return true;
            if (rhs instanceof DirectoryServiceSecurityType)
            {
                DirectoryServiceSecurityType rhsValue = (DirectoryServiceSecurityType)rhs;
                return m_id == rhsValue.m_id;
            }
            else return false;
        }

        @Override
        public int hashCode()
        {
            return m_id;
        }
    }

    public static final class NotificationType
    {
        private final int m_id;
        private final String m_name;

        private NotificationType(int id, String name)
        {
            m_id = id;
            m_name = name;
        }

        public String getName()
        {
            return m_name;
        }

        public int getID()
        {
            return m_id;
        }

        public static final NotificationType SYS_TRAY = new NotificationType(1, Res.getString("NOTIFICATION_SYSTRAY"));
                //$NON-NLS-1$

        public static final NotificationType EMAIL = new NotificationType(2, Res.getString("NOTIFICATION_EMAIL"));
                //$NON-NLS-1$

        public static final NotificationType BOTH = new NotificationType(3, Res.getString("NOTIFICATION_BOTH"));
                //$NON-NLS-1$

        public static final NotificationType[] ALL = new NotificationType[] { NotificationType.EMAIL,
                NotificationType.SYS_TRAY, NotificationType.BOTH };

        /**
         * fromID searches by ID, so the order of ALL, which differs from ID order, does not affect
         * lookups.
         */
        public static NotificationType fromID(int id)
        {
            for (int i = 0; i < ALL.length; i++)
            {
                if (ALL[i].getID() == id)
                {
                    return ALL[i];
                }
            }
            return null;
        }

        @Override
        public boolean equals(Object rhs)
        {
            if (this == rhs)
                return true;
            if (rhs instanceof NotificationType)
            {
                NotificationType rhsValue = (NotificationType)rhs;
                return m_id == rhsValue.m_id;
            }
            else return false;
        }

        @Override
        public int hashCode()
        {
            return m_id;
        }
    }

    /**
     * Defaults hold until the first accessor triggers the fetch. Both ports start at -1 and pooled
     * connections at 1. The SMTP and web-logging fields are left at Java defaults (null, 0 or
     * false).
     */
    ServerConfiguration(Server server)
    {
        m_bInitialized = false;
        m_dbServerName = EMPTY;
        m_dbType = DatabaseType.UNKNOWN.getID();
        m_pooledConnections = 1;
        m_disableTransactions = true;
        m_serverGUID = EMPTY;
        m_cipher = EMPTY;
        m_repositoryPath = EMPTY;
        m_systemLog = EMPTY;
        m_enableDiagnostics = true;
        m_logonTimeout = 0;
        m_inactivityTimeout = 0;
        m_reconnectTimeout = 0;
        m_noTimeoutNamedLicenses = false;
        m_vaultDirectory = EMPTY;
        m_cacheDirectory = EMPTY;
        m_archiveDirectory = EMPTY;
        m_multiPartDirectory = EMPTY;
        m_lockTimeout = 0;
        m_cacheMax = 0;
        m_cacheRefreshInterval = 0;
        m_syncAutoPurgeDays = 0;
        m_verifyDB = false;
        m_autoRecovery = false;
        m_stopServerOnErrors = false;
        m_foreignRefreshRate = 0;
        m_attachmentDirectory = EMPTY;
        m_enableMail = true;
        m_smtpAddress = EMPTY;
        m_smtpPort = -1;
        // Default until the server value is loaded: system-tray notification.
        m_NotifyBy = NotificationType.SYS_TRAY.getID();
        m_NotifyEmailFormat = NOTIFY_EMAIL_FORMAT_PLAINTEXT;
        m_enableAudit = true;
        m_auditAutoPurgeDays = 0;
        m_bDirectoryEnabled = false;
        m_directoryUrl = EMPTY;
        m_directoryPort = -1;

        m_protocolIDs = new int[0];
        m_endpoints = new Hashtable();
        m_enabled = new Hashtable();
        m_ids = new int[0];
        m_ranges = new IPRange[0];
        m_namedOptions = new Hashtable();
        m_supportsNamedOptions = true;
        m_serverAdmin = null;
        m_bNamedOptionsModified = false;

        m_directoryServiceSecurityType = DirectoryServiceSecurityType.UNSECURE;
        
        m_dbPort = EMPTY;
        m_dbServiceName = EMPTY;
        m_dbSid = EMPTY;
        m_dbTNSNames = EMPTY;

        m_server = server;
    	m_createCheckinChangePackage = true;
        m_publicParameters = false;
    }

    /**
     * Fetches the whole configuration from the server, on first use only. The flag is set only
     * after execute returns, so if the command throws, the next accessor call tries again. Because
     * every accessor calls this first, a setter on a fresh instance loads all server values before
     * it overwrites its one field.
     */
    private void ensureInitialized()
    {
        if (!m_bInitialized)
        {
            new CmdGetServerConfig(this).execute(m_server
                    .useConnection(), m_server.getSession().getID(), 0, 0);
            m_bInitialized = true;
        }
    }
    
    /**
     * Server command that loads the configuration into m_config. The request carries only the
     * public-parameters flag. pop decodes the reply through readGuts, which branches on the same
     * flag, so the flag must not change between push and pop.
     */
    private static final class CmdGetServerConfig extends CommandMacro
    {
        private ServerConfiguration m_config;

        public CmdGetServerConfig(ServerConfiguration config)
        {
            m_config = config;
        }

        /**
         * The request carries one flag, so a resend asks for the same data, and pop overwrites the
         * fields again.
         */
        @Override
        public boolean isRetrySupported()
        {
            return true;
        }

        @Override
        public void push(Command cmd) throws IOException
        {        
            // This value decides the layout of the reply; readGuts reads either the public subset
            // or the full set to match.
            cmd.writeBoolean(m_config.m_publicParameters);
        }
        
        @Override
        public void pop(Command cmd) throws IOException
        {
            readServerConfiguration(cmd);
        }

        private static final CommandRoute m_route = new CommandRoute(1073741824, 0, 2032, "SRVR_CMD_GET_SERVER_CONFIG"); //$NON-NLS-1$

        @Override
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
        
        protected void readServerConfiguration(Command cmd) throws IOException {
            m_config.readGuts(cmd);
        }

    }

    /**
     * Chains to the base constructor for defaults, then overwrites the fields. Arrays and
     * Hashtables are cloned, so adding or replacing entries in the copy leaves the source
     * unchanged. The clones are shallow: the IPRange objects and the table values are shared, and
     * so are m_server and m_serverAdmin. m_bInitialized is copied too, so a copy of a loaded
     * configuration never fetches again.
     */
    public ServerConfiguration(ServerConfiguration srcConfig)
    {
        this(srcConfig.m_server);
        m_bInitialized = srcConfig.m_bInitialized;
        m_dbServerName = srcConfig.m_dbServerName;
        m_dbType = srcConfig.m_dbType;
        m_pooledConnections = srcConfig.m_pooledConnections;
        m_disableTransactions = srcConfig.m_disableTransactions;
        m_serverGUID = srcConfig.m_serverGUID;
        m_cipher = srcConfig.m_cipher;
        m_repositoryPath = srcConfig.m_repositoryPath;
        m_systemLog = srcConfig.m_systemLog;
        m_enableDiagnostics = srcConfig.m_enableDiagnostics;
        m_logonTimeout = srcConfig.m_logonTimeout;
        m_inactivityTimeout = srcConfig.m_inactivityTimeout;
        m_reconnectTimeout = srcConfig.m_reconnectTimeout;
        m_noTimeoutNamedLicenses = srcConfig.m_noTimeoutNamedLicenses;
        m_vaultDirectory = srcConfig.m_vaultDirectory;
        m_cacheDirectory = srcConfig.m_cacheDirectory;
        m_archiveDirectory = srcConfig.m_archiveDirectory;
        m_multiPartDirectory = srcConfig.m_multiPartDirectory;
        m_lockTimeout = srcConfig.m_lockTimeout;
        m_cacheMax = srcConfig.m_cacheMax;
        m_cacheRefreshInterval = srcConfig.m_cacheRefreshInterval;
        m_syncAutoPurgeDays = srcConfig.m_syncAutoPurgeDays;
        m_verifyDB = srcConfig.m_verifyDB;
        m_autoRecovery = srcConfig.m_autoRecovery;
        m_stopServerOnErrors = srcConfig.m_stopServerOnErrors;
        m_foreignRefreshRate = srcConfig.m_foreignRefreshRate;
        m_attachmentDirectory = srcConfig.m_attachmentDirectory;
        m_enableMail = srcConfig.m_enableMail;
        m_smtpAddress = srcConfig.m_smtpAddress;
        m_smtpPort = srcConfig.m_smtpPort;
        m_smtpSecurityType = srcConfig.m_smtpSecurityType;
        m_smtpHostName = srcConfig.m_smtpHostName;
        m_smtpCertificateName = srcConfig.m_smtpCertificateName;
        m_smtpLoginName = srcConfig.m_smtpLoginName;
        m_NotifyBy = srcConfig.m_NotifyBy;
        m_NotifyEmailFormat = srcConfig.m_NotifyEmailFormat;
        m_enableAudit = srcConfig.m_enableAudit;
        m_auditAutoPurgeDays = srcConfig.m_auditAutoPurgeDays;
        m_webLogging = srcConfig.m_webLogging;
        m_webLogginBrief = srcConfig.m_webLogginBrief;
        m_webLoggingFile = srcConfig.m_webLoggingFile;
        m_bDirectoryEnabled = srcConfig.m_bDirectoryEnabled;
        m_directoryUrl = srcConfig.m_directoryUrl;
        m_directoryPort = srcConfig.m_directoryPort;
        m_supportsNamedOptions = srcConfig.m_supportsNamedOptions;
        m_serverAdmin = srcConfig.m_serverAdmin;
        m_bNamedOptionsModified = srcConfig.m_bNamedOptionsModified;

        m_directoryServiceSecurityType = srcConfig.m_directoryServiceSecurityType;

        m_protocolIDs = srcConfig.m_protocolIDs.clone();
        m_endpoints = (Hashtable)srcConfig.m_endpoints.clone();
        m_enabled = (Hashtable)srcConfig.m_enabled.clone();
        m_ids = srcConfig.m_ids.clone();
        m_ranges = srcConfig.m_ranges.clone();
        m_namedOptions = (Hashtable)srcConfig.m_namedOptions.clone();
        m_publicParameters = srcConfig.m_publicParameters;
        m_createCheckinChangePackage = srcConfig.m_createCheckinChangePackage;

        m_dbPort = srcConfig.m_dbPort;
        m_dbServiceName = srcConfig.m_dbServiceName;
        m_dbSid = srcConfig.m_dbSid;
        m_dbTNSNames = srcConfig.m_dbTNSNames;

        m_mixedEOL = srcConfig.m_mixedEOL;
    }

    /**
     * Loads the source first, so the copy holds the values fetched now and is marked initialized.
     */
    public ServerConfiguration copy()
    {
        ensureInitialized();
        return new ServerConfiguration(this);
    }

    /**
     * Compares field by field, loading either side first if needed, so comparing two fresh
     * instances costs two fetches. Arrays must match element by element in order, not as sets.
     * Fields not listed below do not affect the result, including the SMTP settings, the
     * public-parameters flag and the checkin change-package flag.
     */
    public boolean isEqualTo(ServerConfiguration rhs)
    {
        if (this == rhs)
            return true;
        if (rhs == null)
            return false;
        // Are we initialized?
        ensureInitialized();
        // Is the other configuration initialized?
        rhs.ensureInitialized();
        // Compare:
        if (!m_dbServerName.equals(rhs.m_dbServerName))
            return false;
        if (m_dbType != rhs.m_dbType)
            return false;
        if (m_pooledConnections != rhs.m_pooledConnections)
            return false;
        if (m_disableTransactions != rhs.m_disableTransactions)
            return false;
        if (!m_serverGUID.equals(rhs.m_serverGUID))
            return false;
        if (!m_cipher.equals(rhs.m_cipher))
            return false;
        if (!m_repositoryPath.equals(rhs.m_repositoryPath))
            return false;
        if (!m_dbPort.equals(rhs.m_dbPort))
            return false;
        if (!m_dbServiceName.equals(rhs.m_dbServiceName))
            return false;
        if (!m_dbSid.equals(rhs.m_dbSid))
            return false;
        if (!m_dbTNSNames.equals(rhs.m_dbTNSNames))
            return false;
        if (!m_systemLog.equals(rhs.m_systemLog))
            return false;
        if (m_enableDiagnostics != rhs.m_enableDiagnostics)
            return false;
        if (m_logonTimeout != rhs.m_logonTimeout)
            return false;
        if (m_inactivityTimeout != rhs.m_inactivityTimeout)
            return false;
        if (m_reconnectTimeout != rhs.m_reconnectTimeout)
            return false;
        if (m_noTimeoutNamedLicenses != rhs.m_noTimeoutNamedLicenses)
            return false;
        if (!m_vaultDirectory.equals(rhs.m_vaultDirectory))
            return false;
        if (!m_cacheDirectory.equals(rhs.m_cacheDirectory))
            return false;
        if (!m_archiveDirectory.equals(rhs.m_archiveDirectory))
            return false;
        if (!m_multiPartDirectory.equals(rhs.m_multiPartDirectory))
            return false;
        if (m_lockTimeout != rhs.m_lockTimeout)
            return false;
        if (m_cacheMax != rhs.m_cacheMax)
            return false;
        if (m_cacheRefreshInterval != rhs.m_cacheRefreshInterval)
            return false;
        if (m_syncAutoPurgeDays != rhs.m_syncAutoPurgeDays)
            return false;
        if (m_verifyDB != rhs.m_verifyDB)
            return false;
        if (m_autoRecovery != rhs.m_autoRecovery)
            return false;
        if (m_stopServerOnErrors != rhs.m_stopServerOnErrors)
            return false;
        if (m_foreignRefreshRate != rhs.m_foreignRefreshRate)
            return false;
        if (!m_attachmentDirectory.equals(rhs.m_attachmentDirectory))
            return false;
        if (m_enableMail != rhs.m_enableMail)
            return false;
        if (!m_smtpAddress.equals(rhs.m_smtpAddress))
            return false;
        if (m_smtpPort != rhs.m_smtpPort)
            return false;
        if (m_NotifyBy != rhs.m_NotifyBy)
            return false;
        if (m_NotifyEmailFormat != rhs.m_NotifyEmailFormat)
            return false;
        if (m_enableAudit != rhs.m_enableAudit)
            return false;
        if (m_auditAutoPurgeDays != rhs.m_auditAutoPurgeDays)
            return false;
        if (m_webLogging != rhs.m_webLogging)
            return false;
        if (m_webLogginBrief != rhs.m_webLogginBrief)
            return false;
        if (!m_webLoggingFile.equals(rhs.m_webLoggingFile))
            return false;
        if (m_bDirectoryEnabled != rhs.m_bDirectoryEnabled)
            return false;
        if (!m_directoryUrl.equals(rhs.m_directoryUrl))
            return false;
        if (m_directoryPort != rhs.m_directoryPort)
            return false;
        if (m_supportsNamedOptions != rhs.m_supportsNamedOptions)
            return false;
        if (m_bNamedOptionsModified != rhs.m_bNamedOptionsModified)
            return false;

        // A reference comparison is enough here. The constructor is private, so only the three
        // static instances exist, and fromID returns those same instances.
        if (m_directoryServiceSecurityType != rhs.m_directoryServiceSecurityType)
            return false;

        if (m_protocolIDs.length != rhs.m_protocolIDs.length)
            return false;
        for (int x = 0; x < m_protocolIDs.length; x++)
        {
            if (m_protocolIDs[x] != rhs.m_protocolIDs[x])
                return false;
        }
        if (m_ids.length != rhs.m_ids.length)
            return false;
        for (int x = 0; x < m_ids.length; x++)
        {
            if (m_ids[x] != rhs.m_ids[x])
                return false;
        }
        if (m_ranges.length != rhs.m_ranges.length)
            return false;
        for (int x = 0; x < m_ranges.length; x++)
        {
            if (!m_ranges[x].equals(rhs.m_ranges[x]))
                return false;
        }
        // Hashtable.equals compares keys and values and ignores insertion order.
        if (!m_endpoints.equals(rhs.m_endpoints))
            return false;
        if (!m_enabled.equals(rhs.m_enabled))
            return false;
        // If one side has loaded its named options and the other still has an empty table, they
        // compare unequal even when the server values match.
        if (!m_namedOptions.equals(rhs.m_namedOptions))
            return false;

        return true;
    }

    /**
     * Get the type of RDBMS that will be used in this server configuration.
     * Requires that the saved server configuration is retrieved again before
     * using the value with SDK API's.
     * 
     * @return This server configuration's DatabaseType.
     */
    public DatabaseType getDBType()
    {
        ensureInitialized();
        // Null for any ID not in ALL, including 0, which is the constructor default and what
        // setDBType(null) stores.
        return DatabaseType.fromID(m_dbType);
    }

    /**
     * Set the type of RDBMS that this server configuration should use. Requires
     * issuing a save command before the change is propagated to the server.
     * 
     * @param type
     *            The RDBMS that is used, or null for an unknown RDBMS.
     */
    public void setDBType(DatabaseType type)
    {
        ensureInitialized();
        // Null is stored as UNKNOWN's ID, 0. getDBType then returns null, because fromID searches
        // ALL, which leaves out UNKNOWN.
        if(type == null) {
            m_dbType = DatabaseType.UNKNOWN.getID();
        }
        else {
            m_dbType = type.getID();
        }
    }

    /**
     * Get the name of the database server that CylaVan uses for a repository
     * schema. Requires that the saved server configuration is retrieved again
     * before using the value with SDK API's.
     * 
     * @return A String that contains the database server name.
     */
    public String getDBServerName()
    {
        ensureInitialized();
        return m_dbServerName;
    }

    /**
     * Set the name of the database server that CylaVan uses for a repository
     * schema. Requires issuing a save command before the change is propagated
     * to the server.
     *
     * @param dbServerName
     *            A String that contains the database server name.
     */
    public void setDBServerName(String dbServerName)
    {
        ensureInitialized();
        m_dbServerName = dbServerName;
    }

    /**
     * Gets the quantity of extra database connections to use for increased
     * database performance. Requires that the saved server configuration is
     * retrieved again before using the value with SDK API's.
     * 
     * @return Returns the number of extra database connections to use.
     */
    public int getDBPooledConnections()
    {
        ensureInitialized();
        return m_pooledConnections;
    }

    /**
     * Sets the quantity of extra database connections to use for increased
     * database performance. Requires issuing a save command before the change
     * is propagated to the server.
     * 
     * @param pooledConnections
     *            The number of extra database connections to use.
     */
    public void setDBPooledConnections(int pooledConnections)
    {
        ensureInitialized();
        m_pooledConnections = pooledConnections;
    }

    /**
     * Gets whether or not to use transactions for data modifications. These
     * transactions allow automatic rollbacks if a disconnection occurs while an
     * update is in progress. Requires that the saved server configuration is
     * retrieved again before using the value with SDK API's.
     * 
     * @return true if transactions should be used; otherwise false.
     */
    public boolean getDBTransactionsEnabled()
    {
        ensureInitialized();
        // Stored inverted, as m_disableTransactions, which is the field sent on the wire. The
        // getter and the setter both negate it.
        return !m_disableTransactions;
    }

    /**
     * Sets whether or not to use transactions for data modifications. These
     * transactions allow automatic rollbacks if a disconnection occurs while an
     * update is in progress. Requires issuing a save command before the change
     * is propagated to the server.
     * 
     * @param enabled
     *            true if transactions should be used; otherwise false.
     */
    public void setDBTransactionsEnabled(boolean enabled)
    {
        ensureInitialized();
        m_disableTransactions = !enabled;
    }

    /**
     * Gets the GUID for this CylaVan server. Requires that the saved server
     * configuration is retrieved again before using the value with SDK API's.
     * 
     * @return A String that contains a GUID.
     */
    public String getServerGUID()
    {
        ensureInitialized();
        return m_serverGUID;
    }

    /**
     * Sets the GUID for this CylaVan server. Requires issuing a save command
     * before the change is propagated to the server.
     * 
     * @param serverGUID
     *            A string that contains the GUID to set.
     */
    public void setServerGUID(String serverGUID)
    {
        ensureInitialized();
        m_serverGUID = serverGUID;
    }

    /**
     * Gets the cipher key for use with CylaVan servers. Requires that the
     * saved server configuration is retrieved again before using the value with
     * SDK API's.
     * 
     * @return A String that contains the cipher key.
     */
    public String getCipher()
    {
        ensureInitialized();
        return m_cipher;
    }

    /**
     * Sets the cipher key for use with CylaVan servers. Requires issuing a
     * save command before the change is propagated to the server.
     * 
     * @param cipher
     *            A String that contains the cipher key.
     */
    public void setCipher(String cipher)
    {
        ensureInitialized();
        m_cipher = cipher;
    }

    /**
     * Gets the full path and name of the system log file. This file stores
     * system event information. Requires that the saved server configuration is
     * retrieved again before using the value with SDK API's.
     * 
     * @return A String that contains the full path to the system log file.
     */
    public String getLogFile()
    {
        ensureInitialized();
        return m_systemLog;
    }

    /**
     * Sets the full path and name of the system log file. This file stores
     * system event information. Requires issuing a save command before the
     * change is propagated to the server.
     * 
     * @param systemLog
     *            A String that contains the full path to the system log file.
     */
    public void setLogFile(String systemLog)
    {
        ensureInitialized();
        m_systemLog = systemLog;
    }

    /**
     * Get the name or location of the real network repository. Requires that
     * the saved server configuration is retrieved again before using the value
     * with SDK API's.
     * 
     * @return A valid path as a String.
     */
    public String getRepositoryPath()
    {
        ensureInitialized();
        return m_repositoryPath;
    }

    /**
     * Sets the name or location of the real network repository. Requires
     * issuing a save command before the change is propagated to the server.
     * 
     * @param repositoryPath
     *            A String that contains the location of the network repository
     *            to set.
     */
    public void setRepositoryPath(String repositoryPath)
    {
        ensureInitialized();
        m_repositoryPath = repositoryPath;
    }

    /**
     * Gets the port to use when connecting to the database. Requires that the
     * saved server configuration is retrieved again before using the value with
     * SDK API's.
     * 
     * @return A String containing the port to use when connecting to the
     *         database.
     */
    public String getDBPort()
    {
        ensureInitialized();
        return m_dbPort;
    }

    /**
     * Sets the port to use when connecting to the database. Requires issuing a
     * save command before the change is propagated to the server.
     * 
     * @param dbPort
     *            A String containing the port to use when connecting to the
     *            database.
     */
    public void setDBPort(String dbPort)
    {
        ensureInitialized();
        m_dbPort = dbPort;
    }

    /**
     * Gets the database service name to use when connecting to the database.
     * Requires that the saved server configuration is retrieved again before
     * using the value with SDK API's. This is used only by Oracle databases.
     * 
     * @return A String containing the service name to use when connecting to
     *         the database.
     */
    public String getDBServiceName()
    {
        ensureInitialized();
        return m_dbServiceName;
    }

    /**
     * Sets the service name to use when connecting to the database. Requires
     * issuing a save command before the change is propagated to the server.
     * This is used only by Oracle databases.
     * 
     * @param dbServiceName
     *            A String containing the service name to use when connecting to
     *            the database.
     */
    public void setDBServiceName(String dbServiceName)
    {
        ensureInitialized();
        m_dbServiceName = dbServiceName;
    }

    /**
     * Gets the system identifier of the database to use when connecting to the
     * database. Requires that the saved server configuration is retrieved again
     * before using the value with SDK API's. This is used only by Oracle
     * databases.
     * 
     * @return A String containing the sid to use when connecting to the
     *         database.
     */
    public String getDBSid()
    {
        ensureInitialized();
        return m_dbSid;
    }

    /**
     * Gets the TNSNAMES.ORA file string that informs the CylaVan server how to
     * connect to the Oracle repository database. Requires that the server
     * configuration is retrieved again before using the value with SDK API's.
     * This is used only by Oracle databases.
     *
     * @return The String that contains the TNSNAMES.ORA string.
     * @see #setTNSNames(String)
     */
    public String getTNSNames()
    {
        ensureInitialized();
        return m_dbTNSNames;
    }

    /**
     * Sets the system identifier to use when connecting to the database.
     * Requires issuing a save command before the change is propagated to the
     * server. This is used only by Oracle databases.
     * 
     * @param dbSid
     *            A String containing the sid to use when connecting to the
     *            database.
     */
    public void setDBSid(String dbSid)
    {
        ensureInitialized();
        m_dbSid = dbSid;
    }

    /**
     * Sets the TNSNAMES.ORA file string that informs the CylaVan server how to
     * connect to the Oracle repository database. Requires issuing a save
     * command before the change is propagated to the server. This is used only
     * by Oracle databases.
     * 
     * @param dbTNSNames
     *            A String containing the TNSNAMES.ORA string.
     * @see #getTNSNames()
     */
    public void setTNSNames(String dbTNSNames)
    {
        ensureInitialized();
        m_dbTNSNames = dbTNSNames;
    }

    /**
     * Gets the setting for collecting advanced diagnostic information. Requires
     * that the saved server configuration is retrieved again before using the
     * value with SDK API's.
     * 
     * @return true if diagnostic information should be collected; otherwise
     *         false.
     */
    public boolean getEnableDiagnostics()
    {
        ensureInitialized();
        return m_enableDiagnostics;
    }

    /**
     * Sets the setting to control the collection of diagnostic information.
     * Requires issuing a save command before the change is propagated to the
     * server.
     * 
     * @param val
     *            Set this parameter to false to avoid collecting advanced
     *            diagnostic information; otherwise true.
     */
    public void setEnableDiagnostics(boolean val)
    {
        ensureInitialized();
        m_enableDiagnostics = val;
    }

    /**
     * Gets the timeout for logging in to the repository. Requires that the
     * saved server configuration is retrieved again before using the value with
     * SDK API's.
     * 
     * @return The integer number of seconds to wait before a logon times out.
     */
    public int getLogonTimeout()
    {
        ensureInitialized();
        return m_logonTimeout;
    }

    /**
     * Sets the timeout for logging in to the repository. Requires issuing a
     * save command before the change is propagated to the server.
     * 
     * @param timeout
     *            The integer number of seconds to wait before a logon times
     *            out.
     */
    public void setLogonTimeout(int timeout)
    {
        ensureInitialized();
        m_logonTimeout = timeout;
    }

    /**
     * Gets the maximum idle time that clients and the server can remain
     * connected before they are automatically disconnected. Requires that the
     * saved server configuration is retrieved again before using the value with
     * SDK API's.
     * 
     * @return The integer number of minutes to wait before a client-server
     *         connection is disconnected due to inactivity. 0 means there is
     *         no inactivity timeout.
     */
    public int getInactivityTimeout()
    {
        ensureInitialized();
        return m_inactivityTimeout;
    }

    /**
     * Sets the maximum idle time that clients and the server can remain
     * connected before they are automatically disconnected. Requires issuing a
     * save command before the change is propagated to the server.
     * 
     * @param timeout
     *            The integer number of minutes to wait, before a client-server
     *            connection is disconnected due to inactivity. 0 means there is
     *            no inactivity timeout.
     */
    public void setInactivityTimeout(int timeout)
    {
        ensureInitialized();
        m_inactivityTimeout = timeout;
    }

    /**
     * Gets the amount of time that CylaVan waits to regain a lost connection.
     * Setting the time limit to 0 means CylaVan will not try to reconnect.
     * Requires that the saved server configuration is retrieved again before
     * using the value with SDK API's.
     * 
     * @return The time limit in minutes.
     */
    public int getReconnectTimeout()
    {
        ensureInitialized();
        return m_reconnectTimeout;
    }

    /**
     * Indicates whether mixed end-of-line characters in text files should be
     * considered binary content.
     */
    boolean treatMixedEOLFileContentAsBinary()
    {
        // The result is cached after the first call. Later changes to either option source are not
        // seen by this instance.
        if (m_mixedEOL == null)
        {
            try
            {
                String option = null;
                // Login configuration options take precedence over named options. The login value
                // is an integer, so it is turned into text and both sources are tested against
                // S_ONE.
                Hashtable cfgOptions = m_server.getLoginCfgOptions();
                if (cfgOptions != null && cfgOptions.containsKey(MIXED_EOL))
                {
                    option = Integer.toString(((Variant)cfgOptions
                            .get(MIXED_EOL)).getInt());
                }
                else if (m_supportsNamedOptions)
                {
                    ensureInitialized();
                    option = (String) getNamedOptions().get(MIXED_EOL);
                }
                // Any value other than "1", including an absent option (null), gives false.
                m_mixedEOL = S_ONE.equals(option) ? Boolean.TRUE
                        : Boolean.FALSE;
            }
            catch (ServerException x)
            {
                // A security error means the caller may not read the option, so the answer is
                // false and it is cached. Any other server error propagates and leaves the cache
                // unset, so the next call tries again.
                String errorClass = x.getClassName();
                if (errorClass.equals("CStSecurityException")) //$NON-NLS-1$
                {
                    m_mixedEOL = Boolean.FALSE;
                }
                else
                    throw x;
            }
        }

        return m_mixedEOL.booleanValue();
    }

    /**
     * Sets the amount of time that CylaVan waits to regain a lost connection.
     * Setting the time limit to 0 means CylaVan will not try to reconnect.
     * Requires issuing a save command before the change is propagated to the
     * server.
     * 
     * @param timeout
     *            The time limit in minutes.
     */
    public void setReconnectTimeout(int timeout)
    {
        ensureInitialized();
        m_reconnectTimeout = timeout;
    }

    /**
     * Get whether or not the server throws away and reissues named-user licenses
     * if users leave them unused. Requires that the saved server configuration
     * is retrieved again before using the value with SDK API's.
     * 
     * @return true if named user licenses do not timeout; otherwise false
     */
    public boolean getNoTimeoutNamedLicenses()
    {
        ensureInitialized();
        return m_noTimeoutNamedLicenses;
    }

    /**
     * Sets whether or not the server throws away and reissues named-user
     * licenses if users leave them unused. Requires issuing a save command
     * before the change is propagated to the server.
     * 
     * @param noTimeout
     *            true prevents named user licenses from being thrown away;
     *            otherwise false.
     */
    public void setNoTimeoutNamedLicenses(boolean noTimeout)
    {
        ensureInitialized();
        m_noTimeoutNamedLicenses = noTimeout;
    }

    /**
     * Gets the full path of the vault file. Requires that the saved server
     * configuration is retrieved again before using the value with SDK API's.
     * 
     * @return A String that contains the full path for the vault file.
     */
    public String getVaultDirectory()
    {
        ensureInitialized();
        return m_vaultDirectory;
    }

    /**
     * Sets the full path of the vault file.
     * <p>
     * Requires issuing a save command before the change is propagated to the
     * server.
     * </p>
     * 
     * @param vaultDirectory
     *            A String that contains the full path for the vault file.
     */
    public void setVaultDirectory(String vaultDirectory)
    {
        ensureInitialized();
        m_vaultDirectory = vaultDirectory;
    }

    /**
     * Gets the full path of the vault cache directory. Requires that the saved
     * server configuration is retrieved again before using the value with SDK
     * API's.
     * 
     * @return A String that contains the full path of the vault cache directory
     */
    public String getCacheDirectory()
    {
        ensureInitialized();
        return m_cacheDirectory;
    }

    /**
     * Sets the full path of the vault cache directory. Requires issuing a save
     * command before the change is propagated to the server.
     * 
     * @param vaultCacheDirectory
     *            A String that contains the full path of the vault cache
     *            directory
     */
    public void setCacheDirectory(String vaultCacheDirectory)
    {
        ensureInitialized();
        m_cacheDirectory = vaultCacheDirectory;
    }

    /**
     * Gets the full path of the vault archive directory. Requires that the
     * saved server configuration is retrieved again before using the value
     * with SDK API's.
     * 
     * @return A String that contains the full path of the vault archive
     *         directory
     */
    public String getArchiveDirectory()
    {
        ensureInitialized();
        return m_archiveDirectory;
    }

    public void setArchiveDirectory(String vaultArchiveDirectory)
    {
        ensureInitialized();
        m_archiveDirectory = vaultArchiveDirectory;
    }

    public String getMultiPartDirectory()
    {
        ensureInitialized();
        return m_multiPartDirectory;
    }

    /**
     * Sets the full path of the vault multi-part directory. Requires issuing a
     * save command before the change is propagated to the server.
     * 
     * @param multiPartDirectory
     *            A String that contains the full path of the vault multi-part
     *            directory
     */
    public void setMultiPartDirectory(String multiPartDirectory)
    {
        ensureInitialized();
        m_multiPartDirectory = multiPartDirectory;
    }

    /**
     * Gets the maximum length of time that archives can be locked. Requires
     * that the saved server configuration is retrieved again before using the
     * value with SDK API's.
     * 
     * @return The integer number of minutes that an archive can be locked.
     */
    public int getVaultLockTimeLimit()
    {
        ensureInitialized();
        return m_lockTimeout;
    }

    /**
     * Sets the maximum length of time that archives can be locked. Requires
     * issuing a save command before the change is propagated to the server.
     * 
     * @param timeLimit
     *            The integer number of minutes that an archive can be locked.
     */
    public void setVaultLockTimeLimit(int timeLimit)
    {
        ensureInitialized();
        m_lockTimeout = timeLimit;
    }

    /**
     * Gets the vault cache maximum size in megabytes. Requires that the saved
     * server configuration is retrieved again before using the value with SDK
     * API's.
     * 
     * @return The integer number of megabytes (MB) that the vault cache can
     *         contain.
     */
    public int getVaultCacheMaxSize()
    {
        ensureInitialized();
        return m_cacheMax;
    }

    /**
     * Sets the vault cache maximum size in megabytes. Requires issuing a save
     * command before the change is propagated to the server.
     * 
     * @param cacheMax
     *            The integer number of megabytes (MB) that the vault cache can
     *            contain.
     */
    public void setVaultCacheMaxSize(int cacheMax)
    {
        ensureInitialized();
        m_cacheMax = cacheMax;
    }

    /**
     * Gets the vault cache refresh schedule in minutes. Requires that the saved
     * server configuration is retrieved again before using the value with SDK
     * API's.
     * 
     * @return The integer number of minutes between cache refreshes.
     */
    public int getVaultCacheRefreshInterval()
    {
        ensureInitialized();
        return m_cacheRefreshInterval;
    }

    /**
     * Sets the vault cache refresh schedule in minutes. Requires issuing a save
     * command before the change is propagated to the server.
     * 
     * @param refreshInterval
     *            The integer number of minutes between cache refreshes.
     */
    public void setVaultCacheRefreshInterval(int refreshInterval)
    {
        ensureInitialized();
        m_cacheRefreshInterval = refreshInterval;
    }

    /**
     * Gets the maximum age of file status entries, in days. Requires that the
     * saved server configuration is retrieved again before using the value with
     * SDK API's.
     * 
     * @return The integer number of days.
     */
    public int getFileStatusAutoPurgeDays()
    {
        ensureInitialized();
        return m_syncAutoPurgeDays;
    }

    /**
     * Sets the maximum age of file status entries, in days. Requires issuing a
     * save command before the change is propagated to the server.
     * 
     * @param syncAutoPurgeDays
     *            The integer number of days.
     */
    public void setFileStatusAutoPurgeDays(int syncAutoPurgeDays)
    {
        ensureInitialized();
        m_syncAutoPurgeDays = syncAutoPurgeDays;
    }

    /**
     * Gets whether or not the repository database should be verified on
     * startup. Requires that the saved server configuration is retrieved again
     * before using the value with SDK API's.
     * 
     * @return true if the repository database should be verified; otherwise
     *         false.
     */
    public boolean getDBVerifyOnStartup()
    {
        ensureInitialized();
        return m_verifyDB;
    }

    /**
     * Sets whether or not the repository database should be verified on
     * startup. Requires issuing a save command before the change is propagated
     * to the server.
     * 
     * @param verifyDB
     *            true to verify the repository database on startup; otherwise
     *            false.
     */
    public void setDBVerifyOnStartup(boolean verifyDB)
    {
        ensureInitialized();
        m_verifyDB = verifyDB;
    }

    /**
     * Gets a value determining whether CylaVan server will run automated
     * recovery on the database at startup. Requires that the saved server
     * configuration is retrieved again before using the value with SDK API's.
     * 
     * @return true if the database is automatically recovered at startup;
     *         otherwise false.
     */
    public boolean getDBAutoRecovery()
    {
        ensureInitialized();
        return m_autoRecovery;
    }

    /**
     * Sets a value determining whether CylaVan server will run automated
     * recovery on the database at startup. Requires issuing a save command
     * before the change is propagated to the server.
     * 
     * @param autoRecover
     *            true causes the database to be automatically recovered at
     *            startup; otherwise false.
     */
    public void setDBAutoRecovery(boolean autoRecover)
    {
        ensureInitialized();
        m_autoRecovery = autoRecover;
    }

    /**
     * Get whether CylaVan Server will shut down if it encounters errors.
     * Requires that the saved server configuration is retrieved again before
     * using the value with SDK API's.
     * 
     * @return true if CylaVan will shut down on an error; otherwise false.
     */
    public boolean getStopServerOnErrors()
    {
        ensureInitialized();
        return m_stopServerOnErrors;
    }

    /**
     * Set whether CylaVan Server will shut down if it encounters errors.
     * Requires issuing a save command before the change is propagated to the
     * server.
     * 
     * @param val
     *            true causes CylaVan to shut down on error; otherwise false.
     */
    public void setStopServerOnErrors(boolean val)
    {
        ensureInitialized();
        m_stopServerOnErrors = val;
    }

    /**
     * Get the full path of the CylaVan attachment vault directory. Requires
     * that the saved server configuration is retrieved again before using the
     * value with SDK API's.
     * 
     * @return A String that contains the full path to the vault directory.
     */
    public String getAttachmentDirectory()
    {
        ensureInitialized();
        return m_attachmentDirectory;
    }

    /**
     * Set the full path of the CylaVan attachment vault directory. Requires
     * issuing a save command before the change is propagated to the server.
     * 
     * @param attachmentDirectory
     *            A String that contains the full path to the vault directory.
     */
    public void setAttachmentDirectory(String attachmentDirectory)
    {
        ensureInitialized();
        m_attachmentDirectory = attachmentDirectory;
    }

    /**
     * Gets whether or not notification email should be enabled. Requires that
     * the saved server configuration is retrieved again before using the value
     * with SDK API's.
     * 
     * @return true if notification email should be enabled; otherwise false.
     */
    public boolean getMailEnabled()
    {
        ensureInitialized();
        return m_enableMail;
    }

    /**
     * Sets whether or not notification email should be enabled. Requires
     * issuing a save command before the change is propagated to the server.
     * 
     * @param enableMail
     *            true enables notification email; otherwise false.
     */
    public void setMailEnabled(boolean enableMail)
    {
        ensureInitialized();
        m_enableMail = enableMail;
    }

    /**
     * Gets the email address used for server notifications.
     * 
     * Requires that the saved server configuration is retrieved again before
     * using the value with SDK API's.
     * 
     * @return The String that contains the email address reserved for system
     *         notification email.
     */
    public String getSMTPAddress()
    {
        ensureInitialized();
        return m_smtpAddress;
    }

    /**
     * Sets the email address used for server notifications.
     * <p>
     * Requires issuing a save command before the change is propagated to the
     * server.
     * </p>
     * 
     * @param notifyAddress
     *            The String that contains the email address reserved for system
     *            notification email.
     */
    public void setSMTPAddress(String notifyAddress)
    {
        ensureInitialized();
        m_smtpAddress = notifyAddress;
    }

    public String getSMTPHostName()
    {
        ensureInitialized();
        // Null for servers below revision 1.158, because readGuts leaves the SMTP fields
        // unassigned there.
        return m_smtpHostName;
    }

    public void setSMTPHostName(String hostName)
    {
        // The release check runs before ensureInitialized, so an older server fails without a
        // configuration fetch. The same order is kept in every SMTP setter.
        m_server.getSupportedFeatures().verifyIsRelease151Server();
        ensureInitialized();
        m_smtpHostName = hostName;
    }

    public String getSMTPCertificateName()
    {
        ensureInitialized();
        return m_smtpCertificateName;
    }

    public void setSMTPCertificateName(String certificateName)
    {
        m_server.getSupportedFeatures().verifyIsRelease151Server();
        ensureInitialized();
        m_smtpCertificateName = certificateName;
    }

    public String getSMTPLoginName()
    {
        ensureInitialized();
        return m_smtpLoginName;
    }

    public void setSMTPLoginName(String loginName)
    {
        m_server.getSupportedFeatures().verifyIsRelease151Server();
        ensureInitialized();
        m_smtpLoginName = loginName;
    }

    public void setSMTPPassword(String password)
    {
        m_server.getSupportedFeatures().verifyIsRelease151Server();
        ensureInitialized();
        // Only the mangled bytes are kept. The plain text is not stored, and no getter returns the
        // password.
        m_smtpPassword = User.User_Data.manglePassword(password);
    }

    /**
     * Gets the security type to use for communication with the SMTP server.
     * Requires that the saved server configuration is retrieved again before
     * using the value with SDK API's.
     *
     * @return the SMTP security type
     */
    public DirectoryServiceSecurityType getSMTPSecurityType()
    {
        ensureInitialized();
        return m_smtpSecurityType;
    }

    /**
     * Sets the security type to use for communication with the SMTP server.
     * Requires issuing a save command before the change is propagated to the
     * server.
     * 
     * @param internetSecurityType
     */
    public void setSMTPSecurityType(DirectoryServiceSecurityType internetSecurityType)
    {
        m_server.getSupportedFeatures().verifyIsRelease151Server();
        ensureInitialized();
        m_smtpSecurityType = internetSecurityType;
    }

    /**
     * Gets the port number on the email server that receives outbound email.
     * Requires that the saved server configuration is retrieved again before
     * using the value with SDK API's.
     * 
     * @return Returns the smtp port.
     */
    public int getSMTPPort()
    {
        ensureInitialized();
        return m_smtpPort;
    }

    /**
     * Sets the port number on the email server that receives outbound email.
     * 
     * @param smtpPort
     *            The port to set.
     */
    public void setSMTPPort(int smtpPort)
    {
        ensureInitialized();
        m_smtpPort = smtpPort;
    }

    /**
     * Gets the default notification setting that the CylaVan server will use
     * to notify clients of state changes. Requires that the saved server
     * configuration is retrieved again before using the value with SDK API's.
     * 
     * @return The NotificationType.
     */
    public NotificationType getNotifyBy()
    {
        ensureInitialized();
        return NotificationType.fromID(m_NotifyBy);
    }

    /**
     * Sets the default notification setting that the CylaVan server will use
     * to notify clients of state changes. Requires issuing a save command
     * before the change is propagated to the server.
     * 
     * @param notifyBy
     *            The NotificationType.
     */
    public void setNotifyBy(NotificationType notifyBy)
    {
        // A null argument is rejected before any fetch.
        Assert.argNotNull(notifyBy, "method"); //$NON-NLS-1$
        ensureInitialized();
        m_NotifyBy = notifyBy.getID();
    }

    /**
     * Gets whether or not directory services are enabled. Requires that the
     * saved server configuration is retrieved again before using the value with
     * SDK API's.
     * 
     * @return true if directory services are enabled; otherwise false.
     */
    public boolean getDirectoryServiceEnabled()
    {
        ensureInitialized();
        return m_bDirectoryEnabled;
    }

    /**
     * Sets whether or not directory services are enabled. Requires issuing a
     * save command before the change is propagated to the server.
     * 
     * @param val
     *            true to enable directory services; otherwise false.
     */
    public void setDirectoryServiceEnabled(boolean val)
    {
        ensureInitialized();
        m_bDirectoryEnabled = val;
    }

    /**
     * Gets the directory service host that CylaVan server will use to test
     * user logins. Requires that the saved server configuration is retrieved
     * again before using the value with SDK API's.
     * 
     * @return The directory service host.
     */
    public String getDirectoryServiceHost()
    {
        ensureInitialized();
        return m_directoryUrl;
    }

    /**
     * Sets the directory service host that CylaVan server will use to test
     * user logins. Requires issuing a save command before the change is
     * propagated to the server.
     * 
     * @param host
     *            The directory service host.
     */
    public void setDirectoryServiceHost(String host)
    {
        ensureInitialized();
        m_directoryUrl = host;
    }

    /**
     * Gets the port on which the directory service listens for connections.
     * Requires that the saved server configuration is retrieved again before
     * using the value with SDK API's.
     * 
     * @return The integer port number.
     */
    public int getDirectoryServicePort()
    {
        ensureInitialized();
        return m_directoryPort;
    }

    /**
     * Sets the port number on which the directory service listens for
     * connections. Requires issuing a save command before the change is
     * propagated to the server.
     * 
     * @param port
     *            The port number.
     */
    public void setDirectoryServicePort(int port)
    {
        ensureInitialized();
        m_directoryPort = port;
    }

    /**
     * Gets the SecurityType that indicates whether logins to the directory
     * service will use an encrypted channel. Requires that the saved server
     * configuration is retrieved again before using the value with SDK API's.
     * 
     * @return SecurityType
     */
    public DirectoryServiceSecurityType getDirectoryServiceSecurityType()
    {
        ensureInitialized();
        return m_directoryServiceSecurityType;
    }

    /**
     * Sets the SecurityType that indicates whether logins to the directory
     * service will use an encrypted channel. Requires issuing a save command
     * before the change is propagated to the server.
     * 
     * @param securityType
     */
    public void setUsingSecureDirectoryService(DirectoryServiceSecurityType securityType)
    {
        ensureInitialized();
        // No validation is done here. The value must not be null, because writeGuts calls a method
        // on it.
        m_directoryServiceSecurityType = securityType;
    }

    /**
     * Gets a value determining whether CylaVan Server maintains an audit
     * trail. Requires that the saved server configuration is retrieved again
     * before using the value with SDK API's.
     * 
     * @return true to save CylaVan audit entries; otherwise false.
     */
    public boolean getAuditsEnabled()
    {
        ensureInitialized();
        return m_enableAudit;
    }

    /**
     * Sets a value determining whether CylaVan Server maintains an audit
     * trail. Requires issuing a save command before the change is propagated
     * to the server.
     * 
     * @param val
     *            true to save CylaVan audit entries; otherwise false.
     */
    public void setAuditsEnabled(boolean val)
    {
        ensureInitialized();
        m_enableAudit = val;
    }

    /**
     * Gets the maximum age of audit entries, in days. Requires that the saved
     * server configuration is retrieved again before using the value with SDK
     * API's.
     * 
     * @return The integer number of days since an audit entry was created.
     */
    public int getAuditsAutoPurgeDays()
    {
        ensureInitialized();
        return m_auditAutoPurgeDays;
    }

    /**
     * Sets the maximum age of audit entries, in days. Requires issuing a save
     * command before the change is propagated to the server.
     * 
     * @param days
     *            The integer number of days since an audit entry was created.
     */
    public void setAuditsAutoPurgeDays(int days)
    {
        ensureInitialized();
        m_auditAutoPurgeDays = days;
    }

    /**
     * Sets the status of a protocol.
     * 
     * @param protocolId
     *            Type of protocol with its new status.
     * @param enabled
     *            Status of the protocol.
     */
    public void setEnabled(int protocolId, boolean enabled)
    {
        ensureInitialized();
        ensureAvailable(protocolId);
        // The value is stored as the Boolean from Variant.toBoolean. getEnabled and writeGuts cast
        // entries back to Boolean.
        m_enabled.put(new Integer(protocolId), Variant.toBoolean(enabled));
    }

    /**
     * Gets the status of a protocol.
     * 
     * @param protocolId
     *            Type of protocol with its status for checking.
     * @return Current status of the requested protocol.
     * @see #setEnabled(int, boolean)
     */
    public boolean getEnabled(int protocolId)
    {
        ensureInitialized();
        ensureAvailable(protocolId);
        // An entry exists for every available ID, because readGuts fills m_ids and m_enabled
        // together.
        return ((Boolean)m_enabled.get(new Integer(protocolId))).booleanValue();
    }

    /**
     * Sets the value of a communication endpoint.
     * 
     * @param protocolId
     *            Type of protocol with its new communication endpoint.
     * @param endPoint
     *            Communication endpoint as string.
     */
    public void setEndPoint(int protocolId, String endPoint)
    {
        ensureInitialized();
        ensureAvailable(protocolId);
        // Only IDs already in m_ids are accepted, so the endpoint table never gains an ID that
        // writeGuts would skip.
        m_endpoints.put(new Integer(protocolId), endPoint);
    }

    /**
     * Gets the value of a communication endpoint.
     * 
     * @param protocolId
     *            Type of protocol with its communication endpoint for checking.
     * @return Current communication endpoint of the requested protocol.
     * @see #setEndPoint(int, String)
     */
    public String getEndPoint(int protocolId)
    {
        ensureInitialized();
        ensureAvailable(protocolId);
        return (String)m_endpoints.get(new Integer(protocolId));
    }

    /**
     * Linear scan of the protocol IDs the server reported; triggers the fetch if needed.
     */
    public boolean isProtocolAvailable(int protocolId)
    {
        ensureInitialized();
        for (int x = 0; x < m_ids.length; x++)
        {
            if (m_ids[x] == protocolId)
                return true;
        }
        return false;
    }

    /**
     * A range check only. It does not say whether the server offers the protocol.
     */
    static boolean isValidProtocol(int protocolId)
    {
        return protocolId >= FIRST_PROTOCOL && protocolId <= LAST_PROTOCOL;
    }

    /**
     * Two separate checks. An ID outside FIRST_PROTOCOL..LAST_PROTOCOL (only 6 at present) raises
     * INVALID_PROTOCOL. A valid ID that the server did not list in m_ids raises
     * PROTOCOL_NOT_AVAILABLE.
     */
    private void ensureAvailable(int protocolId)
    {
        if (isValidProtocol(protocolId))
        {
            if (!isProtocolAvailable(protocolId))
            {
                throw new IllegalArgumentException(Res.formatKey("PROTOCOL_NOT_AVAILABLE_FMT", new Object[] { new Integer( //$NON-NLS-1$
                        protocolId) }));
            }
        }
        else
        {
            throw new IllegalArgumentException(Res.formatKey("INVALID_PROTOCOL_FMT", //$NON-NLS-1$
                    new Object[] { new Integer(protocolId) }));
        }
    }

    /**
     * Get a list setting to control encryption requirements for incoming IP
     * addresses. Requires that the saved server configuration is retrieved
     * again before using the value with SDK API's.
     * 
     * @return An array of IP Range Objects.
     */
    public IPRange[] getEncryptionRequirements()
    {
        ensureInitialized();
        // Returns the live array; writing into it changes what writeGuts sends.
        return m_ranges;
    }

    /**
     * Set a list setting to control encryption requirements for incoming IP
     * addresses. Requires issuing a save command before the change is
     * propagated to the server.
     * 
     * @param ranges
     *            An array of IP Range Objects.
     * 
     */
    public void setEncryptionRequirements(IPRange[] ranges)
    {
        ensureInitialized();
        // Null is rejected through Assert.nullArgument. The array is stored as given, not copied,
        // and getEncryptionRequirements returns that same array, so later edits by the caller
        // change this configuration.
        if (ranges == null)
        {
            Assert.nullArgument("IPRange[]"); //$NON-NLS-1$
        }
        m_ranges = ranges;
    }

    /**
     * Decodes the reply to the configuration fetch. Each read must match writeGuts and the
     * server's reply, field for field and in the same order. One missing or swapped read shifts
     * every later value onto the wrong field, and nothing reports it until a type mismatch or the
     * end of the stream.
     */
    protected void readGuts(Command cmd) throws IOException
    {
    	// CmdGetServerConfig.push sent this flag, so the reply holds only these two values. All
    	// other fields keep their constructor defaults, and m_protocolIDs, m_ids and m_ranges stay
    	// empty.
    	if (m_publicParameters)
    	{
    	    m_inactivityTimeout = cmd.readInt();
    		m_createCheckinChangePackage = cmd.readBoolean();
    	}
        else
        {
            m_dbServerName = cmd.readString();
            m_dbType = cmd.readInt();
            m_pooledConnections = cmd.readInt();
            m_disableTransactions = cmd.readBoolean();
            m_serverGUID = cmd.readString();
            m_cipher = cmd.readString();
            m_repositoryPath = cmd.readString();
            m_systemLog = cmd.readString();
            m_enableDiagnostics = cmd.readBoolean();
            m_logonTimeout = cmd.readInt();
            m_inactivityTimeout = cmd.readInt();
            m_reconnectTimeout = cmd.readInt();
            m_noTimeoutNamedLicenses = cmd.readBoolean();
            m_vaultDirectory = cmd.readString();
            m_cacheDirectory = cmd.readString();
            m_archiveDirectory = cmd.readString();
            m_multiPartDirectory = cmd.readString();
            m_lockTimeout = cmd.readInt();
            m_cacheMax = cmd.readInt();
            m_cacheRefreshInterval = cmd.readInt();
            m_syncAutoPurgeDays = cmd.readInt();
            m_verifyDB = cmd.readBoolean();
            m_autoRecovery = cmd.readBoolean();
            m_stopServerOnErrors = cmd.readBoolean();
            m_foreignRefreshRate = cmd.readInt();
            m_attachmentDirectory = cmd.readString();
            m_enableMail = cmd.readBoolean();
            m_smtpAddress = cmd.readString();
            m_smtpPort = cmd.readInt();
            m_enableAudit = cmd.readBoolean();
            m_auditAutoPurgeDays = cmd.readInt();
            m_webLogging = cmd.readBoolean();
            m_webLogginBrief = cmd.readInt();
            m_webLoggingFile = cmd.readString();
            m_NotifyBy = cmd.readInt();
            m_NotifyEmailFormat = cmd.readInt();
            m_bDirectoryEnabled = cmd.readBoolean();
            m_directoryUrl = cmd.readString();
            m_directoryPort = cmd.readInt();

            Server server = cmd.getServer();
            // Computed once because the same revision check decides two things below: how the
            // directory security type is encoded, and whether the SMTP block is present. writeGuts
            // must apply the same check at the same points.
            boolean supportsNewDirectoryServiceSecurityType = SystemRevisionNumbers.equalOrGreater(
                    server.getRevisionLevel(),
                    server.getCommandAPIRevisionLevel(),
                    (short) 100, "1.158"); //$NON-NLS-1$

            // Servers below revision 1.158 send a single boolean: true becomes SSL and false
            // becomes UNSECURE. A TLS setting cannot arrive from such a server.
            if (!supportsNewDirectoryServiceSecurityType)
            {
                if (cmd.readBoolean())
                {
                    m_directoryServiceSecurityType = DirectoryServiceSecurityType.SSL;
                }
                else
                {
                    m_directoryServiceSecurityType = DirectoryServiceSecurityType.UNSECURE;
                }
            }
            else
            {
                // fromID returns null for an ID outside ALL, so this field can be null after the
                // read.
                m_directoryServiceSecurityType = DirectoryServiceSecurityType.fromID(cmd.readInt());
            }

            // Port, service name and SID are in the stream only from revision 1.93 on. With older
            // servers they keep their earlier values, which are EMPTY after construction.
            if (SystemRevisionNumbers.equalOrGreater(server.getRevisionLevel(),
                    server.getCommandAPIRevisionLevel(), (short) 100, "1.93")) //$NON-NLS-1$
            {
                m_dbPort = cmd.readString();
                m_dbServiceName = cmd.readString();
                m_dbSid = cmd.readString();
            }
            // The TNS string is in the stream only from revision 1.137 on. Otherwise m_dbTNSNames
            // keeps its earlier value.
            if (SystemRevisionNumbers.equalOrGreater(server.getRevisionLevel(),
                    server.getCommandAPIRevisionLevel(), (short) 100, "1.137")) //$NON-NLS-1$
            {
                m_dbTNSNames = cmd.readString();
            }
            // The SMTP block uses the same check as the integer security type. No password is read
            // here: m_smtpPassword is set only by setSMTPPassword or by writeGuts. With older
            // servers the four SMTP fields stay null, because the constructor never assigns them.
            if (supportsNewDirectoryServiceSecurityType)
            {
                m_smtpSecurityType = DirectoryServiceSecurityType.fromID(cmd.readInt());
                m_smtpHostName = cmd.readString();
                m_smtpCertificateName = cmd.readString();
                m_smtpLoginName = cmd.readString();
            }

            // The count from the stream sizes the array directly. A count of 0 gives an empty
            // array, not null.
            int count = cmd.readInt();
            m_protocolIDs = new int[count];
            for (int x = 0; x < count; x++)
            {
                m_protocolIDs[x] = cmd.readInt();
            }

            // Both tables are rebuilt from scratch, so protocol IDs missing from this reply do not
            // carry over from an earlier read.
            m_endpoints = new Hashtable();
            m_enabled = new Hashtable();
            count = cmd.readInt();
            m_ids = new int[count];
            // Each entry is an ID, an enabled flag and an endpoint string, in that order. m_ids
            // keeps the wire order, which writeGuts sends back. The two tables are keyed by the
            // same Integer. A repeated ID appears twice in m_ids, while each table keeps the
            // values of its last occurrence.
            for (int x = 0; x < count; x++)
            {
                final int id = cmd.readInt();
                final boolean enabled = cmd.readBoolean();
                final String value = cmd.readString();
                final Integer idKey = new Integer(id);
                m_ids[x] = id;
                m_enabled.put(idKey, Variant.toBoolean(enabled));
                m_endpoints.put(idKey, value);
            }

            count = cmd.readInt();
            m_ranges = new IPRange[count];
            for (int x = 0; x < count; x++)
            {
                m_ranges[x] = IPRange.read(cmd);
            }

            // This is the last field of the full reply. The public branch above reads the same
            // flag, but after the inactivity timeout.
            m_createCheckinChangePackage = cmd.readBoolean();
        }
    }

    /**
     * Encodes the full configuration for a save, with the same order and revision checks as
     * readGuts. There is no public-parameters form: every field is written, including those that
     * were never fetched and still hold constructor defaults.
     */
    protected void writeGuts(Command cmd) throws IOException
    {
        cmd.writeString(m_dbServerName);
        cmd.writeInt(m_dbType);
        cmd.writeInt(m_pooledConnections);
        cmd.writeBoolean(m_disableTransactions);
        cmd.writeString(m_serverGUID);
        cmd.writeString(m_cipher);
        cmd.writeString(m_repositoryPath);
        cmd.writeString(m_systemLog);
        cmd.writeBoolean(m_enableDiagnostics);
        cmd.writeInt(m_logonTimeout);
        cmd.writeInt(m_inactivityTimeout);
        cmd.writeInt(m_reconnectTimeout);
        cmd.writeBoolean(m_noTimeoutNamedLicenses);
        cmd.writeString(m_vaultDirectory);
        cmd.writeString(m_cacheDirectory);
        cmd.writeString(m_archiveDirectory);
        cmd.writeString(m_multiPartDirectory);
        cmd.writeInt(m_lockTimeout);
        cmd.writeInt(m_cacheMax);
        cmd.writeInt(m_cacheRefreshInterval);
        cmd.writeInt(m_syncAutoPurgeDays);
        cmd.writeBoolean(m_verifyDB);
        cmd.writeBoolean(m_autoRecovery);
        cmd.writeBoolean(m_stopServerOnErrors);
        cmd.writeInt(m_foreignRefreshRate);
        cmd.writeString(m_attachmentDirectory);
        cmd.writeBoolean(m_enableMail);
        cmd.writeString(m_smtpAddress);
        cmd.writeInt(m_smtpPort);
        cmd.writeBoolean(m_enableAudit);
        cmd.writeInt(m_auditAutoPurgeDays);
        cmd.writeBoolean(m_webLogging);
        cmd.writeInt(m_webLogginBrief);
        cmd.writeString(m_webLoggingFile);
        cmd.writeInt(m_NotifyBy);
        cmd.writeInt(m_NotifyEmailFormat);
        cmd.writeBoolean(m_bDirectoryEnabled);
        cmd.writeString(m_directoryUrl);
        cmd.writeInt(m_directoryPort);

        Server server = cmd.getServer();
        boolean supportsNewDirectoryServiceSecurityType = SystemRevisionNumbers.equalOrGreater(
                server.getRevisionLevel(),
                server.getCommandAPIRevisionLevel(),
                (short) 100, "1.158"); //$NON-NLS-1$

        // For servers below revision 1.158, only SSL is written as true. UNSECURE and TLS are both
        // written as false, so on those servers TLS reads back as UNSECURE.
        if (!supportsNewDirectoryServiceSecurityType)
        {
            // Must not be null here. Both branches call a method on
            // m_directoryServiceSecurityType.
            cmd.writeBoolean(m_directoryServiceSecurityType
                    .equals(DirectoryServiceSecurityType.SSL));
        }
        else
        {
            cmd.writeInt(m_directoryServiceSecurityType.getID());
        }

        if (SystemRevisionNumbers.equalOrGreater(server.getRevisionLevel(),
                server.getCommandAPIRevisionLevel(), (short) 100, "1.93")) //$NON-NLS-1$
        {
            cmd.writeString(m_dbPort);
            cmd.writeString(m_dbServiceName);
            cmd.writeString(m_dbSid);
        }
        if (SystemRevisionNumbers.equalOrGreater(server.getRevisionLevel(),
                server.getCommandAPIRevisionLevel(), (short) 100, "1.137")) //$NON-NLS-1$
        {
            cmd.writeString(m_dbTNSNames);
        }
        // Sent under the same check readGuts uses for the SMTP block. m_smtpSecurityType must be
        // non-null at this point because getID is called on it.
        if (supportsNewDirectoryServiceSecurityType)
        {
            cmd.writeInt(m_smtpSecurityType.getID());
            cmd.writeString(m_smtpHostName);
            cmd.writeString(m_smtpCertificateName);
            cmd.writeString(m_smtpLoginName);
            // No password set: send an all-zero password blob.
            if (m_smtpPassword == null) {
                // The generated blob is kept in the field, so later saves from this instance send
                // the same 128 bytes until setSMTPPassword replaces them.
                m_smtpPassword = new byte[128];
                for (int i = 0; i < 128; i++) {
                    m_smtpPassword[i] = 0;
                }
            }
            cmd.writeBlob(m_smtpPassword);
        }

        int count = m_protocolIDs.length;
        cmd.writeInt(count);
        for (int x = 0; x < count; x++)
        {
            cmd.writeInt(m_protocolIDs[x]);
        }

        // Every ID in m_ids needs an entry in both tables. A missing m_enabled entry fails at the
        // Boolean cast or at unboxing. readGuts fills all three together, and setEnabled and
        // setEndPoint accept only IDs already in m_ids.
        count = m_ids.length;
        cmd.writeInt(count);
        for (int x = 0; x < count; x++)
        {
            final int id = m_ids[x];
            final Integer idKey = new Integer(id);
            cmd.writeInt(id);
            cmd.writeBoolean(((Boolean)m_enabled.get(idKey)).booleanValue());
            cmd.writeString((String)m_endpoints.get(idKey));
        }

        count = m_ranges.length;
        cmd.writeInt(count);
        for (int x = 0; x < count; x++)
        {
            // Each IPRange writes its own fields. readGuts reads them back with IPRange.read in
            // the same order.
            m_ranges[x].writeGuts(cmd);
        }
        cmd.writeBoolean(m_createCheckinChangePackage);
    }

    /* **** Named configuration options */
    private static String TRACE_OPS_NAME = "DiagCommandTrace"; //$NON-NLS-1$
    private static String EXPENSIVE_OP_MIN = "DiagCommandTraceMinTime"; //$NON-NLS-1$
    private static String DUMP_ASSERTS = "DiagAssertDump"; //$NON-NLS-1$
    private static String DUMP_ERRORS = "DiagExceptionDump"; //$NON-NLS-1$
    private static String DUMP_TYPE = "DiagDumpType"; //$NON-NLS-1$

    private static String PROCESS_LINKS_FOR_NEW_PROJECTS = "ProcessLinksForNewProjects"; //$NON-NLS-1$
    private static String DIAGNOSTIC_STATISTICS = "StatisticsEnabled"; //$NON-NLS-1$
    private static String MIXED_EOL = "MixedEOLAsBinary"; //$NON-NLS-1$

    /**
     * Gets the status of the Diagnostics Command Trace option.
     * 
     * @see #getExpensiveOperationMinimum()
     */
    public boolean getTraceExpensiveOperations()
    {
        ensureInitialized();
        if (m_supportsNamedOptions)
        {
            // Only the exact string "1" counts as true. The key is always present once loaded,
            // because getNamedOptions stores every listed name.
            return ((String) getNamedOptions().get(TRACE_OPS_NAME)).equals(S_ONE);
        }
        else
            return false;
    }

    /**
     * Sets status of the Diagnostics Command Trace option.
     * 
     * @param value
     * @see #setExpensiveOperationMinimum(int)
     */
    public void setTraceExpensiveOperations(boolean value)
    {
        ensureInitialized();
        if (m_supportsNamedOptions)
        {
            // Named options hold flags as the strings "1" and "0". The modified flag tells
            // WebCacheServerConfiguration.save there is something to send. When named options are
            // unsupported, this setter does nothing and leaves the flag unchanged.
            String strValue = value ? S_ONE : S_ZERO;
            getNamedOptions().put(TRACE_OPS_NAME, strValue);
            m_bNamedOptionsModified = true;
        }
    }

    public int getExpensiveOperationMinimum()
    {
        ensureInitialized();
        if (m_supportsNamedOptions)
        {
            String strValue = (String) getNamedOptions().get(EXPENSIVE_OP_MIN);
            // An empty string reads as 0, "250" reads as 250, and any other non-numeric text
            // throws NumberFormatException. -1 is returned only when named options are
            // unsupported, so callers can tell "unsupported" from "unset".
            return strValue.equals(EMPTY) ? 0 : Integer.valueOf(strValue).intValue();
        }
        else
            return -1;
    }

    public void setExpensiveOperationMinimum(int value)
    {
        ensureInitialized();
        if (m_supportsNamedOptions)
        {
            String strValue = Integer.toString(value);
            getNamedOptions().put(EXPENSIVE_OP_MIN, strValue);
            m_bNamedOptionsModified = true;
        }
    }

    public boolean getDumpAsserts()
    {
        ensureInitialized();
        if (m_supportsNamedOptions)
        {
            return ((String) getNamedOptions().get(DUMP_ASSERTS)).equals(S_ONE);
        }
        else
            return false;
    }

    public void setDumpAsserts(boolean value)
    {
        ensureInitialized();
        if (m_supportsNamedOptions)
        {
            String strValue = value ? S_ONE : S_ZERO;
            getNamedOptions().put(DUMP_ASSERTS, strValue);
            m_bNamedOptionsModified = true;
        }
    }

    public boolean getDumpErrors()
    {
        ensureInitialized();
        if (m_supportsNamedOptions)
        {
            return ((String) getNamedOptions().get(DUMP_ERRORS)).equals(S_ONE);
        }
        else
            return false;
    }

    public void setDumpErrors(boolean value)
    {
        ensureInitialized();
        if (m_supportsNamedOptions)
        {
            String strValue = value ? S_ONE : S_ZERO;
            getNamedOptions().put(DUMP_ERRORS, strValue);
            m_bNamedOptionsModified = true;
        }
    }

    public int getDumpType()
    {
        ensureInitialized();
        if (m_supportsNamedOptions)
        {
            String strValue = (String) getNamedOptions().get(DUMP_TYPE);
            // Parsed the same way as getExpensiveOperationMinimum: "" gives 0, and -1 means named
            // options are unsupported.
            return strValue.equals(EMPTY) ? 0 : Integer.valueOf(strValue).intValue();
        }
        else
            return -1;
    }

    public void setDumpType(int value)
    {
        ensureInitialized();
        if (m_supportsNamedOptions)
        {
            String strValue = Integer.toString(value);
            getNamedOptions().put(DUMP_TYPE, strValue);
            m_bNamedOptionsModified = true;
        }
    }

    /**
     * Loads all named options in one server call the first time one is needed. An empty table
     * means "not loaded", so both the constructor's table and a clone of an empty table trigger a
     * load. m_serverAdmin must be set before this runs; the constructor leaves it null. Only names
     * added to this list are fetched, so a getter for a name left out would get null from the
     * table.
     */
    Hashtable getNamedOptions()
    {
        if (m_namedOptions.size() == 0)
        {
            Vector names = new Vector();
            names.add(TRACE_OPS_NAME);
            names.add(EXPENSIVE_OP_MIN);
            names.add(DUMP_ASSERTS);
            names.add(DUMP_ERRORS);
            names.add(DUMP_TYPE);
            names.add(ATOMIC_BEHAVIOR);
            names.add(DISABLE_ADVANCED_VIEWS);
            names.add(ALM_SERVICE_URL);
            names.add(REST_SERVICE_PORT);
            names.add(PROCESS_LINKS_FOR_NEW_PROJECTS);
            names.add(DIAGNOSTIC_STATISTICS);
            names.add(MIXED_EOL);
            names.add(CYLAVAN_AGILE_WEB_ADDRESS);
            String[] rgNames = new String[names.size()];
            for (int i = 0; i < rgNames.length; i++)
            {
                rgNames[i] = (String)names.get(i);
            }
            // rgVals is read by index alongside rgNames, so it must be at least as long. Hashtable
            // rejects null values, so a null entry in rgVals throws NullPointerException in the
            // loop below.
            String[] rgVals = m_serverAdmin.getNamedConfigOptions(rgNames);
            Hashtable result = new Hashtable();
            for (int i = 0; i < rgNames.length; i++)
            {
                result.put(rgNames[i], rgVals[i]);
            }
            // The table is replaced only after every value is in. A failure midway leaves it
            // empty, and the next call tries again.
            m_namedOptions = result;
        }
        return m_namedOptions;
    }

    private static String ATOMIC_BEHAVIOR = "AtomicBehavior"; //$NON-NLS-1$
    private static String DISABLE_ADVANCED_VIEWS = "DisableAdvancedViews"; //$NON-NLS-1$
    private static String FORCE_CUSTOM_TOOLS = "ForceCustomTools";//$NON-NLS-1$
    private static String CHECKOUT_USE_REVISION_FILE_NAME = "CheckoutUseRevisionFileName"; //$NON-NLS-1$
    static String ALM_SERVICE_URL = "ALMServiceURL"; //$NON-NLS-1$
    static String REST_SERVICE_PORT = "RESTServicePort";//$NON-NLS-1$
    
    static String FEDERATED_TRACES = "FederatedTraceServer"; //$NON-NLS-1$
    private static String DEFAULT_BINARY_EXTENSIONS ="DefaultBinaryExtensions";
    
    private static String CYLAVAN_AGILE_WEB_ADDRESS = "CylaVanAgileWebAddress";//$NON-NLS-1$
    private static String ENABLE_SDK_WORKFLOW = "SDKWorkflow";//$NON-NLS-1$

    /**
     * Gets whether a change package is created on checkin.
     * 
     * @return true if a change package is created on checkin; otherwise false.
     */
    public boolean getCreateCheckinChangePackage()
    {
        ensureInitialized();
        return m_createCheckinChangePackage;
    }

    /**
     * Sets whether a change package is created on checkin.
     * 
     * @param create
     */
    public void setCreateCheckinChangePackage(boolean create)
    {
        ensureInitialized();
        m_createCheckinChangePackage = create;
    }

    /**
     * Gets the URL of the ALM service. Requires that the saved server
     * configuration is retrieved again before using the value with SDK API's.
     * <p>
     * The login configuration options are consulted first, then the named
     * options.
     * 
     * @return the string that contains the URL of the ALM service. This value
     *         can be an empty string.
     */
    public String getAlmServiceUrl()
    {
        // The login-options path neither fetches the configuration nor loads the named options.
        // Only the fallback path does.
        Hashtable cfgOptions = m_server.getLoginCfgOptions();
        if (cfgOptions != null && cfgOptions.containsKey(ALM_SERVICE_URL))
        {
            return ((Variant)cfgOptions.get(ALM_SERVICE_URL)).getString();
        }
        else if (m_supportsNamedOptions)
        {
            ensureInitialized();
            return (String) getNamedOptions().get(ALM_SERVICE_URL);
        }
        else
            return EMPTY;
    }
    
    /**
     * Get value of the REST Service Port from the named options. 
     * @return Returns -1 if nothing is set, otherwise returns the REST Service Port 
     */
    public int getRESTServicePort(){
        Hashtable cfgOptions = m_server.getLoginCfgOptions();
		if (cfgOptions != null && cfgOptions.containsKey(REST_SERVICE_PORT)) {
			// The login option is parsed from its string form and unboxed to int. Non-numeric text
			// throws NumberFormatException.
			return Integer.valueOf(((Variant) cfgOptions.get(REST_SERVICE_PORT)).getString());
		} else if (m_supportsNamedOptions) {
            ensureInitialized();
            final String port = (String) getNamedOptions().get(REST_SERVICE_PORT);
            if(port != null){
            	return Integer.valueOf(port);
            }else{
            	// -1 means "not set", both here and when named options are unsupported.
            	return -1;
            }
        } else
            return -1;
    }

    
    public GUID getFederatedTraceServer()
    {
        Hashtable cfgOptions = m_server.getLoginCfgOptions();
        // Only the login options are consulted; null when the key is absent. The string is handed
        // to the GUID constructor as it is.
        if (cfgOptions != null && cfgOptions.containsKey(FEDERATED_TRACES))
        {
            final String traceServer = ((Variant)cfgOptions.get(FEDERATED_TRACES)).getString();
            return new GUID(traceServer);
        }
        else
            return null;
    }
    
    
    
    private String m_defaultBinaryExtensions[] = null;
    /** Gets the default file extensions for binary files.  
     * @return Returns a string array of the extensions that are considered the binary file type. */
    public String[] getDefaultBinaryExtensions() {
    	// The cached array is returned as it is, so changes a caller makes to it show up in later
    	// calls. A null result is not cached, so the login options are checked again on the next
    	// call.
    	if ( m_defaultBinaryExtensions != null )
        {
            return m_defaultBinaryExtensions;
        }
    	
        Hashtable cfgOptions = m_server.getLoginCfgOptions();
        if (cfgOptions != null && cfgOptions.containsKey(DEFAULT_BINARY_EXTENSIONS))
        {
            final String extensions = ((Variant)cfgOptions.get(DEFAULT_BINARY_EXTENSIONS)).getString();
            if ( extensions != null && extensions.length() > 0 )
            {
                // Splits on ";" and lowercases each part, so "BIN;Exe" becomes "bin" and "exe".
                m_defaultBinaryExtensions = MPXClient.split(extensions, ";");
            	for ( int i = 0; i < m_defaultBinaryExtensions.length; i++ )
            	{
            		m_defaultBinaryExtensions[i] = m_defaultBinaryExtensions[i].toLowerCase();
            	}
            }
        }
        return m_defaultBinaryExtensions;
    }

    
    private Boolean m_SDKWorkflow = null;
    public Boolean getEnableSDKWorkflow()
    {
        // Cached once it is non-null. An absent option returns null and is checked again on each
        // call. Any nonzero value gives TRUE, for example 2 gives TRUE and 0 gives FALSE.
        if(m_SDKWorkflow != null){
        	return m_SDKWorkflow;
        }
    	
        Hashtable cfgOptions = m_server.getLoginCfgOptions();
        if (cfgOptions != null && cfgOptions.containsKey(ENABLE_SDK_WORKFLOW))
        {        				
			m_SDKWorkflow = ((Variant) cfgOptions.get(ENABLE_SDK_WORKFLOW)).getInt() == 0 ? Boolean.FALSE : Boolean.TRUE;
        }
        return m_SDKWorkflow;
    }
    
    
    
    /**
     * This property specifies whether custom tools are disabled.
     * 
     * @return true unless the custom tools option is set to 1; false when the
     *         option is absent or unsupported.
     */
    public boolean getDisableCustomTools()
    {
        // Servers without release 14.0 features report false without looking at the options.
        if (!m_server.getSupportedFeatures().supportsReleaseFourteenZeroFeatures())
        {
        	return false;
        }
        Hashtable cfgOptions = m_server.getLoginCfgOptions();
        if (cfgOptions != null && cfgOptions.containsKey(FORCE_CUSTOM_TOOLS))
        {
            // The sense is inverted: an option value of 1 gives false, and any other value gives
            // true.
            return ((Variant)cfgOptions.get(FORCE_CUSTOM_TOOLS)).getInt() == 1 ?  false : true;
        }
        return false;
    }
    
    /**
     * This property specifies whether checkout uses the revision file name.
     * @return true if checkout uses the revision file name; otherwise false.
     */
    public boolean getCheckoutUseRevisionFileName()
    {
    	if (!m_server.getSupportedFeatures().supportsReleaseFourteenZeroFeatures())
        {
        	return false;
        }
        Hashtable cfgOptions = m_server.getLoginCfgOptions();
        if (cfgOptions != null && cfgOptions.containsKey(CHECKOUT_USE_REVISION_FILE_NAME))
        {            
            // Any nonzero value gives true.
            return ((Variant)cfgOptions.get(CHECKOUT_USE_REVISION_FILE_NAME)).getInt() == 0 ?  false : true;
        }
        return false;
    }
    
    /**
     * Sets the URL of the ALM service. Requires issuing a save command before
     * the change is propagated to the server.
     * 
     * @param almServiceUrl
     *            The URL of the ALM service, or an empty string to disable
     *            this option. No validation is performed on the specified
     *            value.
     */
    public void setAlmServiceUrl(String almServiceUrl)
    {
        ensureInitialized();
        if (m_supportsNamedOptions)
        {
            // The value is also written into the login configuration options when that key already
            // exists. getAlmServiceUrl reads those first, so it returns the new value at once. An
            // absent key is not added.
            getNamedOptions().put(ALM_SERVICE_URL, almServiceUrl);
            Hashtable cfgOptions = m_server.getLoginCfgOptions();
            if (cfgOptions != null && cfgOptions.containsKey(ALM_SERVICE_URL))
                cfgOptions.put(ALM_SERVICE_URL, new Variant(almServiceUrl));
            m_bNamedOptionsModified = true;
        }
    }

    /**
     * Gets whether or not each command sent to the server generates a
     * transaction.
     * 
     * @return true if the atomic behavior option is set; otherwise false.
     */
    public boolean isMultiCommandTransactionsDisabled()
    {
        // Unlike isAtomicTransactionsDisabled, this reads only the named options. It checks
        // neither support nor initialization, so m_serverAdmin must already be set.
        return ((String) getNamedOptions().get(ATOMIC_BEHAVIOR)).equals(S_ONE);
    }

    /**
     * Determines whether or not atomic transactions are disabled. Requires
     * that the server configuration is retrieved again before using the value
     * with SDK API's.
     * 
     * @return true if transactions are disabled; otherwise false.
     */
    public boolean isAtomicTransactionsDisabled()
    {
        Hashtable cfgOptions = m_server.getLoginCfgOptions();
        // The login option is an integer compared with 1. The named option is a string compared
        // with "1".
        if (cfgOptions != null && cfgOptions.containsKey(ATOMIC_BEHAVIOR))
            return ((Variant)cfgOptions.get(ATOMIC_BEHAVIOR)).getInt() == 1;
        else if (m_supportsNamedOptions)
        {
            ensureInitialized();
            return ((String) getNamedOptions().get(ATOMIC_BEHAVIOR)).equals(S_ONE);
        }
        else
            return false;
    }

    /**
     * Sets whether or not atomic transactions are disabled. Requires issuing a
     * save command before the change is propagated to the server.
     * 
     * @param disabled
     *            true if transactions should be disabled; otherwise false.
     */
    public void setAtomicTransactionsDisabled(boolean disabled)
    {
        ensureInitialized();
        if (m_supportsNamedOptions)
        {
            String strValue = disabled ? S_ONE : S_ZERO;
            getNamedOptions().put(ATOMIC_BEHAVIOR, strValue);
            Hashtable cfgOptions = m_server.getLoginCfgOptions();
            // The mirror stores 1 or 0 as an integer Variant, the type
            // isAtomicTransactionsDisabled reads back from the login options.
            if (cfgOptions != null && cfgOptions.containsKey(ATOMIC_BEHAVIOR))
                cfgOptions.put(ATOMIC_BEHAVIOR, new Variant(disabled ? 1 : 0));
            m_bNamedOptionsModified = true;
        }
    }

    /**
     * Gets whether advanced views are disabled. Returns false if the caller
     * lacks the rights to read the option.
     * 
     * @return true if advanced views are disabled; false to enable them.
     */
    public boolean isAdvancedViewsDisabled()
    {
        Hashtable cfgOptions = m_server.getLoginCfgOptions();
        if (cfgOptions != null && cfgOptions.containsKey(DISABLE_ADVANCED_VIEWS))
            return ((Variant)cfgOptions.get(DISABLE_ADVANCED_VIEWS)).getInt() == 1;
        else if (m_supportsNamedOptions)
        {
            try
            {
                ensureInitialized();
                return ((String) getNamedOptions().get(DISABLE_ADVANCED_VIEWS)).equals(S_ONE);
            }
            catch (ServerException x)
            {
                // A caller without rights to read the option gets false. The result is not cached,
                // so each call asks the server again.
                String errorClass = x.getClassName();
                if (errorClass.equals("CStSecurityException")) //$NON-NLS-1$
                    return false;
                throw x;
            }
        }
        else
            return false;
    }

    /**
     * Sets whether advanced views are disabled. Requires issuing a save
     * command before the change is propagated to the server.
     * 
     * @param disabled
     *            true to disable the advanced views of the system.
     */
    public void setAdvancedViewsDisabled(boolean disabled)
    {
        ensureInitialized();
        if (m_supportsNamedOptions)
        {
            String strValue = disabled ? S_ONE : S_ZERO;
            getNamedOptions().put(DISABLE_ADVANCED_VIEWS, strValue);
            Hashtable cfgOptions = m_server.getLoginCfgOptions();
            // Mirrored as an integer Variant, matching the getInt read in isAdvancedViewsDisabled.
            // An absent key is not added.
            if (cfgOptions != null && cfgOptions.containsKey(DISABLE_ADVANCED_VIEWS))
                cfgOptions.put(DISABLE_ADVANCED_VIEWS, new Variant(disabled ? 1 : 0));
            m_bNamedOptionsModified = true;
        }
    }

    /**
     * Gets the interval at which clients will report Diagnostic Statistics to
     * the server.
     * 
     * @return the desired interval in minutes. 0 indicates that statistics
     *         reporting is disabled.
     */
    public int getDiagnosticStatisticsReportingInterval()
    {
        int result = 0;
        try
        {
            ensureInitialized();
            String strVal = (String) getNamedOptions().get(DIAGNOSTIC_STATISTICS);
            try
            {
                // Negative values clamp to 0: "-5" gives 0 and "15" gives 15. Null or non-numeric
                // text leaves the result at 0, because Integer.parseInt throws
                // NumberFormatException for both.
                result = Math.max(Integer.parseInt(strVal), 0);
            }
            catch (NumberFormatException x)
            {
                // ignore
            }
        }
        catch (ServerException x)
        {
            // A caller without rights to read the option gets 0 (reporting disabled) instead of an
            // error. Any other server error propagates.
            if (!x.getClassName().equals("CStSecurityException")) //$NON-NLS-1$
            {
                throw x;
            }
        }
        return result;
    }

    /**
     * Sets the interval at which clients will report Diagnostic Statistics to
     * the server. Set this option to 0 to disable statistics reporting.
     * 
     * @param minutes
     *            The desired interval in minutes.
     */
    public void setDiagnosticStatisticsReportingInterval(int minutes)
    {
        // Checked before ensureInitialized, so a negative value is rejected without a server round
        // trip.
        if (minutes < 0)
            throw new IllegalArgumentException();
        ensureInitialized();
        if (m_supportsNamedOptions)
        {
            String strVal = Integer.toString(minutes);
            getNamedOptions().put(DIAGNOSTIC_STATISTICS, strVal);
            m_bNamedOptionsModified = true;
        }
    }

    public String getCylavanAgileWebAddress() {
        // Only the login options are read. Returns EMPTY when the key is absent.
        Hashtable cfgOptions = m_server.getLoginCfgOptions();
        if (cfgOptions != null && cfgOptions.containsKey(CYLAVAN_AGILE_WEB_ADDRESS)) {
            return ((Variant) cfgOptions.get(CYLAVAN_AGILE_WEB_ADDRESS)).getString();
        } else {
            return EMPTY;
        }
    }

    public void setCylavanAgileWebAddress(String agileWebAddress) {
        ensureInitialized();
        if (m_supportsNamedOptions) {
            getNamedOptions().put(CYLAVAN_AGILE_WEB_ADDRESS, agileWebAddress);
            Hashtable cfgOptions = m_server.getLoginCfgOptions();
            // Mirrored into the login options only when the key exists. That is the only source
            // the getter reads.
            if (cfgOptions != null && cfgOptions.containsKey(CYLAVAN_AGILE_WEB_ADDRESS))
                cfgOptions.put(CYLAVAN_AGILE_WEB_ADDRESS, new Variant(agileWebAddress));
            m_bNamedOptionsModified = true;
        }
    }
}

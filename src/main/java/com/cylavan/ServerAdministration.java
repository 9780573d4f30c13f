package com.cylavan;

import com.cylavan.exceptions.ServerException;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.Platform;
import com.cylavan.util.StreamUtils;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  Represents server administration functionality.
 */
public final class ServerAdministration
{
    // Server properties.
    // ------------------ 
    //

    private static final int UNKNOWN = -1; 

    // User and group accounts.
    // ------------------ 
    //

    private CacheRefCollection m_userAccountCollection;
    private CacheRefCollection m_groupAccountCollection;
    
    /**
     * True once populateAccounts has attempted both fetches, whether or not they succeeded.
     * discard and refresh reset it.
     */
    private boolean m_cachedAccounts = false;
    /**
     * Holds the user-fetch error from a suppressed populateAccounts call, for a later
     * non-suppressed call to throw.
     */
    private ServerException m_userAccountException;

    // Parent Server.
    // ------------------
    // A reference to the server that owns this instance.
    //

    private Server m_server;

    public Server getServer()
    {
        return m_server;
    }

    // Administrative objects.
    // ------------------
    //

    private HiveManager m_hiveManager;


    ServerAdministration( Server server )
    {
        m_server = server;
    }

    // ------------------ 
    // User and group accounts.
    // ------------------

    protected void addUserAccount( User account ) { getUserCacheRefCollection().add( account ); }
    /**
     * Checks for the collection without creating it. getUserCacheRefCollection would build it on
     * first use.
     */
    boolean hasUserCacheRefCollection() { return m_userAccountCollection != null; }

    CacheRefCollection getUserCacheRefCollection()
    {
        if(m_userAccountCollection == null)
        {
            // The USER type's properties are ensured before the collection is first built, except
            // while the server is locked. Once created, the collection is kept, and later calls
            // skip both steps.
            if( !m_server.isLocked() ) m_server.getTypes().USER.ensureProperties();
            m_userAccountCollection = new CacheRefCollection( m_server.getServerCacheManager().getUserAccountCache( m_server ), this );
        }
        return m_userAccountCollection;
    }

    protected void addGroupAccount( Group account ) { getGroupCacheRefCollection().add( account ); }
    boolean hasGroupCacheRefCollection() { return m_groupAccountCollection != null; }

    CacheRefCollection getGroupCacheRefCollection()
    {
        if(m_groupAccountCollection == null)
        {
            // Same rule as for users: GROUP properties are ensured only when the server is not
            // locked, and only on first creation.
            if( !m_server.isLocked() ) m_server.getTypes().GROUP.ensureProperties();
            m_groupAccountCollection = new CacheRefCollection( m_server.getServerCacheManager().getGroupAccountCache( m_server ), this );
        }
        return m_groupAccountCollection;
    }

    // ------------------ 
    // Purge controller.
    // ------------------

    public PurgeController getPurgeController()
    {
        // A new controller is created on every call.
        return new PurgeController( getServer() ); 
    }

    // ------------------ 
    // Server Logs
    // ------------------

    /**
     * Returns the server log. If the log is less than 64K, the entire log is returned; 
     * if the log is greater than 64K, only the lastest 64K is returned.
     */
    public String getLog() 
    {
        CmdGetServerLog cmd = new CmdGetServerLog();
        cmd.execute( getServer().useConnection(), getServer().getSession().getID(), 0, 0 );
        return cmd.getLog();
    }

    private static final class CmdGetServerLog extends CommandMacro
    {
        private String m_log;

        public CmdGetServerLog()
        {
        }

        public String getLog()
        {
            return m_log;
        }
        
        @Override
        public boolean isRetrySupported() 
        {
            return true;
        }
        
        @Override
        public void push(Command command) throws java.io.IOException
        {
        }

        @Override
        public void pop( Command command ) throws java.io.IOException
        {
            // The reply is a single string: the latest part of the main log, limited as described
            // on getLog.
            m_log = command.readString();
        }

        private static final CommandRoute m_route = new CommandRoute( 1073741824, 
                                                                     0,
                                                                     2031,
                                                                     "SRVR_CMD_GET_MAIN_LOG_LAST64K" );
        @Override
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }
    
    /**
     * This writes the requested server log to the file if accessible. 
     * 
     * @param file File to write the log to.
     * @param logType Type to use when writing the log.
     * @param logMode Modes to tell the Server which events to be logged.
     * @throws IOException when the file can not be written to or is inaccessible.
     */
    public void writeLogFile( java.io.File file, 
                              ServerLogType logType, 
                              ServerLogMode[] logMode ) throws IOException
    {
        // Each null argument is reported through Assert before any file is touched.
        if( file == null ) Assert.nullArgument( "File" );
        if( logMode == null ) Assert.nullArgument( "logMode" );
        if( logType == null ) Assert.nullArgument( "logType" );

        java.io.File fileToWrite = file; 

        // test if the parent directory exists and if not, create it
        if (fileToWrite.getParent() == null) throw new IOException(Res.formatKey( "CANNOT_WRITE_TO_FILE_FMT", new Object[]{ fileToWrite.getPath() } ));
        // A path with no parent part was rejected just above, so the parent is known here. Missing
        // directories are created on the way.
        java.io.File parent = new java.io.File( fileToWrite.getParent() );
        if( !parent.exists() )  
            parent.mkdirs();

        // Ensure that the file is writable.
        if( fileToWrite.exists() && !Platform.getFileWritable( fileToWrite )  )
            Platform.setFileWritable( fileToWrite, true );   // Make it writable.

        // The selected modes are OR-ed together, so their order and any repeats make no
        // difference: passing LOG_WARNINGS twice still gives 0x1002. An empty array leaves 0,
        // which getNewLogMode turns into the full mask 0xF.
        int nLogMode = 0;
        for( int i = 0; i < logMode.length; i++ )
        {
            nLogMode |= logMode[ i ].getID();
        }

        // Opened only after the directory and writability steps above. Opening truncates any
        // earlier content of the file.
        FileOutputStream fo = new FileOutputStream( fileToWrite );
        try
        {
            CmdGetLog command = new CmdGetLog( getServer(), logType.getID(), 
                    CmdGetLog.LOG_MODE_ALL, nLogMode, fo );
            // When execute returns, CmdGetLog.pop has copied the log into fo and flushed it. Closing
            // the stream is left to this method.
            command.execute();
        }
        finally
        {
            fo.close();
        }
    }


    private static final class CmdGetLog extends CmdMacroServerCommand
    {
        private int m_nLogType;
        private int m_nLogMode;
        private int m_localeInfo;
        private FileOutputStream m_out;

        public static final int LOG_MODE_ALL = 0;
        public static final int LOG_MODE_ERRORS = 1;

        public static final int LOG_ALL = 0xffff;
        /**
         * Every flag shares the 0x1000 bit, so any non-empty combination of them is at least
         * 0x1001 and never takes the pass-through branch in getNewLogMode.
         */
        public static final int LOG_MESSAGES = 0x1001;
        public static final int LOG_WARNINGS = 0x1002;
        public static final int LOG_EXCEPTIONS = 0x1004;
        public static final int LOG_ASSERTIONS = 0x1008;

        public CmdGetLog( Server server, int nLogType, int localeInfo, int nLogMode, FileOutputStream out )
        {
            super(server, 1);
            m_nLogType = nLogType;
            // The mask is converted once, here. push sends this converted value, not the combined
            // ServerLogMode IDs.
            m_nLogMode = getNewLogMode( nLogMode );
            m_localeInfo = localeInfo;
            m_out = out;
        }

        @Override
        public boolean isRetrySupported() 
        {
            return isRetrySupportedForEditCommand();
        }
        
        // Maps the log mode flags to the bit mask sent to the server.
        private int getNewLogMode( int nLogMode )
        {
            // Translates the combined ServerLogMode IDs into the four-bit mask the server reads.
            // Zero, which is what an empty logMode array produces, and LOG_MODE_ERRORS (1) are
            // special values checked first; they give 0xF and 0xC. Any other value below 0x1001 is
            // taken to be a mask already and passed through unchanged.
            if( nLogMode == LOG_MODE_ALL ) 
            {
                return 0xF;
            }
            else if( nLogMode == LOG_MODE_ERRORS ) 
            {
                return 0xC;
            }
            else if( nLogMode < LOG_MESSAGES )
            {
                return nLogMode;
            }
            else
            {
                int nNewMode = 0;
                // LOG_ALL is 0xffff, so OR-ing it with any other mode still gives 0xffff. Choosing
                // LOG_ALL together with other modes therefore always ends here with the full mask
                // 0xF.
                if( nLogMode == LOG_ALL )
                {
                    nNewMode = 0xF;
                }
                else
                {
                    // Only the low four bits survive this mask, and each LOG_* flag carries
                    // exactly one of them, so each test below sees just its own bit. Example:
                    // messages plus warnings arrive as 0x1001 | 0x1002 = 0x1003, are masked to
                    // 0x3, and set bits 1 and 2, returning 3. Exceptions plus assertions arrive as
                    // 0x100C, are masked to 0xC, and return 4 | 8 = 12.
                    nLogMode = nLogMode & 0xF;
                    if((nLogMode & LOG_MESSAGES) != 0) nNewMode |= 1;
                    if((nLogMode & LOG_WARNINGS) != 0) nNewMode |= 2;
                    if((nLogMode & LOG_EXCEPTIONS) != 0) nNewMode |= 4;
                    if((nLogMode & LOG_ASSERTIONS) != 0) nNewMode |= 8;
                }
                return nNewMode;
            }
        }

		@Override
		public void push( Command command ) throws IOException
        {
            // Request order: log type, locale info, then the mode mask.
            command.writeInt( m_nLogType );
            command.writeInt( m_localeInfo );
            command.writeInt( m_nLogMode );
        }

		@Override
		public void pop( Command command ) throws IOException
        {
            command.readLocale();
            // The reply carries a locale before the log data. It is read and discarded so the
            // chunk stream starts at the log bytes. The log is copied in 64 KB blocks and flushed,
            // but the stream is left open for the caller to close.
            StreamUtils.bufferedTransfer( command.getChunkStream(), m_out, 64 * 1024 );
            m_out.flush();
        }

        private final CommandRoute m_route = new CommandRoute( m_commandRouteFlag,
                                                               0,
                                                               2046, 
                                                               "SRVR_CMD_GET_LOG" );

        @Override
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }
    
    // ------------------ 
    // Security logs.
    // ------------------

    /**
     * Represents an entry of the server's security log.
     */
    public static final class SecurityLogEntry
    {
        /**
         * Used to determine the type of Event that Entry contains.
         */
        public static final class EventType
        {
            private int m_id;
            private EventType(int id)
            {
                m_id = id;
            }
            /**
             * Returns the internal id used by the server to refer to this Event Type.
             */
            public int getID() { return m_id; }

            // User events.
            public static final EventType UNKNOWN = new EventType(0); 
            public static final EventType LOGIN = new EventType(1); 
            public static final EventType LOGOUT = new EventType(2); 
            public static final EventType ACCOUNT_SUSPENDED = new EventType(3); 
            public static final EventType ACCESS_TIMES_RESTRICTED = new EventType(4); 
            public static final EventType NO_SUCH_LOGIN_NAME = new EventType(5); 
            public static final EventType LOGIN_FAILURE = new EventType(6); 
            public static final EventType PASSWORD_EXPIRED = new EventType(7); 
            public static final EventType LOCKED_OUT = new EventType(8);
            
            public static final EventType POLICY_CHANGED = new EventType(16); 

            public static final EventType USER_GROUP_ADDED = new EventType(256); 
            public static final EventType USER_GROUP_DROPPED = new EventType(257); 
            public static final EventType USER_GROUP_EDITED = new EventType(258); 
            public static final EventType USER_GROUP_STATUS_CHANGED = new EventType(259); 
            public static final EventType USER_GROUP_FORCED_LOGOUT = new EventType(260);             
            public static final EventType USER_CHANGED = new EventType(261); 

            public static final EventType OBJECT_ACL_ADDED_OR_EDITED = new EventType(4096); 
            public static final EventType OBJECT_ACL_DELETED = new EventType(4097); 
            public static final EventType OBJECT_ACL_ADDED_TO_OWNER = new EventType(4098); 
            public static final EventType OBJECT_ACL_DROPPED_FROM_OWNER = new EventType(4099); 
            public static final EventType OBJECT_ACL_ACQUIRED_OWNERSHIP = new EventType(4100); 

            public static final EventType CONTAINER_ACL_ADDED_OR_EDITED = new EventType(65536); 
            public static final EventType CONTAINER_ACL_DELETED = new EventType(65537); 

            public static final EventType OBJECT_ACCESS_CHECKED = new EventType(1048576);

            
            /**
             * fromID searches only this array. A constant declared above but left out of ALL would
             * never be returned. IDs must stay unique, since equals and hashCode use only the ID.
             */
            public static final EventType[] ALL = 
            {
                UNKNOWN,

                // User events.
                LOGIN,
                LOGOUT,
                ACCOUNT_SUSPENDED,
                ACCESS_TIMES_RESTRICTED,
                NO_SUCH_LOGIN_NAME,
                LOGIN_FAILURE,
                PASSWORD_EXPIRED,
                LOCKED_OUT,
                
                POLICY_CHANGED,

                USER_GROUP_ADDED,
                USER_GROUP_DROPPED,
                USER_GROUP_EDITED,
                USER_GROUP_STATUS_CHANGED,
                USER_GROUP_FORCED_LOGOUT,
                USER_CHANGED,

                // Object ACL events.
                OBJECT_ACL_ADDED_OR_EDITED,
                OBJECT_ACL_DELETED,
                OBJECT_ACL_ADDED_TO_OWNER,
                OBJECT_ACL_DROPPED_FROM_OWNER,
                OBJECT_ACL_ACQUIRED_OWNERSHIP,

                // Container ACL events.
                CONTAINER_ACL_ADDED_OR_EDITED,
                CONTAINER_ACL_DELETED,

                OBJECT_ACCESS_CHECKED,
            };
            
            public static EventType fromID( int id )
            {
                for(int i = 0; i < ALL.length; i++)
                {
                    if( ALL[i].getID() == id ) return ALL[i];
                }
                // An ID not in ALL gives null, not UNKNOWN. getSecurityEventType passes that null
                // on to its caller.
                return null;
            }
            
            public boolean equals(Object o)
            {
                if( this == o ) return true;
                
                if( o instanceof EventType )
                    return m_id == ((EventType)o).m_id;
                
                return false;
            }
            public int hashCode() { return m_id; }   // Because m_id must be unique, it's good enough for a default.
        }

        /**
         * Provides information on the User Group of the SecurityLogEntry
         */
        public static final class UserGroup
        {
            UserGroup( int nUserGroupID )
            {
                m_userGroupID = nUserGroupID;
            }

            private int m_userGroupID = -1;

            /**
             * Returns the id of the UserGroup from the server.
             */
            public int getUserGroupID() 
            { 
                return m_userGroupID; 
            }
            
            public String toString()
            {
                return "userGroupID: " + m_userGroupID;
            }
        }

        /**
         * Provides information on the Object ACL of the SecurityLogEntry
         */
        public static final class ObjectACL
        {
            ObjectACL( int nClassID, int nObjectID )
            {
                m_classID = nClassID;
                m_objectID = nObjectID;
            }

            private int m_classID = -1;
            private int m_objectID = -1;

            /**
             * Returns the id of the Class the object this ACL event relates to is.
             * i.e. Item.CLASS_ID
             */
            public int getClassID() { return m_classID; }

            /**
             * Returns the id of the Object the ACL event relates to.
             */
            public int getObjectID() { return m_objectID; }
            
            public String toString()
            {
                return "classID: " + m_classID + ", objectID: " + m_objectID;
            }
        }

        /**
         * Provides information on the Container ACL of the SecurityLogEntry
         */
        public static final class ContainerACL
        {
            ContainerACL( int nContainerID, int nClassID, int nObjectID )
            {
                m_containerID = nContainerID;
                m_classID = nClassID;
                m_objectID = nObjectID;
            }

            private int m_containerID = -1;
            private int m_classID = -1;
            private int m_objectID = -1;
            
            /**
             * Returns the container id this security entry relates to.
             */
            public int getContainerID() { return m_containerID; }

            /**
             * Returns the id of the Class the object this ACL event relates to is.
             * i.e. Item.CLASS_ID
             */
            public int getClassID() { return m_classID; }

            /**
             * Returns the id of the Object the ACL event relates to.
             */
            public int getObjectID() { return m_objectID; }

            public String toString()
            {
                return "containerID: " + m_containerID + ", classID: " + m_classID + ", objectID: " + m_objectID;
            }
        }

        /**
         * Provides information on the Access Check of the SecurityLogEntry
         */
        public static final class AccessCheck
        {
            AccessCheck( int nClassID, int nObjectID )
            {
                m_classID = nClassID;
                m_objectID = nObjectID;
            }

            int m_classID = -1;
            int m_objectID = -1;

            /**
             * Returns the id of the Class the object this ACL event relates to is.
             * i.e. Item.CLASS_ID
             */
            public int getClassID() { return m_classID; }

            /**
             * Returns the id of the Object the ACL event relates to.
             */
            public int getObjectID() { return m_objectID; }            
            
            public String toString()
            {
                return "classID: " + m_classID + ", objectID: " + m_objectID;
            }
        }
        
        /**
         * Provides information on the Workstation of the SecurityLogEntry
         */
        public static final class Workstation
        {
            Workstation( int id, String sName )
            {
                m_id = id;
                m_name = sName;
            }

            private int m_id = -1;
            private String m_name = "";

            /**
             * Gets the workstation's id number.
             */
            public int getID() { return m_id; }

            /**
             * Gets the workstation's name.
             */
            public String getName() { return m_name; }
            
            public String toString()
            {
                return "Workstation ID: " + m_id + ", name: " + m_name;
            }
        }


        // Class definition.
        private Server m_server;
        private int m_secEventType;
        private int m_userID;
        private int m_workstationID;
        private DateTime m_timestamp;
        private boolean m_bFailure;
        private String m_objectDisplayText;
        /**
         * The constructor does not set this. getSecurityLog sets it through setWorkstation after
         * the whole reply is read, so it stays null until then, and stays null for unmatched IDs.
         */
        Workstation m_workstation;
        private AccessCheck m_accessCheckSecLogID;
        private ContainerACL m_containerACLSecLogID;
        private ObjectACL m_objectACLSecLogID;
        private UserGroup m_userGroupSecLogID;


        SecurityLogEntry
            (
                Server server,
                int secEventType,
                int userID,
                int workStationID,
                DateTime timestamp,
                boolean bFailure,
                String objDisplayText,
                UserGroup classSecurityID,
                ContainerACL containerACLSecurityID,
                ObjectACL objectACLSecurityID,      
                AccessCheck objectPermissionCheckID
                )
        {
            m_server = server;
            m_userID = userID;
            m_workstationID = workStationID;
            m_timestamp = timestamp;
            m_bFailure = bFailure;
            m_objectDisplayText = objDisplayText;
            m_userGroupSecLogID = classSecurityID;
            m_containerACLSecLogID = containerACLSecurityID;
            m_objectACLSecLogID = objectACLSecurityID;
            m_accessCheckSecLogID = objectPermissionCheckID;

            m_secEventType = secEventType;
        }


        /**
         * Returns the SecurityLogEntry type used to determine what
         * contents are present in its properties.  This will also
         * indirectly indicated which of its properties with be
         * null returning null or its default values.
         */
        public EventType getSecurityEventType()
        {
            // The type is stored as a raw ID and converted on each call. An ID missing from
            // EventType.ALL gives null.
            return EventType.fromID(m_secEventType);
        }

        /**
         * Returns the User object who caused the event.
         */
        public User getUser()           { return m_server.findCachedUser(m_userID); }

        /**
         * Kept so getSecurityLog can find the Workstation once all workstations have been read.
         */
        int getWorkstationID() { return m_workstationID; }

        /**
         * Returns the Workstation object that identifies
         * the Workstation the event originated from.
         */
        public Workstation getWorkstation() { return m_workstation; }


        /**
         * Returns the timestamp when the event occurred
         * as a dateTime.
         */
        public DateTime getTimestamp() { return m_timestamp; }
        /**
         * Specifies a failure case.
         */
        public boolean isFailure() { return m_bFailure; }
        /**
         * The display text of the security event.
         */
        public String getObjectDisplayText() { return m_objectDisplayText; }


        /**
         * This will only have a value when the EventType is
         * EventType.USER_GROUP_ADDED
         * EventType.USER_GROUP_DROPPED
         * EventType.USER_GROUP_EDITED
         * EventType.USER_GROUP_STATUS_CHANGED
         * EventType.USER_GROUP_FORCED_LOGOUT
         * EventType.USER_CHANGED
         * otherwise, it would be null.
         *
         * Returns a UserGroup object to respresent the entry.
         */
        public UserGroup getUserGroup() { return m_userGroupSecLogID; }


        /**
         * This will only have a value when the EventType is
         * EventType.CONTAINER_ACL_ADDED_OR_EDITED
         * EventType.CONTAINER_ACL_DELETED
         * otherwise, it would be null.
         *
         * Returns a ContainerACL object to respresent the entry.
         */
        public ContainerACL getContainerACL() { return m_containerACLSecLogID; }


        /**
         * This will only have a value when the EventType is
         * EventType.OBJECT_ACL_ADDED_OR_EDITED
         * EventType.OBJECT_ACL_DELETED
         * EventType.OBJECT_ACL_ADDED_TO_OWNER
         * EventType.OBJECT_ACL_DROPPED_FROM_OWNER
         * EventType.OBJECT_ACL_ACQUIRED_OWNERSHIP
         * otherwise, it would be null.
         *
         * Returns an ObjectACL object to respresent the entry.
         */
        public ObjectACL getObjectACL() { return m_objectACLSecLogID; }


        /**
         * This will only have a value when the EventType is
         * EventType.OBJECT_ACCESS_CHECKED
         * otherwise, it would be null.
         *
         * Returns an AccessCheck object to respresent the entry.
         */
        public AccessCheck getAccessCheck() { return m_accessCheckSecLogID; }        

        
        /**
         * Creates the String representation of the class.
         */
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("\t");
            sb.append("User: " + getUser().toString() );
            
            Workstation workstation = getWorkstation(); 
            if( workstation == null ) sb.append(" Workstation: " + "null" );
            else sb.append(" Workstation: " + workstation.toString());
            
            sb.append(" Timestamp: " + m_timestamp.toString() );
            sb.append(" Failure: " + m_bFailure );
            sb.append(" Display: " + m_objectDisplayText);

            if( m_userGroupSecLogID != null ) 
            {
                sb.append(" UserGroup: >>>");
                sb.append(m_userGroupSecLogID.toString());
                sb.append("<<< ");
            }
            if( m_containerACLSecLogID != null ) 
            {
                sb.append(" ContainerACL: >>>");
                sb.append(m_containerACLSecLogID.toString());
                sb.append("<<< ");
            }
            if( m_objectACLSecLogID != null ) 
            {
                sb.append(" ObjectACL: >>>");
                sb.append(m_objectACLSecLogID.toString());
                sb.append("<<< ");
            }
            if( m_accessCheckSecLogID != null ) 
            {
                sb.append(" AccessCheck: >>>");
                sb.append(m_accessCheckSecLogID.toString());
                sb.append("<<< ");
            }
            return sb.toString();
        }


        /**
         * Called by getSecurityLog once all workstations have been read.
         */
        protected void setWorkstation( Workstation workstation )
        {
            m_workstation = workstation;
        }
    }


    /**
     * Used to indicate the current state the server is in.
     */
    public static final class LockStatus
    {
        private final int m_id;
        private final String m_name;
        private LockStatus( int id, String name )
        {
            m_id = id;
            m_name = name;
        }
        /**
         * Returns the name of the server's LockStatus.
         */
        public String getName()
        { 
            return m_name; 
        }
        /**
         * Returns the internal id used by the server to refer to this LockStatus.
         */
        public int getID() 
        { 
            return m_id; 
        }

        public static final LockStatus LOCKED = new LockStatus( 1, Res.getString("SERVER_LOCK_STATUS_LOCKED") );
        public static final LockStatus LOCKED_EXCLUSIVELY = new LockStatus( 3, Res.getString("SERVER_LOCK_STATUS_LOCKED_EXCLUSIVELY") );
        public static final LockStatus UNLOCKED = new LockStatus( 2, Res.getString("SERVER_LOCK_STATUS_UNLOCKED") );

        public static final LockStatus[] ALL =
            {
                LOCKED,
                LOCKED_EXCLUSIVELY,
                UNLOCKED
            };
            
        /**
         * Same lookup rule as EventType.fromID: a linear search over ALL, with null for an
         * unlisted ID. The order of ALL does not matter because the IDs are unique.
         */
        public static LockStatus fromID( int id )
        {
            for( int i = 0; i < ALL.length; i++ )
            {
                if( ALL[ i ].getID() == id )
                {
                    return ALL[ i ];
                }
            }
            return null;
        }
        
        @Override
        public boolean equals( Object o )
        {
            if( this == o ) 
            {
                return true;
            }
            
            if( o instanceof LockStatus )
            {
                return m_id == ((LockStatus) o).m_id;
            }
            
            return false;
        }
        @Override
        public int hashCode() 
        { 
            return m_id; 
        }   // Because m_id must be unique, it's good enough for a default.

    }

    /**
     * Used to indicate which information to write in the log.
     */
    public static final class ServerLogMode
    {
        private final int m_id;
        private final String m_name;
        private ServerLogMode( int id, String name )
        {
            m_id = id;
            m_name = name;
        }
        /**
         * Returns the name of the server's ServerLogMode.
         */
        public String getName()
        { 
            return m_name; 
        }
        /**
         * Returns the internal id used by the server to refer to this ServerLogMode.
         */
        public int getID() 
        { 
            return m_id; 
        }

        /**
         * These IDs are the CmdGetLog mode flags. writeLogFile ORs the IDs of the chosen modes,
         * and getNewLogMode decodes the combination from its low four bits.
         */
        public static final ServerLogMode LOG_ALL = new ServerLogMode( CmdGetLog.LOG_ALL, Res.getString("SERVER_LOG_MODE_ALL") );
        public static final ServerLogMode LOG_ASSERTIONS = new ServerLogMode( CmdGetLog.LOG_ASSERTIONS, Res.getString("SERVER_LOG_MODE_ASSERTIONS") );
        public static final ServerLogMode LOG_EXCEPTIONS = new ServerLogMode( CmdGetLog.LOG_EXCEPTIONS, Res.getString("SERVER_LOG_MODE_EXCEPTIONS") );
        public static final ServerLogMode LOG_MESSAGES = new ServerLogMode( CmdGetLog.LOG_MESSAGES, Res.getString("SERVER_LOG_MODE_MESSAGES") );
        public static final ServerLogMode LOG_WARNINGS = new ServerLogMode( CmdGetLog.LOG_WARNINGS, Res.getString("SERVER_LOG_MODE_WARNINGS") );

        public static final ServerLogMode[] ALL =
            {
                LOG_ALL,
                LOG_ASSERTIONS,
                LOG_EXCEPTIONS,
                LOG_MESSAGES,
                LOG_WARNINGS,
            };
            
        public static ServerLogMode fromID( int id )
        {
            for( int i = 0; i < ALL.length; i++ )
            {
                if( ALL[ i ].getID() == id )
                {
                    return ALL[ i ];
                }
            }
            return null;
        }
        
        @Override
        public boolean equals( Object o )
        {
            if( this == o ) 
            {
                return true;
            }
            
            if( o instanceof ServerLogMode )
            {
                return m_id == ((ServerLogMode) o).m_id;
            }
            
            return false;
        }
        @Override
        public int hashCode() 
        { 
            return m_id; 
        }   // Because m_id must be unique, it's good enough for a default.

    }


    /**
     * Used to indicate which kind of log to retrieve: 
     * A current log from the server or the purge log.
     */
    public static final class ServerLogType
    {
        private final int m_id;
        private final String m_name;
        private ServerLogType( int id, String name )
        {
            m_id = id;
            m_name = name;
        }
        /**
         * Returns the name of the server's ServerLogType.
         */
        public String getName()
        { 
            return m_name; 
        }
        /**
         * Returns the internal id used by the server to refer to this ServerLogType.
         */
        public int getID() 
        { 
            return m_id; 
        }

        /**
         * This ID is sent as the first int of the CmdGetLog request.
         */
        public static final ServerLogType LOG_TYPE_SERVER = new ServerLogType( 0, Res.getString("SERVER_LOG_TYPE_SERVER") );
        public static final ServerLogType LOG_TYPE_PURGE = new ServerLogType( 1, Res.getString("SERVER_LOG_TYPE_PURGE") );

        public static final ServerLogType[] ALL =
            {
                LOG_TYPE_SERVER,
                LOG_TYPE_PURGE,
            };
            
        public static ServerLogType fromID( int id )
        {
            for( int i = 0; i < ALL.length; i++ )
            {
                if( ALL[ i ].getID() == id )
                {
                    return ALL[ i ];
                }
            }
            return null;
        }
        
        @Override
        public boolean equals( Object o )
        {
            if( this == o ) 
            {
                return true;
            }
            
            if( o instanceof ServerLogType )
            {
                return m_id == ((ServerLogType) o).m_id;
            }
            
            return false;
        }
        @Override
        public int hashCode() 
        { 
            return m_id; 
        }   // Because m_id must be unique, it's good enough for a default.
    }
    

    /**
     * This is used to retrieve the License information from the server.
     */
    public static final class License
    {
        private Server m_server;

        License( Server server )
        {
            m_server = server;
        }

        private int m_nTotalFixedLicenses = 0;
        private int m_nAvailFixedLicenses = 0;
        private int m_nTotalFloatingLicenses = 0;
        private int m_nAvailFloatingLicenses = 0;
        private int m_nUnassignedLicenseUsers = 0;

        /**
         * Returns the number of unassigned license users.
         */
        public int getUnassignedLicenseUsers() { return m_nUnassignedLicenseUsers; }

        /**
         * Returns the total number of fixed licenses.
         */
        public int getTotalFixedLicenses() { return m_nTotalFixedLicenses; }
        /**
         * Returns the number of unused fixed licenses.
         */
        public int getAvailableFixedLicenses() { return m_nAvailFixedLicenses; }
        /**
         * Returns the number of floating licenses allowed on the server.
         */
        public int getTotalFloatingLicenses() { return m_nTotalFloatingLicenses; }
        /**
         * Returns the number of floating licenses that can be assigned remaining on the server.
         */
        public int getAvailableFloatingLicenses() { return m_nAvailFloatingLicenses; }

        /**
         *  Represents a Borland Licensing server (Slip) 
         */
        public static final class BLS
        {
            protected BLS()
            {
            }

            BLS(int nSlipGuid, String nsDescription )
            {
                m_slipGUID = nSlipGuid;
                m_description = nsDescription;
            }

            private int m_slipGUID = -1;
            private String m_description = "";

            /**
             * Gets the slip GUID number.
             */
            public int getSlipGuid() { return m_slipGUID; }
            /**
             * Gets the slip server description.
             */
            public String getDescription() { return m_description; }


            protected static void writeBLSLicenseArray( Command command, BLS[] licenseArray ) throws java.io.IOException
            {
                // Writes the layout that readBLSLicenseArray reads: a count, then for each entry
                // the slip GUID int and the description string. An empty array writes just a count
                // of 0.
                int nSize = licenseArray.length; 
                command.writeInt( nSize );
                for( int i = 0; i < nSize; i++ )
                {
                    licenseArray[i].writeGuts( command );
                }
            }

            protected void writeGuts( Command command ) throws java.io.IOException
            {
                command.writeInt( m_slipGUID );
                command.writeString( m_description );
            }

        }


        /**
         * Gets the descriptions of the BLS licenses.
         */
        public BLS[] getBLSLicenses()
        {
            CmdGetLicenseServerInfoList command = new CmdGetLicenseServerInfoList( m_server );
            command.execute();
            return command.getLicenseInfos();
        }

		private static final class CmdGetLicenseServerInfoList extends CmdMacroServerCommand
		{
            private BLS[] m_licenseInfos;

            public CmdGetLicenseServerInfoList( Server server )
            {
                super(server, 0);
            }
            
            @Override
            public boolean isRetrySupported() 
            {
                return true;
            }
            
            public BLS[] getLicenseInfos()
            {
                return m_licenseInfos;
            }

            @Override
            public void push( Command command ) throws java.io.IOException
            {
                // Does not do anything.
            }

            @Override
            public void pop( Command command ) throws java.io.IOException
            {
                m_licenseInfos = readBLSLicenseArray( command );
            }

            private final CommandRoute m_route = new CommandRoute( m_commandRouteFlag,
                                                                   0,
                                                                   2061, 
                                                                   "SRVR_CMD_GET_LICENSE_SERVER_INFO_LIST" );

            @Override
            CommandRoute getCommandRoute()
            {
                return m_route;
            }

            protected static BLS[] readBLSLicenseArray( Command command ) throws java.io.IOException
            {
                // The count sizes the array directly. Each element is read by readBLSLicenseGuts
                // in the same GUID-then-description order that writeGuts uses.
                int nSize = command.readInt();
                BLS[] returnValue = new BLS[nSize];
                for( int i = 0; i < nSize; i++ )
                {
                    returnValue[i] = readBLSLicenseGuts( command );
                }
                return returnValue;
            }

            protected static BLS readBLSLicenseGuts( Command command ) throws java.io.IOException
            {
                // Built with the no-argument constructor; both fields are then overwritten from
                // the reply.
                BLS retval = new BLS();
                retval.m_slipGUID = command.readInt();
                retval.m_description = command.readString();
                return retval;
            }
        }

        private Hashtable m_BLSSlipGUIDs = null;
        private Hashtable m_numberOfUsers = null;

        /**
         * Gets the slip GUIDs used in the server that are counted as BLS licenses.
         */
        public int[] getBLSSlipGUIDs()
        {
            // The values of m_BLSSlipGUIDs equal their keys, so each GUID is collected once. The
            // order follows the Hashtable, not the reply.
            int[] retVal = new int[m_BLSSlipGUIDs.size()];

            Object keys[] = m_BLSSlipGUIDs.keySet().toArray();

            int i=0;

            for(int j=0;j<keys.length;j++)
            {
                Integer slipGUID = (Integer)m_BLSSlipGUIDs.get(keys[j]);
                retVal[i++] = slipGUID.intValue();
            }

            return retVal;
        }

        /**
         * Gets the total number of users associated with the specific BLS slip (slipGUID).
         */
        public int getNumUsersForBLSLicense(int slipGUID)
        {
            // A slip GUID that was not in the reply gives 0 rather than failing.
            Integer numUsers = (Integer)m_numberOfUsers.get(new Integer(slipGUID));

            if(numUsers != null)
                return numUsers.intValue();

            return 0;
        }


        protected void readGuts( Command command ) throws java.io.IOException
        {
            m_nTotalFixedLicenses = command.readInt();
            m_nAvailFixedLicenses = command.readInt();
            m_nTotalFloatingLicenses = command.readInt();
            m_nAvailFloatingLicenses = command.readInt();
            command.readRaw();      // Raw data that is ignored.
            m_nUnassignedLicenseUsers = command.readInt();
            int nCount = command.readInt();
            // The reply holds four license counts, a raw block that is skipped, the unassigned
            // count, then a count of (slip GUID, user count) int pairs. Both tables stay null
            // until this runs, so the BLS getters rely on readGuts having been called.
            // readServerLicenseInfo calls it right after construction.
            m_BLSSlipGUIDs = new Hashtable( nCount );
            m_numberOfUsers = new Hashtable( nCount );
            for( int i = 0; i < nCount; i++ )
            {
                Integer slipGUID = new Integer(command.readInt());
                // Both tables are keyed by slip GUID. A GUID repeated in the reply keeps one
                // entry, with the user count read last.
                m_BLSSlipGUIDs.put( slipGUID, slipGUID );
                m_numberOfUsers.put( slipGUID, new Integer(command.readInt()) );
            }
        }

    }   // End of License class.


    /**
     * Returns the license information of the server.
     */
    public License getLicenseInformation()
    {
        CmdGetLicenseInfo command = new CmdGetLicenseInfo( getServer());
        command.execute();
        return command.getInfo();
    }

	private static final class CmdGetLicenseInfo extends CmdMacroServerCommand
	{
        private Server m_server;
        private License m_info;

        public CmdGetLicenseInfo( Server server )
        {
            super(server, 1);
            m_server = server;
        }
        
        public License getInfo()
        {
            return m_info;
        }

        @Override
        public boolean isRetrySupported() 
        {
            return true;
        }
        
        @Override
        public void push( Command command ) throws java.io.IOException
        {
            // Does not do anything.
        }

        @Override
        public void pop( Command command ) throws java.io.IOException
        {
            m_info = readServerLicenseInfo( command, m_server );
            return;
        }

        @Override
        CommandRoute getCommandRoute()
        {
            CommandRoute route = new CommandRoute( m_commandRouteFlag,
                                                   0,
                                                   1024, 
                                                   "SRVR_CMD_GET_LICENSE_INFO" );
            return route;
        }

        protected static License readServerLicenseInfo( Command command, Server server ) throws java.io.IOException
        {
            License license = new License( server );
            license.readGuts( command );
            return license;
        }

    }


    // ------------------ 
    // Hive Manager.
    // ------------------

    /**
     * Returns the HiveManager object which is used to handle 
     * any and all hive configuration and locating tasks on
     * the server.
     */
    public HiveManager getHiveManager()
    {
        // Created once on first use and reused for the life of this object.
        if( m_hiveManager == null )
        {
            m_hiveManager = new HiveManager( getServer() );
        }
        return m_hiveManager;
    }



    // ------------------ 
    // LDAP configuration.
    // ------------------

    /**
     * Attempts to establish a connection to an LDAP server using the supplied settings.
     * 
     * @param sHost The host name or IP address.
     * @param nPort The port number.
     * @param bEncryptedConnection Whether the connection is encrypted.
     * @return true if connection was successful; otherwise return false.
     */
    public boolean testDirectoryServiceSettings( String sHost, int nPort, boolean bEncryptedConnection )
    {
        CmdTestLDAP command = new CmdTestLDAP( getServer(), sHost, nPort, bEncryptedConnection );
        command.execute();
        return command.getSuccess();
    }


    private static final class CmdTestLDAP extends CmdMacroServerCommand
    {
        private boolean m_bSuccess = false;
        private String m_url;
        private int m_port;
        private boolean m_bSecure;

        public CmdTestLDAP( Server server, String url, int port, boolean bSecure )
        {
            super(server, 0);
            m_url = url;
            m_port = port;
            m_bSecure = bSecure;
        }

        @Override
        public boolean isRetrySupported() 
        {
            return true;
        }
        
        public boolean getSuccess() { return m_bSuccess; }

        @Override
        public void push( Command command ) throws java.io.IOException
        {
            command.writeString( m_url );
            command.writeInt( m_port );
            command.writeBoolean( m_bSecure );
        }

        @Override
        public void pop( Command command ) throws java.io.IOException
        {
            // On failure the server adds a message string. It is read so the reply is fully
            // consumed, but it is not kept, so callers see only false.
            m_bSuccess = command.readBoolean();
            if( !m_bSuccess )
            {
                // FAILURE - message from server
                command.readString();
            }
        }


        private static final CommandRoute m_route = new CommandRoute( 1073741824,
                                                                     0,
                                                                     118,
                                                                     "SRVR_COMMAND_TEST_LDAP" );
        @Override
        CommandRoute getCommandRoute()
        {
            return m_route;
        }

    }



    // ------------------ 
    // Server configuration.
    // ------------------

    /**
     * @undocumented
     */
    ServerConfiguration getPublicConfiguration()
    {
        Server server = getServer();
        ServerConfiguration config = new ServerConfiguration( server );
        config.m_serverAdmin = this;
        // Public parameters are asked for only on servers that support the release 12.0 features.
        // For older servers the flag keeps its default.
        if( server.getSupportedFeatures().supportsReleaseTwelveZeroFeatures() )
            config.m_publicParameters = true;
        return config;
    }


    /**
     * Returns the current server configuration.
     * @return the current server configuration.
     */
    public ServerConfiguration getConfiguration()
    {
        ServerConfiguration config = new ServerConfiguration( getServer() );
        config.m_serverAdmin = this;
        return config;
    }

    private Boolean m_mixedEOL = null;
    /**
     * Determines if the server is configured to treat files with mixed End of Line content as binary or text.
     * @return true if the server is configured to treat files with mixed End of Line content as binary
     * or false if the server is not so configured.
     */
    public Boolean treatMixedEOLFileContentAsBinary()
    {
        // Fetched from the server once, then kept for the life of this object. setConfiguration
        // does not reset it, so later configuration changes do not show here.
        if(m_mixedEOL==null)
            m_mixedEOL = new Boolean(getConfiguration().treatMixedEOLFileContentAsBinary());
        return m_mixedEOL;    
    }
    
    /**
     *  Updates the server configuration with to the configuration provided.
     *  @param config the configuration to be used by the server.
     */
    public void setConfiguration(ServerConfiguration config)
    {
        // The configuration is sent first. Named options changed through it go out in a separate
        // command afterwards, and the modified flag is cleared only after that command returns, so
        // if it throws the flag stays set. The local inactivity timeout is then the configured
        // value divided by 60 with truncation: 1800 gives 30, and 90 gives 1.
        new CmdSetServerConfig( config ).execute( getServer().useConnection(), getServer().getSession().getID(), 0, 0 );

        if(config.m_bNamedOptionsModified)
        {
            setNamedConfigOptions(config.m_namedOptions);
            config.m_bNamedOptionsModified = false;
        }

        // Update the locally kept inactivity timeout.
        getServer().m_nInactivityTimeout = config.getInactivityTimeout() / 60;
    }

    private static final class CmdSetServerConfig extends CommandMacro
    {
        private ServerConfiguration m_config;

        public CmdSetServerConfig( ServerConfiguration config )
        {
            m_config = config;
        }

        @Override
        public boolean isRetrySupported() 
        {
            return true;
        }
        
        @Override
        public void push( Command command ) throws java.io.IOException
        {
            m_config.writeGuts( command );
        }

        @Override
        public void pop( Command command ) throws java.io.IOException
        {
        }

        private static final CommandRoute m_route = new CommandRoute( 1073741824,
                                                                     0,
                                                                     2033,
                                                                     "SRVR_CMD_SET_SERVER_CONFIG" );
        @Override
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    // ------------------ 
    // Server policy.
    // ------------------

    /**
     * Returns the SystemPolicy of this server.
     */
    public SystemPolicy getPolicy()
    {
        	CmdGetSystemPolicy command = new CmdGetSystemPolicy();
		command.execute( getServer().useConnection(), getServer().getSession().getID(), 0, 0 );
		return command.getPolicy();
    }

	private static final class CmdGetSystemPolicy extends CommandMacro
	{
        private SystemPolicy m_policy;

		public CmdGetSystemPolicy()
        {
        }

        public SystemPolicy getPolicy()
        {
            return m_policy;
        }

        @Override
        public boolean isRetrySupported() 
        {
            return true;
        }
        
		@Override
		public void push( Command command ) throws java.io.IOException
        {
        }

		@Override
		public void pop( Command command ) throws java.io.IOException
        {
            m_policy = readSystemPolicy( command );
        }

        private static final CommandRoute m_route = new CommandRoute( 1073741824,
                                                                      0,
                                                                      2037,
                                                                      "SRVR_CMD_GET_SYSTEM_POLICY" );

        @Override
        CommandRoute getCommandRoute()
        {
            return m_route;
        }

        protected static SystemPolicy readSystemPolicy( Command command ) throws java.io.IOException
        {
            SystemPolicy sysPolicy = new SystemPolicy( false );
            sysPolicy.readGuts( command );
            return sysPolicy;
        }
    }

    /**
     * Use this to persist a new SystemPolicy for this server.
     */
    public void setPolicy( SystemPolicy systemPolicy )
    {
        new CmdSetSystemPolicy( systemPolicy ).execute( getServer().useConnection(), getServer().getSession().getID(), 0, 0 );
    }

    private static final class CmdSetSystemPolicy extends CommandMacro
    {
        private SystemPolicy m_policy;

        public CmdSetSystemPolicy( SystemPolicy systemPolicy )
        {
            m_policy = systemPolicy;
        }

        @Override
        public boolean isRetrySupported() 
        {
            return true;
        }
        
        @Override
        public void push( Command command ) throws java.io.IOException
        {
            m_policy.writeGuts( command );
        }

        @Override
        public void pop( Command command ) throws java.io.IOException
        {
        }

        private static final CommandRoute m_route = new CommandRoute( 1073741824,
                                                                     0,
                                                                     2038,
                                                                     "SRVR_CMD_SET_SYSTEM_POLICY" );
        @Override
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    /**
     * Gets the server command stats.
     */
    public void getServerCommandStats( OutputStream out ) throws IOException
    {
        CmdGetServerCommandStats command = new CmdGetServerCommandStats( out );
        command.execute( getServer().useConnection(), getServer().getSession().getID(), 0, 0 );
    }
    
    private static final class CmdGetServerCommandStats extends CommandMacro
    {
        private OutputStream m_out;
        private boolean m_bCanRetry;
        
        public CmdGetServerCommandStats(OutputStream out)
        {
            m_out = out;
            m_bCanRetry = true;
        }
        
        @Override
        public boolean isRetrySupported() 
        {
            return m_bCanRetry;
        }
        
        @Override
        public void push( Command command ) throws java.io.IOException
        {
        }

        @Override
        public void pop( Command command ) throws java.io.IOException
        {
            // Retry is switched off before any bytes are copied. Once the reply has started
            // streaming into the caller's OutputStream, running the command again would write a
            // second copy after data already written. Failures before a reply arrives can still be
            // retried.
            m_bCanRetry = false;
            command.readStream(m_out);
        }
        
        private static final CommandRoute m_route = new CommandRoute( 1073741824,
                                                                     0,
                                                                     2040,
                                                                     "SRVR_CMD_GET_SERVER_COMMAND_STATS" );
        @Override
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }
    
    /**
    * This writes the server command stats to the file if accessible. 
    * 
    *<P>
    *  @param file File to write the stats to.
    *  @throws IOException when the file can not be written to or is inaccessible.
    */
    public void writeServerCommandStats( java.io.File file ) throws IOException
    {
        // Starts null so the finally block closes only what was opened. If FileOutputStream fails,
        // there is nothing to close.
        OutputStream dataOut = null;
        try
        {
            // A 64 KB buffer lets the stats reach the file in large writes.
            dataOut = new BufferedOutputStream( new FileOutputStream( file ), 64 * 1024 ); 
            getServerCommandStats( dataOut );
            dataOut.flush();    // Throw this here so error is known.
        }
        finally
        {
            // Runs even when the fetch or the flush throws, so the file handle is always released.
            if( dataOut != null )
                dataOut.close();
        }
    }

    // ------------------ 
    // Server command locking.
    // ------------------

    public LockStatus getServerLockStatus()
    {
        CmdGetServerLock command = new CmdGetServerLock();
        command.execute( getServer().useConnection(), getServer().getSession().getID(), 0, 0 );
        int nStatus = command.getLockStatus();
        // These values match the LockStatus IDs: 1 locked, 2 unlocked, 3 locked exclusively. Any
        // other value means pop rejected the reply and left -1, and the call ends in
        // IllegalStateException.
        if(nStatus == 1)
        {
            return LockStatus.LOCKED;
        }
        else if(nStatus == 3)
        {
            return LockStatus.LOCKED_EXCLUSIVELY;
        }
        else if(nStatus == 2)
        {
            return LockStatus.UNLOCKED;
        }

        throw new IllegalStateException();
    }

    private static final class CmdGetServerLock extends CommandMacro
    {
        private int m_lockMode = -1;

        public CmdGetServerLock()
        {
        }

        public int getLockStatus()
        { 
            return m_lockMode;
        }
        
        @Override
        public boolean isRetrySupported() 
        {
            return true;
        }
        
        @Override
        public void push( Command command ) throws java.io.IOException
        {
        }

        @Override
        public void pop( Command command ) throws java.io.IOException
        {
            // Only 1, 2 or 3 is stored. Any other value is reported through Assert.internalError,
            // and m_lockMode stays -1.
            int nLockMode = command.readInt();
            if( ( nLockMode == 1 ) ||
                    ( nLockMode == 2 ) ||
                    ( nLockMode == 3 )
                )
            {
                m_lockMode = nLockMode;
            }
            else
            {
                Assert.internalError( "CmdGetServerLock.pop(), lockMode=" + nLockMode );
            }
        }

        private static final CommandRoute m_route = new CommandRoute( 1073741824,
                                                                     0,
                                                                     2045, 
                                                                     "SRVR_CMD_GET_SERVER_COMMAND_MODE" );
        @Override
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    /**
    * Locks the server so that only privileged users
    * can open connections and log into the server.
    */
    public void lockServer()
    {
        // 1 is the ID of LockStatus.LOCKED.
        new CmdSetServerLock( 1 ).execute( getServer().useConnection(), getServer().getSession().getID(), 0, 0 );
    }

    private static final class CmdSetServerLock extends CommandMacro
    {
        private int m_lockMode = -1;

        public CmdSetServerLock( int lockMode )
        {
            // These are the three LockStatus IDs. lockServer sends 1, unlockServer sends 2 and
            // lockServerExclusively sends 3.
            if( ( lockMode == 1 ) ||
                    ( lockMode == 2 ) ||
                    ( lockMode == 3 )
               )
            {
                m_lockMode = lockMode;
            }
            else
            {
                Assert.internalError( "CmdSetServerLock.CmdSetServerLock(), lockMode=" + lockMode + "." );
            }
        }

        @Override
        public boolean isRetrySupported() 
        {
            return isRetrySupportedForEditCommand();
        }

        @Override
        public void push( Command command ) throws java.io.IOException
        {
            command.writeInt( m_lockMode );
        }

        @Override
        public void pop( Command command ) throws java.io.IOException
        {
            // nothing from the command at this time.
        }

        private static final CommandRoute m_route = new CommandRoute( 1073741824,
                                                                     0,
                                                                     2041,
                                                                     "SRVR_CMD_SET_SERVER_COMMAND_MODE" );
        @Override
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

  
    /**
    * Locks the server exclusively.
    */
    public void lockServerExclusively()
    {
        // 3 is the ID of LockStatus.LOCKED_EXCLUSIVELY.
        new CmdSetServerLock( 3 ).execute( getServer().useConnection(), getServer().getSession().getID(), 0, 0 );
    }

  
    /**
     * Unlocks the server so that all user can now
     * communicate with the server again.
     */
    public void unlockServer()
    {
        // 2 is the ID of LockStatus.UNLOCKED.
        new CmdSetServerLock( 2 ).execute( getServer().useConnection(), getServer().getSession().getID(), 0, 0 );
    }

    /**
     * Shuts down the server.
     */
    public void shutdownServer()
    {
        new CmdShutdownServer().execute( getServer().useConnection(), getServer().getSession().getID(), 0, 0 );
    }

    private static final class CmdShutdownServer extends CommandMacro
    {
        public CmdShutdownServer()
        {
            // do nothing for now.
        }

        @Override
        public boolean isRetrySupported() 
        {
            return isRetrySupportedForEditCommand();
        }

        @Override
        public void push( Command command ) throws java.io.IOException
        {
            // nothing at this time.
        }

        @Override
        public void pop( Command command ) throws java.io.IOException
        {
            // nothing
        }

        private static final CommandRoute m_route = new CommandRoute( 1073741824,
                                                                     0,
                                                                     2042,
                                                                     "SRVR_CMD_SHUTDOWN" );
        @Override
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

  
    /**
    * Restarts the server.
    */
    public void restartServer()
    {
        new CmdRestartServer().execute( getServer().useConnection(), getServer().getSession().getID(), 0, 0 );
    }

    private static final class CmdRestartServer extends CommandMacro
    {
        public CmdRestartServer()
        {
            // do nothing for now.
        }

        @Override
        public boolean isRetrySupported() 
        {
            return isRetrySupportedForEditCommand();
        }

        @Override
        public void push( Command command ) throws java.io.IOException
        {
            // nothing at this time.
        }

        @Override
        public void pop( Command command ) throws java.io.IOException
        {
            // nothing
        }

        private static final CommandRoute m_route = new CommandRoute( 1073741824,
                                                                     0,
                                                                     2043,
                                                                     "SRVR_CMD_RESTART" );
        @Override
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }


    // ------------------ 
    // Rights
    // ------------------

    /**
     * Checks whether the currently logged-in user has the permissions specified by the given PermissionCollection object.
     * 
     * @param collection A collection of permissions to check.
     * @return true if the logged-in user has the permissions contained in the collection; otherwise return false.
     */
    public boolean hasPermissions( PermissionCollection collection )
    {
        // A null collection counts as not having the permissions, and no server call is made.
        if( collection == null )
        	return false;
               
        return SecurityAccess.accessTest( getServer(), collection.getPermissions() );
    }

    /**
     * Returns an array containing ACEs for the server.
     * @return an array containing ACEs for the server.
     */
    public ACE[] getRights()
    {
        return SecurityAccess.getServerACL( getServer(), true );
    }            

    /**
     * @undocumented
     */
    ACE[] getCachedRights()
    {
        return SecurityAccess.getServerACL( getServer(), false );
    }            

    /**
     * Changes (sets) the server ACL.
     * @param acl the ACEs to set on the server.
     */
    public void setRights( ACE[] acl )
    {
        SecurityAccess.setServerACL( getServer(), acl );
    }

    // ------------------ 
    // Fetch/refresh user and group accounts.
    // ------------------

    /**
     * @undocumented
     *
     * <P>
     * This flushes both the user and group account local
     * cache, which will be re-fetched (if needed) 
     * the next time the accounts are requested.
     */
    public void discard()
    {
        // Both collections are created if still absent, then emptied. Clearing m_cachedAccounts
        // makes the next populateAccounts call fetch again.
        getUserCacheRefCollection().discard();
        getGroupCacheRefCollection().discard();
        m_cachedAccounts = false;
    }

    /**
     * @undocumented
     *
     * This fetches the webLoginCount field(s) for the users
     * from the server and updates the appropriate users
     * with these values.
     */
    private static final class CmdGetWebLoginCounts extends CmdMacroGlobalServiceCommand
    {
        // To Server
        private ServerAdministration m_sa;

        // From Server
        private int[] m_userIDs;
        private int[] m_loginCounts;

        public CmdGetWebLoginCounts( ServerAdministration sa )
        {
            super(sa.getServer(), 65535);
            m_sa = sa;
        }

        @Override
        public boolean isRetrySupported() 
        {
            return true;
        }
        
        @Override
        public void push( Command command ) throws java.io.IOException
        {
        }

        @Override
        public void pop( Command command ) throws java.io.IOException
        {
            // The reply is a count followed by that many (user ID, web login count) int pairs. A
            // count of zero leaves both arrays empty, and apply then does nothing.
            int nSize = command.readInt();
            m_userIDs = new int[ nSize ];
            m_loginCounts = new int[ nSize ];
            for( int i = 0; i < nSize; i++ )
            {
                // Parse and populate the variables and do the work where needed.
                int userID = command.readInt();
                int webLoginCount = command.readInt();
                m_userIDs[ i ] = userID;
                m_loginCounts[ i ] = webLoginCount;
            }
        }

        /**
         * Must run only after execute, because pop fills the arrays read here. The arrays are
         * parallel: the count at index i belongs to the user ID at index i.
         */
        public void apply()
        {
            int nSize = m_userIDs.length; 
            for( int i = 0; i < nSize; i++ )
            {
                // The lookup goes through findUser(int), which reads the user cache directly and
                // never calls populateAccounts. Applying counts from inside populateAccounts
                // therefore does not re-enter it. User IDs in the reply that are not in the cache
                // are skipped.
                User user = m_sa.findUser(m_userIDs[i]);
                if( user != null )
                    user.setWebLogonCount( m_loginCounts[i] );
            }
        }

        private final CommandRoute m_route = new CommandRoute( 1073741824,
                                                               0,
                                                               2064, 
                                                               "SRVR_CMD_WEB_LOGIN_COUNT" );

        @Override
        CommandRoute getCommandRoute()
        { 
            return m_route; 
        }
    }

    /**
     * @undocumented
     * 
     * Populates the user and group collection caches.
     * @param bSuppressErrors if set to false, exceptions encountered while populating the user cache are thrown to the caller;
     * if set to true, they are kept and thrown by a later call with false.
     */
    void populateAccounts( boolean bSuppressErrors )
    {
        // The first call fetches users and groups. Later calls skip fetching until discard() or
        // refresh() clears m_cachedAccounts. The flag is set even when a fetch fails, so a failed
        // user fetch is not retried by itself.
        if( !m_cachedAccounts )
        {
            m_userAccountException = null;
            // Fetch users.
            try
            {
                getUserCacheRefCollection().populate();
                CmdGetWebLoginCounts command = new CmdGetWebLoginCounts( this );
                command.execute();
                command.apply();
            }
            catch( ServerException e )
            {
                // With suppression on, the user-fetch error is kept instead of thrown. A later
                // call with bSuppressErrors false, as from getUsers, throws it from the branch
                // below. Web login counts are fetched inside the same try, so they are skipped
                // whenever populating the users fails.
                if( !bSuppressErrors ) throw e;
                else m_userAccountException = e;
            }

            // Fetch groups.
            try
            {
                // Group fetch failures are swallowed in both modes and never reach the caller.
                getGroupCacheRefCollection().populate();
            }
            catch( ServerException e )
            {
                // Errors while fetching groups are ignored.
            }

            // Mark as populated.
            m_cachedAccounts = true;
            
            // Clean up dangling pointers.
            rebuildAccounts();
        }
        else if( !bSuppressErrors )
        {
            // This is reached only when the accounts were already cached on entry. The error kept
            // by an earlier suppressed call is thrown again on every such call.
            if( m_userAccountException != null ) throw m_userAccountException;
        }
    }


    /**
     * @undocumented
     * Clean up dangling pointers.
     */
    private void rebuildAccounts()
    {
        // Fix group parents.
        Group[] groups = (Group[]) getGroupCacheRefCollection().getRefs().toArray( new Group[ 0 ] ); 
        // Maps group ID to group for every cached group. It is passed to each user's fixGroupList
        // after the parent pass has removed groups whose parent is missing.
        Variant.TSHashMap groupTable = new Variant.TSHashMap();
        int nLength = groups.length;
        
        for( int i = 0; i < nLength; i++ )
        {
            Group group = groups[ i ];
            groupTable.put( new Integer( group.getID() ), group );
        }

		Group group;

		for( int i = 0; i < nLength; i++ )
		{
			group = groups[ i ];
			int nParentID = group.getParentID();
			Group parent = (Group)groupTable.get( new Integer( nParentID ) );
			// A parent ID of -1 marks a top-level group, and setParent then receives null. A group
			// whose parent ID is anything else but is not among the fetched groups is taken out of
			// the lookup table and gets no parent. The user membership pass below then cannot link
			// users to it, though the group itself stays in the group cache.
			if(parent == null && nParentID != -1)
            {
                groupTable.remove( new Integer( group.getID() ) );
            }
			else
    		    group.setParent( parent );
		}

        // Fetch all group users at once.
        Group.fetchAllMemberUserIDs( this );

        // Fix user membership.
        User[] users = _getUsers();
        if( users != null )
        {
            for( int i = 0; i < users.length; i++ )
                users[ i ].fixGroupList( groupTable );
        }
    }


    /**
     * @undocumented
     * Synchronizes the local user and group accounts of this server with the server.
     */
    public void refresh()
    {
        // Nothing happens unless one of the two caches reports that it needs a refresh. Then both
        // are refreshed and the group and user links are rebuilt.
        if( isRefreshRequired() )
        {
            // Because of this reset, the next populateAccounts call fetches and rebuilds again.
            m_cachedAccounts = false;
            getUserCacheRefCollection().refresh();
            getGroupCacheRefCollection().refresh();
            rebuildAccounts();
        }
    }


    /**
     * Returns the user with the specified login name or null (if can't find).
     * @param sLoginName the login name to look for.
     * @return a User object whose logonID is equal to the specified Login Name or null if not found.
     */
    public User findUser( String sLoginName )
    {
        // A null or empty name returns null without fetching accounts. Otherwise getUsers may
        // throw a kept user-fetch error. The match is exact and case-sensitive.
        if( sLoginName == null || sLoginName.length() == 0 )
            return null;

        User[] users = getUsers();
        for( int i = 0; i < users.length; i++ )
        {
            if( users[ i ].getLogOnName().equals( sLoginName ) )
                return users[ i ];
        }

        return null;
    }


    /**
     * @undocumented
     * Returns true if refresh is recommended.
     *
     * @return true if this connection requires a refresh.
     */
    public boolean isRefreshRequired()
    {
        return getUserCacheRefCollection().isRefreshRequired() || getGroupCacheRefCollection().isRefreshRequired();
    }

    
    /**
     * @undocumented
     */
    User[] _getUsers()
    {
        return (User[]) getUserCacheRefCollection().getRefs().toArray( new User[ 0 ] );
    }       

    /**
     * @undocumented
     */
    Group[] _getGroups()
    {
        return (Group[]) getGroupCacheRefCollection().getRefs().toArray( new Group[ 0 ] );
    }       


    /**
     * Retrieves all users defined on this server with login rights to the project as well as the 
     * groups that can be used to build an access control list.
     * @return an array of User objects representing all users on 
     * the server who can log into this project.
     */
    public User[] getUsers()
    { 
        // Errors are not suppressed here, so a user-fetch failure reaches the caller, whether it
        // happened now or was kept from an earlier suppressed call.
        populateAccounts( false ); 
        User[] results = _getUsers(); 

        // The list is never expected to be empty.
        if( results.length == 0 )
            Assert.internalError( "ServerAdministration.getUserAccounts(), length=0" );
            
        return results;
    }       


     /**
      * Retrieves all groups defined on this server with login rights 
      * to the server. These groups are used to build an access control
      * list.
      * @return an array of Group objects representing all groups on 
      * the server who have login rights to the server.
      */
    public Group[] getGroups()
    { 
        // Errors are suppressed, so this returns whatever the group cache holds even when fetching
        // users failed.
        populateAccounts( true ); 
        return _getGroups(); 
    }       


    // ------------------ 
    // Fetch individual user and group accounts.
    // ------------------

    /**
     * Returns the user that matches the specified ID.
     * 
     * @param nID The ID of the user to match.
     * @return the user that matches the specified ID or null if there is no such user.
     */
    public User findUser( int nID ) { return (User) getUserCacheRefCollection().getByID( nID ); }

    /**
     * Returns the group that matches the specified ID.
     * 
     * @param nID The ID of the group to match.
     * @return the group that matches the specified ID or null if there is no such group.
     */
    public Group findGroup( int nID )
    {
        // Populates first with errors suppressed, unlike findUser(int), which only reads the user
        // cache as it stands.
        populateAccounts( true );
        return (Group) getGroupCacheRefCollection().getByID( nID );
    }

    // ------------------ 
    // Groups.
    // ------------------

    /**
     * Populates the cache of the Groups that each User 
     * is associated with this server.
     */
    public void populateGroupMembershipForAllUsers()
    {
        // Version 12.0.0 or greater
        getServer().getSupportedFeatures().verifyIsRelease120Server();

        // Touch all users 
        // and if no groups have been assigned
        // to the user, fetch all assigned groups
        User[] users = getUsers();
        // The loop stops at the first user without group IDs. One CmdGetGroupMembershipForUser
        // call returns the memberships of all users; they are applied, then the loop breaks. If
        // every user already has group IDs, nothing is fetched.
        for( int i = 0; i < users.length; i++ )
        {
            if( users[ i ].hasGroupIDs() )
                continue;

            User.CmdGetGroupMembershipForUser cmd = new User.CmdGetGroupMembershipForUser(getServer());
            cmd.execute();
            Hashtable userGroupsMap = cmd.getUserGroupsMap();

            // populate all of the groups affiliated by users
            // on this server.
            Object[] usersIDs = userGroupsMap.keySet().toArray();
            for(int j=0;j<usersIDs.length;j++)
            {
                Integer userID = (Integer)usersIDs[j];
                int[] groupIDs = (int[])userGroupsMap.get(userID);
                
                // Group IDs are stored on the server-wide cached user and also, if present, on the
                // user in this administration cache, so both agree.
                getServer().findCachedUser(userID).setGroupIDs(groupIDs);

                // populate the user in the administration cache,
                // if the current user had not yet been initialized.
                User user = findUser(userID.intValue());
                if(user!=null)
                    user.setGroupIDs(groupIDs);
            }

            // Rebuilt once, after all memberships are applied, so that users link to the current
            // group objects.
            rebuildAccounts();
            break;
        }
        
    }
   

    // ------------------ 
    // Configuration values
    // ------------------

    /**
     * Return associated configuration option values for the passed configuration option names.
     * 
     * @param keys array of configuration option names
     * 
     * @return ordered array of associates configuration options, null entries will exist for invalid configuration option names
     */
    public String[] getNamedConfigOptions( String[] keys )
    {
        // A null key array gives an empty result without touching the cache or the server.
        if(keys==null)
            return new String[0];

        String[] retval =  new String[keys.length];

        boolean bFetchFromCache = true;

        Hashtable cachedOptions = getServer().getLoginCfgOptions();

        // The cache is used only if every requested key is present. One missing key sends the
        // whole request to the server, so results never mix values from both sources. The scan
        // stops at the first missing key.
        for(int i=0;bFetchFromCache&&i<keys.length;i++)
        {
            if(!cachedOptions.containsKey(keys[i]))
                bFetchFromCache = false;
        }

        // Get from cache
        if(bFetchFromCache)
        {
            for(int i=0;i<keys.length;i++)
            {
                // ALM_SERVICE_URL is the only key whose cached value is returned as its text.
                if(keys[i].equals(ServerConfiguration.ALM_SERVICE_URL))
                {
                    retval[i] = ((Variant)cachedOptions.get(keys[i])).getString();
                }
                else
                {
                    // Cached values other than ALM_SERVICE_URL are integers returned as flags.
                    // Exactly 1 becomes "1"; every other value, such as 0 or 2, becomes "0".
                    retval[i] = ((Variant)cachedOptions.get(keys[i])).getInt()==1?"1":"0";
                }
            }
            return retval;
        }

        // Get from server.
        Cmd_ServerCfgNamedOptionsGet command = new Cmd_ServerCfgNamedOptionsGet(getServer(),keys);

        command.execute();

        Hashtable options = command.getOptions();

        for(int i=0;i<keys.length;i++)
        {
            // Keys the server does not return come back as null in the same position. This is how
            // invalid option names show up in the result.
            retval[i] = (String)options.get(keys[i]);
        }

        return retval;
    }

    /**
     * @undocumented
     */
    private static final class Cmd_ServerCfgNamedOptionsGet extends CmdMacroServerCommand
    {
        private String[] m_keys;
        private Hashtable m_options; 

        public Cmd_ServerCfgNamedOptionsGet( Server server, String[] keys )
        {
            super( server, 0 );

            // A null key array is sent as an empty array.
            if(keys==null)
            {
                keys = new String[0]; 
            }

            m_keys = keys;
        }
        
        @Override
        public boolean isRetrySupported() 
        {
            return true;
        }
        
        public Hashtable getOptions()
        {
            return m_options;
        }

        @Override
        public void push( Command command ) throws java.io.IOException
        {
            command.writeStringArray(m_keys);
        }

        @Override
        public void pop( Command command ) throws java.io.IOException
        {
            int nCount = command.readInt();

            m_options = new Hashtable();

            String key = null;
            String value = null;

            for(int i=0;i<nCount;i++)
            {
                key = command.readString();
                // The reply is a count of key and value string pairs. A key repeated in the reply
                // keeps its last value.
                value = command.readString();

                m_options.put(key,value);
            }
        }

        private final CommandRoute m_route = new CommandRoute( m_commandRouteFlag,
                                                               0,
                                                               51, 
                                                               "SRVR_CMD_CONFIGURATION_GET" );

        @Override
        CommandRoute getCommandRoute()    { return m_route; }
    }


    /**
     * Sets associated configuration option values for the passed configuration option names.
     * 
     * @param keys configuration option names
     * @param values ordered array of associates configuration options
     * 
     */
    public void setNamedConfigOptions( String[] keys, String[] values )
    {
        // The arrays must have the same length. Keys repeated in the array collapse into one
        // option holding the last value. Hashtable rejects null, so a null key or value throws
        // NullPointerException.
        if(keys.length!=values.length)
            throw new IllegalArgumentException( Res.getString( "ARGUMENT_ARRAYS_MUST_BE_SAME_LENGTH" ) );

        Hashtable options = new Hashtable();

        for(int i=0;i<keys.length;i++)
            options.put(keys[i],values[i]);

        setNamedConfigOptions(options);
    }

    /**
     * @undocumented
     */
    private void setNamedConfigOptions( Hashtable options )
    {
        Cmd_ServerCfgNamedOptionsSet command = new Cmd_ServerCfgNamedOptionsSet(getServer(),options);

        command.execute();
    }

    /**
     * @undocumented
     */
    private static final class Cmd_ServerCfgNamedOptionsSet extends CmdMacroServerCommand
    {
        private Hashtable m_options;

        public Cmd_ServerCfgNamedOptionsSet( Server server, Hashtable options )
        {
            super( server, 0 );

            m_options = options;
        }

        @Override
        public boolean isRetrySupported() 
        {
            return true;
        }
        
        @Override
        public void push( Command command ) throws java.io.IOException
        {
            // Writes the count, then key and value string pairs in the Hashtable's iteration
            // order, which need not match the caller's order.
            command.writeInt(m_options.size());

            Object[] keys = m_options.keySet().toArray();
            String key;
            for(int i=0;i<keys.length;i++)
            {
                key = (String)keys[i];
                command.writeString(key);
                command.writeString((String)(m_options.get(key)));
            }
        }

        @Override
        public void pop( Command command ) throws java.io.IOException
        {
        }

        private final CommandRoute m_route = new CommandRoute( m_commandRouteFlag,
                                                               0,
                                                               52,
                                                               "SRVR_CMD_CONFIGURATION_SET" );

        @Override
        CommandRoute getCommandRoute()    { return m_route; }
    }


    // ------------------ 
    // Diagnostic info
    // ------------------

    /**
     * @undocumented
     *
     * sections is a bitmask of the sections to dump.
     */
    public String generateDiagnosticDump(int sections)
    {
        CmdServerDump command = new CmdServerDump(getServer(),sections);

        command.execute();
        
        // A nonzero result means the dump failed, and the message becomes the exception text.
        // Otherwise the message is the dump itself.
        if(command.getResult()!=0)
            throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, command.getMessage());

        return command.getMessage();
    }

    /**
     * @undocumented
     */
    private static final class CmdServerDump extends CmdMacroServerCommand
    {
        private int m_flags;

        /**
         * -1 and the empty message remain only if pop never ran.
         */
        private int m_result = -1;
        private String m_message = "";

        public CmdServerDump( Server server, int sections )
        {
            super( server, 1 );

            m_flags = sections;
        }

        @Override
        protected boolean isRetrySupported()
        {
            return true;
        }

        private final CommandRoute m_route = new CommandRoute( m_commandRouteFlag,
                                                               0,
                                                               59,
                                                               "SRVR_CMD_DUMP" );

        @Override
        protected CommandRoute getCommandRoute()
        {
            return m_route;
        }

        @Override
        protected void pop( Command command ) throws java.io.IOException
        {
            m_result = command.readInt();
            m_message = command.readString();
        }

        @Override
        protected void push( Command command ) throws java.io.IOException
        {
            command.writeInt(m_flags);
        }

        public int getResult()
        {
            return m_result;
        }

        public String getMessage()
        {
            return m_message;
        }

    }


    // ------------------ 
    // Security logs.
    // ------------------

    // Storage for the security log entries.
    private static Vector s_SEC_LOG_ENTRIES = new Vector();
    // An internal lookup for the Workstations period. Keys are ids, value is the workstation object.
    private static Hashtable s_WORKSTATIONS = new Hashtable();

    /**
     * Retrieves a particular type of SecurityLogEntry from the server.
     * @param type type of SecurityLogEntry to retrieve.
     * @return the security log entries returned by the server.
     */
    public SecurityLogEntry[] getSecurityLog( SecurityLogEntry.EventType type )
    {
        return getSecurityLog( getServer(), type.getID() );
    }


    // ------------------ 
    // Private Helpers.
    // ------------------

    private static synchronized SecurityLogEntry[] getSecurityLog( Server server, int nSecEventType )
    {
        // Reset the shared resources.
        s_SEC_LOG_ENTRIES = new Vector();
        // The entry list and the workstation table are static, so every instance and server shares
        // them. They are reset at the start of each call so results from an earlier call do not
        // mix into this one. Cmd_GetSecurityLog's pop fills them through readSecurityEntries.
        s_WORKSTATIONS.clear();

        // Run the command and populate them. 
        new Cmd_GetSecurityLog( server, nSecEventType ).execute();

        // Fix the pointers in the entries.
        Object[] entries = s_SEC_LOG_ENTRIES.toArray();
        SecurityLogEntry entry;
        for( int i = 0; i < entries.length; i++ )
        {
            entry = (SecurityLogEntry) entries[ i ]; 
            // Workstations come after all entries in the reply, so each entry is first read with
            // only a workstation ID and is linked here once the command has finished. An ID with
            // no matching workstation leaves the entry's workstation null, which
            // SecurityLogEntry.toString prints as "null".
            entry.setWorkstation((SecurityLogEntry.Workstation)s_WORKSTATIONS.get( new Integer( entry.getWorkstationID() ) ));
        }

        // Return the entries for external usage.
        return (SecurityLogEntry[]) s_SEC_LOG_ENTRIES.toArray( new SecurityLogEntry[ s_SEC_LOG_ENTRIES.size() ] );
    }


    private static final class Cmd_GetSecurityLog extends CmdMacroServerCommand
    {
        private int m_secEventType;

        public Cmd_GetSecurityLog( Server server, int secEventType )
        {
            super( server, 0 );
            m_secEventType = secEventType;
        }

        @Override
        public boolean isRetrySupported()
        {
            return true;
        }
        
        @Override
        public void push( Command command ) throws java.io.IOException
        {
            command.writeInt( m_secEventType ); 
        }

        @Override
        public void pop( Command command ) throws java.io.IOException
        {
            readSecurityEntries( command );
        }

        private final CommandRoute m_route = new CommandRoute( m_commandRouteFlag,
                                                               0,
                                                               2039,
                                                               "SRVR_CMD_GET_SECURITY_LOG" );

        @Override
        CommandRoute getCommandRoute() { return m_route; }
    }


    /**
     * The reply has three count-prefixed sections in a fixed order: entries, then workstations,
     * then int/string pairs. All three are read in this order so the whole reply is consumed, even
     * though only the first two are kept.
     */
    private static void readSecurityEntries( Command command ) throws java.io.IOException
    {
        int nCount, i;

        nCount = command.readInt();
        for( i = 0; i < nCount; i++ ) readSecurityLogEntry( command, s_SEC_LOG_ENTRIES, command.getServer() );

        nCount = command.readInt();
        for( i = 0; i < nCount; i++ ) readWorkstationGuts( command, s_WORKSTATIONS );

        nCount = command.readInt();
        // Each record of the third section is one int followed by one string. Both are read and
        // thrown away.
        for( i = 0; i < nCount; i++ ) { command.readInt(); command.readString(); }
    }


    private static void readWorkstationGuts( Command command, Hashtable securityLog ) throws java.io.IOException
    {
        int nWorkstationID = command.readInt();
        String sName = command.readString();
        // A workstation ID repeated in the reply keeps the last name read.
        securityLog.put( new Integer( nWorkstationID ), new SecurityLogEntry.Workstation(nWorkstationID, sName) );
    }


    private static void readSecurityLogEntry( Command command, Vector securityLogEntries, Server server ) throws java.io.IOException
    {
        // Every entry starts with these seven fields in this order, before any type-specific data:
        // log ID, event type, user ID, workstation ID, time, failure flag and display text.
        command.readInt();      // Security log id, not used.
        int eventType = command.readInt();
        int userID = command.readInt();
        int workstationID = command.readInt();
        DateTime eventTime = new DateTime( command.readTime() );
        boolean bFailure = command.readBoolean();
        String display = command.readString();

        // The case values below are the IDs of the matching EventType constants. The groups read
        // one, two, three and two trailing ints respectively. A value missing from its case, or
        // placed in the wrong one, would misread every later field and entry of the reply. Types
        // such as LOGIN or POLICY_CHANGED carry nothing extra and reach the default branch.
        SecurityLogEntry securityLogEntry;
        
        // Extra info is only sent when the eventType requires it.
        switch( eventType )
        {
            // User or Group related data.
            case 256 : // USER_GROUP_ADDED
            case 257 : // USER_GROUP_DROPPED
            case 258 : // USER_GROUP_EDITED
            case 259 : // USER_GROUP_STATUS_CHANGED
            case 260 : // USER_GROUP_FORCED_LOGOUT
            case 261 : // USER_CHANGED
            {
                int userGroupID = command.readInt();
                SecurityLogEntry.UserGroup userGroup = new SecurityLogEntry.UserGroup( userGroupID );
                securityLogEntry = new SecurityLogEntry( server, eventType, userID, workstationID, eventTime, bFailure, display,
                        userGroup, null, null, null );
                break;
            }

            // Object ACL related data.
            case 4096 : // OBJECT_ACL_ADDED_OR_EDITED
            case 4097 : // OBJECT_ACL_DELETED
            case 4098 : // OBJECT_ACL_ADDED_TO_OWNER
            case 4099 : // OBJECT_ACL_DROPPED_FROM_OWNER
            case 4100 : // OBJECT_ACL_ACQUIRED_OWNERSHIP
            {
                int classID = command.readInt();
                int objectID = command.readInt();
                SecurityLogEntry.ObjectACL objectACL = new SecurityLogEntry.ObjectACL( classID, objectID );
                securityLogEntry = new SecurityLogEntry( server, eventType, userID, workstationID, eventTime, bFailure, display,
                        null, null, objectACL, null );
                break;
            }

            // Container ACL related data.
            case 65536 : // CONTAINER_ACL_ADDED_OR_EDITED
            case 65537 : // CONTAINER_ACL_DELETED
            {
                int containerID = command.readInt();
                int classID = command.readInt();
                int objectID = command.readInt();
                SecurityLogEntry.ContainerACL containerACL = new SecurityLogEntry.ContainerACL( containerID, classID, objectID );
                securityLogEntry = new SecurityLogEntry( server, eventType, userID, workstationID, eventTime, bFailure, display,
                        null, containerACL, null, null );
                break;
            }

            // Access check related data.
            case 1048576 : // OBJECT_ACCESS_CHECKED
            {
                int classID = command.readInt();
                int objectID = command.readInt();
                SecurityLogEntry.AccessCheck accessCheck = new SecurityLogEntry.AccessCheck( classID, objectID );
                securityLogEntry = new SecurityLogEntry( server, eventType, userID, workstationID, eventTime, bFailure, display,
                        null, null, null, accessCheck );
                break;
            }

            // This builds an entry with all four detail objects null. For a type missing from
            // EventType.ALL, getSecurityEventType on that entry returns null.
            default:
            {
                securityLogEntry = new SecurityLogEntry( server, eventType, userID, workstationID, eventTime, bFailure, display,
                        null, null, null, null );
                break;
            }
        }

        // Entries keep the order of the reply.
        securityLogEntries.addElement( securityLogEntry );
    }
}

package com.cylavan;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.GUID;
import com.cylavan.util.Platform;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class Server
{
    private int m_nTransactionID;
    private CacheRefCollection m_users;
    private int[] m_productCodes;
    private static Thread m_keepAliveThread;
    int m_nInactivityTimeout;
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
    private static final class CmdServerLogOff extends CommandMacro
    {
        public CmdServerLogOff()
        {
            
        }

        public boolean isRetrySupported()
        {
            return isRetrySupportedForEditCommand();
        }
        public void push( Command cmd ) throws java.io.IOException
        {
            
        }
        public void pop( Command cmd ) throws java.io.IOException
        {
            
        }
        private static final CommandRoute m_route =
            new CommandRoute( 1073741824, 0,
                1021,
                "SRVR_CMD_RELEASE_CLIENT" );
        /*
         * (non-Javadoc)
         * 
         * @see com.cylavan.CommandMacro#getCommandRoute()
         */
        CommandRoute getCommandRoute()
        {
            return (CommandRoute)m_route;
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
            return new CommandRoute(  268435456, 0,
                102,
                "SRVR_CMD_GET_MAIL_AVAILABILITY" );
        }
    }
    private static final class CmdGetMailUsers extends CommandMacro
    {
        private User[] m_users;
        private Server m_server;
        Type.MetaData  m_mtdt;
        
        public CmdGetMailUsers( Server server )
        {
            m_server = server;
            m_mtdt = m_server.getTypes().USER.getTypeData();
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
            int[]    ids = cmd.readIntArray();
            String[] names = cmd.readStringArray();
            
            if( ids.length != names.length )
                Assert.internalError( "CmdGetMailUsers.pop" );
            
            m_users = new User[ ids.length ];
            for( int i = 0; i < ids.length; i++ )
            {
                User.User_Data userData =
                    new User.User_Data( ids[i], names[i], false, m_mtdt );
                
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
            return (CommandRoute)m_route;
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
            m_attachments = (attachments == null) ? new EmailAttachment[0] : attachments; 
        }
        private int[] toIntArray( User[] users )
        {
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
            return (CommandRoute)m_route;
        }
    }
    public static final class EmailAttachment
    {
        private java.io.File    m_file;
        private String  m_name;
        private String  m_contentType;
        public EmailAttachment( java.io.File file, String name, String contenttype )
        {
            m_file = file;
            m_name = name;
            m_contentType = contenttype;
        }
        public String getName()
        {
            return m_name;
        }
        public String getContentType()
        {
            return m_contentType;
        }
        protected InputStream getInputStream()
        throws IOException
        {
            return new BufferedInputStream( new FileInputStream(m_file), 65536 );
        }
    }
    private static final class CmdNewServerLogin extends CommandMacro
    {
        private int  m_nLoginID;
        private String m_UserName;
        private byte[] m_mangledPassword;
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
            return (CommandRoute)m_route;
        }
    }
    private static final class CmdBeginLogin extends CmdMacroServerCommand
    {
        private int  m_nLoginID;
        public CmdBeginLogin( Server server )
        {
            super( server, 2 );
            m_nLoginID = -1;
        }
        public int getLoginID()
        {
            return m_nLoginID;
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
            m_nLoginID = cmd.readInt();
        }
        private final CommandRoute m_route =
            new CommandRoute( m_commandRouteFlag, 0,
                              10,
                              "SRVR_CMD_BEGIN_LOGIN" );
        /* (non-Javadoc)
         * @see com.cylavan.CommandMacro#getCommandRoute()
         */
        CommandRoute getCommandRoute()
        {
            return (CommandRoute)m_route;
        }
    }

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
            return (CommandRoute)m_route;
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
    private static final class CmdGetCurrentServerTime extends CommandMacro
    {
        private DateTime  m_time;
        public DateTime getTime()
        {
            return m_time;
        }
        public CmdGetCurrentServerTime()
        {
        }

        protected boolean isRetrySupported()
        {
            return true;
        }

        protected void push( Command cmd ) throws java.io.IOException
        {
            
        }
        protected void pop( Command cmd ) throws java.io.IOException
        {
            m_time = new com.cylavan.util.DateTime( cmd.readTime() );
        }
        private static final CommandRoute m_route =
            new CommandRoute( 268435456, 0,
                              9,
                              "SRVR_CMD_GET_CURRENT_SERVER_TIME" );
        /* (non-Javadoc)
         * @see com.cylavan.CommandMacro#getCommandRoute()
         */
        protected CommandRoute getCommandRoute()
        {
            return (CommandRoute)m_route;
        }
    }
    static final class CmdPingServer extends CommandMacro
    {
       
        public CmdPingServer() 
        {
           
        }
        public boolean isRetrySupported()
        {
            return true;
        }
        public void push( Command cmd )
        throws java.io.IOException
        {
            
        }

        public void pop( Command cmd )
        throws java.io.IOException
        {
            
        }

        private static final CommandRoute m_route =
            new CommandRoute( Integer.MIN_VALUE, 0,
                              10001,
                              "PROJ_CMD_PING" );
        /* (non-Javadoc)
         * @see com.cylavan.CommandMacro#getCommandRoute()
         */
        CommandRoute getCommandRoute()
        {
            return (CommandRoute)m_route;
        }
       
    }
    private static final class CmdSynchronizeKeys extends CmdMacroServerCommand
    {
        private String[] m_keys;
        private GUID m_guid;
        private boolean m_acquire;

        public CmdSynchronizeKeys( Server server,
                                   String[] keys, GUID leaseid, boolean acquire )
        {
            super( server, 2  );
            m_keys = keys;
            m_guid = leaseid;
            m_acquire = acquire;
        }
        public boolean isRetrySupported()
        {
            return true;
        }
        public void push( Command cmd ) throws java.io.IOException
        {
            cmd.writeStringArray( m_keys );
            cmd.writeString( m_guid.toString() );
            cmd.writeBoolean( m_acquire );
        }

        public void pop( Command cmd ) throws java.io.IOException
        {
        }
        private final CommandRoute m_route =
            new CommandRoute(
                m_commandRouteFlag, 0,
                2052,
                "SRVR_CMD_SYNCHRONIZE_KEYS" );
        /*
         * (non-Javadoc)
         * 
         * @see com.cylavan.CommandMacro#getCommandRoute()
         */
        CommandRoute getCommandRoute()
        {
            return (CommandRoute)m_route;
        }
    }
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
            return (CommandRoute)m_route;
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
            return (CommandRoute)m_route;
        }
    }
    private static final class CmdTransactionBegin extends CmdMacroSecureServerCommand
    {
        private int m_nTransactionID = -1;
        
        public CmdTransactionBegin( Server server )
        {
            super( server, true );
        }
        public int getTransactionID()
        {
            return m_nTransactionID;
        }
        public boolean isRetrySupported()
        {
            return false;
        }
        public void push( Command cmd ) throws java.io.IOException
        {
            cmd.writeTime(cmd.getServer().useConnection().getCommandTime());
            cmd.writeInt(0);
            cmd.writeInt(0);
        }
        public void pop( Command cmd ) throws java.io.IOException
        {
            m_nTransactionID = cmd.readInt();
        }
        private static final CommandRoute m_route =
            new CommandRoute( 1073741824, 0,
                              20,
                              "SRVR_CMD_TRANSACTION_BEGIN" );
        /* (non-Javadoc)
         * @see com.cylavan.CommandMacro#getCommandRoute()
         */
        CommandRoute getCommandRoute()
        {
            return (CommandRoute)m_route;
        }
    }
    private static final class CmdTransactionCommit extends CmdMacroSecureServerCommand
    {
        private int  m_nTransactionID;
        public CmdTransactionCommit( Server server, int nTransactionID )
        {
            super( server, true );
            m_nTransactionID = nTransactionID;
        }
        public boolean isRetrySupported()
        {
            return false;
        }
        public void push( Command cmd ) throws java.io.IOException
        {
            cmd.writeInt( m_nTransactionID );
        }
        public void pop( Command cmd ) throws java.io.IOException
        {
        }
        private static final CommandRoute m_route =
            new CommandRoute( 1073741824, 0,
                              21,
                              "SRVR_CMD_TRANSACTION_COMMIT" );
        /* (non-Javadoc)
         * @see com.cylavan.CommandMacro#getCommandRoute()
         */
        CommandRoute getCommandRoute()
        {
            return (CommandRoute)m_route;
        }
    }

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
}

/*
 * Each public getter passes a fixed file-type or profile-type code to one of three native
 * functions and returns the string it gives back. Every native call goes through a private wrapper
 * that first makes sure the library is loaded. Most getters return the native result unchanged.
 * The per-user workstation-ID path is the one exception: it is built in Java by joining a profile
 * directory and a file name.
 */
package com.cylavan;

/**
 * Static accessors for Windows profile paths. Every lookup goes through the native
 * CylaVan.Profile library, which is loaded on the first call.
 */
public class WinProfile
{
    /**
     * The constructor is private because every member is static and the class is never
     * instantiated.
     */
    private WinProfile()
    {
    }

    static String getAllUsersPath()
    {
        return WinProfile.getProfilePath( PROFILETYPE_COMMONSTARBASEAPPDATA );
    }

    public static String getWorkstationIDPath( boolean bAllUsers )
    {
        if( bAllUsers )
        {
            return WinProfile.getPath( FILETYPE_WORKSTATIONID );
        }
        else
        {
            String path = WinProfile.getProfilePath( PROFILETYPE_USERSTARBASEAPPDATA );

            // A backslash is appended only when the directory is empty or lacks a trailing one, so
            // the join never doubles or omits the separator; for example "D:\Data" becomes
            // "D:\Data\" and then has the file name appended.
            if( (path.length() == 0) || (path.charAt( path.length() - 1) != '\\') )
                path += '\\';

            return path + WinProfile.getFile( FILETYPE_WORKSTATIONID );
        }
    }

    public static String getCylaVanIniPath()
    {
        return WinProfile.getPath( FILETYPE_STARTEAMINI );
    }

    public static String getServerListPath()
    {
        return WinProfile.getPath( FILETYPE_SERVERLIST );
    }

    public static String getCylaVanLogPath()
    {
        return WinProfile.getPath( FILETYPE_STARTEAMLOG );
    }

    public static String getLicensePath()
    {
        return WinProfile.getPath( FILETYPE_LICENSE );
    }

    public static String getCylaVanXMLPath()
    {
        return WinProfile.getPath( FILETYPE_STARTEAMXML );
    }

    public static String getLocalStarbaseAppDataDir()
    {
        return WinProfile.getProfilePath( PROFILETYPE_LOCALSTARBASEAPPDATA );
    }

    public static String getUserCylaVanAppDataDir()
    {
        return WinProfile.getProfilePath( PROFILETYPE_USERSTARBASEAPPDATA );
    }

    private static final String MODULENAME = "CylaVan.Profile";
    /**
     * This flag is set only after loadLibrary succeeds, so a failed load is attempted again on the
     * next call instead of being remembered.
     */
    private static boolean m_bLoaded = false;

    private static void init()
    {
        if( m_bLoaded == false )
        {
            try
            {                
                System.loadLibrary( MODULENAME );
                m_bLoaded = true;
            }
            catch( UnsatisfiedLinkError e )
            {
                // The link error becomes the SDK's exception, with a message naming the module and
                // the original error kept as the cause.
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("NATIVE_LIBRARY_NOT_FOUND_FMT", Res.formatKey("NATIVE_LIBRARY_NOT_FOUND_FMT", new Object[]{ MODULENAME }), e );
            }
        }
    }

    private static String getPath( int fileType )
    {
        init();
        return getFilePath( fileType );
    }

    private static String getFile( int fileType )
    {
        init();
        return getFileName( fileType );
    }

    private static String getProfilePath( int profileType )
    {
        init();
        return getProfileDirectory( profileType );
    }

    /**
     * Calling these native methods before the library is loaded would throw UnsatisfiedLinkError,
     * which is why every caller goes through getPath, getFile or getProfilePath.
     */
    private static native String getFilePath( int fileType );

    private static native String getFileName( int fileType );

    private static native String getProfileDirectory( int profileType );

    /**
     * These codes are passed unchanged to the native functions, so their values must agree with
     * the numbering the native library expects.
     */
    private static final int PROFILETYPE_COMMONSTARBASEAPPDATA = 3;
    private static final int PROFILETYPE_USERSTARBASEAPPDATA   = 4;
    private static final int PROFILETYPE_LOCALSTARBASEAPPDATA  = 5;
    private static final int FILETYPE_WORKSTATIONID            = 0;
    private static final int FILETYPE_STARTEAMINI               = 1;
    private static final int FILETYPE_SERVERLIST               = 2;
    private static final int FILETYPE_STARTEAMLOG               = 4;
    private static final int FILETYPE_LICENSE                  = 5;
    private static final int FILETYPE_STARTEAMXML               = 6;
}

/*
 * Finds and caches, for the life of the process, the per-user paths of the client's configuration
 * files and folders. On Windows each path comes from a WinProfile location. On other platforms it
 * sits under a base directory in the user's home that ensureBaseDir picks or creates. Each getter
 * checks its cached field and, only if that is null, takes m_sync, checks again and calls the
 * matching cache method, so concurrent first calls do not resolve a path twice. Some first calls
 * also create or copy files. Two helpers split option keys of the form category::option.
 */
package com.cylavan;

import com.cylavan.util.GUID;
import com.cylavan.util.Platform;
import com.cylavan.util.StreamUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public final class ConfigFiles
{
    private ConfigFiles()
    {
    }

    public static File getServerList() throws IOException
    {
        if (m_serverList == null)
        {
            synchronized (m_sync)
            {
                if (m_serverList == null)
                {
                    cacheServerList();
                }
            }
        }
        return m_serverList;
    }

    /**
     * Returns the cylavan-client-options.xml file. On Windows, when that file is missing, the
     * default options file in the all-users folder is copied into it first. The field is set only
     * after the copy, so a failed copy leaves it null and the next call tries again. The returned
     * file need not exist.
     */
    public static File getCylaVanXML() throws IOException
    {
        if (m_cylavanINI == null)
        {
            synchronized (m_sync)
            {
                if (m_cylavanINI == null)
                {
                    File ini = cacheCylaVanINI();

                    if( ini.exists() == false && Platform.isWin32() )
                    {
                        // See if there is an all-user settings file that we should copy.
                        String szAllUser = WinProfile.getAllUsersPath();
                        File fAllUser = new File(szAllUser, CLIENT_DEFAULT_CONFIG_FILENAME);
                        if( fAllUser.exists() )
                        {
                            copyAllUsers(fAllUser, ini);
                        }
                    }
                    m_cylavanINI = ini;
                }
            }
        }

        return m_cylavanINI;
    }
    /**
     * This method returns the cylavan.xml path.
     */
    static File getCylaVanXMLEx() throws IOException
    {
        if (m_cylavanXML == null)
        {
            synchronized (m_sync)
            {
                if ( m_cylavanXML == null)
                {
                   cacheCylaVanXML();
                }
            }
        }
        return m_cylavanXML;
    }

    /**
     * This method returns the default location of the CentralStatusDirectoryPath
     * @throws IOException
     */
    public static File getDefaultCentralStatusDirectory() throws IOException
    {
        // The syncdb folder is only located here; it is not created.
        if(m_centralSyncDB == null)
        {
            synchronized (m_sync)
            {
                if(m_centralSyncDB == null)
                {
                    cacheDefaultCentralSyncDir();
                }
            }
        }
        return m_centralSyncDB;
    }

    public static File getConnectionManagerPath()
    {
        // Only Windows sets this field, so on other platforms this always returns null. On Windows
        // the order is: an existing user file, an existing system file, a newly created system
        // file, a newly created user file, and last the system path even if no file is there.
        // Every branch caches its choice, so file creation is tried at most once per process.
        if (Platform.isWin32() && (m_connectionManagerINI == null))
        {
            synchronized (m_sync)
            {
                if (m_connectionManagerINI == null)
                {
                    File f = new File(WinProfile.getWorkstationIDPath(true)); // system location
                    {
                        File userf = new File(WinProfile.getWorkstationIDPath(false)); // user location

                        if (userf.exists())
                            m_connectionManagerINI = userf;
                        else if (f.exists())
                            m_connectionManagerINI = f;
                        else if (createConnectionManagerINI(f))
                            m_connectionManagerINI = f;
                        else if (createConnectionManagerINI(userf))
                            m_connectionManagerINI = userf;
                        else
                            // system folder not writable
                            m_connectionManagerINI = f;
                        // cache anyway.
                    }
                }
            }
        }
        return m_connectionManagerINI;
    }

    public static File getNonWindowsConfig() throws IOException
    {
        if (m_nonwinConfig == null)
        {
            synchronized (m_sync)
            {
                if (m_nonwinConfig == null)
                {
                    cacheNonWindowsConfig();
                }
            }
        }
        return m_nonwinConfig;
    }

    // these are made "private" so access goes through the synchronized getters
    private static volatile File m_baseDir = null;
    /**
     * volatile lets the unlocked first check in each getter see a File that another thread
     * assigned while holding m_sync.
     */
    private static volatile File m_serverList = null;
    private static volatile File m_cylavanINI = null;
    private static volatile File m_connectionManagerINI = null;
        private static volatile File m_nonwinConfig = null;
        private static volatile File m_centralSyncDB = null;
        private static volatile File m_cylavanXML = null;

        /**
         * One lock serves every getter, so a thread resolving one path holds up concurrent first
         * resolutions of all the others.
         */
        private static final Object m_sync = new Object();

        /**
         * File names placed in the platform's settings folder; the default-options name is looked
         * up in the all-users folder.
         */
        private static final String SERVER_LIST_FILENAME = "cylavan-servers.xml";
        private static final String CLIENT_CONFIG_FILENAME = "cylavan-client-options.xml";
        private static final String CLIENT_DEFAULT_CONFIG_FILENAME = "cylavan-client-default-options.xml";


    /** Writes a connection manager ini file with a newly created workstation ID.
     *  Returns whether the file exists afterwards.
     */
    protected static boolean createConnectionManagerINI(File f)
    {
        // Open and write errors are swallowed and the result comes only from f.exists(), so a file
        // that was opened but failed partway through writing still returns true.
        BufferedWriter w = null;

        try
        {
            String nl = Platform.getEOL();

            // The writer uses the platform's default charset, and each line ends with the line
            // ending from Platform.getEOL.
            w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f)));
            w.write("[ConnectionManager]" + nl); //$NON-NLS-1$
            // create() fills in the GUID, and its canonical form becomes the WorkstationID value.
            GUID guid = new GUID();
            guid.create();

            w.write("WorkstationID=" + guid.getCanonicalFormat() + nl); //$NON-NLS-1$
        }
        catch (IOException e)
        {
            // Failure is reported through the existence check below.
        }
        finally
        {
            try
            {
                if (w != null)
                    w.close();
            }
            catch (IOException e)
            {
            }
        }

        return f.exists();
    }

    /**
     * Holds the vcm root folder; only cacheViewCompareMergeRootDir assigns it.
     */
    private static File m_viewCompareMergeRootDir = null;

    public static File getViewCompareMergeRootDir() throws IOException
    {
        if (m_viewCompareMergeRootDir == null)
        {
            synchronized (m_sync)
            {
                if (m_viewCompareMergeRootDir == null)
                {
                    cacheViewCompareMergeRootDir();
                }
            }
        }
        return m_viewCompareMergeRootDir;
    }

    protected static void cacheServerList() throws IOException
    {
        String dir = null;
        File slf = null;
        if (Platform.isWin32())
        {
            String serverListPath = WinProfile.getServerListPath();
            File f = new File(serverListPath);
            // Only the folder of the WinProfile path is kept: a path D/any.name gives
            // D/cylavan-servers.xml. A path with no parent gives a null dir, so the name resolves
            // against the working directory.
            dir = f.getParent();
            slf = new File(dir, SERVER_LIST_FILENAME);
        }
        else
        {
            ensureBaseDir();
            slf = new File(m_baseDir, SERVER_LIST_FILENAME);
        }
        m_serverList = slf;
    }

    /**
     * Unlike the other cache methods, this returns the path without storing it; getCylaVanXML
     * stores it after any all-users copy. On Windows the options file name replaces the file name
     * in the WinProfile ini path.
     */
    protected static File cacheCylaVanINI() throws IOException
    {
        String dir = null;
        File starteaminif = null;
        if (Platform.isWin32())
        {
            String cylaVanIniPath = WinProfile.getCylaVanIniPath();
            File f = new File(cylaVanIniPath);
            dir = f.getParent();
            starteaminif = new File(dir, CLIENT_CONFIG_FILENAME);
        }
        else
        {
            ensureBaseDir();
            starteaminif = new File(m_baseDir, CLIENT_CONFIG_FILENAME);
        }
        return starteaminif;
    }

    protected static void cacheDefaultCentralSyncDir() throws IOException
    {
        // Windows uses the local application data folder; other platforms use the base directory.
        if(Platform.isWin32())
        {
            m_centralSyncDB = new File(WinProfile.getLocalStarbaseAppDataDir(), "syncdb");  //$NON-NLS-1$
        }
        else
        {
            ensureBaseDir();
            m_centralSyncDB = new File(m_baseDir, "syncdb");  //$NON-NLS-1$
        }
    }

    /**
     * On Windows this is ~/.cylavan, returned without any checks. Elsewhere it is platform.ini in
     * the base directory. A missing platform.ini is filled once from a legacy ~/.cylavan file.
     * The field is assigned after the copy, so a copy that throws leaves it unset.
     */
    protected static void cacheNonWindowsConfig() throws IOException
    {
        if (Platform.isWin32())
        {
            String s = System.getProperty("user.home");
            File f = new File(s, ".cylavan");
            m_nonwinConfig = f;
        }
        else
        {
            ensureBaseDir();
            File f = new File(m_baseDir, "platform.ini");
            if (f.exists() == false)
            {
                String s = System.getProperty("user.home");
                File old = new File(s, ".cylavan");
                // A ~/.cylavan that is a directory is skipped, so platform.ini stays absent.
                if (old.exists() && old.isDirectory() == false)
                {
                    FileInputStream in = null;
                    FileOutputStream out = null;
                    try
                    {
                        in = new FileInputStream(old);
                        out = new FileOutputStream(f);
                        // Copies through a 64 KiB buffer (64 * 1024 = 65536 bytes); an exception
                        // from the transfer propagates after both streams are closed.
                        StreamUtils.bufferedTransfer(in, out, 64 * 1024);
                    }
                    finally
                    {
                        // Close failures are swallowed so they cannot replace an exception from
                        // the transfer.
                        if (out != null)
                        {
                            try
                            {
                                out.close();
                            }
                            catch (IOException e)
                            {
                            }
                        }

                        if (in != null)
                        {
                            try
                            {
                                in.close();
                            }
                            catch (IOException e)
                            {
                            }
                        }
                    }
                }
            }
            m_nonwinConfig = f;
        }
    }

    /**
     * Windows takes the full file path from WinProfile; other platforms use cylavan.xml in the
     * base directory.
     */
    protected static void cacheCylaVanXML() throws IOException
    {
        if (Platform.isWin32())
          m_cylavanXML = new File(WinProfile.getCylaVanXMLPath());
        else
        {
          ensureBaseDir();
          m_cylavanXML = new File(m_baseDir, "cylavan.xml"); //$NON-NLS-1$
        }
    }

    protected static void cacheViewCompareMergeRootDir() throws IOException
    {
        // Windows places vcm in the user's application data folder and other platforms in the base
        // directory; the folder is not created here.
        final String VIEW_COMPARE_MERGE_ROOT_DIR = "vcm";  //$NON-NLS-1$

        if (Platform.isWin32())
            m_viewCompareMergeRootDir = new File(WinProfile.getUserCylaVanAppDataDir(),VIEW_COMPARE_MERGE_ROOT_DIR);
        else
        {
            ensureBaseDir();
            m_viewCompareMergeRootDir = new File(m_baseDir, VIEW_COMPARE_MERGE_ROOT_DIR);
        }
    }

    /**
     * Prefers ~/.cylavan-client, then the legacy ~/.starbase, else creates ~/.cylavan-client.
     * Takes no lock of its own; the getters call it while holding m_sync. A chosen path that is
     * not a directory is reset to null, so the next call resolves it again.
     */
    protected static void ensureBaseDir() throws IOException
    {
        if (m_baseDir == null)
        {
            final String userHome = System.getProperty("user.home");
            final File pref = new File(userHome, ".cylavan-client");
            final File existing = new File(userHome, ".starbase");

            // exists() is also true for a plain file, so a file named .cylavan-client is chosen
            // here and then rejected below, and ~/.starbase is never tried.
            if (pref.exists())
            {
                m_baseDir = pref;
            }
            else
            {
                if (existing.exists())
                {
                    m_baseDir = existing;
                }
                else
                {
                    // mkdir creates only the last level, so it fails and throws when the user.home
                    // folder itself is missing.
                    if (pref.mkdir() == false)
                        throw new IOException(Res.formatKey("UNABLE_TO_CREATE_DIR_FMT", new Object[] {pref.getPath()})); //$NON-NLS-1$

                    m_baseDir = pref;
                }
            }

            if (m_baseDir.isDirectory() == false)
            {
                String path = m_baseDir.getPath();
                m_baseDir = null;
                throw new IOException(Res.formatKey("NOT_A_DIR_FMT", new Object[] {path})); //$NON-NLS-1$
            }
        }
    }

    protected static void copyAllUsers(File allUsersIniFile, File localIniFile)
        throws IOException
    {
        // Load the all-users options and save them as the local options file.
        CylaVanClientOptions allUsersIniData = new CylaVanClientOptions();

        XMLConfigOptions cfgOptions = new XMLConfigOptions(allUsersIniData);
        // A load failure propagates before anything is written, so the local file stays missing.
        cfgOptions.load(allUsersIniFile);

        // The second wrapper shares the same options object, so it saves exactly what the load
        // filled in.
        cfgOptions = new XMLConfigOptions(allUsersIniData);
        cfgOptions.save(localIniFile);
    }

    /**
     * Returns the text before the first "::", or an empty string when there is none: General::Font
     * gives General, while ::Font and Font both give an empty string.
     */
    static String getCategoryPart(String key)
    {
        String cat = null;
        int idx = key.indexOf("::"); //$NON-NLS-1$
        if (idx < 0)
            cat = ""; //$NON-NLS-1$
        else
            cat = key.substring(0, idx);
        return cat;
    }

    /**
     * Returns the text after the first "::", the whole key when there is none, or an empty string
     * for a trailing "::"; a::b::c gives b::c. A null key throws NullPointerException.
     */
    static String getOptionPart(String key)
    {
        String optn = null;
        int idx = key.indexOf("::"); //$NON-NLS-1$
        if (idx < 0)
            optn = key;
        else
            if (idx == (key.length() - 2))
                optn = ""; //$NON-NLS-1$
            else
                optn = key.substring(idx + 2);
        return optn;
    }
}

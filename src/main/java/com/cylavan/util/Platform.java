package com.cylavan.util;

import com.cylavan.ConfigFiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * This class represents capabilities particular to the platform on which this SDK
 * is running.
 * <p>
 * In particular access to platform characteristics such as line endings, options,
 * etc... are maintained in this class.
 * <p>
 */
public final class Platform
{
    /**
     * Name of a system property that, when set to any value, makes initialize treat the platform
     * as Windows whatever os.name says.
     */
    public final static String ONWINDOWSPROP = "onwin32";

    private Platform() { super(); }

    /**
     * Fixed set of line-ending kinds. WINDOWS, UNIX and MAC are aliases of existing instances, so
     * MAC == UNIX is true and == comparisons work across aliases.
     */
    public final static class EOL
    {
        private final int m_id;
        private final String m_eol;

        private EOL(int id, String eol) { m_id = id; m_eol = eol; }

        public final static EOL UNKNOWN = new EOL(-1, "");
        public final static EOL CR      = new EOL(0, "\r");
        public final static EOL LF      = new EOL(1, "\n");
        public final static EOL CRLF    = new EOL(2, "\r\n");
        public final static EOL WINDOWS = CRLF;
        public final static EOL UNIX    = LF;
        public final static EOL MAC     = LF;

        /**
         * Each distinct instance appears once, so fromID always returns the canonical object. The
         * order is not the id order.
         */
        public final static EOL ALL[] = { UNKNOWN, CR, CRLF, LF };

        public int getID() { return m_id; }

        public String getEOL() { return m_eol; }

        /**
         * Any id not held by an entry of ALL yields UNKNOWN.
         */
        public static EOL fromID(int id)
        {
            for(int i=0; i<ALL.length; ++i)
                if(ALL[i].getID() == id)
                    return ALL[i];
            return UNKNOWN;
        }

        /**
         * Only an exact match counts, so "\r\n" never maps to LF or CR. A null argument yields
         * UNKNOWN.
         */
        public static EOL fromEOL(String eol)
        {
            if(CRLF.getEOL().equals(eol))
                return CRLF;
            if(LF.getEOL().equals(eol))
                return LF;
            if(CR.getEOL().equals(eol))
                return CR;
            return UNKNOWN;
        }
    }

    /**
     * These four fields are written only inside initialize while holding sync.
     */
    private static boolean m_bIsWin32 = false;
    private static WorkStationOptions m_options = null;
    private static FileAccess m_FileAccess = null;
    private static boolean m_init = false;
    
    private static Object sync = new Object();
    
    /**
     * Every accessor calls this first, and only the first successful call does any work. Later
     * changes to the onwin32 property or to os.name have no effect.
     */
    private static void initialize()
    {
    	synchronized(sync)
    	{
    		if (m_init)
    			return;
    		
	        if(System.getProperty(ONWINDOWSPROP) == null)
	        {
	            // os.name is lowercased first, so "Windows 10" matches "windows".
	            final String osName = System.getProperty("os.name").toLowerCase();
	            String[] winCheck = { "windows", "win32"};
	            for (int i = 0; i < winCheck.length; i++)
	            {
	                if (osName.indexOf(winCheck[i])>=0)
	                {
	                    m_bIsWin32 = true;
	                    break;
	                }
	            }
	        }
	        else
	        {
	            m_bIsWin32 = true;
	        }
	        if (m_bIsWin32)
	        {
	            // On Windows native access has no fallback. If its construction throws, the error
	            // leaves initialize and m_init stays false, so the next call tries again.
	            m_options = new Platform.WintelOptions();
	            m_FileAccess = new NativeFileAccess();
	        }
	        else
	        {
	            // Off Windows any linkage or runtime failure while loading native access is
	            // swallowed, and UnixFileAccess, which uses only java.io.File, is used instead.
	            m_options = new Platform.UnixFileBasedOptions();
	            m_FileAccess = null;
	            try
	            {
	                // If this fails for any reason, then simply use
	                // the plain default file access
	                m_FileAccess = new NativeFileAccess();
	            }
	            catch(java.lang.LinkageError e)
	            {
	                // Do not need to do anything with these
	            }
	            catch(RuntimeException e)
	            {
	                // Do not need to do anything with these
	            }
	            catch(Exception e)
	            {
	                // Do not need to do anything with these
	            }
	            if(m_FileAccess == null)
	                m_FileAccess = new Platform.UnixFileAccess();
	        }
	        
	    	// Set last so that a failure part way through leaves the class uninitialised rather
	    	// than half set up.
	    	m_init = true;
    	}
    }

    /**
     * Determines if current platform is Windows based operating system.
     */
    public static boolean isWin32()
    {
        initialize();
        return m_bIsWin32;
    }

    /**
     * Determine if current platform is DotNET.
     */
    public static boolean isDotNET()
    {
        return PlatformEdge.isDotNET();
    }
    
    /**
     * Determine the underlying operating system name we are on.
     */
    public static String getOSName()
    {
        initialize();
        return System.getProperty("os.name");
    }

    /**
     * Returns the default temporary directory path.
     */
    public static String getTempDirectoryPath()
    {
        // The fallback order is java.io.tmpdir, then the folder holding the CylaVan XML file,
        // then user.home, then the current directory. The result is always absolute.
        String path = PlatformEdge.getTempPath();
        if(path == null)
        {
            try
            {
                path = ConfigFiles.getCylaVanXML().getParent();
            }
            catch(IOException e)
            {
                path = null;
            }
        }
        if(path == null)
            path = System.getProperty("user.home");
        if(path == null)
            path = ".";
        return new File(path).getAbsolutePath();
    }

    /**
     * Returns the platforms WorkStation Options interface.
     */
    public static WorkStationOptions getWSOptions()
    {
        initialize();
        return m_options;
    }

    /**
     * Only a successful lookup is cached. After a failure each call repeats the lookup.
     */
    private static InetAddress m_address = null;
    static InetAddress getInetAddress()
    {
        try
        {
            if(m_address == null)
                m_address = InetAddress.getLocalHost();
        }
        catch(UnknownHostException e)
        {
            return null;
        }
        return m_address;
    }

    /**
     * Returns this machine name.
     */
    public final static String getMachineName()
    {
        initialize();
        InetAddress address = getInetAddress();
        // This fixed name is returned when the local host cannot be resolved.
        if(address == null)
            return "unknownhost";
        return address.getHostName();
    }

    /**
     * Returns this machine IP address.
     */
    public final static String getHostAddress()
    {
        initialize();
        InetAddress address = getInetAddress();
        // An empty string is returned when the local host cannot be resolved.
        if(address == null)
            return "";
        return address.getHostAddress();
    }

    /**
     * Returns the newline terminator for this platform.
     */
    public static final String getEOL()
    {
        // This is the JVM's separator, not one of the EOL constants.
        return System.getProperty("line.separator");
    }

    /**
     * Returns the root path delimiter for this platform.
     */
    public static final String getFilePathDelimiter()
    {
        return System.getProperty("file.separator");
    }

    /**
     * Executes a regular expression against a string.
     *
     * @param input  the string to execute expression against
     * @param regex  the regular expression
     * @return       the result of the regular expression
     *               (first regex captured in non-zero index)
     */
    public static String[] parse( String input, String regex )
    {
        return PlatformEdge.parse( input, regex );
    }

    /**
     * getCaseSensitiveFileNames indicates whether file names for this platform
     * are case-sensitive or not.
     * 
     * @exclude
     * @return true if this platform is case-sensitive.
     */
    public static boolean getCaseSensitiveFileNames()
    {
        // On Windows this option is always "false". Elsewhere a missing key makes getOption throw
        // rather than return null.
        return getWSOptions().getOption("casesensitive").equalsIgnoreCase("true"); //$NON-NLS-1$
    }
    
    /**
     * getTouchCmd returns the command-line utility to use to set the last
     * modified date.
     * 
     * @exclude
     * @return the format of the touch command or null if none used by the platform.
     */
    public static String getTouchCmd()
    {
        // On Windows this returns null. Elsewhere the default template written by createFile uses
        // the $time and $file placeholders.
        return getWSOptions().getOption("touch"); //$NON-NLS-1$
    }
    
    /**
     * Gets the command to set a file to be read-only.
     * 
     * @exclude
     * @return the command set file to be read-only.
     */
    public static String getSetReadOnlyCmd()
    {
        return getWSOptions().getOption("readonly"); //$NON-NLS-1$
    }

    /**
     * Gets the command to set a file to be writable.
     * 
     * @exclude
     * @return the command set file to be writable.
     */
    public static String getSetWritableCmd()
    {
        return getWSOptions().getOption("writable"); //$NON-NLS-1$
    }

    public static GUID getWorkStationID()
    {
    	initialize();
    	
    	// Holding sync makes two threads asking at once see the same id instead of each creating
    	// and storing its own.
    	synchronized(sync)
    	{
	    	if(getWSOptions() == null)
	            throw new Assert.CommandExceptionEx().nwSDKRE( null, "" );
	        String val = getWSOptions().getOption("workstationid");
	        if(val == null)
	        {
	            GUID guid = new GUID();
	            guid.create();
	            getWSOptions().setOption("workstationid", guid.getByteString() );
	            return guid;
	        }
	        return new GUID(val);
    	}
    }

    public static long getLastModified(File file) throws IOException
    {
        initialize();
        if(file == null)
            Assert.nullArgument("java.io.File");
        // The path is made absolute before it goes to the FileAccess chosen by initialize.
        return getLastModified(file.getAbsolutePath());
    }

    public static DateTime getFileLastModified(File file) throws IOException
    {
        initialize();
        long val = getLastModified(file);
        // Java epoch milliseconds are converted to the OA time that DateTime holds.
        return new DateTime(DateTime.fromJavaMsecToOATime(val));
    }

    public static long getLastModified(String path) throws IOException
    {
        initialize();
        if(path == null)
            Assert.nullArgument("String");
        return m_FileAccess.getLastModified(path);
    }

    public static DateTime getFileLastModified(String path) throws IOException
    {
        initialize();
        final long val = getLastModified(path);
        return new DateTime(DateTime.fromJavaMsecToOATime(val));
    }

    /**
     * Gets the length of the named file in bytes.
     * 
     * @param path The path of the file to get the length of.
     * @return The length of the file in bytes.
     */
    public static long getFileLength(String path) throws IOException
    {
        initialize();
        // When native access is used off Windows, the length comes from java.io.File, which
        // reports 0 for a missing file.
        if ((m_FileAccess instanceof NativeFileAccess) && !isWin32())
            return new File(path).length();
        else
            return m_FileAccess.getFileLength(path);
    }

    /**
     * Determines whether or not a file resides on a remote drive.
     * 
     * @param path The path to the file to check.
     * @return Returns true if the file is on a remote drive.
     */
    public static boolean isRemoteDrive(String path)
    {
        initialize();
        // Native access off Windows does not support this and throws. UnixFileAccess always
        // answers false.
        if ((m_FileAccess instanceof NativeFileAccess) && !isWin32())
            throw new UnsupportedOperationException();
        else
            return m_FileAccess.isRemoteDrive(path);
    }

    public static void setFileLastModified( File file, double val ) throws IOException
    {
        // A null file is ignored silently, before any initialisation.
        if( file == null)
            return;
        initialize();
        // The OA time is converted back to Java milliseconds. UnixFileAccess drops values outside
        // its accepted range without error.
        long javaTime = DateTime.fromOATimeToJavaMsec(val);
        m_FileAccess.setLastModified(file.getAbsolutePath(), javaTime );
    }

    public static final boolean getFileWritable( File file )
    {
        initialize();
        // This reads java.io.File directly rather than going through FileAccess. A null file
        // throws NullPointerException.
        return file.canWrite();
    }

    public static void setFileWritable( File file, boolean bWritable ) throws IOException
    {
        if(file == null)
            return;
        initialize();
        m_FileAccess.setCanWrite( file.getAbsolutePath(), bWritable );
    }

    /**
     * Checks to see if this file is executable (or executable by the current
     * owner or group if the platform supports it).
     *
     * @param file The file in question.
     * @returns Returns whether the purported checkout file is executable.
     * @exclude
     */
    public static boolean getFileExecutable(File file) throws IOException
    {
        initialize();
        // Unlike the setters there is no null guard, so a null file throws NullPointerException.
        return m_FileAccess.getIsExecutable(file.getAbsolutePath());
    }

    /**
     * This will set the file to be executable.
     *
     * @param file   The file to be performing the operation on.
     * @param bExec  true to make the file executable, false to revoke the rights.
     * @exclude
     */
    public static void setFileExecutable(File file, boolean bExec) throws IOException
    {
        if( file == null )
            return;
        initialize();
        m_FileAccess.setIsExecutable(file.getAbsolutePath(), bExec);
    }
    
    public static void loadFileAttributes(FileAccess.Attributes attribs[])
    {
        initialize();
        
        // The entries of attribs are filled in place. Validation rules depend on the FileAccess in
        // use.
        m_FileAccess.loadFileAttributes(attribs);
    }

    /**
     * Interface that represents the WorkStation Options for this Platform.
     * <p>
     * @see Platform#getWSOptions
     */
    public static interface WorkStationOptions
    {
        /**
         * Retrieves the value of the named option for this platform.
         * <p>
         * @param option  the name of the option to retrieve.
         */
        public String getOption(String option);

        /**
         * Sets the value of the named option for this platform.
         * <p>
         * @param option  the name of the option to set.
         * @param value   the new value of the option.
         */
        public void setOption(String option, String value);

        /**
         * Returns a message that describes where the option values come from.
         * <p>
         * @return  a String which describes where the option values come from.
         */
        public String getLocationMsg();
    }

    /**
     * Implementation of WorkStationOptions for Win32 platforms.
     */
    private final static class WintelOptions implements WorkStationOptions
    {
        // Cached values
        private static String m_location = null;
        /**
         * Both fields are static, so every instance shares one location and one id, computed once
         * by init.
         */
        private static String m_wsid = null;

        public String getLocationMsg()
        {
            init();
            return Res.formatKey("USING_INI_FILE_FMT", //$NON-NLS-1$
                new Object[] { m_location });
        }

        private synchronized void init()
        {
            if(m_location == null)
            {
                final File ini = ConfigFiles.getConnectionManagerPath();

                m_location = ini.getPath();

                // When the file is missing or holds no parsable id, a new id is generated in
                // memory only. Nothing is written back, so that id differs on each JVM start.
                if(ini.exists())
                    m_wsid = readWSID(ini);
                if(m_wsid == null)
                {
                    final GUID guid = new GUID();
                    guid.create();
                    m_wsid = guid.toString();
                }
            }
        }

        /**
         *  Create new WintelOptions. 
         */
        public WintelOptions() 
        {
        }

        /**
         * Lines are lowercased before matching, so "WorkStationID = x" matches. The first value
         * that parses as a GUID wins, and values that fail to parse are skipped while the scan
         * goes on. Returns null on an I/O error or when nothing matches.
         */
        private String readWSID(File iniFile)
        {
            BufferedReader br = null;
            try {
                // The connection manager file is read as Latin 1
                br = new BufferedReader(
                        new InputStreamReader( new FileInputStream(iniFile), "8859_1")); //$NON-NLS-1$
                String line = br.readLine();
                String wsid = null;
                String lc;
                while(line != null)
                {
                    lc = line.toLowerCase();
                    if(lc.startsWith("workstationid")) //$NON-NLS-1$
                    {
                        // This is what we want to parse
                        final int loc  = lc.indexOf("="); //$NON-NLS-1$
                        if(loc != -1 && loc != lc.length())
                        {
                            // The value is everything after the first '=', trimmed.
                            final String uuid = lc.substring(loc + 1).trim();
                            try
                            {
                                wsid = new GUID(uuid).toString();
                                break;
                            }
                            catch(RuntimeException e)
                            {
                                // ignored
                            }
                            catch(Exception e)
                            {
                                // ignored
                            }
                        }
                    }
                    line = br.readLine();
                }
                return wsid;
            }
            catch(IOException e)
            {
                // Ignore
            }
            finally
            {
                try
                {
                    if(br != null)
                        br.close();
                }
                catch(IOException e)
                {
                    // Ignored
                }
            }
            return null;
        }

        /** @see WorkStationOptions#getOption */
        public String getOption( String option )
        {
            init();

            // Only these two options exist on Windows. Any other name, including the command
            // options, returns null.
            if(option.equals("casesensitive"))  //$NON-NLS-1$
                return  "false"; //$NON-NLS-1$

            if(option.equals("workstationid")) //$NON-NLS-1$
                return m_wsid;
            
            return null;
        }

        /** @see WorkStationOptions#setOption */
        public void setOption(String option, String value)
        {
            // These are not Settable in the Win32 version
            throw new Assert.CommandExceptionEx().nwWrkStnE(Res.formatKey("OPTION_NOT_SETTABLE_FMT", //$NON-NLS-1$
                new Object[] { option }));
        }
    }

    /**
     * Implementation that uses a Java Property File to store options.
     */
    private final static class UnixFileBasedOptions implements WorkStationOptions
    {
        /**
         * m_props stays null until load runs. m_firstTime limits creation of the default file to
         * one attempt per instance.
         */
        private Properties m_props = null;
        private boolean m_firstTime = true;

        private File getFile()
        {
            final File file;
            try
            {
                file = ConfigFiles.getNonWindowsConfig();
            }
            catch(IOException e)
            {
                // A failure to locate the file becomes a runtime workstation exception.
                throw new Assert.CommandExceptionEx().nwWrkStnE(e.getMessage());
            }
            return file;
        }
        
        /**
         * Writes a complete default file with a fresh workstation id, replacing whatever is at
         * that path.
         */
        private void createFile()
        {
            Properties p = new Properties();
            GUID unique = new GUID();
            unique.create();
            p.put("workstationid", unique.getByteString() ); //$NON-NLS-1$
            p.put("touch", "touch -t $time $file"); //$NON-NLS-1$ //$NON-NLS-2$

            // Default commands for changing file permissions; users may edit these
            p.put("readonly", "chmod -w $file"); //$NON-NLS-1$ //$NON-NLS-2$
            p.put("writable", "chmod +w $file"); //$NON-NLS-1$ //$NON-NLS-2$
            p.put("executable", "chmod +x $file"); //$NON-NLS-1$ //$NON-NLS-2$
            p.put("unexecutable", "chmod -x $file"); //$NON-NLS-1$ //$NON-NLS-2$

            //On Unix, files are case sensitive, so set the option accordingly.
            p.put("casesensitive", "true"); //$NON-NLS-1$ //$NON-NLS-2$
            saveProps(p);
        }
        
        private void load()
        {
            synchronized(this)
            {
                if(m_props == null)
                {
                    m_props = new Properties();
                    try
                    {
                        // Create the options file with defaults if it does not exist yet
                        if(!getFile().exists() && m_firstTime)
                        {
                            // Cleared before createFile so a failed create is not attempted again
                            // on a later load.
                            m_firstTime = false;
                            createFile();
                        }
                        readFrom();
                    }
                    catch(Exception e)
                    {
                        // set the workstation id anyway
                        if(m_props == null)
                            m_props = new Properties();
                        if(!m_props.containsKey("workstationid")) //$NON-NLS-1$
                        {
                            GUID unique = new GUID();
                            unique.create();
                            m_props.put("workstationid", unique.getByteString() ); //$NON-NLS-1$
                        }
                    }
                }
            }
        }

        public String getLocationMsg()
        {
            final File file = getFile();
            return Res.formatKey("USING_OPTION_FILE_FMT", //$NON-NLS-1$
                new Object[] { file.getPath() });
        }

        /**
         * Create new UnixFileBasedOptions. 
         */
        public UnixFileBasedOptions() { super(); }

        /**
         * The whole property set is rewritten on every save, not merged. An I/O failure is
         * rethrown naming the file path.
         */
        private void saveProps(final Properties prop)
        {
            final File file = getFile();
            try
            {
                FileOutputStream fos = null;
                try
                {
                    fos = new FileOutputStream(file);
                    prop.store(fos, "CylaVan SDK Options");
                }
                finally
                {
                    if(fos != null)
                        fos.close();
                }
            }
            catch(IOException e)
            {
                throw new Assert.CommandExceptionEx().nwSDKRE("CANNOT_WRITE_TO_OPTIONS_FILE_FMT",
                        Res.formatKey("CANNOT_WRITE_TO_OPTIONS_FILE_FMT", //$NON-NLS-1$
                        new Object[] { file.getPath() }), e);
            }
        }

        private void readFrom()
        {
            // m_props is cleared first and assigned only once the whole file has been read.
            m_props = null;
            final File file = getFile();
            final Properties prop = new Properties();
            try
            {
                FileInputStream fis = null;
                try
                {
                    fis = new FileInputStream(file);
                    prop.load(fis);
                }
                finally
                {
                    if(fis != null)
                        fis.close();
                }
                m_props = prop;
            }
            catch(IOException e)
            {
                throw new Assert.CommandExceptionEx().nwWrkStnE(
                        Res.formatKey("CANNOT_READ_OPTIONS_FILE_FMT", //$NON-NLS-1$
                        new Object[] { file }));
            }
        }

        /**
         * Retrieves the value of the named option.
         * <p>
         * @param option  the name of the option to retrieve.
         */
        public String getOption(String option)
        {
            load();
            final String val = m_props.getProperty(option);
            // A missing option throws rather than returning null. The message names the option and
            // the absolute file path.
            if(val == null)
                throw new Assert.CommandExceptionEx()
                    .nwWrkStnE(Res.formatKey("OPTION_NOT_DEFINED_IN_FILE_FMT", new Object[] { option //$NON-NLS-1$
                    ,  getFile().getAbsolutePath() } ));
            return val;
        }

        /**
         * Sets the value of the named option.
         * <p>
         * @param option  the name of the option to set.
         * @param value   the new value of the option.
         */
        public void setOption(String option, String value)
        {
            // The in-memory value changes first and save failures are swallowed, so an option can
            // hold only for this process.
            m_props.put(option, value);
            try
            {
                saveProps(m_props);
            }
            catch(Exception e)
            {
                // Ignore
            }
        }
    }

    /**
     * Fallback that relies on java.io.File alone, used when native access cannot be loaded.
     */
    private static final class UnixFileAccess extends FileAccess
    {
        public long getLastModified(String path) throws IOException
        {
            return new File(path).lastModified();
        }

        public void setLastModified(String path, long javaMs) throws IOException
        {
            // times outside this range are ignored
            if(javaMs > -2145755648000L && javaMs < 2145772799000L)
                new File(path).setLastModified(javaMs);
        }

        public boolean getIsExecutable(String path) throws IOException
        {
            return PlatformEdge.isFileExecutable(path);
        }

        public void setIsExecutable(String path, boolean bExec) throws IOException
        {
            PlatformEdge.setFileExecutable(path, bExec);
        }

        public void setCanWrite(String path, boolean bWrite) throws IOException
        {
            PlatformEdge.setFileWritable(path, bWrite);
        }

        public void loadFileAttributes(FileAccess.Attributes attribs[])
        {
            if (attribs == null)
            {
                throw new Assert.CommandExceptionEx().nwSDKRE("INVALID_FILE_ATTRIBUTES_SPECIFIED", Res.getString("INVALID_FILE_ATTRIBUTES_SPECIFIED"));
            }

            // Every entry is validated before any is filled, so a bad entry leaves the whole array
            // untouched.
            for (int i=0; i<attribs.length; i++)
            {
                if (attribs[i] == null || attribs[i].fileName == null || attribs[i].fileName.length() == 0)
                    throw new Assert.CommandExceptionEx().nwSDKRE("INVALID_FILE_ATTRIBUTES_SPECIFIED", Res.getString("INVALID_FILE_ATTRIBUTES_SPECIFIED"));
            }

            for (int i=0; i<attribs.length; i++)
            {
                // A missing file gets isDirectory false, time 0 and size 0, following
                // java.io.File.
                File file = new File(attribs[i].fileName);

                attribs[i].isDirectory = file.isDirectory();
                attribs[i].lastModifiedTime = file.lastModified();
                attribs[i].size = file.length();
            }
        }

        /**
         * Gets the length of the named file in bytes.
         * 
         * @param path The path of the file to get the length of.
         * @return The length of the file in bytes.
         */
        public long getFileLength(String path) throws IOException
        {
            return new File(path).length();
        }

        /**
         * Determines whether or not a file resides on a remote drive.
         * 
         * @param path The path to the file to check.
         * @return Returns true if the file is on a remote drive.
         */
        public boolean isRemoteDrive(String path)
        {
            return false;
        }
    }
}

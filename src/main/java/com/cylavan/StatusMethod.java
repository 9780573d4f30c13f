/*
 * Maps each view's status method to the FileBasedStatusManager holding its local status files, and
 * enumerates the sync databases those managers keep on disk. The four constants are the only
 * instances; the static block reads the client options to set the default method, the central
 * status path and this workstation's ID, and builds the central manager. The static getters and
 * getStatusManager all end in getStatusManagerFromPath under m_sync, while views of other
 * workstations get per-GUID managers under the central path. getSourceDirs, getSourceDirsCount and
 * deleteSyncDB walk the three-hex-character subdirectory layout where each database file sits.
 */
package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.GUID;
import com.cylavan.util.MD5;
import com.cylavan.util.Platform;
import com.cylavan.util.UTF8;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The View status methods, designed to provide control over the location of
 * local status information for each workstation. All methods are based on local
 * status information (never directly on the server).
 * <p>
 * PER_FOLDER keeps status information next to each working folder, CENTRAL
 * keeps it in a central status directory, and WORKSPACE keeps one status
 * repository per workspace path. DEFAULT resolves to the application's
 * default method.
 */
public final class StatusMethod {

    // Status Methods
    public static final StatusMethod DEFAULT = new StatusMethod("Default", "0");
    public static final StatusMethod CENTRAL = new StatusMethod("Central", "1");
    public static final StatusMethod PER_FOLDER = new StatusMethod("Per folder", "2");
    /**
     * CENTRAL and WORKSPACE share the INI value "1", so fromINIFileValue maps "1" to CENTRAL and
     * never yields WORKSPACE.
     */
    public static final StatusMethod WORKSPACE = new StatusMethod("Workspace", "1");

    // Status method name
    private String m_name;

    // INI file values
    private static final String INI_DEFAULT = "0";

    private static final String INI_CENTRAL = "1";

    private static final String INI_PERFOLDER = "2";

    /**
     * Value written for this method in the options file; fromINIFileValue reads it back by
     * comparing against the INI_ constants, not the instances.
     */
    private String m_iniFileValue;

    // Status managers for other workstations, keyed by workstation GUID
    private static Hashtable m_workStations;

    static {
        // Filled lazily by getWorkStationManager and emptied whenever the central directory
        // changes, since each entry's location is derived from m_centralPath.
        m_workStations = new Hashtable();
    }

    /**
     * Canonical GUID string of this client's workstation, set in the later static block;
     * getStatusManager(View) compares a view's workstation against it.
     */
    private static String m_workStationID = null;

    /**
     * Private constructors keep the four constants the only instances, which is what lets every
     * comparison in this class use ==.
     */
    private StatusMethod() {

    }

    /**
     * Lock shared by the setters, getStatusManagerFromPath, getSourceDirs and
     * getWorkStationManager, so the default method, central path and manager tables change
     * together.
     */
    private static Object m_sync = new Object();

    private StatusMethod(String name, String iniFileValue) {
        m_name = name;
        m_iniFileValue = iniFileValue;
    }

    // Return an localized string that can be displayed to the user by the application
    public String getDisplayName() {
        // Resolved by identity against the four constants, each with its own resource key; a new
        // constant needs a new branch here and a matching resource string.
        if (this == DEFAULT) {
            return Res.getString("STATUS_METHOD_DEFAULT_DISPLAY_NAME");
        } else if (this == CENTRAL) {
            return Res.getString("STATUS_METHOD_CENTRAL_DISPLAY_NAME");
        } else if (this == PER_FOLDER) {
            return Res.getString("STATUS_METHOD_PERFOLDER_DISPLAY_NAME");
        } else if (this == WORKSPACE) {
            return Res.getString("STATUS_METHOD_WORKSPACE_DISPLAY_NAME");
        } else {
            com.cylavan.util.Assert.internalError("StatusMethod.getDisplayName(), name=" + this);
            return null;
        }
    }

    public String getName() {
        return m_name;
    }

    /**
     * Returns the untranslated internal name, not the localized display name.
     */
    public String toString() {
        return getName();
    }

    String getINIFileValue() {
        return m_iniFileValue;
    }

    static StatusMethod fromINIFileValue(String iniFileValue) {
        // Surrounding whitespace is ignored, so " 2 " reads as PER_FOLDER; a value other than "0",
        // "1" or "2" throws IllegalArgumentException naming the code, and a null argument fails on
        // trim.
        iniFileValue = iniFileValue.trim();
        if (iniFileValue.equals(INI_DEFAULT)) {
            return DEFAULT;
        } else if (iniFileValue.equals(INI_CENTRAL)) {
            return CENTRAL;
        } else if (iniFileValue.equals(INI_PERFOLDER)) {
            return PER_FOLDER;
        } else {
            throw new IllegalArgumentException(Res.formatKey("UNKNOWN_STATUS_METHOD_CODE_FMT", new Object[]{iniFileValue}));
        }
    }

    /**
     * Walks every valid sync database file one level of three-hex-character subdirectories below a
     * status directory, keeping a cursor of directory index and file index. setDir and setFile
     * call each other to advance: a directory with no valid files moves straight on to the next,
     * and running past the last directory sets m_done.
     */
    private final static class SyncDirsArray {

        private java.io.File m_dir;
        private int m_dirIndex = -1;
        private java.io.File m_currentDir;
        private java.io.File m_currentFile;
        private Vector m_hashDirs;
        private int m_syncIndex = -1;
        private Vector m_syncFiles;
        private boolean m_done = false;

        public SyncDirsArray(java.io.File dir) throws IOException {
            super();
            m_dir = dir;
            // Scan top-level dir for three-character hex subdirs
            String[] dirList = dir.list();
            // List might be null if security or IO errors occur.
            if (dirList == null) {
                dirList = new String[0];
            }
            m_hashDirs = new Vector();
            for (int i = 0; i < dirList.length; i++) {
                if (validDirName(dirList[i])) {
                    m_hashDirs.addElement(dirList[i]);
                }
            }
            // Positioning on the first directory here lets getResults read m_currentFile at once;
            // with no valid subdirectories m_done is already true and getResults returns an empty
            // array.
            setDir(0);
        }

        String[] getResults() {
            Vector ret = new Vector();
            while (!m_done) {
                try {
                    // A file whose source directory cannot be read is skipped, so the result can
                    // be shorter than the count from getSourceDirsCount.
                    String s = FileBasedStatusManager.SyncDB.readSourceDirectory(m_currentFile);
                    ret.add(s);
                } catch (IOException e) {
                }
                // Advancing past a directory's last file calls setDir for the next one, which is
                // how this loop crosses directories until m_done turns true.
                setFile(m_syncIndex + 1);
            }
            return (String[]) ret.toArray(new String[ret.size()]);
        }

        private void setDir(int ix) {
            if (ix >= m_hashDirs.size()) {
                m_done = true;
            } else {
                m_dirIndex = ix;
                // Read a new dir's files
                m_syncFiles = new Vector();
                m_currentDir = new java.io.File(m_dir, (String) m_hashDirs.elementAt(m_dirIndex));
                String[] contents = m_currentDir.list();
                // List might be null if security or IO errors occur.
                if (contents == null) {
                    contents = new String[0];
                }
                for (int i = 0; i < contents.length; i++) {
                    String s = contents[i];
                    if (validDBName(s)) {
                        m_syncFiles.addElement(s);
                    }
                }
                setFile(0);
            }
        }

        private void setFile(int ix) {
            if (ix >= m_syncFiles.size()) {
                // Each directory without valid database files adds another nested setDir/setFile
                // call, so a long run of such directories deepens the call stack.
                setDir(m_dirIndex + 1);
            } else {
                m_syncIndex = ix;
                m_currentFile = new java.io.File(m_currentDir, (String) m_syncFiles.elementAt(m_syncIndex));
            }
        }

        // Lowercase hex digits only
        static boolean validHex(char ch) {
            // Uppercase letters are rejected, so "0AF" is not a valid directory name while "0af"
            // is.
            return (('0' <= ch) && ('9' >= ch)) || (('a' <= ch) && ('f' >= ch));
        }

        static boolean validDirName(String s) {
            if (s.length() == 3) {
                for (int i = 0; i < 3; i++) {
                    if (!validHex(s.charAt(i))) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        // 32 hex digits followed by ".sdb"
        static boolean validDBName(String s) {
            // 36 characters is 32 hex digits plus the four of ".sdb"; only the first 32 are
            // checked, since endsWith already fixed the suffix.
            if ((s.length() == 36) && (s.endsWith(".sdb"))) {
                for (int i = 0; i < 32; i++) {
                    if (!validHex(s.charAt(i))) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    }
    /**
     * Limit used only for other workstations' managers in getWorkStationManager; every other
     * manager built here gets CENTRAL_MAX_SYNC_OPS.
     */
    private final static int DEFAULT_MAX_SYNC_OPS = 10000;
    private final static int CENTRAL_MAX_SYNC_OPS = 50000;

    /**
     * These initializers run before the static block below, which then overwrites m_defaultMethod,
     * m_centralPath and m_centralSync from the options; m_localSync is built without a directory
     * argument and is never replaced.
     */
    private static StatusMethod m_defaultMethod = CENTRAL;
    private static FileBasedStatusManager m_localSync = new FileBasedStatusManager(CENTRAL_MAX_SYNC_OPS);
    private static String m_centralPath = null;
    private static FileBasedStatusManager m_centralSync = null;
    // Workspace status managers, keyed by workspace path
    private final static Hashtable m_workspaceSync;
    static {

        m_workspaceSync = new Hashtable();

        try {
            // reloadIfNeeded comes before the reads so the default method and central path are
            // taken from the options as reloaded.
            CylaVanClientOptions options = CylaVanClientOptions.getDefault();
            options.reloadIfNeeded();

            m_defaultMethod = options.getDefaultStatusMethod();
            if (m_defaultMethod == null) {
                m_defaultMethod = CENTRAL;
            }

            m_centralPath = options.getCentralStatusDirectory();
            if (m_centralPath == null) {
                // Without a configured directory the ConfigFiles default is used, so m_centralPath
                // is non-null afterwards and setCentralStatusDirectory can call equals on it.
                m_centralPath = ConfigFiles.getDefaultCentralStatusDirectory().getPath();
            }
            m_centralSync = new FileBasedStatusManager(CENTRAL_MAX_SYNC_OPS,
                    new java.io.File(m_centralPath));

            m_workStationID = Platform.getWorkStationID().getCanonicalFormat();

        } catch (java.io.IOException iox) {
            // A static initializer cannot throw a checked exception, so the IOException is wrapped
            // in the unchecked exception this call builds; class initialization then fails and
            // surfaces as ExceptionInInitializerError.
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("CENTRAL_STATUS_REPOSITORY_ERROR",
                    Res.getString("CENTRAL_STATUS_REPOSITORY_ERROR"),
                    iox);
        }
    }

    /**
     * Get the default status method for this application. It is used for any
     * views that use the default method.
     */
    public static StatusMethod getDefaultStatusMethod() {
        return m_defaultMethod;
    }

    /**
     * Set the default status method for this application. It is used for any
     * views that use the default method.
     */
    public static void setDefaultStatusMethod(StatusMethod defaultMethod) {
        synchronized (m_sync) {
            if (defaultMethod == null) {
                Assert.nullArgument("StatusMethod");
            }

            // DEFAULT is resolved through this field in getStatusManagerFromPath, so storing
            // DEFAULT here would leave nothing to resolve it to; WORKSPACE needs a workspace path,
            // which neither DEFAULT nor getDefaultStatusManager has.
            if (defaultMethod == DEFAULT || defaultMethod == WORKSPACE) {
                throw new IllegalArgumentException(
                        Res.formatKey("STATUS_METHOD_IS_DEFAULT_FMT", new Object[]{defaultMethod.getName().toUpperCase()}));
            }

            m_defaultMethod = defaultMethod;
        }
    }

    public static void setCentralStatusDirectory(String path) throws java.io.IOException {
        synchronized (m_sync) {
            if (path == null) {
                Assert.nullArgument("String", "path");
            }

            // Setting the same path again does nothing; a new path moves the central manager
            // first, so if setLocation throws, m_centralPath and the workstation managers keep
            // their old values.
            if (!m_centralPath.equals(path)) {
                m_centralSync.setLocation(new java.io.File(path));
                m_centralPath = path;
                // Workstation managers live under the central directory's wsids folder, so they
                // are dropped here and rebuilt lazily at the new location.
                m_workStations.clear();
            }
        }
    }

    public static String getCentralStatusDirectory() {
        return m_centralPath;
    }

    public static FileBasedStatusManager getDefaultStatusManager() {
        // Passing null works because only WORKSPACE uses the path, and setDefaultStatusMethod
        // rejects WORKSPACE as the default.
        return m_defaultMethod.getStatusManagerFromPath(null);
    }

    public static FileBasedStatusManager getCentralStatusManager() {
        return CENTRAL.getStatusManagerFromPath(null);
    }

    public static FileBasedStatusManager getPerFolderStatusManager() {
        return PER_FOLDER.getStatusManagerFromPath(null);
    }

    public static FileBasedStatusManager getWorkspaceStatusManager(java.lang.String path) {
        // Each distinct path string gets its own cached manager, so two spellings of one folder
        // produce two managers.
        return WORKSPACE.getStatusManagerFromPath(path);
    }

    public static FileBasedStatusManager getStatusManager(View v) {
        // The view's workstation comes from its server's client context; only when it matches this
        // client's ID do the view's override and file status manager apply.
        GUID ws = v.getServer().getClientContext().getWorkStationID();
        if (m_workStationID.equals(ws.getCanonicalFormat())) { // this client's workstation
            StatusMethod sm = v.getStatusMethodOverride();
            if (sm == WORKSPACE) {
                return v.getFileStatusManager();
            } else {
                // DEFAULT, CENTRAL and PER_FOLDER need no path; DEFAULT resolves through
                // m_defaultMethod at call time.
                return sm.getStatusManagerFromPath(null);
            }
        } else { // another workstation
            // Views of other workstations get the manager for that workstation's GUID under the
            // central directory, whatever their method.
            return getWorkStationManager(ws);
        }
    }

    public static FileBasedStatusManager getStatusManager(View v, GUID usrBuddyUid) throws java.io.IOException {
        final CylaVanClientOptions ops = CylaVanClientOptions.getDefault();

        // For view ID 42 the key is "Project Component::ViewStatusMethodOverrides\<buddy GUID in
        // lowercase>\42\Method", whose value, if present, is an INI code such as "2" for
        // PER_FOLDER.
        final String section = "Project Component::ViewStatusMethodOverrides"
                + "\\"
                + usrBuddyUid.getCanonicalFormat().toLowerCase()
                + "\\"
                + v.getID()
                + "\\"
                + "Method";
        String val = ops.getOption(section, null);
        // With no override the options' default method is used, which may be null and then yields
        // a null manager; a stored code other than 0, 1 or 2 throws from fromINIFileValue.
        StatusMethod sm = (val == null) ? ops.getDefaultStatusMethod() : StatusMethod.fromINIFileValue(val);
        return (sm == null) ? null : sm.getStatusManagerFromPath(null);
    }

    private FileBasedStatusManager getStatusManagerFromPath(String path)

    {
        synchronized (m_sync) {
            // DEFAULT is resolved here without recursion, and only to PER_FOLDER or CENTRAL; any
            // other default reaches Assert.internalError.
            if (this == DEFAULT) {
                if (m_defaultMethod == PER_FOLDER) {
                    return m_localSync;
                } else if (m_defaultMethod == CENTRAL) {
                    return m_centralSync;
                } else {
                    Assert.internalError("StatusMethod.getFileBasedStatusManager(), default=" + m_defaultMethod);
                    return null;
                }
            } else if (this == PER_FOLDER) {
                return m_localSync;
            } else if (this == CENTRAL) {
                return m_centralSync;
            } else if (this == WORKSPACE) {
                if (path == null || path.equals("")) {
                    Assert.internalError("StatusMethod.getFileBasedStatusManager(), path");
                }
                // The check and put run under m_sync, so callers of this method share one manager
                // per exact path string.
                if (!m_workspaceSync.containsKey(path)) {
                    m_workspaceSync.put(path, new FileBasedStatusManager(CENTRAL_MAX_SYNC_OPS, new java.io.File(path)));
                }
                return (FileBasedStatusManager) m_workspaceSync.get(path);
            } else {
                Assert.internalError("StatusMethod.getFileBasedStatusManager(), method=" + this);
                return null;
            }
        }
    }

    public static String[] getSourceDirs(java.io.File topLevel) throws IOException {
        String[] ary = null;
        synchronized (m_sync) {
            // The lock spans the whole scan, so setters and manager lookups wait until every
            // database file has been read.
            SyncDirsArray ret = new SyncDirsArray(topLevel);
            ary = ret.getResults();
        }
        return ary;
    }

    public static void deleteSyncDB(java.io.File topDir, String sourcePath) {
        // The location comes from the MD5 digest of the source path's UTF-8 bytes: makeSubDirName
        // gives the subdirectory and byteString the file stem shared by the ".sdb" database and
        // its ".lck" lock file.
        MD5 h = new MD5();
        byte[] bsp = UTF8.StringToUtf8(sourcePath);
        h.computeBufferMD5(bsp);
        byte[] digest = h.getData();
        String hexPart = FileBasedStatusManager.SyncDB.makeSubDirName(digest);
        java.io.File d = new java.io.File(topDir, hexPart);
        String fnPart = FileBasedStatusManager.SyncDB.byteString(digest);
        java.io.File db = new java.io.File(d, fnPart + ".sdb");
        java.io.File lockFile = new java.io.File(d, fnPart + ".lck");
        // File.delete returns false instead of throwing and the results are ignored, so files
        // already gone cause no error.
        lockFile.delete();
        db.delete();
        String[] contents = d.list();
        // The hash subdirectory is removed only when now empty, since other database files can
        // share it.
        if ((contents != null) && (contents.length == 0)) {
            d.delete();
        }
        // Drop the workspace status manager once its last sync database is gone
        if (m_workspaceSync.containsKey(topDir.getAbsolutePath())
                && StatusMethod.getSourceDirsCount(topDir) == 0) {
            // The key is topDir's absolute path, so this only matches a manager registered in that
            // exact form through getWorkspaceStatusManager.
            m_workspaceSync.remove(topDir.getAbsolutePath());
        }
    }

    public static int getSourceDirsCount(java.io.File topLevel) {
        int count = 0;
        // A null or non-directory topLevel counts as zero; unlike SyncDirsArray this only counts
        // names without opening files, and it also requires each three-hex entry to be a
        // directory.
        if ((topLevel != null) && (topLevel.isDirectory())) {
            // Scan top-level dir for three-character hex subdirs
            String[] dirList = topLevel.list();
            if (dirList != null) {
                for (int i = 0; i < dirList.length; i++) {
                    String dn = dirList[i];
                    java.io.File cld = new java.io.File(topLevel, dn);
                    if (cld.isDirectory() && SyncDirsArray.validDirName(dn)) {
                        String[] files = cld.list();
                        if (files != null) {
                            for (int j = 0; j < files.length; j++) {
                                String s = files[j];
                                if (SyncDirsArray.validDBName(s)) {
                                    count++;
                                }
                            }
                        }
                    }
                }
            }
        }
        return count;
    }

    private static java.io.File getManagerPath(GUID id) {
        // Another workstation's status lives in the central directory's wsids folder under its
        // canonical GUID, so this path moves whenever m_centralPath does.
        java.io.File wsidsDir = new java.io.File(m_centralPath, "wsids");

        return new java.io.File(wsidsDir, id.getCanonicalFormat());
    }

    private static FileBasedStatusManager getWorkStationManager(GUID id) {
        synchronized (m_sync) {
            // Entries are keyed by the GUID object, so its equals and hashCode decide whether two
            // views share a manager.
            FileBasedStatusManager wsman = (FileBasedStatusManager) m_workStations.get(id);
            if (wsman == null) {
                wsman = new FileBasedStatusManager(DEFAULT_MAX_SYNC_OPS, getManagerPath(id));
                m_workStations.put(id, wsman);
            }
            return wsman;
        }
    }
}

package com.cylavan;
import com.cylavan.events.CommandProcessorListener;
import com.cylavan.events.CommandProcessorStatusEvent;
import com.cylavan.exceptions.SDKRuntimeException;
import com.cylavan.util.Encoding;
import com.cylavan.util.Platform;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public final class CommandProcessor {
    private boolean m_caseSensitiveFolders = false;
    private Server m_server;
    private View m_view;
    private Folder m_folder;
    private CommandProcessorListener m_listener;
    private transient String m_command;

    // The "co" command: checks out files, optionally filtered by exclude patterns.
    private static final class Checkout extends Command {
        private Checkout(String name, CommandProcessor processor) {
            super(name, processor);
            // Defaults used when -useCA gives no port and -cacheAgentThreads is absent.
            m_cacheAgentPort = 5201;
            m_cacheAgentThreads = 1;
            m_excludePatterns = new Vector();
        }

        protected boolean canParse() {
            return m_command.startsWith("co");
        }

        protected boolean canReturnResults() {
            // -q suppresses returned results.
            return !found("-q");
        }

        protected void parse() {
            split(m_command);
            try {
                m_createWorkingFolders = found("-cwf");
                // -fs turns status updating off, so the default is on.
                m_updateStatus = !found("-fs");
                m_timeStampNow = found("-ts");
                m_breakLocks = found("-break");
                m_recurseFolders = found("-is");
                m_forceRelativePaths = found("-frp");
                // This setting is stored on the processor, so it also affects later commands.
                m_processor.m_caseSensitiveFolders = found(
                        new String[]{"caseSensitiveFolders", "-csf"});

                // Configuration label, promotion state and date
                m_cfgLblNm = findKVPs("-cfgl");
                m_cfgPrmtnSttNm = findKVPs("-cfgp");
                m_cfgDate = findDateTime(findKVPs("-cfgd"),
                        findKVPs("-pattern"));

                String eol = findKVPs("-eol");

                // An absent or unrecognised -eol value keeps the default PLATFORM. "off" sets
                // null, which disables any EOL conversion setting.
                if ("cr".equals(eol)) {
                    m_eol = File.EOLFormat.FIXED_CR;
                } else if ("lf".equals(eol)) {
                    m_eol = File.EOLFormat.FIXED_LF;
                } else if ("crlf".equals(eol)) {
                    m_eol = File.EOLFormat.FIXED_CRLF;
                } else if ("off".equals(eol)) {
                    m_eol = null;
                }

                // Version label, date, promotion state and number
                m_vrsnLblNm = findKVPs("-vl");
                m_vrsnDate = findDateTime(findKVPs("-vd"),
                        findKVPs("-pattern"));
                m_vrsnPrmtnSttNm = findKVPs("-vp");
                String vn = findKVPs("-vn");
                if (vn != null) {
                    m_vrsnNbr = Integer.parseInt(vn);
                }

                m_codePage = findKVPs("-cp");

                m_quiet = found("-q");

                findProject();
                findEncryption();
                findOutputFilePath();
                findAlternatePaths();
                findFileStatus(Boolean.FALSE);
                findLockType();
                findWorkingFileAccessibility();
                findPropertyFilter();

                // Verbose mode reports per-file transfer statistics
                m_verbose = found("-vb");

                // The value is "host" or "host:port", and the port defaults to 5201 from the
                // constructor. With "autolocate" the address stays unset. For example,
                // "cahost:6000" gives address "cahost" and port 6000.
                int index = find(new String[]{"-useCA", "-useMPXCacheAgent"});
                if (index != -1) {
                    if (!m_args[index + 1].equalsIgnoreCase("autolocate")) {
                        String[] s = split(m_args[index + 1], ":");
                        m_cacheAgentAddress = s[0];
                        if (s.length > 1) {
                            m_cacheAgentPort = Integer.parseInt(s[1]);
                        }
                    }
                    // The option's value must not be read as a file pattern. m_farthestOption is
                    // advanced only when it currently sits on this option.
                    if (m_farthestOption == index) {
                        m_farthestOption++;
                    }
                }

                index = find("-cacheAgentThreads");
                if (index != -1) {
                    if (m_farthestOption == index) {
                        m_farthestOption++;
                    }
                    m_cacheAgentThreads = Integer.parseInt(m_args[index + 1]);
                    // Values below 1 are raised to 1, so the checkout manager always gets at least
                    // one thread.
                    if (m_cacheAgentThreads < 1) {
                        m_cacheAgentThreads = 1;
                    }
                }

                index = find("-exclude");
                if (index != -1) {
                    if (m_farthestOption == index) {
                        m_farthestOption++;
                    }
                    // "-exclude @ name" reads patterns from the file given two slots after the
                    // option. Any other value is taken as a single pattern.
                    if (m_args[index + 1].equals("@")) {
                        if (m_farthestOption == index) {
                            m_farthestOption++;
                        }
                        m_excludePatternFileName = m_args[index + 2];
                        loadPatternFile();
                    } else {
                        m_excludePatterns.add(m_args[index + 1]);
                    }
                }

                findFilePatterns();
                validateGrammar();

                // Quiet and verbose output conflict. This is checked only after the grammar has
                // been validated.
                if (m_quiet && m_verbose) {
                    final String s = Res.formatKey(
                            "ILLEGAL_COMMAND_QUIET_FMT", new String[]{
                                    m_command, m_filterName});
                    throw new ProtocolException.CommandExceptionEx().nwSDKRE(
                            "ILLEGAL_COMMAND_QUIET_FMT", s);
                }
            } catch (Throwable t) {
                if (t instanceof SDKRuntimeException) {
                    throw (SDKRuntimeException) t;
                } else {
                    throw new ProtocolException.CommandExceptionEx().nwSDKRE(
                            "ILLEGAL_COMMAND_SYNTAX_FMT",
                            Res.formatKey(
                                    "ILLEGAL_COMMAND_SYNTAX_FMT",
                                    new Object[]{m_command,
                                    CommandProcessor.printStackTrace(t),
                                    Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}),
                            t); //$NON-NLS-1$
                }
            }
        }

        protected String[][] execute() {
            // Every execute re-parses the current command, so the fields always reflect it.
            this.parse();
            boolean disconnect = false;
            String[][] ret = null;
            // If no target repository and view is specified, connect using
            // the command processor input parms before proceeding.
            if (m_processor.m_server == null || m_processor.m_view == null) {
                if (this.found("-p")) {
                    disconnect = doConnect();
                } else {
                    throw new ProtocolException.CommandExceptionEx()
                            .nwSDKRE(
                                    "ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT",
                                    Res.formatKey(
                                            "ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT",
                                            new Object[]{m_command}));
                }
            }
            final ViewMemberCollection allfiles = new ViewMemberCollection();

            try {
                // Error if wants property filter that isn't defined
                if (m_filterName != null
                        && m_processor.m_server.getTypes().FILE
                                .getFilter(m_filterName) == null) {
                    final String s = Res.formatKey(
                            "ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT",
                            new Object[]{m_command, m_filterName});
                    throw new ProtocolException.CommandExceptionEx().nwSDKRE(
                            "ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", s);
                }

                // Find the rolled back configuration
                Folder rbctop = this.findRolledBackConfiguration();
                View rollview = rbctop.getView();
                Label label = findLabel(m_vrsnLblNm);
                PromotionState promoState = findPromotionState(m_vrsnPrmtnSttNm);

                Vector subset = matchingSubset(rollview, rbctop);

                // The folder cache is populated before working folders are created from it.
                if (m_createWorkingFolders) {
                    m_processor.m_view.getViewMembers((Folder.Type) (m_processor.m_folder.getType())).getCache()
                            .populate();
                    createWorkingFolder(m_processor.m_folder);
                }

                // Exclusion keeps a file only if neither its parent folder nor its name matches a
                // pattern.
                if (m_excludePatterns.size() > 0) {

                    File[] files = (File[]) subset.toArray(new File[subset
                            .size()]);
                    subset = new Vector();

                    for (int j = 0; j < files.length; j++) {
                        if (this.folderExcluded(files[j].getParentFolder()) == false
                                && this.fileNameExcluded(files[j].getName()) == false) {
                            subset.add(files[j]);
                        }
                    }
                }

                File[] files = (File[]) subset
                        .toArray(new File[subset.size()]);
                subset = new Vector();

                // Only files with a non-negative ID are checked out.
                for (int j = 0; j < files.length; j++) {
                    if (files[j].getID() >= 0)
                        subset.add(files[j]);
                }

                // Build the checkout options
                CheckoutOptions options = new CheckoutOptions(rollview);
                options.setForceCheckout(m_force);
                options.setEOLFormat(m_eol);
                options.setUpdateStatus(m_updateStatus);
                options.setTimeStampNow(m_timeStampNow);
                options.setMarkUnlockedFilesReadOnly(m_markWorkingFilesReadOnly);
                options.setLockType(m_lockType);
                options.setBreakLock(m_breakLocks);
                if (m_codePage != null) {
                    options.setFileEncoding(Encoding.forName(m_codePage));
                }

                // A date takes precedence over a label, a view version
                // and a promotion state, in that order.
                if (m_vrsnDate != null) {
                    options.setCheckoutByDate(m_vrsnDate);
                } else if (label != null) {
                    options.setCheckoutByLabel(label);
                } else if (m_vrsnNbr != -1) {
                    options.setCheckoutByViewVersion(m_vrsnNbr);
                } else if (promoState != null) {
                    options.setCheckoutByPromotionState(promoState);
                }

                allfiles.addAll(subset, false);

                // The listener is asked only about files whose status is UNKNOWN, MERGE or
                // MODIFIED. Cancelling ends the command with an empty result.
                if (m_interactive && m_processor.m_listener != null) {
                    for (int i = 0; i < subset.size(); ++i) {
                        File f = (File) subset.get(i);
                        File.Status status = f.getSmartStatus();
                        if (status.equals(File.Status.UNKNOWN)
                                || status.equals(File.Status.MERGE)
                                || status.equals(File.Status.MODIFIED)) {
                            CommandProcessorStatusEvent e = new NetMonitor.CommandProcessorPasswordEventEx()
                                    .nwCmmndPrccsrStsE(m_processor, new java.io.File(f
                                            .getFullName()), status);
                            m_processor.m_listener.notifyStatus(e);
                            if (e.isCanceled()) {
                                if (disconnect) {
                                    new Disconnect("disconnect", //$NON-NLS-1$
                                            m_processor).execute();
                                }
                                return new String[0][0];
                            } else if (e.isSkipped()) {
                                // A skipped file is removed from the checkout set, but iteration
                                // continues over subset.
                                allfiles.remove(f);
                            } else if (e.isForced()) {
                                // Force applies to the whole checkout, not only this file.
                                options.setForceCheckout(true);
                            }
                        }
                    }
                }

                CheckoutManager cman = rollview
                        .createCheckoutManager(options);
                cman.m_threads = m_cacheAgentThreads;

                try {
                    if (m_forceRelativePaths == true) {
                        setRelativePaths(rollview.getRootFolder());
                    }

                    cman
                            .checkout((File[]) allfiles.toArray(new File[allfiles.size()]));

                    // The listener is attached before commit so that the per-file transfer
                    // statistics from commit are recorded for verbose results.
                    m_listener = new CheckoutListenerImpl();
                    cman.addCheckoutListener(m_listener);
                    cman.commit();
                    cman.removeCheckoutListener(m_listener);

                } finally {

                    // Restore the alternate paths
                    rollview.getRootFolder().setAlternatePathFragment(
                            m_rootFolderPath);

                    rbctop.setAlternatePathFragment(m_folderPath);

                    if (m_verbose == true) {
                        ret = getResults(allfiles, m_listener);
                    } else {
                        ret = getResults(allfiles, m_processor.m_server.getTypes().FILE);
                    }

                    // Close the rolled back view if it is not the tip
                    if (m_processor.m_view.getConfiguration().isTip()
                            && !rollview.getConfiguration().isTip()) {
                        rollview.close();
                    }
                }
            } catch (Throwable t) {
                if (t instanceof SDKRuntimeException) {
                    throw (SDKRuntimeException) t;
                } else {
                    throw new ProtocolException.CommandExceptionEx()
                            .nwSDKRE(
                                    "INVALID_COMMAND_STATE_FMT",
                                    Res.formatKey(
                                            "INVALID_COMMAND_STATE_FMT",
                                            new Object[]{m_command,
                                            CommandProcessor.printStackTrace(t),
                                            Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}),
                            t); //$NON-NLS-1$
                }
            } finally {
                if (disconnect) {
                    new Disconnect("disconnect", m_processor).execute(); //$NON-NLS-1$
                }
            }
            return ret;
        }

        // Gives every sub folder an alternate path built from its parent's path and its own name
        private void setRelativePaths(Folder folder) {

            Folder[] items = folder.getSubFolders();
            for (int i = 0; i < items.length; i++) {
                Folder subFolder = items[i];
                subFolder.setAlternatePathFragment(new StringBuffer().append(folder.getPath())
                        .append(Platform.getFilePathDelimiter()).append(subFolder.getName()).toString());
                setRelativePaths(subFolder);
            }
        }

        private String[][] getResults(ViewMemberCollection _files,
                CheckoutListenerImpl listener) {
            final int HEADER_ROW = 0;
            // An empty file set yields an empty table with no header or summary.
            if (_files.size() == 0) {
                return new String[0][0];
            }

            // The hashtable removes duplicate members and drops negative IDs before rows are
            // counted.
            Hashtable hash = new Hashtable();
            ViewMember[] files = (ViewMember[]) _files
                    .toArray(new ViewMember[0]);
            for (int i = 0; i < files.length; i++) {
                if (files[i].getID() >= 0) {
                    hash.put(files[i], files[i]);
                }
            }

            ViewMember[] devfiles = (ViewMember[]) hash.keySet().toArray(
                    new ViewMember[0]);
            // Row 0 is the header and the last row is the summary, so 3 files give 5 rows of 7
            // columns. A file without statistics leaves its row null.
            String[][] ret = new String[devfiles.length + 2][7];
            ret[0][0] = Res.getString("STCMD_VB_FILE_NAME");
            ret[0][1] = Res.getString("STCMD_VB_USES_CACHE_AGENT");
            ret[0][2] = Res.getString("STCMD_VB_USES_SERVER");
            ret[0][3] = Res.getString("STCMD_VB_BYTES");
            ret[0][4] = Res.getString("STCMD_VB_TIME");
            ret[0][5] = Res.getString("STCMD_VB_THREAD");
            ret[0][6] = Res.getString("STCMD_VB_FILE_STATUS");
            long totalBytes = 0;
            for (int i = 0; i < devfiles.length; i++) {
                ViewMember file = devfiles[i];
                Integer id = new Integer(file.getID());
                CheckoutListenerImpl.Stats stats = (CheckoutListenerImpl.Stats) listener.m_files
                        .get(id);

                if (stats != null) {
                    ret[i + 1][HEADER_ROW] = stats.workingFilePath;
                    ret[i + 1][1] = stats.cacheAgent;
                    ret[i + 1][2] = stats.server;
                    totalBytes += stats.bytes;
                    ret[i + 1][3] = new Long(stats.bytes).toString();
                    ret[i + 1][4] = new Long(stats.endTime - stats.startTime)
                            .toString();
                    ret[i + 1][5] = new Long(stats.threadid).toString();
                    ret[i + 1][6] = (String) listener.m_status.get(id);
                }
            }

            int i = ret.length - 1;
            ret[i][HEADER_ROW] = Res.getString("STCMD_VB_CHECKOUT_SUMMARY");
            ret[i][1] = new Integer(listener.totalCA).toString();
            ret[i][2] = new Integer(listener.totalServer).toString();
            // Integer division truncates. 2500 bytes show as 2 KB, and 1999 ms show as 1 second.
            ret[i][3] = new StringBuffer().append(new Long(totalBytes / 1024)
                    .toString()).append(" ").append(
                    Res.getString("STCMD_VB_KILO_BYTES")).toString();
            ret[i][4] = new StringBuffer().append(
                    new Long((listener.endTime - listener.startTime) / 1000)
                            .toString()).append(" ").append(
                    Res.getString("STCMD_VB_SECONDS")).toString();
            ret[i][6] = ret[i][5] = "";

            writeOutputFile(ret);

            return ret;
        }

        /**
         * Replaces any patterns given so far with the file's lines, read as UTF-8. Each line is
         * trimmed and blank lines are dropped, so no stored pattern is empty. A failure on close
         * is ignored.
         */
        private void loadPatternFile() throws IOException {
            java.io.File file;
            BufferedReader in = null;

            file = new java.io.File(m_excludePatternFileName);
            m_excludePatterns = new Vector();
            try {
                in = new BufferedReader(new InputStreamReader(
                        new FileInputStream(file), "UTF-8")); //$NON-NLS-1$
                String line = in.readLine();
                while (line != null) {
                    line = line.trim();
                    if (line.length() > 0) {
                        m_excludePatterns.add(line);
                    }
                    line = in.readLine();
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        private boolean fileNameExcluded(String _name) {
            if (m_excludePatterns.size() == 0) {
                return false;
            }
            
            for (int i = 0; i < m_excludePatterns.size(); ++i) {
                String pat = (String) m_excludePatterns.get(i);
                // Patterns that start with '/' are folder patterns and never test file names.
                if (pat.charAt(0) != '/' && matchesPattern(_name, pat)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Turns backslashes into forward slashes so a folder hierarchy can be compared with the
         * '/'-separated exclude patterns.
         */
        private static String reversedPath(String path) {
            StringBuffer buf = new StringBuffer();
            for (int j = 0; j < path.length(); ++j) {
                if (path.charAt(j) == '\\') {
                    buf.append('/');
                } else {
                    buf.append(path.charAt(j));
                }
            }
            return buf.toString();
        }

        private boolean folderExcluded(Folder folder) {
            if (m_excludePatterns.size() == 0) {
                return false;
            }
            
            for (int i = 0; i < m_excludePatterns.size(); ++i) {

                String pat = (String) m_excludePatterns.get(i);

                if (pat.charAt(0) == '/' && pat.length() > 1) {

                    if (pat.indexOf('/', 1) > 0) {
                        StringBuffer buf = new StringBuffer();
                        buf.append("*");
                        buf.append(pat);
                        buf.append("/");
                        if (matchesPattern(reversedPath(folder
                                .getFolderHierarchy()), buf.toString())) {
                            return true;
                        }

                    } else {
                        if (matchesPattern(folder.getName(), pat.substring(1))) {
                            return true;
                        }
                    }
                }

            }
            return false;
        }
        
        /**
         * Matches str against a pattern where '*' spans any run of characters and '?' exactly one.
         * An empty or null str never matches, and an empty or null pattern matches any non-empty
         * str. For example, "Main.java" against "*.java": the '*' is skipped, str is scanned to
         * the '.', ".java" matches up to the end of the pattern, and the outer loop ends with the
         * whole pattern used, so the result is true.
         */
        private boolean matchesPattern(String str, String match) {
            if (str == null || str.length() == 0) {
                return false;
            }

            if (match == null || match.length() == 0) {
                return true; // An empty filter always matches the string
            }
            
            int i = 0; // Position within str
            int j = 0; // Position within match
            
        loop: while (i < str.length()) {
                if (j >= match.length()) { // We've reached the end of the pattern
                    return false; // Not at the end of the source string
                }
                if (matchesChar(str.charAt(i), match.charAt(j)) || match.charAt(j) == '?') {
                    i++; // Simple character match - just move on to next characters
                    j++;
                    continue;
                }
                if (match.charAt(j) != '*') {
                    return false;
                }
                // We have a wildcard - attempt to match up rest of filter with some portion of source
                do { // Skip past any characters that are special
                    j++;
                } while (j < match.length() && (match.charAt(j) == '?' || match.charAt(j) == '*'));

                if (j >= match.length()) { // End-of-pattern reached - we're done
                    return true;
                }

                for (;;) {
                    // Look for first matching first character in str
                    while (i < str.length() && !matchesChar(
                            str.charAt(i), match.charAt(j))) {
                        i++;
                    }

                    if (i >= str.length()) { // No match
                        return false;
                    }

                    // Match as far as the next special char; on success go on from there
                    int tmpJ = j;
                    do {
                        tmpJ++;
                        i++;
                    } while (i < str.length() && tmpJ < match.length()
                            && match.charAt(tmpJ) != '*'
                            && match.charAt(tmpJ) != '?'
                            && matchesChar(
                                    str.charAt(i), match
                                            .charAt(tmpJ)));
                    if (tmpJ >= match.length()
                            || match.charAt(tmpJ) == '*'
                            || match.charAt(tmpJ) == '?') {
                        j = tmpJ;
                        continue loop;
                    }
                }
            }
            // Remaining pattern characters must all be '*'
            while (j < match.length() && match.charAt(j) == '*') {
                j++;
            }
            return j >= match.length();
        }

        private boolean matchesChar(char ch1, char ch2) {
            // Case sensitivity is read from the server's client context on every character
            // comparison.
            boolean casesens = m_processor.getServer().getClientContext().getCaseSensitiveFileNames();
            return ((ch1 == ch2) || (!casesens && (Character.toLowerCase(ch1) == Character.toLowerCase(ch2))));
        }

        /**
         * The path always gets a trailing separator, and an empty path becomes the root separator.
         * Sub folders are visited only with -is, and only the user-visible ones.
         */
        private void createWorkingFolder(Folder folder){
            String path = folder.getPath();
            
            if (path == null || path.length() == 0) {
                path = java.io.File.separator;    
            } else {
                if (path.charAt((path.length() - 1)) != java.io.File.separatorChar){
                    path += java.io.File.separatorChar;
                }
            }

            final java.io.File dir = new java.io.File(path);
            // Folders that already exist are left untouched.
            if (!dir.exists()) { 
                dir.mkdirs();
            }
            if (m_recurseFolders) {
                final Item[] subfldrs = (Item[])
                    folder.getItems(m_processor.m_server.getTypes().FOLDER).toArray(new Folder[0]);
                for (int i = 0; i < subfldrs.length; i++) {
                    final Folder subfldr = (Folder) subfldrs[i];
                    if (subfldr.getUserVisible())
                        createWorkingFolder(subfldr);
                }
            }
        }

        private boolean m_createWorkingFolders = false;
        private boolean m_updateStatus = true;
        private boolean m_timeStampNow = true;
        private boolean m_forceRelativePaths = false;
        private File.EOLFormat m_eol = File.EOLFormat.PLATFORM;
        private boolean m_verbose;
        private CheckoutListenerImpl m_listener;
        private Vector m_excludePatterns;
        private String m_excludePatternFileName;
    }

}

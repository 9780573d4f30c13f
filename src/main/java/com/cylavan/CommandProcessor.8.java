package com.cylavan;
import com.cylavan.exceptions.SDKRuntimeException;
import com.cylavan.util.Platform;
import java.util.Vector;

/**
 * The <code>CommandProcessor</code> executes CylaVan commands.
 */

public final class CommandProcessor
{
    //--------------------------------------------------------------------------
    private Server  m_server = null;
    private View    m_view = null;
    private Folder  m_folder = null;
    //    
    private boolean m_caseSensitiveFolders = false;
    private transient String m_command;

    /**
     * Handles the lck command: locks the matching files, then sets their existing working files'
     * writability.
     */
    private static final class LockFiles
        extends Command
    {
        private LockFiles(String command, CommandProcessor processor)
        {
            super(command, processor);
        }

        protected boolean canParse()
        {
            return m_command.startsWith("lck");
        }

        protected boolean canReturnResults()
        {
            return !found("-q");
        }

        protected void parse()
        {
            split(m_command);
            // canParse only checks the prefix, so a command such as "lckx" passes it; the exact
            // first token is checked here.
            if (!m_args[0].equals("lck"))
            {
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{ m_command,
                                                                                                                  m_args[0],
                                                                                                                  Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER")}));
            }
            try
            {
                // The case-sensitivity flag lives on the processor, so the value parsed here stays
                // in effect for later commands that do not set it.
                m_processor.m_caseSensitiveFolders = found(new String[]{ "caseSensitiveFolders", "-csf" });
                m_breakLocks = found("-break");
                m_recurseFolders = found("-is");
                m_quiet = found("-q");
                findProject();
                findEncryption();
                findOutputFilePath();
                findAlternatePaths();
                findLockType();
                findWorkingFileAccessibility();
                findFileStatus(null);
                findPropertyFilter();
                findFilePatterns();
                validateGrammar();
                return;
            }
            catch (Throwable t)
            {
                // SDK exceptions pass through unchanged; any other failure is wrapped as a syntax
                // error carrying the stack trace text and the cause.
                if (t instanceof SDKRuntimeException)
                    throw (SDKRuntimeException)t;
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{ m_command,
                                                                                                                  CommandProcessor.printStackTrace(t),
                                                                                                                  Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
            }
        }

        protected String[][] execute()
        {
            parse();
            boolean connected = false;
            // A command can run on the processor's existing server and view; otherwise -p must be
            // given so it can connect itself, and connected records that this call owns the
            // connection.
            if (m_processor.m_server == null || m_processor.m_view == null)
            {
                if (!found("-p"))
                {
                    throw new ProtocolException.CommandExceptionEx().
                                    nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[]{ m_command }));
                }
                connected = doConnect();
            }
            // A named property filter must exist for the file type; the check comes after
            // connecting because it needs the server.
            if (m_filterName != null && m_processor.m_server.getTypes().FILE.getFilter(m_filterName) == null)
            {
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", Res.formatKey("ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", new Object[]{ m_command, m_filterName }));
            }
            ViewMemberCollection collection = new ViewMemberCollection();
            String[][] results = new String[0][0];
            try
            {
                Vector vector = matchingSubset(m_processor.m_view, m_processor.m_folder);
                collection.addAll(vector.toArray(), false);
                // Locks are acquired for the whole collection before any working file is touched,
                // so a failed lock request leaves every local file's writability as it was.
                collection.acquireLocks(m_lockType, m_breakLocks, false);
                // Adjust the working files' writability to the requested accessibility.
                for (int idx = 0; idx < vector.size(); idx++)
                {
                    File file = (File)vector.get(idx);
                    java.io.File workingFile = new java.io.File(file.getFullName());
                    // Only working files that already exist on disk are changed; members with no
                    // local copy are still locked.
                    if (workingFile.exists())
                        Platform.setFileWritable(workingFile, !m_markWorkingFilesReadOnly);
                }
                return getResults(collection, m_processor.m_server.getTypes().FILE);
            }
            catch (Throwable t)
            {
                // SDK exceptions pass through unchanged; any other failure is wrapped as an
                // invalid-state error with the stack trace text and the cause.
                if (t instanceof SDKRuntimeException)
                    throw (SDKRuntimeException)t;
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[]{ m_command,
                                                                                                                CommandProcessor.printStackTrace(t),
                                                                                                                Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
            }
            finally
            {
                // Restore the alternate paths.
                m_processor.m_view.getRootFolder().setAlternatePathFragment(m_rootFolderPath);
                m_processor.m_folder.setAlternatePathFragment(m_folderPath);
                // Only a connection opened by this call is closed; a connection the processor
                // already held stays open.
                if (connected)
                    new Disconnect("disconnect", m_processor).execute();
            }
        }
    }

    /**
     * Handles the remove command: removes the matching files through a single checkin manager
     * commit.
     */
    private static final class RemoveFiles
        extends Command
    {
        private boolean m_deleteLocal = false;

        private RemoveFiles(String command, CommandProcessor processor)
        {
            super(command, processor);
        }

        protected boolean canParse()
        {
            return m_command.startsWith("remove");
        }

        protected boolean canReturnResults()
        {
            return !found("-q");
        }

        protected void parse()
        {
            split(m_command);
            if (!m_args[0].equals("remove"))
            {
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{ m_command,
                                                                                                                  m_args[0],
                                                                                                                  Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER")}));
            }
            try
            {
                m_processor.m_caseSensitiveFolders = found(new String[]{ "caseSensitiveFolders", "-csf" });
                m_activeProcessItem = found("-active");
                m_recurseFolders = found("-is");
                m_deleteLocal = found("-df");
                m_quiet = found("-q");
                findProject();
                findEncryption();
                findOutputFilePath();
                findAlternatePaths();
                findFileStatus(null);
                findPropertyFilter();
                findFilePatterns();
                validateGrammar();
                return;
            }
            catch (Throwable t)
            {
                if (t instanceof SDKRuntimeException)
                    throw (SDKRuntimeException)t;
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{ m_command,
                                                                                                                  CommandProcessor.printStackTrace(t),
                                                                                                                  Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
            }
        }

        protected String[][] execute()
        {
            parse();
            boolean connected = false;
            if (m_processor.m_server == null || m_processor.m_view == null)
            {
                if (!found("-p"))
                {
                    throw new ProtocolException.CommandExceptionEx().
                                    nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[]{ m_command }));
                }
                connected = doConnect();
            }
            if (m_filterName != null && m_processor.m_server.getTypes().FILE.getFilter(m_filterName) == null)
            {
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", Res.formatKey("ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", new Object[]{ m_command, m_filterName }));
            }
            ViewMemberCollection collection = new ViewMemberCollection();
            String[][] results = new String[0][0];
            try
            {
                // When loadProcessItem returns an item it is attached to the checkin options; null
                // leaves the options as created.
                Item item = loadProcessItem();
                Vector vector = matchingSubset(m_processor.m_view, m_processor.m_folder);
                collection.addAll(vector.toArray(), false);
                CheckinOptions options = new CheckinOptions(m_processor.m_view);
                if (item != null)
                    options.setProcessItem(item);
                CheckinManager manager = m_processor.m_view.createCheckinManager(options);
                // Every matching file is queued on one manager and committed once, so the removals
                // are applied together or not at all.
                for (int idx = 0; idx < vector.size(); idx++)
                    manager.remove((File)vector.get(idx), m_deleteLocal);
                manager.commit();
                return getResults(collection, m_processor.m_server.getTypes().FILE);
            }
            catch (Throwable t)
            {
                // A failure after the checkin manager opened a server transaction rolls it back
                // here, so none of the queued removals are kept; the error is still reported
                // below.
                if (m_processor.m_server.isInTransaction())
                    m_processor.m_server.rollbackTransaction();
                if (t instanceof SDKRuntimeException)
                    throw (SDKRuntimeException)t;
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[]{ m_command,
                                                                                                                CommandProcessor.printStackTrace(t),
                                                                                                                Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
            }
            finally
            {
                // Restore the alternate paths.
                m_processor.m_view.getRootFolder().setAlternatePathFragment(m_rootFolderPath);
                m_processor.m_folder.setAlternatePathFragment(m_folderPath);
                if (connected)
                    new Disconnect("disconnect", m_processor).execute();
            }
        }
    }

    /**
     * Handles delete-local: deletes the working files of matching members, optionally taken from a
     * labeled, promotion-state or dated configuration. Server items are not changed.
     */
    private static final class DeleteLocalFiles
        extends Command
    {
        private DeleteLocalFiles(String command, CommandProcessor processor)
        {
            super(command, processor);
        }

        protected boolean canParse()
        {
            return m_command.startsWith("delete-local");
        }

        protected boolean canReturnResults()
        {
            return !found("-q");
        }

        protected void parse()
        {
            split(m_command);
            if (!m_args[0].equals("delete-local"))
            {
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{ m_command, m_args[0] }));
            }
            try
            {
                m_recurseFolders = found("-is");
                m_cfgLblNm = findKVPs("-cfgl");
                m_cfgPrmtnSttNm = findKVPs("-cfgp");
                m_cfgDate = findDateTime(findKVPs("-cfgd"), findKVPs("-pattern"));
                m_quiet = found("-q");
                findProject();
                findEncryption();
                findOutputFilePath();
                findAlternatePaths();
                findFileStatus(Boolean.FALSE);
                findPropertyFilter();
                findFilePatterns();
                validateGrammar();
                return;
            }
            catch (Throwable t)
            {
                if (t instanceof SDKRuntimeException)
                    throw (SDKRuntimeException)t;
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{ m_command,
                                                                                                                  CommandProcessor.printStackTrace(t),
                                                                                                                  Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
            }
        }

        protected String[][] execute()
        {
            parse();
            boolean connected = false;
            if (m_processor.m_server == null || m_processor.m_view == null)
            {
                if (!found("-p"))
                {
                    throw new ProtocolException.CommandExceptionEx().
                                    nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[]{ m_command }));
                }
                connected = doConnect();
            }
            if (m_filterName != null && m_processor.m_server.getTypes().FILE.getFilter(m_filterName) == null)
            {
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", Res.formatKey("ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", new Object[]{ m_command, m_filterName }));
            }
            Folder folder = null;
            View view = null;
            ViewMemberCollection collection = new ViewMemberCollection();
            String[][] results = new String[0][0];
            try
            {
                // The file list comes from the configuration chosen by -cfgl, -cfgp or -cfgd,
                // which may differ from the current view, and working-file paths follow that
                // folder.
                folder = findRolledBackConfiguration();
                view = folder.getView();
                Vector vector = matchingSubset(view, folder);
                collection.addAll(vector, false);
                for (int idx = 0; idx < vector.size(); idx++)
                {
                    File file = (File)vector.get(idx);
                    java.io.File workingFile = new java.io.File(file.getFullName());
                    if (workingFile.exists())
                    {
                        // The file is made writable first because a read-only working file may not
                        // be deletable on some platforms.
                        Platform.setFileWritable(workingFile, true);
                        workingFile.delete();
                    }
                }
                return getResults(collection, m_processor.m_server.getTypes().FILE);
            }
            catch (Throwable t)
            {
                if (t instanceof SDKRuntimeException)
                    throw (SDKRuntimeException)t;
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[]{ m_command,
                                                                                                                CommandProcessor.printStackTrace(t),
                                                                                                                Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
            }
            finally
            {
                // Restore the alternate paths.
                view.getRootFolder().setAlternatePathFragment(m_rootFolderPath);
                folder.setAlternatePathFragment(m_folderPath);
                // Close the rolled back view if one was opened from the tip.
                if (m_processor.m_view.getConfiguration().isTip() && !view.getConfiguration().isTip())
                    view.close();
                if (connected)
                    new Disconnect("disconnect", m_processor).execute();
            }
        }
    }

    /**
     * Handles add-project: creates a project on the server, optionally with keyword expansion,
     * exclude settings and checked-in subfolders.
     */
    private static final class AddProject
        extends Command
    {
        private String m_name;
        private String m_description;
        private String m_keywords;
        private Folder.ExcludeFlags m_excludeFlags;
        private String m_excludeList;
        private String m_rootPath;

        private AddProject(String command, CommandProcessor processor)
        {
            super(command, processor);
        }

        protected boolean canReturnResults()
        {
            return false;
        }

        protected boolean canParse()
        {
            return m_command.startsWith("add-project");
        }

        protected void parse()
        {
            split(m_command);
            if (!m_args[0].equals("add-project"))
            {
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{ m_command,
                                                                                                                  m_args[0],
                                                                                                                  Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}));
            }
            try
            {
                // A password file may be given as either -epwdfile or -pwdfile; the argument after
                // the option is its path, and load receives true only for the -epwdfile form.
                int find = find(new String[]{ "-epwdfile", "-pwdfile" });
                if (find != -1)
                {
                    m_password = load(new java.io.File(decode(m_args[find + 1])), found("-epwdfile"));
                    // If this option was the farthest one seen, the counter also moves past its
                    // path argument.
                    if (m_farthestOption == find)
                        m_farthestOption++;
                }
                m_recurseFolders = found("-is");
                m_name = findKVPs("-name");
                // -name is required; without it the command is rejected before any connection is
                // made.
                if (m_name == null)
                {
                    throw new ProtocolException.CommandExceptionEx().
                                    nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{ m_command,
                                                                                                                      "-name",
                                                                                                                      Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}));
                }
                m_description = findKVPs("-d");
                String exclude = findKVPs("-ex");
                // -ex accepts local, inherit or none in any letter case and rejects anything else.
                // Without -ex the exclude flags stay unset.
                if (exclude != null)
                {
                    if (exclude.equalsIgnoreCase("local"))
                        m_excludeFlags = Folder.ExcludeFlags.LOCAL;
                    else if (exclude.equalsIgnoreCase("inherit"))
                        m_excludeFlags = Folder.ExcludeFlags.INHERIT;
                    else
                    {
                        if (!exclude.equalsIgnoreCase("none"))
                        {
                            throw new ProtocolException.CommandExceptionEx().
                                            nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{ m_command,
                                                                                                                              exclude,
                                                                                                                              Res.getString("ILLEGAL_COMMAND_EXCLUDE_TYPE_SPECIFIER")}));
                        }
                        m_excludeFlags = Folder.ExcludeFlags.NONE;
                    }
                }
                // -kwfile takes precedence over -kw and reads the extensions from the named file.
                if (!found("-kwfile"))
                    m_keywords = findKVPs("-kw");
                else
                    m_keywords = load(new java.io.File(decode(m_args[find("-kwfile") + 1])), false);
                // -exlist likewise takes precedence and reads the exclude list from a file.
                if (!found("-exlist"))
                    m_excludeList = findKVPs("-ex");
                else
                    m_excludeList = load(new java.io.File(decode(m_args[find("-exlist") + 1])), false);
                m_rootPath = findKVPs("-rp");
                findEncryption();
                findAlternatePaths();
                parseServer(findKVPs("-s"));
                validateGrammar();
                return;
            }
            catch (Throwable t)
            {
                if (t instanceof SDKRuntimeException)
                    throw (SDKRuntimeException)t;
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{ m_command,
                                                                                                                  CommandProcessor.printStackTrace(t),
                                                                                                                  Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
            }
        }

        protected String[][] execute()
        {
            parse();
            boolean connected = false;
            // Only a server is needed here, not a view; without one, -s must supply the
            // connection.
            if (m_processor.m_server == null)
            {
                if (!found("-s"))
                {
                    throw new ProtocolException.CommandExceptionEx().
                                    nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[]{ m_command,
                                                                                                                                              Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER")}));
                }
                connected = doConnect();
            }
            try
            {
                Project project = new Project(m_processor.m_server, m_name, m_rootPath, null);
                project.setDescription(m_description);
                // The project is stored first; keyword settings are applied and stored in a second
                // update only when a keyword list was given.
                project.update();
                if (m_keywords != null)
                {
                    project.setExpandKeywords(true);
                    project.setKeywordExpansionFileExtensions(m_keywords);
                    project.update();
                }
                Folder rootFolder = project.getDefaultView().getRootFolder();
                // Root-folder exclude settings are applied only when an exclude list is present.
                if (m_excludeList != null)
                {
                    rootFolder.setExcludeFlags(m_excludeFlags);
                    rootFolder.setExcludeList(m_excludeList);
                    rootFolder.update();
                }
                if (m_recurseFolders)
                {
                    // The current folder is replaced by its fully loaded local tree, and only its
                    // direct subfolders are checked in below.
                    m_processor.m_folder = m_processor.m_folder.getFolderTree(Filter.Context.LOCAL, -1);
                    Folder[] subFolders = m_processor.m_folder.getSubFolders();
                    ViewMemberCollection collection = new ViewMemberCollection();
                    for (int idx = 0; idx < subFolders.length; idx++)
                        collection.add(subFolders[idx], false);
                    // Nothing is checked in when the folder has no subfolders.
                    if (collection.size() != 0)
                    {
                        CheckinOptions options = new CheckinOptions(m_processor.m_view);
                        // A revision comment, when present, serves both as the checkin reason and
                        // as each subfolder's description.
                        if (m_revisionComment != null)
                            options.setCheckinReason(m_revisionComment);
                        CheckinManager manager = m_processor.m_view.createCheckinManager(options);
                        for (int idx = 0; idx < collection.size(); idx++)
                        {
                            Folder subFolder = (Folder)collection.get(idx);
                            if (m_revisionComment != null)
                                subFolder.setDescription(m_revisionComment);
                            subFolder.setExcludeFlags(m_excludeFlags);
                            // Subfolders receive the exclude list only with LOCAL flags; other
                            // flags are set without a list.
                            if (m_excludeFlags.equals(Folder.ExcludeFlags.LOCAL))
                                subFolder.setExcludeList(m_excludeList);
                            manager.checkin(subFolder, -2);
                        }
                        manager.commit();
                    }
                }
            }
            catch (Throwable t)
            {
                if (t instanceof SDKRuntimeException)
                    throw (SDKRuntimeException)t;
                throw new ProtocolException.CommandExceptionEx().
                                nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[]{ m_command,
                                                                                                                CommandProcessor.printStackTrace(t),
                                                                                                                Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
            }
            finally
            {
                if (connected)
                    new Disconnect("disconnect", m_processor).execute();
            }
            // This command never returns rows, in line with canReturnResults returning false.
            return new String[0][0];
        }
    }
}

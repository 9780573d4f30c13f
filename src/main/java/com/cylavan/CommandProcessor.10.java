package com.cylavan;
import com.cylavan.events.CacheAgentEvent;
import com.cylavan.events.CacheAgentListener;
import com.cylavan.events.CommandProcessorCheckinEvent;
import com.cylavan.events.CommandProcessorListener;
import com.cylavan.events.CommandProcessorPasswordEvent;
import com.cylavan.events.CommandProcessorStatusEvent;
import com.cylavan.events.ServerCommandEvent;
import com.cylavan.events.ServerCommandListener;
import com.cylavan.exceptions.SDKRuntimeException;
import com.cylavan.util.Encoding;
import java.io.IOException;
import java.util.Vector;

/**
 * Runs text commands against one shared connection. A null m_server means not connected, and
 * Connect is what sets it.
 */
public final class CommandProcessor
{
    private CommandProcessorListener m_listener;
    private Server                   m_server;
    private View                     m_view;
    private Folder                   m_folder;
    private boolean                  m_caseSensitiveFolders = false;
    private transient String      m_command;

    /**
     * The "ci" command: checks in the matching files of the current folder, letting the listener
     * veto or force individual files.
     */
    private static final class Checkin extends Command
    {
        private boolean m_attachNewLabel = false;

        private Checkin(String line, CommandProcessor processor)
        {
            super(line, processor);
        }

        @Override
		protected boolean canParse()
        {
            return m_command.startsWith("ci");
        }

        @Override
		protected boolean canReturnResults()
        {
            // -q suppresses results.
            return !found("-q");
        }

        @Override
		protected void parse()
        {
            split(m_command);
            // canParse only tests the prefix, so a word such as "cix" gets this far and is
            // rejected here.
            if (!m_args[0].equals("ci"))
            {
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] {m_command, m_args[0], Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}));
            }
            try
            {
                // This sets the processor-wide flag, so it carries over to later commands.
                m_processor.m_caseSensitiveFolders = found(new String[] {"caseSensitiveFolders", "-csf"});
                m_activeProcessItem = found("-active");
                findProject();
                findEncryption();
                findOutputFilePath();
                findAlternatePaths();
                findProcessItem();
                findLockType();
                findRevisionComment();
                findWorkingFileAccessibility();
                m_quiet = found("-q");
                m_markProcessItemComplete = found("-mark");
                m_labelName = findKVPs("-vl");
                m_attachNewLabel = found("-nomove");
                m_recurseFolders = found("-is");
                m_codePage = findKVPs("-cp");
                findFileStatus(Boolean.TRUE);
                findPropertyFilter();
                findFilePatterns();
                validateGrammar();
            }
            catch (Throwable throwable)
            {
                // SDK exceptions pass through unchanged. Anything else is wrapped as a syntax
                // error that carries the stack trace text.
                if (throwable instanceof SDKRuntimeException)
                {
                    throw (SDKRuntimeException)throwable;
                }
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] {m_command, CommandProcessor.printStackTrace(throwable), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), throwable);
            }
        }

        @Override
		protected String[][] execute()
        {
            // The command is parsed again on every execute, from m_command.
            parse();
            // true when this command opened its own connection and must close it again
            boolean connected = false;
            // A connection is needed both to reach the server and to resolve the view and folder,
            // so without either one the command must name a project with -p and connect for
            // itself.
            if (m_processor.m_server == null || m_processor.m_view == null)
            {
                if (!found("-p"))
                {
                    throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[] {m_command}));
                }
                connected = doConnect();
            }
            ViewMemberCollection collection = new ViewMemberCollection();
            String results[][] = new String[0][0];
            try
            {
                Item item = loadProcessItem();
                Label label = findLabel(m_labelName);
                Vector files = matchingSubset(m_processor.m_view, m_processor.m_folder);
                CheckinOptions options = new CheckinOptions(m_processor.m_view);
                options.setForceCheckin(m_force);
                options.setMarkUnlockedFilesReadOnly(m_markWorkingFilesReadOnly);
                if (item != null)
                {
                    options.setProcessItem(item);
                }
                options.setMarkProcessItemComplete(m_markProcessItemComplete);
                options.setLockType(m_lockType);
                if (m_revisionComment != null)
                {
                    options.setCheckinReason(m_revisionComment);
                }
                if (label != null)
                {
                    options.setRevisionLabel(label);
                }
                options.setAttachNewLabelsOnly(m_attachNewLabel);
                if (m_codePage != null)
                {
                    options.setFileEncoding(Encoding.forName(m_codePage));
                }
                // The collection is the set that actually gets checked in, and skipped files are
                // taken out of it. The files vector keeps the full match, so the index loops below
                // are not disturbed by those removals.
                collection.addAll(files, false);
                if (m_interactive && m_processor.m_listener != null)
                {
                    for (int i = 0; i < files.size(); i++)
                    {
                        File file = (File)files.get(i);
                        File.Status smartStatus = file.getSmartStatus();
                        if (smartStatus.equals(File.Status.UNKNOWN) || smartStatus.equals(File.Status.MERGE) || smartStatus.equals(File.Status.OUT_OF_DATE))
                        {
                            CommandProcessorStatusEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwCmmndPrccsrStsE(m_processor, new java.io.File(file.getFullName()), smartStatus);
                            m_processor.m_listener.notifyStatus(event);
                            // A cancel stops the whole command before anything is checked in, and
                            // it returns no rows.
                            if (event.isCanceled())
                            {
                                if (connected)
                                {
                                    new Disconnect("disconnect", m_processor).execute();
                                }
                                return new String[0][0];
                            }
                            if (event.isSkipped())
                            {
                                collection.remove(file);
                            }
                            else if (event.isForced())
                            {
                                // All files share one CheckinOptions, so forcing a single file
                                // forces the checkin of every file in the batch.
                                options.setForceCheckin(true);
                            }
                        }
                    }
                }
                // Reload the vector from the collection so the checkin events below are raised
                // only for files that the status prompts kept.
                files.clear();
                files.addAll(collection);
                if (m_processor.m_listener != null)
                {
                    for (int i = 0; i < files.size(); i++)
                    {
                        File file = (File)files.get(i);
                        CommandProcessorCheckinEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwCmmndPrccsrChknE(m_processor, file);
                        m_processor.m_listener.notifyCheckin(event);
                        if (event.isSkipped())
                        {
                            collection.remove(file);
                        }
                    }
                }
                CheckinManager manager = m_processor.m_view.createCheckinManager(options);
                try
                {
                    manager.checkin((File[])collection.toArray(new File[collection.size()]));
                    manager.commit();
                    // After the commit, the listener gets a fresh checkin event for every file
                    // that was checked in. Any skip set on these events is ignored.
                    if (m_processor.m_listener != null)
                    {
                        for (int i = 0; i < collection.size(); i++)
                        {
                            File file = (File)collection.get(i);
                            CommandProcessorCheckinEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwCmmndPrccsrChknE(m_processor, file);
                            m_processor.m_listener.notifyCheckin(event);
                        }
                    }
                }
                finally
                {
                    // Put the alternate path fragments of the root folder and the current folder
                    // back to m_rootFolderPath and m_folderPath, even when the checkin or commit
                    // throws.
                    m_processor.m_view.getRootFolder().setAlternatePathFragment(m_rootFolderPath);
                    m_processor.m_folder.setAlternatePathFragment(m_folderPath);
                }
                return getResults(collection, m_processor.m_server.getTypes().FILE);
            }
            catch (Throwable throwable)
            {
                // SDK exceptions pass through unchanged. Other failures are reported as an invalid
                // command state.
                if (throwable instanceof SDKRuntimeException)
                {
                    throw (SDKRuntimeException)throwable;
                }
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[] {m_command, CommandProcessor.printStackTrace(throwable), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), throwable);
            }
            finally
            {
                if (connected)
                {
                    new Disconnect("disconnect", m_processor).execute();
                }
            }
        }
    }

    /**
     * Writes network monitor lines for server commands and cache agent items to a log file. While
     * no file is open it writes nothing.
     */
    private static final class NetmonListener implements ServerCommandListener, CacheAgentListener
    {
        void openFile(String fileName, Boolean transport) throws IOException
        {
            m_logFile = new java.io.File(fileName);

            // The boolean result is ignored. An existing file is left in place rather than causing
            // a failure.
            m_logFile.createNewFile();

            m_writer = new NetMonitor.NetMonitorFile(m_logFile);
            m_transport = transport;
        }

        /**
         * Safe to call when no file is open or when the file is already closed.
         */
        void closeFile()
        {
            if (m_writer != null)
            {
                m_writer.destroy();
            }
            m_writer = null;
            m_logFile = null;
        }

        private void write(String text)
        {
            if (m_writer != null)
            {
                m_writer.display(text);
            }
        }

        public void itemReceived(CacheAgentEvent event)
        {
            String dataType = event.getIsFileContent() ? " content " : " properties ";

            String text = Thread.currentThread().getName() + " " + event.getType().getDisplayName() + dataType + " ID: " + event.getItemID() + " Bytes: " + event.getBytesReceived() + " Time: " + event.getExecutionTime();

            // The null check comes first, so the comparison never unboxes null. Cache agent items
            // are logged unless only server commands were asked for.
            if (m_transport == null || m_transport == false)
            {
                write(text);
            }
        }

        /**
         * Missed items are not logged.
         */
        public void itemMissed(CacheAgentEvent event)
        {
        }

        public void end(ServerCommandEvent event)
        {
            String text = "Server Thread " + event.getServerThreadID() + " " + event.getCommandName() + " ID: " + event.getCommandID() + " Bytes: " + event.getBytesReceived() + " Time: " + event.getCommandTime();

            // Server commands are logged unless only cache agent items were asked for.
            if (m_transport == null || m_transport == true)
            {
                write(text);
            }
        }

        /**
         * Only the end of a command is logged, because it carries the byte count and the time.
         */
        public void start(ServerCommandEvent event)
        {
        }

        public void error(ServerCommandEvent event)
        {
        }

        private java.io.File        m_logFile;
        private NetMonitor.NetMonitorFile  m_writer;
        // null logs both kinds of events, true only server commands, false only cache agent items
        private Boolean m_transport;
    }

    /**
     * The "connect" command: parses the server, credentials, encryption, MPX and cache agent
     * settings, then logs on. It returns no results.
     */
    private static final class Connect extends Command
    {
        private Connect(String line, CommandProcessor processor, String originalCommand)
        {
            super(line, processor);
            // Defaults: locate the cache agent automatically, with port 5201 and one thread.
            m_bAutoLocateCacheAgent = true;
            m_cacheAgentPort = 5201;
            m_cacheAgentThreads = 1;
            m_mode = null;
            m_profileName = null;
            // When set, error messages quote this text instead of m_command.
            m_originalCommand = originalCommand;
        }

        @Override
		protected boolean canParse()
        {
            return m_command.startsWith("connect");
        }

        @Override
		protected boolean canReturnResults()
        {
            return false;
        }

        @Override
		protected void parse()
        {
            String command = m_originalCommand != null ? m_originalCommand : m_command;
            split(m_command);
            if (!m_args[0].equals("connect"))
            {
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] {command, m_args[0], Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}));
            }
            // Index of the argument reported if parsing fails; it starts at the command word.
            int idx = 0;
            try {
                String server = m_args[1];
                // A quoted server spec containing '@' or ':' is passed to parseServer whole,
                // without its quotes.
                if (server.startsWith("\"") && server.endsWith("\"") && (server.indexOf("@") != -1 || server.indexOf(":") != -1))
                {
                    parseServer(server.substring(1, server.length() - 1));
                }
                else
                {
                    // Unquoted form: the user[:password] part is the first argument, and host:port
                    // is the token after "@". For example, "u:p", "@", "h:49201" gives user u,
                    // password p, host h and port 49201.
                    idx = find("@");
                    if (idx != -1)
                    {
                        String userPassword[] = split(m_args[1], ":");
                        m_user = userPassword[0];
                        if (userPassword.length > 1)
                        {
                            m_password = userPassword[1];
                        }
                        String hostPort[] = split(m_args[idx + 1], ":");
                        m_address = hostPort[0];
                        if (hostPort.length > 1)
                        {
                            // A port that is not a number throws NumberFormatException, which the
                            // catch below wraps as a syntax error. A missing port is rejected
                            // outright.
                            m_port = Integer.parseInt(hostPort[1]);
                        }
                        else
                        {
                            throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] {command, m_args[idx], Res.getString("ILLEGAL_COMMAND_CONNECTIVITY_SPECIFIER")}));
                        }
                    }
                    else
                    {
                        String hostPort[] = split(m_args[1], ":");
                        m_address = hostPort[0];
                        if (hostPort.length > 1)
                        {
                            m_port = Integer.parseInt(hostPort[1]);
                        }
                        else
                        {
                            throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] {command, m_args[idx], Res.getString("ILLEGAL_COMMAND_CONNECTIVITY_SPECIFIER")}));
                        }
                    }
                }

                // A password file is read only when the server spec gave no password. load gets
                // false only for -pwdfile, and true for passwordFromFile and -epwdfile.
                if (m_password == null)
                {
                    int passwordFromFile = find(new String[] {"passwordFromFile", "-epwdfile", "-pwdfile"});
                    if (passwordFromFile != -1)
                    {
                        m_password = load(new java.io.File(Command.decode(m_args[passwordFromFile + 1])), !(found("-pwdfile")));
                    }
                    // When this option is the farthest one found, m_farthestOption moves on to its
                    // file-name argument.
                    if (m_farthestOption == passwordFromFile)
                    {
                        m_farthestOption++;
                    }
                }

                idx = find("storePasswordToFile");
                if (idx != -1)
                {
                    save(m_password, new java.io.File(Command.decode(m_args[idx + 1])));
                    if (m_farthestOption == idx)
                    {
                        m_farthestOption++;
                    }
                }

                findEncryption();
                // This sets the processor-wide flag, so it carries over to later commands.
                m_processor.m_caseSensitiveFolders = found(new String[] {"caseSensitiveFolders", "-csf"});

                // A profile is read only when mpx is also given, for example "mpx = on profile =
                // name".
                idx = find("mpx");
                if (idx != -1)
                {
                    if (m_args[idx + 1].equals("="))
                    {
                        m_bEnableMPX = isOn(m_args[idx + 2]);
                    }
                    idx = find("profile");
                    if (idx != -1)
                    {
                        if (m_args[idx + 1].equals("="))
                        {
                            m_profileName = m_args[idx + 2];
                        }
                    }
                }
                idx = find("cacheAgent");
                if (idx != -1)
                {
                    // "cacheAgent @ host[:port]" turns auto-locate off. The default port 5201 is
                    // kept when no port is given.
                    if (m_args[idx + 1].equals("@"))
                    {
                        m_bAutoLocateCacheAgent = false;
                        String addressPort[] = split(m_args[idx + 2], ":");
                        m_cacheAgentAddress = addressPort[0];
                        if (addressPort.length > 1)
                        {
                            m_cacheAgentPort = Integer.parseInt(addressPort[1]);
                        }
                    }
                    else if (m_args[idx + 1].equals("="))
                    {
                        m_bAutoLocateCacheAgent = isOn(m_args[idx + 2]);
                    }
                }
                idx = find("cacheAgentThreads");
                if (idx != -1)
                {
                    if (m_args[idx + 1].equals("="))
                    {
                        m_cacheAgentThreads = Integer.parseInt(m_args[idx + 2]);
                    }
                }
                m_mode = findKVPs("-mode");
                idx = find("separator");
                if (idx != -1)
                {
                    if (m_args[idx+1].equals("="))
                        m_fieldSeparator = m_args[idx + 2];
                }
                idx = find("headers");
                if (idx != -1)
                {
                    if (m_args[idx+1].equals("="))
                        m_headers = isOn(m_args[idx + 2]);
                }
            }
            catch (Throwable throwable)
            {
                // A -1 left by the last find, or an index past the end, would make the error
                // message index out of bounds, so fall back to the last argument.
                if ((idx < 0) || (idx >= m_args.length))
                {
                    idx = m_args.length - 1;
                }
                if (throwable instanceof SDKRuntimeException)
                {
                    throw (SDKRuntimeException)throwable;
                }
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[] {command, m_args[idx], Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), throwable);
            }
        }

        @Override
		protected String[][] execute()
        {
            String command = m_originalCommand != null ? m_originalCommand : m_command;

            // This is checked before parsing, so a second connect fails even when its own syntax
            // is valid.
            if (m_processor.m_server != null)
            {
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SERVER_CONNECTED_FMT", Res.formatKey("ILLEGAL_COMMAND_SERVER_CONNECTED_FMT", new Object[] {command}));
            }
            parse();
            // The listener is asked for a password only when a user was given without one. With no
            // listener, logOn gets a null password.
            if (m_user != null && m_password == null && m_processor.m_listener != null)
            {
                CommandProcessorPasswordEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwCmmndPrccsrPwdE(m_processor);
                m_processor.m_listener.notifyPassword(event);
                m_password = event.getPassword();
            }
            try
            {
                ServerInfo serverInfo = new ServerInfo();
                serverInfo.setHost(m_address);
                serverInfo.setPort(m_port);
                serverInfo.setEncryption(m_encrypt);
                serverInfo.setCompression(m_compression);

                serverInfo.setAutoLocateCacheAgent(m_bAutoLocateCacheAgent);
                serverInfo.setMPXCacheAgentThreadCount(m_cacheAgentThreads);
                if (!m_bAutoLocateCacheAgent)
                {
                    serverInfo.setMPXCacheAgentAddress(m_cacheAgentAddress);
                    serverInfo.setMPXCacheAgentPort(m_cacheAgentPort);
                }
                // Both file content and object properties always go through the cache agent when
                // one is in use.
                serverInfo.setEnableCacheAgentForFileContent(true);
                serverInfo.setEnableCacheAgentForObjectProperties(true);

                Application.setDefaultName("CylaVan Command Line Interface");
                Server server = new Server(serverInfo);
                // With no user name, the connection uses autoLogOn.
                if (m_user == null)
                {
                    server.autoLogOn();
                }
                else
                {
                    server.logOn(m_user, m_password);
                }
                // Any failure after logon disconnects the new server before it propagates. The
                // server is stored on the processor only after MPX and cache agent setup succeed.
                try
                {
                    if (m_bEnableMPX && server.isMPXAvailable())
                    {
                        if (m_profileName != null)
                        {
                            server.enableMPX(m_profileName);
                        }
                        else
                        {
                            server.enableMPX();
                        }
                    }
                    // An explicitly named cache agent must be found, or the connect fails. With
                    // auto-locate, no such check is made.
                    if (m_cacheAgentAddress != null && server.locateCacheAgent(m_cacheAgentAddress, m_cacheAgentPort) == null)
                    {
                        throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_CACHE_AGENT_NOT_FOUND_FMT", Res.formatKey("ILLEGAL_COMMAND_CACHE_AGENT_NOT_FOUND_FMT", new Object[] {command, m_cacheAgentAddress + ":" + new Integer(m_cacheAgentPort).toString()}));
                    }
                }
                catch (Throwable throwable)
                {
                    server.disconnect();
                    throw throwable;
                }
                m_processor.m_server = server;
                // Only "lock" and "exlock" lock the server; any other -mode value unlocks it. This
                // runs after the server is stored, so a failure here leaves the processor
                // connected.
                if (m_mode != null)
                {
                    ServerAdministration admin = server.getAdministration();
                    if (m_mode.equals("lock"))
                    {
                        admin.lockServer();
                    }
                    else if (m_mode.equals("exlock"))
                    {
                        admin.lockServerExclusively();
                    }
                    else
                    {
                        admin.unlockServer();
                    }
                }
            }
            catch (Throwable throwable)
            {
                if (throwable instanceof SDKRuntimeException)
                {
                    throw (SDKRuntimeException)throwable;
                }
                throw new ProtocolException.CommandExceptionEx().nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[] {command, CommandProcessor.printStackTrace(throwable), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), throwable);
            }
            // Connect never returns rows.
            String result[][] = new String[0][0];
            return result;
        }

        /**
         * MPX is used by default whenever the server offers it.
         */
        private boolean                                                     m_bEnableMPX         = true;
        private String                                       m_mode;
        private String                                      m_profileName;
        private String m_originalCommand;
    }
}

package com.cylavan;
import com.cylavan.events.CheckoutEvent;
import com.cylavan.events.CheckoutListener;
import com.cylavan.events.CommandProcessorListener;
import com.cylavan.events.CommandProcessorPasswordEvent;
import com.cylavan.exceptions.SDKRuntimeException;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the session state (server, view, current folder) that commands read and replace. A
 * connection made by one command stays in place for the commands that follow it.
 */
public final class CommandProcessor {
    private transient String m_command;
    private boolean m_caseSensitiveFolders = false;
    private Folder m_folder;
    private View m_view;
    private Server m_server;
    private CommandProcessorListener m_listener;

  /**
   * Renders a throwable's stack trace as text so it can be placed in an exception message. The
   * IOException from flush or close is ignored because the bytes are already in memory.
   */
  protected static String printStackTrace(Throwable e) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(out);
    e.printStackTrace(ps);
    try {
      out.flush();
      out.close();
    } catch (IOException ignored) {
    }
    return out.toString();
  }

  private static final class StorePassword extends Command {
    private String m_password;
    private String m_passwordFilePath;

    private StorePassword(final String command,
                          final CommandProcessor processor) {
      super(command, processor);
    }

    protected boolean canParse() {
      return m_command.startsWith("store-password");
    }

    protected boolean canReturnResults() {
      return false;
    }

    protected void parse() {
      split(m_command);

      // The command needs at least three tokens. Anything shorter, or not starting with
      // "store-password", fails with the missing-parameters message.
      if (m_args[0].equals("store-password") && m_args.length >= 3) {
        int i = find("-password");
        // Check for interactive mode. By default we are interactive unless
        // we find the password specifier and a password
        if (i != -1) {
          m_password = decode(m_args[i + 1]);
        }

        // Any of the three spellings names the target file. The file path is required even when
        // the password is given inline.
        int k = find(new String[]{"passwordFromFile", "-pwdfile", "-epwdfile"});
        if (k != -1) {
          m_passwordFilePath = decode(m_args[k + 1]);
        } else {
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, m_args[0], Res.getString("ILLEGAL_COMMAND_STORE_PASSWORD_SPECIFIER")}));
        }

        validateGrammar();
      } else {
        throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, m_args[0], Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER")}));
      }
    }

    protected String[][] execute() {
      // Parsing runs again on every execute, so fields set by an earlier parse can be overwritten.
      parse();

      // If there is a listener and no password was specified, ask the listener for the
      // password.
      // throw an error if we are in interactive mode and there is no listener
      if (m_password == null) {
        // Without an inline password, only a listener can supply one. Without a listener, the
        // command fails.
        if (m_processor.m_listener != null) {
          final CommandProcessorPasswordEvent passwordEvent =
              new NetMonitor.CommandProcessorPasswordEventEx().nwCmmndPrccsrPwdE(m_processor);
          m_processor.m_listener.notifyPassword(passwordEvent);
          m_password = passwordEvent.getPassword();
        } else {
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, m_args[0], Res.getString("ILLEGAL_COMMAND_STORE_PASSWORD_SPECIFIER")}));
        }
      }

      // Save the password
      try {
        save(m_password, new java.io.File(m_passwordFilePath));
      } catch (Throwable e) {
        // Every failure while saving becomes a command exception whose message carries the stack
        // trace text.
        throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, printStackTrace(e), Res.getString("ILLEGAL_COMMAND_STORE_PASSWORD_SPECIFIER")}), e);
      }

      // This command does not return results.
      return new String[0][0];
    }
  }

  private static final class CheckVersion extends Command {
    private CheckVersion(final String command,
                         final CommandProcessor processor) {
      super(command, processor);
    }

    protected boolean canParse() {
      return m_command.startsWith("version");
    }

    protected boolean canReturnResults() {
      return false;
    }

    protected void parse() {
      split(m_command);

      if (!m_args[0].equals("version")) {
        throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, m_args[0], Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER")}));
      }
    }

    protected String[][] execute() {
      parse();

      return new String[][]{
          {BuildNumber.getBuildString()}
      };
    }
  }

  private static final class Disconnect extends Command {
    private Disconnect(final String command,
                       final CommandProcessor processor) {
      super(command, processor);
    }

    protected boolean canParse() {
      return m_command.startsWith("disconnect");
    }

    protected boolean canReturnResults() {
      return false;
    }

    protected void parse() {
      split(m_command);

      if (!m_args[0].equals("disconnect")) {
        throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, m_args[0], Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER")}));
      }
    }

    protected String[][] execute() {
      parse();

      // The folder, view and server fields are always left null, even if closing or disconnecting
      // throws. Failures are ignored so the reset still completes. The view is closed before the
      // server disconnects.
      m_processor.m_folder = null;

      try {
        if (m_processor.m_view != null) {
          m_processor.m_view.close();
        }
      } catch (Throwable ignore) {
      }
      m_processor.m_view = null;

      try {
        if (m_processor.m_server != null) {
          m_processor.m_server.disconnect();
        }
      } catch (Throwable ignore) {
      }
      m_processor.m_server = null;

      // This command does not return results.
      return new String[0][0];
    }
  }

  private static final class AddFolders extends Command {
    private String m_folderName;
    private Folder.ExcludeFlags m_excludeFlags = Folder.ExcludeFlags.NONE;
    private String m_excludeList;

    private AddFolders(final String command,
                       final CommandProcessor processor) {
      super(command, processor);
    }

    protected boolean canParse() {
      return m_command.startsWith("add-folder");
    }

    protected boolean canReturnResults() {
      // Results are returned unless "-q" is present.
      return !found("-q");
    }

    protected void parse() {
      split(m_command);

      try {
        m_quiet = found("-q");

        m_recurseFolders = found("-is");

        m_folderName = findKVPs("-name");

        if (m_folderName == null) {
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, "-name", Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}));
        }

        // This changes a processor-wide flag, so it also affects the commands that run after this
        // one.
        m_processor.m_caseSensitiveFolders = found(new String[]{"caseSensitiveFolders", "-csf"});

        // Specifiers other than "local" or "inherit" leave the flags at NONE.
        String excludeSpecifier = findKVPs("-ex");
        if ("local".equals(excludeSpecifier)) {
          m_excludeFlags = Folder.ExcludeFlags.LOCAL;
        } else if ("inherit".equals(excludeSpecifier)) {
          m_excludeFlags = Folder.ExcludeFlags.INHERIT;
        }

        // "-exlist" wins over "exfile". A file is read only when no inline list is given.
        String excludeList = findKVPs("-exlist");
        if (excludeList == null) {
          String tempPath = findKVPs("exfile");
          if (tempPath != null) {
            excludeList = getExcludeList(tempPath);
          }
        }
        // "none" discards any list. A kept list is applied only when the flags are LOCAL.
        if (!"none".equals(excludeSpecifier)) {
          m_excludeList = excludeList;
        }

        findProject();
        findEncryption();
        findOutputFilePath();
        findRevisionComment();
        findAlternatePaths();
        findPropertyFilter();

        validateGrammar();
      }
      catch (Throwable e) {
        // SDK exceptions pass through unchanged. Everything else is wrapped with its stack trace.
        if (e instanceof SDKRuntimeException) {
          throw (SDKRuntimeException)e;
        } else {
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, printStackTrace(e), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), e);
        }
      }
    }

    protected String[][] execute() {
      parse();

      boolean disconnectAfter = false;

      // With no open view, "-p" lets this command connect itself. That connection is then closed
      // in the finally block.
      if (m_processor.m_server == null || m_processor.m_view == null) {
        if (found("-p")) {
          disconnectAfter = doConnect();
        } else {
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[]{m_command}));
        }
      }

      if (m_filterName != null) {
        if (m_processor.m_server.getTypes().FOLDER.getFilter(m_filterName) == null) {
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", Res.formatKey("ILLEGAL_COMMAND_PROPERTY_FILTER_NOT_FOUND_FMT", new Object[]{m_command, m_filterName}));
        }
      }

      final ViewMemberCollection fef = new ViewMemberCollection();
      String[][] results = new String[0][0];

      try {
        // Save the current alternate paths before overriding them. If both overrides are given,
        // the root override wins and the folder override is ignored.
        final String rootFolderPath = m_processor.m_view.getRootFolder().getAlternatePathFragment();
        final String folderPath = m_processor.m_folder.getAlternatePathFragment();

        if (m_rootFolderPath != null) {
          m_processor.m_view.getRootFolder().setAlternatePathFragment(m_rootFolderPath);
        } else if (m_folderPath != null) {
          m_processor.m_folder.setAlternatePathFragment(m_folderPath);
        }
        // keep the original paths so they can be restored afterwards
        m_rootFolderPath = rootFolderPath;
        m_folderPath = folderPath;

        // -1 loads the whole subtree when "-is" is given. Otherwise depth 0 is used.
        m_processor.m_folder = m_processor.m_folder.getFolderTree(Filter.Context.BOTH, m_recurseFolders ? -1 : 0);

        Folder[] kids = m_processor.m_folder.getSubFolders();
        boolean added = false;
        // The loop does not stop at the first match. If several subfolders share the name, the
        // last one becomes the only child.
        for (int i = 0; i < kids.length; ++i) {
          if (kids[i].getName().equals(m_folderName)) {
            m_processor.m_folder.setChildren(new Folder[]{kids[i]});
            added = true;
          }
        }
        // Parse guarantees a name, so a new folder is created under the current folder whenever no
        // existing subfolder matches.
        if (m_folderName != null && !added) {
          Folder newFolder = new Folder(m_processor.m_folder);
          newFolder.setName(m_folderName);
          newFolder.setDefaultPathFragment(m_folderName);
          newFolder.setDescription(m_revisionComment);
          fef.add(newFolder, false);
        } else {
          // When the named folder already exists, only descendants still marked new are checked
          // in.
          Vector v = new Vector();
          v = getDescendantFolders(v, m_processor.m_folder);

          for (int i = 0; i < v.size(); i++) {
            Folder f = (Folder)v.get(i);
            if (f.isNew()) {
              fef.add(f, false);
            }
          }
        }
        // The checkin manager is created and committed only when there is at least one folder to
        // check in.
        if (fef.size() != 0) {
          final CheckinOptions options = new CheckinOptions(m_processor.m_view);
          if (m_revisionComment != null) {
            options.setCheckinReason(m_revisionComment);
          }
          final CheckinManager checkinManager = m_processor.m_view.createCheckinManager(options);
          for (int i = 0; i < fef.size(); i++) {
            Folder f = (Folder)fef.get(i);
            if (m_revisionComment != null) {
              f.setDescription(m_revisionComment);
            }
            f.setExcludeFlags(m_excludeFlags);
            if (m_excludeFlags.equals(Folder.ExcludeFlags.LOCAL)) {
              f.setExcludeList(m_excludeList);
            }
            checkinManager.checkin(f, -2);
          }
          checkinManager.commit();
        }
        results = getResults(fef, m_processor.m_server.getTypes().FOLDER);
      }
      catch (Throwable e) {
        // Roll back any open server transaction before rethrowing, so a partial checkin is not
        // left pending.
        if (m_processor.m_server.isInTransaction()) {
          m_processor.m_server.rollbackTransaction();
        }
        if (e instanceof SDKRuntimeException) {
          throw (SDKRuntimeException)e;
        } else {
          throw new ProtocolException.CommandExceptionEx().nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[]{m_command, printStackTrace(e), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), e);
        }
      }
      finally {
        // This runs on success and on failure. The restore happens before the disconnect, while
        // the view is still open.
        m_processor.m_view.getRootFolder().setAlternatePathFragment(m_rootFolderPath);
        m_processor.m_folder.setAlternatePathFragment(m_folderPath);
        if (disconnectAfter) {
          new Disconnect("disconnect", m_processor).execute();
        }
      }

      return results;
    }

    private String getExcludeList(String excludeListFilePath) throws IOException {
      java.io.File file = new java.io.File(excludeListFilePath);
      // The buffer is presized from the file length. Lines are joined with no separator, so "a"
      // and "b" on two lines become "ab".
      StringBuffer buf = new StringBuffer((int)file.length());
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new FileReader(excludeListFilePath));

        String line = reader.readLine();
        while (line != null) {
          buf.append(line);
          line = reader.readLine();
        }
        return buf.toString();
      } finally {
        if (reader != null) {
          reader.close();
        }
      }
    }
  }

  /**
   * Collects per-file checkout timing, byte counts and the source (cache agent or server), keyed
   * by item ID.
   */
  private static final class CheckoutListenerImpl implements CheckoutListener {
    private class Stats {
      String workingFilePath;
      long threadid;
      String cacheAgent;
      String server;
      long startTime = new Date().getTime();
      long endTime = startTime;
      long bytes;

      private Stats(CheckoutEvent event) {
        this.workingFilePath = event.getCurrentWorkingFile().getAbsolutePath();
        // Both sources start empty. They are filled in only when a successful progress event
        // arrives.
        server = cacheAgent = "";
      }
    }

    private Hashtable m_files = new Hashtable();
    private Hashtable m_status = new Hashtable();
    int totalCA;
    int totalServer;
    long startTime;
    long endTime;

    CheckoutListenerImpl() {
    }

    public void startFile(CheckoutEvent event) {
      String status;
      try {
        // A current revision is recorded as an empty status. Any other status is recorded by its
        // name.
        status = (File.Status.CURRENT.equals(event.getCheckoutRevision().getStatus())) ?
                 "" :  event.getCheckoutRevision().getStatus().getName();
      }
      catch (IOException ex) {
        throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, printStackTrace(ex));
      }
      m_status.put(new Integer(event.getCheckoutRevision().getItemID()), status);
    }

    public void notifyProgress(CheckoutEvent event) {
      // The first progress event starts the overall clock. Each later event moves the end time
      // forward.
      if (startTime == 0) {
        endTime = startTime = new Date().getTime();
      }
      endTime = new Date().getTime();
      final Integer id = new Integer(event.getCheckoutRevision().getItemID());
      // The first event for an item only creates its stats. Bytes, end time and totals are updated
      // only on later successful events.
      if (!m_files.containsKey(id)) {
        m_files.put(id, new Stats(event));
      } else {
        if (event.isSuccessful()) {
          final Stats stats = (Stats)m_files.get(new Integer(event.getCheckoutRevision().getItemID()));
          stats.bytes = event.getCurrentBytesSoFar();
          stats.endTime = new Date().getTime();
          // Exactly one of cacheAgent and server is set to YES, depending on which thread
          // delivered the file.
          stats.cacheAgent = event.isMPXCacheAgentThread() ? Res.getString("YES") : "";
          stats.server = !event.isMPXCacheAgentThread() ? Res.getString("YES") : "";
          stats.threadid = event.getCheckoutThreadIndex();

          if (event.isMPXCacheAgentThread()) {
            ++totalCA;
          } else {
            ++totalServer;
          }
        }
      }
    }
  }
}

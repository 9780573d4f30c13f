package com.cylavan;

import com.cylavan.events.CacheAgentEvent;
import com.cylavan.events.CacheAgentListener;
import com.cylavan.events.CommandProcessorPasswordEvent;
import com.cylavan.events.QueryEvent;
import com.cylavan.events.ServerCommandEvent;
import com.cylavan.events.ServerCommandListener;
import com.cylavan.events.ServerControlEvent;
import com.cylavan.events.UserEvent;
import com.cylavan.exceptions.CommandAbortedException;
import com.cylavan.util.Platform;

import java.text.MessageFormat;
import java.util.Vector;

/**
 * This class monitors network traffic on a per command basis.
 * Registered {@link ServerCommandListener}s are notified when commands start,
 * end or fail; registered {@link CacheAgentListener}s are notified about
 * received and missed items.
 * <p>
 * To uninstall a ServerCommandListener or CacheAgentListener, when you
 * are done monitoring, call {@link #removeServerCommandListener(ServerCommandListener)}
 * or {@link #removeCacheAgentListener(CacheAgentListener)} respectively.
 * If there are no listeners registered and no console or file output is active,
 * the monitor does no work.
 * </p>
 */
public final class NetMonitor
{
  /**
   * Puts the NetMonitor into Console mode.
   * Monitor output is written to standard output.
   * @see #onFile(java.io.File)
   */
  public static synchronized void onConsole()
  {
    // Destroy the current output first, so a file opened by an earlier onFile is closed before it
    // is replaced.
    kill();
    m_On = true;
    m_delegate = (NetMonitorImpl)new NetMonitorConsole();
  }

  /**
   * Puts the NetMonitor into File mode.
   * Monitor output is written to the given file.
   * @see #kill()
   */
  public static synchronized void onFile(final java.io.File file)
  {
    kill();
    m_On = true;
    m_delegate = new NetMonitorFile(file);
  }

  /**
   * Stops console or file output of the NetMonitor and releases it.
   * The monitor stays on while listeners are registered.
   * @see #onConsole()
   */
  public static synchronized void kill()
  {
    if (m_delegate != null)
    {
      m_delegate.destroy();
      m_delegate = null;
    }
    // The monitor stays on without an output target while any listener of either kind is
    // registered, so events keep being delivered.
    m_On = m_listeners.size() > 0 || m_CAlisteners.size() > 0;
  }

  /**
   * Prints a diagnostic message to the active console or file output.
   */
  public static void println(final String s)
  {
    if (m_On)
    {
      // The delegate is read once into a local, because kill or onFile can replace or clear the
      // field while this method runs.
      NetMonitorImpl impl = m_delegate;
      if (impl != null)
      {
        String xs = ">> ", cr = Platform.getEOL();
        String msg = xs + s;
        // An end-of-line is appended only when missing. For example, "x" is shown as ">> x"
        // followed by the platform EOL.
        if (!(msg.endsWith(cr)))
          msg += cr;
        // Locking the output target keeps each message from interleaving with the showVM and
        // display pairs written by start and end.
        synchronized(impl)
        {
          impl.display(msg);
        }
      }
    }
  }

  /**
   * Returns the total number of commands currently running
   * across all NetMonitors.
   */
  public static int getRunningCommandCount()
  {
    return m_nTotalRunning;
  }

  /**
   * Registers a ServerCommandListener to the NetMonitor.
   * @param sl The ACTUAL {@link ServerCommandListener} to register
   */
  public static void addServerCommandListener(final ServerCommandListener sl)
  {
    synchronized(m_listeners)
    {
      // Duplicates are not checked, so a listener added twice is notified twice and needs two
      // removals.
      m_listeners.addElement(sl);
      m_On = true;
    }
  }

  /**
   * Removes a ServerCommandListener from the NetMonitor.
   * In effect, dis-registers a previously registered listener.
   * @param sl The ACTUAL {@link ServerCommandListener} to remove
   */
  public static void removeServerCommandListener(final ServerCommandListener sl)
  {
    synchronized(m_listeners)
    {
      m_listeners.removeElement(sl);
      // The monitor is recomputed as on if any output target or listener of either kind remains.
      m_On = (m_delegate != null || // A console or file monitor...
              m_listeners.size() > 0 || // Or at least one listener...
              m_CAlisteners.size() > 0); // Or at least one CacheAgent listener...
    }
  }

  /**
   * Registers a CacheAgentListener to the NetMonitor.
   * @param sl The ACTUAL {@link CacheAgentListener} to register
   */
  public static void addCacheAgentListener(final CacheAgentListener sl)
  {
    synchronized(m_CAlisteners)
    {
      m_CAlisteners.addElement(sl);
      m_On = true;
    }
  }

  /**
   * Removes a CacheAgentListener from the NetMonitor.
   * In effect, dis-registers a previously registered listener.
   * @param sl The ACTUAL {@link CacheAgentListener} to remove
   */
  public static void removeCacheAgentListener(final CacheAgentListener sl)
  {
    synchronized(m_CAlisteners)
    {
      m_CAlisteners.removeElement(sl);
      m_On = (m_delegate != null || // A console or file monitor...
              m_listeners.size() > 0 || // Or at least one listener...
              m_CAlisteners.size() > 0); // Or at least one CacheAgent listener...
    }
  }

  // Gives this package access to the protected event factory methods, and the view compare
  // package to the check-in event's.
  public static final class CommandProcessorPasswordEventEx extends CommandProcessorPasswordEvent
  {
    private static final long serialVersionUID = -1266527377535203203L;

    public CommandProcessorPasswordEventEx()
    {
      // Every event built through this class uses a new CommandProcessor as its source.
      super(new CommandProcessor());
    }

    protected com.cylavan.events.CacheAgentEvent nwCAE(boolean b, Item i, long l, int j, Object[] oba)
    {
      return super.nwCAE(b, i, l, j, oba);
    }

    public com.cylavan.events.CheckinEvent nwChknE(CheckinManager m, CheckinOptions o, java.io.File f, File file, boolean b, boolean bb, boolean bbb, File.CheckInResult r, Throwable t)
    {
      return super.nwChknE(m, o, f, file, b, bb, bbb, r, t);
    }

    protected com.cylavan.events.CheckoutEvent nwChktE(CheckoutManager m, int j, boolean b, File file, File fileb, java.io.File f, long l, long ll, boolean bbbb, boolean bbbbb, boolean bbbbbb, File.CheckOutResult r, Throwable t)
    {
      return super.nwChktE(m, j, b, file, fileb, f, l, ll, bbbb, bbbbb, bbbbbb, r, t);
    }

    protected com.cylavan.events.FilterEvent nwFltrE(com.cylavan.Filter f)
    {
      return super.nwFltrE(f);
    }

    protected com.cylavan.events.FolderEvent nwFldrE(Folder f, Folder ff)
    {
      return super.nwFldrE(f, ff);
    }

    protected com.cylavan.events.FolderTreeEvent nwFldrTrE(com.cylavan.Folder f)
    {
      return super.nwFldrTrE(f);
    }

    protected com.cylavan.events.ItemEvent nwItmE(Item i, Item ii)
    {
      return super.nwItmE(i, ii);
    }

    protected com.cylavan.events.ItemListEvent nwItmLstE(com.cylavan.Folder f, Type fo)
    {
      return super.nwItmLstE(f, fo);
    }

    protected com.cylavan.events.ItemIDEvent nwItmdE(int i)
    {
      return super.nwItmdE(i);
    }

    protected com.cylavan.events.ServerCommandEvent nwSrvrCmdE(NetMonitor source, boolean started, Throwable error, int contextID, Server s, String triggers, int total, int expected)
    {
      return super.nwSrvrCmdE(source, started, error, contextID, s, triggers, total, expected);
    }

    protected com.cylavan.events.LabelEvent nwLblE(com.cylavan.Label l)
    {
      return super.nwLblE(l);
    }

    protected com.cylavan.events.MPXStatusEvent nwMpxStsE(Server s, com.cylavan.exceptions.MPXException x)
    {
      return super.nwMpxStsE(s, x);
    }

    protected com.cylavan.events.NotificationEvent nwNtfctnE(Item i)
    {
      return super.nwNtfctnE(i);
    }

    protected com.cylavan.events.ProjectEvent nwPrjctE(com.cylavan.Project l)
    {
      return super.nwPrjctE(l);
    }

    protected QueryEvent nwQryE(Query q)
    {
      return super.nwQryE(q);
    }

    protected ServerControlEvent nwSrvrCtrlE(Server s)
    {
      return super.nwSrvrCtrlE(s);
    }

    protected UserEvent nwUsrE(User u)
    {
      return super.nwUsrE(u);
    }

    protected com.cylavan.events.GroupEvent nwGroupE(Group g)
    {
      return super.nwGroupE(g);
    }

    protected com.cylavan.events.ViewEvent nwVwE(View u)
    {
      return super.nwVwE(u);
    }

    protected com.cylavan.events.TypedResourceEvent nwTypdResE(TypedResource u)
    {
      return super.nwTypdResE(u);
    }

    protected com.cylavan.events.TypedResourceEvent nwTypdResE(Type u)
    {
      return super.nwTypdResE(u);
    }

    protected com.cylavan.events.ViewMemberEvent nwVwMmbrE(ViewMember i, ViewMember ii)
    {
      return super.nwVwMmbrE(i, ii);
    }

    protected com.cylavan.events.TypeEvent nwTypE(Type u)
    {
      return super.nwTypE(u);
    }


    protected void stOptns(com.cylavan.events.CheckoutEvent event, CheckoutOptions o)
    {
      super.stOptns(event, o);
    }

    protected void stRvsns(com.cylavan.events.CheckoutEvent event, File f1, File f2)
    {
      super.stRvsns(event, f1, f2);
    }

    protected com.cylavan.events.CommandProcessorStatusEvent nwCmmndPrccsrStsE(CommandProcessor s, java.io.File f, com.cylavan.File.Status st)
    {
      return super.nwCmmndPrccsrStsE(s, f, st);
    }

    protected com.cylavan.events.CommandProcessorPasswordEvent nwCmmndPrccsrPwdE(CommandProcessor s)
    {
      return super.nwCmmndPrccsrPwdE(s);
    }

    protected com.cylavan.events.CommandProcessorCheckinEvent nwCmmndPrccsrChknE(CommandProcessor s, File st)
    {
      return super.nwCmmndPrccsrChknE(s, st);
    }

    protected com.cylavan.events.TraceEvent nwTrcE(com.cylavan.TraceFinder source, Server server, TraceCollection returnValue, int totalWork, int totalComplete)
    {
      return super.nwTrcE(source, server, returnValue, totalWork, totalComplete);
    }

    protected com.cylavan.events.TraceEvent nwTrcE(com.cylavan.TraceFinder source, Server server, Throwable error, int totalWork, int totalComplete)
    {
      return super.nwTrcE(source, server, error, totalWork, totalComplete);
    }

    protected com.cylavan.events.WebCacheFilterEvent nwWCFltrEvnt(final com.cylavan.Filter.WebCacheFilter obj)
    {
      return super.nwWCFltrEvnt(obj);
    }

    protected com.cylavan.events.WebCacheQueryEvent nwWCQryEvnt(final com.cylavan.Query.WebCacheQuery obj)
    {
      return super.nwWCQryEvnt(obj);
    }

    protected com.cylavan.events.WebCacheViewMemberEvent nwWCVwMmbrEvnt(final com.cylavan.ViewMember.WebCacheViewMember obj)
    {
      return super.nwWCVwMmbrEvnt(obj);
    }

    protected com.cylavan.events.WebCacheProjectEvent nwWCPrjctEvnt(final com.cylavan.Project.WebCacheProject obj)
    {
      return super.nwWCPrjctEvnt(obj);
    }

    protected com.cylavan.events.WebCacheViewEvent nwWCViewEvnt(final com.cylavan.View.WebCacheView obj)
    {
      return super.nwWCViewEvnt(obj);
    }

    protected com.cylavan.events.WebCacheLabelEvent nwWCLblEvnt(final com.cylavan.Label.WebCacheLabel obj)
    {
      return super.nwWCLblEvnt(obj);
    }

    protected com.cylavan.events.WebCacheUserEvent nwWCUsrEvnt(final com.cylavan.User.WebCacheUser obj)
    {
      return super.nwWCUsrEvnt(obj);
    }

    protected com.cylavan.events.WebCacheGroupEvent nwWCGrpEvnt(final com.cylavan.Group.WebCacheGroup obj)
    {
      return super.nwWCGrpEvnt(obj);
    }

    protected com.cylavan.events.WebCacheTypeEvent nwWCTypEvnt(final com.cylavan.Type.WebCacheType obj)
    {
      return super.nwWCTypEvnt(obj);
    }

  }

  protected ServerCommandEvent getEvent(boolean started, Throwable error, int contextID, Server server)
  {
    final CommandProcessorPasswordEventEx event = new CommandProcessorPasswordEventEx();
    // Reads progress values from the server, so a non-null server must have been passed to start
    // before any ServerCommandListener is notified.
    return event.nwSrvrCmdE(this, started, error, contextID, server, server.getPropertyTriggersServerFetch(), server.getCommandProgressSoFar(), server.getCommandProgressExpected());
  }

  // FIELDS
  private static int m_nextID = 0;

  NetMonitor()
  {
    m_ID = getNextSessionID();
  }

  /*package*/ static String getVMEM()
  {
    // Total and free memory are read in separate calls. Long.toString keeps MessageFormat from
    // adding grouping separators, so the result reads like "Memory: Total: 268435456; Free:
    // 104857600".
    long totalMem = Runtime.getRuntime().totalMemory();
    long freeMem = Runtime.getRuntime().freeMemory();
    Object[] args = new Object[] { Long.toString(totalMem), Long.toString(freeMem) };
    return MessageFormat.format("Memory: Total: {0}; Free: {1}", args);
  }

  /**
   * Notifies registered CacheAgentListeners that an item was received.
   * @param bReverse direction flag passed on to the event.
   * @param item The item received.
   * @param nLength The size, in bytes, of the item.
   * @param properties passed on to the event.
   * @param contents passed on to the event.
   */
  /*package*/ static void onItemReceived(boolean bReverse, Item item, long nLength, int properties, Object[] contents)
  {
    // Quick exit while nothing is monitoring; the listener check below also avoids building an
    // event nobody receives.
    if(!m_On)
    {
      return;
    }
    if (m_CAlisteners.size() > 0)
    {
      synchronized(m_CAlisteners)
      {
        CacheAgentEvent event = new CommandProcessorPasswordEventEx().nwCAE(bReverse, item, nLength, properties, contents);
        // Listeners are notified from a snapshot, so one that adds or removes listeners during the
        // callback does not change this round. Other threads that register or remove a listener
        // wait until the round ends.
        final Object[] aols = m_CAlisteners.toArray();
        for (int i = 0; i < aols.length; ++i)
        {
          CacheAgentListener l = (CacheAgentListener)aols[i];
          try
          {
            try
            {
              l.itemReceived(event);
            } catch(Throwable x) { // Suppress any exception on a listener.
            }

          } catch(Exception x) { // ignore all exceptions on a CacheAgent monitor...
          }
        }
      }
    }
  }

  /**
   * Notifies registered CacheAgentListeners that an item was missed.
   * @param bReverse direction flag passed on to the event.
   * @param item The item NOT received.
   */
  /*package*/ static void onItemMissed(boolean bReverse, Item item)
  {
    if(!m_On)
    {
      return;
    }
    if (m_CAlisteners.size() > 0)
    {
      synchronized(m_CAlisteners)
      {
        // A missed item carries no data: length 0, properties 0 and null contents.
        CacheAgentEvent event = new CommandProcessorPasswordEventEx().nwCAE(bReverse, item, 0l, 0, null);
        final Object[] aols = m_CAlisteners.toArray();
        for (int i = 0; i < aols.length; ++i)
        {
          CacheAgentListener l = (CacheAgentListener)aols[i];
          try
          {
            try
            {
              l.itemMissed(event);
            } catch(Throwable x) { // Suppress any exception on a listener.
            }

          } catch(Exception x) { // ignore all exceptions on a CacheAgent monitor...
          }
        }
      }
    }
  }

  /**
   * @return The unique id associated with this session for this NetMonitor.
   */
  public int getSessionID()
  {
    return m_ID;
  }

  /**
   * @return the server thread ID of the current command, -1 if not set.
   */
  public int getServerThreadID()
  {
    return m_serverThreadID;
  }

  /**
   * @return The command number that this value represents.
   * I.e., which command, order wise, in a particular NetMonitor session, did this represent.
   */
  public int getCommandNumber()
  {
    return m_nCommand;
  }

  /**
   * @return The ID of the current command.
   */
  public int getCommandID()
  {
    return m_commandID;
  }

  /**
   * @return the command associated with this value
   */
  public String getCommandName()
  {
    return m_commandName;
  }

  /**
   * @return The number of bytes Sent this command
   */
  public long getBytesSent()
  {
    return m_Sent;
  }

  /**
   * @return The number of bytes Received this command
   */
  public long getBytesReceived()
  {
    return m_Got;
  }

  /**
   * @return The number of milliseconds the command took to execute.
   */
  public long getCommandTime()
  {
    return m_End - m_Start;
  }

  // ************************************************
  // Session setup.
  // ************************************************

  protected static synchronized int getNextSessionID()
  {
    // IDs start at 1 and are unique among monitors, since the increment runs under the class lock.
    ++m_nextID;
    return m_nextID;
  }

  /**
   * Tells the NetMonitor that a new set of command bytes has started.
   * @param commandID The ID of the command.
   * @param commandName the command as a string, for convenience.
   * @param revision The server revision level of the command.
   * @param contextID The ID of the component that this command is going to.
   * @param server The session to this server.
   */
  /*package*/ void start(int commandID, String commandName, short revision, int contextID, Server server)
  {
    // When the monitor is off nothing is recorded, so the getters keep returning the previous
    // command's values.
    if(!m_On)
    {
      return;
    }
    synchronized(this)
    {
      m_componentID = contextID;
      m_server = server;
      m_Start = System.currentTimeMillis();
      ++m_nCommand;
      m_commandID = commandID;
      m_commandName = commandName;
      // Stays -1 until setServerThreadID is called for this command.
      m_serverThreadID = -1;
      m_Sent = 0;
      m_Got = 0;
      // End equals start while the command runs, so getCommandTime returns 0 until end or error
      // records the real end time.
      m_End = m_Start;

      // The global running count is raised only on the first start. A second start before end or
      // error resets the per-command figures but is not counted twice.
      if (!m_bRunning)
      {
        tally(true);
        m_bRunning = true;
      }

      Object args[] = new Object[] { Short.toString(revision), commandName };
      String msg = MessageFormat.format("Start: (rev {0}) {1} ", args);
      NetMonitorImpl impl = m_delegate;
      if (impl != null)
      {
        synchronized(impl)
        {
          impl.showVM();
          impl.display(msg);
        }
      }
      // Listeners run while this monitor's lock and the listener list lock are both held, so they
      // must not wait on another thread that needs either lock.
      onStart();
    }
  }

  /**
   * @param nBytes How many bytes have been sent on this command.
   */
  /*package*/ void wrote(int nBytes)
  {
    if(!m_On)
    {
      return;
    }
    synchronized(this)
    {
      // Counts add up over the whole command in a long, so large transfers do not overflow the int
      // chunk size. start resets them to 0.
      m_Sent += nBytes;
    }
  }

  /**
   * @param nBytes How many bytes have been read on this command.
   */
  /*package*/ void read(int nBytes)
  {
    if(!m_On)
    {
      return;
    }
    synchronized(this)
    {
      m_Got += nBytes;
    }
  }

  /**
   * Sets the server thread ID to the given value.
   * @param id The thread ID on the server for this command.
   */
  /*package*/ void setServerThreadID(int id)
  {
    // Unlike the other setters, this one runs even when the monitor is off and takes no lock.
    m_serverThreadID = id;
  }

  /**
   * Indicates that this command aborted with an error
   * and notifies the registered ServerCommandListeners.
   */
  /*package*/ void error(final Throwable x)
  {
    if(!m_On)
    {
      return;
    }
    synchronized(this)
    {
      // Only the first error or end of a running command is acted on. Later calls find m_bRunning
      // false and neither change the running count nor notify listeners.
      if (m_bRunning)
      {
        m_End = System.currentTimeMillis();
        tally(false);
        m_bRunning = false;
        onError(x);
      }
    }
  }

  /**
   * Tells the NetMonitor that this set of command bytes is complete.
   */
  /*package*/ void end()
  {
    if(!m_On)
    {
      return;
    }
    synchronized(this)
    {
      if (m_bRunning)
      {
        m_End = System.currentTimeMillis();
        tally(false);
        m_bRunning = false;

        String cr = Platform.getEOL();
        // Produces, for example, "Time: 120 millis; Sent: 2048 bytes; Got: 65536 bytes", with the
        // numbers written without grouping separators.
        String msg = MessageFormat.format("Time: {0} millis; Sent: {1} bytes; Got: {2} bytes", Long.toString(m_End - m_Start), Long.toString(m_Sent), Long.toString(m_Got));
        NetMonitorImpl impl = m_delegate;
        if (impl != null)
        {
          synchronized(impl)
          {
            impl.showVM();
            impl.display(msg + cr);
          }
        }
        onEnd();
      }
    }
  }

  private void onStart()
  {
    synchronized(m_listeners)
    {
      if (m_listeners.size() > 0)
      {
        ServerCommandEvent event = getEvent(false, null, m_componentID, m_server);
        final Object[] aols = m_listeners.toArray();
        for (int i = 0; i < aols.length; ++i)
        {
          ServerCommandListener l = (ServerCommandListener)aols[i];
          try
          {
            try
            {
              l.start(event);
            } catch(CommandAbortedException x) { throw x; } catch(Throwable x) { // Suppress any exception on a listener.
              // Exceptions from a start listener are dropped, except a CommandAbortedException,
              // which propagates so the listener can abort the command, and an SDKRuntimeException
              // flagged as an internal error.
              if ((x instanceof com.cylavan.exceptions.SDKRuntimeException) && ((com.cylavan.exceptions.SDKRuntimeException)x).isInternalError())
              {
                throw ((com.cylavan.exceptions.SDKRuntimeException)x);
              }
            }

          } catch(CommandAbortedException x) { throw x; } catch(Exception x) { // ignore all other exceptions on a listener
            if ((x instanceof com.cylavan.exceptions.SDKRuntimeException) && ((com.cylavan.exceptions.SDKRuntimeException)x).isInternalError())
            {
              throw ((com.cylavan.exceptions.SDKRuntimeException)x);
            }
          }
        }
      }
    }
  }

  private void onEnd()
  {
    synchronized(m_listeners)
    {
      if (m_listeners.size() > 0)
      {
        ServerCommandEvent event = getEvent(true, null, m_componentID, m_server);
        Object[] aols = m_listeners.toArray();
        for (int i = 0; i < aols.length; ++i)
        {
          ServerCommandListener l = (ServerCommandListener)aols[i];
          try
          {
            try
            {
              l.end(event);
            } catch(CommandAbortedException x) { throw x; } catch(Throwable x) { // Suppress any exception on a listener.
            }
          } catch(CommandAbortedException x) { throw x; } catch(Exception x) { // ignore all exceptions on listener...
          }
        }
      }
    }
  }

  private void onError(final Throwable x)
  {
    synchronized(m_listeners)
    {
      if (m_listeners.size() > 0)
      {
        ServerCommandEvent event = getEvent(false, x, m_componentID, m_server);
        Object[] aols = m_listeners.toArray();
        for (int i = 0; i < aols.length; ++i)
        {
          ServerCommandListener l = (ServerCommandListener)aols[i];
          try
          {
            try
            {
              l.error(event);
            }
            catch(Throwable ignored)
            {
              // Suppress any exception on a listener.
            }
          } catch(Exception xx) { // ignore all exceptions on listener...
          }
        }
      }
    }
  }

  /**
   * Uses the class lock, shared with the other static synchronized methods. The count never drops
   * below zero, so an unmatched end or error leaves it at 0.
   */
  private static synchronized void tally(boolean bStart)
  {
    if (bStart)
    {
      ++m_nTotalRunning;
    }
    else if (m_nTotalRunning > 0)
    {
      --m_nTotalRunning;
    }
  }

  // FIELDS

  // THE MONITOR
  private static boolean m_On = false;
  private static NetMonitorImpl m_delegate = null;
  private static int m_nTotalRunning = 0;

  /**
   * Raw Vectors; each element is cast to its listener type during dispatch, so only matching
   * listeners may be stored.
   */
  private final static Vector m_listeners = new Vector(); // Of ServerCommandListeners's!
  private final static Vector m_CAlisteners = new Vector(); // Of CacheAgentListener's!

  private boolean m_bRunning = false;
  private long m_Start = 0;
  private long m_End = 0;
  private long m_Sent = 0;
  private long m_Got = 0;

  // THE SESSION
  private int m_ID; // The session id of this monitor.
  private int m_nCommand = 0; // The sequence number of this command in this monitor session.
  private int m_commandID = 0; // The applicable number for this command
  private int m_serverThreadID = -1; // The server thread ID for this command.
  private int m_componentID = -1; // The component ID of the current command.
  private String m_commandName;
  private Server m_server;

  // INNER CLASS IMPLEMENTATIONS

  private final static class NetMonitorConsole implements NetMonitorImpl
  {
    public void display(String s)
    {
      System.out.print(s);
      // Flush so each message appears at once, even when standard output is buffered.
      System.out.flush();
    }

    public void showVM()
    {
      // Nothing to do.
    }

    public void destroy()
    {
      // Nothing to do.
    }
  }

  /* package */ final static class NetMonitorFile implements NetMonitorImpl
  {
    private java.io.PrintWriter m_writer;

    /**
     * @param file The file to write monitor output to.
     */
    public NetMonitorFile(final java.io.File file)
    {
      super();
      java.io.OutputStream stream = null;
      try
      {
        stream = new java.io.FileOutputStream(file);
        // 64 * 1024 = 65536-byte buffer. The autoFlush writer flushes on each println, so every
        // message reaches the file at once.
        stream = new java.io.BufferedOutputStream(stream, 64 * 1024);
        m_writer = new java.io.PrintWriter(stream, true/*autoFlush*/);
      }
      catch (java.io.IOException x)
      {
        // If the file cannot be opened, display discards output silently while the monitor itself
        // stays on.
        m_writer = null;
      }
    }

    public void showVM()
    {
      // Nothing...
    }

    public void display(String s)
    {
      if(m_writer != null)
      {
        m_writer.println(s);
      }
    }

    public void destroy()
    {
      if(m_writer != null)
      {
        // Closing flushes the buffered stream and releases the file, and the null makes a second
        // destroy a no-op.
        m_writer.close();
        m_writer = null;
      }
    }

  }

  /**
   * Internal use only. Output target for monitor messages.
   */
  private interface NetMonitorImpl
  {
    void display(String text);
    void showVM();
    void destroy();
  }

}

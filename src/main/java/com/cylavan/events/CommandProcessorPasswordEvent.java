/*
 * Holds one password slot that a listener fills in during the callback and the CommandProcessor
 * reads through getPassword once the listener returns, so setPassword must be called before
 * returning. The class also serves as a bridge: a subclass in any package can call its protected
 * methods to build each event type of this package and to set options and revisions on a
 * CheckoutEvent. Each of those methods only forwards its arguments unchanged to a constructor or
 * setter. No state is kept apart from the password field.
 */
package com.cylavan.events;

import com.cylavan.CheckinManager;
import com.cylavan.CheckinOptions;
import com.cylavan.CheckoutManager;
import com.cylavan.CheckoutOptions;
import com.cylavan.CommandProcessor;
import com.cylavan.Filter;
import com.cylavan.Folder;
import com.cylavan.Group;
import com.cylavan.Item;
import com.cylavan.Label;
import com.cylavan.NetMonitor;
import com.cylavan.Project;
import com.cylavan.Query;
import com.cylavan.Server;
import com.cylavan.TraceCollection;
import com.cylavan.TraceFinder;
import com.cylavan.Type;
import com.cylavan.TypedResource;
import com.cylavan.User;
import com.cylavan.View;
import com.cylavan.ViewMember;
import com.cylavan.exceptions.MPXException;

import java.io.File;
import java.util.EventObject;

/**
 * This event contains a password.  The CommandProcessor will
 * fill it in to get a password.  If no password is provided on 
 * the return from this event, the CommandProcessor will stop
 * trying to establish a connection.
 * 
 */
public class CommandProcessorPasswordEvent extends EventObject {
  /**
   * Fixed so that serialized instances stay compatible; changing it makes previously serialized
   * events fail to deserialize.
   */
  private static final long serialVersionUID = -1810548124006610635L;
  /**
   * Starts as null, which getPassword reports as no password; the field is not transient, so it is
   * written out with the event when serialized.
   */
  private String m_password = null;

  /**
   * The constructor is only called by the CommandProcessor.
   */
  protected CommandProcessorPasswordEvent(CommandProcessor source) {
    // EventObject throws IllegalArgumentException on a null source, so a CommandProcessor is
    // required here.
    super(source);
  }

  /**
   * On return from this event, the CommandProcessor will call getPassword() 
   * to get the password value.
   * 
   * @return The password that will be used by the CommandProcessor to authenticate
   *         to the Server, or null if none was set
   */
  public String getPassword() {
    // Returns the value from the most recent setPassword call, or null if none ran.
    return m_password;
  }

  /**
   * This can be used to set the password before the return from the 
   * event which makes it possible to start automated processing.
   * This can be called by a synchronous listener to the CommandProcessorPasswordEvent 
   * 
   * @param p The password that will be used by the CommandProcessor to authenticate
   *          to the Server
   */
  public void setPassword(String p) {
    // Stores p with no check; passing null leaves the event as if no password had been set.
    m_password = p;
  }

  // Factory methods giving subclasses access to the package-private event constructors.

  protected CacheAgentEvent nwCAE(boolean isObjectPropertyContent, Item item, long bytesReceived, int executionTime, Object[] missingProperties) {
    // Forwards bytesReceived and executionTime unchanged; no widening or unit conversion happens
    // here.
    return new CacheAgentEvent(isObjectPropertyContent, item, bytesReceived, executionTime, missingProperties);
  }

  /**
   * Two File types meet here: workingFile is the java.io.File on disk, while currentFile and the
   * result type come from the com.cylavan File class.
   */
  protected CheckinEvent nwChknE(CheckinManager manager, CheckinOptions ops, File workingFile, com.cylavan.File currentFile, boolean finished, boolean successful, boolean canceled, com.cylavan.File.CheckInResult checkinResult, Throwable error) {
    return new CheckinEvent(manager, ops, workingFile, currentFile, finished, successful, canceled, checkinResult, error);
  }

  /**
   * Forwards thirteen arguments by position. The two long byte counters sit side by side, as do
   * the three booleans finished, successful and canceled. Swapping any such pair would still
   * compile but would report wrong progress or outcome.
   */
  protected CheckoutEvent nwChktE(CheckoutManager checkoutManager, int threadID, boolean isCacheAgentThread, com.cylavan.File originalRevision, com.cylavan.File checkoutRevision, File currentWorkingFile, long currentPhaseBytesExpected, long currentPhaseBytesSoFar, boolean finished, boolean successful, boolean canceled, com.cylavan.File.CheckOutResult checkoutResult, Throwable error) {
    return new CheckoutEvent(checkoutManager, threadID, isCacheAgentThread, originalRevision, checkoutRevision, currentWorkingFile, currentPhaseBytesExpected, currentPhaseBytesSoFar, finished, successful, canceled, checkoutResult, error);
  }

  protected FilterEvent nwFltrE(Filter item) {
    return new FilterEvent(item);
  }

  protected FolderEvent nwFldrE(Folder oldFolder, Folder newFolder) {
    return new FolderEvent(oldFolder, newFolder);
  }

  protected FolderTreeEvent nwFldrTrE(Folder rootFolder) {
    return new FolderTreeEvent(rootFolder);
  }

  protected ItemEvent nwItmE(Item oldItem, Item newItem) {
    return new ItemEvent(oldItem, newItem);
  }

  protected ItemListEvent nwItmLstE(Folder targetFolder, Type type) {
    return new ItemListEvent(targetFolder, type);
  }

  /**
   * The int ID is passed straight through with no lookup or range check.
   */
  protected ItemIDEvent nwItmdE(int ID) {
    return new ItemIDEvent(ID);
  }

  protected ServerCommandEvent nwSrvrCmdE(NetMonitor monitor, boolean sending, Throwable error, int bytesSentReceived, Server server, String commandType, int count, int bytesTotal) {
    return new ServerCommandEvent(monitor, sending, error, bytesSentReceived, server, commandType, count, bytesTotal);
  }

  protected LabelEvent nwLblE(Label item) {
    return new LabelEvent(item);
  }

  protected MPXStatusEvent nwMpxStsE(Server server, MPXException exception) {
    return new MPXStatusEvent(server, exception);
  }

  protected NotificationEvent nwNtfctnE(Item item) {
    return new NotificationEvent(item);
  }

  protected ProjectEvent nwPrjctE(Project item) {
    return new ProjectEvent(item);
  }

  protected QueryEvent nwQryE(Query item) {
    return new QueryEvent(item);
  }

  protected ServerControlEvent nwSrvrCtrlE(Server server) {
    return new ServerControlEvent(server);
  }

  protected UserEvent nwUsrE(User item) {
    return new UserEvent(item);
  }

  protected GroupEvent nwGroupE(Group item) {
    return new GroupEvent(item);
  }

  protected ViewEvent nwVwE(View item) {
    return new ViewEvent(item);
  }

  /**
   * Overloaded with the Type version below; the compiler picks one by the argument's static type,
   * so a Type held in a TypedResource variable reaches this method.
   */
  protected TypedResourceEvent nwTypdResE(TypedResource item) {
    return new TypedResourceEvent(item);
  }

  protected TypedResourceEvent nwTypdResE(Type item) {
    return new TypedResourceEvent(item);
  }

  protected ViewMemberEvent nwVwMmbrE(ViewMember oldItem, ViewMember newItem) {
    return new ViewMemberEvent(oldItem, newItem);
  }

  /**
   * Builds a TypeEvent, whereas nwTypdResE given the same Type builds a TypedResourceEvent; the
   * caller picks the method by the event class it wants.
   */
  protected TypeEvent nwTypE(Type item) {
    return new TypeEvent(item);
  }

  /**
   * Changes the given CheckoutEvent in place rather than building a new one, so it must run before
   * listeners receive the event if they are to see these options.
   */
  protected void stOptns(CheckoutEvent ce, CheckoutOptions ops) {
    ce.setOptions(ops);
  }

  /**
   * Takes checkoutRevision before originalRevision, the reverse of their order in nwChktE, and
   * forwards them to setRevisions in that same order.
   */
  protected void stRvsns(CheckoutEvent ce, com.cylavan.File checkoutRevision, com.cylavan.File originalRevision) {
    ce.setRevisions(checkoutRevision, originalRevision);
  }

  /**
   * file is the java.io.File on disk; the returned event starts with no action chosen, which it
   * reports as forced.
   */
  protected CommandProcessorStatusEvent nwCmmndPrccsrStsE(CommandProcessor source, File file, com.cylavan.File.Status status) {
    return new CommandProcessorStatusEvent(source, file, status);
  }

  /**
   * Builds a fresh event whose password stays null until a listener sets it.
   */
  protected CommandProcessorPasswordEvent nwCmmndPrccsrPwdE(CommandProcessor source) {
    return new CommandProcessorPasswordEvent(source);
  }

  protected CommandProcessorCheckinEvent nwCmmndPrccsrChknE(CommandProcessor source, com.cylavan.File file) {
    return new CommandProcessorCheckinEvent(source, file);
  }

  /**
   * Overloaded with the next method on the third parameter: a TraceCollection of results here, a
   * Throwable error there; count and total pass through unchanged.
   */
  protected TraceEvent nwTrcE(TraceFinder traceFinder, Server connectedServer, TraceCollection results, int count, int total) {
    return new TraceEvent(traceFinder, connectedServer, results, count, total);
  }

  protected TraceEvent nwTrcE(TraceFinder traceFinder, Server connectedServer, Throwable error, int count, int total) {
    return new TraceEvent(traceFinder, connectedServer, error, count, total);
  }

  /**
   * Each WebCache method from here on takes the nested WebCache class of its resource and forwards
   * it to the matching event constructor.
   */
  protected WebCacheFilterEvent nwWCFltrEvnt(Filter.WebCacheFilter item) {
    return new WebCacheFilterEvent(item);
  }

  protected WebCacheQueryEvent nwWCQryEvnt(Query.WebCacheQuery item) {
    return new WebCacheQueryEvent(item);
  }

  protected WebCacheViewMemberEvent nwWCVwMmbrEvnt(ViewMember.WebCacheViewMember item) {
    return new WebCacheViewMemberEvent(item);
  }

  protected WebCacheProjectEvent nwWCPrjctEvnt(Project.WebCacheProject item) {
    return new WebCacheProjectEvent(item);
  }

  protected WebCacheViewEvent nwWCViewEvnt(View.WebCacheView item) {
    return new WebCacheViewEvent(item);
  }

  protected WebCacheLabelEvent nwWCLblEvnt(Label.WebCacheLabel item) {
    return new WebCacheLabelEvent(item);
  }

  protected WebCacheUserEvent nwWCUsrEvnt(User.WebCacheUser item) {
    return new WebCacheUserEvent(item);
  }

  protected WebCacheGroupEvent nwWCGrpEvnt(Group.WebCacheGroup item) {
    return new WebCacheGroupEvent(item);
  }

  protected WebCacheTypeEvent nwWCTypEvnt(Type.WebCacheType item) {
    return new WebCacheTypeEvent(item);
  }

}

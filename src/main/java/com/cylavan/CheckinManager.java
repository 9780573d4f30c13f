package com.cylavan;

import com.cylavan.events.CheckinEvent;
import com.cylavan.events.CheckinListener;
import com.cylavan.exceptions.ConnectionException;
import com.cylavan.exceptions.SDKRuntimeException;
import com.cylavan.exceptions.ServerException;
import com.cylavan.util.Assert;
import com.cylavan.util.Date;
import com.cylavan.util.DateTime;
import com.cylavan.util.EOLReader;
import com.cylavan.util.FileUtils;
import com.cylavan.util.LineReader;
import com.cylavan.util.MD5;
import com.cylavan.util.Platform;
import com.cylavan.util.StreamUtils;
import com.cylavan.util.TextInputStream;
import com.cylavan.viewcomparemerge.MergeType;
import com.cylavan.viewcomparemerge.Session;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The CheckinManager class's purpose is to check in any manner
 * of changes to the server. These include <i>checkin, add, remove, move, </i> and
 * <i>update</i> of server items such as files and folders.
 *
 * @see ChangePackage
 */
public class CheckinManager implements StreamUtils.Listener
{
/**
 * @param view The view to work with.
 */
protected CheckinManager(View view)
  {
    // Starts with options built from the view. This object stays the manager's options, and each
    // queued file later receives its own copy of it.
    this(view, new CheckinOptions(view));
  }

/**
 * @param view The view to work with.
 */
protected CheckinManager(View view, CheckinOptions options)
  {
    initialize(view);
    // A null options argument is replaced by options built from the view, so getOptions() returns
    // a non-null object after construction unless setOptions(null) is called later.
    m_checkinOptions = (options == null) ? new CheckinOptions(view) : options;
  }

/**
 * Clone the CheckinManager
 *
 */
public Object clone()
  {
    // The clone shares this manager's view and the very same options object. Its field
    // initializers give it empty queues, no listeners, no progress object and no change package,
    // so nothing queued here is carried over.
    return new CheckinManager(getView(), getOptions());
  }

/**
 * Initialize member variables
 *
 * @param view The view to work with.
 */
private void initialize(View view)
  {
    m_view = view;
  }

/**
 * Raises the flag that checkinFiles and checkinFilesImpl poll between stages and that
 * bytesTransferred reports back to the stream transfer. checkinFilesImpl and commit clear it again
 * at their start, so an earlier cancel does not carry into the next run.
 */
public void setCanceled()
  {
    m_bCanceled = true;
  }

public boolean isCanceled()
  {
    return m_bCanceled;
  }

/**
 *  A getter so package classes can have easy access to the CheckinRequestList
 *
 * @return The CheckinRequestList of this CheckinManager.
 */
CheckinRequestList getCheckinRequestList()
  {
    // Holds the list that commit builds and checkinContents stores. It is null before the first
    // commit and is set back to null when commit finishes.
    return m_checkinRequestList;
  }

/**
 * This method is here to easily allow subclasses of CheckinManager to
 * create their own subclasses of CheckinRequestList
 * @param files
 * @return A request list holding a request for each of the files
 */
protected CheckinRequestList getCheckinRequestList(Object[] files)
  {
    // Each request receives the options stored when its file was queued. The working file or
    // working stream in those options decides which CheckinRequest constructor
    // ServerCheckinRequestList.addRequest uses.
    CheckinRequestList requestList = new ServerCheckinRequestList(this);
    File         f = null;
    CheckinOptions    options   = null;
    int             i           = 0;
    int n = files.length;
    for (i = 0; i < n; i++)
      {
        f       = (File)files[i];
        // A file passed in that was never queued gets null options, and so no working file and no
        // stream.
        options = (m_filesToCheckin.containsKey(f) ? (CheckinOptions)m_filesToCheckin.get(f) : null);
        requestList.addRequest(f, (options != null ? options.getWorkingFile() : null), (options != null ? options.getWorkingStream() : null), options);
      }

    return requestList;
  }

/**
 * Re-derives the file type from the resolved working file only when three things hold: the request
 * has no explicit character set, the file already has a cached character set, and the working file
 * exists with a length above zero. Among those, only ASCII files are re-typed, or every such file
 * when the server administration treats mixed-EOL content as binary.
 */
private void verifyCharacterSet(CheckinRequest request)
  {
    // An explicitly set character set is honored.
    if (request.getOptions().getCharacterSet() != null)
      {
        return;
      }

    File file = request.getFile();

    // Only files with a known character set and non-empty content are re-examined.
    if (file.hasValue(file.getProperties().CHARACTER_SET.getCacheIndex()) == false || request.getResolvedFile() == null || request.getResolvedFile().length() <= 0)
      {
        return;
      }

    try
      {
        // Boolean.TRUE.equals counts a null administration setting as false. An IOException raised
        // while checking leaves the file type as it was.
        if (File.CharacterSet.ASCII.equals(file.getCharacterSet()) || Boolean.TRUE.equals(getView().getServer().getAdministration().treatMixedEOLFileContentAsBinary()))
          {
            request.getFile().setFileType(request.getResolvedFile(), false);
          }
      }
    catch (IOException e)
      {

      }
  }

/**
 * Prepares the content of each request and saves the manager's work to the server.
 *
 *
 */
protected boolean checkinContents(CheckinRequestList requestList)
  {
    // Pre-processing pass over every request: a status check, then content building and hashing.
    // Each request's status goes through setRequestStatus, and a false return aborts the method
    // with false before anything is saved. Only a full pass reaches the server save at the end.
    CheckinRequest[] requests = requestList.getRequestArray();
    int n = requests.length;
    Progress progress = getProgress();
    progress.setCheckinPhase(Progress.Phase.PRE_PROCESSING, n);

    File file = null;
    Content newContent = null;
    SDKRuntimeException runtimeException = null;
    ViewMemberCollection files = new ViewMemberCollection();
    for (int i = 0; i < n; i++)
      {
        CheckinRequest r = requests[i];

        verifyCharacterSet(r);

        runtimeException = null;
        // Unless force-checkin is set, smart status IDs 0, 1, 2, 5 and 6 produce a wrong-status
        // exception for this request. An IOException while reading the status leaves the request
        // unflagged.
        if (!r.getOptions().getForceCheckin())
          {
            try
              {
                File.Status status = r.getFile().getSmartStatus();
                switch (status.getID())
                  {
                    case 0:
                    case 1:
                    case 2:
                    case 5:
                    case 6:
                      // The exception is created but not thrown here; it is handed to
                      // setRequestStatus below as the request's error.
                      runtimeException = new ProtocolException.CommandExceptionEx().nwSDKRE("CHECKIN_MANAGER_WRONG_STATUS_FMT", Res.formatKey("CHECKIN_MANAGER_WRONG_STATUS_FMT", new Object[] { status.getName() }));
                    default:
                      break;
                  }
              }
            catch (IOException e)
              {
              }
          }

        // A request with no error goes to status 0, phase 16; one with an error goes to status 2,
        // phase 128, with the exception attached. In both cases the request list decides whether
        // processing goes on.
        if (runtimeException == null)
          {
            if (!setRequestStatus(requestList, r, 0, 16, null))
              {
                return false;
              }
          }
        else
          {
            if (!setRequestStatus(requestList, r, 2, 128, runtimeException))
              {
                return false;
              }
          }

        // Only requests not marked skipped are loaded and hashed. Their files are also gathered
        // into files for the single cache preload that follows the loop.
        if (!r.getOptions().isFileSkipped())
          {
            file = r.getFile();
            progress.setCurrentCylaVanItem(file);
            files.add(file, false);
            try
              {
                r.checkIfBinaryOrUnicode();

                // Keywords are handled only for files that use them under the manager's options
                // and are neither binary nor Unicode. Binary files get BINARY content and all
                // others ANY_TEXT.
                boolean fUseKeywords = file.getUsesKeywords(getOptions()) && !file.isBinary() && !file.isUnicode();
                Content.Type type = file.isBinary() ? Content.Type.BINARY : Content.Type.ANY_TEXT;
                // Stream-based requests read their content from the stream, all others from the
                // resolved working file. Progress therefore shows no working file for stream
                // requests.
                newContent = r.useCheckinFromStream() ? FileContent.fromStream(r.getCheckinFromStream(), type, fUseKeywords) : FileContent.fromFile(r.getResolvedFile(), type, fUseKeywords);
                progress.setCurrentWorkingFile(r.useCheckinFromStream() ? null : r.getResolvedFile());
                // If an IOException stops this block before this point, the request keeps no
                // content, and CheckinToServer.saveContentToVault later builds it from the same
                // source.
                r.setContent(newContent);
                if (newContent != null)
                  {
                    // The MD5 result is not kept here. For FileContent the call also records the
                    // source's EOL format, if a line reader was opened, and closes that reader;
                    // savePreloadedContentProperties later uses that format.
                    newContent.getMD5();
                  }
                // The revision is created during pre-processing. prepareCheckinCommand calls
                // createRevision again only when the command is not bulk.
                r.createRevision();
                progress.incrementProgress(0);
              }
            catch (IOException e)
              {
              }
          }

      }

    // Preloads the eight content properties from getPreloadedContentProperties for every loaded
    // file in one cache populate, before the server save.
    Property[] properties = CheckinManager.getPreloadedContentProperties(m_view.getServer());
    PropertyCollection preloadContentProps = new PropertyCollection(properties);
    files.getCache().populate(preloadContentProps);

    m_checkinRequestList = requestList;
    // The list is stored first so that code reaching back through the manager during the save sees
    // this run's requests. The server's save result becomes the method's result.
    return m_view.getServer().save(this);
  }

/**
 * Makes sure that every new parent folder of a file being checked in, and every new target folder
 * of a queued move, exists on the server before any file command is sent. ensureParentFolderExists
 * creates each chain from the top down.
 */
private void createParentFolders(CheckinRequestList requestList)
  {
    CheckinRequest[] requests = requestList.getRequestArray();
    for (int i = 0; i < requests.length; i++)
      {
        ensureParentFolderExists(requests[i].getFile().getParentFolder());
      }

    Object[] keys = m_itemsToMove.keySet().toArray();
    for (int i = 0; i < keys.length; i++)
      {
        ensureParentFolderExists((Folder)m_itemsToMove.get(keys[i]));
      }
  }

/**
 * Creates a new folder on the server, first creating any new ancestors. m_createdFolders maps
 * folder hierarchy strings to folders already created in this run. A second Folder object for the
 * same path is therefore marked not new and given the existing VMID instead of being created
 * twice.
 */
private void ensureParentFolderExists(Folder parentFolder)
  {
    if (parentFolder == null)
      {
        return;
      }

    if (parentFolder.isNew())
      {
        String key = parentFolder.getFolderHierarchy();
        if (m_createdFolders.containsKey(key))
          {
            parentFolder.setNew(false);
            parentFolder.setVMID(((Folder)m_createdFolders.get(key)).getVMID());
          }
      }

    if (parentFolder.isNew())
      {
        // Recursing before updating means a folder's parent always exists before the folder itself
        // is created.
        ensureParentFolderExists(parentFolder.getParentFolder());
        Folder snap = (Folder)parentFolder.copy();
        // The snapshot key and live value let the rollback branch of checkinFiles copy the
        // pre-creation state back into the live folder.
        m_newFolders.put(snap, parentFolder);
        parentFolder.update(false);
        m_createdFolders.put(parentFolder.getFolderHierarchy(), parentFolder);
        // m_cp must already be set here. checkinFiles assigns it before the transaction, and both
        // callers run inside checkinFilesImpl.
        m_cp.addChange(new Change(m_cp, null, parentFolder, 9905));
        m_checkinChanges.add(new ChangeSession.CheckinChange(null, parentFolder, (Folder.Type)parentFolder.getType(), 9905));
      }
  }

/**
 * All requests must belong to the view of this manager.
 */
protected void validateViews(CheckinRequestList requestList)
  {
    // Throws IllegalArgumentException on the first request whose file belongs to another view.
    // checkinFiles calls it before any file content is sent.
    CheckinRequest[] requests = requestList.getRequestArray();
    for (int i = 0; i < requests.length; i++)
      {
        if (!requests[i].getFile().getView().equals(m_view))
          {
            throw new IllegalArgumentException(Res.getString("CHECKIN_MANAGER_MULTIPLE_VIEWS_NOT_ALLOWED"));
          }
      }
  }

/**
 * Runs one whole check-in in three stages. Pre-processing happens outside any transaction; a
 * single server transaction then wraps checkinFilesImpl; last comes post-processing after a commit
 * or restoration after a rollback. Cached file values are backed up during pre-processing and
 * restored at the end, but only when the method gets past the transaction without throwing.
 */
protected void checkinFiles(CheckinRequestList requestList)
  {
    Server server = m_view.getServer();

    // Ping the server, this should make sure the connection doesn't die
    // out from under us.
    //
    if (server.hasInactivityTimeout())
      {
        Server.CmdPingServer pingCommand = new Server.CmdPingServer();
        pingCommand.execute(server.useConnection(), server.getSession().getID(), 0, 0);
      }

    // Keep the connection alive while the checkin runs.
    boolean keepAliveStatus = server.isKeepAliveEnabled();
    // Keep-alive is switched on only for servers with an inactivity timeout. It is turned off
    // again whenever it was off on entry, so the server ends in the state it had before the call:
    // by the first finally block below when pre-processing fails or ends the check-in early, when
    // a working file cannot be opened, and otherwise once the commit or rollback is done.
    if (server.hasInactivityTimeout() && !keepAliveStatus)
      {
        server.setKeepAlive(true);
      }

    Progress progress = getProgress();
    File[] fileArrayForCheckin;
    CheckinRequest[] requests;
    int n;
    // Set to true only when pre-processing reaches its end. The first finally block uses it to
    // tell an early exit or exception from success.
    boolean preProcessed = false;

    try
      {
        progress.init(requestList.getRequestCount(), Progress.Phase.PRE_PROCESSING);
        validateViews(requestList);
        fileArrayForCheckin = requestList.getFilesForCheckin();
        ViewMemberCollection files = new ViewMemberCollection();
        // Items to remove and to move, together with their parent folders, are gathered so their
        // cache is filled by one populate call.
        files.addAll(m_itemsToRemove.keySet(), false);
        files.addAll(m_foldersToRemove.keySet(), false);
        files.addAll(m_itemsToMove.keySet(), false);

        // Add Move and Delete parent folders to the ViewMember collection.  This will ensure
        // that the folder collection's ViewCache is set correctly.
        Object[] keys = m_itemsToRemove.keySet().toArray();
        for (int i = 0; i < keys.length; i++)
          {
            files.add(((Item)keys[i]).getParentFolder(), false);
          }

        keys = m_foldersToRemove.keySet().toArray();
        for (int i = 0; i < keys.length; i++)
          {
            files.add(((Item)keys[i]).getParentFolder(), false);
          }

        keys = m_itemsToMove.keySet().toArray();
        for (int i = 0; i < keys.length; i++)
          {
            files.add(((Item)keys[i]).getParentFolder(), false);
          }

        files.getCache().populate(null);

        files = new ViewMemberCollection();  // a separate collection for the files being checked in

        files.addAll(fileArrayForCheckin, false);

        // Only the property names from getFilePropertiesForCheckin are preloaded for the files
        // being checked in.
        String[] propertiesForCheckin = getFilePropertiesForCheckin();
        Property[] properties = server.getTypes().FILE.propertiesForNames(propertiesForCheckin);
        files.getCache().populate(new PropertyCollection(properties));

        com.cylavan.Type fileType = server.getTypes().FILE;
        for (int i = 0; i < fileArrayForCheckin.length; i++)
          {
            File file = fileArrayForCheckin[i];
            // Pairs with restoreCachedValues(true) at the end of the method, which puts these
            // values back after the server work.
            file.backupCachedValues();
            Integer lockID = (Integer)file.getDefaultValue(fileType.getProperties().find("ExclusiveLocker"));

            // A locker ID of -1, or none at all, means the file has no exclusive locker. For any
            // other ID, getMyUserName is called with it before content is read.
            if (lockID != null && lockID.intValue() != -1)
              {
                file.getMyUserName((lockID != null ? lockID.intValue() : -1));
              }
          }

        // Requests are backed up before checkinContents sets content and revisions on them. On
        // rollback, each request's rollback() is called.
        requestList.backupRequests();

        CheckoutManager.populateWorkingFolderProperty(files.toArray());

        // When checkinContents stops early, every request gets one ongoing event so listeners see
        // its final state. The method then returns with no transaction started, and the finally
        // block restores keep-alive.
        if (checkinContents(requestList) == false)
          {
            m_bRunning = false;
            CheckinRequest[] pending = requestList.getRequestArray();
            for (int i = 0; i < pending.length; i++)
              {
                // sendOngoingEvent reads m_currentRequest, so the request is made current first.
                // With no listeners registered, it does nothing.
                setCurrentRequest(pending[i]);
                sendOngoingEvent();
              }
            return;
          }

        requests = requestList.getRequestArray();
        n = requests.length;
        progress.setCheckinPhase(Progress.Phase.PRE_PROCESSING, n);
        CheckinRequest r = null;
        int i = 0;
        // Every request, skipped or not, gets status 8 with phase 16 here. Only unskipped ones are
        // checked for labels.
        int status = 8;
        Hashtable labelsAndRequests = new Hashtable();

        for (i = 0; i < n; i++)
          {
            r = requests[i];
            requestList.setRequestStatus(r, status, 16, null);

            if (!r.getOptions().isFileSkipped())
              {
                // Groups non-new requests by their revision label when their options attach new
                // labels only. markPreviouslyLabeledRequests then runs one query per label.
                checkForLabelsToBeTested(r, labelsAndRequests);
                progress.incrementProgress(8);

                // A cancel during this loop returns before any transaction exists. The finally
                // block still restores keep-alive.
                if (isCanceled())
                  {
                    m_bRunning = false;
                    return;
                  }
              }
          }

        markPreviouslyLabeledRequests(labelsAndRequests);

        // Reset so that a rollback restores only the folders created in this run.
        m_newFolders = new Hashtable();

        // Property definitions for the change package, change and trace types are fetched before
        // the transaction; the results are not kept here.
        m_view.getServer().getTypes().CHANGE_PACKAGE.getProperties();
        m_view.getServer().getTypes().CHANGE.getProperties();
        m_view.getServer().getTypes().TRACE.getProperties();
        View view = m_view;
        // For a reference view that has a parent view, change packages and traces are read from
        // the parent view.
        if (view.isReference() && view.getParentView() != null)
          {
            view = m_view.getParentView();
          }
        if (view.isAccessible())
          {
            view.getChangePackages().getViewMember("");   // loads the whole change package collection
            view.getTraces();
          }
        preProcessed = true;
      }
    finally
      {
        // Runs when pre-processing fails or returns early. Without it, a keep-alive turned on above
        // would stay on for the rest of the server session.
        if (!keepAliveStatus && !preProcessed)
          {
            server.setKeepAlive(false);
          }
      }

    CheckinRequest r = null;

    // Runs after the first try block, so keep-alive was not reset there. An unopenable working
    // file therefore resets keep-alive itself before throwing, and nothing has been sent by then.
    // Moved items and stream-based requests skip this check.
    for (int i = 0; i < n; i++)
      {
        r = requests[i];
        if (!m_itemsToMove.containsKey(r.getFile()) && r.getCheckinFromStream() == null)
          {
            // Make sure the working file can be opened.
            try
              {
                // Opening and closing the stream only proves that the file can be read; the
                // content itself was read in checkinContents.
                new FileInputStream(r.getResolvedFile()).close();
                r.checkIfBinaryOrUnicode();
              }
            catch (IOException e)
              {
                if (!keepAliveStatus)
                  {
                    server.setKeepAlive(false);
                  }
                throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.getMessage(), e);
              }
          }
      }

    boolean inTransaction = false;
    boolean mustCommit = false;
    // The view session is requested before the transaction; the returned session is not kept here.
    server.getViewSession(m_view);
    // A change package set earlier through setChangePackage is reused; otherwise a new one is
    // created for the view.
    ChangePackage cpDB = (m_cp != null) ? m_cp : m_view.newChangePackage();

    // A name given through setName is used as is. Otherwise getCPName keeps only the timestamp
    // text before its last '.', so repeated calls give the same name until that text changes. The
    // loop yields and retries until no change package of that name exists.
    String name = getCPName();
    if (m_changePackageName != null)
      name = m_changePackageName;
    else
      while (m_view.getChangePackages().getViewMember(name) != null)
        {
          Thread.yield();
          name = getCPName();
        }

    cpDB.setName(name);

    cpDB.setSessionType(ChangePackage.SessionType.CHECKIN);
    cpDB.setSourceView(m_view);
    cpDB.setTargetView(m_view);
    // Responsibility is set to the command user. COMMITTED_IN_BUILD is set to the ID of
    // Label.NEXT_BUILD.
    ViewMember.Type.ResponsibilityProperty prop  = cpDB.getProperties().RESPONSIBILITY;
    m_userID = server.getCommandUser();
    cpDB.setIntegerValue(prop, m_userID);
    cpDB.setIntegerValue(cpDB.getProperties().COMMITTED_IN_BUILD, Label.NEXT_BUILD.getID());
    // m_cp is assigned before the transaction because ensureParentFolderExists and
    // CmdBulkFileUpdate.pop add changes to it during checkinFilesImpl.
    m_cp = cpDB;

    try
      {
        // Applies when the server supports release-13 features, has a STORY type, and the process
        // item is a Task. Trace source, target and type, and task and story status, are then
        // preloaded before the transaction opens.
        if (server.getSupportedFeatures().supportsReleaseThirteenZeroFeatures() && server.getTypes().STORY != null && (getOptions().getProcessItem() instanceof Task))
          {
            Task.Type taskType = server.getTypes().TASK;
            Story.Type storyType = server.getTypes().STORY;
            Trace.Type.PropertyCollection properties = (Trace.Type.PropertyCollection)server.getTypes().TRACE.getProperties();
            TraceCollection traces = getView().getTraces();

            PropertyCollection preloadProps = new PropertyCollection();
            preloadProps.add(properties.SOURCE);
            preloadProps.add(properties.TARGET);
            preloadProps.add(properties.TRACE_TYPE);
            traces.getCache().populate(preloadProps);

            Task.Type.PropertyCollection taskProperties = (Task.Type.PropertyCollection)taskType.getProperties();
            ViewMemberCollection tasks = getView().getViewMembers(taskType);
            preloadProps = new PropertyCollection();
            preloadProps.add(taskProperties.STATUS);
            tasks.getCache().populate(preloadProps);

            Story.Type.PropertyCollection storyProperties = (Story.Type.PropertyCollection)storyType.getProperties();
            tasks = getView().getViewMembers(storyType);
            preloadProps = new PropertyCollection();
            preloadProps.add(storyProperties.STATUS);
            tasks.getCache().populate(preloadProps);
          }

        // From here on the finally block rolls back unless mustCommit has become true.
        server.beginTransaction();
        inTransaction = true;
        progress.m_isInTransaction = true;
        try
          {
            // mustCommit depends only on the cancel flag after checkinFilesImpl returns. Any
            // exception leaves it false, so the finally block rolls back and the exception
            // propagates.
            checkinFilesImpl(requestList, true); // atomic checkin
            if (isCanceled())
              {
                mustCommit = false;
              }
            else
              {
                mustCommit = true;
              }
          }
        catch (RuntimeException e)
          {
            throw e;
          }
      }
    catch (IllegalStateException ise)
      {
        throw ise;
      }
    finally
      {
        // Cleared in every outcome: commit, rollback or a propagating exception.
        m_bRunning = false;

        if (mustCommit)
          {
            // atomic transaction was successful
            server.commitTransaction();
            progress.m_isInTransaction = false;
            // Runs after commitTransaction, outside the transaction. It attaches the session
            // document, which needs the change package's commit transaction.
            updateChangePackage();
            progress = getProgress();
            progress.setCheckinPhase(Progress.Phase.POST_PROCESSING, n);
            File file = null;
            // Cleared so keyword expansion loads the accessible views at most once for this
            // post-processing pass; it is cleared again afterward.
            m_accessibleViews = null;

            for (int j = 0; j < n; j++)
              {
                r = requests[j];
                file = r.getFile();

                progress.setCurrentCylaVanItem(file);
                progress.setCurrentWorkingFile(r.getResolvedFile());

                // For each unskipped request, keywords are expanded into the working file, the
                // working file is made read-only or deleted as the options say, and the file is
                // added to its folder with events fired. An IOException skips the remaining steps
                // for that request, yet it is still counted and marked as checked in.
                if (!r.getOptions().isFileSkipped())
                  {
                    try
                      {
                        File.Keyword[] keywords = expandKeywords(r);
                        r.setCheckInResult(new File.CheckInResult(keywords));
                        deleteWorkingFiles(r);
                        processRequestAfterTransaction(r);
                      }
                    catch (IOException e)
                      {
                      }

                    progress.incrementProgress(1);
                    requestList.setRequestStatus(r, 1, 16, null);
                  }
              }

            m_accessibleViews = null;
          }
        else  // rollback
          {
            if (inTransaction)
              {
                server.rollbackTransaction();
                progress.m_isInTransaction = false;
                // Cleared so getChangePackage returns null after a rollback.
                m_cp = null;

                // restore the new folders to their state before the transaction
                Object[] keys = m_newFolders.keySet().toArray();
                Folder dbFolder;
                Folder newFolder;
                for (int i = 0; i < keys.length; i++)
                  {
                    newFolder = (Folder)keys[i];
                    dbFolder = (Folder)m_newFolders.get(newFolder);
                    // Copies each pre-creation snapshot back into its live folder, undoing the
                    // changes ensureParentFolderExists made.
                    newFolder.copyInto(dbFolder, 0);
                  }

                progress = getProgress();
                // The abort phase counts every request plus each process item and change request
                // to undo. For example, 3 requests, 1 process item and 2 change requests give 6
                // units of work.
                int n2 = requestList.getRequestCount() + m_processItemsToMarkComplete.size() + m_changeRequestsToMarkFixed.size();
                progress.setCheckinPhase(Progress.Phase.ABORTING_CHANGES, n2);
                Item processItem = null;
                keys = m_processItemsToMarkComplete.keySet().toArray();
                for (int i = 0; i < keys.length; i++)
                  {
                    processItem = (Item)m_processItemsToMarkComplete.get(keys[i]);
                    progress.setCurrentCylaVanItem(processItem);
                    progress.incrementProgress(2);

                    // The values of the map are the live items recorded by handleProcessItem; the
                    // keys are copies.
                    processItem.discard();
                  }

                ChangeRequest changeRequest = null;
                keys = m_changeRequestsToMarkFixed.keySet().toArray();
                for (int i = 0; i < keys.length; i++)
                  {
                    changeRequest = (ChangeRequest)m_changeRequestsToMarkFixed.get(keys[i]);
                    progress.setCurrentCylaVanItem(changeRequest);
                    progress.incrementProgress(2);

                    changeRequest.discard();
                  }

                for (int i = 0; i < n; i++)
                  {
                    // Every request is rolled back and set to status 2, phase 128, with the last
                    // listener-reported error. That error may be null.
                    requests[i].rollback();
                    progress.setCurrentCylaVanItem(requests[i].getFile());
                    progress.setCurrentWorkingFile(requests[i].getResolvedFile());
                    progress.incrementProgress(2);

                    setRequestStatus(requestList, requests[i], 2, 128, getLastErrorAsException());
                  }
              }
          }

        // Follows the same rule as the first finally block: keep-alive ends in the state it had on
        // entry.
        if (!keepAliveStatus)
          {
            server.setKeepAlive(false);
          }
      }
    m_newFolders = new Hashtable();
    progress.stopClock();

    // Reached only when no exception propagates. It restores the cached values backed up during
    // pre-processing and clears the file properties.
    for (int i = 0; i < fileArrayForCheckin.length; i++)
      {
        File file = fileArrayForCheckin[i];
        file.restoreCachedValues(true);
        file.clearFileProperties();
      }
  }

/**
 * Passes the status to the request list. When the list says stop, or the manager is canceled, one
 * unit is counted on the progress as skipped (status 4). Callers stop their loop on false.
 */
boolean setRequestStatus(CheckinRequestList requestList, CheckinRequest request, int status, int phase, Exception e)
  {
    boolean fContinue = requestList.setRequestStatus(request, status, phase, e);

    if (!fContinue || isCanceled())
      {
        getProgress().incrementProgress(4);
      }

    return fContinue;
  }

/**
 * Server work inside the transaction, in order: new parent folders, moves, then each request's add
 * or checkin command (queued into one bulk command when atomic). Then come the bulk send, marking
 * process items and change requests, folder and item removal, move snapshots, new queued folders
 * and dirty item updates, and last the change package. Cancel is checked between stages and
 * returns at once, leaving the rollback to the caller.
 */
protected void checkinFilesImpl(CheckinRequestList requestList, boolean atomic)
  {
    View        view            = getView();
    Server      server          = view.getServer();
    // isSupported returns true for any server, so bulk equals atomic here.
    boolean       bulk              = atomic && CmdBulkFileUpdate.isSupported(server);

    CmdBulkFileUpdate updateCommand = (bulk ? new CmdBulkFileUpdate(this) : null);
    int   i               = 0;
    CheckinRequest    r               = null;

    // Pre-create all parent folders, etc., that are new.
    createParentFolders(requestList);

    // Moves run after createParentFolders, so a new target folder already exists on the server.
    Object[] keys = m_itemsToMove.keySet().toArray();
    for (i = 0; i < keys.length; i++)
      {
        Item item = (Item)keys[i];
        item.moveTo((Folder)m_itemsToMove.get(item));
      }

    // checkinFiles clears m_bRunning in its finally block. Clearing m_bCanceled here drops any
    // cancel raised before this point.
    m_bRunning  = true;
    m_bCanceled = false;
    Progress progress = getProgress();
    progress.setCheckinPhase(Progress.Phase.COMMITTING_CHANGES, requestList.getRequestCount());
    CheckinRequest[] requests  = requestList.getRequestArray();
    int     n         = requests.length;
    Vector  bulkCheckinRequests  = new Vector();

    // Reset for each run; handleProcessItem fills these maps, copy to live item, as each request
    // finishes.
    m_processItemsToMarkComplete = new Hashtable();
    m_changeRequestsToMarkFixed = new Hashtable();
    m_accessibleViews = null;

    for (i = 0; i < n; i++)
      {
        r = requests[i];
        setCurrentRequest(r);
        progress.setCurrentCylaVanItem(r.getFile());
        progress.setCurrentWorkingFile(r.getResolvedFile());

        try
          {
            // A false return ends an atomic run at once, while a non-atomic run just moves on to
            // the next request.
            if (!setRequestStatus(requestList, r, 8, 16, null))
              {
                if (atomic)
                  {
                    return;
                  }
                else
                  {
                    continue;
                  }
              }

            // Skipped requests get status 4 and are not marked processed.
            if (r.getOptions().isFileSkipped())
              {
                setRequestStatus(requestList, r, 4, 16, null);
                continue;
              }

            // The file gets its own dirty copy of its cached data before its command is built.
            computeBinary(r, r.getFile(), atomic);

            // The checkin result is null for atomic runs; post-processing in checkinFiles sets the
            // real result after the commit.
            if (r.isAdd())
              {
                this.add(r, atomic, updateCommand);
              }
            else
              {
                r.setCheckInResult(this.checkin(r, atomic, updateCommand));
              }

            // Without a bulk command each request is finished right away. With one, requests are
            // only collected here, and CmdBulkFileUpdate.pop finishes each request after the bulk
            // command runs.
            if (updateCommand == null)
              {
                processRequestAfterCheckin(r);

                // Non-atomic runs have no later post-processing pass, so working files and events
                // are handled here. Failures while deleting working files are ignored.
                if (!atomic)
                  {
                    try
                      {
                        deleteWorkingFiles(r);
                      }
                    catch (Exception e)
                      {
                      }

                    processRequestAfterTransaction(r);
                  }
              }
            else
              {
                if (isCanceled())
                  {
                    return;
                  }
                bulkCheckinRequests.add(r);
              }

            // Only non-atomic requests get status 1 here; atomic ones get it in checkinFiles after
            // the commit.
            if (!atomic)
              {
                if (!setRequestStatus(requestList, r, 1, 16, null))
                  {
                    break;
                  }
              }

            // In atomic runs progress is counted with status 8, which moves only the phase units.
            // Non-atomic runs count the file as checked in.
            if (atomic)
              {
                progress.incrementProgress(8);
              }
            else
              {
                progress.incrementProgress(1);
              }
          }
        catch (ConnectionException ce)
          {
            // A ConnectionException is recorded with phase 128, and an IOException further down
            // with phase 64. Both set status 2, and processing goes on unless the list says stop.
            // Other runtime exceptions propagate to checkinFiles, which rolls back.
            if (!setRequestStatus(requestList, r, 2, 128, ce))
              {
                if (atomic)
                  {
                    return;
                  }
                else
                  {
                    break;
                  }
              }
          }
        catch (IOException ioe)
          {
            if (!setRequestStatus(requestList, r, 2, 64, ioe))
              {
                if (atomic)
                  {
                    return;
                  }
                else
                  {
                    break;
                  }
              }
          }

        // Requests whose error was recorded in a catch block above, with processing going on, are
        // still marked processed.
        r.setProcessed(true);
      }

    if (isCanceled())
      {
        return;
      }

    // One server call covers all collected commands. bulkCheckin does nothing without a bulk
    // command or with no collected requests.
    bulkCheckin(updateCommand, view, bulkCheckinRequests.toArray());

    if (isCanceled())
      {
        return;
      }

    // Each queued process item, then each change request, goes through markProcessItemComplete,
    // which sets a closed status and saves the item.
    markProcessItemsComplete(m_processItemsToMarkComplete);

    if (isCanceled())
      {
        return;
      }

    markProcessItemsComplete(m_changeRequestsToMarkFixed);

    Item folder = null;
    // Ends up holding removed folders and removed items, each as a pre-removal copy mapped to the
    // live item. createChangePackage records them as 9915 changes.
    Hashtable deletedFolders = new Hashtable();
    keys = m_foldersToRemove.keySet().toArray();
    for (i = 0; i < keys.length; i++)
      {
        if (isCanceled())
          {
            return;
          }

        folder = (Folder)keys[i];
        Folder copy = (Folder)folder.copyItem(1);
        deletedFolders.put(copy, folder);
      }

    // removefolders keeps only the folders with no queued ancestor. A folder that is already
    // deleted, or sits under a deleted folder, is not removed again.
    keys = this.removefolders(m_foldersToRemove);
    for (i = 0; i < keys.length; i++)
      {
        if (isCanceled())
          {
            return;
          }

        folder = (Folder)keys[i];
        if (!CheckinManager.isDeleted((Folder)folder))
          folder.remove();
      }

    for (i = 0, keys = m_itemsToRemove.keySet().toArray(); i < keys.length; i++)
      {
        if (isCanceled())
          {
            return;
          }

        Item item = (Item)keys[i];
        Item copy = item.copyItem(1);
        // An item that is already deleted, or has a deleted ancestor, is not removed again, but
        // its copy still goes into deletedFolders and so is still recorded.
        if (!CheckinManager.isDeleted(item))
          item.remove();
        deletedFolders.put(copy, item);
      }

    Hashtable folderCopies = new Hashtable();

    for (i = 0, keys = m_itemsToMove.keySet().toArray(); i < keys.length; i++)
      {
        if (isCanceled())
          {
            return;
          }

        // The copy is taken now, after moveTo ran at the start of this method; createChangePackage
        // records each copy and live item as a 9950 change.
        Item filefolder = (Item)keys[i];
        folderCopies.put(filefolder.copyItem(1), filefolder);

      }

    // Folders queued by checkin(folder, -2) are created here. markExistingFolders first gives each
    // queued new folder the VMID of a folder already created in this run with the same path.
    keys = m_foldersToCheckin.keySet().toArray();
    for (i = 0; i < keys.length; i++)
      {
        folder = (Folder)keys[i];
        if (folder.isNew())
          {
            markExistingFolders();
            ensureParentFolderExists((Folder)folder);
          }
      }

    Hashtable moved = new Hashtable();

    // For each dirty queued item, a copy made before update() becomes the change source. For
    // files, a second pre-update copy replaces the map value, so commit can compare old and new
    // names and rename the local file.
    for (i = 0, keys = this.m_itemsToUpdate.keySet().toArray(); i < keys.length; i++)
      {
        Item updateItem = (Item)keys[i];
        if (updateItem.isDirty())
          {
            Item data = updateItem.copyItem(1);
            Item files = updateItem.copyItem(1);
            updateItem.update();
            data.m_newData = null;

            moved.put(data, updateItem);
            // Updating a file also changes its cached data,
            // so a second copy is kept.
            if (updateItem instanceof File)
              {
                files.m_newData = null;
                this.m_itemsToUpdate.put(updateItem, files);
              }
          }
      }

    // A change package is always created when any process item is being marked complete. Otherwise
    // the project's override decides, and with no override the server's canCreateChangePackage
    // does.
    boolean createCP = (m_processItemsToMarkComplete.size() > 0);
    if (createCP == false)
      {
        Boolean overrideCheckinCP = m_view.getProject().getCreateCheckinChangePackage();
        if (overrideCheckinCP == null)
          {
            createCP = m_view.getServer().canCreateChangePackage();
          }
        else
          {
            createCP = overrideCheckinCP;
          }
      }

    if (createCP)
      {
        createChangePackage(requests, deletedFolders, folderCopies, moved);
      }
  }

/**
 *
 * @param folders a hashtable of folders to remove
 * @return An array of the folders none of whose parents are also marked for removal
 */
private Object[] removefolders(Hashtable folders)
  {
    Vector newFolders = new Vector();

    //The keys in a Hashtable will never be null
    Folder[] keys = (Folder[])folders.keySet().toArray(new Folder[0]);
    // For example, with /a and /a/b both queued, /a/b has the queued ancestor /a, so only /a is
    // returned.
    for (int i = 0; i < keys.length; i++)
      {
        if (shouldDelete(keys[i], folders))
          {
            newFolders.add(keys[i]);
          }
      }

    return newFolders.toArray();
  }

private boolean shouldDelete(Folder folder, Hashtable folders)
  {
    // Walks every ancestor up to the root, not just the direct parent.
    Folder parent = folder.getParentFolder();
    while (parent != null)
      {
        if (folders.containsKey(parent))
          {
            return false;
          }
        parent = parent.getParentFolder();
      }
    return true;
  }

private void markExistingFolders()
  {
    // Each call walks all queued folders. For every new one, a folder created in this run with the
    // same path (a value in m_newFolders) gives it its VMID.
    Object[] keys = m_foldersToCheckin.keySet().toArray();
    Folder newI = null;
    Folder newJ = null;

    for (int i = 0; i < keys.length; i++)
      {
        newI = (Folder)keys[i];
        if (newI.isNew())
          {
            Object[] moveKeys = m_newFolders.keySet().toArray();
            for (int j = 0; j < moveKeys.length; j++)
              {
                newJ = (Folder)m_newFolders.get(moveKeys[j]);
                if (newI.getPath().equals(newJ.getPath()))
                  {
                    newI.setVMID(newJ.getVMID());
                  }
              }
          }
      }
  }

private static boolean isDeleted(Item i)
  {
    // True when the item itself, or any of its ancestors, is flagged deleted.
    Folder parent = i.getParentFolder();
    while (parent != null)
      {
        if (parent.isDeleted())
          {
            return true;
          }

        parent = parent.getParentFolder();
      }
    return i.isDeleted();
  }

private String getCPName()
  {
    // ':' and '/' become '-', 'T' becomes '@', and everything from the last '.' onward is replaced
    // by 'Z'. For example, a time part 12:30:45.678 becomes 12-30-45Z.
    String timeStamp = DateTime.now().toISO8601String();
    timeStamp = timeStamp.replace(':', '-');
    timeStamp = timeStamp.replace('/', '-');
    timeStamp = timeStamp.replace('T', '@');
    int index = timeStamp.lastIndexOf('.');
    timeStamp = timeStamp.substring(0, index) + 'Z';
    return Res.formatKey("CHECKIN_CHANGE_PACKAGE_FMT", new Object[] { timeStamp });
  }

/**
 * Records the run's changes on m_cp. 1700 changes cover process items and change requests of this
 * view, 9915 removals, 9950 moves, 9960 updates, and 9965 the process item when it is not being
 * marked complete. It then builds the description, saves the package and links a trace to the
 * process item.
 */
private void createChangePackage(CheckinRequest[] requests, Hashtable folders, Hashtable folderCopies, Hashtable moved)
  {
    ChangePackage cpDB = m_cp;
    Item file = null;
    Object[] keys;
    Item processItem;

    keys = m_processItemsToMarkComplete.keySet().toArray();
    for (int j = 0; j < keys.length; j++)
      {
        file = (Item)keys[j];
        // Process items from other views are still marked complete but get no change record.
        if (file.getView().getID() == this.getView().getID())
          {
            cpDB.addChange(new Change(cpDB, file, (Item)m_processItemsToMarkComplete.get(file), 1700));
            m_checkinChanges.add(new ChangeSession.CheckinChange(file, (Item)m_processItemsToMarkComplete.get(file), (Item.Type)file.getType(), 1700));
          }
      }

    ChangeRequest ccr = null;
    keys = m_changeRequestsToMarkFixed.keySet().toArray();
    for (int j = 0; j < keys.length; j++)
      {
        ccr = (ChangeRequest)keys[j];
        if (ccr.getView().getID() == this.getView().getID())
          {
            cpDB.addChange(new Change(cpDB, ccr, (ChangeRequest)m_changeRequestsToMarkFixed.get(ccr), 1700));
            m_checkinChanges.add(new ChangeSession.CheckinChange(ccr, (Item)m_changeRequestsToMarkFixed.get(ccr), (ChangeRequest.Type)ccr.getType(), 1700));
          }
      }

    keys = folders.keySet().toArray();
    for (int j = 0; j < keys.length; j++)
      {
        file = (Item)keys[j];
        cpDB.addChange(new Change(cpDB, file, (Item)folders.get(file), 9915));
        m_checkinChanges.add(new ChangeSession.CheckinChange(file, (Item)folders.get(file), (Item.Type)file.getType(), 9915));
        // m_description gathers display names, each followed by the comma separator.
        // CmdBulkFileUpdate.pop has already appended the checked-in files' names during
        // bulkCheckin.
        m_description += file.getDisplayName() + Res.getString("COMMA_SEPARATOR");
      }

    keys = folderCopies.keySet().toArray();
    for (int k = 0; k < keys.length; k++)
      {
        file = (Item)keys[k];
        cpDB.addChange(new Change(cpDB, file, (Item)folderCopies.get(file), 9950));
        m_checkinChanges.add(new ChangeSession.CheckinChange(file, (Item)folderCopies.get(file), (Item.Type)file.getType(), 9950));
        m_description += file.getDisplayName() + Res.getString("COMMA_SEPARATOR");
      }

    keys = moved.keySet().toArray();
    for (int k = 0; k < keys.length; k++)
      {
        file = (Item)keys[k];
        cpDB.addChange(new Change(cpDB, file, (Item)moved.get(file), 9960));
        m_checkinChanges.add(new ChangeSession.CheckinChange(file, (Item)moved.get(file), (Item.Type)file.getType(), 9960));
        m_description += file.getDisplayName() + Res.getString("COMMA_SEPARATOR");
      }

    processItem = getOptions().getProcessItem();
    // The process item gets a 9965 change only when it is not being marked complete and belongs to
    // this view.
    if (processItem != null && !(m_checkinOptions.getMarkProcessItemComplete()) && processItem.getView().getID() == this.getView().getID())
      {
        cpDB.addChange(new Change(cpDB, processItem, processItem, 9965));
        m_checkinChanges.add(new ChangeSession.CheckinChange(processItem, processItem, (Item.Type)processItem.getType(), 9965));
      }

    // The text is an optional process item line, then an optional revision label line, then the
    // description format filled with m_description.
    String holder = "";
    if (getOptions().getProcessItem() != null)
      {
        holder = Res.formatKey("CHECKIN_CP_PROCESS_ITEM_FMT", new Object[] { getOptions().getProcessItem().getDisplayName(), Platform.getEOL() });
      }

    if (getOptions().getRevisionLabel() != null)
      {
        holder += Res.formatKey("CHECKIN_CP_REVISION_LABEL_FMT", new Object[] { getOptions().getRevisionLabel().getDisplayName(), Platform.getEOL() });
      }

    holder += Res.formatKey("CHECKIN_CP_DESCRIPTION_FMT", new Object[] { m_description });
    // A text longer than 20000 characters is cut to its first 19950.
    if (holder.length() > 20000)
      holder = holder.substring(0, 19950);
    // m_description is the initial empty literal only when no names were appended, and in that
    // case no description is set.
    if (m_description != "")
      cpDB.setDescription(holder);
    cpDB.setComment(getOptions().getCheckinReason());

    cpDB.update();
    m_cp = cpDB;
    // The LINKING phase is sized by the number of recorded changes.
    this.getProgress().setCheckinPhase(Progress.Phase.LINKING, m_checkinChanges.size());
    processItem = getOptions().getProcessItem();
    if (processItem != null)
      {
        // The trace runs from the change package to the process item. Its trace type is set only
        // on servers that support release-12 features.
        Trace trace = new Trace(m_cp.getView());
        trace.setSource(m_cp);
        if (m_view.getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
          {
            trace.setTraceType(Trace.TraceType.PROCESS_ITEM);
          }
        trace.setTarget(processItem);
        trace.update();
      }
  }

private void updateChangePackage()
  {
    // Does nothing until the change package has a commit transaction, as it does after
    // commitTransaction in checkinFiles.
    if (m_cp == null || m_cp.getCommitTransaction() == null)
      {
        return;
      }

    Session changeDoc = new Session(MergeType.COMPARE, m_view, m_view);
    // The checkin changes are attached to the change package as a read-only session document.
    changeDoc.setCheckinChanges(m_cp, m_checkinChanges.toArray());
    changeDoc.setReadOnly(true);
    // The session is saved to a temporary .vcmx file and attached as binary content named after
    // the change package. The temp file is deleted and the session removed in every outcome, and
    // an IOException becomes a runtime exception.
    String filename = m_cp.getName() + ".vcmx";
    java.io.File tempFile = null;
    try
      {
        tempFile = java.io.File.createTempFile("session", ".vcmx");
        changeDoc.saveTo(tempFile, true);
        Content content = Content.fromFile(tempFile, Content.Type.BINARY, filename);
        m_cp.setComment(getOptions().getCheckinReason());
        m_cp.setAttachments(new Content[] { content });
        m_cp.update();
      }
    catch (IOException e)
      {
        throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.getMessage());
      }
    finally
      {
        if (tempFile != null)
          {
            tempFile.delete();
          }
        changeDoc.remove();
      }

    // commit creates a new vector for the next run.
    m_checkinChanges = null;
  }

// Marks the cached data dirty and gives the file its own copy of it.
private void computeBinary(CheckinRequest request, File file, boolean isBulk) throws IOException
  {
    ViewMember.ViewMember_Data data = (ViewMember.ViewMember_Data)file.getCachedObject();
    data.setDirty(true);
    file.setCachedObject((ViewMember.ViewMember_Data)data.copy());
  }

private void bulkCheckin(CmdBulkFileUpdate updateCommand, View view, Object[] requests)
  {
    if (isCanceled())
      {
        return;
      }

    if (updateCommand != null && requests.length > 0)
      {
        Server server = view.getServer();
        // The command is routed by the file type's class ID. CmdBulkFileUpdate.push writes the
        // count and each queued command, and pop finishes each request.
        updateCommand.execute(server.useConnection(), server.getSession().getID(), server.getViewSession(view).getID(), server.getTypes().FILE.getClassID());
      }
  }

private void processRequestAfterCheckin(CheckinRequest request)
  {
    // Called directly in non-bulk mode and from CmdBulkFileUpdate.pop in bulk mode. It marks the
    // file clean and queues its process item and change requests.
    request.getFile().markClean();
    handleProcessItem(request);
  }

private void processRequestAfterTransaction(CheckinRequest request)
  {
    // After the transaction, a newly added file is added to its parent folder through the server,
    // and item events are sent.
    File file = request.getFile();
    if (request.isAdd())
      {
        file.getServer().folderAddItem(file.getParentFolder(), file);
      }

    triggerEvents(request);
  }

private void checkForLabelsToBeTested(CheckinRequest request, Hashtable labelsAndRequests)
  {
    // New files are skipped because no label can be attached to them yet.
    if (request.getFile().isNew())
      {
        return;  // new item so no labels yet
      }

    CheckinOptions options = request.getOptions();
    if (options.getAttachNewLabelsOnly())
      {
        Label label = options.getRevisionLabel();
        if (label != null)
          {
            Vector requests = (Vector)labelsAndRequests.get(label);
            if (requests == null)
              {
                requests = new Vector();
                labelsAndRequests.put(label, requests);
              }
            requests.addElement(request);
          }
      }
  }

private void markPreviouslyLabeledRequests(Hashtable labelsAndRequests)
  {
    // Runs one label query per label over the files grouped with it. For example, if label L
    // groups A, B and C and the query returns A, only A is marked labeled, so getRevisionLabelID
    // attaches L to B and C but not to A.
    Object[] keys = labelsAndRequests.keySet().toArray();
    Label label = null;
    for (int i = 0; i < keys.length; i++)
      {
        label = (Label)keys[i];
        Vector requests = (Vector)labelsAndRequests.get(label);
        CheckinRequest[] checkinArray = (CheckinRequest[])requests.toArray(new CheckinRequest[0]);
        File[] filesToCheck = new File[checkinArray.length];
        for (int j = 0; j < filesToCheck.length; j++)
          {
            filesToCheck[j] = checkinArray[j].getFile();
          }

        ViewMemberCollection labeledItems = label.getLabeledItems(new ViewMemberCollection(filesToCheck));
        if (labeledItems.size() > 0)
          {
            Hashtable itemIDsOfLabeledItems = new Hashtable();
            File labeledItem = null;
            for (int j = 0; j < labeledItems.size(); j++)
              {
                labeledItem = (File)labeledItems.get(j);
                int id = labeledItem.getItemID();
                itemIDsOfLabeledItems.put(new Integer(id), Boolean.TRUE);
              }
            Object[] filesToCheckIn = requests.toArray();
            CheckinRequest request = null;
            for (int j = 0; j < filesToCheckIn.length; j++)
              {
                request = (CheckinRequest)filesToCheckIn[j];
                if (itemIDsOfLabeledItems.get(new Integer(request.getFile().getItemID())) != null)
                  {
                    request.setLabeled(true);
                  }
              }
          }
      }
  }

private void handleProcessItem(CheckinRequest checkinRequest)
  {
    // Maps a fresh copy to the live item, so commit-time marking works on the live item while the
    // copy serves as the change source.
    CheckinOptions options = checkinRequest.getOptions();
    Item processItem = options.getProcessItem();
    if (processItem != null && options.getMarkProcessItemComplete())
      {
        m_processItemsToMarkComplete.put(processItem.copyItem(1), processItem);
      }

    ChangeRequest[] requests = options.getCRsToMarkFixed();
    if (requests != null)
      {
        ChangeRequest request = null;
        for (int j = 0; j < requests.length; j++)
          {
            request = requests[j];
            m_changeRequestsToMarkFixed.put(request.copyItem(1), request);
          }
      }
  }

private void triggerEvents(CheckinRequest request)
  {
    File file = request.getFile();

    // With no notifier for the file type, no event is sent.
    ItemEventNotifier notifier = getView().getItemNotifier(file.getType(), false);
    if (notifier != null)
      {
        if (request.isAdd())
          {
            notifier.onItemAdded(file);
          }
        else
          {
            // For a changed file, a copy carrying the request's original cached data stands for
            // the old state.
            Item l = file.copyItem(1);
            l.setCachedObject(request.getOriginalData());
            notifier.onItemChanged(l, file);
          }
      }
  }

private void deleteWorkingFiles(CheckinRequest request) throws IOException
  {
    CheckinOptions options = request.getOptions();
    File file = request.getFile();
    java.io.File currentFile = request.getResolvedFile();
    // With read-only marking on, an exclusively locked file is made writable and an unlocked one
    // read-only; other lock types are left as they are.
    if (currentFile != null && currentFile.exists() && options.getMarkUnlockedFilesReadOnly())
      {
        if (file.getMyLockType().getID() == ViewMember.LockType.EXCLUSIVE.getID())
          {
            Platform.setFileWritable(currentFile, true);
          }
        else if (file.getMyLockType().getID() == ViewMember.LockType.UNLOCKED.getID())
          {
            Platform.setFileWritable(currentFile, false);
          }
      }

    // The file is made writable before deletion so that a read-only working file can also be
    // deleted.
    if (request.getOptions().getDeleteWorkingFile())
      {
        currentFile = request.getResolvedFile();
        if (currentFile != null && currentFile.exists())
          {
            if (!Platform.getFileWritable(currentFile))
              {
                Platform.setFileWritable(currentFile, true);
              }
            currentFile.delete();
          }
      }
  }

private void markProcessItemsComplete(Hashtable completeRequests)
  {
    Object[] keys = completeRequests.keySet().toArray();

    for (int i = 0; i < keys.length; i++)
      {
        markProcessItemComplete((Item)completeRequests.get(keys[i]));
      }
  }

/**
 * A change request gets its responsibility set back to its enterer and is addressed in the next
 * build. A task gets today as its actual finish date.
 */
private void markProcessItemComplete(Item i)
  {
    if (i instanceof ChangeRequest)
      {
        ChangeRequest cRequest = (ChangeRequest)i;
        cRequest.setResponsibility(cRequest.getEnteredBy());
        cRequest.setAddressedIn(Label.NEXT_BUILD);
      }
    else if (i instanceof Task)
      {
        i.setDateValue(i.getType().getProperties().find("StTaskActualFinish"), Date.today());
      }

    EnumeratedProperty prop = ((Item.Type)i.getType()).getStatusProperty();
    if (prop != null)
      {
        EnumeratedValue[] values = prop.getAllValues();

        // Every enumerated value in a closed state is assigned in turn, so the last closed value
        // in getAllValues order is the one kept before update().
        for (int j = 0; j < values.length; j++)
          {
            if (values[j].isClosedState())
              {
                i.setValue(prop, values[j]);
              }
          }
      }
    i.update();
  }

/**
 * Call to queue a file for checkin with a copy of this manager's options.
 * @see #checkin(File,CheckinOptions)
 */
public void checkin(File file)
  {
    Assert.argNotNull(file, "CheckinManager::checkin");

    if (!file.getView().equals(m_view))
      {
        throw new IllegalArgumentException("CHECKIN_MANAGER_MULTIPLE_VIEWS_NOT_ALLOWED");
      }

    // Each file gets a fresh copy of the manager's current options. Queuing the same file again
    // replaces the entry, dropping any working file or stream set by checkinFrom.
    m_filesToCheckin.put(file, new CheckinOptions(getOptions()));
  }

public void checkinFrom(File file, InputStream inputStream)
  {
    Assert.argNotNull(file, "CheckinManager::checkinFrom");
    Assert.argNotNull(inputStream, "CheckinManager::checkinFrom");

    if (!file.getView().equals(m_view))
      {
        throw new IllegalArgumentException("CHECKIN_MANAGER_MULTIPLE_VIEWS_NOT_ALLOWED");
      }

    CheckinOptions opt = new CheckinOptions(getOptions());
    opt.setWorkingStream(inputStream);

    // Keyword expansion is turned off for new files that already have a character set and are
    // binary or Unicode.
    if (file.isNew() && file.hasValue(file.getProperties().CHARACTER_SET.getCacheIndex()) && (file.isBinary() || file.isUnicode()))
      {
        opt.setKeywordExpansionEnabled(false);
      }

    m_filesToCheckin.put(file, opt);
  }

public void checkin(File[] files)
  {
    // A null array or null elements are ignored. A file from another view throws, and the files
    // before it stay queued.
    if (files != null)
      {
        for (int i = 0; i < files.length; i++)
          {
            if (files[i] != null)
              {
                if (!files[i].getView().equals(m_view))
                  {
                    throw new IllegalArgumentException("CHECKIN_MANAGER_MULTIPLE_VIEWS_NOT_ALLOWED");
                  }
                m_filesToCheckin.put(files[i], new CheckinOptions(getOptions()));
              }
          }
      }
  }

/**
 * Equivalent to calling checkin(folder, 0): only the files directly in the folder.
 */
public void checkin(Folder folder)
  {
    // Depth 0 covers only the files directly in the folder.
    checkin(folder, 0);
  }

/***
 * Checkin all the files within this folder.
 *
 * @param folder The folder to checkin.
 * @param depth The number of subfolder levels to include; a negative depth includes
 *        all levels, and -2 on a new folder queues just the folder itself.
 */

public void checkin(Folder folder, int depth)
  {
    Assert.argNotNull(folder, "CheckinManager::checkin");

    if (!folder.getView().equals(m_view))
      {
        throw new IllegalArgumentException("CHECKIN_MANAGER_MULTIPLE_VIEWS_NOT_ALLOWED");
      }
    folder.verifyNotDisembodied();
    // Depth -2 on a new folder queues only the folder, for creation in checkinFilesImpl. On an
    // existing folder, -2 acts like any negative depth and collects all levels.
    if (-2 == depth && folder.isNew())
      {
        m_foldersToCheckin.put(folder, folder);
      }
    else
      {

        Vector filesToCommit = new Vector();
        build(filesToCommit, folder, depth);

        File[] tempFiles = (File[])filesToCommit.toArray(new File[filesToCommit.size()]);
        checkin(tempFiles);
      }
  }

private void build(Vector filesToCommit, Folder item, int depth)
  {
    // Files come first, then subfolders. A positive depth is lowered by one per level and a
    // negative one never reaches 0. For example, depth 1 collects the folder's files and the files
    // of its direct subfolders.
    if (item == null)
      {
        return;
      }
    ViewMemberCollection files = item.getItems(item.getServer().getTypes().FILE);
    int n = files.size();
    for (int i = 0; i < n; i++)
      {
        filesToCommit.add(files.get(i));
      }

    if (depth != 0)
      {
        if (depth > 0)
          {
            depth--;
          }

        Folder[] subfolders = item.getSubFolders();
        for (int i = 0, n_subfolders = subfolders.length; i < n_subfolders; i++)
          {
            build(filesToCommit, subfolders[i], depth);
          }
      }
  }

public void checkinFrom(File currentFile, java.io.File fileToCheckinFrom)
  {
    Assert.argNotNull(currentFile, "CheckinManager::checkinFrom");
    Assert.argNotNull(fileToCheckinFrom, "CheckinManager::checkinFrom");
    if (!currentFile.getView().equals(m_view))
      {
        throw new IllegalArgumentException("CHECKIN_MANAGER_MULTIPLE_VIEWS_NOT_ALLOWED");
      }

    // For a new file, the file type is taken from the file to check in from. An IOException
    // becomes a runtime exception.
    if (currentFile.isNew())
      {
        try
          {
            currentFile.setFileType(fileToCheckinFrom != null ? fileToCheckinFrom : new java.io.File(currentFile.getFullName()), true);
          }
        catch (IOException e)
          {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.getMessage(), e);
          }
      }

    CheckinOptions opt = new CheckinOptions(getOptions());
    opt.setWorkingFile(fileToCheckinFrom);

    m_filesToCheckin.put(currentFile, opt);
  }

public void checkin(File currentFile, CheckinOptions options)
  {
    Assert.argNotNull(currentFile, "CheckinManager::checkin");
    Assert.argNotNull(options, "CheckinManager::checkin");

    if (!currentFile.getView().equals(m_view))
      {
        throw new IllegalArgumentException("CHECKIN_MANAGER_MULTIPLE_VIEWS_NOT_ALLOWED");
      }

    // The caller's options replace the queued ones but take the working file and stream of the
    // earlier entry. A checkinFrom call followed by this call therefore keeps its source.
    CheckinOptions old = (CheckinOptions)m_filesToCheckin.get(currentFile);
    m_filesToCheckin.put(currentFile, options);
    if (old != null)
      {
        options.setWorkingFile(old.getWorkingFile());
        options.setWorkingStream(old.getWorkingStream());
      }
  }

public void update(Item item)
  {
    // Only dirty items are queued; a clean item is ignored without error.
    if (item.isDirty())
      {
        m_itemsToUpdate.put(item, item);
      }
  }

/**
 * Queue up for removal on the server.
 */
public void remove(Item item, boolean removeOnDisk)
  {
    Assert.argNotNull(item, "CheckinManager::remove");
    if (!item.getView().equals(m_view))
      {
        throw new IllegalArgumentException("CHECKIN_MANAGER_MULTIPLE_VIEWS_NOT_ALLOWED");
      }

    // A folder's whole contents are queued through removeFolder; other items go into
    // m_itemsToRemove with the removeOnDisk flag.
    if (item instanceof Folder)
      {
        removeFolder((Folder)item, removeOnDisk);
      }
    else
      {
        m_itemsToRemove.put(item, Variant.toBoolean(removeOnDisk));
      }
  }

private void removeFolder(Folder folder, boolean removeOnDisk)
  {
    Assert.argNotNull(folder, "CheckinManager::remove");
    if (!folder.getView().equals(m_view))
      {
        throw new IllegalArgumentException("CHECKIN_MANAGER_MULTIPLE_VIEWS_NOT_ALLOWED");
      }

    Item item = null;
    TypeCollection tColl = folder.getServer().getTypes();
    ViewMemberCollection memColl = null;
    com.cylavan.Type t = null;
    // Walks every item type except audit types. Subfolders are queued recursively and all other
    // items go into m_itemsToRemove, each with the same removeOnDisk flag.
    for (int i = 0; i < tColl.size(); i++)
      {
        t = (com.cylavan.Type)tColl.get(i);
        if (!(t instanceof Item.Type) || t instanceof Audit.Type)
          {
            continue;
          }
        memColl = folder.getItems((Item.Type)t);
        for (int j = 0; j < memColl.size(); j++)
          {
            item = (Item)memColl.get(j);
            if (item instanceof Folder)
              {
                removeFolder((Folder)item, removeOnDisk);
              }
            else
              {
                m_itemsToRemove.put(memColl.get(j), Variant.toBoolean(removeOnDisk));
              }
          }
      }

    m_foldersToRemove.put(folder, Variant.toBoolean(removeOnDisk));
  }

public void moveTo(Item item, Folder targetFolder, boolean fileThatExistsOnDisk)
  {
    Assert.argNotNull(item, "CheckinManager::moveTo");
    Assert.argNotNull(targetFolder, "CheckinManager::moveTo");

    if (!item.getView().equals(m_view))
      {
        throw new IllegalArgumentException("CHECKIN_MANAGER_MULTIPLE_VIEWS_NOT_ALLOWED");
      }

    if (!targetFolder.getView().equals(m_view))
      {
        throw new IllegalArgumentException("CHECKIN_MANAGER_MULTIPLE_VIEWS_NOT_ALLOWED");
      }

    // The target folder must differ from the item's current parent.
    Assert.argIsTrue(!targetFolder.equals(item.getParentFolder()), "CheckinManager::moveTo");

    // Files and folders also record whether commit should move their copy on disk.
    m_itemsToMove.put(item, targetFolder);
    if (item instanceof File)
      {
        m_filesToMove.put(item, Variant.toBoolean(fileThatExistsOnDisk));
      }
    if (item instanceof Folder)
      {
        m_foldersToMove.put(item, Variant.toBoolean(fileThatExistsOnDisk));
      }
  }

/**
 * Returns the number of commands this object is tracking at these very moment
 * that still need to be committed to the server.
 * @return The size.
 * @see #commit()
 */
public long size()
  {
    // Counts queued work across these six maps. m_filesToMove and m_foldersToMove are left out
    // because every entry there is also in m_itemsToMove.
    return
            m_filesToCheckin.size()
            + m_itemsToRemove.size()
            + m_foldersToRemove.size()
            + m_itemsToMove.size()
            + m_foldersToCheckin.size()
            + m_itemsToUpdate.size();
  }

public boolean canCommit()
  {
    // Returns false for the same reason and process-item conditions on which commit throws. It
    // also returns false when any queued file without force-checkin has smart status 0, 1, 2, 5 or
    // 6; an IOException while reading a status does not block the commit.
    if (size() == 0)
      {
        return false;
      }

    boolean allowCommit = true;

    // Evaluate each file being checked in, to determine if we have everything that we need to check in successfully.
    if (m_view.getProject().isForceCheckinReasonRequired() && m_checkinOptions.getCheckinReason().length() == 0)
      {
        return false;
      }

    if (m_view.getProject().isProcessItemRequired() && m_checkinOptions.getProcessItem() == null)
      {
        return false;
      }

    Object[] keys = m_filesToCheckin.keySet().toArray();
    ViewMemberCollection files = new ViewMemberCollection();
    files.addAll(keys, false);
    files.getCache().populate(new PropertyCollection(getView().getProject().getServer().getTypes().FILE.propertiesForNames(this.getFilePropertiesForCheckin())));
    for (int i = 0; i < keys.length; i++)
      {
        CheckinOptions options = (CheckinOptions)m_filesToCheckin.get(keys[i]);
        if (options == null || options.getForceCheckin())
          {
            continue;
          }

        File toCheck = (File)keys[i];
        try
          {
            File.Status status = toCheck.getSmartStatus();
            switch (status.getID())
              {
                case 0:
                case 1:
                case 2:
                case 5:
                case 6:
                  allowCommit = false;
                  break;
                default:
                  break;
              }

          }
        catch (IOException e)
          {
          }
      }

    return allowCommit;
  }

private String[] getFilePropertiesForCheckin()
  {
    // Used for the cache preload in canCommit and in checkinFiles.
    String[] properties = new String[] { "Name", "Charset", "EOL",
      "Modified", "Type", "ExclusiveLocker", "FileSize",
      "ContentVersion", "ModifiedTime", "DeletedTime",
      "DotNotation"
            };
    return properties;
  }

public void ignore(Item item)
  {
    // For a folder, every item beneath it and the folder itself are removed from the check-in,
    // remove and move queues. For any other item, all seven maps below are cleared for it.
    if (item instanceof Folder)
      {
        Vector itemsToIgnore = build((Folder)item, new Vector());
        for (int i = 0; i < itemsToIgnore.size(); i++)
          {
            m_filesToCheckin.remove(itemsToIgnore.get(i));
            m_itemsToRemove.remove(itemsToIgnore.get(i));
            m_foldersToRemove.remove(itemsToIgnore.get(i));
            m_itemsToMove.remove(itemsToIgnore.get(i));
          }
      }
    else
      {
        m_filesToCheckin.remove(item);
        m_itemsToRemove.remove(item);
        m_foldersToRemove.remove(item);
        m_itemsToMove.remove(item);
        m_filesToMove.remove(item);
        m_foldersToMove.remove(item);
        m_itemsToUpdate.remove(item);
      }
  }

private Vector build(Folder parent, Vector vector)
  {
    Item item = null;
    ViewMemberCollection items = null;
    com.cylavan.Type type = null;
    TypeCollection types = parent.getServer().getTypes();
    for (int i = 0; i < types.size(); i++)
      {
        type = (com.cylavan.Type)types.get(i);
        if (type instanceof Item.Type)
          {
            items = parent.getItems((Item.Type)type);
            for (int j = 0; j < items.size(); j++)
              {
                item = (Item)items.get(j);
                if (item instanceof Folder)
                  {
                    build((Folder)item, vector);
                  }
                else
                  {
                    vector.add(items.get(j));
                  }
              }
          }
      }
    // Post-order, so each folder comes after its own contents.
    vector.add(parent);  // the folder comes after its contents
    return vector;
  }

public void commit()
  {
    // Empty queues return at once. Validation then throws before any server work. After that the
    // view is populated, checkinFiles runs, the local disk follows removals, moves and renames,
    // and every queue is reset.
    if (size() == 0)
      {
        return;
      }

    if (m_view.getProject().isForceCheckinReasonRequired() && m_checkinOptions.getCheckinReason().length() == 0)
      {
        throw new ProtocolException.CommandExceptionEx().nwSDKRE("ERROR_CHECKIN_REASON_REQUIRED", Res.getString("ERROR_CHECKIN_REASON_REQUIRED"));
      }

    if (m_view.getProject().isProcessItemRequired() && m_checkinOptions.getProcessItem() == null)
      {
        throw new ProtocolException.CommandExceptionEx().nwSDKRE("ERROR_PROCESS_ITEM_REQUIRED", Res.getString("ERROR_PROCESS_ITEM_REQUIRED"));
      }

    m_view.populate();

    // The old parent folders are taken before checkinFiles, because checkinFilesImpl calls moveTo,
    // after which getParentFolder returns the target folder.
    Hashtable oldLocations = new Hashtable();
    Object[] keys = m_itemsToMove.keySet().toArray();
    for (int i = 0; i < keys.length; i++)
      {
        Item item = (Item)keys[i];
        Folder oldLocation = item.getParentFolder();
        oldLocations.put(item, oldLocation);
      }

    m_view.getServer().canCreateChangePackage();
    m_bCanceled = false;
    // The request list is built from the queued files with their stored options.
    m_checkinRequestList = this.getCheckinRequestList(m_filesToCheckin.keySet().toArray());
    this.checkinFiles(m_checkinRequestList);
    // Records the queued files whenever checkinFiles returns without throwing.
    m_checkedInFiles = (File[])m_filesToCheckin.keySet().toArray(new File[0]);
    m_filesToCheckin = new Hashtable();

    Item item = null;
    boolean removeOnDisk = false;

    // These disk steps run whenever checkinFiles returns without throwing.
    for (int i = 0, n = m_itemsToRemove.keySet().toArray().length; i < n; i++)
      {
        item = (Item)m_itemsToRemove.keySet().toArray()[i];
        removeOnDisk = ((Boolean)m_itemsToRemove.get(item)).booleanValue();
        if (item instanceof File && removeOnDisk)
          {
            java.io.File fileToDelete = new java.io.File(((File)item).getFullName());
            if (fileToDelete.exists())
              {
                removeFromWorkspace(fileToDelete, m_view.getFileStatusManager());
              }
          }
      }

    Folder folder = null;

    for (int i = 0, n = m_foldersToRemove.keySet().toArray().length; i < n; i++)
      {
        folder = (Folder)m_foldersToRemove.keySet().toArray()[i];
        removeOnDisk = ((Boolean)m_foldersToRemove.get(folder)).booleanValue();
        // A folder is deleted on disk only when its path exists and its removeOnDisk flag is set.
        java.io.File folderToDelete = new java.io.File(folder.getPath());
        if (folderToDelete.exists() && removeOnDisk)
          {
            removeFromWorkspace(folderToDelete, m_view.getFileStatusManager());
          }
      }

    for (int i = 0, n = m_itemsToMove.keySet().toArray().length; i < n; i++)
      {
        item = (Item)m_itemsToMove.keySet().toArray()[i];
        folder = (Folder)oldLocations.get(item);
        // For a moved file, the old path is the old parent folder's path plus the delimiter and
        // the file name, and the new path is its current full name. When the old file exists and
        // the new one does not, moveLocalFile runs if the flag is set, and the old file is deleted
        // in either case.
        java.io.File oldLocation = (item instanceof File) ? new java.io.File(folder.getPath() + Platform.getFilePathDelimiter() + ((File)item).getName()) : null;
        java.io.File newLocation = (item instanceof File) ? new java.io.File(((File)item).getFullName()) : null;
        removeOnDisk = (item instanceof File) ? ((Boolean)m_filesToMove.get(item)).booleanValue() : false;
        if (oldLocation != null && newLocation != null)
          {
            {
              if (oldLocation.exists() && !newLocation.exists())
                {
                  try
                    {
                      if (removeOnDisk)
                        {
                          ((File)item).moveLocalFile(oldLocation, item.getParentFolder().getPath());
                        }
                      oldLocation.delete();
                    }
                  catch (IOException e)
                    {
                    }
                }
            }
          }

        // A moved folder is renamed on disk only when its flag is set. The target parent directory
        // is created first, then every file beneath the folder has its status refreshed.
        oldLocation = (item instanceof Folder) ? new java.io.File(folder.getPath() + Platform.getFilePathDelimiter() + ((Folder)item).getName()) : null;
        newLocation = (item instanceof Folder) ? new java.io.File(((Folder)item).getPath()) : null;
        removeOnDisk = (item instanceof Folder) ? ((Boolean)m_foldersToMove.get(item)).booleanValue() : false;

        if (oldLocation != null && newLocation != null)
          {
            if (oldLocation.exists() && !newLocation.exists() && removeOnDisk)
              {
                new java.io.File(item.getParentFolderPath()).mkdirs();
                oldLocation.renameTo(newLocation);
                Hashtable table = new Hashtable();
                collect((Folder)item, table);
                File[] files = (File[])table.keySet().toArray(new File[0]);
                for (int j = 0; j < files.length; j++)
                  {
                    try
                      {
                        files[j].updateStatus();
                      }
                    catch (IOException e)
                      {
                      }
                  }
              }
          }
      }

    // update the item renames
    java.io.File fileToRename = null;
    // m_itemsToUpdate now maps each updated file to its pre-update copy. Items that were not dirty
    // still map to themselves, so their names match and nothing is renamed.
    for (int i = 0, n = m_itemsToUpdate.keySet().toArray().length; i < n; i++)
      {
        item = (Item)m_itemsToUpdate.keySet().toArray()[i];
        File file = null;
        File file2 = null;

        if (item instanceof File)
          {
            try
              {
                file = (File)m_itemsToUpdate.get(item);
                file2 = (File)item;
                if (file != null && file.getName().equals(file2.getName()) == false)
                  {
                    fileToRename = new java.io.File(file.getParentFolder().getPath(), file.getName());
                    String oldPath = fileToRename.getCanonicalPath();
                    java.io.File newFile = new java.io.File(file2.getParentFolder().getPath(), file2.getName());
                    // need to update the workspace also
                    File.WorkspaceSync sync = file.getStatusData();
                    if (sync != null)
                      {
                        // The workspace status record is moved to the new name before the local
                        // file is renamed.
                        m_view.getFileStatusManager().setStatusInformation(sync, newFile, Platform.getCaseSensitiveFileNames());
                      }
                    boolean localFileExists = fileToRename.exists();
                    boolean newFileExists = newFile.exists();
                    String newPath = newFile.getCanonicalPath();
                    if (localFileExists)
                      {
                        // The rename goes ahead unless a file at the new path resolves to a
                        // different canonical path than the old one.
                        boolean path = true;
                        if (newFileExists)
                          {
                            path = oldPath.equals(newPath);
                          }
                        if (path)
                          {
                            fileToRename.renameTo(newFile);
                          }
                      }
                  }
              }
            catch (IOException e)
              {
              }
          }
      }

    // Options, listeners, progress, m_cp and m_checkedInFiles are kept, so getChangePackage still
    // returns the last run's change package.
    m_filesToCheckin = new Hashtable();
    m_foldersToCheckin = new Hashtable();
    m_newFolders = new Hashtable();
    m_createdFolders = new Hashtable();
    m_itemsToRemove = new Hashtable();
    m_foldersToRemove = new Hashtable();
    m_itemsToMove = new Hashtable();
    m_itemsToUpdate = new Hashtable();
    m_filesToMove = new Hashtable();
    m_foldersToMove = new Hashtable();
    m_changePackageName = null;
    m_checkinRequestList = null;
    m_checkinChanges = new Vector();
    m_cmdsToRequests = new Hashtable();

    View view = m_view;
    // The cached change package and trace collections are discarded on the view where checkinFiles
    // loaded them: the parent view for a reference view.
    if (m_view.isReference())
      {
        if (m_view.getParentView() != null)
          {
            view = m_view.getParentView();
          }
      }

    view.discardViewMemberCollection(m_view.getServer().getTypes().CHANGE_PACKAGE);
    view.discardViewMemberCollection(m_view.getServer().getTypes().TRACE);
  }

private static void collect(Folder folder, Hashtable table)
  {
    // Gathers, as table keys, every file in the folder and in all its subfolders.
    ViewMemberCollection files = folder.getItems(folder.getServer().getTypes().FILE);

    for (int i = 0; i < files.size(); i++)
      {
        table.put(files.getAt(i), Boolean.TRUE);
      }

    Folder[] folders = folder.getSubFolders();
    for (int i = 0; i < folders.length; i++)
      {
        collect(folders[i], table);
      }
  }

private static void removeFromWorkspace(java.io.File fsItem, FileBasedStatusManager manager)
  {
    // Deletes a file, or a directory tree depth-first, making each entry writable first and
    // ignoring writability errors. Status information is deleted from the given manager after each
    // file deletion.
    if (!fsItem.exists())
      {
        return;
      }

    java.io.File[] files;
    if (!fsItem.isDirectory())
      {
        try
          {
            Platform.setFileWritable(fsItem, true);
          }
        catch (IOException e)
          {
          }
        fsItem.delete();
        try
          {
            if (manager != null)
              {
                manager.deleteStatusInformation(fsItem, Platform.getCaseSensitiveFileNames());
              }
          }
        catch (IOException e)
          {
          }
        return;
      }
    else
      {
        files = fsItem.listFiles();
      }

    if (files != null)
      {
        for (int j = 0; j < files.length; j++)
          {
            if (!files[j].isDirectory())
              {
                try
                  {
                    Platform.setFileWritable(files[j], true);
                  }
                catch (IOException e)
                  {
                  }

                files[j].delete();
                try
                  {
                    if (manager != null)
                      {
                        manager.deleteStatusInformation(fsItem, Platform.getCaseSensitiveFileNames());
                      }
                  }
                catch (IOException e)
                  {
                  }
              }
            else
              {
                // recursion
                removeFromWorkspace(files[j], manager);
              }
          }
      }
    try
      {
        Platform.setFileWritable(fsItem, true);
      }
    catch (IOException e)
      {
      }
    fsItem.delete();
  }

private File.AddResult add(CheckinRequest request, boolean atomic, CmdBulkFileUpdate bulkUpdate) throws IOException
  {
    // The source is the stream when one is present; otherwise the working file, and otherwise the
    // file's full name.
    InputStream sourceStream = request.getCheckinFromStream();
    java.io.File sourceFile = null;
    if (sourceStream == null)
      {
        sourceFile = request.getWorkingFile();
        if (sourceFile == null)
          {
            sourceFile = new java.io.File(request.getFile().getFullName());
          }
      }
    return add(request, sourceFile, atomic, bulkUpdate);
  }

private File.AddResult add(CheckinRequest request, java.io.File sourceFile, boolean atomic, CmdBulkFileUpdate bulkUpdate) throws IOException
  {
    // In bulk mode, which needs atomic, the command is queued and mapped to its request for
    // CmdBulkFileUpdate.pop. Otherwise it is executed now and its keyword values and history are
    // stored. A ServerException is swallowed only when the run is canceled.
    request.getFile().verifyNotDisembodied();
    Server server = request.getFile().getServer();
    CmdFileUpdate addCommand = null;
    CheckinToServer toServer = new CheckinToServer(request);
    try
      {
        addCommand = toServer.prepareAddCommand(sourceFile);
        if (bulkUpdate != null)
          {
            if (!atomic)
              {
                Assert.internalError("CheckinToServer.add(), isBulk=true, isAtomic=false");
              }
            bulkUpdate.add(addCommand);
            request.setUpdateCommand(addCommand);
            m_cmdsToRequests.put(addCommand, request);
          }
        else
          {
            try
              {
                addCommand.execute(server.useConnection(), server.getSession().getID(), server.getViewSession(request.getFile().getView()).getID(), request.getFile().getRoutingClassID());
              }
            catch (ServerException e)
              {
                if (!isCanceled())
                  {
                    throw e;
                  }
              }
            request.setKeywordValues(addCommand.getKeywordValues());
            request.setHistory(addCommand.getHistory());
          }
      }
    finally
      {
        if (addCommand != null)
          {
            addCommand.close();
          }
      }

    // Atomic callers get null; their result is built after the commit.
    if (atomic)
      {
        return null;
      }
    return new File.AddResult(request.getKeywords());
  }

private File.CheckInResult checkin(CheckinRequest request, boolean atomic, CmdBulkFileUpdate bulkUpdate) throws IOException
  {
    // Stream sources, and atomic runs, return null. Only a non-atomic run with a source file gets
    // the request's keywords as the result.
    request.getFile().verifyNotDisembodied();
    Server server = request.getFile().getServer();
    java.io.File sourceFile = null;
    if (!request.useCheckinFromStream())
      {
        sourceFile = request.getWorkingFile();
        if (request.getWorkingFile() == null)
          {
            sourceFile = new java.io.File(request.getFile().getFullName());
          }
      }

    CmdFileUpdate checkinCommand = new CheckinToServer(request).prepareCheckinCommand(sourceFile, atomic);
    try
      {
        if (bulkUpdate != null)
          {
            if (!atomic)
              {
                Assert.internalError("CheckinToServer.checkin(), isBulk=true, isAtomic=false");
              }
            bulkUpdate.add(checkinCommand);
            m_cmdsToRequests.put(checkinCommand, request);
            request.setUpdateCommand(checkinCommand);
          }
        else
          {
            try
              {
                checkinCommand.execute(server.useConnection(), server.getSession().getID(), server.getViewSession(request.getFile().getView()).getID(), request.getFile().getRoutingClassID());
              }
            catch (ServerException e)
              {
                if (!isCanceled())
                  {
                    throw e;
                  }
              }
            request.setKeywordValues(checkinCommand.getKeywordValues());
            request.setHistory(checkinCommand.getHistory());
          }
      }
    finally
      {
        if (checkinCommand != null)
          {
            checkinCommand.close();
          }
      }

    if (sourceFile == null)
      {
        return null;
      }

    if (atomic)
      {
        return null;
      }
    return getResult(request);
  }

private File.CheckInResult getResult(CheckinRequest request) throws IOException
  {
    return new File.CheckInResult(request.getKeywords());
  }

private File.Keyword[] expandKeywords(CheckinRequest request) throws IOException
  {
    // The MD5 comes from the request's content when present, otherwise from the working file.
    // Stream sources return null.
    boolean usesKeywords = request.getFile().getUsesKeywords(request.getOptions());
    java.io.File workingFile = null;
    if (!request.useCheckinFromStream())
      {
        workingFile = request.getWorkingFile();
        if (request.getWorkingFile() == null)
          {
            workingFile = new java.io.File(request.getFile().getFullName());
          }
      }

    if (workingFile == null)
      {
        return null;
      }

    MD5 md5 = new MD5();
    if (request.getContent() != null)
      {
        md5 = request.getContent().getMD5();
      }
    else
      {
        md5.computeFileMD5(workingFile);
      }

    File.Keyword[] keywords = new File.Keyword[0];
    Server server = request.getFile().getServer();
    // Keywords are expanded only for non-binary files that use keywords and for which the server
    // returned keyword values; otherwise an empty array is returned. The working file's
    // modification time is put back afterward.
    if (!File.CharacterSet.BINARY.equals(request.getFile().getCharacterSet()) && usesKeywords && request.getKeywordValues() != null)
      {
        Keywords expander = new Keywords();
        expander.setFrom(request.getFile(), request.getKeywordValues(), request.getHistory(), getAccessibleViews());
        keywords = expander.getKeywords();
        // keyword expansion must not change the time stamp of the working file
        DateTime lastModified = Platform.getFileLastModified(workingFile);
        request.getFile().expandKeywords(expander.getKeywords(), workingFile, request.getOptions().getFileEncoding());
        Platform.setFileLastModified(workingFile, lastModified.toOATime());
        request.setKeywords(keywords);
      }

    // When status updating is on, a sync record holds the file's size, MD5 and time. The MD5 is
    // recomputed when keywords are used, because expansion may have changed the file.
    if (request.getOptions().getUpdateStatus())
      {
        File.SyncRecord record = new File.SyncRecord(server.getRepositoryID());
        record.initFromFile(request.getFile());
        record.setDotNotation(request.getFile().getDotNotation());
        record.setFileSize(workingFile.length());
        if (usesKeywords)
          {
            md5.computeFileMD5(workingFile);
          }
        record.setFileMD5(md5);
        record.setFileTime(Platform.getFileLastModified(workingFile));
        server.cacheStatusData(request.getFile().getView(), workingFile.getPath(), record);
      }

    return keywords;
  }

private View[] getAccessibleViews()
  {
    // Loaded once and reused by later calls until checkinFiles sets it back to null.
    if (m_accessibleViews == null)
      {
        m_accessibleViews = getView().getProject().getAccessibleViews();
      }
    return m_accessibleViews;
  }

public boolean isRunning()
  {
    return m_bRunning;
  }

/**
 * The event for the current request is built on first use and reused until setCurrentRequest makes
 * another request current.
 */
private transient CheckinRequest m_currentRequest = null;
private transient CheckinEvent m_currentEvent     = null;

void setCurrentRequest(CheckinRequest request)
  {
    m_currentRequest = request;
    m_currentEvent = null;
  }

/**
 * StreamUtils.Listener callback: adds the bytes to progress and sends an ongoing event. The return
 * value tells the transfer whether the manager is still uncanceled.
 */
public boolean bytesTransferred(int tbytes)
  {
    getProgress().incrementTotalBytesCheckinIn(tbytes);
    sendOngoingEvent();
    return !isCanceled();
  }

private void sendOngoingEvent()
  {
    // With listeners registered, m_currentRequest must be set before this is called, since the
    // event is built from it.
    if (hasCheckinListeners())
      {
        if (m_currentEvent == null)
          {
            m_currentEvent = new NetMonitor.CommandProcessorPasswordEventEx().nwChknE(this, m_currentRequest.getOptions(), m_currentRequest.useCheckinFromStream() ? null : m_currentRequest.getResolvedFile(), m_currentRequest.getFile(), false, false, isCanceled(), null, null);
          }
        m_currentRequest.sendOngoingCheckinEvent(m_currentEvent);
      }
  }

private static Property[] getPreloadedContentProperties(Server server)
  {
    // Names of the content properties preloaded in checkinContents and appended in
    // getPreloadedContentProperties(File).
    String[] names = { "MD5", "Compression", "FileSize", "HiveID", "Charset", "EOL", "PathRevision", "Modified" };
    return server.getTypes().FILE.propertiesForNames(names);
  }

/**
 * Returns the dirty properties of the file followed by the preloaded content
 * properties that are not already among them.
 */
protected static Property[] getPreloadedContentProperties(File file)
  {
    // For example, with dirty Name and MD5 the result is Name and MD5, followed by Compression,
    // FileSize, HiveID, Charset, EOL, PathRevision and Modified; MD5 is not listed twice.
    Hashtable names = new Hashtable();
    Property[] dirtyProperties = file.getDirtyProperties();
    int n = dirtyProperties.length;
    Vector properties = new Vector();
    for (int i = 0; i < n; i++)
      {
        Property property = dirtyProperties[i];
        properties.addElement(property);
        names.put(property.getName(), property.getName());
      }

    Property[] preloaded = getPreloadedContentProperties(file.getServer());
    for (int i = 0; i < preloaded.length; i++)
      {
        if (!names.containsKey(preloaded[i].getName()))
          {
            properties.addElement(preloaded[i]);
          }
      }

    return (Property[])properties.toArray(new Property[properties.size()]);
  }

public void setName(String name)
  {
    // checkinFiles uses this name unchanged instead of a timestamp name; commit resets it to null.
    m_changePackageName = name;
  }

public String getName()
  {
    return m_changePackageName;
  }

File[] getFilesForCheckin()
  {
    return (File[])m_filesToCheckin.keySet().toArray(new File[0]);
  }

CheckinOptions getOptionsFor(File file)
  {
    return (CheckinOptions)m_filesToCheckin.get(file);
  }

static void executeBulkFileUpdates(Hashtable commands, Server server, View view)
  {
    // The commands are the table's keys. On a ServerException whose BulkID aux value is an
    // Integer, the file of the command at that index is stored in the same table under that
    // Integer before the exception is rethrown.
    if (commands.size() == 0)
      {
        return;
      }

    // Without a manager, pop only reads each command's results and does no per-request handling.
    CmdBulkFileUpdate bulkUpdate = new CmdBulkFileUpdate(null);
    Object[] keys = commands.keySet().toArray();
    for (int i = 0; i < keys.length; i++)
      {
        bulkUpdate.add((CmdFileUpdate)keys[i]);
      }

    try
      {
        bulkUpdate.execute(server.useConnection(), server.getSession().getID(), server.getViewSession(view).getID(), server.getTypes().FILE.getClassID());
      }
    catch (ServerException e)
      {
        // remember the file of the failed command
        Object bulkID = e.getAuxData("BulkID");
        if (bulkID instanceof Integer)
          {
            commands.put(bulkID, bulkUpdate.getFile(((Integer)e.getAuxData("BulkID")).intValue()));
          }
        throw e;
      }

    // Changed events fire only after the whole bulk command succeeds.
    CmdFileUpdate[] updates = (CmdFileUpdate[])bulkUpdate.m_commands.toArray(new CmdFileUpdate[0]);
    CmdBulkFileUpdate.fireChangedEvents(updates);
  }

String m_changePackageName;

private static final class ServerCheckinRequestList extends CheckinRequestList
{
public ServerCheckinRequestList(CheckinManager manager)
  {
    super(manager);
  }

public ServerCheckinRequestList(CheckinManager manager, CheckinRequest[] requests)
  {
    super(manager, requests);
  }

public CheckinRequest addRequest(File file, java.io.File fileToCheckin, InputStream inputStream, CheckinOptions options)
  {
    CheckinRequest result = null;
    // A null stream selects the file-based CheckinRequest constructor, whose file may also be
    // null.
    if (inputStream == null)
      {
        result = new CheckinRequest(m_manager, file, fileToCheckin, options);
      }
    else
      {
        result = new CheckinRequest(m_manager, file, inputStream, options);
      }
    m_requestVector.addElement(result);
    return result;
  }

}

public static final class Progress
{
/**
 * Counters and timing for one run. init resets them, setCheckinPhase resets the per-phase ones,
 * and the manager's thread updates them while clone takes a consistent snapshot under the same
 * lock as incrementProgressImpl.
 */
private java.util.Date m_startedAt = new java.util.Date();
/**
 * Set on the original object each time clone is called.
 */
private long           m_snapshotTime = 0;
private long           m_currentPhaseStartedAt = 0;
private long           m_nCurrentPhaseUnitsOfWorkProcessed = 0;
private long           m_nCurrentPhaseUnitsOfWorkRemaining = 0;
private long           m_nCurrentPhaseUnitsOfWork          = 0;
private Phase          m_checkinPhase                      = null;
private long           m_nTotalFilesForCheckin             = 0;
private long           m_nTotalBytesCheckedIn              = 0;
private long           m_nTotalFilesSkipped                = 0;
private long           m_nTotalFilesFailed                 = 0;
private long           m_nTotalFilesRemaining              = 0;
private long           m_nTotalFilesCheckedIn              = 0;
private java.io.File   m_workingFile                       = null;
private Item           m_cylavanItem                      = null;
/**
 * Holds the time at which the clock stopped when m_clockStopped is true; otherwise
 * getTotalTimeSpent refreshes it on each call.
 */
private java.util.Date m_clock                             = new java.util.Date();
private boolean        m_clockStopped                      = false;
private boolean        m_isInTransaction;
private Throwable      m_lastError = null;

/**
 * Encapsulates the different phases of the check-in process that can be
 * sent in a {@link CheckinEvent}.
 */
public final static class Phase
{
/**
 * Equality and hashCode use only this ID. The name is looked up through Res.getString from the
 * key.
 */
private int    m_nID   = 0;
private String m_sName = null;

/**
 * The CheckinManager is performing any required validation and prep work.
 * This phase includes any work done before a transaction is opened.
 */
public final static Phase PRE_PROCESSING      = new Phase(0, "CHECKIN_PHASE_PRE_PROCESSING");
/**
 * The check-in command is reading the content from disk or a stream and
 * sending it to the server via the checkin command.  The work done is
 * typically from
 * {@link CheckinRequest#sendOngoingCheckinEvent(com.cylavan.events.CheckinEvent)}.
 */
public final static Phase UPLOADING_CONTENT   = new Phase(1, "CHECKIN_PHASE_UPLOADING_CONTENT");
/**
 * Committing of all checkin changes to the server.
 */
public final static Phase COMMITTING_CHANGES  = new Phase(2, "CHECKIN_PHASE_COMMITTING_CHANGES");
/**
 * The change package is linked to the process item.
 */
public final static Phase LINKING             = new Phase(3, "CHECKIN_PHASE_LINKING");
/**
 * The CheckinManager is performing any required cleanup.
 */
public final static Phase POST_PROCESSING     = new Phase(4, "CHECKIN_PHASE_POST_PROCESSING");
/**
 * Any updates or check-ins that caused an error in the processing that
 * occurred in {@link #COMMITTING_CHANGES} are rolled-back.
 */
public final static Phase ABORTING_CHANGES    = new Phase(5, "CHECKIN_PHASE_ABORTING_CHANGES");
/**
 * The check-in command was stopped before completion.
 */
public final static Phase CANCELED            = new Phase(6, "CHECKIN_PHASE_CANCELED");

/**
 * Private, so the seven constants above are the only phases.
 */
private Phase(int nID, String sKey)
  {
    m_nID   = nID;
    m_sName = Res.getString(sKey);
  }

int getID()
  {
    return m_nID;
  }

/**
 * Returns a name describing the Phase.
 */
public String getName()
  {
    return m_sName;
  }

/**
 * Returns a description of the receiver.
 */
public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("\tCheckinPhase:");
    sb.append("\n\t\tName: ");
    sb.append(getName());
    sb.append("\n\t\tID:   ");
    sb.append(getID());
    return sb.toString();
  }

/**
 * Returns <code>true</code> if the specified object is equal to the
 * receiver.  Comparison is performed based on the Phase ID.
 */
public boolean equals(Object obj)
  {
    if (this == obj)
      {
        return true;
      }

    boolean r = false;
    if (obj != null && obj instanceof Phase)
      {
        r = getID() == ((Phase)obj).getID();
      }
    return r;
  }

/**
 * Returns an integer value for storing the object in a Hashtable.
 */
public int hashCode()
  {
    return getID();
  }

}   // Phase

Progress()
  {
  }

void init(int total, Phase phase)
  {
    // Remaining starts at the total and drops by one for each increment with status 1, 2 or 4.
    m_nTotalFilesForCheckin = total;
    setCheckinPhase(phase, total);
    m_lastError = null;
    m_nTotalBytesCheckedIn   = 0;
    m_nTotalFilesFailed      = 0;
    m_nTotalFilesCheckedIn   = 0;
    m_nTotalFilesRemaining   = total;
    m_nTotalFilesSkipped     = 0;
    m_snapshotTime           = 0;
    m_startedAt              = new java.util.Date();
    m_clockStopped           = false;
  }

/**
 * Returns the number of files in the request.
 */
public long getTotalFilesForCheckin()
  {
    return m_nTotalFilesForCheckin;
  }

/**
 * Returns the total number of files that the CheckinManager skipped.
 */
public long getTotalFilesSkipped()
  {
    return m_nTotalFilesSkipped;
  }

/**
 * Returns the total number of files that the CheckinManager was not able to process, regardless of the reason(e.g., exclusive locked by another user).
 */
public long getTotalFilesFailed()
  {
    return m_nTotalFilesFailed;
  }

/**
 * Returns the amount of work to be done in this phase.
 */
public long getCurrentPhaseUnitsOfWork()
  {
    return m_nCurrentPhaseUnitsOfWork;
  }

/**
 * Returns the number of units of work remaining from the units returned by
 * {@link #getCurrentPhaseUnitsOfWork()}.
 */
public long getCurrentPhaseUnitsOfWorkRemaining()
  {
    return m_nCurrentPhaseUnitsOfWorkRemaining;
  }

/**
 * Returns the total number of files that the CheckinManager has already processed, regardless of outcome(e.g., error, skipped, status).
 */
public long getTotalFilesProcessed()
  {
    // For example, 10 files with 6 checked in, 1 failed and 2 skipped give 9 processed, with 1
    // remaining.
    return m_nTotalFilesCheckedIn + m_nTotalFilesFailed + m_nTotalFilesSkipped;
  }

/**
 * Returns the number of bytes uploaded to the vault as part of the add, checkin or checkin from.
 */
public long getTotalBytesCheckedIn()
  {
    return m_nTotalBytesCheckedIn;
  }

void incrementTotalBytesCheckinIn(long bytes)
  {
    m_nTotalBytesCheckedIn += bytes;
  }

/**
 * Returns the number of milliseconds that the CheckinManager has been working on the request.
 */
public long getTotalTimeSpent()
  {
    // Until stopClock runs, the end time is now. Afterward, and on every clone, the end time stays
    // fixed.
    if (m_clockStopped)
      {
      }
    else
      {
        m_clock = new java.util.Date();
      }

    return m_clock.getTime() - m_startedAt.getTime();
  }

/**
 * Returns true if and only if the transaction has been opened.
 */
public boolean isInTransaction()
  {
    return m_isInTransaction;
  }

public Throwable getLastError()
  {
    return m_lastError;
  }

void setLastError(Throwable t)
  {
    m_lastError = t;
  }

/**
 * Returns the current phase, or CheckinPhase.PRE_PROCESSING if the CheckinManager was never started.
 */
public Phase getCurrentPhase()
  {
    return m_checkinPhase == null ? Phase.PRE_PROCESSING : m_checkinPhase;
  }

void setCheckinPhase(Phase phase, int unitsOfWork)
  {
    // Per-phase units, the current item and the working file are reset, and the phase timer
    // restarts.
    m_checkinPhase                      = phase;
    m_nCurrentPhaseUnitsOfWorkProcessed = 0;
    m_nCurrentPhaseUnitsOfWork          = unitsOfWork;
    m_nCurrentPhaseUnitsOfWorkRemaining = unitsOfWork;
    m_cylavanItem     = null;
    m_workingFile     = null;
    m_currentPhaseStartedAt = new java.util.Date().getTime();
  }

/**
 * Returns the number of files that the CheckinManager has successfully checked in.
 */
public long getTotalFilesCheckedIn()
  {
    return m_nTotalFilesCheckedIn;
  }

/**
 * Returns the number of files that remain to be processed.
 */
public long getTotalFilesRemaining()
  {
    return m_nTotalFilesRemaining;
  }

/**
 * Returns the number of units of work processed in this phase.
 */
public long getCurrentPhaseUnitsOfWorkProcessed()
  {
    return m_nCurrentPhaseUnitsOfWorkProcessed;
  }

/**
 * Returns the estimated amount of time remaining, based on the number of unitsOfWorkRemaining and the (observed) speed at which the server is handling its units of workRemaining.
 */
public long getCurrentPhaseEstimatedTimeRemaining()
  {
    // Remaining units times elapsed time divided by processed units; for example, 30 left after 10
    // done in 5000 ms gives 15000 ms. With none processed the divisor is 1.
    long nElapsedTime = new java.util.Date().getTime() - m_currentPhaseStartedAt;
    return (long)((double)(m_nCurrentPhaseUnitsOfWorkRemaining * nElapsedTime) / (m_nCurrentPhaseUnitsOfWorkProcessed > 0 ? m_nCurrentPhaseUnitsOfWorkProcessed : 1));
  }

/**
 * Returns a description of the CheckinRequest that the CheckinManager is currently processing.
 */
public String getDescription()
  {
    // With no current item, an empty name is formatted in.
    return (getCurrentCylavanItem() == null)
            ? Res.formatKey("CHECKIN_PROGRESS_DESCRIPTION_FMT", new Object[] { "", getCurrentPhase().getName() })
            : Res.formatKey("CHECKIN_PROGRESS_DESCRIPTION_FMT", new Object[] { getCurrentCylavanItem().getDisplayName(), getCurrentPhase().getName() });
  }

public java.io.File getCurrentWorkingFile()
  {
    return m_workingFile;
  }

void setCurrentWorkingFile(java.io.File f)
  {
    m_workingFile = f;
  }

/**
 * Returns the CylaVan Item being processed, either the com.cylavan.File or com.cylavan.ChangeRequest depending on which is being processed
 */
public Item getCurrentCylavanItem()
  {
    return m_cylavanItem;
  }

void setCurrentCylaVanItem(Item item)
  {
    m_cylavanItem = item;
  }

/**
 * Performs a clone operation on the receiver.  The state of the new object
 * is the same as the state at the instant that this method was called.
 * @return A clone of the receiver.
 */
public Object clone()
  {
    synchronized (this)
      {
        // The copy's clock is stopped at this instant, so its time spent stays fixed. The current
        // item and working file are not copied.
        Progress copy = new Progress();
        copy.m_nCurrentPhaseUnitsOfWork          = m_nCurrentPhaseUnitsOfWork;
        copy.m_nCurrentPhaseUnitsOfWorkProcessed = m_nCurrentPhaseUnitsOfWorkProcessed;
        copy.m_nCurrentPhaseUnitsOfWorkRemaining = m_nCurrentPhaseUnitsOfWorkRemaining;
        copy.m_checkinPhase                      = m_checkinPhase;
        copy.m_lastError = m_lastError;

        copy.m_nTotalBytesCheckedIn           = m_nTotalBytesCheckedIn;
        copy.m_nTotalFilesForCheckin          = m_nTotalFilesForCheckin;
        copy.m_nTotalFilesFailed              = m_nTotalFilesFailed;
        copy.m_nTotalFilesCheckedIn           = m_nTotalFilesCheckedIn;
        copy.m_nTotalFilesRemaining           = m_nTotalFilesRemaining;
        copy.m_nTotalFilesSkipped             = m_nTotalFilesSkipped;
        copy.m_snapshotTime        = m_snapshotTime;
        copy.m_startedAt           = m_startedAt;
        copy.m_clockStopped        = true;
        copy.m_clock               = new java.util.Date();
        m_snapshotTime = copy.m_clock.getTime();
        return copy;
      }
  }

/**
 * Returns the time at which the receiver's state was last copied.
 */
public DateTime getSnapshotTime()
  {
    return DateTime.fromJavaMsec(m_snapshotTime);
  }

private void incrementProgressImpl(int status)
  {
    synchronized (this)
      {
        m_nCurrentPhaseUnitsOfWorkProcessed++;
        m_nCurrentPhaseUnitsOfWorkRemaining--;
        // Status 1 counts a file as checked in, 2 as failed and 4 as skipped. Any other status,
        // such as 0 or 8, moves only the phase units.
        switch (status)
          {
            case 1:
              m_nTotalFilesCheckedIn++;
              m_nTotalFilesRemaining--;
              break;

            case 2:
              m_nTotalFilesFailed++;
              m_nTotalFilesRemaining--;
              break;

            case 4:
              m_nTotalFilesSkipped++;
              m_nTotalFilesRemaining--;
              break;

            default:
              break;
          }
      }
  }

void incrementProgress(int status)
  {
    incrementProgressImpl(status);
  }

void stopClock()
  {
    m_clock        = new java.util.Date();
    m_clockStopped = true;
  }

/**
 * Returns a description of the received Checkin Progress information.
 * @return A description.
 */
public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("\tCheckinProgress:");

    sb.append("\n\t\tCheckinPhase:        ");
    sb.append(getCurrentPhase().getName());
    sb.append("\n\t\t\tUnitsofWork: ");
    sb.append(getCurrentPhaseUnitsOfWork());
    sb.append("\n\t\t\tEstimatedTimeRemaining: ");
    sb.append(getCurrentPhaseEstimatedTimeRemaining());
    sb.append("\n\t\t\tUnitsOfWorkProcessed:   ");
    sb.append(getCurrentPhaseUnitsOfWorkProcessed());

    sb.append("\n\t\tDescription: ");
    sb.append(getDescription());
    sb.append("\n\t\tSnapshotTime: ");
    sb.append(getSnapshotTime());
    sb.append("\n\t\tTotalBytesCheckedIn: ");
    sb.append(getTotalBytesCheckedIn());
    sb.append("\n\t\tTotalFilesForCheckin: ");
    sb.append(getTotalFilesForCheckin());
    sb.append("\n\t\tTotalTimeSpent: ");
    sb.append(getTotalTimeSpent());
    sb.append("\n\t\tTotalFilesProcessed: ");
    sb.append(getTotalFilesProcessed());
    sb.append("\n\t\tTotalFilesFailed: ");
    sb.append(getTotalFilesFailed());
    sb.append("\n\t\tTotalFilesCheckedIn: ");
    sb.append(getTotalFilesCheckedIn());
    sb.append("\n\t\tTotalFilesRemaining: ");
    sb.append(getTotalFilesRemaining());
    sb.append("\n\t\tUnitsOfWorkRemaining: ");
    sb.append(getCurrentPhaseUnitsOfWorkRemaining());
    sb.append("\n\t\tTotalFilesSkipped: ");
    sb.append(getTotalFilesSkipped());
    if (getTotalFilesForCheckin() > 0)
      {
        sb.append("\n\t\tSpeed:                    ");
        // Bytes per millisecond times 1000 gives bytes per second.
        sb.append(getTotalBytesCheckedIn() * 1000.0 / getTotalTimeSpent());
        sb.append(" bytes/sec.\n");
      }

    return sb.toString();
  }

}   // checking Progress

private boolean                m_bCanceled              = false;
private boolean                m_bRunning               = false;
/**
 * Set by onCheckinError and by the Throwable overload of onUncaughtEventHandlerException. Read
 * back during rollback as each request's error.
 */
private Throwable lastError = null;

protected Throwable getLastError()
  {
    return lastError;
  }

protected Exception getLastErrorAsException()
  {
    Throwable temp = getLastError();

    if (temp == null)
      {
        return null;
      }

    // A throwable that is not an Exception is wrapped in a runtime exception.
    return (temp instanceof Exception) ? ((Exception)temp) : new ProtocolException.CommandExceptionEx().nwSDKRE(temp);
  }

/**
 * Add a progress listener to this CheckinManager.
 * @see CheckinListener
 * @see #removeCheckinListener(CheckinListener)
 */
public void addCheckinListener(CheckinListener listener)
  {
    // Null is ignored. The same listener added twice is notified twice.
    if (listener != null)
      {
        m_listeners.addElement(listener);
      }
  }

/**
 * Remove a progress listener from this CheckinManager.
 * @see CheckinListener
 * @see #addCheckinListener(CheckinListener)
 */
public void removeCheckinListener(CheckinListener listener)
  {
    if (listener != null)
      {
        m_listeners.removeElement(listener);
      }
  }

/**
 * Returns whether there are any listeners currently registered with this manager.
 */
public boolean hasCheckinListeners()
  {
    return !m_listeners.isEmpty();
  }
protected boolean onCheckinStart(CheckinEvent evt)
  {
    // Listeners are called from a snapshot array, so they may add or remove listeners during
    // dispatch. A failing listener is reported and the next one still runs. The return value lets
    // a listener stop the run through setCanceled.
    Object[] listeners = m_listeners.toArray();
    for (int i = 0; i < listeners.length; i++)
      {
        CheckinListener listener = (CheckinListener)listeners[i];
        try
          {
            try
              {
                onStartFile(listener, evt);
              }
            catch (Throwable ex)
              {
                // The static type here is Throwable, so the overload that records lastError runs.
                // The outer catch only sees exceptions thrown by that handler itself.
                this.onUncaughtEventHandlerException(ex);
              }
          }
        catch (Exception e)
          {
            this.onUncaughtEventHandlerException(e);
          }
      }

    return !isCanceled();
  }

protected void onStartFile(CheckinListener listener, CheckinEvent evt)
  {
    // Subclasses can override this to change how the start event reaches each listener.
    listener.startFile(evt);
  }

protected boolean onNotifyProgress(CheckinEvent evt)
  {
    Object[] listeners = m_listeners.toArray();
    for (int i = 0; i < listeners.length; i++)
      {
        CheckinListener listener = (CheckinListener)listeners[i];
        try
          {
            try
              {
                listener.notifyProgress(evt);
              }
            catch (Throwable ex)
              {
                onUncaughtEventHandlerException(ex);
              }
          }
        catch (Exception e)
          {
            onUncaughtEventHandlerException(e);
          }
      }

    return !isCanceled();
  }

protected boolean onCheckinError(CheckinEvent evt)
  {
    // The error is recorded on the manager and on progress before listeners are notified.
    lastError = evt.getError();
    getProgress().setLastError(lastError);
    return onNotifyProgress(evt);
  }

private void onUncaughtEventHandlerException(Throwable t)
  {
    System.out.println(Res.getString("UNCAUGHT_EXCEPTION_IN_EVENT_HANDLER"));
    System.out.println(t.getMessage());
    t.printStackTrace();
    // Recorded, so a rollback reports this listener failure as each request's error.
    lastError = t;
    getProgress().setLastError(lastError);
  }

private void onUncaughtEventHandlerException(Exception e)
  {
    System.out.println(Res.getString("UNCAUGHT_EXCEPTION_IN_EVENT_HANDLER"));
    System.out.println(e.getMessage());
    System.out.println(e.getStackTrace());
  }

/**
 * Returns a description of what the receiver is doing.
 */
public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("\tCheckinManager:");
    sb.append("\n\t\tCheckinProgress:        ");
    sb.append(getProgress().toString());
    return sb.toString();
  }

View            m_view                        = null;
private CheckinRequestList m_checkinRequestList          = null;
private Progress           m_progress                    = null;
private CheckinOptions     m_checkinOptions              = null;
private Vector             m_listeners                   = new Vector();
/**
 * Both maps hold a copy mapped to the live item; handleProcessItem fills them and checkinFilesImpl
 * resets them at each run.
 */
private Hashtable m_processItemsToMarkComplete = new Hashtable();
private Hashtable m_changeRequestsToMarkFixed = new Hashtable();
/**
 * Holds a pre-creation snapshot mapped to each live folder created in this run; rollback copies
 * each snapshot back into its folder.
 */
private Hashtable m_newFolders                                 = new Hashtable();
private Hashtable m_createdFolders            = new Hashtable();  // new folders that have already been created
private View[] m_accessibleViews = null;  // cached accessible views used for keyword expansion

public CheckinOptions getOptions()
  {
    return m_checkinOptions;
  }

/**
 * Only files queued after this call, and commit's validation, see the new options; files already
 * queued keep their own copy.
 */
public void setOptions(CheckinOptions options)
  {
    m_checkinOptions = options;
  }

private ChangePackage m_cp = null;

public ChangePackage getChangePackage()
  {
    return m_cp;
  }

/**
 * checkinFiles reuses a change package set here instead of creating a new one.
 */
void setChangePackage(ChangePackage cp)
  {
    m_cp = cp;
  }

/**
 * Returns the Progress object. The receiver keeps a reference to the
 * progress object, it returns that to the external caller. For a
 * snapshot of the Progress, call clone() on the object returned by
 * getProgress(). Important: Beware Multi-threaded issues. The
 * checkinOperation may be taking place on a different thread than the
 * one you are on.
 */
public Progress getProgress()
  {
    // Created on first use and never replaced, so listeners may hold the same object across runs
    // while init resets its counters.
    if (m_progress == null)
      {
        m_progress = new Progress();
      }
    return m_progress;
  }

/**
 * Return the View that the CheckinManager may operate upon.
 */
public View getView()
  {
    return m_view;
  }

/**
 * m_checkinChanges collects the session-document entries that updateChangePackage attaches.
 * m_cmdsToRequests maps each bulk-queued command to its request for CmdBulkFileUpdate.pop.
 */
private Vector                             m_checkinChanges     = new Vector();
private Hashtable m_cmdsToRequests     = new Hashtable();

/**
 * Queues filled by the public methods and cleared by commit. Files map to their CheckinOptions,
 * and queued new folders map to themselves.
 */
private Hashtable  m_filesToCheckin                 = new Hashtable();
private Hashtable  m_foldersToCheckin               = new Hashtable();

/**
 * Removals map to a Boolean removeOnDisk flag. Updates map to the item, replaced by a pre-update
 * copy in checkinFilesImpl.
 */
private Hashtable m_itemsToRemove              = new Hashtable();
private Hashtable m_itemsToUpdate              = new Hashtable();
private Hashtable m_foldersToRemove            = new Hashtable();
/**
 * Moves map to their target folder; the file and folder maps hold each item's Boolean flag for
 * moving it on disk.
 */
private Hashtable m_itemsToMove                = new Hashtable();
private Hashtable m_filesToMove                = new Hashtable();
private Hashtable m_foldersToMove              = new Hashtable();

/**
 * Builds the add or checkin command for one request: it fills file properties, makes sure content
 * exists, and works out the lock type and revision label.
 */
private static final class CheckinToServer
{
private static final String EMPTY_STRING = "";

CheckinRequest m_request = null;

public CheckinToServer(CheckinRequest request)
  {
    m_request = request;
  }

private final static class TextConversionOptions
{
private boolean m_bUseKW;

TextConversionOptions(boolean isBinaryOrUnicodeNonKeyworded, CheckinRequest request)
  {
    File file = request.getFile();
    // Keywords are affected when the file uses them under the request's options and its character
    // set is not binary.
    m_bUseKW = file.getUsesKeywords(request.getOptions()) && !File.CharacterSet.BINARY.equals(file.getCharacterSet());
  }
}

private Property[] saveContentToVault(Server server, boolean isBinaryOrUnicodeNonKeyworded) throws IOException
  {
    TextConversionOptions tcOptions = new TextConversionOptions(isBinaryOrUnicodeNonKeyworded, m_request);
    File file = m_request.getFile();
    java.io.File sourceFile = null;
    InputStream sourceStream = m_request.getCheckinFromStream();
    if (sourceStream == null)
      {
        sourceFile = m_request.getWorkingFile();
        if (sourceFile == null)
          {
            sourceFile = new java.io.File(file.getFullName());
          }
      }
    // Content is built here only when checkinContents left none, for example after an IOException
    // there.
    if (m_request.getContent() == null)
      {
        boolean isBinary = File.CharacterSet.BINARY.equals(file.getCharacterSet());
        Content content = (sourceFile != null) ? FileContent.fromFile(sourceFile, isBinary ? Content.Type.BINARY : Content.Type.PLAIN_TEXT, tcOptions.m_bUseKW)
                : FileContent.fromStream(sourceStream, isBinary, tcOptions.m_bUseKW);
        m_request.setContent(content);
      }
    // The content writes its properties into the request. For FileContent this includes the EOL
    // format.
    m_request.getContent().savePreloadedContentProperties(m_request);

    // the file's dirty properties together with the preloaded content properties
    return getPreloadedContentProperties(file);
  }

private int getRevisionLabelID()
  {
    // Returns -1 when the request is already labeled or has no revision label. Otherwise it marks
    // the request labeled, so a second command for it does not attach the label again.
    int labelID = -1;

    if (!m_request.isLabeled())
      {
        Label label = m_request.getOptions().getRevisionLabel();
        if (label != null)
          {
            labelID = label.getID();
            m_request.setLabeled(true);
          }
      }
    return labelID;
  }

public CmdFileUpdate prepareAddCommand(java.io.File sourceFile) throws IOException
  {
    File file = m_request.getFile();
    file.verifyNotDisembodied();

    if (sourceFile != null)
      {
        // getFileExecutable may be unsupported on this platform
        boolean isExecutable = false;
        try
          {
            isExecutable = Platform.getFileExecutable(sourceFile);
          }
        catch (UnsupportedOperationException e)
          {
          }
        file.setValue(file.getProperties().IS_EXECUTABLE, Variant.toBoolean(isExecutable));
      }
    Server server = file.getServer();
    file.setName(file.getName() == null ? FileUtils.getName(sourceFile.getPath(), server.getClientContext().getFilePathDelimiter()) : file.getName());
    file.setDescription(file.getDescription() == null ? EMPTY_STRING : file.getDescription());
    try
      {
        // Stream sources use an OA time of 0.
        double modifiedTime = (sourceFile != null) ? (Platform.getFileLastModified(sourceFile).toOATime()) : 0;
        file.setContentModifiedTime(new DateTime(modifiedTime));
      }
    catch (IOException ioe)
      {
        throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, ioe.getMessage() + " " + sourceFile.getPath(), ioe);
      }

    Property[] propertiesForUpdate = this.saveContentToVault(server, true);
    // createParentFolders has already run, so the parent folder exists on the server.
    int routingId = file.getParentFolder().getCommandVMID();
    TextConversionOptions tcOptions = new TextConversionOptions(true, m_request);

    CheckinOptions opt = m_request.getOptions();
    String reason = opt.getCheckinReason() == null ? EMPTY_STRING : opt.getCheckinReason();
    int lockType = opt.getLockType().getID();
    // When the project requires a lock for check-in, every lock type other than unlocked or
    // non-exclusive becomes exclusive.
    if (m_request.getManager().getView().getProject().isRequireLockForCheckin() && lockType != ViewMember.LockType.UNLOCKED.getID() && lockType != ViewMember.LockType.NON_EXCLUSIVE.getID())
      {
        lockType = ViewMember.LockType.EXCLUSIVE.getID();
      }

    if (opt.getBreakLock())
      {
        // The 0x10 bit is ORed into whichever lock type ID was chosen above.
        lockType |= 0x10;
      }

    int labelID = this.getRevisionLabelID();
    return new CmdFileAdd(file, routingId, propertiesForUpdate, reason, lockType, labelID, tcOptions.m_bUseKW, null, m_request.getManager());
  }

private static final class CmdFileAdd extends CmdFileUpdate
{
public CmdFileAdd(File file,
                  int routingId,
                  Property[] propertiesToUpdate,
                  String checkInReason,
                  int lockType,
                  int revisionLabelID,
                  boolean affectKW,
                  Sender sender,
                  CheckinManager checkinManager)
  {
    super(file, routingId, propertiesToUpdate, checkInReason, lockType, revisionLabelID, affectKW, sender, checkinManager);
  }

protected void writeParamsForUpdateType(Command command) throws IOException
  {
    // Differs from its base class only by writing 101 as its update-type parameter.
    command.writeInt(101);
  }
} // CmdFileAdd

public CmdFileUpdate prepareCheckinCommand(java.io.File sourceFile, boolean isBulk) throws IOException
  {
    File file = m_request.getFile();
    Server server = file.getServer();
    CheckinOptions opt = m_request.getOptions();

    // Stream sources use the current time as the content modification time.
    double modifiedTime = (sourceFile != null) ? (Platform.getFileLastModified(sourceFile).toOATime()) : DateTime.now().toOATime();
    file.setContentModifiedTime(new DateTime(modifiedTime));

    // Bulk commands keep the revision created in checkinContents; otherwise createRevision is
    // called again here.
    if (!isBulk)
      {
        m_request.createRevision();
      }

    Property[] propertiesForUpdate = this.saveContentToVault(server, false);

    boolean forceCheckin = opt.getForceCheckin();
    String reason = opt.getCheckinReason() == null ? EMPTY_STRING : opt.getCheckinReason();
    int revisionLabelID = this.getRevisionLabelID();
    boolean fAffectKW = file.getUsesKeywords(opt);
    int lockType = opt.getLockType().getID();
    if (m_request.getManager().getView().getProject().isRequireLockForCheckin() && lockType != ViewMember.LockType.UNLOCKED.getID() && lockType != ViewMember.LockType.NON_EXCLUSIVE.getID())
      {
        lockType = ViewMember.LockType.EXCLUSIVE.getID();
      }

    if (opt.getBreakLock())
      {
        lockType |= 0x10;
      }

    return new CmdFileCheckin(file,
                              forceCheckin,
                              m_request.getRevisionID(),
                              m_request.isLocallyModified(),
                              propertiesForUpdate,
                              reason,
                              lockType,
                              revisionLabelID,
                              fAffectKW,
                              null,
                              m_request.getManager());
  }
} // CheckinToServer

/**
 * Wraps content for text handling: binary content passes through unchanged, while text line
 * endings are rewritten to CRLF and keyword lines are read through a keyword reader. The first EOL
 * format seen in the source is remembered.
 */
private static final class FileContent extends Content
{
private boolean               m_bUsesKeywords;
private LineReader            m_eolSource;
private File.EOLFormat m_eolFormat;

private FileContent(boolean bUsesKeywords)
  {
    m_bUsesKeywords = bUsesKeywords;
  }

protected InputStream getInputStream(InputStream inputStream)
  {
    // Binary content is returned unwrapped, so no EOL or keyword handling applies to it.
    if(Type.BINARY.match(getContentType()))
      {
        return inputStream;
      }

    Reader reader = new Sender.IdentityReader(inputStream);

    try
      {
        // The LineReader sits under the EOLReader, so it sees the source's own line endings before
        // they become CRLF.
        m_eolSource = new LineReader(reader);
        reader = new EOLReader(m_eolSource, Platform.EOL.CRLF.getEOL());

        if (m_bUsesKeywords)
          {
            Keywords expander = new Keywords();
            File.KeywordReader kwReader = new File.KeywordReader(new LineReader(reader), expander.getKeywords(), false, null);
            reader = kwReader;
            appendHistory(kwReader);
          }
      }
    catch (IOException ioe)
      {
      }

    return new TextInputStream(reader);
  }

/**
 * After hashing, the EOL format is captured (only the first time) and the line reader is closed
 * and cleared, so the next read opens a fresh one.
 */
public MD5 getMD5()
  {
    try
      {
        final MD5 checksum = super.getMD5();
        // Must be called every time so that a new data is tracked.
        initEOL();
        return checksum;
      }
    finally
      {
        try
          {
            if (m_eolSource != null)
              {
                m_eolSource.close();
              }
          }
        catch (IOException closeex)
          {
            // ignore close failures
          }
        m_eolSource = null;
      }
  }

protected void writeToVault(Server server)
  {
    try
      {
        super.writeToVault(server);
        // Must be called every time so that a new data is tracked.
        initEOL();
      }
    finally
      {
        try
          {
            if (m_eolSource != null)
              {
                m_eolSource.close();
              }
          }
        catch (IOException closeex)
          {
            // ignore close failures
          }
        m_eolSource = null;
      }
  }

private void initEOL()
  {
    // The first non-null format wins; later reads do not change it.
    if (m_eolFormat == null && m_eolSource != null)
      {
        m_eolFormat = m_eolSource.getEOLFormat();
      }
  }

protected void savePreloadedContentProperties(CheckinRequest request)
  {
    super.savePreloadedContentProperties(request);
    // The EOL property is set only when the content has been saved. An explicit EOL option beats
    // the detected format, which is applied only when the file has no EOL format yet.
    if (isSaved())
      {
        File file = request.getFile();
        Property property = ((File.Type)file.getType()).getProperties().find("EOL");
        // Set the EOL on the File that is being checked in.
        if (request.getOptions().getEOLFormat() != null)
          {
            file.setCachedValue((EnumeratedProperty)property, new Integer(request.getOptions().getEOLFormat().getID()));
          }
        else if (file.getEOLFormat() == null && m_eolFormat != null)
          {
            file.setCachedValue((EnumeratedProperty)property, new Integer(m_eolFormat.getID()));
          }
      }
  }

static Content fromContent(Content content, boolean bUsesKeywords)
  {
    FileContent result = new FileContent(bUsesKeywords);
    result.copyFrom(content);
    return result;
  }

public static Content fromFile(
    java.io.File file,
    Content.Type fileType,
    boolean bUsesKeywords)
        throws FileNotFoundException, IOException
  {
    return fromContent(Content.fromFile(file, fileType, null), bUsesKeywords);
  }

public static Content fromStream(
    InputStream inputStream,
    boolean bIsBinary,
    boolean bUsesKeywords)
        throws IOException
  {
    // The whole stream is copied into memory through a 65536-byte buffer before the type is
    // decided.
    if (inputStream == null)
      {
        Assert.nullArgument("InputStream");
      }

    ByteArrayOutputStream bytesBuffer = new ByteArrayOutputStream();
    StreamUtils.bufferedTransfer(inputStream, bytesBuffer, 65536);
    byte[] bytes = bytesBuffer.toByteArray();
    Content.Type type = null;

    if (!bIsBinary)
      {
        // content with a zero byte is treated as binary
        boolean bIsBinary2 = false;
        // Any zero byte makes the content binary. For example, UTF-16 text holding ASCII
        // characters contains zero bytes and so is stored as binary.
        for (byte b : bytes)
          {
            if ((b & 0xFF) == 0)
              {
                bIsBinary2 = true;
                break;
              }
          }
        type = bIsBinary2 ? Content.Type.BINARY : Content.Type.PLAIN_TEXT;
      }
    else
      {
        type = Content.Type.BINARY;
      }

    return fromContent(Content.fromBytes(bytes, type, null), bUsesKeywords);
  }

public static Content fromStream(InputStream inputStream, Content.Type type, boolean bUsesKeywords) throws IOException
  {
    // Here the caller's type is passed to Content.fromStream instead of being detected from the
    // bytes.
    return fromContent(Content.fromStream(inputStream, type, null), bUsesKeywords);
  }

protected static QueryPart newQueryPart(int queryBy, int index, Variant data, boolean isAlloced, boolean isUnicodeString)
  {
    return Content.newQueryPart(queryBy, index, data, isAlloced, isUnicodeString);
  }

protected static int getPropertyID(QueryPart query)
  {
    return Content.getPropertyID(query);
  }

protected static void setPropertyID(QueryPart query, int propertyID)
  {
    Content.setPropertyID(query, propertyID);
  }
} // FileContent

/**
 * Sends many file updates in one command: push writes the count and then each command, and pop
 * reads results in the same order. With a manager, pop also finishes each request and records its
 * change.
 */
private final static class CmdBulkFileUpdate extends CmdFileUpdate
{
private CheckinManager m_mgr;
private Vector m_commands;

public static boolean isSupported(Server server)
  {
    // Returns true for any server.
    return true;
  }

public CmdBulkFileUpdate(CheckinManager mgr)
  {
    m_mgr = mgr;
    m_commands = new Vector();
  }

public void add(CmdFileUpdate fileUpdate)
  {
    m_commands.addElement(fileUpdate);
  }

public File getFile(int index)
  {
    return ((CmdFileUpdate)m_commands.elementAt(index)).getFile();
  }

private static void fireChangedEvents(CmdFileUpdate[] updateCommands)
  {
    for (int i = 0; i < updateCommands.length; i++)
      {
        updateCommands[i].fireChangedEvent();
      }
  }

public Keywords.KeywordValues getKeywordValues()
  {
    Assert.internalError("CmdBulkFileUpdate.getKeywordValues()");
    return null;
  }

public ItemRevisionEX[] getHistory()
  {
    Assert.internalError("CmdBulkFileUpdate.getHistory()");
    return new ItemRevisionEX[0];
  }

public boolean isRetrySupported()
  {
    // Retry is supported only when every queued command supports it.
    Object[] checkinCommands = m_commands.toArray();
    for (int i = 0; i < checkinCommands.length; i++)
      {
        if (!((CmdFileUpdate)checkinCommands[i]).isRetrySupported())
          {
            return false;
          }
      }

    return true;
  }

public void prepareForRetry()
  {
    Object[] checkinCommands = m_commands.toArray();
    for (int i = 0; i < checkinCommands.length; i++)
      {
        ((CmdFileUpdate)checkinCommands[i]).prepareForRetry();
      }
  }

public boolean isBulkCommand()
  {
    return true;
  }
public void push(Command command) throws IOException
  {
    // For example, three queued commands write 3 and then push each command in order.
    command.writeInt(m_commands.size());
    Object[] checkinCommands = m_commands.toArray();
    for (int i = 0; i < checkinCommands.length; i++)
      {
        ((CmdFileUpdate)checkinCommands[i]).push(command);
      }
  }

public void close()
  {
    Object[] checkinCommands = m_commands.toArray();
    for (int i = 0; i < checkinCommands.length; i++)
      {
        ((CmdFileUpdate)checkinCommands[i]).close();
      }
  }

protected void writeParamsForUpdateType(Command command) throws IOException
  {
    Assert.internalError("CmdBulkFileUpdate.writeParamsForUpdateType()");
  }

public void pop(Command command) throws IOException
  {
    final Object[] checkinCommands = m_commands.toArray();
    for (int i = 0; i < checkinCommands.length; i++)
      {
        CmdFileUpdate update = (CmdFileUpdate)checkinCommands[i];
        update.pop(command);
        if (m_mgr != null)
          {
            // add and checkin filled m_cmdsToRequests, keyed by the command object.
            CheckinRequest checkinResult = (CheckinRequest)m_mgr.m_cmdsToRequests.get(checkinCommands[i]);

            // make sure the file is listed in its parent folder
            File file = checkinResult.getFile();
            if (file != null)
              {
                Folder parent = file.getParentFolder();

                // The file is added to its parent folder's listing when it is not already found
                // there.
                if (!parent.findItem(file))
                  {
                    parent.addItem(file);
                  }
              }

            checkinResult.setKeywordValues(update.getKeywordValues());
            checkinResult.setHistory(update.getHistory());
            checkinResult.setUpdateCommand(null);
            m_mgr.processRequestAfterCheckin(checkinResult);

            // Change type 9905 applies when the source file is new, 9940 when force-checkin is
            // set, and 9910 otherwise.
            int checkinType = checkinResult.getSourceFile().isNew() ? 9905 : (checkinResult.getOptions().getForceCheckin() ? 9940 : 9910);
            File oldFile = checkinResult.getSourceFile();
            oldFile.setParentFolder(checkinResult.getFile().getParentFolder());

            m_mgr.m_cp.addChange(new Change(m_mgr.m_cp, checkinResult.getSourceFile(), checkinResult.getFile(), checkinType));

            // record the change for the change session
            ChangeSession.CheckinChange cc = new ChangeSession.CheckinChange(checkinResult.getSourceFile(), checkinResult.getFile(), m_mgr.m_view.getServer().getTypes().FILE, checkinType);
            m_mgr.m_checkinChanges.add(cc);

            //Build a String of the changed items.
            String separator = Res.getString("COMMA_SEPARATOR");
            Item formerItem = null;
            if (null != cc.getSource())
              {
                formerItem = cc.getSource();
              }
            else
              {
                formerItem = cc.getTarget();
              }
            String formerItem_displayname = formerItem.getDisplayName(false);
            // The former item's display name is appended to the manager's description, which
            // createChangePackage later formats.
            m_mgr.m_description += formerItem_displayname + separator;
          }
      }
  }

}

/**
 * m_checkedInFiles is set by commit to the files it queued. m_description gathers the display
 * names used in the change package description.
 */
File[]  m_checkedInFiles;
private int     m_userID;
private String  m_description = "";

/**
 * Collects content files per web cache file. commit queues each through checkinFrom on the wrapped
 * manager, runs the check-in through JobRunner, removes the content files' status information and
 * wraps the returned files.
 */
public static final class WebCacheCheckinManager
{
private ArtifactCacheManager.Context m_context;
private CheckinManager               m_manager;
private Hashtable                    m_files;

WebCacheCheckinManager(ArtifactCacheManager.Context context, CheckinManager manager)
  {
    m_context = context;
    m_manager = manager;

    m_files = new Hashtable();
  }

public CheckinOptions getOptions()
  {
    return m_manager.getOptions();
  }

public void checkinFrom(File.WebCacheFile file, java.io.File contentFile)
  {
    m_files.put(file, contentFile);
  }

public boolean canCommit()
  {
    return m_manager.canCommit();
  }

public File.WebCacheFile[] commit()
  {
    File.WebCacheFile[] files = (File.WebCacheFile[])m_files.keySet().toArray(new File.WebCacheFile[0]);
    for (int i = 0; i < files.length; i++)
      {
        m_manager.checkinFrom((File)files[i].m_liveObject, (java.io.File)m_files.get(files[i]));
      }

    File[] checkedin = JobRunner.checkin(m_context.getUserEx(), m_context.getArtifactCacheManager(), m_manager);

    // Remove the content files from the status manager.
    java.io.File[] files2 = (java.io.File[])m_files.values().toArray(new java.io.File[0]);
    // Failures while removing status information are ignored, so a commit that already happened is
    // not reported as failing.
    boolean fCSen = Platform.getCaseSensitiveFileNames();

    for (int i = 0; i < files2.length; i++)
      {
        try
          {
            StatusMethod.getDefaultStatusManager().deleteStatusInformation(files2[i], fCSen);
          }
        catch (IOException ioex)
          {
            // ignored
          }
      }

    // The result is sized by the queued file count; if fewer files come back, the trailing entries
    // stay null.
    File.WebCacheFile[] result = new File.WebCacheFile[files.length];
    for (int i = 0; i < checkedin.length; i++)
      {
        result[i] = new File.WebCacheFile(m_context, checkedin[i]);
      }

    return result;
  }

public ChangePackage.WebCacheChangePackage getChangePackage()
  {
    // Returns null until the wrapped manager has a change package, which it loses again after a
    // rollback.
    ChangePackage cp = m_manager.getChangePackage();
    if (cp == null)
      {
        return null;
      }
    return (ChangePackage.WebCacheChangePackage)cp.getProxy(m_context);
  }

public View.WebCacheView getView()
  {
    View view = m_manager.getView();
    if (view == null)
      {
        return null;
      }
    return (View.WebCacheView)view.getProxy(m_context);
  }

}
}

package com.cylavan;

import com.cylavan.events.CheckinEvent;
import com.cylavan.util.Assert;
import com.cylavan.util.Platform;

import java.io.IOException;
import java.io.InputStream;

final class CheckinRequest extends FileRequest
{
  /** Constructor */
  public CheckinRequest(CheckinManager manager, File stFile,
    java.io.File fileSrc, CheckinOptions options)
  {
    this(manager, stFile, fileSrc, null, options);
  }

  /** Constructor */
  public CheckinRequest(CheckinManager manager, File stFile,
    InputStream streamSrc, CheckinOptions options)
  {
    this(manager, stFile, null, streamSrc, options);
    m_checkinFromStream = streamSrc;
  }

  /** Constructor */
  public CheckinRequest(CheckinRequest other)
  {
    // The copy shares the options object, the manager and the stream with other. The backup
    // snapshot and the original data are taken again from the file's current state.
    this(other.m_manager, other.getFile(), other.getWorkingFile(), other.m_checkinFromStream, other.getOptions());
  }

  /** Constructor */
  private CheckinRequest(CheckinManager manager, File stFile,
    java.io.File fileSrc, InputStream streamSrc, CheckinOptions options)
  {
    // Restoring on error is requested only when the manager's options ask for it and the source is
    // a file. With a stream source it is always off.
    super(stFile, fileSrc, manager.getOptions().getRestoreFileOnError() && streamSrc == null, true, true);

    if (stFile == null)
    {
      Assert.internalError( "CheckinRequest.CheckinRequest(), stFile=null");
    }

    m_manager = manager;

    m_checkinOptions = options;

    m_checkinFromStream = streamSrc;

    // Take a snapshot of the File object as it is before the checkin.
    m_backupFile = (File)getFile().copyItem( 1);

    // This is captured at construction, so later changes to the file's new state during check in
    // do not affect it.
    m_isAdd = stFile.isNew();

    // Take a snapshot of the raw property values for this file object.
    m_originalData = (ViewMember.ViewMember_Data)stFile.getCachedObject();
  }

  /**
   * Replaces the snapshot that rollback() restores from.
   */
  void backupFile()
  {
    m_backupFile = (File)getFile().copyItem(1);
  }

  boolean isAdd()
  {
    return m_isAdd;
  }

  ViewMember.ViewMember_Data getOriginalData()
  {
    return m_originalData;
  }

  Keywords.KeywordValues getKeywordValues()
  {
    return m_keywordValues;
  }

  FileRevisionID getRevisionID()
  {
    return m_revID;
  }

  ItemRevisionEX[] getHistory()
  {
    return m_history;
  }

  /**
   * A file source has its character set detected from the file. A stream source becomes BINARY
   * only if no character set is set yet. An explicit character set in the options is applied last
   * and overrides both.
   */
  public void checkIfBinaryOrUnicode() throws IOException
  {
    File stFile = getFile();

    if (!useCheckinFromStream())
    {

      // determine file's charset
      stFile.setFileType(getResolvedFile(), true);
    }
    else
    {
      if( stFile.getCharacterSet() == null ) stFile.setCharacterSet(File.CharacterSet.BINARY);
    }

    // Allow manual override of the character set.
    if( getOptions().getCharacterSet() != null)
      stFile.setValue( stFile.getProperties().CHARACTER_SET, getOptions().getCharacterSet());

  }

  /**
   * With force checkin set, no sync lookup is done. m_locallyModified then keeps its current value
   * (false initially) and m_revID is left unchanged. Sync info from a different repository is
   * ignored in the same way.
   */
  public void createRevision() throws IOException
  {

      CheckinOptions opts = getOptions();
      Server server = m_item.getServer();
      Folder parentFolder = m_item.getParentFolder();

      File.WorkspaceSync syncInfo = null;

      java.io.File fileSrc = getResolvedFile();

      if (!opts.getForceCheckin())
      {
        syncInfo = server.getFileSyncInfo( parentFolder, fileSrc.getPath());

        if( syncInfo != null )
        {
          // Use the sync info only if it is for the same repository
          if( syncInfo.getRevisionIdentifier().getRepositoryID().equals(server.getRepositoryID()))
          {
            long fileSize = fileSrc.length();
            // The file counts as modified when either the size or the OLE automation timestamp
            // differs from the recorded digest. The timestamps are compared as exact doubles.
            double fileDate = Platform.getFileLastModified( fileSrc).toOATime();
            m_locallyModified = fileSize != syncInfo.getFileDigest().getFileSize() // Modified if file size is different OR
            || fileDate != syncInfo.getFileDigest().getFileTime().toOATime(); // time stamps are different.
            
            // Store the revision ID for consumers of this method.
            File.Revision rev = syncInfo.getRevisionIdentifier();
            m_revID.setRevisionInfo(rev.getRootObjectID(), rev.getObjectID(), rev.getRevisionNumber(),
              rev.getContentRevision(), rev.getDotNotation().toString());
          }
        }
      }
  }

  public boolean isLocallyModified()
  {
    return m_locallyModified;
  }


  public File getSourceFile()
  {
    return m_backupFile;
  }

  public void rollback()
  {
    // Restore the in-memory object from the snapshot taken before the checkin
    m_backupFile.copyInto(m_item, 1);
  }

  public void setHistory( ItemRevisionEX[] rexs)
  {
    m_history = rexs;
  }

  public void setKeywordValues( Keywords.KeywordValues kv)
  {
    m_keywordValues = kv;
  }

  public File getFile()
  {
    return getRequestedFile();
  }

  /**
   * Giving a working file drops any stream source, so useCheckinFromStream() returns false
   * afterwards.
   */
  public void setWorkingFile(java.io.File file)
  {
    super.setWorkingFile(file);
    if( file != null && useCheckinFromStream())
      m_checkinFromStream = null;
  }

  public InputStream getCheckinFromStream()
  {
    return m_checkinFromStream;
  }

  // Methods to support streams and InputStream objects

  public boolean useCheckinFromStream()
  {
    return (m_checkinFromStream != null);
  }

  public void setUpdateCommand(CmdFileUpdate cmdUpdate)
  {
    m_updateCommand = cmdUpdate;
  }

  public CmdFileUpdate getUpdateCommand()
  {
    return m_updateCommand;
  }

  /**Sets the current checkin event as the current state being processed
   * @param checkinEvent
   * @return the value of the callback
   */
  public boolean sendCheckinEvent(CheckinEvent checkinEvent)
  {
    // A finished, successful event goes to onNotifyProgress and a finished, failed one to
    // onCheckinError. An unfinished event goes to onCheckinStart. The working file and options are
    // taken from the event only after the callback, so changes made by the handler apply. Taking
    // a non-null working file also clears any stream.
    m_checkinEvent = checkinEvent;
    boolean retVal = true;
    if(m_checkinEvent.isFinished())
    {
      if(m_checkinEvent.isSuccessful())
        retVal = m_checkinEvent.getCheckinManager().onNotifyProgress(m_checkinEvent);
      else
        retVal = m_checkinEvent.getCheckinManager().onCheckinError(m_checkinEvent);
    }
    else
      retVal = m_checkinEvent.getCheckinManager().onCheckinStart(m_checkinEvent);
    setWorkingFile(checkinEvent.getCurrentWorkingFile());
    setOptions(checkinEvent.getOptions());
    return retVal;
  }
  
  /**Sets the current checkin event in progress
   * @param checkinEvent
   * @return the value of the callback
   */
  public boolean sendOngoingCheckinEvent(CheckinEvent checkinEvent)
  {
    m_checkinEvent = checkinEvent;
    boolean retVal = m_checkinEvent.getCheckinManager().onNotifyProgress(m_checkinEvent);
    setWorkingFile(checkinEvent.getCurrentWorkingFile());
    setOptions(checkinEvent.getOptions());
    
    return retVal;
  }

  public Content getContent()
  {
    return m_content;
  }

  public void setContent( Content content)
  {
    m_content = content;
  }

  public void setCheckInResult(File.CheckInResult checkInResult)
  {
    m_checkInResult = checkInResult;
  }

  public File.CheckInResult getCheckinResult()
  {
    return m_checkInResult;
  }

  public boolean hasOptions()
  {
    return m_checkinOptions != null;
  }

  public CheckinOptions getOptions()
  {
    // Options are created lazily from the manager's options. hasOptions() therefore returns true
    // after the first call here even if none were supplied.
    if( m_checkinOptions == null)
      m_checkinOptions = new CheckinOptions( m_manager.getOptions());

    return m_checkinOptions;
  }

  public void setOptions(CheckinOptions option)
  {
    m_checkinOptions = option;
  }

  public boolean isLabeled()
  {
    return m_isLabeled;
  }

  public void setLabeled(boolean labeled)
  {
    m_isLabeled = labeled;
  }

  public CheckinManager getManager()
  {
    return m_manager;
  }

  public File.Keyword[] getKeywords()
  {
    return m_keywords;
  }

  public void setKeywords(File.Keyword[] keywords)
  {
    m_keywords = keywords;
  }

  public boolean isProcessed()
  {
    return m_isProcessed;
  }

  public void setProcessed(boolean processed)
  {
    m_isProcessed = processed;
  }

  private CheckinManager m_manager;
  private InputStream m_checkinFromStream;
  private CheckinEvent m_checkinEvent;
  private CheckinOptions m_checkinOptions = null;
  private Content m_content = null;
  private File.CheckInResult m_checkInResult = null;
  private com.cylavan.File m_backupFile = null;
  private com.cylavan.CmdFileUpdate m_updateCommand = null;
  private Keywords.KeywordValues m_keywordValues = null;
  private ItemRevisionEX[] m_history = null;
  private File.Keyword[] m_keywords = null;
  FileRevisionID m_revID = new FileRevisionID();
  boolean m_locallyModified = false;
  private boolean m_isAdd = false;
  private ViewMember.ViewMember_Data m_originalData = null;
  private boolean m_isLabeled = false;
  private boolean m_isProcessed = false;
}

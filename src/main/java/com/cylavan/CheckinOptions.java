package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.Encoding;

import java.io.IOException;
import java.io.InputStream;

/**
 * The CheckinOptions class provides a container for various options for
 * use when checking in files.
 */
public final class CheckinOptions
{
  /**
   * Wraps CheckinOptions for the web cache, as CheckoutOptions.WebCacheCheckoutOptions does for
   * check out.
   */
  public static final class WebCacheCheckinOptions
  {
    CheckinOptions m_options;

    WebCacheCheckinOptions(CheckinOptions options)
    {
      if (options == null)
        Assert.nullArgument("CheckinOptions");
      m_options = options;
    }
  }

  /**
   * Compared by value in the constructor that takes client options, to detect an encoding with an
   * empty name.
   */
  private static final String EMPTY_STRING = "";

  /** Do not construct instances of this class. */
  public CheckinOptions(View view)
  {
    // Every constructor calls this first so that fields not set below keep the defaults from
    // initialize().
    initialize();

    // A null view is reported through Assert.internalError before the project is read.
    if (view == null)
    {
      Assert.internalError( "CheckinOptions.CheckinOptions(), view=null");
    }
    m_view = view;

    // Populate from the properties of the project.
    Project project =  view.getProject();
    // The project is repopulated so the check-in defaults below reflect its current properties
    // rather than a stale cache.
    project.populate(); // repopulate to ensure the latest properties are present.
    // Keyword expansion follows the project's setting here, while the client-options constructor
    // always enables it.
    setKeywordExpansionEnabled(m_bKeywordExpansionEnabled = project.getExpandKeywords());
    m_bMarkProcessItemComplete = false;
    m_bAttachNewLabelsOnly = false;
    m_bMarkUnlockedFilesReadOnly = project.getMarkUnlockedWorkingFilesReadOnly();
    // The lock type is only changed when the project requires a lock for check in. Otherwise it
    // stays at the ID set by initialize().
    if( project.isRequireLockForCheckin())
      setLockType( ViewMember.LockType.EXCLUSIVE);
    // The default CylaVan encoding takes precedence, and the client options' default encoding is
    // used only when it is null. If either lookup throws IOException, the encoding stays null from
    // initialize().
    try
    {
      Encoding sDefaultCylaVanEncoding = Encoding.getDefaultCylaVanEncoding();
      if( sDefaultCylaVanEncoding != null)
        m_sFileEncoding = sDefaultCylaVanEncoding;
      else
        m_sFileEncoding = CylaVanClientOptions.getDefault().getFileDefaultEncoding();
    }
    catch( IOException ioe)
    {
      // Do nothing
    }
  }

  /** Do not construct instances of this class. */
  public CheckinOptions(CylaVanClientOptions defaultOptions)
  {
    initialize();
    // This is always true here, regardless of any project setting.
    m_bKeywordExpansionEnabled = true;
    m_sFileEncoding = defaultOptions.getFileDefaultEncoding();
    m_bMarkUnlockedFilesReadOnly = defaultOptions.getFileMarkUnlockedFilesReadOnly();
    // A null encoding, or one whose name is empty, is replaced by the default CylaVan encoding
    // when one exists. Otherwise the client option's value is kept as it is.
    if( m_sFileEncoding == null || m_sFileEncoding.getName().equals(EMPTY_STRING))
    {
      Encoding sDefaultCylaVanEncoding = Encoding.getDefaultCylaVanEncoding();
      if( sDefaultCylaVanEncoding != null)
        m_sFileEncoding = sDefaultCylaVanEncoding;
    }
  }

  /** Do not construct instances of this class. */
  public CheckinOptions(CheckinOptions other)
  {
    // The view, the internal process item, the working file and the working stream are not copied.
    // They stay at the initialize() defaults, so setProcessItem on the copy builds a ProcessItem
    // without a view.
    initialize();
    m_bDeleteWorkingFile = other.m_bDeleteWorkingFile;
    m_bFileSkipped = other.m_bFileSkipped;
    m_bForceCheckin = other.m_bForceCheckin;
    m_bKeywordExpansionEnabled = other.m_bKeywordExpansionEnabled;
    m_EOLFormat = other.m_EOLFormat;
    m_CharacterSet = other.m_CharacterSet;
    m_bMarkProcessItemComplete = other.m_bMarkProcessItemComplete;
    m_bAttachNewLabelsOnly = other.m_bAttachNewLabelsOnly;
    m_bRestoreFileOnError = other.m_bRestoreFileOnError;
    m_bUpdateStatus = other.m_bUpdateStatus;
    // Only the array reference is copied, so element changes made through either object show in
    // both.
    m_CRsToMarkFixed = other.m_CRsToMarkFixed;
    m_nLockType = other.m_nLockType;
    m_processItem = other.m_processItem;
    m_revisionLabel = other.m_revisionLabel;
    m_sCheckinReason = other.m_sCheckinReason;
    m_sFileEncoding = other.m_sFileEncoding;
    m_bMarkUnlockedFilesReadOnly = other.m_bMarkUnlockedFilesReadOnly;
    m_bBreakLock = other.m_bBreakLock;
  }

  /**
   * Specifies a file lock to be placed on the item.
   * 
   * <p><b>NOTE:</b>You should interpret an inability to
   * place a lock on an item after it has been updated as
   * an update/check in failure.  In other words, the item
   * has been modified and added as a new revision, but
   * will not be available for subsequent updates.
   */
  public void setLockType(ViewMember.LockType lockType)
  {
    if( lockType == null)
      Assert.nullArgument("LockType", "lockType");
    // The lock is stored as its numeric ID, and getLockType() maps it back with LockType.fromID.
    m_nLockType = lockType.getID();
  }

  /**
   * Returns the lock type to be placed on the item.
   * @see #setLockType(ViewMember.LockType)
   */
  public ViewMember.LockType getLockType()
  {
    // Returns whatever fromID gives for the stored ID, including the initial ID from initialize().
    return ViewMember.LockType.fromID( m_nLockType);
  }

  public boolean getBreakLock()
  {
    return m_bBreakLock;
  }

  public void setBreakLock(boolean bBreak)
  {
    m_bBreakLock = bBreak;
  }

  /**
   * Gets the end of line (EOL) convention to use during
   * check in.
   */
  public File.EOLFormat getEOLFormat()
  {
    return m_EOLFormat;
  }


  /**
   * Sets the character encoding the file is checked in as.
   */
  public void setCharacterSet(File.CharacterSet nCharacterSet)
  {
    m_CharacterSet = nCharacterSet;
  }


  /**
   * Gets the character encoding the file is checked in as.
   */
  public File.CharacterSet getCharacterSet()
  {
    return m_CharacterSet;
  }

  /**
   * Sets the end of line (EOL) convention to use during
   * check in.  The default is null.
   */
  public void setEOLFormat(File.EOLFormat eolFormat)
  {
    m_EOLFormat = eolFormat;
  }

  /**
   * Gets Boolean flag indicates whether the working file is to
   * be marked with read-only attribute after check in if it is not locked in
   * the repository.
   */
  public boolean getMarkUnlockedFilesReadOnly()
  {
    return m_bMarkUnlockedFilesReadOnly;
  }

  /**
   * Returns the file encoding
   */
  public Encoding getFileEncoding() { return m_sFileEncoding; }

  /**
   * Sets the file encoding
   */
  public void setFileEncoding(Encoding sFileEncoding) { m_sFileEncoding = sFileEncoding; }

  /**
   * Sets Boolean flag indicates whether the working file is to
   * be marked with read-only attribute after check in if it is not locked in
   * the repository.
   */
  public void setMarkUnlockedFilesReadOnly(boolean bMarkReadOnly)
  {
    m_bMarkUnlockedFilesReadOnly = bMarkReadOnly;
  }

  /**
   *  Sets a Boolean flag indicating whether the status is
   * updated during check in.  The default is true.
   * @see #getUpdateStatus()
   */
  public void setUpdateStatus(boolean bUpdateStatus)
  {
    m_bUpdateStatus = bUpdateStatus;
  }

  /**
   * Gets a Flag that indicates whether the Change Request should be marked
   * complete after check in.
   */
  public boolean getMarkProcessItemComplete()
  {
    return m_bMarkProcessItemComplete;
  }

  /**
   * Sets a Flag that indicates whether the Change Request should be marked
   * complete after check in.
   */
  public void setMarkProcessItemComplete(boolean bMarkComplete)
  {
    m_bMarkProcessItemComplete = bMarkComplete;
  }

  /**
   * Gets the Boolean flag indicating whether only new labels are attached
   * to the Change Request which check in occurred for.
   */
  public boolean getAttachNewLabelsOnly()
  {
    return m_bAttachNewLabelsOnly;
  }

  /**
   * Sets the Boolean flag indicating whether only new labels are attached
   * to the Change Request which check in occurred for.
   */
  public void setAttachNewLabelsOnly(boolean bAttachOnly)
  {
    m_bAttachNewLabelsOnly = bAttachOnly;
  }

  /**
   * Returns the Change Request associated with the check in.
   * @see #setProcessItem(Item)
   */
  public Item getProcessItem()
  {
    return m_processItem;
  }

  /**
   * Returns the internal representation of the process item.
   */
  ProcessItem getPI(){ return m_pi; }

  /**
   * Sets the Change Request to use for the checkin.
   */
  public void setProcessItem(Item pi)
  {
    // Create the process item
    if( m_view != null)
      m_pi = new ProcessItem( pi, m_view);
    else
      m_pi = new ProcessItem( pi);
    // The process item is fetched from the link cache before the public field is updated. If
    // verifyIsEnabled then fails, both m_pi and m_processItem already refer to the new item.
    m_pi.fetchFromLinkCache( true);
    m_processItem = pi;
    m_pi.verifyIsEnabled();
  }

  /**
   * Gets the label to attach to the revision created during the checkin.
   */
  public Label getRevisionLabel()
  {
    return m_revisionLabel;
  }

  /**
   * Sets the label to attach to the revision created during the checkin.
   */
  public void setRevisionLabel(Label label)
  {
    m_revisionLabel = label;
  }

  /**
   * Gets a Boolean flag indicating whether a new revision should be forced,
   * regardless of whether modifications are detected.
   * The default is false.
   */
  public boolean getForceCheckin()
  {
    return m_bForceCheckin;
  }

  /**
   * Sets a Boolean flag indicating whether a new revision should be forced,
   * regardless of whether modifications are detected.
   * The default is false.
   */
  public void setForceCheckin(boolean bForce)
  {
    m_bForceCheckin = bForce;
  }

  /**
   * Returns true if the check in event was flagged as skipped.
   */
  public boolean isFileSkipped()
  {
    return m_bFileSkipped;
  }

  /**
   *  Sets the Boolean flag  that indicates whether the check in event was flagged as skipped
   */
  public void setFileSkipped(boolean bFileSkipped)
  {
    m_bFileSkipped = bFileSkipped;
  }

  /**
   * Gets the Boolean flag indicating whether the status is
   * updated during check in. The default is true.
   */
  public boolean getUpdateStatus()
  {
    return m_bUpdateStatus;
  }

  /**
   * Enables auto-expansion of keywords if set to true.  Set to false to prevent
   * expansion. 
   */

  public void setKeywordExpansionEnabled(boolean bEnabled)
  {
    m_bKeywordExpansionEnabled = bEnabled;
  }

  /**
   * Returns true if auto-expansion of keywords is enabled.  The default
   * depends on how the CheckinOptions object was created.
   */
  public boolean getKeywordExpansionEnabled()
  {
    return m_bKeywordExpansionEnabled;
  }

  /**
   * Returns an array containing the Change Requests which will be marked fixed after
   * the current file is checked in.
   *
   * @see #setCRsToMarkFixed
   */
  public ChangeRequest[] getCRsToMarkFixed()
  {
    return m_CRsToMarkFixed;
  }

  /**
   * Sets the Change Requests which will be marked fixed by the checkin after the
   * current file is checked in.  A null array is stored as an empty one.
   */
  public void setCRsToMarkFixed(ChangeRequest[] crs)
  {
    // A null argument becomes an empty array, so the getter never returns null after this call.
    if (crs == null)
      m_CRsToMarkFixed = new ChangeRequest[0];
    else
      m_CRsToMarkFixed = crs;
  }

  /**
   * Gets a String indicating the reason for the check in.  This will be recorded in
   * the revision history.  An empty string indicates no description was specified.
   * The default is an empty string.
   */
  public String getCheckinReason()
  {
    return m_sCheckinReason;
  }

  /**
   * Sets a String indicating the reason for the check in.  This will be recorded in
   * the revision history.  An empty string indicates no description was specified.
   * The default is an empty string.
   */
  public void setCheckinReason(String sReason)
  {
    // A null reason is stored as an empty string. equals() relies on this when it calls
    // m_sCheckinReason.equals without a null check.
    m_sCheckinReason = sReason == null ? "" : sReason;
  }

  /**
   * Gets a Boolean flag indicating whether a working file is to be
   * deleted after the check in operation has been completed.
   */
  public boolean getDeleteWorkingFile()
  {
    return m_bDeleteWorkingFile;
  }

  /**
   * Returns true if the two option objects have the same values.
   */
  public boolean equals(Object objOther)
  {
    if (this == objOther)
      return true;

    if (objOther == null || !(objOther instanceof CheckinOptions))
      return false;

    CheckinOptions copt = (CheckinOptions) objOther;

    // The EOL format may be null (its default), so it is compared null-safely before the other
    // fields.
    if (m_EOLFormat == null)
    {
      if (copt.m_EOLFormat != null)
        return false;
    }
    else if (!m_EOLFormat.equals(copt.m_EOLFormat))
    {
      return false;
    }

    // Encoding, character set, Change Requests, process item, revision label, read-only marking,
    // break-lock and the working file or stream take no part in equality.
    if (     m_bDeleteWorkingFile      == copt.m_bDeleteWorkingFile
    && m_bFileSkipped             == copt.m_bFileSkipped
    && m_bForceCheckin            == copt.m_bForceCheckin
    && m_bKeywordExpansionEnabled == copt.m_bKeywordExpansionEnabled
    && m_bMarkProcessItemComplete == copt.m_bMarkProcessItemComplete
    && m_bAttachNewLabelsOnly     == copt.m_bAttachNewLabelsOnly
    && m_bRestoreFileOnError      == copt.m_bRestoreFileOnError
    && m_bUpdateStatus            == copt.m_bUpdateStatus
    && m_nLockType                == copt.m_nLockType
    && m_sCheckinReason.equals(copt.m_sCheckinReason)
    )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Returns a hash code derived from values that equals() compares.
   */
  public int hashCode()
  {
    return 31 * m_sCheckinReason.hashCode() + m_nLockType;
  }

  /**
   * Gives a String representation of this object for debugging purposes.
   */
  public String toString()
  {
    // Only a subset of the options is printed.
    StringBuffer sb = new StringBuffer();
    sb.append("\tCheckinOptions:");
    sb.append("\n\t\tCheckinReason:\t\t" + getCheckinReason());
    sb.append("\n\t\tLockType:\t\t" + getLockType());
    sb.append("\n\t\tForceCheckin:\t\t" + getForceCheckin());
    sb.append("\n\t\tEOLFormat:\t" + getEOLFormat());
    sb.append("\n\t\tUpdateStatus:\t\t" + getUpdateStatus());
    sb.append("\n\t\tRestoreFileOnError:\t" + getRestoreFileOnError());
    return sb.toString();
  }

  /**
   * Sets a Boolean flag indicating whether a working file is to be
   * deleted after the check in operation has been completed.
   */
  public void setDeleteWorkingFile(boolean bDelete)
  {
    m_bDeleteWorkingFile = bDelete;
  }

  /**
   * If true, restore the working file if an error occurs during check in.
   */
  public void setRestoreFileOnError(boolean bRestore)
  {
    m_bRestoreFileOnError = bRestore;
  }

  /**
   * If true, restore the working file if an error occurs during check in.
   * Default is true.
   */
  public boolean getRestoreFileOnError()
  {
    return m_bRestoreFileOnError;
  }

  /**
   * Set a file instance for use as the workingFile during the check in
   * operation.
   */
  void setWorkingFile(java.io.File fileWorking)
  {
    m_workingFile = fileWorking;
  }

  /**
   * Gets the java.io.File instance for use as the workingFile during the check in
   * operation.  Returns null if no working file is specified.
   */
  java.io.File getWorkingFile()
  {
    return m_workingFile;
  }

  /**
   * Set a stream for use as the workingFile during the check in operation.
   */
  void setWorkingStream(InputStream stream)
  {
    m_workingStream = stream;
  }

  /**
   * Gets the InputStream to get file input from.
   * Returns null if none was specified.
   */
  InputStream getWorkingStream()
  {
    return m_workingStream;
  }

  /**
   * These are the shared defaults. Restore-on-error and update-status start true, and every other
   * flag starts false. The lock type starts as the raw ID 3, the Change Request list is empty
   * rather than null, and the reason is empty.
   */
  private void initialize()
  {
    m_bDeleteWorkingFile = false;
    m_EOLFormat = null;
    m_CharacterSet = null;
    m_bFileSkipped = false;
    m_bForceCheckin = false;
    m_bKeywordExpansionEnabled = false;
    m_bMarkProcessItemComplete = false;
    m_bAttachNewLabelsOnly = false;
    m_bRestoreFileOnError = true;
    m_bUpdateStatus = true;
    m_bMarkUnlockedFilesReadOnly = false;
    m_CRsToMarkFixed = new ChangeRequest[0];
    // This is a raw ID, read back through ViewMember.LockType.fromID.
    m_nLockType = 3;
    m_processItem = null;
    m_revisionLabel = null;
    m_sCheckinReason = EMPTY_STRING;
    m_sFileEncoding = null;
    m_view = null;
    m_pi = null;
    m_bBreakLock = false;
    m_workingFile = null;
    m_workingStream = null;
  }

  private boolean m_bDeleteWorkingFile;
  private File.EOLFormat m_EOLFormat;
  private File.CharacterSet m_CharacterSet;
  private boolean m_bFileSkipped;
  private boolean m_bForceCheckin;
  private boolean m_bKeywordExpansionEnabled;
  private boolean m_bMarkProcessItemComplete;
  private boolean m_bAttachNewLabelsOnly;
  private boolean m_bRestoreFileOnError;
  private boolean m_bUpdateStatus;
  private boolean m_bMarkUnlockedFilesReadOnly;
  private ChangeRequest[] m_CRsToMarkFixed;
  private int m_nLockType;
  private Item m_processItem;
  private Label m_revisionLabel;
  private String m_sCheckinReason;
  private Encoding m_sFileEncoding;
  private View m_view;
  private ProcessItem m_pi;
  private boolean m_bBreakLock;
  private java.io.File m_workingFile;
  private InputStream m_workingStream;
}

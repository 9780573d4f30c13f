package com.cylavan;

import com.cylavan.events.CheckoutEvent;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.Encoding;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The CheckoutOptions class provides a container for various options for
 * use when checking out files.
 */
public final class CheckoutOptions
{
  /**
   * Transforms the content of a file as it is written during check out.
   */
  public interface ContentFilter
  {
    /**
     * Returns the stream the checked-out content of the file is written to; it writes on to out.
     */
    public OutputStream getOutputStream(File file, OutputStream out) throws IOException;
  }

  /**
   * Wraps CheckoutOptions for the web cache.
   */
  public static final class WebCacheCheckoutOptions
  {
    CheckoutOptions m_options;

    WebCacheCheckoutOptions(CheckoutOptions options)
    {
      if (options == null)
        Assert.nullArgument("CheckoutOptions");
      m_options = options;
    }
  }

  /** Do not construct instances of this class. */
  public CheckoutOptions(View view)
  {
    // Every constructor calls this first so that fields not set below keep the defaults from
    // initialize().
    initialize();

    if (view == null)
    {
      Assert.internalError( "CheckoutOptions.CheckoutOptions(), view=null");
    }

    // Populate from the properties of the project.
    Project project = view.getProject();
    project.populate(); // repopulate to ensure the latest properties are present.
    m_bKeywordExpansionEnabled = project.getExpandKeywords();
    m_bMarkUnlockedFilesReadOnly = project.getMarkUnlockedWorkingFilesReadOnly();
    m_sFileEncoding = Encoding.getDefaultCylaVanEncoding();
  }

  /** Do not construct instances of this class. */
  public CheckoutOptions(CheckoutOptions other)
  {
    // The working file and the working stream are not copied.
    initialize();
    m_nCheckoutType = other.m_nCheckoutType;
    m_checkoutByDate = other.m_checkoutByDate;
    m_checkoutByLabel = other.m_checkoutByLabel;
    m_checkoutByPromotionState = other.m_checkoutByPromotionState;
    m_nCheckoutByViewVersion = other.m_nCheckoutByViewVersion;
    m_EOLFormat = other.m_EOLFormat;
    m_bFileSkipped = other.m_bFileSkipped;
    m_bForceCheckout = other.m_bForceCheckout;
    m_bKeywordExpansionEnabled = other.m_bKeywordExpansionEnabled;
    m_bRestoreFileOnError = other.m_bRestoreFileOnError;
    m_bUpdateStatus = other.m_bUpdateStatus;
    m_bTimeStampNow = other.m_bTimeStampNow;
    m_nLockType = other.m_nLockType;
    m_bBreakLock = other.m_bBreakLock;
    m_sFileEncoding = other.m_sFileEncoding;
    m_bMarkUnlockedFilesReadOnly = other.m_bMarkUnlockedFilesReadOnly;
    m_contentFilter = other.m_contentFilter;
  }

  /**
   * How the revisions to check out are chosen: 0 the current revisions, 1 by date, 2 by label,
   * 3 by promotion state, 4 by view version.
   */
  public int getCheckoutType()
  {
    return m_nCheckoutType;
  }

  /**
   * Checks out the revisions current at the given time.
   */
  public void setCheckoutByDate(DateTime date)
  {
    if (date == null)
      Assert.nullArgument("DateTime", "date");
    m_nCheckoutType = 1;
    m_checkoutByDate = date;
  }

  public DateTime getCheckoutByDate()
  {
    return m_checkoutByDate;
  }

  /**
   * Checks out the revisions attached to the given label.
   */
  public void setCheckoutByLabel(Label label)
  {
    if (label == null)
      Assert.nullArgument("Label", "label");
    m_nCheckoutType = 2;
    m_checkoutByLabel = label;
  }

  public Label getCheckoutByLabel()
  {
    return m_checkoutByLabel;
  }

  /**
   * Checks out the revisions of the label the given promotion state currently points to.
   */
  public void setCheckoutByPromotionState(PromotionState state)
  {
    if (state == null)
      Assert.nullArgument("PromotionState", "state");
    m_nCheckoutType = 3;
    m_checkoutByPromotionState = state;
  }

  public PromotionState getCheckoutByPromotionState()
  {
    return m_checkoutByPromotionState;
  }

  /**
   * Checks out the revisions with the given view version.
   */
  public void setCheckoutByViewVersion(int version)
  {
    m_nCheckoutType = 4;
    m_nCheckoutByViewVersion = version;
  }

  public int getCheckoutByViewVersion()
  {
    return m_nCheckoutByViewVersion;
  }

  /**
   * Specifies a file lock to be placed on the item.
   */
  public void setLockType(ViewMember.LockType lockType)
  {
    if( lockType == null)
      Assert.nullArgument("LockType", "lockType");
    m_nLockType = lockType.getID();
  }

  /**
   * Returns the lock type to be placed on the item.
   */
  public ViewMember.LockType getLockType()
  {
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
   * Gets the end of line (EOL) convention the working file is written with; null keeps the
   * file's own.
   */
  public File.EOLFormat getEOLFormat()
  {
    return m_EOLFormat;
  }

  public void setEOLFormat(File.EOLFormat eolFormat)
  {
    m_EOLFormat = eolFormat;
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
   * Gets a Boolean flag indicating whether files are checked out even when the working file
   * is current or modified. The default is false.
   */
  public boolean getForceCheckout()
  {
    return m_bForceCheckout;
  }

  public void setForceCheckout(boolean bForce)
  {
    m_bForceCheckout = bForce;
  }

  /**
   * Gets the Boolean flag indicating whether the working file is to be marked with the read-only
   * attribute after check out if it is not locked in the repository.
   */
  public boolean getMarkUnlockedFilesReadOnly()
  {
    return m_bMarkUnlockedFilesReadOnly;
  }

  public void setMarkUnlockedFilesReadOnly(boolean bMarkReadOnly)
  {
    m_bMarkUnlockedFilesReadOnly = bMarkReadOnly;
  }

  /**
   * If true, the working file gets the current time instead of the revision's time. The
   * default is false.
   */
  public boolean getTimeStampNow()
  {
    return m_bTimeStampNow;
  }

  public void setTimeStampNow(boolean bNow)
  {
    m_bTimeStampNow = bNow;
  }

  /**
   * Gets the Boolean flag indicating whether the status is updated during check out. The
   * default is true.
   */
  public boolean getUpdateStatus()
  {
    return m_bUpdateStatus;
  }

  public void setUpdateStatus(boolean bUpdateStatus)
  {
    m_bUpdateStatus = bUpdateStatus;
  }

  /**
   * If true, restore the working file if an error occurs during check out. Default is true.
   */
  public boolean getRestoreFileOnError()
  {
    return m_bRestoreFileOnError;
  }

  /**
   * Enables auto-expansion of keywords if set to true.
   */
  public void setKeywordExpansionEnabled(boolean bEnabled)
  {
    m_bKeywordExpansionEnabled = bEnabled;
  }

  public boolean getKeywordExpansionEnabled()
  {
    return m_bKeywordExpansionEnabled;
  }

  /**
   * Returns true if the check out event was flagged as skipped.
   */
  public boolean isFileSkipped()
  {
    return m_bFileSkipped;
  }

  public void setFileSkipped(boolean bFileSkipped)
  {
    m_bFileSkipped = bFileSkipped;
  }

  public ContentFilter getContentFilter()
  {
    return m_contentFilter;
  }

  /**
   * Installs these options in the event, so changes a listener makes reach them.
   */
  void setOptions(CheckoutEvent event)
  {
    new NetMonitor.CommandProcessorPasswordEventEx().stOptns(event, this);
  }

  /**
   * Set a file instance to check out to.
   */
  void setWorkingFile(java.io.File fileWorking)
  {
    m_workingFile = fileWorking;
  }

  /**
   * The file to check out to; null if none is specified.
   */
  java.io.File getWorkingFile()
  {
    return m_workingFile;
  }

  /**
   * Set a stream to check out to.
   */
  void setWorkingStream(OutputStream stream)
  {
    m_workingStream = stream;
  }

  /**
   * The stream to check out to; null if none is specified.
   */
  OutputStream getWorkingStream()
  {
    return m_workingStream;
  }

  /**
   * These are the shared defaults. Restore-on-error and update-status start true, and every other
   * flag starts false. The lock type starts as the raw ID 3, as in CheckinOptions.
   */
  private void initialize()
  {
    m_nCheckoutType = 0;
    m_checkoutByDate = null;
    m_checkoutByLabel = null;
    m_checkoutByPromotionState = null;
    m_nCheckoutByViewVersion = -1;
    m_EOLFormat = null;
    m_bFileSkipped = false;
    m_bForceCheckout = false;
    m_bKeywordExpansionEnabled = false;
    m_bRestoreFileOnError = true;
    m_bUpdateStatus = true;
    m_bTimeStampNow = false;
    m_nLockType = 3;
    m_bBreakLock = false;
    m_sFileEncoding = null;
    m_bMarkUnlockedFilesReadOnly = false;
    m_contentFilter = null;
    m_workingFile = null;
    m_workingStream = null;
  }

  private int m_nCheckoutType;
  private DateTime m_checkoutByDate;
  private Label m_checkoutByLabel;
  private PromotionState m_checkoutByPromotionState;
  private int m_nCheckoutByViewVersion;
  private File.EOLFormat m_EOLFormat;
  private boolean m_bFileSkipped;
  private boolean m_bForceCheckout;
  private boolean m_bKeywordExpansionEnabled;
  private boolean m_bRestoreFileOnError;
  private boolean m_bUpdateStatus;
  private boolean m_bTimeStampNow;
  private int m_nLockType;
  private boolean m_bBreakLock;
  private Encoding m_sFileEncoding;
  private boolean m_bMarkUnlockedFilesReadOnly;
  private ContentFilter m_contentFilter;
  private java.io.File m_workingFile;
  private OutputStream m_workingStream;
}

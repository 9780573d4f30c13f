package com.cylavan.events;

import com.cylavan.CommandProcessor;

import java.io.File;
import java.util.EventObject;

/**
 * This event contains the working file on disk and its check-out status.
 * <p> 
 * This event is used by the CommandProcessor only.  A listener can use it
 * to cancel, skip or force the current checkin operation.  For example:
 * <p>
 * <code>
 * CommandProcessorStatusEvent evt = (CommandProcessorStatusEvent)event;<br/>
 * evt.getWorkingFileOnDisk();<br/>
 * evt.getStatus();<br/>
 * // here we skip the file<br/>
 * evt.skip();
 * </code>
 *
 */
public final class CommandProcessorStatusEvent extends EventObject
{
  private static final long serialVersionUID = 8737339966619659214L;

  private File m_file;
  /**
   * The status is transient; the working file and the chosen action survive serialization.
   */
  private transient com.cylavan.File.Status m_status;
  /**
   * Three-state action: FALSE means canceled, TRUE means skipped, null means forced. Exactly one
   * of isCanceled, isSkipped and isForced is true. A new event reads as forced until a listener
   * calls cancel or skip.
   */
  private Boolean m_action;

  /**
   * Constructor, an instance of CommandProcessorStatusEvent should be created by
   * CommandProcessor only.
   * 
   * @param source The CommandProcessor.
   * @param workingFileOnDisk The local working file.
   * @param status The current status.
   */
  /*package*/
  CommandProcessorStatusEvent(CommandProcessor source, File workingFileOnDisk, com.cylavan.File.Status status)
  {
    super(source);
    m_file = workingFileOnDisk;
    m_status = status;
    m_action = null;
  }

  /**
   * Gets the local working file.
   */
  public File getWorkingFileOnDisk()
  {
    return m_file;
  }

  /**
   * Gets the current check-out status of the working file.
   */
  public com.cylavan.File.Status getStatus()
  {
    return m_status;
  }
  
  /**
   * Checks canceled status.
   */
  public boolean isCanceled()
  {
    return Boolean.FALSE.equals(m_action);
  }
  
  /**
   * Cancels the current operation. Do not check in this file.
   */
  public void cancel()
  {
    // The last call wins. For example, skip() followed by cancel() leaves the event canceled and
    // no longer skipped.
    m_action = Boolean.FALSE;
  }

  /**
   * Checks skipped status.
   */
  public boolean isSkipped()
  {
    return Boolean.TRUE.equals(m_action);
  }
  
  /**
   * Causes checkin to skip the current file.
   */
  public void skip()
  {
    m_action = Boolean.TRUE;
  }
  
  /**
   * Causes checkin to force the current file.
   */
  public void force()
  {
    m_action = null;
  }
  
  /**
   * Checks forced status.
   */
  public boolean isForced()
  {
    return m_action == null;
  }
  
  /**
   * Returns the description of the source CommandProcessor.
   */
  public String toString()
  {
    // The source is always the CommandProcessor passed to the constructor, so this cast holds for
    // events built here.
    return ((CommandProcessor)getSource()).toString();
  }
}

package com.cylavan.events;

import com.cylavan.Folder;

import java.util.EventObject;

/**
 * This event is generated whenever the folder stucture has changed.
 *
 */
public final class FolderTreeEvent extends EventObject
{

  private static final long serialVersionUID = -1446781297939243493L;
  
   /**
   * The FolderTreeEvent constructor.
   * @param f the Folder on which listeners are notified
   */
  /*package*/
  FolderTreeEvent(Folder f)
  {
    // The folder is the source and must be non-null, or EventObject throws
    // IllegalArgumentException.
    super(f);
  }

  /**
   * Returns the Folder on which listeners are notified.
   */
  public Folder getFolder()
  {
    // The cast holds because the only constructor stores a Folder as the source.
    return (Folder)getSource();
  }
  
  /**
   * Returns an identification of the object that the event applies to.
   */
  public String toString()
  {
    Folder f = getFolder();
    return new StringBuffer().append("FolderTreeEvent(\"").append(f.getName()).append("\")").toString();
  }

}

package com.cylavan.events;

import com.cylavan.Folder;

import java.util.EventObject;

/**
 * This event is generated when a <b>Folder</b> is added, moved, changed or
 * removed.
 *
 */
public final class FolderEvent extends EventObject
{
  private static final long serialVersionUID = 8760475821767930340L;

  //old Folder
  private transient Folder m_oldFolder;
  //new Folder
  private transient Folder m_newFolder;

  /**
   * The FolderEvent constructor. The event source is newFolder, or oldFolder
   * if newFolder is null.
   * @param oldFolder the old <b>Folder</b> object.
   * @param newFolder the new <b>Folder</b> object, may be null.
   */
  /*package*/
  FolderEvent(Folder oldFolder, Folder newFolder)
  {
    // Falls back to the old folder when the new one is null. If both are null, EventObject throws
    // IllegalArgumentException.
    super(newFolder != null ? newFolder : oldFolder);
    m_oldFolder = oldFolder;
    m_newFolder = newFolder;
  }

  /**
   * Returns the new folder.
   * @return <b>newFolder may be null.</b>
   */
  public Folder getNewFolder()
  {
    return m_newFolder;
  }

  /**
   * Returns the old folder.
   */
  public Folder getOldFolder()
  {
    return m_oldFolder;
  }

  /**
   * Returns the name of the folder that this event represents.
   */
  public String toString()
  {
    Folder f = getNewFolder();
    // Mirrors the source choice made in the constructor, so a removal event with no new folder
    // names the old one.
    if (f == null)
      f = getOldFolder();
    return new StringBuffer().append( "FolderEvent(\"").append(f.getName()).append("\")").toString();
  }
}

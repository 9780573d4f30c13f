package com.cylavan.events;

/**
 * <p>
 * Objects implementing the <b>FolderListener</b> interface are called with a
 * <b>FolderEvent</b> when a <b>Folder</b> is added, moved, changed or removed.</p>
 * 
 */
public interface FolderListener extends com.cylavan.events.IFolderListener
{
  /**
   * Callback that notifies the listener that a new <b>Folder</b> has been added to
   * the Folder tree.
   */
  public void folderAdded(FolderEvent evt);

  /**
   * Callback that notifies the listener that a <b>Folder</b> has been moved in
   * the Folder tree.
   */
  public void folderMoved(FolderEvent evt);

  /**
   * Callback that notifies the listener that a <b>Folder</b>'s properties have
   * been modified.
   */
  public void folderChanged(FolderEvent evt);

  /**
   * Callback that notifies the listener that a <b>Folder</b> has been removed
   * in the Folder tree.
   */
  public void folderRemoved(FolderEvent evt);
}

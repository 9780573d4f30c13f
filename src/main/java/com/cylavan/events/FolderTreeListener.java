package com.cylavan.events;

/**
 * <p>
 * Objects implementing the <b>FolderTreeListener</b> interface are called with
 * a <b>FolderTreeEvent</b> when the folder structure changes.</p>
 * 
 */
public interface FolderTreeListener extends com.cylavan.events.IFolderListener
{
  /**
   * Callback that notifies the listener that a <b>Folder</b> has been moved,
   * added, removed or changed properties in the Folder tree.
   */
  public void folderTreeChanged(FolderTreeEvent evt);
}

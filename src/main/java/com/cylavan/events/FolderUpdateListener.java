package com.cylavan.events;

import java.util.EventListener;

/**
 * A client implements this interface to receive notification
 * when folders are added, moved, changed or removed.
 */
public interface FolderUpdateListener extends EventListener
{
	/**
	 * Called when folders are added.
	 * @param e Folder addition event.
	 */
	public void folderAdded(FolderUpdateEvent e);
	/**
	 * Called when folders are moved.
	 * @param e Folder move event.
	 */
	public void folderMoved(FolderUpdateEvent e);
	/**
	 * Called when a folder has changed.
	 * @param e Folder change event.
	 */
	public void folderChanged(FolderUpdateEvent e);
	/**
	 * Called when a folder has been removed.
	 * @param e Folder deletion event.
	 */
	public void folderRemoved(FolderUpdateEvent e);
}

package com.cylavan.events;

import com.cylavan.Folder;

import java.util.EventObject;

/**
 * An object representing an event that occurs on a folder.
 */
public final class FolderUpdateEvent extends EventObject
{
	private static final long serialVersionUID = -7389968194357982307L;
	/**
	 * Transient, like the EventObject source, so both folders are null after deserialization.
	 */
	private transient Folder m_oldFolder;
	private transient Folder m_newFolder;

	/**
	 * Creates a folder event object.
	 * The event source is the new folder, or the old folder if there is no new one.
	 * @param oldFolder The folder before the event.
	 * @param newFolder The folder after the event.
	 */
	public FolderUpdateEvent(Folder oldFolder, Folder newFolder)
	{
		// EventObject rejects a null source, so at least one of the two folders must be non-null.
		super((newFolder != null) ? newFolder : oldFolder);
		m_oldFolder = oldFolder;
		m_newFolder = newFolder;
	}
	/**
	 * The new Folder after being the subject of a change, add, or move event.
	 * @return The new Folder.
	 */
	public Folder getNewFolder()
	{
		return m_newFolder;
	}
	/**
	 * The old Folder before being the subject of a change, add, or move event.
	 * @return The old folder.
	 */
	public Folder getOldFolder()
	{
		return m_oldFolder;
	}
	/**
	 * Get the name of this object.
	 * First uses the new folder name, if present, else uses the old folder.
	 * @return This object's name plus the event type.
	 */
	public String toString()
	{
		Folder fold = getNewFolder();
		if(fold == null)
			fold = getOldFolder();
		// Throws NullPointerException on a deserialized event, whose folders are both null.
		return "FolderUpdateEvent(\"" + fold.getName() + "\")";
	}
}

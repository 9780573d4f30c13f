package com.cylavan.events;

import com.cylavan.Folder;
import com.cylavan.Item;
import com.cylavan.Type;

import java.util.EventObject;

/**
 * An object representing an event that occurs on a folder's item list
 * for a given item type.
 */
public final class ItemListEvent extends EventObject
{
	private static final long serialVersionUID = -5961074800272774497L;
	private transient Item.Type m_type;
	ItemListEvent(Folder folder, Type type)
	{
		super(folder);
		// Throws ClassCastException unless the type is an Item.Type; it is transient, so null
		// after deserialization.
		m_type = (Item.Type) type;
	}
	/**
	 * The folder in the event of an ItemListEvent.
	 * @return The folder in the event.
	 */
	public Folder getFolder()
	{
		return (Folder)getSource();
	}
	/**
	 * The item type which changed in the event of an ItemListEvent.
	 * @return The item type
	 */
	public Item.Type getType()
	{
		return m_type;
	}
	/**
	 * Get the name of this object.
	 * @return This object's name plus the event type.
	 */
	public String toString()
	{
		Folder folder = getFolder();
		Type type = getType();
		// Uses the plain type name, unlike QueryEvent and TypeEvent, which print display names.
		return "ItemListEvent(\"" + folder.getName() + "\", " + type.getName() + ")";
	}
}

package com.cylavan.events;

import com.cylavan.Group;

import java.util.EventObject;

/**
 * An object representing an event that occurs on a group.
 */
public final class GroupEvent extends EventObject
{
	private static final long serialVersionUID = 5402646979085825405L;

	/**
	 * Only this package creates group events; the group must be non-null, since EventObject
	 * rejects a null source.
	 */
	GroupEvent(Group group)
	{
		super(group);
	}
	/**
	 * The group in this event.
	 * @return Group The group in this event.
	 */
	public Group getGroup()
	{
		return (Group)getSource();
	}
	/**
	 * Get the name of this object.
	 * @return This object's name plus the event type.
	 */
	public String toString()
	{
		Group group = getGroup();
		return "GroupEvent(\"" + group.getName() + "\")";
	}
}

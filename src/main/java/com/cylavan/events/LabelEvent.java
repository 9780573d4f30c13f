package com.cylavan.events;

import com.cylavan.Label;

import java.util.EventObject;

/**
 * An object representing an event that occurs on a label.
 * 
 */
public final class LabelEvent extends EventObject
{
	private static final long serialVersionUID = -3754213672597483096L;

	/**
	 * Only this package creates label events; the label must be non-null, since EventObject
	 * rejects a null source.
	 */
	LabelEvent(Label label)
	{
		super(label);
	}
	/**
	 * The label in this event.
	 * @return The label in this event.
	 */
	public Label getLabel()
	{
		return (Label)getSource();
	}
	/**
	 * Get the name of this object.
	 * @return This object's name plus the event type.
	 */
	public String toString()
	{
		Label label = getLabel();
		return "LabelEvent(\"" + label.getName() + "\")";
	}
}

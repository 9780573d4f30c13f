package com.cylavan.events;

import com.cylavan.View;

import java.util.EventObject;

/**
 * An object representing an event that occurs on a view.
 */
public final class ViewEvent extends EventObject
{
    private static final long serialVersionUID = -6876630922007343308L;

    /**
     * Only this package creates view events; the view must be non-null, as EventObject rejects a
     * null source.
     */
    ViewEvent(View view)
    {
        super(view);
    }

    /**
     * The view in this event.
     *
     * @return The view in this event.
     */
    public View getView()
    {
        return (View)getSource();
    }

    /**
     * Get the name of this object.
     *
     * @return This object's name plus the event type.
     */
    public String toString()
    {
        View view = getView();
        return "ViewEvent(\"" + view.getName() + "\")";
    }
}

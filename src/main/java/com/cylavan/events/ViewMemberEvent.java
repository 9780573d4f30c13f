package com.cylavan.events;

import com.cylavan.ViewMember;

import java.util.EventObject;

/**
 * An object representing an event that occurs on a view member.
 */
public final class ViewMemberEvent extends EventObject
{
    private static final long serialVersionUID = 1L;
    /**
     * Transient, as is the EventObject source, so both are null after deserialization.
     */
    private transient ViewMember m_oldVM;
    private transient ViewMember m_newVM;

    ViewMemberEvent(ViewMember _oldVM, ViewMember _newVM)
    {
        // One view member must be non-null, as EventObject rejects a null source; the new one is
        // preferred.
        super((_newVM != null) ? _newVM : _oldVM);
        m_oldVM = _oldVM;
        m_newVM = _newVM;
    }

    /**
     * The new ViewMember after the event.
     *
     * @return The new viewmember.
     */
    public ViewMember getNewViewMember()
    {
        return m_newVM;
    }

    /**
     * The old ViewMember before the event.
     *
     * @return The old viewmember.
     */
    public ViewMember getOldViewMember()
    {
        return m_oldVM;
    }

    /**
     * Get the name of this object.
     * First uses the new viewmember, or if deleted the old one.
     *
     * @return This object's name plus the event type.
     */
    public String toString()
    {
        ViewMember vm = getNewViewMember();
        // Falls back to the old member when there is no new one.
        if (vm == null)
            vm = getOldViewMember();
        return ViewMemberUpdateEvent.toString("ViewMemberEvent", vm);
    }
}

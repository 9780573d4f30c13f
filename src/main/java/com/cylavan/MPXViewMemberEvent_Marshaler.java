package com.cylavan;

/**
 * A marshaler that a view member cache (ViewMember_Cache) tells of the MPX events of its view
 * members. The cache calls it only from the event queue the marshaler runs on.
 */
interface MPXViewMemberEvent_Marshaler
{
    /**
     * @return the queue on which this marshaler handles its events
     */
    public MPXEventQueue getEventQueue();

    /**
     * Called when the view member with the given ID has changed.
     */
    public void handleMPXViewMemberEvent(int nViewMemberID, ViewMember.ViewMember_Data data);
}

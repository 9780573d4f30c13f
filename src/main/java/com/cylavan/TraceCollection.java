package com.cylavan;

import com.cylavan.util.DotNotation;

/**
 * <code>TraceCollection</code> represents a collection of Trace objects, either populated or
 * not.
 */
public class TraceCollection extends ViewMemberCollection
{
    /**
     * Creates the collection of all traces of a view.
     */
    TraceCollection(View view)
    {
        super(view, view.getServer().getTypes().TRACE, Trace.class);
    }

    /**
     * Creates a new empty collection, initialized for multi-view access.
     */
    public TraceCollection()
    {
        super(Trace.class);
    }

    /**
     * Creates an empty collection that is read-only when readOnly is true.
     */
    TraceCollection(boolean readOnly)
    {
        this();
        setReadOnly(readOnly);
    }

    /**
     * The routing ID of the trace component on the given server.
     */
    static int getComponentID(Server server)
    {
        return server.getComponentID(ServerComponentInfo.TRACE);
    }

    /**
     * Returns the traces of this collection that link to the given view member: from it
     * (Direction.FROM), to it (Direction.TO) or either (Direction.ANY), selected by pin (see
     * isSelected).
     */
    TraceCollection getTraces(ViewMember vm, TraceFinder.Direction direction, TraceFinder.PinType pin)
    {
        return getTraces(vm, null, direction, pin);
    }

    /**
     * As getTraces(ViewMember, ...), for the object of a link URL; a "?dot=" version in the URL
     * stands for the member's revision.
     */
    TraceCollection getTraces(String location, TraceFinder.Direction direction, TraceFinder.PinType pin)
    {
        return getTraces(null, location, direction, pin);
    }

    /**
     * The traces whose ends isSelected picks for vm, or for location when vm is null.
     */
    private TraceCollection getTraces(ViewMember vm, String location, TraceFinder.Direction direction, TraceFinder.PinType pin)
    {
        TraceCollection result = new TraceCollection();
        Object[] traces = toArray();
        for (int i = 0; i < traces.length; i++)
        {
            Trace trace = (Trace) traces[i];
            if ((direction != TraceFinder.Direction.TO && isSelected(trace.getSource(), vm, location, pin))
                || (direction != TraceFinder.Direction.FROM && isSelected(trace.getTarget(), vm, location, pin)))
                result.add(trace, false);
        }
        return result;
    }

    /**
     * A link end is selected when it names the member (or URL, version left out) and its pin
     * matches: ANY takes every link, HISTORY the pinned ones, THIS a link pinned to the member's
     * own revision, PREVIOUS and NEXT one pinned to the revision just before or after it, EARLIER
     * and LATER one pinned to any revision before or after it.
     */
    private static boolean isSelected(LinkValue link, ViewMember vm, String location, TraceFinder.PinType pin)
    {
        if (link == null)
            return false;
        DotNotation revision;
        if (vm != null)
        {
            if (!link.isInternalLink() || link.getVMID() != vm.getVMID() || link.getClassID() != vm.getType().getClassID())
                return false;
            revision = vm.getDotNotation();
        }
        else
        {
            LinkValue target = LinkValue.forURL(location, null);
            if (!withoutVersion(link.getURL()).equals(withoutVersion(location)))
                return false;
            revision = target.getDotNotation();
        }
        if (pin == TraceFinder.PinType.ANY)
            return true;
        if (!link.isPinned())
            return false;
        if (pin == TraceFinder.PinType.HISTORY)
            return true;
        DotNotation pinned = link.getDotNotation();
        if (pinned == null || revision == null)
            return false;
        if (pin == TraceFinder.PinType.THIS)
            return pinned.equals(revision);
        if (pin == TraceFinder.PinType.PREVIOUS)
            return pinned.equals(revision.getPrevious());
        if (pin == TraceFinder.PinType.NEXT)
            return pinned.equals(revision.getNext());
        if (pin == TraceFinder.PinType.EARLIER)
            return pinned.compareTo(revision) < 0;
        if (pin == TraceFinder.PinType.LATER)
            return pinned.compareTo(revision) > 0;
        return false;
    }

    private static String withoutVersion(String url)
    {
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }

    /**
     * The cast holds because only Trace objects are added.
     */
    public Trace getAt(int index)
    {
        return (Trace) get(index);
    }
}

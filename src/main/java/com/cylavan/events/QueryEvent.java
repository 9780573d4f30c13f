package com.cylavan.events;

import com.cylavan.Query;
import com.cylavan.Type;

import java.util.EventObject;

/**
 * An object representing an event that occurs on a query.
 */
public final class QueryEvent extends EventObject
{
    private static final long serialVersionUID = -6045215382644239590L;

    /**
     * The query must be non-null, since EventObject rejects a null source.
     */
    QueryEvent(Query query)
    {
        super(query);
    }

    /**
     * The query in this event.
     *
     * @return The query in this event.
     */
    public Query getQuery()
    {
        return (Query)getSource();
    }

    /**
     * Get the name of this object.
     *
     * @return This object's name plus the associated type and event type.
     */
    public String toString()
    {
        Query query = getQuery();
        // Needs the query's type; prints its display name before the quoted query name.
        Type type = query.getType();
        return "QueryEvent(" + type.getDisplayName() + ", \"" + query.getName() + "\")";
    }
}

package com.cylavan.events;

import com.cylavan.Server;
import com.cylavan.TraceCollection;
import com.cylavan.TraceFinder;

import java.util.EventObject;

/**
 * An object representing progress or failure of a trace retrieval by a TraceFinder.
 */
public final class TraceEvent extends EventObject
{
    private static final long serialVersionUID = 2808401112321152784L;
    /**
     * The only mutable field: a listener may set it through cancel(), and nothing here clears it.
     */
    private boolean m_cancel = false;
    /**
     * Transient, as are the server and source; the failure survives serialization.
     */
    private transient TraceCollection m_traceColl;
    private transient Server m_server;
    private Throwable m_t;
    private int m_units_completed;
    /**
     * Units are stored as given; completed is not checked against total.
     */
    private int m_units_total;

    /**
     * Success form: failure stays null, so isSuccessful() is true. The source is the TraceFinder,
     * not the server.
     */
    TraceEvent(TraceFinder traceFinder, Server server, TraceCollection traceColl, int total_units, int units_completed)
    {
        super(traceFinder);
        m_t = null;
        m_server = server;
        m_traceColl = traceColl;
        m_units_completed = units_completed;
        m_units_total = total_units;
    }

    /**
     * Failure form: no traces, so getTraces() returns null; isSuccessful() is true only when t is
     * null.
     */
    TraceEvent(TraceFinder traceFinder, Server server, Throwable t, int total_units, int units_completed)
    {
        super(traceFinder);
        m_traceColl = null;
        m_server = server;
        m_units_completed = units_completed;
        m_units_total = total_units;
        m_t = t;
    }

    /**
     * Returns the Server that a retrieve trace collection event is associated with.
     *
     * @return The server relevant to this event.
     */
    public Server getServer()
    {
        return m_server;
    }

    /**
     * The TraceCollection associated with this retrieval, only valid if
     * isSuccessful() returns true.
     */
    public TraceCollection getTraces()
    {
        return m_traceColl;
    }

    /**
     * Was the event free of failure?
     */
    public boolean isSuccessful()
    {
        return m_t == null;
    }

    /**
     * If the event failed, an exception will be available for retrieval.
     */
    public Throwable getFailure()
    {
        return m_t;
    }

    /**
     * Returns the total number of units of work to do to complete all trace retrievals.
     */
    public int getTotalWork()
    {
        return m_units_total;
    }

    /**
     * Returns the total number of units of work completed so far in retrieving traces.
     *
     */
    public int getWorkCompleted()
    {
        return m_units_completed;
    }

    /**
     * Marks this event as canceled, requesting that no further traces be retrieved.
     */
    public void cancel()
    {
        m_cancel = true;
    }

    public boolean isCanceled()
    {
        return m_cancel;
    }
}

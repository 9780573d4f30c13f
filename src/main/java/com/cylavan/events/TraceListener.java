package com.cylavan.events;

import java.util.EventListener;

/**
 * Receives trace retrieval results and errors from a TraceFinder, each wrapped in a TraceEvent.
 */
public interface TraceListener extends EventListener
{
    /**
     *
     * Called when traces are found.
     *
     * @param te TraceEvent containing the traces found by the TraceFinder.
     */
    public void tracesFound(TraceEvent te);

    /**
     *
     * Called for errors that occur during trace finding.
     *
     * @param te TraceEvent containing information about the error.
     */
    public void errorOccured(TraceEvent te);
}

package com.cylavan.exceptions;

/**
 * A failure on the work station (options files, local files) rather than on the server.
 * Unchecked. The constructor is package-private, so only this package creates it.
 */
public final class WorkStationException extends RuntimeException {
    private static final long serialVersionUID = -4617209385519873190L;

    WorkStationException(String message) {
        super(message);
    }
}

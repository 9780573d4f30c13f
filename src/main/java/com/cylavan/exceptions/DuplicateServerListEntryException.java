/*
 * Thrown when a server list already holds an entry; its message is the server address.
 */
package com.cylavan.exceptions;

public final class DuplicateServerListEntryException extends RuntimeException {
    private static final long serialVersionUID = 6396380731397876524L;

    DuplicateServerListEntryException(String serverAddress) {
        super(serverAddress);
    }
}

/*
 * ServerException raised on the client side when a command is aborted, carrying only a message.
 */
package com.cylavan.exceptions;

import java.util.Hashtable;

public final class CommandAbortedException extends ServerException {
    private static final long serialVersionUID = 7012271507335046235L;

    public CommandAbortedException(String message) {
        // Fixed values: class name and module name the SDK as origin, codes -1, not internal,
        // version 0.0, no details.
        super("CommandAbortedException", "SDK", -1,
                message,
                false,
                0.0,
                -1,
                new Hashtable());
    }
}

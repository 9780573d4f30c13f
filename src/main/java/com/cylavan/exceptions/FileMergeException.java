/*
 * Unchecked exception for a failed file merge, holding only a message.
 */
package com.cylavan.exceptions;

public class FileMergeException extends RuntimeException {
    private static final long serialVersionUID = -2920096930885360289L;

    FileMergeException(String message) {
        super(message);
    }
}

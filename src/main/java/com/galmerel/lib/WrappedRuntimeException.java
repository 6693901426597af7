/*
 * Unchecked exception holding a message and, through the two-argument constructor, an underlying
 * cause.
 */
package com.galmerel.lib;

public class WrappedRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 6409885211980387337L;

    public WrappedRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public WrappedRuntimeException(String message) {
        super(message);
    }

}

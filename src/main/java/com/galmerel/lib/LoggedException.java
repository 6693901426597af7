package com.galmerel.lib;

/**
 * Exception that is also logged
 */
public class LoggedException extends Exception {

    /**
     * Constructor
     */
    public LoggedException() {
    }

    /**
     * Constructor
     */
    public LoggedException(String message) {
        // Used by Logger.logErrorAndThrow to carry its message and the caller's stack.
        super(message);
    }

}

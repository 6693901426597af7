package com.galmerel.lib;

/**
 * Reports caught errors. Called from catch blocks, so it never throws.
 */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    public static void report(Throwable t) {
        Logger.logException(t);
    }
}

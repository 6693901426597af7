package com.galmerel.lib;

import android.os.Debug;
import android.util.Log;

/**
 * Class that will perform logging to LogCat when enabled.
 */
public final class Logger {

    private static final String LOCATION_PREFIX = "Location: ";
    private static final String EXCEPTION_PREFIX = "Exception: ";
    /**
     * Index of the log method's caller in Thread.getStackTrace(). The length check in
     * getCallerLocation must be kept in step with it.
     */
    private static final int STACK_DEPTH = 4;
    private static boolean loggingEnabled = false;
    private static boolean showLocation = false;
    private static LogListener logListener;
    private static String tag = "galmerel";
    private static com.google.android.gms.analytics.Tracker tracker;
    private static ErrorHandler exceptionHandler;

    private Logger() {
    }

    /**
     * Start method tracing if logging is enabled.
     */
    public static void startTracing() {
        if (loggingEnabled) {
            // 20 MB trace buffer
            Debug.startMethodTracing(tag, 20971520);
        }
    }

    /**
     * Allows a tracker to be registered. Any exception received or reported will be tracked.
     * @param tracker Google Analytics tracker
     */
    public static void setTracker(com.google.android.gms.analytics.Tracker tracker) {
        Logger.tracker = tracker;
    }

    /**
     * Allows an exception handler to be attached. Exceptions that make it to the logger will be passed to
     * this handler.
     * @param handler
     */
    public static void setExceptionHandler(ErrorHandler handler) {
        Logger.exceptionHandler = handler;
    }

    public static void setLogListener(LogListener listener) {
        Logger.logListener = listener;
    }

    /**
     * Enable logging with a specified tag.
     * @param tagName
     */
    public static void enableLogging(String tagName) {
        Logger.loggingEnabled = true;
        Logger.tag = tagName;
        // Logged after the flag is set so that this message actually reaches LogCat.
        logInfo("Logging enabled.");
    }

    /**
     * Disable logging. Call this method at startup if want to prevent logging.
     */
    public static void disableLogging() {
        Logger.loggingEnabled = false;
    }

    /**
     * Reports a caught exception.
     * @param exception the exception that was thrown.
     */
    public static void logException(Throwable exception) {
        logExceptionWithMessage(exception, null);
    }

    /**
     * stackOffset picks the frame that is reported. 0 is where the exception was thrown; 1 skips
     * one frame, as needed when the exception was created inside a Logger method.
     */
    private static void reportToTracker(Throwable exception, int stackOffset) {
        // Both blocks swallow every Throwable, so reporting never fails the caller.
        try {
            if (tracker != null) {
                StackTraceElement[] elements = exception.getStackTrace();
                if (elements != null) {
                    if (elements.length > stackOffset) {
                        // For example "com.app.Foo.bar in Foo.java:42". The report text is the
                        // exception class name, a colon, and then this location.
                        String loc = elements[stackOffset].getClassName() + "." + elements[stackOffset].getMethodName() + " in " + elements[stackOffset].getFileName() + ":" + elements[stackOffset].getLineNumber();
                        String exceptionClass = exception.getClass().getName();
                        tracker.send(new com.google.android.gms.analytics.HitBuilders.ExceptionBuilder().setDescription(exceptionClass + ": " + loc).setFatal(false).build());
                    }
                }
            }
        }
        catch (Throwable t) {
            // ignore
        }
        try {
            // If there is an attached exception handler, pass the exception to it
            if (exceptionHandler != null) {
                // The listener is reattached before every call, so the handler always sees
                // whichever listener is current.
                if (logListener != null) {
                    exceptionHandler.attachLogListener(logListener);
                }
                exceptionHandler.handleException(Thread.currentThread(), exception);
            }
        }
        catch (Throwable t) {
            /* ignore any exceptions */
        }
    }

    /**
     * Write an error message to the log, with a supplementary message that
     * is also reported
     * @param exception
     */
    public static void logExceptionWithMessage(Throwable exception, String message) {
        String desc = describeThrowable(exception);
        if (loggingEnabled) {
            Log.e(tag, desc);
        }
        if (loggingEnabled && showLocation) {
            Log.e(tag, LOCATION_PREFIX + getCallerLocation());
        }
        if (logListener != null) {
            // The extra message goes only to the listener, not to LogCat or the report.
            logListener.onMessage("Error: " + desc + ((message == null) ? "" : ": " + message));
        }
        // Runs even when logging is disabled, because the tracker and handler do not depend on
        // loggingEnabled.
        reportToTracker(exception, 0);
    }

    public static void setShowLocation(boolean show) {
        Logger.showLocation = show;
    }

    /**
     * We have finished logging to the trace file; stop it.
     */
    public static void stopTracing() {
        if (loggingEnabled) {
            Debug.stopMethodTracing();
        }
    }

    /**
     * Write a high priority log message and report it as an exception carrying the message
     * @param message
     */
    public static void logErrorAndThrow(String message) {
        if (loggingEnabled) {
            Log.e(tag, message);
        }
        if (loggingEnabled && showLocation) {
            Log.e(tag, LOCATION_PREFIX + getCallerLocation());
        }
        if (logListener != null) {
            logListener.onMessage("Error: " + message);
        }

        // Nothing is thrown here; the exception only carries the message and this stack. Offset 1
        // skips logErrorAndThrow itself, so the caller's frame is reported.
        reportToTracker(new LoggedException(message), 1);
    }

    /**
     * Write a medium priority log message
     * @param message
     */
    public static void logWarning(String message) {
        if (loggingEnabled) {
            Log.w(tag, message);
        }
        if (logListener != null) {
            logListener.onMessage("W: " + message);
        }
    }

    /**
     * Write an exception with medium priority
     * @param exception
     */
    public static void logWarningException(Throwable exception) {
        String desc = describeThrowable(exception);
        if (loggingEnabled) {
            Log.w(tag, desc);
        }

        if (logListener != null) {
            logListener.onMessage("W: " + desc);
        }
    }

    /**
     * Write an information message with low priority
     * @param message
     */
    public static void logInfo(String message) {
        if (loggingEnabled) {
            Log.i(tag, message);
        }
        if (logListener != null) {
            logListener.onMessage("I: " + message);
        }
    }

    /**
     * Write an exception as low priority
     * @param exception
     */
    public static void logInfoException(Throwable exception) {
        String desc = describeThrowable(exception);
        if (loggingEnabled) {
            Log.i(tag, desc);
        }

        if (logListener != null) {
            logListener.onMessage("I: " + desc);
        }
    }

    private static String describeThrowable(Throwable exception) {
        // For example "Exception: class java.io.IOException: disk full (cause:
        // java.net.SocketException: reset)". Every nested cause is appended in turn.
        String desc = EXCEPTION_PREFIX + exception.getClass().toString();
        String message = exception.getMessage();
        desc += (message == null ? "" : ": " + message);

        Throwable cause = exception.getCause();
        while (cause != null) {
            desc += " (cause: " + cause.toString() + ")";
            cause = cause.getCause();
        }
        return desc;
    }
    /**
     * Returns true if logging has been enabled
     */
    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    private static String getCallerLocation() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        String source = "(unknown caller)";
        // A shorter trace has no frame at STACK_DEPTH, so only the full trace follows "(unknown
        // caller)".
        if (trace.length < 5) {
            source += "\n" + com.galmerel.lib.util.CollectionUtils.join(trace, "\n");
        }
        else {
            // The full trace is appended after the caller's class, method and line.
            source = trace[STACK_DEPTH].getClassName() + "." + trace[STACK_DEPTH].getMethodName() + ": #" + trace[STACK_DEPTH].getLineNumber();
            source += "\n" + com.galmerel.lib.util.CollectionUtils.join(trace, "\n");
        }


        return source;
    }

    /**
     * Describes the current log listener
     * @return
     */
    public static String describeLogListener() {
        return (logListener != null) ? logListener.toString() : "(no logger registered)";
    }

    public interface LogListener {
        public void onMessage(String message);

        public String toString();
    }

    public interface ErrorHandler {
        public void handleException(Thread thread, Throwable exception);

        /**
         * Logger itself calls only handleException and attachLogListener.
         */
        public void uncaughtException(Thread thread, Throwable exception);
        public void attachLogListener(LogListener listener);
    }
}

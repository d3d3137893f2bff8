/*
 * Wraps the default uncaught-exception handler: each uncaught throwable is first reported through
 * BiReporter with the thread's name, then passed to the handler that was default before install.
 */
package app.core;

import app.analytics.BiReporter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    public static void install() {
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        // An existing CrashHandler is left in place, so repeated installs never chain two
        // reporters.
        if (oldHandler instanceof CrashHandler) return;

        CrashHandler newHandler = new CrashHandler(oldHandler);
        Thread.setDefaultUncaughtExceptionHandler(newHandler);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        BiReporter.sendErrorWithThrowable("unhandled_exception", thread.getName(), error);
        previousHandler.uncaughtException(thread, error);
    }
}

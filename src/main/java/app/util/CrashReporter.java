package app.util;

import android.util.Log;

import com.velreza.app.common.AppLogger;

/**
 * Writes an uncaught exception to the app log, then hands it to the handler that was there before.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        AppLogger.error("CrashReporter", "Uncaught exception in thread %s: %s", thread.getName(), Log.getStackTraceString(throwable));
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        } else {
            throwable.printStackTrace();
        }
    }
}

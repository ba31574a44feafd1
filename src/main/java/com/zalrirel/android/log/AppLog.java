/*
 * Holds a single AppLogger, created by the first init call, and forwards the static debug and info
 * calls to it. Any call made before init is dropped without logging.
 */
package com.zalrirel.android.log;

import android.content.Context;

/**
 * The app's one AppLogger, set up once at start, behind static calls.
 */
public final class AppLog {
    private static AppLogger logger;

    private AppLog() {}

    public static synchronized void init(Context context, boolean logToFile) {
        // Later init calls are ignored, so their logToFile value has no effect.
        if (logger == null) {
            logger = new AppLogger(context, "heater", "app", false);
            logger.setLogToFile(logToFile);
        }
    }

    public static void d(String tag, String message) {
        if (logger != null) logger.logDebug(tag, message);
    }

    public static void debug(String tag, String message) {
        d(tag, message);
    }

    public static void info(String tag, String message) {
        if (logger != null) logger.logInfo(tag, message);
    }
}

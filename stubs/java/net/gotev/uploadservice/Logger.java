// Stand-in for Android Upload Service's Logger (net.gotev); only version 3.3 is served, whose API differs from the one the app calls.
package net.gotev.uploadservice;

import android.util.Log;

/**
 * Logs the stand-in's uploads to logcat, at or above the level set.
 */
public final class Logger {

    public enum LogLevel {
        DEBUG,
        INFO,
        ERROR
    }

    private static final String TAG = "UploadService";
    private static volatile LogLevel level = LogLevel.ERROR;

    private Logger() {
    }

    public static void setLogLevel(LogLevel logLevel) {
        level = logLevel;
    }

    static void debug(String message) {
        if (level.compareTo(LogLevel.DEBUG) <= 0) {
            Log.d(TAG, message);
        }
    }

    static void info(String message) {
        if (level.compareTo(LogLevel.INFO) <= 0) {
            Log.i(TAG, message);
        }
    }

    static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}

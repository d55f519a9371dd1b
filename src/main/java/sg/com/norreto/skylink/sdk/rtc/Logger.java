/*
 * Writes to the Android log at error, warning or info level, only while enabled is true. The logX
 * methods forward to the short ones, so both obey the same flag.
 */
package sg.com.norreto.skylink.sdk.rtc;

import android.util.Log;

/**
 * The SDK's log, written only when {@link SkylinkConfig#setEnableLogs} turned it on.
 */
final class Logger {

    /**
     * volatile, so a change made on one thread is seen by logging on others.
     */
    static volatile boolean enabled;

    static void error(String tag, String message) {
        if (enabled) Log.e(tag, message);
    }

    static void warn(String tag, String message) {
        if (enabled) Log.w(tag, message);
    }

    static void info(String tag, String message) {
        if (enabled) Log.i(tag, message);
    }

    static void logError(String tag, String message) {
        error(tag, message);
    }

    static void logWarning(String tag, String message) {
        warn(tag, message);
    }

    static void logInfo(String tag, String message) {
        info(tag, message);
    }
}

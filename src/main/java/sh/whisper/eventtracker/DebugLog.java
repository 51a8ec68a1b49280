/*
 * Thin gate over android.util.Log. Each method logs at its level only when the static enabled flag
 * is true, and that flag starts false, so nothing is logged until a caller sets it.
 */
package sh.whisper.eventtracker;

import android.util.Log;

class DebugLog {

    static boolean enabled;

    static void verbose(String tag, String message) {
        if (enabled) {
            Log.v(tag, message);
        }
    }

    static void info(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    static void error(String tag, String message) {
        if (enabled) {
            Log.e(tag, message);
        }
    }

    static void warn(String tag, String message) {
        if (enabled) {
            Log.w(tag, message);
        }
    }
}

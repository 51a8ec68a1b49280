/*
 * Wraps android.util.Log so that nothing is printed unless the static enabled flag has been set to
 * true; it defaults to false.
 */
package sh.whisper.ads;

import android.util.Log;

class AnaLogger {

  /**
   * Shared by every log call; nothing shown here sets it.
   */
  static boolean enabled;

  static void debug(String tag, String message) {
    if (enabled) {
      Log.d(tag, message);
    }
  }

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

/*
 * Thin wrapper over android.util.Log that formats each message with String.format and drops it
 * when its priority is below the static level threshold.
 */
package app.log;

import android.util.Log;

public class Log2 {

    public static int level = Log.DEBUG;
    public static void debug(String tag, String fmt, Object... args) {
        if (level <= Log.DEBUG) {
            Log.d(tag, String.format(fmt, args));
        }
    }
    public static void info(String tag, String fmt, Object... args) {
        if (level <= Log.INFO) {
            Log.i(tag, String.format(fmt, args));
        }
    }
    public static void error(String tag, String fmt, Object... args) {
        if (level <= Log.ERROR) {
            Log.e(tag, String.format(fmt, args));
        }
    }
}

/*
 * Sets the threshold in Log2 and names the android.util.Log priorities in LogLevel. Its static
 * initializer, run once at class load, builds a single-thread executor, a one-slot queue and a
 * millisecond timestamp formatter.
 */
package app.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;

public final class LogSettings {


    public static void setDebug(boolean enabled) {
        // With enabled false, Log2.debug output is suppressed while info and error still pass.
        Log2.level = enabled ? Log.DEBUG : Log.INFO;
    }

    public enum LogLevel {
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR);

        LogLevel(int level) {
        }
    }


    static {
        Executors.newSingleThreadExecutor();
        new ArrayBlockingQueue<>(1);
        new ThreadLocal<SimpleDateFormat>() {
            @Override
            public SimpleDateFormat initialValue() {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            }
        };
    }

}

/*
 * Its static initializer runs once, when the class loads, and builds a per-thread holder of
 * day-only SimpleDateFormat objects.
 */
package app.log;

import java.text.SimpleDateFormat;

public class DateFormats {

    static {
        new ThreadLocal<SimpleDateFormat>() {
            @Override
            public SimpleDateFormat initialValue() {
                return new SimpleDateFormat("yyyy-MM-dd");
            }
        };
    }
}

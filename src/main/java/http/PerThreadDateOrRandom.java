/*
 * Each thread gets its own instance from initialValue on first get. SimpleDateFormat is not
 * thread-safe, so threads must not share one.
 */
package http;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/** Per-thread value: an HTTP date format for kind 0, a Random otherwise. */
public final class PerThreadDateOrRandom extends ThreadLocal {
    public final int kind;

    public PerThreadDateOrRandom(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object initialValue() {
        int kind = this.kind;
        Object value;
        if (kind == 0) {
            Locale locale = Locale.US;
            // This is the RFC 1123 HTTP-date pattern. Locale.US keeps the day and month names in
            // English whatever the device's default locale is.
            value = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", locale);
            DateFormat format = (DateFormat) value;
            // Non-lenient parsing rejects out-of-range fields such as day 32 instead of rolling
            // them into the next month.
            format.setLenient(false);
            TimeZone zone = TimeZone.getTimeZone("GMT");
            format.setTimeZone(zone);
        } else {
            // Any nonzero kind gets its own Random per thread.
            value = new Random();
        }

        return value;
    }
}

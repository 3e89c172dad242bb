package app.crash;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/** Creates a new AtomicLong starting at a fixed value, ignoring the key. */
public final class AtomicLongFactory implements Function {
    public final long initial;

    public AtomicLongFactory(long initial) {
        this.initial = initial;
    }

    @Override
    public final Object apply(Object key) {
        // Each call returns a new counter, so callers that need to share one must keep the
        // instance they got.
        AtomicLong counter = new AtomicLong(this.initial);
        return counter;
    }
}

/*
 * Maps a MemorySnapshot to 1 when usage is above 80%, otherwise 0; exactly 0.8 gives 0.
 */
package app.activity;

import java.util.function.ToLongFunction;

public final class HighUsageCounter implements ToLongFunction {
    @Override
    public final long applyAsLong(Object object) {
        return ((MemorySnapshot) object).usageRatio > 0.8 ? 1 : 0;
    }
}

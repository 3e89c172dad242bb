/*
 * Maps an object, cast to MemorySnapshot, to its used-to-total usage ratio.
 */
package app.activity;

import java.util.function.ToDoubleFunction;

public final class UsageRatioExtractor implements ToDoubleFunction {
    @Override
    public final double applyAsDouble(Object object) {
        return ((MemorySnapshot) object).usageRatio;
    }
}

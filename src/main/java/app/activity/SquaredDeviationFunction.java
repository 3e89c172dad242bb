/*
 * Maps a snapshot to the squared distance of its usage ratio from a fixed target; with a target of
 * 0.5, a ratio of 0.8 gives 0.09.
 */
package app.activity;

import java.util.function.ToDoubleFunction;

public final class SquaredDeviationFunction implements ToDoubleFunction {
    public final double target;

    public SquaredDeviationFunction(double target) {
        this.target = target;
    }

    @Override
    public final double applyAsDouble(Object object) {
        return Math.pow(((MemorySnapshot) object).usageRatio - target, 2.0);
    }
}

/*
 * Three public, mutable int counters that start at zero, with no synchronization.
 */
package app.lock;

public final class CounterHolder {
    public int firstCount;
    public int secondCount;
    public int thirdCount;
}

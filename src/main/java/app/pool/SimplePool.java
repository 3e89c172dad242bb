package app.pool;

/**
 * Simple pool of objects that refuses to take an instance already in the pool.
 *
 */
public class SimplePool {
    /**
     * Entries at indices below size are pooled. Slots at or above size are kept null.
     */
    public int size;

    public final Object[] pool;

    /**
     * Constructor.
     *
     * @param maxPoolSize The max pool size.
     *
     * @throws IllegalArgumentException If the max pool size is not greater than zero.
     */
    public SimplePool(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        pool = new Object[maxPoolSize];
    }

    public SimplePool() {
        pool = new Object[256];
    }

    /**
     * Hands out the most recently released instance first. Returns null when the pool is empty.
     */
    public Object acquire() {
        if (size > 0) {
            final int lastPooledIndex = size - 1;
            Object instance = pool[lastPooledIndex];
            // Clears the slot so the pool holds no reference to an instance it has handed out.
            pool[lastPooledIndex] = null;
            size--;
            return instance;
        }
        return null;
    }

    /**
     * Does no duplicate check. When the pool is full, the instance is silently dropped.
     */
    public void release(Object instance) {
        if (size < pool.length) {
            pool[size] = instance;
            size++;
        }
    }

    /**
     * The identity scan costs O(size). A full pool returns false rather than throwing. A duplicate
     * throws even when the pool is full.
     */
    public boolean tryRelease(Object instance) {
        for (int i = 0; i < size; i++) {
            if (pool[i] == instance) {
                throw new IllegalStateException("Already in the pool!");
            }
        }
        if (size < pool.length) {
            pool[size] = instance;
            size++;
            return true;
        }
        return false;
    }
}

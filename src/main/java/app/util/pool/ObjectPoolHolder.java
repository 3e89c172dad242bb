/*
 * Holds one shared ObjectPool, created once when the class loads, and a zero-length ObjectPool
 * array in a volatile field.
 */
package app.util.pool;

import app.util2.ObjectPool;

import java.util.ArrayList;

public abstract class ObjectPoolHolder {

    public static final ObjectPool pool;

    public static volatile ObjectPool[] emptyArray;

    static {
        ObjectPool objectPool = new ObjectPool(13);
        new ThreadLocal<>();
        pool = objectPool;
        new ArrayList<>();
        emptyArray = new ObjectPool[0];
    }
}

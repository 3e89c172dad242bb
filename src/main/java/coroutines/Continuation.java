/*
 * Contract for an object that exposes a context and is resumed with one result value.
 */
package coroutines;

public interface Continuation {
    CoroutineContext getContext();
    void resumeWith(Object obj);
}

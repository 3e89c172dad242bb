/*
 * A context entry that can report the key it is stored under.
 */
package coroutines;

public interface Element extends CoroutineContext {
    Key getKey();
}

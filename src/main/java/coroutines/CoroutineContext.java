/*
 * Contract for a keyed context: combining with another context, removing by key, looking up an
 * element, and folding with an accumulator.
 */
package coroutines;

import m2.p_2;

public interface CoroutineContext {

    public CoroutineContext plus(CoroutineContext coroutineContext);

    public CoroutineContext minusKey(Key key);

    public Element get(Key key);

    public Object fold(Object obj, p_2 operation);

}

/*
 * Base for a context element that stores its key and acts as a one-element context. plus, minusKey
 * and get delegate to static helpers in d_2. fold applies the operation exactly once, to the
 * accumulator and this element.
 */
package coroutines;

import I2.d_2;

import m2.p_2;

public abstract class AbstractContextElement implements Element {
    public final Key key;

    @Override
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        return d_2.Z(this, coroutineContext);
    }

    public AbstractContextElement(Key key) {
        this.key = key;
    }

    @Override
    public CoroutineContext minusKey(Key key) {
        return d_2.O(this, key);
    }

    @Override
    public Element get(Key key) {
        return d_2.w(this, key);
    }

    @Override
    public final Object fold(Object obj, p_2 operation) {
        return operation.invoke(obj, this);
    }

    @Override
    public final Key getKey() {
        return key;
    }

}

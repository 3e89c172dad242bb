/*
 * Key type with one shared instance and no members of its own.
 */
package coroutines;

public final class ContextKey implements Key {
    public static final ContextKey INSTANCE = new ContextKey();
}

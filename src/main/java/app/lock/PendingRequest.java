package app.lock;

/**
 * A plain holder of a key, a value and a code, with no checks of its own.
 */
public final class PendingRequest {
    public String key;
    public String value;
    public int code;
}

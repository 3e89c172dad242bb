package app.api;

/**
 * A parsed reply: whether it succeeded (for an availability check: whether the lock is free), its
 * message, the value read from it, and the server's validation steps (String[]) when it sent them.
 */
public final class ParseResult {
    public final Object message;
    public final boolean success;
    public Object value;
    public Object validationSteps;

    public ParseResult(String message, boolean success) {
        this.message = message;
        this.success = success;
    }
}

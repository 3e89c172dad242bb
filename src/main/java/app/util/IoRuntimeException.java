package app.util;

import java.io.IOException;

/**
 * Unchecked wrapper so an IOException can cross APIs that cannot declare it.
 */
public final class IoRuntimeException extends RuntimeException {

    public final IOException ioException;
    public IOException lastIoException;

    /** Creates a {@code IoRuntimeException} wrapping the given {@code ioException}. */
    public IoRuntimeException(final IOException ioException) {
        super(ioException);
        this.ioException = ioException;
        // Both fields start as the same exception; only lastIoException can be replaced later.
        this.lastIoException = ioException;
    }

}

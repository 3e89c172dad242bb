/*
 * Wraps the non-null cause of a failed future; FAILURE is one shared instance, and a null cause
 * throws NullPointerException.
 */
package future.util;

public final class FailureResult {
	public static final FailureResult FAILURE = new FailureResult(new FutureException("Failure occurred while trying to finish a future."));
	
	public FailureResult(Throwable cause) {
		boolean debug = CancellableFutureBase.debug;
		this.cause = java.util.Objects.requireNonNull(cause);
	}
	
	public final Throwable cause;	
}

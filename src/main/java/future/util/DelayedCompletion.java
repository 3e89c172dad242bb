/*
 * Completes its owner future from another future's result, but only while the owner's value still
 * holds this object as its pending marker.
 */
package future.util;

import futures.InputFuture;

public final class DelayedCompletion implements Runnable {
	public final CancellableFuture owner;
	public final InputFuture future;
	
	public DelayedCompletion(CancellableFuture owner, InputFuture future) {
		this.owner = owner;
		this.future = future;
	}

	@Override
	public final void run() {
		if (this.owner.value != this) {
			return;
		}
		Object value = CancellableFutureBase.resolveValue(this.future);
		// Losing the CAS means the owner was completed elsewhere, so finish is skipped.
		if (CancellableFutureBase.helper.compareAndSetValue(this.owner, this, value)) {
			CancellableFutureBase.finish(this.owner);
		}
	}
}

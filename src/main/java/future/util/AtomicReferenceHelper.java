/*
 * Implements a future's atomic operations with reflective field updaters: two lazySet stores for
 * Waiter fields and three compare-and-set operations on a CancellableFutureBase's waiters,
 * listeners and value fields.
 */
package future.util;

import common.BleLogger;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class AtomicReferenceHelper extends BleLogger{

		public final AtomicReferenceFieldUpdater waitersUpdater;
		public final AtomicReferenceFieldUpdater listenersUpdater;
		public final AtomicReferenceFieldUpdater valueUpdater;
		public final AtomicReferenceFieldUpdater threadUpdater;
		public final AtomicReferenceFieldUpdater nextWaiterUpdater;
		
		/**
		 * The argument order differs from the field order: thread, next waiter, waiters,
		 * listeners, value.
		 */
		public AtomicReferenceHelper(AtomicReferenceFieldUpdater t, AtomicReferenceFieldUpdater nw, AtomicReferenceFieldUpdater w, AtomicReferenceFieldUpdater l, AtomicReferenceFieldUpdater v) {
			super(0);
			this.threadUpdater = t;
			this.nextWaiterUpdater = nw;
			this.waitersUpdater = w;
			this.listenersUpdater = l;
			this.valueUpdater = v;
		}

		
		@Override
		public final void setWaiterThread(Waiter w, Thread thread) {
			// lazySet is an ordered store without a full fence; other threads may see it only
			// after a later volatile write or CAS.
			threadUpdater.lazySet(w, thread);
		}
		
		@Override
		public final void setNextWaiter(Waiter w, Waiter nextRef) {
			nextWaiterUpdater.lazySet(w, nextRef);
		}
		
		@Override
		public final boolean compareAndSetWaiter(CancellableFutureBase fut, Waiter expect, Waiter update) {
			// retry while the field still holds the expected value
			do {
				if (waitersUpdater.compareAndSet(fut, expect, update)) {
					return true;
				}
			} while (waitersUpdater.get(fut) == expect);
			// Reached only once the field holds something other than expect, so false means
			// another thread changed it.
			return false;
		}
		
		@Override
		public final boolean compareAndSetListener(CancellableFutureBase fut, Listener expect, Listener update) {
			do {
				if (listenersUpdater.compareAndSet(fut, expect, update)) {
					return true;
				}
			} while (listenersUpdater.get(fut) == expect);
			return false;
		}
		
		@Override
		public final boolean compareAndSetValue(CancellableFutureBase fut, Object expect, Object update) {
			do {
				if (valueUpdater.compareAndSet(fut, expect, update)) {
					return true;
				}
			} while (valueUpdater.get(fut) == expect);
			return false;
		}
		
}

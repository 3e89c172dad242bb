/*
 * Lock-based counterpart to the updater-based helper: each compare-and-set locks the future itself
 * and compares by reference, while the waiter setters are plain writes to the volatile Waiter
 * fields.
 */
package future.util;

import common.BleLogger;

public final class SynchronizedHelper extends BleLogger{

		@Override
		public final void setWaiterThread(Waiter w, Thread thread) {
			w.thread = thread;
		}
		
		@Override
		public final void setNextWaiter(Waiter w, Waiter nextRef) {
			w.next = nextRef;
		}
		
		@Override
		public final boolean compareAndSetWaiter(CancellableFutureBase fut, Waiter expect, Waiter update) {
			// Locking on fut makes the check and the write one step for other callers that also
			// lock fut; == compares identity, not equals.
			synchronized (fut) {
				if ( fut.waiters == expect ) {	
					fut.waiters = update;
					return true;
				}
				return false;
			}
		}
		
		@Override
		public final boolean compareAndSetListener(CancellableFutureBase fut, Listener expect, Listener update) {
			synchronized (fut) {
				if ( fut.listeners == expect ) {	
					fut.listeners = update;
					return true;
				}
				return false;
			}							
		}
		
		@Override
		public final boolean compareAndSetValue(CancellableFutureBase fut, Object expect, Object update) {
			synchronized (fut) {
				if ( fut.value == expect ) {	
					fut.value = update;
					return true;
				}
				return false;
			}							
		}

		public SynchronizedHelper() {
			super(0);
		}
		
	}

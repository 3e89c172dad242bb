/*
 * Linked node for a thread waiting on a future; NONE is a sentinel whose thread stays null.
 */
package future.util;

public final class Waiter {
	public static final Waiter NONE = new Waiter(0);
	public volatile Waiter next;
	public volatile Thread thread;
	
	public Waiter(int unused) {}
	
	public Waiter() {
		CancellableFutureBase.helper.setWaiterThread(this, Thread.currentThread());
	}
	
}

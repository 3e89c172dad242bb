/*
 * Runs each inherited pool operation inside a block on one shared lock, so a duplicate scan plus
 * insert, or a read plus removal, is never interleaved with another such call.
 */
package app.pool;

/**
 * Synchronized pool of objects.
 *
 */
public final class SynchronizedPool extends SimplePool {
	/**
	 * Guards acquire, release and tryRelease.
	 */
	public final Object lock = new Object();

	public SynchronizedPool(int maxPoolSize) {
		super(maxPoolSize);
	}

	@Override
	public Object acquire() {
		synchronized (lock) {
			return super.acquire();
		}
	}

	@Override
	public void release(Object instance) {
		synchronized (lock) {
			super.release(instance);
		}
	}

	@Override
	public boolean tryRelease(Object instance) {
		synchronized (lock) {
			return super.tryRelease(instance);
		}
	}
}

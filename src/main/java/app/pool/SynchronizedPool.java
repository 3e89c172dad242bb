package app.pool;

/**
 * Synchronized pool of objects.
 *
 */
public final class SynchronizedPool extends SimplePool {
	/**
	 * Guards only acquire and tryRelease. Other members inherited from SimplePool run without this
	 * lock.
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
	public boolean tryRelease(Object instance) {
		synchronized (lock) {
			return super.tryRelease(instance);
		}
	}
}

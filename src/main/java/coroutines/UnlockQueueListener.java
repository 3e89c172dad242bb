package coroutines;

/**
 * The client that UnlockLogQueue holds; the queue only checks whether one is set.
 */
public interface UnlockQueueListener {
}

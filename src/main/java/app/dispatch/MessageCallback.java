package app.dispatch;

/**
 * Receives command content and a disconnect notice.
 */
public interface MessageCallback {
    void onCommand(String content);
    void onDisconnected();
}

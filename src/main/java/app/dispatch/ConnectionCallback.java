/*
 * Callback pair for a command's content and its result status.
 */
package app.dispatch;

public interface ConnectionCallback {
    void onCommand(String content);
    void onResult(String status);
}

/*
 * Callback pair reporting a string result and a separate completion signal.
 */
package app.api;

public interface MessageCallback {
    void onCommand(String result);
    void onComplete();
}

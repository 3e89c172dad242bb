/*
 * Callback receiving either a command string or a data object.
 */
package app.api;

public interface RequestCallback {
    void onCommand(String command);
    void onSuccess2(Object data);
}

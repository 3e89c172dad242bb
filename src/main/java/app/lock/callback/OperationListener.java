/*
 * Listener with two events: a cancel and a command carried as a string.
 */
package app.lock.callback;

public interface OperationListener {
    void onCancel();
    void onCommand(String command);
}

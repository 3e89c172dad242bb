/*
 * Carries outcomes: onCommand gets failure text, onSuccess2 gets result data.
 */
package app.api;

public interface LockApiCallback {
    void onCommand(String msg);
    void onSuccess2(Object data);
}

/*
 * Reports an unlock outcome: success with method, failure message, or progress.
 */
package app.unlock;

public interface UnlockCallback {
    void onSuccess(String method);
    void onFailure(String error);
    void onProgress(String message);
}

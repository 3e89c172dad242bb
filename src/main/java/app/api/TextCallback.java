/*
 * Callback pair delivering either a text result or an error string.
 */
package app.api;

public interface TextCallback {
    void onResult(String text);
    void onError(String error);
}

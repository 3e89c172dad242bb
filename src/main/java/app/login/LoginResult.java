/*
 * Immutable outcome of a login attempt: a success flag, a message and an optional data string.
 */
package app.login;

/**
 * 登录结果封装
 */
public final class LoginResult {
    public final boolean success;
    public final String message;
    public final String data;

    public LoginResult(String message, String data, boolean success) {
        this.success = success;
        this.message = message;
        this.data = data;
        System.currentTimeMillis();
    }

    /**
     * Failure results carry no data.
     */
    public static LoginResult failure(String message) {
        return new LoginResult(message, null, false);
    }
}

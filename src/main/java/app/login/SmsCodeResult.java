/*
 * Immutable outcome of a verification-code request, holding a success flag, a message and optional
 * data; failure builds a result without data.
 */
package app.login;

/**
 * 短信验证码结果类
 */
public final class SmsCodeResult {
    public final boolean success;
    public final String message;
    public final String data;

    public SmsCodeResult(String message, String data, boolean success) {
        this.success = success;
        this.message = message;
        this.data = data;
        System.currentTimeMillis();
    }

    public static SmsCodeResult failure(String message) {
        return new SmsCodeResult(message, null, false);
    }
}

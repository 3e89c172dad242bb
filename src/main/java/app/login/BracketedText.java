/*
 * Wraps a string. Only the one-argument constructor sets kind 1, so new
 * BracketedText("abc").toString() gives "<abc>". Objects of kind 0, including those from
 * fromException, fall back to Object.toString, so callers must read text directly.
 */
package app.login;

import android.util.Log;

/** 文本包装：kind 为 1 时 toString 返回尖括号包围的文本。 */
public final class BracketedText {
    public final String text;
    public final int kind;

    public BracketedText(String s) {
        this.kind = 1;
        text = s;
    }

    public BracketedText(String s, String mode) {
        this.kind = 0;
        text = s;
    }

    /**
     * 异常提示：记录日志，text 为给用户看的“操作失败: 原因”
     */
    public static BracketedText fromException(String operation, Exception e) {
        Log.e("LoginErrorHandler", operation + "异常", e);
        return new BracketedText(operation + "失败: " + e.getMessage(), operation);
    }

    @Override
    public String toString() {
        switch (kind) {
            case 1:
                return "<" + text + ">";
            default:
                return super.toString();
        }
    }
}

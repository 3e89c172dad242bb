/*
 * Two static helpers: one reads trimmed input text, one logs an exception.
 */
package app.device3;

import android.util.Log;
import android.widget.EditText;

/**
 * 输入框取值与错误日志的辅助类
 * 
 */
public abstract class EditTextHelper {
    public static String getTrimmedText(EditText editText) {
        String s = editText.getText().toString().trim();
        return s;
    }

    /**
     * Logs e under tag u with text stdClean, then starts a builder holding msg.
     */
    public static java.lang.StringBuilder logErrorAndCreateBuilder(Exception e, String u, String stdClean, String msg) {
        Log.e(u, stdClean, e);
        return new StringBuilder(msg);
    }
}

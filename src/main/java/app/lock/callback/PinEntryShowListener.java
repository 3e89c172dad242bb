/*
 * Prepares the six-digit PIN dialog when it is shown. The six named fields get the default digits,
 * each with the cursor placed after it. Each entry of digitFields is then given touch, text, key
 * and focus listeners that link it to its neighbors. Finally the positive button gets
 * DeviceAddClickListener, which replaces the default dismiss-on-click. The prefill uses the named
 * fields while the wiring uses the array; nothing here checks that they are the same views.
 */
package app.lock.callback;

import app.lock.DeviceAddClickListener;
import app.lock.FocusSelectListener;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.telrirel.bledemo.ScanActivity;
import com.telrirel.bledemo.model.BluetoothDevice;

/**
 * Pre-fills the six PIN digit fields with "1 2 3 4 5 6", wires their input handling
 * and forwards clicks on the OK button to {@link DeviceAddClickListener}.
 */
public final class PinEntryShowListener implements DialogInterface.OnShowListener {

    public final ScanActivity activity;

    public final EditText firstDigitField;

    public final EditText secondDigitField;

    public final EditText thirdDigitField;

    public final EditText fourthDigitField;

    public final EditText fifthDigitField;

    public final EditText sixthDigitField;

    public final AlertDialog dialog;

    /**
     * Must hold at least six fields, or the loop below fails with an index error.
     */
    public final EditText[] digitFields;

    public final BluetoothDevice device;

    public PinEntryShowListener(ScanActivity activity, EditText firstDigitField, EditText secondDigitField, EditText thirdDigitField, EditText fourthDigitField, EditText fifthDigitField, EditText sixthDigitField, AlertDialog dialog, EditText[] digitFields, BluetoothDevice device) {
        this.activity = activity;
        this.firstDigitField = firstDigitField;
        this.secondDigitField = secondDigitField;
        this.thirdDigitField = thirdDigitField;
        this.fourthDigitField = fourthDigitField;
        this.fifthDigitField = fifthDigitField;
        this.sixthDigitField = sixthDigitField;
        this.dialog = dialog;
        this.digitFields = digitFields;
        this.device = device;
    }

    @Override
    public final void onShow(DialogInterface dialog2) {
        final EditText et1 = firstDigitField;final EditText et2 = secondDigitField;final EditText et3 = thirdDigitField;final EditText et4 = fourthDigitField;final EditText et5 = fifthDigitField;final EditText et6 = sixthDigitField;
        final ScanActivity act = activity;
            // 初始化6位输入框
            try {
        /* 填充默认密码"123456" */
                et1.setText("1");et1.setSelection(et1.getText().length());
                // A failure in one field stops the prefill of the remaining fields, but the
                // listener wiring below still runs.
                et2.setText("2");et2.setSelection(et2.getText().length());
                et3.setText("3");et3.setSelection(et3.getText().length());
                et4.setText("4");et4.setSelection(et4.getText().length());
                et5.setText("5");et5.setSelection(et5.getText().length());
                et6.setText("6");et6.setSelection(et6.getText().length());
            } catch (Exception ignore) {}
            for (int i = 0; i < 6; i++) {
                EditText currentField = digitFields[i];
                // The last field has no next and the first has no previous, so the text watcher
                // and key listener receive null at the two ends.
                EditText nextField = i < 5 ? digitFields[i + 1] : null;
                EditText prevField = i > 0 ? digitFields[i - 1] : null;

                // 设置输入框属性
                currentField.setSelectAllOnFocus(false);
                // Below, a fresh flag array is made for each field and shared only by that field's
                // text watcher and key listener.
                currentField.setOnTouchListener(new EditTextTouchListener(1));

                // 输入处理标志，防止递归调用
                final boolean[] isProcessingInput = new boolean[]{false};

                // 输入处理
                currentField.addTextChangedListener(new PasswordInputWatcher(isProcessingInput, nextField, currentField,
                        dialog));
                // 按键监听
                currentField.setOnKeyListener(new BackspaceKeyListener(prevField, isProcessingInput));
                // 设置焦点监听器
                currentField.setOnFocusChangeListener(new FocusSelectListener(1));
            }
            // 设置确定按钮的点击事件
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DeviceAddClickListener(act,dialog,digitFields,device,1));
    }
}

/*
 * Single-method callback that the confirm dialog's action button runs before the dialog is
 * dismissed.
 */
package app.lock;

/**
 * 对话框操作监听器接口
 */
public interface DialogActionListener {
    void onAction();
}

/*
 * Single-method callback that the confirm dialog's mode-0 button runs before the dialog is
 * dismissed.
 */
package app.lock;

/**
 * 对话框关闭监听器接口
 */
public interface DialogCloseListener {
    void onClose();
}

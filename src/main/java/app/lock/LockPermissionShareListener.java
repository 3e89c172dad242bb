/*
 * Handles two activity results for the lock sharing screen: the contact picker and the contacts
 * permission request. Mode 0 expects an ActivityResult, reads the phone number from the returned
 * URI, normalizes it and fills the user input. Any other mode expects a Boolean grant: if granted
 * it launches the picker through the activity's resultLauncher, otherwise it says the number can
 * be typed by hand. The mode must match the contract the listener is registered with, or the casts
 * throw.
 */
package app.lock;

import com.telrirel.bledemo.ui.LockPermissionShareActivity;

/**
 * 门锁权限分享页面回调监听器。
 */
public final class LockPermissionShareListener
        implements androidx.activity.result.ActivityResultCallback {

    public final LockPermissionShareActivity activity;
    public final int mode;

    public LockPermissionShareListener(LockPermissionShareActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onActivityResult(Object res) {
        switch (mode) {
            case 0:
                handleContactsResult((androidx.activity.result.ActivityResult) res);
                break;
            default:
                // The grant is unboxed in the if below, so a null Boolean would throw
                // NullPointerException.
                handleContactsPermResult((Boolean) res);
                break;
        }
    }

    private void handleContactsResult(androidx.activity.result.ActivityResult result) {
        int i = LockPermissionShareActivity.DEFAULT_INDEX;
        if (result.getResultCode() == android.app.Activity.RESULT_OK
                && result.getData() != null) {
            android.net.Uri u = result.getData().getData();
            if (u != null) {
                // Only the phone NUMBER column is requested. If there is no cursor or no first
                // row, the input is left unchanged.
                android.database.Cursor c = activity.getContentResolver().query(u,
                        new String[]{android.provider.ContactsContract
                                .CommonDataKinds.Phone.NUMBER},
                        null, null, null);
                if (c != null && c.moveToFirst()) {
                    int idx = c.getColumnIndex(
                            android.provider.ContactsContract
                                    .CommonDataKinds.Phone.NUMBER);
                    // getColumnIndex returns -1 when the column is absent, and then nothing is
                    // read.
                    if (idx >= 0) {
                        String n = c.getString(idx);
                        if (n != null) {
                            // 去掉空白、连字符和括号，并去掉 86 国家区号前缀
                            n = n.replaceAll("[\\s\\-\\(\\)]", "");
                            if (n.startsWith("+86")) n = n.substring(3);
                            else if (n.startsWith("86") && n.length() > 11) n = n.substring(2);
                            activity.userInput.setText(n);
                        }
                    }
                    c.close();
                }
            }
        }
    }

    private void handleContactsPermResult(Boolean isGranted) {
        int i = LockPermissionShareActivity.DEFAULT_INDEX;
        if (isGranted) {
            android.content.Intent it = new android.content.Intent(
                    android.content.Intent.ACTION_PICK,
                    android.provider.ContactsContract.CommonDataKinds
                            .Phone.CONTENT_URI);
            // The picker's result comes back through resultLauncher, which is expected to reach
            // the mode 0 branch above.
            activity.resultLauncher.launch(it);
        } else {
            android.widget.Toast.makeText(activity,
                    "需要联系人权限才能从通讯录选择联系人，您也可以手动输入手机号",
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }
}

package app.sync;

import app.util.LogUtil;

import app.http.HttpRequest;

import app.meta.BaseView;

import app.api.LockApiCallback;
import app.crash.DiagnosticContext;
import app.emoji.EmojiMetadata;
import app.graphics.PaintCheckState;
import app.graphics.TextPaintChecks;
import app.lock.DispatchRunnable;
import app.lock.LockPermissionRunnable;
import app.lock.UiTaskRunnable;
import app.lock.callback.DeviceManager;
import app.lock.callback.OperationListener;
import app.lock.sync.DeviceSyncManager;
import app.text.EmojiSpanFactory;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.work.impl.WorkDatabase_Impl;

import com.telrirel.bledemo.DeviceConfigActivity;
import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.ui.LockPermissionCenterActivity;
import com.telrirel.bledemo.ui.SharedPermissionsManageActivity;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncCallback implements OperationListener, LockApiCallback, app.permission.share.SyncCallback {

    public final int kind;
    public final Object target;

    public Object data;

    public SyncCallback(final int kind, final Object target, final String data) {
        this.kind = kind;
        this.target = target;
        this.data = data;
    }

    public SyncCallback(EmojiMetadata metadata, EmojiSpanFactory spanFactory,
                        androidx.emoji2.text.d_2 textChecker) {
        this.kind = 5;
        this.data = metadata;
        this.target = textChecker;
    }

    public SyncCallback(CardView cardView) {
        this.kind = 6;
        this.target = cardView;
    }

    @Override
    public final void onCancel() {
        DeviceSyncManager manager = (DeviceSyncManager) target;
        try {
            final String address = (String) data;
            Intent intent = new Intent("com.telrirel.bledemo.LOCK_DELETED");
            intent.setPackage(((Context) manager.context).getPackageName());
            intent.putExtra("lockMac", address);
            ((Context) manager.context).sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("DeviceSyncService", "【发送门锁删除广播失败】", e);
        }
    }

    @Override
    public final void onCommand(String error) {
        final int i = 0;
        switch (kind) {
            case 2:
                Log.w("DeviceSyncService", "删除门锁失败: " + (String) data + ", error: " + error);
                return;
            case 3:
                Log.w("LockPermissionCenter",
                        "【同步设备】从服务器获取门锁列表失败: " + error);
                ((LockPermissionCenterActivity) target)
                        .runOnUiThread(new app.lock.LockPermissionRunnable(this, i));
                return;
            case 4:
                LogUtil.log("权限同步失败: ", error, "SharedPermissionsManage");
                return;
            default:
                ((DeviceConfigActivity) target)
                        .runOnUiThread(new UiTaskRunnable(this, 22, error));
        }
    }

    @Override
    public final void onStatus(final int statusCode) {
        Context activity = (SharedPermissionsManageActivity) target;
        try {
            Intent intent = new Intent("com.telrirel.bledemo.PERMISSION_CHANGED");
            intent.setPackage(activity.getPackageName());
            intent.putExtra("lockMac", (String) data);
            intent.putExtra("action", "updated");
            intent.putExtra("needReloadDevices", true);
            activity.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("SharedPermissionsManage", "发送权限变更广播失败", e);
        }
    }

    /**
     * Returns the value of the specified key if it exists in the Preference table
     *
     * @return null if key is not found
     */
    public Long getPreferenceLong(String key) {

        final androidx.room.q_2 statement = androidx.room.q_2.a(1, "SELECT long_value FROM Preference where `key`=?");
        statement.l(1, key);
        final androidx.room.m_2 ___db = ((WorkDatabase_Impl) data);
        ___db.assertNotSuspendingTransaction();
        final Cursor _cursor = ___db.query(statement, null);
        Long _result = null;
        try {
            if (_cursor.moveToFirst()) {
                if (!_cursor.isNull(0)) {
                    _result = _cursor.getLong(0);
                }
            }
            return _result;
        } finally {
            _cursor.close();
            statement.s();
        }
    }

    @Override
    public void onSuccess(final Object type) {
        switch (kind) {
            case 3:
                LockPermissionCenterActivity activity = (LockPermissionCenterActivity) target;
                try {
                    if (type instanceof JSONArray) {
                        JSONArray array = (JSONArray) type;
                        int count = array.length();
                        DeviceManager store = DeviceManager.getInstance(activity);
                        for (int i = 0; i < count; i++) {
                            JSONObject target = array.getJSONObject(i);
                            String address = target.optString("lock_mac");
                            String name = target.optString("lock_name", address);
                            if (!TextUtils.isEmpty(address) && store.getDevice(address) == null) {
                                BluetoothDevice device = new BluetoothDevice();
                                device.setAddress(address);
                                device.setName(name);
                                String ownerId = target.optString("owner_id");
                                device.setShared(!TextUtils.isEmpty(ownerId) && !ownerId.equals(data));
                                device.setOwnerId(ownerId);
                                store.addDevice(device);
                            }
                        }
                        activity.runOnUiThread(
                                new LockPermissionRunnable(this, 1));
                    }
                } catch (Exception e) {
                    Log.e("LockPermissionCenter",
                            "【同步设备】解析服务器数据失败",
                            e);
                }
                break;
            default:
                DeviceConfigActivity configActivity = (DeviceConfigActivity) target;
                if (type instanceof JSONObject) {
                    JSONObject response = (JSONObject) type;
                    int unlockDuration = response.optInt("unlock_time", -1);
                    int waitTime = response.optInt("wait_time", -1);
                    int closeTime = response.optInt("close_time", -1);
                    int deviceType = response.optInt("device_attr", -1);
                    String name = response.optString("lock_name", "");

                    if (unlockDuration > 0 && waitTime > 0
                            && closeTime > 0 && deviceType >= 0) {
                        if (configActivity.device == null) {

                            configActivity.device = new BluetoothDevice();
                            configActivity.device.setAddress((String) data);
                            configActivity.device.setName((name == null)
                                    || name.isEmpty() ? "门锁" : name);

                        } else if (name != null && !name.isEmpty()) {
                            configActivity.device.setName(name);
                        }
                        configActivity.device.setOpenTime(unlockDuration);
                        configActivity.device.setWaitTime(waitTime);
                        configActivity.device.setCloseTime(closeTime);
                        configActivity.device.setAttribute(deviceType);

                        try {
                            configActivity.deviceRepository.
                                    updateDeviceWithoutSync(
                                            configActivity.device);
                            configActivity.deviceRepository
                                    .recordAccessTime(
                                            configActivity.device
                                                    .getAddress());
                        } catch (Exception e) {
                            Log.e("DeviceConfigActivity",
                                    "保存设备到数据库失败", e);
                        }
                        configActivity.runOnUiThread(
                                new DispatchRunnable(20, this));
                    } else {

                        Toast.makeText(configActivity, "服务器返回的门锁参数无效，请稍后重试",
                                Toast.LENGTH_SHORT).show();
                        configActivity.finish();
                    }
                } else {
                    Toast.makeText(configActivity,
                            "服务器返回数据格式错误",
                            Toast.LENGTH_SHORT)
                            .show();
                    configActivity.finish();
                }

                break;
        }
    }

    public SyncCallback(final DiagnosticContext textView, final HttpRequest viewBounds) {
        this.kind = 1;
        this.data = textView;
        this.target = viewBounds;
    }

    public SyncCallback(WorkDatabase_Impl strings) {
        this.kind = 0;
        this.data = strings;
        this.target = new LockSlot(strings, 1);
    }

    /**
     * Deletes the emoji span at the cursor, if there is one.
     *
     * @param editable   editable to clear the span from
     * @param event      key event whose meta state is checked
     * @param isBackmove true to match a span starting at the cursor, false to match one ending there
     * @return true if a span was deleted, false otherwise.
     */
    public static boolean deleteEmojiSpanAtCursor(Editable editable,
                                                  KeyEvent event,
                                                  boolean isBackmove) {
        boolean result = false;

        if (KeyEvent.metaStateHasNoModifiers(event.getMetaState())) {
            final int selectionStart = Selection.getSelectionStart(editable);
            final int selectionEnd = Selection.getSelectionEnd(editable);

            // only a plain cursor, no selection
            if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
                return false;
            }

            final androidx.emoji2.text.t_2[] spans = editable.getSpans(selectionStart, selectionEnd,
                    androidx.emoji2.text.t_2.class);
            if (spans != null && spans.length > 0) {
                for (final androidx.emoji2.text.t_2 span : spans) {
                    final int start = editable.getSpanStart(span);
                    final int end = editable.getSpanEnd(span);

                    // cursor directly before, inside or directly after the span
                    if ((isBackmove && start == selectionStart)
                            || (!isBackmove && end == selectionStart)
                            || (selectionStart > start && selectionStart < end)) {
                        editable.delete(start, end);
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    public boolean checkEmojiSequence(final CharSequence charSequence,
                                      final int start,
                                      final int end,
                                      final androidx.emoji2.text.m_2 currentMetadata) {
        if (currentMetadata.c == 0) {
            androidx.emoji2.text.d_2 fontProvider = (androidx.emoji2.text.d_2) target;
            int targetCodePoint;
            {
                BaseView res = currentMetadata.c();
                int offset = res.fieldOffset(8);
                targetCodePoint = offset != 0 ?
                        ((ByteBuffer) res.buffer).getShort(
                                (offset + res.position)) : 0;

                ThreadLocal<StringBuilder> sb = androidx.emoji2.text.d_2.b;
                if (sb.get() == null) {
                    sb.set(new StringBuilder());
                }
                final StringBuilder builder = sb.get();
                builder.setLength(0);
                for (int i = start; i < end; i++) {
                    builder.append(charSequence.charAt(i));
                }

                int checkState = PaintCheckState.value;
                boolean value = TextPaintChecks.canDraw(
                        fontProvider.a, builder.toString());

                currentMetadata.c = value ? 2 : 1;
            }
        }
        return currentMetadata.c == 2;
    }

    public void insertEntry(final CompatibilityReport entry) {
        final WorkDatabase_Impl _db =
                (WorkDatabase_Impl) data;
        _db.assertNotSuspendingTransaction();
        _db.beginTransaction();
        try {
            ((LockSlot) target)
                    .insert(entry);
            _db.setTransactionSuccessful();
        } finally {
            _db.endTransaction();
        }
    }

    public void setCardPadding(int left, int top, int right, int bottom) {
        ((CardView) target).d.set(left, top, right, bottom);
        Rect rect = ((CardView) target).c;
        CardView.a((CardView) target, left + rect.left,
                top + rect.top,
                right + rect.right,
                bottom + rect.bottom);
    }
}

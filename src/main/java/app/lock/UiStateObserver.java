/*
 * Observer that writes each value it receives into one view of an InfrastructureManager, chosen by
 * kind. Each case casts the incoming value and a holder field to the expected types, so a mismatch
 * throws ClassCastException. Null values fall back to placeholders, offline, or disabled.
 */
package app.lock;

import android.widget.Button;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import app.ble.tasks.TaskRunnable;
import app.flags.InfrastructureManager;

/**
 * 根据 kind 区分要更新的界面：0=设备名称，1=MAC 地址，2=遥控器在线状态，3=门锁远程在线状态，4=按钮可用状态，5=文本内容，其他=交给 MainUiManager 处理。
 */
public final class UiStateObserver implements Observer {

    /**
     * Set once; 6 and any unlisted value go to the default branch.
     */
    public final int kind;
    public final InfrastructureManager viewHolder;

    public UiStateObserver(InfrastructureManager view, int kind) {
        this.kind = kind;
        this.viewHolder = view;
    }

    @Override
    public final void onChanged(Object value) {
        switch (kind) {
            case 0: {
                String name = (String) value;
                InfrastructureManager deviceStatusView = viewHolder;
                // A null or empty name shows the placeholder instead.
                String finalName = (name != null && !name.isEmpty()) ? name : "未知设备";

                ((TextView) deviceStatusView.lockManager).setText(finalName);
                return;
            }
            case 1: {
                String address = (String) value;
                InfrastructureManager obfuscatedField = viewHolder;
                ((TextView) obfuscatedField.bluetoothChecker).setText(address != null ? "MAC: " + address : "MAC: --");
                return;
            }
            case 2: {
                Boolean online = (Boolean) value;
                InfrastructureManager obfuscatedMgr = viewHolder;
                // Boolean.TRUE.equals treats null as offline.
                boolean isOnline = Boolean.TRUE.equals(online);

                String status = isOnline ? "状态: 遥控器在线" : "状态: 遥控器离线";
                TextView statusView = (TextView) obfuscatedMgr.syncTask;
                statusView.setText(status);
                // Opaque ARGB colours: the first for online, the second for offline.
                statusView.setTextColor(
                        isOnline ? 0xFF4CAF50 : 0xFFFF5722
                );
                return;
            }
            case 3: {
                Boolean online = (Boolean) value;
                InfrastructureManager compactMgr = viewHolder;
                boolean isOnline = Boolean.TRUE.equals(online);

                String status = isOnline ? "状态: 门锁远程在线" : "状态: 门锁远程离线";
                TextView statusView = (TextView) compactMgr.metrics;
                statusView.setText(status);
                statusView.setTextColor(
                        isOnline ? 0xFF4CAF50 : 0xFFFF5722
                );
                return;
            }
            case 4: {
                Boolean buttonOn = (Boolean) value;
                InfrastructureManager panelMgr = viewHolder;
                // A null value disables the button.
                boolean isOnline = Boolean.TRUE.equals(buttonOn);

                ((Button) panelMgr.macSet).setEnabled(isOnline);
                return;
            }
            case 5: {
                String progress = (String) value;
                InfrastructureManager floatingMgr = viewHolder;
                // A null value clears any previous text.
                String displayText = progress != null ? progress : "";
                ((TextView) floatingMgr.compatibilityChecker).setText(displayText);
                return;
            }
            default: {
                // case 6 或其他
                String paqCode = (String) value;
                InfrastructureManager localField = viewHolder;

                // A null or empty code is ignored and leaves the UI as it is.
                if (paqCode != null && !paqCode.isEmpty()) {
                    MainUiManager listAdapter = (MainUiManager) localField.owner;

                    // When host is null nothing is posted; otherwise the work runs later on
                    // mainHandler, not inside onChanged.
                    if (listAdapter.host != null) {
                        listAdapter.mainHandler.post(
                                new TaskRunnable(listAdapter, 24, paqCode)
                        );
                    }
                }
                return;
            }
        }
    }
}

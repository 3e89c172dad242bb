/*
 * Handles taps on the two card buttons by opening an activity for that card's device. The action
 * code chooses the page: the device config page with the address and, when available, a battery
 * level, or the gateway-binding page with the address and a name. Each button is debounced per
 * device through the shared MultiCallback instance, and the launching activity is read from the
 * adapter's helper.
 */
package app.device3;

import app.lock.ResultMapper;

import android.view.View;
import android.widget.Toast;

import com.telrirel.bledemo.DeviceConfigActivity;
import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.ui.LockGatewayAssociationActivity;
import session.SessionManager;

/**
 * 设备卡片按钮点击监听器
 * 更多菜单打开设备配置页面，云图标打开绑定网关页面
 * 
 */
public final class DeviceMenuClickListener implements View.OnClickListener {
    public final int action;
    public final DeviceAdapter adapter;
    public final BluetoothDevice device;

    public DeviceMenuClickListener(DeviceAdapter adapter, BluetoothDevice d, int a) {
        this.action = a;
        this.adapter = adapter;
        this.device = d;
    }

    @Override
    public void onClick(View v) {
        // Arrow cases do not fall through: action 0 opens the config page, and every other value,
        // not only 1, opens the gateway page.
        switch (action) {
            case 0 -> {
                // 更多菜单
                if (device.getAddress() != null) {
                        // The key is per button and per device, and upper-casing means the lower-
                        // and upper-case forms of one address share a debounce key.
                        String key = "more_menu_" + (device.getAddress() != null ? device.getAddress().toUpperCase() : "unknown");
                        // Nothing happens unless the debounce check grants this key, so a rejected
                        // repeat tap is ignored without feedback.
                        if (app.lock.MultiCallback.getInstance().tryAcquireDebounce(key)) {
                            // With no helper there is no activity to start from, so the tap does
                            // nothing.
                            if (adapter.helper != null) {
                                MainEventHandlers h = adapter.helper;
                                MainActivity a = (MainActivity) h.prefs;
                                if (device.getAddress() == null) { Toast.makeText(a,"设备信息无效",Toast.LENGTH_SHORT).show(); } else {
                                    try {
                                        android.content.Intent i = new android.content.Intent(a, DeviceConfigActivity.class);
                                        i.putExtra("address", device.getAddress());
                                        // This cast sits outside the inner try, so a wrong type
                                        // here is caught by the outer handler, which shows the
                                        // failure toast instead of opening the page.
                                        ResultMapper hh = (ResultMapper) h.authToken;
                                        try {
                                            // The battery extra is added only for a level from 1
                                            // to 5. A null or out-of-range value, or an error from
                                            // apply or the cast, leaves it out, and the page still
                                            // opens, with any error logged.
                                            Integer b = (Integer) hh.apply(device.getAddress());
                                            if (b != null && b >= 1 && b <= 5) i.putExtra("battery", b);
                                        } catch (Exception e){ android.util.Log.w("MainEventHandlers","获取电量失败", e); }
                                        a.startActivity(i);
                                    } catch(Exception ex){ Toast.makeText(a,"无法打开设备配置页面",Toast.LENGTH_SHORT).show(); }
                                }
                            }
                        }
                }
            }
            default -> {
                // 云图标（绑定网关）
                if (device.getAddress() != null) {
                    String cloudCheckId = "cloud_icon_" + (device.getAddress() != null ? device.getAddress().toUpperCase() : "unknown");
                    if (app.lock.MultiCallback.getInstance().tryAcquireDebounce(cloudCheckId)) {
                        if (adapter.helper != null) {
                            MainEventHandlers h = adapter.helper;
                            MainActivity a = (MainActivity) h.prefs;
                            if (device.getAddress() == null) { Toast.makeText(a,"设备信息无效",Toast.LENGTH_SHORT).show(); } else {
                                try {
                                    android.content.Intent intent = new android.content.Intent(a, LockGatewayAssociationActivity.class);
                                    intent.putExtra("lock_mac", device.getAddress());
                                    // Falls back to 门锁 when the device has no name.
                                    intent.putExtra("lock_name", device.getName()!=null?device.getName():"门锁");
                                    a.startActivity(intent);
                                } catch(Exception ex){ Toast.makeText(a,"无法打开绑定网关页面",Toast.LENGTH_SHORT).show(); }
                            }
                        }
                    }
                }
            }
        }
    }
}

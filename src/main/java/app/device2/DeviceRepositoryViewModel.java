/*
 * Routes per-device updates into the DeviceListManager from getInstance: each update method
 * upper-cases the MAC key, gets or creates that device, sets one field on it and publishes a
 * snapshot. The constructor subscribes an ActivityResultHandler to the manager's source with
 * observeForever and onCleared removes it, so construction and clearing must stay paired.
 */
package app.device2;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.bridge.ActivityResultHandler;

import app.api.ApiClient;

import app.storage.DeviceListManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 设备仓库ViewModel，管理设备列表数据仓库和缓存
 */
public final class DeviceRepositoryViewModel extends AndroidViewModel {
    /**
     * Starts as an empty list; this LiveData and the maps below are never written by the methods
     * here, which change devices through deviceListManager instead.
     */
    public final MutableLiveData deviceList = new MutableLiveData(new ArrayList());

    public final MutableLiveData gatewayIds = new MutableLiveData(new HashMap());

    public final MutableLiveData bleStates = new MutableLiveData(new HashMap());

    public final MutableLiveData batteryLevels = new MutableLiveData(new HashMap());

    public final MutableLiveData remoteStates = new MutableLiveData(new HashMap());

    public final MutableLiveData nameMap = new MutableLiveData(new HashMap());

    public final MutableLiveData typeMap = new MutableLiveData(new HashMap());

    public final MutableLiveData statusMap = new MutableLiveData(new HashMap());

    public final MutableLiveData extraMap = new MutableLiveData(new HashMap());

    public final DeviceListManager deviceListManager;

    /**
     * 构造函数
     * @param application 应用实例
     */
    public DeviceRepositoryViewModel(Application application) {
        // The observer is created and registered only after deviceListManager is assigned, because
        // registering it reads the manager's source field.
        super(application);
        new MutableLiveData(false);
        new MutableLiveData(false);

        // 初始化设备列表管理器
        this.deviceListManager = DeviceListManager.getInstance();

        // 预初始化 ApiClient 单例
        ApiClient.getInstance();

        application.getApplicationContext();
        // 初始化 SharedPreferences
        SharedPreferences prefs = application.getApplicationContext()
            .getSharedPreferences("device_repository_cache", Context.MODE_PRIVATE);

        // 订阅设备列表变化
        deviceObserver = new ActivityResultHandler(10, this);
        ((MutableLiveData) deviceListManager.source).observeForever(deviceObserver);
    }

    /**
     * 设备列表观察者，用于取消订阅
     */
    public final ActivityResultHandler deviceObserver;

    /**
     * Removes the observer the constructor registered with observeForever; that registration has
     * no lifecycle owner, so without this the manager's source would keep the observer after the
     * ViewModel is cleared.
     */
    @Override
    public final void onCleared() {
        // 清理观察者
        if (deviceObserver != null) {
            ((MutableLiveData) deviceListManager.source).removeObserver(deviceObserver);
        }
    }

    /**
     * Upper-casing makes mixed-case inputs such as "aa:bb" and "AA:BB" reach one device record; a
     * null MAC throws NullPointerException before anything changes.
     */
    public final void updateBattery(int battery, String macAddress) {
        deviceListManager.getOrCreateDevice(macAddress.toUpperCase()).setBattery(battery);
        deviceListManager.publishSnapshot();
    }

    /**
     * A null map is ignored; otherwise each entry's gateway ID is set and a snapshot is published
     * per entry, so a map of three entries yields three publications.
     */
    public final void updateGatewayIds(HashMap gatewayMap) {
        if (gatewayMap != null) {
            java.util.Iterator it = gatewayMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String macAddress = (String) entry.getKey();
                String gatewayId = (String) entry.getValue();
                deviceListManager.getOrCreateDevice(macAddress.toUpperCase()).setGatewayId(gatewayId);
                deviceListManager.publishSnapshot();
            }
        }
    }

    public final void updateBlePermissions(HashMap permissionMap) {
        if (permissionMap != null) {
            java.util.Iterator it = permissionMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String macAddress = (String) entry.getKey();
                // Unboxing throws NullPointerException on a null value, ending the loop with
                // earlier entries already applied and published.
                boolean blePermission = (Boolean) entry.getValue();
                deviceListManager.getOrCreateDevice(macAddress.toUpperCase()).setBlePermission(blePermission);
                deviceListManager.publishSnapshot();
            }
        }
    }

    /**
     * Same per-entry flow as updateBlePermissions, setting the remote permission flag instead.
     */
    public final void updateRemotePermissions(HashMap permissionMap) {
        if (permissionMap != null) {
            java.util.Iterator it = permissionMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String macAddress = (String) entry.getKey();
                boolean remotePermission = (Boolean) entry.getValue();
                deviceListManager.getOrCreateDevice(macAddress.toUpperCase()).setRemotePermission(remotePermission);
                deviceListManager.publishSnapshot();
            }
        }
    }
}

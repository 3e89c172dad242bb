/*
 * Fetches one lock's battery reading as a Supplier, with taskType choosing the route. Type 0 only
 * checks the diagnostics connection state and then returns null. Any other type asks the server
 * for the lock detail, and if that yields nothing it reads the level stored in the local device
 * database. The server route blocks the calling thread on a one-count latch for up to five seconds
 * while the callback passed to getLockDetail fills an AtomicReference. Failures are logged and
 * turned into null rather than thrown.
 */
package app.battery;

import app.api.ApiClient;
import app.api.LockApi;
import app.bluetooth.BleConnectionState;
import app.diagnostics.DiagnosticManager;
import app.lock.DeviceStore;
import app.lock.callback.DeviceManager;
import app.unlock.HybridUnlockManager;
import app.util.LogUtil;
import session.SessionManager;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.model.BluetoothDevice;

import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * 电池信息获取任务
 * 
 * 类型0：从蓝牙读取电量
 * 其他类型：从服务器API读取电量，失败时回退到本地数据库
 */
public final class BatteryFetchTask implements Supplier {
    // 设备ID
    public final String lockId;

    // 任务类型：0=蓝牙读取，其他=服务器API读取
    public final int taskType;
    // 设备数据存储
    public final DeviceStore owner;
    
    /**
     * 构造函数
     * 
     * @param owner 设备数据存储
     * @param lockId 设备锁ID
     * @param taskType 任务类型
     */
    public BatteryFetchTask(DeviceStore owner, String lockId, int taskType) {
        // owner supplies the diagnostics object whose fields each route reads, and lockId goes to
        // the logs, the server call and the database lookup.
        this.lockId = lockId;
        this.owner = owner;
        this.taskType = taskType;
    }
    
    /**
     * 执行读取任务
     * 
     * @return BatteryInfo 电池信息，失败返回null
     */
    @Override
    public Object get() {
        switch(this.taskType){
            case 0:
                
                try {
                    // A null owner or diagnostics object throws NullPointerException here, which
                    // the catch below logs before null is returned.
                    DeviceStore dataStore = owner;
                    
                    DiagnosticManager diagnostics = dataStore.diagnostics;
                    
                    BleConnectionState connectionState = diagnostics.connectionState;
                    
                    // A missing connection state only logs a warning, and either way control
                    // reaches the null return.
                    if (connectionState == null) {
                        Log.w("BatteryManagerIntegration", "蓝牙管理器未设置，无法从蓝牙获取电量信息");
                    }
                    
                    // 蓝牙读取电量没有实现，始终返回null
                } catch (Exception e) {
                    Log.e("BatteryManagerIntegration", "从蓝牙获取电量信息失败: lockId=" + lockId, e);
                }
                return null;
            default:
                // This read sits outside the try, so a null owner makes get() throw instead of
                // returning null.
                DiagnosticManager diagnostics = owner.diagnostics;
                try {
                    // The API client is obtained by casting diagnostics.exceptionCounts. If that
                    // is null, the method returns at once and also skips the local database
                    // fallback.
                    ApiClient apiClient = (ApiClient) diagnostics.exceptionCounts;
                    
                    if (apiClient == null) {
                        Log.w("BatteryManagerIntegration", "API客户端未设置，无法从服务器获取电量信息");
                        return null;
                    }
                    
                    try {
                        // 从SessionManager获取当前用户ID
                        String userId = SessionManager.getInstance().userId;
                        // A null or empty user ID skips the server call but still falls through to
                        // the database fallback.
                        if (userId != null && !userId.isEmpty()) {
                            // 调用服务器API获取电量信息
                            LockApi lockApi = new LockApi(apiClient);
                            
                            // 回调把结果写入reference并释放latch
                            CountDownLatch latch = new CountDownLatch(1);
                            AtomicReference<BatteryInfo> reference = new AtomicReference<>();
                            // The callback is built with mode 1 and shares reference, latch and
                            // lockId with this thread, so the server result crosses threads
                            // through these two objects.
                            lockApi.getLockDetail(lockId, userId, new HybridUnlockManager(1, reference, owner, latch, lockId));
                            
                            try {
                                // 等待服务器响应（最多5秒）
                                latch.await(5L, TimeUnit.SECONDS);
                                // The boolean from await is ignored, so after a five-second
                                // timeout the reference is still read. A null there, from a
                                // timeout or an empty answer, falls through to the database.
                                BatteryInfo batteryInfo = reference.get();
                                if (batteryInfo != null) {
                                    return batteryInfo;
                                }
                            } catch (InterruptedException e) {
                                Log.w("BatteryManagerIntegration", "等待服务器API响应被中断: lockId=" + lockId, e);
                                // Restores the interrupt flag that catching InterruptedException
                                // cleared, so code higher up the thread can still see it. The
                                // database fallback below still runs.
                                Thread.currentThread().interrupt();
                            }
                        } else {
                            Log.w("BatteryManagerIntegration", "用户未登录，无法从服务器获取电量信息");
                        }
                    } catch (Exception e) {
                        Log.w("BatteryManagerIntegration", "调用服务器API获取电量失败: lockId=" + lockId, e);
                    }
                    
                    // 降级策略：从本地数据库获取电量信息
                    try {
                        // The activity for DeviceManager.getInstance comes from casting
                        // diagnostics.reporter. A failed cast or lookup is caught and logged
                        // below.
                        MainActivity activity = (MainActivity) diagnostics.reporter;
                        
                        DeviceManager deviceManager = DeviceManager.getInstance(activity);
                        BluetoothDevice device = deviceManager.getDevice(lockId);
                        
                        // API失败时从本地数据库读取
                        if ( device != null && device.getBatteryLevel() > 0) {
                            // Only a stored level above zero counts, so a stored 0 yields null
                            // rather than a 0% reading.
                            BatteryInfo info = new BatteryInfo(
                                lockId, 
                                device.getBatteryLevel(), 
                                2 // CACHE
                            );
                            
                            // 标记为稍旧的数据（从数据库读取，可能不是最新）
                            info.timestamp = System.currentTimeMillis() - 300000;
                            
                            device.getBatteryLevel();
                            // The timestamp was pushed back 300000 ms, five minutes, so a level of
                            // 80 read at time T carries timestamp T − 300000 and getAge() reports
                            // at least 300000 right away.
                            return info;
                        }
                        
                    } catch (Exception dbError) {
                        Log.w("BatteryManagerIntegration", "从本地数据库获取电量失败: lockId=" + lockId, dbError);
                    }
                    
                } catch (Exception e) {
                    // Catches what escapes the inner tries, such as a failed cast of
                    // exceptionCounts, and logs it through LogUtil before the shared null return.
                    LogUtil.logError(e, "从服务器获取电量信息失败: lockId=", lockId, "BatteryManagerIntegration");
                }
                
                return null;
        }
    }
}

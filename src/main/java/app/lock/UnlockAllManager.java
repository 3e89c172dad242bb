/*
 * Runs a batch unlock over the saved devices with at most three BLE connections at a time.
 * startUnlockAll filters the device list, stops running scans, resets counters and fills a FIFO
 * queue. processQueue moves queued devices into free slots, each with its own client, listener and
 * 8-second timeout. onDeviceFinished records the outcome, tears down that device's state and posts
 * a ScanTask to continue. The address-keyed maps and sets are shared by these methods, and
 * processQueue ends the batch once nothing is queued or connecting and the finished count reaches
 * total.
 */
package app.lock;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import app.batch.BatchProgress;
import app.bluetooth.BleConnectionState;
import app.device3.DeviceAdapter;
import app.util.LogUtil;
import app.lock.callback.DeviceManager;
import app.lock.callback.DeviceOperation;
import app.lock.callback.ToastHelper;
import app.bridge.ActivityResultHandler;
import app.scheduler.ScheduledTask;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 批量开锁管理器
 */
public final class UnlockAllManager {

    private static final String TAG = "UnlockAllManager";

    public final MainActivity activity;

    /**
     * Its state moves 1, 2, 3 during startUnlockAll, each change made while holding progress.lock.
     */
    public final BatchProgress progress = new BatchProgress();

    public final LinkedList<BluetoothDevice> queue = new LinkedList<>();
    public final Handler handler;

    // 批量控制标志
    public boolean running = false;
    /**
     * Batch size from the filtered device list; completion needs success plus failure counts to
     * reach it.
     */
    public int total = 0;
    public final AtomicInteger successCount = new AtomicInteger(0);
    public final AtomicInteger failCount = new AtomicInteger(0);

    // 设备地址集合
    public final HashSet<String> queuedAddresses = new HashSet<>();
    /**
     * Its size is the number of live connections, checked against the limit of three in
     * processQueue.
     */
    public final HashSet<String> connectingAddresses = new HashSet<>();
    public final HashMap<String, BluetoothDevice> devicesByAddress = new HashMap<>();
    public final HashMap<String, DeviceOperation> connections = new HashMap<>();
    /**
     * Kept per address so a finished device's pending timeout can be removed from the handler.
     */
    public final HashMap<String, Runnable> timeouts = new HashMap<>(); // 记录每个设备的超时任务

    // 任务结果统计
    public final HashMap<String, Boolean> results = new HashMap<>();

    // 时间记录
    public long startTime = 0;

    // 外部依赖引用
    public DeviceManager deviceStore;
    /**
     * When set, it is notified through posted ConnectRetryTask instances on connect (mode 0) and
     * finish (mode 3).
     */
    public DeviceAdapter unlockListener;
    public BleConnectionState bleConnector;
    public ArrayList<BluetoothDevice> pendingDevices;
    public BleScanner scanController;
    public ToastHelper activityView;
    public Toast toast;

    public UnlockAllManager(MainActivity activity) {
        this.activity = activity;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 重置所有状态
     */
    public final void reset() {
        // Clearing running first makes later finish and queue calls return at once; counters and
        // results are not touched here.
        this.running = false;
        
        // 清理所有超时任务
        for (Runnable timeoutTask : new ArrayList<>(timeouts.values())) {
            handler.removeCallbacks(timeoutTask);
        }
        timeouts.clear();

        // 断开所有BLE连接
        for (DeviceOperation client : new ArrayList<>(connections.values())) {
            // Iteration is over a copy, so a disconnect callback that changes connections cannot
            // break the loop, and a failing client is skipped so the others still disconnect.
            try {
                client.disconnect();
            } catch (Exception e) {
            }
        }
        connections.clear();
        devicesByAddress.clear();
        connectingAddresses.clear();
        queue.clear();
        queuedAddresses.clear();
    }



    /**
     * 处理单个设备完成
     */
    public final void onDeviceFinished(String address, boolean success) {
        // While running is false, late callbacks after completion or reset are ignored and nothing
        // is counted twice.
        if (!running) return;


        if (unlockListener != null) {
            handler.post(new ConnectRetryTask(this, address, 3));
        }

        // 更新统计
        if (success) {
            successCount.incrementAndGet();
        } else {
            failCount.incrementAndGet();
        }

        // 取消该设备的超时任务
        Runnable timeoutTask = timeouts.remove(address);
        // Cancelling the timeout keeps it from firing after this device has already been counted.
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }

        // 断开连接
        DeviceOperation client = connections.remove(address);
        if (client != null) {
            try {
                client.disconnect();
            } catch (Exception e) {
            }
        }

        // 清理记录
        devicesByAddress.remove(address);
        // Dropping the address from connectingAddresses frees one slot; progress is then posted,
        // and a ScanTask in mode 0 runs 100 ms later to continue.
        connectingAddresses.remove(address);

        // 更新进度
        updateProgress();

        // 继续下一个
        handler.postDelayed(new ScanTask(this, 0), 100L);
    }

    /**
     * 处理设备队列
     */
    public final void processQueue() {
        if (!running) return;

        // 检查并发限制
        if (connectingAddresses.size() >= 3) {
            // No slot is free when three devices are connecting.
            return;
        }

        // For example, with one device connecting, slots is 2 and up to two devices are taken from
        // the queue.
        int slots = 3 - connectingAddresses.size();

        for (int i = 0; i < slots; i++) {
            // poll returns null on an empty queue, ending the loop early.
            BluetoothDevice device = queue.poll();
            if (device == null) {
                break;
            }

            String address = device.getAddress();

            // 标记为正在连接
            connectingAddresses.add(address);
            devicesByAddress.put(address, device);

            // 创建并连接
            BleConnectionState bleClient = new BleConnectionState(activity);
            bleClient.paused = true;

            DeviceOperation deviceClient = new DeviceOperation(bleClient);
            connections.put(address, deviceClient);

            bleClient.addListener(new BleScanResultCallback(this, address, device, deviceClient));

            if (unlockListener != null) {
                handler.post(new ConnectRetryTask(this, address, 0));
            }

            // 更新进度
            updateProgress();

            try {
                // The timeout is scheduled only if connect returns normally; if it throws, the
                // device is counted as failed at once and the loop moves to the next slot.
                deviceClient.connect(device);
                // 启动连接超时任务
                ConnectRetryTask connectTimeoutRunnable = new ConnectRetryTask(this, address, 1);
                timeouts.put(address, connectTimeoutRunnable);
                handler.postDelayed(connectTimeoutRunnable, 8000L);


            } catch (Exception e) {
                LogUtil.logError(e, "连接设备失败: ", address, TAG);
                onDeviceFinished(address, false);
            }
        }

        // 检查是否完成
        if (queue.isEmpty()) {
            // Example: total 5 with 3 successes and 2 failures, an empty queue and nothing
            // connecting gives finished 5 >= 5, so running turns false and everything is torn
            // down.
            int finished = successCount.get() + failCount.get();
            if (queue.isEmpty() && connectingAddresses.isEmpty() && finished >= total) {
                running = false;

                // 清理所有超时任务
                for (java.util.Map.Entry<String, Runnable> entry : new HashMap<>(timeouts).entrySet()) {
                    // Copies of both maps are iterated so the originals can be cleared safely
                    // afterward.
                    handler.removeCallbacks(entry.getValue());
                }
                timeouts.clear();

                // 断开所有BLE连接
                for (java.util.Map.Entry<String, DeviceOperation> entry : new HashMap<>(connections).entrySet()) {
                    try {
                        entry.getValue().disconnect();
                    } catch (Exception e) {
                    }
                }
                connections.clear();
                devicesByAddress.clear();
                connectingAddresses.clear();

                // 确保暂停
                try {
                    if (bleConnector != null) {
                        bleConnector.paused = true;
                    }
                } catch (Exception e) {
                }

                // 安全停止扫描
                try {
                    // The scan is stopped only when the controller reports it is scanning; errors
                    // are logged and do not block the summary.
                    if (scanController != null && scanController.scanning) {
                        if (scanController != null) {
                            scanController.stopScan();
                        } else if (bleConnector != null) {
                            bleConnector.release();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "批量结束停止扫描失败", e);
                }

                // ScanTask mode 1 is posted before the summary toast, which shows results as for
                // example 4/5 succeeded and 1/5 failed.
                handler.post(new ScanTask(this, 1));

                // 显示完成消息
                Toast.makeText(activity,
                        String.format("解锁完成：成功 %d/%d，失败 %d/%d",
                                successCount.get(), total, failCount.get(), total),
                        Toast.LENGTH_LONG).show();
                // The follow-up ScanTask in mode 2 is scheduled only when activityView is set.
                if (activityView != null) {
                    // 延迟2秒后执行后续任务
                    handler.postDelayed(new ScanTask(this, 2), 2000L);
                }
            }
        }
    }

    /**
     * 开始批量开锁
     */
    public final void startUnlockAll() {
        // 构建设备列表
        pendingDevices = new ArrayList<>();
        // deviceStore must be set, and its list is cast to ArrayList; devices with a null name are
        // skipped.
        for (BluetoothDevice device : (ArrayList<BluetoothDevice>) deviceStore.getDevices()) {
            // Names are upper-cased first, so "Door-Adapter" contains "ADAPTER" and is excluded.
            if (device.getName() != null && !device.getName().toUpperCase().contains("ADAPTER")) {
                pendingDevices.add(device);
            }
        }

        // With nothing to unlock only a toast is shown; no state changes.
        if (pendingDevices.isEmpty()) {
            Toast.makeText(activity, "没有已添加的设备", Toast.LENGTH_SHORT).show();
            return;
        }

        // 1. 停止主界面的扫描任务
        if (activityView != null) {
            // The main screen's pending scheduled stop is removed and nulled before its scan is
            // stopped, so it cannot run against a scan that is already stopped.
            BleScanner eventScanController = activityView.activity.eventHandler;
            if (eventScanController != null) {
                ScheduledTask scheduledTask = eventScanController.stopTask;
                if (scheduledTask != null) {
                    eventScanController.handler.removeCallbacks(scheduledTask);
                    eventScanController.stopTask = null;
                }
                if (eventScanController.scanning) {
                    eventScanController.stopScan();
                }
            }
        }

        // 2. 停止当前扫描
        if (scanController != null && scanController.scanning) {
            try {
                scanController.stopScan();
            } catch (Exception e) {
                Log.e(TAG, "停止扫描失败", e);
            }
        }

        int deviceCount = pendingDevices.size();

        // Progress gets state 1 and the device count before the previous batch is torn down.
        synchronized (progress.lock) {
            progress.state = 1;
            progress.total = deviceCount;
        }

        // 设置回调
        progress.callback = new ActivityResultHandler(8, this);

        // 初始化状态
        reset();
        // reset has already disconnected any earlier batch; running is set only after that so
        // stale callbacks from it are ignored.
        running = true;
        total = pendingDevices.size();

        queue.clear();
        queuedAddresses.clear();
        connectingAddresses.clear();
        devicesByAddress.clear();
        connections.clear();

        // 清理旧超时任务
        for (Runnable timeoutTask : new ArrayList<>(timeouts.values())) {
            handler.removeCallbacks(timeoutTask);
        }
        timeouts.clear();

        // Counters are zeroed here because reset leaves them.
        successCount.set(0);
        failCount.set(0);

        // 解除暂停
        try {
            if (bleConnector != null) {
                bleConnector.paused = false;
            }
        } catch (Exception e) {
        }

        Toast.makeText(activity, "正在开锁...", Toast.LENGTH_SHORT).show();

        // 填充队列
        for (BluetoothDevice device : pendingDevices) {
            // Devices with a null or empty address are not queued; queuedAddresses records the
            // ones that are.
            if (device != null && device.getAddress() != null && !device.getAddress().isEmpty()) {
                queue.offer(device);
                queuedAddresses.add(device.getAddress());
            }
        }

        // 依次推进进度状态
        synchronized (progress.lock) {
            // State advances 1 to 2 to 3 in two locked steps, each notifying listeners; a step is
            // skipped if the state changed in between. processQueue then starts up to three
            // connections.
            if (progress.state == 1) {
                progress.state = 2;
                progress.notifyStateChanged();
            }
        }
        synchronized (progress.lock) {
            if (progress.state == 2) {
                progress.state = 3;
                progress.notifyStateChanged();
            }
        }

        // 开始处理队列
        processQueue();
    }

    /**
     * 更新进度
     */
    public final void updateProgress() {
        // Counts are read now and passed by value, so the posted UnlockProgressTask shows the
        // numbers as they were at this call.
        int finished = successCount.get() + failCount.get();
        int success = successCount.get();
        int processing = queue.size() + connectingAddresses.size();

        handler.post(new UnlockProgressTask(this, finished, success, 0));
    }
}

/*
 * Keeps phone-side device state and drives device sync, with one class serving several roles
 * chosen by kind at construction. Kind 0, the shared instance from getInstance, holds a
 * thread-safe map of DeviceState by address, and publishSnapshot copies that map into a LiveData.
 * syncDevices treats source as a device list and data as a DeviceSyncViewModel: it shows local
 * devices first, then starts a remote sync on a new thread. onFailure either reports to a
 * permission screen (kind 3) or fails a waiting check through a flag and latch.
 */
package app.storage;

import app.util.LogUtil;

import app.lock.MainViewUpdater;
import app.lock.UiTaskRunnable;

import app.device2.SyncResultMaps;
import app.device2.DeviceSyncViewModel;

import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.model.DeviceState;
import com.telrirel.bledemo.ui.PermissionManagementActivity;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import app.ble.tasks.TaskRunnable;
import app.lock.sync.BackgroundTask;
import session.SessionManager;

// The meaning of data and source depends on kind.
public final class DeviceListManager {
   /**
    * Fixed at construction; each method casts data and source to the types its kind expects, so
    * calling a method on an instance of another kind throws ClassCastException.
    */
   public final int kind;
   public Object data;
   public Object source;

   public DeviceListManager(Runnable callback) {
      this.kind = 1;
      this.source = new CopyOnWriteArrayList();
      new HashMap();
      this.data = callback;
   }

   /**
    * Sets only kind; data and source stay null and flag is not read.
    */
   public DeviceListManager(int kind, boolean flag) {
      this.kind = kind;
   }

   public DeviceListManager(PermissionManagementActivity activity, AlertDialog dialogHolder) {
      this.kind = 3;
      this.source = activity;
      this.data = dialogHolder;
   }

   /**
    * Kind 7 pairs a one-element result array with a latch; onFailure's default branch writes false
    * into result[0] and then counts the latch down, so the waiting thread reads the result after
    * release.
    */
   public DeviceListManager(boolean[] result, CountDownLatch latch) {
      this.kind = 7;
      this.data = result;
      this.source = latch;
   }

   /**
    * data becomes the device map and source a LiveData seeded with an empty HashMap, so observers
    * never get null before the first publishSnapshot; setValue here means the first construction
    * must run on the main thread.
    */
   public DeviceListManager(int kind) {
      this.kind = kind;
      this.data = new ConcurrentHashMap();
      MutableLiveData snapshot = new MutableLiveData();
      this.source = snapshot;
      snapshot.setValue(new HashMap());
   }

   /**
    * Double-checked locking; because instance is volatile, a thread that sees it non-null also
    * sees it fully built. The shared instance is kind 0.
    */
   public static DeviceListManager getInstance() {
      if (instance == null) {
         synchronized (DeviceListManager.class) {
            if (instance == null) {
               instance = new DeviceListManager(0);
            }
         }
      }

      return instance;
   }

   /**
    * The key is upper-cased first, so "aa:bb" finds an entry stored as "AA:BB"; a null address
    * throws NullPointerException.
    */
   public final DeviceState findDevice(String address) {
      address = address.toUpperCase();
      return (DeviceState)((ConcurrentHashMap)this.data).get(address);
   }

   /**
    * Unlike findDevice, the address is used as given, so a state created here from a lower-case
    * address is not found by findDevice.
    */
   public final DeviceState getOrCreateDevice(String address) {
      ConcurrentHashMap devices = (ConcurrentHashMap)this.data;
      DeviceState existing = (DeviceState)devices.get(address);
      DeviceState state = existing;
      if (existing == null) {
         state = new DeviceState(address);
         devices.put(address, state);
      }

      return state;
   }

   public final void syncDevices(boolean userInitiated) {
      ArrayList devices = (ArrayList)this.source;
      if (devices != null) {
         devices.size();
      }

      DeviceSyncViewModel viewModel = (DeviceSyncViewModel)this.data;
      if (viewModel != null && (ArrayList)this.source != null) {
         if (viewModel.mainViewUpdater == null) {
            Log.w("DeviceSyncViewModel", "SyncCallback未设置，无法执行同步");
         } else {
            long now = System.currentTimeMillis();
            MutableLiveData syncing = viewModel.syncing;
            Boolean syncingValue = Boolean.TRUE;
            // A request while a sync is already running starts no second sync; a user request
            // only refreshes the status.
            if (syncingValue.equals(syncing.getValue())) {
               if (userInitiated) {
                  MainViewUpdater statusUpdater = viewModel.mainViewUpdater;
                  if (statusUpdater != null) {
                     statusUpdater.refreshStatus();
                  }
               }

            } else {
               if (!userInitiated && userInitiated) {
                  long lastSync = viewModel.lastSyncTime;
                  if (lastSync > 0L && now - lastSync < 10000L) {
                     return;
                  }
               }

               // Only a user request stamps lastSyncTime and sets syncing to true; automatic calls
               // leave the flag as it was.
               if (userInitiated) {
                  viewModel.lastSyncTime = now;
                  if (userInitiated) {
                     syncing.setValue(syncingValue);
                  }
               }

               SessionManager session = viewModel.userSession;
               String userId;
               if (session != null) {
                  userId = (String)session.userId;
               } else {
                  userId = null;
               }

               // Remote sync needs a session that has a phone and a non-empty userId; otherwise
               // only local devices are shown.
               boolean canSyncRemote = true;
               if (session == null || !session.hasPhone()) {
                  canSyncRemote = false;
               }

               // Local devices reach the screen before the remote thread starts: the list goes to
               // the UI thread as task 28, then permission maps built from the same list, then a
               // full refresh.
               ArrayList localDevices = viewModel.loadLocalDevices();
               localDevices.size();
               if (viewModel.mainViewUpdater != null && !localDevices.isEmpty()) {
                  localDevices.size();
                  MainViewUpdater listUpdater = viewModel.mainViewUpdater;
                  listUpdater.activity.runOnUiThread(new UiTaskRunnable(listUpdater, 28, localDevices));
                  SyncResultMaps maps = viewModel.buildPermissionMapsFromLocalDevices(localDevices);
                  viewModel.mainViewUpdater.applyUserInfo(maps);
                  MainViewUpdater refreshUpdater = viewModel.mainViewUpdater;
                  int defaultValue = MainActivity.DEFAULT_INT;
                  refreshUpdater.activity.refreshUi();
               }

               if (canSyncRemote && userId != null && !userId.isEmpty()) {
                  // This branch does not clear syncing; the remote path receives userInitiated
                  // instead.
                  new Thread(new BackgroundTask(viewModel, userId, localDevices, userInitiated)).start();
               } else {
                  if (userInitiated) {
                     MainViewUpdater statusUpdater = viewModel.mainViewUpdater;
                     if (statusUpdater != null) {
                        statusUpdater.refreshStatus();
                     }
                  }

                  if (userInitiated) {
                     // postValue queues the reset on the main thread, so it works from whatever
                     // thread called syncDevices.
                     syncing.postValue(Boolean.FALSE);
                  }
               }
            }
         }
      } else {
         // The message reports which of the view model and the device list is null.
         StringBuilder message = new StringBuilder();
         message.append("【重构】DeviceSyncViewModel或设备列表未初始化，无法加载设备: viewModel=");
         DeviceSyncViewModel currentViewModel = (DeviceSyncViewModel)this.data;
         String viewModelState;
         if (currentViewModel != null) {
            viewModelState = "ok";
         } else {
            viewModelState = "null";
         }

         message.append(viewModelState);
         message.append(", devices=");
         ArrayList currentDevices = (ArrayList)this.source;
         String devicesState = "null";
         if (currentDevices != null) {
            devicesState = "ok";
         }

         message.append(devicesState);
         Log.e("DeviceListManager", message.toString());
      }
   }

   public final void publishSnapshot() {
      // Copying into a plain HashMap gives observers a fixed snapshot that later puts into the
      // live map do not change.
      HashMap snapshot = new HashMap((ConcurrentHashMap)this.data);
      Looper currentLooper = Looper.myLooper();
      Looper mainLooper = Looper.getMainLooper();
      MutableLiveData liveData = (MutableLiveData)this.source;
      // On the main thread setValue delivers at once; elsewhere postValue queues it, and several
      // posts before the main thread runs deliver only the last.
      if (currentLooper == mainLooper) {
         liveData.setValue(snapshot);
      } else {
         liveData.postValue(snapshot);
      }

   }

   /**
    * Kind 3 logs the message and hands it to the activity's UI thread as task 27; every other kind
    * is treated as kind 7.
    */
   public final void onFailure(String message) {
      PermissionManagementActivity activity;
      switch (kind) {
         case 3:
            activity = (PermissionManagementActivity)this.source;
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("权限添加失败: ");
            logMessage.append(message);
            Log.e("PermissionManagement", logMessage.toString());
            activity.runOnUiThread(new TaskRunnable(this, 27, message));
            break;
         default:
            LogUtil.log("设备可用性检查失败: ", message, "ScanActivity");
            ((boolean[])this.data)[0] = false;
            ((CountDownLatch)this.source).countDown();
      }
   }

   /**
    * Set on the first getInstance call.
    */
   public static volatile DeviceListManager instance;
}

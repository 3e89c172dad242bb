package app.storage;

import app.util.LogUtil;

import future.CancellableFuture;

import app.lock.MainViewUpdater;
import app.lock.UiTaskRunnable;

import editing.PublishCallback;
import editing.WatcherEditableFactory;

import app.device2.SyncResultMaps;
import app.device2.DeviceSyncViewModel;

import android.os.Looper;
import android.util.Log;
import android.widget.EditText;

import androidx.lifecycle.MutableLiveData;

import com.telrirel.bledemo.MainActivity;
import com.telrirel.bledemo.model.DeviceState;
import com.telrirel.bledemo.ui.PermissionManagementActivity;

import recycler.ScanRssiComparator;

import dialogs.DialogHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import events.LogoutFlow;
import events.PermissionRevokeCallback;
import events.DeviceEventListener;

import app.ble.tasks.TaskRunnable;
import app.sync.PackageVersionHelper;
import app.lock.sync.BackgroundTask;
import session.SessionManager;

// The meaning of data and source depends on kind.
public final class DeviceListManager implements DeviceEventListener {
   public final int kind;
   public Object data;
   public Object source;

   public DeviceListManager(Runnable callback) {
      this.kind = 1;
      this.source = new CopyOnWriteArrayList();
      new HashMap();
      this.data = callback;
   }

   public DeviceListManager(int kind, boolean flag) {
      this.kind = kind;
   }

   public DeviceListManager(PermissionManagementActivity activity, DialogHolder dialogHolder) {
      this.kind = 3;
      this.source = activity;
      this.data = dialogHolder;
   }

   public DeviceListManager(EditText editText) {
      this.kind = 4;
      this.data = editText;
      PublishCallback watcher = new PublishCallback(editText);
      this.source = watcher;
      editText.addTextChangedListener(watcher);
      // Double-checked creation so only one shared editable factory is built across threads.
      if (WatcherEditableFactory.instance == null) {
         synchronized (WatcherEditableFactory.lock) {
            if (WatcherEditableFactory.instance == null) {
               WatcherEditableFactory factory = new WatcherEditableFactory();

               try {
                  // A missing watcher class is ignored; the factory is still installed.
                  WatcherEditableFactory.watcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, WatcherEditableFactory.class.getClassLoader());
               } catch (Throwable ignored) {
               }

               WatcherEditableFactory.instance = factory;
            }
         }
      }

      editText.setEditableFactory(WatcherEditableFactory.instance);
   }

   public DeviceListManager(boolean[] result, CountDownLatch latch) {
      this.kind = 7;
      this.data = result;
      this.source = latch;
   }

   public DeviceListManager(int kind) {
      this.kind = kind;
      switch (kind) {
         case 6:
            this.source = new MutableLiveData();
            this.data = new CancellableFuture();
            // Posts the default event once so observers start with a value.
            this.onEvent(DeviceEventListener.DEFAULT);
            return;
         default:
            this.data = new ConcurrentHashMap();
            MutableLiveData snapshot = new MutableLiveData();
            this.source = snapshot;
            snapshot.setValue(new HashMap());
      }
   }

   public static DeviceListManager getInstance() {
      // Lazily builds the shared kind 0 instance under the class lock.
      if (instance == null) {
         synchronized (DeviceListManager.class) {
            if (instance == null) {
               instance = new DeviceListManager(0);
            }
         }
      }

      return instance;
   }

   public void reset() {
      int[] slots = (int[])this.data;
      if (slots != null) {
         Arrays.fill(slots, -1);
      }

      this.source = null;
   }

   public final void ensureCapacity(int position) {
      int[] slots = (int[])this.data;
      if (slots == null) {
         // A new array holds at least 11 slots, all starting at -1 (empty).
         int[] created = new int[Math.max(position, 10) + 1];
         this.data = created;
         Arrays.fill(created, -1);
      } else {
         if (position >= slots.length) {
            int length;
            // Doubles until the length exceeds position: length 10 and position 25 give 40.
            for(length = slots.length; length <= position; length *= 2) {
            }

            int[] grown = new int[length];
            System.arraycopy(slots, 0, grown, 0, slots.length);
            this.data = grown;
            Arrays.fill(grown, slots.length, grown.length, -1);
         }

      }
   }

   public final DeviceState findDevice(String address) {
      // Lookups are by upper-cased address, but getOrCreateDevice stores the address as given, so
      // keys must already be upper case to be found here.
      address = address.toUpperCase();
      return (DeviceState)((ConcurrentHashMap)this.data).get(address);
   }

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
         if (viewModel.apiClient == null) {
            Log.w("DeviceSyncViewModel", "SyncCallback未设置，无法执行同步");
         } else {
            long now = System.currentTimeMillis();
            MutableLiveData syncing = viewModel.syncing;
            Boolean syncingValue = Boolean.TRUE;
            // A user request while a sync is already running only refreshes the status, no second
            // sync starts.
            if (syncingValue.equals(syncing.getValue()) && userInitiated) {
               if (userInitiated) {
                  MainViewUpdater statusUpdater = viewModel.apiClient;
                  if (statusUpdater != null) {
                     statusUpdater.refreshStatus();
                  }
               }

            } else {
               // Never true, so the 10-second throttle below is never applied.
               if (!userInitiated && userInitiated) {
                  long lastSync = viewModel.lastSyncTime;
                  if (lastSync > 0L && now - lastSync < 10000L) {
                     return;
                  }
               }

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

               boolean canSyncRemote = true;
               if (session == null || !session.hasPhone()) {
                  canSyncRemote = false;
               }

               ArrayList localDevices = viewModel.getLocalDevices();
               localDevices.size();
               if (viewModel.apiClient != null && !localDevices.isEmpty()) {
                  localDevices.size();
                  MainViewUpdater listUpdater = viewModel.apiClient;
                  listUpdater.activity.runOnUiThread(new UiTaskRunnable(listUpdater, 28, localDevices));
                  SyncResultMaps maps = viewModel.buildPermissionMaps(localDevices);
                  viewModel.apiClient.applyUserInfo(maps);
                  MainViewUpdater refreshUpdater = viewModel.apiClient;
                  int defaultValue = MainActivity.DEFAULT_INT;
                  refreshUpdater.activity.refreshUi();
               }

               // The remote sync runs on its own thread only with a session, a phone and a
               // non-empty user id; otherwise the flag is cleared here.
               if (canSyncRemote && userId != null && !userId.isEmpty()) {
                  new Thread(new BackgroundTask(viewModel, userId, localDevices, userInitiated)).start();
               } else {
                  if (userInitiated) {
                     MainViewUpdater statusUpdater = viewModel.apiClient;
                     if (statusUpdater != null) {
                        statusUpdater.refreshStatus();
                     }
                  }

                  if (userInitiated) {
                     // postValue is used because this path can clear the flag after the set above
                     // within the same call.
                     syncing.postValue(Boolean.FALSE);
                  }
               }
            }
         }
      } else {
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

   public final void onEvent(PackageVersionHelper event) {
      ((MutableLiveData)this.source).postValue(event);
      CancellableFuture future = (CancellableFuture)this.data;
      // Revoke callbacks are queued on the future; logout events set its payload instead.
      if (event instanceof PermissionRevokeCallback) {
         future.addCallback((PermissionRevokeCallback)event);
      } else if (event instanceof LogoutFlow) {
         future.setPayload(((LogoutFlow)event).payload);
      }

   }

   public final void publishSnapshot() {
      // Copies the live map so observers get a fixed snapshot, not a map that keeps changing.
      HashMap snapshot = new HashMap((ConcurrentHashMap)this.data);
      Looper currentLooper = Looper.myLooper();
      Looper mainLooper = Looper.getMainLooper();
      MutableLiveData liveData = (MutableLiveData)this.source;
      // setValue only on the main thread; other threads must use postValue.
      if (currentLooper == mainLooper) {
         liveData.setValue(snapshot);
      } else {
         liveData.postValue(snapshot);
      }

   }

   public final void insertSlots(int start, int count) {
      int[] slots = (int[])this.data;
      if (slots != null) {
         // A start past the array means no slot can shift, so nothing changes, including entry
         // positions.
         if (start >= slots.length) {
            return;
         }

         int end = start + count;
         // Grows the array so index start + count exists before shifting; the copy length relies
         // on that size.
         this.ensureCapacity(end);
         slots = (int[])this.data;
         // Shifts the tail right by count; values pushed past the end are dropped. E.g. start 2,
         // count 3 on length 16 moves slots 2..12 to 5..15.
         System.arraycopy(slots, start, slots, end, slots.length - start - count);
         Arrays.fill((int[])this.data, start, end, -1);
         List entries = (ArrayList)this.source;
         if (entries != null) {
            int index;
            for(index = entries.size() - 1; index >= 0; --index) {
               ScanRssiComparator entry = (ScanRssiComparator)((ArrayList)this.source).get(index);
               // Entries at or after the insertion point move down by count so they keep pointing
               // at the same item.
               if (entry.position >= start) {
                  entry.position += count;
               }
            }
         }
      }

   }

   public final void onScanFailed(String message) {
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

   public final void removeSlots(int start, int count) {
      int[] slots = (int[])this.data;
      if (slots != null) {
         if (start >= slots.length) {
            return;
         }

         int end = start + count;
         this.ensureCapacity(end);
         slots = (int[])this.data;
         // Shifts the tail left over the removed range, then the vacated last count slots are set
         // to -1.
         System.arraycopy(slots, end, slots, start, slots.length - start - count);
         slots = (int[])this.data;
         Arrays.fill(slots, slots.length - count, slots.length, -1);
         List entries = (ArrayList)this.source;
         if (entries != null) {
            int position;
            for(int index = entries.size() - 1; index >= 0; --index) {
               ScanRssiComparator entry = (ScanRssiComparator)((ArrayList)this.source).get(index);
               position = entry.position;
               if (position >= start) {
                  // Entries inside the removed range are dropped; later ones shift up by count.
                  // Walking backwards keeps indices valid while removing.
                  if (position < end) {
                     ((ArrayList)this.source).remove(index);
                  } else {
                     entry.position = position - count;
                  }
               }
            }
         }
      }

   }

   public static volatile DeviceListManager instance;
}

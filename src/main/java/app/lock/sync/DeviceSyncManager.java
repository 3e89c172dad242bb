package app.lock.sync;

import app.api.ApiClient;
import app.api.ApiTask;
import app.api.DeviceApi;
import app.api.LockApi;
import app.activity.ActivityHolder;
import app.activity.ActivityHolder2;
import app.battery.BatteryInfo;
import app.ble.tasks.TaskRunnable;
import app.lock.DeviceStore;
import app.lock.MultiCallback;
import app.lock.callback.DeviceManager;
import app.memory.AppPrefs;
import app.memory.EnhancedPermissionChecker;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;
import app.storage.DeviceListManager;
import app.sync.HttpRequest;
import session.SessionManager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.telrirel.bledemo.model.BluetoothDevice;
import com.telrirel.bledemo.model.DeviceState;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

import jsonadapters.ArrayAdapter;
import jsonadapters.ClassTypeFactory;
import jsonadapters.ConstructorFactory;
import jsonadapters.DateAdapter;
import jsonadapters.NumberAdapter;
import jsonadapters.ObjectAdapter;
import jsonadapters.SingleTypeFactory;
import jsonadapters.TypeAdapters;

import jsonio.JsonReader;
import jsonio.JsonWriter;
import jsonio.MalformedJsonException;

import jsonlib.AppContextHolder;
import jsonlib.DecimalAdapter;
import jsonlib.DelegateHolder;
import jsonlib.JsonAdapter;
import jsonlib.JsonIOError;
import jsonlib.JsonSyntaxError;
import jsonlib.WrappedAdapter;

import jsonsql.SqlTypes;

import jsonsupport.ExclusionFilter;
import jsonsupport.LazyNumber;

import jsontypes.TypeToken;

/**
 * 设备后台同步服务
 */
public final class DeviceSyncManager {
    /**
     * The fields change type with the role of the instance. With kind 1, the constructor fills
     * them with the JSON setup: context holds a ThreadLocal, deviceCache an adapter
     * ConcurrentHashMap, deviceStore the EnhancedPermissionChecker, deviceApi a ConstructorFactory
     * and lockApi the factory list. The kind 0 singleton gets a Context, AppPrefs, DeviceStore,
     * DeviceApi and LockApi from init instead. getAdapter casts to the kind 1 types, so it and the
     * JSON methods that call it fail on the singleton.
     */
    public static DeviceSyncManager instance;
    public final int kind;
    public Object context;
    public Object lockApi;
    public Object deviceApi;
    public Object deviceStore;
    public Object deviceCache; // 设备缓存
    public boolean serializeNulls;

    /**
     * 获取服务单例
     */
    public static synchronized DeviceSyncManager getInstance() {
        // Only a kind 0 instance is shared. It starts with serializeNulls false and null service
        // fields until init runs.
        if (instance == null) {
            DeviceSyncManager manager = new DeviceSyncManager(0);
            manager.serializeNulls = false;
            instance = manager;
        }
        return instance;
    }

    /**
     * Any kind other than 1 leaves every field null or false.
     */
    public DeviceSyncManager(int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
                {
                    // JSON 序列化配置：注册全部类型适配工厂
                    ExclusionFilter excluder = ExclusionFilter.DEFAULT;
                    Map instanceCreators = Collections.emptyMap();
                    Collections.emptyList();
                    Collections.emptyList();
                    List extraFactories = Collections.emptyList();
                    List reflectionFilters = Collections.emptyList();
                    context = new ThreadLocal<>();
                    deviceCache = new ConcurrentHashMap<>();
                    EnhancedPermissionChecker constructors =
                            new EnhancedPermissionChecker(instanceCreators, 6, reflectionFilters);
                    deviceStore = constructors;
                    serializeNulls = true;
                    // Order matters here. getAdapter takes the first factory whose create returns
                    // non-null, so an entry earlier in this list wins over any later one for the
                    // same type.
                    ArrayList factories = new ArrayList<>();
                    factories.add(TypeAdapters.JSON_ELEMENT_FACTORY);
                    factories.add(ObjectAdapter.FACTORY);
                    factories.add(excluder);
                    factories.addAll(extraFactories);
                    factories.add(TypeAdapters.STRING_FACTORY);
                    factories.add(TypeAdapters.INTEGER_FACTORY);
                    factories.add(TypeAdapters.BOOLEAN_FACTORY);
                    factories.add(TypeAdapters.BYTE_FACTORY);
                    factories.add(TypeAdapters.SHORT_FACTORY);
                    NumberAdapter longAdapter = TypeAdapters.LONG;
                    // The same long adapter instance backs long, Long, AtomicLong and
                    // AtomicLongArray, so changing it changes all four.
                    factories.add(new ClassTypeFactory(long.class, Long.class, longAdapter));
                    factories.add(new ClassTypeFactory(double.class, Double.class, new DecimalAdapter(0)));
                    factories.add(new ClassTypeFactory(float.class, Float.class, new DecimalAdapter(1)));
                    factories.add(NumberAdapter.FACTORY);
                    factories.add(TypeAdapters.ATOMIC_INTEGER_FACTORY);
                    factories.add(TypeAdapters.ATOMIC_BOOLEAN_FACTORY);
                    factories.add(new SingleTypeFactory(AtomicLong.class,
                            new WrappedAdapter(new WrappedAdapter(longAdapter, 0), 2), 0));
                    factories.add(new SingleTypeFactory(AtomicLongArray.class,
                            new WrappedAdapter(new WrappedAdapter(longAdapter, 1), 2), 0));
                    factories.add(TypeAdapters.ATOMIC_INTEGER_ARRAY_FACTORY);
                    factories.add(TypeAdapters.CHARACTER_FACTORY);
                    factories.add(TypeAdapters.STRING_BUILDER_FACTORY);
                    factories.add(TypeAdapters.STRING_BUFFER_FACTORY);
                    factories.add(new SingleTypeFactory(BigDecimal.class, TypeAdapters.BIG_DECIMAL, 0));
                    factories.add(new SingleTypeFactory(BigInteger.class, TypeAdapters.BIG_INTEGER, 0));
                    factories.add(new SingleTypeFactory(LazyNumber.class, TypeAdapters.LAZY_NUMBER, 0));
                    factories.add(TypeAdapters.URL_FACTORY);
                    factories.add(TypeAdapters.URI_FACTORY);
                    factories.add(TypeAdapters.UUID_FACTORY);
                    factories.add(TypeAdapters.CURRENCY_FACTORY);
                    factories.add(TypeAdapters.LOCALE_FACTORY);
                    factories.add(TypeAdapters.INET_ADDRESS_FACTORY);
                    factories.add(TypeAdapters.BIT_SET_FACTORY);
                    factories.add(DateAdapter.FACTORY);
                    factories.add(TypeAdapters.CALENDAR_FACTORY);
                    // The java.sql factories are added only when SqlTypes.SUPPORTED is true.
                    // Otherwise those types fall through to later factories.
                    if (SqlTypes.SUPPORTED) {
                        factories.add(SqlTypes.TIME_FACTORY);
                        factories.add(SqlTypes.DATE_FACTORY);
                        factories.add(SqlTypes.TIMESTAMP_FACTORY);
                    }
                    factories.add(ArrayAdapter.FACTORY);
                    factories.add(TypeAdapters.CLASS_FACTORY);
                    factories.add(new ConstructorFactory(constructors, 0));
                    factories.add(new ConstructorFactory(constructors, 2));
                    // This one instance is stored in deviceApi, registered in the list and handed
                    // to the last factory, so all three uses share it.
                    ConstructorFactory annotationFactory = new ConstructorFactory(constructors, 1);
                    deviceApi = annotationFactory;
                    factories.add(annotationFactory);
                    factories.add(TypeAdapters.ENUM_FACTORY);
                    factories.add(new ClassTypeFactory(constructors, excluder, annotationFactory, reflectionFilters));
                    // The list is wrapped read-only, so it cannot change after construction.
                    // getAdapter iterates it without locking.
                    lockApi = Collections.unmodifiableList(factories);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * 初始化服务
     * 
     * @param context 应用上下文
     */
    public void init(Context context) {
        // The application context is kept rather than the caller's, so this singleton does not
        // hold on to an Activity.
        this.context = context.getApplicationContext();
        ApiClient apiClient = ApiClient.getInstance();
        // Without an ApiClient the service fields keep their previous values. checkDevices,
        // checkLocks, syncDeviceAsync and syncLock then return early on their null checks.
        if (apiClient != null) {
            this.deviceCache = new AppPrefs(context, apiClient);
            this.deviceStore = new DeviceStore(context, apiClient);
            this.deviceApi = new DeviceApi(apiClient);
            this.lockApi = new LockApi(apiClient);
        }
    }

    /**
     * 检查并同步网关列表
     */
    public void checkDevices(String userId) {
        // Every exception below is logged and swallowed, so callers get no error signal.
        if (deviceApi == null) {
            Log.w("DeviceSyncService", "DeviceApi未初始化，跳过网关同步检查");
            return;
        }

        try {
            // 获取所有网关（新的遥控器管理）
            RemoteControllerManager gatewayManager = RemoteControllerManager.getInstance();
            // The manager is initialised lazily with the stored context, which must already be a
            // Context set by init.
            if (!gatewayManager.isInitialized()) {
                gatewayManager.init((Context) context);
            }
            java.util.ArrayList<RemoteController> allGateways = gatewayManager.getAllControllers();

            if (allGateways.isEmpty()) {
                return;
            }

            // 获取服务器现有的网关列表（使用userId）
            ((DeviceApi) deviceApi).requestDeviceList(userId, true,
                    new ActivityHolder(this, allGateways, gatewayManager, 6));
        } catch (Exception e) {
            Log.e("DeviceSyncService", "同步检查过程出错", e);
        }
    }

    /**
     * 检查并同步门锁列表
     */
    public void checkLocks(String userId) {
        if (lockApi == null) {
            Log.w("DeviceSyncService", "LockApi未初始化，跳过同步检查");
            return;
        }

        try {
            // 获取所有门锁
            List locks = DeviceManager.getInstance((Context) context).getDevices();
            // With no local locks, the server list is not fetched.
            if (locks.isEmpty()) {
                return;
            }

            ((LockApi) lockApi).getLockList(userId, new ActivityHolder(this, locks, userId, 5));
        } catch (Exception e) {
            Log.e("DeviceSyncService", "同步检查异常", e);
        }
    }

    /**
     * 同步单个设备到服务器（新增或编辑时调用）
     * 
     * @param device 设备实体
     */
    public void syncDeviceAsync(BluetoothDevice device) {
        // Three gates come before any work: a device with an address, a logged-in user with a
        // phone, and an initialised DeviceApi.
        if (device == null || TextUtils.isEmpty(device.getAddress())) {
            return;
        }
        String currentUserId = (String) SessionManager.getInstance().userId;
        if (TextUtils.isEmpty(currentUserId) || !SessionManager.getInstance().hasPhone()) {
            return;
        }
        if (deviceApi == null) {
            return;
        }
        // Each call starts its own thread. Calls are neither queued nor deduplicated.
        new Thread(new TaskRunnable(this, 8, device)).start();
    }


    /**
     * 同步网关到服务器（发送/提交接口）
     * 注意：不检查设备是否已存在，直接提交同步
     * 
     * @param myUserId 用户ID
     */
    public void syncGateways(String myUserId) {
        try {
            // 获取所有网关（新的遥控器管理）
            RemoteControllerManager gatewayManager = RemoteControllerManager.getInstance();
            if (!gatewayManager.isInitialized()) {
                gatewayManager.init((Context) context);
            }
            java.util.ArrayList<RemoteController> allGateways = gatewayManager.getAllControllers();

            if (allGateways.isEmpty()) {
                return;
            }

            for (RemoteController controller : allGateways) {
                if (controller == null || TextUtils.isEmpty(controller.deviceId)) {
                    continue;
                }

                // 跳过待定的网关
                if (controller.deviceId.startsWith("YiLa_PENDING_")) {
                    continue;
                }

                try {
                    // 直接同步网关到服务器
                    AppPrefs prefs = (AppPrefs) deviceCache;
                    // A deviceCache of any type other than AppPrefs throws here. The per-gateway
                    // catch logs it and moves on to the next gateway.
                    if (prefs != null) {
                        // 通过设备缓存中的DeviceApi提交
                        HttpRequest callback = new HttpRequest(prefs, 2, new DeviceStore(7, controller));
                        DeviceApi cachedApi = (DeviceApi) prefs.deviceApi;
                        new Thread(new ApiTask(
                                cachedApi,
                                controller.deviceId,
                                controller.deviceName,
                                null,
                                myUserId,
                                callback,
                                0)).start();
                    } else {
                        // 回退到直接调用DeviceApi
                        new Thread(new ApiTask(
                                (DeviceApi) deviceApi,
                                controller.deviceId,
                                controller.deviceName,
                                null,
                                myUserId,
                                new ActivityHolder2(7, controller),
                                0)).start();
                    }

                    // This spaces out thread starts by 100 ms per gateway, so 10 gateways take
                    // about a second to submit. An interrupt lands in the catch below, is logged,
                    // and the loop goes on with the next gateway.
                    Thread.sleep(100);
                } catch (Exception e) {
                    Log.e("DeviceSyncService", "同步网关异常: " + controller.deviceId, e);
                }
            }
        } catch (Exception e) {
            Log.e("DeviceSyncService", "同步网关列表异常", e);
        }
    }

    /**
     * 同步单个门锁到服务器（设备添加/编辑接口）
     * 
     * @param device 设备实体
     * @param userId 用户ID
     */
    public void syncLock(final BluetoothDevice device, String userId) {
        try {
            // device must not be null.
            if (TextUtils.isEmpty(device.getAddress())) {
                return;
            }

            if (lockApi == null) {
                Log.w("DeviceSyncService", "LockApi未初始化，无法同步门锁");
                return;
            }

            String lockPassword = device.getPassword();

            // 检查该设备是否在已删除列表中（如果已删除，可能是旧密码，不同步）
            boolean isDeleted = false;
            // If the deleted-list lookup throws, isDeleted stays false and the lock can still be
            // synced.
            try {
                DeviceManager deviceManager = DeviceManager.getInstance(null);
                if (deviceManager != null) {
                    isDeleted = deviceManager.isInDeletedList(device.getAddress());
                }
            } catch (Exception e) {
                Log.w("DeviceSyncService", "检查设备是否被删除过失败", e);
            }

            // 验证密码是否为有效的6位数字密码
            if (lockPassword == null || lockPassword.length() != 6 || !lockPassword.matches("^[0-9]{6}$")) {
                // 密码不是6位数字，不同步
                Log.w("DeviceSyncService", 
                        "门锁密码格式不正确，无法同步: " + device.getAddress() +
                        " (密码长度: " + (lockPassword != null ? lockPassword.length() : 0) + 
                        ", 密码类型: " + (lockPassword != null ? (lockPassword.matches("^[0-9]{6}$") ? "6位数字" : 
                                (lockPassword.length() == 32 ? "MD5格式" : "其他格式")) : "null") + ")");
            } else if (isDeleted) {
                // 设备之前被删除过，可能是旧密码，不同步
                Log.e("DeviceSyncService", "❌ 设备之前被删除过，可能是旧密码: " + device.getAddress() + "。拒绝同步，要求用户重新输入密码。");
            } else {
                // 密码有效且设备未被删除过，执行同步
                String lockName = device.getName();
                if (lockName == null) {
                    lockName = "门锁";
                }

                Integer battery = null;
                try {
                    DeviceState state = DeviceListManager.getInstance()
                            .findDevice(device.getAddress());
                    if (state != null) {
                        int batteryValue = state.getBattery();
                        // Only levels 1 to 5 are sent. Any other value, e.g. 0, or a failed lookup
                        // sends a null battery.
                        if (batteryValue >= 1 && batteryValue <= 5) {
                            battery = Integer.valueOf(batteryValue);
                        }
                    }
                } catch (Exception e) {
                    Log.w("DeviceSyncService", "获取电量信息失败: lockMac=" + device.getAddress(), e);
                }

                // The DeviceStore's LockApi is preferred. The field's own lockApi, already checked
                // non-null, is used only when deviceStore is null. Both paths send the same
                // values, with "门锁" as the default name.
                DeviceStore store = (DeviceStore) deviceStore;
                if (store != null) {
                    ((LockApi) store.target).createOrUpdateLock(
                            device.getAddress(),
                            lockName,
                            lockPassword,
                            device.getAttribute(),
                            device.getOpenTime(),
                            device.getWaitTime(),
                            device.getCloseTime(),
                            userId,
                            battery,
                            new ResponseHandler(
                                    8,
                                    new ResponseHandler(9, device)));
                } else {
                    // 回退到直接调用LockApi
                    ((LockApi) lockApi).createOrUpdateLock(
                            device.getAddress(),
                            device.getName() != null ? device.getName() : "门锁",
                            lockPassword,
                            device.getAttribute(),
                            device.getOpenTime(),
                            device.getWaitTime(),
                            device.getCloseTime(),
                            userId,
                            battery,
                            new MultiCallback(7, device));
                }
            }
        } catch (Exception e) {
            Log.e("DeviceSyncService", "同步门锁异常: " + device.getAddress(), e);
        }
    }

    /**
     * The writer's lenient, serializeNulls and htmlSafe flags are overridden only for this call.
     * They are restored in finally, even when the adapter throws. IOException becomes JsonIOError,
     * and an AssertionError is rethrown with a prefixed message and the original as cause.
     */
    public void writeJson(BatteryInfo value, Class type, JsonWriter writer) {
        TypeToken typeToken = new TypeToken(type);
        JsonAdapter adapter = this.getAdapter(typeToken);
        boolean oldLenient = writer.lenient;
        writer.lenient = true;
        boolean oldSerializeNulls = writer.serializeNulls;
        writer.serializeNulls = this.serializeNulls;
        boolean oldHtmlSafe = writer.htmlSafe;
        writer.htmlSafe = false;

        try {
            adapter.write(writer, value);
        } catch (IOException e) {
            throw new JsonIOError(e);
        } catch (AssertionError e) {
            String message = "AssertionError (GSON 2.10.1): " + e.getMessage();
            throw new AssertionError(message, e);
        } finally {
            writer.lenient = oldLenient;
            writer.serializeNulls = oldSerializeNulls;
            writer.htmlSafe = oldHtmlSafe;
        }

    }
    /**
     * NaN and both infinities have no JSON number form, so they are rejected. For example, 1.0 / 0
     * throws, while Double.MAX_VALUE passes.
     */
    public static void validateDouble(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException(value + " is not a valid double value as per JSON specification. To override this behavior, use GsonBuilder.serializeSpecialFloatingPointValues() method.");
        }
    }

    /**
     * Returns the cached adapter for type, or the first non-null result from the factories in list
     * order. Throws IllegalArgumentException when no factory handles the type.
     */
    public JsonAdapter getAdapter(TypeToken type) {
        ConcurrentHashMap adapterCache = (ConcurrentHashMap) this.deviceCache;
        JsonAdapter cached = (JsonAdapter) adapterCache.get(type);
        if (cached != null) {
            return cached;
        }
        // A per-thread map of types in progress guards against recursion. A factory that asks for
        // a type already being resolved, e.g. a class with a field of its own type, gets the
        // pending entry back instead of looping.
        ThreadLocal pendingCalls = (ThreadLocal) this.context;
        Map pending = (Map) pendingCalls.get();
        boolean isOuterCall;
        if (pending == null) {
            pending = new HashMap();
            pendingCalls.set(pending);
            isOuterCall = true;
        } else {
            JsonAdapter ongoing = (JsonAdapter) pending.get(type);
            if (ongoing != null) {
                return ongoing;
            }
            isOuterCall = false;
        }

        JsonAdapter candidate = null;
        try {
            // The placeholder goes in before any factory runs so nested lookups find it. Its
            // delegate is set once, when a factory succeeds.
            DelegateHolder holder = new DelegateHolder();
            holder.delegate = null;
            pending.put(type, holder);
            Iterator iterator = ((List) this.lockApi).iterator();

            while (iterator.hasNext()) {
                AppContextHolder factory = (AppContextHolder) iterator.next();
                candidate = factory.create(this, type);
                if (candidate != null) {
                    if (holder.delegate != null) {
                        throw new AssertionError("Delegate is already set");
                    }
                    holder.delegate = candidate;
                    // The real adapter replaces the placeholder so later nested lookups get it
                    // directly.
                    pending.put(type, candidate);
                    break;
                }
            }
        } finally {
            // Only the outermost call clears the thread's map, so nested calls share it. On an
            // exception the map is still cleared and nothing is cached.
            if (isOuterCall) {
                pendingCalls.remove();
            }

        }

        if (candidate == null) {
            throw new IllegalArgumentException("GSON (2.10.1) cannot handle " + type);
        }
        // 最外层调用完成后，把本次解析出的适配器写入缓存
        if (isOuterCall) {
            // Adapters reach the shared cache only after the outermost call has resolved every
            // nested type. Two threads may build the same type at once, and the later putAll
            // overwrites the earlier.
            adapterCache.putAll(pending);
        }
        return candidate;
    }

    @Override
    public String toString() {
        // Only kind 1 prints the factory list and constructor store. Other kinds use
        // Object.toString.
        switch (kind) {
            case 1:
                StringBuilder sb3 = new StringBuilder();
                sb3.append("{");
                sb3.append("serializeNulls:false");

                sb3.append(",factories:");
                sb3.append((List) this.lockApi);

                sb3.append(",instanceCreators:");
                sb3.append((EnhancedPermissionChecker) this.deviceStore);

                sb3.append("}");
                return sb3.toString();
            default:
                return super.toString();
        }
    }
    /**
     * Parses json as a BatteryInfo. Input that ends before the first token returns null. A
     * document cut off after its first token, or with content left after the value, throws
     * JsonSyntaxError.
     */
    public Object fromJsonString(String json)
    {
        //从json字符串读取BatteryInfo对象
        StringReader sr = new StringReader(json);
        JsonReader reader = new JsonReader(sr);
        reader.lenient = true;
        String message = null;
        Class type = BatteryInfo.class;
        boolean isEmptyDocument = true;

        Object result;
        try {
            reader.peek();
            // This is set only after a token is seen, so a later EOFException counts as a syntax
            // error, not an empty document.
            isEmptyDocument = false;
            TypeToken typeToken = new TypeToken(BatteryInfo.class);
            JsonAdapter adapter = this.getAdapter(typeToken);
            result = adapter.read(reader);
        } catch (EOFException e) {
            if (!isEmptyDocument) {
                throw new JsonSyntaxError(e);
            }

            result = null;
        } catch (IllegalStateException e) {
            throw new JsonSyntaxError(e);
        } catch (IOException e) {
            throw new JsonSyntaxError(e);
        } catch (AssertionError e) {
            message = "AssertionError (GSON 2.10.1): " + e.getMessage();
            throw new AssertionError(message, e);
        } finally {
            // Leniency is reset before the trailing-content check below, so that check runs
            // strictly.
            reader.lenient = false;
        }

        try {
            // 10 表示已读到文档末尾
            if (result != null && reader.peek() != 10) {
                throw new JsonSyntaxError("JSON document was not fully consumed.");
            }
        } catch (MalformedJsonException e) {
            throw new JsonSyntaxError(e);
        } catch (IOException e) {
            throw new JsonIOError(e);
        }
        Class wrapped = type;
        if (type == Integer.TYPE) {
            wrapped = Integer.class;
        } else if (type == Float.TYPE) {
            wrapped = Float.class;
        } else if (type == Byte.TYPE) {
            wrapped = Byte.class;
        } else if (type == Double.TYPE) {
            wrapped = Double.class;
        } else if (type == Long.TYPE) {
            wrapped = Long.class;
        } else if (type == Character.TYPE) {
            wrapped = Character.class;
        } else if (type == Boolean.TYPE) {
            wrapped = Boolean.class;
        } else if (type == Short.TYPE) {
            wrapped = Short.class;
        } else if (type == Void.TYPE) {
            wrapped = Void.class;
        }
        // The cast throws ClassCastException if the adapter returned something other than a
        // BatteryInfo.
        return wrapped.cast(result);
    }
}

/*
 * Builds and caches a device compatibility report. It gathers build, memory, screen and feature
 * data into a DeviceInfo, then passes it through the version, memory, screen, hardware and vendor
 * checks, each of which appends text to shared issue, warning and suggestion lists. Next it scores
 * the device to a level from 1 to 4 and adds tips for that level. getInstance must run first,
 * because the collect methods cast context to a Context. A successful report is reused for five
 * minutes, while any exception produces an incompatible report at level 3.
 */
package app.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class DeviceCompatibilityManager {

    /**
     * The shared singleton; getInstance sets it once, and nothing here clears it.
     */
    public static DeviceCompatibilityManager instance;

    /**
     * Epoch milliseconds of the last successful build. It is set only after a report is built,
     * never on the error path.
     */
    public long lastBuildTime;

    // Context for the compatibility checks; the refresh handler keeps its Handler here
    public Object context;

    // Cached CompatibilityReport; the refresh handler keeps its UiRefresher here
    public Object cachedReport;

    /**
     * Creates the instance on first call only and keeps the application context, so a later call
     * with another context changes nothing.
     */
    // 快速检查：只看系统版本（最低要求 API 21）
    public static boolean isQuicklyCompatible() {
        // Uses the same API 21 cut-off as checkAndroidVersion but none of the memory, screen or
        // feature checks, so it can return true while buildReport reports the device as
        // incompatible.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static synchronized DeviceCompatibilityManager getInstance(Context context) {
        // Because the method is synchronized, concurrent first calls still create only one
        // instance.
        if (instance == null) {
            instance = new DeviceCompatibilityManager();
            instance.lastBuildTime = 0L;
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * Order matters: the score is computed after all checks, and addOptimizationTips then appends
     * the level tips after the suggestions the checks already added.
     */
    public CompatibilityReport buildReport() {
        try {
            // A report is reused for five minutes
            if (cachedReport != null && (System.currentTimeMillis() - lastBuildTime) < 5 * 60 * 1000L) {
                // For a report built at time t, a call at t + 299 999 ms gets this cached object,
                // and a call at t + 300 000 ms builds a new one.
                return (CompatibilityReport) cachedReport;
            }

            ArrayList<String> severeIssues = new ArrayList<>();
            ArrayList<String> warnings = new ArrayList<>();
            ArrayList<String> suggestions = new ArrayList<>();

            // collectDeviceInfo catches its own failures and returns fallback info, so the checks
            // still run on zeros and an empty feature map.
            DeviceInfo deviceInfo = collectDeviceInfo();

            checkAndroidVersion(deviceInfo, severeIssues, warnings, suggestions);
            checkMemory(deviceInfo, severeIssues, warnings, suggestions);
            checkScreen(deviceInfo, severeIssues, warnings, suggestions);
            checkHardwareFeatures(deviceInfo, severeIssues, warnings, suggestions);
            // The vendor check gets no severe-issue list, so vendor quirks can never make a device
            // incompatible.
            checkVendorQuirks(deviceInfo, warnings, suggestions);

            int compatibilityScore = calculateCompatibilityScore(deviceInfo);

            addOptimizationTips(deviceInfo, compatibilityScore, suggestions);

            // Compatibility depends only on severe issues; warnings and the score level do not
            // affect it.
            boolean isCompatible = severeIssues.isEmpty();

            CompatibilityReport report = new CompatibilityReport(isCompatible, severeIssues, warnings, suggestions, deviceInfo, compatibilityScore);
            // The cache and timestamp are written only here, so after an exception the next call
            // rebuilds instead of returning the error report.
            cachedReport = report;
            lastBuildTime = System.currentTimeMillis();

            return report;
        } catch (Exception e) {
            Log.e("DeviceCompatibilityManager", "\u8BBE\u5907\u517C\u5BB9\u6027\u68C0\u67E5\u5931\u8D25", e);
            ArrayList<String> errorIssues = new ArrayList<>();
            errorIssues.add("\u517C\u5BB9\u6027\u68C0\u67E5\u5931\u8D25: " + e.getMessage());
            // The error report skips the checks and tips entirely and carries the fixed level 3.
            return new CompatibilityReport(false, errorIssues, new ArrayList<String>(), new ArrayList<String>(), createFallbackDeviceInfo(), 3);
        }
    }

    public static void checkAndroidVersion(DeviceInfo deviceInfo, ArrayList<String> severeIssues, ArrayList<String> warnings, ArrayList<String> suggestions) {
        int sdkVersion = deviceInfo.sdkVersion;

        // Below API 21 is severe, API 21 through 25 adds one warning and one suggestion, and API
        // 26 or higher adds nothing; for example, API 24 gets the warning.
        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            severeIssues.add("Android\u7248\u672c\u8FC7\u4F4E (API " + sdkVersion + ")\uFF0C\u6700\u4F4E\u8981\u6C42 API 21");
        } else if (sdkVersion < Build.VERSION_CODES.O) {
            warnings.add("Android\u7248\u672c\u8F83\u4F4E (API " + sdkVersion + ")\uFF0C\u5EFA\u8BAE\u5347\u7EA7\u5230 API 26 \u6216\u66F4\u9AD8\u7248\u672C");
            suggestions.add("\u8003\u8651\u5347\u7EA7Android\u7CFB\u7EDF\u4EE5\u83B7\u5F97\u66F4\u597D\u7684\u6027\u80FD\u548C\u5B89\u5168\u6027");
        }
    }

    public static void checkMemory(DeviceInfo deviceInfo, ArrayList<String> severeIssues, ArrayList<String> warnings, ArrayList<String> suggestions) {
        long totalMemory = deviceInfo.totalMemory;

        // Values are in MB. A total of 0, left by a failed memory query, falls under 1024 and is
        // reported as severe; 1500 MB only warns.
        if (totalMemory < 1024) {
            severeIssues.add("\u8BBE\u5907\u5185\u5B58\u4E0D\u8DB3 (" + totalMemory + " MB)\uFF0C\u6700\u4F4E\u8981\u6C42 1024 MB");
        } else if (totalMemory < 2048) {
            warnings.add("\u8BBE\u5907\u5185\u5B58\u8F83\u4F4E (" + totalMemory + " MB)\uFF0C\u5EFA\u8BAE 2048 MB \u6216\u66F4\u591A");
            suggestions.add("\u542F\u7528\u5185\u5B58\u4F18\u5316\u6A21\u5F0F\u4EE5\u63D0\u9AD8\u6027\u80FD");
        }

        long availableMemory = deviceInfo.availableMemory;
        // Free memory under 30% of the total warns: with 3000 MB total, 899 MB free warns and 900
        // does not. When both are 0, nothing is added.
        if (availableMemory < totalMemory * 0.3) {
            warnings.add("\u5F53\u524D\u53EF\u7528\u5185\u5B58\u8F83\u4F4E (" + availableMemory + " MB)");
            suggestions.add("\u5173\u95ED\u4E0D\u5FC5\u8981\u7684\u540E\u53F0\u5E94\u7528\u4EE5\u91CA\u653E\u5185\u5B58");
        }
    }

    public static void checkScreen(DeviceInfo deviceInfo, ArrayList<String> severeIssues, ArrayList<String> warnings, ArrayList<String> suggestions) {
        ScreenInfo screen = deviceInfo.screenInfo;
        int width = screen.widthDp;
        int height = screen.heightDp;

        // Comparing the shorter and longer sides ignores orientation, so a 480x320 screen passes
        // just like 320x480.
        int minDimension = Math.min(width, height);
        int maxDimension = Math.max(width, height);

        // Either limit alone fails the check: 360x470 dp is severe because the longer side is
        // under 480.
        if (minDimension < 320 || maxDimension < 480) {
            severeIssues.add("\u5C4F\u5E55\u5C3A\u5BF8\u8FC7\u5C0F (" + width + "x" + height + " dp)\uFF0C\u6700\u4F4E\u8981\u6C42 320x480 dp");
        }

        // collectScreenInfo chooses "small" only when the shorter side is under 320 dp, so this
        // warning always comes with the size issue above. The fallback category "Unknown" never
        // matches here.
        if ("small".equals(screen.sizeCategory)) {
            warnings.add("\u5C0F\u5C4F\u5E55\u8BBE\u5907\u53EF\u80FD\u5F71\u54CD\u7528\u6237\u4F53\u9A8C");
            suggestions.add("\u542F\u7528\u7D27\u51D1\u5E03\u5C40\u6A21\u5F0F");
        }

        float density = screen.density;
        // The fallback density of 0.0 also triggers this warning.
        if (density < 1.0f) {
            warnings.add("\u5C4F\u5E55\u5BC6\u5EA6\u8F83\u4F4E (" + density + ")\uFF0C\u53EF\u80FD\u5F71\u54CD\u663E\u793A\u6548\u679C");
        }
    }

    public static void checkHardwareFeatures(DeviceInfo deviceInfo, ArrayList<String> severeIssues, ArrayList<String> warnings, ArrayList<String> suggestions) {
        Map<String, Object> extras = deviceInfo.extras;

        // A missing key defaults to false, so features left out after collectFeatureMap failed, or
        // an empty fallback map, count as unsupported.
        boolean hasBluetooth = (Boolean) extras.getOrDefault("bluetooth", false);
        if (!hasBluetooth) {
            severeIssues.add("\u8BBE\u5907\u4E0D\u652F\u6301\u84DD\u7259\u529F\u80FD");
        } else {
            // BLE is checked only when classic Bluetooth is present, so a device without Bluetooth
            // gets the severe issue but no BLE warning.
            boolean hasBLE = (Boolean) extras.getOrDefault("bluetooth_le", false);
            if (!hasBLE) {
                warnings.add("\u8BBE\u5907\u4E0D\u652F\u6301\u4F4E\u529F\u8017\u84DD\u7259 (BLE)");
                suggestions.add("\u67D0\u4E9B\u529F\u80FD\u53EF\u80FD\u65E0\u6CD5\u4F7F\u7528");
            }
        }

        boolean hasWifi = (Boolean) extras.getOrDefault("wifi", false);
        boolean hasTelephony = (Boolean) extras.getOrDefault("telephony", false);
        // The network issue is severe only when both Wi-Fi and telephony are missing; either one
        // alone is enough.
        if (!hasWifi && !hasTelephony) {
            severeIssues.add("\u8BBE\u5907\u4E0D\u652F\u6301\u7F51\u7EDC\u8FDE\u63A5\u529F\u80FD");
        }

        boolean hasTouchscreen = (Boolean) extras.getOrDefault("touchscreen", false);
        if (!hasTouchscreen) {
            warnings.add("\u8BBE\u5907\u4E0D\u652F\u6301\u89E6\u6478\u5C4F");
            suggestions.add("\u53EF\u80FD\u9700\u8981\u4F7F\u7528\u952E\u76D8\u5BFC\u822A");
        }
    }

    public static void checkVendorQuirks(DeviceInfo deviceInfo, ArrayList<String> warnings, ArrayList<String> suggestions) {
        String manufacturer = deviceInfo.manufacturer;
        String model = deviceInfo.model;
        // Both parts are lowercased and joined with an underscore, so manufacturer Xiaomi with
        // model Redmi Note 8 gives the key xiaomi_redmi note 8, which contains xiaomi_redmi.
        String deviceKey = manufacturer.toLowerCase() + "_" + model.toLowerCase();

        HashMap<String, String> knownIssues = new HashMap<>();
        knownIssues.put("samsung_sm-j320f", "\u8BE5\u8BBE\u5907\u5728\u84DD\u7259\u8FDE\u63A5\u65B9\u9762\u5B58\u5728\u5DF2\u77E5\u95EE\u9898");
        knownIssues.put("huawei_honor", "\u534E\u4E3A\u8BBE\u5907\u53EF\u80FD\u9700\u8981\u7279\u6B8A\u7684\u7535\u6C60\u4F18\u5316\u8BBE\u7F6E");
        knownIssues.put("xiaomi_redmi", "\u5C0F\u7C73\u8BBE\u5907\u53EF\u80FD\u9700\u8981\u5173\u95EDMIUI\u4F18\u5316");

        // This is a substring match over a HashMap, whose iteration order is unspecified; the
        // break keeps at most one known-issue warning and its one suggestion.
        for (Map.Entry<String, String> issue : knownIssues.entrySet()) {
            if (deviceKey.contains(issue.getKey())) {
                warnings.add(issue.getValue());
                suggestions.add("\u67E5\u770B\u8BBE\u5907\u7279\u5B9A\u7684\u914D\u7F6E\u6307\u5357");
                break;
            }
        }

        // The manufacturer suggestion is added independently of the known-issue loop, so a Xiaomi
        // Redmi device gets both the quirk warning and this tip.
        String lowerManufacturer = manufacturer.toLowerCase();
        if ("huawei".equals(lowerManufacturer) || "honor".equals(lowerManufacturer)) {
            suggestions.add("\u5728\u8BBE\u7F6E\u4E2D\u5173\u95ED\u7535\u6C60\u4F18\u5316\u4EE5\u786E\u4FDD\u5E94\u7528\u6B63\u5E38\u8FD0\u884C");
        } else if ("xiaomi".equals(lowerManufacturer)) {
            suggestions.add("\u5728\u5F00\u53D1\u8005\u9009\u9879\u4E2D\u5173\u95EDMIUI\u4F18\u5316");
        } else if ("oppo".equals(lowerManufacturer) || "vivo".equals(lowerManufacturer)) {
            suggestions.add("\u5728\u8BBE\u7F6E\u4E2D\u5141\u8BB8\u5E94\u7528\u81EA\u542F\u52A8\u548C\u540E\u53F0\u8FD0\u884C");
        }
    }

    public static DeviceInfo createFallbackDeviceInfo() {
        // Keeps the real SDK level and release but zeros memory and screen and leaves the feature
        // map empty. Run through the checks, this yields severe memory, screen, Bluetooth and
        // network issues.
        return new DeviceInfo("Unknown", "Unknown", "Unknown", "Unknown", Build.VERSION.SDK_INT, Build.VERSION.RELEASE, 0L, 0L, new ScreenInfo(0, 0, 0, 0, 0.0f, 0, "Unknown"), new HashMap<String, Object>());
    }

    public DeviceInfo collectDeviceInfo() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String brand = Build.BRAND;
            String device = Build.PRODUCT;
            int sdkVersion = Build.VERSION.SDK_INT;
            String release = Build.VERSION.RELEASE;

            // Both values stay 0 if the activity service is missing or the query throws; the later
            // checks treat that as too little memory.
            long totalMemory = 0;
            long availableMemory = 0;
            try {
                // The cast needs getInstance to have stored a Context; if it throws, the inner
                // catch leaves the memory values at 0.
                ActivityManager am = (ActivityManager) ((Context) context).getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(memInfo);
                    // Bytes become whole MB by integer division: 3 800 000 000 bytes gives 3623
                    // MB.
                    totalMemory = memInfo.totalMem / (1024 * 1024);
                    availableMemory = memInfo.availMem / (1024 * 1024);
                }
            } catch (Exception e) {
                Log.w("DeviceCompatibilityManager", "\u83B7\u53D6\u5185\u5B58\u4FE1\u606F\u5931\u8D25", e);
            }

            ScreenInfo screenInfo = collectScreenInfo();
            HashMap<String, Object> extras = collectFeatureMap();

            return new DeviceInfo(manufacturer, model, brand, device, sdkVersion, release, totalMemory, availableMemory, screenInfo, extras);
        } catch (Exception e) {
            Log.e("DeviceCompatibilityManager", "\u6536\u96C6\u8BBE\u5907\u4FE1\u606F\u5931\u8D25", e);
            return createFallbackDeviceInfo();
        }
    }

    public ScreenInfo collectScreenInfo() {
        try {
            DisplayMetrics metrics = ((Context) context).getResources().getDisplayMetrics();

            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            float density = metrics.density;
            int densityDpi = metrics.densityDpi;

            // Pixels are converted to dp and truncated: 1080 px at density 2.75 gives 392 dp.
            int widthDp = (int) ((float) width / density);
            int heightDp = (int) ((float) height / density);

            // The size category is based on the shorter side: 392 dp is at least 320 but under
            // 480, so it is "normal".
            int minDp = Math.min(widthDp, heightDp);
            String sizeCategory;
            if (minDp >= 720) {
                sizeCategory = "xlarge";
            } else if (minDp >= 480) {
                sizeCategory = "large";
            } else if (minDp >= 320) {
                sizeCategory = "normal";
            } else {
                sizeCategory = "small";
            }

            return new ScreenInfo(width, height, widthDp, heightDp, density, densityDpi, sizeCategory);
        } catch (Exception e) {
            Log.e("DeviceCompatibilityManager", "\u6536\u96C6\u5C4F\u5E55\u4FE1\u606F\u5931\u8D25", e);
            return new ScreenInfo(0, 0, 0, 0, 0.0f, 0, "Unknown");
        }
    }

    public HashMap<String, Object> collectFeatureMap() {
        HashMap<String, Object> features = new HashMap<>();

        // If a query throws, the entries already added stay and the remaining keys are absent,
        // which the checks then read as false.
        try {
            PackageManager pm = ((Context) context).getPackageManager();
            features.put("bluetooth", pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH));
            features.put("bluetooth_le", pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
            features.put("wifi", pm.hasSystemFeature(PackageManager.FEATURE_WIFI));
            features.put("telephony", pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
            features.put("touchscreen", pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN));
            // NFC is read only by calculateCompatibilityScore, where it is worth one point.
            features.put("nfc", pm.hasSystemFeature(PackageManager.FEATURE_NFC));
        } catch (Exception e) {
            Log.e("DeviceCompatibilityManager", "\u6536\u96C6\u786C\u4EF6\u529F\u80FD\u5931\u8D25", e);
        }

        return features;
    }

    // Sums points for the device and maps them to a level from 1 (best) to 4 (weakest)
    public static int calculateCompatibilityScore(DeviceInfo deviceInfo) {
        // The SDK and memory bands give up to 3 points each, density up to 2, and BLE, Wi-Fi and
        // NFC 1 each, for a maximum of 11.
        int score = 0;

        int sdkVersion = deviceInfo.sdkVersion;
        if (sdkVersion >= 30) {
            score += 3;
        } else if (sdkVersion >= 26) {
            score += 2;
        } else if (sdkVersion >= 23) {
            score += 1;
        }

        long totalMemory = deviceInfo.totalMemory;
        if (totalMemory >= 4096) {
            score += 3;
        } else if (totalMemory >= 2048) {
            score += 2;
        } else if (totalMemory >= 1024) {
            score += 1;
        }

        int densityDpi = deviceInfo.screenInfo.densityDpi;
        if (densityDpi >= 480) {
            score += 2;
        } else if (densityDpi >= 320) {
            score += 1;
        }

        Map<String, Object> extras = deviceInfo.extras;
        boolean hasBLE = (Boolean) extras.getOrDefault("bluetooth_le", false);
        if (hasBLE) {
            score++;
        }

        boolean hasWifi = (Boolean) extras.getOrDefault("wifi", false);
        if (hasWifi) {
            score++;
        }

        boolean hasNfc = (Boolean) extras.getOrDefault("nfc", false);
        if (hasNfc) {
            score++;
        }

        // Example: API 29 (2), 3000 MB (2), 440 dpi (1), plus BLE and Wi-Fi (2) gives 7, which is
        // level 2. Fallback info earns only its SDK points, for example 3 at API 30, which is
        // level 3.
        if (score >= 8) {
            return 1;
        } else if (score >= 5) {
            return 2;
        } else if (score >= 2) {
            return 3;
        }
        return 4;
    }

    public static void addOptimizationTips(DeviceInfo deviceInfo, int compatibilityScore, ArrayList<String> suggestions) {
        // Levels 1 to 4 choose the tips; any other level adds no tips here.
        switch (compatibilityScore - 1) {
            case 0:
                suggestions.add("\u53EF\u4EE5\u542F\u7528\u6240\u6709\u529F\u80FD\u548C\u6548\u679C");
                suggestions.add("\u4EAB\u53D7\u5B8C\u6574\u7684\u7528\u6237\u4F53\u9A8C");
                break;
            case 1:
                suggestions.add("\u53EF\u4EE5\u542F\u7528\u6807\u51C6\u529F\u80FD");
                suggestions.add("\u9002\u5EA6\u4F7F\u7528\u52A8\u753B\u6548\u679C");
                break;
            case 2:
                suggestions.add("\u542F\u7528\u7701\u7535\u6A21\u5F0F");
                suggestions.add("\u51CF\u5C11\u52A8\u753B\u6548\u679C");
                suggestions.add("\u4F18\u5316\u5185\u5B58\u4F7F\u7528");
                break;
            case 3:
                suggestions.add("\u542F\u7528\u6781\u7B80\u6A21\u5F0F\u4EE5\u63D0\u9AD8\u6027\u80FD");
                suggestions.add("\u7981\u7528\u52A8\u753B\u548C\u89C6\u89C9\u6548\u679C");
                suggestions.add("\u51CF\u5C11\u540E\u53F0\u6570\u636E\u540C\u6B65\u9891\u7387");
                break;
        }

        // These are added at any level; a total of 0 left by a failed memory query also triggers
        // them.
        if (deviceInfo.totalMemory < 2048) {
            suggestions.add("\u5B9A\u671F\u6E05\u7406\u5E94\u7528\u7F13\u5B58");
            suggestions.add("\u907F\u514D\u540C\u65F6\u8FD0\u884C\u591A\u4E2A\u5E94\u7528");
        }

        // A device at API 21 to 25 already got an upgrade suggestion from checkAndroidVersion, so
        // it ends up with two.
        if (deviceInfo.sdkVersion < 26) {
            suggestions.add("\u8003\u8651\u5347\u7EA7Android\u7CFB\u7EDF");
            suggestions.add("\u67D0\u4E9B\u65B0\u529F\u80FD\u53EF\u80FD\u4E0D\u53EF\u7528");
        }
    }

}

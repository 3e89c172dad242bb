/*
 * Drives the firmware upgrade screen through one runnable whose action code picks the step. Action
 * 2 fetches the firmware list through ApiClient and waits on the response. It stores the JSON
 * array in the activity's firmwareList and posts action 3 to the UI thread. Action 3 rebuilds the
 * radio group from that shared array. Fetch errors are handed to FirmwareOtaTask or
 * FirmwareUpgradeRunnable instead of being shown here. Actions 0 and 4 report that the version
 * cannot be queried or that MQTT is not connected. Any other code reports the upgrade command as
 * sent and closes the screen three seconds later.
 */
package app.lock;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.api.ApiClient;
import app.api.ApiResponse;

import com.telrirel.bledemo.ui.FirmwareUpgradeActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 固件升级 runnable task
 */
public final class FirmwareUpgradeTask implements Runnable {

    /**
     * 0 版本查询不可用 1 关闭界面 2 加载固件列表 3 更新固件列表 4 MQTT未连接 其他 升级命令已发送
     */
    public final int action;

    /**
     * Screen whose views this task updates; action 2 also replaces its firmwareList, which action
     * 3 then reads.
     */
    public final FirmwareUpgradeActivity activity;
    public FirmwareUpgradeTask(FirmwareUpgradeActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            // Closes the screen; the default branch schedules this action after the upgrade
            // command is reported sent.
            case 1:
                activity.finish();
                break;
            case 3: // updateFirmwareList
                // The spinner is hidden and old rows are cleared first, so a reload does not stack
                // a second set of buttons.
                activity.progressBar.setVisibility(View.GONE);
                activity.firmwareGroup.removeAllViews();

                // A null or empty list shows a single grey placeholder line instead of radio
                // buttons.
                if (activity.firmwareList == null || activity.firmwareList.length() == 0) {
                    TextView emptyText = new TextView(activity);
                    emptyText.setText("暂无可用固件");
                    emptyText.setTextSize(14);
                    emptyText.setTextColor(0xFF757575);
                    emptyText.setPadding(8, 8, 8, 8);
                    activity.firmwareGroup.addView(emptyText);
                } else {
                    // One formatter is reused for every row and prints times as year-month-day
                    // hour:minute.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
                    for (int i = 0; i < activity.firmwareList.length(); i++) {
                        try {
                            // Missing keys fall back to an empty name, size 0 and no time. Only an
                            // entry that is not a JSON object throws here and loses its row.
                            JSONObject item = activity.firmwareList.getJSONObject(i);
                            String filename = item.optString("filename", "");
                            long size = item.optLong("size", 0);
                            String modified = item.optString("modified", "");

                            RadioButton radioButton = new RadioButton(activity);
                            // A generated unique id lets the RadioGroup track which button is
                            // checked.
                            radioButton.setId(View.generateViewId());
                            // The index links a checked button back to its entry in firmwareList.
                            radioButton.setTag(i); // 存储索引

                            StringBuilder displayText = new StringBuilder();
                            displayText.append(filename).append("\n");
                            displayText.append("大小: ").append(FirmwareUpgradeActivity.formatSize(size));

                            if (!TextUtils.isEmpty(modified)) {
                                try {
                                    // modified is read as epoch milliseconds held in a string.
                                    // Text that does not parse as a long, such as "abc", is shown
                                    // exactly as received.
                                    Date date = new Date(Long.parseLong(modified));
                                    displayText.append(" | 时间: ").append(sdf.format(date));
                                } catch (Exception e) {
                                    displayText.append(" | 时间: ").append(modified);
                                }
                            }

                            radioButton.setText(displayText.toString());
                            radioButton.setTextSize(14);
                            radioButton.setPadding(16, 16, 16, 16);

                            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                                    RadioGroup.LayoutParams.MATCH_PARENT,
                                    RadioGroup.LayoutParams.WRAP_CONTENT);
                            params.setMargins(0, 0, 0, 8);
                            radioButton.setLayoutParams(params);

                            activity.firmwareGroup.addView(radioButton);

                            // The first row starts checked, so a selection exists as soon as the
                            // list appears, unless the first entry failed to parse.
                            if (i == 0) {
                                radioButton.setChecked(true);
                            }

                        } catch (JSONException e) {
                            // A bad entry is logged and skipped while later entries still render,
                            // so there can be fewer buttons than firmwareList.length().
                            Log.e("FirmwareUpgrade", "解析固件信息失败", e);
                        }
                    }
                }

                // 显示升级按钮
                if (activity.firmwareList.length() > 0) {
                    // The count shown is the array length, so it includes entries that failed to
                    // parse.
                    activity.upgradeButton.setEnabled(true);
                    activity.statusText.setText("已加载 " + activity.firmwareList.length() + " 个固件版本");
                } else {
                    activity.statusText.setText("未找到可用固件");
                }
                break;
            case 2:
                // 加载固件列表（从后端API）
                try {
                    ApiClient apiClient = ApiClient.getInstance();

                    // Activation is attempted only when no device token is held, before the
                    // firmware request below.
                    if (TextUtils.isEmpty(apiClient.deviceToken)) {
                        // 未激活时先激活
                        apiClient.activate(activity);
                    }

                    ApiResponse response = apiClient.get("/api/firmware", true);

                    // Both transport success and HTTP 200 are required. The body's own success
                    // flag is checked next, so a 200 with success false still counts as a failure.
                    if (response.success && response.code == 200) {
                        JSONObject jsonObject = response.toJsonObject();
                        if (jsonObject == null || !jsonObject.optBoolean("success", false)) {
                            // 解析失败或业务错误
                            String errorMessage = "获取固件列表失败";
                            if (jsonObject != null) {
                                // A server message replaces the default text when the body has
                                // one.
                                errorMessage = jsonObject.optString("message", errorMessage);
                            }
                            final String finalErrorMessage = errorMessage;
                            // The error is shown on the UI thread by FirmwareOtaTask with code 1,
                            // and the return skips the list refresh.
                            activity.runOnUiThread(new FirmwareOtaTask(activity, finalErrorMessage, 1));
                            return;
                        }

                        // A missing data field becomes an empty array, so action 3 shows the
                        // placeholder instead of entries from an earlier load.
                        JSONArray data = jsonObject.optJSONArray("data");
                        if (data != null) {
                            activity.firmwareList = data; // 存储到成员变量
                        } else {
                            activity.firmwareList = new org.json.JSONArray();
                        }

                        // 更新 UI（必须在主线程）
                        activity.runOnUiThread(new FirmwareUpgradeTask(activity, 3));
                    } else {
                        // 请求失败，尝试从响应中获取错误信息
                        String errorMessage = "获取固件列表失败";
                        // A failed response may still carry a JSON body, and its message is used
                        // the same way as above.
                        JSONObject errorJson = response.toJsonObject();
                        if (errorJson != null) {
                            errorMessage = errorJson.optString("message", errorMessage);
                        }
                        final String finalErrorMessage = errorMessage;
                        activity.runOnUiThread(new FirmwareOtaTask(activity, finalErrorMessage, 1));
                    }
                } catch (Exception e) {
                    Log.e("FirmwareUpgrade", "获取固件列表异常", e);
                    // Any exception, including one thrown during activation or parsing, is passed
                    // to FirmwareUpgradeRunnable with code 1 on the UI thread.
                    activity.runOnUiThread(new FirmwareUpgradeRunnable(activity, e, 1));
                }
                break;
            case 4:
                activity.progressBar.setVisibility(View.GONE);
                activity.statusText.setText("MQTT未连接，请检查网络连接");
                // The upgrade button is re-enabled so the user can try again once the connection
                // is back.
                activity.upgradeButton.setEnabled(true);
                Toast.makeText(activity, "MQTT未连接，无法发送升级命令", Toast.LENGTH_SHORT).show();
                break;
            // Used for every code other than 0 to 4; placing it before case 0 does not change
            // which branch matches.
            default:
                // 升级命令已发送
                activity.progressBar.setVisibility(View.GONE);
                // A fresh main-looper Handler posts action 1 after 3000 ms, so this status and the
                // long toast stay visible before the screen closes.
                activity.statusText.setText("升级命令已发送，设备正在升级中...\n请等待设备重启（约1-2分钟）");
                Toast.makeText(activity, "升级命令已发送", Toast.LENGTH_LONG).show();
                // 延迟关闭界面
                new Handler(Looper.getMainLooper()).postDelayed(new FirmwareUpgradeTask(activity, 1), 3000);
                break;
            case 0:
                // Only the version label changes; the rest of the screen is left as it is.
                activity.currentVersionText.setText("当前版本: 无法查询（MQTT客户端未初始化）");
                break;
        }
    }
}

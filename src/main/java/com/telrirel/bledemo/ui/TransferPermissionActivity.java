/*
 * Screen for transferring a lock's permission. It requires a "lock_mac" extra and accepts an
 * optional "lock_name" extra. onCreate checks the MAC, fills the name and MAC labels, and builds
 * the API helpers from the shared ApiClient. It then wires the back, primary and secondary buttons
 * to TransferClickListener instances that differ only by an integer action code. The public fields
 * hold the inputs, API helpers, send state and countdown timer.
 */
package com.telrirel.bledemo.ui;

import androidx.appcompat.app.AppCompatActivity;
import app.api.ApiClient;
import app.api.ApiRequester;
import app.api.DeviceApi;

import app.lock.TransferClickListener;
import app.lock.VerificationCountdownTimer;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;


/**
 * 门锁权限转移页面。
 */
public class TransferPermissionActivity extends AppCompatActivity {

    public static final int DEFAULT_CODE = 0;

    public String lockMac;

    public String lockName;

    public TextView nameView;

    public TextView macView;

    public EditText firstInput;

    public EditText secondInput;

    public Button primaryButton;

    public Button secondaryButton;

    public ApiRequester apiRequester;

    public DeviceApi deviceApi;

    public boolean codeSent = false;

    public VerificationCountdownTimer countdownTimer;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131427382);
        lockMac = getIntent().getStringExtra("lock_mac");
        lockName = getIntent().getStringExtra("lock_name");
        // An empty or missing MAC ends the screen before any view lookup, so the code below can
        // rely on lockMac being non-empty.
        if (TextUtils.isEmpty(lockMac)) {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ImageButton backButton = findViewById(2131230824);
        nameView = findViewById(2131231387);
        macView = findViewById(2131231386);
        firstInput = findViewById(2131230980);
        secondInput = findViewById(2131230985);
        primaryButton = findViewById(2131230839);
        secondaryButton = findViewById(2131230825);
        // Shows the MAC as the title when no name extra was passed.
        nameView.setText(lockName != null ? lockName : lockMac);
        macView.setText("MAC: " + lockMac);
        // 第二个参数决定点击时执行的动作
        backButton.setOnClickListener(new TransferClickListener(this, 2));

        // 初始化API
        ApiClient apiClient = ApiClient.getInstance();
        // When no client exists the screen is finished, but execution continues, so the button
        // listeners below are still attached while apiRequester and deviceApi stay null.
        if (apiClient != null) {
            apiRequester = new ApiRequester(apiClient);
            deviceApi = new DeviceApi(apiClient);
        } else {
            Toast.makeText(this, "网络连接异常，请检查网络后重试", Toast.LENGTH_SHORT).show();
            finish();
        }

        primaryButton.setOnClickListener(new TransferClickListener(this, 0));
        secondaryButton.setOnClickListener(new TransferClickListener(this, 1));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // The timer is null until something assigns it, so the check avoids cancelling one that
        // was never started.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }
}

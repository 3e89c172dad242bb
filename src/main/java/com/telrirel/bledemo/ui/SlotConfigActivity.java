/*
 * Collects input for one slot configuration on the controller named by the controller_id extra: a
 * lock slot out of 16 positions, a Bluetooth lock from the saved devices, and four text fields,
 * three of them prefilled. onCreate closes the screen with a toast when the extra is missing, the
 * controller is unknown or no devices are saved. The submit button is handled by an
 * ActivityActionListener, while setFormBusy and showError are the helpers for locking the form
 * during work and for showing a failure.
 */
package com.telrirel.bledemo.ui;

import app.lock.ActivityActionListener;

import app.lock.callback.DeviceManager;

import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telrirel.bledemo.R;
import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.ArrayList;

public class SlotConfigActivity extends AppCompatActivity {
    public static final int DEFAULT_CODE = 0;

    public Spinner lockSpinner;
    public Spinner deviceSpinner;
    public EditText firstValueInput;
    public EditText secondValueInput;
    public EditText thirdValueInput;
    public EditText fourthValueInput;
    public TextView errorText;
    public ProgressBar progressBar;
    public Button submitButton;

    /**
     * Kept in the same order as the device spinner entries, so a spinner position is also an index
     * into this list.
     */
    public ArrayList<BluetoothDevice> devices;
    public RemoteController controller;
    /**
     * -1 marks a missing extra, and onCreate finishes when it sees it.
     */
    public long controllerId;

    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slot_config);

        controllerId = getIntent().getLongExtra("controller_id", -1);
        if (controllerId == -1) {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        controller = RemoteControllerManager.getInstance().getControllerById(controllerId);
        if (controller == null) {
            Toast.makeText(this, "控制器不存在", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.slot_config_title));
        }

        lockSpinner = findViewById(R.id.spinner_lock);
        deviceSpinner = findViewById(R.id.spinner_device);
        firstValueInput = findViewById(R.id.et_first_value);
        secondValueInput = findViewById(R.id.et_second_value);
        thirdValueInput = findViewById(R.id.et_third_value);
        fourthValueInput = findViewById(R.id.et_fourth_value);
        submitButton = findViewById(R.id.btn_submit);
        progressBar = findViewById(R.id.progress_bar);
        errorText = findViewById(R.id.tv_error);

        // 设置后三位默认值
        secondValueInput.setText("650");
        // Only the second to fourth fields get default text. The first starts empty and has to be
        // filled in.
        thirdValueInput.setText("2000");
        fourthValueInput.setText("650");

        // 初始化 16 个门锁槽序（展示 1-16）
        ArrayList<String> lockOptions = new ArrayList<>();
        // Spinner position i shows label i + 1, so position 0 is slot 1 and position 15 is slot
        // 16.
        for (int i = 0; i < 16; i++) {
            lockOptions.add("门锁 " + (i + 1));
        }
        ArrayAdapter<String> lockAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, lockOptions);
        lockAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lockSpinner.setAdapter(lockAdapter);

        submitButton.setOnClickListener(new ActivityActionListener(10, this));

        // 加载设备列表
        devices = DeviceManager.getInstance(this).getDevices();
        // With no saved devices there is nothing to pick, so the screen closes after a long toast.
        if (devices.isEmpty()) {
            Toast.makeText(this, "请先添加蓝牙锁设备", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        ArrayList<String> deviceNames = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            String name = device.getName();
            // A device without a name is listed by its address, which keeps exactly one entry per
            // device so positions stay aligned with devices.
            if (TextUtils.isEmpty(name)) {
                name = device.getAddress();
            }
            deviceNames.add(name);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, deviceNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        deviceSpinner.setAdapter(adapter);
    }

    /**
     * While busy the controls are disabled and the progress bar is shown; otherwise the form is
     * enabled again and the progress bar is hidden.
     */
    public final void setFormBusy(boolean busy) {
        submitButton.setEnabled(!busy);
        lockSpinner.setEnabled(!busy);
        deviceSpinner.setEnabled(!busy);
        firstValueInput.setEnabled(!busy);
        secondValueInput.setEnabled(!busy);
        thirdValueInput.setEnabled(!busy);
        fourthValueInput.setEnabled(!busy);
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    public final void showError(String message) {
        // Sets the message and makes the error view visible. This method never hides it again.
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Lets the user pick locks to link to a gateway. The gateway list comes from
 * RemoteControllerManager, minus entries with no id or a pending id. Locks from DeviceManager are
 * turned into PermissionEntry rows for a MultiTypeAdapter that shares the activity's selectedSet.
 * Each list loads in its own try block, so one can fail with a toast while the other still fills.
 * The associate button starts disabled and runs ActivityActionListener with code 1.
 * showAssociationResult reports the counts and closes with RESULT_OK only when nothing failed.
 */
package com.telrirel.bledemo.ui;

import app.api.ApiClient;
import app.api.LockApi;

import app.permission.share.PermissionEntry;
import app.permission.share.RemoteController;
import app.permission.share.RemoteControllerManager;

import app.lock.GatewayAdapter;
import app.lock.MultiTypeAdapter;
import app.lock.ActivityActionListener;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrirel.bledemo.R;
import com.telrirel.bledemo.model.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashSet;

import app.lock.callback.DeviceManager;

public class LockAssociationActivity extends AppCompatActivity {

    public RecyclerView gatewayRecycler;
    public RecyclerView lockRecycler;
    public Button associateButton;
    public ProgressBar progressBar;
    public TextView statusText;
    
    public GatewayAdapter gatewayAdapter;
    public RemoteControllerManager associationManager;
    public DeviceManager deviceManager;
    public ArrayList<RemoteController> gatewayList;
    public ArrayList<BluetoothDevice> lockList;
    public HashSet<String> selectedSet;
    public LockApi gatewayRepository;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_association);

        deviceManager = DeviceManager.getInstance(getApplicationContext());
        associationManager = RemoteControllerManager.getInstance();
        associationManager.init(this);
        ApiClient apiClient = ApiClient.getInstance();
        // If ApiClient.getInstance() returns null, gatewayRepository stays null.
        if (apiClient != null) {
            gatewayRepository = new LockApi(apiClient);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("关联门锁到网关");
        }

        gatewayRecycler = findViewById(R.id.gatewayRecycler);
        lockRecycler = findViewById(R.id.lockRecycler);
        progressBar = findViewById(R.id.progressBar);
        statusText = findViewById(R.id.statusText);
        associateButton = findViewById(R.id.btnAssociate);

        gatewayRecycler.setLayoutManager(new LinearLayoutManager(this));
        lockRecycler.setLayoutManager(new LinearLayoutManager(this));

        // The same set goes to both lock adapters, so any selections recorded in it are kept when
        // the adapter is replaced below.
        selectedSet = new HashSet<>();
        gatewayAdapter = new GatewayAdapter(new ArrayList<>());
        gatewayRecycler.setAdapter(gatewayAdapter);
        // An empty adapter is attached first, so the lock list still has an adapter if loading the
        // locks throws.
        MultiTypeAdapter lockAdapter = new MultiTypeAdapter(new ArrayList<>(), selectedSet);
        lockRecycler.setAdapter(lockAdapter);

        associateButton.setOnClickListener(new ActivityActionListener(1, this));
        // The button stays disabled after both lists load; in this class, only a partial failure
        // in showAssociationResult enables it again.
        associateButton.setEnabled(false);

        try {
            gatewayList = associationManager.getAllControllers();
            ArrayList<RemoteController> filteredList = new ArrayList<>();
            for (RemoteController controller : gatewayList) {
                // Drops gateways whose deviceId is null or starts with "YiLa_PENDING_"; an id like
                // "YiLa_PENDING_01" is left out. A null list or a failing getAllControllers is
                // caught below, and the list stays empty.
                if (controller.deviceId != null && !controller.deviceId.startsWith("YiLa_PENDING_")) {
                    filteredList.add(controller);
                }
            }
            gatewayAdapter.updateGateways(filteredList);
        } catch (Exception e) {
            Log.e("LockAssociation", "加载网关列表失败", e);
            Toast.makeText(this, "加载网关列表失败", Toast.LENGTH_SHORT).show();
        }

        try {
            lockList = deviceManager.getDevices();
            ArrayList<PermissionEntry> vmList = new ArrayList<>();
            for (int i = 0; i < lockList.size(); i++) {
                BluetoothDevice lock = lockList.get(i);
                PermissionEntry vm = new PermissionEntry();
                // flags keeps the row's index in lockList, and ownerId keeps the lock's address,
                // so a row can be traced back to its BluetoothDevice; the third lock gets flags 2.
                vm.flags = i;
                vm.ownerId = lock.getAddress();
                vm.name = lock.getName();
                vmList.add(vm);
            }
            // Replaces the placeholder adapter with one holding the real rows and the same
            // selectedSet.
            lockAdapter = new MultiTypeAdapter(vmList, selectedSet);
            lockRecycler.setAdapter(lockAdapter);
            associateButton.setEnabled(false);
        } catch (Exception e) {
            Log.e("LockAssociation", "加载门锁列表失败", e);
            Toast.makeText(this, "加载门锁列表失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With no failures it reports success, sets RESULT_OK and closes; for (3, 0) the toast reads
     * "成功关联 3 个门锁", and (0, 0) also counts as success. Any failure keeps the screen open, shows
     * both counts, such as "成功: 2, 失败: 1" for (2, 1), and enables the button again so the user can
     * retry.
     */
    public final void showAssociationResult(int successCount, int failCount) {
        // The spinner is hidden on both paths.
        progressBar.setVisibility(View.GONE);
        
        if (failCount == 0) {
            statusText.setText("关联成功！");
            Toast.makeText(this, "成功关联 " + successCount + " 个门锁", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } else {
            statusText.setText("部分关联失败");
            Toast.makeText(this, "成功: " + successCount + ", 失败: " + failCount, Toast.LENGTH_LONG).show();
            associateButton.setEnabled(true);
        }
    }
}

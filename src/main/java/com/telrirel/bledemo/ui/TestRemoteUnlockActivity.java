/*
 * Test screen for a manual remote unlock: lock ID and user ID fields, an unlock button, a TextView
 * for the result, and an up arrow that closes the screen.
 */
package com.telrirel.bledemo.ui;

import app.lock.ActivityActionListener;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telrirel.bledemo.R;

public class TestRemoteUnlockActivity extends AppCompatActivity {
    public EditText lockIdInput;
    public EditText userIdInput;
    public Button unlockButton;
    public TextView resultText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_remote_unlock);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("测试远程开锁");
        }

        lockIdInput = findViewById(R.id.et_lock_id);
        userIdInput = findViewById(R.id.et_user_id);
        unlockButton = findViewById(R.id.btn_unlock);
        resultText = findViewById(R.id.tv_result);

        // The same listener class is built with 9 and 10 on the permission and slot screens, so
        // the 11 is what marks this use.
        unlockButton.setOnClickListener(new ActivityActionListener(11, this));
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

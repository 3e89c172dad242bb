/*
 * Test screen for sending text messages, with phone and content fields and two buttons, where the
 * toolbar's up arrow closes the screen.
 */
package com.telrirel.bledemo.ui;

import app.lock.SmsTestClickListener;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.telrirel.bledemo.R;

public class SmsTestActivity extends AppCompatActivity {
    public EditText phoneInput;
    public EditText contentInput;
    public Button sendButton;
    public Button sendTestButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_test);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("短信服务测试");
        }

        phoneInput = findViewById(R.id.et_phone);
        contentInput = findViewById(R.id.et_content);
        sendButton = findViewById(R.id.btn_send);
        sendTestButton = findViewById(R.id.btn_send_test);

        // Both buttons use the same listener class, and the second argument, 0 or 1, is the only
        // thing that tells them apart.
        sendButton.setOnClickListener(new SmsTestClickListener(this, 0));
        sendTestButton.setOnClickListener(new SmsTestClickListener(this, 1));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

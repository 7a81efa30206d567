/*
 * Splash screen that shows the app name and version, then after about 1.5 seconds opens
 * DeviceListActivity and closes itself.
 */
package com.example.Study;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.example.gicisky.HLKdoorlock.R;

public class WelcomeActivity  extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        TextView tvVersion = (TextView)findViewById(R.id.tvVersion);
        String version = NetworkUtils.getVersion(this);
        tvVersion.setText(getString(R.string.app_name) + "\n\n Android版 V" + version);
        // The thread only schedules message 1 with a 1500 ms delay; the wait itself happens in the
        // Handler's main-thread queue.
        new Thread(){
            @Override
            public void run() {
                handler.sendEmptyMessageDelayed(1, 1500);
            }
        }.start();
    }
    /**
     * Treats every message the same way; only message 1 is ever posted here.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent intent = new Intent(WelcomeActivity.this,DeviceListActivity.class);
            startActivity(intent);
            finish();
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending message stops a splash that is already destroyed from starting the
        // device list.
        handler.removeMessages(1);
    }
}

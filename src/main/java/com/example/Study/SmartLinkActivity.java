/*
 * Sends Wi-Fi credentials to a module through SmartLinkExportObject and reports the outcome
 * through one Handler. A UdpServer on its own thread shares that handler, and both objects are
 * given it in onCreate. Code -654123 restores the buttons, and 666888 closes the connection and
 * shows a success hint once, guarded by isDialogShow. The hint closes the screen and broadcasts
 * BACK_SEARCH. Location permission is requested so the SSID can be read. Stopping, back,
 * dismissing the loading dialog and onDestroy all call closeConnection.
 */
package com.example.Study;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.Study.view.AreaAddWindowHint;
import com.example.Study.view.LoadingDialog;
import com.example.gicisky.HLKdoorlock.R;
import com.example.smartlink_android.helper.SmartLinkExportObject;
import com.example.smartlink_android.helper.UdpServer;

import ru.alexbykov.nopermission.PermissionHelper;

public class SmartLinkActivity extends AppCompatActivity {
    private TextView m_tvSSID;
    private EditText m_edPwd;
    private Button m_btnConfig, m_btnStop;

    private LoadingDialog dialog;
    private String SSID, PWD;
    private UdpServer udpServer = null;
    private SmartLinkExportObject smartLinkExportObject = null;
    private CheckBox m_cb;

    private PermissionHelper permissionHelper;
    /**
     * Keeps a burst of 666888 messages from opening more than one hint dialog. It is reset when
     * configuration starts, stops, the loading dialog is dismissed or Back is pressed.
     */
    private boolean isDialogShow = false;

    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case -654123:
                    // Ends a run: closes the loading dialog and re-enables Config while disabling
                    // Stop.
                    dialog.dismiss();
                    m_btnConfig.setEnabled(true);
                    m_btnStop.setEnabled(false);
                    Toast.makeText(SmartLinkActivity.this, "配置结束！", Toast.LENGTH_SHORT).show();
                    break;
                case 666888:
                    Toast.makeText(SmartLinkActivity.this, "配置成功！！", Toast.LENGTH_SHORT).show();
                    // The connection is closed on every success message, but the dialog opens only
                    // for the first.
                    smartLinkExportObject.closeConnection();
                    if (!isDialogShow){
                        isDialogShow = true;
                        returnDialog();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airkiss);

        // Dismissing the loading dialog by any means also resets the buttons and closes the
        // connection.
        dialog = new LoadingDialog(this, R.style.Dialog, new LoadingDialog.dialogdismissListener() {
            @Override
            public void onDismiss() {
                isDialogShow = false;
                m_btnConfig.setEnabled(true);
                m_btnStop.setEnabled(false);
                smartLinkExportObject.closeConnection();
            }
        });
        smartLinkExportObject = new SmartLinkExportObject(this);
        udpServer = new UdpServer(handler);
        // Started once per activity instance; onDestroy asks it to stop through setUdpLife(false).
        new Thread(udpServer).start();

        m_tvSSID = (TextView) findViewById(R.id.tvSSID);
        m_edPwd = (EditText) findViewById(R.id.edPwd);
        m_btnConfig = (Button) findViewById(R.id.tvConfig);
        m_btnStop = (Button) findViewById(R.id.tvStop);
        m_cb = (CheckBox) findViewById(R.id.cbDisplayPassword);

        // Read before the permission result is known; onSuccess reads it again and updates the
        // label.
        String ssid = NetUtil.getWIFISSID(this);
        m_tvSSID.setText(ssid);

        m_cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { //选择状态 显示明文--设置为可见的密码
                    m_edPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else { //默认状态显示密码--设置文本 要一起写才能起作用 InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                    m_edPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
            }
        });


        m_btnConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
                dialog.updateStatusText("正在配置，请稍后...");
                // The SSID is taken from the label, so it is whatever was last shown there.
                SSID = m_tvSSID.getText().toString();
                PWD = m_edPwd.getText().toString();
                m_btnConfig.setEnabled(false);
                m_btnStop.setEnabled(true);
                isDialogShow = false;
                // The handler is passed along so this object can post results back to the main
                // thread.
                smartLinkExportObject.connectWithSSID(SSID, PWD, handler);
            }
        });

        m_btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDialogShow = false;
                m_btnConfig.setEnabled(true);
                m_btnStop.setEnabled(false);
                Toast.makeText(SmartLinkActivity.this, "Stop！", Toast.LENGTH_SHORT).show();
                smartLinkExportObject.closeConnection();
            }
        });

        findViewById(R.id.tvDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smartLinkExportObject.closeConnection();
                finish();
            }
        });

        permissionHelper = new PermissionHelper(this);
        getWifiSSid();
    }

    private void getWifiSSid() {
        // run() starts the request. The result reaches the chained callbacks only because
        // onRequestPermissionsResult forwards it to permissionHelper.
        permissionHelper.check(Manifest.permission.ACCESS_FINE_LOCATION).onSuccess(
                () -> onSuccess()).onDenied(() -> onDenied()).onNeverAskAgain(() -> onNeverAskAgain()).run();
    }

    private void onSuccess() {
        Toast.makeText(this, "获取SSID，权限请求成功！", Toast.LENGTH_SHORT).show();
        String ssid = NetUtil.getWIFISSID(this);
        Toast.makeText(this, "获取SSID：" + ssid, Toast.LENGTH_SHORT).show();
        m_tvSSID.setText(ssid);
    }

    private void onDenied() {
        Toast.makeText(this, "权限被拒绝，9.0系统无法获取SSID", Toast.LENGTH_SHORT).show();
    }

    private void onNeverAskAgain() {
        Toast.makeText(this, "权限被拒绝，9.0系统无法获取SSID,下次不会在询问了", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    private void returnDialog() {
        // Confirming closes this screen and sends a BACK_SEARCH broadcast.
        final AreaAddWindowHint bindWindow = new AreaAddWindowHint(this, R.style.Dialogstyle, "系统提示", new AreaAddWindowHint.PeriodListener() {
            @Override
            public void refreshListener(String value) {
                finish();
                Intent intentBack = new Intent();
                intentBack.setAction("BACK_SEARCH");
                sendBroadcast(intentBack);
            }
        }, "模块配置成功！");
        bindWindow.show();
    }

    /**
     * Parses the string form of the SDK level and returns 0 if it is not a number.
     */
    private int getAndroidSDKVersion() {
        int version = 0;
        try {
            version = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (NumberFormatException e) {

        }
        return version;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the ACTION_DOWN of Back is handled, so the reset runs once per press. The event
        // still goes to super, so Back behaves as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            isDialogShow = false;
            m_btnConfig.setEnabled(true);
            m_btnStop.setEnabled(false);
            smartLinkExportObject.closeConnection();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        smartLinkExportObject.closeConnection();
        // The wait runs on a new thread so onDestroy itself returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (null != udpServer) {
                    udpServer.setUdpLife(false);
                    // wait until the UDP server thread has stopped
                    while (udpServer.getLifeMsg()) {
                    }
                }
            }
        }).start();
    }
}

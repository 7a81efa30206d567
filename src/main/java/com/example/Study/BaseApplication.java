/*
 * Keeps a static handle to itself from onCreate and implements XlinkListener. Each event becomes a
 * broadcast whose action names the event and whose extras carry its arguments. Screens pick the
 * events up by registering receivers for those action strings. The static handle is null until the
 * platform calls onCreate.
 */
package com.example.Study;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;

import com.example.Study.interFace.XlinkListener;

/**
 * The application. It listens to GlinkAgent and turns its events into the broadcasts the screens
 * register for.
 */
public class BaseApplication extends Application implements XlinkListener {
    private static BaseApplication instance;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    private void broadcast(Intent intent) {
        // Setting the package limits delivery to this app's own receivers, so other apps never see
        // device data or passwords.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onInitResult(int resultCode) {
        broadcast(new Intent("INIT_SERVER_RESULT").putExtra("resultCode", resultCode));
    }

    @Override
    public void onConnected() {
        broadcast(new Intent("SOCKET_ON_CONNECTED"));
    }

    @Override
    public void onClosed(String msgStr) {
        // Receivers must register for this exact action string, spelling included.
        broadcast(new Intent("SOCKET_ON_COLSED").putExtra("msgStr", msgStr));
    }

    @Override
    public void onDeviceStatus(String mac, int status) {
        // The status travels as an int extra under "DEVICE_STATUS", the same key name as the
        // action.
        broadcast(new Intent("DEVICE_STATUS").putExtra("DEVICE_MAC", mac).putExtra("DEVICE_STATUS", status));
    }

    @Override
    public void onDevicePwd(String mac, String pwd) {
        broadcast(new Intent("UPDATE_PWD").putExtra("DEVICE_MAC", mac).putExtra("DEVICE_PWD", pwd));
    }

    @Override
    public void onRecvPipeData(String mac, String hexData) {
        broadcast(new Intent("BROADCAST_RECVPIPE_STRING_WAN").putExtra("result_mac", mac).putExtra("result_data", hexData));
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}

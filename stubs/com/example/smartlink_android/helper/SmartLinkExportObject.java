/*
 * Stand-in for the modules' SmartLink library (not served by any registry this project reaches):
 * sends the Wi-Fi name and password to the modules over UDP, to the module address of the app's
 * settings, until closeConnection() or the time-out, which posts -654123.
 */
package com.example.smartlink_android.helper;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.example.gicisky.HLKdoorlock.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SmartLinkExportObject {
    static final long TIMEOUT = 60000;
    private final Context context;
    private volatile Object currentRun;

    public SmartLinkExportObject(Context context) {
        this.context = context;
    }

    public void connectWithSSID(final String ssid, final String pwd, final Handler handler) {
        final Object run = new Object();
        currentRun = run;
        final String host = context.getString(R.string.module_host);
        final int port = context.getResources().getInteger(R.integer.module_port);
        new Thread(new Runnable() {
            @Override
            public void run() {
                long deadline = SystemClock.uptimeMillis() + TIMEOUT;
                try (DatagramSocket socket = new DatagramSocket()) {
                    byte[] data = ("SMARTLINK\n" + ssid + "\n" + pwd).getBytes("UTF-8");
                    InetAddress address = InetAddress.getByName(host);
                    while (currentRun == run && SystemClock.uptimeMillis() < deadline) {
                        socket.send(new DatagramPacket(data, data.length, address, port));
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                    Log.e("SmartLink", e.toString());
                }
                if (currentRun == run) {
                    currentRun = null;
                    handler.sendEmptyMessage(-654123);
                }
            }
        }).start();
    }

    public void closeConnection() {
        currentRun = null;
    }
}

/*
 * Stand-in for the SmartLink library's module search (not served by any registry this project
 * reaches): asks the modules at the module address of the app's settings for their MAC over UDP
 * and posts -123654 with a Bundle "DEVIEC_MAC" for each answer.
 */
package com.example.smartlink_android.helper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.example.gicisky.HLKdoorlock.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

public class FindDeviceInfohlk2 {

    public void startFindCommand(Context context, final Handler handler) {
        final String host = context.getString(R.string.module_host);
        final int port = context.getResources().getInteger(R.integer.module_port);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (DatagramSocket socket = new DatagramSocket()) {
                    byte[] find = "FIND".getBytes("UTF-8");
                    socket.send(new DatagramPacket(find, find.length, InetAddress.getByName(host), port));
                    socket.setSoTimeout(400);
                    DatagramPacket packet = new DatagramPacket(new byte[256], 256);
                    while (true) {
                        socket.receive(packet);
                        String answer = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                        if (answer.startsWith("MAC:")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("DEVIEC_MAC", answer.substring(4));
                            handler.obtainMessage(-123654, bundle).sendToTarget();
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // every module had its time to answer
                } catch (Exception e) {
                    Log.e("FindDevice", e.toString());
                }
            }
        }).start();
    }
}

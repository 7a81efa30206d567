/*
 * Stand-in for the SmartLink library's UdpServer (not served by any registry this project
 * reaches): listens on UDP port PORT for a module's "configured" answer and posts 666888 for
 * each, until setUdpLife(false).
 */
package com.example.smartlink_android.helper;

import android.os.Handler;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;

public class UdpServer implements Runnable {
    public static final int PORT = 18083;
    private final Handler handler;
    private volatile boolean life = true;
    private volatile boolean running;

    public UdpServer(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        running = true;
        try (DatagramSocket socket = new DatagramSocket(PORT)) {
            socket.setSoTimeout(200);
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            while (life) {
                try {
                    socket.receive(packet);
                    if (new String(packet.getData(), 0, packet.getLength(), "UTF-8").startsWith("SMARTLINK_OK")) {
                        handler.sendEmptyMessage(666888);
                    }
                } catch (SocketTimeoutException e) {
                    // checks life again
                }
            }
        } catch (Exception e) {
            Log.e("UdpServer", e.toString());
        }
        running = false;
    }

    public void setUdpLife(boolean life) {
        this.life = life;
    }

    public boolean getLifeMsg() {
        return running;
    }
}

/*
 * Keeps one socket open to the cloud host and TCP port named in the app's resources, connecting on
 * a background thread at the first start command. After connecting it sends a login line for
 * strLoginUser, then parses each received line as JSON and hands it to GlinkAgent until the stream
 * ends or fails. The static running field guards against a second instance and is also the target
 * that send writes through, using a single-thread executor. When the read loop ends while this
 * instance is still running, GlinkAgent gets a closed message with the reason; onDestroy clears
 * running first, so a stop reports nothing.
 */
package com.example.Study.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.example.gicisky.HLKdoorlock.R;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the live TCP link of strLoginUser to the cloud server: one JSON object per line each
 * way. What the server sends goes to GlinkAgent; the link's end is reported as "closed" unless
 * the service itself was stopped.
 */
public class GlinkTcpService extends Service {
    public static String strLoginUser;
    private static volatile GlinkTcpService running;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private volatile Socket socket;
    private volatile PrintWriter writer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only a start while no instance is registered opens a link; running is set before the
        // thread starts, so further start commands do nothing while this link lives.
        if (running == null) {
            running = this;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            }).start();
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it, so the
        // link returns only when something starts the service again.
        return START_NOT_STICKY;
    }

    private void connect() {
        // Reason reported when the server closes the stream normally; an exception replaces it
        // with its own text.
        String msgStr = "连接已断开";
        try {
            socket = new Socket(getString(R.string.cloud_host), getResources().getInteger(R.integer.cloud_tcp_port));
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
            // writer must already be set here, because send refuses while writer is null; the
            // login is the first line the server receives.
            send(GlinkAgent.json("op", "login", "user", strLoginUser));
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            // readLine returns null when the server closes its side, ending the loop without an
            // exception; a line that is not a JSON object throws and ends the link through the
            // catch.
            while ((line = reader.readLine()) != null) {
                GlinkAgent.getInstance().onLinkMessage(new JSONObject(line));
            }
        } catch (Exception e) {
            Log.e("GlinkTcpService", e.toString());
            msgStr = e.toString();
        }
        // A stopped service has already cleared running, so this check keeps a deliberate stop
        // from being reported as closed.
        if (running == this) {
            running = null;
            GlinkAgent.getInstance().onLinkMessage(GlinkAgent.json("type", "closed", "msg", msgStr));
        }
    }

    /**
     * Queues message on the live link; false when there is none.
     */
    static boolean send(final JSONObject message) {
        // Read once, so the null check and the queued task use the same instance even if running
        // changes in between.
        final GlinkTcpService service = running;
        if (service == null || service.writer == null) {
            return false;
        }
        // The single executor thread writes lines in the order send was called and keeps socket
        // writes off the caller's thread; the writer was built with autoflush, so println flushes
        // each line.
        service.sender.execute(new Runnable() {
            @Override
            public void run() {
                service.writer.println(message.toString());
            }
        });
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (running == this) {
            running = null;
        }
        // shutdown refuses new tasks but still runs queued ones; closing the socket afterwards
        // makes the blocked readLine in connect throw, which ends that thread.
        sender.shutdown();
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            Log.e("GlinkTcpService", e.toString());
        }
    }
}

/*
 * Wraps a blocking JSON-over-HTTP post and sends the add-device call through GlinkAgent's request
 * path. post does its network I/O on the calling thread. GlinkAgent.request therefore calls it
 * from a thread of its own, and the answer reaches the listener on the main thread.
 */
package com.example.Study.http;

import com.example.Study.interFace.AddDeviceServerListener;
import com.example.Study.service.GlinkAgent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP calls to the cloud server's back end: a JSON object posted, a JSON object back.
 */
public class HttpUtl {

    /**
     * Registers mac with the back end, so that the cloud knows the device.
     */
    public void addDeviceToServer(final String mac, final AddDeviceServerListener listener) {
        // On any failure the answer is an empty object, so resultCode falls back to 0 and
        // resultStr to a fixed default text.
        GlinkAgent.getInstance().request("addDevice", GlinkAgent.json("mac", mac),
                answer -> listener.onAddDevice(mac, answer.optInt("resultCode", 0), answer.optString("resultStr", "网络异常")));
    }

    public static JSONObject post(String url, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Both the connect and read timeouts are 5000 ms. An unresponsive server raises an
            // IOException after about five seconds per phase, which request turns into an empty
            // answer.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // For an HTTP error status this throws IOException, so only a successful reply gets
            // parsed.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at end of stream, which ends the loop; the buffer is never empty, so
            // 0 does not occur.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // A body that is not a JSON object throws JSONException to the caller.
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            // finally releases the connection on every path, including failures.
            connection.disconnect();
        }
    }
}

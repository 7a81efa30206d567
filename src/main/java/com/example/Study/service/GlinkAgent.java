/*
 * Keeps one agent per process, created by init with the application context, which calls the cloud
 * server's HTTP operations and routes messages from the live link. Each operation builds a JSON
 * body with json and posts it through request on a new thread. The answer then goes to a lambda on
 * the main thread, where a missing field reads as that listener's failure code. A successful
 * loginUser saves the user name, which is put into every later body. Link messages enter through
 * onLinkMessage and are dispatched on the main thread, either to a waiting pipe send or to every
 * registered XlinkListener.
 */
package com.example.Study.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.example.Study.http.HttpUtl;
import com.example.Study.interFace.DeviceRelationBindListener;
import com.example.Study.interFace.GDevice;
import com.example.Study.interFace.GetBindDeviceListListener;
import com.example.Study.interFace.LoginListener;
import com.example.Study.interFace.MessageEntity;
import com.example.Study.interFace.QueryDeviceStateListener;
import com.example.Study.interFace.RegisterListener;
import com.example.Study.interFace.SendPipeListener;
import com.example.Study.interFace.SubDeviceListener;
import com.example.Study.interFace.UnBindDeviceListener;
import com.example.Study.interFace.XlinkListener;
import com.example.gicisky.HLKdoorlock.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's client of the cloud server. Requests go over HTTP on a thread of their own, the live
 * link is GlinkTcpService; every answer and event is handed to the listeners on the main thread.
 * An answer the server did not give reads as that call's failure code.
 */
public class GlinkAgent {
    /**
     * Null until init runs, so getInstance before that returns null.
     */
    private static GlinkAgent instance;
    private final Context context;
    /**
     * Posting to this handler is how every answer and event reaches the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Iterated in dispatch on the main thread; no method here removes a listener.
     */
    private final List<XlinkListener> listeners = new ArrayList<XlinkListener>();
    /**
     * Pipe sends waiting for their "pipeResult", keyed by id. Each entry holds the MessageEntity
     * at index 0 and its SendPipeListener at index 1.
     */
    private final SparseArray<Object[]> pendingPipes = new SparseArray<Object[]>();
    /**
     * Incremented before use, so the first id is 1.
     */
    private int pipeId;
    /**
     * Null until a login succeeds. JSONObject.put with a null value removes the key, so before
     * login the bodies carry no user at all.
     */
    private String user;

    /**
     * Lets the lambdas call listener methods that declare RemoteException. request and dispatch
     * catch it and log it.
     */
    public interface Answer {
        void onAnswer(JSONObject answer) throws RemoteException;
    }

    private GlinkAgent(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        instance = new GlinkAgent(context.getApplicationContext());
        // The "init" message is posted, not run here. Listeners added on the main thread right
        // after init still get onInitResult(0).
        instance.onLinkMessage(json("type", "init"));
    }

    public static GlinkAgent getInstance() {
        return instance;
    }

    public void addXlinkListener(XlinkListener listener) {
        listeners.add(listener);
    }

    /**
     * Takes alternating keys and values, so json("mac", m, "pwd", p) gives {"mac": m, "pwd": p}.
     * Even slots must be Strings and the count must be even. A JSONException, for example from a
     * NaN number, is rethrown as IllegalArgumentException.
     */
    public static JSONObject json(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    /**
     * Posts body to the server's op and hands the answer (empty when there is none) to answer on
     * the main thread.
     */
    public void request(String op, final JSONObject body, final Answer answer) {
        // Host and port come from resources and op is the path, so op "login" posts to /login on
        // that host and port.
        final String url = "http://" + context.getString(R.string.cloud_host) + ":"
                + context.getResources().getInteger(R.integer.cloud_http_port) + "/" + op;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result;
                try {
                    // Any failure, whether network, HTTP status or bad JSON, becomes an empty
                    // object, so each caller's optInt and optString defaults stand for the
                    // failure.
                    result = HttpUtl.post(url, body);
                } catch (Exception e) {
                    Log.e("GlinkAgent", url + "：" + e);
                    result = new JSONObject();
                }
                final JSONObject finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on the main thread, so listeners may update views directly.
                            answer.onAnswer(finalResult);
                        } catch (RemoteException e) {
                            Log.e("GlinkAgent", e.toString());
                        }
                    }
                });
            }
        }).start();
    }

    public void registerUser(final String user, String pwd, final RegisterListener listener) {
        request("register", json("user", user, "pwd", pwd), answer -> listener.onRegisterUser(
                new MessageEntity(answer.toString(), "", user), answer.optInt("resultCode", 0), answer.optString("resultStr", "网络异常")));
    }

    public void loginUser(final String user, String pwd, final LoginListener listener) {
        request("login", json("user", user, "pwd", pwd), answer -> {
            // A missing loginState reads as 2, the failure value, so an unreachable server counts
            // as a failed login.
            int loginState = answer.optInt("loginState", 2);
            if (loginState != 2) {
                // Only a login that did not fail stores the user; a failed one keeps the previous
                // user.
                this.user = user;
            }
            listener.onLoginUser(new MessageEntity(answer.toString(), "", user), loginState, answer.optString("infoStr", "网络异常"));
        });
    }

    public void startTcpConnect() {
        // The live link runs in GlinkTcpService, which is started and stopped through the
        // application context.
        context.startService(new Intent(context, GlinkTcpService.class));
    }

    public void stopTcpConnect() {
        context.stopService(new Intent(context, GlinkTcpService.class));
    }

    /**
     * Parses the answer's "devices" array. A missing array gives an empty list, a missing status
     * reads as -2, and a missing mac or pwd reads as "".
     */
    private static List<GDevice> devices(JSONObject answer) {
        List<GDevice> list = new ArrayList<GDevice>();
        JSONArray array = answer.optJSONArray("devices");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            GDevice device = new GDevice();
            device.setMacAdress(o.optString("mac"));
            device.setDevicePswd(o.optString("pwd"));
            device.setDeviceStatus(o.optInt("status", -2));
            list.add(device);
        }
        return list;
    }

    public void getBindDeviceList(final GetBindDeviceListListener listener) {
        // resultCode defaults to 2, this listener's failure code, so an unreachable server gives
        // an empty list with code 2.
        request("getBindDeviceList", json("user", user), answer -> listener.onGetBindDeviceList(devices(answer), answer.optInt("resultCode", 2)));
    }

    public void queryDeviceState(List<GDevice> list, final QueryDeviceStateListener listener) {
        JSONArray array = new JSONArray();
        for (GDevice device : list) {
            // Only the MAC and password of each device are sent; its status is ignored.
            array.put(json("mac", device.getMacAdress(), "pwd", device.getDevicePswd()));
        }
        // With no answer, the listener gets an empty list and resultCode -2.
        request("queryDeviceState", json("user", user, "devices", array), answer -> listener.onQueryDeviceState(devices(answer), answer.optInt("resultCode", -2)));
    }

    public void gotoSubDevice(final String mac, final SubDeviceListener listener) {
        // With no answer, resultCode reads as 0 and bindType as -2.
        request("subDevice", json("user", user, "mac", mac), answer -> listener.onSubDevice(mac, answer.optInt("resultCode", 0), answer.optInt("bindType", -2)));
    }

    public void unBindDevice(final String mac, final UnBindDeviceListener listener) {
        // With no answer, resultCode reads as 0, the not-removed value.
        request("unBindDevice", json("user", user, "mac", mac), answer -> listener.onUnBindDevice(mac, answer.optInt("resultCode", 0)));
    }

    public void deviceRelationBind(String macOne, String macTwo, boolean bind, final DeviceRelationBindListener listener) {
        // bind is sent as a JSON boolean. With no answer, status reads as -2, the failure value.
        request("relationBind", json("user", user, "mac1", macOne, "mac2", macTwo, "bind", bind),
                answer -> listener.onDeviceRelationBind(answer.optInt("status", -2), answer.optString("message", "网络异常")));
    }

    /**
     * Sends msg's data to msg's device over the live link; the answer comes back through the link.
     */
    public void sendPipeData(GDevice device, MessageEntity msg, SendPipeListener listener) {
        // The id is reserved and stored before sending so that its result can find the listener.
        // Ids only grow during the process.
        int id = ++pipeId;
        pendingPipes.put(id, new Object[]{msg, listener});
        // send returns false when there is no link. The failure, errorCode -1, is then delivered
        // like a server result, later on the main thread rather than inside this call.
        if (!GlinkTcpService.send(json("op", "pipe", "id", id, "mac", msg.getMac(), "data", msg.getData()))) {
            onLinkMessage(json("type", "pipeResult", "id", id, "errorCode", -1, "message", "未连接服务器"));
        }
    }

    /**
     * A message of the live link (or of the agent itself), handled on the main thread.
     */
    void onLinkMessage(final JSONObject message) {
        // Every message is handled on the main thread, so pendingPipes and listeners are only
        // touched there by dispatch.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    dispatch(message);
                } catch (RemoteException e) {
                    Log.e("GlinkAgent", e.toString());
                }
            }
        });
    }

    private void dispatch(JSONObject message) throws RemoteException {
        String type = message.optString("type");
        // A "pipeResult" goes only to the waiting sender, never to the XlinkListeners.
        if (type.equals("pipeResult")) {
            int id = message.optInt("id");
            Object[] pending = pendingPipes.get(id);
            // An unknown or already-answered id is ignored, so a duplicate result is dropped.
            if (pending != null) {
                // Removed before the callback, so each send is answered at most once.
                pendingPipes.remove(id);
                ((SendPipeListener) pending[1]).onSendLocalPipeData((MessageEntity) pending[0],
                        message.optInt("errorCode", -1), message.optString("message"));
            }
            return;
        }
        // Every listener gets the same event in registration order. A type not matched below
        // reaches none of them.
        for (XlinkListener listener : listeners) {
            if (type.equals("init")) {
                // The init event always reports resultCode 0.
                listener.onInitResult(0);
            } else if (type.equals("connected")) {
                listener.onConnected();
            } else if (type.equals("closed")) {
                listener.onClosed(message.optString("msg"));
            } else if (type.equals("status")) {
                // A missing status reads as 2.
                listener.onDeviceStatus(message.optString("mac"), message.optInt("status", 2));
            } else if (type.equals("pwd")) {
                listener.onDevicePwd(message.optString("mac"), message.optString("pwd"));
            } else if (type.equals("pipe")) {
                listener.onRecvPipeData(message.optString("mac"), message.optString("data"));
            }
        }
    }
}

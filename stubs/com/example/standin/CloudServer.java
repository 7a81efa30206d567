/*
 * Stand-in for the cloud server and the door-lock modules (machines this project does not have).
 * It keeps users, sessions, devices, subscriptions and relations, and answers the app from that
 * state: HTTP requests (a JSON object posted to /<op>), the live TCP link (one JSON object per
 * line) and, for the modules it plays, UDP (SmartLink and search). The modules whose MACs it is
 * started with are online, with password 888888, and answer each command with a 12-byte frame.
 */
package com.example.standin;

import com.example.smartlink_android.helper.UdpServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudServer {
    static class Device {
        String pwd = "888888";
        boolean module, online, everOnline, open;
    }

    private final Map<String, String> users = new HashMap<String, String>();
    private final Set<String> sessions = new HashSet<String>();
    private final Map<String, Device> devices = new HashMap<String, Device>();
    private final Map<String, Set<String>> subscriptions = new HashMap<String, Set<String>>();
    private final Set<String> relations = new HashSet<String>();
    private final List<Link> links = new CopyOnWriteArrayList<Link>();
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private HttpServer http;
    private ServerSocket tcp;
    private DatagramSocket udp;

    public CloudServer(String... moduleMacs) {
        for (String mac : moduleMacs) {
            Device device = new Device();
            device.module = device.online = device.everOnline = true;
            devices.put(mac.toLowerCase(Locale.ROOT), device);
        }
    }

    public void start(String host, int httpPort, int tcpPort, int udpPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] answer;
                try {
                    answer = answer(exchange.getRequestURI().getPath().substring(1), new JSONObject(read(exchange.getRequestBody()))).toString().getBytes("UTF-8");
                } catch (JSONException e) {
                    answer = "{}".getBytes("UTF-8");
                }
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        http.start();
        tcp = new ServerSocket(tcpPort, 50, InetAddress.getByName(host));
        udp = new DatagramSocket(new InetSocketAddress(host, udpPort));
        thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        thread(new Link(tcp.accept()));
                    }
                } catch (IOException e) {
                    // stopped
                }
            }
        });
        thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                    while (true) {
                        udp.receive(packet);
                        moduleAnswers(packet);
                    }
                } catch (IOException e) {
                    // stopped
                }
            }
        });
    }

    public void stop() {
        http.stop(0);
        closeQuietly(tcp);
        udp.close();
        dropLinks();
    }

    /** Closes every live link, as a server restart does. */
    public void dropLinks() {
        for (Link link : links) {
            closeQuietly(link.socket);
        }
        links.clear();
    }

    /** The ops of the requests and commands it answered so far, in order. */
    public List<String> requests() {
        return requests;
    }

    /** The user's session ends, as on a server that forgot it; the live link stays. */
    public synchronized void signOut(String user) {
        sessions.remove(user);
    }

    /** A module goes online or offline; the subscribers' live links hear of it. */
    public synchronized void setOnline(String mac, boolean online) {
        Device device = devices.get(mac.toLowerCase(Locale.ROOT));
        device.online = online;
        device.everOnline |= online;
        tellSubscribers(mac, json("type", "status", "mac", mac, "status", online ? 1 : 2));
    }

    /** A module's password changes; the subscribers' live links hear of it. */
    public synchronized void setPassword(String mac, String pwd) {
        devices.get(mac.toLowerCase(Locale.ROOT)).pwd = pwd;
        tellSubscribers(mac, json("type", "pwd", "mac", mac, "pwd", pwd));
    }

    private void tellSubscribers(String mac, JSONObject message) {
        for (Link link : links) {
            if (subscribed(link.user).contains(mac.toLowerCase(Locale.ROOT))) {
                link.send(message);
            }
        }
    }

    private static void thread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    static JSONObject json(Object... keysAndValues) {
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

    private Set<String> subscribed(String user) {
        Set<String> macs = subscriptions.get(user);
        if (macs == null) {
            macs = new HashSet<String>();
            subscriptions.put(user, macs);
        }
        return macs;
    }

    private int status(String user, String mac, String pwd) {
        Device device = devices.get(mac);
        if (device == null) {
            return 0;
        } else if (!subscribed(user).contains(mac)) {
            return 4;
        } else if (!device.pwd.equals(pwd)) {
            return 5;
        } else if (device.online) {
            return 1;
        }
        return device.everOnline ? 2 : 3;
    }

    /** Answers an HTTP request; a call it refuses gets {} (no session, unknown op). */
    synchronized JSONObject answer(String op, JSONObject request) throws JSONException {
        requests.add(op);
        String user = request.optString("user");
        String pwd = request.optString("pwd");
        String mac = request.optString("mac").toLowerCase(Locale.ROOT);
        if (op.equals("register")) {
            if (users.containsKey(user)) {
                return json("resultCode", 0, "resultStr", "用户已存在");
            }
            users.put(user, pwd);
            return json("resultCode", 1, "resultStr", "注册成功");
        } else if (op.equals("login")) {
            if (!users.containsKey(user)) {
                return json("loginState", 2, "infoStr", "用户不存在");
            } else if (!users.get(user).equals(pwd)) {
                return json("loginState", 2, "infoStr", "密码错误");
            }
            sessions.add(user);
            return json("loginState", 1, "infoStr", "登录成功");
        } else if (op.equals("addDevice")) {
            if (devices.containsKey(mac)) {
                return json("resultCode", 0, "resultStr", "设备已存在");
            }
            devices.put(mac, new Device());
            return json("resultCode", 1, "resultStr", "添加成功");
        } else if (!sessions.contains(user)) {
            return new JSONObject();
        } else if (op.equals("getBindDeviceList")) {
            JSONArray list = new JSONArray();
            for (String subscribed : subscribed(user)) {
                list.put(json("mac", subscribed));
            }
            return json("resultCode", 1, "devices", list);
        } else if (op.equals("queryDeviceState")) {
            JSONArray asked = request.getJSONArray("devices");
            JSONArray list = new JSONArray();
            for (int i = 0; i < asked.length(); i++) {
                String askedMac = asked.getJSONObject(i).optString("mac");
                int status = status(user, askedMac.toLowerCase(Locale.ROOT), asked.getJSONObject(i).optString("pwd"));
                list.put(json("mac", askedMac, "status", status,
                        "pwd", status == 1 || status == 2 || status == 3 ? devices.get(askedMac.toLowerCase(Locale.ROOT)).pwd : ""));
            }
            return json("resultCode", 1, "devices", list);
        } else if (op.equals("subDevice")) {
            if (!devices.containsKey(mac)) {
                return json("resultCode", 0, "bindType", 119);
            }
            subscribed(user).add(mac);
            return json("resultCode", 1, "bindType", 0);
        } else if (op.equals("unBindDevice")) {
            return json("resultCode", subscribed(user).remove(mac) ? 1 : 0);
        } else if (op.equals("relationBind")) {
            String one = request.optString("mac1").toLowerCase(Locale.ROOT);
            String two = request.optString("mac2").toLowerCase(Locale.ROOT);
            if (!devices.containsKey(one) || !devices.containsKey(two)) {
                return json("status", -2, "message", "设备不存在");
            }
            String pair = one.compareTo(two) < 0 ? one + "&" + two : two + "&" + one;
            if (request.optBoolean("bind")) {
                relations.add(pair);
                return json("status", 1, "message", "绑定成功");
            }
            return relations.remove(pair) ? json("status", 1, "message", "解绑成功") : json("status", -2, "message", "未绑定");
        }
        return new JSONObject();
    }

    /** A command to a module over a live link: delivered when subscribed and online. */
    private synchronized void pipe(Link link, JSONObject request) {
        requests.add("pipe");
        String mac = request.optString("mac").toLowerCase(Locale.ROOT);
        Device device = devices.get(mac);
        Object id = request.opt("id");
        if (!subscribed(link.user).contains(mac)) {
            link.send(json("type", "pipeResult", "id", id, "errorCode", 2, "message", "未订阅"));
        } else if (!device.online) {
            link.send(json("type", "pipeResult", "id", id, "errorCode", 1, "message", "设备不在线"));
        } else {
            link.send(json("type", "pipeResult", "id", id, "errorCode", 0, "message", "发送成功"));
            device.open = !device.open;
            String data = (request.optString("data") + "000000000000000000").substring(0, 18);
            link.send(json("type", "pipe", "mac", request.optString("mac"),
                    "data", ("CC" + data + (device.open ? "01" : "00") + "DD").toUpperCase(Locale.ROOT)));
        }
    }

    /** The modules on the Wi-Fi: they answer a search with their MAC and take SmartLink. */
    private synchronized void moduleAnswers(DatagramPacket packet) throws IOException {
        String[] message = new String(packet.getData(), 0, packet.getLength(), "UTF-8").split("\n", -1);
        for (Map.Entry<String, Device> entry : devices.entrySet()) {
            Device device = entry.getValue();
            if (!device.module || !device.online) {
                continue;
            }
            byte[] answer;
            int port = packet.getPort();
            if (message[0].equals("FIND")) {
                answer = ("MAC:" + entry.getKey()).getBytes("UTF-8");
            } else if (message[0].equals("SMARTLINK") && message.length == 3) {
                answer = ("SMARTLINK_OK:" + entry.getKey()).getBytes("UTF-8");
                port = UdpServer.PORT;
            } else {
                continue;
            }
            udp.send(new DatagramPacket(answer, answer.length, packet.getAddress(), port));
        }
    }

    /** One live link: "login" with a registered user, then commands. */
    class Link implements Runnable {
        final Socket socket;
        String user;
        private PrintWriter writer;

        Link(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(JSONObject message) {
            writer.println(message.toString());
        }

        @Override
        public void run() {
            try {
                writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    JSONObject request = new JSONObject(line);
                    if (request.optString("op").equals("login")) {
                        synchronized (CloudServer.this) {
                            if (!users.containsKey(request.optString("user"))) {
                                break;
                            }
                            user = request.optString("user");
                            links.add(this);
                        }
                        send(json("type", "connected"));
                    } else if (request.optString("op").equals("pipe") && user != null) {
                        pipe(this, request);
                    }
                }
            } catch (IOException | JSONException e) {
                // the link ends
            }
            links.remove(this);
            closeQuietly(socket);
        }
    }
}

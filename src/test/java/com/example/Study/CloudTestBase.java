package com.example.Study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baozi.Zxing.camera.CaptureActivity;
import com.example.Study.data.DeviceInfoCache;
import com.example.Study.dao.DeviceInfoDao;
import com.example.Study.http.HttpUtl;
import com.example.Study.service.GlinkTcpService;
import com.example.gicisky.HLKdoorlock.R;
import com.example.standin.CloudServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs each test against a fresh cloud stand-in playing modules MAC_A and MAC_B, on the
 * addresses of the app's settings, and does the host's part for activities and the service.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {
    protected static final String MAC_A = "cae494a7a21e";
    protected static final String MAC_B = "a1b2c3d4e5f6";
    protected static final String USER = "12345678@LC01.com";
    protected Application app;
    protected CloudServer cloud;
    private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();
    private ServiceController<GlinkTcpService> service;

    @Before
    public void startCloud() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        cloud = new CloudServer(MAC_A, MAC_B);
        cloud.start(res.getString(R.string.cloud_host), res.getInteger(R.integer.cloud_http_port),
                res.getInteger(R.integer.cloud_tcp_port), res.getInteger(R.integer.module_port));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-12345678");
    }

    @After
    public void stopAll() {
        boolean smartLink = false;
        for (int i = activities.size() - 1; i >= 0; i--) {
            smartLink |= activities.get(i).get() instanceof SmartLinkActivity;
            activities.get(i).pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        cloud.stop();
        if (smartLink) {
            sleep(400); // its UdpServer lets go of the port within 200 ms
        }
    }

    /** Idles the main looper until the condition holds (work of other threads posts back). */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    protected void waitForToast(String text) {
        waitFor("toast " + text, () -> ShadowToast.showedToast(text));
    }

    /** Lets the answers already on their way arrive. */
    protected void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(30);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Closes a started activity as Android does when the user leaves it. */
    protected void destroy(Activity activity) {
        for (ActivityController<?> controller : activities) {
            if (controller.get() == activity) {
                activities.remove(controller);
                controller.pause().stop().destroy();
                return;
            }
        }
    }

    /** Starts the activity that from asked for, as Android does, and checks its class. */
    protected <T extends Activity> T startedFrom(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Hands a finished activity's result back to the activity that started it for a result. */
    protected void returnResult(Activity caller, Activity finished) {
        assertEquals(true, finished.isFinishing());
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Picks an item of the device list's menu. */
    protected void menu(DeviceListActivity activity, int item) {
        activity.findViewById(R.id.tvDelete).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    /** The scanner that caller opened reads text, and caller gets its result. */
    protected void scanInto(Activity caller, String text) {
        CaptureActivity scanner = startedFrom(caller, CaptureActivity.class);
        ((EditText) scanner.findViewById(android.R.id.edit)).setText(text);
        scanner.findViewById(android.R.id.button1).performClick();
        returnResult(caller, scanner);
    }

    /** A request to the cloud stand-in as another client of it makes it. */
    protected JSONObject cloudCall(String op, Object... keysAndValues) throws Exception {
        Resources res = app.getResources();
        return HttpUtl.post("http://" + res.getString(R.string.cloud_host) + ":" + res.getInteger(R.integer.cloud_http_port) + "/" + op,
                com.example.Study.service.GlinkAgent.json(keysAndValues));
    }

    /** The phone's user registered and signed in on the cloud, with these devices subscribed. */
    protected void cloudUserWith(String... macs) throws Exception {
        cloudCall("register", "user", USER, "pwd", "888888");
        cloudCall("login", "user", USER, "pwd", "888888");
        for (String mac : macs) {
            cloudCall("subDevice", "user", USER, "mac", mac);
        }
    }

    protected void saveDevices(String... macs) {
        DeviceInfoDao dao = new DeviceInfoDao(app);
        for (String mac : macs) {
            dao.insertSingleData(new DeviceInfoCache("", "门锁", "888888", mac, "TYPE_DEFAULT"));
        }
        dao.closeDb();
    }

    /** Does the host's part for the live link's service once the app has signed in and starts it. */
    protected void startLink() {
        waitFor("the live link's service", () -> shadowOf(app).peekNextStartedService() != null);
        service = Robolectric.buildService(GlinkTcpService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** The phone and the cloud's user both have these devices; then the list is opened and signed in. */
    protected DeviceListActivity signInWith(String... macs) {
        try {
            cloudUserWith(macs);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        saveDevices(macs);
        return signIn();
    }

    /** Opens the device list and waits until it is signed in, linked and synced. */
    protected DeviceListActivity signIn() {
        DeviceListActivity activity = start(DeviceListActivity.class, null);
        startLink();
        awaitLinked();
        return activity;
    }

    /** Waits until the device list shows the link up and has synced with the cloud. */
    protected void awaitLinked() {
        waitForToast(app.getString(R.string.lianjie_ok));
        waitFor("the device list's sync", () -> cloud.requests().contains("getBindDeviceList"));
        settle();
    }

    protected ListView deviceList(Activity activity) {
        return (ListView) activity.findViewById(R.id.lvDevice);
    }

    /** The MACs of the list's rows, in order. */
    protected List<String> macs(Activity activity) {
        List<String> macs = new ArrayList<String>();
        ListView list = deviceList(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            macs.add(((DeviceInfoCache) list.getAdapter().getItem(i)).getMac());
        }
        return macs;
    }

    /** What a row shows for its state: "spinner", "dot" or its label. */
    protected String state(Activity activity, String mac) {
        ListView list = deviceList(activity);
        int position = macs(activity).indexOf(mac);
        if (position < 0) {
            return "no row";
        }
        View row = list.getAdapter().getView(position, null, list);
        if (row.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE) {
            return "spinner";
        } else if (row.findViewById(R.id.tvDian).getVisibility() == View.VISIBLE) {
            return "dot";
        }
        return ((TextView) row.findViewById(R.id.tvState)).getText().toString();
    }

    protected void waitForState(Activity activity, String mac, String state) {
        waitFor(mac + " " + state, () -> state.equals(state(activity, mac)));
    }
}

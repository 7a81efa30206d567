/*
 * Drives the device list screen through sign-in, cloud sync, pushed online states, row taps, the
 * back dialog and saved-password handling. Most tests seed a cloud user and saved devices, sign
 * in, and then poll a row with waitForState until it shows an expected label: "dot" for online
 * (LaunchApp prints it as the online mark), device_offline, a spinner or a fixed text. Cloud-side
 * calls such as setOnline, setPassword, signOut and dropLinks are made while the screen runs. Each
 * assertion therefore checks how the list reacts to a server event, not only its first state.
 */
package com.example.Study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.example.Study.dao.DeviceInfoDao;
import com.example.Study.data.DeviceInfoCache;
import com.example.Study.service.GlinkTcpService;
import com.example.gicisky.HLKdoorlock.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

public class DeviceListActivityTest extends CloudTestBase {

    /**
     * The position is the MAC's index in macs, so the order the rows are shown in decides which
     * item is clicked; a MAC that is not listed gives position -1.
     */
    private void tap(DeviceListActivity activity, String mac) {
        deviceList(activity).performItemClick(null, macs(activity).indexOf(mac), 0);
    }

    /**
     * Both halves of the key press are dispatched, so code that handles either the down event or
     * the up event sees a complete back press.
     */
    private void pressBack(DeviceListActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startUpSignsInAndShowsEachSavedDevicesState() throws Exception {
        // the phone's device id is not to be read without the phone permission: the user comes from ANDROID_ID
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // MAC_B is set offline before sign-in, so its first queried state must read device_offline
        // while MAC_A reads dot.
        cloudUserWith(MAC_A, MAC_B);
        cloud.setOnline(MAC_B, false);
        saveDevices(MAC_A, MAC_B);
        DeviceListActivity activity = signIn();
        // The user must reach both the MySmartHome preferences and the service's static field, and
        // the sign-in dialog must already be closed.
        assertEquals(USER, app.getSharedPreferences("MySmartHome", Context.MODE_PRIVATE).getString("SharedPreferencesUser", ""));
        assertEquals(USER, GlinkTcpService.strLoginUser);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        waitForState(activity, MAC_A, "dot");
        waitForState(activity, MAC_B, app.getString(R.string.device_offline));
    }

    @Test
    public void savedUserUnknownToTheCloudIsRegisteredThenSignedIn() throws Exception {
        // Only a saved user is given, with no cloudUserWith, so sign-in has to register it first;
        // the later login with 888888 answering loginState 1 shows that the registration used that
        // password.
        app.getSharedPreferences("MySmartHome", Context.MODE_PRIVATE).edit().putString("SharedPreferencesUser", "saved@LC01.com").commit();
        signIn();
        assertEquals("saved@LC01.com", GlinkTcpService.strLoginUser);
        assertEquals(1, cloudCall("login", "user", "saved@LC01.com", "pwd", "888888").getInt("loginState"));
    }

    @Test
    public void syncDropsDevicesOnlyOnThePhoneAndAddsThoseOnlyOnTheCloud() throws Exception {
        cloudUserWith(MAC_A, MAC_B);
        // The phone holds MAC_A and a MAC the cloud lacks, while the cloud holds MAC_A and MAC_B;
        // after sync the list must be exactly [MAC_A, MAC_B] in that order, and MAC_B must be
        // written to the local database.
        saveDevices(MAC_A, "001122334455");
        DeviceListActivity activity = signIn();
        waitFor("synced list", () -> macs(activity).equals(Arrays.asList(MAC_A, MAC_B)));
        waitForState(activity, MAC_B, "dot");
        DeviceInfoDao dao = new DeviceInfoDao(app);
        assertTrue(dao.isDeviceExist(MAC_B));
        dao.closeDb();
    }

    @Test
    public void failedRequestsShowOfflineAndTheDeviceListIsAskedFourTimesMore() throws Exception {
        cloudUserWith(MAC_A);
        saveDevices(MAC_A);
        // Started without signIn so that the cloud user can be signed out after the service starts
        // but before the link opens, which makes every later request fail.
        DeviceListActivity activity = start(DeviceListActivity.class, null);
        waitFor("signed in", () -> shadowOf(app).peekNextStartedService() != null);
        cloud.signOut(USER);
        startLink();
        waitForToast(app.getString(R.string.lianjie_ok));
        waitForToast(app.getString(R.string.qingqiu_error));
        waitForState(activity, MAC_A, app.getString(R.string.device_offline));
        // Timing: the failure toast must still be absent before each of four one-second waits and
        // present after the fourth, so the list is asked again four times, a second apart, before
        // the screen gives up.
        for (int retry = 1; retry <= 4; retry++) {
            settle();
            assertFalse(ShadowToast.showedToast("设备列表获取失败，请重新打开APP！"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(ShadowToast.showedToast("设备列表获取失败，请重新打开APP！"));
    }

    @Test
    public void pushedStatesAndAClosedLinkChangeTheRows() throws Exception {
        DeviceListActivity activity = signInWith(MAC_A, MAC_B);
        waitForState(activity, MAC_B, "dot");
        // Each setOnline call flips MAC_B's pushed state, first to offline and then back to
        // online; dropLinks then sends every row offline, including MAC_B, which was online a
        // moment before.
        cloud.setOnline(MAC_B, false);
        waitForState(activity, MAC_B, app.getString(R.string.device_offline));
        cloud.setOnline(MAC_B, true);
        waitForState(activity, MAC_B, "dot");
        cloud.dropLinks();
        waitForState(activity, MAC_A, app.getString(R.string.device_offline));
        assertEquals(app.getString(R.string.device_offline), state(activity, MAC_B));
    }

    @Test
    public void tapOpensOnlineDevicesAsksOfflineOnesAndSubscribesUnsubscribedOnes() throws Exception {
        DeviceListActivity activity = signInWith(MAC_A, MAC_B);
        waitForState(activity, MAC_A, "dot");
        tap(activity, MAC_A);
        // An online row opens the next activity with its DeviceInfoCache in the "device" extra.
        DeviceInfoCache opened = (DeviceInfoCache) shadowOf(activity).getNextStartedActivity().getSerializableExtra("device");
        assertEquals(MAC_A, opened.getMac());
        // Unbinding MAC_B on the cloud and then dropping the links leaves its row both offline and
        // unsubscribed.
        cloudCall("unBindDevice", "user", USER, "mac", MAC_B);
        cloud.dropLinks();
        waitForState(activity, MAC_B, app.getString(R.string.device_offline));
        tap(activity, MAC_B);
        // The spinner is checked right after the tap, before any wait, so it has to be set
        // synchronously while the query runs.
        assertEquals("spinner", state(activity, MAC_B));
        waitForState(activity, MAC_B, "未订阅");
        // A second tap on the unsubscribed row binds it again, and the cloud's bind list confirms
        // this.
        tap(activity, MAC_B);
        waitForState(activity, MAC_B, "dot");
        assertTrue(cloudCall("getBindDeviceList", "user", USER).toString().contains(MAC_B));
    }

    @Test
    public void aDevicesNewPasswordOnTheCloudIsUsedByItsNextStateQuery() throws Exception {
        DeviceListActivity activity = signInWith(MAC_A);
        waitForState(activity, MAC_A, "dot");
        // The cloud password is changed and the links are dropped, so the state query started by
        // the tap reaches dot only if it carries the new password.
        cloud.setPassword(MAC_A, "123456");
        cloud.dropLinks();
        waitForState(activity, MAC_A, app.getString(R.string.device_offline));
        tap(activity, MAC_A);
        waitForState(activity, MAC_A, "dot");
    }

    @Test
    public void backAsksFirstCancelKeepsTheListConfirmClosesTheLinkAndFinishes() throws Exception {
        DeviceListActivity activity = signIn();
        // The first back press only opens the dialog; cancel closes it and the activity keeps
        // running.
        pressBack(activity);
        assertFalse(activity.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        // Confirm finishes the activity and stops GlinkTcpService.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(GlinkTcpService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void wrongSavedPasswordShowsOfflineAndIsClearedAndAnUnknownMacShowsNotExisting() throws Exception {
        cloudUserWith(MAC_A);
        DeviceInfoDao dao = new DeviceInfoDao(app);
        // MAC_A is saved with 123456, which this cloud user does not accept, so its state query
        // fails.
        dao.insertSingleData(new DeviceInfoCache("", "门锁", "123456", MAC_A, "TYPE_DEFAULT"));
        dao.closeDb();
        DeviceListActivity activity = signIn();
        waitForState(activity, MAC_A, app.getString(R.string.device_offline));
        dao = new DeviceInfoDao(app);
        // The rejected password is cleared to an empty string in the stored row.
        assertEquals("", dao.queryAllDevice().get(0).getPwd());
        dao.closeDb();
        // Adding a MAC that the cloud has never seen lists it with the "不存在" label.
        activity.findViewById(R.id.img_top_right_Add).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.et_mac)).setText("001122334455");
        dialog.findViewById(R.id.bt_confirm).performClick();
        waitForState(activity, "001122334455", "不存在");
    }
}

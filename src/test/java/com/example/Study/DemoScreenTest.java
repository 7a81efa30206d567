/*
 * Runs the device demo screen end to end against the cloud server started by CloudTestBase. The
 * tests check commands going to a module and returning as pipe broadcasts, the online label
 * following the cloud, the command-listener list for one device, the repeated send test with
 * pause, reset and resume, and the rows of two list adapters. Two tests reach the screen by
 * signing in with MAC_A and clicking its row; one starts the screen directly with a device extra.
 */
package com.example.Study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.Study.adapter.AllDeviceAdapter;
import com.example.Study.adapter.LogAdapter;
import com.example.Study.dao.CmdListenerInfoDao;
import com.example.Study.dao.DBOpenHelper;
import com.example.Study.data.DeviceInfoCache;
import com.example.Study.data.LogInfoCache;
import com.example.gicisky.HLKdoorlock.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

public class DemoScreenTest extends CloudTestBase {

    /**
     * The test waits until MAC_A's row shows its dot instead of the spinner, then clicks position
     * 0, which is the only row.
     */
    private ShowDemoActivity openDemo() {
        DeviceListActivity list = signInWith(MAC_A);
        waitForState(list, MAC_A, "dot");
        deviceList(list).performItemClick(null, 0, 0);
        return startedFrom(list, ShowDemoActivity.class);
    }

    /**
     * Counts broadcasts of the pipe action from MAC_A that carry exactly this data. The recorded
     * broadcasts pile up over the whole test, so each count is a running total, not the number of
     * new arrivals.
     */
    private long frames(String data) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getAction().equals("BROADCAST_RECVPIPE_STRING_WAN")
                && MAC_A.equals(i.getStringExtra("result_mac")) && data.equals(i.getStringExtra("result_data"))).count();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void commandsReachTheModuleItsFrameComesBackAndTheLabelFollowsTheDevice() throws Exception {
        ShowDemoActivity demo = openDemo();
        assertEquals("门锁", text(demo.getWindow().getDecorView(), R.id.tvName));
        demo.findViewById(R.id.iv_kg).performClick();
        // The iv_kg click must produce exactly one broadcast of this frame.
        waitFor("the module's frame", () -> frames("CC0000000000A160010201DD") == 1);
        demo.findViewById(R.id.iv_btn).performClick();
        settle();
        // An iv_btn click right after produced no pipe request: after settling, the cloud has seen
        // only the one from iv_kg.
        assertEquals(1, cloud.requests().stream().filter("pipe"::equals).count());
        // Once the main looper's clock moves forward five seconds, the same iv_btn click does send
        // and its frame comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        demo.findViewById(R.id.iv_btn).performClick();
        waitFor("the module's second frame", () -> frames("CC0000000000A160010200DD") == 1);
        TextView type = (TextView) demo.findViewById(R.id.tv_type);
        // Switching the module's online state on the cloud must change both the label's text and
        // its colour: 0xFFFF0000 while offline and 0xFF26FA49 while online.
        cloud.setOnline(MAC_A, false);
        waitFor("offline label", () -> "离线".equals(type.getText().toString()) && type.getCurrentTextColor() == 0xFFFF0000);
        cloud.setOnline(MAC_A, true);
        waitFor("online label", () -> "在线".equals(type.getText().toString()) && type.getCurrentTextColor() == 0xFF26FA49);
        // Dropping the cloud's live links must also turn the label offline, with no change to the
        // device's online state.
        cloud.dropLinks();
        waitFor("offline label", () -> "离线".equals(type.getText().toString()));
        demo.findViewById(R.id.iv_mslog).performClick();
        assertEquals("敬请期待！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commandListenersOfTheDeviceAreListedAndTheirIconSwitchesAndSavesThem() {
        // Rows go straight into the listener table for both MACs, so the screen must filter and
        // list only MAC_A's.
        DBOpenHelper helper = new DBOpenHelper(app);
        for (String mac : new String[]{MAC_A, MAC_B}) {
            ContentValues values = new ContentValues();
            values.put("mac", mac);
            values.put("name", "开门" + mac);
            values.put("listener_data", "AA01");
            values.put("send_data", "BB02");
            values.put("listener_state", "LISTENER_STATE_OPEN");
            helper.getWritableDatabase().insert(DBOpenHelper.TABLE_CMD_LISTENER, null, values);
        }
        helper.close();
        // Started directly with a device extra, without signing in or a cloud link.
        ShowDemoActivity demo = start(ShowDemoActivity.class, new Intent(app, ShowDemoActivity.class)
                .putExtra("device", new DeviceInfoCache("", "门锁", "888888", MAC_A, "TYPE_DEFAULT")));
        demo.findViewById(R.id.iv_tc).performClick();
        ListView listeners = (ListView) startedFrom(demo, ControlDeviceActivity.class).findViewById(R.id.lvCmdListener);
        assertEquals(1, listeners.getAdapter().getCount());
        View row = listeners.getAdapter().getView(0, null, listeners);
        assertEquals("开门" + MAC_A, text(row, R.id.tvName));
        assertEquals(app.getString(R.string.jianting) + "AA01", text(row, R.id.tvListener));
        ImageView icon = (ImageView) row.findViewById(R.id.imgState);
        assertEquals(R.drawable.define_open, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // After the click the row is rebound through getView, reusing the same view, to read the
        // new drawable; the stored state must then read LISTENER_STATE_CLOSE.
        icon.performClick();
        icon = (ImageView) listeners.getAdapter().getView(0, row, listeners).findViewById(R.id.imgState);
        assertEquals(R.drawable.define_close, shadowOf(icon.getDrawable()).getCreatedFromResId());
        CmdListenerInfoDao dao = new CmdListenerInfoDao(app);
        assertEquals("LISTENER_STATE_CLOSE", dao.queryByMac(MAC_A).get(0).getListenerState());
        dao.closeDb();
    }

    @Test
    public void repeatedSendTestSendsUntilTheCountResumesAfterAPausedTickResetsRefusesAnEmptyCountAndEndsWithItsScreen() throws Exception {
        ShowDemoActivity demo = openDemo();
        demo.findViewById(R.id.bt_ceshi).performClick();
        // OK with an empty count must keep the dialog open and start no activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(demo).getNextStartedActivity());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_mac)).setText("1");
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        // A count of 1 opens TestDevice, which sends once and reports success in a toast.
        TestDevice test = startedFrom(demo, TestDevice.class);
        RecyclerView rows = (RecyclerView) test.findViewById(R.id.rlv_test);
        waitForToast("成功");
        assertEquals("1", text(test.getWindow().getDecorView(), R.id.NowCount));
        assertEquals(1, rows.getAdapter().getItemCount());
        test.findViewById(R.id.Btn_stop).performClick();
        assertEquals("开始", text(test.getWindow().getDecorView(), R.id.Btn_stop));
        // Reset while paused clears both the counter and the rows.
        test.findViewById(R.id.Btn_reset).performClick();
        assertEquals("0", text(test.getWindow().getDecorView(), R.id.NowCount));
        assertEquals(0, rows.getAdapter().getItemCount());
        // The counter must still read 0 afterwards, so a tick that comes while paused sends
        // nothing.
        Thread.sleep(12000); // a tick passes while paused
        settle();
        assertEquals("0", text(test.getWindow().getDecorView(), R.id.NowCount));
        test.findViewById(R.id.Btn_stop).performClick();
        assertEquals("暂停", text(test.getWindow().getDecorView(), R.id.Btn_stop));
        waitFor("the send after resuming", () -> "1".equals(text(test.getWindow().getDecorView(), R.id.NowCount)));
        assertEquals(1, rows.getAdapter().getItemCount());
        // Two pipe requests in total: one before the pause and one after resuming, because reset
        // started the count from 0 again.
        assertEquals(2, cloud.requests().stream().filter("pipe"::equals).count());
        destroy(test);
        // Closing the screen must also end its send loop; the wait passes once no thread has a
        // stack frame in any of TestDevice's nested or anonymous classes.
        waitFor("the send loop to end", () -> Thread.getAllStackTraces().values().stream().noneMatch(stack ->
                Arrays.stream(stack).anyMatch(frame -> frame.getClassName().startsWith(TestDevice.class.getName() + "$"))));
    }

    @Test
    public void logAndDeviceCounterRowsShowTheirEntries() {
        View log = new LogAdapter(Collections.singletonList(new LogInfoCache("开门", "成功", "2026-12-16 10:00:00")), app).getView(0, null, null);
        // The log row's three texts are checked joined together in order.
        assertEquals("开门成功2026-12-16 10:00:00", text(log, R.id.tvLogName) + text(log, R.id.tvLogState) + text(log, R.id.tvLogTime));
        DeviceInfoCache device = new DeviceInfoCache("", "门锁", "888888", MAC_A, "TYPE_DEFAULT");
        device.setOnLine(3);
        device.setSendCount(5);
        device.setReturnCount(4);
        View row = new AllDeviceAdapter(Collections.singletonList(device), app).getView(0, null, null);
        // setOnLine(3) must show the label 未激活, and the send and return counts must appear as 5
        // and 4.
        assertEquals(MAC_A + "未激活54", text(row, R.id.tvMac) + text(row, R.id.tvState) + text(row, R.id.tvSend) + text(row, R.id.tvReturn));
    }
}

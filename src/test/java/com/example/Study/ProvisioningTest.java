/*
 * Tests the two ways of putting modules on Wi-Fi: the SmartLink screen and the multicast sConfig
 * screen (UdpClientActivity). joinWifi gives the phone a connected network named HomeWifi, whose
 * SSID both screens show. The multicast test plays the module: it joins the groups the screen
 * sends to and reads one payload byte from each datagram's length. The tests then check the
 * follow-up cloud calls (subDevice, queryDeviceState) and how the list adds the devices. Other
 * tests cover refusals, stopping, closing and a failed send.
 */
package com.example.Study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.gicisky.HLKdoorlock.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

public class ProvisioningTest extends CloudTestBase {

    private void joinWifi() {
        // The connection info needs both the SSID and a COMPLETED supplicant state, and Wi-Fi is
        // enabled, so the screens treat the phone as joined.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeWifi");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void smartLinkConfiguresTheModulesThenTheListFindsAndAddsThem() {
        joinWifi();
        // Fine location is granted so that the SSID can be read; the second test shows the toast
        // given when it is denied.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceListActivity list = signIn();
        menu(list, R.id.tvModeTwo);
        SmartLinkActivity smartLink = startedFrom(list, SmartLinkActivity.class);
        assertEquals("HomeWifi", text(smartLink, R.id.tvSSID));
        EditText pwd = (EditText) smartLink.findViewById(R.id.edPwd);
        ((CheckBox) smartLink.findViewById(R.id.cbDisplayPassword)).setChecked(true);
        // The checkbox switches the password field between the visible-password and the password
        // input types, in both directions.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType());
        ((CheckBox) smartLink.findViewById(R.id.cbDisplayPassword)).setChecked(false);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType());
        pwd.setText("secret");
        smartLink.findViewById(R.id.tvConfig).performClick();
        waitForToast("配置成功！！");
        // Confirming the success dialog finishes SmartLinkActivity. The list then finds MAC_A and
        // MAC_B, toasts each one and shows MAC_A as device_weijihuo.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertTrue(smartLink.isFinishing());
        waitForToast("找到新设备：" + MAC_A);
        waitForToast("找到新设备：" + MAC_B);
        assertEquals(app.getString(R.string.device_weijihuo), state(list, MAC_A));
        // After five more seconds no dialog that still reads "正在搜索..." is showing, so the search
        // dialog has been closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.tvLoading) != null
                && "正在搜索...".equals(((TextView) d.findViewById(R.id.tvLoading)).getText().toString())));
    }

    @Test
    public void deniedLocationUnansweredRunStopAndClosingEachEndAsTheScreenSays() {
        joinWifi();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        SmartLinkActivity smartLink = start(SmartLinkActivity.class, null);
        ShadowActivity.PermissionsRequest request = shadowOf(smartLink).getLastRequestedPermission();
        // The recorded permission request is answered as denied, which triggers the toast about
        // the missing SSID.
        smartLink.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("权限被拒绝，9.0系统无法获取SSID", ShadowToast.getTextOfLatestToast());
        // Both devices are offline, so a run finds nothing and can only end by its own limit.
        cloud.setOnline(MAC_A, false);
        cloud.setOnline(MAC_B, false);
        smartLink.findViewById(R.id.tvConfig).performClick();
        settle();
        // Within 61 seconds of looper time the run ends by itself with the end toast and turns the
        // button back on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitForToast("配置结束！");
        assertTrue(smartLink.findViewById(R.id.tvConfig).isEnabled());
        smartLink.findViewById(R.id.tvConfig).performClick();
        // After Stop, another 61 seconds pass with "Stop！" still the latest toast, so a stopped
        // run does not later post its end toast.
        smartLink.findViewById(R.id.tvStop).performClick();
        assertEquals("Stop！", ShadowToast.getTextOfLatestToast());
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        settle();
        assertEquals("Stop！", ShadowToast.getTextOfLatestToast());
        smartLink.findViewById(R.id.tvConfig).performClick();
        // Destroying the activity during a run likewise leaves "Stop！" as the latest toast after
        // 61 seconds.
        destroy(smartLink);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        settle();
        assertEquals("Stop！", ShadowToast.getTextOfLatestToast());
    }

    /** The test JVM's network namespace (.ci/netns/bin/java) loses or gets back its one IPv4 address. */
    private void hostAddress(boolean present) throws Exception {
        // Adding the address also adds the multicast route and a default route through v0.
        // Removing it deletes only the address.
        String command = present ? "ip addr add 10.9.0.2/24 dev v0 && ip route add 224.0.0.0/4 dev v0 && ip route add default dev v0"
                : "ip addr del 10.9.0.2/24 dev v0";
        // Exit status 0 is asserted, so a failed ip command stops the test at once.
        assertEquals(0, new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor());
    }

    @Test
    public void sConfigMulticastsSubscribesAndPollsUntilOnlineThenTheListAddsTheDevice() throws Exception {
        joinWifi();
        DeviceListActivity list = signIn();
        list.findViewById(R.id.img_top_right_edit).performClick();
        UdpClientActivity sConfig = startedFrom(list, UdpClientActivity.class);
        assertEquals("HomeWifi", text(sConfig, R.id.tvSSID));
        type(sConfig, R.id.edPwd, "密码");
        type(sConfig, R.id.etMsec, "0");
        type(sConfig, R.id.etMac, MAC_A);
        byte[] payload = new byte[17];
        // All groups are joined before the click, and the five-second timeout turns a missing
        // datagram into a failure instead of a hang.
        try (MulticastSocket module = new MulticastSocket(UdpClientActivity.SCONFIG_PORT)) {
            module.setSoTimeout(5000);
            for (int i = 0; i < payload.length; i++) { // the module listens on each byte's group
                String half = i % 4 < 2 ? MAC_A.substring(0, 6) : MAC_A.substring(6);
                long group = UdpClientActivity.ipToLong("225.0.0.0") + i * 16
                        + sConfig.address_to_pack(i % 2 == 0 ? sConfig.even_pack(half) : sConfig.odd_pack(half));
                module.joinGroup(InetAddress.getByName(sConfig.longToIp(group)));
            }
            sConfig.findViewById(R.id.tvConfig).performClick();
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            for (int i = 0; i < payload.length; i++) { // each byte is a datagram's length less 36
                module.receive(packet);
                payload[i] = (byte) (packet.getLength() - 36);
            }
        }
        // "HomeWifi" is 8 UTF-8 bytes and "密码" is 6 (two three-byte characters), so the SSID sits
        // at index 2, its length ends at index 10 and the password starts at index 11.
        assertEquals(1 + 1 + 8 + 1 + 6 + 4, payload[0]); // the length in bytes, then the SSID's, then the password's
        assertEquals("HomeWifi", new String(payload, 2, payload[1], StandardCharsets.UTF_8));
        assertEquals("密码", new String(payload, 11, payload[10], StandardCharsets.UTF_8));
        // After sending, the screen subscribes the MAC and polls its state; 30 seconds of looper
        // time lets a poll find it online and show the end dialog.
        waitFor("the subscription", () -> cloud.requests().contains("subDevice"));
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor("the device online", () -> cloud.requests().contains("queryDeviceState") && ShadowDialog.getLatestDialog().isShowing());
        waitForToast("配置结束");
        assertFalse(ShadowToast.showedToast("Send Error"));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        // Confirming leaves result code 119, and passing that result back to the list makes it
        // show MAC_A online.
        assertEquals(119, shadowOf(sConfig).getResultCode());
        returnResult(list, sConfig);
        waitForState(list, MAC_A, "dot");
    }

    @Test
    public void sConfigRefusesNoWifiEmptyPasswordBadPeriodAndBadMacAndNoAddressTakesAScannedMacAndClosingEndsItsPolling() throws Exception {
        DeviceListActivity list = signIn();
        list.findViewById(R.id.img_top_right_edit).performClick();
        // Without Wi-Fi the first press is refused with a reconnect toast before anything else is
        // checked.
        startedFrom(list, UdpClientActivity.class).findViewById(R.id.tvConfig).performClick();
        assertEquals("请连接有效wifi，重新配置", ShadowToast.getTextOfLatestToast());
        joinWifi();
        list.findViewById(R.id.img_top_right_edit).performClick();
        UdpClientActivity sConfig = startedFrom(list, UdpClientActivity.class);
        sConfig.findViewById(R.id.tvConfig).performClick();
        waitForToast("Input Password");
        type(sConfig, R.id.edPwd, "secret");
        // The period must lie between 0 and 1000, so 1001 is refused.
        type(sConfig, R.id.etMsec, "1001");
        type(sConfig, R.id.etMac, MAC_A);
        sConfig.findViewById(R.id.tvConfig).performClick();
        waitForToast("Send Period should be input 0 ~ 1000");
        type(sConfig, R.id.etMsec, "0");
        // A ten-character MAC is refused; none of the refused runs reached subDevice.
        type(sConfig, R.id.etMac, "cae494a7a2");
        sConfig.findViewById(R.id.tvConfig).performClick();
        waitForToast("Invalid MAC Address");
        settle();
        assertFalse(cloud.requests().contains("subDevice"));
        sConfig.findViewById(R.id.iv_sys).performClick();
        // The scanned code's text after "HLK-LC01&" fills the MAC field.
        scanInto(sConfig, "HLK-LC01&" + MAC_B);
        assertEquals(MAC_B, text(sConfig, R.id.etMac));
        // Stop resets the button text to "开始配置" and enables it again.
        sConfig.findViewById(R.id.tvStop).performClick();
        assertEquals("开始配置", text(sConfig, R.id.tvConfig));
        assertTrue(sConfig.findViewById(R.id.tvConfig).isEnabled());
        cloud.setOnline(MAC_B, false);
        // With the host address removed the send fails with "Send Error". The finally block
        // restores the address even if that wait fails.
        hostAddress(false);
        try {
            sConfig.findViewById(R.id.tvConfig).performClick();
            waitForToast("Send Error");
        } finally {
            hostAddress(true);
        }
        // The subscription and the state polling still go ahead after a failed send; MAC_B is
        // offline, so the polling keeps going.
        waitFor("the subscription", () -> cloud.requests().contains("subDevice"));
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor("the state query", () -> cloud.requests().contains("queryDeviceState"));
        destroy(sConfig);
        long queries = cloud.requests().stream().filter("queryDeviceState"::equals).count();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        settle();
        // The query count is taken after destroy, and it must not grow over ten more seconds, so
        // closing the screen ends its polling.
        assertEquals(queries, cloud.requests().stream().filter("queryDeviceState"::equals).count());
    }
}

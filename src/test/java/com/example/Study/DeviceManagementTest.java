/*
 * Covers the list's device management: adding by typed MAC, adding by scanned code, rename, share
 * as a QR code, delete, the hidden back-end add window and the about screen. The private helpers
 * wrap the shared gestures. longPress opens a row's popup and clicks one of its items.
 * typeInDialog fills the et_mac field of whichever dialog is newest and confirms it. saved reads
 * the local database afresh on each call. Each test checks the visible rows and, where it matters,
 * the database and the cloud's bind list.
 */
package com.example.Study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baozi.Zxing.camera.ShareDeviceActivity;
import com.example.Study.dao.DeviceInfoDao;
import com.example.gicisky.HLKdoorlock.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class DeviceManagementTest extends CloudTestBase {

    private void longPress(DeviceListActivity activity, String mac, int item) {
        ListView list = deviceList(activity);
        // The long-click listener is called directly with the MAC's row index; the item is then
        // clicked in the newest popup window, which is the one this long press just opened.
        list.getOnItemLongClickListener().onItemLongClick(list, null, macs(activity).indexOf(mac), 0);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    private void typeInDialog(String text) {
        // The add, rename and back-end dialogs all reuse the et_mac and bt_confirm ids, so this
        // one helper serves all three.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_mac)).setText(text);
        dialog.findViewById(R.id.bt_confirm).performClick();
    }

    private void scan(DeviceListActivity activity, String text) {
        menu(activity, R.id.tvModeOne);
        scanInto(activity, text);
    }

    private boolean saved(String mac) {
        // A new DAO is opened and closed on each call, so every check reads what is stored at that
        // moment.
        DeviceInfoDao dao = new DeviceInfoDao(app);
        boolean saved = dao.isDeviceExist(mac);
        dao.closeDb();
        return saved;
    }

    @Test
    public void typedMacIsSavedListedSubscribedAndShownUnlessShortOrListed() throws Exception {
        DeviceListActivity activity = signIn();
        activity.findViewById(R.id.img_top_right_Add).performClick();
        // The add dialog opens already filled with MAC_A, so confirming it unchanged adds that
        // device.
        assertEquals(MAC_A, ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_mac)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_confirm).performClick();
        waitForState(activity, MAC_A, "dot");
        assertTrue(saved(MAC_A));
        assertTrue(cloudCall("getBindDeviceList", "user", USER).toString().contains(MAC_A));
        activity.findViewById(R.id.img_top_right_Add).performClick();
        // The same MAC in upper case is refused as a duplicate, so the comparison ignores case.
        typeInDialog(MAC_A.toUpperCase());
        assertEquals("设备已存在", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.img_top_right_Add).performClick();
        // A ten-character MAC is refused with edit_devicemac, and the list keeps its single row.
        typeInDialog("cae494a7a2");
        assertEquals(app.getString(R.string.edit_devicemac), ShadowToast.getTextOfLatestToast());
        assertEquals(1, macs(activity).size());
    }

    @Test
    public void scannedCodeAddsTheDeviceOtherCodesAndSavedMacsAreRefused() throws Exception {
        DeviceListActivity activity = signIn();
        // A code of the form "HLK-LC01&" plus a MAC adds a row. Any other text gets the
        // invalid-code toast, and an already listed MAC gets device_haved.
        scan(activity, "HLK-LC01&A1B2C3D4E5F6");
        waitForState(activity, MAC_B, "dot");
        scan(activity, "hello");
        assertEquals("请扫描有效二维码", ShadowToast.getTextOfLatestToast());
        scan(activity, "HLK-LC01&" + MAC_B);
        assertEquals(app.getString(R.string.device_haved), ShadowToast.getTextOfLatestToast());
        assertEquals(1, macs(activity).size());
    }

    @Test
    public void renameSavesAndShowsTheNameButNotAnEmptyOne() throws Exception {
        DeviceListActivity activity = signInWith(MAC_A);
        longPress(activity, MAC_A, R.id.tvReName);
        // The rename dialog opens with the current name; an empty name is refused with
        // name_not_null.
        assertEquals("门锁", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_mac)).getText().toString());
        typeInDialog("");
        assertEquals(app.getString(R.string.name_not_null), ShadowToast.getTextOfLatestToast());
        longPress(activity, MAC_A, R.id.tvReName);
        typeInDialog("前门");
        ListView list = deviceList(activity);
        // The row view is rebuilt from the adapter, so the new name has to be in the adapter's
        // data and not only in a view.
        assertEquals("前门", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvDeviceName)).getText().toString());
        DeviceInfoDao dao = new DeviceInfoDao(app);
        assertEquals("前门", dao.queryAllDevice().get(0).getName());
        dao.closeDb();
    }

    @Test
    public void shareShowsAQrCodeOfTheTextTheScanAccepts() throws Exception {
        DeviceListActivity activity = signInWith(MAC_A);
        longPress(activity, MAC_A, R.id.tvShare);
        ShareDeviceActivity share = startedFrom(activity, ShareDeviceActivity.class);
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.ivQrCode)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The QR image is read back pixel by pixel and decoded, which shows the shared text has
        // exactly the form that the scan accepts.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals("HLK-LC01&" + MAC_A, new QRCodeReader().decode(image).getText());
    }

    @Test
    public void deleteUnbindsThenDropsTheDeviceAndAFailureKeepsIt() throws Exception {
        DeviceListActivity activity = signInWith(MAC_A, MAC_B);
        longPress(activity, MAC_A, R.id.tvDelete);
        // Confirming a delete unbinds on the cloud first; the row and the database entry go only
        // after that request succeeds.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("A dropped", () -> !macs(activity).contains(MAC_A));
        assertFalse(saved(MAC_A));
        assertFalse(cloudCall("getBindDeviceList", "user", USER).toString().contains(MAC_A));
        // With the cloud user signed out the unbind fails, so MAC_B stays both listed and saved.
        cloud.signOut(USER);
        longPress(activity, MAC_B, R.id.tvDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(app.getString(R.string.qingqiu_error));
        assertTrue(macs(activity).contains(MAC_B));
        assertTrue(saved(MAC_B));
    }

    @Test
    public void fiveTapsOnTheTitleRegisterAMacOnTheBackEndWhichThenShowsNotActivated() throws Exception {
        DeviceListActivity activity = signIn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // a phone's uptime is past 3 s
        // Four taps must not open the window; after two more, exactly one AreaAddWindow is shown,
        // titled for adding a device to the back end.
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.tvTitleName).performClick();
        }
        assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof com.example.Study.view.AreaAddWindow).count());
        activity.findViewById(R.id.tvTitleName).performClick();
        activity.findViewById(R.id.tvTitleName).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("添加设备到后台", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof com.example.Study.view.AreaAddWindow).count());
        typeInDialog("0a0b0c0d0e0f");
        waitForToast("添加设备：0a0b0c0d0e0f，添加成功");
        // Five more taps open the window again; a six-character MAC there is refused with
        // edit_devicemac.
        for (int i = 0; i < 5; i++) {
            activity.findViewById(R.id.tvTitleName).performClick();
        }
        typeInDialog("0a0b0c");
        assertEquals(app.getString(R.string.edit_devicemac), ShadowToast.getTextOfLatestToast());
        // The MAC registered on the back end can then be added through the normal add dialog,
        // where it shows device_weijihuo.
        activity.findViewById(R.id.img_top_right_Add).performClick();
        typeInDialog("0a0b0c0d0e0f");
        waitForState(activity, "0a0b0c0d0e0f", app.getString(R.string.device_weijihuo));
    }

    @Test
    public void aboutUsShowsTheAppNameAndVersion() throws Exception {
        DeviceListActivity activity = signIn();
        // The tvModeThree menu item opens AboutUsActivity with the app name and version.
        menu(activity, R.id.tvModeThree);
        AboutUsActivity about = startedFrom(activity, AboutUsActivity.class);
        assertEquals("HLK门锁\n\n Android版 V1.0", ((TextView) about.findViewById(R.id.tvVersion)).getText().toString());
    }
}

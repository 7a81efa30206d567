/*
 * Opens ModeBindActivity from the list's menu and checks binding and unbinding a pair of MACs on
 * the cloud. It also checks filling a field from a scanned code and refusing bad input before any
 * request is sent. The press helper counts toasts before the click and waits for a new one, so
 * each returned text is the answer to that click.
 */
package com.example.Study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.example.gicisky.HLKdoorlock.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ModeBindActivityTest extends CloudTestBase {

    /**
     * A signed-in list is needed first, because the bind screen is reached through its tvModeBind
     * menu item.
     */
    private ModeBindActivity open() {
        DeviceListActivity list = signIn();
        menu(list, R.id.tvModeBind);
        return startedFrom(list, ModeBindActivity.class);
    }

    /** Fills both fields, presses the button and returns the toast it leads to. */
    private String press(ModeBindActivity bind, String one, String two, int button) {
        ((EditText) bind.findViewById(R.id.edMacOne)).setText(one);
        ((EditText) bind.findViewById(R.id.edMacTwo)).setText(two);
        // Taking the count before the click makes the wait end on this click's toast and not on an
        // earlier one that is still the latest.
        int toasts = ShadowToast.shownToastCount();
        bind.findViewById(button).performClick();
        waitFor("the answer", () -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void typedMacsAreBoundAndUnboundOnTheCloud() {
        ModeBindActivity bind = open();
        ((EditText) bind.findViewById(R.id.edMacOne)).setText(MAC_A);
        ((EditText) bind.findViewById(R.id.edMacTwo)).setText(MAC_B);
        bind.findViewById(R.id.btnBindModel).performClick();
        // The dialog is open while the bind request is pending and is closed once control_ok
        // arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitForToast(app.getString(R.string.control_ok));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The pair unbinds even when listed in the reverse order. Once it is unbound, unbinding it
        // again in bind order fails with control_error.
        assertEquals(app.getString(R.string.control_ok), press(bind, MAC_B, MAC_A, R.id.btnUnBindModel));
        assertEquals(app.getString(R.string.control_error), press(bind, MAC_A, MAC_B, R.id.btnUnBindModel));
    }

    @Test
    public void scannedCodeFillsTheChosenFieldWithTheMacInUpperCase() {
        ModeBindActivity bind = open();
        bind.findViewById(R.id.imgRightTwo).performClick();
        // The field chosen by the last icon tap is filled: a three-part code puts MAC_B, in upper
        // case, into field two. The two-part code leaves field one empty.
        scanInto(bind, MAC_B + "&x&key");
        bind.findViewById(R.id.imgRightOne).performClick();
        scanInto(bind, MAC_A + "&x");
        assertEquals("", ((EditText) bind.findViewById(R.id.edMacOne)).getText().toString());
        assertEquals(MAC_B.toUpperCase(), ((EditText) bind.findViewById(R.id.edMacTwo)).getText().toString());
    }

    @Test
    public void emptyOrEqualFieldsSendNothingAndAnUnknownMacFails() {
        ModeBindActivity bind = open();
        assertEquals(app.getString(R.string.edit_devicemac), press(bind, MAC_A, "", R.id.btnBindModel));
        assertEquals(app.getString(R.string.two_bind_model), press(bind, MAC_A, MAC_A, R.id.btnUnBindModel));
        // Neither the empty field nor two equal MACs sends a relationBind request; an unknown
        // second MAC is sent and fails.
        assertFalse(cloud.requests().contains("relationBind"));
        assertEquals(app.getString(R.string.control_error), press(bind, MAC_A, "001122334455", R.id.btnBindModel));
    }
}

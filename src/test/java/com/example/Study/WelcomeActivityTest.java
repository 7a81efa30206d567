/*
 * Runs WelcomeActivity on its own and checks its timing: it shows the app name and version, opens
 * DeviceListActivity 1.5 seconds after it appears and finishes itself. If it is destroyed before
 * then, it opens nothing. The durations are worked out against the looper's uptime clock, so
 * whatever time passes during setup is subtracted.
 */
package com.example.Study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.example.gicisky.HLKdoorlock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void showsNameAndVersionThenOpensDeviceListAfterOneAndAHalfSeconds() throws Exception {
        // Uptime is recorded before and after setup; these two values bound the start of the
        // 1.5-second delay from both sides.
        long created = SystemClock.uptimeMillis();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        long shown = SystemClock.uptimeMillis();
        assertEquals("HLK门锁\n\n Android版 V1.0", ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());
        Thread.sleep(300);
        // This idles up to 1 ms short of 1.5 seconds after creation, and nothing may have started
        // yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 1499 - SystemClock.uptimeMillis()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // This idles up to 1.5 seconds after setup ends, which is at least 1.5 seconds after
        // creation, so the device list has to have been opened by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(shown + 1500 - SystemClock.uptimeMillis()));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheSplashBeforeItEndsOpensNothing() throws Exception {
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        Thread.sleep(300);
        // The activity is paused, stopped and destroyed before its delay runs out; two seconds
        // then pass, beyond the 1.5-second mark, and still nothing starts.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}

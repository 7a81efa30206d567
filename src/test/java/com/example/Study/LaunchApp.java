/*
 * Starts whichever activity the launcher intent names, waits past the splash, follows it to the
 * device list, opens the link and prints each step to standard output. Nothing is asserted, so the
 * run reports what the screens show rather than passing or failing on it.
 */
package com.example.Study;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.example.gicisky.HLKdoorlock.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The README's start command (not one of the tests): launches the app's launcher activity as
 * Android does, with the cloud and module stand-ins of stubs/ running, and prints what it shows.
 */
public class LaunchApp extends CloudTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        // The class is resolved from the package's launch intent rather than named directly, so
        // this follows whatever launcher activity the manifest declares.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity welcome = start((Class<Activity>) Class.forName(launcher.getComponent().getClassName()), launcher);
        System.out.println("[" + welcome.getClass().getSimpleName() + "] " + ((TextView) welcome.findViewById(R.id.tvVersion)).getText().toString().replace("\n", " "));
        // A real sleep followed by 1500 ms of looper time carries the run past the splash delay,
        // so the list activity has been started.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        DeviceListActivity list = startedFrom(welcome, DeviceListActivity.class);
        System.out.println("[" + list.getClass().getSimpleName() + "] finished splash: " + welcome.isFinishing());
        startLink();
        awaitLinked();
        System.out.println("[toast] " + app.getString(R.string.lianjie_ok) + " shown: " + ShadowToast.showedToast(app.getString(R.string.lianjie_ok)));
        System.out.println("[" + list.getClass().getSimpleName() + "] " + macs(list).size() + " devices");
        for (String mac : macs(list)) {
            // The "dot" label is replaced with the online mark so that the printed state is
            // readable.
            System.out.println("[" + list.getClass().getSimpleName() + "] " + mac + " " + state(list, mac).replace("dot", "● 在线"));
        }
    }
}

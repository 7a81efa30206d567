/*
 * Stand-in for the NoPermission library's PermissionHelper (not served by any registry this
 * project reaches): checks Android runtime permissions, asks for the missing ones and answers
 * through onSuccess, onDenied or onNeverAskAgain.
 */
package ru.alexbykov.nopermission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Chained calls store the permissions and callbacks; run requests all of them when any is missing,
 * else reports success at once, and onRequestPermissionsResult picks a callback from the first
 * refused grant.
 */
public class PermissionHelper {
    private static final int REQUEST_CODE = 0x5A5;
    private final Activity activity;
    private String[] permissions = new String[0];
    private Runnable successListener, deniedListener, neverAskAgainListener;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public PermissionHelper check(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public PermissionHelper onSuccess(Runnable listener) {
        successListener = listener;
        return this;
    }

    public PermissionHelper onDenied(Runnable listener) {
        deniedListener = listener;
        return this;
    }

    public PermissionHelper onNeverAskAgain(Runnable listener) {
        neverAskAgainListener = listener;
        return this;
    }

    public void run() {
        if (Build.VERSION.SDK_INT < 23) {
            call(successListener);
            return;
        }
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(permissions, REQUEST_CODE);
                return;
            }
        }
        call(successListener);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Android shows no rationale once the user ticked "don't ask again".
                call(activity.shouldShowRequestPermissionRationale(permissions[i]) ? deniedListener : neverAskAgainListener);
                return;
            }
        }
        call(successListener);
    }

    private static void call(Runnable listener) {
        if (listener != null) {
            listener.run();
        }
    }
}

package com.example.Study;

import android.content.Context;
import android.content.pm.PackageManager;

public class NetworkUtils {
    /**
     * The versionName of the app's manifest, or "" when it cannot be read.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

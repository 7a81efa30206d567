/*
 * Inflates the welcome layout and fills its version text with the app name, a blank line and the
 * manifest version, which reads "" when the package lookup fails.
 */
package com.example.Study;

import android.os.Bundle;
import android.widget.TextView;

import com.example.gicisky.HLKdoorlock.R;

/**
 * Shows the app name and version.
 */
public class AboutUsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        tvVersion.setText(getString(R.string.app_name) + "\n\n Android版 V" + NetworkUtils.getVersion(this));
    }
}

/*
 * Shows the window_confirm layout as a notice with a single button. setCancelable(false) blocks
 * both the back key and outside touches, so OK is the only way to close it.
 */
package com.example.Study.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.example.gicisky.HLKdoorlock.R;

/**
 * Dialog with a title, a message and one OK button, which closes it and calls the listener.
 */
public class AreaAddWindowHint extends Dialog {
    private String title;
    private String message;
    private PeriodListener listener;

    public interface PeriodListener {
        void refreshListener(String value);
    }

    public AreaAddWindowHint(Context context, int theme, String title, PeriodListener listener, String message) {
        super(context, theme);
        this.title = title;
        this.listener = listener;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_confirm);
        setCancelable(false);
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        ((TextView) findViewById(R.id.tvMessage)).setText(message);
        // The shared layout also has a cancel button; GONE hides it and takes away its space too,
        // leaving OK alone.
        findViewById(R.id.cancel_btn).setVisibility(View.GONE);
        findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The listener gets back the same message that was shown.
                listener.refreshListener(message);
            }
        });
    }
}

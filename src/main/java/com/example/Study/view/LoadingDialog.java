/*
 * Puts the loading_dialog layout into a dialog whose status line can change while it shows. The
 * content view is set in the constructor, so updateStatusText works even before show(). When a
 * listener is given, it is wrapped as the dialog's dismiss listener.
 */
package com.example.Study.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.example.gicisky.HLKdoorlock.R;

/**
 * A spinner with a status text. The listener, if any, hears every dismissal.
 */
public class LoadingDialog extends Dialog {
    private TextView tvLoading;

    public interface dialogdismissListener {
        void onDismiss();
    }

    public LoadingDialog(Context context, int theme) {
        this(context, theme, null);
    }

    public LoadingDialog(Context context, int theme, final dialogdismissListener listener) {
        super(context, theme);
        setContentView(R.layout.loading_dialog);
        tvLoading = (TextView) findViewById(R.id.tvLoading);
        // A Dialog keeps a single dismiss listener: with a null listener none is installed here,
        // and a later setOnDismissListener call replaces this wrapper.
        if (listener != null) {
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    listener.onDismiss();
                }
            });
        }
    }

    public void updateStatusText(String text) {
        tvLoading.setText(text);
    }
}

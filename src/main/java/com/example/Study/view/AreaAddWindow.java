/*
 * Shows the areaadd_dialog layout with the given title and the field prefilled with text, and
 * reports which button closed it. OK passes the trimmed field contents along with the flag fixed
 * at construction, so the caller gets a boolean back unchanged; Cancel passes nothing.
 */
package com.example.Study.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.gicisky.HLKdoorlock.R;

/**
 * Dialog with a title and one text field (prefilled with text). OK hands the text and flag to
 * the listener, Cancel calls cancelListener; both close the dialog.
 */
public class AreaAddWindow extends Dialog {
    private String title;
    private String text;
    private PeriodListener listener;
    /**
     * Returned as given with the OK result; the five-argument constructor sets it to false.
     */
    private boolean flag;

    public interface PeriodListener {
        void refreshListener(String string, boolean flag);

        void cancelListener();
    }

    public AreaAddWindow(Context context, int theme, String title, PeriodListener listener, String text) {
        this(context, theme, title, listener, text, false);
    }

    public AreaAddWindow(Context context, int theme, String title, PeriodListener listener, String text, boolean flag) {
        super(context, theme);
        this.title = title;
        this.listener = listener;
        this.text = text;
        this.flag = flag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.areaadd_dialog);
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        final EditText etMac = (EditText) findViewById(R.id.et_mac);
        etMac.setText(text);
        findViewById(R.id.bt_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the listener runs. Trimming means input made only of
                // spaces arrives as an empty string, and the listener must handle that case.
                dismiss();
                listener.refreshListener(etMac.getText().toString().trim(), flag);
            }
        });
        findViewById(R.id.bt_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Anything typed is thrown away on cancel.
                listener.cancelListener();
            }
        });
    }
}

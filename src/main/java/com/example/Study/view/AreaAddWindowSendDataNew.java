/*
 * Reads a repeat count, using the areaadd_dialog layout with a fixed title and a numbers-only
 * field. OK parses the trimmed text: an empty or unparseable value shows a toast and leaves the
 * dialog open, while a valid one closes the dialog and goes to the listener. Cancel only closes,
 * with no callback.
 */
package com.example.Study.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.gicisky.HLKdoorlock.R;

/**
 * Asks how many times the test sends. OK with a number closes the dialog and hands it to the
 * listener; an empty or non-numeric count is refused and the dialog stays.
 */
public class AreaAddWindowSendDataNew extends Dialog {
    private PeriodListener listener;

    public interface PeriodListener {
        void refreshListener(int count);
    }

    public AreaAddWindowSendDataNew(Context context, int theme, PeriodListener listener) {
        super(context, theme);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.areaadd_dialog);
        ((TextView) findViewById(R.id.tvTitle)).setText("请输入测试次数");
        final EditText etCount = (EditText) findViewById(R.id.et_mac);
        // TYPE_CLASS_NUMBER without the signed flag gives a digit-only keyboard, so a minus sign
        // cannot be typed; a number too large for int still fails when parsed below.
        etCount.setInputType(InputType.TYPE_CLASS_NUMBER);
        findViewById(R.id.bt_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count;
                try {
                    // Example: " 12 " trims to "12" and yields 12; "" or "99999999999" throws
                    // NumberFormatException; "0" is accepted and passed on.
                    count = Integer.parseInt(etCount.getText().toString().trim());
                } catch (NumberFormatException e) {
                    Toast.makeText(getContext(), "请输入有效的测试次数", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog closes only after a successful parse, so the early return above
                // leaves it showing for another try.
                dismiss();
                listener.refreshListener(count);
            }
        });
        findViewById(R.id.bt_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}

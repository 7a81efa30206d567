/*
 * Builds a two-button confirmation dialog on the window_confirm layout with the Dialog style. The
 * Builder setters only store values and return the builder for chaining. create() builds the view
 * and fills in the title, message and both buttons from those values, so setters called after
 * create() change nothing. Each button passes its click to its listener with the dialog and the
 * matching DialogInterface button constant.
 */
package com.example.Study.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.gicisky.HLKdoorlock.R;

/**
 * A confirm dialog with a title, a message and two buttons, made by its Builder.
 */
public class ExitAlertDialog extends Dialog {

    public ExitAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        /**
         * All start as null; an unset title, message or button text shows as empty text.
         */
        private String title, message, positiveText, negativeText;
        private DialogInterface.OnClickListener positiveListener, negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public ExitAlertDialog create() {
            // The theme is always R.style.Dialog; the Builder has no setter for it.
            ExitAlertDialog dialog = new ExitAlertDialog(context, R.style.Dialog);
            dialog.setContentView(R.layout.window_confirm);
            ((TextView) dialog.findViewById(R.id.tvTitle)).setText(title);
            ((TextView) dialog.findViewById(R.id.tvMessage)).setText(message);
            // confirm_btn reports BUTTON_POSITIVE and cancel_btn BUTTON_NEGATIVE, so one listener
            // shared by both can switch on which.
            bindButton(dialog, R.id.confirm_btn, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            bindButton(dialog, R.id.cancel_btn, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        private void bindButton(final ExitAlertDialog dialog, int id, String text, final DialogInterface.OnClickListener listener, final int which) {
            Button button = (Button) dialog.findViewById(id);
            button.setText(text);
            // The click does not dismiss the dialog by itself; the listener must call dismiss on
            // the dialog if it should close.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(dialog, which);
                }
            });
        }
    }
}

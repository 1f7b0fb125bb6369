// Stand-in for iOSDialogs4Android (not served by any registry here): only the members this app calls,
// written for this project.
package com.varunjohn1990.iosdialogs4android;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog with an optional title and message above one button per IOSDialogButton, stacked
 * when multiOptions is on and side by side otherwise. Tapping a button calls the listener with
 * that button (the listener decides whether to dismiss); without a listener it dismisses.
 */
public class IOSDialog {

    private static final int BUTTON_COLOR = Color.rgb(0, 122, 255);
    private static final int CANCEL_TYPE = 2;

    private final Dialog dialog;

    private IOSDialog(Builder builder) {
        Context context = builder.context;
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        if (builder.title != null) {
            TextView title = new TextView(context);
            title.setText(builder.title);
            title.setTextSize(17);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setGravity(Gravity.CENTER);
            root.addView(title);
        }
        if (builder.message != null) {
            TextView message = new TextView(context);
            message.setText(builder.message);
            message.setTextSize(13);
            message.setGravity(Gravity.CENTER);
            message.setPadding(0, padding / 2, 0, padding / 2);
            root.addView(message);
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(builder.multiOptions ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        for (final IOSDialogButton button : builder.buttons) {
            TextView view = new TextView(context);
            view.setText(button.getText());
            view.setTextSize(17);
            view.setTextColor(BUTTON_COLOR);
            view.setGravity(Gravity.CENTER);
            view.setTypeface(button.isBold() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            view.setPadding(0, padding / 2, 0, padding / 2);
            view.setClickable(true);
            view.setOnClickListener(v -> {
                if (builder.listener != null) {
                    builder.listener.onClick(IOSDialog.this, button);
                } else {
                    dismiss();
                }
            });
            LinearLayout.LayoutParams params = builder.multiOptions
                    ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            if (button.getType() == CANCEL_TYPE && builder.multiOptions) {
                params.topMargin = padding / 2;
            }
            buttons.addView(view, params);
        }
        root.addView(buttons);
        dialog.setContentView(root);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {

        private final Context context;
        private String title;
        private String message;
        private boolean multiOptions;
        private IOSDialogMultiOptionsListeners listener;
        private final List<IOSDialogButton> buttons = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder multiOptions(boolean multiOptions) {
            this.multiOptions = multiOptions;
            return this;
        }

        public Builder multiOptionsListeners(IOSDialogMultiOptionsListeners listener) {
            this.listener = listener;
            return this;
        }

        public Builder iosDialogButtonList(List<IOSDialogButton> buttons) {
            this.buttons.clear();
            this.buttons.addAll(buttons);
            return this;
        }

        public IOSDialog build() {
            return new IOSDialog(this);
        }
    }
}

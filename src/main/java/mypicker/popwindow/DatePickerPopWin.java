/*
 * Bottom-of-screen date picker built entirely in code as a PopupWindow. The Builder collects
 * labels, sizes, colours, a year range, the wheel order and a starting "yyyy-MM-dd" date. build()
 * passes the Builder to the private constructor, which makes three NumberPickers and the two
 * buttons and keeps the Builder so confirm can reach the listener. Confirm reads the wheels, caps
 * the day at the month's length, reports year, 1-based month, day and a zero-padded string, then
 * dismisses; cancel only dismisses. showPopWin anchors the popup to the activity's decor view.
 */
package mypicker.popwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import java.util.Calendar;
import java.util.Locale;

/**
 * A date picker that pops up from the bottom of the screen: day, month and year wheels with a
 * cancel and a confirm button. The listener gets the month counted from 1.
 */
public class DatePickerPopWin extends PopupWindow {

    public interface OnDatePickedListener {
        void onDatePickCompleted(int year, int month, int day, String dateDesc);
    }

    public static class Builder {
        private Context context;
        private OnDatePickedListener listener;
        private String textConfirm = "Confirmer";
        private String textCancel = "Annuler";
        private int btnTextSize = 16;
        private int viewTextSize = 25;
        private int colorCancel = Color.GRAY;
        private int colorConfirm = Color.BLUE;
        private int minYear = 1900;
        /**
         * Evaluated once, when the Builder is created: the year after the current one.
         */
        private int maxYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        private boolean showDayMonthYear;
        /**
         * Null or a string in another form leaves the wheels at the current year, clamped, with
         * month 1 and day 1.
         */
        private String dateChose;

        public Builder(Context context, OnDatePickedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder textConfirm(String textConfirm) {
            this.textConfirm = textConfirm;
            return this;
        }

        public Builder textCancel(String textCancel) {
            this.textCancel = textCancel;
            return this;
        }

        public Builder btnTextSize(int btnTextSize) {
            this.btnTextSize = btnTextSize;
            return this;
        }

        public Builder viewTextSize(int viewTextSize) {
            this.viewTextSize = viewTextSize;
            return this;
        }

        public Builder colorCancel(int colorCancel) {
            this.colorCancel = colorCancel;
            return this;
        }

        public Builder colorConfirm(int colorConfirm) {
            this.colorConfirm = colorConfirm;
            return this;
        }

        public Builder minYear(int minYear) {
            this.minYear = minYear;
            return this;
        }

        public Builder maxYear(int maxYear) {
            this.maxYear = maxYear;
            return this;
        }

        public Builder showDayMonthYear(boolean showDayMonthYear) {
            this.showDayMonthYear = showDayMonthYear;
            return this;
        }

        /** The date shown at first, as "yyyy-MM-dd". */
        public Builder dateChose(String dateChose) {
            this.dateChose = dateChose;
            return this;
        }

        public DatePickerPopWin build() {
            return new DatePickerPopWin(this);
        }
    }

    private final Builder builder;
    private final NumberPicker dayPicker, monthPicker, yearPicker;

    private DatePickerPopWin(Builder b) {
        super(b.context);
        // Assigned before button() is called below, because button() reads btnTextSize through
        // this field.
        builder = b;
        Context context = b.context;
        // Clamps the current year into [minYear, maxYear]: with the current year 2025, minYear
        // 1900 and maxYear 2000, the wheel starts at 2000.
        int year = Math.max(b.minYear, Math.min(b.maxYear, Calendar.getInstance().get(Calendar.YEAR)));
        int month = 1, day = 1;
        // Accepts one- or two-digit month and day, for example "2024-2-30"; the parts are not
        // checked against a calendar here.
        if (b.dateChose != null && b.dateChose.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            String[] parts = b.dateChose.split("-");
            year = Integer.parseInt(parts[0]);
            month = Integer.parseInt(parts[1]);
            day = Integer.parseInt(parts[2]);
        }
        yearPicker = picker(context, b.minYear, b.maxYear, year);
        monthPicker = picker(context, 1, 12, month);
        // The day wheel always runs 1..31 whatever month is shown; a day too large for the month
        // is cut down only on confirm.
        dayPicker = picker(context, 1, 31, day);

        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        // true gives day, month, year from left to right; false gives year, month, day.
        if (b.showDayMonthYear) {
            wheels.addView(dayPicker, weight());
            wheels.addView(monthPicker, weight());
            wheels.addView(yearPicker, weight());
        } else {
            wheels.addView(yearPicker, weight());
            wheels.addView(monthPicker, weight());
            wheels.addView(dayPicker, weight());
        }

        Button cancel = button(context, b.textCancel, b.colorCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button confirm = button(context, b.textConfirm, b.colorConfirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int y = yearPicker.getValue(), m = monthPicker.getValue();
                Calendar calendar = Calendar.getInstance();
                // Calendar months count from 0, so the wheel's 1-based month is lowered by one.
                calendar.set(y, m - 1, 1);
                // Caps the day at the month's real length: the wheels at 2023, 2, 31 give February
                // 2023 with a maximum of 28, so d is 28.
                int d = Math.min(dayPicker.getValue(), calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                if (builder.listener != null) {
                    // Locale.ROOT keeps ASCII digits in the string; 2024, 3, 5 becomes
                    // "2024-03-05".
                    builder.listener.onDatePickCompleted(y, m, d, String.format(Locale.ROOT, "%04d-%02d-%02d", y, m, d));
                }
                // Dismisses whether or not a listener was set.
                dismiss();
            }
        });
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(cancel, weight());
        buttons.addView(confirm, weight());

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        // The buttons row is added first, so it sits above the wheels.
        content.addView(buttons);
        content.addView(wheels);
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    private static NumberPicker picker(Context context, int min, int max, int value) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // Clamps the start value into the wheel's range, so a parsed month of 14 shows as 12 and a
        // day of 0 shows as 1.
        picker.setValue(Math.max(min, Math.min(max, value)));
        return picker;
    }

    private Button button(Context context, String text, int color) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextSize(builder.btnTextSize);
        button.setTextColor(color);
        return button;
    }

    private static LinearLayout.LayoutParams weight() {
        // Width 0 with weight 1 gives every child of the row an equal share of its width.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    public void showPopWin(Activity activity) {
        // Gravity.BOTTOM with zero offsets puts the popup, full width, along the bottom edge of
        // the activity's window.
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }
}

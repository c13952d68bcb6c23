/*
 * Stacks a title, a tip and a row of two non-focusable edits that split the width evenly. Tapping
 * an edit opens a date dialog or a 24-hour time dialog set to the current moment, and the choice
 * is written back as zero-padded text. getResult joins the two texts and appends the device's
 * current UTC offset. setResults and setResult do nothing, so the field has no preset value.
 */
package com.syvitia.crm.module.ticket.dynamicform;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A date and time field of the form ("datetime"): a tap on the date or the time opens its picker.
 * The value is "yyyy-MM-dd HH:mm (GMT+hh:mm)", the player's time zone in brackets.
 */
public class DynamicFormDateTimePicker extends LinearLayout implements DynamicFormView, View.OnClickListener {

    private TextView titleView;
    private TextView tipView;
    private EditText dateEdit;
    private EditText timeEdit;

    public DynamicFormDateTimePicker(Context context) {
        super(context);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextColor(Color.GRAY);
        addView(titleView);
        tipView = new TextView(context);
        tipView.setTextColor(Color.GRAY);
        addView(tipView);
        LinearLayout row = new LinearLayout(context);
        dateEdit = createPickerField(context, row);
        timeEdit = createPickerField(context, row);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private EditText createPickerField(Context context, LinearLayout row) {
        EditText edit = new EditText(context);
        // Not focusable, so a tap does not bring up the keyboard and the text comes only from the
        // pickers.
        edit.setFocusable(false);
        edit.setOnClickListener(this);
        // Width 0 with weight 1 gives the date and the time half of the row each.
        row.addView(edit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return edit;
    }

    @Override
    public void onClick(View v) {
        // Both dialogs open at the current date or time.
        Calendar now = Calendar.getInstance();
        if (v == dateEdit) {
            new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // DatePicker months count from 0, hence month + 1; for example month 0 and day
                    // 5 end the text as "-01-05".
                    dateEdit.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
                }
            }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
        } else if (v == timeEdit) {
            new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Locale.US keeps the digits ASCII whatever the device language.
                    timeEdit.setText(String.format(Locale.US, "%02d:%02d", hourOfDay, minute));
                }
            }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
        }
    }

    @Override
    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void setHintResult(String hint) {
        // An empty hint hides the tip, while a non-empty one only sets its text.
        if (TextUtils.isEmpty(hint)) {
            tipView.setVisibility(GONE);
        } else {
            tipView.setText(hint);
        }
    }

    @Override
    public void setResults(List<String> results) {
    }

    @Override
    public void setResult(String result) {
    }

    /**
     * "" until a date or a time is picked.
     */
    @Override
    public String getResult() {
        // If only one half has been picked, the result holds just that half, because trimming
        // removes the joining space.
        String value = (dateEdit.getText() + " " + timeEdit.getText()).trim();
        if (value.length() == 0) {
            return "";
        }
        // getOffset includes daylight saving at the current moment. For example, -330 minutes
        // gives the sign "-", 330 / 60 = 5 and 330 % 60 = 30, so the suffix is "(GMT-05:30)".
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format(Locale.US, "%s (GMT%s%02d:%02d)", value, offsetMinutes < 0 ? "-" : "+",
                Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);
    }

    @Override
    public void setFilterRequired(boolean required) {
        if (required) {
            // The star is appended to the current title text, so setTitle must come first or it
            // would replace the star.
            titleView.append(" *");
        }
    }

    @Override
    public void setFilterEmail(boolean email) {
    }

    @Override
    public void setFilterPhone(boolean phone) {
    }

    @Override
    public void setFilterImage(boolean image) {
    }
}

/*
 * A text view that opens a date dialog when tapped, shows the picked date as yyyy-MM-dd and passes
 * it to an optional listener as seconds since the Unix epoch. Each constructor routes through
 * setAttributes to attach the click handler. setToday feeds today's date through the same
 * onDateSet path, so the text and the listener behave as if the user had picked it.
 */
package com.echo.geotag.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.widget.AppCompatTextView;

import com.echo.geotag.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateDisplayPicker extends AppCompatTextView implements DatePickerDialog.OnDateSetListener {

    private Context _context;
    private onChangeInterface onChangeListener = null;

    public interface onChangeInterface{
        void dateChanged(Long timestamp);
    }

    public DateDisplayPicker(Context context) {
        super(context);
        _context = context;
        setAttributes();
    }

    public DateDisplayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        setAttributes();
    }

    public DateDisplayPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _context = context;
        setAttributes();
    }

    private void setAttributes() {

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DateDisplayPicker.this.showDateDialog();
            }
        });

    }

    /**
     * The dialog always starts on today's date rather than on the date already displayed.
     */
    private void showDateDialog() {

        Calendar calendar = Calendar.getInstance();

        DatePickerDialog datePickerDialog = new DatePickerDialog(_context, R.style.DatePickerDialogTheme, this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();

    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

        Calendar calendar = Calendar.getInstance();
        // set keeps the time of day captured by getInstance, so the timestamp carries the current
        // hour, minute and second. The month is zero-based, as the dialog supplies it.
        calendar.set(year, month, day);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        DateDisplayPicker.this.setText(sdf.format(calendar.getTime()));

        if (onChangeListener != null) {

            // Integer division drops the milliseconds, so 1,700,000,999 ms becomes 1,700,000 s.
            onChangeListener.dateChanged((calendar.getTimeInMillis()/1000));
        }
    }

    public void setToday() {

        Calendar calendar = Calendar.getInstance();
        this.onDateSet(null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

    }

    /**
     * Passing null stops notifications; setting a listener does not report a date already shown.
     */
    public void setOnChangeListener(onChangeInterface onChangeListener) {

        this.onChangeListener = onChangeListener;
    }

}

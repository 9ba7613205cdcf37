package io.tornebex.tornebex.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

/**
 * Class for a date picker dialog fragment. Makes some modifications to android's DialogFragment
 * to ensure the month will be shown within a spinner, instead of a calendar view, similar to android's own
 * DatePicker
 */
public class DatePickerFragment extends DialogFragment {
    private int year;
    private int month;
    private int day;
    private long maxDate;
    public static final String YEAR = "year";
    public static final String MONTH = "month";
    public static final String DAY = "day";
    public static final String MAX_DATE = "maxDate";

    DatePickerDialog.OnDateSetListener onDateSet;

    public DatePickerFragment() {}

    /**
     * Sets the listener to be executed when the date's set
     */
    public void setCallBack(DatePickerDialog.OnDateSetListener onDate) {
        onDateSet = onDate;
    }

    /**
     * Creates a new instance with default date
     */
    public static DatePickerFragment newInstance(int year, int month, int day) {
        DatePickerFragment frag = new DatePickerFragment();
        Bundle bdl = new Bundle();
        bdl.putInt(YEAR, year);
        // The month is 0-based, as DatePickerDialog expects: January is 0.
        bdl.putInt(MONTH, month);
        bdl.putInt(DAY, day);
        frag.setArguments(bdl);
        return frag;
    }

    /**
     * Caches the values when the arguments are set, so onCreateDialog reads the fields. Missing
     * keys read as 0, and newInstance never sets MAX_DATE, so maxDate stays 0 there.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        year = args.getInt(YEAR);
        month = args.getInt(MONTH);
        day = args.getInt(DAY);
        maxDate = args.getLong(MAX_DATE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), onDateSet, year, month, day);
        // 0 means no upper bound; otherwise maxDate is epoch milliseconds.
        if(maxDate != 0) {
            DatePicker datePicker = dialog.getDatePicker();
            datePicker.setCalendarViewShown(false);
            datePicker.setSpinnersShown(true);
            datePicker.setMaxDate(maxDate);
        }

        // Spinner mode applies whether or not a max date is set.
        dialog.getDatePicker().setCalendarViewShown(false);
        dialog.getDatePicker().setSpinnersShown(true);
        return dialog;
    }
}

/*
 * Lets the user pick hours up to 12 and minutes in 5-minute steps with two NumberPickers, and
 * passes both to an OnTimeSetListener on Done. The minute picker moves over step indexes whose
 * labels are zero-padded minute strings. The starting values come from the arguments bundle, and
 * the starting minute is turned into an index by looking up its formatted label.
 */
package io.tornebex.tornebex.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.NumberPicker;

import io.tornebex.tornebex.R;

import java.util.ArrayList;
import java.util.List;

public class HourMinPickerDialogFragment extends DialogFragment {
    private OnTimeSetListener mTimeSetCallback;
    /**
     * Sets both the number of minute slots and how a selected index is turned back into minutes.
     */
    private static final int INTERVAL_MINUTES = 5;

    public static final int DEFAULT_HOUR = 1;
    public static final int DEFAULT_MINUTE = 0;

    private static final String INIT_HOUR = "move-hour";
    private static final String INIT_MINUTE = "move-minute";

    public static HourMinPickerDialogFragment newInstance(int hours, int minutes) {
        HourMinPickerDialogFragment frag = new HourMinPickerDialogFragment();
        Bundle bdl = new Bundle();
        bdl.putInt(INIT_HOUR, hours);
        bdl.putInt(INIT_MINUTE, minutes);

        frag.setArguments(bdl);
        return frag;
    }

    public void setCallBack(OnTimeSetListener listener) {
        mTimeSetCallback = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_relative_time, null);

        final NumberPicker pickerHour = (NumberPicker) view.findViewById(R.id.numpicker_hour);
        final NumberPicker pickerMin = (NumberPicker) view.findViewById(R.id.numpicker_minutes);
        Bundle args = getArguments();

        pickerHour.setMaxValue(12);
        // 60 / 5 - 1 = 11, so the minute indexes run from 0 to 11: twelve slots matching the
        // twelve labels built below.
        pickerMin.setMaxValue((60 / INTERVAL_MINUTES) - 1);

        List<String> minValues = new ArrayList<>();
        // Builds the labels "00", "05", ..., "55"; label i stands for i * 5 minutes.
        for (int i = 0; i < 60; i += INTERVAL_MINUTES) {
            minValues.add(formatMinutes(i));
        }
        pickerMin.setDisplayedValues(minValues.toArray(new String[0]));

        // DEFAULT_HOUR and DEFAULT_MINUTE apply only when the bundle lacks these keys.
        int initMinutes = args.getInt(INIT_MINUTE, DEFAULT_MINUTE);
        pickerHour.setValue(args.getInt(INIT_HOUR, DEFAULT_HOUR));
        // Looks up the starting minute by its formatted label; for example, 15 becomes "15", which
        // is index 3.
        pickerMin.setValue(minValues.indexOf(formatMinutes(initMinutes)));

        alertDialogBuilder.setTitle(getString(R.string.dialog_set_time));

        alertDialogBuilder.setView(view);

        alertDialogBuilder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mTimeSetCallback != null) {
                    // Turns the selected index back into minutes; for example, index 3 gives 3 * 5
                    // = 15.
                    mTimeSetCallback.onTimeSet(pickerHour.getValue(), pickerMin.getValue() * INTERVAL_MINUTES);
                }
            }
        });

        return alertDialogBuilder.create();

    }

    /**
     * Pads to two digits so the labels and the lookup strings match; for example, 5 becomes "05".
     */
    public String formatMinutes(int min) {
        return String.format("%02d", min);
    }

    public interface OnTimeSetListener {
        public void onTimeSet(int hours, int minutes);
    }
}

package io.tornebex.tornebex.dialogs;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * For picking time andcalls back time user picked in 24-hour format
 */
public class TimePickerFragment extends DialogFragment {
    private static final String HOURS = "hours";
    private static final String MINUTES = "minutes";

    /**
     * Kept only in memory and not in the arguments, so it is unset after the fragment is
     * recreated.
     */
    TimePickerDialog.OnTimeSetListener onTimeSet;

    /**
     * Creates a new instance of the dialog with initial hours and minutes of the time to display
     */
    public static TimePickerFragment newInstance(int hours, int minutes){
        TimePickerFragment frag = new TimePickerFragment();
        Bundle bdl = new Bundle();
        // TimePickerDialog expects hours 0-23 and minutes 0-59.
        bdl.putInt(HOURS, hours);
        bdl.putInt(MINUTES, minutes);
        frag.setArguments(bdl);

        return frag;
    }

    /**
     * Used to set a callback method when the user finishes picking the time
     */
    public void setCallBack(TimePickerDialog.OnTimeSetListener onTime){
        onTimeSet = onTime;
    }

    @Override
    @NonNull public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the instance values as the initial time, 0 if missing
        Bundle args = getArguments();
        // newInstance always stores both keys, so the 0 default applies only when arguments were
        // set some other way.
        int hour = args.getInt(HOURS, 0);
        int minute = args.getInt(MINUTES, 0);

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), onTimeSet, hour, minute, false);
    }
}

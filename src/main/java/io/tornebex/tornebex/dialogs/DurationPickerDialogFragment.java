/*
 * Lets the user pick a duration from a fixed set of minute values in a NumberPicker and, on Done,
 * passes the chosen minutes to an OnTimeSetListener. The starting minutes come from the arguments
 * bundle. The picker moves over indexes into the value array, while its displayed labels read "N
 * mins".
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

import java.util.Arrays;

public class DurationPickerDialogFragment extends DialogFragment {


    private OnTimeSetListener mTimeSetCallback;

    public static final String MINUTES = "minutes";

    public static DurationPickerDialogFragment newInstance(int min) {
        DurationPickerDialogFragment frag = new DurationPickerDialogFragment();
        Bundle bdl = new Bundle();
        bdl.putInt(MINUTES, min);
        frag.setArguments(bdl);
        return frag;
    }

    /**
     * The listener is kept only in this field and is read when Done is pressed.
     */
    public void setCallBack(OnTimeSetListener listener) {
        mTimeSetCallback = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_duration_picker, null);

        final NumberPicker pickerMin = (NumberPicker) view.findViewById(R.id.numpicker_minutes);

        // The picker's values are indexes 0 to 5 into this array, and both the labels and the
        // reported minutes come from it. For example, choosing "30 mins" is index 3, and
        // minutesValues[3] = 30 is reported.
        final Integer[] minutesValues = {5, 10, 15, 30, 45, 60};

        pickerMin.setMinValue(0);
        pickerMin.setMaxValue(minutesValues.length - 1);

        // Defaults to 0 when the argument is missing.
        int minutes = getArguments().getInt(MINUTES,0);

        // Arrays.asList on an Integer[] gives a List<Integer>, so the boxed minutes compare by
        // value; for example, 45 maps to index 4.
        pickerMin.setValue(Arrays.asList(minutesValues).indexOf(minutes));

        String[] minutesLabel = new String[minutesValues.length];
        for (int i = 0; i < minutesValues.length; i++) {
            minutesLabel[i] = minutesValues[i].toString() + " mins";
        }

        // NumberPicker needs the displayed-values array to cover max minus min plus 1 entries,
        // which is 6 here and matches minutesValues.length.
        pickerMin.setDisplayedValues(minutesLabel);

        alertDialogBuilder.setTitle(getString(R.string.dialog_set_time));

        alertDialogBuilder.setView(view);

        alertDialogBuilder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener set, Done only closes the dialog.
                if (mTimeSetCallback != null) {
                    mTimeSetCallback.onTimeSet(minutesValues[pickerMin.getValue()]);
                }
            }
        });

        return alertDialogBuilder.create();

    }

    public interface OnTimeSetListener {
        void onTimeSet(int minutes);
    }
}

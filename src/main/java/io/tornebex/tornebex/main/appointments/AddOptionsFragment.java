/*
 * Shows a dialog with no title that fills the screen and offers three choices: add an appointment
 * or walk-in, add blocked time, or cancel. The tapped choice is reported as an int code to the
 * listener given through setCallBack. newInstance stores the appointment type in the arguments,
 * and onCreateView reads it back to choose the label of the first choice.
 */
package io.tornebex.tornebex.main.appointments;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.utils.LogUtil;

public class AddOptionsFragment extends DialogFragment {
    /**
     * These option codes are what onOptionsSelected receives, and onCreateView binds each one to a
     * single view.
     */
    public static final int ADD_APPOINTMENT = 1;
    public static final int ADD_BLOCKED_TIME = 2;
    public static final int CANCELLED = 3;

    public static final String APPOINTMENT_TYPE = "appointment-type";
    /**
     * The listener is kept only in this field, not in the arguments, so a recreated instance has
     * no listener and ignores clicks until setCallBack is called again.
     */
    private OnOptionsSelectedListener mCallBack;

    public static AddOptionsFragment newInstance(String appointmentType) {
        AddOptionsFragment frag = new AddOptionsFragment();
        Bundle bdl = new Bundle();
        bdl.putString(APPOINTMENT_TYPE, appointmentType);
        frag.setArguments(bdl);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog gets its content, so it is done
        // right after the dialog is built.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void setCallBack(OnOptionsSelectedListener listener) {
        this.mCallBack = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_options, container, false);
        // With a transparent window background, only the inflated layout's own background shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView tvAddAppt = (TextView) view.findViewById(R.id.options_add_appointment);

        LogUtil.i(getArguments().getString(APPOINTMENT_TYPE));
        // The walk-in label is shown only when the stored type equals the string of
        // Appointment.Type.W; any other type gets the regular add-appointment label.
        tvAddAppt.setText(getString(getArguments() != null && getArguments().getString(APPOINTMENT_TYPE).equals(Appointment.Type.W.toString())
                ? R.string.add_walkin
                : R.string.add_appointment));

        tvAddAppt.setOnClickListener(createOnClickListener(ADD_APPOINTMENT));
        view.findViewById(R.id.options_add_blocktime).setOnClickListener(createOnClickListener(ADD_BLOCKED_TIME));
        view.findViewById(R.id.options_cancel).setOnClickListener(createOnClickListener(CANCELLED));

        return view;
    }

    public View.OnClickListener createOnClickListener(final int options) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click only forwards the code and does not dismiss the dialog, so closing it
                // is left to the listener.
                if (mCallBack != null) mCallBack.onOptionsSelected(options);
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Setting the window to MATCH_PARENT in onStart, once the window exists, makes the
            // dialog fill the screen instead of wrapping its content.
            dialog.getWindow().setLayout(width, height);
        }
    }

    public interface OnOptionsSelectedListener {
        void onOptionsSelected(int option);
    }
}

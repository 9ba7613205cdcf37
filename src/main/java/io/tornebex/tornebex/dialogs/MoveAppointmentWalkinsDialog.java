/*
 * Shows the parent fragment's move-to-walk-ins form inside an AlertDialog with DONE and CANCEL
 * buttons. newInstance wraps one appointment in a list in the arguments bundle, and onCreateDialog
 * inflates the form and passes it to initViews. In onResume, DONE gets a new click handler: it
 * disables both buttons and calls menuActionDone, leaving the dialog open. showErrorMessage shows
 * an error and turns both buttons back on. Every dismissal calls the listener given to
 * setOnDismissListener, so that listener must be set before the dialog can close.
 */
package io.tornebex.tornebex.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.main.appointments.MoveAppointmentWalkinsFragment;
import io.tornebex.tornebex.objects.Appointment;

import java.util.ArrayList;

public class MoveAppointmentWalkinsDialog extends MoveAppointmentWalkinsFragment {

    /**
     * Called from onDismiss, so it runs for every way the dialog closes, not only for CANCEL.
     */
    private OnCancelDialogListener mOnDismissListener;

    public static MoveAppointmentWalkinsDialog newInstance(Appointment appointment) {
        Bundle bdl = new Bundle();
        ArrayList<Appointment> list = new ArrayList<>();
        list.add(appointment);
        // Stored as a one-element list under the same "appointment-trackId" key used by the cancel
        // dialog; no appointment type is stored.
        bdl.putParcelableArrayList("appointment-trackId", list);
        MoveAppointmentWalkinsDialog frag = new MoveAppointmentWalkinsDialog();
        frag.setArguments(bdl);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getDefaultOnCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);

        // There is no parent yet because the AlertDialog creates the container, so null is passed
        // as the root.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_move_appointment, null);

        // The parent's views are bound to this inflated layout before the builder takes it.
        initViews(dialogView);

        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setTitle("Move to walk-ins");

        // A null listener still adds the DONE button. onResume replaces its click handling so that
        // tapping it does not close the dialog.
        alertDialogBuilder.setPositiveButton("DONE", null);

        alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Dismissing triggers onDismiss, which notifies mOnDismissListener.
                MoveAppointmentWalkinsDialog.this.dismiss();
            }
        });
        return alertDialogBuilder.create();
    }

    /**
     * Needs the dialog to be showing and its layout to contain R.id.alert_error. Turning both
     * buttons back on lets the user retry or cancel after a failed move.
     */
    public void showErrorMessage(String message) {
        final AlertDialog dialog = (AlertDialog) getDialog();
        TextView tvError = (TextView) dialog.findViewById(R.id.alert_error);
        tvError.setVisibility(View.VISIBLE);
        tvError.setText(message);

        Button okButton = dialog.getButton((AlertDialog.BUTTON_POSITIVE));
        Button cancelButton = dialog.getButton((AlertDialog.BUTTON_NEGATIVE));
        okButton.setEnabled(true);
        cancelButton.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // DialogFragment shows its dialog in onStart, so the buttons exist by the time onResume
        // runs.
        AlertDialog alertDialog = (AlertDialog) getDialog();
        // Outside taps are ignored, so only the buttons or the back key close the dialog.
        alertDialog.setCanceledOnTouchOutside(false);
        final Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons stay disabled while menuActionDone runs, which blocks repeated taps
                // until showErrorMessage turns them back on or the dialog is dismissed.
                okButton.setEnabled(false);
                cancelButton.setEnabled(false);
                menuActionDone();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        getDefaultOnAttach(activity);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is called after the framework's own dismissal handling has finished.
        super.onDismiss(dialog);
        mOnDismissListener.onCancel();
    }

    public interface OnCancelDialogListener {
        public void onCancel();
    }

    public void setOnDismissListener(OnCancelDialogListener mOnDismissListener) {
        this.mOnDismissListener = mOnDismissListener;
    }
}

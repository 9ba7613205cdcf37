/*
 * Shows the parent fragment's appointment-cancellation form inside an AlertDialog with DONE and
 * CANCEL buttons. The factory methods put one or more appointments and a type into the arguments
 * bundle, and onCreateDialog inflates the form and passes it to initViews. In onResume, DONE gets
 * a new click handler: it disables both buttons and calls menuActionDone, and the dialog stays
 * open. showErrorMessage shows an error text and turns both buttons back on. Every dismissal calls
 * the listener given to setOnDismissListener, so that listener must be set before the dialog can
 * close.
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
import io.tornebex.tornebex.main.appointments.CancelAppointmentFragment;
import io.tornebex.tornebex.objects.Appointment;

import java.util.ArrayList;
import java.util.List;

public class CancelAppointmentDialog extends CancelAppointmentFragment {
	/**
	 * Called from onDismiss, so it runs for every way the dialog closes, not only for the CANCEL
	 * button.
	 */
	private OnCancelDialogListener mOnDismissListener;

	/**
	 * Wraps the single appointment in a one-element list and uses the list factory, so both paths
	 * store the same bundle layout.
	 */
	public static CancelAppointmentDialog newInstance(Appointment appointment, int appointmentType) {
		ArrayList<Appointment> list = new ArrayList<>();
		list.add(appointment);
		return newInstance(list, appointmentType);
	}

	/**
	 * The cast means the caller must pass an ArrayList; any other List implementation throws
	 * ClassCastException here. The list goes under "appointment-trackId" and the type under
	 * "appointment-type".
	 */
	public static CancelAppointmentDialog newInstance(List<Appointment> appointmentList, int appointmentType) {
		Bundle bdl = new Bundle();
		bdl.putParcelableArrayList("appointment-trackId", (ArrayList) appointmentList);
		bdl.putInt("appointment-type", appointmentType);
		CancelAppointmentDialog frag = new CancelAppointmentDialog();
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
		Bundle args = getArguments();

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);

		// There is no parent yet because the AlertDialog creates the container, so null is passed
		// as the root.
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_cancel_appointment, null);

		// The parent's views are bound to this inflated layout before the builder takes it, so
		// they are set up before the dialog is shown.
		initViews(dialogView);

		alertDialogBuilder.setView(dialogView);
		alertDialogBuilder.setTitle("Cancel appointment");

		// A null listener still makes the DONE button appear. onResume replaces its click handling
		// later, so DONE does not close the dialog automatically.
		alertDialogBuilder.setPositiveButton("DONE" , null);

		// Dismissing here triggers onDismiss, which then notifies mOnDismissListener.
		alertDialogBuilder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CancelAppointmentDialog.this.dismiss();
			}
		});
		return alertDialogBuilder.create();
	}

	/**
	 * Needs the dialog to be showing and its layout to contain R.id.alert_error. It turns the
	 * buttons back on after the DONE handler turned them off, so the user can try again or cancel.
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
        // DialogFragment shows its dialog in onStart, so the AlertDialog's buttons exist by the
        // time onResume runs.
        AlertDialog alertDialog = (AlertDialog) getDialog();
        final Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		// With outside taps ignored, the dialog can only be closed with the buttons or the back
		// key.
		alertDialog.setCanceledOnTouchOutside(false);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons stay disabled while menuActionDone works, which blocks repeated
                // taps and a mid-action cancel until showErrorMessage or a dismissal follows.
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

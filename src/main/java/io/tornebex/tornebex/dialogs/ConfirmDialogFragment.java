/*
 * Builds a confirmation alert dialog. The title, message, button labels and the choice to show a
 * negative button come from the arguments bundle set by newInstance. The confirm and cancel
 * callbacks are kept only in fields, set through setCallBack and setCancelCallback. onCreateDialog
 * reads those fields while building the dialog, so the callbacks must be set before the dialog is
 * created. A cancel callback set by the caller runs for the negative button and also, through
 * onCancel, for back or an outside touch; without one, the negative button only dismisses.
 */
package io.tornebex.tornebex.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import io.tornebex.tornebex.R;

public class ConfirmDialogFragment extends DialogFragment {
    private static final String TITLE = "dialog-title";
    private static final String MESSAGE = "dialog-message";
    private static final String OK_LABEL = "dialog-positive_text";
    private static final String CANCEL_LABEL = "dialog-negative_text";
    private static final String SHOW_CANCEL = "dialog-show-cancel";

    private static final String DEFAULT_OK_LABEL = "OK";
    private static final String DEFAULT_CANCEL_LABEL = "Cancel";

    private DialogInterface.OnClickListener onConfirmListener;
    private DialogInterface.OnClickListener onCancelListener;

    /**
     * Shows the negative button by default, with the standard labels.
     */
    public static ConfirmDialogFragment newInstance(String title, String message) {

        return newInstance(title, message, true);
    }

    /**
     * No labels are stored here, so onCreateDialog falls back to "OK" and "Cancel".
     */
    public static ConfirmDialogFragment newInstance(String title, String message, boolean showCancel) {
        ConfirmDialogFragment frag = new ConfirmDialogFragment();
        Bundle bdl = new Bundle();
        bdl.putString(TITLE, title);
        bdl.putString(MESSAGE, message);
        bdl.putBoolean(SHOW_CANCEL, showCancel);
        frag.setArguments(bdl);
        return frag;
    }

    public static ConfirmDialogFragment newInstance(String title, String message, String okLabel, String cancelLabel, boolean showCancel) {
        ConfirmDialogFragment frag = new ConfirmDialogFragment();
        Bundle bdl = new Bundle();
        bdl.putString(TITLE, title);
        bdl.putString(MESSAGE, message);
        bdl.putString(OK_LABEL, okLabel);
        bdl.putString(CANCEL_LABEL, cancelLabel);
        bdl.putBoolean(SHOW_CANCEL, showCancel);
        frag.setArguments(bdl);
        return frag;
    }

    /**
     * Passed to the positive button when the dialog is built; if it is null, the button just
     * closes the dialog.
     */
    public void setCallBack(DialogInterface.OnClickListener confirm) {
        onConfirmListener = confirm;
    }

    /**
     * Sets the callback to be executed when the cancel button is clicked. By default, it cancels
     * by dismissing without doing anything else.
     * @param dismiss
     */
    public void setCancelCallback(DialogInterface.OnClickListener dismiss) {
        this.onCancelListener = dismiss;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);
        // If there is no title, the builder gets none and the dialog shows only the message.
        if (args.getString(TITLE) != null) {
            alertDialogBuilder.setTitle(args.getString(TITLE));
        }
        alertDialogBuilder.setMessage(args.getString(MESSAGE));

        // Bundle.getString with a default returns the default when the key is missing or holds
        // null. For example, a dialog from the two-argument factory gets "OK".
        String okLabel = args.getString(OK_LABEL, DEFAULT_OK_LABEL);
        String cancelLabel = args.getString(CANCEL_LABEL, DEFAULT_CANCEL_LABEL);

        alertDialogBuilder.setPositiveButton(okLabel, onConfirmListener);

        // Back or an outside touch closes the dialog and calls the cancel callback (onCancel).
        alertDialogBuilder.setCancelable(true);

        // The two- and three-argument factories with showCancel true, and the five-argument one,
        // decide here whether a negative button is added at all.
        if (args.getBoolean(SHOW_CANCEL)) {
            alertDialogBuilder.setNegativeButton(cancelLabel, onCancelListener!=null? onCancelListener: defaultCancelListener);
        }

        return alertDialogBuilder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (onCancelListener != null) {
            onCancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    /**
     * Used for the negative button when no cancel callback was set; it closes the dialog and does
     * nothing else.
     */
    DialogInterface.OnClickListener defaultCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };
}

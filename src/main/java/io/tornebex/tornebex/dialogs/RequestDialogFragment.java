package io.tornebex.tornebex.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.tornebex.tornebex.R;

/**
 * Dialog that shows a message with a progress bar and OK/Cancel buttons. Callers move it through
 * stages with showLoader, showResult and showErrorResult while it stays open. The OK button does
 * not dismiss it on its own because onResume replaces its click handler.
 */
public class RequestDialogFragment extends DialogFragment {

    /**
     * Values for requestFlag. This class only stores the flag and never reads it, so callers
     * decide what each stage means.
     */
    public static final int REQUEST_UNFINISHED = 0;
    public static final int REQUEST_FINISHED = 1;

    private static final String TITLE = "request-dialog-title";
    private static final String MESSAGE = "request-dialog-message";
    private static final String OK_LABEL = "request-dialog-positive_text";
    private static final String CANCEL_LABEL = "request-dialog-negative_text";
    private static final String SHOW_CANCEL = "request-dialog-show-cancel";

    private static final String DEFAULT_OK_LABEL = "OK";
    private static final String DEFAULT_CANCEL_LABEL = "Cancel";

    private View.OnClickListener onConfirmListener, onCancelListener;
    private int requestFlag;
    /**
     * Creates a new RequestDialogFragment instance
     * @param title
     * @param message
     */
    public static RequestDialogFragment newInstance(String title, String message){
        return newInstance(title, message, true);
    }

    /**
     * Creates a new RequestDialogFragment instance
     * @param title
     * @param message
     */
    public static RequestDialogFragment newInstance(String title, String message,
                                                    boolean showCancel){
        RequestDialogFragment frag = new RequestDialogFragment();
        Bundle bdl = new Bundle();
        bdl.putString(TITLE, title);
        bdl.putString(MESSAGE, message);
        bdl.putBoolean(SHOW_CANCEL, showCancel);
        frag.setArguments(bdl);

        // Delegates with the default "OK" and "Cancel" labels. That call builds its own arguments
        // bundle, which is the one the fragment uses.
        return newInstance(title, message, DEFAULT_OK_LABEL, DEFAULT_CANCEL_LABEL, showCancel);
    }

    /**
     * Creates a new RequestDialogFragment instance
     * @param title
     * @param message
     * @param okLabel
     * @param cancelLabel
     */
    public static RequestDialogFragment newInstance(String title, String message, String okLabel,
                                                    String cancelLabel, boolean showCancel){
        RequestDialogFragment frag = new RequestDialogFragment();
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
     * Sets a method to call when user confirms the request dialog action
     */
    public void setConfirmCallBack(View.OnClickListener confirm){
        onConfirmListener = confirm;
    }

    /**
     * Sets a method to call when user cancels the request dialog action
     */
    public void setCancelCallBack(View.OnClickListener cancel){
        onCancelListener = cancel;
    }

    /**
     * Returns a flag that indicates what stage of the request the user is in
     */
    public int getRequestFlag(){
        return requestFlag;
    }

    /**
     * Sets a flag that indicates what stage of the request the user is in
     */
    public void setRequestFlag(int flag){
        this.requestFlag = flag;
    }

    // Handles the default cancel button action
    DialogInterface.OnClickListener defaultCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // Set the Custom Layout here
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_request, null);
        alertDialogBuilder.setView(dialogView);

        // Sets header title
        if (args.getString(TITLE) != null)
            alertDialogBuilder.setTitle(args.getString(TITLE));

        // Sets the message
        TextView tvCustomMessage = (TextView)dialogView.findViewById(R.id.alertLoaderMessage);
        tvCustomMessage.setText(getArguments().getString(MESSAGE));

        String okLabel;
        // The shorter overloads already pass the defaults, so this fallback only applies when a
        // caller passes a null label.
        if (getArguments().getString(OK_LABEL) != null)
            okLabel = getArguments().getString(OK_LABEL);
        else
            okLabel = DEFAULT_OK_LABEL;

        String cancelLabel;
        if (getArguments().getString(CANCEL_LABEL) != null)
            cancelLabel = getArguments().getString(CANCEL_LABEL);
        else
            cancelLabel = DEFAULT_CANCEL_LABEL;

        // Default button to move on to the next step in the process
        alertDialogBuilder.setPositiveButton(okLabel, null);

        // The OK button gets a null listener because onResume swaps its click handler for
        // onConfirmListener. With no cancel callback, the stock button handler still dismisses the
        // dialog. With a cancel callback, onResume replaces the handler, so defaultCancelListener
        // never runs and the callback must dismiss the dialog itself.
        if (args.getBoolean(SHOW_CANCEL)) {
            // Sets a cancel button
            if (onCancelListener != null)
                alertDialogBuilder.setNegativeButton(cancelLabel, defaultCancelListener);
            else
                alertDialogBuilder.setNegativeButton(cancelLabel, null);
        }

        return alertDialogBuilder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the confirm/approve button
        AlertDialog alertDialog = (AlertDialog)getDialog();

        // getButton returns null until the dialog has been shown, which DialogFragment does in
        // onStart. That is why the listeners are attached here and not in onCreateDialog. Without
        // a confirm callback the OK button does nothing when tapped.
        Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(onConfirmListener);

        // Sets cancel action for cancel button
        if (onCancelListener != null) {
            Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            cancelButton.setOnClickListener(onCancelListener);
        }
    }

    /**
     * Shows the progress bar and sets message to loading message
     * @param message
     */
    public void showLoader(String message){
        // Unlike showResult, this does not check that the dialog is showing, so call it only while
        // the dialog exists.
        AlertDialog dialog = (AlertDialog)getDialog();
        ProgressBar progressBar = (ProgressBar)dialog.findViewById(R.id.alertProgressBar);
        progressBar.setVisibility(View.VISIBLE);

        TextView tvCustomMessage = (TextView)dialog.findViewById(R.id.alertLoaderMessage);
        tvCustomMessage.setText(message);
    }

    /**
     * disables buttons
     */
    public void disableAllButtons(){
        // showResult and showErrorResult re-enable only the positive button, so the negative
        // button stays disabled after this.
        setButtonEnabled(AlertDialog.BUTTON_NEGATIVE, false);
        setButtonEnabled(AlertDialog.BUTTON_POSITIVE, false);
    }

    /**
     * enables or disables specific button
     * @param whichButton
     * @param isEnabled
     */
    public void setButtonEnabled(int whichButton, boolean isEnabled) {
        AlertDialog dialog = (AlertDialog) getDialog();
        // whichButton is an AlertDialog.BUTTON_* constant. Call this only after the dialog is
        // shown, when getButton is non-null.
        dialog.getButton(whichButton).setEnabled(isEnabled);
    }

    /**
     * hides or shows button
     * @param whichButton
     * @param isVisible
     */
    public void setButtonVisible(int whichButton, boolean isVisible) {
        AlertDialog dialog = (AlertDialog) getDialog();
        // GONE rather than INVISIBLE, so the hidden button takes no space in the button bar.
        if (!isVisible)
            dialog.getButton(whichButton).setVisibility(View.GONE);
        else
            dialog.getButton(whichButton).setVisibility(View.VISIBLE);
    }

    /**
     * Sets or changes label of button
     * @param whichButton
     * @param label
     */
    public void setButtonLabel(int whichButton, String label){
        AlertDialog dialog = (AlertDialog)getDialog();
        dialog.getButton(whichButton).setText(label);
    }

    /**
     * Shows final results and allows user to close the dialog afterwards
     * @param message
     * @param btnLabel
     */
    public void showResult(String message, String btnLabel){
        // A result that arrives after the dialog is dismissed or hidden is dropped without any
        // effect. The dialog is tested, not isVisible(): a dialog built in onCreateDialog has no
        // fragment view, so isVisible() is always false.
        if (getDialog() != null && getDialog().isShowing()) {
            AlertDialog dialog = (AlertDialog) getDialog();
            ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.alertProgressBar);
            progressBar.setVisibility(View.GONE);

            TextView tvCustomMessage = (TextView) dialog.findViewById(R.id.alertLoaderMessage);
            tvCustomMessage.setText(message);

            Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Re-enabled because disableAllButtons may have turned it off while loading.
            btnPositive.setEnabled(true);
            // A null label keeps the button's current text.
            if (btnLabel != null)
                btnPositive.setText(btnLabel);
        }
    }

    /**
     * Shows an error message instead of a result
     * @param message
     */
    public void showErrorResult(String message, String btnLabel){
        // No check that the dialog is showing here, so it must still exist when this is called.
        AlertDialog dialog = (AlertDialog)getDialog();
        ProgressBar progressBar = (ProgressBar)dialog.findViewById(R.id.alertProgressBar);
        progressBar.setVisibility(View.GONE);

        TextView tvCustomMessage = (TextView)dialog.findViewById(R.id.alertLoaderMessage);
        // The error color stays on this view, so a later showResult on the same dialog shows its
        // message in the error color.
        tvCustomMessage.setTextColor(getResources().getColor(R.color.text_error));
        tvCustomMessage.setText(message);

        Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (btnLabel != null)
            btnPositive.setText(btnLabel);
        btnPositive.setEnabled(true);
    }
}

/*
 * Shows a message in a styled alert dialog with a single OK button that closes it. The title and
 * message go into the arguments bundle in newInstance and are read back in onCreateDialog; the
 * dialog reports no result.
 */
package io.tornebex.tornebex.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import io.tornebex.tornebex.R;

public class ErrorDialogFragment extends DialogFragment {
    private static final String TITLE = "error-dialog-title";
    private static final String MESSAGE = "error-dialog-message";

    public static ErrorDialogFragment newInstance(String title, String message) {
        ErrorDialogFragment frag = new ErrorDialogFragment();
        Bundle bdl = new Bundle();
        bdl.putString(TITLE, title);
        bdl.putString(MESSAGE, message);
        frag.setArguments(bdl);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogStyle);

        // The title is optional; if it is null, the dialog shows only the message.
        if (args.getString(TITLE) != null) {
            alertDialogBuilder.setTitle(args.getString(TITLE));
        }
        alertDialogBuilder.setMessage(args.getString(MESSAGE));

        // OK only dismisses; no callback is invoked.
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return alertDialogBuilder.create();
    }
}

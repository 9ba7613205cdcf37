/*
 * Collects a campaign subject and message. When the action-bar action titled "Next" fires and both
 * fields are filled, it hides the keyboard and replaces the container with the recipient screen,
 * passing both texts along. The transaction joins the back stack under the same name as the
 * recipient screen's FRAG_TAG, so pressing back returns here. A failed check shows an error dialog
 * instead.
 */
package io.tornebex.tornebex.dialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.base.BaseActionFragment;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.utils.AppUtil;

public class CampaignComposeFragment extends BaseActionFragment{
    private EditText edtSubject,edtMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Posted every time the view is built, so the title comes back when the user returns from
        // the recipient screen.
        EventBus.getDefault().post(new UpdateActionBarTitleEvent("Compose message"));
        View view = inflater.inflate(R.layout.fragment_compose_email, container ,false);
        TextView tvSubject = (TextView) view.findViewById(R.id.camp_tvSubject);
        edtSubject = (EditText) view.findViewById(R.id.camp_edtSubject);
        edtMessage = (EditText) view.findViewById(R.id.camp_edtMessage);

        //set cursor to edittext
        edtMessage.requestFocus();
        // Puts the cursor after any existing text instead of at the start.
        edtMessage.setSelection(edtMessage.getText().length());

        //match label color to hint color
        tvSubject.setTextColor(edtSubject.getCurrentHintTextColor());

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void menuActionDone() {
        if(isValid()) {

            //hide keyboard
            AppUtil.hideKeyboard(getActivity(), getView());

            CampaignRecipientFragment frag = CampaignRecipientFragment.newInstance(
                    edtSubject.getText().toString(),edtMessage.getText().toString());
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container,frag)
                    .addToBackStack("campaign-recipient-frag")
                    .commit();
        }
     }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow acts like the back button.
                getActivity().onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the subject before the message, so only the first missing field is reported. Text
     * made only of spaces counts as filled, because it is not trimmed.
     */
    private boolean isValid() {
        boolean isValidated = false;

        if(edtSubject.getText().toString().isEmpty()) {
            showError("Subject is required");
        } else if (edtMessage.getText().toString().isEmpty()) {
            showError("Message is required");
        } else {
            isValidated = true;
        }
        return isValidated;
    }

    private void showError(String error) {
        DialogFragment fragment = ErrorDialogFragment.newInstance("Validation error",error);
        fragment.show(getActivity().getSupportFragmentManager(),"error");
    }

    @Override
    public String getActionMenuTitle() {
        return "Next";
    }
}

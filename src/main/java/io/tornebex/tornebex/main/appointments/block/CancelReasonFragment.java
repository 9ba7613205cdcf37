/*
 * Lets the user pick a cancellation reason, either one of three preset radio buttons or a
 * free-text option, and passes that text to a listener when the done action fires. The four
 * buttons are kept in a plain list, and checkListener unchecks the others by hand so that only one
 * stays checked. Focusing the text field checks the free-text option and shows the keyboard.
 * setCancelReasonListener has to be called first, or done does nothing.
 */
package io.tornebex.tornebex.main.appointments.block;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.base.BaseActionFragment;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.utils.AppUtil;

import java.util.ArrayList;
import java.util.List;

public class CancelReasonFragment extends BaseActionFragment {

    /**
     * Tag value that marks the free-text button, so checkListener and menuActionDone can tell it
     * apart from the preset buttons.
     */
    private static final int TAG_INPUT = 1;

    /**
     * While this is null, menuActionDone ignores the selection.
     */
    private OnSetCancelReasonListener mListener;

    private EditText edtReason;
    private RadioButton rbInput;
    private List<RadioButton> radioButtons;

    public static CancelReasonFragment newInstance() {
        return new CancelReasonFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cancel_appointment, container, false);

        // Setup Action Dock
        EventBus.getDefault().post(new UpdateActionBarTitleEvent(getString(R.string.header_cancellation)));
        setHasOptionsMenu(true);

        // Setup Radio Button
        rbInput = (RadioButton) view.findViewById(R.id.reason_input);
        // Only the free-text button gets a tag, so each preset button's tag stays null.
        rbInput.setTag(Integer.valueOf(TAG_INPUT));

        // The presets come first and the free-text button last; getSelectedRadioButton returns the
        // first checked button in this order.
        radioButtons = new ArrayList<>();
        radioButtons.add((RadioButton) view.findViewById(R.id.reason_default1));
        radioButtons.add((RadioButton) view.findViewById(R.id.reason_default2));
        radioButtons.add((RadioButton) view.findViewById(R.id.reason_default3));
        radioButtons.add(rbInput);

        edtReason = (EditText) view.findViewById(R.id.reason_edtInput);
        // Putting focus in the text field also selects the free-text option, so typing a reason
        // counts as choosing it.
        edtReason.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    rbInput.setChecked(true);
                    edtReason.requestFocus();
                    AppUtil.showKeyboard(getActivity(), edtReason);
                } else {
                    AppUtil.hideKeyboard(getActivity(), edtReason);
                }
            }
        });

        for (RadioButton button : radioButtons) {
            button.setOnCheckedChangeListener(checkListener);
        }

        return view;
    }

    /**
     * The field initializer runs when the fragment is constructed, so the listener is already set
     * when the loop in onCreateView attaches it.
     */
    CompoundButton.OnCheckedChangeListener checkListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        processRadioButtonClick(buttonView);
                    }

                    // Tags are compared by reference. Integer.valueOf(1) returns the same cached
                    // object each time, so only the free-text button matches. A change on any
                    // preset button clears the field's focus, and that hides the keyboard.
                    if (buttonView.getTag() != Integer.valueOf(TAG_INPUT)) {
                        edtReason.clearFocus();
                    }
                }
            };

    private void processRadioButtonClick(CompoundButton buttonView) {
        for (RadioButton button : radioButtons) {
            // Unchecking a button fires checkListener with isChecked false, which never calls back
            // into this method, so the loop does not recurse.
            if (button != buttonView) {
                button.setChecked(false);
            }
        }
    }

    private RadioButton getSelectedRadioButton() {
        for (RadioButton button : radioButtons) {
            if (button.isChecked()) return button;
        }
        // Null when nothing has been checked yet.
        return null;
    }

    @Override
    public void menuActionDone() {
        RadioButton selectedButton = getSelectedRadioButton();
        if (selectedButton != null) {
            // With the free-text option the reason is the field's text, which may be empty.
            // Otherwise it is the button's label.
            String reason = (selectedButton.getTag() == Integer.valueOf(TAG_INPUT))
                    ? edtReason.getText().toString()
                    : selectedButton.getText().toString();
            if (mListener != null) {
                showProgressBar(true);
                mListener.onSetCancelReason(reason);
            }
        }
    }

    public void setCancelReasonListener(OnSetCancelReasonListener listener) {
        mListener = listener;
    }

    public interface OnSetCancelReasonListener {
        void onSetCancelReason(String reason);
    }
}

package io.tornebex.tornebex.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.tornebex.tornebex.R;

/**
 * The end of an onboarding: says what was done (by mode) and starts the app afresh from its
 * launcher screen, which opens the main screen on the stored session.
 */
public class SuccessFragment extends Fragment {

    /** Doctor: profile published, first clinic added. */
    public static final int MODE_DOCTOR_OFFICE = 0;
    /** Doctor: profile published, an assistant asked to set up the clinic. */
    public static final int MODE_DOCTOR_ASSISTANT = 1;
    /** Assistant: the doctor's profile passed to the doctor. */
    public static final int MODE_ADMIN_PASSED = 4;
    /** Assistant: the doctor's public profile filled, then passed. */
    public static final int MODE_ADMIN_BIO_PASSED = 5;

    public static SuccessFragment newInstance(int mode) {
        SuccessFragment frag = new SuccessFragment();
        Bundle bdl = new Bundle();
        bdl.putInt("mode", mode);
        frag.setArguments(bdl);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_success, container, false);

        int message;
        switch (getArguments() == null ? MODE_DOCTOR_OFFICE : getArguments().getInt("mode")) {
            case MODE_DOCTOR_ASSISTANT:
                message = R.string.success_doctor_assistant;
                break;
            case MODE_ADMIN_PASSED:
                message = R.string.success_admin_passed;
                break;
            case MODE_ADMIN_BIO_PASSED:
                message = R.string.success_admin_bio_passed;
                break;
            default:
                message = R.string.success_doctor_office;
                break;
        }
        ((TextView) view.findViewById(R.id.tvSuccessMessage)).setText(message);

        view.findViewById(R.id.btnSuccess).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getActivity().getPackageManager()
                        .getLaunchIntentForPackage(getActivity().getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                getActivity().finish();
            }
        });
        return view;
    }
}

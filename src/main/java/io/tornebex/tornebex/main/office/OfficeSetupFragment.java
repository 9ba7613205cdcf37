/*
 * Offers two ways to set up an office after the bio step: grant access to an assistant through
 * OnboardingAdminAccessActivity, or open OfficeActivity to do it oneself. Both buttons forward the
 * "user_session" parcelable and the "mode" integer from the fragment arguments to the started
 * activity.
 */
package io.tornebex.tornebex.main.office;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.onboarding.doctor.OnboardingAdminAccessActivity;

public class OfficeSetupFragment extends Fragment{
    /*
     * newInstance constructor for creating fragment with arguments
     */
    public static OfficeSetupFragment newInstance(Bundle bdl, int mode) {
        OfficeSetupFragment frag = new OfficeSetupFragment();
        bdl.putInt("mode", mode);
        frag.setArguments(bdl);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_layout_two_options, container, false);

        EventBus.getDefault().post(new UpdateActionBarTitleEvent(getString(R.string.header_add_office)));

        TextView tv1 = (TextView) rootView.findViewById(R.id.text1);
        tv1.setText(getResources().getString(R.string.onboarding_bio_complete));

        // btnPositive is the assistant choice and btnNegative the do-it-myself choice.
        Button btnAdmin = (Button) rootView.findViewById(R.id.btnPositive);
        btnAdmin.setText(getResources().getString(R.string.onboarding_assistant));

        Button btnOffice = (Button) rootView.findViewById(R.id.btnNegative);
        btnOffice.setText(getResources().getString(R.string.onboarding_do_it_myself));


        /*
         * OnClickListener
         */
        btnAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OnboardingAdminAccessActivity.class);
                // getParcelable is generic, so the cast selects the Parcelable overload of
                // putExtra.
                intent.putExtra("user_session", (Parcelable) getArguments().getParcelable("user_session"));
                // getInt yields 0 if "mode" is missing, which cannot happen when the fragment is
                // built through newInstance.
                intent.putExtra("mode", getArguments().getInt("mode"));

                startActivity(intent);
            }
        });

        btnOffice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OfficeActivity.class);
                intent.putExtra("user_session", (Parcelable) getArguments().getParcelable("user_session"));
                intent.putExtra("mode", getArguments().getInt("mode"));

                startActivity(intent);
            }
        });

        return rootView;
    }
}

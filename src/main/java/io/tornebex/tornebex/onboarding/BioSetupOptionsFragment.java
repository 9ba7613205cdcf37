/*
 * Shows the bio setup choices. Its one click handler, on the manual-bio button, replaces the
 * content of R.id.container with a new OnboardingBioSetupFragment.
 */
package io.tornebex.tornebex.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.onboarding.doctor.OnboardingBioSetupFragment;

/**
 * Options for setting of bio
 */
public class BioSetupOptionsFragment extends Fragment {

    public static BioSetupOptionsFragment newInstance() {
        return new BioSetupOptionsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_bio_fourth, container, false);

        view.findViewById(R.id.onboarding_btnManualBio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // addToBackStack(null) lets Back pop the manual setup screen and return to these
                // options. The transaction runs on the fragment manager that hosts this fragment.
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, new OnboardingBioSetupFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });

        return view;
    }
}

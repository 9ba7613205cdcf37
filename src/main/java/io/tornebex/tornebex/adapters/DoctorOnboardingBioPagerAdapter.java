/*
 * Supplies the doctor onboarding pages to a pager, revealing them one step at a time. getCount
 * returns mProgress, so only pages up to the furthest step reached exist, and setProgress raises
 * that count and tells the pager to refresh. getItem maps each page index to a fresh fragment:
 * name, specialization, affiliations, bio setup, then username.
 */
package io.tornebex.tornebex.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.onboarding.AffiliationsFragment;
import io.tornebex.tornebex.onboarding.NameFragment;
import io.tornebex.tornebex.onboarding.SpecializationFragment;
import io.tornebex.tornebex.onboarding.UsernameFragment;
import io.tornebex.tornebex.onboarding.doctor.OnboardingBioSetupFragment;
import io.tornebex.tornebex.utils.Constants;

public class DoctorOnboardingBioPagerAdapter extends SmartFragmentStatePagerAdapter {

    /**
     * Starts at 1, so at first only the name page can be reached.
     */
    public int mProgress = 1;
    private User user;
    private int mode;

    public DoctorOnboardingBioPagerAdapter(FragmentManager fm, User user, int mode) {
        super(fm);
        this.user = user;
        this.mode = mode;
    }

    public void setProgress(int progress) {
        // Lower or equal values are ignored, so pages never disappear; at 3, setProgress(2) still
        // leaves three pages.
        if(progress > mProgress) {
            mProgress = progress;
            notifyDataSetChanged();
        }
    }

    @Override
    public Fragment getItem(int pos) {
        Fragment fragment;
        switch(pos) {
            case 0:
                Bundle bdl = new Bundle();
                // The name page is told the sign-up role and given the user being built.
                bdl.putInt("signUpAs", Constants.SIGNUP_DOCTOR);
                bdl.putParcelable("user_params", user);
                fragment = NameFragment.newInstance(bdl);
                break;
            case 1:
                fragment = SpecializationFragment.newInstance(mode);
                break;
            case 2:
                fragment = AffiliationsFragment.newInstance(mode);
                break;
            case 3:
                fragment = OnboardingBioSetupFragment.newInstance();
                break;
            case 4:
                fragment = UsernameFragment.newInstance();
                break;
            // Any index outside 0 to 4 gets a name page with an empty bundle.
            default:
                fragment = NameFragment.newInstance(new Bundle());
                break;

        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mProgress;
    }
}

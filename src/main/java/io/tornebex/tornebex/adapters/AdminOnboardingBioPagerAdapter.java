/*
 * Pages the admin onboarding steps in a fixed order: specialization, affiliations, bio, then
 * username. Only the first mProgress pages are exposed, starting with one. setProgress raises that
 * count to unlock later pages and never lowers it.
 */
package io.tornebex.tornebex.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.onboarding.AffiliationsFragment;
import io.tornebex.tornebex.onboarding.SpecializationFragment;
import io.tornebex.tornebex.onboarding.UsernameFragment;
import io.tornebex.tornebex.onboarding.doctor.OnboardingBioSetupFragment;

public class AdminOnboardingBioPagerAdapter extends DoctorOnboardingBioPagerAdapter {
	private User user;
	/**
	 * Passed on to the specialization and affiliation fragments.
	 */
	private int mode;
	/**
	 * Number of pages the pager may show; it starts at 1 and only grows.
	 */
	public int mProgress = 1;
	public AdminOnboardingBioPagerAdapter(FragmentManager fm, User user, int mode) {
		super(fm, user, mode);
		this.user = user;
		this.mode = mode;
	}

	@Override
	public Fragment getItem(int pos) {
		Fragment fragment;
		switch (pos) {
			case 0:
				fragment = SpecializationFragment.newInstance(mode);
				break;
			case 1:
				fragment = AffiliationsFragment.newInstance(mode);
				break;
			case 2:
				fragment = OnboardingBioSetupFragment.newInstance();
				break;
			case 3:
				fragment = UsernameFragment.newInstance();
				break;
			// Any position outside 0 to 3 falls back to the specialization page.
			default:
				fragment = SpecializationFragment.newInstance(mode);
				break;
		}
		return fragment;
	}

	@Override
	public void setProgress(int progress) {
		// Values at or below the current count are ignored; with 3 pages open, a call with 2 keeps
		// 3. A higher value refreshes the pager so the new pages appear.
		if(progress > mProgress){
			this.mProgress = progress;
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return mProgress;
	}
}

package io.tornebex.tornebex.onboarding.doctor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseActivity;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.bus.OfficeCallbackFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.onboarding.AddOfficeFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The doctor's first office, after the public profile (mode 300): AddOfficeFragment, its
 * schedule, length and HMO pages, then OnboardingAddAdminFragment. The pages' results come back
 * as OfficeCallbackFragmentEvent and are handed to AddOfficeFragment.
 */
public class OnboardingOfficeActivity extends BaseActivity {

    private static final String TAG_ADD_OFFICE = "tag_frag_add_office";
    private final List<OfficeCallbackFragmentEvent> mPendingResults = new ArrayList<>();

    public void onEvent(MoveToFragmentEvent e) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, e.getFragment());
        if (!e.isDisableBackStack()) {
            t.addToBackStack(null);
        }
        t.commit();
    }

    public void onEvent(UpdateActionBarTitleEvent e) {
        getSupportActionBar().setTitle(e.getTitle());
    }

    /**
     * 201 schedules, 202 appointment length, 203 HMOs. A page posts its result just before it
     * goes back, so the result is kept until AddOfficeFragment is shown again.
     */
    public void onEvent(OfficeCallbackFragmentEvent e) {
        EventBus.getDefault().removeStickyEvent(e);
        mPendingResults.add(e);
        routeOfficeResults();
    }

    private void routeOfficeResults() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_ADD_OFFICE);
        if (!(fragment instanceof AddOfficeFragment) || !fragment.isAdded() || fragment.getView() == null) {
            return;
        }
        AddOfficeFragment addOffice = (AddOfficeFragment) fragment;
        for (OfficeCallbackFragmentEvent e : mPendingResults) {
            switch (e.getTag()) {
                case 201:
                    addOffice.updateOfficeSched(e.getSchedules(), e.getMode());
                    break;
                case 202:
                    addOffice.updateOfficeDuration(e.getInterval());
                    break;
                case 203:
                    addOffice.updateHmo(e.getHmos());
                    break;
            }
        }
        mPendingResults.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_container);
        getSupportActionBar().setTitle(R.string.header_add_office);
        EventBus.getDefault().register(this);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                routeOfficeResults();
            }
        });

        if (savedInstanceState == null) {
            UserSession userSession = getIntent().getParcelableExtra("user_session");
            int mode = getIntent().getIntExtra("mode", OnboardingDoctorActivity.MODE_DOCTOR_ONBOARDING);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container,
                            AddOfficeFragment.newInstance(TorneBexHelper.createBundle(userSession), mode),
                            TAG_ADD_OFFICE)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}

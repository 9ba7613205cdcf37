package io.tornebex.tornebex.onboarding.doctor;

import android.os.Bundle;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseActivity;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.main.office.OfficeSetupFragment;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.Constants;

/**
 * The doctor's first office, after the public profile (mode 300): OfficeSetupFragment lets an
 * assistant set it up (OnboardingAdminAccessActivity) or the doctor (OfficeActivity, then
 * OnboardingAddAdminFragment).
 */
public class OnboardingOfficeActivity extends BaseActivity {

    public void onEvent(UpdateActionBarTitleEvent e) {
        getSupportActionBar().setTitle(e.getTitle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_container);
        getSupportActionBar().setTitle(R.string.header_add_office);
        EventBus.getDefault().register(this);

        if (savedInstanceState == null) {
            UserSession userSession = getIntent().getParcelableExtra("user_session");
            int mode = getIntent().getIntExtra("mode", Constants.MODE_ONBOARDING_DOCTOR);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, OfficeSetupFragment.newInstance(TorneBexHelper.createBundle(userSession), mode))
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}

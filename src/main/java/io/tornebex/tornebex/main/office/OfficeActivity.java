/*
 * Hosts the office form in a single container and answers its results. onCreate reads the "mode"
 * extra, which defaults to 0. When mode is non-zero it clears the shared office preferences file.
 * It adds an OfficeFragment only on a first creation. Event-bus handlers swap the container's
 * fragment and change the action bar for any screen that posts to them. Through
 * OfficeUpdateListener, a saved office closes the activity, while a completed office in one of the
 * two onboarding modes moves on to the next onboarding screen.
 */
package io.tornebex.tornebex.main.office;

import android.content.Context;
import android.os.Bundle;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseEventActivity;
import io.tornebex.tornebex.bus.HideActionBarEvent;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.bus.UpdateUserOfficeEvent;
import io.tornebex.tornebex.objects.Office;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.onboarding.OnboardingAddAdminFragment;
import io.tornebex.tornebex.onboarding.OnboardingAdminPassDoctor;
import io.tornebex.tornebex.utils.Constants;
import io.tornebex.tornebex.utils.JsonUtil;
import io.tornebex.tornebex.utils.LogUtil;
import io.tornebex.tornebex.utils.ObscuredSharedPreferences;

public class OfficeActivity extends BaseEventActivity implements OfficeFragment.OfficeUpdateListener{

    private static final String FRAGMENT_TAG = "tag_frag_add_office";
    public static final String OFFICE_CHILD_TAG = "tag_frag_office_child";
    private UserSession userSession;
    private int mode;

    public static final String PREFS_NAME = "OfficeFragmentPrefsFile";


    /*  =======================================================================================================
            EVENT BUS
        ======================================================================================================= */

    public void onEvent(MoveToFragmentEvent event) {
        LogUtil.d("received move to fragment event");
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, event.getFragment(), OFFICE_CHILD_TAG)
                .addToBackStack(null)
                .commit();

        // MoveToFragmentEvent arrives sticky from OfficeFragment, so it is removed once handled;
        // otherwise a later re-registration would receive it again and repeat the replace.
        EventBus.getDefault().removeStickyEvent(event);
    }

    public void onEvent(UpdateActionBarTitleEvent event) {
        getSupportActionBar().setTitle(event.getTitle());
    }

    public void onEvent(HideActionBarEvent event) {
        getSupportActionBar().hide();
    }



    /*  =======================================================================================================
            LIFECYCLE
        ======================================================================================================= */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_container);

        getSupportActionBar().setTitle(getResources().getString(R.string.header_add_office));

        // A missing extra gives 0, the plain path; in that path OfficeFragment saves to the server
        // itself instead of handing the office back here.
        mode = getIntent().getIntExtra("mode", 0);

        // On recreation the fragment manager restores the form fragment, so adding it again would
        // stack a second copy in the container.
        if (savedInstanceState == null) {
            // OfficeFragment.newInstance writes mode and office into this same bundle, so the
            // intent must carry extras.
            Bundle bdl = getIntent().getExtras();

            if (mode != 0) {
                // clear previously stored office prefs
                ObscuredSharedPreferences prefs = ObscuredSharedPreferences.getPrefs(this, PREFS_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    prefs.edit().clear().commit();
                }
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, OfficeFragment.newInstance(
                                    bdl,
                                    getIntent().getParcelableExtra("office"),
                                    mode),
                            FRAGMENT_TAG)
                    .commit();
        }

        userSession = getIntent().getParcelableExtra("user_session");
        JsonUtil.printObjectValues(userSession);
    }

    @Override
    public void onOfficeUpdated() {
        getSupportFragmentManager().popBackStackImmediate();
        // Posted sticky so a subscriber that registers after this activity finishes still receives
        // the office change.
        EventBus.getDefault().postSticky(new UpdateUserOfficeEvent());
        finish();
    }

    @Override
    public void onOfficeCompleted(Office office) {
        // Any mode other than the two onboarding ones does nothing here; the next screen is posted
        // on the bus and placed by onEvent(MoveToFragmentEvent) above.
        if (mode == Constants.MODE_ONBOARDING_ADMIN) {
            Bundle bdl = TorneBexHelper.createBundle(userSession);
            bdl.putParcelable("office", office);
            bdl.putParcelable("user-admin-doctor", getIntent().getParcelableExtra("user-admin-doctor"));

            EventBus.getDefault().post(new MoveToFragmentEvent(OnboardingAdminPassDoctor.newInstance(bdl)));
        } else if (mode == Constants.MODE_ONBOARDING_DOCTOR) {
            Bundle bdl = TorneBexHelper.createBundle(userSession);
            bdl.putParcelable("office", office);
            EventBus.getDefault().post(new MoveToFragmentEvent(OnboardingAddAdminFragment.newInstance(bdl, true)));
        }
    }
}

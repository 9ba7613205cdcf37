/*
 * Hosts the admin-access onboarding screens in a single container. On a fresh start it shows the
 * add-admin fragment, built from the intent's session and mode. After that it reacts to event bus
 * posts: it swaps in a success fragment, sets the title, or shows and hides the action bar. Events
 * reach it between registration in onCreate and unregistration in onDestroy.
 */
package io.tornebex.tornebex.onboarding.doctor;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.base.BaseActivity;
import io.tornebex.tornebex.bus.HideActionBarEvent;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.onboarding.OnboardingAddAdminFragment;
import io.tornebex.tornebex.onboarding.SuccessFragment;
import io.tornebex.tornebex.utils.LogUtil;

/**
 * Container activity for the admin access onboarding fragments.
 */
public class OnboardingAdminAccessActivity extends BaseActivity {

	/**
	 * Shows the action bar before setting the title, because an earlier HideActionBarEvent may
	 * have hidden it.
	 */
	public void onEvent(UpdateActionBarTitleEvent e) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().show();
			getSupportActionBar().setTitle(e.getTitle());
		}
	}

	/** An event to receive to change the current fragment 
     * displayed in this container activity
     * @param e A `MoveToFragmentEvent`
     */
	public void onEvent(MoveToFragmentEvent e) {
        LogUtil.d("received move to fragment event");
        getSupportActionBar().show();
        // The action bar is shown for every move event, but the fragment is swapped only when the
        // event carries a SuccessFragment.
        if (e.getFragment() instanceof SuccessFragment) {
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            // replace removes the add-admin fragment rather than stacking on it, and no back stack
            // entry is added.
            t.replace(R.id.container, e.getFragment()).commit();
        }
    }

	public void onEvent(HideActionBarEvent e) {
        getSupportActionBar().hide();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_container);

        EventBus.getDefault().register(this);


        // Runs on a fresh start only; after recreation the fragment manager restores the existing
        // fragment, so adding here would put a second copy in the container.
        if (savedInstanceState == null) {
            Bundle bdl = new Bundle();

            UserSession session = getIntent().getParcelableExtra("user_session");

            bdl.putParcelable("user_session", session);
            // A missing mode extra falls back to 0.
            bdl.putInt("mode", getIntent().getIntExtra("mode", 0));

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, OnboardingAddAdminFragment.newInstance(bdl, false)).commit();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}

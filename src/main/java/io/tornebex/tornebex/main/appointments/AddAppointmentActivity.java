/*
 * Hosts the add-appointment form in one container and passes event-bus messages to it. onCreate
 * takes the title from the intent's appointment type, keeps the soft keyboard hidden and adds the
 * form under FRAGMENT_TAG on first creation. Picker screens arrive as MoveToFragmentEvent and
 * replace the container. A picker's CallbackFragmentEvent is routed to the form, found by the same
 * tag, and the event's fragment tag picks which update method gets the bundle.
 */
package io.tornebex.tornebex.main.appointments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.base.BaseEventActivity;
import io.tornebex.tornebex.bus.CallbackFragmentEvent;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.AppUtil;
import io.tornebex.tornebex.utils.Constants;
import io.tornebex.tornebex.utils.JsonUtil;

public class AddAppointmentActivity extends BaseEventActivity {

    public AddAppointmentFragment addAppointmentFragment;

    /**
     * onCreate adds the form under this key and the callback handler finds it by the same key, so
     * changing one without the other stops callbacks from reaching the form.
     */
    static final String FRAGMENT_TAG = "fragment-add-appointment";

    /**
     * Events to listen in this activity
     */
    public void onEvent(UpdateActionBarTitleEvent event) {
        getSupportActionBar().setTitle(event.getTitle());
    }

    /**
     * Each picker is added to the back stack under the event's tag, so Back pops it and shows the
     * form again.
     */
    public void onEvent(MoveToFragmentEvent event) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, event.getFragment())
                .addToBackStack(event.getTag())
                .commit();
    }

    /**
     * Runs on the main thread because the update methods touch views. The event is dropped if the
     * fragment under the tag is not the form or if the tag matches no case.
     */
    public void onEventMainThread(CallbackFragmentEvent event) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (currentFragment instanceof AddAppointmentFragment) {
            switch (event.getFragmentTag()) {
                case Constants.FRAG_APPOINTMENT_REASON:
                    ((AddAppointmentFragment) currentFragment).updateReason(event.getBundle());
                    break;
                case Constants.FRAG_APPOINTMENT_LOCATION:
                    ((AddAppointmentFragment) currentFragment).updateLocation(event.getBundle());
                    break;
                case Constants.FRAG_APPOINTMENT_DATE:
                    ((AddAppointmentFragment) currentFragment).updateDateTime(event.getBundle());
                    break;
                case Constants.FRAG_APPOINTMENT_DURATION:
                    ((AddAppointmentFragment) currentFragment).updateDuration(event.getBundle());
                    break;
                case Constants.FRAG_APPOINTMENT_HMO:
                    ((AddAppointmentFragment) currentFragment).updateHmo(event.getBundle());
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_container);
        // A missing extra gives TYPE_APPOINTMENT; only TYPE_WALKIN switches the title.
        int type = getIntent().getIntExtra(AddAppointmentFragment.APPOINTMENT_TYPE,
                AddAppointmentFragment.TYPE_APPOINTMENT);

        String title = type == AddAppointmentFragment.TYPE_WALKIN ?
                getString(R.string.add_walkin) : getString(R.string.add_appointment);
        setTitle(title);

        AppUtil.initLoggly(this);

        UserSession userSession = getIntent().getParcelableExtra("user_session");
        JsonUtil.printObjectValues(userSession);
        Bundle args = new Bundle();
        args.putParcelable("user_session", userSession);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Only on first creation: after a configuration change the fragment manager restores the
        // form itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            addAppointmentFragment = AddAppointmentFragment.newInstance(type,
                    getIntent().getStringExtra("intent_user"));
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, addAppointmentFragment, FRAGMENT_TAG)
                    .commit();
        }
    }
}

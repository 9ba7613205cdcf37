package io.tornebex.tornebex.signin;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.greenrobot.event.EventBus;
import io.tornebex.tornebex.R;
import io.tornebex.tornebex.base.BaseActivity;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;

/**
 * Hosts a sign-in page the way the sign-up screen does (a toolbar for menu "next", the pages
 * swapped on MoveToFragmentEvent, the title from UpdateActionBarTitleEvent), until
 * onboarding.doctor.SignupActivity is in this build.
 */
public class FragmentHostActivity extends BaseActivity {
    static Fragment first;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_container);
        EventBus.getDefault().register(this);
        getSupportFragmentManager().beginTransaction().add(R.id.container, first).commit();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEvent(MoveToFragmentEvent event) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, event.getFragment())
                .addToBackStack(null).commit();
    }

    public void onEvent(UpdateActionBarTitleEvent event) {
        getSupportActionBar().setTitle(event.getTitle());
    }

    Fragment page() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }
}

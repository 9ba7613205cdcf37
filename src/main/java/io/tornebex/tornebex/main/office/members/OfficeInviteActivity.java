/*
 * Hosts InviteMemberFragment in a container layout and passes it the current username from
 * UserSingleton and the office slug from the launching intent. When the fragment reports a
 * successful invite, the activity posts a sticky UpdatePageEvent tagged for the office page and
 * then closes, so OfficeMembers reloads its data.
 */
package io.tornebex.tornebex.main.office.members;

import android.os.Bundle;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.base.BaseActivity;
import io.tornebex.tornebex.bus.UpdatePageEvent;

/**
 * Activity class for inviting office members
 */
public class OfficeInviteActivity extends BaseActivity implements InviteMemberFragment.InviteListener {

    /**
     * Intent extra key; OfficeMembers uses this constant when it starts this activity.
     */
    public static String OFFICE_SLUG = "getOffice-office-slug";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_container);

        getSupportActionBar().setTitle(getResources().getString(R.string.header_add_staff));

        UserSingleton hdSession = UserSingleton.getInstance(this);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, so adding again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, InviteMemberFragment.newInstance(
                            hdSession.getUsername(),
                            getIntent().getStringExtra(OFFICE_SLUG)), "tag")
                    .commit();

        }
    }

    @Override
    public void onInviteSuccess() {
        // Posted as sticky so the event stays available to a subscriber that registers after this
        // activity has finished.
        EventBus.getDefault().postSticky(new UpdatePageEvent(OfficeMembers.EVENT_UPDATE_OFFICE));
        finish();
    }
}

/*
 * Shows either the add-admin screen or the add-doctor screen in one container layout, picked by
 * the integer "mode" extra of the launching intent. On a fresh start it sets the action bar title
 * and adds the matching fragment under one tag. After recreation it adds nothing, because the
 * fragment manager restores the fragment. Each later MoveToFragmentEvent replaces the container
 * content with the event's fragment and pushes that change onto the back stack.
 */
package io.tornebex.tornebex.main.admin;

import android.os.Bundle;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.base.BaseEventActivity;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.main.common.AddDoctorFragment;
import io.tornebex.tornebex.utils.LogUtil;

public class AddAdminDoctorActivity extends BaseEventActivity {
    private static final String FRAGMENT_TAG = "tag_frag_add_admin_doctor";
    public static final String CHILD_TAG = "tag_frag_admin";
    public static final String MODE = "mode";
    public static final int MODE_ADD_ADMIN = 100;
    public static final int MODE_ADD_DOCTOR = 101;

    /**
     * Swaps the event's fragment into the container under CHILD_TAG. addToBackStack(null) means
     * pressing Back undoes the replace and brings the previous fragment back.
     */
    public void onEvent(MoveToFragmentEvent e) {
        LogUtil.d("received move to fragment event");
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, e.getFragment(), CHILD_TAG)
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_container);

        //only when savedInstanceState is null, create the fragment
        if (savedInstanceState == null) {
            // A missing extra gives 0, which matches neither mode, so the container stays empty
            // and the title is left unchanged.
            int mode = getIntent().getIntExtra(MODE, 0);

            if (mode == MODE_ADD_ADMIN) {
                getSupportActionBar().setTitle(getResources().getString(R.string.header_add_admin));

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, AddAdminFragment.newInstance(
                                getIntent().getParcelableExtra("user_session")),
                                FRAGMENT_TAG)
                        .commit();
            } else if (mode == MODE_ADD_DOCTOR) {
                getSupportActionBar().setTitle(getResources().getString(R.string.header_add_doctor));
                // The doctor fragment gets its own bundle with MODE set to 0, not the activity's
                // value of 101. Unlike the admin branch, it receives no user session.
                Bundle bdl = new Bundle();
                bdl.putInt(MODE, 0);

                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, AddDoctorFragment.newInstance(bdl), FRAGMENT_TAG)
                        .commit();
            }
        }
    }
}

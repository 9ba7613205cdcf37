/*
 * Hosts one settings screen chosen by the int extra MODE: notification switches, the activity log,
 * or the email change form. Each is added to R.id.container under FRAGMENT_TAG, with a matching
 * action bar title. SettingsFragment starts this activity with one of these modes.
 */
package io.tornebex.tornebex.main.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.base.BaseActivity;
import io.tornebex.tornebex.main.ActivitiesFragment;

public class SettingsActivity extends BaseActivity {

    public static final String MODE = "mode";
    public static final int MODE_BILLING = 100;
    public static final int MODE_NOTIFICATION = 101;
    public static final int MODE_ACTIVITIES = 102;
    public static final int MODE_EMAIL = 103;

    private static final String FRAGMENT_TAG = "frag-settings";
    private UserSingleton hdSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_container);

        // A missing extra gives 0, which, like MODE_BILLING or any other unlisted value, reaches
        // the default branch.
        int mode = getIntent().getIntExtra(MODE, 0);
        String title;
        Fragment frag;

        switch (mode) {

            case MODE_NOTIFICATION:
                frag = SettingsNotificationFragment.newInstance();
                title = getString(R.string.header_notifications);
                break;
            case MODE_ACTIVITIES:
                frag = ActivitiesFragment.newInstance();
                title = getString(R.string.header_audit_logs);
                break;
            case MODE_EMAIL:
                frag = new ChangeEmailFragment();
                title = getString(R.string.header_change_email);
                break;
            default:
                // Returning right after finish skips setting the title and adding a fragment, so
                // the screen closes without content.
                finish();
                return;
        }

        getSupportActionBar().setTitle(title);
        if (frag != null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, frag, FRAGMENT_TAG).commit();
        }
    }
}

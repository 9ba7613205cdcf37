package io.tornebex.tornebex.onboarding.admin;

import android.os.Bundle;
import android.view.Menu;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.base.BaseActivity;

/**
 * The assistant's set-up host (mode 301). Only what the office pages call on it is here so far:
 * they show its action button through showActionButton. The pages it hosts come with the
 * assistant's onboarding (issue 6 of 11).
 */
public class OnboardingAdminSetupActivity extends BaseActivity {

    private boolean mShowActionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_container);
    }

    public void showActionButton(boolean show) {
        mShowActionButton = show;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.next, menu);
        menu.findItem(R.id.action_next).setVisible(mShowActionButton);
        return true;
    }
}

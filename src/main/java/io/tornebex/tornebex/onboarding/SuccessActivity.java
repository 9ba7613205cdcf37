package io.tornebex.tornebex.onboarding;

import android.os.Bundle;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.base.BaseActivity;

/**
 * Shows SuccessFragment for the extra "mode" its starters pass (0/1 doctor, 4/5 assistant).
 */
public class SuccessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_container);
        getSupportActionBar().setTitle(R.string.success_title);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, SuccessFragment.newInstance(getIntent().getIntExtra("mode", 0)))
                    .commit();
        }
    }
}

/*
 * Hosts the review screens in one container view. A fresh launch adds a ReviewBioFragment built
 * from the intent's extras and its USER_REVIEW_BIO parcelable, and each MoveToFragmentEvent swaps
 * in the event's fragment.
 */
package io.tornebex.tornebex.review;

import android.os.Bundle;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.base.BaseActivity;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;

public class ReviewActivity extends BaseActivity {

    /**
     * Adds no back-stack entry, so Back does not return to the fragment being replaced.
     */
    public void onEvent(MoveToFragmentEvent e) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, e.getFragment())
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_container);

        // Skipped after recreation because the fragment manager restores the existing fragment, so
        // it is not added twice.
        if(savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container,
                            ReviewBioFragment.newInstance(getIntent().getExtras(),
                                    getIntent().getParcelableExtra(ReviewBioFragment.USER_REVIEW_BIO)))
                    .commit();
        }
    }
}

package io.tornebex.tornebex.base;

import de.greenrobot.event.EventBus;

/**
 * A BaseActivity that is registered on the bus while it is started; with sticky delivery when
 * isStickyAvailable() says so.
 */
public class BaseEventActivity extends BaseActivity {

    @Override
    protected void onStart() {
        super.onStart();
        if (isStickyAvailable()) {
            EventBus.getDefault().registerSticky(this);
        } else {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    protected boolean isStickyAvailable() {
        return false;
    }
}

package io.tornebex.tornebex.base;

import android.support.v4.app.Fragment;

import de.greenrobot.event.EventBus;

/**
 * A fragment that is registered on the bus while it is started, after its view exists; with
 * sticky delivery when isStickyAvailable() says so, so each start gets the sticky events again.
 */
public class BaseEventFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        if (isStickyAvailable()) {
            EventBus.getDefault().registerSticky(this);
        } else {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    protected boolean isStickyAvailable() {
        return false;
    }
}

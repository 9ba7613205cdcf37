/*
 * Event naming a fragment to move to, with an optional tag and a flag about the back stack.
 */
package io.tornebex.tornebex.bus;

import android.support.v4.app.Fragment;

public class MoveToFragmentEvent {

    private Fragment mFragment;
    /**
     * Starts false and changes only when setDisableBackStack is called.
     */
    private boolean disableBackStack;
    private String tag;

    public MoveToFragmentEvent(Fragment _fragment, String _tag) {
        mFragment = _fragment;
        tag = _tag;
    }

    /**
     * Leaves tag null; setTag can supply it later.
     */
    public MoveToFragmentEvent(Fragment _fragment) {
        mFragment = _fragment;
    }

    public Fragment getFragment() {
        return mFragment;
    }

    public boolean isDisableBackStack() {
        return disableBackStack;
    }

    public void setDisableBackStack(boolean _disableBackStack) {
        disableBackStack = _disableBackStack;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

}

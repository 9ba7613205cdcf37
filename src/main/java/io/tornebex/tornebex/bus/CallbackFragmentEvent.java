package io.tornebex.tornebex.bus;

import android.os.Bundle;

/**
 * Pairs a Bundle with an int tag taken from the constructor's fragmentTag argument.
 */
public class CallbackFragmentEvent {
    private Bundle bundle;
    private int fragmentTag;

    public CallbackFragmentEvent(Bundle bundle, int fragmentTag) {
        this.bundle = bundle;
        this.fragmentTag = fragmentTag;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public int getFragmentTag() {
        return fragmentTag;
    }
}

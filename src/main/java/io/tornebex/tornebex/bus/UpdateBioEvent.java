/*
 * Event wrapping an Intent, which is exposed through getIntent with no setter.
 */
package io.tornebex.tornebex.bus;

import android.content.Intent;

public class UpdateBioEvent {

    private Intent mIntent;

    public UpdateBioEvent(Intent intent) {
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}

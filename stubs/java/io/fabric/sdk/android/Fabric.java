/*
 * Stand-in for Fabric, the crash-reporting kits' host (not served here): starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static Fabric with(Context context, Crashlytics... kits) {
        return new Fabric();
    }
}

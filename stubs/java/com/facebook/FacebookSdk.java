/*
 * Stand-in for the Facebook SDK (a sign-in service; not rebuilt here). See login/LoginManager:
 * the sign-in completes with the identity given by the system property tornebex.facebook.token.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}

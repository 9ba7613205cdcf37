/*
 * Stand-in for the Facebook SDK's callback manager (a sign-in service; not rebuilt here):
 * the sign-in hands its result straight to the registered callback (see login/LoginManager).
 */
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}

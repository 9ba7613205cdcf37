/*
 * Stand-in for the Facebook SDK's login manager (a sign-in service; not rebuilt here).
 * A sign-in completes, on the main looper, through the last registered callback: with an
 * AccessToken whose token is the system property tornebex.facebook.token (the Facebook
 * identity), or cancelled when that property is not set.
 */
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        final String identity = System.getProperty("tornebex.facebook.token");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (identity == null || identity.isEmpty()) {
                    target.onCancel();
                    return;
                }
                AccessToken token = new AccessToken(identity);
                AccessToken.setCurrentAccessToken(token);
                target.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}

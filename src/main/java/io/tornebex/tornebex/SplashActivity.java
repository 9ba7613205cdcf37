/*
 * Launch screen that decides where a user goes on app start, based on the stored session held by
 * UserSingleton. A logged-in user's saved Facebook and refresh tokens are POSTed to the login URL
 * through the shared request queue. Success stores the returned session and opens MainActivity,
 * and a NoConnectionError opens MainActivity with the cached session. Any other error, or no
 * session at all, opens TitleActivity. Every path forwards a matching deep-link "action" query
 * parameter where it builds the intent, and every path calls finish().
 */
package io.tornebex.tornebex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.tornebex.tornebex.api.AuthApi;
import io.tornebex.tornebex.gcm.RegistrationIntentService;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.AppUtil;
import io.tornebex.tornebex.utils.JsonUtil;
import io.tornebex.tornebex.utils.LogUtil;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Compared case-insensitively with the "action" query parameter of the launch URI, so
     * "?action=CTA-Email-Share" matches while "?action=other" does not.
     */
    private final static String ACTION_EMAIL = "cta-email-share";

    /**
     * Written by both the title path and the main path, but only read right after it is set.
     */
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * Allow for crash reporting.
         */
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_verify);

        AppUtil.initLoggly(this);

        checkSession();
    }

    public void checkSession() {

        /**
         * Check Session
         */
        UserSingleton hdSession = UserSingleton.getInstance(SplashActivity.this);
        UserSession session = hdSession.getUserSession();

        // Logged-in users are re-authenticated before entering the app, so a stale token is
        // replaced rather than reused.
        if(session.isLoggedIn()) {

            updateAccessToken(hdSession);

        } else {

            Intent intent = new Intent(this, TitleActivity.class);

            if(getIntent().getData() != null) {
                Uri data = getIntent().getData();

                if ((data != null) && !(data.toString().isEmpty())) {
                    action = data.getQueryParameter("action");
                    // A missing parameter makes getQueryParameter return null, and
                    // equalsIgnoreCase(null) is false, so no extra is added.
                    if (ACTION_EMAIL.equalsIgnoreCase(action)) {
                        intent.putExtra("main-action", action);
                    }
                }
            }
            startActivity(intent);
            // Closing the splash means Back from the next screen leaves the app instead of
            // returning here.
            finish();
        }
    }

    public void updateAccessToken(UserSingleton hdSession) {

        // Both tokens come from the stored session, which assumes its user object is set whenever
        // isLoggedIn is true.
        String refresh_token = hdSession.getUserSession().refresh_token;
        String fbAccess = hdSession.getUserSession().user.fb_access_token;
        /**
         * Build a params Json (fbAccessToken, refreshTokenKey)
         * Check Auth Token is valid or not
         */
        JSONObject params = AuthApi.getFbLoginParams(SplashActivity.this, fbAccess, refresh_token);
        String url = AuthApi.getLoginUrl();

        TorneBexRequest<UserSession> request;
        request = new TorneBexRequest<>(SplashActivity.this, Request.Method.POST, url, UserSession.class,
                params,
                new Response.Listener<UserSession>() {
                    @Override
                    public void onResponse(UserSession response) {
                        UserSingleton hdSession =
                                UserSingleton.getInstance(SplashActivity.this);
                        JsonUtil.printObjectValues(response);
                        // The stored session is replaced first, so initUser works from the fresh
                        // tokens.
                        hdSession.updateUserSession(response);
                        hdSession.initUser();
                        startMainActivity(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // When offline, the user still enters the app with the cached session instead of
                // being logged out.
                if(error instanceof NoConnectionError) {
                    startMainActivity();
                } else {
                    // Any other failure sends the user back to the title screen to log in again.
                    LogUtil.d("Error" + error);
                    Intent intent = new Intent(SplashActivity.this, TitleActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        // The call is asynchronous, so the activity keeps showing its layout until one of the
        // listeners navigates away.
        RequestQueueSingleton.getInstance(SplashActivity.this).addToRequestQueue(request);

    }

    private void startMainActivity() {
        UserSingleton hdSession = UserSingleton.getInstance(SplashActivity.this);
        startMainActivity(hdSession.getUserSession());
    }

    private void startMainActivity(UserSession session) {

        /**
         * Register to GCM, enabling pub/sub,
         * if the Play Services are available.
         */
        if(AppUtil.checkPlayServices(SplashActivity.this)) {
            Intent intent = new Intent(SplashActivity.this, RegistrationIntentService.class);
            JsonUtil.printObjectValues(session.user);
            intent.putExtra("id", session.user.id);
            intent.putExtra("channel", session.user.channel);
            intent.putExtra("auth", session.getAuthToken());
            startService(intent);
        }

        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        // The session travels as an extra, so UserSession must be Parcelable or Serializable.
        intent.putExtra("user_session", session);
        intent.putExtra("mode", 0);

        // Applies the same deep-link check as the title path, so the email action reaches
        // MainActivity too.
        if(getIntent().getData() != null) {
            Uri data = getIntent().getData();

            if ((data != null) && !(data.toString().isEmpty())) {
                action = data.getQueryParameter("action");
                if (ACTION_EMAIL.equalsIgnoreCase(action)) {
                    intent.putExtra("main-action", action);
                }
            }
        }

        startActivity(intent);
        finish();
    }

}

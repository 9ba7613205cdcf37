/*
 * Supplies authentication URLs and the JSON bodies sent to them: a login body, a social-token
 * login body and a token-refresh body. The token-request bodies read the client id and secret from
 * app string resources through the given Context. A JSONException is caught and printed rather
 * than thrown, so the caller gets back whatever fields were set before the failure.
 */
package io.tornebex.tornebex.api;

import android.content.Context;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.utils.AppUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthApi {
    public static final String ENDPOINT = "https://api.clinicapp.example/api/v2";
    public static final String AUTH = "/auth";
    public static final String LOGIN = "/login";
    public static final String REGISTER = "/register";
    public static final String DOCTOR = "/doctor";
    public static final String ADMIN = "/admin";
    public static final String DEVICE = "/device";
    public static final String EMAIL_CHANGE = "/email/change";

    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String GRANT_TYPE = "grant_type";
    public static final String SCOPE = "scope";
    public static final String PASSWORD = "password";
    public static final String SCOPE_WRITE = "write";
    public static final String USERNAME = "username";
    public static final String EMAIL = "email";
    public static final String CODE = "code";
    public static final String REFRESH_TOKEN = "refresh_token";

    /**
     * Private field names for the social tokens; callers reach them only through getFbLoginParams.
     */
    private static final String FB_ACCESS_TOKEN = "fb_access_token";
    private static final String FB_REFRESH_TOKEN = "fb_refresh_token";

    public static String getLoginUrl() {
        return ENDPOINT + AUTH + LOGIN;
    }

    public static String registerDoctor() {
        return ENDPOINT + AUTH + REGISTER + DOCTOR;
    }

    public static String registerAdmin() {
        return ENDPOINT + AUTH + REGISTER + ADMIN;
    }


    public static String registerDevice() {
        return  ENDPOINT + AUTH + REGISTER + DEVICE;
    }

    /**
     * Returns the same URL as registerAdmin.
     */
    public static String getAdminRegisterUrl() {
        return ENDPOINT + AUTH + REGISTER + ADMIN;
    }

    public static String changeEmail() {
        return ENDPOINT + AUTH + EMAIL_CHANGE;
    }

    /**
     * With a null or empty password, the body carries only the username, stored under the email
     * key. Otherwise the body is a full password-grant request holding the client credentials,
     * scope write, and the username and password.
     */
    public static JSONObject getLoginParams(Context ctx, String username, String password) {
        JSONObject params = new JSONObject();
        try {
            // The null test comes first so that equals is never called on a null password.
            if (password == null || password.equals("")) {
                params.put(EMAIL, username);
            }
            else {
                params.put(CLIENT_ID, ctx.getResources().getString(R.string.client_id));
                params.put(CLIENT_SECRET, ctx.getResources().getString(R.string.client_secret));
                params.put(GRANT_TYPE, PASSWORD);
                params.put(SCOPE, SCOPE_WRITE);
                params.put(PASSWORD, password);
                params.put(USERNAME, username);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Builds a password-grant body that adds the two social tokens and device details: os_type
     * "A", the device name, and the device id from AppUtil.
     */
    public static JSONObject getFbLoginParams(Context ctx, String fbAccessToken, String fbRefreshToken) {
        JSONObject params = new JSONObject();
        try {
            params.put(CLIENT_ID, ctx.getResources().getString(R.string.client_id));
            params.put(CLIENT_SECRET, ctx.getResources().getString(R.string.client_secret));
            params.put(GRANT_TYPE, PASSWORD);
            params.put(SCOPE, SCOPE_WRITE);
            params.put(FB_ACCESS_TOKEN, fbAccessToken);
            params.put(FB_REFRESH_TOKEN, fbRefreshToken);
            params.put(PASSWORD, "admin");
            params.put(USERNAME, "admin");
            params.put("os_type", "A");
            params.put("model", AppUtil.getDeviceName());
            params.put("device_id", AppUtil.getDeviceId(ctx));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Requests a new token with grant_type refresh_token. The NullPointerException catch covers a
     * null Context or a failed resources lookup; after either, the partly filled object is
     * returned.
     */
    public static JSONObject getUpdateTokenParams(Context ctx, String refresh_token) {
        JSONObject params = new JSONObject();
        try {
            params.put(CLIENT_ID, ctx.getResources().getString(R.string.client_id));
            params.put(CLIENT_SECRET, ctx.getResources().getString(R.string.client_secret));
            params.put(GRANT_TYPE, REFRESH_TOKEN);
            params.put(SCOPE, SCOPE_WRITE);
            params.put(USERNAME, "admin");
            params.put(REFRESH_TOKEN, refresh_token);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return params;
    }
}

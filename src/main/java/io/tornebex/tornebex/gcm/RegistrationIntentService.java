/*
 * Registers the device for push delivery in the background: it obtains a GCM token, subscribes
 * that token to a PubNub channel and posts the device details to the server's device registration
 * endpoint. The caller passes the auth token, channel and user id as the intent extras "auth",
 * "channel" and "id". onHandleIntent fetches the token, hands it to initPubNub, then stores the
 * token and a completion flag in the default shared preferences; an exception anywhere in that
 * sequence sets the flag to false instead.
 */
package io.tornebex.tornebex.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.inrista.loggliest.Loggly;
import com.pubnub.api.Pubnub;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.api.AuthApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.network.GsonRequest;
import io.tornebex.tornebex.network.TorneBexPubNub;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.utils.AppUtil;
import io.tornebex.tornebex.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegisterIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Initially this call goes out to the network to retrieve the token, subsequent calls
            // are local.
            InstanceID instanceID = InstanceID.getInstance(this);
            // The token is requested for the sender id held in the gcm_defaultSenderId string
            // resource with the "GCM" scope; if this throws, the catch below marks registration
            // incomplete and nothing further runs.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);

            String auth_token = intent.getStringExtra("auth");
            String channel = intent.getStringExtra("channel");
            // Falls back to 0 when no "id" extra was supplied, and that 0 is then sent to the
            // server as the user id.
            int userId = intent.getIntExtra("id", 0);
            // Log that a token was received, without the token itself
            LogUtil.i("GCM Registration Token received");

            initPubNub(userId, token, auth_token, channel);

            // Save push registration id and token
            sharedPreferences.edit().putString("device_register_id", token).apply();
            // The flag becomes true once the PubNub call returns and the server request is queued;
            // the request itself completes later, so its outcome does not affect this flag.
            sharedPreferences.edit().putBoolean("device_register_complete", true).apply();

        } catch (Exception e) {
            // If fetching the token or registering fails, mark the registration as incomplete
            LogUtil.i("Failed to complete token refresh"+e);

            sharedPreferences.edit().putBoolean("device_register_complete", false).apply();
        }
    }

    private void initPubNub(int userId, String token, String authToken, String channel) {
        // Register for PubNub push notifications
        Pubnub pubnub = TorneBexPubNub.getInstance();
        pubnub.enablePushNotificationsOnChannel(channel, token);

        // get device info
        JSONObject params = new JSONObject();
        try {
            params.put("os_type", "A");
            params.put("device_id", token);
            params.put("model", AppUtil.getDeviceName());
            params.put("id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // call api
        final Gson gson = new Gson();
        GsonRequest<JSONObject> addDeviceRequest = new GsonRequest<>(
                Request.Method.POST, AuthApi.registerDevice(), JSONObject.class,
                TorneBexHelper.generateHeaders(authToken), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtil.i("Register success");
                        Loggly.i("user-device-register", gson.toJson(params));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.i("Register fail");
                        Loggly.i("error-user-device-register", gson.toJson(params));
                    }
                });
        // Volley runs the request asynchronously, so this method returns before either listener is
        // called.
        RequestQueueSingleton.getInstance(this).addToRequestQueue(addDeviceRequest);
    }


}

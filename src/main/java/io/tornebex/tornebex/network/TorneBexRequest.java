/*
 * A Volley request that adds retry policies chosen by HTTP method, a settable priority, and
 * recovery from expired access tokens. Each constructor hands its arguments to GsonRequest and
 * then picks the retry policy from the method. When a 4xx reply carries error code 102,
 * parseNetworkError starts a refresh-token login request. If that succeeds, the new session is
 * stored and this same request is queued again once; if it fails, a toast tells the user the
 * session expired.
 */
package io.tornebex.tornebex.network;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.AuthApi;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.LogUtil;
import io.tornebex.tornebex.utils.Toaster;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TorneBexRequest<T> extends GsonRequest<T> {

    /**
     * Counts how many times this request was re-queued after a token refresh; the success listener
     * allows only one.
     */
    private int retryCounter = 0;
    private Priority mPriority = Priority.NORMAL;
    private Context context;
    /**
     * Used for requests other than POST and PUT: 10-second timeout, up to 2 retries, and a backoff
     * multiplier of 0 so the timeout does not grow between tries.
     */
    DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy((int) (TimeUnit.SECONDS.toMillis(10)),
            2, 0);

    /**
     * POST and PUT get 20 seconds and no retries, so Volley never resends their body after a
     * timeout.
     */
    DefaultRetryPolicy postRetryPolicy = new DefaultRetryPolicy(
            (int) TimeUnit.SECONDS.toMillis(20),
            0, 0f);

    public TorneBexRequest(Context context,int method,String url,Class<T> classType,
                           Map<String,String> headers,JSONObject params,
                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method,url,classType,headers,params,listener,errorListener);
        retryCounter = 0;

        this.context = context;
        // Runs after super so getMethod already returns the method this request was built with.
        handleRetryPolicy();
    }

    public TorneBexRequest(Context context,int method, String url,Class<T> classType,
                           JSONObject params,
                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, classType, params, listener, errorListener);
        retryCounter = 0;
        this.context = context;
        handleRetryPolicy();
    }

    public TorneBexRequest(Context context,String url, Class<T> classType,
                           Map<String,String> headers, JSONObject params,
                           Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(url, classType, headers, params, listener, errorListener);
        retryCounter = 0;
        this.context = context;
        handleRetryPolicy();
    }

    public void handleRetryPolicy() {

        if (getMethod() == Method.POST || getMethod() == Method.PUT) {
            setRetryPolicy(postRetryPolicy);
        } else {
            setRetryPolicy(retryPolicy);
        }
    }

    /**
     * Volley calls this before the error listener. The original error is always returned, so the
     * caller still sees the failure even when a token refresh and re-queue follow.
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {

        if (volleyError != null && volleyError.networkResponse != null) {

            int statusCode = volleyError.networkResponse.statusCode;

            if (statusCode >= 400 && statusCode <= 499) {
                // client error
                JsonObject response = NetworkUtils.getErrorResponseObject(volleyError);

                if (response != null) {
                    JsonArray errors = response.getAsJsonArray("errors");

                    // Returns at the first error whose code is 102, so one reply starts at most
                    // one refresh.
                    for (int i = 0; errors != null && i < errors.size(); i++) {
                        JsonObject error = (JsonObject) errors.get(i);

                        int errorCode = error.get("code").getAsInt();

                        // 102: access token expired, refresh it and retry
                        if (errorCode == 102) {
                            updateAccessToken();
                            return volleyError;
                        }
                    }
                }
            }
        }

        return volleyError;
    }

    /**
     * Uses a plain GsonRequest, so this class's 102 handling and retry policies do not apply to
     * the refresh call itself.
     */
    private void updateAccessToken() {

        UserSingleton hdSession = UserSingleton.getInstance(context);
        String refresh_token = hdSession.getRefreshToken();

        JSONObject params = AuthApi.getUpdateTokenParams(context, refresh_token);

        String url = AuthApi.getLoginUrl();
        GsonRequest<UserSession> request =
                new GsonRequest<UserSession>(Method.POST,url, UserSession.class,
                params,updateTokenSuccessListener(),
                        updateTokenFailureListener());

        RequestQueueSingleton.getInstance(context).addToRequestQueue(request);
    }

    private Response.Listener updateTokenSuccessListener() {
        return new Response.Listener<UserSession>() {
            @Override
            public void onResponse(UserSession response) {
                LogUtil.d(String.valueOf(response));
                if (response != null) {

                    UserSingleton hdSession = UserSingleton.getInstance(context);
                    hdSession.updateUserSession(response);
                    // Because of this counter, the request is re-queued at most once after a
                    // refresh; if the same request expires again, it is not re-queued.
                    if (retryCounter < 1) {
                        RequestQueueSingleton.getInstance(context).addToRequestQueue(TorneBexRequest.this);
                        retryCounter++;
                    }
                }
            }
        };
    }

    private Response.ErrorListener updateTokenFailureListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtil.d(error.toString());
                Toaster.showInHandler(context, "Session is expired", Toast.LENGTH_SHORT);
            }
        };
    }

    /**
     * Overrides Volley's priority so that setPriority takes effect; the static helpers use it to
     * mark writes HIGH, and the default is NORMAL.
     */
    @Override
    public Priority getPriority() {
        return mPriority;
    }

    public void setPriority(Priority priority) {
        this.mPriority = priority;
    }
}

package io.tornebex.tornebex.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import io.tornebex.tornebex.api.TorneBexApi;

/**
 * One Volley queue for the whole app, built on the application context.
 */
public class RequestQueueSingleton {

    /**
     * When set (e.g. http://127.0.0.1:8080/api/v2), requests to TorneBexApi.ENDPOINT are sent
     * there instead. Read on every request.
     */
    private static final String API_PROPERTY = "tornebex.api";

    private static RequestQueueSingleton mInstance;
    private RequestQueue mRequestQueue;
    private Context mCtx;

    private RequestQueueSingleton(Context context) {
        mCtx = context.getApplicationContext();
        mRequestQueue = getRequestQueue();
    }

    public static synchronized RequestQueueSingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RequestQueueSingleton(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = newRequestQueue(mCtx);
        }
        return mRequestQueue;
    }

    /**
     * A queue of the caller's own, with the same tornebex.api setting as the shared one.
     */
    public static RequestQueue newRequestQueue(Context context) {
        return Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return rewriteApiUrl(originalUrl);
            }
        }));
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    private static String rewriteApiUrl(String url) {
        String api = System.getProperty(API_PROPERTY);
        if (api == null || api.isEmpty() || !url.startsWith(TorneBexApi.ENDPOINT)) {
            return url;
        }
        if (api.endsWith("/")) {
            api = api.substring(0, api.length() - 1);
        }
        return api + url.substring(TorneBexApi.ENDPOINT.length());
    }
}

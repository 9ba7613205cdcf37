/*
 * Builds an authenticated GET for the account's plans and puts it on the shared app queue. The
 * parsed reply or the error goes straight to the caller's listeners, and nothing is stored or
 * cached here.
 */
package io.tornebex.tornebex.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;

import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.objects.ObjectList;

/**
 * Billing requests that are not tied to a screen.
 */
public class PaymentRequestHandler {

    /**
     * GET .../doctor/{username}/subscribe; the plans come back in ObjectList.plans.
     */
    public static void getAllAvailablePlans(Context context, String authToken, String username,
                                            Response.Listener<ObjectList> listener,
                                            Response.ErrorListener errorListener) {
        // The subscribe path is appended directly to the doctor's URL for the given username.
        String url = DoctorApi.getDoctor(username) + DoctorApi.SUBSCRIBE;
        TorneBexRequest<ObjectList> request = new TorneBexRequest<>(context, Request.Method.GET,
                url, ObjectList.class, TorneBexHelper.generateHeaders(authToken), null,
                listener, errorListener);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(request);
    }
}

/*
 * Holds one lazily created Pubnub client along with channel and GCM identifiers. getInstance is
 * synchronized so concurrent first calls share the same client.
 */
package io.tornebex.tornebex.network;

import com.pubnub.api.Pubnub;

public class TorneBexPubNub {
    private static final String SUBSCRIBE_KEY = "YOUR_PUBNUB_SUBSCRIBE_KEY";

    public static final String CHANNEL = "yVuXMcD33kH3kqeEB5PpmItvTlFRIPwRy5yS6aJgTj3mG42yFsrxPL3xuwxWMAYRTuWpat3vRDFWjk0p";

    public static final String GCM_ID = "YOUR_GCM_REGISTRATION_ID";

    private static Pubnub mPubnub;

    public static synchronized Pubnub getInstance() {
        if (mPubnub == null) {
            mPubnub = new Pubnub("", SUBSCRIBE_KEY, "", "", false);
        }
        return mPubnub;
    }
}

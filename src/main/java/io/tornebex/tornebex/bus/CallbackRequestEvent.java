/*
 * Event with a string tag and an optional JSON error, which the one-argument constructor leaves
 * null.
 */
package io.tornebex.tornebex.bus;

import com.google.gson.JsonObject;

public class CallbackRequestEvent {

    public String tag;
    public JsonObject error;

    public CallbackRequestEvent(String _tag) {
        tag = _tag;
    }

    public CallbackRequestEvent(String _tag, JsonObject _error) {
        tag = _tag;
        error = _error;
    }
}

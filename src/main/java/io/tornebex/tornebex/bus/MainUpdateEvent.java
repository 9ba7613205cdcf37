/*
 * Event holding a string tag plus at most one payload, a username or a Bundle depending on the
 * constructor; the other stays null.
 */
package io.tornebex.tornebex.bus;

import android.os.Bundle;

public class MainUpdateEvent {
    public String tag;
    public Bundle data;
    public String username;

    public MainUpdateEvent(String _tag) {
        tag = _tag;
    }

    public MainUpdateEvent(String _tag, String _username) {
        tag = _tag;
        username = _username;
    }

    public MainUpdateEvent(String _tag, Bundle _data) {
        tag = _tag;
        data = _data;
    }
}

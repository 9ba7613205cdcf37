/*
 * Event describing a request: JSON params plus an optional url, tag and fragment supplied through
 * setters. showNext starts true for the params-only and params-with-tag constructors, and the
 * boolean constructor sets it explicitly.
 */
package io.tornebex.tornebex.bus;

import android.support.v4.app.Fragment;

import org.json.JSONObject;

public class SendRequestEvent {

    /**
     * No constructor sets this, so it stays null until setUrl is called.
     */
    private String url;
    private String tag;
    private boolean showNext;
    private JSONObject params;
    private Fragment fragment;

    /**
     * This is the only constructor under which showNext can start false.
     */
    public SendRequestEvent(JSONObject params, boolean showNext) {
        this.params = params;
        this.showNext = showNext;
    }

    public SendRequestEvent(JSONObject params, String tag) {
        this.params = params;
        this.tag = tag;
        this.showNext = true;
    }

    public SendRequestEvent(JSONObject params) {
        this.params = params;
        this.showNext = true;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public JSONObject getParams() {
        return params;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isShowNext() {
        return showNext;
    }

    public void setShowNext(boolean showNext) {
        this.showNext = showNext;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
}

package io.tornebex.tornebex.bus;

import android.support.v4.app.Fragment;

/**
 * Asks the host activity to update its toolbar: for the page that posts it, or with a given
 * title and subtitle.
 */
public class UpdateToolbarEvent {

    public Fragment fragment;
    public String title;
    public String subTitle;

    public UpdateToolbarEvent(Fragment fragment) {
        this.fragment = fragment;
    }

    public UpdateToolbarEvent(String title, String subTitle) {
        this.title = title;
        this.subTitle = subTitle;
    }

    /**
     * The page label of a wizard, e.g. "2 of 4".
     */
    public static String getPagingLabel(int page, String of, int total) {
        return page + " " + of + " " + total;
    }
}

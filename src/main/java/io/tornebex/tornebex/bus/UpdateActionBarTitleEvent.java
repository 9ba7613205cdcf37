/*
 * Event carrying a title and an optional subtitle; the single-argument constructor leaves the
 * subtitle unset.
 */
package io.tornebex.tornebex.bus;

public class UpdateActionBarTitleEvent {

    private String mTitle;
    private String mSubTitle;

    public UpdateActionBarTitleEvent(String _title) {
        mTitle = _title;
    }

    public UpdateActionBarTitleEvent(String title, String subTitle) {
        this.mTitle = title;
        this.mSubTitle = subTitle;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubTitle() {
        // Substitutes an empty string when no subtitle was given, so this getter never returns
        // null.
        return mSubTitle != null ? mSubTitle : "";
    }

    public void setSubTitle(String subTitle) {
        mSubTitle = subTitle;
    }
}

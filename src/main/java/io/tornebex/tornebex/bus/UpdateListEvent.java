/*
 * Event with a string tag and an optional Bundle that the tag-only constructor leaves null.
 */
package io.tornebex.tornebex.bus;

import android.os.Bundle;

public class UpdateListEvent {

    public String tag;
    public Bundle bdl;

    public UpdateListEvent(String _tag) {
        tag = _tag;
    }

    public UpdateListEvent(Bundle _bdl, String _tag) {
        bdl = _bdl;
        tag = _tag;
    }
}

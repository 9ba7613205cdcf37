/*
 * Event whose only content is a tag string.
 */
package io.tornebex.tornebex.bus;

public class UpdatePageEvent {

    public String tag;
    public UpdatePageEvent(String _tag) {
        tag = _tag;
    }
}

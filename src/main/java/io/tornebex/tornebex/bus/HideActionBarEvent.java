package io.tornebex.tornebex.bus;

/**
 * Event to hide the action bar
 */
public class HideActionBarEvent {

    /**
     * Carries no data; receivers act on the event type alone.
     */
    public HideActionBarEvent() {
    }
}

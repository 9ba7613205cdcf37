/*
 * Event carrying only a string tag set at construction.
 */
package io.tornebex.tornebex.bus;

public class ToggleAppointmentEvent {

    public String tag;

    public ToggleAppointmentEvent(String _tag) {
        tag = _tag;
    }
}

/*
 * Event with a string tag, an optional track id, and an appointment field that no constructor
 * sets.
 */
package io.tornebex.tornebex.bus;

import io.tornebex.tornebex.objects.Appointment;

public class UpdateAppointmentEvent {

    /**
     * Public constant for use as this event's tag value.
     */
    public static final String TAG_UPDATE_HISTORY = "update-appointment-history";

    public String tag;
    public String trackId;
    public Appointment appointment;

    public UpdateAppointmentEvent(String _tag) {
        tag = _tag;
    }

    public UpdateAppointmentEvent(String _tag, String _trackId) {
        tag = _tag;
        trackId = _trackId;
    }
}

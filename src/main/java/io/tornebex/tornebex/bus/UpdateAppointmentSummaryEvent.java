/*
 * Event with a date and an immediate flag; the no-argument form leaves date null and the flag
 * false.
 */
package io.tornebex.tornebex.bus;

import java.util.Date;

public class UpdateAppointmentSummaryEvent {

    public Date date;
    public boolean isImmediate;

    public UpdateAppointmentSummaryEvent(Date _date, boolean _isImmediate) {
        date = _date;
        isImmediate = _isImmediate;
    }

    public UpdateAppointmentSummaryEvent() {
    }
}

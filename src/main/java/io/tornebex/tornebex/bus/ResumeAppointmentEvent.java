/*
 * Event with no fields, so its arrival alone is the signal.
 */
package io.tornebex.tornebex.bus;

public class ResumeAppointmentEvent {

    public ResumeAppointmentEvent() {
    }
}

/*
 * Event carrying one message string and nothing else.
 */
package io.tornebex.tornebex.bus;

public class SnackbarAppointmentEvent {
    public String message;

    public SnackbarAppointmentEvent(String _message) {
        message = _message;
    }
}

/*
 * Event carrying a single username string given at construction.
 */
package io.tornebex.tornebex.bus;

public class UserAppointmentChangeEvent {
    public String username;

    public UserAppointmentChangeEvent(String _username) {
        username = _username;
    }
}

/*
 * Event whose only payload is a username passed to the constructor.
 */
package io.tornebex.tornebex.bus;

public class UserChangeEvent {

    public String username;

    public UserChangeEvent(String _username) {
        username = _username;
    }
}

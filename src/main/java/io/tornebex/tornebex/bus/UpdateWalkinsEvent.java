/*
 * Empty event; posting it is the whole message.
 */
package io.tornebex.tornebex.bus;

public class UpdateWalkinsEvent {

    public UpdateWalkinsEvent() {
    }
}

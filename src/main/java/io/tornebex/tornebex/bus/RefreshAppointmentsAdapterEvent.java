/*
 * Event with a string tag; the constructor does not set date, so it starts null.
 */
package io.tornebex.tornebex.bus;

import java.util.Date;

public class RefreshAppointmentsAdapterEvent {

    public Date date;
    public String tag;

    public RefreshAppointmentsAdapterEvent(String tag) {
        this.tag = tag;
    }
}

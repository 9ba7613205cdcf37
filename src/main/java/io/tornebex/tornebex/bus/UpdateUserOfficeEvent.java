/*
 * Event holding one public tag field that starts null until assigned.
 */
package io.tornebex.tornebex.bus;

public class UpdateUserOfficeEvent {

    public String tag;
}

/*
 * Event with a public tag field and the default constructor, so tag starts null.
 */
package io.tornebex.tornebex.bus;

public class UpdateUserAdminEvent {

    public String tag;
}

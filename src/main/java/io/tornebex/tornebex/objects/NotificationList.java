/*
 * Pairs a list of Notification objects with a max_pages count.
 */
package io.tornebex.tornebex.objects;

import java.util.List;

public class NotificationList {
    public List<Notification> items;
    public int max_pages;
}

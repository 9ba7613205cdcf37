/*
 * Pairs a list of State items with max_pages and a last_updated string.
 */
package io.tornebex.tornebex.objects;

import java.util.List;

public class StateList {
    public int max_pages;
    public String last_updated;
    public List<State> items;
}

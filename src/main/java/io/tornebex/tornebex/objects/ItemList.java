/*
 * Holds one page of Item results with max_pages and a last_updated string; the constants are the
 * key strings items, start_time, end_time, page, like_search and limit.
 */
package io.tornebex.tornebex.objects;

import java.util.ArrayList;

public class ItemList {

    public static final String ITEMS = "items";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String PAGE = "page";
    public static final String LIKE = "like_search";
    public static final String LIMIT = "limit";

    public int max_pages;
    public String last_updated;
    public ArrayList<Item> items;

    public ArrayList<Item> getItems() {
        return items;
    }

    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }
}

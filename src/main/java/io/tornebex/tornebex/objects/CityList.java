package io.tornebex.tornebex.objects;

import java.util.List;

/**
 * Page of cities; same shape as StateList.
 */
public class CityList {
    public List<City> items;
}

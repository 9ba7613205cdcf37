/*
 * Wraps one HashMap of String keys to Integer values, set by the constructor or setMap and handed
 * back by reference from getMap.
 */
package io.tornebex.tornebex.objects;

import java.util.HashMap;

public class MapWrapper {
    public HashMap<String, Integer> map;

    public HashMap<String, Integer> getMap() {
        return map;
    }

    public MapWrapper(HashMap<String, Integer> map) {
        this.map = map;
    }

    public void setMap(HashMap<String, Integer> map) {
        this.map = map;
    }
}

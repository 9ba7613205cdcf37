package io.tornebex.tornebex.objects;

import java.io.Serializable;

/**
 * A named list entry (hospital, HMO, specialization). toString returns name, which is the text
 * a token stands for. Serializable so token views can save their tokens with their state.
 */
public class Item implements Serializable {
    public int id;
    public String name;

    public Item(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

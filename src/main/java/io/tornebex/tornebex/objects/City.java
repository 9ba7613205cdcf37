package io.tornebex.tornebex.objects;

/**
 * toString returns name, so an AutoCompleteTextView that picks a city writes its name.
 */
public class City {
    public String name;

    @Override
    public String toString() {
        return name;
    }
}

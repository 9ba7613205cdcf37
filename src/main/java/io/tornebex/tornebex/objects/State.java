/*
 * State holds an id, slug, Country and name; toString returns just the name.
 */
package io.tornebex.tornebex.objects;

public class State{
    public static final String SEARCH_COUNTRY_CODE = "search_country_code";
    public static final String SEARCH_SLUG = "search_slug";

    public int id;
    public String slug;
    public Country country;

    public String name;

    @Override
    public String toString(){
        return name;
    }
}

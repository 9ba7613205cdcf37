/*
 * Time pairs an integer amount with a unit string; HOUR and MIN are key strings.
 */
package io.tornebex.tornebex.objects;

public class Time{
    public static final String HOUR = "hour";
    public static final String MIN  = "mins";
    public int time;
    public String unit;

    public Time(int time, String unit) {
        this.time = time;
        this.unit = unit;
    }
}

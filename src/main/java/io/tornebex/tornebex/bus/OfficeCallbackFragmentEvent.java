/*
 * Event built from an int tag alone, with every other value supplied through setters as needed, so
 * one type can carry whichever values a receiver reads for that tag. Any object field that is
 * never set stays null, and any int that is never set stays 0.
 */
package io.tornebex.tornebex.bus;

import io.tornebex.tornebex.objects.SchedType;
import io.tornebex.tornebex.objects.Schedule;
import io.tornebex.tornebex.objects.Time;

import java.util.ArrayList;

public class OfficeCallbackFragmentEvent {
    private String value;
    private int num_value;
    /**
     * Fixed at construction, because there is no setter, so the tag cannot change once the event
     * exists.
     */
    private int tag;
    private SchedType mode;
    private ArrayList<Schedule> schedules;
    private Time duration;
    private int interval;
    private ArrayList<String> hmos;

    public OfficeCallbackFragmentEvent(int _tag) {
        tag = _tag;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String _value) {
        value = _value;
    }

    public int getTag() {
        return tag;
    }

    public SchedType getMode() {
        return mode;
    }

    public void setMode(SchedType mode) {
        this.mode = mode;
    }

    /**
     * Returns the stored list reference itself, so a receiver that changes the list changes the
     * sender's list as well.
     */
    public ArrayList<Schedule> getSchedules() {
        return schedules;
    }

    /**
     * Stores the caller's list reference rather than a copy.
     */
    public void setSchedules(ArrayList<Schedule> schedules) {
        this.schedules = schedules;
    }

    public int getNum_value() {
        return num_value;
    }

    public void setNum_value(int num_value) {
        this.num_value = num_value;
    }

    public Time getDuration() {
        return duration;
    }

    public int getInterval() {
        return interval;
    }

    public void setDuration(Time duration) {
        this.duration = duration;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public ArrayList<String> getHmos() {
        return hmos;
    }

    public void setHmos(ArrayList<String> hmos) {
        this.hmos = hmos;
    }
}

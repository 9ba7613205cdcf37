package io.tornebex.tornebex.objects;

import java.util.List;

/**
 * Page of appointments. The list endpoint fills items, the walk-in endpoint walkins, and the
 * block-time check appointments (the conflicting ones); the others stay null.
 */
public class AppointmentList {
    public List<Appointment> items;
    public List<Appointment> walkins;
    public List<Appointment> appointments;
    public int max_pages;
}

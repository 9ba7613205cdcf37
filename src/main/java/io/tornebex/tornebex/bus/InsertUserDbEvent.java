/*
 * Holds the data for one background write and starts from one of two constructors: a username, or
 * a UserSession. The date, appointment list and tag are then filled through setters, and the two
 * public flags are set directly.
 */
package io.tornebex.tornebex.bus;

import java.util.Date;
import java.util.List;

import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.objects.UserSession;

/**
 * Carries what a subscriber stores on a background thread: a user session, or a user's
 * appointments of a date. The tag tells the subscribers apart.
 */
public class InsertUserDbEvent {

    public boolean isForced;
    public boolean isImmediate;

    private String mTag;
    private String mUsername;
    private UserSession mUserSession;
    private Date mDate;
    private List<Appointment> mAppointmentList;

    /**
     * With this constructor the session stays null, and with the other the username stays null;
     * exactly one of the two is set.
     */
    public InsertUserDbEvent(String username) {
        mUsername = username;
    }

    public InsertUserDbEvent(UserSession userSession) {
        mUserSession = userSession;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public String getUsername() {
        return mUsername;
    }

    public UserSession getUserSession() {
        return mUserSession;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public List<Appointment> getAppointmentList() {
        return mAppointmentList;
    }

    /**
     * Keeps the caller's list reference as given; later changes to that list show through the
     * getter.
     */
    public void setAppointmentList(List<Appointment> appointmentList) {
        mAppointmentList = appointmentList;
    }
}

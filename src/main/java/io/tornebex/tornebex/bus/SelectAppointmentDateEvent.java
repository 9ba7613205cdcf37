/*
 * Event carrying an appointment date and a forced flag. The two string constructors parse the date
 * through DateUtil.parseStringToDate, and the third takes a Date directly. Without an explicit
 * flag, the event is not forced.
 */
package io.tornebex.tornebex.bus;

import io.tornebex.tornebex.utils.DateUtil;

import java.util.Date;

/**
 * This class is for change Dates of Appointments
 */
public class SelectAppointmentDateEvent {

    public Date date;
    public boolean isForced;

    public SelectAppointmentDateEvent(String dateString) {
        date = DateUtil.parseStringToDate(dateString);
        isForced = false;
    }

    public SelectAppointmentDateEvent(String dateString, boolean isForced) {
        date = DateUtil.parseStringToDate(dateString);
        this.isForced = isForced;
    }

    public SelectAppointmentDateEvent(Date _date, boolean _isForced) {
        date = _date;
        isForced = _isForced;
    }

}

package io.tornebex.tornebex.bus;

import io.tornebex.tornebex.utils.DateUtil;

import java.util.Date;

/**
 * This class is for change Dates of Appointments
 */
public class SelectAppointmentDateEvent {

    public Date date;
    /**
     * Defaults to false unless a constructor with isForced passes true.
     */
    public boolean isForced;

    /**
     * The string is parsed by DateUtil.parseStringToDate, so its format must match what that
     * method accepts.
     */
    public SelectAppointmentDateEvent(String view) {
        date = DateUtil.parseStringToDate(view);
        isForced = false;
    }

    public SelectAppointmentDateEvent(String view, boolean isForced) {
        date = DateUtil.parseStringToDate(view);
        this.isForced = isForced;
    }

    public SelectAppointmentDateEvent(Date _date, boolean _isForced) {
        date = _date;
        isForced = _isForced;
    }

}

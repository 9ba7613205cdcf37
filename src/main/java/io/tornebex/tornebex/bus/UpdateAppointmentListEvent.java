/*
 * Event with a tag and an optional date, which the string constructor gets by parsing through
 * DateUtil.parseStringToDate.
 */
package io.tornebex.tornebex.bus;

import io.tornebex.tornebex.utils.DateUtil;

import java.util.Date;

public class UpdateAppointmentListEvent {

    public String tag;
    public Date date;

    /**
     * Leaves date null.
     */
    public UpdateAppointmentListEvent(String _tag) {
        tag = _tag;
    }

    public UpdateAppointmentListEvent(String _tag, Date _date) {
        date = _date;
        tag = _tag;
    }

    public UpdateAppointmentListEvent(String _tag, String _date) {
        tag = _tag;
        date = DateUtil.parseStringToDate(_date);
    }
}

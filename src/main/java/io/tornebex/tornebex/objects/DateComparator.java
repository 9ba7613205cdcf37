package io.tornebex.tornebex.objects;

import io.tornebex.tornebex.utils.DateUtil;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders appointments by start_time, earliest first. A start_time that is missing or does not
 * parse sorts last.
 */
public class DateComparator implements Comparator<Appointment> {

    @Override
    public int compare(Appointment lhs, Appointment rhs) {
        Date lhsDate = getStart(lhs);
        Date rhsDate = getStart(rhs);
        if (lhsDate == null) {
            return rhsDate == null ? 0 : 1;
        }
        if (rhsDate == null) {
            return -1;
        }
        return lhsDate.compareTo(rhsDate);
    }

    private static Date getStart(Appointment appt) {
        return appt.start_time != null ? DateUtil.parseStringToDate(appt.start_time) : null;
    }
}

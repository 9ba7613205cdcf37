/*
 * Event carrying either a title or a date, depending on which constructor was used. getMonth and
 * getDate pass date to DateUtil, which receives null when the title constructor was used.
 * toRelativeTime picks the plural suffix for the gap between a given time and now.
 */
package io.tornebex.tornebex.bus;

import io.tornebex.tornebex.utils.DateUtil;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatterBuilder;

public class UpdateTitleDateEvent {

    public String title;
    public Date date;

    public UpdateTitleDateEvent(Date _date) {
        date = _date;
    }

    public UpdateTitleDateEvent(String _title) {
        title = _title;
    }

    public String getMonth() {
        return DateUtil.getMonthYear(date);
    }


    /**
     * Returns the plural suffix ("" or "s") for the largest unit between the given time and now.
     */
    protected final String toRelativeTime(DateTime start) {
        long time = System.currentTimeMillis();
        DateTime end = new DateTime();
        // The absolute gap in milliseconds chooses which single unit gets printed.
        long millis = Math.abs(start.getMillis() - time);

        Period period = new Period(start, end);
        PeriodFormatterBuilder builder = new PeriodFormatterBuilder();

        // Thresholds run from the largest unit down, and the first match wins. For example, a
        // 25-hour gap of 90,000,000 ms exceeds 86,400,000 but not 604,800,000, so only days are
        // appended and the period prints as "1 day".
        if (millis > 31449600000L) {
            builder.appendYears().appendSuffix(" year");
        } else if (millis > 2592000000L) {
            builder.appendMonths().appendSuffix(" month");
        } else if (millis > 604800000L) {
            builder.appendWeeks().appendSuffix(" week");
        } else if (millis > 86400000L) {
            builder.appendDays().appendSuffix(" day");
        } else if (millis > 3600000L) {
            builder.appendHours().appendSuffix(" hour");
        } else if (millis > 60000L) {
            builder.appendMinutes().appendSuffix(" minute");
        } else if (millis > 1000L) {
            builder.appendSeconds().appendSuffix(" second");
        }

        // printZeroNever omits zero values, so a gap of 1,000 ms or less, where no unit was
        // appended, prints an empty string.
        String pluralCheck = builder.printZeroNever().toFormatter().print(period);

        // Only a leading "1 " counts as singular: "1 day" returns "", while "3 day", "11 day" or
        // an empty string return "s".
        return pluralCheck.startsWith("1 ") ? "" : "s";
    }


    public String getDate() {
        return DateUtil.getRelativeTime(date);
    }
}

/*
 * Converts between Date, Calendar and text with SimpleDateFormat and Joda-Time, using the patterns
 * above or one the caller passes. Each call builds its own formatter, so no formatter instance is
 * shared between calls. Failure handling differs: getWordDate throws ParseException, the time
 * converters return "" or null, and parseStringToDate returns null, which
 * convertDateToFormat(String, …) and parseStringToCalendar then pass on. getRelativeTime turns a
 * date into a label such as "TOMORROW" or "3 WEEKS AGO" from a count of whole local days.
 */
package io.tornebex.tornebex.utils;

import android.os.Bundle;

import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class DateUtil {

    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    public static final String TIME_FORMAT = "hh:mm a";
    public static final String MONTH_DATE = "MMM dd";
    public static final String MONTH_YEAR = "MMM yyyy";

    /**
     * These are not final, so reassigning either one changes what every later getDisplayTime call
     * parses and prints.
     */
    public static String DEFAULT_TIME_FORMAT = "kk:mm:ss";
    public static String DISPLAY_TIME_FORMAT = "hh:mma";

    public static final String ISO_8601 = "yyyy-MM-dd HH:mm:ssZ";
    public static final String ISO_8601_TZD = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static final String TIME_HH_MM = "hh:mm";

    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * monthOfYear is 0-based like Calendar.MONTH, matching the "month" value from getCalendarArgs;
     * the time of day stays at now, but the pattern prints only the date.
     */
    public static String getDate(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        Format formatter = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
        return formatter.format(calendar.getTime());
    }

    public static Bundle getCalendarArgs() {
        Calendar c = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putInt("year", c.get(Calendar.YEAR));
        args.putInt("month", c.get(Calendar.MONTH));
        args.putInt("day", c.get(Calendar.DAY_OF_MONTH));
        return args;
    }

    /**
     * Input must be yyyy-MM-dd; with MONTH_DATE as the format, the output is an abbreviated month
     * name and a two-digit day.
     */
    public static String getWordDate(String numberDate, String format) throws ParseException {
        DateFormat numberFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = numberFormat.parse(numberDate);
        DateFormat wordFormat = new SimpleDateFormat(format);
        return wordFormat.format(date);
    }

    /**
     * The hh pattern has no AM/PM marker, so input is read as AM: "09:15" gives "09:15 AM" and
     * "12:30" gives "12:30 AM"; unparsable text yields "".
     */
    public static String convertTo12HrFormat(String time) {
        String conversion = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(TIME_HH_MM);
            final Date dateObj = sdf.parse(time);
            conversion = new SimpleDateFormat(TIME_FORMAT).format(dateObj);
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        return conversion;
    }

    public static String convertTo12HrFormat(Date dateTime) {
        return new SimpleDateFormat(TIME_FORMAT).format(dateTime);
    }

    /**
     * Reads 24-hour input, so "14:30" gives "02:30 PM"; returns "" on a parse failure.
     */
    public static String convertToHourFormat(String time) {
        String conversion = "";
        try {
            LogUtil.d("hour con" + time);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            final Date dateObj = sdf.parse(time);
            conversion = new SimpleDateFormat(TIME_FORMAT).format(dateObj);
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        return conversion;
    }

    /**
     * Expects hours 0-11 with a marker, such as "02:30 PM"; returns null on failure.
     */
    public static Date parseTime(String time) {
        Date date = null;
        DateFormat timeFormat = new SimpleDateFormat("KK:mm a");
        try {
            date = timeFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Takes the time of day from an HH:mm:ss string and the year, month and day from calDate.
     * set(y, m, d) leaves the parsed hour, minute and second in place. Returns null if the time
     * does not parse.
     */
    public static Calendar convertToDateTime(Calendar calDate, String time) {
        Calendar calendar = Calendar.getInstance();
        DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        try {
            Date date = timeFormat.parse(time);

            calendar.setTime(date);
            calendar.set(calDate.get(Calendar.YEAR),
                    calDate.get(Calendar.MONTH),
                    calDate.get(Calendar.DAY_OF_MONTH));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
        return calendar;
    }

    /**
     * Prints in UTC, so the offset is always +0000; parseDateToIsoFormat below uses the device
     * zone instead, for example +0530.
     */
    public static String parseDateToUTCFormat(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat formatter = new SimpleDateFormat(ISO_8601_TZD);
        formatter.setTimeZone(tz);
        return formatter.format(calendar.getTime());
    }

    public static String parseDateToIsoFormat(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        SimpleDateFormat formatter = new SimpleDateFormat(ISO_8601_TZD);
        return formatter.format(calendar.getTime());
    }

    /**
     * The string must match ISO_8601_TZD, because it is parsed through parseStringToDate first.
     */
    public static String convertDateToFormat(String date, String format) {
        return new SimpleDateFormat(format).format(parseStringToDate(date));
    }

    public static String convertDateToFormat(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }

    public static String convertDateToDefaultFormat(Date date) {
        return new SimpleDateFormat(DEFAULT_DATE_FORMAT).format(date);
    }

    /**
     * Returns null when the text does not match format, so callers must check the result.
     */
    public static Date parseStringToDateFormat(String dateTime, String format) {
        Date date = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        try {
            date = dateFormat.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public static Date parseStringToDate(String dateTime) {
        return parseStringToDateFormat(dateTime, ISO_8601_TZD);
    }

    /**
     * Input must parse with ISO_8601_TZD, since setTime receives whatever parseStringToDate
     * returns.
     */
    public static Calendar parseStringToCalendar(String dateTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtil.parseStringToDate(dateTime));
        return calendar;
    }

    public static String formatDateTime(Date dateTime) {
        return new SimpleDateFormat("EEEE, MMMM d hh:mm a").format(dateTime);
    }

    /**
     * Uses the same threshold as formatDuration: 60 or more gives "hour".
     */
    public static String getUnit(int mins) {
        return mins >= 60 ? "hour" : "minutes";
    }

    /**
     * Hours come from integer division, so 45 gives "45 mins", 90 gives "1 hour" and 150 gives "2
     * hours".
     */
    public static String formatDuration(int mins) {
        String str = mins + " mins";
        if(mins >= 60) {
            int hours = mins/60;
            if (hours == 1) {
                str = hours + " hour";
            } else {
                str = hours + " hours";
            }
        }
        return str;
    }

    /**
     * kk reads hours 1-24, so "14:05:00" gives "02:05PM"; unlike the convert methods, this returns
     * null on failure.
     */
    public static String getDisplayTime(String strTime) {
        SimpleDateFormat defaultFormat = new SimpleDateFormat(DEFAULT_TIME_FORMAT);
        SimpleDateFormat displayFormat = new SimpleDateFormat(DISPLAY_TIME_FORMAT);

        String result = null;
        try {
            Date date = defaultFormat.parse(strTime);
            result = displayFormat.format(date);
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Compares calendar days in the default time zone, so two instants can count as the same day
     * in one zone and not in another.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        final SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        return fmt.format(date1).equals(fmt.format(date2));
    }

    public static String getMonthYear(Date date) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return new SimpleDateFormat("MMMM yyyy").format(cal.getTime());
    }

    /**
     * Compares instants to choose the future or past branch, but measures the gap in whole local
     * days, so any time today gives "TODAY".
     */
    public static String getRelativeTime(Date date) {
        DateTime dateTime = new DateTime(date);
        Date now = new Date();
        DateTime dateTimeNow = new DateTime(now);
        PeriodFormatterBuilder formatterBuilder = new PeriodFormatterBuilder();
        PeriodFormatter formatter;
        Period period;
        Days days;
        String prettyTime;

        if(now.getTime() - date.getTime() < 0) {
            period = new Period(dateTimeNow.toLocalDate(), dateTime.toLocalDate());
            days = Days.daysBetween(dateTimeNow.toLocalDate(), dateTime.toLocalDate());


            int dv = Math.abs(days.getDays());
            // Rounds a leftover part up: 10 days ahead is 1 week 3 days, becomes 2 weeks, and
            // prints "NEXT 2 WEEKS".
            if (period.getMonths() >= 1 && (period.getWeeks() >= 1 || period.getDays() >= 1)) {
                period = period.plusMonths(1);
            } else if (period.getWeeks() >= 1 && period.getDays() >= 1) {
                period = period.plusWeeks(1);
            }
            LogUtil.d("dv " + dv);
            // The day count dv picks which single field is printed, but the number shown comes
            // from the rounded period.
            if (dv >= 365) {
                formatterBuilder.appendPrefix("NEXT ").appendYears().appendSuffix(" YEAR", " YEARS");
            } else if(dv > 30) {
                formatterBuilder.appendPrefix("NEXT ").appendMonths().appendSuffix(" MONTH", " MONTHS");
            } else if(dv == 30) {
                formatterBuilder.appendLiteral("NEXT 30 DAYS");
            } else if(dv > 7) {
                formatterBuilder.appendPrefix("NEXT ").appendWeeks().appendSuffix(" WEEK", " WEEKS");
            } else if (dv == 7) {
                formatterBuilder.appendLiteral("NEXT 7 DAYS");
            } else if (dv >= 2) {
                // dv is at least 2 here, so the plural suffix is the one printed, as in "NEXT 3
                // DAYS".
                formatterBuilder.appendPrefix("NEXT ").appendDays().appendSuffix("DAY", " DAYS");
            } else if (dv == 1) {
                formatterBuilder.appendLiteral("TOMORROW");
            } else if (dv == 0) {
                formatterBuilder.appendLiteral("TODAY");
            }
            formatter = formatterBuilder.toFormatter();
            prettyTime = formatter.print(period);
        } else {
            period = new Period(dateTime.toLocalDate(), dateTimeNow.toLocalDate());
            days = Days.daysBetween(dateTime.toLocalDate(), dateTimeNow.toLocalDate());
            if(period.getMonths() >= 1 && (period.getWeeks() >= 1 || period.getDays() >= 1)) {
                period = period.plusMonths(1);
            } else if(period.getWeeks() >= 1 && period.getDays() >= 1) {
                period = period.plusWeeks(1);
            }

            int dv = Math.abs(days.getDays());
            LogUtil.i("pastdays=" + dv);
            if(dv >= 365) {
                formatterBuilder.appendYears().appendSuffix(" YEAR AGO", " YEARS AGO");
            } else if(dv >= dateTime.dayOfMonth().getMaximumValue()) {
                formatterBuilder.appendMonths().appendSuffix(" MONTH AGO", " MONTHS AGO");
            } else if(dv > 7) {
                formatterBuilder.appendWeeks().appendSuffix(" WEEK AGO", " WEEKS AGO");
            } else if (dv == 7) {
                formatterBuilder.appendLiteral("7 DAYS AGO");
            } else if (dv >= 2) {
                formatterBuilder.appendDays().appendSuffix(" DAY AGO", " DAYS AGO");
            } else if (dv == 1) {
                formatterBuilder.appendLiteral("1 DAY AGO");
            } else if (dv == 0) {
                formatterBuilder.appendLiteral("TODAY");
            }
            formatter = formatterBuilder.toFormatter();
            prettyTime = formatter.print(period);
        }

        return prettyTime;
    }
}

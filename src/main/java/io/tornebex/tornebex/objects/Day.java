package io.tornebex.tornebex.objects;

import android.content.Context;

import io.tornebex.tornebex.R;

/**
 * Days of the week in schedule order, 0 = Sunday to 6 = Saturday, so ordinal() equals the number
 * a schedule stores in its day field. getValue gives that number as a string.
 */
public enum Day {
    SUNDAY(R.string.day_sym_sunday, R.string.day_sunday),
    MONDAY(R.string.day_sym_monday, R.string.day_monday),
    TUESDAY(R.string.day_sym_tuesday, R.string.day_tuesday),
    WEDNESDAY(R.string.day_sym_wednesday, R.string.day_wednesday),
    THURSDAY(R.string.day_sym_thursday, R.string.day_thursday),
    FRIDAY(R.string.day_sym_friday, R.string.day_friday),
    SATURDAY(R.string.day_sym_saturday, R.string.day_saturday);

    private final int symRes;
    private final int nameRes;

    Day(int symRes, int nameRes) {
        this.symRes = symRes;
        this.nameRes = nameRes;
    }

    /**
     * The day number as sent to the server, e.g. "1" for MONDAY.
     */
    public String getValue() {
        return String.valueOf(ordinal());
    }

    /**
     * Returns null for a number outside 0 to 6.
     */
    public static Day of(int day) {
        Day[] days = values();
        if (day < 0 || day >= days.length) {
            return null;
        }
        return days[day];
    }

    /**
     * Short mark such as "M" or "Th"; marks of several days are joined without a separator.
     */
    public String toSym(Context context) {
        return context.getString(symRes);
    }

    /**
     * Full name such as "Monday".
     */
    public String toDayString(Context context) {
        return context.getString(nameRes);
    }
}

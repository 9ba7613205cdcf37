package io.tornebex.tornebex.modules.collapsible.manager;

import org.joda.time.LocalDate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The dates of one calendar page: the week or the month around its date, the selected day, which
 * days can be picked and how many appointments each day holds. Weeks start on Sunday.
 */
public class CalendarManager {

    public enum State {
        MONTH, WEEK
    }

    private State mState;
    private LocalDate mSelected;
    private final LocalDate mMinDate;
    private final LocalDate mMaxDate;
    /**
     * Day numbers as a schedule stores them: 0 = Sunday to 6 = Saturday.
     */
    private final ArrayList<Integer> mDisabledWeekdays;
    private HashMap<String, Integer> mDensityMap = new HashMap<>();
    private List<List<LocalDate>> mWeeks = new ArrayList<>();

    public CalendarManager(LocalDate selected, State state, LocalDate minDate, LocalDate maxDate) {
        this(selected, state, minDate, maxDate, null);
    }

    public CalendarManager(LocalDate selected, State state, LocalDate minDate, LocalDate maxDate,
                           ArrayList<Integer> disabledWeekdays) {
        mSelected = selected;
        mState = state;
        mMinDate = minDate;
        mMaxDate = maxDate;
        mDisabledWeekdays = disabledWeekdays != null ? disabledWeekdays : new ArrayList<Integer>();
        refresh();
    }

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
    }

    /**
     * Sets the state and rebuilds the page around the selected day.
     */
    public void toggleToState(State state) {
        mState = state;
        refresh();
    }

    /**
     * The page shows the week or month holding this date, with the date selected. refresh()
     * rebuilds the page.
     */
    public void setDateTime(LocalDate date) {
        mSelected = date;
    }

    /**
     * Selects the day if it can be picked; returns whether it was.
     */
    public boolean selectDay(LocalDate date) {
        if (!isEnabled(date)) {
            return false;
        }
        mSelected = date;
        refresh();
        return true;
    }

    public LocalDate getSelectedDay() {
        return mSelected;
    }

    /**
     * Rebuilds the weeks of the page: one week in WEEK state, every week touching the month in
     * MONTH state.
     */
    public void refresh() {
        mWeeks = new ArrayList<>();
        LocalDate start;
        LocalDate end;
        if (mState == State.WEEK) {
            start = weekStart(mSelected);
            end = start.plusDays(6);
        } else {
            start = weekStart(mSelected.withDayOfMonth(1));
            end = mSelected.dayOfMonth().withMaximumValue();
        }
        for (LocalDate day = start; !day.isAfter(end); day = day.plusWeeks(1)) {
            List<LocalDate> week = new ArrayList<>();
            for (int i = 0; i < 7; i++) {
                week.add(day.plusDays(i));
            }
            mWeeks.add(week);
        }
    }

    public List<List<LocalDate>> getWeeks() {
        return mWeeks;
    }

    public LocalDate getFirstDay() {
        return mWeeks.get(0).get(0);
    }

    public LocalDate getLastDay() {
        List<LocalDate> last = mWeeks.get(mWeeks.size() - 1);
        return last.get(last.size() - 1);
    }

    /**
     * False for days before the minimum, after the maximum, or on a disabled weekday.
     */
    public boolean isEnabled(LocalDate date) {
        if (mMinDate != null && date.isBefore(mMinDate)) return false;
        if (mMaxDate != null && date.isAfter(mMaxDate)) return false;
        return !mDisabledWeekdays.contains(date.getDayOfWeek() % 7);
    }

    /**
     * In MONTH state, days of the neighbouring months shown to fill the first and last week
     * answer false.
     */
    public boolean isInPage(LocalDate date) {
        return mState == State.WEEK || date.getMonthOfYear() == mSelected.getMonthOfYear();
    }

    /**
     * Keys are "yyyy-MM-dd".
     */
    public void setDateDensityMap(HashMap<String, Integer> densityMap) {
        mDensityMap = densityMap != null ? densityMap : new HashMap<String, Integer>();
    }

    public int getDensity(LocalDate date) {
        Integer count = mDensityMap.get(date.toString("yyyy-MM-dd"));
        return count != null ? count : 0;
    }

    private static LocalDate weekStart(LocalDate date) {
        return date.minusDays(date.getDayOfWeek() % 7);
    }
}

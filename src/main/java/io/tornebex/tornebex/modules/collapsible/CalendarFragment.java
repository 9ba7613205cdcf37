/*
 * Shows a swipeable week or month calendar on an endless pager that cycles through four
 * DateGridFragment pages, each driven by its own CalendarManager. onCreateView reads the
 * collapsible, range and week-view flags and builds the MonthPagerAdapter and its
 * InfinitePagerAdapter wrapper. setupCalendarPages then pairs the adapter's first four fragments
 * with managers anchored on today, the next two periods and the previous one. The inner
 * DatePageChangeListener holds the current page and date, and each page change shifts that date by
 * one week or month and re-dates the neighbouring managers. A pager position maps to fragment and
 * manager index position % 4, and selection, toggle, range and page events go out through the
 * CalendarListener.
 */
package io.tornebex.tornebex.modules.collapsible;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hirondelle.date4j.DateTime;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.modules.collapsible.manager.CalendarManager;
import io.tornebex.tornebex.modules.infiniteviewpager.InfinitePagerAdapter;
import io.tornebex.tornebex.modules.infiniteviewpager.InfiniteViewPager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.joda.time.LocalDate;

public class CalendarFragment extends Fragment {

    private static final String IS_COLLAPSIBLE = "calendar-isCollapsible";
    private static final String IS_DATE_RANGE = "calendar-isDateRange";
    private static final String IS_WEEKVIEW = "calendar-isWeekView";
    /**
     * Count of cycling pages. Every pager position is reduced modulo this value to pick a fragment
     * and a manager, so fragments and datePagerManagers need at least this many entries.
     */
    public static final int NUMBER_OF_PAGES = 4;
    private ArrayList<DateGridFragment> fragments;
    private InfinitePagerAdapter infinitePagerAdapter;
    private MonthPagerAdapter pagerAdapter;
    private CalendarListener calendarListener;
    private InfiniteViewPager dateViewPager;
    private DatePageChangeListener pageChangeListener;
    /**
     * Filled by setupCalendarPages in the order current, next, next-after and previous (indices 0
     * to 3), which matches the modulo arithmetic of DatePageChangeListener; the same list object
     * is handed to that listener.
     */
    private ArrayList<CalendarManager> datePagerManagers = new ArrayList<CalendarManager>();
    private View view;
    private ArrayList<Integer> disabledWeekdays;
    private boolean isCollapsible = true;
    /**
     * State used by page refreshes; it is set at setup and on each toggle.
     */
    private CalendarManager.State currentState;
    /**
     * minDate and maxDate start at the construction instant and can only widen, through setMinDate
     * and setMaxDate.
     */
    private Date minDate, maxDate, currentDate;
    /**
     * Handed to every manager during setup and by setMonthsDensityMap.
     */
    private HashMap<String, Integer> mMonthsDensityMap;
    private boolean isDateRange = false;
    private boolean isWeekView = true;

    /**
     * The flags are read back in onCreateView; isWeekView false starts the pages in MONTH state.
     */
    public static CalendarFragment newInstance(boolean isCollapsible, boolean isWeekView, boolean isDateRange) {
        CalendarFragment frag = new CalendarFragment();
        Bundle bdl = new Bundle();
        bdl.putBoolean(IS_COLLAPSIBLE, isCollapsible);
        bdl.putBoolean(IS_DATE_RANGE, isDateRange);
        bdl.putBoolean(IS_WEEKVIEW, isWeekView);
        frag.setArguments(bdl);


        return frag;
    }

    public CalendarFragment() {
        mMonthsDensityMap = new HashMap<String, Integer>();
        minDate = new Date();
        maxDate = new Date();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.swipe_calendar_view, container, false);
        CalendarManager.State selectedState =CalendarManager.State.WEEK ;

        // Without arguments the fields keep their defaults and the pages start in WEEK state. A
        // missing IS_DATE_RANGE key reads as true here, while the field itself defaults to false.
        if (getArguments() != null) {
            isCollapsible = getArguments().getBoolean(IS_COLLAPSIBLE, true);
            isDateRange = getArguments().getBoolean(IS_DATE_RANGE, true);
              if(! getArguments().getBoolean(IS_WEEKVIEW, true)){
                  selectedState=CalendarManager.State.MONTH;
              }else{
                  selectedState=CalendarManager.State.WEEK;
              }
        }

        // Intialization
        final LocalDate now = new LocalDate();
        // The adapter must exist before setupCalendarPages runs, because that method takes its
        // fragments.
        pagerAdapter = new MonthPagerAdapter(getChildFragmentManager(), isCollapsible, isDateRange);
        dateViewPager = (InfiniteViewPager) view.findViewById(R.id.months_infinite_pager);
        infinitePagerAdapter = new InfinitePagerAdapter(pagerAdapter);

        setupCalendarPages(now, view,selectedState);
        return view;
    }

    /**
     * Rebuilds the pages around today, always in WEEK state whatever the current state is.
     */
    public void refreshListener() {

        final LocalDate now = new LocalDate();

        setupCalendarPages(now, view,CalendarManager.State.WEEK);
    }


    /**
     * Reads the page listener's date, so setupCalendarPages must have run first.
     */
    public Date getSelectedDate() {
        return pageChangeListener.getCurrentDateTime().toDate();
    }

    /**
     * Since the listener's current page is passed back to it, refreshManagers takes its same-page
     * branch: it re-dates the current page and both neighbours without stepping. The listener is
     * then told with needRefresh true.
     */
    public void setSelectedDate(Date date) {
        pageChangeListener.setCurrentDateTime(new LocalDate(date));
        pageChangeListener.refreshManagers(currentState, pageChangeListener.getCurrentPage());

        calendarListener.onSelectDate(date, true);
    }

    /**
     * Only the visible page receives the range; the other three pages get null bounds.
     */
    public void setSelectedDateRange(Date d1, Date d2) {
        pageChangeListener.updateDateRange(pageChangeListener.getCurrentPage(), new LocalDate(d1), new LocalDate(d2));
    }

    public HashMap<String, Integer> getMonthsDensityMap() {
        return mMonthsDensityMap;
    }

    /**
     * Only stores the map. It reaches the managers at the next setupCalendarPages.
     */
    public void initMonthsDensityMap(HashMap<String, Integer> densityMap) {
        mMonthsDensityMap = densityMap;
    }

    /**
     * Pushes the map into all four managers, then redraws the pages around the current one.
     */
    public void setMonthsDensityMap(HashMap<String, Integer> monthsDensityMap) {
        mMonthsDensityMap = monthsDensityMap;
        for (int step = 0; step < NUMBER_OF_PAGES; ++step) {
            pageChangeListener.getCalendarManagers().get(step).setDateDensityMap(monthsDensityMap);
        }
        pageChangeListener.refreshManagers(currentState, pageChangeListener.getCurrentPage());
    }

    public Date getMinDate() {
        return minDate;
    }

    /**
     * Keeps the argument only if it is earlier than the stored bound, so the bound can move back
     * but never forward. For example, with minDate set to now, yesterday is kept and tomorrow is
     * ignored.
     */
    public void setMinDate(Date min) {
        if (min.before(minDate)) {
            minDate = min;
        }
    }

    public Date getMaxDate() {
        return maxDate;
    }

    /**
     * Mirror of setMinDate: only a later date replaces the stored bound.
     */
    public void setMaxDate(Date max) {
        if (max.after(maxDate)) {
            maxDate = max;
        }
    }

    /**
     * Each manager's range runs from the first of its anchor's month to one year past the anchor.
     * The previous page is the exception: its range ends one year after nowDate.
     */
    public void setupCalendarPages(LocalDate nowDate, View v, CalendarManager.State selectedState) {

        final LocalDate date = nowDate;
        currentDate = date.toDate();
        pageChangeListener = new DatePageChangeListener();
        currentState = selectedState;

        final CalendarManager currentManager = new CalendarManager(date, selectedState, date.withDayOfMonth(1),
                date.plusYears(1),  disabledWeekdays);
        HashMap<String, ArrayList<Date>> dateDensityMap = new HashMap<>();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, 1);
        cal.add(Calendar.DATE, 1);
        cal.add(Calendar.DATE, 1);
        pageChangeListener.setCurrentDateTime(date);

        LocalDate nextDateTime;
        LocalDate nextDateTime2;
        LocalDate prevDateTime;
        // Example: with nowDate on the 15th, WEEK gives anchors on the 22nd, the 29th and the 8th.
        // MONTH gives the 15th of the next two months and of the previous month.
        if (selectedState == CalendarManager.State.WEEK) {
            nextDateTime = date.plusWeeks(1);
            nextDateTime2 = nextDateTime.plusWeeks(1);
            prevDateTime = date.minusWeeks(1);
        } else {
            nextDateTime = date.plusMonths(1);
            nextDateTime2 = nextDateTime.plusMonths(1);
            prevDateTime = date.minusMonths(1);

        }
        final CalendarManager nextManager = new CalendarManager(nextDateTime, selectedState,
                nextDateTime.withDayOfMonth(1), nextDateTime.plusYears(1), disabledWeekdays);
        final CalendarManager next2Manager = new CalendarManager(nextDateTime2, selectedState,
                nextDateTime2.withDayOfMonth(1), nextDateTime2.plusYears(1),  disabledWeekdays);
        final CalendarManager prevManager = new CalendarManager(prevDateTime, selectedState,
                prevDateTime.withDayOfMonth(1), date.plusYears(1),  disabledWeekdays);

        // This order fixes index 0 as current, 1 as next, 2 as next-after and 3 as previous;
        // getNext and getPrevious rely on it.
        datePagerManagers.add(currentManager);
        datePagerManagers.add(nextManager);
        datePagerManagers.add(next2Manager);
        datePagerManagers.add(prevManager);

        pageChangeListener.setCalendarManagers(datePagerManagers);

        // The adapter must already hold at least NUMBER_OF_PAGES fragments.
        fragments = pagerAdapter.getFragments();

        for (int step = 0; step < NUMBER_OF_PAGES; ++step) {
            DateGridFragment dateGridFragment = fragments.get(step);
            dateGridFragment.setCalendarManager(datePagerManagers.get(step));
            dateGridFragment.setDateSelectedListener(dateSelectListener);
            // DateGridFragment.setContainerLayout has no effect on a fragment whose view has not
            // been created yet.
            dateGridFragment.setContainerLayout(dateViewPager);
            datePagerManagers.get(step).setDateDensityMap(mMonthsDensityMap);
        }

        // Records the start date in the page listener and reports it with needRefresh false,
        // before the adapter is attached.
        dateSelectListener.onDateSelected(date);
        dateViewPager.setAdapter(infinitePagerAdapter);
        dateViewPager.setOnPageChangeListener(pageChangeListener);

    }

    public CalendarListener getCalendarListener() {
        return calendarListener;
    }

    /**
     * Re-anchors the neighbouring managers around the current date in the new state and redraws
     * every page. Unlike the grid's own toggle callback, this does not notify calendarListener.
     */
    public void toggleToState(CalendarManager.State state) {
        currentState = state;
        pageChangeListener.refreshToggle(state, dateViewPager.getCurrentItem());

    }

    public void setCalendarListener(CalendarListener calendarListener) {
        this.calendarListener = calendarListener;
    }

    /**
     * Only managers built by a later setupCalendarPages receive this list.
     */
    public void setDisabledWeekdays(ArrayList<Integer> disabledWeekdays) {
        this.disabledWeekdays = disabledWeekdays;
    }

    /**
     * Clones the inflater over a ContextThemeWrapper, so the views it inflates take their
     * attributes from themeResource.
     */
    public static LayoutInflater getLayoutInflater(final Context context, final LayoutInflater origInflater, final int themeResource) {
        final Context wrapped = new ContextThemeWrapper(context, themeResource);
        return origInflater.cloneInContext(wrapped);
    }

    /**
     * Shared by all four grid fragments. It routes their callbacks into the page listener and then
     * to calendarListener when one is set.
     */
    CollapseCalendarView.OnDateSelect dateSelectListener = new CollapseCalendarView.OnDateSelect() {

        @Override
        public void onDateSelected(LocalDate date) {
            pageChangeListener.setCurrentDateTime(date);
            if (calendarListener != null) {
                calendarListener.onSelectDate(date.toDate(), false);
            }
        }

        @Override
        public void onCalendarToggle(CalendarManager.State state) {
            currentState = state;
            pageChangeListener.refreshToggle(state, dateViewPager.getCurrentItem());
            if (calendarListener != null) {
                calendarListener.onCalendarToggle(state);
            }
        }

        @Override
        public void onDateRangeSelected(LocalDate d1, LocalDate d2) {
            if (calendarListener != null) {
                calendarListener.onSelectDateRange(d1.toDate(), d2.toDate());
            }

        }
    };

    /**
     * Redraws the fragment at index position (0 to NUMBER_OF_PAGES - 1) in the current state; no
     * date changes.
     */
    public void setSelectedDate(int position) {
        refreshCalendar(position);
    }

    public void refreshCalendar(int position) {
        DateGridFragment fr = fragments.get(position);
        fr.refreshCalendarView(currentState);
    }

    public void refreshBlockCalendar(int position, LocalDate d1, LocalDate d2) {
        DateGridFragment fr = fragments.get(position);
        fr.refreshBlockCalendarView(d1, d2);

    }

    /**
     * Tracks the last page seen and the date it shows. Comparing each new position with
     * currentPage tells whether a swipe moved forward or back.
     */
    public class DatePageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Starts at the pager's start page, so the first onPageSelected is compared against it.
         */
        private int currentPage = InfiniteViewPager.START_PAGE;
        private LocalDate currentDateTime;
        private ArrayList<CalendarManager> calendarManagers;

        public int getCurrentPage() {
            return currentPage;
        }

        public void setCurrentPage(int page) {
            currentPage = page;
        }

        public LocalDate getCurrentDateTime() {
            return currentDateTime;
        }

        public void setCurrentDateTime(LocalDate dateTime) {
            currentDateTime = dateTime;
        }

        public ArrayList<CalendarManager> getCalendarManagers() {
            return calendarManagers;
        }

        public void setCalendarManagers(ArrayList<CalendarManager> managers) {
            calendarManagers = managers;
        }

        /**
         * With 4 pages, getNext(3) = 0 and getPrevious(0) = (0 + 3) % 4 = 3, so the indices wrap
         * around the ring.
         */
        private int getNext(int position) {
            return (position + 1) % NUMBER_OF_PAGES;
        }

        private int getPrevious(int position) {
            return ((position + (NUMBER_OF_PAGES - 1)) % NUMBER_OF_PAGES);
        }

        public int getCurrent(int position) {
            return (position % NUMBER_OF_PAGES);
        }

        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            refreshManagers(currentState, position);
        }

        /**
         * Keeps the current page on currentDateTime and re-dates the previous, next and next-after
         * managers by one week or month steps in the given state. It then redraws all four
         * fragments in that state.
         */
        public void refreshToggle(CalendarManager.State state, int position) {
            currentState = state;

            int currentPosition = position % NUMBER_OF_PAGES;
            int prevPosition = (position + (NUMBER_OF_PAGES - 1)) % NUMBER_OF_PAGES;
            int next2Position = (position + 2) % NUMBER_OF_PAGES;
            int nextPosition = (position + 1) % NUMBER_OF_PAGES;

            CalendarManager currentManager = calendarManagers.get(currentPosition);

            CalendarManager prevManager = calendarManagers.get(prevPosition);
            CalendarManager nextManager = calendarManagers.get(nextPosition);
            CalendarManager next2Manager = calendarManagers.get(next2Position);

            currentManager.setDateTime(currentDateTime);
            currentManager.refresh();

            DateGridFragment fragment = fragments.get(currentPosition);

            if (CalendarManager.State.WEEK == state) {
                prevManager.setDateTime(currentDateTime.minusWeeks(1));
                nextManager.setDateTime(currentDateTime.plusWeeks(1));
                next2Manager.setDateTime(currentDateTime.plusWeeks(2));
            } else {
                prevManager.setDateTime(currentDateTime.minusMonths(1));
                nextManager.setDateTime(currentDateTime.plusMonths(1));
                next2Manager.setDateTime(currentDateTime.plusMonths(2));
            }

            prevManager.refresh();
            nextManager.refresh();
            next2Manager.refresh();

            Handler handle = new Handler();

            for (int pos = 0; pos < NUMBER_OF_PAGES; ++pos) {
                DateGridFragment frag = fragments.get(pos);
                frag.refreshCalendarView(currentState);
            }

        }

        public void updateDateRange(int position, LocalDate d1, LocalDate d2) {

            int currentPosition = position % NUMBER_OF_PAGES;
            int prevPosition = (position + (NUMBER_OF_PAGES - 1)) % NUMBER_OF_PAGES;
            int next2Position = (position + 2) % NUMBER_OF_PAGES;
            int nextPosition = (position + 1) % NUMBER_OF_PAGES;

            refreshBlockCalendar(currentPosition, d1, d2);
            refreshBlockCalendar(prevPosition, null, null);
            refreshBlockCalendar(nextPosition, null, null);
            refreshBlockCalendar(next2Position, null, null);

        }

        /**
         * There are three cases. The same page re-dates both neighbours; a higher position steps
         * the date forward one unit and re-dates only the next page; a lower position steps back
         * and re-dates only the previous page. Example: currentPage 4 and position 5 in WEEK give
         * current index 1, next 2 and previous 0; the date advances one week and index 2 is set
         * one further week on.
         */
        public void refreshManagers(CalendarManager.State state, int position) {
            int currentPosition = getCurrent(position);
            int prevPosition = getPrevious(position);
            int nextPosition = getNext(position);

            CalendarManager currentManager = datePagerManagers.get(currentPosition);
            CalendarManager prevManager = datePagerManagers.get(prevPosition);
            CalendarManager nextManager = datePagerManagers.get(nextPosition);

            if (position == currentPage) {
                currentManager.setDateTime(currentDateTime);
                currentManager.refresh();
                refreshCalendar(currentPosition);

                if (CalendarManager.State.WEEK == state) {
                    prevManager.setDateTime(currentDateTime.minusWeeks(1));
                    nextManager.setDateTime(currentDateTime.plusWeeks(1));
                } else {
                    prevManager.setDateTime(currentDateTime.minusMonths(1));
                    nextManager.setDateTime(currentDateTime.plusMonths(1));
                }
                prevManager.refresh();
                nextManager.refresh();

                refreshCalendar(nextPosition);
                refreshCalendar(prevPosition);

            } else if (position > currentPage) {
                if (CalendarManager.State.WEEK == state) {
                    currentDateTime = currentDateTime.plusWeeks(1);
                    nextManager.setDateTime(currentDateTime.plusWeeks(1));
                } else {
                    currentDateTime = currentDateTime.plusMonths(1);
                    nextManager.setDateTime(currentDateTime.plusMonths(1));
                }
                currentManager.setDateTime(currentDateTime);
                currentManager.refresh();
                refreshCalendar(currentPosition);

                nextManager.refresh();
                refreshCalendar(nextPosition);
            } else {
                if (CalendarManager.State.WEEK == state) {
                    currentDateTime = currentDateTime.minusWeeks(1);
                    prevManager.setDateTime(currentDateTime.minusWeeks(1));
                } else {
                    currentDateTime = currentDateTime.minusMonths(1);
                    prevManager.setDateTime(currentDateTime.minusMonths(1));
                }
                currentManager.setDateTime(currentDateTime);
                currentManager.refresh();
                refreshCalendar(currentPosition);

                prevManager.refresh();
                refreshCalendar(prevPosition);
            }
            // Stored only after the comparisons above, so the next call measures its direction
            // from this page.
            currentPage = position;
            if (calendarListener != null) {
                calendarListener.onCalendarChangePage(currentDateTime.toDate());
            }
        }

    }

    /**
     * Adds one month using date4j's LastDay overflow, which clamps a day past the new month's end
     * to its last day; for example, the 31st of January becomes the last day of February.
     */
    private static DateTime incrementMonth(DateTime dateTime) {
        return dateTime.plus(0, 1, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay);
    }

    /**
     * Moves seven days forward; decrementWeek below moves seven days back.
     */
    private static DateTime incrementWeek(DateTime dateTime) {
        return dateTime.plus(0, 0, 7, 0, 0, 0, 0, DateTime.DayOverflow.LastDay);
    }

    /**
     * Steps one month back with the same clamping; for example, the 31st of March goes to the last
     * day of February.
     */
    private static DateTime decrementMonth(DateTime dateTime) {
        return dateTime.minus(0, 1, 0, 0, 0, 0, 0, DateTime.DayOverflow.LastDay);
    }

    private static DateTime decrementWeek(DateTime dateTime) {
        return dateTime.minus(0, 0, 7, 0, 0, 0, 0, DateTime.DayOverflow.LastDay);
    }

}

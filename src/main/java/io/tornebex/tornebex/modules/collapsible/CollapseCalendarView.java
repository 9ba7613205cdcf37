/*
 * Draws one calendar page from a CalendarManager as plain child views, and turns taps on it into a
 * selected day, a date range or a week/month switch. init builds the header, a day-name row and a
 * container for week rows. After that, every change (a tapped day, a new range, a toggle) goes
 * back through populateLayout, which refreshes the manager and rebuilds every day view from
 * scratch. Nothing is drawn until init has supplied the manager. Results leave through the
 * OnDateSelect listener, and the view given to setViewContainer is asked to lay out again after
 * each redraw, because the number of week rows can change.
 */
package io.tornebex.tornebex.modules.collapsible;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.modules.collapsible.manager.CalendarManager;
import io.tornebex.tornebex.modules.collapsible.manager.Formatter;
import io.tornebex.tornebex.modules.collapsible.models.AbstractViewHolder;
import io.tornebex.tornebex.modules.collapsible.models.StubViewHolder;

import java.util.List;

import org.joda.time.LocalDate;

/**
 * One calendar page: a header with the period (and, when collapsible, a week/month toggle), the
 * day names, and the days of its CalendarManager. Each day shows dots for its appointments; each
 * day view is tagged with its LocalDate.
 */
public class CollapseCalendarView extends LinearLayout {

    /**
     * Caps the dots drawn under a day; a day with 5 appointments still shows 3.
     */
    private static final int MAX_DOTS = 3;

    /**
     * Null until init runs; populateLayout draws nothing while it is null.
     */
    private CalendarManager mManager;
    private OnDateSelect mListener;
    private boolean isCollapsible;
    /**
     * Chooses how taps select: true keeps a start/end range in this view, false hands the single
     * day to the manager.
     */
    private boolean isDateRange;
    /**
     * Set by the first tap of a range; mRangeEnd stays null until the second tap completes it.
     */
    private LocalDate mRangeStart;
    private LocalDate mRangeEnd;
    private View mViewContainer;
    private final Formatter mFormatter = new DefaultFormatter();
    /**
     * Told only the end state of each toggle, through onFinish.
     */
    private final AbstractViewHolder mViewHolder = new StubViewHolder();

    private TextView mTitleView;
    private TextView mToggleView;
    private LinearLayout mDayNamesLayout;
    private LinearLayout mWeeksLayout;

    /**
     * Vertical, so the header, the day names and the week rows stack top to bottom.
     */
    public CollapseCalendarView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CollapseCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * removeAllViews lets init be called again; the old header and rows are replaced, not added
     * to.
     */
    public void init(CalendarManager manager, boolean collapsible, boolean dateRange) {
        mManager = manager;
        isCollapsible = collapsible;
        isDateRange = dateRange;

        removeAllViews();
        LinearLayout header = new LinearLayout(getContext());
        header.setGravity(Gravity.CENTER_VERTICAL);
        mTitleView = new TextView(getContext());
        // Zero width with weight 1 lets the title take all the width the toggle leaves over.
        header.addView(mTitleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mToggleView = new TextView(getContext());
        mToggleView.setId(R.id.calendar_toggle);
        // Uses the argument, so the toggle is hidden on pages that cannot collapse.
        mToggleView.setVisibility(collapsible ? VISIBLE : GONE);
        mToggleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        header.addView(mToggleView);
        addView(header);

        mDayNamesLayout = new LinearLayout(getContext());
        addView(mDayNamesLayout);
        mWeeksLayout = new LinearLayout(getContext());
        mWeeksLayout.setOrientation(VERTICAL);
        addView(mWeeksLayout);

        populateLayout();
    }

    public void setListener(OnDateSelect listener) {
        mListener = listener;
    }

    /**
     * The view that holds this page (the pager); it is laid out again when the page changes height.
     */
    public void setViewContainer(View container) {
        mViewContainer = container;
    }

    /**
     * Marks the days from d1 to d2; nulls clear the range.
     */
    public void setSelectedDateRange(LocalDate d1, LocalDate d2) {
        mRangeStart = d1;
        mRangeEnd = d2;
        populateLayout();
    }

    /**
     * Redraws the page from the manager.
     */
    public void populateLayout() {
        if (mManager == null || mWeeksLayout == null) {
            return;
        }
        // Rebuilds the manager's weeks first, so a day or state set on the manager since the last
        // draw is shown.
        mManager.refresh();
        CalendarManager.State state = mManager.getState();
        // Passes the state's ordinal as the index; DefaultFormatter compares it against
        // MONTH.ordinal().
        mTitleView.setText(mFormatter.getHeaderText(state.ordinal(), mManager.getFirstDay(), mManager.getLastDay()));
        // The toggle names the state a tap would switch to, not the current one.
        mToggleView.setText(state == CalendarManager.State.WEEK ? R.string.calendar_show_month : R.string.calendar_show_week);

        mDayNamesLayout.removeAllViews();
        // The first week supplies the day names, so they follow the manager's week order (Sunday
        // first).
        for (LocalDate day : mManager.getWeeks().get(0)) {
            TextView name = new TextView(getContext());
            name.setGravity(Gravity.CENTER);
            name.setText(mFormatter.getDayName(day));
            mDayNamesLayout.addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }

        mWeeksLayout.removeAllViews();
        // One row per week: a single row in WEEK state, and four to six in MONTH state depending
        // on where the month falls.
        for (List<LocalDate> week : mManager.getWeeks()) {
            LinearLayout row = new LinearLayout(getContext());
            for (LocalDate day : week) {
                row.addView(createDayView(day), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            mWeeksLayout.addView(row);
        }

        // Going from one row to a month of rows changes the page height, so the holding view must
        // measure again.
        if (mViewContainer != null) {
            mViewContainer.requestLayout();
        }
    }

    private View createDayView(final LocalDate day) {
        LinearLayout cell = new LinearLayout(getContext());
        cell.setOrientation(VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setTag(day);

        TextView number = new TextView(getContext());
        number.setId(R.id.calendar_day_number);
        number.setGravity(Gravity.CENTER);
        number.setText(String.valueOf(day.getDayOfMonth()));
        cell.addView(number);

        // One dot a appointment, at most MAX_DOTS.
        TextView dots = new TextView(getContext());
        dots.setId(R.id.calendar_day_dots);
        dots.setGravity(Gravity.CENTER);
        // Clamped to 0..MAX_DOTS, which also keeps a negative count from drawing anything.
        int density = Math.min(mManager.getDensity(day), MAX_DOTS);
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < density; i++) marks.append('\u2022');
        dots.setText(marks.toString());
        // INVISIBLE rather than GONE keeps the dot line's height, so cells with and without
        // appointments line up.
        dots.setVisibility(density > 0 ? VISIBLE : INVISIBLE);
        cell.addView(dots);

        boolean enabled = mManager.isEnabled(day);
        // In range mode the manager's selected day is ignored and only the range counts.
        boolean selected = isDateRange ? isInRange(day) : day.equals(mManager.getSelectedDay());
        cell.setEnabled(enabled);
        cell.setSelected(selected);
        // Disabled days and days outside the page's month are grey even when selected; a selected
        // day in the page is white on the blue background, and the rest are primary.
        int color = !enabled || !mManager.isInPage(day) ? R.color.secondary : selected ? R.color.white : R.color.primary;
        number.setTextColor(ContextCompat.getColor(getContext(), color));
        // The background needs no reset, since every redraw builds new cells.
        if (selected) {
            cell.setBackgroundResource(R.drawable.bg_blue_rounded);
        }

        // Disabled days get no click listener, so taps on them do nothing.
        if (enabled) {
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDayClick(day);
                }
            });
        }
        return cell;
    }

    private boolean isInRange(LocalDate day) {
        // With no end yet, the range is just the start day; both ends count as inside.
        if (mRangeStart == null) return false;
        LocalDate end = mRangeEnd != null ? mRangeEnd : mRangeStart;
        return !day.isBefore(mRangeStart) && !day.isAfter(end);
    }

    /**
     * In date-range mode the first tap starts a range and the second ends it (a day before the
     * start starts it again); otherwise the day is selected.
     */
    private void onDayClick(LocalDate day) {
        if (isDateRange) {
            // A third tap after a completed range, or a tap before the start, begins a new range;
            // for example, with start on the 10th, a tap on the 8th moves the start to the 8th.
            if (mRangeStart == null || mRangeEnd != null || day.isBefore(mRangeStart)) {
                setSelectedDateRange(day, null);
            } else {
                // Tapping the start day itself completes a one-day range.
                setSelectedDateRange(mRangeStart, day);
                if (mListener != null) mListener.onDateRangeSelected(mRangeStart, mRangeEnd);
            }
            return;
        }
        // Redraws and notifies only when the manager accepts the day.
        if (mManager.selectDay(day)) {
            populateLayout();
            if (mListener != null) mListener.onDateSelected(day);
        }
    }

    private void toggle() {
        CalendarManager.State state = mManager.getState() == CalendarManager.State.WEEK
                ? CalendarManager.State.MONTH : CalendarManager.State.WEEK;
        // The manager rebuilds its weeks around the selected day before the redraw reads them.
        mManager.toggleToState(state);
        populateLayout();
        // true means the page is now showing the whole month.
        mViewHolder.onFinish(state == CalendarManager.State.MONTH);
        // Called after the redraw, so the listener sees the new layout.
        if (mListener != null) mListener.onCalendarToggle(state);
    }

    public interface OnDateSelect {
        void onDateSelected(LocalDate date);

        void onCalendarToggle(CalendarManager.State state);

        void onDateRangeSelected(LocalDate d1, LocalDate d2);
    }

    /**
     * Header: the month ("MMMM yyyy") of a month page (index MONTH), the span of a week page.
     * Day names: short ("Sun").
     */
    private static class DefaultFormatter implements Formatter {

        @Override
        public String getHeaderText(int index, @NonNull LocalDate startDate, @NonNull LocalDate endDate) {
            if (index == CalendarManager.State.MONTH.ordinal()) {
                // The month page starts on the Sunday on or before the 1st, and six days later
                // always falls in the month; for May 2024 the start is April 28, plus 6 is May 4,
                // giving "May 2024".
                return startDate.plusDays(6).toString("MMMM yyyy");
            }
            // A week page gives e.g. "Apr 28 - May 4, 2024"; only the end carries the year.
            return startDate.toString("MMM d") + " - " + endDate.toString("MMM d, yyyy");
        }

        @Override
        public String getDayName(@NonNull LocalDate startDate) {
            // "EEE" gives the short weekday name in the default locale.
            return startDate.toString("EEE");
        }
    }
}

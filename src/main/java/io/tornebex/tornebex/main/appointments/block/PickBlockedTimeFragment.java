/*
 * Lets the user choose a blocked time span: a date range from an embedded CalendarFragment or from
 * date dialogs, plus start and end times from time dialogs. The two dates and the hour and minute
 * fields are shared state that every listener writes, and getStartDateTime and getEndDateTime
 * combine them only when asked. A date chosen in a dialog leads straight into a time dialog and
 * then pushes the range back to the calendar. A range selected on the calendar flows the other
 * way, into the text views and the header. On done, the host activity, which onAttach requires to
 * implement OnSetBlockTimeListener, receives the two combined dates.
 */
package io.tornebex.tornebex.main.appointments.block;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.base.BaseActionFragment;
import io.tornebex.tornebex.dialogs.DatePickerFragment;
import io.tornebex.tornebex.dialogs.TimePickerFragment;
import io.tornebex.tornebex.modules.collapsible.CalendarFragment;
import io.tornebex.tornebex.modules.collapsible.CalendarListener;
import io.tornebex.tornebex.modules.collapsible.manager.CalendarManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class PickBlockedTimeFragment extends BaseActionFragment {

    /**
     * These values only tell start from end in showDatePicker. They just need to differ.
     */
    private static final int MODE_START_TIME = 100, MODE_END_TIME = 101;

    private CalendarFragment calendarFragment;
    private TextView tvTitleMonth, tvTitleDays, tvStartDate, tvStartTime, tvEndDate, tvEndTime;
    /**
     * Null until a date is picked. getDateTime then places the time on today.
     */
    private Date mStartDate, mEndDate;
    /**
     * Hours stay 0 until the first calendar range sets 9 and 17. Minutes start at 0.
     */
    private int mStartHours, mEndHours, mStartMin = 0, mEndMin = 0;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd ");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

    private OnSetBlockTimeListener mListener;
    /**
     * Reset each time a date dialog opens and set after its first onDateSet. A repeated callback
     * from the same dialog therefore neither stores the date again nor opens a second time picker.
     */
    private boolean dateDialogFlag = false;

    public static PickBlockedTimeFragment newInstance() {
        return new PickBlockedTimeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_block_time_pick, container, false);
        setHasOptionsMenu(true);

        calendarFragment = CalendarFragment.newInstance(false, false, true);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.calendar_layout, calendarFragment)
                .commit();
        // The listener is set on the child right after the transaction is committed, so it is in
        // place for any selection the user makes.
        calendarFragment.setCalendarListener(calendarListener);

        initViews(view);
        return view;
    }

    public void initViews(View view) {
        tvTitleMonth = (TextView) view.findViewById(R.id.block_title_month);
        tvTitleDays = (TextView) view.findViewById(R.id.block_title_days);
        tvStartDate = (TextView) view.findViewById(R.id.block_start_date);
        tvStartTime = (TextView) view.findViewById(R.id.block_start_time);
        tvEndDate = (TextView) view.findViewById(R.id.block_end_date);
        tvEndTime = (TextView) view.findViewById(R.id.block_end_time);
        tvStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(MODE_START_TIME, mStartDate);
            }
        });
        tvEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(MODE_END_TIME, mEndDate);
            }
        });
        tvStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupTimePicker(mStartHours, mStartMin, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        mStartHours = hourOfDay;
                        mStartMin = minute;
                        tvStartTime.setText(getTimeString(mStartHours, mStartMin, mStartDate));
                    }
                });
            }
        });
        tvEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupTimePicker(mEndHours, mEndMin, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        mEndHours = hourOfDay;
                        mEndMin = minute;
                        tvEndTime.setText(getTimeString(mEndHours, mEndMin, mEndDate));
                    }
                });
            }
        });

        // Until a range is chosen, the header shows the current month and the day count stays
        // blank.
        tvTitleMonth.setText(new SimpleDateFormat("MMMM yyyy").format(new Date()));
    }

    CalendarListener calendarListener = new CalendarListener() {
        @Override
        public void onSelectDate(Date date, boolean isForced) {

        }

        @Override
        public void onSelectDateRange(Date startDate, Date endDate) {
            // Default to a 9:00 - 17:00 block when no time has been chosen yet, that is before
            // the end had its first date; a midnight chosen after that is kept
            if (mStartDate == null && mStartHours == 0)
                mStartHours = 9;
            if (mEndDate == null && mEndHours == 0)
                mEndHours = 17;
            // The defaults above must be applied before these assignments, because they test
            // whether the dates are still null.
            mStartDate = startDate;
            mEndDate = endDate;

            updateHeaderViews(mStartDate, mEndDate);
            tvStartDate.setText(dateFormat.format(startDate));
            tvEndDate.setText(dateFormat.format(endDate));
            tvStartTime.setText(getTimeString(mStartHours, mStartMin, mStartDate));
            tvEndTime.setText(getTimeString(mEndHours, mEndMin, mEndDate));
        }

        @Override
        public void onCalendarChangePage(Date date) {
            // Passing the page date as both ends sets the month title to the shown page and the
            // day count to 1. The stored range is then reapplied so that turning a page keeps the
            // highlight.
            updateHeaderViews(date, date);
            calendarFragment.setSelectedDateRange(mStartDate, mEndDate);
        }

        @Override
        public void onCalendarToggle(CalendarManager.State newState) {

        }
    };

    public void showDatePicker(final int mode, Date date) {
        final DatePickerFragment datePicker = new DatePickerFragment();
        // The dialog opens on the given date, or on today when it is null.
        datePicker.setArguments(createDatePickerArgs(date));
        dateDialogFlag = false;
        datePicker.setCallBack(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                // Only year, month and day are set, so the time of day comes from the clock until
                // getDateTime replaces hour and minute.
                cal.set(year, monthOfYear, dayOfMonth);

                // The stored time for this end seeds the chained time picker.
                final int hours = mode == MODE_START_TIME ? mStartHours : mEndHours;
                final int minutes = mode == MODE_START_TIME ? mStartMin : mEndMin;

                if (!dateDialogFlag) {
                    if (mode == MODE_START_TIME) {
                        // The date is stored before the time is confirmed. If the time dialog is
                        // cancelled, the header at the end of this block still reflects the new
                        // date, but the labels and the calendar do not.
                        mStartDate = cal.getTime();
                    } else if (mode == MODE_END_TIME) {
                        mEndDate = cal.getTime();
                    }
                    setupTimePicker(hours, minutes, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            if (mode == MODE_START_TIME) {
                                mStartHours = hourOfDay;
                                mStartMin = minute;
                                tvStartDate.setText(dateFormat.format(mStartDate));
                                tvStartTime.setText(getTimeString(mStartHours, mStartMin, mStartDate));
                            } else if (mode == MODE_END_TIME) {
                                mEndHours = hourOfDay;
                                mEndMin = minute;
                                tvEndDate.setText(dateFormat.format(mEndDate));
                                tvEndTime.setText(getTimeString(mEndHours, mEndMin, mEndDate));
                            }
                            // Only a confirmed time pushes the changed range into the calendar.
                            updateCalendar();
                        }
                    });
                    dateDialogFlag = true;
                    updateHeaderViews(mStartDate, mEndDate);
                }
                // The dialog is dismissed on every callback, including repeats that the flag
                // skipped.
                datePicker.dismiss();
            }
        });
        datePicker.show(getActivity().getSupportFragmentManager(), "date-picker");
    }

    public void updateCalendar() {
        calendarFragment.setSelectedDateRange(mStartDate, mEndDate);
    }

    /**
     * With a null date the time is placed on today. Seconds and milliseconds are not reset, so
     * they carry over from date or from the current clock.
     */
    public Date getDateTime(int hourOfDay, int minute, Date date) {
        Calendar cal = Calendar.getInstance();

        if (date != null) {
            cal.setTime(date);
        }
        // For example, 17 and 0 on a March 5 date give March 5, 17:00. The seconds are unchanged.
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);

        return cal.getTime();
    }

    public String getTimeString(int hourOfDay, int minute, Date date) {
        // With an English locale, 17 and 0 format as "05:00 PM".
        return timeFormat.format(getDateTime(hourOfDay, minute, date));
    }

    public void setupTimePicker(int hours, int minutes, TimePickerDialog.OnTimeSetListener listener) {
        TimePickerFragment timePicker = TimePickerFragment.newInstance(hours, minutes);
        timePicker.setCallBack(listener);
        timePicker.show(getActivity().getSupportFragmentManager(), "time-picker");
    }

    public Bundle createDatePickerArgs(Date date) {
        final Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        Bundle args = new Bundle();
        // The month is zero-based as in Calendar, so March is stored as 2. When date is null the
        // fields describe today.
        args.putInt("year", calendar.get(Calendar.YEAR));
        args.putInt("month", calendar.get(Calendar.MONTH));
        args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        return args;
    }

    public void updateHeaderViews(Date startDate, Date endDate) {
        // Does nothing unless both ends are set, so the header keeps its previous text.
        if (startDate != null && endDate != null) {
            tvTitleMonth.setText(new SimpleDateFormat("MMMM yyyy").format(startDate));
            LocalDate start = new LocalDate(startDate);
            LocalDate end = new LocalDate(endDate);
            // Counts days inclusively from the start of each day, so March 3 to March 5 gives 2 +
            // 1 = 3, and a same-day range gives 1.
            int days = Days.daysBetween(start.toDateTimeAtStartOfDay(), end.toDateTimeAtStartOfDay()).getDays() + 1;
            tvTitleDays.setText(getResources().getQuantityString(R.plurals.days, days, days));
        }
    }

    @Override
    public void menuActionDone() {
        // Any end whose date was never picked comes out as today at its stored hour and minute.
        mListener.onPickBlockTime(getStartDateTime(), getEndDateTime());
    }

    public Date getStartDateTime() {
        return getDateTime(mStartHours, mStartMin, mStartDate);
    }

    public Date getEndDateTime() {
        return getDateTime(mEndHours, mEndMin, mEndDate);
    }

    @Override
    public String getActionMenuTitle() {
        return getString(R.string.done);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface makes attachment fail with a
            // RuntimeException that wraps the ClassCastException.
            mListener = (OnSetBlockTimeListener) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException(getActivity().getClass().getSimpleName()
                    + " must implement OnSetBlockTimeListener", e);
        }
    }

    public interface OnSetBlockTimeListener {
        void onPickBlockTime(Date startTime, Date endTime);
    }
}

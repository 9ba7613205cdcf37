/*
 * Lets the user pick a free time slot for an office on a chosen day. A child calendar disables the
 * weekdays the office has no schedule for and calls back whenever a date is picked or the page
 * changes. Each callback clears the slot table, cancels pending requests and fetches that day's
 * appointments. When the response arrives, buildSchedulesTable cuts the office hours into slots of
 * timeInterval minutes, strikes out the slots covered by existing appointments and lays the rest
 * out in a morning column and an afternoon column. The save action posts the checked slot's date
 * back in a CallbackFragmentEvent and then goes back.
 */
package io.tornebex.tornebex.main.appointments;

import io.tornebex.tornebex.network.RequestQueueSingleton;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.base.BaseActionFragment;
import io.tornebex.tornebex.bus.CallbackFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.modules.collapsible.CalendarFragment;
import io.tornebex.tornebex.modules.collapsible.CalendarListener;
import io.tornebex.tornebex.network.AppointmentRequestHelper;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.objects.AppointmentList;
import io.tornebex.tornebex.objects.Office;
import io.tornebex.tornebex.objects.Schedule;
import io.tornebex.tornebex.utils.Constants;
import io.tornebex.tornebex.utils.DateUtil;
import io.tornebex.tornebex.utils.ErrorUtils;
import io.tornebex.tornebex.utils.Toaster;
import io.tornebex.tornebex.views.ScheduleView;
import io.tornebex.tornebex.views.ToggleButtonGroupTableLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AppointmentScheduleFragment extends BaseActionFragment {
    private static final String OFFICE_SELECTED = "selected-office";
    /**
     * A single span instance is shared by every struck-out slot label.
     */
    private static final StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();

    private Office mOffice;
    private String mUsername;
    private ProgressBar loadingSched;
    private ToggleButtonGroupTableLayout tblSchedules;
    private TextView tvHeaderDate;
    private TextView tvHeaderMoment;
    private TextView tvEmpty;
    private TextView tvMorningCtr;
    private TextView tvAfternoonCtr;

    private boolean isSchedSelected;
    /**
     * buildSchedulesTable sets this, and menuActionDone refuses to save while the shown day has no
     * slots.
     */
    private boolean hasNoSchedule;
    /**
     * Slot length in minutes, copied from the office in onCreateView. It is also the step used to
     * expand appointments into taken slots, so slots and appointments must line up on it.
     */
    private int timeInterval;
    /**
     * The queue is created in onCreate and stopped in onDestroy, and refreshViews cancels
     * everything queued on it before each new request.
     */
    private RequestQueue appointmentRequestQueue;
    private ArrayList<Integer> disabledWeekdays = new ArrayList<>();
    private List<Schedule> scheduleList;

    /**
     * Picking a date and changing the calendar page both reload the slots and the header for that
     * date; range selection does nothing.
     */
    CalendarListener calendarListener = new CalendarListener() {
        @Override
        public void onSelectDate(Date date, boolean isForced) {
            refreshViews(date);
            refreshHeader(date);
        }

        @Override
        public void onSelectDateRange(Date startDate, Date endDate) {
        }

        @Override
        public void onCalendarChangePage(Date date) {
            refreshViews(date);
            refreshHeader(date);
        }
    };

    public static AppointmentScheduleFragment newInstance(String username, Office selectedOffice) {
        Bundle bdl = new Bundle();
        bdl.putParcelable(OFFICE_SELECTED, selectedOffice);
        bdl.putString("intent_user", username);

        AppointmentScheduleFragment frag = new AppointmentScheduleFragment();
        frag.setArguments(bdl);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The arguments from newInstance are required, because onCreateView reads
        // mOffice.schedules and mOffice.time_interval without checking them.
        if (getArguments() != null) {
            mOffice = getArguments().getParcelable(OFFICE_SELECTED);
            scheduleList = mOffice.schedules;
            mUsername = getArguments().getString("intent_user");
        }
        appointmentRequestQueue = RequestQueueSingleton.newRequestQueue(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        appointmentRequestQueue.stop();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appointment_schedule, container, false);
        EventBus.getDefault().post(new UpdateActionBarTitleEvent(getString(R.string.header_dateTime)));
        isSchedSelected = false;

        disabledWeekdays.clear();
        // The list starts with every value from 0 to 7, and each scheduled day is then removed,
        // leaving only the days the calendar must disable.
        for (int i = 0; i <= 7; i++) disabledWeekdays.add(i);

        for (Schedule sched : mOffice.schedules) {
            disabledWeekdays.remove(Integer.valueOf(sched.day));
        }

        CalendarFragment calendarFragment = CalendarFragment.newInstance(false, false, false);
        calendarFragment.setCalendarListener(calendarListener);
        calendarFragment.setDisabledWeekdays(disabledWeekdays);

        // The calendar is added only on first creation, because after recreation the child
        // fragment manager restores it itself.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                .replace(R.id.calendar_layout, calendarFragment)
                .commit();
        }

        timeInterval = mOffice.time_interval;

        tblSchedules = (ToggleButtonGroupTableLayout) view.findViewById(R.id.datetime_tblSchedules);
        loadingSched = (ProgressBar) view.findViewById(R.id.datetime_loading);
        tvHeaderDate = (TextView) view.findViewById(R.id.datetime_header_date);
        tvHeaderMoment = (TextView) view.findViewById(R.id.datetime_header_moment);
        tvAfternoonCtr = (TextView) view.findViewById(R.id.datetime_afternoonCtr);
        tvEmpty = (TextView) view.findViewById(R.id.datetime_empty);
        tvMorningCtr = (TextView) view.findViewById(R.id.datetime_morningCtr);
        tvAfternoonCtr = (TextView) view.findViewById(R.id.datetime_afternoonCtr);

        return view;
    }

    public void refreshHeader(Date date) {
        tvHeaderDate.setText(DateUtil.getMonthYear(date));
        tvHeaderMoment.setText(DateUtil.getRelativeTime(date));
    }

    public void refreshViews(Date date) {
        tblSchedules.removeAllViews();
        // The table is cleared and both counters are set to zero, so slots from the previous date
        // are never shown while the new day loads.
        showLoading(true);
        setAvailableSchedules(0, 0);

        // A filter that accepts everything cancels every pending request, so a slower response for
        // an earlier date is never delivered and only the latest date builds the table.
        appointmentRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });

        isSchedSelected = false;
        requestAppointments(date);
    }

    public void showLoading(boolean isLoading) {
        if (isLoading) {
            loadingSched.setVisibility(View.VISIBLE);
            // Entering the loading state resets the empty message's text, because onError may have
            // replaced it with an error message.
            tvEmpty.setText(getString(R.string.no_available_timeslot));
            tvEmpty.setVisibility(View.GONE);
        } else {
            loadingSched.setVisibility(View.GONE);
        }
    }

    /**
     * The steps are: find the schedule for the date's weekday, generate the slots, mark the taken
     * ones, split them at noon and build the rows. This runs only from a successful response and
     * only while the fragment is added.
     */
    public void buildSchedulesTable(Date date, List<Appointment> appointmentList) {
        tblSchedules.removeAllViews();

        Calendar calDate = Calendar.getInstance();
        calDate.setTime(date);

        int calDay;
        if (calDate.get(Calendar.DAY_OF_WEEK) == 0) {
            calDay = 6;
        } else {
            // calDay is DAY_OF_WEEK minus one, so Sunday (1) becomes 0 and Saturday (7) becomes 6,
            // and it is matched as a string against the schedule list.
            calDay = calDate.get(Calendar.DAY_OF_WEEK) - 1;
        }

        int index = Schedule.getIndexByProperty(scheduleList, String.valueOf(calDay));
        // With no schedule for that weekday, the empty message shows with both counters at zero
        // and no rows are built.
        if (index == -1) {
            tvEmpty.setVisibility(View.VISIBLE);
            setAvailableSchedules(0, 0);
        } else {
            Schedule schedule = scheduleList.get(index);
            Calendar calStart = DateUtil.convertToDateTime(calDate, schedule.start_time);
            Calendar calEnd = DateUtil.convertToDateTime(calDate, schedule.end_time);
            // Slots that start before this time go to the morning column; all others, including a
            // 12:00 slot, go to the afternoon column.
            Calendar calNoon = DateUtil.convertToDateTime(calDate, "12:00:00");   // 12:00 PM marker

            ArrayList<ScheduleTime> availableDates = new ArrayList<>();
            ArrayList<ScheduleTime> morningSchedules = new ArrayList<>();
            ArrayList<ScheduleTime> afternoonSchedules = new ArrayList<>();
            List<ScheduleTime> takenDates;

            calDate.add(Calendar.MINUTE, timeInterval);
            // Example: a 09:00 start, 11:00 end and 30-minute interval give 09:00, 09:30, 10:00
            // and 10:30, because the end time itself is excluded.
            while (calStart.before(calEnd)) {
                availableDates.add(new ScheduleTime(calStart.getTime()));
                calStart.add(Calendar.MINUTE, timeInterval);
            }

            hasNoSchedule = availableDates.isEmpty();
            if (hasNoSchedule)
                tvEmpty.setVisibility(View.VISIBLE);
            else
                tvEmpty.setVisibility(View.GONE);

            takenDates = new ArrayList<>();

            // Each appointment is expanded in interval steps from its start up to, but not
            // including, its end, reusing calStart and calEnd. A 10:00–11:00 appointment with a
            // 30-minute interval marks 10:00 and 10:30.
            for (Appointment appt : appointmentList) {
                calStart.setTime(DateUtil.parseStringToDate(appt.start_time));
                calEnd.setTime(DateUtil.parseStringToDate(appt.end_time));

                while (calStart.before(calEnd)) {
                    takenDates.add(new ScheduleTime(calStart.getTime()));
                    calStart.add(Calendar.MINUTE, timeInterval);
                }
            }

            Calendar apptDate = Calendar.getInstance();
            // Both column lists are still empty at this point, so the taken counters start at
            // zero.
            int morTaken = morningSchedules.size();
            int aftTaken = afternoonSchedules.size();

            for (ScheduleTime sched : availableDates) {
                apptDate.setTime(sched.date);

                // Only an exact Date match counts, so an appointment that starts off the slot
                // grid, such as 10:15 with 30-minute slots, marks no slot as taken.
                if (findIndexByDate(takenDates, sched.date) != -1) {
                    sched.isAvailable = false;

                    if (apptDate.before(calNoon))
                        morTaken++;
                    else
                        aftTaken++;
                }

                if (apptDate.before(calNoon))
                    morningSchedules.add(sched);
                else
                    afternoonSchedules.add(sched);
            }
            // Each counter shows the free slots in its half of the day: four morning slots with
            // two taken shows 2.
            setAvailableSchedules(morningSchedules.size() - morTaken, afternoonSchedules.size() - aftTaken);

            /* Header row */
            TableRow emptyRow = new TableRow(getActivity());
            // The header row holds two views created with visibility GONE, so it takes no visible
            // space.
            emptyRow.addView(createEmptyScheduleView());
            emptyRow.addView(createEmptyScheduleView());
            tblSchedules.addView(emptyRow);

            /* Align morning/afternoon ScheduleTime(s) by checking proper index */
            int maxRows = 0;
            // The row count follows the longer column, and the shorter column is padded with
            // placeholders.
            if (morningSchedules.size() > afternoonSchedules.size())
                maxRows = morningSchedules.size();
            else
                maxRows = afternoonSchedules.size();

            for (int i = 0 ; i <= maxRows ; i++) {
                TableRow tableRow = new TableRow(getActivity());

                try {
                    // get throws IndexOutOfBoundsException once a column runs out of slots. The
                    // catch adds a disabled INVISIBLE placeholder, which still takes up space,
                    // unlike GONE, so the afternoon slot stays in the second column.
                    ScheduleTime scheduleTime = morningSchedules.get(i);
                    tableRow.addView(createScheduleView(DateUtil.convertTo12HrFormat(scheduleTime.date),
                            scheduleTime.date, scheduleTime.isAvailable));
                } catch (IndexOutOfBoundsException e) {
                    RadioButton emptyView = createScheduleView("00:00", new Date(), false);
                    emptyView.setVisibility(View.INVISIBLE);
                    tableRow.addView(emptyView);
                }

                try {
                    ScheduleTime scheduleTime = afternoonSchedules.get(i);
                    tableRow.addView(createScheduleView(DateUtil.convertTo12HrFormat(scheduleTime.date),
                            scheduleTime.date, scheduleTime.isAvailable));
                } catch (IndexOutOfBoundsException e) {
                    RadioButton emptyView = createScheduleView("00:00", new Date(), false);
                    emptyView.setVisibility(View.INVISIBLE);
                    tableRow.addView(emptyView);
                }

                tblSchedules.addView(tableRow);
            }
        }
    }

    public TextView createEmptyScheduleView() {
        TextView emptyView = new TextView(getActivity());
        emptyView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT));
        emptyView.setVisibility(View.GONE);

        return emptyView;
    }

    public void setAvailableSchedules(int morningCtr, int afternoonCtr) {
        // Both counters use the same format string, with the count as its argument.
        tvMorningCtr.setText(getResources().getString(R.string.available_ctr, morningCtr));
        tvAfternoonCtr.setText(getResources().getString(R.string.available_ctr, afternoonCtr));
    }

    public void requestAppointments(final Date date) {
        AppointmentRequestHelper apptHelper = new AppointmentRequestHelper(getActivity(),
                UserSingleton.getInstance(getActivity()).getUserSession(), mUsername);

        TorneBexRequest<AppointmentList> request = apptHelper.getAppointmentScheduleRequest(date, true, new AppointmentRequestHelper.RequestListener() {
            @Override
            public void onUpdateImmediate(List<Appointment> appointmentList) {

            }

            @Override
            public void onUpdate(List<Appointment> appointmentList) {
                showLoading(false);
                // isAdded stops a response that arrives after the fragment is detached from
                // building the table, since that needs getActivity and the resources.
                if (isAdded()) buildSchedulesTable(date, appointmentList);
            }

            @Override
            public void onError(VolleyError error) {
                // On error the empty message shows the error text, with "Network Error" as the
                // fallback passed to ErrorUtils.
                loadingSched.setVisibility(View.GONE);
                tvEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setText(ErrorUtils.getErrorMessage(error, "Network Error"));
            }
        });
        appointmentRequestQueue.add(request);
    }

    public ScheduleView createScheduleView(String value, Date dateTag, boolean isAvailable) {
        ScheduleView schedView = new ScheduleView(getActivity(), R.attr.scheduleViewStyle);

        // An unavailable slot gets a strikethrough over its whole label and the secondary colour,
        // and it is disabled so it cannot be checked.
        if (!isAvailable) {
            schedView.setText(value.toUpperCase(), TextView.BufferType.SPANNABLE);
            Spannable spannable = (Spannable) schedView.getText();
            spannable.setSpan(STRIKE_THROUGH_SPAN, 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            schedView.setTextColor(ContextCompat.getColor(getActivity(), R.color.secondary));
            schedView.setEnabled(false);
        } else {
            schedView.setText(value.toUpperCase());
        }
        // The slot's Date is stored as the view tag, and menuActionDone reads the checked button's
        // tag back and casts it to Date.
        schedView.setTag(dateTag);

        return schedView;
    }

    @Override
    public void menuActionDone() {
        // Saving needs a day that has slots and a checked slot; otherwise the error_no_datetime
        // toast is shown and nothing is posted.
        if (!hasNoSchedule && tblSchedules.getCheckedRadioButtonTag() != Integer.valueOf(-1)) {
            showProgressBar(true);

            Bundle bdl = new Bundle();
            // The chosen Date is sent as an ISO-format string under "dateTime" with the
            // FRAG_APPOINTMENT_DATE tag, and onBackPressed then returns to the previous fragment.
            bdl.putString("dateTime", DateUtil.parseDateToIsoFormat((Date) tblSchedules.getCheckedRadioButtonTag()));
            EventBus.getDefault().post(new CallbackFragmentEvent(bdl, Constants.FRAG_APPOINTMENT_DATE));
            getActivity().onBackPressed();
        } else {
            Toaster.show(getActivity(), getResources().getString(R.string.error_no_datetime), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public String getActionMenuTitle() {
        return getResources().getString(R.string.save);
    }

    /**
     * A linear search using Date.equals returns the position of the first match, or -1 when the
     * list is empty or nothing matches.
     */
    public int findIndexByDate(List<ScheduleTime> list, Date date) {
        int i = 0;

        for (ScheduleTime time : list) {
            if (time.date.equals(date))
                return i;
            else
                i++;
        }
        return -1;
    }

    /**
     * Each slot starts as available, and buildSchedulesTable clears isAvailable when an
     * appointment covers its exact time.
     */
    public class ScheduleTime {
        public boolean isAvailable;
        public Date date;

        public ScheduleTime(Date date) {
            this.date = date;
            isAvailable = true;
        }
    }
}

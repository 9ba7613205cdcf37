/*
 * Shows one user's appointments for the day selected in a calendar, reading them from a local
 * database and refreshing that database from paged network requests. When a date is selected,
 * fetchAppointments shows the stored rows at once and requestAppointments asks the server for
 * fresh data. The success listener posts an InsertUserDbEvent, and onEventAsync writes the rows on
 * a background thread. It then posts a sticky RefreshAppointmentsAdapterEvent, and the UI-thread
 * handler re-reads the database, but only if that date is still the one selected. A separate
 * summary request fills the calendar's per-day density map, which is cached in SharedPreferences.
 * Swipes on list rows open move or cancel dialogs, which delete the row locally and then refetch.
 */
package io.tornebex.tornebex.main.appointments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonParseException;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.adapters.AppointmentsAdapter;
import io.tornebex.tornebex.adapters.SimpleItemTouchHelperCallback;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseEventFragment;
import io.tornebex.tornebex.bus.InsertUserDbEvent;
import io.tornebex.tornebex.bus.MainUpdateEvent;
import io.tornebex.tornebex.bus.RefreshAppointmentsAdapterEvent;
import io.tornebex.tornebex.bus.ResumeAppointmentEvent;
import io.tornebex.tornebex.bus.SnackbarAppointmentEvent;
import io.tornebex.tornebex.bus.UpdateAppointmentListEvent;
import io.tornebex.tornebex.bus.UpdateAppointmentSummaryEvent;
import io.tornebex.tornebex.bus.UpdateBalanceEvent;
import io.tornebex.tornebex.bus.UpdatePlanEvent;
import io.tornebex.tornebex.bus.UpdateTitleDateEvent;
import io.tornebex.tornebex.bus.UpdateWalkinsEvent;
import io.tornebex.tornebex.bus.UserAppointmentChangeEvent;
import io.tornebex.tornebex.db.AppointmentsDataSource;
import io.tornebex.tornebex.dialogs.BillingDialogFragment;
import io.tornebex.tornebex.dialogs.CancelAppointmentDialog;
import io.tornebex.tornebex.dialogs.MoveAppointmentWalkinsDialog;
import io.tornebex.tornebex.modules.collapsible.CalendarFragment;
import io.tornebex.tornebex.modules.collapsible.CalendarListener;
import io.tornebex.tornebex.modules.collapsible.manager.CalendarManager;
import io.tornebex.tornebex.network.GsonRequest;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.objects.AppointmentList;
import io.tornebex.tornebex.objects.DateComparator;
import io.tornebex.tornebex.objects.MapWrapper;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.DateUtil;
import io.tornebex.tornebex.utils.ErrorUtils;
import io.tornebex.tornebex.utils.LogUtil;
import io.tornebex.tornebex.utils.Toaster;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * With this EventBus, methods named onEventMainThread run on the UI thread and onEventAsync runs
 * on a background thread, so the database write in onEventAsync never blocks the list.
 */
public class ApptsFragment extends BaseEventFragment {

    /**
     * The fragment's own data source for UI-thread reads and deletes, opened and closed around
     * each use; onEventAsync creates a separate instance for its background write.
     */
    private AppointmentsDataSource dataSource;

    private User userDoctor;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private AppointmentsAdapter mAdapter;
    private SimpleItemTouchHelperCallback callback;

    private LinearLayoutManager mLayoutManager;
    private Date mCurrentDate;
    /**
     * This same list instance is handed to the adapter in onCreate, so it is only ever cleared and
     * refilled, never reassigned. Besides real appointments it may hold a header placeholder when
     * the day is empty and a footer row when showBalanceCounter is set.
     */
    private ArrayList<Appointment> mData;
    private CalendarFragment calendarFragment;
    private AppointmentDetailsFragment apptDetailsFragment;

    private UserSession userSession;
    private UserSingleton mHdSession;
    private boolean isUserDoctor;
    /**
     * True when the viewed doctor has no plan or a plan amount of zero or less. It decides whether
     * a balance footer row is appended and whether the list background is platinum or white.
     */
    private boolean showBalanceCounter;

    /**
     * Lets the first database insert after creation refresh the list even when that request was
     * not forced.
     */
    private boolean isInitial = true;

    private String mCurrentUsername;
    private String mDoctorName;
    private boolean isPendingMove = false;

    /**
     * Queue owned by this fragment and used only for list requests, so onSelectDate can cancel
     * every pending list request without touching the shared singleton queue that carries summary
     * requests.
     */
    private RequestQueue appointmentRequestQueue;

    /**
     * onCreate reads the username back from the "current_user" argument, so the fragment is
     * expected to be created through this factory.
     */
    public static ApptsFragment newInstance(String currentUser) {
        ApptsFragment frag = new ApptsFragment();
        Bundle bdl = new Bundle();
        bdl.putString("current_user", currentUser);
        frag.setArguments(bdl);
        return frag;
    }

    /**
     * Recomputes the footer rule from the plan amount. For example, an amount of "0" shows the
     * footer on a platinum background, and "9.99" drops it on white. It then rebuilds the list
     * from the database so the footer row is added or removed.
     */
    public void onEventMainThread(UpdatePlanEvent e) {
        if (getUserDoctor() != null
                && getUserDoctor().plan != null
                && Double.parseDouble(getUserDoctor().plan.amount) > 0) {
            showBalanceCounter = false;
            mRecyclerView.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            showBalanceCounter = true;
            mRecyclerView.setBackgroundColor(getResources().getColor(R.color.platinum));
        }
        fetchAppointments(mCurrentDate);
    }

    /**
     * Re-announces the current date so the title matches this list after a resume.
     */
    public void onEventMainThread(ResumeAppointmentEvent e) {
        EventBus.getDefault().post(new UpdateTitleDateEvent(mCurrentDate));
    }

    /**
     * With a paid plan, the whole list is rebuilt so the footer disappears. Otherwise only the
     * footer's visible text is rewritten in place by updateFooter, without rebuilding the list.
     */
    public void onEventMainThread(UpdateBalanceEvent e) {
        if (getUserDoctor() != null
                && getUserDoctor().plan != null
                && Double.parseDouble(getUserDoctor().plan.amount) > 0) {
            showBalanceCounter = false;
            fetchAppointments(mCurrentDate);
        } else {
            showBalanceCounter = true;
            updateFooter();
        }
    }


    /**
     * Tags are compared by reference, which matches when the sender passes the same string
     * literal. List and update tags request a forced one-day fetch; a null e.date there falls back
     * to mCurrentDate inside requestAppointments. Create, delete and today tags only move the
     * calendar selection. The sticky event is removed after handling so it is not delivered again
     * on the next registration.
     */
    public void onEventMainThread(UpdateAppointmentListEvent e) {

        if ("tag-appointments" ==  e.tag) {
            Date date = e.date != null ? e.date : mCurrentDate;
            EventBus.getDefault().post(new UpdateTitleDateEvent(date));
            showRefreshLoading(true);
            requestAppointments(mCurrentUsername, e.date, true, true);
        } else if ("tag-appointment-update" == e.tag) {
            requestAppointments(mCurrentUsername, e.date, true, true);
        } else if ("tag-appointment-create" == e.tag) {
            if (e.date != null) {
                setCalendarDate(e.date);
                showRefreshLoading(true);
            }
        } else if ("tag-appointment-delete" == e.tag) {
            if (e.date != null) {
                setCalendarDate(e.date);
                showRefreshLoading(true);
            }
        } else if ("tag-appointment-today" == e.tag) {
            setCalendarDate(new Date());
        }

        EventBus.getDefault().removeStickyEvent(e);
    }

    /**
     * A new viewed user clears the cached doctor name so getDoctorName builds it again for that
     * user, then the list is reloaded for the current date.
     */
    public void onEventMainThread(UserAppointmentChangeEvent e) {
        mCurrentUsername = e.username;
        mDoctorName = null;
        fetchAppointments(mCurrentDate);
        EventBus.getDefault().removeStickyEvent(e);
    }

    public void onEventMainThread(UpdateAppointmentSummaryEvent e) {
        initAppointmentSummary(e.date, e.isImmediate);
        EventBus.getDefault().removeStickyEvent(e);
    }

    /**
     * Walk-in refreshes are ignored and returned early, before the sticky removal. Otherwise the
     * list is reloaded only when the refreshed date is the day the calendar shows, so a late reply
     * for another day cannot replace the visible list.
     */
    public void onEventMainThread(RefreshAppointmentsAdapterEvent e) {
        if ("tag-walkins" == e.tag) return;

        if (mCurrentDate == null) {
            mCurrentDate = getCurrentDate();
        }


        Date date = e.date != null ? e.date : mCurrentDate;
        if (DateUtil.isSameDay(calendarFragment.getSelectedDate(), date)) {
            fetchAppointments(date);
        }

        EventBus.getDefault().removeStickyEvent(e);
    }

    public Date getCurrentDate() {
        return new Date();
    }

    /**
     * Created as a field initializer, so it already exists when onCreate passes it to the adapter.
     */
    AppointmentsAdapter.AppointmentTouchActionListener apptItemListener = new AppointmentsAdapter.AppointmentTouchActionListener() {
        @Override
        public void onAppointmentMove(final Appointment appt, final int position) {
            // The touch helper has already displaced the swiped row, so notifyDataSetChanged
            // redraws it in place when the move is refused for blocked time.
            if (Appointment.Type.B.equals(appt.type)) {
                mAdapter.notifyDataSetChanged();
                Toaster.show(
                        getActivity(),
                        "Can't move blocked time to walk-ins",
                        Toast.LENGTH_SHORT
                );
            } else {
                final MoveAppointmentWalkinsDialog moveWalkinsDialog =
                        MoveAppointmentWalkinsDialog.newInstance(appt);
                // Dismissing the dialog without acting also redraws the list so the swiped row
                // comes back.
                moveWalkinsDialog.setOnDismissListener(new MoveAppointmentWalkinsDialog.OnCancelDialogListener() {
                    @Override
                    public void onCancel() {
                        mAdapter.notifyDataSetChanged();
                    }
                });

                moveWalkinsDialog.setListener(new MoveAppointmentWalkinsFragment.MoveAppointmentListener() {
                    @Override
                    public void onMoveToWalkinsSuccess(List<Appointment> appointments) {

                        // The row is removed by the position captured at swipe time, for the
                        // removal animation. removeAppointment then deletes it from the database,
                        // reloads the list from storage and refetches the day. The summary is
                        // refreshed for six days on either side of the appointment's start time.
                        mData.remove(position);
                        mAdapter.notifyItemRemoved(position);

                        showRefreshLoading(true);
                        initAppointmentSummary(DateUtil.parseStringToDate(appt.start_time), true);
                        removeAppointment(appt);
                        moveWalkinsDialog.dismiss();
                        EventBus.getDefault().post(new UpdateWalkinsEvent());
                        EventBus.getDefault().post(new SnackbarAppointmentEvent("Appointment moved to walk-ins"));
                    }

                    @Override
                    public void onMoveToWalkinsError(VolleyError error) {

                        // On failure, the error is shown in the dialog and the list is re-read
                        // from the database so the swiped row reappears.
                        moveWalkinsDialog.showErrorMessage(ErrorUtils.getErrorMessageAlert(error, "Failed to move appointment."));

                        mAdapter.notifyDataSetChanged();
                        fetchAppointments(mCurrentDate);
                    }
                });

                moveWalkinsDialog.show(getActivity().getSupportFragmentManager(), "cancel-appt");
            }
        }

        @Override
        public void onAppointmentCancel(final Appointment appt, final int position) {
            final CancelAppointmentDialog cancelDialog = CancelAppointmentDialog.newInstance(appt, AddAppointmentFragment.TYPE_APPOINTMENT);
            cancelDialog.setOnDismissListener(new CancelAppointmentDialog.OnCancelDialogListener() {
                @Override
                public void onCancel() {
                    mAdapter.notifyDataSetChanged();
                }
            });
            cancelDialog.setListener(new CancelAppointmentFragment.CancelAppointmentListener() {
                @Override
                public void onCancelSuccess(Appointment cancelledAppointment) {
                    // Same order as a move: local removal for the animation, then the database
                    // delete and refetch, then a summary around the appointment's day.
                    mData.remove(position);
                    mAdapter.notifyItemRemoved(position);
                    removeAppointment(appt);
                    initAppointmentSummary(DateUtil.parseStringToDate(appt.start_time), true);
                    cancelDialog.dismiss();
                    EventBus.getDefault().post(new SnackbarAppointmentEvent("Appointment cancelled"));
                }

                @Override
                public void onCancelComplete(int appointmentCount, int successCount, int errorCount) {}

                @Override
                public void onCancelError(VolleyError error, Appointment appt) {

                    cancelDialog.showErrorMessage(ErrorUtils.getErrorMessageAlert(error, "Failed to cancel appointment."));

                    mAdapter.notifyDataSetChanged();
                    fetchAppointments(mCurrentDate);
                }
            });

            cancelDialog.show(getActivity().getSupportFragmentManager(), "cancel-appt");
        }

        @Override
        public void onAppointmentSelect(int position) {

            // Blocked-time rows do not open details; a row with a null type does.
            Appointment appt = mData.get(position);
            if (appt.type == null || !appt.type.equals(Appointment.Type.B)) {
                Intent intent = new Intent(getActivity(), AppointmentDetailsActivity.class);
                intent.putExtra("user_session", userSession);
                intent.putExtra("appointment", appt);
                intent.putExtra("intent_user", mCurrentUsername);
                startActivity(intent);
            }
        }

        @Override
        public void onUpgradePlan() {
            // Checks the plan of the signed-in user's session, not the viewed doctor returned by
            // getUserDoctor.
            if(mHdSession.getUserSession().user.plan != null) {
                BillingDialogFragment billingFragment = new BillingDialogFragment();
                billingFragment.show(getActivity().getSupportFragmentManager(), "billing-fragment");
            } else {
                Toaster.show(getActivity(),"Can't retrieve user plan. Please contact support.", Toast.LENGTH_LONG);
            }
        }
    };

    /**
     * Runs on a background thread. The date range is rebuilt exactly as requestAppointments built
     * it: getStartDate and then getEndDate on the same calendar. For example, 20 March stores 13
     * March through 13 April.
     */
    public void onEventAsync(InsertUserDbEvent e) {
        if ("tag-appointments" == e.getTag()) {

            AppointmentsDataSource dataSource = new AppointmentsDataSource(getActivity());
            e.getAppointmentList();
            Calendar sCal = Calendar.getInstance();
            sCal.setTime(e.getDate());
            String startDate = getStartDate(sCal);
            String endDate = getEndDate(sCal);
            // A one-day (immediate) fetch replaces that day's rows only.
            if (e.isImmediate) {
                startDate = endDate = DateUtil.convertDateToDefaultFormat(e.getDate());
            }
            // A database error is only printed, and the refresh event below is still posted.
            try {
                dataSource.open();
                dataSource.addAppointments(e.getUsername(), e.getAppointmentList(), startDate, endDate);
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                dataSource.close();
            }

            // Background prefetches, such as page changes, are not forced, so they only fill the
            // database unless this is the first insert. The refresh is posted sticky so it still
            // reaches the fragment if it is not registered at that moment, and its handler runs on
            // the UI thread.
            if (e.isForced || isInitial) {
                if (isInitial) isInitial = false;
                RefreshAppointmentsAdapterEvent refreshEvent = new RefreshAppointmentsAdapterEvent("tag-appointments");
                refreshEvent.date = e.getDate();
                EventBus.getDefault().postSticky(refreshEvent);
            }
        }
    }

    /**
     * The order matters here. mData must exist before the adapter that shares it, and the username
     * must be read before getUserDoctor, which looks the doctor up by that name.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mData = new ArrayList<>();
        appointmentRequestQueue = RequestQueueSingleton.newRequestQueue(getActivity());
        dataSource = new AppointmentsDataSource(getActivity());

        mHdSession = UserSingleton.getInstance(getActivity());
        userSession = mHdSession.getUserSession();
        isUserDoctor = mHdSession.isDoctor();
        mCurrentUsername = getArguments().getString("current_user");

        mAdapter = new AppointmentsAdapter(getActivity(), userSession, mCurrentUsername, mData, apptItemListener);

        if (getUserDoctor() != null
                && getUserDoctor().plan != null
                && Double.parseDouble(getUserDoctor().plan.amount) > 0) {
            showBalanceCounter = false;
        } else {
            showBalanceCounter = true;
        }
    }

    /**
     * Stops only the fragment's own list queue; summary requests go through the shared singleton
     * queue and are not stopped here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        appointmentRequestQueue.stop();
    }

    /**
     * Deletes by track_id for the current user, then rebuilds the visible list from the database.
     */
    public void deleteAppointment(Appointment cancelAppt) {
        try {
            dataSource.open();
            dataSource.deleteAppointment(mCurrentUsername, cancelAppt.track_id);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            dataSource.close();
        }

        fetchAppointments(mCurrentDate);
    }

    /**
     * After the local delete, a forced one-day refetch of mCurrentDate is sent with swipes
     * disabled. Either listener re-enables swipes when the reply or error arrives.
     */
    public void removeAppointment(Appointment cancelAppt) {
        deleteAppointment(cancelAppt);
        isPendingMove = true;
        requestAppointments(mCurrentUsername, mCurrentDate, true, false, true);
    }

    /**
     * The success listener compares its tag against this constant by reference, which holds
     * because the same constant is passed in.
     */
    public static final String REQ_APPOINTMENTS_GET = "req-appt-get";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appointments, container, false);
        setHasOptionsMenu(false);
        // The calendar is seeded with the cached density map before any summary reply arrives; a
        // null map from a failed parse leaves it unseeded.
        calendarFragment = new CalendarFragment();

        HashMap<String, Integer> initialMap = initMapDensity();
        if (initialMap != null) {
            calendarFragment.initMonthsDensityMap(initialMap);
        }

        getChildFragmentManager().beginTransaction().replace(R.id.calendar_layout, calendarFragment).commit();

        CalendarListener calendarListener = new CalendarListener() {
            @Override
            public void onCalendarChangePage(Date date) {
                EventBus.getDefault().post(new UpdateTitleDateEvent(date));
                showToday(date);
                fetchAppointments(date);
                requestAppointments(mCurrentUsername, date, false, false);

                if (date.before(calendarFragment.getMinDate())
                        || date.after(calendarFragment.getMaxDate())) {
                    initAppointmentSummary(date, false);
                }

            }

            @Override
            public void onSelectDate(Date date, boolean isForced) {

                EventBus.getDefault().postSticky(new UpdateTitleDateEvent(date));

                mCurrentDate = date;

                fetchAppointments(date);
                // cancel before fetching (if user clicks on multiple dates)
                appointmentRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        return true;
                    }
                });


                requestAppointments(mCurrentUsername, date, false, isForced);
                showToday(date);
            }

            @Override
            public void onSelectDateRange(Date startDate, Date endDate) {
            }

            @Override
            public void onCalendarToggle(CalendarManager.State state) {

            }
        };

        calendarFragment.setCalendarListener(calendarListener);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (showBalanceCounter) {
            mRecyclerView.setBackgroundColor(getResources().getColor(R.color.platinum));
        } else {
            mRecyclerView.setBackgroundColor(getResources().getColor(R.color.white));
        }


        mRecyclerView.setAdapter(mAdapter);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh requests a forced single-day fetch of the selected date.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestAppointments(mCurrentUsername, mCurrentDate, true, true);
            }
        });

        // The callback holds both the adapter and the refresh layout; requestAppointments and the
        // listeners toggle swiping through it.
        callback = new SimpleItemTouchHelperCallback(mAdapter, mSwipeRefreshLayout);
        new ItemTouchHelper(callback).attachToRecyclerView(mRecyclerView);


        // The spinner starts on and is stopped by the list listeners. The first summary covers six
        // months on either side of today.
        mSwipeRefreshLayout.setRefreshing(true);
        initAppointmentSummary(new Date(), false);

        return view;
    }

    /**
     * With nothing stored, the default is the JSON text of an empty object. A parse failure leaves
     * the map null, and the caller then skips seeding.
     */
    public HashMap<String, Integer> initMapDensity() {

        SharedPreferences prefs = getActivity().getSharedPreferences("tornebex_appointment_log", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        HashMap<String, Integer> map = null;
        try {
            JsonObject jsonObject = new JsonObject();
            String json = prefs.getString("appt_summary", gson.toJson(jsonObject));
            MapWrapper wrapper = gson.fromJson(json, MapWrapper.class);
            map = wrapper.getMap();
        } catch (JsonParseException jpe) {
        }

        return map;
    }

    /**
     * Non-immediate example: 15 June minus six months is 15 December of the previous year, and
     * adding twelve months gives 15 December of the same year. Immediate: 15 June gives 9 June
     * through 21 June. The offset is ZONE_OFFSET in seconds, for example 7200 for UTC+2, and it
     * excludes daylight-saving time.
     */
    public void initAppointmentSummary(@Nullable Date date, boolean isImmediate) {

        date = date != null ? date : new Date();

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        cal.add(isImmediate ? Calendar.DATE : Calendar.MONTH, -6);
        Date prevDate = cal.getTime();

        cal.add(!isImmediate ? Calendar.MONTH : Calendar.DATE, 12);
        Date nextDate = cal.getTime();

        int offset = cal.get(Calendar.ZONE_OFFSET) / 1000;

        requestAppointmentSummary(DateUtil.convertDateToDefaultFormat(prevDate), DateUtil.convertDateToDefaultFormat(nextDate), offset);

    }


    /**
     * Requires the parent fragment to be a MainApptsFragment; any other parent makes the cast
     * throw ClassCastException.
     */
    private void showToday(Date date) {
        MainApptsFragment mainApptsFragment = ((MainApptsFragment) getParentFragment());
        mainApptsFragment.setToday(date);
    }

    /**
     * The null check covers events that arrive before onCreateView has created the layout.
     */
    public void showRefreshLoading(boolean isShow) {
        if (mSwipeRefreshLayout != null) {
            if (mSwipeRefreshLayout.isRefreshing() != isShow) {
                mSwipeRefreshLayout.setRefreshing(isShow);
            }
        }
    }

    /**
     * Assumes the footer is the last visible row, and only updates it if that view has a balance
     * TextView. When the footer is scrolled off screen, nothing changes.
     */
    public void updateFooter() {
        View view = mLayoutManager.findViewByPosition(mLayoutManager.findLastVisibleItemPosition());

        if (view != null) {
            TextView tvBalance = (TextView) view.findViewById(R.id.appt_balance);
            if (tvBalance != null) {
                tvBalance.setText(getBalanceString());
            }
        }
    }

    public void setCalendarDate(Date date) {
        calendarFragment.setSelectedDate(date);
    }

    /**
     * Looked up from the session by username on every call; it may be null when no doctor matches.
     */
    public User getUserDoctor() {
        return mHdSession.getUserDoctor(mCurrentUsername);
    }

    /**
     * A synchronous database read on the calling thread, skipped when no user is set. The count
     * sent to the main screen covers real appointments only, because the header and footer are
     * added afterwards in setAppointmentData.
     */
    public void fetchAppointments(Date date) {

        if (mCurrentUsername != null) {
            userSession = mHdSession.getUserSession();

            try {
                dataSource.open();

                List<Appointment> appts = dataSource.getAppointments(mCurrentUsername, date);
                Collections.sort(appts, new DateComparator());

                if (DateUtil.isSameDay(date, new Date())) {
                    Bundle bdl = new Bundle();
                    bdl.putInt("appointment-count", appts.size());
                    EventBus.getDefault().post(new MainUpdateEvent("appointment-counter-update", bdl));
                }

                setAppointmentData(appts);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                dataSource.close();
            }
        }
    }


    /**
     * The list is refilled in place because the adapter holds this list. For example, three
     * appointments with the counter on give four rows, and an empty day gives a header plus a
     * footer, two rows.
     */
    public void setAppointmentData(List<Appointment> appointments) {

        mData.clear();

        if (appointments.isEmpty()) {
            mData.add(createAppointmentHeader());
        } else {
            mData.addAll(setNearestAppointment(appointments));
        }

        if (showBalanceCounter) {
            mData.add(createAppointmentFooter());
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A type P placeholder row the adapter can recognise by isHeader; it stands for an empty day.
     */
    public Appointment createAppointmentHeader() {
        Appointment header = new Appointment(Appointment.Type.P);
        header.isHeader = true;
        return header;
    }

    /**
     * The balance text is copied into the footer when it is built, so later balance changes need
     * updateFooter or a rebuild.
     */
    public Appointment createAppointmentFooter() {
        Appointment footer = new Appointment(Appointment.Type.P);
        footer.isFooter =  true;
        footer.appointmentBalance = getBalanceString();
        return footer;
    }

    /**
     * A balance of 1 uses "slot", while 0 or 2 use "slots". A doctor viewing their own list reads
     * "You have", and anyone else sees the doctor's name.
     */
    public String getBalanceString() {
        String slots = getAppointmentBalance() == 1 ? "slot" : "slots";
        return isUserDoctor ?
                String.format("You have %s available \nappointment %s", String.valueOf(getAppointmentBalance()), slots) :
                String.format("%s has %s available \nappointment %s", getDoctorName(), String.valueOf(getAppointmentBalance()), slots);
    }

    /**
     * Returns 0 when no doctor is found for the current username.
     */
    public int getAppointmentBalance() {
        return getUserDoctor() != null ? getUserDoctor().balance.appointment : 0;
    }

    /**
     * Cached after the first call. It is reset to null when the viewed user changes. Returns the
     * username when no doctor is found for it.
     */
    public String getDoctorName() {

        if (mDoctorName != null) {
            return mDoctorName;
        }
        if (getUserDoctor() == null) {
            return mCurrentUsername;
        }
        mDoctorName = getResources().getString(R.string.doc_name, getUserDoctor().first_name, getUserDoctor().last_name);
        return mDoctorName;
    }


    /**
     * Moves the caller's calendar back seven days in place rather than on a copy, which getEndDate
     * relies on when called next.
     */
    private String getStartDate(Calendar cal) {
        cal.add(Calendar.DAY_OF_YEAR, -7);
        return DateUtil.convertDateToDefaultFormat(cal.getTime());
    }

    /**
     * This moves the same calendar that getStartDate already moved back 7 days, so called in that
     * order the end is the original date minus 7 days plus one month. For example, 20 March gives
     * a start of 13 March and an end of 13 April.
     */
    private String getEndDate(Calendar cal) {
        cal.add(Calendar.MONTH, 1);
        return DateUtil.convertDateToDefaultFormat(cal.getTime());
    }

    /**
     * This overload leaves swiping enabled while the request runs.
     */
    public void requestAppointments(String username, Date date, boolean isImmediate, boolean isForced) {
        requestAppointments(username, date, isImmediate, isForced, false);
    }

    /**
     * A null username only stops the spinner. An immediate request asks for the single day;
     * otherwise it asks for date minus seven days through that plus one month. The page number
     * comes from the shared curApptPage field, and the limit is sent as "-1".
     */
    public void requestAppointments(String username, Date date, boolean isImmediate, boolean isForced, boolean disableSwipe) {
        if (username == null) {
            showRefreshLoading(false);
        } else {
            date = date != null ? date : mCurrentDate;
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);

            String start_time;
            String end_time;

            if (isImmediate) {
                start_time = DateUtil.convertDateToDefaultFormat(cal.getTime());
                end_time = DateUtil.convertDateToDefaultFormat(cal.getTime());
            } else {
                start_time = getStartDate(cal);
                end_time = getEndDate(cal);
            }

            int limit = -1;

            JSONObject queryParams = new JSONObject();
            try {
                queryParams.put("page", String.valueOf(curApptPage));
                queryParams.put("limit", String.valueOf(limit));
                queryParams.put("start_time", start_time);
                queryParams.put("end_time", end_time);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            UserSingleton hdSession = UserSingleton.getInstance(getActivity());
            UserSession userSession = hdSession.getUserSession();
            String baseUrl = DoctorApi.getAppointments(username);
            String authToken = userSession.getAuthToken();
            TorneBexRequest<AppointmentList> request = new TorneBexRequest<>(
                    getActivity(),
                    Request.Method.GET,
                    GsonRequest.buildUrl(baseUrl, queryParams),
                    AppointmentList.class,
                    TorneBexHelper.generateHeaders(authToken),
                    null,
                    requestSuccessListener(username, REQ_APPOINTMENTS_GET, date, isImmediate, isForced),
                    requestFailListener(REQ_APPOINTMENTS_GET)
            );
            request.setPriority(Request.Priority.HIGH);
            if (disableSwipe) callback.setIsSwipeEnabled(false);
            appointmentRequestQueue.add(request);
        }
    }

    /**
     * Sent through the shared singleton queue, so onSelectDate's cancelAll does not cancel it. The
     * reply's items object maps date strings to counts. Errors are only logged.
     */
    public void requestAppointmentSummary(final String startTime, final String endTime, int offset) {
        if (mCurrentUsername != null) {

            userSession = mHdSession.getUserSession();

            String baseUrl = DoctorApi.getAppointmentSummary(mCurrentUsername);
            String authToken = userSession.getAuthToken();

            JSONObject queryParams = new JSONObject();
            try {
                queryParams.put("start_date", startTime);
                queryParams.put("end_date", endTime);
                queryParams.put("count", "true");
                queryParams.put("offset", offset);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            TorneBexRequest<JsonObject> request = new TorneBexRequest<>(
                    getActivity(), Request.Method.GET,
                    GsonRequest.buildUrl(baseUrl, queryParams),
                    JsonObject.class,
                    TorneBexHelper.generateHeaders(authToken),
                    null,
                    new Response.Listener<JsonObject>() {
                        @Override
                        public void onResponse(JsonObject response) {
                            HashMap<String, Integer> map = new HashMap<>();
                            JsonObject items = response.getAsJsonObject("items");
                            for(Map.Entry<String,JsonElement> e : items.entrySet()){
                                map.put(e.getKey(), e.getValue().getAsInt());
                            }
                            updateMapDensity(map, startTime, endTime);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            JsonObject data = NetworkUtils.getErrorResponseObject(error);
                            LogUtil.d(String.valueOf(data));   // null with no reply (offline)
                        }
                    }
            );

            RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
        }
    }

    /**
     * Cached entries strictly after startTime and strictly before endTime are removed, so the two
     * boundary days survive unless the new map overwrites them. For example, a 2024-01-01 to
     * 2024-12-31 window drops 2024-06-05 but keeps 2024-01-01. The isAdded check keeps getActivity
     * from being used after the fragment is detached.
     */
    public void updateMapDensity(HashMap<String, Integer> mapSet, String startTime, String endTime) {

        HashMap<String, Integer> map = calendarFragment.getMonthsDensityMap();

        // Delete the items in the range start_time, end_time
        Iterator<HashMap.Entry<String, Integer>> iter = map.entrySet().iterator();
        Date startDate = DateUtil.parseStringToDateFormat(startTime, "yyyy-MM-dd");
        Date endDate = DateUtil.parseStringToDateFormat(endTime, "yyyy-MM-dd");
        while (iter.hasNext()) {
            Map.Entry<String, Integer> entry = iter.next();
            if (DateUtil.parseStringToDateFormat(entry.getKey(), "yyyy-MM-dd").after(startDate)
                    && DateUtil.parseStringToDateFormat(entry.getKey(), "yyyy-MM-dd").before(endDate)) {
                iter.remove();
            }
        }

        map.putAll(mapSet);

        calendarFragment.setMonthsDensityMap(map);
        calendarFragment.setMinDate(DateUtil.parseStringToDateFormat(startTime, "yyyy-MM-dd"));
        calendarFragment.setMaxDate(DateUtil.parseStringToDateFormat(endTime, "yyyy-MM-dd"));

        if (isAdded()) {
            SharedPreferences pref = getActivity().getSharedPreferences("tornebex_appointment_log", Context.MODE_PRIVATE);
            Gson gson = new Gson();
            // Only the newly received window is saved, not the merged map, so the cache that
            // initMapDensity reloads holds just the last fetched range.
            MapWrapper wrapper = new MapWrapper(mapSet);
            String mapJson = gson.toJson(wrapper, MapWrapper.class);
            pref.edit().putString("appt_summary", mapJson).apply();
        }
    }


    /**
     * The items are copied into a new list, which the background handler receives. A plain post
     * from here is delivered to onEventAsync off the UI thread.
     */
    public void updateAppointments(String username, List<Appointment> items, @Nullable Date date, boolean isImmediate, boolean isForced) {

        List<Appointment> appointmentList = new ArrayList<>();

        for(Appointment a : items) {
            appointmentList.add(a);
        }

        InsertUserDbEvent e = new InsertUserDbEvent(username);

        e.setDate(date);
        e.setAppointmentList(appointmentList);
        e.setTag("tag-appointments");
        e.isForced = isForced;
        e.isImmediate = isImmediate;

        EventBus.getDefault().post(e);
    }

    private Response.Listener requestSuccessListener(final String username, final String tag, final Date date, final boolean isImmediate, final boolean isForced) {
        return new Response.Listener<AppointmentList>() {
            @Override
            public void onResponse(AppointmentList list) {
                // Every reply stops the spinner and re-enables swiping, even when more pages
                // follow. Each page posts its own insert event for the same date range.
                mSwipeRefreshLayout.setRefreshing(false);
                callback.setIsSwipeEnabled(true);
                if (list != null && REQ_APPOINTMENTS_GET == tag) {
                    updateAppointments(username, list.items, date, isImmediate, isForced);

                    // request the next page if there is one, for the same dates; after the last
                    // page the next request starts at page 1 again
                    if (list.max_pages > curApptPage) {
                        curApptPage++;
                        requestAppointments(username, date, isImmediate, isForced);
                    } else {
                        curApptPage = 1;
                    }
                }

            }
        };
    }

    /**
     * One counter shared by all list requests in this fragment, read when building each query and
     * reset to 1 after the last page or on any error.
     */
    int curApptPage = 1;

    private Response.ErrorListener requestFailListener(final String tag) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Resetting the page counter keeps a failed paged fetch from making the next
                // request start mid-way.
                curApptPage = 1;
                showRefreshLoading(false);
                callback.setIsSwipeEnabled(true);
                EventBus.getDefault().post(
                        new SnackbarAppointmentEvent(ErrorUtils.getErrorMessage(error, "Failed to fetch appointments"))
                );
            }
        };
    }

    /**
     * Marks the appointment whose start time is closest to now, before or after. For example, at
     * 10:00, a 9:30 start is 30 minutes away and a 10:45 start is 45, so the 9:30 one is marked.
     * Because the comparison is strictly less-than, a tie keeps the earlier item in the list. The
     * input list is changed and returned.
     */
    public List<Appointment> setNearestAppointment(List<Appointment> appointments) {
        Date currentDate = new Date();
        long minTimeDiff = -1;
        long currentTimeMillis = currentDate.getTime();
        long diffMillis;
        Appointment nextAppointment = null;

        for (Appointment apt: appointments)
        {
            diffMillis = Math.abs(currentTimeMillis - DateUtil.parseStringToDate(apt.start_time).getTime());

            if((minTimeDiff == -1) || (diffMillis < minTimeDiff)){
                minTimeDiff = diffMillis;
                nextAppointment = apt;
            }
        }
        int selectIndex = appointments.indexOf(nextAppointment);
        if (selectIndex != -1) {
            appointments.get(appointments.indexOf(nextAppointment)).isCurrent = true;
        }

        return appointments;
    }

    /**
     * Returns true for the base class hook; the handlers above remove each sticky event they
     * consume.
     */
    @Override
    protected boolean isStickyAvailable() {
        return true;
    }

    /**
     * Drops the header and footer placeholder rows, leaving only real appointments from mData.
     */
    public List<Appointment> getRealAppointments() {
        List<Appointment> realData = new ArrayList<>();
        for(Appointment appt : mData) {
            if (appt.isHeader || appt.isFooter) continue;
            realData.add(appt);
        }
        return realData;
    }
}

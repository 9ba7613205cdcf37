/*
 * Shows one user's walk-in list, first from the local database and then refreshed from the server.
 * requestAppointments fetches one page at a time through Volley, and each successful page is
 * posted as a sticky InsertUserDbEvent. onEventAsync writes that page to the database and posts
 * RefreshAppointmentsAdapterEvent, after which fetchAppointments reloads the rows into mData and
 * the adapter. The page counter curApptPage and the swipe callback are shared between the request
 * and its listeners: swiping is turned off while a request is in flight and turned back on by
 * either listener. Moving, cancelling and plan upgrades come back from the adapter through
 * apptItemListener.
 */
package io.tornebex.tornebex.main.appointments.walkins;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.adapters.SimpleItemTouchHelperCallback;
import io.tornebex.tornebex.adapters.WalkinsAdapter;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseEventFragment;
import io.tornebex.tornebex.bus.InsertUserDbEvent;
import io.tornebex.tornebex.bus.RefreshAppointmentsAdapterEvent;
import io.tornebex.tornebex.bus.SnackbarAppointmentEvent;
import io.tornebex.tornebex.bus.ToggleAppointmentEvent;
import io.tornebex.tornebex.bus.UpdateAppointmentListEvent;
import io.tornebex.tornebex.bus.UpdatePlanEvent;
import io.tornebex.tornebex.bus.UpdateWalkinsEvent;
import io.tornebex.tornebex.bus.UserAppointmentChangeEvent;
import io.tornebex.tornebex.db.WalkinsDataSource;
import io.tornebex.tornebex.dialogs.BillingDialogFragment;
import io.tornebex.tornebex.network.AppointmentRequestHelper;
import io.tornebex.tornebex.network.GsonRequest;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.objects.AppointmentList;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.Toaster;
import io.tornebex.tornebex.views.CustomRecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WalkinsFragment extends BaseEventFragment {

    /**
     * Tag handed to both listeners built in requestAppointments; the success listener only handles
     * a response when the tag it was given is this constant.
     */
    public static final String REQ_APPOINTMENTS_GET = "req-walkins-get";

    private boolean isUserDoctor;
    /**
     * True when the doctor has no plan or a plan amount of 0 or less; it decides whether
     * setAppointmentData adds the balance footer row.
     */
    private boolean showBalanceCounter;
    private MenuItem menuManage;
    /**
     * Cached display name built by getDoctorName; set back to null when the shown user changes so
     * the footer text is rebuilt.
     */
    private String mDoctorName;

    /**
     * The same list object is given to the adapter in onCreate, so it is only changed in place and
     * then followed by notifyDataSetChanged. Besides real walk-ins it may hold a header
     * placeholder and a footer row.
     */
    private ArrayList<Appointment> mData;
    private CustomRecyclerView mRecyclerView;
    private WalkinsAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * User whose walk-ins are shown, taken from the "intent_user" argument and replaced by
     * UserAppointmentChangeEvent; while it is null, nothing is fetched or requested.
     */
    private String mCurrentUsername;

    private UserSingleton hdSession;
    private UserSession userSession;
    /**
     * Created in onCreateView, so requestAppointments and both listeners need the view to exist
     * before they run.
     */
    private SimpleItemTouchHelperCallback callback;

    /**
     * Applies the same plan rule as onCreate, then reloads from the database so the footer appears
     * or disappears. For example, amount "9.99" gives no footer and a white background, while a
     * null plan gives a footer and a platinum background.
     */
    public void onEventMainThread(UpdatePlanEvent e) {
        if (getUserDoctor() != null && getUserDoctor().plan != null &&
                Double.parseDouble(getUserDoctor().plan.amount) > 0) {
            showBalanceCounter = false;
            mRecyclerView.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            showBalanceCounter = true;
            mRecyclerView.setBackgroundColor(getResources().getColor(R.color.platinum));
        }
        fetchAppointments();
    }

    /**
     * Shows the spinner and refetches from the server, then removes the sticky event so it is not
     * delivered again.
     */
    public void onEventMainThread(UpdateWalkinsEvent e) {
        showRefreshLoading(true);
        requestAppointments();
        EventBus.getDefault().removeStickyEvent(e);
    }

    /**
     * Only the "tag-walkins" refresh, which onEventAsync posts after its database write, reloads
     * this list.
     */
    public void onEventMainThread(RefreshAppointmentsAdapterEvent e) {
        if ("tag-walkins" == e.tag) {
            fetchAppointments();
        }
    }

    /**
     * Switching users clears the cached doctor name so the footer shows the new doctor before the
     * list reloads.
     */
    public void onEventMainThread(UserAppointmentChangeEvent e) {
        mCurrentUsername = e.username;
        mDoctorName = null;
        fetchAppointments();
    }

    /**
     * Runs off the main thread, so the database write does not block the UI; the refresh event is
     * posted only after the data source is closed, so the reload sees the new rows.
     */
    public void onEventAsync(InsertUserDbEvent e) {
        if ("tag-walkins" == e.getTag()) {
            WalkinsDataSource dataSource = new WalkinsDataSource(getActivity());
            e.getAppointmentList();
            try {
                dataSource.open();
                dataSource.addAppointments(e.getUsername(), e.getAppointmentList());
            } catch (SQLException e1) {
                e1.printStackTrace();
            } finally {
                dataSource.close();
            }
            EventBus.getDefault().post(new RefreshAppointmentsAdapterEvent("tag-walkins"));
            EventBus.getDefault().removeStickyEvent(e);
        }
    }

    @Override
    protected boolean isStickyAvailable() {
        return true;
    }

    /**
     * Stores the username under "intent_user", the key onCreate reads; onCreate depends on these
     * arguments being present.
     */
    public static WalkinsFragment newInstance(String currentUser) {
        WalkinsFragment frag = new WalkinsFragment();
        Bundle bdl = new Bundle();
        bdl.putString("intent_user", currentUser);
        frag.setArguments(bdl);
        return frag;
    }

    /**
     * Builds the adapter before any view exists, so that onCreateView only attaches it; the footer
     * flag is worked out once here and again on each UpdatePlanEvent.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(false);
        this.mData = new ArrayList<>();
        this.hdSession = UserSingleton.getInstance(getActivity());
        this.userSession = hdSession.getUserSession();
        this.isUserDoctor = hdSession.isDoctor();
        this.mCurrentUsername = getArguments().getString("intent_user");
        this.mAdapter = new WalkinsAdapter(getActivity(), userSession, mCurrentUsername, mData, apptItemListener);
        // The plan amount is parsed as a double, so an amount that is not a number throws
        // NumberFormatException here.
        if (getUserDoctor() != null && getUserDoctor().plan != null &&
                Double.parseDouble(getUserDoctor().plan.amount) > 0) {
            this.showBalanceCounter = false;
        } else {
            this.showBalanceCounter = true;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walkins, container, false);
        mRecyclerView = (CustomRecyclerView) view.findViewById(R.id.recycler_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestAppointments();
            }
        });
        callback = new SimpleItemTouchHelperCallback(mAdapter, mSwipeRefreshLayout);
        new ItemTouchHelper(callback).attachToRecyclerView(mRecyclerView);
        // Cached database rows are shown at once, and the server request that follows replaces
        // them page by page.
        fetchAppointments();
        requestAppointments();
        return view;
    }

    public void showRefreshLoading(boolean isShow) {
        // The null check covers events that arrive before onCreateView has run.
        if (mSwipeRefreshLayout != null) mSwipeRefreshLayout.setRefreshing(isShow);
    }

    /**
     * Obtains lists from Database
     */
    public void fetchAppointments() {
        // Re-reads the session, loads the stored walk-ins for the current user, and passes them to
        // setAppointmentData; nothing happens when no user is set.
        if (mCurrentUsername != null) {
            WalkinsDataSource dataSource = new WalkinsDataSource(getActivity());
            UserSingleton hdSession = UserSingleton.getInstance(getActivity());
            userSession = hdSession.getUserSession();
            try {
                dataSource.open();
                List<Appointment> appts = dataSource.getWalkins(mCurrentUsername);
                setAppointmentData(appts);
                dataSource.close();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }

    public void setAppointmentData(List<Appointment> appointments) {
        // The manage item is only visible when there are real rows. For example, an empty list
        // with the footer flag on gives [header, footer], and three walk-ins with the flag off
        // give just those three.
        toggleManageMenu(!appointments.isEmpty());
        mData.clear();
        if (appointments.isEmpty()) {
            mData.add(createAppointmentHeader());
        } else {
            mData.addAll(appointments);
        }
        if (showBalanceCounter) mData.add(createAppointmentFooter());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Deletes the walk-in from the local database by id, then reloads so the list matches what is
     * stored.
     */
    public void removeAppointment(Appointment cancelAppt) {
        WalkinsDataSource dataSource = new WalkinsDataSource(getActivity());
        try {
            dataSource.open();
            dataSource.deleteAppointment(mCurrentUsername, cancelAppt.id);
        } catch (SQLException e1) {
            e1.printStackTrace();
        } finally {
            dataSource.close();
        }
        fetchAppointments();
    }

    public Appointment createAppointmentHeader() {
        // A placeholder row flagged as the header, added only when the user has no walk-ins.
        Appointment header = new Appointment(Appointment.Type.P);
        header.isHeader = true;
        return header;
    }

    public Appointment createAppointmentFooter() {
        // The footer row carries the balance text that getBalanceString builds.
        Appointment footer = new Appointment(Appointment.Type.P);
        footer.isFooter = true;
        footer.appointmentBalance = getBalanceString();
        return footer;
    }

    public String getBalanceString() {
        // With a balance of 1 a doctor sees "You have 1 available \nappointment slot"; with a
        // balance of 3 anyone else sees the doctor's name followed by "has 3 available
        // \nappointment slots".
        String slots = getAppointmentBalance() == 1 ? "slot" : "slots";
        return isUserDoctor ?
                String.format("You have %s available \nappointment %s", String.valueOf(getAppointmentBalance()), slots) :
                String.format("%s has %s available \nappointment %s", getDoctorName(), String.valueOf(getAppointmentBalance()), slots);
    }

    /**
     * Built once from the doctor's first and last name, then reused until the user changes. The
     * username stands in when no doctor is found for it.
     */
    public String getDoctorName() {
        // When no doctor is found, the username is returned but not cached, so a later call tries
        // the lookup again.
        return (mDoctorName != null) ? mDoctorName : (getUserDoctor() == null) ? mCurrentUsername :
                (mDoctorName = getResources().getString(R.string.doc_name, getUserDoctor().first_name, getUserDoctor().last_name));
    }

    public void toggleManageMenu(boolean isShow) {
        if (menuManage != null) menuManage.setVisible(isShow);
    }

    public User getUserDoctor() {
        // Looked up from the session on every call, with no caching, so it follows changes to
        // mCurrentUsername.
        return hdSession.getUserDoctor(mCurrentUsername);
    }

    public int getAppointmentBalance() {
        // No doctor found means a balance of 0, which getBalanceString shows as "0 ... slots".
        return getUserDoctor() != null ? getUserDoctor().balance.appointment : 0;
    }

    /**
     * The next page to request; it is reset to 1 after the last page or on any request error, so
     * the next refresh starts from the first page.
     */
    int curApptPage = 1;

    /**
     * Builds the walk-ins URL with the current page as a query parameter and an auth header, and
     * routes the response to the tagged listeners; callback must already exist.
     */
    public void requestAppointments() {
        UserSingleton hdSession = UserSingleton.getInstance(getActivity());
        UserSession userSession = hdSession.getUserSession();
        String username = mCurrentUsername;
        if (username != null) {
            JSONObject queryParams = new JSONObject();
            try {
                queryParams.put("page", String.valueOf(curApptPage));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String url = GsonRequest.buildUrl(DoctorApi.getWalkins(username), queryParams);
            String authToken = userSession.getAuthToken();
            TorneBexRequest<AppointmentList> request =
                    new TorneBexRequest<>(this.getActivity()
                            , Request.Method.GET
                            , url
                            , AppointmentList.class
                            , TorneBexHelper.generateHeaders(authToken)
                            , null
                            , requestSuccessListener(username, REQ_APPOINTMENTS_GET)
                            , requestFailListener(REQ_APPOINTMENTS_GET));

            // Swiping stays off while the list is reloading and is turned back on by both
            // listeners.
            callback.setIsSwipeEnabled(false);
            RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
        }
    }

    private Response.Listener requestSuccessListener(final String username, final String tag) {
        return new Response.Listener<AppointmentList>() {
            @Override
            public void onResponse(AppointmentList list) {
                // Swiping is turned back on before the tag check, so a null list still frees it.
                // For example, with max_pages 3, page 1 moves the counter to 2 and asks again,
                // page 2 moves it to 3, and page 3 resets it to 1; each page is stored on its own.
                callback.setIsSwipeEnabled(true);
                if (list != null && REQ_APPOINTMENTS_GET == tag) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    updateAppointments(username, list.walkins);
                    // Repeats the request while the response reports more pages than the counter.
                    // The counter rises by one per response and goes back to 1 after the last page.
                    if (list.max_pages > curApptPage) {
                        curApptPage += 1;
                        requestAppointments();
                    } else {
                        curApptPage = 1;
                    }
                }
            }
        };
    }

    /**
     * As a field initializer this runs before onCreate, so the adapter built there never receives
     * a null listener.
     */
    WalkinsAdapter.WalkinTouchActionListener apptItemListener = new WalkinsAdapter.WalkinTouchActionListener() {
        @Override
        public void onWalkinMove(Appointment appt) {
            // On success, sticky events update the appointments side, and a plain
            // UpdateWalkinsEvent triggers this fragment's own server reload. On failure, the rows
            // are restored from the database and the spinner is stopped.
            showRefreshLoading(true);
            AppointmentRequestHelper.moveWalkinToAppointment(getActivity(), mCurrentUsername,
                    hdSession.getAuthToken(),
                    appt, new Response.Listener<Appointment>() {
                        @Override
                        public void onResponse(Appointment response) {
                            EventBus.getDefault().postSticky(new ToggleAppointmentEvent("tag-appointments"));
                            EventBus.getDefault().postSticky(new UpdateAppointmentListEvent("tag-appointment-create", response.start_time));
                            EventBus.getDefault().post(new UpdateWalkinsEvent());
                            EventBus.getDefault().postSticky(new SnackbarAppointmentEvent("Walk-in moved to appointments"));
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            fetchAppointments();
                            showRefreshLoading(false);
                            EventBus.getDefault().post(new SnackbarAppointmentEvent("Failed to move to appointments"));
                        }
                    });
        }

        @Override
        public void onWalkinCancel(Appointment appt, int index) {
            // On success the list is fetched again from the server; on failure the database rows
            // are restored first and then the server is asked again.
            AppointmentRequestHelper.removeWalkin(getActivity(), mCurrentUsername,
                    hdSession.getAuthToken(),
                    appt, new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            requestAppointments();
                            EventBus.getDefault().postSticky(new SnackbarAppointmentEvent("Walk-in cancelled"));
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            fetchAppointments();
                            requestAppointments();
                            EventBus.getDefault().postSticky(new SnackbarAppointmentEvent("Failed to cancel to walk-in"));
                        }
                    });
        }

        @Override
        public void onUpgradePlan() {
            // Opens the billing dialog only when the session user has a plan; otherwise a long
            // toast is shown.
            if (hdSession.getUserSession().user.plan != null) {
                BillingDialogFragment billingFragment = new BillingDialogFragment();
                billingFragment.show(getActivity().getSupportFragmentManager(), "billing-fragment");
            } else {
                Toaster.show(getActivity(), "Can't retrieve user plan. Please contact support.", Toast.LENGTH_LONG);
            }
        }
    };

    public void updateAppointments(String username, List<Appointment> items) {
        // Copies the page into a new list and posts it as a sticky "tag-walkins"
        // InsertUserDbEvent; onEventAsync does the database write, so each page gets its own
        // event.
        List<Appointment> appointmentList = new ArrayList<>();
        for (Appointment appt : items) appointmentList.add(appt);
        InsertUserDbEvent event = new InsertUserDbEvent(username);
        event.setAppointmentList(appointmentList);
        event.setTag("tag-walkins");
        EventBus.getDefault().postSticky(event);
    }

    private Response.ErrorListener requestFailListener(final String tag) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Resetting the page means a failure partway through paging makes the next request
                // start again from page 1.
                curApptPage = 1;
                mSwipeRefreshLayout.setRefreshing(false);
                callback.setIsSwipeEnabled(true);
            }
        };
    }

    public List<Appointment> getRealAppointments() {
        // Removes the header and footer rows; for example, [header, footer] gives an empty list.
        List<Appointment> realData = new ArrayList<>();
        for (Appointment appt: mData) {
            if (!appt.isHeader && !appt.isFooter) realData.add(appt);
        }
        return realData;
    }
}

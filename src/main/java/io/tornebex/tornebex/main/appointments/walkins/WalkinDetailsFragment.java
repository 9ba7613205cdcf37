/*
 * Shows a walk-in's office, reason, mobile number and optional HMO, and registers the walk-in as
 * an appointment starting now. The Cancel button posts MoveToFragmentEvent, which the host
 * activity handles by showing the cancel fragment. The action_move menu item calls
 * createAppointment: computeAppointmentTime stamps start and end times onto mAppointment, the
 * appointment is posted as JSON, and on success sticky refresh events go out and the activity
 * finishes. showProgressBar swaps the action item for a loading item, using the menu items
 * captured in onPrepareOptionsMenu.
 */
package io.tornebex.tornebex.main.appointments.walkins;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.bus.MainUpdateEvent;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.bus.ToggleAppointmentEvent;
import io.tornebex.tornebex.bus.UpdateAppointmentListEvent;
import io.tornebex.tornebex.bus.UpdateWalkinsEvent;
import io.tornebex.tornebex.main.appointments.AddAppointmentFragment;
import io.tornebex.tornebex.main.appointments.CancelAppointmentFragment;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.utils.DateUtil;
import io.tornebex.tornebex.utils.JsonUtil;
import io.tornebex.tornebex.utils.LogUtil;
import io.tornebex.tornebex.utils.Toaster;

import java.util.Calendar;

import org.json.JSONObject;

public class WalkinDetailsFragment extends Fragment {

    private Appointment mAppointment;
    private String mUsername;

    private MenuItem menuItemNext;
    private MenuItem menuItemLoading;

    private static final String TAG_FRAGMENT_CANCEL = "fragment-cancel";

    /**
     * Writes into the caller's bundle, so the appointment and username placed here join the
     * session entry the activity already added.
     */
    public static WalkinDetailsFragment newInstance(Bundle bdl, Appointment appt, String username) {
        WalkinDetailsFragment frag = new WalkinDetailsFragment();
        bdl.putParcelable("appointment", appt);
        bdl.putString("intent_user", username);
        frag.setArguments(bdl);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walkin_details, container, false);

        if (getArguments() != null) {
            mAppointment = getArguments().getParcelable("appointment");
            mUsername = getArguments().getString("intent_user");
        }
        initViews(view);
        setHasOptionsMenu(true);
        return view;
    }

    private void initViews(View view) {
        TextView tvOffice = (TextView) view.findViewById(R.id.appt_office);
        tvOffice.setText(mAppointment.office.name);

        TextView tvReason = (TextView) view.findViewById(R.id.appt_reason);
        tvReason.setText(mAppointment.reason);

        TextView tvMobile = (TextView) view.findViewById(R.id.appt_mobile);
        tvMobile.setText(mAppointment.mobile_number);

        // A self-paying walk-in has no hmo.
        if (mAppointment.hmo != null && mAppointment.hmo.name != null) {
            TextView tvHmo = (TextView) view.findViewById(R.id.appt_hmo);
            tvHmo.setVisibility(View.VISIBLE);
            tvHmo.setText(mAppointment.hmo.name + ", " + mAppointment.hmo_number);
        }

        ImageButton btnCancel = (ImageButton) view.findViewById(R.id.appt_btnCancel);
        // Cancel is routed through the event bus to the host activity, which replaces this
        // fragment and keeps it on the back stack.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new MoveToFragmentEvent(CancelAppointmentFragment
                        .newInstance(mAppointment, AddAppointmentFragment.TYPE_WALKIN), TAG_FRAGMENT_CANCEL));
            }
        });
    }

    public void createAppointment() {
        Calendar cal = Calendar.getInstance();
        // Only the clone is moved forward by the office interval, so cal still holds the start
        // time.
        computeAppointmentTime((Calendar) cal.clone());

        // cal stays at the start time, so the date in the URL is the start's date, also when the
        // end falls on the next day.
        String url = DoctorApi.getAppointmentSchedule(mUsername, DateUtil.convertDateToDefaultFormat(cal.getTime()));
        // Serialised after computeAppointmentTime, so the body carries the new start and end
        // times.
        JSONObject params = mAppointment.toJsonObject();
        String authToken = UserSingleton.getInstance(getActivity()).getAuthToken();

        LogUtil.d("url " + url);
        JsonUtil.printObjectValues(mAppointment);
        TorneBexRequest<Appointment> request = new TorneBexRequest<>(
                getActivity(), Request.Method.POST, url,
                Appointment.class, TorneBexHelper.generateHeaders(authToken), params,
                new Response.Listener<Appointment>() {
                    @Override
                    public void onResponse(Appointment response) {
                        // A null response returns early, and the progress bar stays shown.
                        if (response == null) return;
                        showProgressBar(false);

                        // Sticky posts reach subscribers that register later: the walk-in list,
                        // the appointment list at the new start time, the appointment toggle and
                        // the balance for this user.
                        EventBus.getDefault().postSticky(new UpdateWalkinsEvent());
                        EventBus.getDefault().postSticky(
                                new UpdateAppointmentListEvent(
                                        "tag-appointments",
                                        mAppointment.start_time
                                )
                        );
                        EventBus.getDefault().postSticky(new ToggleAppointmentEvent("tag-appointments"));
                        EventBus.getDefault().postSticky(new MainUpdateEvent(
                                "balance-updated",
                                mUsername));
                        // The lists above still refresh when the screen was left before the reply.
                        if (getActivity() != null) getActivity().finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A reply that arrives after the fragment has detached is dropped, because the UI
                // calls need the activity.
                if (getActivity() == null) return;
                showProgressBar(false);
                NetworkUtils.getErrorResponseObject(error);
                Toaster.show(getActivity(), "Error add appointment request", Toast.LENGTH_SHORT);
            }
        });
        // The progress item replaces the action item while the request runs, which stops a second
        // tap from sending again.
        showProgressBar(true);
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    /**
     * Changes the calendar it is given. For example, a start of 10:50 with a 15-minute office
     * interval gives 10:50 and 11:05 in ISO form, which are written into mAppointment.
     */
    public void computeAppointmentTime(Calendar calApptTime) {
        String startTime = DateUtil.parseDateToIsoFormat(calApptTime.getTime());
        calApptTime.add(Calendar.MINUTE, mAppointment.office.time_interval);
        String endTime = DateUtil.parseDateToIsoFormat(calApptTime.getTime());
        mAppointment.start_time = startTime;
        mAppointment.end_time = endTime;

        JsonUtil.printObjectValues(mAppointment);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops any items already inflated, so only the walk-in menu shows.
        menu.clear();
        inflater.inflate(R.menu.walkin, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Saved so that showProgressBar can toggle these items; the action item is enabled again
        // on each prepare.
        menuItemNext = menu.findItem(R.id.action_move);
        menuItemLoading = menu.findItem(R.id.action_progressBar);
        menuItemNext.setEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as Back, and action_move sends the request; both fall through to the
        // superclass result.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.action_move:
                createAppointment();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showProgressBar(boolean isShow) {
        // Checks hasOptionsMenu, which onCreateView turns on.
        if (hasOptionsMenu()) {
            menuItemNext.setVisible(!isShow);
            menuItemLoading.setVisible(isShow);
        }
    }
}

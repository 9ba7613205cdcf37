/*
 * Shows a list of appointments passed in as arguments, lets the user tick several of them, and
 * starts cancel, move-to-walkins or move-to-another-time flows for the ticked ones. Each
 * appointment is wrapped in a CheckedAppointment held in mData, which is shared by the list
 * adapter, the click handler and getSelectedAppointments. Every click reports the new selection
 * count to the host activity through ManageAppointmentListener and enables or disables the menu
 * items. Confirming an action asks the host ManageAppointmentsActivity to swap in the fragment
 * that does the work, so that activity must be the host.
 */
package io.tornebex.tornebex.main.appointments.manage;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.adapters.AppointmentListAdapter;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.dialogs.RequestDialogFragment;
import io.tornebex.tornebex.main.appointments.AddAppointmentFragment;
import io.tornebex.tornebex.main.appointments.CancelAppointmentFragment;
import io.tornebex.tornebex.main.appointments.MoveAppointmentWalkinsFragment;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.objects.CheckedAppointment;
import io.tornebex.tornebex.utils.JsonUtil;
import io.tornebex.tornebex.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageAppointmentFragment extends Fragment {
    /**
     * Bundle and Intent key for the appointment list; the activity reads its extra with the same
     * key.
     */
    public static final String APPOINTMENTS = "manage-appointments";
    public static final String MODE = "manage-mode";

    private ManageAppointmentListener mListener;
    /**
     * Appointment kind taken from the arguments; only TYPE_APPOINTMENT shows and enables the move
     * item.
     */
    public int mode;
    /**
     * Set in onPrepareOptionsMenu, so showMenuItems and enableMenuItems must not run before the
     * menu has been prepared.
     */
    private MenuItem menuCancel, menuMove;
    private ListView mListView;
    private AppointmentListAdapter mAdapter;
    /**
     * Backing list whose isChecked flags are the only record of the selection.
     */
    private List<CheckedAppointment> mData;
    private UserSingleton hdSession;

    /**
     * The cast means the caller must pass an ArrayList; any other List implementation throws
     * ClassCastException here.
     */
    public static ManageAppointmentFragment newInstance(List<Appointment> appointments, int mode) {
        ManageAppointmentFragment frag = new ManageAppointmentFragment();
        Bundle bdl = new Bundle();
        bdl.putParcelableArrayList(APPOINTMENTS, (ArrayList<? extends Parcelable>) appointments);
        bdl.putInt(MODE, mode);
        frag.setArguments(bdl);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hdSession = UserSingleton.getInstance(getActivity());
        mode = getArguments().getInt(MODE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appointment_manage, container, false);
        Bundle args = getArguments();
        setHasOptionsMenu(true);

        // The list is only built when arguments exist, so mData stays null without them.
        if(args != null) {
            LogUtil.d("no args");
            mListView = (ListView) view.findViewById(R.id.listview);
            List<Appointment> appts = args.getParcelableArrayList(APPOINTMENTS);
            // A new view always starts with nothing ticked, because every wrapper is created
            // unchecked.
            mData = getCheckedAppointments(appts);
            mAdapter = new AppointmentListAdapter(getActivity(), mData);
            mListView.setAdapter(mAdapter);
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CheckedAppointment appt = (CheckedAppointment) mAdapter.getItem(position);

                    // The flag on the model is flipped first and the row's checkbox is set from
                    // it, so the adapter and the visible row agree.
                    appt.toggleCheck();
                    AppointmentListAdapter.ViewHolder viewHolder = (AppointmentListAdapter.ViewHolder) view.getTag();
                    viewHolder.getCheckBox().setChecked(appt.isChecked);

                    List<Appointment> selectedAppts = getSelectedAppointments();
                    LogUtil.d("on item click "+selectedAppts.size());
                    // Recounts from mData on each click; for example, ticking two rows and then
                    // unticking one reports 2 and then 1.
                    mListener.onItemSelected(selectedAppts.size());

                    if(selectedAppts.size() > 0)
                        enableMenuItems(true);
                    else
                        enableMenuItems(false);
                }
            });

            // Reports the starting count, which is always 0 here, so the host title is reset;
            // mListener is already set because onAttach runs before onCreateView.
            mListener.onItemSelected(getSelectedAppointments().size());
        }

        return view;
    }

    /**
     * Cancel always follows isShow, while move is only touched for TYPE_APPOINTMENT, where it is
     * visible at all.
     */
    public void showMenuItems(boolean isShow) {
        menuCancel.setVisible(isShow);
        if(mode == AddAppointmentFragment.TYPE_APPOINTMENT)
            menuMove.setVisible(isShow);
    }

    public void enableMenuItems(boolean enabled) {
        menuCancel.setEnabled(enabled);
        if(mode == AddAppointmentFragment.TYPE_APPOINTMENT)
            menuMove.setEnabled(enabled);
    }

    /**
     * An empty list does nothing. Otherwise it asks for confirmation with a plural message, so 3
     * appointments picks the plural form with 3 filled in.
     */
    public void cancelAppointments(List<Appointment> appointments) {
        if (appointments.size() != 0) {
            final RequestDialogFragment dialogFragment = RequestDialogFragment.newInstance(
                    getString(R.string.alert_cancel_appointments),
                    getResources().getQuantityString(R.plurals.alert_appointments_cancel,
                            appointments.size(), appointments.size()),
                    getResources().getString(R.string.yes),
                    getResources().getString(R.string.no),
                    true);
            dialogFragment.setConfirmCallBack(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirmed action reads the selection again from mData at click time
                    // instead of using the list passed in.
                    dialogFragment.dismiss();
                    ((ManageAppointmentsActivity)getActivity()).replaceFragment(
                            CancelAppointmentFragment.newInstance(getSelectedAppointments(), mode)
                    );
                }
            });
            dialogFragment.show(getActivity().getSupportFragmentManager(), "cancel-appointments");
        }
    }

    public void moveToWalkins(List<Appointment> appointments) {
        if(appointments.size()!=0) {
            final RequestDialogFragment dialogFragment = createMoveToWalkinsDialog();
            dialogFragment.setConfirmCallBack(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogFragment.dismiss();
                    ((ManageAppointmentsActivity)getActivity()).replaceFragment(
                            MoveAppointmentWalkinsFragment.newInstance(getSelectedAppointments(), mode)
                    );
                }
            });
            dialogFragment.show(getActivity().getSupportFragmentManager(), "move-walkins");
        }
    }

    /**
     * Builds a JSON body with start_time, end_time and track_ids as an array and queues a POST to
     * the move-to-walkin URL for username, using headers built from authToken. The caller's
     * listeners receive the outcome.
     */
    public void moveToWalkinsRequest(String username, String authToken, String startTime,
                                     String endTime, List<String> trackIds,
                                     Response.Listener successListener, Response.ErrorListener errorListener) {
        String url = DoctorApi.moveToWalkin(username);
        LogUtil.d(url);

        JSONObject params = new JSONObject();
        // If a put fails, the exception is dropped and the request is still sent with whatever
        // fields were added.
        try {
            params.put("start_time", startTime);
            params.put("end_time", endTime);
            params.put("track_ids", new JSONArray(trackIds));
        } catch (JSONException ex) {}

        JsonUtil.printObjectValues(params);
        LogUtil.d(params.toString());

        TorneBexRequest<JsonObject> request = new TorneBexRequest<>(getActivity(),
                Request.Method.POST, url, JsonObject.class,
                TorneBexHelper.generateHeaders(authToken), params,
                successListener, errorListener);
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    /**
     * Opens the relative-time move screen with the current username; an empty selection does
     * nothing.
     */
    public void moveToDiffTime(List<Appointment> appointments) {
        if(!appointments.isEmpty()) {
            ((ManageAppointmentsActivity)getActivity()).replaceFragment(
                    MoveAppointmentRelativeTimeFragment.newInstance(
                            hdSession.getCurrentUsername(), getSelectedAppointments(), mode
                    )
            );
        }
    }

    public RequestDialogFragment createMoveToWalkinsDialog() {
        return RequestDialogFragment.newInstance(
                getResources().getString(R.string.alert_move_to_walkins),
                getResources().getString(R.string.alert_move_to_walkins_message),
                getResources().getString(R.string.yes),
                getResources().getString(R.string.no),
                true);
    }

    /**
     * The menu is cleared before inflating so items added by other components do not sit next to
     * this fragment's items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if(hasOptionsMenu()) {
            menu.clear();
            inflater.inflate(R.menu.appointment_manage, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Both items start disabled each time the menu is prepared, until a click enables them;
        // move is also hidden unless the mode is TYPE_APPOINTMENT.
        menuCancel = menu.findItem(R.id.action_delete);
        menuMove = menu.findItem(R.id.action_move);

        menuMove.setEnabled(false);
        menuCancel.setEnabled(false);
        menuMove.setVisible(mode == AddAppointmentFragment.TYPE_APPOINTMENT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The menu entries map to the action methods, which receive the current selection; home
        // goes back.
        switch(item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;

            case R.id.action_move_to_walkin:
                moveToWalkins(getSelectedAppointments());
                break;

            case R.id.action_move_to_time:
                moveToDiffTime(getSelectedAppointments());
                break;

            case R.id.action_delete:
                cancelAppointments(getSelectedAppointments());
                break;
        }

        // Returns the superclass result even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps each appointment as unchecked, keeping order; an empty list gives an empty result and
     * a null list throws.
     */
    public List<CheckedAppointment> getCheckedAppointments(List<Appointment> appointments) {
        List<CheckedAppointment> checkedAppointments = new ArrayList<>();
        for(Appointment appt: appointments) {
            checkedAppointments.add(new CheckedAppointment(appt, false));
        }
        return checkedAppointments;
    }

    /**
     * Collects ticked appointments in list order and returns a new list on each call.
     */
    public List<Appointment> getSelectedAppointments() {
        List<Appointment> selectedAppointments = new ArrayList<>();
        for(CheckedAppointment checkedAppt: mData) {
            if(checkedAppt.isChecked)
                selectedAppointments.add(checkedAppt.appointment);
        }
        return selectedAppointments;
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement the listener, because
     * the click handler calls it without a null check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (ManageAppointmentListener) activity;
        } catch(ClassCastException ex) {
            throw new RuntimeException(getActivity().getClass().getSimpleName() +
                    " must implement ManageAppointmentListener", ex);
        }
    }

    public interface ManageAppointmentListener {
        void onItemSelected(int count);
    }
}

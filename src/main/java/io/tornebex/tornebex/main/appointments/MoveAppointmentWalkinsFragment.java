/*
 * Shows a dialog-style screen where the user picks a reason for moving one or more appointments to
 * walk-ins, then posts that move to the server. The appointment list arrives through the fragment
 * arguments. Four radio buttons act as one exclusive group that is kept by hand, and the last
 * button is tied to a free-text field. Tapping the next menu item reads the chosen reason, sorts
 * the appointments to find the overall start and end, and sends one POST with every track id
 * through a request queue owned by this fragment. Results go back through MoveAppointmentListener,
 * which the host activity must implement unless setListener replaces it.
 */
package io.tornebex.tornebex.main.appointments;

import io.tornebex.tornebex.network.RequestQueueSingleton;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.objects.DateComparator;
import io.tornebex.tornebex.utils.AppUtil;
import io.tornebex.tornebex.utils.JsonUtil;
import io.tornebex.tornebex.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoveAppointmentWalkinsFragment extends DialogFragment {
    /**
     * Argument key for the parcelable appointment list; newInstance writes it and onCreate reads
     * it back.
     */
    public static final String APPOINTMENTS = "appointment-trackId";
    /**
     * Tag set on the free-text radio button. Because 1 lies in the boxed Integer cache, the
     * identity checks against Integer.valueOf(TAG_INPUT) match that button's autoboxed tag.
     */
    private static final int TAG_INPUT = 1;
    private ArrayList<Appointment> mAppointmentList;
    private MoveAppointmentListener mListener;

    private RadioButton rbInput;
    /**
     * All four reason buttons, with the free-text one last; checkListener and
     * processRadioButtonClick use this list to keep only one checked at a time.
     */
    private List<RadioButton> radioButtons;
    private EditText edtReason;

    /**
     * Created in onCreate and stopped in onDestroy, so a move request still pending when the
     * fragment is destroyed is not delivered.
     */
    private RequestQueue moveRequestQueue;

    // UI reference
    private MenuItem menuItemNext;
    private MenuItem menuItemLoading;
    private TextView tvError;

    /**
     * Wraps a single appointment in a one-item list so both entry points share the same argument
     * layout.
     */
    public static MoveAppointmentWalkinsFragment newInstance(Appointment appointment, int appointmentType) {
        ArrayList<Appointment> list = new ArrayList<>();
        list.add(appointment);
        return newInstance(list, appointmentType);
    }

    public static MoveAppointmentWalkinsFragment newInstance(List<Appointment> appointmentList, int appointmentType) {
        Bundle bdl = new Bundle();
        // The cast assumes the caller passed an ArrayList; any other List implementation throws
        // ClassCastException here.
        bdl.putParcelableArrayList(APPOINTMENTS, (ArrayList) appointmentList);
        bdl.putInt("appointment-type", appointmentType);
        MoveAppointmentWalkinsFragment frag = new MoveAppointmentWalkinsFragment();
        frag.setArguments(bdl);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no list or an empty list there is nothing to move, so the host activity is closed
        // and mAppointmentList stays null.
        if (getArguments().getParcelableArrayList(APPOINTMENTS) == null ||
                getArguments().getParcelableArrayList(APPOINTMENTS).isEmpty()) {
            getActivity().finish();
        } else {
            mAppointmentList = getArguments().getParcelableArrayList(APPOINTMENTS);
        }
        moveRequestQueue = RequestQueueSingleton.newRequestQueue(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        moveRequestQueue.stop();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_move_appointment, container, false);
        // Announces the screen title over the event bus rather than setting it on the action bar
        // here.
        EventBus.getDefault().post(new UpdateActionBarTitleEvent(getString(R.string.header_move_walkins)));
        // Must run before the menu callbacks, since onCreateOptionsMenu and showProgressBar do
        // nothing unless hasOptionsMenu is true.
        setHasOptionsMenu(true);
        initViews(view);
        return view;
    }

    public void initViews(View view) {
        // tvError is looked up before any listener is attached because the setChecked call at the
        // end fires checkListener, which hides it.
        tvError = (TextView) view.findViewById(R.id.alert_error);
        rbInput = (RadioButton) view.findViewById(R.id.reason_input);
        rbInput.setTag(TAG_INPUT);
        radioButtons = new ArrayList<>();
        RadioButton rbReason1 = (RadioButton) view.findViewById(R.id.reason_default1);
        radioButtons.add(rbReason1);
        radioButtons.add((RadioButton) view.findViewById(R.id.reason_default2));
        radioButtons.add((RadioButton) view.findViewById(R.id.reason_default3));
        radioButtons.add(rbInput);
        edtReason = (EditText) view.findViewById(R.id.reason_edtInput);
        // Focusing the text field selects the free-text reason and opens the keyboard; losing
        // focus closes the keyboard.
        edtReason.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    rbInput.setChecked(true);
                    edtReason.requestFocus();
                    AppUtil.showKeyboard(getActivity(), edtReason);
                } else {
                    AppUtil.hideKeyboard(getActivity(), edtReason);
                }
            }
        });
        for (RadioButton button : radioButtons) {
            button.setOnCheckedChangeListener(checkListener);
        }
        // Selects the first preset reason by default. Through checkListener this also unchecks the
        // others and hides the error text.
        rbReason1.setChecked(true);
    }

    /**
     * Fires both when a button is checked and when it is unchecked. A newly checked button clears
     * the others, and any change on a preset button drops focus from the text field so its
     * keyboard closes. The error text is hidden on every change.
     */
    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                processRadioButtonClick(buttonView);
            }
            if (buttonView.getTag() != Integer.valueOf(TAG_INPUT)) {
                edtReason.clearFocus();
            }
            tvError.setVisibility(View.GONE);
        }
    };

    /**
     * Unchecking each other button calls checkListener again with isChecked false. That call only
     * clears focus and hides the error, so the loop does not recurse further.
     */
    private void processRadioButtonClick(CompoundButton buttonView) {
        for (RadioButton button : radioButtons) {
            if (button != buttonView) {
                button.setChecked(false);
            }
        }
    }

    /**
     * Returns the first checked button in list order, or null when none is checked.
     */
    private RadioButton getSelectedRadioButton() {
        for (RadioButton button : radioButtons) {
            if (button.isChecked()) {
                return button;
            }
        }
        return null;
    }

    /** Menu and Request Handler **/

    public void menuActionDone() {
        RadioButton selectedButton = getSelectedRadioButton();
        // With no selected button nothing is sent.
        if (selectedButton != null) {
            // For the free-text choice the typed text is sent as is, even when it is empty;
            // otherwise the button's visible label is the reason.
            final String reason = selectedButton.getTag() == Integer.valueOf(TAG_INPUT) ? edtReason.getText().toString() :
                    selectedButton.getText().toString();
            showProgressBar(true);
            processAction(reason);
        }
    }

    public void processAction(final String reason) {
        final UserSingleton hdSession = UserSingleton.getInstance(getActivity());

        final ArrayList<Appointment> appointments = mAppointmentList;

        final JSONObject params = new JSONObject();

        try {
            params.put("notes", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showProgressBar(true);

        // Track ids are collected before sorting, so they keep the order in which the appointments
        // were passed in.
        List<String> trackIds = new ArrayList<>();
        for (Appointment appt : appointments) {
            trackIds.add(appt.track_id);
        }

        // Sorts the argument list in place; the success callback later receives this sorted list.
        Collections.sort(appointments, new DateComparator());

        // The span runs from the first appointment's start_time to the last one's end_time. For
        // 09:00–09:30 and 10:00–10:30 it is 09:00 to 10:30. An empty list would throw here, but
        // onCreate closes the activity in that case.
        String startTime = appointments.get(0).start_time;
        String endTime = appointments.get(appointments.size() - 1).end_time;

        moveToWalkinsRequest(hdSession.getCurrentUsername(), hdSession.getAuthToken(), startTime, endTime,
                trackIds, reason, new Response.Listener() {
                    // On success the progress indicator stays on, and the listener decides what
                    // happens next with the moved appointments.
                    @Override
                    public void onResponse(Object response) {
                        if (mListener != null) {
                            mListener.onMoveToWalkinsSuccess(appointments);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgressBar(false);
                        if (mListener != null) {
                            mListener.onMoveToWalkinsError(error);
                        }
                    }
                });
    }


    /**
     * Builds a body with start_time, end_time, track_ids as a JSON array, and notes. It then
     * queues a POST to the walk-in URL for this user, with headers built from the auth token.
     */
    public void moveToWalkinsRequest(String username, String authToken, String startTime, String endTime,
                                     List<String> trackIds, String reason,
                                     Response.Listener successListener, Response.ErrorListener errorListener) {

        String url = DoctorApi.moveToWalkin(username);

        LogUtil.d(url);

        JSONObject params = new JSONObject();
        try {
            params.put("start_time", startTime);
            params.put("end_time", endTime);
            params.put("track_ids", new JSONArray(trackIds));
            params.put("notes", reason);
        } catch (JSONException e) {

        }
        JsonUtil.printObjectValues(params);
        LogUtil.d(params.toString());
        TorneBexRequest<JsonObject> request = new TorneBexRequest<>(getActivity(), Request.Method.POST, url, JsonObject.class,
                TorneBexHelper.generateHeaders(authToken), params, successListener, errorListener);

        moveRequestQueue.add(request);
    }

    /*****************************************
     * Fragment Lifecycle
     *****************************************/
    public interface MoveAppointmentListener {
        public void onMoveToWalkinsError(VolleyError error);
        public void onMoveToWalkinsSuccess(List<Appointment> appointments);
    }

    /**
     * Binds the host activity as the listener; a host that does not implement
     * MoveAppointmentListener fails at once with a RuntimeException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (MoveAppointmentListener) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException(getActivity().getClass().getSimpleName()
                    + " must implement cancel listener", e);
        }
    }

    /**
     * Lets a caller supply the listener directly, replacing the one taken from the activity in
     * onAttach.
     */
    public void setListener(MoveAppointmentListener listener) {
        mListener = listener;
    }

    public MoveAppointmentListener getListener() {
        return mListener;
    }

    /**
     * Runs only the base attach with the current activity, without the listener cast done in
     * onAttach.
     */
    public void getDefaultOnAttach(Activity activity) {
        super.onAttach(getActivity());
    }

    /**
     * Returns the base DialogFragment view rather than the inflated reason layout.
     */
    public View getDefaultOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears whatever the host put in the menu, so only the items from R.menu.next show.
        if (hasOptionsMenu()) {
            menu.clear();
            inflater.inflate(R.menu.next, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // These references are what showProgressBar toggles, so that method relies on this one
        // having run first.
        menuItemNext = menu.findItem(R.id.action_next);
        menuItemLoading = menu.findItem(R.id.action_progressBar);

        menuItemNext.setEnabled(true);
        // The label comes from getActionMenuTitle, so overriding that method changes the text.
        menuItemNext.setTitle(getActionMenuTitle());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                getActivity().onBackPressed();
                break;
            case R.id.action_next:
                menuActionDone();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps the next button for the loading item while a request runs, and swaps them back when
     * isShow is false.
     */
    public void showProgressBar(boolean isShow) {
        if(hasOptionsMenu()) {
            menuItemNext.setVisible(!isShow);
            menuItemLoading.setVisible(isShow);
        }
    }

    public String getActionMenuTitle() {
        return getString(R.string.done);
    }
}

/*
 * Shows a cancellation form with three fixed reason radio buttons and one free-text option, then
 * sends a DELETE request for each appointment passed in the arguments. newInstance stores the
 * appointments and their type in the arguments, and onCreate reads them back and creates a request
 * queue owned by this fragment. Pressing the next menu item runs menuActionDone, which builds one
 * request per appointment. Each request reports its own success or error to the listener, and a
 * queue-wide finished listener counts down the pending requests. When that count reaches zero, the
 * fragment reports the totals through onCancelComplete.
 */
package io.tornebex.tornebex.main.appointments;

import io.tornebex.tornebex.network.RequestQueueSingleton;
import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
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

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.api.PatientApi;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.utils.AppUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelAppointmentFragment extends DialogFragment {

    /**
     * Tag on the free-text radio button. The checks compare it with != against Integer.valueOf, so
     * they depend on the autoboxed tag being the cached Integer instance that valueOf returns for
     * small values.
     */
    private static final int TAG_INPUT = 1;
    /**
     * Bundle key for the appointment list, despite its "trackId" wording.
     */
    public static final String APPOINTMENTS = "appointment-trackId";
    private MenuItem menuItemNext;
    private MenuItem menuItemLoading;
    private List<RadioButton> radioButtons;
    private RadioButton rbInput;
    private EditText edtReason;

    private ArrayList<Appointment> mAppointmentList;
    private int mType;

    /**
     * Holds the number of requests in the current batch that have not finished yet; a new counter
     * is created on every done action.
     */
    private AtomicInteger mPendingRequest;
    private CancelAppointmentListener mListener;

    /**
     * Success and error tallies for the current batch; both are reset to zero in menuActionDone.
     */
    private int cntSuccess;
    private int cntError;
    private RequestQueue cancelRequestQueue;

    /**
     * Set to false when a batch starts and to true once every request in it has finished.
     */
    private boolean isCancelComplete = false;

    /**
     * Wraps a single appointment in a list so both factories produce the same argument layout.
     */
    public static CancelAppointmentFragment newInstance (Appointment appointment, int appointmentType) {
        ArrayList<Appointment> list = new ArrayList<Appointment>();
        list.add(appointment);
        return newInstance(list, appointmentType);
    }
    public static CancelAppointmentFragment newInstance(List<Appointment> appointmentList, int appointmentType){
        Bundle bdl = new Bundle();
        // The cast requires the caller's list to actually be an ArrayList; any other List
        // implementation throws ClassCastException here.
        bdl.putParcelableArrayList(APPOINTMENTS, (ArrayList<? extends Parcelable>) appointmentList);
        bdl.putInt("appointment-type", appointmentType);

        CancelAppointmentFragment frag = new CancelAppointmentFragment();
        frag.setArguments(bdl);

        return frag;
    }

    public CancelAppointmentFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing or empty list finishes the host activity and leaves mAppointmentList null; the
        // request queue is still created below.
        if(getArguments().getParcelableArrayList(APPOINTMENTS) == null || getArguments().getParcelableArrayList(APPOINTMENTS).isEmpty()){
            getActivity().finish();
        } else {
            mAppointmentList = getArguments().getParcelableArrayList(APPOINTMENTS);
            mType = getArguments().getInt("appointment-type");
        }
        // The queue belongs to this fragment and is stopped in onDestroy.
        this.cancelRequestQueue = RequestQueueSingleton.newRequestQueue(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelRequestQueue.stop();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cancel_appointment, container, false);

        // Posts the cancellation title on the default EventBus each time the view is created.
        EventBus.getDefault().post(new UpdateActionBarTitleEvent(getString(R.string.header_cancellation)));
        setHasOptionsMenu(true);
        initViews(view);
        return view;
    }

    /**
     * Only one radio button may be checked at a time, and checkListener enforces this in code. The
     * first fixed reason starts selected.
     */
    public void initViews(View view){
        rbInput = (RadioButton)view.findViewById(R.id.reason_input);
        rbInput.setTag(TAG_INPUT);

        radioButtons = new ArrayList<>();
        RadioButton rbReason1 = ((RadioButton) view.findViewById(R.id.reason_default1));
        radioButtons.add(rbReason1);
        radioButtons.add(((RadioButton) view.findViewById(R.id.reason_default2)));
        radioButtons.add(((RadioButton) view.findViewById(R.id.reason_default3)));
        radioButtons.add(rbInput);

        edtReason = (EditText)view.findViewById(R.id.reason_edtInput);
        // Focusing the text field selects the free-text option and shows the keyboard; losing
        // focus hides the keyboard.
        edtReason.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    rbInput.setChecked(true);
                    edtReason.requestFocus();
                    AppUtil.showKeyboard(getActivity(), edtReason);
                } else {
                    AppUtil.hideKeyboard(getActivity(), edtReason);
                }
            }
        });

        for (RadioButton button : radioButtons){
            button.setOnCheckedChangeListener(checkListener);
        }
        // Runs after the listeners are attached, so checkListener unchecks every other button.
        rbReason1.setChecked(true);
    }

    /**
     * Example: with reason 1 checked, the user checks reason 2. The callback for reason 2 unchecks
     * all the other buttons. Reason 1's callback then fires with isChecked false and has no
     * TAG_INPUT tag, so it only clears focus from the text field.
     */
    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked){
                processRadioButtonClick(buttonView);
            }
            if (buttonView.getTag() != Integer.valueOf(TAG_INPUT)){
                edtReason.clearFocus();
            }
        }
    };

    /**
     * Unchecks every button except the one just checked; a button that is already unchecked fires
     * no further callback.
     */
    private void processRadioButtonClick(CompoundButton buttonView) {
        for (RadioButton button : radioButtons){
            if (button != buttonView){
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

    /**
     * Does nothing if no reason is selected. With the free-text option selected, the typed text
     * becomes the reason; otherwise the button's label does. All requests in the batch share the
     * same "notes" body.
     */
    public void menuActionDone(){
        RadioButton selectedButton = getSelectedRadioButton();
        isCancelComplete = false;

        if (selectedButton != null){
            String reason = selectedButton.getTag() == Integer.valueOf(TAG_INPUT) ? edtReason.getText().toString() : selectedButton.getText().toString();
            UserSingleton hdSession = UserSingleton.getInstance(getActivity());
            String authToken = hdSession.getAuthToken();
            String username = hdSession.getCurrentUsername();
            JSONObject params = new JSONObject();

            try {
                params.put("notes", reason);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            cntSuccess = 0;
            cntError = 0;
            // The counter is set to the full batch size before any request is queued, so early
            // completions cannot bring it to zero too soon. Example: with 3 appointments the
            // counter starts at 3, and only the third finished request reaches 0.
            mPendingRequest = new AtomicInteger(mAppointmentList.size());
            // Removing the listener before adding it stops a second press from registering it
            // twice, which would decrement the counter twice for each request.
            cancelRequestQueue.removeRequestFinishedListener(requestFinishedListener);
            cancelRequestQueue.addRequestFinishedListener(requestFinishedListener);
            showProgressBar(true);
            for (Appointment cancelAppt : mAppointmentList) {
                this.cancelRequestQueue.add(createCancelRequest(cancelAppt, authToken, username, params));
            }
        }
    }

    /**
     * Walk-in appointments go to the doctor endpoint, built from the username and the appointment
     * id. All other types go to the patient endpoint, built from the track id.
     */
    public TorneBexRequest<JSONObject> createCancelRequest(final Appointment appt,
                                                           String authToken, String username,
                                                           JSONObject params) {
        String url;
        if (mType == AddAppointmentFragment.TYPE_WALKIN) {
            url = DoctorApi.getWalkin(username, appt.id);
        } else {
            url = PatientApi.getAppointment(appt.track_id);
        }

        return new TorneBexRequest<JSONObject>(
                getActivity(),
                Request.Method.DELETE,
                url,
                JSONObject.class,
                TorneBexHelper.generateHeaders(authToken),
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Counts the success and notifies the listener for this appointment only.
                        CancelAppointmentFragment.this.cntSuccess++;
                        if (CancelAppointmentFragment.this.mListener != null) {
                            CancelAppointmentFragment.this.mListener.onCancelSuccess(appt);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error is counted even when it is null, but the listener is called
                        // only with a non-null error.
                        cntError++;
                        if (error != null && CancelAppointmentFragment.this.mListener != null) {
                            mListener.onCancelError(error, appt);
                        }
                    }
                }
        );
    }

    /**
     * Volley calls this after each request finishes, once the request's own response or error
     * callback has run. Because of that order, the tallies are already up to date when completion
     * is reported.
     */
    public RequestQueue.RequestFinishedListener requestFinishedListener = new RequestQueue.RequestFinishedListener() {
        @Override
        public void onRequestFinished(Request request) {
            mPendingRequest.decrementAndGet();
            if(mPendingRequest.get() == 0){
                showProgressBar(false);
                isCancelComplete = true;
                // Example: 3 appointments with 2 successes and 1 error report (3, 2, 1).
                mListener.onCancelComplete(mAppointmentList.size(), cntSuccess, cntError);
            }
        }
    };

    /**
     * Receives per-appointment results and one final summary for each batch.
     */
    public interface CancelAppointmentListener {
        public void onCancelSuccess(Appointment appt);
        public void onCancelError(VolleyError error, Appointment appt);
        public void onCancelComplete(int listSize, int successCnt, int errorCnt);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener, or attaching fails with a
            // RuntimeException. setListener can replace the listener afterwards.
            this.mListener = (CancelAppointmentListener) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException(getActivity().getClass().getSimpleName() + " must implement cancel listener", e);
        }
    }

    public void setListener(CancelAppointmentListener listener) {
        this.mListener = listener;
    }

    public CancelAppointmentListener getListener() {
        return this.mListener;
    }

    /**
     * Calls the superclass implementations directly.
     */

    public void getDefaultOnAttach(Activity activity){
        // Attaches without the listener cast that onAttach performs.
        super.onAttach(activity);
    }

    /**
     * Returns the superclass view, skipping layout inflation, the title event and initViews.
     */
    public View getDefaultOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // setHasOptionsMenu(true) is called in onCreateView. The menu is then cleared so that only
        // the "next" menu appears.
        if (this.hasOptionsMenu()) {
            menu.clear();
            inflater.inflate(R.menu.next, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Caches the menu items that showProgressBar uses; until this method runs, they are null.
        menuItemNext = menu.findItem(R.id.action_next);
        menuItemLoading = menu.findItem(R.id.action_progressBar);

        menuItemNext.setEnabled(true);
        menuItemNext.setTitle(getActionMenuTitle());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The toolbar's home button behaves like the back button.
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.action_next:
                menuActionDone();
                break;
        }
        // Returns the superclass result even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps the next item for the loading indicator while requests are pending, and swaps it back
     * when they finish.
     */
    public void showProgressBar(boolean isShow) {
        if (hasOptionsMenu()) {
            menuItemNext.setVisible(!isShow);
            menuItemLoading.setVisible(isShow);
        }

    }

    /**
     * Title shown on the next menu item.
     */
    public String getActionMenuTitle() {
        return getString(R.string.done);
    }


}

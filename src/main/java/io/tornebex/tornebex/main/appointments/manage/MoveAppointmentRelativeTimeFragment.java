/*
 * Lets the user pick a reason and an hours-and-minutes offset from now, then sends one move
 * request for every appointment it was given. newInstance puts the list, the username and a type
 * into the arguments. onCreate reads them, or finishes the activity when the list is missing or
 * empty. initViews builds the count label, makes four radio buttons act as one group and sets up
 * the duration selector. The picker dialog writes mDurationHour and mDurationMinutes and refreshes
 * the selector text. menuActionDone reads the chosen reason, turns the offset into minutes and
 * passes through prepareMoveAppointment to executeMoveAppointmentRequest, whose result goes to the
 * host activity through MoveAppointmentListener.
 */
package io.tornebex.tornebex.main.appointments.manage;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseActionFragment;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.dialogs.HourMinPickerDialogFragment;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.objects.DateComparator;
import io.tornebex.tornebex.utils.AppUtil;
import io.tornebex.tornebex.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A move appointment fragment that uses relative time as the basis for the move schedule
 */
public class MoveAppointmentRelativeTimeFragment extends BaseActionFragment {
    /**
     * Host activity cast in onAttach; the response callbacks check it for null before reporting
     * success or error.
     */
    private MoveAppointmentListener mListener;

    // UI variables
    private RadioButton rbInput;
    private EditText edtReason;
    /**
     * Holds the three preset reasons plus rbInput; checkListener unchecks the rest, so at most one
     * stays checked.
     */
    private List<RadioButton> radioButtons;

    private UserSingleton hdSession;
    private TextView tvTimeSelector;

    // method specific variables
    private int mDurationHour;
    /**
     * Together with mDurationHour, the offset chosen in the picker; initViews starts it at 1 hour
     * 0 minutes, and computeDuration turns it into minutes.
     */
    private int mDurationMinutes;
    private String mCurrentUsername;
    /**
     * Same list object as in the arguments; prepareMoveAppointment sorts it in place.
     */
    private ArrayList<Appointment> mAppointmentList;

    /**
     * Bundle key shared by newInstance and onCreate for the appointment list.
     */
    private static final String APPOINTMENTS = "move-appointment-id";

    // radio button params
    private static final int TAG_INPUT = 1;

    public static MoveAppointmentRelativeTimeFragment newInstance(String currentUsername,
                                                                  List<Appointment> appointmentList,
                                                                  int appointmentType) {
        Bundle bdl = new Bundle();
        // The cast throws ClassCastException unless the caller passes an actual ArrayList.
        bdl.putParcelableArrayList(APPOINTMENTS, (ArrayList<? extends Parcelable>) appointmentList);
        bdl.putString("current_user", currentUsername);
        bdl.putInt("appointment-type", appointmentType);

        MoveAppointmentRelativeTimeFragment frag = new MoveAppointmentRelativeTimeFragment();
        frag.setArguments(bdl);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty list is rejected as well, because prepareMoveAppointment reads the first and
        // last element.
        if (getArguments().getParcelableArrayList(APPOINTMENTS) == null ||
                getArguments().getParcelableArrayList(APPOINTMENTS).isEmpty()) {
            getActivity().finish();
        } else {
            mAppointmentList = getArguments().getParcelableArrayList(APPOINTMENTS);
            mCurrentUsername = getArguments().getString("current_user");
        }
        // Session that supplies the auth token when the request is built.
        hdSession = UserSingleton.getInstance(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No list: onCreate has asked the activity to finish, so there is nothing to show.
        if (mAppointmentList == null) return null;
        View view = inflater.inflate(R.layout.fragment_appointment_move_time, container, false);

        // Asks the host, over the event bus, to show the move header as the title.
        EventBus.getDefault().post(new UpdateActionBarTitleEvent(getString(R.string.header_move)));
        setHasOptionsMenu(true);
        initViews(view);
        return view;
    }

    public void initViews(View view) {
        TextView tvLabel = (TextView) view.findViewById(R.id.move_label);
        tvLabel.setText(getString(R.string.move_prefix));

        // The label reads prefix, then the count in red, then the suffix; the list size is both
        // the plural quantity and the format argument, so 3 appointments pick the plural form with
        // 3 in it.
        String strAppointments = getResources().getQuantityString(
                R.plurals.appointments,
                mAppointmentList.size(),
                mAppointmentList.size());
        Spannable apptCount = new SpannableString(strAppointments);
        apptCount.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.button_red)),
                0,
                strAppointments.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvLabel.append(apptCount);

        tvLabel.append(
                getResources().getQuantityString(
                        R.plurals.move_suffix,
                        mAppointmentList.size(),
                        mAppointmentList.size()));

        // set up the time selector that opens the duration picker
        tvTimeSelector = (TextView) view.findViewById(R.id.move_select_time);
        tvTimeSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });

        rbInput = (RadioButton) view.findViewById(R.id.reason_input);
        // This tag marks the free-text choice; checkListener and menuActionDone compare against
        // it.
        rbInput.setTag(TAG_INPUT);

        radioButtons = new ArrayList<>();
        RadioButton rb1 = (RadioButton) view.findViewById(R.id.reason_default1);
        radioButtons.add(rb1);
        radioButtons.add((RadioButton) view.findViewById(R.id.reason_default2));
        radioButtons.add((RadioButton) view.findViewById(R.id.reason_default3));
        radioButtons.add(rbInput);

        edtReason = (EditText) view.findViewById(R.id.reason_edtInput);
        // Focusing the text box checks rbInput, which through checkListener unchecks the presets;
        // losing focus hides the keyboard.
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

        // perform radio button group functionality
        for (RadioButton button : radioButtons) {
            button.setOnCheckedChangeListener(checkListener);
        }
        // Listeners are attached first, so checking the first preset already runs the group logic;
        // the default offset is 1 hour.
        rb1.setChecked(true);
        mDurationHour = 1;
        mDurationMinutes = 0;
        setDurationText();
    }

    /**
     * Builds text such as hours, " and ", minutes. (1,30) gives both parts. (0,45) gives minutes
     * only. (2,0) gives hours only. (0,0) still gives the hours form with 0, so the text is never
     * empty.
     */
    public String getRelativeTimeString(int hour, int minutes) {
        StringBuilder relativeTime = new StringBuilder();
        if (hour != 0 || minutes == 0) {
            LogUtil.d("hr" + hour);
            relativeTime.append(
                    getResources().getQuantityString(R.plurals.hours, hour, hour)
            );
        }

        if (hour != 0 && minutes != 0) {
            relativeTime.append(" and ");
        }

        if (minutes != 0) {
            relativeTime.append(
                    getResources().getQuantityString(R.plurals.minutes, minutes, minutes)
            );
        }

        return relativeTime.toString();
    }

    /**
     * Shared by all four buttons; it keeps single selection and drops focus from the text box when
     * a preset is chosen.
     */
    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) processRadioButtonClick(buttonView);

            // Compares by identity: setTag boxed 1 through Integer.valueOf, which returns the same
            // cached object for small values.
            if (buttonView.getTag() != Integer.valueOf(TAG_INPUT)) {
                edtReason.clearFocus();
            }
        }
    };

    /**
     * Unchecking the other buttons fires this listener again with isChecked false, so it only
     * clears focus and does not loop.
     */
    private void processRadioButtonClick(CompoundButton buttonView) {
        for (RadioButton button : radioButtons) {
            if (button != buttonView) button.setChecked(false);
        }
    }

    /**
     * Returns null when nothing is checked; menuActionDone then sends nothing.
     */
    private RadioButton getSelectedRadioButton() {
        for (RadioButton button : radioButtons) {
            if (button.isChecked()) return button;
        }
        return null;
    }

    /**
     * The picker opens at the current offset; its callback stores the new values and redraws the
     * selector text.
     */
    public void showTimePicker() {
        HourMinPickerDialogFragment pickerFragment = HourMinPickerDialogFragment.newInstance(
                mDurationHour, mDurationMinutes);
        pickerFragment.setCallBack(new HourMinPickerDialogFragment.OnTimeSetListener() {
            @Override
            public void onTimeSet(int hour, int minute) {
                mDurationHour = hour;
                mDurationMinutes = minute;
                setDurationText();
            }
        });
        pickerFragment.show(getChildFragmentManager(), "time-picker");
    }

    /**
     * Sets the offset text in bold and then appends the plain " from now", so only the duration is
     * emphasised.
     */
    public void setDurationText() {
        String durationString = getRelativeTimeString(mDurationHour, mDurationMinutes);
        SpannableStringBuilder durationText = new SpannableStringBuilder(durationString);
        durationText.setSpan(
                new StyleSpan(Typeface.BOLD),
                0,
                durationString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvTimeSelector.setText(durationText);
        tvTimeSelector.append(" from now");
    }

    /**
     * Total minutes sent as duration; for example, 1 hour 30 gives 60 + 30 = 90.
     */
    public int computeDuration() {
        return (mDurationHour * 60) + mDurationMinutes;
    }

    @Override
    public void menuActionDone() {
        RadioButton selectedButton = getSelectedRadioButton();
        if (selectedButton != null) {
            // The free-text choice sends what was typed; a preset sends its own button label.
            String reason = (selectedButton.getTag() == Integer.valueOf(TAG_INPUT)) ?
                    edtReason.getText().toString() : selectedButton.getText().toString();
            showProgressBar(true);
            prepareMoveAppointment(computeDuration(), reason);
        }
    }

    /**
     * Sorting with DateComparator puts the range ends first and last; the track ids follow the
     * same sorted order.
     */
    public void prepareMoveAppointment(int duration, String notes) {
        List<Appointment> appointments = mAppointmentList;
        Collections.sort(appointments, new DateComparator());

        // The range runs from the first sorted appointment's start to the last one's end.
        String startTime = appointments.get(0).start_time;
        String endTime = appointments.get(appointments.size() - 1).end_time;

        List<String> trackIds = new ArrayList<>();
        for (Appointment appt : appointments) {
            trackIds.add(appt.track_id);
        }

        executeMoveAppointmentRequest(
                mCurrentUsername, hdSession.getAuthToken(),
                startTime, endTime, trackIds, duration, notes);
    }

    public void executeMoveAppointmentRequest(String username, String authToken,
                                              final String startTime, String endTime,
                                              List<String> trackIds, int duration,
                                              String notes) {
        String url = DoctorApi.moveAppointment(username);

        // Request body: the range, the offset in minutes, the track ids as a JSON array and the
        // reason as notes.
        JSONObject params = new JSONObject();
        try {
            params.put("start_time", startTime);
            params.put("end_time", endTime);
            params.put("duration", duration);
            params.put("track_ids", new JSONArray(trackIds));
            params.put("notes", notes);
        } catch (JSONException e) {
        }
        LogUtil.d(params.toString());

        TorneBexRequest<JSONObject> request = new TorneBexRequest<>(
                getActivity(),
                Request.Method.POST,
                url,
                JSONObject.class,
                TorneBexHelper.generateHeaders(authToken),
                params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showProgressBar(false);
                        LogUtil.d("Success" + response);
                        if (mListener != null) {
                            // Success reports the range start to the host.
                            mListener.onMoveSuccess(startTime);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgressBar(false);
                // A null error hides the progress bar but returns before the listener is told.
                if (error == null) return;

                NetworkUtils.getErrorResponseObject(error);

                if (mListener != null) {
                    mListener.onMoveError();
                }
            }
        });

        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement MoveAppointmentListener; otherwise attaching fails with a
            // RuntimeException that names the activity class.
            mListener = (MoveAppointmentListener) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException(getActivity().getClass().getSimpleName()
                    + " must implement MoveAppointmentListener", e);
        }
    }

    /**
     * Implemented by the host; onMoveSuccess receives the start time of the first sorted
     * appointment.
     */
    public interface MoveAppointmentListener {
        void onMoveSuccess(String startTime);

        void onMoveError();
    }
}

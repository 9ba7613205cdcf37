/*
 * Lets the user pick a start time, an end time and a set of weekdays, then adds one private
 * schedule per checked day to an office and posts the whole office to the server. newInstance
 * stores the username and office as arguments, and onCreate reads them back and creates the
 * request queue that onDestroy stops. The time pickers write into the shared startTime and endTime
 * fields. menuActionDone validates those fields and combines them with the checked day views
 * before sending. On a successful response the matching cached office is updated and the host
 * activity, which must implement ScheduleSetListener, is notified.
 */
package io.tornebex.tornebex.main.office.schedules;

import io.tornebex.tornebex.network.RequestQueueSingleton;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseActionFragment;
import io.tornebex.tornebex.dialogs.ErrorDialogFragment;
import io.tornebex.tornebex.dialogs.TimePickerFragment;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.objects.Day;
import io.tornebex.tornebex.objects.Office;
import io.tornebex.tornebex.objects.SchedType;
import io.tornebex.tornebex.objects.Schedule;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.DateUtil;
import io.tornebex.tornebex.utils.LogUtil;
import io.tornebex.tornebex.utils.Toaster;
import io.tornebex.tornebex.views.ScheduleDayView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AddScheduleFragment extends BaseActionFragment{

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static String USERNAME = "username";
    private static String OFFICE = "office";

    /**
     * Set in onAttach from the host activity, and called only after a non-null update response.
     */
    private ScheduleSetListener mListener;
    private String mUsername;
    private Office mOffice;
    private int mOfficeId;
    private UserSession mUserSession;
    RequestQueue mOfficeRequestQueue;

    /**
     * Times are held as strings such as "09:00:00". initViews sets the defaults and the picker
     * callbacks overwrite them, so menuActionDone reads whatever was last picked.
     */
    private String startTime, endTime;
    /**
     * Maps each weekday toggle view to its Day. It is built in initViews and read when the
     * schedule list is built, so submitting depends on onCreateView having run.
     */
    private HashMap<ScheduleDayView, Day> mapSchedView;
    private TextView tvStartTime, tvEndTime;

    /**
     * Host activities must implement this, and onAttach enforces it with a cast.
     */
    interface ScheduleSetListener {
        void onScheduleSet(List<Schedule> schedule);
    }

    public static AddScheduleFragment newInstance(String username, Office office) {
        AddScheduleFragment frag = new AddScheduleFragment();
        Bundle bdl = new Bundle();
        LogUtil.d("name" + username);
        bdl.putString(USERNAME, username);
        bdl.putParcelable(OFFICE, office);
        frag.setArguments(bdl);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUsername = getArguments().getString(USERNAME);
        mOfficeRequestQueue = RequestQueueSingleton.newRequestQueue(getActivity());
        mOffice = getArguments().getParcelable(OFFICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatcher threads so requests still queued are not sent after the
        // fragment is destroyed.
        mOfficeRequestQueue.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_schedule_add, container, false);
        setHasOptionsMenu(true);
        initViews(view);
        return view;
    }

    /**
     * Init views.
     */
    public void initViews(View view) {
        // Defaults shown before any picking: 9:00 to 17:00.
        startTime = "09:00:00";
        endTime = "17:00:00";
        tvStartTime = (TextView) view.findViewById(R.id.sched_startTime);
        tvEndTime = (TextView) view.findViewById(R.id.sched_endTime);

        // Setting display time
        tvStartTime.setText(DateUtil.getDisplayTime(startTime));
        tvEndTime.setText(DateUtil.getDisplayTime(endTime));

        // Open a time picker when start or end time is clicked
        tvStartTime.setOnClickListener(setupOnTimeClickListener(true));
        tvEndTime.setOnClickListener(setupOnTimeClickListener(false));

        // Retrieve weekly days schedule view
        ScheduleDayView dayMon = (ScheduleDayView) view.findViewById(R.id.sched_mon);
        ScheduleDayView dayTue = (ScheduleDayView) view.findViewById(R.id.sched_tue);
        ScheduleDayView dayWed = (ScheduleDayView) view.findViewById(R.id.sched_wed);
        ScheduleDayView dayThu = (ScheduleDayView) view.findViewById(R.id.sched_thu);
        ScheduleDayView dayFri = (ScheduleDayView) view.findViewById(R.id.sched_fri);
        ScheduleDayView daySat = (ScheduleDayView) view.findViewById(R.id.sched_sat);
        ScheduleDayView daySun = (ScheduleDayView) view.findViewById(R.id.sched_sun);

        mapSchedView = new HashMap<>();
        mapSchedView.put(dayMon, Day.MONDAY);
        mapSchedView.put(dayTue, Day.TUESDAY);
        mapSchedView.put(dayWed, Day.WEDNESDAY);
        mapSchedView.put(dayThu, Day.THURSDAY);
        mapSchedView.put(dayFri, Day.FRIDAY);
        mapSchedView.put(daySat, Day.SATURDAY);
        mapSchedView.put(daySun, Day.SUNDAY);
    }

    /**
     * Build a click listener that opens a time picker for the start or end time.
     */
    public View.OnClickListener setupOnTimeClickListener(final boolean isStartTime) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get date to set on time picker dialog.
                String time = isStartTime ? startTime : endTime;
                LogUtil.d(time);
                Date dateTime = null;
                // The pattern covers only hours and minutes. parse reads the leading "09:00" of
                // "09:00:00" and ignores the seconds, so the picker opens at 9:00.
                SimpleDateFormat timeFormat = new SimpleDateFormat("kk:mm");
                try {
                    dateTime = timeFormat.parse(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The Calendar only splits the parsed time into hour and minute for the picker,
                // and its date part plays no role.
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateTime);
                LogUtil.d(cal.toString());

                TimePickerFragment timePicker =
                        TimePickerFragment.newInstance(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
                timePicker.setCallBack(new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minutes) {
                        // Starts from the current date and time, then overwrites the hour, minute
                        // and second. For example, picking 14 and 30 yields a time of 14:30:00
                        // that is then formatted.
                        Calendar timeCal = Calendar.getInstance();
                        timeCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        timeCal.set(Calendar.MINUTE, minutes);
                        timeCal.set(Calendar.SECOND, 0);
                        String time = DateUtil.convertDateToFormat(timeCal.getTime(), DateUtil.DEFAULT_TIME_FORMAT);

                        LogUtil.d("time=" + time);
                        // The flag captured when this listener was built decides which field and
                        // label change, and the other time is left untouched.
                        if (isStartTime) {
                            startTime = time;
                            tvStartTime.setText(DateUtil.getDisplayTime(startTime));
                        } else {
                            endTime = time;
                            tvEndTime.setText(DateUtil.getDisplayTime(endTime));
                        }
                    }
                });
                timePicker.show(getActivity().getSupportFragmentManager(), "time-frag");
            }
        };
    }

    @Override
    public void menuActionDone() {
        // isValid shows its own dialog on failure, so nothing more happens here when it returns
        // false.
        if (isValid()) {
            List<Schedule> schedule = getScheduleList(startTime, endTime, mapSchedView);
            // The list holds only checked days, so an empty list means no day was selected and no
            // request is sent.
            if (!schedule.isEmpty()) {
                updateOfficeSchedule(schedule);
            } else {
                showErrorDialog("Please select day");
            }
        }
    }


    /**
     * Request server to update office.
     */
    public void updateOfficeSchedule(final List<Schedule> schedule) {
        showProgressBar(true);
        // The body is the whole office with the new schedules appended, built by getParams before
        // the request is queued.
        TorneBexRequest<Office> request = new TorneBexRequest<Office>(
                getActivity(),
                Request.Method.POST,
                DoctorApi.updateOffice(mUsername, mOffice.id),
                Office.class,
                TorneBexHelper.generateHeaders(
                        UserSingleton.getInstance(getActivity()).getAuthToken()),
                getParams(schedule),
                new Response.Listener<Office>() {
                    @Override
                    public void onResponse(Office response) {
                        showProgressBar(false);
                        // On a null response the progress bar is hidden but the listener is not
                        // called, so the screen stays open.
                        if (response != null) {
                            UserSingleton hdSession = UserSingleton.getInstance(getActivity());
                            List<Office> officeList = hdSession.getTmpOfficeList();
                            // The cached office list is updated in place so later readers of it
                            // see the new schedules. If no cached office has the returned id, only
                            // the listener call happens.
                            Office newOffice = Office.findOffice(officeList, response.id);
                            if (newOffice != null)
                                newOffice.updateOffice(response);
                            // Passes the schedules that were sent, not those in the response.
                            mListener.onScheduleSet(schedule);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgressBar(false);
                        // The screen stays open after an error, so the user can press done again
                        // to resend.
                        Toaster.show(getActivity(), "Error office request", Toast.LENGTH_SHORT);
                    }
                });

        showProgressBar(true);
        mOfficeRequestQueue.add(request);
    }

    /**
     * Map params to json object.
     */
    public JSONObject getParams(List<Schedule> schedule) {
        // Appends the schedules just built to the office's own, sends the whole office serialized
        // as the request body, and takes them out again so a retry does not send them twice.
        mOffice.schedules.addAll(schedule);
        JSONObject params = mOffice.toJsonObject();
        mOffice.schedules.removeAll(schedule);
        return params;
    }

    /**
     * Validate schedule input.
     */
    public boolean isValid() {
        // Failures are counted, but only the last message is kept. If both times are empty, the
        // dialog says only "End time is required".
        int errorCtr = 0;
        String errorMsg = "";
        if (startTime.isEmpty()) {
            errorCtr++;
            errorMsg = "Start time is required";
        }
        if (endTime.isEmpty()) {
            errorCtr++;
            errorMsg = "End time is required";
        }
        if (errorCtr > 0)
            showErrorDialog(errorMsg);
        return errorCtr == 0;
    }

    public void showErrorDialog(String errorMessage) {
        ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(
                "Invalid schedule",
                errorMessage);
        errorDialog.show(getFragmentManager(), "error");
    }

    /**
     * Add a schedule for each checked day to the office schedules.
     */
    private List<Schedule> getScheduleList(String startTime, String endTime, HashMap<ScheduleDayView, Day> mapSchedView) {

        // Only the checked days, so an empty list means no day was selected. New days are added
        // in HashMap iteration order, not weekday order.
        List<Schedule> scheduleList = new ArrayList<>();
        for (Map.Entry<ScheduleDayView, Day> entry : mapSchedView.entrySet()) {
            if (entry.getKey().isChecked()) {
                // Each schedule takes the day's numeric value and the private type value, and
                // every checked day gets the same start and end time.
                Schedule sched = new Schedule(entry.getValue().getValue(), SchedType.PRIVATE.getValue());
                sched.start_time = startTime;
                sched.end_time = endTime;
                scheduleList.add(sched);
            }
        }

        return scheduleList;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the context is not an Activity or the activity lacks the interface, the cast
            // fails and is rethrown with a message naming the host's class.
            mListener = (ScheduleSetListener) ((Activity) context);
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().getClass().getSimpleName()
                    + " must implement ScheduleSetListener");
        }
    }

}

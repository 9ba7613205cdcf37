/*
 * Builds and sends authenticated Volley requests for a doctor's appointments. The instance methods
 * work out a date window or search terms and pack them into a JSON body with createParams.
 * createAppointmentRequest then wraps that body so replies reach a RequestListener, and the
 * request is put on the shared request queue; getAppointmentScheduleRequest returns its request
 * unsent instead. The static methods delete a walk-in, schedule a walk-in starting now, or move an
 * appointment back to walk-ins. Each of these is a high-priority request that reports to Volley
 * listeners supplied by the caller.
 */
package io.tornebex.tornebex.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.objects.AppointmentList;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.DateUtil;
import io.tornebex.tornebex.utils.JsonUtil;
import io.tornebex.tornebex.utils.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentRequestHelper {

    private Context context;
    private UserSession userSession;
    private String mUsername;
    /**
     * Page number sent with every list request; nothing in this class changes it, so it stays 1.
     */
    private int curApptPage = 1;

    public AppointmentRequestHelper(Context context, UserSession userSession, String username) {
        this.context = context;
        this.userSession = userSession;
        this.mUsername = username;
    }

    public AppointmentRequestHelper(Context context, UserSession userSession, String username, Date selectedDate) {
        this.context = context;
        this.userSession = userSession;
        this.mUsername = username;
    }

    /**
     * Searches by patient email and name with no date bounds, so start_date and end_date are left
     * out of the body.
     */
    public void requestAppointmentHistory(String email, String name, RequestListener listener) {

        String url = DoctorApi.getAppointments(mUsername);
        String authToken = userSession.getAuthToken();
        JSONObject params = createParams(null, null, email, name, curApptPage, -1);
        TorneBexRequest<AppointmentList> req = createAppointmentRequest(url, authToken, params, listener);

        executeRequest(req);
    }

    private String getDate(Date date) {
        return DateUtil.convertDateToDefaultFormat(date);
    }

    /**
     * Moves the given Calendar back seven days in place and returns that time, so later calls on
     * the same Calendar start from the shifted date.
     */
    private Date getStartDate(Calendar cal) {
        cal.add(Calendar.DAY_OF_YEAR, -7);
        return cal.getTime();
    }

    /**
     * Also mutates its Calendar, adding one calendar month to whatever date it already holds.
     */
    private Date getEndDate(Calendar cal) {
        cal.add(Calendar.MONTH, 1);
        return cal.getTime();
    }

    /**
     * The window runs from a week before date to one month after that start, because both helpers
     * shift the same Calendar in turn. For March 10 the start is March 3 and the end is April 3.
     */
    public void requestAppointments(Date date, boolean isForced, RequestListener listener) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        Date startDate = getStartDate(cal);
        Date endDate = getEndDate(cal);
        requestAppointments(startDate, endDate, listener);
    }

    public void requestAppointments(Date startDate, Date endDate, RequestListener listener) {

        String url = DoctorApi.getAppointments(mUsername);
        String authToken = userSession.getAuthToken();

        JSONObject params = createParams(getDate(startDate), getDate(endDate), null, null, curApptPage, -1);
        TorneBexRequest<AppointmentList> req = createAppointmentRequest(url, authToken, params, listener);

        executeRequest(req);
    }

    /**
     * Builds, but does not enqueue, a request covering the day before through the day after date.
     * For June 15 the add of -1 gives June 14 and the following add of 2 gives June 16. The caller
     * must put the request on a queue itself.
     */
    public TorneBexRequest<AppointmentList> getAppointmentScheduleRequest(Date date, boolean isForced, RequestListener listener) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        cal.add(Calendar.DAY_OF_YEAR,-1);
        Date startDate = cal.getTime();

        cal.add(Calendar.DAY_OF_YEAR,2);
        Date endDate = cal.getTime();

        cal.setTime(date);

        String url = DoctorApi.getAppointments(mUsername);
        String authToken = userSession.getAuthToken();

        JSONObject params = createParams(getDate(startDate), getDate(endDate), null, null, curApptPage, -1);
        return createAppointmentRequest(url, authToken, params, listener);

    }

    /**
     * A successful reply hands only the parsed items list to onUpdate, and a failure goes to
     * onError; onUpdateImmediate is never called from here. The listener is final because the
     * anonymous callbacks capture it.
     */
    public TorneBexRequest<AppointmentList> createAppointmentRequest(String url, String authToken, JSONObject params, final RequestListener listener) {
        TorneBexRequest<AppointmentList> req = new TorneBexRequest<>(context, url,
                AppointmentList.class, TorneBexHelper.generateHeaders(authToken), params,
                new Response.Listener<AppointmentList>() {
                    @Override
                    public void onResponse(AppointmentList res) {
                        listener.onUpdate(res.items);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(error);
            }
        });

        return req;
    }

    private void executeRequest(TorneBexRequest<AppointmentList> req) {
        RequestQueueSingleton.getInstance(context).addToRequestQueue(req);
    }

    public interface RequestListener {
        void onUpdate(List<Appointment> appointments);

        void onUpdateImmediate(List<Appointment> appointments);

        void onError(VolleyError error);
    }


    /**
     * org.json's put removes a key when given null, so null dates, email or name are left out of
     * the body rather than sent as null. A JSONException is only printed, and the object built so
     * far is still returned.
     */
    private JSONObject createParams(String startTime, String endTime, String email, String name, int page, int limit) {

        JSONObject params = new JSONObject();

        try {
            params.put("page", page);
            params.put("limit", limit);
            params.put("start_date", startTime);
            params.put("end_date", endTime);
            params.put("search_patient_name", name);
            params.put("search_email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;
    }

    /**
     * Sends a high-priority DELETE for the walk-in identified by appt.id, with an empty JSON body.
     */
    public static void removeWalkin(Context context, String username, String authToken, Appointment appt, Response.Listener successListener, Response.ErrorListener errorListener) {

        String url = DoctorApi.getWalkin(username, appt.id);
        JSONObject params = new JSONObject();
        TorneBexRequest<JSONObject> req = new TorneBexRequest<>(context, Request.Method.DELETE, url,
                JSONObject.class, TorneBexHelper.generateHeaders(authToken), params, successListener, errorListener);
        req.setPriority(Request.Priority.HIGH);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Turns a walk-in into an appointment that starts now and lasts the office's time_interval
     * minutes. Those times are written into appt before it is serialized, so the caller's object
     * is changed.
     */
    public static void moveWalkinToAppointment(Context context, String username, String authToken, Appointment appt, Response.Listener successListener, Response.ErrorListener errorListener) {

        Calendar cal = Calendar.getInstance();
        String startTime = DateUtil.parseDateToIsoFormat(cal.getTime());

        cal.add(Calendar.MINUTE, appt.office.time_interval);

        String endTime = DateUtil.parseDateToIsoFormat(cal.getTime());

        appt.start_time = startTime;
        appt.end_time = endTime;

        // The date in the URL is taken after the interval was added, so it is the end time's date:
        // at 23:50 with a 15-minute interval it is the following day.
        String dateStr = DateUtil.convertDateToDefaultFormat(cal.getTime());


        String url = DoctorApi.getAppointmentSchedule(username, dateStr);
        JSONObject params = appt.toJsonObject();

        LogUtil.d("url " + url);
        JsonUtil.printObjectValues(appt);
        TorneBexRequest<Appointment> req = new TorneBexRequest<>(context, Request.Method.POST, url,
                Appointment.class, TorneBexHelper.generateHeaders(authToken), params, successListener, errorListener);


        req.setPriority(Request.Priority.HIGH);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Posts the appointment's existing start and end times with its track id, which goes in a
     * one-element list because track_ids is sent as an array.
     */
    public static void moveAppointmentToWalkins(Context context, String username, String authToken, Appointment appt, Response.Listener successListener, Response.ErrorListener errorListener) {
        String startTime = appt.start_time;
        String endTime = appt.end_time;

        String url = DoctorApi.moveToWalkin(username);

        List<String> trackIds = new ArrayList<>();
        trackIds.add(appt.track_id);

        JSONObject params = getMoveParams(startTime, endTime, trackIds);
        LogUtil.d(params.toString());
        TorneBexRequest<JSONObject> req = new TorneBexRequest<>(context, Request.Method.POST, url,
                JSONObject.class, TorneBexHelper.generateHeaders(authToken), params, successListener, errorListener);
        req.setPriority(Request.Priority.HIGH);
        RequestQueueSingleton.getInstance(context).addToRequestQueue(req);
    }

    /**
     * A JSONException is swallowed, so the returned object may lack the fields that were not yet
     * added.
     */
    public static JSONObject getMoveParams(String startTime, String endTime, List<String> trackIds) {
        JSONObject params = new JSONObject();

        try {
            params.put("start_time", startTime);
            params.put("end_time", endTime);
            params.put("track_ids", new JSONArray(trackIds));
        } catch (JSONException e) {
        }

        return params;
    }
}

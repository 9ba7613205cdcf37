/*
 * Builds a new scheduled appointment or walk-in in one Appointment model and POSTs it to the
 * server. onCreateView creates the model once, seeded from the first office, and initViews binds
 * the form to it. Tapping a row posts a MoveToFragmentEvent for a picker, and the hosting activity
 * later passes the picker's bundle to the matching update method. The Done item runs isValid,
 * which copies field text into the model and counts errors, then sendRequest sends the model as
 * JSON. On success it posts sticky refresh events and finishes the activity; on failure it maps
 * API errors onto fields or toasts.
 */
package io.tornebex.tornebex.main.appointments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.inrista.loggliest.Loggly;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.adapters.PatientSearchAdapter;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.bus.MainUpdateEvent;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.bus.UpdateAppointmentListEvent;
import io.tornebex.tornebex.bus.UpdateWalkinsEvent;
import io.tornebex.tornebex.main.SelectHmoListFragment;
import io.tornebex.tornebex.main.common.DurationListFragment;
import io.tornebex.tornebex.main.common.LocationListFragment;
import io.tornebex.tornebex.main.common.MultilineTextFragment;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.ApiError;
import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.objects.Hmo;
import io.tornebex.tornebex.objects.Office;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.AppUtil;
import io.tornebex.tornebex.utils.Constants;
import io.tornebex.tornebex.utils.DateUtil;
import io.tornebex.tornebex.utils.JsonUtil;
import io.tornebex.tornebex.utils.LogUtil;
import io.tornebex.tornebex.utils.Toaster;
import io.tornebex.tornebex.utils.Validator;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class AddAppointmentFragment extends Fragment {

    private AutoCompleteTextView edtName;
    private EditText edtEmail;
    private EditText edtMobile;
    private EditText edtHmo;
    private EditText edtHmoNum;
    private TextView tvReason;
    private TextView tvLocation;
    private TextView tvDate;
    private TextView tvDuration;
    private RelativeLayout itemReason;
    private RelativeLayout itemLocation;
    private RelativeLayout itemDate;
    private RelativeLayout itemDuration;
    private UserSingleton hdSession;
    /**
     * Held by the fragment instance rather than its view, so choices survive while a picker
     * replaces this fragment and the view is rebuilt.
     */
    public Appointment mAppointment;
    private List<Office> officeList;
    private String mUsername;
    private String mDateStr;
    /**
     * The chosen slot, set by updateDateTime or parsed from mAppointment.date in initViews.
     * isValid treats null as no date picked for a scheduled appointment.
     */
    private Calendar mDateTimeCal;
    private UserSession userSession;
    /**
     * TYPE_APPOINTMENT or TYPE_WALKIN from the arguments. It sets the titles and, through
     * Appointment type P or W, which rows show and which URL is used.
     */
    private int type;
    public static final String APPOINTMENT_TYPE = "appointment-type";
    public static final int TYPE_APPOINTMENT = 0;
    public static final int TYPE_WALKIN = 1;

    private static final String TAG_FRAGMENT_REASON = "fragment-reason";
    private static final String TAG_FRAGMENT_LOCATION = "fragment-appt-location";
    private static final String TAG_FRAGMENT_DURATION = "fragment-appt-duration";
    private static final String TAG_FRAGMENT_DATE = "fragment-appt-date";

    private MenuItem menuItemNext;
    private MenuItem menuItemLoading;

    /**
     * The username and type go into the arguments so they are restored with the fragment; onCreate
     * reads them back.
     */
    public static AddAppointmentFragment newInstance(int type, String username) {
        final AddAppointmentFragment frag = new AddAppointmentFragment();
        final Bundle bdl = new Bundle();
        bdl.putString("intent_user", username);
        bdl.putInt(APPOINTMENT_TYPE, type);
        frag.setArguments(bdl);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hdSession = UserSingleton.getInstance(getActivity());
        userSession = hdSession.getUserSession();

        // This default stays only when the arguments are missing, and in that case the activity is
        // also finished.
        type = TYPE_APPOINTMENT;

        if (getArguments() != null) {
            mUsername = getArguments().getString("intent_user");
            type = getArguments().getInt(APPOINTMENT_TYPE);
        } else {
            LogUtil.e("Missing arguments");
            if (getActivity() != null)
                getActivity().finish();
        }

        LogUtil.d("username is " + mUsername);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_appointment_add, container, false);
        setHasOptionsMenu(true);

        String title = type == TYPE_APPOINTMENT ?
                getString(R.string.add_appointment) : getString(R.string.add_walkin);

        EventBus.getDefault().post(new UpdateActionBarTitleEvent(title));

        // Offices for mUsername come from the session. With none there is nothing to seed the
        // model from, so the screen closes before any view is bound.
        officeList = hdSession.getOfficeList(mUsername);

        if (officeList == null || officeList.isEmpty()) {
            Toaster.show(getActivity(), "No clinics available", Toast.LENGTH_SHORT);
            getActivity().finish();
            return view;
        }

        // Only the first view creation builds the model. When the view is rebuilt after returning
        // from a picker, the existing choices are kept and only redrawn.
        if (mAppointment == null) {
            Appointment.Type apptType = type == AddAppointmentFragment.TYPE_WALKIN ?
                    Appointment.Type.W :
                    Appointment.Type.P;
            mAppointment = new Appointment(apptType);

            // The model starts with the first office, that office's slot length as duration, no
            // HMO (shown as self-payment) and the default reason text.
            Office firstOffice = officeList.get(0);
            mAppointment.office = firstOffice;
            mAppointment.duration = firstOffice.time_interval;
            mAppointment.hmo = null;
            mAppointment.reason = getResources().getString(R.string.appointment_reason);
        }
        else {
            LogUtil.d("appt is not null");
        }

        initViews(view);
        return view;
    }

    public List<Office> getOfficeList() {
        // Only role D returns the session's office list; any other role calls getDoctor for
        // mUsername and returns null.
        if ("D".equals(userSession.user.role)) {
            return userSession.officeList;
        }
        else {
            userSession.getDoctor(mUsername);
            return null;
        }
    }

    /**
     * Called after a patient suggestion is picked. Without an HMO name, the number field is hidden
     * and cleared and the self-payment label is shown.
     */
    public void updateInfo() {
        edtEmail.setText(mAppointment.email);
        edtMobile.setText(mAppointment.mobile_number);
        if (mAppointment.hmo != null && mAppointment.hmo.name != null) {
            edtHmo.setText(mAppointment.hmo.name);
            edtHmoNum.setVisibility(View.VISIBLE);
            edtHmoNum.setText(mAppointment.hmo.hmo_number);
        }
        else {
            edtHmoNum.setVisibility(View.GONE);
            edtHmoNum.setText("");
            edtHmo.setText(getResources().getString(R.string.appointment_self_payment));
        }
    }

    /**
     * Each update method sets the model at once and posts the text change to the current thread's
     * looper, so the change runs after the event in progress. A bundle without the key is ignored.
     */
    public void updateReason(final Bundle args) {
        if (args.getString("value") != null) {
            mAppointment.reason = args.getString("value");
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    tvReason.setText(mAppointment.reason);
                }
            });
        }
    }

    public void updateLocation(final Bundle args) {
        if (args.getParcelable("office") != null) {
            final Office selectedOffice = args.getParcelable("office");
            mAppointment.office = selectedOffice;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    tvLocation.setText(selectedOffice.name);
                }
            });
        }
    }

    public void updateDateTime(final Bundle args) {
        if (args.getString("dateTime") != null) {
            mAppointment.date = args.getString("dateTime");
            // The raw string stays in the model, and the parsed calendar is what isValid and
            // actionDone read.
            mDateTimeCal = DateUtil.parseStringToCalendar(args.getString("dateTime"));

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    tvDate.setText(DateUtil.formatDateTime(mDateTimeCal.getTime()));
                }
            });
        }
    }

    public void updateDuration(final Bundle args) {
        // -1 is the default for a missing key, so a bundle without a duration leaves the model
        // unchanged.
        if (args.getInt("duration", -1) != -1) {
            mAppointment.duration = args.getInt("duration");
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    tvDuration.setText(DateUtil.formatDuration(mAppointment.duration));
                }
            });
        }
    }

    public void updateHmo(final Bundle args) {
        if (args.getParcelable("hmo") != null) {
            final Hmo hmo = args.getParcelable("hmo");
            // An entry with id -1 clears the HMO, so isValid stops requiring a number. Any other
            // entry is stored and its number field is shown.
            if (hmo.id != -1) {
                mAppointment.hmo = hmo;
                edtHmoNum.setVisibility(View.VISIBLE);
            }
            else
                mAppointment.hmo = null;

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    edtHmo.setText(hmo.name);
                }
            });
        }
    }

    public void initViews(final View view) {
        edtName = (AutoCompleteTextView) view.findViewById(R.id.appt_name);
        edtEmail = (EditText) view.findViewById(R.id.appt_email);
        edtMobile = (EditText) view.findViewById(R.id.appt_mobile);
        edtHmo = (EditText) view.findViewById(R.id.appt_hmo);
        edtHmoNum = (EditText) view.findViewById(R.id.appt_hmo_number);

        // Suggestions come from the patient search for mUsername. Choosing one copies that
        // patient's name, contact details and first HMO, or none, into the model.
        edtName.setAdapter(new PatientSearchAdapter(getActivity(), DoctorApi.getPatient(mUsername)));
        edtName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                Appointment appt = (Appointment) adapterView.getAdapter().getItem(i);
                mAppointment.patient_name = appt.patient_name;
                mAppointment.email = appt.email;
                mAppointment.mobile_number = appt.mobile_number;
                if (!appt.hmos.isEmpty())
                    mAppointment.hmo = appt.hmos.get(0);
                else
                    mAppointment.hmo = null;
                updateInfo();
                AppUtil.hideKeyboard(getActivity(), view);
            }
        });

        tvReason = (TextView) view.findViewById(R.id.appt_list_reason_value);
        tvLocation = (TextView) view.findViewById(R.id.appt_list_location_value);
        tvDate = (TextView) view.findViewById(R.id.appt_list_date_value);
        tvDuration = (TextView) view.findViewById(R.id.appt_list_duration_value);

        // Fields are filled from the model, so a rebuilt view shows the earlier choices.
        tvReason.setText(mAppointment.reason);
        tvLocation.setText(mAppointment.office.name);
        tvDuration.setText(DateUtil.formatDuration(mAppointment.duration));

        // The date stays blank until a slot has been picked.
        if (mAppointment.date != null) {
            mDateTimeCal = DateUtil.parseStringToCalendar(mAppointment.date);
            tvDate.setText(DateUtil.formatDateTime(mDateTimeCal.getTime()));
        }

        // Not focusable, so a tap opens the HMO picker instead of the keyboard. The picker gets
        // the current office's HMO list and the current choice.
        edtHmo.setFocusable(false);
        edtHmo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(
                        new MoveToFragmentEvent(SelectHmoListFragment
                                .newInstance(mAppointment.office.hmos, mAppointment.hmo), TAG_FRAGMENT_REASON));
            }
        });

        if (mAppointment.hmo != null) {
            edtHmo.setText(mAppointment.hmo.name);
            edtHmoNum.setVisibility(View.VISIBLE);
        }
        else {
            edtHmo.setText(getResources().getString(R.string.appointment_self_payment));
            edtHmoNum.setVisibility(View.GONE);
        }

        itemReason = (RelativeLayout) view.findViewById(R.id.appt_list_reason);
        itemReason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strHint = getResources().getString(R.string.field_reason_for_visit);
                EventBus.getDefault().post(
                        new MoveToFragmentEvent(MultilineTextFragment
                                .newInstance(strHint, mAppointment.reason, Constants.FRAG_APPOINTMENT_REASON), TAG_FRAGMENT_REASON));
            }
        });

        itemLocation = (RelativeLayout) view.findViewById(R.id.appt_list_location);
        itemLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new
                        MoveToFragmentEvent(LocationListFragment.newInstance(officeList), TAG_FRAGMENT_LOCATION));
            }
        });

        itemDate = (RelativeLayout) view.findViewById(R.id.appt_list_date);
        itemDuration = (RelativeLayout) view.findViewById(R.id.appt_list_duration);

        // Date and duration are chosen only for scheduled appointments. For walk-ins these rows
        // are hidden with no click handler, and isValid skips their checks.
        if (mAppointment.type == Appointment.Type.P) {
            itemDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The schedule picker gets the username and the current office, so a location
                    // change affects which slots are offered.
                    EventBus.getDefault().post(
                            new MoveToFragmentEvent(AppointmentScheduleFragment
                                    .newInstance(mUsername, mAppointment.office), TAG_FRAGMENT_DURATION));
                }
            });

            itemDuration.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Duration options are built from the current office's time_interval.
                    EventBus.getDefault().post(
                            new MoveToFragmentEvent(DurationListFragment
                                    .newInstance(mAppointment.office.time_interval), TAG_FRAGMENT_DURATION));
                }
            });
        }
        else {
            itemDate.setVisibility(View.GONE);
            itemDuration.setVisibility(View.GONE);
        }
    }

    /**
     * isValid has already run computeAppointmentTime on a copy of mDateTimeCal, which stays at the
     * chosen slot. For Type.P, mDateTimeCal is non-null here because isValid failed otherwise.
     */
    public void actionDone() {
        if (isValid()) {
            // Walk-ins go to the walk-in URL with no date; scheduled ones go to the schedule URL
            // for the slot's date.
            if (mAppointment.type == Appointment.Type.W) {
                addWalkin();
            }
            else {
                // The date is that of the chosen slot.
                mDateStr = DateUtil.convertDateToDefaultFormat(mDateTimeCal.getTime());
                addAppointment(mDateStr);
            }
        }
    }

    public void addAppointment(String date) {
        sendRequest(DoctorApi.getAppointmentSchedule(mUsername, date));
    }

    public void addWalkin() {
        sendRequest(DoctorApi.getWalkins(mUsername));
    }

    public void sendRequest(String url) {
        // The body is the model as filled by the pickers and isValid. The session's auth token
        // goes into the headers.
        JSONObject params = mAppointment.toJsonObject();

        String authToken = UserSingleton.getInstance(getActivity()).getAuthToken();
        final TorneBexRequest<Appointment> request = new TorneBexRequest<Appointment>(
                getActivity(),
                Request.Method.POST,
                url,
                Appointment.class,
                TorneBexHelper.generateHeaders(authToken),
                params,
                new Response.Listener<Appointment>() {
                    @Override
                    public void onResponse(Appointment response) {
                        if (response != null) {
                            showProgressBar(false);

                            Loggly.i("appointment-create", new Gson().toJson(response));


                            // Walk-ins refresh the walk-in list. Scheduled ones refresh the
                            // appointment list at the new start time and signal a balance update
                            // for mUsername.
                            if (mAppointment.type == Appointment.Type.W) {
                                EventBus.getDefault().postSticky(new UpdateWalkinsEvent());
                            }
                            else {
                                EventBus.getDefault().postSticky(new UpdateAppointmentListEvent(
                                        "tag-appointment-create", mAppointment.start_time
                                ));
                                EventBus.getDefault().postSticky(new MainUpdateEvent(
                                        "balance-updated", mUsername
                                ));
                            }
                            // A null response leaves the progress item showing and the screen
                            // open. The lists above still refresh when the screen was left before
                            // the reply.
                            if (getActivity() != null) getActivity().finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The reply can arrive after the screen is gone, and then there is no menu
                        // or field left to update.
                        if (getActivity() == null) return;
                        showProgressBar(false);
                        showErrors(NetworkUtils.getErrorResponse(error));
                        Toaster.show(getActivity(), "Error add appointment request", Toast.LENGTH_SHORT);
                    }
                }
        );
        // Progress replaces Done before the request is queued, so Done stays hidden until a reply
        // arrives.
        showProgressBar(true);
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    public void showErrors(List<ApiError> errors) {
        for (ApiError error : errors) {
            showError(error);
        }
    }

    public void showError(ApiError error) {
        // Code 1027 is shown as an error on the mobile field; every other code is toasted with its
        // message.
        switch (error.code) {
            case 1027:
                edtMobile.setError(getString(R.string.error_mobile_number));
                break;
            default:
                Toaster.show(getActivity(), error.message, Toast.LENGTH_SHORT);
                break;
        }
    }

    /**
     * Each check copies accepted text into the model and marks a failure on its field or row. It
     * counts failures rather than stopping, so all errors show at once. For example, an empty name
     * and a bad email give a count of 2 and false, while fields that passed are still copied into
     * the model.
     */
    public boolean isValid() {
        int errorCtr = 0;

        if (edtName.getText().length() > 0) {
            mAppointment.patient_name = edtName.getText().toString();
        }
        else {
            edtName.setError("Patient name is required");
            errorCtr++;
        }

        // The email must be non-empty and pass Validator.isValidEmail, and either failure shows
        // the same message.
        if (edtEmail.getText().length() > 0 && Validator.isValidEmail(edtEmail.getText().toString())) {
            mAppointment.email = edtEmail.getText().toString();
        }
        else {
            edtEmail.setError("Email is required");
            errorCtr++;
        }

        if (edtMobile.getText().length() > 0) {
            mAppointment.mobile_number = edtMobile.getText().toString();
        }
       else {
            edtMobile.setError("Mobile Number is required");
            errorCtr++;
        }

        LogUtil.d("hmo not null" + (mAppointment.hmo != null));
        LogUtil.d("hmonum is valid" + edtHmoNum.getText().length());
        // The HMO number is required only while an HMO is chosen.
        if (mAppointment.hmo != null) {
            if (edtHmoNum.getText().length() > 0) {
                mAppointment.hmo_number = edtHmoNum.getText().toString();
            }
            else {
                edtHmoNum.setError("HMO number is required");
                errorCtr++;
            }
        }

        if (mAppointment.reason.length() == 0) {
            errorCtr++;
            itemReason.setBackgroundColor(getResources().getColor(R.color.bg_error));
            itemReason.invalidate();
        }

        if (mAppointment.office == null) {
            errorCtr++;
            itemLocation.setBackgroundColor(getResources().getColor(R.color.bg_error));
        }

        if (mAppointment.type == Appointment.Type.P) {
            if (mDateTimeCal != null) {
                // A clone is passed because computeAppointmentTime adds minutes to the calendar it
                // receives.
                computeAppointmentTime((Calendar) mDateTimeCal.clone());
            }
            else {
                errorCtr++;
                itemDate.setBackgroundColor(getResources().getColor(R.color.bg_error));
            }
            if (mAppointment.duration == 0) {
                errorCtr++;
                itemDuration.setBackgroundColor(getResources().getColor(R.color.bg_error));
            }
        }

        LogUtil.d("error is" + errorCtr);

        return errorCtr == 0;
    }

    /**
     * start_time is the calendar as ISO text, and the calendar then moves on by the office
     * interval. With a 09:00 slot and a time_interval of 30, start_time is 09:00 and the calendar
     * reaches 09:30. That later time becomes end_time only for type W; other types get a null
     * end_time.
     */
    public void computeAppointmentTime(Calendar calApptTime) {
        String startTime = DateUtil.parseDateToIsoFormat(calApptTime.getTime());
        calApptTime.add(Calendar.MINUTE, mAppointment.office.time_interval);
        mAppointment.start_time = startTime;

        if (mAppointment.type.equals(Appointment.Type.W)) {
            mAppointment.end_time = DateUtil.parseDateToIsoFormat(calApptTime.getTime());
        }
        else {
            mAppointment.end_time = null;
        }

        JsonUtil.printObjectValues(mAppointment);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first leaves only this menu's items, so nothing inflated earlier shows next to
        // Done.
        menu.clear();
        inflater.inflate(R.menu.next, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Both items are looked up here and reused by showProgressBar. Done is re-enabled and
        // retitled each time the menu is prepared.
        menuItemNext = menu.findItem(R.id.action_next);
        menuItemLoading = menu.findItem(R.id.action_progressBar);
        menuItemNext.setEnabled(true);
        menuItemNext.setTitle(getString(R.string.done));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home acts as Back: it pops a picker or closes the screen.
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.action_next:
                // The keyboard is closed before validation so field errors and toasts are not
                // hidden behind it.
                hideKeyboard();
                actionDone();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showProgressBar(boolean isShow) {
        // The swap uses the items stored by onPrepareOptionsMenu, and only when this fragment has
        // declared an options menu.
        if (hasOptionsMenu()) {
            menuItemNext.setVisible(!isShow);
            menuItemLoading.setVisible(isShow);
        }
    }

    private void hideKeyboard() {
        // This needs an attached activity. With no focused view there is no keyboard window to
        // close.
        if (isAdded()) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}

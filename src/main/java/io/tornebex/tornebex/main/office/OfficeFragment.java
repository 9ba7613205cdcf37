/*
 * Shows a form that builds or edits one Office, which it keeps in mOffice across recreation. Text
 * fields hold the name, location, state, city and contact number. Tapping a row opens a child
 * screen for schedules, duration or HMOs by posting a sticky MoveToFragmentEvent, which the host
 * places. The child screen's result returns as a sticky OfficeCallbackFragmentEvent and is merged
 * into mOffice and its row text. On Save, isValid copies the fields into mOffice. Mode 0 then
 * POSTs the office and calls the host's onOfficeUpdated on success; other modes pass it to
 * onOfficeCompleted.
 */
package io.tornebex.tornebex.main.office;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.adapters.CityStateAdapter;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseEventFragment;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.bus.OfficeCallbackFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.bus.UpdateToolbarEvent;
import io.tornebex.tornebex.bus.UpdateUserOfficeEvent;
import io.tornebex.tornebex.main.common.DurationListFragment;
import io.tornebex.tornebex.main.common.HmoListFragment;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.Day;
import io.tornebex.tornebex.objects.Hmo;
import io.tornebex.tornebex.objects.Office;
import io.tornebex.tornebex.objects.SchedType;
import io.tornebex.tornebex.objects.Schedule;
import io.tornebex.tornebex.objects.State;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.Constants;
import io.tornebex.tornebex.onboarding.admin.OnboardingAdminSetupActivity;
import io.tornebex.tornebex.utils.DateUtil;
import io.tornebex.tornebex.utils.JsonUtil;
import io.tornebex.tornebex.utils.LogUtil;
import io.tornebex.tornebex.utils.Toaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OfficeFragment extends BaseEventFragment {

    /**
     * Row codes passed to moveToFragment to choose which child screen a tapped row opens.
     */
    public static final int SCHEDULE = 100;
    public static final int DURATION = 101;
    public static final int HMO = 102;
    public static final int HMO_TIME = 103;

    public static final String ACTION_OFFICE_ADD = "office-add";
    public static final String ACTION_OFFICE_UPDATE = "office-update";
    /**
     * Argument key: a null value puts the fragment in add mode, a non-null Office in update mode.
     */
    public static final String  OFFICE_SELECTED = "selectedOffices";
    /**
     * Same file name as OfficeActivity.PREFS_NAME, the preferences the activity clears for
     * non-zero modes.
     */
    public static final String PREFS_NAME = "OfficeFragmentPrefsFile";

    private EditText edtOfficeName;
    private EditText edtOfficeLocation;
    private EditText edtOfficeContact;
    private AutoCompleteTextView edtOfficeCity;
    private AutoCompleteTextView edtOfficeState;

    private TextView tvOfficeSched;
    private TextView tvOfficeDuration;
    private TextView tvHmo;
    private TextView tvHmoTime;
    private RelativeLayout itemHmoTime;

    private int mode;
    private String mActionMode;
    /**
     * Set only when a state suggestion is picked; it narrows the city suggestions to that state.
     */
    private String mStateSlug;

    private Office mOffice;
    private User userAdminDoctor;
    private UserSession userSession;
    /**
     * Read from the same "user_session" argument as userSession, but in onCreate; its user's
     * country code filters the state and city lists.
     */
    private UserSession mUserSession;

    private OfficeUpdateListener officeUpdateListener;
    private MenuItem menuItemNext;
    private MenuItem menuItemLoading;

    /**
     * False until the HMO list is opened or the office has HMOs; the HMO list is told true only
     * while this is false.
     */
    private boolean isHmoVisited = false;

    public OfficeFragment() {
    }

    /**
     * Forces a null office, so the fragment starts in add mode.
     */
    public static OfficeFragment newInstance(Bundle bdl, int mode) {
        bdl.putInt("mode", mode);
        bdl.putParcelable(OFFICE_SELECTED, null);

        return newInstance(bdl, null, mode);
    }

    /**
     * Writes into the caller's bundle and keeps it as the arguments, so keys the caller added,
     * such as "user_session", reach onCreate.
     */
    public static OfficeFragment newInstance(Bundle bdl, Office office, int mode) {
        OfficeFragment fragment = new OfficeFragment();

        bdl.putInt("mode", mode);
        bdl.putParcelable(OFFICE_SELECTED, office);

        fragment.setArguments(bdl);

        return fragment;
    }

    public void onEventMainThread(OfficeCallbackFragmentEvent event) {
        // Tag 201 brings schedules with their type, 202 an interval and 203 HMO names; any other
        // tag is ignored but still removed below.
        switch (event.getTag()) {
            case 201:
                updateOfficeSchedules(event.getSchedules(), event.getMode());
                break;
            case 202:
                updateOfficeDuration(event.getInterval());
                break;
            case 203:
                updateHmo(event.getHmos());
                break;
        }

        // Removing the sticky event keeps a later re-registration from applying the same result to
        // mOffice twice.
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Override
    protected boolean isStickyAvailable() {
        return true;
    }

    /*  =======================================================================================================
            LIFECYCLE
        ======================================================================================================= */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserSession = getArguments().getParcelable("user_session");

        // Add or update is decided once from the arguments; a restored instance keeps the action
        // mode it gets here.
        if (getArguments().getParcelable(OFFICE_SELECTED) != null) {
            mOffice = getArguments().getParcelable(OFFICE_SELECTED);
            mActionMode = ACTION_OFFICE_UPDATE;
        } else {
            mActionMode = ACTION_OFFICE_ADD;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_office, container, false);
        setHasOptionsMenu(true);

        // A saved office wins over the arguments, keeping unsaved edits and child results across
        // recreation.
        if (savedInstanceState != null) {
            mOffice = savedInstanceState.getParcelable("office");
        }
        else {
            // A fresh office gets empty lists, so later size, add and clear calls work, and a
            // 15-unit interval shown as the default duration.
            if(mOffice == null) {
                mOffice = new Office();
                mOffice.schedules = new ArrayList<Schedule>();
                mOffice.hmos = new ArrayList<Hmo>();
                mOffice.time_interval = 15;
            }
        }

        hideKeyboard();
        // Mode must be read before updateToolbar, which branches on it and may finish the
        // activity.
        mode = getArguments().getInt("mode");
        userSession = getArguments().getParcelable("user_session");

        updateToolbar();
        initViews(view);

        return view;
    }

    public void hideKeyboard(){
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("office", mOffice);
    }

    private void initViews(View view) {
        edtOfficeName = (EditText) view.findViewById(R.id.edtOfficeName);
        edtOfficeLocation = (EditText) view.findViewById(R.id.edtOfficeLocation);
        edtOfficeContact = (EditText) view.findViewById(R.id.edtOfficeContact);
        edtOfficeState = (AutoCompleteTextView) view.findViewById(R.id.edtOfficeState);
        edtOfficeCity = (AutoCompleteTextView) view.findViewById(R.id.edtOfficeCity);
        edtOfficeContact  = (EditText) view.findViewById(R.id.edtOfficeContact);

        tvOfficeSched = (TextView) view.findViewById(R.id.tvOfficeScheduleValue);
        tvOfficeDuration = (TextView) view.findViewById(R.id.tvAppointmentDurationValue);
        tvHmo = (TextView) view.findViewById(R.id.tvHmoValue);
        tvHmoTime = (TextView) view.findViewById(R.id.tvHmoTimeValue);
        itemHmoTime = (RelativeLayout) view.findViewById(R.id.itemHmoTime);

        // private schedule
        view.findViewById(R.id.itemOfficeSched).setOnClickListener(setupOnClickListener(SCHEDULE));

        // clinic duration
        view.findViewById(R.id.itemAppointmentDuration).setOnClickListener(setupOnClickListener(DURATION));

        // clinic hmos
        view.findViewById(R.id.itemHmoList).setOnClickListener(setupOnClickListener(HMO));

        // hmo schedule
        itemHmoTime.setOnClickListener(setupOnClickListener(HMO_TIME));

        LogUtil.d("states" + TorneBexApi.getList(TorneBexApi.LIST_STATE));
        LogUtil.d("city" + mOffice.city);

        edtOfficeName.setText(mOffice.name);
        edtOfficeLocation.setText(mOffice.location);
        edtOfficeState.setText(mOffice.state);
        edtOfficeCity.setText(mOffice.city);
        edtOfficeContact.setText(mOffice.contact_number);
        tvOfficeDuration.setText(getDurationString(mOffice.time_interval));
        tvOfficeSched.setText(getScheduleString(mOffice.schedules, SchedType.PRIVATE));

        // State suggestions are filtered by the user's country code only, with no state slug.
        CityStateAdapter adapterState = new CityStateAdapter(getActivity(),
                CityStateAdapter.LIST_STATE, TorneBexApi.getList(TorneBexApi.LIST_STATE), mUserSession.user.country.code, null);
        edtOfficeState.setAdapter(adapterState);
        edtOfficeState.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a state replaces the city adapter so city suggestions follow the chosen
                // state.
                State state = (State) parent.getAdapter().getItem(position);
                mStateSlug = state.slug;
                edtOfficeCity.setAdapter(new CityStateAdapter(getActivity(),
                        CityStateAdapter.LIST_CITY, TorneBexApi.getList(TorneBexApi.LIST_CITY), mUserSession.user.country.code, mStateSlug));
            }
        });

        // The adapter receives mStateSlug as it stands when the view is built. A state picked
        // afterwards gets a new city adapter narrowed to it.
        CityStateAdapter adapterCity = new CityStateAdapter(getActivity(),
                CityStateAdapter.LIST_CITY, TorneBexApi.getList(TorneBexApi.LIST_CITY), mUserSession.user.country.code, mStateSlug);
        edtOfficeCity.setAdapter(adapterCity);

        // updateHmoViews sets the HMO text again from the list and shows or hides the HMO time
        // row.
        tvHmoTime.setText(getScheduleString(mOffice.schedules, SchedType.HMO));
        tvHmo.setText(getHmoString(mOffice.hmos.size()));
        updateHmoViews();
    }

    /**
     * The mode parameter is the row code captured for this listener, not the fragment's mode
     * field.
     */
    private View.OnClickListener setupOnClickListener (final int mode) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToFragment(mode);
            }
        };
    }

    /**
     * Each schedule screen receives only the schedules of its own type; the fragment is not placed
     * here but posted sticky for the host, which replaces the container and adds it to the back
     * stack.
     */
    private void moveToFragment(int mode) {
        Fragment fragment = null;
        switch (mode) {
            case SCHEDULE:
                fragment = OfficeScheduleFragment.newInstance(SchedType.PRIVATE, Schedule.getSchedulesByType(mOffice.schedules, SchedType.PRIVATE));
                break;
            case DURATION:
                fragment = DurationListFragment.newInstance(DurationListFragment.MODE_OFFICE_ADD, mOffice.time_interval);
                break;
            case HMO:
                // The HMO list gets true only on its first opening, or when the office had no HMOs
                // at build time.
                fragment = HmoListFragment.newInstance(mOffice.hmos, !isHmoVisited ? true : false);
                isHmoVisited = true;
                break;
            case HMO_TIME:
                fragment = OfficeScheduleFragment.newInstance(SchedType.HMO, Schedule.getSchedulesByType(mOffice.schedules, SchedType.HMO));
                break;
            default:
                break;
        }

        if (fragment != null) {
            EventBus.getDefault().postSticky(new MoveToFragmentEvent(fragment));
        }
    }

    public void updateHmoViews() {
        // With no HMOs the time row is hidden; any HMO shows the count, reveals the row and counts
        // as a visit.
        if (mOffice.hmos == null || mOffice.hmos.isEmpty()) {
            tvHmo.setText(getString(R.string.no_hmo));
            itemHmoTime.setVisibility(View.GONE);
        } else {
            tvHmo.setText(mOffice.hmos.size() + " HMOs accepted");
            itemHmoTime.setVisibility(View.VISIBLE);
            isHmoVisited = true;
        }
    }

    private void updateToolbar() {
        // Mode 0 and doctor onboarding set a title; admin onboarding hands this fragment to a
        // toolbar event; any other mode closes the activity.
        switch (mode) {
            case 0:
                EventBus.getDefault().post(new UpdateActionBarTitleEvent(getString(R.string.menu_clinics)));
                break;
            case Constants.MODE_ONBOARDING_DOCTOR:
                EventBus.getDefault().post(new UpdateActionBarTitleEvent(getString(R.string.header_add_office)));
                break;
            case Constants.MODE_ONBOARDING_ADMIN:
                EventBus.getDefault().post(new UpdateToolbarEvent(this));
                break;
            default:
                LogUtil.w("Missing mode.. Terminating activity..");
                getActivity().finish();
                break;
        }
    }

    /*  =======================================================================================================
            SCHEDULE
        ======================================================================================================= */

    public void updateOfficeSchedules(List<Schedule> schedules, SchedType type){
        // remove previous
        if (mOffice.schedules != null) {
            // Only schedules of the incoming type are removed, so the other type survives; for
            // example 2 private and 1 HMO plus a new private list of 3 gives 3 private and 1 HMO.
            for (Iterator<Schedule> iterator = mOffice.schedules.iterator(); iterator.hasNext(); ) {
                Schedule schedule = iterator.next();
                if (SchedType.of(schedule.type) == type) {
                    iterator.remove();
                }
            }
        }
        for (Schedule schedule: schedules) {
            // Each incoming schedule is stamped with the type string so later SchedType.of
            // filtering finds it.
            schedule.type = type.toString();
            mOffice.schedules.add(schedule);
        }

        if (type == SchedType.HMO) {
            tvHmoTime.setVisibility(View.VISIBLE);
            // The row text is built from the incoming list alone, which now holds every schedule
            // of this type.
            tvHmoTime.setText(getScheduleString(schedules, SchedType.HMO));
        } else {
            tvOfficeSched.setText(getScheduleString(schedules, SchedType.PRIVATE));
        }

        // Refreshes the HMO row, whose visibility depends on the HMO list and not on schedules.
        updateHmoViews();
    }

    public void updateOfficeDuration(int duration) {
        mOffice.time_interval = duration;
        tvOfficeDuration.setText(getDurationString(mOffice.time_interval));
    }

    public void updateHmo(List<String> hmoNameList){
        setOfficeHmo(hmoNameList);
        updateHmoViews();
    }

    /**
     * Replaces every HMO with one built from each name, in list order; hmos must already be a
     * list.
     */
    public void setOfficeHmo(List<String> data) {
        mOffice.hmos.clear();
        for (String name : data) {
            mOffice.hmos.add(new Hmo(name));
        }
    }

    public Office getOffice() {
        return mOffice;
    }

    /*  =======================================================================================================
            HELPER
        ======================================================================================================= */

    public String getDurationString(int interval){
        // For example 15 gives "15 " followed by DateUtil's unit for 15.
        return String.valueOf(interval) + " " + DateUtil.getUnit(interval);
    }


    public String getHmoString(int rawListCount) {
        // The count and the hmos_accepted string are joined with no separator: 3 gives "3"
        // followed by that string.
        return rawListCount == 0 ? getString(R.string.no_hmo) : String.valueOf(rawListCount) + getString(R.string.hmos_accepted);
    }

    public String getScheduleString(List<Schedule> scheduleList, SchedType type) {
        // Only a wholly empty list gives the tap-to-add text; a list with no schedule of the asked
        // type gives an empty string.
        if (scheduleList.isEmpty()) {
            return getString(R.string.tap_to_add);
        }

        // Schedules are grouped by their time text so days sharing one time share a line; HashMap
        // leaves the line order unspecified.
        Map<String, List<Schedule>> groupMap = new HashMap<>();

        for (Schedule sched : scheduleList) {
            if (SchedType.of(sched.type) != type) {
                continue;
            }

            // str_time is preferred when present; otherwise the time is built as start-end.
            String time = sched.str_time != null ? sched.str_time :
                    sched.start_time + "-" + sched.end_time;

            if (groupMap.get(time) == null) {
                groupMap.put(time, new ArrayList<Schedule>());
            }

            groupMap.get(time).add(sched);
        }

        List<String> fullString = new ArrayList<>();

        for (Map.Entry<String, List<Schedule>> entry : groupMap.entrySet()) {
            String time = entry.getKey();
            List<Schedule> list = entry.getValue();
            String days = "";

            for (Schedule sched: list) {
                try {
                    // The day may be stored as a number or as an enum name; a failed parse falls
                    // back to Day.valueOf. Two schedules on different days with the same time T
                    // give one line: both day symbols, a space, then T.
                    days += Day.of(Integer.parseInt(sched.day)).toSym(getActivity());
                } catch (NumberFormatException e) {
                    days += Day.valueOf(sched.day).toSym(getActivity());
                }
            }
            fullString.add(days + " " + time);
        }

        return TextUtils.join("\n", fullString);
    }

    /*  =======================================================================================================
            FORM
        ======================================================================================================= */

    public void menuActionDone() {
        // isValid both checks the fields and copies them into mOffice, so the office handed on
        // carries the typed values.
        if (isValid()) {
            // Onboarding modes leave saving to the host; only mode 0 sends the office to the
            // server here.
            if (mode != 0) {
                officeUpdateListener.onOfficeCompleted(mOffice);
            } else {
                saveOffice(mOffice);
            }
        }
    }

    private void saveOffice(Office office) {
        String url;

        // The update URL is used only in update mode and when the office has a non-zero id;
        // otherwise the office URL for the current user is used.
        if (mActionMode == ACTION_OFFICE_UPDATE && mOffice.id != 0) {
            url = DoctorApi.updateOffice(UserSingleton.getInstance(getActivity()).getCurrentUsername(), mOffice.id);
        } else {
            url = DoctorApi.getOffice(UserSingleton.getInstance(getActivity()).getCurrentUsername());
        }

        JsonUtil.printObjectValues(office);


        // Both add and update send the office as a JSON body with POST and the user's auth token
        // in the headers.
        JSONObject params = office.toJsonObject();

        String authToken = UserSingleton.getInstance(getActivity()).getAuthToken();
        TorneBexRequest<Office> request =
                new TorneBexRequest<Office>(
                        getActivity(),
                        Request.Method.POST,
                        url,
                        Office.class,
                        TorneBexHelper.generateHeaders(authToken),
                        params,
                        new Response.Listener<Office>() {
                            @Override
                            public void onResponse(Office response) {
                                showProgressBar(false);
                                // The event is posted sticky here and again by the host's
                                // onOfficeUpdated, which then pops the stack and finishes the
                                // activity.
                                EventBus.getDefault().postSticky(new UpdateUserOfficeEvent());
                                officeUpdateListener.onOfficeUpdated();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On failure the menu returns to Save and the form stays open, so
                                // the user can retry.
                                showProgressBar(false);
                                Toaster.show(getActivity(), "Error office request", Toast.LENGTH_SHORT);
                            }
                        });

        // The spinner is shown before the request is queued, and each listener hides it again.
        showProgressBar(true);
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    private boolean isValid() {
        int errorCtr = 0;

        if (edtOfficeName.getText().toString().isEmpty()) {
            errorCtr++;
            edtOfficeName.setError(getString(R.string.error_general_required));
        } else {
            mOffice.name = edtOfficeName.getText().toString();
        }
        if (edtOfficeLocation.getText().toString().isEmpty()) {
            errorCtr++;
            edtOfficeLocation.setError(getString(R.string.error_general_required));
        } else {
            mOffice.location = edtOfficeLocation.getText().toString();
        }
        if (edtOfficeState.getText().toString().isEmpty()) {
            errorCtr++;
            edtOfficeState.setError(getString(R.string.error_general_required));
        } else {
            mOffice.state = edtOfficeState.getText().toString();
        }
        if (edtOfficeCity.getText().toString().isEmpty()) {
            errorCtr++;
            edtOfficeCity.setError(getString(R.string.error_general_required));
        } else {
            mOffice.city = edtOfficeCity.getText().toString();
        }
        if (edtOfficeContact.getText().toString().isEmpty()) {
            errorCtr++;
            edtOfficeContact.setError(getString(R.string.error_general_required));
        } else {
            mOffice.contact_number = edtOfficeContact.getText().toString();
        }

        JsonUtil.printObjectValues(mOffice);
        return errorCtr == 0;
    }

    @Override
    public void onStart() {
        super.onStart();
        // In mode 301 only an OnboardingAdminSetupActivity host has the action button to show.
        if (mode == Constants.MODE_ONBOARDING_ADMIN && isAdded() && getActivity() instanceof OnboardingAdminSetupActivity) {
            ((OnboardingAdminSetupActivity) getActivity()).showActionButton(true);
        }
    }

    /*  =======================================================================================================
            MENU
        ======================================================================================================= */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first leaves only this fragment's next menu, not items the host inflated.
        menu.clear();
        inflater.inflate(R.menu.next, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // True here since onCreateView calls setHasOptionsMenu(true); the items found are cached
        // for showProgressBar.
        if (hasOptionsMenu()) {
            menuItemNext = menu.findItem(R.id.action_next);
            menuItemLoading = menu.findItem(R.id.action_progressBar);

            menuItemNext.setEnabled(true);
            // The next item is labelled Save and enabled on every menu preparation.
            menuItemNext.setTitle(getString(R.string.save));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home arrow behaves like the back button and pops the child screen
                // or closes the activity.
                getActivity().onBackPressed();
                break;

            case R.id.action_next:
                menuActionDone();
                break;
        }
        // Super's result is returned even for handled items.
        return super.onOptionsItemSelected(item);
    }

    public void showProgressBar(boolean isShow) {
        // Relies on onPrepareOptionsMenu having cached both menu items.
        if (hasOptionsMenu()) {
            menuItemNext.setVisible(!isShow);
            menuItemLoading.setVisible(isShow);
        }
    }

    /**
     * The host activity must implement this; onAttach enforces it.
     */
    public interface OfficeUpdateListener {
        public void onOfficeUpdated();
        public void onOfficeCompleted(Office office);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails at attach time, with its class name in the
            // message.
            officeUpdateListener = (OfficeUpdateListener) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException(getActivity().getClass().getSimpleName() + " must implement office listener", e);
        }
    }
}

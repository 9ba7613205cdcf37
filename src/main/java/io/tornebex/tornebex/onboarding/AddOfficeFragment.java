/*
 * A form screen for creating or editing one clinic office, held in mOffice. Text fields cover
 * name, location and contact. Tappable rows post MoveToFragmentEvent to open the schedule,
 * duration and HMO pickers, and the public update methods write picked values back into mOffice
 * and its labels. While an office is being added, each change is also saved as a draft in
 * ObscuredSharedPreferences and reloaded the next time the form opens empty. Editing an existing
 * office skips the draft. On Next, the mode decides whether the office goes to the next onboarding
 * page or is POSTed to the server with Volley, after which the cached office list is updated.
 */
package io.tornebex.tornebex.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.bus.UpdateToolbarEvent;
import io.tornebex.tornebex.main.common.DurationListFragment;
import io.tornebex.tornebex.main.common.HmoListFragment;
import io.tornebex.tornebex.main.office.OfficeScheduleFragment;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.Day;
import io.tornebex.tornebex.objects.Hmo;
import io.tornebex.tornebex.objects.Office;
import io.tornebex.tornebex.objects.SchedType;
import io.tornebex.tornebex.objects.Schedule;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.onboarding.admin.OnboardingAdminSetupActivity;
import io.tornebex.tornebex.utils.Constants;
import io.tornebex.tornebex.utils.DateUtil;
import io.tornebex.tornebex.utils.JsonUtil;
import io.tornebex.tornebex.utils.LogUtil;
import io.tornebex.tornebex.utils.ObscuredSharedPreferences;
import io.tornebex.tornebex.utils.Toaster;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AddOfficeFragment extends Fragment {

    /**
     * Name of the preferences file that holds the unsaved new-office draft; actionDone and the add
     * response both clear it.
     */
    public static final String PREFS_NAME = "OfficeFragmentPrefsFile";

    /**
     * Keys inside the draft file; text fields, the HMO name list and the schedule list are each
     * stored under their own key.
     */
    static final String TAG_OFFICE_NAME = "officeNameVal";
    static final String TAG_OFFICE_LOCATION = "officeLocationVal";
    static final String TAG_OFFICE_CONTACT = "OfficeContactVal";
    static final String TAG_HMO_TIME = "hmoTimeVal";
    static final String TAG_HMO = "hmoVal";
    static final String TAG_SCHEDULES = "schedulesValue";
    static final String TAG_SCHEDULE = "scheduleValue";
    static final String TAG_DURATION = "durationVal";

    /**
     * Values of mActionMode. Every assignment uses one of these two constants, so the ==
     * comparisons below compare the same references.
     */
    public static final String ACTION_OFFICE_ADD = "office-add";
    public static final String ACTION_OFFICE_UPDATE = "office-update";
    public static final String OFFICE_SELECTED = "selectedOffices";
    /**
     * One of the Constants.MODE_* values from the arguments; it picks the title, the menu and
     * where actionDone sends the office.
     */
    private int mode;
    private MenuItem menuItemNext;
    private MenuItem menuItemLoading;
    /**
     * The office being built or edited. It is read at click time by the row listeners and changed
     * by the update methods.
     */
    public Office mOffice;

    private EditText edtOfficeName;
    private TextView tvOfficeSched;
    private TextView tvHmoTime;
    private EditText edtOfficeLocation;
    private EditText edtOfficeContact;
    private TextView tvHmo;
    private TextView tvOfficeDuration;
    private RelativeLayout itemHmoTime;

    private UserSession userSession;
    /**
     * ACTION_OFFICE_UPDATE also turns every draft save into a no-op, so it is set when an edited
     * office is opened and again once a new office has been handed on or saved.
     */
    private String mActionMode;
    private View rootView;
    private User userAdminDoctor;

    public AddOfficeFragment() {
    }

    /**
     * Passing an office makes onCreateView open it in update mode. The caller's bundle is changed
     * and becomes the fragment's arguments.
     */
    public static AddOfficeFragment newInstance(Bundle bdl,
                                                Office selectedOffice,
                                                int mode) {
        bdl.putInt("mode", mode);
        bdl.putParcelable(OFFICE_SELECTED, selectedOffice);
        return newInstance(bdl, mode);
    }

    /**
     * Besides mode, onCreateView reads "user_session" and "user-admin-doctor" from the same
     * bundle, so callers put them in before this call.
     */
    public static AddOfficeFragment newInstance(Bundle bdl,
                                                int mode) {
        AddOfficeFragment frag = new AddOfficeFragment();
        bdl.putInt("mode", mode);
        frag.setArguments(bdl);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_office, container,
                false);
        hideKeyboard();

        // Reading mode first matters, because the switch and the menu callbacks depend on it. An
        // unknown value finishes the host activity.
        mode = getArguments().getInt("mode");
        userSession = getArguments().getParcelable("user_session");
        userAdminDoctor = getArguments().getParcelable("user-admin-doctor");

        System.out.println(userAdminDoctor);

        switch (mode) {
            case Constants.MODE_DEFAULT:
                EventBus.getDefault().post(new UpdateActionBarTitleEvent(
                        getString(R.string.menu_clinics)
                ));
                break;
            case Constants.MODE_ONBOARDING_DOCTOR:
                EventBus.getDefault().post(new UpdateActionBarTitleEvent(
                        getString(R.string.header_add_office)
                ));
                break;
            case Constants.MODE_ONBOARDING_ADMIN:
                // Admin onboarding hands the fragment itself to the toolbar event instead of
                // posting a title string.
                EventBus.getDefault().post(new UpdateToolbarEvent(this));
                break;
            default:
                LogUtil.w("Missing mode.. Terminating activity..");
                getActivity().finish();
                break;
        }

        // Whether an office was passed decides add or update; everything later keys off
        // mActionMode.
        if (getArguments().getParcelable(OFFICE_SELECTED) != null) {
            mOffice = getArguments().getParcelable(OFFICE_SELECTED);
            mActionMode = ACTION_OFFICE_UPDATE;
        } else {
            // A new office starts with empty, non-null lists, so setOfficeHmo, the draft loader
            // and isValid's size check can use them directly.
            mOffice = new Office();
            mOffice.schedules = new ArrayList<>();
            mOffice.hmos = new ArrayList<>();
            mActionMode = ACTION_OFFICE_ADD;
        }

        setHasOptionsMenu(true);
        // initViews must run after mOffice is set, because it copies the office's values into the
        // views.
        initViews(rootView);

        // The draft fills only a new-office form. It runs after initViews because it writes into
        // the views that initViews looked up.
        if (getArguments().getParcelable(OFFICE_SELECTED) == null) {
            loadSavedData();
        }

        return rootView;
    }

    /**
     * Looks up the views, shows the current values of mOffice and wires each row to open its
     * picker. The listeners read mOffice when tapped, so they see later updates.
     */
    public void initViews(View rootView) {
        edtOfficeName = (EditText) rootView.findViewById(R.id.edtOfficeName);
        edtOfficeLocation = (EditText) rootView.findViewById(R.id.edtOfficeLocation);
        edtOfficeContact = (EditText) rootView.findViewById(R.id.edtOfficeContact);
        tvOfficeSched = (TextView) rootView.findViewById(R.id.tvOfficeScheduleValue);
        tvOfficeDuration = (TextView) rootView.findViewById(R.id.tvAppointmentDurationValue);
        tvHmo = (TextView) rootView.findViewById(R.id.tvHmoValue);
        tvHmoTime = (TextView) rootView.findViewById(R.id.tvHmoTimeValue);
        itemHmoTime = (RelativeLayout) rootView.findViewById(R.id.itemHmoTime);

        if (mOffice.name != null) {
            edtOfficeName.setText(mOffice.name);
        }
        if (mOffice.location != null) {
            edtOfficeLocation.setText(mOffice.location);
        }
        if (mOffice.contact_number != null) {
            edtOfficeContact.setText(mOffice.contact_number);
        }
        // A zero interval means none was chosen. The default is stored but the label stays as laid
        // out, so isValid's non-zero check passes.
        if (mOffice.time_interval != 0) {
            tvOfficeDuration.setText(String.valueOf(mOffice.time_interval) + " " +
                    DateUtil.getUnit(mOffice.time_interval));
        } else {
            mOffice.time_interval = Office.DEFAULT_INTERVAL;
        }

        // The HMO schedule row is shown only while at least one HMO is accepted; otherwise it is
        // hidden.
        if (mOffice.hmos != null && mOffice.hmos.size() != 0) {
            tvHmo.setText(mOffice.hmos.size() + " HMOs accepted");
            itemHmoTime.setVisibility(View.VISIBLE);
            if (mOffice.schedules != null) {
                tvHmoTime.setText(getSchedValue((ArrayList) mOffice.schedules, SchedType.HMO));
            }
        } else {
            tvHmo.setText(getString(R.string.no_hmo));
            itemHmoTime.setVisibility(View.GONE);
        }

        if (mOffice.schedules != null) {
            tvOfficeSched.setText(getSchedValue((ArrayList) mOffice.schedules, SchedType.PRIVATE));
        }


        RelativeLayout itemOfficeSched = (RelativeLayout) rootView
                .findViewById(R.id.itemOfficeSched);
        // Passes only the PRIVATE schedules to the picker. The HMO row below does the same for HMO
        // schedules, so each picker sees just its own type.
        itemOfficeSched.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new MoveToFragmentEvent(
                        OfficeScheduleFragment.newInstance(SchedType.PRIVATE, (ArrayList) Schedule
                                .getSchedulesByType(mOffice.schedules, SchedType.PRIVATE))
                ));
            }
        });


        RelativeLayout itemDuration = (RelativeLayout) rootView
                .findViewById(R.id.itemAppointmentDuration);
        itemDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new MoveToFragmentEvent(
                        DurationListFragment.newInstance(DurationListFragment.MODE_OFFICE_ADD, mOffice.time_interval)
                ));
            }
        });


        RelativeLayout itemHmoList = (RelativeLayout) rootView
                .findViewById(R.id.itemHmoList);
        // The picker gets the current Hmo list with true as its second argument.
        itemHmoList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new MoveToFragmentEvent(
                        HmoListFragment.newInstance(mOffice.hmos, true)));
            }
        });

        itemHmoTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new MoveToFragmentEvent(
                        OfficeScheduleFragment.newInstance(SchedType.HMO, (ArrayList) Schedule
                                .getSchedulesByType(mOffice.schedules, SchedType.HMO))
                ));
            }
        });
    }

    /**
     * Names are returned in list order, one for each Hmo.
     */
    public ArrayList<String> getHmoNames() {
        ArrayList<String> hmoNames = new ArrayList<>();
        for (Hmo hmo : mOffice.hmos) {
            hmoNames.add(hmo.name);
        }
        return hmoNames;
    }

    /**
     * Replaces the accepted HMOs wholesale, in the given order. It expects mOffice.hmos to be
     * non-null, which onCreateView sets up for a new office.
     */
    public void setOfficeHmo(ArrayList<String> data) {
        mOffice.hmos.clear();
        for (String name : data) {
            mOffice.hmos.add(new Hmo(name));
        }
    }

    /**
     * Rebuilds an unsaved new office from the draft file and fills the labels and fields. Keys
     * that are missing leave the defaults from initViews in place, except name, location and
     * contact, which are always overwritten and may become null.
     */
    private void loadSavedData() {
        LogUtil.d("load saved data!");
        ObscuredSharedPreferences prefs = ObscuredSharedPreferences
                .getPrefs(getActivity(), PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // HMOs are stored as a JSON array of names and rebuilt into Hmo objects added to the
            // list.
            if (prefs.getString(TAG_HMO, null) != null) {
                ArrayList<String> hmoNames = retrieveHmos(prefs,TAG_HMO);
                if (hmoNames != null) {
                    for (String hmoName : hmoNames) {
                        mOffice.hmos.add(new Hmo(hmoName));
                    }
                    tvHmo.setText(mOffice.hmos.size() + " accepted hmos");
                    // initViews hid the HMO time row while the list was still empty.
                    if (mOffice.hmos.size() != 0) {
                        itemHmoTime.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The stored list holds both schedule types. It replaces mOffice.schedules as a whole,
            // and each label is rebuilt by filtering on type.
            if (prefs.getString(TAG_SCHEDULES, null) != null) {
                ArrayList<Schedule> scheds = retrieveScheds(prefs, TAG_SCHEDULES);
                System.out.println(scheds);
                scheds = retrieveScheds(prefs, TAG_SCHEDULES);
                if (scheds != null) {
                    mOffice.schedules = scheds;
                    tvOfficeSched.setText(getSchedValue(scheds, SchedType.PRIVATE));

                    String strHmoTime = getSchedValue(scheds, SchedType.HMO);
                    // An empty string means no HMO schedules were saved, so the label keeps its
                    // current text.
                    if (strHmoTime.length() != 0) {
                        tvHmoTime.setText(strHmoTime);
                    }
                }
            }

            // Zero is the default returned when no duration was saved, so the interval set by
            // initViews is kept in that case.
            if (prefs.getInt(TAG_DURATION, 0) != 0) {
                mOffice.time_interval = prefs.getInt(TAG_DURATION,  0);
            }
            mOffice.name = prefs.getString(TAG_OFFICE_NAME, null);
            mOffice.location = prefs.getString(TAG_OFFICE_LOCATION, null);
            mOffice.contact_number = prefs.getString(TAG_OFFICE_CONTACT, null);

            if (mOffice.time_interval != 0) {
                // An interval of 1 shows "1 hour"; any other value, for example 30, shows "30
                // mins".
                String s = mOffice.time_interval == 1 ? "hour" : "mins";
                tvOfficeDuration.setText(String.valueOf(mOffice.time_interval) + " " + s);
            }

            if (mOffice.name != null) {
                edtOfficeName.setText(mOffice.name);
            }
            if (mOffice.location != null) {
                edtOfficeLocation.setText(mOffice.location);
            }
            if (mOffice.contact_number != null) {
                edtOfficeContact.setText(mOffice.contact_number);
            }
        }
    }

    /**
     * SOFT_INPUT_STATE_ALWAYS_HIDDEN keeps the soft keyboard closed when the form opens.
     */
    public void hideKeyboard() {
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Saves the typed text on every pause so that it survives leaving the form. In update mode
     * saveToPref ignores these writes.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveToPref(TAG_OFFICE_NAME, edtOfficeName.getText().toString());
        saveToPref(TAG_OFFICE_LOCATION, edtOfficeLocation.getText().toString());
        saveToPref(TAG_OFFICE_CONTACT, edtOfficeContact.getText().toString());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing the menu drops items added by the activity or by earlier fragments. In admin
        // onboarding no Next item is shown, and the activity's action button is used instead, as
        // in onStart and onHiddenChanged.
        menu.clear();
        if (mode != Constants.MODE_ONBOARDING_ADMIN) {
            inflater.inflate(R.menu.next, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mode != Constants.MODE_ONBOARDING_ADMIN) {
            menuItemNext = menu.findItem(R.id.action_next);
            menuItemLoading = menu.findItem(R.id.action_progressBar);
            menuItemNext.setEnabled(true);
            if (mode == 2) {
                menuItemNext.setTitle(getString(R.string.next));
            } else {
                menuItemNext.setTitle(getString(R.string.finish));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.action_next:
                if (isValid()) {
                    LogUtil.d("valid");
                    actionDone();
                } else {
                    LogUtil.d("invalid");
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Name and location must be non-empty and the interval non-zero. At least one schedule of
     * either type is needed, so an office with only HMO schedules passes. Contact and HMOs are
     * optional.
     */
    private boolean isValid() {
        JsonUtil.printObjectValues(mOffice);

        return !"".equals(edtOfficeName.getText().toString()) &&
                !"".equals(edtOfficeLocation.getText().toString()) &&
                mOffice.time_interval != 0 &&
                mOffice.schedules.size() != 0;
    }

    /**
     * Copies the text fields into mOffice first, so every branch below carries the latest input.
     */
    public void actionDone() {
        mOffice.name = edtOfficeName.getText().toString();
        mOffice.location = edtOfficeLocation.getText().toString();
        mOffice.contact_number = edtOfficeContact.getText().toString();

        // Admin onboarding sends nothing to the server here. The office, the session bundle and
        // the admin doctor all go to the next page.
        if (mode == Constants.MODE_ONBOARDING_ADMIN) {
            Bundle bdl = TorneBexHelper.createBundle(userSession);
            bdl.putParcelable("office", mOffice);
            bdl.putParcelable("user-admin-doctor", userAdminDoctor);
            EventBus.getDefault().post(new MoveToFragmentEvent(
                    OnboardingAdminPassDoctor.newInstance(bdl)
            ));
            // The office goes on with the next page, so its draft must not fill the next
            // new-office form: it is cleared, and onPause no longer writes it, as after an add.
            mActionMode = ACTION_OFFICE_UPDATE;
            ObscuredSharedPreferences.getPrefs(getActivity(), PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();

        } else if (mode == Constants.MODE_ONBOARDING_DOCTOR) {
            LogUtil.d("finish office");

            UserSession session = getArguments().getParcelable(
                    "user_session"
            );

            JsonUtil.printObjectValues(session);
            Bundle bdl = TorneBexHelper.createBundle(getArguments()
                    .getParcelable("user_session"));
            bdl.putParcelable("office", mOffice);

            EventBus.getDefault().post(new MoveToFragmentEvent(
                    OnboardingAddAdminFragment.newInstance(bdl, true)
            ));
        } else {
            addOffice(mOffice);
        }
    }

    /**
     * Updating posts to the office's id URL and adding posts to the user's office URL. Both use
     * POST with the office as a JSON body and the auth token in the headers.
     */
    private void addOffice(Office office) {
        String url;

        if (mActionMode == ACTION_OFFICE_UPDATE) {
            url = DoctorApi.updateOffice(UserSingleton.getInstance(getActivity())
                    .getUsername(), mOffice.id);
        } else {
            url = DoctorApi.getOffice(UserSingleton.getInstance(getActivity())
                    .getUsername());
        }

        JSONObject params = office.toJsonObject();
        String authToken = UserSingleton.getInstance(getActivity())
                .getAuthToken();
        TorneBexRequest<Office> request = new TorneBexRequest<Office>(
                getActivity(),
                Request.Method.POST,
                url,
                Office.class,
                TorneBexHelper.generateHeaders(authToken),
                params,
                new Response.Listener<Office>() {
                    @Override
                    public void onResponse(Office response) {
                        System.out.println(response);
                        JsonUtil.printObjectValues(response);
                        // A null response is ignored, so the form stays open.
                        if (response != null) {
                            UserSingleton hdSession = UserSingleton
                                    .getInstance(getActivity());
                            List<Office> officeList = hdSession.getTmpOfficeList();
                            // Looks up the returned id among the temporary office list to tell a
                            // new office from one already cached.
                            Office newOffice = Office
                                    .findOffice(officeList, response.id);

                            // An office added for the first time is appended to the session's
                            // office list. Any other case updates the cached office in place with
                            // the response fields.
                            if (newOffice == null && mActionMode == ACTION_OFFICE_ADD) {
                                LogUtil.d("add office");
                                hdSession.getUserSession().officeList.add(response);
                            } else {
                                LogUtil.d("update office");
                                newOffice.updateOffice(response);
                                JsonUtil.printObjectValues(newOffice);
                            }

                            // Nothing more to do on a screen the user has already left.
                            if (getActivity() == null) {
                                return;
                            }
                            // The office now exists, so its draft must not fill the next
                            // new-office form: it is cleared, and onPause no longer writes it as
                            // the form closes.
                            if (mActionMode == ACTION_OFFICE_ADD) {
                                mActionMode = ACTION_OFFICE_UPDATE;
                                ObscuredSharedPreferences.getPrefs(getActivity(), PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
                            }
                            // Closes the form once the office is saved.
                            getActivity().onBackPressed();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only a toast appears. mActionMode and the draft are unchanged, so the
                // user can correct the input and submit again.
                Toaster.show(getActivity(), "Error office request",
                        Toast.LENGTH_SHORT);
            }
        }
        );

        RequestQueueSingleton.getInstance(getActivity())
                .addToRequestQueue(request);
    }

    /**
     * Replaces every schedule of the given type and leaves the other type untouched; any mode
     * other than HMO is treated as PRIVATE. Incoming days are already Day.getValue strings.
     */
    public void updateOfficeSched(ArrayList<Schedule> schedules, SchedType mode) {
        // Iterator.remove is used so that entries can be dropped during the loop without a
        // ConcurrentModificationException.
        LogUtil.d("update office sched");
        if (mode == SchedType.HMO) {
            if (mOffice.schedules != null) {
                Iterator<Schedule> it = mOffice.schedules.iterator();
                while (it.hasNext()) {
                    Schedule schedule = it.next();
                    if (SchedType.of(schedule.type) == SchedType.HMO) {
                        it.remove();
                    }
                }
            }

            for(Schedule schedule : schedules) {
                // Incoming schedules are retagged HMO, so they match the type filter used by
                // getSchedValue and the row listeners.
                schedule.type = SchedType.HMO.toString();
                mOffice.schedules.add(schedule);
            }

            // The whole list, both types, goes into the draft, which is what loadSavedData expects
            // to read back.
            saveSchedToPref(TAG_SCHEDULES, mOffice.schedules);
            // The label is built from the incoming list alone, which after the replacement equals
            // all HMO schedules.
            final String schedStr = getSchedValue(schedules, SchedType.HMO);
            // Handler() binds to the calling thread's looper. The view change runs as a later
            // message on it rather than inside this call.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    itemHmoTime.setVisibility(View.VISIBLE);
                    tvHmoTime.setText(schedStr);
                }
            });
        } else {
            if (mOffice.schedules != null) {
                Iterator<Schedule> it = mOffice.schedules.iterator();
                while (it.hasNext()) {
                    Schedule schedule = it.next();
                    if (SchedType.of(schedule.type) == SchedType.PRIVATE) {
                        it.remove();
                    }
                }
            }

            for(Schedule schedule : schedules) {
                // Same replace-by-type steps as the HMO branch, for PRIVATE schedules. The PRIVATE
                // label has no row to show or hide.
                schedule.type = SchedType.PRIVATE.toString();
                mOffice.schedules.add(schedule);
            }

            saveSchedToPref(TAG_SCHEDULES, mOffice.schedules);
            final String schedStr = getSchedValue(schedules, SchedType.PRIVATE);
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    tvOfficeSched.setText(schedStr);
                }
            });
        }
    }

    /**
     * The interval is stored at once. The label and the draft write run in a message posted to the
     * current looper.
     */
    public void updateOfficeDuration(int duration) {
        mOffice.time_interval = duration;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                tvOfficeDuration.setText(String.valueOf(mOffice.time_interval) + " " +
                        DateUtil.getUnit(mOffice.time_interval));

                saveToPref(TAG_DURATION, mOffice.time_interval);
            }
        });
    }

    /**
     * Groups schedules of one type by their time text, using str_time when set and otherwise
     * "start-end". Each group yields one line of day symbols followed by the time, and the lines
     * are joined with newlines. For example, PRIVATE entries with days "1" and "3", both with
     * str_time "9-12", give a single line of two day symbols then " 9-12". HashMap order means the
     * line order is not fixed, and an empty result means no schedule of that type.
     */
    private String getSchedValue (ArrayList<Schedule> schedules, SchedType schedType) {
        // Group schedules of the given type by their time range
        Map<String, List<Schedule>> map = new HashMap<>();
        for (Schedule schedule : schedules) {
            if (SchedType.of(schedule.type) == schedType) {
                String key;
                if (schedule.str_time != null) {
                    key = schedule.str_time;
                } else {
                    key = schedule.start_time + "-" + schedule.end_time;
                }
                if (map.get(key) == null) {
                    map.put(key, new ArrayList<Schedule>());
                }
                map.get(key).add(schedule);
            }
        }

        ArrayList<String> scheduleString = new ArrayList<>();
        for (Map.Entry<String, List<Schedule>> entry : map.entrySet()) {
            String key = entry.getKey();
            List<Schedule> value = entry.getValue();
            String days = "";
            for (Schedule schedDay : value) {
                // A day is parsed first as a number for Day.of. When parsing fails, the string is
                // taken as a Day constant name for Day.valueOf.
                try {
                    days += Day.of(Integer.parseInt(schedDay.day))
                            .toSym(getActivity());
                    LogUtil.d("int day" + schedDay.day);
                }
                catch (NumberFormatException e){
                    days += Day.valueOf(schedDay.day)
                            .toSym(getActivity());
                    LogUtil.d("str day" + schedDay.day);
                }
            }
            scheduleString.add(days + " " + key);
        }

        return TextUtils.join("\n", scheduleString);
    }

    private void saveToPref (String key, String value) {
        // Here and in the save helpers below: the draft is only for a new office, and an edited
        // office is never read back from it.
        if (mActionMode == ACTION_OFFICE_UPDATE) {
            return;
        }
        ObscuredSharedPreferences prefs = ObscuredSharedPreferences
                .getPrefs(getActivity(), PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(key, value).commit();
    }

    private void saveToPref (String key, int value) {
        if (mActionMode == ACTION_OFFICE_UPDATE) {
            return;
        }
        ObscuredSharedPreferences prefs = ObscuredSharedPreferences
                .getPrefs(getActivity(), PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(key, value).commit();
    }

    /**
     * Gson writes the list as a JSON array of Schedule objects, and retrieveScheds reads it back.
     */
    private void saveSchedToPref(String key, List<Schedule> schedules) {
        if (mActionMode == ACTION_OFFICE_UPDATE) {
            return;
        }
        ObscuredSharedPreferences prefs = ObscuredSharedPreferences
                .getPrefs(getActivity(), PREFS_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String value = gson.toJson(schedules);
        LogUtil.d("save json");
        prefs.edit().putString(key, value).commit();
    }

    private void saveHmoToPref(String key, ArrayList<String> hmos) {
        if (mActionMode == ACTION_OFFICE_UPDATE) {
            return;
        }
        ObscuredSharedPreferences prefs = ObscuredSharedPreferences
                .getPrefs(getActivity(), PREFS_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String value = gson.toJson(hmos);
        LogUtil.d("save json");
        prefs.edit().putString(key, value).commit();
    }

    private ArrayList<Schedule> retrieveScheds(ObscuredSharedPreferences prefs, String key){
        Gson gson = new Gson();
        // An empty default makes Gson return null. Callers check the key first and also test for
        // null.
        String json = prefs.getString(key, "");
        // Gson builds an ArrayList for a List type, so the declared ArrayList return type holds.
        Type listType = new TypeToken<List<Schedule>>(){}.getType();
        return gson.fromJson(json, listType);
    }

    private ArrayList<String> retrieveHmos(ObscuredSharedPreferences prefs, String key){
        Gson gson = new Gson();
        String json = prefs.getString(key, "");
        Type listType = new TypeToken<ArrayList<String>>(){}.getType();
        return gson.fromJson(json, listType);
    }

    /**
     * Runs on a later looper message. It replaces the HMO list and updates the label, the row and
     * the draft together. An empty list shows no_hmo and hides the HMO time row, but the HMO
     * schedules in mOffice are kept.
     */
    public void updateHmo(final ArrayList<String> hmoNameList) {
        System.out.println(hmoNameList);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                setOfficeHmo(hmoNameList);
                if (hmoNameList != null && hmoNameList.size() != 0) {
                    tvHmo.setText(hmoNameList.size() + " HMOs accepted");
                    itemHmoTime.setVisibility(View.VISIBLE);
                } else {
                    tvHmo.setText(getString(R.string.no_hmo));
                    itemHmoTime.setVisibility(View.GONE);
                }
                saveHmoToPref(TAG_HMO, hmoNameList);
            }
        });
    }

    /**
     * In admin onboarding, each time the fragment is shown again it asks the host to show its
     * action button. This assumes the host is OnboardingAdminSetupActivity in that mode.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtil.w("FRAGMENT ON HIDDED" + hidden);
        if (!hidden && mode == Constants.MODE_ONBOARDING_ADMIN) {
            LogUtil.d("show actionDone");
            ((OnboardingAdminSetupActivity) getActivity()).showActionButton(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mode == Constants.MODE_ONBOARDING_ADMIN) {
            LogUtil.d("show actionDone");
            // isAdded guards the cast and the call, so they only run while the fragment is
            // attached to an activity.
            if (isAdded())
                ((OnboardingAdminSetupActivity) getActivity()).showActionButton(true);
        }
    }
}

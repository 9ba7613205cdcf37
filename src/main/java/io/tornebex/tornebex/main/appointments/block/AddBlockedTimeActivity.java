/*
 * Hosts the block-time flow. It starts with AddBlockedTimeFragment, may swap in
 * PickBlockedTimeFragment, and receives the chosen start and end times from either one through
 * their listener interfaces. prepareBlockSchedule first sends the range to the block-schedule URL
 * and reads back the appointments it would collide with. If there are any, the user confirms and
 * enters a reason in CancelReasonFragment before executeBlockSchedule posts the block; otherwise
 * the block is posted at once with no reason. The mode value passed along every step picks which
 * fragment shows the progress indicator.
 */
package io.tornebex.tornebex.main.appointments.block;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.WindowManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseActivity;
import io.tornebex.tornebex.bus.ToggleAppointmentEvent;
import io.tornebex.tornebex.bus.UpdateAppointmentListEvent;
import io.tornebex.tornebex.bus.UpdateAppointmentSummaryEvent;
import io.tornebex.tornebex.dialogs.ConfirmDialogFragment;
import io.tornebex.tornebex.dialogs.ErrorDialogFragment;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.AppointmentList;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.DateUtil;
import io.tornebex.tornebex.utils.JsonUtil;
import io.tornebex.tornebex.utils.LogUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AddBlockedTimeActivity extends BaseActivity
        implements AddBlockedTimeFragment.OnSetBlockTimeListener, PickBlockedTimeFragment.OnSetBlockTimeListener {

    private static final String FRAGMENT_TAG = "block-time-fragment";
    private AddBlockedTimeFragment addBlockTimeFragment;
    private PickBlockedTimeFragment pickBlockTimeFragment;
    public boolean showProgressBar = false;

    private UserSingleton hdSession;
    private String mUsername;

    /**
     * Mode values route progress updates: MODE_DEFAULT goes to the preset-choice fragment and
     * MODE_PICK to the date-picker fragment.
     */
    private static final int MODE_DEFAULT = 1;
    private static final int MODE_PICK = 2;

    // UI References
    private MenuItem menuItemLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_container);
        getSupportActionBar().setTitle(getString(R.string.header_block_time));
        UserSession userSession = getIntent().getParcelableExtra("user_session");
        // Username used to build both block-schedule URLs.
        mUsername = getIntent().getStringExtra("intent_user");
        hdSession = UserSingleton.getInstance(this);

        Bundle bundle = new Bundle();
        bundle.putParcelable("user_session", userSession);

        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Only a fresh start adds the first fragment. After recreation addBlockTimeFragment stays
        // null, so setShowProgressBar skips it.
        if(savedInstanceState == null) {
            addBlockTimeFragment = AddBlockedTimeFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, addBlockTimeFragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * Each replacement goes on the back stack, so Back returns to the previous step.
     */
    public void replaceFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onSetBlockedTime(Date startTime, Date endTime) {
        // Preset ranges and picked ranges go through the same conflict check; only the mode
        // differs.
        prepareBlockSchedule(startTime, endTime, MODE_DEFAULT);
    }

    @Override
    public void onSelectPickDate() {
        pickBlockTimeFragment = PickBlockedTimeFragment.newInstance();
        replaceFragment(pickBlockTimeFragment);
    }

    @Override
    public void onPickBlockTime(Date startTime, Date endTime) {
        prepareBlockSchedule(startTime, endTime, MODE_PICK);
    }


    public void prepareBlockSchedule(final Date startTime, final Date endTime, final int mode) {

        final String url = DoctorApi.blockSchedule(mUsername);

        final JSONObject params = new JSONObject();

        try {
            // Both ends are formatted with a numeric zone offset, so a time shown as 14:00:00 at
            // UTC+8 ends in 14:00:00+0800.
            params.put("start_time", DateUtil.convertDateToFormat(startTime, "yyyy-MM-dd HH:mm:ssZ"));
            params.put("end_time", DateUtil.convertDateToFormat(endTime, "yyyy-MM-dd HH:mm:ssZ"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The reply is read as an AppointmentList whose entries are counted as conflicts. The same
        // params object is later reused for the actual block.
        TorneBexRequest request = new TorneBexRequest<>(this, url, AppointmentList.class,
                TorneBexHelper.generateHeaders(hdSession.getAuthToken()), params, new Response.Listener<AppointmentList>() {

            @Override
            public void onResponse(final AppointmentList response) {
                JsonUtil.printObjectValues(response);

                // A null response neither hides the indicator nor sends the block.
                if (response != null) {
                    if (!response.appointments.isEmpty()) {

                        ConfirmDialogFragment confirmDialog = createConflictDialog(response.appointments.size());

                        confirmDialog.setCallBack(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming does not block at once; it first asks for a reason.
                                addNote(params, mode);
                            }
                        });

                        confirmDialog.setCancelCallback(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Cancelling ends the flow for now and restores the menu button.
                                setShowProgressBar(mode, false);
                            }
                        });

                        confirmDialog.show(getSupportFragmentManager(), "block-confirm");
                    } else {
                        // With no conflicts the block is posted without a reason, and
                        // executeBlockSchedule turns the indicator back on.
                        setShowProgressBar(mode, false);
                        executeBlockSchedule(params, null, mode);
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println(error);
                setShowProgressBar(mode, false);
            }
        });
        // Shown before queuing so it is visible while the conflict check runs.
        setShowProgressBar(mode, true);
        RequestQueueSingleton.getInstance(this).addToRequestQueue(request);

    }

    /**
     * Does nothing when the fragment for the given mode has not been created here.
     */
    public void setShowProgressBar(int mode, boolean show) {
        LogUtil.d("show progress " + mode + show);
        if (mode == MODE_PICK) {
            if (pickBlockTimeFragment != null) {
                pickBlockTimeFragment.showProgressBar(show);
                LogUtil.d("show pickblocktime " + show);
            }
        } else {
            if (addBlockTimeFragment != null) {
                addBlockTimeFragment.showProgressBar(show);
                LogUtil.d("show addBLockTime " + show);
            }
        }
    }

    /**
     * Opens the reason screen on the back stack; the entered reason is handed to
     * executeBlockSchedule together with the same params and mode.
     */
    public void addNote(final JSONObject params, final int mode) {
        CancelReasonFragment frag = CancelReasonFragment.newInstance();

        frag.setCancelReasonListener(new CancelReasonFragment.OnSetCancelReasonListener() {

            @Override
            public void onSetCancelReason(final String reason) {
                executeBlockSchedule(params, reason, mode);
            }
        });
        replaceFragment(frag);
    }

    public void executeBlockSchedule(final JSONObject params, final String reason, final int mode) {
        final String url = DoctorApi.blockSchedule(mUsername);

        // Writes the reason into the shared params object, so it also changes the JSON held by the
        // confirm callback.
        if (reason != null) {
            try {
                params.put("reason", reason);
            } catch (JSONException e) {
            }
        }

        TorneBexRequest request = new TorneBexRequest<>(this, Request.Method.POST, url, JSONObject.class,
                TorneBexHelper.generateHeaders(hdSession.getAuthToken()), params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                // Keeps the indicator on while the events are posted and the activity closes.
                setShowProgressBar(mode, true);
                try {
                    Date date = DateUtil.parseStringToDateFormat(params.getString("start_time"), "yyyy-MM-dd HH:mm:ss");
                    // Sticky posts keep the last event of each type, so screens that register
                    // later still get the refresh for the blocked day.
                    EventBus.getDefault().postSticky(new UpdateAppointmentListEvent("tag-appointment-create", date));
                    EventBus.getDefault().postSticky(new UpdateAppointmentSummaryEvent(date, false));

                    EventBus.getDefault().postSticky(new ToggleAppointmentEvent("tag-appointments"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AddBlockedTimeActivity.this.finish();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the indicator is hidden, an error dialog is shown, and
                // invalidateOptionsMenu rebuilds the menu.
                setShowProgressBar(mode, false);
                System.out.println(error);
                ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(getString(R.string.error_block_title), getString(R.string.block_time_error));
                errorDialog.show(getSupportFragmentManager(), "error-block");
                invalidateOptionsMenu();
            }
        });
        setShowProgressBar(mode, true);
        RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Builds the confirm text by inserting a pluralised count into the conflict message. For
     * example, 3 conflicts picks the plural form of the appointments string with 3 filled in.
     */
    public ConfirmDialogFragment createConflictDialog(int conflicts) {
        return ConfirmDialogFragment.newInstance("Block time",
                getResources().getString(R.string.alert_block_conflict,
                        getResources().getQuantityString(R.plurals.appointments, conflicts, conflicts)),
                true);

    }
}

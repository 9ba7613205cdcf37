/*
 * Hosts the appointment management screens in one container, starting with
 * ManageAppointmentFragment and swapping in the cancel, move-to-walkins and relative-time
 * fragments on request. It receives their results through the listener interfaces. On success it
 * posts sticky EventBus events so screens that register later still refresh their appointment
 * lists, walk-ins or summary, and then it finishes. On failure it shows an error dialog and stays
 * open. The toolbar title shows the current selection count.
 */
package io.tornebex.tornebex.main.appointments.manage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.base.BaseEventActivity;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.bus.UpdateAppointmentListEvent;
import io.tornebex.tornebex.bus.UpdateAppointmentSummaryEvent;
import io.tornebex.tornebex.bus.UpdateWalkinsEvent;
import io.tornebex.tornebex.dialogs.ErrorDialogFragment;
import io.tornebex.tornebex.main.appointments.AddAppointmentFragment;
import io.tornebex.tornebex.main.appointments.CancelAppointmentFragment;
import io.tornebex.tornebex.main.appointments.MoveAppointmentWalkinsFragment;
import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.utils.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ManageAppointmentsActivity extends BaseEventActivity
        implements CancelAppointmentFragment.CancelAppointmentListener,
        MoveAppointmentWalkinsFragment.MoveAppointmentListener,
        ManageAppointmentFragment.ManageAppointmentListener,
        MoveAppointmentRelativeTimeFragment.MoveAppointmentListener {

    /**
     * EventBus subscriber, matched by the onEvent name, that lets other components set the toolbar
     * title.
     */
    public void onEvent(UpdateActionBarTitleEvent e) {
        getSupportActionBar().setTitle(e.getTitle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Manage");

        // Only added on first creation; after recreation the fragment manager restores the
        // fragment, and adding it again would stack a second copy. The mode defaults to
        // TYPE_APPOINTMENT when the extra is missing.
        if (savedInstanceState == null) {
            ArrayList<Appointment> appointmentList = getIntent().getParcelableArrayListExtra(ManageAppointmentFragment.APPOINTMENTS);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, ManageAppointmentFragment.newInstance(
                            appointmentList, getIntent().getIntExtra(ManageAppointmentFragment.MODE, AddAppointmentFragment.TYPE_APPOINTMENT)
                    ))
                    .commit();
        }
    }

    @Override
    public void onCancelSuccess(Appointment cancelledAppointment) {}

    @Override
    public void onCancelComplete(int appointmentCount, int successCount, int errorCount) {
        if(errorCount > 0) {
            ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(
                    getString(R.string.request_failed), getString(R.string.error_cancel_appointment));
            errorDialog.show(getSupportFragmentManager(), "error-cancel");
        } else if (successCount > 0) {
            EventBus.getDefault().postSticky(new UpdateAppointmentListEvent("tag-appointments"));
            EventBus.getDefault().postSticky(new UpdateWalkinsEvent());
            finish();
        }
    }

    @Override
    public void onCancelError(VolleyError error, Appointment appt) {}

    /**
     * Adds each replacement to the back stack so that Back returns to the selection list with its
     * state.
     */
    public void replaceFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onItemSelected(int count) {
        if(count > 0)
            getSupportActionBar().setTitle(count + " selected");
        else
            getSupportActionBar().setTitle("Manage");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Turns off the transition animation when leaving this activity.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onMoveSuccess(String startDate) {
        EventBus.getDefault().postSticky(new UpdateAppointmentListEvent("tag-appointments"));
        EventBus.getDefault().postSticky(new UpdateAppointmentSummaryEvent(
                DateUtil.parseStringToDateFormat(startDate, "yyyy-MM-dd"), false));
        finish();
    }

    @Override
    public void onMoveError() {
        ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(
                getString(R.string.request_failed), getString(R.string.error_move_appointments));
        errorDialog.show(getSupportFragmentManager(), "error-cancel");
    }

    @Override
    public void onMoveToWalkinsSuccess(List<Appointment> movedAppointments) {
        EventBus.getDefault().postSticky(new UpdateWalkinsEvent());

        UpdateAppointmentSummaryEvent event = new UpdateAppointmentSummaryEvent();
        // The summary date comes from the first moved appointment and marks the update as
        // immediate. When the list is empty or has no start time, it falls back to the current
        // date with a non-immediate update.
        if(!movedAppointments.isEmpty() && movedAppointments.get(0).start_time != null) {
            event.date = DateUtil.parseStringToDateFormat(movedAppointments.get(0).start_time, "yyyy-MM-dd");
            event.isImmediate = true;
        } else {
            event.date = new Date();
            event.isImmediate = false;
        }

        EventBus.getDefault().postSticky(event);
        EventBus.getDefault().postSticky(new UpdateAppointmentListEvent("tag-appointments"));
        finish();
    }

    @Override
    public void onMoveToWalkinsError(VolleyError error) {
        // Uses the same message and dialog tag as onMoveError.
        ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(
                getString(R.string.request_failed), getString(R.string.error_move_appointments));
        errorDialog.show(getSupportFragmentManager(), "error-cancel");
    }
}

/*
 * Hosts the walk-in details screen. The toolbar's own text views show the patient name and email
 * from the "appointment" extra. On first creation it adds WalkinDetailsFragment with the session,
 * the appointment and the username from the intent. MoveToFragmentEvent swaps in fragments such as
 * the cancel screen. A successful cancel posts a sticky walk-in refresh and closes the activity.
 */
package io.tornebex.tornebex.main.appointments.walkins;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.base.BaseEventActivity;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.bus.UpdateWalkinsEvent;
import io.tornebex.tornebex.main.appointments.CancelAppointmentFragment;
import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.utils.LogUtil;

public class WalkinDetailsActivity extends BaseEventActivity implements
        CancelAppointmentFragment.CancelAppointmentListener {

    static final String FRAGMENT_TAG = "fragment-walkin-details";

    private TextView mTitleName;
    private TextView mTitleEmail;

    /**
     * Handled with no action, so the toolbar keeps the patient name and email.
     */
    public void onEvent(UpdateActionBarTitleEvent e) {
    }

    public void onEvent(MoveToFragmentEvent e) {
        // Adding to the back stack lets Back return to the details fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, e.getFragment())
                .addToBackStack(e.getTag())
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_appointment_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The built-in title is hidden because the name and email text views show the title
        // instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mTitleName = (TextView) findViewById(R.id.title_appt_name);
        mTitleEmail = (TextView) findViewById(R.id.title_appt_email);

        Intent intent = getIntent();
        Appointment appt = intent.getParcelableExtra("appointment");
        setToolbarTitle(appt.patient_name, appt.email);
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            Bundle bdl = new Bundle();
            bdl.putParcelable("user_session", intent.getParcelableExtra("user_session"));
            bdl.putParcelable("appointment", intent.getParcelableExtra("appointment"));

            String username = intent.getStringExtra("intent_user");
            LogUtil.d("walkin details activity " + username);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container,
                            WalkinDetailsFragment.newInstance(bdl, appt, username),
                            FRAGMENT_TAG)
                    .commit();
        }
    }

    public void setToolbarTitle(String name, String email) {
        mTitleName.setText(name);
        mTitleEmail.setText(email);
    }

    @Override
    public void onCancelSuccess(Appointment cancelledAppointment) {
        // Sticky, so a list screen that subscribes later still gets the refresh.
        EventBus.getDefault().postSticky(new UpdateWalkinsEvent());
        finish();
    }

    /**
     * Progress and error reports from cancelling cause no action here; only success closes the
     * screen.
     */
    @Override
    public void onCancelComplete(int appointmentCount, int successCount, int errorCount) {

    }

    @Override
    public void onCancelError(VolleyError error, Appointment appt) {

    }
}

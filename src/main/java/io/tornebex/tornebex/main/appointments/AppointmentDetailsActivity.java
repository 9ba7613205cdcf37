/*
 * Hosts an AppointmentDetailsFragment for the appointment passed in the launching intent and shows
 * the patient's name and email in the toolbar. onCreate copies the intent extras into a bundle for
 * that fragment. Event-bus handlers then swap in further fragments with a slide animation, or post
 * a sticky UpdateAppointmentListEvent and finish once a cancellation is reported. onCancelSuccess,
 * called by CancelAppointmentFragment, takes the same post-and-finish path. The photo URI and path
 * fields are only stored and returned here.
 */
package io.tornebex.tornebex.main.appointments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.base.BaseEventActivity;
import io.tornebex.tornebex.bus.CallbackFragmentEvent;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.bus.UpdateAppointmentListEvent;
import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.utils.Constants;

public class AppointmentDetailsActivity extends BaseEventActivity implements CancelAppointmentFragment.CancelAppointmentListener {
    /**
     * The details fragment is added under this tag, and the cancel callback looks it up by the
     * same tag.
     */
    static final String FRAGMENT_TAG = "fragment-appointment-details";

    private TextView mTitleName;
    private TextView mTitleEmail;
    private Uri mCapturedImageURI;
    private String mCurrentPhotoPath;

    /**
     * This handler is empty, so title updates posted by fragments leave the toolbar unchanged.
     */
    public void onEvent(UpdateActionBarTitleEvent event) {

    }

    public void onEvent(MoveToFragmentEvent event) {
        // Each fragment from the event replaces the container and goes on the back stack under the
        // event's tag, so Back returns to the fragment that was there before.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                .replace(R.id.container, event.getFragment())
                .addToBackStack(event.getTag())
                .commit();
    }

    /**
     * EventBus delivers this on the main thread. It acts only when the tagged fragment is an
     * AppointmentDetailsFragment and the event's tag is the cancel screen's tag; all other tags
     * are ignored.
     */
    public void onEventMainThread(CallbackFragmentEvent event) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (currentFragment instanceof AppointmentDetailsFragment) {
            switch (event.getFragmentTag()) {
                case Constants.FRAG_APPOINTMENT_CANCEL: {
                    Bundle bdl = event.getBundle();
                    // A sticky post keeps the event on the bus, so a subscriber that registers
                    // after this activity finishes still receives it along with the bundle's
                    // "date" string.
                    EventBus.getDefault().postSticky(new UpdateAppointmentListEvent("tag-appointments",
                            bdl.getString("date")));

                    finish();
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_appointment_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);   // hide Toolbar title
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mTitleName = (TextView) findViewById(R.id.title_appt_name);
        mTitleEmail = (TextView) findViewById(R.id.title_appt_email);

        // Initializes the shared ImageLoader with the default configuration before any fragment is
        // added.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        Intent intent = getIntent();
        // The session, appointment and user extras are passed on to the fragment unchanged, and
        // "fragment-isChild" defaults to false when it is absent.
        Bundle bdl = new Bundle();
        bdl.putParcelable("user_session", intent.getParcelableExtra("user_session"));
        bdl.putParcelable("appointment", intent.getParcelableExtra("appointment"));
        bdl.putString("intent_user", intent.getStringExtra("intent_user"));

        // The appointment extra is required, because its patient_name and email fill the toolbar
        // at once.
        Appointment appt = intent.getParcelableExtra("appointment");
        setToolbarTitle(appt.patient_name, appt.email);

        // After recreation the fragment manager restores the existing fragment, so adding it only
        // when there is no saved state avoids a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, AppointmentDetailsFragment.newInstance(bdl, appt,
                            intent.getBooleanExtra("fragment-isChild", false)), FRAGMENT_TAG)
                    .commit();
        }
    }

    public void setToolbarTitle(String name, String email) {
        mTitleName.setText(name);
        mTitleEmail.setText(email);
    }

    public void setCurrentPhotoPath(String photoPath) {
        this.mCurrentPhotoPath = photoPath;
    }

    public Uri getCapturedImageURI() {
        return mCapturedImageURI;
    }

    public void setCapturedImageURI(Uri mCapturedImageURI) {
        this.mCapturedImageURI = mCapturedImageURI;
    }

    @Override
    public void onCancelSuccess(Appointment cancelledAppointment) {
        // The cancelled appointment's start_time becomes the date carried by the list-refresh
        // event, and then the screen closes.
        EventBus.getDefault().postSticky(new UpdateAppointmentListEvent(
                "tag-appointments", cancelledAppointment.start_time));
        finish();
    }

    @Override
    public void onCancelComplete(int appointmentCount, int successCount, int errorCount) {

    }

    @Override
    public void onCancelError(VolleyError error, Appointment appt) {

    }

}

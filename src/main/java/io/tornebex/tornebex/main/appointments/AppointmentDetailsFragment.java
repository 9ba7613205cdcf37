/*
 * Reads the appointment, session and username from the arguments in onCreate, fills the fixed
 * fields in initViews, then asks AppointmentRequestHelper for the patient's visits, whose
 * callbacks refill mHistory and the empty label. For a photo, the file path and URI are stored on
 * the host activity before the camera starts, and onActivityResult reads that URI back to append
 * to mPhotos. mPhotos survives recreation through onSaveInstanceState. Cancelling and moving to
 * the walk-ins report to the host over the event bus, and the host must be an
 * AppointmentDetailsActivity because the photo code casts to it.
 */
package io.tornebex.tornebex.main.appointments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.adapters.AppointmentHistoryAdapter;
import io.tornebex.tornebex.adapters.AppointmentPhotoAdapter;
import io.tornebex.tornebex.bus.CallbackFragmentEvent;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.bus.UpdateWalkinsEvent;
import io.tornebex.tornebex.network.AppointmentRequestHelper;
import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.Constants;
import io.tornebex.tornebex.utils.DateUtil;
import io.tornebex.tornebex.utils.ErrorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The body of AppointmentDetailsActivity: the appointment, the patient's other visits, the photos
 * taken during this visit, and the way to cancel it or move it to the walk-ins.
 */
public class AppointmentDetailsFragment extends Fragment {

    private static final String TAG_FRAGMENT_CANCEL = "fragment-cancel";
    /**
     * Matched in onActivityResult to tell the camera's result apart.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;

    private Appointment mAppointment;
    private UserSession userSession;
    private String mUsername;

    /**
     * The same list object is given to mHistoryAdapter; it is cleared and refilled in place so the
     * adapter keeps seeing it.
     */
    private List<Appointment> mHistory = new ArrayList<>();
    private AppointmentHistoryAdapter mHistoryAdapter;
    private TextView tvHistoryEmpty;

    /**
     * Handed by reference to AppointmentPhotoAdapter, and onActivityResult appends to it. After a
     * restore, onCreate replaces it before onCreateView builds the adapter, so the adapter gets
     * the restored list.
     */
    private ArrayList<String> mPhotos = new ArrayList<>();
    private AppointmentPhotoAdapter mPhotoAdapter;

    /**
     * Writes into the caller's bundle ("user_session", "intent_user" already in it) and uses it as
     * the arguments.
     */
    public static AppointmentDetailsFragment newInstance(Bundle bdl, Appointment appt, boolean isChild) {
        AppointmentDetailsFragment frag = new AppointmentDetailsFragment();
        // Both keys are written into the caller's own Bundle object, which then becomes the
        // arguments.
        bdl.putParcelable("appointment", appt);
        bdl.putBoolean("fragment-isChild", isChild);
        frag.setArguments(bdl);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so the fields are set before onCreateView and initViews use them.
        mAppointment = getArguments().getParcelable("appointment");
        userSession = getArguments().getParcelable("user_session");
        mUsername = getArguments().getString("intent_user");
        if (savedInstanceState != null) {
            mPhotos = savedInstanceState.getStringArrayList("photos");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appointment_details, container, false);
        initViews(view);
        // Runs on each view creation, and each answer replaces the whole list.
        requestHistory();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("photos", mPhotos);
    }

    private void initViews(View view) {
        ((TextView) view.findViewById(R.id.appt_date)).setText(DateUtil.convertDateToFormat(
                DateUtil.parseStringToDate(mAppointment.start_time), "EEE, MMM d yyyy  hh:mm a"));
        ((TextView) view.findViewById(R.id.appt_office)).setText(
                mAppointment.office != null ? mAppointment.office.name : null);
        ((TextView) view.findViewById(R.id.appt_reason)).setText(mAppointment.reason);
        ((TextView) view.findViewById(R.id.appt_mobile)).setText(mAppointment.mobile_number);
        // The HMO line keeps its layout visibility unless the appointment has a named HMO; then it
        // reads as the name, a comma, and the HMO number.
        if (mAppointment.hmo != null && mAppointment.hmo.name != null) {
            TextView tvHmo = (TextView) view.findViewById(R.id.appt_hmo);
            tvHmo.setVisibility(View.VISIBLE);
            tvHmo.setText(mAppointment.hmo.name + ", " + mAppointment.hmo_number);
        }

        view.findViewById(R.id.appt_btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is the cancel listener: on success it refreshes the list and closes.
                EventBus.getDefault().post(new MoveToFragmentEvent(CancelAppointmentFragment
                        .newInstance(mAppointment, AddAppointmentFragment.TYPE_APPOINTMENT), TAG_FRAGMENT_CANCEL));
            }
        });

        view.findViewById(R.id.appt_btnMove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the request so a second tap cannot send a second move; only the
                // error path enables it again.
                v.setEnabled(false);
                moveToWalkins(v);
            }
        });

        view.findViewById(R.id.appt_btnPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        RecyclerView rvPhotos = (RecyclerView) view.findViewById(R.id.appt_photos);
        // Photos are laid out three to a row.
        rvPhotos.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        mPhotoAdapter = new AppointmentPhotoAdapter(mPhotos, new AppointmentPhotoAdapter.OnImageItemSelectListener() {
            @Override
            public void onImageClick(int position) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Each entry is the URI string saved in onActivityResult, parsed back into a Uri
                // for the viewer.
                intent.setDataAndType(Uri.parse(mPhotos.get(position)), "image/*");
                startActivity(intent);
            }
        });
        rvPhotos.setAdapter(mPhotoAdapter);

        tvHistoryEmpty = (TextView) view.findViewById(R.id.appt_history_empty);
        mHistoryAdapter = new AppointmentHistoryAdapter(getActivity(), mHistory);
        ((ListView) view.findViewById(R.id.appt_history)).setAdapter(mHistoryAdapter);
    }

    /**
     * The patient's visits with this doctor, found by e-mail and name; this one is left out.
     */
    private void requestHistory() {
        new AppointmentRequestHelper(getActivity(), userSession, mUsername).requestAppointmentHistory(
                mAppointment.email, mAppointment.patient_name, new AppointmentRequestHelper.RequestListener() {
                    @Override
                    public void onUpdate(List<Appointment> appointments) {
                        // The answer can arrive after the fragment is detached, when getString and
                        // the views can no longer be used.
                        if (!isAdded()) return;
                        mHistory.clear();
                        if (appointments != null) {
                            for (Appointment appt : appointments) {
                                // Entries are told apart by track_id, so this appointment is
                                // dropped. E.g. ids [a, b, c] with this one b leaves [a, c].
                                if (!appt.track_id.equals(mAppointment.track_id)) mHistory.add(appt);
                            }
                        }
                        mHistoryAdapter.notifyDataSetChanged();
                        // Null text clears the label once there is at least one other visit.
                        tvHistoryEmpty.setText(mHistory.isEmpty() ? getString(R.string.appt_history_none) : null);
                    }

                    @Override
                    public void onUpdateImmediate(List<Appointment> appointments) {
                        // The immediate delivery is handled exactly like the normal one.
                        onUpdate(appointments);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (!isAdded()) return;
                        // Errors reuse the empty-history label as the message area.
                        tvHistoryEmpty.setText(ErrorUtils.getErrorMessage(error, "Failed to fetch the patient's visits"));
                    }
                });
    }

    /**
     * On success the host refreshes the day's list (CallbackFragmentEvent 401) and closes.
     */
    private void moveToWalkins(final View button) {
        AppointmentRequestHelper.moveAppointmentToWalkins(getActivity(), mUsername, userSession.getAuthToken(),
                mAppointment, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Sticky, so a walk-ins subscriber that registers later still receives it.
                        EventBus.getDefault().postSticky(new UpdateWalkinsEvent());
                        Bundle bdl = new Bundle();
                        // The host gets this appointment's start_time under "date" to know which
                        // day to refresh.
                        bdl.putString("date", mAppointment.start_time);
                        EventBus.getDefault().post(new CallbackFragmentEvent(bdl, Constants.FRAG_APPOINTMENT_CANCEL));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isAdded()) return;
                        // Enabled again so the user can retry the move.
                        button.setEnabled(true);
                        tvHistoryEmpty.setText(ErrorUtils.getErrorMessage(error, "Failed to move appointment."));
                    }
                });
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // File name is the track id, an underscore and the current millis; e.g. track id T7 at
        // 1000 ms gives T7_1000.jpg, so each capture gets its own file.
        File photo = new File(dir, mAppointment.track_id + "_" + System.currentTimeMillis() + ".jpg");
        AppointmentDetailsActivity host = (AppointmentDetailsActivity) getActivity();
        // Path and URI are kept on the host, and onActivityResult reads the same URI back from
        // there.
        host.setCurrentPhotoPath(photo.getAbsolutePath());
        host.setCapturedImageURI(Uri.fromFile(photo));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, host.getCapturedImageURI());
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture adds nothing to the list.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            mPhotos.add(((AppointmentDetailsActivity) getActivity()).getCapturedImageURI().toString());
            // The new photo is the last item, so only that position is announced to the adapter.
            mPhotoAdapter.notifyItemInserted(mPhotos.size() - 1);
        }
    }
}

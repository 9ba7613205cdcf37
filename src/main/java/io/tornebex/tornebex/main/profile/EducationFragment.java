/*
 * Each save or delete runs on a RequestQueue of its own, made in onCreate and stopped in
 * onDestroy. mPendingRequest counts requests in flight, and requestFinishedListener closes the
 * screen when the count reaches zero. A new entry is one POST. An edit first POSTs the new values
 * and, on that answer, DELETEs the old entry by id. Successful results gather in eventEducation
 * for dismissFragment to hand over, and a failed delete after a good add can queue a delete of the
 * added entry.
 */
package io.tornebex.tornebex.main.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseActionFragment;
import io.tornebex.tornebex.bus.CallbackFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.objects.Education;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.AppUtil;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for one education entry, the mirror of ExperienceFragment: an Education in the arguments
 * means edit mode (an add, then a delete), and the results go back to EducationListFragment through
 * the sticky CallbackFragmentEvent 102.
 */
public class EducationFragment extends BaseActionFragment {
    public static final int ACTION_ADD = 1;
    public static final int ACTION_DELETE = 2;
    /**
     * Set once in onCreate from whether an Education came in the arguments.
     */
    private boolean isEdit;
    private EditText edtSchool, edtDegree, edtStart, edtEnd;
    private Education mEducation;
    private RequestQueue educationRequestQueue;
    /**
     * Requests still running for the current action; the fragment closes when it reaches zero.
     */
    private AtomicInteger mPendingRequest;
    /**
     * Keyed by ACTION_ADD and ACTION_DELETE; only requests that succeeded appear here.
     */
    private HashMap<Integer, Education> eventEducation = new HashMap<>();

    public static EducationFragment newInstance(UserSession userSession, Education education) {
        EducationFragment frag = new EducationFragment();
        Bundle bdl = new Bundle();
        bdl.putParcelable("user_session", userSession);
        bdl.putParcelable("parcelableExtra", education);
        frag.setArguments(bdl);
        return frag;
    }

    /**
     * Sends mEducation's fields, which isValid has just filled from the form; the answer goes to
     * requestSuccessListener under ACTION_ADD.
     */
    private void addEducation() {
        String url = TorneBexApi.getBioUrl(UserSingleton.getInstance(getActivity()).getUsername(),
                TorneBexApi.BIO_EDUCATION);
        JSONObject params = new JSONObject();
        try {
            params.put("name", mEducation.name);
            params.put("degree", mEducation.degree);
            params.put("start_year", mEducation.start_year);
            params.put("end_year", mEducation.end_year);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String authToken = UserSingleton.getInstance(getActivity()).getAuthToken();
        TorneBexRequest<Education> request = new TorneBexRequest<>(getActivity(),
                Request.Method.POST, url, Education.class,
                TorneBexHelper.generateHeaders(authToken), params, requestSuccessListener(ACTION_ADD),
                requestFailListener());
        showProgressBar(true);
        educationRequestQueue.add(request);
    }

    /**
     * Deletes by mEducation.id, the entry from the arguments; in an edit this is the old entry,
     * not the one just added.
     */
    private void deleteEducation() {
        String url = DoctorApi.getBioUrlId(UserSingleton.getInstance(getActivity()).getUsername(),
                DoctorApi.BIO_EDUCATION, mEducation.id);
        String authToken = UserSingleton.getInstance(getActivity()).getAuthToken();
        TorneBexRequest<Education> request = new TorneBexRequest<>(getActivity(),
                Request.Method.DELETE, url, Education.class,
                TorneBexHelper.generateHeaders(authToken), null, requestSuccessListener(ACTION_DELETE),
                requestFailListener());
        showProgressBar(true);
        educationRequestQueue.add(request);
    }

    /**
     * The action captured here decides which key the result is stored under and whether a delete
     * follows.
     */
    private Response.Listener<Education> requestSuccessListener(final int action) {
        return new Response.Listener<Education>() {
            @Override
            public void onResponse(Education education) {
                // A null body records nothing and starts no delete, so the count then falls to
                // zero when the add finishes.
                if (education != null) {
                    // A delete records the local entry: its id names the removed one.
                    eventEducation.put(action, action == ACTION_ADD ? education : mEducation);
                    // In an edit the old entry is deleted only once its replacement is stored;
                    // counted before the add's own finish is reported.
                    if (action == ACTION_ADD && isEdit) {
                        // Trace for an edit: the count starts at 1, the add succeeds and it goes
                        // to 2, the add finishes and it goes to 1, the delete finishes and it
                        // reaches 0, so the screen closes.
                        mPendingRequest.incrementAndGet();
                        deleteEducation();
                    }
                }
            }
        };
    }

    private Response.ErrorListener requestFailListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Each failure hides the progress bar, including a failed rollback.
                showProgressBar(false);
                NetworkUtils.getErrorResponseObject(error);
                // An edit whose add went through but whose delete got no answer or a server
                // failure still has its old entry, so the added one is taken back. A 4xx leaves
                // it: the old entry is gone, or the delete is sent again after a token refresh.
                Education added = isEdit ? eventEducation.get(ACTION_ADD) : null;
                // Dividing the status by 100 selects anything outside 400 to 499; e.g. 503 gives 5
                // and rolls back, while 404 gives 4 and does not.
                if (added != null && NetworkUtils.getResponseStatus(error) / 100 != 4) {
                    // Removed so dismissFragment does not report an entry that is being taken
                    // back, and so a later failure finds nothing to roll back again.
                    eventEducation.remove(ACTION_ADD);
                    // The rollback is counted too. Trace: the count is 1 after the add finished,
                    // the delete fails and it goes to 2, the delete finishes and it goes to 1, the
                    // rollback finishes and it reaches 0.
                    mPendingRequest.incrementAndGet();
                    String url = DoctorApi.getBioUrlId(UserSingleton.getInstance(getActivity()).getUsername(),
                            DoctorApi.BIO_EDUCATION, added.id);
                    String authToken = UserSingleton.getInstance(getActivity()).getAuthToken();
                    // No success listener is given, so a good rollback records nothing; a failed
                    // one runs this listener again but finds no added entry.
                    educationRequestQueue.add(new TorneBexRequest<>(getActivity(),
                            Request.Method.DELETE, url, Education.class,
                            TorneBexHelper.generateHeaders(authToken), null, null, requestFailListener()));
                }
            }
        };
    }

    // Closes the fragment once every pending request has finished, failed or not.
    private RequestQueue.RequestFinishedListener requestFinishedListener = new RequestQueue.RequestFinishedListener() {
        @Override
        public void onRequestFinished(Request request) {
            // Every request on this queue decrements the shared count when it finishes, whether it
            // succeeded or failed, rollbacks included.
            if (mPendingRequest.decrementAndGet() == 0) {
                dismissFragment();
            }
        }
    };

    private void dismissFragment() {
        Bundle bdl = new Bundle();
        // The map is empty when nothing succeeded, e.g. after a failed add.
        bdl.putSerializable("education-events", eventEducation);
        // Sticky, so the list screen still receives it after it registers again on return.
        EventBus.getDefault().postSticky(new CallbackFragmentEvent(bdl, 102));
        // The last request can finish after the fragment is detached; then only the event is
        // posted.
        if (isAdded()) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A queue of its own, so stopping it in onDestroy touches only this screen's requests.
        educationRequestQueue = RequestQueueSingleton.newRequestQueue(getActivity());
        // Edit mode is set only when an Education was passed in; otherwise a blank one is filled
        // by isValid.
        if (getArguments() != null && getArguments().getParcelable("parcelableExtra") != null) {
            mEducation = getArguments().getParcelable("parcelableExtra");
            isEdit = true;
        } else {
            mEducation = new Education();
            isEdit = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        educationRequestQueue.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_education, container, false);
        setHasOptionsMenu(true);
        EventBus.getDefault().post(new UpdateActionBarTitleEvent(
                getString(R.string.header_add_education)));
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        edtSchool = (EditText) view.findViewById(R.id.edtEducSchool);
        edtDegree = (EditText) view.findViewById(R.id.edtEducDegree);
        edtStart = (EditText) view.findViewById(R.id.edtEducStart);
        edtEnd = (EditText) view.findViewById(R.id.edtEducEnd);

        // In add mode these are the empty fields of a new Education.
        edtSchool.setText(mEducation.name);
        edtDegree.setText(mEducation.degree);
        edtStart.setText(mEducation.start_year);
        edtEnd.setText(mEducation.end_year);

        Button btnDelete = (Button) view.findViewById(R.id.btnRemove);
        // An entry with id 0 was never stored, so there is nothing to delete.
        if (isEdit && mEducation.id != 0) {
            btnDelete.setVisibility(View.VISIBLE);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same guard as in menuActionDone: a tap while a request is running is
                    // ignored.
                    if (mPendingRequest != null && mPendingRequest.get() > 0) {
                        return;
                    }
                    // A plain delete is one request, so the count starts at 1 and its finish
                    // closes the screen.
                    mPendingRequest = new AtomicInteger(1);
                    // Registered before the request is queued so that request's finish is counted.
                    educationRequestQueue.addRequestFinishedListener(requestFinishedListener);
                    deleteEducation();
                }
            });
        } else {
            btnDelete.setVisibility(View.GONE);
        }
    }

    @Override
    public void menuActionDone() {
        if (isAdded()) {
            AppUtil.hideKeyboard(getActivity(), getView());
        }
        // Ignored while an earlier save or delete is still running.
        if (mPendingRequest != null && mPendingRequest.get() > 0) {
            return;
        }
        if (isValid()) {
            // An edit's delete follows its add (see requestSuccessListener).
            mPendingRequest = new AtomicInteger(1);
            // Registered before the add is queued, so the add's finish is counted.
            educationRequestQueue.addRequestFinishedListener(requestFinishedListener);
            addEducation();
        }
    }

    @Override
    public String getActionMenuTitle() {
        return getString(R.string.save);
    }

    /**
     * School, degree and start year are required; every error shows at once. Valid fields are
     * copied into mEducation.
     */
    public boolean isValid() {
        // Errors are counted instead of returning early, so every field is checked and copied in
        // one pass.
        int errorCtr = 0;
        // Trimmed first, so a field of only spaces counts as empty.
        if (edtSchool.getText().toString().trim().isEmpty()) {
            errorCtr++;
            edtSchool.setError(getString(R.string.error_education_school));
        } else {
            mEducation.name = edtSchool.getText().toString().trim();
        }
        if (edtDegree.getText().toString().trim().isEmpty()) {
            errorCtr++;
            edtDegree.setError(getString(R.string.error_education_degree));
        } else {
            mEducation.degree = edtDegree.getText().toString().trim();
        }
        // A field that fails keeps its earlier value in mEducation.
        if (edtStart.getText().toString().trim().isEmpty()) {
            errorCtr++;
            edtStart.setError(getString(R.string.error_education_start_year));
        } else {
            mEducation.start_year = edtStart.getText().toString().trim();
        }
        // The end year is optional and always copied, so an empty field clears it.
        mEducation.end_year = edtEnd.getText().toString().trim();
        return errorCtr == 0;
    }
}

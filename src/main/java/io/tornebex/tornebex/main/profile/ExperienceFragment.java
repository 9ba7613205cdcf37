/*
 * Lets the signed-in user create, edit or remove one work-experience entry through the server's
 * bio experience endpoint. onCreate switches to edit mode when an Experience comes in the
 * arguments, and initViews fills the form from it. menuActionDone runs isValid, which copies the
 * field text into mExperience, then POSTs the entry; for an edit, the success listener then
 * DELETEs the old entry. mPendingRequest counts the requests still open, and the queue's finished
 * listener counts them down. At zero, dismissFragment hands eventExperience, the record of what
 * was added and removed, to the caller and leaves the screen.
 */
package io.tornebex.tornebex.main.profile;

import io.tornebex.tornebex.network.RequestQueueSingleton;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseActionFragment;
import io.tornebex.tornebex.bus.CallbackFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.dialogs.DatePickerFragment;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.objects.Experience;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.AppUtil;
import io.tornebex.tornebex.utils.DateUtil;
import io.tornebex.tornebex.views.PrefixedEditText;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class ExperienceFragment extends BaseActionFragment {
    /**
     * Besides naming the action a success listener answers, these two values are the keys of
     * eventExperience.
     */
    public static final int ACTION_ADD = 1;
    public static final int ACTION_DELETE = 2;
    /**
     * Fragment tags under which the start and end date pickers are shown.
     */
    private static final String START_DATE = "startDateTag";
    private static final String END_DATE = "endDateTag";
    /**
     * True only when an Experience came in the arguments; it makes a save add then delete, and
     * lets the delete button show.
     */
    private boolean isEdit;
    private EditText edtCompany,edtTitle,edtDesc,edtLocation;
    private PrefixedEditText edtStart,edtEnd;
    /**
     * The entry being edited, or a blank one for a new entry; isValid writes the form into it
     * before each save, and deleteExperience addresses the server entry by its id.
     */
    private Experience mExperience;
    /**
     * Created in onCreate and stopped in onDestroy.
     */
    private RequestQueue experienceRequestQueue;
    /**
     * Null until the first save or delete; each action replaces it with a fresh counter, and a
     * value above zero blocks new actions.
     */
    private AtomicInteger mPendingRequest;
    /**
     * Holds the server's returned entry under ACTION_ADD and mExperience under ACTION_DELETE; it
     * stays empty when nothing succeeded.
     */
    private HashMap<Integer,Experience> eventExperience = new HashMap<>();

    /**
     * No arguments, so onCreate starts a blank entry and isEdit stays false.
     */
    public static ExperienceFragment newInstance(){
        ExperienceFragment frag = new ExperienceFragment();
        return frag;
    }

    /**
     * A non-null experience turns on edit mode; the session is stored in the arguments but not
     * read back in this class.
     */
    public static ExperienceFragment newInstance(UserSession userSession, Experience experience){
        ExperienceFragment frag = new ExperienceFragment();
        Bundle bdl  = new Bundle();
        bdl.putParcelable("user_session", userSession);
        bdl.putParcelable("parcelableExtra", experience);
        frag.setArguments(bdl);
        return frag;
    }

    // An edit replaces the entry: the new one is added, and the old one is deleted only once the
    // add has succeeded (see requestSuccessListener), so a failed add leaves the entry as it was,
    // and a failed delete takes the added one back (see requestFailListener).
    private void editExperience(){
        addExperience();
    }

    /**
     * Sends mExperience's six fields as a JSON body to the user's experience URL. A JSONException
     * is only printed, and the request is still sent.
     */
    private void addExperience(){
        String url = TorneBexApi.getBioUrl(UserSingleton.getInstance(getActivity()).getUsername(),
                TorneBexApi.BIO_EXPERIENCE);
        JSONObject params = new JSONObject();
        try {
            params.put("company", mExperience.company);
            params.put("title", mExperience.title);
            params.put("start_date", mExperience.start_date);
            params.put("end_date", mExperience.end_date);
            params.put("location", mExperience.location);
            params.put("description", mExperience.description);
        }catch (JSONException e){
            e.printStackTrace();
        }
        String authToken = UserSingleton.getInstance(getActivity()).getAuthToken();
        TorneBexRequest<Experience> request = new TorneBexRequest<>(getActivity(),
                Request.Method.POST, url, Experience.class,
                TorneBexHelper.generateHeaders(authToken), params, requestSuccessListener(ACTION_ADD),
                requestFailListener());
        showProgressBar(true);
        experienceRequestQueue.add(request);
    }

    /**
     * Uses mExperience.id, which during an edit is still the old entry's id, because the success
     * listener stores the added entry in eventExperience and leaves mExperience alone.
     */
    private void deleteExperience(){
        String url = DoctorApi.getBioUrlId(UserSingleton.getInstance(getActivity()).getUsername(),
                DoctorApi.BIO_EXPERIENCE, mExperience.id);
        String authToken = UserSingleton.getInstance(getActivity()).getAuthToken();
        TorneBexRequest<Experience> request = new TorneBexRequest<>(getActivity(),
                Request.Method.DELETE, url, Experience.class,
                TorneBexHelper.generateHeaders(authToken), null, requestSuccessListener(ACTION_DELETE),
                requestFailListener());
        showProgressBar(true);
        experienceRequestQueue.add(request);
    }

    /**
     * Builds the listener for one action; a null response body records nothing. For an edit, the
     * old entry's delete starts only here, after the add has come back, so the two requests run
     * one after the other.
     */
    private Response.Listener requestSuccessListener(final int action){
        return new Response.Listener<Experience>() {
            @Override
            public void onResponse(Experience experience) {
                if(experience!=null){
                    if(action == ACTION_ADD){
                        eventExperience.put(ACTION_ADD, experience);
                        if(isEdit){
                            // Counted before the add's own finish is reported, so the count
                            // does not reach zero in between.
                            mPendingRequest.incrementAndGet();
                            deleteExperience();
                        }
                    }else if(action == ACTION_DELETE){
                        // Records the local mExperience as the removed entry, not the body the
                        // server returned.
                        eventExperience.put(ACTION_DELETE,mExperience);
                    }
                }
            }
        };
    }

    /**
     * A failure records nothing in eventExperience, and an edit's failed delete takes its add out.
     * The request still counts as finished, so the fragment closes even when the save failed.
     */
    private Response.ErrorListener requestFailListener(){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgressBar(false);
                NetworkUtils.getErrorResponseObject(error);
                // An edit whose add went through but whose delete got no answer or a server
                // failure still has its old entry, so the added one is taken back. A 4xx leaves
                // it: the old entry is gone, or the delete is sent again after a token refresh.
                Experience added = isEdit ? eventExperience.get(ACTION_ADD) : null;
                if(added != null && NetworkUtils.getResponseStatus(error) / 100 != 4){
                    // Removed before the rollback starts, so that if this rollback fails and comes
                    // back to this listener, it finds no add and starts no further delete.
                    eventExperience.remove(ACTION_ADD);
                    // Counted here, before the failed delete's own finish is reported, so the
                    // fragment stays open until the rollback has finished too.
                    mPendingRequest.incrementAndGet();
                    String url = DoctorApi.getBioUrlId(UserSingleton.getInstance(getActivity()).getUsername(),
                            DoctorApi.BIO_EXPERIENCE, added.id);
                    String authToken = UserSingleton.getInstance(getActivity()).getAuthToken();
                    // The rollback has no success listener and records nothing; only its finish
                    // counts toward closing.
                    experienceRequestQueue.add(new TorneBexRequest<>(getActivity(),
                            Request.Method.DELETE, url, Experience.class,
                            TorneBexHelper.generateHeaders(authToken), null, null, requestFailListener()));
                }
            }
        };
    }

    // Closes the fragment once every pending request has finished.
    public RequestQueue.RequestFinishedListener requestFinishedListener = new RequestQueue.RequestFinishedListener() {
        @Override
        public void onRequestFinished(Request request) {
            // Volley reports every finished request here, failed or not. An edit therefore closes
            // after its add has failed, or after both its add and its delete are done.
            mPendingRequest.decrementAndGet();
            // Example for an edit: the count starts at 1, and the add's success raises it to 2.
            // The add's finish brings it to 1, and the delete's finish brings it to 0, which
            // closes the screen.
            if(mPendingRequest.get()==0){
                dismissFragment();
            }
        }
    };

    /**
     * Posted sticky through EventBus, so a subscriber that registers afterwards still receives the
     * result. The isAdded check keeps onBackPressed off an activity the fragment is no longer
     * attached to.
     */
    private void dismissFragment(){
        Bundle bdl = new Bundle();
        bdl.putSerializable("experience-events",eventExperience);
        CallbackFragmentEvent event = new CallbackFragmentEvent(bdl,
                103);
        EventBus.getDefault().postSticky(event);
        if(isAdded()){
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        experienceRequestQueue = RequestQueueSingleton.newRequestQueue(getActivity());
        // Only a Parcelable under parcelableExtra selects edit mode; a session alone does not.
        if(getArguments()!=null && getArguments().getParcelable("parcelableExtra")!=null){
            mExperience = getArguments().getParcelable("parcelableExtra");
            isEdit = true;
        }else{
            mExperience = new Experience();
            isEdit = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        experienceRequestQueue.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_experience,container,false);
        setHasOptionsMenu(true);
        EventBus.getDefault().post(new UpdateActionBarTitleEvent(
                getString(R.string.header_add_experience)));
        initViews(view);
        return view;
    }

    /**
     * Binds the views and fills them from mExperience, so an edit shows its current values and a
     * new entry shows blanks.
     */
    private void initViews(View view){
        edtCompany = (EditText) view.findViewById(R.id.edtExpCompany);
        edtTitle = (EditText) view.findViewById(R.id.edtExpTitle);
        edtLocation = (EditText) view.findViewById(R.id.edtExpLocation);
        edtStart = (PrefixedEditText) view.findViewById(R.id.edtExpStart);
        edtEnd = (PrefixedEditText) view.findViewById(R.id.edtExpEnd);
        edtDesc = (EditText) view.findViewById(R.id.edtExpDesc);

        edtStart.setPrefix(getString(R.string.field_start));
        edtEnd.setPrefix(getString(R.string.field_end));
        // Each date field opens its own picker, and that picker's listener writes the chosen date
        // back into the same field.
        edtStart.setOnClickListener(createDatePickerListener(onStartDate, START_DATE));
        edtEnd.setOnClickListener(createDatePickerListener(onEndDate, END_DATE));

        edtCompany.setText(mExperience.company);
        edtTitle.setText(mExperience.title);
        edtStart.setText(mExperience.start_date);
        edtEnd.setText(mExperience.end_date);
        edtLocation.setText(mExperience.location);
        edtDesc.setText(mExperience.description);

        // The switch only hides or shows the end field; isValid reads that visibility to decide
        // whether the end date is sent.
        Switch expSwitch = (Switch) view.findViewById(R.id.switchExpCurent);
        expSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    edtEnd.setVisibility(View.GONE);
                }else{
                    edtEnd.setVisibility(View.VISIBLE);
                }
            }
        });

        Button btnDelete = (Button) view.findViewById(R.id.btnRemove);
        // Shown only for an edit whose id is not 0, since deleteExperience addresses the entry by
        // that id.
        if(isEdit && mExperience.id != 0){
            btnDelete.setVisibility(View.VISIBLE);
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignored while an earlier save or delete is still running.
                    if(mPendingRequest != null && mPendingRequest.get() > 0){
                        return;
                    }
                    // A delete on its own needs one finish to close the screen.
                    mPendingRequest = new AtomicInteger(1);
                    experienceRequestQueue.addRequestFinishedListener(requestFinishedListener);
                    deleteExperience();
                }
            });
        }else{
            btnDelete.setVisibility(View.GONE);
        }
    }

    /**
     * Wraps one field's date listener and tag in a click handler, so both fields share
     * showDatePicker.
     */
    private View.OnClickListener createDatePickerListener(final DatePickerDialog.OnDateSetListener dateSetListener,
                                                          final String tag){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(tag,dateSetListener);
            }
        };
    }

    /**
     * Each click creates a fresh DatePickerFragment and passes the listener to it directly through
     * setCallBack.
     */
    private void showDatePicker(String tag, DatePickerDialog.OnDateSetListener listener){
        DatePickerFragment datePicker = new DatePickerFragment();
        datePicker.setArguments(DateUtil.getCalendarArgs());
        datePicker.setCallBack(listener);
        datePicker.show(getFragmentManager(), tag);
    }


    DatePickerDialog.OnDateSetListener onStartDate = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            // The formatted text from DateUtil.getDate is what isValid later sends as start_date.
            edtStart.setText(DateUtil.getDate(year,monthOfYear,dayOfMonth));
        }
    };

    DatePickerDialog.OnDateSetListener onEndDate = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            // Only sent as end_date while this field is visible.
            edtEnd.setText(DateUtil.getDate(year,monthOfYear,dayOfMonth));
        }
    };

    @Override
    public void menuActionDone() {
        if(isAdded()){
            AppUtil.hideKeyboard(getActivity(), getView());
        }
        // Ignored while an earlier save or delete is still running.
        if(mPendingRequest != null && mPendingRequest.get() > 0){
            return;
        }
        // Invalid input sends nothing and leaves the counter as it was, so the user can fix the
        // fields and save again.
        if(isValid()){
            if(isEdit){
                // An edit starts with its add; the delete is counted when the add has succeeded.
                mPendingRequest = new AtomicInteger(1);
                editExperience();
            }else{
                mPendingRequest = new AtomicInteger(1);
                addExperience();
            }
            experienceRequestQueue.addRequestFinishedListener(requestFinishedListener);
        }
    }

    @Override
    public String getActionMenuTitle() {
        return getString(R.string.save);
    }

    /**
     * Counts the empty required fields and marks each one with an error, while copying the filled
     * ones into mExperience; the optional fields are copied on every call. Example: empty company
     * and title give errorCtr 2 and false, yet start date, end date, location and description are
     * still copied.
     */
    public boolean isValid(){
        int errorCtr = 0;
        if(edtCompany.getText().toString().isEmpty()){
            errorCtr++ ;
            edtCompany.setError(getString(R.string.error_experience_company));
        }else{
            mExperience.company = edtCompany.getText().toString();
        }
        if(edtTitle.getText().toString().isEmpty()){
            errorCtr++ ;
            edtTitle.setError(getString(R.string.error_experience_title));
        }else{
            mExperience.title = edtTitle.getText().toString();
        }
        if(edtStart.getText().toString().isEmpty()){
            errorCtr++ ;
            edtStart.setError(getString(R.string.error_experience_start_date));
        }else{
            mExperience.start_date = edtStart.getText().toString();
        }
        // A current position (the switch on, the end date hidden) has an empty end date.
        mExperience.end_date = edtEnd.getVisibility() == View.VISIBLE ? edtEnd.getText().toString() : "";
        mExperience.location = edtLocation.getText().toString();
        mExperience.description = edtDesc.getText().toString();
        return errorCtr == 0;
    }
}

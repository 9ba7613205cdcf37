/*
 * Runs the last onboarding step, where the user may name an assistant by email before the profile
 * is published. The toolbar action starts a chain of requests. With an office, it posts the office
 * first, then either adds the assistant (if an email was typed) or publishes directly. Without an
 * office, it adds the assistant and then publishes. When publishing succeeds, the onboarding
 * preferences are cleared and SuccessActivity starts in a fresh task. While a request runs,
 * showProgressBar swaps the toolbar's action item for a loading item; both items are captured in
 * onPrepareOptionsMenu.
 */
package io.tornebex.tornebex.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.AdminList;
import io.tornebex.tornebex.objects.Office;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.Toaster;

import org.json.JSONException;
import org.json.JSONObject;

public class OnboardingAddAdminFragment extends Fragment {

    private SharedPreferences prefs;
    private Activity mActivity;

    private EditText edtAdminEmail, edtAdminNotes;
    private MenuItem menuItemSave, menuItemLoading;
    private Office office;
    private UserSession session;

    private boolean isOfficeAdded = false;
    private boolean isAdminAdded = false;
    private boolean isAdminSkip = false;
    private boolean hasOffice = false;
    private boolean isDone = false;

    public static final int REQ_DOCTOR_GET = 0;
    public static final int REQ_DOCTOR_PUBLISH = 1;

    public static final String HAS_OFFICE = "hasOffice";

    public static OnboardingAddAdminFragment newInstance (Bundle bdl, boolean hasOffice) {
        OnboardingAddAdminFragment frag = new OnboardingAddAdminFragment();
        // Writes the flag into the caller's bundle, which is expected to also carry the
        // "user_session" and "office" parcelables read in onCreateView.
        bdl.putBoolean(HAS_OFFICE, hasOffice);
        frag.setArguments(bdl);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_admin, container,false);

        EventBus.getDefault().post(new UpdateActionBarTitleEvent(getString(R.string.header_assistant_access)));
        setHasOptionsMenu(true);

        UserSingleton hdSession = UserSingleton.getInstance(getActivity());
        hdSession.requestUserUpdate(true, false);
        session = hdSession.getUserSession();
        // The same preferences file is wiped in gotoSuccess once publishing has succeeded.
        prefs = getActivity().getSharedPreferences("OfficeFragmentPrefsFile", Context.MODE_PRIVATE);

        // When arguments exist, the session and office they carry replace the session just read
        // from the singleton.
        if (getArguments() != null) {
            hasOffice = getArguments().getBoolean(HAS_OFFICE);
            session = getArguments().getParcelable("user_session");
            office = getArguments().getParcelable("office");
        }

        initViews(view);

        if (hasOffice) {
            // The watcher is attached only in office mode, where the action title switches between
            // Skip and Send as the email field is emptied or filled.
            edtAdminEmail.addTextChangedListener(skipTextWatcher);
        }

        return view;
    }

    private void initViews (View view) {

        edtAdminEmail = (EditText)view.findViewById(R.id.edtEmail);
        edtAdminNotes = (EditText)view.findViewById(R.id.edtNotes);

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.next, menu);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // These two items are stored for showProgressBar; any request started before the menu is
        // prepared would find them null.
        menuItemSave = menu.findItem(R.id.action_next);
        menuItemSave.setEnabled(true);
        menuItemLoading = menu.findItem(R.id.action_progressBar);

        // With an office, the title starts as Skip because the field is empty; the text watcher
        // then keeps it in step with the field.
        if(hasOffice) {
            menuItemSave.setTitle(R.string.skip);
        }else{
            menuItemSave.setTitle(R.string.send);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();

                break;
            case R.id.action_next:

                // With an office, the admin or publish request is sent only once the office
                // succeeds (addOfficeRequestSuccessListener).
                if(hasOffice) {
                    // Decided at tap time and read later by the office success listener, so
                    // clearing the field afterwards does not change the branch taken.
                    isAdminSkip = (edtAdminEmail.getText().length() == 0)? true: false;
                    addOffice();
                }else{
                    addAdmin();
                }

                break;
        }
        // The super result is returned whichever item was handled.
        return super.onOptionsItemSelected(item);
    }


    //requests
    private void addAdmin() {

        // An empty email sends nothing and gives no feedback; without an office, tapping Send on
        // an empty field therefore does nothing.
        if(edtAdminEmail.getText().length() != 0) {

            // The assistant URL uses the username from the fragment's session, while addOffice and
            // publish take it from the singleton.
            String url = DoctorApi.addAdmin(session.user.username);
            JSONObject params = new JSONObject();
            // A JSONException here is only printed, and the request is still sent with whatever
            // fields were added.
            try {
                params.put("email", edtAdminEmail.getText().toString());
                params.put("notes", edtAdminNotes.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String authToken = session.getAuthToken();
            TorneBexRequest<AdminList> request = new TorneBexRequest<>(getActivity(),
                    Request.Method.POST, url, AdminList.class, TorneBexHelper.generateHeaders(authToken), params,
                    adminAddRequestSuccessListener(), requestFailListener());
            // Progress is shown before enqueueing; the success and error listeners hide it again.
            showProgressBar(true);
            RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
        }
    }

    private void addOffice() {
        String url = TorneBexApi.getOfficeUrl(UserSingleton.getInstance(getActivity()).getUsername());
        // If there is no office, only a toast is shown and nothing further is sent.
        if (office == null) {
            Toaster.show(getActivity(), "Office not found",  Toast.LENGTH_SHORT);
        } else {
            // The office argument is serialised as the request body; the token comes from the
            // singleton, not from the argument session.
            JSONObject params = office.toJsonObject();
            String authToken = UserSingleton.getInstance(getActivity()).getAuthToken();
            TorneBexRequest<Office> request = new TorneBexRequest<>(getActivity(),
                    Request.Method.POST, url, Office.class, TorneBexHelper.generateHeaders(authToken), params,
                    addOfficeRequestSuccessListener(), requestFailListener());
            showProgressBar(true);
            RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
        }
    }

    private void publish() {

        // Publishing sends no body: the URL and the auth header are enough.
        String url = DoctorApi.publish(UserSingleton.getInstance(getActivity()).getUsername());
        String authToken = session.getAuthToken();
        TorneBexRequest<User> request = new TorneBexRequest<>(getActivity(),
                Request.Method.POST, url, User.class, TorneBexHelper.generateHeaders(authToken), null,
                requestSuccessListener(REQ_DOCTOR_PUBLISH), requestFailListener());
        showProgressBar(true);
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);

    }

    /**
     * Shared by every User response; the tag picks the branch. REQ_DOCTOR_GET replaces the cached
     * session's user, and REQ_DOCTOR_PUBLISH ends the flow.
     */
    private Response.Listener requestSuccessListener(final int tag){
        return new Response.Listener<User>(){

            @Override
            public void onResponse(User response) {
                if(response != null) {
                    if(tag == REQ_DOCTOR_GET) {
                        UserSingleton hdSession = UserSingleton.getInstance(getActivity());
                        UserSession userSession = hdSession.getUserSession();
                        userSession.user = response;
                        session = userSession;
                    } else if (tag == REQ_DOCTOR_PUBLISH) {
                        // The success screen mode reflects the path: no office gives
                        // MODE_DOCTOR_ASSISTANT, an office gives MODE_DOCTOR_OFFICE.
                        if(!hasOffice) {
                            gotoSuccess(SuccessFragment.MODE_DOCTOR_ASSISTANT);
                        }else {
                            gotoSuccess(SuccessFragment.MODE_DOCTOR_OFFICE);
                        }
                    }
                }
            }
        };
    }

    private Response.Listener adminAddRequestSuccessListener() {
        return new Response.Listener<AdminList>() {

            @Override
            public void onResponse(AdminList response) {
                if(response != null) {
                    // The spinner is hidden only briefly, because publish() shows it again
                    // straight away.
                    showProgressBar(false);
                    isAdminAdded = true;
                    publish();
                }
            }
        };
    }


    private Response.Listener addOfficeRequestSuccessListener() {
        return new Response.Listener<Office>() {

            @Override
            public void onResponse(Office response) {
                if(response != null) {
                    showProgressBar(false);
                    isOfficeAdded = true;
                    // Sends the assistant when an email was present at tap time; otherwise it goes
                    // straight to publishing.
                    if(!isAdminSkip) {
                        addAdmin();
                    }else{
                        publish();
                    }
                }
            }
        };
    }



    private Response.ErrorListener requestFailListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Any failure in the chain restores the action item, so the user can tap again; in
                // office mode that tap starts over by posting the office again.
                showProgressBar(false);
                NetworkUtils.getErrorResponseObject(error);
            }
        };
    }


    private void showProgressBar(boolean show) {
        menuItemLoading.setVisible(show);
        menuItemSave.setVisible(!show);
    }

    private void done(int mode) {
        publish();
    }

    private void gotoSuccess(int mode) {

        if(prefs != null) {
            // commit writes synchronously, so the cleared preferences are stored before this
            // activity finishes.
            prefs.edit().clear().commit();
        }

        Intent intent = new Intent(mActivity, SuccessActivity.class);
        intent.putExtra("mode", mode);
        // NEW_TASK with CLEAR_TASK makes SuccessActivity the root of a new task, so Back cannot
        // return to the onboarding screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mActivity.startActivity(intent);
        mActivity.finish();

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for gotoSuccess, which runs from a network callback and uses this stored activity
        // instead of getActivity().
        mActivity = activity;
    }


    TextWatcher skipTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Reads the field directly rather than the Editable argument; both hold the same text.
            if(edtAdminEmail.getText().length() != 0) menuItemSave.setTitle(R.string.send);
            else menuItemSave.setTitle(R.string.skip);

        }
    };



}

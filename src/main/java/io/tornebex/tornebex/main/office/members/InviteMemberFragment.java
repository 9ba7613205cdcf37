/*
 * Collects an email address, checks it, and sends it as a JSON POST to the members endpoint of one
 * office, using the current user's auth token. The office slug and username reach the fragment
 * through the arguments bundle built by newInstance and are read back in onCreateView. The done
 * menu action runs validation and then the request, and a progress bar shows while the request is
 * pending. On success the host activity is told through InviteListener, which onAttach requires
 * the host to implement. On failure each returned ApiError is shown either on the email field or
 * as a toast.
 */
package io.tornebex.tornebex.main.office.members;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.api.OfficeApi;
import io.tornebex.tornebex.base.BaseActionFragment;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.ApiError;
import io.tornebex.tornebex.objects.ItemList;
import io.tornebex.tornebex.utils.LogUtil;
import io.tornebex.tornebex.utils.Toaster;
import io.tornebex.tornebex.utils.Validator;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment class for inviting a member to an office
 *
 */
public class InviteMemberFragment extends BaseActionFragment {

    /**
     * Bundle keys written by newInstance and read in onCreateView; both sides must use the same
     * strings.
     */
    private static String USERNAME = "username";
    private static String OFFICE_SLUG = "office-slug";

    // UI
    private EditText edtEmail;

    // Vars
    private InviteListener mListener;

    private String mOfficeSlug;
    private String mUsername;

    /**
     * The host activity implements this callback, and onAttach casts the activity to it, so a host
     * without it fails as soon as the fragment attaches.
     */
    public interface InviteListener {
        void onInviteSuccess();
    }

    /**
     * Values go into the arguments bundle rather than fields so that they survive when the system
     * recreates the fragment.
     */
    public static InviteMemberFragment newInstance(String username, String officeSlug) {
        InviteMemberFragment frag = new InviteMemberFragment();

        Bundle bdl = new Bundle();
        bdl.putString(USERNAME, username);
        bdl.putString(OFFICE_SLUG, officeSlug);

        frag.setArguments(bdl);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_office_member_invite, container, false);

        // getArguments is non-null only when the fragment was built through newInstance.
        mOfficeSlug = getArguments().getString(OFFICE_SLUG);
        mUsername = getArguments().getString(USERNAME);

        // Registers for options menu callbacks; the overridden menuActionDone is where the invite
        // starts.
        setHasOptionsMenu(true);

        initViews(view);

        return view;
    }

    private void initViews(View view) {
        edtEmail = (EditText) view.findViewById(R.id.invite_edtEmail);
    }

    @Override
    public void menuActionDone() {
        // Invalid input stops here, with the error already set on the field by isValid, so no
        // request is sent.
        if (isValid()) {
            inviteUser(edtEmail.getText().toString());
        }
    }

    public void inviteUser(String email) {

        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is {"email": email} and goes to the members URL for mOfficeSlug; the ItemList
        // response is only logged.
        TorneBexRequest<ItemList> request = new TorneBexRequest<>(getActivity(),
                Request.Method.POST,
                OfficeApi.getMembers(mOfficeSlug),
                ItemList.class,
                TorneBexHelper.generateHeaders(UserSingleton.getInstance(getActivity()).getAuthToken()),
                params,
                new Response.Listener<ItemList>() {

                    @Override
                    public void onResponse(ItemList response) {
                        showProgressBar(false);
                        LogUtil.d("success " + response.toString());

                        // In OfficeInviteActivity this posts an update event for the office page
                        // and closes the screen.
                        mListener.onInviteSuccess();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgressBar(false);
                        // NetworkUtils turns the Volley error into ApiError items, and each one is
                        // handled by showError.
                        showErrors(NetworkUtils.getErrorResponse(error));
                    }
                });

        // Shown before queueing; both response callbacks hide it again.
        showProgressBar(true);
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    public void showErrors(List<ApiError> errors) {
        for (ApiError error : errors) {
            showError(error);
        }
    }

    public void showError(ApiError error) {
        // A matching code puts a localized message on the email field, and any other code shows
        // the server's message text in a short toast.
        switch (error.code) {
            // Email already exists
            case 1056:
                edtEmail.setError(getString(R.string.error_email_exist));
                break;

            default:
                Toaster.show(getActivity(), error.message, Toast.LENGTH_SHORT);
        }
    }

    public boolean isValid() {
        // Collects the result in ret so that every check runs and flags its own field before one
        // result is returned.
        boolean ret = true;

        // Email
        if (!Validator.isValidEmail(edtEmail.getText().toString())) {
            edtEmail.setError(getString(R.string.error_email));
            ret = false;
        }

        return ret;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A context that is not an Activity, or an Activity that does not implement
            // InviteListener, throws here, and the exception is rethrown with a message naming the
            // host class.
            Activity a = (Activity) context;
            mListener = (InviteListener) a;
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().getClass().getSimpleName()
                    + " must implement InviteListener");
        }
    }
}

/*
 * Sends a request to add an admin, identified by email plus free-text notes, on behalf of the user
 * in the UserSession passed as an argument. The session is read in onCreate and supplies both the
 * username for the endpoint and the auth token. The done action runs isValid, and only a valid
 * email leads to addAdmin, which POSTs a JSON body. Success posts a sticky UpdateUserAdminEvent
 * and closes the host activity. Failure hides the progress indicator and routes each returned
 * ApiError either to the email field or to a toast.
 */
package io.tornebex.tornebex.main.admin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseActionFragment;
import io.tornebex.tornebex.bus.UpdateUserAdminEvent;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.AdminList;
import io.tornebex.tornebex.objects.ApiError;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.LogUtil;
import io.tornebex.tornebex.utils.Toaster;
import io.tornebex.tornebex.utils.Validator;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAdminFragment extends BaseActionFragment {
    private EditText edtAdminEmail;
    private EditText edtAdminNotes;
    private UserSession mUserSession;

    /**
     * Stores the session under "user_session", which is the key onCreate reads and also the intent
     * extra key the host activity forwards.
     */
    public static AddAdminFragment newInstance(UserSession userSession) {
        Bundle bdl = new Bundle();
        bdl.putParcelable("user_session", userSession);

        AddAdminFragment frag = new AddAdminFragment();
        frag.setArguments(bdl);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mUserSession stays null if no arguments were set; newInstance always sets them.
        if (getArguments() != null) {
            mUserSession = getArguments().getParcelable("user_session");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_admin, container, false);
        // Turns on the options menu for this fragment; menuActionDone is the override that reacts
        // to its done action.
        setHasOptionsMenu(true);

        edtAdminEmail = (EditText) view.findViewById(R.id.edtEmail);
        edtAdminNotes = (EditText) view.findViewById(R.id.edtNotes);

        return view;
    }

    private void addAdmin() {
        // The username in the URL and the token in the headers both come from the session passed
        // in, not from UserSingleton.
        String url = DoctorApi.addAdmin(mUserSession.user.username);

        JSONObject params = new JSONObject();

        // JSONObject.put only throws for a null key or a non-finite number, so these string puts
        // are not expected to fail. If one did, the request would still go out with the fields set
        // so far.
        try {
            params.put("email", edtAdminEmail.getText().toString());
            params.put("notes", edtAdminNotes.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String authToken = mUserSession.getAuthToken();
        TorneBexRequest<AdminList> request = new TorneBexRequest<AdminList>(getActivity(),
                Request.Method.POST, url, AdminList.class,
                TorneBexHelper.generateHeaders(authToken), params,
                new Response.Listener<AdminList>() {
                    @Override
                    public void onResponse(AdminList response) {
                        LogUtil.d("success");
                        // isAdded skips UI work if the fragment was detached while the request was
                        // in flight, when getActivity would return null.
                        if (isAdded()) {
                            // Posted as sticky so that AdminListFragment can still get it after
                            // this activity finishes. That fragment refreshes its list and then
                            // removes the event.
                            EventBus.getDefault().postSticky(new UpdateUserAdminEvent());
                            getActivity().finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.d("error " + error);
                        if (isAdded()) {
                            showProgressBar(false);
                            showErrors(NetworkUtils.getErrorResponse(error));
                        }
                    }
                });

        // The indicator is shown before enqueueing. Only the error path hides it again, since
        // success finishes the activity.
        showProgressBar(true);
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    public void showErrors(List<ApiError> errors) {
        for (ApiError error : errors) {
            showError(error);
        }
    }

    public void showError(ApiError error) {
        // Two specific codes attach a message to the email field. Any other code shows the
        // server's own message as a short toast, and several errors can be shown one after another
        // by showErrors.
        switch (error.code) {
            case 1055:
                edtAdminEmail.setError(getString(R.string.error_admin_self));
                break;
            case 1072:
                edtAdminEmail.setError(getString(R.string.error_email_registered));
                break;
            default:
                Toaster.show(getActivity(), error.message, Toast.LENGTH_SHORT);
                break;
        }
    }

    public boolean isValid() {
        // Only the email format is checked, so notes may be empty. The result is true exactly when
        // Validator accepts the email.
        int errorCtr = 0;

        if (!Validator.isValidEmail(edtAdminEmail.getText().toString())) {
            errorCtr++;
            edtAdminEmail.setError(getString(R.string.error_email));
        }

        return (errorCtr == 0);
    }

    @Override
    public void menuActionDone() {
        // Invalid input leaves the error shown on the field and sends no request.
        if (isValid()) {
            addAdmin();
        }
    }
}

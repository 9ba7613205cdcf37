/*
 * Lets the signed-in user change the account email. The done action calls menuActionDone, which
 * sends a PUT with a JSON body {"email": text} and the session's auth headers through the shared
 * request queue, and turns the progress bar on. On success the input and its label are hidden, a
 * note naming the new address is shown and the menu items are hidden. On failure each returned
 * ApiError is shown, either on the field or as a toast. Both callbacks return at once if the
 * fragment is no longer added.
 */
package io.tornebex.tornebex.main.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.AuthApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseActionFragment;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.ApiError;
import io.tornebex.tornebex.utils.Toaster;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeEmailFragment extends BaseActionFragment {

    private EditText edtEmail;
    /**
     * tvLabel and edtEmail are hidden after a successful change, and tvVerify then shows the note
     * naming the new address.
     */
    private TextView tvLabel, tvVerify;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_email, container, false);

        edtEmail = (EditText) view.findViewById(R.id.settings_email);
        tvLabel = (TextView) view.findViewById(R.id.settings_email_label);
        tvVerify = (TextView) view.findViewById(R.id.settings_email_result);

        // Lets this fragment add items to the options menu.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Only builds and queues the request; menuActionDone turns the progress bar on, and whichever
     * callback runs turns it off again.
     */
    public void changeEmail(final String newEmail) {

        String url = AuthApi.changeEmail();

        UserSingleton hdSession = UserSingleton.getInstance(getActivity());
        String authToken = hdSession.getAuthToken();

        JSONObject params = new JSONObject();
        try {
            params.put("email", newEmail);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TorneBexRequest<JsonObject> request = new TorneBexRequest<JsonObject>(
                getActivity(),
                Request.Method.PUT,
                url,
                JsonObject.class,
                TorneBexHelper.generateHeaders(authToken),
                params,
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        // The user may have left the screen while the request ran.
                        if (!isAdded()) {
                            return;
                        }
                        showVerifyEmailNote(newEmail);
                        showProgressBar(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isAdded()) {
                            return;
                        }
                        showProgressBar(false);
                        // NetworkUtils turns the Volley error into a list of ApiError, and each
                        // one goes through showError; an empty list only hides the progress bar.
                        showErrors(NetworkUtils.getErrorResponse(error));
                    }
                });

        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    public void showVerifyEmailNote(String newEmail) {
        tvLabel.setVisibility(View.GONE);
        edtEmail.setVisibility(View.GONE);
        tvVerify.setVisibility(View.VISIBLE);
        // The submitted address is passed as the format argument of the string resource, so the
        // note names the email the user typed, not one read back from the server.
        tvVerify.setText(getString(R.string.settings_verify_email, newEmail));
        // Hiding the menu removes the done action, since the input it reads is now hidden.
        hideMenuItems();
    }

    public void showErrors(List<ApiError> errors) {
        for (ApiError error : errors) {
            showError(error);
        }
    }

    public void showError(ApiError error) {
        // Only code 1056 becomes an error on edtEmail itself; every other code falls back to a
        // short toast with the server's message.
        switch (error.code) {
            // email already registered
            case 1056:
                edtEmail.setError(getString(R.string.error_email_registered));
                break;
            default:
                Toaster.show(getActivity(), error.message, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void menuActionDone() {
        // The text is sent as typed, with no local check; a rejected address comes back through
        // showErrors.
        changeEmail(edtEmail.getText().toString());
        // Volley delivers callbacks later on the main thread, so the progress bar is shown before
        // either callback can hide it.
        showProgressBar(true);
    }

    @Override
    public String getActionMenuTitle() {
        return getString(R.string.done);
    }
}

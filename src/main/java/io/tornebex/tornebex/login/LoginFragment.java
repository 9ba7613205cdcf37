/*
 * Collects an email address and sends it as a PUT login request; when a non-null session comes
 * back, it posts an event that moves to the email verification screen in login mode. On failure it
 * parses the error body's "errors" array into ApiError objects and shows them. The options menu
 * drives the flow: onPrepareOptionsMenu captures the next and progress items, the next item runs
 * preValidate and then login, and showProgressBar swaps those two items while a request is
 * pending. edtEmail is bound in onCreateView and read both when the request is built and again
 * when the response arrives.
 */
package io.tornebex.tornebex.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.api.AuthApi;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.main.common.EmailVerifyFragment;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.ApiError;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.ErrorUtils;
import io.tornebex.tornebex.utils.LogUtil;
import io.tornebex.tornebex.utils.ResourceUtil;
import io.tornebex.tornebex.utils.Toaster;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
    /**
     * Bound in onPrepareOptionsMenu; showProgressBar keeps exactly one of the pair visible, so
     * these must be set before any request starts, which holds because login is only reached by
     * selecting the next item.
     */
    private MenuItem menuItemNext, menuItemLoading;
    private EditText edtEmail;

    private void login() {
        String url = AuthApi.getLoginUrl();
        JSONObject params = new JSONObject();
        try {
            // The email is sent as typed, with no trimming, because preValidate only checks for an
            // empty field.
            params.put("email", edtEmail.getText().toString());
        } catch (JSONException e) {
            // A JSONException is only printed, and the request still goes out with whatever params
            // hold.
            e.printStackTrace();
        }
        // This form of TorneBexRequest takes no header argument, unlike the session-based requests
        // in NotificationHandler.
        TorneBexRequest<UserSession> request = new TorneBexRequest<>(
                getActivity(), Request.Method.PUT, url,
                UserSession.class, params,
                requestSuccessListener(), requestFailListener());
        // The next item is hidden before enqueueing, so it cannot be tapped again until one of the
        // listeners restores it.
        showProgressBar(true);
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    private Response.Listener requestSuccessListener() {
        return new Response.Listener<UserSession>() {
            @Override
            public void onResponse(UserSession response) {
                showProgressBar(false);
                // A null response restores the next item and shows nothing else.
                if (response != null) {
                    User user = new User();
                    // The user handed to the verification screen carries only the email, read from
                    // the field when the response arrives, not when the request was sent.
                    user.email = edtEmail.getText().toString();
                    System.out.println(response);
                    EventBus.getDefault().post(new MoveToFragmentEvent(
                            EmailVerifyFragment.newInstance(EmailVerifyFragment.MODE_LOGIN, null, user)
                    ));
                }
            }
        };
    }

    private Response.ErrorListener requestFailListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgressBar(false);
                // Errors whose response body cannot be turned into a JSON object only reset the
                // menu and show no message.
                if (error != null && NetworkUtils.getErrorResponseObject(error) != null) {
                    LogUtil.d(error.toString());
                    JsonObject obj = NetworkUtils.getErrorResponseObject(error);
                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the generic List<ApiError> type, so
                    // Gson builds ApiError elements instead of generic maps.
                    Type listType = new TypeToken<List<ApiError>>() {
                    }.getType();
                    // If the body has no "errors" key, getAsJsonArray gives null, Gson returns
                    // null for a null element, and showErrors then returns without showing
                    // anything.
                    List<ApiError> apiErrors = gson.fromJson(obj.getAsJsonArray("errors"), listType);
                    showErrors(apiErrors);
                }
            }
        };
    }

    /**
     * Only an empty field is rejected. For example, an empty field adds PRE_REQUIRED_EMAIL, the
     * error is shown on the field, and false stops login from running.
     */
    private boolean preValidate() {
        List<ApiError> errors = new ArrayList<>();
        if (edtEmail.getText().length() == 0) {
            errors.add(new ApiError(ErrorUtils.PRE_REQUIRED_EMAIL));
        }
        if (errors.size() > 0) {
            showErrors(errors);
            return false;
        }
        return true;
    }

    private void showErrors(List<ApiError> apiErrors) {
        LogUtil.d("showerrors");
        System.out.println(apiErrors);
        // A null or empty list shows nothing.
        if(apiErrors == null || apiErrors.size() == 0) return;
        List<Integer> errorCodes = ApiError.getErrorCodes(apiErrors);
        // At most one message is shown, in priority order: required email, then invalid email,
        // then the mobile-number code, all attached to the email field.
        if(errorCodes.indexOf(ErrorUtils.PRE_REQUIRED_EMAIL) != -1) {
            edtEmail.setError(ResourceUtil.getApiErrorMessage(getActivity(), ErrorUtils.PRE_REQUIRED_EMAIL));
        } else if (errorCodes.indexOf(ErrorUtils.INVALID_EMAIL) != -1) {
            edtEmail.setError(ResourceUtil.getApiErrorMessage(getActivity(), ErrorUtils.INVALID_EMAIL));
        } else if (errorCodes.indexOf(ErrorUtils.MOBILENUMBER_NOT_ASSOCIATED) != -1) {
            edtEmail.setError(ResourceUtil.getApiErrorMessage(getActivity(), ErrorUtils.MOBILENUMBER_NOT_ASSOCIATED));
        } else {
            //toast uncaught errors
            ApiError uncaughtError = apiErrors.get(0);
            Toaster.showInHandler(getActivity(), uncaughtError.message + "", Toast.LENGTH_SHORT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // The title event is posted every time the view is created, including when the view is
        // recreated from the back stack.
        EventBus.getDefault().post(new UpdateActionBarTitleEvent(getString(R.string.header_login)));
        edtEmail = (EditText) view.findViewById(R.id.edtEmail);

        // Without this call, the fragment's onCreateOptionsMenu, onPrepareOptionsMenu and
        // onOptionsItemSelected are not invoked.
        setHasOptionsMenu(true);
        return view;
    }

    private void showProgressBar(boolean flag) {
        menuItemLoading.setVisible(flag);
        menuItemNext.setVisible(!flag);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items added by the activity or other fragments, so the menu holds
        // only this screen's items.
        menu.clear();
        inflater.inflate(R.menu.next, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menuItemNext = menu.findItem(R.id.action_next);
        menuItemNext.setEnabled(true);
        menuItemLoading = menu.findItem(R.id.action_progressBar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.action_next:
                // login runs only when preValidate returns true.
                if (preValidate()) login();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Shows a verification prompt for a signup or a login and lets the user resend the request from a
 * retry link. The factory packs mode, role and user into the arguments, onCreateView reads them
 * back, and initViews picks the message text and which retry listener to attach. Register sends a
 * PUT with the user's signup parameters to an admin or doctor endpoint chosen by role, while login
 * sends a PUT carrying only the user's email; both go through the shared request queue. The
 * progress bar is shown when a request is queued and hidden again by the success or error
 * callback.
 */
package io.tornebex.tornebex.main.common;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.api.AuthApi;
import io.tornebex.tornebex.api.TorneBexApi;
import io.tornebex.tornebex.network.GsonRequest;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send Email Verify
 */
public class EmailVerifyFragment extends Fragment {
    /**
     * Mode values must match the switch cases in initViews; any other value leaves the layout's
     * default message and attaches no retry listener.
     */
    public static final int MODE_SIGNUP = 0;
    public static final int MODE_LOGIN = 1;

    private int mode;
    private String userRole;
    private User user;
    private ProgressBar pbLoader;

    /**
     * The bundle keys here are the same literal strings onCreateView reads, so renaming one side
     * silently gives 0 or null on the other; a missing mode reads as 0, which is MODE_SIGNUP.
     */
    public static EmailVerifyFragment newInstance(int mode, String role, User doc) {
        EmailVerifyFragment frag = new EmailVerifyFragment();
        Bundle bdl = new Bundle();
        bdl.putInt("mode", mode);
        bdl.putString("userRole", role);
        bdl.putParcelable("DOC", doc);
        frag.setArguments(bdl);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_verify, container, false);
        setHasOptionsMenu(false);

        // Views are set up only when arguments exist; without them pbLoader stays null and no
        // retry listener is attached, so register and login cannot be reached.
        if (getArguments() != null) {
            mode = getArguments().getInt("mode");
            userRole = getArguments().getString("userRole");
            user = getArguments().getParcelable("DOC");
            initViews(view);
        }
        return view;
    }

    private void initViews(View view) {
        LogUtil.d("initViews");
        LogUtil.d("mode:" + mode);
        LogUtil.d("role:" + userRole);

        TextView tvMessage = (TextView) view.findViewById(R.id.tv_label);
        TextView tvRetry = (TextView) view.findViewById(R.id.tv_retry);
        pbLoader = (ProgressBar) view.findViewById(R.id.pb_loader);

        // Hidden at start; register and login make it visible and their callbacks hide it again.
        pbLoader.setVisibility(View.GONE);

        switch (mode) {
            case MODE_SIGNUP:
                tvMessage.setText(getResources().getString(R.string.verify_signup));
                tvRetry.setOnClickListener(retrySignup);
                break;
            case MODE_LOGIN:
                tvMessage.setText(getResources().getString(R.string.verify_login));
                tvRetry.setOnClickListener(retryLogin);
                break;
        }
    }

    /**
     * Field initializers run during construction, so both listeners already exist when initViews
     * attaches one of them.
     */
    View.OnClickListener retrySignup = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            register(userRole);
        }
    };

    View.OnClickListener retryLogin = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            login();
        }
    };

    private void register(String userRole) {
        // Signup parameters come from the user passed to newInstance, so each retry resends the
        // same data.
        JSONObject params = user.getDoctorSignupParams();

        String url = null;

        // "A" = admin, "D" = doctor
        if ("A".equals(userRole)) {
            url = TorneBexApi.getRegisterAdminApi();
        } else if ("D".equals(userRole)) {
            url = TorneBexApi.getRegisterDoctorApi();
        }

        GsonRequest<User> request = new GsonRequest(
                Request.Method.PUT,
                url,
                User.class,
                params,
                requestSuccessListener(params),
                requestFailListener()
        );
        // The loader is shown right before queuing so it covers the whole request until a callback
        // hides it.
        pbLoader.setVisibility(View.VISIBLE);
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    private void login() {
        String url = AuthApi.getLoginUrl();

        JSONObject params = new JSONObject();

        // A JSONException from put is only printed, and the request is still sent with whatever
        // params holds.
        try {
            params.put("email", this.user.email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        GsonRequest<UserSession> request = new GsonRequest<>(
                Request.Method.PUT,
                url,
                UserSession.class,
                params,
                new Response.Listener<UserSession>() {
                    @Override
                    public void onResponse(UserSession response) {
                        // On success the session is only logged and the loader hidden; nothing
                        // else is done with it.
                        LogUtil.w("Success: "+response);
                        pbLoader.setVisibility(View.GONE);
                    }
                },
                requestFailListener()
        );
        pbLoader.setVisibility(View.VISIBLE);
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    /**
     * Returns the signup success callback, which logs the user and hides the loader when the
     * response is non-null.
     */
    private Response.Listener requestSuccessListener(final JSONObject params) {
        return new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                if(response != null) {
                    LogUtil.w("Success: " + response);
                    pbLoader.setVisibility(View.GONE);
                }
            }
        };
    }

    private Response.ErrorListener requestFailListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error body is parsed once for the null check and again for logging; the
                // loader is hidden whether or not a body exists.
                if(NetworkUtils.getErrorResponseObject(error) != null) {
                    JsonObject obj = NetworkUtils.getErrorResponseObject(error);
                    LogUtil.d("Network Error: " + obj.toString());
                }
                pbLoader.setVisibility(View.GONE);
            }
        };
    }
}

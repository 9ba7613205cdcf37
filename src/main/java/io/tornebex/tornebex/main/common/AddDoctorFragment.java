/*
 * Lets an admin invite a doctor by email. As the email field changes, a valid address is looked up
 * on the server after a short pause, and the result decides whether an existing user's name and
 * photo are shown or the first and last name fields are revealed. The doesUserExists flag carries
 * that outcome to validate(), which gates both submit paths. actionDone posts the form as a
 * SendRequestEvent for another subscriber to send. menuActionDone posts the invite itself,
 * announces the new doctor with a sticky event and goes back.
 */
package io.tornebex.tornebex.main.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.AdminApi;
import io.tornebex.tornebex.api.TorneBexApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseActionFragment;
import io.tornebex.tornebex.bus.MainUpdateEvent;
import io.tornebex.tornebex.bus.SendRequestEvent;
import io.tornebex.tornebex.bus.UpdateToolbarEvent;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.utils.Constants;
import io.tornebex.tornebex.utils.JsonUtil;
import io.tornebex.tornebex.utils.LogUtil;
import io.tornebex.tornebex.utils.Validator;
import io.tornebex.tornebex.views.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDoctorFragment extends BaseActionFragment {

    public static String TAG = "admin-invite-doctor";

    /**
     * Set by each lookup result and cleared on every edit. When true, validate() accepts the form
     * without first and last names.
     */
    private boolean doesUserExists;

    private MenuItem menuItemNext;

    private final int TRIGGER_SEARCH = 1;
    private final long TRIGGER_DELAY = 500L;

    private RelativeLayout layoutName;
    private RelativeLayout layoutUser;

    private CircleImageView imgUser;
    private TextView tvName;

    private ProgressBar mLoading;

    private EditText edtDoctorEmail;
    private EditText edtFirstName;
    private EditText edtLastName;

    public static AddDoctorFragment newInstance(Bundle args) {
        AddDoctorFragment frag = new AddDoctorFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_doctor, container, false);

        // Onboarding mode asks the host to update its toolbar for this fragment and hides this
        // fragment's options menu; any other mode enables the menu.
        if (getArguments().getInt("mode", 0) == Constants.MODE_ONBOARDING_ADMIN) {
            EventBus.getDefault().post(new UpdateToolbarEvent(this));
            setHasOptionsMenu(false);
        } else {
            setHasOptionsMenu(true);
        }

        initViews(view);

        return view;
    }

    private void initViews(View view) {

        edtDoctorEmail = (EditText) view.findViewById(R.id.edtEmail);
        edtFirstName = (EditText) view.findViewById(R.id.edtFirstName);
        edtLastName = (EditText) view.findViewById(R.id.edtLastName);

        mLoading = (ProgressBar) view.findViewById(R.id.pb_loading_indicator);

        layoutName = (RelativeLayout) view.findViewById(R.id.lytDocName);
        layoutUser = (RelativeLayout) view.findViewById(R.id.lytDocUser);

        imgUser = (CircleImageView) view.findViewById(R.id.imgUser);
        tvName = (TextView) view.findViewById(R.id.tvDocName);

        edtDoctorEmail.addTextChangedListener(emailTextWatcher);
    }

    /**
     * Created without a Looper argument, so it delivers messages on the thread that constructs the
     * fragment. Each TRIGGER_SEARCH message carries the email text to look up in obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TRIGGER_SEARCH) {
                triggerSearch((String) msg.obj);
            }
        }
    };

    TextWatcher emailTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit voids the last lookup's result until the new email is looked up.
            doesUserExists = false;
            // Debounce the lookup so it only runs once typing pauses
            if (Validator.isValidEmail(edtDoctorEmail.getText().toString())) {
                // Dropping any queued lookup first means only the text present when typing pauses
                // is searched.
                handler.removeMessages(TRIGGER_SEARCH);
                Message message = new Message();
                message.what = TRIGGER_SEARCH;
                message.obj = s.toString();
                handler.sendMessageDelayed(message, TRIGGER_DELAY);
            } else {
                // An invalid address cancels a pending lookup and hides the spinner and both
                // result panels, so no earlier user stays on screen.
                handler.removeMessages(TRIGGER_SEARCH);
                showUserLayout(false);
                showLoading(false);
                showNameLayout(false);
            }
        }
    };

    private void triggerSearch(String s) {
        checkDoctorUser(s.toString());
    }

    /**
     * Sends the email in a PUT body with the session token in the headers. The listeners below
     * update the panels and doesUserExists when the answer arrives.
     */
    private void checkDoctorUser(String email) {
        String url = TorneBexApi.getDoctorRequest();
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The spinner is hidden again by the error listener, and by the success listener when a
        // user is returned.
        showLoading(true);
        UserSingleton hdSession = UserSingleton.getInstance(getActivity());
        String token = hdSession.getAuthToken();

        LogUtil.d("search " + email);

        TorneBexRequest<User> request = new TorneBexRequest<User>(
                getActivity(),
                Request.Method.PUT,
                url,
                User.class,
                TorneBexHelper.generateHeaders(token),
                params,
                requestSuccessListener(),
                requestFailureListener()
        );

        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    private Response.Listener requestSuccessListener() {
        return new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                // A returned user counts as existing, so validate() no longer needs the name
                // fields.
                if (response != null) {
                    doesUserExists = true;
                    showLoading(false);
                    JsonUtil.printObjectValues(response);
                    showUser(response);
                }
            }
        };
    }

    private Response.ErrorListener requestFailureListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoading(false);
                // Errors with status 500, or whose body cannot be read as a JSON object, only hide
                // the spinner and leave the panels as they were.
                if (NetworkUtils.getResponseStatus(error) == 500
                        || NetworkUtils.getErrorResponseObject(error) == null) {
                    return;
                }

                JsonObject obj = NetworkUtils.getErrorResponseObject(error);

                JsonArray errors = obj.getAsJsonArray("errors");

                // The first error entry with a handled code decides the outcome and returns. Code
                // 1043 reveals the name fields, while code 1059 with a user object in the body
                // shows that user.
                for(int i = 0; i < errors.size(); i++) {

                    JsonObject objError = (JsonObject) errors.get(i);

                    if (objError.get("code").getAsInt() == 1043) {
                        doesUserExists = false;
                        showNameLayout(true);
                        return;
                    } else if (objError.get("code").getAsInt() == 1059) {
                        doesUserExists = true;

                        JsonElement userJson = obj.get("user");

                        if (userJson.isJsonObject()) {
                            Gson gson = new Gson();
                            User user = gson.fromJson(userJson.getAsJsonObject(), User.class);
                            showUser(user);
                            return;
                        }
                    }

                }

                // Reached when the loop returns nothing, for example when no entry carries either
                // code; the user panel is hidden.
                showUserLayout(false);


            }
        };
    }

    /**
     * Used when the form is submitted through the event bus. The fields are packed by createParams
     * and posted with this fragment attached, leaving the network call to whichever subscriber
     * handles SendRequestEvent.
     */
    public void actionDone() {
        if (validate()) {
            SendRequestEvent requestEvent = new SendRequestEvent(createParams(), TAG);
            requestEvent.setFragment(this);
            EventBus.getDefault().post(requestEvent);
        }
    }

    @Override
    public void menuActionDone() {
        // Sends the invite directly as a POST with the same form parameters; nothing happens when
        // validate() fails.
        if (validate()) {
            String url = AdminApi.inviteDoctor();

            UserSingleton hdSession = UserSingleton.getInstance(getActivity());

            String token = hdSession.getAuthToken();


            TorneBexRequest<User> request = new TorneBexRequest<User>(getActivity(),
                    Request.Method.POST, url, User.class,
                    TorneBexHelper.generateHeaders(token),
                    createParams(),
                    new Response.Listener<User>() {
                        @Override
                        public void onResponse(User response) {
                            LogUtil.d("success add doctor");
                            LogUtil.d(response.toString());

                            // The returned user travels in the event's bundle under
                            // "user-admin-doctor". Posting it sticky keeps it for a subscriber
                            // that registers only after this screen closes.
                            Bundle bdl = new Bundle();
                            bdl.putParcelable("user-admin-doctor", response);

                            MainUpdateEvent event = new MainUpdateEvent("admin-add-doctor");
                            event.data = bdl;

                            EventBus.getDefault().postSticky(event);

                            // The response may arrive after the fragment has left its activity, in
                            // which case going back is skipped.
                            if (isAdded()) {
                                getActivity().onBackPressed();
                            }


                        }
                    }, new Response.ErrorListener() {
                // Failures are only logged, and the form stays open with its contents.
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtil.d("error add doctor");
                    LogUtil.d(error.toString());
                }
            });

            RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
        }

    }

    /**
     * Sends all three fields as typed, including empty names when the email belongs to an existing
     * user.
     */
    public JSONObject createParams() {
        JSONObject params = new JSONObject();

        try {
            params.put("email", edtDoctorEmail.getText().toString());
            params.put("first_name", edtFirstName.getText().toString());
            params.put("last_name", edtLastName.getText().toString());

            LogUtil.d("Post Request Event");

        } catch (JSONException e) {
            LogUtil.e("Exception" + e.toString());
        }

        return params;
    }

    /**
     * && binds tighter than ||, so this is true when the looked-up user exists or when both names
     * are non-empty. For example, no user with first "Ann" and last "" gives false.
     */
    public boolean validate() {
       return doesUserExists
                   ||
               edtFirstName.getText().toString().length() != 0
                   && edtLastName.getText().toString().length() != 0;
    }

    private void showUser(User user) {
        // Lookups finish asynchronously, so views and resources are touched only while the
        // fragment is still attached.
        if (isAdded()) {
            showUserLayout(true);
            showNameLayout(false);
            tvName.setText(getResources().getString(R.string.doc)
                    + " " + user.first_name + " " + user.last_name);

            String url = user.image_url;
            LogUtil.d(url);
            // Width and height of 0 ask Volley not to scale the photo. If the download fails, the
            // default user drawable is shown instead.
            ImageRequest request = new ImageRequest(url,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            imgUser.setImageBitmap(bitmap);
                        }
                    }, 0, 0, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            imgUser.setImageResource(R.drawable.img_user);
                        }
            });

            RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
        }
    }

    /**
     * These helpers use GONE rather than INVISIBLE, so hidden parts take no space in the layout.
     */
    private void showLoading(boolean value) {
        if (value) {
            mLoading.setVisibility(View.VISIBLE);
        } else {
            mLoading.setVisibility(View.GONE);
        }

    }

    private void showNameLayout(boolean value) {
        if (value) {
            layoutName.setVisibility(View.VISIBLE);
        } else {
            layoutName.setVisibility(View.GONE);
        }
    }

    private void showUserLayout(boolean value) {
        if (value) {
            layoutUser.setVisibility(View.VISIBLE);
        } else {
            layoutUser.setVisibility(View.GONE);
        }
    }

}

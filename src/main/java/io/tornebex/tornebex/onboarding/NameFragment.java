/*
 * Collects the first and last name during onboarding and sends them on as a SendRequestEvent
 * tagged with TAG. The caller's bundle supplies "mode" and "signUpAs", an optional "labelText"
 * that replaces the prompt, and an optional "user_params" user whose names prefill the fields.
 * actionDone first runs isValid, which shows per-field messages looked up by local error code. A
 * CallbackRequestEvent carrying the same tag hands its error to parseError, which logs it.
 */
package io.tornebex.tornebex.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.bus.CallbackRequestEvent;
import io.tornebex.tornebex.bus.SendRequestEvent;
import io.tornebex.tornebex.bus.UpdateToolbarEvent;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.utils.Constants;
import io.tornebex.tornebex.utils.LogUtil;
import io.tornebex.tornebex.utils.ResourceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class NameFragment extends Fragment {

    public static String TAG = "BasicNameFragment";

    private int signUpAs;
    private int mode;
    private EditText edtFname;
    private EditText edtLname;

    private TextView tvFnameError, tvLnameError;
    private MenuItem menuItemNext, menuItemLoading;

    public NameFragment() {
    }

    /**
     * The bundle becomes the arguments as given. onCreateView and initViews read it without a null
     * check, so it must not be null.
     */
    public static NameFragment newInstance(Bundle bdl) {
        NameFragment frag = new NameFragment();
        frag.setArguments(bdl);

        return frag;
    }

    /**
     * Callbacks with any other tag are ignored. For a matching event, e.error is dereferenced for
     * logging, so it must carry an error.
     */
    public void onEvent(CallbackRequestEvent e) {
        LogUtil.d("Got Callbackrequest event! " + e.tag);
        if (e.tag == TAG) {
            LogUtil.d("MATCHED TAG");
            LogUtil.d(e.error.toString());
            parseError(e.error);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_onboarding_bio_name, container, false);
        // In admin onboarding the fragment posts itself in an UpdateToolbarEvent. A missing "mode"
        // reads as 0.
        if (getArguments().getInt("mode", 0) == Constants.MODE_ONBOARDING_ADMIN) {
            LogUtil.d("sendrequest update toolbar");
            EventBus.getDefault().post(new UpdateToolbarEvent(this));
        }

        initViews(rootView);
        return rootView;
    }


    private void initViews(View view) {
        signUpAs = getArguments().getInt("signUpAs");


        setHasOptionsMenu(true);
        edtFname = (EditText) view.findViewById(R.id.onboarding_edtFname);
        edtLname = (EditText) view.findViewById(R.id.onboarding_edtLname);

        if (getArguments().getString("labelText") != null) {
            TextView label = (TextView) view.findViewById(R.id.onboarding_name_text);
            label.setText(getArguments().getString("labelText"));
        }

        // Each name is copied only when it is present, so a user with only a first name leaves the
        // last-name field empty.
        if (getArguments().getParcelable("user_params") != null) {
            User user = getArguments().getParcelable("user_params");
            if (user.first_name != null) {
                edtFname.setText(user.first_name);
            }

            if (user.last_name != null) {
                edtLname.setText(user.last_name);
            }
        }

        tvFnameError = (TextView) view.findViewById(R.id.onboarding_edtFname_error);
        tvLnameError = (TextView) view.findViewById(R.id.onboarding_edtLname_error);
    }

    private void parseError(JsonObject errorMsg) {

        LogUtil.d(errorMsg.toString());
    }

    /**
     * Both "tag" and "message" must be present, because a missing key returns null before
     * getAsString is called. A tag other than first_name or last_name shows nothing.
     */
    private void showError(JsonObject error) {
        String tag = error.get("tag").getAsString();
        String message = error.get("message").getAsString();

        switch (tag) {
            case "first_name":
                tvFnameError.setVisibility(View.VISIBLE);
                tvFnameError.setText(message);
                break;
            case "last_name":
                tvLnameError.setVisibility(View.VISIBLE);
                tvLnameError.setText(message);
                break;
        }
    }

    /**
     * Sends nothing when validation fails. A JSONException is only logged, and the event is still
     * posted with whatever fields were added. TAG on the event is the value onEvent matches on
     * later.
     */
    public void actionDone() {
        if (isValid()) {
            JSONObject params = new JSONObject();

            try {
                params.put("first_name", edtFname.getText().toString());
                params.put("last_name", edtLname.getText().toString());

                LogUtil.d("Post Request Event");
            } catch (JSONException e) {
                LogUtil.e("Exception" +e.toString());
            }

            SendRequestEvent requestEvent = new SendRequestEvent(params, TAG);
            requestEvent.setFragment(this);
            EventBus.getDefault().post(requestEvent);
        }
    }

    private boolean isValid() {
        LogUtil.d("validating");
        // Both checks always run, so two empty fields show both messages at once: errorCtr reaches
        // 2 and the result is false. Only an empty field fails; a single space has length 1 and
        // passes.
        int errorCtr = 0;

        if (edtFname.getText().toString().length() < 1) {
            LogUtil.d("no fname");
            JsonObject error = ResourceUtil.getLocalError(getActivity(), "0001");
            LogUtil.d(error.toString());
            showError(error);
            errorCtr++;
        }

        if (edtLname.getText().toString().length() < 1) {
            JsonObject error = ResourceUtil.getLocalError(getActivity(), "0002");
            showError(error);
            errorCtr++;
        }

        return errorCtr == 0;
    }


}

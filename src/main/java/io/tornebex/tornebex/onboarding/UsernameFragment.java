package io.tornebex.tornebex.onboarding;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.bus.CallbackRequestEvent;
import io.tornebex.tornebex.bus.SendRequestEvent;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.onboarding.doctor.OnboardingBioActivity;
import io.tornebex.tornebex.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last page of the public profile: the username patients find the doctor by. actionDone
 * posts it with the tag the wizard sends to the username path; the wizard's failure for that tag
 * comes back here and is shown under the field.
 */
public class UsernameFragment extends Fragment {

    private EditText edtUsername;
    private TextView tvUsernameError;

    public UsernameFragment() {
    }

    public static UsernameFragment newInstance() {
        return new UsernameFragment();
    }

    public void onEvent(CallbackRequestEvent e) {
        if (OnboardingBioActivity.REQ_UPDATE_USERNAME.equals(e.tag) && e.error != null) {
            JsonArray errors = e.error.getAsJsonArray("errors");
            if (errors != null && errors.size() > 0) {
                showError(errors.get(0).getAsJsonObject().get("message").getAsString());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_bio_username, container, false);
        edtUsername = (EditText) view.findViewById(R.id.onboarding_edtUsername);
        tvUsernameError = (TextView) view.findViewById(R.id.onboarding_edtUsername_error);

        // Starts from the username the account was given at sign-up.
        if (getActivity() instanceof OnboardingBioActivity) {
            User user = ((OnboardingBioActivity) getActivity()).userSession.user;
            if (user != null && user.username != null) {
                edtUsername.setText(user.username);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    private void showError(String message) {
        tvUsernameError.setVisibility(View.VISIBLE);
        tvUsernameError.setText(message);
    }

    public void actionDone() {
        String username = edtUsername.getText().toString().trim();
        if (username.isEmpty()) {
            showError(getString(R.string.error_username));
            return;
        }
        tvUsernameError.setVisibility(View.GONE);

        JSONObject params = new JSONObject();
        try {
            params.put(User.USER_NAME, username);
        } catch (JSONException e) {
            LogUtil.e("Exception" + e.toString());
        }
        EventBus.getDefault().post(new SendRequestEvent(params, OnboardingBioActivity.REQ_UPDATE_USERNAME));
    }
}

/*
 * Signs up a new admin user from an email address and a country chosen in a picker. The toolbar
 * Next action validates both fields, then sends a PUT registration request with the signup
 * parameters. On success, the same parameters are reused to open EmailVerifyFragment through a
 * MoveToFragmentEvent, with role "A". On failure, each entry in the response's "errors" array is
 * mapped to a field error. The country code chosen in the picker is held in a field and saved
 * across configuration changes.
 */
package io.tornebex.tornebex.onboarding;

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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.evvalor.countrycodepicker.CountryPicker;
import com.evvalor.countrycodepicker.CountryPickerListener;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.api.AuthApi;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.main.common.EmailVerifyFragment;
import io.tornebex.tornebex.network.GsonRequest;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.ApiError;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.onboarding.doctor.SecurityCodeFragment;
import io.tornebex.tornebex.utils.LogUtil;
import io.tornebex.tornebex.utils.Validator;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SignUp of a new admin user.
 */
public class SignUpAdminFragment  extends Fragment {

    private EditText edtEmail;
    private EditText edtCountry;
    private MenuItem menuItemNext, menuItemLoading;

    /**
     * Passed to EmailVerifyFragment as the role of the account being verified.
     */
    private static final String TAG_USER_ROLE = "A";

    private String mCountryCode;


    public SignUpAdminFragment() {

    }

    private void register() {
        String url = AuthApi.registerAdmin();
        User user = new User();
        user.email = edtEmail.getText().toString();
        // mCountryCode stays null until a country is picked; it is kept with the field's text
        // across a rotation (onSaveInstanceState). isValid checks the field text, which only the
        // picker sets.
        user.country_code = mCountryCode;
        // The same JSON object is handed to the success listener, which reads the email and
        // country code back out of it.
        JSONObject params = user.getAdminSignupParams();
        GsonRequest<User> request = new GsonRequest<>(Request.Method.PUT,
                url, User.class, params, requestSuccessListener(params),
                requestFailListener());
        showProgressBar(true);
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    private Response.Listener requestSuccessListener(final JSONObject params){
        return new Response.Listener<User>(){

            @Override
            public void onResponse(User response) {
                if(response != null) {
                    // Logged at warning level through LogUtil.
                    LogUtil.w("Success: " + response);
                    showProgressBar(false);
                    callEmailVerifyFragment(params);
                }
            }
        };
    }

    private void callEmailVerifyFragment(JSONObject params) {
        User user = new User();
        try {
            // getString throws if a key is missing; the exception is only printed, so the spinner
            // is already hidden and no navigation happens.
            user.email = params.getString("email");
            user.country_code = params.getString("country_code");
            EventBus.getDefault().post(new MoveToFragmentEvent(EmailVerifyFragment.newInstance(EmailVerifyFragment.MODE_SIGNUP, TAG_USER_ROLE, user)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void callSecurityCodeFragment(JSONObject user) {
        try {
            User doc = new User();
            // Both keys are required; if either is missing, the JSONException stops the
            // MoveToFragmentEvent from being posted.
            doc.mobile_number = user.getString("mobile_number");
            doc.email = user.getString("email");
            EventBus.getDefault().post(new MoveToFragmentEvent(SecurityCodeFragment.newInstance(doc, 2)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Response.ErrorListener requestFailListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showProgressBar(false);
                // Field errors come from the "errors" array of the response body. If no body can
                // be parsed, or it has no such array, nothing is shown.
                JsonObject errorResponse = NetworkUtils.getErrorResponseObject(error);
                if (errorResponse != null && errorResponse.get("errors") instanceof JsonArray) {
                    JsonArray errors = errorResponse.getAsJsonArray("errors");
                    showErrors(errors);
                }
            }
        };
    }

    private void showErrors(JsonArray errors) {
        // The anonymous TypeToken subclass keeps the generic List<ApiError> type, which Gson needs
        // to build ApiError elements rather than untyped maps.
        Type listType = new TypeToken<List<ApiError>>(){}.getType();
        Gson gson = new Gson();
        // The JsonArray is turned back into a JSON string and parsed again into typed objects.
        List<ApiError> errorList = gson.fromJson(errors.toString(), listType);
        for (ApiError error : errorList) {
            showError(error);
        }
    }

    private void showError(ApiError error) {
        // Only code 1056 is attached to a field, the email; every other code is ignored without
        // feedback.
        switch (error.code) {
            case 1056:
                edtEmail.setError(error.message);
                break;
            default:
                break;
        }
    }

    private void showProgressBar(boolean show) {
        // Depends on onPrepareOptionsMenu having stored both items; they are null before the menu
        // exists.
        menuItemLoading.setVisible(show);
        menuItemNext.setVisible(!show);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_signup_admin, container, false);
        EventBus.getDefault().post(new UpdateActionBarTitleEvent(getString(R.string.header_signup)));


        edtEmail = (EditText) rootView.findViewById(R.id.edtEmail);
        edtCountry = (EditText) rootView.findViewById(R.id.edtCountry);
        if (savedInstanceState != null) {
            mCountryCode = savedInstanceState.getString("country_code");
        }
        // Not focusable, so a tap opens the picker instead of the keyboard, and the picker is the
        // only thing that fills the field.
        edtCountry.setFocusable(false);
        edtCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CountryPicker picker = CountryPicker.newInstance("Select Country");
                picker.show(getChildFragmentManager(), "COUNTRY_CODE_PICKER");
                // The listener is set after show(); a selection writes the display name into the
                // field and the code into mCountryCode, then closes the picker.
                picker.setListener(new CountryPickerListener() {
                    @Override
                    public void onSelectCountry(String name, String code, String dialCode) {
                        edtCountry.setText(name);
                        mCountryCode = code;
                        picker.dismiss();
                    }
                });
            }
        });
        setHasOptionsMenu(true);
        return rootView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("country_code", mCountryCode);
    }

    //options menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.next, menu);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menuItemNext = menu.findItem(R.id.action_next);
        menuItemNext.setEnabled(true);
        // The loading item is kept so showProgressBar can swap it with Next during registration.
        menuItemLoading = menu.findItem(R.id.action_progressBar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.action_next:
                if(isValid()){
                    register();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean isValid() {
        // Checks every field before returning, so all errors show at once. For example, an invalid
        // email and an empty country give errorCtr 2: both fields get errors and the result is
        // false.
        int errorCtr = 0;

        if(!Validator.isValidEmail(edtEmail.getText().toString())) {
            errorCtr += 1;
            edtEmail.setError(getString(R.string.error_email));
        }

        // Checks the visible text, not mCountryCode.
        if(edtCountry.getText().toString().isEmpty()) {
            errorCtr += 1;
            edtCountry.setError(getString(R.string.error_country));
        }

        return (errorCtr == 0);

    }


}

package io.tornebex.tornebex.onboarding.doctor;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.onboarding.SignUpAdminFragment;
import io.tornebex.tornebex.api.AuthApi;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.dialogs.DatePickerFragment;
import io.tornebex.tornebex.login.LoginFragment;
import io.tornebex.tornebex.main.common.EmailVerifyFragment;
import io.tornebex.tornebex.network.GsonRequest;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.ApiError;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.utils.Constants;
import io.tornebex.tornebex.utils.Validator;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Sign-up, started from the title screen with the extra "signUpAs": 1 a doctor, 2 an assistant
 * (admin); any other value asks for an e-mail login link. Each page posts MoveToFragmentEvent
 * for the next one and UpdateActionBarTitleEvent for its title.
 */
public class SignupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            Fragment fragment;
            switch (getIntent().getIntExtra("signUpAs", 0)) {
                case Constants.SIGNUP_DOCTOR:
                    fragment = new DoctorSignUpFragment();
                    break;
                case Constants.SIGNUP_ADMIN:
                    fragment = new SignUpAdminFragment();
                    break;
                default:
                    fragment = new LoginFragment();
                    break;
            }
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    /**
     * Registered before the pages start, so the title each page posts from onCreateView is heard.
     */
    @Override
    protected void onStart() {
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEvent(MoveToFragmentEvent e) {
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, e.getFragment(), e.getTag());
        if (!e.isDisableBackStack()) {
            transaction.addToBackStack(e.getTag());
        }
        transaction.commit();
    }

    public void onEvent(UpdateActionBarTitleEvent e) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(e.getTitle());
        actionBar.setSubtitle(e.getSubTitle().isEmpty() ? null : e.getSubTitle());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A doctor's sign-up: licence (PRC) number, e-mail, birthday and country, sent by PUT to the
     * doctor registration path; the e-mailed link finishes it (EmailVerifyFragment).
     */
    public static class DoctorSignUpFragment extends Fragment {

        private static final String TAG_USER_ROLE = "D";

        private EditText edtPrcNumber, edtEmail, edtBirthday, edtCountry;
        private MenuItem menuItemNext, menuItemLoading;

        public DoctorSignUpFragment() { /* empty */ }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_signup_doctor, container, false);
            EventBus.getDefault().post(new UpdateActionBarTitleEvent(getString(R.string.header_signup)));

            edtPrcNumber = (EditText) view.findViewById(R.id.edtPrcNumber);
            edtEmail = (EditText) view.findViewById(R.id.edtEmail);
            edtBirthday = (EditText) view.findViewById(R.id.edtBirthday);
            edtCountry = (EditText) view.findViewById(R.id.edtCountry);
            // The birthday is set only through the date picker, so it is always yyyy-MM-dd.
            edtBirthday.setFocusable(false);
            edtBirthday.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePickerFragment picker = DatePickerFragment.newInstance(1980, 0, 1);
                    picker.setCallBack(new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int day) {
                            edtBirthday.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
                            edtBirthday.setError(null);
                        }
                    });
                    picker.show(getChildFragmentManager(), "birthday");
                }
            });
            setHasOptionsMenu(true);
            return view;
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
            menuItemNext = menu.findItem(R.id.action_next);
            menuItemLoading = menu.findItem(R.id.action_progressBar);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.action_next) {
                if (isValid()) {
                    register();
                }
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Every field gets its own error before returning.
         */
        public boolean isValid() {
            boolean valid = true;
            if (!Validator.isNotEmpty(edtPrcNumber)) {
                edtPrcNumber.setError(getString(R.string.error_prc_number));
                valid = false;
            }
            if (!Validator.isValidEmail(edtEmail.getText().toString())) {
                edtEmail.setError(getString(R.string.error_email));
                valid = false;
            }
            if (!Validator.isNotEmpty(edtBirthday)) {
                edtBirthday.setError(getString(R.string.error_birthday));
                valid = false;
            }
            if (!edtCountry.getText().toString().trim().matches("[A-Za-z]{2}")) {
                edtCountry.setError(getString(R.string.error_country));
                valid = false;
            }
            return valid;
        }

        private void register() {
            final User user = new User();
            user.prc_number = edtPrcNumber.getText().toString().trim();
            user.email = edtEmail.getText().toString().trim();
            user.birthday = edtBirthday.getText().toString();
            user.country_code = edtCountry.getText().toString().trim().toUpperCase(Locale.US);
            JSONObject params = user.getDoctorSignupParams();
            GsonRequest<User> request = new GsonRequest<>(Request.Method.PUT, AuthApi.registerDoctor(),
                    User.class, params,
                    new Response.Listener<User>() {
                        @Override
                        public void onResponse(User response) {
                            showProgressBar(false);
                            EventBus.getDefault().post(new MoveToFragmentEvent(
                                    EmailVerifyFragment.newInstance(EmailVerifyFragment.MODE_SIGNUP, TAG_USER_ROLE, user)));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showProgressBar(false);
                            showErrors(NetworkUtils.getErrorResponse(error));
                        }
                    });
            showProgressBar(true);
            RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
        }

        /**
         * The first error is shown on the e-mail field, where the server's checks land.
         */
        private void showErrors(List<ApiError> errors) {
            if (errors != null && !errors.isEmpty()) {
                edtEmail.setError(errors.get(0).message);
            }
        }

        private void showProgressBar(boolean show) {
            if (menuItemNext != null) {
                menuItemLoading.setVisible(show);
                menuItemNext.setVisible(!show);
            }
        }
    }
}

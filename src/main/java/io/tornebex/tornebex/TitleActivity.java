/*
 * Runs the entry screen, which signs a user in through Facebook or hands off to e-mail login and
 * sign-up. TitleActivity hosts TitleFragment and, on an EventBus event, swaps in SignUpAsFragment,
 * whose buttons start SignupActivity with a role extra. A Facebook login sends the access token to
 * the login endpoint, stores the returned UserSession in the local database and in UserSingleton,
 * and records whether this username has logged in on the device before. Then it fetches the user's
 * offices. MainActivity starts, and this activity finishes, only after that office response
 * arrives with a non-null office list, so the two requests run strictly one after the other.
 */
package io.tornebex.tornebex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.inrista.loggliest.Loggly;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.api.AuthApi;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.bus.MainUpdateEvent;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.bus.ShowWelcomeDialogEvent;
import io.tornebex.tornebex.db.SessionsDataSource;
import io.tornebex.tornebex.dialogs.ErrorDialogFragment;
import io.tornebex.tornebex.gcm.RegistrationIntentService;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.ApiError;
import io.tornebex.tornebex.objects.ObjectList;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.onboarding.doctor.SignupActivity;
import io.tornebex.tornebex.utils.AppUtil;
import io.tornebex.tornebex.utils.Constants;
import io.tornebex.tornebex.utils.LogUtil;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Holds the login and sign-up fragments in R.id.container and receives EventBus events while it is
 * started.
 */
public class TitleActivity extends FragmentActivity {

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to onStart and onStop, so a MoveToFragmentEvent posted while the
        // activity is stopped never reaches onEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_title);

        AppUtil.initLoggly(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        // On recreation the fragment manager restores the existing TitleFragment, so adding it
        // again would stack a second copy in the container.
        if (savedInstanceState == null) {
            // The "main-action" extra may be null; it is stored in the fragment's arguments and
            // may later be passed on to MainActivity.
            getSupportFragmentManager().beginTransaction().add(R.id.container,
                    TitleFragment.newInstance(getIntent().getStringExtra("main-action"))).commit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to views inflated
        // in this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void onEvent(MoveToFragmentEvent e){
        // Only SignUpAsFragment events are acted on here, and any other fragment in the event is
        // ignored; addToBackStack lets Back return to the TitleFragment.
        if(e.getFragment() instanceof SignUpAsFragment){
            getSupportFragmentManager().beginTransaction().replace(R.id.container, e.getFragment()).addToBackStack(null).commit();
        }
    }

    /**
     * Asks which role to sign up as, and each role can be chosen with either its image or its
     * button, which share one listener.
     */
    public static class SignUpAsFragment extends Fragment {
        public SignUpAsFragment() { /* empty */ }

        View.OnClickListener doctorOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignUpActivity(Constants.SIGNUP_DOCTOR);
            }
        };

        View.OnClickListener adminOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignUpActivity(Constants.SIGNUP_ADMIN);
            }
        };

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_signupas, container, false);
            view.findViewById(R.id.signup_imgDoc).setOnClickListener(doctorOnClickListener);
            view.findViewById(R.id.signup_btnDoc).setOnClickListener(doctorOnClickListener);
            view.findViewById(R.id.signup_btnAdmin).setOnClickListener(adminOnClickListener);
            view.findViewById(R.id.signup_imgAss).setOnClickListener(adminOnClickListener);
            return view;
        }

        /**
         * mode is Constants.SIGNUP_DOCTOR or Constants.SIGNUP_ADMIN, sent under the key "signUpAs"
         * for SignupActivity to read.
         */
        private void startSignUpActivity(int mode){
            Intent intent = new Intent(getActivity(), SignupActivity.class);
            intent.putExtra("signUpAs", mode);
            startActivity(intent);
        }
    }

    public static class TitleFragment extends Fragment {
        private CallbackManager callbackManager;
        private Button loginButton;
        private ProgressBar loginProgress;
        /**
         * Set by checkUserLog in the login response and read later by the office response and
         * startMainActivity; onResponse calls checkUserLog before requestOffice, so the value is
         * ready when it is read.
         */
        private boolean isFirstTimeUser;

        public TitleFragment() { /* requires empty public constructor */
        }

        /**
         * The action goes into the arguments Bundle rather than a field, so it survives when the
         * fragment is recreated from saved state.
         */
        public static TitleFragment newInstance(String action) {
            TitleFragment frag = new TitleFragment();
            Bundle bdl = new Bundle();
            bdl.putString("main-action", action);
            frag.setArguments(bdl);
            return frag;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_title, container, false);

            // The Facebook login result reaches the callback below only through this manager,
            // which onActivityResult feeds; it is rebuilt and registered with the LoginManager
            // singleton each time the view is created.
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(final LoginResult loginResult) {
                            // The refresh argument is sent as an empty string for Facebook logins.
                            login(loginResult.getAccessToken().getToken(), "");
                        }

                        @Override
                        public void onCancel() {
                            enableLogin(true);
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            enableLogin(true);
                            ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance("Login failed", "Can't connect to Facebook");
                            errorDialogFragment.show(getActivity().getSupportFragmentManager(), "login-fb-error");
                        }
                    });

            // The sign-up chooser is swapped in by the activity's onEvent(MoveToFragmentEvent).
            view.findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new MoveToFragmentEvent(new SignUpAsFragment()));
                }
            });

            // The e-mail login: SignupActivity started without "signUpAs" shows LoginFragment.
            view.findViewById(R.id.email_login_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), SignupActivity.class));
                }
            });

            loginButton = (Button) view.findViewById(R.id.login_button);
            loginProgress = (ProgressBar) view.findViewById(R.id.login_progressbar);

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button is disabled before the Facebook flow starts. onCancel, onError
                    // and the login and office error listeners re-enable it.
                    enableLogin(false);
                    // Logging out clears any current Facebook token first, so the login flow
                    // starts with no existing session.
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }

                    // Passing the fragment sends the Facebook result to this fragment's
                    // onActivityResult, which hands it to callbackManager.
                    LoginManager.getInstance().logInWithReadPermissions(
                            TitleFragment.this,
                            Arrays.asList("public_profile", "email"));
                }
            });

            return view;
        }

        private void startMainActivity(UserSession session) {
            // Push registration is started only when Play services are available, and the move to
            // MainActivity happens either way.
            if (AppUtil.checkPlayServices(getActivity())) {
                Intent registerIntent = new Intent(getActivity(), RegistrationIntentService.class);
                registerIntent.putExtra("id", session.user.id);
                registerIntent.putExtra("channel", session.user.channel);
                registerIntent.putExtra("auth", session.getAuthToken());
                getActivity().startService(registerIntent);
            }

            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("user_session", session);
            // MainActivity receives the full session, with mode fixed at 0 for this login path.
            intent.putExtra("mode", 0);

            String action = null;
            if(getArguments() != null){
                action = getArguments().getString("main-action");
            }

            // The action is forwarded only to returning users and only when it equals
            // "cta-email-share", ignoring case; for example, a first-time user's "cta-email-share"
            // is dropped.
            if(!isFirstTimeUser && action != null && action.equalsIgnoreCase("cta-email-share"))
                intent.putExtra("main-action", getArguments().getString("main-action"));
            startActivity(intent);
            // Finishing removes the title screen, so Back from MainActivity does not return to
            // login.
            getActivity().finish();
        }

        /**
         * false shows the progress bar and makes the button INVISIBLE, which keeps its layout
         * space; true reverses both and restores the sign-in label.
         */
        public void enableLogin(boolean isEnabled) {
            loginProgress.setVisibility(isEnabled ? View.GONE : View.VISIBLE);
            loginButton.setVisibility(isEnabled ? View.VISIBLE : View.INVISIBLE);
            loginButton.setEnabled(isEnabled);
            loginButton.setText(isEnabled ? getString(R.string.fb_sign_in) : getString(R.string.fb_signing_in));
        }

        /**
         * Posts the Facebook token to the login URL. On success the session is stored and the
         * office request follows, and on failure the button is re-enabled and an error dialog is
         * shown.
         */
        private void login(String token, String refresh) {
            //make login request
            String url = AuthApi.getLoginUrl();
            TorneBexRequest<UserSession> request = new TorneBexRequest<>(getActivity(),
                    Request.Method.POST, url, UserSession.class,
                    AuthApi.getFbLoginParams(getActivity(), token, refresh),
                    new Response.Listener<UserSession>() {
                        @Override
                        public void onResponse(final UserSession response) {

                            // The session is marked as a regular user and given default settings
                            // before it is written, so the stored row carries both values.
                            response.is_admin = UserSession.IS_USER;
                            Loggly.i("user-login", response.user.username);
                            SessionsDataSource dataSource = new SessionsDataSource(getActivity());
                            try {
                                dataSource.open();
                                response.is_admin = UserSession.IS_USER;
                                response.settings = UserSingleton.getDefaultSettings();
                                // A database failure is only printed, and login still goes on with
                                // the in-memory session set on UserSingleton below.
                                dataSource.createSession(response);
                                dataSource.close();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                            final UserSingleton hdSession = UserSingleton.getInstance(getActivity());
                            hdSession.setUserSession(response);

                            // This has to run before requestOffice, because the office response
                            // reads isFirstTimeUser.
                            checkUserLog(response);

                            requestOffice(response.user.username);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            enableLogin(true);

                            System.out.println(error);

                            System.out.println(NetworkUtils.getErrorResponse(error));
                            NetworkUtils.printError(NetworkUtils.getErrorResponse(error));

                            String errMsg = "Unable to login to Tornebex. Please check your network connection and try again.";
                            // Connection and timeout failures get the network message, while other
                            // errors are parsed into the API error list and judged by showErrors.
                            if (error instanceof NoConnectionError || error instanceof TimeoutError) {
                                showLoginErrorDialog(errMsg);
                            }else{
                                Gson gson = new Gson();
                                List<ApiError> errors = NetworkUtils.getErrorResponse(error);
                                showErrors(errors);
                                Loggly.i("error-user-login",gson.toJson(errors));
                            }
                        }
                    }
            );

            RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
        }

        /**
         * Keeps a per-device set of usernames that have logged in. For example, with the stored
         * set {"ann"}, user "bob" makes isFirstTimeUser true and the set becomes {"ann","bob"},
         * and bob's next login makes it false.
         */
        public void checkUserLog(UserSession userSession){
            SharedPreferences prefs = getActivity().getSharedPreferences("tornebex_login_log", MODE_PRIVATE);
            Set<String> loggedUsers = prefs.getStringSet("logged_user", new HashSet<String>());
            if(!loggedUsers.contains(userSession.user.username)){
                isFirstTimeUser = true;
                // SharedPreferences does not allow the set returned by getStringSet to be changed,
                // so a copy is edited and written back.
                Set<String> updatedUsers = new HashSet<>(loggedUsers);
                updatedUsers.add(userSession.user.username);
                // commit writes synchronously, so the set is saved before the office request is
                // queued.
                prefs.edit().putStringSet("logged_user",updatedUsers).commit();
            }else{
                isFirstTimeUser = false;
            }
        }

        /**
         * Only the first error's code is checked, and code 100 means the account does not exist;
         * an empty list shows no dialog, though the button is already re-enabled.
         */
        public void showErrors(List<ApiError> errors){
            if(!errors.isEmpty()){
                if(errors.get(0).code == 100)
                    showLoginErrorDialog("You need an account to use TorneBex. Kindly sign up at www.signup-portal.example.");
                else
                    showLoginErrorDialog("Unable to login to Tornebex. Please try again later.");
            }
        }

        public void showLoginErrorDialog(String message){
            ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance("Login failed", message);
            // show throws IllegalStateException once the activity has saved its state, for example
            // when a response arrives while the app is in the background; the dialog is then
            // dropped.
            try{
                errorDialogFragment.show(getActivity().getSupportFragmentManager(), "login-error");
            }catch (IllegalStateException e){/* ignore error */}
        }

        private void requestOffice(final String username) {
            final UserSingleton hdSession = UserSingleton.getInstance(getActivity());
            // The auth token comes from the session that the login response just stored in
            // UserSingleton.
            String url = DoctorApi.getAllSchedules(username);

            TorneBexRequest<ObjectList> request = new TorneBexRequest<>(getActivity(),
                    Request.Method.GET, url, ObjectList.class,
                    TorneBexHelper.generateHeaders(hdSession.getAuthToken()), null,
                    new com.android.volley.Response.Listener<ObjectList>() {
                        @Override
                        public void onResponse(final ObjectList response) {
                            if (response != null) {
                                if (response.offices != null) {
                                    // A session that is not a doctor's is set up with the first
                                    // office, or with null when the list is empty.
                                    if(!hdSession.isDoctor())
                                        hdSession.initDoctorUsers(response.offices.isEmpty() ? null : response.offices.get(0));
                                    hdSession.setOfficeList(username, response.offices);
                                    hdSession.initUser();
                                    // Sticky posts are kept by EventBus, so MainActivity still
                                    // receives them when it registers after it starts.
                                    EventBus.getDefault().postSticky(new MainUpdateEvent("notifications-update-all"));

                                    String officeName = null;
                                    if(!response.offices.isEmpty()){
                                        officeName = response.offices.get(0).name;
                                    }

                                    // The welcome event carries the first office's name, or null
                                    // when the user has no offices.
                                    if(isFirstTimeUser){
                                        EventBus.getDefault().postSticky(new ShowWelcomeDialogEvent(officeName));
                                    }

                                    startMainActivity(hdSession.getUserSession());
                                }
                            }
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LogUtil.d("Error updating user!");
                            // The response can arrive after the fragment is detached, and
                            // enableLogin needs the fragment's views and resources, so it returns
                            // early then.
                            if (!isAdded()) return;
                            // The login stops here, so the button comes back with a message.
                            enableLogin(true);
                            showLoginErrorDialog("Unable to login to Tornebex. Please try again later.");
                        }
                    }
            );

            RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Without this call the Facebook callbacks registered in onCreateView would never
            // fire.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}

/*
 * Confirms a login or a doctor or admin registration from the link that opened the activity.
 * onCreate reads the link's action query parameter, builds a Volley POST from the other query
 * parameters, and sends it. A successful response arrives as a UserSession. It is made the current
 * UserSingleton session, posted on the EventBus so onEventAsync can store it in SQLite, and then
 * used to open the next screen for that action. The activity registers with the bus in onCreate,
 * so it receives the event it posts itself.
 */
package io.tornebex.tornebex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;
import io.tornebex.tornebex.api.AuthApi;
import io.tornebex.tornebex.bus.InsertUserDbEvent;
import io.tornebex.tornebex.db.SessionsDataSource;
import io.tornebex.tornebex.network.GsonRequest;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.onboarding.admin.OnboardingAdminActivity;
import io.tornebex.tornebex.onboarding.doctor.OnboardingDoctorActivity;
import io.tornebex.tornebex.utils.JsonUtil;
import io.tornebex.tornebex.utils.LogUtil;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyActivity extends Activity {
	private static final String EMAIL = "email";
	private static final String PRC_NUMBER = "prc_number";
	private static final String COUNTRY_CODE = "country_code";
	private static final String BIRTHDAY = "birthday";
	private static final String CODE = "code";
	private static final String ACTION_LOGIN = "auth-login-email";
	private static final String ACTION_DOCTOR_REGISTER = "doctor-registration-email";
	private static final String ACTION_ADMIN_REGISTER = "admin-registration-email";
	/**
	 * Tag that the success listener puts on the InsertUserDbEvent; onEventAsync acts only on
	 * events carrying it.
	 */
	private static final String TAG_EVENT = "event-insert-usersession";
	/**
	 * Keeps the link's action after onCreate so the success listener, which runs later, can pick
	 * the next screen. It stays empty when the intent has no data.
	 */
	private String action = "";

	/**
	 * EventBus calls this on a background thread, so the SQLite insert runs off the main thread.
	 * It opens a SessionsDataSource, marks the session as a plain user with default settings,
	 * inserts it and closes the source. A SQLException is only printed.
	 */
	public void onEventAsync(InsertUserDbEvent event) {
		if (TAG_EVENT == event.getTag()) {
			SessionsDataSource datasource = new SessionsDataSource(this);
			try {
				datasource.open();
				LogUtil.d("get user session");
				UserSession userSession = event.getUserSession();
				userSession.is_admin = UserSession.IS_USER;
				userSession.settings = UserSingleton.getDefaultSettings();
				long dbRes = datasource.createSession(userSession);
				LogUtil.d("dbresult:" + dbRes);
				datasource.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_verify);
		// Registration must come before any request is sent, or the event posted on success would
		// have no receiver here.
		EventBus.getDefault().register(this);
		if(getIntent().getData() != null && !getIntent().getData().toString().isEmpty()) {
			Uri uri = getIntent().getData();
			if(uri != null && !uri.toString().isEmpty()) {
				// An action that matches none of the three names sends no request, and the screen
				// stays as it is.
				action = uri.getQueryParameter("action");
				if (ACTION_LOGIN.equalsIgnoreCase(action)) {
						login(uri);
				} else if(ACTION_DOCTOR_REGISTER.equalsIgnoreCase(action)) {
						registerDoctor(uri);
				} else if(ACTION_ADMIN_REGISTER.equalsIgnoreCase(action)) {
						registerAdmin(uri);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy leaves the bus holding no reference to the
		// destroyed activity.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/*
	 * Register a doctor account, with the given info.
	 */
	private void registerDoctor(Uri uri) {
		// getQueryParameter returns null for a parameter missing from the link, and JSONObject.put
		// with a null value removes the key, so that field is simply left out of the body.
		JSONObject params = new JSONObject();
		try {
			params.put(PRC_NUMBER, uri.getQueryParameter(PRC_NUMBER));
			params.put(EMAIL, uri.getQueryParameter(EMAIL));
			params.put(COUNTRY_CODE, uri.getQueryParameter(COUNTRY_CODE));
			params.put(BIRTHDAY, uri.getQueryParameter(BIRTHDAY));
			params.put(CODE, uri.getQueryParameter(CODE));
		} catch (JSONException e) {
			LogUtil.w(e.toString());
		}
		JsonUtil.printObjectValues(params);
		// Build Url and make the request
		String url = AuthApi.registerDoctor();
		LogUtil.d(url);
		GsonRequest<UserSession> doctorRegisterRequest = new GsonRequest<>(
				Request.Method.POST,
				url,
				UserSession.class,
				params,
				requestSuccessListener(),
				requestFailListener());

		// set retry policy
		RetryPolicy policy = new DefaultRetryPolicy(10000,
				2,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		// Three attempts in all: 10000 ms, then 20000 and 40000 ms, because the default backoff
		// multiplier of 1 doubles the timeout on each retry.
		doctorRegisterRequest.setRetryPolicy(policy);
		RequestQueueSingleton requestQueue = RequestQueueSingleton
				.getInstance(this);
		// Submit request
		requestQueue.addToRequestQueue(doctorRegisterRequest);
	}

	/*
	 * Register an admin account with the given info.
	 */
	private void registerAdmin(Uri uri) {
		// Same flow as registerDoctor, but the body holds only email, country code and code, and
		// it goes to the admin registration URL.
		JSONObject params = new JSONObject();
		try {
			params.put(EMAIL, uri.getQueryParameter(EMAIL));
			params.put(COUNTRY_CODE, uri.getQueryParameter(COUNTRY_CODE));
			params.put(CODE, uri.getQueryParameter(CODE));
		} catch (JSONException e) {
			LogUtil.w(e.toString());
		}
		JsonUtil.printObjectValues(params);
		// Build Url and make the request
		String url = AuthApi.registerAdmin();
		GsonRequest<UserSession> adminRegisterRequest = new GsonRequest<>(
				Request.Method.POST,
				url,
				UserSession.class,
				params,
				requestSuccessListener(),
				requestFailListener());

		// set retry policy
		RetryPolicy policy = new DefaultRetryPolicy(10000,
				2,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		adminRegisterRequest.setRetryPolicy(policy);
		RequestQueueSingleton requestQueue = RequestQueueSingleton
				.getInstance(this);
		// Submit request
		requestQueue.addToRequestQueue(adminRegisterRequest);
	}

	/**
	 * AuthApi.getLoginParams builds the body from the link's email and code; the same listeners as
	 * the registrations handle the reply.
	 */
	private void login(Uri uri) {
		// Build Url and make the request
		String url = AuthApi.getLoginUrl();
		GsonRequest<UserSession> loginVerifyRequest = new GsonRequest<>(
				Request.Method.POST,
				url,
				UserSession.class,
				AuthApi.getLoginParams(this,
						uri.getQueryParameter(EMAIL),
						uri.getQueryParameter(CODE)),
				requestSuccessListener(),
				requestFailListener());

		RequestQueueSingleton requestQueue = RequestQueueSingleton
				.getInstance(this);
		// Submit request
		requestQueue.addToRequestQueue(loginVerifyRequest);

	}

	/**
	 * Builds the success listener shared by all three requests. A null session is ignored.
	 * Otherwise the session is marked as a plain user, stored, set on UserSingleton and handed to
	 * the next screen.
	 */
	private Response.Listener requestSuccessListener() {
		return new Response.Listener<UserSession>() {
			@Override
			public void onResponse(UserSession userSession) {
				if (userSession != null) {
					userSession.is_admin = UserSession.IS_USER;
					// Save user to sqlite database
					InsertUserDbEvent dbEvent = new InsertUserDbEvent(userSession);
					dbEvent.setTag(TAG_EVENT);
					// post returns at once and the insert runs later in onEventAsync, so the next
					// activity may start before the row exists.
					EventBus.getDefault().post(dbEvent);
					// Set the user as singleton
					UserSingleton hdSession = UserSingleton.getInstance(VerifyActivity.this);
					hdSession.setUserSession(userSession);
					// Each branch passes the session as the user_session extra and calls finish,
					// so Back does not return to this screen.
					if(action.equals(ACTION_LOGIN)) {
						// Redirect to main activity
						Intent intent = new Intent(VerifyActivity.this, MainActivity.class);
						// Add extra
						intent.putExtra("user_session", userSession);
						startActivity(intent);
						finish();
					} else if(action.equals(ACTION_DOCTOR_REGISTER)) {
						// Redirect to onboarding doctor
						Intent intent = new Intent(VerifyActivity.this, OnboardingDoctorActivity.class);
						// Add extra
						intent.putExtra("user_session", userSession);
						JsonUtil.printObjectValues(userSession);
						JsonUtil.printObjectValues(userSession.user);
						startActivity(intent);
						finish();
					} else if(action.equals(ACTION_ADMIN_REGISTER)) {
						// Redirect to onboarding admin
						Intent intent = new Intent(VerifyActivity.this, OnboardingAdminActivity.class);
						// Add extra
						intent.putExtra("user_session", userSession);
						startActivity(intent);
						finish();
					}
				}
			}
		};
	}

	/**
	 * Prints the error, and also logs the JSON error body when NetworkUtils can extract one. No
	 * message is shown and the activity stays open.
	 */
	private Response.ErrorListener requestFailListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				System.out.println(volleyError);
				if (NetworkUtils.getErrorResponseObject(volleyError) != null) {
					JsonObject errorObj = NetworkUtils.getErrorResponseObject
							(volleyError);
					LogUtil.d("Network Error: " + errorObj.toString());
				}
			}
		};
	}

	/**
	 * Returns true only when Google Play services reports SUCCESS. Any other result gives false,
	 * and a result the user cannot recover from is also logged.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				LogUtil.d("This device is not supported.");
			}

			return false;
		}
		return true;
	}
}

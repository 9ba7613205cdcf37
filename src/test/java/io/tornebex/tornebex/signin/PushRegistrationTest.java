/*
 * Checks that a start with a stored session registers the device for push. A doctor is registered
 * through Accounts and the session is stored; SplashActivity then starts RegistrationIntentService
 * with the user's id, which the test runs by hand. The test then compares the token the service
 * saved in default preferences with one fetched again from InstanceID, and waits for a log line
 * that names the registration and the token. The Play Services shadow is needed for the splash to
 * start the service.
 */
package io.tornebex.tornebex.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.SplashActivity;
import io.tornebex.tornebex.TestSupport;
import io.tornebex.tornebex.gcm.RegistrationIntentService;
import io.tornebex.tornebex.objects.UserSession;

/**
 * S10: a restart with a stored session registers the device's push token with the stand-in
 * under the session's user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushRegistrationTest.PlayServicesPresent.class)
public class PushRegistrationTest {

    /** The phone has Play Services, so the start registers the device. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        /**
         * Replaces GooglePlayServicesUtil's availability check under Robolectric so that it always
         * reports SUCCESS.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Before
    public void setUp() {
        TestSupport.startApi();
    }

    @Test
    public void aRestartRegistersTheDeviceTokenForTheStoredUser() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JsonObject session = Accounts.register("doctor", "cal@clinic.test");
        // Stored before the splash starts, since the splash reads the stored session when it
        // decides to register.
        TestSupport.storeSession(new Gson().fromJson(session, UserSession.class));

        Robolectric.setupActivity(SplashActivity.class);
        // The service is started after the splash's own work, so this waits until it appears.
        TestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), intent.getComponent().getClassName());
        // The service gets the user's id from the registration reply as its "id" extra.
        assertEquals(session.getAsJsonObject("user").get("id").getAsInt(), intent.getIntExtra("id", 0));
        // The IntentService's handler runs synchronously here instead of on its worker thread.
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();

        // Fetched with the same sender id, so it must equal the token the service stored.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(token, prefs.getString("device_register_id", null));
        assertTrue(prefs.getBoolean("device_register_complete", false));
        // A log line that starts with "user-device-register" and contains the token shows that the
        // registration for this token was logged.
        TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("Loggly").stream()
                .anyMatch(log -> log.msg.startsWith("user-device-register") && log.msg.contains(token)));
    }
}

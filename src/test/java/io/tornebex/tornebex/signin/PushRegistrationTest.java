package io.tornebex.tornebex.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.TestSupport;
import io.tornebex.tornebex.gcm.RegistrationIntentService;

/** S10: after login the device's push token is registered with the stand-in under the session. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    @Before
    public void setUp() {
        TestSupport.startApi();
    }

    @Test
    public void deviceTokenIsRegisteredForTheLoggedInUser() {
        JsonObject session = Accounts.register("doctor", "cal@clinic.test");
        JsonObject user = session.getAsJsonObject("user");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationIntentService.class)
                .putExtra("id", user.get("id").getAsInt())
                .putExtra("channel", user.get("channel").getAsString())
                .putExtra("auth", "Bearer " + session.get("access_token").getAsString());
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();

        String token = InstanceID.getInstance(RuntimeEnvironment.getApplication())
                .getToken(RuntimeEnvironment.getApplication().getString(R.string.gcm_defaultSenderId), "GCM", null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals(token, prefs.getString("device_register_id", null));
        assertTrue(prefs.getBoolean("device_register_complete", false));
        TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("Loggly").stream()
                .anyMatch(log -> log.msg.startsWith("user-device-register") && log.msg.contains(token)));
    }
}

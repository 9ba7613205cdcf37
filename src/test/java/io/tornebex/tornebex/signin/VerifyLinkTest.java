/*
 * Checks that each kind of e-mailed verification link is routed by the manifest to VerifyActivity,
 * which stores a session and starts the screen for that account. open builds the ACTION_VIEW
 * intent, confirms the package manager resolves it to VerifyActivity, starts it and waits for the
 * next started intent. stored polls the sessions database until the row written off the main
 * thread belongs to the expected e-mail. Each test first makes the account or sign-up through
 * Accounts, then builds the link from the code the server issued.
 */
package io.tornebex.tornebex.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

import de.greenrobot.event.EventBus;
import io.tornebex.tornebex.TestSupport;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.VerifyActivity;
import io.tornebex.tornebex.db.SessionsDataSource;
import io.tornebex.tornebex.objects.UserSession;
import stubserver.ApiServer;

/**
 * S7-S9: the e-mailed links, opened through the manifest's link filter, store the session and
 * open the next screen (MainActivity, OnboardingDoctorActivity, OnboardingAdminActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyLinkTest {
    private Context context;
    /**
     * Kept so a test can drive the link screen through pause, stop and destroy after open returns.
     */
    private ActivityController<VerifyActivity> verify;

    @Before
    public void setUp() throws Exception {
        TestSupport.startApi();
        context = RuntimeEnvironment.getApplication();
        // The database is made here, before the link's insert (off the main thread) and stored()'s
        // reads can both try to make it at once.
        SessionsDataSource dataSource = new SessionsDataSource(context);
        dataSource.open();
        dataSource.close();
    }

    /** Opens the link as the system would, and returns the screen it starts. */
    private Intent open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        assertEquals(VerifyActivity.class.getName(),
                context.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        verify = Robolectric.buildActivity(VerifyActivity.class, view).setup();
        VerifyActivity activity = verify.get();
        AtomicReference<Intent> next = new AtomicReference<>();
        TestSupport.idleUntil(() -> {
            // compareAndSet keeps the first started intent, since each getNextStartedActivity call
            // removes the one it returns.
            next.compareAndSet(null, shadowOf(activity).getNextStartedActivity());
            return next.get() != null;
        });
        // The link screen must finish once it has started the next one.
        assertTrue(activity.isFinishing());
        return next.get();
    }

    private static JsonObject email(String email) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        return body;
    }

    /** The session row VerifyActivity writes off the main thread, once it is there. */
    private UserSession stored(String email) {
        AtomicReference<UserSession> row = new AtomicReference<>();
        TestSupport.idleUntil(() -> {
            // A new data source is opened and closed on every check so each read sees what the
            // background insert has committed by then.
            SessionsDataSource dataSource = new SessionsDataSource(context);
            try {
                dataSource.open();
                row.set(dataSource.getSession());
                dataSource.close();
            } catch (java.sql.SQLException e) {
                // The check is a lambda, which cannot throw the checked SQLException, so it is
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
            // Requires the row's own e-mail to match, so a session left for another user does not
            // end the wait.
            return row.get() != null && row.get().user != null && email.equals(row.get().user.email);
        });
        return row.get();
    }

    @Test
    public void loginLinkStoresTheSessionAndOpensTheMainScreenOnce() {
        Accounts.register("doctor", "dee@clinic.test");
        // Asking for a login mail makes the server issue the code that lastCode reads for the
        // link.
        Accounts.call("PUT", "/auth/login", email("dee@clinic.test"), null);
        // %40 is the URL-encoded "@", as it would appear in the mailed link.
        String link = "tornebex://verify?action=auth-login-email&email=dee%40clinic.test&code="
                + ApiServer.lastCode("dee@clinic.test");

        Intent main = open(link);
        assertEquals("io.tornebex.tornebex.MainActivity", main.getComponent().getClassName());
        UserSession session = main.getParcelableExtra("user_session");
        assertEquals("dee@clinic.test", session.user.email);
        // The session is checked both in memory and in the stored row, since VerifyActivity fills
        // both.
        assertTrue(UserSingleton.getInstance(context).getUserSession().isLoggedIn());
        assertTrue(stored("dee@clinic.test").isLoggedIn());
        // the finished link screen leaves the bus when it is destroyed
        verify.pause().stop().destroy();
        // After destroy the activity must no longer be registered with the default EventBus.
        assertFalse(EventBus.getDefault().isRegistered(verify.get()));
    }

    @Test
    public void doctorRegistrationLinkMakesTheDoctorAndOpensItsOnboarding() {
        JsonObject details = email("eve@clinic.test");
        details.addProperty("prc_number", "0012345");
        details.addProperty("country_code", "PH");
        details.addProperty("birthday", "1980-04-02");
        // The sign-up details and the link's query must match, as the link carries them back along
        // with the returned code.
        String code = Accounts.signUp("doctor", details);

        Intent onboarding = open("tornebex://verify?action=doctor-registration-email&prc_number=0012345"
                + "&email=eve%40clinic.test&country_code=PH&birthday=1980-04-02&code=" + code);
        assertEquals("io.tornebex.tornebex.onboarding.doctor.OnboardingDoctorActivity",
                onboarding.getComponent().getClassName());
        UserSession session = onboarding.getParcelableExtra("user_session");
        // A doctor's registration link yields role "D"; the admin link below yields "A".
        assertEquals("D", session.user.role);
        assertEquals("0012345", session.user.prc_number);
        assertEquals("D", stored("eve@clinic.test").user.role);
    }

    @Test
    public void assistantRegistrationLinkMakesTheAssistantAndOpensItsOnboarding() {
        JsonObject details = email("fay@clinic.test");
        details.addProperty("country_code", "GH");
        String code = Accounts.signUp("admin", details);

        Intent onboarding = open("tornebex://verify?action=admin-registration-email"
                + "&email=fay%40clinic.test&country_code=GH&code=" + code);
        assertEquals("io.tornebex.tornebex.onboarding.admin.OnboardingAdminActivity",
                onboarding.getComponent().getClassName());
        UserSession session = onboarding.getParcelableExtra("user_session");
        assertEquals("A", session.user.role);
        assertEquals("A", stored("fay@clinic.test").user.role);
    }
}

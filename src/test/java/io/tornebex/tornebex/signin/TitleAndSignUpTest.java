/*
 * Drives the title screen through a doctor's sign-up and through Facebook login, checking each
 * outcome against the API server that setUp starts. signUpDoctor walks from the title screen to
 * the e-mail check and returns the verification link printed in the mail. knownAccount… opens that
 * link with VerifyActivity so the account exists before logging in. clickFacebookLogin sets the
 * identity the login will report, and the remaining tests wait on the main looper for a started
 * screen or a "login-error" dialog.
 */
package io.tornebex.tornebex.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.greenrobot.event.EventBus;
import io.tornebex.tornebex.MainActivity;
import io.tornebex.tornebex.R;
import io.tornebex.tornebex.TestSupport;
import io.tornebex.tornebex.TitleActivity;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.VerifyActivity;
import io.tornebex.tornebex.bus.ShowWelcomeDialogEvent;
import io.tornebex.tornebex.db.SessionsDataSource;
import io.tornebex.tornebex.main.common.EmailVerifyFragment;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.onboarding.doctor.SignupActivity;
import stubserver.ApiServer;

/**
 * S3 + S5: from the title screen to the sign-up chooser and a doctor's sign-up, ending on "check
 * your e-mail"; S2: Facebook login on the title screen for a known, an unknown and no account.
 */
@RunWith(RobolectricTestRunner.class)
public class TitleAndSignUpTest {
    /**
     * System property that LoginManager reads, when a login starts, as the Facebook identity; if
     * it is unset or empty the login is cancelled, and tearDown clears it so one test's identity
     * never reaches the next.
     */
    private static final String FB_TOKEN = "tornebex.facebook.token";
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.startApi();
        context = RuntimeEnvironment.getApplication();
        // Made before VerifyActivity's off-thread insert and the login's insert can race to make it.
        SessionsDataSource dataSource = new SessionsDataSource(context);
        dataSource.open();
        dataSource.close();
    }

    @After
    public void tearDown() {
        System.clearProperty(FB_TOKEN);
    }

    /**
     * The fragment now in R.id.container, which is how these tests tell which page of an activity
     * is showing.
     */
    private static Fragment page(android.support.v4.app.FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Title → sign up → "I'm a doctor" → the doctor's details → next; returns the mailed link. */
    private String signUpDoctor(String email) {
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        title.findViewById(R.id.signup_button).performClick();
        // The chooser fragment is only attached once the main looper runs its pending work, so the
        // assertion below would see the old page without this.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(title) instanceof TitleActivity.SignUpAsFragment);
        title.findViewById(R.id.signup_btnDoc).performClick();
        Intent next = shadowOf(title).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());
        // 1 is the value the doctor button passes; the default 0 makes the check fail when the
        // extra is missing.
        assertEquals(1, next.getIntExtra("signUpAs", 0));

        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, next).setup().get();
        assertTrue(page(signup) instanceof SignupActivity.DoctorSignUpFragment);
        ((EditText) signup.findViewById(R.id.edtPrcNumber)).setText("0123456");
        ((EditText) signup.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) signup.findViewById(R.id.edtBirthday)).setText("1980-01-31");
        ((EditText) signup.findViewById(R.id.edtCountry)).setText("ng");
        // The verification mail is only visible as text printed to System.out, so standard output
        // is captured while the next step is sent and waited on.
        PrintStream out = System.out;
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        System.setOut(new PrintStream(mail, true));
        try {
            shadowOf(signup).clickMenuItem(R.id.action_next);
            TestSupport.idleUntil(() -> page(signup) instanceof EmailVerifyFragment);
        } finally {
            // Restored in finally so a failed wait does not leave later output going into the
            // buffer.
            System.setOut(out);
        }
        assertEquals(signup.getString(R.string.verify_signup),
                ((TextView) signup.findViewById(R.id.tv_label)).getText().toString());
        // ApiServer keeps the last code it issued for each e-mail, which the link in the mail must
        // end with.
        String code = ApiServer.lastCode(email);
        assertNotNull(code);
        Matcher link = Pattern.compile("link=(tornebex://verify\\S+)").matcher(mail.toString());
        assertTrue(link.find());
        // The country was typed as "ng", so this also checks that it reaches the link upper-cased.
        assertTrue(link.group(1).contains("country_code=NG") && link.group(1).endsWith("code=" + code));
        return link.group(1);
    }

    private static Intent nextStarted(android.app.Activity activity) {
        // getNextStartedActivity removes the intent it returns, so compareAndSet keeps the first
        // one found and a later null from a repeated check cannot replace it.
        AtomicReference<Intent> next = new AtomicReference<>();
        TestSupport.idleUntil(() -> {
            next.compareAndSet(null, shadowOf(activity).getNextStartedActivity());
            return next.get() != null;
        });
        return next.get();
    }

    private TitleActivity clickFacebookLogin(String token) {
        // A null token leaves the property unset, which makes the login end in onCancel.
        if (token != null) System.setProperty(FB_TOKEN, token);
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        title.findViewById(R.id.login_button).performClick();
        // LoginManager posts its result to the main looper, so right after the click the button is
        // still disabled and no result has arrived.
        assertFalse(title.findViewById(R.id.login_button).isEnabled());
        return title;
    }

    @Test
    public void titleScreenLeadsThroughTheChooserToADoctorsSignUp() {
        signUpDoctor("ann@clinic.test");
    }

    @Test
    public void knownAccountLogsInWithFacebookAndReachesMainWithTheWelcome() {
        String link = signUpDoctor("ann@clinic.test");
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // Waiting for VerifyActivity to start its next screen is what makes the account ready
        // before the Facebook login below.
        nextStarted(verify);                                    // the account now exists

        TitleActivity title = clickFacebookLogin("ann@clinic.test");
        Intent main = nextStarted(title);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The title screen must finish itself when it opens MainActivity, so back does not return
        // to it.
        assertTrue(title.isFinishing());
        UserSingleton session = UserSingleton.getInstance(context);
        assertEquals("ann@clinic.test", session.getUserSession().user.email);
        assertNotNull(session.getOfficeList(session.getUserSession().user.username));
        // The welcome is left as a sticky event, so MainActivity can pick it up after it starts.
        assertNotNull(EventBus.getDefault().getStickyEvent(ShowWelcomeDialogEvent.class));
    }

    @Test
    public void unknownAccountIsToldToSignUp() {
        TitleActivity title = clickFacebookLogin("nobody@clinic.test");
        AtomicReference<DialogFragment> dialog = new AtomicReference<>();
        TestSupport.idleUntil(() -> {
            // The fragment is found by its tag before its dialog is built; getDialog stays null
            // until then, so both are waited for.
            dialog.set((DialogFragment) title.getSupportFragmentManager().findFragmentByTag("login-error"));
            return dialog.get() != null && dialog.get().getDialog() != null;
        });
        TextView message = (TextView) dialog.get().getDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("You need an account to use TorneBex."));
        // After the error the button is enabled again and no screen was started.
        assertTrue(title.findViewById(R.id.login_button).isEnabled());
        assertNull(shadowOf(title).getNextStartedActivity());
    }

    @Test
    public void cancelledFacebookLoginGivesTheButtonBack() {
        TitleActivity title = clickFacebookLogin(null);
        // Runs the posted cancel so the button's state can be checked afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        Button login = (Button) title.findViewById(R.id.login_button);
        assertTrue(login.isEnabled());
        // Cancelling also puts back the button's normal label.
        assertEquals(title.getString(R.string.fb_sign_in), login.getText().toString());
        assertNull(shadowOf(title).getNextStartedActivity());
    }

    @Test
    public void clinicsFailingAfterTheLoginGiveTheButtonBackWithAMessage() {
        Accounts.register("doctor", "ann@clinic.test");
        String api = System.getProperty("tornebex.api");
        // the network drops once the login has answered: the clinics request finds no server
        RequestQueueSingleton.getInstance(context).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("/schedule")) {
                System.setProperty("tornebex.api", "http://127.0.0.1:1/api/v2");
            }
        });
        try {
            TitleActivity title = clickFacebookLogin("ann@clinic.test");
            AtomicReference<DialogFragment> dialog = new AtomicReference<>();
            TestSupport.idleUntil(() -> {
                dialog.set((DialogFragment) title.getSupportFragmentManager().findFragmentByTag("login-error"));
                return dialog.get() != null && dialog.get().getDialog() != null;
            });
            TextView message = (TextView) dialog.get().getDialog().findViewById(android.R.id.message);
            assertEquals("Unable to login to Tornebex. Please try again later.", message.getText().toString());
            assertTrue(title.findViewById(R.id.login_button).isEnabled());
            assertNull(shadowOf(title).getNextStartedActivity());
        } finally {
            // Puts the API address back for the following tests, whether the assertions passed or
            // not.
            System.setProperty("tornebex.api", api);
        }
    }
}

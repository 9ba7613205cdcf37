/*
 * Drives SignupActivity in Robolectric: in sign-up mode (extra "signUpAs" 2) it covers picking a
 * country, a missing country, and a country kept across recreation; without the extra it covers
 * the e-mail login and its error messages. The helpers find the current page as the fragment in
 * R.id.container and press next through the menu. Success is checked as the switch to
 * EmailVerifyFragment together with ApiServer holding a code for the e-mail.
 */
package io.tornebex.tornebex.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.TestSupport;
import io.tornebex.tornebex.TitleActivity;
import io.tornebex.tornebex.login.LoginFragment;
import io.tornebex.tornebex.main.common.EmailVerifyFragment;
import io.tornebex.tornebex.onboarding.SignUpAdminFragment;
import io.tornebex.tornebex.onboarding.doctor.SignupActivity;
import stubserver.ApiServer;

/**
 * S4 (an assistant signs up with e-mail and country) and S6 (from the title screen, ask for a login
 * link, and resend it), each in SignupActivity, ending on the "check your e-mail" page with a code
 * e-mailed by the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpAndLoginTest {

    @Before
    public void setUp() {
        TestSupport.startApi();
    }

    /** SignupActivity as the title screen starts it: 2 an assistant's sign-up, none the e-mail login. */
    private static SignupActivity signup(Intent intent) {
        // setup() runs create, start and resume, so the first page is attached before the test
        // looks it up.
        return Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
    }

    private static Fragment page(SignupActivity activity) {
        // The page currently shown; it changes when the activity replaces the fragment in the
        // container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void next(SignupActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_next);
    }

    private static String text(SignupActivity activity, int id) {
        // Looks the id up in the current page's view, so after a page switch it reads the new
        // page's text.
        return ((TextView) page(activity).getView().findViewById(id)).getText().toString();
    }

    private static Intent asAssistant() {
        // Extra value 2 opens the assistant's sign-up page, which the tests find as
        // SignUpAdminFragment.
        return new Intent(RuntimeEnvironment.getApplication(), SignupActivity.class).putExtra("signUpAs", 2);
    }

    @Test
    public void assistantSignsUpWithAPickedCountryAndIsAskedToCheckTheirMail() {
        SignupActivity activity = signup(asAssistant());
        assertEquals(activity.getString(R.string.header_signup), activity.getSupportActionBar().getTitle());
        ((EditText) activity.findViewById(R.id.edtEmail)).setText("ada@clinic.test");
        // The country field opens a picker dialog in the page's child fragment manager under the
        // tag "COUNTRY_CODE_PICKER", and it is shown after the looper runs.
        activity.findViewById(R.id.edtCountry).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        DialogFragment picker = (DialogFragment) page(activity).getChildFragmentManager()
                .findFragmentByTag("COUNTRY_CODE_PICKER");
        ((EditText) picker.getView().findViewById(R.id.country_code_picker_search)).setText("niger");
        ListView list = (ListView) picker.getView().findViewById(R.id.country_code_picker_listview);
        // "niger" matches two countries; row 1 is Nigeria, as the field's text then confirms.
        assertEquals(2, list.getAdapter().getCount());           // Niger, Nigeria
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Nigeria", text(activity, R.id.edtCountry));

        next(activity);
        // The verify page appears only after the server accepts the sign-up, so this waits on it.
        TestSupport.idleUntil(() -> page(activity) instanceof EmailVerifyFragment);
        assertEquals(activity.getString(R.string.verify_signup), text(activity, R.id.tv_label));
        assertEquals(activity.getString(R.string.verify_resend), text(activity, R.id.tv_retry));
        // A code recorded for the e-mail shows that the server sent the sign-up mail.
        assertNotNull(ApiServer.lastCode("ada@clinic.test"));
    }

    @Test
    public void signUpWithoutACountryStaysOnThePageWithTheCountryError() {
        SignupActivity activity = signup(asAssistant());
        ((EditText) activity.findViewById(R.id.edtEmail)).setText("bo@clinic.test");
        // Next is pressed with an e-mail but no country.
        next(activity);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.error_country),
                ((EditText) activity.findViewById(R.id.edtCountry)).getError().toString());
        // Only the country field is marked; the e-mail field has no error.
        assertNull(((EditText) activity.findViewById(R.id.edtEmail)).getError());
        assertTrue(page(activity) instanceof SignUpAdminFragment);
        // No code is recorded for the e-mail, so no request reached the server.
        assertNull(ApiServer.lastCode("bo@clinic.test"));
    }

    @Test
    public void loginLinkIsMailedAndResentFromTheCheckYourMailPage() {
        // Registering first makes the e-mail known to the server and leaves a sign-up code for it,
        // read below.
        Accounts.register("doctor", "bea@clinic.test");
        TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
        Button emailLogin = (Button) title.findViewById(R.id.email_login_button);
        assertTrue(emailLogin.isShown());
        assertEquals("Log in with e-mail", emailLogin.getText().toString());
        emailLogin.performClick();
        Intent started = shadowOf(title).getNextStartedActivity();
        // Without "signUpAs", SignupActivity opens the login page.
        assertFalse(started.hasExtra("signUpAs"));
        SignupActivity activity = signup(started);
        assertTrue(page(activity) instanceof LoginFragment);
        assertEquals(activity.getString(R.string.header_login), activity.getSupportActionBar().getTitle());
        String signUpCode = ApiServer.lastCode("bea@clinic.test");
        ((EditText) activity.findViewById(R.id.edtEmail)).setText("bea@clinic.test");
        next(activity);
        TestSupport.idleUntil(() -> page(activity) instanceof EmailVerifyFragment);
        assertEquals(activity.getString(R.string.verify_login), text(activity, R.id.tv_label));
        View resend = page(activity).getView().findViewById(R.id.tv_retry);
        assertTrue(resend.isShown());
        assertEquals("Resend the e-mail", text(activity, R.id.tv_retry));
        String code = ApiServer.lastCode("bea@clinic.test");
        // A code differing from the sign-up code shows that the login request made the server
        // issue a new one.
        assertNotEquals(signUpCode, code);

        resend.performClick();
        // Resending must produce yet another code, which this waits for.
        TestSupport.idleUntil(() -> !code.equals(ApiServer.lastCode("bea@clinic.test")));
    }

    @Test
    public void loginShowsTheFieldErrorForAnEmptyAMalformedAndAnUnknownEmail() {
        SignupActivity activity = signup(new Intent(RuntimeEnvironment.getApplication(), SignupActivity.class));
        EditText email = (EditText) activity.findViewById(R.id.edtEmail);
        // For an empty e-mail, the error is checked without waiting, so it is set within the
        // click.
        next(activity);
        assertEquals(activity.getString(R.string.error_9003), email.getError().toString());

        // Clearing the error lets idleUntil wait for the next one instead of passing on the old
        // error.
        email.setError(null);
        email.setText("bea@clinic");
        next(activity);
        // For the malformed e-mail, the test waits before the error shows.
        TestSupport.idleUntil(() -> email.getError() != null);
        assertEquals(activity.getString(R.string.error_1016), email.getError().toString());

        email.setError(null);
        email.setText("nobody@clinic.test");
        next(activity);
        TestSupport.idleUntil(() -> email.getError() != null);
        assertEquals(activity.getString(R.string.error_1043), email.getError().toString());
        // After all three errors, the login page is still shown.
        assertTrue(page(activity) instanceof LoginFragment);
    }

    @Test
    public void aCountryPickedBeforeTheScreenTurnsIsStillSent() {
        ActivityController<SignupActivity> controller = Robolectric.buildActivity(SignupActivity.class, asAssistant()).setup();
        controller.get().findViewById(R.id.edtCountry).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) page(controller.get()).getChildFragmentManager()
                .findFragmentByTag("COUNTRY_CODE_PICKER");
        ((EditText) picker.getView().findViewById(R.id.country_code_picker_search)).setText("nigeria");
        ListView list = (ListView) picker.getView().findViewById(R.id.country_code_picker_listview);
        // Here only Nigeria matches "nigeria", so row 0 is picked.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Recreating the activity, as when the screen turns, must keep the picked country shown
        // and send it, which the recorded code confirms.
        SignupActivity activity = controller.recreate().get();
        assertEquals("Nigeria", text(activity, R.id.edtCountry));
        ((EditText) activity.findViewById(R.id.edtEmail)).setText("ada@clinic.test");
        next(activity);
        TestSupport.idleUntil(() -> page(activity) instanceof EmailVerifyFragment);
        assertNotNull(ApiServer.lastCode("ada@clinic.test"));
    }
}

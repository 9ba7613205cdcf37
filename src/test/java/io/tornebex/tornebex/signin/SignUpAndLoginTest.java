package io.tornebex.tornebex.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.TestSupport;
import io.tornebex.tornebex.login.LoginFragment;
import io.tornebex.tornebex.main.common.EmailVerifyFragment;
import io.tornebex.tornebex.onboarding.SignUpAdminFragment;
import stubserver.ApiServer;

/**
 * S4 (an assistant signs up with e-mail and country) and S6 (ask for a login link, and resend
 * it), each ending on the "check your e-mail" page with a code e-mailed by the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpAndLoginTest {

    @Before
    public void setUp() {
        TestSupport.startApi();
    }

    private static FragmentHostActivity host(Fragment first) {
        FragmentHostActivity.first = first;
        return Robolectric.buildActivity(FragmentHostActivity.class).setup().get();
    }

    private static void next(FragmentHostActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_next);
    }

    private static String text(FragmentHostActivity activity, int id) {
        return ((TextView) activity.page().getView().findViewById(id)).getText().toString();
    }

    @Test
    public void assistantSignsUpWithAPickedCountryAndIsAskedToCheckTheirMail() {
        FragmentHostActivity activity = host(new SignUpAdminFragment());
        assertEquals(activity.getString(R.string.header_signup), activity.getSupportActionBar().getTitle());
        ((EditText) activity.findViewById(R.id.edtEmail)).setText("ada@clinic.test");
        activity.findViewById(R.id.edtCountry).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        DialogFragment picker = (DialogFragment) activity.page().getChildFragmentManager()
                .findFragmentByTag("COUNTRY_CODE_PICKER");
        ((EditText) picker.getView().findViewById(R.id.country_code_picker_search)).setText("niger");
        ListView list = (ListView) picker.getView().findViewById(R.id.country_code_picker_listview);
        assertEquals(2, list.getAdapter().getCount());           // Niger, Nigeria
        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Nigeria", text(activity, R.id.edtCountry));

        next(activity);
        TestSupport.idleUntil(() -> activity.page() instanceof EmailVerifyFragment);
        assertEquals(activity.getString(R.string.verify_signup), text(activity, R.id.tv_label));
        assertNotNull(ApiServer.lastCode("ada@clinic.test"));
    }

    @Test
    public void signUpWithoutACountryStaysOnThePageWithTheCountryError() {
        FragmentHostActivity activity = host(new SignUpAdminFragment());
        ((EditText) activity.findViewById(R.id.edtEmail)).setText("bo@clinic.test");
        next(activity);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.error_country),
                ((EditText) activity.findViewById(R.id.edtCountry)).getError().toString());
        assertNull(((EditText) activity.findViewById(R.id.edtEmail)).getError());
        assertTrue(activity.page() instanceof SignUpAdminFragment);
        assertNull(ApiServer.lastCode("bo@clinic.test"));
    }

    @Test
    public void loginLinkIsMailedAndResentFromTheCheckYourMailPage() {
        Accounts.register("doctor", "bea@clinic.test");
        FragmentHostActivity activity = host(new LoginFragment());
        assertEquals(activity.getString(R.string.header_login), activity.getSupportActionBar().getTitle());
        String signUpCode = ApiServer.lastCode("bea@clinic.test");
        ((EditText) activity.findViewById(R.id.edtEmail)).setText("bea@clinic.test");
        next(activity);
        TestSupport.idleUntil(() -> activity.page() instanceof EmailVerifyFragment);
        assertEquals(activity.getString(R.string.verify_login), text(activity, R.id.tv_label));
        String code = ApiServer.lastCode("bea@clinic.test");
        assertNotEquals(signUpCode, code);

        activity.page().getView().findViewById(R.id.tv_retry).performClick();
        TestSupport.idleUntil(() -> !code.equals(ApiServer.lastCode("bea@clinic.test")));
    }

    @Test
    public void loginShowsTheFieldErrorForAnEmptyAMalformedAndAnUnknownEmail() {
        FragmentHostActivity activity = host(new LoginFragment());
        EditText email = (EditText) activity.findViewById(R.id.edtEmail);
        next(activity);
        assertEquals(activity.getString(R.string.error_9003), email.getError().toString());

        email.setError(null);
        email.setText("bea@clinic");
        next(activity);
        TestSupport.idleUntil(() -> email.getError() != null);
        assertEquals(activity.getString(R.string.error_1016), email.getError().toString());

        email.setError(null);
        email.setText("nobody@clinic.test");
        next(activity);
        TestSupport.idleUntil(() -> email.getError() != null);
        assertEquals(activity.getString(R.string.error_1043), email.getError().toString());
        assertTrue(activity.page() instanceof LoginFragment);
    }
}
